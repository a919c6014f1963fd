/*
 * Stand-in for Firebase JobDispatcher's Play services driver (a host, not served here): it only
 * carries the context that the dispatcher starts job services from.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
