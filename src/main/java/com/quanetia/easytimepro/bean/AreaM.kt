package com.quanetia.easytimepro.bean

/**
 * An area of the area tree, with its sub-areas, and the picker's marks: selected, expanded.
 */
class AreaM {
    var parent_id: String? = null
    var code: String? = null
    var name: String? = null
    var subs: List<AreaM>? = null
    @get:JvmName("isselect")
    internal var isselect: Boolean = false
    var isSubNotAvailable: Boolean = false
    var isVisible: Boolean = false

    fun setIsselect(isselect: Boolean) {
        this.isselect = isselect
    }
}
