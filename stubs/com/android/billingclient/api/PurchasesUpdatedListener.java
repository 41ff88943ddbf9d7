// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (not served by any registry
// here): told how a purchase flow ended, with the purchases it made.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
