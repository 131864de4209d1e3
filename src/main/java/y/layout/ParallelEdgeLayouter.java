/*
 * Bundles edges that join the same two nodes, hides all but one edge per bundle while the core
 * layouter runs, and then routes the hidden edges along copies of the remaining edge's path.
 * doLayout forms the bundles and picks each leader. layoutBundle computes each edge's sideways
 * factor and the lane distance, offsetPath moves a path sideways with mitred corners, and joinEnds
 * can pull a moved path back onto the leader's ports. Paths are built in the leader's direction,
 * and setPath reverses them for edges that run the other way.
 */
package y.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.util.GraphHider;

/**
 * Lays out parallel edges: of each bundle of edges between the same two nodes only the leading
 * edge is seen by the core layouter; afterwards the other edges get paths parallel to the
 * leading edge's path, one line distance apart, alternately on both sides of it.
 */
public class ParallelEdgeLayouter extends AbstractLayoutStage {

  /**
   * Data provider key (edge to boolean): only the edges marked true are handled. Without the
   * provider every edge is.
   */
  public static final Object SCOPE_DPKEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";

  /**
   * Data provider key (edge to boolean): an edge marked true leads its bundle. Without a marked
   * edge, the first edge of the bundle leads.
   */
  public static final Object LEADING_EDGE_DPKEY = "y.layout.ParallelEdgeLayouter.LEADING_EDGE_DPKEY";

  private boolean directedMode;
  private boolean adaptiveLineDistances = true;
  private double lineDistance = 10;
  private boolean joinEnds;
  private double absJoinEndDistance = 20;
  private boolean leadingEdgeAdjustment = true;

  public ParallelEdgeLayouter() {
  }

  /**
   * Returns whether only edges of the same direction form a bundle. Default is false.
   */
  public boolean isDirectedModeEnabled() {
    return directedMode;
  }

  public void setDirectedModeEnabled(boolean directedMode) {
    this.directedMode = directedMode;
  }

  /**
   * Returns whether the line distance shrinks when a bundle would not fit its end nodes
   * otherwise; each edge of the bundle takes a lane one line distance wide. Default is true.
   */
  public boolean isUsingAdaptiveLineDistances() {
    return adaptiveLineDistances;
  }

  public void setUsingAdaptiveLineDistances(boolean adaptive) {
    this.adaptiveLineDistances = adaptive;
  }

  /**
   * Returns the distance between neighbouring edges of a bundle. Default is 10.
   */
  public double getLineDistance() {
    return lineDistance;
  }

  public void setLineDistance(double lineDistance) {
    this.lineDistance = lineDistance;
  }

  /**
   * Returns whether the edges of a bundle share the leading edge's ports and split
   * {@link #getAbsJoinEndDistance()} away from the nodes. Default is false.
   */
  public boolean isJoinEndsEnabled() {
    return joinEnds;
  }

  public void setJoinEndsEnabled(boolean joinEnds) {
    this.joinEnds = joinEnds;
  }

  /**
   * Returns the distance from the ports at which joined edges split. Default is 20.
   */
  public double getAbsJoinEndDistance() {
    return absJoinEndDistance;
  }

  public void setAbsJoinEndDistance(double distance) {
    this.absJoinEndDistance = distance;
  }

  /**
   * Sets whether the leading edge is moved too, so that the bundle is centred on its old path.
   * Default is true; when false the leading edge keeps its path.
   */
  public void setLeadingEdgeAdjustmentEnabled(boolean enabled) {
    this.leadingEdgeAdjustment = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider scope = graph.getDataProvider(SCOPE_DPKEY);
    DataProvider leading = graph.getDataProvider(LEADING_EDGE_DPKEY);
    Map bundleMap = new HashMap();
    ArrayList bundles = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops never join a bundle, and edges outside the scope stay visible to the core like
      // any single edge.
      if (e.isSelfLoop() || (scope != null && !scope.getBool(e))) {
        continue;
      }
      Node a = e.source();
      Node b = e.target();
      // Without directed mode the pair is ordered by node index, so edges from A to B and from B
      // to A get the same key.
      if (!directedMode && a.index() > b.index()) {
        a = e.target();
        b = e.source();
      }
      // A list of the two nodes can serve as the key because List equality and hash codes go by
      // the elements in order.
      Object key = Arrays.asList(new Object[]{a, b});
      EdgeList bundle = (EdgeList) bundleMap.get(key);
      if (bundle == null) {
        bundle = new EdgeList();
        bundleMap.put(key, bundle);
        // The separate list fixes the bundle order to first appearance, since HashMap iteration
        // order is not defined.
        bundles.add(bundle);
      }
      bundle.add(e);
    }

