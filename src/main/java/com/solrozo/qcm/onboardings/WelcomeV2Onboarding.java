/*
 * Runs a guided welcome tour on the home screen's workspace page. It asks for storage access,
 * deploys a demo quiz, then highlights the play, details, creation, option-menu and long-click
 * controls with TapTargetView overlays, one after another. lastStep holds the current STEP_
 * number, and playStep maps a number to the scenario that runs it, while playNext plays the step
 * after a given one. Each scenario records its step, waits for views or reloads the workspace
 * list, then shows one target whose listener starts the next scenario, so control moves through
 * callbacks rather than a loop. Registration with QcmFileManager routes demo deployment task
 * events back here, and onFinished cancels pending runnables and logs the last step reached.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;

import app.analytics.AnalyticsTracker;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.core.uis.views.ViewPager;
import com.solrozo.qcm.activities.AboutActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;

import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import app.cache.BackgroundTask;
import app.cache.DeferredPromise;
import app.cache.DocumentUriUtils;
import app.cache.ImmediatePromise;
import app.cache.PermissionUtils;
import app.cache.ButtonSpec;

import app.dialogs.MessageDialog;
import app.dialogs.WorkspaceMenuBottomSheetDialog;

import app.bootstrap.DemoDeployer;
import app.bootstrap.QcmFileManager;
import app.bootstrap.StorageProbe;

import utils.DeviceUtils;

import app.events.ActivityHooks;
import app.text.ClickableLinkMovement;
import app.events.EventArgs;

import app.core.AnalyticsProvider;

import app.promise.CompletionCallback;
import app.promise.FragmentPager;
import app.promise.Task2;

import app.storage.FileStorageBase;

import app.qcm.list.WorkspaceFragment;

import async.AsyncTask;

import processes.ProcessListener;

import app.manager.ManagerBase;

import java.io.File;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.List;

/**
 * Extends BaseOnboarding for the activity and lifecycle hooks it overrides, and implements
 * ProcessListener so that QcmFileManager can report the start and end of the demo deployment task
 * while this object is registered.
 */
public class WelcomeV2Onboarding extends BaseOnboarding implements ProcessListener {


    /**
     * Ordered step numbers. playNext adds one to the current step, so numeric order is the tour
     * order: after step 3, first play, playNext runs step 4, the details scenario. Changing a
     * value changes which scenario follows which, and playStep's switch must stay in line with
     * these values.
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_INVITE_TO_GIVE_PERMISSION = 1;
    public static final int STEP_START_DEMO_QUIZ_DEPLOYING = 2;
    public static final int STEP_INVITE_FIRST_PLAY = 3;
    public static final int STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS = 4;
    public static final int STEP_CREATION_INTRO = 5;
    public static final int STEP_QCM_FILE_OPTION_MENU  = 6;
    public static final int STEP_QCM_FILE_LONG_CLICK_SELECTION  = 7;


    /**
     * Written with the current time when the permission dialog is about to show. If it is already
     * present and a tree URI is persisted, the permission scenario ends the tour with code 4
     * instead of asking again.
     */
    static String PREF_KEY_FIRST_START = "welcome_v2_first_start";
    static final String PREF_KEY_LAST_STEP = "welcome_last_step";

    static final boolean DEBUG = false;
    /**
     * Current step, set by notifyStepChanged and by onPrepare from the first launch parameter.
     * onStarted replays it directly when the workspace already has storage access and it is above
     * zero.
     */
    int lastStep = 0;
    /**
     * Pending delayed tasks, kept so that a rerun of the same scenario, or onFinished, can cancel
     * them through QcmMaker.cancelDelayed before they fire.
     */
    Runnable firstPlayScenarioRunnable = null;
    Runnable knowMoreAboutQcmFileScenarioRunnable = null;
    Runnable creationIntroRunnable = null;

    /**
     * Delays in milliseconds. 500 ms is used before the creation intro, before the first-play
     * proposition and before hooks that wait for HomeActivity to resume. 800 ms is used before the
     * tour is marked pending.
     */
    private static final long DURATION_LATENCY_SHORT = 500;
    private static final long DURATION_LATENCY_LONG = 800;
    /**
     * The activity seen as a pager of fragments. Most tap-target steps return at once unless its
     * current position is 0.
     */
    FragmentPager pageHolder;
    /**
     * Workspace list fragment whose RecyclerView rows are targeted. It is set in onPrepare, or
     * lazily from pager page 0 by getWorkspacePage.
     */
    WorkspaceFragment workspacePage;
    /**
     * Set once the demo deployment task has been started, so a later startDeployingDemoQuiz call
     * takes the lookup branch and does not deploy again.
     */
    boolean demoDeployCalled = false;
    /**
     * Reused while it is showing. showProgressDialog builds a new one only when there is none or
     * the old one is hidden.
     */
    ProgressDialog progressDialog;
    AnalyticsTracker analytics;


    /**
     * When the workspace fragment exists but has no view yet, the method waits. A listener calls
     * onStarted again from onViewCreated, and the listener is removed there or on detach.
     * Otherwise it initializes analytics and picks where to resume.
     */
    @Override
    protected void onStarted(final FragmentActivity activity) {
        if (workspacePage != null && !workspacePage.isViewCreated()) {
            workspacePage.addListener(new WorkspaceFragment.FragmentCallbacks() {
                @Override
                public void onAttach(Context context) {

                }

                // Removing the listener on detach as well keeps it from lingering when the
                // fragment goes away before its view is ever created.
                @Override
                public void onDetach() {
                    workspacePage.removeListener(this);
                }

                @Override
                public void onViewCreated(View view, Bundle savedInstanceState) {
                    // Runs the whole start logic again now that the view exists, then drops this
                    // listener so it fires only once.
                    onStarted(activity);
                    workspacePage.removeListener(this);
                }
            });
            return;
        }
        // initialize onboarding event tracker
        analytics = AnalyticsTracker.getInstance(activity);
        // A recorded step is replayed as is, but only with storage access. Without access, a
        // resumed tour begins again from the step after lastStep.
        if (isWorkspaceInitialized()) {
            if (lastStep > 0) {
                playStep(lastStep);
                return;
            }
        }
        // playNext runs lastStep + 1. With lastStep 0 that is step 1, the storage permission
        // scenario.
        playNext();
    }

