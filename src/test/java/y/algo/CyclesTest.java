/*
 * Tests the Cycles routines on graphs built from a compact spec: build turns "ab bc" into edges
 * a->b and b->c between letter-named nodes, and marked and names print edges back the same way, in
 * graph order or list order.
 */
package y.algo;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;

public class CyclesTest {

  private Graph g;
  private Node[] v;

  private Edge[] build(int n, String edges) {
    g = new Graph();
    v = new Node[n];
    for (int i = 0; i < n; i++)
      v[i] = g.createNode();
    String[] pairs = edges.split(" ");
    Edge[] e = new Edge[pairs.length];
    for (int i = 0; i < pairs.length; i++)
      e[i] = g.createEdge(v[pairs[i].charAt(0) - 'a'], v[pairs[i].charAt(1) - 'a']);
    return e;
  }

  private String marked(EdgeMap m) {
    StringBuffer sb = new StringBuffer();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      if (m.getBool(ec.edge()))
        sb.append(name(ec.edge())).append(' ');
    return sb.toString().trim();
  }

  private static String name(Edge e) {
    return "" + (char) ('a' + e.source().index()) + (char) ('a' + e.target().index());
  }

  private static String names(EdgeList l) {
    StringBuffer sb = new StringBuffer();
    for (EdgeCursor ec = l.edges(); ec.ok(); ec.next())
      sb.append(name(ec.edge())).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void findCycleEdgesLeavesAnAcyclicRest() {
    build(3, "ab bc ca");
    EdgeMap m = g.createEdgeMap();
    Cycles.findCycleEdges(g, m);
    assertEquals("ab", marked(m));

    build(4, "ab ac bd cd");
    // m still comes from the previous graph; the diamond has no directed cycle, so none of its
    // edges is marked.
    Cycles.findCycleEdges(g, m);
    assertEquals("", marked(m));

    // with weights the cheap edge of the cycle goes
    Edge[] e = build(3, "ab bc ca");
    EdgeMap w = g.createEdgeMap();
    w.set(e[0], new Double(5));
    w.set(e[1], new Double(1));
    w.set(e[2], new Double(5));
    Cycles.findCycleEdges(g, m, w);
    assertEquals("bc", marked(m));
  }

  @Test
  public void findCycleEdgesDFSMarksTheBackEdges() {
    build(4, "ab bc ca ac cd");
    EdgeMap m = g.createEdgeMap();
    Cycles.findCycleEdgesDFS(g, m);
    // From a the search reaches c via b, so ca leads back to the gray a and is marked, while ac
    // later meets the finished c.
    assertEquals("ca", marked(m));
  }

  @Test
  public void findCycleFollowsEdgeDirectionOnlyInDirectedMode() {
    build(3, "ab bc ac");
    assertEquals("", names(Cycles.findCycle(g, true)));
    // Edges ab, bc and ac form a triangle only when directions are ignored.
    assertEquals("ab bc ac", names(Cycles.findCycle(g, false)));

    // the lead-in edge da is not part of the cycle
    build(4, "da ab bc ca");
    assertEquals("ab bc ca", names(Cycles.findCycle(g, true)));

    build(2, "ab bb");
    // A self-loop is a one-edge cycle; ab leads into it but is not returned.
    assertEquals("bb", names(Cycles.findCycle(g, true)));
  }

  @Test
  public void findAllCycleEdges() {
    // directed triangle abc, undirected-only triangle cde, bridge ef, self-loop ff
    build(6, "ab bc ca cd de ce ef ff");
    assertEquals("ab bc ca ff", names(Cycles.findAllCycleEdges(g, true)));
    assertEquals("ab bc ca cd de ce ff", names(Cycles.findAllCycleEdges(g, false)));
  }
}
