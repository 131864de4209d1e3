/*
 * Steers the path search when the source and target boxes of the current edge overlap, so the edge
 * cannot reach the target straight through the overlap. initialize reads the node-to-edge
 * distance, which initializeCurrentEdge needs. initializeCurrentEdge then tests for overlap,
 * records the plain and widened target bounds, and registers this object as a cell entrance
 * handler. process marks entrances valid for the target, calculateHeuristicCosts penalizes
 * entrances that are not yet valid, and isValidTargetEntrance accepts only valid ones.
 * cancelCurrentEdge or finalizeCurrentEdge unregisters the handler.
 */
package y.layout.router.polyline;

import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.Direction;

class SourceTargetIntersectionExtension extends PathSearchExtension implements CellEntranceHandler {

    private boolean intersectsTarget;
    /**
     * Boxes that touch within this tolerance still count as intersecting.
     */
    private static final double EPSILON = 1e-6;

    private double minNodeToEdgeDistance;

    private Interval targetXInterval;
    private Interval targetYInterval;

    private Interval expandedXInterval;
    private Interval expandedYInterval;

    /**
     * The cost charged to an unvalidated entrance along the target; it is set only when the boxes
     * overlap.
     */
    private int intersectionPenalty;

    protected void initialize(PathSearchConfiguration configuration) {
        super.initialize(configuration);
        minNodeToEdgeDistance = getConfiguration().getEdgeRouter()
                .getMinimalNodeToEdgeDistance();
    }

    protected void cleanup() {
        super.cleanup();
        this.targetXInterval = null;
        this.targetYInterval = null;
        this.expandedXInterval = null;
        this.expandedYInterval = null;
    }

    protected void initializeCurrentEdge(PathSearchContext context) {
        this.intersectsTarget = intersectsSourceAndTarget();
        if (intersectsTarget) {
            // record the bounds data
            YRectangle r = context.getCombinedTargetCell().getBounds();
            this.targetXInterval = new Interval(r.getX(), r.getX() + r.getWidth());
            this.targetYInterval = new Interval(r.getY(), r.getY() + r.getHeight());
            // The bounds are widened by the minimal distance on each side, e.g. x 100 and width 50
            // with distance 10 gives [90, 160].
            this.expandedXInterval = new Interval(r.getX() - minNodeToEdgeDistance,
                    r.getX() + r.getWidth() + minNodeToEdgeDistance);
            this.expandedYInterval = new Interval(r.getY() - minNodeToEdgeDistance,
                    r.getY() + r.getHeight() + minNodeToEdgeDistance);
            // the penalty is the smaller one of the min node to edge distance penalty and two bends
            this.intersectionPenalty = Math.min(context.getCurrentEdgeLayoutDescriptor()
                    .getPenaltySettings().getMinimalNodeToEdgeDistancePenalty(), 2 * context
                    .getCurrentEdgeLayoutDescriptor().getPenaltySettings().getBendPenalty());
            // The handler is added only on overlap, and the same flag guards its removal, so
            // intersectsTarget must not change until the edge is finalized or canceled.
            context.getPathSearch().addCellEntranceHandler(this);
        }
    }

    protected void cancelCurrentEdge(PathSearchContext context) {
        super.cancelCurrentEdge(context);
        if (intersectsTarget) {
            getContext().getPathSearch().removeCellEntranceHandler(this);
        }
    }

    protected void finalizeCurrentEdge(PathSearchContext context) {
        super.finalizeCurrentEdge(context);
        if (intersectsTarget) {
            getContext().getPathSearch().removeCellEntranceHandler(this);
        }
    }

    protected double calculateHeuristicCosts(CellEntrance entr) {
        // no costs if the previous entrance is already valid for the target
        if (!intersectsTarget
                || (entr.getPreviousEntrance() != null && entr.getPreviousEntrance().isValidForTarget())) {
            return 0;
        }
        // punish entrances into a cell near the target node that lie within the bounds of the target
        if (hasTargetNodeInCell(entr.getCell())) {
            if (isWithinTargetInterval(entr)) {
                // also check if the enter interval is covered by the expanded interval of the target
                boolean coversExpanded = coversExpandedTarget(entr);
                if (coversExpanded) {
                    reportHeuristicCosts("HEUR Punish intersecting source and target",
                            intersectionPenalty, true);
                    return intersectionPenalty;
                }
            }
        }
        return 0;
    }

