/* Stand-in for Google Play services' OnSuccessListener (a host library): told a Task's result. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
