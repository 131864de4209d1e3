/*
 * Wraps a read-only list of column-row pairs built by PartitionGrid; a single pair names one cell,
 * and a longer list names a span. getRow and getColumn read only the first pair. For a span from
 * createCellSpanId, that pair is the first row with the first column.
 */
package y.layout.hierarchic.incremental;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Identifies the cell, or the cells, of a {@link PartitionGrid} that a node is
 * assigned to. Instances are created by the grid.
 */
public class PartitionCellId {

  /**
   * One cell of a grid: a column and a row.
   */
  public static class Pair {
    final ColumnDescriptor b;
    final RowDescriptor c;

    Pair(ColumnDescriptor column, RowDescriptor row) {
      this.b = column;
      this.c = row;
    }
  }

  private final List cells;

  PartitionCellId(List cells) {
    // The unmodifiable view stops getCells callers from changing the list, but it wraps rather
    // than copies, so the list passed in must not change afterwards.
    this.cells = Collections.unmodifiableList(cells);
  }

  /** Whether this id covers more than one cell. */
  public boolean isSpanning() {
    return cells.size() > 1;
  }

  /** Returns the cells of this id as {@link Pair}s. */
  public Collection getCells() {
    return cells;
  }

  /** Returns the row of the (first) cell. */
  public RowDescriptor getRow() {
    // Throws IndexOutOfBoundsException for an id with no cells, which a span over an empty row or
    // column collection produces.
    return ((Pair) cells.get(0)).c;
  }

  /** Returns the column of the (first) cell. */
  public ColumnDescriptor getColumn() {
    return ((Pair) cells.get(0)).b;
  }
}