    /**
     * Uses the target extent along the travel axis. Moving right or down, the entrance counts
     * while its location is at or before the far side. For a target x range of [100, 150], moving
     * right at 120 counts, but at 160 it has already passed.
     */
    private boolean isWithinTargetInterval(CellEntrance entr) {
        Direction enterDir = entr.getEnterDirection();
        Interval i = enterDir.isHorizontal() ? targetXInterval : targetYInterval;
        if (enterDir == Direction.RIGHT || enterDir == Direction.DOWN) {
            return entr.getEnterInterval().getLocation() <= i.getMax();
        } else {
            return entr.getEnterInterval().getLocation() >= i.getMin();
        }
    }

    private boolean coversExpandedTarget(CellEntrance entr) {
        // Horizontal travel checks the vertical extent against the widened y range, and vertical
        // travel checks x.
        Interval checkInterval = entr.getEnterDirection().isHorizontal() ? expandedYInterval
                : expandedXInterval;
        return entr.getEnterInterval().getRange().coveredBy(checkInterval);
    }

    /**
     * Validity spreads forward: once an entrance is marked, every following entrance processed in
     * mode {@link CellEntranceHandler#MODE_B} or {@link CellEntranceHandler#MODE_C} is marked too.
     */
    public void process(CellEntrance entr, PathSearchContext context, byte mode) {
        if (!intersectsTarget) {
            return;
        }
        // Other modes leave the flag untouched.
        if (mode == CellEntranceHandler.MODE_B || mode == CellEntranceHandler.MODE_C) {
            // an entrance following a valid entrance is valid, too
            CellEntrance p = entr.getPreviousEntrance();
            if (p != null && p.isValidForTarget()) {
                entr.setValidForTarget(true);
                return;
            }

            // Entering a cell that neither contains the target nor lies within node-to-edge
            // distance of it counts as having left the overlap.
            if (!hasTargetNodeInCell(entr.getCell())) {
                // the target node is not near this cell
                entr.setValidForTarget(true);
            }
        }
    }

    protected boolean isValidTargetEntrance(CellEntrance entr) {
        // The previous edge cell info is required even when the boxes do not overlap.
        boolean hasPreviousInfo = entr.getPreviousEdgeCellInfo() != null;
        return (!intersectsTarget || entr.isValidForTarget()) && hasPreviousInfo;
    }

    private boolean intersectsSourceAndTarget() {
        YRectangle sourceBox = getContext().getCombinedSourceCell().getBounds();
        YRectangle targetBox = getContext().getCombinedTargetCell().getBounds();

        // Touching counts as overlap. For a source x range of [0, 100] and a target starting at
        // 100, 100 > 100 - 1e-6 holds.
        return (sourceBox.x + sourceBox.width) > (targetBox.x - EPSILON)
                && (sourceBox.y + sourceBox.height) > (targetBox.y - EPSILON)
                && sourceBox.x < (targetBox.x + targetBox.width + EPSILON)
                && sourceBox.y < (targetBox.y + targetBox.height + EPSILON);
    }

    private boolean hasTargetNodeInCell(PartitionCell cell) {
        // Both lists are used without a null check, so every examined cell must carry both keys.
        List nearbyNodes = getNodesInNodeToEdgeDistance(cell);
        List cellNodes = getNodesInCell(cell);
        Node tgt = getContext().getCurrentEdge().target();
        return nearbyNodes.contains(tgt) || cellNodes.contains(tgt);
    }

    private List getNodesInNodeToEdgeDistance(PartitionCell cell) {
        return (List) cell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
    }

    private List getNodesInCell(PartitionCell cell) {
        return (List) cell.getData(PartitionCellKeys.NODES_KEY);
    }
}
