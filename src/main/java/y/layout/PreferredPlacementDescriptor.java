/*
 * A mutable holder of an edge label's placement preferences: six bit-flag settings, an angle and a
 * distance. Setters store the byte as given, and each query tests a single bit. Several queries on
 * one setting can therefore be true at once, and a setting of 0 makes all of its queries false.
 * The copy constructor copies every field, so a copy can be changed without affecting the
 * descriptor it came from.
 */
package y.layout;

/**
 * Where an edge label prefers to be placed. Each setting is a set of bit flags, so several
 * choices can be allowed at once:
 * <ul>
 * <li>place along edge: 1 at source, 2 at target, 4 at center;</li>
 * <li>side of edge: 8 on edge, 16 left, 32 right;</li>
 * <li>side reference: 1 relative to the edge flow, 2 absolute with left in north,
 * 4 absolute with right in north;</li>
 * <li>angle reference: 1 absolute, 2 relative to the edge flow;</li>
 * <li>angle rotation on the right side: 1 co-rotating, 2 counter-rotating;</li>
 * <li>angle offset on the right side: 1 none, 2 180 degrees.</li>
 * </ul>
 * The default allows every place along and beside the edge, with an absolute angle of 0 and any
 * distance to the edge (a negative distance).
 */
public class PreferredPlacementDescriptor {

  /**
   * 7 is 1 | 2 | 4, so source, target and center are all allowed.
   */
  private byte placeAlongEdge = 7;
  /**
   * 56 is 8 | 16 | 32, so on, left of and right of the edge are all allowed.
   */
  private byte sideOfEdge = 56;
  /**
   * The remaining settings start at their first flag: side relative to the flow, absolute angle,
   * co-rotating, and no offset on the right side.
   */
  private byte sideReference = 1;
  private byte angleReference = 1;
  private byte angleRotationOnRightSide = 1;
  private byte angleOffsetOnRightSide = 1;
  /**
   * Radians, and 0 until set.
   */
  private double angle;
  /**
   * Any negative value, not only -1, reads as any distance.
   */
  private double distanceToEdge = -1;

  /**
   * Creates a descriptor with the default settings.
   */
  public PreferredPlacementDescriptor() {
  }

  /**
   * Creates a copy of the given descriptor.
   */
  public PreferredPlacementDescriptor(PreferredPlacementDescriptor other) {
    placeAlongEdge = other.placeAlongEdge;
    sideOfEdge = other.sideOfEdge;
    sideReference = other.sideReference;
    angleReference = other.angleReference;
    angleRotationOnRightSide = other.angleRotationOnRightSide;
    angleOffsetOnRightSide = other.angleOffsetOnRightSide;
    angle = other.angle;
    distanceToEdge = other.distanceToEdge;
  }

  /** Returns the preferred angle of the label, in radians. */
  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  /** Returns the preferred distance between label and edge; a negative value means any distance. */
  public double getDistanceToEdge() {
    return distanceToEdge;
  }

  public void setDistanceToEdge(double distanceToEdge) {
    this.distanceToEdge = distanceToEdge;
  }

  /**
   * No check is made; bits other than 1, 2 and 4 are stored but no query reads them.
   */
  public void setPlaceAlongEdge(byte placeAlongEdge) {
    this.placeAlongEdge = placeAlongEdge;
  }

  /**
   * Only bits 8, 16 and 32 are read, so a value such as 7 is stored and answers false to all three
   * side queries.
   */
  public void setSideOfEdge(byte sideOfEdge) {
    this.sideOfEdge = sideOfEdge;
  }

  public void setSideReference(byte sideReference) {
    this.sideReference = sideReference;
  }

  public void setAngleReference(byte angleReference) {
    this.angleReference = angleReference;
  }

  public void setAngleRotationOnRightSide(byte angleRotationOnRightSide) {
    this.angleRotationOnRightSide = angleRotationOnRightSide;
  }

  public void setAngleOffsetOnRightSide(byte angleOffsetOnRightSide) {
    this.angleOffsetOnRightSide = angleOffsetOnRightSide;
  }

  /**
   * Example: with the default 7, isAtSource, isAtTarget and isAtCenter all return true; after
   * setPlaceAlongEdge(4) only isAtCenter does.
   */
  public boolean isAtSource() {
    return (placeAlongEdge & 1) != 0;
  }

  public boolean isAtTarget() {
    return (placeAlongEdge & 2) != 0;
  }

  public boolean isAtCenter() {
    return (placeAlongEdge & 4) != 0;
  }

  public boolean isOnEdge() {
    return (sideOfEdge & 8) != 0;
  }

  public boolean isLeftOfEdge() {
    return (sideOfEdge & 16) != 0;
  }

  public boolean isRightOfEdge() {
    return (sideOfEdge & 32) != 0;
  }

  public boolean isSideRelativeToEdgeFlow() {
    return (sideReference & 1) != 0;
  }

  public boolean isSideAbsoluteWithLeftInNorth() {
    return (sideReference & 2) != 0;
  }

  public boolean isSideAbsoluteWithRightInNorth() {
    return (sideReference & 4) != 0;
  }

  /**
   * An angleReference of 3 reports both absolute and relative, since each query checks its own
   * bit.
   */
  public boolean isAngleAbsolute() {
    return (angleReference & 1) != 0;
  }

  public boolean isAngleRelativeToEdgeFlow() {
    return (angleReference & 2) != 0;
  }

  public boolean isAngleOnRightSideCoRotating() {
    return (angleRotationOnRightSide & 1) != 0;
  }

  public boolean isAngleOnRightSideCounterRotating() {
    return (angleRotationOnRightSide & 2) != 0;
  }

  public boolean isAngleOffsetOnRightSide0() {
    return (angleOffsetOnRightSide & 1) != 0;
  }

  public boolean isAngleOffsetOnRightSide180() {
    return (angleOffsetOnRightSide & 2) != 0;
  }
}
