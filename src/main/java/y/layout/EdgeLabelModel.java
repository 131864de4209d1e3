package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Describes the places an edge label can take relative to its edge.
 */
public interface EdgeLabelModel {

  /** Returns the parameter used for a label that has none. */
  public Object getDefaultParameter();

  /**
   * Returns the absolute box of a label of the given size at the given parameter.
   */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceNode, NodeLayout targetNode, Object param);

  /**
   * Returns the parameter that comes closest to the given box. A model that cannot do this throws
   * UnsupportedOperationException.
   */
  public Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout,
      NodeLayout sourceNode, NodeLayout targetNode);

  /**
   * Returns the {@link EdgeLabelCandidate}s the model offers for the label.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
      NodeLayout sourceNode, NodeLayout targetNode);
}
