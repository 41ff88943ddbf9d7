// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetailsResponseListener (not served by any registry
// here): receives the details of the products asked for.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
