/*
 * Start screen that shows trial or licence status and sends the user on to the home screen,
 * onboarding, a purchase flow or a rewarded-ad flow. The static launchIfRequired uses stored
 * preferences, licence dates and Monetizer modes to decide whether to open this screen or to
 * schedule a licence-expiry notice instead. requestForceStart sets a force-start flag in the
 * shared "WelcomeActivity" store, and finishAndOpen clears it. onCreate computes trialOffer
 * through shouldRequireWelcome and builds the texts through updateTrialInfo. Once the engine is
 * ready, it registers the activity as billing, purchase and licence listener. Most button and
 * dialog paths end in continueToMain or finishAndOpen, which record the continuation time read by
 * timeSinceLastContinuation.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.AppUtils;
import app.analytics.ShareHelper;
import app.billing.dialogs.BillingDialogs;
import app.billing.dialogs.PremiumDialogs;
import app.bootstrap.FeedbackManager;
import app.cache.DateFormatter;
import app.cache.NullableParcelable;
import app.cache.TextEscaper;
import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog;
import app.dialog.Dialogs;
import app.dialogs.FileDialogs;
import app.events.ActivityRouter;
import app.events.Analytics;
import app.text.ClickableLinkMovement;
import app.events.EventArgs;
import app.licensing.LicenceStatus;
import com.android.billingclient.api.BillingClientStateListener;
import network.NetworkUtils;
import app.platform.DefaultApp;
import store.KeyValueStore;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResIdsBlockI;
import app.resources.ResourceIds;
import app.core.AnalyticsProvider;
import app.storage.FileStorageBase;
import app.tips.TipPresenter;

import com.android.qmaker.core.uis.onboarding.OnboardingFlags;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ClockCheck;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Receipt;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends AppCompatActivity implements BillingClientStateListener, BillingManager.PurchaseEventListener, LicenceManager.LicenceListener {
    /**
     * Set in onLicenceLoaded only after the engine is ready, so it stays null if loading fails;
     * onDestroy checks for null before removing listeners.
     */
    BillingManager licenceManager;
    /**
     * Trial state read in onCreate; the button handlers and updateTrialInfo dereference it without
     * a null check.
     */
    TrialManager licence;
    LicenceManager licenceStore;
    TextView copyrightText;
    TextView legalText;
    TextView trialInfoText;
    TextView adsNoticeText;
    Button continueButton;
    Button activateButton;
    /**
     * Result of shouldRequireWelcome taken in onCreate; it switches the wording and flow between
     * "continue with ads" and "continue limited" in every dialog and button.
     */
    boolean trialOffer = false;
    /**
     * Kept in a field so the same reference passed to subscribe in onCreate can be passed to
     * unsubscribe in onDestroy.
     */
    private Analytics.EventCallback closeSelfListener = this::onCloseSelf;

    /**
     * Returns true at once when there is no QcmMaker instance or a licence is already active;
     * otherwise it runs ClockCheck.check and returns the value check returned. The callback reads
     * that same stored value, so it recreates the activity only when check reported false, the
     * completion code is non-zero and the monetizer exists without needing a sync.
     */
    private boolean ensureLicenceReady() {
        QcmMaker maker = QcmMaker.getInstance();
        if (maker != null && !maker.getMonetizerSession().hasActiveLicence()) {
            NullableParcelable<Boolean> result = new NullableParcelable<>();
            result.setValue(ClockCheck.check(this, new CompletionCallback<Integer>() {
                @Override
                public void onComplete(Integer integer) {
                    boolean checked = result.getOrDefault(Boolean.class, false);
                    boolean shouldTryAgain = !checked && integer != 0 && maker.getMonetizer() != null && !maker.getMonetizer().needsSync();
                    if (shouldTryAgain) {
                        recreate();
                    }
                }
            }));
            return result.getOrDefault(Boolean.class, false);
        }
        return true;
    }

    /**
     * Reads the force-start flag through consumeBoolean, the same call finishAndOpen uses to drop
     * it after the user moves on.
     */
    public static boolean isForceStartNextTime() {
        KeyValueStore prefs = AnalyticsProvider.getStore("WelcomeActivity");
        return prefs.consumeBoolean("should_force_start_next_time");
    }

    private static FileStorageBase getPrefs() {
        return AnalyticsProvider.getStore("WelcomeActivity");
    }

    /**
     * Handler for "close_self" events; it finishes only when the event's first argument is this
     * class and the activity is not already finishing.
     */
    private boolean onCloseSelf(String name, EventArgs args) {
        Class<?> aClass = args.getVariable(0, Class.class);
        if (aClass == WelcomeActivity.class && !isFinishing()) {
            finish();
        }
        return false;
    }

    /**
     * Callback of the no-network dialog in onContinueEvalButtonClicked. Positive (Retry) re-runs
     * the whole continue flow. Negative shows the limitation dialog, or goes straight to the home
     * screen when that dialog could not be created. Neutral (Cancel) does nothing.
     */
    private void onContinueDialogResult(View view, CommonDialog owner, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onContinueEvalButtonClicked(view);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (!showLimitationDialog()) {
                continueToMain();
            }
        }
    }

    /**
     * Show condition that excludes splash, home, billing-product and welcome screens; onCreate
     * registers it with Monetizer when no trial info exists.
     */
    private static boolean shouldShowWelcome(Activity activity) {
        return !(activity instanceof SplashActivity)
                && !(activity instanceof HomeActivity2)
                && !(activity instanceof BillingProductActivity)
                && !(activity instanceof WelcomeActivity);
    }

    /**
     * Runs after ensureEngineReady resolves. Any exception while fetching the profile or session
     * shows a loading-failed toast and closes the screen, because the rest of the screen relies on
     * these listeners.
     */
    private void onLicenceLoaded(Void unused) {
        try {
            this.licenceManager = QcmMaker.getInstance().getMonetizationProfile();
            licenceManager.addConnectionListener(this);
            licenceManager.addPurchaseObserver(this);
            this.licenceStore = QcmMaker.getInstance().getMonetizerSession();
            licenceStore.addListener(this);
        } catch (Exception e) {
            ToastUtils.makeToastFromResource(this, ResourceIds.msg_licence_loading_failed, 0).show();
            finish();
        }
    }

    /**
     * Only a positive answer with the checkbox ticked stores
     * cancel_premium_point_enforcement_at_start; once that flag is set, shouldRequireWelcome
     * returns false for an active premium plan.
     */
    private void onNoNetworkDialogResult(ConfirmDialog dialog, CommonDialog owner, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && dialog.isCheckboxChecked()) {
            QcmMaker.getAnalytics().logContextEvent("limited_mode_by_no_network_for_ads_plan", this);
            getPrefs().putBoolean("cancel_premium_point_enforcement_at_start", true);
        }
    }

    private static void runWhenReady(Runnable runnable, Activity activity, int which) {
        runnable.run();
    }

    /**
     * Continuation of requestLicenceRenewal. A trial that needs sync shows the expired reminder.
     * Otherwise it checks whether more than 60,000 ms of the trial are already used. For example,
     * with a 7-day trial and 6 days left, one day is used, so the info is refreshed and the
     * reminder is shown with the remaining days. With under a minute used, the trial-ended dialog
     * is shown instead.
     */
    private void handleLicenceState(Receipt info) {
        if (licence.needsSync()) {
            showTrialReminder(0, true);
        } else {
            int remainingDays = licence.getRemainingDays();
            long remainingMillis = licence.getRemainingMillis();
            boolean initialTrial = (licence.getDurationMillis() - remainingMillis) > 60_000;
            if (initialTrial) {
                updateTrialInfo();
                showTrialReminder(remainingDays, false);
            } else {
                showTrialEndedDialog(info);
            }
        }
    }

    private void onWarningDialogResult(Integer result) {
        if (result == DialogInterface.BUTTON_POSITIVE) {
            continueToMain();
        }
    }

    /**
     * Positive leads to the rewarded-ad flow only when the trial has expired and trialOffer is
     * set; otherwise it continues to home. Negative fires the activate button's own click handling
     * instead of duplicating it.
     */
    private void onExpiryDialogResult(boolean expired, CommonDialog owner, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            boolean useAds = expired && trialOffer;
            if (useAds) {
                showRewardedAd();
            } else {
                continueToMain();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            activateButton.performClick();
        }
    }

    /**
     * Runs on the home activity via ActivityRouter and acts only on a FragmentActivity. It writes
     * licence.expiresAt under the key before showing anything, so the per-key check in
     * launchIfRequired does not fire again for the same expiry date. The "arrived" key shows the
     * info dialog for the last known licence. The "today" and "few_days" keys show the renewal
     * dialog for the current licence passed as fallback.
     */
    private static void notifyLicenceExpiration(FileStorageBase store, String key, Subscription licence, Subscription fallback, Activity activity, int which) {
        if (activity instanceof FragmentActivity) {
            store.putLong(key, licence.expiresAt);
            switch (key) {
                case "last_licence_expiration_date_notification_arrived": {
                    BillingDialogs.createInfoDialog((FragmentActivity) activity, licence);
                    Dialogs.isSuppressed("warning_limitation_dialog");
                    QcmMaker.getAnalytics().logSystemEvent("licence_unavailable");
                    break;
                }

                case "last_licence_expiration_date_notification_today":
                case "last_licence_expiration_date_notification_few_days": {
                    BillingDialogs.createRenewalDialog((FragmentActivity) activity, fallback);
                    QcmMaker.getAnalytics().logSystemEvent("licence_expire_few_days");
                    break;
                }
            }
        }
    }

    /**
     * Timestamps the ads truce; once the key is present, the truce branch of launchIfRequired no
     * longer runs.
     */
    private static void markIgnoreTrialTruce(FileStorageBase store) {
        if (store != null) {
            store.putLong("receive_ignore_trial_on_use_ads_truce", System.currentTimeMillis());
        }
    }

    /**
     * The progress dialog ignores outside touches, but a back-press cancel triggers the listener
     * below, which cancels the task. The task chain routes the result to handleLicenceState,
     * errors to showErrorDialog and success to a toast, and always dismisses the dialog in
     * onFinally. The cancel listener is attached after the chain because it needs the task
     * reference.
     */
    private void requestLicenceRenewal() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(ResourceIds.dialog_progress_message));
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        Task2 task = licence.prepareForced()
                .then(info -> {
                    handleLicenceState((Receipt) info);
                })
                .onError(new Task2.TaskHost<Throwable>() {
                    @Override
                    public void onPromise(Throwable throwable) {
                        showErrorDialog(throwable);
                    }
                })
                .onSuccess(new Task2.TaskHost<Void>() {
                    @Override
                    public void onPromise(Void unused) {
                        ToastUtils.makeToastFromResource(WelcomeActivity.this, ResourceIds.msg_trial_renewal_done, 0).show();
                    }
                })
                .onFinally(new Task2.TaskHost<Task2.TaskResult>() {
                    @Override
                    public void onPromise(Task2.TaskResult result) {
                        progress.dismiss();
                    }
                });
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                task.cancel();
            }
        });
    }

    /**
     * Without trial info, only the button label "start trial" and a black colour are set. With
     * info, an expired trial turns the button and text to the warning colour and relabels the
     * button by trialOffer; a running trial shows the formatted remaining time. When
     * BillingDialogs reports a licence status, the text becomes HTML with a link to the licence
     * details. Otherwise it becomes plain text, and the remaining time may be reformatted later.
     */
    private void updateTrialInfo() {
        boolean hasTrial = licence.hasInfo();
        continueButton.setText(hasTrial ? ResourceIds.action_continue_trial : ResourceIds.action_start_trial);

        if (hasTrial) {
            long remaining = licence.getRemainingMillis();
            boolean remainingExpired = licence.needsSync();
            String message;
            if (remainingExpired) {
                message = getString(ResourceIds.msg_trial_expired) + ".";
                continueButton.setTextColor(getResources().getColor(ResIdsBlockC.trial_warning));
                // Replaces the label set at the top of the method, because an expired trial can no
                // longer be continued as a trial.
                int resId = trialOffer ? ResourceIds.action_continue_with_ads : ResourceIds.action_continue_limited;
                continueButton.setText(resId);
                trialInfoText.setTextColor(getResources().getColor(ResIdsBlockC.trial_warning));
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
                tracker.logSystemEvent("open_trial_expired");
            } else {
                continueButton.setTextColor(getResources().getColor(android.R.color.black));
                String durationText = BillingDialogs.formatDurationShort(this, remaining, 21);
                message = getString(ResourceIds.msg_trial_remaining_time, durationText);
                // For example, with a 30-day duration, 12 days remaining is above 10 and keeps the
                // normal colour, while 9 days switches to the warning colour.
                long duration = licence.getDurationMillis();
                // Highlight the remaining time once a third or less of the trial is left
                trialInfoText.setTextColor(getResources().getColor(remaining > duration / 3d ? ResIdsBlockC.trial_normal : ResIdsBlockC.trial_warning));
            }
            String info = BillingDialogs.getLicenseStatusText(this);
            if (info != null) {
                if (!remainingExpired) {
                    message = getString(ResourceIds.msg_trial_remaining_time, BillingDialogs.formatDurationShort(this, remaining, 21));
                }
                message += ". " + info;
                message += ". " + getString(ResourceIds.msg_licence_details_link);
                activateButton.setText(getString(ResourceIds.action_go_premium));
                trialInfoText.setText(Html.fromHtml(message));
                if (remainingExpired) {
                    trialInfoText.setLinkTextColor(getResources().getColor(ResIdsBlockC.link_warning));
                }
                // Any link in the status text opens the current-licence dialog, whatever its
                // target.
                ClickableLinkMovement linkMovement = new ClickableLinkMovement(new ClickableLinkMovement.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String extra) {
                        BillingDialogs.createDialogForCurrentLicense(WelcomeActivity.this);
                    }

                    @Override
                    public void onLongClick(String s) {
                    }
                }, this);
                trialInfoText.setMovementMethod(linkMovement);
            } else {
                boolean hasOfferState = false;
                if (remainingExpired) {
                    // The ads notice is filled in only for an expired trial when an offer applies:
                    // trialOffer, a premium or trial plan, or feature-usage suggestion mode.
                    hasOfferState = trialOffer || Monetizer.isPremiumPlanActive() || Monetizer.isTrialPlanActive() || Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE);
                    if (hasOfferState) {
                        if (Monetizer.isTrialPlanActive()) {
                            message += " " + getString(ResourceIds.msg_trial_plan_notice);
                        }
                        adsNoticeText.setText(Html.fromHtml("<b>" + getString(ResourceIds.label_ads_notice) + "</b>, " + getString(ResourceIds.msg_ads_notice_detail).toLowerCase()));
                        adsNoticeText.setTextColor(getResources().getColor(ResIdsBlockC.ads_notice_text));
                        adsNoticeText.setLinkTextColor(getResources().getColor(ResIdsBlockC.trial_warning));
                    }
                }
                trialInfoText.setText(message);
                // Runs after 500 ms so the TextView has been laid out and getLineCount reflects
                // the wrapped text.
                trialInfoText.postDelayed(() -> refreshTrialDuration(remaining), 500);

            }
        } else {
            continueButton.setTextColor(getResources().getColor(android.R.color.black));
        }
        Date d = new Date();
        DateFormat fmt = new SimpleDateFormat("yyyy");
        String copyright = getString(ResourceIds.copyright_notice, fmt.format(d));
        copyrightText.setText(copyright);
    }

    /**
     * The checks are ordered. Feature-usage mode with suggestions disallowed returns false. A
     * premium plan with a pending reward returns true. A trial needing sync whose end time is
     * already past by server time returns false. Otherwise only an active premium plan can return
     * true. There, the cancel flag returns false and enabled home/welcome onboarding returns true;
     * failing both, the flag is set so later calls return false while this call still returns
     * true.
     */
    private static boolean shouldRequireWelcome() {
        if (Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE)
                && !Monetizer.isSuggestionAllowed()) {
            return false;
        }
        boolean premiumPlanActive = Monetizer.isPremiumPlanActive();
        if (premiumPlanActive && Monetizer.isRewardPending()) {
            return true;
        }
        TrialManager state = Monetizer.getBillingState();
        if (state != null && state.needsSync()) {
            long now = AnalyticsProvider.getServerTime();
            Receipt info = state.getInfo();
            if (info != null && now > info.getTrialEndTime()) {
                return false;
            }
        }
        if (premiumPlanActive) {
            KeyValueStore prefs = getPrefs();
            if (prefs.getBoolean("cancel_premium_point_enforcement_at_start", false)) {
                return false;
            } else if (OnboardingFlags.isEnabledFor("home", "welcome")) {
                return true;
            }
            prefs.putBoolean("cancel_premium_point_enforcement_at_start", true);
        }
        return premiumPlanActive;
    }

    /**
     * Builds the limitation message, adding offer wording when interstitial suggestions are
     * active, no-ads was not requested and the last licence is expiring or a reminder is due.
     * Returns false when Dialogs.createCheckboxDialog gives no dialog, and callers then go
     * straight to continueToMain.
     */
    private boolean showLimitationDialog() {
        String message = getString(Monetizer.isTrialPlanActive() ? ResourceIds.msg_limitation_trial_plan : ResourceIds.msg_limitation_default);
        boolean expiring = false;
        if (Monetizer.isInterstitialSuggestionActive()) {
            Subscription licence = LicenceManager.getInstance().getLastKnownLicence();
            expiring = !Monetizer.isNoAdsRequested()
                    && (LicenceStatus.isExpiring(licence)
                    || (Monetizer.isLicenceExpiring() && Monetizer.isReminderDue()));
            if (expiring) {
                message += " " + (getString(ResourceIds.text_offer_label) + " " + getString(ResourceIds.text_offer_suffix)).toLowerCase();
            }
        }
        String msg1;
        // The generic details name either the expiring plan or the ads plan. Only an active,
        // non-default trial plan gets the trial-specific details.
        if (!Monetizer.isTrialPlanActive() || Monetizer.isPlanDefault()) {
            msg1 = getString(ResourceIds.msg_limitation_details_format, getString(expiring ? ResourceIds.label_expiring_plan : ResourceIds.label_ads_plan));
        } else {
            msg1 = getString(ResourceIds.msg_limitation_trial_details);
        }
        msg1 = getString(ResourceIds.msg_limitation_dialog,
                message,
                expiring ? (getString(ResourceIds.text_offer_prefix).toLowerCase() + " " + getString(ResourceIds.text_offer_label) + " ") : "",
                msg1
        );
        ConfirmDialog dialog = Dialogs.createCheckboxDialog(false, "warning_limitation_dialog",
                this, ResIdsBlockE.ic_limitation,
                getString(ResourceIds.action_continue_limited),
                msg1,
                getString(ResourceIds.label_limitation_checkbox),
                new String[]{getString(ResourceIds.action_accept), getString(ResourceIds.action_cancel)},
                result -> onWarningDialogResult((Integer) result)
        );
        if (dialog != null) {
            // "free_plan" and "ads_plan" open the product screen for that SKU; any other link
            // extra is handed to the URI router as a route.
            dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                @Override
                public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String extra) {
                    switch (extra) {
                        case "free_plan":
                            BillingProductActivity.startForSku(WelcomeActivity.this, "free");
                            break;
                        case "ads_plan":
                            BillingProductActivity.startForSku(WelcomeActivity.this, "ads");
                            break;
                        default:
                            QcmMaker.createUriRouter().route(WelcomeActivity.this, extra);
                    }
                }

                @Override
                public void onLongClick(String s) {
                }
            });
            // && binds tighter than ||: this runs when neither a trial plan nor start-request mode
            // is active, or whenever trialOffer is set. -1 equals DialogInterface.BUTTON_POSITIVE.
            if (!Monetizer.isTrialPlanActive() && !Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_START) || trialOffer) {
                dialog.setButton(getString(ResourceIds.action_continue_offline), -1).setCheckboxLabel(getString(ResourceIds.label_limited_mode_checkbox));
                if (trialOffer) {
                    // The no-network result handler is attached only with trialOffer, so the
                    // limited-mode checkbox takes effect only in that case.
                    dialog.addButtonListener((owner, which) -> onNoNetworkDialogResult(dialog, owner, which));
                }
            }
        }
        return dialog != null;
    }

    private CommonDialog showRewardedAd() {
        return PremiumDialogs.createPurchaseFlow(this, result -> onLicenceCheckResult((Task2.TaskResult) result), true);
    }

    /**
     * Only status 255 leads on to the home screen; any other result leaves the user on this
     * screen.
     */
    private void onLicenceCheckResult(Task2.TaskResult result) {
        if (result.getStatus() == 255) {
            continueToMain();
        }
    }

    /**
     * Retry re-runs the continue flow from the start with the continue button as the view; Cancel
     * does nothing.
     */
    private void showNoNetworkDialog() {
        Dialogs.createMessageDialog(this, ResIdsBlockE.ic_no_network,
                getString(ResourceIds.title_no_network),
                getString(ResourceIds.msg_no_network),
                new String[]{getString(ResourceIds.action_retry), getString(ResourceIds.action_cancel)},
                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onContinueEvalButtonClicked(continueButton);
                        }
                    }
                }
        );
    }

    /**
     * A TrialManager.TrialException gets the trial-specific message; any other throwable gets the
     * generic one. Retry re-enters the continue flow.
     */
    private void showErrorDialog(Throwable throwable) {
        boolean trialError = throwable instanceof TrialManager.TrialException;
        String title = getString(ResourceIds.title_error);
        String message = getString(trialError ? ResourceIds.msg_trial_error : ResourceIds.msg_generic_error);
        Dialogs.createMessageDialog(this, ResIdsBlockE.ic_error,
                title,
                message,
                new String[]{getString(ResourceIds.action_retry), getString(ResourceIds.action_cancel)},
                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onContinueEvalButtonClicked(continueButton);
                        }
                    }
                }
        );
    }

    /**
     * A missing receipt counts as a duration of 0. Only durations above one day show the detailed
     * text with the formatted end date. For example, 14 days gives "ended after 14 days on
     * <date>", while 0 or 1 gives the short message.
     */
    private void showTrialEndedDialog(Receipt info) {
        int trialDuration = info != null ? info.getTrialDurationDays() : 0;
        String message;
        if (trialDuration > 1) {
            String text = DateFormatter.format(info.getTrialEndTime(), null);
            message = getString(ResourceIds.msg_trial_ended_details, trialDuration, text);
        } else {
            message = getString(ResourceIds.msg_trial_ended);
        }
        message += " " + getString(ResourceIds.membership_premium_start_page_dialog_message_last_expired_1);
        message += "<br/><br/>" + getString(ResourceIds.membership_premium_start_page_dialog_message_last_expired_2);
        Dialogs.createMessageDialog(this, ResIdsBlockE.ic_trial_ended,
                getString(ResourceIds.title_trial_ended),
                message,
                new String[]{
                        getString(ResourceIds.action_ok)
                },
                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        QcmMaker.getAnalytics().logTrialContext(WelcomeActivity.this);
                        continueToMain();
                    }
                }).setForceStackButtons(true)
                .setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String extra) {
                        ToastUtils.makeToastFromResource(WelcomeActivity.this, ResourceIds.general_msg_copiedToClipboard_5, 1).show();
                        Monetizer.showPremiumOffer(WelcomeActivity.this);
                    }

                    @Override
                    public void onLongClick(String s) {

                    }
                })
                .setMarginTop(25)
                .setPersistent(false);
    }

    /**
     * exp means the trial needs sync. The reminder text embeds the formatted start date. For the
     * buttons, exp with trialOffer gives three stacked buttons: continue with ads, go premium and
     * contact us. Any other case gives two buttons (continue, close) and a null third entry.
     * Afterwards, with an ads plan, three suggestion triggers are disabled for 3 × 60,000 =
     * 180,000 ms.
     */
    private void showTrialReminder(int days, boolean exp) {
        Date d = new Date(licence.getStartTime());
        DateFormat fmt = new SimpleDateFormat("yyy/MM/dd");
        String beginning = fmt.format(d);
        String message;
        String title;
        title = getString(exp ? ResourceIds.model_subject_didYouKnow_title_soMuch : ResourceIds.model_subject_didYouKnow_title_welcome);
        if (exp) {
            message = getString(ResourceIds.model_subject_didYouKnow_message_remainingDays,
                    "<font color=\"#D6423F\">" + TextEscaper.escape(getString(trialOffer ? ResourceIds.label_ads_plan : ResourceIds.label_premium_plan)) + "</font>");
            if (Monetizer.isInterstitialSuggestionActive()) {
                Subscription licence = LicenceManager.getInstance().getLastKnownLicence();
                boolean premium = !Monetizer.isNoAdsRequested()
                        && (LicenceStatus.isExpiring(licence)
                        || (Monetizer.isLicenceExpiring() && Monetizer.isReminderDue()));
                if (premium) {
                    String premiumVersion = getString(ResourceIds.label_premium_version).toLowerCase();
                    // Inserts the premium-version label before a trailing period only; a message
                    // that does not end in "." is left unchanged.
                    message = message.replaceFirst("\\.$", " " + premiumVersion + ".");
                }
            }
        } else {
            if (days > 0) {
                message = getString(ResourceIds.model_subject_didYouKnow_message_lastDays, days + "");
            } else {
                message = getString(ResourceIds.model_subject_didYouKnow_message_endTrial);
            }
        }
        // Newlines become <br/> because the dialog renders the message as HTML.
        message = getString(ResourceIds.app_recoverTrial_dialog_message_1, beginning, message).replaceAll("\\n", "<br/>");
        Integer icon = exp ? ResIdsBlockE.ic_trial_expired : ResIdsBlockE.ic_trial_reminder;
        String[] buttonTexts = new String[]{
                getString(exp ? trialOffer ? ResourceIds.action_continue_with_ads : ResourceIds.action_continue_limited : ResourceIds.action_continue_trial),
                getString(exp && trialOffer ? ResourceIds.action_go_premium : ResourceIds.action_close),
                exp && trialOffer ? getString(ResourceIds.general_help_questions_contactUs_title) : null
        };
        Dialogs.createMessageDialog(this, icon, title, message, buttonTexts,
                (owner, which) -> onExpiryDialogResult(exp, owner, which)
        ).setForceStackButtons(exp && trialOffer)
                .setMovementMethod(new LinkMovementMethod());
        QcmMaker.getAnalytics().logSystemEvent("trial_recovered_exp_" + exp);
        if (Monetizer.hasAdsPlan()) {
            Monetizer.disableSuggestionsFor(new String[]{
                    "premium_feature_used",
                    "edit_saving",
                    "edit_cancellation"
            }, 3 * 60_000);
        }
    }

    /**
     * Rewrites the text only while the activity is alive, the current text wraps over more than
     * one line and the value exceeds 10 × 60,000 = 600,000 ms. It then moves the duration onto its
     * own line. For example, 2 hours is rewritten, while 5 minutes is left as is.
     */
    private void refreshTrialDuration(long elapsedMillis) {
        if (!isFinishing() && trialInfoText.getLineCount() > 1 && elapsedMillis > 10 * 60_000) {
            trialInfoText.setText(getString(ResourceIds.msg_trial_remaining_time, "\n" + BillingDialogs.formatDurationShort(this, elapsedMillis, 21)));
        }
    }

    /**
     * Always passes reason 0, which is put into the intent; onCreate treats only reason 1
     * specially.
     */
    public static final void start(Activity activity) {
        startWithReason(activity, 0);
    }

    public static final void startWithReason(Activity activity, Integer reason) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        if (reason != null) {
            intent.putExtra("start_reason", reason);
        }
        activity.startActivity(intent);
    }

    /**
     * Returns true only when this call started the welcome screen. A stored force-start flag wins
     * first unless premium access or the premium lock applies. Next, a last known licence longer
     * than one day may schedule an expiry notice on the home screen, 800 ms later, and return
     * false. Otherwise, when suggestions are allowed or start-request mode is on, the screen
     * starts if the trial is missing, blocked, never continued, stale or required.
     */
    public static final boolean launchIfRequired(Activity activity) {
        if (!Monetizer.isMonetizationEnabled()) {
            return false;
        }
        FileStorageBase store = AnalyticsProvider.getStore("WelcomeActivity");
        if (store != null
                && store.getBoolean("should_force_start_next_time", false)
                && !Monetizer.hasPremiumAccess()
                && !Monetizer.isPremiumLocked()
        ) {
            start(activity);
            return true;
        }
        TrialManager trial = QcmMaker.getInstance().getMonetizer();
        LicenceManager licenceStore = LicenceManager.getInstance();
        Subscription last = licenceStore.getCurrentLicence();
        Subscription lazy = licenceStore.getLastKnownLicence();
        String expirationKey = null;
        long duration;
        // Key choice: no current licence gives "arrived". A licence in grace notifies only when it
        // does not auto-renew or more than 4 grace days have passed. Then 0 or fewer days left
        // gives "today", and 1 to 3 days gives "few_days" only for licences longer than 3 days.
        // For example, a 30-day licence with 2 days left gives "few_days", while a 3-day licence
        // with 2 days left gives no key.
        if (lazy != null && (duration = lazy.getDuration(TimeUnit.DAYS)) > 1) {
            if (last == null) {
                expirationKey = "last_licence_expiration_date_notification_arrived";
            } else {
                boolean shouldNotify = true;
                if (last.isInGrace()) {
                    long elapsedGrace = last.getGraceElapsed(TimeUnit.DAYS);
                    shouldNotify = !last.autoRenewal || elapsedGrace > 4;
                }
                if (shouldNotify) {
                    long remaining = last.getRemaining(TimeUnit.DAYS);
                    if (remaining <= 0) {
                        expirationKey = "last_licence_expiration_date_notification_today";
                    } else if (remaining <= 3) {
                        if (duration > 3) {
                            expirationKey = "last_licence_expiration_date_notification_few_days";
                        }
                    }
                }
            }
            // Notify only once per expiration date of the last known licence
            if (expirationKey != null && store.getLong(expirationKey, -1) < lazy.expiresAt) {
                FeedbackManager feedbackManager = FeedbackManager.getInstance();
                if (feedbackManager.isEnabled()) {
                    feedbackManager.markFeedbackTime();
                }
                // For a rewarded-ad-only setup with an expiring licence, ads are enabled after 7 ×
                // 60,000 = 420,000 ms.
                if (Monetizer.isRewardedAdOnly() && LicenceStatus.isExpiring(lazy)) {
                    Monetizer.enableAdsAfterDelay(7 * 60_000, false);
                }
                String finalKey = expirationKey;
                ActivityRouter.runOnActivityDelayed(QcmMaker.getInstance(), QcmMaker.getHomeActivityClass(),
                        (target, count) -> notifyLicenceExpiration(store, finalKey, lazy, last, target, count),
                        ActivityRouter.FLAG_DELAY, 800);
                return false;
            }
        }
        long sinceLast;
        // Staleness limit: a synced trial with no info or more than one day left uses the
        // receipt's refresh interval; otherwise 3 × 60,000 = 180,000 ms. sinceLast is 0 when no
        // continuation was ever stored, which counts as never continued.
        boolean shouldCheckLicenceValue = Monetizer.isSuggestionAllowed() || Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_START);
        if (shouldCheckLicenceValue && (trial == null
                || trial.isBlocked()
                || (sinceLast = timeSinceLastContinuation()) == 0
                || sinceLast > (!trial.needsSync() && (!trial.hasInfo() || trial.getRemainingDays() > 1) ? trial.getInfo().getRefreshInterval() : 3 * 60_000)
                || shouldRequireWelcome()
        )) {
            // Even when the trial checks pass, the screen opens only in start-request mode, with a
            // pending reward, or while the limitation dialog is still showable.
            boolean shouldProceed = Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_START) || Monetizer.isRewardPending()
                    || Dialogs.isShowable("warning_limitation_dialog");
            if (!shouldProceed) {
                return false;
            }
            boolean proceed = !Monetizer.hasPremiumAccess()
                    && !Monetizer.isAdsLocked()
                    && !Monetizer.isPremiumLocked();
            if (proceed) {
                start(activity);
                return true;
            }
        } else if (Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE)
                && Monetizer.isRewardedAdOnly()
                && AnalyticsProvider.getElapsed(TimeUnit.MINUTES) < 7
                && (store == null || !store.contains("receive_ignore_trial_on_use_ads_truce"))
                && !Monetizer.hasLastAdDisplayingAt()
        ) {
            // Truce branch: in feature-usage, rewarded-ad-only mode, within the first 7 minutes of
            // elapsed time, with no truce stored and no ad shown yet, three suggestion triggers
            // are paused for 420,000 ms. The truce timestamp is stored afterwards, so this branch
            // runs once.
            Monetizer.disableSuggestionsForThen(new String[]{
                    "edit_saving",
                    "edit_cancellation",
                    "premium_feature_used"
            }, 7 * 60_000, () -> markIgnoreTrialTruce(store));
        }
        return false;
    }
    /**
     * Sets the flag that launchIfRequired checks first; finishAndOpen clears it.
     */
    public static void requestForceStart() {
        KeyValueStore prefs = AnalyticsProvider.getStore("WelcomeActivity");
        prefs.putBoolean("should_force_start_next_time", true);
    }

    private static void handleMonetizerCallback(Monetizer.ShowCondition condition, Activity activity, int attempt) {
        Monetizer.applyShowCondition(condition);
    }

    /**
     * The default is the current time, so a missing key yields 0 instead of the whole epoch.
     */
    private static long timeSinceLastContinuation() {
        return System.currentTimeMillis() - getPrefs().getLong("key_last_continuation_action_time", System.currentTimeMillis());
    }

    private void continueToMain() {
        finishAndOpen(null);
    }

    /**
     * Records the continuation time used by launchIfRequired's staleness test and drops the
     * force-start flag before leaving. A non-null destination plays onboarding; null opens home
     * with CLEAR_TOP | SINGLE_TOP, which reuses an existing home instance and clears activities
     * above it.
     */
    private void finishAndOpen(String destination) {
        KeyValueStore prefs = getPrefs();
        prefs.putLong("key_last_continuation_action_time", System.currentTimeMillis());
        prefs.consumeBoolean("should_force_start_next_time");
        if (destination != null) {
            QcmMaker.playOnboarding(this, destination);
        } else {
            QcmMaker.startHome(this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        finish();
    }

    /**
     * A trial change refreshes the texts and shows a snackbar. Another licence type that is
     * neither expired nor in grace moves on. A "rewarded" licence defers the move until
     * WelcomeActivity resumes (FLAG_RESUME), and any other type moves on at once. Null and lapsed
     * non-trial licences are ignored.
     */
    @Override
    public void onLicenceChanged(Subscription s) {
        if (s != null) {
            if (Objects.equals(s.type, "trial")) {
                updateTrialInfo();
                Snackbar.make(continueButton, s.isExpired() ? ResourceIds.msg_trial_expired : ResourceIds.model_subject_didYouKnow_title_welcome, Snackbar.LENGTH_SHORT).show();
            } else if (!s.isExpired() && !s.isInGrace()) {
                Runnable runnable = () -> proceedAfterOnboarding();
                if (Objects.equals(s.type, "rewarded")) {
                    ActivityRouter.runOnActivity(getApplication(), WelcomeActivity.class,
                            (activity, count) -> runWhenReady(runnable, activity, count),
                            ActivityRouter.FLAG_RESUME);
                } else {
                    runnable.run();
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult e) {

    }

    /**
     * A purchase closes the screen directly, unless it is already finishing.
     */
    @Override
    public void onPurchased(BillingManager.PurchaseInfo purchaseInfo) {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Opens the "activated_licence" onboarding only when that flag is enabled for
     * onboarding_group/welcome; otherwise it goes home.
     */
    private void proceedAfterOnboarding() {
        if (OnboardingFlags.isEnabledFor("onboarding_group", "welcome")) {
            finishAndOpen("activated_licence");
        } else {
            continueToMain();
        }
    }

    /**
     * After a retried purchase, an activation target leads home; any other result recreates the
     * activity so every text is rebuilt from the new state.
     */
    public void onActivationButtonClicked(View view) {
        BillingDialogs.retryPurchaseFlow(this, new CompletionCallback<Subscription>() {
            @Override
            public void onComplete(Subscription subscription) {
                if (Objects.equals(subscription.target, Subscription.TYPE_ACTIVATION)) {
                    continueToMain();
                } else {
                    recreate();
                }
            }
        });
    }

    /**
     * Decision tree: without trial info, a renewal is requested when online and the no-network
     * dialog is shown when offline. A running trial goes straight home. An expired trial with
     * trialOffer opens the rewarded-ad flow when online or when a reward is pending, and otherwise
     * shows a retry/limited/cancel dialog. Without trialOffer, the limitation dialog is shown,
     * falling back to home.
     */
    public void onContinueEvalButtonClicked(View view) {
        if (licence.hasInfo()) {
            if (licence.needsSync()) {
                if (trialOffer) {
                    boolean premium = NetworkUtils.isNetworkAvailable(this) || Monetizer.isRewardPending();
                    if (premium) {
                        QcmMaker.getAnalytics().logContextEvent("request_continue_with_ads", this);
                        showRewardedAd();
                    } else {
                        FileDialogs.buildDismissDialog(this)
                                .setPositiveButtonText(getString(ResourceIds.action_retry))
                                .setNegativeButtonText(getString(ResourceIds.action_continue_limited))
                                .setNeutralButtonText(getString(ResourceIds.action_cancel))
                                .setMessage(
                                        getString(ResourceIds.msg_no_network_ads)
                                                + "\n\n"
                                                + getString(ResourceIds.msg_continue_limited_hint)
                                )
                                .addButtonListener((dialog, which) -> onContinueDialogResult(view, dialog, which));
                    }
                } else {
                    if (!showLimitationDialog()) {
                        continueToMain();
                    }
                }
            } else {
                continueToMain();
            }
        } else {
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
            if (networkAvailable) {
                requestLicenceRenewal();
            } else {
                showNoNetworkDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed before the layout is built so "close_self" events are caught for the whole
        // lifetime; onDestroy unsubscribes the same reference.
        Analytics.getInstance().subscribe(closeSelfListener, "close_self");
        // Window.FEATURE_NO_TITLE (1) must be requested before setContentView; the flags value
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(ResIdsBlockG.activity_welcome);
        copyrightText = findViewById(ResIdsBlockF.copyright_text);
        legalText = findViewById(ResIdsBlockF.legal_text);
        trialInfoText = findViewById(ResIdsBlockF.trial_info_text);
        adsNoticeText = findViewById(ResIdsBlockF.ads_notice_text);
        continueButton = findViewById(ResIdsBlockF.continue_button);
        activateButton = findViewById(ResIdsBlockF.activate_button);
        licence = QcmMaker.getInstance().getMonetizer();
        // Must run before the activate-button and updateTrialInfo code below, which both read
        // trialOffer.
        trialOffer = shouldRequireWelcome();
        int startReason = getIntent().getIntExtra("start_reason", 0);
        // && binds tighter than ||: the button is relabelled for start reason 1, or for a licence
        // that needs sync. Go premium replaces activate only when sync is needed and trialOffer is
        // set.
        if (startReason == 1 || licence != null && licence.needsSync()) {
            int reason = ResourceIds.action_activate_licence;
            if (licence != null && licence.needsSync() && trialOffer) {
                reason = ResourceIds.action_go_premium;
            }
            activateButton.setText(reason);
        }
        legalText.setText(Html.fromHtml(getString(ResourceIds.legal_notice)));
        legalText.setMovementMethod(new LinkMovementMethod());
        adsNoticeText.setVisibility(Monetizer.isAdsNoticeEnabled() ? View.VISIBLE : View.GONE);
        // Without trial info, the duration comes from the receipt, or else from remote config.
        // When remote config gives 0 or less, a fetch is started and the text is updated only if a
        // positive value arrives; meanwhile the default duration text is shown. The success
        // listener is bound to this activity, so Play Services drops it when the activity stops.
        boolean trialInfoAvailable = licence != null && licence.hasInfo();
        if (!trialInfoAvailable) {
            int duration = 0;
            Receipt info = licence.getInfo();
            if (info != null) {
                duration = info.getTrialDurationDays();
            } else {
                com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance(DefaultApp.get());
                duration = (int) remoteConfig.getLong(AppUtils.decodeBase64("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
                if (duration <= 0) {
                    remoteConfig.fetchAndActivate().addOnSuccessListener(this, new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean b) {
                            int duration = (int) remoteConfig.getLong(AppUtils.decodeBase64("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
                            if (duration > 0) {
                                String durationText = getResources().getQuantityString(ResIdsBlockI.trial_days, duration, duration);
                                trialInfoText.setText(Html.fromHtml(getString(ResourceIds.app_licenceExpiredWelcome_text_30, durationText)));
                            }
                        }
                    });
                }
            }
            String trialDurationText = duration > 0 ? getResources().getQuantityString(ResIdsBlockI.trial_days, duration, duration) : getResources().getString(ResourceIds.text_trial_duration_default);
            String trialText = getString(ResourceIds.app_licenceExpiredWelcome_text_30, trialDurationText);
            trialInfoText.setText(Html.fromHtml(trialText));
            // The condition keeps Monetizer from showing on splash, home, billing and welcome
            // screens; ActivityRouter applies it through handleMonetizerCallback when
            // WelcomeActivity starts.
            Monetizer.ShowCondition showCondition = target -> shouldShowWelcome((Activity) target);
            Monetizer.addShowCondition(showCondition);
            ActivityRouter.runOnActivity(getApplication(), WelcomeActivity.class,
                    (activity, count) -> handleMonetizerCallback(showCondition, activity, count),
                    ActivityRouter.FLAG_START);
        }
        trialInfoText.setMovementMethod(new LinkMovementMethod());
        adsNoticeText.setText(Html.fromHtml(getString(ResourceIds.label_ads_notice) + ", " + getString(ResourceIds.msg_ads_notice_detail).toLowerCase()));
        // The "more_licence_info" link opens the current-licence dialog; any other link opens the
        // ads product screen.
        adsNoticeText.setMovementMethod(new ClickableLinkMovement(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String extra) {
                if (Objects.equals(extra, "more_licence_info")) {
                    BillingDialogs.createDialogForCurrentLicense(WelcomeActivity.this);
                } else {
                    BillingProductActivity.startForSku(WelcomeActivity.this, "ads");
                }
            }

            @Override
            public void onLongClick(String s) {

            }
        }, this));
        getPrefs().putLong("key_last_display_time", System.currentTimeMillis());
        updateTrialInfo();
        // Tapping the tip waits 1000 ms on the main thread, shows a toast and opens a share sheet
        // with the trial manager's device id; nothing happens without a TrialManager instance.
        TipPresenter.show(findViewById(ResIdsBlockF.device_id_trigger), 7, "Your device id is ready for sharing", new TipPresenter.TipListener() {
            @Override
            public void onTipClick(View view) {
                TrialManager trialLicence = TrialManager.getInstance();
                if (trialLicence != null) {
                    QcmMaker.postDelayedOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WelcomeActivity.this,
                                    ResourceIds.general_msg_copiedToClipboard_5,
                                    Toast.LENGTH_SHORT).show();
                            String deviceId = trialLicence.getDeviceId();
                            ShareHelper.shareText(WelcomeActivity.this,
                                    "Device id",
                                    "My device Id",
                                    "there is my device id for QcmMaker professional",
                                    deviceId
                            );
                        }
                    }, 1000);
                }
            }
        });
        TipPresenter.show(copyrightText, 7, "Your trial information will be refreshed.", new LicenceRefreshClickListener(this));
        // Billing and licence listeners are registered only after the engine resolves, so
        // callbacks cannot arrive before onLicenceLoaded has run.
        QcmMaker.getInstance().ensureEngineReady().then(unused -> onLicenceLoaded((Void) unused));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.getInstance().unsubscribe(closeSelfListener);
        if (licenceManager != null) {
            licenceManager.removeConnectionListener(this);
            licenceManager.removePurchaseObserver(this);
        }
        if (licenceStore != null) {
            licenceStore.removeListener(this);
        }
    }

    public void onPremiumButtonClicked(View view) {
        BillingProductActivity.start(this);
    }

    /**
     * The licence clock check runs on every start, including after returning from other screens,
     * and may recreate the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ensureLicenceReady();
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
}
