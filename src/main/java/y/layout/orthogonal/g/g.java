/*
 * `doLayout` runs a fixed pipeline over per-run arrays indexed by node and edge index.
 * `orientEdges` fixes each edge's direction and the left-side ports, and `assignLayers` layers the
 * nodes. Node items and edge chains then fill one item row per layer, and `orderLayers` and
 * `assignX` give every item an integer grid column. `assignPorts` fixes port x values, and
 * `routeChannels` derives layer heights and track heights. Only then are node locations written;
 * edge paths and self-loops read those written node layouts, so the steps cannot be reordered.
 */
package y.layout.orthogonal.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.orthogonal.EdgeLayoutDescriptor;
import y.layout.orthogonal.OrthogonalLayouter;

/**
 * The orthogonal core layouter. It places the nodes in layers on the points of a grid and routes
 * every edge orthogonally: out of the top or bottom side of one end node, along a horizontal
 * track in the channel between two layers, through reserved slots of the layers in between and
 * into the other end node. An edge whose end style enforces its direction gets its target
 * above its source. Ends that hold the same grouped style object share one port. Self-loops are
 * routed as nested loops on the right side of their node, and each edge label gets a slot in a
 * layer the edge passes.
 * <p>
 * The layouter works in the frame its caller hands it; the orientation layouter given to the
 * constructor maps that frame to the final one and is used for the labels only, whose data is
 * read and written in the final frame.
 * </p>
 */
public class g implements Layouter {

  /**
   * Tolerance for rounding in grid snapping and x comparisons; it keeps a value that is a whole
   * number of grid units up to rounding from moving up one unit.
   */
  private static final double EPS = 1e-6;
  /**
   * Space, in this layouter's frame, between an edge and its label and between stacked labels.
   */
  private static final double LABEL_GAP = 2;

  /**
   * Used only for the orientation number and the mirroring flag, to convert label sizes and
   * positions; node and edge coordinates stay in this layouter's frame.
   */
  private final OrientationLayouter orientationLayouter;
  /**
   * Fallback for edges that the `EDGE_LAYOUT_DESCRIPTOR_DPKEY` provider does not cover; `b`
   * replaces it without copying.
   */
  private EdgeLayoutDescriptor descriptor = new EdgeLayoutDescriptor();
  private boolean considerNodeLabels;
  private boolean edgeLabeling;
  private short styleMode;
  /**
   * Read by `assignX` and `assignLevels`, which test only for the value 2.
   */
  private short postprocessing = 2;
  private boolean useStyles;
  private boolean sketch;
  /**
   * Spacing in coordinate units: item columns are multiplied by it, and layer heights are snapped
   * up to its multiples.
   */
  private int grid = 20;

  /**
   * Creates the core; the orientation layouter maps this layouter's frame to the final frame.
   */
  public g(OrientationLayouter orientationLayouter) {
    this.orientationLayouter = orientationLayouter;
  }

