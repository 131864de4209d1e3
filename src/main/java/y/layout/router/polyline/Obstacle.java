/*
 * Pairs an immutable rectangle with any data object, such as a node or a grid row or column, that
 * partition extensions later look up per cell.
 */
package y.layout.router.polyline;

import y.geom.YRectangle;

/**
 * A rectangle whose borders subdivide the cells of a {@link GraphPartition}, with the object it
 * stands for.
 */
class Obstacle
{
  private final YRectangle bounds;
  private final Object data;

  Obstacle(YRectangle bounds, Object data)
  {
    this.bounds = bounds;
    this.data = data;
  }

  public YRectangle getBounds()
  {
    return bounds;
  }

  public Object getData()
  {
    return data;
  }
}
