/*
 * Routes edges one at a time with a best-first search over cell entrances. findPaths prepares each
 * edge, search seeds the queue with start entrances, and expand steps into neighbor cells through
 * candidate enter intervals. Each step is priced by baseCost plus extension costs and queued with
 * a length-based estimate of the rest of the way. A found path is stored, its port candidates are
 * occupied and its cell traversals are registered in the span trackers, so every later edge is
 * priced against the earlier ones; the queue and reached are fields cleared per search, so
 * searches must not overlap.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.PortCandidate;

/**
 * Finds the cheapest path of each edge through the cells of a {@link GraphPartition}. The states of
 * the search are {@link CellEntrance}s; their cost is the path length, the bends and the port,
 * monotony and segment length penalties, plus the costs of the registered
 * {@link PathSearchExtension}s.
 */
public class PathSearch
{
  /** The cost of one unit of path length. */
  private static final double LENGTH_COST = 0.01;
  /**
   * Minimum improvement needed before an already queued entrance is re-linked, so that rounding
   * noise does not trigger updates.
   */
  private static final double EPSILON = 1e-6;

  private final GraphPartition partition;
  private final PathSearchConfiguration configuration;
  private final List extensions = new ArrayList();
  private final List handlers = new ArrayList();
  private final List calculators = new ArrayList();
  /**
   * Keeps the path of every routed edge across calls of findPaths.
   */
  private final HashMap finalizedPaths = new HashMap();
  private final EntranceQueue queue = new EntranceQueue();
  /**
   * Per entrance of the current search, the part of its enter interval where the length charged so
   * far assumes the path; the length of the next step is measured from there.
   */
  private final HashMap reached = new HashMap();

  PathSearch(GraphPartition partition, PathSearchConfiguration configuration)
  {
    this.partition = partition;
    this.configuration = configuration;
  }

  PathSearchConfiguration getConfiguration()
  {
    return configuration;
  }

  GraphPartition getPartition()
  {
    return partition;
  }

  /**
   * Registers the extension and initializes it with the configuration.
   */
  void addPathSearchExtension(PathSearchExtension extension)
  {
    extensions.add(extension);
    // The extension is initialized at once, so the configuration must be complete before it is
    // registered.
    extension.initialize(configuration);
  }

  public void addCellEntranceHandler(CellEntranceHandler handler)
  {
    handlers.add(handler);
  }

  public void removeCellEntranceHandler(CellEntranceHandler handler)
  {
    handlers.remove(handler);
  }

  public void addAdditionalEnterIntervalCalculator(EnterIntervalCalculator calculator)
  {
    calculators.add(calculator);
  }

  public void removeAdditionalEnterIntervalCalculator(EnterIntervalCalculator calculator)
  {
    calculators.remove(calculator);
  }

  /**
   * Returns the path found for the edge, or <code>null</code>.
   */
  public Path getFinalizedPath(Edge edge)
  {
    return (Path) finalizedPaths.get(edge);
  }

