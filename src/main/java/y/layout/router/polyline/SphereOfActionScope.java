package y.layout.router.polyline;

import y.base.DataProvider;
import y.base.Edge;
import y.layout.LayoutGraph;
import y.util.DataProviderAdapter;

/**
 * If the router is configured to work in a special sphere of action
 * this scope will take care that the data providers needed for this configuration are installed. 
 */
class SphereOfActionScope {
	
	private LayoutGraph graph;
	private EdgeRouter router;
	
	private byte savedSphereOfAction;
	private DataProvider savedEdgesProvider;
	
	public SphereOfActionScope(LayoutGraph graph, EdgeRouter router) {
		this.graph = graph;
		this.router = router;		
	}

	/**
	 * Throws IllegalStateException when {@link EdgeRouter#ROUTE_SELECTED_EDGES} lacks a provider for
	 * the selected-edges key or {@link EdgeRouter#ROUTE_EDGES_AT_SELECTED_NODES} lacks one for the
	 * selected-nodes key. Other modes need none.
	 */
	public void verifyDataProviders() {
		if (router.getSphereOfAction() == EdgeRouter.ROUTE_SELECTED_EDGES) {
			Object dataProviderEdges = router.getSelectedEdgesDpKey();
			if (graph.getDataProvider(dataProviderEdges) == null) {
				throw new IllegalStateException("No DataProvider " + dataProviderEdges + " registered with graph!");
			}
		}
		else if (router.getSphereOfAction() == EdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
			Object dataProviderNodes = router.getSelectedNodesDpKey();
			if (graph.getDataProvider(dataProviderNodes) == null) {
				throw new IllegalStateException("No DataProvider " + dataProviderNodes + " registered with graph!");
			}
		}
	}

	public void installSelectionProviders() {
				
		// Saved before it is overwritten so restoreSelectionProviders can put it back.
		savedSphereOfAction = router.getSphereOfAction();
		
		// always work with edge selection
		router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
		
		Object dataProviderEdges = router.getSelectedEdgesDpKey();
		// May be null; in that case restore removes the key instead of re-adding a provider.
		savedEdgesProvider = graph.getDataProvider(dataProviderEdges);
		final DataProvider selectedNodesDP = graph.getDataProvider(router.getSelectedNodesDpKey());
		
		DataProviderAdapter edgeSelectionProvider = null;
		// ROUTE_ALL_EDGES marks every edge. ROUTE_EDGES_AT_SELECTED_NODES marks an edge when either
		// end node is selected, and marks every edge when no node provider exists.
		if (savedSphereOfAction == EdgeRouter.ROUTE_ALL_EDGES) {
			edgeSelectionProvider = new DataProviderAdapter() {
				public boolean getBool(Object dataHolder) {
					return true;
				}
			};
		}
		else if (savedSphereOfAction == EdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
			edgeSelectionProvider = new DataProviderAdapter() {
				public boolean getBool(Object dataHolder) {
					Edge edge = (Edge) dataHolder;
					if (selectedNodesDP == null) {
						return true;
					}
					return selectedNodesDP.getBool(edge.source()) || selectedNodesDP.getBool(edge.target());
				}
			};
		}
		
		// For any other saved mode, the existing edge provider is left untouched.
		if (edgeSelectionProvider != null) {
			router.setSphereOfAction(EdgeRouter.ROUTE_SELECTED_EDGES);
			graph.addDataProvider(dataProviderEdges, edgeSelectionProvider);
		}
	}

	/**
	 * Assumes installSelectionProviders ran first; otherwise the saved fields still hold 0 and
	 * null. ROUTE_SELECTED_EDGES changed nothing, so nothing is restored.
	 */
	public void restoreSelectionProviders() {
		if (savedSphereOfAction != EdgeRouter.ROUTE_SELECTED_EDGES)
		{
			Object dataProviderEdges = router.getSelectedEdgesDpKey();
			if (savedEdgesProvider != null) {
				graph.addDataProvider(dataProviderEdges, savedEdgesProvider);
			}
			else {
				graph.removeDataProvider(dataProviderEdges);
			}
			router.setSphereOfAction(savedSphereOfAction);
		}
	}
}
