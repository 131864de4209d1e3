package y.layout.router.polyline;

import java.util.List;

import y.geom.YRectangle;

/**
 * A division of the plane into rectangular {@link PartitionCell}s.
 */
public interface Partition
{
  /**
   * Returns the cells that intersect or touch the given rectangle.
   */
  List getCells(YRectangle rect);

  /**
   * Returns the cells that share a border of positive length with the given cell.
   */
  List getNeighbors(PartitionCell cell);
}
