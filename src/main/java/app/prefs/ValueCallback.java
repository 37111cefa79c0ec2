/*
 * Receives a single value delivered later, such as a fetched result.
 */
package app.prefs;

public interface ValueCallback {
  void accept(Object o);
}
