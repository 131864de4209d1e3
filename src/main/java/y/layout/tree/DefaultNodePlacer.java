package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.util.Comparators;

/**
 * Provides a default placement style for nodes on tree graph layouts.
 */
public class DefaultNodePlacer extends AbstractNodePlacer implements FromSketchNodePlacer, Cloneable {
    /** Child placement: children are placed vertically to the left of the root. */
    public static final byte PLACEMENT_VERTICAL_TO_LEFT = 1;
    /** Child placement: children are placed vertically to the right of the root. */
    public static final byte PLACEMENT_VERTICAL_TO_RIGHT = 3;
    /** Child placement: children are placed horizontally above the root. */
    public static final byte PLACEMENT_HORIZONTAL_UPWARD = 2;
    /** Child placement: children are placed horizontally below the root. */
    public static final byte PLACEMENT_HORIZONTAL_DOWNWARD = 0;
    /** Root alignment: the root is placed before the leading child, offset by the distance. */
    public static final byte ALIGNMENT_LEADING_OFFSET = 0;
    /** Root alignment: the root is aligned with the leading border of the children. */
    public static final byte ALIGNMENT_LEADING = 1;
    /** Root alignment: the root is aligned at the center of the children. */
    public static final byte ALIGNMENT_CENTER = 2;

    /**
     * Root alignment: the root is aligned at the connector of the middle child; for an even number of
     * children, at the mean of the connectors of the two middle children.
     */
    public static final byte ALIGNMENT_MEDIAN = 3;

    /** Root alignment: the root is aligned with the trailing border of the children. */
    public static final byte ALIGNMENT_TRAILING = 4;
    /** Root alignment: the root is placed after the trailing child, offset by the distance. */
    public static final byte ALIGNMENT_TRAILING_OFFSET = 5;
    /**
     * Root alignment: the root is placed after the trailing child, offset by the distance,
     * and moved onto the bus that connects the children.
     */
    public static final byte ALIGNMENT_TRAILING_ON_BUS = 6;

    /**
     * Root alignment: the root is placed before the leading child, offset by the distance,
     * and moved onto the bus that connects the children.
     */
    public static final byte ALIGNMENT_LEADING_ON_BUS = 7;
    /** Edge routing style: edges fork between the root and the children, optionally with a slope. */
    public static final byte ROUTING_FORK = 1;
    /** Edge routing style: edges fork at the level of the root. */
    public static final byte ROUTING_FORK_AT_ROOT = 2;
    /** Edge routing style: Edges are routed directly. */
    public static final byte ROUTING_STRAIGHT = 3;
    /** Edge routing style: poly line. */
    public static final byte ROUTING_POLY_LINE = 4;
    /** Internal child placement constraint: Place children below of root. */
    private static final int CHILD_PLACEMENT_DOWNWARD = 0;
    /** Internal child placement constraint: Place children left of root. */
    private static final int CHILD_PLACEMENT_LEFT = 1;
    /** Internal child placement constraint: Place children above of root. */
    private static final int CHILD_PLACEMENT_UPWARD = 2;
    /** Internal child placement constraint: Place children right of root. */
    private static final int CHILD_PLACEMENT_RIGHT = 3;

    /** Determines the vertical distance between root and children. */
    private double verticalDistance;
    /** Determines the horizontal distance between root and children. */
    private double horizontalDistance;

    /**
     * Used only by fork routing, as the least length between the root's port and the bus.
     */
    private double minFirstSegmentLength;

    private double minLastSegmentLength;

    /**
     * Fork slope height per unit of port-to-connector offset.
     */
    private double minSlope;

    /**
     * Lower bound for the slope height whenever some offset is non-zero.
     */
    private double minSlopeHeight;

    /**
     * Holds one of the PLACEMENT_ constants. They share values with the CHILD_PLACEMENT_ constants
     * (0 downward, 1 left, 2 upward, 3 right), so the two are compared directly.
     */
    private byte childPlacement = CHILD_PLACEMENT_DOWNWARD;
    /**
     * Every constructor chains to the full one, so these initializers are always overwritten.
     */
    private byte rootAlignment = ALIGNMENT_LEADING;
    private byte routingStyle = ROUTING_FORK;

    /**
     * Creates a new instance with default values.
     * <br>
     * <br>
     * The default values are:
     * <ul>
     *   <li><code>DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_HORIZONTAL_DOWNWARD, DefaultNodePlacer.ALIGNMENT_CENTER, DefaultNodePlacer.ROUTING_FORK, 40, 40);</code></li>
     * </ul>
     */
    public DefaultNodePlacer() {
        // Both minimum segment lengths and both slope values default to 0.
        this(PLACEMENT_HORIZONTAL_DOWNWARD, ALIGNMENT_CENTER, ROUTING_FORK, 40, 40);
    }

    /**
     * Creates a new instance.
     * <br>
     * <br>
     * The default values are:
     * <ul>
     *   <li><code>DefaultNodePlacer(childPlacement, DefaultNodePlacer.ALIGNMENT_CENTER, DefaultNodePlacer.ROUTING_FORK, verticalDistance, horizontalDistance);</code></li>
     * </ul>
     */
    public DefaultNodePlacer(byte childPlacement, double verticalDistance, double horizontalDistance) {
        this(childPlacement, ALIGNMENT_CENTER, ROUTING_FORK, verticalDistance, horizontalDistance);
    }

