package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class Bipartitions {

	/**
	 * Key/value for NodeMap to distinguish blue from red nodes.
	 */
	public final static Object RED = "RED";
	public final static Object BLUE = "BLUE";

	/**
	 * Use DFS to test for a bipartition of a graph.
	 * In the directed case we consider the underlying undirected graph.
	 * @param g the graph/digraph to be tested
	 * @return whether the graph/digraph is bipatite
	 */
	public static boolean isBipartite(Graph g) {
		NodeMap color = g.createNodeMap();
		boolean bipartite = getBipartition(g, color);
		g.disposeNodeMap(color);
		return bipartite;
	}

	/**
	 * Use DFS to find a bipartition of a graph.
	 * In the directed case we consider the underlying undirected graph.<br>
	 * {@link Dfs DFS} computes a bipartition
	 * of the graph\'s nodes with values <I>RED</I>
	 * for nodes of one set and <I>BLUE</I> for nodes of the other set.
	 * @param color a NodeMap that will hold the bipartition
	 * @return whether the graph/digraph is bipatite
	 */
	public static boolean getBipartition(Graph g, NodeMap color) {
		// Nodes already holding a value in color keep it, so the map should start empty.
		BipartiteDfs dfsvis = new BipartiteDfs(color);
		dfsvis.start(g);
		return dfsvis.bipartite;
	}

	//----------------------------------------------
	// INTERNALS
	//----------------------------------------------

	static class BipartiteDfs extends Dfs {

		NodeMap colors;
		boolean bipartite = true;

		BipartiteDfs(NodeMap colors) {
			this.colors = colors;
		}

		/**
		 * Only nodes not yet colored through an edge receive RED here.
		 */
		protected void preVisit(Node u, int dfsNumber) {
			if (colors.get(u) == null)
				colors.set(u, RED);
		}

		protected void preTraverse(Edge e, Node u, boolean forward) {
			Node v = e.opposite(u);
			if (colors.get(u) == null)
				colors.set(u, ((colors.get(v) == RED) ? BLUE : RED));
			// Colors are compared by identity with RED and BLUE. Equal ends mean an odd cycle, and
			// the flag stays false for the rest of the traversal.
			if (colors.get(u) == colors.get(v))
				bipartite = false;
		}
	}
}
