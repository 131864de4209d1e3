package y.layout.router.polyline;

import java.util.HashMap;
import java.util.List;

import y.base.YList;

/**
 * This extension adds the minimal edge-to-edge distance penalty to intervals
 * that are not free of other edges in the corresponding partition cells.
 */
class MinEdgeDistancePenaltyExtension extends PathSearchExtension {

  /**
   * Penalty for an interval that does not keep the minimal distance to other edges.
   */
  private int distancePenalty;

  /**
   * Penalty per interval in the cell that is entered currently.
   */
  private int[] enterIntervalPenalties;

  /**
   * Penalty per interval in the successor cell.
   */
  private int[] cellPenalties;

  /**
   * Index of the current interval inside the penalty arrays.
   */
  private int penaltyIndex;

  /**
   * Penalties for successor intervals that span over the entered interval.
   */
  private double[] crossPenalties;

  /**
   * Flag indicating whether the intervals of previous entrances are considered
   * when checking the gaps to other edges in the partition cells.
   */
  private boolean usePreviousEntrances = true;

  /**
   * Penalties for distance are active if the minimal edge-to-edge distance penalty is greater than 0.
   */
  private boolean penaltyEnabled;
  /**
   * Penalty of the entered cell's border interval. calculateCosts adds it for the interval types
   * {@link EdgeCellInfo#TYPE_STRAIGHT_BENDING} and {@link EdgeCellInfo#TYPE_U_TURN}.
   */
  private int borderPenalty;

  /**
   * Determines the minimal edge-to-edge distance penalty from the current edge layout descriptor and evaluates
   * whether penalties are turned on.
   *
   * @param context the context that handles the routing of the current edge
   */
  protected void initializeCurrentEdge(PathSearchContext context) {
    super.initializeCurrentEdge(context);

    distancePenalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getMinimalEdgeToEdgeDistancePenalty();

    // Zero or negative penalty settings turn this extension off, and all costs are 0.
    penaltyEnabled = distancePenalty > 0;
  }

  /**
   * Computes the penalties of the given successor intervals.
   *
   * @param entrance  current entrance
   * @param currentCell the successor partition cell
   * @param intervals     array of successor intervals
   * @param cellInfos     the edge cell infos of the successor intervals
   * @param crossIntervalCosts  passed to the super implementation
   */
  double[] b(CellEntrance entrance, PartitionCell currentCell, OrthogonalInterval[] intervals, EdgeCellInfo[] cellInfos, double[] crossIntervalCosts) {
    if(penaltyEnabled) {
      // A null enter direction marks the start cell, which has no previous cell, so all intervals
      // cost 0.
      if(entrance.getEnterDirection() == null) {
        // Start partition has no previous partition cell
        c("min edge dist penalty", 0d, false);
        return new double[intervals.length];
      }

      HashMap cell2ignoredIntervals = new HashMap();
      YList prevIntervals = null;
      YList successorIntervals = null;
      if(usePreviousEntrances) {
        collectPreviousIntervals(entrance, cell2ignoredIntervals);
        // Both lists stay null when previous entrances are ignored or the cell was not used
        // before. computeIntervalPenalties then uses the crossed flags.
        prevIntervals = (YList) cell2ignoredIntervals.get(entrance.getCell());
        successorIntervals = (YList) cell2ignoredIntervals.get(currentCell);
      }

      boolean[] crossed = new boolean[intervals.length];
      OrthogonalInterval enterInterval = entrance.getEnterInterval();
      PartitionCell enteredCell = entrance.getCell();
      // Uses the NORTH border for vertical intervals and the WEST border otherwise.
      OrthogonalInterval borderInterval = getBorderInterval(enteredCell, intervals[0].isVertical());

      switch(cellInfos[0].getType()) {
        case EdgeCellInfo.TYPE_STRAIGHT:
        case EdgeCellInfo.TYPE_STRAIGHT_BENDING:
          EdgePortCandidates ec = getConfiguration().getEdgeData(getContext().getCurrentEdge());
          if(!entrance.c() && ec.getFixedCandidates(true).size() > 0) {
            // intervals with remaining candidates are marked as crossed
            for (int i = 0; i < intervals.length; i++) {
              if(cellInfos[i].getType() == EdgeCellInfo.TYPE_STRAIGHT) {
                List candidates = ec.getAvailableCandidates(entrance.getCell(), currentCell, intervals[i], true);
                crossed[i] = ec.filterFixed(candidates).size() > 0;
              }
            }
          }
          if(ec.getFixedCandidates(false).size() > 0) {
            // intervals with remaining candidates are marked as crossed
            for (int i = 0; i < intervals.length; i++) {
              List candidates = ec.getAvailableCandidates(entrance.getCell(), currentCell, intervals[i], false);
              candidates = ec.filterFixed(candidates);
              crossed[i] |= (candidates.size() > 0);
            }
          }
          borderPenalty = computeIntervalPenalties(enteredCell, new OrthogonalInterval[] {borderInterval}, prevIntervals, new boolean[1])[0];
          break;
        case EdgeCellInfo.TYPE_BENDING:
          break;
        case EdgeCellInfo.TYPE_U_TURN:
          borderPenalty = computeIntervalPenalties(enteredCell, new OrthogonalInterval[] {borderInterval}, prevIntervals, new boolean[1])[0];
          if(prevIntervals == null) prevIntervals = new YList();
          // Adds to the list stored in cell2ignoredIntervals as well, so assignCrossPenalties sees
          // the entered interval too.
          prevIntervals.add(enterInterval);
          break;
      }

      enterIntervalPenalties = computeIntervalPenalties(enteredCell, intervals, prevIntervals, crossed);
      cellPenalties = computeIntervalPenalties(currentCell, intervals, successorIntervals, crossed);
      assignCrossPenalties(entrance, intervals, cellInfos, cell2ignoredIntervals, crossed);

      // Must follow the computation of all penalty arrays and come before super.b, since
      // calculateCosts reads them by this index.
      penaltyIndex = 0;
      return super.b(entrance, currentCell, intervals, cellInfos, crossIntervalCosts);
    } else {
      c("min edge dist penalty", 0d, false);
      return new double[intervals.length];
    }
  }

