/*
 * Shows outdoor attendance reports, either the user's own or a chosen employee's, filtered by
 * scheduled or unscheduled records and by a date range. onCreate routes every tab, date row and
 * button to onClick, and initView sets the starting tab, loads the map asynchronously and fetches
 * the employee list that feeds the single-select picker. The date pickers write the shared
 * dateMin/dateMax fields and the visible date texts. validate reads those texts and dates before
 * getReportData sends the SOAP query. The JSON result is drawn twice, as map markers by
 * showMapViews and as inflated rows by showTextViews; the map and text radios only switch which
 * container is visible.
 */
package com.quanetia.easytimepro.activity.outdoor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.TimePickerView
import com.bigkoo.pickerview.lib.WheelView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import org.ksoap2.serialization.SoapSerializationEnvelope

import java.util.Calendar
import java.util.Date

class OutdoorTrackReportActivity : BaseActivity(), View.OnClickListener {
    /**
     * Selects which layout, which date texts and which validation branch are used. It also decides
     * whether the query sends -1 or the chosen employee's id as employee_id.
     */
    private var reportType = ReportType.MY_REPORT
    /**
     * True sends schedule_type 0 and false sends 1. The my/staff tabs set it back to true, and the
     * scheduled/unscheduled toggles flip it.
     */
    private var isScheduled = true
    /**
     * Empty means no employee is chosen, and validate then stops the staff query. It is filled
     * from the picker in initSingleSelect and cleared by resetViews on the staff tab.
     */
    private var selectedPersonnelId = ""
    /**
     * Both tabs share these two fields, so they hold whatever the last start or end pick was,
     * whichever tab made it. resetViews sets them to null together with the date texts, and
     * validate's empty-text checks run before the non-null assertions on them.
     */
    private var dateMin: Date? = Date()
    private var dateMax: Date? = Date()
    /**
     * Stays null until the getMapAsync callback runs. Until then, showMapViews adds no markers and
     * the null-safe calls on it do nothing.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Filled only when the employee request succeeds; initSingleSelect receives the same list.
     */
    private lateinit var listData: List<EmployeeOutdoor>
    /**
     * Null until the employee list arrives, so tapping the personnel row before that shows
     * nothing.
     */
    private var pvCustomOptions: OptionsPickerView<Any>? = null
    /**
     * Only the enum constants are compared in the shown code; the Int each one carries is not read
     * here.
     */
    enum class ReportType(val reportType: Int) {
        MY_REPORT(1), OTHER_STAFF_REPORT(2)
    }
    /**
     * Epoch seconds of the last start pick, for example 1,700,000,000,123 ms becomes
     * 1,700,000,000. endSeconds below is filled the same way from end picks.
     */
    private var startSeconds: Long = 0

    private var endSeconds: Long = 0

