/*
 * Replacement for Android-PickerView 3.x's TimePickerView and its Builder (the library is not
 * served by any registry), written from the app's calls: wheels for year, month, day, hour,
 * minute and second (setType picks which are shown), kept within setRangDate and starting at
 * setDate; returnData() hands the chosen time to the OnTimeSelectListener. Custom layouts hold
 * the wheels as com.bigkoo.pickerview.lib.WheelView with the ids year, month, day, hour, min and
 * second (see BasePickerView).
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.view.BasePickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerView extends BasePickerView {
    private static final String[] WHEEL_IDS = {"year", "month", "day", "hour", "min", "second"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final OnTimeSelectListener timeSelectListener;
    private final WheelView[] wheels = new WheelView[6];
    /** The chosen time, range start and range end as the Calendar values of FIELDS. */
    private final int[] values;
    private final int[] start;
    private final int[] end;
    /** The value of each wheel's first item. */
    private final int[] mins = new int[6];

    private TimePickerView(Builder builder) {
        super(builder.context, builder.isDialog, builder.outSideCancelable, builder.gravity);
        timeSelectListener = builder.timeSelectListener;
        Calendar from = builder.startDate != null ? builder.startDate : new GregorianCalendar(1900, 0, 1);
        Calendar to = builder.endDate != null ? builder.endDate : new GregorianCalendar(2100, 11, 31, 23, 59, 59);
        Calendar date = builder.date != null ? builder.date : Calendar.getInstance();
        if (date.before(from)) {
            date = from;
        } else if (date.after(to)) {
            date = to;
        }
        start = valuesOf(from);
        end = valuesOf(to);
        values = valuesOf(date);

        setContentView(builder.layoutRes, builder.customListener, WHEEL_IDS);
        for (int i = 0; i < 6; i++) {
            WheelView wheel = findWheel(WHEEL_IDS[i]);
            wheels[i] = wheel;
            if (wheel == null) {
                continue;
            }
            wheel.setVisibility(builder.type[i] ? View.VISIBLE : View.GONE);
            if (builder.labels != null) {
                wheel.setLabel(builder.labels[i]);
            }
            if (builder.dividerColor != null) {
                wheel.setDividerColor(builder.dividerColor);
            }
            final int field = i;
            wheel.setOnItemSelectedListener(index -> {
                values[field] = mins[field] + index;
                refresh(field + 1);
            });
        }
        refresh(0);
    }

    private static int[] valuesOf(Calendar calendar) {
        int[] result = new int[6];
        for (int i = 0; i < 6; i++) {
            result[i] = calendar.get(FIELDS[i]);
        }
        return result;
    }

    /** Limits wheels from..5 to the range, given the values of the wheels before them. */
    private void refresh(int from) {
        for (int i = from; i < 6; i++) {
            boolean atStart = true;
            boolean atEnd = true;
            for (int j = 0; j < i; j++) {
                atStart &= values[j] == start[j];
                atEnd &= values[j] == end[j];
            }
            int min = atStart ? start[i] : (FIELDS[i] == Calendar.DAY_OF_MONTH ? 1 : 0);
            int max = atEnd ? end[i] : highest(i);
            if (max < min) {
                max = min;
            }
            values[i] = Math.max(min, Math.min(max, values[i]));
            mins[i] = min;
            if (wheels[i] != null) {
                // Months are shown from 1, Calendar counts them from 0.
                int shown = FIELDS[i] == Calendar.MONTH ? 1 : 0;
                wheels[i].setAdapter(new NumericWheelAdapter(min + shown, max + shown));
                wheels[i].setCurrentItem(values[i] - min);
            }
        }
    }

    private int highest(int i) {
        switch (FIELDS[i]) {
            case Calendar.MONTH:
                return 11;
            case Calendar.DAY_OF_MONTH:
                return new GregorianCalendar(values[0], values[1], 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            case Calendar.HOUR_OF_DAY:
                return 23;
            default:
                return 59;
        }
    }

    public void returnData() {
        // Each wheel counts with the item nearest its centre (also one still moving, or one set
        // by setCurrentItem, which tells no listener); then the range is applied to them all.
        for (int i = 0; i < 6; i++) {
            if (wheels[i] != null) {
                values[i] = mins[i] + wheels[i].getCurrentItem();
            }
        }
        refresh(0);
        if (timeSelectListener != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(values[0], values[1], values[2], values[3], values[4], values[5]);
            timeSelectListener.onTimeSelect(calendar.getTime(), null);
        }
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener timeSelectListener;
        private boolean outSideCancelable = true;
        private int gravity = Gravity.CENTER;
        private boolean isDialog;
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private int layoutRes;
        private CustomListener customListener;
        private boolean[] type = {true, true, true, true, true, true};
        private String[] labels;
        private Integer dividerColor;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.timeSelectListener = listener;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        /** Where the dialog sits on the screen (isDialog only). */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder isDialog(boolean isDialog) {
            this.isDialog = isDialog;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            this.layoutRes = res;
            this.customListener = customListener;
            return this;
        }

        /** Which of year, month, day, hours, minutes, seconds have a wheel. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /** Text shown after the centre item of each wheel, in the order of setType. */
        public Builder setLabel(String label_year, String label_month, String label_day,
                                String label_hours, String label_mins, String label_seconds) {
            labels = new String[]{label_year, label_month, label_day, label_hours, label_mins, label_seconds};
            return this;
        }

        public Builder setDividerColor(int dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
