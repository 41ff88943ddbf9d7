/*
 * Walks the user through a localization update on the home screen, one step after another through
 * callbacks. It starts with a dialog. It then opens the navigation drawer from code and scrolls
 * the menu to its end so the mail and rate rows can be highlighted. Finally it scrolls back to the
 * top to highlight the language switch in the drawer header. Each wait is a delayed runnable that
 * goes on only when the menu list is idle, and a scroll listener posts it again when scrolling
 * stops. The two suggestion flags, read from the start arguments, decide whether the drawer part
 * runs at all.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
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
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import resources.ColorIds;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import events.ActivityEvents;
import app.events.EventArgs;

import java.util.ArrayList;
import java.util.List;

public class LocalisationUpdateOnboarding extends BaseOnboarding {

    public static final String NAME = "localization_update";

    /**
     * Pending step that shows the language target; kept in a field so the header scroll listener
     * can post the same instance again.
     */
    Runnable displayLanguageTapTargetRunnable;

    /**
     * Menu row views found by the last scan, keyed by menu item id; replaced on each call to
     * displayTapTarget.
     */
    SparseArray<View> idViewSparseArray;

    {
        // Both suggestions default to on; onPrepare overwrites them from the arguments before the
        // onboarding starts.
        suggestToEmailAboutUpdate = true;
        suggestToRateUpdate = true;

        idViewSparseArray = new SparseArray<>();
    }

    /**
     * Opens the drawer 800 ms after being called. On the first opening it scrolls the menu list
     * toward its end and waits for it to settle before showing the mail and rate targets. With
     * both suggestions off, it finishes with state 2 straight away and touches no views.
     */
    private void beginDrawerMovementScenario(final FragmentActivity activity) {
        if (!suggestToEmailAboutUpdate && !suggestToRateUpdate) {
            notifyFinished(2);
            return;
        }

        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(ViewIds.drawer_layout);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Removed at once so that later openings of the drawer by the user do not restart
                // the scenario.
                drawer.removeDrawerListener(this);
                try {
                    ViewGroup nav = (NavigationView) activity.findViewById(ViewIds.nav_view);
                    RecyclerView listView = null;
                    try {
                        // The menu list is taken as the first child of the NavigationView; if that
                        // child is not a RecyclerView the cast throws, the error is logged and
                        // listView stays null.
                        listView = (RecyclerView) nav.getChildAt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // show the targets only once the menu list has stopped scrolling
                    final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // Scrolling just stopped: drop any pending run and schedule a fresh
                            // one 500 ms later, so a second idle event does not queue a duplicate
                            // run.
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
                            // Goes on only when the list is idle; while it is still scrolling this
                            // run does nothing, and the scroll listener posts it again once
                            // scrolling stops. When it goes on, it detaches the listener so no
                            // further runs get scheduled.
                            if (finalListView != null && finalListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                removeCallbacks(this);
                                finalListView.removeOnScrollListener(onScrollListener);
                                displayTapTarget(activity);
                            }
                        }
                    };

                    if (listView != null) {
                        listView.addOnScrollListener(onScrollListener);
                        // Targets a position past the attached child count, for example 12
                        // attached children gives position 62, pushing the list toward its bottom
                        // so the lower menu rows get attached before the scan.
                        listView.smoothScrollToPosition(listView.getChildCount() + 50);
                    }

                    // First attempt, 500 ms after the drawer opened; it covers a list that does
                    // not scroll at all and so never reports an idle state.
                    postDelayed(displayTapTargetRunnable, 500);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while setting up the scroll wait ends the onboarding with state
                    // 3.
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
                // The listener above is attached before this delayed open, so the onDrawerOpened
                // callback is not missed.
                drawer.openDrawer(Gravity.START);
            }
        }, 800);
    }

    /**
     * Shared styling for menu row targets; the target id is the view's id, which
     * getIdViewSparseArray sets to the menu item id when the view had none.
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
     * Read in beginDrawerMovementScenario and displayTapTarget to choose which drawer targets
     * appear.
     */
    boolean suggestToEmailAboutUpdate;
    boolean suggestToRateUpdate;


    /**
     * Highlights the language switch in the drawer header, so it is reached only after the list
     * has scrolled back to the top. Clicking the target clicks the real button; dismissing it
     * closes the drawers; either way the sequence then finishes with state 2.
     */
    private void displayChangeLanguageTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing())
            return;

        NavigationView nav = (NavigationView) activity.findViewById(ViewIds.nav_view);

        final View target = nav.getHeaderView(0).findViewById(ViewIds.header_layout).findViewById(ViewIds.change_language);


        TapTargetSequence sequence = new TapTargetSequence(activity);

        Rect rect = new Rect();
        // The target is built from the view's on-screen rectangle captured once here, not from the
        // view, so later movement of the header is not followed.
        target.getGlobalVisibleRect(rect);


        TapTarget to = TapTarget.forBounds(rect, activity.getString(ResourceIds.onboarding_change_language_title), activity.getString(ResourceIds.onboarding_change_language_description));


        to
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black).id(target.getId());

        sequence.targets(to)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
                        if (targetClicked) {
                            // Forwards the tap to the real language button so the user lands where
                            // the target pointed.
                            target.performClick();
                        } else {
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(ViewIds.drawer_layout);
                            if (drawer != null)
                                drawer.closeDrawers();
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
     * First step of the scenario. Positive defers the drawer scenario until ActivityEvents fires
     * EVENT_TRIGGER for this activity class, shows an info toast, and after 500 ms opens a
     * Markdown page whose file name ends with the current locale's language code. Negative starts
     * the drawer scenario directly. Returns without showing anything when no live activity is
     * available.
     */
    private void displayDiscoverTextLocalizationDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        CommonDialog.ButtonClickListener buttonClickListener = new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityEvents.runOnActivityEvent(QcmMaker.getInstance(), activity.getClass(), new Runnable() {
                        @Override
                        public void run() {
                            beginDrawerMovementScenario(activity);
                        }
                    }, ActivityEvents.EVENT_TRIGGER);

                    ToastUtils.makeToastFromResource(activity, ResourceIds.message_update_info, Toast.LENGTH_LONG).show();

                    QcmMaker.postDelayedOnMain(new Runnable() {
                        @Override
                        public void run() {
                            MarkdownActivity.startWithTitle(activity,
                                   null,
                                    "https://qcmmaker.qmakertech.com/documentations/update-info/readme-translated-"
                                            + QcmMaker.getInstance().getCurrentLocale().getLanguage() + ".md");
                        }
                    }, 500);
                } else
                    beginDrawerMovementScenario(activity);
            }
        };


        CommonDialog dialog = Dialogs.showDialog(activity, DrawableIds.ic_localization, activity.getString(ResourceIds.onboarding_localization_title), activity.getString(ResourceIds.onboarding_localization_message),
                new String[]{
                        activity.getString(ResourceIds.action_positive), activity.getString(ResourceIds.action_negative)
                }, buttonClickListener);

        // Orientation is locked while the dialog is up and outside taps do not dismiss it, but the
        // back key still cancels it, which also leads to the drawer scenario.
        dialog.setLockOrientation(true);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                beginDrawerMovementScenario(activity);
            }
        });
    }

    /**
     * Scans the attached menu rows for the rate and mail items and queues one target for each
     * enabled suggestion, mail first and then rate. The rate target also needs its row to be
     * visible. When the sequence finishes, control passes to scrollToHeader for the language step.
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

        // Only rows currently attached to the RecyclerView are scanned, which is why the list was
        // scrolled before this call.
        idViewSparseArray = getIdViewSparseArray(listView, new int[]{ViewIds.menu_rate, ViewIds.menu_send_mail});

        TapTargetSequence sequence = new TapTargetSequence(activity);
        List<TapTarget> targets = new ArrayList<>();

//      send mail
        if (suggestToEmailAboutUpdate) {
            View mail = idViewSparseArray.get(ViewIds.menu_send_mail);
            if (mail != null) {
                targets.add(createTarpTarget(mail,
                        activity.getString(ResourceIds.onboarding_send_mail_title),
                        activity.getString(ResourceIds.onboarding_send_mail_description)));
            }
        }

//      rate
        if (suggestToRateUpdate) {
            View rate = idViewSparseArray.get(ViewIds.menu_rate);
            // The rate target is added only when its view was found and is visible. The mail
            // target is added whenever its view was found.
            if (rate != null && rate.getVisibility() == View.VISIBLE) {
                targets.add(createTarpTarget(rate,
                        activity.getString(ResourceIds.onboarding_rate_title),
                        activity.getString(ResourceIds.onboarding_rate_description)));
            }
        }

        // continueOnCancel keeps the sequence going when a target is dismissed, so the finish
        // callback and the language step still follow.
        sequence.targets(targets)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
                    }

                    @Override
                    public void onSequenceFinish() {
                        DrawerLayout drawer = (DrawerLayout) activity.findViewById(ViewIds.drawer_layout);

                        scrollToHeader(activity);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        sequence.start();

    }

    /**
     * Maps each wanted menu item id to its row view, looking only at attached
     * NavigationMenuItemView children. Rows without an id get their menu item id assigned, so
     * later getId calls return the menu id. With ids {rate, mail} and only mail attached, the
     * result holds just the mail entry; a repeated id keeps the last row seen.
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

    /**
     * Mirrors the wait used when the drawer opens. It smooth-scrolls the menu back to position 0
     * so the header is on screen. It then uses the same idle-check runnable and scroll listener
     * pair, kept in displayLanguageTapTargetRunnable, to show the language target once scrolling
     * has stopped. A failure here ends the onboarding with state 3.
     */
    private void scrollToHeader(final FragmentActivity activity) {
        try {
            ViewGroup nav = (NavigationView) activity.findViewById(ViewIds.nav_view);
            RecyclerView listView = null;
            try {
                listView = (RecyclerView) nav.getChildAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final RecyclerView finalListView = listView;

            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && displayLanguageTapTargetRunnable != null) {
                        removeCallbacks(displayLanguageTapTargetRunnable);
                        postDelayed(displayLanguageTapTargetRunnable, 500);
                    }
                }
            };

            displayLanguageTapTargetRunnable = new Runnable() {
                @Override
                public void run() {
                    if (finalListView != null && finalListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        finalListView.removeOnScrollListener(onScrollListener);
                        displayChangeLanguageTapTarget(activity);
                    }
                }
            };

            if (listView != null) {
                listView.addOnScrollListener(onScrollListener);
                listView.smoothScrollToPosition(0);
            }

            postDelayed(displayLanguageTapTargetRunnable, 500);

        } catch (Exception e) {
            e.printStackTrace();
            notifyFinished(3);
        }

    }

    /**
     * The lifecycle hooks below are left empty; the scenario reacts only to dialog, drawer, scroll
     * and sequence callbacks.
     */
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

    /**
     * Logs the end state through AnalyticsTracker when an activity is still attached, then returns
     * the base class result.
     */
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

    /**
     * Only HomeActivity2 hosts this onboarding, and arguments 0 and 1 are the mail and rate flags,
     * each defaulting to true when absent. From any other activity it asks QcmMaker to play the
     * onboarding by name, finishes the current activity and returns false.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        if (activity instanceof HomeActivity2) {
            EventArgs eventArgs = new PayLoad(args);
            suggestToEmailAboutUpdate = eventArgs.getVariable(0, true);
            suggestToRateUpdate = eventArgs.getVariable(1, true);

            return super.onPrepare(activity, args);
        } else {
            QcmMaker.playOnboarding(activity, NAME);
            activity.finish();
        }
        return false;
    }

    @Override
    public void onReset() {

    }

    /**
     * Starting begins with the dialog; every later step is chained from its callbacks.
     */
    @Override
    protected void onStarted(final FragmentActivity activity) {
        displayDiscoverTextLocalizationDialog();
    }
}
