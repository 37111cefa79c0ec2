// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// The client talks to the in-memory store BillingTestStore instead of Google Play. The store answers
// unpaid: no purchase exists unless a test makes one there. Every answer is posted on the main looper.
// A purchase flow for a product the store has no purchase of ends in USER_CANCELED (the user did not
// pay); with a purchase, it ends in OK with that purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean connected = false;
    private boolean ended = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; Play Billing's client uses it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            listener = purchasesUpdatedListener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ended = false;
        if (connected) {
            BillingTestStore.post(new Runnable() {
                @Override
                public void run() {
                    answerConnection();
                }
            });
        } else {
            BillingTestStore.connect(this);
        }
    }

    public void endConnection() {
        ended = true;
        connected = false;
        BillingTestStore.forget(this);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> purchases;
        if (!connected) {
            result = notConnected();
            purchases = new ArrayList<>();
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = ProductType.INAPP.equals(params.getProductType())
                    ? BillingTestStore.purchases() : new ArrayList<Purchase>();
        }
        BillingTestStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /**
     * Every INAPP id asked for gets details at the one fixed store price, whether the store knows
     * it or not; Play Billing returns only products it has, each with its own price.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> details = new ArrayList<>();
        if (!connected) {
            result = notConnected();
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                if (ProductType.INAPP.equals(product.getProductType())) {
                    details.add(new ProductDetails(product.getProductId(), BillingTestStore.PRICE));
                }
            }
        }
        BillingTestStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    /**
     * No purchase screen appears and the activity is ignored; the outcome comes from the store
     * alone: USER_CANCELED without a purchase, OK with one.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return notConnected();
        }
        List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list.isEmpty() || list.get(0).getProductDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product to buy.");
        }
        final Purchase purchase = BillingTestStore.findByProduct(list.get(0).getProductDetails().getProductId());
        BillingTestStore.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED, "The user did not pay."), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        Purchase purchase = BillingTestStore.findByToken(params.getPurchaseToken());
        if (!connected) {
            result = notConnected();
        } else if (purchase == null) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
        } else {
            purchase.acknowledge();
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        BillingTestStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** Called by the store, on the main looper, when it answers the connection. */
    void answerConnection() {
        if (ended || stateListener == null) {
            return;
        }
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /** Called by the store when it drops the connection; the listener is told on the main looper. */
    void dropConnection() {
        if (!connected) {
            return;
        }
        connected = false;
        final BillingClientStateListener listener = stateListener;
        BillingTestStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingServiceDisconnected();
            }
        });
    }

    private static BillingResult notConnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The store is not connected.");
    }
}
