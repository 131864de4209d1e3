/*
 * Places an edge label by keeping its centre at a fixed offset from the absolute source port,
 * turned to any up vector. getLabelPlacement turns a parameter into a box and createModelParameter
 * turns a box back into a parameter. Both find the port through sourcePort, so a box turned into a
 * parameter and back lands where it was. getLabelCandidates offers only the label's current place.
 */
package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * An edge label model that can place a label anywhere, turned in any direction. Its parameter
 * keeps the offset of the label's centre from the absolute source port and the label's up
 * vector, so the label moves with the source port.
 */
public class FreeEdgeLabelModel implements EdgeLabelModel {

  /** The parameter: centre offset from the source port and up vector. */
  static final class ModelParameter {
    /**
     * (dx, dy) is the offset of the label centre from the absolute source port; (upX, upY) is the
     * up vector, where (0, -1) is upright because y grows downward.
     */
    final double dx, dy, upX, upY;

    ModelParameter(double dx, double dy, double upX, double upY) {
      this.dx = dx;
      this.dy = dy;
      this.upX = upX;
      this.upY = upY;
    }
  }

  /**
   * Returns the parameter of an upright label centred on the source port.
   */
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0, 0, -1);
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceNode, NodeLayout targetNode, Object param) {
    ModelParameter p = (ModelParameter) param;
    YPoint port = sourcePort(edgeLayout, sourceNode);
    // The box is built at the origin with the label's size and up vector and only then centred, so
    // the placement does not depend on which corner the box is anchored at.
    OrientedRectangle box = new OrientedRectangle(0, 0, labelSize.width, labelSize.height, p.upX, p.upY);
    box.setCenter(port.x + p.dx, port.y + p.dy);
    return box;
  }

  public Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout,
      NodeLayout sourceNode, NodeLayout targetNode) {
    YPoint port = sourcePort(edgeLayout, sourceNode);
    YPoint c = labelBounds.getCenter();
    // Example: a source node at (0, 0) of size 30 x 30 with relative port (0, 0) puts the port at
    // (15, 15); a label centred at (40, 5) gives dx = 25 and dy = -10.
    return new ModelParameter(c.x - port.x, c.y - port.y, labelBounds.getUpX(), labelBounds.getUpY());
  }

  /**
   * Returns one candidate: the label's current place.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
      NodeLayout sourceNode, NodeLayout targetNode) {
    // A label without a parameter falls back to the default, upright and centred on the source
    // port.
    Object param = label.getModelParameter() != null ? label.getModelParameter() : getDefaultParameter();
    YList result = new YList();
    result.add(new EdgeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), edgeLayout,
        sourceNode, targetNode, param), param, label));
    return result;
  }

  private static YPoint sourcePort(EdgeLayout edgeLayout, NodeLayout sourceNode) {
    // The edge layout keeps the port relative to the source node's centre; adding the centre makes
    // it absolute.
    YPoint p = edgeLayout.getSourcePoint();
    return new YPoint(sourceNode.getX() + sourceNode.getWidth() * 0.5 + p.x,
        sourceNode.getY() + sourceNode.getHeight() * 0.5 + p.y);
  }
}
