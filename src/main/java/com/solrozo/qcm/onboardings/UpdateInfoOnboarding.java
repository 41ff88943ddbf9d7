/*
 * Runs an onboarding on the home screen that opens the navigation drawer, scrolls its menu and
 * points a tap target at either the settings entry in the drawer header or the write-us menu item.
 * onPrepare reads the variation from the first argument and sends the user to HomeActivity2 when
 * started from any other activity. onStarted uses that variation to pick a scenario. Each scenario
 * waits for the menu RecyclerView to stop scrolling before it shows its target. It does this with
 * a scroll listener and a delayed runnable that reach each other through a shared holder.
 * Cancelling the settings target chains into the "email_us" onboarding and then a reminder dialog
 * whose button stays locked during a countdown.
 */
package com.solrozo.qcm.onboardings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import app.analytics.AnalyticsTracker;
import app.bootstrap.FeedbackManager;
import app.bootstrap.UpdateManager;
import app.cache.NullableParcelable;
import resources.ResDrawables;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import app.text.ClickableLinkMovement;
import app.events.EventArgs;

import java.util.ArrayList;
import java.util.List;

public class UpdateInfoOnboarding extends BaseOnboarding {
    public static final String NAME = "update_info";
    public static final int UPDATE_VARIATION_DISCOVER_NOW = -1;
    public static final int UPDATE_VARIATION_DISCOVER_LATER = -2;
    public static final int UPDATE_VARIATION_EMAIL_US = 0x0;
    /**
     * Chosen from the first onboarding argument in onPrepare. DISCOVER_NOW and DISCOVER_LATER lead
     * to the settings scenario (subject to the version check in onStarted); EMAIL_US always leads
     * to the write-us scenario.
     */
    private int updateVariation = UPDATE_VARIATION_DISCOVER_NOW;
    /**
     * Filled by displayWriteToUsTapTarget. It maps menu item ids to their attached item views and
     * is replaced on each call rather than merged.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();

    @Override
    protected boolean onPrepare(final FragmentActivity activity, Object[] args) {
        // The drawer and menu views looked up later belong to HomeActivity2. From any other
        // activity, the app is relaunched with this onboarding's name, the current activity is
        // finished, and false is returned so preparation stops here.
        if (!(activity instanceof HomeActivity2)) {
            QcmMaker.relaunchWithOnboarding(activity, NAME);
            activity.finish();
            return false;
        }
        EventArgs eventArgs = new EventArgs(args);
        // Without arguments the variation keeps its default, DISCOVER_NOW.
        if (eventArgs.length()>0)
            updateVariation = eventArgs.getIntVariable(0);

        return super.onPrepare(activity, args);
    }

    @Override
    public void onReset() {
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        UpdateManager updateManager = UpdateManager.getInstance();
        // The settings scenario needs both a variation other than EMAIL_US and a last version from
        // UpdateManager below 141; otherwise the write-us scenario runs. For example,
        // DISCOVER_LATER with a last version of 141 goes to write-us.
        boolean canStartApexDiscovery = updateVariation != UPDATE_VARIATION_EMAIL_US && updateManager.getLastVersion() < 141;

        // Both scenarios first need the drawer fully open, because they read views inside it.
        if (canStartApexDiscovery) openMenuDrawerAndRun(new Runnable() {
            @Override
            public void run() {
                beginDiscoverSettingScreenScenario(activity);
            }
        });
        else openMenuDrawerAndRun(new Runnable() {
            @Override
            public void run() {
                beginWriteUsScenario(activity);
            }
        });
    }


    private void beginDiscoverSettingScreenScenario(final FragmentActivity activity) {
        try {
            // The scroll listener is created before the runnable it must re-post, so the holder is
            // set once the runnable exists.
            final NullableParcelable displayTapTargetRunnableValue = new NullableParcelable();
            NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.nav_view);
            RecyclerView menuRecyclerView;
            try {
                // The menu is taken to be the NavigationView's first child. If the cast fails, the
                // reference stays null and the scroll steps are skipped.
                menuRecyclerView = (RecyclerView) navigationView.getChildAt(0);
            } catch (Exception e) {
                e.printStackTrace();
                menuRecyclerView = null;
            }
            final RecyclerView recyclerView = menuRecyclerView;
            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // When scrolling settles, the check is re-posted 500 ms later. Removing any
                    // pending copy first keeps a single one queued.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !displayTapTargetRunnableValue.isNull()) {
                        Runnable runnable = (Runnable) displayTapTargetRunnableValue.getAs(Runnable.class);
                        removeCallbacks(runnable);
                        postDelayed(runnable, 500);
                    }
                }
            };

            Runnable scenarioRunnable = new Runnable() {
                @Override
                public void run() {
                    // Proceeds only when the list is idle, so the bounds of the target are
                    // measured after scrolling stops. It then drops the listener so later scrolls
                    // cannot post the check again.
                    if (recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        recyclerView.removeOnScrollListener(onScrollListener);
                        beginDiscoverSettingTapTarget(activity);
                    }
                }
            };

            displayTapTargetRunnableValue.set(scenarioRunnable);
            if (recyclerView != null) {
                recyclerView.addOnScrollListener(onScrollListener);
                recyclerView.smoothScrollToPosition(0);
            }
            // Posted whether or not a scroll-state change ever arrives, so the check runs at least
            // once.
            postDelayed(scenarioRunnable, 500);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting up the scenario ends the onboarding with state 3.
            notifyFinished(3);
        }
    }

    private void beginDiscoverSettingTapTarget(final FragmentActivity activity) {

        if (activity.isFinishing()) return;
        // DISCOVER_LATER shows its own title with a question mark appended; every other variation
        // shows the settings title.
        String s = updateVariation == UPDATE_VARIATION_DISCOVER_LATER ? activity.getString(ResourceIds.discover_later_title) + "?" : activity.getString(ResourceIds.discover_settings_title);

        View view = ((NavigationView) activity.findViewById(ResIdsBlockF.nav_view)).getHeaderView(0).findViewById(ResIdsBlockF.nav_header_container).findViewById(ResIdsBlockF.nav_header_settings);
        TapTargetSequence sequence = new TapTargetSequence(activity);

        TapTarget target;

        Rect rect = new Rect();
        // The header item is targeted by its on-screen rectangle, so it must already be laid out
        // and visible in the open drawer.
        view.getGlobalVisibleRect(rect);

        target = TapTarget.forBounds(rect, s, activity.getString(ResourceIds.discover_settings_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.tap_target_color)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());

        sequence.target(target).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean b) {
                // Tapping the target opens the settings screen.
                SettingActivity.start(activity);
            }

            @Override
            public void onSequenceFinish() {
                notifyFinished(2);
            }

            @Override
            public void onSequenceCanceled(TapTarget tapTarget) {

                // On cancel, this onboarding finishes at once with state 4. After 800 ms the
                // "email_us" onboarding starts on "home", and 800 ms after that one finishes, the
                // reminder dialog is shown.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OnboardingManager.getInstance().start(activity, "home", "email_us", true, null, new OnboardingStateListener() {
                            @Override
                            public void onPrepare(BaseOnboarding baseOnboarding) {

                            }

                            @Override
                            public void onPrepared(BaseOnboarding baseOnboarding) {

                            }

                            @Override
                            public void onOnboardingStarted(BaseOnboarding baseOnboarding) {

                            }

                            @Override
                            public void onOnboardingFinished(BaseOnboarding baseOnboarding, int state, PayLoad payLoad) {
                                QcmMaker.runDelayed(() -> {
                                    showEmailUsRemembererDialog(activity);
                                }, 800);
                            }
                        });
                    }
                }, 800);
                notifyFinished(4);


            }
        });
        sequence.start();

    }

    private void beginWriteUsScenario(final FragmentActivity activity) {
        try {
            final NullableParcelable displayTapTargetRunnableValue = new NullableParcelable();
            NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.nav_view);
            RecyclerView menuRecyclerView;
            try {
                menuRecyclerView = (RecyclerView) navigationView.getChildAt(0);
            } catch (Exception e) {
                e.printStackTrace();
                menuRecyclerView = null;
            }
            final RecyclerView recyclerView = menuRecyclerView;
            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !displayTapTargetRunnableValue.isNull()) {
                        Runnable runnable = (Runnable) displayTapTargetRunnableValue.get();
                        removeCallbacks(runnable);
                        postDelayed(runnable, 500);
                    }
                }
            };


            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        recyclerView.removeOnScrollListener(onScrollListener);
                        displayWriteToUsTapTarget(activity);
                    }
                }
            };

            displayTapTargetRunnableValue.set(runnable);
            if (recyclerView != null) {
                recyclerView.addOnScrollListener(onScrollListener);
                // Scroll past the last menu item to reach the bottom of the menu
                recyclerView.smoothScrollToPosition(recyclerView.getChildCount() + 50);
            }

            postDelayed(runnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFinished(3);
        }

    }

    /**
     * Gives forView targets the same styling as the bounds-based settings target. A target made
     * this way follows the view itself, and its id comes from that view.
     */
    private TapTarget createTarpTarget(View view, String title, String description) {
        return TapTarget.forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.tap_target_color)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());

    }

    private void displayWriteToUsTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing()) return;
        NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.nav_view);
        RecyclerView menuRecyclerView;
        try {
            menuRecyclerView = (RecyclerView) navigationView.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
            menuRecyclerView = null;
        }
        // Only the write-us item is read below; the general menu item id is collected as well.
        idViewSparseArray = getIdViewSparseArray(menuRecyclerView, new int[]{
                ResIdsBlockF.nav_menu_item,
                ResIdsBlockF.nav_write_us
        });

        TapTargetSequence sequence = new TapTargetSequence(activity);
        View itemView;
        TapTarget target;

        itemView = idViewSparseArray.get(ResIdsBlockF.nav_write_us);
        target = createTarpTarget(itemView, activity.getString(ResourceIds.write_us_title), activity.getString(ResourceIds.write_us_description));

        // With continueOnCancel set, a cancel moves the sequence on instead of stopping it. With a
        // single target, onSequenceFinish therefore runs after both a tap and a cancel, closing
        // the drawer and reporting state 2.
        sequence.target(target).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean b) {
            }

            @Override
            public void onSequenceFinish() {
                DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(ResIdsBlockF.drawer_layout);
                if (drawerLayout != null) drawerLayout.closeDrawers();
                notifyFinished(2);

            }

            @Override
            public void onSequenceCanceled(TapTarget tapTarget) {

            }
        });

        sequence.start();
    }

    /**
     * Scans only the menu rows the RecyclerView currently has attached, skipping children that are
     * not menu item views, such as headers. A row with no view id (-1) gets its menu item id as
     * view id, so the tap target id matches the item. Rows whose item id is in ids are stored
     * under that id; for example, with ids {nav_menu_item, nav_write_us} and only the write-us row
     * attached, the result holds one entry.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView menuRecyclerView, int[] ids) {
        SparseArray<View> sparseArray = new SparseArray<>();
        List<Integer> integers = new ArrayList<>();

        for (int id : ids) integers.add(id);
        for (int i = 0; i < menuRecyclerView.getChildCount(); i++) {
            View view = menuRecyclerView.getChildAt(i);
            if (!(view instanceof NavigationMenuItemView)) continue;
            NavigationMenuItemView menu = (NavigationMenuItemView) view;
            int itemId = menu.getItemData().getItemId();
            if (menu.getId() == -1) menu.setId(itemId);
            if (integers.contains(itemId)) sparseArray.put(itemId, menu);
        }
        return sparseArray;
    }

    /**
     * If the drawer is already open, the runnable runs immediately. Otherwise a one-shot listener
     * is registered before the drawer is opened 800 ms later, so the opened event cannot be
     * missed, and the listener removes itself on first use.
     */
    private void openMenuDrawerAndRun(final Runnable runnable) {
        final DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(ResIdsBlockF.drawer_layout);
        if (drawerLayout.isOpen()) {
            if (runnable != null) runnable.run();
            return;
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.removeDrawerListener(this);
                if (runnable != null) runnable.run();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.openDrawer(Gravity.START);
            }
        }, 800);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    /**
     * Runs for every finish state. It records the state, and if localization is on and the
     * "update_translation_info" notice is eligible, it launches "localization_update" one second
     * later.
     */
    @Override
    protected boolean onFinished(int state) {
        final Activity activity = getActivity();
        if (activity != null) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.from(activity);
            // The tracker can be absent, in which case only the follow-up check below runs.
            if (analyticsTracker != null) analyticsTracker.trackOnboardingFinished(this, state);
            if (QcmMaker.getInstance().isLocalizationEnabled() && FeedbackManager.getInstance().isEligible("update_translation_info", false)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OnboardingManager.getInstance().launch((FragmentActivity) activity, "home", "localization_update");

                    }
                }, 1000);
            }
        }

        // The base class decides the returned value; the extra steps above never change it.
        return super.onFinished(state);
    }


    /**
     * Shows a reminder dialog whose single button is disabled and counts down while the animator
     * runs. Clicking the button shows a long toast, and clicking a link in the message opens an
     * email draft.
     */
    public static CommonDialog showEmailUsRemembererDialog(final FragmentActivity activity) {
        CommonDialog dialog = Dialogs.show(activity, ResDrawables.woman_askin, activity.getString(ResourceIds.email_us_reminder_title), activity.getString(ResourceIds.email_us_reminder_message),
                new String[]{activity.getString(ResourceIds.email_us_reminder_button)}, (clickedDialog, i) -> {

                    Toast.makeText(activity, ResourceIds.email_us_reminder_toast, Toast.LENGTH_LONG).show();
                });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final int maxValue = 5;
                // The animator counts 0 to 5 over 6000 ms, so the countdown drops about once every
                // 1.2 s. Its start listener disables the button, and both its end and cancel paths
                // restore the plain label and re-enable it.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, maxValue).setDuration(6000);
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        positiveButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        positiveButton.setText(activity.getString(ResourceIds.email_us_reminder_button));
                        positiveButton.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        positiveButton.setText(activity.getString(ResourceIds.email_us_reminder_button));
                        positiveButton.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The label shows the remaining count: an animated value of 2 gives "(3)",
                        // and the final value 5 gives "(0)" before onAnimationEnd restores the
                        // plain text.
                        positiveButton.setText(activity.getString(ResourceIds.email_us_reminder_button) + " (" + (maxValue - ((int) valueAnimator.getAnimatedValue())) + ")");
                    }
                });

                valueAnimator.start();

            }


        });

        dialog.setOnLinkClickListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String contents, ClickableLinkMovement.LinkInfo linkInfo, String traitement) {
                // The email body is the link-text resource formatted with a fixed argument.
                FeedbackManager.sendEmail(activity, activity.getString(ResourceIds.email_us_link_text, "Apex.5.0.11"));
            }

            @Override
            public void onLongClick(String contents) {

            }
        });
        // The dialog controller is disabled when localization is enabled.
        if (QcmMaker.getInstance().isLocalizationEnabled()) dialog.getController().setEnabled(false);
        return dialog;
    }

}
