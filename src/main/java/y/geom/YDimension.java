/*
 * Holds a width and height pair, such as the size of an OrientedRectangle; both fields are final.
 */
package y.geom;

/**
 * An immutable width and height.
 */
public class YDimension {
  /** The width. */
  public final double width;
  /** The height. */
  public final double height;

  public YDimension(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
