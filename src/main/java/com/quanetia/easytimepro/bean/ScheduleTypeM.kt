package com.quanetia.easytimepro.bean

/**
 * A shift from pull_shift: its code goes back as adjust_shift, its name (the shift's name, then its
 * times in brackets) is shown.
 */
class ScheduleTypeM {
    var code: Int = 0
    var name: String? = null
}
