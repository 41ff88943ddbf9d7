/*
 * Walks the user through premium points, starting either from a workspace screen or from the
 * editor. onPrepare defers the start until a home or editor activity is showing. onStarted then
 * opens an invitation dialog; from a workspace, a suitable package is opened in the editor. Inside
 * the editor, tap targets highlight the premium toolbar item and the QCM type view, then open the
 * type popup; picking a type leads to a points tap target, the points dialog and a conclusion
 * dialog. While the popup waits for a choice, the controller's refresh delay is raised to 10000,
 * and it goes back to 1000 on every exit, with notifyFinished closing each branch.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.billing.dialogs.PremiumDialogs;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.qcm.editor.QcmEditorFragment;
import app.qcm.list.ProjectListFragment;
import app.qcm.list.WorkspaceFragment;
import app.premium.EditorPremiumController;
import app.promise.Task2;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import com.android.qmaker.core.app.editor.EditorFilters;
import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.qmaker.core.uis.views.ToolbarFinder;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.TrialBootstrap;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.ResultListener;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;

import app.events.ActivityHooks;
import app.text.ClickableLinkMovement;

import popup.PopupItemListener;

import java.util.List;

public class EditorPremiumPointsPresentationOnboarding extends BaseOnboarding {
    public static final String NAME = "editor_premium_points_presentation";

    /**
     * Loads the workspace packages asynchronously, then continues with the fragment's recycler
     * view and the loaded list.
     */
    private void beginHomeToEditorPremiumPointPresentation(HomeActivity ownerActivity) {
        final WorkspaceFragment workspaceFragment = ownerActivity.getContentFragment();
        workspaceFragment.loadPackages(packages -> beginHomeToEditorPremiumPointPresentation(ownerActivity, workspaceFragment.getRecyclerView(), packages));
    }

    /**
     * Picks a package and opens the editor on it. If no listed package qualifies, it falls back to
     * the package the session tracker resolves for the current profile.
     */
    private <T extends QPackage> void beginHomeToEditorPremiumPointPresentation(FragmentActivity ActivityHost, RecyclerView listView, final List<T> packages) {
        final OnboardingManager manager = getManager();
        Monetizer.setSupportedFlag(false);
        final QPackage qpackage = findMostSuitableQPackageToEdit(ActivityHost, packages);
        // Copied into a final local so the lambdas that run later pass on the callback as it is
        // now.
        final BaseOnboarding.Callback finalCallback = callback;
        // Reports code 5, then restarts this onboarding under the "editor" group on the editor
        // controller's activity, with the same payload and callback.
        final Runnable onDone = () -> {
            notifyFinished(5);
            Monetizer.getOrchestrator().withSession(session -> manager.startOnboarding((FragmentActivity) session.getActivity(), "editor", getName(), true, getExecutionPayLoad().asArray(), finalCallback), EditorPremiumController.class);
        };

        // The finally path ends in onDone, after an error as well, so the flow is handed to the
        // editor group once the launch settles, whatever the outcome.
        final Task2.TaskHost<Throwable> onError = e -> {
        };
        final Task2.TaskHost<Void> finallyCallback = v -> onDone.run();

        // Builds and launches the editor for the given package from the host activity. On success,
        // inside the editor controller's session, it shows the tap targets only if the manager
        // allows this onboarding on that activity; otherwise it finishes with code 5.
        final ResultListener<QPackage> onEditorDisplay = qPackage -> QcmMaker.getInstance().createEditorBuilder()
                .withPackage(qPackage)
                .withActivity(ActivityHost)
                .onSuccess(intent -> Monetizer.getOrchestrator().withSession(session -> {
                    {
                        if (getManager().canShow(EditorPremiumPointsPresentationOnboarding.this, (FragmentActivity) session.getActivity())) {
                            showEditorIntroductionPremiumPointsTapTarget((EditorPremiumController) session);
                        } else {
                            notifyFinished(5);
                        }
                    }
                }, EditorPremiumController.class))
                .onError(onError)
                .onFinally(finallyCallback);

        // qpackage is null when the list is empty or no package passes the filter and permission
        // checks.
        if (qpackage != null) {
            onEditorDisplay.onResult(qpackage);
        } else {
            // The error and finally handlers are wired here as well, so a failed profile lookup
            // still ends in onDone.
            QcmMaker.getInstance().getProfileManager().getCurrentProfile()
                    .onSuccess(profile -> QcmMaker.getSessionTracker().resolve(profile)
                            .onSuccess(onEditorDisplay::onResult))
                    .onError(onError)
                    .onFinally(finallyCallback);
        }
    }

    /**
     * Entry point when started inside the editor. The non-cancelable dialog leaves the buttons as
     * the only way out: positive starts the tap targets in the controller's session, and any other
     * button finishes with code 2.
     */
    private void beginEditorPremiumPointPresentation(EditorActivity editorActivity) {
        Dialogs.createMessageDialog(editorActivity,
                ResIdsBlockE.ICON_PREMIUM_POINTS, "How the premium points works?",
                "Now you are in the ads-based plan, we want to show you a fast overview of the mechanism of how premium points works and how to use them!\n\nThrough this little tutorial we will show you how to keep use premium features even without an activation licence! Are you ready?",
                new String[]{
                        editorActivity.getString(ResourceIds.BUTTON_POSITIVE),
                        editorActivity.getString(ResourceIds.BUTTON_NEGATIVE),
                },
                (dialog1, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Monetizer.getOrchestrator().withSession(session -> showEditorIntroductionPremiumPointsTapTarget((EditorPremiumController) session), EditorPremiumController.class);
                    } else {
                        notifyFinished(2);
                    }
                })
                .setCancelableOnTouchOutside(false)
                .makeNotCancelable();
    }

    /**
     * After an 800 ms delay, switches the pager to page 1 and reads the packages from the project
     * fragment's adapter. The cast assumes that page 1 holds a ProjectListFragment.
     */
    private void beginMySpaceToEditorPremiumPointPresentation(MySpaceActivity ownerActivity) {
        final ViewPager pager = ownerActivity.getViewPager();
        postDelayed(() -> {
            pager.setCurrentItem(1);
            final ProjectListFragment projects = (ProjectListFragment) ownerActivity.getFragment(1);
            final List<QPackage> packages = projects.getAdapter2().getItems();
            beginHomeToEditorPremiumPointPresentation(ownerActivity, projects.getRecyclerView(), packages);
        }, 800);
    }

    /**
     * HomeActivity is tested before MySpaceActivity. Any other HomeActivity2 subtype ends the
     * onboarding with code 2.
     */
    private void beginWorkspaceToEditorPremiumPointPresentation(HomeActivity2 ownerActivity) {
        if (ownerActivity instanceof HomeActivity) {
            beginHomeToEditorPremiumPointPresentation((HomeActivity) ownerActivity);
        } else if (ownerActivity instanceof MySpaceActivity) {
            beginMySpaceToEditorPremiumPointPresentation((MySpaceActivity) ownerActivity);
        } else
            notifyFinished(2);
    }

    /**
     * Shows the caution conclusion after 300 ms. notifyFinished runs right after the dialog is
     * created, not when the user presses OK, because the OK button has no listener.
     */
    private void displayCautionConclusionDialog(final EditorActivity ownerActivity) {

        postDelayed(() -> {
            Dialogs
                    .createMessageDialog(ownerActivity,
                            ResIdsBlockE.ICON_PREMIUM_POINTS, "Conclusion with caution!",
                            "The conclusion dialog is just there!",
                            new String[]{ownerActivity.getString(ResourceIds.BUTTON_OK)}, null)
                    .setCancelableOnTouchOutside(false)
                    .makeNotCancelable()
                    .setForceStackButtons(true);
            EditorPremiumPointsPresentationOnboarding.this.notifyFinished(2);
        }, 300l);

    }

    /**
     * Same as the caution conclusion, but with its own title and an 800 ms delay.
     */
    private void displaySimpleConclusionDialog(final EditorActivity ownerActivity) {
        postDelayed(() -> {
            Dialogs
                    .createMessageDialog(ownerActivity,
                            ResIdsBlockE.ICON_PREMIUM_POINTS, "Conclusion!",
                            "The conclusion dialog is just there!",
                            new String[]{ownerActivity.getString(ResourceIds.BUTTON_OK)}, null)
                    .setCancelableOnTouchOutside(false)
                    .setForceStackButtons(true)
                    .makeNotCancelable();
            EditorPremiumPointsPresentationOnboarding.this.notifyFinished(2);
        }, 800l);
    }

    /**
     * Returns the first package that the editor filter does not match and whose summary passes
     * isUserHasPermission(63) without encryption protection. The filter is built once from
     * packages.get(0) and applied to every entry. For example, with [A, B], if A is matched by the
     * filter and B qualifies, B is returned.
     */
    private <T extends QPackage> QPackage findMostSuitableQPackageToEdit(FragmentActivity ActivityHost, List<T> packages) {
        if (packages == null || packages.isEmpty())
            return null;
        final EditorFilters.Filter packageFilter = QcmMaker.getInstance().createEditorBuilder()
                .withPackage(packages.get(0))
                .withContext(ActivityHost).build();
        for (QPackage qpackage : packages) {
            // Skip packages matched by the editor filter
            if (packageFilter != null && packageFilter.accepts(qpackage.getUriString())) {
                continue;
            }
            // getSummary() is dereferenced with no null check, so each package must carry a
            // summary.
            QSummary summary = qpackage.getSummary();
            if (summary.isUserHasPermission(63)
                    && !summary.isEncryptionProtected()) {
                return qpackage;
            }
        }
        return null;
    }

    /**
     * Invitation shown in a workspace activity. Positive goes on to the host-specific flow, and
     * any other button finishes with code 2.
     */
    private void showBeginHomeToEditorInvitationDialog(HomeActivity2 ownerActivity) {
        Dialogs.createMessageDialog(ownerActivity,
                ResIdsBlockE.ICON_PREMIUM_POINTS,
                "How the premium points works?",
                "Now you are in the ads-based plan, we want to show you a fast overview of the mechanism of how premium points works and how to use them to keep using premium features even without an activation licence! Are you ready?",
                new String[]{
                        ownerActivity.getString(ResourceIds.BUTTON_POSITIVE),
                        ownerActivity.getString(ResourceIds.BUTTON_NEGATIVE),
                },
                (dialog1, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        beginWorkspaceToEditorPremiumPointPresentation(ownerActivity);
                    } else {
                        notifyFinished(2);
                    }
                })
                .setLineSpacing(1.0f, 1.1f)
                .setCancelableOnTouchOutside(false)
                .makeNotCancelable();
    }

    /**
     * Ends with code 5 when no toolbar is found. Otherwise it shows two targets in order: the
     * premium menu item, then the QCM type view. view.getId() is called, so the editor page must
     * contain that view.
     */
    private void showEditorIntroductionPremiumPointsTapTarget(final EditorPremiumController controller) {
        final EditorActivity ownerActivity = (EditorActivity) controller.getActivity();
        Toolbar toolbar = ToolbarFinder.find(ownerActivity.getRootView());
        if (toolbar == null) {
            notifyFinished(5);
            return;
        }
        final QcmEditorFragment editorFragment = ownerActivity.getCurrentPage();
        final View view = editorFragment.findViewById(ResIdsBlockF.QCM_TYPE_VIEW_ID);
        TapTargetSequence sequence = new TapTargetSequence(ownerActivity);
        sequence
                .targets(TapTarget.forToolbarMenuItem(toolbar,
                        controller.getPremiumItemId(),
                        ownerActivity.getString(ResourceIds.TAP_TOOLBAR_TITLE),
                        ownerActivity.getString(ResourceIds.TAP_TOOLBAR_DESCRIPTION))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ResIdsBlockC.TAP_TEXT_COLOR)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black),
                        TapTarget.forView(view,
                                ownerActivity.getString(ResourceIds.TAP_VIEW_TITLE),
                                ownerActivity.getString(ResourceIds.TAP_VIEW_DESCRIPTION))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(ResIdsBlockC.TAP_TEXT_COLOR)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .textColor(android.R.color.black)
                                .id(view.getId()));

        // With continueOnCancel(true), dismissing a target still advances, so onSequenceFinish is
        // reached either way and the cancel callback can stay empty.
        sequence.continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }

                    @Override
                    public void onSequenceFinish() {
                        // showQcmTypePopup returns the popup window and its item listener, which
                        // the waiting step uses to learn whether the user picks a type.
                        Pair<PopupWindow, PopupItemListener> popupResult = editorFragment.showQcmTypePopup();
                        startWaitingForEditorQcmTypeSelectionUserAction(controller, popupResult);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget,
                                               boolean targetClicked) {
                    }
                });
        sequence.start();
    }

    /**
     * Single target on the premium menu item. continueOnCancel(false) sends a dismissal to
     * onSequenceCanceled, which refreshes the menu, restores the 1000 refresh delay and finishes
     * with code 2.
     */
    private void startDrawingAttentionOnPointChange(final EditorPremiumController controller) {
        final EditorActivity ownerActivity = (EditorActivity) controller.getActivity();
        Toolbar toolbar = ToolbarFinder.find(ownerActivity.getRootView());
        if (toolbar == null) {
            notifyFinished(5);
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(ownerActivity);
        sequence
                .targets(TapTarget.forToolbarMenuItem(toolbar,
                        controller.getPremiumItemId(),
                        ownerActivity.getString(ResourceIds.TAP_TOOLBAR_TITLE),
                        ownerActivity.getString(ResourceIds.TAP_TOOLBAR_DESCRIPTION))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ResIdsBlockC.TAP_TEXT_COLOR)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black))
                .continueOnCancel(false)
                .listener(new TapTargetSequence.Listener() {

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        ownerActivity.invalidateOptionsMenu();
                        controller.setRefreshDelay(1000);
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceFinish() {
                        // The menu is invalidated and the delay restored before the points dialog
                        // opens, so the toolbar reflects the current state.
                        ownerActivity.invalidateOptionsMenu();
                        controller.setRefreshDelay(1000);
                        TrialBootstrap.getSubscriptions().setCredit(-1.0);
                        // Points dialog built from the controller's session data. A button press
                        // schedules the simple conclusion whenever the editor activity class is
                        // ready (MODE_REPEAT). A cancel shows the simple conclusion. A link click,
                        // or the negative or neutral button, dismisses the dialog and shows the
                        // caution conclusion.
                        final CommonDialog dialog = PremiumDialogs
                                .createPointsDialog((FragmentActivity) controller.getActivity(), controller.getSessionData());
                        dialog.addButtonListener((dialog1, which) -> ActivityHooks.runWhenReady(
                                ownerActivity.getApplication(), ownerActivity.getClass(),
                                () -> displaySimpleConclusionDialog((EditorActivity) controller.getActivity()),
                                ActivityHooks.MODE_REPEAT)
                        );
                        // The buttons are looked up only once the dialog is shown, and each is
                        // null-checked because either one may be absent.
                        dialog.addShowListener(di -> {
                            final View.OnClickListener listener = v -> {
                                EditorPremiumPointsPresentationOnboarding.this.displayCautionConclusionDialog(ownerActivity);
                                di.dismiss();
                            };
                            final View viewCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            if (viewCancel != null) {
                                viewCancel.setOnClickListener(listener);
                            }
                            final View viewComplete = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            if (viewComplete != null) {
                                viewComplete.setOnClickListener(listener);
                            }
                        });
                        dialog.addCancelListener(di -> {
                            EditorPremiumPointsPresentationOnboarding.this.displaySimpleConclusionDialog(ownerActivity);
                        });
                        dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo linkInfo, String text) {
                                dialog.dismiss();
                                EditorPremiumPointsPresentationOnboarding.this.displayCautionConclusionDialog(ownerActivity);
                            }

                            @Override
                            public void onLongClick(String url) {
                            }
                        });

                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget,
                                               boolean targetClicked) {
                    }
                });
        sequence.start();

    }

    /**
     * Raises the refresh delay to 10000 while the popup is open. Selecting an item restores 1000
     * and moves on to the points tap target. Dismissing without a choice restores 1000 and
     * finishes with code 2.
     */
    private void startWaitingForEditorQcmTypeSelectionUserAction(final EditorPremiumController controller, Pair<PopupWindow, PopupItemListener> popupResult) {
        controller.setRefreshDelay(10000);
        final PopupWindow popupWindow = popupResult.first;
        popupResult.second.setListener((anchor, item, position) -> {
            controller.setRefreshDelay(1000);
            // The dismiss listener is cleared first, so the popup closing after a selection does
            // not end the onboarding while the next step starts.
            popupWindow.setOnDismissListener(null);
            startDrawingAttentionOnPointChange(controller);
            // Returns false from the item listener after the next step has been started.
            return false;
        });
        popupWindow.setOnDismissListener(() -> {
            controller.setRefreshDelay(1000);
            notifyFinished(2);
        });
    }

    /**
     * Keeps no state of its own, so there is nothing to clear.
     */
    @Override
    public void onReset() {

    }

    /**
     * When the host is neither a workspace nor the editor, it returns false so nothing starts now.
     * It registers one-shot hooks, delayed 800 ms, for the home activity class and EditorActivity,
     * and whichever fires first restarts this onboarding there. A null host falls through to the
     * base preparation.
     */
    @Override
    protected boolean onPrepare(FragmentActivity ActivityHost, Object[] params) {
        ActivityHooks.markPending(getName());
        // Outside the workspace and the editor, wait for one of them to show up before starting
        if (ActivityHost != null && !(ActivityHost instanceof HomeActivity2) && !(ActivityHost instanceof EditorActivity)) {
            final OnboardingManager onBoardingManager = getManager();
            final BaseOnboarding.Callback finalCallback = callback;
            final ActivityHooks.OnRunListener o = new ActivityHooks.OnRunListener() {
                @Override
                public void onRun(Activity activity, int hookType) {
                    // The same listener object is registered for both activity classes, and it
                    // unregisters itself before starting the onboarding.
                    ActivityHooks.unregister(this);
                    onBoardingManager.start((FragmentActivity) activity, EditorPremiumPointsPresentationOnboarding.this.getGroup(),
                            EditorPremiumPointsPresentationOnboarding.this.getName(), finalCallback);
                }
            };
            final Class activityClass = QcmMaker.getHomeActivityClass();
            ActivityHooks.register(ActivityHost.getApplication(), activityClass, o, ActivityHooks.MODE_ONCE, 800l, getName());
            ActivityHooks.register(ActivityHost.getApplication(), EditorActivity.class, o, ActivityHooks.MODE_ONCE, 800l, getName());
            return false;
        }
        return super.onPrepare(ActivityHost, params);
    }

    /**
     * Hosts other than a workspace or the editor start nothing here.
     */
    @Override
    protected void onStarted(FragmentActivity ActivityHost) {
        if (ActivityHost instanceof HomeActivity2) {
            showBeginHomeToEditorInvitationDialog((HomeActivity2) ActivityHost);
        } else if (ActivityHost instanceof EditorActivity) {
            Monetizer.getOrchestrator().withSession(session -> beginEditorPremiumPointPresentation((EditorActivity) session.getActivity()), EditorPremiumController.class);
        }
    }
}
