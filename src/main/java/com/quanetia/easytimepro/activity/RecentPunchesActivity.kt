/*
 * Shows recent punch records in two tabs: the user's own punches grouped by day, and a searchable
 * list of other employees. Both tabs load pages from the same SOAP method through getData, where
 * type picks which pin is sent and which list the JSON reply fills. pageNum is shared by the
 * pull-to-refresh and load-more listeners of both tabs. A reply for page 1 replaces a list and
 * later pages append to it, after which the adapter over that list is notified. initEmpty runs
 * after every request and every tab switch, showing the current tab's list and refresh layout or
 * the shared empty view.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.EmpListM
import com.quanetia.easytimepro.bean.RecentPunchesM
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.view.CircleImageView

import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * Acts as the click listener for the two tab radio buttons.
 */
class RecentPunchesActivity : BaseActivity(), View.OnClickListener {

    /**
     * Current tab. 1 sends the stored work number as pin and fills listDataM. Any other value (2,
     * from the second radio button) sends an empty pin and fills listDataE.
     */
    private var type: Int = 1
    /**
     * Day groups for tab 1. getData changes this list in place and then notifies mineAdapter,
     * which was built over it.
     */
    private val listDataM = ArrayList<RecentPunchesM>()
    /**
     * Employees for tab 2, filled the same way and then shown through employeeAdapter.
     */
    private val listDataE = ArrayList<EmpListM>()

