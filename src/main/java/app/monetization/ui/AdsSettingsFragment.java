/*
 * Builds the ads and monetization settings screen: it renders explanatory HTML texts from
 * Monetizer flags, then loads a premium snapshot asynchronously to decide what the primary button,
 * reward switch, points badge and info button show and do. isChecked is the single refresh entry
 * point; it is called on view creation, on resume once entered, on enter, on balance changes and
 * after purchases or dialog actions. onEnter and onLeave toggle the resumed flag and register or
 * unregister the balance listener, so they must be called in pairs. The reward switch stores a
 * 3-minute or disabled suggestion interval, and turning it off is refused within 3 minutes of the
 * last analytics event.
 */
package app.monetization.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.MenuBottomSheetDialog;

import app.analytics.RewardAdTracker;

import app.promise.Checkable;
import app.promise.NavigationControls;
import app.promise.Task2;

import com.quasatro.quizzer.core.R;

import app.billing.dialogs.BillingDialogs;
import app.billing.dialogs.RemoveAdsBottomSheet;

import subscription.SubscriptionChecks;

import com.android.quasatro.core.uis.views.ToastUtils;
import app.utils.ViewUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.Subscription;

import com.solrozo.qcm.monetizations.core.ProductItem;

import utils.IconUtils;

import app.base.BaseFragment;


public class AdsSettingsFragment extends BaseFragment implements NavigationControls, Checkable, View.OnClickListener, PremiumPointManager.BalanceListener, CompoundButton.OnCheckedChangeListener {
    View actionContainer;
    TextView primaryActionButton;
    TextView removeAdsButton;
    TextView pointsView;
    ImageView infoButton;
    TextView statusView;
    TextView headerView;
    TextView summaryView;
    TextView adsDescriptionView;
    SwitchCompat rewardSwitch;
    TextView currencyView;
    /**
     * Shown verbatim in currencyView on every refresh; newInstance overwrites this default.
     */
    String currencyCode="$US";
    /**
     * True between onEnter and onLeave; gates the refresh in onResume and is what isShowing
     * reports.
     */
    boolean resumed = false;

    /**
     * Used when ads were requested off: a single OK button with no callback, so nothing changes on
     * dismiss.
     */
    private static void showAdsInfoDialog(FragmentActivity context, View anchor) {
        Dialogs.createMessageDialog(context, R.drawable.ic_pause_circle_outline_gray_24dp, context.getString(R.string.not_enabled),
                        context.getString(R.string.not_enabled_longdesc), new String[]{context.getString(R.string.ok)}, null)
                .setForceStackButtons(true);
    }

    /**
     * Logs the click before opening the detailed credits dialog, whose negative button is removed
     * so OK is the only exit.
     */
    private static void showPointsDetails(FragmentActivity context, View anchor) {
        QcmMaker.getAnalytics().logEvent("click_ads_plan_points_details");
        BillingDialogs.createCreditsDialogDetailed(context, false, false)
                .setForceStackButtons(true)
                .setNegativeButtonText(null)
                .setNeutralButtonText(context.getString(R.string.ok));
    }

    /**
     * Chooses the done or failed message from whether the consent task ended cancelled.
     */
    private static void showPurchaseToast(FragmentActivity context, async.AsyncTask cancellable) {
        final String text = context.getString(R.string.consent_form_done);
        ToastUtils.makeToast(context, !cancellable.isCancelled() ? text : context.getString(R.string.action_failed), 0).show();
    }


    public static AdsSettingsFragment newInstance(String currencyCode) {
        AdsSettingsFragment fragment = new AdsSettingsFragment();
        fragment.currencyCode = currencyCode;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh until onEnter has marked the screen as shown; the first render comes
        // from onViewCreated and onEnter.
        if (resumed) isChecked();
    }

