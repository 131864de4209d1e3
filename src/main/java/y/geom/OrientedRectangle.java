/*
 * Keeps a rotated box as an anchor, a size and a unit up vector, and derives its corners, center
 * and bounding box from them. The tests either convert points into the box's own frame with
 * alongWidth and alongHeight, or compare projections on four axes, so they work at any rotation.
 * The up vector is normalized on every set. This lets those projections measure in the same units
 * as width and height.
 */
package y.geom;

/**
 * A rectangle of width w and height h that may be rotated. It is given by its anchor point and its
 * unit up vector u. The anchor is the lower-left corner with respect to u: the height runs from the
 * anchor along u, the width along the right vector r = (-u.y, u.x). The up vector (0, -1) gives an
 * upright box, which covers [ax, ax + w] x [ay - h, ay] on screen.
 */
public class OrientedRectangle {
  private double anchorX;
  private double anchorY;
  private double width;
  private double height;
  private double upX;
  private double upY;

  /** Creates a box with anchor (ax, ay), size w x h and up vector (upX, upY), which is normalized. */
  public OrientedRectangle(double ax, double ay, double w, double h, double upX, double upY) {
    this.anchorX = ax;
    this.anchorY = ay;
    this.width = w;
    this.height = h;
    setUpVector(upX, upY);
  }

  public OrientedRectangle(YPoint anchor, YDimension size, YVector up) {
    // Only the components of up are read, and they are normalized into this box, so the given
    // vector is left unchanged.
    this(anchor.x, anchor.y, size.width, size.height, up.getX(), up.getY());
  }

  public OrientedRectangle(OrientedRectangle r) {
    this(r.anchorX, r.anchorY, r.width, r.height, r.upX, r.upY);
  }

  public double getAnchorX() {
    return anchorX;
  }

  public double getAnchorY() {
    return anchorY;
  }

  public double getUpX() {
    return upX;
  }

  public double getUpY() {
    return upY;
  }

