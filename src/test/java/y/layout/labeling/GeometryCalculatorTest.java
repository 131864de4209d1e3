/*
 * Checks GeometryOverlapCalculator and GeometryDistanceCalculator against a square turned by 45
 * degrees. Its corners lie on the axes at distance R = 5√2 ≈ 7.07 from the origin, so every
 * expected value can be worked out by hand.
 */
package y.layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

public class GeometryCalculatorTest {

  private static final double EPS = 1e-5;
  /**
   * Half the diagonal of a 10 x 10 square.
   */
  private static final double R = 5 * Math.sqrt(2);

  /** A 10 x 10 box turned by 45 degrees about the origin: corners on the axes, R away. */
  private static OrientedRectangle diamond() {
    OrientedRectangle box = new OrientedRectangle(0, 0, 10, 10, 1, -1);
    box.setCenter(0, 0);
    return box;
  }

  @Test
  public void testOverlapsOfATurnedBox() {
    OrientedRectangle d = diamond();
    // The rectangle starts at x = 0 and covers the right half of the diamond, so half its area
    // overlaps.
    assertEquals(0.5, GeometryOverlapCalculator.rectangleOverlap(d, new YRectangle(0, -20, 30, 40)), EPS);
    // Starting at x = R, the rectangle only meets the right corner, which counts as no overlap.
    assertEquals(0, GeometryOverlapCalculator.rectangleOverlap(d, new YRectangle(R, -20, 30, 40)), EPS);
    // through the diagonal, relative to the longer side; along a side it does not count
    assertEquals(2 * R / 10, GeometryOverlapCalculator.segmentOverlap(d, new LineSegment(new YPoint(-20, 0), new YPoint(20, 0))), EPS);
    assertEquals(0, GeometryOverlapCalculator.segmentOverlap(d, new LineSegment(new YPoint(-R, 0), new YPoint(0, -R))), EPS);

    // Placed so that, as given, it does not count as overlapping the diamond, while one unit
    // further left it does.
    OrientedRectangle touching = new OrientedRectangle(R, R, 10, 10, 0, -1);
    assertFalse(GeometryOverlapCalculator.overlaps(d, touching));
    touching.moveBy(-1, 0);
    assertTrue(GeometryOverlapCalculator.overlaps(d, touching));
  }

  @Test
  public void testDistancesToATurnedBox() {
    OrientedRectangle d = diamond();
    // The rectangle's left side is at x = 10 and the diamond's right corner is at (R, 0), so the
    // gap is 10 - R ≈ 2.93.
    assertEquals(10 - R, GeometryDistanceCalculator.rectangleDistance(new YRectangle(10, -5, 5, 10), d), EPS);
    assertEquals(0, GeometryDistanceCalculator.distance(new YRectangle(0, 0, 5, 5), d), EPS);
    assertEquals(0, GeometryDistanceCalculator.pointDistance(d, new YPoint(1, 1)), EPS);
    // The same gap, measured from the point (10, 0) to the corner (R, 0).
    assertEquals(10 - R, GeometryDistanceCalculator.pointDistance(d, new YPoint(10, 0)), EPS);
    // beyond the end of a segment the end point is nearest
    assertEquals(5, GeometryDistanceCalculator.segmentDistance(new LineSegment(new YPoint(0, 0), new YPoint(10, 0)), new YPoint(13, 4)), EPS);
  }
}
