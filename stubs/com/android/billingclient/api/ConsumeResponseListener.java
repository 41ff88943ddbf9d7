// Stand-in for Google Play Billing's com.android.billingclient.api.ConsumeResponseListener (not served by any registry
// here): receives the outcome of consuming a purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
