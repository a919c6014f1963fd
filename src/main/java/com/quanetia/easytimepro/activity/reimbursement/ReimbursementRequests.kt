/*
 * Maps one reimbursement request to and from JSON through Gson; every property is nullable with a
 * null default, and the allowance and purpose types nest as their own objects.
 */
package com.quanetia.easytimepro.activity.reimbursement

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ReimbursementRequests (

  @Expose
  @SerializedName("id") val id : Long? = null,
  @Expose
  @SerializedName("allowance_type") val allowanceType : AllowanceType? = null,
  @Expose
  @SerializedName("purpose_type") val purposeType : PurposeType? = null,
  @Expose
  @SerializedName("amount") val amount : Double? = null,
  @Expose
  @SerializedName("additional_employee") val additionalEmployee : HashMap<String, String>? = null,
  @Expose
  @SerializedName("receipts") val receipts : List<String>? = null,
  @Expose
  @SerializedName("receipts_name") private val receiptsName : String? = null,
  @Expose
  @SerializedName("rmb_start_date") val rmbStartDate : String? = null,
  @Expose
  @SerializedName("rmb_end_date") val rmbEndDate : String? = null,
  @Expose
  @SerializedName("remarks") val remarks : String? = null,
  @Expose
  @SerializedName("status") val status : Int? = null
) : Serializable
