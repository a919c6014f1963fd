package com.quanetia.easytimepro.bean

/**
 * A time slot of the attendance date list: its name is shown, its code is sent as date (1 = a
 * range the user picks).
 */
class SelectTimeM {
    var name: String? = null
    var code: Int = 0
}
