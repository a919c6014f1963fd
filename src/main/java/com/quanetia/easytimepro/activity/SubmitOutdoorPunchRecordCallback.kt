/*
 * Handles the result of an outdoor punch submission for MainActivity and closes the photo dialog
 * it was started from. On success it shows any server message and, when strImgHead is set, clears
 * it and the camera preview. onFinish closes progress and reloads punch type, work code and
 * current data.
 */
package com.quanetia.easytimepro.activity

import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.widget.CustomMessageDialog
import org.ksoap2.serialization.SoapSerializationEnvelope

class SubmitOutdoorPunchRecordCallback internal constructor(
    private val activity: MainActivity,
    private val photo: MainActivity.Photo
) :
    SoapClient.ISoapUtilCallback {


    override fun onSuccess(o: Any?, response: SoapSerializationEnvelope?, message: String?) {
        LogUtil.d(activity.TAG, "BioTimeAppClockIn onSuccess: $o")
        if (!TextUtils.isEmpty(message)) CustomMessageDialog(activity, message, true)
        // The preview is cleared only when strImgHead was non-empty; if the dialog view is null,
        // only the string is reset.
        val isPhotoUpdated = activity.strImgHead.isNotEmpty()
        if (isPhotoUpdated) {
            activity.strImgHead = ""
            val contentView = photo.dialogView
            when (contentView) {
                null -> {}
                else -> {
                    val cameraImage: ImageView? = contentView.findViewById(R.id.outdoor_img_camera_pp)
                    cameraImage?.setImageBitmap(null)
                }
            }
        }
        photo.dismiss()
    }

    /**
     * Besides the -10001 dialog, this closes the photo dialog and progress indicator and reloads
     * the three data sets for any code.
     */
    override fun onFinish(code: String?, message: String?) {
        Log.d(activity.TAG, "onFinish: $code" + "message" + message)
        if (code == "-10001") CustomMessageDialog(
            activity, "Prompt", message, false
        )
        photo.dismiss()
        activity.hideProgressDialog()
        activity.getPunchType()
        activity.getWorkCode()
        activity.getCurrentData(false)
    }

    /**
     * Only logs; nothing here dismisses the photo dialog or hides progress.
     */
    override fun onFailure(exception: Exception?, info: String?) {
        exception?.printStackTrace()
        Log.d(
            activity.TAG, "BioTimeAppOutDoorManagement Outdoor Punch onFailure: $info"
        )
    }


}
