/*
 * Clears the store's scheduled-write flag so later edits can schedule again, then runs the flush
 * in the background.
 */
package app.prefs;

final class FlushTask implements Runnable {
  final PrefStore store;

  FlushTask(PrefStore store) {
    this.store = store;
  }

  @Override
  public void run() {
    store.writeScheduled.set(false);
    BackgroundTask.runInBackground(store.flushRunnable);
  }
}
