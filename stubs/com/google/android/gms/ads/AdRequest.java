// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served by any registry here.
// An ad request; the app sets nothing on it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
