/*
 * Holds mutable components, with norm and scale changing them in place, while rotate, orthoNormal
 * and add return new objects.
 */
package y.geom;

/**
 * A vector in the plane. {@link #norm()} and {@link #scale(double)} change this vector.
 */
public class YVector {
  private double x;
  private double y;

  public YVector(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Creates the vector <code>a - b</code>, that is, the vector pointing from b to a. */
  public YVector(YPoint a, YPoint b) {
    this(a.x - b.x, a.y - b.y);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** Returns the length of this vector. */
  public double length() {
    return Math.sqrt(x * x + y * y);
  }

  /** Scales this vector to length 1. */
  public void norm() {
    // The vector must not have length zero, since its length is the divisor.
    double l = length();
    x /= l;
    y /= l;
  }

  /** Multiplies this vector by the factor. */
  public void scale(double factor) {
    x *= factor;
    y *= factor;
  }

  /**
   * Returns this vector rotated by the angle (radians). In screen coordinates a positive angle
   * turns clockwise; <code>rotate(-Math.PI / 2)</code> of (1, 0) is (0, -1).
   */
  public YVector rotate(double angle) {
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    // This is the standard rotation matrix; this vector itself stays unchanged.
    return new YVector(x * cos - y * sin, x * sin + y * cos);
  }

  /**
   * Returns the unit normal on the right-hand side of the vector as seen on screen, i.e. the vector
   * turned a quarter clockwise: (-y, x) / length. For (1, 0) this is (0, 1).
   */
  public static YVector orthoNormal(YVector v) {
    YVector n = new YVector(-v.y, v.x);
    // A new vector is normalized, so v stays unchanged; v must not be zero.
    n.norm();
    return n;
  }

  /** Returns the point <code>p + v</code>. */
  public static YPoint add(YPoint p, YVector v) {
    return new YPoint(p.x + v.x, p.y + v.y);
  }
}
