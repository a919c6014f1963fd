package com.quanetia.easytimepro.bean

/**
 * The reply to the leave category call: the day intervals of each leave span and the leave
 * categories.
 */
class LeaveResponse {
    var leaveType: LeaveType? = null
    var leaveCategory: List<CLeaveM>? = null

    /** The intervals of each span, each as "HH:mm:ss-HH:mm:ss". */
    class LeaveType {
        var first_half_day_interval: String? = null
        var second_half_day_interval: String? = null
        var single_day_interval: String? = null
        var multiple_day_interval: String? = null
    }
}