  /**
   * Searches the paths of the edges of the context, one edge after the other.
   */
  void findPaths(PathSearchContext context)
  {
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((PathSearchExtension) it.next()).initializeEdges(context);
    }
    for (EdgeCursor ec = context.getEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      context.setCurrentEdge(edge);
      EdgePortCandidates portCandidates = configuration.getEdgeData(edge);
      // Candidates are prepared before the extensions see the edge and are occupied only after a
      // path has been found.
      portCandidates.prepareCandidates();
      for (Iterator it = extensions.iterator(); it.hasNext();) {
        ((PathSearchExtension) it.next()).initializeCurrentEdge(context);
      }
      // An edge without source cells or target cells is not searched and is treated as cancelled.
      Path path = context.sourceCellCount() > 0 && context.targetCellCount() > 0 ? search(context) : null;
      if (path != null) {
        finalizedPaths.put(edge, path);
        context.getPathSearchResult().setPath(edge, path);
        // Occupying the candidates at both ends and registering the traversals makes them visible
        // to the edges searched later, so the order of the edges affects the result.
        portCandidates.occupyCandidates(path, true);
        portCandidates.occupyCandidates(path, false);
        registerEdgeCells(context, path);
        for (Iterator it = extensions.iterator(); it.hasNext();) {
          ((PathSearchExtension) it.next()).finalizeCurrentEdge(context);
        }
      } else {
        for (Iterator it = extensions.iterator(); it.hasNext();) {
          ((PathSearchExtension) it.next()).cancelCurrentEdge(context);
        }
      }
    }
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((PathSearchExtension) it.next()).finalizeEdges(context);
    }
  }

  /**
   * Records the cell traversals of the path in the span trackers of the cells, so that the edges
   * routed later see this one. Traversals shared with the path of another edge are recorded
   * already.
   */
  private static void registerEdgeCells(PathSearchContext context, Path path)
  {
    for (Iterator it = context.getPathSearchResult().getEdgeInfo(path).getEdgeCellInfos().iterator(); it.hasNext();) {
      EdgeCellInfo info = (EdgeCellInfo) it.next();
      if (info.getEdge() == path.getEdge()) {
        info.getCell().getState().addEdgeCells(info);
      }
    }
  }

  /**
   * Calls cleanup on the extensions.
   */
  void cleanup()
  {
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((PathSearchExtension) it.next()).cleanup();
    }
  }

  private Path search(PathSearchContext context)
  {
    final Edge edge = context.getCurrentEdge();
    final EdgeLayoutDescriptor descriptor = context.getCurrentEdgeLayoutDescriptor();
    // the entrances created so far per cell, to find equivalent ones
    final HashMap cellEntrances = new HashMap();
    // queue and reached are shared fields, so what is left from the previous edge is dropped
    // first.
    queue.clear();
    reached.clear();

    List starts = new ArrayList();
    for (int i = 0; i < context.sourceCellCount(); i++) {
      // Plain start entrances have only a cell: no enter interval, no direction and no
      // predecessor.
      starts.add(new CellEntrance(context.getSourceCell(i)));
    }
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((PathSearchExtension) it.next()).appendStartEntrances(starts);
    }
    for (Iterator it = starts.iterator(); it.hasNext();) {
      CellEntrance start = (CellEntrance) it.next();
      CellEntrance prev = start.getPreviousEntrance();
      double cost = start.getCosts();
      // Start entrances added by extensions may carry a predecessor and an enter interval but no
      // traversal info. For those, the step from the predecessor is built and priced here as
      // expand would do it, and its reached part is set.
      if (prev != null && start.getPreviousEdgeCellInfo() == null && start.getEnterInterval() != null) {
        EdgeCellInfo info = new EdgeCellInfo(edge, prev.getCell(), prev.getEnterInterval(), start.getEnterInterval(),
            prev.getEnterDirection(), start.getEnterDirection(), segmentNo(prev));
        start.setPreviousEdgeCellInfo(info);
        start.b(prev.c() || !context.isSourceCell(prev.getCell()));
        cost += baseCost(context, descriptor, prev, start.getCell(), start.getEnterInterval(), info);
        reached.put(start, closestPart(reachedPart(prev), start.getEnterInterval()));
      }
      for (Iterator ext = extensions.iterator(); ext.hasNext();) {
        cost += ((PathSearchExtension) ext.next()).calculateStartEntranceCost(start);
      }
      start.setCosts(cost);
      process(start, context, CellEntranceHandler.MODE_A);
      register(cellEntrances, start);
      // The queue is ordered by cost plus the estimated rest, as in A*.
      queue.insert(start, cost + heuristic(context, start));
    }

    // The search also stops, and returns null, when the configuration reports that no computing
    // time is left.
    while (!queue.isEmpty() && configuration.getRestOfComputingTime() > 0) {
      CellEntrance current = queue.poll();
      // The target test runs when an entrance is polled, not when it is created, so the cheapest
      // queued target entrance wins. Start entrances have no enter direction and are never
      // accepted, even inside a target cell. An entrance that an extension rejects is expanded
      // like any other.
      if (current.getEnterDirection() != null && context.isTargetCell(current.getCell())
          && isValidTarget(current)) {
        queue.clear();
        List entrances = new ArrayList();
        // Following the predecessors back from the target and inserting each at the front gives
        // the source-to-target order.
        for (CellEntrance e = current; e != null; e = e.getPreviousEntrance()) {
          entrances.add(0, e);
        }
        return new Path(edge, entrances);
      }
      expand(context, descriptor, current, cellEntrances);
    }
    queue.clear();
    return null;
  }

  private void expand(PathSearchContext context, EdgeLayoutDescriptor descriptor, CellEntrance current,
                      HashMap cellEntrances)
  {
    final Edge edge = context.getCurrentEdge();
    final PartitionCell cell = current.getCell();
    final CellEntrance prev = current.getPreviousEntrance();
    for (Iterator it = partition.getNeighbors(cell).iterator(); it.hasNext();) {
      PartitionCell next = (PartitionCell) it.next();
      // Stepping straight back into the predecessor's cell is never considered.
      if (prev != null && prev.getCell() == next) {
        continue;
      }
      OrthogonalInterval common = getCommonInterval(cell, next);
      Direction dir = getEnterDirection(current, next);
      List intervals = enterIntervals(context, current, next, common, dir);
      // Iterates over a copy, so a calculator may add or remove calculators while it runs.
      for (Iterator calcs = new ArrayList(calculators).iterator(); calcs.hasNext();) {
        ((EnterIntervalCalculator) calcs.next()).appendEnterIntervals(current, next, common, intervals, context);
      }
      // Runs after the calculators so that their intervals also get straight parts.
      addStraightParts(current, dir, intervals);
      int n = intervals.size();
      OrthogonalInterval[] ivs = (OrthogonalInterval[]) intervals.toArray(new OrthogonalInterval[n]);
      EdgeCellInfo[] infos = new EdgeCellInfo[n];
      double[] costs = new double[n];
      int segNo = segmentNo(current);
      for (int i = 0; i < n; i++) {
        infos[i] = new EdgeCellInfo(edge, cell, current.getEnterInterval(), ivs[i], current.getEnterDirection(), dir, segNo);
        costs[i] = current.getCosts() + baseCost(context, descriptor, current, next, ivs[i], infos[i]);
      }
      // Every extension is handed the unchanged base costs, while its additions are summed
      // separately in sum.
      double[] sum = (double[]) costs.clone();
      boolean leavesSource = context.isSourceCell(cell) && !context.isSourceCell(next);
      for (Iterator ext = extensions.iterator(); ext.hasNext();) {
        PathSearchExtension extension = (PathSearchExtension) ext.next();
        double[] c = extension.calculateIntervalCosts(current, next, ivs, infos, costs);
        for (int i = 0; i < n; i++) {
          sum[i] += c[i];
          // the corner distance at the source is charged as for a start entrance out of the source
          if (leavesSource && extension instanceof NodeCornerDistanceExtension) {
            // A temporary entrance that carries the step only for this cost query; it is never
            // queued.
            CellEntrance step = new CellEntrance(next);
            step.setPreviousEntrance(current);
            step.setEnterInterval(ivs[i]);
            sum[i] += extension.calculateStartEntranceCost(step);
          }
        }
      }
      for (int i = 0; i < n; i++) {
        relax(context, cellEntrances, current, next, ivs[i], dir, infos[i], sum[i]);
      }
    }
  }

  private void relax(PathSearchContext context, HashMap cellEntrances, CellEntrance current, PartitionCell next,
                     OrthogonalInterval interval, Direction dir, EdgeCellInfo info, double cost)
  {
    // An entrance into next is equivalent when its direction and range (within 1e-6) match; the
    // direction fixes the side of next that is entered, and so the location too.
    CellEntrance existing = null;
    List list = (List) cellEntrances.get(next);
    if (list != null) {
      for (Iterator it = list.iterator(); it.hasNext();) {
        CellEntrance e = (CellEntrance) it.next();
        if (e.getEnterDirection() == dir && e.getEnterInterval() != null && e.getEnterInterval().hasSameRange(interval)) {
          existing = e;
          break;
        }
      }
    }
    if (existing == null) {
      CellEntrance e = new CellEntrance(next);
      link(context, e, current, interval, dir, info, cost);
      reached.put(e, closestPart(reachedPart(current), interval));
      // Handlers learn whether an entrance is a start (MODE_A), new (MODE_B) or re-linked at a
      // lower cost (MODE_C).
      process(e, context, CellEntranceHandler.MODE_B);
      register(cellEntrances, e);
      queue.insert(e, cost + heuristic(context, e));
    } else if (queue.contains(existing) && cost < existing.getCosts() - EPSILON) {
      link(context, existing, current, interval, dir, info, cost);
      reached.put(existing, closestPart(reachedPart(current), interval));
      process(existing, context, CellEntranceHandler.MODE_C);
      queue.update(existing, cost + heuristic(context, existing));
    }
  }

  private static void link(PathSearchContext context, CellEntrance e, CellEntrance current, OrthogonalInterval interval,
                           Direction dir, EdgeCellInfo info, double cost)
  {
    e.setEnterInterval(interval);
    e.setEnterDirection(dir);
    e.setPreviousEntrance(current);
    e.setPreviousEdgeCellInfo(info);
    // The flag is sticky: once any step has changed direction it stays set. The step out of a
    // start entrance never sets it, because a start entrance has no direction.
    e.setDirectionChanged(current.isDirectionChanged()
        || (current.getEnterDirection() != null && current.getEnterDirection() != dir));
    e.setCosts(cost);
    e.b(current.c() || !context.isSourceCell(current.getCell()));
  }

  private static void register(HashMap cellEntrances, CellEntrance e)
  {
    List list = (List) cellEntrances.get(e.getCell());
    if (list == null) {
      cellEntrances.put(e.getCell(), list = new ArrayList());
    }
    list.add(e);
  }

  private void process(CellEntrance e, PathSearchContext context, byte mode)
  {
    // Iterates over a copy, so handlers may be added or removed while entrances are processed.
    for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
      ((CellEntranceHandler) it.next()).process(e, context, mode);
    }
  }

  private boolean isValidTarget(CellEntrance e)
  {
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      if (!((PathSearchExtension) it.next()).isValidTargetEntrance(e)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the number of the segment with which the path enters the cell of the entrance.
   */
  private static int segmentNo(CellEntrance e)
  {
    EdgeCellInfo info = e.getPreviousEdgeCellInfo();
    // Segment number after the bends of the previous step: e.g. a step entered with segment 2 that
    // bends once gives 3; a start entrance gives 0.
    return info == null ? 0 : info.getEnterSegmentNo() + info.getBendCount();
  }

  /**
   * The default enter intervals: the common border and single points at the fixed port candidates
   * of the end nodes where the path leaves the source or enters the target.
   */
  private List enterIntervals(PathSearchContext context, CellEntrance current, PartitionCell next,
                              OrthogonalInterval common, Direction dir)
  {
    List result = new ArrayList();
    result.add(common);
    EdgePortCandidates pc = configuration.getEdgeData(context.getCurrentEdge());
    boolean leavesSource = context.isSourceCell(current.getCell()) && !context.isSourceCell(next);
    boolean entersTarget = context.isTargetCell(next) && !context.isTargetCell(current.getCell());
    // k=0 handles the source end and k=1 the target end; each applies only to the step that
    // crosses out of the source cells or into the target cells.
    for (int k = 0; k < 2; k++) {
      boolean source = k == 0;
      if (source ? !leavesSource : !entersTarget) {
        continue;
      }
      for (Iterator it = pc.getFixedCandidates(source).iterator(); it.hasNext();) {
        YPoint p = pc.getCandidatePoint((PortCandidate) it.next(), source);
        // Only the coordinate along the border is tested: e.g. a candidate at (50, 20) on a
        // vertical border at x=50 that spans y 10..30 yields the point interval [20, 20] at x=50.
        double c = p == null ? 0 : (common.isVertical() ? p.getY() : p.getX());
        if (p != null && common.getRange().distanceTo(c) == 0) {
          result.add(new OrthogonalInterval(c, c, common.getLocation(), common.isVertical()));
        }
      }
    }
    return result;
  }

  /**
   * On a straight run, adds for each interval the part of it that continues the current interval,
   * so that the path can go on without a bend.
   */
  private static void addStraightParts(CellEntrance current, Direction dir, List intervals)
  {
    OrthogonalInterval enter = current.getEnterInterval();
    // Straight parts are added only when the path keeps its direction and has an enter interval to
    // continue from.
    if (enter == null || current.getEnterDirection() != dir) {
      return;
    }
    // n is fixed, so intervals appended here are not examined again. Example: if the path entered
    // through [10, 30] and is offered [0, 20], the part [10, 20] is added unless an interval with
    // that range already exists.
    for (int i = 0, n = intervals.size(); i < n; i++) {
      OrthogonalInterval oi = (OrthogonalInterval) intervals.get(i);
      Interval straight = Interval.calculateIntersection(enter.getRange(), oi.getRange());
      // Disjoint ranges have no straight part; null also skips the duplicate scan, so hasSameRange
      // never sees it.
      boolean known = straight == null;
      for (Iterator it = intervals.iterator(); it.hasNext() && !known;) {
        known = ((OrthogonalInterval) it.next()).getRange().hasSameRange(straight);
      }
      if (!known) {
        intervals.add(new OrthogonalInterval(straight, oi.getLocation(), oi.isVertical()));
      }
    }
  }

  /**
   * The cost of the step from <code>current</code> into <code>next</code> through the interval:
   * length, bends, monotony violations, too short first or last segments and port violations.
   */
  private double baseCost(PathSearchContext context, EdgeLayoutDescriptor descriptor, CellEntrance current,
                          PartitionCell next, OrthogonalInterval interval, EdgeCellInfo info)
  {
    PenaltySettings ps = descriptor.getPenaltySettings();
    Direction dir = info.getExitDirection();
    PartitionCell cell = current.getCell();
    OrthogonalInterval enter = current.getEnterInterval();
    // Length is measured from the reached part to the interval, both as degenerate rectangles.
    // Example: for a reached part at x=10, y 0..20 and an interval at y=40, x 30..50, dx=20 and
    // dy=20, so the 40 units cost 0.4.
    double cost = LENGTH_COST * distance(reachedPart(current), bounds(interval));
    cost += info.getBendCount() * ps.getBendPenalty();

    YRectangle s = context.getCombinedSourceCell().getBounds();
    YRectangle t = context.getCombinedTargetCell().getBounds();
    byte monotony = descriptor.getMonotonicPathRestriction();
    double dx = (t.x + t.width * 0.5) - (s.x + s.width * 0.5);
    double dy = (t.y + t.height * 0.5) - (s.y + s.height * 0.5);
    // y grows downward here (DOWN means a larger y, see getEnterDirection). Moving UP while the
    // target centre lies below the source centre (dy > 0) is therefore a violation, as are LEFT
    // while dx > 0, DOWN while dy < 0 and RIGHT while dx < 0.
    if ((dir.isVertical() && (monotony == EdgeLayoutDescriptor.MONOTONIC_VERTICAL || monotony == EdgeLayoutDescriptor.MONOTONIC_BOTH)
        && (dir == Direction.UP ? dy > 0 : dy < 0))
        || (dir.isHorizontal() && (monotony == EdgeLayoutDescriptor.MONOTONIC_HORIZONTAL || monotony == EdgeLayoutDescriptor.MONOTONIC_BOTH)
        && (dir == Direction.LEFT ? dx > 0 : dx < 0))) {
      cost += ps.getMonotonyViolationPenalty();
    }

    // the first segment ends at the first bend; it can be no longer than the reach of the cell,
    // or of the interval through which it leaves after a single bend
    if (info.getEnterSegmentNo() == 0 && info.getBendCount() > 0 && enter != null
        && reach(cell, info.getBendCount() == 1 ? interval : null, s, current.getEnterDirection())
        < descriptor.getMinimalFirstSegmentLength()) {
      cost += ps.getMinimalFirstLastSegmentLengthPenalty();
    }
    // the last segment starts at the last bend, in this cell or in one before it
    if (context.isTargetCell(next) && !context.isTargetCell(cell)) {
      CellEntrance e = current;
      EdgeCellInfo bent = info;
      // Walks back over steps without a bend until it reaches the step that made the last bend, or
      // the start.
      while (bent.getBendCount() == 0 && e.getPreviousEdgeCellInfo() != null) {
        bent = e.getPreviousEdgeCellInfo();
        e = e.getPreviousEntrance();
      }
      // The last segment runs from that bend to the target, so its reach is measured from the
      // target box, against the direction of travel.
      if (bent.getBendCount() > 0 && reach(e.getCell(), bent.getBendCount() == 1 ? e.getEnterInterval() : null,
          t, dir.getMirror()) < descriptor.getMinimalLastSegmentLength()) {
        cost += ps.getMinimalFirstLastSegmentLengthPenalty();
      }
    }

    EdgePortCandidates pc = configuration.getEdgeData(context.getCurrentEdge());
    // A port violation is charged only when unblocked candidates exist at that end but none of
    // them can be used through this interval; when there are no unblocked candidates, no penalty
    // is added.
    if (context.isSourceCell(cell) && !context.isSourceCell(next) && !pc.getUnblockedCandidates(true).isEmpty()
        && pc.getAvailableCandidates(cell, next, interval, true).isEmpty()) {
      cost += ps.getPortViolationPenalty();
    }
    if (context.isTargetCell(next) && !context.isTargetCell(cell) && !pc.getUnblockedCandidates(false).isEmpty()
        && pc.getAvailableCandidates(cell, next, interval, false).isEmpty()) {
      cost += ps.getPortViolationPenalty();
    }
    return cost;
  }

  /**
   * Returns how far a segment that starts at the node box and runs in the given direction can
   * reach within the cell and, if it is given and parallel to the segment, the interval.
   */
  private static double reach(PartitionCell cell, OrthogonalInterval bound, YRectangle node, Direction dir)
  {
    // The bound limits the reach only when it is parallel to the segment; a perpendicular bound is
    // ignored.
    boolean bounded = bound != null && bound.isVertical() == dir.isVertical();
    if (dir == Direction.UP) {
      // Distance from the node border to the far border of the cell, which can be negative.
      // Example: going UP with the node top at y=100 and the cell top at 40 gives 60; a parallel
      // bound starting at 70 gives max(40, 70) = 70, so 30.
      return node.y - Math.max(cell.getMinY(), bounded ? bound.getMin() : cell.getMinY());
    } else if (dir == Direction.DOWN) {
      return Math.min(cell.getMaxY(), bounded ? bound.getMax() : cell.getMaxY()) - (node.y + node.height);
    } else if (dir == Direction.LEFT) {
      return node.x - Math.max(cell.getMinX(), bounded ? bound.getMin() : cell.getMinX());
    } else {
      return Math.min(cell.getMaxX(), bounded ? bound.getMax() : cell.getMaxX()) - (node.x + node.width);
    }
  }

  /**
   * The estimated cost from the entrance to the target: the distance to the target node plus the
   * extensions' estimates.
   */
  private double heuristic(PathSearchContext context, CellEntrance e)
  {
    // A start entrance is estimated from its whole cell and gets no extension estimate.
    if (e.getEnterDirection() == null) {
      return LENGTH_COST * distance(e.getCell().getBounds(), context.getCombinedTargetCell().getBounds());
    }
    double h = LENGTH_COST * distance(reachedPart(e), context.getCombinedTargetCell().getBounds());
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      h += ((PathSearchExtension) it.next()).calculateHeuristicCosts(e);
    }
    return h;
  }

  /**
   * Returns where the charged length assumes the path at the entrance: the part of the enter
   * interval kept for it, else the whole interval, or the cell for a start entrance.
   */
  private YRectangle reachedPart(CellEntrance e)
  {
    YRectangle r = (YRectangle) reached.get(e);
    if (r != null) {
      return r;
    }
    return e.getEnterInterval() != null ? bounds(e.getEnterInterval()) : e.getCell().getBounds();
  }

  /**
   * Returns the part of the interval nearest to the rectangle.
   */
  private static YRectangle closestPart(YRectangle from, OrthogonalInterval interval)
  {
    // The range of from is taken along the axis of the interval.
    Interval range = interval.isVertical() ? new Interval(from.y, from.y + from.height)
        : new Interval(from.x, from.x + from.width);
    Interval part = Interval.calculateIntersection(range, interval.getRange());
    if (part == null) {
      // If they do not overlap, a single point at the interval end nearest to from is used.
      // Example: with from at x=10, y 0..20 and the interval at y=40, x 30..50, range is [10,10];
      // 30 clamps to 10, which the interval clamps to 30, so the reached part is the point (30,
      // 40).
      double c = interval.getRange().getClosest(range.getClosest(interval.getMin()));
      part = new Interval(c, c);
    }
    return bounds(new OrthogonalInterval(part, interval.getLocation(), interval.isVertical()));
  }

  private static YRectangle bounds(OrthogonalInterval oi)
  {
    // A zero-width or zero-height rectangle, so distance treats the interval like a line segment.
    return oi.isVertical() ? new YRectangle(oi.getLocation(), oi.getMin(), 0, oi.getSize())
        : new YRectangle(oi.getMin(), oi.getLocation(), oi.getSize(), 0);
  }

  // the Manhattan distance between two rectangles
  private static double distance(YRectangle r1, YRectangle r2)
  {
    // Overlapping or touching rectangles give 0 along that axis.
    double dx = Math.max(0, Math.max(r2.x - (r1.x + r1.width), r1.x - (r2.x + r2.width)));
    double dy = Math.max(0, Math.max(r2.y - (r1.y + r1.height), r1.y - (r2.y + r2.height)));
    return dx + dy;
  }

  /**
   * Returns the border that the two adjacent cells share.
   */
  public static OrthogonalInterval getCommonInterval(PartitionCell c1, PartitionCell c2)
  {
    // Expects adjacent cells. A shared x border gives a vertical interval over the overlap in y;
    // otherwise the shared y border is used. Example: [0,10]x[0,20] and [10,30]x[5,40] give x=10,
    // y 5..20.
    if (c1.getMaxX() == c2.getMinX() || c1.getMinX() == c2.getMaxX()) {
      double x = c1.getMaxX() == c2.getMinX() ? c1.getMaxX() : c1.getMinX();
      return new OrthogonalInterval(Math.max(c1.getMinY(), c2.getMinY()), Math.min(c1.getMaxY(), c2.getMaxY()), x, true);
    } else {
      double y = c1.getMaxY() == c2.getMinY() ? c1.getMaxY() : c1.getMinY();
      return new OrthogonalInterval(Math.max(c1.getMinX(), c2.getMinX()), Math.min(c1.getMaxX(), c2.getMaxX()), y, false);
    }
  }

  /**
   * Returns the direction in which the path moves from the cell of the entrance into the given
   * adjacent cell.
   */
  public static Direction getEnterDirection(CellEntrance from, PartitionCell to)
  {
    PartitionCell cell = from.getCell();
    // Tests the sides in the order right, left, down, up; any cell that is not right, left or
    // below is taken as above. DOWN means a larger y.
    if (to.getMinX() >= cell.getMaxX()) {
      return Direction.RIGHT;
    } else if (to.getMaxX() <= cell.getMinX()) {
      return Direction.LEFT;
    } else if (to.getMinY() >= cell.getMaxY()) {
      return Direction.DOWN;
    } else {
      return Direction.UP;
    }
  }
}
