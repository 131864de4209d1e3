/*
 * Checks Bipartitions on small graphs: a four-cycle with mixed edge directions is coloured
 * alternately, and odd cycles and self-loops make a graph non-bipartite.
 */
package y.algo;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class BipartitionsTest {

  @Test
  public void squareIsColouredAlternately() {
    Graph g = new Graph();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++)
      v[i] = g.createNode();
    // mixed directions: the underlying undirected graph counts
    g.createEdge(v[0], v[1]);
    g.createEdge(v[2], v[1]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[0], v[3]);
    NodeMap color = g.createNodeMap();
    assertTrue(Bipartitions.getBipartition(g, color));
    // v0 is expected RED, so the colouring must start RED at the first node and alternate along
    // every edge.
    assertSame(Bipartitions.RED, color.get(v[0]));
    assertSame(Bipartitions.BLUE, color.get(v[1]));
    assertSame(Bipartitions.RED, color.get(v[2]));
    assertSame(Bipartitions.BLUE, color.get(v[3]));
  }

  @Test
  public void oddCyclesAndSelfLoopsAreNotBipartite() {
    Graph g = new Graph();
    // An empty graph counts as bipartite.
    assertTrue(Bipartitions.isBipartite(g));
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    assertTrue(Bipartitions.isBipartite(g));
    g.createEdge(a, c);
    // Edge a-c closes the path a-b-c into a triangle, an odd cycle.
    assertFalse(Bipartitions.isBipartite(g));

    Graph h = new Graph();
    Node x = h.createNode();
    h.createEdge(x, x);
    assertFalse(Bipartitions.isBipartite(h));
  }
}
