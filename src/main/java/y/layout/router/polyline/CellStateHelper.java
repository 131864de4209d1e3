/*
 * Each helper wraps one cell traversal and compares it with another traversal of the same cell.
 * position maps the end points of both paths onto one clockwise coordinate around the cell border.
 * Where an end point of the other path shares a border interval with an end point of this path, it
 * is nudged by a tiny offset to either side. Every allowed combination of nudges is tried, and the
 * fewest crossings are kept.
 */
package y.layout.router.polyline;

import y.base.Edge;

/**
 * Computes whether the paths of two edges through one cell cross. Each path is seen as a chord of
 * the cell border, from its enter interval to its exit interval; two chords cross if their end
 * points alternate around the border. Where an end point of one path shares a border interval
 * with an end point of the other, their order is free: at the enter side it is taken from a
 * crossing record of the previous cell, at the exit side the order without crossing is chosen and
 * returned as a record for the next cell.
 */
class CellStateHelper
{
  private static final double EPSILON = 1e-6;

  private final EdgeCellInfo info;

  CellStateHelper(EdgeCellInfo info)
  {
    this.info = info;
  }

  /**
   * Returns the crossings of the path of this helper's info and the given other info of the same
   * cell. <code>record</code> is the order of the two edges kept from the previous cell, or null.
   */
  CrossingEffect computeCrossingEffect(EdgeCellInfo other, EdgePair record)
  {
    OrthogonalInterval a1 = info.getEnterInterval(), a2 = info.getExitInterval();
    OrthogonalInterval b1 = other.getEnterInterval(), b2 = other.getExitInterval();
    // A path that starts or ends in this cell has no interval on one side; such a pair counts as
    // not crossing and gets no record.
    if (a1 == null || a2 == null || b1 == null || b2 == null) {
      return new CrossingEffect(0, null);
    }
    PartitionCell cell = info.getCell();
    double pa1 = position(cell, a1, a1.getRange().getCenter());
    double pa2 = position(cell, a2, a2.getRange().getCenter());
    // the shared end points of the own path that b1 and b2 must be ordered against
    OrthogonalInterval s1 = shared(b1, a1, a2), s2 = shared(b2, a1, a2);
    // With a record, only the recorded order is tried. Without one, both orders are tried, so an
    // unknown order never adds a crossing.
    boolean[] enterOrders = s1 == null ? new boolean[]{true}
        : (record != null ? new boolean[]{record.firstIsLess} : new boolean[]{true, false});
    boolean[] exitOrders = s2 == null ? new boolean[]{true} : new boolean[]{true, false};
    int best = Integer.MAX_VALUE;
    boolean bestOrder = true;
    for (int i = 0; i < enterOrders.length; i++) {
      for (int j = 0; j < exitOrders.length; j++) {
        // Places the other path's point just below or above the shared center in coordinate order.
        // For example, a shared exit at y = 10 puts that point at 10 - 1e-6 or 10 + 1e-6.
        double pb1 = s1 == null ? position(cell, b1, b1.getRange().getCenter())
            : position(cell, b1, s1.getRange().getCenter() + (enterOrders[i] ? -EPSILON : EPSILON));
        double pb2 = s2 == null ? position(cell, b2, b2.getRange().getCenter())
            : position(cell, b2, s2.getRange().getCenter() + (exitOrders[j] ? -EPSILON : EPSILON));
        int count = crosses(pa1, pa2, pb1, pb2) ? 1 : 0;
        // The strict comparison keeps the first minimal combination, so when both exit orders give
        // the same count, the recorded exit order is true.
        if (count < best) {
          best = count;
          bestOrder = exitOrders[j];
        }
      }
    }
    // The record names the other edge first and this helper's edge second. It exists only when the
    // exit end points share an interval.
    EdgePair newRecord = s2 != null ? new EdgePair(other.getEdge(), info.getEdge(), bestOrder) : null;
    return new CrossingEffect(best, newRecord);
  }

  // returns the interval of a1 or a2 that lies on the same border line as b and overlaps it
  private static OrthogonalInterval shared(OrthogonalInterval b, OrthogonalInterval a1, OrthogonalInterval a2)
  {
    if (overlaps(b, a1)) {
      return a1;
    }
    return overlaps(b, a2) ? a2 : null;
  }

  private static boolean overlaps(OrthogonalInterval i1, OrthogonalInterval i2)
  {
    // Requires the same orientation, the same location within 1e-6, and ranges that overlap or
    // just touch within the same tolerance.
    return i1.isVertical() == i2.isVertical() && Math.abs(i1.getLocation() - i2.getLocation()) < EPSILON
        && i1.getMin() <= i2.getMax() + EPSILON && i2.getMin() <= i1.getMax() + EPSILON;
  }

  private static boolean crosses(double a1, double a2, double b1, double b2)
  {
    // The paths cross when exactly one of the other path's points lies strictly inside this path's
    // span. For example, a at 2 and 7 crosses b at 5 and 9, but not b at 3 and 5. A point equal to
    // an end of a counts as outside, which is why shared points are nudged.
    double min = Math.min(a1, a2), max = Math.max(a1, a2);
    return (b1 > min && b1 < max) != (b2 > min && b2 < max);
  }

  // the position of the point at coordinate c of the interval, clockwise around the cell border
  private static double position(PartitionCell cell, OrthogonalInterval oi, double c)
  {
    // Positions run 0..w along the minY side from minX, w..w+h along the maxX side with rising y,
    // w+h..2w+h back along the maxY side, and 2w+h..2w+2h along the minX side with falling y. For
    // a 10 by 20 cell at (0,0), the point y = 5 on its maxX side gives 10 + 5 = 15. An interval
    // equally far from both sides counts as lying on the max side.
    double w = cell.getWidth(), h = cell.getHeight();
    double loc = oi.getLocation();
    if (oi.isVertical()) {
      return Math.abs(loc - cell.getMinX()) < Math.abs(loc - cell.getMaxX())
          ? 2 * w + h + (cell.getMaxY() - c) : w + (c - cell.getMinY());
    } else {
      return Math.abs(loc - cell.getMinY()) < Math.abs(loc - cell.getMaxY())
          ? c - cell.getMinX() : w + h + (cell.getMaxX() - c);
    }
  }

  /**
   * The order of two edges on a border they share: whether the first one lies at the smaller
   * coordinate.
   */
  static class EdgePair
  {
    private final Edge firstEdge;
    private final Edge secondEdge;
    private final boolean firstIsLess;

    EdgePair(Edge firstEdge, Edge secondEdge, boolean firstIsLess)
    {
      this.firstEdge = firstEdge;
      this.secondEdge = secondEdge;
      this.firstIsLess = firstIsLess;
    }

    Edge getFirstEdge()
    {
      return firstEdge;
    }

    Edge getSecondEdge()
    {
      return secondEdge;
    }
  }

  /**
   * The number of crossings of two paths in a cell, with the record for the next cell, if any.
   */
  static class CrossingEffect
  {
    private final int crossingCount;
    private final EdgePair crossingRecord;

    CrossingEffect(int crossingCount, EdgePair crossingRecord)
    {
      this.crossingCount = crossingCount;
      this.crossingRecord = crossingRecord;
    }

    int getCrossingCount()
    {
      return crossingCount;
    }

    boolean hasCrossingRecord()
    {
      return crossingRecord != null;
    }

    EdgePair getCrossingRecord()
    {
      return crossingRecord;
    }
  }
}
