package com.quanetia.easytimepro.bean

/**
 * One notification category (1-8) with its label and the number of unread notifications in it.
 */
class NotifyM {
    var category: Int = 0
    var category_label: String? = null
    var unread: Int = 0
}