    /**
     * Creates a new instance.
     * <br>
     * <br>
     * The default values are:
     * <ul>
     *   <li><code>DefaultNodePlacer(childPlacement, rootLocation, DefaultNodePlacer.ROUTING_FORK, verticalDistance, horizontalDistance);</code></li>
     * </ul>
     */
    public DefaultNodePlacer(byte childPlacement, byte rootLocation, double verticalDistance, double horizontalDistance) {
        this(childPlacement, rootLocation, ROUTING_FORK, verticalDistance, horizontalDistance);
    }

    /**
     * Creates a new instance.
     * The properties will passed to
     * <code>
     * DefaultNodePlacer(childPlacement, rootLocation, routingStyle, verticalDistance, horizontalDistance, 0.0, 0.0, 0.0, 0.0);
     * </code>
     */
    public DefaultNodePlacer(byte childPlacement, byte rootLocation, byte routingStyle, double verticalDistance, double horizontalDistance) {
        this(childPlacement, rootLocation, routingStyle, verticalDistance, horizontalDistance, 0.0d, 0.0d, 0.0d, 0.0d);
    }


    /**
     * Values are stored without checks. An unknown alignment centers the root, and an unknown
     * child placement takes the vertical, right-hand path.
     */
    public DefaultNodePlacer(
        byte childPlacement,
        byte rootLocation,
        byte routingStyle,
        double verticalDistance,
        double horizontalDistance,
        double minFirstSegmentLength,
        double minLastSegmentLength,
        double minSlope,
        double minSlopeHeight) {
        this.childPlacement = childPlacement;
        this.rootAlignment = rootLocation;
        this.routingStyle = routingStyle;
        this.verticalDistance = verticalDistance;
        this.horizontalDistance = horizontalDistance;
        this.minFirstSegmentLength = minFirstSegmentLength;
        this.minLastSegmentLength = minLastSegmentLength;
        this.minSlope = minSlope;
        this.minSlopeHeight = minSlopeHeight;
    }

