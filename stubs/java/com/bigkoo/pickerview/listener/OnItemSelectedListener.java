/*
 * Replacement for Android-PickerView 3.x's OnItemSelectedListener (the library is not served by
 * any registry), written from the app's calls: told when a WheelView settles on an item.
 */
package com.bigkoo.pickerview.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
