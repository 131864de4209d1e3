/*
 * Checks the polyline edge router's parts and its end-to-end results with independent JUnit tests
 * that share no state. The tests cover interval arithmetic on one-dimensional ranges, the split of
 * a node box and one extra obstacle into partition cells with symmetric neighbour links, and the
 * ordering rules of the entrance queue used by the path search. Two tests then run EdgeRouter on
 * small graphs. One shows that changed penalties switch a route between a detour and a straight
 * line, and the other shows that a zero time limit yields a fixed orthogonal route.
 */
package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

import org.junit.Test;

public class PolylineRulesTest
{
  @Test
  public void intervalsOrderTheirBoundsAndMeasureGaps()
  {
    // The bounds come in reversed, so the min is 1 and the max is 5. getClosest clamps to the
    // range: 3 stays 3 and 9 becomes 5, and distanceTo(9) is 9 - 5 = 4.
    Interval i = new Interval(5, 1);
    assertEquals(1, i.getMin(), 0);
    assertEquals(5, i.getMax(), 0);
    assertEquals(3, i.getClosest(3), 0);
    assertEquals(5, i.getClosest(9), 0);
    assertEquals(4, i.distanceTo(9), 0);
    Interval far = new Interval(8, 12);
    // The gap between 5 and 8 is 3. The interval [5, 6], which touches at 5, has distance 0.
    assertEquals(3, i.distanceTo(far), 0);
    assertEquals(0, i.distanceTo(new Interval(5, 6)), 0);
    // Disjoint ranges have no intersection. The bridge is the gap [5, 8], and the union spans both
    // ranges, [1, 12].
    assertNull(Interval.calculateIntersection(i, far));
    assertEquals(new Interval(5, 8), Interval.calculateBridge(i, far));
    assertEquals(new Interval(1, 12), Interval.calculateUnion(i, far));
    assertTrue(new Interval(2, 3).coveredBy(i));
    assertFalse(far.coveredBy(i));
    // With tolerance 0, sharing only the endpoint 5 does not count as intersecting.
    assertFalse(i.intersects(new Interval(5, 6), 0));
    // The intersection of [1, 5] and [0, 7] is a new [1, 5]. It is found in a set that holds a
    // separately built [1, 5], so equals and hashCode go by the bounds.
    HashSet set = new HashSet();
    set.add(new Interval(1, 5));
    assertTrue(set.contains(Interval.calculateIntersection(i, new Interval(0, 7))));
    // oriented intervals compare ranges only
    assertTrue(new OrthogonalInterval(2, 3, 100, true).coveredBy(new OrthogonalInterval(i, 0, true)));
  }

  @Test
  public void partitionCellsLieInsideOrOutsideEachObstacleAndNeighboursShareBorders()
  {
    // The node covers x 0 to 40 and y 0 to 20. The extra obstacle covers x 30 to 80 and y 10 to
    // 60, so the two overlap in x 30 to 40, y 10 to 20.
    LayoutGraph g = new LayoutGraph();
    Node n = g.createNode();
    g.setSize(n, 40, 20);
    g.setLocation(n, 0, 0);
    final List events = new ArrayList();
    // The adapter adds the second obstacle while the partition is prepared. It records every cell
    // that gets subdivided and requires each finalized cell to carry a state.
    GraphPartitionExtensionAdapter recorder = new GraphPartitionExtensionAdapter() {
      public void preparePartition(PathSearchConfiguration conf, GraphPartition gp) {
        super.preparePartition(conf, gp);
        gp.createObstacle(new YRectangle(30, 10, 50, 50), "o");
      }
      public void onCellSubdivided(PartitionCell cell, List newCells) {
        events.add(cell);
      }
      public void onCellFinalized(PartitionCell cell) {
        assertTrue(cell.getState() != null);
      }
    };
    List extensions = new ArrayList();
    extensions.add(new ObstacleLayoutExtension());
    extensions.add(recorder);
    GraphPartition gp = new GraphPartition(extensions);
    // The root box is the obstacles' union (x 0 to 80, y 0 to 60) grown by 10 on each side. That
    // gives x -10 to 90 and y -10 to 70, which is the 100 x 80 area checked below.
    gp.initialize(new PathSearchConfiguration(g, null, new EdgeRouter()), g.getRectangle(n), 10, 5, null);

    List cells = gp.getCells();
    YRectangle[] obstacles = {new YRectangle(0, 0, 40, 20), new YRectangle(30, 10, 50, 50)};
    double area = 0;
    for (Iterator it = cells.iterator(); it.hasNext();) {
      PartitionCell c = (PartitionCell) it.next();
      area += c.getWidth() * c.getHeight();
      // A cell that was subdivided must not remain among the final cells.
      assertFalse(events.contains(c));
      // inside != apart fails exactly when a cell straddles an obstacle border, so every cell must
      // lie wholly inside or wholly outside each obstacle.
      for (int k = 0; k < 2; k++) {
        YRectangle o = obstacles[k];
        boolean inside = o.x <= c.getMinX() && o.y <= c.getMinY()
            && o.x + o.width >= c.getMaxX() && o.y + o.height >= c.getMaxY();
        boolean apart = o.x >= c.getMaxX() || o.x + o.width <= c.getMinX()
            || o.y >= c.getMaxY() || o.y + o.height <= c.getMinY();
        assertTrue(c.getBounds() + " / " + o, inside != apart);
      }
      // A cell lists the node exactly when it lies within the node's box, x 0 to 40 and y 0 to 20.
      assertEquals(c.getMaxX() <= 40 && c.getMaxY() <= 20 && c.getMinX() >= 0 && c.getMinY() >= 0,
          gp.getNodes(c).contains(n));
      // Neighbourhood must be symmetric, and neighbours must share a border of positive length. A
      // vertical shared border must mean the path enters horizontally, and a horizontal one
      // vertically.
      for (Iterator nit = gp.getNeighbors(c).iterator(); nit.hasNext();) {
        PartitionCell m = (PartitionCell) nit.next();
        assertTrue(gp.getNeighbors(m).contains(c));
        OrthogonalInterval common = PathSearch.getCommonInterval(c, m);
        assertTrue(common.getSize() > 0);
        assertEquals(PathSearch.getEnterDirection(new CellEntrance(c), m).isHorizontal(), common.isVertical());
      }
    }
    // the cells cover the root box (the obstacles grown by 10) without overlap
    assertEquals(100 * 80, area, 1e-6);
    // This count holds when every split turns one cell into two: starting from the root cell, k
    // splits leave k + 1 cells.
    assertEquals(cells.size() - 1, events.size());
  }

