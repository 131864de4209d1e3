/*
 * Builds the cell partition that the path search walks over. initialize first lets each
 * GraphPartitionExtensionAdapter create obstacles through createObstacle. It then keeps splitting
 * one root cell at obstacle borders until no border crosses the inside of a cell, and reports each
 * new cell and each split to the extensions. Only cells that need no further split are kept in
 * cells, together with the obstacles that met them, and getObstacles, getNodes, getCells and
 * getNeighbors answer from these lists. Each final cell gets a CellSpanTracker state before the
 * extensions' onCellFinalized runs, and cleanup releases the extensions.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;

/**
 * Divides the plane into rectangular cells so that no border of an obstacle runs through the
 * inside of a cell: each final cell lies either inside or outside of each obstacle.
 */
class GraphPartition implements Partition
{
  /**
   * Extension adapters, called in list order for every callback; the list is used as given.
   */
  private final List extensions;
  private final List obstacles;
  /**
   * Final cells only, in the order subdivide reaches them; a cell that was split is never added.
   */
  private final List cells;
  /**
   * Per final cell, the obstacles that met it when it stopped being split; getObstacles filters
   * these for full cover.
   */
  private final HashMap cellObstacles;
  private final HashMap neighbors;

  GraphPartition(List extensions)
  {
    this.extensions = extensions;
    this.obstacles = new ArrayList();
    this.cells = new ArrayList();
    this.cellObstacles = new HashMap();
    this.neighbors = new HashMap();
  }

