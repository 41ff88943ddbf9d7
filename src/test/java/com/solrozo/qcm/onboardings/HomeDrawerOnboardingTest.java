package com.solrozo.qcm.onboardings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrozo.qcm.onboardings.ProjectViewerOverviewOnboardingTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dialog.CommonDialog;

import com.android.billingclient.api.BillingClient;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Onboardings played the app's way (QcmMaker.playOnboarding, delivered to a running home) open the
 * home drawer and point, one after the other, at its items: a tap on each highlighted item moves
 * the tour on, and the last one ends it. A licence bought from the welcome screen (the test pays the
 * store stand-in's purchase flow) opens home on the activated-licence tour.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerOnboardingTest {

    @After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    static void play(ActivityController<HomeActivity> home, String name) {
        Application application = RuntimeEnvironment.getApplication();
        QcmMaker.playOnboarding(application, name);
        home.newIntent(shadowOf(application).getNextStartedActivity());
    }

    static TapTargetView overlay(HomeActivity home) {
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) return (TapTargetView) decor.getChildAt(i);
        return null;
    }

    /** Waits for the tour's overlay, then taps the drawer item of that id where the overlay shows it. */
    static void tapHighlightedItem(HomeActivity home, int itemId) throws InterruptedException {
        waitFor(() -> overlay(home) != null);
        TapTargetView overlay = overlay(home);
        RecyclerView menu = (RecyclerView) ((NavigationView) home.findViewById(R.id.nav_view)).getChildAt(0);
        View item = null;
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof NavigationMenuItemView
                    && ((NavigationMenuItemView) menu.getChildAt(i)).getItemData().getItemId() == itemId)
                item = menu.getChildAt(i);
        assertNotNull(item);
        int[] at = new int[2], origin = new int[2];
        item.getLocationOnScreen(at);
        overlay.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                at[0] - origin[0] + item.getWidth() / 2f, at[1] - origin[1] + item.getHeight() / 2f, 0));
        assertTrue("the highlighted item is another one", overlay.getParent() == null);
    }

    /** The activated-licence tour: its dialog, then the licence item of the drawer. */
    static void followActivatedLicenceTour(HomeActivity home) throws InterruptedException {
        Supplier<CommonDialog> dialog = () -> (CommonDialog) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonDialog && ((CommonDialog) f).getDialog() != null && ((CommonDialog) f).getDialog().isShowing())
                .findFirst().orElse(null);
        waitFor(() -> dialog.get() != null);
        dialog.get().dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
        tapHighlightedItem(home, R.id.nav_info);
        waitFor(() -> !OnboardingManager.getInstance().isOnboardingShowing(home));
        assertTrue(OnboardingManager.isShown("home", "activated_licence"));
    }

    @Test
    public void rateUsLaterAndActivatedLicenceShowTheirTourOverHome() throws Exception {
        OnboardingManager.markCompleted("home", "welcome");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();

        // rate later: the about and share items of the drawer (no requests item: nothing handles it)
        play(controller, "rate_us_later");
        for (int item : new int[]{R.id.nav_about, R.id.nav_share})
            tapHighlightedItem(home, item);
        waitFor(() -> !OnboardingManager.getInstance().isOnboardingShowing(home));
        assertTrue(OnboardingManager.isShown("home", "rate_us_later"));
        home.getDrawerLayout().closeDrawers();

        // activated licence: its dialog, then the licence item of the drawer
        play(controller, "activated_licence");
        followActivatedLicenceTour(home);
        assertFalse(overlay(home) != null);
    }

    @Test
    public void aLicenceBoughtFromTheWelcomeScreenPlaysItsTourOverHome() throws Exception {
        // The store lists the yearly plan; only the test's own call pays its purchase flow.
        String sku = "activation_subscription_1";
        BillingClient.testOnlyAddSkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"9,99 €\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\",\"title\":\"Premium\",\"subscriptionPeriod\":\"P1Y\"}");
        BillingClient.testOnlyPayNextFlow(BillingClient.SkuType.SUBS, "{\"orderId\":\"GPA.1\",\"packageName\":\"com.solrozo.qcm.maker\",\"productId\":\""
                + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"activation\"}", "sig");
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            waitFor(() -> BillingManager.isReady() && LicenceManager.isReady());

            // premium: the products screen buys the activation
            welcome.onPremiumButtonClicked(null);
            BillingProductActivity products = Robolectric.buildActivity(BillingProductActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
            ViewPager pager = products.findViewById(R.id.viewPager);
            waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
            products.findViewById(R.id.buttonBuy).performClick();
            Robolectric.buildActivity(PurchaseActivity.class, shadowOf(products).getNextStartedActivity()).setup();
            waitFor(welcome::isFinishing);

            // the welcome screen leaves for home, which plays the activated-licence tour
            Intent started = shadowOf(welcome).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
            followActivatedLicenceTour(Robolectric.buildActivity(HomeActivity.class, started).setup().get());
        } finally {
            BillingClient.testOnlyReset();
        }
    }
}
