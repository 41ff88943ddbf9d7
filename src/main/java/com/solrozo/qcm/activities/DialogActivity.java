/*
 * Shows a CommonDialog inside its own activity, so a dialog can be opened from any Context or
 * Fragment and can report a result. The caller's provider is handed over through a static field,
 * not through the intent. onCreate takes that provider, builds the dialog, shows it if it is not
 * already visible, and finishes the activity when the dialog is dismissed.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.dialog.CommonDialog;

import com.quasatro.core.interfaces.Provider;

public class DialogActivity extends AppCompatActivity {

    /**
     * Only one provider can be pending. A second start before onCreate replaces the first. It is
     * cleared when the activity that showed it finishes, unless another start replaced it.
     */
    static Provider pendingProvider;

    /**
     * The provider this activity showed.
     */
    Provider provider;

    static DialogActivity instance;

    /**
     * Returns false when the delegator or provider is null, or when no context can be found, for
     * example for a Fragment not attached to a context. With an Activity or Fragment and a request
     * code, it starts for a result. Otherwise it starts in a new task, single-top and kept out of
     * recents.
     */
    public static boolean startDialog(final Object sDelegator, Provider provider, Integer requestCode) {
        if (sDelegator == null || provider == null) {
            return false;
        }
        pendingProvider = provider;

        Context context = null;

        if (sDelegator instanceof Context) {
            context = (Context) sDelegator;
        } else if (sDelegator instanceof Fragment) {
            context = ((Fragment) sDelegator).getContext();
        }

        if (context == null) {
            return false;
        }

        Intent intent = new Intent(context, DialogActivity.class);


        if (sDelegator instanceof Fragment || sDelegator instanceof Activity) {
            if (requestCode != null) {
                if (sDelegator instanceof Activity) {
                    ((Activity) sDelegator).startActivityForResult(intent, requestCode);
                } else {
                    ((Fragment) sDelegator).startActivityForResult(intent, requestCode);
                }
                return true;
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
                return true;
            }
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            return true;
        }
    }

    public static boolean showDialog(Context context, final CommonDialog dialog) {
        return showDialogForResult(context, dialog, null);
    }

    /**
     * Wraps an already built dialog in a provider that returns it unchanged, whatever activity
     * asks for it.
     */
    public static boolean showDialogForResult(Context context, final CommonDialog dialog, Integer requestCode) {
        return startDialogWithProvider(context, new Provider<DialogActivity, CommonDialog>() {
            @Override
            public CommonDialog get(DialogActivity activity) {
                return bindDialog(dialog, activity);
            }
        }, requestCode);
    }

    public static boolean startDialogWithProvider(Context context, final Provider<DialogActivity, CommonDialog> provider, Integer requestCode) {
        return startDialog(context, provider, requestCode);
    }

    public static boolean startDialogFromFragment(Fragment delegator, final Provider<DialogActivity, CommonDialog> provider, Integer requestCode) {
        return startDialog(delegator, provider, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static reference points to the newest instance.
        instance = this;
        super.onCreate(savedInstanceState);
        // Kept so that onDestroy can tell whether another start has replaced the pending provider
        // in the meantime.
        provider = pendingProvider;
        if (pendingProvider != null) {
            try {

                // A provider that does not return a CommonDialog, or that throws, lands in the
                // catch block, which finishes the activity.
                CommonDialog dialog = (CommonDialog) pendingProvider.get(this);

                if (!dialog.isShown()) {
                    dialog.show(getSupportFragmentManager(), DialogActivity.class.getSimpleName());
                }

                dialog.addCancelListener(canceledDialog -> {
                    onDialogCancel(canceledDialog);
                });
                dialog.addDismissListener(dismissedDialog -> {
                    onDialogDismiss(dismissedDialog);
                });
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }

        } else {
            // Reached when this activity is started without a pending provider; it closes at once.
            finish();
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        // RESULT_CANCELED is set only when a caller is waiting for a result. Closing itself is
        // left to the dismiss listener.
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    private void onDialogDismiss(DialogInterface dialog) {
        finish();
    }

    private static CommonDialog bindDialog(CommonDialog dialog, DialogActivity activity) {
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the activity is destroyed without finishing, for example on a configuration change,
        // the provider stays pending, so the recreated activity rebuilds the same dialog.
        if (isFinishing() && pendingProvider == provider)
            pendingProvider = null;
    }
}
