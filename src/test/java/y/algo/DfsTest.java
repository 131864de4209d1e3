/*
 * Logs a Dfs run as a string: preVisit writes v, the node letter and its DFS number; preTraverse
 * writes the edge, > for a tree edge, ^ toward a GRAY node or x otherwise, then the node reached;
 * postTraverse writes < and that node.
 */
package y.algo;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

public class DfsTest {

  static class Recorder extends Dfs {
    StringBuffer log = new StringBuffer();
    Edge cancelAt;

    protected void preVisit(Node v, int dfsNum) {
      log.append("v").append(name(v)).append(dfsNum).append(' ');
    }

    protected void preTraverse(Edge e, Node w, boolean treeEdge) {
      char kind = treeEdge ? '>' : (stateMap.get(w) == GRAY ? '^' : 'x');
      log.append(name(e.source())).append(name(e.target())).append(kind).append(name(w)).append(' ');
      if (e == cancelAt)
        cancel();
    }

    protected void postTraverse(Edge e, Node w) {
      log.append('<').append(name(w)).append(' ');
    }

    static char name(Node v) {
      return (char) ('a' + v.index());
    }
  }

  private Graph g;
  private Edge ba;

  private void build() {
    g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createNode();
    g.createEdge(a, b);
    g.createEdge(c, b);
    ba = g.createEdge(b, a);
  }

  @Test
  public void undirectedModeUsesEachEdgeOnceInEitherDirection() {
    build();
    Recorder dfs = new Recorder();
    dfs.start(g);
    // Undirected, cb is walked backwards to reach c, and the isolated d starts a new tree numbered
    // 3.
    assertEquals("va0 ab>b vb1 ba^a cb>c vc2 <c <b vd3 ", dfs.log.toString());
  }

  @Test
  public void directedModeFollowsOutEdgesAndCancelStops() {
    build();
    Recorder dfs = new Recorder();
    dfs.setDirectedMode(true);
    dfs.start(g);
    assertEquals("va0 ab>b vb1 ba^a <b vc2 cbxb vd3 ", dfs.log.toString());

    dfs = new Recorder();
    dfs.setDirectedMode(true);
    dfs.cancelAt = ba;
    dfs.start(g);
    // Cancelling inside ba stops the run at once: no postTraverse follows, and c and d are never
    // visited.
    assertEquals("va0 ab>b vb1 ba^a ", dfs.log.toString());
  }
}
