/*
 * Holds two final coordinates and gives distances, midpoints and exact value equality. LineSegment
 * relies on that equality to find shared end points.
 */
package y.geom;

/**
 * An immutable point in the plane. Screen coordinates: y grows downward.
 */
public class YPoint {
  /** The point (0, 0). */
  public static final YPoint ORIGIN = new YPoint(0, 0);

  /** The x coordinate. */
  public final double x;
  /** The y coordinate. */
  public final double y;

  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** Returns the Euclidean distance between the two points. */
  public static double distance(YPoint p, YPoint q) {
    // For (0,0) and (3,4) this gives dx = 3, dy = 4 and a distance of 5.
    double dx = q.x - p.x;
    double dy = q.y - p.y;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** Returns the point halfway between the two points. */
  public static YPoint midPoint(YPoint p, YPoint q) {
    return new YPoint((p.x + q.x) * 0.5, (p.y + q.y) * 0.5);
  }

  public boolean equals(Object o) {
    if (!(o instanceof YPoint)) {
      return false;
    }
    YPoint p = (YPoint) o;
    // There is no tolerance: points are equal only when both coordinates match exactly.
    return p.x == x && p.y == y;
  }

  public int hashCode() {
    // Both coordinates' bit patterns are mixed, then the high 32 bits are folded into the low
    // ones.
    long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
    return (int) (bits ^ (bits >>> 32));
  }
}
