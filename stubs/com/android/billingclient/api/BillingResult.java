// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// A response code (BillingClient.BillingResponseCode) with a debug message.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /**
     * There is no getDebugMessage here, unlike Play Billing's BillingResult.
     */
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult " + responseCode + ": " + debugMessage;
    }
}