  /** Sets the up vector, normalized to length 1; the anchor stays. */
  public void setUpVector(double upX, double upY) {
    // The vector must not have length zero, since its length is the divisor.
    double l = Math.sqrt(upX * upX + upY * upY);
    this.upX = upX / l;
    this.upY = upY / l;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public YDimension getSize() {
    return new YDimension(width, height);
  }

  public YPoint getCenter() {
    return new YPoint(anchorX + 0.5 * (width * -upY + height * upX),
        anchorY + 0.5 * (width * upX + height * upY));
  }

  /** Moves the box so that its center lies at (cx, cy). */
  public void setCenter(double cx, double cy) {
    // The size and up vector stay, so moving the anchor by the center's offset moves the whole
    // box.
    YPoint c = getCenter();
    moveBy(cx - c.x, cy - c.y);
  }

  public void moveBy(double dx, double dy) {
    // All corners are derived from the anchor, so shifting it moves the whole box.
    anchorX += dx;
    anchorY += dy;
  }

  /** Returns the smallest axis-parallel rectangle that contains the box. */
  public YRectangle getBoundingBox() {
    // For the upright box with anchor (0,10), size 4 x 2 and up (0,-1), the corners are (0,10),
    // (0,8), (4,8) and (4,10), which gives YRectangle(0, 8, 4, 2).
    YPoint[] p = calcPoints(this);
    double minX = p[0].x;
    double minY = p[0].y;
    double maxX = minX;
    double maxY = minY;
    for (int i = 1; i < 4; i++) {
      minX = Math.min(minX, p[i].x);
      minY = Math.min(minY, p[i].y);
      maxX = Math.max(maxX, p[i].x);
      maxY = Math.max(maxY, p[i].y);
    }
    return new YRectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Returns the four corners: the anchor (lower left), the upper left, the upper right and the
   * lower right corner, all with respect to the up vector.
   */
  public static YPoint[] calcPoints(OrientedRectangle r) {
    double hx = r.height * r.upX;
    double hy = r.height * r.upY;
    // (wx, wy) is the width times the right vector (-upY, upX).
    double wx = r.width * -r.upY;
    double wy = r.width * r.upX;
    return new YPoint[]{
        new YPoint(r.anchorX, r.anchorY),
        new YPoint(r.anchorX + hx, r.anchorY + hy),
        new YPoint(r.anchorX + hx + wx, r.anchorY + hy + wy),
        new YPoint(r.anchorX + wx, r.anchorY + wy)};
  }

  /** Whether every corner of <code>inner</code> lies in <code>outer</code> grown by eps on every side. */
  public static boolean contains(OrientedRectangle outer, OrientedRectangle inner, double eps) {
    // Both shapes are convex, so inner lies inside outer exactly when its four corners do; each
    // corner is tested in outer's frame against [-eps, width + eps] x [-eps, height + eps].
    YPoint[] p = calcPoints(inner);
    for (int i = 0; i < p.length; i++) {
      double s = outer.alongWidth(p[i].x, p[i].y);
      double t = outer.alongHeight(p[i].x, p[i].y);
      if (s < -eps || s > outer.width + eps || t < -eps || t > outer.height + eps) {
        return false;
      }
    }
    return true;
  }

  /** Whether the box and the rectangle overlap or lie at most eps apart. */
  public static boolean intersects(OrientedRectangle box, YRectangle rect, double eps) {
    YPoint[] p = calcPoints(box);
    YPoint[] q = {new YPoint(rect.x, rect.y), new YPoint(rect.x + rect.width, rect.y),
        new YPoint(rect.x + rect.width, rect.y + rect.height), new YPoint(rect.x, rect.y + rect.height)};
    // separating axis test on the axes of both shapes
    double[][] axes = {{1, 0}, {0, 1}, {-box.upY, box.upX}, {box.upX, box.upY}};
    for (int i = 0; i < axes.length; i++) {
      double[] a = range(p, axes[i]);
      double[] b = range(q, axes[i]);
      if (a[1] < b[0] - eps || b[1] < a[0] - eps) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the point where the segment first crosses the border of the box grown by eps, seen
   * from the segment's first end point, or null if it does not cross it.
   */
  public static YPoint intersectionPoint(OrientedRectangle box, LineSegment segment, double eps) {
    YPoint a = segment.getFirstEndPoint();
    // The segment is moved into the box's frame, where the box spans [0, width] x [0, height] and
    // a border crossing is a linear equation.
    double s0 = box.alongWidth(a.x, a.y);
    double t0 = box.alongHeight(a.x, a.y);
    double ds = box.alongWidth(a.x + segment.getDeltaX(), a.y + segment.getDeltaY()) - s0;
    double dt = box.alongHeight(a.x + segment.getDeltaX(), a.y + segment.getDeltaY()) - t0;
    double best = Double.MAX_VALUE;
    double[] sides = {-eps, box.width + eps, -eps, box.height + eps};
    for (int i = 0; i < 4; i++) {
      boolean widthSide = i < 2;
      double d = widthSide ? ds : dt;
      // A zero change means the segment runs parallel to this pair of sides, so it cannot cross
      // them; a zero-length segment therefore returns null.
      if (d != 0) {
        double l = (sides[i] - (widthSide ? s0 : t0)) / d;
        double other = widthSide ? t0 + l * dt : s0 + l * ds;
        double max = widthSide ? box.height : box.width;
        // l must lie within the segment, and the crossing must fall within the grown side; the
        // smallest such l wins. A start point inside the box thus yields the exit point.
        if (l >= 0 && l <= 1 && l < best && other >= -eps && other <= max + eps) {
          best = l;
        }
      }
    }
    if (best == Double.MAX_VALUE) {
      return null;
    }
    return new YPoint(a.x + best * segment.getDeltaX(), a.y + best * segment.getDeltaY());
  }

  /** The coordinate of (x, y) along the width, measured from the anchor. */
  private double alongWidth(double x, double y) {
    // This is the dot product with the right vector (-upY, upX). For an upright box the point (ax
    // + 3, ay - 1) gives 3 here and 1 along the height.
    return (x - anchorX) * -upY + (y - anchorY) * upX;
  }

  /** The coordinate of (x, y) along the height, measured from the anchor. */
  private double alongHeight(double x, double y) {
    return (x - anchorX) * upX + (y - anchorY) * upY;
  }

  private static double[] range(YPoint[] p, double[] axis) {
    // The extreme start values make the first point set both bounds.
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < p.length; i++) {
      double v = p[i].x * axis[0] + p[i].y * axis[1];
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    return new double[]{min, max};
  }
}
