package y.layout.router.polyline;

import java.util.HashSet;
import java.util.Iterator;

import y.base.Edge;
import y.base.YCursor;
import y.base.YList;

/**
 * This class implements a PathSearchExtension that is responsible for penalizing edge crossings.
 * This is done by adding a corresponding penalty whenever an edge crossing occurs on an entrance.
 * Crossing records are passed on to new entrances by implementing the {@link CellEntranceHandler} interface
 * and registering it to the {@link PathSearch} instance.
 */
class EdgeCrossingExtension extends PathSearchExtension implements CellEntranceHandler
{
  /*
   * The actual edge crossing penalty.
   */
  private int crossingPenalty;

  /**
   * The handler that passes crossing records on is registered only when the penalty is positive.
   */
  protected void initializeCurrentEdge(PathSearchContext context)
  {
    super.initializeCurrentEdge(context);
    crossingPenalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getEdgeCrossingPenalty();

    // only add a cell entrance handler if the penalty should be calculated.
    if (isCrossingPenaltyEnabled())
    {
      context.getPathSearch().addCellEntranceHandler(this);
    }
  }

  protected void cancelCurrentEdge(PathSearchContext context)
  {
    super.cancelCurrentEdge(context);
    // Removal repeats the test made at registration. crossingPenalty must stay unchanged until
    // then.
    if (isCrossingPenaltyEnabled())
    {
      getContext().getPathSearch().removeCellEntranceHandler(this);
    }
  }

  protected void finalizeCurrentEdge(PathSearchContext context)
  {
    super.finalizeCurrentEdge(context);
    if (isCrossingPenaltyEnabled())
    {
      getContext().getPathSearch().removeCellEntranceHandler(this);
    }
  }

  /*
   * true if the crossing penalty should be considered
   */
  private boolean isCrossingPenaltyEnabled()
  {
    return crossingPenalty > 0;
  }

  double[] computeEntranceCosts(final CellEntrance predecessor, final PartitionCell currentCell,
                                final OrthogonalInterval[] exitRoute, final EdgeCellInfo[] infos,
                                final double[] costDueToPredecessor)
  {

    // With no penalty, zeros are recorded and returned, one per exit interval.
    if (!isCrossingPenaltyEnabled())
    {
      recordCostForAll("crossing cost", 0, false);
      return new double[exitRoute.length];
    }
    else
    {
      return super.computeEntranceCosts(predecessor, currentCell, exitRoute, infos, costDueToPredecessor);
    }
  }

