package y.geom;

import y.base.YCursor;

/**
 * A cursor over points.
 */
public interface YPointCursor extends YCursor {
  /** The current point. */
  YPoint point();
}
