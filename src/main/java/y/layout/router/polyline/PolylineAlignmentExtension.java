package y.layout.router.polyline;

import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.router.polyline.GroupingPathSearchExtension.EdgeGroup;

/**
 * This class is responsible for unifying channel intervals of groups of edges according to the polyline style.
 */
class PolylineAlignmentExtension extends PathSearchExtension {

  /**
   * Lazily obtained provider for the edge group of each edge.
   */
  private DataProvider edgeGroupProvider;

  private DataProvider getEdgeGroupProvider() {
    if(edgeGroupProvider == null) {
      edgeGroupProvider =
          getConfiguration().getGraph().getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    }
    return edgeGroupProvider;
  }

  protected void cleanup() {
    // Forces the next run to fetch the provider again from the current graph.
    this.edgeGroupProvider = null;
  }

  /**
   * If the group of the current edge contains more than one routable edge, an <code>EdgeSegments</code>
   * object is created for each of these edges, which includes geometric information of the associated edge.
   * Then sequence of <code>unifyIntervals</code> calls are performed on the list of these objects, by
   * calling the alignSegments method; detailed information can be found in the documentation of this method.
   * The final results are registered by EdgeInfo objects using the <code>PathSearchResult</code>
   * registerEdgeInfo() method of the associated PathSearchContext.
   */
  protected void initializeEdges(PathSearchContext context) {
    super.initializeEdges(context);

    final LayoutGraph g = getConfiguration().getGraph();

    DataProvider provider = getEdgeGroupProvider();
    // The group is looked up only through the first edge of the context.
    EdgeGroup group = provider != null ? (EdgeGroup) provider.get(context.getEdges().edge()) : null;
    if(null == group) {
      return;
    }

    //collect the routable edges of the current group
    EdgeList edgeList = new EdgeList();
    Iterator iter = group.getEdges().iterator();
    while (iter.hasNext()) {
      Edge edge = (Edge) iter.next();
      if (getConfiguration().getEdgeRouter().isExcluded(edge, g)) {
        //don't deal with excluded edges
        continue;
      }
      if (EdgeRouter.isRoutable(edge, g)) {
        //only routable edges are aligned
        edgeList.add(edge);
      }
    }

    // A single edge has nothing to be aligned with.
    if(edgeList.size() > 1) {
      //only consider bundles with more than one edge to unify!
      YList segmentList = new YList();
      for (EdgeCursor ec = edgeList.edges(); ec.ok(); ec.next()) {
        segmentList.add(new EdgeSegments(ec.edge(), g));
      }

      //align all segments of that list, starting with the first segment
      alignSegments(segmentList, 0);

      //handle the final results
      PathSearchResult pathSearchResult = getContext().getPathSearchResult();
      for (Iterator sit = segmentList.iterator(); sit.hasNext();) {
        EdgeSegments edgeSegments = (EdgeSegments) sit.next();
        EdgeInfo info = edgeSegments.toEdgeInfo(getConfiguration());
        pathSearchResult.registerEdgeInfo(edgeSegments.edge, info);
      }
    }
  }

  /**
   * Called for a specific list of <code>EdgeSegments</code> in the <code>initializeEdges</code> method with
   * <code>listIndex</code> == 0. For each call, the list will be partitioned according to the i-th
   * segment of the contained EdgeSegments (with i == <code>listIndex</code>).
   * Technically, this is done by specifying maximal sublists (with at least two entries) of EdgeSegments
   * whose i-th segments have the same kind and the same coordinate.<br>
   * Such lists of EdgeSegments will be aligned, i.e. unifyIntervals is applied on the corresponding
   * intervals, and partitioned again by a recursive <code>alignSegments</code> call that will be applied on each of the resulting lists;
   * the value of the listIndex argument will be incremented for these recursive calls.
   */
  private void alignSegments(final YList edgeSegmentList,
                                   int listIndex) {
    //create sublists by segment i, containing at least 2 entries
    YList partitions = groupBySegment(edgeSegmentList, listIndex);
    Iterator segListIter = partitions.iterator();
    while (segListIter.hasNext()) {
      YList segList = (YList) segListIter.next();
      //unify intervals of all segments for segListIndex
      unifyIntervals(segList, listIndex);
      //continue by aligning the subsequent segments
      alignSegments(segList, listIndex + 1);
    }
  }

