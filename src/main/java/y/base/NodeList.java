/*
 * Holds nodes in a YList and walks them with a CellCursor.
 */
package y.base;

/**
 * A list of nodes.
 */
public class NodeList extends YList {
  public NodeList() {
  }

  /** A list of the nodes the cursor walks over, from its current position on. */
  public NodeList(NodeCursor c) {
    // Copies from the cursor's current position to its end, leaving the cursor not ok.
    for (; c.ok(); c.next())
      add(c.node());
  }

  public NodeCursor nodes() {
    return new CellCursor(this);
  }
}
