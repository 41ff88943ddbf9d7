/*
 * Runs a step-by-step welcome walkthrough over a quiz package list page: storage permission,
 * deployment of a demo package, a guided first play, a look at package details, and an invitation
 * to create a quiz. Progress is one integer, lastStep, where negative values mark refusals,
 * cancellations or a passed stage, and playNext plays the absolute value plus one, so accepting
 * and refusing a stage lead to the same next stage. Each stage shows a dialog or a TapTargetView
 * highlight, and its callbacks record a new step, chain to the next highlight, or end the run
 * through notifyFinished. Storage loading is watched as a process listener, which asks for a demo
 * package at most once and then resumes the sequence. Delayed stages are posted on the main thread
 * and removed again when the run finishes.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.bootstrap.DemoDeployer;
import app.bootstrap.QcmFileManager;
import app.cache.PermissionUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.MessageDialog;
import app.promise.AnswerPresenter;
import app.promise.CompletionCallback;
import app.promise.FragmentPager;
import app.promise.ItemAdapter;
import app.promise.NavigationControls;
import app.qcm.list.PackageListFragment;
import app.core.AnalyticsProvider;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;
import app.storage.FileStorageBase;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.views.ViewPager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.AboutActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.pages.PageView;

import app.text.ClickableLinkMovement;

import async.AsyncTask;

import paging.Actions;

import processes.ProcessListener;

import java.util.List;

/**
 * Registered with QcmFileManager as a process listener in showPermissionNeededDialog, and
 * unregistered by notifyQcmFileStorageContainReady, onFinished, onActivityDestroyed, or
 * onProcessFinished once the activity is gone.
 */
@Deprecated
public class WelcomeV1Onboarding extends BaseOnboarding implements ProcessListener {

    static final boolean DEBUG = false;

    static final String PREF_KEY_LAST_STEP = "welcome_last_step";

    static final int STEP_INITIAL = 0;
    /**
     * Starts at 0, so the first playNext plays step 1, the storage permission invitation.
     */
    int lastStep = 0;
    /**
     * Stage order through playNext: 0 plays 1 (permission), ±2 plays 3 (update, passed at once as
     * -4), -4 plays 5 (first play), ±6 plays 7 (details), ±8 plays 9 (creation intro), ±10 plays
     * 11, which playStep does not list.
     */
    final int STEP_INVITE_TO_GIVE_PERMISSION = 1, STEP_REFUSE_TO_GIVE_PERMISSION = -2, STEP_ACCEPT_TO_GIVE_PERMISSION = 2, STEP_PRESENT_UPDATE = 3,
            STEP_PRESENT_UPDATE_PASSED = -4, STEP_INVITE_FIRST_PLAY = 5, STEP_CANCEL_FIRST_PLAY = -6, STEP_ACCEPT_FIRST_PLAY = 6,
            STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS = 7, STEP_CANCEL_TO_LOOK_FOR_QCM_FILE_DETAILS = -8, STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS = 8,
            STEP_CREATION_INTRO = 9, STEP_CANCEL_CREATION_INTRO = -10, STEP_ACCEPT_CREATION_INTRO = 10;
    /**
     * In milliseconds: the creation intro waits 800 ms, while the first play and details stages
     * wait 1000 ms.
     */
    private static final long DURATION_LATENCY = 800;

    /**
     * Set in onPrepare from the pager's current fragment; most methods dereference it without a
     * null check.
     */
    PackageListFragment page;
    FragmentPager pageHolder;
    ProgressDialog progressDialog;


    AnalyticsTracker analytics;
    /**
     * Pending delayed stage tasks, kept so that a new call to the same stage and onFinished can
     * remove them from the main thread queue.
     */
    Runnable firstPlayScenarioRunnable = null, knowMoreAboutQcmFileScenarioRunnable = null, creationIntroRunnable = null;
    /**
     * Makes the demo deployment in onProcessStarted happen at most once per onboarding instance.
     */
    boolean demoDeployCalled = false;


    /**
     * Storage named by page, e.g. index 2 opens "onboarding_page_2".
     */
    private FileStorageBase getPreferences(int pageIndex) {
        return AnalyticsProvider.getStorage("onboarding_page_" + pageIndex);
    }

    private void playNext() {
        playNext(getLastStep());
    }

    private FileStorageBase getPreferences() {
        return getPreferences(getCurrentPageIndex());
    }

