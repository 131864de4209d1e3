package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The place of a label, in absolute coordinates, and the parameter of its label model that
 * describes it.
 */
public interface LabelLayout {

  /** Returns the label's box, which may be rotated. */
  public OrientedRectangle getOrientedBox();

  /** Returns the axis-parallel bounding box of the label's box. */
  public YRectangle getBox();

  /** Returns the label model parameter. */
  public Object getModelParameter();

  /** Sets the label model parameter. */
  public void setModelParameter(Object parameter);
}
