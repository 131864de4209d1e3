/*
 * Penalizes paths that cross non-group nodes, comparing the node lists stored on two adjacent
 * cells. Endpoints and cell bounds are stored only when the penalty is positive, and both cost
 * methods return early otherwise, so the helpers never read those fields while disabled. Start
 * entrances and steps to neighbour cells share crossesNodes for the decision.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.base.YList;
import y.geom.YRectangle;
import y.layout.PortCandidate;
import y.layout.grouping.Grouping;

class NodeCrossingExtension extends PathSearchExtension {

	private static final double EPSILON = 0.000001;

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

		penalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getNodeCrossingPenalty();
		enabled = penalty > 0;

		if (enabled) {
			source = context.getCurrentEdge().source();
			target = context.getCurrentEdge().target();
			sourceBounds = context.getCombinedSourceCell().getBounds();
			targetBounds = context.getCombinedTargetCell().getBounds();
		}
	}

	protected double calculateStartEntranceCost(CellEntrance entrance) {
		if (!enabled) {
			return 0;
		}

		double result = 0;
		// The check runs from the previous entrance's cell into this one, and the previous
		// entrance is the chain that leavesSourceAndTargetCells walks.
		if (entrance.getPreviousEntrance() != null) {
			PartitionCell cell = entrance.getCell();
			PartitionCell previous = entrance.getPreviousEntrance().getCell();
			YList previousNodes = new YList(getNodes(previous));
			YList cellNodes = new YList(getNodes(cell));
			if (crossesNodes(entrance.getPreviousEntrance(),previousNodes, cellNodes)) {
				result += penalty;
			}
		}
		return result;
	}

	double[] calculateIntervalCosts(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals, EdgeCellInfo[] infos, double[] pathCosts) {
		if (!enabled) {
			logCost("punish node crossing", 0,false);
			return new double[intervals.length];
		}

		double current = 0;
		if (isCrossingNodeEntrance(entrance,cell)) {
			current = penalty;
		}
		double[] costs = new double[intervals.length];
		if (current > 0) {
			Arrays.fill(costs, current);
		}
		logCost("punish node crossing", current,false);
		return costs;
	}

	private boolean hasNonGroupNodeOtherThanSource(PartitionCell cell) {
		for (Object o : getNodes(cell)) {
			Node node = (Node) o;
			if (!grouping.isGroupNode(node)) {
				if (node != source) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isCrossingNodeEntrance(CellEntrance entrance, PartitionCell cell) {
		return crossesNodes(entrance, getNodes(entrance.getCell()), getNodes(cell));
	}
	
	private boolean crossesNodes(CellEntrance entrance, List previousNodes, List currentNodes) {
		// Entering: a non-group node of the current cell that the previous cell does not list, or,
		// when the previous cell lists the edge source, simply the first non-group node of the
		// current cell.
		Node crossingNode = findCrossingNode(previousNodes, currentNodes);
		// Entering is excused when the target cell lies within the node's bounds or a fixed
		// candidate point sits in its box; an excused node falls through to the leaving check.
		if (crossingNode != null && !isNearTargetNode(crossingNode) && !overlapsPortCandidates(crossingNode)){
			return true;
		}

		// Leaving: a non-group node the previous cell lists but the current one does not. Only
		// nodes that would be excused above are penalized, and only once the entrance chain has
		// left both the source and the target cells.
		crossingNode = findNonGroupNodeNotIn(previousNodes, currentNodes);
		if (crossingNode != null){
			if(!(isNearTargetNode(crossingNode) || overlapsPortCandidates(crossingNode))){
				return false;
			}
			
			if(!leavesSourceAndTargetCells(entrance)){
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	// true if the entrance chain leaves both the source cells and the target cells
	private boolean leavesSourceAndTargetCells(CellEntrance entrance) {
		boolean sources = true;
		boolean targets = true;
		CellEntrance currentEntrance = entrance;
		// Walks back through previous entrances, clearing each flag at the first cell that is not
		// a source, or target, cell, and stops when both are clear or the chain ends; a chain made
		// only of source cells yields false.
		while(sources || targets){
			if(currentEntrance != null){
				sources &= getContext().isSourceCell(currentEntrance.getCell());
				targets &= getContext().isTargetCell(currentEntrance.getCell());
				currentEntrance = currentEntrance.getPreviousEntrance();
			}else{
				break;
			}
		}
		
		return !(sources || targets);
	}

	private boolean isNearTargetNode(Node node) {
		return isRectangleNearNode(targetBounds, node);
	}
	
	private boolean overlapsPortCandidates(Node node) {
		
		EdgePortCandidates edgePortData = getConfiguration().getEdgeData(getContext().getCurrentEdge());
		List fixedTargetCandidates = edgePortData.getFixedCandidates(false);
		
		// Only fixed candidates fetched with the flag false are tested; with none, no node
		// overlaps them.
		if(!fixedTargetCandidates.isEmpty()){
		
			YRectangle nodeBox = getConfiguration().getGraph().getRectangle(node);
			
			for (Iterator fixedCandidateIter = fixedTargetCandidates.iterator(); fixedCandidateIter.hasNext();) {
				PortCandidate port = (PortCandidate) fixedCandidateIter.next();
					if(nodeBox.contains(edgePortData.getCandidatePoint(port, false))){
					return true;
				}
			}
		}
		return false;
	}

	private boolean isNearSourceNode(Node node) {
		return isRectangleNearNode(sourceBounds, node);
	}

	private boolean isRectangleNearNode(YRectangle rectangle, Node node) {
		YRectangle nodeRectangle = getConfiguration().getGraph().getRectangle(node);
		// The tiny margin lets a target cell whose bounds equal the node's, such as (10,10) sized
		// 20x20, still count as inside despite minute floating-point differences.
		YRectangle expandedRectangle = new YRectangle(nodeRectangle.getX() - EPSILON, nodeRectangle.getY() - EPSILON, nodeRectangle.getWidth() + 2 * EPSILON, nodeRectangle.getHeight() + 2 * EPSILON);
		return expandedRectangle.contains(rectangle);
	}

	private Node findCrossingNode(List previous, List current) {
		for (Object o : current) {
			Node node = (Node) o;
			if(!grouping.isGroupNode(node)){
				if(!previous.contains(node)) {
					return node;
				}else if(previous.contains(getContext().getCurrentEdge().source())){
					return node;
				}
			}
		}
		return null;
	}
	
	private Node findNonGroupNodeNotIn(List previous, List current) {
		for (Object o : previous) {
			Node node = (Node) o;
			if(!grouping.isGroupNode(node)){
				if(!current.contains(node)) {
					return node;
				}
			}
		}
		return null;
	}

	private List getNodes(PartitionCell cell) {
		return (List) cell.getData(PartitionCellKeys.NODES_KEY);
	}
}
