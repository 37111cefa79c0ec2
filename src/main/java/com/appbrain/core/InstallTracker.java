package com.appbrain.core;

import android.text.TextUtils;

import model.EventType;
import model.InstallReport;
import model.TrackedInstall;
import app.prefs.MainHandler;
import app.prefs.NetworkState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of clicked apps so that install, uninstall and final check events can be reported
 * at a later point in time.
 */
class InstallTracker {
  /**
   * Status stored per entry: 0 means clicked but not yet seen installed.
   */
  private static final int INSTALLED = 1;
  private static final int UNINSTALLED = 2;

  private final Map trackedInstalls =
      new Storage.ProtoMap("InstallTrackingMap", TrackedInstall.getDefaultInstance());

  /**
   * Returns a timing string for adding to an event.
   *
   * @param now The full timestamp
   * @param delta The difference in time from the creation of the entry
   */
  private static String formatTiming(long now, long delta) {
    // Both values are truncated to whole seconds. Example: 125700 and 90500 give
    // "time=125&delta=90". Callers pass the click time as the first value.
    return "time=" + now / 1000 + "&delta=" + delta / 1000;
  }

  /**
   * Called on a regular basis to resolve the installing/uninstalling info and to send events when
   * enough information for one tracked install is available.
   *
   * @return The number of milliseconds to wait until the next call to this method, or -1 if no
   *     further call is needed.
   */
  final long checkEntries() {
    trackedInstalls.size();
    long now = System.currentTimeMillis();
    // Long.MAX_VALUE means no entry needs a recheck. It becomes -1 on return, including for an
    // empty map.
    long waitMs = Long.MAX_VALUE;
    // Make a copy to avoid a concurrent modification exception
    Set<Map.Entry<String, TrackedInstall>> entrySet =
        new HashSet<Map.Entry<String, TrackedInstall>>(trackedInstalls.entrySet());
    for (Map.Entry<String, TrackedInstall> entry : entrySet) {
      String pkgName = entry.getKey();
      TrackedInstall t = entry.getValue();
      long delta = now - t.getTime();
      // If the clock moved back, the stored time is reset to now, so later deltas count from here.
      if (delta < 0) {
        // Handle time skew
        delta = 0;
        t = t.toBuilder().setTime(now).build();
        trackedInstalls.put(pkgName, t);
      }
      int status = t.getStatus();
      InstallKey key = new InstallKey(pkgName);
      // InstallKey caches its lookup, so every check in one pass sees the same answer.
      if (status == 0 && key.lookupInstallTime() != null) {
        String timing = formatTiming(t.getTime(), delta);
        InstallReport.Builder report =
            EventReporter.newEvent(pkgName, EventType.INSTALL, t.getAdId(), timing);
        report.setInstallTime(key.lookupInstallTime());
        EventReporter.getInstance().send(report);
        t = t.toBuilder().setStatus(INSTALLED).build();
        trackedInstalls.put(pkgName, t);
        RemoteConfig.Holder.instance.ensureLoaded();
        if (TextUtils.equals(QueryParams.getParameter(t.getInfo(), "as"), "1")) {
          // Config values are in seconds, defaulting to 900 and 60. Example: at delta 20 s the
          // notification is posted after 40 s. At 70 s it fires now, and at 900 s or more it is
          // skipped.
          long maxDelayMs = RemoteConfig.Holder.instance.getInt("asmd", 900) * 1000L;
          long minDelayMs = RemoteConfig.Holder.instance.getInt("asmind", 60) * 1000L;
          if (delta < maxDelayMs) {
            // Defer the notification; if the minimum delay has already passed, notify
            // immediately
            long notifyDelayMs = minDelayMs - delta;
            if (notifyDelayMs <= 0) {
              NetworkState.notifyInstalled(pkgName);
            } else {
              MainHandler.postDelayed(new ExpiryTask(pkgName), notifyDelayMs);
            }
          }
        }
      } else if (status == INSTALLED && key.lookupInstallTime() == null) {
        String timing = formatTiming(t.getTime(), delta);
        EventReporter.getInstance().report(pkgName, EventType.UNINSTALL, t.getAdId(), timing,
            false);
        t = t.toBuilder().setStatus(UNINSTALLED).build();
        trackedInstalls.put(pkgName, t);
      }

      // Decide when to look again
      long recheckMs;

      // Backoff: every 30 s for the first 5 min, 2 min until 15 min, 5 min until 1 h, and 30 min
      // until 26 h. (2 + 24) * 3600000 = 93600000 still fits in an int.
      if (delta < 5 * 60 * 1000) {
        recheckMs = 30 * 1000;
      } else if (delta < 15 * 60 * 1000) {
        recheckMs = 2 * 60 * 1000;
      } else if (delta < 60 * 60 * 1000) {
        recheckMs = 5 * 60 * 1000;
      } else if (delta < (2 + 24) * 60 * 60 * 1000) {
        recheckMs = 30 * 60 * 1000;
      } else {
        // Send final check
        String timing = formatTiming(t.getTime(), delta);
        // The final check runs whatever the status, then the entry is dropped for good.
        EventReporter.getInstance().report(pkgName, EventType.FINAL_CHECK, t.getAdId(), timing,
            key.lookupInstallTime() != null);
        trackedInstalls.remove(pkgName);
        recheckMs = Long.MAX_VALUE;
      }
      waitMs = Math.min(waitMs, recheckMs);
    }
    if (waitMs != Long.MAX_VALUE) {
      Long.toString(waitMs);
    }
    return waitMs == Long.MAX_VALUE ? -1 : waitMs;
  }

  /**
   * Called whenever an app is clicked.
   *
   * @param pkgName The package name of the app that was clicked on.
   * @param adId The ad ID
   * @param info The extra info
   */
  final void recordClick(String pkgName, String adId, String info) {
    TrackedInstall t = (TrackedInstall) trackedInstalls.get(pkgName);
    // Once an install or uninstall is recorded, a new click is ignored completely, including its
    // CLICK event.
    if (t != null && (t.getStatus() == UNINSTALLED || t.getStatus() == INSTALLED)) {
      // Don't overwrite install/uninstall info if we already have it
      return;
    }
    if (t != null && t.getStatus() == 0) {
      // If we are already tracking the app, report the previous click as canceled
      long now = System.currentTimeMillis();
      long past = t.getTime();
      long delta = now - past;
      if (delta < 0) {
        // Handle time skew
        delta = 0;
        past = now;
      }
      String timing = formatTiming(past, delta);
      EventReporter.getInstance().report(pkgName, EventType.CANCELED_CLICK, t.getAdId(), timing,
          false);
    }
    EventReporter.getInstance().report(pkgName, EventType.CLICK, adId, info, false);
    // This replaces the entry, resetting time and status to 0, so the backoff schedule restarts.
    trackedInstalls.put(pkgName, TrackedInstall.newBuilder().setTime(System.currentTimeMillis())
        .setStatus(0).setAdId(adId).setInfo(info).build());
  }

  /**
   * Simple wrapper for a package name. Contains one cache value.
   */
  private static final class InstallKey {
    private final String packageName;
    private boolean resolved = false;
    private Long cachedTime;

    private InstallKey(String packageName) {
      this.packageName = packageName;
    }

    /**
     * Returns the installation timestamp of this app, or null if it is not installed. The first
     * time this is called, it does a lookup, and afterwards returns a cached value.
     */
    private Long lookupInstallTime() {
      if (!resolved) {
        cachedTime = NetworkState.getInstallTime(packageName);
        resolved = true;
      }
      return cachedTime;
    }
  }
}
