package com.quanetia.easytimepro.bean

/**
 * One page of my_application: the caller's own requests of one type and status.
 */
class MyStatusM {
    var items: List<ItemsBean>? = null

    /**
     * One request: when it was made (epoch s), the requester, its state (1 pending, 2 approved,
     * 3 rejected) and what was asked. Leave, overtime and training fill start and end (epoch s),
     * manual punch punch_time, schedule the two shifts.
     */
    class ItemsBean {
        var code: Int = 0
        var apply_time: Long = 0
        var photo: String? = null
        var name: String? = null
        var approve_status: Int = 0
        var approve_describe: String? = null
        var category: String? = null
        var start: Long = 0
        var end: Long = 0
        var punch_time: Long = 0
        var previous_shift: String? = null
        var currently_shift: String? = null
        var remark: String? = null
    }
}
