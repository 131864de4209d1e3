/*
 * Adds a flat penalty to every interval of a cell that holds edge labels. The penalty is read per
 * edge, and a zero or negative value switches the check off so all intervals cost nothing.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.List;

/**
 * Punishes routing through cells that contain edge labels.
 * @see PenaltySettings#getEdgeLabelCrossingPenalty()
 */
class EdgeLabelCrossingExtension extends PathSearchExtension {

	private int penalty;
	private boolean enabled;

	protected void initializeCurrentEdge(PathSearchContext context) {
		super.initializeCurrentEdge(context);
		penalty = getContext().getCurrentEdgeLayoutDescriptor().getPenaltySettings().getEdgeLabelCrossingPenalty();
		enabled = penalty > 0;
	}

	double[] calculateIntervalCosts(CellEntrance entrance, PartitionCell cell, OrthogonalInterval[] intervals, EdgeCellInfo[] infos, double[] priorCosts) {
		double current = enabled && hasEdgeLabels(cell) ? penalty : 0;

		logCost("punish edge label crossing", current,false);

		double[] costs = new double[intervals.length];
		if (current > 0) {
			Arrays.fill(costs, current);
		}
		return costs;
	}

	private boolean hasEdgeLabels(PartitionCell cell) {
		// A missing label list and an empty one both count as no labels, so such a cell adds no
		// cost.
		List edgeLabels = (List) cell.getData(PartitionCellKeys.EDGE_LABEL_LAYOUTS_KEY); 
		return edgeLabels != null && edgeLabels.size() > 0;
	}
}
