/*
 * Adds the group node crossing penalty to the polyline router's path search. When the current
 * edge's penalty setting is positive, moves that enter or leave a group node are charged that
 * penalty; otherwise every cost is zero. initialize takes the grouping, initializeCurrentEdge
 * reads the penalty and caches the edge's end nodes and the bounds of its combined source and
 * target cells, and cleanup clears these references. Costs come from comparing the node lists
 * stored under PartitionCellKeys.NODES_KEY in the cells involved.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.grouping.Grouping;

class GroupNodeCrossingPenaltyExtension extends PathSearchExtension {
  private static final double EPSILON = 1.0E-6D;
  private int penalty;
  private Node sourceNode;
  private Node targetNode;
  private YRectangle sourceBounds;
  private YRectangle targetBounds;
  private Grouping grouping;
  private boolean penaltyEnabled;
  
  protected void cleanup() {
    super.cleanup();
    this.sourceNode = null;
    this.targetNode = null;
    this.sourceBounds = null;
    this.targetBounds = null;
    this.grouping = null;
  }

  protected void initialize(PathSearchConfiguration configuration) {
    super.initialize(configuration);
    this.grouping = configuration.getGrouping();
  }

  protected void initializeCurrentEdge(PathSearchContext context) {
    super.initializeCurrentEdge(context);
    this.penalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getGroupNodeCrossingPenalty();
    // A penalty of zero or below turns the extension off for this edge; the cached nodes and
    // bounds are then not refreshed, but they are never read, because both cost methods return
    // before using them.
    this.penaltyEnabled = (this.penalty > 0);
    if (this.penaltyEnabled) {
      this.sourceNode = context.getCurrentEdge().source();
      this.targetNode = context.getCurrentEdge().target();
      PartitionCell sourceCell = context.getCombinedSourceCell();
      PartitionCell targetCell = context.getCombinedTargetCell();
      this.sourceBounds = sourceCell.getBounds();
      this.targetBounds = targetCell.getBounds();
    } 
  }
  
  protected double calculateStartEntranceCost(CellEntrance entrance) {
    if (!this.penaltyEnabled)
      return 0.0D; 
    double cost = 0.0D;
    // An entrance without a previous entrance costs nothing; otherwise the penalty is charged at
    // most once, even when both cells hold a foreign group node.
    if (entrance.getPreviousEntrance() != null) {
      PartitionCell cell = entrance.getCell();
      PartitionCell previousCell = entrance.getPreviousEntrance().getCell();
      boolean chargePenalty = (hasForeignGroupNode(cell) | hasForeignGroupNode(previousCell));
      if (chargePenalty)
        cost += this.penalty; 
    } 
    return cost;
  }
  
  /**
   * Returns one cost per interval, all equal: the penalty if crossesGroupBoundary reports that
   * moving from the entrance's cell into cell crosses a group border, else zero. A new array
   * already holds zeros, so Arrays.fill runs only for a positive value.
   */
  double[] b(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals, EdgeCellInfo[] infoTab, double[] costTab) {
    if (!this.penaltyEnabled) {
      c("punish group node crossing", 0.0D, false);
      return new double[intervals.length];
    } 
    double penaltyValue = 0.0D;
    if (crossesGroupBoundary(entrance, cell))
      penaltyValue = this.penalty; 
    double[] result = new double[intervals.length];
    if (penaltyValue > 0.0D)
      Arrays.fill(result, penaltyValue); 
    c("punish group node crossing", penaltyValue, false);
    return result;
  }

  // true if the cell holds a group node that does not contain the source of the current edge
  private boolean hasForeignGroupNode(PartitionCell cell) {
    // Non-group nodes in the list are ignored, and the first qualifying group ends the scan.
    List nodes = getCellNodes(cell);
    for (Iterator nit = nodes.iterator(); nit.hasNext();) {
      
      Node node = (Node) nit.next();
      if (this.grouping.isGroupNode(node)) {
        boolean sourceInGroup = isSourceInGroup(node);
        if (!sourceInGroup)
          return true; 
      }  
    } 
    return false;
  }

  /**
   * A group counts as entered when it is in cell's node list but not in the entrance cell's list,
   * and as left in the reverse case; only the first of each is checked. Entering costs when the
   * group does not enclose the target cell bounds. Leaving costs when the group encloses the
   * target bounds, is not the edge source, and is not the edge target while also enclosing the
   * source bounds.
   */
  private boolean crossesGroupBoundary(CellEntrance entrance, PartitionCell cell) {
    List leftNodes = getCellNodes(entrance.getCell());
    List rightNodes = getCellNodes(cell);
    Node enteredNode = findEnteredGroup(leftNodes, rightNodes);
    if (enteredNode != null && !isInTargetBounds(enteredNode))
      return true; 
    Node leftNode = findLeftGroup(leftNodes, rightNodes);
    if (leftNode != null) {
      boolean isSourceGroup = isInSourceBounds(leftNode);
      boolean isTargetGroup = isInTargetBounds(leftNode);
      boolean charged = (isTargetGroup && (!isTargetGroup || leftNode != this.sourceNode) && (!isSourceGroup || leftNode != this.targetNode));
      if (charged)
        return true; 
    } 
    return false;
  }
  
  private boolean isInTargetBounds(Node group) {
    return nodeEncloses(this.targetBounds, group);
  }
  
  private boolean isInSourceBounds(Node group) {
    return nodeEncloses(this.sourceBounds, group);
  }
  
  /**
   * Grows the node's rectangle by EPSILON on every side so that cell bounds lying exactly on the
   * node border still count as enclosed; for example, a node at x 10 with width 20 becomes x
   * 9.999999 with width 20.000002, which contains a cell spanning x 10 to 30.
   */
  private boolean nodeEncloses(YRectangle bounds, Node testNode) {
    YRectangle nodeBounds = getConfiguration().getGraph().getRectangle(testNode);
    YRectangle enlargedNodeBounds = new YRectangle(nodeBounds.getX() - EPSILON, nodeBounds.getY() - EPSILON, nodeBounds.getWidth() + 2 * EPSILON, nodeBounds.getHeight() + 2 * EPSILON);
    return enlargedNodeBounds.contains(bounds);
  }
  
  private Node findEnteredGroup(List fromNodes, List toNodes) {
    for (Iterator it = toNodes.iterator(); it.hasNext(); ) {
      Node node = (Node) it.next();
      if (this.grouping.isGroupNode(node) && !fromNodes.contains(node))
        return node; 
    } 
    return null;
  }
  
  private Node findLeftGroup(List fromNodes, List toNodes) {
    for (Iterator it = fromNodes.iterator(); it.hasNext(); ) {
      Node node = (Node) it.next();
      if (this.grouping.isGroupNode(node) && !toNodes.contains(node))
        return node; 
    } 
    return null;
  }

  private boolean isSourceInGroup(Node groupNode) {
    return isAncestorOf(groupNode, getContext().getCurrentEdge().source());
  }
  
  /**
   * Walks up the parent chain from descendant and stops at the grouping root, so a node counts as
   * its own ancestor and the root itself is never matched.
   */
  private boolean isAncestorOf(Node parentNode, Node descendant) {
    for (Node current = descendant; current != this.grouping.getRoot(); current = this.grouping.getParent(current)) {
      if (current == parentNode)
        return true; 
    } 
    return false;
  }
  
  private List getCellNodes(PartitionCell cell) {
    return (List)cell.getData(PartitionCellKeys.NODES_KEY);
  }
}
