/*
 * Starts a migration run from ProjectMigrator in onCreate, draws its progress on a circular bar
 * and a percent label, and turns each outcome into a dialog that the user can't dismiss by
 * touching outside it. A back press or a tap on the message pauses the run and offers to abandon
 * or resume it. A failure offers a retry or an exit, and a finished run that still has packages
 * lists their titles and offers the same choice. Every exit goes through exitToQcm, which opens
 * home and finishes, and onDestroy cancels any run still held. The static keepPackages flag
 * controls the deletion of processed packages and whether clearSession does anything, and each
 * step is logged to the analytics tracker.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.CommonDialog;

import app.analytics.AnalyticsTracker;
import app.dialogs.MessageDialog;
import app.dialogs.MessageDialog2;
import app.promise.CompletionCallback;
import resources.Colors;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.bootstrap.ProjectMigrator;
import app.bootstrap.QcmFileManager;
import app.task.BatchUploadTask;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.brkckr.circularprogressbar.CircularProgressBar;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

import app.text.ClickableLinkMovement;

import java.util.List;

/**
 * Runs the project migration, shows its progress and asks what to do when it fails or is interrupted.
 */
public class MigrationActivity extends AppCompatActivity implements ClickableLinkMovement.LinkClickListener, View.OnClickListener {

    // When false, each migrated source package is deleted after it has been processed
    static boolean keepPackages;
    TextView messageView;
    CircularProgressBar progressBar;
    TextView percentView;
    protected ClickableLinkMovement linkMovement;
    /**
     * Current migration run; startTask overwrites it with each new run, and it is set to null
     * after a cancel from the cancel dialog or in onDestroy.
     */
    private BatchUploadTask task;
    AnalyticsTracker tracker;

    /**
     * Receives the run's events and only touches the views, the tracker and the dialogs; the run
     * reports its final state through onSuccess and a thrown failure through onFailure.
     */
    private BatchUploadTask.BatchCallback taskCallback = new BatchUploadTask.BatchCallback() {
        @Override
        public void onFailure(Throwable error) {

            error.printStackTrace();

            // The error colour stays until startTask resets the bar to the default colour for the
            // next run.
            progressBar.setProgressColor(getResources().getColor(Colors.progressError));
            tracker.logMigrationFailed(error);

            showErrorDialog(error);

        }

        @Override
        public void onStart() {

            // Shows a small non-zero value as soon as the run begins, before the first package
            // reports progress.
            updateProgress(2);

        }

        @Override
        public void onSuccess(final Object result) {

            handleResult((BatchUploadTask.BatchState) result);

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onProgress(List source, QPackage pack, int sourceIndex, int sourceSize) {

            // Integer percentage of packages done, counted from the list's own size: index 0 of 4
            // gives (1*100)/4 = 25, index 3 of 4 gives 100, and index 0 of 3 gives 33 because the
            // division truncates.
            int pct = ((sourceIndex + 1) * 100) / source.size();

            updateProgress(pct);


            // Deletes the list element at sourceIndex, not pack, and only when packages aren't
            // kept and this step produced a package; the log line records its URI and whether
            // delete returned true.
            if (!keepPackages && pack != null) {
                boolean deleted = ((QPackage) source.get(sourceIndex)).delete();

                Log.d("Migration", "qp_deleted:" + ((QPackage) source.get(sourceIndex)).getUriString() + " " + deleted);
            }
        }

        @Override
        public void onError(Throwable error) {
            // Unlike onFailure, this only prints the error and recolours the bar: it shows no
            // dialog and leaves the run going.
            logError((Exception) error);
        }

        public void logError(Exception error) {
            error.printStackTrace();
            progressBar.setProgressColor(getResources().getColor(Colors.progressError));
        }

        public void handleResult(BatchUploadTask.BatchState result) {
            handleMigrationResult(result);
        }
    };

    /**
     * Does something only when packages aren't kept; it is called on every abandon path before
     * exitToQcm.
     */
    private void clearSession() {
        if (!keepPackages) {
            QcmFileManager.getInstance().listQuizzes();
        }
    }

    /**
     * Opens home first, then finishes, so this screen doesn't stay on the back stack; finishing
     * leads to onDestroy, which cancels any run still held.
     */
    private void exitToQcm() {
        QcmMaker.openHome(this);
        finish();
    }

    private void handleMigrationResult(BatchUploadTask.BatchState result) {
        // With no results left the migration counts as complete. Otherwise the remaining packages
        // are logged and shown in the retry dialog.
        if (!result.hasResults()) {
            ToastUtils.makeToastFromResource(this, Strings.migrationDone, Toast.LENGTH_LONG).show();
            tracker.logMigrationCompleted();
            exitToQcm();
        } else {
            tracker.logMigrationError(result.getPackages());
            showRetryDialog(result);
        }
    }

    private void showErrorDialog(final Throwable error) {
        CommonDialog d = MessageDialog.showDialogWithButtons(this, Drawables.migrationIcon, getString(Strings.migrationFailedTitle), getString(Strings.migrationFailedMessage),
                new String[]{getString(Strings.retry), getString(Strings.abandon)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer iWhich) {
                        onErrorChoice(iWhich);
                    }

                    public void onErrorChoice(Integer which) {
                        // The positive button starts a fresh run through startTask; any other
                        // value clears the session and leaves.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Retry task
                            tracker.logMigrationFailedRetry();
                            startTask();
                        } else {
                            clearSession();
                            tracker.logMigrationFailedAbandoned();
                            exitToQcm();

                        }
                    }
                });

