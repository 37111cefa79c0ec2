// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// Answers BillingClient.queryPurchasesAsync.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
