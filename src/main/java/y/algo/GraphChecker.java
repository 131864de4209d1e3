/*
 * Detects directed cycles with a directed Dfs that cancels on the first edge into a gray node,
 * which is a node still on the current search path, so the edge closes a cycle.
 */
package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

/**
 * Tests of graph properties.
 */
public class GraphChecker {
  private GraphChecker() {
  }

  /** Whether the graph has no directed cycle; a self-loop is a cycle. */
  public static boolean isAcyclic(Graph g) {
    // A one-element array lets the anonymous subclass set the result.
    final boolean[] cyclic = new boolean[1];
    Dfs dfs = new Dfs() {
      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        if (stateMap.get(w) == GRAY) {
          cyclic[0] = true;
          cancel();
        }
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(g);
    return !cyclic[0];
  }
}