        // Outside touches and the back key can't close the dialog. If it is cancelled anyway, the
        // listener below shows a toast and opens a new copy, so the user has to pick a button.
        d.setCancelableOnTouchOutside(false);
        d.setCancelable(false);

        d.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tracker.logMigrationFailedNoChoice();

                ToastUtils.makeToastFromResource(MigrationActivity.this, Strings.choiceRequired, Toast.LENGTH_LONG).show();
                showErrorDialog(error);
            }
        });

        if (error != null) {
            error.printStackTrace();
        }
    }

    /**
     * Logs a pause on every call, but returns true only when a running task was actually paused.
     */
    private boolean pauseTask() {
        this.tracker.logMigrationPaused();

        if (task != null && task.isRunning()) {
            task.pause();
            return true;
        }

        return false;
    }

    private void startTask() {
        tracker.logMigrationStarted();
        // Resets the bar from the error colour that a previous failure may have left.
        progressBar.setProgressColor(getResources().getColor(Colors.progressDefault));

        // The returned task reports through taskCallback, so onStart, onProgress and the final
        // events all arrive at the handlers above.
        task = ProjectMigrator.getInstance().migrateRecoveredProjects(taskCallback);

    }

    /**
     * Mirrors pauseTask: it always logs, and it resumes and returns true only if the held task is
     * paused.
     */
    private boolean resumeTask() {
        tracker.logMigrationResumed();

        if (task != null && task.isPaused()) {
            task.resume();
            return true;
        }
        return false;
    }

    private void showCancelDialog() {
        // Pausing before the dialog opens keeps the run from going on while the user decides.
        pauseTask();

        CommonDialog d = MessageDialog.showDialogWithButtons(this, Drawables.migrationIcon, getString(Strings.cancelMigrationTitle), getString(Strings.cancelMigrationMessage),
                new String[]{getString(Strings.abandon), getString(Strings.resume)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer iWhich) {
                        onCancelChoice(iWhich);
                    }

                    public void onCancelChoice(Integer which) {
                        // Positive cancels and drops the task, and clears the session only if a
                        // task was held; it leaves in either case. Any other choice resumes the
                        // run.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Stop task
                            if (task != null) {
                                task.cancel();
                                task = null;
                                clearSession();
                            }
                            tracker.logMigrationCanceled();
                            exitToQcm();
                        } else {
                            resumeTask();
                        }
                    }
                });

        d.setCancelableOnTouchOutside(false);
        d.setCancelable(false);
        // Dismissing this dialog counts as choosing to resume.
        d.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeTask();
            }
        });
    }

    private void showRetryDialog(final BatchUploadTask.BatchState state) {
        // Unlike the other dialogs, this one also lists the titles of the packages left in the
        // final state.
        CommonDialog d = MessageDialog2.create(this, Drawables.migrationIcon, getString(Strings.migrationIncompleteTitle), getString(Strings.migrationIncompleteMessage), state.getTitles(),
                new String[]{getString(Strings.skip), getString(Strings.retry)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer iWhich) {
                        onRetryChoice(iWhich);
                    }

                    public void onRetryChoice(Integer which) {
                        // Positive clears the session and leaves without retrying; any other
                        // choice starts a fresh run over again.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            clearSession();
                            tracker.logMigrationErrAbandoned();
                            exitToQcm();
                        } else {
                            tracker.logMigrationErrRetry();
                            startTask();
                        }

                    }
                });

        d.setCancelableOnTouchOutside(false);
        d.setCancelable(false);

        // As in the error dialog, a cancel shows a toast and reopens the dialog with the same
        // state.
        d.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtils.makeToastFromResource(MigrationActivity.this, Strings.choiceRequired, Toast.LENGTH_LONG).show();
                tracker.logMigrationErrNoChoice();

                showRetryDialog(state);
            }
        });
    }

    /**
     * Link taps and long clicks from linkMovement are ignored; only a plain tap on the message,
     * handled in onClick, has an effect.
     */
    @Override
    public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo linkInfo, String url) {

    }

    public void onClickActionTextView(View view) {

    }

    @Override
    public void onLongClick(String line) {

    }

    /**
     * Keeps the bar and the label in step, e.g. 25 sets the bar to 25 and the label to "25%".
     */
    private void updateProgress(int pct) {
        progressBar.setProgressValue(pct);
        percentView.setText(pct + "%");
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the back key can't leave the screen directly; it only opens
        // the cancel dialog, which pauses the run.
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays the content out behind the system bars with stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(Layouts.activityMigration);
        progressBar = (CircularProgressBar) findViewById(Ids.progressBar);
        messageView = (TextView) findViewById(Ids.message);
        percentView = (TextView) findViewById(Ids.percent);

        linkMovement = new ClickableLinkMovement(this, this);

        String html = getString(Strings.migrationMessage);
        // The message string holds HTML, which is parsed into styled spans; FROM_HTML_MODE_COMPACT
        // requires API 24 or later.
        Spanned text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);

        messageView.setText(text);
        messageView.setLinksClickable(true);
        messageView.setLinkTextColor(Color.WHITE);
        messageView.setMovementMethod(linkMovement);
        messageView.setOnClickListener(this);

        // The tracker has to exist before startTask, because startTask logs through it at once.
        tracker = AnalyticsTracker.getInstance(this);
        startTask();

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Ids.message) {
            showCancelDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Cancels and drops any run still held, including when exitToQcm's finish destroys the
        // activity.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

}
