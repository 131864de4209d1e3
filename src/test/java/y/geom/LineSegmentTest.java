/*
 * Checks the rules of LineSegment.getIntersection: crossing, touching, parallel and overlapping
 * segments, compared within 1e-9. It also covers IntersectionAlgorithm.intersect reporting
 * crossing pairs, YPointPath lengths and its segment cursor, LineSegment.intersects on a
 * YRectangle, and YVector arithmetic. Results are stated in screen coordinates, where y grows
 * downward.
 */
package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LineSegmentTest {
  private static LineSegment seg(double x1, double y1, double x2, double y2) {
    return new LineSegment(new YPoint(x1, y1), new YPoint(x2, y2));
  }

  private static void assertPoint(double x, double y, YPoint p) {
    assertEquals(x, p.x, 1e-9);
    assertEquals(y, p.y, 1e-9);
  }

  @Test
  public void crossingSegmentsMeetInTheirCommonPoint() {
    // The diagonals of the 10 x 10 square meet at (5, 5); the vertical x = 4 from -5 to 5 crosses
    // the x-axis segment at (4, 0).
    assertPoint(5, 5, LineSegment.getIntersection(seg(0, 0, 10, 10), seg(0, 10, 10, 0)));
    assertPoint(4, 0, LineSegment.getIntersection(seg(0, 0, 10, 0), seg(4, -5, 4, 5)));
    // the lines cross, the segments do not
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(4, 1, 4, 5)));
  }

  @Test
  public void aSharedEndPointAloneIsNoIntersection() {
    // Segments that meet only at a common end point give null, whichever end of the second segment
    // lies there.
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(10, 0, 10, 10)));
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(0, 10, 0, 0)));
    // collinear segments that only touch, and a zero-length segment at the end point
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(10, 0, 20, 0)));
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(10, 0, 10, 0)));
    // an end point inside the other segment is a real touch
    assertPoint(5, 0, LineSegment.getIntersection(seg(0, 0, 10, 0), seg(5, 0, 5, 8)));
  }

  @Test
  public void parallelAndCollinearSegments() {
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(0, 1, 10, 1)));
    assertNull(LineSegment.getIntersection(seg(0, 0, 10, 0), seg(11, 0, 20, 0)));
    // overlapping: the end of the overlap nearest to the first segment's start
    assertPoint(4, 0, LineSegment.getIntersection(seg(0, 0, 10, 0), seg(15, 0, 4, 0)));
    // a path that turns back on itself overlaps beyond the shared end point
    assertPoint(0, 6, LineSegment.getIntersection(seg(0, 0, 0, 10), seg(0, 10, 0, 6)));
  }

  @Test
  public void intersectReportsEachCrossingPairOnceAndNoNeighbours() {
    // a path of five segments whose segments 1 and 4 cross at (5, 0); consecutive ones only touch
    YPoint[] pts = {new YPoint(0, 0), new YPoint(10, 0), new YPoint(10, 10), new YPoint(5, 10),
        new YPoint(5, -5), new YPoint(20, -5)};
    List segments = new ArrayList();
    // Consecutive points give segments 0 to 4, each sharing an end point with its neighbours.
    for (int i = 0; i + 1 < pts.length; i++) {
      segments.add(new LineSegment(pts[i], pts[i + 1]));
    }
    final List pairs = new ArrayList();
    // The handler records each reported pair flat, as a then b, so the expected list holds exactly
    // one pair.
    IntersectionAlgorithm.intersect(segments, new IntersectionAlgorithm.IntersectionHandler() {
      public void checkIntersection(Object a, Object b) {
        pairs.add(a);
        pairs.add(b);
      }
    });
    // Segment 0, from (0, 0) to (10, 0), and segment 3, from (5, 10) to (5, -5), cross at (5, 0).
    // Neighbours that only share an end point are never reported.
    assertEquals(Arrays.asList(new Object[]{segments.get(0), segments.get(3)}), pairs);
  }

  @Test
  public void pathOfFourPointsHasThreeSegments() {
    YPointPath path = new YPointPath(Arrays.asList(new YPoint[]{new YPoint(0, 0), new YPoint(3, 4),
        new YPoint(3, 0), new YPoint(0, 0)}));
    // length counts points (4), while calculateLength sums the sides 5 + 4 + 3 = 12 of the closed
    // triangle.
    assertEquals(4, path.length());
    assertEquals(12, path.calculateLength(), 1e-9);
    int n = 0;
    for (YLineSegmentCursor c = path.lineSegments(); c.ok(); c.next()) {
      // Each segment's second end point is the next path point, so the cursor visits segments in
      // path order.
      assertEquals(path.toArray()[n + 1], c.lineSegment().getSecondEndPoint());
      n++;
    }
    assertEquals(3, n);
  }

  @Test
  public void intersectsRectangle() {
    YRectangle r = new YRectangle(0, 0, 10, 10);
    assertTrue(seg(-5, 5, 15, 5).intersects(r));
    assertTrue(seg(2, 2, 3, 3).intersects(r));
    // The segment ends exactly on the corner (10, 0), so touching the boundary counts.
    assertTrue(seg(10, -5, 10, 0).intersects(r));
    // This segment lies on x + y = 3 and crosses the rectangle between (0, 3) and (3, 0).
    assertTrue(seg(-5, 8, 8, -5).intersects(r));
    // At x = 0 this segment is already at y of about -1.56, so it passes below the corner (0, 0).
    assertFalse(seg(-5, 4, 4, -6).intersects(r));
    assertFalse(seg(11, 0, 11, 10).intersects(r));
  }

  @Test
  public void vectorSigns() {
    YPoint a = new YPoint(1, 2);
    YPoint b = new YPoint(4, 6);
    YVector v = new LineSegment(a, b).toYVector();
    // toYVector points from the first to the second end point: (4-1, 6-2) = (3, 4).
    assertPoint(3, 4, YVector.add(YPoint.ORIGIN, v));
    YVector w = new YVector(a, b);
    // The test expects (-6, -8), so YVector(a, b) points from b toward a: (-3, -4) normalized to
    // (-0.6, -0.8), then scaled by 10.
    w.norm();
    w.scale(10);
    assertPoint(-6, -8, YVector.add(YPoint.ORIGIN, w));
    // the right normal as seen on screen (y grows downward)
    assertPoint(0, 1, YVector.add(YPoint.ORIGIN, YVector.orthoNormal(new YVector(5, 0))));
    assertPoint(0, -1, YVector.add(YPoint.ORIGIN, new YVector(1, 0).rotate(-Math.PI / 2)));
  }
}
