package y.layout.tree;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

/**
 * A default implementation of a {@link PortAssignment}.
 * This implementation allows to specify different
 * strategies for placing source and target ports of edges at nodes.
 */
public class DefaultPortAssignment implements PortAssignment {
  /**
   * Flag indicating that the instance should not calculate source or target ports for edges.
   */
  public static final byte MODE_NONE = 0;

  /**
   * Flag indicating that the instance should try to take source and target ports
   * of edges from there respective {@link y.layout.PortConstraint PortConstraints}
   * Instances of PortConstraint may be placed on
   * {@link y.layout.PortConstraintKeys#SOURCE_PORT_CONSTRAINT_KEY Edges by this key}.
   * <p>
   * If such constraints are present and {@link PortConstraint#isStrong() strong} then
   * the ports are left unchanged.
   * Otherwise, a constraint with a specific side places the port at the center of that side
   * of the node.
   * </p>
   * <p>
   * If constraints are not present or allow any side, the port is placed at the center of the node.
   * </p>
   */
  public static final byte MODE_PORT_CONSTRAINTS = 1;

  /**
   * Flag indicating that the instance should assign all edges ports at the upper border
   * of the root evenly distributed.
   */
  public static final byte MODE_PORT_DISTRIBUTED_NORTH = 2;

  /**
   * Flag indicating that the instance should assign all edges ports at the lower border
   * of the root evenly distributed.
   */
  public static final byte MODE_PORT_DISTRIBUTED_SOUTH = 3;

  /**
   * Flag indicating that the instance should assign all edges ports at the right border
   * of the root evenly distributed.
   */
  public static final byte MODE_PORT_DISTRIBUTED_EAST = 4;

  /**
   * Flag indicating that the instance should assign all edges ports at the left border
   * of the root evenly distributed.
   */
  public static final byte MODE_PORT_DISTRIBUTED_WEST = 5;


  // The applied mode.
  private byte mode;

  // This field specifies the percentage of the side length 'reserved' at the ends of the side.
  // E.g., a 1.0 will not allow ports at the corners of nodes whereas a 0.0 will allow ports directly
  // located at the corners.
  private double borderGapToPortGapRatio;
  /**
   * When true, each distributed port offset is negated, which mirrors the port order about the
   * center of the side.
   */
  private boolean reversedPortOrder;

  /**
   * Creates a new instance of this class with
   * {@link DefaultPortAssignment#MODE_NONE}.
   */
  public DefaultPortAssignment() {
    // The default ratio of 0.5 makes the gap at each end of the side half as wide as the gap
    // between neighbouring ports.
    this(MODE_NONE, 0.5);
  }
  /**
   * Creates a new instance of this class with the given mode.
   */
  public DefaultPortAssignment(byte mode) {
    this(mode, 0.5);
  }
  /**
   * Creates a new instance of this class with the given mode and port to border gap ratio.
   */
  public DefaultPortAssignment(byte mode, double borderGapToPortGapRatio) {
    this.mode = mode;
    this.borderGapToPortGapRatio = borderGapToPortGapRatio;
    this.reversedPortOrder = false;
  }

  // interface PortAssignment

