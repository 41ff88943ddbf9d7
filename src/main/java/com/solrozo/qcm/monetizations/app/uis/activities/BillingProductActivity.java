/*
 * Shows purchase and plan options as tabbed pages in a ViewPager, with one shared buy button whose
 * label and the description text above it follow the current page. onCreate calls loadBillingFlow,
 * which initializes billing when needed and then queryProducts; a successful query reaches
 * buildProductPages, which turns the product list plus synthetic "features", "ads" and "free"
 * entries into ProductItem rows for ProductPagerAdapter and picks the starting page from the
 * intent. A failed or empty query opens a dialog offering retry. The buy button dispatches on the
 * current page's ProductItem, and isChecked re-derives the button and description after each page
 * or selection change. The ads-plan path runs openAdsPlan, then consent, checkEditorAccess,
 * showPremiumDialog and finally updatePlanButton.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.MessageDialog;
import async.AsyncTask;
import app.billing.dialogs.BillingDialogs;
import app.billing.dialogs.PremiumDialogs;
import com.android.billingclient.api.BillingClientStateListener;
import com.google.android.ump.ConsentInformation;
import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import progress.DialogProgress;
import app.monetization.ui.AdsSettingsFragment;
import app.monetization.ui.PremiumInfoFragment;
import app.monetization.ui.ProductsFragment;
import app.monetization.ui.SubscriptionFragment;
import app.monetization.ui.SubscriptionOptionsFragment;
import app.premium.PremiumOrchestrator;
import app.promise.Checkable;
import app.promise.NavigationControls;
import app.promise.CompletionCallback;
import app.promise.Task2;
import com.quasatro.quizzer.core.R;
import app.res.StringResIds;
import subscription.SubscriptionChecks;
import app.cache.BackgroundTask;
import app.cache.ButtonSpec;
import app.cache.DeferredPromise;
import app.cache.PromiseDialogHelper;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.PeriodFormatter;
import com.solrozo.qcm.monetizations.core.ProductItemSource;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialBootstrap;
import com.google.android.material.tabs.TabLayout;
import com.quasatro.core.interfaces.Itemizable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import app.events.Analytics;
import app.result.SortedResultList;
import utils.IconUtils;

public class BillingProductActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, Checkable, View.OnLongClickListener {

    /**
     * Opens the first page; startAtIndex leaves the index extra out when it is 0, so no page jump
     * is requested.
     */
    public static void start(Context context){
        startAtIndex(context, 0);
    }

    /**
     * The clear flags replace any existing task with a fresh instance. NEW_TASK is added only for
     * non-Activity contexts, because Android requires it when starting an activity from outside an
     * activity.
     */
    public static void startAtIndex(Context context, int index) {
        Intent intent = new Intent(context, BillingProductActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(index != 0) {
            intent.putExtra(Intent.EXTRA_INDEX, index);
        }
        context.startActivity(intent);
    }

    /**
     * An empty or null sku is not put into the intent, so selectInitialPage then stays on page 0
     * unless an index extra is also present.
     */
    public static void startForSku(Context context, String sku){
        Intent intent = new Intent(context, BillingProductActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(!TextUtils.isEmpty(sku))
            intent.putExtra(EXTRA_SKU, sku);
        context.startActivity(intent);
    }

    public static void showPlans(Context context) {
        start(context);
    }

    public static void showPlan(Context context, int index) {
        startAtIndex(context, index);
    }

    public static void showSection(Context context, String sku) {
        startForSku(context, sku);
    }

    /**
     * Read back by selectInitialPage as a fallback key after Intent.EXTRA_INDEX, both as a string
     * and as an int extra.
     */
    protected static final String EXTRA_INDEX = "page_index";

    /**
     * Holds a sku to open; selectInitialPage matches it against the built pages, and the value
     * "costless" is mapped there to the "ads" or "free" page.
     */
    protected static final String EXTRA_SKU = "page_sku";

    ViewPager pager;
    Button buyButton;
    TextView descriptionView;
    TabLayout tabLayout;

    BillingProductActivity.ProductPagerAdapter pagerAdapter;
    NavigationControls currentPage;

    /**
     * Saved across recreation so the intent's requested page is applied only once and a rotation
     * does not jump back to it.
     */
    boolean indexNavigationDone = false;
    /**
     * Set false in onStart and true in onPause.
     */
    boolean paused = true;
    /**
     * Cleared by showProductLoadError for billing-unavailable or unknown-response errors, which
     * drops the features page the next time pages are built.
     */
    boolean featuresEnabled = true;

    /**
     * Registered only after loadBillingFlow completes and removed in onDestroy.
     */
    private final BillingClientStateListener purchaseListener = new BillingClientStateListener(){

        @Override
        public void onBillingSetupFinished(com.android.billingclient.api.BillingResult p0) {

        }

        // Reconnects on every disconnect while this activity is alive; once it is finishing, no
        // reconnect is attempted from here.
        @Override
        public void onBillingServiceDisconnected() {
            if(!isFinishing()) {
                BillingManager.getInstance()
                        .connect();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // With a pending reward and an ended trial, back does not return to the previous screen.
        // It opens WelcomeActivity and finishes every activity of this affinity instead.
        if(Monetizer.isRewardPending() && Monetizer.isTrialEnded()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivity(intent);
            this.finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The close button is checked before the pager guard so it still works when no pages were
        // ever built.
        if(v.getId() == R.id._id_close){
            onBackPressed();
        }
        else if(pager == null || pagerAdapter == null){
            // With no pager or adapter, isChecked takes its fallback branch and finishes the
            // activity.
            Toast.makeText(this, R.string.text_error_common, Toast.LENGTH_LONG).show();
            isChecked();
        }
        else if(v == buyButton) {
            // getProductAt may return the item behind a SubscriptionOptionsFragment's current
            // choice rather than the tab's own row, so the sku bought follows the user's selection
            // inside the page.
            int index = pager.getCurrentItem();
            ProductItem item = pagerAdapter.getProductAt(index);

            com.solrozo.qcm.monetizations.core.ProductItem product = item.getProduct();
            // Real billing products go straight to the purchase flow; on success the activity
            // closes after a short delay. Rows without a product are the synthetic pages built in
            // buildProductPages and are handled by sku.
            if (product != null) {
                PurchaseActivity.purchase(this, product.getSku(), product.getSkuTitle())
                        .onSuccess(x -> finishDelayed((BillingManager.PurchaseInfo) x));
            } else {
                switch (item.sku) {
                    case "features":

                        NavigationControls featureFragment = currentPage;
                        // Only acts when the tracked current page really is the feature picker;
                        // otherwise the tap does nothing.
                        if (featureFragment instanceof ProductsFragment) {
                            ProductsFragment productsFragment = (ProductsFragment) featureFragment;
                            List ownedItems = productsFragment.getOwnedItems();
                            SortedResultList results = productsFragment.getSelectedItems();

                            // With no owned items, a help dialog is shown instead of the plan
                            // selection. Analytics are logged in both cases.
                            if (ownedItems.isEmpty()) {
                                MessageDialog.showDialogWithButtons(this,
                                        R.drawable.ic_marketer_support,
                                        getString(R.string.label_marketer_support),
                                        getString(R.string.msg_help_choosing_plans),
                                        new String[]{
                                                getString(R.string.action_close)
                                        }, null)
                                        .setForceStackButtons(true);
                            } else {
                                PremiumDialogs.newPlanSelectionDialog(this, results, ownedItems);
                            }
                            QcmMaker.getAnalytics().logFeatures(results, ownedItems);

                        }
                        break;

                    case "ads":
                        ProgressDialogFragment progress = null;
                        String newLabel = null;
                        // Branch one: ads mode with no ad currently shown and ads not blocked. It
                        // prompts for an ad and relabels the button with the reward points when a
                        // last reward is known.
                        if (Monetizer.isAdsMode() && !Monetizer.isAdsShown() && !Monetizer.isAdsBlocked()) {
                            AdManager.RewardInfo reward = Monetizer.getLastReward();
                            newLabel = getString(R.string.action_view_ads);

                            if (reward != null) {
                                // The cast truncates the reward: a value of 12.7 gives a label
                                // ending in " (+12pts)".
                                newLabel = newLabel + " (+" + (int) reward.value + "pts)";
                            } else {
                                // With no known reward, a progress dialog covers the ad prompt. It
                                // is dismissed after 3000 ms or when the prompt task completes,
                                // whichever comes first.
                                progress = ProgressDialogFragment.createAndShow(this, getString(R.string.msg_initializing));
                                progress.dismissAfter(3000);
                            }

                            AsyncTask completionTask = Monetizer.showAdPrompt(this);

                            if (progress != null) {
                                final ProgressDialogFragment shownProgress = progress;
                                completionTask.addCompletionListener(x -> dismissDialog(shownProgress, (AsyncTask) x));
                            }
                        }
                        else if ((Monetizer.isRewardFlowActive() && !Monetizer.isAdsBlocked()) || Monetizer.isAdsMode()) {
                            openAdsPlan();
                        }
                        else {
                            // Branch three, outside ads mode: without a trial available it only
                            // explains that the offer ended and returns before the label update,
                            // which has nothing to apply here anyway.
                            if(!Monetizer.isTrialAvailable()) {
                                String timePassRemaining = BillingDialogs.formatDurationShort(this, Monetizer.getBillingState().getRemainingTime(), 21);
                                QcmMaker.getAnalytics().logEvent("trial_try_opt_ads_plan");
                                Dialogs.createMessageDialog(this,
                                        R.drawable.ic_offer_ended,
                                        getString(R.string.label_save_space),
                                        getString(R.string.msg_offer_ended, timePassRemaining),
                                        new String[]{
                                                getString(R.string.action_close)
                                        }, null)
                                        .setMessageJustification(1)
                                        .setForceStackButtons(true);
                                return;
                            }
                            // The purchase flow reports back to handleAdsClosed, which leaves for
                            // home only on a specific result state.
                            PremiumDialogs.createPurchaseFlow(this, x -> handleAdsClosed((Task2.TaskResult) x), false);
                        }

                        // Only branch one sets newLabel. Storing it in the item as well keeps the
                        // label when isChecked later rewrites the button from item.getPeriod().
                        if (newLabel != null) {
                            item.setPeriod(newLabel);
                            buyButton.setText(newLabel);
                        }

                        break;

                    case "free":
                        ((Runnable) BillingProductActivity::notifyPremiumUnlocked).run();
                        break;

                    default:
                        ToastUtils.makeToast(this, "Not yet implemented...", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_pager);

        pager = findViewById(R.id.viewPager);
        buyButton = findViewById(R.id.buttonBuy);
        descriptionView = findViewById(R.id.textViewDescription);
        tabLayout = findViewById(R.id.tabLayout);

        buyButton.setOnClickListener(this);
        buyButton.setOnLongClickListener(this);
        pager.addOnPageChangeListener(this);

        findViewById(R.id._id_close).setOnClickListener(this);

        // A missing bundle means first creation, so the intent's page request is still pending.
        indexNavigationDone = savedInstanceState != null && savedInstanceState.getBoolean("wasIndexNavigationDone", false);

        // Only a synchronous exception while starting the load lands here. Asynchronous query
        // failures are routed to showProductLoadError by queryProducts instead.
        try {
            loadBillingFlow()
                    .onComplete(x -> registerBillingListener((Task2.TaskResult) x));
        } catch (Exception e) {
            e.printStackTrace();
            QcmMaker.getAnalytics().logError("fail_init_products");
            ToastUtils.makeToastFromResource(this, R.string.text_error_common, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so destroying the activity does not create a BillingManager only to unregister
        // from it.
        if(BillingManager.hasInstance()) {
            BillingManager.getInstance().removeConnectionListener(purchaseListener);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-queries the product list, which rebuilds the adapter and pages and runs the page
        // selection again.
        queryProducts();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Called by the pager on swipes and tab taps, and directly by buildProductPages for page 0.
     */
    @Override
    public void onPageSelected(int position) {

        // Refreshes the button and description before the page swap so they match the newly
        // selected position.
        isChecked();
        // getItem returns the adapter's cached fragment for the position, so the listeners below
        // attach to the instance already on screen.
        Fragment currentFragment = pagerAdapter.getItem(position);

        // The previous page is hidden before the new one is shown, so only one NavigationControls
        // page is active at a time.
        if (currentPage != null) {
            currentPage.hide();
        }


        if (currentFragment instanceof NavigationControls) {
            currentPage = (NavigationControls) currentFragment;
            currentPage.show();
        }

        // Selection listeners route plan and item changes back into isChecked, keeping the buy
        // button in sync with choices made inside the page.
        if (currentFragment instanceof SubscriptionOptionsFragment) {
            ((SubscriptionOptionsFragment) currentFragment).setSelectionListener((item) -> onFragmentPlanSelected(currentFragment, item));
        }
        else if (currentFragment instanceof ProductsFragment) {
            ((ProductsFragment) currentFragment).setItemListener((x) -> refreshUi(x));
        }

        QcmMaker.getAnalytics().trackFragment(this, currentFragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("wasIndexNavigationDone", indexNavigationDone);
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;

        // Only when pages already exist, as on a return to this screen, is billing re-initialized
        // here. The first load is handled by loadBillingFlow in onCreate.
        if(pagerAdapter != null && pagerAdapter.getCount() > 0 && !BillingManager.isReady()) {
            final ProgressDialogFragment dialog = ProgressDialogFragment.createAndShow(this, getString(R.string.msg_initializing));


            BillingManager.initializeAsync(this)
                    .onComplete(x -> onBillingReadyResult(dialog, (Task2.TaskResult) x));
        }
    }

    /**
     * Used as a UI refresh rather than a state query and always returns false. It forwards the
     * call to a Checkable page, then sets the description and button label from the current
     * ProductItem.
     */
    @Override
    public boolean isChecked() {
        if (pager != null && pagerAdapter != null) {
            int index = pager.getCurrentItem();
            Fragment fragment = pagerAdapter.getItem(index);
            if (fragment instanceof Checkable) {
                ((Checkable) fragment).isChecked();
            }
            ProductItem item = pagerAdapter.getProductAt(index);
            // Without a pager or adapter the method instead finishes the activity, which is what
            // the onClick guard relies on.
            descriptionView.setText(item.getDescription());
            buyButton.setText(item.getPeriod());
            // With owned features the button shows the free label with owned over selected counts;
            // 2 owned of 5 selected gives "<free> (2/5)". With nothing owned, the item's period
            // label stays.
            if (Objects.equals(item.getSku(), "features") && Monetizer.isFeatureSelectionEnabled()) {
                if (fragment instanceof ProductsFragment) {
                    ProductsFragment productsFragment = (ProductsFragment) fragment;
                    int ownedCount = productsFragment.getOwnedItems().size();
                    int selectedCount = productsFragment.getSelectedItems().size();
                    if (ownedCount > 0) {
                        buyButton.setMaxLines(1);
                        buyButton.setText(getString(R.string.label_free) + " (" + ownedCount + "/" + selectedCount + ")");
                    }
                }
            } else if (Objects.equals(item.getSku(), "ads") && !Monetizer.isAdsShown()) {
                // The reward loads asynchronously, so the button first shows the period label and
                // is then relabelled with the point count.
                Monetizer.loadReward().onSuccess(new Task2.TaskHost() {
                    public void onRewardLoaded(AdManager.RewardInfo reward) {
                        // the page may have changed while the reward was loading
                        if (pager.getCurrentItem() == index) {
                            buyButton.setText(getString(R.string.action_view_ads) + " (+" + (int) reward.value + "pts)");
                        }
                    }

                    @Override
                    public void onPromise(Object result) {
                        onRewardLoaded((AdManager.RewardInfo) result);
                    }
                });
            }
            return false;
        }
        ToastUtils.makeToastFromResource(this, R.string.text_error_common, Toast.LENGTH_SHORT);
        finish();
        return false;
    }

    /**
     * The task result is ignored; registration happens whether the load succeeded or not.
     */
    private void registerBillingListener(Task2.TaskResult result) {
        BillingManager.getInstance().addConnectionListener(purchaseListener);
    }

    /**
     * Runs once billing initialization completes, whatever its outcome. The caller's deferred
     * promise then settles with the product query's result.
     */
    private void attachPurchaseFlow(DeferredPromise promise, Task2.TaskResult result) {

            promise.followPromise(this.queryProducts());
        }


    /**
     * Ends in updatePlanButton. In ads mode with a started editor session, the editor is first
     * asked whether its changes need validation before the premium dialog is allowed.
     */
    private void checkEditorAccess(){

            final Runnable r = this::updatePlanButton;
            Runnable remoteCheck = () -> showPremiumDialog(r);
            if(Monetizer.isAdsMode()){
                PremiumOrchestrator orchestrator = Monetizer.getPremiumOrchestrator();
                PremiumOrchestrator.ActivitySession session = orchestrator != null ? orchestrator.findSession(EditorActivity.class): null;
                if(session != null && session.isStarted()) {
                    EditorActivity activity = (EditorActivity) session.getActivity();
                    // Shows the restore message; it is chained with onFinally so it runs after the
                    // validation request however it ends.
                    final Task2.TaskHost r_ = x -> showRestoreMessage((Void) x);
                    Task2 isValidationNeeded = activity.createValidationRequest()
                            .onSuccess(isNeeded -> showEditorPurchaseDialog(remoteCheck, activity, r_, (Boolean) isNeeded))
                            .onFinally(r_);

                    // Binds a cancelable wait dialog with locked orientation to the validation
                    // request, so the user sees progress while the editor answers.
                    PromiseDialogHelper.fromPromiseOptional(this, isValidationNeeded,
                            new ButtonSpec(new DialogProgress(
                                    Dialogs.createDefaultDialog().setCancelableOnTouchOutside(false).setLockOrientation(true)
                            ).setCancelable(true), getString(StringResIds.msg_please_wait), 1000L), null, null, true);

                    // Returning here keeps remoteCheck from running twice; in this path it runs
                    // only through showEditorPurchaseDialog.
                    return;
                }
            }
            remoteCheck.run();
        }



    /**
     * Returns the licence state as it was before any change, not whether a plan got applied.
     * Without a licence, with the ads plan allowed and a premium snapshot that has not expired, it
     * applies the ads plan with interstitial rewards off and a 60000 ms (one-minute) interstitial
     * interval.
     */
    private boolean checkPremiumStatus() {

        boolean result = Monetizer.hasActiveLicence();

        if(!result && Monetizer.isAdsPlanAllowed() && !Monetizer.getPremiumSnapshot().isExpired()){
            Monetizer.applyPlan(QcmMaker.getInstance().getMonetizerConfiguration()
                    .setRewardConfiguration(new Monetizer.RewardConfiguration.Builder()
                            .setRewardForInterstitialAdsSupported(false)
                            .setInterstitialIntervalMillisec(60000L)
                            .build())
                    .build()
                    .build());
        }

        return result;
    }

    /**
     * In ads mode "applied" reflects the licence check; otherwise it is the result of switching to
     * the ads plan. Either way, the label and toast are shown only after a fresh premium snapshot
     * arrives.
     */
    private void updatePlanButton() {
        boolean applied;
        if (Monetizer.isAdsMode()) {
            applied = checkPremiumStatus();
        } else {
            applied = Monetizer.applyPlan(PremiumDialogs.buildAdsPlan());
        }
        QcmMaker.getAnalytics().trackAdsSwitch(applied);

        final String label;
        final String message;
        // Once the plan is applied, the button offers to stop ads; otherwise it offers the switch
        // again.
        if (applied) {
            label = getString(R.string.action_stop_ads);
            message = getString(R.string.msg_ads_plan_applied);
        } else {
            message = getString(R.string.msg_ads_plan_not_applied);
            label = getString(R.string.action_switch_to_ads);
        }

        PromiseDialogHelper.fromPromiseOptional(this,
                Monetizer.requestPremiumSnapshot()
                        .onSuccess(snapshot -> showBillingStatus(label, message, (Monetizer.PremiumSnapshot) snapshot)),
                new ButtonSpec(new DialogProgress(
                        Dialogs.createDefaultDialog().setCancelableOnTouchOutside(false).setLockOrientation(true)
                ).setCancelable(false), null, 1000L), null, null, true);
    }



    private void close() {
        finish();
    }

    /**
     * Maps the product's ISO 8601 billing period label to display text; null or any other period
     * gives the unavailable label.
     */
    private String getPeriodLabel(com.solrozo.qcm.monetizations.core.ProductItem info) {
        String period = info.getLabel();

        if (period == null) {
            return getString(R.string.label_unavailable);
        }

        switch (period) {
            case "P1Y":
                return getString(R.string.msg_price_per_year, PeriodFormatter.formatPeriod(this, info));

            // A monthly product whose sku title is "subs" gets the per-month text with no price
            // argument; any other monthly product uses the per-year text with the formatted
            // period.
            case "P1M":

                if("subs".equals(info.getSkuTitle()))
                    return getString(R.string.msg_price_per_month);
                else
                    return getString(R.string.msg_price_per_year, PeriodFormatter.formatPeriod(this, info));

            default:
                return getString(R.string.label_unavailable);
        }
    }

    private void handleAdsClosed(Task2.TaskResult result) {

        // Leaves for home only when the flow's result state is 255 and premium is unlocked with an
        // unexpired licence; in every other case the user stays on this screen.
        if(result.getState() == 255){


            if(Monetizer.isPremiumUnlocked() && !Monetizer.isLicenceExpired()) {
                Analytics.getInstance().dispatch("close_self", WelcomeActivity.class);
                QcmMaker.openHome(this);
                finish();
            }
        }
    }



    /**
     * Reached when the consent form succeeds; the consent information itself is not inspected
     * before moving on to checkEditorAccess.
     */
    private void onBillingSetupResult(ConsentInformation result) {

        checkEditorAccess();
    }

    private void showBillingStatus(String field, String msg, Monetizer.PremiumSnapshot snapshot) {
        // isChecked first resets the button from the current item, then the status label passed in
        // overrides that text.
        isChecked();
        buyButton.setText(field);

        ToastUtils.makeToast(this, msg, Toast.LENGTH_LONG).show();
    }



    private static void notifyPremiumUnlocked() {

        // Pending analytics are sent only when opening the main app reports success.
        if(QcmMaker.openMainApp()){
            QcmMaker.getAnalytics().sendPending();
        }

    }

    private static void runOnSuccess(Runnable r, Double result){

        r.run();
    }

    /**
     * Runs the follow-up first, then marks the trial as an activation only when the trial captured
     * at dialog time is valid.
     */
    private static void runAfterReward(Runnable r, Subscription trial, Double res){

        r.run();
        if(SubscriptionChecks.isValid(trial))
            TrialBootstrap.getInstance().markType(Subscription.TYPE_ACTIVATION);
    }

    /**
     * Only the lowest bit of the dialog choice is tested: bit set grants the given points (15 from
     * showPremiumDialog), and bit clear logs hesitation and tells the user the choice was not
     * confirmed.
     */
    private void handleOptOutPoints(int points, Runnable onSuccess, Subscription trial, Integer choice) {
        if ((choice.intValue() & 1) == 1) {
            Monetizer.getPremiumOrchestrator().grantPoints(points, true, "opt_out_premium_points")
                    .onSuccess(x -> runAfterReward(onSuccess, trial, (Double) x))
                    .onFailure(x -> onPointsError((Throwable) x));
        } else {
            QcmMaker.getAnalytics().logEvent("opt_out_ads_plan_hesitate");
            ToastUtils.makeToastFromResource(this, R.string.msg_choice_not_confirmed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPointsError(Throwable error) {
        ToastUtils.makeToastFromResource(this, R.string.text_error_common, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same bit test as the opt-out path, but grants a single point and does not touch the trial.
     */
    private void handleOptInDialog(Runnable onSuccess, Integer choice) {
        if ((choice.intValue() & 1) == 1) {
            Monetizer.getPremiumOrchestrator().grantPoints(1.0, true, "opt_out_premium_points")
                    .onSuccess(x -> runOnSuccess(onSuccess, (Double) x))
                    .onFailure(x -> onOptInPointsError((Throwable) x));
        } else {
            QcmMaker.getAnalytics().logEvent("opt_in_ads_plan_hesitate");
            ToastUtils.makeToastFromResource(this, R.string.msg_choice_not_confirmed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onOptInPointsError(Throwable error) {
        ToastUtils.makeToastFromResource(this, R.string.text_error_common, Toast.LENGTH_SHORT).show();
    }



    /**
     * Dismisses the progress dialog first so it cannot outlive a failed initialization. A manager
     * that is not connected only produces a toast; the activity stays open.
     */
    private void onBillingReadyResult(ProgressDialogFragment progress, Task2.TaskResult task) {

        progress.dismiss();
        BillingManager manager = (BillingManager) task.getValue();
        if (!manager.isConnected()) {
            ToastUtils.makeToast(BillingProductActivity.this, "Billing service unavailable, please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The task argument only matches the completion listener's shape and is not read.
     */
    private static void dismissDialog(ProgressDialogFragment progress, AsyncTask completionTask){

        progress.dismiss();
    }

    /**
     * The purchase info is not used; the short 500 ms delay gives the purchase UI time to close
     * before this activity finishes.
     */
    private void finishDelayed(BillingManager.PurchaseInfo purchaseInfo) {
        final Runnable r = BillingProductActivity.this::finishWithWelcome;
        QcmMaker.postDelayedOnMain(r, 500L);
    }

    private void finishWithWelcome() {

        // Opens home first when the app is not initialized, so finishing here does not leave the
        // user without a screen.
        if(!QcmMaker.getInstance().isInitialized()) {
            QcmMaker.openHome(BillingProductActivity.this);
        }
        BillingProductActivity.this.finish();
    }



    /**
     * Always returns a Task2 for the product query. When billing is not ready, the returned
     * DeferredPromise settles only after initialization and the query have both run.
     */
    public Task2 loadBillingFlow() {
        if (!BillingManager.isReady()) {
            DeferredPromise promise = new DeferredPromise();
            BillingManager.initializeAsync(this)
                    .onComplete(t -> attachPurchaseFlow(promise, (Task2.TaskResult) t));

            return promise;
        }

        return queryProducts();
    }

    // mask bits: 2 enables the features page, 4 the ads page; either one enables the free page
    private List buildProductPages(List billingItems, int mask) {

        // Page order comes out as subscriptions, then features, ads and free, with the
        // non-subscription products appended last from the snapshot list.
        List<ProductItem> items = new ArrayList<>();
        List<ProductItem> snapshot = new ArrayList<>();
        List<com.solrozo.qcm.monetizations.core.ProductItem> items_ = new ArrayList<>();

        // The currency is taken from the first product and reused for the synthetic pages.
        String currency = null;
        for (com.solrozo.qcm.monetizations.core.ProductItem item : (List<com.solrozo.qcm.monetizations.core.ProductItem>) billingItems) {

            if(currency == null) {
                currency = item.getCurrency();
            }

            // The product's own type decides the group: "subs" products become premium plan rows,
            // and every other type becomes a legacy plan row.
            if (Objects.equals(item.skuDetails.getType(), "subs")) {
                String title = getString(R.string.label_premium_plan);

                // The constructor's price slot receives the currency code, and its period slot
                // receives the button label from getPeriodLabel.
                items.add(new ProductItem(
                        item.getSku(),
                        item.info.title,
                        title,
                        item.getCurrency(),
                        getPeriodLabel(item),
                        item));
            }
            else {
                String title = getString(R.string.label_legacy_premium_plan);

                items_.add(item);
                snapshot.add(new ProductItem(
                        item.getSku(),
                        item.info.title,
                        title,
                        item.getCurrency(),
                        getPeriodLabel(item),
                        item));
            }
        }

        // With showProducts passing mask 6, this test is 6 & 2 = 2, so the page appears whenever
        // both feature flags allow it.
        if(featuresEnabled && Monetizer.isFeaturesEnabled() && (mask & 2) != 0) {
            items.add(new ProductItem("features",
                    getString(R.string.action_features),
                    getString(R.string.label_features_description),
                    currency,
                    getString(R.string.label_free),
                    null));
        }

        // Mask 6 & 4 = 4, so with showProducts the ads page depends only on ads availability.
        if(Monetizer.isAdsAvailable() && (mask & 4) != 0) {
            String priceLabel;
            // The button label follows the ads state: outside ads mode it offers the switch, and
            // in ads mode it reads stop while an ad is shown and view otherwise.
            if (!Monetizer.isAdsMode()){
                priceLabel = getString(R.string.action_switch_to_ads);
            } else {

                if (Monetizer.isAdsShown()) {
                    priceLabel = getString(R.string.action_stop_ads);
                }
                else {
                    priceLabel = getString(R.string.action_view_ads);
                }
            }

            items.add(new ProductItem("ads",
                    getString(R.string.label_ads),
                    getString(R.string.label_ads_support),
                    currency,
                    priceLabel,
                    null));
        }

        // 6 & 6 is non-zero, so any mask with either bit set keeps the free page when free access
        // is allowed.
        if(Monetizer.isFreeAccessAllowed() && (mask & 6) != 0) {

            items.add(new ProductItem("free",
                    getString(R.string.action_features_highlighted),
                    getString(R.string.label_free_description),
                    currency,
                    QcmMaker.isFullVersion() ? getString(R.string.action_watch_announcement) : getString(R.string.action_install),
                    null));
        }

        items.addAll(snapshot);

        // A new adapter replaces any previous one, so a retry or a new intent rebuilds every page
        // and its fragment cache.
        pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager(), items);
        pager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side alive, so fragments and their selections are not
        // recreated while swiping across the few pages built here.
        pager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(pager);
        // ViewPager does not report the first page to its listener when an adapter is set, so page
        // 0 is selected by hand before any jump to the requested page.
        onPageSelected(0);
        selectInitialPage(items);

        return items;
    }

    /**
     * Mask 6 sets both page bits, so the features, ads and free pages are all allowed.
     */
    private List showProducts(List skuList) {
        return buildProductPages(skuList, 6);
    }

    /**
     * Accepts a null error. Builds a dialog whose buttons depend on whether some products are
     * already activated and on the billing error code.
     */
    private void showProductLoadError(Throwable error) {

        if(error != null) {
            error.printStackTrace();
        }

        List activated = BillingProductManager.getInstance().getActivatedProducts();
        String message = getString(R.string.text_product_list_load_error);

        // A null label leaves out the ignore button when nothing is activated, so there is nothing
        // to fall back to.
        String[] btnLabels = new String[]{
                getString(R.string.label_feedback),
                activated.isEmpty() ? null : getString(R.string.label_ignore),
                getString(R.string.label_retry),
        };

        String errorMsg = "";
        if(error instanceof BillingManager.BillingException){
            int code = ((BillingManager.BillingException) error).getResponseCode();
            // These two codes mean billing itself cannot be reached. The features page is then
            // dropped, the code is appended to the title, and the middle button offers offline
            // access with ads when nothing is activated.
            featuresEnabled = code != BillingManager.BillingException.BILLING_UNAVAILABLE_CODE &&
                    code != BillingManager.BillingException.UNKNOWN_RESPONSE_CODE;

            if(!featuresEnabled) {
                errorMsg = " #(" + code + ")";
                message = getString(R.string.text_remote_product_list_error);
                btnLabels = new String[]{
                        getString(R.string.label_feedback),
                        getString(activated.isEmpty() ? R.string.label_offline_access_with_ads : R.string.label_ignore),
                        getString(R.string.label_retry),
                };
            }

        } else {
            // Any other error restores the features page for the next build.
            featuresEnabled = true;
        }

        Dialogs.createMessageDialog(this, R.drawable.ic_load_error,
                        getString(R.string.text_error) + errorMsg,
                        message, btnLabels, (j, i) -> onPlansDialogClick(activated, j, i))
                .setLargeIcon2(true)
                .setVerticalButtons(true);
    }

    /**
     * Index -1 reloads the whole billing flow, and -2 builds pages from the already activated
     * products with mask 6. Any other index closes the activity.
     */
    private void onPlansDialogClick(List activated,
                                    CommonDialog j, int i) {
        if(i == -1){
            loadBillingFlow();
        } else if(i == -2) {
            buildProductPages(activated, 6);
        }

        else
            close();
    }

    private void selectInitialPage(List<ProductItem> items) {

        // Runs only until the first successful jump; indexNavigationDone survives recreation, so
        // later rebuilds keep the user's current page.
        if(!indexNavigationDone) {

            String indexSettings = getIntent().getStringExtra(Intent.EXTRA_INDEX);
            String productSku = getIntent().getStringExtra(EXTRA_SKU);
            if(TextUtils.isEmpty(indexSettings))
                indexSettings = getIntent().getStringExtra(EXTRA_INDEX);

            // A non-zero string index wins; otherwise the int extras are tried under
            // Intent.EXTRA_INDEX, then EXTRA_INDEX, defaulting to 0.
            int index = indexSettings != null && IconUtils.parseInt(indexSettings) != 0 ? IconUtils.parseInt(indexSettings) :
                    getIntent().getIntExtra(Intent.EXTRA_INDEX, getIntent().getIntExtra(EXTRA_INDEX, 0));
            if(index != 0 || !TextUtils.isEmpty(productSku)) {
                // A sku is used only when no index was given. A sku not found among the pages
                // leaves the index at 0.
                if (index == 0 && !TextUtils.isEmpty(productSku)) {
                    // "costless" resolves to "free" when ads are unavailable but free access is
                    // allowed, and to "ads" otherwise.
                    String sku = "costless".equals(productSku) ? (!Monetizer.isAdsAvailable() && Monetizer.isFreeAccessAllowed() ? "free":"ads"):productSku;
                    for(int i=0; i < items.size(); i++) {
                        if (sku.equals(items.get(i).getSku())) {
                            index = i;
                            break;
                        }
                    }
                }

                // Negative indexes count from the end: with 5 pages, -1 becomes 4 and -6 becomes 4
                // after two additions.
                if (index < 0) {
                    while (index < 0){
                        index += pagerAdapter.getCount();
                    }
                }
                pager.setCurrentItem(Math.max(index, 0));
                QcmMaker.getAnalytics().logBillingPageOpen(items, index);
                indexNavigationDone = true;
            }
        }

    }


    private void onFragmentPlanSelected(Fragment selectedFragment, com.solrozo.qcm.monetizations.core.ProductItem item) {
        isChecked();
        QcmMaker.getAnalytics().trackFragment(this, selectedFragment);
    }

    private void refreshUi(com.solrozo.qcm.monetizations.core.ProductItem item){
        isChecked();
    }

    /**
     * Ads may be requested only after consent, so the consent form is shown first when needed.
     * Only its success leads to checkEditorAccess.
     */
    private void openAdsPlan() {
        AdManager adManager = AdManager.getInstance();

        if(adManager.canRequestAds()){
            checkEditorAccess();
        }
        else {
            adManager.showConsentForm(this)
                    .addSuccessListener(x -> onBillingSetupResult((ConsentInformation) x))
                    .addErrorListener(x -> onLoadError((Throwable) x));
        }
    }

    private void onLoadError(Throwable throwable) {
        throwable.printStackTrace();
        ToastUtils.makeToastFromResource(this, R.string.text_error_common, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a blocking progress dialog while both "subs" and "inapp" products are queried. The
     * returned BackgroundTask wraps the query so callers can chain on it.
     */
    private Task2 queryProducts() {


        ProgressDialog dialog = new ProgressDialog(BillingProductActivity.this);
        dialog.setMessage(getString(R.string.msg_loading_products));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        AsyncTask task = QcmMaker.getInstance().getBillingProductManager().query(
                        "subs",
                        "inapp"
                )
                .addSuccessListener(new AsyncTask.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        onListLoaded((List) result);
                    }
                    public void onListLoaded(final List productItems) {
                        // A null or empty list is treated as a load error, so the user gets the
                        // retry dialog rather than an empty pager.
                        if (productItems == null || productItems.isEmpty()) {
                            showProductLoadError(new IllegalStateException("No products currently available"));
                        } else {
                            showProducts(productItems);
                        }
                    }
                })
                .addErrorListener(x -> showProductLoadError((Throwable) x))
                .addCompletionListener(p -> dismissProgressIfShowing(dialog, (AsyncTask) p));

        // Cancelling the progress dialog stops a running query and closes the whole activity,
        // since there is nothing to show without products.
        dialog.setOnCancelListener(d -> onProgressCancel(task, d));
        return new BackgroundTask(task);
    }

    /**
     * Skipped while finishing, so no dialog is dismissed on an activity that is going away.
     */
    private void dismissProgressIfShowing(ProgressDialog dialog, AsyncTask p){
        if(!BillingProductActivity.this.isFinishing() && dialog.isShowing())
            dialog.dismiss();
    }

    private void onProgressCancel(AsyncTask task, DialogInterface d){
        if(task != null && task.isRunning())
            task.cancel();
        BillingProductActivity.this.finish();
    }


    private static void clearErrorOnCheck(ConfirmDialog d, CompoundButton c, boolean checked){

        d.getCheckboxLabelView().setError(null);

    }

    /**
     * Runs onSuccess at once when premium is active, or when no reward is pending and the ads plan
     * is allowed. Otherwise it asks for confirmation through a checkbox dialog whose wording
     * depends on ads mode.
     */
    public void showPremiumDialog(Runnable onSuccess){


        if((!Monetizer.isRewardPending() && Monetizer.isAdsPlanAllowed()) || Monetizer.isPremiumActive()) {
            onSuccess.run();
            return;
        }

        String title, msg, field, dialogMsgLabel;
        CompletionCallback callback;
        int icon;

        String agreement;

        if(Monetizer.isAdsMode()) {
            icon = R.drawable.ic_billing_consent;
            title = getString(R.string.label_billing_consent);

            String _msg = getString(R.string.msg_ads_setting_cancel_leave) +"<br/><br/>";

            _msg += getString(R.string.text_ads_consent_off);

            // The trial is captured now so the opt-out callback later marks the same subscription
            // that the message described.
            final Subscription trial = TrialBootstrap.getInstance().getCurrentSubscription();

            if(SubscriptionChecks.isValid(trial)) {
                _msg += " <font color='#E53935'>" + getString(R.string.label_shared_ux_offer) + "</font> ";
            }

            // The 15 here matches the 15 points that handleOptOutPoints grants when this dialog is
            // confirmed.
            _msg += getString(R.string.text_get_ad_gain, 15);

            // The extra reward text appears when there is no reward snapshot or it has counted
            // fewer than 15.
            if(Monetizer.getRewardSnapshot() == null || Monetizer.getRewardSnapshot().getCount() < 15)
                _msg += getString(R.string.text_ad_reward_till10);

            msg = _msg;
            field = getString(R.string.action_block_ad_targeting);
            callback = choice -> handleOptOutPoints(15, onSuccess, trial, (Integer) choice);
            dialogMsgLabel = getString(R.string.msg_ad_revoked_confirm);

        } else {
            icon = R.drawable.ic_premium_support;
            title = getString(R.string.label_premium_support);

            String _msg = getString(R.string.text_premium_consent_off) + " ";
            // The agreement wording passed into the explanation differs for rewarded-only ads and
            // for general ads.
            if(Monetizer.isRewardedAdOnly()) {
                _msg += getString(R.string.text_ad_reward_adjap_till10);
                agreement = getString(R.string.label_rewarded_ads_agreement);
            }
            else {
                _msg += getString(R.string.text_ad_reward);
                agreement = getString(R.string.label_ads_agreement);
            }

            String offerLabel = "<br/><br/>";

            _msg += offerLabel;
            msg = _msg + getString(R.string.msg_opt_in_border_explain, agreement);


            field = getString(R.string.action_remove_ads);
            callback = choice -> handleOptInDialog(onSuccess, (Integer) choice);
            dialogMsgLabel = getString(R.string.msg_opt_in_seamless_move);
        }

        // Kept as a separate local so the show listener below can use it as the checkbox error
        // text.
        String s = dialogMsgLabel;
        ConfirmDialog d = ConfirmDialog.build(this,
                icon,
                title,
                msg,
                field,
                new String[]{getString(R.string.action_cancel), getString(R.string.action_setting)},
                callback);

        d.enableLinks()
                .setMessageTextSize(getResources().getDimension(R.dimen.abc_text_size_small_material))
                .setMessageJustification(1)
                .setForceStackButtons(true);

        // The positive button is rewired only once the dialog is shown, since its button view is
        // not available before that.
        d.addShowListener(a -> validateAndProceed(d, s, a));

    }

    // the positive button only closes the dialog once the agreement checkbox is ticked
    private static void validateAndProceed(ConfirmDialog d, String s, DialogInterface a) {

        d.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(b -> {
                    // The label is made focusable so requestFocus can move focus to it and its
                    // error popup is shown.
                    d.getCheckboxLabelView().setFocusable(true);
                    d.getCheckboxLabelView().setFocusableInTouchMode(true);
                    if (d.getCheckBox().isChecked()) {
                        d.dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
                    } else {
                        d.getCheckboxLabelView().setError(s);
                        d.getCheckboxLabelView().requestFocus();
                        // Ticking the checkbox afterwards clears the error again through
                        // clearErrorOnCheck.
                        d.setCheckboxChangeListener((button, checked) -> clearErrorOnCheck(d, button, checked));
                    }
                });
    }


    private void showRestoreMessage(Void aVoid) {

        ToastUtils.makeToastFromResource(this, R.string.text_credit_border_attached, Toast.LENGTH_SHORT).show();
    }

    private void onRewardResult(Runnable onFinish, Object rewardStatus) {

        ToastUtils.makeToastFromResource(this, R.string.text_credit_border_attached, Toast.LENGTH_SHORT).show();
        onFinish.run();
    }

    /**
     * Index -1 saves the editor's changes, toasts, and continues to onFinish on success; a failure
     * opens the exit dialog. Any other index skips the save and just signals r.
     */
    private void onEditorDialogClick(EditorActivity activity, Runnable onFinish, Task2.TaskHost r, CommonDialog d, int index) {
        if (index == -1) {
            activity.saveChanges()
                    .onSuccess(rewardStatus -> onRewardResult(onFinish, rewardStatus))
                    .onFailure(thrw -> showExitDialog(r, (Throwable) thrw))
                    .onFinally(r);
        } else
            r.onPromise(null);
    }

    private void showExitDialog(Task2.TaskHost r, Throwable thrw) {
        Dialogs.createMessageDialog(this, R.drawable.ic_exit_warning,
                getString(R.string.text_error_common), getString(R.string.msg_discard_base), new String[]{getString(R.string.action_yes), getString(R.string.action_dismiss)}, (a, index) -> onExitDialogClick(r, a, index));
    }

    /**
     * Index -1 leaves through onBackPressed; anything else signals r so the waiting flow can
     * finish.
     */
    private void onExitDialogClick(Task2.TaskHost r, CommonDialog a, int index) {
        if (index == -1) {
            this.onBackPressed();
        } else {
            r.onPromise(null);
        }
    }

    /**
     * When the editor needs no validation, the premium flow continues at once; otherwise the user
     * is first asked to restore before continuing.
     */
    private void showEditorPurchaseDialog(Runnable onSuccess, EditorActivity activity, Task2.TaskHost r, Boolean aBoolean) {

        if (!aBoolean)
            onSuccess.run();
        else {
            Dialogs.createMessageDialog(this, R.drawable.ic_border_attach,
                            getString(R.string.label_border_attach),
                            getString(R.string.msg_toc_content_cancel),
                            new String[]{getString(R.string.action_restore) + " " + getString(R.string.label_border) + " " + getString(R.string.label_to_ensure_credits), getString(R.string.action_dismiss)},
                            (a, index) -> onEditorDialogClick(activity, onSuccess, r, a, index))
                    .setForceStackButtons(true);

        }
    }



    /**
     * Only "subs" products and the synthetic rows get their own pages. Other products are kept by
     * label so a subscription page can offer the matching one-time product beside it.
     */
    class ProductPagerAdapter extends FragmentPagerAdapter {

        private final List<ProductItem> items = new ArrayList<>();
        /**
         * Keyed by sku and holding both product types, so getProductAt can resolve whichever
         * product a page currently reports.
         */
        private final HashMap<String, ProductItem> itemsById = new LinkedHashMap<>();
        private final HashMap<String, ProductItem> subscriptionItems = new LinkedHashMap<>();
        private final HashMap<String, ProductItem> inappItems = new LinkedHashMap<>();
        /**
         * Caches one fragment per position, so getItem returns the same instance to the pager,
         * onPageSelected and isChecked.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        public ProductPagerAdapter(FragmentManager x, List<ProductItem> result) {
            super(x);

            for (ProductItem info : result) {

                com.solrozo.qcm.monetizations.core.ProductItem product = info.getProduct();

                if(product != null) {

                    if (Objects.equals(product.getSkuTitle(), "subs")) {
                        items.add(info);
                        subscriptionItems.put(product.getLabel(), info);
                    }
                    else {
                        // A later product with the same label replaces the earlier one in this
                        // map.
                        inappItems.put(product.getLabel(), info);
                    }

                    itemsById.put(info.sku, info);
                }
                else {
                    items.add(info);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).getTitle();
        }

        /**
         * Builds each page's fragment once and caches it. A position whose sku has no fragment
         * type returns null and is not cached.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = fragments.get(position);
            if(fragment != null) {
                return fragment;
            }

            ProductItem item = items.get(position);
            com.solrozo.qcm.monetizations.core.ProductItem product = item.getProduct();
            Fragment created = null;

            if(product != null) {
                // A subscription sharing its period label with a one-time product gets the
                // combined options fragment; otherwise it gets the single-subscription fragment.
                ProductItem one = inappItems.get(product.getLabel());

                com.solrozo.qcm.monetizations.core.ProductItem inAppProduct = one != null ? one.getProduct() : null;
                if(inAppProduct != null) {
                    created = SubscriptionOptionsFragment.newInstance(product, inAppProduct);
                }
                else {

                    created = SubscriptionFragment.newInstance(product);
                }

                fragments.put(position, created);
                return created;
            }
            else {
                switch (item.getSku()) {
                    case "ads":
                        // These fragments receive the row's price slot, which holds the currency
                        // for rows built by buildProductPages.
                        created = AdsSettingsFragment.newInstance(item.price);
                        break;
                    case "features":
                        created = ProductsFragment.newInstance(item.price);
                        break;
                    case "free":
                        created = PremiumInfoFragment.newInstance(item.price);
                        break;
                }
            }

            if(created != null) {
                fragments.put(position, created);
                return created;
            }

            return null;
        }

        /**
         * When the page reports a product, the row found by that product's sku in itemsById is
         * returned. Otherwise, or when no row matches, it falls back to the row at the index.
         */
        public ProductItem getProductAt(int index) {

            ProductItem productItem = null;
            Fragment fragment = getItem(index);
            if(fragment instanceof ProductItemSource) {
                com.solrozo.qcm.monetizations.core.ProductItem product = ((ProductItemSource) fragment).getItem();

                if ("subs".equals(product.getSkuTitle())) {
                    productItem = itemsById.get(product.getSku());
                }
                else if("inapp".equals(product.getSkuTitle())) {
                    productItem = itemsById.get(product.getSku());
                }
            }
            return productItem == null && items.size() > index ? items.get(index) : productItem;
        }

    }

    /**
     * One pager row: a billing product with display text, or a synthetic page when product is
     * null. The period is mutable so the ads branch of onClick can keep its relabelled button
     * text.
     */
    public final class ProductItem implements Itemizable {

        final String sku;
        final String title;
        final String description;
        final String price;
        final com.solrozo.qcm.monetizations.core.ProductItem product;
        String period;

        ProductItem(String sku, String title, String description, String price, String period, com.solrozo.qcm.monetizations.core.ProductItem i) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.price = price;
            this.period = period;
            this.product = i;
        }

        public String getSku() {
            return sku;
        }

        public String getPeriod() {
            return period;
        }

        public com.solrozo.qcm.monetizations.core.ProductItem getProduct() {
            return product;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public void setPeriod(String period) {
            this.period = period;
        }
    }

}
