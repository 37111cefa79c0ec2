/*
 * Consent screen shown before the main editor until the terms are accepted: one button opens
 * TermsOfService, the other records acceptance. Accepting stores tos_accepted, which TitleActivity
 * and PhotoBubbleWallpaperApp read on later starts. It then initializes the Mobile Ads SDK unless
 * the purchase flag is set, because the application class skips ad setup while the terms are
 * unaccepted. Finally it opens PictureBubbleMaker and finishes, so Back does not return here.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

public class TOSAgreement extends AppCompatActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tosagreement);
        Button termsButton = findViewById(R.id.button_1);

        termsButton.setOnClickListener(this::openTermsOfService);
        Button acceptButton = findViewById(R.id.button_2);
        acceptButton.setOnClickListener(this::acceptTermsAndContinue);
    }

    private void openTermsOfService(View v) {
        Intent intent = new Intent(this, TermsOfService.class);
        startActivity(intent);
    }

    private void acceptTermsAndContinue(View v){
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the flag is persisted before the next screen starts.
        prefManager.edit().putBoolean("tos_accepted", true).commit();



        SharedPreferences sp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
        // Must match the key that PurchaseApp writes and PhotoBubbleWallpaperApp reads.
        String KEY_APP_PURCHASED = "appI0sPur4chaseDE9543";
        boolean appPurchased = sp.getBoolean(KEY_APP_PURCHASED, false);
        //initialize ads
        if(!appPurchased){
            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            ArrayList<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("DF3573772F69D1D38C2D770D1250964C");
            testDeviceIds.add("FF37D23CA2963DF38B398B99C2436470");
            testDeviceIds.add("9DB60835F75761ACC3997B858379A40A");
            testDeviceIds.add("BC0BF0C8C22A7C9180BADA8DA2650A10");
            builder.setTestDeviceIds(testDeviceIds);

            MobileAds.setRequestConfiguration(builder.build());
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    }
            );
        }

        Intent intent = new Intent(this, PictureBubbleMaker.class);
        startActivity(intent);
        // Called right after startActivity so that this switch uses the slide animations instead
        // of the default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        finish();

    }
}
