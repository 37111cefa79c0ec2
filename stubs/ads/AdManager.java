// Stand-in for the interstitial ad SDK behind ads.AdManager, which is not served by any registry here.
// There is no ad network: initialize only sets up the single instance and notes that the SDK was
// started, and showAd shows nothing and says so by returning false.
package ads;

import android.content.Context;

public class AdManager {

    private static AdManager instance;
    private static boolean initialized;

    private AdManager() {
    }

    public static void initialize(Context context) {
        getInstance();
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean showAd(Context context) {
        return false;
    }
}