    /**
     * Plays the stage after the given one whatever its sign, e.g. -6 (first play cancelled) and 6
     * (accepted) both play 7.
     */
    private void playNext(int step) {
        playStep(Math.abs(step) + 1);
    }


    private void beginCreationIntroScenario() {

        // Removing the earlier pending task keeps only one intro scheduled when this stage is
        // replayed.
        if (creationIntroRunnable != null)
            QcmMaker.removeMainCallback(creationIntroRunnable);

        // Users who already created a quiz, or who saw the "home"/"create_first" onboarding, skip
        // this stage and the onboarding finishes.
        if (QcmMaker.getUsageStats().getCreatedPackageCount() > 0 || wasPlayFirstEditOnboarding()) {
            // Recording acceptance first makes getLastStep report this stage as passed when the
            // run is logged.
            notifyStepChanged(STEP_ACCEPT_CREATION_INTRO);
            notifyFinished(2);
            return;
        }

        ViewPager viewPager = getViewPager();
        if (viewPager == null)
            return;
        // Swiping is blocked during the latency so the user stays on the list page; the posted
        // task turns it back on.
        viewPager.setSwipeOnTouchModeEnable(false);
        QcmMaker.postDelayedOnMain(creationIntroRunnable = new Runnable() {
            @Override
            public void run() {
                // Swipe is restored before the isRunning check so it comes back even if the
                // onboarding ended during the delay.
                enableSwipe();
                if (!isRunning())
                    return;
                page.setAutoPromptEnabled(true);
                // Checked again because a quiz may have been created while the task waited.
                if (QcmMaker.getUsageStats().getCreatedPackageCount() > 0) {
                    notifyFinished(2);
                } else {
                    showCreationSpaceIntroDialog(page.getActivity());
                }
            }
        }, DURATION_LATENCY);
    }