    public boolean isShowing() {
        return resumed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerView = findView(R.id.drawer_header_text);
        statusView = findView(R.id.edit);
        summaryView = findView(R.id.sub_title);
        currencyView = findView(R.id.iconify_line);
        adsDescriptionView = findView(R.id.ads_view);
        primaryActionButton = findView(R.id.remove_ads_view);
        pointsView = findView(R.id.action_button_raised);
        rewardSwitch = findView(R.id.reward_switch);
        removeAdsButton = findView(R.id.reward_text_view);
        actionContainer = findView(R.id.d_i_l_msg_layout);
        infoButton = findView(R.id.iext_button);

        // Needed so links inside the Html.fromHtml texts set in isChecked respond to taps.
        adsDescriptionView.setMovementMethod(new LinkMovementMethod());
        statusView.setMovementMethod(new LinkMovementMethod());
        summaryView.setMovementMethod(new LinkMovementMethod());
        primaryActionButton.setOnClickListener(this);
        // Hidden diagnostics on the header: the listener opens a dialog listing the reward tracker
        // snapshot.
        ViewUtils.attachListener(findView(R.id.drawer_header_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When non-empty, the array is read up to index 8, so it must then hold at least
                // nine values.
                double[] ma = RewardAdTracker.getInstance().getSnapshotOrRefresh();
                String metric = "";
                if (ma.length > 0) {
                    metric += "Max allowed reward = " + ma[0];
                    metric += "\nCurrent points = " + ma[1];
                    metric += "\nOwn earned points = " + ma[2];
                    metric += "\nTotal earned points = " + ma[3];
                    metric += "\nTotal consumed points = " + ma[4];
                    // Truncates to two decimals by integer cast, e.g. 0.4567 becomes 45 and then
                    // 0.45.
                    metric += "\nConsumption ratio points = " + ((int)(ma[5] * 100.0)) / 100F;
                    metric += "\nHalf day earned points = " + ma[6];
                    // A zero in this slot means suggestions are enabled; any other value prints
                    // false.
                    metric += "\nRewarded-suggestion enable = " + (ma[7] == 0.0 ? "true" : "false");
                    // Only an exact 1.0 is reported as an active licence.
                    metric += "\nActive licence = " + (ma[8] != 1.0 ? "false" : "true");
                }
                // Added even when the snapshot is empty, so the dialog then shows only this line,
                // after a leading line break.
                metric += "\nI-Ads enabled = " + Monetizer.isIAdsEnabled();
                Dialogs.createMessageDialog(getHostActivity(), "Points monetization metrics", metric);
            }
        }, 7);

