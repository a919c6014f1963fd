/*
 * A Serializable planner entry: in and out clocks, dates, client id, and its ClientDetails list.
 */
package com.quanetia.easytimepro.activity.outdoor

import java.io.Serializable

data class PlannerDetails(
    val inclock:String?=null,
    val client_details:ArrayList<ClientDetails>?=null,
    val outclock:String?=null,
    val dates:String?=null,
    val client_id:Int?=null,
):Serializable
