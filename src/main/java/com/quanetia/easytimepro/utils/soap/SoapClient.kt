/*
 * Runs SOAP web-service calls on a shared executor and turns the JSON string in each reply into
 * callbacks on the activity's UI thread. call() reads the saved user token and checks the network,
 * then hands doCall() to the executor. doCall() builds the request with fixed common parameters,
 * decodes the reply's code, and posts onSuccess or onFailure followed by onFinish. Alongside the
 * callbacks, doCall() sends numbered messages to a Handler that shows or dismisses the wait
 * dialog, and on code -1 may log the user out. The token field and the dialog belong to each
 * instance, while the executor lives in the companion object and is shared by all instances.
 */
package com.quanetia.easytimepro.utils.soap

import android.accounts.NetworkErrorException
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.control.ActivityCollector
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.NetUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.superjson.JsonUtil
import com.quanetia.easytimepro.widget.loadview.WaitDialog

import java.util.concurrent.Executor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import org.ksoap2.SoapEnvelope
import org.ksoap2.SoapFault
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Soap 客户端，进行soap网络请求
 */


class SoapClient<T>(@SuppressLint("StaticFieldLeak") private val mContext: Activity) {

    /** The session the call is made in, read when the screen makes the call. */
    private var mToken = ""


    /**是否是.Net服务*/
    var isDotNet: Boolean = false


    /**超时的毫秒数*/
    private var mTimeout = DEFAULT_SOCKET_TIMEOUT

