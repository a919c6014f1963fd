/*
 * Binds punch records into a recycler list. Each row shows an icon chosen first by the outdoor
 * flag and then by source, the formatted punch time and the description. Tapping a row opens a
 * recent punches screen chosen by the stored user role, and both the role and the work number are
 * read from preferences when the tap happens, not when the row is bound.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.bean.SignRecordM
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils

import adapter.base.recycler.common.BaseRecyclerAdapter

import adapter.base.recycler.common.holder.RecyclerViewHolder

class SignRecordAdapter(
    // 上下文
    private val context: Context, // 子项布局id
    layoutId: Int, // 数据
    datas: List<SignRecordM?>?
) : BaseRecyclerAdapter<SignRecordM>(
    context, layoutId, datas
) {
    override fun convert(viewHolder: RecyclerViewHolder, item: SignRecordM, position: Int) {
        val tv_time = viewHolder.getView(R.id.tv_time_itemmain) as TextView
        val img_ads = viewHolder.getView(R.id.img_ads_itemmain) as ImageView
        // The outdoor flag takes precedence over source; sources other than 1, 2 and 3 set no
        // image here.
        if (item.outdoor) {
            img_ads.setImageResource(R.drawable.zk_outdoor_punch)
        }else{
            when (item.source) {
                1 -> {
                    img_ads.setImageResource(R.mipmap.img_fprint_green)
                }
                2 -> {
                    img_ads.setImageResource(R.mipmap.img_finger_green)
                }
                3 -> {
                    img_ads.setImageResource(R.mipmap.ic_action_15)
                }
            }
        }

        // TimeUtils.timedate formats the raw punch_time for display.
        tv_time.text = TimeUtils.timedate(item.punch_time)
        viewHolder.setText(R.id.tv_ads_itemmain, "" + item.describe)

        viewHolder.itemView.setOnClickListener { view ->
            val role: String = PreferencesUtils.getString("UserRole")
            if (!TextUtils.isEmpty(role) && role == "1") {
                val intent = Intent(context, RecentPunchesPerson::class.java)
                intent.putExtra("PersonPin", PreferencesUtils.getString("UserWrokNo"))
                context.startActivity(intent)
            } else if (!TextUtils.isEmpty(role) && role == "2") {
                val intent = Intent(context, RecentPunchesActivity::class.java)
                context.startActivity(intent)
            } else {
                val intent = Intent(context, RecentPunchesActivity::class.java)
                context.startActivity(intent)
            }
        }
    }
}
