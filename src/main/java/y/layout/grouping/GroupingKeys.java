package y.layout.grouping;

/**
 * Data provider keys that describe the node hierarchy of a grouped graph.
 */
public interface GroupingKeys {

  /** Key of a node provider whose getBool is true for group nodes. */
  public static final Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";

  /** Key of a node provider that gives each node's id. Optional: without it a node is its own id. */
  public static final Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";

  /** Key of a node provider that gives the id of each node's parent, or null for top-level nodes. */
  public static final Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
}
