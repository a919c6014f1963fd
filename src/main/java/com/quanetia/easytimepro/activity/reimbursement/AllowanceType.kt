package com.quanetia.easytimepro.activity.reimbursement

import java.io.Serializable

/**
 * Serializable so that ReimbursementRequests, itself Serializable, can hold it. Only id can be
 * reassigned.
 */
data class AllowanceType(var id: kotlin.Int,
                         val allowance_type: kotlin.String):Serializable
