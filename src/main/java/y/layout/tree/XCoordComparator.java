/*
 * Orders edges by delegating every call to an edge-target comparator built with the flag false;
 * compare adds no logic of its own.
 */
package y.layout.tree;

import java.util.Comparator;

/**
 * Compares edges by the x-coordinate of the center of their target nodes.
 */
class XCoordComparator implements Comparator {
  private final Comparator comparator = new DefaultNodePlacer.EdgeTargetComparator(false);

  public int compare(Object o1, Object o2) {
    return comparator.compare(o1, o2);
  }
}