  /**
   * @return a list of lists of edge segments that are aligned. That means, each list has at least two entries
   * and their segments at index listIndex have the same kind and the same coordinate.
   */
  private YList groupBySegment(final YList edgeSegmentList, final int listIndex) {

    //sort segment list and create sublists by segment listIndex
    YList filteredList = new YList();
    for (Iterator iter = edgeSegmentList.iterator(); iter.hasNext();) {
      EdgeSegments es = (EdgeSegments) iter.next();
      // Edges with too few segments leave the grouping. This also ends the recursion in
      // alignSegments once no group of two or more is left.
      if (es.segments.length > listIndex) {
        filteredList.add(es);
      }
    }

    filteredList.sort(new Comparator() {

      public int compare(Object o1, Object o2) {
        EdgeSegments s1;
        EdgeSegments s2;
        int res;
        s1 = (EdgeSegments) o1;
        s2 = (EdgeSegments) o2;

        res = s1.kinds[listIndex] - s2.kinds[listIndex];
        if (res != 0) {
          return res;
        }
        double dres = s1.coordinates[listIndex] - s2.coordinates[listIndex];
        // Returns only the sign, because casting a fractional difference such as 0.5 to int would
        // give 0 and treat it as equal.
        return dres == 0 ? 0 : (dres < 0 ? -1 : 1);
      }
    });

    YList currentRun = new YList();
    YList resultList = new YList();
    EdgeSegments lastSegs = null;

    //partition the segment list
    for (Iterator filteredIter = filteredList.iterator(); filteredIter.hasNext();) {
      EdgeSegments newSegs = (EdgeSegments) filteredIter.next();
      if (lastSegs != null) {
        //create new sublists of sublist length counts at least 2
        if (newSegs.kinds[listIndex] != lastSegs.kinds[listIndex]
          || Math.abs(newSegs.coordinates[listIndex] - lastSegs.coordinates[listIndex]) >= 0.000001) {

          // Runs of one entry are dropped. A stored run gets a fresh list because resultList keeps
          // a reference to it, while a dropped run's list is just cleared and reused.
          if (currentRun.size() >= 2) {
            resultList.add(currentRun);
            currentRun = new YList();
          } else {
            currentRun.clear();
          }
        }
      }
      //add to current sublist
      currentRun.add(newSegs);
      lastSegs = newSegs;
    }
    if (currentRun.size() >= 2) {
      resultList.add(currentRun);
    }
    return resultList;
  }

  private void unifyIntervals(final YList segList, final int segListIndex) {
    //only free segments are unified
    final EdgeSegments firstSegs = (EdgeSegments) segList.first();
    // Grouping puts only equal kinds together, so checking the first entry covers the whole group.
    if (!firstSegs.isFree(segListIndex)) {
      return;
    }
    Interval unifiedInterval = null;
    for (Iterator segListIter = segList.iterator(); segListIter.hasNext();) {
      EdgeSegments seg = (EdgeSegments) segListIter.next();
      Interval newInterval = seg.intervals[segListIndex];
      // Keeps the narrowest interval seen. A covered interval replaces the current one, and
      // partial overlaps are intersected: [0,10] and [4,20] give [4,10].
      if (unifiedInterval == null || newInterval.coveredBy(unifiedInterval)) {
        //just accept whether the current interval is yet unified or
        //is already contained by the unified interval
        unifiedInterval = newInterval;
      } else if (!unifiedInterval.coveredBy(newInterval)) {
        //intervals intersect each other
        unifiedInterval = Interval.calculateIntersection(unifiedInterval, newInterval);
      }
    }

    //assign the final interval
    for (Iterator segListIter = segList.iterator(); segListIter.hasNext();) {
      EdgeSegments seg = (EdgeSegments) segListIter.next();
      // Every edge in the group gets the same Interval object, so toEdgeInfo places their free
      // segments at one shared center.
      seg.intervals[segListIndex] = unifiedInterval;
    }
  }

  /**
   * Objects of this type collect geometrical information for a specific edge.
   */
  static class EdgeSegments {

    /**
     * Constant for horizontal segment kind.
     */
    static final byte HORIZONTAL = 0;
    /**
     * Constant for vertical segment kind.
     */
    static final byte VERTICAL = 1;
    /**
     * Constant for free segment kind with scope.
     */
    static final byte SCOPED = 2;
    /**
     * Constant for free segment kind without scope.
     */
    static final byte UNSCOPED = 3;

    final Edge edge;
    final LineSegment [] segments;
    final byte [] kinds;
    final Interval [] intervals;
    final double [] coordinates;

