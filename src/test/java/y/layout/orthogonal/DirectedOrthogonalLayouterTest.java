/*
 * Runs DirectedOrthogonalLayouter on small graphs and checks the results with shared geometric
 * assertions. nodes() creates overlapping start boxes, and mark() registers a hashed edge map
 * under a data-provider key. assertGridLayout checks the grid, node spacing and axis-parallel
 * segments, while assertFlow checks the direction of directed edges; overlap and bends back the
 * label and postprocessing checks. The tests cover directed flow and orientation, port groups that
 * make the layouter reverse edges around its core, the grid, sketch and postprocessing options,
 * and label handling that must leave the caller's objects untouched. Several tests lay out the
 * same graph again with the same layouter, starting from the previous result.
 */
package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.OrientationLayouter;
import y.layout.PortConstraintKeys;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RemoveColinearBendsStage;
import y.util.Maps;

public class DirectedOrthogonalLayouterTest {

  private static final double EPS = 1e-6;

  private static Node[] nodes(LayoutGraph g, int n) {
    Node[] result = new Node[n];
    for (int i = 0; i < n; i++) {
      result[i] = g.createNode();
      g.setSize(result[i], 40, 30);
      // Boxes of 40 x 30 placed only 17 and 11 apart overlap their neighbours, e.g. node 0 at
      // (0,0) and node 1 at (17,11), so the layouter has to move them apart.
      g.setLocation(result[i], 17 * i, 11 * i);
    }
    return result;
  }

  private static EdgeMap mark(LayoutGraph g, Object key, Edge[] edges, Object value) {
    // Every given edge is mapped to the same value, and the map is registered on the graph under
    // key.
    EdgeMap map = Maps.createHashedEdgeMap();
    for (int i = 0; i < edges.length; i++) {
      map.set(edges[i], value);
    }
    g.addDataProvider(key, map);
    return map;
  }

  /** Node centres on the grid, nodes at least one grid unit apart, every segment axis-parallel. */
  private static void assertGridLayout(LayoutGraph g, int grid) {
    Node[] ns = g.getNodeArray();
    for (int i = 0; i < ns.length; i++) {
      // IEEEremainder returns the signed distance to the nearest multiple of grid. A centre of
      // 59.9999999 therefore gives about -1e-7 and passes, where % would give about 19.9999999.
      assertEquals(0, Math.IEEEremainder(g.getCenterX(ns[i]), grid), EPS);
      assertEquals(0, Math.IEEEremainder(g.getCenterY(ns[i]), grid), EPS);
      for (int j = 0; j < i; j++) {
        YRectangle a = g.getRectangle(ns[i]);
        YRectangle b = g.getRectangle(ns[j]);
        // Each gap is positive only if the boxes are apart on that axis. For example, a at x 0
        // with width 40 and b at x 60 give gapX = max(20, -100) = 20. Requiring the larger gap to
        // reach grid means the boxes lie at least one grid unit apart along at least one axis.
        double gapX = Math.max(b.x - a.x - a.width, a.x - b.x - b.width);
        double gapY = Math.max(b.y - a.y - a.height, a.y - b.y - b.height);
        assertTrue(Math.max(gapX, gapY) >= grid - EPS);
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YList path = g.getPathList(ec.edge());
      for (int i = 1; i < path.size(); i++) {
        YPoint p = (YPoint) path.get(i - 1);
        YPoint q = (YPoint) path.get(i);
        // Consecutive path points, from the source port through the bends to the target port, must
        // share x or y, so every segment is horizontal or vertical.
        assertTrue(Math.abs(p.x - q.x) < EPS || Math.abs(p.y - q.y) < EPS);
      }
    }
  }

  /** The edge runs monotonically in direction (dx, dy) and its target lies that way. */
  private static void assertFlow(LayoutGraph g, Edge e, double dx, double dy) {
    YList path = g.getPathList(e);
    for (int i = 1; i < path.size(); i++) {
      YPoint p = (YPoint) path.get(i - 1);
      YPoint q = (YPoint) path.get(i);
      // The dot product of a segment with (dx, dy) may be zero for a segment across the flow but
      // never negative, so the path never turns back.
      assertTrue((q.x - p.x) * dx + (q.y - p.y) * dy > -EPS);
    }
    YPoint s = g.getCenter(e.source());
    YPoint t = g.getCenter(e.target());
    // This check is strict: the target centre must lie ahead of the source centre, not level with
    // it.
    assertTrue((t.x - s.x) * dx + (t.y - s.y) * dy > 0);
  }

  private static boolean overlap(YRectangle a, YRectangle b) {
    // EPS shrinks each interval, so boxes that merely touch, or overlap by rounding noise, do not
    // count as overlapping.
    return a.x < b.x + b.width - EPS && b.x < a.x + a.width - EPS
        && a.y < b.y + b.height - EPS && b.y < a.y + a.height - EPS;
  }

  private static int bends(LayoutGraph g) {
    int count = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // The control points of each edge are summed and used as the bend count.
      count += g.getEdgeLayout(ec.edge()).pointCount();
    }
    return count;
  }

