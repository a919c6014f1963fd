package com.quanetia.easytimepro.bean

import com.quanetia.easytimepro.activity.reimbursement.AllowanceType
import com.quanetia.easytimepro.activity.reimbursement.PurposeType
import java.io.Serializable

/**
 * One request in approval_list: who applied and when, its status (1 pending, 2 approved, else
 * closed) and what was asked. Leave, overtime and training fill start and end (epoch s), manual
 * punch punch_time, schedule the two shifts, reimbursement the dates, amount, types, the other
 * employees (code to name) and the receipt paths. Serializable: it goes to the reimbursement detail
 * screen as an extra.
 */
class ApprovalsListM : Serializable {
    var code: Int = 0
    var photo: String? = null
    var apply_time: Long = 0
    var pin: String? = null
    var name: String? = null
    var approve_status: Int = 0
    var remark: String? = null
    var category: String? = null
    var start: Long = 0
    var end: Long = 0
    var punch_time: Long = 0
    var previous_shift: String? = null
    var currently_shift: String? = null
    var purpose_type: PurposeType? = null
    var allowance_type: AllowanceType? = null
    var start_date: Long? = null
    var end_date: Long? = null
    var amount: Double? = null
    var additional_employee: Map<String, String>? = null
    var receipts: List<String>? = null
}
