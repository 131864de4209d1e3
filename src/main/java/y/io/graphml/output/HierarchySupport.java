package y.io.graphml.output;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/**
 * Describes nested graphs. Registered through the lookup; without it the graph is written flat.
 */
public interface HierarchySupport {
  /** Returns the node whose children form the top level. */
  Node getRoot(GraphMLWriteContext context);

  /** Returns the children of a node. */
  NodeList getChildren(GraphMLWriteContext context, Node parent);

  /** Returns the edges written inside the given graph. */
  EdgeList getSubgraphEdges(GraphMLWriteContext context, Graph graph);

  /** Returns the node an edge is written from, or null to skip the edge. */
  Node getSourceNode(GraphMLWriteContext context, Edge edge);

  /** Returns the node an edge is written to, or null to skip the edge. */
  Node getTargetNode(GraphMLWriteContext context, Edge edge);

  /** Whether a node has no nested graph. */
  boolean isLeafNode(GraphMLWriteContext context, Node node);

  /** Returns the nested graph of a node. */
  Graph getSubgraph(GraphMLWriteContext context, Node node);
}
