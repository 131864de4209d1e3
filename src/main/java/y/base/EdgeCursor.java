package y.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends YCursor {
  /** The current edge, or null when the cursor is not ok. */
  Edge edge();
}
