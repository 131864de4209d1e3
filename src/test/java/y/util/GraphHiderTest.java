/*
 * Checks that GraphHider hides an edge and a node together with the node's edges, then brings all
 * of them back once through unhideAll, even after the graph has changed in between.
 */
package y.util;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

public class GraphHiderTest {

  @Test
  public void unhideAllRestoresNodesAndEdgesOnce() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), loop = g.createEdge(b, b);
    GraphHider hider = new GraphHider(g);
    hider.hide(ab);
    NodeList l = new NodeList();
    l.add(b);
    // Hiding b also hides bc and the loop, so no edges remain and c's index drops to 1.
    hider.hide(l);
    assertEquals(2, g.N());
    assertEquals(0, g.E());
    assertEquals(1, c.index());
    // the graph may change meanwhile
    Node tmp = g.createNode();
    g.removeNode(tmp);
    // Here b returns after c, at index 2. ab is restored only once, although it was hidden on its
    // own and also touches b.
    hider.unhideAll();
    assertEquals(3, g.N());
    assertEquals(3, g.E());
    assertEquals(2, b.index());
    assertTrue(g.contains(ab) && g.contains(bc) && g.contains(loop));
    assertEquals(2, b.outDegree());
    assertSame(ab, b.firstInEdge());
  }
}
