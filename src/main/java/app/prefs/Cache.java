/*
 * Key-value store contract: put stores a value under a key, get looks it up.
 */
package app.prefs;

public interface Cache {
  void put(Object key, Object value);
  Object get(Object key);
}
