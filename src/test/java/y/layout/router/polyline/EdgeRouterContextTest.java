package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

import org.junit.Test;

/**
 * Edges among edges: channels, partial routing, labels, groups, partition grids, edge groups.
 */
public class EdgeRouterContextTest
{
  static Node node(LayoutGraph g, double x, double y, double w, double h)
  {
    return EdgeRouterTest.node(g, x, y, w, h);
  }

  /**
   * Asserts that segments of different edges cross nowhere and that parallel ones whose extents
   * overlap lie at least the given distance apart.
   */
  static void assertSpacedWithoutCrossings(LayoutGraph g, double distance)
  {
    for (EdgeCursor c1 = g.edges(); c1.ok(); c1.next()) {
      for (EdgeCursor c2 = g.edges(); c2.ok(); c2.next()) {
        if (c1.edge().index() >= c2.edge().index()) {
          continue;
        }
        YPoint[] p = g.getPath(c1.edge()).toArray(), q = g.getPath(c2.edge()).toArray();
        for (int i = 0; i + 1 < p.length; i++) {
          for (int j = 0; j + 1 < q.length; j++) {
            String msg = c1.edge().index() + "/" + c2.edge().index() + " " + p[i] + p[i + 1] + " " + q[j] + q[j + 1];
            boolean v1 = p[i].x == p[i + 1].x, v2 = q[j].x == q[j + 1].x;
            if (v1 == v2) {
              double a = v1 ? p[i].x : p[i].y, b = v1 ? q[j].x : q[j].y;
              double overlap = Math.min(max(p[i], p[i + 1], !v1), max(q[j], q[j + 1], !v1))
                  - Math.max(min(p[i], p[i + 1], !v1), min(q[j], q[j + 1], !v1));
              assertTrue(msg, overlap <= 0 || Math.abs(a - b) >= distance - 1e-6);
            } else {
              YPoint[] h = v1 ? new YPoint[]{q[j], q[j + 1]} : new YPoint[]{p[i], p[i + 1]};
              YPoint[] v = v1 ? new YPoint[]{p[i], p[i + 1]} : new YPoint[]{q[j], q[j + 1]};
              boolean crosses = v[0].x > min(h[0], h[1], true) && v[0].x < max(h[0], h[1], true)
                  && h[0].y > min(v[0], v[1], false) && h[0].y < max(v[0], v[1], false);
              assertFalse(msg, crosses);
            }
          }
        }
      }
    }
  }

  private static double min(YPoint a, YPoint b, boolean x)
  {
    return x ? Math.min(a.x, b.x) : Math.min(a.y, b.y);
  }

  private static double max(YPoint a, YPoint b, boolean x)
  {
    return x ? Math.max(a.x, b.x) : Math.max(a.y, b.y);
  }

  /**
   * Edges from a column of three nodes to another one through one gap of a wall; the middle
   * nodes are joined twice.
   */
  static LayoutGraph gap(double gapTop, double gapBottom)
  {
    LayoutGraph g = new LayoutGraph();
    node(g, 200, gapTop - 400, 40, 400);
    node(g, 200, gapBottom, 40, 400);
    for (int i = 0; i < 3; i++) {
      Edge e = g.createEdge(node(g, 0, i * 40, 30, 30), node(g, 400, i * 40, 30, 30));
      if (i == 1) {
        g.createEdge(e.source(), e.target());
      }
    }
    return g;
  }

  @Test
  public void edgesThroughOneGapKeepTheirDistanceInACrossingFreeOrderOnTheGrid()
  {
    LayoutGraph g = gap(40, 70);
    EdgeRouter router = new EdgeRouter();
    router.setMinimalNodeToEdgeDistance(5);
    router.getDefaultEdgeLayoutDescriptor().setMinimalEdgeToEdgeDistance(8);
    router.doLayout(g);
    assertSpacedWithoutCrossings(g, 8);

    g = gap(30, 80);
    router.setGrid(new Grid(0, 0, 10));
    router.doLayout(g);
    assertSpacedWithoutCrossings(g, 8);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = g.getPath(ec.edge()).toArray();
      for (int i = 0; i + 1 < p.length; i++) {
        double c = p[i].x == p[i + 1].x ? p[i].x : p[i].y;
        assertEquals(ec.edge() + " " + g.getPath(ec.edge()), 0, Math.IEEEremainder(c, 10), 1e-6);
      }
    }
  }
}
