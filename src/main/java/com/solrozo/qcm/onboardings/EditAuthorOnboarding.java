/*
 * Points the user to the author-profile editor in the navigation drawer header. On any activity
 * other than HomeActivity2, onPrepare asks QcmMaker to play "edit_author_profile" and finishes
 * that activity. onStarted adds a drawer listener that runs once, then opens the drawer after 800
 * ms. When the drawer opens, the menu list scrolls to the top, and once the list is idle
 * displayAuthorEditTapTarget places a tap target over the edit view's screen bounds. Finishing the
 * sequence reports result 2 and cancelling it reports 4; onFinished logs the code to
 * AnalyticsTracker.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.navigation.NavigationView;

import app.analytics.AnalyticsTracker;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

public class EditAuthorOnboarding extends BaseOnboarding {

    private void displayAuthorEditTapTarget(final FragmentActivity activity) {

        if (activity.isFinishing()) {
            return;
        }

        NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.navigationView);
        // Follows a fixed chain of lookups: header view 0, then the profile layout, then the edit
        // view inside that layout.
        View view = navigationView.getHeaderView(0);
        View layoutProfile = view.findViewById(ResIdsBlockF.layoutProfile);
        final View tapTarget = layoutProfile.findViewById(ResIdsBlockF.authorEditView);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        Rect target = new Rect();
        // The target is set by the view's visible bounds in screen coordinates, read once at this
        // moment, so it does not follow the view if the view moves afterwards.
        tapTarget.getGlobalVisibleRect(target);

        sequence.target(TapTarget.forBounds(target, activity.getString(ResourceIds.authorEditTapTargetTitle), activity.getString(ResourceIds.authorEditTapTargetDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ResIdsBlockC.tapTargetColor)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(tapTarget.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {
                        // The clicked flag is not checked; any step clicks the profile layout, not
                        // the edit view itself.
                        layoutProfile.performClick();
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {
                        // Without continueOnCancel, cancelling the target goes here and ends the
                        // onboarding with 4 instead of 2.
                        notifyFinished(4);
                    }
                });
        sequence.start();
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
    protected boolean onPrepare(final FragmentActivity context, final Object[] args) {

        // Unlike the licence onboarding, this does not wait for the home activity itself; it hands
        // the named onboarding to QcmMaker and returns false.
        if (!(context instanceof HomeActivity2)) {
            QcmMaker.playOnboarding(context, "edit_author_profile");
            context.finish();
            return false;
        }
        return super.onPrepare(context, args);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {

        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(ResIdsBlockF.drawerLayout);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            // Assigned in onDrawerOpened; the scroll listener ignores idle events that arrive
            // before then.
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Removed on the first opening, so the tap target is prepared only once.
                drawer.removeDrawerListener(this);
                NavigationView navigationView = (NavigationView) activity.findViewById(ResIdsBlockF.navigationView);
                RecyclerView aboutRecycler = null;

                try {
                    // A failed cast or a null NavigationView is caught here, leaving the list
                    // null, and the runnable then never shows the target.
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
                                // Reposting after removing the pending copy keeps only one display
                                // runnable queued, 500 ms after each idle state.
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
                        if (listView != null && listView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            // Stops further reposts and scroll callbacks before the tap target is
                            // built.
                            removeCallbacks(this);
                            listView.removeOnScrollListener(onScrollListener);
                            displayAuthorEditTapTarget(activity);
                        }
                    }
                };

                if (aboutRecycler != null) {
                    aboutRecycler.addOnScrollListener(onScrollListener);
                    // Scrolls to position 0 so the top of the menu, where the header sits, is on
                    // screen.
                    aboutRecycler.smoothScrollToPosition(0);
                }

                // Covers the case where no scroll happens: if the list is already idle, the target
                // appears after 500 ms.
                postDelayed(displayTapTargetRunnable, 500);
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
                // The drawer listener is already registered, so this opening triggers
                // onDrawerOpened.
                drawer.openDrawer(GravityCompat.START);
            }
        }, 800);
    }
}
