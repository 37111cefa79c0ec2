/*
 * Access-ordered LinkedHashMap that drops its least recently used entry once it holds more than
 * 100 entries; the capacity argument only sizes the table.
 */
package app.prefs;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
final class LimitedMap extends LinkedHashMap {
  final SoftCache outer;
  final int maxSize;

  LimitedMap(SoftCache outer, int capacity) {
    super(capacity, 0.75f, true);
    this.outer = outer;
    maxSize = 100;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry eldest) {
    return this.size() > maxSize;
  }
}
