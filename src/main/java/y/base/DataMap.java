/*
 * Adds writers for object, int and boolean values to the read access of DataProvider.
 */
package y.base;

/**
 * A data provider whose values can also be written.
 */
public interface DataMap extends DataProvider {
  void set(Object key, Object value);

  void setInt(Object key, int value);

  void setBool(Object key, boolean value);
}
