package com.quanetia.easytimepro.bean

/**
 * One announcement: when it was sent (epoch seconds), by whom, its category, subject, content and
 * photo, and whether the user sent it (true) or received it.
 */
class AnnouncementM {
    var notification_time: Long = 0
    var name: String? = null
    var category: String? = null
    var subject: String? = null
    var content: String? = null
    var photo: String? = null
    var sender: Boolean = false
}
