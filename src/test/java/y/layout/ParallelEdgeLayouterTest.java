/*
 * Checks the stage that lets its core route one edge of each bundle of parallel edges and then
 * draws the others beside it at fixed or adaptive distances. Scope and leading-edge data decide
 * which edges form a bundle and which one the core sees. Directed mode leaves an opposite edge out
 * of the bundle, and joined ends bring the lanes back to the ports.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.util.Maps;

public class ParallelEdgeLayouterTest {

  private LayoutGraph graph;
  private Node a;
  private Node b;

  /** a at (0,0) and b at (200,0), both 30x30; edges have their ports at the centres. */
  private void twoNodes() {
    graph = new LayoutGraph();
    a = graph.createNode();
    b = graph.createNode();
    graph.setLocation(b, 200, 0);
  }

  private static void assertPath(LayoutGraph g, Edge e, double[] xy) {
    YList path = g.getPathList(e);
    assertEquals(xy.length / 2, path.size());
    for (int i = 0; i < path.size(); i++) {
      YPoint p = (YPoint) path.get(i);
      assertEquals("x" + i, xy[2 * i], p.x, 1e-9);
      assertEquals("y" + i, xy[2 * i + 1], p.y, 1e-9);
    }
  }

  @Test
  public void spreadsBundleAroundLeadingEdgeOnlyInScope() {
    twoNodes();
    Edge e1 = graph.createEdge(a, b);
    final Edge leader = graph.createEdge(a, b);
    Edge back = graph.createEdge(b, a);
    Edge outOfScope = graph.createEdge(a, b);
    graph.getEdgeLayout(outOfScope).addPoint(100, 100);
    EdgeMap scope = Maps.createHashedEdgeMap();
    scope.setBool(e1, true);
    scope.setBool(leader, true);
    scope.setBool(back, true);
    graph.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, scope);
    EdgeMap leading = Maps.createHashedEdgeMap();
    leading.setBool(leader, true);
    graph.addDataProvider(ParallelEdgeLayouter.LEADING_EDGE_DPKEY, leading);

    final int[] edgesSeen = new int[1];
    ParallelEdgeLayouter pel = new ParallelEdgeLayouter();
    pel.setLeadingEdgeAdjustmentEnabled(false);
    pel.setUsingAdaptiveLineDistances(false);
    pel.setLineDistance(8);
    pel.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }
      public void doLayout(LayoutGraph g) {
        edgesSeen[0] = g.edgeCount();
        g.getEdgeLayout(leader).addPoint(100, 15);
      }
    });
    pel.doLayout(graph);

    // The core sees only the leader and the edge outside the scope; e1 and back are left out of
    // its graph.
    assertEquals(2, edgesSeen[0]);
    assertPath(graph, leader, new double[]{15, 15, 100, 15, 215, 15});
    // e1 copies the leader's path, ports included, one line distance of 8 lower.
    assertPath(graph, e1, new double[]{15, 23, 100, 23, 215, 23});
    // the reversed edge lies on the other side and keeps its direction
    assertPath(graph, back, new double[]{215, 7, 100, 7, 15, 7});
    // An edge outside the scope keeps its own bend.
    assertPath(graph, outOfScope, new double[]{15, 15, 100, 100, 215, 15});
  }

  @Test
  public void directedModeJoinedEndsAndAdaptiveDistance() {
    twoNodes();
    Edge e1 = graph.createEdge(a, b);
    Edge e2 = graph.createEdge(a, b);
    Edge back = graph.createEdge(b, a);
    ParallelEdgeLayouter pel = new ParallelEdgeLayouter();
    pel.setDirectedModeEnabled(true);
    pel.setJoinEndsEnabled(true);
    // e2 leaves and rejoins the ports 20 away from them, at x = 15 + 20 = 35 and x = 215 - 20 =
    // 195.
    pel.setAbsJoinEndDistance(20);
    pel.setLeadingEdgeAdjustmentEnabled(false);
    // the lanes of the leader and e2 (three lanes wide around the leader) fit a 30 high node when
    // 10 apart; 16 apart they would not, and the distance shrinks to 30 / 3
    for (int d = 10; d <= 16; d += 6) {
      pel.setLineDistance(d);
      // The graph is reused, so the second run starts from the first run's drawing and must still
      // reach the same paths.
      pel.doLayout(graph);
      assertPath(graph, e1, new double[]{15, 15, 215, 15});
      assertPath(graph, e2, new double[]{15, 15, 35, 15, 35, 25, 195, 25, 195, 15, 215, 15});
      // In directed mode the edge from b to a is not bundled with the others and stays straight.
      assertPath(graph, back, new double[]{215, 15, 15, 15});
    }
  }

  @Test
  public void leadingEdgeAdjustmentCentresTheBundleOnTheOldPath() {
    twoNodes();
    Edge e1 = graph.createEdge(a, b);
    Edge e2 = graph.createEdge(a, b);
    ParallelEdgeLayouter pel = new ParallelEdgeLayouter();
    pel.setUsingAdaptiveLineDistances(false);
    pel.doLayout(graph);
    assertPath(graph, e1, new double[]{15, 10, 215, 10});
    // With the adjustment left at its default, the two lanes sit symmetrically about the old line
    // y = 15, at 15 - 5 and 15 + 5, which puts them 10 apart.
    assertPath(graph, e2, new double[]{15, 20, 215, 20});
  }
}
