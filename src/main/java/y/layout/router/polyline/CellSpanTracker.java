package y.layout.router.polyline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.YCursor;
import y.base.YList;
import y.geom.YRectangle;

/**
 * The CellSpanTracker keeps track of the edge segments within a
 * <code>PartitionCell</code>. It provides methods to add and remove
 * edge cells and answers queries for free intervals.
 * <p>
 * The segments are internally stored in sorted lists, and the resulting
 * intervals are cached until they have to be recomputed.
 * </p><p>
 * It maintains the extreme values of the segments on each side of this
 * <code>PartitionCell</code> and the bounds derived from the neighbouring cells.
 * These are updated when elements are added or removed.
 * </p>
 */
class CellSpanTracker
{
  private final PartitionCell cell;
  private final Grid grid;

  // Insertion ordered list of EdgeCellInfo's
  private final YList edgeCellList;

  // two sorted lists of horizontal and vertical segments:
  private final YList horizontalSegments;
  private final YList verticalSegments;
  // maps SegmentGroup (or CellSegmentInfo) objects to ListCells in horizontal- and verticalSegments
  private final HashMap segmentCells;

  private double margin;

  // cached sorted lists of merged intervals, null if they have to be recomputed
  private YList verticalIntervals;
  private YList horizontalIntervals;

  private static final int MIN_X = 0;
  private static final int MIN_Y = 1;
  private static final int MAX_X = 2;
  private static final int MAX_Y = 3;

  // the current extreme values of the segments on each side
  private double[] extremes;
  // the current bounds used for computing the intervals,
  // derived from the extremes of the neighbouring cells
  private double[] bounds;
  private boolean[] dirty;

  private List[] neighbourCells;

