// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served by any registry here.
// The error given to InterstitialAdLoadCallback.onAdFailedToLoad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
