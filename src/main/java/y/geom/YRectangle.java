/*
 * Holds a final corner and size and tests whether points or rectangles lie inside. The instance
 * tests treat the border as inside, while the static test lets the caller choose.
 */
package y.geom;

/**
 * An immutable axis-parallel rectangle, given by its upper-left corner and its size.
 */
public class YRectangle {
  /** The x coordinate of the upper-left corner. */
  public final double x;
  /** The y coordinate of the upper-left corner. */
  public final double y;
  /** The width. */
  public final double width;
  /** The height. */
  public final double height;

  public YRectangle(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  /** Returns the upper-left corner. */
  public YPoint getLocation() {
    return new YPoint(x, y);
  }

  /** Whether the point lies inside this rectangle or on its border. */
  public boolean contains(YPoint p) {
    return contains(x, y, width, height, p.x, p.y, true);
  }

  /** Whether the other rectangle lies completely inside this one; the borders may touch. */
  public boolean contains(YRectangle r) {
    // Touching borders count: (2,2,3,3) lies inside (0,0,5,5), since 2 + 3 <= 0 + 5.
    return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
  }

  /**
   * Whether the point (px, py) lies inside the rectangle (x, y, w, h).
   * With <code>closed</code> a point on the border counts as inside.
   */
  public static boolean contains(double x, double y, double w, double h, double px, double py, boolean closed) {
    // For the rectangle (0,0,10,5), the point (10,5) is inside when closed and outside when not.
    if (closed) {
      return px >= x && px <= x + w && py >= y && py <= y + h;
    } else {
      return px > x && px < x + w && py > y && py < y + h;
    }
  }
}
