/*
 * Gates premium editor features for an EditorActivity. It listens to page changes, subscribed
 * analytics events, dashboard reorders and options-menu building, and for each one either records
 * a cost in the PremiumSession from getSessionData() or shows an unlock dialog. Available credit
 * is the credit field minus that session's total change cost, and the premium action-bar item
 * shows each change as a badge. Binding runs through bindActivity (from onActivityReady or
 * onStateRestored), onSessionStart subscribes to events, and onFinishing removes the listeners and
 * forgets the menu item id. The package-private helper classes carry the import and comment-media
 * flows back into this controller.
 */
package app.premium;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.analytics.BadgeUtils;
import app.badge.BadgeHelper;
import app.badge.BadgeShape;
import app.badge.CountBadge;
import app.billing.dialogs.PremiumDialogs;
import app.cache.NullableParcelable;
import app.dialog.ConfirmDialog;
import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.dialogs2.EntityMediaDialog;
import app.dialogs2.ProposalSettingsDialog;
import app.events.ActivityHooks;
import app.events.Analytics;
import app.events.EventArgs;
import app.promise.CompletionCallback;
import app.qcm.editor.QcmEditorFragment;
import app.quiz.views.PropositionListView;
import app.res.IdResIds;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;
import app.selector.QcmTypeSelector;
import app.storage.FileStorageBase;
import utils.IconUtils;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.pages.EditorDashBoard;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialBootstrap;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Session hooks inherited from the orchestrator's ActivitySession (onSessionStart,
 * onActivityReady, onFinishing, onBalanceChanged) drive this class; the three interfaces let it
 * receive ViewPager page changes, analytics events and menu contributions from the editor.
 */
public class EditorPremiumController extends PremiumOrchestrator.ActivitySession implements ViewPager.OnPageChangeListener, Analytics.EventListener, EditorActivity.MenuContributor{

    /**
     * Names passed to Analytics.subscribe in onSessionConnected. onEvent has no branch for some of
     * them, such as wildcard, which reach its final else; while attached with an unstarted
     * session, any of them gets the inactive-session toast first.
     */
    public static final String[] EVENT_NAMES = {
            "edit_proposition_media",
            "edit_ambiance_soundtrack",
            "open_options_editor",
            "open_qcm_type_selector",
            "edit_cancellation",
            "edit_saving",
            "show_proposal_option",
            "edit_proposition_media",
            "resource_added",
            "edit_proposal_clue",
            "open_proposal_clue_editor",
            "select_proposal_option",
            "qcm_page_removed",
            "q_and_a_import_completed",
            "q_and_a_import_forced",
            "edit_proposal_eval_type",
            "edit_qcm_comment",
            "show_edit_picture_layout_menu",
            "wildcard"
    };
    /**
     * Balance read from PremiumPointManager when the session connects and then moved by
     * onBalanceChanged; getAvailableCredit subtracts the session's pending change cost from it.
     */
    double credit = 0;
    /**
     * Id of the premium action-bar item, drawn by findFreeItemId on first use and reused by every
     * badge update; null means no item has been placed, and onFinishing resets it so the next menu
     * gets a fresh id.
     */
    Integer premiumItemId;

    /**
     * Filled from resources in onSessionConnected, each only while still null, so a color already
     * set is kept across reconnects.
     */
    Integer badgeColor, iconColor, textColor;

    /**
     * Milliseconds updateMenuCredit waits before invalidating the options menu, so the change
     * badge is visible before the menu is rebuilt; setRefreshDelay changes it.
     */
    int refreshDelay = 1000;
    /**
     * Maps a menu item id to the last icon resource applyBadge put on it, so an unchanged icon is
     * not set again unless the caller forces it.
     */
    private final HashMap iconCache = new HashMap();

    /**
     * Store named edt_p_session_control, built on first use by getSessionControl; this class reads
     * and writes the always_show_trial_indicator flag in it.
     */
    private FileStorageBase sessionControl;

    public EditorPremiumController(PremiumOrchestrator orchestrator) {
        super(orchestrator);

    }

    /**
     * Records the use of a feature on a page and returns whether the action may go ahead. When
     * isAttached() is false it returns true with no charge, and an unstarted session returns
     * false. If hasAnyFeature matches the bare key or key_value (for example qcm_type or
     * qcm_type_auto), the demand drops to 0, so applyCost still records the use but charges
     * nothing.
     */
    private boolean consumeFeature(int page, String key, Object value, double quotaDemand) {

        if (!isAttached()) {
            return true;
        }

        if (!isStarted()) {
            return false;
        }

        if (hasAnyFeature(key, key + "_" + value)) {
            quotaDemand = 0;
        }

        // The session string is stored in the editor metadata under premium_session, so a later
        // onEditorReady finds it non-empty and shows the restored-session message instead of the
        // unlock flow.
        double quotaChange = getSessionData().applyCost(page, key, value, quotaDemand);
        ((EditorActivity) getActivity()).getEditorMetadata().put("premium_session", getSessionData().toString());
        Analytics.getInstance().logPremiumFeature("premium_feature_used", getActivity(), getSessionData(), key, value, quotaDemand, quotaChange);
        // A zero quota change leaves the badge and menu untouched.
        if (quotaChange != 0) {
            updateMenuCredit(key, quotaChange);
        }
        return true;
    }

    /**
     * Same gate as consumeFeature but against a given session, and it only records the cost: no
     * metadata save, analytics log or badge update happen here.
     */
    private boolean setQcmInstance(PremiumOrchestrator.PremiumSession premiumSession, int page, String key, Object value, double quotaDemand) {


        if (!isAttached()) {
            return true;
        }

        if (premiumSession == null || !premiumSession.isStarted()) {
            return false;
        }

        if (hasAnyFeature(key, key + "_" + value)) {
            quotaDemand = 0;
        }

        premiumSession.applyCost(page, key, value, quotaDemand);

        return true;
    }


    /**
     * Charges against the page the editor currently shows.
     */
    private boolean consumeCredit(String key, Object value, double quotaDemand) {
        return consumeFeature(((EditorActivity) getActivity()).getCurrentPosition(), key, value, quotaDemand);
    }

    /**
     * Shows a quota change on the premium item: X when no credit remains, otherwise the signed
     * whole change, e.g. -3.7 shows -3 and 5.2 shows +5 because the cast truncates. Losses use the
     * fixed color literal and gains use credit_gain. The menu is invalidated after refreshDelay
     * even when no premium item exists.
     */
    protected void updateMenuCredit(String feature, double quotaChange) {

        if (premiumItemId != null) {
            final MenuItem item = ((EditorActivity) getActivity()).getMenuItem(premiumItemId);
            final EditorActivity activity = ((EditorActivity) getActivity());
            double quotaRemaining = getAvailableCredit();
            if (quotaRemaining<=0){
                setMenuBadge(item, "X", 0.55f, quotaChange < 0 ? -6543440 : activity.getResources().getColor(ResIdsBlockC.credit_gain), activity.getResources().getColor(ResIdsBlockC.badge_text), true);
            }else {

                setMenuBadge(item, (quotaChange < 0 ? "" : "+") + ((int) quotaChange), 0.55f, quotaChange < 0 ? -6543440 : activity.getResources().getColor(ResIdsBlockC.credit_gain), activity.getResources().getColor(ResIdsBlockC.badge_text), true);
            }
        }

        postDelayed(()->{
            refreshOptionsMenu();
        }, refreshDelay);

    }

    private void refreshOptionsMenu() {
        ((EditorActivity) getActivity()).invalidateOptionsMenu();
    }

    /**
     * Runs 800 ms after connection when the session has not started. A non-empty premium_session
     * entry in the editor metadata means a session was already saved for this editing, so it is
     * restored with a message; otherwise showPremiumDialog charges or asks for an unlock. The menu
     * is rebuilt one second later in both cases.
     */
    private void onEditorReady(EditorActivity activity) {
        String promise = activity.getEditorMetadata().getString("premium_session");
        if (!TextUtils.isEmpty(promise)) {
            showPremiumMessage(activity, promise);
        } else {
            showPremiumDialog(activity);
        }
        postDelayed(()->activity.invalidateOptionsMenu(), 1000);
    }


    private void showPremiumMessage(final EditorActivity activity, String premiumPromise) {

        // The charged total is read after markConsumed, so whatever markConsumed does to the
        // session is reflected in the toast and badge.
        markConsumed(premiumPromise);

        int pointsCharged = getSessionData().getChangeTotalCost();
        String message = activity.getString(ResourceIds.msg_premium_session_restored);
        // Suffix only when something was charged, e.g. 4 points appends " (-4)".
        if (pointsCharged > 0) {
            message += " (-" + pointsCharged + ")";
        }
        Toast toast = ToastUtils.makeToast(activity, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.END | Gravity.TOP, 0, 20);
        toast.show();

        // Needs both a placed premium item and a positive charge; unlike updateMenuCredit, the
        // badge uses the text color resource as background with black text.
        if (premiumItemId != null && pointsCharged > 0) {
            MenuItem item = activity.getMenuItem(premiumItemId);
            setMenuBadge(item, "-" + pointsCharged, 0.55f, activity.getResources().getColor(ResIdsBlockC.badge_text), Color.BLACK, true);
        }
    }

