/*
 * Tests EdgeRouter on routes around node obstacles, node distance, minimal first and last segment
 * lengths, node corner distance, port constraints, port candidates and candidate sets, kept
 * slanted group members, a cell span tracker and the self-crossing removal stage. The public
 * helpers node, assertOrthogonalAvoiding and distanceToOtherNodes are also used by
 * EdgeRouterContextTest. Most tests build a small graph, run a router, then measure end points or
 * segments of the result.
 */
package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.NodeMap;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;

import org.junit.Test;

public class EdgeRouterTest
{
  public static Node node(LayoutGraph g, double x, double y, double w, double h)
  {
    Node n = g.createNode();
    g.setSize(n, w, h);
    // The size is set first, so the location places the upper left corner at x, y.
    g.setLocation(n, x, y);
    return n;
  }

  /** Asserts the path is orthogonal, ends on its nodes' borders and crosses no other node. */
  public static void assertOrthogonalAvoiding(LayoutGraph g, Edge e)
  {
    // Needs at least one point. Every segment must be horizontal or vertical, the ends must lie on
    // the borders of their nodes, and other nodes, shrunk by 0.01 per side, must not be touched
    // inside.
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
    // A point passes when it lies on a vertical side within the y range or on a horizontal side
    // within the x range, with a tolerance of 1e-6. Example: for (0, 0, 40, 40), the point (40,
    // 15) passes and (20, 20) fails.
    boolean onX = Math.abs(p.x - r.x) < 1e-6 || Math.abs(p.x - r.x - r.width) < 1e-6;
    boolean onY = Math.abs(p.y - r.y) < 1e-6 || Math.abs(p.y - r.y - r.height) < 1e-6;
    assertTrue(p + " on " + r, (onX && p.y >= r.y - 1e-6 && p.y <= r.y + r.height + 1e-6)
        || (onY && p.x >= r.x - 1e-6 && p.x <= r.x + r.width + 1e-6));
  }

