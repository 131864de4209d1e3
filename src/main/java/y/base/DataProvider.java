/*
 * Declares reads of the value stored under a key, as an object, an int, a double or a boolean.
 */
package y.base;

/**
 * Gives read access to values that are bound to keys, usually nodes or edges.
 */
public interface DataProvider {
  Object get(Object key);

  int getInt(Object key);

  double getDouble(Object key);

  boolean getBool(Object key);
}