    EdgeSegments(Edge edge, LayoutGraph graph) {
      this.edge = edge;
      this.segments = EdgeRouter.getSegments(edge, graph);
      this.kinds = new byte [segments.length];
      this.intervals = new Interval [segments.length];
      this.coordinates = new double[segments.length];

      for (int i = 0; i < segments.length; i++) {
        LineSegment seg = segments[i];
        boolean isHoriz = seg.isHorizontal();
        if (isHoriz || seg.isVertical()) {
          kinds[i] = isHoriz ? HORIZONTAL : VERTICAL;
          // Stores the fixed coordinate of the channel: Y for horizontal, X for vertical segments.
          coordinates[i] = isHoriz ? seg.getFirstEndPoint().getY() : seg.getFirstEndPoint().getX();
          //if possible, calculate the channel segment's interval from the adjacent free segments
          computeInterval(i);
        } else {
          //free segments with or without scope will be aligned
          //with the common interval of the two flanking segments of each channel
          if (EdgeRouter.isScoped(seg.getScope())) {
            kinds[i] = SCOPED;
          } else {
            kinds[i] = UNSCOPED;
          }
          // Reads the kind of the preceding segment, so a free segment is expected never to come
          // first. After a horizontal channel the coordinate is the X where the free segment
          // leaves it; otherwise it is the Y.
          coordinates[i] = kinds[i - 1] == HORIZONTAL ? seg.getFirstEndPoint().getX() : seg.getFirstEndPoint().getY();
        }
      }
    }

    private void computeInterval(int i) {
      // Fills in the interval of the free segment i-1 once both flanking channels, i-2 and i, are
      // known. Between two horizontal channels the free segment may slide along X between its own
      // end points; a segment from (10,0) to (30,50) yields [10,30].
      if (i > 1 && isFree(i - 1) && !isFree(i - 2)) {
        if (kinds[i] == kinds[i - 2]) {
          LineSegment seg = segments[i - 1];
          if (kinds[i] == HORIZONTAL) {
            intervals[i - 1] = new Interval(seg.getFirstEndPoint().getX(), seg.getSecondEndPoint().getX());
          } else {
            intervals[i - 1] = new Interval(seg.getFirstEndPoint().getY(), seg.getSecondEndPoint().getY());
          }
        } else {
          //no alignment for bend segments:
          //create a [c, c] interval instead, where c is the currently fixed coordinate
          double c = kinds[i] == HORIZONTAL ?
                  segments[i].getFirstEndPoint().getY() : segments[i].getFirstEndPoint().getX();
          // Between channels of different kinds the interval is a single point. The free segment
          // then lands exactly on the next channel's coordinate, and toEdgeInfo inserts no extra
          // bend there.
          intervals[i - 1] = new Interval(c, c);
        }
      }
    }

    /**
     * @return whether the edge segment can be changed or unified with other segments.
     */
    public boolean isFree(int i) {
      return kinds[i] == SCOPED || kinds[i] == UNSCOPED;
    }

    private EdgeInfo toEdgeInfo(PathSearchConfiguration configuration) {
      YList entryList = new YList();
      YList segmentList = new YList();
      YPoint lastPoint = segments[0].getFirstEndPoint();

      for (int i = 1; i < segments.length; i++) {
        YPoint currentPoint = segments[i].getFirstEndPoint();
        switch (kinds[i]) {
          case HORIZONTAL:
            //insert a bend segment if necessary
            if (!isFree(i - 1) || kinds[i - 2] != VERTICAL) {
              YPoint newPoint = new YPoint(lastPoint.getX(), currentPoint.getY());
              segmentList.add(new LineSegment(lastPoint, newPoint));
              // add length
              entryList.add(new Double(Math.abs(lastPoint.getX() - currentPoint.getX())));
              lastPoint = newPoint;
            }
            break;
          case VERTICAL:
            //insert a bend segment if necessary
            if (!isFree(i - 1) || kinds[i - 2] != HORIZONTAL) {
              YPoint newPoint = new YPoint(currentPoint.getX(), lastPoint.getY());
              segmentList.add(new LineSegment(lastPoint, newPoint));
              entryList.add(new Double(Math.abs(lastPoint.getY() - currentPoint.getY())));
              lastPoint = newPoint;
            }
            break;
          default:
            // The free segment is placed at the center of its unified interval.
            double c = intervals[i].getCenter();
            boolean isHoriz = kinds[i - 1] == HORIZONTAL;
            final YPoint newPoint = isHoriz ? new YPoint(c, lastPoint.getY()) : new YPoint(lastPoint.getX(), c);
            segmentList.add(new LineSegment(lastPoint, newPoint));
            final double deltaX = isHoriz ? c - currentPoint.getX() : c - currentPoint.getY();
            entryList.add(new Double(Math.abs(deltaX)));
            lastPoint = newPoint;
            break;
        }
      }
      // Closes the path at the original end point of the edge.
      segmentList.add(new LineSegment(lastPoint, segments[segments.length - 1].getSecondEndPoint()));

      LineSegment[] segments = (LineSegment[]) segmentList.toArray(new LineSegment[segmentList.size()]);
      return new EdgeInfo(edge, segments, entryList, configuration);
    }
  }
}