  @Test
  public void queuePollsTheLowestKeyAndTheNewestOfEqualKeys()
  {
    // The entrances need no cell just to be queued.
    EntranceQueue q = new EntranceQueue();
    CellEntrance[] e = new CellEntrance[5];
    double[] keys = {3, 1, 2, 1, 5};
    for (int i = 0; i < e.length; i++) {
      e[i] = new CellEntrance((PartitionCell) null);
      q.insert(e[i], keys[i]);
    }
    // Trace: e4 drops to key 0.5 and e2 (key 2) leaves the queue. The polls then give e4 (0.5),
    // then e3 before e1 (both key 1, e3 inserted later), then e0 (3).
    q.update(e[4], 0.5);
    q.remove(e[2]);
    assertSame(e[4], q.poll());
    assertSame(e[3], q.poll());
    assertSame(e[1], q.poll());
    assertSame(e[0], q.poll());
    assertTrue(q.isEmpty());
    assertFalse(q.contains(e[2]));
  }

  @Test
  public void penaltiesDecideBetweenCrossingAndDetour()
  {
    // Run k = 0 keeps the default penalties. Run k = 1 zeroes the node-crossing penalty and the
    // node-distance penalty.
    for (int k = 0; k < 2; k++) {
      LayoutGraph g = new LayoutGraph();
      Node a = EdgeRouterTest.node(g, 0, 0, 30, 30);
      Node b = EdgeRouterTest.node(g, 300, 0, 30, 30);
      // The third node lies between a and b, across the straight line joining them.
      EdgeRouterTest.node(g, 130, -40, 60, 110);
      Edge e = g.createEdge(a, b);
      EdgeRouter router = new EdgeRouter();
      if (k == 1) {
        PenaltySettings ps = router.getDefaultEdgeLayoutDescriptor().getPenaltySettings();
        ps.setNodeCrossingPenalty(0);
        ps.setMinimalNodeToEdgeDistancePenalty(0);
      }
      router.doLayout(g);
      YPoint[] p = g.getPath(e).toArray();
      // with the default penalties the edge goes around the middle node, without them straight through
      assertEquals(k == 0 ? 4 : 2, p.length);
    }
  }

  @Test
  public void edgesOutOfTimeGetASimpleOrthogonalRoute()
  {
    LayoutGraph g = new LayoutGraph();
    Node a = EdgeRouterTest.node(g, 0, 0, 30, 30);
    Node b = EdgeRouterTest.node(g, 100, 100, 30, 30);
    Edge e = g.createEdge(a, b);
    EdgeRouter router = new EdgeRouter();
    // A zero maximum duration leaves no time to search. The expected route leaves a's right side
    // at its center height 15, turns at b's center x 115 and enters b's top at y 100.
    router.setMaximumDuration(0);
    router.doLayout(g);
    YPoint[] p = g.getPath(e).toArray();
    assertEquals(3, p.length);
    double[] expected = {30, 15, 115, 15, 115, 100};
    for (int i = 0; i < 3; i++) {
      assertEquals(expected[2 * i], p[i].x, 0);
      assertEquals(expected[2 * i + 1], p[i].y, 0);
    }
  }
}
