/*
 * Shows attendance records fetched over SOAP, either the signed-in user's own rows (selectType 1)
 * or other staff (selectType 2), each in its own list and adapter on one RecyclerView. The filters
 * sent to "pull_attendance" are fields shared across callbacks: strDepartment, dateCode and the
 * startSeconds/endSeconds range. They are changed by sticky EventBus events, tab clicks and the
 * time dialog, and each change ends in startRefresh, which reloads page 1. Pull-to-refresh and
 * load-more both go through getAttendanceData, whose page number decides whether results replace
 * or extend the list. When a call finishes, the refresh spinners stop and the empty placeholder is
 * toggled.
 */
package com.quanetia.easytimepro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flyco.dialog.widget.base.BaseDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.bean.AttendanceM;
import com.quanetia.easytimepro.bean.SelectTimeM;
import com.quanetia.easytimepro.bean.StaffAttendM;
import com.quanetia.easytimepro.share.MessageEvent;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.TimeUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapParams;
import com.quanetia.easytimepro.utils.soap.SoapUtil;
import com.quanetia.easytimepro.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 打卡工作界面
 */
public final class AttendanceActivity extends BaseActivity {
    /**
     * 1 means own records, sent with the user's work number as pin, and 2 means the staff list,
     * sent with an empty pin; onViewClicked sets it and initSelect reads it.
     */
    private int selectType = 1;
    /**
     * Sent as "department"; set by a DM_ID event and cleared whenever the staff tab is chosen.
     */
    private String strDepartment = "";

    /**
     * Sent as "date"; starts at 2 and is replaced only by a non-zero code picked in the time
     * dialog.
     */
    private int dateCode = 2;
    /**
     * startSeconds and endSeconds come from a TimeSlot event and are set back to 0 whenever a
     * preset time choice is picked.
     */
    private long startSeconds;
    private long endSeconds;
    /**
     * Backing list of attendanceAdapter, changed in place so the adapter sees every update.
     */
    private final List<AttendanceM> listMyAttend = new ArrayList<>();
    private AttendanceAdapter attendanceAdapter;
    /**
     * Shared with the dialog's AdapterTime; filled by the "date" call and, in staff mode, also
     * holds the selectTimeM entry.
     */
    private final List<SelectTimeM> listTime = new ArrayList<>();
    /**
     * Built only when the dialog first creates its view, so it is still null if the "date" call
     * returns before the dialog is opened.
     */
    private TimeDialog.AdapterTime adapterTime;
    private TimeDialog timeDialog;
    /**
     * The one instance onViewClicked adds to listTime for staff mode and removes for own mode.
     */
    private SelectTimeM selectTimeM;
    /**
     * Backing list of employeeAdapter; never holds the signed-in user's own row.
     */
    private final List<StaffAttendM> listStaff = new ArrayList<>();
    private EmployeeAdapter employeeAdapter;

    /**
     * Written by time dialog clicks to show the chosen preset's name.
     */
    private TextView tvDateAttendance;
    /**
     * Assigned after the EventBus register call, so it can still be null when a sticky event
     * arrives.
     */
    private TwinklingRefreshLayout refreshAttendance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        // EventBus throws if the same subscriber registers twice, so the check guards a repeated
        // register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        changeTitle(getString(R.string.Attendacne));
        initBaseMenuView();
        initBaseRefreshView();