    private void beginFirstPlayScenario() {

        if (firstPlayScenarioRunnable != null)
            QcmMaker.removeMainCallback(firstPlayScenarioRunnable);
        // Users who already played skip both the first play and details stages: playNext(8) plays
        // 9, the creation intro.
        if (analytics.quizPlaySessionCount() > 0) {
            playNext(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
            return;
        }
        ViewPager viewPager = getViewPager();
        if (viewPager == null) {
            notifyFinished(3);
            return;
        }
        viewPager.setSwipeOnTouchModeEnable(false);
        // Waits 1000 ms; both highlights need the first row of a non-empty list, otherwise the run
        // ends with result 5.
        QcmMaker.postDelayedOnMain(firstPlayScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                enableSwipe();
                if (!isRunning())
                    return;
                page.setAutoPromptEnabled(true);
                if (page.getItemCount() > 0) {
                    displayFirstPlayProposition(page.getActivity());
                } else {
                    notifyFinished(5);
                }
            }
        }, DURATION_LATENCY + 200);
    }

    private void beginKnowMoreAboutQcmFileScenario() {

        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.removeMainCallback(knowMoreAboutQcmFileScenarioRunnable);

        // Same delayed pattern as beginFirstPlayScenario, but an empty list ends the run with
        // result 2.
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.postDelayedOnMain(knowMoreAboutQcmFileScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                enableSwipe();
                if (!isRunning())
                    return;
                page.setAutoPromptEnabled(true);
                if (page.getItemCount() > 0) {
                    displayKnowMoreAboutQcmProposition(page.getActivity());
                } else {
                    notifyFinished(2);
                }
            }
        }, DURATION_LATENCY + 200);
    }


    private void displayFirstPlayProposition(final Activity activity) {
        // The highlight appears 500 ms later, while the invite step is recorded at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                targetClickWhenReadyForFirstPlay(activity);
            }
        }, 500);
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    private void displayKnowMoreAboutQcmProposition(Activity activity) {
        // Only shown while the pager is on its first page.
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0)
            return;
        // the targets live in the view of the first list item
        RecyclerView.ViewHolder firstViewHolder = page.getRecyclerView().findViewHolderForAdapterPosition(0);
        // The first row may not be laid out yet; then nothing is shown and no step is recorded.
        if (firstViewHolder == null)
            return;
        final View target = firstViewHolder.itemView.findViewById(ResIdsBlockF.item_details_anchor);
        if (target == null)
            return;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget tapTarget = TapTarget.forView(target, activity.getString(ResourceIds.onboarding_details_title), activity.getString(ResourceIds.onboarding_details_message));
        // Kept so onSequenceStep can tell that this target, and not another, was reached.
        final int rTarget = target.getId();
        // The highlight radius is a third of the row width, e.g. a 900 px row gives 300 px.
        tapTarget.dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.fk_tap_target).targetRadius(firstViewHolder.itemView.getWidth() / 3).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(target.getId());

        sequence.target(tapTarget);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                if (lastTarget.id() == rTarget) {
                    // Tapping the highlight forwards the click to the details button of the same
                    // row, opening the details as a real tap would.
                    firstViewHolder.itemView.findViewById(ResIdsBlockF.item_details_button).performClick();
                }

            }

            @Override
            public void onSequenceFinish() {
                notifyStepChanged(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);

            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                notifyStepChanged(STEP_CANCEL_TO_LOOK_FOR_QCM_FILE_DETAILS);
            }
        });
        sequence.start();
        // Recorded right after start; the finish or cancel callback replaces it later when the
        // user acts.
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    private int getLastStep() {
        return lastStep;
    }

    private boolean hasStoragePermission() {
        return PermissionUtils.isStorageReady(QcmMaker.getInstance());
    }

    private void notifyQcmFileStorageContainReady() {
        QcmFileManager.getInstance().removeProcessListener(this);
        // Only raises the step: 0 or ±1 become 2, and higher values stay so the sequence never
        // goes back; from 2 playNext moves to the first play stage.
        if (Math.abs(getLastStep()) < STEP_ACCEPT_TO_GIVE_PERMISSION)
            notifyStepChanged(STEP_ACCEPT_TO_GIVE_PERMISSION);
        playNext();
    }

    private void notifyStepChanged(int step) {
        this.lastStep = step;
    }

    /**
     * Maps a step number to its stage; steps with no case only record a step and show nothing.
     */
    private void playStep(int step) {
        switch (step) {
            case STEP_INVITE_TO_GIVE_PERMISSION:
                showPermissionNeededDialog(getActivity());
                break;
            case STEP_PRESENT_UPDATE:
                // The update stage shows nothing: passing -4 plays 5, the first play stage.
                playNext(STEP_PRESENT_UPDATE_PASSED);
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

            default:
                // Any other value, such as 2 or 11, just records 2 without showing anything.
                notifyStepChanged(STEP_ACCEPT_TO_GIVE_PERMISSION);
                break;
        }
    }

    private void showCancelOnBoardingCautionDialog(final Activity activity) {
        // Without a FragmentActivity no caution dialog is shown and the walkthrough goes on to the
        // play mode highlight.
        if (!(activity instanceof FragmentActivity)) {
            targetSelectPlayMode(activity);
            return;
        }
        FragmentActivity dialogFragment = (FragmentActivity) activity;
        Dialogs.createMessageDialog(dialogFragment, ResIdsBlockE.ic_caution, activity.getString(ResourceIds.onboarding_cancel_title), activity.getString(ResourceIds.onboarding_cancel_message), new String[]{activity.getString(ResourceIds.action_continue), activity.getString(ResourceIds.action_quit)}, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog dialog, int status) {
                // The positive button resumes the walkthrough; any other button ends the run with
                // result 4.
                if (status == DialogInterface.BUTTON_POSITIVE) {
                    targetSelectPlayMode(activity);
                } else {
                    notifyFinished(4);
                }
            }
        });

    }

    private void showCreationSpaceIntroDialog(FragmentActivity activity) {
        // Shown only while the pager is on its first page.
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0)
            return;

        // Recorded before the dialog so a finish during it logs this stage.
        notifyStepChanged(STEP_CREATION_INTRO);
        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_onboarding, activity.getString(ResourceIds.onboarding_creation_title), activity.getString(ResourceIds.onboarding_creation_message), new String[]{activity.getString(ResourceIds.action_create), activity.getString(ResourceIds.action_later)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer buttonId) {
                // Both a positive press and an activity able to schedule actions are needed to
                // start creation; every button then ends the run with result 2.
                if (buttonId == DialogInterface.BUTTON_POSITIVE && activity instanceof AnswerPresenter) {
                    notifyStepChanged(STEP_ACCEPT_CREATION_INTRO);
                    ((AnswerPresenter) activity).scheduleAction(Actions.CREATE, null);
                }
                notifyFinished(2);
            }
        });
        // The dialog cannot be dismissed by back or outside touch, so the user must press one of
        // its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyStepChanged(STEP_CANCEL_CREATION_INTRO);
                notifyFinished(4);
            }
        });
    }

    private void showPermissionNeededDialog(FragmentActivity activity) {

        if (pageHolder != null && pageHolder.getCurrentPosition() != 0)
            return;

        // Registered before the permission check so storage processes started from here on reach
        // onProcessStarted, which deploys the demo package.
        QcmFileManager.getInstance().addProcessListener(this);

        if (hasStoragePermission()) {
            // With permission and items, playNext(2) goes straight to the first play stage; with
            // an empty list the packages are loaded first.
            if (page.getItemCount() > 0)
                playNext(STEP_ACCEPT_TO_GIVE_PERMISSION);
            else
                startPageUpdate(false);
            return;
        }

        // Newlines become HTML breaks for the dialog text; its only button starts loading the
        // package list.
        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_onboarding, activity.getString(ResourceIds.onboarding_permission_title), activity.getString(ResourceIds.onboarding_permission_message).replace("\n", "<br/>"), new String[]{activity.getString(ResourceIds.action_ok)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer buttonId) {
                startPageUpdate(false);
            }
        });
        dialog.setOnLinkClickListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo linkInfo, String linkText) {
                // The link logs a system event and opens AboutActivity; the permission dialog
                // stays open.
                QcmMaker.getAnalytics().logSystemEvent("more_about_managing_storage");
                AboutActivity.start(activity);
            }

            @Override
            public void onLongClick(String s) {

            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Recorded only when the dialog is shown, not when permission was already granted.
        notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
    }

    private void showPlayModeSelectorPopup(final Activity context, View anchor, final QPackage qPackage, final int index) {
        // Whenever the play mode menu closes, by choice or dismissal, the play button of the same
        // row is highlighted 500 ms later.
        page.showDefaultMenu(anchor, qPackage).setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        targetStartPlay(context, qPackage, index);
                    }
                }, 500);

            }
        });
    }

    private void showProgressDialog(String message) {
        // A new dialog is created only when none is showing; otherwise only the message of the
        // visible one changes.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);

        }
        progressDialog.setMessage(message);
        progressDialog.show();

    }

    private void startPageUpdate(boolean resumePrompt) {
        // Loading with false keeps the page from prompting on its own while onboarding dialogs may
        // appear.
        page.setAutoPromptEnabled(resumePrompt);
        page.loadPackages(new CompletionCallback<List<QPackage>>() {
            @Override
            public void onComplete(List<QPackage> packages) {
                // Without permission the result is ignored; an empty list plays the creation intro
                // through playNext(8), a filled one the first play stage through playNext(2).
                if (!hasStoragePermission())
                    return;
                if (packages == null || packages.isEmpty())
                    playNext(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
                else
                    playNext(STEP_ACCEPT_TO_GIVE_PERMISSION);
            }
        });
    }


    private void targetClickWhenReadyForFirstPlay(final Activity activity) {
        final Point point = new Point();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getSize(point);


        int rotation = defaultDisplay.getRotation();

        boolean isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;


        // Portrait 1080x1920 gives center (540, 1152); landscape with point.x 1920 gives centerX
        // 1920 - 768 = 1152 and centerY 768, both from the width; the target is a 200 px square
        // around that center.
        int centerX = isLandscape ? (int) (point.x - point.x / 2.5) : point.x / 2, centerY = isLandscape ? (int) (point.x / 2.5) : (int) (point.y - point.y / 2.5);
        Rect rect = new Rect(centerX - 100, centerY - 100, centerX + 100, centerY + 100);

        TapTarget another = TapTarget.forBounds(rect, activity.getString(ResourceIds.onboarding_first_play_title), activity.getString(ResourceIds.onboarding_first_play_message)).dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.fk_tap_target).targetCircleColor(ResIdsBlockC.fk_white_tap_target).icon(activity.getResources().getDrawable(ResIdsBlockE.ic_tap_here)).textColor(android.R.color.black);

        // Landscape uses its own description text size resource.
        if (isLandscape)
            another.descriptionTextDimen(ResIdsBlockD.landscape_tap_target);


        TapTargetSequence sequence = new TapTargetSequence(activity);
        // With continueOnCancel false, dismissing the highlight ends the sequence through
        // onSequenceCanceled.
        sequence.target(another).continueOnCancel(false);

        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTap, boolean targetClicked) {
                //we don't store the action taken by the user
            }

            @Override
            public void onSequenceFinish() {
                targetSelectPlayMode(activity);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                showCancelOnBoardingCautionDialog(activity);
            }
        });
        sequence.start();
    }

    private void targetSelectPlayMode(final Activity activity) {
        // Always the first row: the play mode anchor of item 0.
        RecyclerView.ViewHolder firstViewHolder = page.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (firstViewHolder == null)
            return;
        final View target = firstViewHolder.itemView.findViewById(ResIdsBlockF.item_play_mode_anchor);
        if (target == null)
            return;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget tapTarget = TapTarget.forView(target, activity.getString(ResourceIds.onboarding_play_mode_title), activity.getString(ResourceIds.onboarding_play_mode_message));
        tapTarget.dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.fk_tap_target).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(target.getId());

        {
            sequence.target(tapTarget);
        }
        {
            sequence.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    // Fires when the highlighted anchor is tapped, opening the play mode menu for
                    // item 0 at that anchor.
                    final QPackage qPackage = ((PackageListFragment) getPage()).getItem(0);
                    showPlayModeSelectorPopup(activity, target, qPackage, 0);
                }

                @Override
                public void onSequenceFinish() {
                    //do nothing
                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                    //do nothing
                }
            });
        }

        sequence.start();
    }


    private void targetStartPlay(Activity activity, QPackage qp, int position) {
        RecyclerView.ViewHolder viewHolder = page.getRecyclerView().findViewHolderForAdapterPosition(position);
        if (viewHolder == null)
            return;
        final View target = viewHolder.itemView.findViewById(ResIdsBlockF.item_play_button);
        if (target == null)
            return;

        // The package's saved play mode picks the label put, lowercased, into the message: mode 0
        // the default label, any other the alternative one.
        QPackageConfig playConfig = ((PackageListFragment) getPage()).getSettings().getConfig(qp);

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget tapTarget = TapTarget.forView(target, activity.getString(ResourceIds.onboarding_start_play_title), activity.getString(ResourceIds.onboarding_start_play_message, activity.getString(playConfig.getPlayMode() == 0 ? ResourceIds.play_mode_default : ResourceIds.play_mode_alternative).toLowerCase()));
        final int rTarget = target.getId();
        tapTarget.dimColor(android.R.color.black).outerCircleColor(ResIdsBlockC.fk_tap_target).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(target.getId());

        {
            sequence.target(tapTarget);
        }
        {
            sequence.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    // Forwards the tap to the real play button, so the quiz starts as if the user
                    // tapped it.
                    if (lastTarget.id() == rTarget)
                        target.performClick();
                }

                @Override
                public void onSequenceFinish() {
                    notifyStepChanged(STEP_ACCEPT_FIRST_PLAY);
                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                    notifyStepChanged(STEP_CANCEL_FIRST_PLAY);
                }
            });
        }

        sequence.start();
        // Recorded after start; finishing or cancelling the highlight later replaces it with
        // accept or cancel.
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }


    private void toast(String message) {
        if (getActivity() == null)
            return;
        ToastUtils.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private boolean wasPlayFirstEditOnboarding() {
        return com.android.qmaker.core.uis.onboarding.OnboardingManager.wasPlayed("home", "create_first");
    }


    int getCurrentPageIndex() {
        // Assumes the host is a MySpaceActivity; any other activity fails the cast.
        return ((MySpaceActivity) getActivity()).getViewPager().getCurrentItem();
    }

    /**
     * Unchecked cast of the list fragment to the combined page type the caller asks for.
     */
    public <T extends PageView & NavigationControls & ItemAdapter> T getPage() {
        return (T) page;
    }

    /**
     * Null once the activity is gone; otherwise the list of the page.
     */
    RecyclerView getRecyclerView() {
        MySpaceActivity activity = (MySpaceActivity) getActivity();
        if (activity == null)
            return null;
        return page.getRecyclerView();
    }

    /** Turns swiping back on, when the pager is still there. */
    private void enableSwipe() {
        ViewPager pager = getViewPager();
        if (pager != null)
            pager.setSwipeOnTouchModeEnable(true);
    }

    ViewPager getViewPager() {
        MySpaceActivity activity = (MySpaceActivity) getActivity();
        if (activity == null)
            return null;
        // Null when no activity is attached; callers such as beginCreationIntroScenario then stop.
        return (ViewPager) activity.findViewById(ResIdsBlockF.view_pager);
    }


    @Override
    protected void onActivityDestroyed(Activity activity) {
        // Stops storage process callbacks into an onboarding whose activity is gone.
        QcmFileManager.getInstance().removeProcessListener(this);
    }

    @Override
    protected void onActivityPaused(Activity activity) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {
        Log.d("onboarding", "activity resume");
    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {
        // Resumes the sequence each time the activity starts, but only on the first page or when
        // no pager is known.
        if (pageHolder == null || pageHolder.getCurrentPosition() == 0)
            playNext();
    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onEventDispatched(int eventType, Bundle args) {
        // For this single event type the step is set from the current permission state, accept or
        // refuse, without playing a stage.
        if (eventType == -406040016)
            notifyStepChanged(hasStoragePermission() ? STEP_ACCEPT_TO_GIVE_PERMISSION : STEP_REFUSE_TO_GIVE_PERMISSION);
    }

    @Override
    protected boolean onFinished(int result) {

        // Pending delayed stages are removed so no dialog or highlight appears after the run
        // ended.
        if (firstPlayScenarioRunnable != null)
            QcmMaker.removeMainCallback(firstPlayScenarioRunnable);
        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.removeMainCallback(knowMoreAboutQcmFileScenarioRunnable);
        if (creationIntroRunnable != null)
            QcmMaker.removeMainCallback(creationIntroRunnable);

        // Restores automatic prompting, which startPageUpdate(false) may have turned off.
        page.setAutoPromptEnabled(true);
        // Logs the result code together with the last recorded step, so that step should be set
        // before notifyFinished is called.
        analytics.logObdg(this, result, getLastStep());
        QcmFileManager.getInstance().removeProcessListener(this);
        return super.onFinished(result);
    }

    @Override
    protected boolean onPrepare(FragmentActivity dialog, Object[] data) {

        // The parameter is the host activity; it must be a FragmentPager whose current fragment is
        // the package list.
        if (dialog instanceof FragmentPager) {
            pageHolder = (FragmentPager) dialog;
            int currentIndex = pageHolder.getCurrentPosition();
            // A negative position means no page is shown, so the onboarding is not prepared.
            if (currentIndex < 0)
                return false;
            Fragment fragment = pageHolder.getFragment(currentIndex);
            if (fragment instanceof PackageListFragment) {
                page = (PackageListFragment) fragment;
                return true;
            }
        }
        // Any other host or fragment is left to the base class.
        return super.onPrepare(dialog, data);
    }

    @Override
    public void onProcessEnqueued(AsyncTask<?> process, String id) {

    }

    @Override
    public void onProcessFinished(AsyncTask<?> process, String id) {
        // With no activity the listener unregisters itself and ignores the event.
        if (getActivity() == null) {
            QcmFileManager.getInstance().removeProcessListener(this);
            return;
        }
        DemoDeployer demoDeployer = QcmMaker.getInstance().getProfileManager();
        // While the demo is registered a please-wait dialog is shown; the demo task callback in
        // onProcessStarted dismisses it.
        if (demoDeployer.isDemoRegistered()) {
            Activity activity = getActivity();
            showProgressDialog(activity.getString(ResourceIds.message_please_wait));
            return;
        }
        if (!process.isSuccessful())
            return;
        // A successful process without storage permission records a refusal.
        if (!hasStoragePermission())
            notifyStepChanged(STEP_REFUSE_TO_GIVE_PERMISSION);
    }

    @Override
    public void onProcessStarted(AsyncTask<?> process, String id) {
        // Nothing is deployed without storage permission.
        if (!hasStoragePermission())
            return;
        DemoDeployer demoDeployer = QcmMaker.getInstance().getProfileManager();
        // Skipped when deployment was already requested or the first item is already the demo
        // package; an empty list always goes ahead.
        if (demoDeployCalled || (page.getItemCount() != 0 && demoDeployer.isDemoPackage((QPackage) ((ItemAdapter) getPage()).getItem(0))))
            return;
        // The empty view is hidden while the demo package is being deployed.
        page.hideEmptyView();
        demoDeployCalled = true;
        demoDeployer.obtainDemoTask().then(new AsyncTask.PromiseCallback<AsyncTask<?>>() {
            @Override
            public void onPromise(AsyncTask<?> result) {
                // Once the demo task resolves the sequence resumes, then the progress dialog is
                // closed if the activity is still alive; a failing dismiss is only printed.
                notifyQcmFileStorageContainReady();
                try {
                    if (getActivity() != null && !getActivity().isFinishing())
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onProcessStateChanged(AsyncTask<?> process, String id, int newState) {

    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity dialog) {
        // The tracker is created here, before the first stage plays; onFinished logs through it,
        // so it relies on this having run.
        analytics = AnalyticsTracker.getInstance(dialog);
        playNext();
    }
}
