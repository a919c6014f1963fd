/*
 * Lets the user ask to swap the shift on one date for another shift. onCreate reads the date and
 * current shift name from the intent, initView builds the option picker and fills the labels, and
 * getData then pulls the shift list over SOAP into listType and listCName, leaving out the current
 * shift. Choosing an option sets adjustShift and adjustShiftName. Submitting sends apply with the
 * date, previous shift, chosen code and trimmed remark, and the activity closes once that call
 * succeeds. listType and listCName are kept index-aligned, so a picker position selects the
 * matching listType entry.
 */
package com.quanetia.easytimepro.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.bigkoo.pickerview.lib.WheelView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ScheduleTypeM
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.TimeUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.json.JSONObject

class ApplyScheduleActivity : BaseActivity() {

    /**
     * Built in initSingleSelect and null before that; getData's success callback only refreshes
     * its list when it already exists.
     */
    private var pvCustomOptions: com.bigkoo.pickerview.OptionsPickerView<*>? = null
    /**
     * Date of the schedule taken from the intent, shown through TimeUtils.timedate mode 3 and sent
     * unchanged as att_date.
     */
    private var tagTime:Long = 0
    /**
     * Display names fed to the picker; entry i is always listType[i].name, so both lists must be
     * rebuilt together.
     */
    private val listCName = mutableListOf<String>()
    private val listType = mutableListOf<ScheduleTypeM>()
    private var currentShiftName = ""
    /**
     * Code of the chosen shift; it stays 0 until the picker is confirmed, and submit refuses 0 or
     * -100.
     */
    private var adjustShift = 0
    private var adjustShiftName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_schedule)

        if (null != intent) {
            // When an intent is present, its extras and the TAG_Name string are asserted non-null,
            // so a missing value throws here.
            tagTime = intent.extras!!.getLong("TAG_Time")
            currentShiftName = intent.extras!!.getString("TAG_Name")!!
        }
        // initView runs first so the picker exists when getData's callback sets its list.
        initView()
        getData()

    }

    private fun initView() {
        initBaseBackView()
        changeTitle(resources.getString(R.string.change_schedule))

        initSingleSelect()
        findViewById<TextView>(R.id.tv_date_ar).text = TimeUtils.timedate( tagTime, 3)
        findViewById<TextView>(R.id.tv_type_ar).text = currentShiftName
    }
    private fun getData(){
        val url = PreferencesUtils.getString("IPAddress")+"BioTimeAppSchedule/soap"
        SoapUtil.getInstance(context)
            .call(
                url,
                "pull_shift",
                null,
                true,
                null,
                object :
                    SoapClient.ISoapUtilCallback {
                    override fun onFailure(ex: Exception?, info: String?) {
                        if(ex!=null) {ex.printStackTrace()}
                    }

                    override fun onFinish(resultCode: String?, message: String?) {
                    }

                    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(TAG,"BioTimeAppSchedule "+result.toString())
                        var gson = Gson()
                        var dt = object : TypeToken<List<ScheduleTypeM>>(){}.type
                        val list = gson.fromJson<List<ScheduleTypeM>>(result.toString(), dt)
                        for (i in 0 until list.size){
                            // Only the part of the name before the first "(" is compared, so an
                            // entry named "Day(08:00-17:00)" is dropped when the current shift is
                            // "Day".
                            if(list[i].name!!.substring(0, list[i].name!!.indexOf("(")) == currentShiftName) {
                                Log.d(TAG,"same schedule as current so removing it")
                            }else{
                                listType.add(list[i])

                            }
                        }
                        // listType is appended to and never cleared here; listCName is rebuilt
                        // from it so names and types share indices.
                        listCName.clear()
                        for (m in listType) {
                            listCName.add(m.name!!)
                        }
                        if (pvCustomOptions != null) {
                            // The picker is typed with a star projection, so the list is cast to
                            // be accepted by setPicker.
                            pvCustomOptions!!.setPicker(listCName as List<Nothing>)
                        }
                    }
                }
            )
    }
    private fun apply() {
        val url = PreferencesUtils.getString("IPAddress")+"BioTimeAppSchedule/soap"
        val params = SoapParams()
        params.put("att_date", tagTime)
        params.put("previous_shift", currentShiftName)
        params.put("adjust_shift", adjustShift)
        var remark = findViewById<EditText>(R.id.reasonEditText).text.toString()
        // Trims every leading and trailing character whose code is at or below a space, not only
        // ordinary whitespace.
        remark = remark.trim { it <= ' ' }
        params.put("remark", remark)

        SoapUtil.getInstance(context)
            .call(
                url,
                "apply",
                params,
                true,
                null,
                object :
                    SoapClient.ISoapUtilCallback {
                    override fun onFailure(ex: Exception?, info: String?) {
                        LogUtil.e(TAG, "onFailure :$info")
                        if(ex!=null) {ex.printStackTrace()}
                    }

                    override fun onFinish(resultCode: String?, message: String?) {
                        // Shows the server message when the call finishes, separately from the
                        // toast in onSuccess.
                        AppUtils.showExitToast(context, message)
                    }

                    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope?, message: String?) {
                        LogUtil.d(TAG,"apply"+result.toString())
                        // The result must be a JSON object with a message key; getString throws if
                        // that key is absent.
                        val json = JSONObject(result.toString())
                        val resultStr = json.getString("message")
                        if(resultStr != null && resultStr.isNotEmpty()){
                            AppUtils.showExitToast(context, resultStr)
                        }
                        // The activity closes after every successful reply, whatever the message
                        // says.
                        finish()
                    }
                }
            )
    }
    private fun initSingleSelect() {
        //条件选择器
        val builder = com.bigkoo.pickerview.OptionsPickerView.Builder(this) { options1, options2, options3, v ->
            adjustShift = listType[options1].code
            adjustShiftName =  listType[options1].name!!

            findViewById<TextView>(R.id.tv_select_ar).text = adjustShiftName
        }
        builder.setLayoutRes(R.layout.dialog_singleselect) { v ->
            val wvOptions =
                v.findViewById<WheelView>(R.id.options1)
            wvOptions.setItemsVisible(9)

            val layOk = v.findViewById<FrameLayout>(R.id.lay_ok_dialog)
            val tvCancel =
                v.findViewById<TextView>(R.id.tv_cancle_dialog)
            tvCancel.setOnClickListener {
                pvCustomOptions!!.dismiss()
            }
            layOk.setOnClickListener {
                if (pvCustomOptions != null) {
                    // Hands the current wheel position to the select listener above, which records
                    // the chosen shift.
                    pvCustomOptions!!.returnData()
                }
                if (pvCustomOptions != null) {
                    pvCustomOptions!!.dismiss()
                }
            }
        }
        builder.isDialog(false)
        pvCustomOptions = builder.build<Any>()
        // On the first call from initView, listType is still empty, so the picker starts with no
        // items until getData fills it.
        if (listCName.size == 0) {
            for (m in listType) {
                listCName.add(m.name!!)
            }
        }
        if (pvCustomOptions != null) {
            pvCustomOptions!!.setPicker(listCName as List<Nothing>)
        }
    }
    fun onViewClicked(view: View) {
        when (view.id) {
            R.id.lay_select_ar -> pvCustomOptions?.show()
            R.id.btn_submit-> {
                // Submit needs a chosen shift; 0 means nothing was picked yet, and -100 is refused
                // the same way.
                if(adjustShift == 0 || adjustShift == -100) {
                    AppUtils.showToast(context, resources.getString(R.string.NoAT))
                }
                else {
                    apply()
                }
            }
        }
    }
}
