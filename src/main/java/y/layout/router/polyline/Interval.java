/*
 * Immutable one-dimensional closed range used for cell borders and enter intervals; min never
 * exceeds max because the constructor sorts its arguments. The queries and static helpers combine
 * ranges. equals and hashCode compare the bounds exactly, while hasSameRange allows a difference
 * below 1e-6.
 */
package y.layout.router.polyline;

/**
 * A closed range of coordinates <code>[min, max]</code>. The bounds are ordered on construction.
 */
public class Interval
{
  private final double min;
  private final double max;

  /**
   * Creates the interval between the two given values, in either order.
   */
  public Interval(double a, double b)
  {
    this.min = Math.min(a, b);
    this.max = Math.max(a, b);
  }

  public double getMin()
  {
    return min;
  }

  public double getMax()
  {
    return max;
  }

  public double getSize()
  {
    return max - min;
  }

  public double getCenter()
  {
    return (min + max) * 0.5;
  }

  /**
   * Returns the value of this interval that is closest to the given value.
   */
  public double getClosest(double value)
  {
    // Clamps into the range, e.g. [2, 5] maps 7 to 5 and 1 to 2.
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Returns the distance of the value to this interval, 0 if it lies inside.
   */
  public double distanceTo(double value)
  {
    return value < min ? min - value : (value > max ? value - max : 0);
  }

  /**
   * Returns the gap between the two intervals, 0 if they overlap or touch.
   */
  public double distanceTo(Interval other)
  {
    // At most one of the two differences is positive, and that one is the gap; e.g. [0,1] and
    // [3,5] give max(3-1, 0-5) = 2, while overlapping intervals give a negative value that is
    // clipped to 0.
    return Math.max(0, Math.max(other.min - max, min - other.max));
  }

  /**
   * Returns whether this interval lies inside the given one.
   */
  public boolean coveredBy(Interval other)
  {
    return other.min <= min && max <= other.max;
  }

  /**
   * Returns whether the two intervals overlap by more than <code>eps</code>.
   */
  public boolean intersects(Interval other, double eps)
  {
    // Touching intervals overlap by 0, so with a non-negative eps they never intersect.
    return Math.min(max, other.max) - Math.max(min, other.min) > eps;
  }

  public boolean hasSameRange(Interval other)
  {
    return Math.abs(min - other.min) < 1e-6 && Math.abs(max - other.max) < 1e-6;
  }

  /**
   * Returns the common part of both intervals or <code>null</code> if they are disjoint.
   */
  public static Interval calculateIntersection(Interval i1, Interval i2)
  {
    double min = Math.max(i1.min, i2.min);
    double max = Math.min(i1.max, i2.max);
    // Touching ranges yield a single point: [0,2] and [2,4] give [2,2].
    return min <= max ? new Interval(min, max) : null;
  }

  /**
   * Returns the smallest interval containing both intervals.
   */
  public static Interval calculateUnion(Interval i1, Interval i2)
  {
    return new Interval(Math.min(i1.min, i2.min), Math.max(i1.max, i2.max));
  }

  /**
   * Returns the smallest interval containing the interval and the value.
   */
  public static Interval calculateUnion(Interval i, double value)
  {
    return new Interval(Math.min(i.min, value), Math.max(i.max, value));
  }

  /**
   * Returns the smallest interval touching both intervals, i.e. the gap between them if they are
   * disjoint.
   */
  public static Interval calculateBridge(Interval i1, Interval i2)
  {
    // For [0,1] and [3,5] this gives [1,3]; for the overlapping [0,4] and [2,6] the constructor
    // sorts 4 and 2 into [2,4], which is their overlap.
    return new Interval(Math.min(i1.max, i2.max), Math.max(i1.min, i2.min));
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Interval)) {
      return false;
    }
    Interval other = (Interval) o;
    return min == other.min && max == other.max;
  }

  public int hashCode()
  {
    long bits = Double.doubleToLongBits(min) * 31 + Double.doubleToLongBits(max);
    return (int) (bits ^ (bits >>> 32));
  }

  public String toString()
  {
    return "[" + min + ", " + max + "]";
  }
}