    /**
     * Accepts the activity only when it is a FragmentPager whose current page is a
     * WorkspaceFragment. The first launch parameter, read as an int through EventArgs, becomes
     * lastStep, so a caller can resume at a given step. Any other case defers to the base class.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object... params) {
        if (activity instanceof FragmentPager) {
            pageHolder = (FragmentPager) activity;
            int position = ((FragmentPager) activity).getCurrentPosition();
            // A negative position rejects the activity before any state is taken from the
            // parameters.
            if (position < 0) return false;
            if(params!=null&&params.length>0){
                lastStep = new EventArgs(params).getIntVariable(0);
            }

            Fragment fragment = pageHolder.getFragment(position);
            if (fragment instanceof WorkspaceFragment) {
                workspacePage = (WorkspaceFragment) fragment;
                return true;
            }
        }
        return super.onPrepare(activity, params);
    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {
        Log.d("onboarding", "activity resume");
    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    /**
     * Unregisters from deployment events first, so no task callback reaches a destroyed activity.
     * If the activity is finishing before storage access was granted, the tour is reset and marked
     * pending for home/welcome, so it is scheduled with the next activity. If the activity is
     * being destroyed without finishing, for example when the system recreates it, this same
     * onboarding is shown again once an instance of that activity class reaches the started mode.
     */
    @Override
    protected void onActivityDestroyed(final Activity activity) {
        QcmFileManager.getInstance().unregister(this);
        if (activity.isFinishing()) {
            if (!isWorkspaceInitialized()) {
                // notify to be scheduled when next activity is created
                reset();
                OnboardingManager.markPending("home", "welcome");
            }
        } else {
            // continue the onboarding once the activity is available again
            ActivityHooks.runWhenAvailable(activity.getApplication(), activity.getClass(), new ActivityHooks.RunCallback() {
                @Override
                public void onRun(Activity activity, int flags) {
                    // show this same onboarding ui
                    OnboardingManager.getInstance().show((FragmentActivity) activity, getGroup(), getName(), true);

                }
            }, ActivityHooks.MODE_STARTED, 1000);


        }
    }

    /**
     * Only one fixed message id is handled. It rewinds lastStep to 1 without playing anything, so
     * the next playNext runs step 2, the demo deployment.
     */
    @Override
    protected void onEventDispatched(int messageId, Bundle eventDetails) {
        if (messageId == -406040016) {
            notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Cancels every pending scenario runnable so that none fires after the tour ends. It also
     * turns the workspace auto prompt back on, logs the finish code with the last step, and stops
     * listening for deployment tasks. Only code 2 marks home/welcome completed here. Codes 3, 4
     * and 5, which the scenarios also use, are not marked by this method.
     */
    @Override
    protected boolean onFinished(int code) {
        if (firstPlayScenarioRunnable != null)
            QcmMaker.cancelDelayed(firstPlayScenarioRunnable);
        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.cancelDelayed(knowMoreAboutQcmFileScenarioRunnable);
        if (creationIntroRunnable != null) QcmMaker.cancelDelayed(creationIntroRunnable);
        if (workspacePage != null) {
            workspacePage.setAutoPromptEnabled(true);
        }
        if (analytics != null) {
            analytics.logObdg(this, code, getLastStep());
        }
        QcmFileManager.getInstance().unregister(this);

        if (code == 2)
            OnboardingManager.markCompleted("home", "welcome");

        return super.onFinished(code);
    }

    /**
     * Storage is kept per pager page under the name "onboarding_page_" plus the index. For
     * example, page 0 reads "onboarding_page_0".
     */
    private FileStorageBase getPreferences(int pageIndex) {
        return AnalyticsProvider.getStorage("onboarding_page_" + pageIndex);
    }
    private void playNext() {
        playNext(getLastStep());
    }

    /**
     * Uses the page the view pager shows now, so the first-start key of the permission scenario is
     * stored for that page.
     */
    private FileStorageBase getPreferences() {
        return getPreferences(getCurrentPageIndex());
    }
    /**
     * Runs the step after current. Math.abs means a negative step such as -2 also leads to step 3.
     */
    private void playNext(int current) {
        playStep(Math.abs(current) + 1);
    }

    /**
     * Cancels any earlier pending intro and locks swiping, so the pager stays on the workspace
     * page. After 500 ms it unlocks swiping and, if the tour is still running, shows the creation
     * target. With no view pager nothing is scheduled.
     */
    private void beginCreationIntroScenario() {
        if (creationIntroRunnable != null) QcmMaker.cancelDelayed(creationIntroRunnable);
        if (getViewPager() == null) return;
        // disable swipe events
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.runDelayed(creationIntroRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                // Swiping is restored before the running check, so a tour that ended during the
                // wait does not leave the pager locked.
                if (!isRunning()) return;
                workspacePage.setAutoPromptEnabled(true);
                displayFirstCreationProposition(workspacePage.getActivity());
            }
        }, DURATION_LATENCY_SHORT);

    }

