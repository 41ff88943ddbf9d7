// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (not served by
// any registry here). There is no Play Store on this machine, so this client answers as an account
// that bought nothing: the connection is set up, purchase and history queries return empty lists,
// details queries return only products a test put in, and a launched purchase flow ends with
// USER_CANCELED (or, once a test paid it, with that purchase). Only a test's own call of the
// testOnly* hooks below can give the account a purchase or the store a product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    // The store's side, shared by every client of the process; filled only by the test hooks.
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>();
    private static final Map<String, String> OWNED_TYPES = new LinkedHashMap<>();
    private static final List<String> LISTED = new ArrayList<>();
    // The purchase that the next launched flow ends with (skuType, JSON, signature), else none.
    private static String[] paidFlow;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (OWNED) {
            for (Map.Entry<String, String[]> entry : OWNED.entrySet()) {
                if (!skuType.equals(OWNED_TYPES.get(entry.getKey()))) continue;
                try {
                    purchases.add(new Purchase(entry.getValue()[0], entry.getValue()[1]));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (OWNED) {
            for (Map.Entry<String, String[]> entry : OWNED.entrySet()) {
                if (!skuType.equals(OWNED_TYPES.get(entry.getKey()))) continue;
                try {
                    records.add(new PurchaseHistoryRecord(entry.getValue()[0], entry.getValue()[1]));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (OWNED) {
            for (String json : LISTED) {
                try {
                    SkuDetails details = new SkuDetails(json);
                    if (params.getSkusList().contains(details.getSku())
                            && (params.getSkuType() == null || params.getSkuType().equals(details.getType())))
                        found.add(details);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The flow "shows" and the user leaves it without paying, unless a test paid this flow. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String[] paid;
        synchronized (OWNED) {
            paid = paidFlow;
            paidFlow = null;
        }
        post(() -> {
            if (listener == null) return;
            if (paid == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase flow was cancelled"), null);
                return;
            }
            try {
                testOnlyAddPurchase(paid[0], paid[1], paid[2]);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(new Purchase(paid[1], paid[2]));
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned;
        synchronized (OWNED) {
            owned = OWNED.remove(params.getPurchaseToken()) != null;
            OWNED_TYPES.remove(params.getPurchaseToken());
        }
        BillingResult outcome = owned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> responseListener.onConsumeResponse(outcome, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult outcome;
        synchronized (OWNED) {
            String[] owned = OWNED.get(params.getPurchaseToken());
            if (owned == null) {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            } else {
                try {
                    owned[0] = new JSONObject(owned[0]).put("acknowledged", true).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                outcome = result(BillingResponseCode.OK, "");
            }
        }
        post(() -> responseListener.onAcknowledgePurchaseResponse(outcome));
    }

    /** Test hook: the account owns this purchase (JSON as the store signs it) until it is consumed. */
    public static void testOnlyAddPurchase(String skuType, String purchaseJson, String signature) throws JSONException {
        String token = new Purchase(purchaseJson, signature).getPurchaseToken();
        synchronized (OWNED) {
            OWNED.put(token, new String[]{purchaseJson, signature});
            OWNED_TYPES.put(token, skuType);
        }
    }

    /** Test hook: the next purchase flow is paid: it ends with this purchase, which the account then owns. */
    public static void testOnlyPayNextFlow(String skuType, String purchaseJson, String signature) {
        synchronized (OWNED) {
            paidFlow = new String[]{skuType, purchaseJson, signature};
        }
    }

    /** Test hook: the store lists this product (SkuDetails JSON). */
    public static void testOnlyAddSkuDetails(String skuDetailsJson) {
        synchronized (OWNED) {
            LISTED.add(skuDetailsJson);
        }
    }

    /** Test hook: back to an account with no purchase and a store with no product. */
    public static void testOnlyReset() {
        synchronized (OWNED) {
            OWNED.clear();
            OWNED_TYPES.clear();
            LISTED.clear();
            paidFlow = null;
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
