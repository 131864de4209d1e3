package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Assigns the ports of the edges at a node of a tree.
 */
public interface PortAssignment {
  /**
   * Sets the target port of the first incoming edge of the root and the source ports of its
   * outgoing edges, relative to the center of the root.
   */
  void assignPorts(LayoutGraph graph, Node root);
}
