/*
 * The activity builds a report request from a date range, search text, chosen fields, department
 * and area, sends it as a SOAP "display" call, and opens the returned address in a web view. On
 * creation it fetches the selectable fields through a "fields" call and puts every one of them
 * into the request by default. Two modes (reportType 1 and any other value) switch between two
 * input panels, but they share the same request fields. Department and area choices arrive as
 * EventBus MessageEvents while the activity is registered, from onStart to onDestroy. SelectDialog
 * and SelectAdapter share listSelect with the activity and write the chosen fields back into it.
 */
package com.quanetia.easytimepro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.TimePickerView;
import com.flyco.dialog.widget.base.BottomBaseDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.bean.QueryInfoM;
import com.quanetia.easytimepro.share.MessageEvent;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.TimeUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapParams;
import com.quanetia.easytimepro.utils.soap.SoapUtil;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request value lives in these fields and getReport reads them at send time, so whatever the
 * last picker, dialog, event or key press stored is what goes out.
 */
public final class ReportActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created inside SelectDialog.onCreateView, so it stays null until the dialog is first shown;
     * every notify call checks for null.
     */
    private SelectAdapter selectAdapter;
    /**
     * Epoch seconds sent as "start" and "end"; they start as the first day of the current month
     * (from TimeUtils) and the moment onCreate runs (millis / 1000).
     */
    private long startSeconds, endSeconds;
    /**
     * Sent as "search"; set by the Enter key, the View report button and the mode tabs.
     */
    private String strSearch = "";
    private TextView mTvTypeMr, mTvFieldSr;
    /**
     * Date text from the last confirmed picker; empty until a date is picked.
     */
    private String strStartTime = "", strEndTime = "";
    private TimePickerView pickView;
    private SelectDialog selectDialog;
    /**
     * Shared list: the fields callback fills it, SelectAdapter draws it, row taps flip isSelect on
     * its items, and the dialog's submit button reads those flags.
     */
    private final List<QueryInfoM> listSelect = new ArrayList<>();
    /**
     * Comma-joined field ids sent as "field", with the matching names shown in both field labels;
     * ids 3 and 7 give "3,7".
     */
    private String strField = "", strFieldName = "";
    /**
     * Department value sent with the request, with its display name; both are set only by
     * onDepartmentEvent and stay empty until then.
     */
    private String strDepartment = "", strDepartmentName = "";
    /**
     * Area value and display name, set only by onAreaEvent and empty until then.
     */
    private String strArea = "", strAreaName = "";
    /**
     * 1 shows the mr panel; rb_sr sets 2, which shows the sr panel.
     */
    private int reportType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        changeTitle(getResources().getString(R.string.Reports));
        initBaseMenuView();

        ((TextView) findViewById(R.id.startTimeReport)).setText(TimeUtils.Companion.getFirstDayOfMonth());

        ((TextView) findViewById(R.id.tv_time2_mr)).setText(TimeUtils.Companion.getNowTime(TimeUtils.Companion.getDateFormat()));

        ((TextView) findViewById(R.id.tv_time1_sr)).setText(TimeUtils.Companion.getFirstDayOfMonth());

        ((TextView) findViewById(R.id.tv_time2_sr)).setText(TimeUtils.Companion.getNowTime(TimeUtils.Companion.getDateFormat()));

        mTvTypeMr = findViewById(R.id.tv_type_mr);
        mTvFieldSr = findViewById(R.id.tv_field_sr);
        // Kept in seconds to match the labels set just above: first day of the month, and now.
        startSeconds = TimeUtils.Companion.getFirstDayOfMonthL();
        endSeconds = System.currentTimeMillis() / 1000;

        // Enter on key down with text hides the keyboard, stores the text and sends the report at
        // once; empty text shows a hint toast and sends nothing. Every branch returns false, so
        // the key event still reaches the EditText.
        findViewById(R.id.et_search_mr).setOnKeyListener((view, keyCode, keyEvent) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                String searchText = ((EditText) findViewById(R.id.et_search_mr)).getText().toString().trim();
                if (TextUtils.isEmpty(searchText)) {
                    AppUtils.showToast(this, getResources().getString(R.string.SearchHintReport));
                    return false;
                }
                Companion.hideSoftInput(this, findViewById(R.id.et_search_mr));
                strSearch = searchText;
                getReport();
            }
            return false;
        });

        // Asynchronous request for the field list, sent to the stored "IPAddress" preference with
        // "BioTimeAppReport/soap" appended; a failure only prints the stack trace, so strField
        // stays empty and the labels keep their text.
        SoapUtil.Companion.getInstance(this).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppReport/soap", "fields", null, true, null, new SoapClient.ISoapUtilCallback() {
            @Override
            public void onFailure(Exception ex, String error) {
                if (ex != null) ex.printStackTrace();
            }

            @Override
            public void onSuccess(Object data, SoapSerializationEnvelope response, String msg) {
                LogUtil.d(getTAG(), "fields data " + data);
                // Clearing first makes a repeated callback replace the list instead of appending
                // to it; Gson reads the string form of data as a JSON array of QueryInfoM.
                listSelect.clear();
                List<QueryInfoM> fields = new Gson().fromJson(String.valueOf(data), new TypeToken<List<QueryInfoM>>() {
                }.getType());

                listSelect.addAll(fields);

                if (selectAdapter != null) selectAdapter.notifyDataSetChanged();
                // Joins every fetched field whether or not it is selected, so until the dialog is
                // submitted the request names all fields.
                StringBuilder sbId = new StringBuilder();
                StringBuilder sbName = new StringBuilder();
                for (int i = 0; i < listSelect.size(); i++) {
                    sbId.append(listSelect.get(i).getField()).append(",");
                    sbName.append(listSelect.get(i).getField_name()).append(",");
                }

                // With no fields both strings stay empty and the trailing-comma cut below is
                // skipped; with ids 3 and 7 the builder holds "3,7," and the cut leaves "3,7".
                strField = sbId.toString().trim();
                strFieldName = sbName.toString().trim();

                // drop the trailing comma
                if (!TextUtils.isEmpty(strFieldName) && strFieldName.length() > 1) {
                    strFieldName = strFieldName.substring(0, strFieldName.length() - 1);
                }

                if (!TextUtils.isEmpty(strField) && strField.length() > 1) {
                    strField = strField.substring(0, strField.length() - 1);
                }

                ((TextView) findViewById(R.id.tv_type_mr)).setText(strFieldName);
                ((TextView) findViewById(R.id.tv_field_sr)).setText(strFieldName);

                LogUtil.d(listSelect.size() + "");

            }

            @Override
            public void onFinish(String code, String msg) {
            }
        });

        // Registers the activity as the click handler for the mode tabs, the mr date rows, the
        // View report button and the department and area controls.
        findViewById(R.id.rb_mr).setOnClickListener(this);
        findViewById(R.id.rb_sr).setOnClickListener(this);
        findViewById(R.id.lay_time1_mr).setOnClickListener(this);
        findViewById(R.id.lay_time2_mr).setOnClickListener(this);
        findViewById(R.id.bt_view_report).setOnClickListener(this);
        findViewById(R.id.tv_depart_sr).setOnClickListener(this);
        findViewById(R.id.tv_ar_sr).setOnClickListener(this);
        findViewById(R.id.img_dep).setOnClickListener(this);
        findViewById(R.id.lay_dep).setOnClickListener(this);
        findViewById(R.id.img_ar).setOnClickListener(this);
        findViewById(R.id.lay_aria).setOnClickListener(this);
    }

    /**
     * Shows the panel and underline that match reportType; the hidden underline is INVISIBLE
     * rather than GONE, so it keeps its space and the tabs do not shift.
     */
    private void initSelect() {
        if (reportType == 1) {
            findViewById(R.id.lay_mr).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_sr).setVisibility(View.GONE);
            findViewById(R.id.line_mr).setVisibility(View.VISIBLE);
            findViewById(R.id.line_sr).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.lay_mr).setVisibility(View.GONE);
            findViewById(R.id.lay_sr).setVisibility(View.VISIBLE);
            findViewById(R.id.line_mr).setVisibility(View.INVISIBLE);
            findViewById(R.id.line_sr).setVisibility(View.VISIBLE);
        }
    }

    // type 1 picks the start date, any other value the end date
    private void showTimeSelect(final int type) {
        // The picker always opens on today, not on the date picked last time.
        final Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        String strYear = TimeUtils.Companion.getNowTime("yyyy");
        // Calendar months start at 0, so this is January 1; for current year Y the picker allows
        // Y-5 through Y+100.
        startDate.set(Integer.parseInt(strYear) - 5, 0, 1);
        endDate.set(Integer.parseInt(strYear) + 100, 0, 1);

        // This callback runs only when returnData is called from the OK button; it stores seconds
        // and formatted text but leaves the labels alone, and the OK handler below writes them.
        TimePickerView.Builder pickerBuilder = new TimePickerView.Builder(getContext(), (date, v) -> {
            if (type == 1) {
                // Stored in seconds to match endSeconds and the request parameters.
                startSeconds = date.getTime() / 1000;
                strStartTime = TimeUtils.Companion.getTimeOnlyDate(date);
            } else {
                endSeconds = date.getTime() / 1000;
                strEndTime = TimeUtils.Companion.getTimeOnlyDate(date);
            }
            LogUtil.d(getTAG(), date.getTime() + "");
        });

        pickerBuilder.setOutSideCancelable(false);
        pickerBuilder.setGravity(Gravity.CENTER);
        pickerBuilder.isDialog(false);
        pickerBuilder.setDate(selectedDate);
        pickerBuilder.setRangDate(startDate, endDate);
        // Custom picker layout: cancel only dismisses, so the stored seconds and text stay as they
        // were.
        pickerBuilder.setLayoutRes(R.layout.dialog_timeselect, v -> {
            LinearLayout laySplit = v.findViewById(R.id.lay_split);
            FrameLayout layCancel = v.findViewById(R.id.lay_cancle_dialog);
            FrameLayout layOk = v.findViewById(R.id.lay_ok_dialog);

            laySplit.setVisibility(View.GONE);

            layCancel.setOnClickListener(view -> {
                if (pickView != null) pickView.dismiss();
            });
            // returnData must run first, because it fires the selection callback that sets
            // strStartTime or strEndTime, which the label update below reads.
            layOk.setOnClickListener(view -> {
                if (pickView != null) {
                    pickView.returnData();
                }
                if (pickView != null) pickView.dismiss();

                // The label chosen depends on both mode and type, but startSeconds and endSeconds
                // are shared, so a date picked in one mode also applies in the other while that
                // mode's label keeps its older text.
                if (reportType == 1) {
                    if (type == 1) {
                        TextView tvStart = findViewById(R.id.startTimeReport);
                        if (tvStart != null) tvStart.setText(strStartTime);
                    } else {
                        TextView tvEnd = findViewById(R.id.tv_time2_mr);
                        if (tvEnd != null) tvEnd.setText(strEndTime);
                    }
                } else {
                    if (type == 1) {
                        TextView tvStart = findViewById(R.id.tv_time1_sr);
                        if (tvStart != null) tvStart.setText(strStartTime);
                    } else {
                        TextView tvEnd = findViewById(R.id.tv_time2_sr);
                        if (tvEnd != null) tvEnd.setText(strEndTime);
                    }
                }

            });
        });

        // Only the year, month and day wheels are shown, with empty unit labels.
        pickerBuilder.setType(new boolean[]{true, true, true, false, false, false});
        pickerBuilder.setLabel("", "", "", "", "", "");
        pickerBuilder.setDividerColor(Color.parseColor("#ECECEC"));

        // Each call builds a new picker and replaces pickView, which the OK and cancel handlers
        // read, so they always act on the newest picker.
        pickView = pickerBuilder.build();

        if (pickView != null) pickView.show();
    }

    /**
     * Department and area controls open list activities; the choice made there comes back through
     * the EventBus handlers below, not through a result.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.tv_depart_sr:
            case R.id.img_dep:
            case R.id.lay_dep:
                intent = new Intent(getContext(), DepartmentListActivity.class);
                startActivity(intent);
                break;
            case R.id.img_ar:
            case R.id.tv_ar_sr:
            case R.id.lay_aria:
                intent = new Intent(getContext(), AreaListActivity.class);
                startActivity(intent);
                break;
            case R.id.rb_mr:
                // The search box is cleared and strSearch is set to the stored work number.
                // Enter-key searches, like the View report button,
                // overwrite it with the box text.
                reportType = 1;
                initSelect();
                ((EditText) findViewById(R.id.et_search_mr)).setText("");
                // The stored work number is read under the key "UserWrokNo" exactly as written.
                strSearch = PreferencesUtils.getString("UserWrokNo");
                break;
            // Clearing strSearch here lasts only until the next Enter or View report press, since
            // both read the search box.
            case R.id.rb_sr:
                reportType = 2;
                strSearch = "";
                initSelect();
                break;
            case R.id.lay_type_mr:
            case R.id.lay_field_sr:
                // The dialog is built once and reused; its view and adapter are created on first
                // show.
                if (selectDialog == null) {
                    selectDialog = new SelectDialog(getContext());
                }
                if (selectDialog != null) selectDialog.show();
                break;
            case R.id.lay_time1_mr:
            case R.id.lay_time1_sr:
                showTimeSelect(1);
                break;
            case R.id.lay_time2_mr:
            case R.id.lay_time2_sr:
                showTimeSelect(2);
                break;
            // Unlike the Enter-key path, this reads the box even when it is empty, so an empty
            // search can be sent.
            case R.id.bt_view_report:
                strSearch = ((EditText) findViewById(R.id.et_search_mr)).getText().toString().trim();
                getReport();
                break;
        }
    }

    /**
     * Handles the same actions as onClick for the View report button, field dialog, date rows,
     * area and department, without the mode tabs or the image and layout aliases.
     */
    public final void onViewClicked(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.bt_view_report:
                strSearch = ((EditText) findViewById(R.id.et_search_mr)).getText().toString().trim();
                getReport();
                break;
            case R.id.lay_type_mr:
            case R.id.lay_field_sr:
                if (selectDialog == null) {
                    selectDialog = new SelectDialog(getContext());
                }
                if (selectDialog != null) selectDialog.show();
                break;
            case R.id.lay_time1_mr:
            case R.id.lay_time1_sr:
                showTimeSelect(1);
                break;
            case R.id.lay_time2_mr:
            case R.id.lay_time2_sr:
                showTimeSelect(2);
                break;
            case R.id.tv_ar_sr:
                intent = new Intent(getContext(), AreaListActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_depart_sr:
                intent = new Intent(getContext(), DepartmentListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Pairs with the registration in onStart; staying registered while stopped lets events arrive
     * while a list activity covers this one.
     */
    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Both subscribers take MessageEvent, so EventBus hands every MessageEvent to both and only
     * the name check tells them apart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDepartmentEvent(MessageEvent message) {
        LogUtil.d(getTAG(), " onEventBus Report com.quanetia.easytimepro.activity =>  " + message.getName());
        String name = message.getName();
        if (TextUtils.isEmpty(name)) return;
        if (name.equals("DM_ID")) {
            // text1 is kept as the department value sent in the request, and text2 as
            // the label text. An empty name puts the label back to the select prompt.
            strDepartment = message.getText1();
            strDepartmentName = message.getText2();
            LogUtil.d(strDepartment);
            LogUtil.d("strDepartmentName :: " + strDepartmentName);
            if (strDepartmentName.isEmpty()) {
                ((TextView) findViewById(R.id.tv_depart_sr)).setText(getContext().getString(R.string.select_dep));
            } else {
                ((TextView) findViewById(R.id.tv_depart_sr)).setText(strDepartmentName);
            }
        }
    }

    /**
     * Receives the same events as onDepartmentEvent and acts only on the name "AR_ID".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAreaEvent(MessageEvent message) {
        LogUtil.d(getTAG(), " onEventBus Report com.quanetia.easytimepro.activity =>  " + message.getName());
        String name = message.getName();
        if (TextUtils.isEmpty(name)) return;
        if (name.equals("AR_ID")) {

            // Same pattern as the department event: text1 goes to the request and text2
            // to the label.
            strArea = message.getText1();
            strAreaName = message.getText2();
            LogUtil.d(strArea);
            LogUtil.d("strAreaName :: " + strAreaName);
            if (strAreaName.isEmpty()) {
                ((TextView) findViewById(R.id.tv_ar_sr)).setText(getContext().getString(R.string.select_ara));
            } else {
                ((TextView) findViewById(R.id.tv_ar_sr)).setText(strAreaName);
            }

        }
    }

    /**
     * Sends all six request values; on success a non-empty "address" is appended to the stored
     * "IPImgAddress" preference and opened in BaseWebView with WebType 2, and an empty address
     * does nothing and shows no message.
     */
    private void getReport() {
        SoapParams soapParams = new SoapParams();
        soapParams.put("start", startSeconds);
        soapParams.put("end", endSeconds);
        soapParams.put("search", strSearch);
        soapParams.put("field", strField);
        soapParams.put("department", strDepartment);
        soapParams.put("area", strArea);
        SoapUtil.Companion.getInstance(this).call(PreferencesUtils.getString("IPAddress") + "BioTimeAppReport/soap", "display", soapParams, true, null, new SoapClient.ISoapUtilCallback() {
            @Override
            public void onSuccess(Object data, SoapSerializationEnvelope response, String msg) throws JSONException {
                LogUtil.d(getTAG(), "display " + data);
                // JSONObject throws if data is not a JSON object, and getString throws if
                // "address" is missing; onSuccess declares JSONException for both.
                JSONObject jsonObject = new JSONObject(String.valueOf(data));
                final String strAddress = jsonObject.getString("address");
                LogUtil.d(getTAG(), " Address =>  " + strAddress);
                if (!TextUtils.isEmpty(strAddress)) {
                    String url = PreferencesUtils.getString("IPImgAddress") + strAddress;

                    LogUtil.d(getTAG(), "Address with url " + url);
                    Intent intent = new Intent(getContext(), BaseWebView.class);
                    intent.putExtra("WebType", 2);
                    intent.putExtra("WebUrl", url);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception ex, String error) {
                if (ex != null) ex.printStackTrace();
            }

            @Override
            public void onFinish(String code, String msg) {
            }
        });
    }

    /**
     * The isRegistered guard stops a second registration on each return to the foreground, because
     * unregistering happens only in onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    /**
     * Bottom dialog listing listSelect with a check mark per row; its submit button rebuilds
     * strField and strFieldName from the selected items only.
     */
    public final class SelectDialog extends BottomBaseDialog<SelectDialog> {
        private Button mBtnSb;

        public SelectDialog(Context context) {
            super(context);
        }

        @Override
        public View onCreateView() {
            View inflate = View.inflate(getContext(), R.layout.popu_select_r, null);
            RecyclerView rlvDialog = inflate.findViewById(R.id.rlv_dialog_r);
            mBtnSb = inflate.findViewById(R.id.btn_sb);
            rlvDialog.setLayoutManager(new LinearLayoutManager(getContext()));

            // The new adapter is stored in the activity field so the fields callback and row taps
            // can refresh the same instance.
            selectAdapter = new SelectAdapter(getContext(), R.layout.item_select_r, listSelect);

            rlvDialog.setAdapter(selectAdapter);

            if (selectAdapter != null) selectAdapter.notifyDataSetChanged();

            return inflate;
        }

        @Override
        public void setUiBeforShow() {
            // Refreshing on every show picks up toggles, and a field list that arrived after the
            // dialog was created.
            if (selectAdapter != null) selectAdapter.notifyDataSetChanged();
            if (mBtnSb != null) {
                mBtnSb.setOnClickListener(view -> {
                    // Only items with isSelect set are joined, so selecting the second and third
                    // of ids 1, 2, 3 gives "2,3"; with nothing selected both strings are empty, an
                    // empty "field" is sent and the labels go blank.
                    StringBuilder sbId = new StringBuilder();
                    StringBuilder sbName = new StringBuilder();
                    for (QueryInfoM queryInfoM : listSelect) {
                        if (queryInfoM.isSelect()) {
                            sbId.append(queryInfoM.getField()).append(",");
                            sbName.append(queryInfoM.getField_name()).append(",");
                        }
                    }
                    strField = sbId.toString().trim();
                    strFieldName = sbName.toString().trim();
                    // drop the trailing comma
                    if (!TextUtils.isEmpty(strField) && strField.length() > 1) {
                        strField = strField.substring(0, strField.length() - 1);
                    }
                    if (!TextUtils.isEmpty(strFieldName) && strFieldName.length() > 1) {
                        strFieldName = strFieldName.substring(0, strFieldName.length() - 1);
                    }
                    if (mTvTypeMr != null) mTvTypeMr.setText(strFieldName);
                    if (mTvFieldSr != null) mTvFieldSr.setText(strFieldName);
                    // Dismissed only after both labels are updated, so the screen already shows
                    // the new choice when the dialog closes.
                    dismiss();
                });
            }
        }
    }

    /**
     * Draws each QueryInfoM's name with a check or plain icon based on isSelect.
     */
    private final class SelectAdapter extends CommonAdapter<QueryInfoM> {

        SelectAdapter(Context context, int layoutResId, List<QueryInfoM> data) {
            super(context, layoutResId, data);
        }

        @Override
        protected void convert(ViewHolder viewHolder, QueryInfoM queryInfoM, int position) {
            viewHolder.setText(R.id.tv_name_itemsdr, queryInfoM.getField_name());

            ((ImageView) viewHolder.getView(R.id.img_tag_itemsdr)).setImageResource(queryInfoM.isSelect() ? R.drawable.zk_check : R.mipmap.ic_action_05);

            // tapping a row toggles its selection
            viewHolder.itemView.setOnClickListener(view -> {
                // The flag is written on the shared list item, so the choice survives closing the
                // dialog and the submit button reads it; the whole list is redrawn so the icon
                // updates.
                listSelect.get(position).setSelect(!queryInfoM.isSelect());
                if (selectAdapter != null) selectAdapter.notifyDataSetChanged();
            });

        }
    }


}
