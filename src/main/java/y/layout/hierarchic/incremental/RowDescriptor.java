/*
 * Holds the settings of one grid row and the top and height that a layout writes back. The grid
 * sets the index at creation and rewrites it when it renumbers rows. Unlike ColumnDescriptor, this
 * class is not Comparable, so rows are ordered only by their place in the grid's list.
 */
package y.layout.hierarchic.incremental;

/**
 * Describes one row of a {@link PartitionGrid}: its minimum height, insets and
 * tightness, and, after a layout, its computed position and height.
 */
public class RowDescriptor {
  /**
   * Equal to this row's position in the grid's row list; because the setter is package-private,
   * only code in this package can change it.
   */
  private int index;
  private boolean indexFixed;
  private double minimumHeight;
  private double topInset;
  private double bottomInset;
  private double tightness;
  private double computedPosition;
  private double computedHeight;

  RowDescriptor(int index) {
    this.index = index;
  }

  /** Returns the index of this row in its grid. */
  public int getIndex() {
    return index;
  }

  void setIndex(int index) {
    this.index = index;
  }

  /** Whether the row order optimization keeps this row at its index. */
  public boolean isIndexFixed() {
    // Checked by the grid's reorder: a fixed row keeps both its place in the list and its index
    // while the other rows are sorted around it.
    return indexFixed;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  public double getMinimumHeight() {
    return minimumHeight;
  }

  public void setMinimumHeight(double minimumHeight) {
    this.minimumHeight = minimumHeight;
  }

  public double getTopInset() {
    return topInset;
  }

  public void setTopInset(double topInset) {
    this.topInset = topInset;
  }

  public double getBottomInset() {
    return bottomInset;
  }

  public void setBottomInset(double bottomInset) {
    this.bottomInset = bottomInset;
  }

  public double getTightness() {
    return tightness;
  }

  public void setTightness(double tightness) {
    this.tightness = tightness;
  }

  /** Returns the top of this row as computed by the last layout. */
  public double getComputedPosition() {
    return computedPosition;
  }

  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  /** Returns the height of this row as computed by the last layout. */
  public double getComputedHeight() {
    return computedHeight;
  }

  public void setComputedHeight(double computedHeight) {
    this.computedHeight = computedHeight;
  }
}
