/*
 * Opens a copy sheet, meaning a saved exercise state, and replays it in the exercise screen.
 * onCreate starts the engine, and once the engine is ready the launching intent is dispatched by
 * MIME type: "application/cpsx-qcm" parses a JSON sheet from an extra, while "application/cpsx" or
 * octet-stream reads a CPSX file in the background. A file read this way registers a QSystem
 * provider for its URI rewritten to the "cpsx" scheme, and either path then starts a PlayFlow.
 * When that flow yields its intent, this activity finishes and a watcher on ExerciseActivity
 * releases the shared VirtualStorage once the exercise screen closes. Every error path goes
 * through handleError, which prints the error and finishes the activity.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.DeferredPromise;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.Task2;

import com.android.qmaker.core.app.editor.PlayFlow;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.quizzer.core.R;
import com.quasatro.survey.core.io.CPSXFile;

import events.ActivityWatcher;
import jobs.ReadTask;
import storage.VirtualStorage;
import async.AsyncTask;
import async.CacheFactory;

public class CPSXReaderActivity extends AppCompatActivity {

    /**
     * Only runs after the engine start has resolved, so the intent is never dispatched before the
     * engine is up. The runner id itself is not used here.
     */
    private void onRunnerIdReady(Integer runnerId) {

        Intent intent = getIntent();

        handleIntent(intent);

    }

    private void startExerciseRun(Intent intent) {

        // Finishes this activity first, so only the exercise screen remains.
        finish();

        final QRunner.StateListener listener = new QRunner.StateListener() {
            @Override
            public boolean onStartRunning(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunCanceled(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int i) {
                return false;
            }

            @Override
            public boolean onRunningTimeOut(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onFinishRunning(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerResume(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onResetRunner(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerPaused(QPackage qPackage, Test test) {
                return true;
            }


            @Override
            public boolean onRunnerPrepare(String action) {
                return true;
            }

            @Override
            public boolean onRunnerPrepared(QRunner.PrepareResult prResult) {
                return false;
            }
        };

        // Registered here and removed by the watcher below, so the listener lives exactly as long
        // as the exercise run.
        QRunner.getInstance().registerStateListener(listener, 0);

        // Keeps watching the exercise screen and releases resources once it finishes
        ActivityWatcher.watch(QcmMaker.getInstance(), ExerciseActivity.class, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int runCount) {
                if (activity.isFinishing()) {
                    VirtualStorage.get(CPSXReaderActivity.class.getSimpleName()).release();
                    QRunner.getInstance().unregisterStateListener(listener);
                } else {
                    ActivityWatcher.watch(QcmMaker.getInstance(), ExerciseActivity.class, this, ActivityWatcher.WATCH_INTERVAL);
                }
            }
        }, ActivityWatcher.WATCH_INTERVAL);


    }

    private void openCopySheet(final CPSXFile file) {
        CopySheet copySheet = file.getCopySheet();
        final Uri uri = Uri.parse(file.getUriString()).buildUpon().scheme("cpsx").build();
        final String uriString = uri.toString();

        Quasatro.registerQSystemProvider(0, new QSystemProvider() {

            @Override
            public QSystem getQSystem(String uri) {
                // Returns null for any other URI. For the matching one, it lazily creates a single
                // QSystem over the class-named VirtualStorage and maps the URI to the sheet's
                // source QCM file on every lookup.
                if (uri.equals(uriString)) {
                    VirtualStorage logger = VirtualStorage.get(CPSXReaderActivity.class.getSimpleName());
                    if (this.system == null) {
                        this.system = new QSystem(logger);
                    }
                    logger.register(uriString, file.getSourceQcmFile());
                    return this.system;
                }
                return null;
            }

            QSystem system;
        });

        createCopySheetReader(uri, copySheet).whenDone(new Task2.TaskHost() {

            public void onCopySheetResult(Task2.TaskResult result) {
                int state = result.getState();
                // For any result state other than 255, the URI mapping is dropped from the
                // storage.
                if (state != 255) {
                    VirtualStorage.get(CPSXReaderActivity.class.getSimpleName()).unregister(uriString);
                }
            }

            @Override
            public void onPromise(Object value) {
                onCopySheetResult((Task2.TaskResult) value);
            }
        });
    }

    /**
     * errorCode holds the flag bits given at construction, and dispatchIntent ORs several of them
     * together.
     */
    static class CopySheetException extends Exception {

        static int FLAG_NULL_URI = 0x2;
        static int FLAG_NULL_TYPE = 0x4;
        static int FLAG_NULL_SHEET = 0x6;

        public CopySheetException(int flag, String message) {
            this(flag, message, null);
        }

        public CopySheetException(int flag, String message, Throwable throwable) {
            super(message, throwable);
            this.errorCode = flag;
        }

        int errorCode;

    }

    /**
     * Returns a promise that resolves with null once the exercise intent is ready, rejects on an
     * error or failure, and cancels when the flow is cancelled. A null sheet is rejected at once,
     * without starting any flow.
     */
    private Task2 createCopySheetReader(final Uri uri, final CopySheet copySheet) {
        final DeferredPromise promise = new DeferredPromise();
        if (copySheet == null) {
            final CopySheetException error = new CopySheetException(CopySheetException.FLAG_NULL_SHEET, "Unable to start the copysheetReader with a null CopySheet, The CopySheet instance can't be null.");
            handleError(error);
            promise.reject(error);
            return promise;
        }
        Bundle extras = new Bundle();
        // The sheet's string form travels in the extras as the state to restore. The replay and
        // correction flags are copied from the caller's intent and default to true, and play_state
        // defaults to 10.
        extras.putString("copysheet_state_to_restore", copySheet.toString());
        extras.putBoolean("force_allow_action_replay", getIntent().getBooleanExtra("force_allow_action_replay", true));
        extras.putBoolean("force_allow_test_correction", getIntent().getBooleanExtra("force_allow_test_correction", true));
        extras.putInt("play_state", getIntent().getIntExtra("play_state", 10));
        extras.putInt("layout_id", R.layout.qmkc_activity_cpsx_reader);
        QcmMaker.getInstance().createPlayFlow().setUri(uri).setExtras(extras).start(this, new PlayFlow.Callback() {
            @Override
            public void onError(Throwable error) {
                handleException((Exception) error);
            }

            public void handleException(Exception e) {
                handleError(e);
                promise.reject(e);
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onCanceled() {
                promise.cancel();
            }

            @Override
            public void onProgress(int progress) {
            }

            public void onIntentReady(Intent intent) {
                startExerciseRun(intent);
                promise.resolveNull();
            }

            @Override
            public void onSuccess(Object intent) {
                onIntentReady((Intent) intent);
            }

            @Override
            public void onFailure(Throwable error) {
                handleError(error);
                promise.reject(error);
            }
        });
        return promise;
    }

    public static void start(Context context, Uri uri) {
        start(context, uri, null);
    }

    /**
     * The password, when given, travels as the "decryption_password" extra that handleIntent reads
     * back. The type is set to "application/cpsx", so the file-reading path is taken.
     */
    public static void start(Context context, Uri uri, String password) {
        start(context, uri, password, null);
    }

    public static void start(Context context, Uri uri, String password, Bundle extras) {
        Intent intent = new Intent(context, CPSXReaderActivity.class);
        intent.setDataAndType(uri, "application/cpsx");
        if (password != null) {
            intent.putExtra("decryption_password", password);
        }
        // Extras are merged only when present and non-empty.
        if (extras != null && !extras.isEmpty()) {
            intent.putExtras(extras);
        }
        // A context that is not an activity needs a new task to start from
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Collects every missing input into one error code. For example, a null URI with a present
     * type gives FLAG_NULL_URI alone, while both missing gives FLAG_NULL_URI | FLAG_NULL_TYPE. A
     * type matching neither branch is neither opened nor reported.
     */
    private void dispatchIntent(final Uri uri, String dataType, String password, String copysheetJSON) {
        try {
            if (uri == null || dataType == null) {
                int flagError = 0;

                if (uri == null) {
                    flagError = flagError | CopySheetException.FLAG_NULL_URI;
                }
                if (dataType == null) {
                    flagError = flagError | CopySheetException.FLAG_NULL_TYPE;
                }
                throw new CopySheetException(flagError, "Neither the targetUri nor the dataType from the intent submitted can be Null or empty");
            }
            if ("application/cpsx-qcm".equals(dataType)) {
                openJsonCopySheet(uri, copysheetJSON);
            } else if ("application/cpsx".equals(dataType) || "application/octet-stream".equals(dataType)) {
                readCpsxFile(uri, password);
            }
        } catch (Exception e) {
            handleError(e);
        }

    }


    private void readCpsxFile(final Uri uri, final String password) {
        // CPSXFile.read runs in doInBackground, and the file is opened in the then callback.
        ReadTask readTask = (ReadTask) CacheFactory.getDefault().execute(new ReadTask() {
            @Override
            protected CPSXFile doInBackground(final AsyncTask.PromiseArgs args) throws QException {
                return CPSXFile.read(uri.toString(), password);
            }
        });
        readTask.then(new AsyncTask.PromiseCallback() {
            public void onFileRead(CPSXFile file) {
                CPSXReaderActivity.this.openCopySheet(file);
            }

            @Override
            public void onPromise(Object value) {
                onFileRead((CPSXFile) value);
            }
        }).catchError(new AsyncTask.PromiseCallback() {

            @Override
            public void onPromise(Object value) {
                onReadError((Throwable) value);
            }

            public void onReadError(Throwable error) {
                // Encryption failures are routed to handleEncryptedFile. Like every other read
                // error, they end in handleError.
                if (error instanceof com.quasatro.core.security.SecurityManager.EncryptionException) {
                    handleEncryptedFile(error, uri, password);
                } else {
                    handleError(error);
                }
            }
        });
    }

    private void handleIntent(Intent intent) {

        Uri data = intent.getData();
        String type = intent.getType();

        String cpsxPassword = intent.getStringExtra("decryption_password");
        String json = intent.getStringExtra("json_copy_sheet");

        dispatchIntent(data, type, cpsxPassword, json);
    }

    private void handleEncryptedFile(Throwable error, Uri uri, String password) {
        handleError(error);
    }

    /**
     * Every failure closes the reader, so the user is returned to the previous screen.
     */
    private void handleError(Throwable error) {
        error.printStackTrace();
        finish();
    }

    private void openJsonCopySheet(final Uri uri, String copysheetJSON) {
        try {
            // JSON parsing failures and a null sheet both end in handleError.
            CopySheet copySheet = CopySheet.from(copysheetJSON);
            createCopySheetReader(uri, copySheet);
        } catch (Throwable e) {
            handleError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        final CommonDialog loadingDialog = Dialogs.createLoadingDialog(this);
        loadingDialog.setLockOrientation(true);
        loadingDialog.setKeepScreenOn(true);
        loadingDialog.setCancelableOnTouchOutside(false);

        loadingDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtils.makeToastFromResource(CPSXReaderActivity.this, R.string.qrs_msg_task_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        // Everything else is deferred until the engine has started. If the start fails, a toast is
        // shown and the activity closes.
        QcmMaker.getInstance().startEngine()
                .then(value -> {
                    onRunnerIdReady((Integer) value);
                }).catchError(new Task2.TaskHost() {

                    @Override
                    public void onPromise(Object value) {
                        onStartError((Throwable) value);
                    }

                    public void onStartError(Throwable e) {
                        ToastUtils.makeToastFromResource(CPSXReaderActivity.this, R.string.dpr_msg_copysheet_load_failed, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });


    }
}
