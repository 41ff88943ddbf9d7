package com.solrozo.qcm.onboardings;

import static com.solrozo.qcm.onboardings.HomeDrawerOnboardingTest.overlay;
import static com.solrozo.qcm.onboardings.ProjectViewerOverviewOnboardingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivityTest;
import com.solrozo.qcm.engines.QcmMaker;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** The welcome tour, played over home at the first start once a workspace folder is granted. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeOnboardingTest {

    @After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /** A tap at that point of the screen, on the tour's overlay. */
    static void tap(TapTargetView overlay, float x, float y) {
        int[] origin = new int[2];
        overlay.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - origin[0], y - origin[1], 0));
    }

    @Test
    public void theWelcomeTourGoesPastPlayAQuizToThePlayModes() throws Exception {
        HomeActivityTest home = new HomeActivityTest();
        home.setUp();
        home.grantWorkspaceFolder();
        home.newPackage("a.qcm", "Algebra basics", null);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // "Play a quiz": its circle stands in the middle of the screen, 3/5 of its height down
        waitFor(() -> overlay(activity) != null);
        View screen = activity.getWindow().getDecorView();
        tap(overlay(activity), screen.getWidth() / 2f, screen.getHeight() - screen.getHeight() / 2.5f);

        // next: the play mode button of the first quiz; a tap on it opens the play modes
        waitFor(() -> overlay(activity) != null);
        View playMode = activity.getContentFragment().getRecyclerView().getChildAt(0).findViewById(R.id.play_mode);
        int[] at = new int[2];
        playMode.getLocationOnScreen(at);
        tap(overlay(activity), at[0] + playMode.getWidth() / 2f, at[1] + playMode.getHeight() / 2f);
        PopupMenu modes = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(modes);
        assertEquals("Standard play", modes.getMenu().findItem(R.id.play_mode_zero).getTitle().toString());
    }

    /** A first start on an empty workspace (all-files access, no QcmMaker folder yet): the demo the tour deploys is listed when its first-play step shows. */
    @Test
    @org.robolectric.annotation.Config(shadows = {HomeActivityTest.AllFilesAccess.class, HomeActivityTest.MediaScan.class})
    public void aFirstStartOnAnEmptyWorkspaceReachesTheFirstPlayStepWithTheDemoListed() throws Exception {
        new HomeActivityTest().setUp();
        assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "QcmMaker").delete()); // made by setUp
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        waitFor(() -> overlay(activity) != null);
        assertEquals(1, activity.getContentFragment().getItemCount());
        assertEquals("Demo quiz", activity.getContentFragment().getItem(0).getSummary().getTitle());
    }

    /**
     * The tour played again from its creation step (the app's play-onboarding intent with the
     * step) on a granted workspace with no quiz: the creation sheet cancelled, the option menu step
     * finds no quiz to point at and the tour ends.
     */
    @Test
    public void theOptionMenuStepEndsTheTourOnAnEmptyWorkspace() throws Exception {
        HomeActivityTest home = new HomeActivityTest();
        home.setUp();
        home.grantWorkspaceFolder();
        OnboardingManager.markCompleted("home", "welcome");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        Application application = RuntimeEnvironment.getApplication();
        QcmMaker.playOnboardingWithVars(application, "welcome", new Object[]{WelcomeV2Onboarding.STEP_CREATION_INTRO}, 0);
        controller.newIntent(shadowOf(application).getNextStartedActivity());

        // the creation target stands on the floating button; a tap on it opens the workspace sheet
        waitFor(() -> overlay(activity) != null);
        View fab = activity.findViewById(R.id.fab);
        int[] at = new int[2];
        fab.getLocationOnScreen(at);
        tap(overlay(activity), at[0] + fab.getWidth() / 2f, at[1] + fab.getHeight() / 2f);
        Supplier<WorkspaceMenuBottomSheetDialog> sheet = () -> (WorkspaceMenuBottomSheetDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(WorkspaceMenuBottomSheetDialog.DIALOG_TAG);
        waitFor(() -> sheet.get() != null && sheet.get().getDialog() != null && sheet.get().getDialog().isShowing());
        sheet.get().getDialog().cancel();

        waitFor(() -> !OnboardingManager.getInstance().isOnboardingShowing(activity));
        assertEquals(0, activity.getContentFragment().getItemCount());
    }
}
