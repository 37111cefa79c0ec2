package com.appbrain.core;

import app.prefs.NetworkState;

/**
 * Task which signals that the waiting time after an app was installed has expired.
 */
final class ExpiryTask implements Runnable {
  /**
   * Package name passed to NetworkState.notifyInstalled when run.
   */
  final String packageName;

  ExpiryTask(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public final void run() {
    NetworkState.notifyInstalled(packageName);
  }
}
