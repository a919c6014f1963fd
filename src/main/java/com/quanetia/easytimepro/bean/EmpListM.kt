package com.quanetia.easytimepro.bean

/**
 * An employee whose punches can be looked at: pin, name and photo.
 */
class EmpListM {
    var pin: String? = null
    var name: String? = null
    var photo: String? = null
}
