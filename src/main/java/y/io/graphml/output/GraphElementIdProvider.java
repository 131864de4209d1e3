package y.io.graphml.output;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Provides the ids of the written graph elements.
 */
public interface GraphElementIdProvider {
  /** Returns the id of a graph, or null for none. */
  String getGraphId(Graph graph, GraphMLWriteContext context);

  /** Returns the id of a node. */
  String getNodeId(Node node, GraphMLWriteContext context);

  /** Returns the id of an edge, or null for none. */
  String getEdgeId(Edge edge, GraphMLWriteContext context);

  /** Returns the name of a port of the given node. */
  String getPortId(Port port, Node node, GraphMLWriteContext context);
}
