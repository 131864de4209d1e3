/*
 * Gives node placers a per-call context: the public placeSubtree stores the graph and both shape
 * providers in fields, then delegates to the protected placeSubtree(Node, byte), where a subclass
 * reads shapes through getNodeShape and getSubtreeShape. Every call overwrites these fields, so
 * the getters reflect only the placement in progress. Child connectors are filled edge by edge
 * from determineChildConnector, and no processor is created.
 */
package y.layout.tree;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Base class of node placers that work on the subtree shapes directly.
 */
public abstract class AbstractNodePlacer implements NodePlacer {
  /** The graph of the current {@link #placeSubtree(DataProvider, DataProvider, LayoutGraph, Node, byte)} call. */
  protected LayoutGraph graph;
  private DataProvider nodeShapeProvider;
  private DataProvider subtreeShapeProvider;

  /**
   * Stores the graph and the shape providers, then calls {@link #placeSubtree(Node, byte)}.
   */
  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes, DataProvider subtreeShapes, LayoutGraph graph, Node root, byte connector) {
    // The fields must be set before delegating, because the subclass reaches the providers only
    // through them.
    this.graph = graph;
    this.nodeShapeProvider = nodeShapes;
    this.subtreeShapeProvider = subtreeShapes;
    return placeSubtree(root, connector);
  }

  /**
   * Places the subtree of the given root and returns its shape.
   */
  protected abstract GenericTreeLayouter.SubtreeShape placeSubtree(Node root, byte connector);

  /**
   * Returns a new shape of the given node alone.
   */
  protected GenericTreeLayouter.SubtreeShape getNodeShape(Node node) {
    return (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node);
  }

  /**
   * Returns the shape of the placed subtree of the given node.
   */
  protected GenericTreeLayouter.SubtreeShape getSubtreeShape(Node node) {
    return (GenericTreeLayouter.SubtreeShape) subtreeShapeProvider.get(node);
  }

  public void determineChildConnectors(Node root, DataMap connectorMap) {
    for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      // The connector is keyed by the child node and widened from byte to int; the layouter later
      // narrows it back to a byte.
      connectorMap.setInt(edge.target(), determineChildConnector(edge.target()));
    }
  }

  /**
   * Returns the connector of the given child.
   */
  protected abstract byte determineChildConnector(Node child);

  /**
   * Returns <code>null</code>: no processor is needed.
   */
  public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root) {
    return null;
  }
}
