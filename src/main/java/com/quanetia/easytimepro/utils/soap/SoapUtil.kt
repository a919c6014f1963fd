package com.quanetia.easytimepro.utils.soap

import android.app.Activity
import android.content.Context

/**
 * The screens' way to the server: each call runs on a client of its own, bound to the screen.
 */
class SoapUtil private constructor(private val activity: Activity) {

    @Suppress("UNCHECKED_CAST")
    fun call(
        url: String,
        method: String,
        params: SoapParams?,
        showWaitDialog: Boolean,
        cls: Class<*>?,
        callback: SoapClient.ISoapUtilCallback
    ) {
        SoapClient<Any>(activity).call(url, method, params, showWaitDialog, cls as Class<Any>?, callback)
    }

    companion object {
        fun getInstance(context: Context): SoapUtil = SoapUtil(context as Activity)
    }
}
