/*
 * Shows a paged, searchable grid of contacts fetched over SOAP, and lets the user view one
 * contact's details, pick one contact, or tick several and return them. getData sends the search
 * text and the shared pageNum to "pull_contact", parses the JSON reply with Gson, and fills
 * listContact. The inner ContactAdapter binds that list three items per row. The refresh,
 * load-more and search listeners each set pageNum before calling getData, so a page-1 reply
 * replaces the list and later pages append to it. In multi-select mode, selectedContact,
 * selectedCodeList and selectionCount track ticks across pages; checkStatus shows Done from the
 * count, and onDoneClick returns the list as the activity result.
 */
package com.quanetia.easytimepro.activity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.bean.ContactM
import com.quanetia.easytimepro.share.MessageEvent
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil

import kotlinx.android.synthetic.main.activity_contact.*

import org.ksoap2.serialization.SoapSerializationEnvelope

import org.greenrobot.eventbus.EventBus

class ContactActivity : BaseActivity() {

    //selected_type
    private var selectType = -1

    /**
     * The adapter holds this same list by reference, so getData only mutates it and then notifies.
     */
    private val listContact = ArrayList<ContactM>()
    private var adapterContact: ContactAdapter? = null


    //selected--list
    private var selectedCodeList = ArrayList<String>()

    /**
     * Maps code to name for every ticked contact seen so far. onDoneClick uses it to append picks
     * that are missing from listContact.
     */
    private var selectedContact = java.util.HashMap<String, String>()

