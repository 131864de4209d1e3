package y.layout.router.polyline;

import java.util.List;

/**
 * Adds enter intervals to those the path search tries when it enters a cell.
 */
interface EnterIntervalCalculator
{
  /**
   * Appends further {@link OrthogonalInterval}s on <code>enterRoute</code>, the common border of the
   * predecessor's cell and <code>currentCell</code>, to <code>allowedIntervals</code>.
   */
  void appendEnterIntervals(CellEntrance predecessor, PartitionCell currentCell, OrthogonalInterval enterRoute,
                            List allowedIntervals, PathSearchContext ctx);
}
