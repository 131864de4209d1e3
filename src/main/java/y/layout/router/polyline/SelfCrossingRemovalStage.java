/*
 * Runs the core layouter and then removes the places where an edge's path crosses itself. For each
 * edge, removeIntersection is called repeatedly; each call cuts out the loop between the
 * intersecting segments that lie farthest apart in the path and splices in their intersection
 * point. The calls stop once a call finds at most one intersection. Then, if enabled,
 * fixSelfCrossing removes the first crossing between a vertical and a horizontal segment that have
 * one segment between them. A per-edge EdgeLayoutDescriptor can keep part of the first and last
 * segments out of the intersection test.
 */
package y.layout.router.polyline;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YVector;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

class SelfCrossingRemovalStage extends AbstractLayoutStage
{
  /**
   * Under this key a data provider may map edges to an EdgeLayoutDescriptor; a missing provider or
   * value means all segments are tested in full.
   */
  public static final Object layoutDescriptorKey =
          "y.layout.router.polyline.SelfCrossingRemovalStage.LAYOUT_DESCRIPTOR_DPKEY";

  private final boolean removeCrossings;

  SelfCrossingRemovalStage(boolean removeCrossings)  {
    this.removeCrossings = removeCrossings;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    // Without a core layouter any graph is accepted, since this stage only edits existing paths.
    if (getCoreLayouter() != null) {
      return getCoreLayouter().canLayout(graph);
    } else {
      return true;
    }
  }

  public void doLayout(LayoutGraph graph)
  {
    if (getCoreLayouter() != null) {
      getCoreLayouter().doLayout(graph);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      while (removeIntersection(e, graph));
      if (removeCrossings) {
        fixSelfCrossing(e, graph);
      }
    }
  }

  /**
   * Removes the first self-crossing from the specified edge's path.
   *
   * @param e     An edge in the graph
   * @param graph The graph
   */
  private void fixSelfCrossing(Edge e, LayoutGraph graph)
  {
    // Segment i runs from pts[i] to pts[i+1] and segment i+2 from pts[i+2] to pts[i+3]; the loop
    // bound keeps i+3 within the array.
    final YPoint[] pts = graph.getPath(e).toArray();

    for (int i = 0; i <= pts.length - 4; ++i) {
      final LineSegment segment0 = new LineSegment(pts[i], pts[i + 1]);
      final LineSegment segment1 = new LineSegment(pts[i + 2], pts[i + 3]);

      final LineSegment verticalSegment;
      if (segment0.isVertical()) {
        verticalSegment = segment0;
      } else if (segment1.isVertical()) {
        verticalSegment = segment1;
      } else {
        verticalSegment = null;
      }
      final LineSegment horizontalSegment;
      if (segment0.isHorizontal()) {
        horizontalSegment = segment0;
      } else if (segment1.isHorizontal()) {
        horizontalSegment = segment1;
      } else {
        horizontalSegment = null;
      }

      if (verticalSegment != null && horizontalSegment != null) {
        final double vertLowerY = Math.min(verticalSegment.getFirstEndPoint().y, verticalSegment.getSecondEndPoint().y);
        final double vertHigherY = Math.max(verticalSegment.getFirstEndPoint().y, verticalSegment.getSecondEndPoint().y);
        final double vertX = verticalSegment.getFirstEndPoint().x;
        final double horzLowerX = Math.min(horizontalSegment.getFirstEndPoint().x, horizontalSegment.getSecondEndPoint().x);
        final double horzHigherX = Math.max(horizontalSegment.getFirstEndPoint().x, horizontalSegment.getSecondEndPoint().x);
        final double horzY = horizontalSegment.getFirstEndPoint().y;

        // Strict comparisons mean segments that only touch at an end point do not count as
        // crossing.
        if ((vertLowerY < horzY && vertHigherY > horzY) &&
            (horzLowerX < vertX && horzHigherX > vertX)) {
          // The new path keeps pts[0..i], adds the crossing point, and resumes at pts[i+3]. For i
          // = 1 it becomes p0, p1, X, p4, ..., dropping p2 and p3 while X stays on both original
          // segments.
          final YList updatedPoints = new YList();
          for (int j = 0; j <= i; ++j) {
            updatedPoints.add(pts[j]);
          }
          updatedPoints.add(new YPoint(vertX, horzY));
          for (int j = i + 3; j < pts.length; ++j) {
            updatedPoints.add(pts[j]);
          }
          graph.setPath(e, updatedPoints);
          return;
        }
      }
    }
  }

