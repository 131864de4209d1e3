package y.view;

/**
 * A port location in terms of its model.
 */
public interface PortLocationModelParameter {
  /** Returns the model that created this parameter. */
  PortLocationModel getModel();
}