  /**
   * Lets the extensions create obstacles, subdivides the box that holds all obstacles and the
   * given bounds, grown by margin, and finalizes the resulting cells. Each final cell gets a
   * {@link CellSpanTracker} with the given edge distance and grid.
   */
  void initialize(PathSearchConfiguration conf, YRectangle bounds, double margin, double edgeDistance, Grid grid)
  {
    // All obstacles must exist before the root is sized, so the extensions are prepared first.
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((GraphPartitionExtensionAdapter) it.next()).preparePartition(conf, this);
    }
    // Starting from the given bounds keeps them inside the root even when there are no obstacles.
    double minX = bounds.x, minY = bounds.y;
    double maxX = bounds.x + bounds.width, maxY = bounds.y + bounds.height;
    for (Iterator it = obstacles.iterator(); it.hasNext();) {
      YRectangle r = ((Obstacle) it.next()).getBounds();
      minX = Math.min(minX, r.x);
      minY = Math.min(minY, r.y);
      maxX = Math.max(maxX, r.x + r.width);
      maxY = Math.max(maxY, r.y + r.height);
    }
    // With a positive margin every obstacle border lies strictly inside the root, so subdivide can
    // split at it.
    PartitionCell root = new PartitionCell(new YRectangle(minX - margin, minY - margin,
        maxX - minX + 2 * margin, maxY - minY + 2 * margin), this);
    cellCreated(root);
    subdivide(root, new ArrayList(obstacles));
    // Span trackers are set on all final cells before any onCellFinalized call, so an extension
    // can read the state of any cell, not only the one it is handed.
    for (Iterator it = cells.iterator(); it.hasNext();) {
      PartitionCell cell = (PartitionCell) it.next();
      cell.setState(new CellSpanTracker(cell, edgeDistance, grid));
    }
    for (Iterator it = cells.iterator(); it.hasNext();) {
      PartitionCell cell = (PartitionCell) it.next();
      for (Iterator ext = extensions.iterator(); ext.hasNext();) {
        ((GraphPartitionExtensionAdapter) ext.next()).onCellFinalized(cell);
      }
    }
  }

  private void cellCreated(PartitionCell cell)
  {
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((GraphPartitionExtensionAdapter) it.next()).onCellCreated(cell);
    }
  }

  /**
   * Splits the cell at the obstacle border nearest to its centre, until no border of the
   * obstacles that meet the cell runs through its inside.
   */
  private void subdivide(PartitionCell cell, List candidates)
  {
    // Obstacles that overlap the cell with positive area; because the comparisons below are
    // strict, touching the cell border does not count.
    List inside = new ArrayList();
    double split = 0;
    boolean splitX = false;
    // Smallest distance of a border to the cell centre seen so far, as a fraction of the cell
    // width or height; MAX_VALUE means that no border runs through the inside.
    double best = Double.MAX_VALUE;
    double cx = cell.getMinX() + cell.getWidth() * 0.5;
    double cy = cell.getMinY() + cell.getHeight() * 0.5;
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      Obstacle o = (Obstacle) it.next();
      YRectangle r = o.getBounds();
      if (r.x >= cell.getMaxX() || r.x + r.width <= cell.getMinX()
          || r.y >= cell.getMaxY() || r.y + r.height <= cell.getMinY()) {
        continue;
      }
      inside.add(o);
      double[] xs = {r.x, r.x + r.width};
      double[] ys = {r.y, r.y + r.height};
      for (int i = 0; i < 2; i++) {
        // Only borders strictly inside the cell can split it. Example: for a cell x 0..100, y
        // 0..50 and an obstacle x 30..60, y 10..20, x=30 scores 0.2, y=10 scores 0.3 and x=60
        // scores 0.1; y=20 also scores 0.1 but does not beat it under the strict comparison, so
        // the cell is split at x=60.
        if (xs[i] > cell.getMinX() && xs[i] < cell.getMaxX() && Math.abs(xs[i] - cx) / cell.getWidth() < best) {
          best = Math.abs(xs[i] - cx) / cell.getWidth();
          split = xs[i];
          splitX = true;
        }
        if (ys[i] > cell.getMinY() && ys[i] < cell.getMaxY() && Math.abs(ys[i] - cy) / cell.getHeight() < best) {
          best = Math.abs(ys[i] - cy) / cell.getHeight();
          split = ys[i];
          splitX = false;
        }
      }
    }
    // No inner border is left: the cell is final and keeps its overlapping obstacles for
    // getObstacles.
    if (best == Double.MAX_VALUE) {
      cells.add(cell);
      cellObstacles.put(cell, inside);
      return;
    }
    YRectangle b = cell.getBounds();
    PartitionCell c1, c2;
    // c1 takes the part below the split coordinate and c2 the rest, so the two cells share the
    // border at split.
    if (splitX) {
      c1 = new PartitionCell(new YRectangle(b.x, b.y, split - b.x, b.height), this);
      c2 = new PartitionCell(new YRectangle(split, b.y, b.x + b.width - split, b.height), this);
    } else {
      c1 = new PartitionCell(new YRectangle(b.x, b.y, b.width, split - b.y), this);
      c2 = new PartitionCell(new YRectangle(b.x, split, b.width, b.y + b.height - split), this);
    }
    List newCells = new ArrayList(2);
    newCells.add(c1);
    newCells.add(c2);
    cellCreated(c1);
    cellCreated(c2);
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((GraphPartitionExtensionAdapter) it.next()).onCellSubdivided(cell, newCells);
    }
    // Children test only the obstacles that met the parent. Every split is made at a border
    // strictly inside the cell, so the recursion ends once no such border is left.
    subdivide(c1, inside);
    subdivide(c2, inside);
  }

  /**
   * Adds an obstacle; it must be called before the partition is built.
   */
  public Obstacle createObstacle(YRectangle bounds, Object data)
  {
    Obstacle o = new Obstacle(bounds, data);
    obstacles.add(o);
    return o;
  }

  /**
   * Returns the obstacles that cover the given final cell.
   */
  public List getObstacles(PartitionCell cell)
  {
    // Returns a new list, which is empty for a cell with no recorded obstacles.
    List result = new ArrayList();
    List candidates = (List) cellObstacles.get(cell);
    if (candidates != null) {
      for (Iterator it = candidates.iterator(); it.hasNext();) {
        Obstacle o = (Obstacle) it.next();
        YRectangle r = o.getBounds();
        if (r.x <= cell.getMinX() && r.y <= cell.getMinY()
            && r.x + r.width >= cell.getMaxX() && r.y + r.height >= cell.getMaxY()) {
          result.add(o);
        }
      }
    }
    return result;
  }

  /**
   * Returns the nodes that are the data of obstacles covering the given final cell.
   */
  public List getNodes(PartitionCell cell)
  {
    List result = new ArrayList();
    // Obstacles whose data is not a Node, such as grid rows or columns, are skipped.
    for (Iterator it = getObstacles(cell).iterator(); it.hasNext();) {
      Object data = ((Obstacle) it.next()).getData();
      if (data instanceof Node) {
        result.add(data);
      }
    }
    return result;
  }

  /**
   * Returns the final cells that intersect or touch the given rectangle.
   */
  public List getCells(YRectangle rect)
  {
    List result = new ArrayList();
    for (Iterator it = cells.iterator(); it.hasNext();) {
      PartitionCell c = (PartitionCell) it.next();
      // The comparisons are inclusive, so cells that only touch the rectangle, even at a corner,
      // are included. The scan is linear in the number of final cells.
      if (c.getMinX() <= rect.x + rect.width && c.getMaxX() >= rect.x
          && c.getMinY() <= rect.y + rect.height && c.getMaxY() >= rect.y) {
        result.add(c);
      }
    }
    return result;
  }

  /**
   * Returns all final cells.
   */
  List getCells()
  {
    return cells;
  }

  /**
   * Returns the final cells that share a border of positive length with the given cell.
   */
  public List getNeighbors(PartitionCell cell)
  {
    // Computed on the first request and cached, so later changes to cells are not reflected.
    List result = (List) neighbors.get(cell);
    if (result == null) {
      result = new ArrayList();
      for (Iterator it = getCells(cell.getBounds()).iterator(); it.hasNext();) {
        PartitionCell c = (PartitionCell) it.next();
        // getCells also returns cells that touch only at a corner, and the check for a positive
        // overlap along the shared side drops them. Example: cells [0,10]x[0,10] and
        // [10,20]x[10,20] share x=10 but overlap 0 in y, so they are not neighbors.
        boolean sideX = c.getMinX() == cell.getMaxX() || c.getMaxX() == cell.getMinX();
        boolean sideY = c.getMinY() == cell.getMaxY() || c.getMaxY() == cell.getMinY();
        double overlapY = Math.min(c.getMaxY(), cell.getMaxY()) - Math.max(c.getMinY(), cell.getMinY());
        double overlapX = Math.min(c.getMaxX(), cell.getMaxX()) - Math.max(c.getMinX(), cell.getMinX());
        if (c != cell && ((sideX && overlapY > 0) || (sideY && overlapX > 0))) {
          result.add(c);
        }
      }
      neighbors.put(cell, result);
    }
    return result;
  }

  /**
   * Calls cleanup on the extensions.
   */
  void cleanup()
  {
    for (Iterator it = extensions.iterator(); it.hasNext();) {
      ((GraphPartitionExtensionAdapter) it.next()).cleanup();
    }
  }
}
