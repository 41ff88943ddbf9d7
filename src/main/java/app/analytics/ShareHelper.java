/*
 * Shares question packages and plain text. shareWithOptions and shareAll first go through
 * guardFirstShare, which may show a one-time notice to unsubscribed users. The wrapped task then
 * checks the workspace mode, the package's instance hash against the id seed, and authorship.
 * Depending on these it may ask for confirmation or save the file with the current author before
 * sharing. Single-package shares run through ShareTask and ShareThread, which settle the
 * DeferredPromise and notify the ResultCallback; each public share method returns a TaskPromise
 * over its promise.
 */
package app.analytics;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.core.AnalyticsProvider;
import app.bootstrap.QcmFileManager;
import app.cache.DeferredPromise;
import app.cache.TaskPromise;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.FileDialogs;
import app.promise.CompletionCallback;
import app.promise.ResultCallback;
import app.promise.Task2;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class ShareHelper {

    /**
     * Runs on a ShareThread. It hands the package and flag to the analytics provider's
     * distribution share, together with the promoted package name from remote configuration,
     * looked up with a hard-coded package name argument.
     */
    static void sharePackage(QPackage qPackage, boolean isFile) throws IOException{
        RemoteConfiguration remoteConfiguration = QcmMaker.getInstance().getRemoteConfiguration();
        AnalyticsProvider.getInstance().shareDistribution(qPackage, isFile, remoteConfiguration.getSharePromotedDistributionPackageName("com.solrozo.qcm.maker"));
    }

    /**
     * The save result is ignored, so the sharing task runs whether the save succeeded or not.
     */
    private static void invoke(final Runnable task, final Task2.TaskResult result){
        task.run();
    }

    /**
     * Saves the package with the current author attached and runs the share only once the save
     * completes. Callers check instanceof QcmFile first, since the cast would otherwise throw.
     */
    private static void publishThenRun(final QPackage data, final Runnable sharingTask){
        QcmFileManager.getInstance().saveWithAuthorAsync((QcmFile) data, AnalyticsProvider.getCurrentAuthor()).whenComplete( result -> invoke(sharingTask, (Task2.TaskResult) result));
    }

    // Shows a one-time notice before the first share for users without a subscription; otherwise runs the task directly.
    private static boolean guardFirstShare(final DeferredPromise promise, final Runnable task, final Object data){
        // The flag comes from monetizer settings and reads as false until the first notice is
        // built.
        final boolean qcmFileShared = QcmMaker.getInstance().monetizerSettings().getBoolean("has_made_qcm_file_share", false);
        final FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class);
        // The notice shows only when all three hold: no subscription, no earlier share recorded,
        // and an activity is available. A subscriber, for example, always goes straight to
        // task.run().
        final boolean show = !QcmMaker.isSubscribed() && !qcmFileShared && activity != null;
        if(show){
            // The task runs only from the dialog's single button, so the share waits until the
            // user acknowledges the notice.
            final CommonDialog shareLockDialog = Dialogs.createMessageDialog(activity, ResIdsBlockE.firstShareIcon, activity.getString(ResourceIds.firstShareTitle),
                    activity.getString(ResourceIds.firstShareMessage), new String[]{activity.getString(ResourceIds.firstShareAction)}, new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onClick(CommonDialog dialog, int id) {
                            task.run();
                        }
                    }).setKeepScreenOn(true).setLockOrientation(true).enableLinks();

            // Not cancelable, so a back press cannot dismiss the notice.
            shareLockDialog.setCancelable(false);

            // Shrinks the message text to 13.5sp in the show listener, when the dialog appears.
            shareLockDialog.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final TextView messageView = shareLockDialog.getMessageView();
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                }
            });

            // The flag is stored as soon as the notice is built, before the button is pressed, so
            // the notice is not shown again even if the share never runs.
            QcmMaker.getInstance().monetizerSettings().putBoolean("has_made_qcm_file_share", true);
            // Returns false when the task waits behind the notice and true when it ran at once;
            // both callers in this class ignore the value.
            return false;
        }
        task.run();
        return true;
    }

    public static void shareResources(Context context, int title, int subjectId, int extraId, int textId){
        // A resource id of 0 or below counts as absent and becomes null. For example, textId 0
        // sends no EXTRA_TEXT.
        shareText(context, title > 0? context.getString(title):null, subjectId > 0? context.getString(subjectId): null, extraId > 0? context.getString(extraId): null, textId > 0? context.getString(textId): null);
    }

    public static void shareText(Context context, String title, String subjectString, String extraString,  String textToSend){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // subjectString goes into EXTRA_TITLE and extraString into EXTRA_SUBJECT; each null
        // argument leaves its extra out.
        if(subjectString != null){
            shareIntent.putExtra(Intent.EXTRA_TITLE, subjectString);
        }

        if(extraString != null){
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraString);
        }

        if(textToSend != null){
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
        }

        try {
            // A null title gives the chooser an empty title.
            context.startActivity(Intent.createChooser(shareIntent, title != null? title : ""));
        }
        catch(ActivityNotFoundException e) {
            // When no app can handle the send intent, a short toast is shown instead of letting
            // the exception escape.
            ToastUtils.makeToastFromResource(context, ResourceIds.noShareAppFound, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            // Any other failure from startActivity is reported with the generic error toast.
            ToastUtils.makeToastFromResource(context, ResourceIds.unexpectedError, Toast.LENGTH_SHORT).show();
        }
    }

    public static Task2 shareWithDefaults(final QPackage qPackage, final ResultCallback callback){
        // Passes handleDistribution as false, so ShareThread shares with isFile false and never
        // deletes the file when the share fails.
        return shareWithOptions(qPackage, callback, false);
    }

    /**
     * handleDistribution becomes ShareTask.publish. It is passed to sharePackage as isFile and,
     * when true, makes ShareThread delete the package file if the share fails.
     */
    public static Task2 shareWithOptions(final QPackage qPackage, final ResultCallback callback, final boolean handleDistribution){
        final DeferredPromise promise = new DeferredPromise();
        final Runnable task = new ShareTask(qPackage, handleDistribution, promise, callback);
        // Decides whether to save the author, ask the user, or share straight away.
        // guardFirstShare runs it at once or after the notice's button.
        final Runnable firstShareTask = new Runnable() {
                                            @Override
                                            public void run() {
                                                final String packageHashId = qPackage.getSummary().getStringExtra("quasatro_context_instance_id_hash_code");
                                                final boolean hasAuthor = qPackage.getSummary().getAuthor() != null;

                                                final FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class);

                                                // The extra checks apply only when there is an
                                                // activity, the workspace mode is single, and the
                                                // package's instance hash equals the id seed; any
                                                // other package is shared directly.
                                                if(activity != null && QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE && Objects.equals(packageHashId, QcmMaker.getIdSeed())) {
                                                    // The package has an author. If it matches the
                                                    // current author by id and is a QcmFile whose stored
                                                    // author timestamp is older than the current
                                                    // author's, the file is saved again with the current
                                                    // author first; otherwise it is shared as is.
                                                    if(hasAuthor){
                                                        Author currentAuthor  = AnalyticsProvider.getCurrentAuthor();
                                                        if(currentAuthor != null && Objects.equals(currentAuthor.id, qPackage.getSummary().getAuthor().id)) {
                                                            if (qPackage instanceof QcmFile && currentAuthor.getUpdatedAtTimeStamp() > qPackage.getSummary().getAuthor().getUpdatedAtTimeStamp()) {
                                                                publishThenRun(qPackage, task);
                                                            } else {
                                                                task.run();
                                                            }
                                                        } else {
                                                            task.run();
                                                        }
                                                    }
                                                    else if(!AnalyticsProvider.isSignedIn()){
                                                        // No author and not signed in, so confirmation is
                                                        // requested. When confirmShareWithoutAuthor returns
                                                        // false, the task is run below instead of from the
                                                        // callback.
                                                        final boolean deep = FileDialogs.confirmShareWithoutAuthor(activity, new CompletionCallback<Integer>() {
                                                            @Override
                                                            public void onComplete(Integer result) {
                                                                // Only the positive button shares. Any other result
                                                                // cancels the promise and reports onFinished(false)
                                                                // without calling onError.
                                                                if (result == DialogInterface.BUTTON_POSITIVE) {
                                                                    task.run();
                                                                } else {
                                                                    promise.cancel();
                                                                    if (callback != null) {
                                                                        callback.onFinished(false);
                                                                    }
                                                                }
                                                            }
                                                        }, qPackage);

                                                        if(!deep){
                                                            task.run();
                                                        }
                                                    }
                                                    else if(qPackage instanceof QcmFile) {
                                                        // No author but signed in, so a QcmFile is first
                                                        // saved with the current author and then shared.
                                                        publishThenRun(qPackage, task);
                                                    }
                                                    else {
                                                        // A signed-in user's package that is not a QcmFile
                                                        // is shared without adding an author.
                                                        task.run();
                                                    }
                                                }
                                                else {
                                                    task.run();
                                                }
                                            }
                                        };

        // The promise is returned right away. It is settled only by ShareThread or cancelled from
        // the confirmation callback.
        guardFirstShare(promise, firstShareTask, qPackage);

        return new TaskPromise(promise);
    }

    /**
     * packages is a raw List; the loop below casts its items to QPackage.
     */
    public static Task2 shareAll(final List packages){
        final DeferredPromise promise = new DeferredPromise();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole list is shared in one call on whichever thread runs this task, not
                    // on a ShareThread. The promise resolves with the same list or rejects with
                    // the thrown exception.
                    AnalyticsProvider.getInstance().sharePackages(packages);
                    promise.resolve(packages);
                } catch (Exception e) {
                    promise.reject(e);
                    e.printStackTrace();
                }
            }
        };

        guardFirstShare(promise, new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class);
                // intentness is true only when an activity exists and the user is not signed in,
                // the only case where confirmation may be needed.
                final boolean intentness =  activity != null && !AnalyticsProvider.isSignedIn();

                // Signed-in users, a missing activity, or dual workspace mode share directly.
                if (!intentness || QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
                    task.run();
                }

                else {
                    // Collects packages of this instance (hash equal to the id seed) that have no
                    // author.
                    final List nonAuthorWithParent = new ArrayList();

                    for (QPackage p : (List<QPackage>) packages) {
                        String packageHashId = p.getSummary().getStringExtra("quasatro_context_instance_id_hash_code");
                        boolean hasAuthor = p.getSummary().getAuthor() != null;
                        if (Objects.equals(packageHashId, QcmMaker.getIdSeed()) && !hasAuthor) {
                            nonAuthorWithParent.add(p);
                        }
                    }

                    // If no package qualifies, nothing needs confirming.
                    if (nonAuthorWithParent.isEmpty()) {
                        task.run();
                    } else {
                        // Unlike the single-package path, the share runs whatever the result, so
                        // this confirmation never cancels the promise.
                        final boolean deep = FileDialogs.confirmShareWithoutAuthor(activity, new CompletionCallback<Integer>() {
                            @Override
                            public void onComplete(Integer result) {
                                task.run();
                            }
                        }, (QPackage[]) nonAuthorWithParent.toArray(new QPackage[nonAuthorWithParent.size()]));

                        // A false return from the confirmation runs the share here instead of from
                        // the callback.
                        if (!deep) {
                            task.run();
                        }
                    }
                }
            }
        }, packages);

        return new TaskPromise(promise);
    }
}
