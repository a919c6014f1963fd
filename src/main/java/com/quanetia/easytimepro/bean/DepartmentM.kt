package com.quanetia.easytimepro.bean

/**
 * A department of the department tree, with its sub-departments, and the picker's marks:
 * selected, expanded.
 */
class DepartmentM {
    var parent_id: String? = null
    var code: String? = null
    var name: String? = null
    var subs: List<DepartmentM>? = null
    private var isselect: Boolean = false
    var isSubNotAvailable: Boolean = false
    var isVisible: Boolean = false

    fun isselect(): Boolean = isselect

    fun setIsselect(isselect: Boolean) {
        this.isselect = isselect
    }
}
