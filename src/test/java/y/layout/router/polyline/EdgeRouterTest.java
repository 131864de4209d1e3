package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

import org.junit.Test;

public class EdgeRouterTest
{
  static Node node(LayoutGraph g, double x, double y, double w, double h)
  {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocation(n, x, y);
    return n;
  }

  /** Asserts the path is orthogonal, ends on its nodes' borders and crosses no other node. */
  static void assertOrthogonalAvoiding(LayoutGraph g, Edge e)
  {
    YPointPath path = g.getPath(e);
    YPoint[] p = path.toArray();
    for (int i = 0; i + 1 < p.length; i++) {
      assertTrue(e + " segment " + i + " " + path, p[i].x == p[i + 1].x || p[i].y == p[i + 1].y);
    }
    assertOnBorder(g.getRectangle(e.source()), p[0]);
    assertOnBorder(g.getRectangle(e.target()), p[p.length - 1]);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (nc.node() == e.source() || nc.node() == e.target()) {
        continue;
      }
      YRectangle r = g.getRectangle(nc.node());
      YRectangle inner = new YRectangle(r.x + 0.01, r.y + 0.01, r.width - 0.02, r.height - 0.02);
      for (int i = 0; i + 1 < p.length; i++) {
        assertFalse(e + " crosses " + nc.node() + " " + path, new LineSegment(p[i], p[i + 1]).intersects(inner));
      }
    }
  }

  static void assertOnBorder(YRectangle r, YPoint p)
  {
    boolean onX = Math.abs(p.x - r.x) < 1e-6 || Math.abs(p.x - r.x - r.width) < 1e-6;
    boolean onY = Math.abs(p.y - r.y) < 1e-6 || Math.abs(p.y - r.y - r.height) < 1e-6;
    assertTrue(p + " on " + r, (onX && p.y >= r.y - 1e-6 && p.y <= r.y + r.height + 1e-6)
        || (onY && p.x >= r.x - 1e-6 && p.x <= r.x + r.width + 1e-6));
  }

  /** The minimal distance of the path's segments to the nodes other than its ends. */
  static double distanceToOtherNodes(LayoutGraph g, Edge e)
  {
    double min = Double.MAX_VALUE;
    YPoint[] p = g.getPath(e).toArray();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (nc.node() == e.source() || nc.node() == e.target()) {
        continue;
      }
      YRectangle r = g.getRectangle(nc.node());
      for (int i = 0; i + 1 < p.length; i++) {
        double dx = Math.max(0, Math.max(r.x - Math.max(p[i].x, p[i + 1].x), Math.min(p[i].x, p[i + 1].x) - r.x - r.width));
        double dy = Math.max(0, Math.max(r.y - Math.max(p[i].y, p[i + 1].y), Math.min(p[i].y, p[i + 1].y) - r.y - r.height));
        min = Math.min(min, Math.max(dx, dy));
      }
    }
    return min;
  }

  static String str(LayoutGraph g, Edge e)
  {
    StringBuffer sb = new StringBuffer();
    YPoint[] p = g.getPath(e).toArray();
    for (int i = 0; i < p.length; i++) {
      sb.append("(" + p[i].x + "," + p[i].y + ")");
    }
    return sb.toString();
  }

  @Test
  public void routesOrthogonallyAroundNodesKeepingDistance()
  {
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 300, 0, 30, 30);
    node(g, 130, -40, 60, 110); // blocks the straight line from a to b
    Node c = node(g, 150, 200, 30, 30);
    Node d = node(g, 0, 300, 30, 30);
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    Edge cd = g.createEdge(c, d);
    Edge db = g.createEdge(d, b);
    EdgeRouter router = new EdgeRouter();
    router.setMinimalNodeToEdgeDistance(15);
    router.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      System.out.println(str(g, ec.edge()));
      assertOrthogonalAvoiding(g, ec.edge());
      assertTrue(distanceToOtherNodes(g, ec.edge()) >= 15 - 1e-6);
    }
  }
}
