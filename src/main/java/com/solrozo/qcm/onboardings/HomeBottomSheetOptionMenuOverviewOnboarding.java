/*
 * Runs a guided tour of the home screen with tap-target highlights, in four stages. It starts at
 * the workspace option-menu trigger, then covers the entries of the bottom sheet that trigger
 * opens, then the settings entry in the navigation drawer, and ends on the storage-access settings
 * page inside SettingActivity. Each stage is started from the previous stage's sequence listener
 * or dialog callback, and canceling the early stages jumps ahead to the drawer stage through
 * startPresentingNewAppSettingPage. The shared field currentStep records the stage most recently
 * reached; notifyFinished forwards it with a status code, and onFinished logs both to analytics.
 * Delays of 500 to 1000 ms posted between stages give dialogs, scrolling and activity launches
 * time to settle before views are measured.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.NullableParcelable;
import app.cache.PermissionUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.WorkspaceMenuBottomSheetDialog;
import app.promise.Task2;
import com.quasatro.quizzer.core.R;
import app.util.ActivityRunner;
import app.text.ClickableLinkMovement;

import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.android.qmaker.core.uis.views.Toaster;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.activities.WebViewActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import java.util.ArrayList;
import java.util.List;

public class HomeBottomSheetOptionMenuOverviewOnboarding extends BaseOnboarding {
    public static String NAME = "saf_overview";
    /**
     * Step codes are only written into currentStep and then reported through notifyFinished and
     * onFinished. Nothing in this class branches on them, so they act as progress labels, not as
     * an ordered index.
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_DISCOVER_SETTINGS = 1;
    public static final int STEP_SETTINGS_PRESENTATION = 3;
    public static final int STEP_SETTINGS_PRIVACY_BOFF = 4;
    public static final int STEP_SETTINGS_PRIVACY_UNINTERESTED = 5;
    public static final int STEP_SETTINGS_PRIVACY_INTERESTED = 6;
    public static final int STEP_SETTINGS_PRIVACY_OPTED_OUT = 7;

    /**
     * Holds the stage most recently set by the callbacks below. It starts at STEP_INITIAL, and
     * whatever value it has when the tour ends is passed along with the status, so a run cut short
     * reports where it stopped.
     */
    int currentStep = STEP_INITIAL;

    /**
     * Does no work, so no state of this class is cleared on reset.
     */
    @Override
    public void onReset() {

    }

    /**
     * Returns true only when the host is a HomeActivity2; the mode arguments are not read.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] mode) {
        if(activity instanceof HomeActivity2) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        beginShowingHomeOptionMenuTrigger(activity);
    }

    /**
     * Logs one analytics event per run, built from the reason and the current step. For example,
     * reason 2 with currentStep 3 gives overview_tour_2_3. The base class then decides the return
     * value.
     */
    @Override
    protected boolean onFinished(int reason) {
        QcmMaker.getAnalytics().logEvent("overview_tour_" + reason + "_"+currentStep);
        return super.onFinished(reason);
    }

    /**
     * Highlights the single option-menu trigger. Tapping it opens the workspace bottom sheet and
     * hands over to startPresentingMenuOptions. When no usable trigger is on screen, the method
     * skips straight to the drawer stage.
     */
    private void beginShowingHomeOptionMenuTrigger(final FragmentActivity activity) {
        final TapTargetSequence sequence = new TapTargetSequence(activity);
        final TapTarget t;

        // Stays 0 unless the toolbar branch below sets the bottom-sheet flags.
        int flags = 0;

        // On a HomeActivity the trigger is a plain view looked up by id; otherwise it is a menu
        // item of the toolbar.
        if(activity instanceof HomeActivity) {
            t = TapTarget.forView(activity.findViewById(R.id.qcmActionSettings),
                    activity.getString(R.string.text_onboarding_option_menu_presentation_title),
                    activity.getString(R.string.text_onboarding_option_menu_presentation_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(R.id.qcmActionSettings);
        }
        else {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // Falls back to the drawer stage when the toolbar is missing, when the menu item is
            // missing, or when the item is not visible, because the highlight needs an anchor on
            // screen.
            if(toolbar ==null || toolbar.findViewById(R.id.qcmWorkspaceOptionMenu) ==null ||  toolbar.findViewById(R.id.qcmWorkspaceOptionMenu).getVisibility() !=View.VISIBLE) {
                this.startPresentingNewAppSettingPage(activity);
                return;
            }
            // Asks the sheet to include the add-directory and open-file entries, which
            // startPresentingMenuOptions later highlights when they are shown.
            flags = WorkspaceMenuBottomSheetDialog.FLAG_ADD_DIRECTORY | WorkspaceMenuBottomSheetDialog.FLAG_OPEN_FILE ;
            // This branch also sets the id to qcmActionSettings, so onSequenceStep recognises the
            // target the same way whichever branch built it.
            t =     TapTarget.forToolbarMenuItem(toolbar, R.id.qcmWorkspaceOptionMenu,
                    activity.getString(R.string.text_onboarding_option_menu_presentation_title),
                    activity.getString(R.string.text_onboarding_option_menu_presentation_in_page_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(R.id.qcmActionSettings);
        }
        // Effectively final copy so that the anonymous listener can capture the flags chosen
        // above.
        final int optionFlags = flags;
        sequence.target(t).listener(new TapTargetSequence.Listener(){

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                // Dismissing the trigger highlight skips the menu overview and moves on to the
                // drawer stage.
                startPresentingNewAppSettingPage(activity);
            }

            @Override
            public void onSequenceFinish() {

            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {
                // Both branches assign this id, so the check matches the one target in this
                // sequence.
                if(target.id() == R.id.qcmActionSettings) {

                    if(activity instanceof HomeActivity2) {
                        // Opens the sheet with the chosen flags. The listener returns false
                        // whatever the index.
                        final WorkspaceMenuBottomSheetDialog dialog = WorkspaceMenuBottomSheetDialog.showWithFlags(activity, new WorkspaceMenuBottomSheetDialog.OnIndexMenuClickListener() {
                            @Override
                            public boolean onIndexMenuClicked(DialogInterface di, int index, Task2 task) {
                                // Only a click on the entry at index 0 starts the menu overview
                                // from here; other entries leave the tour where it is.
                                if(index == 0) {
                                    startPresentingMenuOptions(activity, (WorkspaceMenuBottomSheetDialog) di);
                                }
                                return false;
                            }
                        }, optionFlags);

                        // Canceling the sheet still moves the tour on to the drawer stage.
                        dialog.addCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                startPresentingNewAppSettingPage(activity);
                            }
                        });
                        // The sheet's entries are checked only after it is shown, because
                        // startPresentingMenuOptions needs their isShown state and their widths.
                        dialog.addShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface di) {
                                // The 800 ms delay gives the shown sheet time to settle before its
                                // entries are measured.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startPresentingMenuOptions(activity, dialog);

                                    }
                                }, 800);

                            }
                        });
                    }
                    else  {
                        // Outside HomeActivity2 the highlighted view is clicked in code so that
                        // its own click handler runs.
                        View opt = activity.findViewById(target.id());
                        opt.performClick();
                    }

                }
            }
        });
        sequence.start();

    }

    /**
     * Entry to the drawer stage, reached from several cancel and finish paths. On a HomeActivity2
     * it hands the scenario to LayoutManagerFactory.runAfterLayout on the drawer layout; on any
     * other activity it ends the tour with status 2.
     */
    final void startPresentingNewAppSettingPage(final FragmentActivity activity) {
        // Set before the activity check, so even the status-2 exit below reports
        // STEP_DISCOVER_SETTINGS (1).
        currentStep = STEP_DISCOVER_SETTINGS;
        if(activity instanceof HomeActivity2) {
            final HomeActivity2 homeActivity = (HomeActivity2) activity;
            final DrawerLayout drawerLayout = homeActivity.getDrawerLayout();
            LayoutManagerFactory.runAfterLayout(drawerLayout, null, true, new Runnable() {
                @Override
                public void run() {
                    beginDiscoverSettingScreenScenario(activity, drawerLayout, homeActivity.getNavigationView());
                }
            });

        }
        else {
            notifyFinished(2);
        }
    }

    /**
     * Builds a sequence over the entries of the open bottom sheet, adding each entry only if it is
     * currently shown, and runs it inside the sheet's own Dialog. When the sequence ends, the
     * sheet is dismissed and that dismissal moves the tour to the drawer stage.
     */
    final void startPresentingMenuOptions(final FragmentActivity activity, final WorkspaceMenuBottomSheetDialog fragmentDialog) {
        // With no dialog, or when fragmentDialog.getDialog() is null, the menu overview is skipped and
        // the tour goes on to the settings page.
        if(fragmentDialog ==null || fragmentDialog.getDialog() ==null) {
            startPresentingNewAppSettingPage(activity);
            return;
        }

        // requireDialog cannot fail here, because getDialog was checked for null just above.
        final View qcmActionAddSessionFileBSM = fragmentDialog.requireDialog().findViewById(R.id.qcmActionAddSessionFileBSM);
        final View qcmActionCreateDirectoryBSM = fragmentDialog.requireDialog().findViewById(R.id.qcmActionCreateDirectoryBSM);
        final View qcmActionOpenSessionBSM = fragmentDialog.requireDialog().findViewById(R.id.qcmActionOpenSessionBSM);
        View qcmActionAddSessionBSM = fragmentDialog.requireDialog().findViewById(R.id.qcmActionAddSessionBSM);
        final View qcmActionAddSession = fragmentDialog.requireDialog().findViewById(R.id.qcmActionAddSession);

        // Without the add-session-file entry the overview stops here. The width of this entry also
        // sets the radius of the first two targets.
        if(qcmActionAddSessionFileBSM ==null) {
            return;
        }
        List<TapTarget> t = new ArrayList<>();

        // The open-session entry is offered only while app storage is available. Its radius and id
        // come from qcmActionAddSessionFileBSM: for example, a 270-wide add-file entry gives a
        // radius of 90.
        if(QcmMaker.getAppStorage().isAvailable() && qcmActionOpenSessionBSM.isShown()) {
            t.add(TapTarget.forView(qcmActionOpenSessionBSM,
                    activity.getString(R.string.text_onboarding_option_menu_presentation_open_session_entry_title),
                    activity.getString(R.string.text_onboarding_option_menu_presentation_open_session_entry_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetRadius(qcmActionAddSessionFileBSM.getWidth()/3)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(qcmActionAddSessionFileBSM.getId()));
        }

        // Uses the same styling, and the same radius and id taken from the add-file entry, as the
        // open-session target.
        if(qcmActionCreateDirectoryBSM.isShown()) {
            t.add(TapTarget.forView(qcmActionCreateDirectoryBSM,
                    activity.getString(R.string.text_onboarding_option_menu_presentation_create_directory_entry_title), activity.getString(R.string.text_onboarding_option_menu_presentation_create_directory_entry_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetRadius(qcmActionAddSessionFileBSM.getWidth()/3)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(qcmActionAddSessionFileBSM.getId()));
        }

        // Target order follows the checks: open session, create directory, add session file, then
        // add session.
        if  (qcmActionAddSessionFileBSM.isShown()) {
            t.add(TapTarget.forView(qcmActionAddSessionFileBSM,
                    activity.getString(R.string.text_onboarding_option_menu_in_workspace_add_session_entry_title),
                    activity.getString(R.string.text_onboarding_option_menu_in_workspace_add_session_entry_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetRadius(qcmActionAddSessionFileBSM.getWidth()/3)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(qcmActionAddSessionFileBSM.getId()));
        }
        else {
            // When the add-file entry is hidden, the last check tests qcmActionAddSession instead
            // of qcmActionAddSessionBSM.
            qcmActionAddSessionBSM = qcmActionAddSession;
        }
        // The null check covers a replacement view that findViewById did not find in this sheet.
        if  (qcmActionAddSessionBSM !=null && qcmActionAddSessionBSM.isShown()) {
            t.add(TapTarget.forView(qcmActionAddSessionBSM,
                    activity.getString(R.string.text_onboarding_option_menu_presentation_add_session_entry_title),
                    activity.getString(R.string.text_onboarding_option_menu_presentation_add_session_entry_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetRadius(qcmActionAddSessionBSM.getWidth()/3)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(qcmActionAddSessionBSM.getId()));
        }

        // The sequence is bound to the sheet's Dialog rather than to the activity, so the
        // highlights draw over the sheet's window.
        final TapTargetSequence sequence = new TapTargetSequence(fragmentDialog.getDialog());
        // continueOnCancel moves on to the next target when one is dismissed, and
        // considerOuterCircleCanceled counts a tap on the outer circle as such a dismissal.
        // Skipping targets therefore still ends in onSequenceFinish, which is why
        // onSequenceCanceled can stay empty.
        sequence.targets(t).continueOnCancel(true).considerOuterCircleCanceled(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }

            @Override
            public void onSequenceFinish() {
                // The dismiss listener is registered before dismiss is called, so the dismissal it
                // reacts to starts the drawer stage.
                fragmentDialog.addDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startPresentingNewAppSettingPage(activity);
                    }
                });
                fragmentDialog.dismiss();
            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {

            }
        });
        sequence.start();
    }

    /**
     * Scrolls the drawer's menu list to the top and builds the settings highlight only once the
     * list is idle, because the settings entry's screen bounds are captured when the target is
     * built. A holder lets the scroll listener and the delayed posts share one Runnable.
     */
    private void beginDiscoverSettingScreenScenario(final FragmentActivity activity, final DrawerLayout drawerLayout, final NavigationView navigationView) {


        try {
            // The scroll listener is created before the Runnable, so it reads the Runnable from
            // this holder instead of capturing it. The holder is filled before the listener is
            // registered, so an idle event never finds it empty.
            final NullableParcelable displaySettingsTapTargetRunnableValue = new NullableParcelable();

            RecyclerView r;
            try {
                // Takes the NavigationView's first child as the menu list. A failed cast leaves it
                // null, and the scroll handling below is then skipped.
                r = (RecyclerView) navigationView.getChildAt(0);
            }catch (Exception e) {
                e.printStackTrace();
                r=null;
            }
            final RecyclerView menuList  = r;
            // Each time scrolling settles, any pending post of the Runnable is dropped and it is
            // posted again 500 ms later, so only one copy waits at a time.
            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if(newState ==recyclerView.SCROLL_STATE_IDLE) {
                        if(!displaySettingsTapTargetRunnableValue.isEmpty()){
                            Runnable tap = (Runnable) displaySettingsTapTargetRunnableValue.getIfInstance(Runnable.class);
                            removeCallbacks(tap);
                            postDelayed(tap, 500);
                        }
                    }
                }
            };
            Runnable tap = new Runnable(){
                @Override
                public void run() {
                    // Runs only once the list is idle; otherwise it does nothing and the scroll
                    // listener posts it again. When it does run, it removes itself and unregisters
                    // onScrollListener before the tap target is built, so later scroll
                    // events cannot repost it.
                    if(menuList !=null && menuList.getScrollState() ==menuList.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        menuList.removeOnScrollListener(onScrollListener);
                        beginDiscoverSettingTapTarget(activity, drawerLayout, navigationView);
                    }

                }
            };

            displaySettingsTapTargetRunnableValue.setValue(tap);
            if(menuList !=null) {
                menuList.addOnScrollListener(onScrollListener);
            }

            if(menuList !=null) {
                // Scrolls to position 0, where the NavigationView's header, holding the settings
                // entry, is placed.
                menuList.smoothScrollToPosition(0);

            }
            // First attempt after 500 ms. If the list is still scrolling, run does nothing and the
            // idle callback posts it again.
            postDelayed(tap, 500);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure during this setup ends the tour, passing STEP_SETTINGS_PRESENTATION (3)
            // as the status.
            notifyFinished(STEP_SETTINGS_PRESENTATION);
        }

    }
    /**
     * Highlights the settings entry in the drawer header using its on-screen rectangle. Tapping it
     * starts the settings-screen stage; dismissing it ends the tour with status 4 and then starts
     * the email-us onboarding.
     */
    private void beginDiscoverSettingTapTarget(final FragmentActivity activity, final DrawerLayout drawerLayout, NavigationView navigationView) {
        // A finishing activity gets no highlight, and the tour is left where it stands.
        if(activity.isFinishing()) {
            return;
        }


        final String desc = activity.getString(R.string.text_onboarding_discover_setting);

        final View v = navigationView.getHeaderView(0).findViewById(R.id.drawerHeaderParent).findViewById(R.id.qcmSettings);
        TapTargetSequence sequence = new TapTargetSequence(activity);

        final Rect rect = new Rect();
        // forBounds uses the rectangle as measured at this moment, so the target does not follow
        // the view if it moves later. This is why the caller waits for the list to stop scrolling.
        v.getGlobalVisibleRect(rect);
        sequence.target(TapTarget.forBounds(rect,
                desc,
                activity.getString(R.string.text_onboarding_snackbar_invitation_settings))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.red)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(v.getId()))
                .listener(new TapTargetSequence.Listener(){

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // Ends this tour with status 4 first; the email-us onboarding follows 800
                        // ms later.
                        notifyFinished(4);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                invokeEmailUsOnboarding(activity);
                            }
                        }, 800);
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        // The drawer closes 1000 ms after the tap, while the settings activity is
                        // launched right away below.
                        if(drawerLayout !=null) {
                            drawerLayout.postDelayed(() -> {
                                drawerLayout.closeDrawers();
                            },1000);

                        }
                        beginInternalSettingsScreenIntroduction(activity);

                    }
                });
        sequence.start();
    }

    /**
     * Opens SettingActivity on the permissions route and queues two ActivityRunner.runWhenPresent
     * callbacks, each with 800 ms. One is keyed on SettingActivity and shows an intro dialog whose
     * button starts the settings highlights. The other is keyed on the starting activity's class
     * and runs the email-us onboarding.
     */
    private void beginInternalSettingsScreenIntroduction(final FragmentActivity activity) {

        SettingActivity.startWithRoute(activity, "/workspace/permissions/");
        ActivityRunner.runWhenPresent(activity.getApplication(), SettingActivity.class, new ActivityRunner.ActivityCallback(){

            @Override
            public void onRun(Activity activity, int index) {
                // The dialog can be canceled neither by touching outside nor by going back, so its
                // single button is the only way forward.
                Dialogs.createMessageDialog((FragmentActivity) activity, R.drawable.ic_storage_grey_24dp,
                        activity.getString(R.string.text_title_onboarding_setting_settings_stage_1),
                        activity.getString(R.string.text_message_onboarding_setting_settings_stage_1),
                        new String[]{activity.getString(R.string.text_continue)}, new CommonDialog.ButtonClickListener() {
                            @Override
                            public void onClick(CommonDialog dialog, int which) {

                                // The callback's Activity parameter shadows the outer activity;
                                // here it is the SettingActivity instance, cast for the next
                                // stage.
                                beginSettingsOverviewTapTarget((SettingActivity) activity);
                            }
                        }).setLinkListener(new ClickableLinkMovement.LinkClickListener(){

                    @Override
                    public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo linkInfo, String key) {
                        // The query auto_signin=false is placed before the #permissions anchor.
                        WebViewActivity.startWithUrl(activity, "https://developer.android.com/training/data-storage" + "?auto_signin=false" + "#permissions");
                        Toaster.makeToastFromResource(activity, R.string.text_launch_external_browser, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onLongClick(String link) {

                    }
                }).setCancelableOnTouchOutside(false).setCancelable(false);
            }
        }, ActivityRunner.DEFAULT_MODE,800);

        // Keyed on activity.getClass(), so it targets the class of the activity the tour started
        // from rather than SettingActivity.
        ActivityRunner.runWhenPresent(activity.getApplication(), activity.getClass(), new ActivityRunner.ActivityCallback() {
            @Override
            public void onRun(Activity activity, int index) {
                invokeEmailUsOnboarding((FragmentActivity) activity);
            }
        }, ActivityRunner.DEFAULT_MODE, 800);
    }

    /**
     * Starts the email-us onboarding under home, passing true and the arguments {200}. When that
     * onboarding finishes for any reason, the email-us reminder dialog is shown 800 ms later.
     */
    private void invokeEmailUsOnboarding(final FragmentActivity activity) {
        OnboardingManager.getInstance().startOnboarding(activity, "home", "email_us", true, new Object[]{200},new BaseOnboarding.OnboardingListener() {
            @Override
            public void onPrepare(BaseOnboarding onboarding) {

            }

            @Override
            public void onOnboardingStarted(BaseOnboarding onboarding) {

            }

            @Override
            public void onPrepared(BaseOnboarding onboarding) {

            }

            @Override
            public void onOnboardingFinished(BaseOnboarding onboarding, int reason, PayLoad result) {
                QcmMaker.postDelayedOnMain(() -> UpdateInfoOnboarding.showEmailUsRemembererDialog(activity), 800);
            }
        });
    }

    /**
     * Highlights the storage-access page, starting with its path text. If the add button is shown,
     * the page then highlights that button, shows a rationale dialog and highlights the choose
     * button. If not, it highlights the choose button right after the path. Each of these routes
     * ends the tour with status 2 once its last sequence finishes.
     */
    private void beginSettingsOverviewTapTarget(final SettingActivity activity) {
        final Fragment fragment = activity.getCurrentFragment();
        // Only the storage-access page provides the path, add and choose views used below; on any
        // other page the tour ends with status 2.
        if(!(fragment instanceof StorageAccessSettingPage)) {
            notifyFinished(2);
            return;

        }
        // Set only after the page check, so the early exit above reports the step left by the
        // earlier stages.
        currentStep =STEP_SETTINGS_PRESENTATION;

        final StorageAccessSettingPage storageAccessSettingPage = (StorageAccessSettingPage) fragment;

        final View path = storageAccessSettingPage.getPathText();
        final View fab = storageAccessSettingPage.getAddButton();
        final TextView actionSwitchRawStoragePermission = storageAccessSettingPage.getChooseButton();

        final TapTargetSequence sequence = new TapTargetSequence(activity);
        List<TapTarget> t = new ArrayList<>();



        t.add(TapTarget.forView(path,
                activity.getString(R.string.text_onboarding_settings_presentation_path_title),
                activity.getString(R.string.text_onboarding_settings_presentation_path_desc))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.red)
                .targetRadius(LayoutManagerFactory.getTintedColor(activity, R.dimen.onboarding_target_radius))
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(path.getId()));

        // Assigned in both branches below, so it is always set before sequence.listener uses it.
        TapTargetSequence.Listener onSequence;


        // Whether the add button is shown decides both which targets follow the path and which
        // listener runs at the end.
        if(fab!=null && fab.isShown()) {
            t.add(TapTarget.forView(fab,
                    activity.getString(R.string.text_onboarding_settings_presentation_fab_title),
                    activity.getString(R.string.text_onboarding_settings_presentation_fab_desc))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetRadius(LayoutManagerFactory.getTintedColor(activity, R.dimen.onboarding_target_radius))
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(fab.getId()));

            onSequence = new TapTargetSequence.Listener() {
                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {

                }

                @Override
                public void onSequenceFinish() {
                    // Shown after the path and add-button highlights. Whichever button is pressed,
                    // it sets currentStep (with a toast for two of the choices), and then the same
                    // choose-button highlight runs.
                    final CommonDialog dialog = Dialogs.createMessageDialog(activity, R.drawable.ic_storage_grey_24dp, activity.getString(R.string.text_rational_full_file_title),
                            activity.getString(R.string.text_rational_full_file_msg), new String[]{
                                    activity.getString(R.string.text_yes),
                                    activity.getString(R.string.text_later),
                                    activity.getString(R.string.text_cancel_caps)
                            }, new CommonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(CommonDialog dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            currentStep = STEP_SETTINGS_PRIVACY_INTERESTED;
                                            Toaster.makeToast(activity, "😎 Cool...", Toast.LENGTH_SHORT).show();
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            currentStep = STEP_SETTINGS_PRIVACY_BOFF;
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            currentStep = STEP_SETTINGS_PRIVACY_UNINTERESTED;
                                            Toaster.makeToast(activity, "😅 Oops...", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                    // A new sequence for the choose button, started from this
                                    // click and independent of the finished outer sequence.
                                    TapTargetSequence sequence = new TapTargetSequence(activity);
                                    String desc = activity.getString(R.string.text_onboarding_selection_setting_raw_storage_permission);
                                    Integer descriptionDimen = null;

                                    // Without the cached storage permission, the description gets
                                    // an extra line and a smaller text size to fit both parts.
                                    if(!PermissionUtils.isStorageGrantedCached(activity)) {
                                        desc += "\n"+activity.getString(R.string.text_licenced_dependency_desc);
                                        descriptionDimen = R.dimen.onboarding_description_text_size_small;
                                    }

                                    final TapTarget target = TapTarget.forView(actionSwitchRawStoragePermission,
                                            activity.getString(R.string.text_onboarding_selection_setting_raw_storage_permission_title),
                                            desc)
                                            .dimColor(android.R.color.black)
                                            .outerCircleColor(R.color.red)
                                            .targetRadius(actionSwitchRawStoragePermission.getWidth() / 3)
                                            .targetCircleColor(android.R.color.white)
                                            .transparentTarget(true)
                                            .textColor(android.R.color.black)
                                            .id(actionSwitchRawStoragePermission.getId())
                                            ;
                                    // The dimen is applied only when it was set above; otherwise
                                    // the target keeps its default description size.
                                    if(descriptionDimen !=null) {
                                        target.descriptionTextDimen(descriptionDimen);
                                    }

                                    // continueOnCancel makes even a dismissal reach
                                    // onSequenceFinish, which ends the tour with status 2.
                                    sequence
                                            .target(
                                                    target
                                            )
                                            .continueOnCancel(true)
                                            .listener(new TapTargetSequence.Listener() {
                                                @Override
                                                public void onSequenceCanceled(TapTarget lastTarget) {

                                                }

                                                @Override
                                                public void onSequenceFinish() {
                                                    notifyFinished(2);
                                                    Toaster.makeToast(activity, "😎 " + activity.getString(R.string.text_next_step), Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onSequenceStep(TapTarget target, boolean targetClicked) {

                                                }
                                            }).start();
                                }
                            }).setLinkListener(new ClickableLinkMovement.LinkClickListener() {

                                @Override
                                public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo linkInfo, String key) {
                                    Toaster.makeToastFromResource(activity, R.string.text_launch_external_browser, Toast.LENGTH_LONG).show();
                                    // The link's key picks the page to open; any other key opens
                                    // nothing, but the toast above is still shown.
                                    switch (key) {
                                        case "scoped_storage":
                                            WebViewActivity.startWithUrl(activity, "https://source.android.com/docs/core/storage/scoped?auto_signin=false");
                                            break;
                                        case "full_access":
                                            WebViewActivity.startWithUrl(activity, "https://developer.android.com/about/versions/11/privacy/storage?auto_signin=false");
                                            break;
                                    }
                                }

                                @Override
                                public void onLongClick(String link) {

                                }
                            });

                    // Line spacing is changed on show, once the message view exists: 1 extra with
                    // a 1.1 multiplier.
                    dialog.addShowListener(di -> {
                        dialog.getMessageView().setLineSpacing(1, 1.1f);
                    });
                    // Cannot be canceled and keeps the screen on, so the tour continues only
                    // through one of the three buttons.
                    dialog.setKeepScreenOn(true).setCancelableOnTouchOutside(false).setCancelable(false);
                }

                @Override
                public void onSequenceStep(TapTarget target, boolean targetClicked) {

                }
            };

        }
        else {
            // Records the opted-out step and highlights the choose button right after the path.
            currentStep = STEP_SETTINGS_PRIVACY_OPTED_OUT;
            String desc = activity.getString(R.string.text_onboarding_settings_presentation_raw_storage_desc);
            t.add(TapTarget.forView(actionSwitchRawStoragePermission,
                    activity.getString(R.string.text_onboarding_settings_presentation_raw_storage_title),
                    desc)
                    .dimColor(android.R.color.black)
                    .outerCircleColor(R.color.red)
                    .targetRadius(actionSwitchRawStoragePermission.getWidth() / 3)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(actionSwitchRawStoragePermission.getId()));
            onSequence = new TapTargetSequence.Listener() {
                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {

                }

                @Override
                public void onSequenceFinish() {

                    notifyFinished(2);
                    Toaster.makeToast(activity, "😎 " + activity.getString(R.string.text_next_step), Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onSequenceStep(TapTarget target, boolean targetClicked) {

                }
            };
        }


        // Dismissed targets are skipped instead of stopping the sequence, and outer-circle taps
        // count as dismissals, so the chosen listener's onSequenceFinish still runs and ends the
        // tour.
        sequence.targets(t).continueOnCancel(true).considerOuterCircleCanceled(true);

        sequence.listener(onSequence);

        sequence.start();
    }

    /**
     * Pairs the status with currentStep at the moment of the call. For example, notifyFinished(2)
     * at the end of the opted-out route reports step 7.
     */
    public final void notifyFinished(final int status) {
        notifyFinished(status, currentStep);
    }

}