    /**
     * In limited mode, or when qcm_change is owned, editing goes ahead and the cost is recorded;
     * otherwise a pack unlock dialog is shown whose button or cancel closes the editor.
     */
    private void showPremiumDialog(final EditorActivity activity) {

        if (Monetizer.isLimitedMode() || hasFeature("qcm_change")) {

            // Owners pay 0; others pay getCostFor(qcm_change) truncated to int, e.g. 2.9 becomes
            // 2.
            int pointsCharged = hasFeature("qcm_change") ? 0 : (int) getCostFor("qcm_change");

            // Only points mode shows the toast and badge; other limited modes record the cost
            // without any message.
            if (Monetizer.isPointsMode()) {
                String message;
                message = activity.getString(ResourceIds.msg_qcm_change_charged);
                if (pointsCharged > 0) {
                    message = message + "(-" + pointsCharged + ")";
                }
                Toast toast = ToastUtils.makeToast(activity, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.END | Gravity.TOP, 0, 20);
                toast.show();

                if (premiumItemId != null && pointsCharged > 0) {
                    MenuItem item = activity.getMenuItem(premiumItemId);
                    setMenuBadge(item, "-" + pointsCharged, 0.55f, activity.getResources().getColor(ResIdsBlockC.badge_text), Color.BLACK, true);
                }
            }

            // recordCost runs in every branch that reaches here, keyed by the editing signature,
            // even when pointsCharged is 0.
            recordCost(pointsCharged, activity.getEditingSignature());
            return;
        }

        // Touching outside does not cancel, so the dialog ends only through a button or the cancel
        // listener, and both call activity.finish().
        PremiumDialogs.createPackUnlockDialog(activity, activity.getQuestionnaire(), (j, i) -> finishActivity(activity, j, i), null, true).setCancelableOnTouchOutside(false).setCancelListener((di) -> finishActivityOnDismiss(activity, di));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private void onPageLeft(QcmEditorFragment oldFragment, int oldIndex) {


    }

    /**
     * Runs on each page change while the orchestrator's premium flag is set. The previously shown
     * page is the bulk page: if it was left without content while the new page has content, its
     * recorded costs are removed. When the old page had content, or there is no previous page, the
     * new page is registered and may get a new-instance unlock dialog; reorder and comment-media
     * gates are then attached to the new fragment.
     */
    @Override
    public void onPageSelected(int page) {

        if (!getOrchestrator().premium) {
            return;
        }
        EditorActivity editorActivity = (EditorActivity) getActivity();
        Qcm newQcm = editorActivity.getQcm(page);
        QcmEditorFragment newFragment = editorActivity.getFragment(page);

        // Bulk page
        boolean bulkToRemove = true;
        // bulkPage starts as the new page and becomes the previous page whenever that index is 0
        // or more.
        int bulkPage = page;
        if (editorActivity.getPreviousPageIndex() >= 0){
            bulkPage = editorActivity.getPreviousPageIndex();
            final QcmEditorFragment oldFragment = editorActivity.getFragment(bulkPage);
            if (oldFragment != null){
                onPageLeft(oldFragment, bulkPage);
                // bulkToRemove stays true when there is no previous page or fragment, otherwise it
                // mirrors whether the old page has content; it decides whether the new page is
                // registered below.
                bulkToRemove = oldFragment.hasContent();
            }

            // An empty page left for one with content loses its recorded changes; cost.second is
            // the quota change passed to the badge.
            if (newFragment != null && newFragment.hasContent() && !bulkToRemove) {
                Pair cost = getSessionData().removePage(bulkPage);
                if (((Double) cost.second) != 0) {
                    updateMenuCredit("page_bulk_change_" + bulkPage, (Double) cost.second);
                }
            }
        }

        if (bulkToRemove) {
            // Locked when qcm_new_instance is owned or available credit is below its cost, e.g.
            // credit 3 against cost 5.
            boolean qcmEditLocked = hasFeature("qcm_new_instance");

            double cost = getCostFor("qcm_new_instance");
            if (!qcmEditLocked) {
                qcmEditLocked = getAvailableCredit() < cost;
            }

            // registerQcmInstance is the left operand, so the page is registered even when the
            // lock then suppresses the dialog.
            if (registerQcmInstance(newQcm, page) && !qcmEditLocked) {
                // The dialog's button returns to an earlier page: a bulk page at or after the new
                // one becomes page - 1, clamped at 0. E.g. new page 4 with no previous page gives
                // 3, previous 5 to new 4 gives 3, previous 3 to new 4 keeps 3, and page 0 gives 0.
                if (bulkPage >= page) {
                    bulkPage = (page > 0) ? (page - 1) : 0;
                }
                final int pageIndex = bulkPage;
                PremiumDialogs.showUnlockDialog((FragmentActivity) getActivity(), "qcm_new_instance", new NullableParcelable(newQcm), (int) cost, (int) getAvailableCredit(), new PremiumDialogs.DialogClickListener() {

                    @Override
                    public boolean onClick(CommonDialog dialog, int which) {
                        if (pageIndex >= 0){
                            ((EditorActivity) getActivity()).goToPage(pageIndex);
                        }
                        return false;
                    }
                });

            }
        }


        // Orders
        if (newFragment != null){
            // Each selection attaches a new reorder listener; bindProposalReorder removes it when
            // the fragment reports it is no longer active.
            bindProposalReorder(newFragment);
            final Qcm.Comment comment = newQcm.getFirstComment();
            // Comment media buttons are gated only when the page's first comment already has media
            // URIs.
            if (comment != null && !comment.getUriMap().isEmpty()) {
                bindMediaButtons(newFragment, comment);
            }

        }

    }

    /**
     * Records a page's starting option values in the session the first time the page is seen and,
     * for a Qcm not yet edited, charges qcm_new_instance. A null Qcm, a page already in the
     * session or an edited Qcm returns false; otherwise the result of the charge is returned.
     * ImportRefreshTask also calls it for imported questions.
     */
    final boolean registerQcmInstance(Qcm newQcm, int page) {
        final PremiumOrchestrator.PremiumSession sessionData = getSessionData();
        if (newQcm != null && !sessionData.hasPage(page)) {
            String signature = newQcm.getSignature();
            // These stored values are what isRestricted later reads through getInitialValue, so
            // choosing a page's starting value again passes there; a null type is stored as auto.
            sessionData.addProperty(page, "qcm_new_instance", signature, 1);
            sessionData.addProperty(page, "qcm_type", newQcm.getType() != null ? newQcm.getType() : "auto", 0);
            sessionData.addProperty(page, "proposal_input_help", newQcm.getExtra("quasatro_allow_smart_input"), 2);
            sessionData.addProperty(page, "proposal_case_sensitiveness", newQcm.isCaseSensitive(), 3);
            sessionData.addProperty(page, "proposal_randomization_type", newQcm.getPropositionRandomizationType(), 2);
            sessionData.addProperty(page, "proposal_max_answer", newQcm.getExtras().getInt("quasatro_max_suitable_propositions_to_render", 0), 1);
            sessionData.addProperty(page, "proposal_max_true_answer", newQcm.getExtras().getInt("quasatro_max_suitable_true_answers_to_render", 0), 1);

            if (!newQcm.hasBeenEdited()) {
                // The comparison with a fresh getSessionData() call picks consumeFeature, which
                // also saves metadata, logs and updates the badge, when the session object is the
                // same one, and setQcmInstance on the captured session otherwise.
                if (sessionData == getSessionData()) {
                    return consumeFeature(page, "qcm_new_instance", signature, getFeatureValue("qcm_new_instance", null));
                } else {
                    return setQcmInstance(sessionData, page, "qcm_new_instance", signature, getFeatureValue("qcm_new_instance", null));
                }
            }
        }


        return false;
    }

    /**
     * Handles qcm_page_removed: drops the page's recorded changes and shows the quota change. If
     * the removal came with a Snackbar, pressing its action puts the saved change list back with
     * setChanges and shows the negated amount, e.g. a change of -2 is followed by +2. Nothing
     * happens when detached or when the change is 0.
     */
    private void onPageBulkRemoved(Qcm qcm, final int page, final QcmEditorFragment fragment, Object source) {

        if (!isAttached()) {
            return;
        }

        final Pair cost = getSessionData().removePage(page);
        if (((Double) cost.second) != 0) {
            updateMenuCredit("page_bulk_change_" + page, (Double) cost.second);
            if (source instanceof Snackbar) {
                ((Snackbar) source).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            getSessionData().setChanges(page, (List) cost.first);
                            updateMenuCredit("page_bulk_change_" + page, -(Double) cost.second);
                        }
                    }
                });
            } else {
                boolean isConfirmDialog = source instanceof ConfirmDialog;
            }
        }
    }

    /**
     * Registers this controller with the editor's pages, menu and dashboard, adds the menu items,
     * then runs onPageSelected for the current page so the first page is handled without a
     * page-change event. Called from onActivityReady and onStateRestored; null is ignored.
     */
    protected void bindActivity(EditorActivity activity, Bundle state) {
        if (activity != null) {
            activity.addPageListener(this);
            activity.addMenuContributor(this);
            activity.getDashBoard().addListener(reorderListener);
            addMenuItems(activity.getMenu());
            onPageSelected(activity.getCurrentPosition());
        }
    }

    /**
     * Takes the point balance, fills unset badge colors and subscribes to the events. In premium
     * mode an unstarted session schedules onEditorReady. Otherwise, with a billing object and no
     * active licence, outside points mode, and trial info that is either present and synced or
     * absent in standard mode, it badges the trial and sets up a reminder on EditorActivity
     * resumes.
     */
    void onSessionConnected(EditorActivity activity) {
        Log.d("edt_p_session_control", "connected: " + activity);
        credit = PremiumPointManager.getInstance().getBalance();
        if (badgeColor == null) {
            badgeColor = activity.getResources().getColor(ResIdsBlockC.badge_background);
        }
        if (iconColor == null) {
            iconColor = activity.getResources().getColor(ResIdsBlockC.badge_background);
        }
        if (textColor == null) {
            textColor = activity.getResources().getColor(ResIdsBlockC.badge_text);
        }
        // The subscription lasts until onSessionEnd calls unsubscribe.
        Analytics.getInstance().subscribe(this, EVENT_NAMES);
        if (getOrchestrator().premium) {
            if (!getSessionData().isStarted()) {
                scheduleSessionRefresh();
            }
        } else {
            LicenceManager billing = TrialBootstrap.getBilling();
            TrialManager trialManager = Monetizer.getBillingState();
            if (billing != null && !billing.hasActiveLicence() && !Monetizer.isPointsMode() && trialManager != null
                    && (trialManager.hasInfo() && !trialManager.needsSync() || !trialManager.hasInfo() && Monetizer.isStandardMode())) {
                final int remainingTrialDays = trialManager.getRemainingDays();
                final int trialPeriod = trialManager.getDurationDays();
                boolean showTrialWithDelay = false;
                // Trials of one day or less get no badge. With at most one day left the badge
                // reads !; otherwise it counts down when this activity is in front and the
                // always-show flag is off, and shows the day count without animation otherwise.
                if (trialPeriod > 1) {
                    if (remainingTrialDays <= 1) {
                        updateMenuItem("!", 0.55f, iconColor, textColor, false, ResIdsBlockE.ic_premium_trial, true);
                    } else {
                        if (QcmMaker.getInstance().getCurrentActivity() == activity && !getSessionControl().getBoolean("always_show_trial_indicator", false)) {
                            startCountdown(remainingTrialDays, 0.55f, iconColor, textColor, false, ResIdsBlockE.ic_premium_trial, true, 800, 2000, 1);
                        } else {
                            updateMenuItem(remainingTrialDays, 0.55f, iconColor, textColor, false, ResIdsBlockE.ic_premium_trial, true);
                        }
                        // Makes the resume reminder replay the countdown too; it stays false in
                        // the ! case.
                        showTrialWithDelay = true;
                    }
                }


                // The hook is only scheduled when some activity is current at connection time.
                final Activity a = QcmMaker.getInstance().getCurrentActivity();
                if (a != null) {
                    ActivityHooks.logEvent("edt_p_session_control:activity_resume");
                    final boolean finalShowTrialWithDelay = showTrialWithDelay;
                    // lastToastTime is a field of this single callback instance, so the one-minute
                    // throttle spans every resume. The activity parameter is the resumed one, not
                    // the activity captured at connection, and the toast is skipped while the
                    // trial needs sync or another activity is in front.
                    ActivityHooks.RunCallback resumeCallback = new ActivityHooks.RunCallback() {

                        long lastToastTime = 0;

                        @Override
                        public void onRun(Activity activity, int i) {
                            if (!trialManager.needsSync()) {
                                long time = System.currentTimeMillis();
                                // E.g. resumes at 0 s and 30 s give one toast, and one at 61 s
                                // gives another, since the gap must exceed 60000 ms.
                                if (time - lastToastTime > 60000 && QcmMaker.getInstance().getCurrentActivity() == activity) {
                                    Toast toast = ToastUtils.makeToastFromResource(activity, ResourceIds.msg_trial_reminder, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.END | Gravity.TOP, 0, 20);
                                    toast.show();
                                    lastToastTime = time;
                                    if (finalShowTrialWithDelay) {
                                        startCountdown(remainingTrialDays, 0.55f, iconColor, activity.getResources().getColor(ResIdsBlockC.badge_text), false, ResIdsBlockE.ic_premium_trial, true, 300, 2000, 1);
                                    }
                                }
                            }
                            // Scheduling again from inside the run keeps the reminder armed for
                            // the next resume, 500 ms after it.
                            ActivityHooks.schedule(activity.getApplication(), activity.getClass(), this, ActivityHooks.ON_RESUME, 500, "edt_p_session_control:activity_resume");
                        }
                    };
                    // Re-scheduled on each resume; the toast shows at most once a minute
                    ActivityHooks.schedule(a.getApplication(), EditorActivity.class, resumeCallback, ActivityHooks.ON_RESUME, 500, "edt_p_session_control:activity_resume");
                }
            }
        }
    }

    /**
     * Stops event delivery only; page, menu and dashboard listeners are removed in onFinishing.
     */
    void onSessionDisconnected(EditorActivity activity) {
        Log.d("edt_p_session_control", "disconnect: " + activity);
        Analytics.getInstance().unsubscribe(this);
    }

    @Override
    void onSessionStart(Activity activity) {
        onSessionConnected((EditorActivity) activity);
    }

    @Override
    void onSessionEnd(Activity activity) {
        onSessionDisconnected((EditorActivity) activity);
    }

    @Override
    protected void onPointsChanged(double newCredits) {
        // Reports the new total to the tracker under the editor context.
        QcmMaker.getTracker().consumePremiumPoints("editor", newCredits);
    }

    @Override
    protected void onSubscriptionChanged(Subscription licence) {
        ((EditorActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    protected void onActivityReady(Activity checkSession, Bundle state) {
        bindActivity((EditorActivity) checkSession, state);
    }

    /**
     * onEditorReady runs 800 ms later on the activity captured now.
     */
    private void scheduleSessionRefresh() {
        final EditorActivity activity = ((EditorActivity) getActivity());
        postDelayed(() -> onEditorReady(activity), 800);
    }

    /**
     * One countdown step: puts the plain icon back on the premium item, then decrements the shared
     * counter and starts another cycle while it is above zero. Both callers here pass a maximum of
     * 1, so the counter reaches 0 and the cycle ends after one step.
     */
    private void applyIconCountdown(final int icon, final int[] count, final Object title, final float alpha, final int color, final int backgroundColor, boolean greaterIsBetter, final boolean visibleOnActionBar, final int delay, final int countdownDuration) {

        if (premiumItemId != null) {
            final MenuItem item = ((EditorActivity) getActivity()).getMenuItem(premiumItemId);
            item.setIcon(icon);

        }


        if (--count[0] > 0) {
            startCountdown(title, alpha, color, backgroundColor, greaterIsBetter, icon, visibleOnActionBar, delay, countdownDuration, count[0]);
        }


    }

    private void scheduleIconCountdown(Object title, float alpha, int color, int backgroudColor, boolean greaterIsBeter, int icon, boolean visibleOnActionBar, final int count[], final int delay, final int countdownDelay) {
        // The icon step is scheduled only when the badge could be applied, so a missing menu ends
        // the countdown.
        if (updateMenuItem(title, alpha, color, backgroudColor, greaterIsBeter, icon, visibleOnActionBar)) {
            postDelayed(() -> applyIconCountdown(icon, count, title, alpha, color, backgroudColor, greaterIsBeter, visibleOnActionBar, delay, countdownDelay), countdownDelay);
        }
    }


    /**
     * Badges the premium item, adding it as an always-shown action when it is missing and
     * visibleOnActionBar is set. Returns false when the activity has no menu yet or no item exists
     * and none was added; otherwise it returns applyBadge's result, which is true for any item.
     */
    public synchronized boolean updateMenuItem(Object title, float alpha, int color, int backgroudColor, boolean greaterIsBeter, int icon, boolean visibleOnActionBar) {

        final EditorActivity activity = ((EditorActivity) getActivity());
        final Menu menu = activity.getMenu();
        if (menu == null) {
            return false;
        }


        // The id is chosen before the lookup, so the same id is shared with addMenuItems whichever
        // runs first.
        if (premiumItemId == null) {
            premiumItemId = findFreeItemId(menu);
        }

        MenuItem menuItem = menu.findItem(premiumItemId);
        if (menuItem == null && visibleOnActionBar) {
            menuItem = menu.add(0, premiumItemId, 0, activity.getString(ResourceIds.label_premium));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (menuItem != null) {
            return applyBadge(menuItem, title, alpha, color, backgroudColor, greaterIsBeter, icon);
        }
        return false;

    }


    /**
     * Starts a badge cycle: the icon alone first (null title), the title badge after delay ms,
     * then the icon again after countdownDelay more. With 800 and 2000: icon at 0 s, count at 0.8
     * s, icon again at 2.8 s. count is a one-element array so all the lambdas share and decrement
     * one counter.
     */
    public void startCountdown(Object title, float alpha, int color, int backgroudColor, boolean greaterIsBeter, int icon, boolean visibleOnActionBar, final int delay, final int countdownDelay, int maxStep) {
        final int count[] = new int[]{maxStep};
        updateMenuItem(null, alpha, color, backgroudColor, greaterIsBeter, icon, visibleOnActionBar);
        postDelayed(() -> scheduleIconCountdown(title, alpha, color, backgroudColor, greaterIsBeter, icon, visibleOnActionBar, count, delay, countdownDelay), delay);
    }

    @Override
    protected void onFinishing(boolean pointChanged) {
        // Clearing the id makes the next addMenuItems or updateMenuItem draw a new one for the
        // rebuilt menu.
        premiumItemId = null;
        // Undoes the three registrations made in bindActivity.
        final EditorActivity activity = ((EditorActivity) getActivity());
        activity.removePageListener(this);
        activity.removeMenuContributor(this);
        activity.getDashBoard().removeListener(reorderListener);
    }

    public Integer getPremiumItemId() {
        return premiumItemId;
    }


    public void setRefreshDelay(int refreshDelay) {
        this.refreshDelay = refreshDelay;
    }

    /**
     * Dashboard listener for question reordering: owners and detached sessions keep their move.
     * For others, 800 ms after a move an upsell dialog is shown and the items at from and to are
     * swapped in the dashboard's list before a refresh; a pending swap is cancelled before a new
     * one is posted, so only the latest move in a burst is handled.
     */
    private final EditorDashBoard.AdapterListener reorderListener = new EditorDashBoard.DefaultAdapterListener() {
        Runnable pendingSwap;
        CommonDialog dialog;

        @Override
        public void onItemMoved(List items, int from, int to) {

            // Either condition accepts the move and only logs the tracker event.
            if (!isAttached() || hasFeature("reorder_q_and_a")) {
                // Apply reorder silently
                QcmMaker.getTracker().logEvent("reorder_q_and_a");
                return;
            }

            final EditorActivity activity = (EditorActivity) getActivity();
            if (activity != null) {
                final EditorDashBoard dashBoard = activity.getDashBoard();
                if (pendingSwap != null) {
                    removeCallbacks(pendingSwap);
                }
                // The runnable is kept in pendingSwap so the next move can cancel it through
                // removeCallbacks.
                postDelayed(pendingSwap = ()->swapItems(activity, dashBoard, from, to), 800);
            }
        }

        private void swapItems(EditorActivity activity, EditorDashBoard dashBoard, int from, int to) {

            // A new dialog is built only when none is showing, so quick repeated moves do not
            // stack dialogs.
            if (dialog == null || !dialog.isShown()) {
                dialog = PremiumDialogs.createDialogWithMessage(activity, "reorder_q_and_a", NullableParcelable.EMPTY, "<font color='#ffa726'>" + activity.getString(ResourceIds.msg_reorder_q_and_a_premium) + "</font>");
            }

            List items = dashBoard.getItems();
            // Guards the swap, which would throw on an empty list for any index.
            if (!items.isEmpty()) {
                Collections.swap(items, from, to);
                activity.refresh();
            }
        }
    };

    /**
     * Appends a price tag to a menu title, separated by two spaces. A null quota appends the
     * points label in points mode or the premium label otherwise, in parentheses; a non-zero quota
     * appends the number, e.g. 5 gives (5pst); 0 appends nothing. A null item is ignored.
     */
    final void appendPriceSuffix(MenuItem item, Integer quota) {

        final String suffix;
        if (quota == null) {
            boolean alternateMode = Monetizer.isPointsMode();
            suffix = alternateMode ? ("(" + ((EditorActivity) getActivity()).getString(ResourceIds.label_premium_points) + ")") : ("(" + ((EditorActivity) getActivity()).getString(ResourceIds.label_premium) + ")");
        } else if (quota != 0) {
            suffix = "(" + quota + "pst)";
        } else {
            suffix = "";
        }

        if (item != null && !TextUtils.isEmpty(suffix)) {
            item.setTitle(item.getTitle() + "  " + suffix);
        }
    }

    /**
     * Returns true when a choice may go ahead, and callers show the unlock dialog on false.
     * Outside points mode that needs ownership of the value or a zero feature value. In points
     * mode, picking the value the page started with (stored by registerQcmInstance) passes, e.g.
     * type auto on a page that began as auto; any other value needs ownership or canAfford of its
     * cost.
     */
    private boolean isRestricted(String feature, NullableParcelable value) {
        // The property is looked up for the page the editor currently shows.
        PremiumOrchestrator.PremiumProperty property = getSessionData().getProperty(((EditorActivity) getActivity()).getCurrentPosition(), feature);
        boolean alternateMode = Monetizer.isPointsMode();
        if (!alternateMode) {
            double featureValue = getFeatureValue(feature, value);
            return hasFeatureValue(feature, value) || featureValue == 0;
        } else {
            if (property == null || !Objects.equals(feature, property.getPropertyName()) || !NullableParcelable.valueEquals(value, property.getInitialValue())) {
                return canAfford(getFeatureValue(feature, value)) || hasFeatureValue(feature, value);
            } else {
                return true;
            }
        }
    }

    /**
     * Puts the premium icon and a count badge, or X when cost is null as outside points mode, into
     * one LayerDrawable at the end of the option's text.
     */
    private void setBadge(TextView button, Integer cost) {
        CountBadge badge = buildBadgeDrawable();
        if (cost != null) {
            badge.setCount(cost);
        } else {
            badge.setText("X");
        }
        Drawable premiumDrawable = ((EditorActivity) getActivity()).getDrawable(ResIdsBlockE.ic_premium);
        premiumDrawable.setBounds(10, 10, 10, 10);
        Drawable[] drawables = new Drawable[]{premiumDrawable, badge};
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, new LayerDrawable(drawables), null);
        button.setCompoundDrawablePadding(100);
    }

    /**
     * Prefixes the media type, so images becomes qcm_proposal_media_images. Without that feature
     * it shows the unlock prompt and returns true to consume the click; false lets the menu item's
     * normal action run.
     */
    private boolean handleMediaClick(String feature, MenuItem item) {
        feature = "qcm_proposal_media_" + feature;

        if (!hasFeature(feature)) {
            PremiumDialogs.showUnlockSimple((FragmentActivity) getActivity(), feature);
            return true;
        }
        return false;
    }

    /**
     * E.g. a balance of 10 with 3 points of pending session changes gives 7.
     */
    private double getAvailableCredit() {
        return credit - getSessionData().getChangeTotalCost();
    }

    private boolean onStoreClick(EditorActivity activity, MenuItem item) {
        // Returning false leaves the click to the menu's normal handling after the points dialog
        // opens.
        PremiumDialogs.createPointsDialog(activity, getSessionData());
        return false;
    }

    /**
     * The predicate picks the gated items; isMediaItem also answers true for a null item.
     */
    private boolean handleImageAction(Provider predicate, MenuItem item) {
        if ((Boolean) predicate.get(item)) {
            PremiumDialogs.showUnlockSimple((FragmentActivity) getActivity(), "qcm_proposal_media_images");
            return true;
        }
        return false;
    }

    /**
     * Shows the explanatory dialog and returns true, consuming the click on the layout entry.
     */
    private static boolean onPictureLayoutClick(EditorActivity activity, MenuItem item) {
        PremiumDialogs.createDialogWithMessage(activity, "edit_q_entity_picture_layout", NullableParcelable.EMPTY, "<font color='#ffa726'>" + activity.getString(ResourceIds.msg_picture_layout_premium) + "</font> <font color='#CA892A'><i>(" + activity.getString(ResourceIds.msg_picture_layout_hint) + "</i>)</font>");
        return true;
    }

    private void handleSoundAction(View button) {
        PremiumDialogs.showUnlockSimple((FragmentActivity) getActivity(), "qcm_proposal_media_sounds");
    }

    /**
     * Opens the comment media menu with handleImageAction as its click filter, then tags its more
     * entry with the premium suffix.
     */
    private void showImageMenu(QcmEditorFragment fragment, Qcm.Comment comment, Provider predicate, ImageView button, View v) {
        MenuItem linkItem = fragment.showCommentMediaMenu(v, comment, true, (i) -> handleImageAction(predicate, i), button).getMenu().findItem(ResIdsBlockF.menu_media_more);
        if (linkItem != null) {
            appendPriceSuffix(linkItem, null);
        }
    }


    /**
     * Image and generic media actions count as gated, and a null item counts too.
     */
    private static Boolean isMediaItem(MenuItem m) {
        if (m == null) {
            return Boolean.TRUE;
        }
        int id = m.getItemId();
        return id == ResIdsBlockF.action_camera || id == ResIdsBlockF.action_gallery_images ||
                id == ResIdsBlockF.action_link_images || id == ResIdsBlockF.action_gallery_other || id == ResIdsBlockF.action_link_other;

    }

    /**
     * Shows the search upsell and collapses the action view 1000 ms later; returning false leaves
     * the click to normal handling.
     */
    private boolean onSearchExpand(EditorActivity activity, MenuItem item) {
        PremiumDialogs.createDialogWithMessage(activity, "search_q_and_a", NullableParcelable.EMPTY, "<font color='#ffa726'>" + activity.getString(ResourceIds.msg_search_premium) + "</font>");
        postDelayed(() -> item.collapseActionView(), 1000);
        return false;
    }

    private static boolean onSearchClick(MenuItem item) {
        QcmMaker.getTracker().logEvent("begin_search_q_and_a");
        return false;
    }

    /**
     * Circle badge at 0.6 scale in the top-end corner, colored from the badge resources.
     */
    private CountBadge buildBadgeDrawable() {

        BadgeShape shape = BadgeShape.circle(0.6f, Gravity.END | Gravity.TOP);
        CountBadge.Factory factory = new CountBadge.Factory(shape, ((EditorActivity)getActivity()).getResources().getColor(ResIdsBlockC.badge_background), ((EditorActivity)getActivity()).getResources().getColor(ResIdsBlockC.badge_text));
        return factory.provide();
    }

    /**
     * Sets an icon and badge on an item and makes it visible. iconCache.put returns the previous
     * icon for the id, so the icon is set again only when greaterIsBeter is true, the icon
     * changed, or there is no title; setMenuBadge passes its needsRefresh flag into
     * greaterIsBeter. A Number title becomes a count through IconUtils.toCount, anything else is
     * shown as text.
     */
    private synchronized boolean applyBadge(MenuItem menuItem, Object newBadgeTitle, float alpha, int color, int backgroudColor, boolean greaterIsBeter, Integer newBadgeIcon) {
        if (menuItem == null) {
            return false;
        }
        // A null icon leaves the cache as it is.
        Integer lastIcon = newBadgeIcon == null ? null : (Integer) iconCache.put(menuItem.getItemId(), newBadgeIcon);
        if (newBadgeIcon != null && (greaterIsBeter || !newBadgeIcon.equals(lastIcon) || newBadgeTitle == null)) {
            menuItem.setIcon((int) newBadgeIcon);

        }
        menuItem.setVisible(true);
        if (newBadgeTitle != null) {
            CountBadge.Factory badge = BadgeUtils.createBadge(newBadgeTitle, alpha, color, backgroudColor);
            if (newBadgeTitle instanceof Number) {
                ((CountBadge) BadgeHelper.attachToMenuItem(menuItem, badge)).setCount(IconUtils.toCount(newBadgeTitle));
            } else {
                ((CountBadge) BadgeHelper.attachToMenuItem(menuItem, badge)).setText(newBadgeTitle.toString());
            }
        }

        return true;
    }

    private synchronized boolean setMenuBadge(MenuItem menuItem, Object title, float alpha, int color, int bgColor, boolean needsRefresh) {

        return applyBadge(menuItem, title, alpha, color, bgColor, needsRefresh, getBadgeIcon());
    }

    private synchronized boolean setIconBadge(MenuItem menuItem, Object title) {

        // Used for the points balance badge; false here means the icon is set again only when it
        // changed.
        return setMenuBadge(menuItem, title, 0.55f, iconColor, textColor, false);
    }


    private FileStorageBase getSessionControl() {

        if (sessionControl == null) {
            sessionControl = (FileStorageBase) new FileStorageBase(getActivity()).named("edt_p_session_control");
        }

        return sessionControl;
    }

    /**
     * Like setMenuBadge on the premium item, but returns false when that item has never been
     * placed.
     */
    private synchronized boolean setPremiumMenuBadge(Object title, float alpha, int color, int bgColor, boolean needsRefresh){
        if (premiumItemId != null) {
            MenuItem item = ((EditorActivity) getActivity()).getMenuItem(premiumItemId);
            return applyBadge(item, title, alpha, color, bgColor, needsRefresh, getBadgeIcon());

        }
        return false;
    }

    /**
     * Picks the premium item's icon. With an active licence: the ending icon when it lasts at
     * least 3 days and at most 1 day remains, the limited icon when it does not auto-renew and
     * lasts under 7 days, else null, which keeps addMenuItems from creating the item. E.g. a
     * 30-day licence with 1 day left gives ending; a 5-day non-renewing one with 4 left gives
     * limited. Without a licence: trial icon when Monetizer.hasPendingPremiumPoints(), points icon
     * in points mode (limited when detached), default otherwise.
     */
    private Integer getBadgeIcon() {
        LicenceManager licenceManager = LicenceManager.getInstance();
        Subscription licence = licenceManager != null ? licenceManager.getActiveLicence() : null;
        if (licence != null) {

            int icon = ResIdsBlockE.ic_premium_limited;

            long remainingDay = licence.getRemaining(TimeUnit.DAYS);
            long duration = licence.getDuration(TimeUnit.DAYS);

            if (duration >= 3 && remainingDay <= 1 || (!licence.autoRenewal && duration < 7)) {
                icon = duration >= 3 && remainingDay <= 1 ? ResIdsBlockE.ic_premium_ending : ResIdsBlockE.ic_premium_limited;
                return icon;
            } else {
                return null;
            }
        } else {
            int icon = ResIdsBlockE.ic_premium_default;
            if (Monetizer.hasPendingPremiumPoints()) {
                icon = ResIdsBlockE.ic_premium_trial;
            } else if (Monetizer.isPointsMode()) {
                icon = isAttached() ? ResIdsBlockE.ic_premium_points : ResIdsBlockE.ic_premium_limited;
            }

            return icon;
        }
    }

    /**
     * Draws random ids from 0 to 999 until the menu has no item with that id.
     */
    private int findFreeItemId(Menu menu) {
        int id = 0;
        do {
            id = new Random().nextInt(1000);
        } while (menu.findItem(id) != null);
        return id;
    }

    /**
     * Tells the user the session is inactive and opens the plan picker; if the picker reports an
     * error, the features product page opens instead.
     */
    private static boolean onTrialClick(EditorActivity activity, MenuItem item) {
        Toast toast = ToastUtils.makeToastFromResource(activity, ResourceIds.msg_premium_session_inactive, Toast.LENGTH_SHORT);
        toast.show();
        PremiumDialogs.createPlanPicker(activity).onError((e) -> openFeaturesPage(activity, (Throwable) e));
        return false;

    }

    private static boolean onBuyClick(EditorActivity activity, MenuItem item) {
        PremiumDialogs.createPremiumOverview(activity);
        return false;

    }

    private static void refreshMenu(EditorActivity activity) {
        activity.invalidateOptionsMenu();
    }

    /**
     * With pending bonus points the bonus dialog opens and, once shown, its checkbox is bound to
     * the always-show trial flag; otherwise the store opens.
     */
    private boolean onPremiumClick(EditorActivity activity, MenuItem item) {
        if (Monetizer.hasPendingPremiumPoints()) {
            CommonDialog dialog = PremiumDialogs.createBonusDialog(activity);
            dialog.addShowListener((di) -> bindTrialSwitch(dialog, activity, di));
        } else {
            Monetizer.openStore(activity);
        }
        return false;
    }

    /**
     * The checkbox starts from the stored flag; each toggle saves it and rebuilds the menu, where
     * addMenuItems reads it to decide whether to show the trial day count.
     */
    private void bindTrialSwitch(CommonDialog dialog, EditorActivity activity, DialogInterface di) {
        dialog.getCheckBox().setChecked(getSessionControl().getBoolean("always_show_trial_indicator", false));
        dialog.getCheckBox().setOnCheckedChangeListener((btn, checked) -> {
            setTrialIndicator(activity, btn, checked);
        });

    }

    private void setTrialIndicator(EditorActivity activity, CompoundButton button, boolean checked) {
        getSessionControl().putBoolean("always_show_trial_indicator", checked);
        activity.invalidateOptionsMenu();
    }

    /**
     * Click callback of the unlock dialog in showPremiumDialog; whichever button is pressed, the
     * editor closes.
     */
    private static boolean finishActivity(EditorActivity activity, CommonDialog dia, int n) {
        activity.finish();
        return false;

    }

    private static void finishActivityOnDismiss(EditorActivity activity, DialogInterface di) {
        activity.finish();

    }

    /**
     * Shows a signed whole-number badge for a balance change, e.g. 12.0 as +12 and -3.5 as -3,
     * then rebuilds the menu 800 ms later; a finishing activity or a zero delta is skipped.
     */
    private void showCreditChange(EditorActivity activity, double delta) {
        if (!activity.isFinishing()) {
            if (delta != 0) {
                setPremiumMenuBadge("" + (delta > 0 ? "+" : "") + ((int) delta), 0.55f, delta < 0 ? -6543440 : activity.getResources().getColor(ResIdsBlockC.credit_gain), activity.getResources().getColor(ResIdsBlockC.badge_text), true);
                postDelayed(() -> refreshMenu(activity), 800);
            }
        }
    }

    /**
     * Click handler for the type grid; only qcm_type_item views are handled. When attached and
     * isRestricted refuses the type, an unlock dialog opens that dismisses the popup on its
     * button, and true is returned. Otherwise the choice is logged unless it is auto, and when
     * attached it is charged, returning true only when consumeCredit refuses.
     */
    private boolean onQcmTypeClick(PopupWindow popUpWindow, View v, String type, int pos) {
        if (v.getId() != IdResIds.qcm_type_item) {
            return false;
        }
        boolean isInstanceLimitedMode = isAttached();
        if (isInstanceLimitedMode) {
            NullableParcelable value = new NullableParcelable(type);
            if (!isRestricted("qcm_type", value)) {
                double quota = getFeatureValue("qcm_type", value);
                PremiumDialogs.showUnlockDialog((FragmentActivity) getActivity(), "qcm_type", value, (int) quota, (int) getAvailableCredit(), (i, w) -> dismissPopup(popUpWindow, i, w));
                return true;
            }
        }

        if (!"auto".equals(type)) {
            QcmMaker.getTracker().logEvent("qcm_type_selected_" + type);
        }
        if (isInstanceLimitedMode) {
            return !consumeCredit("qcm_type", type, getFeatureValue("qcm_type", new NullableParcelable(type)));
        }
        return false;
    }

    private static boolean dismissPopup(PopupWindow popUpWindow, CommonDialog i, int w) {
        if (popUpWindow != null && popUpWindow.isShowing()) {
            popUpWindow.dismiss();
        }
        return false;
    }

    /**
     * The click callback is installed before the isAttached() check, so clicks reach
     * onQcmTypeClick in every case; badges are only added when attached.
     */
    private void bindQcmTypeSelector(PopupWindow popUpWindow, QcmTypeSelector gridPopUp, Qcm qcm) {
        final EditorActivity editor = (EditorActivity) getActivity();
        gridPopUp.setItemClickCallback((v, t, p) -> onQcmTypeClick(popUpWindow, v, t, p), 0);
        if (!isAttached()) {
            return;
        }
        final boolean alternateMode = Monetizer.isPointsMode();
        gridPopUp.setBinder(new QcmTypeSelector.Binder() {
            private final BadgeShape shape = BadgeShape.circle(0.5f, Gravity.END | Gravity.TOP);
            // One factory serves every item in this popup and uses badgeColor, which
            // onSessionConnected fills.
            private final CountBadge.Factory factory = new CountBadge.Factory(shape, EditorPremiumController.this.badgeColor, editor.getResources().getColor(ResIdsBlockC.badge_text));

            @Override
            public void bind(QcmTypeSelector.ItemHolder itemHolder, int position) {
                // Position 0 gets no badge; every other type without qcm_type_<id> shows its cost
                // as a count in points mode or X otherwise.
                if (position > 0) {
                    NullableParcelable value = new NullableParcelable(QcmTypeSelector.TYPE_IDS[position]);
                    final String feature = (String) value.getValue();
                    if (!hasFeature("qcm_type_" + feature)) {
                        if (alternateMode) {
                            int count = (int) getFeatureValue("qcm_type", value);
                            ((CountBadge) BadgeHelper.attachToImageView(itemHolder.iconView, factory)).setCount(count);
                        } else {
                            ((CountBadge) BadgeHelper.attachToImageView(itemHolder.iconView, factory)).setText("X");
                        }
                    }
                }
            }
        });
    }

    private static void openFeaturesPage(EditorActivity activity, Throwable throwable) {
        BillingProductActivity.startForSku(activity, "features");
    }


    /**
     * Builds the premium menu entries each time the menu is contributed to. The premium item is
     * added only when getBadgeIcon returns an icon. When attached, its click and badge follow the
     * mode: points mode opens the points dialog and shows the available credit, trial mode opens
     * the plan picker, any other mode the premium overview. When detached, the trial badge is
     * shown instead, and the search item is gated in both cases.
     */
    @Override
    public synchronized void addMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }
        final EditorActivity activity = (EditorActivity) getActivity();
        MenuItem premiumItem;
        synchronized (activity) {
            if (premiumItemId == null) {
                premiumItemId = findFreeItemId(menu);
            }

            premiumItem = menu.findItem(premiumItemId);

            Integer icon = getBadgeIcon();
            // An existing item keeps its old icon when getBadgeIcon returns null.
            if (premiumItem == null && icon != null) {
                premiumItem = menu.add(0, premiumItemId, 0, activity.getString(ResourceIds.label_premium));
                premiumItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (icon != null) {
                premiumItem.setIcon(icon);
            }
        }

        if (premiumItem != null) {
            if (isAttached()) {
                synchronized (activity) {
                    if (Monetizer.isPointsMode()) {
                        premiumItem.setOnMenuItemClickListener((item) -> onStoreClick(activity, item));
                        double credit = getAvailableCredit();
                        // Positive credit is shown as a count, e.g. 7.0 as 7; zero or less shows
                        // X.
                        if (credit > 0) {
                            setIconBadge(premiumItem, credit);
                        } else {
                            setIconBadge(premiumItem, "X");
                        }
                    } else if (Monetizer.isTrialMode()) {
                        premiumItem.setOnMenuItemClickListener((item) -> onTrialClick(activity, item));
                    } else {
                        premiumItem.setOnMenuItemClickListener((item) -> onBuyClick(activity, item));
                    }
                }


                // Without q_and_a_import the import title gets a price, e.g. " (4pts)" in points
                // mode or the premium label otherwise. The menu must contain action_import here,
                // since the lookup result is used without a null check.
                if (!hasFeature("q_and_a_import")) {
                    String priceSuffix = Monetizer.isPointsMode() ? " (" + ((int) getCostFor("q_and_a_import")) + "pts)" : " (" + ((EditorActivity) getActivity()).getString(ResourceIds.label_premium) + ")";
                    menu.findItem(ResIdsBlockF.action_import).setTitle(activity.getString(ResourceIds.action_import_q_and_a) + priceSuffix);
                }
            } else {
                // Detached: the click opens the bonus dialog or the store. A synced trial longer
                // than one day shows ! with at most one day left, or the day count only when the
                // always-show flag is set.
                TrialManager tm = Monetizer.getBillingState();
                final int remainingTrialDays = tm.getRemainingDays();
                final int trialPeriod = tm.getDurationDays();
                premiumItem.setOnMenuItemClickListener((item) -> onPremiumClick(activity, item));
                if (!tm.needsSync() && trialPeriod > 1) {
                    if (remainingTrialDays <= 1) {
                        updateMenuItem("!", 0.55f, iconColor, textColor, false, ResIdsBlockE.ic_premium_trial, true);
                    } else if (getSessionControl().getBoolean("always_show_trial_indicator", false)) {
                        updateMenuItem(remainingTrialDays, 0.55f, iconColor, textColor, false, ResIdsBlockE.ic_premium_trial, true);
                    }
                }
            }
        }


        MenuItem searchMenu = menu.findItem(ResIdsBlockF.action_search);
        if (searchMenu != null) {

            MenuItem.OnMenuItemClickListener clickListener;
            // Search is gated only when attached and search_q_and_a is not owned; a visible search
            // item gets an X badge and loses its action view, and clicks go to onSearchExpand.
            if (isAttached() && !hasFeature("search_q_and_a")) {
                if (searchMenu.isVisible()) {
                    CountBadge.Factory factory = BadgeUtils.createBadge("X", 0.55f, iconColor, textColor);
                    CountBadge badge = (CountBadge) BadgeHelper.attachToMenuItem(searchMenu, factory);
                    badge.setText("X");
                    searchMenu.setActionView(null);
                }

                clickListener = (item) -> onSearchExpand(activity, item);

            } else {
                clickListener = (item) -> onSearchClick(item);
            }

            searchMenu.setOnMenuItemClickListener(clickListener);
        }


    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onStateRestored(Bundle state) {
        super.onStateRestored(state);
        // Repeats bindActivity's registrations and first-page handling on the restored activity.
        bindActivity(((EditorActivity) getActivity()), state);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Re-applies the menu entries to the current menu after the superclass refresh.
        addMenuItems(((EditorActivity) getActivity()).getMenu());

    }

    /**
     * Keeps credit in step with the point manager. A deltaReason of 2 flips the sign, so a
     * reported 5 is added as -5. The badge is shown at once when the editor is in front, otherwise
     * when the next EditorActivity resumes.
     */
    @Override
    public void onBalanceChanged(double totalPoints, double deltaPoints, int deltaReason) {
        final EditorActivity activity = (EditorActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (deltaReason == 2) {
            deltaPoints *= -1;
        }

        // credit is changed even when the badge has to wait for a resume, so getAvailableCredit is
        // current right away.
        this.credit += deltaPoints;

        final double finalDelta = deltaPoints;


        Runnable r = () -> showCreditChange(activity, finalDelta);
        if (QcmMaker.getInstance().getCurrentActivity() == activity) {
            r.run();
        } else {
            ActivityHooks.runWhenActive(QcmMaker.getInstance(), EditorActivity.class, r, ActivityHooks.ON_RESUME);
        }
    }

    /**
     * Gates proposition reordering on a page. Owners of reorder_answer_proposal keep their move
     * with a log event; for others, 800 ms after the latest move an upsell dialog is shown and the
     * items at from and to are swapped in the list before a refresh. Both listeners are removed as
     * soon as the fragment reports it is inactive.
     */
    private void bindProposalReorder(QcmEditorFragment qcmEditorFragment) {

        final FragmentActivity host = (FragmentActivity) getActivity();
        final PropositionListView list = (PropositionListView) qcmEditorFragment.getPropositionViewOfClass(PropositionListView.class);
        if (list != null) {

            PropositionListView.OnItemMovedListener mover = new PropositionListView.OnItemMovedListener() {
                Runnable pendingSwap;
                CommonDialog dialog;

                @Override
                public void onItemMoved(Qcm.Proposition p, int from, int to) {

                    if (hasFeature("reorder_answer_proposal")) {
                        // Apply reorder silently
                        QcmMaker.getTracker().logEvent("reorder_proposals");
                        return;
                    }
                    // Cancelling the pending swap means a burst of moves is answered once, for the
                    // last move.
                    if (pendingSwap != null) {
                        removeCallbacks(pendingSwap);
                    }
                    postDelayed(pendingSwap = ()->swapPropositions(host, list, from, to), 800);
                }

                private void swapPropositions(FragmentActivity j, PropositionListView list, int from, int to) {

                    // A dialog already showing is reused rather than opening another.
                    if (dialog == null || !dialog.isShown()) {
                        dialog = PremiumDialogs.createDialogWithMessage(j, "reorder_answer_proposal", NullableParcelable.EMPTY, "<font color='#ffa726'>" + j.getString(ResourceIds.msg_reorder_proposal_premium) + "</font>");
                    }

                    List items = list.getItems();
                    java.util.Collections.swap(items, from, to);
                    list.refresh();
                }
            };

            qcmEditorFragment.addStateListener(new QcmEditorFragment.EditorStateListener() {
                @Override
                public void onActiveChanged(QcmEditorFragment fragment, boolean active) {
                    if (!active) {
                        qcmEditorFragment.removeStateListener(this);
                        list.removeItemMovedListener(mover);
                    }
                }
            });
            list.addItemMovedListener(mover);
        }

    }

    /**
     * Adds a validator to the proposal settings dialog and badges its option rows. When attached,
     * an option isRestricted refuses opens an unlock dialog that closes the settings dialog and
     * returns true; otherwise the option is logged and, when attached, charged, returning true
     * only when consumeCredit refuses. Detached sessions just log and return false.
     */
    private void bindOptionsEditor(final ProposalSettingsDialog dialog, Qcm qcm) {
        dialog.addValidator(new ProposalSettingsDialog.ProposalValidator() {


            private boolean dismissDialog(ProposalSettingsDialog dialog, CommonDialog i, int w) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return false;
            }

            @Override
            public boolean validate(Qcm item, String option, NullableParcelable value) {
                boolean isInstanceLimitedMode = isAttached();
                if (isInstanceLimitedMode && !isRestricted(option, value)) {
                    double quota = getFeatureValue(option, value);
                    PremiumDialogs.showUnlockDialog(((FragmentActivity) getActivity()), option, value, (int) quota, (int) getAvailableCredit(), (i, w) -> dismissDialog(dialog, i, w));
                    return true;
                } else {
                    QcmMaker.getTracker().logEvent(option);
                }
                if (isInstanceLimitedMode) {
                    // value is dereferenced here, so the dialog must pass a non-null wrapper.
                    return !consumeCredit(option, value.getValue(), getFeatureValue(option, value));
                }
                return false;
            }
        }, 0);

        // Each option row not owned gets the premium badge: the cost in points mode, X otherwise.
        if (isAttached()) {

            boolean alternateMode = Monetizer.isPointsMode();

            if (!hasFeature("proposal_case_sensitiveness")) {
                Integer cost = alternateMode ? (int) getCostFor("proposal_case_sensitiveness") : null;
                TextView caseSenstiveMenu = (TextView) dialog.findViewById(ResIdsBlockF.option_case_sensitive);
                setBadge(caseSenstiveMenu, cost);
            }


            if (!hasFeature("proposal_input_help")) {
                Integer cost = alternateMode ? (int) getCostFor("proposal_input_help") : null;
                TextView senstiveCaseMenu = (TextView) dialog.findViewById(ResIdsBlockF.option_input_help);
                setBadge(senstiveCaseMenu, cost);
            }

            if (!hasFeature("proposal_randomization_type")) {
                Integer cost = alternateMode ? (int) getCostFor("proposal_randomization_type") : null;
                TextView trueResponseRandom = (TextView) dialog.findViewById(ResIdsBlockF.option_randomization);
                setBadge(trueResponseRandom, cost);
            }

            if (!hasFeature("proposal_max_answer")) {
                Integer cost = alternateMode ? (int) getCostFor("proposal_max_answer") : null;
                TextView maxChoice = (TextView) dialog.findViewById(ResIdsBlockF.option_max_answer);
                setBadge(maxChoice, cost);
            }

            if (!hasFeature("proposal_max_true_answer")) {
                Integer cost = alternateMode ? (int) getCostFor("proposal_max_true_answer") : null;
                TextView trueResponse = (TextView) dialog.findViewById(ResIdsBlockF.option_max_true_answer);
                setBadge(trueResponse, cost);
            }
        }

    }

    /**
     * Dispatches subscribed events. While attached with an unstarted session, every event gets the
     * inactive-session toast and true. Most branches adjust menus or dialogs and return false;
     * true comes back from the import branch when attached, from a refused media addition, and
     * when the cancel dialog is shown here.
     */
    @Override
    public boolean onEvent(String event, EventArgs args) {

        if (isAttached() && !getSessionData().isStarted()) {
            Toast toast = ToastUtils.makeToastFromResource(getActivity(), ResourceIds.msg_premium_session_inactive, Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        // For non-owners the picture-layout entry of the popup at argument 1 is retitled with the
        // points label, its sub-items are hidden, and its click goes to the explanatory dialog.
        if ("show_edit_picture_layout_menu".equals(event)) {

            if (isAttached()) {
                if (hasFeature("edit_q_entity_picture_layout")) {
                    return false;
                }
                EditorActivity editor = (EditorActivity) getActivity();
                PopupMenu menu = (PopupMenu) args.getVariable(1);
                MenuItem sizeMenu = menu.getMenu().findItem(ResIdsBlockF.action_picture_layout);
                if (sizeMenu != null) {
                    sizeMenu.setTitle(editor.getString(ResourceIds.title_picture_layout) + " (" + editor.getString(ResourceIds.label_premium_points) + ")");
                    Menu subMenu = sizeMenu.getSubMenu();
                    if (subMenu != null) {
                        for (int i = 0; i < subMenu.size(); i++) {
                            subMenu.getItem(i).setVisible(false);
                        }
                    }

                    sizeMenu.setOnMenuItemClickListener((item) -> onPictureLayoutClick(editor, item));
                }

            }
            return false;
        }


        // Both import outcomes are handled the same. In points mode a cost confirmation leads to
        // QandAImportListener, which runs the import and then r: a -cost badge, addCost on the
        // session and a menu rebuild two seconds later. Outside points mode an unlock dialog is
        // shown instead; owners in points mode pass through with false.
        if ("q_and_a_import_completed".equals(event) || "q_and_a_import_forced".equals(event)) {
            if (isAttached()) {

                final EditorActivity activity = (EditorActivity) getActivity();
                if (Monetizer.isPointsMode()) {
                    if (hasFeature("q_and_a_import")) {
                        return false;
                    }

                    final int cost = (int) getCostFor("q_and_a_import");
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {

                            // A cost of 0 skips the badge but still calls addCost with 0.
                            if (premiumItemId != null && cost != 0) {
                                MenuItem item = activity.getMenuItem(premiumItemId);
                                setMenuBadge(item, "-" + cost, 0.55f, activity.getResources().getColor(ResIdsBlockC.badge_text), Color.BLACK, true);
                            }
                            getSessionData().addCost(cost);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.invalidateOptionsMenu();
                                }
                            }, 2000);

                        }
                    };
                    MessageDialog.showMessageWithCallback(activity,
                            activity.getString(ResourceIds.title_import_cost, cost),
                            activity.getString(ResourceIds.msg_import_cost, cost),
                            new String[]{activity.getString(ResourceIds.btn_import), activity.getString(ResourceIds.btn_cancel)},
                            new QandAImportListener(this, args, cost, activity, r));

                } else {

                    PremiumDialogs.createUnlockDialogForEditor(activity, null, activity.getString(ResourceIds.msg_import_premium), true);

                }

                return true;
            }
            return false;
        }

        if ("open_qcm_type_selector".equals(event)) {
            // Arguments are the selector, its popup window and the Qcm, in that order.
            QcmTypeSelector gridPopUp = (QcmTypeSelector) args.getVariable(0);
            bindQcmTypeSelector((PopupWindow) args.getVariable(1), gridPopUp, (Qcm) args.getVariable(2));

        } else if ("open_options_editor".equals(event)) {

            // Arguments are the settings dialog and the Qcm.
            bindOptionsEditor((ProposalSettingsDialog) args.getVariable(0), (Qcm) args.getVariable(1));

        } else if ("show_proposal_option".equals(event)) {
            PopupMenu menu = (PopupMenu) args.getVariable(0);
            Qcm.Proposition proposition = (Qcm.Proposition) args.getVariable(1);
            bindPropositionMenu(menu, proposition);
        } else if ("edit_proposition_media".equals(event) && args.length() >= 3) {
            final PopupMenu menu = args.getVariable(0, null);
            Qcm.Proposition proposition = (Qcm.Proposition) args.getVariable(1);
            String type = args.getVariable(2, null);
            if (menu != null && type != null && proposition != null) {

                handleMediaEdit(menu, proposition, type);

            }
        } else if ("resource_added".equals(event) && args.length() >= 3) {

            Qcm.QcmEntity target = args.getVariable(1, null);
            String type = args.getVariable(2, null);
            if (type != null && target != null) {
                // Questions are not quota-checked; for other entities true is returned when
                // checkMediaQuota refuses, e.g. when no credit is left.
                if (!(target instanceof Qcm.Question)) {
                    return !checkMediaQuota(target, type);
                }
            }

        } else if ("select_proposal_option".equals(event) && args.length() >= 2) {
            MenuItem item = (MenuItem) args.getVariable(0);
            Qcm.QcmEntity entity = (Qcm.QcmEntity) args.getVariable(1);
            String type = null;
            // The third argument is optional and feeds the generic gallery and link features in
            // logOptionSelect.
            if (args.length() >= 3) {
                type = args.getStringVariable(2);
            }
            if (entity == null || item == null) {
                return false;
            }

            // Questions and the edit, delete and copy actions are not logged.
            if (entity instanceof Qcm.Question || item.getItemId() == ResIdsBlockF.action_edit || item.getItemId() == ResIdsBlockF.action_delete || item.getItemId() == ResIdsBlockF.action_copy) {
                return false;
            }

            logOptionSelect(item, entity, type);

        } else if ("edit_saving".equals(event)) {
            commitSession();
        } else if ("edit_cancellation".equals(event)) {

            // Acts only when attached and the session has costs. isNew compares the session
            // signature with the editor's; the charge warning applies when they differ or the
            // cancelled argument is set. With fewer than four arguments this branch shows its own
            // dialog; otherwise the dialog passed as the fourth argument is extended.
            EditorActivity editor = (EditorActivity) getActivity();
            boolean cancelled = args.getBooleanVariable(1);
            if (isAttached()) {
                if (getSessionData().hasCost()) {
                    boolean isNew = Objects.equals(getSessionData().getSignature(), editor.getEditingSignature());

                    // E.g. the same signature with cancelled false gives no change, and nothing is
                    // shown.
                    boolean change = !isNew || cancelled;

                    if (change) {
                        if (args.length() < 4) {
                            String message = editor.getString(ResourceIds.msg_cancel_charged_points, getSessionData().getChangeTotalCost());
                            // Available points are added to the message only when positive.
                            if (getAvailableCredit() > 0) {
                                message += "\n" + editor.getString(ResourceIds.msg_available_points, (int) getAvailableCredit());
                            }

                            MessageDialog.showMessageWithCallback((FragmentActivity) getActivity(), editor.getString(ResourceIds.title_cancel_edition), message, new String[]{editor.getString(ResourceIds.btn_cancel), editor.getString(ResourceIds.btn_quit)}, new CompletionCallback() {
                                public void onChoice(Integer choice) {
                                    // The negative button consumes the session and closes the
                                    // editor; the other button leaves both as they are.
                                    if (choice == DialogInterface.BUTTON_NEGATIVE) {
                                        consumeSession();
                                        ((EditorActivity) getActivity()).finish();
                                    }
                                }

                                @Override
                                public void onComplete(Object result) {
                                    onChoice((Integer) result);
                                }

                            }).setKeepScreenOn(true);
                            return true;

                        } else {
                            CommonDialog dialog = ((CommonDialog) args.getVariable(3));
                            // The passed dialog's message is extended only when points were
                            // charged.
                            int pointsCharged = getSessionData().getChangeTotalCost();
                            if (pointsCharged > 0) {
                                String message = dialog.getMessageString();
                                if (change) {
                                    message += "\n\n" + editor.getString(ResourceIds.msg_points_charged, pointsCharged);
                                    if (getAvailableCredit() > 0) {
                                        message += ". " + editor.getString(ResourceIds.msg_available_points, (int) getAvailableCredit());
                                    }

                                    if (!isNew) {
                                        // For a different signature, the negative button reads
                                        // quit when not cancelled and is given null text when
                                        // cancelled.
                                        dialog.setNegativeButtonText(!cancelled ? editor.getString(ResourceIds.btn_quit) : null);
                                    }
                                }
                                dialog.setMessage(message);
                            }
                            dialog.addButtonListener(new CommonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(CommonDialog dialog, int which) {


                                    // Only the neutral button consumes the session here.
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        consumeSession();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else if ("qcm_page_removed".equals(event)) {
            // Expects the Qcm, page index, fragment and the removal source, such as a Snackbar, in
            // that order.
            if (args.length() >= 4) {
                onPageBulkRemoved(args.getVariable(0, Qcm.class), args.getIntVariable(1), args.getVariable(2, QcmEditorFragment.class), args.getVariable(3));
            }
        } else if ("edit_qcm_comment".equals(event)) {
            EntityMediaDialog dialog = null;
            if (args.isVariableDefined(1)) {
                dialog = (EntityMediaDialog) args.getVariable(1);
            }

            // The comment media dialog is optional at argument 1; without it nothing is bound.
            if (dialog != null) {
                bindCommentEditor(dialog);
            }
        } else if ("open_proposal_clue_editor".equals(event)) {

            if (isAttached()) {
                // For non-owners of answer_clue, the clue editor passed in is closed right away
                // and replaced by the unlock prompt.
                if (!hasFeature("answer_clue")) {
                    CommonDialog dialog = null;
                    if (args.isVariableDefined(0)) {
                        dialog = (CommonDialog) args.getVariable(0);
                    }
                    if (dialog != null) {
                        dialog.setInputType(0);
                        dialog.dismiss();
                        PremiumDialogs.showUnlockSimple((FragmentActivity) getActivity(), "answer_clue");
                    }
                }
            }


        } else {
            return false;
        }


        return false;
    }

    private void bindCommentEditor(EntityMediaDialog dialog) {

        if (!isAttached()) {
            return;
        }

        // ProposalMediaBinder wires the dialog's media buttons once its layout is done.
        dialog.setViewListener(new ProposalMediaBinder(this, dialog));
    }


    /**
     * Logs an option choice as the first four letters of the entity class, lowercased, plus a
     * feature from the action, e.g. a Proposition with the camera action logs
     * prop_option_select_camera. A non-null uri enters the generic branch, so with a uri the clue
     * and eval actions log nothing. Class names must have at least four characters for the
     * substring.
     */
    private void logOptionSelect(MenuItem item, Qcm.QcmEntity entity, String uri) {
        String type = entity.getClass().getSimpleName().substring(0, 4).toLowerCase();

        String feature = null;
        if (item.getItemId() == ResIdsBlockF.action_camera) {
            feature = "camera";
        } else if (item.getItemId() == ResIdsBlockF.action_gallery_images) {
            feature = "gallery_images";
        } else if (item.getItemId() == ResIdsBlockF.action_link_images) {
            feature = "link_images";
        } else if (item.getItemId() == ResIdsBlockF.action_crop) {
            feature = "crop";
        } else if (item.getItemId() == ResIdsBlockF.action_record) {
            feature = "record";
        } else if (item.getItemId() == ResIdsBlockF.action_gallery_sounds) {
            feature = "gallery_sounds";
        } else if (item.getItemId() == ResIdsBlockF.action_link_sounds) {
            feature = "link_sounds";
        } else if (uri != null) {
            if (item.getItemId() == ResIdsBlockF.action_gallery_other) {
                feature = "gallery_" + uri;
            } else if (item.getItemId() == ResIdsBlockF.action_link_other) {
                feature = "link_" + uri;
            }
        } else if (item.getItemId() == ResIdsBlockF.action_clue || item.getItemId() == ResIdsBlockF.action_edit_clue) {
            feature = "clue";
        } else if (item.getItemId() == ResIdsBlockF.action_eval_regex) {
            feature = "eval_regex";
        } else if (item.getItemId() == ResIdsBlockF.action_eval_equals) {
            feature = "eval_equals";
        }


        if (feature != null) {
            QcmMaker.getTracker().logEvent(type + "_option_select_" + feature);
        }

    }

    /**
     * When attached and the media type is not owned, the whole available credit is passed to
     * consumeCredit as the demand, and credit of zero or less refuses at once. Allowed additions
     * are logged with a short class-name prefix from IconUtils.truncate.
     */
    private boolean checkMediaQuota(Qcm.QcmEntity target, String type) {

        boolean isInstanceLimitedMode = isAttached();
        boolean allowed = true;
        if (isInstanceLimitedMode && !hasFeature("qcm_proposal_media_" + type)) {
            double quota = getAvailableCredit();
            allowed = quota > 0 ? consumeCredit("qcm_proposal_media", type, quota) : false;
        }

        if (allowed) {
            final String s = target != null ? IconUtils.truncate(target.getClass().getSimpleName().toLowerCase(), 4, null) : "q_entity";
            QcmMaker.getTracker().logEvent(s + "_media_added_" + type);
        }
        return allowed;
    }

    private void handleMediaEdit(PopupMenu menu, Qcm.Proposition target, String type) {
        // The edit is logged on every call; the menu is only gated when attached.
        QcmMaker.getTracker().logEvent("prop_media_edit_" + type);
        if (!isAttached()) {
            return;
        }
        final MenuItem.OnMenuItemClickListener clickListener = (item -> handleMediaClick(type, item));
        bindMenuActions(menu.getMenu(), clickListener);
    }

    /**
     * Replaces the page's image and sound button clicks for non-owners: images open the comment
     * media menu with gated entries, sounds show the unlock prompt directly.
     */
    private void bindMediaButtons(QcmEditorFragment qcmEditorFragment, Qcm.Comment comment) {

        final ImageView imageButton = (ImageView) qcmEditorFragment.findView(IdResIds.btn_image_media);
        final View soundButton = qcmEditorFragment.findView(ResIdsBlockF.layout_sound);

        if (imageButton != null && !hasFeature("qcm_proposal_media_images")) {

            // The predicate keeps the image and generic media entries gated in the menu opened
            // from this button.
            final Provider<MenuItem, Boolean> predicate = (menuItem) -> isMediaItem(menuItem);
            imageButton.setOnClickListener((view) -> showImageMenu(qcmEditorFragment, comment, predicate, imageButton, view));

        }

        if (soundButton != null) {
            final View btn = soundButton.findViewById(ResIdsBlockF.btn_sound);
            if (btn != null && !hasFeature("qcm_proposal_media_sounds")) {
                btn.setOnClickListener((view) -> handleSoundAction(view));
            }
        }

    }

    /**
     * Submenus are gated first, then the top-level entries. bindMenuActions skips items that have
     * a submenu and ignores a null menu, so each leaf is handled once.
     */
    private void bindPropositionMenu(PopupMenu menu, Qcm.Proposition entity) {
        if (!isAttached()) {
            return;
        }

        final MenuItem.OnMenuItemClickListener clickListener = (item -> onMediaMenuClick(item));

        Menu menuItems = menu.getMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem m = menu.getMenu().getItem(i);
            bindMenuActions(m.getSubMenu(), clickListener);
        }
        bindMenuActions(menuItems, clickListener);
    }

    /**
     * For each leaf item other than remove, details, edit and crop, quota becomes 0 when its
     * feature is owned (images, clue, sounds or eval type) and null otherwise. A null quota
     * appends the premium label and routes the click to the listener; 0 leaves the title and
     * listener as they are.
     */
    private void bindMenuActions(Menu menuItems, MenuItem.OnMenuItemClickListener clickListener) {
        if (menuItems == null) {
            return;
        }
        // The general qcm_proposal_media feature unlocks both images and sounds.
        boolean imagesMedia = hasFeature("qcm_proposal_media") || hasFeature("qcm_proposal_media_images");
        boolean audioMedia = hasFeature("qcm_proposal_media") || hasFeature("qcm_proposal_media_sounds");

        Integer quota = null;
        for (int i = 0; i < menuItems.size(); i++) {
            final MenuItem menuItem = menuItems.getItem(i);
            if (menuItem == null || menuItem.hasSubMenu()) {
                continue;
            }

            if (menuItem.getItemId() == ResIdsBlockF.action_remove || menuItem.getItemId() == ResIdsBlockF.action_details || menuItem.getItemId() == ResIdsBlockF.action_edit || menuItem.getItemId() == ResIdsBlockF.action_crop) {
                continue;
            }

            if ((menuItem.getItemId() == ResIdsBlockF.action_camera || menuItem.getItemId() == ResIdsBlockF.action_gallery_images || menuItem.getItemId() == ResIdsBlockF.action_link_images || menuItem.getItemId() == ResIdsBlockF.action_images_extra) && imagesMedia) {
                quota = 0;
            } else if (hasFeature("answer_clue") && (menuItem.getItemId() == ResIdsBlockF.action_clue || menuItem.getItemId() == ResIdsBlockF.action_edit_clue)) {
                quota = 0;
            } else if ((menuItem.getItemId() == ResIdsBlockF.action_record || menuItem.getItemId() == ResIdsBlockF.action_gallery_sounds || menuItem.getItemId() == ResIdsBlockF.action_link_sounds || menuItem.getItemId() == ResIdsBlockF.action_sounds_extra) && audioMedia) {
                quota = 0;
            } else if (hasFeature("answer_eval_type") && (menuItem.getItemId() == ResIdsBlockF.action_eval_equals || menuItem.getItemId() == ResIdsBlockF.action_eval_type || menuItem.getItemId() == ResIdsBlockF.action_eval_regex)) {
                quota = 0;
            } else {
                // Reset for every item that matches no owned feature, so no value carries over
                // from the previous item.
                quota = null;
            }

            appendPriceSuffix(menuItem, quota);
            if (quota == null && clickListener != null) {
                menuItem.setOnMenuItemClickListener(clickListener);
            }
        }
    }


    /**
     * Maps the clicked item to its feature. When that feature is owned it returns false so the
     * item's own action runs; otherwise it shows the unlock prompt and consumes the click.
     */
    private boolean onMediaMenuClick(MenuItem item) {

        int itemId = item.getItemId();

        String feature = null;
        if (itemId == ResIdsBlockF.action_edit_clue || itemId == ResIdsBlockF.action_clue) {
            feature = "answer_clue";
        } else if (itemId == ResIdsBlockF.action_eval_equals || itemId == ResIdsBlockF.action_eval_type || itemId == ResIdsBlockF.action_eval_regex) {
            // Answer eval type
            feature = "answer_eval_type";
        } else if (itemId == ResIdsBlockF.action_crop || itemId == ResIdsBlockF.action_images_extra || itemId == ResIdsBlockF.action_link_images || itemId == ResIdsBlockF.action_gallery_images || itemId == ResIdsBlockF.action_camera) {
            // Image options
            feature = "qcm_proposal_media_images";
        } else if (itemId == ResIdsBlockF.action_sounds_extra || itemId == ResIdsBlockF.action_link_sounds || itemId == ResIdsBlockF.action_gallery_sounds || itemId == ResIdsBlockF.action_record) {
            // Sound options
            feature = "qcm_proposal_media_sounds";
        }

        if (feature != null && hasFeature(feature)) {
            return false;
        }
        PremiumDialogs.showUnlockSimple((FragmentActivity) getActivity(), feature);

        return true;
    }

}
