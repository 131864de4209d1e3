/*
 * Bounds are plain fields, all 0 until setFrame replaces the four at once; the centers derive from
 * them, so setFrame(10, 20, 30, 40) gives center (25, 40).
 */
package y.view;

/**
 * A plain stand-in for the view's node renderer: it holds only the bounds of a node (x and y are
 * the upper-left corner) and draws nothing.
 */
public class NodeRealizer {
  private double x;
  private double y;
  private double width;
  private double height;

  public NodeRealizer() {
  }

  /**
   * Sets the upper-left corner and the size.
   */
  public void setFrame(double x, double y, double width, double height) {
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

  public double getCenterX() {
    return x + width / 2;
  }

  public double getCenterY() {
    return y + height / 2;
  }
}
