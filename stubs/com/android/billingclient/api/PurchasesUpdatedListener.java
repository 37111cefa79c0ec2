// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// Told how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
