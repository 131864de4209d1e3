package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.PortCandidate;
import y.layout.grouping.Grouping;

/**
 * Extension that adds a penalty for a path search that gets too close to a node.
 */
class MinimalNodeDistancePenalty extends PathSearchExtension {
  private int distancePenalty;

  // context info, that is initialized for every search
  private Node sourceNode;
  private Node targetNode;
  private YRectangle sourceBounds;
  private YRectangle targetBounds;
  private Grouping grouping;

  // this is valid per edge only
  private boolean penaltyEnabled;

  protected void cleanup() {
    super.cleanup();
    sourceNode = null;
    targetNode = null;
    sourceBounds = null;
    targetBounds = null;
    grouping = null;
  }

  protected void initialize(PathSearchConfiguration configuration) {
    super.initialize(configuration);
    grouping = configuration.getGrouping();
  }

  /**
   * Nodes and bounds are set only when the penalty is enabled, and they are read only when it is
   * enabled.
   */
  protected void initializeCurrentEdge(PathSearchContext context) {
    super.initializeCurrentEdge(context);
    distancePenalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getMinimalNodeToEdgeDistancePenalty();
    penaltyEnabled = distancePenalty > 0;
    if (penaltyEnabled) {
      sourceNode = context.getCurrentEdge().source();
      targetNode = context.getCurrentEdge().target();
      sourceBounds = context.getCombinedSourceCell().getBounds();
      targetBounds = context.getCombinedTargetCell().getBounds();
    }
  }

  /**
   * A start entrance is checked only for the step from its previous entrance into its own cell;
   * without a previous entrance the cost is zero.
   */
  protected double calculateStartEntranceCost(CellEntrance entrance) {
    double penalty = 0;
    if (penaltyEnabled && entrance.getPreviousEntrance() != null && crossesNodeToEdgeDistance(entrance.getPreviousEntrance(), entrance.getCell())) {
      penalty += distancePenalty;
    }
    return penalty;
  }

  double[] calculateIntervalCosts(CellEntrance entrance,
                                  PartitionCell cell,
                                  OrthogonalInterval[] intervals,
                                  EdgeCellInfo[] edgeCellInfo,
                                  double[] pathCosts) {
    double penalty = 0;
    if (penaltyEnabled && crossesNodeToEdgeDistance(entrance, cell)) {
      penalty = distancePenalty;
    }
    double[] entranceCosts = new double[intervals.length];
    if (penalty > 0) {
      Arrays.fill(entranceCosts, penalty);
    }
    reportCost("punish minimal node to edge distance", penalty, false);
    return entranceCosts;
  }

  private boolean hasNodeOtherThanSource(PartitionCell cell) {
    for (Iterator it = getNodesInDistance(cell).iterator(); it.hasNext();) {
      Node node = (Node) it.next();
      if (!grouping.isGroupNode(node) && node != sourceNode) {
        return true;
      }
    }
    return false;
  }

  /**
   * There are two cases. Stepping into the distance zone of a non-group node is penalized unless
   * the node covers the target bounds or holds a fixed port candidate. Leaving a zone is penalized
   * only for such a covering node, and only if the corridor has already left both the source and
   * the target path.
   */
  private boolean crossesNodeToEdgeDistance(CellEntrance entrance, PartitionCell toCell) {
    PartitionCell fromCell = entrance.getCell();
    List fromCellNodeList = getNodes(fromCell);
    List fromCellNodeToEdgeDistanceNodeList = getNodesInDistance(fromCell);
    List toCellNodeToEdgeDistanceNodeList = getNodesInDistance(toCell);

    // This cell has a node to edge distance violation
    Node obstacleNode = findBlockingNode(fromCellNodeToEdgeDistanceNodeList, toCellNodeToEdgeDistanceNodeList, fromCellNodeList);
    // but, if the obstacle node overlaps the target rectangle or contains a port candidate, it's okay anyway
    if (obstacleNode != null && !overlapsTargetBounds(obstacleNode) && !hasPortCandidateInside(obstacleNode)) {
      return true;
    }

    // This cell has unblocks a node to edge distance violation
    // or, in other words, the from cell disabled a former violation
    obstacleNode = findUnblockedNode(fromCellNodeToEdgeDistanceNodeList, toCellNodeToEdgeDistanceNodeList, getNodes(toCell));
    if (obstacleNode != null) {
      // if the obstacle node neither overlaps the target rectangle nor contains a port candidate, it's fine anyway
      // otherwise the check has to consider the whole list of entrances of the corridor back to the root
      if (!overlapsTargetBounds(obstacleNode) && !hasPortCandidateInside(obstacleNode)) {
        return false;
      } else {
        if (isOffSourceAndTargetPath(entrance)) {
          return true;        
        } else {
          return false;
        }
      }
    }
    // If the step neither enters nor leaves a node's zone, it costs nothing.
    return false;
  }

