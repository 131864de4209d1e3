/*
 * Tests how EdgeRouter handles edges that affect one another: several edges sharing a gap or
 * channel, partial routing around kept edges, node and edge labels, group nodes, partition grid
 * columns, and edge groups that share end segments. The tests build a LayoutGraph with the static
 * helpers, run a router and check the resulting paths through geometric assertions. assertSpaced
 * and assertSpacedWithoutCrossings compare every pair of segments from different edges,
 * assertMisses checks one path against a box, and assertShareFirstSegment compares the start of
 * grouped paths. points, only and path build polylines, one-object selection providers and path
 * strings that are used both as failure messages and for exact before-and-after comparisons. The
 * final test drives CellStateHelper directly on a single partition cell.
 */
package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.EdgeLabelLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLabelLayout;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.util.DataProviderAdapter;

import org.junit.Test;

/**
 * Edges among edges: channels, partial routing, labels, groups, partition grids, edge groups.
 */
public class EdgeRouterContextTest
{
  static Node node(LayoutGraph g, double x, double y, double w, double h)
  {
    // Delegates to EdgeRouterTest.node, which sets the size before the location, so x and y are
    // the upper left corner.
    return EdgeRouterTest.node(g, x, y, w, h);
  }

  /**
   * Asserts that segments of different edges cross nowhere and that parallel ones whose extents
   * overlap lie at least the given distance apart.
   */
  static void assertSpacedWithoutCrossings(LayoutGraph g, double distance)
  {
    assertSpaced(g, distance, true);
  }

