/*
 * Tracks where edges that are not rerouted pass through the cells of a graph partition, so that
 * each finalized cell learns where such edges enter and leave it. preparePartition collects the
 * segments of those edges as runs, and onCellCreated hands all of them to the first cell created
 * afterwards. onCellSubdivided splits each run of a subdivided cell among the new cells, and
 * onCellFinalized turns each run left in a cell into an EdgeCellInfo on that cell's span tracker.
 * The state lives in one map from cell to run list, which preparePartition creates and cleanup
 * drops, so the callbacks need preparePartition to have run first.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.LayoutGraph;

class PartitionCellEdgeTracker extends GraphPartitionExtensionAdapter {
  private static final double EPSILON = 1e-6;
  /**
   * Maps each PartitionCell to its list of EdgeSegmentRun objects; a cell's entry is removed once
   * that cell is subdivided.
   */
  private HashMap cellSegments;
  /**
   * Holds the runs waiting for the first created cell; it is null when nothing was collected or
   * the runs were already handed over.
   */
  private List pendingSegments;

  public void cleanup() {
    super.cleanup();
    cellSegments = null;
    pendingSegments = null;
  }

  /**
   * Each run is walked segment by segment. The first segment is routed to the new cells, and
   * whenever a segment's end point falls outside the current cell, the piece ending with that
   * segment goes to the current cell and the segment is routed again, so it also starts the next
   * piece. For example, if segments 0 and 1 end in cell A and segments 2 and 3 end in cell B, then
   * A gets segments 0 to 2 and B gets segments 2 to 3. If no new cell holds a routed segment's end
   * point, the rest of the run is dropped.
   */
  public void onCellSubdivided(PartitionCell cell, List newCells) {
    List segments = (List) cellSegments.get(cell);
    if (segments != null) {
      for (Iterator it = segments.iterator(); it.hasNext();) {
        
        EdgeSegmentRun run = (EdgeSegmentRun) it.next();
        Edge runEdge = run.edge;
        PartitionCell currentCell = null;
        int currentStart = 0;
        // split the run wherever it leaves the new cell that contains its current part
        for (int i = 0; i < run.segments.length; i++) {
          
          LineSegment seg = run.segments[i];
          boolean leavesCell = currentCell != null && !currentCell.getBounds().contains(seg.getSecondEndPoint());
          if (leavesCell) {
            EdgeSegmentRun piece = splitSegment(runEdge, run, currentStart, i - currentStart + 1);
            addCellSegment(currentCell, piece);
          }
          if (leavesCell || currentCell == null) {
            currentCell = routeSegmentToCells(newCells, seg, currentCell, run.offset + i, runEdge);
            currentStart = i;
            if (currentCell == null)
              break;
          }
        } 
        if (currentCell != null) {
          EdgeSegmentRun piece = splitSegment(runEdge, run, currentStart, run.segments.length - currentStart);
          addCellSegment(currentCell, piece);
        }
      } 
      cellSegments.remove(cell);
    } 
  }
  
  /**
   * Copies count segments starting at currentStart and shifts the offset by the same start, so the
   * offset still gives the first copied segment's index in the edge path.
   */
  private EdgeSegmentRun splitSegment(Edge runEdge, EdgeSegmentRun run, int currentStart, int count) {
    LineSegment[] newSegments = new LineSegment[count];
    System.arraycopy(run.segments, currentStart, newSegments, 0, count);
    return new EdgeSegmentRun(runEdge, newSegments, run.offset + currentStart);
  }

  // Registers the segment with every crossed cell except the previous one and returns the cell holding its end point.
  private PartitionCell routeSegmentToCells(List newCells, LineSegment seg, PartitionCell currentCell, int segmentOffset, Edge runEdge) {
    PartitionCell cell = null;
    for (Iterator sit = findIntersectingCells(newCells, seg).iterator(); sit.hasNext();) {
      
      PartitionCell nextCell = (PartitionCell) sit.next();
      // A cell holding the end point gets no one-segment run; if several cells hold it, as on a
      // shared border, the last one in list order is returned.
      if (nextCell.getBounds().contains(seg.getSecondEndPoint())) {
        cell = nextCell;
        continue;
      }
      // The previous cell already received this segment as the last one of its piece, so it gets
      // no second copy.
      if (nextCell == currentCell)
        continue;
      // Each intermediate cell crossed by the segment gets a run of just this segment, keeping the
      // segment's path index.
      EdgeSegmentRun segmentRun = new EdgeSegmentRun(runEdge, new LineSegment[] { seg }, segmentOffset);
      addCellSegment(nextCell, segmentRun);
    } 
    return cell;
  }
  
  private void addCellSegment(PartitionCell cell, EdgeSegmentRun run) {
    List segments = (List) cellSegments.get(cell);
    if (segments == null) {
      segments = new ArrayList();
      cellSegments.put(cell, segments);
    } 
    segments.add(run);
  }

  private List findIntersectingCells(List cells, LineSegment seg) {
    List result = new ArrayList();
    for (Iterator sit = cells.iterator(); sit.hasNext();) {
      
      PartitionCell nextCell = (PartitionCell) sit.next();
      if (seg.intersects(nextCell.getBounds())) {
        result.add(nextCell);
      }  
    } 
    return result;
  }

  public void onCellFinalized(PartitionCell cell) {
    List segments = (List) cellSegments.get(cell);
    // The start point comes from the run's first segment and the end point from its last;
    // getBoundaryInfo gives the cell side each lies on and the direction recorded there.
    if (segments != null && segments.size() > 0) {
      CellSpanTracker spanTracker = cell.getState();
      for (Iterator sit = segments.iterator(); sit.hasNext();) {
        
        EdgeSegmentRun run = (EdgeSegmentRun) sit.next();
        YRectangle cellBounds = cell.getBounds();
        YPoint startPoint = run.segments[0].getFirstEndPoint();
        YPoint endPoint = run.segments[run.segments.length - 1].getSecondEndPoint();
        DirectedInterval start = getBoundaryInfo(cellBounds, startPoint, true);
        DirectedInterval end = getBoundaryInfo(cellBounds, endPoint, false);
        spanTracker.addEdgeCells(new EdgeCellInfo(run.edge, cell, start.interval, end.interval, start.direction, end.direction, run.offset));
      } 
    } 
  }

  /**
   * Sides are tested in the order left, right, top, bottom with EPSILON tolerance, so a corner
   * point counts as lying on the left or right side. The last interval argument is true for the
   * left and right sides and false for the top and bottom. For example, in a cell at (0,0) of size
   * 100 by 50, start (0,20) gives RIGHT with interval 20 to 20 at x 0, and end (60,50) gives DOWN
   * with interval 60 to 60 at y 50. A point inside the cell gives null for both the direction and
   * the interval.
   */
  private DirectedInterval getBoundaryInfo(YRectangle bounds, YPoint p, boolean isStart) {
    double cellX = bounds.getX();
    double cellRight = cellX + bounds.getWidth();
    double cellY = bounds.getY();
    double cellBottom = cellY + bounds.getHeight();
    double x = p.getX();
    double y = p.getY();
    if (x < cellX + EPSILON) {
      Direction dir = isStart ? Direction.RIGHT : Direction.LEFT;
      return new DirectedInterval(dir, new OrthogonalInterval(y, y, cellX, true));
    } 
    if (x > cellRight - EPSILON) {
      Direction dir = isStart ? Direction.LEFT : Direction.RIGHT;
      return new DirectedInterval(dir, new OrthogonalInterval(y, y, cellRight, true));
    } 
    if (y < cellY + EPSILON) {
      Direction dir = isStart ? Direction.DOWN : Direction.UP;
      return new DirectedInterval(dir, new OrthogonalInterval(x, x, cellY, false));
    } 
    if (y > cellBottom - EPSILON) {
      Direction dir = isStart ? Direction.UP : Direction.DOWN;
      return new DirectedInterval(dir, new OrthogonalInterval(x, x, cellBottom, false));
    } 
    return new DirectedInterval(null, null);
  }

  /**
   * Only the first cell created after preparePartition receives the pending runs; clearing the
   * field stops later cells from sharing the same list.
   */
  public void onCellCreated(PartitionCell cell) {
    if (pendingSegments != null) {
      cellSegments.put(cell, pendingSegments);
      pendingSegments = null;
    } 
  }

  public void preparePartition(PathSearchConfiguration configuration, GraphPartition partition) {
    super.preparePartition(configuration, partition);
    LayoutGraph graph = configuration.getGraph();
    cellSegments = new HashMap();
    EdgeRouter router = configuration.getEdgeRouter();
    DataProvider selectedEdgesDP = graph.getDataProvider(router.getSelectedEdgesDpKey());
    // Runs are collected only when not all edges are routed and a selected-edges provider exists;
    // otherwise every lookup finds nothing.
    if (router.getSphereOfAction() != EdgeRouter.ROUTE_ALL_EDGES && selectedEdgesDP != null) {
      pendingSegments = new YList();
      // collect the segments of the edges that are not routed
      for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
        
        Edge e = edges.edge();
        if (!selectedEdgesDP.getBool(e)) {
          YLineSegmentCursor c = graph.getPath(e).lineSegments();
          // When EdgeRouter.j holds for the edge, the array from EdgeRouter.g becomes a single run
          // at offset 0, and the segment loop is skipped.
          if (EdgeRouter.j(e, graph)) {
            LineSegment[] segments = EdgeRouter.g(e, graph);
            pendingSegments.add(new EdgeSegmentRun(e, segments, 0));
            continue; 
          } 
          // Each axis-aligned segment becomes its own run, with its index in the edge path as the
          // offset; other segments are skipped but still advance the index. For example, a
          // horizontal, a slanted and a vertical segment give runs at offsets 0 and 2.
          for (int i = 0; c.ok(); c.next(), i++) {
            
            LineSegment seg = c.lineSegment();
            if (isAxisAligned(seg))
              pendingSegments.add(new EdgeSegmentRun(e, new LineSegment[] { seg }, i)); 
          } 
        }  
      } 
    } 
  }

  private boolean isAxisAligned(LineSegment seg) {
    return (seg.isHorizontal() || seg.isVertical());
  }

  /**
   * Pairs an interval on a cell side with a direction; both are null for a point that is not on
   * the cell border.
   */
  private static class DirectedInterval {
    final OrthogonalInterval interval;
    final Direction direction;
    
    private DirectedInterval(Direction direction, OrthogonalInterval interval) {
      this.direction = direction;
      this.interval = interval;
    }
  }

  /**
   * Consecutive segments of one edge; offset is the path index of the first segment and is passed
   * on into EdgeCellInfo.
   */
  private static class EdgeSegmentRun {
    private final Edge edge;
    private final int offset;
    private final LineSegment[] segments;
    
    private EdgeSegmentRun(Edge edge, LineSegment[] segments, int offset) {
      this.edge = edge;
      this.segments = segments;
      this.offset = offset;
    }
  }
}
