/*
 * Base activity that wraps each subclass's layout inside a shared frame with toolbar, title, back,
 * menu and refresh views, and offers a loading dialog that is created once and reused. onCreate
 * installs that frame and registers the activity with ActivityCollector. The overridden
 * setContentView then places the subclass layout into the frame's content container, so subclasses
 * must call super.onCreate before setContentView. Touch dispatch hides the soft keyboard when a
 * press lands outside the focused EditText, and onDestroy unregisters the activity.
 */
package com.quanetia.easytimepro.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar

import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.activity.MainActivity
import com.quanetia.easytimepro.control.ActivityCollector
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.widget.loadview.WaitDialog

import f.a.b

abstract class BaseActivity : b() {

    var TAG: String = this.javaClass.simpleName
    /**
     * Delegates to TAG, so reading or assigning tag reads or assigns TAG.
     */
    var tag by ::TAG

    private var mProgressDialog: WaitDialog? = null

    var context: Activity = this
    /**
     * Renamed on the JVM so it does not clash with the getter Kotlin generates for the context
     * property.
     */
    @JvmName("context") fun getContext(): Activity = context

    var pageNum = 1

    /**
     * The dialog is built on the first call and reused after that; cancelable is applied on every
     * call, so a later call can change it.
     */
    fun showProgressDialog(cancelable: Boolean) {
        if (mProgressDialog == null) {
            mProgressDialog =
                WaitDialog.create(context, resources.getString(R.string.Loading), null)
        }
        mProgressDialog?.setCancelable(cancelable)
        mProgressDialog?.show()
    }

    /**
     * Dismisses the dialog only while it is showing, and keeps the instance so the next
     * showProgressDialog reuses it.
     */
    fun hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog?.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtil.d(TAG, "onActivityResult  requestCode $requestCode resultCode $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Together the two flags clear the current task and start MainActivity as the root of a fresh
     * one, leaving it as the only activity in that task.
     */
    fun freshView() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun <I, O> Activity.registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // The receiver must be a ComponentActivity, otherwise the cast throws ClassCastException.
        return (this as ComponentActivity).registerForActivityResult(contract, callback)
    }

    fun startActivity(cls: Class<*>) {
        val intent = Intent(this, cls)
        startActivity(intent)
    }

    fun initBaseMenuView() {
        // Safe calls let layouts without the menu icon skip this silently; tapping the icon closes
        // the activity.
        findViewById<ImageView?>(R.id.base_menu)?.visibility = View.VISIBLE
        findViewById<ImageView?>(R.id.base_menu)?.setOnClickListener {
            finish()
        }
    }

    fun initBaseRefreshView() {
        findViewById<ImageView>(R.id.refresh).visibility = View.VISIBLE
    }

    fun initBaseBackView() {
        findViewById<ImageView>(R.id.base_back).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.base_back).setOnClickListener {
            finish()
        }
    }

    fun toolbarHide() {
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
    }

    fun changeTitle(title: String?) {
        findViewById<TextView>(R.id.base_title).text = title
    }

    fun changeTitle(title: String?, rightText: String?) {
        changeTitle(title)
        if (rightText == null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            findViewById<TextView?>(R.id.base_tv_right)?.visibility = View.INVISIBLE
        } else {
            findViewById<TextView?>(R.id.base_tv_right)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.base_tv_right)?.text = rightText
        }
    }

    // Inflates the given layout into the content area of the base layout.
    override fun setContentView(layoutResID: Int) {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // base_layout exists only after onCreate has installed activity_base; before that the safe
        // call adds nothing. With a null parent the inflated root's own layout params are not
        // applied, and params, which match the parent in both directions, is used instead.
        findViewById<LinearLayout?>(R.id.base_layout)?.addView(layoutInflater.inflate(layoutResID, null), params)
    }

    override fun onDestroy() {
        // Exceptions from unregistering or from super.onDestroy are logged and swallowed, so
        // teardown does not crash.
        try {
            ActivityCollector.removeActivity(this)
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.d(e.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCollector.addActivity(context)

        // Calls the superclass version directly, because the override only adds views into
        // base_layout, which does not exist until this frame is set.
        super.setContentView(R.layout.activity_base)
        Log.d(TAG, "OpenedActivity " + this.javaClass.name)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the initial press is checked, and the event is always passed on, so the touched
        // view still receives it.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (shouldHideInput(v, ev)) {
                v?.windowToken?.let { hideSoftInput(it) }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun hideSoftInput(token: IBinder) {
        val manager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(
            token, InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    // True when the focused view is an EditText and the touch lies outside its bounds.
    private fun shouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // Window coordinates from getLocationInWindow are compared with the event's
            // coordinates, which at activity dispatch are relative to the window. The strict
            // comparisons treat a touch exactly on an edge as outside. Example: an EditText at
            // (100, 200) sized 300x50 spans x 100..400 and y 200..250, so a press at (150, 220)
            // returns false and one at (150, 300) returns true.
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        return false
    }

    companion object {
        fun hideSoftInput(context: Context, edit: EditText) {
            // Focus is cleared first so the field does not stay focused after the keyboard is
            // hidden.
            edit.clearFocus()
            val manager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(edit.windowToken, 0)
        }
    }
}
