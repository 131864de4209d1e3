/*
 * Checks how the orientation support turns a label box before placement for a given edge
 * direction. A flow-relative label turns about its own centre, including the extra turns for the
 * right side, while a default descriptor leaves the box unchanged.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.geom.OrientedRectangle;

public class EdgeLabelOrientationSupportTest {

  /**
   * The up vector (0, -1) points to smaller y, so the anchor (30, 55) is the lower left corner and
   * the box spans 30..70 by 45..55.
   */
  private static LabelLayoutData label(PreferredPlacementDescriptor ppd) {
    // a 40x10 upright label centred on (50, 50)
    return new LabelLayoutData(new OrientedRectangle(30, 55, 40, 10, 0, -1), ppd);
  }

  @Test
  public void turnsFlowRelativeLabelsAlongTheFlowAndKeepsAbsoluteOnes() {
    EdgeLabelOrientationSupport elos = new EdgeLabelOrientationSupport();
    PreferredPlacementDescriptor relative = new PreferredPlacementDescriptor();
    relative.setAngleReference((byte) 2);
    LabelLayoutData down = label(relative);
    elos.preProcessLabel(new LayoutGraph(), down, Direction.DOWN);
    assertEquals(10, down.getWidth(), 1e-9);
    assertEquals(40, down.getHeight(), 1e-9);
    assertEquals(50, down.getBounds().getCenter().x, 1e-9);
    assertEquals(50, down.getBounds().getCenter().y, 1e-9);
    // text running downwards has its top to the right
    assertEquals(1, down.getBounds().getUpX(), 1e-9);

    // on the right side, counter-rotating and turned over: -(pi/6) + pi + flow 0
    PreferredPlacementDescriptor right = new PreferredPlacementDescriptor(relative);
    right.setSideOfEdge((byte) 32);
    right.setAngle(Math.PI / 6);
    right.setAngleRotationOnRightSide((byte) 2);
    right.setAngleOffsetOnRightSide((byte) 2);
    LabelLayoutData r = label(right);
    elos.preProcessLabel(new LayoutGraph(), r, Direction.RIGHT);
    // An up vector turned by φ from upright has upY = -cos φ; with φ = 5π/6 that is cos(π/6),
    // about 0.87, so this label points down.
    assertEquals(Math.cos(Math.PI / 6), r.getBounds().getUpY(), 1e-9);

    LabelLayoutData absolute = label(new PreferredPlacementDescriptor());
    elos.preProcessLabel(new LayoutGraph(), absolute, Direction.DOWN);
    assertEquals(40, absolute.getWidth(), 1e-9);
    // The box keeps its 40 by 10 size and setLocation puts its upper left corner at (0, 0), so the
    // centre is (20, 5).
    absolute.setLocation(0, 0);
    assertEquals(20, absolute.getBounds().getCenter().x, 1e-9);
    assertEquals(5, absolute.getBounds().getCenter().y, 1e-9);
  }
}
