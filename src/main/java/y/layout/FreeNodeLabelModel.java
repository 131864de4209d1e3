/*
 * Places an upright label with its centre at an offset from the node's centre, taken from a YPoint
 * parameter, and offers the label's current place as its only candidate.
 */
package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A node label model that places an upright label anywhere. Its parameter is a {@link YPoint}:
 * the offset of the label's centre from the node's centre. The default parameter centres the
 * label on the node.
 */
public class FreeNodeLabelModel implements NodeLabelModel {

  public Object getDefaultParameter() {
    return YPoint.ORIGIN;
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param) {
    YPoint offset = (YPoint) param;
    // The up vector is always (0, -1), so the box is never turned; only its centre comes from the
    // parameter.
    OrientedRectangle box = new OrientedRectangle(0, 0, labelSize.width, labelSize.height, 0, -1);
    // Example: a node at (10, 20) of size 40 x 30 has centre (30, 35); offset (0, -25) puts the
    // label centre at (30, 10).
    box.setCenter(nodeLayout.getX() + nodeLayout.getWidth() * 0.5 + offset.x,
        nodeLayout.getY() + nodeLayout.getHeight() * 0.5 + offset.y);
    return box;
  }

  /**
   * Returns one candidate: the label's current place.
   */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
    // A null parameter falls back to the origin, which centres the label; the candidate is marked
    // as not internal.
    Object param = label.getModelParameter() != null ? label.getModelParameter() : getDefaultParameter();
    OrientedRectangle box = getLabelPlacement(label.getOrientedBox().getSize(), nodeLayout, param);
    YList result = new YList();
    result.add(new NodeLabelCandidate(box, param, label, false));
    return result;
  }
}
