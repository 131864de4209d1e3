package y.layout.router;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.layout.LayoutGraph;
import y.util.DataProviderAdapter;
import y.util.Maps;

/**
 * utility class encapsulating sphere-of-action helper methods.
 */
class EdgeSelectionHelper
{
  private LayoutGraph graph;
  private OrthogonalEdgeRouter router;
  private byte savedSphereOfAction;
  private DataProvider savedDataProvider;

  private EdgeMap selectedEdges;


  public EdgeSelectionHelper(LayoutGraph graph, OrthogonalEdgeRouter router)
  {
    this.graph = graph;
    this.router = router;
  }

  EdgeMap getSelectedEdges()
  {
    return selectedEdges;
  }

  /**
   * Checks whether DataProviders corresponding to current soa are present.
   */
  public void checkDataProvider()
  {
    // selected edges
    if (router.getSphereOfAction() == OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES) {
      Object key = router.getSelectedEdgesDpKey();
      DataProvider dp = graph.getDataProvider(key);
      if (dp == null) {
        throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
      }
    }
    // edges at selected nodes
    else if (router.getSphereOfAction() == OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
      Object key = router.getSelectedNodesDpKey();
      DataProvider dp = graph.getDataProvider(key);
      if (dp == null) {
        throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
      }
    }
  }

  /**
   * Installs the edge selection and then copies the selection state of all edges
   * from the graph's selected-edges DataProvider into the map <code>selectedEdges</code>,
   * which replaces that DataProvider on the graph.
   */
  public void captureSelectedEdges()
  {
    installEdgeSelection();

    Object key = router.getSelectedEdgesDpKey();
    DataProvider dp = graph.getDataProvider(key);

    if (dp != null) {
      // This runs after installEdgeSelection, so dp may be the adapter installed there. With
      // ROUTE_ALL_EDGES every edge is stored as selected. The result is a snapshot that does not
      // follow later changes to dp.
      selectedEdges = Maps.createHashedEdgeMap();

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        selectedEdges.setBool(ec.edge(), dp.getBool(ec.edge()));
      }

      graph.addDataProvider(key, selectedEdges);
    }
  }

  public void installEdgeSelection()
  {
    savedSphereOfAction = router.getSphereOfAction();
    // Whatever the earlier sphere was, the router now works only on selected edges. The earlier
    // value is kept for restoreSphereOfAction.
    router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);

    Object key = router.getSelectedEdgesDpKey();
    // The original provider is remembered so restoreSphereOfAction can put it back, or remove the
    // substitute if there was none.
    savedDataProvider = graph.getDataProvider(key);
    final DataProvider selectedNodesDP = graph.getDataProvider(router.getSelectedNodesDpKey());
    DataProviderAdapter dpa = null;

    // all edges
    if (savedSphereOfAction == OrthogonalEdgeRouter.ROUTE_ALL_EDGES) {
      dpa = new DataProviderAdapter()
      {
        public boolean getBool(Object dataHolder) {
          return true;
        }
      };
    // edges at selected nodes
    } else if (savedSphereOfAction == OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
      dpa = new DataProviderAdapter()
      {
        public boolean getBool(Object dataHolder) {
          Edge e = (Edge) dataHolder;
          // Without a node selection DataProvider, every edge counts as selected.
          if (selectedNodesDP == null) {
            return true;
          }
          return selectedNodesDP.getBool(e.source()) || selectedNodesDP.getBool(e.target());
        }
      };
    }

    // For an original sphere of ROUTE_SELECTED_EDGES, no adapter is made and the existing
    // selected-edges provider stays in place.
    if (dpa != null) {
      router.setSphereOfAction(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
      graph.addDataProvider(key, dpa);
    }
  }


  /**
   * Restores the sphere of action and the selected-edges DataProvider that were
   * replaced by {@link #installEdgeSelection()}, unless nothing was captured and
   * the original sphere of action already was the selected edges.
   */
  public void restoreSphereOfAction()
  {
    // In this case the sphere is still ROUTE_SELECTED_EDGES and the provider under the key was
    // never replaced, so there is nothing to put back.
    if (selectedEdges == null && savedSphereOfAction == OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES) {
      selectedEdges = null;
      return;
    }

    Object key = router.getSelectedEdgesDpKey();

    if (savedDataProvider != null) {
      graph.addDataProvider(key, savedDataProvider);
    } else {
      graph.removeDataProvider(key); //remove DataProvider which has been substituted
    }

    router.setSphereOfAction(savedSphereOfAction);
    selectedEdges = null;
  }
}
