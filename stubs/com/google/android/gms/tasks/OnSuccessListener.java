// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (not served by
// any registry here): called with the result of a Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
