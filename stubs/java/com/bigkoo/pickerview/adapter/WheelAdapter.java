/*
 * Replacement for Android-PickerView 3.x's WheelAdapter (the library is not served by any
 * registry), written from the app's calls: the items a WheelView shows.
 */
package com.bigkoo.pickerview.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);
}
