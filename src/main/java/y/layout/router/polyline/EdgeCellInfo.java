package y.layout.router.polyline;

import y.base.Edge;
import y.base.YList;
import y.layout.Direction;

/**
 * Describes how one edge passes through one partition cell: the directions and intervals where it
 * enters and exits, and the segments it uses inside the cell.
 */
public class EdgeCellInfo
{
  private static final byte UNSET_TYPE = -1;
  public static final byte TYPE_STRAIGHT = 0;
  public static final byte TYPE_STRAIGHT_BENDING = 1;
  public static final byte TYPE_BENDING = 2;
  public static final byte TYPE_U_TURN = 3;
  public static final byte TYPE_END = 4;

  private final Edge edge;
  private final PartitionCell cell;
  private OrthogonalInterval enterInterval;
  private OrthogonalInterval exitInterval;
  private final Direction enterDirection;
  private final Direction exitDirection;
  private int exitSegmentNo;
  private int enterSegmentNo;
  private final Direction[] bendDirections;
  private byte type = UNSET_TYPE;
  private CellStateHelper cellStateHelper;
  private YList cellSegmentInfos;
  private SegmentGroup enterGroup;
  private SegmentGroup exitGroup;
  private SegmentGroupPair segmentGroupPair;
  YList crossingRecords;

  public EdgeCellInfo(final Edge edge, final PartitionCell cell, final OrthogonalInterval enterInterval,
                      final OrthogonalInterval exitInterval,
                      final Direction enterDirection, final Direction exitDirection,
                      final int enterSegmentNo)
  {
    this.edge = edge;
    this.cell = cell;
    this.enterInterval = enterInterval;
    this.exitInterval = exitInterval;
    this.enterDirection = enterDirection;
    this.exitDirection = exitDirection;
    this.enterSegmentNo = enterSegmentNo;
    // Must run last, since it reads both directions and both intervals.
    this.bendDirections = computeBendDirections();
  }

  CellStateHelper getCellStateHelper()
  {
    if (cellStateHelper == null)
    {
      cellStateHelper = new CellStateHelper(this);
    }
    return cellStateHelper;
  }

  /**
   * Returns the count of bends of this cell info.
   *
   * @return the count of bend segments.
   */
  public int getBendCount()
  {
    // One more direction than bends: an end cell or straight pass has 0, a perpendicular pass 1,
    // and a jog or U-turn 2.
    return bendDirections.length - 1;
  }

  /**
   * Call only after exitSegmentNo is set, normally by computing the cell segment infos, or the
   * wrong segment's location is read.
   */
  void updateFromEdgeInfo(EdgeInfo edgeInfo)
  {
    if (edgeInfo.getEdge() != edge)
    {
      throw new RuntimeException("edgeInfo does not match edge!");
    }
    else
    {
      //update the ranges with the actual values
      if (enterInterval != null)
      {
        double location = edgeInfo.getSegmentInfo(enterSegmentNo).getLocation();
        // Shrinks the range to the segment's actual location but keeps the border location and
        // orientation.
        enterInterval = new OrthogonalInterval(location, location, enterInterval.getLocation(), enterInterval.isVertical());
      }
      if (exitInterval != null)
      {
        double location = edgeInfo.getSegmentInfo(exitSegmentNo).getLocation();
        exitInterval = new OrthogonalInterval(location, location, exitInterval.getLocation(), exitInterval.isVertical());
      }
      //reset cached elements that depend on the ranges of the enter and exit intervals
      this.cellStateHelper = new CellStateHelper(this);
    }
  }

