/*
 * A value object for one possible edge-end port: direction bits, an offset from the node centre,
 * and whether the port is fixed to that offset. Free candidates are built with zero offsets, while
 * fixed ones keep the given offsets. Candidates convert to and from PortConstraint, whose sides
 * use the same bits 1, 2, 4 and 8; 0xFF here corresponds to ANY_SIDE there. Lists of candidates
 * are read for each edge end through the two keys.
 */
package y.layout;

/**
 * A possible port of an edge end: a direction in which the edge leaves the node and, for a fixed
 * candidate, an offset relative to the node centre. Directions: 1 north, 2 south, 4 east,
 * 8 west, 0xFF any.
 */
public class PortCandidate {

  /** Key of an edge provider that gives a java.util.List of the source end's candidates. */
  public static final Object SOURCE_PCLIST_DPKEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";

  /** Key of an edge provider that gives a java.util.List of the target end's candidates. */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";

  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final boolean fixed;

  private PortCandidate(double xOffset, double yOffset, int direction, boolean fixed) {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.fixed = fixed;
  }

  /**
   * Returns a free candidate in the given direction.
   */
  public static PortCandidate createCandidate(int direction) {
    return new PortCandidate(0, 0, direction, false);
  }

  /**
   * Returns a fixed candidate at the given offset from the node centre.
   */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction) {
    return new PortCandidate(xOffset, yOffset, direction, true);
  }

  /**
   * Returns a free candidate on the side of the given constraint (any side gives 0xFF).
   */
  public static PortCandidate createCandidate(PortConstraint pc) {
    // The constraint's strong flag is dropped, so the result is always a free candidate with zero
    // offsets.
    return createCandidate(pc.isAtAnySide() ? 0xFF : (int) pc.getSide());
  }

  public int getDirection() {
    return direction;
  }

  public double getXOffset() {
    return xOffset;
  }

  public double getYOffset() {
    return yOffset;
  }

  public boolean isFixed() {
    return fixed;
  }

  /**
   * Returns a constraint on this candidate's side, strong if the candidate is fixed.
   */
  public PortConstraint toPortConstraint() {
    // A direction of 0 also yields ANY_SIDE, since that side is the value 0. Offsets are not
    // carried over, so a round trip through a constraint loses them.
    byte side = direction == 0xFF ? PortConstraint.ANY_SIDE : (byte) direction;
    return PortConstraint.create(side, fixed);
  }

  public boolean equals(Object o) {
    if (!(o instanceof PortCandidate)) {
      return false;
    }
    PortCandidate pc = (PortCandidate) o;
    return pc.xOffset == xOffset && pc.yOffset == yOffset && pc.direction == direction && pc.fixed == fixed;
  }

  public int hashCode() {
    // Folds the combined bit patterns of both offsets down to 32 bits, then mixes in the direction
    // and the fixed flag.
    long bits = Double.doubleToLongBits(xOffset) * 31 + Double.doubleToLongBits(yOffset);
    return (int) (bits ^ (bits >>> 32)) * 31 + direction * 2 + (fixed ? 1 : 0);
  }

  public String toString() {
    return "PortCandidate[" + xOffset + ", " + yOffset + ", dir=" + direction + ", fixed=" + fixed + "]";
  }
}
