/*
 * Stores two end points and derives from them the deltas, the length, orientation tests, a
 * rectangle test and the common point of two segments. getIntersection solves for crossing
 * parameters when the segments are not parallel, and projects one segment onto the other when they
 * are. In both cases a point shared only through end points counts as no intersection.
 */
package y.geom;

/**
 * A line segment between two end points.
 */
public class LineSegment {
  private final YPoint p1;
  private final YPoint p2;

  public LineSegment(YPoint p1, YPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  public YPoint getFirstEndPoint() {
    return p1;
  }

  public YPoint getSecondEndPoint() {
    return p2;
  }

  /** Returns <code>second.x - first.x</code>. */
  public double getDeltaX() {
    return p2.x - p1.x;
  }

  /** Returns <code>second.y - first.y</code>. */
  public double getDeltaY() {
    return p2.y - p1.y;
  }

  public double length() {
    return YPoint.distance(p1, p2);
  }

  /** Whether both end points have the same y coordinate. */
  public boolean isHorizontal() {
    return p1.y == p2.y;
  }

  /** Whether both end points have the same x coordinate. */
  public boolean isVertical() {
    return p1.x == p2.x;
  }

  /**
   * Returns the scope of the segment: its slope <code>deltaY / deltaX</code>. Its sign tells the
   * two diagonal directions apart.
   */
  public double getScope() {
    // A vertical segment divides by zero here, giving an infinite value, or NaN when both end
    // points coincide.
    return getDeltaY() / getDeltaX();
  }

  /** Returns the vector from the first to the second end point. */
  public YVector toYVector() {
    return new YVector(p2, p1);
  }

  /** Whether the segment meets the rectangle, its border included. */
  public boolean intersects(YRectangle r) {
    // clips the parameter range [0, 1] of p1 + t * delta against the four sides
    double[] p = {-getDeltaX(), getDeltaX(), -getDeltaY(), getDeltaY()};
    // Each q[i] is how far p1 lies inside one side (left, right, top, bottom), and p[i] is how
    // fast the point p1 + t * delta approaches it.
    double[] q = {p1.x - r.x, r.x + r.width - p1.x, p1.y - r.y, r.y + r.height - p1.y};
    // For the segment (-1,1)-(3,1) and the rectangle (0,0,2,2): p = {-4,4,0,0} and q = {-1,3,1,1},
    // so t0 becomes 0.25 and t1 becomes 0.75, and the test passes.
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++) {
      // The segment runs parallel to this side, so it misses the rectangle only when p1 lies
      // outside that side; a zero-length segment is thus tested as a point.
      if (p[i] == 0) {
        if (q[i] < 0) {
          return false;
        }
      } else {
        double t = q[i] / p[i];
        // A negative p[i] means the segment enters through this side, which raises the start t0; a
        // positive one means it leaves there, which lowers the end t1.
        if (p[i] < 0) {
          t0 = Math.max(t0, t);
        } else {
          t1 = Math.min(t1, t);
        }
        if (t0 > t1) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns a common point of the two segments, or null if there is none. Two segments whose only
   * common point is an end point of both do not intersect. Collinear overlapping segments yield the
   * end of the overlap nearest to the first end point of <code>s1</code>.
   */
  public static YPoint getIntersection(LineSegment s1, LineSegment s2) {
    double d1x = s1.getDeltaX();
    double d1y = s1.getDeltaY();
    double d2x = s2.getDeltaX();
    double d2y = s2.getDeltaY();
    // den is the cross product of the two directions; it is zero when they are parallel or when
    // either segment has length zero.
    double den = d1x * d2y - d1y * d2x;
    if (den != 0) {
      if (s1.sharesEndPoint(s2)) {
        // two lines that are not parallel meet once, here in the shared end point
        return null;
      }
      double ex = s2.p1.x - s1.p1.x;
      double ey = s2.p1.y - s1.p1.y;
      // s and t solve s1.p1 + s * d1 = s2.p1 + t * d2 by Cramer's rule. For (0,0)-(2,2) and
      // (0,2)-(2,0): den = -8 and s = t = 0.5, so the result is (1,1).
      double s = (ex * d2y - ey * d2x) / den;
      double t = (ex * d1y - ey * d1x) / den;
      if (s < 0 || s > 1 || t < 0 || t > 1) {
        return null;
      }
      return new YPoint(s1.p1.x + s * d1x, s1.p1.y + s * d1y);
    }
    // Only parallel or degenerate pairs get here.
    if (d1x == 0 && d1y == 0) {
      if (d2x == 0 && d2y == 0) {
        // two single points: equal points only share an end point
        return null;
      }
      // Swapping makes the point s2; the recursive call then takes the collinear path with a
      // non-degenerate s1, so a point strictly inside the segment is returned.
      return getIntersection(s2, s1);
    }
    // parallel: the segments meet only if s2 lies on the line of s1
    if (cross(s1.p1, s2.p1, d1x, d1y) != 0 || cross(s1.p1, s2.p2, d1x, d1y) != 0) {
      return null;
    }
    // t1 and t2 place the ends of s2 on s1, in units of s1's length. For s1 (0,0)-(4,0) and s2
    // (6,0)-(2,0), t1 = 1.5 and t2 = 0.5, so the overlap is [0.5, 1] and the result is (2,0).
    double l = d1x * d1x + d1y * d1y;
    double t1 = ((s2.p1.x - s1.p1.x) * d1x + (s2.p1.y - s1.p1.y) * d1y) / l;
    double t2 = ((s2.p2.x - s1.p1.x) * d1x + (s2.p2.y - s1.p1.y) * d1y) / l;
    double lo = Math.max(0, Math.min(t1, t2));
    double hi = Math.min(1, Math.max(t1, t2));
    if (lo > hi) {
      return null;
    }
    YPoint p = lo == 0 ? s1.p1 : (t1 < t2 ? s2.p1 : s2.p2);
    // An overlap of a single point that is a shared end point is touching end to end, as with
    // (0,0)-(4,0) and (4,0)-(8,0).
    if (lo == hi && s1.sharesEndPoint(s2)) {
      return null;
    }
    return p;
  }

  private boolean sharesEndPoint(LineSegment s) {
    // YPoint.equals compares coordinates exactly, so end points that differ by rounding are not
    // shared.
    return p1.equals(s.p1) || p1.equals(s.p2) || p2.equals(s.p1) || p2.equals(s.p2);
  }

  private static double cross(YPoint origin, YPoint p, double dx, double dy) {
    // This is zero exactly when p lies on the line through origin with direction (dx, dy).
    return (p.x - origin.x) * dy - (p.y - origin.y) * dx;
  }
}
