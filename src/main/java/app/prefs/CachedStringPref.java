package app.prefs;

import android.content.SharedPreferences;

/**
 * Maintains a value which is refreshed in the background at most once every 24 hours.
 */
public abstract class CachedStringPref extends CachedValue {
  private final String defaultValue;
  private final String prefKey;

  /**
   * @param defaultValue The value returned while the preferences hold none.
   * @param prefKey      A key into the shared preferences to get and set the value.
   */
  public CachedStringPref(String defaultValue, String prefKey) {
    // The age limit is 24 * 3600 * 1000 = 86,400,000 ms, one day. prefKey also serves as the id,
    // so the refresh time is stored under prefKey + "_timestamp".
    super(prefKey, 24 * 3600 * 1000L);
    this.defaultValue = defaultValue;
    this.prefKey = prefKey;
  }

  @Override
  protected final Object read(PrefStore prefs) {
    return prefs.getString(prefKey, defaultValue);
  }

  @Override
  protected final void write(SharedPreferences.Editor editor, Object value) {
    editor.putString(prefKey, (String) value);
  }
}
