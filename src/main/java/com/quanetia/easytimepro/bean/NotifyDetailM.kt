package com.quanetia.easytimepro.bean

/**
 * The approval flow of one request: its steps in order.
 */
class NotifyDetailM {
    var items: List<ItemsBean>? = null

    /** One step: its state (1 pending, 2 approved, 3 rejected), the approver and when it was done. */
    class ItemsBean {
        var approve_status: Int = 0
        var photo: String? = null
        var name: String? = null
        var approve_describe: String? = null
        var action_time: Int = 0
        var remark: String? = null
    }
}
