// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// Told when the connection to the store is set up and when the store drops it.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