  @Test
  public void directedEdgesFlowInLayoutOrientation() {
    LayoutGraph g = new LayoutGraph();
    Node[] n = nodes(g, 5);
    // The fifth edge repeats 0->1, so the layouter must handle a parallel directed pair.
    Edge[] directed = {g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[1], n[3]),
        g.createEdge(n[2], n[3]), g.createEdge(n[0], n[1])};
    // The back edge 3->0, the self-loop and the edge from node 4 are not marked, so none of them
    // is held to a direction.
    Edge back = g.createEdge(n[3], n[0]);
    Edge loop = g.createEdge(n[2], n[2]);
    g.createEdge(n[4], n[3]);
    mark(g, DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, directed, Boolean.TRUE);

    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    for (int i = 0; i < directed.length; i++) {
      assertFlow(g, directed[i], 0, 1);
    }
    // parallel edges get separate routes; the back edge and the self-loop are routed too
    assertFalse(g.getSourcePointAbs(directed[0]).equals(g.getSourcePointAbs(directed[4])));
    assertTrue(g.getEdgeLayout(back).pointCount() > 0);
    assertEquals(2, g.getEdgeLayout(loop).pointCount());

    // With this orientation layouter the same directed edges are expected to run in +x instead of
    // +y, starting from the previous layout.
    layouter.setOrientationLayouter(new OrientationLayouter((byte) 1));
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    for (int i = 0; i < directed.length; i++) {
      assertFlow(g, directed[i], 1, 0);
    }
  }

  @Test
  public void groupedEndsShareTheirPort() {
    LayoutGraph g = new LayoutGraph();
    Node[] n = nodes(g, 7);
    Edge[] fromS = {g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[0], n[3])};
    Edge[] intoU = {g.createEdge(n[5], n[4]), g.createEdge(n[6], n[4])};
    mark(g, DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, new Edge[]{fromS[0]}, Boolean.TRUE);
    // Only target group ids exist in this first run; the two edges into node 4 must meet at one
    // target point.
    mark(g, PortConstraintKeys.TARGET_GROUPID_KEY, intoU, "u");

    // target group ids only: no edge is reversed
    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    assertEquals(g.getTargetPointAbs(intoU[0]), g.getTargetPointAbs(intoU[1]));
    assertFlow(g, fromS[0], 0, 1);

    // more source than target group ids: the layouter reverses the edges around its core
    mark(g, PortConstraintKeys.SOURCE_GROUPID_KEY, fromS, "s");
    // The same graph and layouter run again, now with both kinds of group id; the three edges out
    // of node 0 must share one source point.
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    assertEquals(g.getSourcePointAbs(fromS[0]), g.getSourcePointAbs(fromS[1]));
    assertEquals(g.getSourcePointAbs(fromS[0]), g.getSourcePointAbs(fromS[2]));
    assertEquals(g.getTargetPointAbs(intoU[0]), g.getTargetPointAbs(intoU[1]));
    // the directed edge makes the whole source group flow downwards
    for (int i = 0; i < fromS.length; i++) {
      assertFlow(g, fromS[i], 0, 1);
      // Whatever the layouter reverses internally, every edge still has node 0 as its source once
      // the layout returns.
      assertSame(n[0], fromS[i].source());
    }

    // a directed cycle sends one edge of the group upwards: the group still shares its end
    g = new LayoutGraph();
    n = nodes(g, 4);
    Edge[] cycle = {g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[2], n[3]),
        g.createEdge(n[3], n[0])};
    // Marking all four edges of the cycle 0->2->3->0 as directed means at least one of them cannot
    // point downwards.
    mark(g, DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, cycle, Boolean.TRUE);
    mark(g, PortConstraintKeys.SOURCE_GROUPID_KEY, new Edge[]{cycle[0], cycle[1]}, "s");
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    assertEquals(g.getSourcePointAbs(cycle[0]), g.getSourcePointAbs(cycle[1]));
  }

  @Test
  public void optionsAreApplied() {
    // grid size and sketch drawing: the given left-to-right order of the children stays
    LayoutGraph g = new LayoutGraph();
    Node[] n = nodes(g, 4);
    Edge[] edges = {g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[0], n[3])};
    mark(g, DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, edges, Boolean.TRUE);
    // These positions put the children in the x order n2 (0), n3 (150), n1 (300); the assertions
    // below check that sketch drawing keeps this order.
    g.setLocation(n[1], 300, 100);
    g.setLocation(n[2], 0, 100);
    g.setLocation(n[3], 150, 100);
    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    // A grid of 30 replaces the 20 that every other check here uses with a default layouter.
    layouter.setGrid(30);
    layouter.setUseSketchDrawing(true);
    layouter.doLayout(g);
    assertGridLayout(g, 30);
    assertTrue(g.getCenterX(n[2]) < g.getCenterX(n[3]));
    assertTrue(g.getCenterX(n[3]) < g.getCenterX(n[1]));

    // postprocessing straightens edges: a long edge beside a chain
    g = new LayoutGraph();
    // A chain 0->1->2->3 with the long edge 0->3 beside it and an extra edge into node 2.
    n = nodes(g, 5);
    edges = new Edge[]{g.createEdge(n[0], n[1]), g.createEdge(n[1], n[2]), g.createEdge(n[2], n[3]),
        g.createEdge(n[0], n[3]), g.createEdge(n[4], n[2])};
    mark(g, DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, edges, Boolean.TRUE);
    layouter = new DirectedOrthogonalLayouter();
    layouter.setUsePostprocessing(false);
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    // Bend count without postprocessing; the second run on the same graph must end with strictly
    // fewer bends.
    int without = bends(g);
    layouter.setUsePostprocessing(true);
    layouter.doLayout(g);
    assertGridLayout(g, 20);
    assertTrue(bends(g) < without);
  }

  @Test
  public void labelsAreKeptClearAndCallerDataStays() {
    LayoutGraph g = new LayoutGraph();
    Node[] n = nodes(g, 4);
    Edge[] edges = {g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[1], n[3]),
        g.createEdge(n[2], n[3]), g.createEdge(n[3], n[3])};
    NodeLabelLayout[] nodeLabels = new NodeLabelLayout[n.length];
    // The node labels, 70 x 16, are wider than the 40-wide nodes, so node spacing has to account
    // for them.
    for (int i = 0; i < n.length; i++) {
      // a label hanging out below its node
      nodeLabels[i] = g.addLabel(n[i], new FreeNodeLabelModel(), new YPoint(0, 25), 70, 16);
    }
    EdgeLabelLayout[] edgeLabels = new EdgeLabelLayout[edges.length];
    for (int i = 0; i < edges.length; i++) {
      // Every edge, the self-loop included, gets a 50 x 12 label that must end up clear of nodes,
      // node labels and the other edge labels.
      edgeLabels[i] = g.addLabel(edges[i], new FreeEdgeLabelModel(), null, 50, 12);
    }
    PreferredPlacementDescriptor ppd = edgeLabels[0].getPreferredPlacementDescriptor();
    // ppd is read back after the layout: the same object must still be attached, and its side and
    // along-edge settings must be unchanged.
    ppd.setSideOfEdge((byte) 16);
    ppd.setPlaceAlongEdge((byte) 1);
    // source group ids make the layouter reverse the edges and swap the segment lengths
    mark(g, PortConstraintKeys.SOURCE_GROUPID_KEY, new Edge[]{edges[0], edges[1]}, "s");
    EdgeLayoutDescriptor descriptor = new EdgeLayoutDescriptor();
    descriptor.setMinimumFirstSegmentLength(60);
    descriptor.setMinimumLastSegmentLength(5);
    // Only edge 1->3 carries the descriptor. Its first segment, from the source port to the first
    // bend, must later measure at least 60.
    mark(g, DirectedOrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, new Edge[]{edges[2]}, descriptor);

    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    layouter.setConsiderNodeLabelsEnabled(true);
    layouter.setIntegratedEdgeLabelingEnabled(true);
    assertTrue(layouter.isConsiderNodeLabelsEnabled());
    assertTrue(layouter.isIntegratedEdgeLabelingEnabled());
    layouter.doLayout(g);
    assertGridLayout(g, 20);

    for (int i = 0; i < n.length; i++) {
      for (int j = 0; j < n.length; j++) {
        if (i != j) {
          // A node label may overlap its own node but no other node.
          assertFalse(overlap(nodeLabels[i].getBox(), g.getRectangle(n[j])));
        }
      }
      for (int k = 0; k < edges.length; k++) {
        assertFalse(overlap(edgeLabels[k].getBox(), g.getRectangle(n[i])));
        assertFalse(overlap(edgeLabels[k].getBox(), nodeLabels[i].getBox()));
      }
    }
    for (int k = 0; k < edges.length; k++) {
      for (int j = 0; j < k; j++) {
        // Each unordered pair of edge labels is tested once, with j < k.
        assertFalse(overlap(edgeLabels[k].getBox(), edgeLabels[j].getBox()));
      }
    }
    // the caller's descriptor and placement are unchanged, and the first segment is long enough
    assertEquals(60, descriptor.getMinimumFirstSegmentLength(), 0);
    // The descriptor still holds 60 and 5 after the layout, so any length swap for reversed edges
    // was not written into the caller's object.
    assertEquals(5, descriptor.getMinimumLastSegmentLength(), 0);
    YList path = g.getPathList(edges[2]);
    YPoint p0 = (YPoint) path.get(0);
    YPoint p1 = (YPoint) path.get(1);
    // This is the Manhattan length of the first segment; since the segment is axis-parallel, one
    // of the two terms is zero.
    assertTrue(Math.abs(p1.x - p0.x) + Math.abs(p1.y - p0.y) >= 60 - EPS);
    assertSame(ppd, edgeLabels[0].getPreferredPlacementDescriptor());
    assertTrue(ppd.isLeftOfEdge() && !ppd.isRightOfEdge() && ppd.isAtSource() && !ppd.isAtTarget());

    // another label layouter: the getters cannot answer while a flag is set
    layouter.setLabelLayouter(new RemoveColinearBendsStage());
    // With a foreign label layouter installed after both flags were set, each getter throws
    // IllegalStateException.
    try {
      layouter.isIntegratedEdgeLabelingEnabled();
      fail();
    } catch (IllegalStateException expected) {
    }
    try {
      layouter.isConsiderNodeLabelsEnabled();
      fail();
    } catch (IllegalStateException expected) {
    }
    // A fresh layouter whose flags were never set simply reports false when a foreign label
    // layouter is installed.
    layouter = new DirectedOrthogonalLayouter();
    layouter.setLabelLayouter(new RemoveColinearBendsStage());
    assertFalse(layouter.isIntegratedEdgeLabelingEnabled());
    assertFalse(layouter.isConsiderNodeLabelsEnabled());
  }
}
