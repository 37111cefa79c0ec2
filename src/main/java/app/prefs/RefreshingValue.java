/*
 * Holds a supplier's value, recomputed by refreshAsync at most once per maxAgeMillis; get returns
 * null until the first refresh.
 */
package app.prefs;

import android.os.SystemClock;

final class RefreshingValue implements RefreshableSupplier {
  private final long maxAgeMillis;
  private final Supplier supplier;
  private long lastRefresh = Long.MIN_VALUE;
  private Object value;

  public RefreshingValue(long maxAgeMillis, Supplier supplier) {
    this.maxAgeMillis = maxAgeMillis;
    this.supplier = supplier;
  }

  @Override
  public synchronized void refreshAsync() {
    long now = SystemClock.elapsedRealtime();
    // The supplier runs on the calling thread under the lock, and the Long.MIN_VALUE start makes
    // the first call always refresh.
    if (lastRefresh < now - maxAgeMillis) {
      lastRefresh = now;
      value = supplier.get();
    }
  }

  @Override
  public synchronized Object get() {
    return value;
  }
}
