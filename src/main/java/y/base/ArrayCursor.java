/*
 * Walks an array with an index that may leave the range in both directions. ok, current, node and
 * edge all check the range, so a cursor moved past either end returns null instead of failing.
 */
package y.base;

/**
 * A cursor over a snapshot of elements, so it survives changes of the graph while it is used.
 */
class ArrayCursor implements NodeCursor, EdgeCursor {
  private Object[] elements;
  private int i;

  ArrayCursor(Object[] elements) {
    this.elements = elements;
  }

  public boolean ok() {
    // i starts at 0, so a cursor over an empty array is never ok.
    return i >= 0 && i < elements.length;
  }

  public void next() {
    i++;
  }

  public void prev() {
    i--;
  }

  public void toLast() {
    i = elements.length - 1;
  }

  public Object current() {
    return ok() ? elements[i] : null;
  }

  public Node node() {
    return (Node) current();
  }

  public Edge edge() {
    return (Edge) current();
  }
}
