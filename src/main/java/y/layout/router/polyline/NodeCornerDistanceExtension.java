package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.LayoutGraph;

/**
 * This class denotes an extension to the path search that penalizes paths that contain segments
 * inside an interval representing nearness to the corner of a node.
 */
class NodeCornerDistanceExtension extends PathSearchExtension implements EnterIntervalCalculator
{
  /*
   * Indicates whether this extension is currently enabled w.r.t. the current edge.
   * Generally, the extension is disabled if no node corner distance penalties are active,
   * and enabled otherwise.
   */
  private boolean enabled = false;

  /*
   * The minimal distance specified by the current edge layout descriptor.
   */
  private double minCornerDistance;

  /*
   * The cell entrance penalty that is added to cost when an entrance intersects the corner distance interval.
   */
  private int cornerPenalty;

  /*
   * Holds the bounds (min and max) that are used to penalize cell entrances. Valid only when entrance
   * penalties are enabled, and thus not always set to the same latest values.
   */
  private double lowerBound, upperBound;
  /**
   * Set by computeEntranceCosts and read by calculateCosts. It is only valid for the costs
   * computed in that same call.
   */
  private boolean targetPenaltyApplies;

  private static final double EPSILON = 1e-6;


  /**
   * Registration happens only while enabled. Cancel and finalize undo it under the same flag, so
   * the flag must not change in between.
   */
  protected void initializeCurrentEdge(PathSearchContext context)
  {
    super.initializeCurrentEdge(context);

    minCornerDistance = context.getCurrentEdgeLayoutDescriptor().getMinimalNodeCornerDistance();
    cornerPenalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getMinimalNodeCornerDistancePenalty();

    //disable the extension if the min node corner distance penalty is disabled
    enabled = cornerPenalty > 0 && minCornerDistance > 0;
    // Both the penalty and the distance must be positive. A zero in either turns the extension off
    // for this edge.
    if (enabled)
    {
      context.getPathSearch().addAdditionalEnterIntervalCalculator(this);
    }
  }

  protected void cancelCurrentEdge(PathSearchContext context)
  {
    super.cancelCurrentEdge(context);
    if (enabled)
    {
      context.getPathSearch().removeAdditionalEnterIntervalCalculator(this);
    }
  }

  protected void finalizeCurrentEdge(PathSearchContext context)
  {
    super.finalizeCurrentEdge(context);
    if (enabled)
    {
      context.getPathSearch().removeAdditionalEnterIntervalCalculator(this);
    }
  }

  /*
   * Costs for start entrances are assigned whenever the entrance is near one of the corners of the source. 
   */
  protected double calculateStartEntranceCost(CellEntrance entrance)
  {
    if (!enabled)
    {
      return 0;
    }

    int cost = 0;
    // Penalizes only the first step out of the source: the cell is not a source cell, but the cell
    // it was entered from is.
    if (!getContext().isSourceCell(entrance.getCell()) &&
        entrance.getPreviousEntrance() != null &&
        getContext().isSourceCell(entrance.getPreviousEntrance().getCell()))
    {
      LayoutGraph graph = getConfiguration().getGraph();
      YRectangle sourceRect = graph.getRectangle(getContext().getCurrentEdge().source());
      OrthogonalInterval enterInterval = entrance.getEnterInterval();
      double min, max;
      if (enterInterval.isVertical())
      {
        // A vertical interval runs along y, so the top and bottom corners bound it. With y = 100,
        // height 60 and distance 10, the allowed range is [110, 150].
        min = sourceRect.getY() + minCornerDistance;
        max = sourceRect.getY() + sourceRect.getHeight() - minCornerDistance;
      }
      else
      {
        min = sourceRect.getX() + minCornerDistance;
        max = sourceRect.getX() + sourceRect.getWidth() - minCornerDistance;
      }
      // EPSILON lets an interval that ends exactly on a bound pass. The penalty is added once,
      // even if both ends lie outside.
      if (enterInterval.getMin() + EPSILON < min || enterInterval.getMax() - EPSILON > max)
      {
        cost += cornerPenalty;
      }
    }
    return cost;
  }

