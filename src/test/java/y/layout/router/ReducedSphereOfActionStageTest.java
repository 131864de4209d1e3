/*
 * Checks ReducedSphereOfActionStage wrapped around an OrthogonalEdgeRouter whose core is Recorder.
 * The recorder captures the node boxes the core layouter is given, which shows how the stage cuts
 * the graph down to the area around the selection and frames that area with four thin nodes. The
 * tests then check that the full graph is restored with only the routed edges changed, that the
 * stage does not cut below its activation threshold or for ROUTE_ALL_EDGES, and that it requires
 * an OrthogonalEdgeRouter in its core chain.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.Layouter;

public class ReducedSphereOfActionStageTest
{
  /** Records the node boxes of the graph it is given. */
  static class Recorder implements Layouter
  {
    /**
     * Box strings from box(), in node-cursor order; null until the first doLayout call, which
     * replaces the list.
     */
    List boxes;

    public boolean canLayout(LayoutGraph graph)
    {
      return true;
    }

    public void doLayout(LayoutGraph graph)
    {
      boxes = new ArrayList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        boxes.add(box(graph.getRectangle(nc.node())));
      }
    }
  }

  static String box(YRectangle r)
  {
    // The text form lets the assertions compare boxes with equals.
    return r.x + "," + r.y + " " + r.width + "x" + r.height;
  }

  @Test
  public void routerSeesOnlyThePartAroundTheSelection()
  {
    // a row of nodes 100 apart, each joined to the next; the edge 0->1 is selected
    LayoutGraph g = new LayoutGraph();
    Node[] v = new Node[8];
    Edge[] e = new Edge[7];
    for (int i = 0; i < v.length; i++) {
      v[i] = OrthogonalEdgeRouterTest.node(g, i * 100, 0, 30, 30);
      if (i > 0) {
        e[i - 1] = g.createEdge(v[i - 1], v[i]);
      }
    }
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(e[0], true);
    g.addDataProvider(Layouter.SELECTED_EDGES, selected);
    List[] before = new List[e.length];
    for (int i = 0; i < e.length; i++) {
      // Each edge gets one bend below the row at y 40, so a re-routed edge shows a different path.
      g.getEdgeLayout(e[i]).addPoint(i * 100 + 65, 40);
      before[i] = Arrays.asList(g.getPath(e[i]).toArray());
    }

    Recorder recorder = new Recorder();
    // The router wraps the recorder, so the recorder sees whatever part of the graph the stage
    // left in place.
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(recorder);
    router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    router.setMinimumDistance(20);
    ReducedSphereOfActionStage stage = new ReducedSphereOfActionStage(router);
    // Eight nodes and seven edges make 15 elements; a threshold of 15 lets the stage act, while
    // the 16 set further down does not.
    stage.setActivationThreshold(15);
    stage.doLayout(g);

    // the selection box (0,0)-(130,30) grows by 100 on each side: nodes 0 to 2 stay, node 3 stays
    // as the end of the kept edge 2->3, and the frame of four 10 thick nodes surrounds the box
    List boxes = recorder.boxes;
    // The four kept nodes plus the four frame nodes.
    assertEquals(8, boxes.size());
    for (int i = 0; i < 4; i++) {
      assertEquals(box(g.getRectangle(v[i])), boxes.get(i));
    }
    // The box grown by 100 is (-100,-100)-(230,130), and each frame node lies 10 thick just
    // outside it. The left one therefore covers x -110..-100 and y -110..140, a height of 250.
    assertEquals(box(new YRectangle(-110, -110, 10, 250)), boxes.get(4));
    assertEquals(box(new YRectangle(230, -110, 10, 250)), boxes.get(5));
    assertEquals(box(new YRectangle(-110, -110, 350, 10)), boxes.get(6));
    assertEquals(box(new YRectangle(-110, 130, 350, 10)), boxes.get(7));

    // afterwards the graph is whole, the selected edge re-routed and every other edge as it was
    assertEquals(8, g.N());
    assertEquals(7, g.E());
    // Only the selected edge gets a new path, and it keeps the minimum distance of 20 from the
    // other nodes.
    assertFalse(before[0].equals(Arrays.asList(g.getPath(e[0]).toArray())));
    OrthogonalEdgeRouterTest.assertRouted(g, e[0], 20);
    for (int i = 1; i < e.length; i++) {
      // The whole point list is compared, ports and bend included.
      assertEquals(before[i], Arrays.asList(g.getPath(e[i]).toArray()));
    }

    // at sphere 0 or below the threshold the router sees the whole graph
    router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_ALL_EDGES);
    for (int k = 0; k < 2; k++) {
      // Cleared so that if the recorder were not called, the check below would fail on null
      // instead of passing on old boxes.
      recorder.boxes = null;
      stage.doLayout(g);
      assertEquals(8, recorder.boxes.size());
      // Node 7 was cut away in the reduced run, so its box at index 7 shows that the whole graph
      // was passed.
      assertEquals(box(g.getRectangle(v[7])), recorder.boxes.get(7));
      // Second round: the selected-edges sphere again, but the threshold of 16 now exceeds the 15
      // elements, so the stage must not reduce.
      router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
      stage.setActivationThreshold(16);
    }
  }

  @Test
  public void edgesAtSelectedNodesSpanTheirNeighbours()
  {
    LayoutGraph g = new LayoutGraph();
    Node[] v = new Node[8];
    for (int i = 0; i < v.length; i++) {
      v[i] = OrthogonalEdgeRouterTest.node(g, i * 100, 0, 30, 30);
    }
    // node 4 is selected; its neighbour 6 widens the box, the far node 0 and its edge are hidden
    g.createEdge(v[4], v[6]);
    // Nodes 0 and 1 and their edge lie far left of node 4, outside the grown box that starts at x
    // 350.
    g.createEdge(v[0], v[1]);
    NodeMap selected = g.createNodeMap();
    selected.setBool(v[4], true);
    g.addDataProvider(Layouter.SELECTED_NODES, selected);
    Recorder recorder = new Recorder();
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(recorder);
    router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES);
    ReducedSphereOfActionStage stage = new ReducedSphereOfActionStage(router);
    // Eight nodes and two edges make 10, equal to the threshold, so the stage acts.
    stage.setActivationThreshold(10);
    stage.doLayout(g);
    // box (400,0)-(630,30) grown by 50: nodes 4 to 6 and the frame
    assertEquals(7, recorder.boxes.size());
    assertEquals(box(g.getRectangle(v[4])), recorder.boxes.get(0));
    // The top frame node lies just above the box grown by 50, (350,-50)-(680,80): y -60..-50 and x
    // 340..690.
    assertEquals(box(new YRectangle(340, -60, 350, 10)), recorder.boxes.get(5));
    assertEquals(8, g.N());
    // The hidden nodes and their edge are back, and the graph still has exactly its two edges.
    assertEquals(2, g.E());
  }

  @Test
  public void coreChainWithoutOrthogonalEdgeRouterFails()
  {
    LayoutGraph g = new LayoutGraph();
    // Neither a lone StraightLineEdgeRouter nor one wrapping another layouter contains an
    // OrthogonalEdgeRouter, so the stage must reject both.
    Layouter[] cores = {new StraightLineEdgeRouter(), new StraightLineEdgeRouter(new Recorder())};
    for (int i = 0; i < cores.length; i++) {
      try {
        new ReducedSphereOfActionStage(cores[i]).doLayout(g);
        fail();
      } catch (IllegalStateException ex) {
        assertEquals("No OrthogonalEdgeRouter in coreLayouter", ex.getMessage());
      }
    }
  }
}
