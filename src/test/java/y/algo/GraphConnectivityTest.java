/*
 * Tests component and acyclicity routines on small hand-built graphs; ids go into index-backed
 * maps over plain arrays.
 */
package y.algo;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.util.Maps;

public class GraphConnectivityTest {

  private static Node[] nodes(Graph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++)
      v[i] = g.createNode();
    return v;
  }

  @Test
  public void stronglyConnectedComponents() {
    Graph g = new Graph();
    Node[] v = nodes(g, 5);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[0]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[3], v[2]);
    NodeMap id = Maps.createIndexNodeMap(new int[5]);
    // The two-cycles v0-v1 and v2-v3 and the lone v4 give three components; the one-way edge
    // v1->v2 merges none of them.
    assertEquals(3, GraphConnectivity.stronglyConnectedComponents(g, id));
    assertEquals(id.getInt(v[0]), id.getInt(v[1]));
    assertEquals(id.getInt(v[2]), id.getInt(v[3]));
    assertTrue(id.getInt(v[0]) != id.getInt(v[2]));
    assertTrue(id.getInt(v[4]) != id.getInt(v[0]) && id.getInt(v[4]) != id.getInt(v[2]));
    // Ids stay below the component count, here 3.
    assertTrue(id.getInt(v[0]) < 3 && id.getInt(v[2]) < 3 && id.getInt(v[4]) < 3);
  }

  @Test
  public void biconnectedComponents() {
    Graph g = new Graph();
    Node[] v = nodes(g, 7);
    // two triangles sharing v2, a bridge v4-v5, parallel edges v5-v6 and a self-loop
    Edge[] e = {g.createEdge(v[0], v[1]), g.createEdge(v[1], v[2]), g.createEdge(v[2], v[0]),
        g.createEdge(v[2], v[3]), g.createEdge(v[4], v[3]), g.createEdge(v[2], v[4]),
        g.createEdge(v[4], v[5]), g.createEdge(v[5], v[6]), g.createEdge(v[6], v[5]),
        g.createEdge(v[5], v[5])};
    EdgeMap id = Maps.createIndexEdgeMap(new int[g.E()]);
    // Four blocks: triangle v0-v1-v2, cycle v2-v3-v4, the bridge v4-v5 and the parallel pair
    // v5-v6; the self-loop belongs to none.
    assertEquals(4, GraphConnectivity.biconnectedComponents(g, id));
    assertEquals(id.getInt(e[0]), id.getInt(e[2]));
    assertEquals(id.getInt(e[3]), id.getInt(e[5]));
    assertEquals(id.getInt(e[3]), id.getInt(e[4]));
    assertTrue(id.getInt(e[0]) != id.getInt(e[3]));
    // The bridge is a block of its own, apart from both neighbouring blocks.
    assertTrue(id.getInt(e[6]) != id.getInt(e[3]) && id.getInt(e[6]) != id.getInt(e[7]));
    assertEquals(id.getInt(e[7]), id.getInt(e[8]));
    // The self-loop gets -1 instead of a block id.
    assertEquals(-1, id.getInt(e[9]));
  }

  @Test
  public void isAcyclicAgreesWithDirectedCycles() {
    Graph g = new Graph();
    assertTrue(GraphChecker.isAcyclic(g));
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[2]);
    assertTrue(GraphChecker.isAcyclic(g));
    Edge loop = g.createEdge(v[2], v[2]);
    // A self-loop alone is already a directed cycle.
    assertFalse(GraphChecker.isAcyclic(g));
    g.removeEdge(loop);
    g.createEdge(v[2], v[0]);
    // With the loop removed, v2->v0 closes the cycle v0->v2->v0.
    assertFalse(GraphChecker.isAcyclic(g));
  }
}
