/*
 * Lets a user fill in and submit an overtime, leave, manual punch or training request, chosen by
 * the RequestType extra that newIntent stores and onCreate reads. onCreate wires the click
 * handlers, shows the rows that request kind needs and calls getData, which fetches categories
 * from that kind's SOAP service and feeds them to the shared pvCustomOptions picker. Manual punch
 * also loads work codes. Picker callbacks write the chosen codes, names, dates and interval text
 * into fields of the activity. validateAndApply later reads those same fields, checks them and
 * sends an "apply" call to the matching service. Leave adds a day-span picker, a paid/unpaid
 * picker and a radio group whose text is the server's time interval.
 */
package com.quanetia.easytimepro.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.TimePickerView
import com.bigkoo.pickerview.lib.WheelView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.CLeaveM
import com.quanetia.easytimepro.bean.CategoryM
import com.quanetia.easytimepro.bean.LeaveResponse
import com.quanetia.easytimepro.share.RequestType
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.CustomMessageDialog
import com.quanetia.easytimepro.widget.NonLeakDialog
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * One screen serves every request kind, so nearly every method branches on requestType. The lint
 * suppression covers the locale-free SimpleDateFormat in getTimeInLong.
 */
@SuppressLint("SimpleDateFormat")
class RequestActivity : BaseActivity(), View.OnClickListener {

    /**
     * Text of the picked start date. For leave it is date-only text from
     * TimeUtils.getTimeOnlyDate2, later joined to an interval side in getTimeInLong; for the other
     * kinds it comes from TimeUtils.timedate. validateAndApply treats the empty initial value as
     * "no start picked".
     */
    private var strStartTime = ""
    /**
     * End counterpart of strStartTime. It is required only for overtime, training and multiple-day
     * leave.
     */
    private var strEndTime = ""
    /**
     * Name of the last category or work code picked. It is copied into the text view of the field
     * the picker was opened from.
     */
    private var typeName = ""
    /**
     * Either "Paid Leave" or "Unpaid Leave" from initLeaveOptionsSelect. Left empty, it blocks a
     * leave submit. It is mapped to 0 or 1 for leave_payment_type.
     */
    private var leaveTypeString = ""
    /**
     * Holds one of the literal labels "Half Day", "Single Day" or "Multiple Days".
     * validateAndApply and the radio listener compare against these exact strings, so changing a
     * picker label changes which branch runs.
     */
    private var leaveSpanString = ""
    /**
     * Time picker most recently built by showTimeSelect. Its OK and cancel handlers refer to this
     * field, not to a local, so it is assigned before the picker is shown.
     */
    private var pickView: TimePickerView? = null
    /**
     * Built only for leave, by initLeaveOptionsSelect. For other kinds it stays null, and onClick
     * returns early before using it.
     */
    private var leaveOptions: OptionsPickerView<Any>? = null
    /**
     * Built only for leave, by initLeaveDaySelect. The same null rule applies as for leaveOptions.
     */
    private var leaveSpanOptions: OptionsPickerView<Any>? = null

    /**
     * Replaced in onCreate by the intent extra before anything reads it.
     */
    private var requestType: RequestType = RequestType.LEAVE
    /**
     * Code of the picked category; -1 means nothing picked yet, and each submit branch rejects -1.
     * For manual punch it is the punch type.
     */
    private var typeCode = -1
    /**
     * Manual punch work code. It stays -1 until picked, and becomes -1 if the picked code does not
     * parse as an integer.
     */
    private var workCode = -1

    /**
     * Categories for the current request kind. Picker callbacks index it by wheel position, so its
     * order must match the names handed to pvCustomOptions.
     */
    private var leaveCategoryList: MutableList<CLeaveM> = mutableListOf()
    /**
     * One name list reused as the items of pvCustomOptions. For manual punch, onClick refills it
     * with either category names or work-code names before each show.
     */
    private val leaveCategoryNameList: MutableList<String> = mutableListOf()
    /**
     * Work codes from getWorkCodeData. They are indexed by wheel position when clickType is 2.
     */
    private var workCodeList: MutableList<CategoryM> = mutableListOf()