  /**
   * Sets the descriptor for edges without one of their own.
   */
  public void b(EdgeLayoutDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * Sets whether node labels (under {@link LabelLayoutKeys#NODE_LABEL_LAYOUT_KEY}) are kept clear.
   */
  public void h(boolean considerNodeLabels) {
    this.considerNodeLabels = considerNodeLabels;
  }

  /**
   * Sets whether edge labels (under {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}) are placed.
   */
  public void f(boolean edgeLabeling) {
    this.edgeLabeling = edgeLabeling;
  }

  /**
   * Sets the style mode; 0 is the only one.
   */
  public void f(short styleMode) {
    this.styleMode = styleMode;
  }

  /**
   * Sets the postprocessing: 2 aligns the layers to straighten edges and lets tracks share a
   * height, 3 does neither.
   */
  public void b(short postprocessing) {
    this.postprocessing = postprocessing;
  }

  /**
   * Sets whether the end styles under {@link e#h} and {@link e#g} are used.
   */
  public void d(boolean useStyles) {
    this.useStyles = useStyles;
  }

  /**
   * Sets whether the order of the nodes follows their given coordinates.
   */
  public void e(boolean sketch) {
    this.sketch = sketch;
  }

  /**
   * Sets the grid spacing.
   */
  public void c(int grid) {
    this.grid = grid;
  }

  /**
   * Every graph is accepted: cycles are broken by turning edges, and self-loops are routed apart.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** A node, an edge slot in a layer it passes, or the labels of an edge. */
  static final class Item {
    /**
     * Set for node items only; edge slots and label slots hold `edge` instead.
     */
    Node node;
    Edge edge;
    /**
     * Non-null only for the one slot of an edge chain that carries that edge's labels.
     */
    LabelLayoutData[] labels;
    boolean labelsLeft;
    boolean labelsOnEdge;
    int layer;
    /**
     * Extents from the item's centre in this layouter's frame; for a plain edge slot they stay 0,
     * so the slot takes only the grid spacing.
     */
    double extL, extR, extUp, extDown;
    /**
     * Sort key for ordering within a layer, overwritten on every sweep.
     */
    double key;
    /**
     * Column in grid units; multiply by `grid` for the coordinate.
     */
    int x;
    /**
     * Neighbours in the adjacent upper and lower layer along edge chains, used by the barycenter
     * and median sweeps.
     */
    ArrayList up = new ArrayList();
    ArrayList down = new ArrayList();
  }

  /** The part of an edge between two adjacent layers. */
  static final class Segment {
    Edge edge;
    /**
     * x of the part's vertical at the upper layer and at the lower layer of the channel.
     */
    double xt, xb;
    /**
     * Track level, where 0 is the lowest track, the one with the largest y.
     */
    int level;
    /**
     * Parts that must lie above this one; `preds` counts the parts that must still be placed below
     * a part before it can be taken.
     */
    ArrayList above = new ArrayList();
    int preds;
  }

  private LayoutGraph graph;
  /**
   * Filled by `Edge.index()`, like every per-edge array below.
   */
  private Edge[] edges;
  /**
   * True where the edge's target is its upper end, the end with the smaller layer; self-loops keep
   * false.
   */
  private boolean[] targetUp;
  /**
   * Per edge, the items from its upper node down to its lower node; null for self-loops.
   */
  private Item[][] chains;
  private Item[] nodeItems;
  /**
   * Items of each layer, in left-to-right order once `orderLayers` has run.
   */
  private ArrayList[] layers;
  /**
   * Port x of each edge at its upper node (`upperPort`) and at its lower node (`lowerPort`), in
   * coordinates.
   */
  private double[] upperPort;
  private double[] lowerPort;
  /**
   * Index of the edge's left-side port at its source or target, or -1 when that end uses the top
   * or bottom side.
   */
  private int[] sourceBus;
  private int[] targetBus;
  /**
   * Per node, the groups routed through left-side ports, in port order; each group list holds the
   * node first and its edges after it.
   */
  private ArrayList[] buses;

  public void doLayout(LayoutGraph graph) {
    Node[] nodes = graph.getNodeArray();
    // An empty graph is left untouched; later steps read the first item of every layer.
    if (nodes.length == 0) {
      return;
    }
    this.graph = graph;
    // Filled by index so that every per-edge array can be addressed with `Edge.index()`.
    edges = new Edge[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edges[ec.edge().index()] = ec.edge();
    }
    DataProvider srcStyles = useStyles ? graph.getDataProvider(e.h) : null;
    DataProvider tgtStyles = useStyles ? graph.getDataProvider(e.g) : null;
    DataProvider nodeLabelData = considerNodeLabels
        ? graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) : null;
    DataProvider edgeLabelData = edgeLabeling
        ? graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) : null;

    // `orientEdges` must run first: layering reads `targetUp`, and `createNodeItem` reads the
    // `buses` it fills.
    orientEdges(nodes, srcStyles, tgtStyles);
    int[] layer = assignLayers(nodes, edgeLabelData);

    // node items with the extents of their labels and self-loops
    nodeItems = new Item[nodes.length];
    ArrayList[] loops = new ArrayList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      loops[i] = new ArrayList();
    }
    // Self-loops are collected per node; they get no chain and are routed only after the nodes are
    // placed.
    for (int i = 0; i < edges.length; i++) {
      if (edges[i].source() == edges[i].target()) {
        loops[edges[i].source().index()].add(edges[i]);
      }
    }
    int layerCount = 0;
    for (int i = 0; i < nodes.length; i++) {
      Item it = createNodeItem(nodes[i], nodeLabelData, loops[i], edgeLabelData);
      it.layer = layer[i];
      nodeItems[i] = it;
      layerCount = Math.max(layerCount, layer[i] + 1);
    }
    // Every layer up to the deepest holds an item, since a layer skipped by a labelled edge holds
    // that edge's slot.
    layers = new ArrayList[layerCount];
    for (int l = 0; l < layerCount; l++) {
      layers[l] = new ArrayList();
    }
    for (int i = 0; i < nodes.length; i++) {
      layers[layer[i]].add(nodeItems[i]);
    }
    // Chains add the edge slots to the layers after the node items, so `orderLayers` sees all
    // items.
    createChains(edgeLabelData);
    orderLayers(nodes);
    assignX();
    // Ports need the final columns from `assignX`, and `routeChannels` needs the port x values, so
    // these calls keep this order.
    assignPorts(nodes, srcStyles, tgtStyles);
    double[] layerY = new double[layerCount];
    double[][] trackY = routeChannels(layerY);

    // Node centres go to their column times `grid` and to their layer height; `setLocation` takes
    // the upper-left corner, hence the half sizes.
    for (int i = 0; i < nodes.length; i++) {
      NodeLayout nl = graph.getNodeLayout(nodes[i]);
      graph.setLocation(nodes[i], nodeItems[i].x * grid - nl.getWidth() / 2,
          layerY[layer[i]] - nl.getHeight() / 2);
    }
    // Paths are set only after all nodes are located, because side ports and port heights read the
    // node layouts.
    for (int i = 0; i < edges.length; i++) {
      if (chains[i] != null) {
        setChainPath(i, layerY, trackY);
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      routeSelfLoops(nodes[i], loops[i], edgeLabelData);
    }
    // The graph is held only for the duration of one run.
    this.graph = null;
  }

  // ---------------------------------------------------------------- direction and layers

  /**
   * Decides for each edge whether its target lies above its source. Enforced edges come first,
   * then the edges of groups (all edges of a group on the same side of the group's node), then
   * the rest; an edge that would close a cycle is turned.
   */
  private void orientEdges(Node[] nodes, DataProvider srcStyles, DataProvider tgtStyles) {
    // `targetUp` starts false everywhere; `done` marks the edges whose direction is fixed.
    targetUp = new boolean[edges.length];
    boolean[] done = new boolean[edges.length];
    // `arcs[v]` lists the node indices directly below v among the edges oriented so far; `addArc`
    // keeps this graph acyclic.
    ArrayList[] arcs = new ArrayList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      arcs[i] = new ArrayList();
    }
    for (int i = 0; i < edges.length; i++) {
      Edge ed = edges[i];
      if (ed.source() == ed.target()) {
        done[i] = true;
      } else if ((enforced(srcStyles, ed) || enforced(tgtStyles, ed)) && addArc(arcs, ed, true)) {
        targetUp[i] = true;
        done[i] = true;
      }
    }
    // groups: the ends holding one grouped style object at one node
    Map groups = new LinkedHashMap();
    // An edge can join two groups, one through its source style and one through its target style.
    for (int i = 0; i < edges.length; i++) {
      if (edges[i].source() != edges[i].target()) {
        addToGroup(groups, style(srcStyles, edges[i]), edges[i].source(), edges[i]);
        addToGroup(groups, style(tgtStyles, edges[i]), edges[i].target(), edges[i]);
      }
    }
    for (Iterator it = groups.values().iterator(); it.hasNext();) {
      ArrayList group = (ArrayList) it.next();
      // Element 0 of a group list is its node; the edges follow.
      Node v = (Node) group.get(0);
      Boolean vUp = null;
      double otherY = 0;
      for (int k = 1; k < group.size(); k++) {
        Edge ed = (Edge) group.get(k);
        // Mean centre y of the edges' other ends, used in sketch mode: other ends at 10 and 30
        // give 20.
        otherY += graph.getCenterY(ed.opposite(v)) / (group.size() - 1);
        // The first already oriented edge decides the side of v: with target v and `targetUp`
        // true, v is the upper end.
        if (done[ed.index()] && vUp == null) {
          vUp = Boolean.valueOf((ed.target() == v) == targetUp[ed.index()]);
        }
      }
      // Without such an edge, sketch mode puts v above when its centre is not below that mean;
      // otherwise v always goes above.
      boolean up = vUp != null ? vUp.booleanValue()
          : (sketch ? graph.getCenterY(v) <= otherY : true);
      // The other side is tried only when no oriented edge fixed the side; edges still open after
      // this go to the single-edge pass.
      if (!orientGroup(arcs, group, v, up, done) && vUp == null) {
        orientGroup(arcs, group, v, !up, done);
      }
    }
    for (int i = 0; i < edges.length; i++) {
      if (!done[i]) {
        Edge ed = edges[i];
        // The default is target above source; in sketch mode, only when the target's centre is not
        // below the source's. A turned edge always fits: if both arcs closed a cycle, the arcs
        // would already hold a path both ways.
        boolean up = !sketch || graph.getCenterY(ed.target()) <= graph.getCenterY(ed.source());
        if (!addArc(arcs, ed, up)) {
          up = !up;
          addArc(arcs, ed, up);
        }
        targetUp[i] = up;
      }
    }
    // a group whose edges the other directions force onto both sides of its node shares a port
    // on the node's left side instead
    sourceBus = new int[edges.length];
    targetBus = new int[edges.length];
    Arrays.fill(sourceBus, -1);
    Arrays.fill(targetBus, -1);
    buses = new ArrayList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      buses[i] = new ArrayList();
    }
    for (Iterator it = groups.values().iterator(); it.hasNext();) {
      ArrayList group = (ArrayList) it.next();
      Node v = (Node) group.get(0);
      boolean above = false;
      boolean below = false;
      for (int k = 1; k < group.size(); k++) {
        Edge ed = (Edge) group.get(k);
        // A group needs side ports when its node is the upper end of one of its edges and the
        // lower end of another.
        above |= upper(ed) == v;
        below |= lower(ed) == v;
      }
      if (above && below) {
        for (int k = 1; k < group.size(); k++) {
          Edge ed = (Edge) group.get(k);
          (ed.source() == v ? sourceBus : targetBus)[ed.index()] = buses[v.index()].size();
        }
        buses[v.index()].add(group);
      }
    }
  }

  /** The index of the left-side port of the edge's end at v, or -1. */
  private int bus(Edge ed, Node v) {
    return ed.source() == v ? sourceBus[ed.index()] : targetBus[ed.index()];
  }

  /** The distance of the innermost left-side port line from the node. */
  private double busDistance(Node v) {
    // At least one grid, and at least the minimum segment length of every side-port edge at v; the
    // innermost port line lies this far left of the node.
    double d = grid;
    for (int k = 0; k < buses[v.index()].size(); k++) {
      ArrayList group = (ArrayList) buses[v.index()].get(k);
      for (int j = 1; j < group.size(); j++) {
        d = Math.max(d, endLength((Edge) group.get(j), v));
      }
    }
    return d;
  }

  /** The point where the edge leaves the left side of v through side port k. */
  private YPoint busPoint(Node v, int k) {
    NodeLayout nl = graph.getNodeLayout(v);
    // Ports divide the left side evenly: with two side ports on a node 40 high, they sit 40/3 and
    // 80/3 below its top.
    return new YPoint(nl.getX(), nl.getY() + nl.getHeight() * (k + 1) / (buses[v.index()].size() + 1));
  }

  private static e style(DataProvider styles, Edge ed) {
    // Styles are read only when `useStyles` obtained a provider.
    return styles == null ? null : (e) styles.get(ed);
  }

  private static boolean enforced(DataProvider styles, Edge ed) {
    e s = style(styles, ed);
    return s != null && s.f();
  }

  private static void addToGroup(Map groups, e s, Node v, Edge ed) {
    // Ends without a style or with an ungrouped style form no group; the map key is the style
    // object itself.
    if (s == null || s.d() != 1) {
      return;
    }
    ArrayList group = (ArrayList) groups.get(s);
    if (group == null) {
      group = new ArrayList();
      group.add(v);
      groups.put(s, group);
    }
    group.add(ed);
  }

  /**
   * Orients the open edges of a group so that its node v is above (up) or below the other ends;
   * returns false and adds nothing if that would close a cycle.
   */
  private boolean orientGroup(ArrayList[] arcs, ArrayList group, Node v, boolean up, boolean[] done) {
    // `added` remembers the arcs of this call, so a failure can undo them and leave `arcs` as
    // before.
    ArrayList added = new ArrayList();
    for (int k = 1; k < group.size(); k++) {
      Edge ed = (Edge) group.get(k);
      // Edges oriented earlier keep their direction, even if it puts them on the other side of v.
      if (done[ed.index()]) {
        continue;
      }
      // The target is the upper end exactly when it is v and v goes up, or it is the other end and
      // v goes down.
      boolean tUp = (ed.target() == v) == up;
      if (!addArc(arcs, ed, tUp)) {
        for (int j = 0; j < added.size(); j++) {
          Edge a = (Edge) added.get(j);
          removeArc(arcs, a, targetUp[a.index()]);
        }
        return false;
      }
      targetUp[ed.index()] = tUp;
      added.add(ed);
    }
    // Edges are marked done only after the whole group succeeded, so a retry on the other side
    // sees them open again.
    for (int j = 0; j < added.size(); j++) {
      done[((Edge) added.get(j)).index()] = true;
    }
    return true;
  }

  private static boolean addArc(ArrayList[] arcs, Edge ed, boolean tUp) {
    Node upper = tUp ? ed.target() : ed.source();
    Node lower = ed.opposite(upper);
    // the arc upper -> lower closes a cycle if lower already reaches upper
    boolean[] seen = new boolean[arcs.length];
    ArrayList stack = new ArrayList();
    stack.add(Integer.valueOf(lower.index()));
    seen[lower.index()] = true;
    while (!stack.isEmpty()) {
      int v = ((Integer) stack.remove(stack.size() - 1)).intValue();
      if (v == upper.index()) {
        return false;
      }
      for (int k = 0; k < arcs[v].size(); k++) {
        int w = ((Integer) arcs[v].get(k)).intValue();
        if (!seen[w]) {
          seen[w] = true;
          stack.add(Integer.valueOf(w));
        }
      }
    }
    // The arc, from upper to lower, is stored only on success.
    arcs[upper.index()].add(Integer.valueOf(lower.index()));
    return true;
  }

  private static void removeArc(ArrayList[] arcs, Edge ed, boolean tUp) {
    Node upper = tUp ? ed.target() : ed.source();
    // `ArrayList.remove(Object)` drops one occurrence, so the arcs of parallel edges stay in
    // place.
    arcs[upper.index()].remove(Integer.valueOf(ed.opposite(upper).index()));
  }

  private Node upper(Edge ed) {
    return targetUp[ed.index()] ? ed.target() : ed.source();
  }

  private Node lower(Edge ed) {
    return targetUp[ed.index()] ? ed.source() : ed.target();
  }

  private static LabelLayoutData[] labels(DataProvider edgeLabelData, Edge ed) {
    LabelLayoutData[] data = edgeLabelData == null ? null : (LabelLayoutData[]) edgeLabelData.get(ed);
    // An empty label array counts as no labels, so such an edge spans one layer and gets no label
    // slot.
    return data == null || data.length == 0 ? null : data;
  }

  /**
   * Longest-path layering from the top; an edge with labels spans at least two layers so that
   * its labels get a layer of their own.
   */
  private int[] assignLayers(Node[] nodes, DataProvider edgeLabelData) {
    int[] layer = new int[nodes.length];
    // `open` counts each node's upper neighbours that are not yet processed; a node is queued once
    // all of them are, so its layer is final when it is processed.
    int[] open = new int[nodes.length];
    ArrayList[] below = new ArrayList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      below[i] = new ArrayList();
    }
    for (int i = 0; i < edges.length; i++) {
      if (edges[i].source() != edges[i].target()) {
        below[upper(edges[i]).index()].add(edges[i]);
        open[lower(edges[i]).index()]++;
      }
    }
    ArrayList queue = new ArrayList();
    for (int i = 0; i < nodes.length; i++) {
      if (open[i] == 0) {
        // Nodes with no edge from above start at layer 0.
        queue.add(nodes[i]);
      }
    }
    for (int q = 0; q < queue.size(); q++) {
      Node v = (Node) queue.get(q);
      for (int k = 0; k < below[v.index()].size(); k++) {
        Edge ed = (Edge) below[v.index()].get(k);
        int w = lower(ed).index();
        // A labelled edge pushes its lower end two layers down: upper at 0 gives lower at least 2,
        // leaving layer 1 for the label slot.
        int span = labels(edgeLabelData, ed) != null ? 2 : 1;
        layer[w] = Math.max(layer[w], layer[v.index()] + span);
        // Every node reaches zero because the orientation is acyclic and self-loops are left out
        // of the counts.
        if (--open[w] == 0) {
          queue.add(nodes[w]);
        }
      }
    }
    return layer;
  }

  // ---------------------------------------------------------------- items

  private Item createNodeItem(Node v, DataProvider nodeLabelData, ArrayList loops,
      DataProvider edgeLabelData) {
    Item it = new Item();
    it.node = v;
    NodeLayout nl = graph.getNodeLayout(v);
    // Extents start at half the node size and grow to cover the labels, the side ports and the
    // self-loops.
    it.extL = it.extR = nl.getWidth() / 2;
    it.extUp = it.extDown = nl.getHeight() / 2;
    LabelLayoutData[] data = nodeLabelData == null ? null : (LabelLayoutData[]) nodeLabelData.get(v);
    for (int i = 0; data != null && i < data.length; i++) {
      // the data is relative to the centre, in the final frame
      YRectangle r = toCore(data[i].getBounds().getBoundingBox());
      // r is relative to the centre, so -r.x is the reach to the left: a label box from -40 to 10
      // in x gives extL at least 40 and extR at least 10.
      it.extL = Math.max(it.extL, -r.x);
      it.extR = Math.max(it.extR, r.x + r.width);
      it.extUp = Math.max(it.extUp, -r.y);
      it.extDown = Math.max(it.extDown, r.y + r.height);
    }
    if (!buses[v.index()].isEmpty()) {
      // Side ports need the innermost port line at `busDistance`, plus one grid for each further
      // port, beyond the node's left half.
      it.extL = Math.max(it.extL, nl.getWidth() / 2 + busDistance(v) + (buses[v.index()].size() - 1) * grid);
    }
    if (!loops.isEmpty()) {
      // The outermost loop lies `loopDistance` plus one grid for each further loop right of the
      // node's right side.
      double right = nl.getWidth() / 2 + loopDistance(loops) + (loops.size() - 1) * grid;
      double labelHeight = 0;
      double labelWidth = 0;
      for (int k = 0; k < loops.size(); k++) {
        LabelLayoutData[] ld = labels(edgeLabelData, (Edge) loops.get(k));
        for (int i = 0; ld != null && i < ld.length; i++) {
          double[] size = coreSize(ld[i]);
          labelWidth = Math.max(labelWidth, size[0]);
          // Loop labels are stacked, and half of their total height with gaps is reserved above
          // the centre and half below.
          labelHeight += size[1] + LABEL_GAP;
        }
      }
      if (labelWidth > 0) {
        right += LABEL_GAP + labelWidth;
      }
      it.extR = Math.max(it.extR, right);
      it.extUp = Math.max(it.extUp, labelHeight / 2);
      it.extDown = Math.max(it.extDown, labelHeight / 2);
    }
    return it;
  }

  private EdgeLayoutDescriptor descriptor(Edge ed) {
    // An edge's own descriptor from the graph's provider wins over the default set by `b`.
    DataProvider dp = graph.getDataProvider(OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    EdgeLayoutDescriptor d = dp == null ? null : (EdgeLayoutDescriptor) dp.get(ed);
    return d != null ? d : descriptor;
  }

  /** The minimum length the segment at the given end node of the edge must have. */
  private double endLength(Edge ed, Node end) {
    EdgeLayoutDescriptor d = descriptor(ed);
    // The source end uses the first segment length and the target end the last one, whichever of
    // them is the upper end.
    return end == ed.source() ? d.getMinimumFirstSegmentLength() : d.getMinimumLastSegmentLength();
  }

  private double loopDistance(ArrayList loops) {
    double d = grid;
    for (int k = 0; k < loops.size(); k++) {
      Edge ed = (Edge) loops.get(k);
      // Both ends of a loop sit at v, so the loop keeps the larger of its two minimum lengths;
      // with defaults of 15 and grid 20, the distance is 20.
      d = Math.max(d, Math.max(endLength(ed, ed.source()), descriptor(ed).getMinimumLastSegmentLength()));
    }
    return d;
  }

  /**
   * Creates for each edge the chain of items from its upper to its lower node, with one slot in
   * every layer between; the labels take the slot nearest the end they prefer.
   */
  private void createChains(DataProvider edgeLabelData) {
    chains = new Item[edges.length][];
    // Mirroring flips which side of the flow counts as left, so label sides need it.
    boolean mirrored = orientationLayouter.isOrientationMirrored(orientationLayouter.getOrientation());
    for (int i = 0; i < edges.length; i++) {
      Edge ed = edges[i];
      if (ed.source() == ed.target()) {
        continue;
      }
      Item top = nodeItems[upper(ed).index()];
      Item bottom = nodeItems[lower(ed).index()];
      // n counts the layers from top node to bottom node inclusive, so an edge between adjacent
      // layers has n = 2 and no slot.
      int n = bottom.layer - top.layer + 1;
      Item[] chain = new Item[n];
      chain[0] = top;
      chain[n - 1] = bottom;
      LabelLayoutData[] data = labels(edgeLabelData, ed);
      int labelIndex = -1;
      if (data != null) {
        // index 1 is next to the upper end, n - 2 next to the lower one
        boolean sourceUp = !targetUp[i];
        // Only the first label's preferred placement picks the slot.
        if (data[0].getPreferredPlacementDescriptor().isAtCenter()) {
          // With n = 5 the centre slot is index 2; with n = 4 it is index 1, the upper of the two
          // middle slots.
          labelIndex = (n - 1) / 2;
        } else if (data[0].getPreferredPlacementDescriptor().isAtSource()) {
          // A labelled edge spans at least two layers, so n ≥ 3 and both index 1 and index n - 2
          // exist.
          labelIndex = sourceUp ? 1 : n - 2;
        } else {
          labelIndex = sourceUp ? n - 2 : 1;
        }
      }
      for (int j = 1; j < n - 1; j++) {
        Item it = new Item();
        it.edge = ed;
        it.layer = top.layer + j;
        if (j == labelIndex) {
          initLabelItem(it, data, mirrored);
        }
        chain[j] = it;
        // Slots join their layer after the node items; `orderLayers` sorts them later.
        layers[it.layer].add(it);
      }
      for (int j = 0; j < n - 1; j++) {
        // Linking consecutive items gives the barycenter and median sweeps their neighbours.
        chain[j].down.add(chain[j + 1]);
        chain[j + 1].up.add(chain[j]);
      }
      chains[i] = chain;
    }
  }

  private void initLabelItem(Item it, LabelLayoutData[] data, boolean mirrored) {
    it.labels = data;
    double width = 0;
    // Starts at minus one gap so that k labels get k - 1 gaps: heights 10 and 12 with gap 2 give
    // 24.
    double height = -LABEL_GAP;
    for (int k = 0; k < data.length; k++) {
      double[] size = coreSize(data[k]);
      width = Math.max(width, size[0]);
      height += size[1] + LABEL_GAP;
    }
    // The stack is centred on the layer height.
    it.extUp = it.extDown = height / 2;
    if (data[0].getPreferredPlacementDescriptor().isOnEdge()) {
      it.labelsOnEdge = true;
      it.extL = it.extR = width / 2;
    } else {
      // left of the flow: an upward edge has its left at smaller x; mirroring swaps the sides
      boolean left = data[0].getPreferredPlacementDescriptor().isLeftOfEdge();
      // The XOR flips the preferred side once for a downward edge and once more for mirroring: a
      // left label on an upward, unmirrored edge goes to smaller x.
      it.labelsLeft = left ^ !targetUp[it.edge.index()] ^ mirrored;
      if (it.labelsLeft) {
        // The box sits one gap beside the edge, so its whole width plus the gap is reserved on
        // that side only.
        it.extL = width + LABEL_GAP;
      } else {
        it.extR = width + LABEL_GAP;
      }
    }
  }

  // ---------------------------------------------------------------- order and x

  private void orderLayers(Node[] nodes) {
    Comparator byKey = new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((Item) o1).key, ((Item) o2).key);
      }
    };
    if (sketch) {
      // In sketch mode, slots get keys linearly between the centre x of the chain's two nodes: the
      // middle item of a three-item chain from x 0 to x 100 gets 50.
      for (int i = 0; i < edges.length; i++) {
        Item[] chain = chains[i];
        for (int j = 0; chain != null && j < chain.length; j++) {
          double t = j / (double) (chain.length - 1);
          chain[j].key = (1 - t) * graph.getCenterX(chain[0].node)
              + t * graph.getCenterX(chain[chain.length - 1].node);
        }
      }
      // Node keys are their own centre x, which also overwrites the keys given to the chain ends
      // above.
      for (int i = 0; i < nodes.length; i++) {
        nodeItems[i].key = graph.getCenterX(nodes[i]);
      }
      for (int l = 0; l < layers.length; l++) {
        // `Collections.sort` is stable, so equal keys keep their current order.
        Collections.sort(layers[l], byKey);
      }
      return;
    }
    // start from a depth-first order, then sweep with barycenters
    int[] seq = new int[nodes.length];
    boolean[] seen = new boolean[nodes.length];
    int count = 0;
    // The outer loop starts a new search in every component; `seen` keeps each node numbered once.
    for (int i = 0; i < nodes.length; i++) {
      ArrayList stack = new ArrayList();
      stack.add(nodes[i]);
      while (!stack.isEmpty()) {
        Node v = (Node) stack.remove(stack.size() - 1);
        if (seen[v.index()]) {
          continue;
        }
        seen[v.index()] = true;
        seq[v.index()] = count++;
        for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
          if (!seen[nc.node().index()]) {
            stack.add(nc.node());
          }
        }
      }
    }
    for (int l = 0; l < layers.length; l++) {
      for (int k = 0; k < layers[l].size(); k++) {
        Item it = (Item) layers[l].get(k);
        // A slot takes its upper node's number plus 0.5, which places it between that node and the
        // next number.
        it.key = it.node != null ? seq[it.node.index()] : seq[upper(it.edge).index()] + 0.5;
      }
      Collections.sort(layers[l], byKey);
    }
    // Four sweeps alternate downwards, with keys from the upper neighbours, and upwards, with keys
    // from the lower ones; the first layer of each direction is left as it is.
    for (int round = 0; round < 4; round++) {
      boolean down = round % 2 == 0;
      for (int s = 1; s < layers.length; s++) {
        int l = down ? s : layers.length - 1 - s;
        for (int k = 0; k < layers[l].size(); k++) {
          Item it = (Item) layers[l].get(k);
          ArrayList nbs = down ? it.up : it.down;
          if (nbs.isEmpty()) {
            // An item without neighbours on that side keeps its current index as key, so it stays
            // near its place.
            it.key = k;
          } else {
            double sum = 0;
            for (int j = 0; j < nbs.size(); j++) {
              Item nb = (Item) nbs.get(j);
              sum += layers[nb.layer].indexOf(nb);
            }
            // The key is the mean index of the neighbours in their layer: neighbours at 1 and 4
            // give 2.5.
            it.key = sum / nbs.size();
          }
        }
        Collections.sort(layers[l], byKey);
      }
    }
  }

  /** The smallest distance of the centres of two neighbours in a layer, in grid units. */
  private int distance(Item left, Item right) {
    // extR 30 and extL 20 with grid 20 need 70, that is 3.5 units, rounded up to 4; EPS keeps an
    // exact 3 from becoming 4.
    return (int) Math.ceil((left.extR + grid + right.extL) / grid - EPS);
  }

  /**
   * Packs each layer from the left on grid points and centres the layers. With postprocessing,
   * sweeps then move each item towards the median of its neighbours in the previous layer.
   */
  private void assignX() {
    double[] centre = new double[layers.length];
    double maxCentre = 0;
    for (int l = 0; l < layers.length; l++) {
      ArrayList items = layers[l];
      // Items are packed from column 0, each as close to its left neighbour as `distance` allows.
      for (int k = 1; k < items.size(); k++) {
        ((Item) items.get(k)).x = ((Item) items.get(k - 1)).x + distance((Item) items.get(k - 1), (Item) items.get(k));
      }
      Item first = (Item) items.get(0);
      Item last = (Item) items.get(items.size() - 1);
      // The centre is the midpoint, in coordinates, between the left side of the first item and
      // the right side of the last one.
      centre[l] = (first.x * grid - first.extL + last.x * grid + last.extR) / 2;
      maxCentre = Math.max(maxCentre, centre[l]);
    }
    for (int l = 0; l < layers.length; l++) {
      // Shifting by whole grid units keeps every column on the grid, so a layer may be off-centre
      // by up to half a grid.
      int shift = (int) Math.round((maxCentre - centre[l]) / grid);
      for (int k = 0; k < layers[l].size(); k++) {
        ((Item) layers[l].get(k)).x += shift;
      }
    }
    // Without postprocessing 2, the packed and centred columns are final.
    if (postprocessing != 2) {
      return;
    }
    // The same sweep pattern as in `orderLayers`: down sweeps align to upper neighbours, up sweeps
    // to lower ones.
    for (int round = 0; round < 4; round++) {
      boolean down = round % 2 == 0;
      for (int s = 1; s < layers.length; s++) {
        int l = down ? s : layers.length - 1 - s;
        alignLayer(layers[l], down);
      }
    }
  }

  private void alignLayer(ArrayList items, boolean down) {
    int n = items.size();
    int[] wish = new int[n];
    for (int k = 0; k < n; k++) {
      Item it = (Item) items.get(k);
      ArrayList nbs = down ? it.up : it.down;
      if (nbs.isEmpty()) {
        wish[k] = it.x;
      } else {
        int[] xs = new int[nbs.size()];
        for (int j = 0; j < xs.length; j++) {
          xs[j] = ((Item) nbs.get(j)).x;
        }
        Arrays.sort(xs);
        // The lower median of the neighbour columns: 2, 5, 9 and 11 give 5.
        wish[k] = xs[(xs.length - 1) / 2];
      }
    }
    // the mean of the leftmost and the rightmost legal placement is legal too
    int[] fromLeft = new int[n];
    int[] fromRight = new int[n];
    for (int k = 0; k < n; k++) {
      // `fromLeft` is the leftmost placement at or right of each wish that keeps the spacing;
      // `fromRight` is the rightmost one at or left of it.
      fromLeft[k] = k == 0 ? wish[k]
          : Math.max(wish[k], fromLeft[k - 1] + distance((Item) items.get(k - 1), (Item) items.get(k)));
    }
    for (int k = n - 1; k >= 0; k--) {
      fromRight[k] = k == n - 1 ? wish[k]
          : Math.min(wish[k], fromRight[k + 1] - distance((Item) items.get(k), (Item) items.get(k + 1)));
    }
    // Both sequences keep every gap at least `distance`, so their sums keep at least twice it and
    // halving with `floorDiv` keeps at least `distance`: with distance 4 and sums 7 and 15, the
    // columns are 3 and 7.
    for (int k = 0; k < n; k++) {
      ((Item) items.get(k)).x = Math.floorDiv(fromLeft[k] + fromRight[k], 2);
    }
  }

  // ---------------------------------------------------------------- ports

  /**
   * Spreads the ends at the top and at the bottom side of each node evenly over the side, in the
   * order of the positions they lead to; the ends of a group share one port.
   */
  private void assignPorts(Node[] nodes, DataProvider srcStyles, DataProvider tgtStyles) {
    upperPort = new double[edges.length];
    lowerPort = new double[edges.length];
    ArrayList[] topEnds = new ArrayList[nodes.length];
    ArrayList[] bottomEnds = new ArrayList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      topEnds[i] = new ArrayList();
      bottomEnds[i] = new ArrayList();
    }
    for (int i = 0; i < edges.length; i++) {
      if (chains[i] != null) {
        // The upper node's end is on its bottom side, and the lower node's end is on its top side.
        bottomEnds[upper(edges[i]).index()].add(edges[i]);
        topEnds[lower(edges[i]).index()].add(edges[i]);
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      // Bottom-side ports write `upperPort`, and top-side ports write `lowerPort`.
      placePorts(nodes[i], bottomEnds[i], true, srcStyles, tgtStyles);
      placePorts(nodes[i], topEnds[i], false, srcStyles, tgtStyles);
    }
    for (int i = 0; i < edges.length; i++) {
      for (int end = 0; chains[i] != null && end < 2; end++) {
        Node v = end == 0 ? upper(edges[i]) : lower(edges[i]);
        int k = bus(edges[i], v);
        if (k >= 0) {
          // Side-port ends, which `placePorts` skipped, get the x of their vertical port line:
          // node left minus `busDistance` minus one grid per port index.
          double x = nodeItems[v.index()].x * grid - graph.getNodeLayout(v).getWidth() / 2
              - busDistance(v) - k * grid;
          (end == 0 ? upperPort : lowerPort)[i] = x;
        }
      }
    }
  }

  private void placePorts(Node v, ArrayList ends, boolean bottom, DataProvider srcStyles,
      DataProvider tgtStyles) {
    Map slots = new LinkedHashMap();
    final Map slotKey = new HashMap();
    for (int k = 0; k < ends.size(); k++) {
      Edge ed = (Edge) ends.get(k);
      // Side-port ends are placed by `assignPorts`.
      if (bus(ed, v) >= 0) {
        continue;
      }
      e s = style(ed.source() == v ? srcStyles : tgtStyles, ed);
      // A grouped style makes all its ends at v share one slot; any other end is its own slot.
      Object key = s != null && s.d() == 1 ? (Object) s : ed;
      ArrayList slot = (ArrayList) slots.get(key);
      if (slot == null) {
        slot = new ArrayList();
        slots.put(key, slot);
      }
      slot.add(ed);
      Item[] chain = chains[ed.index()];
      // The chain item next to v: index 1 below an upper node, the second to last above a lower
      // node.
      Item next = bottom ? chain[1] : chain[chain.length - 2];
      double[] sum = (double[]) slotKey.get(slot);
      if (sum == null) {
        sum = new double[2];
        slotKey.put(slot, sum);
      }
      // The column sum and count of these items are collected per slot for the slot order.
      sum[0] += next.x;
      sum[1]++;
    }
    ArrayList order = new ArrayList(slots.values());
    Collections.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        double[] s1 = (double[]) slotKey.get(o1);
        double[] s2 = (double[]) slotKey.get(o2);
        return Double.compare(s1[0] / s1[1], s2[0] / s2[1]);
      }
    });
    double width = graph.getNodeLayout(v).getWidth();
    double left = nodeItems[v.index()].x * grid - width / 2;
    for (int k = 0; k < order.size(); k++) {
      // Slots divide the side evenly: three slots on a node 80 wide sit 20, 40 and 60 from its
      // left side.
      double x = left + width * (k + 1) / (order.size() + 1);
      ArrayList slot = (ArrayList) order.get(k);
      for (int j = 0; j < slot.size(); j++) {
        int i = ((Edge) slot.get(j)).index();
        if (bottom) {
          upperPort[i] = x;
        } else {
          lowerPort[i] = x;
        }
      }
    }
  }

  // ---------------------------------------------------------------- channels and paths

  private double attachX(Item[] chain, int j, Edge ed) {
    // Chain ends attach at their port x, and slots at their column.
    if (j == 0) {
      return upperPort[ed.index()];
    } else if (j == chain.length - 1) {
      return lowerPort[ed.index()];
    }
    return chain[j].x * grid;
  }

  private double snapUp(double v) {
    // Rounds up to the next grid multiple: with grid 20, 41 gives 60 and 40 stays 40.
    return Math.ceil(v / grid - EPS) * grid;
  }

  /**
   * Gives every edge part that changes its x between two layers a horizontal track and computes
   * the layer heights from the tracks and the minimum segment lengths. Returns the track heights
   * per channel and edge (NaN for straight parts).
   */
  private double[][] routeChannels(double[] layerY) {
    int layerCount = layers.length;
    // The tallest reach above and below the centre line among a layer's items sets how far that
    // layer extends into the channels.
    double[] extUp = new double[layerCount];
    double[] extDown = new double[layerCount];
    for (int l = 0; l < layerCount; l++) {
      for (int k = 0; k < layers[l].size(); k++) {
        Item it = (Item) layers[l].get(k);
        extUp[l] = Math.max(extUp[l], it.extUp);
        extDown[l] = Math.max(extDown[l], it.extDown);
      }
    }
    // `trackY[l]` holds the track heights of channel l, the channel between layer l and layer l +
    // 1.
    double[][] trackY = new double[layerCount][edges.length];
    for (int l = 0; l < layerCount; l++) {
      Arrays.fill(trackY[l], Double.NaN);
    }
    layerY[0] = 0;
    for (int l = 0; l + 1 < layerCount; l++) {
      // Each gap starts at one grid and grows to the minimum segment length of every edge that
      // starts or ends at this channel.
      double marginUp = grid;
      double marginDown = grid;
      ArrayList tracked = new ArrayList();
      for (int i = 0; i < edges.length; i++) {
        Item[] chain = chains[i];
        // Only edges whose chain crosses channel l take part.
        if (chain == null || chain[0].layer > l || chain[chain.length - 1].layer <= l) {
          continue;
        }
        // j is the chain index at layer l, and j + 1 the index at layer l + 1.
        int j = l - chain[0].layer;
        if (j == 0) {
          marginUp = Math.max(marginUp, endLength(edges[i], upper(edges[i])));
        }
        if (j + 1 == chain.length - 1) {
          marginDown = Math.max(marginDown, endLength(edges[i], lower(edges[i])));
        }
        Segment s = new Segment();
        s.edge = edges[i];
        s.xt = attachX(chain, j, edges[i]);
        s.xb = attachX(chain, j + 1, edges[i]);
        // Parts with equal x at both layers run straight down and need no track.
        if (Math.abs(s.xt - s.xb) > EPS) {
          tracked.add(s);
        }
      }
      int levels = assignLevels(tracked);
      double upperSide = layerY[l] + extDown[l];
      if (levels == 0) {
        // Without tracks, the channel keeps only the larger margin: layer 0 at 0 with extDown 20,
        // margins of 20 and extUp 20 put layer 1 at 60.
        layerY[l + 1] = snapUp(upperSide + Math.max(marginUp, marginDown) + extUp[l + 1]);
      } else {
        double top = snapUp(upperSide + marginUp);
        for (int k = 0; k < tracked.size(); k++) {
          Segment s = (Segment) tracked.get(k);
          // Level 0 is the lowest track: with three levels it lies two grids below `top`, and
          // level 2 lies at `top`.
          trackY[l][s.edge.index()] = top + (levels - 1 - s.level) * grid;
        }
        // With one level, layerY 0, extDown 20 and margins of 20 give `top` 40, and extUp 20 puts
        // layer 1 at snapUp(80) = 80.
        layerY[l + 1] = snapUp(top + (levels - 1) * grid + marginDown + extUp[l + 1]);
      }
    }
    return trackY;
  }

  /**
   * Assigns the track levels (0 lowest) of one channel. A part whose lower vertical lies where
   * another part's upper vertical lies must be lower than that part, so the two do not overlap.
   * Without postprocessing each part gets a level of its own; with it, parts whose horizontal
   * extents are apart share a level. Returns the number of levels.
   */
  private int assignLevels(ArrayList segs) {
    // parts that run to the right go lower the further right they start, parts that run to the
    // left the further left they start; so parts running the same way do not cross
    Collections.sort(segs, new Comparator() {
      public int compare(Object o1, Object o2) {
        Segment s1 = (Segment) o1;
        Segment s2 = (Segment) o2;
        boolean right1 = s1.xb < s1.xt;
        boolean right2 = s2.xb < s2.xt;
        if (right1 != right2) {
          return right1 ? -1 : 1;
        }
        return right1 ? Double.compare(s2.xb, s1.xb) : Double.compare(s1.xb, s2.xb);
      }
    });
    for (int a = 0; a < segs.size(); a++) {
      Segment sa = (Segment) segs.get(a);
      for (int b = 0; b < segs.size(); b++) {
        Segment sb = (Segment) segs.get(b);
        // sa's lower vertical and sb's upper vertical share an x, so sa must take the lower track,
        // and sb counts sa in `preds`.
        if (a != b && Math.abs(sa.xb - sb.xt) < EPS) {
          sa.above.add(sb);
          sb.preds++;
        }
      }
    }
    ArrayList order = new ArrayList();
    boolean[] taken = new boolean[segs.size()];
    while (order.size() < segs.size()) {
      int pick = -1;
      // Takes the first part, in sorted order, with no part still required below it.
      for (int a = 0; a < segs.size() && pick < 0; a++) {
        if (!taken[a] && ((Segment) segs.get(a)).preds == 0) {
          pick = a;
        }
      }
      if (pick < 0) {
        // a cycle of constraints: break it at the first open part
        for (int a = 0; pick < 0; a++) {
          if (!taken[a]) {
            pick = a;
          }
        }
      }
      // Taking a part releases the parts required above it.
      taken[pick] = true;
      Segment s = (Segment) segs.get(pick);
      order.add(s);
      for (int k = 0; k < s.above.size(); k++) {
        ((Segment) s.above.get(k)).preds--;
      }
    }
    int[] minLevel = new int[segs.size()];
    ArrayList levels = new ArrayList();
    for (int k = 0; k < order.size(); k++) {
      Segment s = (Segment) order.get(k);
      // With postprocessing 2, a part starts at the lowest level its constraints allow and moves
      // up past levels it overlaps; otherwise its position in the order is its level.
      int level = postprocessing == 2 ? minLevel[segs.indexOf(s)] : k;
      while (postprocessing == 2 && level < levels.size() && overlaps((ArrayList) levels.get(level), s)) {
        level++;
      }
      while (levels.size() <= level) {
        levels.add(new ArrayList());
      }
      ((ArrayList) levels.get(level)).add(s);
      s.level = level;
      for (int j = 0; j < s.above.size(); j++) {
        int a = segs.indexOf(s.above.get(j));
        // Parts required above this one must take at least the next level.
        minLevel[a] = Math.max(minLevel[a], level + 1);
      }
    }
    return levels.size();
  }

  private static boolean overlaps(ArrayList level, Segment s) {
    double l = Math.min(s.xt, s.xb);
    double r = Math.max(s.xt, s.xb);
    for (int k = 0; k < level.size(); k++) {
      Segment o = (Segment) level.get(k);
      // The intervals are closed and widened by EPS, so parts that only touch at one x still
      // overlap and never share a track.
      if (Math.min(o.xt, o.xb) <= r + EPS && l <= Math.max(o.xt, o.xb) + EPS) {
        return true;
      }
    }
    return false;
  }

  private void setChainPath(int i, double[] layerY, double[][] trackY) {
    Edge ed = edges[i];
    Item[] chain = chains[i];
    // The path is built from the upper node down and reversed for upward edges, so it always runs
    // from source to target.
    Node top = chain[0].node;
    Node bottom = chain[chain.length - 1].node;
    YList path = new YList();
    int topBus = bus(ed, top);
    int bottomBus = bus(ed, bottom);
    // A side-port end leaves the node's left side at its port height and runs horizontally to the
    // port line; the next points drop vertically from there.
    if (topBus >= 0) {
      YPoint p = busPoint(top, topBus);
      path.add(p);
      path.add(new YPoint(upperPort[i], p.y));
    } else {
      // Otherwise the path starts on the upper node's bottom side at its port x.
      path.add(new YPoint(upperPort[i], layerY[chain[0].layer] + graph.getNodeLayout(top).getHeight() / 2));
    }
    for (int j = 0; j + 1 < chain.length; j++) {
      // Each tracked part adds two points at its track height, at the x of its upper and its lower
      // vertical; straight parts add none.
      double y = trackY[chain[j].layer][i];
      if (!Double.isNaN(y)) {
        path.add(new YPoint(attachX(chain, j, ed), y));
        path.add(new YPoint(attachX(chain, j + 1, ed), y));
      }
      if (chain[j].labels != null) {
        // Labels are placed while the chain is walked, from the slot and its layer height.
        placeLabels(chain[j], layerY[chain[j].layer]);
      }
    }
    if (bottomBus >= 0) {
      YPoint p = busPoint(bottom, bottomBus);
      path.add(new YPoint(lowerPort[i], p.y));
      path.add(p);
    } else {
      // The lower end enters the lower node's top side.
      path.add(new YPoint(lowerPort[i], layerY[chain[chain.length - 1].layer]
          - graph.getNodeLayout(bottom).getHeight() / 2));
    }
    if (targetUp[i]) {
      path.reverse();
    }
    graph.setPath(ed, path);
  }

  /** Stacks the labels of a label slot beside (or on) the edge, centred on the layer. */
  private void placeLabels(Item it, double layerY) {
    double x = it.x * grid;
    // `extUp` is half the stack height, so the stack starts that far above the layer line and ends
    // as far below it.
    double y = layerY - it.extUp;
    for (int k = 0; k < it.labels.length; k++) {
      double[] size = coreSize(it.labels[k]);
      // Left labels end one gap left of the edge, right labels start one gap right of it, and
      // on-edge labels are centred on it.
      double lx = it.labelsOnEdge ? x - size[0] / 2 : (it.labelsLeft ? x - LABEL_GAP - size[0] : x + LABEL_GAP);
      setLabelBox(it.labels[k], lx, y, size);
      y += size[1] + LABEL_GAP;
    }
  }

  /**
   * Routes the self-loops of a node as nested loops on its right side, and stacks their labels
   * to the right of the outermost loop.
   */
  private void routeSelfLoops(Node v, ArrayList loops, DataProvider edgeLabelData) {
    if (loops.isEmpty()) {
      return;
    }
    NodeLayout nl = graph.getNodeLayout(v);
    double right = nl.getX() + nl.getWidth();
    double top = nl.getY();
    int k = loops.size();
    double base = loopDistance(loops);
    // Loop labels are stacked downwards from the top of the room that `createNodeItem` reserved.
    double labelY = graph.getCenterY(v) - nodeItems[v.index()].extUp;
    for (int i = 0; i < k; i++) {
      Edge ed = (Edge) loops.get(i);
      double d = base + i * grid;
      // The side is cut into 2k + 1 parts. With k = 2 on a node 50 high, loop 0 uses 20 and 30
      // below the top and loop 1 uses 10 and 40, so later, wider loops enclose earlier ones.
      double y1 = top + nl.getHeight() * (k - i) / (2 * k + 1);
      double y2 = top + nl.getHeight() * (k + 1 + i) / (2 * k + 1);
      YList path = new YList();
      path.add(new YPoint(right, y1));
      path.add(new YPoint(right + d, y1));
      path.add(new YPoint(right + d, y2));
      path.add(new YPoint(right, y2));
      graph.setPath(ed, path);
      LabelLayoutData[] data = labels(edgeLabelData, ed);
      for (int j = 0; data != null && j < data.length; j++) {
        double[] size = coreSize(data[j]);
        // All loop labels share an x one gap right of the outermost loop.
        setLabelBox(data[j], right + base + (k - 1) * grid + LABEL_GAP, labelY, size);
        labelY += size[1] + LABEL_GAP;
      }
    }
  }

  // ---------------------------------------------------------------- frames

  /** The size of a label's box in this layouter's frame. */
  private double[] coreSize(LabelLayoutData data) {
    // An odd orientation turns the frame a quarter turn, so width and height swap.
    boolean turned = (orientationLayouter.getOrientation() & 1) != 0;
    return turned ? new double[]{data.getHeight(), data.getWidth()}
        : new double[]{data.getWidth(), data.getHeight()};
  }

  /** Moves the label to the box at (x, y) of the given size, given in this layouter's frame. */
  private void setLabelBox(LabelLayoutData data, double x, double y, double[] size) {
    YPoint a = toFinal(x, y);
    YPoint b = toFinal(x + size[0], y + size[1]);
    // The box corners may swap under rotation or mirroring, so the smaller coordinates give the
    // upper-left corner.
    data.setLocation(Math.min(a.x, b.x), Math.min(a.y, b.y));
  }

  private YPoint toFinal(double x, double y) {
    byte o = orientationLayouter.getOrientation();
    double fx = x;
    double fy = y;
    // A quarter-turn rotation chosen by the orientation number, then, when mirrored, a sign flip
    // of x for even orientations or of y for odd ones; no translation is applied.
    switch (o) {
      case 1: fx = y; fy = -x; break;
      case 2: fx = -x; fy = -y; break;
      case 3: fx = -y; fy = x; break;
      default: break;
    }
    if (orientationLayouter.isOrientationMirrored(o)) {
      if ((o & 1) == 0) {
        fx = -fx;
      } else {
        fy = -fy;
      }
    }
    return new YPoint(fx, fy);
  }

  /** Maps a rectangle from the final frame into this layouter's frame (without translation). */
  private YRectangle toCore(YRectangle r) {
    byte o = orientationLayouter.getOrientation();
    boolean mirrored = orientationLayouter.isOrientationMirrored(o);
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    // Each corner goes through the inverse of `toFinal`, mirroring first and then rotating back,
    // and the bounding box of the four results is returned.
    for (int c = 0; c < 4; c++) {
      double x = c % 2 == 0 ? r.x : r.x + r.width;
      double y = c < 2 ? r.y : r.y + r.height;
      if (mirrored) {
        if ((o & 1) == 0) {
          x = -x;
        } else {
          y = -y;
        }
      }
      double cx = x;
      double cy = y;
      switch (o) {
        case 1: cx = -y; cy = x; break;
        case 2: cx = -x; cy = -y; break;
        case 3: cx = y; cy = -x; break;
        default: break;
      }
      minX = Math.min(minX, cx);
      minY = Math.min(minY, cy);
      maxX = Math.max(maxX, cx);
      maxY = Math.max(maxY, cy);
    }
    return new YRectangle(minX, minY, maxX - minX, maxY - minY);
  }
}
