/*
 * Box of a node given by its upper-left corner and size; setSize keeps that corner, so re-centring
 * a resized box also needs setLocation.
 */
package y.layout;

/**
 * The box of a node. x and y give the upper-left corner; y grows downward.
 */
public interface NodeLayout {

  public double getX();

  public double getY();

  public double getWidth();

  public double getHeight();

  /** Sets the size; the upper-left corner stays. */
  public void setSize(double width, double height);

  /** Sets the upper-left corner. */
  public void setLocation(double x, double y);
}
