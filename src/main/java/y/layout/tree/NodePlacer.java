package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places a root and its already placed subtrees for the {@link GenericTreeLayouter}.
 */
public interface NodePlacer {
  /**
   * Writes for each child of the root the side at which its incoming edge connects
   * (<code>setInt(child, connector)</code>).
   */
  void determineChildConnectors(Node root, DataMap connectorMap);

  /**
   * Returns a comparator of the outgoing edges of a root, or <code>null</code>.
   */
  Comparator createComparator();

  /**
   * Places the subtree shapes of the children of the root and the root itself, routes the edges
   * to the children and returns the shape of the whole subtree.
   * @param nodeShapes gives a new shape of a single node on each call.
   * @param subtreeShapes gives the shapes of the placed subtrees of the children.
   * @param connector the connector the parent's placer determined for the root.
   */
  GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes, DataProvider subtreeShapes, LayoutGraph graph, Node root, byte connector);

  /**
   * Returns a processor that prepares the graph for this placer, or <code>null</code>.
   */
  Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root);
}
