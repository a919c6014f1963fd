/*
 * Handles sign-in. It refills the form from saved preferences and jumps straight to MainActivity
 * when a token is already stored. Otherwise it sends the username, password, cloud flag, company
 * and device ID to a SOAP login endpoint. A successful reply is written field by field to
 * PreferencesUtils, and navigation is then handed to checkPermission for fine location. Server
 * settings and password reset open as dialogs, and the reset request uses the same endpoint and
 * cloud/company rule as login.
 */
package com.quanetia.easytimepro.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.flyco.dialog.widget.base.BaseDialog
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.LoginM
import com.quanetia.easytimepro.control.ActivityCollector
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.quanetia.easytimepro.widget.CustomMessageDialog
import com.flyco.animation.BounceEnter.BounceTopEnter
import com.flyco.animation.SlideExit.SlideBottomExit
import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * The activity is its own click listener: onCreate registers this instance for the login button
 * and three text links, and onClick branches on the view id.
 */
@Suppress("DEPRECATION")
class LoginActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        toolbarHide()
        findViewById<Button>(R.id.loginButton).setOnClickListener(this)
        findViewById<TextView>(R.id.forgotPassTextView).setOnClickListener(this)
        findViewById<TextView>(R.id.privacyTextView).setOnClickListener(this)
        findViewById<TextView>(R.id.serverConfig).setOnClickListener(this)
        init()
        // The callback is empty, so this call only asks for location permission up front; a
        // successful login asks again before opening MainActivity.
        checkPermission({
        }, R.string.address, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Reads back values that login2Server's onSuccess writes. The username always returns, but the
     * password returns only if remember-me was checked at the last successful login, because
     * otherwise an empty string was saved.
     */
    private fun init() {
        findViewById<TextView>(R.id.forgotPassTextView).paint.flags =
            Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.privacyTextView).paint.flags =
            Paint.UNDERLINE_TEXT_FLAG
        findViewById<EditText>(R.id.usernameEditText).setText(
            PreferencesUtils.getString(
                "UserNmae",
                ""
            )
        )
        findViewById<EditText>(R.id.passwordEditText).setText(
            PreferencesUtils.getString(
                "UserPSWord",
                ""
            )
        )
        findViewById<CheckBox>(R.id.rememberMeCheck).isChecked =
            PreferencesUtils.getBoolean("UserISRember")
        // Login_Type comes from the intent extras; with no extras, strUserType stays null and the
        // type check below is skipped.
        var strUserType: String? = ""
        try {
            val myBundle = this.intent.extras
            strUserType = myBundle?.getString("Login_Type")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // For type "3", every other activity tracked by ActivityCollector is closed and a dialog
        // with the loginbyother text is built, leaving this screen alone.
        if (!TextUtils.isEmpty(strUserType) && strUserType == "3") {
            ActivityCollector.finishAllExceptOne(LoginActivity::class.java)
            CustomMessageDialog(
                context,
                resources.getString(R.string.ErrorMSG),
                resources.getString(R.string.loginbyother),
                false
            )
        }
        // A stored Usertoken counts as a live session, so the form is bypassed; this screen stays
        // open only while that preference is empty.
        if (!TextUtils.isEmpty(PreferencesUtils.getString("Usertoken"))) {
            startActivity(Intent(context, MainActivity::class.java))
            finish()
        }
        // START follows layout direction, so in right-to-left locales the text sits at the right
        // edge while staying vertically centred.
        findViewById<EditText>(R.id.usernameEditText).gravity =
            Gravity.START or Gravity.CENTER_VERTICAL
        findViewById<EditText>(R.id.passwordEditText).gravity =
            Gravity.START or Gravity.CENTER_VERTICAL
    }

    /**
     * Every finish of this screen, including the ones from init() and after login, uses a fade
     * instead of the default transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * 登录失败时抖动输入区域并清空密码
     */
    fun showAnimation() {
        YoYo.with(Techniques.Shake)
            .duration(700)
            .playOn(findViewById<LinearLayout>(R.id.userPassLayout))
    // Only the password is cleared; the username stays for the next attempt.
    findViewById<EditText>(R.id.passwordEditText).setText("")

    }

    /**
     * The forgot-password and server-config branches only choose a dialog, which the single show()
     * after the when displays. The login and privacy branches leave it null, so nothing is shown
     * for them.
     */
    override fun onClick(view: View) {
        var dialog: BaseDialog<*>? = null
        when (view.id) {
            R.id.loginButton -> {
                if ("intelitime" != "biotime") {
                    // Without a stored ServiceIP, two other settings decide the outcome. For
                    // example, if isDomainConfig is false and ServicePort is empty,
                    // ServerConfigDialog opens and the click stops. If isDomainConfig is true or a
                    // port is set, only the IPPortNote toast appears and login goes on.
                    if (TextUtils.isEmpty(PreferencesUtils.getString("ServiceIP"))) {
                        if (!PreferencesUtils.getBoolean("isDomainConfig") && TextUtils.isEmpty(
                                PreferencesUtils.getString("ServicePort")
                            )
                        ) {
                            ServerConfigDialog(this).show()
                            AppUtils.showToast(context,resources.getString(R.string.IPPortNote))
                            return
                        } else {
                            AppUtils.showToast(context,resources.getString(R.string.IPPortNote))
                        }
                    }
                }
                // The trim predicate it <= ' ' strips spaces, tabs and other control characters
                // from both ends, so "  ann\t" becomes "ann" and an all-blank entry counts as
                // empty.
                val userName = findViewById<EditText>(R.id.usernameEditText).text.toString().trim {
                    it <= ' '
                }
                val userPass = findViewById<EditText>(R.id.passwordEditText).text.toString().trim {
                    it <= ' '
                }
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPass)) {
                    AppUtils.showToast(context,resources.getString(R.string.LoginNullNote))
                } else {
                    // No request is sent unless agreeCheck is ticked, even when both fields are
                    // filled.
                    if(findViewById<CheckBox>(R.id.agreeCheck).isChecked){
                        //login
                        login2Server(userName, userPass)
                    } else {
                        AppUtils.showToast(context,resources.getString(R.string.accept_term))
                    }
                }
            }
            R.id.forgotPassTextView -> {
                dialog = ForgetPasswordDialog(this)
            }
            R.id.serverConfig -> {
                dialog = ServerConfigDialog(this)
            }
            R.id.privacyTextView -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.vendor-site.example/privacy_policy")
                startActivity(intent)
            }
        }
        dialog?.show()
    }

    @SuppressLint("SuspiciousIndentation")
    private fun login2Server(username: String, password: String) {
        val params = SoapParams()
        params.put("username", username)
        params.put("password", password)
        // isCloudConfig also sets the company value. In cloud mode the stored ServicePort string
        // is sent as company, so isCloudConfig true with ServicePort "site1" sends "site1";
        // otherwise company is an empty string.
        params.put("isCloud", PreferencesUtils.getBoolean("isCloudConfig", false))
        params.put(
            "company",
            if (PreferencesUtils.getBoolean(
                    "isCloudConfig",
                    false
                )
            ) PreferencesUtils.getString("ServicePort", "") else ""
        )
        params.put("client", AppUtils.getDeviceId(context))
        LogUtil.d(TAG, "setUiBeforeShow " + PreferencesUtils.getString("IPAddress").toString()+"BioTimeAppLogin/soap")
        // The endpoint is the stored IPAddress plus the fixed path BioTimeAppLogin/soap, so
        // IPAddress needs its own trailing separator for the two to join.
        val strURL =PreferencesUtils.getString("IPAddress").toString()+"BioTimeAppLogin/soap"
        SoapUtil.getInstance(context).call(
            strURL,
            "login",
            params,
            true,
            LoginM::class.java,
            object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(o: Any?, response: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG, "login2Server " + o)
                    // This relies on SoapUtil returning the LoginM requested by the class
                    // argument; any other type makes this cast throw.
                    val loginM = o as LoginM
                    // role is numeric, and prefixing "" makes it text that is never empty, so only
                    // role > 0 decides. For example, role 2 stores "2", while role 0 writes
                    // nothing and any earlier UserRole remains.
                    val role = "" + loginM.role

                    // Each field is written only when the reply carries it, so a missing value
                    // keeps the previously saved preference instead of blanking it.
                    if (!TextUtils.isEmpty(loginM.token)) PreferencesUtils.putString(
                        "Usertoken", loginM.token
                    )
                    if (!TextUtils.isEmpty(role) && loginM.role > 0) PreferencesUtils.putString(
                        "UserRole", role
                    )
                    if (!TextUtils.isEmpty(loginM.pin)) PreferencesUtils.putString(
                        "UserWrokNo", loginM.pin
                    )
                    if (!TextUtils.isEmpty(loginM.copyright)) PreferencesUtils.putString(
                        "CopyRight", loginM.copyright
                    )
                    if (!TextUtils.isEmpty(loginM.copyright_ar)) PreferencesUtils.putString(
                        "CopyRightar", loginM.copyright_ar
                    )
                    // Outdoor status is saved for 0 and above; a negative value skips the write.
                    if (loginM.out_door_status >= 0) PreferencesUtils.putInt(
                        "Outdoor_status", loginM.out_door_status
                    )
                    // The username is always saved. The remember box decides whether the password
                    // is stored or overwritten with an empty string, which init() then shows as a
                    // blank field.
                    PreferencesUtils.putString("UserNmae", username)
                    PreferencesUtils.putBoolean(
                        "UserISRember", findViewById<CheckBox>(R.id.rememberMeCheck).isChecked
                    )
                    if (findViewById<CheckBox>(R.id.rememberMeCheck).isChecked) PreferencesUtils.putString(
                        "UserPSWord", password
                    ) else PreferencesUtils.putString("UserPSWord", "")
                    // MainActivity opens and this screen finishes from inside checkPermission's
                    // callback, so navigation goes through the location permission step.
                    checkPermission({
                        startActivity(Intent(context, MainActivity::class.java))
                        finish()
                    }, R.string.address, Manifest.permission.ACCESS_FINE_LOCATION )
                }

                // Only code -10001 shows the server message in a dialog; other codes do nothing
                // here.
                override fun onFinish(code: String?, message: String?) {
                    if (code == "-10001") CustomMessageDialog(
                        context,
                        "Prompt", message, false
                    )

                }

                // Every failure, with or without an exception, ends in showAnimation's shake and
                // password reset.
                override fun onFailure(exception: Exception?, info: String?) {
                    if (exception != null) {
                        exception.printStackTrace()
                    }
                    LogUtil.e(TAG, "onFailure  str_info $info ")
                    showAnimation()
                }
            })
    }

    /**
     * Variant of login2Server that always sends isCloud true and the given company. It first
     * rewrites IPAddress from domain, using a company-specific host when domain is non-empty and
     * the shared host otherwise. The URL is read back after that write, so this call and later
     * ones use the new base.
     */
    private fun bioTimeLoginServer(username: String, password: String, company: String, domain: String) {
        val params = SoapParams()
        params.put("username", username)
        params.put("password", password)
        params.put("isCloud", true)
        params.put("company", company)
        params.put("client", AppUtils.getDeviceId(context))
        LogUtil.d(TAG, "setUiBeforeShow " + PreferencesUtils.getString("IPAddress").toString()+"BioTimeAppLogin/soap")

            PreferencesUtils.putString("IPAddress",(if(domain.isNotEmpty()) "https://$company..${domain}.attendance-host.example/webservice/rpc/" else "https://attendance-host.example/webservice/rpc/"))


        SoapUtil.getInstance(context).call(
            PreferencesUtils.getString("IPAddress").toString()+"BioTimeAppLogin/soap",
            "login",
            params,
            true,
            LoginM::class.java,
            object : SoapClient.ISoapUtilCallback {
                // Same reply handling as login2Server: fields are saved only when present, then
                // navigation waits on checkPermission.
                override fun onSuccess(o: Any?, response: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG, "login2Server " + o)
                    val loginM = o as LoginM
                    val role = "" + loginM.role

                    if (!TextUtils.isEmpty(loginM.token)) PreferencesUtils.putString(
                        "Usertoken", loginM.token
                    )
                    if (!TextUtils.isEmpty(role) && loginM.role > 0) PreferencesUtils.putString(
                        "UserRole", role
                    )
                    if (!TextUtils.isEmpty(loginM.pin)) PreferencesUtils.putString(
                        "UserWrokNo", loginM.pin
                    )
                    if (!TextUtils.isEmpty(loginM.copyright)) PreferencesUtils.putString(
                        "CopyRight", loginM.copyright
                    )
                    if (!TextUtils.isEmpty(loginM.copyright_ar)) PreferencesUtils.putString(
                        "CopyRightar", loginM.copyright_ar
                    )
                    if (loginM.out_door_status >= 0) PreferencesUtils.putInt(
                        "Outdoor_status", loginM.out_door_status
                    )
                    PreferencesUtils.putString("UserNmae", username)
                    PreferencesUtils.putBoolean(
                        "UserISRember", findViewById<CheckBox>(R.id.rememberMeCheck).isChecked
                    )
                    if (findViewById<CheckBox>(R.id.rememberMeCheck).isChecked) PreferencesUtils.putString(
                        "UserPSWord", password
                    ) else PreferencesUtils.putString("UserPSWord", "")
                    checkPermission({
                        startActivity(Intent(context, MainActivity::class.java))
                        finish()
                    }, R.string.address, Manifest.permission.ACCESS_FINE_LOCATION )
                }

                override fun onFinish(code: String?, message: String?) {
                    if (code == "-10001") CustomMessageDialog(
                        context,
                        "Prompt", message, false
                    )

                }

                override fun onFailure(exception: Exception?, info: String?) {
                    if (exception != null) {
                        exception.printStackTrace()
                    }
                    LogUtil.e(TAG, "onFailure  str_info $info ")
                    showAnimation()
                }
            })
    }

    /**
     * 忘记密码
     */
    inner class ForgetPasswordDialog(context: Context) :
        BaseDialog<ForgetPasswordDialog>(context) {

        /**
         * The dialog takes 85% of the screen width, bounces in from the top and slides out at the
         * bottom.
         */
        override fun onCreateView(): View {
            widthScale(0.85f)
            showAnim(BounceTopEnter())
            dismissAnim(SlideBottomExit())
            return View.inflate(context, R.layout.forget_password_dialog, null)
        }

        /**
         * Save needs a non-blank email. An empty one shows forgotmiaoshu and keeps the dialog
         * open; otherwise resetPassword is called and the dialog closes at once, without waiting
         * for the reply.
         */
        override fun setUiBeforShow() {
            findViewById<ImageView>(R.id.dismissImage).setOnClickListener {
                dismiss()
            }
            findViewById<Button>(R.id.saveButton).setOnClickListener {
                val strEmail = findViewById<EditText>(R.id.emailEditText).text.toString().trim {
                    it <= ' '
                }
                if (TextUtils.isEmpty(strEmail)) {
                    AppUtils.showToast(
                        context,
                        resources.getString(R.string.forgotmiaoshu)
                    )
                    return@setOnClickListener //此处return是为了终止程序继续执行
                }
                resetPassword(strEmail)
                dismiss()
            }
        }


    }

    /*重置密码*/
    private fun resetPassword(strEmail: String)
    {
        // Sends the email as search_item with the same client, isCloud and company values that
        // login uses, calling reset_password on the login endpoint.
        val isCloud = PreferencesUtils.getBoolean("isCloudConfig",false)

        val params = SoapParams()
        params.put("search_item", strEmail)
        params.put("client", AppUtils.getDeviceId(context))
        params.put("isCloud", isCloud)
        params.put("company", if (isCloud) PreferencesUtils.getString("ServicePort","") else "")




        // A null result class is passed, so the reply is not parsed into a bean. Success is only
        // logged, and only code -10001 reaches the user, as a dialog.
        SoapUtil.getInstance(context).call(PreferencesUtils.getString("IPAddress").toString()+"BioTimeAppLogin/soap"
            ,"reset_password",params,true,null,
            object :SoapClient.ISoapUtilCallback{
                override fun onSuccess(o: Any?, response: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG," onSuccess $o")
                }

                override fun onFinish(code: String?, message: String?) {
                    if (code == "-10001")CustomMessageDialog(
                        context,"Prompt",message,false)
                }

                override fun onFailure(exception: Exception?, info: String?) {

                }

            })
    }
}
