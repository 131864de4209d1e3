/*
 * Checks that the stage runs its core and then shifts the whole drawing so that a chosen point of
 * the fixed nodes' box returns to where it was. That point is the box centre by default or a
 * corner chosen by policy, and edges and labels can optionally be added to the box. Each expected
 * position is worked out from that point's place before and after the core.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;

public class FixNodeLayoutStageTest {

  private LayoutGraph graph;
  private Node a, b;
  private Edge e;
  private NodeMap fixed;

  /** A core that scales the drawing: every node corner and bend (x, y) goes to (2x + 10, 2y + 10). */
  private final Layouter scaling = new Layouter() {
    public boolean canLayout(LayoutGraph g) {
      return true;
    }

    // Reads the field e at run time, so it scales the bend of whichever edge the latest setUp
    // made; node sizes stay 30 by 30.
    public void doLayout(LayoutGraph g) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        NodeLayout nl = g.getNodeLayout(nc.node());
        nl.setLocation(2 * nl.getX() + 10, 2 * nl.getY() + 10);
      }
      EdgeLayout el = g.getEdgeLayout(e);
      for (int i = 0; i < el.pointCount(); i++) {
        el.setPoint(i, 2 * el.getPoint(i).x + 10, 2 * el.getPoint(i).y + 10);
      }
    }
  };

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    a = graph.createNode();
    b = graph.createNode();
    graph.setLocation(a, 0, 0);
    graph.setSize(a, 30, 30);
    graph.setLocation(b, 100, 0);
    graph.setSize(b, 30, 30);
    e = graph.createEdge(a, b);
    graph.getEdgeLayout(e).addPoint(65, -50);
    fixed = graph.createNodeMap();
    graph.addDataProvider(FixNodeLayoutStage.FIXED_NODE_DPKEY, fixed);
  }

  private void assertLocation(Node n, double x, double y) {
    assertEquals(x, graph.getNodeLayout(n).getX(), 1e-9);
    assertEquals(y, graph.getNodeLayout(n).getY(), 1e-9);
  }

  @Test
  public void testFixedNodeCentreStaysAndWholeDrawingMoves() {
    fixed.setBool(b, true);
    FixNodeLayoutStage stage = new FixNodeLayoutStage(scaling);
    stage.doLayout(graph);
    // b's centre (115, 15) went to (225, 25) and was moved back by (-110, -10)
    assertLocation(b, 100, 0);
    // Under the core, a goes to (10, 10) and the bend (65, -50) goes to (140, -90); both are then
    // shifted by the same (-110, -10).
    assertLocation(a, -100, 0);
    assertEquals(new YPoint(30, -100), graph.getEdgeLayout(e).getPoint(0));
  }

  @Test
  public void testCornerPolicyAndIncludedEdges() {
    fixed.setBool(a, true);
    fixed.setBool(b, true);
    FixNodeLayoutStage stage = new FixNodeLayoutStage();
    stage.setCoreLayouter(scaling);
    stage.setFixPointPolicy(FixNodeLayoutStage.FIX_POINT_POLICY_UPPER_RIGHT);
    // nodes only: upper right (130, 0) went to (240, 10)
    stage.doLayout(graph);
    // Shift (130, 0) - (240, 10) = (-110, -10) takes b from (210, 10) back to (100, 0).
    assertLocation(b, 100, 0);

    // the edge has both ends fixed, so its bend is part of the box: (130, -50) went to (240, -90)
    setUp();
    fixed.setBool(a, true);
    fixed.setBool(b, true);
    stage.setIncludingEdges(true);
    stage.doLayout(graph);
    // Shift (130, -50) - (240, -90) = (-110, 40) takes b from (210, 10) to (100, 50).
    assertLocation(b, 100, 50);

    // LOWER_LEFT: (0, 30) went to (10, 40)
    setUp();
    fixed.setBool(a, true);
    fixed.setBool(b, true);
    stage.setFixPointPolicy(FixNodeLayoutStage.FIX_POINT_POLICY_LOWER_LEFT);
    stage.doLayout(graph);
    // Edges are still included, but the bend lies above the nodes and does not change this corner;
    // the shift (-10, -10) takes a from (10, 10) back to (0, 0).
    assertLocation(a, 0, 0);
  }

  @Test
  public void testIncludedLabels() {
    fixed.setBool(a, true);
    final NodeLabelLayout label = graph.addLabel(a, new FreeNodeLabelModel(), new YPoint(0, -40), 20, 10);
    // the core moves a by (100, 100) and puts its label below it
    Layouter core = new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        g.setLocation(a, 100, 100);
        label.setModelParameter(new YPoint(0, 40));
      }
    };
    FixNodeLayoutStage stage = new FixNodeLayoutStage(core);
    stage.setFixPointPolicy(FixNodeLayoutStage.FIX_POINT_POLICY_UPPER_LEFT);
    stage.doLayout(graph);
    // Only a's corner counts here, so the shift exactly undoes the core's move.
    assertLocation(a, 0, 0);

    // Restores the starting drawing, since the core left the label parameter at (0, 40).
    graph.setLocation(a, 0, 0);
    label.setModelParameter(new YPoint(0, -40));
    stage.setIncludingLabels(true);
    stage.doLayout(graph);
    // upper left of node and label: (0, -30) before, (100, 100) after
    assertLocation(a, 0, -30);
  }

  @Test
  public void testInvalidPolicyIsRejected() {
    FixNodeLayoutStage stage = new FixNodeLayoutStage();
    stage.setFixPointPolicy(FixNodeLayoutStage.FIX_POINT_POLICY_LOWER_RIGHT);
    try {
      stage.setFixPointPolicy((byte) 6);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    // A rejected value leaves the earlier policy in place.
    assertEquals(FixNodeLayoutStage.FIX_POINT_POLICY_LOWER_RIGHT, stage.getFixPointPolicy());
  }

  @Test
  public void testWithoutFixedNodesOnlyTheCoreRuns() {
    // a provider that marks no node
    new FixNodeLayoutStage(scaling).doLayout(graph);
    assertLocation(b, 210, 10);
    // no provider at all
    graph.removeDataProvider(FixNodeLayoutStage.FIXED_NODE_DPKEY);
    new FixNodeLayoutStage(scaling).doLayout(graph);
    // The second run starts from the first result (210, 10).
    assertLocation(b, 430, 30);
  }
}
