/*
 * Replacement for Android-PickerView 3.x's CustomListener (the library is not served by any
 * registry), written from the app's calls: hands the inflated custom layout to the app so it can
 * wire its own buttons.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
