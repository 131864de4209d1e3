/*
 * Stores nodes and edges in two array lists whose positions are the elements' indices, while each
 * node keeps its incident edges in linked lists. insertNode and insertEdge append and set index
 * and graph. Removals take an element out of its list and renumber every later element, so their
 * cost grows with the number of elements after it. Cursors and arrays are taken from copies of the
 * lists, and data providers are kept in a hash map by key.
 */
package y.base;

import java.util.ArrayList;
import java.util.HashMap;

import y.util.Maps;

/**
 * A directed graph. Nodes and edges keep dense indices (0..N-1, 0..E-1) in graph order while
 * elements are removed and re-inserted; re-inserted and new elements go to the end. Subclasses may
 * override the public methods that change the structure to keep data of their own per element.
 */
public class Graph {
  /**
   * Position i holds the node whose index is i; insertNode and removeNode keep this.
   */
  private ArrayList nodeList = new ArrayList();
  private ArrayList edgeList = new ArrayList();
  private HashMap dataProviders = new HashMap();

  public Graph() {
  }

  /** The number of nodes. */
  public int N() {
    return nodeList.size();
  }

  public int nodeCount() {
    return nodeList.size();
  }

  /** The number of edges. */
  public int E() {
    return edgeList.size();
  }

  public int edgeCount() {
    return edgeList.size();
  }

  public boolean isEmpty() {
    return nodeList.isEmpty();
  }

  /** The nodes in graph order; the cursor is not affected by later changes of the graph. */
  public NodeCursor nodes() {
    return new ArrayCursor(nodeList.toArray());
  }

  /** The edges in graph order; the cursor is not affected by later changes of the graph. */
  public EdgeCursor edges() {
    return new ArrayCursor(edgeList.toArray());
  }

  /** The nodes in graph order: element i has index i. */
  public Node[] getNodeArray() {
    return (Node[]) nodeList.toArray(new Node[nodeList.size()]);
  }

  public Node createNode() {
    Node v = new Node();
    insertNode(v);
    return v;
  }

  /** Creates an edge from s to t, appended to s's out-edges and t's in-edges. */
  public Edge createEdge(Node s, Node t) {
    Edge e = new Edge(s, t);
    insertEdge(e);
    return e;
  }

  /** Removes v together with its incident edges (through {@link #removeEdge(Edge)}). */
  public void removeNode(Node v) {
    // Edges go through removeEdge one at a time, so an overriding subclass sees each removal; a
    // self-loop leaves both of v's lists with its first removal.
    while (v.firstOutEdge() != null)
      removeEdge(v.firstOutEdge());
    while (v.firstInEdge() != null)
      removeEdge(v.firstInEdge());
    nodeList.remove(v.index);
    // Renumbers from the removed position on: removing index 1 from nodes 0,1,2,3 shifts the last
    // two to indices 1 and 2.
    for (int i = v.index; i < nodeList.size(); i++)
      ((Node) nodeList.get(i)).index = i;
    // A null graph makes contains(v) false.
    v.graph = null;
  }

  public void removeEdge(Edge e) {
    e.source.removeOutEdge(e);
    e.target.removeInEdge(e);
    edgeList.remove(e.index);
    for (int i = e.index; i < edgeList.size(); i++)
      ((Edge) edgeList.get(i)).index = i;
    // e keeps its source and target, which reInsertEdge uses to link it back in.
    e.graph = null;
  }

  /** Puts a removed node back, at the end of the node sequence. */
  public void reInsertNode(Node v) {
    // Appended at the end, so v gets index N rather than its former index unless it was last.
    insertNode(v);
  }

  /** Puts a removed edge back between its ends, at the end of the edge sequence. */
  public void reInsertEdge(Edge e) {
    insertEdge(e);
  }

  public boolean contains(Node v) {
    return v.graph == this;
  }

  public boolean contains(Edge e) {
    return e.graph == this;
  }

  /** Swaps source and target of e. The edge keeps its place in the edge sequence. */
  public void reverseEdge(Edge e) {
    // relink takes e out of both old lists and appends it to the new ones, so it ends up last
    // among the swapped ends' edges.
    relink(e, e.target, e.source);
  }

  /** Moves e to the new ends; it is appended to their edge lists. */
  public void changeEdge(Edge e, Node newSource, Node newTarget) {
    relink(e, newSource, newTarget);
  }

  /** A map that accepts nodes created later and keeps the values of removed nodes. */
  public NodeMap createNodeMap() {
    // Every call returns a new map; disposeNodeMap does nothing with it.
    return Maps.createHashedNodeMap();
  }

  /** A map that accepts edges created later and keeps the values of removed edges. */
  public EdgeMap createEdgeMap() {
    return Maps.createHashedEdgeMap();
  }

  public void disposeNodeMap(NodeMap map) {
  }

  public void disposeEdgeMap(EdgeMap map) {
  }

  /** The data provider registered under key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  /** Registers dp under key, replacing any earlier one; dp may be null. */
  public void addDataProvider(Object key, DataProvider dp) {
    // HashMap stores a null dp, and getDataProvider then returns null for key just as for an
    // unknown key.
    dataProviders.put(key, dp);
  }

  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  private void insertNode(Node v) {
    v.graph = this;
    v.index = nodeList.size();
    nodeList.add(v);
  }

  private void insertEdge(Edge e) {
    e.graph = this;
    // The index is taken before the append, so with four edges the new one gets index 4.
    e.index = edgeList.size();
    edgeList.add(e);
    e.source.addOutEdge(e);
    e.target.addInEdge(e);
  }

  private void relink(Edge e, Node s, Node t) {
    // Unlinks from the old lists before source and target change, because removal works on the
    // current ends.
    e.source.removeOutEdge(e);
    e.target.removeInEdge(e);
    e.source = s;
    e.target = t;
    s.addOutEdge(e);
    t.addInEdge(e);
  }
}