  /**
   * Calculates the crossing costs for the given parameters.
   * @param predecessor the predecessor of the resulting entrance
   * @param currentCell the partition cell being passed
   * @param exitRoute the interval chosen for the exit side of currentCell
   * @param currentInfo the current edge cell info object
   * @param costDueToPredecessor the cost resulting from the predecessor
   * @return the extra cost to be added
   */
  protected double calculateCosts(CellEntrance predecessor,
                                  PartitionCell currentCell,
                                  OrthogonalInterval exitRoute, EdgeCellInfo currentInfo, double costDueToPredecessor)
  {
    int offset = 0;

    // the range of the current edge changes within the cell =>
    // recount the crossings along the chain of predecessors whose ranges change as well
    if (currentInfo != null && currentInfo.getType() == EdgeCellInfo.TYPE_STRAIGHT &&
            !currentInfo.getEnterInterval().hasSameRange(currentInfo.getExitInterval()))
    {
      // A straight pass with different enter and exit ranges: the range the edge enters with is replaced by
      // the exit route's range. Crossings are counted again for the whole affected chain.
      OrthogonalInterval combinedEntranceInterval = currentInfo.getEnterInterval();
      Interval currentEdgeRange = combinedEntranceInterval.getRange();
      Interval currentEdgeGrpRange = exitRoute.getRange();
      // The exit route's range placed at the entry location. This is the shifted version of the
      // entry.
      OrthogonalInterval combinedExitInterval = new OrthogonalInterval(
              currentEdgeGrpRange, combinedEntranceInterval.getLocation(), combinedEntranceInterval.isVertical());
      EdgeCellInfo combinedCellInfo = new EdgeCellInfo(currentInfo.getEdge(),
                                                       currentInfo.getCell(),
                                                       combinedExitInterval,
                                                       currentInfo.getExitInterval(),
                                                       currentInfo.getEnterDirection(),
                                                       currentInfo.getExitDirection(),
                                                       currentInfo.getEnterSegmentNo());

      // initial step of the "chain".
      YList path = new YList();
      // The first step has no enterInfo. For this cell only the crossings of the shifted entry are
      // counted.
      path.add(new CrossingStep(predecessor,
                                null,
                                combinedCellInfo));

      // Walks back while predecessors also shift their range. It stops after the first one that
      // does not, or at the start of the path.
      EdgeCellInfo prevInfo = predecessor.getPreviousEdgeCellInfo();
      // collect crossing steps from all entrances
      for (CellEntrance pre = predecessor.getPreviousEntrance();
           pre != null && prevInfo != null;
           prevInfo = pre.getPreviousEdgeCellInfo(), pre = pre.getPreviousEntrance())
      {
        OrthogonalInterval previousEnterInterval = combinedEntranceInterval;
        OrthogonalInterval previousExitInterval = combinedExitInterval;

        boolean isPreModifiedEnterSegment = prevInfo.getType() == EdgeCellInfo.TYPE_STRAIGHT &&
                !prevInfo.getEnterInterval().hasSameRange(previousExitInterval);

        if (isPreModifiedEnterSegment)
        {
          combinedEntranceInterval = new OrthogonalInterval(currentEdgeRange, prevInfo.getEnterInterval().getLocation(), prevInfo.getEnterInterval().isVertical());
          combinedExitInterval = new OrthogonalInterval(currentEdgeGrpRange, prevInfo.getEnterInterval().getLocation(), prevInfo.getEnterInterval().isVertical());
        }
        else
        {
          // An unchanged predecessor keeps its own interval for both infos, and the loop ends
          // after adding this step.
          combinedEntranceInterval = combinedExitInterval = prevInfo.getEnterInterval();
        }

        // Info 1 is the predecessor entered with the old range and info 2 with the group range.
        // Their crossing counts are subtracted and added below.
        EdgeCellInfo preCombinedCellInfo1 = new EdgeCellInfo(prevInfo.getEdge(),
                                                             prevInfo.getCell(),
                                                             combinedEntranceInterval,
                                                             previousEnterInterval,
                                                             prevInfo.getEnterDirection(),
                                                             prevInfo.getExitDirection(),
                                                             prevInfo.getEnterSegmentNo());

        EdgeCellInfo preCombinedCellInfo2 = new EdgeCellInfo(preCombinedCellInfo1.getEdge(),
                                                             preCombinedCellInfo1.getCell(),
                                                             combinedExitInterval,
                                                             previousExitInterval,
                                                             preCombinedCellInfo1.getEnterDirection(),
                                                             preCombinedCellInfo1.getExitDirection(),
                                                             preCombinedCellInfo1.getEnterSegmentNo());

        path.addFirst(new CrossingStep(pre,
                                       preCombinedCellInfo1,
                                       preCombinedCellInfo2));

        // we might have hit the end too
        if (!isPreModifiedEnterSegment)
          break;
      }

      // The result is the net change: crossings with the new range minus those with the old one.
      // It may be negative. For example, 1 new minus 3 old with penalty 5 gives -10.
      for (Iterator it = path.iterator(); it.hasNext();)
      {
        CrossingStep step = (CrossingStep)it.next();
        if (step.enterInfo != null)
          offset -= countCrossings(step.entrance, step.enterInfo);
        offset += countCrossings(step.entrance, step.exitInfo);
      }
      offset *= crossingPenalty;

      recordCost("crossing cost", offset, false);
      return offset;
    }

    //common case
    int crossings = countCrossings(predecessor, currentInfo);
    // Common case: cost is the penalty times the crossings of the info against the cell's existing
    // infos.
    offset = crossingPenalty * crossings;

    recordCost("crossing cost", offset, false);
    return offset;
  }

