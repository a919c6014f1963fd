/*
 * Replacement for Android-PickerView 3.x's NumericWheelAdapter (the library is not served by any
 * registry), written from the app's calls: a wheel over the numbers min..max, shown with at least
 * two digits.
 */
package com.bigkoo.pickerview.adapter;

import java.util.Locale;

public class NumericWheelAdapter implements WheelAdapter<String> {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        return String.format(Locale.US, "%02d", minValue + index);
    }
}
