/*
 * Checks that the orientation stage hands its core a graph in a top to bottom frame and maps the
 * core's result into the chosen orientation, mirrored or not. The stub core records the node width
 * it sees and the orientation data. It then draws a's centre at the origin and b's centre at (10,
 * 100), with a bend halfway between. Each of the eight cases is compared with b's expected centre,
 * along with the bend, sizes, target port and removal of the data provider.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;

public class OrientationLayouterTest {

  /** b's centre in the final frame for orientations 0..3, unmirrored and mirrored. */
  private static final double[][] EXPECTED_B = {
      {10, 100}, {-10, 100},
      {100, -10}, {100, 10},
      {-10, -100}, {10, -100},
      {-100, 10}, {-100, -10}};

  /**
   * Index o holds the mask the test sets to mirror orientation o; 0 is used for the unmirrored
   * runs.
   */
  private static final int[] MIRROR_BITS = {1, 8, 4, 2};

  @Test
  public void turnsTopToBottomCoreResultToEachOrientationAndMirror() {
    for (int o = 0; o < 4; o++) {
      for (int m = 0; m < 2; m++) {
        final LayoutGraph g = new LayoutGraph();
        final Node a = g.createNode();
        final Node b = g.createNode();
        final Edge e = g.createEdge(a, b);
        g.setSize(a, 40, 20);
        g.setSize(b, 40, 20);
        final byte orientation = (byte) o;
        final boolean mirrored = m == 1;
        final double[] seen = new double[3];
        OrientationLayouter ol = new OrientationLayouter(orientation);
        ol.setMirrorMask(mirrored ? MIRROR_BITS[o] : 0);
        ol.setCoreLayouter(new Layouter() {
          public boolean canLayout(LayoutGraph graph) {
            return true;
          }
          public void doLayout(LayoutGraph graph) {
            // the core lays out from top to bottom: b below a
            seen[0] = graph.getNodeLayout(a).getWidth();
            DataProvider dp = graph.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY);
            // The provider answers for the graph object itself: getInt gives the orientation and
            // getBool whether it is mirrored.
            seen[1] = dp.getInt(graph);
            seen[2] = dp.getBool(graph) ? 1 : 0;
            // Nodes are placed using the size the core sees, which is turned for odd orientations,
            // so a's centre lands exactly on the origin either way.
            graph.setLocation(a, -graph.getNodeLayout(a).getWidth() / 2, -graph.getNodeLayout(a).getHeight() / 2);
            graph.setLocation(b, 10 - graph.getNodeLayout(b).getWidth() / 2, 100 - graph.getNodeLayout(b).getHeight() / 2);
            YList path = new YList();
            path.add(new YPoint(0, 0));
            path.add(new YPoint(5, 50));
            path.add(new YPoint(10, 100));
            graph.setPath(e, path);
          }
        });
        ol.doLayout(g);

        String c = "o=" + o + " m=" + m;
        // For odd orientations the core sees width and height swapped, so the width is 20 instead
        // of 40.
        assertEquals(c, o % 2 == 0 ? 40 : 20, seen[0], 0);
        assertEquals(c, o, seen[1], 0);
        assertEquals(c, m, seen[2], 0);
        // Row 2o + m; unmirrored rows turn (10, 100) by (x, y) to (y, -x) once per step, giving
        // (100, -10), (-10, -100) and (-100, 10), while mirrored rows first flip the sign of the
        // core's x.
        double[] xb = EXPECTED_B[2 * o + m];
        assertEquals(c, xb[0], g.getCenterX(b), 1e-9);
        assertEquals(c, xb[1], g.getCenterY(b), 1e-9);
        assertEquals(c, 0, g.getCenterX(a), 1e-9);
        assertEquals(c, 40, g.getNodeLayout(b).getWidth(), 0);
        assertEquals(c, 20, g.getNodeLayout(b).getHeight(), 0);
        YPoint bend = g.getEdgeLayout(e).getPoint(0);
        // With a at the origin, the bend stays halfway along and lands at half of b's centre, and
        // the target port stays at b's centre.
        assertEquals(c, xb[0] / 2, bend.x, 1e-9);
        assertEquals(c, xb[1] / 2, bend.y, 1e-9);
        assertEquals(c, 0, g.getTargetPointRel(e).x, 1e-9);
        assertNull(g.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY));
      }
    }
  }

  @Test
  public void roundTripWithIdleCoreKeepsTheDrawing() {
    LayoutGraph g = new LayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setSize(a, 40, 20);
    g.setLocation(a, 3, 7);
    g.setLocation(b, 100, 50);
    g.getEdgeLayout(e).addPoint(60, 17);
    g.setSourcePointRel(e, new YPoint(20, 0));
    OrientationLayouter ol = new OrientationLayouter((byte) 3);
    ol.setMirrorMask(2);
    // No core is set, so the drawing goes into the core frame and straight back, and positions,
    // sizes, bends and ports all come out unchanged.
    ol.doLayout(g);
    assertEquals(3, g.getNodeLayout(a).getX(), 1e-9);
    assertEquals(7, g.getNodeLayout(a).getY(), 1e-9);
    assertEquals(40, g.getNodeLayout(a).getWidth(), 0);
    assertEquals(100, g.getNodeLayout(b).getX(), 1e-9);
    assertEquals(60, g.getEdgeLayout(e).getPoint(0).x, 1e-9);
    assertEquals(17, g.getEdgeLayout(e).getPoint(0).y, 1e-9);
    assertEquals(20, g.getSourcePointRel(e).x, 1e-9);
    // With mask 2, orientation 1 is not mirrored.
    assertFalse(ol.isOrientationMirrored((byte) 1));
  }
}
