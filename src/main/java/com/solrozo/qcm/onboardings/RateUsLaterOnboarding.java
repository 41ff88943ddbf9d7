/*
 * Guides the user through three entries of the home screen's navigation drawer. onPrepare
 * redirects the onboarding when the current activity is not HomeActivity2. onStarted registers a
 * one-shot drawer listener and opens the drawer after 800 ms. Once the drawer is open, the drawer
 * list is smooth-scrolled toward its end, and displayTapTarget waits for scrolling to stop before
 * it collects the requests, about and share item views and runs a tap-target sequence over them.
 * Finishing the sequence ends the onboarding with step 2, an exception while the drawer opens ends
 * it with step 3, and onFinished logs the step.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;

import com.quasatro.quizzer.core.R;
import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class RateUsLaterOnboarding extends BaseOnboarding {
    public static final String NAME="rate_us_later";
    /**
     * Maps a menu item id to its drawer item view; it is replaced on every displayTapTarget call.
     */
    SparseArray<View> idViewSparseArray=new SparseArray<>();
    public RateUsLaterOnboarding() {
        super();

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected boolean onFinished(int i) {
        // getActivity() may already be null when the onboarding finishes, so logging is skipped in
        // that case.
        FragmentActivity activity=getActivity();
        if(activity!=null){
            AnalyticsTracker analytics=AnalyticsTracker.getInstance(activity);
            if(analytics!=null) analytics.logObdgDefault(this,i);
        }
        return super.onFinished(i);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // Outside HomeActivity2, the onboarding is requested again by NAME and the current
        // activity is closed. Returning false keeps it from starting here.
        if(!(activity instanceof HomeActivity2)){
            QcmMaker.playOnboarding(activity,NAME);
            activity.finish();
            return false;
        }
        return super.onPrepare(activity, args);
    }

    @Override
    protected void onStarted(FragmentActivity activity) {

        // The drawer is used without a null check, so the activity must have drawer_layout.
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);


        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Stays null until the drawer opens; the scroll listener checks for null before using
            // it.
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The listener removes itself on the first open, so later drawer openings do not
                // restart the tour.
                drawer.removeDrawerListener(this);
                try {
                    NavigationView navigationView = activity.findViewById(R.id.nav_view);
                    RecyclerView recyclerView = null;

                    try {
                        // The navigation view's first child is taken as its list. A failed cast,
                        // or a missing nav_view, is printed and leaves recyclerView null.
                        recyclerView = (RecyclerView) navigationView.getChildAt(0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    final RecyclerView.OnScrollListener scrollListener=new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // Each time scrolling becomes idle, any pending run is cancelled and
                            // scheduled again 500 ms later, so the targets appear once, after the
                            // last stop.
                            if(newState == RecyclerView.SCROLL_STATE_IDLE && displayTapTargetRunnable!=null){
                                removeCallbacks(displayTapTargetRunnable);
                                postDelayed(displayTapTargetRunnable,500);
                            }
                        }
                    };
                    final RecyclerView finalRecyclerView = recyclerView;
                    displayTapTargetRunnable=new Runnable() {
                        @Override
                        public void run() {
                            // When the list is missing or still scrolling, the runnable does
                            // nothing; the scroll listener schedules it again once scrolling is
                            // idle. When it does fire, it detaches itself and the scroll listener
                            // before showing the targets.
                            if(finalRecyclerView!=null && finalRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE){
                                removeCallbacks(this);
                                finalRecyclerView.removeOnScrollListener(scrollListener);
                                displayTapTarget(activity);

                            }
                        }
                    };
                    if(recyclerView!=null){
                        recyclerView.addOnScrollListener(scrollListener);
                        // Scrolls to a position 50 past the child count, for example 60 with 10
                        // children, to push the list toward its bottom entries.
                        recyclerView.smoothScrollToPosition(recyclerView.getChildCount()+50);
                    }

                    // This first run is scheduled even when no scroll event follows.
                    postDelayed(displayTapTargetRunnable,500);

                }catch (Exception e){
                    e.printStackTrace();
                    // Any failure while preparing the scroll ends the onboarding with step 3.
                    notifyFinished(3);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
       // The drawer opens 800 ms after start, after the listener is already in place.
       postDelayed(new Runnable() {
           @Override
           public void run() {
               drawer.openDrawer(Gravity.START);
           }
       },800);
    }

    /**
     * Scans only the list's current children, so entries that are not laid out at that moment are
     * absent from the result. Example: with ids {A, B} and only A's view attached, the result
     * holds A alone.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int[] ids){
        SparseArray<View> idViewSparseArray=new SparseArray<>();
        List<Integer> idList=new ArrayList<>();
        for(int id: ids) idList.add(id);
        for (int pos=0; pos<recyclerView.getChildCount(); pos++){
            View child=recyclerView.getChildAt(pos);
            if(child instanceof NavigationMenuItemView){
                NavigationMenuItemView item = (NavigationMenuItemView) child;
                int id=((NavigationMenuItemView) child).getItemData().getItemId();

                if(idList.contains(id)){
                    idViewSparseArray.put(id,item);
                }
            }
        }
        return idViewSparseArray;
    }

    /**
     * Applies the shared target style, and uses the view's id as the target id.
     */
    private TapTarget createTarpTarget(View view, String title, String description){
        return TapTarget.forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

   private void displayTapTarget(FragmentActivity activity) {
       if (activity.isFinishing()) {
           return;
       }


       NavigationView navigationView = activity.findViewById(R.id.nav_view);
       RecyclerView recyclerView = null;

       try {
           recyclerView = (RecyclerView) navigationView.getChildAt(0);
       } catch (Exception e) {
           e.printStackTrace();
           // Ignore
       }

       idViewSparseArray=getIdViewSparseArray(recyclerView,new int[]{R.id.nav_official_quiz_requests,R.id.nav_about,R.id.nav_share});

       TapTargetSequence sequence = new TapTargetSequence(activity);
       List<TapTarget> tapTargets = new ArrayList<>();

       View requestMenuView=idViewSparseArray.get(R.id.nav_official_quiz_requests);
       // The requests entry is optional and must be visible. The about and share entries are added
       // only when they are attached.
       if(requestMenuView!=null && requestMenuView.getVisibility()==View.VISIBLE) {
           tapTargets.add(createTarpTarget(requestMenuView, activity.getString(R.string.onboarding_requests_title), activity.getString(R.string.onboarding_requests_description)));
       }
       if(idViewSparseArray.get(R.id.nav_about)!=null) tapTargets.add(createTarpTarget(idViewSparseArray.get(R.id.nav_about),activity.getString(R.string.onboarding_about_title),activity.getString(R.string.onboarding_about_description)));
       if(idViewSparseArray.get(R.id.nav_share)!=null) tapTargets.add(createTarpTarget(idViewSparseArray.get(R.id.nav_share),activity.getString(R.string.onboarding_share_title),activity.getString(R.string.onboarding_share_description)));


       // Cancelling a target moves on to the next one; the onboarding finishes with step 2 only in
       // onSequenceFinish.
       sequence.targets(tapTargets).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
           @Override
           public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

           }
           @Override
           public void onSequenceFinish() {
               notifyFinished(2);
           }
           @Override
           public void onSequenceCanceled(TapTarget lastTarget) {
           }
       });

       sequence.start();
    }
}
