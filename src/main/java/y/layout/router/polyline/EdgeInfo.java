/*
 * Builds the per-segment view of one edge, either from a path found by the search or from the
 * edge's existing geometry. For a path, each cell traversal contributes pieces of segments. A
 * segment's location range is the intersection of its pieces' ranges and of the borders it
 * crosses, and its extensions are the union of theirs. For existing geometry, each segment is
 * pinned to its current location and the edge carries no cell traversals.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.geom.LineSegment;
import y.layout.Direction;
import y.layout.LayoutGraph;

/**
 * A whole edge as a sequence of orthogonal segments ({@link SegmentInfo}s) and, for a searched
 * path, of cell traversals ({@link EdgeCellInfo}s).
 */
public class EdgeInfo
{
  private final Edge edge;
  private final List edgeCellInfos;
  private final SegmentInfo[] segmentInfos;
  /** The path this info was made from, or <code>null</code>. */
  Path path;
  /** The current route of an edge that is not routed, as entrances, or <code>null</code>. */
  Path previousPath;

  /**
   * Creates the info of a path found by the path search.
   */
  public EdgeInfo(Path path, PathSearchConfiguration configuration)
  {
    this.edge = path.getEdge();
    this.path = path;
    int n = path.length();
    edgeCellInfos = new ArrayList(n);
    // Entrance k stores the traversal of the cell before it, so list index k-1 holds the traversal
    // of the cell entered at entrance k-1. Entrance 0 contributes nothing here.
    for (int k = 1; k < n; k++) {
      edgeCellInfos.add(path.getEntrance(k).getPreviousEdgeCellInfo());
    }
    CellEntrance last = path.getEntrance(n - 1);
    int segNo = 0;
    if (n > 1) {
      EdgeCellInfo prev = last.getPreviousEdgeCellInfo();
      // The last cell is entered on the segment after the previous traversal's bends: enter
      // segment 2 with 1 bend gives segment 3. The path then has segNo + 1 segments, so a
      // one-entrance path has the single segment 0.
      segNo = prev.getEnterSegmentNo() + prev.getBendCount();
    }
    // The target cell gets a traversal that begins at its entrance and, as no later entrance
    // exists, has no following cell.
    edgeCellInfos.add(new EdgeCellInfo(edge, last.getCell(), last.getEnterInterval(), null,
        last.getEnterDirection(), null, segNo));

    int count = segNo + 1;
    segmentInfos = new SegmentInfo[count];
    Interval[] ranges = new Interval[count];
    Interval[] minExt = new Interval[count];
    Interval[] maxExt = new Interval[count];
    Direction[] dirs = new Direction[count];
    List[] cellSegments = new List[count];
    for (int j = 0; j < count; j++) {
      cellSegments[j] = new ArrayList();
    }
    for (int k = 0; k < n; k++) {
      EdgeCellInfo info = (EdgeCellInfo) edgeCellInfos.get(k);
      for (Iterator it = info.getCellSegmentInfos().iterator(); it.hasNext();) {
        CellSegmentInfo csi = (CellSegmentInfo) it.next();
        int j = csi.getSegmentIndex();
        cellSegments[j].add(csi);
        dirs[j] = csi.getDirection();
        // All pieces of a segment must share one location, so their ranges are intersected.
        // Extensions are unioned, and a piece without a minimum extension leaves the minimum
        // unchanged.
        ranges[j] = intersect(ranges[j], csi.getLocationRange());
        minExt[j] = csi.getMinExtension() == null ? minExt[j] : hull(minExt[j], csi.getMinExtension());
        maxExt[j] = hull(maxExt[j], csi.getMaxExtension());
      }
      if (k > 0) {
        // the border between the previous cell and this one is crossed by the exit segment of the previous cell
        CellEntrance e = path.getEntrance(k);
        EdgeCellInfo prevInfo = (EdgeCellInfo) edgeCellInfos.get(k - 1);
        // Uses the same index rule as for the last cell: the segment that leaves cell k-1 is that
        // cell's enter segment plus its bends.
        int j = prevInfo.getEnterSegmentNo() + prevInfo.getBendCount();
        OrthogonalInterval oi = e.getEnterInterval();
        dirs[j] = e.getEnterDirection();
        // The segment crosses the border inside the entrance interval. Its location is therefore
        // limited to that range, and its maximum extension reaches the border line.
        ranges[j] = intersect(ranges[j], oi.getRange());
        maxExt[j] = hull(maxExt[j], new Interval(oi.getLocation(), oi.getLocation()));
      }
    }
    for (int j = 0; j < count; j++) {
      segmentInfos[j] = new SegmentInfo(edge, j, dirs[j], ranges[j], minExt[j], maxExt[j], cellSegments[j]);
    }
  }

