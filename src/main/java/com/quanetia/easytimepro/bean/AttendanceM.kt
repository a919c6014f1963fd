package com.quanetia.easytimepro.bean

/**
 * One day of the user's own attendance: weekday, date, clock-in and clock-out (epoch s, 0 = none)
 * and the total worked.
 */
class AttendanceM {
    var weekday: String? = null
    var date: Long? = null
    var clock_in: Long = 0
    var clock_out: Long = 0
    var total: String? = null
}
