/*
 * Routes app events to analytics logging on the AnalyticsTracker host. install creates a router,
 * stores it in instance, and registers it with the test runner, the analytics signal bus, the
 * editor action bus and the launch interceptor. From then on, signals are decoded by name and
 * variable position. Runner state changes log test start, completion and reset, and screen
 * launches start activity watchers. Those watchers chain through ActivityRelauncher and
 * EditorCountReporter, which call back into relaunchActivity and checkEditorQcmCount until the
 * watched activity finishes. Every listener method that returns a boolean returns false.
 */
package app.analytics;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog.CommonDialog;

import com.android.qmaker.core.app.editor.EditorEventBus;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import java.util.Objects;

import events.ActivityWatcher;
import app.events.Analytics;
import app.events.EventArgs;

import app.cache.FileLoader;

import launch.LaunchInterceptor;

import swipe.SwipeController;

public class RunnerEventRouter implements QRunner.StateListener, Analytics.EventListener, QSystem.EventListener {
    /**
     * Set by install; each call replaces it with a new router.
     */
    static RunnerEventRouter instance;
    /**
     * Receives every log call; it is assigned only in the constructor.
     */
    AnalyticsTracker host;
	private final EditorEventBus.ActionListener editorListener = new EditorEventBus.ActionListener() {

		@Override
		public boolean onAction(final EditorEventBus.Action event) {

			event.post(new Runnable() {
				@Override
				public void run() {
					// An intent without a component gives a null name, which matches neither class
					// below, so nothing is logged.
					String cname = event.getIntent().getComponent()!=null?event.getIntent().getComponent().getClassName():null;
					
					// Opening the editor starts the added-entry count; opening the project viewer
					// logs the project from the request.
					if(Objects.equals(cname, EditorActivity.class.getName()))
						requestEditorCount();
					else if(Objects.equals(cname, ProjectViewerActivity.class.getName())) 
						host.logProjectEditorOpen(event.getRequest().getProject());
				}
			});
			
			return false;
		}
	};
	private LaunchInterceptor.Listener launchListener = new LaunchInterceptor.Listener() {

		@Override
		public boolean onLaunch(final LaunchInterceptor.Event event) {
            event.post(new Runnable() {
                @Override
                public void run() {
                    // Without an explicit component there is no class to compare, so the launch is
                    // not tracked.
                    if (event.getIntent().getComponent() == null) return;
                    String cname = event.getIntent().getComponent().getClassName();

                    // Exercise and quiz screens get a watcher that logs when they are left; a
                    // preview launch logs its content instead.
                    if (cname.equals(ExerciseActivity.class.getName()) || cname.equals(QuizActivity.class.getName())) {
                        Class<? extends Activity> launchActClazz = null;

                        if (cname.equals(ExerciseActivity.class.getName()))
                            launchActClazz = ExerciseActivity.class;
                        else
                            launchActClazz = QuizActivity.class;

                        openActivity(launchActClazz);

                    } else if (cname.equals(PreviewerActivity.class.getName())) host.logQuizPreview(event.getLaunchInfo().getContent());

                }
            });
            return false;
		}
	};

    @Override
    public boolean onEvent(final String signal, final EventArgs eventArgs) {
        // Each signal is handled on its own new thread, so handling leaves the sender's thread and
        // signals may finish out of order. Any exception is logged as a system error named
        // "analytic_signal".
        new Thread() {
            @Override
            public void run() {
                try {
                    handleSignal(signal,eventArgs);
                } catch (Exception e) {
                    host.logSystemError("analytic_signal",e);
                    e.printStackTrace();
                }
            }
        }.start();

        return false;
    }

    /**
     * Events from QSystem are received but ignored.
     */
    @Override
    public void onEvent(QSystem system, int event, String message, int errorCode, PayLoad payload) {

    }

    RunnerEventRouter(AnalyticsTracker app) {
        this.host = app;
    }

