package com.quanetia.easytimepro.activity.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import e.b.a.g_2;
import e.b.a.n.i.b;
import e.f.b.f_2;

import j.i0.e_2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import l.a.e.l_2;

import e.i.a.a.c.c_2;

/**
 * Paged, searchable grid of employees from the "schedule_employee" SOAP call; tapping one opens
 * the planner detail for that employee.
 */
public final class ScheduleEmployeeListActivity extends BaseActivity {

    public static final Companion Companion = new Companion();
    private ScheduleEmployeeAdapter scheduleEmployeeAdapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never replaced.
     */
    private final ArrayList<ScheduleEmployeeResponse> listContact = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        initView();
        getData(true, "");

    }

    private void getData(boolean bool, String search) {
        SoapParams soapParams = new SoapParams();
        soapParams.put("search_item", search);
        soapParams.put("page_num", getPageNum());
        // The endpoint is the stored IPAddress with the path appended directly, so the stored
        // value must already carry scheme, host and trailing slash.
        SoapUtil.Companion.getInstance(getContext()).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppOutDoorManagement/soap", "schedule_employee", soapParams, bool, null, new SoapClient.ISoapUtilCallback() {
            @Override
            public void onFailure(Exception e, String msg) {
                // The exception may be null; failures are only logged and the user sees no
                // message.
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish(String msg, String code) {
                // Exceptions from the refresh layout are logged and swallowed so this callback
                // never throws.
                try {
                    ((TwinklingRefreshLayout) findViewById(R.id.refresh_contact)).r();
                    ((TwinklingRefreshLayout) findViewById(R.id.refresh_contact)).s();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(Object response, l_2 responseInfo, String result) {
                // Every successful response replaces the whole list, including load-more pages, so
                // the grid shows only the latest page.
                listContact.clear();

                f_2 gson = new f_2();
                // The anonymous subclass keeps the generic element type, which erasure would drop
                // from a plain List class.
                Type type = new e.f.b.z.a<List<ScheduleEmployeeResponse>>() {
                }.getType();
                List<ScheduleEmployeeResponse> posts = gson.j(String.valueOf(response), type);
                listContact.addAll(posts);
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
                refresh.u();
            }
        });
        ((RecyclerView) findViewById(R.id.rlv_contact)).setLayoutManager(new GridLayoutManager(getContext(), 3));
        scheduleEmployeeAdapter = new ScheduleEmployeeAdapter(getContext(), R.layout.item_schedule_employee, listContact);
        ((RecyclerView) findViewById(R.id.rlv_contact)).setAdapter(scheduleEmployeeAdapter);

        ((TwinklingRefreshLayout) findViewById(R.id.refresh_contact))
                .setOnRefreshListener(new RefreshListenerAdapter() {

                    @Override
                    public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                        super.onLoadMore(refreshLayout);
                        // Load-more moves to the next page; refresh and any text change reset to
                        // page 1.
                        setPageNum(getPageNum() + 1);
                        // Blank search text is sent as an empty string.
                        getData(false, (e_2.g(e_2.X(etSearchContact.getText())) ? "" : e_2.X(etSearchContact.getText()).toString()));


                    }

                    @Override
                    public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                        super.onRefresh(refreshLayout);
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
                setPageNum(1);
                // Every keystroke sends a new request with the current text.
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

    private final class ScheduleEmployeeAdapter extends e.i.a.a.a<ScheduleEmployeeResponse> {
        public ScheduleEmployeeAdapter(Context context, int layoutId, List<ScheduleEmployeeResponse> datas) {
            super(context, layoutId, datas);

        }

        @Override
        protected void convert(c_2 holder, final ScheduleEmployeeResponse item, int position) {
            RoundedImageView imageView = (RoundedImageView) holder.H(R.id.shimage);
            // Square cell side = (screen width - 40dp) / 3. On a 1080 px screen at density 3, 40dp
            // is 120 px, so (1080 - 120) / 3 = 320 px, with a corner radius of 32.
            int widthofScreen = (AppUtils.INSTANCE.getScreenWidth(ScheduleEmployeeListActivity.this.getContext()) - AppUtils.dp2px(ScheduleEmployeeListActivity.this.getContext(), 40)) / 3;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthofScreen, widthofScreen);
            imageView.setCornerRadius(widthofScreen / 10);

            imageView.setLayoutParams(params);

            e.b.a.a thumbnailRequest = g_2
                    .t(ScheduleEmployeeListActivity.this.getContext())
                    .l(AppUtils.INSTANCE.getImgUrl(item.getPhoto() == null ? "" : item.getPhoto()))
                    .K();
            thumbnailRequest.C(b.NONE);
            thumbnailRequest.I(true);
            thumbnailRequest.G(R.mipmap.defalut_phead);
            thumbnailRequest.D(R.mipmap.defalut_phead);
            thumbnailRequest.p(imageView);
            holder.I(R.id.textHeading, item.getEmployee_name());
            ((LinearLayout) holder.H(R.id.root)).setOnClickListener(v -> startActivity(SchedulePlannerEmployeeDetailActivity.Companion.newIntent(ScheduleEmployeeListActivity.this.getContext(), item, false)));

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
