/*
 * Records each node's finishing number from a directed Dfs in a caller-supplied array indexed by
 * node index, which must hold at least N entries.
 */
package y.algo;

import y.base.Graph;
import y.base.Node;

/**
 * Orders of the nodes of a graph.
 */
public class NodeOrders {
  private NodeOrders() {
  }

  /**
   * Stores in order[v.index()] the completion number (0..N-1) of v in a directed depth-first
   * search. Along a tree, forward or cross edge the number goes down; along a back edge it goes up.
   */
  public static void dfsCompletion(Graph g, final int[] order) {
    Dfs dfs = new Dfs() {
      protected void postVisit(Node v, int dfsNum, int compNum) {
        // compNum counts finishes across all search trees, so the stored numbers are distinct and
        // cover 0..N-1.
        order[v.index()] = compNum;
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(g);
  }
}
