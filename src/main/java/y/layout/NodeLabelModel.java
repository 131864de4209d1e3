package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Describes the places a node label can take relative to its node.
 */
public interface NodeLabelModel {

  /** Returns the parameter used for a label that has none. */
  public Object getDefaultParameter();

  /**
   * Returns the absolute box of a label of the given size at the given parameter.
   */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param);

  /**
   * Returns the {@link NodeLabelCandidate}s the model offers for the label.
   */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout);
}
