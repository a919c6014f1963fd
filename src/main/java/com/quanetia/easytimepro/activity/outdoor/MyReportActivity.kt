/*
 * Lets the user pick a start and end date on one of two tabs, sends them to a SOAP report service,
 * and shows the returned outdoor reports both as map markers and as a list of rows. onCreate wires
 * every tappable view to onClick and asks for the GoogleMap asynchronously. onClick routes taps to
 * the tab switches, the map/list toggle, the date picker and validate. showTimeSelect stores each
 * picked date in dateMin or dateMax and writes its text into the current tab's field. validate
 * checks those fields and calls getReportData, whose success callback parses the JSON and feeds
 * showMapViews and showTextViews. selectedScheduleType is the shared state that decides which
 * tab's fields are read or written and which schedule_type is sent.
 */
package com.quanetia.easytimepro.activity.outdoor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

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

import com.bigkoo.pickerview.TimePickerView

import org.ksoap2.serialization.SoapSerializationEnvelope

import java.util.Calendar
import java.util.Date

/**
 * Acts as its own click listener, so one onClick handles every view registered in onCreate.
 */
class MyReportActivity : BaseActivity(), View.OnClickListener {
    /**
     * Null until getMapAsync delivers the map in onCreate; until then showMapViews draws no
     * markers and sets no marker listener.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Epoch seconds of the last picked end date; startSeconds holds the same for the start date.
     */
    private var endSeconds: Long = 0
    private var startSeconds: Long = 0
    /**
     * Read by the picker's OK button, by validate and by getReportData, so switching tabs changes
     * all three together.
     */
    private var selectedScheduleType: ScheduleType = ScheduleType.SCHEDULED
    /**
     * Set by the date picker and set to null, with the current tab's dates shown, on every tab tap.
     */
    private var dateMin: Date? = Date()
    /**
     * Both dates start as the current time, but validate only reaches them after both text fields
     * have been filled by the picker, which also sets them.
     */
    private var dateMax: Date? = Date()

    /**
     * Sends the two date strings exactly as shown in the text fields, in the form
     * TimeUtils.getTimeOnlyDate2 produced them. The request goes through SoapUtil, and the
     * callbacks decide which result views are shown.
     */
    private fun getReportData(startDate: String, endDate: String, isProgress: Boolean) {
        val soapParams = SoapParams()
        soapParams.put("start_date", startDate)
        soapParams.put("end_date", endDate)
        // 0 = scheduled, 1 = unscheduled
        soapParams.put(
            "schedule_type",
            if (this.selectedScheduleType == ScheduleType.SCHEDULED) 0 else 1
        )
        soapParams.put("employee_id", -1)

        LogUtil.d(TAG, "getReportData ${soapParams.getParamsList()}")
        // The stored IPAddress string is joined to the service path with no separator added, so
        // that string has to carry its own trailing slash.
        SoapUtil.getInstance(this.getContext()).call(
            "${PreferencesUtils.getString("IPAddress")}BioTimeAppOutDoorManagement/soap",
            "outdoor_schedule_report",
            soapParams,
            isProgress,
            null,
            object : SoapClient.ISoapUtilCallback {
                // A failed call only hides the dialog. The result containers keep their current
                // visibility, so any earlier results stay on screen.
                override fun onFailure(e: Exception?, code: String) {
                    e?.printStackTrace()
                    hideProgressDialog()
                }

                // onFinish and onSuccess both hide the dialog, so it may be hidden more than once
                // for one request.
                override fun onFinish(code: String?, message: String?) {
                    hideProgressDialog()
                }

                override fun onSuccess(result: Any?, envelope: SoapSerializationEnvelope?, message: String) {
                    LogUtil.d(
                        TAG,
                        "outdoor_schedule_report" + "getReportData" + result.toString()
                    )
                    // The TypeToken keeps the element type, so Gson builds OutdoorReport objects
                    // rather than untyped maps.
                    val report: List<OutdoorReport> =
                        Gson().fromJson<List<OutdoorReport>>(
                            result.toString(),
                            object : TypeToken<List<OutdoorReport>>() {}.getType()
                        )
                    // On an empty list the earlier markers and rows are not cleared. They are only
                    // hidden along with their container until the next non-empty result redraws
                    // them.
                    if (report.size > 0) {
                        findViewById<View>(R.id.mapTextViewContainer)
                            .setVisibility(View.VISIBLE)
                        findViewById<View>(R.id.noDataAvailable)
                            .setVisibility(View.GONE)
                        showMapViews(report)
                        showTextViews(report)
                    } else {
                        findViewById<View>(R.id.noDataAvailable)
                            .setVisibility(View.VISIBLE)
                        findViewById<View>(R.id.mapTextViewContainer)
                            .setVisibility(View.GONE)
                    }
                    hideProgressDialog()
                }
            })
    }

