package com.quanetia.easytimepro.activity

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.outdoor.ClientPojo

/**
 * DepartmentArrayAdapter Adapter to show the customer names in the selections
 */
class DepartmentArrayAdapter
/**
 * Constructor
 *
 * @param mContext  activity context
 * @param mLayoutResourceId  Id of the layout
 * @param departments list of the clients
 */
    (private val mContext: Context,
        private val mLayoutResourceId: Int,
     val departments: MutableList<ClientPojo>
    ) :
    ArrayAdapter<ClientPojo>(mContext, mLayoutResourceId, departments) {

    // Count and items come straight from departments, the same list that was passed to the base
    // adapter.
    override fun getCount(): Int {
        return departments.size
    }

    override fun getItem(index: Int): ClientPojo {
        return departments[index]
    }

    // Ids are positions, so they change whenever setData replaces the list.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Errors while inflating or binding are printed, not thrown. The row then shows whatever
        // convertView already held.
        try {
            if (convertView == null) {
                // This cast requires mContext to be an Activity.
                val inflater = (mContext as Activity).layoutInflater
                convertView = inflater.inflate(mLayoutResourceId, parent, false)
            }

            val client = getItem(position)
            convertView!!.findViewById<TextView>(R.id.autoText).text = client.customer_name
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return convertView!!
    }

    /**
     * update the data
     *
     * @param list list of the clients
     */
    fun setData(list: MutableList<ClientPojo>?) {
        // Clears first, so a null list empties the adapter instead of keeping the old rows.
        departments.clear()
        if (list != null) {
            departments.addAll(list)
        }
        notifyDataSetChanged()
    }
}
