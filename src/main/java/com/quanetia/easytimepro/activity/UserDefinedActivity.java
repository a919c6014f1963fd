/*
 * Lets the user pick a time slot and hands it back as a sticky EventBus MessageEvent tagged
 * "TimeSlot", then closes. In calendar mode (type 1), tapping one day posts that day as both start
 * and end. In date mode (type 2), two pickers fill the start and end seconds, Date and label
 * fields, and the confirm button checks them before posting. initSelect swaps which of the two
 * panels is visible. showTimeSelect builds a fresh picker each time it opens and keeps it in
 * pickView so the picker's own buttons can reach it.
 */
package com.quanetia.easytimepro.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.share.MessageEvent;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.TimeUtils;
import com.quanetia.easytimepro.widget.calendarView.RobotoCalendarView;

import com.bigkoo.pickerview.TimePickerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.Date;

public final class UserDefinedActivity extends BaseActivity implements RobotoCalendarView.RobotoCalendarListener {

    /**
     * Epoch seconds of the chosen start and end; 0 means not yet chosen, which the confirm button
     * relies on.
     */
    private long startSeconds;
    private long endSeconds;
    private String strStartTime = "";
    private String strEndTime = "";
    /**
     * Set only in the picker callback, alongside the seconds fields, and compared on confirm to
     * reject an end before the start.
     */
    private Date startDate, endDate;
    /**
     * 1 shows the calendar panel and 2 the date-range panel; the mode buttons set it before
     * initSelect reads it.
     */
    private int type = 1;
    /**
     * The picker most recently built by showTimeSelect. Its dialog buttons reach it through this
     * field, which build() assigns before any button can be pressed.
     */
    private TimePickerView pickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_defined);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        changeTitle(getString(R.string.UserDefined));
        initBaseBackView();
        RobotoCalendarView calendar = findViewById(R.id.calend_ud);
        calendar.setRobotoCalendarListener(this);

        calendar.setShortWeekDays(false);
        calendar.showDateTitle(true);

        calendar.updateView();
    }

    private void initSelect() {
        // Both branches load the same views. Mode 1 gives the left icon ic_action_06 and shows the
        // calendar; mode 2 swaps the two icons and shows the date rows instead.
        if (type == 1) {
            ImageView imgLeftUd = findViewById(R.id.img_left_ud);
            imgLeftUd.setImageResource(R.mipmap.ic_action_06);
            ImageView imgRightUd = findViewById(R.id.img_right_ud);
            imgRightUd.setImageResource(R.mipmap.ic_action_07);
            LinearLayout layCalendar = findViewById(R.id.lay_calendar_ud);
            layCalendar.setVisibility(View.VISIBLE);
            LinearLayout layDate = findViewById(R.id.lay_date_ud);
            layDate.setVisibility(View.GONE);

        } else {
            ImageView imgLeftUd = findViewById(R.id.img_left_ud);
            imgLeftUd.setImageResource(R.mipmap.ic_action_07);
            ImageView imgRightUd = findViewById(R.id.img_right_ud);
            imgRightUd.setImageResource(R.mipmap.ic_action_06);
            LinearLayout layCalendar = findViewById(R.id.lay_calendar_ud);
            layCalendar.setVisibility(View.GONE);
            LinearLayout layDate = findViewById(R.id.lay_date_ud);
            layDate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDayClick(Calendar daySelectedCalendar) {
        // Dividing milliseconds by 1000 truncates to whole seconds, e.g. 1,500,000,000,999 ms
        // becomes 1,500,000,000 s. Start and end get the same instant, so a single day is sent
        // with start equal to end.
        startSeconds = daySelectedCalendar.getTime().getTime() / 1000;
        endSeconds = daySelectedCalendar.getTime().getTime() / 1000;
        // Posted sticky so that a subscriber that registers after this screen finishes still
        // receives it.
        EventBus.getDefault().postSticky(new MessageEvent("TimeSlot", startSeconds, endSeconds));
        finish();
    }

    @Override
    public void onDayLongClick(Calendar daySelectedCalendar) {

    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    /**
     * The type parameter shadows the field of the same name, so the callbacks below read which
     * picker was opened (1 for start, 2 for end), not the current mode.
     */
    private void showTimeSelect(final int type) {
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        String nowTime = TimeUtils.Companion.getNowTime("yyyy");

        // Calendar months are zero-based, so month 0 with day 1 is January 1. The range runs from
        // January 1 five years before the current year to January 1 a hundred years after it.
        startDate.set(Integer.parseInt(nowTime) - 5, 0, 1);
        endDate.set(Integer.parseInt(nowTime) + 100, 0, 1);
        TimePickerView.Builder pvTime = new TimePickerView.Builder(getContext(), (date, v) -> {

            if (type == 1) {
                this.startDate = date;
                // Only this callback fills the start fields, and it runs when returnData is called
                // from the OK button below.
                startSeconds = date.getTime() / 1000;
                strStartTime = TimeUtils.Companion.getTimeOnlyDate(date);
            } else {
                this.endDate = date;
                endSeconds = date.getTime() / 1000;
                strEndTime = TimeUtils.Companion.getTimeOnlyDate(date);
            }
            LogUtil.d(getTAG(), date.getTime() + "");
        });
        pvTime.setOutSideCancelable(false);
        pvTime.setGravity(Gravity.CENTER);
        pvTime.isDialog(false);
        pvTime.setDate(selectedDate);
        pvTime.setRangDate(startDate, endDate);
        //布局
        pvTime.setLayoutRes(R.layout.dialog_timeselect, v -> {
            v.findViewById(R.id.lay_split).setVisibility(View.GONE);
            v.findViewById(R.id.lay_cancle_dialog).setOnClickListener(cancel -> pickView.dismiss());
            v.findViewById(R.id.lay_ok_dialog).setOnClickListener(ok -> {
                // returnData must run before strStartTime or strEndTime is read, because it fires
                // the selection callback that sets them; cancel dismisses without it and leaves
                // the previous values.
                pickView.returnData();
                pickView.dismiss();
                if (type == 1) {
                    TextView tvStartTime = findViewById(R.id.tv_startTime);
                    tvStartTime.setText(strStartTime);
                } else {
                    TextView tvEndTime = findViewById(R.id.tvEndTime);
                    tvEndTime.setText(strEndTime);
                }


            });

        });

        // Shows the first three of the picker's six columns and hides the last three.
        pvTime.setType(new boolean[]{true, true, true, false, false, false});
        //单位
        pvTime.setLabel("", "", "", "", "", "");
        //分割线颜色
        pvTime.setDividerColor(Color.parseColor("#ECECEC"));
        pickView = pvTime.build();
        if (pickView != null) {
            pickView.show();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.Companion.wrap(newBase));
    }

    /**
     * The mode buttons only switch panels, the two time rows open a picker for start or end, and
     * loginButton confirms the range.
     */
    @OnClick({R.id.lay_left_ud, R.id.lay_right_ud, R.id.lay_time_start, R.id.layTimeEnd, R.id.loginButton})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.lay_left_ud:
                type = 1;
                initSelect();
                break;
            case R.id.lay_right_ud:
                type = 2;
                initSelect();
                break;
            case R.id.lay_time_start:
                showTimeSelect(1);
                break;
            case R.id.layTimeEnd:
                showTimeSelect(2);
                break;
            case R.id.loginButton:
                // Zero seconds means unset, so these checks must come first. startDate and endDate
                // are only needed past them; they are set together with startSeconds and
                // endSeconds in the picker callback, and a day click closes the screen at once.
                if (startSeconds == 0) {
                    AppUtils.showToast(getContext(), getResources().getString(R.string.NoStartTime));
                } else if (endSeconds == 0) {
                    AppUtils.showToast(getContext(), getResources().getString(R.string.NoEndTime));
                } else if (endDate.getTime() >= startDate.getTime()) {
                    EventBus.getDefault().postSticky(new MessageEvent("TimeSlot", startSeconds, endSeconds));
                    finish();
                } else {
                    AppUtils.showToast(getContext(), "End Date should be greater than Start Date");
                }
                break;
        }
    }
}
