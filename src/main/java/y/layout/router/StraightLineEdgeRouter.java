package y.layout.router;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.Filter;

/**
 * Runs the core layouter first, then replaces each accepted edge's path with a straight line and
 * places its ports according to any port constraints.
 */
public class StraightLineEdgeRouter extends AbstractLayoutStage
{
  /**
   * These are the only values setSphereOfAction accepts.
   */
  public static final byte ROUTE_ALL_EDGES=0;
  public static final byte ROUTE_SELECTED_EDGES=2;
  public static final byte ROUTE_EDGES_AT_SELECTED_NODES=4;
  private byte sphereOfAction;

  private Object selectedEdgesDpKey;
  private Object selectedNodesDpKey;

  /**
   * Creates a new instance of StraightLineEdgeRouter.
   * @param coreLayouter the core layouter
   */
  public StraightLineEdgeRouter(Layouter coreLayouter)
  {
    super(coreLayouter);
    sphereOfAction = ROUTE_ALL_EDGES;
    selectedEdgesDpKey = Layouter.SELECTED_EDGES;
    selectedNodesDpKey = Layouter.SELECTED_NODES;
  }

  /**
   * Creates a new instance of StraightLineEdgeRouter.
   */
  public StraightLineEdgeRouter()
  {
    this(null);
  }

  /**
   * Gets the current sphere of action for this layout stage,
   * that is the set of edges that will be affected by the
   * layout algorithm.
   */
  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  /**
   * Sets the current sphere of action for this layout stage,
   * that is the set of edges that will be affected by the
   * layout algorithm. Allowed values are either {@link #ROUTE_ALL_EDGES},
   * {@link #ROUTE_SELECTED_EDGES} or {@link #ROUTE_EDGES_AT_SELECTED_NODES},
   * the default is {@link #ROUTE_ALL_EDGES}.
   */
  public void setSphereOfAction(byte sphereOfAction)
  {
    switch (sphereOfAction) {
      case ROUTE_ALL_EDGES:
      case ROUTE_SELECTED_EDGES:
      case ROUTE_EDGES_AT_SELECTED_NODES:
        this.sphereOfAction = sphereOfAction;
        return;
      default:
        throw new IllegalArgumentException(
            "Argument '" + sphereOfAction + "' not allowed."
        );
    }
  }

  /**
   * Returns the DataProvider key that provides node selection information, that is all
   * nodes for which the DataProvider returns true for a <code>getBool(Object)</code> call
   * will be handled as selected nodes.
   * @see #setSelectedNodesDpKey(Object)
   * @see #setSphereOfAction(byte)
   */
  public Object getSelectedNodesDpKey()
  {
    return selectedNodesDpKey;
  }

  /**
   * Sets the DataProvider key that provides node selection information, that is all
   * nodes for which the DataProvider returns true for a <code>getBool(Object)</code> call
   * will be handled as selected nodes.
   * @throws IllegalArgumentException when the given key <code>o</code> is null
   * @see #getSelectedNodesDpKey()
   * @see #setSphereOfAction(byte)
   */
  public void setSelectedNodesDpKey(Object o)
  {
    if (o == null) {
      throw new IllegalArgumentException("null");
    }
    this.selectedNodesDpKey = o;
  }

  /**
   * Returns the DataProvider key that provides edge selection information, that is all
   * edges for which the DataProvider returns true for a <code>getBool(Object)</code> call
   * will be handled as selected edges.
   * @see #setSelectedEdgesDpKey(Object)
   * @see #setSphereOfAction(byte)
   */
  public Object getSelectedEdgesDpKey()
  {
    return selectedEdgesDpKey;
  }

  /**
   * Sets the DataProvider key that provides edge selection information, that is all
   * edges for which the DataProvider returns true for a <code>getBool(Object)</code> call
   * will be handled as selected edges.
   * @throws IllegalArgumentException when the given key <code>o</code> is null
   * @see #getSelectedEdgesDpKey()
   * @see #setSphereOfAction(byte)
   */
  public void setSelectedEdgesDpKey(Object o)
  {
    if (o == null) {
      throw new IllegalArgumentException("null");
    }
    this.selectedEdgesDpKey = o;
  }

