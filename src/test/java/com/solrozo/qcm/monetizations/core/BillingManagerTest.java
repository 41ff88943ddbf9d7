/*
 * Checks BillingManager against a BillingClient whose product listings and purchases are seeded
 * through its testOnly hooks. Each test seeds the client, calls initialize2, and then polls the
 * main looper until the manager reports ready. It then reads connection state and owned products.
 * The purchase-flow test also waits on the AsyncTask that launchPurchaseFlow returns. Two @After
 * methods clear the seeded client state and let host.StartUp settle, so listings or purchases do
 * not carry over into the next test.
 */
package com.solrozo.qcm.monetizations.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import async.AsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /**
     * Runs up to 1000 rounds, each sleeping 5 ms and then draining the main looper, so the wait is
     * at most about 5 s. The condition is checked before each round, so an already-true condition
     * returns at once. On timeout it returns quietly, and the caller's next assertion is what
     * fails.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void resetStore() {
        BillingClient.testOnlyReset();
    }

    @Test
    public void connectsButOwnsNothingAndAPurchaseFlowEndsCancelled() throws Exception {
        // The store lists the product, so the flow gets as far as the purchase screen.
        BillingClient.testOnlyAddSkuDetails("{\"productId\":\"premium_lifetime\",\"type\":\"inapp\",\"price\":\"4,99 €\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\",\"title\":\"Premium\"}");
        BillingManager manager = BillingManager.initialize2(RuntimeEnvironment.getApplication());
        // isReady is used as a no-argument BooleanSupplier, so it is static: the wait is on the
        // manager's global readiness, not on this instance.
        idleUntil(BillingManager::isReady);
        assertTrue(manager.isConnected());
        assertTrue(manager.getPurchases(BillingClient.SkuType.SUBS).isEmpty());
        assertFalse(manager.isInAppPurchased("premium_lifetime"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncTask flow = manager.launchPurchaseFlow(activity, "premium_lifetime", BillingClient.SkuType.INAPP, null);
        idleUntil(flow::isDone);

        // The test arranges no payment for this flow, so the flow ends cancelled and the INAPP
        // list stays empty even though the product is listed.
        assertTrue(flow.isCancelled());
        assertEquals(0, manager.getPurchases(BillingClient.SkuType.INAPP).size());
    }

    @Test
    public void reportsAPurchaseTheStoreHolds() throws Exception {
        // Only the test's own call on the store stand-in sets a purchase.
        BillingClient.testOnlyAddPurchase(BillingClient.SkuType.INAPP, "{\"orderId\":\"GPA.1\",\"packageName\":\"com.solrozo.qcm.maker\","
                + "\"productId\":\"premium_lifetime\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "sig");
        BillingManager manager = BillingManager.initialize2(RuntimeEnvironment.getApplication());
        idleUntil(BillingManager::isReady);

        assertTrue(manager.isInAppPurchased("premium_lifetime"));
        assertEquals(1, manager.getPurchases(BillingClient.SkuType.INAPP).size());
        // The seeded purchase has productId premium_lifetime, so asking for premium_yearly must be
        // false: ownership is matched per product id.
        assertFalse(manager.isInAppPurchased("premium_yearly"));
    }
}
