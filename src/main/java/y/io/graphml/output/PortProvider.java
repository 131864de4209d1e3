package y.io.graphml.output;

import java.util.Collection;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Provides the ports of nodes and edge ends. Registered through the lookup.
 */
public interface PortProvider {
  /** Returns the ports of a node, or null for none. */
  Collection getPorts(Node node, GraphMLWriteContext context);

  /** Returns the port at an edge's source, or null. */
  Port getSourcePort(Edge edge, GraphMLWriteContext context);

  /** Returns the port at an edge's target, or null. */
  Port getTargetPort(Edge edge, GraphMLWriteContext context);
}
