/*
 * Adds premium gating to the project viewer screen: for one activity session it listens to named
 * analytics events and, where the user lacks a feature, relabels menu items, badges icons and
 * shows unlock, confirmation or point-consumption dialogs in place of the plain action.
 * onActivityReady and onRestoreState run initScreen, while onSessionStart subscribes the handler
 * to events and onSessionEnd unsubscribes it. onEvent dispatches on the event name. Choosing a
 * scoring policy passes through chained listeners: PolicyEditorShowListener subscribes a one-shot
 * PolicySelectionListener, which uses computePremiumCost and the point balance to pick a dialog.
 * Each small callback class reaches the activity and editor dialog through that selection
 * listener.
 */
package app.premium;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import adapters.RatingPolicyAdapter;
import app.analytics.BadgeUtils;
import app.badge.BadgeHelper;
import app.badge.BadgeShape;
import app.badge.CountBadge;
import app.billing.dialogs.PremiumDialogs;
import app.cache.FileLoader;
import app.cache.NullableParcelable;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.MessageDialog;
import app.dialogs2.AmbianceEditBottomSheetDialog;
import app.dialogs2.MarksDefEditDialog;
import app.dialogs2.RatingPolicyEditDialog;
import app.events.Analytics;
import app.events.EventArgs;
import app.filter.RatingPolicyFilter;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.res.StringResIds;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;
import async.AsyncTask;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;

/**
 * Session-scoped handler that acts both as an analytics event listener and as a contributor to the
 * editor's options menu. It reads the premium state through the inherited hasFeature,
 * getFeatureLabel, canAfford and getPointsAccount calls.
 */
class ProjectViewerEventHandler extends PremiumOrchestrator.ActivitySession implements Analytics.EventListener, EditorActivity.MenuContributor {

    /**
     * Only PolicySelectionListener and applyPolicyIcon read this flag, and nothing in this file
     * assigns it. Because it defaults to false, the point-cost route for scoring policies stays
     * off and the free prompt route is used.
     */
    boolean premiumSelectionEnabled = false;
    /**
     * When premiumSelectionEnabled is false, this flag decides whether selecting a filtered policy
     * opens the unlock prompt. It also decides whether policy icons get a badge at all.
     */
    boolean freePromptEnabled = true;

    public ProjectViewerEventHandler(PremiumOrchestrator premiumHandler) {
        super(premiumHandler);
    }

    @Override
    protected void onActivityReady(Activity activity, Bundle savedInstanceState) {
        initScreen(((ProjectViewerActivity) activity), savedInstanceState);
    }

    @Override
    void onSessionStart(Activity activity) {
        registerEvents(((ProjectViewerActivity) activity));
    }

    @Override
    void onSessionEnd(Activity activity) {
        unregisterEvents(((ProjectViewerActivity) activity));
    }

    /**
     * Runs both on first readiness and after a state restore. It registers this handler with the
     * activity as an editor item and applies the menu relabelling straight away.
     */
    protected void initScreen(final ProjectViewerActivity activity, Bundle savedInstanceState) {
        // A null activity skips all setup, so neither the contributor registration nor the menu
        // relabelling happens.
        if (activity != null) {
            activity.registerEditorItem(this);
            addMenuItems(activity.getOptionsMenu());
        }
    }

    void registerEvents(ProjectViewerActivity activity) {
        // Subscribes to exactly these event names. Any new branch added to onEvent needs its name
        // listed here too, or it is never delivered.
        Analytics.getInstance().subscribe(this,
                "edit_ambiance_soundtrack",
                "q_and_a_import_completed",
                "q_and_a_import_forced",
                "open_questions_menu",
                "show_scoring_policy_selector",
                "scoring_policy_on_created",
                "scoring_policy_on_updated",
                "start_rating_policy_editor",
                "show_rating_policy_popup_menu");

    }

    /**
     * Drops every subscription of this handler in one call, balancing registerEvents when the
     * session ends.
     */
    void unregisterEvents(ProjectViewerActivity activity) {
        Analytics.getInstance().unsubscribe(this);
    }

