// Stand-in for Google Play services' com.google.android.gms.tasks.OnCanceledListener (not served by
// any registry here): called when a Task was cancelled.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
