/*
 * Shows a searchable, paged three-column grid of employees fetched over SOAP, and opens an
 * employee's schedule detail when a cell is tapped. Every reload goes through getData. It sends
 * the search text and the page number held by the base class to the schedule_employee operation.
 * On success it parses the reply as a JSON array into employeeList, the list the adapter displays.
 * Typing and pull-to-refresh reset the page to 1 so the reply replaces the list, while load-more
 * advances the page so the reply is appended. requestCount stops older replies from changing the
 * list.
 */
package com.quanetia.easytimepro.activity.outdoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapParams;
import com.quanetia.easytimepro.utils.soap.SoapUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import kotlin.text.StringsKt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public final class ScheduleEmployeeListActivity extends BaseActivity {

    /**
     * Holds the static newIntent factory; the outer static newIntent only forwards to it.
     */
    public static final Companion Companion = new Companion();
    private ScheduleEmployeeAdapter scheduleEmployeeAdapter;
    /**
     * The adapter is built on this same instance, so changes made here appear once
     * notifyDataSetChanged runs.
     */
    private final ArrayList<ScheduleEmployeeResponse> employeeList = new ArrayList<>();
    /**
     * Counts the requests sent, so only the reply to the latest one fills the grid.
     */
    private int requestCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        initView();
        // The first load sends an empty search and shows the loading indicator; every later load
        // passes false.
        getData(true, "");

    }

    private void getData(boolean showLoading, String search) {
        SoapParams soapParams = new SoapParams();
        soapParams.put("search_item", search);
        soapParams.put("page_num", getPageNum());
        // Increments before sending and captures the value for the callback. For example, after
        // two keystrokes requests 1 and 2 are in flight, and a late reply to 1 sees requestCount 2
        // and is dropped.
        final int request = ++requestCount;
        // The endpoint URL is the stored IPAddress preference with the service path appended
        // directly, with no separator added between them.
        SoapUtil.Companion.getInstance(getContext()).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap", "schedule_employee", soapParams, showLoading, null, new SoapClient.ISoapUtilCallback() {
            @Override
            public void onFailure(Exception e, String code) {
                // Failures are only logged, and the list keeps its current contents.
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish(String code, String message) {
                // Stops both the refresh and load-more indicators whichever way the call ended;
                // errors from the layout are caught so they cannot escape the callback.
                try {
                    ((TwinklingRefreshLayout) findViewById(R.id.refresh_contact)).finishRefreshing();
                    ((TwinklingRefreshLayout) findViewById(R.id.refresh_contact)).finishLoadmore();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(Object result, SoapSerializationEnvelope envelope, String message) {
                // A reply to an older search text that arrives after a newer request is dropped.
                if (request != requestCount) {
                    return;
                }
                // Page 1 replaces the list and later pages are added to its end.
                if (getPageNum() == 1) {
                    employeeList.clear();
                }

                Gson gson = new Gson();
                Type type = new TypeToken<List<ScheduleEmployeeResponse>>() {
                }.getType();
                // The reply is read through its string form and parsed as a JSON array of
                // ScheduleEmployeeResponse.
                List<ScheduleEmployeeResponse> employees = gson.fromJson(String.valueOf(result), type);
                employeeList.addAll(employees);
                if (scheduleEmployeeAdapter != null) {
                    scheduleEmployeeAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    private void initView() {
        changeTitle("Select Employee");

        final EditText etSearchContact = findViewById(R.id.et_search_contact);
        etSearchContact.setHint("Search by employee name or ID");
        initBaseBackView();
        initBaseRefreshView();
        findViewById(R.id.refresh).setOnClickListener(v -> {

            TwinklingRefreshLayout refresh =
                    findViewById(R.id.refresh_contact);
            if (refresh != null) {
                refresh.startRefresh();
            }
        });
        ((RecyclerView) findViewById(R.id.rlv_contact)).setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The adapter keeps a reference to employeeList, which getData fills in place.
        scheduleEmployeeAdapter = new ScheduleEmployeeAdapter(getContext(), R.layout.item_schedule_employee, employeeList);
        ((RecyclerView) findViewById(R.id.rlv_contact)).setAdapter(scheduleEmployeeAdapter);

        ((TwinklingRefreshLayout) findViewById(R.id.refresh_contact))
                .setOnRefreshListener(new RefreshListenerAdapter() {

                    @Override
                    public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                        super.onLoadMore(refreshLayout);
                        // Advancing the page makes the next reply append to the list instead of
                        // replacing it.
                        setPageNum(getPageNum() + 1);
                        // Blank or padded search text is trimmed, and text of only spaces is sent
                        // as an empty string; refresh and typing send the text unchanged.
                        getData(false, (StringsKt.isBlank(StringsKt.trim(etSearchContact.getText())) ? "" : StringsKt.trim(etSearchContact.getText()).toString()));


                    }

                    @Override
                    public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                        super.onRefresh(refreshLayout);
                        // Resetting to page 1 makes the reply replace the whole list.
                        setPageNum(1);
                        getData(false, etSearchContact.getText().toString());

                    }
                });

        etSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }


            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke restarts from page 1 and sends a new request, and requestCount
                // keeps earlier replies from overwriting this one.
                setPageNum(1);
                getData(false, String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    public static final Intent newIntent(Context context) {
        return Companion.newIntent(context);
    }

    private final class ScheduleEmployeeAdapter extends CommonAdapter<ScheduleEmployeeResponse> {
        public ScheduleEmployeeAdapter(Context context, int layoutId, List<ScheduleEmployeeResponse> datas) {
            super(context, layoutId, datas);

        }

        @Override
        protected void convert(ViewHolder holder, final ScheduleEmployeeResponse item, int position) {
            RoundedImageView imageView = holder.getView(R.id.shimage);
            // Three cells share the screen width minus AppUtils.dp2px of 40, using integer
            // division. For example, 1080 px wide with 120 px taken off gives (1080 - 120) / 3 =
            // 320 px square cells, with a corner radius of 32 px.
            int cellWidth = (AppUtils.INSTANCE.getScreenWidth(ScheduleEmployeeListActivity.this.getContext()) - AppUtils.dp2px(ScheduleEmployeeListActivity.this.getContext(), 40)) / 3;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellWidth);
            imageView.setCornerRadius(cellWidth / 10);

            imageView.setLayoutParams(params);

            RequestBuilder<Drawable> thumbnailRequest = Glide
                    .with(ScheduleEmployeeListActivity.this.getContext())
                    .load(AppUtils.INSTANCE.getImgUrl(item.getPhoto() == null ? "" : item.getPhoto()))
                    .centerCrop();
            thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
            thumbnailRequest.skipMemoryCache(true);
            thumbnailRequest.placeholder(R.mipmap.defalut_phead);
            thumbnailRequest.error(R.mipmap.defalut_phead);
            thumbnailRequest.into(imageView);
            holder.setText(R.id.textHeading, item.getEmployee_name());
            // The tapped item is handed to the detail screen, together with false.
            holder.getView(R.id.root).setOnClickListener(v -> startActivity(SchedulePlannerEmployeeDetailActivity.Companion.newIntent(ScheduleEmployeeListActivity.this.getContext(), item, false)));

        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final Intent newIntent(Context context) {
            return new Intent(context, ScheduleEmployeeListActivity.class);
        }
    }


}
