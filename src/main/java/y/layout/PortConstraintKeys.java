package y.layout;

/**
 * Data provider keys for port constraints and edge groups at the ends of edges.
 */
public interface PortConstraintKeys {

  /** Key of an edge provider that gives the {@link PortConstraint} of each edge's source end. */
  public static final Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";

  /** Key of an edge provider that gives the {@link PortConstraint} of each edge's target end. */
  public static final Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";

  /** Key of an edge provider that gives a group id for each edge's source end. */
  public static final Object SOURCE_GROUPID_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";

  /** Key of an edge provider that gives a group id for each edge's target end. */
  public static final Object TARGET_GROUPID_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
}