  /**
   * Removes the intersection of the edge's path with itself that spans the most segments.
   *
   * @param e     An edge in the graph
   * @param graph The graph
   * @return <code>true</code> iff more than one intersection was found
   */
  private boolean removeIntersection(Edge e, LayoutGraph graph)
  {
    final YPointPath pointPath = LayoutTool.getEdgeClippedOnBB(graph, e);
    int maxIndex = pointPath.length() - 1;

    // maxIndex equals the number of segments, so paths with fewer than four segments are left
    // unchanged.
    if (maxIndex < 4) {
      return false;
    }

    final DataProvider layoutDescriptorDP = graph.getDataProvider(layoutDescriptorKey);
    final EdgeLayoutDescriptor layoutDescriptor;
    if (layoutDescriptorDP == null) {
      layoutDescriptor = null;
    } else {
      layoutDescriptor = (EdgeLayoutDescriptor) layoutDescriptorDP.get(e);
    }

    final YList lines = new YList();
    // Segments are numbered from 1, so segment k runs from pts[k-1] to pts[k].
    int index = 1;

    for (YLineSegmentCursor slc = pointPath.lineSegments(); slc.ok(); slc.next()) {
      final LineSegment segment = slc.lineSegment();

      /*
       * An end point of the first or last segment is moved by the minimal segment length
       * before the segment is checked for intersections; such a segment that is not longer
       * than the minimal length is not checked at all
       */
      if (index == 1
              && layoutDescriptor != null
              && layoutDescriptor.getMinimalFirstSegmentLength() > 0) {
        // For example, a first segment of length 30 with a minimal length of 10 is tested only
        // from 10 units past its start.
        if (layoutDescriptor.getMinimalFirstSegmentLength() < segment.length()) {
          final YVector vec = segment.toYVector();
          vec.norm();
          vec.scale(layoutDescriptor.getMinimalFirstSegmentLength());
          YPoint pt = YVector.add(segment.getFirstEndPoint(), vec);
          lines.add(new IndexedSegment(pt, segment.getSecondEndPoint(), index));
        }
      } else if (index == maxIndex
              && layoutDescriptor != null
              && layoutDescriptor.getMinimalLastSegmentLength() > 0) {
        if (layoutDescriptor.getMinimalLastSegmentLength() < segment.length()) {
          YVector vec = new YVector(segment.getFirstEndPoint(), segment.getSecondEndPoint());
          vec.norm();
          vec.scale(layoutDescriptor.getMinimalLastSegmentLength());
          YPoint pt = YVector.add(segment.getSecondEndPoint(), vec);
          lines.add(new IndexedSegment(segment.getFirstEndPoint(), pt, index));
        }
      } else {
        lines.add(new IndexedSegment(segment, index));
      }
      index++;
    }
    final IntersectionFinder intersectionFinder = new IntersectionFinder();
    IntersectionAlgorithm.intersect(lines, intersectionFinder);
    final Intersection found = intersectionFinder.found;
    if (found != null) {
      final YPoint[] pts = pointPath.toArray();
      final YList updatedPoints = new YList();
      // If segments 2 and 5 meet at X, the path becomes pts[0], pts[1], X, pts[5], ..., so
      // segments 3 and 4 and the parts of segments 2 and 5 beyond X are removed.
      for (int i = 0; i < found.getMinIndex(); ++i) {
        updatedPoints.add(pts[i]);
      }
      updatedPoints.add(found.point);
      for (int i = found.getMaxIndex(); i < pts.length; ++i) {
        updatedPoints.add(pts[i]);
      }
      graph.setPath(e, updatedPoints);
    }
    return intersectionFinder.multiple;
  }

  /**
   * Carries the segment's 1-based position in the path so that an intersection can be mapped back
   * to point indices.
   */
  private static class IndexedSegment extends LineSegment
  {
    final int index;

    private IndexedSegment(LineSegment segment, int index)
    {
      this(segment.getFirstEndPoint(), segment.getSecondEndPoint(), index);
    }

    private IndexedSegment(YPoint firstEndPoint, YPoint secondEndPoint, int index)
    {
      super(firstEndPoint, secondEndPoint);
      this.index = index;
    }
  }

  private static class IntersectionFinder implements IntersectionAlgorithm.IntersectionHandler
  {
    private Intersection found = null;
    private boolean multiple = false;

    public void checkIntersection(Object a, Object b)
    {
      IndexedSegment segmentA = (IndexedSegment) a;
      IndexedSegment segmentB = (IndexedSegment) b;
      YPoint point = LineSegment.getIntersection(segmentA, segmentB);
      if (point != null) {
        // The span is the distance between segment numbers: segments 2 and 5 give 3. Only a
        // strictly larger span replaces the kept intersection, so on a tie the first one found
        // stays.
        final int span = Math.abs(segmentB.index - segmentA.index);
        if (found != null) {
          // Set as soon as a second intersecting pair is reported, whatever its span.
          multiple = true;
        }
        if (found == null || span > found.span) {
          found = new Intersection(segmentA, segmentB, point, span);
        }
      }
    }
  }

  private static class Intersection
  {
    final IndexedSegment first;
    final IndexedSegment second;
    final int span;
    final YPoint point;

    private Intersection(IndexedSegment first, IndexedSegment second, YPoint point, int span)
    {
      this.first = first;
      this.second = second;
      this.point = point;
      this.span = span;
    }

    public int getMinIndex()
    {
      return Math.min(first.index, second.index);
    }

    public int getMaxIndex()
    {
      return Math.max(first.index, second.index);
    }
  }
}