    /**
     * Built when the client is constructed, so mContext's resources must be usable then; the same
     * dialog is reused for every call made through this instance.
     */
    private var progressDialog: WaitDialog = WaitDialog.create(mContext, this.mContext.resources.getString(R.string.Loading)) { dialog ->
        dialog?.dismiss()
    }

    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so the client
     * must be built on a thread that has one, normally the main thread; all dialog show and
     * dismiss calls then run there, whatever thread doCall() sends from.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                RequestStart -> {
                    progressDialog.setCancelable(true)
                    progressDialog.setCanceledOnTouchOutside(false)
                    progressDialog.setOnCancelListener {  }
                    // The dialog is shown only while ActivityCollector reports the activity's
                    // class, and an exception from show() is caught and printed.
                    if (ActivityCollector.isContainsActivity(mContext::class.java)){
                        try {
                            progressDialog.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                RequestSuccess -> {
                    if (progressDialog.isShowing){
                        try {
                            if (ActivityCollector.isContainsActivity(mContext::class.java)){
                                progressDialog.dismiss()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                RequestFailed -> if (progressDialog.isShowing) {
                    if (ActivityCollector.isContainsActivity(mContext::class.java)){
                        progressDialog.dismiss()
                    }
                }

                // Code -1 from the server lands here: the dialog is closed first, then the saved
                // session may be cleared.
                RequestDanger ->{
                    if (progressDialog.isShowing) {
                        if (ActivityCollector.isContainsActivity(mContext::class.java)){
                            progressDialog.dismiss()
                        }
                    }
                    try {
                        // Only the first refusal of the session in use logs out; later ones find it reset.
                        if (mToken.isNotEmpty() && mToken == PreferencesUtils.getString("Usertoken")) mContext.logoutAndReset()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {
                }
            }

        }
    }

    /**
     * Each new client replaces the companion's shared executor with whatever
     * ThreadFactory.getExecutorService() returns, so the change holds for all instances, not just
     * this one.
     */
    init {
        //创建线程池
        mExecutorService = ThreadFactory.getExecutorService()
    }

    /**
     * Milliseconds; read when doCall() builds its transport, so it affects calls that run after it
     * is set.
     */
    fun setTimeout(timeout: Int) {
        this.mTimeout = timeout
    }

    /**
     * Runs on an executor thread and blocks for the whole HTTP exchange. The reply's first
     * property must be a JSON string with code, message and describe; any exception before the
     * callbacks, such as a missing key or a null paramsList, lands in the catch block. On every
     * path the finally block posts onFinish after any earlier onSuccess or onFailure post, since
     * all of them go through runOnUiThread from this one thread.
     */
    private fun doCall(strUrl: String, methodName: String, params: SoapParams?, showWaitDialog: Boolean, cls: Class<Any>?, callback: ISoapUtilCallback) {
        var strMsg = ""
        var strMsgDes = ""
        var strResultCode = ""
        var strResult = ""
        if (showWaitDialog) {//开启loading
            val message = Message.obtain()
            message.what = RequestStart
            handler.sendMessage(message)
        }
        try {
            val rpc = SoapObject("http://tempuri.org/", methodName)
            //添加参数，调用WebService的公共参数最后需要传递source、token、language
            val soapParams = if (null == params) SoapParams() else params
            // When the caller passes a SoapParams, the common keys are put into that same object
            // rather than a copy, so the caller's object is changed by this call.
            soapParams.put("source", 2L)
            soapParams.put("device_token", PreferencesUtils.getString("GCM_ID", ""))
            soapParams.put("language", "en")
            //防止用户token为空时
            if (!TextUtils.isEmpty(mToken)) {
                // mToken is read here, when the task runs, so it holds whatever the latest call()
                // on this instance stored.
                soapParams.put("token", mToken)
            } else {
                soapParams.put("token", "")
            }

            // !! throws if the list is null; the catch block then reports it as a failure.
            val paramsList = soapParams.paramsList!!

            for ((key, value) in paramsList) {
                rpc.addProperty(key, value)
            }
            LogUtil.d(TAG, "$strUrl" + "ParamsList methodName => $methodName Params => ${soapParams.paramsList}")
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.bodyOut = rpc
            envelope.dotNet = isDotNet

            envelope.setOutputSoapObject(rpc)

            val androidHttpTransport = HttpTransportSE(strUrl, mTimeout)
            androidHttpTransport.debug = true
            // The SOAP action is a single space and the namespace is fixed above, so only the URL,
            // method name and parameters vary between calls.
            androidHttpTransport.call(" ", envelope)
            // A fault is only logged here; if the body cannot be cast to SoapObject below, the
            // exception path reports the failure.
            if (envelope.bodyIn is SoapFault) {
                LogUtil.d(TAG, "FaultObject" + envelope.bodyIn)
            }
            val response = envelope.bodyIn as SoapObject
            val primitive = response.getProperty(0) as SoapPrimitive
            strResult = primitive.value as String

            // An empty reply closes the dialog and returns with neither onSuccess nor onFailure;
            // the finally block still posts onFinish with an empty code and message.
            if (TextUtils.isEmpty(strResult)) {
                val message = Message.obtain()
                message.what = RequestFailed
                message.obj = mContext.resources.getString(R.string.ErrorMSG)
                handler.sendMessage(message)
                return
            }
            val json = JSONObject(strResult)
            strResultCode = json.getString("code")//操作码
            strMsg = json.getString("message")//返回信息
            strMsgDes = json.getString("describe")
            // An empty code is treated as "0", which the when below reports as a failure.
            if (TextUtils.isEmpty(strResultCode)) {
                strResultCode = "0"
            }
            LogUtil.e("$TAG-Response strResultCode $strResultCode $strMsg $strMsgDes")
            val message = Message.obtain()
            // Each branch fills this message, and it is sent once after the when, except in the
            // raw-string success case, which sends its own and returns early.
            when (strResultCode) {
                "0" -> {
                    mContext.runOnUiThread {
                        try {
                            callback.onFailure(null, strResultCode)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    message.what = RequestFailed
                    message.obj = mContext.resources.getString(R.string.ErrorMSG)
                }
                "1" -> {
                    val strData = json.getString("data")//数据
                    LogUtil.d("str_result_Code $strData")
                    if (cls == null) {
                        // Example: message "" and describe "Saved" give "Saved"; any non-empty
                        // message wins.
                        val shownMsg = if (TextUtils.isEmpty(strMsg)) {
                            strMsgDes
                        } else {
                            strMsg
                        }
                        mContext.runOnUiThread {
                            try {
                                callback.onSuccess(strData, envelope, shownMsg)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        message.what = RequestSuccess
                        message.obj = strData
                        handler.sendMessage(message)
                        return
                    }
                    // The data is peeked to choose its shape: an object becomes an instance of cls
                    // through JsonUtil and an array becomes a list; any other value, such as a
                    // bare number or string, gets no onSuccess at all, though the dialog is still
                    // dismissed and onFinish still runs.
                    val dataValue = JSONTokener(strData).nextValue()
                    if (dataValue is JSONObject) {
                        val dataJson = JSONObject(strData)
                        mContext.runOnUiThread {
                            try {
                                callback.onSuccess(JsonUtil.jsonToBean(dataJson.toString(), cls), envelope, strMsg)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else if (dataValue is JSONArray) {
                        // The list is typed only as List<Any?>, so Gson fills it with its default
                        // types, such as maps for objects and Double for numbers, and cls is not
                        // applied to the elements.
                        val list: List<Any?> = Gson().fromJson(strData, object : TypeToken<List<Any?>?>() {
                        }.type)
                        mContext.runOnUiThread {
                            try {
                                callback.onSuccess(list, envelope, strMsg)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        LogUtil.d(list.size.toString() + "")
                    }
                    message.what = RequestSuccess
                }
                "-10001" -> {
                    // For -10001, onFailure gets describe, while the handler message carries
                    // message.
                    mContext.runOnUiThread {
                        try {
                            callback.onFailure(null, strMsgDes)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    message.what = RequestFailed
                    message.obj = strMsg
                }
                "-1" -> {
                    // Code -1 is the only one routed to RequestDanger, which may log the user out;
                    // onFailure still receives the code "-1".
                    mContext.runOnUiThread {
                        try {
                            callback.onFailure(null, strResultCode)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    message.what = RequestDanger
                }
                else -> {
                    // Any other code, for example "2", passes the raw code string to onFailure and
                    // shows the generic error text.
                    mContext.runOnUiThread {
                        try {
                            callback.onFailure(null, strResultCode)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    message.what = RequestFailed
                    message.obj = mContext.resources.getString(R.string.ErrorMSG)
                }
            }
            try {
                handler.sendMessage(message)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            // strMsgDes is whatever was parsed before the exception, or empty if parsing had not
            // reached it.
            mContext.runOnUiThread {
                try {
                    callback.onFailure(e, strMsgDes)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            e.printStackTrace()
            Log.d(TAG, e.toString())
            val message = Message.obtain()
            message.what = RequestFailed
            message.obj = mContext.resources.getString(R.string.ErrorMSG)
            handler.sendMessage(message)
        } finally {
            // strResultCode and strMsg are empty here when the call failed before parsing, so a
            // network error gives onFinish("", "").
            mContext.runOnUiThread {
                try {
                    callback.onFinish(strResultCode, strMsg)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /* 内部重启至登陆页面 */
    private fun Activity.logoutAndReset() {
        // Clears the saved user data through AppUtils and opens LoginActivity with Login_Type "3";
        // this activity is not finished here.
        AppUtils.resetUserInfo()
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("Login_Type", "3")
        startActivity(intent)
    }


    /**
     * Returns at once; unless the device is offline, the request and every callback happen later
     * on other threads.
     */
    fun call(strUrl: String, methodName: String, params: SoapParams?, showWaitDialog: Boolean, cls: Class<Any>?, callback: ISoapUtilCallback) {
        // Each call refreshes the instance's token from preferences; the RequestDanger check
        // compares the stored token against this value.
        mToken = PreferencesUtils.getString("Usertoken")
        // Offline, onFailure and then onFinish run synchronously on the caller's thread.
        if (!NetUtil.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.RequestFail, Toast.LENGTH_SHORT).show()
            AppUtils.showToast(mContext, mContext.resources.getString(R.string.RequestFail))
            callback.onFailure(NetworkErrorException(), "")
            callback.onFinish("", "")
            return
        }
        // With no shared executor the call is dropped: no dialog and no callback.
        if (mExecutorService != null) {
            mExecutorService!!.execute {
                try {
                    // The task sends this call's own params, so a second call() on the same
                    // instance before it runs does not replace them.
                    doCall(strUrl, methodName, params, showWaitDialog, cls, callback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Callback type that callers implement; doCall() posts its onSuccess, onFailure and onFinish
     * to the UI thread.
     */
    interface ISoapUtilCallback : SoapUtilCallback

    /**
     * The message codes 101 to 104 pass only between doCall() and the handler.
     */
    companion object {
        private val TAG = "SoapClient"
        private val RequestStart = 101
        private val RequestSuccess = 102
        private val RequestFailed = 103
        private val RequestDanger = 104
        private val DEFAULT_SOCKET_TIMEOUT = 120 * 1000 // 发送和接收数据的超时间，目前是2分钟
        /**
         * Shared by every SoapClient and reassigned by each constructor.
         */
        private var mExecutorService: Executor? = null
    }

}
