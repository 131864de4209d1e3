/*
 * Ties an edge segment piece to the single cell it lies in. It passes null as the base list of
 * cell pieces because it is itself such a piece.
 */
package y.layout.router.polyline;

import y.base.Edge;
import y.layout.Direction;

/**
 * The part of an edge segment that lies inside one partition cell.
 */
public class CellSegmentInfo extends SegmentInfo
{
  private final PartitionCell cell;

  public CellSegmentInfo(Edge edge, int segmentIndex, Direction direction, Interval locationRange,
                         Interval minExtension, Interval maxExtension, PartitionCell cell)
  {
    super(edge, segmentIndex, direction, locationRange, minExtension, maxExtension, null);
    this.cell = cell;
  }

  public PartitionCell getCell()
  {
    return cell;
  }
}
