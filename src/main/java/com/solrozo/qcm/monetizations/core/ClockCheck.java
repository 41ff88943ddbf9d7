/*
 * Checks the monetizer's clock-corruption flags and either reports success or blocks the user with
 * a dialog. check reads the flags from the shared monetizer: zero or below posts the callback on
 * the main thread, and a positive value opens the corruption dialog. That dialog lets the user
 * open the system date settings, dismiss, or retry. A retry goes through showCorruptionDialog,
 * which reloads the monetizer behind a progress dialog and then calls check again, so the loop
 * repeats until the flags clear or the user leaves. Each outcome is logged to analytics.
 */
package com.solrozo.qcm.monetizations.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.AppUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;

public abstract class ClockCheck {
    /**
     * Check device's time is not corrupted.
     *
     * @param activity given activity
     * @param callback completion callback
     */
    @SuppressWarnings("all")
    public static boolean check(FragmentActivity activity, CompletionCallback callback) {
        TrialManager monetizer = QcmMaker.getInstance().getMonetizer();
        if (monetizer == null) {
            // With no monetizer, -1 is passed as the corruption value and the dialog is built
            // without a retry label.
            createCorruptionDialog(activity, null, -1, callback);
            return false;
        }
        final int corruption = monetizer.getCorruptionFlags();
        // Only positive flags count as corrupted, so a negative value from getCorruptionFlags
        // takes the success path.
        if (corruption > 0) {
            createCorruptionDialog(activity, monetizer, corruption, callback);
            return false;
        }
        // On success the callback is posted to the main thread rather than called inline, so it
        // runs after check has already returned true.
        QcmMaker.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onComplete(corruption);
                }
            }
        });
        return true;
    }

    private static void showCorruptionDialog(FragmentActivity activity, TrialManager monetizer,
                                             int corruption, CompletionCallback callback) {
        // When the feature is unsupported, an "unavailable" prompt is shown instead; its -1 button
        // tries this method again and any other button goes back to the corruption dialog.
        if (!AppUtils.isFeatureSupported(activity)) {
            Dialogs.createMessageDialog(activity, ResIdsBlockE.dialog_unavailable, activity.getString(ResourceIds.unavailable_title),
                    activity.getString(ResourceIds.unavailable_message),
                    new String[]{activity.getString(ResourceIds.retry_label), activity.getString(ResourceIds.back_label)},
                    new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onClick(CommonDialog sender, int b) {
                            if (b == -1) {
                                showCorruptionDialog(activity, monetizer, corruption, callback);
                            } else {
                                createCorruptionDialog(activity, monetizer, corruption, callback);
                            }
                        }
                    });
            return;
        }
        final ProgressDialogFragment dlg = ProgressDialogFragment.createAndShow(activity, activity.getString(ResourceIds.progress_message));
        dlg.setDismissOnDetach(true);
        // prepare reloads the monetizer, and the progress dialog stays up until it settles; check
        // then reads the flags again.
        monetizer.prepare().then(new Task2.TaskHost<Task2.TaskResult>() {
            @Override
            public void onPromise(Task2.TaskResult args) {
                if (dlg != null && dlg.isDialogShowing()) {
                    dlg.dismiss();
                }
                check(activity, callback);
            }
        });
    }

    private static CommonDialog createCorruptionDialog(final FragmentActivity activity,
                                                       final TrialManager monetizer, final int corruption,
                                                       final CompletionCallback callback) {
        final AnalyticsTracker analytics = AnalyticsTracker.getInstance(activity);
        int id = ResourceIds.clock_issue_default;
        // Bit 2 picks the refresh wording. For example, 3 & 2 == 2 selects it, while 1 keeps the
        // default; the null-monetizer value -1 also has that bit set, so it gets the refresh
        // wording too.
        if ((corruption & 2) == 2) {
            id = ResourceIds.clock_issue_refresh;
        }
        String message = activity.getString(ResourceIds.clock_corrupted_message, activity.getString(id));
        String[] buttons;
        if (monetizer != null) {
            buttons = new String[]{activity.getString(ResourceIds.open_date_settings),
                    activity.getString(ResourceIds.retry_label), activity.getString(ResourceIds.dismiss_label)};
        } else {
            // The middle slot is null, so no retry label is offered when there is no monetizer to
            // reload.
            buttons = new String[]{activity.getString(ResourceIds.open_date_settings), null, activity.getString(ResourceIds.dismiss_label)};
        }
        CommonDialog dlg = Dialogs.createMessageDialog(activity, ResIdsBlockE.dialog_clock_corrupted, activity.getString(ResourceIds.clock_corrupted_title), message, buttons, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog sender, int b) {
                // The button codes -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and
                // BUTTON_NEGATIVE; every other code falls to the dismiss branch.
                if (b == -1) {
                    activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    if (callback != null) {
                        // -2 tells the caller that the date settings were opened, not that the
                        // clock was fixed.
                        callback.onComplete(-2); // date settings launched
                    }
                } else if (b == -2) {
                    showCorruptionDialog(activity, monetizer, corruption, callback);
                } else {
                    String s = activity.getString(ResourceIds.clock_corrupted_toast);
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        callback.onComplete(corruption);
                    }
                }
                // The event name joins the flags with the button code's absolute value. For
                // example, flags 2 and button -1 log "clock_corrupted_21".
                analytics.logSystemEvent("clock_corrupted_" + corruption + Math.abs(b));
            }
        });
        if (dlg != null) {
            dlg.setDismissOnStop(true);
            dlg.setLockOrientation(true);
            // Cancelling shows the same toast as dismissing but never calls the callback; its
            // event ends in "4".
            dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    String s = activity.getString(ResourceIds.clock_corrupted_toast);
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
                    analytics.logSystemEvent("clock_corrupted_" + corruption + "4");
                }
            });
        }
        // The analytics property is set every time this dialog is built, even when
        // createMessageDialog returns null.
        analytics.setQpProperty("licence_hacker", "true");
        return dlg;
    }

}
