package com.quanetia.easytimepro.bean

/**
 * The reply to work_time: this week's days so far and the week's total work time ("H:M").
 */
class ProfileWorkTimeM {
    var items: List<ItemsBean>? = null
    var total_work_time: String? = null

    /** One day: its work time, the time still to work and the overtime. */
    class ItemsBean {
        var work_time: String? = null
        var remaining_time: String? = null
        var overtime: String? = null
    }
}
