package com.quanetia.easytimepro.bean

/**
 * The notifications of one category. Times are epoch seconds; which fields are set depends on the
 * category.
 */
class NotifyListM {
    var items: List<ItemsBean>? = null

    /** One notification: the request or message it tells of, with its requester and state. */
    class ItemsBean {
        var code: Int = 0
        var photo: String? = null
        var name: String? = null
        var category: String? = null
        var approve_status: Int? = null
        var approve_describe: String? = null
        var remark: String? = null
        var notification_time: Long? = null
        var apply_time: Long? = null
        var start: Long? = null
        var end: Long? = null
        var punch_time: Long? = null
        var previous_shift: String? = null
        var currently_shift: String? = null
        var subject: String? = null
        var content: String? = null
        var category_val: Int? = null
        var amount: String? = null
        var start_date: Long? = null
        var end_date: Long? = null
    }
}