  /**
   * Returns whether the corridor back to the root leaves both the source path and the target path.
   */
  private boolean isOffSourceAndTargetPath(CellEntrance entrance) {
    boolean onSourcePath = true;
    boolean onTargetPath = true;
    while (!(!onSourcePath && !onTargetPath) && entrance != null) {
      PartitionCell cell = entrance.getCell();
      onSourcePath = onSourcePath && (getContext().isSourceCell(cell) || getNodesInDistance(cell).contains(sourceNode));
      onTargetPath = onTargetPath && (getContext().isTargetCell(cell) || getNodesInDistance(cell).contains(targetNode));
      entrance = entrance.getPreviousEntrance();
    }
    return !onSourcePath && !onTargetPath;
  }

  /**
   * This is true when the node's bounds, grown by the minimal distance on each side, contain the
   * whole target bounds.
   */
  private boolean overlapsTargetBounds(Node obstacleNode) {
    return containsWithDistance(targetBounds, obstacleNode);
  }

  private boolean hasPortCandidateInside(Node obstacleNode) {
    EdgePortCandidates portCandidates = getConfiguration().getEdgeData(getContext().getCurrentEdge());
    // Only fixed candidates are tested; if there are none, the result is false.
    List candidates = portCandidates.getFixedCandidates(false);
    if (!candidates.isEmpty()) {
      YRectangle bounds = getConfiguration().getGraph().getRectangle(obstacleNode);
      for (Iterator it = candidates.iterator(); it.hasNext();) {
        PortCandidate cand = (PortCandidate) it.next();
        if (bounds.contains(portCandidates.getCandidatePoint(cand, false))) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean containsWithDistance(YRectangle bounds, Node obstacleNode) {
    double dist = getConfiguration().getEdgeRouter().getMinimalNodeToEdgeDistance();
    YRectangle obstacleBounds = getConfiguration().getGraph().getRectangle(obstacleNode);
    // For example, a node at (10,20) of size 30x40 with distance 5 grows to (5,15) of size 40x50.
    YRectangle obstacleBoundsWithDist = new YRectangle(obstacleBounds.getX() - dist, obstacleBounds.getY() - dist, obstacleBounds.getWidth() + 2 * dist, obstacleBounds.getHeight() + 2 * dist);
    return obstacleBoundsWithDist.contains(bounds);
  }

  private Node findBlockingNode(List fromCellNodeToEdgeDistanceNodeList, List toCellNodeToEdgeDistanceNodeList, List fromCellNodeList) {
    for (Iterator it = toCellNodeToEdgeDistanceNodeList.iterator(); it.hasNext();) {
      Node node = (Node) it.next();
      // cases in which a node is actually an obstacle and should prevent the path from passing the distance rasterization line:
      // - it's not a group node
      // - it does not overlap the rasterization line in the from cell
      // - it does not overlap the from cell itself
      //   BUT! if it overlaps with more than one cell, it has to block the path! that's when toCellNodeToEdgeDistanceNodeList.size() > 1
      //     and fromCellNodeList.contains(sourceNode)
      if (!grouping.isGroupNode(node) && !fromCellNodeToEdgeDistanceNodeList.contains(node)) {
        if (!fromCellNodeList.contains(node)) {
          return node;
        }
        // A node that also lies in the from cell still blocks when the from cell holds the source
        // node and the to cell's zone list has more than one node.
        if (fromCellNodeList.contains(sourceNode) && toCellNodeToEdgeDistanceNodeList.size() > 1) {
          return node;
        }
      }
    }
    return null;
  }

  private Node findUnblockedNode(List fromCellNodeToEdgeDistanceNodeList, List toCellNodeToEdgeDistanceNodeList, List toCellNodes) {
    for (Iterator it = fromCellNodeToEdgeDistanceNodeList.iterator(); it.hasNext();) {
      Node node = (Node) it.next();
      // Nodes the to cell holds directly are skipped, so stepping into the node itself does not
      // count as leaving its zone.
      if (!grouping.isGroupNode(node) && !toCellNodeToEdgeDistanceNodeList.contains(node) && !toCellNodes.contains(node)) {
        return node;
      }
    }
    return null;
  }

  private List getNodesInDistance(PartitionCell cell) {
    return (List) cell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
  }

  private List getNodes(PartitionCell cell) {
    return (List) cell.getData(PartitionCellKeys.NODES_KEY);
  }
}
