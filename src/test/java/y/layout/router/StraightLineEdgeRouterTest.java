/*
 * Checks that StraightLineEdgeRouter removes every bend of the edges it routes and resets their
 * ports from the source and target port constraints. It also checks that the router touches only
 * the edges its sphere of action picks through the configured selection keys, and that it rejects
 * a bad sphere value or a null key. setUp builds a triangle in which every edge has one bend at
 * (50, 50) and ports (5, 5) and (-5, -5), so an edge the router touched looks different from one
 * it skipped.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;

public class StraightLineEdgeRouterTest {

  private LayoutGraph graph;
  private Node a, b, c;
  private Edge ab, bc, ca;

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    a = graph.createNode();
    b = graph.createNode();
    c = graph.createNode();
    // Only b gets a size, 40 by 20, so its side middles lie at known offsets from its center: (0,
    // -10) for north and (-20, 0) for west.
    graph.setSize(b, 40, 20);
    graph.setLocation(b, 100, 0);
    graph.setLocation(c, 0, 100);
    ab = graph.createEdge(a, b);
    bc = graph.createEdge(b, c);
    ca = graph.createEdge(c, a);
    Edge[] edges = {ab, bc, ca};
    for (int i = 0; i < edges.length; i++) {
      // These marks are what assertUnchanged looks for; a routed edge must lose the bend and get
      // new ports.
      graph.getEdgeLayout(edges[i]).addPoint(50, 50);
      graph.setSourcePointRel(edges[i], new YPoint(5, 5));
      graph.setTargetPointRel(edges[i], new YPoint(-5, -5));
    }
  }

  /**
   * Passes only for a routed edge: no bends remain and both relative ports equal the expected
   * ones.
   */
  private void assertStraight(Edge e, YPoint source, YPoint target) {
    assertEquals(0, graph.getEdgeLayout(e).pointCount());
    assertEquals(source, graph.getSourcePointRel(e));
    assertEquals(target, graph.getTargetPointRel(e));
  }

  /**
   * Passes only for a skipped edge: it keeps the single bend and the source port (5, 5) from
   * setUp.
   */
  private void assertUnchanged(Edge e) {
    assertEquals(1, graph.getEdgeLayout(e).pointCount());
    assertEquals(new YPoint(5, 5), graph.getSourcePointRel(e));
  }

  @Test
  public void testAllEdgesBecomeStraightAndPortsFollowConstraints() {
    EdgeMap spc = graph.createEdgeMap();
    EdgeMap tpc = graph.createEdgeMap();
    // The strong east constraint keeps the given source port (5, 5); the weak north one on b
    // yields (0, -10), half of b's height 20 above its center.
    spc.set(ab, PortConstraint.create(PortConstraint.EAST, true));
    tpc.set(ab, PortConstraint.create(PortConstraint.NORTH));
    // Weak west on b yields (-20, 0), half of its width 40; ANY_SIDE on the target c yields the
    // center port (0, 0).
    spc.set(bc, PortConstraint.create(PortConstraint.WEST));
    tpc.set(bc, PortConstraint.create(PortConstraint.ANY_SIDE));
    // a value that is not a port constraint counts as none
    spc.set(ca, "east");
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);

    new StraightLineEdgeRouter().doLayout(graph);
    // strong: the port stays; weak: the middle of the side of the 40 x 20 node b
    assertStraight(ab, new YPoint(5, 5), new YPoint(0, -10));
    assertStraight(bc, new YPoint(-20, 0), YPoint.ORIGIN);
    // ca carries no usable constraint at either end, so both of its ports fall back to the node
    // centers.
    assertStraight(ca, YPoint.ORIGIN, YPoint.ORIGIN);
  }

  @Test
  public void testSphereOfAction() {
    StraightLineEdgeRouter router = new StraightLineEdgeRouter();
    router.setSphereOfAction(StraightLineEdgeRouter.ROUTE_SELECTED_EDGES);
    // without the selection provider nothing is routed
    router.doLayout(graph);
    assertUnchanged(ab);

    EdgeMap selectedEdges = graph.createEdgeMap();
    selectedEdges.setBool(bc, true);
    graph.addDataProvider("myEdges", selectedEdges);
    router.setSelectedEdgesDpKey("myEdges");
    router.doLayout(graph);
    assertUnchanged(ab);
    assertStraight(bc, YPoint.ORIGIN, YPoint.ORIGIN);
    assertUnchanged(ca);

    // setUp rebuilds the graph, so bc is bent again; the next check therefore shows that bc is
    // routed because it touches c, not because of the earlier selected-edges run.
    setUp();
    NodeMap selectedNodes = graph.createNodeMap();
    selectedNodes.setBool(c, true);
    graph.addDataProvider("myNodes", selectedNodes);
    router.setSelectedNodesDpKey("myNodes");
    // Only bc and ca touch c, so ab has to come through unchanged.
    router.setSphereOfAction(StraightLineEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES);
    router.doLayout(graph);
    assertUnchanged(ab);
    assertStraight(bc, YPoint.ORIGIN, YPoint.ORIGIN);
    assertStraight(ca, YPoint.ORIGIN, YPoint.ORIGIN);
  }

  @Test
  public void testInvalidArgumentsThrow() {
    StraightLineEdgeRouter router = new StraightLineEdgeRouter();
    try {
      // The test expects the value 1 to be refused with IllegalArgumentException, just like the
      // null keys below.
      router.setSphereOfAction((byte) 1);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      router.setSelectedEdgesDpKey(null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      router.setSelectedNodesDpKey(null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
