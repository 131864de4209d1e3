/*
 * A LabelCandidate owned by a node label; every argument goes unchanged to LabelCandidate's
 * constructor.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A place a node label can take.
 */
public class NodeLabelCandidate extends LabelCandidate {

  public NodeLabelCandidate(OrientedRectangle box, Object parameter, NodeLabelLayout owner, boolean internal) {
    super(box, parameter, owner, internal);
  }
}