    private var mineAdapter: DayGroupAdapter? = null
    private var employeeAdapter: EmployeeAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recent_punches)

        changeTitle(resources.getString(R.string.punches))
        initBaseBackView()
        initBaseRefreshView()

        // The toolbar refresh icon starts the pull-to-refresh of the current tab's layout. This
        // reaches that layout's onRefresh listener below, so the load starts again from page 1.
        findViewById<ImageView>(R.id.refresh).setOnClickListener {
            when(type) {
                1 -> findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).startRefresh()
                2 -> findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).startRefresh()
            }
        }

        findViewById<RecyclerView>(R.id.lv_rencent_m).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.lv_rencent_m).itemAnimator = DefaultItemAnimator()
        mineAdapter = DayGroupAdapter(context, R.layout.item_m_punches, listDataM)
        findViewById<RecyclerView>(R.id.lv_rencent_m).adapter = mineAdapter

        findViewById<RecyclerView>(R.id.lv_rencent_e).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.lv_rencent_e).itemAnimator = DefaultItemAnimator()
        employeeAdapter = EmployeeAdapter(this, R.layout.item_emplist, listDataE)
        findViewById<RecyclerView>(R.id.lv_rencent_e).adapter = employeeAdapter

        findViewById<RadioButton>(R.id.rb_house_check_1).setOnClickListener(this)
        findViewById<RadioButton>(R.id.rb_house_check_2).setOnClickListener(this)

        // Tab 1 listeners send no search text. Load-more raises pageNum before asking, for example
        // from 2 to 3, so the reply is appended. Refresh sets it back to 1, so the reply replaces
        // the list.
        findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).setOnRefreshListener(object : RefreshListenerAdapter() {

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                pageNum ++
                getData(false, "")
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                pageNum = 1
                getData(false, "")
            }

        })

        // Tab 2 listeners work the same way but pass the text in the search box, so refreshing and
        // paging stay within the current search.
        findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                pageNum ++
                getData(false, findViewById<EditText>(R.id.et_search_employee).text.toString())
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                pageNum = 1
                getData(false, findViewById<EditText>(R.id.et_search_employee).text.toString())
            }
        })

        // First load, for tab 1 because type starts at 1, and the only call here with isLoading
        // true. The listener-driven loads pass false.
        getData(true, "")

        findViewById<EditText>(R.id.et_search_employee).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int,
                                                   count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                               count: Int) {
                        // Every text change resets to page 1 and sends a request with the current
                        // text. Load-more and refresh of the employee tab send the same text, so
                        // paging keeps to the search.
                        pageNum = 1
                        getData(false, s.toString())
                    }
                })
    }

    /**
     * Builds the request from type, the shared pageNum and searchItem. It posts it to the address
     * stored under "IPAddress" with "BioTimeAppClockIn/soap" appended, and hands the reply to the
     * callback below.
     */
    private fun getData(isLoading: Boolean, searchItem: String) {
        val param = SoapParams()
        param.put("pin", if (type == 1) PreferencesUtils.getString("UserWrokNo") else "")
        param.put("page_num", pageNum)
        // Sent in whole seconds, for example 5,999 ms becomes 5.
        param.put("current_day", System.currentTimeMillis() / 1000)
        param.put("search_item", searchItem)
        // The reply is read as the tab that asked for it, even if the user has switched since.
        val tab = type
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppClockIn/soap", "pull_all_transaction", param, isLoading, null, object : SoapClient.ISoapUtilCallback {
            override fun onFailure(e: Exception?, code: String?) {
                // A failed load-more gives its page back, so the next load-more asks for it again.
                if (pageNum > 1) pageNum--
            }

            // Stops the spinners of both layouts, whichever one started the request, and then
            // updates visibility. Any exception thrown by the views here is dropped inside the
            // callback.
            override fun onFinish(code: String?, message: String?) {
                try {
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).finishRefreshing()
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).finishLoadmore()
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).finishRefreshing()
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).finishLoadmore()
                    initEmpty()
                } catch (e: Exception) {
                }
            }

            // pageNum is read when the reply arrives, not when the request was sent.
            override fun onSuccess(result: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG + " " + (result?.toString()))
                if (tab == 1) {
                    // Page 1 clears the list before the parsed groups are appended. Later pages
                    // only append.
                    if(pageNum == 1){
                        listDataM.clear()
                    }
                    // The result text is parsed as a JSON array of day groups. Each group's
                    // category and items are copied into a new RecentPunchesM.
                    val list = Gson().fromJson<List<RecentPunchesM>>(result.toString(), object : TypeToken<List<RecentPunchesM>>() {

                    }.type)
                    LogUtil.d(TAG + "  " + list.toString())
                    for (i in list.indices) {
                        val recentPunchesM = RecentPunchesM()
                        recentPunchesM.category = list[i].category
                        recentPunchesM.items = list[i].items
                        listDataM.add(recentPunchesM)
                    }

                    mineAdapter?.run {
                        notifyDataSetChanged()
                    }
                } else {
                    if(pageNum == 1){
                        listDataE.clear()
                    }
                    val list = Gson().fromJson<List<EmpListM>>(result.toString(), object : TypeToken<List<EmpListM>>() {

                    }.type)

                    for(i in list.indices){
                        // Entries whose pin equals the value stored under "UserNmae" are left out
                        // of the employee list.
                        if(list[i].pin != PreferencesUtils.getString("UserNmae")){
                            listDataE.add(list[i])
                        }
                    }
                    LogUtil.d(TAG + " listDataE " + listDataE.toString())
                    // When no employees remain, only visibility is updated and the method returns
                    // without notifying the adapter.
                    if (listDataE.size <= 0) {
                        initEmpty()
                        return
                    }
                    employeeAdapter?.run {
                        notifyDataSetChanged()
                    }
                }
            }
        })
    }

    /**
     * Works from the current type, not from the tab that sent a reply. The other tab's refresh
     * layout is hidden, and ll_scwu, shared by both tabs, replaces the list when that tab's list
     * is empty.
     */
    private fun initEmpty() {
        if (type == 1) {
            findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).visibility = View.GONE
            // The search box belongs to tab 2 only, so it is hidden whenever tab 1 is shown.
            findViewById<LinearLayout>(R.id.search_employee).visibility = View.GONE

            if (listDataM.size == 0) {
                findViewById<RecyclerView>(R.id.lv_rencent_m).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.VISIBLE
            } else {
                findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.lv_rencent_m).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.GONE
            }
        } else {
            findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).visibility = View.GONE
            if (listDataE.size == 0) {
                findViewById<RecyclerView>(R.id.lv_rencent_e).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.VISIBLE
            } else {
                // A non-empty employee list brings back its refresh layout and search box, which
                // tab 1 may have hidden.
                findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.search_employee).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.lv_rencent_e).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_scwu).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Selecting tab 1 always reloads page 1 through its refresh layout.
            R.id.rb_house_check_1 -> {
                type = 1
                findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).startRefresh()
            }
            R.id.rb_house_check_2 -> {
                type = 2
                // The first opening of tab 2 loads directly with isLoading true, without going
                // through the refresh layout. isFirst sits in the companion object, so it is
                // shared by every instance of this activity in the process. Only the first opening
                // since the process started takes this path.
                if (isFirst) {
                    getData(true, "")
                    isFirst = false
                } else
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).startRefresh()
            }
        }
        // Stops any spinner still running on the tab just left, then shows the new tab's views
        // using the data already held.
        try {
            when(type){
                1 -> {
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).finishRefreshing()
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpe).finishLoadmore()
                }
                2 -> {
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).finishRefreshing()
                    findViewById<TwinklingRefreshLayout>(R.id.refresh_rpm).finishLoadmore()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        initEmpty()
    }

    /**
     * Binds one day group: a heading with the date, and a nested list of that day's punches.
     */
    private inner class DayGroupAdapter(context: Context?, layoutId: Int, datas: List<RecentPunchesM>?) :
            CommonAdapter<RecentPunchesM>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, item: RecentPunchesM, position: Int) {
            Log.d("tag", PreferencesUtils.getString("DateFormat").toString())
            Log.d("taddd", getString(R.string.dmy))
            Log.d("taddd", PreferencesUtils.getString("DateFormat").toString())
            val dayText: String?
            when(PreferencesUtils.getString("DateFormat").toString()) {
                getString(R.string.dmy) -> {
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "dd-MM-yyyy")
                }
                getString(R.string.mdy) -> {
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "MM-dd-yyyy")
                }
                getString(R.string.ydm) -> {
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "yyyy-dd-MM")
                }
                getString(R.string.ymd) -> {
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "yyyy-MM-dd")
                }
                else -> {
                    Log.d("tag21", TimeUtils.formatDate(item.category.toString(), "yyyy-dd-MM", "yyyy-MM-dd").toString())
                    dayText = TimeUtils.formatDate(item.category.toString(), "yyyy-MM-dd", "yyyy-MM-dd")
                }
            }

            holder.setText(R.id.tv_title_item_mpunches, dayText.toString())
            // Each bind creates a new nested adapter for the day's punches. items must not be null
            // here because of the !!.
            val adapter = ItemDetailAdapter(context, R.layout.item_m_detail_punches, item.items!!)
            val recyclerView = holder.getView(R.id.rlv_item_mpunches) as RecyclerView
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Binds one punch row: time, type, description and an icon for how the punch was made.
     */
    private class ItemDetailAdapter(context: Context?, layoutId: Int, datas: List<RecentPunchesM.ItemsBean>) : CommonAdapter<RecentPunchesM.ItemsBean>(context, layoutId, datas) {
        /**
         * A private copy of the passed list, used only to know the row count when hiding the last
         * connector. The constructor casts the passed list to ArrayList.
         */
        private val datas: ArrayList<RecentPunchesM.ItemsBean> = ArrayList()

        init {
            this.datas.clear()
            this.datas.addAll(datas as ArrayList<RecentPunchesM.ItemsBean>)
        }

        override fun convert(holder: ViewHolder, item: RecentPunchesM.ItemsBean, position: Int) {
            val tv_line_detail = holder.getView(R.id.tv_line_detail) as TextView
            val img_tip_detail = holder.getView(R.id.img_tip_detail) as ImageView

            // The connector line is hidden on the last row. With three punches, rows 0 and 1 show
            // it and row 2 does not.
            if (position == datas.size - 1) {
                tv_line_detail.visibility = View.GONE
            } else {
                tv_line_detail.visibility = View.VISIBLE
            }
            holder.setText(R.id.tv_time_detail, TimeUtils.timedate(item.punch_time))
            holder.setText(R.id.tv_type_detail, item.punch_type)
            holder.setText(R.id.tv_ads_detail, item.describe)

            // Outdoor and face punches get the gray tint; fingerprint and other sources do not
            if (item.outdoor) {
                img_tip_detail.setImageResource(R.drawable.zk_outdoor_punch)
                img_tip_detail.setColorFilter(ContextCompat.getColor(mContext, R.color.txthui))
            } else {
                // Clearing first means a recycled row that was tinted for an earlier punch does
                // not keep that tint on a fingerprint icon.
                img_tip_detail.clearColorFilter()
                when (item.source) {
                    1 -> {
                        img_tip_detail.setImageResource(R.drawable.ic_face)
                        img_tip_detail.setColorFilter(ContextCompat.getColor(mContext, R.color.txthui))
                    }
                    2 -> img_tip_detail.setImageResource(R.mipmap.img_finger_gray)
                    3 -> img_tip_detail.setImageResource(R.mipmap.ic_action_28)
                }
            }
        }
    }

    /**
     * Binds one employee row with work number, name and photo. Tapping the row opens
     * RecentPunchesPerson with the pin passed under "PersonPin".
     */
    private inner class EmployeeAdapter(context: Context, layoutId: Int, datas: List<EmpListM>) : CommonAdapter<EmpListM>(context, layoutId, datas) {
        override fun convert(holder: ViewHolder, item: EmpListM, position: Int) {
            holder.setText(R.id.tv_workno_iteme, item.pin)
            holder.setText(R.id.tv_name_iteme, item.name)
            val imgc_head_iteme = holder.getView(R.id.imgc_head_iteme) as CircleImageView
            val imgUrl = item.photo
            val glide = Glide.with(context)
            // With no photo value, Glide shows the error avatar.
            val request = glide.load(imgUrl?.let { AppUtils.getImgUrl(it) }).centerCrop()
            // Both caches are skipped, so every bind fetches the photo again rather than reusing a
            // stored copy. The same icon serves as both placeholder and error image.
            request.diskCacheStrategy(DiskCacheStrategy.NONE)
            request.skipMemoryCache(true)
            request.placeholder(R.mipmap.ic_action_37)
            request.error(R.mipmap.ic_action_37)
            request.into(imgc_head_iteme)
            holder.itemView.setOnClickListener{
                openPersonDetail(this@RecentPunchesActivity, item, it)
            }
        }

        private fun openPersonDetail(activity: RecentPunchesActivity, item: EmpListM, view: View) {
            val intent = Intent(activity.context, RecentPunchesPerson::class.java)
            intent.putExtra("PersonPin",item.pin)
            activity.context.startActivity(intent)
        }
    }

    companion object {
        /**
         * Cleared after the first direct load of tab 2 in onClick.
         */
        private var isFirst = true
    }
}
