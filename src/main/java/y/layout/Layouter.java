package y.layout;

/**
 * A layout algorithm that changes the geometry of a {@link LayoutGraph} in place.
 */
public interface Layouter {

  /** Default data provider key for the edges a layouter is restricted to (edge to boolean). */
  public static final Object SELECTED_EDGES = "y.layout.Layouter.SELECTED_EDGES";

  /** Default data provider key for the nodes a layouter is restricted to (node to boolean). */
  public static final Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";

  /**
   * Returns whether this layouter can lay out the given graph.
   */
  public boolean canLayout(LayoutGraph graph);

  /**
   * Lays out the given graph.
   */
  public void doLayout(LayoutGraph graph);
}
