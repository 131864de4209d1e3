/*
 * Three arrays work together: heap and prio hold nodes and priorities in heap order, and pos maps
 * a node's index to its slot, or -1 when absent, so changePriority finds a node in constant time.
 * Every write goes through put, keeping pos in step with heap. Capacity is the node count at
 * construction.
 */
package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * A binary heap of nodes with double priorities; the smallest comes first. Nodes are found by
 * their index, so the graph must not change while the queue is used.
 */
public class BHeapDoubleNodePQ {
  private Node[] heap;
  private double[] prio;
  private int[] pos;
  private int size;

  public BHeapDoubleNodePQ(Graph g) {
    heap = new Node[g.N()];
    prio = new double[g.N()];
    pos = new int[g.N()];
    for (int i = 0; i < pos.length; i++)
      pos[i] = -1;
  }

  public void add(Node v, double priority) {
    heap[size] = v;
    prio[size] = priority;
    pos[v.index()] = size;
    up(size++);
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public Node removeMin() {
    Node v = heap[0];
    pos[v.index()] = -1;
    if (--size > 0) {
      // Fills the root with the last entry and sifts it down; when the queue has just become empty
      // nothing moves.
      move(size, 0);
      down(0);
    }
    return v;
  }

  /** Gives v a new priority; does nothing when v is not in the queue. */
  public void changePriority(Node v, double priority) {
    int i = pos[v.index()];
    if (i < 0)
      return;
    prio[i] = priority;
    up(i);
    // Up may have moved the node, so down starts at its slot as read back from pos.
    down(pos[v.index()]);
  }

  private void up(int i) {
    Node v = heap[i];
    double p = prio[i];
    while (i > 0 && prio[(i - 1) / 2] > p) {
      move((i - 1) / 2, i);
      i = (i - 1) / 2;
    }
    put(v, p, i);
  }

  private void down(int i) {
    Node v = heap[i];
    double p = prio[i];
    for (int c = 2 * i + 1; c < size; c = 2 * i + 1) {
      if (c + 1 < size && prio[c + 1] < prio[c])
        c++;
      if (prio[c] >= p)
        break;
      move(c, i);
      i = c;
    }
    put(v, p, i);
  }

  private void move(int from, int to) {
    put(heap[from], prio[from], to);
  }

  private void put(Node v, double p, int i) {
    heap[i] = v;
    prio[i] = p;
    pos[v.index()] = i;
  }
}
