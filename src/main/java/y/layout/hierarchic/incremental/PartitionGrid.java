/*
 * Owns the row and column descriptors of a partition grid, creates the cell ids that nodes are
 * mapped to, and offers package-private passes that renumber rows and columns. The order passes e
 * and c read each node's id from the PARTITION_CELL_DPKEY provider and score every column or row
 * from the edges between single cells. They hand the scores to reorder, which permutes only
 * descriptors whose index is not fixed. reorder then rewrites every index so that it again matches
 * the list position. d and b read the graph's orientation provider.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.OrientationLayouter;

/**
 * A grid of rows and columns that partitions the drawing area of a layered
 * layout. Nodes are assigned to cells by a node data provider registered under
 * {@link #PARTITION_CELL_DPKEY} whose values are created by
 * {@link #createCellId(int, int)} and its variants; the grid itself is registered
 * as a graph data provider under {@link #PARTITION_GRID_DPKEY}.
 * After the layout each row and column holds its computed position and size.
 */
public class PartitionGrid {

  /** Key of a graph data provider that yields the grid of a graph. */
  public static final Object PARTITION_GRID_DPKEY =
      "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";

  /** Key of a node data provider that yields the {@link PartitionCellId} of each node. */
  public static final Object PARTITION_CELL_DPKEY =
      "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";

  /**
   * Position i always holds the descriptor with index i; the constructor and reorder keep that
   * true.
   */
  private final YList rows = new YList();
  private final YList columns = new YList();
  private boolean rowOrderOptimizationEnabled;
  private boolean columnOrderOptimizationEnabled;

  /**
   * Creates a grid with the given number of rows and columns.
   */
  public PartitionGrid(int rowCount, int columnCount) {
    // Rows and columns are numbered from 0 in creation order; a count of zero or less creates
    // none.
    for (int i = 0; i < rowCount; i++) {
      rows.add(new RowDescriptor(i));
    }
    for (int i = 0; i < columnCount; i++) {
      columns.add(new ColumnDescriptor(i));
    }
  }

  /**
   * Returns the grid registered at the graph, or null if there is none.
   */
  public static PartitionGrid getPartitionGrid(LayoutGraph graph) {
    final DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    // The graph itself is the key under which the graph-level provider yields the grid.
    return dp == null ? null : (PartitionGrid) dp.get(graph);
  }

  /** Returns the rows in the order of their indices. */
  public YList getRows() {
    return rows;
  }

  /** Returns the columns in the order of their indices. */
  public YList getColumns() {
    return columns;
  }

  public RowDescriptor getRow(int index) {
    return (RowDescriptor) rows.get(index);
  }

  public ColumnDescriptor getColumn(int index) {
    return (ColumnDescriptor) columns.get(index);
  }

  /** Returns the id of the cell at the given row and column index. */
  public PartitionCellId createCellId(int rowIndex, int columnIndex) {
    // Each call builds a new id object, so two ids for the same cell are distinct objects.
    return createCellId(getRow(rowIndex), getColumn(columnIndex));
  }

