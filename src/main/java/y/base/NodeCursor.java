package y.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends YCursor {
  /** The current node, or null when the cursor is not ok. */
  Node node();
}