    /**
     * Does the subtree placement for the given root.
     */
    protected GenericTreeLayouter.SubtreeShape placeSubtree(Node root, byte parentLocation) {
        GenericTreeLayouter.SubtreeShape subtreeShape;
        NodeLayout rootLayout = graph.getNodeLayout(root);
        if (root.outDegree() == 0) { //root is lonely
            subtreeShape = getNodeShape(root);
        } else { //unify children
            GenericTreeLayouter.SubtreeShape childShape = null;
            subtreeShape = getNodeShape(root);
            // These bounds are taken before the initial move. Later code reads only the coordinate
            // that move leaves unchanged: x in this branch, y in the vertical branch.
            Rectangle2D rootBounds = subtreeShape.getBounds();
            double rootBendValue = 0d;
            double childBendValue = 0d;
            if (isHorizontal()) {
                BorderLine baseLine = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                boolean isDownward = (childPlacement == CHILD_PLACEMENT_DOWNWARD);
                BorderLine fileLine = null;

//        for an even number of children there are two middle children, and the
//        alignment value is the mean of their connectors
                int position = 0;
                // Index of the middle child, or of the left of the two middle children. Example: 5
                // children give 2; 4 children give 1, and children 1 and 2 are averaged. One child
                // gives 0.
                int leftPosIdx = (root.outDegree() % 2 == 1) ? ((root.outDegree() - 1) / 2) : root.outDegree() / 2 - 1;
                boolean isEvenOutDegree = root.outDegree() % 2 == 0;

                double alignmentValue = 0d;

                //place subtree shape  in initial position
                if (isDownward) {
                    // Moves the root off the baseline, away from the children, leaving a gap of
                    // verticalDistance. The fork step below may widen this gap.
                    subtreeShape.move(0d, subtreeShape.getBorderLine(CHILD_PLACEMENT_UPWARD).getDistanceTo(baseLine) - verticalDistance);
                } else {
                    subtreeShape.move(0d, -baseLine.getDistanceTo(subtreeShape.getBorderLine(CHILD_PLACEMENT_DOWNWARD)) + verticalDistance);
                }
                // The port range starts at the root center, so it always contains that center. It
                // is only used by the ON_BUS alignments when routing is not a fork.
                double minPortY = graph.getCenterY(root);
                double maxPortY = minPortY;
                double[] connectorXValues = new double[root.outDegree()];
                for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge(), position++) {
                    GenericTreeLayouter.SubtreeShape t = getSubtreeShape(edge.target());
                    YPoint srcPort = graph.getSourcePointAbs(edge);
                    if (minPortY > srcPort.getY()) {
                        minPortY = srcPort.getY();
                    }
                    if (maxPortY < srcPort.getY()) {
                        maxPortY = srcPort.getY();
                    }
//          place child shape in initial position
                    if (isDownward) {
                        // Puts the child's border facing the root onto the baseline y = 0, so all
                        // children start on the same line whatever their height.
                        t.move(0d, -baseLine.getDistanceTo(t.getBorderLine(CHILD_PLACEMENT_DOWNWARD)));
                    } else {
                        t.move(0d, t.getBorderLine(CHILD_PLACEMENT_UPWARD).getDistanceTo(baseLine));
                    }
                    // Adds the stretch from the child's connector up to the baseline to the
                    // child's shape. Later siblings are then spaced around that edge stretch as
                    // well as around the subtree.
                    t.addLineSegment(t.getConnectorX(), t.getConnectorY(), t.getConnectorX(), 0d);
                    if (fileLine == null) {
                        fileLine = t.getBorderLine(CHILD_PLACEMENT_LEFT);
                    } else {
                        // Each later child is shifted so its facing border keeps
                        // horizontalDistance from the border accumulated over all children placed
                        // so far. Because every child is folded into that border, a wide earlier
                        // child still pushes later ones away even when the previous sibling is
                        // narrow. Children therefore line up in out-edge order.
                        double childXDistance = fileLine.getDistanceTo(t.getBorderLine(CHILD_PLACEMENT_RIGHT));
                        t.move(-childXDistance + horizontalDistance, 0d);
//          merge fileLine (merge borderlines
                        fileLine.mergeWithMax(t.getBorderLine(CHILD_PLACEMENT_LEFT));
                    }
                    // Recorded after the sideways shift, so the fork calculation below sees the
                    // final connector x.
                    connectorXValues[position] = t.getConnectorX();
                    if (childShape == null) {
                        childShape = t;
                    } else {
                        childShape.mergeWith(t);
                    }
                    // Even case: the connector of child leftPosIdx is stored first and averaged
                    // with child leftPosIdx + 1 on the next pass. Example: connectors 40 and 100
                    // give 70.
                    if (isEvenOutDegree) {
                        if (position == leftPosIdx) {
                            alignmentValue = t.getConnectorX();
                        } else if (position == (leftPosIdx + 1)) {
                            alignmentValue = (alignmentValue + t.getConnectorX()) * 0.5;
                        }
                    } else if (position == leftPosIdx) {
                        alignmentValue = t.getConnectorX();
                    }
                    // Clears the child edge's bends before the source side lays out new ones.
                    calcTargetEdgeLayout(null, t, edge);
                }

//        alignments
                double alignX = 0;
                double alignY = 0;

                // Any value not listed, including out-of-range bytes, falls through to centering.
                switch (rootAlignment) {
                    case DefaultNodePlacer.ALIGNMENT_TRAILING_OFFSET:
                        // Example: children reach maxX 200, root minX 50 and horizontalDistance 20
                        // give alignX 170, so the root's left edge lands at 220.
                        alignX = childShape.getMaxX() - rootBounds.getMinX() + horizontalDistance;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_MEDIAN:
                        // Moves the root center onto the middle connector value computed in the
                        // loop.
                        alignX = alignmentValue - rootBounds.getCenterX();
                        break;
                    case DefaultNodePlacer.ALIGNMENT_LEADING_OFFSET:
                        alignX = childShape.getMinX() - rootBounds.getMaxX() - horizontalDistance;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_TRAILING_ON_BUS:
                        alignX = childShape.getMaxX() - rootBounds.getMinX() + horizontalDistance;
                        // With fork routing verticalOffset returns the negated root center;
                        // otherwise it returns the negated extreme port y. Half of
                        // verticalDistance is then added against or along the placement direction.
                        alignY = verticalOffset((graph.getCenterY(root)), minPortY, maxPortY);
                        alignY += (isDownward) ? -verticalDistance * 0.5 : verticalDistance * 0.5;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_TRAILING:
                        alignX = childShape.getMaxX() - rootBounds.getMaxX();
                        break;
                    case DefaultNodePlacer.ALIGNMENT_LEADING_ON_BUS:
                        alignX = childShape.getMinX() - rootBounds.getMaxX() - horizontalDistance;
                        alignY = verticalOffset(graph.getCenterY(root), minPortY, maxPortY);
                        alignY += (isDownward) ? -verticalDistance * 0.5 : verticalDistance * 0.5;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_LEADING:
                        alignX = childShape.getMinX() - rootBounds.getX();
                        break;
                    default:
                        // Example: children span 0 to 200 and the root center is 30, so alignX is
                        // 70.
                        alignX = (childShape.getMaxX() + childShape.getMinX()) * 0.5 - rootBounds.getCenterX();
                        break;
                }

                subtreeShape.move(alignX, alignY);

                if (routingStyle == ROUTING_FORK) {
                    double maxConnectorOffset = 0d;
                    int num = 0;
                    Edge curEdge = subtreeShape.b().firstOutEdge();
                    while (curEdge != null) {
                        // connectorXValues is read by position, so this walk has to visit the out
                        // edges in the same order as the placement loop that filled the array.
                        // Example: port x 100 and connector x 160 give an offset of 60.
                        maxConnectorOffset = Math.max(maxConnectorOffset, Math.abs(graph.getSourcePointAbs(curEdge).x - connectorXValues[num++]));
                        curEdge = curEdge.nextOutEdge();
                    }
                    // Example: the largest port-to-connector offset is 30, minSlope 0.5 and
                    // minSlopeHeight 5, giving max(15, 5) = 15. When every connector lines up with
                    // its source port the offset is 0, and the fork gets no slope at all.
                    double actualSlopeHeight = (maxConnectorOffset > 0D) ? Math.max(maxConnectorOffset * minSlope, minSlopeHeight) : 0d;

                    double minSpace = minFirstSegmentLength + actualSlopeHeight + minLastSegmentLength;
                    // If the two minimum segments plus the slope need more room than
                    // verticalDistance, the root is pushed further out by the difference. Example:
                    // 20 + 15 + 20 = 55 against 40 moves the root 15 further from the children.
                    // Otherwise the move below is zero.
                    double actualVertDistance = Math.max(verticalDistance, minSpace);
                    subtreeShape.move(0d, (isDownward) ? -actualVertDistance + verticalDistance : actualVertDistance - verticalDistance);
                    double midVertOffset;
                    if (isDownward) {
                        // Downward fork, measured from the children's top line at y = 0. r places
                        // the end of the first segment at half the space left after the slope. It
                        // is at least minFirstSegmentLength, and never so far that the slope and
                        // minLastSegmentLength stop fitting. l does the same from the child side,
                        // and their mean is the center of the slope. Example: actualVertDistance
                        // 55, slope 15, both minimums 20: r = -55 + min(20, 20) = -35, l =
                        // -min(20, 20) = -20, midVertOffset = -27.5.
                        double r = -actualVertDistance + Math.min(actualVertDistance - minLastSegmentLength - actualSlopeHeight, Math.max((actualVertDistance - actualSlopeHeight) * 0.5, minFirstSegmentLength));
                        double l = -Math.min(actualVertDistance - minFirstSegmentLength - actualSlopeHeight, Math.max((actualVertDistance - actualSlopeHeight) * 0.5, minLastSegmentLength));
                        // The slope spans actualSlopeHeight centered on midVertOffset. In the
                        // example the bend under the source port lands at -35 and the bend above
                        // the child connector at -20. That leaves exactly 20 for the first segment
                        // (root at -55) and 20 for the last (children at 0).
                        midVertOffset = (r + l) * 0.5;
//      space for 'slopes'
                        rootBendValue = midVertOffset - actualSlopeHeight * 0.5;
                        childBendValue = midVertOffset + actualSlopeHeight * 0.5;
                    } else {
                        double r = actualVertDistance - Math.min(actualVertDistance - minLastSegmentLength - actualSlopeHeight, Math.max((actualVertDistance - actualSlopeHeight) * 0.5, minFirstSegmentLength));
                        double l = Math.min(actualVertDistance - minFirstSegmentLength - actualSlopeHeight, Math.max((actualVertDistance - actualSlopeHeight) * 0.5, minLastSegmentLength));
                        midVertOffset = (r + l) * 0.5;
//      space for 'slopes'
                        rootBendValue = midVertOffset + actualSlopeHeight * 0.5;
                        childBendValue = midVertOffset - actualSlopeHeight * 0.5;
                    }
                }

                // Children are merged into the root shape only after the root has reached its
                // final position, so the alignment and fork moves do not drag the children along.
                subtreeShape.mergeWith(childShape);
            } else {

                // This branch mirrors the horizontal one with x and y swapped, and the two
                // distances swap roles. horizontalDistance separates the root from the column,
                // while verticalDistance separates siblings. Every childPlacement other than 0, 2
                // and LEFT takes the right-hand path.
                boolean isLeftByRight = (childPlacement == CHILD_PLACEMENT_LEFT);
                BorderLine baseLine = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                BorderLine fileLine = null;

//        for an even number of children there are two middle children, and the
//        alignment value is the mean of their connectors
                int position = 0;
                int leftPosIdx = (root.outDegree() % 2 == 1) ? ((root.outDegree() - 1) / 2) : root.outDegree() / 2 - 1;
                boolean isEvenOutDegree = root.outDegree() % 2 == 0;
                double alignmentValue = 0d;
                double alignX = 0;
                double alignY = 0;

                //place subtree shape  in initial position
                if (isLeftByRight) {
                    subtreeShape.move(-baseLine.getDistanceTo(subtreeShape.getBorderLine(CHILD_PLACEMENT_RIGHT)) + horizontalDistance, 0d);
                } else {
                    subtreeShape.move(subtreeShape.getBorderLine(CHILD_PLACEMENT_LEFT).getDistanceTo(baseLine) - horizontalDistance, 0d);
                }
                double minPortX = graph.getCenterX(root);
                double maxPortX = minPortX;
                double[] connectorYValues = new double[root.outDegree()];
                for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge(), position++) {
                    GenericTreeLayouter.SubtreeShape t = getSubtreeShape(edge.target());
                    YPoint srcPort = graph.getSourcePointAbs(edge);
                    if (minPortX > srcPort.getX()) {
                        minPortX = srcPort.getX();
                    }
                    if (maxPortX < srcPort.getX()) {
                        maxPortX = srcPort.getX();
                    }
//          place child shape in initial position
                    if (isLeftByRight) {
                        t.move(t.getBorderLine(CHILD_PLACEMENT_LEFT).getDistanceTo(baseLine), 0d);
                    } else {
                        t.move(-baseLine.getDistanceTo(t.getBorderLine(CHILD_PLACEMENT_RIGHT)), 0d);
                    }
                    t.addLineSegment(t.getConnectorX(), t.getConnectorY(), 0d, t.getConnectorY());
                    if (fileLine == null) {
                        fileLine = t.getBorderLine(CHILD_PLACEMENT_UPWARD);
                    } else {
                        double childYDistance = fileLine.getDistanceTo(t.getBorderLine(CHILD_PLACEMENT_DOWNWARD));
                        // Siblings in a column are spaced by verticalDistance, not
                        // horizontalDistance.
                        t.move(0d, -childYDistance + verticalDistance);
//          merge fileLine (merge borderlines
                        fileLine.mergeWithMax(t.getBorderLine(CHILD_PLACEMENT_UPWARD));
                    }
                    connectorYValues[position] = t.getConnectorY();
                    if (childShape == null) {
                        childShape = t;
                    } else {
                        childShape.mergeWith(t);
                    }
                    if (isEvenOutDegree) {
                        if (position == leftPosIdx) {
                            alignmentValue = t.getConnectorY();
                        } else if (position == (leftPosIdx + 1)) {
                            alignmentValue = (alignmentValue + t.getConnectorY()) * 0.5;
                        }
                    } else if (position == leftPosIdx) {
                        alignmentValue = t.getConnectorY();
                    }
                    calcTargetEdgeLayout(null, t, edge);
                }

//        alignments
                switch (rootAlignment) {
                    case DefaultNodePlacer.ALIGNMENT_TRAILING_OFFSET:
                        alignY = childShape.getMaxY() - rootBounds.getMinY() + verticalDistance;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_MEDIAN:
                        alignY = alignmentValue - rootBounds.getCenterY();
                        break;
                    case DefaultNodePlacer.ALIGNMENT_LEADING_OFFSET:
                        alignY = childShape.getMinY() - rootBounds.getMaxY() - verticalDistance;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_TRAILING_ON_BUS:
                        alignY = childShape.getMaxY() - rootBounds.getMinY() + verticalDistance;
                        // Same bus rule as the horizontal branch, using horizontalOffset and half
                        // of horizontalDistance.
                        alignX = isLeftByRight ? horizontalOffset((graph.getCenterX(root)), minPortX, maxPortX) + horizontalDistance * 0.5 : horizontalOffset((graph.getCenterX(root)), minPortX, maxPortX) - horizontalDistance * 0.5;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_LEADING_ON_BUS:
                        alignY = childShape.getMinY() - rootBounds.getMaxY() - verticalDistance;
                        alignX = (isLeftByRight) ? horizontalOffset((graph.getCenterX(root)), minPortX, maxPortX) + horizontalDistance * 0.5 : horizontalOffset((graph.getCenterX(root)), minPortX, maxPortX) - horizontalDistance * 0.5;
                        break;
                    case DefaultNodePlacer.ALIGNMENT_LEADING:
                        alignY = childShape.getMinY() - rootBounds.getY();
                        break;
                    case DefaultNodePlacer.ALIGNMENT_TRAILING:
                        alignY = childShape.getMaxY() - rootBounds.getMaxY();
                        break;
                    default:
                        alignY = (childShape.getMaxY() + childShape.getMinY()) * 0.5 - rootBounds.getCenterY();
                        break;
                }

                subtreeShape.move(alignX, alignY);
                if (routingStyle == ROUTING_FORK) {
                    double maxConnectorOffset = 0d;
                    int num = 0;
                    Edge curEdge = subtreeShape.b().firstOutEdge();
                    while (curEdge != null) {
                        maxConnectorOffset = Math.max(maxConnectorOffset, Math.abs(graph.getSourcePointAbs(curEdge).y - connectorYValues[num++]));
                        curEdge = curEdge.nextOutEdge();
                    }
                    // Same slope rule as the horizontal branch, applied to y offsets between
                    // source ports and child connectors.
                    double optSlopeLen = (maxConnectorOffset > 0D) ? Math.max(maxConnectorOffset * minSlope, minSlopeHeight) : 0d;

                    double minSpace = minFirstSegmentLength + optSlopeLen + minLastSegmentLength;
                    double actualHorzDistance = Math.max(horizontalDistance, minSpace);
                    // Pushes the root further out only when minSpace exceeds horizontalDistance.
                    subtreeShape.move((isLeftByRight) ? actualHorzDistance - horizontalDistance : -actualHorzDistance + horizontalDistance, 0d);
                    double r;
                    double l;
                    double midHorzOffset;
                    if (!isLeftByRight) {
                        // Mirror of the downward fork calculation along x.
                        r = -actualHorzDistance + Math.min(actualHorzDistance - minLastSegmentLength - optSlopeLen, Math.max((actualHorzDistance - optSlopeLen) * 0.5, minFirstSegmentLength));
                        l = -Math.min(actualHorzDistance - minFirstSegmentLength - optSlopeLen, Math.max((actualHorzDistance - optSlopeLen) * 0.5, minLastSegmentLength));
                        midHorzOffset = (r + l) * 0.5;
//      space for 'slopes'
                        rootBendValue = midHorzOffset - optSlopeLen * 0.5;
                        childBendValue = midHorzOffset + optSlopeLen * 0.5;
                    } else {
                        r = actualHorzDistance - Math.min(actualHorzDistance - minLastSegmentLength - optSlopeLen, Math.max((actualHorzDistance - optSlopeLen) * 0.5, minFirstSegmentLength));
                        l = Math.min(actualHorzDistance - minFirstSegmentLength - optSlopeLen, Math.max((actualHorzDistance - optSlopeLen) * 0.5, minLastSegmentLength));
                        midHorzOffset = (r + l) * 0.5;
//      space for 'slopes'
                        rootBendValue = midHorzOffset + optSlopeLen * 0.5;
                        childBendValue = midHorzOffset - optSlopeLen * 0.5;
                    }
                }
                subtreeShape.mergeWith(childShape);
            }
            // childBendValue and rootBendValue stay 0 unless fork routing ran. The edge segments
            // are added to the shape so that the level above spaces other subtrees around these
            // edges too.
            for (Edge childEdge = root.firstOutEdge(); childEdge != null; childEdge = childEdge.nextOutEdge()) {
                GenericTreeLayouter.SubtreeShape targetSubtreeShape = getSubtreeShape(childEdge.target());
                calcSlopedSourceEdgeLayout(rootLayout, targetSubtreeShape, childEdge, childBendValue, rootBendValue);
                subtreeShape.addEdgeSegments(graph, childEdge);
            }
        }
        //add parent Edge segments
        if (root.firstInEdge() != null) {
            // Only the first incoming edge is treated as the parent edge.
            EdgeLayout el = graph.getEdgeLayout(root.firstInEdge());
            calcParentConnector(graph, root, rootLayout, subtreeShape, root.firstInEdge(), el, parentLocation);
        }
        return subtreeShape;
    }

    /**
     * True for rows of children above or below the root. Every other value, including out-of-range
     * ones, is treated as vertical.
     */
    private boolean isHorizontal() {
        return childPlacement == CHILD_PLACEMENT_DOWNWARD || childPlacement == CHILD_PLACEMENT_UPWARD;
    }


    /**
     * Called only from the horizontal branch, so the LEFT and RIGHT cases are never reached from
     * this class.
     */
    private double verticalOffset(double defCenter, double minYValue, double maxYValue) {
        if (ROUTING_FORK == routingStyle) {
            return -defCenter;
        } else {
            switch (childPlacement) {
                case CHILD_PLACEMENT_UPWARD:
                    return -minYValue;
                case CHILD_PLACEMENT_DOWNWARD:
                    return -maxYValue;
                case CHILD_PLACEMENT_LEFT:
                case CHILD_PLACEMENT_RIGHT:
                    return -defCenter;
                default:
                    return -defCenter;
            }
        }
    }

    /**
     * Called only from the vertical branch, so the UPWARD and DOWNWARD cases are never reached
     * from this class.
     */
    private double horizontalOffset(double defCenter, double minXValue, double maxXValue) {
        if (ROUTING_FORK == routingStyle) {
            return -defCenter;
        } else {
            switch (childPlacement) {
                case CHILD_PLACEMENT_UPWARD:
                case CHILD_PLACEMENT_DOWNWARD:
                    return -defCenter;
                case CHILD_PLACEMENT_LEFT:
                    return -minXValue;
                case CHILD_PLACEMENT_RIGHT:
                    return -maxXValue;
                default:
                    return -defCenter;
            }
        }
    }


    protected void calcParentConnector(
        LayoutGraph graph,
        Node node,
        NodeLayout nodeLayout,
        GenericTreeLayouter.SubtreeShape subtreeShape,
        Edge parent,
        EdgeLayout parentLayout,
        byte parentLocation) {
        // the connector directions -2 (straight routing) and -1 get no target points
        if (parentLocation == -2 || parentLocation == -1) {
            return;
        }
        // A missing constraint is replaced by an ANY_SIDE one, so the side checks below never
        // see null.
        PortConstraint pc = PortConstraint.getTPC(graph, parent);
        if (pc == null) {
            pc = PortConstraint.create(PortConstraint.ANY_SIDE);
        }

        // Bends start half a distance and end a quarter of a distance away from the node. Example:
        // verticalDistance 40 gives 20 and 10.
        double eastXPos = nodeLayout.getX() + nodeLayout.getWidth();
        double maxYValue = nodeLayout.getY() + nodeLayout.getHeight();
        double vBendsStartDistance = verticalDistance * 0.5;
        double hBendsStartDistance = horizontalDistance * 0.5;
        double vBendsEndDistance = verticalDistance * 0.25;
        double hBendsEndDistance = horizontalDistance * 0.25;


        // Neither switch has a default branch. Unmatched combinations add no target points, but
        // updateConnectorShape still runs.
        switch (childPlacement) {
            case CHILD_PLACEMENT_DOWNWARD:
                switch (parentLocation) {
                    case CHILD_PLACEMENT_DOWNWARD:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(eastXPos + hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsEndDistance);
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        }
                        break;
                    case CHILD_PLACEMENT_LEFT:
                        if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsEndDistance);
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMinY() - vBendsStartDistance);
                        }
                        break;
                    case CHILD_PLACEMENT_UPWARD:
                    case CHILD_PLACEMENT_RIGHT:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(eastXPos + hBendsStartDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMinY() - vBendsStartDistance);
                        } else if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsEndDistance);
                        }
                        // A parent on the opposite side needs two further points that lead the
                        // edge past the subtree's min x around to its far side.
                        if (parentLocation == CHILD_PLACEMENT_UPWARD) {
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsStartDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsStartDistance, subtreeShape.getMaxY());
                        }
                        break;
                }
                break;
            case CHILD_PLACEMENT_LEFT:
                switch (parentLocation) {
                    case CHILD_PLACEMENT_DOWNWARD:
                    case CHILD_PLACEMENT_RIGHT:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(subtreeShape.getMaxX() + hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsStartDistance);
                            subtreeShape.addTargetPoint(subtreeShape.getMaxX() + hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsEndDistance, subtreeShape.getConnectorY());
                        }
                        if (parentLocation == CHILD_PLACEMENT_RIGHT) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMinY() - vBendsStartDistance);
                            subtreeShape.addTargetPoint(subtreeShape.getMinX(), subtreeShape.getMinY() - vBendsStartDistance);
                        }
                        break;
                    case CHILD_PLACEMENT_LEFT:
                        if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsStartDistance);
                        } else if (pc.isAtWest()) {
                            //bus left to fork at childLayout
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsEndDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                        }
                        break;
                    case CHILD_PLACEMENT_UPWARD:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(subtreeShape.getMaxX() + hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                            subtreeShape.addTargetPoint(subtreeShape.getMaxX() + hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsEndDistance, subtreeShape.getConnectorY());
                        }
                        break;
                }
                break;
            case CHILD_PLACEMENT_UPWARD:
                switch (parentLocation) {
                    case CHILD_PLACEMENT_DOWNWARD:
                    case CHILD_PLACEMENT_RIGHT:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(eastXPos + hBendsStartDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMaxY() + vBendsStartDistance);
                        } else if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsEndDistance);
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsStartDistance);
                        }
                        if (parentLocation == CHILD_PLACEMENT_DOWNWARD) {
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsStartDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsStartDistance, subtreeShape.getMinY());
                        }
                        break;
                    case CHILD_PLACEMENT_LEFT:
                        if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsEndDistance);
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMaxY() + vBendsStartDistance);
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMaxY() + vBendsStartDistance);
                        }
                        break;
                    case CHILD_PLACEMENT_UPWARD:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(eastXPos + hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsEndDistance);
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        }
                        break;
                }
                break;
            case CHILD_PLACEMENT_RIGHT:
                switch (parentLocation) {
                    case CHILD_PLACEMENT_DOWNWARD:
                    case CHILD_PLACEMENT_LEFT:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(eastXPos + hBendsEndDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsStartDistance);
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(nodeLayout.getX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        }
                        if (parentLocation == CHILD_PLACEMENT_LEFT) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), subtreeShape.getMinY() - vBendsStartDistance);
                            subtreeShape.addTargetPoint(subtreeShape.getMaxX(), subtreeShape.getMinY() - vBendsStartDistance);
                        }
                        break;
                    case CHILD_PLACEMENT_UPWARD:
                        if (pc.isAtEast()) {
                            subtreeShape.addTargetPoint(eastXPos + hBendsEndDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsStartDistance, subtreeShape.getConnectorY());
                        } else if (pc.isAtWest()) {
                            subtreeShape.addTargetPoint(subtreeShape.getMinX() - hBendsEndDistance, subtreeShape.getConnectorY());
                        }
                        break;
                    case CHILD_PLACEMENT_RIGHT:
                        if (pc.isAtNorth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                        } else if (pc.isAtSouth()) {
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), maxYValue + vBendsStartDistance);
                        } else if (pc.isAtEast()) {
                            //bus right to fork at childLayout
                            subtreeShape.addTargetPoint(eastXPos + hBendsEndDistance, subtreeShape.getConnectorY());
                            subtreeShape.addTargetPoint(subtreeShape.getConnectorX(), nodeLayout.getY() - vBendsStartDistance);
                        }
                        break;
                }
                break;
        }
        // Runs after all target points are added, so the connector shape reflects them.
        subtreeShape.updateConnectorShape();
    }

    /* implements edge layout */
    protected void calcTargetEdgeLayout(NodeLayout nodeLayout, GenericTreeLayouter.SubtreeShape subtreeShape, Edge edge) {
      // Only clears the bends; the source side sets the new ones.
      graph.getEdgeLayout(edge).clearPoints();
    }

    protected void calcSlopedSourceEdgeLayout(NodeLayout nodeLayout, GenericTreeLayouter.SubtreeShape subtreeShape, Edge edge, double childBendValue, double rootBendValue) {
        // For non-fork styles calcSourceEdgeLayout lays the edge out first. layoutEdgePoints below
        // then clears the points again, so this second call decides the result.
        if (routingStyle != ROUTING_FORK) {
            calcSourceEdgeLayout(nodeLayout, subtreeShape, edge);
        }
//    place bendpoints of childEdge (could be modified in calcParentConnector

        layoutEdgePoints(subtreeShape, edge, childBendValue, rootBendValue);
    }

    protected void calcSourceEdgeLayout(NodeLayout nodeLayout, GenericTreeLayouter.SubtreeShape subtreeShape, Edge edge) {
      layoutEdgePoints(subtreeShape, edge,0d, 0d);
    }

    private void layoutEdgePoints(GenericTreeLayouter.SubtreeShape subtreeShape, Edge edge, double childBendValue, double rootBendValue) {
        // Straight routing adds no bends, and the child's target points are not appended either.
        if (routingStyle == ROUTING_STRAIGHT) {
            return;
        }
        EdgeLayout el = graph.getEdgeLayout(edge);
        el.clearPoints();
        //reinit
        if (routingStyle == ROUTING_FORK) {
            // Fork routing: one bend under the source port and one above the child connector. The
            // two values give the ends of the sloped middle segment.
            YPoint srcPort = graph.getSourcePointAbs(edge);
            if (childPlacement == CHILD_PLACEMENT_UPWARD) {
                el.addPoint(srcPort.x, rootBendValue);
                el.addPoint(subtreeShape.getConnectorX(), childBendValue);
            } else if (childPlacement == CHILD_PLACEMENT_DOWNWARD) {
                el.addPoint(srcPort.x, rootBendValue);
                el.addPoint(subtreeShape.getConnectorX(), childBendValue);
            } else if (childPlacement == CHILD_PLACEMENT_LEFT) {
                el.addPoint(rootBendValue, srcPort.y);
                el.addPoint(childBendValue, subtreeShape.getConnectorY());
            } else {
                el.addPoint(rootBendValue, srcPort.y);
                el.addPoint(childBendValue, subtreeShape.getConnectorY());
            }
        }
        // Fork at root: a single bend at the source port's level, in line with the child
        // connector.
        if (routingStyle == ROUTING_FORK_AT_ROOT) {
            YPoint srcPort = graph.getSourcePointAbs(edge);
            if (childPlacement == CHILD_PLACEMENT_UPWARD) {
                el.addPoint(subtreeShape.getConnectorX(), srcPort.y);
            } else if (childPlacement == CHILD_PLACEMENT_DOWNWARD) {
                el.addPoint(subtreeShape.getConnectorX(), srcPort.y);
            } else if (childPlacement == CHILD_PLACEMENT_LEFT) {
                el.addPoint(srcPort.x, subtreeShape.getConnectorY());
            } else {
                el.addPoint(srcPort.x, subtreeShape.getConnectorY());
            }
        }
        // Target points already recorded on the child shape go last, nearest the target.
        subtreeShape.appendTargetPoints(el);
    }

    /**
     * Returns the direction where the children are placed.
     * @return the direction where the children are placed.
     */
    public byte getChildPlacement() {
        return childPlacement;
    }

    /**
     * Specifies the direction where the children of a root node are placed.
     * @param placement Specifies art of the placement
     */
    public void setChildPlacement(byte placement) {
        this.childPlacement = placement;
    }

    /**
     * Returns how subtrees with a common root are aligned.
     * @return how subtrees with a common root are aligned.
     */
    public byte getRootAlignment() {
        return rootAlignment;
    }

    /**
     * Specifies how subtrees with a common root are aligned.
     * @param rootAlignment How subtrees with a common root are aligned.
     */
    public void setRootAlignment(byte rootAlignment) {
        this.rootAlignment = rootAlignment;
    }

    /**
     * Returns the direction in which the edge to the given child connects,
     * or -2 for straight routing.
     * @param child a child of a root node
     * @return the connector direction for the child.
     */
    protected byte determineChildConnector(Node child) {
        // -2 is the value calcParentConnector checks for to skip target points.
        if (routingStyle == ROUTING_STRAIGHT) {
            return -2;
        }
        return childPlacement;
    }

    /**
     * Returns style how edges should be routed.
     * @return style how edges should be routed.
     */
    public byte getRoutingStyle() {
        return routingStyle;
    }

    /**
     * Specifies how edges should be routed.
     * @param routingStyle How edges should be routed.
     */
    public void setRoutingStyle(byte routingStyle) {
        this.routingStyle = routingStyle;
    }

    /**
     * Returns the distance in vertical direction
     * between the parent node and the placement of its children.
     * @return The vertical distance between a node and its children.
     */
    public double getVerticalDistance() {
        return verticalDistance;
    }

    /**
     * Specifies the distance in vertical direction
     * between the parent node and the placement of its children.
     * @param verticalDistance The vertical distance between a node and its children.
     */
    public void setVerticalDistance(double verticalDistance) {
        this.verticalDistance = verticalDistance;
    }

    /**
     * Returns the minimal length of a segment leaving the parent node
     * @return The minimal length of a segment leaving the parent node.
     */
    public double getMinFirstSegmentLength() {
        return this.minFirstSegmentLength;
    }

    /**
     * Specifies the minimal length of a segment leaving the parent node
     * @param minFirstSegmentLength The minimal length of a segment leaving the parent node.
     */
    public void setMinFirstSegmentLength(double minFirstSegmentLength) {
        this.minFirstSegmentLength = minFirstSegmentLength;
    }

    /**
     * Returns the minimal length of a segment leaving the child node
     * @return The minimal length of a segment leaving the child node.
     */
    public double getMinLastSegmentLength() {
        return this.minLastSegmentLength;
    }

    /**
     * Specifies the minimal length of a segment leaving the child node
     * @param minLastSegmentLength The minimal length of a segment leaving the child node.
     */
    public void setMinLastSegmentLength(double minLastSegmentLength) {
        this.minLastSegmentLength = minLastSegmentLength;
    }

    public double getMinSlope() {
        return this.minSlope;
    }

    public void setMinSlope(double minSlope) {
        this.minSlope = minSlope;
    }

    public double getMinSlopeHeight() {
        return this.minSlopeHeight;
    }

    public void setMinSlopeHeight(double minSlopeHeight) {
        this.minSlopeHeight = minSlopeHeight;
    }

    /**
     * Returns the distance in horizontal direction
     * between the parent node and the placement of its children.
     * @return The horizontal distance between a node and its children.
     */
    public double getHorizontalDistance() {
        return horizontalDistance;
    }

    /**
     * Specifies the distance in horizontal direction
     * between the parent node and the placement of its children.
     * @param horizontalDistance The horizontal distance between a node and its children.
     */
    public void setHorizontalDistance(double horizontalDistance) {
        this.horizontalDistance = horizontalDistance;
    }

    // ========================================================================
    // public Comparator methods
    // ========================================================================

    public Comparator createComparator() {
        // Rows of children are ordered by the x of the target centers, columns by y.
        if (isHorizontal()) {
            return xOrderComparator;
        } else {
            return yOrderComparator;
        }
    }

    /**
     * Implementation of the <code>FromSketchNodePlacer</code> interface.
     * Delivers a comparator that sorts the children according to their
     * position in the input graph depending on the child placement.
     *
     * @return A comparator that sorts the children according to their
     * position in the input graph.
     */
    public Comparator createFromSketchComparator() {
        return createComparator();
    }

    // ========================================================================
    // internal comparator classes
    // ========================================================================

    //a helper class
    static final class EdgeTargetComparator implements Comparator {
        /**
         * Compares edges by the center of their target nodes.
         */
        private final boolean vertical;
        private int direction = 1;

        public int getDirection() {
            return direction;
        }

        public void setDirection(int newDirection) {
            direction = newDirection;
        }

        EdgeTargetComparator(boolean vertical) {
            this.vertical = vertical;
        }

        public int compare(Object o1, Object o2) {
            int res;
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            // Expects edges of a LayoutGraph; any other graph fails the cast.
            LayoutGraph layoutGraph = (LayoutGraph) e1.getGraph();
            if (vertical) {
                res = Comparators.compare(layoutGraph.getCenterY(e1.target()), layoutGraph.getCenterY(e2.target()));
            } else {
                res = Comparators.compare(layoutGraph.getCenterX(e1.target()), layoutGraph.getCenterX(e2.target()));
            }
            // A direction of -1 reverses the order. The shared instances below keep 1, since
            // nothing here calls setDirection.
            return direction * res;
        }
    }

    /**
     * Shared by all placers, so any direction change would affect every one of them.
     */
    private static final Comparator yOrderComparator = new EdgeTargetComparator(true);
    private static final Comparator xOrderComparator = new EdgeTargetComparator(false);
}
