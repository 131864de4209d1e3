/*
 * Measures how much a label box collides with nodes, edge segments and other boxes. Box-rectangle
 * and box-box overlaps clip one convex polygon by the other with Sutherland-Hodgman and take the
 * area of the result with the shoelace formula. Segment overlap clips the segment against the box
 * with Cyrus-Beck. EPSILON either shrinks the box or sets a minimum area, so shapes that only
 * touch give no overlap.
 */
package y.layout.labeling;

import java.util.ArrayList;
import java.util.List;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Overlaps of oriented rectangles with rectangles, segments and each other.
 */
class GeometryOverlapCalculator
{
  /**
   * Tolerance in coordinate units: it insets the box for segment tests and is the minimum shared
   * area in the box-box test.
   */
  private static final double EPSILON = 1.0E-6;

  private GeometryOverlapCalculator()
  {
  }

  /**
   * Returns the area the box shares with the rectangle, divided by the box's area.
   */
  static double rectangleOverlap(OrientedRectangle box, YRectangle rect)
  {
    double area = box.getWidth() * box.getHeight();
    // A degenerate box has no area to share; returning 0 here also avoids a division by zero.
    if (area == 0)
    {
      return 0;
    }
    // The box corners are clipped by the rectangle corners, so the ratio lies in [0,1] up to
    // rounding. For example, a 10x10 box that is half inside the rectangle gives 50/100 = 0.5.
    return area(clip(OrientedRectangle.calcPoints(box), GeometryDistanceCalculator.corners(rect))) / area;
  }

  /**
   * Returns the length of the part of the segment that runs through the inside of the box,
   * divided by the box's longer side. A segment along the border does not count.
   */
  static double segmentOverlap(OrientedRectangle box, LineSegment s)
  {
    double max = Math.max(box.getWidth(), box.getHeight());
    if (max == 0)
    {
      return 0;
    }
    // Cyrus-Beck in the box's own frame: s runs along the width, t along the up vector.
    double ux = box.getUpX();
    double uy = box.getUpY();
    YPoint a = s.getFirstEndPoint();
    double s0 = (a.x - box.getAnchorX()) * -uy + (a.y - box.getAnchorY()) * ux;
    double t0 = (a.x - box.getAnchorX()) * ux + (a.y - box.getAnchorY()) * uy;
    double ds = s.getDeltaX() * -uy + s.getDeltaY() * ux;
    double dt = s.getDeltaX() * ux + s.getDeltaY() * uy;
    double[] p = {-ds, ds, -dt, dt};
    // Each pair p[i], q[i] stands for one side of the box moved inward by EPSILON; a point at
    // parameter u lies inside that side when p[i]*u <= q[i]. The inset places a segment that runs
    // along the border outside the box.
    double[] q = {s0 - EPSILON, box.getWidth() - EPSILON - s0, t0 - EPSILON, box.getHeight() - EPSILON - t0};
    double lo = 0;
    double hi = 1;
    for (int i = 0; i < 4; i++)
    {
      // A segment parallel to a side lies entirely outside that side when q is negative, so no
      // part of it overlaps.
      if (p[i] == 0)
      {
        if (q[i] < 0)
        {
          return 0;
        }
      }
      else if (p[i] < 0)
      {
        // A negative p means the segment enters through that side, which raises the lower bound; a
        // positive p means it leaves, which lowers the upper bound.
        lo = Math.max(lo, q[i] / p[i]);
      }
      else
      {
        hi = Math.min(hi, q[i] / p[i]);
      }
    }
    // hi - lo is the fraction of the segment inside the box; it is scaled by the segment's length
    // and divided by the box's longer side. For example, a segment of length 20 with lo = 0.25 and
    // hi = 0.75 inside a 10x4 box gives 10/10 = 1.
    return hi > lo ? (hi - lo) * s.length() / max : 0;
  }

  /**
   * Returns whether the two boxes share an area; boxes that only touch do not overlap.
   */
  static boolean overlaps(OrientedRectangle a, OrientedRectangle b)
  {
    // A threshold instead of > 0 means boxes that touch along a side, whose clipped polygon has
    // almost no area, do not count as overlapping.
    return area(clip(OrientedRectangle.calcPoints(a), OrientedRectangle.calcPoints(b))) > EPSILON;
  }

  /**
   * Sutherland-Hodgman: the part of the polygon <code>subject</code> inside the convex polygon
   * <code>clip</code>.
   */
  private static YPoint[] clip(YPoint[] subject, YPoint[] clip)
  {
    // The sign of the clip polygon's area gives its winding direction. Multiplying the cross
    // products by it makes the inside test work for either corner order. A clip polygon with zero
    // area yields an empty result.
    double orientation = Math.signum(signedArea(clip));
    List out = new ArrayList();
    if (orientation == 0)
    {
      return new YPoint[0];
    }
    for (int i = 0; i < subject.length; i++)
    {
      out.add(subject[i]);
    }
    // Each pass keeps the part of the current polygon on the inner side of one clip edge; the loop
    // stops early once nothing is left.
    for (int j = 0; j < clip.length && !out.isEmpty(); j++)
    {
      YPoint a = clip[j];
      YPoint b = clip[(j + 1) % clip.length];
      List in = out;
      out = new ArrayList();
      for (int i = 0; i < in.size(); i++)
      {
        YPoint p = (YPoint)in.get(i);
        YPoint q = (YPoint)in.get((i + 1) % in.size());
        double sp = orientation * cross(a, b, p);
        double sq = orientation * cross(a, b, q);
        // Points lying on the clip line itself (sp = 0) count as inside.
        if (sp >= 0)
        {
          out.add(p);
        }
        // A sign change between p and q means the edge p-q crosses the clip line. f is the
        // fraction along p-q where the cross product reaches 0, so the crossing point is added.
        if (sp * sq < 0)
        {
          double f = sp / (sp - sq);
          out.add(new YPoint(p.x + f * (q.x - p.x), p.y + f * (q.y - p.y)));
        }
      }
    }
    return (YPoint[])out.toArray(new YPoint[out.size()]);
  }

  private static double cross(YPoint a, YPoint b, YPoint p)
  {
    return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
  }

  private static double signedArea(YPoint[] polygon)
  {
    double sum = 0;
    for (int i = 0; i < polygon.length; i++)
    {
      YPoint p = polygon[i];
      YPoint q = polygon[(i + 1) % polygon.length];
      // Shoelace term of one edge; the sign of the total depends on the winding order of the
      // vertices.
      sum += p.x * q.y - q.x * p.y;
    }
    return sum / 2;
  }

  private static double area(YPoint[] polygon)
  {
    return Math.abs(signedArea(polygon));
  }
}
