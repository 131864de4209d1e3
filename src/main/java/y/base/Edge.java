/*
 * Holds an edge's ends, its index and graph, and its links in two doubly linked lists: the
 * source's out-edges (prevOut/nextOut) and the target's in-edges (prevIn/nextIn). Graph and Node
 * set these fields; the edge only reads them.
 */
package y.base;

/**
 * A directed edge of a {@link Graph}. Edges are made by {@link Graph#createEdge(Node, Node)}.
 */
public class Edge {
  /**
   * Set by Graph on insertion and cleared to null on removal; index is rewritten whenever an
   * earlier edge is removed.
   */
  Graph graph;
  int index;
  Node source;
  Node target;
  Edge prevOut;
  Edge nextOut;
  Edge prevIn;
  Edge nextIn;

  Edge(Node source, Node target) {
    this.source = source;
    this.target = target;
  }

  /** The position of this edge in its graph's edge sequence, in 0..E-1. */
  public int index() {
    return index;
  }

  /** The graph that holds this edge, or null while it is removed. */
  public Graph getGraph() {
    return graph;
  }

  public Node source() {
    return source;
  }

  public Node target() {
    return target;
  }

  /** The end of this edge that is not v; v itself for a self-loop. */
  public Node opposite(Node v) {
    // For a self-loop both branches yield the same node, so callers such as Dfs see the edge
    // leading back to v.
    return v == source ? target : source;
  }

  public boolean isSelfLoop() {
    return source == target;
  }

  /** The next edge in the source's out-edge list, or null. */
  public Edge nextOutEdge() {
    return nextOut;
  }

  /** The previous edge in the source's out-edge list, or null. */
  public Edge prevOutEdge() {
    return prevOut;
  }

  /** The next edge in the target's in-edge list, or null. */
  public Edge nextInEdge() {
    return nextIn;
  }
}
