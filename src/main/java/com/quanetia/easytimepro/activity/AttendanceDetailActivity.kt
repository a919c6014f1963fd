/*
 * Shows one employee's attendance records in a paged, pull-to-refresh list, fetched over SOAP from
 * a server whose base address is read from preferences. The work number, photo and name come from
 * the launching intent and fill a header above the records. A time-slot dialog lists slots fetched
 * once from the server. Picking a slot sets dateCode and starts a refresh, which resets pageNum to
 * 1 and reloads. A sticky "TimeSlot" event sets startSeconds and endSeconds and refreshes the same
 * way, and the response handler clears the list only when page 1 arrives.
 */
package com.quanetia.easytimepro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.flyco.dialog.widget.base.BaseDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.AttendanceM
import com.quanetia.easytimepro.bean.SelectTimeM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.view.CircleImageView

import kotlinx.android.synthetic.main.activity_attendance_detail.*

import org.ksoap2.serialization.SoapSerializationEnvelope

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AttendanceDetailActivity : BaseActivity() {

    private var strHead = ""
    private var strName = ""
    /**
     * Nullable because the intent extra may be absent; it is sent as "pin" and shown in the
     * header.
     */
    private var strPin: String? = ""
    /**
     * startSeconds and endSeconds are sent as "start" and "end"; a TimeSlot event sets them, and
     * picking any slot other than code 1 resets both to 0.
     */
    private var startSeconds = 0L
    private var endSeconds = 0L
    private var dateCode = 2 // code of the selected time slot; 1 is a user-defined range
    /**
     * Filled only by getDateData; while it is empty, onViewClicked fetches the slots before
     * showing the dialog.
     */
    private val listTime: MutableList<SelectTimeM> = ArrayList()
    /**
     * The same list instance backs AttendanceAdapter inside wrapper, so notifying wrapper is
     * enough after it changes.
     */
    private val listMyAttend: MutableList<AttendanceM> = ArrayList()

    /**
     * Puts the header at position 0, so list changes must be notified through the wrapper, not the
     * inner adapter.
     */
    private var wrapper: HeaderAndFooterWrapper<*>? = null
    private var adapterTime: TimeSlotAdapter? = null
    /**
     * Created lazily on first use and reused for every later show.
     */
    private var timeDialog: TimeDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_detail)
        // Extras are read before initView because the header binds strHead, strPin and strName.
        if (intent != null) {
            strPin = intent.extras!!.getString("PWorkNo")
            strHead = intent.extras!!.getString("PHead")!!
            strName = intent.extras!!.getString("PName")!!
        }
        initView()
        getData(true)
        // Registered after initView because a sticky event is delivered on registration, and the
        // handler touches views and the refresh layout.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The first load passes isLoading true; refresh and load-more pass false. The page sent is the
     * current pageNum.
     */
    private fun getData(isLoading: Boolean) {
        val soapParams = SoapParams()
        soapParams.put("search_item", "")
        soapParams.put("pin", strPin)
        soapParams.put("department", "")
        soapParams.put("date", dateCode)
        soapParams.put("start", startSeconds)
        soapParams.put("end", endSeconds)
        soapParams.put("page_num", pageNum)
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppAttendance/soap",
                "pull_attendance", soapParams, isLoading, null, object : SoapClient.ISoapUtilCallback {

            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG, "BioTimeAppAttendance " + result.toString()
                )
                // Page 1 replaces the list and later pages append. For example, a refresh sets
                // pageNum to 1 and clears old rows, then a load-more sets it to 2 and adds rows.
                if (pageNum == 1) listMyAttend.clear()
                // The result text is parsed as a JSON array of AttendanceM.
                val list = Gson().fromJson<MutableList<AttendanceM>>(result.toString(),
                        object : TypeToken<MutableList<AttendanceM>>() {}.type)
                listMyAttend.addAll(list)
                wrapper?.notifyDataSetChanged()
            }

            // Runs after either outcome, stops both the refresh and load-more indicators, and
            // updates the empty view.
            override fun onFinish(resultCode: String?, message: String?) {
                try {
                    refresh_attendance.finishRefreshing()
                    refresh_attendance.finishLoadmore()
                    // The check uses the whole list, so a failed load-more keeps earlier rows
                    // visible.
                    initEmpty(listMyAttend.size == 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(e: Exception?, info: String?) {
                e?.printStackTrace()
                // A failed load-more gives its page back, so the next one asks for it again.
                if (pageNum > 1) pageNum--
            }
        })
    }

    /**
     * Takes no parameters. On success it refills listTime and then shows the dialog, so the dialog
     * never opens before slots exist on the first fetch.
     */
    private fun getDateData() {
        val soapParams = SoapParams()
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppAttendance/soap",
                "date", soapParams, true, null, object : SoapClient.ISoapUtilCallback {

            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                LogUtil.d(TAG, result.toString())
                // Clearing before adding keeps a repeated fetch from duplicating slots.
                listTime.clear()
                val list = Gson().fromJson<MutableList<SelectTimeM>>(result.toString(),
                        object : TypeToken<MutableList<SelectTimeM>>() {}.type)
                listTime.addAll(list)
                // adapterTime is still null on the first fetch, because the dialog's onCreateView
                // creates it and notifies it itself.
                adapterTime?.notifyDataSetChanged()

                if (timeDialog == null) timeDialog = TimeDialog(context)
                timeDialog!!.show()
            }

            override fun onFinish(resultCode: String?, message: String?) {
            }

            override fun onFailure(e: Exception?, info: String?) {
                e?.printStackTrace()
            }
        })
    }

    /**
     * Swaps the record list and the placeholder, so exactly one of them is visible.
     */
    private fun initEmpty(empty: Boolean) {
        if (empty) {
            rlv_attendance.visibility = View.GONE
            ll_scwu.visibility = View.VISIBLE
        } else {
            rlv_attendance.visibility = View.VISIBLE
            ll_scwu.visibility = View.GONE
        }
    }

    private fun initView() {
        changeTitle(resources.getString(R.string.Attendance))
        initBaseBackView()

        rlv_attendance.layoutManager = LinearLayoutManager(this)
        rlv_attendance.itemAnimator = DefaultItemAnimator()
        wrapper = HeaderAndFooterWrapper<Any?>(AttendanceAdapter(context, R.layout.item_attendance,
                listMyAttend))

        /**
         * 添加头部
         */
        val headView = LayoutInflater.from(context).inflate(R.layout.lay_head_ad,
                LinearLayout(this), false)
        // The header is inflated against a throwaway LinearLayout only to get layout params;
        // attachToRoot is false.
        val imgcHeadLha = headView.findViewById<CircleImageView>(R.id.imgc_head_lha)
        val tvWorknoLha = headView.findViewById<TextView>(R.id.tv_workno_lha)
        val tvNameLha = headView.findViewById<TextView>(R.id.tv_name_lha)
        val build = Glide.with(context)
                .load(AppUtils.getImgUrl(strHead))
                .centerCrop()
        // Both disk and memory caching are off, so the photo is fetched again each time instead of
        // showing a stale copy.
        build.diskCacheStrategy(DiskCacheStrategy.NONE)
        build.skipMemoryCache(true)
        // The same image serves while loading and on error.
        build.placeholder(R.mipmap.ic_action_37)
        build.error(R.mipmap.ic_action_37)
        build.into(imgcHeadLha)

        tvWorknoLha.text = strPin
        tvNameLha.text = strName
        // The header is added before the adapter is attached to the list.
        wrapper!!.addHeaderView(headView)
        rlv_attendance.adapter = wrapper

        refresh_attendance.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Resetting to 1 makes onSuccess clear the list before adding the new page.
                pageNum = 1
                getData(false)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // The page is advanced before the request; onFailure rolls it back if the request
                // fails.
                pageNum++
                getData(false)
            }
        })
    }

    /**
     * Sticky, so an event posted before registration is still delivered. It runs on the main
     * thread because it updates views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventBus(message: MessageEvent) {
        if (TextUtils.isEmpty(message.name)) return
        if (message.name == "TimeSlot") {
            startSeconds = message.l_value1
            endSeconds = message.l_value2
            // Format style 3 is used for both ends. When start equals end, only one date is shown;
            // otherwise the label reads "start - end".
            var strTime =
                    if (startSeconds == endSeconds) TimeUtils.timedate(startSeconds, 3)
                    else TimeUtils.timedate(startSeconds, 3) + " - " + TimeUtils.timedate(endSeconds, 3)
            tv_date_attendance.text = strTime

            // startRefresh triggers onRefresh, which resets pageNum and calls getData with the new
            // range.
            refresh_attendance?.startRefresh()
        }
    }

    /**
     * The first click fetches slots and opens the dialog from the callback; later clicks reuse the
     * cached list.
     */
    fun onViewClicked(view: View) {
        if (listTime.size == 0) {
            getDateData()
        } else {
            if (timeDialog == null) timeDialog = TimeDialog(context)
            timeDialog?.show()
        }
    }

    /**
     * Time Slot
     */
    private inner class TimeSlotAdapter(context: Context?, layoutId: Int, datas: MutableList<SelectTimeM>?)
        : CommonAdapter<SelectTimeM>(context, layoutId, datas) {
        override fun convert(holderView: ViewHolder?, time: SelectTimeM?, position: Int) {
            holderView?.setText(R.id.tv_itemtd, time?.name)
            val tvLineItemtd = holderView?.getView<TextView>(R.id.line_itemtd)
            // The divider is hidden on the last row only.
            tvLineItemtd?.visibility = if (position == listTime.size - 1) View.GONE else View.VISIBLE
            holderView!!.itemView.setOnClickListener {
                // dateCode is set before the branch, so whichever path follows sends the newly
                // chosen code.
                dateCode = time?.code!!
                tv_date_attendance.text = time.name
                // Code 1 opens UserDefinedActivity and leaves startSeconds and endSeconds
                // unchanged; onEventBus sets them when a TimeSlot event arrives.
                if (time.code == 1) {
                    this@AttendanceDetailActivity.startActivity(Intent(context, UserDefinedActivity::class.java))
                } else {
                    // Other codes clear any earlier custom range before refreshing.
                    startSeconds = 0L
                    endSeconds = 0L
                    refresh_attendance.startRefresh()
                }
                timeDialog?.dismiss()
            }
        }
    }

    /**
     * Time slot dialog
     */
    inner class TimeDialog(context: Context) : BaseDialog<TimeDialog>(context) {

        private var mLayCloseTd: FrameLayout? = null

        /**
         * The dialog is 70% of the screen width. Its list adapter is bound to the activity's
         * shared listTime, so later changes to that list show through adapterTime.
         */
        override fun onCreateView(): View {
            widthScale(0.7f)
            val inflate = View.inflate(context, R.layout.popu_timedialog, null)
            mLayCloseTd = inflate.findViewById(R.id.lay_close_td)
            val rlvTd = inflate.findViewById<RecyclerView>(R.id.rlv_td)
            rlvTd.layoutManager = LinearLayoutManager(context)
            rlvTd.itemAnimator = DefaultItemAnimator()
            adapterTime = TimeSlotAdapter(context, R.layout.item_timedialog,
                    listTime)
            rlvTd.adapter = adapterTime
            adapterTime!!.notifyDataSetChanged()

            return inflate
        }

        override fun setUiBeforShow() {
            // The close area only dismisses; the current selection is left as it was.
            mLayCloseTd?.setOnClickListener { dismiss() }
        }
    }

    /**
     * Attendance records
     */
    private class AttendanceAdapter(context: Context?, layoutId: Int,
                                    datas: MutableList<AttendanceM>?) : CommonAdapter<AttendanceM>(context, layoutId, datas) {
        override fun convert(holderView: ViewHolder?, attendanceM: AttendanceM, position: Int) {
            holderView?.setText(R.id.tv_week_itemattend, attendanceM?.weekday)
            // Dates use format style 3, the same as the header's range label.
            holderView?.setText(R.id.tv_date_itemattend, TimeUtils.timedate(attendanceM?.date!!, 3))
            // A clock_in or clock_out of 0 is shown as "N/A" instead of a formatted time. Times use
            // format style 2.
            holderView?.setText(R.id.tv_in_itemattend,
                    if (attendanceM.clock_in == 0L) "N/A" else TimeUtils.timedate(attendanceM.clock_in, 2))
            holderView?.setText(R.id.tv_out_itemattend,
                    if (attendanceM.clock_out == 0L) "N/A" else TimeUtils.timedate(attendanceM.clock_out, 2))
            // The total is shown as received, with no formatting.
            holderView?.setText(R.id.tv_all_itemattend, attendanceM.total)
        }
    }
}
