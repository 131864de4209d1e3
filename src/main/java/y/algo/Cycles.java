package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.Maps;
import y.util.pq.BHeapDoubleNodePQ;

public class Cycles {

	/**
	 * Finds cycle edges.
	 * The heuristic is based on finding the node with the smallest
	 * adjacent edge weight and removing this node.
	 * @param g the graph
	 * @param cycleEdges an EdgeMap that will mark the found cycle edges with true
	 */
	public static void findCycleEdges(Graph g, EdgeMap cycleEdges) {
		findCycleEdges(g, cycleEdges, DataProviders.createConstantDataProvider(new Double(1)));
	}

	/**
	 * Finds cycle edges.
	 * The heuristic is based on finding the node with the smallest
	 * adjacent edge weight and removing this node.
	 * @param g the graph
	 * @param cycleEdges an EdgeMap that will mark the found cycle edges with true
	 * @param weight a DataProvider holding the edge weights
	 */
	public static void findCycleEdges(Graph g, EdgeMap cycleEdges, DataProvider weight) {
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			cycleEdges.setBool(ec.edge(), false);
		boolean visited[] = new boolean[g.E()];
		double[] in = new double[g.N()];
		double[] out = new double[g.N()];
		BHeapDoubleNodePQ pq = new BHeapDoubleNodePQ(g);
		Node nv = null;
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			double i = 0, o = 0;
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
				o += weight.getDouble(e);
			for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
				i += weight.getDouble(e);
			// The priority is the cheaper side to cut; with the default weights it is an edge
			// count.
			pq.add(v, Math.min(i, o));
			in[v.index()] = i;
			out[v.index()] = o;
		}
		// nv holds the node just taken from the queue, so each pass either removes the minimum or
		// processes that node.
		while (nv != null || !pq.isEmpty()) {
			if (nv == null) {
				nv = pq.removeMin();
				continue;
			}
			Node v = nv;
			nv = null;
			int vi = v.index();
			// Ties and larger in-weight mark the out-edges, the cheaper side; with unit weights,
			// in 3 and out 1 marks one edge. Every edge of v is then flagged visited and its
			// weight taken off the other end's sums, as if v were deleted.
			if (in[vi] >= out[vi]) {
				// the outgoing edges of v become cycle edges
				for (Edge e = v.firstOutEdge(); e != null; e = e
						.nextOutEdge())
					if (!visited[e.index()]) {
						Node w = e.target();
						int wi = w.index();
						in[wi] -= weight.getDouble(e);
						cycleEdges.setBool(e, true);
						pq.changePriority(w, Math.min(in[wi], out[wi]));
						visited[e.index()] = true;
					}
				for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
					if (!visited[e.index()]) {
						Node w = e.source();
						int wi = w.index();
						out[wi] -= weight.getDouble(e);
						pq.changePriority(w, Math.min(in[wi], out[wi]));
						visited[e.index()] = true;
					}
			} else {
				// the incoming edges of v become cycle edges
				for (Edge e = v.firstOutEdge(); e != null; e = e
						.nextOutEdge())
					if (!visited[e.index()]) {
						Node w = e.target();
						int wi = w.index();
						in[wi] -= weight.getDouble(e);
						pq.changePriority(w, Math.min(in[wi], out[wi]));
						visited[e.index()] = true;
					}
				for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
					if (!visited[e.index()]) {
						Node w = e.source();
						int wi = w.index();
						out[wi] -= weight.getDouble(e);
						cycleEdges.setBool(e, true);
						pq.changePriority(w, Math.min(in[wi], out[wi]));
						visited[e.index()] = true;
					}
			}
		}
	}

	/**
	 * Finds edges in a feedback set by inverting the DFS completion order.
	 * @param g the graph
	 * @param cycleEdges an EdgeMap that will hold the found feedback set
	 */
	public static void findCycleEdgesDFS(Graph g, EdgeMap cycleEdges) {
		int[] onum = new int[g.N()];
		NodeOrders.dfsCompletion(g, onum);
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			cycleEdges.setBool(e, false);
			// Self-loops have equal numbers and stay unmarked. Every other unmarked edge goes to a
			// lower completion number, so those edges cannot form a cycle.
			if (onum[e.source().index()] < onum[e.target().index()])
				cycleEdges.setBool(e, true);
		}
	}

	/**
	 * Find a cycle in an undirected graph/directed mode in the digraph
	 * @param g the graph
	 * @param directed_mode if on a digraph: follow only forward arcs?
	 * @return the edges of the found cycle, empty if there is none
	 */
	public static EdgeList findCycle(final Graph g, final boolean directed_mode) {
		final EdgeList cycle = new EdgeList();
		Dfs dfs = new Dfs() {
			boolean found = false;
			protected void preTraverse(Edge e, Node v, boolean from_tree) {
				// After cancel, this guard keeps later callbacks from adding to the finished
				// cycle.
				if (found)
					return;
				if (stateMap.get(v) == GRAY) {
					found = true;
					this.cancel();
					// delete the tree edges leading to cycle
					int sz = cycle.size();
					EdgeCursor ec = cycle.edges();
					ec.toLast();
					// Walks back from the newest tree edge to the last edge touching v at either
					// end, because an undirected traversal may use an edge in either direction. sz
					// ends as that edge's position; for a path e1..e4 with v the source of e3, sz
					// stops at 3.
					while (ec.ok() && ec.edge().source() != v && ec.edge().target() != v) {
						ec.prev();
						sz--;
					}
					// A self-loop is a cycle by itself. Otherwise the sz-1 edges leading from the
					// root to v are popped from the front.
					if (e.isSelfLoop())
						cycle.clear();
					else
						while (--sz > 0)
							cycle.pop();
					cycle.addLast(e);
				} else if (from_tree)
					cycle.addLast(e);
			}
			// Tree edges form a stack of the current DFS path, pushed in preTraverse and popped
			// here once finished.
			protected void postTraverse(Edge e, Node v) {
				if (!found)
					cycle.removeCell(cycle.lastCell());
			}
		};
		dfs.setDirectedMode(directed_mode);
		dfs.start(g);
		return cycle;
	}

	/**
	 * Finds all edges that lie on some cycle.
	 * In directed mode these are the edges inside strongly connected components,
	 * otherwise the self-loops and the edges of biconnected components with more than one edge.
	 * @param g the graph/digraph
	 * @return a list of the cycle edges
	 */
	public static final EdgeList findAllCycleEdges(Graph g, boolean directed_mode) {
		if (directed_mode)
			return findSccCycleEdges(g);
		else
			return findBiconnectedCycleEdges(g);
	}

	static final EdgeList findSccCycleEdges(Graph g) {
		EdgeList eliste = new EdgeList();
		NodeMap scc_support = Maps.createIndexNodeMap(new int[g.N()]);
		GraphConnectivity.stronglyConnectedComponents(g, scc_support);
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (scc_support.getInt(e.source()) == scc_support.getInt(e.target()))
				eliste.add(e);
		}
		return eliste;
	}

	static EdgeList findBiconnectedCycleEdges(Graph g) {
		EdgeMap emap = Maps.createIndexEdgeMap(new int[g.E()]);
		int groups_count = GraphConnectivity.biconnectedComponents(g, emap);
		int[] groups = new int[groups_count];
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.isSelfLoop())
				continue;
			// Self-loops are left out of the counts. A component with one ordinary edge is a
			// bridge, which lies on no cycle.
			groups[emap.getInt(e)]++;
		}
		EdgeList eliste = new EdgeList();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.isSelfLoop() || (groups[emap.getInt(e)] > 1))
				eliste.add(e);
		}
		return eliste;
	}
}
