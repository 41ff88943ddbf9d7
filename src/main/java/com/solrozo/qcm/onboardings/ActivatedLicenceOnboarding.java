/*
 * Runs the onboarding shown after a licence is activated. On the home activity it shows a billing
 * dialog, then opens the navigation drawer and points a tap target at the licence menu item. On
 * any other activity, onPrepare waits for the home activity class given by QcmMaker, restarts this
 * onboarding there and finishes the current activity. onStarted posts the dialog after 800 ms;
 * dismissing the dialog opens the drawer 800 ms later. The drawer-open callback scrolls the menu
 * list, and once the list is idle displayTapTarget builds a one-step TapTargetSequence. The flow
 * reports result 2 on finishing and 3 if preparing the target throws, and onFinished logs the code
 * to AnalyticsTracker.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import app.billing.dialogs.BillingDialogs;
import app.analytics.AnalyticsTracker;
import app.dialog.CommonDialog;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import lifecycle.ActivityWaiter;

import java.util.ArrayList;
import java.util.List;

public class ActivatedLicenceOnboarding extends BaseOnboarding {

    public static final String NAME = "activated_licence";
    /**
     * Maps a menu item id to the item view that is on screen; displayTapTarget replaces the whole
     * map each time it runs.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();


    /**
     * Shared styling for the tap target. The target's id is taken from the view's own id.
     */
    private TapTarget createTarpTarget(View view, String title, String description) {
        return TapTarget.forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.tapTargetColor)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    private void displayTapTarget(final FragmentActivity activity) {

        // A finishing activity makes this return without building a sequence or reporting a
        // result.
        if (activity.isFinishing()) {
            return;
        }

        NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.navigationView);
        RecyclerView aboutRecycler = null;

        try {
            // Treats the NavigationView's first child as its menu RecyclerView. A failed cast, or
            // an exception from a null NavigationView, is caught and printed, and the list stays
            // null.
            aboutRecycler = (RecyclerView) navigationView.getChildAt(0);

        } catch (Exception e) {
            // SWALLOW ...
            e.printStackTrace();
        }

        RecyclerView listView = aboutRecycler;
        final int[] rawViewId = {
                ResIdsBlockF.licenceMenuItem,
        };

        idViewSparseArray = getIdViewSparseArray(listView, rawViewId);
        TapTargetSequence sequence = new TapTargetSequence(activity);


        // With continueOnCancel set, cancelling the single target moves the sequence on, so it
        // still ends in onSequenceFinish and reports result 2.
        sequence.target(createTarpTarget(idViewSparseArray.get(ResIdsBlockF.licenceMenuItem), activity.getString(ResourceIds.licenceTapTargetTitle), activity.getString(ResourceIds.licenceTapTargetDescription)))
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {

                    }
                });
        sequence.start();
    }

    /**
     * Only child views currently attached to the RecyclerView are scanned, so a menu item that is
     * not laid out is absent from the result. Matching uses the menu item id from getItemData(),
     * not the view id.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView listView, int[] rawViewId) {
        SparseArray<View> idViewArray = new SparseArray<>();

        List<Integer> viewIds = new ArrayList<>();

        for (int id : rawViewId) {
            viewIds.add(id);
        }

        for (int i = 0; i < listView.getChildCount(); i++) {
            View target = listView.getChildAt(i);
            if (target instanceof NavigationMenuItemView) {
                NavigationMenuItemView mTarget = (NavigationMenuItemView) target;
                int itemId = mTarget.getItemData().getItemId();

                if (viewIds.contains(itemId)) {
                    idViewArray.put(itemId, target);
                }
            }
        }
        return idViewArray;
    }

    private void openMenuDrawer(final DrawerLayout drawer) {
        // Opens the drawer from the start edge 800 ms after the dialog is dismissed.
        postDelayed(() -> drawer.openDrawer(GravityCompat.START), 800);

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected boolean onFinished(int resultCode) {
        // When no activity is available, the analytics log is skipped but the base class still
        // receives the result.
        FragmentActivity context = getActivity();

        if (context != null) {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
            if (tracker != null) {
                tracker.logObdgDefault(this, resultCode);
            }
        }

        return super.onFinished(resultCode);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] arguments) {
        // Outside HomeActivity2, the waiter restarts this onboarding by group and name once the
        // home activity class is running. The callback ignores its homeActivity and times
        // arguments and uses the original activity reference.
        if (!(activity instanceof HomeActivity2)) {

            final OnboardingManager manager = getManager();
            Class clazz = QcmMaker.getHomeActivityClass();

            // restart the onboarding once the home activity is running
            ActivityWaiter.waitForActivity(
                    activity.getApplication(),
                    clazz,
                    (homeActivity, times) ->
                            manager.start(activity, getGroup(), getName()),
                    1000
            );

            // Returning false stops this run on the current activity; the restart depends only on
            // the waiter.
            activity.finish();
            return false;
        }

        return super.onPrepare(activity, arguments);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {

        // The listener is added before the dialog, so the later openDrawer call is caught by it.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(ResIdsBlockF.drawerLayout);


        drawer.addDrawerListener(
                new DrawerLayout.DrawerListener() {

                    // Shared between the scroll listener and onDrawerOpened. It stays null until
                    // onDrawerOpened assigns it, so idle events that arrive earlier are ignored.
                    Runnable displayTapTargetRunnable;

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Removes itself at once, so later openings of the drawer do not restart
                        // the flow.
                        drawer.removeDrawerListener(this);
                        try {
                            NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.navigationView);
                            RecyclerView aboutRecycler = null;

                            try {
                                aboutRecycler = (RecyclerView) navigationView.getChildAt(0);

                            } catch (Exception e) {
                                // SWALLOW ...
                                e.printStackTrace();
                            }

                            // the tap target is shown only once the menu list stops scrolling
                            final RecyclerView.OnScrollListener onScrollListener =
                                    new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                            // Each time the list becomes idle, the pending copy is
                                            // removed before reposting, so at most one display
                                            // runnable waits 500 ms at a time.
                                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                                if (displayTapTargetRunnable != null) {
                                                    removeCallbacks(displayTapTargetRunnable);
                                                    postDelayed(displayTapTargetRunnable, 500);
                                                }
                                            }
                                        }
                                    };

                            final RecyclerView listView = aboutRecycler;
                            displayTapTargetRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Does nothing while the list is missing or still scrolling;
                                    // the next idle state reposts the runnable.
                                    if (listView != null && listView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                        // Detaching both the runnable and the scroll listener
                                        // ensures the tap target is displayed once.
                                        removeCallbacks(this);
                                        listView.removeOnScrollListener(onScrollListener);
                                        displayTapTarget(activity);
                                    }
                                }
                            };

                            if (aboutRecycler != null) {
                                aboutRecycler.addOnScrollListener(onScrollListener);
                                // Targets a position 50 beyond the count of attached children, for
                                // example 58 when 8 children are attached, which scrolls the list
                                // towards its end.
                                aboutRecycler.smoothScrollToPosition(aboutRecycler.getChildCount() + 50);
                            }

                            // Posted regardless of the scroll, so if the list is already idle and
                            // no scroll event fires, the tap target still appears after 500 ms.
                            postDelayed(displayTapTargetRunnable, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while preparing the tap target ends the onboarding
                            // with result 3.
                            notifyFinished(3);
                        }

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                }
        );

        // Shows the billing dialog 800 ms after start. The show listener sets the button text, and
        // the dismiss listener chains on to the drawer.
        postDelayed(() -> {
            CommonDialog dialog = BillingDialogs.createDialogForCurrentOrDefault(activity)
                    .setTitle(activity.getString(ResourceIds.licenceActivatedTitle));

            dialog.addShowListener(shownDialog -> {
                dialog.setButtonTexts(activity.getString(ResourceIds.licenceActivatedButton));
                dialog.takeButtonListeners();
            });
            dialog.addDismissListener(dismissedDialog -> openMenuDrawer(drawer));
        }, 800);
    }
}