        isChecked();
    }


    /**
     * Counts as ad-free while the ads plan is active or while a restart is pending.
     */
    public boolean isAdFree() {
        return Monetizer.isAdsPlanActive() || Monetizer.isRestartPending();
    }

    @Override
    public boolean isChecked() {

        // Captured before the view check so the async callback below receives the activity that
        // was current at request time.
        final FragmentActivity context = getHostActivity();

        if (!isViewAttached())
            return false;

        boolean pendingPointGift = Monetizer.hasPendingPremiumPoints();
        boolean satisfied = Monetizer.isAdsFreeForUser();
        // The chosen sentence is inserted, in bold in the intro and plain in the summary.
        String info = getString(satisfied ? R.string.noAdsSatisfied : R.string.noAdsNotSatisfied);

        // The interstitial intro plus a blank line is prepended only while interstitial
        // suggestions are inactive.
        String intro = (!Monetizer.isInterstitialSuggestionActive() ? getString(R.string.interstitialIntro) + "<br/><br/>" : "");
        intro += getString(Monetizer.isRewardMode() ? R.string.interstitialAdsIntro_rewardedEnabled : R.string.interstitialAdsIntro_rewardedDisabled, "<b>" + info + "</b>");

        // A pending premium points gift switches the summary to its first-time wording.
        String summary = getString(pendingPointGift ? R.string.benenfits_intro_first_time : R.string.benenfits_intro);
        summary += " " + getString(R.string.benefits_message, info) + "<br/><br/>" + getString(R.string.benefits_intro_2);


        statusView.setText(Html.fromHtml(intro));
        summaryView.setText(Html.fromHtml(summary));
        adsDescriptionView.setText(Html.fromHtml(getString(R.string.rewardAdsMonetizationIntro)));
        currencyView.setText(currencyCode);
        removeAdsButton.setText(Html.fromHtml(getString(R.string.little_confirmation)));

        // The snapshot arrives later; the private onBalanceChanged guards against a finishing
        // activity before touching views.
        Monetizer.loadPremiumSnapshot().onComplete(snapshot -> onBalanceChanged(context, snapshot));

        return false;
    }

    /**
     * Ignores the old and new values and the transaction code and simply rebuilds the screen.
     */
    @Override
    public void onBalanceChanged(final double oldValue, final double val, int transaction) {
        isChecked();
    }


    /**
     * Applies the snapshot in three stages: the plan button and reward container, the points
     * badge, then the consent overflow fallback. Later stages read visibility set by earlier ones,
     * and later assignments replace earlier texts and click listeners.
     */
    private void onBalanceChanged(FragmentActivity context, Monetizer.PremiumSnapshot snapshot) {
        if (context == null || context.isFinishing())
            return;

        Subscription licence = snapshot.licence;
        // A free licence hides the plan controls, but the points and overflow stages below still
        // run.
        if (SubscriptionChecks.isFree(licence)) {
            primaryActionButton.setVisibility(View.GONE);
            actionContainer.setVisibility(View.GONE);
        } else {
            final boolean adsDisabled = Monetizer.isNoAdsRequested();
            final boolean showAds = Monetizer.canShowAds();

            if (showAds) {
                primaryActionButton.setVisibility(View.VISIBLE);
                actionContainer.setVisibility(View.VISIBLE);
                Monetizer.RewardConfiguration configuration = Monetizer.getRewardConfiguration();
                // The switch is on exactly when a positive suggestion interval is stored;
                // onCheckedChanged writes 3 minutes or -1.
                rewardSwitch.setChecked(configuration.getRewardedAdSuggestionIntervalMillisec() > 0);
                // Not ad-free: the button shows the in-app label with a zero duration, and the
                // reward container is hidden again.
                if (!isAdFree()) {
                    primaryActionButton.setText(Html.fromHtml(getString(R.string.i_inapp, BillingDialogs.formatDurationShort(getHostActivity(), 0L, 21))));
                    primaryActionButton.setBackgroundResource(R.drawable.style_raised_button_secondary);
                    primaryActionButton.setPadding(20, 8, 20, 8);
                    actionContainer.setVisibility(View.GONE);
                }
            } else {
                primaryActionButton.setVisibility(View.GONE);
                actionContainer.setVisibility(View.GONE);
            }

            // Reset to this fragment each refresh; the branches below may replace the primary
            // button's listener with a lambda.
            primaryActionButton.setOnClickListener(this);
            removeAdsButton.setOnClickListener(this);
            rewardSwitch.setOnCheckedChangeListener(this);
            // Trial or ad-free status takes precedence over the remaining-time label.
            if (Monetizer.isTrialActive() || isAdFree()) {
                primaryActionButton.setText(Html.fromHtml(getString(R.string.status_free_period)));
                primaryActionButton.setBackgroundResource(R.drawable.style_raised_button_primary);
            } else if (!adsDisabled) {
                long now = System.currentTimeMillis();
                // The snapshot expiry is preferred, with the licence expiry as fallback. E.g. an
                // end 90 minutes ahead gives elapsed = 5,400,000 ms for the duration label.
                Long endDate = snapshot.expiry;
                if (endDate == null && licence != null)
                    endDate = licence.expiresAt;
                if (endDate != null) {
                    // A past end date leaves whatever text and listener were set above.
                    if (endDate > now) {
                        long elapsed = endDate - now;
                        primaryActionButton.setText(Html.fromHtml(getString(R.string.i_inapp, BillingDialogs.formatDurationShort(getHostActivity(), elapsed, 21))));
                        primaryActionButton.setBackgroundResource(R.drawable.style_raised_button_secondary);
                        primaryActionButton.setPadding(20, 8, 20, 8);
                        // While time remains, a tap opens the plan or licence dialog instead of
                        // onClick.
                        primaryActionButton.setOnClickListener(view -> openAdsPlan(licence, context, view));
                    }
                }
            }
            // Checked last, so a no-ads request overrides every text, background and listener
            // chosen above.
            if (adsDisabled) {
                primaryActionButton.setText(getString(R.string.request_to_enable_ads));
                primaryActionButton.setBackgroundResource(R.drawable.style_raised_button_primary_brown);
                primaryActionButton.setPadding(20, 8, 20, 8);
                primaryActionButton.setOnClickListener(view -> showAdsInfoDialog(context, view));
            }

        }

        PremiumPointManager pointManager = Monetizer.getPointsManager();
        // The badge is hidden when there is no points manager, or when I-Ads is off and there is
        // no premium access.
        if (pointManager == null || (!Monetizer.isIAdsEnabled() && !pointManager.hasPremiumAccess()))
            pointsView.setVisibility(View.GONE);
        else {
            double balance = Monetizer.getPointsTotal();
            // A positive balance is shown formatted. Zero or less shows X only if ads can be
            // shown, otherwise the badge is hidden.
            if (balance > 0) {
                pointsView.setText(IconUtils.format(IconUtils.wrap(balance)));
                pointsView.setVisibility(View.VISIBLE);
            } else {
                if (!Monetizer.canShowAds())
                    pointsView.setVisibility(View.GONE);
                else {
                    pointsView.setText("X");
                    pointsView.setVisibility(View.VISIBLE);
                }
            }
            // The info button gets its listener only on this path, where the points manager is
            // present.
            infoButton.setOnClickListener(view -> showPointsDetails(context, view));
        }

        // Runs last so it sees the final visibility: a licensed user whose primary button ended
        // hidden gets it back as a consent menu entry, if ads can be requested.
        if (QcmMaker.isLicensed() && primaryActionButton.getVisibility() == View.GONE) {
            AdManager adManager = AdManager.getInstance();
            if (adManager.canRequestAds()) {
                primaryActionButton.setVisibility(View.VISIBLE);
                primaryActionButton.setText(context.getString(R.string.overflow));
                primaryActionButton.setBackgroundResource(R.drawable.style_raised_button_primary_brown);
                primaryActionButton.setOnClickListener(view -> showOverflowMenu(context, adManager, view));
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, because onViewCreated looks up every view by id from it.
        setContentLayout(R.layout.fragment_ads_settings);
    }

    private void startNoAdsPurchase(final FragmentActivity context, CommonDialog dialog, int which) {
        // Buys the request_no_ads in-app product; only success refreshes the screen, via
        // onPurchaseCompleted.
        PurchaseActivity.purchase(context, "request_no_ads", "inapp").onSuccess(info -> onPurchaseCompleted((BillingManager.PurchaseInfo) info));
    }

    private void openAdsPlan(Subscription licence, final FragmentActivity context, View anchor) {

        // An existing licence shows its own dialog; otherwise a remove-ads offer is built.
        if (licence != null)
            BillingDialogs.createDialogForLicense(context, licence);
        else {
            final BillingProductManager billingProductManager = BillingProductManager.getInstance();
            ProductItem productInfo = billingProductManager.findTripletProduct("request_no_ads");
            String packageDescription = context.getString(R.string.message_remove_ads);
            // The price is appended only when the product is known, e.g. a description followed by
            // (2.99 USD).
            if (productInfo != null)
                packageDescription += " (" + productInfo.getPrice() + " " + productInfo.getCurrencyCode() + ")";

            Dialogs.createMessageDialog(context, R.drawable.ic_shopping_cart_gray_24dp, context.getString(R.string.e_shop_offers_for_you),
                    context.getString(R.string.remove_ads_announce), new String[]{packageDescription}, (dialog, which) -> {
                        startNoAdsPurchase(context, dialog, which);
                    }).setForceStackButtons(true);
        }
    }

    /**
     * Returns true to block the action. Blocking needs all of the following: the first button,
     * inactive interstitial suggestions, a balance of at least 10 (0 without a manager), at least
     * 15 sessions, and a last event less than 3 minutes ago.
     */
    private boolean handleAdsOffDialog(FragmentActivity context, DialogInterface dialog, int buttonIndex, Task2 act) {
        if (buttonIndex == 0 && !Monetizer.isInterstitialSuggestionActive() && (Monetizer.getPointsManager() != null ? Monetizer.getPointsManager().getBalance() : 0) >= 10. && QcmMaker.getAnalytics().getSessionCount() >= 15) {
            long lastEventTs = QcmMaker.getAnalytics().getLastEventTime();
            long min = 3;
            // min * 60 * 1000 is 180,000 ms; a zero timestamp means no recorded event and never
            // blocks.
            if (lastEventTs > 0 && (System.currentTimeMillis() - lastEventTs) < min * 60 * 1000) {
                QcmMaker.getAnalytics().logEvent("ads_off_too_early");

                Dialogs.createMessageDialog(context, R.drawable.ic_pause_circle_outline_gray_24dp
                                , context.getString(R.string.alert_title)
                                , context.getString(R.string.monetization_too_early, context.getString(R.string.e_shop))
                                , new String[]{context.getString(R.string.understood)}, null)
                        .makeNotCancelable()
                        .setForceStackButtons(true);
                return true;
            }
        }

        // When not blocked, the sheet's action runs and the screen refreshes once it completes.
        act.onComplete(result -> refreshOnChange(result));
        return false;
    }

    private void onPurchaseCompleted(BillingManager.PurchaseInfo result) {
        isChecked();
    }

    private void refreshOnChange(Object ignored) {
        isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // Only switching off is rate limited. Here a zero timestamp yields a huge difference, so
        // it is never blocked.
        if (!checked) {
            final FragmentActivity context = getHostActivity();
            long lastEventTs = QcmMaker.getAnalytics().getLastEventTime();
            long min = 3;
            if ((System.currentTimeMillis() - lastEventTs) < min * 60 * 1000) {
                QcmMaker.getAnalytics().logEvent("rwd_suggest_off_too_early");
                // Because this fragment is the switch's listener, reverting the state re-enters
                // onCheckedChanged with true, which saves the 3-minute interval and shows the on
                // toast before the alert appears.
                buttonView.setChecked(true);
                Dialogs.createMessageDialog(context, R.drawable.ic_pause_circle_outline_gray_24dp
                                , context.getString(R.string.alert_title)
                                , context.getString(R.string.monetization_too_early, context.getString(R.string.rwd_suggest))
                                , new String[]{context.getString(R.string.understood)}, null)
                        .makeNotCancelable()
                        .setForceStackButtons(true);
                return;
            }
        }
        Monetizer.RewardConfiguration.Builder builder = Monetizer.getRewardConfiguration().toBuilder();
        builder.setRewardedIntervalMillisec(checked ? TimeUnit.MINUTES.toMillis(3) : -1);
        Monetizer.setRewardConfiguration(builder.build());
        ToastUtils.makeToast(getHostActivity(), getString(checked ? R.string.rwd_suggest_on : R.string.rwd_suggest_off), 0).show();
        QcmMaker.getAnalytics().logEvent("rwd_suggest_set_" + checked);
    }

    @Override
    public void onClick(View v) {

        final FragmentActivity context = getHostActivity();

        // The primary button acts here only while ad-free; otherwise the tap does nothing in this
        // method.
        if (v == primaryActionButton) {
            if (isAdFree()) {
                RemoveAdsBottomSheet dialog = RemoveAdsBottomSheet.showRemoveAdsWith(context, (sheet, buttonIndex, act) -> handleAdsOffDialog(context, sheet, buttonIndex, act));
                Subscription licence = Monetizer.getCurrentSubscription();
                // A licence that is neither expired nor in grace restricts the sheet's visible
                // options with the value shown.
                if (licence != null && !licence.isExpired() && !licence.isInGrace()) {
                    dialog.setVisibleOptions(5);
                }
            }
        }else if (v == removeAdsButton) {
            // The remove-ads text opens an explanatory dialog only; it changes no settings.
            Dialogs.createMessageDialog(context, R.drawable.ic_library_books_gray_24dp, context.getString(R.string.ads_offer)
                            , context.getString(R.string.rwd_ads_play_suggestion))
                    .setMessageJustification(1)
                    .setLineSpacing(1f, 1.1f);
        }
    }

    @Override
    public void onEnter() {
        // The flag is set before the refresh so later onResume calls refresh too, and the listener
        // keeps the points display current.
        resumed = true;
        isChecked();
        PremiumPointManager pointManager = Monetizer.getPointsManager();
        if (pointManager != null)
            pointManager.addListener(this);
    }

    @Override
    public void onLeave() {
        // Unregisters the listener added in onEnter, so balance changes stop refreshing a screen
        // that is not shown.
        resumed = false;
        PremiumPointManager pointManager = Monetizer.getPointsManager();
        if (pointManager != null)
            pointManager.removeListener(this);
    }

    private void onPurchaseChoiceResult(int buttonIndex, FragmentActivity context, MenuBottomSheetDialog dialog, Task2.TaskResult result) {
        if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
            // The reset counts as successful only when the task state equals 255; only then is the
            // sheet closed and the screen refreshed.
            boolean success = result.getState() == 255;
            Toast.makeText(context, success ? context.getString(R.string.enjoy_premium_access) : context.getString(R.string.action_failed), Toast.LENGTH_SHORT).show();
            if (success) {
                dialog.dismiss();
                isChecked();
            }
        }
    }

    private void runMenuAction(AdManager manager, FragmentActivity context, MenuBottomSheetDialog dialog, CommonDialog buttonDialog, int buttonIndex) {
        // Only the positive button resets consent; cancel or dismissal does nothing.
        if (buttonIndex != DialogInterface.BUTTON_POSITIVE)
            return;
        manager.resetConsent(context).onSettled(result -> onPurchaseChoiceResult(buttonIndex, context, dialog, (Task2.TaskResult) result));
    }

    private boolean onMenuItemSelected(AdManager manager, FragmentActivity context, MenuBottomSheetDialog dialog, MenuItem item) {
        // The ad_remove_item entry shows the consent form; any other item asks for confirmation
        // before resetting consent. The method always returns false.
        if (item.getItemId() == R.id.ad_remove_item) {
            async.AsyncTask consent = manager.loadAndShowConsentForm(context);
            consent.onSuccess(result -> showPurchaseToast(context, consent));
        } else {
            Dialogs.createMessageDialog(context, R.drawable.ic_nest_clock_farsight_analog_gray_24dp
                    , context.getString(R.string.ads_and_premium_services)
                    , context.getString(R.string.consent_reset_summary)
                    , new String[]{context.getString(R.string.reset), context.getString(R.string.cancel)}
                    , (buttonDialog, buttonIndex) -> {
                        runMenuAction(manager, context, dialog, buttonDialog, buttonIndex);
                    });
        }
        return false;
    }

    private void showOverflowMenu(FragmentActivity context, AdManager manager, View buttonView) {
        // The consent menu is inflated into a standalone MenuBuilder so its items can be shown in
        // a bottom sheet instead of an options menu.
        MenuBuilder menu = new MenuBuilder(context);
        context.getMenuInflater().inflate(R.menu.menu_consent, menu);
        MenuBottomSheetDialog dialog = MenuBottomSheetDialog.createForMenu(context, menu);
        dialog.addItemClickListener(item -> onMenuItemSelected(manager, context, dialog, item));
    }

}