  /**
   * Creates the info of the current route of an edge that is not routed: one segment with a fixed
   * location for each horizontal or vertical segment of its path.
   */
  public EdgeInfo(Edge edge, PathSearchConfiguration configuration)
  {
    // Takes the edge's segments from the graph and passes no offsets.
    this(edge, EdgeRouter.getSegments(edge, configuration.getGraph()), null, configuration);
  }

  /**
   * Creates the info of the given route of an edge. <code>offsets</code>, a Double for each
   * piece inserted into the route, is not kept.
   */
  public EdgeInfo(Edge edge, LineSegment[] segments, List offsets, PathSearchConfiguration configuration)
  {
    this.edge = edge;
    this.edgeCellInfos = Collections.EMPTY_LIST;
    List infos = new ArrayList();
    for (int i = 0; i < segments.length; i++) {
      LineSegment seg = segments[i];
      // Diagonal segments are dropped, so indices count only the kept ones. For example,
      // horizontal, diagonal, vertical yields indices 0 and 1.
      if (!seg.isHorizontal() && !seg.isVertical()) {
        continue;
      }
      double x1 = seg.getFirstEndPoint().getX(), y1 = seg.getFirstEndPoint().getY();
      double x2 = seg.getSecondEndPoint().getX(), y2 = seg.getSecondEndPoint().getY();
      // A segment that is both horizontal and vertical, which is only possible at zero length, is
      // treated as horizontal.
      boolean vertical = seg.isVertical() && !seg.isHorizontal();
      Direction dir = vertical ? (y2 < y1 ? Direction.UP : Direction.DOWN) : (x2 < x1 ? Direction.LEFT : Direction.RIGHT);
      double loc = vertical ? x1 : y1;
      Interval ext = vertical ? new Interval(y1, y2) : new Interval(x1, x2);
      // The point location range leaves the segment no room to move, since Channel treats a range
      // of size 0 as fixed.
      SegmentInfo si = new SegmentInfo(edge, infos.size(), dir, new Interval(loc, loc), ext, ext, Collections.EMPTY_LIST);
      si.setLocation(loc);
      infos.add(si);
    }
    segmentInfos = (SegmentInfo[]) infos.toArray(new SegmentInfo[infos.size()]);
  }

  private static Interval intersect(Interval i1, Interval i2)
  {
    // A null first interval means nothing has been collected yet, so the second is taken as it is;
    // hull below follows the same rule.
    if (i1 == null) {
      return i2;
    }
    Interval i = Interval.calculateIntersection(i1, i2);
    // ranges that miss each other leave the point of the first range nearest to the second one
    return i != null ? i : new Interval(i1.getClosest(i2.getCenter()), i1.getClosest(i2.getCenter()));
  }

  private static Interval hull(Interval i1, Interval i2)
  {
    return i1 == null ? i2 : Interval.calculateUnion(i1, i2);
  }

  public Edge getEdge()
  {
    return edge;
  }

  public int segmentCount()
  {
    return segmentInfos.length;
  }

  public SegmentInfo getSegmentInfo(int index)
  {
    return segmentInfos[index];
  }

  /**
   * Returns the segment after the given one, or <code>null</code> for the last one.
   */
  public SegmentInfo getNextSegment(SegmentInfo segment)
  {
    int i = segment.getSegmentIndex() + 1;
    return i < segmentInfos.length ? segmentInfos[i] : null;
  }

  /**
   * Returns the segment before the given one, or <code>null</code> for the first one.
   */
  public SegmentInfo getPreviousSegment(SegmentInfo segment)
  {
    int i = segment.getSegmentIndex() - 1;
    return i >= 0 ? segmentInfos[i] : null;
  }

  /**
   * Returns the cell traversals in path order.
   */
  public List getEdgeCellInfos()
  {
    return edgeCellInfos;
  }

  /**
   * Returns the traversal of the cell that the path enters at the given entrance, or
   * <code>null</code>.
   */
  public EdgeCellInfo getEdgeCellInfo(CellEntrance entrance)
  {
    // Infos built from existing geometry have no path and always answer null.
    if (path == null) {
      return null;
    }
    // List index i holds the traversal of the cell entered at entrance i, so the position maps
    // directly; a negative position gives null.
    int i = path.positionOf(entrance);
    return i >= 0 ? (EdgeCellInfo) edgeCellInfos.get(i) : null;
  }
}
