/*
 * Computes Euclidean distances for label placement. A point's distance to a segment comes from
 * projecting the point onto the segment. Distances between shapes are the smallest vertex-to-side
 * distance, checked in both directions, or 0 once an intersection test succeeds.
 */
package y.layout.labeling;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Distances between points, segments, rectangles and oriented rectangles.
 */
class GeometryDistanceCalculator
{
  private GeometryDistanceCalculator()
  {
  }

  /**
   * Returns the distance from the point to the closed segment.
   */
  static double segmentDistance(LineSegment s, YPoint p)
  {
    YPoint a = s.getFirstEndPoint();
    double dx = s.getDeltaX();
    double dy = s.getDeltaY();
    double l2 = dx * dx + dy * dy;
    // t is where p projects onto the line through the segment. A zero-length segment uses t = 0,
    // which measures the distance to its end point and avoids a division by zero.
    double t = l2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2;
    // Clamping t to [0,1] makes the nearest end point the closest point when the projection falls
    // outside the segment. For example, segment (0,0)-(10,0) and p = (15,4) give t = 1.5, clamped
    // to 1, so the distance is sqrt(25+16).
    t = Math.max(0, Math.min(1, t));
    double x = a.x + t * dx - p.x;
    double y = a.y + t * dy - p.y;
    return Math.sqrt(x * x + y * y);
  }

  /**
   * Returns the shortest distance between the rectangle and the box, 0 if they intersect.
   */
  static double rectangleDistance(YRectangle rect, OrientedRectangle box)
  {
    // The intersection test comes first because for overlapping shapes the vertex-to-side
    // distances below would still be positive.
    if (OrientedRectangle.intersects(box, rect, 0))
    {
      return 0;
    }
    YPoint[] p = OrientedRectangle.calcPoints(box);
    YPoint[] q = corners(rect);
    // For two disjoint convex polygons the closest pair always includes a vertex of one of them,
    // so checking each polygon's vertices against the other's sides finds the distance.
    return Math.min(polygonDistance(p, q), polygonDistance(q, p));
  }

  /**
   * Same as {@link #rectangleDistance(YRectangle, OrientedRectangle)}.
   */
  static double distance(YRectangle rect, OrientedRectangle box)
  {
    return rectangleDistance(rect, box);
  }

  /**
   * Returns the distance from the point to the box, 0 if the point lies in it.
   */
  static double pointDistance(OrientedRectangle box, YPoint p)
  {
    // A zero-size rectangle at p stands for the point in the intersection test.
    if (OrientedRectangle.intersects(box, new YRectangle(p.x, p.y, 0, 0), 0))
    {
      return 0;
    }
    return polygonDistance(new YPoint[]{p}, OrientedRectangle.calcPoints(box));
  }

  static YPoint[] corners(YRectangle r)
  {
    return new YPoint[]{new YPoint(r.x, r.y), new YPoint(r.x + r.width, r.y),
        new YPoint(r.x + r.width, r.y + r.height), new YPoint(r.x, r.y + r.height)};
  }

  /** The smallest distance from a point of <code>points</code> to a side of <code>polygon</code>. */
  private static double polygonDistance(YPoint[] points, YPoint[] polygon)
  {
    double d = Double.MAX_VALUE;
    for (int i = 0; i < points.length; i++)
    {
      for (int j = 0; j < polygon.length; j++)
      {
        LineSegment side = new LineSegment(polygon[j], polygon[(j + 1) % polygon.length]);
        // Sides wrap around, so the last vertex connects back to the first. An empty points array
        // leaves the result at Double.MAX_VALUE.
        d = Math.min(d, segmentDistance(side, points[i]));
      }
    }
    return d;
  }
}
