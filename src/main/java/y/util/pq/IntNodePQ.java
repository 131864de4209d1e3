/*
 * Min-queue contract over nodes: add, test for emptiness, take the smallest.
 */
package y.util.pq;

import y.base.Node;

/**
 * A priority queue of nodes with int priorities; the smallest comes first.
 */
public interface IntNodePQ {
  void add(Node v, int priority);

  boolean isEmpty();

  Node removeMin();
}
