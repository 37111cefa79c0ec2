// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// Names the product type whose purchases BillingClient.queryPurchasesAsync lists.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static class Builder {

        private String productType;

        private Builder() {
        }

        public Builder setProductType(String type) {
            productType = type;
            return this;
        }

        /**
         * A null type is kept here; Play Billing's build() throws when no type was set.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