    private Activity currentActivity() {
        return QcmMaker.getInstance().getActiveActivity();
    }

    private void registerListeners() {
        // Registers for runner state changes and subscribes to five signal names on the analytics
        // bus.
        QRunner.getInstance().registerStateListener(this, 0);
        Analytics.getInstance().subscribe(this, "editor.signal",
                "edit_warning",
                "edit_error",
                "exercise.signal",
                "q_and_a_import_completed");


        EditorEventBus.register(editorListener);
        LaunchInterceptor.register(launchListener);

    }

    /**
     * Always returns true; calling it twice registers a second router with every source.
     */
    public static boolean install(AnalyticsTracker qcmMaker) {
		instance = new RunnerEventRouter(qcmMaker);
		instance.registerListeners();
		return true;
	}

    private void handleErrorDialogResult(CommonDialog dialog, int which) {
        // Only the positive button logs, with location "when_error"; other buttons log nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                host.logQaQxtDoc("when_error");
                break;
        }
    }

	/**
	 * Only the positive button is logged; other buttons log nothing.
	 */
	private void handleQxtDialogResult(CommonDialog dialog, int which) {
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			host.logQaIgnoreInvalid();
			break;
		}
	}

    /**
     * Signals carry positional variables: 0 is the source and 1 the event name, and later slots
     * hold event-specific data such as a dialog at 2 or an error at 4.
     */
    private void handleSignal(String signal, EventArgs eventArgs) {

        // The edit error and warning branches do not return, so those signals also go on through
        // the source and event handling below.
        if ("edit_error".equals(signal))
            host.logSystemError(""+eventArgs.getVariable(2, "unknown"), eventArgs.getVariable(3));
        else if ("edit_warning".equals(signal))
            host.logSystemWarning(""+eventArgs.getVariable(2, "unknown"), eventArgs.getVariable(3));
        else if ("q_and_a_import_completed".equals(signal) || "q_and_a_import_forced".equals(signal)) {
            // Import signals carry the result at 0, a loader failure at 1 and a string at 2, and
            // their handling ends here.
            ImportResult importResult = eventArgs.getVariable(0);
            host.logImportOutcome(importResult.qcmList, eventArgs.getVariable(1, FileLoader.Failure.class), eventArgs.getStringVariable(2));
            return;
        }

        // The source falls back to the last activity's simple name, or "default" when there is
        // none.
        String source = eventArgs.getStringVariable(0) != null ? eventArgs.getStringVariable(0) : currentActivityName();
        String event = eventArgs.isVariableDefined(1) ? eventArgs.getStringVariable(1) : null;

        // Signals without an event name at slot 1 log nothing further.
        if (event == null) {
            return;
        }

        if ("caution_edit_locked".equals(event)
                || "caution_edit_encrypted".equals(event)) {
            // Locked and encrypted cautions both log the package at slot 3 in the same way.
            host.logEditLockedShown((QPackage) eventArgs.getVariable(3));
            return;
        }

        switch (event) {
            // These test-end failures log the error at slot 4, or null when it is absent.
            case "test_end_activity_detached":
            case "test_end_progress_dialog_detached":
            case "test_end_general_fail":
                host.logSystemError(event, eventArgs.isVariableDefined(4) ? eventArgs.getVariable(4) : null);
                return;
        }

        // Names starting with "error_" or "warning_" are logged as such and return here, so the
        // switch below never sees them; only "error_qxt_validation" goes on, for its dialog.
        if (event.startsWith("error_")) {
            host.logSystemError(event, eventArgs.isVariableDefined(4) ? eventArgs.getVariable(4) : null);
            if (!"error_qxt_validation".equals(event))
                return;
        }
        if (event.startsWith("warning_")) {
            host.logSystemWarning(event, (eventArgs.isVariableDefined(4) ? eventArgs.getVariable(4) : null));
            return;
        } else switch (event) {
            case "manage_prop_shortcut":
                host.logManageShortcut();
                break;
            case "request_edit_shortcut":
                host.logEditPropShortcut();
                break;
            case "request_q_and_a_import":
                host.logQaImportShown(source);
                break;
            case "q_and_a_import_failure":
                // The import error is logged first; only a "qxt" import that comes with a dialog
                // also gets a button listener.
                String importType = eventArgs.getStringVariable(4);
                host.logImportError(eventArgs.getVariable(3, Throwable.class), importType);
                CommonDialog commonDialog = eventArgs.getVariable(2);
                if (commonDialog != null && "qxt".equals(importType))
                    commonDialog.addButtonListener((dialog, which) -> handleErrorDialogResult(dialog, which));
                break;
            case "test_end_request_review":
                host.logReviewTestChoice(source, getTestManager());
                break;
            case "test_end_request_correction":
                host.logTestCorrection(source, getTestManager());
                break;
            case "q_and_a_import_qxt_explanation":
                host.logQaQxtExplain();
                host.logImportSelected("qxt");
                break;
            case "q_and_a_import_show_qxt_doc":
                String docLocation = eventArgs.getStringVariable(2);
                // The "on_init" location logs a separate system event; any other location, null
                // included, goes to logQaQxtDoc.
                if (Objects.equals(docLocation, "on_init"))
                    host.logSystemEvent("q_a_qxt_doc_on_init");
                else host.logQaQxtDoc(docLocation);
                break;
            case "error_qxt_validation":
                // Reached only for this one "error_" name, after it was logged as an error above;
                // the dialog at slot 2 gets a listener for its buttons.
                CommonDialog dialog = eventArgs.getVariable(2);
                dialog.addButtonListener((d, which) -> handleQxtDialogResult(d, which));
                break;
            case "q_and_a_import_type_selected":
                host.logImportSelected(eventArgs.getStringVariable(3));
                break;
            case "test_exercise_spelling":
                host.logExerciseSpeaking();
                break;
            case "os_edit_obsolete":
                // Cancelling logs code 4, and a button logs its own index; with no dialog, code 5
                // is logged at once.
                CommonDialog cDialog = eventArgs.getVariable(2);
                if (cDialog != null) {
                    cDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            host.logOsObsolete(4);
                        }
                    });
                    cDialog.addButtonListener(new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onClick(CommonDialog dialog, int i) {
                            host.logOsObsolete(i);
                        }
                    });


                } else host.logOsObsolete(5);
                break;

        }

        // Review and correction requests, already logged in the switch, also log a correcter
        // screen: "quiz_correcter" over a QuizActivity, otherwise "exam_correcter".
        if (event.equals("test_end_request_correction")
                || event.equals("test_end_request_review")) {

            Activity a = currentActivity();

            host.logScreen(a, (a instanceof QuizActivity ? "quiz" : "exam") + "_correcter");

        }

    }

    /**
     * Watches the latest EditorActivity with a reporter holding count as the baseline; the
     * reporter and EditorCountRetry call this again while the editor stays open.
     */
    final void checkEditorQcmCount(int count) {
        final int _QcmCount = count;
        ActivityWatcher.watch(QcmMaker.getInstance(), EditorActivity.class, new EditorCountReporter(this,_QcmCount), ActivityWatcher.MODE_LATEST);
    }

    /**
     * Reads the current editor's entry count, or 0 while it is unedited, and starts the baseline
     * watch with it; exceptions such as a failed cast are swallowed.
     */
    private void requestEditorCount() {
		ActivityWatcher.watch(QcmMaker.getInstance(),EditorActivity.class, new ActivityWatcher.Callback() {
            int lastCount = 0;
            @Override
            public void onRun(final Activity activity, int state) {
                try {

                    int val = ((EditorActivity)activity).isUnedited()? 0 : ((EditorActivity)activity).getEditingFile().getQcmCount();
                    lastCount = val;

                    checkEditorQcmCount(val);

                }catch (Exception e){e.fillInStackTrace();
                }
            }
        }, ActivityWatcher.MODE_CURRENT);
	}
	
	/**
	 * Starts the leave watch on the latest activity of clazz; RelaunchCallback calls this again
	 * until the activity is seen finishing.
	 */
	final void relaunchActivity(Class<? extends Activity> clazz){
		ActivityWatcher.watch(QcmMaker.getInstance(),clazz, new ActivityRelauncher(this,clazz), ActivityWatcher.MODE_LATEST);
	}

    /**
     * On the current instance of the launched class, starts the leave watch through
     * relaunchActivity.
     */
    private void openActivity(final Class<? extends Activity> activityClazz) {
        ActivityWatcher.watch(QcmMaker.getInstance(),activityClazz, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int mode) {
                try {

                    relaunchActivity(activityClazz);

                }catch (Exception e){e.fillInStackTrace();}
            }
        }, ActivityWatcher.MODE_CURRENT);

    }
	
	TestManager getTestManager() {
		return QRunner.getInstance().getTestManager();
	}

    /**
     * Simple class name of the last activity, or "default" when none is recorded.
     */
    String currentActivityName(){
        Activity a = QcmMaker.getInstance().getLastActivity();
        return a != null?a.getClass().getSimpleName():"default";
    }

	@Override
	public boolean onStartRunning(QPackage qpack, Test test) {
        // The screen name depends on the active activity: "quiz_exerciser" for a QuizActivity, and
        // "exam_exerciser" otherwise, null included.
        Activity quest =  currentActivity();
        host.logTestStarted(currentActivityName(), test);

        host.logScreen(quest, (quest instanceof QuizActivity?"quiz":"exam")+"_exerciser");
		return false;
	}

	@Override
	public boolean onRunnerPrepare(String contextName) {
		return false;
	}

	@Override
	public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {
        Activity act = currentActivity();

        // Only quiz screens with a swipe controller get page tracking.
        if(act instanceof QuizActivity) {
            SwipeController swipeController = ((QuizActivity)act).getSwipeController();
            if(swipeController!=null)
                swipeController.setPageListener(new SwipeController.PageListener() {
                    int lastState = 0;

                    @Override
                    public void onStateChanged(int pageState) {
                        // State 1 logs the snap screen every time, while a return to 0 logs the
                        // exerciser only when coming from 1. For example, the sequence 0, 1, 0, 0
                        // logs the snap screen and then the exerciser once.
                        if(pageState == 1)
                            host.logScreen(act, "quiz_correcter_snap");
                        else if( pageState == 0 && lastState == 1)
                            host.logScreen(act, "quiz_exerciser");

                        lastState = pageState;
                    }
                });

        }

		return false;
	}

	@Override
	public boolean onRunningExerciseChanged(QPackage qpack, Test test, Exercise exercise, int index) {
		return false;
	}

	@Override
	public boolean onRunningTimeOut(QPackage qpack, Test test) {
		return false;
	}

	@Override
	public boolean onFinishRunning(QPackage qpack, Test test) {
		// Completion is logged with the runner's TestManager rather than the test argument.
		host.logTestCompleted(currentActivityName(), getTestManager());
		
		return false;
	}

	@Override
	public boolean onRunnerTimeTick(QPackage qpack, Test test) {
		return false;
	}

	@Override
	public boolean onRunnerPaused(QPackage qpack, Test test) {
		return false;
	}

	@Override
	public boolean onRunnerResume(QPackage qpack, Test test) {
		return false;
	}

	@Override
	public boolean onRunCanceled(QPackage qpack, Test test) {
		return false;
	}

	@Override
	public boolean onResetRunner(QPackage qpack, Test test) {
		// Reset is logged with the test; the other runner states log nothing.
		host.logTestReset(currentActivityName(), test);
		
		return false;
	}

}
