package com.quanetia.easytimepro.bean

/**
 * The reply to login: the session token, the user's role and pin, the copyright lines to show and
 * whether outdoor punching is open to the user.
 */
class LoginM {
    var token: String? = null
    var role: Int = 0
    var pin: String? = null
    var copyright: String? = null
    var copyright_ar: String? = null
    var out_door_status: Int = -1
}
