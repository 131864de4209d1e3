/*
 * Holds a label's box and its preferred placement descriptor for a core layouter, which may move
 * the box through setLocation and read it back through getBounds.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The box and the placement wishes of one label, as a core layouter sees them. Equality is
 * identity.
 */
public class LabelLayoutData {

  private OrientedRectangle bounds;
  private PreferredPlacementDescriptor ppd;

  /**
   * Creates the data for a label with the given box and placement wishes.
   */
  public LabelLayoutData(OrientedRectangle bounds, PreferredPlacementDescriptor ppd) {
    this.bounds = bounds;
    this.ppd = ppd;
  }

  /** Returns the box of the label. */
  public OrientedRectangle getBounds() {
    return bounds;
  }

  /** Returns the width of the axis-parallel box around the label. */
  public double getWidth() {
    // For a turned box this is larger than the label's own width; with up vector (0, -1) it is the
    // label width itself.
    return bounds.getBoundingBox().width;
  }

  /** Returns the height of the axis-parallel box around the label. */
  public double getHeight() {
    return bounds.getBoundingBox().height;
  }

  /**
   * Moves the label so that the upper-left corner of its axis-parallel box is at (x, y).
   */
  public void setLocation(double x, double y) {
    YRectangle r = bounds.getBoundingBox();
    // Shifts the box by the gap between its bounding-box corner and the target, so the box keeps
    // its orientation. Example: a corner at (5, 8) and a target of (0, 0) move it by (-5, -8).
    bounds.moveBy(x - r.x, y - r.y);
  }

  public PreferredPlacementDescriptor getPreferredPlacementDescriptor() {
    return ppd;
  }

  public void setPreferredPlacementDescriptor(PreferredPlacementDescriptor ppd) {
    this.ppd = ppd;
  }
}
