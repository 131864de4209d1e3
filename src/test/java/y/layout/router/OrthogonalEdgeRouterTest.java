/*
 * Tests OrthogonalEdgeRouter on small graphs with obstacle nodes. It checks which edges each
 * sphere of action routes, how the router leaves the selection data providers, what it throws when
 * a required provider is missing, and the spacing between edges that run side by side. Node
 * creation and the orthogonality check come from EdgeRouterTest, while assertApart adds a pairwise
 * segment check of its own.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.router.polyline.EdgeRouterTest;

public class OrthogonalEdgeRouterTest
{
  static Node node(LayoutGraph g, double x, double y, double w, double h)
  {
    return EdgeRouterTest.node(g, x, y, w, h);
  }

  /**
   * Asserts that the path of the edge is orthogonal, starts and ends on its nodes and keeps at
   * least the given distance from every other node.
   */
  static void assertRouted(LayoutGraph g, Edge e, double distance)
  {
    EdgeRouterTest.assertOrthogonalAvoiding(g, e);
    // The message lists the edge and its path, so a failure shows the route that came too close.
    assertTrue(e + " " + g.getPath(e), EdgeRouterTest.distanceToOtherNodes(g, e) >= distance - 1e-6);
  }

  /** Asserts that parallel segments of the two edges that lie side by side keep the distance. */
  static void assertApart(LayoutGraph g, Edge e1, Edge e2, double distance)
  {
    YPoint[] p = g.getPath(e1).toArray();
    YPoint[] q = g.getPath(e2).toArray();
    for (int i = 0; i + 1 < p.length; i++) {
      for (int j = 0; j + 1 < q.length; j++) {
        // A segment whose two points share x counts as vertical, so a zero-length segment counts
        // as vertical too.
        boolean v = p[i].x == p[i + 1].x;
        // Only segments of the same orientation are compared; crossing segments are not checked.
        if (v != (q[j].x == q[j + 1].x)) {
          continue;
        }
        // a and b are the fixed coordinates of the two segments: x for vertical segments, y for
        // horizontal ones.
        double a = v ? p[i].x : p[i].y, b = v ? q[j].x : q[j].y;
        // lo and hi bound the span the two segments share along their direction. For example,
        // vertical segments over y 0..50 and y 30..80 give lo = 30 and hi = 50.
        double lo = Math.max(Math.min(v ? p[i].y : p[i].x, v ? p[i + 1].y : p[i + 1].x),
            Math.min(v ? q[j].y : q[j].x, v ? q[j + 1].y : q[j + 1].x));
        double hi = Math.min(Math.max(v ? p[i].y : p[i].x, v ? p[i + 1].y : p[i + 1].x),
            Math.max(v ? q[j].y : q[j].x, v ? q[j + 1].y : q[j + 1].x));
        // Segments that share no span (lo >= hi) pass. Otherwise, in the example above, segments
        // at x 10 and x 20 are 10 apart and pass only for a distance up to 10.
        assertTrue(g.getPath(e1) + " " + g.getPath(e2), lo >= hi || Math.abs(a - b) >= distance - 1e-6);
      }
    }
  }

  @Test
  public void routesTheEdgesOfItsSphereOfAction()
  {
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    // This obstacle node stands on the straight line between a and b, so ab and ab2 have to bend
    // around it.
    node(g, 100, -20, 30, 70);
    Node c = node(g, 0, 150, 30, 30);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    // A second a->b edge, parallel to ab, whose route must keep the minimum distance wherever the
    // two run side by side.
    Edge ab2 = g.createEdge(a, b);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setMinimumDistance(12);
    router.doLayout(g);
    assertRouted(g, ab, 12);
    assertRouted(g, ab2, 12);
    assertApart(g, ab, ab2, 12);
    assertRouted(g, bc, 12);

    // sphere 2 routes only the selected edge and leaves the selection provider in place
    g.getEdgeLayout(ab).clearPoints();
    g.getEdgeLayout(bc).clearPoints();
    // bc loses its bends and both ports are set to the origin. Since bc is not selected, it must
    // still have no bends and the same source port after the run.
    g.setSourcePointRel(bc, YPoint.ORIGIN);
    g.setTargetPointRel(bc, YPoint.ORIGIN);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(ab, true);
    g.addDataProvider(Layouter.SELECTED_EDGES, selected);
    router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    router.doLayout(g);
    assertRouted(g, ab, 12);
    assertEquals(0, g.getEdgeLayout(bc).pointCount());
    assertEquals(YPoint.ORIGIN, g.getSourcePointRel(bc));
    // The router leaves the caller's selection provider registered as the very same object.
    assertSame(selected, g.getDataProvider(Layouter.SELECTED_EDGES));
    assertEquals(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES, router.getSphereOfAction());

    // sphere 4 routes the edges at the selected node; the edge selection it made is removed again
    g.removeDataProvider(Layouter.SELECTED_EDGES);
    // With the edge selection removed, only the node selection of c is present.
    NodeMap selectedNodes = g.createNodeMap();
    selectedNodes.setBool(c, true);
    g.addDataProvider(Layouter.SELECTED_NODES, selectedNodes);
    router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES);
    router.doLayout(g);
    assertRouted(g, bc, 12);
    // No edge selection is left registered after this sphere runs.
    assertNull(g.getDataProvider(Layouter.SELECTED_EDGES));
    assertEquals(OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES, router.getSphereOfAction());
  }

  @Test
  public void sphereWithoutItsSelectionProviderFails()
  {
    LayoutGraph g = new LayoutGraph();
    g.createEdge(node(g, 0, 0, 30, 30), node(g, 100, 0, 30, 30));
    // Each sphere's required provider key sits at the same index in keys, and neither provider is
    // registered on the graph.
    byte[] spheres = {OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES, OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES};
    Object[] keys = {Layouter.SELECTED_EDGES, Layouter.SELECTED_NODES};
    for (int i = 0; i < spheres.length; i++) {
      OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
      router.setSphereOfAction(spheres[i]);
      try {
        router.doLayout(g);
        fail();
      } catch (IllegalStateException ex) {
        // The message names the missing key.
        assertEquals("No DataProvider " + keys[i] + " registered with graph!", ex.getMessage());
      }
    }
  }

  /** Three edge ends on a side narrower than the distance asks for are spread over it, not piled. */
  @Test
  public void spreadsTheEdgeEndsOverANarrowSide()
  {
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 300, 0, 30, 30);
    // A 60 x 100 obstacle between a and b forces both a->b edges around it, so their ends crowd
    // onto the 30-wide node sides.
    node(g, 130, -40, 60, 100);
    Node c = node(g, 300, 250, 30, 30);
    Node d = node(g, 0, 250, 30, 30);
    // The cycle a->b->c->d->a plus the second a->b edge gives node b three edge ends.
    Edge[] edges = {g.createEdge(a, b), g.createEdge(a, b), g.createEdge(b, c), g.createEdge(c, d), g.createEdge(d, a)};
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setMinimumDistance(25);
    router.doLayout(g);
    for (int i = 0; i < edges.length; i++) {
      assertRouted(g, edges[i], 25);
      for (int j = 0; j < i; j++) {
        // Pairs are checked against 15 rather than the 25 asked for, since three ends on a 30-wide
        // side cannot all lie 25 apart.
        assertApart(g, edges[i], edges[j], 15);
      }
    }
  }
}
