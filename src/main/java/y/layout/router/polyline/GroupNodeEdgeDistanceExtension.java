/*
 * Penalizes paths that come within the minimal node-to-edge distance of group nodes. The grouping
 * is set once per configuration, while the edge's endpoints, the combined source and target cell
 * bounds and the penalty are refreshed per edge; cleanup drops them. Start entrances and steps to
 * neighbour cells each add at most one penalty.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.grouping.Grouping;

class GroupNodeEdgeDistanceExtension extends PathSearchExtension {

	private int penalty;
	private boolean enabled;

	private Node source;
	private Node target;

	private YRectangle sourceBounds;
	private YRectangle targetBounds;

	private Grouping grouping;

	protected void cleanup() {
		super.cleanup();
		source = target = null;
		sourceBounds = targetBounds = null;
		grouping = null;
	}

	protected void initialize(PathSearchConfiguration configuration) {
		super.initialize(configuration);
		grouping = configuration.getGrouping();
	}

	protected void initializeCurrentEdge(PathSearchContext context) {
		super.initializeCurrentEdge(context);

		source = context.getCurrentEdge().source();
		target = context.getCurrentEdge().target();
		sourceBounds = context.getCombinedSourceCell().getBounds();
		targetBounds = context.getCombinedTargetCell().getBounds();

		penalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getMinimalGroupNodeToEdgeDistancePenalty() ;
		enabled = (penalty > 0);
	}

	/**
	 * Returns 0 for a start entrance without a previous entrance. Otherwise the penalty is added
	 * once even when both cells are near group nodes, and only the source is exempt, so the target
	 * group node still counts as foreign.
	 */
	protected double calculateStartEntranceCost(CellEntrance entrance) {
		if (!enabled) {
			return 0;
		}

		double result = 0;
		if (entrance.getPreviousEntrance() != null) {
			PartitionCell cell     = entrance.getCell();
			PartitionCell previous = entrance.getPreviousEntrance().getCell();

			boolean containsForeignGroupNodeCell     = containsForeignGroupNode(cell);
			boolean containsForeignGroupNodePrevious = containsForeignGroupNode(previous);

			if (containsForeignGroupNodeCell || containsForeignGroupNodePrevious)
				result += penalty;
		}

		return result;
	}

	double[] calculateIntervalCosts(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals, EdgeCellInfo[] infos, double[] priorCosts) {
		if(!enabled){
            logCost("punish minimal group node to edge distance", 0,false);
            return new double[intervals.length];
		}

		double current = 0;
		if (isGroupNodeBlockingEntrance(entrance, cell)){
			current = this.penalty;
		}

		// Every interval gets the same cost because the check depends only on the two cells, not
		// on where the interval lies.
		double[] costs = new double[intervals.length];
		if (current > 0) {
			Arrays.fill(costs, current);
		}
		logCost("punish minimal group node to edge distance", current,false);
		return costs;
	}

	private boolean containsForeignGroupNode(PartitionCell cell) {
		for (Object o : getNodesInNodeToEdgeDistance(cell)) {
			Node node = (Node) o;
			if (grouping.isGroupNode(node) && node != source) {
				return true;
			}
		}
		return false;
	}

	private boolean isGroupNodeBlockingEntrance(CellEntrance entrance, PartitionCell cell) {
		PartitionCell entranceCell = entrance.getCell();
		List entranceCellNodes = getNodes(entranceCell);
		List entranceCellNodesInNodeToEdgeDistance = getNodesInNodeToEdgeDistance(entranceCell);
		List otherCellNodesInNodeToEdgeDistance = getNodesInNodeToEdgeDistance(cell);

		// Entering a zone: a group node near the neighbour cell that the entrance cell neither is
		// near nor contains. Only the first such node is tested, and it is excused when the target
		// cell lies inside its expanded bounds.
		Node offendingNode = findGroupNodeNotInLists(entranceCellNodesInNodeToEdgeDistance, otherCellNodesInNodeToEdgeDistance, entranceCellNodes);
		if (offendingNode != null && !isNearTargetNode(offendingNode)) {
			return true;
		}

		// Leaving a zone: a group node near the entrance cell that the neighbour cell neither is
		// near nor contains.
		offendingNode = findOtherGroupNode(entranceCellNodesInNodeToEdgeDistance, otherCellNodesInNodeToEdgeDistance, getNodes(cell));

		// Because isNearTargetNode is already required, this reduces to: the target cell lies in
		// the node's zone, the node is not the source, and it is not the target while the source
		// cell also lies in that zone.
		return (offendingNode != null
				&& isNearTargetNode(offendingNode)
				&& !(((isNearTargetNode(offendingNode) && offendingNode == source) || (isNearSourceNode(offendingNode) && offendingNode == target))));
	}

	private boolean isNearTargetNode(Node node) {
		return isRectangleNearNode(targetBounds, node);
	}

	private boolean isNearSourceNode(Node node) {
		return isRectangleNearNode(sourceBounds, node);
	}

	private boolean isRectangleNearNode(YRectangle rectangle, Node node) {
		double minDistance = getConfiguration().getEdgeRouter().getMinimalNodeToEdgeDistance();
		YRectangle nodeRectangle = getConfiguration().getGraph().getRectangle(node);
		// With a minimal distance of 5, a node at (0,0) sized 30x20 grows to (-5,-5) sized 40x30,
		// so a cell at (-3,2) sized 10x10 counts as near.
		YRectangle expandedRectangle = new YRectangle(nodeRectangle.getX() - minDistance, nodeRectangle.getY() - minDistance, nodeRectangle.getWidth() + 2*minDistance, nodeRectangle.getHeight() + 2*minDistance);
		return expandedRectangle.contains(rectangle);
	}

	private Node findGroupNodeNotInLists(List previous, List current, List entranceCellNodes) {
		for (Object o : current) {
			Node node = (Node) o;
			if (grouping.isGroupNode(node)) {
				if(!previous.contains(node) && !entranceCellNodes.contains(node)) {
					return node;
				}
			}
		}
		return null;
	}

	private Node findOtherGroupNode(List group1, List group2, List nodesToIgnore) {
		for (Object o : group1) {
			Node node = (Node) o;
			if (grouping.isGroupNode(node)) {
				if (!group2.contains(node) && !nodesToIgnore.contains(node)) {
					return node;
				}
			}
		}
		return null;
	}

	private List getNodesInNodeToEdgeDistance(PartitionCell cell) {
		return (List) cell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
	}

	private List getNodes(PartitionCell cell) {
		return (List) cell.getData(PartitionCellKeys.NODES_KEY);
	}
}
