/*
 * Builds the welcome screen directly and drives its three actions. The continue button is clicked
 * once the shadow connectivity manager reports an internet-capable network, the activate button is
 * clicked with no network, and the premium handler is called directly. The asynchronous cases wait
 * with idleUntil for a dialog fragment found by tag, "message" for the trial error and "QDialog"
 * for the retry offer, then read its title and message. Each dialog case also checks that the
 * screen did not finish.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.CommonDialog;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The welcome page started directly: no trial exists (the trial server refuses, like the licence
 * server), so it offers to start one; starting it fails with the trial error; activating a licence
 * offline offers to retry; premium opens the products.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /**
     * Polls at most 200 rounds. Each round moves the main looper clock on by 100 ms and sleeps 25
     * ms of real time so background threads can post back, which gives at most 20 s of looper time
     * and 5 s of real sleep. If the condition never holds, the loop simply ends and the caller's
     * assertions report the failure. The final idle runs whether or not the condition held.
     */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // the dialog fills its views 50 ms after it is created
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void showsNoTrialAndStartingOneIsRefused() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button start = welcome.findViewById(R.id.continue_button);
        TextView trialInfo = welcome.findViewById(R.id.trial_info_text);

        // Before any click, the button offers to start a trial and the info text is the
        // expired-welcome text formatted with the default trial duration, so no trial is known
        // yet.
        assertEquals(welcome.getString(R.string.action_start_trial), start.getText().toString());
        assertEquals(welcome.getString(R.string.app_licenceExpiredWelcome_text_30, welcome.getString(R.string.text_trial_duration_default)),
                trialInfo.getText().toString());

        // online: starting the trial asks the trial server (which refuses)
        ConnectivityManager connectivity = welcome.getSystemService(ConnectivityManager.class);
        // newInstance gives capabilities with none set; internet is added and then attached to the
        // active network, so the screen sees itself as online when the button is clicked.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        start.performClick();
        idleUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag("message") != null);

        // The fragment found by tag is cast to CommonDialog so its title view and message string
        // can be read.
        CommonDialog error = (CommonDialog) welcome.getSupportFragmentManager().findFragmentByTag("message");
        assertNotNull(error);
        assertEquals(welcome.getString(R.string.title_error), error.getTitleView().getText().toString());
        assertEquals(welcome.getString(R.string.msg_trial_error), error.getMessageString());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void activateButtonOfflineOffersToRetry() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // no network here: the licence check cannot reach the store
        welcome.findViewById(R.id.activate_button).performClick();
        // This dialog is tagged "QDialog", not "message"; waiting on the other tag would run out
        // the rounds and fail at assertNotNull.
        idleUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag("QDialog") != null);

        CommonDialog retry = (CommonDialog) welcome.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertNotNull(retry);
        assertEquals(welcome.getString(R.string.connectionErrorTitle), retry.getTitleView().getText().toString());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void premiumButtonOpensTheProducts() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // The handler is called directly instead of through a click, and the products screen is
        // expected to be started at once, with no idling.
        welcome.onPremiumButtonClicked(null);

        Intent products = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BillingProductActivity.class.getName(), products.getComponent().getClassName());
    }
}
