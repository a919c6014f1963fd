/*
 * Shows a month of attendance schedule on a calendar and the details of one day below it, loaded
 * from a SOAP service. initView sets the current month's range into lStart and lEnd, and getData
 * sends that range to pull_schedule. On success the JSON reply replaces mListData, and
 * showCalendar marks the days and calls showBottom for today. A day tap sets dateSelect and calls
 * showBottom for that day. The month arrows clear the selection, compute a new range and fetch
 * again. The apply button opens ApplyScheduleActivity and shows only while a day is selected and
 * that day has a shift.
 */
package com.quanetia.easytimepro.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.core.text.HtmlCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ScheduleM
import com.quanetia.easytimepro.utils.CircularAnimUtil
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.calendarView.RobotoCalendarViewNew

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_schedule.*

import org.ksoap2.serialization.SoapSerializationEnvelope

class ScheduleActivity : BaseActivity(), RobotoCalendarViewNew.RobotoCalendarListener {
    /**
     * Every view this activity inflates goes through ViewPump; a null newBase throws at the !!
     * before super is reached.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    /**
     * lStart and lEnd are sent as start_date and end_date; they must be set, as in initView or the
     * month handlers, before getData runs.
     */
    private var lStart = 0L //解析后开始时间
    private var lEnd = 0L //解析后结束时间
    /**
     * Holds only the entries from the latest successful fetch; showBottom searches it by day.
     */
    private var mListData: MutableList<ScheduleM> = ArrayList()
    /**
     * Null until a day is tapped, and reset to null on every month change; it decides whether the
     * apply button may show.
     */
    private var dateSelect: Date? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        TAG = ScheduleActivity::class.java.simpleName
        // initView has to come first, because it fills lStart and lEnd, which getData sends;
        // without it both would go out as 0.
        initView()
        getData()
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun getData() {
        // The base address comes from the stored IPAddress preference, and the service path is
        // appended to it directly.
        val url: String = PreferencesUtils.getString("IPAddress") + "BioTimeAppSchedule/soap"
        val params = SoapParams()
        params.put("end_date", lEnd)
        params.put("start_date", lStart)
        LogUtil.d(
            TAG,
            "l_start:" + lStart + "  end_date: " + lEnd
        )
        SoapUtil.getInstance(context)
            .call(url, "pull_schedule", params, true, null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(
                    result: Any?,
                    response: SoapSerializationEnvelope?,
                    message: String?
                ) {
                    LogUtil.d(TAG, "BioTimeAppSchedule " + (result ?: "null"))
                    // The list is cleared before parsing, so if the parse throws, the old month's
                    // entries are already gone.
                    mListData.clear()
                    // The TypeToken keeps the generic element type, so Gson builds ScheduleM
                    // objects instead of generic maps.
                    val listShow = Gson().fromJson<List<ScheduleM>>(
                        result.toString(),
                        object : TypeToken<List<ScheduleM>>() {}.type
                    )
                    mListData.addAll(listShow)
                    showCalendar(mListData)
                }

                override fun onFinish(
                    resultCode: String?,
                    message: String?
                ) {
                }

                // On failure the error is only printed, so mListData and the calendar marks keep
                // their previous content.
                override fun onFailure(e: Exception?, info: String?) {
                    e?.printStackTrace()
                }
            })
    }

    private fun initView() {
        changeTitle(resources.getString(R.string.Schedule))
        initBaseMenuView()
        calend_schedule.setRobotoCalendarListener(this)
        calend_schedule.setShortWeekDays(false)
        calend_schedule.showDateTitle(true)
        calend_schedule.updateView()
        // The first range is the current month, from TimeUtils' first-day and last-day helpers.
        lStart = TimeUtils.getFirstDayOfMonthL()
        lEnd = TimeUtils.getLastDayOfMonthL()
        LogUtil.d(TAG, "$lStart $lEnd")
        base_menu.setOnClickListener { finish() }
    }

    /**
     * Scans mListData in order for the first entry whose date falls on the same day as date, fills
     * the panel from it and stops. If the list is empty, no field is touched, so whatever the
     * caller set stays.
     */
    @SuppressLint("SetTextI18n")
    private fun showBottom(date: Date) {
        for (i in mListData.indices) {
            val schedule = mListData[i]
            val datetime = schedule.date
            val day = TimeUtils.getStringOnlyDate(datetime)
            // Entries whose date string does not parse give a null day and count as non-matching.
            if (day != null && TimeUtils.inSameDay(date, day.time)) {
                var typelist = ""
                // bottom data show
                val shift_date = schedule.date
                if (!TextUtils.isEmpty(shift_date)) {
                    val shift_date_yyyy = TimeUtils.getStringToDate(shift_date, "yyyy-MM-dd")
                    // timedate style 3 formats the header date, and style 2 formats the punch
                    // times below.
                    val shift_yyyy_month = TimeUtils.timedate(shift_date_yyyy!!, 3)
                    tv_date_schedule.text = shift_yyyy_month
                }
                val checkInTime = schedule.check_in
                val checkOutTime = schedule.check_out
                if (!TextUtils.isEmpty(checkInTime)) {
                    // A punch equal to the 1900-01-01 00:00:00 sentinel, the text None, or an
                    // empty value is shown as N/A.
                    if (checkInTime!!.contains("1900-01-01 00:00:00") || checkInTime == "None") {
                        tv_intime_schedule.text = "N/A"
                    } else {
                        val shift_time_yyyy =
                            TimeUtils.getStringToDate(
                                checkInTime,
                                "yyyy-MM-dd HH:mm:ss"
                            )
                        val shift_yyyy_time = TimeUtils.timedate(shift_time_yyyy!!, 2)
                        tv_intime_schedule.text = shift_yyyy_time
                    }
                } else {
                    tv_intime_schedule.text = "N/A"
                }
                if (!TextUtils.isEmpty(checkOutTime)) {
                    if (checkOutTime!!.contains("1900-01-01 00:00:00") || checkOutTime == "None") {
                        tv_outtime_schedule.text = "N/A"
                    } else {
                        val shift_time_yyyy =
                            TimeUtils.getStringToDate(
                                checkOutTime,
                                "yyyy-MM-dd HH:mm:ss"
                            )
                        val shift_yyyy_time = TimeUtils.timedate(shift_time_yyyy!!, 2)
                        tv_outtime_schedule.text = shift_yyyy_time
                    }
                } else {
                    tv_outtime_schedule.text = "N/A"
                }
                tv_work_schedule.text = schedule.shift
                //detail
                val late = schedule.late!!
                val early_leave = schedule.early_leave!!
                val absent = schedule.absent!!
                val leave = schedule.leave!!
                val overtime = schedule.overtime!!
                val latestr = resources.getString(R.string.late)
                val early_leavestr = resources.getString(R.string.earlyleave)
                val absentstr = resources.getString(R.string.absent)
                val leavestr = resources.getString(R.string.Leave)
                val overtimestr = resources.getString(R.string.Overtime)
                // Each non-zero counter adds its own coloured label plus three non-breaking
                // spaces. For example, late "2" and overtime "1" give a pink late label followed
                // by a green overtime label.
                if (!TextUtils.isEmpty(late) && "0" != late) {
                    typelist = ("<small><font " + " size='1' color ='#ff3366'>" + latestr + "&nbsp;&nbsp;&nbsp;</font>")
                }
                if (!TextUtils.isEmpty(early_leave) && "0" != early_leave) {
                    typelist += ("<font " + " size='1' color ='#a2cb3c'>" + early_leavestr + "&nbsp;&nbsp;&nbsp;</font>")
                }
                if (!TextUtils.isEmpty(absent) && "0" != absent) {
                    typelist += ("<font " + " size='1' color ='#0494e3'>" + absentstr + "&nbsp;&nbsp;&nbsp;</font>")
                }
                if (!TextUtils.isEmpty(leave) && "0" != leave) {
                    typelist += ("<font " + " size='1' color ='#f6b621'>" + leavestr + "&nbsp;&nbsp;&nbsp;</font>")
                }
                if (!TextUtils.isEmpty(overtime) && "0" != overtime) {
                    typelist += ("<font " + " size='1' color ='#5bd7a3'>" + overtimestr + "&nbsp;&nbsp;&nbsp;</font>")
                }
                // Flag 0 is the legacy HTML mode, which applies the font colours in typelist.
                tv_type_schedule.text = HtmlCompat.fromHtml(typelist, 0)
                // Ending the loop here keeps the matched values from being overwritten by the
                // reset branch below.
                break
            } else {
                // Runs for each non-matching entry before a match. The values stick only when
                // nothing matches: with entries for the 1st and 5th and date on the 3rd, both
                // passes reset the panel.
                tv_intime_schedule.text = "--:--"
                tv_outtime_schedule.text = "--:--"
                tv_work_schedule.text = ""
                tv_type_schedule.text = ""
            }
        }

        // The button hides when no day is picked or the matched day has no shift text.
        if (dateSelect == null || tv_work_schedule.text.toString().trim().isEmpty()) {
            btn_schedule.visibility = View.INVISIBLE
        } else {
            btn_schedule.visibility = View.VISIBLE
        }
    }

    /**
     * Puts each parseable entry's shift under its day and adds at most one circle, chosen in the
     * order late, early leave, absent, leave, overtime. For example, absent "1" with overtime "3"
     * draws only the absent circle, while the bottom panel lists both.
     */
    private fun showCalendar(listShow: List<ScheduleM>) {
        for (bean in listShow) {
            val date = bean.date   //yyyy-mm-dd
            val day = TimeUtils.getStringOnlyDate(date)
            if (day != null) {
                calend_schedule.ShowDayofMonthNote(day, bean.shift)
                val late = bean.late!!
                val early_leave = bean.early_leave!!
                val absent = bean.absent!!
                val leave = bean.leave!!
                val overtime = bean.overtime!!
                if (late.isNotEmpty() && "0" != late) {
                    calend_schedule.markLateCircle(day)
                } else if (early_leave.isNotEmpty() && "0" != early_leave) {
                    calend_schedule.markEarlyLeaveCircle(day)
                } else if (absent.isNotEmpty() && "0" != absent) {
                    calend_schedule.markAbsentCircle(day)
                } else if (leave.isNotEmpty() && "0" != leave) {
                    calend_schedule.markLeaveCircle(day)
                } else if (overtime.isNotEmpty() && "0" != overtime) {
                    calend_schedule.markOvertimeCircle(day)
                }
            }
        }
        // Today gets its panel only if today is inside the fetched range.
        showBottom(Date())
    }

    /**
     * Only btn_schedule is handled, and dateSelect!! relies on the button showing only once a day
     * is selected.
     */
    fun onViewClicked(view: View) {
        when (view.id) {
            R.id.btn_schedule -> {
                val intent = Intent(context, ApplyScheduleActivity::class.java)
                // The extra is in seconds, from the date's milliseconds divided by 1000.
                intent.putExtra("TAG_Time", dateSelect!!.time / 1000)
                val shiftName = tv_work_schedule.text.toString()
                val len = shiftName.length
                var st = 0
                var en = len - 1
                var meetNB = false
                // Trims chars with codes up to the space char from both ends. With "  Day ", st
                // stops at 2 and en drops to 4, giving "Day"; an all-blank name gives "".
                while (st <= en) {
                    val target = (if (!meetNB) shiftName[st] else shiftName[en]).toInt()
                    val blank = target <= ' '.toInt()
                    if (!meetNB) {
                        if (!blank) meetNB = true else st++
                    } else {
                        if (!blank) break
                        en--
                    }
                }
                intent.putExtra("TAG_Name", shiftName.subSequence(st, en + 1).toString())
                intent.putExtra("TAG_ID", "")
                // The launch goes through CircularAnimUtil, with the button and R.color.main as
                // its anchor and colour.
                CircularAnimUtil.startActivity(context, intent, btn_schedule, R.color.main)
            }
            else -> {
            }
        }
    }

    /**
     * The header date is set for any tapped day, even one without an entry.
     */
    override fun onDayClick(calendar: Calendar?) {
        dateSelect = calendar?.time
        tv_date_schedule.text = TimeUtils.timedate(dateSelect!!.time / 1000, 3)
        tv_intime_schedule.text = "--:--"
        tv_outtime_schedule.text = "--:--"
        // Placeholders stay only if showBottom finds no entry for the day. The shift stays empty
        // then, as showBottom leaves it, so the apply button stays hidden.
        tv_work_schedule.text = ""
        // This placeholder stays only when mListData is empty; otherwise every non-matching pass
        // in showBottom sets it to "".
        tv_type_schedule.text = "--:--"
        showBottom(dateSelect!!)
    }

    /**
     * Long presses do nothing.
     */
    override fun onDayLongClick(calendar: Calendar?) {}
    /**
     * Clears the selection and hides the button, takes the range from the calendar's
     * currentCalendar (mode 1 for start, 2 for end) and fetches again.
     */
    override fun onLeftButtonClick() {
        dateSelect = null
        btn_schedule.visibility = View.INVISIBLE
        val currentcalendar = calend_schedule.currentCalendar
        lStart = TimeUtils.MonthLongS_E(currentcalendar, 1)
        lEnd = TimeUtils.MonthLongS_E(currentcalendar, 2)
        LogUtil.d(TAG, "onLeftButtonClick $lStart --- $lEnd")
        getData()
    }

    /**
     * Same steps as the left button; only the log text differs.
     */
    override fun onRightButtonClick() {
        dateSelect = null
        btn_schedule.visibility = View.INVISIBLE
        val currentcalendar = calend_schedule.currentCalendar
        lStart = TimeUtils.MonthLongS_E(currentcalendar, 1)
        lEnd = TimeUtils.MonthLongS_E(currentcalendar, 2)
        LogUtil.d(TAG, "$lStart --- $lEnd")
        getData()
    }
}
