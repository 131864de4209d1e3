/*
 * Checks how the layout graph stores edge and label geometry. Paths given to setPath are absolute,
 * with the ports first and last, while the stored ports are offsets from the node centres. Labels
 * keep a model parameter, so their boxes follow the owner node or the source port when either
 * moves.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

public class LayoutGraphTest {

  private static final double EPS = 1e-9;

  @Test
  public void testPathIsAbsoluteAndPortsRelativeToCentres() {
    LayoutGraph g = new LayoutGraph();
    Node s = g.createNode();
    Node t = g.createNode();
    g.setLocation(s, 0, 0);
    g.setLocation(t, 100, 200);
    g.setSize(t, 40, 20);
    Edge e = g.createEdge(s, t);
    YList path = new YList();
    path.add(new YPoint(30, 15));
    path.add(new YPoint(120, 15));
    path.add(new YPoint(120, 200));
    // The first and last points become the ports, and the middle one becomes the only bend.
    g.setPath(e, path);

    // (30, 15) minus s's centre (15, 15) gives (15, 0); (120, 200) minus t's centre (120, 210)
    // gives (0, -10).
    assertEquals(new YPoint(15, 0), g.getSourcePointRel(e));
    assertEquals(new YPoint(0, -10), g.getTargetPointRel(e));
    assertEquals(path, g.getPathList(e));
    assertEquals(3, g.getPath(e).length());

    // reversing changes the topology only
    g.reverseEdge(e);
    assertSame(t, e.source());
    // The offset stays (15, 0), now read against t, and the bend list is not reordered.
    assertEquals(new YPoint(15, 0), g.getSourcePointRel(e));
    assertEquals(new YPoint(120, 15), g.getEdgeLayout(e).getPoint(0));

    YList bends = new YList();
    // An empty list clears all bends.
    g.setPoints(e, bends);
    assertEquals(0, g.getEdgeLayout(e).pointCount());
  }

  @Test
  public void testLabelsFollowOwnerAndParameter() {
    LayoutGraph g = new LayoutGraph();
    Node s = g.createNode();
    Node t = g.createNode();
    g.setLocation(t, 200, 0);
    Edge e = g.createEdge(s, t);

    NodeLabelLayout nl = g.addLabel(s, new FreeNodeLabelModel(), null, 20, 10);
    // A null parameter centres the 20 by 10 label on the 30 by 30 node: (15 - 10, 15 - 5).
    assertBox(new YRectangle(5, 10, 20, 10), nl.getBox());
    g.setLocation(s, 100, 100);
    assertBox(new YRectangle(105, 110, 20, 10), nl.getBox());
    nl.setModelParameter(new YPoint(0, 30));
    // The parameter (0, 30) puts the label centre 30 below the node centre (115, 115), so the box
    // starts at y = 140.
    assertBox(new YRectangle(105, 140, 20, 10), nl.getBox());
    assertSame(s, g.getFeature(nl));
    assertSame(nl, g.getNodeLabelLayout(s)[0]);
    // A node without labels gives an empty array, not null.
    assertEquals(0, g.getNodeLabelLayout(t).length);

    // the free edge label model reproduces any box, turned or not, and moves it with the source port
    FreeEdgeLabelModel model = new FreeEdgeLabelModel();
    OrientedRectangle turned = new OrientedRectangle(150, 50, 30, 10, 1, 0);
    Object param = model.createModelParameter(turned, g.getEdgeLayout(e), g.getNodeLayout(s), g.getNodeLayout(t));
    EdgeLabelLayout el = g.addLabel(e, model, param, 30, 10);
    OrientedRectangle box = el.getOrientedBox();
    assertEquals(150, box.getAnchorX(), EPS);
    assertEquals(50, box.getAnchorY(), EPS);
    assertEquals(1, box.getUpX(), EPS);
    assertSame(e, g.getFeature(el));
    g.setSourcePointRel(e, new YPoint(10, 0));
    // The source port moves from (15, 15) to (25, 15), and the anchor moves by the same 10.
    assertEquals(160, el.getOrientedBox().getAnchorX(), EPS);
  }

  private static void assertBox(YRectangle expected, YRectangle actual) {
    assertEquals(expected.x, actual.x, EPS);
    assertEquals(expected.y, actual.y, EPS);
    assertEquals(expected.width, actual.width, EPS);
    assertEquals(expected.height, actual.height, EPS);
  }
}
