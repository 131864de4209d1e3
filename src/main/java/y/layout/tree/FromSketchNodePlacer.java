package y.layout.tree;

import java.util.Comparator;

/**
 * A node placer that can keep the order of the children in the input drawing.
 */
public interface FromSketchNodePlacer extends NodePlacer {
  /**
   * Returns a comparator of outgoing edges that orders the children by their current position.
   */
  Comparator createFromSketchComparator();
}
