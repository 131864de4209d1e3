package y.geom;

import y.base.YCursor;

/**
 * A cursor over line segments.
 */
public interface YLineSegmentCursor extends YCursor {
  /** The current line segment. */
  LineSegment lineSegment();
}
