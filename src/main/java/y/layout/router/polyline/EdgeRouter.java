/*
 * Runs as a layout stage: the core layouter runs first, then doLayout collects the edges marked
 * under the selected-edges key and builds a partition of the nodes' bounding box plus a margin
 * into cells. A PathSearch with its cost extensions then finds a path per edge, and the edges of
 * one edge group are searched together in a context of their own. The found paths are turned into
 * segments with preferred locations, and placeSegments spreads the parallel segments of routed and
 * kept edges over channels, orders them and assigns locations that respect the minimal distances
 * and the grid. Finally the routes are written as bends and ports, edges without a path get a
 * one-bend fallback, and a self-crossing removal pass runs while the paths of the kept edges are
 * saved and put back. All temporary data providers and maps live only for the run and are removed
 * in a finally block.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YLineSegmentCursor;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.Direction;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.grouping.Grouping;
import y.util.DataProviderAdapter;

/**
 * Routes edges orthogonally around the nodes. The plane is divided into cells by the nodes and
 * their surroundings, and for each edge the cheapest sequence of cells from its source to its
 * target is searched; the costs come from the length, the bends, node crossings, distances to
 * nodes and the port constraints or candidates of the edge (see {@link PenaltySettings}).
 */
public class EdgeRouter extends AbstractLayoutStage
{
  /** Routes all edges. */
  public static final byte ROUTE_ALL_EDGES = 0;
  /** Routes the edges marked under the selected edges key. */
  public static final byte ROUTE_SELECTED_EDGES = 2;
  /** Routes the edges at the nodes marked under the selected nodes key. */
  public static final byte ROUTE_EDGES_AT_SELECTED_NODES = 4;

  /**
   * The key of an edge data provider that gives an {@link EdgeLayoutDescriptor} per edge.
   */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";

  /** The key under which each edge's entries in the cells' span trackers are kept during a run. */
  static final Object EDGE_CELL_ENTRIES_KEY = "y.layout.router.polyline.EdgeRouter.EDGE_CELL_ENTRIES_KEY";
  /** The key under which the edge group of each edge is kept during a run. */
  static final Object EDGE_GROUP_DPKEY = "y.layout.router.polyline.EdgeRouter.EDGE_GROUP_DPKEY";

  private byte sphereOfAction = ROUTE_ALL_EDGES;
  private Object selectedEdgesDpKey = Layouter.SELECTED_EDGES;
  private Object selectedNodesDpKey = Layouter.SELECTED_NODES;
  private boolean considerNodeLabelsEnabled;
  private boolean considerEdgeLabelsEnabled;
  /**
   * Also widens the partition margin in doLayout, as 50 + 2 * max(0, distance): the default 10
   * gives 70, and any negative value gives 50.
   */
  private double minimalNodeToEdgeDistance = 10;
  /**
   * The default of Long.MAX_VALUE milliseconds sets no practical limit.
   */
  private long maximumDuration = Long.MAX_VALUE;
  /**
   * Used for every edge without a descriptor of its own; its edge-to-edge distance also sets the
   * partition spacing in doLayout.
   */
  private EdgeLayoutDescriptor defaultEdgeLayoutDescriptor = new EdgeLayoutDescriptor();
  /**
   * Null means no grid, and then Slot.onGrid is false and snapping leaves every value unchanged.
   */
  private Grid grid;
  /**
   * Set only while doLayout runs and cleared in its finally block, so getPartition returns null
   * outside a run.
   */
  private GraphPartition partition;

  public EdgeRouter()
  {
    this(null);
  }

  public EdgeRouter(Layouter core)
  {
    super(core);
  }

  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  /**
   * Sets which edges are routed: ROUTE_ALL_EDGES, ROUTE_SELECTED_EDGES or
   * ROUTE_EDGES_AT_SELECTED_NODES.
   */
  public void setSphereOfAction(byte sphereOfAction)
  {
    // Only the three constants are accepted; a value such as 1 or 3 throws.
    if (sphereOfAction != ROUTE_ALL_EDGES && sphereOfAction != ROUTE_SELECTED_EDGES
        && sphereOfAction != ROUTE_EDGES_AT_SELECTED_NODES) {
      throw new IllegalArgumentException("Argument '" + sphereOfAction + "' not allowed.");
    }
    this.sphereOfAction = sphereOfAction;
  }

  public Object getSelectedEdgesDpKey()
  {
    return selectedEdgesDpKey;
  }

  public void setSelectedEdgesDpKey(Object selectedEdgesDpKey)
  {
    this.selectedEdgesDpKey = selectedEdgesDpKey;
  }

  public Object getSelectedNodesDpKey()
  {
    return selectedNodesDpKey;
  }

  public void setSelectedNodesDpKey(Object selectedNodesDpKey)
  {
    this.selectedNodesDpKey = selectedNodesDpKey;
  }

  public boolean isConsiderNodeLabelsEnabled()
  {
    return considerNodeLabelsEnabled;
  }

  public void setConsiderNodeLabelsEnabled(boolean enabled)
  {
    this.considerNodeLabelsEnabled = enabled;
  }

  public boolean isConsiderEdgeLabelsEnabled()
  {
    return considerEdgeLabelsEnabled;
  }

  public void setConsiderEdgeLabelsEnabled(boolean enabled)
  {
    this.considerEdgeLabelsEnabled = enabled;
  }

  /**
   * The distance the edges keep from nodes where there is room; zero or less for none.
   */
  public double getMinimalNodeToEdgeDistance()
  {
    return minimalNodeToEdgeDistance;
  }