  /** Returns the id of the cell at the given row and column. */
  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    final ArrayList cells = new ArrayList();
    cells.add(new PartitionCellId.Pair(column, row));
    return new PartitionCellId(cells);
  }

  /**
   * Returns an id for all cells in the given rows and columns, meant for group
   * nodes that span these cells.
   */
  public PartitionCellId createCellSpanId(Collection rows, Collection columns) {
    // Builds the cross product in row-major order: rows r0,r1 and columns c0,c1 give
    // (r0,c0),(r0,c1),(r1,c0),(r1,c1), so the id's getRow and getColumn return r0 and c0. A
    // duplicate in either collection yields duplicate pairs.
    final ArrayList cells = new ArrayList();
    for (Iterator rit = rows.iterator(); rit.hasNext();) {
      final RowDescriptor row = (RowDescriptor) rit.next();
      for (Iterator cit = columns.iterator(); cit.hasNext();) {
        cells.add(new PartitionCellId.Pair((ColumnDescriptor) cit.next(), row));
      }
    }
    return new PartitionCellId(cells);
  }

  public boolean isRowOrderOptimizationEnabled() {
    return rowOrderOptimizationEnabled;
  }

  /**
   * Whether a layout may renumber the rows whose index is not fixed, so that
   * most edges between rows point to a row with a higher index. Off by default.
   */
  public void setRowOrderOptimizationEnabled(boolean enabled) {
    this.rowOrderOptimizationEnabled = enabled;
  }

  public boolean isColumnOrderOptimizationEnabled() {
    return columnOrderOptimizationEnabled;
  }

  /**
   * Whether a layout may renumber the columns whose index is not fixed, so that
   * each column lies near the columns it is connected to. Off by default.
   */
  public void setColumnOrderOptimizationEnabled(boolean enabled) {
    this.columnOrderOptimizationEnabled = enabled;
  }

  /**
   * Renumbers the columns that are not fixed by the mean index of the columns
   * their nodes are connected to.
   */
  void e(LayoutGraph graph) {
    // For each column i, sum[i] collects the column indices it is connected to and count[i] how
    // many there are.
    final double[] sum = new double[columns.size()];
    final int[] count = new int[columns.size()];
    final DataProvider cells = graph.getDataProvider(PARTITION_CELL_DPKEY);
    // Without cell assignments there is nothing to score, and the column order stays as it is.
    if (cells == null) {
      return;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final PartitionCellId s = (PartitionCellId) cells.get(e.source());
      final PartitionCellId t = (PartitionCellId) cells.get(e.target());
      // Edges at a node without an id, or with a spanning id, are ignored because such a node has
      // no single column. An edge inside one column adds that column's own index to it twice.
      if (s != null && t != null && !s.isSpanning() && !t.isSpanning()) {
        final int si = s.getColumn().getIndex();
        final int ti = t.getColumn().getIndex();
        // Each edge counts for both ends: an edge from column 0 to column 3 adds 3 to sum[0] and 0
        // to sum[3].
        sum[si] += ti;
        count[si]++;
        sum[ti] += si;
        count[ti]++;
      }
    }
    for (int i = 0; i < sum.length; i++) {
      // Turns the sums into mean neighbour indices. A column with no edges keeps its own index as
      // key, so it tends to stay in place. For example, column 2 linked to columns 0 and 4 gets
      // key 2, while column 1 linked only to column 4 gets key 4 and moves to the right of column
      // 2.
      sum[i] = count[i] > 0 ? sum[i] / count[i] : i;
    }
    reorder(columns, sum);
  }

  /**
   * Renumbers the rows that are not fixed so that rows with more outgoing than
   * incoming edges between rows come first.
   */
  void c(LayoutGraph graph) {
    // Every row starts at 0; each edge between two rows lowers its source row by 1 and raises its
    // target row by 1.
    final double[] score = new double[rows.size()];
    final DataProvider cells = graph.getDataProvider(PARTITION_CELL_DPKEY);
    if (cells == null) {
      return;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final PartitionCellId s = (PartitionCellId) cells.get(e.source());
      final PartitionCellId t = (PartitionCellId) cells.get(e.target());
      // Only edges between two different rows whose end nodes have single, non-spanning cells
      // count.
      if (s != null && t != null && !s.isSpanning() && !t.isSpanning()
          && s.getRow() != t.getRow()) {
        score[s.getRow().getIndex()]--;
        score[t.getRow().getIndex()]++;
      }
    }
    // The ascending sort puts rows with more outgoing edges first. For example, a row with 3
    // outgoing and 1 incoming edge scores -2 and comes before a row scoring +1.
    reorder(rows, score);
  }

  /**
   * Sorts the descriptors that are not fixed by the key of their current index
   * into the places that are not fixed, and renumbers all descriptors.
   */
  private static void reorder(YList list, final double[] key) {
    // Works on an array snapshot of the list and rebuilds the list from it at the end.
    final Object[] items = list.toArray();
    final ArrayList free = new ArrayList();
    for (int i = 0; i < items.length; i++) {
      // The list holds either rows or columns; the instanceof test picks the matching
      // isIndexFixed.
      if (!(items[i] instanceof RowDescriptor ? ((RowDescriptor) items[i]).isIndexFixed()
          : ((ColumnDescriptor) items[i]).isIndexFixed())) {
        // free lists, in ascending order, the positions that may receive a different descriptor.
        free.add(new Integer(i));
      }
    }
    final Object[] order = free.toArray();
    // Sorts the free positions by their key. Arrays.sort on objects is stable, so equal keys keep
    // their current relative order.
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(key[((Integer) o1).intValue()], key[((Integer) o2).intValue()]);
      }
    });
    // old keeps the original placement because items is overwritten while it is still being read
    // from.
    final Object[] old = items.clone();
    for (int k = 0; k < order.length; k++) {
      // The k-th free position receives the descriptor with the k-th smallest key. For example,
      // free positions 0,2,3 with keys 5,1,3 sort to 2,3,0. Position 0 then gets old item 2,
      // position 2 gets old item 3 and position 3 gets old item 0, while fixed position 1 is
      // untouched.
      items[((Integer) free.get(k)).intValue()] = old[((Integer) order[k]).intValue()];
    }
    list.clear();
    // Every descriptor, fixed or moved, gets its new list position as index, which restores the
    // rule that index equals position.
    for (int i = 0; i < items.length; i++) {
      if (items[i] instanceof RowDescriptor) {
        ((RowDescriptor) items[i]).setIndex(i);
      } else {
        ((ColumnDescriptor) items[i]).setIndex(i);
      }
      list.add(items[i]);
    }
  }

  /**
   * Returns the orientation of the running layout: 0 top to bottom, 1 left to
   * right, 2 bottom to top, 3 right to left. It is read from the
   * {@link OrientationLayouter} that runs the layout, 0 without one.
   */
  byte d(LayoutGraph graph) {
    final DataProvider dp = graph.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY);
    // Without the provider the result is 0; otherwise the provider's int value is narrowed to a
    // byte.
    return dp == null ? 0 : (byte) dp.getInt(graph);
  }

  /**
   * Returns whether the running layout is mirrored.
   */
  boolean b(LayoutGraph graph) {
    final DataProvider dp = graph.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY);
    // Reads the same provider as d, but as a boolean; the result is false when the provider is
    // absent.
    return dp != null && dp.getBool(graph);
  }
}
