/*
 * Shows and stores the app's display settings. On creation it requests server flags over SOAP and
 * caches them in preferences, then presets the date and time format spinners from codes saved
 * earlier. Spinner listeners turn each selected position into a short code held in fields, and the
 * save button writes those fields to preferences, posts a refresh event on EventBus and sets the
 * activity result. The contact and website icons act on values that the SOAP reply caches. A popup
 * of three switches mirrors the cached capture, work code and function key flags as "1"/"0"
 * strings.
 */
package com.quanetia.easytimepro.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.SettingM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.SystemUtil
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.CustomMessageDialog
import com.quanetia.easytimepro.widget.SwitchButton
import com.quanetia.easytimepro.widget.spinner.NiceSpinner2

import org.greenrobot.eventbus.EventBus

import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * Implements the click listener itself, so one onClick dispatches every registered view by its id.
 */
class SettingActivity : BaseActivity(),View.OnClickListener {

    /**
     * Flag strings "1" or "0", set from the pull_setting reply and again from the popup switches
     * when the popup is dismissed.
     */
    private var strPhoto : String = ""
    private var strWorkCode : String = ""
    private var strFunction : String = ""
    /**
     * Short codes chosen in the spinners, YMD/DMY/MDY/YDM and 12/24; they stay empty until a
     * spinner listener fires, and saveSetting stores them as they are.
     */
    private var strDateFormat : String = ""
    private var strTimeFormat : String = ""

