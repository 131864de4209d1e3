/*
 * Checks that the node priority queue reorders entries after priority changes and ignores a change
 * for a node it has already removed. Five nodes from a fresh graph start at priorities 10 to 14.
 */
package y.util.pq;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;

public class BHeapDoubleNodePQTest {

  @Test
  public void changePriorityReordersAndIgnoresRemovedNodes() {
    Node[] v = new Node[5];
    BHeapDoubleNodePQ pq = new BHeapDoubleNodePQ(graph(v));
    for (int i = 0; i < 5; i++)
      pq.add(v[i], 10 + i);
    pq.changePriority(v[4], 1);
    pq.changePriority(v[0], 20);
    assertSame(v[4], pq.removeMin());
    // v[4] was already removed, so lowering it to -5 must not bring it back, and the next minimum
    // is v[1] at 11.
    pq.changePriority(v[4], -5);
    assertSame(v[1], pq.removeMin());
    assertSame(v[2], pq.removeMin());
    assertSame(v[3], pq.removeMin());
    assertSame(v[0], pq.removeMin());
    assertTrue(pq.isEmpty());
  }

  private static Graph graph(Node[] v) {
    Graph g = new Graph();
    for (int i = 0; i < v.length; i++)
      v[i] = g.createNode();
    return g;
  }
}