  /**
   * Collects previous intervals inside the partition cells for further usage in min distance penalties.
   *
   * @param entrance current entrance
   * @param cell2ignoredIntervals mapping of a cell to the list of its previously used intervals
   */
  private void collectPreviousIntervals(CellEntrance entrance, HashMap cell2ignoredIntervals) {
    CellEntrance previousEntrance = entrance.getPreviousEntrance();
    EdgeCellInfo previousInfo = entrance.getPreviousEdgeCellInfo();
    while(previousEntrance != null) {
      PartitionCell cell = previousEntrance.getCell();

      if(previousInfo != null) {
        List intervals = (List) cell2ignoredIntervals.get(cell);
        if(intervals == null) {
          intervals = new YList();
          cell2ignoredIntervals.put(cell, intervals);
        }

        intervals.add(previousInfo.getExitInterval());
        byte type = previousInfo.getType();
        // Straight-bending, bending and u-turn types also mark the enter interval as used.
        // Straight-bending and u-turn types also mark the border interval in that orientation.
        if(type == EdgeCellInfo.TYPE_STRAIGHT_BENDING || type == EdgeCellInfo.TYPE_BENDING || type == EdgeCellInfo.TYPE_U_TURN) {
          intervals.add(previousInfo.getEnterInterval());
          if(type != EdgeCellInfo.TYPE_BENDING) {
            intervals.add(getBorderInterval(cell, previousInfo.getEnterInterval().isVertical()));
          }
        }
      }

      previousInfo = previousEntrance.getPreviousEdgeCellInfo();
      previousEntrance = previousEntrance.getPreviousEntrance();
    }
  }

