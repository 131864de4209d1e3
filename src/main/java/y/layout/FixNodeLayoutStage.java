package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;

/**
 * Runs the core layout and then shifts the whole result so that a reference point of the fixed
 * nodes' bounding box ends up where it was before the layout.
 */
public class FixNodeLayoutStage extends AbstractLayoutStage {

  /** Data provider key that is used to look up which nodes should be fixed
   *  at their current position by this stage.
   */
  public static final Object FIXED_NODE_DPKEY =
      "y.layout.FixNodeLayoutStage.FIXED_NODE_DPKEY";
  
  public static final byte FIX_POINT_POLICY_CENTER = 1;
  public static final byte FIX_POINT_POLICY_UPPER_LEFT = 2;
  public static final byte FIX_POINT_POLICY_UPPER_RIGHT = 3;
  public static final byte FIX_POINT_POLICY_LOWER_RIGHT = 4;
  public static final byte FIX_POINT_POLICY_LOWER_LEFT = 5;

  private boolean includingEdges;
  private boolean includingLabels;
  private byte fixPointPolicy = FIX_POINT_POLICY_CENTER;

  /**
   * Creates a new instance of FixNodeLayoutStage.
   */
  public FixNodeLayoutStage() {
  }

  /**
   * Creates a new instance of FixNodeLayoutStage that uses the given core layout
   * @param coreLayout the core layout algorithm to be used for the stage
   */
  public FixNodeLayoutStage(final Layouter coreLayout) {
    super(coreLayout);
  }
  
  /**
   * Returns the one of FIX_POINT_POLICY_CENTER, FIX_POINT_POLICY_UPPER_LEFT, 
   * FIX_POINT_POLICY_UPPER_RIGHT, FIX_POINT_POLICY_LOWER_RIGHT, FIX_POINT_POLICY_LOWER_LEFT.
   * The policy is used by the stage to determine the common reference point of the graph elements
   * that should be fixed. 
   * The default value is FIX_POINT_POLICY_CENTER
   */
  public byte getFixPointPolicy() {
    return fixPointPolicy;
  }

  /**
   * This method sets the policy which is used by the stage to
   * determine the common reference point of the graph elements
   * that should be fixed.
   * The default is FIX_POINT_POLICY_CENTER.
   * @param fixPointPolicy one of FIX_POINT_POLICY_CENTER, FIX_POINT_POLICY_UPPER_LEFT, 
   * FIX_POINT_POLICY_UPPER_RIGHT, FIX_POINT_POLICY_LOWER_RIGHT, FIX_POINT_POLICY_LOWER_LEFT.  
   */
  public void setFixPointPolicy(byte fixPointPolicy) {
    // Any value outside the five policy constants is rejected here, leaving the current policy
    // unchanged.
    switch(fixPointPolicy) {
      case FIX_POINT_POLICY_CENTER:
      case FIX_POINT_POLICY_UPPER_LEFT:
      case FIX_POINT_POLICY_UPPER_RIGHT:
      case FIX_POINT_POLICY_LOWER_RIGHT:
      case FIX_POINT_POLICY_LOWER_LEFT:
        this.fixPointPolicy = fixPointPolicy;
        break;
      default:
        throw new IllegalArgumentException("Invalid policy: " + fixPointPolicy);
    }
  }

  /**
   * Returns whether edges are included to calculate the overall bounding box of the fixed node set.
   * Takes only edges into account the source and target of which are both in the fixed node set. 
   * The default is false.
   */
  public boolean isIncludingEdges() {
    return includingEdges;
  }

  /**
   * Sets the flag whether edges are included to calculate the overall bounding box of the fixed node set.
   * Edges only get included if both source and target are in the fixed node set.
   * The default is false.
   * @param includingEdges true if edges should be included, false otherwise
   */
  public void setIncludingEdges(final boolean includingEdges) {
    this.includingEdges = includingEdges;
  }

  /**
   * Returns whether the label boxes are included to calculate the overall bounding box of the fixed node set.
   * The default is false.
   */
  public boolean isIncludingLabels() {
    return includingLabels;
  }

  /**
   * Sets the flag whether label boxes are included to calculate the overall bounding box of the fixed node set.
   * The default is false.
   * @param includingLabels  true if labels should be included, false otherwise
   */
  public void setIncludingLabels(final boolean includingLabels) {
    this.includingLabels = includingLabels;
  }