    /**
     * Kept between calls so showSwitchesPopupWindow can see that a popup is already visible and
     * return instead of opening a second one.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Paired with dateFormatShortList: entry i here is shown to the user, and entry i there is the
     * stored code, so both lists must keep the same order and length.
     */
    private val dateFormatList: ArrayList<String> = ArrayList()
    private val dateFormatShortList: ArrayList<String> = ArrayList()
    /**
     * Order matters: position 0 maps to "12" and position 1 to "24" in the spinner listener.
     */
    private val timeFormatList: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // getData never writes DateFormat or Time_Format, so the spinner presets in initView
        // depend only on earlier saves.
        getData()
        initView()
    }

    /**
     * Calls pull_setting with no parameters on the endpoint built from the stored IPAddress plus
     * BioTimeAppSetting/soap, and maps the reply to SettingM.
     */
    private fun getData() {
        val method = "pull_setting"
        SoapUtil.getInstance(context).call(
            PreferencesUtils.getString("IPAddress") + "BioTimeAppSetting/soap",
            method,
            null,
            true,
            SettingM::class.java,
            object : SoapClient.ISoapUtilCallback {
                public override fun onSuccess(obj: Any?, soapHeader: SoapSerializationEnvelope?, msg: String?) {
                    LogUtil.d(TAG, "pull_setting $obj")
                    // The cast and the !! throw if the reply is null or lacks any enable_* value,
                    // and then none of the preferences below are written.
                    val result = obj as SettingM
                    strPhoto = result.enable_capture!!
                    strWorkCode = result.enable_workcode!!
                    strFunction = result.enable_funckey!!
                    PreferencesUtils.putString("ISPhoto", strPhoto)
                    PreferencesUtils.putString("AppContactEmailId", result.contact)
                    PreferencesUtils.putString("WebUrl", result.website)
                    PreferencesUtils.putString("ISWorkCOde", strWorkCode)
                    PreferencesUtils.putString("ISFuncationKey", strFunction)
                    // A missing app_punch_status is stored as -1.
                    PreferencesUtils.putInt("ATTENDANCE_PUNCH_STATUS", result.app_punch_status ?: -1)
                    PreferencesUtils.putInt("Outdoor_status", result.outdoor_status)
                }

                // Failures are only logged, so the cached preferences keep their previous values.
                public override fun onFailure(e: Exception?, error: String?) {
                    LogUtil.e(TAG, "onFailure $error")
                }

                public override fun onFinish(str_result_Code: String?, str_msg: String?) {
                    LogUtil.d(
                        TAG,
                        "onFinish  str_result_Code $str_result_Code str_msg $str_msg"
                    )
                }
            }
        )
    }

    @SuppressLint("SuspiciousIndentation")
    private fun initView() {
        changeTitle(resources.getString(R.string.Settings))
        initBaseBackView()
        findViewById<Button>(R.id.saveSetting).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_email_set).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_web_set).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lay_seting_show).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.lay_seting_show).visibility = View.GONE

        dateFormatList.add("YYYY/MM/DD")
        dateFormatList.add("DD/MM/YYYY")
        dateFormatList.add("MM/DD/YYYY")
        dateFormatList.add("YYYY/DD/MM")

        dateFormatShortList.add("YMD")
        dateFormatShortList.add("DMY")
        dateFormatShortList.add("MDY")
        dateFormatShortList.add("YDM")

        findViewById<TextView>(R.id.tv_version_set).text = AppUtils.getVersion(context)
        if (!TextUtils.isEmpty(PreferencesUtils.getString("CopyRight"))) {
            findViewById<TextView>(R.id.tv_copyright_set).text = PreferencesUtils.getString("CopyRight")
        }
        findViewById<TextView>(R.id.tv_telversion_set).text = SystemUtil.getSystemVersion()

        // Language offers a single English entry, and saveSetting always stores "en".
        findViewById<NiceSpinner2>(R.id.languageSpinner).attachDataSource(listOf("English"))
        findViewById<NiceSpinner2>(R.id.languageSpinner).setSelectedIndex(0)
        findViewById<NiceSpinner2>(R.id.languageSpinner).hideArrow()

        timeFormatList.add("12-Hour")
        timeFormatList.add("24-Hour")

        // Maps the stored "12" or "24" to a spinner index; an empty or any other value falls back
        // to index 0, which is 12-Hour.
        val timeFormatStr = PreferencesUtils.getString("Time_Format")
        var timeIndex = 0
        if (!TextUtils.isEmpty(timeFormatStr)) {
            if (timeFormatStr == "12") {
                timeIndex = 0
            } else if (timeFormatStr == "24") {
                timeIndex = 1
            }
        }
        if (timeFormatList.size != 0) {
            findViewById<NiceSpinner2>(R.id.spn_time2_set).attachDataSource(timeFormatList)
            findViewById<NiceSpinner2>(R.id.spn_time2_set).setSelectedIndex(timeIndex)
        }

        findViewById<NiceSpinner2>(R.id.spn_time2_set).setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Positions other than 0 and 1 leave strTimeFormat unchanged.
                when (position) {
                    0 -> {
                        strTimeFormat = "12"
                    }
                    1 -> {
                        strTimeFormat = "24"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        // Scans all short codes for an exact match with the stored DateFormat. For example, a
        // stored "MDY" matches index 2, so MM/DD/YYYY is preselected. An empty or unmatched value
        // leaves index 0.
        val dateFormatStr = PreferencesUtils.getString("DateFormat")
        var dateIndex = 0
        for (i in 0 until dateFormatShortList.size) {
            if (TextUtils.isEmpty(dateFormatStr)) {
                dateIndex = 0
            } else {
                if (dateFormatStr == dateFormatShortList[i]) {
                    dateIndex = i
                }
            }
        }

        if (dateFormatList.size != 0) {
            findViewById<NiceSpinner2>(R.id.spn_date2_set).attachDataSource(dateFormatList)
            findViewById<NiceSpinner2>(R.id.spn_date2_set).setSelectedIndex(dateIndex)
        }

        findViewById<NiceSpinner2>(R.id.spn_date2_set).setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Each position maps to the code at the same index in dateFormatShortList; any
                // other position falls back to YMD.
                when (position) {
                    0 -> {
                        strDateFormat = "YMD"
                    }
                    1 -> {
                        strDateFormat = "DMY"
                    }
                    2 -> {
                        strDateFormat = "MDY"
                    }
                    3 -> {
                        strDateFormat = "YDM"
                    }
                    else -> {
                        strDateFormat = "YMD"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
    }

    /**
     * Stores whatever the listeners last set, shows a confirmation dialog, posts
     * MessageEvent("ReData", 1) on the default EventBus and sets RESULT_OK without finishing the
     * activity.
     */
    private fun saveSetting() {
        PreferencesUtils.putString("DateFormat", strDateFormat)
        PreferencesUtils.putString("Time_Format", strTimeFormat)
        PreferencesUtils.putString("Language", "en")
        LogUtil.d(
            TAG,
            "saveSetting " + PreferencesUtils.getString("DateFormat") + " TimeFormat " + PreferencesUtils.getString(
                "Time_Format"
            )
        )
        CustomMessageDialog(context, "Success", "Save Success", false)
        EventBus.getDefault().post(MessageEvent("ReData", 1))
        setResult(RESULT_OK)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.saveSetting -> {
                saveSetting()
            }
            R.id.img_email_set ->
            {
                // Copies the cached contact email to the clipboard, using an empty string if none
                // is stored.
                val clipboardManager: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setText(PreferencesUtils.getString("AppContactEmailId", ""))
                AppUtils.showToast(context, resources.getString(R.string.CopySuccess))
            }
            R.id.img_web_set -> {
                // Opens the cached website URL in any app that handles ACTION_VIEW; if no app
                // handles it, the exception is printed and nothing else happens.
                val intent = Intent(Intent.ACTION_VIEW)
                val contentUrl: Uri = Uri.parse(PreferencesUtils.getString("WebUrl", ""))
                intent.data = contentUrl
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Dims the whole activity window with 0.5 or restores it with 1. The changed attributes must
     * be assigned back to window.attributes for the change to take effect.
     */
    private fun setBackgroundAlpha(alpha: Float) {
        val layoutParams = window.attributes
        layoutParams.alpha = alpha
        window.attributes = layoutParams
    }

    /**
     * Shows a full-screen popup whose three switches are preset from the cached flags, and dims
     * the window behind it. On dismiss, the switch states become "1" or "0" in the flag fields and
     * the window is restored; preferences are not written here.
     */
    private fun showSwitchesPopupWindow() {
        val contentView: View
        val switch_photo: SwitchButton
        val switch_workcode: SwitchButton
        val switch_fk: SwitchButton
        val lay_close: FrameLayout
        // Returning early here also skips registering the dismiss listener a second time.
        if (popupWindow != null && (popupWindow?.isShowing) == true) {
            return
        } else {
            contentView = View.inflate(context, R.layout.lay_setting_show, null)
            popupWindow = PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            switch_photo = contentView.findViewById(R.id.switch_photo_set)
            switch_workcode = contentView.findViewById(R.id.switch_workcode_set)
            switch_fk = contentView.findViewById(R.id.switch_fk_set)
            lay_close = contentView.findViewById(R.id.lay_close_set)
            // A background drawable set together with outside touch lets a tap outside the popup
            // dismiss it.
            popupWindow?.setBackgroundDrawable(BitmapDrawable())
            popupWindow?.animationStyle = R.style.mypopwindow_anim_style
            popupWindow?.isOutsideTouchable = true

            setBackgroundAlpha(0.5f)

            //变化控件
            val strIsPhoto = PreferencesUtils.getString("ISPhoto")
            val strIsWorkCode = PreferencesUtils.getString("ISWorkCOde")
            val strIsFunction = PreferencesUtils.getString("ISFuncationKey")
            // Only an exact "1" turns a switch on; an empty or any other value leaves it off.
            switch_photo.setChecked(if (!TextUtils.isEmpty(strIsPhoto)) {
                if (strIsPhoto == "1") true else false
            } else false);
            switch_workcode.setChecked(if (!TextUtils.isEmpty(strIsWorkCode)) {
                if (strIsWorkCode == "1") true else false
            } else false);
            switch_fk.setChecked(if (!TextUtils.isEmpty(strIsFunction)) {
                if (strIsFunction == "1") true else false
            } else false);

            lay_close.setOnClickListener {
                popupWindow?.dismiss()
            }
            val parent: View = findViewById<LinearLayout>(R.id.lay_root_set)
            popupWindow?.showAtLocation(parent, Gravity.CENTER, 0, 0)
        }

        // The lambda captures the local switch views, so it reads their states at the moment of
        // dismissal.
        popupWindow?.setOnDismissListener {
            strPhoto = if (switch_photo.isChecked) "1" else "0"
            strWorkCode = if (switch_workcode.isChecked) "1" else "0"
            strFunction = if (switch_fk.isChecked) "1" else "0"
            setBackgroundAlpha(1f)
        }
    }
}
