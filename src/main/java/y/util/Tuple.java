/*
 * Pairs two objects, either possibly null, with equals and hashCode defined on both parts.
 */
package y.util;

/**
 * A pair of objects with value equality, usable as a hash key.
 */
public class Tuple {
  private Object first;
  private Object second;

  public Tuple(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Tuple))
      return false;
    Tuple t = (Tuple) o;
    return (first == null ? t.first == null : first.equals(t.first))
        && (second == null ? t.second == null : second.equals(t.second));
  }

  public int hashCode() {
    // Null parts count as 0, matching equals, which treats two nulls as equal; a tuple of two
    // nulls hashes to 0.
    return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
  }
}
