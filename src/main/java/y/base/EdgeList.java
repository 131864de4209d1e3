/*
 * Builds edge lists on YList and walks them with a CellCursor that follows the list's cells.
 */
package y.base;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
  public EdgeList() {
  }

  /** A list that holds just e. */
  public EdgeList(Edge e) {
    add(e);
  }

  /** A list of the edges the cursor walks over, from its current position on. */
  public EdgeList(EdgeCursor c) {
    // Leaves the given cursor past its last element.
    for (; c.ok(); c.next())
      add(c.edge());
  }

  public EdgeCursor edges() {
    return new CellCursor(this);
  }
}
