/*
 * Obtains the app's install referrer once per process and caches it in preferences, so later
 * launches skip the referrer service. The constructor posts work to AppContext. That task loads
 * the cached referrer and an attempt counter. If a referrer is cached or five attempts have been
 * used, it releases the latch and notifies the registered callbacks. Otherwise it counts a new
 * attempt and connects an InstallReferrerClient with an InstallReferrerCallback.
 * handleReferrerResponse stores and persists a referrer, forwards it to ReferrerHandler and
 * notifies the callbacks. awaitReferrer blocks up to a timeout on the latch and returns whatever
 * details are set.
 */
package com.appbrain.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.prefs.AppContext;
import app.prefs.Log2;
import app.prefs.PrefStore;
import app.prefs.ValueCallback;

/**
 * Fetches the install referrer if the appropriate library is present.
 */
public final class InstallReferrerFetcher {
  /**
   * Created lazily under the class lock in getInstance, so concurrent first calls share one
   * instance.
   */
  private static InstallReferrerFetcher instance;
  private int installAttempts;
  /**
   * Volatile because the posted task or handleReferrerResponse writes it while awaitReferrer may
   * read it on another thread.
   */
  volatile InstallReferrerDetails referrerDetails;
  /**
   * Count of 1: the posted task releases it when a cached referrer exists or the attempt limit is
   * reached.
   */
  final CountDownLatch referrerLatch = new CountDownLatch(1);
  /**
   * Raw list of ValueCallback objects; every iteration over it holds the list's own lock.
   */
  final List callbacks = new ArrayList();

  public static synchronized InstallReferrerFetcher getInstance(Context context) {
    if (instance == null) {
      // The application context keeps the singleton from holding on to a caller's Activity.
      instance = new InstallReferrerFetcher(context.getApplicationContext());
    }
    return instance;
  }

  private InstallReferrerFetcher(final Context context) {
    AppContext.getInstance().post(new Runnable() {
      @Override
      public void run() {
        PrefStore prefStore = AppContext.getInstance().prefs();
        installAttempts = prefStore.getInt("install_referrer_attempts", 0);
        String referrer = prefStore.getString("install_referrer", null);
        if (referrer != null) {
          // Missing timestamps default to 0.
          int referrerClickTimestamp = prefStore.getInt("referrer_click_timestamp", 0);
          int installBeginTimestamp = prefStore.getInt("install_begin_timestamp", 0);
          referrerDetails = new InstallReferrerDetails(referrer, referrerClickTimestamp,
              installBeginTimestamp);
        }
        // On a launch where the stored count is already 5 and nothing is cached, no connection is
        // made and callbacks receive null.
        if (referrerDetails != null || installAttempts >= 5) {
          referrerLatch.countDown();
          synchronized (callbacks) {
            for (Object callback : callbacks) {
              ((ValueCallback) callback).accept(referrerDetails == null ? null : referrerDetails.installReferrer);
            }
          }
          return;
        }
        // The attempt is counted and persisted before connecting, so a failed or crashing
        // connection still uses one up; a stored 0 becomes 1.
        installAttempts++;
        AppContext.applyEdits(AppContext.getInstance().prefs().edit().putInt("install_referrer_attempts", installAttempts));
        try {
          // The start time and the client are handed to the callback along with this fetcher.
          long start = SystemClock.elapsedRealtime();
          final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
          referrerClient.startConnection(new InstallReferrerCallback(InstallReferrerFetcher.this, context, referrerClient, start));
        } catch (Throwable t) {
          // A missing referrer library is recorded and reported separately; any other failure is
          // only logged.
          if (t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) {
            // The referrer library is missing: record it and warn.
            Telemetry.getInstance().record(
                Telemetry.eventFor(model.ErrorType.REFERRER_DEP_NOT_PRESENT), false);
            Log.println(Log.ERROR, "Adwise", "Couldn't find referrer API dependency. "
                + "Please check https://bit.ly/2LjzK2N for the correct Adwise SDK setup.");
          } else {
            Log2.error("conn installref", t);
          }
        }
      }
    });
  }

  /**
   * Stores the referrer received from the referrer client and passes it to the waiting callbacks.
   */
  static void handleReferrerResponse(InstallReferrerFetcher fetcher, Context context, InstallReferrerClient referrerClient) {
    // Called with a referrer client; the response it returns supplies the referrer string and both
    // timestamps.
    ReferrerDetails response = referrerClient.getInstallReferrer();
    String referrer = response.getInstallReferrer();
    // A null referrer becomes "", which the constructor's null check later treats as cached, so no
    // further attempts are made.
    if (referrer == null) {
      referrer = "";
    }
    // The timestamps arrive in seconds as longs and are narrowed to int.
    fetcher.referrerDetails = new InstallReferrerDetails(referrer, (int) response.getReferrerClickTimestampSeconds(),
        (int) response.getInstallBeginTimestampSeconds());
    AppContext.applyEdits(AppContext.getInstance().prefs().edit()
        .putString("install_referrer", referrer)
        .putInt("install_begin_timestamp", fetcher.referrerDetails.installBeginTimestamp)
        .putInt("referrer_click_timestamp", fetcher.referrerDetails.referrerClickTimestamp));
    tracking.ReferrerHandler.handle(context, referrer, null);
    // Callbacks run under the list lock, on the calling thread.
    synchronized (fetcher.callbacks) {
      for (Object callback : fetcher.callbacks) {
        ((ValueCallback) callback).accept(fetcher.referrerDetails.installReferrer);
      }
    }
  }

  /**
   * Returns after the latch opens, the timeout passes or an interrupt occurs; the result can be
   * null if no referrer has been set yet.
   */
  final InstallReferrerDetails awaitReferrer(int timeout, TimeUnit timeUnit) {
    try {
      referrerLatch.await(timeout, timeUnit);
    } catch (InterruptedException e) {
      // Ignore exception.
    }
    return referrerDetails;
  }

  /**
   * Contains the install referrer and its timestamps.
   */
  public final static class InstallReferrerDetails {

    public final String installReferrer;

    public final int referrerClickTimestamp;

    public final int installBeginTimestamp;

    /**
     * Longs are narrowed to int, so values outside the int range wrap.
     */
    public InstallReferrerDetails(String installReferrer, long referrerClickTimestamp,
        long installBeginTimestamp) {
      this.installReferrer = installReferrer;
      this.referrerClickTimestamp = (int) referrerClickTimestamp;
      this.installBeginTimestamp = (int) installBeginTimestamp;
    }

    @Override
    public String toString() {
      return "InstallReferrerDetails{"
          + "installReferrer='" + installReferrer + '\''
          + ", referrerClickTimestamp=" + referrerClickTimestamp
          + ", installBeginTimestamp=" + installBeginTimestamp
          + '}';
    }
  }
}