    GraphHider hider = new GraphHider(graph);
    ArrayList work = new ArrayList();
    for (int i = 0; i < bundles.size(); i++) {
      EdgeList bundle = (EdgeList) bundles.get(i);
      // A bundle of one edge needs no work; the core lays out its edge like any other.
      if (bundle.size() < 2) {
        continue;
      }
      Edge leader = (Edge) bundle.first();
      for (EdgeCursor ec = bundle.edges(); ec.ok(); ec.next()) {
        // The first edge marked true wins, and later marks in the same bundle are ignored.
        if (leading != null && leading.getBool(ec.edge())) {
          leader = ec.edge();
          break;
        }
      }
      Edge[] edges = new Edge[bundle.size()];
      edges[0] = leader;
      int k = 1;
      for (EdgeCursor ec = bundle.edges(); ec.ok(); ec.next()) {
        if (ec.edge() != leader) {
          edges[k++] = ec.edge();
          // The core does not see hidden edges; unhideAll brings them back right after the core
          // has run and before their paths are rebuilt.
          hider.hide(ec.edge());
        }
      }
      work.add(edges);
    }

    doLayoutCore(graph);
    hider.unhideAll();

    for (int i = 0; i < work.size(); i++) {
      layoutBundle(graph, (Edge[]) work.get(i));
    }
  }

  /**
   * Gives the edges of a bundle, leading edge first, paths parallel to the leading edge's path.
   */
  private void layoutBundle(LayoutGraph graph, Edge[] edges) {
    Edge leader = edges[0];
    YList leaderPath = graph.getPathList(leader);
    // the path without repeated points
    YList path = new YList();
    // Dropping repeated points keeps every segment length above zero, and offsetPath, extent and
    // along all divide by that length.
    for (int i = 0; i < leaderPath.size(); i++) {
      YPoint p = (YPoint) leaderPath.get(i);
      if (path.isEmpty() || !samePoint(p, (YPoint) path.get(path.size() - 1))) {
        path.add(p);
      }
    }
    int n = edges.length;
    double[] factors = new double[n];
    double maxFactor = 0;
    for (int i = 0; i < n; i++) {
      if (leadingEdgeAdjustment) {
        // slots centred on the old path; the leader takes the middle one
        int slot = i == 0 ? (n - 1) / 2 : (i <= (n - 1) / 2 ? i - 1 : i);
        // Example, n = 3: the leader gets slot 1 and factor 0, edge 1 gets slot 0 and factor -1,
        // and edge 2 gets slot 2 and factor 1. For n = 4 the middle is 1.5, so the leader gets
        // -0.5 and moves half a distance.
        factors[i] = slot - (n - 1) / 2.0;
      } else {
        // Without adjustment the leader stays at 0 and the other edges alternate outwards as 1,
        // -1, 2, -2 and so on, using integer division of i + 1.
        factors[i] = i == 0 ? 0 : ((i + 1) / 2) * (i % 2 == 1 ? 1 : -1);
      }
      maxFactor = Math.max(maxFactor, Math.abs(factors[i]));
    }
    // With fewer than two distinct points there is no direction to offset along, so every other
    // edge copies the leader's path, turned to its own direction.
    if (path.size() < 2) {
      for (int i = 1; i < n; i++) {
        setPath(graph, edges[i], leader, leaderPath);
      }
      return;
    }
    double distance = lineDistance;
    // The bundle spans 2·maxFactor + 1 lanes across the narrower end node. Example: three adjusted
    // edges (maxFactor 1) at a node 24 wide across the edge give min(10, 24 / 3) = 8.
    if (adaptiveLineDistances && maxFactor > 0) {
      double extent = Math.min(
          extent(graph.getNodeLayout(leader.source()), (YPoint) path.get(0), (YPoint) path.get(1)),
          extent(graph.getNodeLayout(leader.target()), (YPoint) path.get(path.size() - 2),
              (YPoint) path.get(path.size() - 1)));
      distance = Math.min(distance, extent / (2 * maxFactor + 1));
    }
    for (int i = 0; i < n; i++) {
      // A leader with factor 0 keeps the core's path exactly; with an even bundle and adjustment
      // it gets a non-zero factor and is moved like the rest.
      if (i == 0 && factors[0] == 0) {
        continue;
      }
      YList parallel = offsetPath(path, factors[i] * distance);
      if (joinEnds) {
        parallel = joinEnds(path, parallel);
      }
      setPath(graph, edges[i], leader, parallel);
    }
  }

  /**
   * Sets a path given in the leading edge's direction.
   */
  private static void setPath(LayoutGraph graph, Edge e, Edge leader, YList path) {
    YList copy = new YList(path);
    // Edges of a bundle share their end nodes, so an edge whose source differs from the leader's
    // runs the other way and needs the path reversed; the copy leaves the caller's list as it was.
    if (e.source() != leader.source()) {
      copy.reverse();
    }
    graph.setPath(e, copy);
  }

  /**
   * Returns the size of the node across the segment from p to q.
   */
  private static double extent(NodeLayout nl, YPoint p, YPoint q) {
    // The node's width is weighted by the segment's vertical part and its height by the horizontal
    // part. Example: a horizontal segment gives the node's height and a vertical one gives its
    // width.
    double len = dist(p, q);
    return (Math.abs(q.y - p.y) * nl.getWidth() + Math.abs(q.x - p.x) * nl.getHeight()) / len;
  }

  /**
   * Returns the path moved sideways by the given distance; every segment stays parallel to its
   * original.
   */
  private static YList offsetPath(YList path, double o) {
    int m = path.size();
    double[] nx = new double[m - 1];
    double[] ny = new double[m - 1];
    for (int i = 0; i < m - 1; i++) {
      YPoint p = (YPoint) path.get(i);
      YPoint q = (YPoint) path.get(i + 1);
      double len = dist(p, q);
      // (nx, ny) is the unit normal of segment i, its direction turned a quarter; a positive
      // offset moves the path to that side.
      nx[i] = -(q.y - p.y) / len;
      ny[i] = (q.x - p.x) / len;
    }
    YList result = new YList();
    for (int i = 0; i < m; i++) {
      YPoint p = (YPoint) path.get(i);
      double ox;
      double oy;
      if (i == 0 || i == m - 1) {
        int s = i == 0 ? 0 : m - 2;
        ox = nx[s];
        oy = ny[s];
      } else {
        // meet of the two moved segments
        double denom = 1 + nx[i - 1] * nx[i] + ny[i - 1] * ny[i];
        // A denominator near zero means the path turns back on itself and the mitre would run off
        // to infinity, so the corner moves along the first normal only.
        if (denom < 1e-6) {
          ox = nx[i - 1];
          oy = ny[i - 1];
        } else {
          ox = (nx[i - 1] + nx[i]) / denom;
          oy = (ny[i - 1] + ny[i]) / denom;
        }
      }
      result.add(new YPoint(p.x + o * ox, p.y + o * oy));
    }
    return result;
  }

  /**
   * Lets a moved path start and end at the leading path's ports: it follows the leading path for
   * the join distance and then steps over to its own line.
   */
  private YList joinEnds(YList path, YList parallel) {
    int m = path.size();
    // On a single segment both split points lie on that segment, so each may use at most a third
    // of it to keep them apart; otherwise each may use at most half of its end segment.
    double share = m == 2 ? 3 : 2;
    YList result = new YList();
    YPoint p = (YPoint) path.get(0);
    // Example: a leader path from (0,0) to (90,0) with offset 10 and join distance 20 gives (0,0),
    // (20,0), (20,10), (70,10), (70,0), (90,0).
    YPoint s = along(p, (YPoint) path.get(1), absJoinEndDistance, share);
    YPoint moved = (YPoint) parallel.get(0);
    result.add(p);
    result.add(s);
    // Shifting the split point by the first moved point's offset puts it on the moved first
    // segment, because that offset is the same along the whole segment.
    result.add(new YPoint(s.x + moved.x - p.x, s.y + moved.y - p.y));
    for (int i = 1; i < m - 1; i++) {
      result.add(parallel.get(i));
    }
    p = (YPoint) path.get(m - 1);
    s = along(p, (YPoint) path.get(m - 2), absJoinEndDistance, share);
    moved = (YPoint) parallel.get(m - 1);
    result.add(new YPoint(s.x + moved.x - p.x, s.y + moved.y - p.y));
    result.add(s);
    result.add(p);
    return result;
  }

  /**
   * Returns the point at distance d from one point towards another, but at most at the given
   * share of the way.
   */
  private static YPoint along(YPoint from, YPoint to, double d, double share) {
    double len = dist(from, to);
    // Capping at len / share keeps the point inside the segment; len is never zero for the
    // distinct points the callers pass.
    d = Math.min(d, len / share);
    return new YPoint(from.x + (to.x - from.x) * d / len, from.y + (to.y - from.y) * d / len);
  }

  private static boolean samePoint(YPoint p, YPoint q) {
    return p.x == q.x && p.y == q.y;
  }

  private static double dist(YPoint p, YPoint q) {
    return Math.sqrt((q.x - p.x) * (q.x - p.x) + (q.y - p.y) * (q.y - p.y));
  }
}
