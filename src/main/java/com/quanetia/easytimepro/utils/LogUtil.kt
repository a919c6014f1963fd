package com.quanetia.easytimepro.utils

import android.util.Log

/**
 * Debug and error logging under one tag, or the caller's.
 */
object LogUtil {
    private const val TAG = "EasyTimePro"

    @JvmStatic
    fun d(msg: String?) = d(TAG, msg)

    @JvmStatic
    fun d(tag: String, msg: String?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun e(msg: String?) = e(TAG, msg)

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }
}
