/*
 * Creates maps of two kinds: a hash-backed map that boxes values for any key, and an index view
 * that reads and writes a caller's array at the key's index. The view keeps the array reference,
 * not a copy, so writes show up in the array, which must be longer than every index used.
 */
package y.util;

import java.util.HashMap;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Factories for node and edge maps.
 */
public class Maps {
  private Maps() {
  }

  /** A map backed by a hash map; it takes any key, null included. */
  public static NodeMap createHashedNodeMap() {
    return new HashedMap();
  }

  /** A map backed by a hash map; it takes any key, null included. */
  public static EdgeMap createHashedEdgeMap() {
    return new HashedMap();
  }

  /** A view on the array at the nodes' indices, for getInt/setInt. */
  public static NodeMap createIndexNodeMap(int[] data) {
    return new IndexMap(data, null);
  }

  /** A view on the array at the nodes' indices, for getBool/setBool. */
  public static NodeMap createIndexNodeMap(boolean[] data) {
    return new IndexMap(null, data);
  }

  /** A view on the array at the edges' indices, for getInt/setInt. */
  public static EdgeMap createIndexEdgeMap(int[] data) {
    return new IndexMap(data, null);
  }

  /** A view on the array at the edges' indices, for getBool/setBool. */
  public static EdgeMap createIndexEdgeMap(boolean[] data) {
    return new IndexMap(null, data);
  }

  static class HashedMap implements NodeMap, EdgeMap {
    private HashMap map = new HashMap();

    public Object get(Object key) {
      return map.get(key);
    }

    public int getInt(Object key) {
      Object v = map.get(key);
      // Absent keys read as 0, 0.0 and false in the typed getters, while get returns null.
      return v == null ? 0 : ((Number) v).intValue();
    }

    public double getDouble(Object key) {
      Object v = map.get(key);
      return v == null ? 0 : ((Number) v).doubleValue();
    }

    public boolean getBool(Object key) {
      Object v = map.get(key);
      return v != null && ((Boolean) v).booleanValue();
    }

    public void set(Object key, Object value) {
      map.put(key, value);
    }

    public void setInt(Object key, int value) {
      map.put(key, new Integer(value));
    }

    public void setBool(Object key, boolean value) {
      map.put(key, Boolean.valueOf(value));
    }
  }

  static class IndexMap implements NodeMap, EdgeMap {
    private int[] ints;
    private boolean[] bools;

    IndexMap(int[] ints, boolean[] bools) {
      this.ints = ints;
      this.bools = bools;
    }

    private static int index(Object key) {
      // A key that is neither Node nor Edge throws ClassCastException.
      return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
    }

    public Object get(Object key) {
      // Boxes from whichever array the view wraps: an int view holding 5 at index 3 gives Integer
      // 5 for the key whose index is 3.
      return ints != null ? (Object) new Integer(getInt(key)) : Boolean.valueOf(getBool(key));
    }

    /**
     * Each view serves only its own array: on a boolean view getInt and getDouble throw
     * NullPointerException, and getBool does on an int view.
     */
    public int getInt(Object key) {
      return ints[index(key)];
    }

    public double getDouble(Object key) {
      return ints[index(key)];
    }

    public boolean getBool(Object key) {
      return bools[index(key)];
    }

    public void set(Object key, Object value) {
      // Only typed writes work, since the arrays have no place for arbitrary objects.
      throw new UnsupportedOperationException();
    }

    public void setInt(Object key, int value) {
      ints[index(key)] = value;
    }

    public void setBool(Object key, boolean value) {
      bools[index(key)] = value;
    }
  }
}
