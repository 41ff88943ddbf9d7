/*
 * Runs the engine verifier's checkup for an activity and reacts to its result. When the verifier
 * is initialized, startCheck returns a task wrapping the checkup. Otherwise it shows the failure
 * dialog at once and returns an already-failed task. A failed check opens a blocking dialog whose
 * buttons open the store, start an app download or dismiss, and dismissing that dialog finishes
 * the activity. Errors and missing results are reported with a toast and an analytics event.
 */
package app.analytics;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.bootstrap.EngineVerifier;
import app.bootstrap.FeedbackManager;
import app.cache.ImmediatePromise;
import app.cache.TaskPromise;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.Task2;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.engines.QcmMaker;

public abstract class IntegrityCheck {
    public static Task2 startCheck(final FragmentActivity activity){
        if(EngineVerifier.isInitialized()){
            Task2 checkup = EngineVerifier.getInstance().runCheckup();
            // The result handler and the error host are attached to the same checkup task.
            // onPromise forwards its argument to handleError cast as a Throwable, so anything else
            // passed there would throw a ClassCastException.
            checkup.then( result -> handleCheckResult(activity, (EngineVerifier.CheckResult) result)).catchError(new Task2.TaskHost(){
                public void handleError(Throwable throwable) {
                    Toast.makeText(activity, ResourceIds.unexpectedError, Toast.LENGTH_LONG).show();
                    AnalyticsTracker.getInstance(activity).logSystemEvent("integrity_data_null");
                    Log.d("i_check", "i_data_null_2");
                }

                @Override
                public void onPromise(Object o) {
                    handleError((Throwable) o);
                }

            });
            // The returned TaskPromise wraps the same checkup task that the handlers above are
            // attached to.
            return new TaskPromise(checkup);

        }
        // Without an initialized verifier the check counts as failed: the dialog is shown, an
        // event is logged, and the returned task is already failed with an IllegalStateException.
        showFailureDialog(activity);
        AnalyticsTracker.getInstance(activity).logSystemEvent("integrity_null_manager");
        return ImmediatePromise.failed(new IllegalStateException("Unable to found a running instance for the <#I__Manager>"));
    }

    /**
     * There are three cases. A non-null result that did not pass shows the failure dialog. A
     * passed result, or any case where the activity is null or finishing, only logs. Only a null
     * result with a live activity shows the unexpected-error toast and logs the event.
     */
    private static void handleCheckResult( final FragmentActivity activity, EngineVerifier.CheckResult result) {
        if(result != null && !result.isPassed()) {
            showFailureDialog(activity);
        }
        else if(result != null || activity == null || activity.isFinishing()) {
            Log.d("i_check", "i_data_s");
        }
       else  {
            ToastUtils.makeToastFromResource(activity, ResourceIds.unexpectedError, Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance(activity).logSystemEvent("integrity_data_null");
        }
    }

    private static void showFailureDialog(final FragmentActivity activity){
        // With a null activity nothing is shown and the app_nok property is not set.
        if (activity == null) return;
        // The property is set before the dialog is built, so it is recorded even when no dialog
        // comes back.
        AnalyticsTracker.getInstance(activity).setQpProperty("app_nok", "true");
        final  CommonDialog dialog = Dialogs.createMessageDialog(activity,
                ResIdsBlockE.integrityFailureIcon,
                activity.getString(ResourceIds.integrityFailureTitle),activity.getString(ResourceIds.integrityFailureMessage),
                new String[]{
                        activity.getString(ResourceIds.integrityActionStore),
                        activity.getString(ResourceIds.integrityActionDownload),
                        activity.getString(ResourceIds.integrityActionDismiss)
                },
                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int id) {
                        // DialogInterface button ids are negative (positive -1, negative -2,
                        // neutral -3), so the absolute value is logged; the positive button, for
                        // example, logs integrity_failure_1.
                        AnalyticsTracker.getInstance(activity).logSystemEvent("integrity_failure_"+ Math.abs(id));
                        if(id == DialogInterface.BUTTON_POSITIVE){
                            ToastUtils.makeToastFromResource(activity, ResourceIds.openingStoreMessage, Toast.LENGTH_LONG).show();
                            // The positive button shows a toast and then hands the store page to
                            // FeedbackManager.rateAndVote.
                            FeedbackManager.rateAndVote(activity, false);
                        }
                        else if(id == DialogInterface.BUTTON_NEGATIVE) {
                            // The negative button builds a remote APK path from this app's package
                            // name. The remote configuration turns that path into the URI that
                            // DownloadToOpenActivity downloads.
                            ToastUtils.makeToastFromResource(activity, ResourceIds.downloadingApkMessage, Toast.LENGTH_LONG).show();
                            String remotePackage = "https://downloads.example/latest-apks/"+activity.getPackageName()+"-storage-unlocked.apk";
                            Uri uri = QcmMaker.getInstance().getRemoteConfiguration().getRawApkDownloadUri(remotePackage);
                            DownloadToOpenActivity.download(activity, uri);
                        }
                        else {
                            // Any other id, such as the neutral button, only shows the dismiss
                            // text as a toast.
                            ToastUtils.makeToastFromResource(activity, ResourceIds.integrityActionDismiss, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // The null check skips the listener and flags when no dialog was created.
        if(dialog !=null) {
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal of the dialog, for whatever reason, finishes the calling activity.
                    activity.finish();
                }
            });

            // Back presses and outside touches cannot close the dialog, so it stays until a button
            // closes it, and its orientation is locked.
            dialog.setCancelable(false);
            dialog.setCancelableOnTouchOutside(false);
            dialog.setLockOrientation(true);
        }
    }
}