  /** The minimal distance of the path's segments to the nodes other than its ends. */
  public static double distanceToOtherNodes(LayoutGraph g, Edge e)
  {
    double min = Double.MAX_VALUE;
    YPoint[] p = g.getPath(e).toArray();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (nc.node() == e.source() || nc.node() == e.target()) {
        continue;
      }
      YRectangle r = g.getRectangle(nc.node());
      for (int i = 0; i + 1 < p.length; i++) {
        // dx is the horizontal gap between the segment's x extent and the box, and dy the vertical
        // gap, each 0 if they overlap; their maximum is the distance. Example: a segment at y 50,
        // x 0..10, and a box x 20..30, y 0..40 give dx 10 and dy 10, so the distance is 10.
        double dx = Math.max(0, Math.max(r.x - Math.max(p[i].x, p[i + 1].x), Math.min(p[i].x, p[i + 1].x) - r.x - r.width));
        double dy = Math.max(0, Math.max(r.y - Math.max(p[i].y, p[i + 1].y), Math.min(p[i].y, p[i + 1].y) - r.y - r.height));
        min = Math.min(min, Math.max(dx, dy));
      }
    }
    // Stays Double.MAX_VALUE when the graph has no node besides the edge's ends.
    return min;
  }

  @Test
  public void routesOrthogonallyAroundNodesKeepingDistance()
  {
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 300, 0, 30, 30);
    // The blocker spans x 130..190 and y -40..70, across the center line y 15 of a and b.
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
      assertOrthogonalAvoiding(g, ec.edge());
      assertTrue(distanceToOtherNodes(g, ec.edge()) >= 15 - 1e-6);
    }
  }

  static YPoint first(LayoutGraph g, Edge e)
  {
    return g.getPath(e).toArray()[0];
  }

  static YPoint last(LayoutGraph g, Edge e)
  {
    YPoint[] p = g.getPath(e).toArray();
    return p[p.length - 1];
  }

  static double endSegmentLength(LayoutGraph g, Edge e, boolean first)
  {
    YPoint[] p = g.getPath(e).toArray();
    int i = first ? 0 : p.length - 2;
    // The sum of the x and y differences equals the length of an orthogonal segment. It needs at
    // least two points, and first picks the segment at the source.
    return Math.abs(p[i + 1].x - p[i].x) + Math.abs(p[i + 1].y - p[i].y);
  }

  @Test
  public void firstAndLastSegmentsKeepTheDescriptorsMinimalLengths()
  {
    EdgeRouter router = new EdgeRouter();
    router.getDefaultEdgeLayoutDescriptor().setMinimalLastSegmentLength(60);
    LayoutGraph g = new LayoutGraph();
    // The source spans y 0..40 and the target y 45..145, so the last segment has to reach the
    // target while being at least 60 long.
    Edge e = g.createEdge(node(g, 0, 0, 40, 40), node(g, 100, 45, 40, 100));
    router.doLayout(g);
    assertTrue(EdgeRouterContextTest.path(g, e), endSegmentLength(g, e, false) >= 60 - 1e-6);

    // two edges side by side: placement keeps both last segments long enough
    router.getDefaultEdgeLayoutDescriptor().setMinimalLastSegmentLength(20);
    g = new LayoutGraph();
    Node a = node(g, 0, 0, 40, 20), b = node(g, 100, 30, 40, 30);
    g.createEdge(a, b);
    g.createEdge(a, b);
    router.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(EdgeRouterContextTest.path(g, ec.edge()), endSegmentLength(g, ec.edge(), false) >= 20 - 1e-6);
    }

    router = new EdgeRouter();
    router.getDefaultEdgeLayoutDescriptor().setMinimalFirstSegmentLength(60);
    g = new LayoutGraph();
    // The mirrored case: the source spans y 0..100, so the first segment must be at least 60 long.
    e = g.createEdge(node(g, 0, 0, 40, 100), node(g, 100, 105, 40, 40));
    router.doLayout(g);
    assertTrue(EdgeRouterContextTest.path(g, e), endSegmentLength(g, e, true) >= 60 - 1e-6);
  }

  /** The distance of a point on the node's border to the nearer end of its side. */
  static double cornerDistance(YRectangle r, YPoint p)
  {
    // For a point on a left or right side, the distance runs along y to the nearer corner;
    // otherwise along x. Example: (0, 0, 40, 40) and (40, 15) give min(15, 25) = 15.
    boolean vertical = Math.abs(p.x - r.x) < 1e-6 || Math.abs(p.x - r.x - r.width) < 1e-6;
    return vertical ? Math.min(p.y - r.y, r.y + r.height - p.y) : Math.min(p.x - r.x, r.x + r.width - p.x);
  }

  @Test
  public void bothEndsKeepTheNodeCornerDistance()
  {
    LayoutGraph g = new LayoutGraph();
    Edge st = g.createEdge(node(g, 0, 0, 40, 40), node(g, 300, -100, 40, 240));
    // This blocker ends at y 22, so an edge leaving the source's east side below it has to stay
    // within y 22..30 to keep 10 away from the corner at y 40; the second blocker mirrors this for
    // vu's target at y 300..340.
    node(g, 100, -200, 40, 222);
    Edge vu = g.createEdge(node(g, 300, 200, 40, 240), node(g, 0, 300, 40, 40));
    node(g, 100, 318, 40, 222);
    EdgeRouter router = new EdgeRouter();
    router.getDefaultEdgeLayoutDescriptor().setMinimalNodeCornerDistance(10);
    router.doLayout(g);
    Edge[] edges = {st, vu};
    for (int i = 0; i < 2; i++) {
      assertOrthogonalAvoiding(g, edges[i]);
      String path = EdgeRouterContextTest.path(g, edges[i]);
      assertTrue(path, cornerDistance(g.getRectangle(edges[i].source()), first(g, edges[i])) >= 10 - 1e-6);
      assertTrue(path, cornerDistance(g.getRectangle(edges[i].target()), last(g, edges[i])) >= 10 - 1e-6);
    }
  }

  @Test
  public void edgesConnectAtTheRequestedSidesAndPoints()
  {
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 0, 0, 40, 40);
    Node b = node(g, 200, 0, 40, 40);
    Node c = node(g, 0, 200, 40, 40);
    Node d = node(g, 200, 200, 40, 40);
    Edge sides = g.createEdge(a, b);
    Edge strong = g.createEdge(a, b);
    Edge listed = g.createEdge(a, b);
    Edge set1 = g.createEdge(c, d);
    Edge set2 = g.createEdge(c, d);
    EdgeMap spc = g.createEdgeMap();
    EdgeMap tpc = g.createEdgeMap();
    EdgeMap tpcl = g.createEdgeMap();
    spc.set(sides, PortConstraint.create(PortConstraint.NORTH));
    tpc.set(sides, PortConstraint.create(PortConstraint.SOUTH));
    // The strong west constraint keeps this relative port, so the edge starts at a's center (20,
    // 20) plus (-20, 10), which is (0, 30).
    g.setSourcePointRel(strong, new YPoint(-20, 10));
    spc.set(strong, PortConstraint.create(PortConstraint.WEST, true));
    // The only candidate for listed is b's center (220, 20) moved by (0, -20), which is (220, 0)
    // on b's north side.
    tpcl.set(listed, java.util.Arrays.asList(new PortCandidate[]{PortCandidate.createCandidate(0, -20, PortConstraint.NORTH)}));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    g.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, tpcl);
    PortCandidateSet set = new PortCandidateSet();
    set.add(PortCandidate.createCandidate(PortConstraint.WEST), 1);
    set.add(PortCandidate.createCandidate(PortConstraint.SOUTH), 1);
    NodeMap sets = g.createNodeMap();
    sets.set(c, set);
    g.addDataProvider(PortCandidateSet.NODE_DP_KEY, sets);

    new EdgeRouter().doLayout(g);

    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertOrthogonalAvoiding(g, ec.edge());
    }
    // North of a is y 0 and south of b is y 40.
    assertEquals(0, first(g, sides).y, 1e-6);
    assertEquals(40, last(g, sides).y, 1e-6);
    assertEquals(0, first(g, strong).x, 1e-6);
    assertEquals(30, first(g, strong).y, 1e-6);
    assertEquals(220, last(g, listed).x, 1e-6);
    assertEquals(0, last(g, listed).y, 1e-6);
    // the set offers west and south once each, so the two edges take one each
    YPoint p1 = first(g, set1), p2 = first(g, set2);
    // c's west side is x 0 and its south side y 240; the assertion accepts either assignment of
    // the two sides.
    assertTrue(p1 + " " + p2, (p1.x == 0 && p2.y == 240) || (p1.y == 240 && p2.x == 0));
  }

  @Test
  public void keptSlantedGroupMembersKeepTheirUnifiedTurnWhileARoutedMemberJoinsThem()
  {
    LayoutGraph g = new LayoutGraph();
    Node s = node(g, 0, 0, 30, 30);
    Edge k1 = g.createEdge(s, node(g, 400, 100, 30, 30));
    Edge k2 = g.createEdge(s, node(g, 400, 160, 30, 30));
    Edge k3 = g.createEdge(s, node(g, 400, -150, 30, 30));
    Edge ab = g.createEdge(node(g, 125, -100, 30, 30), node(g, 125, 300, 30, 30));
    // k1 and k2 keep their set paths, which share the start up to x 100 and then slant down.
    g.setPath(k1, EdgeRouterContextTest.points(new double[]{30, 15, 100, 15, 200, 115, 400, 115}));
    g.setPath(k2, EdgeRouterContextTest.points(new double[]{30, 15, 100, 15, 180, 175, 400, 175}));
    EdgeMap ids = g.createEdgeMap(), selected = g.createEdgeMap();
    ids.set(k1, "p");
    ids.set(k2, "p");
    ids.set(k3, "p");
    // Only k3 and ab are rerouted; k1 and k2, which are not selected, must come out exactly as
    // they were set.
    selected.setBool(k3, true);
    selected.setBool(ab, true);
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, ids);
    g.addDataProvider(Layouter.SELECTED_EDGES, selected);
    String kept1 = EdgeRouterContextTest.path(g, k1), kept2 = EdgeRouterContextTest.path(g, k2);
    EdgeRouter router = new EdgeRouter();
    router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
    router.doLayout(g);
    assertEquals(kept1, EdgeRouterContextTest.path(g, k1));
    assertEquals(kept2, EdgeRouterContextTest.path(g, k2));
    // k3 must join the first segment that it shares with its kept group sibling k1.
    EdgeRouterContextTest.assertShareFirstSegment(g, new Edge[]{k1, k3}, false);
    // the slanted pieces, unified to x 100..180, count as a turn at x 140
    YPoint[] p = g.getPath(ab).toArray();
    for (int i = 0; i < p.length; i++) {
      // Every point of ab must stay at least 5 away from x 140, within 1e-6.
      assertTrue(EdgeRouterContextTest.path(g, ab), Math.abs(p[i].x - 140) >= 5 - 1e-6);
    }
  }

  @Test
  public void spanTrackerRelaxesBothBoundsOfAnAxis()
  {
    LayoutGraph g = new LayoutGraph();
    Edge e = g.createEdge(g.createNode(), g.createNode());
    // An empty edge map is registered under EDGE_CELL_ENTRIES_KEY before any cell state receives
    // entries.
    g.addDataProvider(EdgeRouter.EDGE_CELL_ENTRIES_KEY, g.createEdgeMap());
    final List cells = new ArrayList();
    // A stub partition that answers every cell or neighbor query with all three cells.
    Partition p = new Partition() {
      public List getCells(YRectangle r) {
        return cells;
      }
      public List getNeighbors(PartitionCell c) {
        return cells;
      }
    };
    for (int i = 0; i < 3; i++) {
      // Three 100-wide cells side by side at x 0, 100 and 200; each has a span tracker built with
      // 10.
      PartitionCell c = new PartitionCell(100 * i, 0, 100, 100, p);
      c.setState(new CellSpanTracker(c, 10, null));
      cells.add(c);
    }
    // vertical segments at x 95 and 205 narrow the middle cell to x 105..195
    for (int i = 0; i < 3; i += 2) {
      PartitionCell c = (PartitionCell) cells.get(i);
      // Gives x 95 for i 0 and 205 for i 2, just inside the left and right cells.
      double x = 95 + 55 * i;
      c.getState().addEdgeCells(new EdgeCellInfo(e, c, new OrthogonalInterval(x, x, 0, false),
          new OrthogonalInterval(x, x, 100, false), Direction.DOWN, Direction.DOWN, 0));
    }
    // The returned flags follow the order of the slots: 196..199 lies outside x 105..195 and is
    // not free, while 140..150 lies inside and is free.
    OrthogonalInterval[] slots = {new OrthogonalInterval(196, 199, 0, false), new OrthogonalInterval(140, 150, 0, false)};
    boolean[] free = ((PartitionCell) cells.get(1)).getState().checkIntervals(slots, new boolean[2]);
    assertFalse(free[0]);
    assertTrue(free[1]);
  }

  @Test
  public void selfCrossingRemovalKeepsSegmentsThatDoNotCross()
  {
    LayoutGraph g = new LayoutGraph();
    // The source spans x 0..20 and y 0..20; the target spans x 100..120 and y 50..70.
    Edge e = g.createEdge(node(g, 0, 0, 20, 20), node(g, 100, 50, 20, 20));
    // the first segment spans y 60, where the last one runs, but the last one does not reach x 10
    g.setPath(e, EdgeRouterContextTest.points(new double[]{10, 20, 10, 100, 40, 60, 100, 60}));
    String path = EdgeRouterContextTest.path(g, e);
    // The path before and after the stage must be identical.
    new SelfCrossingRemovalStage(true).doLayout(g);
    assertEquals(path, EdgeRouterContextTest.path(g, e));
  }
}
