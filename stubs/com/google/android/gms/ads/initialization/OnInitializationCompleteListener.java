// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization), which is not served by any
// registry here. Told when MobileAds.initialize is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