  /*
   * Adds start entrances into the neighbors of the source cells that keep the node corner distance to the source
   */
  protected void appendStartEntrances(List cellEntrances)
  {
    if (!enabled)
    {
      return;
    }

    LayoutGraph graph = getConfiguration().getGraph();
    PathSearchContext context = getContext();
    YRectangle sourceRect = graph.getRectangle(context.getCurrentEdge().source());
    int i = 0;
    int sourceCellCount = context.sourceCellCount();
    while (i < sourceCellCount)
    {
      PartitionCell sourceCell = context.getSourceCell(i);
      CellEntrance currentEntrance = new CellEntrance(sourceCell);
      for (Iterator iterator = getConfiguration().getEdgeRouter().getPartition().getNeighbors(sourceCell).iterator();
           iterator.hasNext();)
      {
        PartitionCell neighbor = (PartitionCell) iterator.next();
        // Moving between two source cells does not leave the source, so no start entrance is
        // created for it.
        if (context.isSourceCell(neighbor))
        {
          continue;
        }
        OrthogonalInterval sharedInterval = PathSearch.getCommonInterval(sourceCell, neighbor);

        if (sharedInterval.isVertical())
        {
          // The node side must be longer than twice the distance, or no range stays free of the
          // corners. With height 15 and distance 10, this neighbor gets no start entrance.
          if (sourceRect.getHeight() > 2 * minCornerDistance)
          {
            double enterMin = Math.max(sharedInterval.getMin(), sourceRect.getY() + minCornerDistance);
            double enterMax = Math.min(sharedInterval.getMax(), sourceRect.getY() + sourceRect.getHeight() - minCornerDistance);

            // An empty or single-point overlap yields no entrance.
            if (enterMin < enterMax)
            {
              OrthogonalInterval allowedInterval = new OrthogonalInterval(enterMin, enterMax, sharedInterval.getLocation(), true);
              Direction enterDir = PathSearch.getEnterDirection(currentEntrance, neighbor);
              CellEntrance entrance = new CellEntrance(neighbor);
              entrance.setPreviousEntrance(currentEntrance);
              entrance.setEnterInterval(allowedInterval);
              entrance.setEnterDirection(enterDir);
              cellEntrances.add(entrance);
            }
          }
        }
        else
        {
          if (sourceRect.getWidth() > 2 * minCornerDistance)
          {
            double enterMin = Math.max(sharedInterval.getMin(), sourceRect.getX() + minCornerDistance);
            double enterMax = Math.min(sharedInterval.getMax(), sourceRect.getX() + sourceRect.getWidth() - minCornerDistance);
            if (enterMin < enterMax)
            {
              OrthogonalInterval allowedInterval = new OrthogonalInterval(enterMin, enterMax, sharedInterval.getLocation(), false);
              Direction enterDir = PathSearch.getEnterDirection(currentEntrance, neighbor);
              CellEntrance entrance = new CellEntrance(neighbor);
              entrance.setPreviousEntrance(currentEntrance);
              entrance.setEnterInterval(allowedInterval);
              entrance.setEnterDirection(enterDir);
              cellEntrances.add(entrance);
            }
          }
        }
      }
      i++;
    }

  }


  /**
   * Pre-calculates the min and max bounds for the penalties.
   * @param predecessor the entrance from which <code>currentCell</code> is entered
   * @param currentCell the cell that is entered
   * @return double[] the costs for entering the corresponding intervals
   */
  double[] computeEntranceCosts(final CellEntrance predecessor, final PartitionCell currentCell,
                                final OrthogonalInterval[] exitRoute, final EdgeCellInfo[] infos, final double[] pathCosts)
  {
    // Zero costs are still recorded so that every exit interval has an entry. The returned array
    // matches exitRoute in length.
    if (!enabled)
    {
      recordCostForAll("min node corner dist penalty", 0, false);
      return new double[exitRoute.length];
    }
    
    YRectangle targetRect = getConfiguration().getGraph().getRectangle(getContext().getCurrentEdge().target());

    // only applies if the current cell lies inside the target node but the predecessor's cell does not
    targetPenaltyApplies = !isRectangleInCell(targetRect, predecessor.getCell()) && isRectangleInCell(targetRect, currentCell);
    if (!targetPenaltyApplies)
    {
      recordCostForAll("min node corner dist penalty", 0, false);
      return new double[exitRoute.length];
    }

    // update cost bounds
    if (exitRoute[0].isVertical())
    {
      // The orientation is taken from exitRoute[0], so exitRoute must hold at least one interval,
      // and all of them are treated alike. The bounds are kept in fields for calculateCosts.
      lowerBound = targetRect.getY() + minCornerDistance;
      upperBound = targetRect.getY() + targetRect.getHeight() - minCornerDistance;
    }
    else
    {
      lowerBound = targetRect.getX() + minCornerDistance;
      upperBound = targetRect.getX() + targetRect.getWidth() - minCornerDistance;
    }
    // calculate for each element
    return super.computeEntranceCosts(predecessor, currentCell, exitRoute, infos, pathCosts);
  }

