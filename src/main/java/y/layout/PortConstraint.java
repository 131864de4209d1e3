/*
 * An immutable pair of side and strength for one edge end, with static lookups that read an edge's
 * constraints from the graph's source and target providers. Sides are the single bits 1, 2, 4 and
 * 8, matching PortCandidate directions, and 0 means any side. Instances come only from the create
 * factories, which store the side without checking it.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;

/**
 * The side of its node at which an edge end should connect. A strong constraint also keeps the
 * current port coordinates.
 */
public class PortConstraint {

  public static final byte ANY_SIDE = 0;
  public static final byte NORTH = 1;
  public static final byte SOUTH = 2;
  public static final byte EAST = 4;
  public static final byte WEST = 8;

  private final byte side;
  private final boolean strong;

  private PortConstraint(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  /**
   * Returns a weak constraint for the given side.
   */
  public static PortConstraint create(byte side) {
    return new PortConstraint(side, false);
  }

  /**
   * Returns a constraint for the given side; a strong one keeps the current port coordinates.
   */
  public static PortConstraint create(byte side, boolean strong) {
    return new PortConstraint(side, strong);
  }

  /**
   * Returns the source port constraint of the edge registered under
   * {@link PortConstraintKeys#SOURCE_PORT_CONSTRAINT_KEY}, or null.
   */
  public static PortConstraint getSPC(LayoutGraph graph, Edge e) {
    return get(graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY), e);
  }

  /**
   * Returns the target port constraint of the edge registered under
   * {@link PortConstraintKeys#TARGET_PORT_CONSTRAINT_KEY}, or null.
   */
  public static PortConstraint getTPC(LayoutGraph graph, Edge e) {
    return get(graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY), e);
  }

  /**
   * Returns whether the edge has a source or a target port constraint.
   */
  public static boolean hasPC(LayoutGraph graph, Edge e) {
    // Looks up the source provider first and consults the target provider only when no source
    // constraint is found.
    return getSPC(graph, e) != null || getTPC(graph, e) != null;
  }

  private static PortConstraint get(DataProvider dp, Edge e) {
    // A missing provider, a missing value and a value of another type all give null, so callers
    // need only one null check.
    Object pc = dp == null ? null : dp.get(e);
    return pc instanceof PortConstraint ? (PortConstraint) pc : null;
  }

  /** Returns one of ANY_SIDE, NORTH, SOUTH, EAST and WEST. */
  public byte getSide() {
    return side;
  }

  public boolean isStrong() {
    return strong;
  }

  public boolean isAtAnySide() {
    // Only side 0 counts as any side; a side with several bits set matches none of the is-at
    // queries.
    return side == ANY_SIDE;
  }

  public boolean isAtNorth() {
    return side == NORTH;
  }

  public boolean isAtSouth() {
    return side == SOUTH;
  }

  public boolean isAtEast() {
    return side == EAST;
  }

  public boolean isAtWest() {
    return side == WEST;
  }

  public String toString() {
    return "PortConstraint[side=" + side + ", strong=" + strong + "]";
  }
}
