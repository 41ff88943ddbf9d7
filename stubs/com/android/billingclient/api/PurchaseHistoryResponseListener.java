// Stand-in for Google Play Billing's com.android.billingclient.api.PurchaseHistoryResponseListener (not served by any registry
// here): receives the purchase history of one type.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
