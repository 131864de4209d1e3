/*
 * Immutable end style for one edge end, read by the core `g` under key `h` for source ends and key
 * `g` for target ends. All fields are final and set once; the getters return them unchanged, and
 * `f` derives enforcement from the direction value. `e` does not override `equals`, so `g` groups
 * ends by the identical style object, and only objects whose grouping value is 1 form groups.
 */
package y.layout.orthogonal.g;

/**
 * The style of one edge end for the orthogonal core {@link g}. Edges that hold the same style
 * object at the same node end form a group and share that end.
 */
public class e {

  /** Data provider key of the source end styles (edge to <code>e</code>). */
  public static final Object h = "y.layout.orthogonal.g.e.SOURCE_STYLE";

  /** Data provider key of the target end styles (edge to <code>e</code>). */
  public static final Object g = "y.layout.orthogonal.g.e.TARGET_STYLE";

  private final short kind;
  private final short grouping;
  private final short direction;
  private final boolean bus;
  private final short mode;

  /**
   * Creates an end style.
   * @param kind 1 for the end of a directed edge or group, 0 otherwise
   * @param grouping 1 for an end shared by a group, 2 for an end of its own
   * @param direction 2 if the edge direction is enforced, 1 if it is free
   * @param bus whether the end is a bus end of a target group
   * @param mode stored as given (always 1)
   */
  public e(short kind, short grouping, short direction, boolean bus, short mode) {
    this.kind = kind;
    this.grouping = grouping;
    this.direction = direction;
    this.bus = bus;
    this.mode = mode;
  }

  public short e() {
    return kind;
  }

  public short d() {
    return grouping;
  }

  public short i() {
    return direction;
  }

  /**
   * Returns whether the edge direction is enforced at this end.
   */
  public boolean f() {
    // Any other direction value, including 1, counts as free.
    return direction == 2;
  }

  /**
   * Returns whether this is a bus end of a target group.
   */
  public boolean h() {
    return bus;
  }
}
