/*
 * Sells a single in-app product through the Play Billing library and records ownership as a
 * boolean in the purchase_pref preferences. onCreate opens the billing connection. Once setup
 * succeeds, owned purchases are queried and the product details are fetched, which sets
 * selectedProduct and productReady and shows the formatted price. The buy button launches the
 * purchase flow; while details are still missing, it applies a grace period measured from
 * connectStartTime before showing a connecting or problem dialog. Purchase results arrive in
 * onPurchasesUpdated, and every path that detects ownership stores the flag and posts a delayed UI
 * update through the shared handler, whose callbacks onDestroy removes.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseApp extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener,
        AcknowledgePurchaseResponseListener {

    /**
     * Created in startBillingConnection and replaced on every reconnect, so any callback may
     * belong to an older client.
     */
    private BillingClient billingClient;
    /**
     * Set from the first product details result, in the same callback that sets productReady to
     * true.
     */
    private ProductDetails selectedProduct;
    private boolean productReady = false;
    /**
     * Elapsed-realtime timestamp of the latest connection attempt; the button handler measures its
     * 3000 ms and 8000 ms thresholds from it, unaffected by wall-clock changes.
     */
    private long connectStartTime;
    /**
     * Created in onCreate on the main thread; billing callbacks post view updates through it.
     */
    private Handler handler;
    /**
     * Kept as fields so onDestroy can remove any post that is still pending.
     */
    private Runnable purchasedUpdater;
    private Runnable priceUpdater;

    /**
     * Only a purchase in state 1 (PURCHASED in the billing library's PurchaseState) that is not
     * yet acknowledged is acted on: it is acknowledged, the flag is written and the purchased look
     * is shown. The acknowledgement result goes to onAcknowledgePurchaseResponse.
     */
    private void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgeParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Acknowledgement is asynchronous; the flag below is written without waiting for
                // its result.
                billingClient.acknowledgePurchase(acknowledgeParams, this);
                SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
                // commit writes synchronously, so the flag is on disk before the UI changes.
                // PhotoBubbleWallpaperApp and TOSAgreement read this key to skip ad
                // initialization.
                sp.edit().putBoolean("appI0sPur4chaseDE9543", true).commit();
                showPurchasedState(true);
            }

        } else if (purchase.getPurchaseState() == 2) {
            // Pending purchases are not handled.
        }
    }

    /**
     * Builds a new client with this activity as the purchase listener and starts the asynchronous
     * connection, whose result arrives in onBillingSetupFinished or onBillingServiceDisconnected.
     * The disconnected dialog also calls this, so each retry replaces billingClient and resets
     * connectStartTime.
     */
    public void startBillingConnection() {

        // The billing library requires pending purchases to be enabled before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases().build();

        billingClient.startConnection(this);

        // Record when billing was initiated so the user can be informed of the
        // billing service's status after a certain time lapse.

        connectStartTime = SystemClock.elapsedRealtime();
    }

    // Queries previous purchases.

    public void queryPurchases() {
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams purchaseHistoryParams = QueryPurchasesParams.newBuilder()
                .setProductType("inapp").build();

        // Runs on every onResume and after each successful setup, so an owned purchase is
        // recognized whenever the screen is shown, not only right after buying here.
        billingClient.queryPurchasesAsync(purchaseHistoryParams, new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
                if (result == null) {
                    return;
                }
                if (purchaseList != null && purchaseList.size() != 0) {

                    // Stops at the first purchase in state 1. An empty or null list leaves the
                    // flag as it was, so this query never clears it.
                    for (Purchase purchase : purchaseList) {
                        if (purchase != null) {
                            if (purchase.getPurchaseState() == 1) {
                                SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
                                sp.edit().putBoolean("appI0sPur4chaseDE9543", true).commit();
                                showPurchasedState(true);
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Any dismissal, including the OK button, triggers the dismiss listener, which restarts the
     * billing connection; in this class it is the only path that reconnects after a disconnect.
     */
    public void showDisconnectedDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.disconnected_from_billing);
        int ok = R.string.ok;
        builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Dialog dialog = builder.create();

        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startBillingConnection();
            }
        });

        dialog.show();
    }

    /**
     * Informational only: unlike the disconnected dialog, dismissing it does not start a new
     * connection.
     */
    public void showBillingProblemDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.problem_with_billing);
        int ok = R.string.ok;
        builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Shown while the connection or product details are still pending inside the grace window; it
     * has no other effect.
     */
    public void showConnectingDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.connecting_to_billing_wait);
        int ok = R.string.ok;
        builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Receives the result of launchBillingFlow. Purchases are processed only when the code is OK
     * and the list is non-null. A cancellation shows the cancelled toast, and every other case,
     * including OK with a null list, shows the error toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {


        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            for (Purchase purchase : purchases) {
                if (purchase != null) {
                   handlePurchase(purchase);
                }
            }
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchasing_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts an update after 1300 ms that relabels the buy button and recolors the purchase layout.
     * Passing false does nothing, so nothing here reverts the purchased look. Each call replaces
     * purchasedUpdater, so onDestroy can remove only the latest pending post.
     */
    public void showPurchasedState(boolean success) {

        if (success) {
            purchasedUpdater = new Runnable() {
                @Override
                public void run() {
                    Button button = findViewById(R.id.buy_button);
                    button.setText(getString(R.string.purchased));
                    ViewGroup group = findViewById(R.id.purchase_layout);
                    group.setBackgroundColor(0xFF009F18);
                }
            };
            handler.postDelayed(purchasedUpdater, 1300);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_layout);
        // The handler must exist before any billing callback posts to it, so it is created before
        // the connection starts.
        handler = new Handler();
        startBillingConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ending the connection and removing pending posts keeps callbacks from touching this
        // activity's views after it is destroyed.
        if(billingClient != null) {
            billingClient.endConnection();
        }
        if(handler != null){
            handler.removeCallbacks(purchasedUpdater);
            handler.removeCallbacks(priceUpdater);
        }
    }

    @Override
    public void onResume() {
        queryPurchases();
        super.onResume();
    }

    /**
     * Called with the clicked view. While no product details have arrived, a click within 3000 ms
     * of the last connection start is silently ignored. A click between 3000 and 8000 ms shows the
     * connecting dialog, and a later click ends the connection and shows the problem dialog.
     * Example: a click 5000 ms after connecting shows the connecting dialog; at 9000 ms the client
     * is disconnected.
     */
    public void onUpgradeAppButtonClicked(View v) {
        if (billingClient == null) return;

        long now = SystemClock.elapsedRealtime();
        long delta;
        if (!productReady) {
            delta = now - connectStartTime;

            if (delta <= 3000) {
                return;
            }

            if (delta > 3000 && delta < 8000) {
                try {
                    showConnectingDialog();
                } catch (Exception ignored) {}

            } else {
                if (billingClient != null) {
                    billingClient.endConnection();
                }

                try {
                    showBillingProblemDialog();
                } catch (Exception ignored){}
            }
            return;
        }

        if (selectedProduct == null) {
            delta = now - connectStartTime;

            if (delta <= 3000) {
                return;
            }

            if (delta > 3000 && delta < 8000) {
                try {
                    showConnectingDialog();
                } catch (Exception ignored){}
            } else {
                if (billingClient != null) {
                    billingClient.endConnection();
                }

                try {
                    showBillingProblemDialog();
                } catch (Exception ignored){}
            }
            return;
        }

        // Builds a one-entry parameter list for the single fetched product; the outcome of the
        // flow arrives later in onPurchasesUpdated.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList
                = new ArrayList<>();

        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()

                .setProductDetails(selectedProduct).build()
        );

        List<BillingFlowParams.ProductDetailsParams> list =  Collections.unmodifiableList(productDetailsParamsList);

        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(list).build();

        BillingResult status =
                billingClient.launchBillingFlow(PurchaseApp.this, purchaseParams);
        // Only a failure to launch the flow is handled here; the result of a flow that did launch
        // comes through onPurchasesUpdated.
        if (status.getResponseCode()
                != BillingClient.BillingResponseCode.OK) {
            try {
                showBillingProblemDialog();
            } catch (Exception ignored){}
        }
    }


    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) { }

    /**
     * On a successful setup, queries owned purchases and requests details for the one in-app
     * product id. Any other setup result does nothing, which leaves productReady false, so the
     * button handler's timing rules eventually show the problem dialog.
     */
    @Override
    public void onBillingSetupFinished(BillingResult setupBillingResult) {
        if (setupBillingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK) {
            queryPurchases(); // Run purchase query

            List<QueryProductDetailsParams.Product> products
                    = new ArrayList<>();
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("li31ve02wpxp6r")
                    .setProductType("inapp")
                    .build());

            List<QueryProductDetailsParams.Product> list =  Collections.unmodifiableList(products);
            QueryProductDetailsParams queryProductDetailsParams
                    = QueryProductDetailsParams.newBuilder()
                    .setProductList(list).build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails>
                        productDetailsList) {
                    // Takes the first entry; an empty or null list leaves productReady false.
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        selectedProduct = productDetailsList.get(0);
                        productReady = true;
                        final String price = selectedProduct.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        priceUpdater = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((TextView)findViewById(R.id.purchase_price)).setText(price);
                                } catch (Exception ignored) {}


                            }
                        };
                        // Posting through the shared handler keeps the view update on the thread
                        // that created the handler in onCreate and lets onDestroy cancel it.
                        handler.post(priceUpdater);
                    }
                }
            });


        }
    }

    /**
     * Reconnection happens only once the user dismisses this dialog.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Reattempt connection to Google Play.
        try {
            showDisconnectedDialog();
        } catch (Exception ignored) {}
    }
}
