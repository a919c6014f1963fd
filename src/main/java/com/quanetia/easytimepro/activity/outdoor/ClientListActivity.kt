/*
 * Shows outdoor-management clients as a three-column grid of logos with names. The clients come
 * page by page from a SOAP "customers" call and are filtered by the search box. onCreate wires the
 * search field, the refresh icon and the pull-to-refresh layout so that each one resets or
 * advances pageNum and then calls getCompaniesData. That method sends the search text and page,
 * and its success callback parses the JSON reply into clientList, which the adapter shares and
 * redraws. Tapping a tile opens CustomerDetailDialog, which fills its contact fields once the
 * embedded map is ready and removes the map fragment when it closes.
 */
package com.quanetia.easytimepro.activity.outdoor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.flyco.animation.BounceEnter.BounceTopEnter
import com.flyco.animation.SlideExit.SlideBottomExit
import com.flyco.dialog.widget.base.BaseDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.utils.AppUtils
import com.quanetia.easytimepro.utils.LogUtil
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.SoapClient
import com.quanetia.easytimepro.utils.soap.SoapParams
import com.quanetia.easytimepro.utils.soap.SoapUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import org.ksoap2.serialization.SoapSerializationEnvelope

class ClientListActivity : BaseActivity() {

    /**
     * Shared with the adapter: replies for page 1 replace its contents, and replies for later
     * pages append to it.
     */
    private var clientList: ArrayList<ClientDetails> = ArrayList()
    private var customerListAdapter: CustomerListAdapter? = null
    /**
     * Counts the requests sent, so only the reply to the latest one fills the grid.
     */
    private var requestCount = 0

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent {
            // Callers start the screen with this intent, which carries no extras.
            return Intent(context, ClientListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_detail)
        changeTitle(getString(R.string.client_list))
        findViewById<EditText>(R.id.et_search_contact).hint = getString(R.string.search_client_hint)
        initBaseBackView()
        initBaseRefreshView()
        // The refresh icon starts the same pull-down refresh, which runs onRefresh below.
        findViewById<ImageView>(R.id.refresh).setOnClickListener {
            findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout)?.startRefresh()
        }
        // Only pull-down refresh is on here, because load-more and auto load-more are both
        // switched off.
        findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout).setEnableRefresh(true)
        findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout).setEnableLoadmore(false)
        findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout).setAutoLoadMore(false)

        findViewById<RecyclerView>(R.id.customerRecyclerview).layoutManager = GridLayoutManager(context, 3)
        findViewById<RecyclerView>(R.id.customerRecyclerview).itemAnimator = DefaultItemAnimator()
        customerListAdapter =
            CustomerListAdapter(context, R.layout.item_customer, clientList)
        findViewById<RecyclerView>(R.id.customerRecyclerview).adapter = customerListAdapter

        findViewById<EditText>(R.id.et_search_contact).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every keystroke, so each edit sends a new page-1 request, and requestCount
            // then keeps only the last reply.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                pageNum = 1
                getCompaniesData(false, s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(tkRefreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(tkRefreshLayout)
                // Advances to the next page and reuses the trimmed search text, or an empty string
                // when the box holds only spaces.
                pageNum++
                val searchText = if (findViewById<EditText>(R.id.et_search_contact).text.trim().isEmpty()) {
                    ""
                } else {
                    findViewById<EditText>(R.id.et_search_contact).text.trim().toString()
                }
                getCompaniesData(false, searchText)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // Refresh starts again from page 1 with the untrimmed box text, so its reply
                // replaces the whole list.
                pageNum = 1
                getCompaniesData(false, findViewById<EditText>(R.id.et_search_contact).text.toString())
            }
        })
        // The first load shows the progress dialog and uses no filter, while later loads pass
        // false.
        getCompaniesData(true, "")
    }

    /**
     * Sends search_item and page_num to the customers method at the address stored under IPAddress
     * plus BioTimeAppOutDoorManagement/soap. Each call takes a new number from requestCount so its
     * callback can tell whether it is still the latest. Example: typing "ab" sends requests 1 and
     * 2, and if reply 1 arrives after request 2 was sent, it is ignored because 1 != 2.
     */
    private fun getCompaniesData(showProgress: Boolean, searchText: String) {
        val soapParams = SoapParams()
        val search = if (TextUtils.isEmpty(searchText))
            ""
        else
            searchText
        soapParams.put("search_item", search)
        soapParams.put("page_num", pageNum)
        val request = ++requestCount
        SoapUtil.getInstance(context).call(
            PreferencesUtils.getString("IPAddress")
                    + "BioTimeAppOutDoorManagement/soap",
            "customers", soapParams, showProgress, null,
            object : SoapClient.ISoapUtilCallback {
                override fun onSuccess(data: Any?, envelope: SoapSerializationEnvelope?, message: String?) {
                    LogUtil.d(TAG, "BioTimeAppOutDoorManagement " + data)
                    // A reply to an older search text that arrives after a newer request is dropped.
                    if (request != requestCount) return
                    // Page 1 means a fresh search or refresh, so the old rows are cleared before
                    // the new ones are added, while other pages append.
                    if (pageNum == 1) {
                        clientList.clear()
                    }
                    // The reply is read through its string form as a JSON array of ClientDetails.
                    val items: List<ClientDetails> =
                        Gson().fromJson<List<ClientDetails>>(
                            data.toString(),
                            object : TypeToken<List<ClientDetails>>() {}.type
                        )
                    clientList.addAll(items)
                    // The adapter holds this same clientList object, so changing the list and
                    // then notifying is enough to redraw the grid.
                    customerListAdapter?.notifyDataSetChanged()
                }

                override fun onFailure(e: Exception?, code: String?) {
                    LogUtil.e(TAG, "BioTimeAppOutDoorManagement " + "onFailure $code")
                }

                // Stops both the refresh and the load-more indicators, whichever one is running,
                // and any exception from them is only printed.
                override fun onFinish(code: String?, message: String?) {
                    try {
                        findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout).finishRefreshing()
                        findViewById<TwinklingRefreshLayout>(R.id.customerTwinklingLayout).finishLoadmore()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
        // Runs right after call returns, not inside one of the callbacks.
        hideProgressDialog()
    }

    /**
     * The adapter works on the list object it is given, which here is clientList. It does not
     * keep a copy.
     */
    private inner class CustomerListAdapter(
        context: Context,
        layoutId: Int,
        datas: MutableList<ClientDetails>,
    ) : CommonAdapter<ClientDetails>(
        context,
        layoutId,
        datas
    ) {
        /**
         * Binds one tile: the name text, the logo image, and a click that opens the detail dialog
         * for that item.
         */
        override fun convert(holder: ViewHolder, item: ClientDetails, position: Int) {
            (holder.getView(R.id.textHeading) as TextView)
                .setText(item.customer_name)
            // A null logo is passed as an empty string. Caching is off both on disk and in memory,
            // so the logo is fetched each time the tile is bound, and the default head image shows
            // while it loads and on error.
            Glide.with(this@ClientListActivity.context).load(AppUtils.getImgUrl(item.logo ?: ""))
                .centerCrop().apply {
                    diskCacheStrategy(DiskCacheStrategy.NONE)
                    skipMemoryCache(true)
                    placeholder(R.mipmap.defalut_phead)
                    error(R.mipmap.defalut_phead)
                }.into(holder.getView(R.id.image) as ImageView)
            val root = holder.getView(R.id.root) as ConstraintLayout
            root.setOnClickListener {
                CustomerDetailDialog(item).show()
            }
        }

    }

    /**
     * Read-only popup for one client that shows the contact person, contact number and punch
     * radius together with a Google map.
     */
    inner class CustomerDetailDialog(customer: ClientDetails) :
        BaseDialog<CustomerDetailDialog>(context) {

        private var customer: ClientDetails? = customer

        init {
            // Touching outside does not close the dialog, so only the OK button does.
            setCanceledOnTouchOutside(false)
        }

        private var mGoogleMap: GoogleMap? = null

        var inflate: View? = null
        /**
         * Sets the width to 85% of the screen and sets the enter and exit animations, then
         * inflates the layout only once and returns the same view on later calls.
         */
        override fun onCreateView(): View? {
            widthScale(0.85f)
            showAnim(BounceTopEnter())
            dismissAnim(SlideBottomExit())
            if (inflate == null) {
                inflate =
                    View.inflate(context, R.layout.dialog_customer_details, LinearLayout(context))
            }
            return inflate!!
        }

        override fun setUiBeforShow() {
            // The map fragment is looked up in the activity's fragment manager. The cast fails if
            // no fragment has that id.
            val mapFragment = supportFragmentManager.findFragmentById(R.id.mMapView) as SupportMapFragment
            // The fields and the OK button are set only inside this callback, so until the map is
            // ready the fields stay empty and OK does nothing.
            mapFragment.getMapAsync { googleMap ->
                mGoogleMap = googleMap
                try {
                    // Throws SecurityException without location permission, and it is caught so
                    // the fields below still get filled.
                    googleMap.isMyLocationEnabled = true
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
                customer?.let {
                    inflate?.let { view ->
                        view.findViewById<EditText>(R.id.contactPersonEditText).setText(it.contact_person)
                        view.findViewById<EditText>(R.id.portEditText).setText(it.contact_no)
                        // punch_radius is shown in its string form.
                        view.findViewById<EditText>(R.id.punchAllowedEdit).setText(it.punch_radius.toString())

                        inflate?.findViewById<Button>(R.id.okButton)?.setOnClickListener { dismiss() }
                    }
                }
            }
        }

        /**
         * Removes the map fragment when the dialog leaves the window, so a later lookup of
         * R.id.mMapView does not return this one.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            var mapFragment = supportFragmentManager.findFragmentById(R.id.mMapView)
            if (mapFragment != null) {
                supportFragmentManager.beginTransaction().apply {
                    remove(mapFragment)
                    commit()
                }
            }
        }
    }
}
