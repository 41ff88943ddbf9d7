package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment around a ProgressDialog. It adds show, cancel and dismiss listener lists, an optional
 * orientation lock, and cancel or dismiss in onPause.
 */
public class ProgressDialogFragment extends DialogFragment
{
    boolean cancelOnDetach = false;
    boolean dismissOnDetach = false;
    boolean cancelableOnTouchOutside = true;
    String message;
    private final List cancelListeners = new ArrayList<>();
    private final List showListeners = new ArrayList<>();
    private final List dismissListeners = new ArrayList<>();
    /**
     * Set in onDismiss and cleared after show. onStart dismisses at once while it is set.
     */
    private boolean dismissed = false;
    private boolean lockOnShow;
    boolean keepScreenOn = false;
    int savedOrientation = -1;
    boolean orientationLocked = false;
    /**
     * onStart calls notifyShow each time it runs while this is false.
     */
    boolean listenersNotified = false;
    private void applyKeepScreenOn(Dialog dialog, boolean enabled)
    {
        if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null)
            dialog.getWindow().getDecorView().setKeepScreenOn(enabled);
    }

    public static ProgressDialogFragment create(String message)
    {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.message = message;
        return dialogFragment;
    }

    public static ProgressDialogFragment createAndShow(FragmentActivity activity, String message)
    {
        ProgressDialogFragment dialogFragment = create(message);
        dialogFragment.show(activity.getSupportFragmentManager(), "ProgressDialog");
        return dialogFragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        applyKeepScreenOn(dialog, keepScreenOn);
        // A fragment already dismissed is dismissed again instead of notifying show listeners.
        if (dismissed)
            dismiss();
        else if (!listenersNotified) {
            notifyShow(dialog);
            listenersNotified = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The message is read only here, so setMessage after creation does not change the visible
        // dialog. The title is empty.
        Dialog dialog = ProgressDialog.show(getActivity(), "", message);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        // The lock is taken when the dialog is created, not when it is shown.
        if (lockOnShow)
            lockOrientation();
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag)
    {
        super.show(fragmentManager, tag);
        // Cleared after super.show, so a reused fragment is not dismissed at once by onStart.
        dismissed = false;
        listenersNotified = false;
    }

    public boolean addOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        // Duplicates, judged by equals, are rejected and return false.
        if (cancelListeners.contains(listener))
            return false;
        cancelListeners.add(listener);
        return true;
    }

    public boolean addOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        if (dismissListeners.contains(listener))
            return false;
        dismissListeners.add(listener);
        return true;
    }

    public boolean addOnShowListener(DialogInterface.OnShowListener listener)
    {
        if (showListeners.contains(listener))
            return false;
        showListeners.add(listener);
        return true;
    }

    public boolean cancelDialog()
    {
        if (getDialog() != null) {
            getDialog().cancel();
            return true;
        }
        return false;
    }

    public boolean isDialogShowing()
    {
        return isAdded() && getDialog() != null && getDialog().isShowing();
    }

    protected void notifyShow(Dialog dialog)
    {
        // Runs in insertion order over the live list. A listener must not add or remove show
        // listeners from onShow.
        if (!(showListeners.isEmpty()))
            for (Object listener : showListeners)
                ((DialogInterface.OnShowListener) listener).onShow(dialog);
    }

    public boolean removeOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        return dismissListeners.remove(listener);
    }

    void restoreOrientation()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    public ProgressDialogFragment setCancelOnDetach(boolean cancel)
    {
        cancelOnDetach = cancel;
        return this;
    }

    public ProgressDialogFragment setCancelableOnTouchOutside(boolean cancel)
    {
        cancelableOnTouchOutside = cancel;
        // Also applied to an existing dialog. Otherwise it takes effect when the dialog is next
        // created.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ProgressDialogFragment setDismissOnDetach(boolean dismiss)
    {
        dismissOnDetach = dismiss;
        return this;
    }

    public ProgressDialogFragment setKeepScreenOn(boolean keep)
    {
        keepScreenOn = keep;
        // Applied to the dialog that exists at call time, and again when the fragment starts.
        applyKeepScreenOn(getDialog(), keep);
        return this;
    }

    public ProgressDialogFragment setLockOnShow(boolean lock)
    {
        lockOnShow = lock;
        return this;
    }

    public ProgressDialogFragment setMessage(String message)
    {
        this.message = message;
        return this;
    }

    public ProgressDialogFragment disableCancelable()
    {
        setCancelable(false);
        return this;
    }

    // Keeps the dialog non-cancelable for the given delay, or until it is dismissed
    public void disableCancelableFor(int delayMillis)
    {

        // With a delay of 0 or less it stays non-cancelable, with nothing to restore it.
        setCancelable(false);
        if (delayMillis > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    ProgressDialogFragment.this.setCancelable(true);
                }
            }, (long) delayMillis);
            this.addOnDismissListener(new DialogInterface.OnDismissListener()
            {

                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // The handler is local, so this clears only the pending re-enable.
                    handler.removeCallbacksAndMessages(null);
                    // Self-removal is allowed because onDismiss iterates a copy of the list.
                    ProgressDialogFragment.this.removeOnDismissListener(this);
                    ProgressDialogFragment.this.setCancelable(true);
                }
            });
        }
    }

    public ProgressDialogFragment replaceShowListener(DialogInterface.OnShowListener listener)
    {
        // Drops all earlier show listeners, without the duplicate check.
        showListeners.clear();
        showListeners.add(listener);
        return this;
    }

    public int lockOrientation()
    {
        return lockActivityOrientation(getActivity());
    }

    @Override
    public void onDestroy()
    {
        // Cancelable is restored before super.onDestroy and the orientation restore.
        setCancelable(true);
        super.onDestroy();
        if (orientationLocked)
            restoreOrientation();
    }

    public int lockActivityOrientation(Activity activity)
    {
        if (activity == null)
            return savedOrientation;
        int requestedOrientation = activity.getRequestedOrientation();
        // The orientation shown now is kept. With a null activity it changes nothing and returns
        // the saved value.
        DeviceUtils.lockScreenOrientation(activity);
        savedOrientation = requestedOrientation;
        orientationLocked = true;
        return requestedOrientation;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
        if (!cancelListeners.isEmpty()) {
            for (Object listener : cancelListeners) {
                ((DialogInterface.OnCancelListener) listener).onCancel(dialogInterface);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        // super first, then the dismissed flag and the orientation restore, then the listeners.
        super.onDismiss(dialogInterface);
        dismissed = true;
        if (orientationLocked)
            restoreOrientation();
        // Copy, since a listener may remove itself while being notified
        for (Object listener : new ArrayList<>(dismissListeners))
            ((DialogInterface.OnDismissListener) listener).onDismiss(dialogInterface);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Acts only while the dialog is showing. Cancel wins when both detach flags are set.
        if (isDialogShowing()) {
            if (cancelOnDetach) {
                cancelDialog();
            } else if (dismissOnDetach) {
                dismiss();
            }
        }
    }

    public void setCancellable(boolean cancellable) {
        setCancelable(cancellable);
    }

    // Names the survey dialogs (app.survey.ui.SurveyDialogs) call.
    public static ProgressDialogFragment showProgress(FragmentActivity activity, String message) {
        return createAndShow(activity, message);
    }

    /** Whether a touch outside the dialog closes it. */
    public ProgressDialogFragment setClosable(boolean closable) {
        return setCancelableOnTouchOutside(closable);
    }

    /** Whether the back key cancels the dialog. */
    public ProgressDialogFragment setBackCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    // Names the home screens (HomeActivity, WorkspaceMenuBottomSheetDialog, QcmExportDialog) call.
    public boolean isShowing() {
        return isDialogShowing();
    }

    /** Closes the dialog (as the user would, without cancelling its work). */
    public void dismissDialog() {
        dismissAllowingStateLoss();
    }

    public ProgressDialogFragment setDismissOnTouchOutside(boolean dismiss) {
        return setCancelableOnTouchOutside(dismiss);
    }

    public static ProgressDialogFragment show(FragmentActivity activity, String message) {
        return createAndShow(activity, message);
    }

    /** Indeterminate (a spinner, the ProgressDialog default) or a bar of the progress value; applied when shown. */
    public ProgressDialogFragment setIndeterminate(final boolean indeterminate) {
        addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (d instanceof ProgressDialog)
                    ((ProgressDialog) d).setIndeterminate(indeterminate);
            }
        });
        return this;
    }

    /** Shows (the default) or hides the progress bar beside the message; applied when shown. */
    public ProgressDialogFragment setShowProgressBar(final boolean show) {
        addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (d instanceof Dialog && ((Dialog) d).getWindow() != null)
                    showProgressBars(((Dialog) d).getWindow().getDecorView(), show);
            }
        });
        return this;
    }

    static void showProgressBars(android.view.View view, boolean show) {
        if (view instanceof android.widget.ProgressBar)
            view.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                showProgressBars(((android.view.ViewGroup) view).getChildAt(i), show);
    }

    /** Shown at once on the activity (= createAndShow). */
    public static ProgressDialogFragment create(FragmentActivity activity, String message) {
        return createAndShow(activity, message);
    }

    /** Whether the dialog is attached to its activity, or on its way there (shown, its add not yet run). */
    public boolean isAttached() {
        return isAdded() || getFragmentManager() != null;
    }

    /** Closes the dialog, also after the state was saved. */
    public void dismissSafely() {
        dismissDialog();
    }

    /** Closes the dialog after the delay (if it is still attached then). */
    public void dismissAfter(long delayMillis) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (isAdded()) dismissDialog();
        }, delayMillis);
    }

    public ProgressDialogFragment setCancelableOnBack(boolean cancelable) {
        return setBackCancelable(cancelable);
    }

    public boolean setOnCancelListener(DialogInterface.OnCancelListener listener) {
        return addOnCancelListener(listener);
    }
}