  public void assignPorts(LayoutGraph graph, Node root) {
    // Only the first incoming edge gets a target port; any further in-edges of the root are left
    // untouched.
    if (root.firstInEdge() != null){
      assignParentEdgeTargetPort(graph, root, root.firstInEdge());
    }

    int i = 0;
    // The index is the position of the edge in the root's out-edge list and selects the port slot
    // on the side.
    for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge(), i++) {
      assignChildEdgeSourcePort(graph, root, edge, i);
    }
  }

  /**
   * Callback method for subclasses to change target port assignments of the parent edge.
   * By default, this implementation uses {@link y.layout.PortConstraint#getTPC(y.layout.LayoutGraph,y.base.Edge) constraints}
   * for positioning the targets of parent edges.
   */
  protected void assignParentEdgeTargetPort(LayoutGraph graph, Node root, Edge parentEdge) {
    EdgeLayout el = graph.getEdgeLayout(parentEdge);
    // MODE_NONE, any unknown value and all the distributed modes put the parent edge's target port
    // at the node center. Only MODE_PORT_CONSTRAINTS goes on past this switch.
    switch (mode) {
      case MODE_NONE:
      default: {
        el.setTargetPoint(YPoint.ORIGIN);
        return;
      }
      // Falls out of the switch into the constraint handling below.
      case MODE_PORT_CONSTRAINTS:
        //will deal with constraints
    }

    //subclasses may (re)position target ports at the root
    PortConstraint constraint = getTargetPortConstraint(graph, parentEdge);
    // A strong constraint keeps whatever target point the edge already has.
    if (constraint != null && constraint.isStrong()){
      //constraint takes care of it
      return;
    } else if (constraint == null || constraint.isAtAnySide()){
      el.setTargetPoint(YPoint.ORIGIN);
      return;
    } else {
      NodeLayout nl = graph.getNodeLayout(root);
      // Points are relative to the node center, with negative y pointing north, so north is (0,
      // -h/2).
      if (constraint.isAtNorth()) {
        el.setTargetPoint(new YPoint(0, -nl.getHeight() * 0.5));
        return;
      }
      if (constraint.isAtEast()) {
        el.setTargetPoint(new YPoint(nl.getWidth() * 0.5, 0));
        return;
      }
      if (constraint.isAtSouth()) {
        el.setTargetPoint(new YPoint(0, nl.getHeight() * 0.5));
        return;
      }
        // The constraint is not any-side, north, east or south here, so west remains.
        el.setTargetPoint(new YPoint(-nl.getWidth() * 0.5, 0));
    }
  }

  /**
   * Callback method for subclasses to change source port assignments of edges to children.
   */
  protected void assignChildEdgeSourcePort(LayoutGraph graph, Node root, Edge childEdge, int index) {
    EdgeLayout el = graph.getEdgeLayout(childEdge);
    NodeLayout rl = graph.getNodeLayout(root);
    double w = rl.getWidth();
    double h = rl.getHeight();
    int childrenCount = root.outDegree();
    // Multiplies the whole offset from the center, so reversing flips the slots to the opposite
    // half of the side instead of renumbering them.
    int orderSignum = reversedPortOrder ? -1 : 1;

    double fraction;
    // A mode value outside the listed constants matches no case and leaves the source point
    // unchanged.
    switch (mode) {
      case MODE_NONE: {
        el.setSourcePoint(YPoint.ORIGIN);
        return;
      }
      case MODE_PORT_CONSTRAINTS: {
        PortConstraint constraint = getSourcePortConstraint(graph, childEdge, index);
        // A strong constraint keeps the existing source point.
        if (constraint != null && constraint.isStrong()){
          //nothing to do here...
          return;
        }
        if (constraint == null || constraint.isAtAnySide()){
          el.setSourcePoint(YPoint.ORIGIN);
          return;
        }

        //subclasses (re)position source ports at the root
        if (constraint.isAtNorth()){
          el.setSourcePoint(new YPoint(0, -rl.getHeight() * 0.5));
          return;
        }
        if (constraint.isAtEast()){
          el.setSourcePoint(new YPoint(rl.getWidth() * 0.5, 0));
          return;
        }
        if (constraint.isAtSouth()){
          el.setSourcePoint(new YPoint(0, rl.getHeight() * 0.5));
          return;
        }
        el.setSourcePoint(new YPoint(-rl.getWidth() * 0.5, 0));
        return;
      }
      case MODE_PORT_DISTRIBUTED_NORTH:
        fraction = getPortBorderGap(w, childrenCount);
        double deltaX = getPortDistanceDelta(w, childrenCount, fraction);
        // Example with w=100, three children and ratio 0.5: border gap 16.67 and delta 33.33 give
        // x offsets of -33.33, 0 and 33.33. With a single child the gap is w/2 and the delta is 0,
        // so the port sits at the center.
        el.setSourcePoint(new YPoint(orderSignum * (fraction + (deltaX * index) - w * 0.5),
                -h * 0.5));
        return;
      case MODE_PORT_DISTRIBUTED_SOUTH:
        fraction = getPortBorderGap(w, childrenCount);
        deltaX = getPortDistanceDelta(w, childrenCount, fraction);
        el.setSourcePoint(new YPoint(orderSignum * (fraction + (deltaX * index) - w * 0.5),
                h * 0.5));
        return;
      case MODE_PORT_DISTRIBUTED_EAST:
        fraction = getPortBorderGap(h, childrenCount);
        double deltaY = getPortDistanceDelta(h, childrenCount, fraction);
        el.setSourcePoint(new YPoint(w * 0.5,
                orderSignum * (fraction + (deltaY * index) - h * 0.5)));
        return;
      case MODE_PORT_DISTRIBUTED_WEST:
        fraction = getPortBorderGap(h, childrenCount);
        deltaY = getPortDistanceDelta(h, childrenCount, fraction);
        el.setSourcePoint(new YPoint(-w * 0.5,
                orderSignum * (fraction + (deltaY * index) - h * 0.5)));
        return;
    }
  }

  /**
   * Gets the length of the gaps between the ends of a side of a node and the outermost port locations,
   * dependent on the border gap to port gap ratio.
   * @param sideLength the length of the current side
   * @param childrenCount the number of ports to distribute on the side
   * @return the gaps length
   */
  protected double getPortBorderGap(double sideLength, int childrenCount) {
    // With zero or one port the only slot is the middle of the side.
    if (childrenCount <= 1){
      return 0.5 * sideLength;
    }

    // The side holds (childrenCount - 1) port gaps plus two border gaps, each ratio times a port
    // gap. Example: 100 / (2 + 1) = 33.33 per port gap, and 0.5 times that is 16.67.
    return borderGapToPortGapRatio * (sideLength / (childrenCount - 1 + 2 * borderGapToPortGapRatio));
  }

  /**
   * Gets the distance value for calculating the gaps between possible port location on a side.
   * @param sideLength the length of the current side
   * @param childrenCount the number of ports to distribute on the side
   * @param borderGapLength the gaps length
   * @return the distance value
   */
  protected double getPortDistanceDelta(double sideLength, int childrenCount, double borderGapLength) {
    if (childrenCount <= 1){
      return 0.0;
    }
    
    // This is the port gap. With ratio 0 the border gap is 0, so the outermost ports land on the
    // corners.
    return (sideLength - (2 * borderGapLength)) / (childrenCount - 1);
  }

  /**
   * Callback for subclasses that are designed to work with
   * {@link #MODE_PORT_CONSTRAINTS}.
   * This implementation queries the constraint from the graph.
   * @see y.layout.PortConstraint
   */
  protected PortConstraint getSourcePortConstraint(LayoutGraph graph, Edge childEdge, int index){
    // The index is passed on for subclasses; this implementation ignores it.
    return PortConstraint.getSPC(graph, childEdge);
  }

  /**
   * Callback for subclasses that are designed to work with
   * {@link #MODE_PORT_CONSTRAINTS}.
   * This implementation queries the constraint from the graph.
   * @see y.layout.PortConstraint
   */
  protected PortConstraint getTargetPortConstraint(LayoutGraph graph, Edge parentEdge){
    return PortConstraint.getTPC(graph, parentEdge);
  }

  /**
   * Gets the port assignment mode.
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Sets the mode for port assignments.
   */
  public void setMode(byte mode) {
    this.mode = mode;
  }

  /**
   * Returns the scale factor to control the gap between the port assignments with distributed ports.
   * @see #setBorderGapToPortGapRatio(double)  
   */
  public double getBorderGapToPortGapRatio() {
    return borderGapToPortGapRatio;
  }

  /**
   * Sets the scale factor to control the gap between the port assignments with distributed ports.
   * A value of '0.0' places the outermost ports at the corners of a node.
   */
  public void setBorderGapToPortGapRatio(double borderGapToPortGapRatio) {
    this.borderGapToPortGapRatio = borderGapToPortGapRatio;
  }

  /**
   * Returns whether or not the order of possible port locations is reversed.
   * E.g. in the case of ascending order, the most left located port in horizontal alignment
   * gets the lowest index.
   */
  public boolean isReversedPortOrder() {
    return reversedPortOrder;
  }

  /**
   * Sets whether or not the port order should be changed.
   * @see #isReversedPortOrder()
   */
  public void setReversedPortOrder(boolean reversedPortOrder) {
    this.reversedPortOrder = reversedPortOrder;
  }
}
