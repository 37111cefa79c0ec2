/*
 * Holds two lazily refreshed values: whether the Play Store package is installed, rechecked at
 * most every 4 hours, and the user agent, cached in preferences for a day.
 */
package app.prefs;

import java.util.concurrent.TimeUnit;

public final class Providers {
  private static final RefreshableSupplier playStoreInstalled;

  static {
    playStoreInstalled = new RefreshingValue(TimeUnit.HOURS.toMillis(4), new Supplier() {
      @Override
      public Object get() {
        Object ni = NetworkState.getNetworkInfo(0L);
        // Yields -1 when getNetworkInfo returns null, otherwise the result of PackageChecker for
        // the store package.
        return Integer.valueOf(ni != null ? PackageChecker.checkPackage("com.android.vending") : -1);
      }
    });
  }

  /**
   * While the preferences hold no user agent, get returns the system http.agent with a marker
   * suffix.
   */
  private final static CachedStringPref userAgent = new CachedStringPref(
      System.getProperty("http.agent") + " (deferred init)", "cached_user_agent") {
    @Override
    protected void fetch(final ValueCallback callback) {
      final Runnable task = new Runnable() {
        @Override
        public void run() {
          // Initialize the user agent properly.
          String userAgent = DeviceInfo.getInstance().getUserAgent(UserAgent.get());
          callback.accept(userAgent);
        }
      };
      // The fetch waits 5 seconds on the main thread, then builds the user agent on a background
      // thread and hands it to the callback, which stores it.
      MainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          BackgroundTask.runInBackground(task);
        }
      }, 5 * 1000L);
    }
  };

  public static RefreshableSupplier getUserAgent() {
    return userAgent;
  }

  public static RefreshableSupplier getPlayStoreInstalled() {
    return playStoreInstalled;
  }
}
