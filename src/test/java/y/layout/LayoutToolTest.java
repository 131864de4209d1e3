/*
 * Checks the geometry helpers of the layout tool on a drawing rebuilt before every test, so
 * changes made in one test never reach another. Expected values are worked from the node boxes
 * 0..30, 100..130 and 200..230 and from the bends of ab.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;

public class LayoutToolTest {

  private LayoutGraph g;
  private Node a, b, c;
  private Edge ab, bc;

  @Before
  public void setUp() {
    // three 30 x 30 nodes; a - b with a bend below, b - c straight
    g = new LayoutGraph();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    g.setLocation(b, 100, 0);
    g.setLocation(c, 200, 0);
    ab = g.createEdge(a, b);
    bc = g.createEdge(b, c);
    g.getEdgeLayout(ab).addPoint(15, 100);
    g.getEdgeLayout(ab).addPoint(115, 100);
  }

  @Test
  public void testBoundingBox() {
    // An empty node set gives width and height -1 at the origin, while a single node of size zero
    // still gives a real box of size zero.
    assertEquals(new Rectangle2D.Double(0, 0, -1, -1), LayoutTool.getBoundingBox(g, new NodeList().nodes()));
    Node p = g.createNode();
    g.setSize(p, 0, 0);
    g.setLocation(p, 7, 8);
    NodeList nodes = new NodeList();
    nodes.add(p);
    assertEquals(new Rectangle2D.Double(7, 8, 0, 0), LayoutTool.getBoundingBox(g, nodes.nodes()));

    nodes.add(a);
    g.addLabel(ab, new FreeEdgeLabelModel(), null, 10, 10);
    Rectangle2D box = LayoutTool.getBoundingBox(g, nodes.nodes(), new EdgeList(ab).edges(), false);
    // Only the listed nodes count, plus ab's path: a spans 0..30, the bends reach (115, 100), and
    // the target port at b's centre (115, 15) lies inside that area, so b's own box, which reaches
    // x = 130, is left out.
    assertEquals(new Rectangle2D.Double(0, 0, 115, 100), box);
    // the label is centred on the source port (15, 15)
    g.setSourcePointRel(ab, new YPoint(-15, -15));
    box = LayoutTool.getBoundingBox(g, nodes.nodes(), new EdgeList(ab).edges(), true);
    // Moving the source port by (-15, -15) to (0, 0) carries the 10 by 10 label with it, so the
    // label spans -5..5 and the box grows to 120 by 105.
    assertEquals(new Rectangle2D.Double(-5, -5, 120, 105), box);
  }

  @Test
  public void testMoveSubgraphMovesBendsOfInnerEdgesOnly() {
    NodeList nodes = new NodeList();
    nodes.add(a);
    nodes.add(b);
    LayoutTool.moveSubgraph(g, nodes.nodes(), 10, 20);
    assertEquals(110, g.getNodeLayout(b).getX(), 0);
    assertEquals(20, g.getNodeLayout(b).getY(), 0);
    // Both ends of ab are in the moved set, so its bends move too; c is not in the set and stays
    // where it was.
    assertEquals(new YPoint(25, 120), g.getEdgeLayout(ab).getPoint(0));
    assertEquals(200, g.getNodeLayout(c).getX(), 0);
  }

  @Test
  public void testResetAndReversePaths() {
    g.setSourcePointRel(ab, new YPoint(0, 15));
    g.setTargetPointRel(ab, new YPoint(1, 15));
    LayoutTool.reverseEdgeLayout(g.getEdgeLayout(ab));
    assertEquals(new YPoint(1, 15), g.getSourcePointRel(ab));
    assertEquals(new YPoint(0, 15), g.getTargetPointRel(ab));
    // Reversing swaps the two port offsets and the order of the bends, so (115, 100) now comes
    // first.
    assertEquals(new YPoint(115, 100), g.getEdgeLayout(ab).getPoint(0));

    LayoutTool.resetPath(g, ab, false);
    assertEquals(0, g.getEdgeLayout(ab).pointCount());
    // Passing false removes the bends but keeps the ports; the two-argument form also puts both
    // ports back at the node centres.
    assertEquals(new YPoint(1, 15), g.getSourcePointRel(ab));
    LayoutTool.resetPath(g, ab);
    assertEquals(YPoint.ORIGIN, g.getSourcePointRel(ab));
    assertEquals(YPoint.ORIGIN, g.getTargetPointRel(ab));
  }

  @Test
  public void testClippingAndIntersection() {
    // the path (15,15) (15,100) (115,100) (115,15) cut at the node boxes
    assertPoints(new double[] {15, 30, 15, 100, 115, 100, 115, 30}, LayoutTool.getEdgeClippedOnBB(g, ab).toArray());
    // b's right side at x = 130 and c's left side at x = 200 cut the straight line.
    assertPoints(new double[] {130, 15, 200, 15}, LayoutTool.getEdgeClippedOnBB(g, bc).toArray());
    // overlapping nodes leave nothing between the boxes
    g.setLocation(c, 110, 0);
    // b spans 100..130 and the moved c spans 110..140, so the boxes overlap.
    assertEquals(0, LayoutTool.getEdgeClippedOnBB(g, bc).length());

    // The first rectangle spans y 90..110 and crosses the bottom segment at y = 100; the second
    // covers x 50..60 and y 40..60, where no segment runs.
    assertTrue(LayoutTool.pathIntersectsRect(g, ab, new Rectangle2D.Double(50, 90, 10, 20)));
    assertFalse(LayoutTool.pathIntersectsRect(g, ab, new Rectangle2D.Double(50, 40, 10, 20)));
  }

  @Test
  public void testAutoFlipBox() {
    OrientedRectangle box = new OrientedRectangle(0, 0, 20, 10, 0, 1);
    YPoint centre = box.getCenter();
    // The up vector (0, 1) points to larger y, so the box is upside down; it is turned over about
    // its centre, and a second call finds it upright and returns false.
    assertTrue(LayoutTool.autoFlipBox(box));
    assertEquals(-1, box.getUpY(), 0);
    assertPoints(new double[] {centre.x, centre.y}, new YPoint[] {box.getCenter()});
    assertFalse(LayoutTool.autoFlipBox(box));
  }

  private static void assertPoints(double[] expected, YPoint[] actual) {
    assertEquals(expected.length / 2, actual.length);
    for (int i = 0; i < actual.length; i++) {
      assertEquals(expected[2 * i], actual[i].x, 1e-9);
      assertEquals(expected[2 * i + 1], actual[i].y, 1e-9);
    }
  }
}
