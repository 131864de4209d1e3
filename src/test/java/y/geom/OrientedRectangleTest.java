/*
 * Checks OrientedRectangle, a box of given width and height anchored at one corner and turned by
 * its up vector. The tests cover the corner order from calcPoints, the center, the bounding box
 * and moving the center. They also cover containment and intersection within a tolerance, and the
 * point where a segment leaves the box. Points are compared within 1e-9.
 */
package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrientedRectangleTest {
  private static void assertPoint(double x, double y, YPoint p) {
    assertEquals(x, p.x, 1e-9);
    assertEquals(y, p.y, 1e-9);
  }

  private static void assertRect(double x, double y, double w, double h, YRectangle r) {
    assertEquals(x, r.x, 1e-9);
    assertEquals(y, r.y, 1e-9);
    assertEquals(w, r.width, 1e-9);
    assertEquals(h, r.height, 1e-9);
  }

  @Test
  public void uprightBoxHangsAboveItsAnchor() {
    // Anchor (10, 20), size 30 x 10, up (0, -1): the box extends up to y = 10, and calcPoints
    // lists anchor, top-left, top-right, bottom-right.
    OrientedRectangle r = new OrientedRectangle(10, 20, 30, 10, 0, -1);
    YPoint[] p = OrientedRectangle.calcPoints(r);
    assertPoint(10, 20, p[0]);
    assertPoint(10, 10, p[1]);
    assertPoint(40, 10, p[2]);
    assertPoint(40, 20, p[3]);
    assertPoint(25, 15, r.getCenter());
    assertRect(10, 10, 30, 10, r.getBoundingBox());
  }

  @Test
  public void rotatedBoxCornersAndBoundingBox() {
    // an up vector of any length is normalized; a 10 x 10 box turned by 45 degrees
    OrientedRectangle d = new OrientedRectangle(new YPoint(0, 0), new YDimension(10, 10), new YVector(0.5, -0.5));
    // Each 10-long side turned by 45 degrees spans 10/√2 ≈ 7.07 on both axes, so the bounding box
    // is 2s wide and high.
    double s = 10 / Math.sqrt(2);
    assertRect(0, -s, 2 * s, 2 * s, d.getBoundingBox());
    assertPoint(s, 0, d.getCenter());
    // setCenter shifts all corners, so the anchor becomes (100-s, 100).
    d.setCenter(100, 100);
    assertPoint(100, 100, d.getCenter());
    YPoint[] p = OrientedRectangle.calcPoints(d);
    assertPoint(100 - s, 100, p[0]);
    assertPoint(100, 100 - s, p[1]);
    assertPoint(100 + s, 100, p[2]);
  }

  @Test
  public void containsIntersectsAndBorderPoint() {
    OrientedRectangle outer = new OrientedRectangle(0, 100, 100, 100, 0, -1);
    // The inner box is turned by its up vector (1, 1) and sits well inside the outer 100 x 100
    // box.
    OrientedRectangle inner = new OrientedRectangle(50, 50, 20, 20, 1, 1);
    assertTrue(OrientedRectangle.contains(outer, inner, 0));
    // This shift pushes a corner just past the outer border, by less than 1, which tolerance 1
    // still accepts.
    inner.moveBy(0, 22.2);
    assertFalse(OrientedRectangle.contains(outer, inner, 0));
    assertTrue(OrientedRectangle.contains(outer, inner, 1));

    // a diamond around (0, 0) and a square whose corner points at it
    OrientedRectangle diamond = new OrientedRectangle(0, 10, Math.sqrt(200), Math.sqrt(200), -1, -1);
    assertPoint(0, 0, diamond.getCenter());
    // The square's border on this side is x + y = 10. Corner (4, 4) gives 8 and lies inside.
    // Corner (6, 6) gives 12 and lies (12-10)/√2 ≈ 1.41 outside, within tolerance 2.
    assertTrue(OrientedRectangle.intersects(diamond, new YRectangle(4, 4, 10, 10), 0));
    assertFalse(OrientedRectangle.intersects(diamond, new YRectangle(6, 6, 10, 10), 0));
    assertTrue(OrientedRectangle.intersects(diamond, new YRectangle(6, 6, 10, 10), 2));

    // a probe from the center leaves the diamond through its border x + y = 10
    YPoint p = OrientedRectangle.intersectionPoint(diamond, new LineSegment(new YPoint(0, 0), new YPoint(20, 0)), 0);
    assertPoint(10, 0, p);
    p = OrientedRectangle.intersectionPoint(diamond, new LineSegment(new YPoint(0, 0), new YPoint(20, 20)), 0);
    assertPoint(5, 5, p);
  }
}
