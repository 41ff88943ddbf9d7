/*
 * Builds the survey start and result dialogs, and runs survey authentication after the start
 * dialog's form is submitted. createStartDialog and createResultDialog compose an HTML message and
 * button labels, then delegate to FormFieldsDialog.createFormDialog. In the start dialog, the
 * positive button leads to runAuthentication, which shows a blocking progress dialog and calls the
 * authenticator. On success it either shows a locked-survey dialog, or toasts the attempt count
 * and passes the returned identity to the caller's callback. The result dialog hands its callback
 * straight to the form dialog.
 */
package app.survey.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.ProgressDialogFragment;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import app.cache.DateFormatter;
import app.dialogs.MessageDialog;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.Bundle;
import com.quasatro.qcm.keystore.core.Form;
import com.quasatro.qcm.keystore.core.Repository;
import com.quasatro.survey.core.interfaces.Authenticator;

import survey.auth.SurveyAuthenticator;

import java.util.Map;

import app.text.ClickableLinkMovement;

public abstract class SurveyDialogs {
    /**
     * Returns a SurveyAuthenticator built from the context alone.
     */
    private static Authenticator createAuthenticator(Context context, Repository repository) {
        return new SurveyAuthenticator(context);
    }

    /**
     * The caller's callback is reached only through onSuccess. Errors and failures are logged
     * and shown to the user in a toast.
     */
    private static void runAuthentication(final FragmentActivity activity, final Repository repository, final Form form, final CompletionCallback callback) {
        // The progress dialog cannot be closed or cancelled with back, so it stays up until
        // onFinish dismisses it.
        final ProgressDialogFragment progress = ProgressDialogFragment.showProgress(activity, activity.getString(ResourceIds.authenticating));
        progress.setClosable(false);
        progress.setBackCancelable(false);

        createAuthenticator(activity,repository).authenticate(repository, form, new Authenticator.Callback() {
            @Override
            public void onError(com.quasatro.survey.core.engines.Error error) {
                System.out.println("error=" + error.getMessage());
                ToastUtils.makeToast(activity, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailed(Throwable error) {
                System.out.println("error=" + error);
                error.printStackTrace();
                ToastUtils.makeToast(activity, error.getMessage() != null ? error.getMessage() : activity.getString(ResourceIds.msg_generic_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Bundle data) {

                if (data != null) {
                    final boolean locked = data.getBoolean("locked", false);
                    final Map attempInfoMap = data.get("attemptInfo", Map.class);

                    // These defaults apply when attemptInfo is absent or empty, so the toast below
                    // then reads 0/0. A present map without attemptLeft gives -1, which toasts the
                    // count alone. Otherwise the total is count plus left: 2 used and 3 left shows
                    // 2/5.
                    int attemptLeft = 0;
                    int attemptCount = 0;
                    long lastAttempDeviceTime = System.currentTimeMillis();

                    if (attempInfoMap != null && !attempInfoMap.isEmpty()) {
                        final Bundle attempInfo = new Bundle(attempInfoMap);
                        lastAttempDeviceTime = attempInfo.getLong("lastAttemptDeviceTime");
                        attemptLeft = attempInfo.getInt("attemptLeft", -1);
                        attemptCount = attempInfo.getInt("attemptCount", 0);
                    }


                    // A locked survey gets a dialog showing the attempt count and the formatted
                    // time of the last attempt, with close and details buttons.
                    if (locked) {
                        MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_locked, activity.getString(ResourceIds.survey_locked_title), activity.getString(ResourceIds.survey_locked_message, attemptCount, DateFormatter.format(lastAttempDeviceTime, "")) + "<br/><br/>" + activity.getString(ResourceIds.survey_locked_hint), new String[]{activity.getString(ResourceIds.button_close), activity.getString(ResourceIds.button_details)}, null)
                                .setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo type, String matchedText) {

                            }

                            @Override
                            public void onLongClick(String matchedText) {
                                ToastUtils.makeToast(activity, "Sorry, not yet implemented...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // a locked survey does not go on to the callback
                        return;
                    } else if (attemptLeft >= 0)
                        ToastUtils.makeToast(activity, activity.getString(ResourceIds.attempt_count, attemptCount + "/" + (attemptLeft + attemptCount)), Toast.LENGTH_LONG).show();
                    else
                        ToastUtils.makeToast(activity, activity.getString(ResourceIds.attempt_count, attemptCount + ""), Toast.LENGTH_LONG).show();

                }

                // The callback receives a Bundle wrapping the identity map. If data is null or
                // identity is not a Map, the exception is caught and the callback gets null
                // instead.
                if (callback != null)
                    try {
                        final Map identity = (Map) data.get("identity");
                        callback.onComplete(new com.quasatro.core.utils.Bundle(identity));
                    } catch (Exception e) {
                        callback.onComplete(null);
                        e.printStackTrace();
                    }
            }

            @Override
            public void onFinish(int action) {
                // This is the only place the progress dialog is dismissed.
                progress.dismiss();
                System.out.println("state=" + action);
            }
        });
    }

    /**
     * The first button uses button_fill_form when the form has entries and button_start otherwise;
     * the second button closes the dialog.
     */
    public static CommonDialog createStartDialog(final FragmentActivity activity, final Repository repository, final Form form, final boolean checkBoxState, final CompletionCallback callback) {
        final String title = activity.getString(ResourceIds.survey_start_title);

        String message = activity.getString(ResourceIds.survey_start_message);

        if (form != null && !form.isEmpty())
            message += "<br/>" + activity.getString(ResourceIds.survey_form_message);

        message += " " + activity.getString(ResourceIds.survey_start_suffix);

        // The wrapping callback runs authentication with the form passed to createStartDialog and
        // the caller's callback. The caller is reached only after a successful, unlocked
        // authentication.
        final CommonDialog dialog = FormFieldsDialog.createFormDialog(activity, ResIdsBlockE.ic_survey, title, message, new String[]{activity.getString(form != null && !form.isEmpty() ? ResourceIds.button_fill_form : ResourceIds.button_start), activity.getString(ResourceIds.button_close)}, form, checkBoxState, new CompletionCallback() {

            @Override
            public void onComplete(Object result) {
                startAuthentication((Form) result);
            }

            public void startAuthentication(Form completedForm) {
                runAuthentication(activity, repository, form, callback);
            }
        });


        dialog.setCancelOnTouchOutside(false);
        return dialog;
    }

    /**
     * Unlike createStartDialog, the callback goes straight to the form dialog, so it receives the
     * Form on the positive button without any authentication. The dialog is also made persistent.
     */
    public static CommonDialog createResultDialog(final FragmentActivity activity, final Form form, final boolean checkBoxState, final CompletionCallback callback) {
        final String title = activity.getString(ResourceIds.survey_start_title);

        String message = activity.getString(ResourceIds.survey_start_message);

        // The start suffix is added only when the form is non-empty. Otherwise the no-form message
        // follows after two line breaks.
        if (form != null && !form.isEmpty())
            message += "<br/>" + activity.getString(ResourceIds.survey_form_message) + " " + activity.getString(ResourceIds.survey_start_suffix);
        else
            message += "<br/><br/>" + activity.getString(ResourceIds.survey_no_form_message);

        final CommonDialog dialog = FormFieldsDialog.createFormDialog(activity, ResIdsBlockE.ic_survey, title, message, new String[]{activity.getString(ResourceIds.button_start), activity.getString(ResourceIds.button_close)}, form, checkBoxState, callback);
        dialog.setCancelOnTouchOutside(false);
        dialog.setPersistent(true);
        return dialog;
    }
}
