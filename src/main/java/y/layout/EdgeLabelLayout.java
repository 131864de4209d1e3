package y.layout;

/**
 * The layout of an edge label.
 */
public interface EdgeLabelLayout extends LabelLayout {

  /** Returns the model that places this label relative to its edge. */
  public EdgeLabelModel getLabelModel();

  /** Returns where the label prefers to be placed; never null. */
  public PreferredPlacementDescriptor getPreferredPlacementDescriptor();
}
