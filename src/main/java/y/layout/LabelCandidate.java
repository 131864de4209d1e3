/*
 * Holds one possible place of a label: its box, the model parameter that yields that box and the
 * label it is for, plus a profit value that callers may set and read.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A place a label can take: its box and the model parameter that gives it.
 */
public class LabelCandidate {

  private final OrientedRectangle box;
  private final Object parameter;
  private final LabelLayout owner;
  /**
   * Starts at 0 and is only stored and returned here.
   */
  private double customProfit;

  /**
   * Creates a candidate for the owner label. Whether it lies inside the label's node (internal)
   * is not kept.
   */
  public LabelCandidate(OrientedRectangle box, Object parameter, LabelLayout owner, boolean internal) {
    // The box and parameter are kept as given, not copied, so later changes to the box show
    // through getBox.
    this.box = box;
    this.parameter = parameter;
    this.owner = owner;
  }

  public OrientedRectangle getBox() {
    return box;
  }

  /** Returns the model parameter that places the label at this candidate. */
  public Object getParameter() {
    return parameter;
  }

  public LabelLayout getOwner() {
    return owner;
  }

  public double getCustomProfit() {
    return customProfit;
  }

  public void setCustomProfit(double customProfit) {
    this.customProfit = customProfit;
  }
}
