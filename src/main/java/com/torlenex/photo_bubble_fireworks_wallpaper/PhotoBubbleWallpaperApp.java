/*
 * Runs once at process start, before any activity, and initializes the Mobile Ads SDK only when
 * the stored purchase flag is false and the tos_accepted flag in default preferences is true. If
 * the terms are not yet accepted, TOSAgreement performs the same setup after acceptance.
 * PurchaseApp and TOSAgreement write these two flags, so the key strings must stay identical
 * across those files. The separately initialized ads helper below runs on every start regardless
 * of either flag.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

public class PhotoBubbleWallpaperApp extends androidx.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Check for In-App Purchase status
        SharedPreferences prefs = getSharedPreferences("purchase_pref", MODE_PRIVATE);
        // Must match the key that PurchaseApp writes after a purchase; a different string here
        // would make ads initialize for buyers.
        String KEY_APP_PUR4CHASED = "appI0sPur4chaseDE9543";

        // Check if AdMob should be initialized
        if (!prefs.getBoolean(KEY_APP_PUR4CHASED, false)) {

            // Check if user has accepted terms of service
            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefManager.getBoolean("tos_accepted", false)) {

                // Set test device IDs for ads
                RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
                ArrayList<String> testDeviceIds = new ArrayList<>();
                testDeviceIds.add("DF3573772F69D1D38C2D770D1250964C");
                testDeviceIds.add("FF37D23CA2963DF38B398B99C2436470");
                testDeviceIds.add("9DB60835F75761ACC3997B858379A40A");
                testDeviceIds.add("BC0BF0C8C22A7C9180BADA8DA2650A10");
                builder.setTestDeviceIds(testDeviceIds);

                // Initialize AdMob
                MobileAds.setRequestConfiguration(builder.build());
                // The completion callback is empty; nothing here waits for initialization to
                // finish.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        }
                );
            }
        }

        // Library initialization; failures are ignored
        try {
            ads.AdManager.initialize(getApplicationContext());

        } catch (Exception e) {
        }
    }
}
