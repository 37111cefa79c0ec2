package app.prefs;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

/**
 * Very simple cache storing soft references to objects.
 */
public final class SoftCache implements Cache {

  /**
   * Maximum number of items in the map
   */
  private final static int MAX_ITEMS = 100;

  /**
   * Access-ordered map which drops the eldest entry once more than MAX_ITEMS are stored. A null
   * value is stored as is.
   */
  private final LinkedHashMap map = new LimitedMap(this,
      (int) Math.ceil(MAX_ITEMS / 0.75f) + 1);

  /**
   * Returns the object cached under key, or null.
   */
  @Override
  public Object get(Object key) {
    SoftReference ref = (SoftReference) map.get(key);
    if (ref == null) {
      return null;
    }

    // The referent may have been collected. The stale entry is then dropped, and the result is
    // null, as on a miss.
    Object result = ref.get();
    if (result == null) {
      map.remove(key);
    }

    return result;
  }

  /**
   * Store a value in the cache for given key.
   */
  @Override
  public void put(Object key, Object value) {
    // A null value is kept as a null entry, which get reports as null.
    if (value == null) {
      map.put(key, null);
    } else {
      map.put(key, new SoftReference(value));
    }
  }
}