  /**
   * This stage has no layout requirements of its own beyond those of the core layout.
   */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }
    
  public void doLayout(LayoutGraph graph) {
    // Without this provider no node counts as fixed, and the core layout result is left unmoved.
    final DataProvider fixedNodes = graph.getDataProvider(FIXED_NODE_DPKEY);
    if (fixedNodes == null) {
      doLayoutCore(graph);
    } else {
      final NodeList nodes = new NodeList();
      {
        final NodeCursor nc = graph.nodes();
        while (nc.ok()) {
          if (fixedNodes.getBool(nc.node())) {
            nodes.add(nc.node());
          }
          nc.next();
        }
      }

      // find location of fixed nodes in initial layout
      final YPoint fixLocation = calculateFixPoint(graph, nodes);
            
      // layout graph
      doLayoutCore(graph);

      // determine new location
      final YPoint finalLocation = calculateFixPoint(graph, nodes);
            
      // move subgraph to regain initially fixed position
      if (fixLocation != null && finalLocation != null) {
        // The whole graph is moved, not only the fixed nodes, so the layout computed by the core
        // keeps its shape. For example, a fix point at (100, 50) before and (300, 80) after moves
        // every node by (-200, -30).
        LayoutTool.moveSubgraph(graph, graph.nodes(), fixLocation.getX() - finalLocation.getX(),
            fixLocation.getY() - finalLocation.getY());
      }
    }
  }

  /**
   * Calculate the common reference location of the given set of nodes.
   * This location is used to ensure that the layout result fixes the location of given nodes
   * in respect to this point. 
   * @param graph the graph to be layouted
   * @param nodes fixed node set
   * @return reference point of fixed node set
   */
  protected YPoint calculateFixPoint(LayoutGraph graph, NodeList nodes) {
    return calculateFixPoint(calculateBounds(graph, nodes));
  }
    
  /**
   * Calculate the common reference point location from the given bounds box.
   * @param bounds bounding box of the fixed nodes
   * @return reference location
   */
  protected YPoint calculateFixPoint(Rectangle2D bounds) {
    // A negative width or height marks an empty fixed set. A single point with zero width and
    // height is still a valid bounds box.
    if (bounds == null || bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      return null;
    }

    byte fixPointPolicy = getFixPointPolicy();
    switch(fixPointPolicy) {
      case FIX_POINT_POLICY_CENTER:
        return new YPoint(bounds.getCenterX(), bounds.getCenterY());
      case FIX_POINT_POLICY_UPPER_LEFT:
        return new YPoint(bounds.getX(), bounds.getY());
      case FIX_POINT_POLICY_UPPER_RIGHT:
        return new YPoint(bounds.getX()+bounds.getWidth(), bounds.getY());
      case FIX_POINT_POLICY_LOWER_RIGHT:
        return new YPoint(bounds.getX()+bounds.getWidth(), bounds.getY()+bounds.getHeight());
      case FIX_POINT_POLICY_LOWER_LEFT:
        return new YPoint(bounds.getX(), bounds.getY()+bounds.getHeight());
      default: 
        // The setter rejects other values, so this is reached only if getFixPointPolicy is
        // overridden to return one.
        throw new IllegalArgumentException("Invalid policy: " + fixPointPolicy);
    }
  }

  /**
   * Calculates the bounding box of the given node set.
   * @param graph the graph to be layouted
   * @param nodes the fixed node set
   * @return bounding box of the fixed nodes, -1 on width and height if the set is empty
   */
  protected Rectangle2D calculateBounds(LayoutGraph graph, NodeList nodes) {
    if (nodes.isEmpty()) {
      // The negative size is the empty marker that calculateFixPoint turns into null.
      return new Rectangle2D.Double(0, 0, -1, -1); //empty rect
    } else {
      EdgeList edges = new EdgeList();
      if (isIncludingEdges()) {
        // Copied into a set so that the source and target checks below are hash lookups.
        HashSet nodeSet = new HashSet(nodes);
        HashSet edgeSet = new HashSet();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
          Edge currEdge = ec.edge();
          // An edge the cursor yields more than once is added to the list only once.
          if (edgeSet.add(currEdge)) {
            //if source and target are both in the node set, take the edge into account
            if (nodeSet.contains(currEdge.source()) && 
                nodeSet.contains(currEdge.target()))
            {
              edges.add(currEdge);
            }
          }
          ec.next();
        }
      }
      return LayoutTool.getBoundingBox(graph, nodes.nodes(), edges.edges(), isIncludingLabels());
    }
  }

}
