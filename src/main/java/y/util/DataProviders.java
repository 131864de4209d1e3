/*
 * Static factory for data providers; never instantiated.
 */
package y.util;

import y.base.DataProvider;

/**
 * Factories for data providers.
 */
public class DataProviders {
  private DataProviders() {
  }

  /**
   * A provider that gives value for every key. getInt and getDouble unbox a Number, getBool a
   * Boolean.
   */
  public static DataProvider createConstantDataProvider(final Object value) {
    // The returned provider ignores the key; getInt on a Double 2.7 truncates to 2, and a getter
    // of the wrong kind throws ClassCastException, or NullPointerException when value is null.
    return new DataProvider() {
      public Object get(Object key) {
        return value;
      }

      public int getInt(Object key) {
        return ((Number) value).intValue();
      }

      public double getDouble(Object key) {
        return ((Number) value).doubleValue();
      }

      public boolean getBool(Object key) {
        return ((Boolean) value).booleanValue();
      }
    };
  }
}