  CellSpanTracker(final PartitionCell cell, final double margin, final Grid grid)
  {
    this.cell = cell;
    this.grid = grid;
    // The margin is rounded up to a whole multiple of the grid spacing, so margin steps land on
    // grid lines; e.g. spacing 10 and margin 13 give 20.
    this.margin = grid != null ? grid.getSpacing() * Math.ceil(margin / grid.getSpacing()) : margin;

    edgeCellList = new YList();
    horizontalSegments = new YList();
    verticalSegments = new YList();
    segmentCells = new HashMap();

    // Min sides start at -MAX and max sides at +MAX, so the first non-forced updateBound on each
    // side always replaces them.
    extremes = new double[]{-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    bounds = new double[]{cell.getMinX(), cell.getMinY(), cell.getMaxX(), cell.getMaxY()};
    dirty = new boolean[4];
  }

  // convenience methods to manage the use of the constants MIN_X .. MAX_Y

  private int opposite(int side)
  {
    // Maps MIN_X (0) to MAX_X (2) and MIN_Y (1) to MAX_Y (3), and back; this relies on the order
    // of the four constants.
    return (side + 2) % 4;
  }

  private boolean isMinSide(int side)
  {
    return side <= 1;
  }

  private boolean isVerticalSide(int side)
  {
    return side == MIN_X || side == MAX_X;
  }

  private List[] neighbourCells()
  {
    // Computed once and cached. The query box is the cell grown by margin on each side, and a
    // diagonal cell can land in two side lists.
    if (neighbourCells == null) {
      neighbourCells = new List[4];
      YRectangle r = new YRectangle(cell.getMinX() - margin, cell.getMinY() - margin, cell.getWidth() + 2 * margin, cell.getHeight() + 2 * margin);
      List cells = cell.getPartition().getCells(r);
      for (Iterator it = cells.iterator(); it.hasNext();) {
        PartitionCell c = (PartitionCell)it.next();
        if (cell == c) {
          continue;
        }
        // A cell whose right edge is at or left of this cell's left edge is a MIN_X neighbour; the
        // other three tests mirror this.
        if (cell.getMinX() >= c.getMaxX()) {
          addNeighbour(c, MIN_X);
        }
        if (cell.getMaxX() <= c.getMinX()) {
          addNeighbour(c, MAX_X);
        }
        if (cell.getMinY() >= c.getMaxY()) {
          addNeighbour(c, MIN_Y);
        }
        if (cell.getMaxY() <= c.getMinY()) {
          addNeighbour(c, MAX_Y);
        }
      }
    }
    return neighbourCells;
  }

  private void addNeighbour(PartitionCell cell, int side)
  {
    List l = neighbourCells[side];
    if (l == null) {
      neighbourCells[side] = l = new YList();
    }
    l.add(cell);
  }

  // get one of the (four) coordinates of a given cell, given as a constant (like MIN_X)
  private double sideCoordinate(PartitionCell cell, int side)
  {
    switch (side) {
      case MIN_X:
        return cell.getMinX();
      case MIN_Y:
        return cell.getMinY();
      case MAX_X:
        return cell.getMaxX();
      default:
        return cell.getMaxY();
    }
  }

  public YList edgeCells()
  {
    return edgeCellList;
  }

  /**
   * Returns the result of {@link #isIntervalFree(OrthogonalInterval, YList, boolean)}
   * for every orthogonalInterval in a given array.
   */
  public boolean[] checkIntervals(final OrthogonalInterval[] endIntervals, boolean[] rejectNoGrid)
  {
    boolean[] free = new boolean[endIntervals.length];
    for (int i = 0; i < endIntervals.length; i++) {
      OrthogonalInterval oi = endIntervals[i];
      // Intervals are taken across the interval's direction: a vertical interval is tested against
      // the horizontal intervals.
      boolean vertical = !oi.isVertical();
      // Bounds are relaxed first, because a changed bound drops the cache, which is then rebuilt
      // from the current bounds.
      clearIntervals(vertical);
      if (vertical && verticalIntervals == null) {
        setIntervals(new Interval(bounds[MIN_X], bounds[MAX_X]), true);
      }
      if (!vertical && horizontalIntervals == null) {
        setIntervals(new Interval(bounds[MIN_Y], bounds[MAX_Y]), false);
      }
      // check if the OrthogonalInterval oi contains a free slot according to the cached intervals
      free[i] = isIntervalFree(oi, vertical ? verticalIntervals : horizontalIntervals, rejectNoGrid[i]);
    }
    return free;
  }

  /**
   * A special case of {@link #checkIntervals(y.layout.router.polyline.OrthogonalInterval[], boolean[])}
   * that additionally considers the <code>OrthogonalInterval</code>s in a given <code>channel</code>
   * (without storing them) when checking the free slots.
   */
  public boolean[] checkIntervalsAgainst(final OrthogonalInterval[] endIntervals, final List channel)
  {
    // Copies, so the channel entries are used for this one query and never stored in the tracker.
    YList vSegments = new YList(verticalSegments);
    YList hSegments = new YList(horizontalSegments);

    for (Iterator it = channel.iterator(); it.hasNext();) {
      OrthogonalInterval oi = (OrthogonalInterval)it.next();
      insertSorted(new IntervalEntry(oi), oi.isVertical() ? hSegments : vSegments);
    }

    clearIntervals(true);
    // Local lists shadow the cached fields; the cache is not rebuilt, though clearIntervals may
    // still drop it.
    YList verticalIntervals = mergeIntervals(new Interval(bounds[MIN_X], bounds[MAX_X]), vSegments, true);
    clearIntervals(false);
    YList horizontalIntervals = mergeIntervals(new Interval(bounds[MIN_Y], bounds[MAX_Y]), hSegments, false);

    boolean[] free = new boolean[endIntervals.length];
    for (int i = 0; i < endIntervals.length; i++) {
      OrthogonalInterval oi = endIntervals[i];
      free[i] = isIntervalFree(oi, oi.isVertical() ? horizontalIntervals : verticalIntervals, false);
    }
    return free;
  }

  private boolean isIntervalFree(final OrthogonalInterval orthoInterval, YList intervals, boolean rejectNoGrid)
  {
    boolean vertical = !orthoInterval.isVertical();
    // if a grid is set and this is not rejectNoGrid then restrict the range to the grid.
    // The range is then intersected with the range of the local bounds
    Interval intervalRange = grid != null && !rejectNoGrid ? grid.getInnerRange(orthoInterval.getRange(), vertical) : orthoInterval.getRange();
    if (intervalRange == null) {
      // no usable range within the grid
      return false;
    }
    // The range is clipped to the current bounds; an empty result counts as not free.
    double min = Math.max(intervalRange.getMin(), vertical ? bounds[MIN_X] : bounds[MIN_Y]);
    double max = Math.min(intervalRange.getMax(), vertical ? bounds[MAX_X] : bounds[MAX_Y]);
    if (min > max) {
      return false;
    }
    // look for an interval that starts before min and ends after max
    boolean free = true;
    int cmp;
    Interval firstInterval;
    // Intervals are sorted and disjoint. Only the first one ending past min decides: it blocks
    // only if it starts before min and ends past max. E.g. with [0,10] and [20,30], the range
    // 22..25 is blocked and 12..15 is free.
    for (Iterator it = intervals.iterator(); it.hasNext();) {
      firstInterval = (Interval)it.next();
      if (firstInterval.getMax() > min) {
        cmp = firstInterval.getMin() < min ? -1 : firstInterval.getMin() == min ? 0 : 1;
        free = !(cmp < 0 && firstInterval.getMax() > max);
        break;
      }
    }
    return free;
  }

  private void clearIntervals(boolean vertical)
  {
    boolean b;
    if (vertical) {
      b = relaxBound(MIN_X);
      b = relaxBound(MAX_X) || b;
      if (b) {
        verticalIntervals = null;
      }
    } else {
      b = relaxBound(MIN_Y);
      b = relaxBound(MAX_Y) || b;
      if (b) {
        horizontalIntervals = null;
      }
    }
  }

  // update this cell's bound on this side from the extremes of the neighbouring cells
  // and return whether it changed; side must be one of the constants MIN_X .. MAX_Y
  private boolean relaxBound(int side)
  {
    // Only dirty sides are recomputed. A min side takes the largest of its own coordinate and the
    // neighbours' extremes, a max side the smallest, so neighbour segments within the margin push
    // the bound inward.
    if (dirty[side]) {
      double bound = sideCoordinate(cell, side);
      List neighbours = neighbourCells()[side];
      if (neighbours != null) {
        for (Iterator it = neighbours.iterator(); it.hasNext();) {
          PartitionCell c = (PartitionCell)it.next();
          double v = c.getState().extremes[side];
          if (isMinSide(side)) {
            bound = Math.max(bound, v);
          } else {
            bound = Math.min(bound, v);
          }
        }
      }
      // now bound holds the combined bound of this cell and all neighbours
      double old = bounds[side];
      if (old != bound) {
        bounds[side] = bound;
        // The flag is cleared only when the bound changed, so an unchanged dirty side is
        // recomputed on the next call.
        dirty[side] = false;
        return true;
      }
    }
    return false;
  }

  public void addEdgeCells(EdgeCellInfo ec)
  {
    EdgeCellEntry ece = new EdgeCellEntry(ec);
    ece.insert();
    registerEdge(ece, ec.getEdge());
  }

  private static void registerEdge(EdgeCellEntry ece, Edge edge)
  {
    // The graph must provide an EdgeMap under EDGE_CELL_ENTRIES_KEY; every entry of the edge is
    // appended there.
    EdgeMap edgeCellEntryList = (EdgeMap)edge.getGraph().getDataProvider(EdgeRouter.EDGE_CELL_ENTRIES_KEY);
    YList entries = (YList)edgeCellEntryList.get(edge);
    if (entries == null) {
      edgeCellEntryList.set(edge, entries = new YList());
    }
    entries.add(ece);
  }

  // an entry for one segment range which holds all CellSegmentInfos of
  // the same segment group
  class IntervalEntry
  {
    Interval interval;
    YList intervalInfos;
    double start;
    double end;

    IntervalEntry(CellSegmentInfo cellSegmentInfo)
    {
      // The range is shrunk to grid lines only when the grid fits it; otherwise the raw range is
      // kept.
      interval = grid != null && grid.fits(cellSegmentInfo.getLocationRange(),
          cellSegmentInfo.isVertical()) ?
          grid.getInnerRange(cellSegmentInfo.getLocationRange(), cellSegmentInfo.isVertical()) :
          cellSegmentInfo.getLocationRange();
      intervalInfos = new YList();
      intervalInfos.add(cellSegmentInfo);
    }

    /**
     * Leaves intervalInfos null; such entries are only put into the temporary lists of
     * checkIntervalsAgainst.
     */
    IntervalEntry(OrthogonalInterval oi)
    {
      Interval range = oi.getRange();
      interval = grid != null && grid.fits(range, !oi.isVertical()) ?
          grid.getInnerRange(range, !oi.isVertical()) : range;
    }
  }

  // an entry that holds the segments of one edge in this cell
  class EdgeCellEntry
  {
    private ListCell cell;
    private final EdgeCellInfo info;
    private final YList segments; // copy of info.getCellSegmentInfos()

    EdgeCellEntry(EdgeCellInfo info)
    {
      this.info = info;
      this.segments = new YList(info.getCellSegmentInfos());
    }

    void insert()
    {
      // Inserting again first removes the old registration, so an entry is never listed twice.
      if (cell != null) {
        remove();
      }
      // add the entry first into the edge cell list
      cell = edgeCellList.addLast(info);
      // now insert all segments into the corresponding structures
      for (Iterator it = segments.iterator(); it.hasNext();) {
        CellSegmentInfo csi = (CellSegmentInfo)it.next();
        addSegment(csi, csi.isVertical() ? verticalSegments : horizontalSegments);

        // update all bounds which are affected
        Interval range = csi.getLocationRange();
        if (csi.isVertical()) {
          // A vertical segment spanning x 40..50 with margin 5 gives a MIN_X extreme of 55 and a
          // MAX_X extreme of 35. Non-forced updates keep only the tightest values.
          updateBound(MIN_X, range.getMax() + margin, false);
          updateBound(MAX_X, range.getMin() - margin, false);
        } else {
          updateBound(MIN_Y, range.getMax() + margin, false);
          updateBound(MAX_Y, range.getMin() - margin, false);
        }

        // clear cache:
        if (csi.isVertical()) {
          verticalIntervals = null;
        } else {
          horizontalIntervals = null;
        }
      }
    }

    private void addSegment(CellSegmentInfo segment, YList segments)
    {
      ListCell lc;
      SegmentGroup segmentGroup = segment.getSegmentGroup();
      // Segments of one SegmentGroup share a single entry, whose interval comes from the first
      // member. Ungrouped segments are keyed by themselves.
      if (segmentGroup != null && segmentCells.containsKey(segmentGroup)) {
        lc = (ListCell)segmentCells.get(segmentGroup);
        ((IntervalEntry)lc.getInfo()).intervalInfos.add(segment);
      } else {
        lc = insertSorted(new IntervalEntry(segment), segments);
        segmentCells.put(segmentGroup != null ? segmentGroup : segment, lc);
      }
    }

    public Edge getEdge()
    {
      return info.getEdge();
    }

    public EdgeCellInfo getInfo()
    {
      return info;
    }

    void remove()
    {
      if (cell != null) {
        edgeCellList.removeCell(cell);
        cell = null;
        for (YCursor c = segments.cursor(); c.ok(); c.next()) {
          CellSegmentInfo csi = (CellSegmentInfo)c.current();
          SegmentGroup segmentGroup = csi.getSegmentGroup();
          ListCell lc = (ListCell)segmentCells.get(segmentGroup != null ? segmentGroup : csi);
          IntervalEntry intervalEntry = (IntervalEntry)lc.getInfo();
          intervalEntry.intervalInfos.remove(csi);
          // The sorted entry goes only when its last member leaves. Forced updates then let the
          // extremes move back once the segment that set them is gone.
          if (intervalEntry.intervalInfos.size() == 0) {
            segmentCells.remove(segmentGroup != null ? segmentGroup : csi);
            // remove the now empty entry from the segment lists
            double extreme;
            if (csi.isVertical()) {
              verticalSegments.removeCell(lc);
              verticalIntervals = null;
              extreme = extent(MIN_X) - margin;
              updateBound(MAX_X, extreme, true);
              extreme = extent(MAX_X) + margin;
              updateBound(MIN_X, extreme, true);
            } else {
              horizontalSegments.removeCell(lc);
              horizontalIntervals = null;
              extreme = extent(MIN_Y) - margin;
              updateBound(MAX_Y, extreme, true);
              extreme = extent(MAX_Y) + margin;
              updateBound(MIN_Y, extreme, true);
            }
          }
        }
      }
    }
  }

  private ListCell insertSorted(IntervalEntry ne, YList list)
  {
    ListCell c;

    Interval nr = ne.interval;
    // linear search for the correct place to insert the new IntervalEntry
    double minNew = nr.getMin();
    double maxNew = nr.getMax();
    c = list.firstCell();
    Interval r = c != null ? ((IntervalEntry)c.getInfo()).interval : null;
    // Entries are ordered by max ascending, then by min ascending, and a new entry goes after
    // equal ones. The returned cell lets remove unlink it directly.
    while (r != null && (r.getMax() < maxNew || (r.getMax() == maxNew && r.getMin() <= minNew))) {
      c = c.succ();
      r = c != null ? ((IntervalEntry)c.getInfo()).interval : null;
    }

    if (c != null) {
      c = list.insertBefore(ne, c);
    } else {
      c = list.addLast(ne);
    }
    return c;
  }

  // determine the extreme coordinate of the segments relevant for the given side
  private double extent(int side)
  {
    boolean vertical = isVerticalSide(side);
    boolean min = isMinSide(side);
    // With no segments this returns +MAX for min sides and -MAX for max sides.
    double extent = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
    for (Iterator it = (vertical ? verticalSegments : horizontalSegments).iterator(); it.hasNext();) {
      IntervalEntry ie = (IntervalEntry)it.next();
      if (min) {
        extent = Math.min(extent, ie.interval.getMin());
      } else {
        extent = Math.max(extent, ie.interval.getMax());
      }
    }
    return extent;
  }

  private void updateBound(int bound, double extent, boolean force)
  {
    double oldExtreme = extremes[bound];
    // Without force, only a tighter value is taken: larger on min sides, smaller on max sides.
    // With force, any change is taken.
    if (force ? extent != extremes[bound] : (isMinSide(bound) ? extent > extremes[bound] : extent < extremes[bound])) {
      extremes[bound] = extent;
      // mark the neighbours dirty if their bounds may be affected
      // by the old or the new extreme value
      double otherBound = sideCoordinate(cell, opposite(bound));
      int s = isMinSide(bound) ? 1 : -1;
      // Neighbours are only marked when the old or new extreme reaches past the opposite edge;
      // e.g. a cell with x 0..100 and a MIN_X extreme of 103 marks its MAX_X neighbours.
      if (s * otherBound < s * oldExtreme || s * otherBound < s * extent) {
        markNeighbourDirty(bound);
      }
    }
  }

  private void markNeighbourDirty(int side)
  {
    // The cells on the far side get the same side flagged, because their relaxBound reads this
    // cell's extremes for that side.
    List neighbours = neighbourCells()[opposite(side)];
    if (neighbours != null) {
      for (Iterator it = neighbours.iterator(); it.hasNext();) {
        PartitionCell c = (PartitionCell)it.next();
        c.getState().dirty[side] = true;
      }
    }
  }
  private void setIntervals(Interval range, boolean vertical)
  {
    YList intervals = mergeIntervals(range, vertical ? verticalSegments : horizontalSegments, vertical);
    if (vertical) {
      verticalIntervals = intervals;
    } else {
      horizontalIntervals = intervals;
    }
  }

  private YList mergeIntervals(Interval range, YList segments, boolean vertical)
  {
    YList intervals = new YList();
    // No segments means no blocked intervals, so every range is free.
    if (segments.size() == 0) {
      return intervals;
    }
    if (!fillIntervals(segments, range, vertical)) {
      // With no grid line inside the range, one interval blocks the whole range plus margin on
      // both ends.
      intervals.add(new Interval(range.getMin() - margin, range.getMax() + margin));
      return intervals;
    }
    for (Iterator it = segments.iterator(); it.hasNext();) {
      IntervalEntry ie = (IntervalEntry)it.next();
      // Only entries squeezed below two margins are blocked. E.g. start 40, end 46, margin 5 give
      // the blocked interval [41,45], merged with any overlapping ones.
      if (ie.end - ie.start < 2 * margin) {
        // insert an interval for this segment, merged with all overlapping ones
        double start = ie.end - margin, end = ie.start + margin;
        ListCell lc = null;
        ListCell next = intervals.firstCell();
        while (next != null) {
          Interval i = (Interval)next.getInfo();
          // Intervals that only touch at end are not merged.
          if (i.getMin() >= end) {
            lc = next;
            break;
          }
          ListCell current = next;
          next = next.succ();
          if (i.getMax() > start) {
            start = Math.min(start, i.getMin());
            end = Math.max(end, i.getMax());
            intervals.removeCell(current);
          }
        }
        Interval r = new Interval(start, end);
        if (lc != null) {
          intervals.insertBefore(r, lc);
        } else {
          intervals.addLast(r);
        }
      }
    }
    return intervals;
  }

  private boolean fillIntervals(YList segments, Interval range, boolean vertical)
  {
    if (grid != null) {
      range = grid.getInnerRange(range, vertical);
    }
    if (range == null) {
      return false;
    }
    YList sortedSegments = new YList(segments);
    // The forward pass gives each entry its earliest start: at least its own min and at least
    // margin past the previous start, snapped up. E.g. mins 10 and 12 with margin 5 give starts 10
    // and 15. The backward pass mirrors this for the latest end.
    double pos = range.getMin();
    while (sortedSegments.size() > 0) {
      IntervalEntry ie = removeMinEntry(sortedSegments, pos);
      pos = Math.max(pos, ie.interval.getMin());
      ie.start = pos;
      // bump up the position by the margin
      pos += margin;
      // optimize for grids
      pos = snapUp(pos, vertical);
    }
    // sortedSegments is now empty. Get a (sorted) copy again and place all
    // segments again from right to left
    sortedSegments = new YList(segments);
    pos = range.getMax();
    while (sortedSegments.size() > 0) {
      IntervalEntry ie = removeMaxEntry(sortedSegments, pos);
      pos = Math.min(pos, ie.interval.getMax());
      ie.end = pos;
      pos -= margin;
      pos = snapDown(pos, vertical);
    }
    return true;
  }

  private IntervalEntry removeMinEntry(YList segments, double min)
  {
    double comparisonValue = Double.MAX_VALUE;
    ListCell e = null;
    for (ListCell ncell = segments.firstCell(); ncell != null; ncell = ncell.succ()) {
      double thisMin = ((IntervalEntry)ncell.getInfo()).interval.getMin();
      // Takes the first entry in list order whose min is at or below the given position, else the
      // entry with the smallest min.
      if (thisMin < comparisonValue) {
        e = ncell;
        comparisonValue = thisMin;
      }
      if (comparisonValue <= min) {
        break;
      }
    }
    return (IntervalEntry)segments.removeCell(e);
  }

  private IntervalEntry removeMaxEntry(YList segments, double max)
  {
    double comparisonValue = -Double.MAX_VALUE;
    ListCell e = null;
    // Mirror of removeMinEntry, scanning from the end of the list for maxima.
    for (ListCell ncell = segments.lastCell(); ncell != null; ncell = ncell.pred()) {
      double thisMax = ((IntervalEntry)ncell.getInfo()).interval.getMax();
      if (thisMax > comparisonValue) {
        e = ncell;
        comparisonValue = thisMax;
      }
      if (comparisonValue >= max) {
        break;
      }
    }
    return (IntervalEntry)segments.removeCell(e);
  }

  private double snapUp(double position, boolean vertical)
  {
    if (grid != null) {
      double refPos = vertical ? grid.getOriginX() : grid.getOriginY();
      // Rounds up to the next grid line relative to the origin; with origin 0 and spacing 10, 23
      // becomes 30 (snapDown gives 20).
      return Math.ceil((position - refPos) / grid.getSpacing()) * grid.getSpacing() + refPos;
    } else {
      return position;
    }
  }

  private double snapDown(double position, boolean vertical)
  {
    if (grid != null) {
      double refPos = vertical ? grid.getOriginX() : grid.getOriginY();
      return Math.floor((position - refPos) / grid.getSpacing()) * grid.getSpacing() + refPos;
    } else {
      return position;
    }
  }
}
