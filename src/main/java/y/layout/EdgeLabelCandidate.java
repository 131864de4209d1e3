/*
 * Adds no state to LabelCandidate; it only ties a candidate box and model parameter to an edge
 * label.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A place an edge label can take.
 */
public class EdgeLabelCandidate extends LabelCandidate {

  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner) {
    // The internal flag defaults to false.
    this(box, parameter, owner, false);
  }

  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner, boolean internal) {
    super(box, parameter, owner, internal);
  }
}
