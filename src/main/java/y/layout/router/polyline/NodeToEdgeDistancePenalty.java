/*
 * Adds a bend penalty to an edge's path search in cells that lie near nodes. initializeCurrentEdge
 * reads the edge's penalty and the target bounds. calculateIntervalCosts loads the cell's node
 * list into a field, and returns zero costs when the penalty is off or that list is empty.
 * Otherwise calculateCosts reads the same field and charges each exit interval either nothing or
 * the whole penalty.
 */
package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.NodeLayout;

/**
 * Penalizes bends in cells that lie within the node to edge distance of nodes.
 */
class NodeToEdgeDistancePenalty extends PathSearchExtension {

  /**
   * Any cost charged is exactly this value, never a sum over nodes.
   */
  private int bendPenalty;
  private boolean penaltyEnabled;
  private List nodesInNodeToEdgeDistance;
  /**
   * Bounds of the combined target cell; nodes containing them skip the blocking tests.
   */
  private YRectangle targetBounds;

  protected void cleanup() {
    super.cleanup();
    nodesInNodeToEdgeDistance = null;
    targetBounds = null;
  }

  protected void initializeCurrentEdge(PathSearchContext pathSearchContext) {
    super.initializeCurrentEdge(pathSearchContext);
    bendPenalty = pathSearchContext.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getBendsInNodeToEdgeDistancePenalty();
    penaltyEnabled = bendPenalty > 0;
    targetBounds = pathSearchContext.getCombinedTargetCell().getBounds();
  }

  double[] calculateIntervalCosts(CellEntrance enterEntrance, PartitionCell enterCell, OrthogonalInterval[] exitIntervals, EdgeCellInfo[] edgeCellInfos, double[] priorCosts) {
    if (!penaltyEnabled) {
      recordSkippedPenalty("punish bends in node to edge distance", 0, false);
      // A new array holds zeros, so every exit interval costs nothing.
      return new double[exitIntervals.length];
    } else {
      // Kept in a field because calculateCosts reads it, so this must be set for the same cell
      // first.
      nodesInNodeToEdgeDistance = getNodesInNodeToEdgeDistance(enterEntrance.getCell());
      if(nodesInNodeToEdgeDistance.isEmpty()) {
        recordSkippedPenalty("punish bends in node to edge distance", 0, false);
        return new double[exitIntervals.length];
      } else {
       return super.calculateIntervalCosts(enterEntrance, enterCell, exitIntervals, edgeCellInfos, priorCosts);
      }
    }
  }

  protected double calculateCosts(CellEntrance enterEntrance, PartitionCell enterCell, OrthogonalInterval exitInterval, EdgeCellInfo edgeCellInfo, double priorCost) {
    double costs = 0;
    byte type = edgeCellInfo.getType();
    if (type == EdgeCellInfo.TYPE_END || type == EdgeCellInfo.TYPE_STRAIGHT) {
      // these cell types cost nothing
      costs = 0;
      recordPenalty("punish bends in node to edge distance", costs, false);
      return costs;
    }
    // Straight bending cells always pay, without looking at the nearby nodes.
    if (type == EdgeCellInfo.TYPE_STRAIGHT_BENDING) {
      costs = bendPenalty;
      recordPenalty("punish bends in node to edge distance", costs, false);
      return costs;
    }
    if (type == EdgeCellInfo.TYPE_U_TURN) {
      for (Iterator it = nodesInNodeToEdgeDistance.iterator(); it.hasNext();) {
        Node n = (Node) it.next();
        // A U-turn pays if any listed node contains the target or is not fully ahead of the entry.
        if (isInTargetCell(n) || !isBlockedByNode(enterEntrance.getEnterInterval(), enterEntrance.getEnterDirection(), n)) {
          //found relevant node in this cell
          costs = bendPenalty;
          break;
        }

      }
      recordPenalty("punish bends in node to edge distance", costs, false);
      return costs;
    }

    // Any other type, such as bending, reaches this point.
    for (Iterator it = nodesInNodeToEdgeDistance.iterator(); it.hasNext();) {
      Node n = (Node) it.next();
      if (!isInTargetCell(n)) {
        if (isBlockedByNode(enterEntrance.getEnterInterval(), enterEntrance.getEnterDirection(), n)) {
          continue;
        }
        if (isBlockingEdgeCell(edgeCellInfo, n)) {
          continue;
        }
      }
      // the first relevant node determines the costs
      costs = bendPenalty;
      break;
    }
    recordPenalty("punish bends in node to edge distance", costs, false);
    return costs;
  }

