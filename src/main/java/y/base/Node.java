/*
 * Keeps a node's incident edges in two doubly linked lists threaded through the edges: out-edges
 * via prevOut/nextOut and in-edges via prevIn/nextIn. The first and last pointers and the degree
 * counters live here. Graph calls the package-private add and remove methods on every structural
 * change, so the counters match the list lengths. The cursor methods copy the current list into an
 * array first, so edges may change while a cursor is in use; getEdge and getEdgeFrom walk the
 * lists directly.
 */
package y.base;

import java.util.ArrayList;

/**
 * A node of a {@link Graph}. Nodes are made by {@link Graph#createNode()}.
 */
public class Node {
  /**
   * Set by Graph: graph is null while the node is removed, and index is its position in the
   * graph's node list.
   */
  Graph graph;
  int index;
  private Edge firstOut;
  private Edge lastOut;
  private Edge firstIn;
  private Edge lastIn;
  private int outDegree;
  private int inDegree;

  Node() {
  }

  /** The position of this node in its graph's node sequence, in 0..N-1. */
  public int index() {
    return index;
  }

  /** The graph that holds this node, or null while it is removed. */
  public Graph getGraph() {
    return graph;
  }

  public int inDegree() {
    return inDegree;
  }

  public int outDegree() {
    return outDegree;
  }

  public Edge firstOutEdge() {
    return firstOut;
  }

  public Edge lastOutEdge() {
    return lastOut;
  }

  public Edge firstInEdge() {
    return firstIn;
  }

  /** The incident edges: the out-edges, then the in-edges. */
  public EdgeCursor edges() {
    // A self-loop appears twice here, once as an out-edge and once as an in-edge.
    ArrayList l = new ArrayList();
    for (Edge e = firstOut; e != null; e = e.nextOut)
      l.add(e);
    for (Edge e = firstIn; e != null; e = e.nextIn)
      l.add(e);
    return new ArrayCursor(l.toArray());
  }

  public EdgeCursor outEdges() {
    ArrayList l = new ArrayList();
    for (Edge e = firstOut; e != null; e = e.nextOut)
      l.add(e);
    return new ArrayCursor(l.toArray());
  }

  public EdgeCursor inEdges() {
    ArrayList l = new ArrayList();
    for (Edge e = firstIn; e != null; e = e.nextIn)
      l.add(e);
    return new ArrayCursor(l.toArray());
  }

  /** The targets of the out-edges. */
  public NodeCursor successors() {
    ArrayList l = new ArrayList();
    for (Edge e = firstOut; e != null; e = e.nextOut)
      l.add(e.target);
    return new ArrayCursor(l.toArray());
  }

  /** The opposite ends of the incident edges, once per edge. */
  public NodeCursor neighbors() {
    // A self-loop adds this node twice, and parallel edges add the neighbour once per edge.
    ArrayList l = new ArrayList();
    for (Edge e = firstOut; e != null; e = e.nextOut)
      l.add(e.target);
    for (Edge e = firstIn; e != null; e = e.nextIn)
      l.add(e.source);
    return new ArrayCursor(l.toArray());
  }

  /** An edge between this node and other in either direction (this to other first), or null. */
  public Edge getEdge(Node other) {
    // Out-edges are searched first, so when edges run both ways the one toward other is returned.
    for (Edge e = firstOut; e != null; e = e.nextOut)
      if (e.target == other)
        return e;
    return getEdgeFrom(other);
  }

  /** An edge from other to this node, or null. */
  public Edge getEdgeFrom(Node other) {
    for (Edge e = firstIn; e != null; e = e.nextIn)
      if (e.source == other)
        return e;
    return null;
  }

  void addOutEdge(Edge e) {
    // Appends at the tail in constant time: the new edge's prev is the old tail, and the head is
    // set only when the list was empty.
    e.prevOut = lastOut;
    e.nextOut = null;
    if (lastOut == null)
      firstOut = e;
    else
      lastOut.nextOut = e;
    lastOut = e;
    outDegree++;
  }

  void removeOutEdge(Edge e) {
    // Unlinks e by joining its neighbours and moves first or last when e sits at an end. e's own
    // links stay as they are and are overwritten when it is added again.
    if (e.prevOut == null)
      firstOut = e.nextOut;
    else
      e.prevOut.nextOut = e.nextOut;
    if (e.nextOut == null)
      lastOut = e.prevOut;
    else
      e.nextOut.prevOut = e.prevOut;
    outDegree--;
  }

  void addInEdge(Edge e) {
    // Same tail append as addOutEdge, on the in-edge links.
    e.prevIn = lastIn;
    e.nextIn = null;
    if (lastIn == null)
      firstIn = e;
    else
      lastIn.nextIn = e;
    lastIn = e;
    inDegree++;
  }

  void removeInEdge(Edge e) {
    // Same unlinking as removeOutEdge, on the in-edge links.
    if (e.prevIn == null)
      firstIn = e.nextIn;
    else
      e.prevIn.nextIn = e.nextIn;
    if (e.nextIn == null)
      lastIn = e.prevIn;
    else
      e.nextIn.prevIn = e.prevIn;
    inDegree--;
  }
}
