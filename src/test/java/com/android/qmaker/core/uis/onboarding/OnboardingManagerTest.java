/*
 * Checks OnboardingManager's record of shown onboardings. A registered onboarding that ends as
 * soon as it starts is marked shown and is not started again. One still running when its activity
 * is destroyed stays unmarked and plays again on a new activity. TourOnboarding keeps its start
 * count and end mode in static fields, so each test sets them before playing.
 */
package com.android.qmaker.core.uis.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An onboarding played over an activity is recorded as shown once it ends, and not replayed. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingManagerTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /** Ends at once when finishing is asked for; otherwise waits (like a tour on screen). */
    public static class TourOnboarding extends BaseOnboarding {
        /**
         * Static so that the test can read how many times the manager started an instance of this
         * class.
         */
        static int starts;
        static boolean endAtOnce;

        @Override
        protected void onStarted(FragmentActivity activity) {
            starts++;
            // Finishing inside onStarted ends the onboarding before playIfNeeded returns, so the
            // first test can check isShown right afterwards.
            if (endAtOnce) notifyFinished(2);
        }
    }

    @Test
    public void shownOnboardingIsNotPlayedAgain() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        OnboardingManager.register("home", "tour", TourOnboarding.class);
        TourOnboarding.starts = 0;
        TourOnboarding.endAtOnce = true;
        Onboarding player = Onboarding.getInstance();

        // playIfNeeded returns true when it plays and false once the pair is recorded as shown, so
        // the second call must not start the tour again.
        assertTrue(player.playIfNeeded(activity, "home", "tour", false));
        assertTrue(OnboardingManager.isShown("home", "tour"));
        assertFalse(player.playIfNeeded(activity, "home", "tour", false));
        assertEquals(1, TourOnboarding.starts);
    }

    @Test
    public void onboardingCutByItsActivityIsPlayedAgain() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        OnboardingManager.register("home", "tour2", TourOnboarding.class);
        // Here the tour does not end by itself, so it is still showing when the activity is torn
        // down.
        TourOnboarding.endAtOnce = false;
        OnboardingManager manager = OnboardingManager.getInstance();

        assertTrue(manager.playIfNeeded(controller.get(), "home", "tour2", false));
        assertTrue(manager.isOnboardingShowing(controller.get()));
        // Destroying the activity while the tour shows must not count as finishing, so tour2 stays
        // unshown and plays again on the next activity.
        controller.pause().stop().destroy();

        assertFalse(OnboardingManager.isShown("home", "tour2"));
        FragmentActivity next = Robolectric.setupActivity(FragmentActivity.class);
        assertTrue(manager.playIfNeeded(next, "home", "tour2", false));
    }
}
