/*
 * Computes strongly connected and biconnected components by subclassing Dfs with low-link
 * bookkeeping. Both methods keep num and low arrays indexed by node index and an explicit stack,
 * shared with the anonymous subclass through final arrays. count[0] counts the components and
 * count[1] is the stack size. A component is popped off the stack when the search finishes the
 * node or tree edge that roots it.
 */
package y.algo;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/**
 * Connectivity components of graphs.
 */
public class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Finds the strongly connected components. Each node gets its component's id in 0..k-1 through
   * setInt.
   * @return the number of components k
   */
  public static int stronglyConnectedComponents(Graph g, final NodeMap compId) {
    final int[] num = new int[g.N()];
    final int[] low = new int[g.N()];
    final boolean[] onStack = new boolean[g.N()];
    final Node[] stack = new Node[g.N()];
    final int[] count = new int[2]; // components, stack size
    Dfs dfs = new Dfs() {
      protected void preVisit(Node v, int dfsNum) {
        num[v.index()] = low[v.index()] = dfsNum;
        stack[count[1]++] = v;
        onStack[v.index()] = true;
      }

      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        int s = e.source().index();
        // Only non-tree edges to nodes still on the stack lower low; a node already assigned to a
        // finished component must not pull the source into it.
        if (!treeEdge && onStack[w.index()])
          low[s] = Math.min(low[s], num[w.index()]);
      }

      protected void postTraverse(Edge e, Node w) {
        int s = e.source().index();
        low[s] = Math.min(low[s], low[w.index()]);
      }

      protected void postVisit(Node v, int dfsNum, int compNum) {
        // A node whose low equals its num roots a component, so everything pushed above it is
        // popped and gets the next id. Components are emitted after all components reachable from
        // them: for a→b→c without cycles, c gets 0, b gets 1 and a gets 2.
        if (low[v.index()] != num[v.index()])
          return;
        Node u;
        do {
          u = stack[--count[1]];
          onStack[u.index()] = false;
          compId.setInt(u, count[0]);
        } while (u != v);
        count[0]++;
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(g);
    return count[0];
  }

  /**
   * Finds the biconnected components of the underlying undirected graph. Each edge that is not a
   * self-loop gets its component's id in 0..k-1 through setInt; self-loops get -1.
   * @return the number of components k
   */
  public static int biconnectedComponents(Graph g, final EdgeMap compId) {
    final int[] num = new int[g.N()];
    final int[] low = new int[g.N()];
    // Sized E because each non-self-loop edge is pushed exactly once, since Dfs scans every edge
    // once.
    final Edge[] stack = new Edge[g.E()];
    final int[] count = new int[2]; // components, stack size
    Dfs dfs = new Dfs() {
      protected void preVisit(Node v, int dfsNum) {
        num[v.index()] = low[v.index()] = dfsNum;
      }

      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        // Self-loops stay off the stack and belong to no component.
        if (e.isSelfLoop()) {
          compId.setInt(e, -1);
          return;
        }
        stack[count[1]++] = e;
        int u = e.opposite(w).index();
        // In the undirected search a non-tree edge leads to a gray ancestor w, whose num can lower
        // the low of u.
        if (!treeEdge)
          low[u] = Math.min(low[u], num[w.index()]);
      }

      protected void postTraverse(Edge e, Node w) {
        int u = e.opposite(w).index();
        low[u] = Math.min(low[u], low[w.index()]);
        // If w's subtree reaches above u, the component is still open. Otherwise the edges pushed
        // since e, e included, form one component. For a path a-b-c, bc is popped as component 0
        // and ab as component 1.
        if (low[w.index()] < num[u])
          return;
        Edge f;
        do {
          f = stack[--count[1]];
          compId.setInt(f, count[0]);
        } while (f != e);
        count[0]++;
      }
    };
    dfs.start(g);
    return count[0];
  }
}
