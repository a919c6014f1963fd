package com.quanetia.easytimepro.bean

/**
 * The reply to profile: the user's photo path, name, pin, department, position and area.
 */
class ProfileM {
    var photo: String? = null
    var name: String? = null
    var pin: String? = null
    var department: String? = null
    var position: String? = null
    var area: String? = null
}
