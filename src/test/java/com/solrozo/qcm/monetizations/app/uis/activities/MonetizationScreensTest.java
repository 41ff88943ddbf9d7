/*
 * Before each test, a subscription product is registered in the test billing client, the billing
 * and product managers are initialized, and the test waits until the billing manager is ready;
 * after each test the client is reset. The tests build each monetization screen and wait with
 * idleUntil for its asynchronous result. These results are the products pager filling, a purchase
 * finishing with a cancelled toast and no subscription, codes refused by dialog on the input
 * screen and on the pass-code page, and the code shop listing one pack. Dialog checks search the
 * view trees of the dialogs still showing for a given text.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import adapters.ShopProductAdapter;

import com.android.billingclient.api.BillingClient;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.uis.pages.PassCodeProductPage;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The monetization screens up to the stand-ins' answers: the store's products listed, a purchase
 * ending cancelled and unpaid, activation codes refused, the code shop's packs listed
 * (PremiumGateTest: the editor's gate).
 */
@RunWith(RobolectricTestRunner.class)
public class MonetizationScreensTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    /**
     * One SKU is shared by setUp's product entry and the purchase intent's extra.
     */
    static final String SKU = "activation_subscription_1";

    /** The main looper is paused: each round lets background work run, then moves the clock on. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Bounded at 300 rounds of 5 ms real sleep and 20 ms of looper clock, about 1.5 s of sleep
        // and 6 s of looper time in all. It returns silently when done never holds, so the
        // caller's assertion reports the failure. Unlike the welcome test's helper, it adds no
        // trailing idle.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Depth-first search: a TextView matches when its text contains the string, a substring and
     * not an equality, and a ViewGroup matches when any descendant does, so a title inside a
     * longer text still counts.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Whether a dialog on screen shows one of the texts. */
    static boolean dialogShows(String... texts) {
        // ShadowDialog keeps every dialog ever shown, so isShowing drops dismissed ones; a match
        // on any one of the texts is enough.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                for (String text : texts)
                    if (showsText(dialog.getWindow().getDecorView(), text)) return true;
        return false;
    }

    @Before
    public void setUp() throws Exception {
        // The store lists the yearly plan; nothing is owned.
        BillingClient.testOnlyAddSkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"subs\",\"price\":\"9,99 €\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\",\"title\":\"Premium\",\"subscriptionPeriod\":\"P1Y\"}");
        // The billing client's price_amount_micros follow the millionths convention, so 9990000 is
        // 9.99. Waiting for isReady keeps each test from opening a screen before the billing
        // manager is ready.
        BillingManager.initialize2(RuntimeEnvironment.getApplication());
        BillingProductManager.initialize(RuntimeEnvironment.getApplication(), null);
        idleUntil(BillingManager::isReady);
    }

    @After
    public void resetStore() {
        // Products added to the test client persist across tests, so without this reset the pack
        // added by the code-shop test would also appear in later tests.
        BillingClient.testOnlyReset();
    }

    @Test
    public void productsScreenListsTheStoreProducts() throws Exception {
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The adapter may still be null right after setup, so the wait checks it before asking for
        // a count.
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        assertTrue(pager.getAdapter().getCount() > 0);
        assertEquals(activity.getString(R.string.label_premium_plan),
                ((TextView) activity.findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void aPurchaseStartedEndsCancelledAndUnpaid() throws Exception {
        // The purchase is launched with the shared SKU and the subscription type as extras; the
        // test then waits only for the activity to finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra(PurchaseActivity.EXTRA_SKU, SKU).putExtra(PurchaseActivity.EXTRA_SKU_TYPE, BillingClient.SkuType.SUBS);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        Toast toast = ShadowToast.getLatestToast();
        String cancelled = activity.getString(R.string.operation_cancelled);
        // The cancelled message is accepted either in a toast with a custom view, searched with
        // showsText, or in a plain text toast.
        assertTrue(toast.getView() != null ? showsText(toast.getView(), cancelled) : cancelled.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(BillingManager.getInstance().getPurchases(BillingClient.SkuType.SUBS).isEmpty());
    }

    @Test
    public void anActivationCodeIsRefusedWithItsMessage() throws Exception {
        ActivationCodeInputActivity activity = Robolectric.buildActivity(ActivationCodeInputActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.code_input)).setText("ABCD1234");
        // The eight-character code is refused with the activation-failed title, unlike the
        // three-character code of the next test, which gets the length title, and no licence
        // becomes active.
        activity.findViewById(R.id.validate_button).performClick();
        String refused = activity.getString(R.string.activation_failed_title);
        idleUntil(() -> dialogShows(refused));

        assertTrue(dialogShows(refused));
        assertFalse(Monetizer.hasActiveLicence());
    }

    @Test
    public void aShortCodeIsRefusedBeforeTheServer() throws Exception {
        ActivationCodeInputActivity activity = Robolectric.buildActivity(ActivationCodeInputActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.code_input)).setText("ABC");
        activity.findViewById(R.id.validate_button).performClick();
        String tooShort = activity.getString(R.string.invalid_code_length_title);
        idleUntil(() -> dialogShows(tooShort));

        assertTrue(dialogShows(tooShort));
    }

    @Test
    public void theCodeShopListsTheStorePacks() throws Exception {
        // This in-app pack is added on top of setUp's subscription, yet the shop must list exactly
        // one item, this pack, so the subscription is left out of the list.
        BillingClient.testOnlyAddSkuDetails("{\"productId\":\"activation_single_purchase_p1y_1\",\"type\":\"inapp\",\"price\":\"4,99 €\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\",\"title\":\"One year\"}");
        ActivationCodeShopActivity activity = Robolectric.buildActivity(ActivationCodeShopActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits for both items and visibility, because the list is checked as visible once it is
        // filled.
        idleUntil(() -> list.getAdapter().getItemCount() > 0 && list.getVisibility() == View.VISIBLE);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("activation_single_purchase_p1y_1", ((ShopProductAdapter) list.getAdapter()).getItem(0).getSku());
        // The displayed price must equal the price string given in the product entry.
        assertEquals("4,99 €", ((ShopProductAdapter) list.getAdapter()).getItem(0).getDisplayablePrice());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void thePassCodePageRefusesAShortCode() throws Exception {
        // A bare FragmentActivity hosts the page, and commitNow adds it synchronously to the
        // content container, so its views exist before they are looked up.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PassCodeProductPage page = PassCodeProductPage.newInstance("EUR");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ((EditText) page.findViewById(R.id.code_input)).setText("ABC");
        // onEditorAction is called directly with a null view, action 0 and a null event, as the
        // keyboard's submit would, and a three-character code must bring the length dialog.
        page.onEditorAction(null, 0, null);
        String tooShort = host.getString(R.string.invalid_code_length_title);
        idleUntil(() -> dialogShows(tooShort));

        assertTrue(dialogShows(tooShort));
    }
}