  /**
   * Example: entering rightwards at x=100 over y 10..20, a node spanning x 120..160 and y 0..50
   * has its near side at x=120, which is ahead of 100, and that side's span 0..50 covers 10..20,
   * so the node blocks.
   */
  private boolean isBlockedByNode(OrthogonalInterval enterInterval, Direction enterDirection, Node n) {
    OrthogonalInterval cellSide = getNodeSideInterval(n, enterDirection, true);
    return isBeyondLocation(cellSide, enterInterval, enterDirection) && enterInterval.coveredBy(cellSide);
  }

  private boolean isBeyondLocation(OrthogonalInterval cellSide, OrthogonalInterval enterInterval, Direction enterDirection) {
    // For RIGHT and DOWN, "beyond" means a greater location, and for LEFT and UP a smaller one.
    // The tolerance counts equal locations as beyond.
    return (enterDirection != Direction.RIGHT && enterDirection != Direction.DOWN) ? cellSide.getLocation() < enterInterval.getLocation() + 0.000001
            : cellSide.getLocation() > enterInterval.getLocation() - 0.000001;
  }

  private boolean isBlockingEdgeCell(EdgeCellInfo edgeCellInfo, Node n) {
    Direction dir = edgeCellInfo.getEnterDirection();
    OrthogonalInterval cellSide = getNodeSideInterval(n, dir, false);
    // The entry is tested against the node's far side; an entry at or past that side has already
    // cleared the node.
    if(isBeyondLocation(edgeCellInfo.getEnterInterval(), cellSide, dir)) {
      //pass to the side !
      return false;
    }
    if(edgeCellInfo.getEnterInterval().intersects(cellSide, 0.000001)) {
      //stumbles right into node
      return true;
    }
    // The entry lies before the node without touching it, so the cell blocks only if its exit
    // reaches past the far side in the exit direction.
    dir = edgeCellInfo.getExitDirection();
    cellSide = getNodeSideInterval(n, dir, false);
    return isBeyondLocation(edgeCellInfo.getExitInterval(), cellSide, dir);
  }

  /**
   * Spans the node across the travel direction, placed at the side met first (near) or the
   * opposite side; any direction other than RIGHT, LEFT or DOWN is handled as UP.
   */
  private OrthogonalInterval getNodeSideInterval(Node n, Direction direction, boolean near) {
    NodeLayout nl = getConfiguration().getGraph().getNodeLayout(n);
    if (direction.equals(Direction.RIGHT)) {
      return new OrthogonalInterval(nl.getY(), nl.getY() + nl.getHeight(), nl.getX() + (near ? 0 : nl.getWidth()), true);
    }
    if (direction.equals(Direction.LEFT)) {
      return new OrthogonalInterval(nl.getY(), nl.getY() + nl.getHeight(), nl.getX() + (near ? nl.getWidth() : 0), true);
    }
    if (direction.equals(Direction.DOWN)) {
      return new OrthogonalInterval(nl.getX(), nl.getX() + nl.getWidth(), nl.getY() + (near ? 0 : nl.getHeight()), false);
    }
    return new OrthogonalInterval(nl.getX(), nl.getX() + nl.getWidth(), nl.getY() + (near ? nl.getHeight() : 0), false);
  }

  private boolean isInTargetCell(Node n) {
    return isInsideNodeRectangle(targetBounds, n);
  }

  private boolean isInsideNodeRectangle(YRectangle bounds, Node n) {
    YRectangle nodeRect = getConfiguration().getGraph().getRectangle(n);
    // Grown by 0.000001 on each side, so bounds touching the node's border still count as inside.
    YRectangle epsRect = new YRectangle(nodeRect.getX() - 0.000001, nodeRect.getY() - 0.000001, nodeRect.getWidth() + 2 * 0.000001, nodeRect.getHeight() + 2 * 0.000001);
    if (epsRect.contains(bounds)) {
      return true;
    }
    return false;
  }

  private static List getNodesInNodeToEdgeDistance(final PartitionCell partitionCell) {
    // Reads the list stored on the cell under the shared key; nothing is computed here.
    return (List) partitionCell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
  }
}
