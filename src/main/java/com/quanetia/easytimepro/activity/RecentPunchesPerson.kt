/*
 * Shows one person's recent punches as a paged, pull-to-refresh list of day groups, each holding a
 * nested list of that day's punches. onCreate reads the person's pin, builds the views, then loads
 * page 1 through a SOAP call. Pull-to-refresh resets pageNum to 1, and load-more raises it before
 * calling getData again. The shared listDataM is replaced on page 1 and added to on later pages,
 * and the outer adapter renders it directly. Each request ends in onFinish, which stops both
 * refresh indicators and switches between the list and the empty view.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.RecentPunchesM
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.google.gson.Gson
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import org.ksoap2.serialization.SoapSerializationEnvelope

class RecentPunchesPerson : BaseActivity() {
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Empty when the intent has no PersonPin extra; it is sent as the pin parameter of every
     * request.
     */
    private var strPin: String? = ""
    /**
     * Backing list shared with adapterM, so changes appear once notifyDataSetChanged is called.
     */
    private val listDataM: ArrayList<RecentPunchesM> = ArrayList()
    private var adapterM: RecentPunchesAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recent_punches_person)
        initBaseBackView()
        // Falls back to an empty string when the extra is absent or null, so strPin is never null
        // after onCreate.
        strPin =
            if (intent.hasExtra("PersonPin") && intent.extras != null) {
                if (intent.extras?.getString("PersonPin") != null) intent.extras?.getString("PersonPin") else ""
            } else ""
        // initView must run first so adapterM and the refresh layout exist when the response
        // callbacks use them.
        initView()
        getData(true)
    }

    private fun getData(showLoading: Boolean) {
        // The stored address is joined directly to the path, so any separator must already be part
        // of the stored value.
        val url = PreferencesUtils.getString("IPAddress") + "BioTimeAppClockIn/soap"
        val soapParams = SoapParams()
        soapParams.put("pin", if (TextUtils.isEmpty(strPin)) "" else strPin)
        soapParams.put("page_num", pageNum)
        soapParams.put("search_item", "")
        // Current time in whole seconds: 1700000000123 ms becomes 1700000000.
        soapParams.put("current_day", System.currentTimeMillis() / 1000)
        SoapUtil.getInstance(context)
            .call(url, "pull_all_transaction", soapParams, showLoading, null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any, envelope: SoapSerializationEnvelope, message: String) {
                    Log.d(TAG, "BioTimeAppClockIn $result")
                    // Page 1 replaces the list (initial load or refresh); later pages are added to
                    // the end.
                    if (pageNum == 1) {
                        listDataM.clear()
                    }
                    // The result string is parsed as a JSON array of day groups;
                    // RecentPunchesListType supplies the generic type Gson needs.
                    val list: List<RecentPunchesM> = Gson().fromJson(result.toString(), RecentPunchesListType().type)

                    listDataM.addAll(list)
                    adapterM?.notifyDataSetChanged()
                }
                override fun onFailure(e: Exception, code: String) {
                    // A failed load-more gives its page back, so the next load-more asks for it
                    // again.
                    if (pageNum > 1) pageNum--
                }
                // Runs after either outcome, so both indicators are stopped whichever gesture
                // started the request.
                override fun onFinish(code: String, message: String) {
                    try {
                        findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).finishRefreshing()
                        findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).finishLoadmore()
                        // The empty view reflects the whole accumulated list, so a failed
                        // load-more keeps showing earlier pages.
                        initEmpty(listDataM.size == 0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Shows exactly one of the list and the ll_scwu placeholder.
     */
    private fun initEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            findViewById<RecyclerView>(R.id.lv_rencent_m).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.lv_rencent_m).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.GONE
        }
    }

    private fun initView() {
        changeTitle(resources.getString(R.string.punches))
        initBaseRefreshView()
        // Tapping the icon starts the layout's refresh, which reaches onRefresh below just as a
        // pull does.
        findViewById<ImageView>(R.id.refresh).setOnClickListener(View.OnClickListener {
            findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).startRefresh()
        })
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.lv_rencent_m).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.lv_rencent_m).itemAnimator = DefaultItemAnimator()
        adapterM = RecentPunchesAdapter(context, R.layout.item_m_punches, listDataM)
        findViewById<RecyclerView>(R.id.lv_rencent_m).adapter = adapterM
        findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Resetting to 1 makes onSuccess clear the list before adding the new page; false
                // is passed here where onCreate passes true for showLoading.
                pageNum = 1
                getData(false)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // Raised before the request so it asks for the next page; onFailure takes it back
                // if the request fails.
                pageNum++
                getData(false)
            }
        })
    }

    /**
     * Binds one day group per row: a formatted day title plus a nested RecyclerView of that day's
     * punches.
     */
    private inner class RecentPunchesAdapter(
        context: Context,
        layoutId: Int,
        datas: List<RecentPunchesM>
    ) : CommonAdapter<RecentPunchesM>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, item: RecentPunchesM, position: Int) {
            Log.d("tag", PreferencesUtils.getString("DateFormat").toString())
            Log.d("taddd", getString(R.string.dmy))
            Log.d("taddd", PreferencesUtils.getString("DateFormat").toString())
            // Show the day in the date format chosen in preferences
            val dateFormat = PreferencesUtils.getString("DateFormat").toString()
            var dayText: String?
            if (dateFormat == getString(R.string.dmy)) {
                dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "dd-MM-yyyy")
            } else if (dateFormat == getString(R.string.mdy)) {
                dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "MM-dd-yyyy")
            } else {
                if (dateFormat == getString(R.string.ydm)) {
                    Log.d("tag", TimeUtils.formatDate(item.category.toString(), "yyyy-dd-MM", "yyyy-dd-MM").toString())
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "yyyy-dd-MM")
                } else if (dateFormat == getString(R.string.ymd)) {
                    Log.d("tag", TimeUtils.formatDate(item.category.toString(), "yyyy-dd-MM", "yyyy-MM-dd").toString())
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "yyyy-MM-dd")
                } else {
                    Log.d("tag21", TimeUtils.formatDate(item.category.toString(), "yyyy-dd-MM", "yyyy-MM-dd").toString())
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "yyyy-MM-dd")
                }
            }
            holder.setText(R.id.tv_title_item_mpunches, dayText.toString())
            // A new inner adapter and layout manager are built on every bind, so a recycled row
            // never shows another day's punches.
            val adapter =
                PunchDetailAdapter(context, R.layout.item_m_detail_punches, item.items)
            val rlv_item_mpunches = holder.getView(R.id.rlv_item_mpunches) as RecyclerView
            linearLayoutManager = LinearLayoutManager(context)
            rlv_item_mpunches.layoutManager = linearLayoutManager
            rlv_item_mpunches.itemAnimator = DefaultItemAnimator()
            rlv_item_mpunches.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Binds one punch per row: time, type, description, and an icon chosen by the outdoor flag and
     * source.
     */
    private inner class PunchDetailAdapter(
        context: Context,
        layoutId: Int,
        datas: List<RecentPunchesM.ItemsBean>
    ) : CommonAdapter<RecentPunchesM.ItemsBean>(context, layoutId, datas) {
        /**
         * Declared before the init block, so it already exists when init fills it; convert uses
         * its size to find the last row.
         */
        private var list: MutableList<RecentPunchesM.ItemsBean> = ArrayList()
        override fun convert(holder: ViewHolder, item: RecentPunchesM.ItemsBean, position: Int) {
            val txt_line = holder.getView(R.id.tv_line_detail) as TextView
            // With three punches, only position 2 hides the divider line.
            txt_line.visibility = if (position == list.size - 1) View.GONE else View.VISIBLE
            holder.setText(R.id.tv_time_detail, TimeUtils.timedate(item.punch_time))
            holder.setText(R.id.tv_type_detail, item.punch_type)
            holder.setText(R.id.tv_ads_detail, item.describe)
            val img_tip = holder.getView(R.id.img_tip_detail) as ImageView
            if (item.outdoor) {
                img_tip.setImageResource(R.drawable.zk_outdoor_punch)
                img_tip.setColorFilter(ContextCompat.getColor(mContext, R.color.txthui))
            } else {
                // Rows are recycled, so the tint from an outdoor punch must be removed before
                // another icon is shown.
                img_tip.clearColorFilter()
                // Source 1 and source 2 each get their own icon; any other value falls back to
                // ic_action_28.
                when (item.source) {
                    1 -> img_tip.setImageResource(R.mipmap.img_fprint_gray)
                    2 -> img_tip.setImageResource(R.mipmap.img_finger_gray)
                    else -> img_tip.setImageResource(R.mipmap.ic_action_28)
                }
            }
        }

        init {
            list.clear()
            list.addAll(datas as ArrayList<RecentPunchesM.ItemsBean>)
        }
    }
}
