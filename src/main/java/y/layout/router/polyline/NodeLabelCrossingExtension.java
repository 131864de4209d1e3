/*
 * Adds a cost for routing an edge through partition cells that hold node labels.
 * initializeCurrentEdge reads the edge's penalty first, and calculateIntervalCosts then charges
 * that penalty to every interval of a labeled next cell.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.List;

class NodeLabelCrossingExtension extends PathSearchExtension {

    private int nodeLabelCrossingPenalty;
    private boolean penaltyEnabled;

    protected void initializeCurrentEdge(PathSearchContext context) {
        super.initializeCurrentEdge(context);
        this.nodeLabelCrossingPenalty = getContext().getCurrentEdgeLayoutDescriptor()
                .getPenaltySettings()
                .getNodeLabelCrossingPenalty();
        // A penalty of zero or below turns the check off for this edge, so no cell data is read.
        penaltyEnabled = nodeLabelCrossingPenalty > 0;
    }

    double[] calculateIntervalCosts(CellEntrance entrance, PartitionCell nextCell,
            OrthogonalInterval[] intervals, EdgeCellInfo[] infos, double[] pathCosts) {
        double penalty = penaltyEnabled && hasNodeLabels(nextCell) ? this.nodeLabelCrossingPenalty
                : 0;

        // punish the crossing.
        reportCosts("punish node label crossing", penalty, false);

        // There is one cost per interval, and it stays 0.0 unless a penalty applies, so an empty
        // intervals array yields an empty result.
        double[] result = new double[intervals.length];
        if (penalty > 0) {
            Arrays.fill(result, penalty);
        }
        return result;
    }

    private boolean hasNodeLabels(PartitionCell cell) {
        List list = (List) cell.getData(PartitionCellKeys.NODE_LABEL_LAYOUTS_KEY);
        // A missing list and an empty list both count as having no labels.
        return list != null && list.size() > 0;
    }
}
