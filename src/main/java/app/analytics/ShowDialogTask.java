/*
 * Shows the package issue dialog that checkPackage posts, and turns the dialog's reply into a
 * ResultListener2 call and a stored flag. It does nothing if the activity is null or finishing.
 * The reply's low bits decide acceptance and the flag under buildKey that checkPackage reads. For
 * code 2 the dialog cannot be dismissed, hides its positive button and reports a cancel through
 * CancelListener.
 */
package app.analytics;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;

import app.dialogs.QPackageDialog;

import app.promise.CompletionCallback;

class ShowDialogTask implements Runnable {
    final FragmentActivity activity;
    final int code;
    final QPackage qPackage;
    final QuizValidator.ResultListener2 listener;

    ShowDialogTask(FragmentActivity activity, int code, QPackage qPackage, QuizValidator.ResultListener2 listener) {
        this.activity = activity;
        this.code = code;
        this.qPackage = qPackage;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (activity != null) {
            if (!activity.isFinishing()) {
                AnalyticsTracker.getInstance(activity).logInterpreterState(code);
                final QPackageDialog qPackageDialog = QPackageDialog.show(activity, qPackage, code, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer in) {
                        // Bit 0 tells whether the dialog was accepted.
                        int done = in.intValue() & 1;
                        // Bits 1 and 2, and rate is set only when both are. For example, in = 7
                        // gives done 1 and flags 6, which stores 1 and reports (-1, code), while
                        // in = 3 gives flags 2 and stores 0.
                        int flags = in.intValue() & 6;
                        AnalyticsTracker.getInstance(activity).logInterpreterForObject(activity);
                        boolean rate = flags == 6;
                        QuizValidator.getInterpreter().putInt(QuizValidator.buildKey(qPackage), rate ? 1 : 0);
                        if ((done & 1) == 1) {
                            if (listener != null) {
                                listener.onResult(-1, code);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResult(-2, code);
                            }
                        }
                    }
                });
                // With code 2 the positive button is hidden once the dialog shows, so acceptance
                // is not offered, and a cancel reports (6, 2).
                if (code == 2) {
                    qPackageDialog.setDismissible(false);
                    qPackageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {
                            qPackageDialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                        }
                    });
                    qPackageDialog.setOnCancelListener(new CancelListener(this));
                }
            }
        }
    }
}