    /**
     * Every clickable view shares this activity as its listener, so all routing happens in onClick
     * by view id. initView runs after the listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outdoor_report)
        changeTitle("Outdoor Report")
        initBaseBackView()
        findViewById<RadioButton>(R.id.myRadio).setOnClickListener(this)
        findViewById<RadioButton>(R.id.staffRadio).setOnClickListener(this)
        findViewById<TextView>(R.id.scheduledRadio).setOnClickListener(this)
        findViewById<TextView>(R.id.unScheduledRadio).setOnClickListener(this)
        findViewById<RadioButton>(R.id.mapViewRadio).setOnClickListener(this)
        findViewById<RadioButton>(R.id.textViewRadio).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.startTimeLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.endTimeLayout).setOnClickListener(this)
        findViewById<Button>(R.id.viewMyReport).setOnClickListener(this)
        findViewById<Button>(R.id.viewStaffReport).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.staffStartTimeLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.staffEndTimeLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.personnelNoLayout).setOnClickListener(this)
        initView()
    }

    /**
     * Sets the same starting state the my-report tab sets: my-report indicator and layout shown,
     * staff layout gone, scheduled highlighted. It then loads the map and fetches the employee
     * list.
     */
    private fun initView() {
        findViewById<LinearLayout>(R.id.attIndicator).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.outdoorIndicator).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.nestedStaffLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.myReportLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.staffReportLayout).visibility = View.GONE

        findViewById<TextView>(R.id.scheduledRadio).setTextColor(
            ContextCompat.getColor(
            context,
            R.color.d4
        )
        )
        findViewById<TextView>(R.id.unScheduledRadio).setTextColor(
            ContextCompat.getColor(
            context,
            R.color.white
        )
        )
        (supportFragmentManager.findFragmentById(R.id.mMapView) as SupportMapFragment?)?.getMapAsync { googleMap ->
            mGoogleMap = googleMap
            // Enabling the my-location layer needs the location permission
            try {
                googleMap.isMyLocationEnabled = true
            } catch (e: SecurityException) {
                // A missing permission only leaves the my-location layer off; mGoogleMap is still
                // assigned above, so markers can still be drawn.
                e.printStackTrace()
            }
        }
        // Closing the marker detail panel only hides it. The next marker tap fills it again and
        // shows it.
        findViewById<ImageView>(R.id.close).setOnClickListener {
            findViewById<LinearLayout>(R.id.mapDataLayout).visibility = View.GONE
        }
        // Runs once per activity creation; the staff picker exists only after this request
        // succeeds.
        getScheduledEmployeeIDS()
    }

    /**
     * Clears the dates and the date texts of both tabs; on the staff tab it also clears the chosen
     * employee, so a new one must be picked before the next query.
     */
    private fun resetViews() {
        dateMin = null
        dateMax = null
        findViewById<TextView>(R.id.startTimeText).text = ""
        findViewById<TextView>(R.id.endTimeText).text = ""
        findViewById<TextView>(R.id.staffStartTimeText).text = ""
        findViewById<TextView>(R.id.staffEndTimeText).text = ""
        if (reportType == ReportType.OTHER_STAFF_REPORT) {
            findViewById<TextView>(R.id.personnelNoText).text = ""
            selectedPersonnelId = ""
        }
    }

    /**
     * Tab switches keep any picked dates, while the scheduled/unscheduled toggles clear them
     * through resetViews. Color d4 marks the active toggle and white the inactive one.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // The same picker serves both tabs; the OK handler inside it chooses which text to
            // fill from the current reportType.
            R.id.startTimeLayout, R.id.staffStartTimeLayout -> showTimeSelect(START_TIME)
            R.id.endTimeLayout, R.id.staffEndTimeLayout -> showTimeSelect(END_TIME)
            R.id.myRadio -> {
                reportType = ReportType.MY_REPORT
                // Switching tabs always returns to scheduled mode and hides any earlier result or
                // empty-data message.
                isScheduled = true
                findViewById<LinearLayout>(R.id.attIndicator).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.outdoorIndicator).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.scheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.d4
                    )
                )
                findViewById<TextView>(R.id.unScheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
                findViewById<LinearLayout>(R.id.mapTextViewContainer).visibility = View.GONE
                findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
                toggleMyReport()

            }
            // Mirrors the my-report branch, with the indicators swapped and toggleMyReport showing
            // the staff layout.
            R.id.staffRadio -> {
                reportType = ReportType.OTHER_STAFF_REPORT
                isScheduled = true
                findViewById<LinearLayout>(R.id.attIndicator).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.outdoorIndicator).visibility = View.VISIBLE
                findViewById<TextView>(R.id.scheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.d4
                    )
                )
                findViewById<TextView>(R.id.unScheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
                toggleMyReport()
                findViewById<LinearLayout>(R.id.mapTextViewContainer).visibility = View.GONE
                findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
            }
            R.id.scheduledRadio -> {
                isScheduled = true
                findViewById<TextView>(R.id.scheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.d4
                    )
                )
                findViewById<TextView>(R.id.unScheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
                findViewById<LinearLayout>(R.id.mapTextViewContainer).visibility = View.GONE
                // Changing the schedule type clears the dates, and on the staff tab also the
                // employee. The user must pick them again before the next query.
                resetViews()
            }
            R.id.unScheduledRadio -> {
                isScheduled = false
                findViewById<TextView>(R.id.scheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
                findViewById<TextView>(R.id.unScheduledRadio).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.d4
                    )
                )
                findViewById<LinearLayout>(R.id.mapTextViewContainer).visibility = View.GONE
                resetViews()
            }
            R.id.mapViewRadio -> {
                findViewById<ConstraintLayout>(R.id.mapViewContainer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.textViewContainer).visibility = View.GONE
            }
            R.id.textViewRadio -> {
                findViewById<ConstraintLayout>(R.id.mapViewContainer).visibility = View.GONE
                findViewById<LinearLayout>(R.id.textViewContainer).visibility = View.VISIBLE
            }
            R.id.personnelNoLayout -> {
                // Does nothing until getScheduledEmployeeIDS has built the picker.
                pvCustomOptions?.show()
            }
            R.id.viewMyReport, R.id.viewStaffReport -> {
                // Each new query starts in map mode with the detail panel closed, even if text
                // mode was showing before.
                findViewById<RadioButton>(R.id.mapViewRadio).isChecked = true
                findViewById<ConstraintLayout>(R.id.mapViewContainer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.textViewContainer).visibility = View.GONE

                findViewById<LinearLayout>(R.id.mapDataLayout).visibility = View.GONE
                validate()
            }
        }
    }

    /**
     * Builds a fresh picker on every call. The library's callback stores the picked date in a
     * field; the OK button then copies the formatted text into the view of the current tab.
     */
    private fun showTimeSelect(timeFlag: Int) {
        // Declared before the builder so the layout's cancel and OK handlers can refer to the
        // picker assigned at the end of the method.
        var pVTime: TimePickerView?=null
        var strStartTime = ""
        var strEndTime = ""
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        val currentYear: String = TimeUtils.getNowTime("yyyy")
        // Calendar.set(year, month, day) through Kotlin's index operator, with month 0 as January.
        // If the current year is Y, the range runs from January 1 of Y-5 to January 1 of Y+100.
        startDate[currentYear.toInt() - 5, 0] = 1
        endDate[currentYear.toInt() + 100, 0] = 1
        val builder = TimePickerView.Builder(
            context
        ) { date, _ ->
            if (timeFlag == START_TIME) {
                // START_TIME updates dateMin, startSeconds and the start text; any other flag
                // updates the end fields.
                dateMin = date
                startSeconds = date.time / 1000
                strStartTime = TimeUtils.getTimeOnlyDate2(date)
            } else {
                dateMax = date
                endSeconds = date.time / 1000
                strEndTime = TimeUtils.getTimeOnlyDate2(date)
            }
            LogUtil.d(tag, "" + date.time)
        }
        builder.setOutSideCancelable(false)
        builder.setGravity(Gravity.CENTER)
        builder.isDialog(false)
        builder.setDate(selectedDate)
        builder.setRangDate(startDate, endDate)
        builder.setLayoutRes(R.layout.dialog_timeselect) { v ->
            v.findViewById<LinearLayout>(R.id.lay_split).visibility = View.GONE
            v.findViewById<FrameLayout>(
                R.id.lay_cancle_dialog
            ).setOnClickListener { pVTime?.dismiss() }
            v.findViewById<FrameLayout>(
                R.id.lay_ok_dialog
            ).setOnClickListener { v ->
                pVTime?.returnData()
              pVTime?.dismiss()
                // The tab is read when OK is tapped, not when the picker opened.
                when(reportType){
                    ReportType.MY_REPORT ->{
                        if (timeFlag == START_TIME) findViewById<TextView>(R.id.startTimeText).text = strStartTime
                        else    findViewById<TextView>(R.id.endTimeText).text = strEndTime
                    }
                    ReportType.OTHER_STAFF_REPORT ->{
                        if (timeFlag == START_TIME) findViewById<TextView>(R.id.staffStartTimeText).text = strStartTime
                        else    findViewById<TextView>(R.id.staffEndTimeText).text = strEndTime
                    }
                }
            }
        }
        // Enables the first three of the picker's six wheels and hides the rest. The blank labels
        // below leave no unit text beside them.
        builder.setType(booleanArrayOf(true, true, true, false, false, false))
        builder.setLabel("", "", "", "", "", "")
        builder.setDividerColor(Color.parseColor("#ECECEC"))
        pVTime = builder.build()
        pVTime?.show()
    }

    /**
     * The two layouts are exclusive: exactly one is visible, chosen by reportType.
     */
    private fun toggleMyReport() {
        if (reportType == ReportType.MY_REPORT) {
            findViewById<LinearLayout>(R.id.myReportLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.staffReportLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.myReportLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.staffReportLayout).visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * Builds a plain intent for this activity; no extras are passed.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, OutdoorTrackReportActivity::class.java)
        }
        /**
         * Passed to showTimeSelect; END_TIME is matched only by being anything other than
         * START_TIME.
         */
        private const val START_TIME = 1
        private const val END_TIME = 2
    }

    /**
     * Stops at the first failing check with a toast. On success it shows the progress dialog and
     * queries with the date texts exactly as displayed.
     */
    private fun validate() {
        if (reportType == ReportType.MY_REPORT) {
            if (findViewById<TextView>(R.id.startTimeText).text != null && findViewById<TextView>(
                   R.id.startTimeText
                )
                    .text.toString()
                    .isEmpty()
            ) {
                AppUtils.showToast(context, "Please Select Start Date")
                return
            }
            if (findViewById<TextView>(R.id.endTimeText).text != null && findViewById<TextView>(
                    R.id.endTimeText
                )
                    .text.toString().isEmpty()
            ) {
                AppUtils.showToast(context, "Please Select End Date")
                return
            }
            // dateMin and dateMax are not null here, since the texts are filled only through the
            // picker callback that also sets them. If either pick was made on the other tab,
            // though, these are that tab's values.
            if (!TimeUtils.compareToPreTime(dateMin!!, dateMax!!)) {
                AppUtils.showToast(context, "The Start Date must be before the End Date")
                return
            }
            val startDate = findViewById<TextView>(R.id.startTimeText).text.toString()
            val endDate = findViewById<TextView>(R.id.endTimeText).text.toString()
            showProgressDialog(true)
            getReportData(startDate, endDate,true)
        }
        // The staff branch checks the employee first, then the end date, then the start date,
        // which is the reverse of the my-report order.
        if (reportType == ReportType.OTHER_STAFF_REPORT) {
            if (selectedPersonnelId.isEmpty()) {
                AppUtils.showToast(context, "Please Select Employee ")
                return
            }
            if (findViewById<TextView>(R.id.staffEndTimeText).text != null && findViewById<TextView>(
                    R.id.staffEndTimeText
                )
                    .text.toString().isEmpty()
            ) {
                AppUtils.showToast(context, "Please Select End Date")
                return
            }
            if (findViewById<TextView>(R.id.staffStartTimeText).text != null && findViewById<TextView>(
                    R.id.staffStartTimeText
                )
                    .text.toString().isEmpty()
            ) {
                AppUtils.showToast(context, "Please Select Start Date")
                return
            }
            if (!TimeUtils.compareToPreTime(dateMin!!, dateMax!!)) {
                AppUtils.showToast(context, "The Start Date must be before the End Date")
                return
            }
            val startDate = findViewById<TextView>(R.id.staffStartTimeText).text.toString()
            val endDate = findViewById<TextView>(R.id.staffEndTimeText).text.toString()
            showProgressDialog(true)
            getReportData(startDate, endDate,true)
        }
    }

    /**
     * Sends the four parameters to the outdoor_schedule_report method. The endpoint is the stored
     * IPAddress preference followed by the service path.
     */
    private fun getReportData(startDate: String, endDate: String,showLoading:Boolean) {
        val params = SoapParams()
        params.put("start_date", startDate)
        params.put("end_date", endDate)
        params.put("schedule_type", if (isScheduled) 0 else 1)
        // The my-report tab sends -1 instead of an id; the staff tab sends the id chosen in the
        // picker.
        params.put("employee_id", if (reportType == ReportType.MY_REPORT) -1 else selectedPersonnelId)
        LogUtil.d(tag, "getReportData " + params.paramsList)
        SoapUtil.getInstance(context)
            .call("${PreferencesUtils.getString("IPAddress")}BioTimeAppOutDoorManagement/soap",
                "outdoor_schedule_report", params,showLoading, null, object : SoapClient.ISoapUtilCallback {
                    override fun onFailure(e: Exception?, code: String?) {
                        e?.printStackTrace()
                        // The progress dialog is hidden on every callback path, success, failure
                        // and finish, so each one dismisses it independently.
                        hideProgressDialog()
                    }

                    override fun onFinish(code: String?, message: String?) {
                        hideProgressDialog()
                    }

                    override fun onSuccess(data: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(tag, "outdoor_schedule_report${"getReportData" + data}")
                        val gson = Gson()
                        // The response is read as a JSON array of OutdoorReport parsed from the
                        // data's string form.
                        val reports: List<OutdoorReport> = gson.fromJson(
                            data.toString(),
                            object : TypeToken<List<OutdoorReport>>() {}.type
                        )
                        // An empty array hides the result container and shows the no-data message.
                        // Otherwise both the map and text views are rebuilt from the same list.
                        if (reports.isNotEmpty()) {
                            findViewById<LinearLayout>(R.id.mapTextViewContainer).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
                            showMapViews(reports)
                            showTextViews(reports)
                        } else {
                            findViewById<TextView>(R.id.noDataAvailable).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.mapTextViewContainer).visibility = View.GONE
                        }
                        hideProgressDialog()
                    }
                })
    }

    /**
     * Sends the outdoor_schedule_employee method with no parameters and no loading flag. It is
     * called once, from initView.
     */
    private fun getScheduledEmployeeIDS() {
        SoapUtil.getInstance(context)
            .call("${PreferencesUtils.getString("IPAddress")}BioTimeAppOutDoorManagement/soap",
                "outdoor_schedule_employee", null,false, null, object : SoapClient.ISoapUtilCallback {
                    override fun onFailure(e: Exception?, code: String?) {
                        e?.printStackTrace()
                        hideProgressDialog()
                    }

                    override fun onFinish(code: String?, message: String?) {
                        hideProgressDialog()
                    }

                    override fun onSuccess(data: Any?, envelope: SoapSerializationEnvelope?, message: String?) {

                        LogUtil.d(tag, "outdoor_schedule_employee${"getScheduledEmployeeIDS" + data}")
                        val gson = Gson()
                        listData = gson.fromJson(
                            data.toString(),
                            object : TypeToken<List<EmployeeOutdoor?>?>() {}.type
                        )
                        // Rebuilds the staff picker from the returned list, replacing
                        // pvCustomOptions.
                        initSingleSelect(listData)
                        hideProgressDialog()
                    }
                })
    }

    /**
     * Labels are built in list order, so picker index i names list[i]. For example, with [A code
     * 7, B code 9], choosing index 1 shows "B-9" and stores B's id.
     */
    private fun initSingleSelect(list: List<EmployeeOutdoor>) {
        val mEmployeeSelectData: MutableList<String> = ArrayList()
        list.forEach { item ->
            mEmployeeSelectData.add(item.emp_name + "-" + item.emp_code)
        }
        val builder = OptionsPickerView.Builder(
            this
        ) { options1, option2, options3, v ->
            //返回的分别是三个级别的选中位置
            LogUtil.d(tag, "$options1 $option2 $options3")
            // options1 indexes both the label list and the employee list, which stay aligned
            // because they share order.
            val tx = mEmployeeSelectData[options1]
            findViewById<TextView>(R.id.personnelNoText).text = tx
            selectedPersonnelId = list[options1].id
        }
        builder.setLayoutRes(R.layout.dialog_singleselect) { v ->
            val optionsPicker = v.findViewById<WheelView>(R.id.options1)
            // Shows nine rows of the wheel at once.
            optionsPicker.setItemsVisible(9)

            v.findViewById<TextView>(R.id.tv_cancle_dialog)
                .setOnClickListener { pvCustomOptions?.dismiss() }
            v.findViewById<FrameLayout>(
                R.id.lay_ok_dialog
            ).setOnClickListener {
                // returnData triggers the builder callback above, which sets the text and the id,
                // before the picker is dismissed.
                pvCustomOptions?.returnData()
                pvCustomOptions?.dismiss()
            }
        }
        builder.isDialog(false)
        pvCustomOptions = builder.build()
        pvCustomOptions?.setPicker(mEmployeeSelectData)


    }

    @SuppressLint("SetTextI18n")
    private fun showMapViews(reports: List<OutdoorReport>) {
        // Cleared first so a repeated query replaces the earlier markers. The one listener shows
        // the record of the tapped marker: markers[i] is the marker of reports[i], and its
        // snippet is the check-in/out text of that record.
        mGoogleMap?.clear()
        // markers[i] is the marker for reports[i]; a null entry stands for a record that got no
        // marker.
        val markers = ArrayList<Marker?>()
        mGoogleMap?.setOnMarkerClickListener { tapped ->
            reports[markers.indexOf(tapped)].let {
                findViewById<LinearLayout>(R.id.mapDataLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.clientName).text = it.clientName
                // The check-out image is preferred; the check-in image is used only when there is
                // none. If neither decodes, the default avatar is shown.
                val imageString: String? = if(it.imageOut==null) it.imageIn else it.imageOut
                val decode= AppUtils.decodeToImage(imageString)
                if (decode==null)
                    findViewById<ImageView>(R.id.visitorImage).setImageResource(R.mipmap.defalut_phead)
                else
                    findViewById<ImageView>(R.id.visitorImage).setImageBitmap(AppUtils.decodeToImage(imageString))
                // The snippet already holds the check-in/out text built below, so only the
                // record's date is appended here.
                findViewById<TextView>(R.id.checkinOutText).text = tapped.snippet + "  ${it.date} "
              if (it.scheduleName.isNullOrEmpty())
                findViewById<TextView>(R.id.scheduleNameTextView).visibility = View.GONE
    else {
        findViewById<TextView>(R.id.scheduleNameTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scheduleNameTextView).text = "Schedule: ${it.scheduleName}"
    }
                // An empty summary shows a fixed notice in the map panel, while the text rows
                // leave their layout default.
                if (it.summary.isNullOrEmpty())
                  findViewById<TextView>(R.id.summaryText).text =
                      "Summary not entered by Employee"
              else
                  findViewById<TextView>(R.id.summaryText).text = it.summary
            }
            // Returning true consumes the tap, so the map's default marker behavior does not run;
            // the custom panel is shown instead.
            true
        }
        var strTemp: String
        reports.forEach {
            strTemp = ""
            // Both times give two lines, and check-in only gives one line. Check-out only gives
            // one line, and neither time gives an empty snippet.
            strTemp = if (it.checkinTime != null && it.checkoutTime != null) {
                "Check-In: ${it.checkinTime} \nCheck-Out: ${it.checkoutTime}"
            } else if (it.checkoutTime == null) {
                if (it.checkinTime != null) {
                    "Check-In: ${it.checkinTime}"
                } else {
                    ""
                }
            } else {

                "Check-Out: ${it.checkoutTime}"
            }
            var latLng: LatLng? = null
            // Check-in coordinates are preferred; check-out coordinates are used only when either
            // check-in value is missing.
            if (it.checkinLatitude != null && it.checkinLongitude != null) {
                latLng = LatLng(it.checkinLatitude!!, it.checkinLongitude!!)
            } else if (it.checkoutLatitude != null && it.checkoutLongitude != null) {
                latLng = LatLng(it.checkoutLatitude!!, it.checkoutLongitude!!)
            }
            var marker:Marker? = null
            // Each record with coordinates moves the camera, so it ends centred at zoom 9 on the
            // last such record's position. A record without them, or any record while the map is
            // not ready, gets no marker; its null entry keeps markers[i] in step with reports[i].
            if (latLng != null) mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9f))
            if (mGoogleMap!=null && latLng != null) marker = mGoogleMap!!.addMarker(MarkerOptions().title(it.clientName).snippet(strTemp).position(latLng))
            markers.add(marker)
            // The info window is opened for each marker in turn, and the map keeps only one open
            // at a time. The last located record's window is the one left showing.
            marker?.showInfoWindow()

        }

    }


    /**
     * Clears the container first so repeated queries replace the earlier rows. Each record then
     * gets one inflated row in list order.
     */
    private fun showTextViews(reports: List<OutdoorReport>) {
        findViewById<LinearLayout>(R.id.textViewContainer).removeAllViews()
        reports.forEach {
             val view = View.inflate(context, R.layout.map_view_text_inflate, null)
            // Same image rule as the map panel: check-out first, then check-in, with the default
            // avatar when decoding yields null.
            val imageString: String? = if(it.imageOut==null) it.imageIn else it.imageOut
            val decode=AppUtils.decodeToImage(imageString)

            if (decode==null)
                view.findViewById<ImageView>(R.id.visitorImage).setImageResource(R.mipmap.defalut_phead)
            else
                view.findViewById<ImageView>(R.id.visitorImage).setImageBitmap(AppUtils.decodeToImage(imageString))

            // Same cases as the map snippet, but on one line with "at :" wording.
            val strTemp: String  = if (it.checkinTime != null && it.checkoutTime != null) {
                "Check-In at :" + it.checkinTime + " Check-Out at :" + it.checkoutTime
            } else if (it.checkoutTime == null) {
                if (it.checkinTime != null) {
                    "Check-In at :" + it.checkinTime
                } else {
                    ""
                }
            } else {
                "Check-Out at :" + it.checkoutTime
            }
             view.findViewById<TextView>(R.id.clientName).text = it.clientName
             view.findViewById<TextView>(R.id.checkinOutText).text = "$strTemp ${it.date}"
              // Here the schedule name is shown as is, without the "Schedule: " prefix used in the
              // map panel.
              if (it.scheduleName.isNullOrEmpty())
                  view.findViewById<TextView>(R.id.scheduleNameTextView).visibility = View.GONE
    else {
        view.findViewById<TextView>(R.id.scheduleNameTextView).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.scheduleNameTextView).text = it.scheduleName
    }
                  // An empty summary leaves whatever text the inflated layout already has.
                  if (!it.summary.isNullOrEmpty())
                  view.findViewById<TextView>(R.id.summaryText).text = it.summary
             // Rows are appended in the order of the response.
             findViewById<LinearLayout>(R.id.textViewContainer).addView(view)


      }
   }
}
