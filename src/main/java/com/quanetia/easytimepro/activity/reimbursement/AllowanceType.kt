/*
 * Serializable pair of an allowance type id and its name string.
 */
package com.quanetia.easytimepro.activity.reimbursement

import java.io.Serializable

data class AllowanceType(var id: Int,
                         val allowance_type: String):Serializable
