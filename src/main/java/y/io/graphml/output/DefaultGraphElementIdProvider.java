/*
 * Gives each graph, node, edge and port an id of a prefix plus a running number, with one map per
 * kind. An object asked for again gets the same id. Nested graphs are keyed by the object below
 * them on the context's object stack.
 */
package y.io.graphml.output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Numbers graphs, nodes, edges and ports in the order their ids are first asked for:
 * "G0", "n0", "e0" and "p0" onwards.
 */
public class DefaultGraphElementIdProvider implements GraphElementIdProvider {
  private Map graphIds = new HashMap();
  private Map nodeIds = new HashMap();
  private Map edgeIds = new HashMap();
  private Map portIds = new HashMap();

  public String getGraphId(Graph graph, GraphMLWriteContext context) {
    // a nested graph is keyed by the node holding it, as one graph object may be written at
    // several levels
    List stack = context.getObjectStack();
    // With two stack entries or fewer, the graph object itself is the key.
    return getId(graphIds, stack.size() > 2 ? stack.get(1) : graph, "G");
  }

  public String getNodeId(Node node, GraphMLWriteContext context) {
    return getId(nodeIds, node, "n");
  }

  public String getEdgeId(Edge edge, GraphMLWriteContext context) {
    return getId(edgeIds, edge, "e");
  }

  public String getPortId(Port port, Node node, GraphMLWriteContext context) {
    // keyed by the port only, so an edge end finds the name its port element got
    return getId(portIds, port, "p");
  }

  private static String getId(Map ids, Object o, String prefix) {
    String id = (String) ids.get(o);
    if (id == null) {
      // The map size is the count of ids given so far, so for nodes a, b, a the ids are n0, n1,
      // n0.
      id = prefix + ids.size();
      ids.put(o, id);
    }
    return id;
  }
}
