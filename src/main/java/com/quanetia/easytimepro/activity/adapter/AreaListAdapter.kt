/*
 * Shows a tree of areas as nested lists: each row holds its own RecyclerView with another
 * AreaListAdapter for that area's subs. The AreaM objects are shared by reference with the nested
 * adapters. A click changes an area's flags in place and then calls notifyDataSetChanged, so bind
 * pushes the changed subs and the isSelectedSub mode down one level, and each level does the same
 * for the next.
 */
package com.quanetia.easytimepro.activity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.bean.AreaM

class AreaListAdapter() :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The areas are changed in place by clicks, so whoever passed this list sees the new isselect
     * and isVisible values.
     */
    var mList: List<AreaM> = emptyList()
    /**
     * When true, checking a row also checks its whole subtree; bind passes it to every nested
     * adapter.
     */
    private var isSelectedSub = false

    /**
     * Walks the subtree depth first; a null or empty subs list ends that branch.
     */
    private fun setIterativeFalse(list: List<AreaM>) {
        list.forEach {
            it.isselect = false
            if (!it.subs.isNullOrEmpty()) {
                setIterativeFalse(it.subs!!)
            }
        }
    }

    private fun setIterativeTrue(list: List<AreaM>) {
        list.forEach {
            it.isselect = true
            if (!it.subs.isNullOrEmpty()) {
                setIterativeTrue(it.subs!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * The cast holds because onCreateViewHolder only creates ItemHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemHolder).bind(mList[position])

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.area_layout, parent, false)
        return ItemHolder(view)
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var textView: TextView? = itemView.findViewById<TextView>(R.id.artxt_data)
        var checkBoxIv: ImageView? = itemView.findViewById<ImageView>(R.id.archeckbox)
        var recyclerView: RecyclerView? = itemView.findViewById<RecyclerView>(R.id.arrecylearview)
        var mainLayout: ConstraintLayout? = itemView.findViewById<ConstraintLayout>(R.id.main_layout)
        var iconImageView: ImageView? = itemView.findViewById<ImageView>(R.id.ricon)

        /**
         * Each holder builds one nested adapter here and bind reuses it; the !! calls throw at
         * creation if area_layout lacks these ids.
         */
        init {
            checkBoxIv!!.setOnClickListener(this)
            mainLayout!!.setOnClickListener(this)
            recyclerView!!.setHasFixedSize(true)
            recyclerView!!.adapter = AreaListAdapter()
        }

        /**
         * A row keeps its icon space when it has no sub-areas, because INVISIBLE is used rather
         * than GONE; a collapsed row's nested list is GONE and takes no space.
         */
        fun bind(data: AreaM) {
            (recyclerView?.adapter as AreaListAdapter).apply {
                // with no subs the nested list is emptied, so a recycled row drops the sub-areas
                // it showed before
                data.subs?.let {
                    // sub-lists inherit the parent adapter's selection mode
                    updateData(data.subs, this@AreaListAdapter.isSelectedSub)
                } ?: updateData(emptyList(), this@AreaListAdapter.isSelectedSub)
            }

            if (data.isSubNotAvailable) {
                iconImageView?.visibility = View.INVISIBLE
            } else {
                iconImageView?.visibility = View.VISIBLE
            }


            textView?.text = data.name
            if (data.isselect) {
                checkBoxIv?.setImageResource(R.drawable.zk_check)
            } else {
                checkBoxIv?.setImageResource(R.mipmap.ic_action_05)
            }

            if (data.isVisible) {
                recyclerView!!.visibility = View.VISIBLE
            } else {
                recyclerView!!.visibility = View.GONE
            }

        }


        override fun onClick(v: View?) {

            when (v?.id) {
                R.id.main_layout -> {
                    // bind sets only the icon's visibility, so the expand or collapse image set
                    // here stays on this view.
                    mList[adapterPosition].apply {
                        if (mList[adapterPosition].isSubNotAvailable) {
                            iconImageView?.visibility = View.INVISIBLE
                        } else {
                            iconImageView?.visibility = View.VISIBLE
                        }

                        // For example, false becomes true, and after the rebind below the nested
                        // list is VISIBLE.
                        isVisible = !mList[adapterPosition].isVisible
                        if (isVisible) {
                            iconImageView?.setImageResource(R.mipmap.tree_ec)
                            iconImageView?.setColorFilter(
                                ContextCompat.getColor(
                                    iconImageView?.context!!,
                                    android.R.color.black
                                )
                            )
                        } else {
                            iconImageView?.setImageResource(R.mipmap.tree_ex)
                        }
                    }
                }
                R.id.archeckbox -> {
                    mList[adapterPosition].apply {
                        isselect = !mList[adapterPosition].isselect

                        // Checking while isSelectedSub is true sets the whole subtree to true.
                        // Unchecking clears it. Checking while isSelectedSub is false also takes
                        // the else branch and clears the subtree.
                        if (mList[adapterPosition].isselect && isSelectedSub) {
                            mList[adapterPosition].subs?.let {
                                setIterativeTrue(it)
                            }
                        } else {
                            mList[adapterPosition].subs?.let {
                                setIterativeFalse(it)
                            }
                        }
                    }
                }
            }
            // Rebinding every row makes bind pass the changed subs to the nested adapters; an
            // adapter above this level is not notified.
            notifyDataSetChanged()
        }
    }

    /**
     * A null list keeps the current rows, but the mode is always replaced and all rows rebind.
     */
    fun updateData(mList: List<AreaM>?, isSelectedSub: Boolean) {
        if (mList != null) this.mList = mList
        this.isSelectedSub = isSelectedSub
        notifyDataSetChanged()
    }
}
