/*
 * Static helpers that read or change the geometry of a LayoutGraph through its node and edge
 * layouts. They compute bounding boxes, move a group of nodes with their inner bends, clear and
 * reverse edge paths, and test a path against a rectangle. Others clip a path to the part between
 * its end nodes and turn label boxes upright. Most work on absolute paths built from node centres
 * plus relative ports, the same conversion LayoutGraph uses.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * Static helpers for the geometry of a {@link LayoutGraph}.
 */
public class LayoutTool {

  /**
   * Private so the class cannot be instantiated; all members are static.
   */
  private LayoutTool() {
  }

  /**
   * Returns the bounding box of the given nodes; (0, 0, -1, -1) if there are none.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc) {
    return getBoundingBox(graph, nc, null, false);
  }

  /**
   * Returns the bounding box of the given nodes and of the paths of the given edges, with their
   * labels if includeLabels is set; (0, 0, -1, -1) if there is nothing.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc, EdgeCursor ec, boolean includeLabels) {
    // A negative width marks the box as empty, and add replaces it with the first item, so (0, 0,
    // -1, -1) comes back only when nothing was added.
    Rectangle2D box = new Rectangle2D.Double(0, 0, -1, -1);
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      NodeLayout nl = graph.getNodeLayout(n);
      add(box, nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
      if (includeLabels) {
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(n);
        for (int i = 0; i < labels.length; i++) {
          add(box, labels[i].getBox());
        }
      }
    }
    // The edge cursor may be null, in which case only nodes count.
    for (; ec != null && ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Every point of the path counts, ports included, so a path bent outside its nodes widens
      // the box.
      for (Iterator it = graph.getPathList(e).iterator(); it.hasNext();) {
        YPoint p = (YPoint) it.next();
        add(box, p.x, p.y, 0, 0);
      }
      if (includeLabels) {
        EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(e);
        for (int i = 0; i < labels.length; i++) {
          add(box, labels[i].getBox());
        }
      }
    }
    return box;
  }

  private static void add(Rectangle2D box, YRectangle r) {
    add(box, r.x, r.y, r.width, r.height);
  }

  private static void add(Rectangle2D box, double x, double y, double w, double h) {
    // Example: after a node at (0, 0) of size 30 x 30, a path point (50, 10) grows the box to (0,
    // 0, 50, 30).
    if (box.getWidth() < 0) {
      box.setFrame(x, y, w, h);
    } else {
      // Rectangle2D.add would ignore a zero-size rectangle, so the corners are added as points
      box.add(x, y);
      box.add(x + w, y + h);
    }
  }

  /**
   * Moves the given nodes by (dx, dy), together with the bends of the edges whose both ends are
   * among them.
   */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nc, double dx, double dy) {
    // The set skips a node listed twice, so each node moves once, and it answers the edge test
    // below.
    Set nodes = new HashSet();
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      if (nodes.add(n)) {
        NodeLayout nl = graph.getNodeLayout(n);
        nl.setLocation(nl.getX() + dx, nl.getY() + dy);
      }
    }
    // Ports are relative to node centres and move with their nodes; only absolute bends need
    // shifting, and only for edges whose both ends moved, so edges with one moved end keep their
    // bends.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (nodes.contains(e.source()) && nodes.contains(e.target())) {
        EdgeLayout el = graph.getEdgeLayout(e);
        for (int i = 0; i < el.pointCount(); i++) {
          YPoint p = el.getPoint(i);
          el.setPoint(i, p.x + dx, p.y + dy);
        }
      }
    }
  }

  /**
   * Removes the bends of the edge and puts both ports at the centres of their nodes.
   */
  public static void resetPath(LayoutGraph graph, Edge e) {
    resetPath(graph, e, true);
  }

  /**
   * Removes the bends of the edge; if resetPorts is set, also puts both ports at the centres of
   * their nodes.
   */
  public static void resetPath(LayoutGraph graph, Edge e, boolean resetPorts) {
    EdgeLayout el = graph.getEdgeLayout(e);
    el.clearPoints();
    if (resetPorts) {
      el.setSourcePoint(YPoint.ORIGIN);
      el.setTargetPoint(YPoint.ORIGIN);
    }
  }

  /**
   * Reverses the order of the bends and swaps the source and target ports.
   */
  public static void reverseEdgeLayout(EdgeLayout el) {
    YList bends = new YList();
    // The bends are copied in reverse before clearing, since clearPoints drops them.
    for (int i = el.pointCount() - 1; i >= 0; i--) {
      bends.add(el.getPoint(i));
    }
    el.clearPoints();
    for (int i = 0; i < bends.size(); i++) {
      YPoint p = (YPoint) bends.get(i);
      el.addPoint(p.x, p.y);
    }
    // The old source port is saved before the target port overwrites it.
    YPoint source = el.getSourcePoint();
    el.setSourcePoint(el.getTargetPoint());
    el.setTargetPoint(source);
  }

  /**
   * Returns whether a segment of the edge's path meets the rectangle.
   */
  public static boolean pathIntersectsRect(LayoutGraph graph, Edge e, Rectangle2D rect) {
    YList path = graph.getPathList(e);
    YPoint prev = null;
    for (Iterator it = path.iterator(); it.hasNext();) {
      YPoint p = (YPoint) it.next();
      // Each pair of consecutive points is one segment; a path without bends is the single segment
      // from port to port.
      if (prev != null && rect.intersectsLine(prev.x, prev.y, p.x, p.y)) {
        return true;
      }
      prev = p;
    }
    return false;
  }

  /**
   * Returns the edge's path cut off where it leaves the source node's box and where it enters
   * the target node's box. The result is empty if nothing of the path lies between the boxes.
   */
  public static YPointPath getEdgeClippedOnBB(LayoutGraph graph, Edge e) {
    return getEdgeClippedOnBB(graph.getEdgeLayout(e), graph.getNodeLayout(e.source()),
        graph.getNodeLayout(e.target()), 0);
  }

  /**
   * Returns the path given by the layouts cut off where it leaves the source box and where it
   * enters the target box, both boxes shrunk by inset on each side. The result is empty if nothing
   * of the path lies between the boxes.
   */
  public static YPointPath getEdgeClippedOnBB(EdgeLayout el, NodeLayout source, NodeLayout target, double inset) {
    // The array holds the absolute source port, the bends and the absolute target port, so n is
    // the bend count plus 2.
    int n = el.pointCount() + 2;
    YPoint[] p = new YPoint[n];
    YPoint sp = el.getSourcePoint();
    YPoint tp = el.getTargetPoint();
    p[0] = new YPoint(source.getX() + source.getWidth() * 0.5 + sp.x, source.getY() + source.getHeight() * 0.5 + sp.y);
    for (int i = 1; i < n - 1; i++) {
      p[i] = el.getPoint(i - 1);
    }
    p[n - 1] = new YPoint(target.getX() + target.getWidth() * 0.5 + tp.x, target.getY() + target.getHeight() * 0.5 + tp.y);
    // Boxes are stored as {minX, minY, maxX, maxY}; a positive inset shrinks each side, so the cut
    // lies that far inside the node.
    double[] sb = {source.getX() + inset, source.getY() + inset,
        source.getX() + source.getWidth() - inset, source.getY() + source.getHeight() - inset};
    double[] tb = {target.getX() + inset, target.getY() + inset,
        target.getX() + target.getWidth() - inset, target.getY() + target.getHeight() - inset};

    // first segment whose end lies outside the source box, and the point where it leaves the box
    int first = 0;
    // Skips segments that end inside the source box; if every point after the first is inside,
    // first reaches n - 1 and the result is empty.
    while (first < n - 1 && inside(sb, p[first + 1])) {
      first++;
    }
    // last segment whose start lies outside the target box, and the point where it enters the box
    int last = n - 2;
    // Mirrors the loop above from the target end; last falls to -1 when every point before the
    // last is inside the target box.
    while (last >= 0 && inside(tb, p[last])) {
      last--;
    }
    YList result = new YList();
    if (first > last) {
      return new YPointPath(result);
    }
    // If the segment starts inside the source box, the start moves to where it leaves the box; a
    // port already outside is kept at t = 0.
    double tStart = inside(sb, p[first]) ? exit(sb, p[first], p[first + 1]) : 0;
    // Example: nodes at (0, 0) and (100, 0), both 30 x 30, with centred ports and no bends, give
    // tStart = (30 - 15) / 100 = 0.15 and tEnd = 1 - 0.15 = 0.85, so the path runs from (30, 15)
    // to (100, 15).
    double tEnd = inside(tb, p[last + 1]) ? 1 - exit(tb, p[last + 1], p[last]) : 1;
    // On a single segment the boxes can overlap so that the exit from the source comes after the
    // entry into the target; then nothing lies between them.
    if (first == last && tStart > tEnd) {
      return new YPointPath(result);
    }
    result.add(at(p[first], p[first + 1], tStart));
    // Points between the two cut segments are kept as they are.
    for (int i = first + 1; i <= last; i++) {
      result.add(p[i]);
    }
    result.add(at(p[last], p[last + 1], tEnd));
    return new YPointPath(result);
  }

  private static boolean inside(double[] b, YPoint p) {
    return p.x >= b[0] && p.x <= b[2] && p.y >= b[1] && p.y <= b[3];
  }

  private static YPoint at(YPoint a, YPoint b, double t) {
    return new YPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
  }

  /** Returns the parameter t at which the segment from a (inside the box b) to c leaves the box. */
  private static double exit(double[] b, YPoint a, YPoint c) {
    // Starts at 1 so a segment ending inside the box gives its own end; each axis the segment
    // moves along can only lower t to where it crosses that side.
    double t = 1;
    double dx = c.x - a.x;
    double dy = c.y - a.y;
    if (dx > 0) {
      t = Math.min(t, (b[2] - a.x) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (b[0] - a.x) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (b[3] - a.y) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (b[1] - a.y) / dy);
    }
    return t;
  }

  /**
   * Turns the box by 180 degrees about its centre if its up vector points downward, so that text
   * in it is not upside down. Returns whether it was turned.
   */
  public static boolean autoFlipBox(OrientedRectangle box) {
    // y grows downward, so a positive y in the up vector means the text would be upside down.
    if (box.getUpY() > 0) {
      // The centre is read before the up vector changes and set again after, so the turn is about
      // the centre whatever point setUpVector keeps fixed.
      YPoint c = box.getCenter();
      box.setUpVector(-box.getUpX(), -box.getUpY());
      box.setCenter(c.x, c.y);
      return true;
    }
    return false;
  }
}
