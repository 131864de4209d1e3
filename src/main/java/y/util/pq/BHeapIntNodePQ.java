/*
 * Implements IntNodePQ by delegating to the double-priority heap; every int widens to double
 * exactly, so the order is unchanged.
 */
package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * A binary heap of nodes with int priorities; the smallest comes first.
 */
public class BHeapIntNodePQ implements IntNodePQ {
  private BHeapDoubleNodePQ heap;

  public BHeapIntNodePQ(Graph g) {
    heap = new BHeapDoubleNodePQ(g);
  }

  public void add(Node v, int priority) {
    heap.add(v, priority);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public Node removeMin() {
    return heap.removeMin();
  }
}
