/*
 * Immutable axis-parallel segment: an Interval range plus the fixed coordinate of its line and its
 * orientation. The range methods delegate to Interval and ignore location and orientation, so two
 * intervals on different lines can have the same range.
 */
package y.layout.router.polyline;

/**
 * A range on a horizontal or vertical line. A vertical interval lies on the line
 * <code>x = location</code> and spans a range of y values; a horizontal one lies on
 * <code>y = location</code> and spans x values. Comparisons look at the ranges only.
 */
public class OrthogonalInterval
{
  private final Interval range;
  private final double location;
  private final boolean vertical;

  /**
   * The bounds may be given in either order, because Interval sorts them.
   */
  public OrthogonalInterval(double min, double max, double location, boolean vertical)
  {
    this(new Interval(min, max), location, vertical);
  }

  public OrthogonalInterval(Interval range, double location, boolean vertical)
  {
    this.range = range;
    this.location = location;
    this.vertical = vertical;
  }

  public Interval getRange()
  {
    return range;
  }

  public double getMin()
  {
    return range.getMin();
  }

  public double getMax()
  {
    return range.getMax();
  }

  public double getSize()
  {
    return range.getSize();
  }

  public double getLocation()
  {
    return location;
  }

  public boolean isVertical()
  {
    return vertical;
  }

  public boolean coveredBy(OrthogonalInterval other)
  {
    return range.coveredBy(other.range);
  }

  public boolean hasSameRange(OrthogonalInterval other)
  {
    return range.hasSameRange(other.range);
  }

  public boolean intersects(OrthogonalInterval other, double eps)
  {
    return range.intersects(other.range, eps);
  }

  public String toString()
  {
    // Prints, for example, "x=50.0 [10.0, 30.0]" for a vertical interval.
    return (vertical ? "x=" : "y=") + location + " " + range;
  }
}
