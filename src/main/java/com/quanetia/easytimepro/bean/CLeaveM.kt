package com.quanetia.easytimepro.bean

/**
 * A request category (leave, overtime, training or manual punch type): its code goes back to the
 * server, its name is shown.
 */
class CLeaveM {
    var code: Int = 0
    var name: String? = null
}
