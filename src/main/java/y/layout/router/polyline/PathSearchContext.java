/*
 * Holds the state the path search shares with its extensions while routing one batch of edges: the
 * batch's edges, the edge being routed now, and the partition cells its end nodes cover.
 * setCurrentEdge must run before the cell accessors are useful; until then the current edge is
 * null, the cell lists are empty and the combined cells are null. For each end node the cells are
 * kept twice, as an indexed list for iteration and as a hash set for membership tests, plus one
 * extra cell spanning the node's bounds.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

/**
 * The state of the path search for a batch of edges: the edges, the current edge with its layout
 * descriptor, and the partition cells that hold its source and target node.
 */
public class PathSearchContext
{
  private final PathSearch pathSearch;
  private final PathSearchResult pathSearchResult;
  private final EdgeList edges;

  private Edge currentEdge;
  private final List sourceCells = new ArrayList();
  private final List targetCells = new ArrayList();
  /**
   * Each set always holds exactly the cells of the matching list, because collectCells clears and
   * fills both together.
   */
  private final HashSet sourceCellSet = new HashSet();
  private final HashSet targetCellSet = new HashSet();
  /**
   * Rebuilt on every setCurrentEdge, so these always describe the current edge's end nodes.
   */
  private PartitionCell combinedSourceCell;
  private PartitionCell combinedTargetCell;

  PathSearchContext(PathSearch pathSearch, PathSearchResult pathSearchResult, EdgeList edges)
  {
    this.pathSearch = pathSearch;
    this.pathSearchResult = pathSearchResult;
    this.edges = edges;
  }

  public PathSearch getPathSearch()
  {
    return pathSearch;
  }

  public PathSearchResult getPathSearchResult()
  {
    return pathSearchResult;
  }

  /**
   * Returns a new cursor over the edges of this context.
   */
  public EdgeCursor getEdges()
  {
    return edges.edges();
  }

  public Edge getCurrentEdge()
  {
    return currentEdge;
  }

  public EdgeLayoutDescriptor getCurrentEdgeLayoutDescriptor()
  {
    return pathSearch.getConfiguration().getEdgeRouter().getEdgeLayoutDescriptor(currentEdge);
  }

  /**
   * Makes the given edge the current one and collects the cells covered by its end nodes.
   */
  void setCurrentEdge(Edge edge)
  {
    this.currentEdge = edge;
    // Both ends are recollected on each call, so no cells from the previous edge remain; for a
    // self-loop the source and target lists end up with the same cells.
    combinedSourceCell = collectCells(edge.source(), sourceCells, sourceCellSet);
    combinedTargetCell = collectCells(edge.target(), targetCells, targetCellSet);
  }

  private PartitionCell collectCells(Node node, List cells, HashSet cellSet)
  {
    // Clearing first makes the list and set reflect only this node, not the edge handled before.
    cells.clear();
    cellSet.clear();
    GraphPartition partition = pathSearch.getPartition();
    YRectangle box = ((LayoutGraph) node.getGraph()).getRectangle(node);
    // The cells the partition returns for the node's box are filtered: a cell counts only if its
    // NODES_KEY data is a list that contains this node, and cells without that data are skipped.
    for (Iterator it = partition.getCells(box).iterator(); it.hasNext();) {
      PartitionCell cell = (PartitionCell) it.next();
      List nodes = (List) cell.getData(PartitionCellKeys.NODES_KEY);
      if (nodes != null && nodes.contains(node)) {
        cells.add(cell);
        cellSet.add(cell);
      }
    }
    // A new cell is built from the node's bounds and the partition on every call; it is never
    // added to the list or set.
    return new PartitionCell(box, partition);
  }

  public PartitionCell getSourceCell(int index)
  {
    // The index must lie in 0 to sourceCellCount() - 1, otherwise ArrayList.get throws
    // IndexOutOfBoundsException.
    return (PartitionCell) sourceCells.get(index);
  }

  public int sourceCellCount()
  {
    return sourceCells.size();
  }

  public PartitionCell getTargetCell(int index)
  {
    return (PartitionCell) targetCells.get(index);
  }

  public int targetCellCount()
  {
    return targetCells.size();
  }

  public boolean isSourceCell(PartitionCell cell)
  {
    return sourceCellSet.contains(cell);
  }

  public boolean isTargetCell(PartitionCell cell)
  {
    return targetCellSet.contains(cell);
  }

  /**
   * Returns a cell, not part of the partition, whose bounds are those of the source node.
   */
  public PartitionCell getCombinedSourceCell()
  {
    return combinedSourceCell;
  }

  /**
   * Returns a cell, not part of the partition, whose bounds are those of the target node.
   */
  public PartitionCell getCombinedTargetCell()
  {
    return combinedTargetCell;
  }
}