  //Determines which segments turns for this cell will consist of
  private Direction[] computeBendDirections()
  {
    // End cells have only one direction.
    if (enterDirection == null)
      return new Direction[] { exitDirection };
    if (exitDirection == null)
      return new Direction[] { enterDirection };

    if (enterDirection == exitDirection) {
      // Exit range lies inside the enter range, so one straight segment suffices.
      if (exitInterval.coveredBy(enterInterval)) {
        return new Direction[] { enterDirection };
      }
      // Same direction but offset ranges need a jog through a perpendicular middle segment.
      Direction turn = isCounterClockwiseTurn(enterInterval, enterDirection, exitInterval)
          ? enterDirection.getTurnCCW()
          : enterDirection.getTurnCW();
      return new Direction[] { enterDirection, turn, exitDirection };
    }

    // Opposite directions form a U-turn through a perpendicular middle segment.
    if (enterDirection.getMirror() == exitDirection) {
      Direction turn = isCounterClockwiseTurn(enterInterval, enterDirection, exitInterval)
          ? enterDirection.getTurnCCW()
          : enterDirection.getTurnCW();
      return new Direction[] { enterDirection, turn, exitDirection };
    }

    // Perpendicular directions leave exactly one bend.
    return new Direction[] { enterDirection, exitDirection };
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bendDirections.length; i++){
      // No separator between directions.
      sb.append(bendDirections[i].toString());
    }
    return sb.toString();
  }

  /**
   * Returns the orthogonal directions of the segments that this cell info consists of.
   */
  Direction[] getBendDirections()
  {
    return bendDirections;
  }

  /**
   * Returns one of the {@link #TYPE_STRAIGHT TYPE_XXX} constants describing the type
   * of this cell info.
   *
   * @return one of the {@link #TYPE_STRAIGHT TYPE_XXX} constants describing the type
   *   of this cell info.
   */
  public byte getType()
  {
    // The type is only assigned as a side effect of computing the cell segment infos.
    if (this.type == UNSET_TYPE)
      getCellSegmentInfos();
    return this.type;
  }

  /**
   * Returns the segment number of the first segment for this cell info, where the
   * edge initially enters this cell.
   */
  public int getEnterSegmentNo()
  {
    return enterSegmentNo;
  }

  public void setEnterSegmentNo(int enterSegmentNo)
  {
    this.enterSegmentNo = enterSegmentNo;
  }

  /**
   * Returns the segment number of the last segment for this cell info, where the
   * edge finally exits this cell.
   */
  public int getExitSegmentNo()
  {
    return exitSegmentNo;
  }

  public void setExitSegmentNo(final int exitSegmentNo)
  {
    this.exitSegmentNo = exitSegmentNo;
  }

  /**
   * Returns the segment group of the first segment for this cell info, if any.
   */
  public SegmentGroup getEnterSegmentGroup()
  {
    return enterGroup;
  }

  /**
   * Sets the segment group and together with that an interval constraint for the
   * enter segment.
   */
  public void setEnterSegmentGroup(SegmentGroup sg)
  {
    enterGroup = sg;
    // Needs a non-null enter interval; only the range changes, location and orientation stay.
    enterInterval = new OrthogonalInterval(sg.getCommonLocationRange(),
                                           enterInterval.getLocation(), enterInterval.isVertical());
    // Dropped so the pair is rebuilt lazily with the new group.
    segmentGroupPair = null;
  }

  /**
   * Returns the segment group of the last segment for this cell info, if any.
   */
  public SegmentGroup getExitSegmentGroup()
  {
    return exitGroup;
  }

  /**
   * Sets the segment group and together with that an interval constraint for the
   * exit segment.
   */
  public void setExitSegmentGroup(SegmentGroup sg)
  {
    exitGroup = sg;
    exitInterval = new OrthogonalInterval(sg.getCommonLocationRange(),
                                          exitInterval.getLocation(), exitInterval.isVertical());
    segmentGroupPair = null;
  }

  SegmentGroupPair getSegmentGroupPair()
  {
    if (segmentGroupPair == null)
    {
      // Stays null, and is retried on every call, while neither group is set.
      if (enterGroup != null || exitGroup != null)
      {
        segmentGroupPair = new SegmentGroupPair(enterGroup, exitGroup);
      }
    }
    return segmentGroupPair;
  }

  /**
   * Returns the edge for which this cell info exists.
   */
  public Edge getEdge()
  {
    return edge;
  }

  /**
   * Returns the partition cell, of which this cell info has a part.
   */
  public PartitionCell getCell()
  {
    return cell;
  }

  /**
   * Returns the interval, which defines the extent of the first segment of the
   * corresponding edge in the cell of this cell info, assuming the cell is big enough,
   * and where it enters the cell.
   */
  public OrthogonalInterval getEnterInterval()
  {
    return enterInterval;
  }

  /**
   * Returns the interval, which defines the extent of the last segment of the
   * corresponding edge in the cell of this cell info, assuming the cell is big enough,
   * and where it exits the cell.
   */
  public OrthogonalInterval getExitInterval()
  {
    return exitInterval;
  }

  /**
   * Returns the direction pointing into this cell of this cell info.
   */
  public Direction getEnterDirection()
  {
    return enterDirection;
  }

  /**
   * Returns the direction pointing out of this cell of this cell info.
   */
  public Direction getExitDirection()
  {
    return exitDirection;
  }

  /**
   * Returns a list of {@link CellSegmentInfo CellSegmentInfos}, which represent the
   * corresponding edge's segments inside the cell of this cell info.
   * A given cell info may consist of up to three segments, a start segment, possibly
   * a middle segment, and an end segment or a straight through segment.
   *
   * @return a list of cell segment infos.
   */
  public YList getCellSegmentInfos()
  {
    if (cellSegmentInfos == null)
    {
      cellSegmentInfos = computeCellSegmentInfos();
    }
    return cellSegmentInfos;
  }

  /**
   * Numbers segments consecutively from enterSegmentNo and sets exitSegmentNo to the last one.
   * With enterSegmentNo 4, a U-turn yields 4, 5 and 6 with exit 6, a bend yields 4 and 5, and a
   * straight pass only 4.
   */
  private YList computeCellSegmentInfos()
  {
    YList result = new YList();
    // The edge starts or ends in this cell: no segment infos, and the exit segment is the enter
    // segment.
    if (exitInterval == null || enterInterval == null)
    {
      setExitSegmentNo(enterSegmentNo);
      type = TYPE_END;
    }
    else if (enterInterval.isVertical() == exitInterval.isVertical()) //straight through
    {
      int segNo = this.enterSegmentNo;
      Interval segmentUnion = Interval.calculateUnion(enterInterval.getRange(), exitInterval.getRange());
      Interval cellExtent = enterDirection.isVertical() ?
          new Interval(cell.getMinY(), cell.getMaxY()) :
          new Interval(cell.getMinX(), cell.getMaxX());
      Interval bridge = Interval.calculateBridge(enterInterval.getRange(), exitInterval.getRange());
      boolean bend = enterDirection != exitDirection;
      // Opposite directions always bend; equal directions only need a bridge when the exit range
      // reaches outside the enter range.
      boolean bridgeNecessary = !(exitInterval.getRange().coveredBy(enterInterval.getRange()));
      if (bend || bridgeNecessary)
      {
        type = (bend) ? TYPE_U_TURN : TYPE_STRAIGHT_BENDING;
        CellSegmentInfo start = new CellSegmentInfo(
            this.edge,
            segNo,
            this.enterDirection,
            enterInterval.getRange(),
            new Interval(this.enterInterval.getLocation(),
            this.enterInterval.getLocation()),
            cellExtent,
            this.cell
        );
        result.add(start);
        segNo++;

        // The middle segment may lie anywhere along the cell extent and spans the gap between the
        // two ranges.
        Direction bridgeDir = isCounterClockwiseTurn(enterInterval, enterDirection, exitInterval) ?
        enterDirection.getTurnCCW() : enterDirection.getTurnCW();
        CellSegmentInfo middle = new CellSegmentInfo(
            this.edge,
            segNo,
            bridgeDir,
            cellExtent,
            bridge,
            segmentUnion,
            this.cell
        );
        result.add(middle);
        segNo++;
      }
      else
      {
        type = TYPE_STRAIGHT;
        // A single segment is used, constrained to the exit range, which lies inside the enter
        // range.
        CellSegmentInfo start = new CellSegmentInfo(
            this.edge,
            segNo,
            this.enterDirection,
            exitInterval.getRange(),
            cellExtent,
            cellExtent,
            cell
        );
        result.add(start);
        setExitSegmentNo(segNo);
        // Returns early so the end segment below is not added.
        return result;
      }
      CellSegmentInfo end = new CellSegmentInfo(
          edge,
          segNo,
          this.exitDirection,
          exitInterval.getRange(),
          new Interval(exitInterval.getLocation(),
          this.exitInterval.getLocation()),
          cellExtent,
          cell
      );
      result.add(end);
      setExitSegmentNo(segNo);
    }
    else //must bend (one segment not on the same axis as the other)
    {
      type = TYPE_BENDING;
      int segNo = this.enterSegmentNo;
      // Each segment runs from its own border location toward the other segment's range, so either
      // segment may be placed anywhere the other allows.
      Interval enterSegmentUnion = Interval.calculateUnion(exitInterval.getRange(), enterInterval.getLocation());
      Interval enterSegmentExtent = new Interval(enterInterval.getLocation(),
          exitInterval.getRange().getClosest(enterInterval.getLocation()));
      CellSegmentInfo start = new CellSegmentInfo(
          this.edge,
          segNo,
          this.enterDirection,
          this.enterInterval.getRange(),
          enterSegmentExtent,
          enterSegmentUnion,
          cell
      );
      result.add(start);
      segNo++;

      Interval exitSegmentUnion = Interval.calculateUnion(enterInterval.getRange(), exitInterval.getLocation());
      Interval exitSegmentExtent = new Interval(exitInterval.getLocation(),
          enterInterval.getRange().getClosest(exitInterval.getLocation()));
      CellSegmentInfo end = new CellSegmentInfo(
          edge,
          segNo,
          this.exitDirection,
          exitInterval.getRange(),
          exitSegmentExtent,
          exitSegmentUnion,
          cell
      );
      result.add(end);
      setExitSegmentNo(segNo);
    }
    return result;
  }

  private static boolean isCounterClockwiseTurn(OrthogonalInterval enterInterval,
                                                Direction enterDirection,
                                                OrthogonalInterval exitInterval)
  {
    double enterLocRangeCenter = enterInterval.getRange().getCenter();
    double exitLocRangeCenter = exitInterval.getRange().getCenter();
    // Compares range centers. For DOWN or LEFT a tie counts as counterclockwise; for UP or RIGHT
    // it counts as clockwise. For example, entering UP with centers 20 and 10 gives true.
    return (Direction.DOWN == enterDirection || Direction.LEFT == enterDirection) ?
    enterLocRangeCenter <= exitLocRangeCenter :
    enterLocRangeCenter > exitLocRangeCenter;

  }
}
