// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization), which is not served by any
// registry here. What MobileAds.initialize reports; there are no mediation adapters, so it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
