/*
 * Defines the hooks that the path search calls around a run, a batch of edges and each single
 * edge, so that subclasses can add costs, add start entrances and reject target entrances. The
 * configuration and context are stored here for subclasses to read through the getters. initialize
 * sets the configuration, initializeEdges and initializeCurrentEdge set the context, and cleanup
 * drops both. Per-interval costs reach calculateCosts through the chain calculateIntervalCosts,
 * computeEntranceCosts and b.
 */
package y.layout.router.polyline;

import java.util.List;

/**
 * Base class of the extensions that take part in the path search: they add costs to the
 * entrances the search creates, may add start entrances, and decide which target entrances are
 * valid. All hooks are neutral by default.
 */
abstract class PathSearchExtension
{
  private PathSearchConfiguration configuration;
  /**
   * Set by both initializeEdges and initializeCurrentEdge, so it holds whichever context was
   * passed last; it is null before the first call and after cleanup.
   */
  private PathSearchContext context;

  protected PathSearchConfiguration getConfiguration()
  {
    return configuration;
  }

  protected PathSearchContext getContext()
  {
    return context;
  }

  /**
   * Called once before any edge is routed.
   */
  protected void initialize(PathSearchConfiguration configuration)
  {
    // Overrides must call super, or getConfiguration keeps returning null.
    this.configuration = configuration;
  }

  /**
   * Called once after all edges are routed.
   */
  protected void cleanup()
  {
    // After this both getters return null until the next initialize and initializeEdges.
    configuration = null;
    context = null;
  }

  /**
   * Called before the edges of the context are routed.
   */
  protected void initializeEdges(PathSearchContext context)
  {
    // Overrides must call super, or getContext keeps returning the previous batch's context, or
    // null.
    this.context = context;
  }

  /**
   * Called after the edges of the context are routed.
   */
  protected void finalizeEdges(PathSearchContext context)
  {
  }

  /**
   * Called before the path of the current edge of the context is searched.
   */
  protected void initializeCurrentEdge(PathSearchContext context)
  {
    this.context = context;
  }

  /**
   * Called when no path was found for the current edge.
   */
  protected void cancelCurrentEdge(PathSearchContext context)
  {
  }

  /**
   * Called when the path of the current edge was found.
   */
  protected void finalizeCurrentEdge(PathSearchContext context)
  {
  }

  /**
   * Returns the additional cost of the given start entrance.
   */
  protected double calculateStartEntranceCost(CellEntrance entrance)
  {
    return 0;
  }

  /**
   * Adds further start entrances to the given list.
   */
  protected void appendStartEntrances(List entrances)
  {
  }

  /**
   * Returns an additional estimate of the cost from the given entrance to the target.
   */
  protected double calculateHeuristicCosts(CellEntrance entrance)
  {
    return 0;
  }

  /**
   * Returns whether the path may end at the given entrance of a target cell.
   */
  protected boolean isValidTargetEntrance(CellEntrance entrance)
  {
    return true;
  }

  /**
   * Returns the additional cost of entering <code>cell</code> from <code>entrance</code>
   * through <code>interval</code>.
   */
  protected double calculateCosts(CellEntrance entrance, PartitionCell cell, OrthogonalInterval interval,
                                  EdgeCellInfo info, double costSoFar)
  {
    return 0;
  }

  /**
   * Returns the additional costs of entering <code>cell</code> from <code>entrance</code> through
   * each of the given intervals. The path search calls this method.
   */
  double[] calculateIntervalCosts(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals,
                                  EdgeCellInfo[] infos, double[] costs)
  {
    // Delegates through computeEntranceCosts to b, so a subclass may override any of the three
    // levels; overriding calculateCosts alone is enough for a cost per interval.
    return computeEntranceCosts(entrance, cell, intervals, infos, costs);
  }

  double[] computeEntranceCosts(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals,
                                EdgeCellInfo[] infos, double[] costs)
  {
    return b(entrance, cell, intervals, infos, costs);
  }

  /**
   * Calls {@link #calculateCosts} for each interval, in order.
   */
  double[] b(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals,
             EdgeCellInfo[] infos, double[] costs)
  {
    // The arrays must be parallel: infos and costs need at least intervals.length elements, or an
    // ArrayIndexOutOfBoundsException follows, and an empty intervals array gives an empty result.
    // For two intervals with costs {3, 5}, calculateCosts is called first with costSoFar 3 and
    // then with 5, and its two return values fill result[0] and result[1].
    double[] result = new double[intervals.length];
    for (int i = 0; i < intervals.length; i++) {
      result[i] = calculateCosts(entrance, cell, intervals[i], infos[i], costs[i]);
    }
    return result;
  }

  // cost records; they only serve debugging and do nothing

  void logCost(String what, double cost, boolean heuristic)
  {
  }

  void reportCost(String what, double cost, boolean heuristic)
  {
  }

  void reportCosts(String what, double cost, boolean heuristic)
  {
  }

  void recordPenalty(String what, double cost, boolean heuristic)
  {
  }

  void recordSkippedPenalty(String what, double cost, boolean heuristic)
  {
  }

  void recordCost(String what, double cost, boolean heuristic)
  {
  }

  void recordCostForAll(String what, double cost, boolean heuristic)
  {
  }

  void reportHeuristicCosts(String what, double cost, boolean heuristic)
  {
  }

  void c(String what, double cost, boolean heuristic)
  {
  }

  void b(String what, double cost, boolean heuristic)
  {
  }
}
