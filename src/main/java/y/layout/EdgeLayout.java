package y.layout;

import y.geom.YPoint;

/**
 * The path of an edge: the source and target ports, relative to the centre of their nodes, and
 * the bends in between, in absolute coordinates.
 */
public interface EdgeLayout {

  /** Returns the number of bends. */
  public int pointCount();

  /** Returns the bend at the given index. */
  public YPoint getPoint(int index);

  /** Moves the bend at the given index. */
  public void setPoint(int index, double x, double y);

  /** Appends a bend. */
  public void addPoint(double x, double y);

  /** Removes all bends. */
  public void clearPoints();

  /** Returns the source port, relative to the source node's centre. */
  public YPoint getSourcePoint();

  /** Returns the target port, relative to the target node's centre. */
  public YPoint getTargetPoint();

  /** Sets the source port, relative to the source node's centre. */
  public void setSourcePoint(YPoint point);

  /** Sets the target port, relative to the target node's centre. */
  public void setTargetPoint(YPoint point);
}
