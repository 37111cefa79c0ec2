/*
 * Supplier whose value is updated by refreshAsync and read with get.
 */
package app.prefs;

public interface RefreshableSupplier extends Supplier {
  void refreshAsync();
  Object get();
}