  public void setMinimalNodeToEdgeDistance(double distance)
  {
    this.minimalNodeToEdgeDistance = distance;
  }

  /**
   * The time in milliseconds after which the search stops; edges routed by then keep their paths,
   * the others get a simple orthogonal route.
   */
  public long getMaximumDuration()
  {
    return maximumDuration;
  }

  public void setMaximumDuration(long maximumDuration)
  {
    this.maximumDuration = maximumDuration;
  }

  public EdgeLayoutDescriptor getDefaultEdgeLayoutDescriptor()
  {
    return defaultEdgeLayoutDescriptor;
  }

  public void setDefaultEdgeLayoutDescriptor(EdgeLayoutDescriptor descriptor)
  {
    this.defaultEdgeLayoutDescriptor = descriptor;
  }

  /**
   * Returns the descriptor given for the edge under {@link #EDGE_LAYOUT_DESCRIPTOR_DPKEY}, or the
   * default one.
   */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor(Edge edge)
  {
    // The provider is looked up on the edge's own graph on each call; a provider that returns null
    // for an edge also leads to the default.
    DataProvider dp = edge.getGraph().getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    EdgeLayoutDescriptor descriptor = dp != null ? (EdgeLayoutDescriptor) dp.get(edge) : null;
    return descriptor != null ? descriptor : defaultEdgeLayoutDescriptor;
  }

  /**
   * The grid the segments are placed on, or <code>null</code>.
   */
  public Grid getGrid()
  {
    return grid;
  }

  public void setGrid(Grid grid)
  {
    this.grid = grid;
  }

  /**
   * Returns the partition of the current run.
   */
  Partition getPartition()
  {
    return partition;
  }

  /**
   * Returns whether the edge is ignored completely.
   */
  boolean isExcluded(Edge edge, Graph graph)
  {
    // Such edges are left out when doLayout collects the fixed edge infos for segment placement.
    return edge.isSelfLoop() || !graph.contains(edge);
  }

  /**
   * Returns whether the edge is routed in the current run.
   */
  boolean isRoutedEdge(Edge edge, LayoutGraph graph)
  {
    DataProvider dp = graph.getDataProvider(selectedEdgesDpKey);
    // Without a provider under the selected-edges key no edge is routed, and self-loops are never
    // routed even when they are marked.
    return dp != null && dp.getBool(edge) && isRoutable(edge, graph);
  }