    /**
     * Picked start instant; both dates begin at the activity's creation time. Manual punch sends
     * this as punch_time, and overtime and training send it as start in seconds.
     */
    private var dateMin: Date = Date()
    /**
     * Picked end instant. Overtime and training reject it when it equals dateMin. Multiple-day
     * leave checks its order against dateMin with TimeUtils.compareToPreTime.
     */
    private var dateMax: Date = Date()
    /**
     * Shared single-column category picker. It is rebuilt by initSingleSelect on every successful
     * getData.
     */
    private var pvCustomOptions: OptionsPickerView<Any>? = null
    /**
     * For manual punch only: 1 means pvCustomOptions currently lists punch categories, 2 means it
     * lists work codes. onClick sets it just before showing the picker.
     */
    private var clickType: Int = 0

    /**
     * Interval strings from the leave response. It is null until getData succeeds for leave, and
     * until then the radio buttons are given null text.
     */
    private var leaveType: LeaveResponse.LeaveType? = null
    /**
     * Value sent as day_type: 1 single day, 2 first half, 3 second half, 4 multiple days. The
     * initial 0 remains only while no span is picked, and that case is blocked by the empty
     * tv_leaveDay check.
     */
    private var dayType = 0

    /**
     * Picks the service path from requestType and calls its "category" method with no parameters.
     * For a kind outside the four branches, the URL stays the bare stored address and the method
     * stays empty.
     */
    private fun getData() {
        LogUtil.d(TAG, "getData() entered")
        var url = PreferencesUtils.getString("IPAddress")
        var category = ""

        when (requestType) {
            RequestType.OVERTIME -> {
                url = "${url}BioTimeAppOverTime/soap"
                category = "category"
            }
            RequestType.LEAVE -> {
                url = "${url}BioTimeAppLeave/soap"
                category = "category"
            }
            RequestType.MANUAL_PUNCH -> {
                url = "${url}BioTimeAppManualLog/soap"
                category = "category"
            }
            RequestType.TRAINING -> {
                url = "${url}BioTimeAppTraining/soap"
                category = "category"
            }
            else -> {}
        }

        LogUtil.d(TAG, "$url $category")
        val util = SoapUtil.getInstance(context)
        util.call(url, category, null, true, null, object :
            SoapClient.ISoapUtilCallback {
            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, extra: String?) {
                LogUtil.d(TAG, " $category$result")
                // The picker is built first so it exists; the lines below then clear and refill
                // the lists, and the final setPicker hands it the fresh names.
                initSingleSelect()

                if (requestType == RequestType.LEAVE) {
                    // Leave returns one JSON object carrying interval strings and a leaveCategory
                    // array. The other kinds return a bare array, parsed in the else branch.
                    val leaveResp = Gson().fromJson(result.toString(), LeaveResponse::class.java)
                    leaveType = leaveResp.leaveType
                    LogUtil.d(TAG, "LEAVE$leaveResp")
                    leaveCategoryList.clear()
                    leaveCategoryList = (leaveResp.leaveCategory as MutableList<CLeaveM>?)!!
                    leaveCategoryNameList.clear()
                    // Before any span is picked, radioHalf1 (checked in onCreate) shows the
                    // first-half interval. stringFromRadio mirrors it, so a submit uses that
                    // interval.
                    findViewById<RadioButton>(R.id.radioHalf1).text = leaveType?.first_half_day_interval
                        stringFromRadio =
                            findViewById<RadioButton>(R.id.radioHalf1).text.toString()
                    for (item in leaveResp.leaveCategory!!) {
                        leaveCategoryNameList.add(item.name!!)
                    }
                } else {
                    leaveCategoryList.clear()
                    // Replaces the list object rather than refilling it. A null name in any
                    // element throws in the loop below.
                    leaveCategoryList =
                        Gson().fromJson(result.toString(), object : TypeToken<List<CLeaveM?>?>() {}.type)
                    leaveCategoryNameList.clear()
                    for (item in leaveCategoryList) {
                        leaveCategoryNameList.add(item.name!!)
                    }
                }

                // Second setPicker, pointing the picker built at the top of onSuccess at the names
                // just filled.
                pvCustomOptions?.setPicker(leaveCategoryNameList)
            }

            override fun onFinish(resultCode: String?, message: String?) {
                // Only result code "-10001" touches the error line: it shows the message, or hides
                // the line when the message is empty. Any other code leaves its visibility
                // unchanged.
                if (resultCode == "-10001") {
                    if (!TextUtils.isEmpty(message)) {
                        findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMessage).text =
                            """** $message leave may not work!"""
                    } else {
                        findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
                    }
                }
            }

            override fun onFailure(e: Exception?, info: String?) {
                // Failure is only logged. The category lists keep their previous contents, which
                // are empty on the first load.
                LogUtil.e(TAG, "onFailure: $info")
            }
        })
    }

    /**
     * Builds epoch seconds from a picked date plus one side of a server interval split on "-",
     * e.g. "08:00:00-12:00:00" gives "08:00:00" for the start and "12:00:00" for the end. The
     * result is the millisecond time divided by 1000, or -1 when the text does not parse as
     * "yyyy-MM-dd HH:mm:ss" (as when the interval is missing or has no "-").
     */
    private fun getTimeInLong(interval: String?, strTime: String?, startTime: Boolean): Long {
        var time = -1L
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // A null interval counts as empty, and a missing end side as "", so both fail to parse.
        val sides = (interval ?: "").split("-").toTypedArray()
        val side = if(startTime) sides[0] else sides.getOrElse(1) { "" }
        val str = "$strTime $side"
        try {
            val date = simpleDateFormat.parse(str)
            time = date!!.time / 1000
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return time
    }

    /**
     * 获取工作代码列表
     */
    private fun getWorkCodeData() {
        // Always the manual log service's "work_code" method, sent with an empty SoapParams.
        val url = "${PreferencesUtils.getString("IPAddress")}BioTimeAppManualLog/soap"

        val helper = SoapUtil.getInstance(context)
        helper.call(url, "work_code", SoapParams(), false, null, object : SoapClient.ISoapUtilCallback {
            override fun onFailure(e: Exception?, info: String?) {
                LogUtil.e(TAG, " getWorkCodeData $info")
                e?.printStackTrace()
            }

            override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, extra: String?) {
                LogUtil.d(TAG, " getWorkCodeData $result")
                workCodeList.clear()
                // The names are read from this list only when the work-code field is tapped. Until
                // the response arrives, that picker is empty.
                workCodeList = Gson().fromJson(result.toString(), object : TypeToken<List<CategoryM?>?>() {}.type)
            }

            override fun onFinish(resultCode: String?, message: String?) {
                LogUtil.d(TAG, " work_code onFinish $resultCode$message")
            }

        })
    }

    /**
     * Builds the day-span picker. A choice switches which time rows and radio buttons are visible,
     * relabels the radios with the matching server interval and sets dayType. For example, "Half
     * Day" shows both radios (first and second half) with dayType 2, and the radio listener
     * switches dayType to 3 when the second is checked.
     */
    private fun initLeaveDaySelect() {
        val leaveDay: MutableList<Any> = ArrayList()
        leaveDay.add("Half Day")
        leaveDay.add("Single Day")
        leaveDay.add("Multiple Days")

        // The builder callback receives wheel indexes; with a single column, only options1 is
        // used.
        val builder =
            OptionsPickerView.Builder(this) { options1, option2, options3, v ->
                leaveSpanString = leaveDay[options1] as String

                findViewById<TextView>(R.id.tv_leaveDay).text = leaveSpanString
                when (leaveSpanString) {
                    "Single Day" -> {
                        findViewById<RadioGroup>(R.id.radioGroupHalf).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layTimeStart).visibility = View.VISIBLE
                        // The end row is hidden because single-day leave takes both times from
                        // strStartTime.
                        findViewById<LinearLayout>(R.id.layTimeEnd).visibility = View.GONE

                        findViewById<RadioButton>(R.id.radioHalf1).text =
                            leaveType?.single_day_interval
                        findViewById<RadioButton>(R.id.radioHalf2).visibility = View.GONE

                        dayType = 1
                    }
                    "Half Day" -> {
                        findViewById<RadioGroup>(R.id.radioGroupHalf).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layTimeStart).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layTimeEnd).visibility = View.GONE

                        findViewById<RadioButton>(R.id.radioHalf2).visibility = View.VISIBLE
                        findViewById<RadioButton>(R.id.radioHalf1).text =
                            leaveType?.first_half_day_interval
                        findViewById<RadioButton>(R.id.radioHalf2).text =
                            leaveType?.second_half_day_interval

                        dayType = 2
                    }
                    "Multiple Days" -> {
                        findViewById<RadioGroup>(R.id.radioGroupHalf).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layTimeStart).visibility = View.VISIBLE
                        // Multiple days is the only span that shows the end row, since its end
                        // time comes from strEndTime.
                        findViewById<LinearLayout>(R.id.layTimeEnd).visibility = View.VISIBLE

                        findViewById<RadioButton>(R.id.radioHalf1).text =
                            leaveType?.multiple_day_interval
                        findViewById<RadioButton>(R.id.radioHalf2).visibility = View.GONE

                        dayType = 4
                    }
                }
                // Each span starts on its first interval: radioHalf1 is checked and its new text
                // is the interval sent.
                findViewById<RadioButton>(R.id.radioHalf1).isChecked = true
                stringFromRadio = findViewById<RadioButton>(R.id.radioHalf1).text.toString()
                LogUtil.d(TAG, "initLeaveDaySelect $leaveSpanString")
            }
            .setLayoutRes(R.layout.dialog_singleselect,
                  {
                      // Custom layout with its own buttons. OK calls returnData, which runs the
                      // builder callback above, then dismisses; an exception from returnData is
                      // caught so the dialog still closes.
                      val wheelView =
                          it.findViewById<WheelView>(R.id.options1)
                      wheelView.setItemsVisible(9)
                      it.findViewById<View>(R.id.tv_cancle_dialog).setOnClickListener {
                          leaveSpanOptions?.dismiss()
                      }
                      it.findViewById<View>(R.id.lay_ok_dialog).setOnClickListener(View.OnClickListener {
                          try {
                              leaveSpanOptions?.returnData()
                          } catch (e: Exception) {
                              e.printStackTrace()
                          }
                          leaveSpanOptions?.dismiss()
                      })
                  })
            .isDialog(false)

        // The picker is built and loaded here but shown only from onClick on layoutLeaveSpan.
        leaveSpanOptions = builder.build<Any>()
        leaveSpanOptions?.setPicker(leaveDay)
    }

    /**
     * Builds the paid/unpaid picker. For example, index 0 gives "Paid Leave", which
     * validateAndApply sends as leave_payment_type 0.
     */
    private fun initLeaveOptionsSelect() {
        val paymentOptions: MutableList<Any> = ArrayList()
        paymentOptions.add("Paid Leave")
        paymentOptions.add("Unpaid Leave")

        val builder =
            OptionsPickerView.Builder(this) { options1, option2, options3, v ->
                leaveTypeString = paymentOptions[options1] as String
                findViewById<TextView>(R.id.tv_leaveOption).text = leaveTypeString
                    LogUtil.d(TAG, "initLeaveOptionsSelect $leaveTypeString")
            }
            .setLayoutRes(R.layout.dialog_singleselect,
                  {
                      val wheelView =
                          it.findViewById<WheelView>(R.id.options1)
                      wheelView.setItemsVisible(9)
                      it.findViewById<View>(R.id.tv_cancle_dialog).setOnClickListener {
                          leaveOptions?.dismiss()
                      }
                      it.findViewById<View>(R.id.lay_ok_dialog).setOnClickListener(View.OnClickListener {
                          try {
                              leaveOptions?.returnData()
                          } catch (e: Exception) {
                              e.printStackTrace()
                          }
                          leaveOptions?.dismiss()
                      })
                  })
            .isDialog(false)

        leaveOptions = builder.build<Any>()
        leaveOptions?.setPicker(paymentOptions)
    }

    /**
     * Builds the shared category picker. For manual punch, the callback uses clickType: 1 stores a
     * punch type in typeCode and shows it in tvStartTime, and 2 stores a work code in workCode and
     * shows it in tvEndTime. Other kinds store typeCode and show the name in tvType.
     */
    private fun initSingleSelect() {
        val builder = OptionsPickerView.Builder(this) { options1, option2, options3, v ->
            if (requestType == RequestType.MANUAL_PUNCH) {
                when (clickType) {
                    1 -> {
                        typeCode = leaveCategoryList[options1].code
                        typeName = leaveCategoryList[options1].name!!
                        findViewById<TextView>(R.id.tvStartTime).text = typeName
                    }
                    2 -> {
                        // Work codes arrive as text. A non-numeric code gives -1, and
                        // validateAndApply sends that as 0.
                        workCode = try {
                            Integer.parseInt(workCodeList[options1].code)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            -1
                        }
                        typeName = workCodeList[options1].name
                        findViewById<TextView>(R.id.tvEndTime).text = typeName
                    }
                }
            } else {
                typeCode = leaveCategoryList[options1].code
                typeName = leaveCategoryList[options1].name!!

                findViewById<TextView>(R.id.tvType).text = typeName
            }

        }
            .setLayoutRes(R.layout.dialog_singleselect,
                  {
                      val wheelView =
                          it.findViewById<WheelView>(R.id.options1)
                      wheelView.setItemsVisible(9)
                      it.findViewById<View>(R.id.tv_cancle_dialog).setOnClickListener {
                          pvCustomOptions?.dismiss()
                      }
                      it.findViewById<View>(R.id.lay_ok_dialog).setOnClickListener(View.OnClickListener {
                          try {
                              pvCustomOptions?.returnData()
                          } catch (e: Exception) {
                              e.printStackTrace()
                          }
                          pvCustomOptions?.dismiss()
                      })
                  })
            .isDialog(false)

        pvCustomOptions = builder.build<Any>()
        // Names are filled only when the list is empty, so a rebuild does not duplicate entries.
        if (leaveCategoryNameList.size == 0) {
            for (item in leaveCategoryList) {
                leaveCategoryNameList.add(item.name!!)
            }
        }
        pvCustomOptions?.setPicker(leaveCategoryNameList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request)
        // The cast expects a RequestType extra under REQUEST_TYPE, which newIntent supplies.
        requestType = intent.getSerializableExtra(REQUEST_TYPE) as RequestType
        LogUtil.d(TAG, "requestType $requestType")

        findViewById<LinearLayout>(R.id.lay_type).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layTimeStart).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layTimeEnd).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.paidUnpaidOptions).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layoutLeaveSpan).setOnClickListener(this)
        findViewById<Button>(R.id.btn_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.base_menu).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.base_menu).setOnClickListener {finish()}
        // The leave-only rows start hidden; the LEAVE branch below shows them again.
        findViewById<LinearLayout>(R.id.layoutLeaveSpan).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paidUnpaidOptions).visibility = View.GONE

        // Started before the per-kind setup below. Its success handler overwrites the radio text
        // and stringFromRadio that the leave setup depends on.
        getData()
        when (requestType) {
            RequestType.OVERTIME -> {
                changeTitle(getString(R.string.OTR))
                findViewById<TextView>(R.id.tvType).hint = getString(R.string.R_OTT)
            }
            RequestType.LEAVE -> {
                changeTitle(getString(R.string.LeaveR))
                findViewById<TextView>(R.id.tvType).hint = getString(R.string.R_LeaveT)
                findViewById<LinearLayout>(R.id.paidUnpaidOptions).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutLeaveSpan).visibility = View.VISIBLE
                findViewById<TextView>(R.id.leaveWarning).visibility = View.VISIBLE

                // Starting with radioHalf1 checked means some radio is always selected for
                // stringFromRadio to copy.
                findViewById<RadioButton>(R.id.radioHalf1).isChecked = true

                // Keeps stringFromRadio equal to the checked button's text. dayType is changed
                // here only for half day, because the other spans hide radioHalf2 and set their
                // own dayType.
                findViewById<RadioGroup>(R.id.radioGroupHalf).setOnCheckedChangeListener { group, checkedId ->
                    when (checkedId) {
                        R.id.radioHalf1 -> {
                            stringFromRadio = findViewById<RadioButton>(R.id.radioHalf1)!!.text.toString()
                            if (leaveSpanString == "Half Day") {
                                dayType = 2
                            }
                        }
                        R.id.radioHalf2 -> {
                            stringFromRadio = findViewById<RadioButton>(R.id.radioHalf2)!!.text.toString()
                            if (leaveSpanString == "Half Day") {
                                dayType = 3
                            }
                        }
                    }
                }

                initLeaveOptionsSelect()
                initLeaveDaySelect()
            }
            RequestType.MANUAL_PUNCH -> {
                changeTitle(getString(R.string.MPR))
                // For manual punch, tvType shows the punch date and time, defaulting to now, and
                // lay_type opens the time picker. The value actually sent is dateMin.
                findViewById<TextView>(R.id.tvType).text =
                    TimeUtils.timedate(Date().time / 1000, 1)
                findViewById<TextView>(R.id.tvStartTime).hint = getString(R.string.R_MPT)
                findViewById<TextView>(R.id.tvEndTime).hint = getString(R.string.R_WCT)
                // Work codes are fetched only for manual punch, the only kind that shows a
                // work-code field.
                getWorkCodeData()
            }
            RequestType.TRAINING -> {
                changeTitle(getString(R.string.TR))
                findViewById<TextView>(R.id.tvType).hint = getString(R.string.R_TT)
            }
            else -> {}
        }
    }

    /**
     * type 1 picks the start and any other value picks the end. The range runs from January 1 of
     * last year to January 1 of next year (Calendar month 0 is January); for year Y, that is Y-1
     * to Y+1. Leave shows only year, month and day, while the other kinds also show hour and
     * minute.
     */
    private fun showTimeSelect(type: Int) {
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()

        val year = TimeUtils.getNowTime("yyyy")
        startDate.set(year.toInt() - 1, 0, 1)
        endDate.set(year.toInt() + 1, 0, 1)

        val selectType =
            if (requestType == RequestType.LEAVE) {
                booleanArrayOf(true, true, true, false, false, false)
            } else {
                booleanArrayOf(true, true, true, true, true, false)
            }
        val pvTime =
            TimePickerView.Builder(context) { date, v ->
                      if (requestType == RequestType.LEAVE) {
                          // Leave keeps date-only text so getTimeInLong can append the interval
                          // time. The other kinds keep full date-time text and the Date itself.
                          if (type == 1) {
                              strStartTime =
                                  TimeUtils.getTimeOnlyDate2(date)
                              dateMin = date
                          } else {
                              strEndTime =
                                  TimeUtils.getTimeOnlyDate2(date)
                              dateMax = date
                          }
                      } else {
                          if (type == 1) {
                              strStartTime = TimeUtils.timedate(date.time / 1000, 1)
                              dateMin = date
                          } else {
                              strEndTime = TimeUtils.timedate(date.time / 1000, 1)
                              dateMax = date
                          }
                      }
                  }
                .setOutSideCancelable(false)
                .setGravity(Gravity.CENTER)
                .isDialog(false)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.dialog_timeselect
                ) { v ->
                    v.findViewById<View>(R.id.lay_cancle_dialog)
                        .setOnClickListener { pickView?.dismiss() }
                    // returnData runs the builder callback, which updates strStartTime or
                    // strEndTime before the text views below read them. Manual punch writes into
                    // tvType, because its time picker opens from lay_type with type 1.
                    v.findViewById<View>(R.id.lay_ok_dialog).setOnClickListener {
                        pickView?.returnData()
                        pickView?.dismiss()

                        if (requestType == RequestType.MANUAL_PUNCH) {
                            findViewById<TextView>(R.id.tvType).text = strStartTime
                        } else {
                            when (type) {
                                1 -> findViewById<TextView>(R.id.tvStartTime).text =
                                    strStartTime
                                else -> findViewById<TextView>(R.id.tvEndTime).text =
                                    strEndTime
                            }
                        }
                    }
                }
                .setType(selectType)
                .setLabel("", "", "", "", "", "")
                .setDividerColor(Color.parseColor("#ECECEC"))

        // Each call builds a new picker. It is stored in pickView before show so the layout's
        // buttons can reach it.
        pickView = pvTime.build()
        pickView?.show()
    }

    /**
     * Text of the checked radio button, that is, the server interval passed to getTimeInLong.
     * While null, getTimeInLong returns -1 for both sides.
     */
    private var stringFromRadio: String? = null
    /**
     * Computes the leave times first, then runs per-kind checks and fills params, then runs the
     * shared date checks, and only then sends "apply" to the kind's service. Any failed check
     * shows a toast or dialog and returns without calling the service.
     */
    private fun validateAndApply() {
        var leaveStartTime: Long
        var leaveEndTime: Long

        // Single and half day take both ends from the start date: start date D with interval "A-B"
        // gives D A and D B. Multiple days pairs the start date with A and the end date with B.
        // Any other span gives -1 for both; these values are used only by the LEAVE branch.
        when (leaveSpanString) {
            "Single Day" -> {
                leaveStartTime = getTimeInLong(stringFromRadio, strStartTime, true)
                leaveEndTime = getTimeInLong(stringFromRadio, strStartTime, false)
            }
            "Half Day" -> {
                leaveStartTime = getTimeInLong(stringFromRadio, strStartTime, true)
                leaveEndTime = getTimeInLong(stringFromRadio, strStartTime, false)
            }
            "Multiple Days" -> {
                leaveStartTime = getTimeInLong(stringFromRadio, strStartTime, true)
                leaveEndTime = getTimeInLong(stringFromRadio, strEndTime, false)
            }
            else -> {
                leaveStartTime = -1
                leaveEndTime = -1
            }
        }

        // method stays empty for a kind outside the four branches.
        var url = PreferencesUtils.getString("IPAddress")
        var method =""
        val params = SoapParams()
        when (requestType) {
            RequestType.LEAVE -> {
                LogUtil.d(TAG, "start $leaveStartTime end $leaveEndTime")

                // Checks run in order: category, then paid/unpaid, then span. tv_leaveDay stays
                // empty until a span is chosen.
                if (typeCode == -1) {
                    AppUtils.showToast(context, getString(R.string.NoApplyLeave))
                    return
                } else if (leaveTypeString.isEmpty()) {
                    AppUtils.showToast(context, "Paid/Unpaid is required")
                    return
                } else if (findViewById<TextView>(R.id.tv_leaveDay)?.text.toString().isEmpty()){
                    AppUtils.showToast(context,"Single/Half/Multiple day(s) is required")
                    return
                } else {
                    url = "${url}BioTimeAppLeave/soap"
                    method = "apply"
                    params.put("leave_type", typeCode)
                    params.put("start", leaveStartTime)
                    params.put("end", leaveEndTime)
                    // Any value other than "Paid Leave" is sent as 1.
                    params.put("leave_payment_type", if (leaveTypeString == "Paid Leave") 0 else 1)
                    params.put("day_type", dayType)
                    params.put("remark", findViewById<EditText>(R.id.reasonEditText)!!.text.toString().trim { it <= ' ' })
                }
            }
            RequestType.OVERTIME -> {
                if (typeCode == -1) {
                    AppUtils.showToast(context, getString(R.string.NoApplyOverTime))
                    return
                }

                // Equal instants are rejected. Start and end are sent as text holding seconds,
                // whereas leave sends Long values.
                if (dateMax.time == dateMin.time) {
                    AppUtils.showToast(context, getString(R.string.start_time_end_time))
                    return
                }
                url = "${url}BioTimeAppOverTime/soap"
                method = "apply"

                params.put("overtime_type", typeCode)
                params.put("start", "" + dateMin.time / 1000)
                params.put("end", "" + dateMax.time / 1000)
                params.put("remark", findViewById<EditText>(R.id.reasonEditText)!!.text.toString().trim { it <= ' ' })
            }
            RequestType.MANUAL_PUNCH -> {
                if (typeCode == -1) {
                    AppUtils.showToast(context, getString(R.string.NoApplyPunch))
                    return
                }

                url = "${url}BioTimeAppManualLog/soap"
                method = "apply"

                params.put("punch_time", "" + dateMin.time / 1000)
                params.put("punch_type", typeCode)
                // Values of 0 or less, including the unpicked -1, are sent as 0.
                params.put("work_code", if (workCode > 0) workCode else 0)
                params.put("remark", findViewById<EditText>(R.id.reasonEditText)!!.text.toString().trim { it <= ' ' })
            }
            RequestType.TRAINING -> {
                if (typeCode == -1) {
                    AppUtils.showToast(context, getString(R.string.NoApplyTraining))
                    return
                }
                if (dateMax.time == dateMin.time) {
                    AppUtils.showToast(context, getString(R.string.start_time_end_time))
                    return
                }

                url = "${url}BioTimeAppTraining/soap"
                method = "apply"

                params.put("training_type", typeCode)
                params.put("start", "" + dateMin.time / 1000)
                params.put("end", "" + dateMax.time / 1000)
                params.put("remark", findViewById<EditText>(R.id.reasonEditText)!!.text.toString().trim { it <= ' ' })
            }
            else -> {}
        }

            // These time checks run after the type checks above, so params may already be
            // filled when they return. It is discarded on return. Leave needs an end time only for
            // multiple days, because single and half day use only the start date.
            if (requestType != RequestType.MANUAL_PUNCH) {
                if (TextUtils.isEmpty(strStartTime)) {
                    CustomMessageDialog(
                        context, "Prompt",
                        resources.getString(R.string.NoApplyTimeStart), false
                    )
                    return
                } else if ((requestType != RequestType.LEAVE || leaveSpanString == "Multiple Days") && TextUtils.isEmpty(strEndTime)) {
                    CustomMessageDialog(
                        context, "Prompt",
                        resources.getString(R.string.NoApplyTimeEnd), false
                    )
                    return
                } else if (leaveSpanString=="Multiple Days" && !TimeUtils.compareToPreTime(dateMin, dateMax)) {
                    CustomMessageDialog(
                        context, "Prompt",
                        resources.getString(R.string.ApplyLeave_TimeError), false
                    )
                    return
                }

            }
            // Created before the call. onSuccess shows the "message" field of the JSON reply in
            // it, and onFinish decides whether closing it ends the activity.
            val dialog = NonLeakDialog(context)
        SoapUtil.getInstance(context).call(url, method, params, true, null, object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, extra: String?) {
                    LogUtil.d(TAG, result.toString())
                    val message = JSONObject(result.toString()).getString("message")
                    dialog.showDialog("Success", message)
                }

                override fun onFinish(resultCode: String?, message: String?) {
                    LogUtil.d(TAG, "onFinish  str_result_Code $resultCode str_msg $message ")
                    // For any code other than "-10001", dismissing the success dialog finishes the
                    // activity. "-10001" instead shows the message as a toast and keeps the form
                    // open so it can be resubmitted.
                    if (resultCode != "-10001") {
                        dialog.setOnDismissListener { finish() }
                    } else {
                        AppUtils.showToast(context, message)
                    }

                }

                override fun onFailure(e: Exception?, info: String?) {
                    // Failure is only logged; the user sees no message.
                    LogUtil.e(TAG, "onFailure  str_info $info ")
                }
            })
    }

    /**
     * Routes taps by view id. The same rows open different pickers depending on requestType.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layoutLeaveSpan -> {
                if (requestType != RequestType.LEAVE) {
                    return
                }
                leaveSpanOptions?.show()
            }
            R.id.paidUnpaidOptions -> {
                if (requestType != RequestType.LEAVE) {
                    return
                }
                leaveOptions?.show()
            }
            R.id.lay_type -> {
                // Manual punch opens the time picker for the punch time here. The other kinds open
                // the category picker.
                if (requestType == RequestType.MANUAL_PUNCH){
                    showTimeSelect(1)
                } else {
                    pvCustomOptions?.show()
                }
            }
            R.id.layTimeStart -> {
                if (requestType != RequestType.MANUAL_PUNCH) {
                    showTimeSelect(1)
                } else {
                    // Refills the shared name list with punch categories so the callback's
                    // clickType 1 indexes leaveCategoryList.
                    clickType = 1
                    leaveCategoryNameList.clear()
                    for (item in leaveCategoryList) {
                        leaveCategoryNameList.add(item.name!!)
                    }
                    pvCustomOptions?.setPicker(leaveCategoryNameList)
                    pvCustomOptions?.show()
                }
            }
            R.id.layTimeEnd -> {
                if (requestType != RequestType.MANUAL_PUNCH) {
                    showTimeSelect(2)
                } else {
                    // Refills the shared name list with work-code names so the callback's
                    // clickType 2 indexes workCodeList.
                    clickType = 2
                    leaveCategoryNameList.clear()
                    for (item in workCodeList) {
                        leaveCategoryNameList.add(item.name)
                    }
                    pvCustomOptions?.setPicker(leaveCategoryNameList)
                    pvCustomOptions?.show()
                }
            }
            R.id.btn_submit -> validateAndApply()
        }
    }

    companion object {

        /**
         * Builds the intent with the RequestType extra that onCreate casts without a null check.
         */
        @JvmStatic
        fun newIntent(context: Context, requestType: RequestType): Intent {
            val intent = Intent(context, RequestActivity::class.java)
            intent.putExtra(REQUEST_TYPE, requestType)
            return intent
        }

        private const val REQUEST_TYPE = "Type"
        /**
         * Same text as the span labels compared in initLeaveDaySelect and validateAndApply.
         */
        private const val FULL_DAY= "Single Day"
        private const val HALF_DAY= "Half Day"
        private const val MULTIPLE_DAYS = "Multiple Days"
    }
}