  /*
   * Returns the number of crossings that cellInfo creates with the edge cell infos
   * in the cell of entrance.
   */
  private int countCrossings(CellEntrance entrance, EdgeCellInfo cellInfo)
  {
    int crossings = 0;

    YList enterStates = entrance.getCell().getState().edgeCells();
    if (enterStates == null || enterStates.isEmpty())
    {
      return crossings;
    }

    YList records = new YList();
    HashSet groups = new HashSet();
    for (Iterator iterator = enterStates.iterator(); iterator.hasNext();)
    {
      EdgeCellInfo info = (EdgeCellInfo) iterator.next();
      CellStateHelper.EdgePair pair = findCrossingRecord(entrance, getContext().getCurrentEdge(), info.getEdge());
      CellStateHelper.CrossingEffect effect = info.getCellStateHelper().computeCrossingEffect(cellInfo, pair);
      SegmentGroupPair grpPair = info.getSegmentGroupPair();

      // Infos sharing an equal segment group pair add their crossings only once. Infos without a
      // pair are always counted.
      if (grpPair == null || groups.add(grpPair))
      {
        crossings += effect.getCrossingCount();
      }
      // Records are collected even for infos whose crossings were not counted.
      if (effect.hasCrossingRecord())
      {
        records.add(effect.getCrossingRecord());
      }
    }
    if (records.size() > 0)
    {
      // Side effect: the records are stored on cellInfo, and process later hands them to the next
      // entrance. An empty result leaves cellInfo.crossingRecords unchanged.
      cellInfo.crossingRecords = records;
    }

    return crossings;
  }

  /*
   * Finds the crossing record for e1 and e2 in the crossing records of entrance
   */
  private CellStateHelper.EdgePair findCrossingRecord(CellEntrance entrance, Edge e1, Edge e2)
  {
    YList list = entrance.crossingRecords;

    if (list == null || list.isEmpty())
    {
      return null;
    }

    for (YCursor records = list.cursor(); records.ok(); records.next())
    {
      CellStateHelper.EdgePair candidate = (CellStateHelper.EdgePair)records.current();
      // The pair is ordered. A record for (e2, e1) does not match.
      if (candidate.getFirstEdge() == e1 && candidate.getSecondEdge() == e2)
      {
        return candidate;
      }
    }

    return null;
  }

  /**
   * Implementation of the process method that transfers the crossing records to new entrances
   */
  public void process(CellEntrance currentEntrance, PathSearchContext searchContext, byte mode)
  {
    // Start entrances are left as they are. The next entrance shares the previous info's list, not
    // a copy.
    if (mode != MODE_A && currentEntrance.getPreviousEntrance() != null && currentEntrance.getPreviousEdgeCellInfo() != null)
    {
      currentEntrance.crossingRecords = currentEntrance.getPreviousEdgeCellInfo().crossingRecords;
    }
  }


  /*
   * Helper class for computing crossings.
   */
  private static class CrossingStep
  {
    /**
     * One link of the chain. enterInfo holds the crossings to remove and exitInfo those to add.
     * enterInfo is null for the first link.
     */
    private CellEntrance entrance;
    private EdgeCellInfo enterInfo;
    private EdgeCellInfo exitInfo;

    private CrossingStep(CellEntrance entrance, EdgeCellInfo enterInfo, EdgeCellInfo exitInfo)
    {
      this.entrance = entrance;
      this.exitInfo = exitInfo;
      this.enterInfo = enterInfo;
    }
  }
}
