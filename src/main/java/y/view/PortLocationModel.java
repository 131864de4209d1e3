package y.view;

import y.geom.YPoint;

/**
 * Places node ports through model parameters.
 */
public interface PortLocationModel {
  /** Returns the location the parameter gives the port. */
  YPoint getLocation(NodePort port, PortLocationModelParameter parameter);

  /** Returns a parameter for the given location at the given node. */
  PortLocationModelParameter createParameter(NodeRealizer node, YPoint location);
}
