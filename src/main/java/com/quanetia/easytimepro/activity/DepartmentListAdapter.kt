/*
 * Shows a department tree as nested lists. Each row binds one DepartmentM and holds its own
 * DepartmentListAdapter for that department's subs, so the tree renders recursively. Tapping the
 * main layout toggles the department's isVisible flag, which shows or hides the nested list.
 * Tapping the checkbox toggles isselect and then marks or clears the whole subtree below it. This
 * state lives on the DepartmentM objects themselves, and every click ends in notifyDataSetChanged,
 * so rows are redrawn from those fields. isSelectedSub decides whether selecting a department also
 * selects its descendants, and it is handed down to every nested adapter.
 */
package com.quanetia.easytimepro.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.bean.DepartmentM

class DepartmentListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Items are changed in place by clicks, so the objects the caller passed in carry the new
     * isVisible and isselect values.
     */
    var mList: List<DepartmentM> = listOf()
    /**
     * Stays false until updateData sets it; bind passes this adapter's value to each nested
     * adapter, so the whole tree shares it.
     */
    private var isSelectedSub: Boolean = false

    override fun getItemCount(): Int = this.mList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemHolder).bind(this.mList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.getContext())
        val view = layoutInflater.inflate(R.layout.row_data, parent, false)
        return ItemHolder(view)
    }

    /**ViewHolder for the item row*/
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var checkBoxIv: ImageView? = null
        var textView: TextView? = null
        var recyclerView: RecyclerView? = null
        var mainLayout: ConstraintLayout? = null
        var iconImageView: ImageView? = null
        override fun onClick(view: View?) {
            when (view?.getId()) {
                R.id.main_layout -> {
                    if (mList[adapterPosition].isSubNotAvailable)
                        iconImageView?.setVisibility(View.INVISIBLE)
                    else
                        iconImageView?.setVisibility(View.VISIBLE)

                    // The flag is toggled first and then the icon is chosen: tree_ec when the row
                    // is now expanded, tree_ex when collapsed. The nested list's own visibility is
                    // applied in bind after the refresh.
                    mList[adapterPosition].isVisible = !mList[adapterPosition].isVisible
                    if (mList[adapterPosition].isVisible) {
                        iconImageView?.setImageResource(R.mipmap.tree_ec)
                        // Only the expanded icon gets the black tint.
                        iconImageView?.setColorFilter(
                            ContextCompat.getColor(
                                iconImageView?.getContext()!!, android.R.color.black
                            )
                        )
                    } else {
                        iconImageView?.setImageResource(R.mipmap.tree_ex)
                    }
                }
                R.id.checkbox -> {
                    // Example: if isSelectedSub is true and the row goes from unselected to
                    // selected, every descendant becomes selected. In every other case, whether
                    // deselecting or with isSelectedSub false, every descendant is cleared.
                    mList[adapterPosition].setIsselect(!mList[adapterPosition].isselect())
                    if (mList[adapterPosition].isselect() && isSelectedSub) {
                        val subs = mList[adapterPosition].subs
                        if (subs != null) {
                            setIterativeTrue(subs)
                        }
                    } else {
                        val subs = mList[adapterPosition].subs
                        if (subs != null) {
                            setIterativeFalse(subs)
                        }
                    }
                }
            }
            // Rebinds every row of this adapter, so checkbox images, icons and nested list
            // visibility are redrawn from the updated DepartmentM fields.
            notifyDataSetChanged()
        }

        init {
            checkBoxIv = itemView.findViewById(R.id.checkbox)
            textView = itemView.findViewById(R.id.txt_data)
            recyclerView = itemView.findViewById(R.id.recyclerview)
            mainLayout = itemView.findViewById(R.id.main_layout)
            iconImageView = itemView.findViewById(R.id.icon)
            checkBoxIv!!.setOnClickListener(this)
            mainLayout!!.setOnClickListener(this)
            recyclerView!!.setHasFixedSize(true)
            // Each row owns a child adapter of this same class, which bind fills with the
            // department's subs; this lets the tree nest to any depth.
            recyclerView!!.setAdapter(DepartmentListAdapter())
        }

        /**
         * Bind the data
         */
        fun bind(data: DepartmentM) {
            // This is the child adapter attached in init, reused each time the row is rebound.
            val recyclerAdapter = recyclerView?.getAdapter() as DepartmentListAdapter
            // When subs is null, the nested adapter is emptied, so a recycled row drops the subs
            // of the department it showed before.
            if (data.subs != null)
                recyclerAdapter.updateData(data.subs, isSelectedSub)
            else
                recyclerAdapter.updateData(listOf(), isSelectedSub)
            if (data.isSubNotAvailable)
                iconImageView?.setVisibility(View.INVISIBLE)
            else
                iconImageView?.setVisibility(View.VISIBLE)
            textView?.setText(data.name)
            // The checkbox is an ImageView, and its checked state is shown by swapping drawables.
            if (data.isselect())
                checkBoxIv?.setImageResource(R.drawable.zk_check)
            else
                checkBoxIv?.setImageResource(R.mipmap.ic_action_05)

            // isVisible is the expanded state that the main layout click toggles.
            if (data.isVisible) {
                recyclerView!!.setVisibility(View.VISIBLE)
            } else {
                recyclerView!!.setVisibility(View.GONE)
            }

        }

    }

    /* Process through the All data and Select Sub Department*/
    private fun setIterativeTrue(list: List<DepartmentM>) {
        // Recursion depth equals the depth of the tree below list.
        for (data in list) {
            data.setIsselect(true)
            // Leaves with null or empty subs end the recursion.
            if (!data.subs.isNullOrEmpty())
                setIterativeTrue(data.subs!!)

        }
    }

    /*Process through the All data and unSelect Sub Department*/
    private fun setIterativeFalse(list: List<DepartmentM>) {
        // Mirrors setIterativeTrue, clearing isselect on every descendant at any depth.
        for (data in list) {
            data.setIsselect(false)
            if (!data.subs.isNullOrEmpty())
                setIterativeFalse(data.subs!!)
        }
    }

    /**update Data*/
    fun updateData(mList: List<DepartmentM>?, isSelectedSub: Boolean) {
        // A null list keeps the current items, but isSelectedSub is still updated and the rows are
        // still refreshed.
        mList?.let { this@DepartmentListAdapter.mList = it }
        this.isSelectedSub = isSelectedSub
        notifyDataSetChanged()
    }
}