  protected double calculateCosts(CellEntrance predecessor,
                                  PartitionCell currentCell,
                                  OrthogonalInterval exitRoute, EdgeCellInfo entry, double costDueToPredecessor)
  {
    int cost = 0;

    if (targetPenaltyApplies)
    {
      // Same EPSILON rule as at the source: an interval reaching into either corner zone costs the
      // penalty once.
      if (exitRoute.getMin() + EPSILON < lowerBound || exitRoute.getMax() - EPSILON > upperBound)
      {
        cost += cornerPenalty;
      }
    }
    
    recordCost("min node corner dist penalty", cost, false);
    return cost;
  }
  
  /*
   * Adds the interval that keeps the minimal corner distance to the target node to the list
   */
  public void appendEnterIntervals(CellEntrance predecessor, PartitionCell currentCell, OrthogonalInterval enterRoute, List allowedIntervals, PathSearchContext ctx)
  {
    // Checks only the distance, not the penalty. It is called only while registered, which
    // requires both to be positive.
    if (minCornerDistance <= 0)
    {
      return;
    }

    LayoutGraph graph = getConfiguration().getGraph();
    Edge currentEdge = ctx.getCurrentEdge();
    OrthogonalInterval allowedInterval = null;
    YRectangle targetRect = graph.getRectangle(currentEdge.target());

    // only applies if the current cell lies inside the target node but the predecessor's cell does not
    if (!isRectangleInCell(targetRect, predecessor.getCell()) && isRectangleInCell(targetRect, currentCell))
    {
      // Same clipping as in appendStartEntrances, here applied to the target node and the given
      // enter route.
      if (enterRoute.isVertical())
      {
        // check if the range to be computed is valid
        if (targetRect.getHeight() > 2 * minCornerDistance)
        {
          double enterMin = Math.max(enterRoute.getMin(), targetRect.getY() + minCornerDistance);
          double enterMax = Math.min(enterRoute.getMax(), targetRect.getY() + targetRect.getHeight() - minCornerDistance);

          if (enterMin < enterMax)
          {
            allowedInterval = new OrthogonalInterval(enterMin, enterMax, enterRoute.getLocation(), true);
          }
        }
      }
      else
      {
        // check if the range to be computed is valid
        if (targetRect.getWidth() > 2 * minCornerDistance)
        {
          double enterMin = Math.max(enterRoute.getMin(), targetRect.getX() + minCornerDistance);
          double enterMax = Math.min(enterRoute.getMax(), targetRect.getX() + targetRect.getWidth() - minCornerDistance);

          if (enterMin < enterMax)
          {
            allowedInterval = new OrthogonalInterval(enterMin, enterMax, enterRoute.getLocation(), false);
          }
        }
      }
    }

    // Nothing is added if the node is too short or the overlap is empty.
    if (allowedInterval != null)
    {
      allowedIntervals.add(allowedInterval);
    }
  }

  /*
   * @return whether the PartitionCell is completely located in the YRectangle (with tolerance EPSILON)
   */
  private static boolean isRectangleInCell(YRectangle rect, PartitionCell cell)
  {
    // True when the cell lies within the rectangle grown by EPSILON on every side.
    YPoint min = rect.getLocation();
    YPoint max = new YPoint(rect.x + rect.width, rect.y + rect.height);
    return min.x - EPSILON < cell.getMinX() && min.y - EPSILON < cell.getMinY() &&
           max.x + EPSILON > cell.getMaxX() && max.y + EPSILON > cell.getMaxY();
  }
}
