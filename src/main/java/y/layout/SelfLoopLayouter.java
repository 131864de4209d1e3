/*
 * Lays out a graph in two passes around the core layouter. First every self-loop is hidden, so the
 * core layouter places the nodes without them. Then the loops are restored and each node's loops
 * are routed as nested rectangles around its upper-right corner, using only the node's final
 * bounds.
 */
package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.util.GraphHider;

/**
 * Hides the self-loops while the core layouter runs, then routes them as orthogonal loops around
 * the upper-right corner of their node, nested one line distance apart.
 */
class SelfLoopLayouter extends AbstractLayoutStage {

  private double lineDistance = 10;

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    GraphHider hider = new GraphHider(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        hider.hide(ec.edge());
      }
    }
    doLayoutCore(graph);
    // The loops return only after the core has run, so their routes rest on the final node
    // positions and sizes.
    hider.unhideAll();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      EdgeList loops = new EdgeList();
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        if (ec.edge().isSelfLoop()) {
          loops.add(ec.edge());
        }
      }
      int k = 0;
      for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next(), k++) {
        route(graph, ec.edge(), k, loops.size());
      }
    }
  }

  /**
   * Routes the k-th of count loops: out of the top side, around the corner, into the right side.
   * Outer loops leave farther from the corner, so the loops do not cross.
   */
  private void route(LayoutGraph graph, Edge e, int k, int count) {
    NodeLayout nl = graph.getNodeLayout(e.source());
    double w = nl.getWidth();
    double h = nl.getHeight();
    // The offset a grows with k but stays within half the shorter side. For a node 60 wide and 40
    // high with three loops, a is 5, 10 and 15, while gap is 10, 20 and 30.
    double a = Math.min(w, h) / 2 * (k + 1) / (count + 1);
    double gap = lineDistance * (k + 1);
    double right = nl.getX() + w;
    double top = nl.getY();
    EdgeLayout el = graph.getEdgeLayout(e);
    // Ports are relative to the node centre: the source sits on the top side, a to the left of the
    // corner, and the target sits on the right side, a below it.
    el.setSourcePoint(new YPoint(w / 2 - a, -h / 2));
    el.setTargetPoint(new YPoint(w / 2, -h / 2 + a));
    el.clearPoints();
    el.addPoint(right - a, top - gap);
    el.addPoint(right + gap, top - gap);
    el.addPoint(right + gap, top + a);
  }
}
