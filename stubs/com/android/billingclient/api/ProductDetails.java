// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// A product of the store's catalogue: its id and its one-time price.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    /**
     * Only an id and a price are kept; Play Billing's ProductDetails also has type, name, title
     * and description.
     */
    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {

        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
