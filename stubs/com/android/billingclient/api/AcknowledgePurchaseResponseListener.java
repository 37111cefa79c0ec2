// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// Answers BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
