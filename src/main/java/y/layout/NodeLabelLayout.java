package y.layout;

/**
 * The layout of a node label.
 */
public interface NodeLabelLayout extends LabelLayout {

  /** Returns the model that places this label relative to its node. */
  public NodeLabelModel getLabelModel();
}
