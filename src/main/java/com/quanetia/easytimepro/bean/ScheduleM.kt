package com.quanetia.easytimepro.bean

/**
 * One day of pull_schedule: its date ("yyyy-MM-dd"), check-in and check-out ("yyyy-MM-dd
 * HH:mm:ss"), shift, and its late, early leave, absent, leave and overtime flags ("0" = none).
 */
class ScheduleM {
    var date: String? = null
    var check_in: String? = null
    var check_out: String? = null
    var shift: String? = null
    var late: String? = null
    var early_leave: String? = null
    var absent: String? = null
    var leave: String? = null
    var overtime: String? = null
}