    // 2
    private void beginDemoQuizDeployingScenario() {
        // On success, the demo counts as deployed and notifyQcmFileStorageContainReady advances
        // the tour. On failure with a live activity and storage access, a non-cancelable dialog
        // offers three choices. Retry restarts after 1 s with a toast. Continue plays the next
        // step. Stop finishes with code 4 and reloads the list with flag 1. With no live activity
        // the tour ends with code 3. A live activity without storage access gets no dialog.
        startDeployingDemoQuiz().onSuccess(result -> {
            // demo quiz is now deployed
            notifyQcmFileStorageContainReady();
        }).onError(result -> {
            // The error arrives untyped. A null result is tolerated and is only printed when
            // present.
            Throwable error = (Throwable) result;
            if (error != null) {
                error.printStackTrace();
            }
            final FragmentActivity activity = getActivity();
            // The dialog is not cancelable at all, so one of its three buttons is the only way on.
            if (activity != null && !activity.isFinishing()) {
                if (isWorkspaceInitialized()) {
                    Dialogs.createMessageDialog(activity, ResIdsBlockE.onboarding_retry_icon, activity.getString(ResourceIds.onboarding_issue_title), activity.getString(ResourceIds.onboarding_demo_failed_message),
                            new String[]{activity.getString(ResourceIds.action_retry),
                                    activity.getString(ResourceIds.action_continue),
                                    activity.getString(ResourceIds.action_stop)

                            }, new CommonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(CommonDialog dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        postDelayed(new Runnable() {
                                            public void run() {
                                                ToastUtils.makeToastFromResource(activity, ResourceIds.onboarding_restarting_toast, Toast.LENGTH_LONG).show();
                                                restart();
                                            }
                                        }, 1000);

                                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                        playNext();
                                    } else if (DialogInterface.BUTTON_NEUTRAL == which) {
                                        notifyFinished(4);
                                        if (workspacePage != null) {
                                            workspacePage.reloadWithFlags(1);
                                        }
                                    }
                                }
                            })
                            .setCancelableOnTouchOutside(false)
                            .setCancelable(false);
                }
            } else {
                notifyFinished(3);
            }
        });
    }

    // 3
    private void beginFirstPlayScenario() {
        // Skips straight to the details scenario once at least one quiz play session has been
        // counted. Otherwise it locks swiping and waits 1000 ms, then unlocks swiping. If the tour
        // still runs, it proposes the first play when the list has items, and ends with code 5 and
        // a reload when the list is empty. A missing view pager ends the tour with code 3.
        if (firstPlayScenarioRunnable != null) QcmMaker.cancelDelayed(firstPlayScenarioRunnable);
        if (analytics.quizPlaySessionCount() > 0) {
            beginKnowMoreAboutQcmFileScenario();
            return;
        }
        if (getViewPager() == null) {
            notifyFinished(3);
            return;
        }
        // disable scrolling
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.runDelayed(firstPlayScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                // enable scrolling
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning()) return;
                workspacePage.setAutoPromptEnabled(true);
                if (workspacePage.getItemCount() > 0) {
                    displayFirstPlayProposition(workspacePage.getActivity());
                } else {
                    notifyFinished(5);
                    if (workspacePage != null) {
                        workspacePage.reloadWithFlags(1);
                    }
                }
            }
        }, 1000);
        // The step is recorded before the delayed task fires, so an onStarted during the 1000 ms
        // wait replays step 3.
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);


    }

    // 4
    private void beginKnowMoreAboutQcmFileScenario() {
        // Needs both the view pager and the workspace page. If either is missing, it logs a
        // settings event. With a live activity it then shows a non-cancelable dialog: retry resets
        // the tour after 1 s, continue plays the next step, and stop finishes with code 4. With
        // both present it locks swiping for 1000 ms, then unlocks it and highlights the first row,
        // or finishes with code 2 when the list is empty.
        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.cancelDelayed(knowMoreAboutQcmFileScenarioRunnable);

        final ViewPager viewPager = getViewPager();
        if (viewPager == null || workspacePage == null) {
            QcmMaker.getAnalytics().logSettingsNamed("wlcm_obdg_viewpager_NULL");
            final FragmentActivity activity = getActivity();
            // With no live activity there is nothing to show a dialog on, so the tour ends with
            // code 3.
            if (activity == null || activity.isFinishing()) {
                notifyFinished(3);
                return;
            }
            Dialogs.createMessageDialog(activity, ResIdsBlockE.onboarding_retry_icon, activity.getString(ResourceIds.onboarding_issue_title), activity.getString(ResourceIds.onboarding_page_missing_message),
                    new String[]{activity.getString(ResourceIds.action_retry),
                            activity.getString(ResourceIds.action_continue),
                            activity.getString(ResourceIds.action_stop)

                    }, new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onClick(CommonDialog dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                // retry onboarding
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.makeToastFromResource(activity, ResourceIds.onboarding_restarting_toast, Toast.LENGTH_LONG).show();
                                        reset();
                                    }
                                }, 1000);

                            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                playNext();
                            } else if (DialogInterface.BUTTON_NEUTRAL == which) {
                                notifyFinished(4);
                            }
                        }
                    })
                    .setCancelable(false);
            return;
        }
        // No step is recorded here. The details target records step 4 when it is shown.
        viewPager.setSwipeOnTouchModeEnable(false);
        QcmMaker.runDelayed(knowMoreAboutQcmFileScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning()) return;
                workspacePage.setAutoPromptEnabled(true);
                if (workspacePage.getItemCount() > 0) {
                    displayKnowMoreAboutQcmFileTapTarget(workspacePage.getActivity());
                } else {
                    notifyFinished(2);
                }
            }
        }, 1000);

    }

    /**
     * Ends with code 3 when the activity is gone. Otherwise it records step 5 and highlights the
     * creation action, with a different title once any project edit has been counted. In
     * HomeActivity, a tap either goes straight to the option menu, for users who already edited a
     * project, or opens the workspace menu sheet and highlights its new-project entry. In other
     * activities the tap is forwarded to the real button. A cancel jumps to the option-menu step.
     */
    private void displayFirstCreationProposition(final FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            notifyFinished(3);
            return;
        }
        notifyStepChanged(STEP_CREATION_INTRO);
        // Computed once, so the title and the branch taken on tap agree even if the count changes
        // while the target is showing.
        final boolean hasAlreadyCreatedProjects = QcmMaker.getAnalytics().qpEditionCount() > 0;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.target(TapTarget.forView(activity.findViewById(ResIdsBlockF.creation_action), activity.getString(hasAlreadyCreatedProjects ? ResourceIds.creation_target_title_again : ResourceIds.creation_target_title), activity.getString(ResourceIds.creation_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(ResIdsBlockF.creation_action))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(final TapTarget step, boolean complete) {
                        if (step.id() == ResIdsBlockF.creation_action) {
                            if (activity instanceof HomeActivity) {
                                if(hasAlreadyCreatedProjects) {
                                    beginShowingQcmFileOptionMenu(activity);
                                }else {
                                    // Shared by the sheet's first choice and by a confirmed
                                    // creation dialog. It records step 6, then waits until
                                    // HomeActivity is resumed again, with the 500 ms delay, before
                                    // showing the option menu target.
                                    final Runnable showQcmFileTaptTarget = new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyStepChanged(STEP_QCM_FILE_OPTION_MENU);
                                            ActivityHooks.runWhenResumed(QcmMaker.getInstance(), HomeActivity.class, new Runnable() {
                                                @Override
                                                public void run() {
                                                    beginShowingQcmFileOptionMenu(activity);
                                                }
                                            }, ActivityHooks.MODE_RESUMED, DURATION_LATENCY_SHORT);
                                        }
                                    };
                                    // Only the choice with index 0 continues the tour from here.
                                    // Other choices do nothing in this listener.
                                    final WorkspaceMenuBottomSheetDialog dialog = WorkspaceMenuBottomSheetDialog.show(activity, (di, which, task) -> {
                                        if (which == 0) {
                                            showQcmFileTaptTarget.run();
                                        }
                                        return false;
                                    });
                                    // Canceling the sheet skips the new-project hint and goes to
                                    // the option menu.
                                    dialog.addCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            beginShowingQcmFileOptionMenu(activity);
                                        }
                                    });
                                    dialog.addShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface di) {
                                            // Waits 1000 ms after the sheet shows before looking
                                            // up its new-project entry, whose width sets the size
                                            // of the target circle.
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    beginNewProjectTapTarget(activity, dialog, showQcmFileTaptTarget);
                                                }
                                            }, 1000);
                                        }
                                    });
                                }
                            } else {
                                // Outside HomeActivity, the tap is replayed on the real view that
                                // has the same id.
                                activity.findViewById(step.id()).performClick();
                            }
                        }
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        // Dismissing the creation target still continues the tour, at the option
                        // menu step.
                        beginShowingQcmFileOptionMenu(activity);
                    }
                });
        sequence.start();
    }

    /**
     * Returns silently unless page 0 is showing. If the sheet is gone or lacks the new-project
     * entry, the tour falls back to the option menu while the activity lives. Otherwise it
     * highlights the entry with a radius of a third of its width, so 240 px wide gives 80, and
     * records step 4. A tap opens HomeActivity's creation dialog and dismisses the sheet. The
     * positive button runs the given runnable, and any other button or a cancel goes to the option
     * menu.
     */
    final void beginNewProjectTapTarget(final FragmentActivity activity, final WorkspaceMenuBottomSheetDialog dialog, final Runnable onNewProjectCreatedRunnable) {
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0) {
            return;
        }
        if (dialog == null || dialog.getActivity() == null) {
            if (!activity.isFinishing()) {
                beginShowingQcmFileOptionMenu(activity);
            }
            return;
        }
        final View view = dialog.getRootView().findViewById(ResIdsBlockF.new_project_action);
        if (view == null) {
            if (!activity.isFinishing()) {
                beginShowingQcmFileOptionMenu(activity);
            }
            return;
        }
        TapTargetSequence sequence = new TapTargetSequence(dialog.getActivity());
        sequence.target(TapTarget.forView(view, activity.getString(ResourceIds.new_project_target_title), activity.getString(ResourceIds.new_project_target_description) + " " + activity.getString(ResourceIds.new_project_target_hint))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetRadius(view.getWidth() / 3)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        beginShowingQcmFileOptionMenu(activity);
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {
                        if (step.id() == view.getId()) {
                            // The cast holds because this method is reached only from the
                            // HomeActivity branch of the creation target.
                            final CommonDialog creationDialog = ((HomeActivity)activity).createDialog();
                            creationDialog.addCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    beginShowingQcmFileOptionMenu(activity);
                                }
                            });
                            creationDialog.addButtonListener(new CommonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(CommonDialog dialog, int which) {
                                    if (which == Dialog.BUTTON_POSITIVE) {
                                        if (onNewProjectCreatedRunnable != null) {
                                            onNewProjectCreatedRunnable.run();
                                        }
                                    } else {
                                        beginShowingQcmFileOptionMenu(activity);
                                    }
                                }
                            });

                            dialog.dismiss();
                        }

                    }
                });
        sequence.start();
        // Step 4 is recorded even though the target is the new-project entry, so a resume through
        // playStep replays the details scenario.
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    /**
     * Runs only on page 0 and records step 1. With storage access already granted it moves on at
     * once. If a tree URI is persisted and this page's storage holds the first-start key, the tour
     * ends with code 4. Otherwise it registers for deployment events, stores the first-start time,
     * marks the tour pending after 800 ms, and shows the permission dialog.
     */
    private void beginRequestStoragePermissionScenario(final FragmentActivity activity) {
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0) {
            return;
        }
        notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        if (isWorkspaceInitialized()) {
            // lastStep is 1 at this point, so playNext runs step 2, the demo deployment.
            playNext();
            return;
        }
        // skip when a tree uri was already persisted on a previous start
        List<Uri> persistedUris = QcmMaker.getStorageManager().getPersistedUris();
        // Only tree URIs count. A list that holds only single-document URIs still leads to the
        // dialog.
        if (!persistedUris.isEmpty()) {
            boolean hasPersisted = false;
            for (Uri uri : persistedUris) {
                if (DocumentUriUtils.isTreeUri(uri)) {
                    hasPersisted = true;
                    break;
                }
            }
            if (hasPersisted) {
                if (getPreferences().contains(PREF_KEY_FIRST_START)) {
                    notifyFinished(4);
                    return;
                }
            }
        }
        // Registered before the dialog appears, so deployment task events that arrive while it is
        // up reach onProcessStarted and onProcessFinished.
        QcmFileManager.getInstance().register(this);
        getPreferences().putLong(PREF_KEY_FIRST_START, System.currentTimeMillis());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both this onboarding's own name and "welcome" are marked pending in its group.
                // onComplete later marks the same two names completed once the workspace reload
                // succeeds.
                OnboardingManager.markPending(getGroup(), getName());
                OnboardingManager.markPending(getGroup(), "welcome");
            }
        }, DURATION_LATENCY_LONG);
        // The message carries markup with links, handled by setLinkListener below, so its line
        // breaks are written as <br/> tags.
        String message = activity.getString(ResourceIds.storage_permission_message).replace("\n", "<br/>");
        final boolean scoped = QcmMaker.getStorageManager().isScopedStorage();
        if (scoped) {
            message = activity.getString(ResourceIds.storage_permission_scoped_message).replace("\n", "<br/>");
        }
        // update the workspace content, then mark the onboarding as completed
        final Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                startWorkspaceContentUpdate(false)
                        .onSuccess(result -> {
                            OnboardingManager.markCompleted(getGroup(), getName());
                            OnboardingManager.markCompleted(getGroup(), "welcome");
                        });
            }
        };
        final CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.onboarding_info_icon, activity.getString(ResourceIds.storage_permission_title), message, new String[]{activity.getString(ResourceIds.action_ok) + ", " + activity.getString(ResourceIds.action_allow)},
                result -> {
                    // Under scoped storage, a probe is created first and its first field is passed
                    // as the starting location for the access request. Without scoped storage, the
                    // OK button just reloads the workspace.
                    if (scoped) {
                        final ButtonSpec probe = StorageProbe.create(true);
                        // removes the probe file when it was created but access was not persisted for it
                        final Runnable deleteCreatedFileIfAnyRunnable = () -> {
                            // Going by the casts, probe.second is the probe File and probe.third
                            // tells whether it was created. Only a file that was created is
                            // deleted.
                            if (probe.second != null && (Boolean) probe.third) {
                                ((File) probe.second).delete();
                            }
                        };
                        Dialogs.requestStorageAccess(activity, new CompletionCallback<ButtonSpec>() {
                            @Override
                            public void onComplete(ButtonSpec access) {
                                // The probe file is deleted when access returns no uri or a
                                // NOT_PERSISTED result, and on a cancel. Otherwise it is kept.
                                if (access.third == PermissionUtils.PersistResult.NOT_PERSISTED || access.first == null) {
                                    deleteCreatedFileIfAnyRunnable.run();
                                }
                            }
                        }, (Uri) probe.first).addCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                deleteCreatedFileIfAnyRunnable.run();
                            }
                        });
                    } else {
                        onComplete.run();
                    }
                });

        // Only the "#more_about" link is acted on: it logs an event and opens the about screen.
        // Other links and long clicks do nothing here.
        dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String textView, ClickableLinkMovement.LinkInfo linkWrapper, String url) {
                if ("#more_about".equals(url)) {
                    QcmMaker.getAnalytics().logSystemEvent("more_about_managing_storage");
                    AboutActivity.start(activity);
                }
            }

            @Override
            public void onLongClick(String url) {

            }
        });
        // The dialog cannot be dismissed by back or by a touch outside it. It also keeps the
        // screen on and locks rotation, so its single button is the only way forward.
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setKeepScreenOn(true);
        dialog.setLockOrientation(true);
    }

    /**
     * Runs only on page 0. If the first row is not bound yet, packages are reloaded, the
     * orientation captured before loading is restored, and the method retries after 500 ms. It
     * keeps retrying until row 0 exists, and an empty workspace ends the flow with code 5.
     */
    final void beginShowingQcmFileOptionMenu(final FragmentActivity activity) {
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0) {
            return;
        }
        // The row is looked up by adapter position, so only a bound, laid-out first row can anchor
        // the target.
        RecyclerView page = workspacePage.getRecyclerView();
        RecyclerView.ViewHolder firstRow = page != null ? page.findViewHolderForAdapterPosition(0) : null;
        if (firstRow == null) {
            // update the content of the workspace, then after we can continue
            final int originalScreenOrientation = DeviceUtils.getScreenOrientation(activity);
            workspacePage.loadPackages(new CompletionCallback<List<QPackage>>() {

                @Override
                public void onComplete(final List<QPackage> result) {
                    // The orientation is set back whatever the result, before the empty check.
                    activity.setRequestedOrientation(originalScreenOrientation);
                    if (result == null || result.isEmpty()) {
                        notifyFinished(5);
                        return;
                    }
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            beginShowingQcmFileOptionMenu(activity);
                        }

                    }, 500);

                }
            });

            return;
        }


        // With the row bound but no option-menu view, the method returns without finishing the
        // tour or recording a step.
        final View view = firstRow.itemView.findViewById(ResIdsBlockF.item_option_menu);
        if (view == null) {
            return;
        }
        notifyStepChanged(STEP_QCM_FILE_OPTION_MENU);

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.target(TapTarget.forView(view, activity.getString(ResourceIds.option_menu_target_title), activity.getString(ResourceIds.option_menu_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetRadius(view.getHeight() / 3)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {
                        // A tap opens the sort menu for item 0, anchored on the highlighted view.
                        // Dismissing the menu moves to the long-click hint. Picking an item first
                        // clears that dismiss listener, so the hint appears only after an info
                        // dialog is closed by its button or canceled.
                        if (step.id() == view.getId()) {
                            final QPackage q = workspacePage.getItem(0);
                            final PopupMenu popupMenu = workspacePage.showSortMenu(view, q);
                            /*  hints to invite to perform long click on QcmFile*/
                            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu menu) {
                                    displayLongClickOnQcmFileTapTarget(activity);
                                }
                            });
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // remove the listener
                                    popupMenu.setOnDismissListener(null);
                                    Dialogs.createMessageDialog(activity, ResIdsBlockE.onboarding_info_icon,
                                            activity.getString(ResourceIds.option_menu_info_title),
                                            activity.getString(ResourceIds.option_menu_info_message),
                                            new String[]{activity.getString(ResourceIds.action_got_it)},
                                            new CommonDialog.ButtonClickListener() {
                                                @Override
                                                public void onClick(CommonDialog dialog, int which) {
                                                    displayLongClickOnQcmFileTapTarget(activity);
                                                }
                                            })
                                            .setCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    displayLongClickOnQcmFileTapTarget(activity);
                                                }
                                            });

                                    // Returning false reports the item as not handled here, so the
                                    // menu's own handling of the item still runs.
                                    return false;
                                }
                            });
                        }
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        // Canceling ends the tour with code 2, the one code that onFinished marks
                        // as completed.
                        notifyFinished(2);
                    }
                }).continueOnCancel(true);

        sequence.start();


    }

    /**
     * Records step 3 at once. Then, 500 ms later and only if the tour still runs, it highlights
     * the play area.
     */
    private void displayFirstPlayProposition(final Activity activity) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                    return;
                }

                targetClickWhenReadyForFirstPlay(activity);
            }
        }, DURATION_LATENCY_SHORT);
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);

    }


    /**
     * Ends with code 3 when there is no activity or when a page other than 0 is showing. If row 0
     * is not bound, it reloads the list, restores the orientation and calls itself after 500 ms.
     * With the row present it highlights the row's main view and records step 4. A tap clicks the
     * row's details action and starts the creation intro once HomeActivity is resumed, and a
     * cancel starts the intro at once.
     */
    private void displayKnowMoreAboutQcmFileTapTarget(final FragmentActivity activity) {
        // && binds tighter than ||, so this reads: no activity, or a pager that is off page 0.
        if (activity == null || pageHolder != null && pageHolder.getCurrentPosition() != 0) {
            notifyFinished(3);
            return;
        }
        RecyclerView page = workspacePage.getRecyclerView();
        final RecyclerView.ViewHolder firstRow = page != null ? page.findViewHolderForAdapterPosition(0) : null;
        if (firstRow == null) {
            // update the content of the workspace, then after we can continue
            final int originalScreenOrientation = DeviceUtils.getScreenOrientation(activity);
            workspacePage.loadPackages(new CompletionCallback<List<QPackage>>() {
                @Override
                public void onComplete(final List<QPackage> result) {
                    activity.setRequestedOrientation(originalScreenOrientation);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayKnowMoreAboutQcmFileTapTarget(activity);
                        }
                    }, 500);

                }
            });

            return;
        }

        final View itemMainView = firstRow.itemView.findViewById(ResIdsBlockF.item_main_view);
        if (itemMainView == null) {
            return;
        }
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.target(TapTarget.forView(itemMainView,
                activity.getString(ResourceIds.file_details_target_title), activity.getString(ResourceIds.file_details_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetRadius(firstRow.itemView.getWidth() / 3)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black) // text color
                .id(itemMainView.getId())) // target id

                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {
                        if (step.id() == itemMainView.getId()) {
                            // tap on the card item to show its details
                            firstRow.itemView.findViewById(ResIdsBlockF.item_details_action).performClick();
                            // The creation intro waits until HomeActivity is in the resumed mode
                            // again, with the 500 ms delay.
                            ActivityHooks.runWhenAvailable(QcmMaker.getInstance(), HomeActivity.class, new ActivityHooks.RunCallback() {
                                @Override
                                public void onRun(Activity activity, int flags) {
                                    beginCreationIntroScenario();
                                }
                            }, ActivityHooks.MODE_RESUMED, DURATION_LATENCY_SHORT);

                        }

                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        beginCreationIntroScenario();
                    }
                });

        sequence.start();
        // Recorded after the sequence starts, so a resumed tour replays the details scenario.
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);

    }

    /**
     * Runs only on page 0 and uses the same reload-and-retry loop, an empty workspace ending it
     * with code 5. Any tap selects item 0, and both finish and cancel end with code 2.
     */
    final void displayLongClickOnQcmFileTapTarget(final FragmentActivity activity) {
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0) {
            return;
        }
        RecyclerView page = workspacePage.getRecyclerView();
        RecyclerView.ViewHolder firstRow = page != null ? page.findViewHolderForAdapterPosition(0) : null;
        if (firstRow == null) {
            // update the content of the workspace, then after we can continue
            final int originalScreenOrientation = DeviceUtils.getScreenOrientation(activity);
            workspacePage.loadPackages(new CompletionCallback<List<QPackage>>() {
                @Override
                public void onComplete(final List<QPackage> result) {
                    activity.setRequestedOrientation(originalScreenOrientation);
                    if (result == null || result.isEmpty()) {
                        notifyFinished(5);
                        return;
                    }
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayLongClickOnQcmFileTapTarget(activity);
                        }
                    }, 500);

                }
            });

            return;
        }

        final View itemMainView = firstRow.itemView.findViewById(ResIdsBlockF.item_main_view);
        if (itemMainView == null) {
            return;
        }
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.target(TapTarget.forView(itemMainView,
                activity.getString(ResourceIds.long_click_target_title), activity.getString(ResourceIds.long_click_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetRadius(firstRow.itemView.getWidth() / 4)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black) // text color
                .id(itemMainView.getId())) // target id

                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {
                        // Selects item 0 on whichever step event arrives, without checking the
                        // target id.
                        workspacePage.selectItems(0);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        notifyFinished(2);

                    }
                });

        sequence.start();
        // Step 7 is recorded after the sequence starts, so a resumed tour replays this hint
        // through playStep.
        notifyStepChanged(STEP_QCM_FILE_LONG_CLICK_SELECTION);
    }

    /*
  Get state of the onboarding. The steps are:
     * STEP_INITIAL : value  == 0
     * STEP_INVITE_TO_GIVE_PERMISSION: value == 1 ;
     * STEP_START_DEMO_QUIZ_DEPLOYING: value == 2 ;
     * STEP_INVITE_FIRST_PLAY : value == 3 ;
     * STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS : value == 4;
     * STEP_CREATION_INTRO : value = 5;
    */
    private int getLastStep() {
        return lastStep;
    }

    @Override
    public void onProcessEnqueued(AsyncTask<?> task, String tag) {

    }

    /**
     * Starts the demo deployment scenario only while the recorded step is below 2, for example 0
     * or the permission step 1. Task starts at later steps are ignored.
     */
    @Override
    public void onProcessStarted(final AsyncTask<?> task, String tag) {
        if (getLastStep() < STEP_START_DEMO_QUIZ_DEPLOYING) {
            // first time start of demo deploying
            beginDemoQuizDeployingScenario();
        }
    }

    @Override
    public void onProcessStateChanged(AsyncTask<?> task, String tag, int state) {

    }

    /**
     * With no activity, it only unregisters from task events. If the demo profile is registered,
     * it shows a progress dialog and stops there. The completion handler of the deployment task in
     * startDeployingDemoQuiz dismisses that dialog. A failed task is ignored, and a successful one
     * without storage access rewinds the step to 1.
     */
    @Override
    public void onProcessFinished(AsyncTask<?> task, String tag) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            ManagerBase m = QcmFileManager.getInstance();
            if (m != null) {
                m.unregister(this);
            }
            return;
        }
        final DemoDeployer profileManager = QcmMaker.getInstance().getProfileManager();
        if (profileManager != null && profileManager.isDemoRegistered()) {
            showProgressDialog(activity.getString(ResourceIds.demo_deploying_message));
            return;
        }
        if (!task.isSucceeded()) {
            return;
        } else if (!isWorkspaceInitialized()) {
            // wait for the storage permission before continuing
            notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        }
    }

    /**
     * Storage access is the gate used throughout the tour: resuming a recorded step, deploying the
     * demo and settling reloads all check it.
     */
    private boolean isWorkspaceInitialized() {
        return QcmMaker.getStorageManager().hasWorkspaceAccess();
    }

    /**
     * Stops listening for deployment tasks. It records step 2 unless a step with an absolute value
     * of 2 or more is already recorded, then plays the next step. For example, 2 leads to 3, first
     * play, while a recorded 4 leads to 5.
     */
    private void notifyQcmFileStorageContainReady() {
        QcmFileManager.getInstance().unregister(this);
        if (Math.abs(getLastStep()) < STEP_START_DEMO_QUIZ_DEPLOYING) {
            notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
        }
        playNext();
    }

    /**
     * Only records the step. Nothing is played here, so each caller decides what runs next.
     */
    final void notifyStepChanged(int key) {
        this.lastStep = key;
    }

    /**
     * Maps a step number to its scenario. Steps 1, 6 and 7 are handed the current activity. Any
     * other number, such as 0 or 8, only records step 2 and plays nothing.
     */
    private void playStep(int step) {
        switch (step) {
            case STEP_INVITE_TO_GIVE_PERMISSION:
                beginRequestStoragePermissionScenario(getActivity());
                break;
            case STEP_START_DEMO_QUIZ_DEPLOYING:
                beginDemoQuizDeployingScenario();
                break;
            case STEP_INVITE_FIRST_PLAY:
                beginFirstPlayScenario();
                break;
            case STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS:
                beginKnowMoreAboutQcmFileScenario();
                break;
            case STEP_CREATION_INTRO:
                beginCreationIntroScenario();
                break;
            case STEP_QCM_FILE_OPTION_MENU:
                beginShowingQcmFileOptionMenu(getActivity()) ;
                break;
            case STEP_QCM_FILE_LONG_CLICK_SELECTION:
                displayLongClickOnQcmFileTapTarget(getActivity());
                break;

            default:
                notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
        }
    }

    /**
     * Shown when the first-play target is canceled. The positive button resumes at the play-mode
     * target, and any other button finishes with code 4. An activity that is not a
     * FragmentActivity skips the dialog and resumes directly.
     */
    private void showCancelOnBoardingCautionDialog(final Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            targetSelectPlayMode(activity);
            return;
        }
        Dialogs.createMessageDialog((FragmentActivity) activity, ResIdsBlockE.onboarding_caution_icon, activity
                        .getString(ResourceIds.cancel_onboarding_title),
                activity.getString(ResourceIds.cancel_onboarding_message),
                new String[]{activity.getString(ResourceIds.action_resume), activity.getString(ResourceIds.action_quit)},
                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            targetSelectPlayMode(activity);
                        } else {
                            notifyFinished(4);
                        }
                    }
                });
    }

    /**
     * Shows the default menu for the package at the highlighted view. However the menu closes, the
     * start-play target follows 500 ms after it is dismissed. The index is only passed on to
     * targetStartPlay to find the row.
     */
    private void showPlayModeSelectorPopup(final Activity activity, View target, final QPackage qp, final int index) {
        final PopupMenu menu = workspacePage.showDefaultMenu(target, qp);
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        targetStartPlay(activity, qp, index);
                    }
                }, DURATION_LATENCY_SHORT);
            }
        });

    }


    /**
     * A dialog that is showing is reused and only its message replaced. Otherwise a new
     * non-cancelable one is built on the current activity.
     */
    private void showProgressDialog(String message) {

        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Records step 2 and returns a promise. Without storage access it fails with
     * ReadOnlyFileSystemException, and without a workspace page it fails with
     * IllegalStateException. On the first call, when the list is empty or item 0 is not the demo
     * package, it hides the empty view and runs the deployer's demo task. Otherwise it resolves
     * with the URI of the first package stored under a fixed list key, or fails when that list is
     * empty.
     */
    private Task2 startDeployingDemoQuiz() {
        notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
        if (isWorkspaceInitialized()) {
            DemoDeployer profileManager = QcmMaker.getInstance().getProfileManager();
            WorkspaceFragment mainPageScreen = getWorkspacePage();
            if (mainPageScreen == null) {
                QcmMaker.getAnalytics().logSettingsNamed("wlcm_obdg_main_page_NULL");
                return new ImmediatePromise(new IllegalStateException("The workspace page have no been found."));
            }
            // The flag is set before the task runs, so every later call takes the else branch. For
            // example, a first call with an empty list deploys, and a second call, even with the
            // list still empty, looks up the stored list instead.
            if (!demoDeployCalled && (mainPageScreen.getItemCount() == 0 || !profileManager.isDemoPackage(getWorkspacePage().getItem(0)))) {
                // we hide the empty view before executing
                mainPageScreen.hideEmptyView();
                demoDeployCalled = true;
                return new BackgroundTask(profileManager.obtainDemoTask().then(task -> {
                    // The progress dialog is dismissed only while the activity lives, and any
                    // exception thrown while dismissing is printed and swallowed.
                    try {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
            } else {
                // The list is read by a fixed key, and its first entry supplies the URI the
                // promise resolves with.
                List<QPackage> loaded = AnalyticsProvider.getInstance().getListByKey("d9f890ee-677e-4d72-895d-f84813d5e150");
                QFile packageRef = loaded != null && !loaded.isEmpty() ? loaded.get(0) : null;
                if (packageRef!=null) {
                    return ImmediatePromise.resolved(Uri.parse(packageRef.getUriString()));
                } else {
                    return ImmediatePromise.failed(new IllegalStateException("Demo file is not deployed due to unexpected state: demo quiz available but not the first element on the list."));
                }

            }
        } else {
            return ImmediatePromise.failed(new ReadOnlyFileSystemException());

        }
    }

    /**
     * Sets auto prompt and reloads the packages, then settles the returned promise when loading
     * completes. It rejects when storage access is still missing. Otherwise it resolves with the
     * list and then plays on: a non-empty list plays step 4 through playNext(3), and an empty or
     * null list plays step 5, the creation intro, through playNext(4).
     */
    final Task2 startWorkspaceContentUpdate(boolean autoPrompt) {
        final DeferredPromise promise = new DeferredPromise();
        workspacePage.setAutoPromptEnabled(autoPrompt);
        workspacePage.loadPackages(new CompletionCallback<List<QPackage>>() {
            @Override
            public void onComplete(List<QPackage> result) {
                if (isWorkspaceInitialized()) {
                    promise.resolve(result);
                    if (result != null && !result.isEmpty()) {
                        playNext(STEP_INVITE_FIRST_PLAY);
                    } else {
                        playNext(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }
                } else {
                    promise.reject(new IllegalAccessException("You have not yet the permission to read storage disk"));
                }
            }
        });
        return promise;
    }


    /**
     * Ends with code 2 when there is no live activity. Otherwise it highlights a 200 by 200 px
     * square rather than a view, placed from the display size and rotation. In portrait it is
     * centred across at 60% of the height, so 1080x1920 gives the centre (540, 1152). In landscape
     * x sits at 60% of the width and y at 40% of the width, so 1920x1080 gives (1152, 768).
     */
    private void targetClickWhenReadyForFirstPlay(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            notifyFinished(2);
            return;
        }
        Point size = new Point();
        Display dmetrics = activity.getWindowManager().getDefaultDisplay();
        dmetrics.getSize(size);
        int ang = dmetrics.getRotation();
        // Rotations of 90 and 270 degrees count as landscape, and 0 and 180 as portrait.
        boolean inPortrait = ang != Surface.ROTATION_90 && ang != Surface.ROTATION_270;
        int x;
        int y;


        if (inPortrait) {
            x = (size.x / 2);
            y = (int) (size.y - size.y / 2.5);

        } else {
            x = (int) (size.x - size.x / 2.5);
            y = (int) (size.x / 2.5);
        }
        final TapTarget step = TapTarget.forBounds(new Rect(x - 100, y - 100, x + 100, y + 100), activity.getString(ResourceIds.first_play_target_title), activity.getString(ResourceIds.first_play_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetCircleColor(ResIdsBlockC.onboarding_secondary)
                .icon(activity.getResources().getDrawable(ResIdsBlockE.onboarding_play_target_icon))
                .textColor(android.R.color.black);
        // Landscape uses a separate text size for the description.
        if (!inPortrait) {
            step.descriptionTextDimen(ResIdsBlockD.onboarding_landscape_size);
        }
        TapTargetSequence sequence = new TapTargetSequence(activity);
        // With continueOnCancel(false), a dismissal reaches onSequenceCanceled and opens the
        // caution dialog instead of moving on. Finishing the target moves to the play-mode step.
        sequence
                .target(step)
                .continueOnCancel(false)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {


                    }

                    @Override
                    public void onSequenceFinish() {
                        targetSelectPlayMode(activity);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        // show dialog if step was canceled before finishing firsts steps
                        showCancelOnBoardingCautionDialog(activity);
                    }
                });
        sequence.start();


    }


    /**
     * Needs row 0 bound and its play-mode view, and otherwise returns without showing anything. A
     * tap opens the play-mode menu for item 0. A cancel skips the menu and highlights the play
     * button of item 0.
     */
    private void targetSelectPlayMode(final Activity activity) {
        RecyclerView.ViewHolder firstRow = workspacePage.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (firstRow == null) {
            return;
        }
        final View view = firstRow.itemView.findViewById(ResIdsBlockF.item_play_mode);
        if (view == null) {
            return;
        }
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.target(TapTarget.forView(view, activity.getString(ResourceIds.play_mode_target_title), activity.getString(ResourceIds.play_mode_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black) // text color
                .id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {
                        QPackage firstPackage = getWorkspacePage().getItem(0);
                        showPlayModeSelectorPopup(activity, view, firstPackage, 0);
                    }

                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        QPackage firstPackage = getWorkspacePage().getItem(0);
                        targetStartPlay(activity, firstPackage, 0);
                    }


                });
        sequence.start();

    }

    /**
     * Highlights the play action of the row at index. The description names the package's play
     * mode in lower case: standard when it is 0, alternative otherwise. A tap clicks the real
     * button, and a cancel starts the details scenario at once. Step 3 is recorded when the
     * sequence starts and step 4 when it finishes.
     */
    private void targetStartPlay(final Activity activity, final QPackage qp, final int index) {
        RecyclerView.ViewHolder row = workspacePage.getRecyclerView().findViewHolderForAdapterPosition(index);
        if (row == null) {
            return;
        }
        final View view = row.itemView.findViewById(ResIdsBlockF.item_play_action);
        if (view == null) {
            return;
        }
        final QPackageConfig settings = getWorkspacePage().getSettings().getConfig(qp);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        String mode = activity.getString(settings.getPlayMode() == 0 ? ResourceIds.play_mode_standard : ResourceIds.play_mode_alternative).toLowerCase();
        sequence.target(TapTarget.forView(view, activity.getString(ResourceIds.start_play_target_title), activity.getString(ResourceIds.start_play_target_description, mode))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.onboarding_primary)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black) // text color
                .id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget step, boolean last) {
                        if (step.id() == view.getId()) {
                            // The real button is clicked, and the details scenario waits until
                            // HomeActivity is in the resumed mode again.
                            view.performClick();
                            ActivityHooks.runWhenAvailable(QcmMaker.getInstance(), HomeActivity.class, new ActivityHooks.RunCallback() {
                                @Override
                                public void onRun(Activity activity, int flags) {
                                    beginKnowMoreAboutQcmFileScenario();
                                }
                            }, ActivityHooks.MODE_RESUMED, DURATION_LATENCY_SHORT);

                        }
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget step) {
                        beginKnowMoreAboutQcmFileScenario();
                    }


                });
        sequence.start();
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }


    /**
     * Does nothing without an activity. Otherwise it shows the message as a short toast.
     */
    private void toast(String msg) {
        if (getActivity() == null)
            return;
        ToastUtils.makeToast(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the view pager position of the current activity, which must be a HomeActivity2.
     */
    int getCurrentPageIndex() {
        return ((HomeActivity2) getActivity()).getViewPager().getCurrentItem();
    }

    /**
     * Null when there is no activity. Otherwise the list comes from workspacePage.
     */
    RecyclerView getRecyclerView() {
        HomeActivity2 activity = (HomeActivity2) getActivity();
        return activity == null ? null : workspacePage.getRecyclerView();
    }

    /**
     * Null when there is no activity. Callers treat null as a reason to stop or to show the retry
     * dialog.
     */
    ViewPager getViewPager() {
        HomeActivity2 activity = (HomeActivity2) getActivity();
        return activity == null ? null : (ViewPager) activity.findViewById(ResIdsBlockF.view_pager);

    }

    /**
     * Falls back to fragment 0 of the pager when no workspace page is set. It returns null on any
     * exception, such as pageHolder still being null.
     */
    public WorkspaceFragment getWorkspacePage() {
        try {
            if (workspacePage == null) {
                Fragment fragment = pageHolder.getFragment(0);
                if (fragment instanceof WorkspaceFragment) {
                    workspacePage = (WorkspaceFragment) fragment;
                }
            }
            return workspacePage;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onReset() {

    }


    /**
     * Plays step 1 again, the storage permission scenario, because playNext adds one to
     * STEP_INITIAL.
     */
    @Override
    protected void onRestart() {
        playNext(STEP_INITIAL);
    }
}
