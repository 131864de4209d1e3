/*
 * Runs RemoveColinearBendsStage on two edges and checks which bends survive: repeated points and
 * points lying inside a straight run are removed. A real turn stays, and so does a point where the
 * path doubles back on itself.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;

public class RemoveColinearBendsStageTest {

  @Test
  public void removesCollinearAndRepeatedBendsButKeepsTurnsAndReversals() {
    LayoutGraph g = new LayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setLocation(b, 185, 85);
    Edge e = g.createEdge(a, b);
    EdgeLayout el = g.getEdgeLayout(e);
    el.addPoint(50, 15);
    el.addPoint(100, 15);
    // Same point as the bend before it, so it is dropped.
    el.addPoint(100, 15);
    // Lies on the vertical run from (100, 15) to (100, 100), so it is no turn and goes.
    el.addPoint(100, 60);
    el.addPoint(100, 100);
    el.addPoint(150, 100);
    Node c = g.createNode();
    g.setLocation(c, 185, 0);
    Edge spike = g.createEdge(a, c);
    g.getEdgeLayout(spike).addPoint(300, 15);

    new RemoveColinearBendsStage().doLayout(g);

    assertEquals(2, el.pointCount());
    assertEquals(new YPoint(100, 15), el.getPoint(0));
    assertEquals(new YPoint(100, 100), el.getPoint(1));
    // the path runs past the target and back: that bend is no straight continuation
    assertEquals(1, g.getEdgeLayout(spike).pointCount());
  }
}
