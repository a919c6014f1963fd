package com.quanetia.easytimepro.activity

import android.text.TextUtils
import android.util.Log
import android.widget.ImageView

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.widget.CustomMessageDialog

import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * OutdoorPunchCallback class
 */
class OutdoorPunchCallback
/**
 * Constructor
 *
 * @param activity dashboard activity
 * @param photo outdoor punch dialog
 */
    (
    /**
     * dashboard activity
     */
    private val activity: MainActivity,
    /**
     * outdoor punch dialog
     */
    private val photo: MainActivity.Photo
) : SoapClient.ISoapUtilCallback {

    /**
     * Outdoor punch failure callback
     *
     * Prints the error, if any, and logs the message
     */
    override fun onFailure(e: Exception?, errorMsg: String) {
        e?.printStackTrace()
        Log.d(activity.TAG,"BioTimeAppOutDoorManagement Outdoor Punch onFailure: " + errorMsg)
    }

    /**
     * callback when finishing the output
     */
    override fun onFinish(errorCode: String, errorMsg: String) {
        Log.d(activity.TAG,"onFinish: " + errorCode + "message" + errorMsg)
        // Only error code -10001 shows its message in a prompt. Every other code is just logged.
        if (errorCode == "-10001") {
            CustomMessageDialog(activity, "Prompt", errorMsg, false)
        }
        // These steps run for every code: close the dialog, hide the progress indicator and reload
        // the data through callApis.
        photo!!.dismiss()
        activity.hideProgressDialog()
        activity.callApis()
    }

    /**
     * Success callback
     *
     * Shows the returned message, if any, clears the taken photo and closes the dialog
     *
     * @param result response data
     */
    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope, msgCallback: String) {
        LogUtil.d(activity.TAG,"BioTimeAppClockIn onSuccess: " + result)
        // An empty message shows no dialog.
        if (!TextUtils.isEmpty(msgCallback)) {
            CustomMessageDialog(activity, msgCallback, true)
        }

        // Drops the stored photo and clears its preview, so the next outdoor punch starts without
        // a picture.
        if (activity.strImgHead.length > 0) {
            activity.strImgHead = ""
            photo.dialogView?.findViewById<ImageView>(R.id.outdoor_img_camera_pp)?.setImageBitmap(null)
        }
        photo!!.dismiss()
    }
}
