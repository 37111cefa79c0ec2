// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served by any registry here.
// BillingTestStore is this stand-in's store, and its public methods are hooks for tests only: the app
// never calls them. It holds purchases in memory and starts empty, so the app runs unpaid unless a
// test makes a purchase with addPurchase. A test can also hold back the answer to startConnection
// (to act before the store answered) and make the store drop its connections. Call reset() between
// tests: the store is static.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingTestStore {

    /** The price the catalogue gives every one-time product. */
    static final String PRICE = "$1.99";

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();
    private static final List<BillingClient> heldClients = new ArrayList<>();
    private static boolean holdingConnections = false;
    private static int nextToken = 1;

    private BillingTestStore() {
    }

    /** Test hook: the user has paid for productId. The purchase is not acknowledged yet. */
    public static synchronized Purchase addPurchase(String productId) {
        return add(productId, Purchase.PURCHASED);
    }

    /** Test hook: the user's payment for productId is pending. */
    public static synchronized Purchase addPendingPurchase(String productId) {
        return add(productId, Purchase.PENDING);
    }

    /** Test hook: from now on startConnection gets no answer until answerHeldConnections(). */
    public static synchronized void holdConnectionAnswers() {
        holdingConnections = true;
    }

    /** Test hook: answers OK to every connection held back, and stops holding answers. */
    public static synchronized void answerHeldConnections() {
        holdingConnections = false;
        for (BillingClient client : heldClients) {
            postConnectionAnswer(client);
        }
        heldClients.clear();
    }

    /** Test hook: the store drops every connected client (onBillingServiceDisconnected). */
    public static synchronized void disconnect() {
        for (BillingClient client : clients) {
            client.dropConnection();
        }
    }

    /** Test hook: forgets all purchases, clients and held connections. */
    public static synchronized void reset() {
        purchases.clear();
        clients.clear();
        heldClients.clear();
        holdingConnections = false;
        nextToken = 1;
    }

    static synchronized void connect(BillingClient client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        if (holdingConnections) {
            if (!heldClients.contains(client)) {
                heldClients.add(client);
            }
        } else {
            postConnectionAnswer(client);
        }
    }

    static synchronized void forget(BillingClient client) {
        clients.remove(client);
        heldClients.remove(client);
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    static synchronized Purchase findByProduct(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProductId().equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized Purchase findByToken(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postConnectionAnswer(final BillingClient client) {
        post(new Runnable() {
            @Override
            public void run() {
                client.answerConnection();
            }
        });
    }

    private static Purchase add(String productId, int state) {
        Purchase purchase = new Purchase(productId, "test-purchase-token-" + nextToken, state);
        nextToken++;
        purchases.add(purchase);
        return purchase;
    }
}
