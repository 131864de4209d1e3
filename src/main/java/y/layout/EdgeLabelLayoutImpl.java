/*
 * A mutable holder of an edge label's oriented box, model, model parameter and preferred
 * placement; the model and parameter stay null until set.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * An edge label layout that keeps the box it is given.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {

  private OrientedRectangle box = new OrientedRectangle(0, 0, 0, 0, 0, -1);
  private EdgeLabelModel model;
  private Object param;
  /**
   * Never null: the setter substitutes a default, keeping the promise of
   * getPreferredPlacementDescriptor.
   */
  private PreferredPlacementDescriptor descriptor = new PreferredPlacementDescriptor();

  public EdgeLabelLayoutImpl() {
  }

  public OrientedRectangle getOrientedBox() {
    return box;
  }

  public void setOrientedBox(OrientedRectangle box) {
    // Keeps the given object itself, so later changes to it show in this layout.
    this.box = box;
  }

  public YRectangle getBox() {
    // Computed from the oriented box on every call, so it follows setOrientedBox.
    return box.getBoundingBox();
  }

  public Object getModelParameter() {
    return param;
  }

  public void setModelParameter(Object param) {
    this.param = param;
  }

  public EdgeLabelModel getLabelModel() {
    return model;
  }

  public void setEdgeLabelModel(EdgeLabelModel model) {
    this.model = model;
  }

  public PreferredPlacementDescriptor getPreferredPlacementDescriptor() {
    return descriptor;
  }

  /** Sets the descriptor; null gives the default one. */
  public void setPreferredPlacementDescriptor(PreferredPlacementDescriptor descriptor) {
    this.descriptor = descriptor != null ? descriptor : new PreferredPlacementDescriptor();
  }
}
