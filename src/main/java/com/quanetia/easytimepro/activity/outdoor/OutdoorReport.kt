/*
 * A record of one outdoor client visit as Gson maps it from JSON. It holds the employee, client,
 * schedule and date, plus the time, coordinates and image for both check-in and check-out, and a
 * summary. Every field is nullable with a null default, so missing keys stay null. It implements
 * Serializable for Java serialization.
 */
package com.quanetia.easytimepro.activity.outdoor

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OutdoorReport(
    @SerializedName("emp_id")
    val empId:String?=null,
    @SerializedName("emp_name")
    val empName:String?=null,
    @SerializedName("client_id")
    val clientId:Int?=null,
    @SerializedName("schedule_id")
    val scheduleId:Int?=null,
    @SerializedName("image_in")
    val imageIn:String?=null,
    @SerializedName("date")
    val date:String?=null,
    @SerializedName("checkin-time")
    val checkinTime:String?=null,
    @SerializedName("checkin-latitude")
    val checkinLatitude:Double?=null,
    @SerializedName("checkin-longitude")
    val checkinLongitude:Double?=null,
    @SerializedName("checkout-time")
    val checkoutTime:String?=null,
    @SerializedName("checkout-latitude")
    val checkoutLatitude:Double?=null,
    @SerializedName("checkout-longitude")
    val checkoutLongitude:Double?=null,
    @SerializedName("summary")
    val summary:String?=null,
    @SerializedName("client_name")
    val clientName:String?=null,
    @SerializedName("schedule_name")
    val scheduleName:String?=null,
    @SerializedName("image_out")
    val imageOut:String?=null,
):Serializable
