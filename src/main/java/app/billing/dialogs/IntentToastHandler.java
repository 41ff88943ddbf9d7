/*
 * Promise callback that shows a short "please wait" toast on the given activity when a routed
 * intent resolves; onPromise casts the resolved value to Intent and hands it on.
 */
package app.billing.dialogs;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.promise.Task2;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.views.CustomToast;

class IntentToastHandler implements Task2.PromiseCallback {
    final FragmentActivity activity;

    IntentToastHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    public void onIntentResult(Intent result) {
        CustomToast.fromResource(activity, ResourceIds.message_please_wait, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPromise(Object o) {
        // A resolved value that is neither null nor an Intent makes this cast throw
        // ClassCastException.
        onIntentResult((Intent) o);
    }
}
