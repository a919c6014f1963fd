package com.quanetia.easytimepro.bean

/**
 * The punches of one day (category, "yyyy-MM-dd").
 */
class RecentPunchesM {
    var category: String? = null
    var items: List<ItemsBean> = ArrayList()

    /** One punch: when (epoch seconds), its type and place, and where it came from. */
    class ItemsBean {
        var punch_time: Long = 0
        var punch_type: String? = null
        var describe: String? = null
        var outdoor: Boolean = false
        var source: Int = 0
    }
}
