/*
 * Serializable pair of a purpose type id and its name string.
 */
package com.quanetia.easytimepro.activity.reimbursement

import java.io.Serializable

data class PurposeType(var id: Int,
                       val purpose_type: String):Serializable