  /**
   * Checks whether the core layouter can handle the given LayoutGraph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Draws all edges as straight line segments.
   *
   * This method is called by graph after
   * core's <em>doLayout()</em> has been executed.
   */
  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);

    // A graph without edges needs no routing after the core layout.
    if (graph.edgeCount() > 0) {
      final Filter edgeFilter = this.createFilter(graph);
      // A null filter means the DataProvider for the chosen selection is missing. No edge is
      // rerouted, but the core layout has already been applied.
      if (edgeFilter == null) {
        return;
      }

      final YPoint zeroPoint = YPoint.ORIGIN;
      final DataProvider sourceConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      final DataProvider targetConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (edgeFilter.accept(e)) {
          LayoutTool.resetPath(graph, e, false);
          // A missing DataProvider, or an entry that is not a PortConstraint, is treated as having
          // no constraint.
          Object constraint = sourceConstraints == null ? null : sourceConstraints.get(e);
          if (constraint instanceof PortConstraint) {
            PortConstraint portConstraint = (PortConstraint) constraint;
            // strong constraints keep their port
            if (!portConstraint.isStrong()) {
              // A weak constraint moves the port to the middle of the requested side.
              graph.setSourcePointRel(e, computePortPoint(portConstraint, graph.getNodeLayout(e.source())));
            }
          } else {
            // Without a constraint the port is set to the node center.
            graph.setSourcePointRel(e, zeroPoint);
          }

          constraint = targetConstraints == null ? null : targetConstraints.get(e);
          if (constraint instanceof PortConstraint) {
            PortConstraint portConstraint = (PortConstraint) constraint;
            // strong constraints keep their port
            if (!portConstraint.isStrong()) {
              graph.setTargetPointRel(e, computePortPoint(portConstraint, graph.getNodeLayout(e.target())));
            }
          } else {
            graph.setTargetPointRel(e, zeroPoint);
          }
        }
      }
    }
  }

  /**
   * Creates a filter for edges that should be routed.
   * @param graph the graph
   * @return the necessary filter or null if the filter needs to exclude all elements
   */
  private Filter createFilter(LayoutGraph graph)
  {
    // The default branch also covers any value besides the three constants, treating it as routing
    // all edges.
    switch (this.getSphereOfAction()) {
      case ROUTE_SELECTED_EDGES: {
        DataProvider selectedEdgesDp = graph.getDataProvider(getSelectedEdgesDpKey());
        if (selectedEdgesDp == null) {
          return null;
        }
        return new SelectedEdgesFilter(selectedEdgesDp);
      }
      case ROUTE_EDGES_AT_SELECTED_NODES: {
        DataProvider selectedNodesDp = graph.getDataProvider(getSelectedNodesDpKey());
        if (selectedNodesDp == null) {
          return null;
        }
        return new SelectedNodesFilter(selectedNodesDp);
      }
      case ROUTE_ALL_EDGES:
      default: {
        return new AcceptAllFilter();
      }
    }
  }

  /**
   * Helper method to translate a port constraint to a coordinate
   * relative to the node center based on the node's size.
   */
  private static YPoint computePortPoint(PortConstraint portConstraint, NodeLayout nodeLayout)
  {
    // Coordinates are relative to the node center, and negative y is the top. For a 40 x 20 node,
    // right gives (20, 0), top (0, -10), left (-20, 0) and bottom (0, 10). Any other side value
    // yields the center.
    double x = nodeLayout.getWidth() * 0.5d;
    double y = nodeLayout.getHeight() * 0.5d;
    switch (portConstraint.getSide()) {
      case PortConstraint.EAST: // right side
        return new YPoint(x, 0.0d);
      case PortConstraint.NORTH: // top side
        return new YPoint(0.0d, -y);
      case PortConstraint.WEST: // left side
        return new YPoint(-x, 0.0d);
      case PortConstraint.SOUTH: // bottom side
        return new YPoint(0.0d, y);
    }
    return YPoint.ORIGIN;
  }

  /**
   * Filter implementation that considers all edges.
   */
  private static class AcceptAllFilter implements Filter
  {
    public boolean accept(Object o)
    {
      return true;
    }
  }

  /**
   * Filter implementation that considers edges that have an entry
   * in a given DataProvider that evaluates to true.
   */
  private static class SelectedEdgesFilter implements Filter
  {
    private final DataProvider dataProvider;

    SelectedEdgesFilter(DataProvider dataProvider)
    {
      this.dataProvider = dataProvider;
    }

    public boolean accept(Object o)
    {
      return this.dataProvider.getBool(o);
    }
  }

  /**
   * Filter implementation that considers edges incident to nodes that have an entry
   * in a given DataProvider that evaluates to true.
   */
  private static class SelectedNodesFilter implements Filter
  {
    private final DataProvider dataProvider;

    SelectedNodesFilter(DataProvider dataProvider)
    {
      this.dataProvider = dataProvider;
    }

    public boolean accept(Object o)
    {
      Edge e = (Edge) o;
      // An edge is accepted when at least one of its end nodes is selected.
      return this.dataProvider.getBool(e.source()) || this.dataProvider.getBool(e.target());
    }
  }
}