  /**
   * If the direction is kept, accumulates the penalties of the successor intervals that span
   * over the entered interval along the previous entrances.
   */
  private void assignCrossPenalties(CellEntrance entrance, OrthogonalInterval[] successorIntervals, EdgeCellInfo[] cellInfos, HashMap cell2previousIntervals, boolean[] crossed) {
    // Cross penalties are only computed when the enter direction equals the exit direction.
    if(entrance.getEnterDirection() == cellInfos[0].getExitDirection()) {
      crossPenalties = new double[successorIntervals.length];
      YList spannedFreeIntervals = new YList();
      int[] map = new int[successorIntervals.length];
      for(int i = 0; i < successorIntervals.length; i++) {
        OrthogonalInterval successor = successorIntervals[i];
        if(cellInfos[i].getType() == EdgeCellInfo.TYPE_STRAIGHT && (cellInfos[i].getEnterInterval().getSize() > successor.getSize())) {
          map[spannedFreeIntervals.size()] = i;
          spannedFreeIntervals.add(successor);
        }
      }
      if(spannedFreeIntervals.size() > 0) {
        // The array is one slot longer so the last slot holds the entered interval, whose penalty
        // is the baseline per cell.
        OrthogonalInterval[] candidates = (OrthogonalInterval[])spannedFreeIntervals.toArray(new OrthogonalInterval[spannedFreeIntervals.size()+1]);
        int enterIndex = candidates.length-1;
        candidates[enterIndex] = entrance.getEnterInterval();
        int[] agg = new int[candidates.length];
        EdgeCellInfo info = entrance.getPreviousEdgeCellInfo();
        CellEntrance previousEntrance = entrance.getPreviousEntrance();
        while(previousEntrance != null) {
          PartitionCell cell = previousEntrance.getCell();
          int[] penalties = computeIntervalPenalties(cell, candidates, (List) cell2previousIntervals.get(cell), new boolean[candidates.length]);
          int penalty = penalties[enterIndex]; // penalty of the entered space
          for (int i = 0; i < agg.length; i++) {
            // Penalties count relative to the entered space. With a penalty of 5, a free candidate
            // in a cell where the entered interval is not free adds -5. A blocked candidate where
            // the entered interval is free adds +5.
            agg[i] += penalties[i] - penalty;
          }
          // The walk continues only through straight predecessors. The cell of the first other
          // type is still counted before stopping.
          if(info != null && info.getType() == EdgeCellInfo.TYPE_STRAIGHT) {
            info = previousEntrance.getPreviousEdgeCellInfo();
            previousEntrance = previousEntrance.getPreviousEntrance();
          } else {
            break;
          }
        }
        // Skips the last slot, the entered interval. map translates back to the successor index,
        // and crossed intervals keep 0.
        for (int i = 0; i < agg.length - 1; i++) {
          int mapped = map[i];
          if(!crossed[mapped]) {
            crossPenalties[mapped] = agg[i];
          }
        }
      }
    }
  }

  protected double calculateCosts(CellEntrance currentEntrance, PartitionCell successorCell, OrthogonalInterval successorInterval, EdgeCellInfo info, double costSoFar) {
    // Relies on calls arriving in the order of the intervals passed to b, because penaltyIndex is
    // reset to 0 just before super.b.
    int index = penaltyIndex++;
    double cost = cellPenalties[index];
    // The cell penalty alone already exceeds costSoFar, so the other terms are not added.
    if(cost > costSoFar) {
      // Shortcut: If only the current interval penalty exceeds the costs we can abort immediately.
      
      b("min edge dist penalty", cost, false);
      return cost;
    }

    switch (info.getType()) {
      case EdgeCellInfo.TYPE_STRAIGHT:
        cost += crossPenalties[index]; // keep gap to space we might come from
        b("min edge dist penalty", cost, false);
        return cost;
      case EdgeCellInfo.TYPE_STRAIGHT_BENDING:
      case EdgeCellInfo.TYPE_U_TURN:
        // Straight-bending and u-turn types add the border penalty to keep a larger gap towards node borders.
        cost = cost + enterIntervalPenalties[index] + borderPenalty; // bigger gap towards node borders
        b("min edge dist penalty", cost, false);
        return cost;
      case EdgeCellInfo.TYPE_BENDING:
        cost += enterIntervalPenalties[index];
    }
    b("min edge dist penalty", cost, false);
    return cost;
  }

  /**
   * @param currentCell the corresponding partition cell
   * @param intervals the intervals to check
   * @param usedIntervals previously used intervals in the cell; if not empty, the intervals are checked against them
   * @param crossing indicators whether the intervals cross, used if <code>usedIntervals</code> is empty
   *
   * @return per interval <code>0</code> if it is free, otherwise the minimal edge-to-edge distance penalty
   */
  protected int[] computeIntervalPenalties(PartitionCell currentCell, OrthogonalInterval[] intervals, List usedIntervals, boolean[] crossing) {
    CellSpanTracker spans = currentCell.getState();
    // With no previously used intervals, the crossing flags decide which intervals are free.
    boolean[] free = (usedIntervals == null || usedIntervals.isEmpty()) ? spans.checkIntervals(intervals, crossing) : spans.checkIntervalsAgainst(intervals, usedIntervals);
    int[] result = new int[intervals.length];
    for(int i = 0; i < intervals.length; i++) {
      // The result is all-or-nothing per interval: 0 when free, the full penalty otherwise.
      result[i] = free[i] ? 0 : distancePenalty;
    }
    return result;
  }

  private OrthogonalInterval getBorderInterval(PartitionCell enteredCell, boolean vertical) {
    PartitionCell.PartitionCellBorder border = vertical ? PartitionCell.PartitionCellBorder.NORTH : PartitionCell.PartitionCellBorder.WEST;
    return enteredCell.createBorderInterval(border);
  }

}
