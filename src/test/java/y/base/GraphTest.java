/*
 * Pins down Graph's bookkeeping: dense indices across removal and reinsertion, cursors that
 * outlive changes to their current element, where changeEdge puts an edge, maps that keep values
 * of removed elements, and null data providers.
 */
package y.base;

import static org.junit.Assert.*;

import org.junit.Test;

public class GraphTest {

  private static String order(Graph g) {
    StringBuffer sb = new StringBuffer();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
      sb.append(nc.node().index());
    return sb.toString();
  }

  @Test
  public void removalAndReInsertionKeepIndicesDense() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
    // Removing b also removes ab and bc and moves c down to index 1 and ca to 0, keeping indices
    // in 0..N-1.
    g.removeNode(b);
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    assertEquals(0, a.index());
    assertEquals(1, c.index());
    assertEquals(0, ca.index());
    assertFalse(g.contains(b));
    assertFalse(g.contains(ab));
    assertNull(a.getEdge(b));
    assertEquals(0, a.outDegree());
    // The node goes back before its edges, and each reinserted element takes the next index at the
    // end: b gets 2, bc 1, then ab 2.
    g.reInsertNode(b);
    g.reInsertEdge(bc);
    g.reInsertEdge(ab);
    assertEquals(2, b.index());
    assertEquals(2, ab.index());
    assertEquals("012", order(g));
    assertSame(ab, a.firstOutEdge());
    assertSame(bc, b.firstOutEdge());
    assertSame(ab, b.getEdge(a));
    assertSame(g, b.getGraph());
  }

  @Test
  public void cursorSurvivesRemovalAndReversalOfCurrentElement() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e1 = g.createEdge(a, b), e2 = g.createEdge(a, b), e3 = g.createEdge(b, a);
    int seen = 0;
    // Removing or reversing the current edge keeps iteration going: all three edges are still
    // visited.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      seen++;
      if (ec.edge() == e1)
        g.removeEdge(e1);
      else
        g.reverseEdge(ec.edge());
    }
    assertEquals(3, seen);
    assertEquals(2, g.E());
    assertSame(b, e2.source());
    assertSame(b, e3.target());
    assertEquals(0, e2.index());
    assertSame(e2, a.firstInEdge());
    assertSame(e3, a.firstOutEdge());
    // The snapshot cursor still yields e2 after its removal, while a fresh cursor over a's
    // in-edges is empty.
    EdgeCursor snapshot = a.inEdges();
    g.removeEdge(e2);
    assertNull(a.inEdges().edge());
    assertSame(e2, snapshot.edge());
  }

  @Test
  public void changeEdgeMovesTheSameEdgeToTheEndOfTheNewLists() {
    Graph g = new Graph();
    Node r = g.createNode(), x = g.createNode(), c1 = g.createNode(), c2 = g.createNode();
    Edge e1 = g.createEdge(r, c1), e2 = g.createEdge(r, c2), e3 = g.createEdge(x, c2);
    // Moving e1 to source x unlinks it from r's out-list and appends it after e3.
    g.changeEdge(e1, x, c1);
    assertSame(e2, r.firstOutEdge());
    assertNull(e2.nextOutEdge());
    assertSame(e3, x.firstOutEdge());
    assertSame(e1, e3.nextOutEdge());
    assertSame(e3, e1.prevOutEdge());
    assertSame(e1, x.lastOutEdge());
    assertSame(e1, c1.getEdgeFrom(x));
    assertNull(c1.getEdgeFrom(r));
    // removing a node removes the edges at both of its lists
    g.removeNode(c2);
    assertEquals(1, g.E());
    assertSame(e1, x.firstOutEdge());
  }

  @Test
  public void graphMapsAcceptLaterElementsAndKeepRemovedOnes() {
    Graph g = new Graph();
    EdgeMap costs = g.createEdgeMap();
    NodeMap marks = g.createNodeMap();
    Node a = g.createNode(), b = g.createNode();
    Edge e = g.createEdge(a, b);
    costs.setInt(e, 7);
    marks.setBool(b, true);
    // Removing a also removes e, yet both maps still answer for e and b; the never-set a reads
    // false and null.
    g.removeNode(a);
    assertEquals(7, costs.getInt(e));
    assertTrue(marks.getBool(b));
    assertFalse(marks.getBool(a));
    assertNull(marks.get(a));
    assertEquals(0, b.index());
  }

  @Test
  public void nullDataProviderHidesTheEarlierOne() {
    Graph g = new Graph();
    g.addDataProvider("k", g.createNodeMap());
    // Registering null replaces the earlier provider rather than being ignored.
    g.addDataProvider("k", null);
    assertNull(g.getDataProvider("k"));
  }
}
