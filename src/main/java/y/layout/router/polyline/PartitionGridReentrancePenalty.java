/*
 * Adds a fixed per-edge cost to every interval of a search step that moves backward in the
 * partition grid, judged against the row and column order from the source cell to the target cell.
 * initialize looks up the graph's partition grid and initializeCurrentEdge reads the edge's
 * penalty, so the per-edge state depends on initialize having run first. calculateIntervalCosts
 * consults isReentering, which compares the stored grid row and column indices of the entrance
 * cell and the next cell.
 */
package y.layout.router.polyline;

import java.util.Arrays;

import y.layout.hierarchic.incremental.PartitionGrid;

/**
 * Extensions that adds a penalty for a path search that passes through a partition cell that has
 * already be traversed once. 
 */
class PartitionGridReentrancePenalty extends PathSearchExtension {
  private int reentrancePenalty;

  private boolean penaltyEnabled;
  private PartitionGrid partitionGrid;


  protected void cleanup() {
    super.cleanup();
    partitionGrid = null;
  }

  protected void initialize(PathSearchConfiguration configuration) {
    super.initialize(configuration);
    partitionGrid = PartitionGrid.getPartitionGrid(configuration.getGraph());
  }

  protected void initializeCurrentEdge(PathSearchContext context) {
    super.initializeCurrentEdge(context);
    reentrancePenalty = getContext().getCurrentEdgeLayoutDescriptor().getPenaltySettings().getPartitionGridCellReentrancePenalty();
    // Disabled when the graph has no partition grid or the penalty is zero or negative, so no
    // index lookups happen then.
    penaltyEnabled = partitionGrid != null && reentrancePenalty > 0;
  }

  double[] calculateIntervalCosts(CellEntrance entrance,
                                  PartitionCell cell,
                                  OrthogonalInterval[] intervals,
                                  EdgeCellInfo[] edgeCellInfo,
                                  double[] pathCosts) {
    double penalty = 0;
    // Entrances without an enter direction are never penalized.
    if (penaltyEnabled && entrance.getEnterDirection() != null) {
      if (isReentering(entrance, cell)) {
        penalty = reentrancePenalty;
      }
    }

    reportCost("punish reentering partition grid cells", penalty, false);
    // All intervals get the same cost; with no penalty the array stays all zeros.
    double[] entranceCosts = new double[intervals.length];
    if (penalty > 0) {
      Arrays.fill(entranceCosts, penalty);
    }
    return entranceCosts;
  }

  private boolean isReentering(CellEntrance entrance, PartitionCell cell) {
    // Only the first source and target cells set the expected direction.
    PartitionCell sourceCell = getContext().getSourceCell(0);
    int sourceRowIndex = getRowIndex(sourceCell);
    int sourceColIndex = getColumnIndex(sourceCell);
    PartitionCell targetCell = getContext().getTargetCell(0);
    int targetRowIndex = getRowIndex(targetCell);
    int targetColIndex = getColumnIndex(targetCell);
    PartitionCell entranceCell = entrance.getCell();
    // With source row 1 and target row 4, stepping from row 3 to row 2 counts. With source and
    // target both in row 2, stepping from row 3 to row 2 counts too, since the entrance lies past
    // the target row and the step goes back to it. Columns follow the same rules.
    return
        sourceRowIndex < targetRowIndex && getRowIndex(cell) < getRowIndex(entranceCell)
        || sourceRowIndex > targetRowIndex && getRowIndex(cell) > getRowIndex(entranceCell)
        || (sourceRowIndex == targetRowIndex && getRowIndex(entranceCell) > targetRowIndex && getRowIndex(entranceCell) > getRowIndex(cell))
        || (sourceRowIndex == targetRowIndex && getRowIndex(entranceCell) < targetRowIndex && getRowIndex(entranceCell) < getRowIndex(cell))
        || sourceColIndex < targetColIndex && getColumnIndex(cell) < getColumnIndex(entranceCell)
        || sourceColIndex > targetColIndex && getColumnIndex(cell) > getColumnIndex(entranceCell)
        || (sourceColIndex == targetColIndex && getColumnIndex(entranceCell) > targetColIndex && getColumnIndex(entranceCell) > getColumnIndex(cell))
        || (sourceColIndex == targetColIndex && getColumnIndex(entranceCell) < targetColIndex && getColumnIndex(entranceCell) < getColumnIndex(cell));

  }

  /**
   * Cells without a stored index give -1, which then enters the comparisons like a real row.
   */
  private int getRowIndex(PartitionCell cell) {
    Integer rowIndex = (Integer) cell.getData(PartitionCellKeys.PARTITION_GRID_ROW_INDEX_KEY);
    return rowIndex != null ? rowIndex.intValue() : -1;
  }

  private int getColumnIndex(PartitionCell cell) {
    Integer colIndex = (Integer) cell.getData(PartitionCellKeys.PARTITION_GRID_COLUMN_INDEX_KEY);
    return colIndex != null ? colIndex.intValue() : -1;
  }
}
