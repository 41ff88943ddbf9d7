/*
 * Runs a guided tour of the quiz preview screen. onStarted prepares FileUtils and the analytics
 * tracker, then after a delay shows an intro dialog. Accepting the dialog starts a tap-target
 * sequence over the picture menu item or banner, the build item, the overflow menu, the play
 * button and the play mode view; declining it finishes with step 4. When the sequence ends, an
 * ending dialog is shown and the tour finishes with step 2; closing that dialog highlights the
 * play container. The analytics field set in onStarted is read without checks by the target
 * builders, so they must run after it.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;

import com.quasatro.quizzer.core.R;
import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.solrozo.qcm.activities.BasePreviewActivity;
import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import md.FileUtils;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProjectViewerOverviewOnboarding extends BaseOnboarding {

    public static final String NAME = "overview";
    /**
     * Base for the finish codes passed to notifyFinished: STEP_INITIAL + 2 marks a completed tour
     * and STEP_INITIAL + 4 a declined one.
     */
    static final int STEP_INITIAL = 0;
    /**
     * Delay in milliseconds between onStarted and the intro dialog.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;
    /**
     * Delay in milliseconds between accepting the intro dialog and starting the tap-target
     * sequence.
     */
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    /**
     * Holds the step last passed to notifyStepChanged; starts at STEP_INITIAL.
     */
    int lastStep = STEP_INITIAL;

    /**
     * Null until onStarted runs; onFinished checks for null, but the tap-target builders
     * dereference it directly.
     */
    AnalyticsTracker analytics;

    public ProjectViewerOverviewOnboarding() {
        super();
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    /**
     * Receives the finish code: 2 after the ending dialog, 4 after declining the intro. It pairs
     * with the FileUtils.prepare call in onStarted, then logs the code when analytics exists.
     */
    @Override
    protected boolean onFinished(int i) {
        FileUtils.restore(getActivity());
        if (analytics != null) analytics.logObdgDefault(this, i);
        return super.onFinished(i);
    }

    @Override
    public void onReset() {

    }

    /**
     * Returns true only when some view held focus and was cleared; the callers here ignore the
     * result.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            return true;
        }
        return false;
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        FileUtils.prepare(activity);
        analytics = AnalyticsTracker.getInstance(activity);
        // Runs after DURATION_LATENCY_DEFAULT (800 ms). The activity may have started finishing
        // during that wait, so the dialog is skipped in that case.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }

                clearFocus(activity);
                displayPreviewExplanation(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Records the step in lastStep only; it notifies no listener.
     */
    private void notifyStepChanged(int step) {
        lastStep = step;
    }

    /**
     * Returns null when there is no toolbar. Requires analytics to be set and a non-null qp to
     * have a summary, because both are read without checks.
     */
    private TapTarget createMenuPictureTapTarget(FragmentActivity activity, QPackage qp) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return null;
        }

        // The play count, not an edit count, picks the title. With 2 or more plays the repeat
        // title wins. Example: count 1 and a non-empty icon URI gives onboarding_picture_change as
        // both the title and the description.
        int CHANGE_BACKGROUND_STEP_COUNT = analytics.quizPlayCount();
        boolean haveCustomBanner = qp != null && !StringUtils.isEmpty(qp.getSummary().getIconUri());

        final String title = CHANGE_BACKGROUND_STEP_COUNT >= 2 ? activity.getString(R.string.onboarding_picture_title_repeat) : activity.getString(haveCustomBanner ? R.string.onboarding_picture_change : R.string.onboarding_picture_title);

        final String description = activity.getString(haveCustomBanner ? R.string.onboarding_picture_change : R.string.onboarding_picture_description);

        // The target's id is the menu item id, so the sequence listener can tell this target
        // apart.
        return TapTarget.forToolbarMenuItem(toolbar, R.id.action_picture, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(R.id.action_picture);
    }

    /**
     * Returns null without a toolbar. The repeat title is chosen once qpEditionCount() reaches 2;
     * a count of 0 or 1 gives the first-time title.
     */
    private TapTarget createMenuBuildTapTarget(FragmentActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return null;
        }

        final String title = analytics.qpEditionCount() >= 2 ? activity.getString(R.string.onboarding_build_title_repeat) : activity.getString(R.string.onboarding_build_title);
        final String description = activity.getString(R.string.onboarding_build_description);

        return TapTarget.forToolbarMenuItem(toolbar, R.id.action_build, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(R.id.action_build);
    }

    /**
     * Points at the toolbar's overflow button. Unlike the other targets, no id is set on it.
     */
    private TapTarget createMenuOverflowTapTarget(FragmentActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return null;
        }

        final String title = activity.getString(R.string.onboarding_overflow_title);
        final String description = activity.getString(R.string.onboarding_overflow_description);

        return TapTarget.forToolbarOverflow(toolbar, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black);
    }

    /**
     * Returns null when there is no play button. Otherwise it builds a target whose text depends
     * on the play count and on whether the quiz has questions.
     */
    private TapTarget createPlayButtonTapTarget(FragmentActivity activity, QPackage qp) {
        View playBn = activity.findViewById(R.id.play_button);

        if (playBn == null) {
            return null;
        }

        // Stays 0 when qp or its summary is null, which selects the empty-quiz description.
        int questionCount = 0;

        if (qp != null && qp.getSummary() != null) {
            questionCount = qp.getSummary().getConfig().getTotalQuestionCount();
        }

        // The repeat title gets " !" appended once the quiz has been played at least twice.
        final String title = analytics.quizPlayCount() >= 2 ? activity.getString(R.string.onboarding_play_title_repeat) + " !" : activity.getString(R.string.onboarding_play_title);
        final String description = activity.getString(questionCount > 0 ? R.string.onboarding_play_description : R.string.onboarding_play_description_empty);

        return TapTarget.forView(playBn, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(playBn.getId());
    }

    /**
     * Used instead of the menu picture target when the picture menu item is hidden and there is no
     * custom icon. It points at the banner view itself.
     */
    private TapTarget createPictureTapTarget(FragmentActivity activity) {
        View bannerView = activity.findViewById(R.id.banner);

        if (bannerView == null) {
            return null;
        }

        final String title = activity.getString(R.string.onboarding_picture_title);
        final String description = activity.getString(R.string.onboarding_picture_description);

        return TapTarget.forView(bannerView, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(bannerView.getId());
    }

    private TapTarget createPlayModeTapTarget(FragmentActivity activity) {
        View playModeBn = activity.findViewById(R.id.play_mode);
        if (playModeBn == null) {
            return null;
        }


        final String title = activity.getString(R.string.onboarding_play_mode_title);
        final String description = activity.getString(R.string.onboarding_play_mode_description);

        return TapTarget.forView(playModeBn, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .targetRadius(playModeBn.getWidth() / 3)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(playModeBn.getId());
    }

    /**
     * Reads the toolbar menu directly, so the toolbar must exist here. The targets are added in a
     * fixed order: picture, build if visible, overflow, play button, play mode.
     */
    private void startTapTargetSequence(final FragmentActivity activity) {
        final QPackage qp;

        Toolbar toolbar = ((Toolbar) activity.findViewById(R.id.toolbar));

        // The package comes only from a BasePreviewActivity. Otherwise it stays null, which leads
        // to the empty-quiz texts later.
        if (activity instanceof BasePreviewActivity) {
            qp = ((BasePreviewActivity) activity).getQPackage();
        } else {
            qp = null;
        }

        MenuItem patchItem = toolbar.getMenu().findItem(R.id.action_picture);

        MenuItem buildItem = toolbar.getMenu().findItem(R.id.action_build);

        // A menu item counts only when it exists and is visible.
        boolean haveMenuPatch = patchItem != null && patchItem.isVisible();

        boolean haveMenuBuild = buildItem != null && buildItem.isVisible();

        TapTargetSequence sequence = new TapTargetSequence(activity);

        // Cancelling one target moves the sequence on to the next target instead of ending it.
        sequence.continueOnCancel(true);

        List<TapTarget> targetList = new ArrayList<>();

        // The picture target goes on the menu item when that item is visible or the package has a
        // non-empty icon URI. Otherwise it falls back to the banner view.
        if (haveMenuPatch || (qp != null && !StringUtils.isEmpty(qp.getSummary().getIconUri()))) {
            targetList.add(createMenuPictureTapTarget(activity, qp));
        } else {
            targetList.add(createPictureTapTarget(activity));

        }

        if (haveMenuBuild) {
            targetList.add(createMenuBuildTapTarget(activity));
        }

        targetList.add(createMenuOverflowTapTarget(activity));

        targetList.add(createPlayButtonTapTarget(activity, qp));

        targetList.add(createPlayModeTapTarget(activity));

        sequence.targets(targetList.toArray(new TapTarget[targetList.size()])).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // Waits 500 ms after the last target before showing the ending dialog, skipping it
                // if the activity is finishing.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }

                        displayOverviewEndingDialog(activity, qp);

                    }
                }, 500);

            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        });

        sequence.start();
    }

    /**
     * The dialog message ends with a play hint when the quiz has questions, or with an empty-quiz
     * hint when the count is 0 or the package or summary is null.
     */
    private void displayOverviewEndingDialog(final FragmentActivity activity, QPackage qPackage) {

        int questionCount = 0;

        if (qPackage != null && qPackage.getSummary() != null) {
            questionCount = qPackage.getSummary().getConfig().getTotalQuestionCount();
        }

        CommonDialog dialog = MessageDialog.showDialogWithCallback(activity, R.drawable.ic_onboarding, activity.getString(R.string.onboarding_overview_end_title), activity.getString(R.string.onboarding_overview_end_message)
                        + "\n\n" + activity.getString(
                        questionCount > 0 ? R.string.onboarding_overview_end_play_hint : R.string.onboarding_overview_end_empty_hint
                ),
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer faction) {
                        // After the dialog is closed, waits 500 ms and then runs the highlight
                        // animation on the play container, if that view exists.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) {
                                    return;
                                }

                                // Any exception while loading or starting the animation is printed
                                // and dropped, so the highlight cannot interrupt the finished
                                // tour.
                                try {
                                    View playBtn = activity.findViewById(R.id.play_container);
                                    if (playBtn != null) {
                                        playBtn.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.highlight));
                                        playBtn.getAnimation().startNow();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Ignore
                                }


                            }
                        }, 500);


                    }
                }
        );

        // Neither back nor an outside touch dismisses the dialog, so it closes only through its
        // own button and the callback above.
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);

        // The tour is marked finished with step 2 as soon as the dialog is shown, without waiting
        // for the user to close it.
        notifyFinished(STEP_INITIAL + 2);
    }

    /**
     * Shows the intro dialog with an accept button and a decline button.
     */
    private void displayPreviewExplanation(final FragmentActivity activity) {

        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, R.drawable.ic_onboarding, activity.getString(R.string.onboarding_preview_title), activity.getString(R.string.onboarding_preview_message), new String[]{activity.getString(R.string.action_accept) + " !", activity.getString(R.string.action_decline)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer faction) {

                // Only BUTTON_POSITIVE starts the tour, after a 200 ms delay. Any other button
                // finishes with step 4.
                if (faction == DialogInterface.BUTTON_POSITIVE) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (activity.isFinishing()) {
                                return;
                            }

                            // Focus is cleared again because it may have moved while the dialog
                            // was open.
                            clearFocus(activity);
                            startTapTargetSequence(activity);
                        }
                    }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                } else {
                    notifyFinished(STEP_INITIAL + 4);
                }
            }
        });

        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
    }
}
