package com.quanetia.easytimepro.bean

import java.io.Serializable

/**
 * A colleague of pull_contact: code (sent as an additional employee), name, pin, photo path,
 * e-mail, mobile and position. isChecked and isRemoved are the picker's marks: ticked, and unticked
 * on that screen. Serializable: the picked list goes back as the "UserList" extra.
 */
class ContactM : Serializable {
    var code: String? = null
    var name: String? = null
    var pin: String? = null
    var photo: String? = null
    var email: String? = null
    var mobile: String? = null
    var position: String? = null
    var isChecked: Boolean = false
    var isRemoved: Boolean = false
}
