package com.quanetia.easytimepro.activity.reimbursement

import android.content.Context
import android.content.Intent

/**
 * The form's "View all": the list of the user's own reimbursement requests (ListActivity).
 */
class ViewAllActivity : ListActivity() {

    companion object {
        @JvmStatic
        fun newInstance(context: Context): Intent = Intent(context, ViewAllActivity::class.java)
    }
}
