// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// A purchase held by the in-memory store (BillingTestStore): its product, token, state and whether
// it has been acknowledged.
package com.android.billingclient.api;

public class Purchase {

    static final int PURCHASED = 1;
    static final int PENDING = 2;

    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged = false;

    Purchase(String productId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    /** 1 purchased, 2 pending. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String getProductId() {
        return productId;
    }

    /**
     * Play Billing's Purchase never changes after it is built, so its isAcknowledged shows an
     * acknowledgement only on a new query; here the held object itself changes.
     */
    void acknowledge() {
        acknowledged = true;
    }
}
