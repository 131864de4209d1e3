/*
 * Runs an iterative depth-first search over every node and calls subclass hooks as nodes are
 * reached and finished and as edges are scanned. start keeps an explicit stack plus per-node
 * arrays indexed by node index: the next edge to scan, whether the node has switched from
 * out-edges to in-edges, the tree edge that reached it, and its dfs number. A per-edge used flag
 * makes each edge be scanned once, even when undirected mode meets it from both ends. stateMap is
 * rebuilt on each start and read by subclasses; cancel stops both loops at their next check.
 */
package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Depth-first search. {@link #start(Graph)} visits every node, starting a new search at each
 * unvisited node in graph order. Subclasses override the callbacks.
 * <p>
 * By default the search is undirected: it follows out-edges and in-edges, each edge once. In
 * directed mode it follows out-edges only.
 */
public class Dfs {
  /** State of a node that has been reached and is not finished yet. */
  protected static final Object GRAY = new Object();
  /** State of a finished node. */
  protected static final Object BLACK = new Object();

  /** The state of each node: null before it is reached, then {@link #GRAY}, then {@link #BLACK}. */
  protected NodeMap stateMap;

  /**
   * When true, in-edges are never scanned, so an edge is followed only from its source.
   */
  private boolean directed;
  /**
   * Set by cancel, reset at start, and tested by the root loop, the stack loop and after each
   * tree-edge preTraverse.
   */
  private boolean cancelled;

  public Dfs() {
  }

  /** Whether only out-edges are followed. The default is false. */
  public void setDirectedMode(boolean directed) {
    this.directed = directed;
  }

  /** Stops the search; no callback follows. */
  public void cancel() {
    cancelled = true;
  }

  /** Searches the whole graph. */
  public void start(Graph g) {
    int n = g.N();
    // A fresh map on every start, so states from an earlier run do not carry over.
    stateMap = g.createNodeMap();
    cancelled = false;
    // Indexed by edge index, so edge indices must stay in 0..E-1 while the search runs.
    boolean[] used = new boolean[g.E()];
    // One slot per node is enough because a node is pushed only once, when it is first reached.
    Node[] stack = new Node[n];
    Edge[] nextEdge = new Edge[n];
    boolean[] inPhase = new boolean[n];
    Edge[] treeEdge = new Edge[n];
    int[] dfsNum = new int[n];
    int dfsCount = 0;
    int compCount = 0;
    for (NodeCursor nc = g.nodes(); nc.ok() && !cancelled; nc.next()) {
      Node root = nc.node();
      // Nodes reached from an earlier root are skipped, so each remaining node starts a new search
      // tree.
      if (stateMap.get(root) != null)
        continue;
      int sp = 0;
      stack[sp++] = root;
      stateMap.set(root, GRAY);
      nextEdge[root.index()] = root.firstOutEdge();
      dfsNum[root.index()] = dfsCount;
      preVisit(root, dfsCount++);
      while (sp > 0 && !cancelled) {
        Node v = stack[sp - 1];
        int vi = v.index();
        Edge e = nextEdge[vi];
        // In undirected mode a node whose out-edges are exhausted switches once to its in-edges;
        // inPhase records the switch so it happens only once.
        if (e == null && !directed && !inPhase[vi]) {
          inPhase[vi] = true;
          e = v.firstInEdge();
        }
        // No edge is left, so the node is popped, marked black and numbered in finishing order;
        // compCount runs across all trees. The tree edge that reached it is then reported, and
        // roots have none.
        if (e == null) {
          sp--;
          stateMap.set(v, BLACK);
          postVisit(v, dfsNum[vi], compCount++);
          if (treeEdge[vi] != null && !cancelled)
            postTraverse(treeEdge[vi], v);
          continue;
        }
        // The scan pointer advances before e is handled, so a pushed child does not disturb where
        // v resumes later.
        nextEdge[vi] = inPhase[vi] ? e.nextInEdge() : e.nextOutEdge();
        // In undirected mode this skips an edge already scanned from its other end, including the
        // tree edge back to the parent.
        if (used[e.index()])
          continue;
        used[e.index()] = true;
        Node w = e.opposite(v);
        // An unreached w turns e into a tree edge. preTraverse runs before w is marked, so a
        // subclass still sees w with a null state.
        if (stateMap.get(w) == null) {
          preTraverse(e, w, true);
          // A cancel inside preTraverse stops before w is pushed or visited.
          if (cancelled)
            break;
          int wi = w.index();
          stack[sp++] = w;
          stateMap.set(w, GRAY);
          treeEdge[wi] = e;
          nextEdge[wi] = w.firstOutEdge();
          dfsNum[wi] = dfsCount;
          preVisit(w, dfsCount++);
        } else {
          // Here w is gray or black; for a self-loop w is v itself.
          preTraverse(e, w, false);
        }
      }
    }
  }

  /** Called when v is reached, before its edges are scanned. dfsNum counts the reached nodes from 0. */
  protected void preVisit(Node v, int dfsNum) {
  }

  /**
   * Called for each edge scanned from the current node. w is the node the edge leads to; treeEdge
   * tells whether w is reached for the first time through e (it is then visited next).
   */
  protected void preTraverse(Edge e, Node w, boolean treeEdge) {
  }

  /** Called for a tree edge e once the search returns from the node w it led to. */
  protected void postTraverse(Edge e, Node w) {
  }

  /** Called when v is finished. compNum counts the finished nodes from 0. */
  protected void postVisit(Node v, int dfsNum, int compNum) {
  }
}
