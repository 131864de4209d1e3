/*
 * Runs a core layouter and then reroutes a chosen set of edges orthogonally by handing them to the
 * polyline EdgeRouter. The sphere of action and the two selection keys only decide which edges get
 * routed. doLayout uses an EdgeSelectionHelper to turn every sphere into a selection under the
 * selected-edges key, so the EdgeRouter itself is always run on selected edges. One minimum
 * distance serves both between nodes and edges and between edges. The helper's check and capture
 * run after the core layout and before routing, and its restore runs even if routing throws.
 */
package y.layout.router;

import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.router.polyline.EdgeLayoutDescriptor;
import y.layout.router.polyline.EdgeRouter;

/**
 * Runs the core layouter first, then routes the edges in its sphere of action orthogonally
 * around the nodes, keeping the minimum distance to nodes and to other edges.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage
{
  /**
   * These are the only values setSphereOfAction accepts.
   */
  public static final byte ROUTE_ALL_EDGES = 0;
  public static final byte ROUTE_SELECTED_EDGES = 2;
  public static final byte ROUTE_EDGES_AT_SELECTED_NODES = 4;

  /**
   * Defaults to routing every edge. Only 0, 2 and 4 are ever stored, because setSphereOfAction
   * rejects any other value.
   */
  private byte sphereOfAction = ROUTE_ALL_EDGES;
  private Object selectedEdgesDpKey = Layouter.SELECTED_EDGES;
  private Object selectedNodesDpKey = Layouter.SELECTED_NODES;
  /**
   * Defaults to 4, and doLayout passes it as both the node-to-edge and the edge-to-edge distance.
   * Its setter does no range check.
   */
  private int minimumDistance = 4;

  /**
   * Creates a new instance of OrthogonalEdgeRouter.
   */
  public OrthogonalEdgeRouter()
  {
    this(null);
  }

  /**
   * Creates a new instance of OrthogonalEdgeRouter.
   * @param coreLayouter the core layouter
   */
  public OrthogonalEdgeRouter(Layouter coreLayouter)
  {
    super(coreLayouter);
  }

  /**
   * Gets the set of edges that will be routed.
   */
  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  /**
   * Sets the set of edges that will be routed: {@link #ROUTE_ALL_EDGES},
   * {@link #ROUTE_SELECTED_EDGES} or {@link #ROUTE_EDGES_AT_SELECTED_NODES}.
   */
  public void setSphereOfAction(byte sphereOfAction)
  {
    // A rejected value such as 1 throws before the field changes, so the previous sphere stays in
    // effect.
    if (sphereOfAction != ROUTE_ALL_EDGES && sphereOfAction != ROUTE_SELECTED_EDGES
        && sphereOfAction != ROUTE_EDGES_AT_SELECTED_NODES) {
      throw new IllegalArgumentException("Argument '" + sphereOfAction + "' not allowed.");
    }
    this.sphereOfAction = sphereOfAction;
  }

  public Object getSelectedEdgesDpKey()
  {
    return selectedEdgesDpKey;
  }

  public void setSelectedEdgesDpKey(Object selectedEdgesDpKey)
  {
    this.selectedEdgesDpKey = selectedEdgesDpKey;
  }

  public Object getSelectedNodesDpKey()
  {
    return selectedNodesDpKey;
  }

  public void setSelectedNodesDpKey(Object selectedNodesDpKey)
  {
    this.selectedNodesDpKey = selectedNodesDpKey;
  }

  /**
   * The distance the routed edges keep from nodes and from each other.
   */
  public int getMinimumDistance()
  {
    return minimumDistance;
  }

  public void setMinimumDistance(int minimumDistance)
  {
    this.minimumDistance = minimumDistance;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Runs the core layouter, then routes the edges of the sphere of action.
   * @throws IllegalStateException when the selection DataProvider of the sphere of action is missing
   */
  public void doLayout(LayoutGraph graph)
  {
    // The core runs first so that edges are routed around the node positions it leaves.
    doLayoutCore(graph);
    EdgeSelectionHelper helper = new EdgeSelectionHelper(graph, this);
    helper.checkDataProvider();
    helper.captureSelectedEdges();
    try {
      // the helper has put the selection of every sphere under the selected edges key
      EdgeRouter router = new EdgeRouter();
      router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
      // The router reads the selection from the key configured on this stage, which defaults to
      // Layouter.SELECTED_EDGES.
      router.setSelectedEdgesDpKey(getSelectedEdgesDpKey());
      router.setMinimalNodeToEdgeDistance(minimumDistance);
      EdgeLayoutDescriptor descriptor = new EdgeLayoutDescriptor();
      descriptor.setMinimalEdgeToEdgeDistance(minimumDistance);
      router.setDefaultEdgeLayoutDescriptor(descriptor);
      router.doLayout(graph);
    } finally {
      helper.restoreSphereOfAction();
    }
  }
}
