package com.quanetia.easytimepro.bean

/**
 * An employee in the staff attendance list: pin, name and photo path.
 */
class StaffAttendM {
    var pin: String? = null
    var name: String? = null
    var photo: String? = null
}
