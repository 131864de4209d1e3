/*
 * Holds the settings of one grid column, which callers set through the public setters, and the
 * position and width a layout writes back through the computed setters. The grid sets the index at
 * creation and rewrites it through the package-private setter when it renumbers columns. compareTo
 * orders columns by that index alone, so two columns with equal index compare as 0.
 */
package y.layout.hierarchic.incremental;

/**
 * Describes one column of a {@link PartitionGrid}: its minimum width, insets and
 * tightness, and, after a layout, its computed position and width.
 * Columns compare by their index.
 */
public class ColumnDescriptor implements Comparable {
  /**
   * Equal to this column's position in the grid's column list; the grid keeps that true after
   * every reorder.
   */
  private int index;
  private boolean indexFixed;
  private double minimumWidth;
  private double leftInset;
  private double rightInset;
  private double tightness;
  private double computedPosition;
  private double computedWidth;

  ColumnDescriptor(int index) {
    this.index = index;
  }

  /** Returns the index of this column in its grid. */
  public int getIndex() {
    return index;
  }

  void setIndex(int index) {
    this.index = index;
  }

  /** Whether the column order optimization keeps this column at its index. */
  public boolean isIndexFixed() {
    // Checked by the grid's reorder: a fixed column keeps both its place in the list and its index
    // while the other columns are sorted around it.
    return indexFixed;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  public double getMinimumWidth() {
    return minimumWidth;
  }

  public void setMinimumWidth(double minimumWidth) {
    this.minimumWidth = minimumWidth;
  }

  public double getLeftInset() {
    return leftInset;
  }

  public void setLeftInset(double leftInset) {
    this.leftInset = leftInset;
  }

  public double getRightInset() {
    return rightInset;
  }

  public void setRightInset(double rightInset) {
    this.rightInset = rightInset;
  }

  public double getTightness() {
    return tightness;
  }

  public void setTightness(double tightness) {
    this.tightness = tightness;
  }

  /** Returns the left border of this column as computed by the last layout. */
  public double getComputedPosition() {
    return computedPosition;
  }

  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  /** Returns the width of this column as computed by the last layout. */
  public double getComputedWidth() {
    return computedWidth;
  }

  public void setComputedWidth(double computedWidth) {
    this.computedWidth = computedWidth;
  }

  /**
   * Throws ClassCastException if o is not a ColumnDescriptor.
   */
  public int compareTo(Object o) {
    final int other = ((ColumnDescriptor) o).index;
    // Explicit comparisons instead of subtraction keep the sign correct even for indices far
    // apart, where a difference could overflow.
    return index < other ? -1 : (index == other ? 0 : 1);
  }
}
