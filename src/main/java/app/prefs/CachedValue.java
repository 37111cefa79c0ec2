package app.prefs;

import android.content.SharedPreferences;

/**
 * Maintains a value which is refreshed in the background at most once per maxAgeMillis.
 */
public abstract class CachedValue implements RefreshableSupplier {
  private final String timestampKey;
  private final long maxAgeMillis;
  private boolean loaded;
  private Object value;
  private boolean refreshing;

  /**
   * @param id Prefix of the preference key under which the time of the last refresh is stored.
   * @param maxAgeMillis Maximum age of values cached in preferences.
   */
  public CachedValue(String id, long maxAgeMillis) {
    this.timestampKey = id + "_timestamp";
    this.maxAgeMillis = maxAgeMillis;
  }

  /**
   * Must call callback.accept with a new value.
   */
  protected abstract void fetch(ValueCallback callback);
  protected abstract Object read(PrefStore prefs);
  protected abstract void write(SharedPreferences.Editor editor, Object value);

  @Override
  public final void refreshAsync() {
    AppContext.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        refreshIfStale();
      }
    });
  }

  /**
   * Runs on the executor with this object locked. A missing timestamp reads as 0, so the first
   * call always refreshes.
   */
  private synchronized void refreshIfStale() {
    ensureLoaded();
    if (!refreshing) {
      long timestamp = AppContext.getInstance().getPrefs().getLong(timestampKey, 0);
      long now = System.currentTimeMillis();
      // A timestamp in the future, for example after the clock moved back, also forces a refresh.
      boolean refresh = timestamp > now || timestamp < now - maxAgeMillis;
      if (refresh) {
        // This stays true until store runs, so a fetch that never calls back blocks all later
        // refreshes.
        refreshing = true;
        fetch(new ValueCallback() {
          @Override
          public void accept(Object value) {
            store(value);
          }
        });
      }
    }
  }

  /**
   * Reads from preferences at most once. Callers hold the lock.
   */
  private void ensureLoaded() {
    if (!loaded) {
      loaded = true;
      value = read(AppContext.getInstance().getPrefs());
    }
  }

  /**
   * The value and its timestamp go into the same edit, so they are saved together.
   */
  private synchronized void store(Object value) {
    SharedPreferences.Editor editor = AppContext.getInstance().getPrefs().edit();
    this.value = value;
    write(editor, value);
    editor.putLong(timestampKey, System.currentTimeMillis());
    AppContext.applyEdits(editor);
    refreshing = false;
  }

  @Override
  public synchronized Object get() {
    ensureLoaded();
    return value;
  }
}
