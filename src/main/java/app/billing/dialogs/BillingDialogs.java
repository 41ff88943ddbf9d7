/*
 * Builds the licence, trial, points and billing dialogs. Each dialog is chosen from a
 * Subscription's type and from flags read through Monetizer, LicenceManager, TrialManager and
 * PremiumPointManager. Entry points such as createDialogForCurrentOrDefault and
 * createDialogForLicense route to one builder per licence kind; each builder composes an HTML-ish
 * message string piece by piece and then wires button callbacks. The callbacks show how the label
 * arrays map to buttons: the first label is positive, the second negative and the third neutral.
 * The store check runs from checkStoreAndPurchase through handleCheckResult to either a licence
 * dialog or a prompt handled by RetryPurchaseListener or ActivationChoiceListener. The class keeps
 * no state of its own beyond the filter constant.
 */
package app.billing.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;

import app.dialogs.FileDialogs;
import app.dialogs.MessageDialog;

import app.exception.TypedArgumentException;

import app.promise.CompletionCallback;
import app.promise.Task2;

import resources.Dimens;
import resources.Drawables;
import resources.Ids;
import resources.Plurals;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialBootstrap;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.quasatro.core.utils.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import functions.SortOrder;

import utils.IconUtils;

import app.text.ClickableLinkMovement;
import text.EntityRef;

import subscription.SubscriptionChecks;

import network.NetworkUtils;

public abstract class BillingDialogs {
    /**
     * Accepts any non-null subscription whose type differs from Subscription.TYPE_TRIAL, and
     * rejects null and trial licences. The restore-licence link passes it to the store check, so a
     * restored trial ends in the no-licence prompt.
     */
    public static final SortOrder nonSubscriptionFilter = new SortOrder<Subscription>() {

        public boolean isNotTrial(Subscription subscription) {
            return subscription != null && !Objects.equals(Subscription.TYPE_TRIAL, subscription.type);
        }

        @Override
        public boolean apply(Subscription subscription) {
            return isNotTrial(subscription);
        }
    };

    /**
     * Hands the profile captured before the change back to Monetizer.setRewardProfile with false.
     * It clears the premium override only when rewarded-ad-only mode was off at capture time.
     */
    private static void resetRewardState(Monetizer.RewardConfiguration config, boolean isRewardAd) {
        Monetizer.setRewardProfile(config, false);
        if (!isRewardAd) {
            Monetizer.setPremiumOverride(false);
        }
    }

    /**
     * Adapter that lets the catchError handler run the restore step.
     */
    private static void runCallback(Runnable runnable, Throwable error) {
        runnable.run();
    }

