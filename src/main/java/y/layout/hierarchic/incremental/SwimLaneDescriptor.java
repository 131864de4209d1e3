/*
 * Holds the settings of one swim lane keyed by a client object, plus the position and width a
 * layout writes back. Lanes are ordered by compareTo, which compares the index set through b first
 * and compares the client objects only on a tie. The index starts at 0, so lanes whose index was
 * never set are ordered by their client objects alone.
 */
package y.layout.hierarchic.incremental;

/**
 * Describes a swim lane: a vertical band that holds the nodes mapped to this
 * descriptor by {@link y.layout.hierarchic.IncrementalHierarchicLayouter#SWIMLANE_DESCRIPTOR_DPKEY}.
 * Lanes run from left to right in the order of their index and, for equal
 * indices, of their (comparable) client objects.
 * After a layout the lane's computed position and width can be read.
 */
public class SwimLaneDescriptor implements Comparable {
  /**
   * Set once by the constructor and possibly null; it decides the order only between lanes of
   * equal index.
   */
  private final Object clientObject;
  private int index;
  private boolean indexFixed;
  private double minimumLaneWidth;
  private double leftLaneInset;
  private double rightLaneInset;
  private double laneTightness;
  private double computedLanePosition;
  private double computedLaneWidth;

  /**
   * Creates a lane for the given client object.
   */
  public SwimLaneDescriptor(Object clientObject) {
    this.clientObject = clientObject;
  }

  /** Sets the order index of this lane. */
  public void b(int index) {
    // Replaces the index that compareTo uses first. Duplicates are not checked; lanes sharing an
    // index fall back to comparing their client objects.
    this.index = index;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  public double getMinimumLaneWidth() {
    return minimumLaneWidth;
  }

  public void setMinimumLaneWidth(double minimumLaneWidth) {
    this.minimumLaneWidth = minimumLaneWidth;
  }

  public double getLeftLaneInset() {
    return leftLaneInset;
  }

  public void setLeftLaneInset(double leftLaneInset) {
    this.leftLaneInset = leftLaneInset;
  }

  public double getRightLaneInset() {
    return rightLaneInset;
  }

  public void setRightLaneInset(double rightLaneInset) {
    this.rightLaneInset = rightLaneInset;
  }

  public void setLaneTightness(double laneTightness) {
    this.laneTightness = laneTightness;
  }

  /** Returns the left border of this lane as computed by the last layout. */
  public double getComputedLanePosition() {
    return computedLanePosition;
  }

  public void setComputedLanePosition(double computedLanePosition) {
    this.computedLanePosition = computedLanePosition;
  }

  /** Returns the width of this lane as computed by the last layout. */
  public double getComputedLaneWidth() {
    return computedLaneWidth;
  }

  public void setComputedLaneWidth(double computedLaneWidth) {
    this.computedLaneWidth = computedLaneWidth;
  }

  public int compareTo(Object o) {
    final SwimLaneDescriptor other = (SwimLaneDescriptor) o;
    if (index != other.index) {
      // Explicit comparison instead of subtraction keeps the sign correct even for indices far
      // apart.
      return index < other.index ? -1 : 1;
    }
    // The client objects are compared only when this lane's object is Comparable and the other
    // lane's object is not null. A null or non-comparable object makes lanes of equal index
    // compare as 0.
    if (clientObject instanceof Comparable && other.clientObject != null) {
      return ((Comparable) clientObject).compareTo(other.clientObject);
    }
    return 0;
  }
}
