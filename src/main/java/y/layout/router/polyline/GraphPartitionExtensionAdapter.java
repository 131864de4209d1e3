/*
 * Supplies do-nothing callbacks that GraphPartition calls while it builds its cells, plus access
 * to the partition being built. preparePartition stores the partition and cleanup clears it, so
 * getGraphPartition returns it only between these two calls; a subclass that overrides them must
 * call super to keep this.
 */
package y.layout.router.polyline;

import java.util.List;

/**
 * Base class of the extensions that add obstacles to a {@link GraphPartition} and store data with
 * its cells. All methods do nothing by default.
 */
class GraphPartitionExtensionAdapter
{
  private GraphPartition graphPartition;

  /**
   * Called before the partition is built; extensions create their obstacles here.
   */
  public void preparePartition(PathSearchConfiguration configuration, GraphPartition partition)
  {
    this.graphPartition = partition;
  }

  /**
   * Called for the root cell and for each cell created by a subdivision.
   */
  public void onCellCreated(PartitionCell cell)
  {
  }

  /**
   * Called when a cell has been divided into the given new cells.
   */
  public void onCellSubdivided(PartitionCell cell, List newCells)
  {
  }

  /**
   * Called for each final cell, after its CellSpanTracker is set.
   */
  public void onCellFinalized(PartitionCell cell)
  {
  }

  public void cleanup()
  {
    graphPartition = null;
  }

  protected GraphPartition getGraphPartition()
  {
    return graphPartition;
  }
}
