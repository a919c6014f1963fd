/*
 * Replacement for Android-PickerView 3.x's OptionsPickerView and its Builder (the library is not
 * served by any registry), written from the app's calls: one wheel over the items of setPicker
 * (each shown by its toString), starting at setSelectOptions; returnData() hands the chosen index
 * to the OnOptionsSelectListener as options1 (option2 and options3 are 0). Custom layouts hold the
 * wheel as a com.bigkoo.pickerview.lib.WheelView with the id options1 (see BasePickerView).
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.view.BasePickerView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3, View v);
    }

    private final OnOptionsSelectListener optionsSelectListener;
    private final WheelView wheel;
    private List<? extends T> items = new ArrayList<>();
    private int option1;

    private OptionsPickerView(Builder builder) {
        super(builder.context, builder.isDialog, true, Gravity.CENTER);
        optionsSelectListener = builder.optionsSelectListener;
        setContentView(builder.layoutRes, builder.customListener, "options1");
        wheel = findWheel("options1");
    }

    /** Takes lists of subtypes too, so a Kotlin MutableList<String> fills an OptionsPickerView<Any>. */
    public void setPicker(List<? extends T> optionsItems) {
        items = optionsItems != null ? optionsItems : new ArrayList<>();
        if (wheel != null) {
            wheel.setAdapter(new ArrayWheelAdapter<>(items));
            wheel.setCurrentItem(option1);
        }
    }

    public void setSelectOptions(int option1) {
        this.option1 = option1;
        if (wheel != null) {
            wheel.setCurrentItem(option1);
        }
    }

    public void returnData() {
        if (optionsSelectListener != null) {
            int options1 = wheel != null ? wheel.getCurrentItem() : Math.max(0, Math.min(option1, items.size() - 1));
            optionsSelectListener.onOptionsSelect(options1, 0, 0, null);
        }
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener optionsSelectListener;
        private int layoutRes;
        private CustomListener customListener;
        private boolean isDialog;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.optionsSelectListener = listener;
        }

        public Builder setLayoutRes(int res, CustomListener listener) {
            this.layoutRes = res;
            this.customListener = listener;
            return this;
        }

        public Builder isDialog(boolean isDialog) {
            this.isDialog = isDialog;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }
}