  /**
   * Returns whether the labels of the edge move with it, so that they are no obstacles.
   */
  boolean d(Edge edge, LayoutGraph graph)
  {
    // Delegates to isRoutedEdge, so the labels of edges that are not routed in this run stay
    // obstacles.
    return isRoutedEdge(edge, graph);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    // The core layouter runs before anything else, so routing works on the node positions that it
    // produces.
    doLayoutCore(graph);
    // The scope must check and install its selection providers before the first isRoutedEdge call;
    // the finally block restores them.
    SphereOfActionScope scope = new SphereOfActionScope(graph, this);
    scope.verifyDataProviders();
    scope.installSelectionProviders();
    Grouping grouping = new Grouping(graph);
    // These providers serve the extensions and stages used below and are removed again in the
    // finally block.
    EdgeMap cellEntries = graph.createEdgeMap();
    NodeMap portsInfo = graph.createNodeMap();
    graph.addDataProvider(EDGE_CELL_ENTRIES_KEY, cellEntries);
    graph.addDataProvider(NodePortsInfo.portsInfoKey, portsInfo);
    // Lets the self-crossing removal stage see each edge's effective descriptor, which is the
    // default one for edges that have none.
    graph.addDataProvider(SelfCrossingRemovalStage.layoutDescriptorKey, new DataProviderAdapter() {
      public Object get(Object edge) {
        return getEdgeLayoutDescriptor((Edge) edge);
      }
    });
    try {
      PathSearchConfiguration conf = new PathSearchConfiguration(graph, grouping, this);
      conf.setStartTime(System.currentTimeMillis());
      // Called on the class, so the id counter is shared between runs; resetting it here gives
      // every run fresh cell ids.
      PartitionCell.resetIds();

      List partitionExtensions = new ArrayList();
      partitionExtensions.add(new ObstacleLayoutExtension());
      partitionExtensions.add(new NodeDistanceObstacles());
      partitionExtensions.add(new PortObstacleExtension());
      partitionExtensions.add(new NodeLabelObstacleExtension());
      partitionExtensions.add(new EdgeLabelObstacleExtension());
      partitionExtensions.add(new PartitionGridExtension());
      partitionExtensions.add(new PartitionCellEdgeTracker());
      partition = new GraphPartition(partitionExtensions);
      // The box is the union of all node rectangles; with no nodes it stays null and an empty
      // rectangle at the origin is used instead.
      YRectangle box = null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        YRectangle r = graph.getRectangle(nc.node());
        box = box == null ? r : union(box, r);
      }
      double margin = 50 + 2 * Math.max(0, minimalNodeToEdgeDistance);
      // the grouping extension comes first: it turns edges with a target group id around, and
      // the partition is built from the graph as it sees it
      PathSearch search = new PathSearch(partition, conf);
      search.addPathSearchExtension(new GroupingPathSearchExtension());
      search.addPathSearchExtension(new PolylineAlignmentExtension());
      search.addPathSearchExtension(new NodeCrossingExtension());
      search.addPathSearchExtension(new MinimalNodeDistancePenalty());
      search.addPathSearchExtension(new NodeToEdgeDistancePenalty());
      search.addPathSearchExtension(new SourceTargetIntersectionExtension());
      search.addPathSearchExtension(new NodeCornerDistanceExtension());
      search.addPathSearchExtension(new MinEdgeDistancePenaltyExtension());
      search.addPathSearchExtension(new EdgeCrossingExtension());
      search.addPathSearchExtension(new NodeLabelCrossingExtension());
      search.addPathSearchExtension(new EdgeLabelCrossingExtension());
      search.addPathSearchExtension(new GroupNodeCrossingPenaltyExtension());
      search.addPathSearchExtension(new GroupNodeEdgeDistanceExtension());
      search.addPathSearchExtension(new PartitionGridReentrancePenalty());
      // Initialized only after all extensions have been added to the partition and the search. The
      // partition gets the default descriptor's edge distance for all edges, not the per-edge
      // values.
      partition.initialize(conf, box != null ? box : new YRectangle(0, 0, 0, 0), margin, defaultEdgeLayoutDescriptor.getMinimalEdgeToEdgeDistance(), grid);

      // the edges of one edge group are routed together in a context of their own
      PathSearchResult result = new PathSearchResult(conf);
      // edges keeps the routed edges in graph order for the write-back below, while the batches
      // split them up for the search.
      EdgeList edges = new EdgeList();
      EdgeList ungrouped = new EdgeList();
      HashMap groupEdges = new HashMap();
      List batches = new ArrayList();
      DataProvider groups = graph.getDataProvider(EDGE_GROUP_DPKEY);
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (isRoutedEdge(e, graph)) {
          edges.add(e);
          Object group = groups != null ? groups.get(e) : null;
          // A grouped edge whose group value is new gets a fresh batch, added in order of first
          // appearance. Ungrouped edges always go to the one ungrouped list, so batch is never
          // null for them.
          EdgeList batch = group != null ? (EdgeList) groupEdges.get(group) : ungrouped;
          if (batch == null) {
            groupEdges.put(group, batch = new EdgeList());
            batches.add(batch);
          }
          batch.add(e);
        }
      }
      // The ungrouped batch is appended last, so those edges are searched after every edge group.
      batches.add(ungrouped);
      for (Iterator it = batches.iterator(); it.hasNext();) {
        EdgeList batch = (EdgeList) it.next();
        // Only the ungrouped batch can be empty here, because a group batch gets its first edge
        // when it is created.
        if (!batch.isEmpty()) {
          search.findPaths(new PathSearchContext(search, result, batch));
        }
      }
      List routed = new ArrayList();
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // A null path means the search gave no final path for this edge, so it gets the one-bend
        // fallback instead.
        Path path = search.getFinalizedPath(e);
        if (path != null) {
          EdgeInfo info = result.getEdgeInfo(path);
          setIdealLocations(graph, info, conf.getEdgeData(e));
          routed.add(info);
        } else {
          writeFallbackRoute(graph, e);
        }
      }
      List fixed = new ArrayList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Collects the infos of edges that are neither routed now nor excluded, so that their
        // segments are fixed neighbours in placeSegments.
        EdgeInfo info = isRoutedEdge(e, graph) || isExcluded(e, graph) ? null : result.getEdgeInfo(e);
        if (info != null) {
          fixed.add(info);
        }
      }
      // Segments must be placed before they are written, because writeRoute and the cell update
      // read each segment's location.
      placeSegments(graph, routed, fixed, result, conf);
      for (Iterator it = routed.iterator(); it.hasNext();) {
        EdgeInfo info = (EdgeInfo) it.next();
        for (Iterator cells = info.getEdgeCellInfos().iterator(); cells.hasNext();) {
          EdgeCellInfo cellInfo = (EdgeCellInfo) cells.next();
          // Only the cell entries that belong to this edge are refreshed from its placed segments.
          if (cellInfo.getEdge() == info.getEdge()) {
            cellInfo.getType();
            cellInfo.updateFromEdgeInfo(info);
          }
        }
        writeRoute(graph, info, conf.getEdgeData(info.getEdge()));
      }
      // Search and partition state is released before the self-crossing pass, which works on the
      // written routes alone.
      search.cleanup();
      partition.cleanup();
      // the kept edges stay as they are
      EdgeList kept = new EdgeList();
      List keptPaths = new ArrayList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!isRoutedEdge(ec.edge(), graph)) {
          kept.add(ec.edge());
          keptPaths.add(graph.getPathList(ec.edge()));
        }
      }
      new SelfCrossingRemovalStage(true).doLayout(graph);
      Iterator paths = keptPaths.iterator();
      for (EdgeCursor ec = kept.edges(); ec.ok(); ec.next()) {
        graph.setPath(ec.edge(), (YList) paths.next());
      }
    } finally {
      // Runs even when routing throws, so the graph does not keep the temporary providers, maps or
      // selection providers, and no partition outlives the run.
      graph.removeDataProvider(SelfCrossingRemovalStage.layoutDescriptorKey);
      graph.removeDataProvider(NodePortsInfo.portsInfoKey);
      graph.removeDataProvider(EDGE_CELL_ENTRIES_KEY);
      graph.disposeNodeMap(portsInfo);
      graph.disposeEdgeMap(cellEntries);
      grouping.dispose();
      scope.restoreSelectionProviders();
      partition = null;
    }
  }

  /**
   * Returns the smallest rectangle that contains both: (0,0,10,10) and (20,5,10,10) give x 0, y 0,
   * width 30 and height 15.
   */
  private static YRectangle union(YRectangle r1, YRectangle r2)
  {
    double x = Math.min(r1.x, r2.x), y = Math.min(r1.y, r2.y);
    return new YRectangle(x, y, Math.max(r1.x + r1.width, r2.x + r2.width) - x,
        Math.max(r1.y + r1.height, r2.y + r2.height) - y);
  }

  /**
   * Gives each segment of the path its preferred location inside its location range: the first
   * and last segments run to the port or the node centre, a middle segment lies between the
   * segments two steps before and after it.
   */
  private void setIdealLocations(LayoutGraph graph, EdgeInfo info, EdgePortCandidates candidates)
  {
    Edge e = info.getEdge();
    int m = info.segmentCount();
    YPoint sc = graph.getCenter(e.source());
    YPoint tc = graph.getCenter(e.target());
    YPoint sp = fixedPort(candidates, info.path, true);
    YPoint tp = fixedPort(candidates, info.path, false);
    double[] loc = new double[m];
    for (int j = 0; j < m; j++) {
      SegmentInfo si = info.getSegmentInfo(j);
      Interval range = locationRange(graph, info, j);
      double ideal = range.getCenter();
      if (j == 0) {
        // A single-segment path without a fixed source port aims halfway between the centres:
        // centres (0,0) and (100,40) give (50,20), whose x is used for a vertical segment.
        ideal = coordinate(sp != null ? sp : (m == 1 ? new YPoint((sc.x + tc.x) * 0.5, (sc.y + tc.y) * 0.5) : sc), si);
      } else if (j == m - 1) {
        ideal = coordinate(tp != null ? tp : tc, si);
      }
      // Clamped into the narrowed range, so the first and last minimal lengths are kept where the
      // range allows.
      loc[j] = range.getClosest(ideal);
    }
    // Two passes let changes spread along the path; paths with fewer than three segments skip this
    // loop. Each middle segment is placed between the segments two steps away, using the port or
    // node centre coordinate past the ends. Example: a=0, b=100 and range [120,160] give 140
    // clamped to 100, then to 120.
    for (int pass = 0; pass < 2; pass++) {
      for (int j = 1; j < m - 1; j++) {
        SegmentInfo si = info.getSegmentInfo(j);
        double a = j >= 2 ? loc[j - 2] : coordinate(sp != null ? sp : sc, si);
        double b = j + 2 < m ? loc[j + 2] : coordinate(tp != null ? tp : tc, si);
        Interval range = locationRange(graph, info, j);
        loc[j] = range.getClosest(new Interval(a, b).getClosest(range.getCenter()));
      }
    }
    for (int j = 0; j < m; j++) {
      info.getSegmentInfo(j).setLocation(loc[j]);
    }
  }

  /**
   * Returns the location range of the segment with the given index, narrowed where it leaves room
   * so that the first and last segments keep the descriptor's minimal lengths.
   */
  private Interval locationRange(LayoutGraph graph, EdgeInfo info, int j)
  {
    Interval range = info.getSegmentInfo(j).getLocationRange();
    int m = info.segmentCount();
    EdgeLayoutDescriptor descriptor = getEdgeLayoutDescriptor(info.getEdge());
    // The segment after the first decides how long the first one is, and the segment before the
    // last decides the last one's length. For m = 3 the middle segment gets both narrowings.
    if (j == 1) {
      range = keepLength(range, graph.getRectangle(info.getEdge().source()), info.getSegmentInfo(0), true,
          descriptor.getMinimalFirstSegmentLength());
    }
    if (j == m - 2) {
      range = keepLength(range, graph.getRectangle(info.getEdge().target()), info.getSegmentInfo(m - 1), false,
          descriptor.getMinimalLastSegmentLength());
    }
    return range;
  }

  // the part of the range at least the length away from where the segment leaves or enters the
  // box, or the whole range if no part is
  private static Interval keepLength(Interval range, YRectangle box, SegmentInfo si, boolean source, double length)
  {
    // Example: a first segment going DOWN from a source box at y 0 with height 30 and length 5
    // allows the next segment only at 35 or more.
    double b = border(box, si, source);
    boolean forward = si.getDirection() == Direction.DOWN || si.getDirection() == Direction.RIGHT;
    Interval part = Interval.calculateIntersection(range, forward == source
        ? new Interval(b + length, Double.MAX_VALUE) : new Interval(-Double.MAX_VALUE, b - length));
    return part != null ? part : range;
  }

  /**
   * Writes the placed segments of the path as bends and ports.
   */
  private void writeRoute(LayoutGraph graph, EdgeInfo info, EdgePortCandidates candidates)
  {
    Edge e = info.getEdge();
    int m = info.segmentCount();
    YPoint sc = graph.getCenter(e.source());
    YPoint tc = graph.getCenter(e.target());
    YPoint sp = fixedPort(candidates, info.path, true);
    YPoint tp = fixedPort(candidates, info.path, false);
    double[] loc = new double[m];
    for (int j = 0; j < m; j++) {
      loc[j] = info.getSegmentInfo(j).getLocation();
    }
    List points = new ArrayList();
    SegmentInfo first = info.getSegmentInfo(0);
    SegmentInfo last = info.getSegmentInfo(m - 1);
    // Without a fixed port the route starts at the source centre projected onto the first
    // segment's location; clip then moves this point onto the node border.
    points.add(sp != null ? sp : (first.isVertical() ? new YPoint(loc[0], sc.y) : new YPoint(sc.x, loc[0])));
    for (int j = 0; j < m - 1; j++) {
      // A bend lies where segment j meets segment j+1: for a vertical segment j, x is loc[j] and y
      // is loc[j+1], so loc 10 and 40 give the bend (10,40).
      points.add(info.getSegmentInfo(j).isVertical() ? new YPoint(loc[j], loc[j + 1]) : new YPoint(loc[j + 1], loc[j]));
    }
    points.add(tp != null ? tp : (last.isVertical() ? new YPoint(loc[m - 1], tc.y) : new YPoint(tc.x, loc[m - 1])));
    // Only ends without a fixed port are clipped. The target end is clipped by reversing the list
    // so that clip works from the front, and reversing it back afterwards.
    if (sp == null) {
      clip(points, graph.getRectangle(e.source()));
    }
    if (tp == null) {
      Collections.reverse(points);
      clip(points, graph.getRectangle(e.target()));
      Collections.reverse(points);
    }
    writePoints(graph, e, points);
  }

  /**
   * Gathers the segments of the routed edges, and those of the kept edges, into channels of
   * parallel segments whose ranges and extents meet, orders each channel with
   * {@link TotalEdgeOrderingComparator} and gives the segments locations in that order that keep
   * the minimal edge-to-edge distance, on the grid where one is set. The segments of one
   * {@link SegmentGroup} get one location.
   */
  private void placeSegments(LayoutGraph graph, List routed, List fixed, PathSearchResult result,
                             PathSearchConfiguration conf)
  {
    List slots = new ArrayList();
    HashMap groupSlots = new HashMap();
    // Maps each SegmentInfo to its slot, so that the sorted segments of a channel can be turned
    // back into slots.
    HashMap segmentSlots = new HashMap();
    // Pass 0 takes the routed edges and pass 1 the fixed ones, so routed segments come first in
    // the slots and in each channel before sorting.
    for (int k = 0; k < 2; k++) {
      for (Iterator it = (k == 0 ? routed : fixed).iterator(); it.hasNext();) {
        EdgeInfo info = (EdgeInfo) it.next();
        double distance = getEdgeLayoutDescriptor(info.getEdge()).getMinimalEdgeToEdgeDistance();
        for (int j = 0; j < info.segmentCount(); j++) {
          SegmentInfo si = info.getSegmentInfo(j);
          // a routed segment reaches from where its neighbours may still be placed
          Interval extent = k == 1 ? si.getMaxExtension() : Interval.calculateUnion(
              j > 0 ? info.getSegmentInfo(j - 1).getLocationRange() : point(border(graph.getRectangle(info.getEdge().source()), si, true)),
              j + 1 < info.segmentCount() ? info.getSegmentInfo(j + 1).getLocationRange() : point(border(graph.getRectangle(info.getEdge().target()), si, false)));
          // All segments of one SegmentGroup share one slot, whose range starts from the group's
          // common range; a segment without a group gets a slot of its own.
          SegmentGroup group = si.getSegmentGroup();
          Slot slot = group != null ? (Slot) groupSlots.get(group) : null;
          if (slot == null) {
            slot = new Slot(si.isVertical(), k == 1);
            slots.add(slot);
            if (group != null) {
              groupSlots.put(group, slot);
              slot.range = group.getCommonLocationRange();
            }
          }
          // Routed segments bring the range narrowed for the minimal end lengths, fixed segments
          // their plain range.
          slot.add(si, k == 1 ? si.getLocationRange() : locationRange(graph, info, j), extent, distance);
          segmentSlots.put(si, slot);
        }
      }
    }
    // gather the slots into channels: connected sets of slots that meet
    int n = slots.size();
    int[] parent = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
    }
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        Slot a = (Slot) slots.get(i), b = (Slot) slots.get(j);
        // Two slots join a channel when they are parallel, their extents meet and their ranges lie
        // closer than the larger minimal distance. Joining is transitive, so a chain of such slots
        // becomes one channel.
        if (a.vertical == b.vertical && a.meets(b)
            && a.range.distanceTo(b.range) < Math.max(a.distance, b.distance)) {
          parent[root(parent, i)] = root(parent, j);
        }
      }
    }
    HashMap channelOf = new HashMap();
    YList channels = new YList();
    for (int i = 0; i < n; i++) {
      Slot slot = (Slot) slots.get(i);
      Integer r = new Integer(root(parent, i));
      Channel channel = (Channel) channelOf.get(r);
      if (channel == null) {
        channelOf.put(r, channel = new Channel());
        channels.add(channel);
      }
      // Each channel starts with its segments in slot order, routed ones first, and this is the
      // order the sort begins from.
      channel.getSegments().addAll(slot.segments);
    }
    TotalEdgeOrderingComparator comparator = new TotalEdgeOrderingComparator(channels, result, conf);
    for (Iterator it = channels.iterator(); it.hasNext();) {
      List segments = ((Channel) it.next()).getSegments();
      // an insertion sort, which does not rely on the order being transitive
      for (int i = 1; i < segments.size(); i++) {
        for (int j = i; j > 0 && comparator.compare(segments.get(j - 1), segments.get(j)) > 0; j--) {
          // List.set returns the element it replaces, so this single line swaps the positions j-1
          // and j.
          segments.set(j, segments.set(j - 1, segments.get(j)));
        }
      }
      List ordered = new ArrayList();
      for (Iterator s = segments.iterator(); s.hasNext();) {
        // A slot takes the position of the first of its segments in the sorted order.
        Object slot = segmentSlots.get(s.next());
        if (!ordered.contains(slot)) {
          ordered.add(slot);
        }
      }
      // The first attempt uses the comparator's order and the full minimal distances.
      if (!assignLocations(ordered, Double.MAX_VALUE)) {
        // the order leaves a slot no room inside its range: order the slots by their ranges
        Collections.sort(ordered, new Comparator() {
          public int compare(Object o1, Object o2) {
            Interval r1 = ((Slot) o1).range, r2 = ((Slot) o2).range;
            return r1.getMax() != r2.getMax() ? Double.compare(r1.getMax(), r2.getMax()) : Double.compare(r1.getMin(), r2.getMin());
          }
        });
        if (!assignLocations(ordered, Double.MAX_VALUE)) {
          // less room than the minimal distance asks for: the largest distance, in steps of 1/64,
          // that fits
          int fits = 0, fails = 0;
          // fails starts at the largest slot distance counted in 64ths, so 5 gives 320. Each step
          // halves the gap, so about nine calls reach two neighbouring values, and the last call
          // applies the largest k that succeeded, or 0.
          for (Iterator s = ordered.iterator(); s.hasNext();) {
            fails = Math.max(fails, (int) Math.ceil(((Slot) s.next()).distance * 64));
          }
          while (fails - fits > 1) {
            int k = (fits + fails) / 2;
            if (assignLocations(ordered, k / 64.0)) {
              fits = k;
            } else {
              fails = k;
            }
          }
          assignLocations(ordered, fits / 64.0);
        }
      }
    }
  }

  private static int root(int[] parent, int i)
  {
    while (parent[i] != i) {
      // Path halving: with parent [0,0,1,2] and i = 3, parent[3] becomes 1, then i moves to 0 and
      // 0 is returned.
      i = parent[i] = parent[parent[i]];
    }
    return i;
  }

  /**
   * Gives the ordered slots of one channel locations inside their ranges, each at least the
   * minimal distance, or at most the given one, after the slots before it that it meets, as near
   * to its ideal location as that allows. Returns whether every slot found room inside its range.
   */
  private boolean assignLocations(List ordered, double maxDistance)
  {
    int n = ordered.size();
    double[] lo = new double[n], hi = new double[n];
    for (int i = 0; i < n; i++) {
      Slot s = (Slot) ordered.get(i);
      // Fixed slots are pinned to their ideal location; free slots get bounds snapped inwards onto
      // grid lines.
      lo[i] = s.fixed ? s.ideal : s.snap(s.range.getMin(), 1);
      hi[i] = s.fixed ? s.ideal : s.snap(s.range.getMax(), -1);
      // Forward pass: a free slot's lower bound rises to at least the lower bound of each earlier
      // slot it meets plus the spacing, so lo 0 and spacing 5 give a lower bound of at least 5 for
      // the next slot.
      for (int j = 0; j < i; j++) {
        Slot t = (Slot) ordered.get(j);
        if (!s.fixed && t.meets(s)) {
          lo[i] = Math.max(lo[i], s.snap(lo[j] + s.spacing(t, maxDistance), 1));
        }
      }
    }
    // Backward pass: upper bounds drop in the same way from the later slots it meets, and a fixed
    // slot's pinned location limits its neighbours on both sides.
    for (int i = n - 1; i >= 0; i--) {
      Slot s = (Slot) ordered.get(i);
      for (int j = i + 1; j < n; j++) {
        Slot t = (Slot) ordered.get(j);
        if (!s.fixed && t.meets(s)) {
          hi[i] = Math.min(hi[i], s.snap(hi[j] - s.spacing(t, maxDistance), -1));
        }
      }
    }
    double[] loc = new double[n];
    boolean room = true;
    for (int i = 0; i < n; i++) {
      Slot s = (Slot) ordered.get(i);
      // A free slot starts at its snapped ideal and is pushed past the earlier slots it meets.
      // Example: ideal 12, range [0,50], a neighbour at 10 and spacing 5 give 15, which is then
      // clamped into [lo, hi].
      double v = s.ideal;
      if (!s.fixed) {
        v = s.snap(s.range.getClosest(v), 0);
        for (int j = 0; j < i; j++) {
          Slot t = (Slot) ordered.get(j);
          if (t.meets(s)) {
            v = Math.max(v, s.snap(loc[j] + s.spacing(t, maxDistance), 1));
          }
        }
        // When lo > hi there is no room, and only the slot's range is kept, without the spacing.
        v = lo[i] <= hi[i] ? Math.min(Math.max(v, lo[i]), hi[i]) : s.range.getClosest(v);
        // Only free slots can clear room; fixed slots never change it.
        room &= lo[i] <= hi[i];
      }
      loc[i] = v;
      // Every segment of the slot gets the same location, which keeps the segments of a group
      // aligned.
      for (Iterator it = s.segments.iterator(); it.hasNext();) {
        ((SegmentInfo) it.next()).setLocation(v);
      }
    }
    return room;
  }

  /**
   * One location to give: a segment, or the segments of one segment group.
   */
  private class Slot
  {
    final boolean vertical;
    final boolean fixed;
    final List segments = new ArrayList();
    /**
     * The intersection of the members' ranges; a member whose range misses it is still added but
     * leaves the range as it is.
     */
    Interval range;
    Interval extent;
    /**
     * For a free slot this is the running mean of its members' locations; a fixed slot takes its
     * last member's location. Either value is clamped into the range.
     */
    double ideal;
    /**
     * The largest minimal edge-to-edge distance among the members; it starts at 0.
     */
    double distance;

    Slot(boolean vertical, boolean fixed)
    {
      this.vertical = vertical;
      this.fixed = fixed;
    }

    void add(SegmentInfo si, Interval r, Interval segmentExtent, double edgeDistance)
    {
      segments.add(si);
      Interval common = range == null ? r : Interval.calculateIntersection(range, r);
      range = common != null ? common : range;
      extent = extent == null ? segmentExtent : Interval.calculateUnion(extent, segmentExtent);
      // Example for a free slot: locations 10 and then 20 give (0*0+10)/1 = 10 and then
      // (10*1+20)/2 = 15.
      ideal = range.getClosest(fixed ? si.getLocation() : (ideal * (segments.size() - 1) + si.getLocation()) / segments.size());
      distance = Math.max(distance, edgeDistance);
    }

    // whether the extents of the two slots overlap or touch
    boolean meets(Slot other)
    {
      return Math.min(extent.getMax(), other.extent.getMax()) >= Math.max(extent.getMin(), other.extent.getMin());
    }

    double spacing(Slot other, double maxDistance)
    {
      // Takes the larger distance of the two slots, capped by maxDistance, and rounds it up to
      // whole grid spacings when this slot is on the grid. Distance 5 with spacing 4 gives 8, and
      // the 1e-9 keeps an exact multiple such as 8 from becoming 12.
      double d = Math.min(Math.max(distance, other.distance), maxDistance);
      return grid != null && onGrid() ? grid.getSpacing() * Math.ceil(d / grid.getSpacing() - 1e-9) : d;
    }

    boolean onGrid()
    {
      // A slot uses the grid only when it is free and the grid finds an inner range for its range.
      return grid != null && !fixed && grid.getInnerRange(range, vertical) != null;
    }

    /**
     * Moves the value onto a grid line inside the range: up (1), down (-1) or to the nearest
     * (0); without a grid line in the range it is left as it is.
     */
    double snap(double value, int way)
    {
      if (!onGrid()) {
        return value;
      }
      // A vertical segment's location is an x coordinate, so it is measured from the grid's x
      // origin.
      double origin = vertical ? grid.getOriginX() : grid.getOriginY();
      double k = (value - origin) / grid.getSpacing();
      // With origin 0 and spacing 10, the value 23 snaps to 30 going up, 20 going down and 20 to
      // the nearest. The 1e-9 stops rounding noise next to a grid line from moving the value a
      // whole spacing.
      k = way > 0 ? Math.ceil(k - 1e-9) : way < 0 ? Math.floor(k + 1e-9) : Math.rint(k);
      double v = origin + k * grid.getSpacing();
      Interval inner = grid.getInnerRange(range, vertical);
      // Only the nearest mode is clamped into the inner range; the up and down modes return the
      // grid line even outside it.
      return way == 0 ? inner.getClosest(v) : v;
    }
  }

  // the coordinate of the point across the given segment
  private static double coordinate(YPoint p, SegmentInfo si)
  {
    return si.isVertical() ? p.x : p.y;
  }

  private static Interval point(double value)
  {
    return new Interval(value, value);
  }

  // the coordinate along the segment where it leaves the source box or enters the target box
  private static double border(YRectangle box, SegmentInfo si, boolean source)
  {
    double min = si.isVertical() ? box.y : box.x;
    double max = min + (si.isVertical() ? box.height : box.width);
    boolean forward = si.getDirection() == Direction.DOWN || si.getDirection() == Direction.RIGHT;
    // Example: a DOWN segment leaves a source box at y 0 with height 30 through the bottom at 30,
    // and a DOWN segment enters a target box at its top, box.y.
    return forward == source ? max : min;
  }

  /**
   * Returns the point of a fixed port candidate that the path uses at the given end, or
   * <code>null</code>.
   */
  private static YPoint fixedPort(EdgePortCandidates candidates, Path path, boolean source)
  {
    // A path of fewer than two elements never yields a fixed port here.
    if (path.length() < 2) {
      return null;
    }
    for (Iterator it = candidates.getEntranceCandidates(path, source).iterator(); it.hasNext();) {
      PortCandidate pc = (PortCandidate) it.next();
      // The first fixed candidate among the entrance candidates wins, and candidates that are not
      // fixed are passed over.
      if (pc.isFixed()) {
        return candidates.getCandidatePoint(pc, source);
      }
    }
    return null;
  }

  /**
   * Removes the points before the route leaves the box and starts the route where it crosses
   * the border of the box.
   */
  private static void clip(List points, YRectangle box)
  {
    for (int i = 0; i + 1 < points.size(); i++) {
      YPoint p = (YPoint) points.get(i);
      YPoint q = (YPoint) points.get(i + 1);
      // The step from the inner point p to the first outer point q is axis-parallel, so the
      // crossing keeps p's coordinate on that axis and takes the box side that q lies beyond. Box
      // (0,0,20,20), p (10,10) and q (10,50) give (10,20); if no point is outside, the list is
      // unchanged.
      if (!box.contains(q)) {
        YPoint port;
        if (p.x == q.x) {
          port = new YPoint(p.x, q.y < box.y ? box.y : box.y + box.height);
        } else {
          port = new YPoint(q.x < box.x ? box.x : box.x + box.width, p.y);
        }
        for (int k = 0; k <= i; k++) {
          points.remove(0);
        }
        points.add(0, port);
        return;
      }
    }
  }

  /**
   * Writes the first and last point as ports and the others as bends, leaving out points that
   * make no bend.
   */
  private static void writePoints(LayoutGraph graph, Edge e, List points)
  {
    YPoint sp = (YPoint) points.get(0);
    YPoint tp = (YPoint) points.get(points.size() - 1);
    List bends = new ArrayList();
    YPoint prev = sp;
    for (int i = 1; i < points.size() - 1; i++) {
      YPoint p = (YPoint) points.get(i);
      YPoint next = (YPoint) points.get(i + 1);
      // A point becomes a bend only where the route turns and the point differs from the last kept
      // bend, so collinear and repeated points are dropped.
      boolean straight = (prev.x == p.x && p.x == next.x) || (prev.y == p.y && p.y == next.y);
      if (!straight && !(p.x == prev.x && p.y == prev.y)) {
        bends.add(p);
        prev = p;
      }
    }
    EdgeLayout el = graph.getEdgeLayout(e);
    el.clearPoints();
    for (Iterator it = bends.iterator(); it.hasNext();) {
      YPoint p = (YPoint) it.next();
      el.addPoint(p.x, p.y);
    }
    YPoint sc = graph.getCenter(e.source());
    YPoint tc = graph.getCenter(e.target());
    // Ports are stored relative to the node centres: port (10,20) at centre (10,10) is stored as
    // (0,10).
    graph.setSourcePointRel(e, new YPoint(sp.x - sc.x, sp.y - sc.y));
    graph.setTargetPointRel(e, new YPoint(tp.x - tc.x, tp.y - tc.y));
  }

  /**
   * Routes an edge for which no path was found with at most one bend between the node centres.
   */
  private static void writeFallbackRoute(LayoutGraph graph, Edge e)
  {
    YPoint sc = graph.getCenter(e.source());
    YPoint tc = graph.getCenter(e.target());
    List points = new ArrayList();
    // Goes horizontally from the source centre to the target's x and then vertically: centres
    // (0,0) and (100,50) bend at (100,0). When the centres share a y coordinate, the middle point
    // is dropped in writePoints as collinear.
    points.add(sc);
    points.add(new YPoint(tc.x, sc.y));
    points.add(tc);
    clip(points, graph.getRectangle(e.source()));
    Collections.reverse(points);
    clip(points, graph.getRectangle(e.target()));
    Collections.reverse(points);
    writePoints(graph, e, points);
  }

  /**
   * Returns whether the search can route the edge; self-loops cannot be routed.
   */
  static boolean isRoutable(Edge edge, LayoutGraph graph)
  {
    return !edge.isSelfLoop();
  }

  /**
   * Returns the segments of the current path of the edge from the source port to the target port,
   * leaving out segments of length zero. A slanted segment that comes first or last, or follows
   * another slanted one, is given as a horizontal and a vertical one, so that the path starts and
   * ends with a horizontal or vertical segment and each slanted segment lies between two of them.
   */
  static LineSegment[] getSegments(Edge edge, LayoutGraph graph)
  {
    List segments = new ArrayList();
    for (YLineSegmentCursor c = graph.getPath(edge).lineSegments(); c.ok(); c.next()) {
      segments.add(c.lineSegment());
    }
    for (int i = 0; i < segments.size(); i++) {
      LineSegment seg = (LineSegment) segments.get(i);
      // A slanted segment is split at the corner (q.x, p.y), horizontal piece first. The i++ in
      // add steps over the inserted piece so it is not examined again, and (0,0)-(10,20) becomes
      // (0,0)-(10,0) and (10,0)-(10,20).
      if (!seg.isHorizontal() && !seg.isVertical() && (i == 0 || i == segments.size() - 1
          || !((LineSegment) segments.get(i - 1)).isHorizontal() && !((LineSegment) segments.get(i - 1)).isVertical())) {
        YPoint p = seg.getFirstEndPoint(), q = seg.getSecondEndPoint();
        YPoint corner = new YPoint(q.x, p.y);
        segments.set(i, new LineSegment(corner, q));
        segments.add(i++, new LineSegment(p, corner));
      }
    }
    // Zero-length segments are removed only after the splitting, so they still count as neighbours
    // during the split checks above.
    for (Iterator it = segments.iterator(); it.hasNext();) {
      if (((LineSegment) it.next()).length() == 0) {
        it.remove();
      }
    }
    return (LineSegment[]) segments.toArray(new LineSegment[segments.size()]);
  }

  /**
   * The same as {@link #getSegments(Edge, LayoutGraph)}.
   */
  static LineSegment[] g(Edge edge, LayoutGraph graph)
  {
    return getSegments(edge, graph);
  }

  /**
   * Returns whether every segment of the current path of the edge is horizontal or vertical.
   */
  static boolean j(Edge edge, LayoutGraph graph)
  {
    // Because getSegments already splits slanted segments at both ends, a false result means a
    // slanted segment somewhere inside the path.
    LineSegment[] segments = getSegments(edge, graph);
    for (int i = 0; i < segments.length; i++) {
      if (!segments[i].isHorizontal() && !segments[i].isVertical()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sorts a slanted segment by the sign of its slope, so that only segments of the same
   * orientation are aligned with each other.
   */
  static boolean isScoped(double slope)
  {
    // Zero and negative slopes both give false, so slopes 0.5 and 2 sort together and -1 sorts
    // apart from them.
    return slope > 0;
  }
}