    /**
     * Drives Done visibility in checkStatus. Each contact first recorded as ticked in a loaded
     * page and each checkbox tick adds one; each untick subtracts one.
     */
    private var selectionCount = 0
    /**
     * isPull is only passed through to SoapUtil. The endpoint is the stored IPAddress followed by
     * the table name and "/soap"; for example, the default table gives IPAddress +
     * "BioTimeAppContact/soap".
     */
    private fun getData(isPull: Boolean, search: String) {
        val params = SoapParams()
        val searchItem = if (TextUtils.isEmpty(search)) "" else search
        params.put("search_item", searchItem)
        params.put("page_num", pageNum)
        val table =
            if (selectType == 200) "BioTimeAppReimbursement" else "BioTimeAppContact"
        SoapUtil.getInstance(context).call(
            PreferencesUtils.getString("IPAddress") + table.trim() + "/soap",
            "pull_contact",
            params,
            isPull,
            null,
            object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(o: Any?, response: SoapSerializationEnvelope?, description: String?) {
                    LogUtil.d(TAG, "BioTimeAppContact " + o)
                    // The list is cleared here, inside the success callback, so a failed page-1
                    // request leaves the old rows on screen.
                    if (pageNum == 1) {
                        listContact.clear()
                    }

                    val contacts = Gson().fromJson<List<ContactM>>(
                        o.toString(),
                        object : TypeToken<List<ContactM>>() {}.type
                    )


                    // Only positive types run the selection marking; types 0 and -1 take the plain
                    // branch below.
                    if (selectType > 0) {
                        val temps = ArrayList<ContactM>()
                        for (c in contacts) {
                            if (!selectedCodeList.isEmpty() && selectedCodeList.contains(c.code) || !selectedContact.isEmpty() && selectedContact.containsKey(
                                    c.code
                                )
                            ) {
                                c.isChecked = true
                                c.isRemoved = false
                                // The containsKey check means each code raises selectionCount
                                // once. Reloading the same page after a refresh does not count it
                                // again.
                                if (!selectedContact.containsKey(c.code)) {
                                    selectedContact[c.code!!] = c.name!!
                                    selectionCount++
                                }
                            } else
                                c.isChecked = false
                            // the logged-in user is left out of the list
                            if (c.pin != PreferencesUtils.getString("UserNmae"))
                                temps.add(c)
                        }
                        listContact.addAll(temps)
                    } else {
                        for (c in contacts) {
                            if (c.pin != PreferencesUtils.getString("UserNmae"))
                                listContact.add(c)
                        }
                    }
                    // The whole list is redrawn, because a page-1 reply may have replaced every
                    // row.
                    adapterContact?.notifyDataSetChanged()
                }

                override fun onFailure(e: Exception?, description: String?) {

                }

                // Both indicators are stopped whichever gesture started the load, and on failure
                // too. Any exception from the layout is printed and swallowed.
                override fun onFinish(description: String?, codeMes: String?) {
                    try {
                        refresh_contact.finishRefreshing()
                        refresh_contact.finishLoadmore()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }


    companion object {

        private const val SELECT_TYPE = "select_type"
        private const val SELECTED_LIST = "selected"

        /**
         * selectedCodes may be null; onCreate then keeps the empty selectedCodeList.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            selectType: Int,
            selectedCodes: ArrayList<String>?
        ): Intent {
            val intent = Intent(context, ContactActivity::class.java)
            intent.putExtra(SELECT_TYPE, selectType)
            intent.putExtra(SELECTED_LIST, selectedCodes)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        selectType = intent.getIntExtra(SELECT_TYPE, -1)

        // The extra is cast back to ArrayList<String>, the type newIntent stores.
        if (intent.hasExtra(SELECTED_LIST) && intent.getSerializableExtra(
                SELECTED_LIST
            ) != null
        ) {
            selectedCodeList = intent.getSerializableExtra(SELECTED_LIST) as ArrayList<String>
        }

        changeTitle(resources.getString(R.string.Contact))
        if (selectType == 200) {
            initBaseBackView()

        } else {
            initBaseMenuView()
        }
        // The request starts before the adapter exists, which is why onSuccess reaches the adapter
        // through a safe call.
        getData(true, "")
        adapterContact = ContactAdapter(context, R.layout.item_contact, listContact)
        rlv_contact.layoutManager = GridLayoutManager(context, 3)

        rlv_contact.adapter = adapterContact

        refresh_contact.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Resetting to 1 makes the success handler clear the list before adding the fresh
                // page.
                pageNum = 1
                getData(false, et_search_contact.getText().toString())
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // pageNum advances before the request, so after page 1 the next call asks for page
                // 2 and appends it. The search text is trimmed here but not on refresh.
                pageNum++

                val search =
                    if (et_search_contact.text.trim().isBlank()) "" else et_search_contact.text.trim().toString()
                getData(false, search)
            }
        })


        et_search_contact.gravity = Gravity.START or Gravity.TOP
        et_search_contact.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke restarts from page 1 and sends a new query with the full current
                // text.
                pageNum = 1
                getData(false, s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        ivDone.setOnClickListener(this::onDoneClick)
    }


    /**
     * Example: ticking two contacts and then unticking one leaves the count at 1, so Done stays
     * visible.
     */
    fun checkStatus() {
        when (selectionCount > 0) {
            true -> ivDone.visibility = View.VISIBLE
            false -> ivDone.visibility = View.GONE
        }
    }

    // Selected contacts that are not in the loaded list are added before returning it
    private fun onDoneClick(v: View) {

        // The placeholders carry only code, name and the ticked flags, because selectedContact
        // holds nothing else.
        for (pin in selectedContact.keys) {
            val pinInfo = listContact.find { it.code == pin }
            if (pinInfo == null) {
                val contactM = ContactM()
                contactM.code = pin
                contactM.name = selectedContact[pin]
                contactM.isChecked = true
                contactM.isRemoved = false
                listContact.add(contactM)
            }
        }

        intent.putExtra("UserList", listContact)
        val resultIntent = Intent()
        // The result carries every loaded contact, ticked or not, each marked by isChecked and
        // isRemoved.
        resultIntent.putExtra("UserList", listContact)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Holds at most one popup; showPopup returns early while it is showing.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * contacts is listContact itself, so changes made from the click handlers land in the
     * activity's list.
     */
    private inner class ContactAdapter(
        context: Context?,
        layoutId: Int,
        private val contacts: MutableList<ContactM>?
    ) : CommonAdapter<ContactM>(context, layoutId, contacts) {

        /**
         * Left empty because all binding happens in onBindViewHolder, which needs the position.
         */
        override fun convert(holder: ViewHolder?, t: ContactM?, position: Int) {
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val contact = contacts!![position]
            LogUtil.d(TAG, "onBindViewHolder    " + position + " " + contact.isChecked)
            val headImg = holder.getView<RoundedImageView>(R.id.img_head_itemc)

            val cbEmp = holder.getView<CheckBox>(R.id.cbEmp)

            // three square items per row
            val size = (AppUtils.getScreenWidth(
                context
            ) - AppUtils.dp2px(
                context,
                40f
            )) / 3
            // Example: on a 1080 px wide screen where dp2px turns 40 dp into 120 px, each side is
            // (1080 - 120) / 3 = 320 px.
            val lp = RelativeLayout.LayoutParams(size, size)
            cbEmp.isChecked = contact.isChecked
            // isSelected is seeded from the model because the click handler toggles that state,
            // not isChecked.
            cbEmp.isSelected = contact.isChecked
            headImg.layoutParams = lp
            Glide.with(context).load(contact.photo?.let { AppUtils.getImgUrl(it) })
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.mipmap.defalut_phead).error(R.mipmap.defalut_phead)
                .into(headImg)
            holder.setText(R.id.tv_name_itemc, contact.name)
            // The tag lets the click handler reach the bound contact even though the view is
            // reused.
            cbEmp.tag = contact
            // type 200 selects several contacts; otherwise a click opens or returns one contact
            if (selectType == 200) {
                // Pull-to-refresh is turned off on every bind in this mode, so load-more and
                // search are the only ways to refetch.
                refresh_contact.setEnableRefresh(false)
                cbEmp.visibility = View.VISIBLE
                cbEmp.setOnClickListener {
                    val tag = it.tag as ContactM
                    // Toggles the state. tag and contacts[position] are the same entry, so the
                    // branch below then sets isRemoved to the opposite of the new state.
                    cbEmp.isSelected = cbEmp.isSelected != true
                    tag.isChecked = cbEmp.isSelected
                    tag.isRemoved = cbEmp.isSelected
                    if (cbEmp.isSelected) {
                        contacts[position].isRemoved = false
                        selectedContact.put(contact.code!!, contact.name!!)
                        selectionCount++
                    } else {
                        contacts[position].isRemoved = true
                        selectedContact.remove(contact.code)
                        // Dropping the code from selectedCodeList stops a later page reload from
                        // ticking the contact again.
                        selectedCodeList.remove(contact.code)
                        selectionCount--
                    }
                    contacts[position].isChecked = cbEmp.isSelected
                    checkStatus()
                    LogUtil.d(TAG, "setSelectedList  + $selectionCount")
                }
            } else {
                cbEmp.visibility = View.GONE
                holder.itemView.setOnClickListener {
                    if (selectType == 0) {
                        showPopup(contact)
                    } else {
                        // The event is sticky so that a subscriber registering after this screen
                        // finishes still receives it.
                        EventBus.getDefault()
                            .postSticky(MessageEvent("Pinfo", contact.code!!, contact.name!!))
                        finish()
                    }
                }
            }

        }

        /**
         * Dims the whole activity window behind the popup; onPopupDismiss restores it to 1.
         */
        fun setWindowAlpha(alpha: Float) {
            val lp: WindowManager.LayoutParams = window.attributes
            lp.alpha = alpha
            window.attributes = lp
        }

        private fun showPopup(dataM: ContactM) {
            if (popupWindow != null && popupWindow!!.isShowing) {
                return
            }
            val content = View.inflate(context, R.layout.lay_con_pinfo, null)
            val imgHead = content.findViewById<RoundedImageView>(R.id.img_head_cpinfo)

            Glide.with(context)
                .load(dataM.photo?.let { AppUtils.getImgUrl(it) })
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .placeholder(R.mipmap.defalut_phead)
                .error(R.mipmap.defalut_phead)
                .into(imgHead)
            content.findViewById<TextView>(R.id.tv_name_cpinfo).setText(dataM.name)
            content.findViewById<TextView>(R.id.tv_tel_cpinfo).text = dataM.mobile
            content.findViewById<TextView>(R.id.tv_email_cpinfo).text = dataM.email
            content.findViewById<TextView>(R.id.tv_emp_id_cpinfo).text = dataM.pin
            content.findViewById<TextView>(R.id.tv_postion_cpinfo).text = dataM.position

            content.findViewById<ImageView>(R.id.lay_tel_cpinfo).setOnClickListener {
                this@ContactActivity.callContact(dataM, it)
            }
            content.findViewById<ImageView>(R.id.lay_email_cpinfo).setOnClickListener {
                this@ContactActivity.copyEmail(dataM, it)
            }
            content.findViewById<ImageView>(R.id.lay_close_cpinfo).setOnClickListener {
                this@ContactActivity.closePopup(it)
            }
            // The popup fills the screen, and its layout draws the visible card.
            popupWindow = PopupWindow(
                content,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )

            popupWindow?.apply {
                // A background drawable is set so that the outside-touch and focus settings can
                // dismiss the popup.
                setBackgroundDrawable(BitmapDrawable())
                animationStyle = R.style.mypopwindow_anim_style
                setWindowAlpha(0.5f)
                isOutsideTouchable = true
                isFocusable = true

                showAtLocation(lay_root_contact, Gravity.CENTER, 0, 0)

                // Set after the popup is shown; the dismiss listener then restores the window
                // alpha.
                inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                setOnDismissListener(::onPopupDismiss)
            }
        }

        private fun onPopupDismiss() {
            setWindowAlpha(1f)
        }

    }

    private fun closePopup(view: View?) {
        popupWindow?.dismiss()
    }

    private fun copyEmail(dataM: ContactM, view: View?) {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setText(dataM.email)
        AppUtils.showToast(context, resources.getString(R.string.CopySuccess))
    }

    private fun callContact(dataM: ContactM, view: View?) {
        // Dialling runs only through checkPermission with CALL_PHONE, using R.string.phone for its
        // message.
        checkPermission({ dialPhone(dataM) }, R.string.phone, Manifest.permission.CALL_PHONE)
    }

    private fun dialPhone(dataM: ContactM){
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dataM.mobile))
        startActivity(intent)
    }
}
