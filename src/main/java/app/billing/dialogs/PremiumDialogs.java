/*
 * Builds the monetization dialogs as static factories over CommonDialog and its subclasses: trial
 * restore and trial status, premium unlock offers, points-cost prompts, per-feature purchase
 * offers, the ads-plan consent dialog and feature lists. Most factories build an HTML message from
 * string resources and pick button labels from Monetizer's plan flags. Button choices go through
 * small private handlers that open the premium screen, a BillingProductActivity section or
 * PurchaseActivity. Asynchronous steps such as trial refresh, product fetch, rewarded ads and
 * licence checks run as Task2 promises whose callbacks update or replace dialogs that may already
 * be showing, so several handlers first check that the dialog is still showing. The class keeps no
 * fields of its own and reads shared state from singletons such as Monetizer, TrialManager,
 * LicenceManager, PremiumPointManager and BillingProductManager, while the public methods at the
 * end hand off to the factories under other names.
 */
package app.billing.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.analytics.QuizValidator;
import app.cache.ButtonSpec;
import app.cache.DateFormatter;
import app.cache.DecodingPromise;
import app.cache.DeferredPromise;
import app.cache.DocumentUriUtils;
import app.cache.HtmlStyles;
import app.cache.ImmediatePromise;
import app.cache.NullableParcelable;
import app.cache.PromiseDialogHelper;
import app.cache.TimeoutPromise;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.FirebaseApp;
import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import app.dialogs.ExportDialog;
import app.dialogs.MessageDialog;
import app.dialogs.NetworkDialogs;
import app.items.SelectableItem;
import app.keys.ProductKeys;
import network.NetworkUtils;
import app.premium.PremiumOrchestrator;
import com.solrozo.qcm.monetizations.core.ProductItem;
import progress.DialogProgress;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.core.AnalyticsProvider;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockI;
import app.resources.ResourceIds;
import app.text.ClickableLinkMovement;
import utils.StringUtils;
import utils.IconUtils;
import app.utils.ViewUtils;