    /**
     * Handles the continue and cancel buttons of the reward confirmation built in
     * createErrorDialog. The rewarded-ad-only flag and the current reward profile are read before
     * anything changes them, so resetRewardState can hand them back. On positive, it applies a
     * profile, sets the premium override and then runs the gated task. Any other button only shows
     * the declined toast.
     */
    private static void handleRewardError(Throwable error, Callable reward, Callable taskCallable, Context context, CommonDialog commonDialog, int which) {
        boolean isRewardAd = Monetizer.isRewardedAdOnly();
        Monetizer.RewardConfiguration config = Monetizer.getRewardProfile();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // restores the previous reward profile once the task is over
            Runnable runnable = () -> {
                resetRewardState(config, isRewardAd);
            };
            try {
                // createErrorDialog wires this handler only for a ValidationException, and this
                // cast relies on that.
                Monetizer.ValidationException ex = (Monetizer.ValidationException) error;
                Subscription subscription = (Subscription) ex.getValue(Subscription.class);

                Monetizer.RewardConfiguration rewardConfiguration = null;
                Bundle bundle;
                // A profile stored in the subscription's bundle under "rewardProfile" takes
                // precedence. A null subscription, a null bundle or an empty bundle falls through
                // to the reward callable.
                if (subscription != null && (bundle = subscription.toBundle()) != null && !bundle.isEmpty()) {
                    rewardConfiguration = bundle.get("rewardProfile", Monetizer.RewardConfiguration.class);
                }
                // The reward callable supplies the fallback profile. If this call throws, control
                // goes to the catch below, which still runs the restore step.
                if (rewardConfiguration == null) rewardConfiguration = (Monetizer.RewardConfiguration) reward.call();
                Monetizer.applyRewardProfile(rewardConfiguration);
                Monetizer.setPremiumOverride(true);

                Task2 task2 = null;
                // With no task callable, or one that returns null, there is nothing to wait for,
                // so the restore step runs at once. Otherwise the restore step is attached to the
                // task's error path.
                if (taskCallable != null) task2 = (Task2) taskCallable.call();
                if (task2 == null) runnable.run();
                else task2.catchError(throwable -> {
                    runCallback(runnable, (Throwable) throwable);
                });
            } catch (Exception exception) {
                // Any failure above (the cast, either callable, or applying the profile) still
                // runs the restore step.
                exception.printStackTrace();
                runnable.run();
            }
        } else {
            ToastUtils.makeToastFromResource(context, ResourceIds.rewardDeclinedToast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from the credits dialog's show listener. It sets the message to 13.5sp, disables the
     * positive button and hands the dialog to PremiumDialogs.awaitPurchaseResult together with the
     * message and the positive button id.
     */
    private static void styleDialogAndRefresh(CommonDialog commonDialog, FragmentActivity activity, String message, DialogInterface dialogInterface) {
        commonDialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        commonDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        PremiumDialogs.awaitPurchaseResult(commonDialog, activity, message, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reopens the licence status dialog after the trial-info failure dialog closes.
     */
    private static void showLicenseDialogAgain(FragmentActivity activity) {
        createLicenseStatusDialog(activity);
    }

    private static void dismissAndRun(Runnable runnable, DialogInterface dialogInterface) {
        runnable.run();
    }

    /**
     * Builds the dismiss dialog from FileDialogs; when it is dismissed, the user is taken back to
     * the licence status dialog.
     */
    private static void showErrorDialog(FragmentActivity activity, Throwable error) {
        Runnable action = () -> showLicenseDialogAgain(activity);
        FileDialogs.buildDismissDialog(activity)
                .addDismissListener(dialog -> {
                    dismissAndRun(action, dialog);
                });
    }

    /**
     * Callback for the three-button licence status dialog. Positive (try free) calls
     * PremiumDialogs.requestTrialInfo and reports a failure through showErrorDialog. Any other
     * button value opens the billing screen.
     */
    private static void handleRewardAfterPurchase(final FragmentActivity activity, Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PremiumDialogs.requestTrialInfo(activity, false)
                    .catchError(error -> {
                        showErrorDialog(activity, (Throwable) error);
                    });
        } else {
            Monetizer.openBillingScreen(activity);
        }
    }

    /**
     * Callback for the two-button licence status dialog. Only the positive (buy) button acts, and
     * it opens the billing screen.
     */
    private static void handleRewardResult(final FragmentActivity activity, Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Monetizer.openBillingScreen(activity);
        }
    }

    /**
     * Dismiss handler for a licence found by the store check. It passes that licence to the
     * caller's callback when one was given.
     */
    private static void notifyCompletion(CompletionCallback callback, Subscription subscription, DialogInterface dialog) {
        if (callback != null) callback.onComplete(subscription);
    }

    /**
     * Checks run in order: the "rewarded" type, then lifetime, then "subs", then "consumable";
     * anything else gets the unsupported dialog. Because of this order, a rewarded subscription
     * that also reports lifetime gets the rewarded dialog. Orientation is locked on whichever
     * dialog is built.
     */
    public static CommonDialog createDialogForProduct(final FragmentActivity activity, Subscription subscription) {
        CommonDialog dlg;
        if ("rewarded".equals(subscription.type))
            dlg = createRewardedPurchaseDialog(activity, subscription);
        else if (((subscription.isLifetime())))
            dlg = createLifetimeDialog(activity, subscription);
        else if ("subs".equals(subscription.type))
            dlg = createSubscriptionDialog(activity, subscription);
        else if ("consumable".equals(subscription.type))
            dlg = createConsumableDialog(activity, subscription);
        else dlg = createNotSupportedDialog(activity, subscription);
        if (dlg != null) dlg.setLockOrientation(true);
        return dlg;
    }


    /**
     * Without a LicenceManager instance, this returns the default dialog. Otherwise it passes the
     * current licence, which may be null, to createDialogForLicense, and that method also maps
     * null to the default dialog.
     */
    public static CommonDialog createDialogForCurrentLicense(final FragmentActivity activity) {
        LicenceManager licence = LicenceManager.getInstance();
        if (licence == null) return createDefaultDialog(activity);
        return createDialogForLicense(activity, licence.getCurrentLicence());
    }


    /**
     * Prefers Monetizer's active licence, then the current licence from TrialBootstrap's billing.
     * When both are null, createDialogForLicense shows the default dialog.
     */
    public static CommonDialog createDialogForCurrentOrDefault(final FragmentActivity activity) {
        Subscription subscription = Monetizer.getActiveLicence();

        if (subscription == null) {
            subscription = TrialBootstrap.getBilling().getCurrentLicence();
        }

        return createDialogForLicense(activity, subscription);
    }


    /**
     * Null gives the default dialog and type "trial" gives the trial dialog. Every other type goes
     * through createDialogForProduct.
     */
    public static CommonDialog createDialogForLicense(final FragmentActivity activity, final Subscription subscription) {
        if (subscription == null)
            return createDefaultDialog(activity);

        if ("trial".equals(subscription.type))
            return createTrialDialog(activity, subscription);
        else
            return createDialogForProduct(activity, subscription);
    }
    /**
     * Returns null, with no dialog, when the activity or the subscription is null. Each of the
     * three branches opens a colored font span: trial status, grace-period text (which also swaps
     * the title), or remaining time.
     */
    public static CommonDialog createRenewalDialog(final FragmentActivity activity, Subscription subscription) {
        if(activity == null || subscription == null)
            return null;
        String title = activity.getString(ResourceIds.licenceInfoTitle);
        String md;
        if("trial".equals(subscription.type)) {
            md = "<font color=\"#D6423F\">" + describeLicenseStatus(activity, subscription);
        }
        else if(subscription.isInGrace()) {
            title = activity.getString(ResourceIds.gracePeriodTitle);
            md = "<font color=\"#D6423F\">" + activity.getString(ResourceIds.gracePeriodMessage);
        } else {
            md = "<font color=\"#D6423F\">" + describeRemainingTime(activity, subscription);
        }
        // Closes the span opened in whichever branch ran, before the footer note is appended.
        md += "</font>";
        md += "<br/><br/>"+activity.getString(ResourceIds.licenceFooterNote);
        // PurchaseInfoClickListener handles the buttons. Manage is the positive button and leads
        // to the licence dialog, after an onboarding step if one is shown.
        CommonDialog commonDialog=Dialogs.createMessageDialog(activity, Drawables.iconInfo, title, md,new String[]{activity.getString(ResourceIds.buttonManage), activity.getString(ResourceIds.buttonClose)}, new PurchaseInfoClickListener(activity, subscription));
        commonDialog.enableLinks();
        // The dialog is not cancelable, so the user must press Manage or Close. The screen stays
        // on and orientation stays locked while it is up.
        commonDialog.setCancelable(false);
        commonDialog.setKeepScreenOn(true);
        commonDialog.setLockOrientation(true);
        return commonDialog;
    }
    /**
     * The status comes from describeSubscriptionStatus and is placed in a colored span, followed
     * by the info message and the footer. Manage runs the onboarding-or-default flow, Upgrade
     * opens BillingProductActivity, and Close has no action.
     */
    public static CommonDialog createInfoDialog(final FragmentActivity activity, Subscription subscription) {

        String md="<font color=\"#D6423F\">"+describeSubscriptionStatus(activity, subscription)+"</font>";
        md+="<br/><br/>";
        md+=activity.getString(ResourceIds.licenceInfoMessage);
        // The ad-free suffix is added only when all of these hold: the interstitial suggestion is
        // active, no-ads has not been requested, and the last known licence is either in grace or
        // has reward mode both enabled and available.
        if(Monetizer.isInterstitialSuggestionActive()) {
            Subscription last = LicenceManager.getInstance().getLastKnownLicence();
            if(!Monetizer.isNoAdsRequested() && (SubscriptionChecks.isInGrace(last) || (Monetizer.isRewardModeEnabled() && Monetizer.isRewardModeAvailable()))) {
                // The regex replaces only a period at the very end of md, so "…message." becomes
                // "…message <suffix>."; if md does not end with a period, nothing changes. This
                // must run before the footer is appended, because afterwards the final period
                // would belong to the footer.
                md = md.replaceFirst("\\.$", " "+activity.getString(ResourceIds.adFreeSuffix).toLowerCase()+".");
            }
        }
        md+="<br/><br/>";
        md+=activity.getString(ResourceIds.licenceFooterNote);
        CommonDialog commonDialog=Dialogs.createMessageDialog(activity, Drawables.iconInfo, activity.getString(ResourceIds.licenceInfoTitle), md,new String[]{activity.getString(ResourceIds.buttonManage), activity.getString(ResourceIds.buttonUpgrade), activity.getString(ResourceIds.buttonClose)}, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog dialog, int which) {

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // the default dialog is shown right away when no onboarding step is displayed
                    if(!OnboardingManager.getInstance()
                            .showIfNeeded(activity, "home", "drawer_menu_item_info", false, Ids.licenceMenuItem,activity.getString(ResourceIds.onboardingLicenceTitle),activity.getString(ResourceIds.onboardingLicenceMessage),new Runnable(){
                                @Override
                                public void run(){
                                    createDefaultDialog(activity);
                                }
                            })) {
                        createDefaultDialog(activity);
                    }
                }else if(which == DialogInterface.BUTTON_NEGATIVE) {
                    // Negative carries the Upgrade label, which is second in the array.
                    BillingProductActivity.start(activity);
                }
            }
        });
        commonDialog.enableLinks();
        commonDialog.setCancelable(false);
        commonDialog.setKeepScreenOn(true);
        commonDialog.setLockOrientation(true);
        return commonDialog;
    }

    /**
     * Shows a fixed lifetime-licence message with a single OK button and no callback, then passes
     * the dialog to decorateRewardDialog.
     */
    private static CommonDialog createLifetimeDialog(final FragmentActivity activity, Subscription subscription) {
        int icon = Drawables.iconValid;
        String title = activity.getString(ResourceIds.lifetimeLicenceTitle);
        String message = activity.getString(ResourceIds.lifetimeLicenceMessage);
        CommonDialog dlg = MessageDialog.showDialogWithButtons(activity, icon, title, message, new String[]{activity.getString(ResourceIds.buttonOk)}, null);
        decorateRewardDialog(activity, dlg, subscription);
        return dlg;
    }

    /**
     * The points dialog is used only when the points system is active and premium points are
     * enabled. Otherwise the licence status dialog is shown.
     */
    public static CommonDialog createDefaultDialog(final FragmentActivity activity) {
        if (Monetizer.isPointsSystemActive() && Monetizer.isPremiumPointsEnabled()) {
            return createCreditsDialog(activity);
        }
        return createLicenseStatusDialog(activity);
    }

    /**
     * Points dialog with both the reward options and the restore-licence link turned on.
     */
    public static CommonDialog createCreditsDialog(final FragmentActivity activity) {
        return createCreditsDialogDetailed(activity, true, true);
    }

    public static CommonDialog createCreditsDialogDetailed(final FragmentActivity activity, final boolean showRewards, boolean suggestionDecorated) {
        // True unless Monetizer's premium override is set. It decides whether watching ads is
        // offered and what the neutral button does.
        final boolean hasAds = !Monetizer.isPremiumOverride();
        // The balance is cast to int and clamped at 0, so a negative balance shows as 0 points
        // with the no-points title.
        int pts = (int) PremiumPointManager.getInstance().getBalance();
        pts = pts >= 0 ? pts : 0;
        String md = activity.getString(ResourceIds.pointsBalanceMessage, activity.getResources().getQuantityString(Plurals.points, pts, pts).toLowerCase());
        // The literal 50 is passed to both this text and the watch-ads label, so the two show the
        // same figure.
        if (hasAds && showRewards)
            md += "\n\n" + activity.getString(ResourceIds.rewardedAdsInfo, 50);
        // Entity references are resolved before the restore link is appended, so the link markup
        // never passes through EntityRef.resolve.
        md = EntityRef.resolve(md);
        md += suggestionDecorated ? "<br/><br/>" + activity.getString(ResourceIds.restoreLicenceLink) : "";
        final String message = md;
        // For example, a balance of 12 gives the points title followed by "  (12pts)", while 0
        // gives the no-points title.
        String title = ((pts > 0) ? activity.getString(ResourceIds.premiumPoints) + "  (" + pts + "pts)" : activity.getString(ResourceIds.noPointsTitle));
        final List<String> choices = new ArrayList<>();
        choices.add(activity.getString(ResourceIds.buttonEarnPoints));
        choices.add(activity.getString(ResourceIds.buttonBuy));
        // The third label depends on the ad state. When ads show and rewards are wanted, it is
        // watch-ads. With no ads in rewarded-ad-only mode, it is a request or remove-ads label,
        // added if there is no billing manager, "request_no_ads" is not purchased, or a no-ads
        // request is allowed. Otherwise the dialog has two buttons.
        if (hasAds) {
            if (showRewards)
                choices.add(activity.getString(ResourceIds.buttonWatchAds, 50));
        } else if (Monetizer.isRewardedAdOnly()) {
            BillingManager mgr = TrialBootstrap.getServices();
            boolean adsRemovalRequested = Monetizer.isNoAdsRequestAllowed();
            if (mgr == null || !mgr.isInAppPurchased("request_no_ads") || adsRemovalRequested) {
                choices.add(activity.getString(adsRemovalRequested ? ResourceIds.buttonRequestNoAds : ResourceIds.buttonRemoveAds));
            }
        }

        CommonDialog promptDlg = MessageDialog.showDialogWithButtons(activity, Drawables.iconPoints, title,
                md, choices.toArray(new String[choices.size()]),
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // Negative (buy) opens billing. Neutral acts only when showRewards is set:
                        // it opens the life-count dialog when ads show and a rewarded ad
                        // otherwise. The positive button is left to awaitPurchaseResult, which
                        // styleDialogAndRefresh calls.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Monetizer.openBillingScreen(activity);
                        } else if (which == DialogInterface.BUTTON_NEUTRAL && showRewards) {
                            if (hasAds) PremiumDialogs.showLifeCountDialog(activity);
                            else Monetizer.showRewardedAd();
                        }
                    }
                });
        promptDlg.setButtonTextSize(TypedValue.COMPLEX_UNIT_SP, activity.getResources().getDimension(Dimens.dialogButtonTextSize));
        promptDlg.setIconPadding(activity.getResources().getDimensionPixelSize(Dimens.dialogIconPadding));
        promptDlg.setIconSize(activity.getResources().getDimensionPixelSize(Dimens.dialogIconSize));
        promptDlg.setLockOrientation(true);
        // Links in the message, including the restore link, are routed through createLinkHandler.
        promptDlg.setLinkListener(createLinkHandler(activity, promptDlg));
        // The styling step runs each time the dialog is shown.
        promptDlg.addShowListener(dialog -> {
            styleDialogAndRefresh(promptDlg, activity, message, dialog);
        });
        return promptDlg;
    }


    public static CommonDialog createLicenseStatusDialog(final FragmentActivity activity) {
        LicenceManager lm = LicenceManager.getInstance();
        TrialManager trialManager = TrialManager.getInstance();
        final Subscription subscription = lm.getLastKnownLicence();
        boolean displayReward = false;
        String md;
        // With neither trial info nor a last known licence, only the no-licence text is used. The
        // variant that mentions the free trial is picked while Monetizer reports the trial as
        // unconsumed.
        if (!trialManager.hasInfo() && subscription == null) {
            boolean hasFreeTrial = !Monetizer.isTrialConsumed();
            md = activity.getString(hasFreeTrial ? ResourceIds.noLicenceWithTrialMessage : ResourceIds.noLicenceMessage) + "<br/><br/>" + activity.getString(ResourceIds.noLicenceHint);
        } else {
            md = "";
            if (trialManager.hasInfo()) {
                // The trial end date is formatted as yyyy/MM/dd from TrialManager's expiration
                // time.
                Date exp = new Date(trialManager.getExpirationTime());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                String expStr = dateFormat.format(exp);
                md += activity.getString(ResourceIds.trialEndDateMessage, expStr);
            }
            if (subscription != null) {
                String status = getLicenseStatusText(activity);
                if (!TextUtils.isEmpty(status)) {
                    // The separator is added only if the trial line was written, so the message
                    // never starts with blank lines.
                    md += (TextUtils.isEmpty(md) ? "" : "<br/><br/>") + "<font color=\"#D6423F\">" + status + "</font>";
                }
            }
            // Hints follow: the free trial (only while it is unconsumed), purchase, and support
            // when Monetizer asks for it.
            md += "<br/><br/>";
            if (!Monetizer.isTrialConsumed()) {
                md += activity.getString(ResourceIds.freeTrialHint) + "<br/><br/>";
            }
            md += activity.getString(ResourceIds.purchaseHint);

            if (Monetizer.shouldShowSupportNote()) {
                md += " " + activity.getString(ResourceIds.supportHint);
            }
        }
        // Every branch ends with the restore-licence link, which createLinkHandler turns into a
        // store check.
        md += "<br/><br/>" + activity.getString(ResourceIds.restoreLicenceLink);
        CompletionCallback callback;
        final String[] choices;
        // Three buttons (try free, buy, close) appear only when suggestions are not disabled and
        // the request-on-feature-usage mode is on. displayReward then forces stacked buttons.
        // Otherwise the dialog offers only buy and close.
        if (!Monetizer.isSuggestionDisabled() && Monetizer.isSuggestionModeEnabled(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE)) {
            choices = new String[]{activity.getString(ResourceIds.buttonTryFree), activity.getString(ResourceIds.buttonBuy), activity.getString(ResourceIds.buttonClose)};
            displayReward = true;
            callback = (CompletionCallback<Integer>) which -> {
                handleRewardAfterPurchase(activity, which);
            };
        } else {
            choices = new String[]{activity.getString(ResourceIds.buttonBuy), activity.getString(ResourceIds.buttonClose)};

            callback = (CompletionCallback<Integer>) which -> {
                handleRewardResult(activity, which);
            };
        }

        CommonDialog dialog = MessageDialog.showDialogWithButtons(activity, Drawables.iconLicence,
                activity.getString(ResourceIds.licenceStatusTitle), md, choices,
                callback);
        dialog.setLinkListener(createLinkHandler(activity, dialog));
        dialog.setLockOrientation(true);
        if (displayReward) dialog.setForceStackButtons(true);
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dg) {
                // The 15sp message size is applied each time the dialog is shown.
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        });
        return dialog;
    }

    /**
     * The choices array decides which of up to three buttons carry a label, and a null entry
     * leaves that slot without one.
     */
    private static CommonDialog createRewardedPurchaseDialog(final FragmentActivity activity, Subscription subscription) {
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy/MM/dd");
        Date creationDate = new Date(subscription.createdAt);
        String creationStr = sformat.format(creationDate);
        GregorianCalendar expCal = new GregorianCalendar();
        expCal.setTime(subscription.getExpiresAt());
        final boolean showRequestNoAds, showTrialReward;
        boolean isInGrace = SubscriptionChecks.isInGrace(subscription);

        boolean isTrial = SubscriptionChecks.isTrial(subscription);
        showTrialReward = isTrial && Monetizer.isTrialRewardEnabled();
        final String[] choices;
        // In grace or under premium override, with the no-ads feature on, all three labels appear
        // and neutral reads request-no-ads or remove-ads. showRequestNoAds stays false here, so
        // pressing neutral plays a rewarded ad.
        if ((isInGrace || Monetizer.isPremiumOverride()) && Monetizer.isNoAdsFeatureEnabled()) {
            choices = new String[]{activity.getString(ResourceIds.buttonEarnPoints), activity.getString(ResourceIds.buttonBuy), activity.getString(Monetizer.isNoAdsRequestAllowed() ? ResourceIds.buttonRequestNoAds : ResourceIds.buttonRemoveAds)};
            showRequestNoAds = false;
        } else if (Monetizer.isAdFreeSuggestionEnabled() || Monetizer.isPremiumPointsEnabled()) {
            // Request-no-ads applies when the licence is a trial or not in grace, and Monetizer
            // allows the request. The value drives both the third label and what the neutral click
            // does.
            final boolean allowRequestNoAds = showRequestNoAds = (SubscriptionChecks.isTrial(subscription) || !SubscriptionChecks.isInGrace(subscription)) && Monetizer.isNoAdsRequestAllowed();
            if(Monetizer.isPremiumPointsEnabled()) {
                choices = new String[]{activity.getString(ResourceIds.buttonEarnPoints),
                        activity.getString(ResourceIds.buttonBuy),
                        allowRequestNoAds?activity.getString(ResourceIds.buttonRequestNoAds):null};
            }else {
                choices = new String[]{null,
                        activity.getString(ResourceIds.buttonBuy),
                        null};
            }
        } else {
            // With neither suggestion nor points, only the buy label is set.
            choices = new String[]{null, activity.getString(ResourceIds.buttonBuy), null};
            showRequestNoAds = false;
        }
        // Both strings use a 23-hour cutoff. duration is the time left before expiry in short form
        // (getRemainingMillis). remaining is the licence's total length in long form
        // (getDurationMillis).
        final String duration = formatRenewalTime(activity, subscription, 23);
        final String remaining = formatRemaining(activity, subscription, 23);
        String md;
        long hours = subscription.getDuration(TimeUnit.HOURS);
        // A licence that lasts 23 or 24 hours counts as one day and gets the day message without
        // its length. A 72-hour licence, for example, uses the general message with remaining
        // filled in.
        if (hours == 24 || hours == 23) {
            md = activity.getString(ResourceIds.rewardedDayLicenceMessage, creationStr, duration);
        } else {
            md = activity.getString(ResourceIds.rewardedLicenceMessage, remaining, creationStr, duration);
        }
        // With points enabled, the first button always reads earn-points and replaces any null
        // left above. The balance hint is skipped when a trial reward will be shown instead.
        if(Monetizer.isPremiumPointsEnabled()) {
            if (!showTrialReward) {
                int pts = (int) PremiumPointManager.getInstance().getBalance();
                pts = pts >= 0 ? pts : 0;
                md += "\n\n" + activity.getString(ResourceIds.pointsBalanceHint, pts);
            }
            choices[0] = activity.getString(ResourceIds.buttonEarnPoints);
        }
        final MessageDialog dialog = MessageDialog.showDialogWithButtons(activity, Drawables.iconRewarded,
                activity.getString(ResourceIds.rewardedLicenceTitle), md,
                choices,
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // Negative (buy) opens billing. Neutral shows RemoveAdsBottomSheet when
                        // request-no-ads applies, and a rewarded ad otherwise.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Monetizer.openBillingScreen(activity);
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            if (showRequestNoAds) {
                                RemoveAdsBottomSheet.showRemoveAds(activity).setVisibleOptions(5);
                            } else {
                                Monetizer.showRewardedAd();
                            }
                        }
                    }
                });
        dialog.setMessageTextSize(activity.getResources().getDimension(Dimens.messageTextSize));
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        // The message is rebuilt as HTML: newlines become <br/> and the no-ads info is appended in
        // a red span, with the points contribution added for a trial reward. A smaller text size
        // and clickable links follow.
        if (showRequestNoAds) {
            String info = (isTrial ? activity.getString(ResourceIds.noAdsTrialInfo) : activity.getString(ResourceIds.noAdsInfo)) + " " + activity.getString(ResourceIds.noAdsRequestInfo);
            if (showTrialReward) {
                int pts = (int) PremiumPointManager.getInstance().getBalance();
                if (pts >= 0) {
                    // Balances of 0 or 1 use the singular label and anything above 1 the plural. A
                    // balance of 3, for example, gives "3 " plus the lowercased plural label,
                    // underlined inside the contribution text.
                    String ptsStr = pts + " " + activity.getString(pts > 1 ? ResourceIds.premiumPoints : ResourceIds.premiumPoint).toLowerCase();
                    String reward_contrib = activity.getString(ResourceIds.pointsContribution, "<u>" + ptsStr + "</u>") + ". ";
                    info += reward_contrib;
                }
            }
            md = md.replace("\n", "<br/>") + "<br/><br><font color=red>" + info + "</font>";
            dialog.setMessage(md);
            dialog.setMessageTextSize(activity.getResources().getDimension(Dimens.messageTextSizeSmall));
            dialog.enableLinks();
        }
        decorateDialog(activity, dialog, subscription);
        // Only with points enabled or a trial licence is the positive button tied to the pending
        // reward.
        if (Monetizer.isPremiumPointsEnabled() || isTrial) {
            dialog.addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dg) {
                    // the positive button stays disabled until a reward is available
                    View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positive != null) positive.setEnabled(false);
                    Monetizer.getPendingReward().then(new Task2.TaskHost<AdManager.RewardInfo>() {
                        public void handleReward(AdManager.RewardInfo reward) {
                            // The promise can resolve after the dialog has gone, so the buttons
                            // are touched only while the dialog is still shown.
                            if (dialog != null && dialog.isShown()) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                dialog.setPositiveButtonVisible(true);
                                // The reward value is cast to int, so a value of 10.0 gives the
                                // earn-points label followed by " (+10)".
                                dialog.setPositiveButtonText(activity.getString(ResourceIds.buttonEarnPoints) + " (+" + (int) reward.value + ")");
                                // This listener claims that specific reward when positive is
                                // pressed, alongside the completion callback the dialog already
                                // has.
                                dialog.addButtonListener(new CommonDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(CommonDialog dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Monetizer.claimReward(activity, reward);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPromise(AdManager.RewardInfo object) {
                            handleReward(object);
                        }
                    });
                }
            });

        }
        return dialog;
    }

    private static CommonDialog createConsumableDialog(final FragmentActivity activity, Subscription subscription) {

        Date creationDate = new Date(subscription.createdAt);
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy/MM/dd");
        String creationStr = sformat.format(creationDate);
        Date exp = subscription.getExpiresAt();
        String expirationStr = sformat.format(exp);
        String title;
        // Whole days remaining decide the layout. Below one day, the same variable is reused to
        // hold hours.
        int remaining = (int) subscription.getRemaining(TimeUnit.DAYS);
        title = remaining > 3 ? activity.getString(ResourceIds.consumableLicenceTitle) : activity.getString(ResourceIds.consumableLicenceTitle);
        String remainTime = formatRemaining(activity, subscription, 21);
        String md = activity.getString(ResourceIds.consumableLicenceMessage, remainTime, creationStr, expirationStr);
        // Below a day, 12 hours or less reads as expiring soon, then "today" above 5 hours, an
        // hours-left count for 1 to 5, and the imminent text at 0 or below. More than 12 hours
        // reads as expiring within a day. At one day or more, the count shown is days plus one, so
        // 2 days shows 3.
        if (remaining < 1) {
            remaining = (int) subscription.getRemaining(TimeUnit.HOURS);
            md += "<font color=\"#D6423F\">";
            if (remaining <= 12) {
                md += "<br/><br/>" + activity.getString(ResourceIds.expiresSoon);
                if (remaining > 5) md += ", " + activity.getString(ResourceIds.expiresToday);
                else
                    md += ", " + (remaining > 0 ? activity.getResources().getQuantityString(Plurals.hoursLeft, remaining, remaining) : activity.getString(ResourceIds.expiresImminently));
            } else {
                md += "<br/><br/>" + activity.getString(ResourceIds.expiresWithinDay);
            }
            md += "</font>";
        } else {
            md += "<br/><br/><font color=\"#48a459\">" + activity.getString(ResourceIds.daysRemaining, remaining + 1) + "</font>";
        }
        // Read again in days because the branch above may have overwritten remaining with hours,
        // and both the renew hint and the icon need days.
        remaining = (int) subscription.getRemaining(TimeUnit.DAYS);
        // The renew hint appears within 10 days. The icon is valid above 3 days and a warning
        // otherwise.
        if (remaining <= 10) {
            md += "<br/><br/>" +
                    activity.getString(ResourceIds.consumableRenewHint);
        }

        int icon = remaining > 3 ? Drawables.iconValid : Drawables.iconWarning;
        CommonDialog d = MessageDialog.showDialogWithButtons(activity, icon, title, md, new String[]{activity.getString(ResourceIds.buttonOk)}, null).enableLinks();
        decorateRewardDialog(activity, d, subscription);
        return d;
    }

    private static CommonDialog createSubscriptionDialog(final FragmentActivity activity, final Subscription subscription) {
        Date creationDate = new Date(subscription.createdAt);
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy/MM/dd");
        String creationStr = sformat.format(creationDate);
        String expirationStr = sformat.format(subscription.getExpiresAt());
        // An ISO period of P1Y marks a yearly plan. Upgrading is offered only for non-yearly,
        // auto-renewing plans when Monetizer has upgrades enabled.
        final boolean yearlySub = subscription.hasPeriod("P1Y");
        final boolean canUpgrade = Monetizer.isUpgradeEnabled() && !yearlySub && subscription.autoRenewal;
        long remaining = subscription.getRemaining(TimeUnit.DAYS);
        String title = activity.getString(yearlySub ? ResourceIds.yearlySubscriptionTitle : ResourceIds.subscriptionTitle);
        String md = activity.getString(ResourceIds.subscriptionMessage,
                describeLicenseStatusPeriod(activity, subscription).toLowerCase(),
                creationStr,
                describeRenewalLabel(activity, subscription));
        boolean expired = false;
        // Only non-renewing subscriptions get a warning: the grace message after three or more
        // days in grace, otherwise the end date. The expired flag only suppresses the end-date
        // line.
        if (!subscription.autoRenewal) {
            if (subscription.isInGrace() && subscription.getGraceElapsed(TimeUnit.DAYS) >= 3) {
                md += "<br/><br/><font color=\"#D6423F\">" + activity.getString(ResourceIds.gracePeriodMessage) + "</font>";
                expired = true;
            }
            if (!expired) {
                md += "<br/><br/><font color=\"#D6423F\">" + activity.getString(ResourceIds.subscriptionEndsMessage, expirationStr) + "</font>";
            }
        }

        md += "<br/><br/>" + activity.getString(ResourceIds.subscriptionManageHint);
        // The icon is valid when more than 3 days remain or the plan renews itself, and a warning
        // otherwise.
        final int icon = (remaining > 3 || subscription.autoRenewal) ? Drawables.iconValid : Drawables.iconWarning;
        CommonDialog d = MessageDialog.showDialogWithButtons(activity, icon, title, md, new String[]{activity.getString(ResourceIds.buttonManage), activity.getString(canUpgrade ? ResourceIds.buttonUpgradePlan : ResourceIds.buttonClose)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer choice) {
                // Manage (positive) opens the store's subscription page for this SKU. The second
                // button has no action here.
                if (choice == DialogInterface.BUTTON_POSITIVE) {
                    BillingManager.getInstance().openSubscriptions(subscription.sku);
                }
            }
        }).enableLinks();
        return d;
    }

    public static CommonDialog createTrialInfoDialog(final FragmentActivity activity, Subscription trial) {
        Date creationDate = new Date(trial.createdAt);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String creationStr = dateFormat.format(creationDate);
        // With a 21-hour cutoff, 10 hours left reads as an hours-left count, while 30 hours reads
        // as a days-left count of 1.
        String exp = formatRenewalTime(activity, trial, 21);
        String messageText = activity.getString(ResourceIds.trialLicenceMessage, creationStr, exp) + "<br/><br/>";
        messageText += activity.getString(ResourceIds.trialLicenceHint);
        messageText += "<br/><br/>" + activity.getString(ResourceIds.restoreLicenceLink);
        MessageDialog d = MessageDialog.showDialogWithButtons(activity, Drawables.iconTrial, activity.getString(ResourceIds.trialLicenceTitle), messageText, new String[]{activity.getString(ResourceIds.buttonBuy), activity.getString(ResourceIds.buttonClose)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    Monetizer.openBillingScreen(activity);
                }
            }
        });
        d.setLinkListener(createLinkHandler(activity, d));
        d.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                d.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        });
        return d;
    }

    /**
     * When the points system is active, the info variant is used. Otherwise the legacy variant is
     * used; it differs only in filling the hint with renewable or not-renewable text.
     */
    public static CommonDialog createTrialDialog(FragmentActivity activity, Subscription trial) {
        if (Monetizer.isPointsSystemActive()) return createTrialInfoDialog(activity, trial);
        return createTrialDialogLegacy(activity, trial);
    }

    public static CommonDialog createTrialDialogLegacy(final FragmentActivity activity, Subscription trial) {
        Date creationDate = new Date(trial.createdAt);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String creationStr = dateFormat.format(creationDate);
        String exp = formatRenewalTime(activity, trial, 21);
        String messageText = activity.getString(ResourceIds.trialLicenceMessage, creationStr, exp) + "<br/><br/>";
        messageText += activity.getString(ResourceIds.trialLicenceHint, activity.getString(Monetizer.isTrialRenewable() ? ResourceIds.trialRenewable : ResourceIds.trialNotRenewable));
        messageText += "<br/><br/>" + activity.getString(ResourceIds.restoreLicenceLink);
        MessageDialog d = MessageDialog.showDialogWithButtons(activity, Drawables.iconTrial, activity.getString(ResourceIds.trialLicenceTitle), messageText, new String[]{activity.getString(ResourceIds.buttonBuy), activity.getString(ResourceIds.buttonClose)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    Monetizer.openBillingScreen(activity);
                }
            }
        });
        d.setLinkListener(createLinkHandler(activity, d));
        d.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                d.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        });
        return d;
    }

    /**
     * Fallback for unrecognized types: fixed warning text and an OK button, without reading the
     * subscription.
     */
    private static CommonDialog createNotSupportedDialog(final FragmentActivity activity, Subscription subscription) {
        int icon = Drawables.iconWarning;
        String title = activity.getString(ResourceIds.unsupportedLicenceTitle);
        String message = activity.getString(ResourceIds.unsupportedLicenceMessage);
        CommonDialog dlg = MessageDialog.showDialogWithButtons(activity, icon, title, message, new String[]{activity.getString(ResourceIds.buttonOk)}, null);
        return dlg;
    }

    /**
     * Runs the store check again without a licence filter.
     */
    public static void retryPurchaseFlow(final FragmentActivity activity, final CompletionCallback callback) {
        checkStoreAndPurchase(activity, callback, null);
    }

    /**
     * Offline, this shows a retry/cancel prompt whose retry calls this method again with the same
     * callback and filter, so it can repeat until the device is connected or the user cancels.
     * Online, it shows a blocking progress dialog while licences are checked and hands the result
     * to handleCheckResult.
     */
    public static void checkStoreAndPurchase(final FragmentActivity activity, final CompletionCallback callback, final SortOrder filter) {

        if (!NetworkUtils.isConnected(activity)) {
            MessageDialog.showMessageWithCallback(activity, activity.getString(ResourceIds.connectionErrorTitle),
                    activity.getString(ResourceIds.connectionErrorMessage),
                    new String[]{activity.getString(ResourceIds.buttonRetry), activity.getString(ResourceIds.buttonCancel)},
                    new CompletionCallback<Integer>() {
                        @Override
                        public void onComplete(Integer value) {
                            if (value == DialogInterface.BUTTON_POSITIVE) {
                                checkStoreAndPurchase(activity, callback, filter);
                            }
                        }
                    });
        } else {

            final ProgressDialogFragment progDialog = ProgressDialogFragment.createAndShow(activity, activity.getString(ResourceIds.pleaseWait));
            // The user cannot cancel this dialog. It is cancelled on detach, keeps the screen on
            // and locks orientation while it is shown.
            progDialog.setCancelOnDetach(true);
            progDialog.setCancelable(false);
            progDialog.setKeepScreenOn(true);
            progDialog.setLockOnShow(true);
            QcmMaker.getInstance().checkLicences().whenDone(result -> handleCheckResult(activity, progDialog, filter, callback, (Task2.TaskResult) result));
        }
    }


    /**
     * Does nothing if the activity is finishing. State 255 leads to evaluating the licence; any
     * other state shows a retry/cancel prompt through RetryPurchaseListener with the same callback
     * and filter.
     */
    private static void handleCheckResult(FragmentActivity activity, ProgressDialogFragment progDialog, SortOrder filter, CompletionCallback callback, Task2.TaskResult result) {
        if (!activity.isFinishing()) {
            progDialog.dismiss();
            if (result.getState() == 255) {
                Subscription lic = LicenceManager.getInstance().getCurrentLicence();
                // A licence counts as found when it is present, either unexpired or still in
                // grace, and accepted by the filter if one is given. With nonSubscriptionFilter,
                // for example, an active trial is rejected and the no-licence prompt is shown.
                if (lic != null && (!lic.isExpired() || lic.isInGrace()) && (filter == null || filter.apply(lic))) {
                    CommonDialog d = createDialogForLicense(activity, lic);
                    if (d != null)
                        d.setDismissListener(dialog -> notifyCompletion(callback, lic, dialog));
                } else {
                    // The buy or activation-code choice is handled by ActivationChoiceListener.
                    MessageDialog.showMessageWithCallback(activity, activity.getString(ResourceIds.licenceStatusTitle),
                            activity.getString(ResourceIds.noLicenceFoundMessage),
                            new String[]{activity.getString(ResourceIds.buttonBuy), activity.getString(ResourceIds.buttonActivationCode)},
                            new ActivationChoiceListener(activity));
                }
            } else {
                MessageDialog.showMessageWithCallback(activity, activity.getString(ResourceIds.connectionErrorTitle),
                        activity.getString(ResourceIds.connectionErrorMessage),
                        new String[]{activity.getString(ResourceIds.buttonRetry), activity.getString(ResourceIds.buttonCancel)},
                        new RetryPurchaseListener(activity, callback, filter));
            }
        }
    }


    /**
     * Starts with a generic invalid-licence dialog with an OK button, which a non-null error may
     * refine or replace. The base OK and Renew labels come from the context returned by
     * getInstance(), while the other texts come from the given context.
     */
    public static CommonDialog createErrorDialog(Context context, Throwable error, Callable taskCallable, Callable reward) {

        String invalidLicense = context.getString(ResourceIds.invalidLicenceTitle);
        String invalidLicenseMessage = context.getString(ResourceIds.invalidLicenceMessage) + " ";
        invalidLicenseMessage += context.getString(ResourceIds.invalidLicenceHint);
        final Context peContext = QcmMaker.getInstance();
        CommonDialog dlg = new CommonDialog();
        dlg.setTitle(invalidLicense);
        dlg.setMessage(invalidLicenseMessage);
        dlg.setPositiveButtonText(peContext.getString(ResourceIds.buttonOk));
        dlg.setIcon(Drawables.iconError);
        if (error != null) {
            error.printStackTrace();

            // A TypedArgumentException that carries a Subscription switches to the expired-at
            // message. It shows the expiry timestamp in yyyy/MM/dd HH:mm:ss and a Renew button.
            // Without a Subscription, the generic text stays.
            if (error instanceof TypedArgumentException) {
                TypedArgumentException aex = (TypedArgumentException) error;
                Subscription details = (Subscription) aex.getValueAs(Subscription.class, null);
                if (details != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    invalidLicenseMessage = context.getString(ResourceIds.licenceExpiredAtMessage, "<font color=\"#D6423F\">" + format.format(new Date(details.expiresAt)) + "</font>");
                    dlg.setMessage(invalidLicenseMessage);
                    dlg.setLineSpacing(1.f, 1.1f);
                    dlg.setPositiveButtonText(peContext.getString(ResourceIds.buttonRenew));
                    dlg.enableLinks();
                }
            } else if (error instanceof Monetizer.ValidationException) {
                Monetizer.ValidationException ve = (Monetizer.ValidationException) error;
                // Only when required flag 2 is set is the dialog replaced by a ConfirmDialog. That
                // dialog has a checkbox and continue/cancel buttons, with handleRewardError wired
                // to them. Otherwise the generic dialog is returned.
                if (ve.hasRequiredFlag(2)) {
                    ConfirmDialog cd = new ConfirmDialog();
                    dlg = cd;
                    dlg.setIcon(Drawables.iconInfo);
                    dlg.setTitle(context.getString(ResourceIds.rewardAdsTitle));
                    dlg.setMessage(context.getString(ResourceIds.rewardAdsMessage));
                    dlg.setCheckboxLabel(context.getString(ResourceIds.rewardAdsCheckbox));
                    dlg.setLineSpacing(1.f, 1.1f);
                    dlg.setPositiveButtonText(context.getString(ResourceIds.buttonContinue));
                    dlg.setNegativeButtonText(context.getString(ResourceIds.buttonCancel));
                    cd.setCheckedButtonText(context.getString(ResourceIds.rewardAdsCheckedButton), DialogInterface.BUTTON_POSITIVE);

                    dlg.setForceStackButtons(true);
                    dlg.setCheckboxVisible(true);
                    dlg.setCheckboxEnabled(true);
                    dlg.addButtonListener((dialog, which) -> {
                        handleRewardError(error, reward, taskCallable, context, dialog, which);
                    });
                }
            }
        }
        return dlg;
    }

    static ClickableLinkMovement.LinkClickListener createLinkHandler(final FragmentActivity context, final CommonDialog dialog) {
        return new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, ClickableLinkMovement.LinkInfo ds, String href) {
                // An href containing "restore_licence" cancels the current dialog and starts the
                // store check with nonSubscriptionFilter and no completion callback.
                if (href.contains("restore_licence")) {
                    dialog.cancel();
                    BillingDialogs.checkStoreAndPurchase(context, null, BillingDialogs.nonSubscriptionFilter);
                } else {

                    try {
                        // Other links open through ACTION_VIEW. If startActivity throws, for
                        // example because no app handles the URI, the error is logged and an error
                        // toast is shown.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(href));
                        context.startActivity(browserIntent);
                        ToastUtils.makeToastFromResource(context, ResourceIds.pleaseWait, Toast.LENGTH_LONG).show();
                    } catch (Exception throwable) {
                        throwable.printStackTrace();
                        ToastUtils.makeToastFromResource(context, ResourceIds.linkOpenError, Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onLongClick(String s) {

            }
        };
    }

    /**
     * Builds the dialog through MessageDialog.newInstance, unlike the showDialogWithButtons helper
     * used by the other builders.
     */
    public static CommonDialog createNoticeDialog(final FragmentActivity activity, Subscription subscription, boolean suggestionDecorated) {

        String eligibility, md;
        // The title shows the licence's total length (getDurationMillis) with a 22-hour cutoff. A
        // 23- or 24-hour licence gets the day message.
        String duration = formatRemaining(activity, subscription, 22);
        long remaining;
        remaining = subscription.getDuration(TimeUnit.HOURS);
        String title = activity.getString(ResourceIds.noticeTitle, duration);
        if (remaining == 24 || remaining == 23) {
            eligibility = activity.getString(ResourceIds.noticeDayMessage);
        } else {
            eligibility = activity.getString(ResourceIds.noticeDurationMessage, duration);
        }
        md = eligibility;
        final String[] choices;
        final CompletionCallback callback;
        boolean trialNotAllowedNote = false;
        if (Monetizer.isAdFreeSuggestionEnabled() || suggestionDecorated) {
            // The accept/request pair appears only when no-ads requests are allowed, the feature
            // is on and the licence is not a trial. The callback stores true for positive and
            // false for any other button, then shows a confirmation message.
            if (Monetizer.isNoAdsRequestAllowed() && Monetizer.isNoAdsFeatureEnabled() && !SubscriptionChecks.isTrial(subscription)) {
                choices = new String[]{activity.getString(ResourceIds.buttonAccept), activity.getString(ResourceIds.buttonRequestNoAds)};
                callback = (CompletionCallback<Integer>) which -> {
                    boolean adfree = which == DialogInterface.BUTTON_POSITIVE;
                    Monetizer.setAdFreeRequested(adfree);
                    MessageDialog.showMessage(activity,
                            activity.getString(ResourceIds.preferenceSaved) + " " + activity.getString(adfree ? ResourceIds.adFreeEnabled : ResourceIds.adFreeDisabled),
                            activity.getString(ResourceIds.noticeResultTitle)).setLockOrientation(true);
                };
                md += "\n\n" + activity.getString(ResourceIds.noAdsChoiceNote);
            } else {
                // Otherwise the dialog has only an OK button and no callback. A suggestion
                // decoration appends the suggestion note. Failing that, the ad-free suggestion
                // appends the no-ads info in a red HTML span and sets trialNotAllowedNote for
                // smaller text and links.
                choices = new String[]{activity.getString(ResourceIds.buttonOk)};
                callback = null;
                if (suggestionDecorated) {
                    md += "\n\n" + activity.getString(ResourceIds.suggestionNote);
                } else if (Monetizer.isAdFreeSuggestionEnabled()) {
                    String info = activity.getString(Monetizer.isTrialRewardEnabled() ? ResourceIds.noAdsTrialInfo : ResourceIds.noAdsInfo) + " " + activity.getString(ResourceIds.noAdsRequestInfo);
                    md = md.replace("\n", "<br/>") + "<br/><br><font color=red>" + info + "</font>";
                    trialNotAllowedNote = true;
                }
            }
        } else {
            choices = new String[]{activity.getString(ResourceIds.buttonOk)};
            callback = null;
        }
        CommonDialog dlg = MessageDialog.newInstance(Drawables.iconRewarded,
                title, md, choices, callback);
        dlg.setLockOrientation(true);
        dlg.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dg) {
                dlg.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        });
        if (trialNotAllowedNote) {
            dlg.setMessageTextSize(activity.getResources().getDimension(Dimens.messageTextSizeSmall));
            dlg.enableLinks();
        }
        return dlg;
    }

    private static void decorateDialog(FragmentActivity activity, CommonDialog dialog, Subscription subscription) {
    }

    private static void decorateRewardDialog(FragmentActivity activity, CommonDialog dialog, Subscription subscription) {
    }

    /**
     * Uses the same rules as the consumable dialog. For example, 8 hours reads as expiring soon
     * and today, 3 hours as a 3-hours-left count, 20 hours as within a day, and a days count of 4
     * shows 5.
     */
    private static String describeRemainingTime(FragmentActivity activity, Subscription subscription) {
        int remaining = (int) subscription.getRemaining(TimeUnit.DAYS);
        if (remaining < 1) {
            remaining = (int) subscription.getRemaining(TimeUnit.HOURS);
            if (remaining <= 12) {
                String note = activity.getString(ResourceIds.expiresSoon);
                if (remaining > 5) note += ", " + activity.getString(ResourceIds.expiresToday);
                else
                    note += ", " + (remaining > 0 ? activity.getResources().getQuantityString(Plurals.hoursLeft, remaining, remaining) : activity.getString(ResourceIds.expiresImminently));
                return note;
            } else {
                String note = activity.getString(ResourceIds.expiresWithinDay);
                return note;
            }
        } else {
            String note = activity.getString(ResourceIds.daysRemaining, remaining + 1);
            return note;
        }
    }

    /**
     * Up to useHumanReadableLimit hours the result reads in hours, or in minutes when under an
     * hour. Above the limit it reads in days, rounded to the nearest day. With a limit of 23: 30
     * hours becomes 1.25 and rounds to 1 day, 40 hours becomes 1.67 and rounds to 2 days, 5 hours
     * reads as 5 hours, and 40 minutes as 40 minutes.
     */
    public static String formatDuration(Context context, long delay, int useHumanReadableLimit) {
        int hours = (int) TimeUnit.HOURS.convert(delay, TimeUnit.MILLISECONDS);
        int minutes = (int) TimeUnit.MINUTES.convert(delay, TimeUnit.MILLISECONDS);
        int days = Math.round(((((float) hours) / 24.f)));
        String remainTime = context.getResources().getQuantityString(Plurals.days, days, days);
        remainTime = hours <= useHumanReadableLimit ? (hours > 0 ? context.getResources().getQuantityString(Plurals.hours, hours, hours) : context.getResources().getQuantityString(Plurals.minutes, minutes, minutes)) : remainTime;
        return remainTime;
    }

    /**
     * Formats the subscription's total length (getDurationMillis).
     */
    public static String formatRemaining(Context context, Subscription subscription, int useHumanReadableLimit) {
        long remaining = subscription.getDurationMillis();
        return formatDuration(context, remaining, useHumanReadableLimit);
    }

    /**
     * Short "left" form. Above the limit it reads in rounded days, using the less-than-a-day text
     * when the rounding gives 0. Within the limit it reads in hours, in minutes when there are 10
     * or more, and as the few-minutes text below that. With a limit of 21: 30 hours gives 1 day
     * left, 10 hours gives 10 hours left, 25 minutes gives 25 minutes left, and 9 minutes gives
     * few minutes.
     */
    public static String formatDurationShort(Context context, long delay, int useHumanReadableLimit) {
        int hours = (int) TimeUnit.HOURS.convert(delay, TimeUnit.MILLISECONDS);
        int minutes = (int) TimeUnit.MINUTES.convert(delay, TimeUnit.MILLISECONDS);
        int days = Math.round(((((float) hours) / 24.f)));
        String remainTime = days == 0 ? context.getResources().getString(ResourceIds.lessThanADay) : context.getResources().getQuantityString(Plurals.daysLeft, days, days);
        remainTime = hours <= useHumanReadableLimit ? (hours > 0 ? context.getResources().getQuantityString(Plurals.hoursLeft, hours, hours) : minutes >= 10 ? context.getResources().getQuantityString(Plurals.minutesLeft, minutes, minutes) : context.getResources().getString(ResourceIds.fewMinutes)) : remainTime;
        return remainTime;
    }

    /**
     * Formats the time left before expiry (getRemainingMillis).
     */
    public static String formatRenewalTime(Context context, Subscription subscription, int useHumanReadableLimit) {
        long remaining = subscription.getRemainingMillis();
        return formatDurationShort(context, remaining, useHumanReadableLimit);
    }

    /**
     * Status text for the last known licence, or null when there is none.
     */
    public static String getLicenseStatusText(Context context) {
        Subscription licence = LicenceManager.getInstance().getLastKnownLicence();
        return describeSubscriptionStatus(context, licence);
    }

    public static String describeSubscriptionStatus(Context context, Subscription licence) {
        if (licence == null) return null;
        DateFormat outputDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String creationStr = outputDateFormat.format(licence.getCreatedAt());
        if (creationStr == null) return null;
        // An expired licence reads as expired on its expiry date. Any other licence reads as
        // created on its creation date.
        String info = licence.isExpired() ? context.getString(ResourceIds.licenceExpiredOn, outputDateFormat.format(licence.getExpiresAt())) : context.getString(ResourceIds.licenceCreatedOn, creationStr);
        // A "state" extra overrides this text. "refunded" gives the refunded text with the
        // creation and change dates. Any other state on an unexpired licence gives the
        // state-changed text with the expiry date. An expired licence whose state is not
        // "refunded" keeps the expired text.
        Object obj = licence.extras.get("state");
        String state = obj != null ? obj.toString() : null;
        if (state != null) {
            long time = IconUtils.toLong(licence.extras.get("changeInitiatedAt"));
            String date = time > 0 ? outputDateFormat.format(new Date(time)) : null;
            // The change date comes from "changeInitiatedAt" when it is positive. Otherwise the
            // lowercased pending label is used.
            date = date != null ? context.getString(ResourceIds.changeInitiatedOn, date) : context.getString(ResourceIds.changePendingLabel).toLowerCase();
            if ("refunded".equals(state)) {
                info = context.getString(ResourceIds.licenceRefunded, creationStr, date) + " " + context.getString(ResourceIds.contactSupportHint);
            } else if (!licence.isExpired()) {
                info = context.getString(ResourceIds.licenceStateChanged, outputDateFormat.format(licence.getExpiresAt())) + " " + context.getString(ResourceIds.contactSupportHint);
            }

        }
        return info;
    }

    static String describeRenewalLabel(Context context, Subscription subscription) {
        // "P1M" in any letter case gives the monthly label. Every other period, including null,
        // gives the periodic label.
        if ("P1M".equalsIgnoreCase(subscription.toIsoPeriod()))
            return context.getString(ResourceIds.monthlyRenewal);
        else
            return context.getString(ResourceIds.periodicRenewal);
    }


    static String describeLicenseStatusPeriod(Context context, Subscription subscription) {
        // Same P1M test as describeRenewalLabel, but this one returns plan labels instead of
        // renewal labels.
        if ("P1M".equalsIgnoreCase(subscription.toIsoPeriod()))
            return context.getString(ResourceIds.monthlyPlan);
        else
            return context.getString(ResourceIds.periodicPlan);
    }


    /**
     * Trial wording: a null or expired trial gives trial-expired. Below one day, this follows
     * describeRemainingTime's hour rules with trial strings.
     */
    public static String describeLicenseStatus(FragmentActivity activity, Subscription subscription) {
        String license = null;
        if (subscription == null || subscription.isExpired()) {
            license = activity.getString(ResourceIds.trialExpired);
        } else {
            int remaining = (int) subscription.getRemaining(TimeUnit.DAYS);
            if (remaining < 1) {
                remaining = (int) subscription.getRemaining(TimeUnit.HOURS);
                if (remaining <= 12) {
                    String notice = activity.getString(ResourceIds.trialExpiresSoon);
                    if (remaining > 5) notice += ", " + activity.getString(ResourceIds.expiresToday);
                    else
                        notice += ", " + (remaining > 0 ? activity.getResources().getQuantityString(Plurals.hoursLeft, remaining, remaining) : activity.getString(ResourceIds.expiresImminently));
                    license = notice;
                } else {
                    license = activity.getString(ResourceIds.trialExpiresWithinDay);

                }
            } else {
                // At one day or more, the count is incremented before use. After that, above 3
                // uses trialDaysRemaining, passed as a String, and otherwise
                // trialFewDaysRemaining, passed as an int. For example, 2 days becomes 3 and reads
                // as few days, while 5 becomes 6 and reads as "6" days remaining.
                ++remaining;
                if (remaining > 3) {
                    license = activity.getString(ResourceIds.trialDaysRemaining, remaining + "");
                } else {
                    license = activity.getString(ResourceIds.trialFewDaysRemaining, remaining);
                }
            }

        }


        return license;
    }

}