    @Override
    public synchronized void addMenuItems(final Menu optionsMenu) {

        // Leaves the menu unchanged when the session has no attached activity or the menu has not
        // been created yet.
        if (!isAttached() || optionsMenu == null) return;
        ProjectViewerActivity activity = ((ProjectViewerActivity) getActivity());

        if (!hasFeature("q_and_a_import")) {
            final MenuItem item = optionsMenu.findItem(ResIdsBlockF.X);
            if (item != null) {
                String mention = getFeatureLabel("q_and_a_import");
                // Builds the title from the string resource rather than from the current title.
                // Because initScreen runs both on readiness and on restore, repeated calls
                // therefore leave a single feature label.
                item.setTitle(activity.getString(ResourceIds.dh) + " " + mention);
            }
        }
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        initScreen((ProjectViewerActivity) getActivity(), savedInstanceState);
    }

    @Override
    public void onBalanceChanged(double oldValue, double newValue, int reason) {
        // No-op.
    }

    @Override
    public boolean onEvent(String eventName, EventArgs args) {
        boolean attached = isAttached();
        // Events are only handled while this session's activity is the one in front.
        if (attached && (!isResumed() || QcmMaker.getInstance().getCurrentActivity() != getActivity())) {
            // Reached only while attached and either paused or not the app's current activity. The
            // user gets a toast and nothing is handled. When detached, the code falls through to
            // the branches, and most of them check isAttached again.
            ToastUtils.makeToastFromResource(getActivity(), ResourceIds.Ca, Toast.LENGTH_SHORT).show();
            return false;
        }
        if ("open_questions_menu".equals(eventName)) {
            if (isAttached() && !hasFeature("q_and_a_import")) {
                // Variable 0 of this event is the questions popup menu. Only its import item gets
                // the feature label appended.
                MenuItem item = ((PopupMenu) args.getVariable(0)).getMenu().findItem(ResIdsBlockF.X);
                if (item != null) {
                    appendStatusSuffix(item, "q_and_a_import");
                }
            }
        } else if ("scoring_policy_on_created".equals(eventName) || "scoring_policy_on_updated".equals(eventName)) {
            QcmMaker.getAnalytics().logEvent(eventName);
            // Logs the event in every case. It returns true only when an attached session lacks
            // the scoring policy editor feature.
            return isAttached() && !hasFeature("scoring_policy_editor");
        } else if ("start_rating_policy_editor".equals(eventName)) {
            final FragmentActivity activity = (FragmentActivity) getActivity();
            RatingPolicyDefinition policy = args.getVariable(0, RatingPolicyDefinition.class, null);
            DialogFragment marksDialog = (MarksDefEditDialog) args.getVariable(1);
            final RatingPolicyEditDialog editDialog = (RatingPolicyEditDialog) args.getVariable(2);
            // Usage key: a null policy gives scoring_editor_new, a policy with a null title gives
            // scoring_editor_duplicate, and any other policy gives scoring_editor_modify.
            String usage = "scoring_editor_"
                    + (policy == null ? "new" : policy.getTitle() == null ? "duplicate" : "modify");
            QcmMaker.getAnalytics().logUsage(usage);
            if (isAttached() && !hasFeature("scoring_policy_editor")) {
                // Without the feature, the marks dialog is closed and an unlock prompt appears in
                // its place. The edit dialog from variable 2 is reopened when the prompt is
                // cancelled, or when its negative button is pressed while premium is inactive.
                if (marksDialog != null) {
                    marksDialog.dismiss();
                }
                PremiumDialogs.showUnlockSimple(activity, "scoring_policy_editor")
                        .addButtonListener(new CommonDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(CommonDialog box, int button) {
                                if (button == DialogInterface.BUTTON_NEGATIVE && !Monetizer.isPremiumActive()) {
                                    editDialog.showDialog(activity);
                                }
                            }
                        })
                        .addCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                editDialog.showDialog(activity);
                            }
                        });
                // Returns true only in the gated case. With the feature present, control reaches
                // the final return false.
                return true;
            }
        } else if ("show_rating_policy_popup_menu".equals(eventName)) {
            if (isAttached() && !hasFeature("scoring_policy_editor")) {
                RatingPolicyDefinition policy = (RatingPolicyDefinition) args.getVariable(0);
                RatingPolicyFilter filter = args.getVariable(2, RatingPolicyFilter.class, null);
                // Relabels the popup only for a policy the filter accepts. A missing filter or
                // policy leaves the menu untouched.
                if (filter != null && policy != null && filter.accepts(policy)) {
                    PopupMenu popupMenu = (PopupMenu) args.getVariable(3);
                    MenuItem firstItem = popupMenu.getMenu().findItem(ResIdsBlockF.A);
                    MenuItem secondItem = popupMenu.getMenu().findItem(ResIdsBlockF.z);
                    // Both items get the same label in parentheses. For example, item N becomes
                    // its own string followed by a space and the label in brackets.
                    String mention = ((ProjectViewerActivity) getActivity()).getString(ResourceIds.Pl);
                    if (firstItem != null) {
                        firstItem.setTitle(((ProjectViewerActivity) getActivity()).getString(ResourceIds.N) + " (" + mention + ")");
                    }
                    if (secondItem != null) {
                        secondItem.setTitle(((ProjectViewerActivity) getActivity()).getString(ResourceIds.M) + " (" + mention + ")");
                    }
                }
            }
        } else if ("show_scoring_policy_selector".equals(eventName)) {
            RatingPolicyEditDialog editDialog = args.getVariable(0, RatingPolicyEditDialog.class, null);
            if (isAttached() && editDialog != null) {
                FragmentActivity activity = (FragmentActivity) getActivity();
                // Defers the gating until the editor dialog is shown. See
                // PolicyEditorShowListener.onShow.
                editDialog.addShowListener(new PolicyEditorShowListener(this, editDialog, activity));
                return true;
            }
        } else if ("edit_ambiance_soundtrack".equals(eventName)) {
            // Not gated here: showAmbianceSoundtrackMenu does its own attachment and feature
            // checks, and it registers its validator in all cases.
            showAmbianceSoundtrackMenu((AmbianceEditBottomSheetDialog) args.getVariable(0));
        } else if (("q_and_a_import_completed".equals(eventName) || "q_and_a_import_forced".equals(eventName))
                && isAttached() && !hasFeature("q_and_a_import")) {
            final ProjectViewerActivity activity = (ProjectViewerActivity) getActivity();
            Runnable rewardTask = new Runnable() {
                @Override
                public void run() {
                    // Consumes 15 points and toasts the amount once the consumption promise
                    // resolves. Only ImportCompletionListener runs it, after a confirmed import.
                    getPointsAccount().consume(15.0).then(new Task2.PromiseCallback<Double>() {
                        @Override
                        public void onPromise(Double amount) {
                            Context context = activity;
                            ToastUtils.makeToast(context, context.getString(ResourceIds.Ka, 15), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
            // With premium active, a confirmation dialog quotes the 15-point price, and its result
            // goes to ImportCompletionListener. Without premium, the editor unlock dialog is shown
            // and no import is started from here. Either way the event is reported as handled.
            if (Monetizer.isPremiumActive()) {
                MessageDialog.show(activity, activity.getString(ResourceIds.Tf, 15), activity.getString(ResourceIds.f7, 15),
                        new String[]{activity.getString(ResourceIds.s), activity.getString(ResourceIds.C1)},
                        new ImportCompletionListener(this, args, activity, rewardTask));
            } else {
                PremiumDialogs.createUnlockDialogForEditor(activity, null, activity.getString(ResourceIds.rd), true);
            }
            return true;
        }
        return false;
    }

    private void appendStatusSuffix(MenuItem menuItem, String featureId) {
        // Appends to the item's current title rather than rebuilding it. Each call adds one more
        // label to the same item.
        String mention = getFeatureLabel(featureId);
        menuItem.setTitle(menuItem.getTitle() + "  " + mention);
    }

    private void showAmbianceSoundtrackMenu(final AmbianceEditBottomSheetDialog dialog) {

        // Read before the attachment check, so the validator below sees the same value even when
        // the menu wiring is skipped.
        boolean hasAmbiance = hasFeature("edit_ambiance_soundtrack");

        if (isAttached()) {

            // Captured once when the menu is wired. A later change of premium state does not alter
            // the label chosen inside the click listener.
            final boolean premium = Monetizer.isPremiumActive();

            if (!hasAmbiance) {
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the sheet's own menu, then rewrites every item except r0 and Y.
                        // Each rewritten item gets a premium or non-premium label and a click
                        // handler that shows the unlock prompt instead of the item's action.
                        Menu menu = dialog.showMenu(dialog.getMenuButton()).getMenu();
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            if (item.getItemId() != ResIdsBlockF.r0 && item.getItemId() != ResIdsBlockF.Y) {
                                item.setTitle((item + " (" + ((ProjectViewerActivity) getActivity()).getString(premium ? ResourceIds.Pl : ResourceIds.Ol) + ")"));
                                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        PremiumDialogs.showUnlockSimple(((FragmentActivity) getActivity()), "edit_ambiance_soundtrack")
                                                .addButtonListener((box, button) -> {
                                                    // Any button on the unlock prompt closes the bottom
                                                    // sheet if it is still visible.
                                                    if (dialog != null && dialog.isVisible()) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                };
                // The menu button and icon only exist once the sheet is shown, so the listeners
                // and the "X" badge are attached inside onShow.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getMenuButton().setOnClickListener(listener);
                        dialog.getIconView().setOnClickListener(listener);
                        AppCompatActivity dlg = (((ProjectViewerActivity) getActivity()));
                        BadgeShape shape = BadgeShape.circle(0.5f, Gravity.TOP | Gravity.END);
                        CountBadge.Factory factory = new CountBadge.Factory(shape, dlg.getResources().getColor(ResIdsBlockC.i), dlg.getResources().getColor(ResIdsBlockC.k));
                        ((CountBadge) BadgeHelper.attachToImageView(dialog.getIconView(), factory)).setText("X");
                    }
                });
            }
        }
        // Returning true from validate stops the resource change and shows the unlock prompt. With
        // the feature present, it logs ambiance_edit_ followed by the resource type and returns
        // false.
        dialog.addValidator(new AmbianceEditBottomSheetDialog.ResourceValidator() {
            @Override
            public boolean validate(QcmFile qcmFile, String resourceType, NullableParcelable file) {
                if (isAttached() && !hasAmbiance) {
                    PremiumDialogs.showUnlockSimple(((FragmentActivity) getActivity()), "edit_ambiance_soundtrack");
                    return true;
                }
                QcmMaker.getAnalytics().logEvent("ambiance_edit_" + resourceType);
                return false;
            }
        }, 0);
    }

    // One point per mark value that is above one or strictly between zero and one,
    // plus one when a negative final score is allowed.
    public static int computePremiumCost(RatingPolicyDefinition policy) {
        // Policies of any other type cost nothing. Example: add 2, deduct 0.5, blank 0, with
        // negative final scores allowed, costs 1 + 1 + 0 + 1 = 3. Values of exactly 0 or 1, and
        // negative values, add nothing, so the result ranges from 0 to 4.
        if (SimpleRatingPolicy.TYPE_NAME.equals(policy.getType())) {

            double marksToAdd = policy.getData().getDouble("marksToAddPerSuccess");
            double marksToDeduce = policy.getData().getDouble("marksToDeducePerFailure");
            double marksOnBlank = policy.getData().getDouble("marksOnEmptyAnswer");

            boolean negativeFinalScore = policy.getData().getBoolean("allowNegativeFinalScore");
            double premiumPoints = 0;
            if (marksToAdd > 1 || (marksToAdd > 0 && marksToAdd < 1)) {
                premiumPoints++;
            }
            if (marksToDeduce > 1 || (marksToDeduce > 0 && marksToDeduce < 1)) {
                premiumPoints++;
            }
            if (marksOnBlank > 1 || (marksOnBlank > 0 && marksOnBlank < 1)) {
                premiumPoints++;
            }
            if (negativeFinalScore) {
                premiumPoints++;
            }
            return (int) premiumPoints;
        }
        return 0;
    }

    /**
     * Receives the result of the import confirmation dialog. Variable 0 of the event args is the
     * import result and variable 1 is the load failure.
     */
    static class ImportCompletionListener implements CompletionCallback<Integer> {

        final ProjectViewerEventHandler handler;
        final EventArgs args;
        final ProjectViewerActivity activity;
        final Runnable refreshTask;

        ImportCompletionListener(ProjectViewerEventHandler handler, EventArgs args, ProjectViewerActivity activity, Runnable refreshTask) {
            this.handler = handler;
            this.args = args;
            this.activity = activity;
            this.refreshTask = refreshTask;
        }

        /**
         * Ignores the report and posts the point-consuming task 500 ms after the import promise
         * resolves. Points are therefore taken only after importAndReport's task completes.
         */
        private void scheduleRefresh(Runnable refreshTask, Object report) {
            handler.postDelayed2(refreshTask, 500L);
        }

        public void onImportConfirmed(Integer dialogResult) {
            // Any button other than positive ends the flow with nothing recorded or imported.
            if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
                final ImportResult result = (ImportResult) args.getVariable(0);
                FileLoader.Failure origin = (FileLoader.Failure) args.getVariable(1);

                QcmMaker.getAnalytics().recordImport(result, origin);

                // The balance is checked here, but the 15 points are consumed later by the posted
                // task. If the balance is short, the unlock dialog shows the 15-point price
                // against the available points, truncated to an int.
                if (handler.canAfford(15.0)) {

                    final Task2 task = activity.importAndReport(result);

                    task.then( report -> scheduleRefresh(refreshTask, report));
                } else {
                    PremiumDialogs.showUnlockDialog(activity, "q_and_a_import", null, 15, (int) handler.getAvailablePoints(), null);
                }
            }
        }

        @Override
        public void onComplete(Integer dialogResult) {
            onImportConfirmed(dialogResult);
        }
    }

    /**
     * Cancelling the editor dialog unsubscribes the one-shot selection listener, so it cannot
     * react to a selection from a later dialog.
     */
    static class SelectionCancelListener implements DialogInterface.OnCancelListener {
        final PolicyEditorShowListener editorListener;
        final Analytics.EventListener listener;

        SelectionCancelListener(PolicyEditorShowListener editorListener, Analytics.EventListener listener) {
            this.editorListener = editorListener;
            this.listener = listener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Analytics.getInstance().unsubscribe(listener);
        }
    }

    /**
     * When the unlock dialog for a paid policy is cancelled, the scoring policy editor is reopened
     * on the same activity.
     */
    static class PremiumCancelListener implements DialogInterface.OnCancelListener {
        final PolicySelectionListener selectionListener;

        PremiumCancelListener(PolicySelectionListener selectionListener) {
            this.selectionListener = selectionListener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            selectionListener.editorListener.editDialog.showDialog(selectionListener.editorListener.fragmentActivity);
        }
    }

    /**
     * Handles the purchase request that PolicySelectionListener issues right after it builds the
     * checkbox dialog. It logs the selection and toasts the cost only when no dialog could be
     * created.
     */
    static class PremiumPurchaseCallback implements AsyncTask.PromiseCallback<Double> {

        final PolicySelectionListener selectionListener;
        final CommonDialog dialog;
        final int cost;

        PremiumPurchaseCallback(PolicySelectionListener listener, CommonDialog dialog, int cost) {
            this.selectionListener = listener;
            this.dialog = dialog;
            this.cost = cost;
        }

        public void onPremiumPurchase(Double consumedAmount) {
            QcmMaker.getAnalytics().logEvent("scoring_custom_selected");
            if (dialog == null) {
                ToastUtils.makeToast(selectionListener.editorListener.fragmentActivity, selectionListener.editorListener.fragmentActivity.getString(ResourceIds.Ka, Math.abs(cost)), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPromise(Double result) {
            onPremiumPurchase(result);
        }
    }

    /**
     * Runs when the checkbox consumption dialog completes. The dialog result passed in is not
     * used, and the toast always shows the point count fixed at construction.
     */
    static class PremiumConsumeCallback implements CompletionCallback<Integer> {
        final PolicySelectionListener selectionListener;
        final int points;

        PremiumConsumeCallback(PolicySelectionListener listener, int points) {
            this.selectionListener = listener;
            this.points = points;
        }

        public void showConsumeToast(Integer dialogResult) {
            ToastUtils.makeToast(selectionListener.editorListener.fragmentActivity, selectionListener.editorListener.fragmentActivity.getString(ResourceIds.Ka, points), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(Integer cost) {
            showConsumeToast(cost);
        }
    }

    static class PrimePromptListener implements PremiumDialogs.DialogClickListener {

        final PolicySelectionListener selectionListener;

        PrimePromptListener(PolicySelectionListener listener) {
            selectionListener = listener;
        }

        /**
         * Logs the absolute button value as the usage suffix. Returning false leaves the dialog's
         * own click handling in place.
         */
        @Override
        public boolean onClick(CommonDialog box, int button) {
            QcmMaker.getAnalytics().logUsage("scoring_custom_selected_need_prime_" + Math.abs(button));
            return false;
        }
    }

    /**
     * One-shot listener for scoring_policy_selected. It decides whether a chosen policy is free,
     * costs points or needs the unlock prompt.
     */
    static class PolicySelectionListener implements Analytics.EventListener {
        final RatingPolicyFilter filter;
        final PolicyEditorShowListener editorListener;

        PolicySelectionListener(PolicyEditorShowListener editorListener, RatingPolicyFilter filter) {
            this.editorListener = editorListener;
            this.filter = filter;
        }

        @Override
        public boolean onEvent(String eventName, EventArgs args) {

            // Unsubscribes before anything else, so only the first selection is handled even if a
            // later branch throws.
            Analytics.getInstance().unsubscribe(this);

            RatingPolicyDefinition policy = (RatingPolicyDefinition) args.getVariable(0);

            // With a null filter, which onShow produces when the provider is not a
            // RatingPolicyFilter, every selection passes through and false is returned.
            if (filter != null && filter.accepts(policy)) {
                if (!editorListener.handler.hasAnyFeature("qcm_change", "scoring_policy_editor")) {
                    if (editorListener.handler.premiumSelectionEnabled) {

                        int cost = computePremiumCost(policy);

                        // A policy whose cost is 0 is accepted without any dialog and falls
                        // through to return false.
                        if (cost > 0) {
                            PremiumPointManager pointManager = PremiumPointManager.getInstance();
                            double amount = cost;
                            if (editorListener.handler.canAfford(amount)) {

                                final CommonDialog dialog = Dialogs.createCheckboxDialog(
                                        false,
                                        "scoring_policy_selection_premium_consumption",
                                        editorListener.fragmentActivity,
                                        ResIdsBlockE.s0,
                                        (editorListener.fragmentActivity.getString(ResourceIds.Tf, cost) + "!"),
                                        editorListener.fragmentActivity.getString(ResourceIds.Lb, cost),
                                        editorListener.fragmentActivity.getString(ResourceIds.p5),
                                        new String[]{editorListener.fragmentActivity.getString(ResourceIds.i0)},
                                        new PremiumConsumeCallback(this, cost)
                                );

                                if (dialog != null) {
                                    dialog.setCancelableOnTouchOutside(false).setAutoDismiss(false);
                                }
                                // Created immediately after the checkbox dialog rather than from
                                // its result. Its callback is the PremiumPurchaseCallback built
                                // here.
                                pointManager.createPurchaseRequest(amount).then(
                                        new PremiumPurchaseCallback(this, dialog, cost)
                                );


                            } else {
                                // The balance shown is read from PremiumPointManager and truncated
                                // to an int. Cancelling reopens the editor through
                                // PremiumCancelListener.
                                PremiumDialogs.createFeatureUnlockDialog(editorListener.fragmentActivity, "premium_scoring_policy_selection", null, cost, (int) pointManager.getBalance())
                                        .setCancelListener(new PremiumCancelListener(this));
                                return true;

                            }
                        }
                    } else if (editorListener.handler.freePromptEnabled) {

                        // Unlock prompt for the editor. Its button clicks are logged by
                        // PrimePromptListener, and its show listener logs the need_prime_4 usage.
                        PremiumDialogs.createUnlockDialogForEditor(
                                editorListener.fragmentActivity,
                                new PrimePromptListener(this),
                                editorListener.fragmentActivity.getString(ResourceIds.M3),
                                true
                        ).addShowListener(dialog -> onCancelPrime(dialog));

                        return true;
                    }
                } else {
                    // Reached only when hasAnyFeature reports true for qcm_change or
                    // scoring_policy_editor. The selection is logged and left to proceed.
                    QcmMaker.getAnalytics().logEvent("scoring_custom_selected");
                }
            }
            return false;
        }

        /**
         * Registered as a show listener, so it logs each time the prompt is displayed, not when it
         * is cancelled.
         */
        private static void onCancelPrime(DialogInterface dialog) {
            QcmMaker.getAnalytics().logUsage("scoring_custom_selected_need_prime_4");
        }
    }

    static class PolicyEditorShowListener implements DialogInterface.OnShowListener {
        final RatingPolicyEditDialog editDialog;
        final FragmentActivity fragmentActivity;
        final ProjectViewerEventHandler handler;

        PolicyEditorShowListener(ProjectViewerEventHandler handler, RatingPolicyEditDialog editDialog, FragmentActivity fragmentActivity) {
            this.handler = handler;
            this.editDialog = editDialog;
            this.fragmentActivity = fragmentActivity;
        }

        /**
         * Badges only policies the filter accepts, and only while at least one of the two handler
         * flags is on. With premium active, only a policy with a positive computePremiumCost gets
         * the lightning badge; without premium, every accepted policy gets an "X" badge.
         */
        private void applyPolicyIcon(RatingPolicyFilter filter, boolean premium, FragmentActivity dlg, RatingPolicyAdapter.PolicyViewHolder holder, RatingPolicyDefinition policy, int position) {
            if (filter != null && filter.accepts(policy) && (handler.premiumSelectionEnabled || handler.freePromptEnabled)) {
                CountBadge.Factory factory;

                if (premium) {
                    int cost = computePremiumCost(policy);
                    if (cost > 0) {

                        factory = BadgeUtils.createBadge("\u26A1",
                                0.45f, dlg.getResources().getColor(ResIdsBlockC.i),
                                dlg.getResources().getColor(ResIdsBlockC.k));

                        ((CountBadge) BadgeHelper.attachToImageView(holder.icon, factory)).setText("\u26A1");
                    }
                } else {
                    factory = BadgeUtils.createBadge("X",
                            0.45f, dlg.getResources().getColor(ResIdsBlockC.i),
                            dlg.getResources().getColor(ResIdsBlockC.k));

                    ((CountBadge) BadgeHelper.attachToImageView(holder.icon, factory)).setText("X");
                }
            }
        }

        private void bindPolicyEditor(RatingPolicyEditDialog dialog, FragmentActivity dlg, RatingPolicyFilter filter) {

            boolean premium = Monetizer.isPremiumActive();
            // Assumes the content view holds a TextView with id b. A different view type there
            // would throw ClassCastException.
            TextView headerView = ((TextView) dialog.getContentView().findViewById(ResIdsBlockF.b));
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            headerView.setText(Html.fromHtml(dlg.getString(StringResIds.G2) + " (" + dlg.getString(premium ? ResourceIds.Pl : ResourceIds.Ol) + ")"));

            final boolean changeAllowed = handler.hasFeature("qcm_change");
            final RatingPolicyAdapter adapter = dialog.getPolicyAdapter();
            // Icons are rebound only when the handler lacks qcm_change. refresh makes rows already
            // on screen pass through the new binder.
            if (adapter != null && !changeAllowed) {
                adapter.setBinder((holder, policy, position) -> applyPolicyIcon(filter, premium, dlg, holder, policy, position));
                adapter.refresh();
            }
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {

            RatingPolicyFilter filter = null;
            try {
                // Any exception, including a provider that is not a RatingPolicyFilter, is printed
                // and leaves the filter null. The selection listener then lets every policy
                // through.
                filter = (RatingPolicyFilter) editDialog.getPolicyProvider();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final PolicySelectionListener selectionListener = new PolicySelectionListener(this, filter);
            // Subscribes on every show. SelectionCancelListener and the listener's own first event
            // are the two points where the subscription ends.
            Analytics.getInstance().subscribe(selectionListener, "scoring_policy_selected");

            editDialog.addCancelListener(new SelectionCancelListener(this, selectionListener));

            if (!handler.hasFeature("scoring_policy_editor")) {
                final RatingPolicyFilter _filter = filter;
                // Runs the header and icon binding 200 ms after show rather than inside onShow. It
                // is skipped entirely when the scoring policy editor feature is present.
                handler.postDelayed2(() -> bindPolicyEditor(editDialog, fragmentActivity, _filter), 200L);
            }
        }
    }
}