import com.android.qmaker.core.app.editor.PackageEditor;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.qmaker.core.uis.views.CustomToast;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Receipt;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.ProductItem;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class PremiumDialogs {
    /**
     * Called only from launchPurchaseFlow's success callback, so an item leaves the selection list
     * only after its purchase succeeded; the dialog closes once the last item is gone.
     */
    private static void dismissOnSelect(MultiSelectDialog purchaseDialog, SelectableItem selection, BillingManager.PurchaseInfo purchaseInfo) {
        purchaseDialog.removeItem(selection);
        if (purchaseDialog.isEmpty()) {
            purchaseDialog.dismiss();
        }
    }

    /**
     * Failure dialog for restoreTrial. A TrialManager.TrialException selects the trial-specific
     * message and any other error the generic restore message. Retry is the positive slot, which
     * onRestoreDialogClick turns into a new restoreTrial call with the same callback; Cancel
     * reports FAILED.
     */
    private static CommonDialog buildErrorDialog(final FragmentActivity activity, Throwable errorExpression, final CompletionCallback c) {
        boolean trialError = errorExpression instanceof TrialManager.TrialException;
        String errorTitle = activity.getString(ResourceIds.restore_failed_title);
        String errorMessage = activity.getString(trialError ? ResourceIds.trial_error_message : ResourceIds.restore_error_message);
        return Dialogs.createMessageDialog(activity, ResIdsBlockE.ic_error, errorTitle, errorMessage, new String[]{activity.getString(ResourceIds.action_retry), activity.getString(ResourceIds.action_cancel)}, (d, w) -> onRestoreDialogClick(activity, c, d, w));
    }

    /**
     * Item-selection handler of the feature-selection dialog. It starts the purchase for the
     * item's SKU and SKU type and registers only a success callback, so a failed or cancelled
     * purchase leaves the dialog as it was.
     */
    private static void launchPurchaseFlow(FragmentActivity activity, final MultiSelectDialog purchaseDialog, final SelectableItem selection, int which) {
        PurchaseActivity.purchase(activity, selection.getSku(), selection.getSkuType())
                .onSuccess(purchaseInfo -> dismissOnSelect(purchaseDialog, selection, (BillingManager.PurchaseInfo) purchaseInfo));
    }

    /**
     * Shown by restoreTrial when the refreshed trial is still running and was fetched within the
     * last minute. The only button logs a restore and reports INITIALIZED, and
     * setCancelable(false) stops the back key from closing the dialog.
     */
    private static void showTrialRecoveredDialog(final FragmentActivity a, final Receipt licence, final CompletionCallback c) {
        // A null licence gives 0 days, which selects the generic message, so getTrialEndTime is
        // never called on null.
        final int trialDays = licence != null ? licence.getTrialDurationDays() : 0;
        // Example: a 7-day trial formats trial_recovered_days_message with 7 and the formatted end
        // time; a 1-day trial falls back to trial_recovered_message because the test is strictly
        // greater than 1.
        final String message = trialDays > 1 ? a.getString(ResourceIds.trial_recovered_days_message, trialDays, DateFormatter.formatDate(licence.getTrialEndTime(), null)) : a.getString(ResourceIds.trial_recovered_message);
        // The parts are joined with HTML breaks, so the text is meant to be rendered as HTML; a
        // link in the hint is handled by the listener below.
        final String meg = message + " " + a.getString(ResourceIds.trial_recovered_extra) + "<br/><br/>" + a.getString(ResourceIds.trial_recovered_hint);
        Dialogs.createMessageDialog(a, ResIdsBlockE.ic_gift, a.getString(ResourceIds.trial_recovered_title), meg, new String[]{a.getString(ResourceIds.action_ok)}, (d, w) -> onPositiveRestoreClick(a, c, d, w)).setStackedButtons(true).setOnLinkClickListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLongClick(String s) {
            }

            @Override
            public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo info, String url) {
                // Every link in this message, whatever URL it carries, shows a wait toast and
                // opens the premium screen.
                CustomToast.fromResource(a, ResourceIds.message_please_wait, Toast.LENGTH_LONG).show();
                Monetizer.openPremiumScreen(a);
            }
        }).setIconPadding(25).setCancelable(false);

    }

    /**
     * Re-entry point of the offline path: showOfflineRetry calls it to rebuild the premium
     * overview after the offline dialog closes.
     */
    private static void showPremiumOverviewDialog(final FragmentActivity a) {
        createPremiumOverview(a);
    }

    /**
     * Shows either the running-trial status (days left or last day) or the trial-over notice, with
     * the start date taken from the billing state. onNeutralButtonClick maps each button to a
     * PurchaseOutcome for the caller.
     */
    private static void showTrialDialog(final FragmentActivity a, int display_days, boolean forTrialOver, final CompletionCallback c) {
        final Date start = new Date(Monetizer.getBillingState().getStartTime());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd");
        final String startDate = sdf.format(start);
        final String trialType = a.getString(forTrialOver ? ResourceIds.trial_over_title : ResourceIds.trial_active_title);
        // After expiry the message carries a red, highlighted phrase: premium_features_locked
        // under a strict trial, features_limited otherwise. While the trial runs, display_days 3
        // gives trial_days_left with "3", and 0 or less gives trial_last_day.
        final String trialDays = forTrialOver ?
                a.getString(ResourceIds.trial_over_message, "<font color=\"#D6423F\">" + HtmlStyles.highlight(a.getString(Monetizer.isTrialStrict() ? ResourceIds.premium_features_locked : ResourceIds.features_limited)) + "</font>")
                : display_days > 0 ? a.getString(ResourceIds.trial_days_left, "" + display_days) : a.getString(ResourceIds.trial_last_day);
        // The message already holds <font> markup, so the summary's newline characters are turned
        // into <br/> breaks as well.
        final String meg = a.getString(ResourceIds.trial_summary, startDate, trialDays).replaceAll("\\n", "<br/>");
        // Slots map to the positive, negative and neutral buttons. The negative slot is filled
        // only after expiry when an ads plan exists; otherwise it stays null and that option is
        // left out.
        final String labels[] = new String[3];
        if (forTrialOver) {
            labels[0] = a.getString(ResourceIds.action_limited_mode);
            if (Monetizer.isAdsPlanAvailable()) {
                labels[1] = a.getString(ResourceIds.action_continue_with_ads);
            }
            labels[2] = a.getString(ResourceIds.action_go_premium);
        } else {
            labels[0] = a.getString(ResourceIds.action_continue);
            labels[2] = a.getString(ResourceIds.action_see_plans);
        }

        final CommonDialog promptTrailDialog = Dialogs.createMessageDialog(a, forTrialOver ? ResIdsBlockE.ic_warning : ResIdsBlockE.ic_success, trialType, meg, labels, (d, w) -> onNeutralButtonClick(c, forTrialOver, a, d, w)).setTitleHighlighted(true);
        // Stacked buttons are requested only when the middle slot is filled, that is, when three
        // buttons are present.
        if (labels[1] != null)
            promptTrailDialog.setStackedButtons(true);

        promptTrailDialog.setMessageMovementMethod(new LinkMovementMethod()).setCloseOnTouchOutside(false).applyStyle();
        // The event name ends in "true" or "false", which tells trial-over displays apart from
        // running-trial ones.
        QcmMaker.getAnalytics().logEvent("trial_recovered_exp_" + forTrialOver);

        if (Monetizer.isTrialStrict()) {
            // The listed prompts are held back for 180 × 1000 ms, which is three minutes.
            Monetizer.suppressPromptsFor(new String[]{"premium_feature_used", "edit_saving", "edit_cancellation"}, 180 * 1000L);
        }
    }

    /**
     * Adapter that lets a Runnable act as a dismiss listener; it runs the action however the
     * dialog was closed.
     */
    private static void runAndDismiss(Runnable posAction, DialogInterface di) {
        posAction.run();
    }

    /**
     * Returns null only when the remote duration is not positive, checkTrialAvailability is false
     * and the device is offline; showTrialInfo turns that null into a rejected promise. Otherwise
     * the message states the duration, or trial_duration_unknown when the remote value is 0 or
     * less.
     */
    public static CommonDialog createTrialInfoDialog(FragmentActivity fragmentActivity, boolean checkTrialAvailability) {
        // The duration is a long read from Firebase Remote Config under a key produced by
        // AppUtils.decodeBase64, then cast to int; Remote Config returns 0 for a key that has no
        // value, which lands in the unknown branch.
        int days = (int) com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance()).getLong(AppUtils.decodeBase64("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
        String daysText;
        if (days > 0)
            daysText = fragmentActivity.getResources().getQuantityString(ResIdsBlockI.trial_days, days, days);
        else {
            // With checkTrialAvailability true, the unknown-duration text is shown even when
            // offline.
            if (!checkTrialAvailability && !NetworkUtils.isOnline(fragmentActivity))
                return null;
            daysText = fragmentActivity.getResources().getString(ResourceIds.trial_duration_unknown);
        }
        // The notice sentence and a trailing space are added only when the trial notice is on;
        // otherwise the format slot receives an empty string.
        String requirements = Monetizer.isTrialNoticeEnabled() ? fragmentActivity.getString(ResourceIds.trial_notice_requirements) + " " : "";
        String message = fragmentActivity.getString(ResourceIds.trial_info_message, daysText, requirements);
        // Whatever choice is reported, onTrialInfoClick starts showTrialRestore, which refreshes
        // the trial without a completion callback.
        return MessageDialog.create(fragmentActivity, ResIdsBlockE.ic_info, fragmentActivity.getString(ResourceIds.trial_info_title), message, new String[]{fragmentActivity.getString(ResourceIds.action_start_trial)}, choice -> onTrialInfoClick(fragmentActivity, (Integer) choice)).applyWideLayout().setStackedButtons(true);
    }

    /**
     * Error path of the overview's try-free button. The offline dialog is shown, and when it is
     * dismissed, by any means, the premium overview is built again.
     */
    private static void showOfflineRetry(FragmentActivity a, Throwable error) {
        Runnable posAction = () -> showPremiumOverviewDialog(a);
        NetworkDialogs.showOfflineDialog(a).setOnDismissListener(di -> runAndDismiss(posAction, di));
    }

    /**
     * Positive (try free) requests the trial info without the availability check, so an offline
     * device with an unknown duration gets a rejected promise and goes to showOfflineRetry. Every
     * other choice opens the premium screen.
     */
    private static void onOverviewChoice(FragmentActivity a, Integer choice) {
        if (choice == DialogInterface.BUTTON_POSITIVE) {
            showTrialInfo(a, false).onError(error -> showOfflineRetry(a, (Throwable) error));
        } else {
            Monetizer.openPremiumScreen(a);
        }
    }

    /**
     * Handler of the single-button overview: every choice opens the premium screen.
     */
    private static void onOverviewClose(FragmentActivity a, Integer choice) {
        Monetizer.openPremiumScreen(a);
    }

    /**
     * Reached after ad consent is granted; it continues straight to the rewarded ad with the same
     * callback.
     */
    private static void onRestoreSuccess(FragmentActivity a, CompletionCallback c, ConsentInformation result) {
        startRewardedAd(a, c);
    }

    /**
     * A failed consent request shows only a short error toast, and no ad is started.
     */
    private static void showRestoreError(FragmentActivity a, Throwable e) {
        CustomToast.fromResource(a, ResourceIds.error_cannot_open, Toast.LENGTH_SHORT).show();
    }

    /**
     * Choice handler of the ads-plan ConfirmDialog. Bit 1 is tested first, so it wins when both
     * bits are set. Example: choice 3 takes the ad branch, 2 opens the plans, and 0 logs
     * hesitation and shows ads_plan_declined.
     */
    private static void handleRestoreChoice(AdManager adManager, FragmentActivity a, CompletionCallback c, Integer choice) {
        // bit 1: watch an ad now, bit 2: show the plans
        if ((choice & 1) == 1) {
            // Without ad consent the consent form is requested first, and the rewarded ad starts
            // only when that request succeeds.
            if (adManager.hasConsent())
                startRewardedAd(a, c);
            else
                adManager.requestConsent(a).then(value -> onRestoreSuccess(a, c, (ConsentInformation) value))
                        .onFailure(error -> showRestoreError(a, (Throwable) error));

        } else if ((choice & 2) == 2)
            BillingProductActivity.showPlans(a);
        else {
            // The event gets an "_ef" suffix when the dialog was opened from an activity other
            // than BillingProductActivity.
            QcmMaker.getAnalytics().logActivityEvent("opt_in_ads_plan_hesitate" + (!(a instanceof BillingProductActivity) ? "_ef" : ""), a);
            CustomToast.fromResource(a, ResourceIds.ads_plan_declined, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancel listener of the ads-plan dialog. It logs the same hesitation event as a declined
     * choice but shows operation_canceled instead of ads_plan_declined.
     */
    private static void showHesitateToast(FragmentActivity a, DialogInterface d) {
        QcmMaker.getAnalytics().logActivityEvent("opt_in_ads_plan_hesitate" + (!(a instanceof BillingProductActivity) ? "_ef" : ""), a);
        CustomToast.fromResource(a, ResourceIds.operation_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checkbox listener installed after a failed terms check; any change of state clears the error
     * shown on the terms view.
     */
    private static void clearErrorOnChecked(ConfirmDialog confirmDialog, CompoundButton buttonView, boolean isChecked) {
        confirmDialog.getTermsView().setError(null);
    }

    /**
     * Positive-button handler installed on show: the positive click goes through only when the
     * terms checkbox is checked. Otherwise the terms view shows an error and takes focus, and it
     * is made focusable first because Android ignores requestFocus on a view that is not
     * focusable.
     */
    private static void validateOnClick(ConfirmDialog confirmDialog, FragmentActivity a, View view) {
        confirmDialog.getTermsView().setFocusable(true);
        confirmDialog.getTermsView().setFocusableInTouchMode(true);
        if (confirmDialog.getTermsCheckBox().isChecked()) {
            // Forwards the click as a positive button press, so the dialog's choice callback
            // (handleRestoreChoice) runs.
            confirmDialog.performButtonClick(DialogInterface.BUTTON_POSITIVE, true);
        } else {
            confirmDialog.getTermsView().setError(a.getString(ResourceIds.error_accept_terms));
            confirmDialog.getTermsView().requestFocus();
            confirmDialog.setCheckboxListener((buttonView, isChecked) -> clearErrorOnChecked(confirmDialog, buttonView, isChecked));
        }
    }

    /**
     * Called from the on-show listener, once getButton can return the dialog's positive button. It
     * replaces that button's click listener so the terms check runs before the choice is reported.
     */
    private static void bindPositiveClick(ConfirmDialog confirmDialog, FragmentActivity a, DialogInterface dialog) {
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> validateOnClick(confirmDialog, a, view));
    }

    /**
     * Retry (positive) runs restoreTrial again with the same callback; any other button reports
     * FAILED when a callback is present.
     */
    private static void onRestoreDialogClick(FragmentActivity a, CompletionCallback c, CommonDialog d, int w) {
        if (w == DialogInterface.BUTTON_POSITIVE)
            restoreTrial(a, c);
        else if (c != null)
            c.onComplete(PurchaseOutcome.FAILED);
    }

    /**
     * OK handler of the recovered-trial dialog: it logs a restore and reports INITIALIZED.
     */
    private static void onPositiveRestoreClick(FragmentActivity a, CompletionCallback c, CommonDialog d_, int w) {
        QcmMaker.getAnalytics().logRestore(a);
        if (c != null)
            c.onComplete(PurchaseOutcome.INITIALIZED);
    }

    /**
     * Maps the trial dialog's buttons to outcomes, and does nothing at all, navigation included,
     * when c is null. Positive gives RESTORED_TO_LIMITED after expiry or RESTORED_TO_CONTINUE
     * during the trial. Negative exists only after expiry with an ads plan and opens the ads
     * section; any other button reports the switch to premium and opens the plans.
     */
    private static void onNeutralButtonClick(CompletionCallback c, boolean forTrialOver, FragmentActivity a, CommonDialog d, int w) {
        if (c != null) {
            if (w == DialogInterface.BUTTON_POSITIVE)
                c.onComplete(forTrialOver ? PurchaseOutcome.RESTORED_TO_LIMITED : PurchaseOutcome.RESTORED_TO_CONTINUE);
            else if (w == DialogInterface.BUTTON_NEGATIVE) {
                // The outcome is reported before the ads section is opened.
                c.onComplete(PurchaseOutcome.RESTORED_TO_CONTINUE_WITH_ADS);
                BillingProductActivity.showSection(a, "ads");
            } else {
                c.onComplete(PurchaseOutcome.RESTORED_TO_SWITCH_TO_PREMIUM);
                BillingProductActivity.showPlans(a);
            }
        }
    }

    /**
     * Builds the generic unlock dialog. featuresLabel is a package URI string (see
     * createUnlockDialog) that the export and get-standard buttons use, and requestType becomes
     * the message's lead line. The middle and last slots and their listeners depend on dual
     * workspace mode and on which plans Monetizer offers. The first slot opens the premium screen
     * unless the caller's listener returns true.
     */
    private static CommonDialog buildPremiumUnlockDialog(final FragmentActivity a, @Nullable String featuresLabel, DialogClickListener listener, @Nullable String requestType, boolean cancellable) {
        // Export and get-standard options are offered only in DUAL workspace mode with a non-empty
        // package URI (hasDescription).
        boolean workspaceMode = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL;
        // The first label reads "go premium" when a suggestion plan exists and no ads plan is
        // offered, and "unlock" otherwise.
        int messageRes = Monetizer.hasSuggestionPlan() && !Monetizer.isAdsPlanAvailable() ? ResourceIds.action_go_premium : ResourceIds.action_unlock;
        boolean hasDescription = workspaceMode && !TextUtils.isEmpty(featuresLabel);

        // Each Provider turns a button id into a listener that acts only when the clicked button
        // equals that id, so the same handler works in either slot.
        Provider<Integer, CommonDialog.ButtonClickListener> exportButtonHandler = choice -> exportClickHandler(featuresLabel, a, choice);
        Provider<Integer, CommonDialog.ButtonClickListener> watchAdsButtonHandler = choice -> adsPlanClickHandler(a, choice);
        Provider<Integer, CommonDialog.ButtonClickListener> freePlanHandler = choice -> getStandardClickHandler(a, featuresLabel, choice);

        // Extra listeners for the negative and neutral slots; the positive slot is handled by the
        // main listener below.
        List<CommonDialog.ButtonClickListener> buttonClickListeners = new ArrayList<>();
        // Slots 1 and 2 stay null unless a branch fills them, and a null slot means that button is
        // left out.
        String[] labels = new String[]{a.getString(messageRes), null, null};
        // Example: dual mode with a URI and an ads plan gives unlock / continue with ads / export;
        // with only a free plan, unlock / export / get standard; with neither plan, unlock / not
        // now.
        if (hasDescription) {
            if (Monetizer.isAdsPlanAvailable()) {
                labels[1] = a.getString(ResourceIds.action_continue_with_ads);
                buttonClickListeners.add(watchAdsButtonHandler.get(DialogInterface.BUTTON_NEGATIVE));

                labels[2] = a.getString(ResourceIds.action_export);
                buttonClickListeners.add(exportButtonHandler.get(DialogInterface.BUTTON_NEUTRAL));

            } else if (Monetizer.isFreePlanAvailable()) {
                labels[1] = a.getString(ResourceIds.action_export);
                buttonClickListeners.add(exportButtonHandler.get(DialogInterface.BUTTON_NEGATIVE));

                labels[2] = a.getString(ResourceIds.action_get_standard);
                buttonClickListeners.add(freePlanHandler.get(DialogInterface.BUTTON_NEUTRAL));

            } else
                labels[1] = a.getString(ResourceIds.action_not_now);

        } else if (Monetizer.isAdsPlanAvailable()) {
            labels[1] = a.getString(ResourceIds.action_continue_with_ads);
            buttonClickListeners.add(watchAdsButtonHandler.get(DialogInterface.BUTTON_NEGATIVE));

            labels[2] = a.getString(ResourceIds.action_not_now);


        } else if (Monetizer.isFreePlanAvailable()) {
            labels[1] = a.getString(ResourceIds.action_get_standard);
            buttonClickListeners.add(freePlanHandler.get(DialogInterface.BUTTON_NEGATIVE));

            labels[2] = a.getString(ResourceIds.action_not_now);
        } else {
            labels[1] = a.getString(ResourceIds.action_not_now);
        }

        // Example: requestType "Images" gives "Images<br/><br/>" followed by the unlock message;
        // an empty or null requestType adds nothing.
        String message = (!TextUtils.isEmpty(requestType) ? requestType + "<br/><br/>" : "") + a.getString(ResourceIds.unlock_premium_message);

        // A free-plan note takes precedence over the suggestion-plan note, and the free-plan text
        // has a variant for dual mode.
        if (Monetizer.isFreePlanAvailable()) {
            message += "<br/><br/>" + a.getString(workspaceMode ? ResourceIds.unlock_free_plan_dual : ResourceIds.unlock_free_plan);
        } else if (Monetizer.hasSuggestionPlan())
            message += "<br/><br/>" + a.getString(ResourceIds.unlock_suggestion_plan);

        // The dialog is attached to the last FragmentActivity tracked by QcmMaker, not necessarily
        // a. The null check below covers the case where no dialog was created.
        final CommonDialog dialog = Dialogs.createMessageDialog((FragmentActivity) QcmMaker.getInstance().getLastActivityIgnoringClass(FragmentActivity.class),
                ResIdsBlockE.ic_premium, a.getString(ResourceIds.unlock_premium_title),
                message,
                labels, new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog d, int w) {
                        if (listener != null) {
                            // A caller listener that returns true consumes the click and skips the
                            // default premium-screen handling.
                            if (listener.onClick(d, w))
                                return;
                        }
                        // The premium screen is opened from the activity active at click time,
                        // which may differ from a.
                        Activity activity = QcmMaker.getInstance().getActiveActivity();
                        if (w == DialogInterface.BUTTON_POSITIVE) {
                            QcmMaker.getAnalytics().logEvent("unlock_premium_go");
                            Monetizer.openPremiumScreen(activity);
                        }
                    }
                });
        if (dialog != null) {
            dialog.setButtonClickListeners(buttonClickListeners);
            dialog.setStackedButtons(true);
            dialog.setHtmlEnabled(true);
            dialog.setCancelable(cancellable);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    QcmMaker.getAnalytics().logEvent("unlock_premium_cancel");
                }
            });
            // Message links go through createLinkClickHandler: free_plan, ads_plan and plans open
            // BillingProductActivity and close this dialog, and any other link is opened as a view
            // intent.
            dialog.setOnLinkClickListener(createLinkClickHandler(a, dialog));
        }

        return dialog;
    }

    /**
     * Any choice on the trial-info dialog starts the trial restore flow, which has no completion
     * callback.
     */
    private static void onTrialInfoClick(FragmentActivity a, Integer choice) {
        showTrialRestore(a);
    }

    /**
     * Two-button fallback offer: "go premium" opens the premium screen and "not now" does nothing
     * further. A non-null featuresLabel becomes the first line of the message.
     */
    private static CommonDialog buildSimpleUnlockDialog(final FragmentActivity a, @Nullable String featuresLabel) {
        final CommonDialog dialog = MessageDialog.create(a, ResIdsBlockE.ic_premium, a.getString(ResourceIds.unlock_premium_title), (featuresLabel != null ? featuresLabel + "<br/>" : "") + a.getString(ResourceIds.unlock_premium_simple_message), new String[]{a.getString(ResourceIds.action_go_premium), a.getString(ResourceIds.action_not_now)}, new CompletionCallback() {
            @Override
            public void onComplete(Object choice) {
                if ((Integer) choice == DialogInterface.BUTTON_POSITIVE) {
                    Monetizer.openPremiumScreen(a);
                }
            }
        });
        // LinkMovementMethod makes the links in the HTML message respond to taps.
        dialog.setMessageMovementMethod(new LinkMovementMethod());
        dialog.setHtmlEnabled(true);
        return dialog;
    }

    /**
     * Asks Monetizer to pause ads while a non-cancelable, indeterminate progress fragment exists.
     * On failure it shows the 10-point cost dialog with the current balance and a failure note.
     * onFinally removes the progress on success and on failure alike.
     */
    static Task2 requestAdsQuietness(final FragmentActivity a) {
        ProgressDialogFragment progress = ProgressDialogFragment.create(a, a.getString(ResourceIds.message_please_wait));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        return Monetizer.requestAdsQuietness().onError(new Task2.TaskHost() {
            @Override
            public void onPromise(Object o) {
                onFailure((Throwable) o);
            }

            public void onFailure(Throwable err) {
                // Reuses createNewInstanceDialog with cost 10 and the balance truncated to int,
                // then replaces its message. Because the listener is null, no click forwarding is
                // installed.
                createNewInstanceDialog(a, "request_ads_quietness", null, 10, (int) Monetizer.getPointsManager().getBalance(), null).setMessage(a.getString(ResourceIds.request_failed_message) + "\n\n" + a.getString(ResourceIds.ads_quietness_hint, 10)).setNegativeButtonText(null).setStackedButtons(true);
            }
        }).onFinally(new Task2.TaskHost() {
            @Override
            public void onPromise(Object o) {
                onDone((Task2.TaskResult) o);
            }

            public void onDone(Task2.TaskResult result) {
                // Dismissal is skipped when the fragment is no longer attached or the activity is
                // finishing, which avoids acting on a host that is being torn down.
                if (progress.isAttached()) {
                    if (!a.isFinishing()) {
                        progress.dismissSafely();
                    }
                }
            }
        });
    }

    /**
     * Points-based unlock offer used by the new dialog flow. Buy is positive and appears only when
     * ads are enabled, with its price filled in on show; "get 50 points" is negative and runs
     * requestRegisteredLicence; "go premium" is neutral.
     */
    public static CommonDialog createPointsUnlockDialog(final FragmentActivity a, String feature, @Nullable NullableParcelable extra, String featureDescription, String extraMessage) {
        boolean adsEnabled = Monetizer.isAdsEnabled();
        // Example: with ads enabled and the description "Images", the message is
        // points_unlock_message + " Images", then the 50-point pack line, then the ads line, each
        // block separated by <br/><br/>.
        String message = a.getString(ResourceIds.points_unlock_message)
                + (featureDescription != null ? " " + featureDescription : "")
                + "<br/><br/>" + a.getString(ResourceIds.points_pack_message, 50)
                + (adsEnabled ? "<br/><br/>" + a.getString(ResourceIds.points_ads_message) : "");
        // extraMessage is appended directly, with no separator.
        if (!TextUtils.isEmpty(extraMessage))
            message += extraMessage;
        String[] labels = new String[]{
                adsEnabled ? a.getString(ResourceIds.action_buy) : null,
                a.getString(ResourceIds.action_get_points, 50),
                a.getString(ResourceIds.action_go_premium)
        };
        final CommonDialog dialog = MessageDialog.create(a, ResIdsBlockE.ic_points, a.getString(ResourceIds.points_unlock_title), message, labels, new CompletionCallback() {
            @Override
            public void onComplete(Object choice) {
                if ((Integer) choice == DialogInterface.BUTTON_NEUTRAL) {
                    Monetizer.openPremiumScreen(a);
                } else if ((Integer) choice == DialogInterface.BUTTON_NEGATIVE) {
                    requestRegisteredLicence(a);
                }
            }
        });
        dialog.setContentWidth(a.getResources().getDimension(ResIdsBlockD.dialog_width_points));
        // Each link is handed to QcmMaker's link router, and then this dialog is dismissed.
        dialog.setOnLinkClickListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo info, String url) {
                QcmMaker.getLinkRouter().open(a, url);
                dialog.dismiss();
            }

            @Override
            public void onLongClick(String s) {
            }
        });
        dialog.setHtmlEnabled(true);
        dialog.setStackedButtons(true);
        // ProductKeys.keyFor combines the feature with its optional extra into one key, which
        // drives both the purchase and the price lookup.
        String productKey = ProductKeys.keyFor(feature, extra);
        // Only positive (buy) acts: online it launches the in-app purchase, and offline it shows a
        // retry dialog that shows this dialog again.
        dialog.addOnClickListener((d, w) -> onBuyPointsClick(a, productKey, dialog, d, w));
        if (adsEnabled) {
            // The price is fetched only when ads are enabled, the same condition under which the
            // buy slot exists.
            dialog.addOnShowListener(di -> loadPointsPrice(productKey, dialog, a, di));
        }
        return dialog;
    }

    /**
     * Same shape as requestAdsQuietness, but it checks the registered licence. On error the
     * 50-point cost dialog is shown with a failure note, in the wide layout and without a negative
     * button text.
     */
    static Task2 requestRegisteredLicence(final FragmentActivity a) {
        ProgressDialogFragment progress = ProgressDialogFragment.create(a, a.getString(ResourceIds.message_please_wait));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        return Monetizer.checkRegisteredLicence().onError(new Task2.TaskHost() {
            @Override
            public void onPromise(Object o) {
                onFailure((Throwable) o);
            }

            public void onFailure(Throwable err) {
                createNewInstanceDialog(a, "request_registered_lc", null, 50, (int) Monetizer.getPointsManager().getBalance(), null).setMessage(a.getString(ResourceIds.request_failed_message) + "<br/><br/>" + a.getString(ResourceIds.registered_licence_hint, 50)).applyWideLayout().setNegativeButtonText(null).setStackedButtons(true);

            }
        }).onFinally(new Task2.TaskHost() {
            @Override
            public void onPromise(Object o) {
                onDone((Task2.TaskResult) o);
            }

            public void onDone(Task2.TaskResult result) {
                // Skipped when the progress fragment is detached or the activity is finishing.
                if (progress.isAttached()) {
                    if (!a.isFinishing()) {
                        progress.dismissSafely();
                    }
                }
            }
        });
    }

    /**
     * Entry point without a callback, so outcomes are only logged by restoreTrial's wrapper.
     */
    public static void showTrialRestore(FragmentActivity a) {
        restoreTrial(a, null);
    }

    /**
     * Refreshes the trial state behind a progress dialog, then shows one follow-up dialog. An
     * expired trial shows the trial-over dialog; a running trial shows the running-trial dialog or
     * the recovered dialog depending on fetch age. An error shows buildErrorDialog, whose retry
     * calls this method again; cancelling the progress cancels the task, which leads to a toast
     * and CANCELED.
     */
    public static void restoreTrial(final FragmentActivity a, final CompletionCallback b) {
        TrialManager trialManager = Monetizer.getBillingState();
        ProgressDialog dialog = new ProgressDialog(a);
        dialog.setMessage(a.getString(ResourceIds.restoring_trial));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Every outcome passes through here: RESTORED_TO_CONTINUE_WITH_ADS is also logged as an
        // analytics event, and b may be null.
        CompletionCallback outcomeCallback = new CompletionCallback() {
            @Override
            public void onComplete(Object o) {
                PurchaseOutcome outcome = (PurchaseOutcome) o;
                if (outcome == PurchaseOutcome.RESTORED_TO_CONTINUE_WITH_ADS) {
                    QcmMaker.getAnalytics().logActivityEvent("request_unlock_with_ads", a);
                }
                if (b != null) {
                    b.onComplete(outcome);
                }
            }
        };
        // The task is kept in a local so the progress dialog's cancel listener, set below, can
        // cancel it.
        Task2 task = trialManager.refresh().onSuccess(o -> {
            Receipt licence = (Receipt) o;
            if (trialManager.isTrialOver()) {
                showTrialDialog(a, 0, true, outcomeCallback);
            } else {
                int days = trialManager.getDisplayDays();
                // Example: server time and fetch time 120 000 ms apart exceed 60 000, so the
                // running-trial dialog is shown; a 30 000 ms gap shows the recovered dialog
                // instead.
                long fetchTime = trialManager.getFetchTime();
                // a trial fetched more than a minute ago is shown as a running trial
                if (trialManager.getServerTime() - fetchTime > 60000L) {
                    showTrialDialog(a, days, false, outcomeCallback);
                } else {
                    showTrialRecoveredDialog(a, licence, outcomeCallback);
                }
            }
        }).onError(o -> buildErrorDialog(a, (Throwable) o, outcomeCallback)).onCancel(o -> {
            // Cancellation shows a toast and reports CANCELED through the wrapper.
            CustomToast.fromResource(a, ResourceIds.operation_canceled, Toast.LENGTH_SHORT).show();
            if (outcomeCallback != null) {
                outcomeCallback.onComplete(PurchaseOutcome.CANCELED);
            }
        }).onFinally(o -> dialog.dismiss());
        // Touch outside is disabled above, so this runs on a back-key cancel; cancelling the task
        // reaches the onCancel branch, and onFinally closes the progress dialog whatever the
        // outcome.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                task.cancel();
            }
        });
    }

    public static Task2 loadFeaturesDialog(final FragmentActivity a) {
        // The returned promise is settled through followDecoded from the product fetch.
        // decodeFeaturesDialog builds the summary dialog from the ButtonSpec, whose first holds
        // the selection and third the purchase infos.
        DeferredPromise progress = new DeferredPromise();

        progress.followDecoded(BillingProductManager.getInstance().fetchProducts(), (Decoder<CommonDialog, ButtonSpec>) triple -> decodeFeaturesDialog(a, triple));

        return progress;
    }

    /**
     * Shared link router for HTML dialog messages. The special links free_plan, ads_plan and plans
     * open BillingProductActivity and dismiss b. Any other link is opened as an ACTION_VIEW URI,
     * with a toast when that fails.
     */
    public static ClickableLinkMovement.LinkClickListener createLinkClickHandler(final Context a, final DialogInterface b) {
        return new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLongClick(String s) {

            }

            @Override
            public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String link) {
                switch (link) {
                    case "free_plan":
                        if (Monetizer.isFreePlanAvailable()) {
                            // showPlan receives a dialog button constant as its plan selector, and
                            // this case passes BUTTON_POSITIVE.
                            BillingProductActivity.showPlan(a, DialogInterface.BUTTON_POSITIVE);
                            QcmMaker.getAnalytics().logEvent("unlock_premium_free_plan");
                            b.dismiss();
                            break;
                        }
                        // without a free plan the ads plan is offered instead
                    case "ads_plan":
                        // BUTTON_NEGATIVE is passed when the ads plan is selectable; otherwise the
                        // same BUTTON_POSITIVE that the free_plan case uses is passed.
                        BillingProductActivity.showPlan(a, Monetizer.isAdsPlanSelectable() ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
                        QcmMaker.getAnalytics().logEvent("unlock_premium_ads_plan");
                        b.dismiss();
                        break;
                    case "plans":
                        BillingProductActivity.showPlans(a);
                        b.dismiss();
                        break;
                    default:
                        // startActivity throws ActivityNotFoundException when nothing can handle
                        // the URI. The catch turns any such failure into a toast and skips the
                        // analytics event.
                        try {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setData(Uri.parse(link));
                            a.startActivity(it);
                            QcmMaker.getAnalytics().logEvent("unlock_premium_other");
                        } catch (Exception war) {
                            CustomToast.fromResource(a, ResourceIds.error_cannot_open, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        };
    }

    /**
     * The fetched products are filtered down to the features named in the exception's violations.
     */
    public static Task2 loadValidationFeaturesDialog(final FragmentActivity activity, QuizValidator.ValidationException exception) {
        // The product fetch starts at once, and the DecodingPromise turns its ButtonSpec into the
        // selection dialog through decodeValidationDialog.
        final Task2 task = BillingProductManager.getInstance().fetchProducts();
        return new DecodingPromise(task, (Decoder<CommonDialog, ButtonSpec>) h -> decodeValidationDialog(exception, activity, h));
    }

    /**
     * Defaults of no auto-show and a 60 000 ms timeout are resolved against QcmMaker's reward
     * configuration before they are returned.
     */
    public static Monetizer.RewardSettings createRewardSettings() {
        return QcmMaker.getInstance().getRewardConfig().resolve(new Monetizer.RewardSettings.Builder().setAutoShow(false).setTimeout(60000L).build());
    }

    /**
     * Wraps createTrialInfoDialog in a promise that is already settled. It resolves with the
     * dialog, rejects with IllegalStateException when the dialog is null (unknown duration while
     * offline), or rejects with any exception thrown while the dialog is built.
     */
    public static Task2 showTrialInfo(FragmentActivity a, boolean checkTrialAvailability) {
        try {
            CommonDialog dialog = createTrialInfoDialog(a, checkTrialAvailability);
            if (dialog == null) {
                return ImmediatePromise.rejected(new IllegalStateException("The Trial period is unknown"));
            }
            return ImmediatePromise.resolved(dialog);
        } catch (Exception e) {
            return ImmediatePromise.rejected(e);
        }
    }

    /**
     * Loads a rewarded ad for a button of a points dialog, waiting at most 10 000 ms. When an ad
     * arrives, onAdReady enables the button and labels it with the reward. On an error, or on a
     * timeout turned into a TimeoutException, onAdUnavailable disables the button and adds a red
     * note, rebuilt from message. Callers disable the button before calling.
     */
    static void awaitPurchaseResult(CommonDialog dialog, FragmentActivity a, String message, int button) {
        Task2.TaskHost failureHandler = error -> onAdUnavailable(dialog, message, a, button, (Throwable) error);
        TimeoutPromise.withTimeout(Monetizer.loadRewardedAd(),
                        info -> onAdReady(dialog, button, a, (AdManager.RewardInfo) info), 10000L)
                .onError(failureHandler)
                .onCancel(unused -> notifyAdTimeout(failureHandler, (Void) unused));
    }

    /**
     * Plays a rewarded ad. onRewardedAdResult receives the result whatever its state and also
     * dismisses this progress fragment.
     */
    private static void startRewardedAd(FragmentActivity a, CompletionCallback c) {
        ProgressDialogFragment progress = ProgressDialogFragment.create(a, a.getString(ResourceIds.message_please_wait));
        progress.setCancelable(false);
        Monetizer.watchRewardedAd().onFinally(result -> onRewardedAdResult(a, c, progress, (Task2.TaskResult) result));
    }

    /**
     * Maps each validation error type to a feature key made of "feature_access_" and a feature
     * name. It then keeps the fetched products whose id equals a key, in key order, with each key
     * added at most once.
     */
    private static List collectFeatureProducts(QuizValidator.ValidationException validation, List products) {
        List result = new ArrayList<>();
        List featureKeys = new ArrayList<>();
        String feature = null;
        for (QuizValidator.ValidationError violation : (List<QuizValidator.ValidationError>) validation.getErrors()) {
            switch (violation.getType()) {
                // Type 1 names a question type: a value of 3 gives "qcm_type_3", and a null value
                // clears the feature so nothing is added.
                case 1:
                    if (violation.value == null) {
                        feature = null;
                        break;
                    }
                    feature = "qcm_type_" + violation.value;
                    break;
                case 2:
                    feature = "edit_ambiance_soundtrack";
                    break;
                // Types 4 and 5 map to the same feature, so two such errors produce the same key
                // twice.
                case 4:
                case 5:
                    feature = "proposals_randomization";
                    break;
                case 6:
                    feature = "proposal_input_help";
                    break;
                case 7:
                    feature = "proposal_case_sensitiveness";
                    break;
                case 8:
                    feature = "qcm_proposal_media_images";
                    break;
                case 9:
                    feature = "qcm_proposal_media_sounds";
                    break;
                case 10:
                    feature = "answer_eval_type";
                    break;
                default:
                    break;
            }
            // Example: a type 2 error yields "feature_access_edit_ambiance_soundtrack", which has
            // to equal a product id for that product to be kept.
            if (feature != null) {
                feature = "feature_access_" + feature;
                featureKeys.add(feature);
            }
        }
        // addedKeys stops the same product from being added again when several errors map to one
        // key, for instance types 4 and 5.
        List addedKeys = new ArrayList<>();
        for (String key : (List<String>) featureKeys) {
            for (ProductItem product : (List<ProductItem>) products) {
                if (Objects.equals(key, product.getId()) && !addedKeys.contains(key)) {
                    addedKeys.add(key);
                    result.add(product);
                }
            }
        }
        return result;
    }

    /**
     * Fills the list dialog with the given items and selection and shows it at once; callers such
     * as createFeaturesSummaryDialog configure it afterwards.
     */
    public static ItemListDialog createItemListDialog(final FragmentActivity a, List selection, List purchaseInfos) {
        ItemListDialog iDialog = new ItemListDialog();
        iDialog.setItems(purchaseInfos);
        iDialog.setSelected(selection);
        iDialog.showDialog(a);
        return iDialog;
    }

    /**
     * Acts only for the button id this handler was created for. An empty type falls back to the
     * URI of the package open in a PackageEditor; when no path is found, nothing is exported. A
     * QException from ExportDialog is printed and not passed on.
     */
    private static void onExportClick(Integer value, @Nullable String type, final FragmentActivity a, CommonDialog simpleUnlockDialog, int which) {
        if (which == value) {
            QcmMaker.getAnalytics().logEvent("unlock_premium_export");
            if (TextUtils.isEmpty(type)) {
                if (a instanceof PackageEditor) {
                    type = ((PackageEditor) a).getQPackage().getUriString();
                } else {
                    type = null;
                }
            }

            if (type != null) {
                try {
                    ExportDialog.showByPath(a, type, false, null);
                } catch (QException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static CommonDialog showPointsRequired(FragmentActivity activity, int forPointValue) {
        return createPointsRequiredDialog(activity, forPointValue, null);
    }

    /**
     * Binds the export button id, so the same handler can sit in the negative or the neutral slot.
     */
    private static CommonDialog.ButtonClickListener exportClickHandler(String type, final FragmentActivity a, Integer which) {
        return (d, w) -> onExportClick(which, type, a, d, w);
    }

    /**
     * Points-shortage dialog with "watch ad" (positive, disabled until an ad loads) and "go
     * premium" (negative). When a listener is given, it receives every click and the cancel.
     */
    public static CommonDialog createPointsRequiredDialog(final FragmentActivity a, final int pointCost, final DialogClickListener listener) {
        // Holds the current points balance, truncated to int, which is shown next to pointCost in
        // the message.
        int currentCost = (int) PremiumPointManager.getInstance().getBalance();
        String msg = a.getString(ResourceIds.points_required_message) + "<br/><br/>" + a.getString(ResourceIds.points_cost_message, pointCost, currentCost) + "<br/><br/>" + a.getString(ResourceIds.premium_advantages);

        CommonDialog simpleUnlockDialog = MessageDialog.createNoIcon(a, a.getString(ResourceIds.points_title), msg, new String[]{a.getString(ResourceIds.action_watch_ad), a.getString(ResourceIds.action_go_premium)}, new CompletionCallback() {
            @Override
            public void onComplete(Object choice) {
                if ((Integer) choice == DialogInterface.BUTTON_NEGATIVE)
                    Monetizer.openPremiumScreen(a);
            }
        });
        simpleUnlockDialog.setHtmlEnabled(true);

        // On show the message is set to 15sp and the ad load starts, so the 10 s wait begins only
        // once the dialog is visible.
        simpleUnlockDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                simpleUnlockDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                simpleUnlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                awaitPurchaseResult(simpleUnlockDialog, a, msg, DialogInterface.BUTTON_POSITIVE);
            }
        });

        if (listener != null) {
            simpleUnlockDialog.addOnClickListener(new CommonDialog.ButtonClickListener() {
                @Override
                public void onClick(CommonDialog d, int w) {
                    listener.onClick(d, w);
                }
            });
            simpleUnlockDialog.addOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 5 reports the cancellation to the listener
                    listener.onClick(simpleUnlockDialog, 5);
                }
            });
        }
        return simpleUnlockDialog;
    }

    /**
     * Acts only for the bound button id; it logs the event and opens the ads section of the
     * products screen.
     */
    private static void onAdsPlanClick(Integer which, final FragmentActivity a, CommonDialog dialog, int w) {
        if (w == which) {
            QcmMaker.getAnalytics().logActivityEvent("unlock_premium_export_ads", a);
            BillingProductActivity.showSection(a, "ads");
        }
    }

    /**
     * Summarizes an editing session's point spending: the balance after subtracting the session's
     * change cost, the points spent in red, and earn and pack hints. "Watch ad" (positive) waits
     * for an ad, "get 50 points" (negative) runs requestRegisteredLicence, and "go premium"
     * (neutral) opens the premium screen.
     */
    public static CommonDialog createSessionCostDialog(final FragmentActivity a, PremiumOrchestrator.PremiumSession session) {
        PremiumPointManager ptsmgr = PremiumPointManager.getInstance();
        // Without a point manager the balance shows 0. Example: a balance of 120 and a change cost
        // of 30 give 90.
        int bal = ptsmgr != null ? (int) (ptsmgr.getBalance() - session.getChangeTotalCost()) : 0;
        String title = a.getString(ResourceIds.points_balance_title);
        // Only bal > 1 takes the plural word, so 1, 0 and negative balances use the singular.
        String rbal = "<font color='#48a459'>" + bal + "</font> " + a.getString(bal > 1 ? ResourceIds.points_plural : ResourceIds.points_singular).toLowerCase();

        String msg = a.getString(ResourceIds.points_remaining_message, rbal) + ". ";
        // Example: a cost of 30 adds " (-30 pts)" to the title and a plural spent line with the
        // formatted 30 in red.
        if (session.getChangeTotalCost() > 0) {
            title += " (-" + session.getChangeTotalCost() + " pts)";
            msg += a.getResources().getQuantityString(ResIdsBlockI.points_spent, session.getChangeTotalCost(), "<font color='red'>" + IconUtils.formatPoints(session.getChangeTotalCost()) + "</font>");
        } else
            msg += a.getString(ResourceIds.no_points_spent);

        msg += "<br/><br/>" + a.getString(ResourceIds.points_earn_hint) + "<br/><br/>" + a.getString(ResourceIds.points_pack_offer, 50);
        final String fullMessage = msg;

        CommonDialog messageDialog = MessageDialog.create(a, ResIdsBlockE.ic_points_balance, title, fullMessage,
                new String[]{a.getString(ResourceIds.action_watch_ad), a.getString(ResourceIds.action_get_points, 50), a.getString(ResourceIds.action_go_premium)},

                new CompletionCallback() {
                    @Override
                    public void onComplete(Object choice) {
                        if ((Integer) choice == DialogInterface.BUTTON_NEUTRAL) {
                            Monetizer.openPremiumScreen(a);
                        } else if ((Integer) choice == DialogInterface.BUTTON_NEGATIVE) {
                            requestRegisteredLicence(a);
                        }
                    }
                });

        messageDialog.setContentWidth(a.getResources().getDimension(ResIdsBlockD.dialog_width_points));
        messageDialog.setOnLinkClickListener(createLinkClickHandler(a, messageDialog));
        messageDialog.setHtmlEnabled(true);

        messageDialog.setDefaultButton(1);
        messageDialog.addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The watch-ad button stays disabled until awaitPurchaseResult reports a loaded ad
                // or an unavailable one.
                messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                awaitPurchaseResult(messageDialog, a, fullMessage, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return messageDialog;
    }

    private static CommonDialog.ButtonClickListener adsPlanClickHandler(final FragmentActivity a, Integer which) {
        return (d, w) -> onAdsPlanClick(which, a, d, w);
    }

    /**
     * Restyles the legacy trial dialog with a go-premium / not-now pair, wide layout and HTML
     * text. The "don't show again" checkbox is shown and pre-checked only when at least one whole
     * day of the trial licence remains.
     */
    public static CommonDialog createTrialLicenceDialog(final FragmentActivity activity) {
        Subscription licence = LicenceManager.getInstance().getTrialLicence();
        CommonDialog dialog = BillingDialogs.createTrialDialogLegacy(activity, licence);
        dialog.setIcon(ResIdsBlockE.ic_info);
        dialog.setTitle(activity.getString(ResourceIds.trial_licence_title));
        dialog.setPositiveButtonText(activity.getString(ResourceIds.action_go_premium));
        dialog.setNegativeButtonText(activity.getString(ResourceIds.action_not_now));
        dialog.applyWideLayout();
        dialog.setHtmlEnabled(true);
        dialog.setTitleHighlighted(true);
        if (licence.getRemaining(TimeUnit.DAYS) >= 1) {
            dialog.setCheckboxVisible(true);
            dialog.setCheckboxText(activity.getString(ResourceIds.dont_show_again));
            dialog.setCheckboxChecked(true);
        }

        return dialog;
    }

    /**
     * For a local package, when the maker app is installed, hands the package to that app through
     * an explicit intent with read permission; otherwise the user is prompted to install the maker
     * app.
     */
    private static void onGetStandardClick(Integer which, final FragmentActivity a, String uriString, CommonDialog dialog, int w) {
        if (w == which) {
            QcmMaker.getAnalytics().logActivityEvent("unlock_premium_get_std", a);
            Uri uri = Uri.parse(uriString);
            // Example: "/sdcard/q.qcm" has no scheme and qualifies; a URI with another scheme
            // qualifies only if DocumentUriUtils treats it as a local document.
            if (QcmMaker.isMakerAppInstalled() && (uri.getScheme() == null || "file".equals(uri.getScheme()) || DocumentUriUtils.isLocalDocument(a, uri))) {
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    // Read grants on Android apply to content URIs, so plain paths and file URIs
                    // are first turned into one through AnalyticsProvider.getUriForFile.
                    uri = AnalyticsProvider.getUriForFile(new File(uri.getPath()));
                }
                // Both the original string and the resolved path travel as extras, and the start
                // promise shows a wait toast through IntentToastHandler.
                QcmMaker.getInstance().getIntentRouter().setData(uri).grantReadPermission().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("qcm_file_uri", uriString).putExtra("file_path", uri.getPath())
                        .setComponent(new ComponentName("com.solrozo.qcm.maker", UriRoutingActivity.class.getCanonicalName())).start(a)
                        .then(new IntentToastHandler(a));
            } else {
                QcmMaker.promptMakerInstall();
            }
        }
    }

    public static CommonDialog createFeatureUnlockDialog(FragmentActivity a, String feature, @Nullable NullableParcelable extra, int pointCost, int balance) {
        return createFeatureUnlockDialogWithListener(a, feature, extra, pointCost, balance, null);
    }

    private static CommonDialog.ButtonClickListener getStandardClickHandler(final FragmentActivity a, final String type, Integer which) {
        return (d, w) -> onGetStandardClick(which, a, type, d, w);
    }

    /**
     * Picks the points-based dialog in the new flow and the feature purchase dialog otherwise;
     * pointCost and balance are used only by the points-based dialog.
     */
    public static CommonDialog createFeatureUnlockDialogWithListener(final FragmentActivity a, final String feature, final @Nullable NullableParcelable extra, int pointCost, final int balance, final DialogClickListener listener) {
        if (Monetizer.isNewDialogFlow())
            return createNewInstanceDialog(a, feature, extra, pointCost, balance, listener);
        return createFeaturePurchaseDialog(a, feature, extra, listener);
    }


    /**
     * Points-cost prompt with "watch ad" (positive, which waits for an ad on show) and "go
     * premium" (negative). "qcm_new_instance" uses its own cost text. requestAdsQuietness and
     * requestRegisteredLicence also use this prompt as their failure dialog and replace the
     * message.
     */
    public static CommonDialog createNewInstanceDialog(final FragmentActivity a, final String feature, final @Nullable NullableParcelable extra, int pointCost, final int balance, final DialogClickListener listener) {
        String whatDoMessage = a.getString(ResourceIds.feature_locked_message);
        // Negative balances are shown as 0. Example: a cost of 10 and a balance of -3 give the
        // arguments 10 and 0.
        String usageCount = a.getString("qcm_new_instance".equals(feature) ? ResourceIds.new_instance_cost_message : ResourceIds.points_cost_message, pointCost, Math.max(balance, 0));
        String advantagesMessage = a.getString(ResourceIds.premium_advantages);

        final String meg = whatDoMessage + "<br/><br/>" + usageCount + "<br/><br/>" + advantagesMessage;

        final CommonDialog lastDialog = MessageDialog.create(a, ResIdsBlockE.ic_points_cost, a.getString(ResourceIds.points_title),
                meg,
                new String[]{a.getString(ResourceIds.action_watch_ad), a.getString(ResourceIds.action_go_premium)},
                choice -> onPointsCostChoice(a, (Integer) choice));
        lastDialog.applyWideLayout();
        lastDialog.setStackedButtons(true);
        lastDialog.setHtmlEnabled(true);
        // onPointsDialogShown sets the text size, disables the watch-ad button and starts the 10 s
        // ad wait.
        lastDialog.setOnShowListener(di -> onPointsDialogShown(lastDialog, a, meg, di));
        if (listener != null) {
            // The listener's boolean result is not consulted here; every click is passed on.
            lastDialog.addOnClickListener((dialog, which) -> listener.onClick(dialog, which));
            lastDialog.addOnCancelListener(di -> notifyCanceled(listener, lastDialog, di));
        }
        return lastDialog;

    }

    /**
     * Retry action of the offline dialog: shows the same points dialog again on a.
     */
    private static void reshowDialog(CommonDialog progress, final FragmentActivity a) {
        progress.showDialog(a);
    }

    /**
     * The product is bought as type "inapp", with no extra URLs.
     */
    private static void onBuyPointsClick(final FragmentActivity a, String productKey, CommonDialog dialog, CommonDialog d, int w) {
        if (w == DialogInterface.BUTTON_POSITIVE) {
            if (NetworkUtils.isOnline(a)) {
                PurchaseActivity.launchWithUrls(a, productKey, "inapp", null, null);
            } else {
                NetworkDialogs.showOfflineRetryDialog(a, () -> reshowDialog(dialog, a));
            }
        }
    }

    public static CommonDialog createFeaturePurchaseDialog(final FragmentActivity a, final String feature, final @Nullable NullableParcelable extra, DialogClickListener listener) {
        return createDescribedFeaturePurchaseDialog(a, feature, extra, listener, null);
    }

    /**
     * Nothing is updated if the dialog was closed before the price arrived. Example: price 2.99
     * and currency EUR give the action_buy text followed by " (2.99 EUR)", and the button is made
     * visible.
     */
    private static void updatePriceButton(CommonDialog dialog, final FragmentActivity a, ProductItem productInfo) {
        if (dialog != null && dialog.isShowing()) {
            String price = productInfo.getPrice() + " " + productInfo.getCurrency();
            dialog.setPositiveButtonText(a.getString(ResourceIds.action_buy) + " (" + price + ")");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }

    public static CommonDialog createDescribedFeaturePurchaseDialog(final FragmentActivity a, final String feature, final @Nullable NullableParcelable extra, DialogClickListener listener, String featureDescription) {
        return buildFeaturePurchaseDialog(a, feature, extra, listener, featureDescription, null);
    }

    /**
     * Only a successful lookup changes the buy button.
     */
    private static void loadPointsPrice(String productKey, CommonDialog dialog, final FragmentActivity a, DialogInterface di) {
        BillingProductManager.getInstance().getProduct(productKey).onSuccess(productInfo -> updatePriceButton(dialog, a, (ProductItem) productInfo));
    }

    /**
     * Per-feature purchase offer with buy (positive), an optional middle button and "go premium"
     * (neutral). The middle button is "try free" when feature-usage suggestions are on and
     * requests are not blocked, or "continue with ads" when an ads plan exists in the old flow.
     * Click listeners add up through addOnClickListener, so one click can reach several handlers.
     */
    public static CommonDialog buildFeaturePurchaseDialog(final FragmentActivity a, final String feature, final @Nullable NullableParcelable extra, DialogClickListener listener, String featureDescription, String extraMessage) {
        String buttonLabel = null;
        CommonDialog.ButtonClickListener buttonListener = null;
        // "Try free" takes precedence, and the ads option is considered only when it was not
        // chosen.
        if (Monetizer.isSuggestionModeEnabled(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE) && !Monetizer.isRequestBlocked()) {
            buttonLabel = a.getString(ResourceIds.action_try_free);
            buttonListener = new CommonDialog.ButtonClickListener() {
                @Override
                public void onClick(CommonDialog d, int w) {
                    // Try free waits for the engine, then requests the trial info. If that request
                    // fails, the offline dialog is shown and this purchase dialog is built again
                    // when it closes.
                    if (w == DialogInterface.BUTTON_NEGATIVE) {
                        final ProgressDialogFragment progress = new ProgressDialogFragment();
                        progress.setDismissOnTouchOutside(false);
                        progress.setCancelableOnBack(true);
                        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                CustomToast.fromResource(a, ResourceIds.operation_canceled, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Task2.TaskHost licenceResultHanbdler = given0 -> showLicenseError(a, feature, extra, listener, featureDescription, (Throwable) given0);
                        // Shortcut: with an active trial, no network and no trial data ever
                        // fetched, the error path runs at once with a null error, without waiting
                        // for the engine.
                        if (TrialManager.isActive()) {
                            TrialManager manager = Monetizer.getBillingState();
                            if (manager != null && !NetworkUtils.isOnline(a)) {
                                if (!manager.wasFetched()) {
                                    licenceResultHanbdler.onPromise(null);
                                    return;
                                }
                            }
                        }

                        // The ButtonSpec carries the progress, the wait text and a 600 ms value;
                        // cancelling the progress shows operation_canceled through its cancel
                        // listener.
                        DialogProgress awaitTask = new DialogProgress(progress).setCancelable(true);
                        ButtonSpec spec = new ButtonSpec(awaitTask, a.getString(ResourceIds.message_please_wait), 600L);
                        PromiseDialogHelper
                                .fromPromise(a, QcmMaker.getInstance().ensureEngineReady(),
                                        null, spec)
                                .onFinally(given0 -> awaitLicenceResult(a, licenceResultHanbdler, (Task2.TaskResult) given0));
                    }
                }

                // Runs after the engine wait whatever its result; only a rejected trial-info
                // promise leads to the offline dialog.
                private void awaitLicenceResult(FragmentActivity a, Task2.TaskHost licenceResultHanbdler, Task2.TaskResult r) {
                    showTrialInfo(a, false).onError(licenceResultHanbdler);
                }

                // Dismissing the offline dialog, by any means, builds the purchase dialog again
                // with the same arguments, but without extraMessage.
                private void showLicenseError(FragmentActivity a, String feature, @Nullable NullableParcelable extra, DialogClickListener listener, String featureDescription, final Throwable given0) {

                    Runnable posAction = () -> retryUnlockDialog(a, feature, extra, listener, featureDescription);
                    NetworkDialogs.showOfflineDialog(a).setOnDismissListener(di -> runOnDismiss(posAction, di));
                }

                private void runOnDismiss(Runnable posAction, DialogInterface di) {
                    posAction.run();
                }

                private void retryUnlockDialog(FragmentActivity a, String feature, @Nullable NullableParcelable extra, DialogClickListener listener, String featureDescription) {
                    createDescribedFeaturePurchaseDialog(a, feature, extra, listener, featureDescription);
                }
            };
        }

        if (buttonListener == null) {
            if (Monetizer.isAdsPlanAvailable() && !Monetizer.isNewDialogFlow()) {
                buttonLabel = a.getString(ResourceIds.action_continue_with_ads);
                buttonListener = (d, w) -> onContinueWithAdsClick(a, d, w);
            }
        }
        // Example: the description "Images" gives feature_premium_message + " Images" + <br/><br/>
        // + the purchase hint.
        String message = a.getString(ResourceIds.feature_premium_message)
                + (featureDescription != null ? " " + featureDescription : "")
                + "<br/><br/>" + a.getString(ResourceIds.feature_purchase_hint);
        if (!TextUtils.isEmpty(extraMessage))
            message += extraMessage;
        // A null buttonLabel leaves the middle slot empty, so only buy and go premium appear.
        CommonDialog dialog = MessageDialog.create(a, ResIdsBlockE.ic_feature_locked,
                a.getString(ResourceIds.feature_premium_title),
                message,
                new String[]{a.getString(ResourceIds.action_buy), buttonLabel, a.getString(ResourceIds.action_go_premium)},
                new CompletionCallback() {
                    @Override
                    public void onComplete(Object choice) {
                        if ((Integer) choice == DialogInterface.BUTTON_NEUTRAL) {
                            Monetizer.openPremiumScreen(a);
                        }
                    }
                });
        if (buttonListener != null)
            dialog.addOnClickListener(buttonListener);

        dialog.applyWideLayout();
        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        dialog.setHtmlEnabled(true);
        dialog.setStackedButtons(true);
        dialog.addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // The buy button is disabled before the product lookup, and it gets its click
                // listener only once the lookup settles.
                final View purchaseButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (purchaseButton != null) {
                    purchaseButton.setEnabled(false);
                }
                String featureId = ProductKeys.keyFor(feature, extra);
                BillingProductManager.getInstance().getProduct(featureId)
                        .onSuccess(new Task2.TaskHost() {
                            @Override
                            public void onPromise(Object o) {
                                onProduct((ProductItem) o);
                            }

                            public void onProduct(final ProductItem productInfo) {
                                // The dialog may have been closed while the product loaded; in
                                // that case nothing is updated.
                                if (dialog == null || !dialog.isShowing())
                                    return;
                                String da = productInfo.getPrice() + " " + productInfo.getCurrency();
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                dialog.setPositiveButtonText(a.getString(ResourceIds.action_buy) + " (" + da + ")");
                                dialog.addOnClickListener(new CommonDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(CommonDialog d, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            PurchaseActivity.launchWithUrls(a, productInfo.getSku(), productInfo.getSkuTitle(), null, null);
                                    }
                                });
                            }
                        }).onError(new Task2.TaskHost() {
                            @Override
                            public void onPromise(Object o) {
                                onProductError((Throwable) o);
                            }

                            // When the product cannot be fetched, the buy button is still enabled,
                            // but it opens the features section instead of starting a direct
                            // purchase.
                            public void onProductError(Throwable reason) {
                                reason.printStackTrace();
                                View noButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                if (noButton != null) {
                                    noButton.setEnabled(true);
                                }

                                dialog.addOnClickListener(new CommonDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(CommonDialog d, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            BillingProductActivity.showSection(a, "features");
                                    }
                                });
                            }
                        });
            }
        });

        // The caller's listener receives every click, and 5 on cancel, as in the points dialogs.
        if (listener != null) {
            dialog.addOnClickListener(new CommonDialog.ButtonClickListener() {
                @Override
                public void onClick(CommonDialog d, int w) {
                    listener.onClick(d, w);
                }
            });
            dialog.addOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    listener.onClick(dialog, 5);
                }
            });
        }
        return dialog;
    }

    /**
     * Adds a red, HTML-escaped "no ads" note and turns the button into a disabled "unavailable"
     * button; a timeout arrives here too, through notifyAdTimeout.
     */
    private static void onAdUnavailable(CommonDialog dialog, String message, FragmentActivity a, int button, Throwable error) {
        QcmMaker.getAnalytics().logEvent("no_ads_available");
        // The message is rebuilt from the base text passed in, so the note is not stacked on an
        // earlier one.
        dialog.setMessage(message + "<br/><br/><font color='red'>" + StringUtils.escapeHtml(a.getString(ResourceIds.no_ads_available)) + "</font>");
        dialog.setButtonText(button, a.getString(ResourceIds.action_unavailable));
        dialog.setButtonEnabled(button, false);
    }

    /**
     * Lists the fetched features: positive opens the features section, and any other button opens
     * the plans.
     */
    public static ItemListDialog createFeaturesSummaryDialog(final FragmentActivity a, List selection, List purchaseInfos) {

        final ItemListDialog iDialog = createItemListDialog(a, selection, purchaseInfos);

        iDialog.addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Example: 2 purchase infos and 5 selected items give the red ratio "2/5" and the
                // used-features hint; with no purchase infos only the buy hint is shown.
                int s = purchaseInfos != null ? purchaseInfos.size() : 0;
                int m = selection != null ? selection.size() : 0;
                String ratio = s + "/" + m;
                String requestType = "";
                if (s > 0) {
                    requestType += a.getString(ResourceIds.features_used_ratio, "<font color='red'>" + ratio + "</font>");
                    requestType += a.getString(ResourceIds.features_used_hint);
                }
                requestType = requestType + a.getString(ResourceIds.features_buy_hint);
                // Html.fromHtml renders the font tag, and the text replaces the message each time
                // the dialog is shown.
                iDialog.getMessageView().setText(Html.fromHtml(requestType));
            }
        });
        iDialog.setPositiveButtonText(a.getString(ResourceIds.action_buy_features));
        iDialog.setNeutralButtonText(a.getString(ResourceIds.action_go_premium));
        iDialog.applyWideLayout();
        iDialog.setStackedButtons(true);
        iDialog.addOnClickListener(new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog commonDialog, int w) {
                if (w == DialogInterface.BUTTON_POSITIVE)
                    BillingProductActivity.showSection(a, "features");
                else {
                    BillingProductActivity.showPlans(a);
                }
            }
        });

        return iDialog;
    }

    /**
     * Grants the loaded ad's reward only when the clicked button is the one the ad was loaded for.
     */
    private static void onRewardClick(int ADS_REWARD, FragmentActivity activity, AdManager.RewardInfo info, CommonDialog obs, int which) {
        if (which == ADS_REWARD)
            Monetizer.grantReward(activity, info);
    }

    /**
     * Item dialog whose purchase button shows a wait toast and launches the billing flow for the
     * item's SKU and SKU type.
     */
    public static CommonDialog createPurchaseItemDialog(final FragmentActivity activity, final SelectableItem selection) {
        final Runnable purchaseFunction = new Runnable() {
            @Override
            public void run() {
                CustomToast.fromResource(activity, ResourceIds.message_please_wait, Toast.LENGTH_LONG).show();
                BillingManager.getInstance().launchPurchaseFlow(activity, selection.getSku(), selection.getSkuType(), new BillingManager.PurchaseCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        handleBillingException((BillingManager.BillingException) error);
                    }

                    @Override
                    public void onStateChanged(int percent) {

                    }

                    @Override
                    public void onSuccess(Object result) {
                        handlePurchaseResult((BillingManager.PurchaseInfo) result);
                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }

                    public void handleBillingException(BillingManager.BillingException error) {

                    }

                    public void handlePurchaseResult(BillingManager.PurchaseInfo result) {

                    }
                });

            }
        };
        return createItemDialog(activity, selection, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog d, int w) {
                if (w == DialogInterface.BUTTON_POSITIVE)
                    purchaseFunction.run();
            }
        });
    }

    /**
     * Only a dialog that is still showing is touched. It enables the button, labels it with the
     * reward truncated to int (a value of 5.7 shows "+5"), and adds a listener that grants the
     * reward on that button.
     */
    private static void onAdReady(CommonDialog dialog, int button, FragmentActivity activity, AdManager.RewardInfo info) {
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(button).setEnabled(true);
            dialog.setButtonText(button, activity.getString(ResourceIds.action_watch_ad) + " (+" + (int) info.value + ")");
            dialog.addOnClickListener((d, w) -> onRewardClick(button, activity, info, d, w));
        }
    }

    /**
     * Built from the item's icon URI, title and description; TextUtils.isEmpty treats both null
     * and "" as empty, so the icon is hidden in either case.
     */
    public static CommonDialog createItemDialog(FragmentActivity activity, SelectableItem item, CommonDialog.ButtonClickListener listener) {
        CommonDialog dialog = Dialogs.createMessageDialogWithIconUri(activity, item.getIconUri(), item.getTitle(), item.getDescription(),
                new String[]{activity.getString(ResourceIds.action_purchase), activity.getString(ResourceIds.action_not_now)}, listener);
        if (TextUtils.isEmpty(item.getIconUri())) {
            dialog.setIconVisible(false);
        }
        return dialog;
    }

    /**
     * Turns TimeoutPromise's cancellation into a TimeoutException for the shared failure handler,
     * so a timeout is handled like any other ad failure.
     */
    private static void notifyAdTimeout(Task2.TaskHost failureHandler, Void unused) {
        failureHandler.onPromise(new TimeoutException("The ads service took too many time to provide a displayable ad."));
    }

    /**
     * Selectable list of purchasable features: tapping an item starts its purchase, and "go
     * premium" (positive) opens the plans. "Not now" is added only when there are more than two
     * items.
     */
    public static MultiSelectDialog createFeatureSelectionDialog(final FragmentActivity a, List<SelectableItem> purchaseInfos) {
        final MultiSelectDialog iDialog = MultiSelectDialog.newInstance(a, purchaseInfos, ResIdsBlockE.ic_features, a.getString(ResourceIds.select_features_title), a.getString(ResourceIds.select_features_message), null, null);
        iDialog.setButtonTextPair(a.getString(ResourceIds.action_go_premium), purchaseInfos.size() > 2 ? a.getString(ResourceIds.action_not_now) : null);
        iDialog.setContentWidth(a.getResources().getDimension(ResIdsBlockD.dialog_width_features));
        iDialog.applyWideLayout();
        iDialog.setHtmlEnabled(true);
        iDialog.setSelectable(true);
        iDialog.addOnClickListener((dialog, which) -> onFeaturesDialogClick(a, dialog, which));
        iDialog.setOnItemSelectedListener((selection, position) -> launchPurchaseFlow(a, iDialog, selection, position));
        return iDialog;

    }

    /**
     * ButtonSpec serves as a triple, with first holding the selection and third the purchase
     * infos; a count is shown when more than one purchase info is listed.
     */
    private static CommonDialog decodeFeaturesDialog(FragmentActivity a, ButtonSpec triple) {
        ItemListDialog dialog = createFeaturesSummaryDialog(a, (List) triple.first, (List) triple.third);
        if (((List) triple.third).size() > 1) {
            dialog.setShowCount(true);
        }
        return dialog;
    }

    /**
     * Overview of the user's premium state. With no trial info and no known licence, the message
     * says whether a trial is still available. Otherwise it gives the trial expiry date and the
     * last licence status in red, an unavailable-trial note when needed, and the premium message.
     * Buttons depend on suggestion mode and request blocking.
     */
    public static CommonDialog createPremiumOverview(final FragmentActivity a) {
        LicenceManager manager = LicenceManager.getInstance();
        TrialManager tm = TrialManager.getInstance();
        Subscription lastLicence = manager.getLastKnownLicence();
        String meg;
        boolean hasTrialInfo = tm.hasInfo();
        if (!hasTrialInfo && lastLicence == null) {
            // trialOver comes only from trial availability, not from any date.
            final boolean trialOver = !Monetizer.isTrialAvailable();
            meg = a.getString(trialOver ? ResourceIds.trial_expired_message : ResourceIds.trial_available_message);
            meg += "<br/><br/>" + a.getString(ResourceIds.premium_overview_hint);
        } else {
            meg = "";
            if (hasTrialInfo) {
                Date expir = new Date(tm.getExpirationTime());
                // The pattern gives a four-digit year, then month and day, separated by slashes.
                SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd");
                String expDate = s.format(expir);
                meg += a.getString(ResourceIds.trial_expires_on, expDate);
            }
            if (lastLicence != null) {
                String licenceDescription = BillingDialogs.getLicenseStatusText(a);
                if (!TextUtils.isEmpty(meg))
                    meg += "<br/><br/>";
                meg += "<font color=\"#D6423F\">" + licenceDescription + "</font>";
            }
            meg = meg + "<br/><br/>";
            if (!Monetizer.isTrialAvailable()) {
                meg += a.getString(ResourceIds.trial_not_available) + "<br/><br/>";
            }
            meg += a.getString(ResourceIds.premium_overview_message);
            if (Monetizer.isAdsEnabled())
                meg += " " + a.getString(ResourceIds.premium_ads_hint);
        }
        final String[] labels;
        CompletionCallback callback;
        // With requests blocked or feature-usage suggestions off there is a single "go premium"
        // button, and every choice opens the premium screen.
        if (Monetizer.isRequestBlocked() || !Monetizer.isSuggestionModeEnabled(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE)) {
            labels = new String[]{
                    a.getString(ResourceIds.action_go_premium)
            };
            callback = choice -> onOverviewClose(a, (Integer) choice);

        } else {
            labels = new String[]{
                    a.getString(ResourceIds.action_try_free),
                    a.getString(ResourceIds.action_go_premium),
            };
            // Two labels fill positive and negative: "try free" goes through onOverviewChoice, and
            // "go premium" opens the premium screen.
            callback = choice -> onOverviewChoice(a, (Integer) choice);


        }

        final CommonDialog dialog = MessageDialog.create(a, ResIdsBlockE.ic_points,
                a.getString(ResourceIds.premium_overview_title),
                meg,
                labels,
                callback);
        dialog.setContentWidth(a.getResources().getDimension(ResIdsBlockD.dialog_width_overview));
        // Links here use BillingDialogs' handler instead of createLinkClickHandler.
        dialog.setOnLinkClickListener(BillingDialogs.createLinkHandler(a, dialog));
        dialog.setHtmlEnabled(true);
        dialog.setStackedButtons(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        });
        return dialog;
    }

    /**
     * The products taken from spec.first are filtered by the exception's violations, and the icon
     * is hidden.
     */
    private static CommonDialog decodeValidationDialog(QuizValidator.ValidationException exception, FragmentActivity activity, ButtonSpec spec) {
        // setIconVisible returns the dialog, so its result is returned directly.
        CommonDialog dialog = createFeatureSelectionDialog(activity, collectFeatureProducts(exception, (List) spec.first));
        return dialog.setIconVisible(false);
    }

    public static CommonDialog createUnlockDialog(final FragmentActivity a, final QPackage qpackage, DialogClickListener onClick, String featureDescription, boolean cancelable) {
        // The package's URI string is passed as the label used by the export and get-standard
        // buttons, and featureDescription becomes the message's lead line.
        return buildPremiumUnlockDialog(a, qpackage != null ? qpackage.getUriString() : null, onClick, featureDescription, cancelable);
    }

    private static void onRewardDone(FragmentActivity a, CompletionCallback c, Task2.TaskResult r) {
        // After a reward, the points overview onboarding is shown if due, and then the task result
        // is forwarded.
        OnboardingManager.getInstance().showIfNeeded(a, "global", "premium_points_overview", false);
        if (c != null)
            c.onComplete(r);
    }

    /** The unlock dialog for the package being edited whose questionnaire is given (the editor's over-limit pack). */
    public static CommonDialog createPackUnlockDialog(FragmentActivity a, com.quasatro.core.entities.Questionnaire questionnaire, DialogClickListener onClick, String featureDescription, boolean cancelable) {
        // The package is used only when a is an EditorActivity and its questionnaire is the same
        // object as the one given (reference equality); otherwise no URI is passed and the export
        // options are left out.
        QPackage pack = a instanceof com.android.qmaker.creator.activities.EditorActivity ? ((com.android.qmaker.creator.activities.EditorActivity) a).getEditingFile() : null;
        return createUnlockDialog(a, pack != null && pack.getQuestionnaire() == questionnaire ? pack : null, onClick, featureDescription, cancelable);
    }

    public static CommonDialog createUnlockDialogForEditor(FragmentActivity a, DialogClickListener onClick, String featureDescription, boolean cancelable) {
        final Activity activity = a;
        // The open package is used when the activity is a PackageEditor, and no package otherwise.
        return createUnlockDialog(a, activity instanceof FragmentActivity && activity instanceof PackageEditor ? ((PackageEditor) activity).getQPackage() : null, onClick, featureDescription, cancelable);
    }

    private static void showEnjoyToast(final FragmentActivity a, CommonDialog dialog, int w) {
        // A fixed symbol is placed before the enjoy text and followed by an ellipsis.
        CustomToast.fromText(a, "\uD83D\uDE0E " + a.getString(ResourceIds.enjoy) + "...", Toast.LENGTH_LONG).show();
    }

    public static CommonDialog showPremiumRequired(FragmentActivity a, String featureDescription) {
        return showPremiumRequiredFor(a, featureDescription, null);
    }

    private static void completeOnDismiss(CompletionCallback callback, Task2.TaskResult r, DialogInterface obs) {
        // Dismiss adapter: completes the callback with the reward task result whenever the
        // thank-you dialog is closed.
        callback.onComplete(r);
    }

    public static CommonDialog showPremiumRequiredFor(FragmentActivity a, String featureDescription, @Nullable NullableParcelable extra) {
        return showPremiumRequiredWithDescription(a, featureDescription, extra, null);
    }

    private static void onRewardedAdResult(FragmentActivity a, CompletionCallback c, ProgressDialogFragment progress, Task2.TaskResult r) {
        // 255 marks a fully watched ad
        if (r.getState() == 255) {
            CompletionCallback rewardCallback = result -> onRewardDone(a, c, (Task2.TaskResult) result);
            Monetizer.applyRewardSettings(createRewardSettings());
            // The reward arrives as a Double, and null counts as 0. Example: 5.0 becomes 5 and
            // shows the thank-you dialog; 2.0 becomes 2 and completes at once.
            int reward = r.getValue() == null ? 0 : ((Double) r.getValue()).intValue();
            QcmMaker.getAnalytics().logPointsAwarded(reward, a);
            if (reward > 2) {
                String message = a.getString(ResourceIds.points_earned_message, reward) + "<br/><br/>";
                String info = "<font color='red'>" + a.getString(ResourceIds.note) + " : </font>";
                info += a.getString(ResourceIds.points_usage_hint);
                message = message + info;
                Dialogs.createMessageDialog(a, ResIdsBlockE.ic_success,
                                a.getString(ResourceIds.points_earned_title), message, new String[]{a.getString(ResourceIds.action_thanks)},
                                (dialog, which) -> showEnjoyToast(a, dialog, which)).applyWideLayout()
                        .setCloseOnTouchOutside(false)
                        .setStackedButtons(true)
                        .setOnDismissListener(di -> completeOnDismiss(rewardCallback, r, di));
            } else
                rewardCallback.onComplete(r);
            // The credit toast and a 45 ms vibration follow both branches.
            CustomToast.fromText(a, a.getString(ResourceIds.points_credited), Toast.LENGTH_LONG).show();
            ViewUtils.vibrate(a, 45L);
        } else if (c != null) {
            c.onComplete(r);
        }
        // Runs for every result state, so the progress fragment is removed even when no ad was
        // watched.
        if (progress.isAttached()) {
            progress.dismiss();
        }
    }

    public static CommonDialog showPremiumRequiredWithDescription(FragmentActivity a, String featureDescription, @Nullable NullableParcelable extra, String extraMessage) {
        // The first argument is passed on as the feature key and extraMessage as the description.
        return createPremiumRequiredDialog(a, featureDescription, extra, extraMessage, null);
    }

    private static void onPointsCostChoice(final FragmentActivity a, Integer choice) {
        // Only negative ("go premium") acts; positive reaches the reward listener added by
        // onAdReady.
        if (choice == DialogInterface.BUTTON_NEGATIVE)
            Monetizer.openPremiumScreen(a);
    }

    /**
     * In the new flow, the points unlock dialog is returned. Otherwise ads enabled with a non-null
     * feature gives the feature purchase dialog, and anything else gives the simple unlock dialog
     * with featureDescription.
     */
    public static CommonDialog createPremiumRequiredDialog(FragmentActivity a, String feature, @Nullable NullableParcelable extra, String featureDescription, String extraMessage) {
        if (Monetizer.isNewDialogFlow())
            return createPointsUnlockDialog(a, feature, extra, featureDescription, extraMessage);
        return Monetizer.isAdsEnabled() && feature != null ?
                buildFeaturePurchaseDialog(a, feature, extra, null, featureDescription, extraMessage) :
                buildSimpleUnlockDialog(a, featureDescription);
    }

    /**
     * On-show step of createNewInstanceDialog: sets 15sp text, disables the watch-ad button and
     * starts the ad wait with the base message.
     */
    private static void onPointsDialogShown(final CommonDialog purchaseDialog, final FragmentActivity a, final String msg, DialogInterface obs) {
        purchaseDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        purchaseDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        awaitPurchaseResult(purchaseDialog, a, msg, DialogInterface.BUTTON_POSITIVE);
    }

    public static CommonDialog showAdsPlanOffer(FragmentActivity a, CompletionCallback c, boolean againAllowed) {
        return createAdsPlanDialog(a, c, againAllowed, true);
    }

    private static void notifyCanceled(DialogClickListener clickListener, CommonDialog dialog, DialogInterface d) {
        // Cancel adapter that reports which = 5, the same cancel code used by the other points
        // dialogs.
        clickListener.onClick(dialog, 5);
    }

    /**
     * When feedbackNeeded is set and the device is offline, returns the offline dialog with OK and
     * an offline hint instead. Otherwise builds a ConfirmDialog with a terms checkbox and accept /
     * ask later / decline buttons, where ask later appears only when againAllowed;
     * handleRestoreChoice receives the choice.
     */
    public static CommonDialog createAdsPlanDialog(FragmentActivity a, final CompletionCallback c, final boolean againAllowed, boolean feedbackNeeded) {
        if (feedbackNeeded && !NetworkUtils.isOnline(a)) {
            return NetworkDialogs.showOfflineDialog(a)
                    .setPositiveButtonText(a.getString(ResourceIds.action_ok))
                    .setMessage(a.getString(ResourceIds.offline_message) + "\n\n" + a.getString(ResourceIds.offline_hint));
        } else {
            AdManager adManager = AdManager.getInstance();

            String message = a.getString(ResourceIds.ads_plan_intro) + " ";
            String infPlan;
            // An ads-only setup describes the rewarded plan. Otherwise the feature list is joined
            // with "; " and followed by the lowercased ads_plan_features_more text.
            if (Monetizer.hasAdsPlanOnly()) {
                message += a.getString(ResourceIds.ads_plan_rewarded);
                infPlan = a.getString(ResourceIds.ads_plan_rewarded_name);
            } else {
                message = message + IconUtils.join(a.getString(ResourceIds.ads_plan_features), "; ") + a.getString(ResourceIds.ads_plan_features_more).toLowerCase();
                infPlan = a.getString(ResourceIds.ads_plan_name);
            }
            message += "<br/><br/>";

            message += a.getString(ResourceIds.ads_plan_terms, infPlan);

            // The orange consent warning appears only while ads consent is missing.
            if (!adManager.hasConsent()) {
                message = message + "<br/><br/>";
                message += "<font color='#ffa726'>" + a.getString(ResourceIds.ads_consent_warning) + "</font>";
            }

            final String[] labels = new String[]{
                    a.getString(ResourceIds.action_accept),
                    againAllowed ? a.getString(ResourceIds.action_ask_later) : null,
                    a.getString(ResourceIds.action_decline)
            };

            String reason = a.getString(ResourceIds.ads_plan_title);


            ConfirmDialog d = ConfirmDialog.newInstance(a, ResIdsBlockE.ic_ads_plan, reason, message,
                    a.getString(ResourceIds.ads_plan_checkbox),
                    labels,
                    choice -> handleRestoreChoice(adManager, a, c, (Integer) choice));
            d.setOnCancelListener(di -> showHesitateToast(a, di));
            d.setHtmlEnabled(true).applyWideLayout()
                    .setDefaultButton(1)
                    .setStackedButtons(true);
            // The positive button is rebound on every show, so acceptance always requires the
            // terms checkbox.
            d.addOnShowListener(di -> bindPositiveClick(d, a, di));

            return d;
        }
    }

    private static void onContinueWithAdsClick(FragmentActivity a, CommonDialog d, int w) {
        // Only negative ("continue with ads") acts; it logs the request and opens the ads section.
        if (w == DialogInterface.BUTTON_NEGATIVE) {
            QcmMaker.getAnalytics().logActivityEvent("request_continue_with_ads", a);
            BillingProductActivity.showSection(a, "ads");
        }
    }

    public static CommonDialog showPointsNeeded(FragmentActivity activity, int forPointValue) {
        return createPointsNeededDialog(activity, forPointValue, null);
    }

    private static void onFeaturesDialogClick(FragmentActivity a, CommonDialog d, int w) {
        // Only positive ("go premium") opens the plans; "not now" closes without further action.
        if (w == DialogInterface.BUTTON_POSITIVE) {
            BillingProductActivity.showPlans(a);
        }
    }

    /**
     * Short-text variant of createPointsRequiredDialog, with the same buttons, the same on-show ad
     * wait and the same listener forwarding.
     */
    public static CommonDialog createPointsNeededDialog(final FragmentActivity a, final int pointCost, final DialogClickListener listener) {
        // Holds the current points balance, truncated to int.
        int currentCost = (int) PremiumPointManager.getInstance().getBalance();
        String msg = a.getString(ResourceIds.points_required_short) + "<br/><br/>" + a.getString(ResourceIds.points_cost_short, pointCost, currentCost) + "<br/><br/>" + a.getString(ResourceIds.premium_advantages);

        CommonDialog pointsDialog = MessageDialog.createNoIcon(a, a.getString(ResourceIds.points_title), msg, new String[]{a.getString(ResourceIds.action_watch_ad), a.getString(ResourceIds.action_go_premium)}, new CompletionCallback() {
            @Override
            public void onComplete(Object choice) {
                if ((Integer) choice == DialogInterface.BUTTON_NEGATIVE)
                    Monetizer.openPremiumScreen(a);
            }
        });
        pointsDialog.setHtmlEnabled(true);

        pointsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                pointsDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                pointsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                awaitPurchaseResult(pointsDialog, a, msg, DialogInterface.BUTTON_POSITIVE);
            }
        });

        if (listener != null) {
            pointsDialog.addOnClickListener(new CommonDialog.ButtonClickListener() {
                @Override
                public void onClick(CommonDialog d, int w) {
                    listener.onClick(d, w);
                }
            });
            pointsDialog.addOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onClick(pointsDialog, 5);
                }
            });
        }
        return pointsDialog;
    }

    /**
     * Click hook for callers. In buildPremiumUnlockDialog a true result stops the default
     * handling; the other dialogs ignore the result and report a cancel as which = 5.
     */
    public interface DialogClickListener {
        boolean onClick(CommonDialog dialog, int which);
    }

    /**
     * Outcomes passed to restoreTrial's callback: CANCELED from task cancellation, INITIALIZED
     * from the recovered dialog, FAILED from the error dialog's cancel, and the RESTORED_* values
     * from the trial dialog's buttons.
     */
    enum PurchaseOutcome {
        CANCELED,
        INITIALIZED,
        FAILED,
        RESTORED_TO_LIMITED,
        RESTORED_TO_CONTINUE,
        RESTORED_TO_CONTINUE_WITH_ADS,
        RESTORED_TO_SWITCH_TO_PREMIUM
    }

    // The names other screens call the dialogs above by.

    /** The rewarded-ad offer that lets a user without licence go on (see showAdsPlanOffer). */
    public static CommonDialog createPurchaseFlow(FragmentActivity a, CompletionCallback c, boolean againAllowed) {
        // Same dialog as showAdsPlanOffer, with the offline check turned on.
        return showAdsPlanOffer(a, c, againAllowed);
    }

    /** The premium features chosen on the products screen, with those already owned. */
    public static ItemListDialog newPlanSelectionDialog(FragmentActivity a, List selection, List ownedItems) {
        // ownedItems fills the purchase-info side of the summary, against the selection.
        return createFeaturesSummaryDialog(a, selection, ownedItems);
    }

    /** The ads plan: premium features unlocked by watching ads, interstitial rewards on. */
    public static Monetizer.RewardProfile buildAdsPlan() {
        // Starts from the current reward configuration and changes only interstitial reward
        // support, which it turns on.
        return new Monetizer.RewardProfile.Builder()
                .setAdsPlan(true)
                .setRewardConfiguration(Monetizer.getRewardConfiguration().toBuilder()
                        .setRewardForInterstitialAdsSupported(true)
                        .build())
                .build();
    }

    public static CommonDialog showUnlockDialog(FragmentActivity a, String feature, @Nullable NullableParcelable extra, int pointCost, int balance, DialogClickListener listener) {
        // Same selection as createFeatureUnlockDialogWithListener: the points dialog in the new
        // flow, the purchase dialog otherwise.
        return createFeatureUnlockDialogWithListener(a, feature, extra, pointCost, balance, listener);
    }

    /**
     * The simple unlock offer for a feature named by its key; the message shows the feature's title
     * (the answer check, which the feature list does not hold, is named from the resources).
     */
    public static CommonDialog showUnlockSimple(FragmentActivity a, String feature) {
        // The feature is looked up under the "feature_access_" prefix that collectFeatureProducts
        // also uses. When it is not found, only "answer_eval_type" gets a title from the
        // resources, and any other key gives a null label and so no lead line.
        ProductItem.ProductInfo info = BillingProductManager.getInstance().findFeature("feature_access_" + feature);
        return buildSimpleUnlockDialog(a, info != null ? info.title
                : "answer_eval_type".equals(feature) ? a.getString(com.quasatro.quizzer.core.R.string.title_answer_eval_type) : null);
    }

    public static Task2 createFeatureAccessDialog(FragmentActivity a, QuizValidator.ValidationException validation) {
        // Returns a promise of the filtered feature-selection dialog, not the dialog itself.
        return loadValidationFeaturesDialog(a, validation);
    }

    /** The dialog of the premium features a validation found (QuizValidator's error choice). */
    public static Task2 showErrors(FragmentActivity a, QuizValidator.ValidationException validation) {
        // Same call as createFeatureAccessDialog.
        return loadValidationFeaturesDialog(a, validation);
    }

    public static CommonDialog createPurchaseDialog(FragmentActivity a, SelectableItem selection) {
        // Gives the item dialog whose positive button launches the billing flow.
        return createPurchaseItemDialog(a, selection);
    }

    public static Task2 requestTrialInfo(FragmentActivity a, boolean checkTrialAvailability) {
        // The promise is already settled when it is returned (see showTrialInfo).
        return showTrialInfo(a, checkTrialAvailability);
    }

    /** Ads paused for an hour, for 10 points. */
    public static Task2 showAdsQuietnessDialog(FragmentActivity a) {
        // Uses 10 as both the failure dialog's cost and the hint's argument.
        return requestAdsQuietness(a);
    }

    /** The licence registered to this device, for 50 points. */
    public static Task2 showLifeCountDialog(FragmentActivity a) {
        // Uses 50 as both the failure dialog's cost and the hint's argument.
        return requestRegisteredLicence(a);
    }

    public static CommonDialog createPointsDialog(FragmentActivity a, PremiumOrchestrator.PremiumSession session) {
        // The balance shown is the current balance minus the session's change cost.
        return createSessionCostDialog(a, session);
    }

    /** The premium features to pick (see loadFeaturesDialog). */
    public static Task2 createPlanPicker(FragmentActivity a) {
        // The promise resolves with the summary dialog once the products are fetched.
        return loadFeaturesDialog(a);
    }

    public static CommonDialog createBonusDialog(FragmentActivity a) {
        // Gives the premium overview dialog.
        return createPremiumOverview(a);
    }

    public static CommonDialog createDialogWithMessage(FragmentActivity a, String feature, @Nullable NullableParcelable extra, String featureDescription) {
        // extraMessage is null, so nothing is appended to the message.
        return createPremiumRequiredDialog(a, feature, extra, featureDescription, null);
    }
}
