/*
 * Plain value object holding two minimum segment lengths for one edge. The setters store any value
 * without checks. `createCopy` copies both fields into a new descriptor, so the copy and the
 * original can be changed apart.
 */
package y.layout.orthogonal;

/**
 * Describes the layout of an edge for the orthogonal layout algorithms: the minimum lengths of
 * its first segment (at the source) and of its last segment (at the target).
 */
public class EdgeLayoutDescriptor {

  /**
   * The core `g` reads the first length at an edge's source end and the last length at its target
   * end, whichever of the two lies higher.
   */
  private double minimumFirstSegmentLength = 15;
  private double minimumLastSegmentLength = 15;

  /**
   * Creates a descriptor with minimum first and last segment lengths of 15.
   */
  public EdgeLayoutDescriptor() {
  }

  /**
   * Returns an independent copy of this descriptor.
   */
  public EdgeLayoutDescriptor createCopy() {
    EdgeLayoutDescriptor copy = new EdgeLayoutDescriptor();
    copy.minimumFirstSegmentLength = minimumFirstSegmentLength;
    copy.minimumLastSegmentLength = minimumLastSegmentLength;
    return copy;
  }

  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  public void setMinimumFirstSegmentLength(double length) {
    minimumFirstSegmentLength = length;
  }

  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  public void setMinimumLastSegmentLength(double length) {
    minimumLastSegmentLength = length;
  }
}
