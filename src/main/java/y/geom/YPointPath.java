/*
 * Holds a copy of a point list as an array and offers its total length, its segments and cursors
 * over points or segments. One private cursor class serves both cursor interfaces; the type of
 * array it is given decides which of its getters works.
 */
package y.geom;

import java.util.List;

/**
 * An immutable sequence of points; consecutive points form the segments of the path.
 */
public class YPointPath {
  private final YPoint[] points;

  /** Creates a path of the points in the list. */
  public YPointPath(List points) {
    // Every list element must be a YPoint, or the typed toArray call fails.
    this.points = (YPoint[]) points.toArray(new YPoint[points.size()]);
  }

  /** Returns the number of points. */
  public int length() {
    return points.length;
  }

  /** Returns the sum of the segment lengths. */
  public double calculateLength() {
    double length = 0;
    // The sum starts at the second point, so an empty or one-point path has length 0; (0,0),
    // (3,4), (3,10) gives 5 + 6 = 11.
    for (int i = 1; i < points.length; i++) {
      length += YPoint.distance(points[i - 1], points[i]);
    }
    return length;
  }

  /** Returns the segment from point i to point i + 1. */
  public LineSegment getLineSegment(int i) {
    // i must be between 0 and length() - 2, or the array access fails.
    return new LineSegment(points[i], points[i + 1]);
  }

  public YPointCursor points() {
    return new ArrayCursor(points);
  }

  public YLineSegmentCursor lineSegments() {
    // Math.max keeps an empty path from asking for an array of size -1.
    LineSegment[] segments = new LineSegment[Math.max(0, points.length - 1)];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = getLineSegment(i);
    }
    return new ArrayCursor(segments);
  }

  public YPoint[] toArray() {
    // Returning a copy keeps callers from changing this path's points.
    return points.clone();
  }

  private static class ArrayCursor implements YPointCursor, YLineSegmentCursor {
    private final Object[] items;
    /**
     * The index starts at 0, on the first item.
     */
    private int index;

    ArrayCursor(Object[] items) {
      this.items = items;
    }

    public boolean ok() {
      return index >= 0 && index < items.length;
    }

    public void next() {
      index++;
    }

    public void prev() {
      index--;
    }

    public void toLast() {
      index = items.length - 1;
    }

    public Object current() {
      // Past either end this returns null instead of failing.
      return ok() ? items[index] : null;
    }

    public YPoint point() {
      return (YPoint) current();
    }

    public LineSegment lineSegment() {
      return (LineSegment) current();
    }
  }
}
