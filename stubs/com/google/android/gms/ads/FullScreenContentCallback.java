// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served by any registry here.
// What a full-screen ad reports while it is shown; every method does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdImpression() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
