/*
 * Makes a PartitionGrid shape the cells. In preparePartition each row becomes an obstacle spanning
 * the full width of the grid and each column an obstacle spanning its full height, so cell borders
 * follow the grid lines. After the split, onCellFinalized reads the row and column obstacles that
 * cover a cell and stores their indices under the grid keys of PartitionCellKeys.
 */
package y.layout.router.polyline;

import java.util.Iterator;

import y.geom.YRectangle;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;

/**
 * Partition extension for a graph with a {@link PartitionGrid}: the rows and columns become
 * obstacles, so that no cell reaches over the border of a row or column, and each final cell
 * gets the index of the row and of the column that hold it.
 */
class PartitionGridExtension extends GraphPartitionExtensionAdapter
{
  private PartitionGrid grid;

  public void preparePartition(PathSearchConfiguration configuration, GraphPartition partition)
  {
    super.preparePartition(configuration, partition);
    grid = PartitionGrid.getPartitionGrid(configuration.getGraph());
    // When there is no grid, or it has no rows or no columns, no obstacles are created and
    // onCellFinalized stores no indices at all.
    if (grid == null || grid.getRows().isEmpty() || grid.getColumns().isEmpty()) {
      grid = null;
      return;
    }
    ColumnDescriptor firstColumn = (ColumnDescriptor) grid.getColumns().first();
    ColumnDescriptor lastColumn = (ColumnDescriptor) grid.getColumns().get(grid.getColumns().size() - 1);
    RowDescriptor firstRow = (RowDescriptor) grid.getRows().first();
    RowDescriptor lastRow = (RowDescriptor) grid.getRows().get(grid.getRows().size() - 1);
    // The grid extent is taken from the first and last descriptor of each list, so every row
    // obstacle reaches across all columns and every column obstacle across all rows.
    double minX = firstColumn.getComputedPosition();
    double maxX = lastColumn.getComputedPosition() + lastColumn.getComputedWidth();
    double minY = firstRow.getComputedPosition();
    double maxY = lastRow.getComputedPosition() + lastRow.getComputedHeight();
    for (Iterator it = grid.getRows().iterator(); it.hasNext();) {
      RowDescriptor row = (RowDescriptor) it.next();
      partition.createObstacle(new YRectangle(minX, row.getComputedPosition(), maxX - minX, row.getComputedHeight()), row);
    }
    for (Iterator it = grid.getColumns().iterator(); it.hasNext();) {
      ColumnDescriptor column = (ColumnDescriptor) it.next();
      partition.createObstacle(new YRectangle(column.getComputedPosition(), minY, column.getComputedWidth(), maxY - minY), column);
    }
  }

  public void onCellFinalized(PartitionCell cell)
  {
    if (grid == null) {
      return;
    }
    // A cell covered by no row or by no column keeps -1 for it; if several cover it, the one seen
    // last wins.
    int row = -1, column = -1;
    for (Iterator it = getGraphPartition().getObstacles(cell).iterator(); it.hasNext();) {
      Object data = ((Obstacle) it.next()).getData();
      if (data instanceof RowDescriptor) {
        row = ((RowDescriptor) data).getIndex();
      } else if (data instanceof ColumnDescriptor) {
        column = ((ColumnDescriptor) data).getIndex();
      }
    }
    cell.putData(PartitionCellKeys.PARTITION_GRID_ROW_INDEX_KEY, new Integer(row));
    cell.putData(PartitionCellKeys.PARTITION_GRID_COLUMN_INDEX_KEY, new Integer(column));
  }

  public void cleanup()
  {
    super.cleanup();
    grid = null;
  }
}