  /**
   * Each unordered pair of edges is checked once, and every segment of one is compared with every
   * segment of the other. Two segments with the same orientation must be at least distance apart
   * across their running axis wherever their extents overlap. Two segments with different
   * orientations fail only if withoutCrossings is set and their interiors cross. A segment counts
   * as vertical when its x values are equal, so a zero-length segment is treated as vertical.
   */
  static void assertSpaced(LayoutGraph g, double distance, boolean withoutCrossings)
  {
    for (EdgeCursor c1 = g.edges(); c1.ok(); c1.next()) {
      for (EdgeCursor c2 = g.edges(); c2.ok(); c2.next()) {
        // Skips pairing an edge with itself and pairs already seen in the other order.
        if (c1.edge().index() >= c2.edge().index()) {
          continue;
        }
        YPoint[] p = g.getPath(c1.edge()).toArray(), q = g.getPath(c2.edge()).toArray();
        for (int i = 0; i + 1 < p.length; i++) {
          for (int j = 0; j + 1 < q.length; j++) {
            String msg = c1.edge().index() + "/" + c2.edge().index() + " " + p[i] + p[i + 1] + " " + q[j] + q[j + 1];
            boolean v1 = p[i].x == p[i + 1].x, v2 = q[j].x == q[j + 1].x;
            if (v1 == v2) {
              // a and b are the fixed coordinates of the two segments: x for vertical ones, y for
              // horizontal ones.
              double a = v1 ? p[i].x : p[i].y, b = v1 ? q[j].x : q[j].y;
              // Passing !v1 measures along the direction the segments run. Example: horizontal x
              // 0..10 at y 0 and x 8..20 at y 5 give min(10, 20) - max(0, 8) = 2 > 0, so their gap
              // of 5 must reach distance.
              double overlap = Math.min(max(p[i], p[i + 1], !v1), max(q[j], q[j + 1], !v1))
                  - Math.max(min(p[i], p[i + 1], !v1), min(q[j], q[j + 1], !v1));
              // An overlap of zero or less means the segments at most touch end to end, so they
              // need no spacing; 1e-6 absorbs rounding.
              assertTrue(msg, overlap <= 0 || Math.abs(a - b) >= distance - 1e-6);
            } else if (withoutCrossings) {
              // Sorts the pair into the horizontal segment h and the vertical segment v.
              YPoint[] h = v1 ? new YPoint[]{q[j], q[j + 1]} : new YPoint[]{p[i], p[i + 1]};
              YPoint[] v = v1 ? new YPoint[]{p[i], p[i + 1]} : new YPoint[]{q[j], q[j + 1]};
              // All four bounds are strict, so a T-junction or a shared end point is not counted
              // as a crossing.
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
    // The flag picks the coordinate: x when true, y when false.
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
    // One wall spans from gapTop - 400 to gapTop and the other from gapBottom to gapBottom + 400,
    // both at x 200..240, so the only way through is y gapTop..gapBottom. The sources sit at x 0
    // and the targets at x 400, at y 0, 40 and 80; the middle pair gets a second edge, which makes
    // four edges.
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
    // Four edges must fit through the 30-high opening between y 40 and 70 while keeping node
    // distance 5 and edge distance 8.
    LayoutGraph g = gap(40, 70);
    EdgeRouter router = new EdgeRouter();
    router.setMinimalNodeToEdgeDistance(5);
    router.getDefaultEdgeLayoutDescriptor().setMinimalEdgeToEdgeDistance(8);
    router.doLayout(g);
    assertSpacedWithoutCrossings(g, 8);

    g = gap(30, 80);
    // With a grid of spacing 10 at the origin, every segment must lie on a grid line; the wider
    // gap 30..80 leaves room for that.
    router.setGrid(new Grid(0, 0, 10));
    router.doLayout(g);
    assertSpacedWithoutCrossings(g, 8);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = g.getPath(ec.edge()).toArray();
      for (int i = 0; i + 1 < p.length; i++) {
        // The fixed coordinate of the segment: x for a vertical one, y otherwise.
        double c = p[i].x == p[i + 1].x ? p[i].x : p[i].y;
        // IEEEremainder returns a value in [-5, 5], so a coordinate just below a grid line, such
        // as 29.9999999, gives about -1e-7 and still passes.
        assertEquals(ec.edge() + " " + g.getPath(ec.edge()), 0, Math.IEEEremainder(c, 10), 1e-6);
      }
    }

    // edges that leave or enter one node side by side keep their distance while their channel
    // also holds segments that pass the node or reach its other side
    double[][][] boxes = {
        {{13, 0, 43, 40}, {106, 16, 47, 38}, {201, 14, 33, 49}, {11, 108, 45, 30}, {106, 113, 43, 48}, {213, 109, 45, 38}},
        {{5, 3, 40, 48}, {110, 6, 32, 43}, {219, 0, 33, 36}, {1, 111, 39, 44}, {108, 111, 38, 30}, {207, 107, 30, 31}}};
    // Each row is a flat list of node index pairs, source then target: four edges for the first
    // layout and five for the second. Node indices refer to the six boxes given as x, y, width,
    // height.
    int[][] ends = {{5, 1, 2, 3, 2, 3, 2, 3}, {5, 0, 5, 0, 3, 1, 3, 0, 5, 0}};
    for (int k = 0; k < 2; k++) {
      g = new LayoutGraph();
      Node[] n = new Node[6];
      for (int i = 0; i < 6; i++) {
        n[i] = node(g, boxes[k][i][0], boxes[k][i][1], boxes[k][i][2], boxes[k][i][3]);
      }
      for (int i = 0; i < ends[k].length; i += 2) {
        g.createEdge(n[ends[k][i]], n[ends[k][i + 1]]);
      }
      new EdgeRouter().doLayout(g);
      // Crossings are allowed here; only the spacing of 5 between overlapping parallel segments is
      // checked.
      assertSpaced(g, 5, false);
    }
  }

  @Test
  public void parallelPiecesKeepTheirDistanceWhereOneCrossingIsForced()
  {
    LayoutGraph g = new LayoutGraph();
    // Two wide walls at y 200..240 leave a gap at x 200..280. e1 runs from the left to the lower
    // right and e2 from the right to the lower left, so both pass the gap and must swap sides
    // once.
    node(g, -400, 200, 600, 40);
    node(g, 280, 200, 600, 40);
    Edge e1 = g.createEdge(node(g, 0, 0, 40, 40), node(g, 420, 400, 40, 40));
    Edge e2 = g.createEdge(node(g, 100, 0, 40, 40), node(g, -120, 400, 40, 40));
    EdgeRouter router = new EdgeRouter();
    router.getDefaultEdgeLayoutDescriptor().setMinimalEdgeToEdgeDistance(10);
    router.doLayout(g);
    assertSpaced(g, 10, false);
    YPoint[] p = g.getPath(e1).toArray(), q = g.getPath(e2).toArray();
    int crossings = 0;
    for (int i = 0; i + 1 < p.length; i++) {
      for (int j = 0; j + 1 < q.length; j++) {
        // Counts every pair of segments that getIntersection reports as meeting; exactly one such
        // pair is required.
        if (LineSegment.getIntersection(new LineSegment(p[i], p[i + 1]), new LineSegment(q[j], q[j + 1])) != null) {
          crossings++;
        }
      }
    }
    assertEquals(path(g, e1) + " " + path(g, e2), 1, crossings);
  }

  @Test
  public void edgesThroughOneGapPassItInTheSourcesOrder()
  {
    for (int k = 0; k < 2; k++) {
      LayoutGraph g = new LayoutGraph();
      for (int i = 0; i < 3; i++) {
        // Three sources at y 100, 160 and 220 on the left, with their targets level with them far
        // to the right.
        g.createEdge(node(g, 0, 100 + 60 * i, 40, 40), node(g, 800, 100 + 60 * i, 40, 40));
      }
      node(g, 400, -845, 40, 1000);
      node(g, 400, 225, 40, 1000); // the walls leave a gap y 155..225
      EdgeRouter router = new EdgeRouter();
      // The first run sets its own distances; the second keeps the router's settings and is
      // checked with spacing 5.
      if (k == 0) {
        router.setMinimalNodeToEdgeDistance(10);
        router.getDefaultEdgeLayoutDescriptor().setMinimalEdgeToEdgeDistance(15);
      }
      router.doLayout(g);
      assertSpacedWithoutCrossings(g, k == 0 ? 15 : 5);
      // Starts at the gap's top edge; each edge in creation order must cross the wall strictly
      // lower than the one before, so no edge may jump the queue.
      double above = 155;
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        EdgeRouterTest.assertOrthogonalAvoiding(g, ec.edge());
        YPoint[] p = g.getPath(ec.edge()).toArray();
        double y = Double.NaN;
        for (int i = 0; i + 1 < p.length; i++) {
          // A segment whose x range covers the whole wall, x 400..440, is the one through the gap,
          // and its y is recorded. If no segment does so, y stays NaN and the comparison below
          // fails.
          y = Math.min(p[i].x, p[i + 1].x) <= 400 && Math.max(p[i].x, p[i + 1].x) >= 440 ? p[i].y : y;
        }
        assertTrue(path(g, ec.edge()), y > above);
        above = y;
      }
    }
  }

  static YList points(double[] xy)
  {
    YList points = new YList();
    // Reads x, y pairs; an odd-length array throws on the last unpaired value.
    for (int i = 0; i < xy.length; i += 2) {
      points.add(new YPoint(xy[i], xy[i + 1]));
    }
    return points;
  }

  static DataProvider only(final Object o)
  {
    // getBool is true only for the very object given, which makes a selection or group marker for
    // one node or edge; get is left to the adapter.
    return new DataProviderAdapter() {
      public boolean getBool(Object dataHolder) {
        return dataHolder == o;
      }
    };
  }

  static String path(LayoutGraph g, Edge e)
  {
    // The string lists every point of the path, so two strings are equal exactly when the paths
    // have the same points in the same order.
    StringBuffer sb = new StringBuffer();
    YPoint[] p = g.getPath(e).toArray();
    for (int i = 0; i < p.length; i++) {
      sb.append("(").append(p[i].x).append(",").append(p[i].y).append(")");
    }
    return sb.toString();
  }

  @Test
  public void partialRoutingKeepsAndAvoidsTheOtherEdges()
  {
    for (int k = 0; k < 2; k++) {
      LayoutGraph g = new LayoutGraph();
      Node a = node(g, 0, 0, 30, 30);
      Node b = node(g, 300, 0, 30, 30);
      Node c = node(g, 60, -100, 20, 20);
      Node d = node(g, 250, -100, 20, 20);
      Edge ab = g.createEdge(a, b);
      Edge cd = g.createEdge(c, d);
      // the kept edge runs where the straight route of the other one would lie
      g.setPath(ab, points(new double[]{15, 30, 15, 60, 315, 60, 315, 30}));
      g.setPath(cd, points(new double[]{70, -80, 70, 15, 260, 15, 260, -80}));
      EdgeRouter router = new EdgeRouter();
      // k 0 routes ab by selecting it as an edge; k 1 routes cd by selecting its source c.
      Edge routed = k == 0 ? ab : cd, kept = k == 0 ? cd : ab;
      if (k == 0) {
        g.addDataProvider(Layouter.SELECTED_EDGES, only(ab));
        router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
      } else {
        g.addDataProvider(Layouter.SELECTED_NODES, only(c));
        router.setSphereOfAction(EdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES);
      }
      // Stored as strings, so the kept path must come out point for point the same, while the
      // routed one must differ from its old path.
      String before = path(g, kept), old = path(g, routed);
      router.doLayout(g);
      assertEquals(before, path(g, kept));
      assertFalse(old.equals(path(g, routed)));
      EdgeRouterTest.assertOrthogonalAvoiding(g, routed);
      assertSpacedWithoutCrossings(g, 5);
    }
  }

  /** Asserts that no segment of the edge runs through the inside of the box. */
  static void assertMisses(LayoutGraph g, Edge e, YRectangle box)
  {
    // The box is shrunk by 0.01 on each side, so a segment may run along the border but not
    // through the inside.
    YRectangle inner = new YRectangle(box.x + 0.01, box.y + 0.01, box.width - 0.02, box.height - 0.02);
    YPoint[] p = g.getPath(e).toArray();
    for (int i = 0; i + 1 < p.length; i++) {
      assertFalse(path(g, e) + " " + box, new LineSegment(p[i], p[i + 1]).intersects(inner));
    }
  }

  @Test
  public void edgesAvoidLabelsGroupBordersAndReenteringGridColumns()
  {
    // labels of a node and of a kept edge lie on the straight route from a to b
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 400, 0, 30, 30);
    Node c = node(g, 100, 100, 30, 30);
    Node d = node(g, 250, 100, 30, 30);
    Edge ab = g.createEdge(a, b);
    Edge cd = g.createEdge(c, d);
    NodeLabelLayout nodeLabel = g.addLabel(c, new FreeNodeLabelModel(), new YPoint(0, -100), 40, 20);
    FreeEdgeLabelModel model = new FreeEdgeLabelModel();
    // An unrotated 40 by 20 box centered at (280, 15), level with the centers of a and b, so the
    // straight route of ab passes through it.
    OrientedRectangle box = new OrientedRectangle(0, 0, 40, 20, 0, -1);
    box.setCenter(280, 15);
    // Creates the parameter from the box and the layouts of cd and its end nodes, so the label is
    // placed at that box.
    Object param = model.createModelParameter(box, g.getEdgeLayout(cd), g.getNodeLayout(c), g.getNodeLayout(d));
    EdgeLabelLayout edgeLabel = g.addLabel(cd, model, param, 40, 20);
    g.addDataProvider(Layouter.SELECTED_EDGES, only(ab));
    EdgeRouter router = new EdgeRouter();
    router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
    // Both label options are switched on, since the labels are obstacles only when they are taken
    // into account.
    router.setConsiderNodeLabelsEnabled(true);
    router.setConsiderEdgeLabelsEnabled(true);
    router.doLayout(g);
    assertMisses(g, ab, nodeLabel.getBox());
    assertMisses(g, ab, edgeLabel.getBox());

    // a group node between the ends of an edge; its inner node has an edge to the outside
    g = new LayoutGraph();
    a = node(g, 0, 0, 30, 30);
    b = node(g, 400, 0, 30, 30);
    // The group spans x 150..250 and y -40..70, across the line between a and b, and holds inner.
    final Node group = node(g, 150, -40, 100, 110);
    final Node inner = node(g, 185, 30, 30, 30);
    ab = g.createEdge(a, b);
    Edge out = g.createEdge(inner, b);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, only(group));
    // The node ids are the nodes themselves, and only inner has a parent, the group.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o == inner ? group : null;
      }
    });
    new EdgeRouter().doLayout(g);
    // ab must go around the group box, not through it, even though the group contains a node with
    // an outside edge.
    assertMisses(g, ab, g.getRectangle(group));
    YPoint[] p = g.getPath(out).toArray();
    int crossings = 0;
    for (int i = 0; i + 1 < p.length; i++) {
      // A segment whose two end points lie on different sides of the group border counts once, so
      // the edge from inner must leave the group exactly once and never come back in.
      crossings += g.getRectangle(group).contains(p[i]) != g.getRectangle(group).contains(p[i + 1]) ? 1 : 0;
    }
    assertEquals(path(g, out), 1, crossings);

    // source and target in the left column of a partition grid; the blocker between them reaches
    // into the right column, where the shorter way round lies
    for (int k = 0; k < 2; k++) {
      g = new LayoutGraph();
      // Both ends span x 130..170 in the left column, and the blocker spans x 10..210 between
      // them. Going round on the right needs x beyond 210, which stays closer to the ends' centers
      // at x 150 than going round on the left below x 10.
      Edge e = g.createEdge(node(g, 130, 0, 40, 30), node(g, 130, 200, 40, 30));
      node(g, 10, 100, 200, 30);
      final PartitionGrid grid = new PartitionGrid(1, 2);
      grid.getRow(0).setComputedPosition(-100);
      grid.getRow(0).setComputedHeight(400);
      for (int i = 0; i < 2; i++) {
        grid.getColumn(i).setComputedPosition(200 * i);
        grid.getColumn(i).setComputedWidth(200);
      }
      if (k == 1) {
        g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, new DataProviderAdapter() {
          public Object get(Object o) {
            return grid;
          }
        });
      }
      router = new EdgeRouter();
      // A node distance of 0 lets the path hug the blocker, so its x values depend only on which
      // way it goes round.
      router.setMinimalNodeToEdgeDistance(0);
      router.doLayout(g);
      double maxX = -Double.MAX_VALUE;
      p = g.getPath(e).toArray();
      for (int i = 0; i < p.length; i++) {
        maxX = Math.max(maxX, p[i].x);
      }
      // The path stays at x 200 or less exactly when the grid is present, which means the grid
      // keeps the edge in its column.
      assertEquals(path(g, e), k == 1, maxX <= 200);
    }
  }

  /** Asserts that the paths start with segments that leave the same point on the same line. */
  static void assertShareFirstSegment(LayoutGraph g, Edge[] edges, boolean reversed)
  {
    // Only the start point, the orientation and the direction of the first segment are compared;
    // the lengths of the first segments may differ.
    YPoint[] p0 = points(g, edges[0], reversed);
    for (int i = 1; i < edges.length; i++) {
      YPoint[] p = points(g, edges[i], reversed);
      String msg = path(g, edges[0]) + " " + path(g, edges[i]);
      assertEquals(msg, p0[0].x, p[0].x, 1e-6);
      assertEquals(msg, p0[0].y, p[0].y, 1e-6);
      boolean vertical = p0[0].x == p0[1].x;
      assertEquals(msg, vertical, p[0].x == p[1].x);
      // Both first segments must point the same way along their shared axis, for example both
      // toward larger y.
      assertEquals(msg, vertical ? p[1].y > p[0].y : p[1].x > p[0].x, vertical ? p0[1].y > p0[0].y : p0[1].x > p0[0].x);
    }
  }

  static YPoint[] points(LayoutGraph g, Edge e, boolean reversed)
  {
    YPoint[] p = g.getPath(e).toArray();
    if (reversed) {
      // Arrays.asList is backed by p, so reversing the list reverses p in place, and index 0
      // becomes the target end.
      java.util.Collections.reverse(java.util.Arrays.asList(p));
    }
    return p;
  }

  @Test
  public void edgesOfOneGroupShareTheirFirstOrLastSegments()
  {
    LayoutGraph g = new LayoutGraph();
    EdgeMap sourceIds = g.createEdgeMap(), targetIds = g.createEdgeMap();
    Node s = node(g, 0, 100, 30, 30);
    Node t = node(g, 600, 100, 30, 30);
    Edge[] out = new Edge[3], in = new Edge[3];
    for (int i = 0; i < 3; i++) {
      // The three targets of s lie at x 300 and y 0, 100 and 200, with the source group "out". The
      // three sources of t lie at x 400 and y -200, -100 and 0, with the target group "in".
      out[i] = g.createEdge(s, node(g, 300, i * 100, 30, 30));
      sourceIds.set(out[i], "out");
      in[i] = g.createEdge(node(g, 400, i * 100 - 200, 30, 30), t);
      targetIds.set(in[i], "in");
    }
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceIds);
    g.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, targetIds);
    // an old polyline path with two slanted segments in a row
    g.setPath(out[0], points(new double[]{30, 115, 100, 115, 120, 60, 140, 15, 300, 15}));
    new EdgeRouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      EdgeRouterTest.assertOrthogonalAvoiding(g, ec.edge());
    }
    assertShareFirstSegment(g, out, false);
    assertShareFirstSegment(g, in, true);
    // the edges keep their direction
    assertEquals(t, in[0].target());
  }

  @Test
  public void aReroutedGroupMemberJoinsTheSharedSegmentOfItsKeptSiblings()
  {
    for (int k = 0; k < 2; k++) {
      boolean reversed = k == 1;
      LayoutGraph g = new LayoutGraph();
      EdgeMap ids = g.createEdgeMap();
      Node s = node(g, 200, 0, 40, 30);
      Edge[] e = new Edge[3];
      for (int i = 0; i < 3; i++) {
        // Targets at x 0, 205 and 400; the middle one is shifted by 5 and placed lower, at y 250,
        // so e[1] does not simply mirror its siblings.
        Node t = node(g, i * 200 + (i == 1 ? 5 : 0), i == 1 ? 250 : 200, 30, 30);
        e[i] = reversed ? g.createEdge(t, s) : g.createEdge(s, t);
        ids.set(e[i], "g");
      }
      // An ungrouped edge that shares its ends with e[2] and gets routed alongside the group.
      g.createEdge(s, reversed ? e[2].source() : e[2].target());
      // reversed turns the edges toward s and groups them by target, so their last segments are
      // checked through the reversed points.
      g.addDataProvider(reversed ? PortConstraintKeys.TARGET_GROUPID_KEY : PortConstraintKeys.SOURCE_GROUPID_KEY, ids);
      new EdgeRouter().doLayout(g);
      assertShareFirstSegment(g, e, reversed);
      String kept0 = path(g, e[0]), kept2 = path(g, e[2]);
      // e[1] loses its bends and gets center ports before only it is routed again, so its new path
      // owes nothing to the first run.
      g.getEdgeLayout(e[1]).clearPoints();
      g.setSourcePointRel(e[1], new YPoint(0, 0));
      g.setTargetPointRel(e[1], new YPoint(0, 0));
      g.addDataProvider(Layouter.SELECTED_EDGES, only(e[1]));
      EdgeRouter router = new EdgeRouter();
      router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
      router.doLayout(g);
      assertEquals(kept0, path(g, e[0]));
      assertEquals(kept2, path(g, e[2]));
      EdgeRouterTest.assertOrthogonalAvoiding(g, e[1]);
      // it leaves at the shared point and runs along the whole shared part of the first segments
      assertShareFirstSegment(g, e, reversed);
      YPoint[] p = points(g, e[1], reversed), q = points(g, e[0], reversed), r = points(g, e[2], reversed);
      // e[1]'s shared segment must be at least as long as the shorter of its kept siblings' first
      // segments, within 1e-6.
      assertTrue(path(g, e[1]), YPoint.distance(p[0], p[1])
          >= Math.min(YPoint.distance(q[0], q[1]), YPoint.distance(r[0], r[1])) - 1e-6);
    }
  }

  @Test
  public void crossingsInACellCountAlternatingEndsAndFollowTheKeptOrder()
  {
    y.base.Graph graph = new y.base.Graph();
    Edge e1 = graph.createEdge(graph.createNode(), graph.createNode());
    Edge e2 = graph.createEdge(graph.createNode(), graph.createNode());
    // A 100 by 100 cell at the origin; the e1 path enters at the middle of the west border and
    // leaves at the middle of the east border.
    PartitionCell cell = new PartitionCell(0, 0, 100, 100, null);
    OrthogonalInterval west = new OrthogonalInterval(50, 50, 0, true);
    OrthogonalInterval east = new OrthogonalInterval(50, 50, 100, true);
    EdgeCellInfo straight = new EdgeCellInfo(e1, cell, west, east, Direction.RIGHT, Direction.RIGHT, 0);
    EdgeCellInfo down = new EdgeCellInfo(e2, cell, new OrthogonalInterval(50, 50, 0, false),
        new OrthogonalInterval(50, 50, 100, false), Direction.DOWN, Direction.DOWN, 0);
    CellStateHelper helper = straight.getCellStateHelper();
    // A path running down through the cell meets e1's horizontal run once, and no crossing record
    // is produced.
    assertEquals(1, helper.computeCrossingEffect(down, null).getCrossingCount());
    assertFalse(helper.computeCrossingEffect(down, null).hasCrossingRecord());

    // the other path enters through the same border interval and leaves through the south border:
    // it crosses only if it entered above the first one
    EdgeCellInfo turn = new EdgeCellInfo(e2, cell, new OrthogonalInterval(40, 60, 0, true),
        new OrthogonalInterval(50, 50, 100, false), Direction.RIGHT, Direction.DOWN, 0);
    assertEquals(0, helper.computeCrossingEffect(turn, null).getCrossingCount());
    // With a pair of e2 and e1 given, the flag alone decides whether the turning path is counted
    // as crossing e1: false gives 0 and true gives 1.
    assertEquals(0, helper.computeCrossingEffect(turn, new CellStateHelper.EdgePair(e2, e1, false)).getCrossingCount());
    assertEquals(1, helper.computeCrossingEffect(turn, new CellStateHelper.EdgePair(e2, e1, true)).getCrossingCount());

    // sharing the exit interval, the order without crossing is chosen and handed on
    EdgeCellInfo join = new EdgeCellInfo(e2, cell, new OrthogonalInterval(50, 50, 0, false),
        new OrthogonalInterval(40, 60, 100, true), Direction.DOWN, Direction.RIGHT, 0);
    CellStateHelper.CrossingEffect effect = helper.computeCrossingEffect(join, null);
    assertEquals(0, effect.getCrossingCount());
    // The computed record puts e2 first, which is the order without a crossing that later cells
    // receive.
    assertEquals(e2, effect.getCrossingRecord().getFirstEdge());
  }
}
