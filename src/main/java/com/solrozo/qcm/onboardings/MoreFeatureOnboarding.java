/*
 * Highlights the "more" and send-mail rows of the navigation drawer menu. onStarted opens the
 * drawer after 800 ms and, on its first opening, scrolls the menu list toward its end. It waits
 * until the list is idle, then scans the attached rows and shows two targets in sequence. Tapping
 * the mail target shows a toast and opens email support. The sequence end finishes with state 2,
 * while a missing row or a setup failure finishes with state 3. From an activity that is not an
 * AppCompatActivity, it sends the onboarding through QcmMaker and closes that activity.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.bootstrap.FeedbackManager;
import resources.ColorIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class MoreFeatureOnboarding extends BaseOnboarding {

    public static final String NAME = "more_feature";
    /**
     * Rows found by the last scan, keyed by menu item id; read again in the step callback to
     * recognise the mail target.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();


    /**
     * Same styling for both targets; the id comes from the row, whose id getIdViewSparseArray sets
     * to the menu item id when it was unset.
     */
    private TapTarget createTarpTarget(View source, String title, String desc) {
        return TapTarget.forView(source, title, desc)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black).id(source.getId());
    }

    /**
     * Runs once the menu list has settled. Both rows must be attached, otherwise it ends with
     * state 3 and shows nothing. The more target comes first, then the mail target.
     */
    private void displayTapTarget(final FragmentActivity activity) {

        if (activity.isFinishing())
            return;

        RecyclerView listView = null;
        ViewGroup nav = (NavigationView) activity.findViewById(ViewIds.nav_view);
        try {
            listView = (RecyclerView) nav.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        idViewSparseArray = getIdViewSparseArray(listView, new int[]{
                ViewIds.menu_more, ViewIds.menu_send_mail
        });

        if (idViewSparseArray.get(ViewIds.menu_more) == null || idViewSparseArray.get(ViewIds.menu_send_mail) == null) {
            notifyFinished(3);
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);
        List<TapTarget> targets = new ArrayList<>();


        targets.add(createTarpTarget(idViewSparseArray.get(ViewIds.menu_more),
                activity.getString(ResourceIds.onboarding_more_feature_title),
                activity.getString(ResourceIds.onboarding_more_feature_description)));

//      send mail
        targets.add(createTarpTarget(idViewSparseArray.get(ViewIds.menu_send_mail),
                activity.getString(ResourceIds.onboarding_feedback_title),
                activity.getString(ResourceIds.onboarding_feedback_description)));


        sequence.targets(targets.toArray(new TapTarget[0]))
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
                        // Recognises the mail target by comparing the target id with the mail
                        // row's id, which equals the menu item id after the scan.
                        if (targetClicked && tapTarget.id() == idViewSparseArray.get(ViewIds.menu_send_mail).getId()) {
                            ToastUtils.makeToastFromResource(activity, ResourceIds.message_feedback, Toast.LENGTH_LONG).show();
                            FeedbackManager.emailSupport(activity);
                        }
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

    /**
     * Keeps the wanted ids in a list and checks each attached NavigationMenuItemView child against
     * it. A row scrolled off screen is not attached and is absent from the result. For example,
     * with only menu_more attached the map has one entry, and displayTapTarget ends with state 3.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView listView, int[] ids) {
        SparseArray<View> array = new SparseArray<>();
        List<Integer> lookingIds = new ArrayList<>(ids.length);
        for (int id : ids) {
            lookingIds.add(id);
        }

        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof NavigationMenuItemView) {
                NavigationMenuItemView nmv = (NavigationMenuItemView) child;
                int id = nmv.getItemData().getItemId();
                if (nmv.getId() == View.NO_ID) {
                    nmv.setId(id);
                }
                if (lookingIds.contains(id)) {
                    array.put(id, nmv);
                }

            }
        }

        return array;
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
    protected boolean onFinished(int state) {
        FragmentActivity act = getActivity();
        if (act != null) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(act);
            if (analyticsTracker != null) {
                analyticsTracker.logObdgDefault(this, state);
            }
        }
        return super.onFinished(state);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // Needs an AppCompatActivity host. Elsewhere, QcmMaker plays the onboarding again by name
        // with no extra vars, the current activity is finished and false is returned.
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            return super.onPrepare(activity, args);
        } else {
            QcmMaker.playOnboardingWithVars(activity, NAME, null, 0);
            activity.finish();
        }
        return false;
    }

    @Override
    public void onReset() {

    }

    /**
     * The drawer listener is attached first and the drawer is opened 800 ms later, so the opening
     * is caught.
     */
    @Override
    protected void onStarted(final FragmentActivity activity) {
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(ViewIds.drawer_layout);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Detached on the first opening so the user opening the drawer later does not
                // restart the flow.
                drawer.removeDrawerListener(this);
                try {
                    ViewGroup nav = (NavigationView) activity.findViewById(ViewIds.nav_view);
                    RecyclerView listView = null;
                    try {
                        listView = (RecyclerView) nav.getChildAt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // show the targets only once the menu list has stopped scrolling
                    final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // When scrolling stops, any pending run is replaced by one 500 ms
                            // later.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE && displayTapTargetRunnable != null) {
                                removeCallbacks(displayTapTargetRunnable);
                                postDelayed(displayTapTargetRunnable, 500);
                            }
                        }
                    };

                    final RecyclerView finalListView = listView;

                    displayTapTargetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Goes on only when the list is idle; while it is scrolling this run
                            // does nothing, and the scroll listener posts it again. Once it goes
                            // on, it detaches the listener.
                            if (finalListView != null && finalListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                removeCallbacks(this);
                                finalListView.removeOnScrollListener(onScrollListener);
                                displayTapTarget(activity);

                            }
                        }
                    };

                    if (listView != null) {
                        listView.addOnScrollListener(onScrollListener);
                        // The position is the attached child count plus 50, for example 10
                        // attached rows give 60, pushing the list toward its end so lower rows get
                        // attached before the scan.
                        listView.smoothScrollToPosition(listView.getChildCount() + 50);
                    }

                    // This first attempt covers a list that never scrolls and so never reports an
                    // idle state.
                    postDelayed(displayTapTargetRunnable, 500);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors while setting up the wait end the onboarding with state 3.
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
        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.openDrawer(Gravity.START);
            }
        }, 800);
    }
}
