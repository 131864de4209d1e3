/*
 * Computes a label's final angle from its preferred placement descriptor and the edge's flow
 * direction, then turns the label's oriented box in place about its centre.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YPoint;

/**
 * Turns edge label boxes as their {@link PreferredPlacementDescriptor} asks, before a core
 * layouter places them. Angles turn clockwise on the screen; angle 0 gives upright text.
 */
public class EdgeLabelOrientationSupport {

  /**
   * Creates a new instance.
   */
  public EdgeLabelOrientationSupport() {
  }

  /**
   * Turns the label's box about its centre to the angle of its preferred placement. A
   * flow-relative angle is added to the angle of the edge's flow direction (0 for flow to the
   * right). Afterwards the label data's width and height give the extent of the turned box.
   */
  public void preProcessLabel(LayoutGraph graph, LabelLayoutData label, Direction edgeFlow) {
    PreferredPlacementDescriptor ppd = label.getPreferredPlacementDescriptor();
    double angle = ppd.getAngle();
    if (ppd.isAngleRelativeToEdgeFlow()) {
      // Only a label placed right of the edge alone is adjusted. Example: angle pi/6 with
      // counter-rotation and the 180 offset gives -pi/6 + pi = 5pi/6, and flow DOWN then makes it
      // 4pi/3.
      if (ppd.isRightOfEdge() && !ppd.isLeftOfEdge() && !ppd.isOnEdge()) {
        // a label right of the edge can turn the other way or be turned over
        if (ppd.isAngleOnRightSideCounterRotating()) {
          angle = -angle;
        }
        if (ppd.isAngleOffsetOnRightSide180()) {
          angle += Math.PI;
        }
      }
      angle += flowAngle(edgeFlow);
    }
    OrientedRectangle b = label.getBounds();
    // Read before turning and set back after, so the box turns about its centre.
    YPoint c = b.getCenter();
    // Angle 0 gives up vector (0, -1), pointing up on screen; angle pi/2 gives (1, 0), pointing
    // right, which is the clockwise turn.
    b.setUpVector(Math.sin(angle), -Math.cos(angle));
    b.setCenter(c.x, c.y);
  }

  private static double flowAngle(Direction d) {
    if (d == Direction.DOWN) {
      return Math.PI / 2;
    } else if (d == Direction.LEFT) {
      return Math.PI;
    } else if (d == Direction.UP) {
      return -Math.PI / 2;
    }
    // RIGHT, and any other value, adds nothing.
    return 0;
  }
}