        // The extra "Department" choice that staff mode appends to the time list.
        selectTimeM = new SelectTimeM();
        selectTimeM.setName("Department");
        // The toolbar refresh icon is reused as the button that opens the time dialog.
        if (findViewById(R.id.refresh) != null) {
            ((ImageView) findViewById(R.id.refresh)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_31));
        }
        if (findViewById(R.id.refresh) != null) {
            findViewById(R.id.refresh).setVisibility(View.VISIBLE);
        }

        tvDateAttendance = findViewById(R.id.tv_date_attendance);

        ((RecyclerView) findViewById(R.id.rlv_attendance)).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) findViewById(R.id.rlv_attendance)).setItemAnimator(new DefaultItemAnimator());
        // Both adapters are built up front but only one is attached at a time; own records come
        // first because selectType starts at 1.
        employeeAdapter = new EmployeeAdapter(getContext(), R.layout.item_emplist, listStaff);
        attendanceAdapter = new AttendanceAdapter(getContext(), R.layout.item_attendance, listMyAttend);
        ((RecyclerView) findViewById(R.id.rlv_attendance)).setAdapter(attendanceAdapter);

        ImageView imgvRefresh = findViewById(R.id.refresh);
        if (imgvRefresh != null) {
            // The dialog is created on the first click and the same instance is shown again after
            // that.
            imgvRefresh.setOnClickListener(v -> {
                if (timeDialog == null) {
                    TimeDialog dialog = new TimeDialog(getContext());
                    dialog.show();
                    timeDialog = dialog;
                } else {
                    timeDialog.show();
                }
            });
        }

        refreshAttendance = findViewById(R.id.refresh_attendance);
        ((TwinklingRefreshLayout) findViewById(R.id.refresh_attendance)).setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page number is raised before the fetch, because onSuccess reads it to decide
                // between appending and replacing.
                setPageNum(getPageNum() + 1);
                getAttendanceData();
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Page 1 makes onSuccess clear the current list before adding the new rows.
                setPageNum(1);
                getAttendanceData();
            }
        });
        // An empty UserRole or role "1" hides the tab bar and its underlines, so the screen stays
        // in own-records mode.
        if (TextUtils.isEmpty(PreferencesUtils.getString("UserRole")) || PreferencesUtils.getString("UserRole").equals("1")) {
            findViewById(R.id.rbg_attendance).setVisibility(View.GONE);
            findViewById(R.id.line_right_attendance).setVisibility(View.GONE);
            findViewById(R.id.line_left_attendance).setVisibility(View.GONE);
        }
        // Loads the date presets for the time dialog from the server address stored in
        // preferences.
        SoapUtil.Companion.getInstance(getContext()).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppAttendance/soap", "date",
                new SoapParams(), true, null, new SoapClient.ISoapUtilCallback() {
                    @Override
                    public void onSuccess(Object data, SoapSerializationEnvelope response, String msg) {
                        LogUtil.d(getTAG(), "BioTimeAppAttendance " + data);
                        listTime.clear();
                        listTime.addAll(new Gson().fromJson(String.valueOf(data), new TypeToken<List<SelectTimeM>>(){}.getType()));
                        // If the dialog has not been opened yet there is nothing to notify; it
                        // later wraps the same filled listTime.
                        if (adapterTime != null) {
                            adapterTime.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception, String msg) {
                        if (exception != null) exception.printStackTrace();
                    }

                    @Override
                    public void onFinish(String code, String msg) {

                    }
                });
        ((TwinklingRefreshLayout) findViewById(R.id.refresh_attendance)).startRefresh();
    }

    /**
     * 初始化完成空布局
     */
    private void initEmpty(boolean empty){
        // true hides the list and shows the ll_scwu placeholder; false does the reverse.
        if (empty) {
            findViewById(R.id.rlv_attendance).setVisibility(View.GONE);
            findViewById(R.id.ll_scwu).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rlv_attendance).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_scwu).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky, so the last posted MessageEvent is also delivered as soon as onCreate registers.
     * That happens before refreshAttendance is assigned, which is why both branches return early
     * on null instead of refreshing. setContentView must stay ahead of the register call, because
     * this handler writes to tv_date_attendance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public final void onEvent(MessageEvent message) {
        // Events without a name are ignored; only "TimeSlot" and "DM_ID" are handled.
        String strTag = message.getName();
        if (TextUtils.isEmpty(strTag)) {
            return;
        }
        if (strTag.equals("TimeSlot")) {
            startSeconds = message.getL_value1();
            endSeconds = message.getL_value2();
            String strDate = "";
            // Equal bounds show one date; for example, a range of two different days shows "first
            // - last" formatted with mode 3.
            if (startSeconds == endSeconds) {
                strDate = TimeUtils.Companion.timedate(startSeconds, 3);
            } else {
                strDate = TimeUtils.Companion.timedate(startSeconds, 3) + " - " + TimeUtils.Companion.timedate(endSeconds, 3);
            }
            ((TextView) findViewById(R.id.tv_date_attendance)).setText(strDate);
            if (refreshAttendance == null) {
                return;
            }
            refreshAttendance.startRefresh();
        }

        // The department id arrives in text1 and becomes the "department" parameter of the next
        // fetch.
        if (strTag.equals("DM_ID")) {
            strDepartment = message.getText1();
            LogUtil.d(strDepartment);
            if (refreshAttendance == null) {
                return;
            }
            refreshAttendance.startRefresh();
        }

    }

    public void onViewClicked(View view) {
        // The two tab buttons fall through to initSelect; the department row and date label return
        // early, so they leave mode and list untouched.
        switch (view.getId()) {
            case R.id.rb_l_attendance:
                selectType = 1;
                // Own mode has no department filter, so the "Department" choice leaves the dialog
                // list.
                listTime.remove(selectTimeM);
                break;
            case R.id.rb_r_attendance:
                selectType = 2;
                // Switching to staff starts without a department filter.
                strDepartment = "";
                // Prevents a duplicate "Department" entry when the staff tab is tapped again.
                if (!listTime.contains(selectTimeM)) {
                    listTime.add(selectTimeM);
                }
                break;
            case R.id.lay_dm_attendance:
                //跳转选择部门--返回部门id
                startActivity(new Intent(getContext(), DepartmentListActivity.class));
                return;
            case R.id.tv_date_attendance:
                if (timeDialog == null) {
                    timeDialog = new TimeDialog(getContext());
                }
                timeDialog.show();
                return;
            default:
                return;
        }
        initSelect();
    }

    /**
     * 初始化源布局
     */
    private void initSelect() {
        // Moves the underline, shows or hides the department row and attaches the mode's adapter
        // before reloading page 1; any other value only reloads.
        switch (selectType) {
            case 1:
                findViewById(R.id.line_left_attendance).setVisibility(View.VISIBLE);
                findViewById(R.id.line_right_attendance).setVisibility(View.INVISIBLE);
                findViewById(R.id.lay_dm_attendance).setVisibility(View.GONE);
                ((RecyclerView) findViewById(R.id.rlv_attendance)).setAdapter(attendanceAdapter);
                break;
            case 2:
                findViewById(R.id.line_left_attendance).setVisibility(View.INVISIBLE);
                findViewById(R.id.line_right_attendance).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_dm_attendance).setVisibility(View.VISIBLE);
                ((RecyclerView) findViewById(R.id.rlv_attendance)).setAdapter(employeeAdapter);
                break;
        }
        ((TwinklingRefreshLayout) findViewById(R.id.refresh_attendance)).startRefresh();
    }

    private void getAttendanceData() {
        SoapParams soapParams = new SoapParams();
        soapParams.put("search_item", "");
        if (selectType == 1) {
            // The preference key is read exactly as spelled here.
            soapParams.put("pin",  PreferencesUtils.getString("UserWrokNo"));
        } else {
            soapParams.put("pin", "");
        }
        soapParams.put("department", strDepartment);
        soapParams.put("date", dateCode);
        soapParams.put("start", startSeconds);
        soapParams.put("end", endSeconds);
        soapParams.put("page_num", getPageNum());
        // Captures the mode at request time so a tab switch during the call does not send rows to
        // the wrong list.
        final int mode = selectType;
        SoapUtil.Companion.getInstance(getContext()).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppAttendance/soap", "pull_attendance",
                soapParams, false, null, new SoapClient.ISoapUtilCallback() {
                    @Override
                    public void onSuccess(Object data, SoapSerializationEnvelope response, String msg) {
                        LogUtil.d(getTAG(), "pull_attendance " + data);
                        // The result goes into the list of the mode it was asked for, even if the
                        // tab changed meanwhile. Page 1 replaces the list and later pages append.
                        if (mode == 1) {
                            if (getPageNum() == 1) {
                                listMyAttend.clear();
                            }
                            listMyAttend.addAll(new Gson().fromJson(String.valueOf(data), new TypeToken<List<AttendanceM>>() {}.getType()));
                            attendanceAdapter.notifyDataSetChanged();
                        } else {
                            // Parsed into a local list first so the user's own row can be filtered
                            // out before adding.
                            List<StaffAttendM> staffList = new Gson().fromJson(String.valueOf(data), new TypeToken<List<StaffAttendM>>() {}.getType());
                            LogUtil.d(getTAG(), "staffList " + staffList);
                            if (getPageNum() == 1) {
                                listStaff.clear();
                            }
                            for (StaffAttendM staffAttendM : staffList) {
                                // Drops only the signed-in user's own row, by their work number.
                                if (!PreferencesUtils.getString("UserWrokNo").equals(staffAttendM.getPin())) {
                                    listStaff.add(staffAttendM);
                                }
                            }
                            employeeAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception, String msg) {
                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish(String code, String msg) {
                        // Unlike onSuccess, this reads the current selectType, so the placeholder
                        // reflects the visible tab; any exception here is only printed.
                        try {
                            ((TwinklingRefreshLayout) findViewById(R.id.refresh_attendance)).finishRefreshing();
                            ((TwinklingRefreshLayout) findViewById(R.id.refresh_attendance)).finishLoadmore();
                            if (selectType == 1) {
                                // For example, a staff page 1 that returns only the user's own row
                                // leaves listStaff empty and shows the placeholder.
                                initEmpty((listMyAttend.size() == 0));
                            } else {
                                initEmpty((listStaff.size() == 0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }



    private final class AttendanceAdapter extends CommonAdapter<AttendanceM> {

        public AttendanceAdapter(Context context, int layoutId, List<AttendanceM> data) {
            super(context, layoutId, data);
        }

        @Override
        protected void convert(ViewHolder holder, AttendanceM item, int position) {
            // Each row shows weekday, date, clock-in, clock-out and total for one day of the
            // user's own attendance.
            holder.setText(R.id.tv_week_itemattend, item.getWeekday());
            holder.setText(R.id.tv_date_itemattend, TimeUtils.Companion.timedate(item.getDate(), 3));
            // A clock value of 0 is shown as " N/A "; other values go through timedate with mode
            // 2, while the date uses mode 3.
            holder.setText(R.id.tv_in_itemattend, item.getClock_in() == 0 ? " N/A " : TimeUtils.Companion.timedate(item.getClock_in(), 2));
            holder.setText(R.id.tv_out_itemattend, item.getClock_out() == 0 ? " N/A " : TimeUtils.Companion.timedate(item.getClock_out(), 2));
            holder.setText(R.id.tv_all_itemattend, item.getTotal());
        }
    }


    private final class EmployeeAdapter extends CommonAdapter<StaffAttendM> {

        public EmployeeAdapter(Context context, int layoutId, List<StaffAttendM> data) {
            super(context, layoutId, data);
        }

        @Override
        protected void convert(ViewHolder holder, StaffAttendM item, int position) {
            // Each row shows one staff member's work number, name and photo.
            holder.setText(R.id.tv_workno_iteme, item.getPin());
            holder.setText(R.id.tv_name_iteme, item.getName());
            CircleImageView imgcHead = holder.getView(R.id.imgc_head_iteme);
            String strPhotoImg = item.getPhoto();
            // Memory and disk caching are both off, so the photo is fetched on each bind; the same
            // icon stands in while loading and on error.
            Glide.with(AttendanceActivity.this.getContext()).load(AppUtils.INSTANCE.getImgUrl(strPhotoImg)).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_action_37).error(R.mipmap.ic_action_37).into(imgcHead);
            // Opens the detail screen for this staff member, passing pin, photo and name as
            // extras.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(AttendanceActivity.this.getContext(),AttendanceDetailActivity.class);
                intent.putExtra("PWorkNo", item.getPin());
                intent.putExtra("PHead", item.getPhoto());
                intent.putExtra("PName", item.getName());
                AttendanceActivity.this.getContext().startActivity(intent);
            });
        }
    }

    /**
     * 自定义打开时间弹窗
     */
    public final class TimeDialog extends BaseDialog<TimeDialog> {
        /**
         * Found in onCreateView and given its click listener in setUiBeforShow, hence the null
         * check there.
         */
        private FrameLayout mLayCloseTd;

        public TimeDialog(Context context) {
            super(context);
        }

        @Override
        public View onCreateView() {
            // Sizes the dialog to 70 percent of the screen width.
            widthScale(0.7f);
            View inflate = View.inflate(getContext(), R.layout.popu_timedialog, null);
            mLayCloseTd = inflate.findViewById(R.id.lay_close_td);
            RecyclerView rlvTd = inflate.findViewById(R.id.rlv_td);
            rlvTd.setLayoutManager(new LinearLayoutManager(getContext()));
            rlvTd.setItemAnimator(new DefaultItemAnimator());
            // Stored in the outer field so the "date" callback can notify it when presets arrive
            // later.
            adapterTime = new AdapterTime(getContext(), R.layout.item_timedialog, listTime);
            rlvTd.setAdapter(adapterTime);
            adapterTime.notifyDataSetChanged();
            return inflate;
        }

        @Override
        public void setUiBeforShow() {
            if (mLayCloseTd != null) {
                mLayCloseTd.setOnClickListener(v -> dismiss());
            }
        }

        public final class AdapterTime extends CommonAdapter<SelectTimeM> {

            public AdapterTime(Context context, int layoutId, List<SelectTimeM> data) {
                super(context, layoutId, data);
            }

            @Override
            protected void convert(ViewHolder holder, SelectTimeM item, int position) {
                holder.setText(R.id.tv_itemtd, item.getName());
                // Hides the divider under the last entry; with four entries, position 3 gets GONE.
                holder.getView(R.id.line_itemtd).setVisibility(position == (listTime.size() - 1) ? View.GONE : View.VISIBLE);
                holder.itemView.setOnClickListener(v -> {
                    // A code of 0 keeps the previous dateCode, so the "Department" entry does not
                    // change the date filter.
                    if (item.getCode() != 0) {
                        dateCode = item.getCode();
                    }
                    if (tvDateAttendance!=null){
                        tvDateAttendance.setText(item.getName());
                    }
                    // Code 1 opens UserDefinedActivity without refreshing here; the reload comes
                    // from onEvent when a TimeSlot event arrives.
                    if (item.getCode() == 1) {
                        Intent intent = new Intent(TimeDialog.this.getContext(), UserDefinedActivity.class);
                        startActivity(intent);
                    } else if ("Department".equals(item.getName()) && selectType == 2) {
                        Intent intent = new Intent(TimeDialog.this.getContext(), DepartmentListActivity.class);
                        startActivity(intent);
                    } else {
                        // A preset clears any custom range, so only dateCode selects the period
                        // for the reload.
                        startSeconds = 0;
                        endSeconds = 0;
                        if (refreshAttendance != null) {
                            refreshAttendance.startRefresh();
                        }
                    }
                    // Every branch closes the dialog after handling the click.
                    if (timeDialog != null) {
                        timeDialog.dismiss();
                    }
                });
            }
        }
    }

}
