// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesResponseListener (not served by any registry
// here): receives the owned purchases of one type.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
