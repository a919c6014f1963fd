package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.soap.SoapClient

import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * Constructor
 *
 * @param activity dashboard activity
 * @param photo outdoor punch dialog
 */
class CompanyListCallback(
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
     * Get company list failure callback
     *
     * Prints the error, if any.
     */
    override fun onFailure(e: Exception?, errorMsg: String) {
        // Only the stack trace is printed; errorMsg is neither shown nor logged here.
        e?.printStackTrace()
    }

    /**
     * callback when finishing the output
     */
    override fun onFinish(code: String, errorMsg: String) {}

    /**
     * Success callback
     *
     * Parses the company list from the response and hands it to the department adapter
     */
    override fun onSuccess(result: Any?, response: SoapSerializationEnvelope, msgCallback: String) {
        LogUtil.d(activity.TAG, "getCompanyList $result")
        photo.clientPojos.clear()
        // The result's text must be a JSON array of clients. Gson returns null for empty input.
        photo.clientPojos = activity.gson!!.fromJson(
            result.toString(), ClientPojoListType().type)
        // setData copies the items into the adapter's own list and refreshes it. A null list
        // leaves the adapter empty.
        photo.mDepartmentArrayAdapter!!.setData(photo.clientPojos)
    }
}