    /**
     * Suppressed because the marker panel text is built by string concatenation instead of a
     * string resource.
     */
    @SuppressLint("SetTextI18n")
    private fun showMapViews(reports: List<OutdoorReport>) {
        this.findViewById<View>(R.id.mapViewContainer)
            .setVisibility(View.VISIBLE)
        // Cleared first so a repeated query replaces the earlier markers. The one listener shows
        // the report of the tapped marker: markers[i] is the marker of reports[i], and its snippet
        // is the check-in or check-out text chosen for that report.
        mGoogleMap?.clear()
        // Filled by the loop below while the listener already holds a reference to it, so taps
        // look up the finished list.
        val markers = ArrayList<Marker?>()
        mGoogleMap?.setOnMarkerClickListener { tapped: Marker ->
            val report = reports[markers.indexOf(tapped)]
            // The snippet holds the "Check-In at …" or "Check-Out at …" text chosen in the loop,
            // so the panel shows the same label as the marker's info window.
            val title = tapped.snippet
            val mapDataLayout =
                this.findViewById<LinearLayout>(R.id.mapDataLayout)
            mapDataLayout.setVisibility(View.VISIBLE)
            (this.findViewById<View>(R.id.clientName) as TextView).text =
                report.clientName
            (this.findViewById<View>(R.id.visitorImage) as ImageView).setImageBitmap(
                AppUtils.decodeToImage(report.imageOut ?: report.imageIn)
            )
            (this.findViewById<View>(R.id.checkinOutText) as TextView).setText(
                title + "  " + report.date + " "
            )
            // A null or empty schedule name hides its row, so the panel leaves no blank line.
            if (report.scheduleName == null || report.scheduleName.length == 0) {
                findViewById<View>(R.id.scheduleNameTextView)
                    .setVisibility(View.GONE)
            } else {
                (this.findViewById<View>(R.id.scheduleNameTextView) as TextView).setVisibility(
                    View.VISIBLE
                )
                (this.findViewById<View>(R.id.scheduleNameTextView) as TextView).setText(
                    report.scheduleName
                )
            }
            // Unlike the list rows, the map panel shows a fixed placeholder when the summary is
            // missing.
            if (report.summary == null || report.summary.length == 0) {
                (this.findViewById<View>(R.id.summaryText) as TextView).setText(
                    "Summary Not Entered by Employee"
                )
            } else {
                (this.findViewById<View>(R.id.summaryText) as TextView).setText(
                    report.summary
                )
            }
            // Returning true tells the Maps API the tap was handled, so its default info-window
            // and camera behaviour does not run.
            true
        }
        for (report in reports) {
            var checkinoutTime = ""
            var latLng: LatLng?
            val checkinLat: Double? = report.checkinLatitude
            val checkinLon: Double? = report.checkinLongitude
            val checkoutLat: Double? = report.checkoutLatitude
            val checkoutLon: Double? = report.checkoutLongitude
            // Check-in coordinates win when both pairs exist. For example, a report with check-in
            // and check-out positions is placed at check-in and labelled "Check-In at
            // <checkinTime> ". Check-out is used only when a check-in coordinate is null.
            if (checkinLat != null && checkinLon != null) {
                latLng = LatLng(checkinLat, checkinLon)
                checkinoutTime = "Check-In at " + report.checkinTime + " "
            } else if (checkoutLat != null && checkoutLon != null) {
                latLng = LatLng(checkoutLat, checkoutLon)
                checkinoutTime = "Check-Out at " + report.checkoutTime + " "
            } else {
                latLng = null
            }

            // A report without coordinates, or any report while the map is not ready, gets no
            // marker; its null entry keeps markers[i] in step with reports[i]. 9.0f is the zoom
            // level passed to newLatLngZoom.
            if (mGoogleMap != null && latLng != null) {
                // The camera moves once per located report, so after the loop it is centred on the
                // last report that had coordinates.
                mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9.0f))
            }
            var marker: Marker? = null
            if (mGoogleMap != null && latLng != null) {
                val markerOptions = MarkerOptions()
                markerOptions.title(report.clientName).snippet(checkinoutTime).position(latLng)
                marker = mGoogleMap?.addMarker(markerOptions)
            }
            markers.add(marker)
            // Each placed marker opens its info window in turn. The Maps API keeps one info window
            // open at a time, so the last placed marker's window stays visible.
            marker?.showInfoWindow()
        }
    }

    /**
     * Rebuilds the list view from scratch on each result: the old rows are removed, then one
     * inflated row is added per report, in report order.
     */
    private fun showTextViews(reports: List<OutdoorReport>) {
        this.findViewById<LinearLayout>(R.id.textViewContainer).removeAllViews()
        for (report in reports) {
            // Starts empty, so a report with neither time gets a label made only of a space and
            // the date.
            var txtTitle = ""
            val inflate =
                View.inflate(this.getContext(), R.layout.map_view_text_inflate, null)
            // A missing or undecodable image falls back to the default head picture.
            if (AppUtils.decodeToImage(report.imageOut ?: report.imageIn) == null) {
                (inflate!!.findViewById<View>(R.id.visitorImage) as ImageView).setImageResource(
                    R.mipmap.defalut_phead
                )
            } else {
                (inflate!!.findViewById<View>(R.id.visitorImage) as ImageView).setImageBitmap(
                    AppUtils.decodeToImage(
                        report.imageOut ?: report.imageIn
                    )
                )
            }
            // Picks the label from whichever times are present. With checkinTime "09:00" and
            // checkoutTime "17:00" the row reads "Check-In at :09:00 Check-Out at :17:00 <date>".
            // With only a check-in time it reads "Check-In : 09:00  <date>".
            if (report.checkinTime != null && report.checkoutTime != null) {
                txtTitle = txtTitle + "Check-In at :" + report.checkinTime + " Check-Out at :" + report.checkoutTime
            } else if (report.checkinTime != null) {
                txtTitle = txtTitle + "Check-In : " + report.checkinTime + " "
            } else if (report.checkoutTime != null) {
                txtTitle = txtTitle + " Check-Out : " + report.checkoutTime
            }

            (inflate!!.findViewById<View>(R.id.clientName) as TextView).setText(
                report.clientName
            )
            (inflate!!.findViewById<View>(R.id.checkinOutText) as TextView).setText(
                txtTitle + " " + report.date
            )
            if (report.scheduleName == null || report.scheduleName.length == 0) {
                inflate.findViewById<View>(R.id.scheduleNameTextView)
                    .setVisibility(View.GONE)
            } else {
                (inflate.findViewById<View>(R.id.scheduleNameTextView) as TextView).setVisibility(
                    View.VISIBLE
                )
                (inflate.findViewById<View>(R.id.scheduleNameTextView) as TextView).setText(
                    report.scheduleName
                )
            }
            // With no summary, the row keeps whatever text the inflated layout already has; no
            // placeholder is set here.
            if (report.summary != null && report.summary.length != 0) {
                (inflate.findViewById<View>(R.id.summaryText) as TextView).setText(
                    report.summary
                )
            }
            // The container is looked up again on every pass; rows stack in the order the service
            // returned them.
            this.findViewById<LinearLayout>(R.id.textViewContainer).addView(inflate)
        }
    }

    /**
     * Opens a year/month/day picker. timeFlag decides whether the picked date becomes dateMin or
     * dateMax and which text field the OK button fills.
     */
    private fun showTimeSelect(timeFlag: Int) {
        var strEndTime = ""
        var strStartTime = ""
        val nowTime: Calendar = Calendar.getInstance()
        val rangeStart: Calendar = Calendar.getInstance()
        val rangeEnd: Calendar = Calendar.getInstance()
        val now = TimeUtils.getNowTime("yyyy")
        // Calendar months are zero-based, so 0 is January. With current year Y the selectable
        // range runs from January 1 of Y-5 to January 1 of Y+100.
        rangeStart.set(now.toInt() - 5, 0, 1)
        rangeEnd.set(now.toInt() + 100, 0, 1)
        // Declared before it is assigned so that the button listeners inside the custom layout can
        // refer to the picker after build returns.
        var pickView: TimePickerView? = null
        // Runs only when returnData is called from the OK button. It writes the shared date fields
        // and the local strings that the OK handler then shows.
        pickView =
            TimePickerView.Builder(this@MyReportActivity.getContext()) { date: Date, _: View? ->
                if (timeFlag == START_TIME) {
                    dateMin = date
                    startSeconds = date.getTime() / 1000

                    strStartTime = TimeUtils.getTimeOnlyDate2(date);
                } else {
                    dateMax = date;
                    endSeconds = date.getTime() / 1000

                    strEndTime = TimeUtils.getTimeOnlyDate2(date);
                }
                LogUtil.d(this@MyReportActivity.TAG, "" + date.getTime())
            }
                .setOutSideCancelable(false)
                .setGravity(Gravity.CENTER)
                .isDialog(false)
                .setDate(nowTime)
                .setRangDate(rangeStart, rangeEnd)
                .setLayoutRes(R.layout.dialog_timeselect) { v ->
                    v.findViewById<View>(R.id.lay_split)
                        .setVisibility(View.GONE)
                    // Cancel only dismisses the picker. The dates, seconds and text fields keep
                    // their previous values.
                    v.findViewById<FrameLayout>(R.id.lay_cancle_dialog)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                pickView?.dismiss()
                            }
                        })
                    v.findViewById<FrameLayout>(R.id.lay_ok_dialog)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // returnData must run first: it triggers the select callback that
                                // fills strStartTime or strEndTime. Setting the text before it
                                // would write an empty string.
                                pickView?.returnData()
                                pickView?.dismiss()
                                // The target field is chosen by the tab selected when OK is
                                // pressed, not when the picker opened.
                                if (selectedScheduleType == ScheduleType.SCHEDULED) {
                                    if (timeFlag != START_TIME) {
                                        findViewById<TextView>(R.id.endTimeText).setText(
                                            strEndTime
                                        )
                                    } else {
                                        findViewById<TextView>(R.id.startTimeText).setText(
                                            strStartTime
                                        )
                                    }
                                } else {
                                    if (timeFlag != START_TIME) {
                                        findViewById<TextView>(R.id.unScheduleEndTimeText).setText(
                                            strEndTime
                                        )
                                    } else {
                                        findViewById<TextView>(R.id.unSchedulestartTimeText).setText(
                                            strStartTime
                                        )
                                    }
                                }
                            }
                        })
                }
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setLabel("", "", "", "", "", "")
                .setDividerColor(Color.parseColor("#ECECEC"))
                .build();
        pickView?.show()
    }

    /**
     * Reads the start and end fields of whichever tab selectedScheduleType names. An empty field
     * or a start that is not before the end shows a toast and stops without a request. dateMin and
     * dateMax are compared only after both fields have text, and they must be non-null by then.
     */
    private fun validate() {
        // Kept so that, once the checks pass, the request reads the same fields that were checked.
        val startTimeText: Int
        val endTimeText: Int
        if (selectedScheduleType == ScheduleType.SCHEDULED) {
            startTimeText = R.id.startTimeText
            endTimeText = R.id.endTimeText
            // Checks run in order (start text, end text, then date order), and the first failure
            // is the only toast shown.
            if (findViewById<TextView>(R.id.startTimeText).getText() != null && findViewById<TextView>(
                    R.id.startTimeText
                ).getText().toString().length == 0
            ) {
                AppUtils.showToast(this.getContext(), "Please Select Start Date")
                return
            } else if (findViewById<TextView>(R.id.endTimeText).getText() != null && findViewById<TextView>(
                    R.id.endTimeText
                ).getText().toString().length == 0
            ) {
                AppUtils.showToast(this.getContext(), "Please Select End Date")
                return
            } else if (!TimeUtils.compareToPreTime(
                    dateMin!!,
                    dateMax!!
                )
            ) {
                AppUtils.showToast(
                    this.getContext(),
                    "The Start Date must be before the End Date"
                )
                return
            }
        } else {
            startTimeText = R.id.unSchedulestartTimeText
            endTimeText = R.id.unScheduleEndTimeText
            if (findViewById<TextView>(R.id.unSchedulestartTimeText).getText() != null && findViewById<TextView>(
                    R.id.unSchedulestartTimeText
                ).getText().toString().length == 0
            ) {
                AppUtils.showToast(this.getContext(), "Please Select Start Date")
                return
            } else if (findViewById<TextView>(R.id.unScheduleEndTimeText).getText() != null && findViewById<TextView>(
                    R.id.unScheduleEndTimeText
                ).getText().toString().length == 0
            ) {
                AppUtils.showToast(this.getContext(), "Please Select End Date")
                return
            } else if (!TimeUtils.compareToPreTime(
                    dateMin!!,
                    dateMax!!
                )
            ) {
                AppUtils.showToast(
                    this.getContext(),
                    "The Start Date must be before the End Date"
                )
                return
            }
        }
        // The dialog is shown here, and getReportData also receives true for isProgress. Every
        // callback path then hides it.
        showProgressDialog(true)
        getReportData(
            findViewById<TextView>(startTimeText).getText().toString(),
            findViewById<TextView>(endTimeText).getText().toString(),
            true
        )
    }

    /**
     * Dispatches by view id. Only the two report buttons send a request; the other cases change
     * tabs, views or dates.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.endTimeLayout, R.id.unScheduleEndTimeLayout -> {
                // Each action serves both tabs because the picker writes to the fields of the
                // current selectedScheduleType.
                showTimeSelect(END_TIME)
            }

            // Only toggles which container is visible. The drawn markers and rows stay as they
            // are, so switching back and forth needs no new request.
            R.id.mapViewRadio -> {
                this.findViewById<View>(R.id.mapViewContainer)
                    .setVisibility(View.VISIBLE)
                this.findViewById<View>(R.id.textViewContainer)
                    .setVisibility(View.GONE)
            }

            // Switching to this tab empties the other tab's fields and hides old results, so
            // results from one schedule type are not shown under the other.
            R.id.myScheduleRadio -> {
                selectedScheduleType = ScheduleType.SCHEDULED
                findViewById<View>(R.id.attIndicator)
                    .setVisibility(View.VISIBLE)
                this.findViewById<View>(R.id.outdoorIndicator)
                    .setVisibility(View.INVISIBLE)
                this.findViewById<View>(R.id.myScheduleLayout)
                    .setVisibility(View.VISIBLE)
                this.findViewById<View>(R.id.unScheduleLayout)
                    .setVisibility(View.GONE)
                // These clears happen only when the radio is checked after the tap, which is the
                // usual state for a tapped radio button.
                if (findViewById<RadioButton>(R.id.myScheduleRadio).isChecked()) {
                    (this.findViewById<View>(R.id.unSchedulestartTimeText) as TextView).setText(
                        ""
                    )
                    (this.findViewById<View>(R.id.unScheduleEndTimeText) as TextView).setText(
                        ""
                    )
                    this.findViewById<View>(R.id.mapTextViewContainer)
                        .setVisibility(View.GONE)
                }
                // Reset with this tab's dates shown, so validate asks for new dates instead of
                // comparing dates picked before the tap.
                dateMin = null
                dateMax = null
                findViewById<TextView>(R.id.startTimeText).setText("")
                findViewById<TextView>(R.id.endTimeText).setText("")
                this.findViewById<View>(R.id.noDataAvailable)
                    .setVisibility(View.GONE)
            }

            // Mirror of the scheduled tab: it switches type, indicators and layouts, then clears
            // both tabs' date state.
            R.id.outdoorPunchRadio -> {
                selectedScheduleType = ScheduleType.UNSCHEDULED
                findViewById<View>(R.id.attIndicator)
                    .setVisibility(View.INVISIBLE)
                this.findViewById<View>(R.id.outdoorIndicator)
                    .setVisibility(View.VISIBLE)
                this.findViewById<View>(R.id.myScheduleLayout)
                    .setVisibility(View.GONE)
                this.findViewById<View>(R.id.unScheduleLayout)
                    .setVisibility(View.VISIBLE)
                // Empties the scheduled tab's fields and hides the result container, matching the
                // other tab's branch.
                if (findViewById<RadioButton>(R.id.outdoorPunchRadio).isChecked()) {
                    (this.findViewById<View>(R.id.startTimeText) as TextView?)!!.setText(
                        ""
                    )
                    (this.findViewById<View>(R.id.endTimeText) as TextView?)!!.setText(
                        ""
                    )
                    this.findViewById<View>(R.id.mapTextViewContainer)
                        .setVisibility(View.GONE)
                }
                dateMin = null
                dateMax = null
                findViewById<TextView>(R.id.unSchedulestartTimeText).setText("")
                findViewById<TextView>(R.id.unScheduleEndTimeText).setText("")
                this.findViewById<View>(R.id.noDataAvailable)
                    .setVisibility(View.GONE)
            }

            R.id.startTimeLayout, R.id.unSchedulestartTimeLayout -> {
                showTimeSelect(START_TIME)
            }

            R.id.textViewRadio -> {
                this.findViewById<View>(R.id.mapViewContainer)
                    .setVisibility(View.GONE)
                this.findViewById<View>(R.id.textViewContainer)
                    .setVisibility(View.VISIBLE)
            }

            // Both report buttons force map view before validating, so each new query opens on the
            // map. In either branch validate runs once.
            R.id.unScheduleReport -> {
                // If the list view was showing, the map radio is checked and the containers are
                // swapped by hand, because setChecked here does not go through onClick.
                if (findViewById<RadioButton>(R.id.textViewRadio).isChecked()) {
                    findViewById<RadioButton>(R.id.mapViewRadio).setChecked(true)
                    this.findViewById<View>(R.id.mapViewContainer)
                        .setVisibility(View.VISIBLE)
                    this.findViewById<View>(R.id.textViewContainer)
                        .setVisibility(View.GONE)

                    validate()
                } else {
                    validate()
                }
            }

            // Same handling as the unscheduled report button. The tab-specific fields come from
            // selectedScheduleType inside validate.
            R.id.viewMyReport -> {
                if (findViewById<RadioButton>(R.id.textViewRadio).isChecked()) {
                    findViewById<RadioButton>(R.id.mapViewRadio).setChecked(true)
                    this.findViewById<View>(R.id.mapViewContainer)
                        .setVisibility(View.VISIBLE)
                    this.findViewById<View>(R.id.textViewContainer)
                        .setVisibility(View.GONE)
                    validate()
                } else {
                    validate()
                }
            }
        }
    }

    /**
     * Sets up the initial scheduled-tab state and click wiring, then requests the map. Results can
     * arrive before the map is ready, and in that case no markers are drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_report)
        this.changeTitle("My Report")
        this.initBaseBackView()
        // Mirrors the myScheduleRadio branch of onClick without clearing any fields, since nothing
        // has been entered yet.
        this.selectedScheduleType = ScheduleType.SCHEDULED
        this.findViewById<View>(R.id.attIndicator)
            .setVisibility(View.VISIBLE)
        this.findViewById<View>(R.id.outdoorIndicator)
            .setVisibility(View.INVISIBLE)
        this.findViewById<View>(R.id.myScheduleLayout)
            .setVisibility(View.VISIBLE)
        this.findViewById<View>(R.id.unScheduleLayout)
            .setVisibility(View.GONE)
        // Ten views share this activity as listener. A view added to onClick also needs to be
        // registered here.
        findViewById<View>(R.id.myScheduleRadio).setOnClickListener(this)
        findViewById<View>(R.id.outdoorPunchRadio).setOnClickListener(this)
        findViewById<View>(R.id.mapViewRadio).setOnClickListener(this)
        findViewById<View>(R.id.textViewRadio).setOnClickListener(this)
        findViewById<View>(R.id.viewMyReport).setOnClickListener(this)
        findViewById<View>(R.id.unScheduleReport).setOnClickListener(this)
        findViewById<View>(R.id.startTimeLayout).setOnClickListener(this)
        findViewById<View>(R.id.unSchedulestartTimeLayout).setOnClickListener(this)
        findViewById<View>(R.id.endTimeLayout).setOnClickListener(this)
        findViewById<View>(R.id.unScheduleEndTimeLayout).setOnClickListener(this)
        // If the fragment is missing, mGoogleMap stays null: the list view still works, but no
        // markers are ever drawn.
        val mapFragment =
            this.getSupportFragmentManager()
                .findFragmentById(R.id.mMapView) as SupportMapFragment?
        if (mapFragment != null) {
            mapFragment.getMapAsync { googleMap ->
                this@MyReportActivity.mGoogleMap = googleMap
                try {
                    // Enabling the location layer throws SecurityException when location
                    // permission is missing. Catching it lets the map load without the layer.
                    googleMap.isMyLocationEnabled = true
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * START_TIME and END_TIME are the only values passed to showTimeSelect, and any value other
     * than START_TIME is treated as the end date.
     */
    companion object {
        private const val START_TIME = 1
        private const val END_TIME = 2

        /**
         * JvmStatic lets Java callers use MyReportActivity.newIntent(context) without going
         * through Companion.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, MyReportActivity::class.java)
        }
    }
}
