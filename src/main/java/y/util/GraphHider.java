/*
 * Records everything it removes from one graph so that unhideAll can restore it, nodes first so
 * that every edge finds both endpoints back in place. Hiding a node records its incident edges
 * before removing it, since the removal takes them out of the graph too.
 */
package y.util;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Removes nodes and edges from a graph for a while and puts them back later.
 */
public class GraphHider {
  private Graph graph;
  private ArrayList hiddenNodes = new ArrayList();
  private ArrayList hiddenEdges = new ArrayList();

  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  public void hide(Edge e) {
    hiddenEdges.add(e);
    graph.removeEdge(e);
  }

  /** Hides the node together with its incident edges. */
  public void hide(Node v) {
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next())
      hiddenEdges.add(ec.edge());
    hiddenNodes.add(v);
    graph.removeNode(v);
  }

  public void hide(NodeList nodes) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
      hide(nc.node());
  }

  /** Puts back all hidden nodes, then all hidden edges, in the order they were hidden. */
  public void unhideAll() {
    for (int i = 0; i < hiddenNodes.size(); i++) {
      Node v = (Node) hiddenNodes.get(i);
      // The contains checks skip elements already present, such as an edge recorded twice because
      // it was hidden alone and again with its node.
      if (!graph.contains(v))
        graph.reInsertNode(v);
    }
    for (int i = 0; i < hiddenEdges.size(); i++) {
      Edge e = (Edge) hiddenEdges.get(i);
      if (!graph.contains(e))
        graph.reInsertEdge(e);
    }
    hiddenNodes.clear();
    hiddenEdges.clear();
  }
}
