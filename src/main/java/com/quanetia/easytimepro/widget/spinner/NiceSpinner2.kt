package com.quanetia.easytimepro.widget.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A drop-down list of plain text entries: the entries are attached as a list and the shown one is
 * picked by its index. The item listener is the spinner's own, so it also hears the first
 * selection once the list is laid out.
 */
class NiceSpinner2(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    fun attachDataSource(items: List<String>) {
        val itemsAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
        itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapter = itemsAdapter
    }

    fun setSelectedIndex(index: Int) = setSelection(index)

    /** Drops the drop-down arrow (the background that draws it), for a list that offers one entry. */
    fun hideArrow() {
        background = null
    }
}
