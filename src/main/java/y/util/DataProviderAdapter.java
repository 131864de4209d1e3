/*
 * Stateless; the typed getters never call get, so a subclass that overrides only get still answers
 * 0 and false from them.
 */
package y.util;

import y.base.DataProvider;

/**
 * A data provider that answers null, 0 and false for every key. Subclasses override the methods
 * they serve.
 */
public class DataProviderAdapter implements DataProvider {
  public Object get(Object key) {
    return null;
  }

  public int getInt(Object key) {
    return 0;
  }

  public double getDouble(Object key) {
    return 0;
  }

  public boolean getBool(Object key) {
    return false;
  }
}
