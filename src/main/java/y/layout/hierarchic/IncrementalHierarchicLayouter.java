/*
 * Runs a layered layout inside a partition grid stage. When an orientation provider is present, it
 * then turns the lane, row and column positions written by the core into the orientation's frame.
 * The private Core works in a fixed order over arrays indexed by node: it reads groups, rows and
 * lanes, breaks cycles by a depth first numbering, and layers each row. It then inserts zero-size
 * slot nodes for long edges and orders the layers by barycentric sweeps. Finally it packs x by
 * lanes and groups, stacks y by rows, fits group bounds and routes edges. Slot nodes are removed
 * before the core returns.
 */
package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.PartitionGridLayoutStage;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SwimLaneDescriptor;

/**
 * Layered layout from top to bottom. Cycles are broken, the nodes are assigned
 * to layers and ordered within them, get coordinates, and the edges are routed
 * through the gaps between the layers.
 * <p>
 * The layout runs inside a {@link PartitionGridLayoutStage}, so the nodes stay
 * in the cells of a {@link PartitionGrid} registered at the graph, and in the
 * swim lanes given by {@link #SWIMLANE_DESCRIPTOR_DPKEY}. The computed position
 * and size of each lane, row and column is written to its descriptor.
 * Wrapped in an {@link OrientationLayouter}, it follows that layouter's
 * orientation, and the computed positions are those of the turned drawing.
 * </p>
 */
public class IncrementalHierarchicLayouter implements Layouter {

  /**
   * Key of a node data provider that yields the {@link SwimLaneDescriptor} of
   * each node. Lanes run from left to right in their order; in a turned or
   * mirrored layout their computed positions grow with their order as well.
   */
  public static final Object SWIMLANE_DESCRIPTOR_DPKEY =
      "y.layout.hierarchic.IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";

  /** Distance between two consecutive layers. */
  private static final double LAYER_DISTANCE = 40;

  /** Distance between two nodes of a layer. */
  private static final double NODE_DISTANCE = 20;

  /** Space between a group node's border and its children. */
  private static final double GROUP_INSET = 15;

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    final PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new Core());
    stage.doLayout(graph);
    // An orientation layouter turns the graph back after this returns, without translation. The
    // descriptors got core-frame values (the stage already took the far edge where an axis flips),
    // so they are turned here in the same way.
    final DataProvider odp = graph.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY);
    // Without an orientation provider the core frame is already the final frame, so the
    // descriptors are left as the core wrote them.
    if (odp == null) {
      return;
    }
    final int orientation = odp.getInt(graph);
    final boolean mirrored = odp.getBool(graph);
    final PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid != null) {
      // A column position is negated when exactly one test holds: the orientation is 2 or 3, or
      // the layout is mirrored with an even orientation. So mirroring reverses the outcome for
      // even orientations only.
      if ((orientation == 2 || orientation == 3) != (mirrored && orientation % 2 == 0)) {
        for (int i = 0; i < grid.getColumns().size(); i++) {
          final ColumnDescriptor cd = grid.getColumn(i);
          cd.setComputedPosition(-cd.getComputedPosition());
        }
      }
      // Rows use the other pair, orientations 1 or 2, and here mirroring reverses the outcome for
      // odd orientations only.
      if ((orientation == 1 || orientation == 2) != (mirrored && orientation % 2 == 1)) {
        for (int i = 0; i < grid.getRows().size(); i++) {
          final RowDescriptor rd = grid.getRow(i);
          rd.setComputedPosition(-rd.getComputedPosition());
        }
      }
    } else if (graph.getDataProvider(SWIMLANE_DESCRIPTOR_DPKEY) != null && flipsLanes(graph)) {
      final DataProvider laneDP = graph.getDataProvider(SWIMLANE_DESCRIPTOR_DPKEY);
      final HashSet done = new HashSet();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final SwimLaneDescriptor sl = (SwimLaneDescriptor) laneDP.get(nc.node());
        // The set makes a descriptor shared by many nodes turn only once. Negating the interval
        // from position to position plus width gives the new left edge: a lane at 100 with width
        // 50 moves to -150 and covers -150 to -100.
        if (sl != null && done.add(sl)) {
          sl.setComputedLanePosition(-sl.getComputedLanePosition() - sl.getComputedLaneWidth());
        }
      }
    }
  }

  /**
   * Whether the running orientation turns the core's x axis against the
   * final one, so that lanes laid out from left to right in the core would
   * end up with falling positions.
   */
  private static boolean flipsLanes(final LayoutGraph graph) {
    final DataProvider odp = graph.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY);
    // True when the orientation is 1 or 2 and not mirrored, or neither 1 nor 2 and mirrored;
    // without a provider lanes are never flipped.
    return odp != null && (odp.getInt(graph) == 1 || odp.getInt(graph) == 2) != odp.getBool(graph);
  }

  /**
   * The layered layout proper, in top-to-bottom coordinates.
   */
  private static final class Core implements Layouter {
    /**
     * The graph being laid out, set for the duration of doLayout and cleared at its end.
     */
    private LayoutGraph graph;
    /**
     * Present only when the graph has both grouping providers; otherwise it is null and no node is
     * a group, so placeGroups never reads it.
     */
    private Grouping grouping;
    /** Whether a node is laid out as a group node, by index. */
    private boolean[] group;
    /** Whether some node is laid out as a group node. */
    private boolean grouped;
    /** Completion numbers of a depth first search over the leaves, by index. */
    private int[] fin;
    /**
     * Row of each leaf from its partition cell, or 0 without one; slot nodes take the row of their
     * layer, and group nodes keep 0.
     */
    private int[] row;
    /**
     * Lane index of each node: a descriptor's place in the sorted lane list, lanes.size() for
     * leaves without a descriptor, and for a group the least lane of its leaves.
     */
    private int[] lane;
    /**
     * Global layer of each leaf and slot: its layer within its row plus the layer counts of all
     * rows above.
     */
    private int[] layer;
    /** The group a node is placed in (its parent if that lies in the same lane) or -1, by index. */
    private int[] parent;
    /** The first and last layer of a node or of the nodes in a group, by index. */
    private int[] first;
    /**
     * A group without leaves keeps Integer.MAX_VALUE and -1; placeX and placeY skip it through the
     * last[v] >= 0 test.
     */
    private int[] last;
    /** The keys the layers are ordered by; a group's key is the mean of its nodes' keys. */
    private double[] key;
    /**
     * The leaves and slots of each global layer, held in their current left-to-right order, which
     * sortLayer updates.
     */
    private ArrayList[] layers;
    /** The slots of each edge, from source to target, by edge index. */
    private ArrayList[] slots;
    /**
     * Top y of each layer's band.
     */
    private double[] layerTop;
    /**
     * Height of each layer's band, the height of its tallest node.
     */
    private double[] layerHeight;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      this.graph = graph;
      final Node[] nodes = graph.getNodeArray();
      final int n = nodes.length;
      grouping = Grouping.isGrouped(graph) ? new Grouping(graph) : null;
      group = new boolean[n];
      // Only a group node with children is laid out as a group; an empty one is treated as a leaf
      // with its own size.
      for (int i = 0; i < n; i++) {
        group[i] = grouping != null && grouping.isGroupNode(nodes[i])
            && !grouping.getChildren(nodes[i]).isEmpty();
      }
      grouped = false;
      parent = new int[n];
      for (int i = 0; i < n; i++) {
        grouped |= group[i];
        final Node p = grouping != null ? grouping.getParent(nodes[i]) : null;
        // A parent that is not laid out as a group leaves the node at the top level, so parent
        // chains run only through group indices.
        parent[i] = p != null && group[p.index()] ? p.index() : -1;
      }

      // rows from the cell ids, lanes from the lane descriptors
      final PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
      final DataProvider cellDP = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      final DataProvider laneDP = graph.getDataProvider(SWIMLANE_DESCRIPTOR_DPKEY);
      row = new int[n];
      // There are at least as many rows as the grid has, or one without a grid, and the count
      // grows to fit any higher cell row.
      int rowCount = grid != null ? grid.getRows().size() : 1;
      final ArrayList lanes = new ArrayList();
      for (int i = 0; i < n; i++) {
        // Group nodes take no row or lane of their own here; their lane is derived below from
        // their members.
        if (!group[i]) {
          final PartitionCellId id = cellDP != null ? (PartitionCellId) cellDP.get(nodes[i]) : null;
          row[i] = id != null ? id.getRow().getIndex() : 0;
          rowCount = Math.max(rowCount, row[i] + 1);
          final Object sl = laneDP != null ? laneDP.get(nodes[i]) : null;
          if (sl != null && !lanes.contains(sl)) {
            lanes.add(sl);
          }
        }
      }
      // The descriptors' natural order decides the left-to-right lane order.
      Collections.sort(lanes);
      // Lanes of the user (a grid's lanes are already oriented) are laid out in reverse where the
      // orientation turns them back, so their final positions grow with the index.
      final boolean reversed = grid == null && flipsLanes(graph);
      if (reversed) {
        Collections.reverse(lanes);
      }
      lane = new int[n];
      for (int i = 0; i < n; i++) {
        final Object sl = laneDP != null ? laneDP.get(nodes[i]) : null;
        // Leaves without a descriptor go to the extra last lane, index lanes.size(). Groups start
        // at Integer.MAX_VALUE so that the minimum below replaces it; a group without leaves keeps
        // that value.
        lane[i] = group[i] ? Integer.MAX_VALUE : sl != null ? lanes.indexOf(sl) : lanes.size();
      }
      // a group lies in the first lane of its nodes and holds only its members of that lane
      for (int i = 0; i < n; i++) {
        // Each leaf lowers the lane of every ancestor, so a group with members in lanes 1 and 3
        // ends up in lane 1.
        for (int p = group[i] ? -1 : parent[i]; p >= 0; p = parent[p]) {
          lane[p] = Math.min(lane[p], lane[i]);
        }
      }
      for (int i = 0; i < n; i++) {
        // A node in another lane than its group loses the link and is laid out at the top level of
        // its own lane; in the example, the member in lane 3 does. A group whose parent lies in
        // another lane is cut the same way.
        if (parent[i] >= 0 && lane[parent[i]] != lane[i]) {
          parent[i] = -1;
        }
      }

      // Group nodes are left out of the order, so all the per-layer steps that follow see only
      // leaves and, later, slots.
      final Node[] order = breakCycles(nodes);
      assignLayers(order, rowCount);
      // This cursor is taken before addSlots creates its temporary edges; routeEdges walks it and
      // looks up slots by edge index.
      final EdgeCursor edges = graph.edges();
      addSlots();
      orderLayers();
      // One entry more than there are lanes, for the lane of nodes without a descriptor; that
      // lane's values go to no descriptor.
      final double[] lanePos = new double[lanes.size() + 1];
      final double[] laneWidth = new double[lanes.size() + 1];
      placeX(lanes, reversed, lanePos, laneWidth);
      placeY(grid, rowCount);
      for (int k = 0; k < lanes.size(); k++) {
        final SwimLaneDescriptor sl = (SwimLaneDescriptor) lanes.get(k);
        sl.setComputedLanePosition(lanePos[k]);
        sl.setComputedLaneWidth(laneWidth[k]);
      }
      // Groups are fitted only after all leaves have their final coordinates, since their bounds
      // come from their children.
      placeGroups(nodes);
      routeEdges(edges);
      final Node[] all = graph.getNodeArray();
      // Nodes past the original count are the slot nodes created in addSlots; they are removed
      // last created first.
      for (int i = all.length - 1; i >= n; i--) {
        graph.removeNode(all[i]);
      }
      grouping = null;
      this.graph = null;
    }

    /**
     * Numbers the leaves by the completion of a depth first search along the
     * edges. An edge that points to a later completed node closes a cycle and is
     * laid out reversed. Returns the leaves by descending completion number.
     */
    private Node[] breakCycles(final Node[] nodes) {
      fin = new int[nodes.length];
      final boolean[] seen = new boolean[nodes.length];
      final Node[] order = new Node[nodes.length];
      int count = 0;
      final ArrayList nodeStack = new ArrayList();
      final ArrayList cursorStack = new ArrayList();
      for (int i = 0; i < nodes.length; i++) {
        // Group nodes are neither roots nor visited, so edges to them take no part in the
        // numbering.
        if (group[i] || seen[i]) {
          continue;
        }
        seen[i] = true;
        nodeStack.add(nodes[i]);
        // An explicit stack of nodes and their edge cursors replaces recursion, so the call stack
        // does not grow with the path length.
        cursorStack.add(nodes[i].outEdges());
        while (!nodeStack.isEmpty()) {
          final int top = nodeStack.size() - 1;
          final EdgeCursor ec = (EdgeCursor) cursorStack.get(top);
          // Each step advances the top cursor by one edge; a node is finished and numbered when
          // its cursor runs out.
          if (ec.ok()) {
            final Node w = ec.edge().target();
            ec.next();
            if (!group[w.index()] && !seen[w.index()]) {
              seen[w.index()] = true;
              nodeStack.add(w);
              cursorStack.add(w.outEdges());
            }
          } else {
            final Node v = (Node) nodeStack.remove(top);
            cursorStack.remove(top);
            fin[v.index()] = count;
            order[count++] = v;
          }
        }
      }
      final Node[] result = new Node[count];
      for (int k = 0; k < count; k++) {
        // Reversing gives descending completion numbers. For the cycle a to b to c to a, started
        // at a, c finishes 0, b 1 and a 2, so the order is a, b, c and the edge from c to a is the
        // one reversed.
        result[k] = order[count - 1 - k];
      }
      return result;
    }

    /**
     * Longest path layering within each row; the rows are stacked, so every
     * layer of a row lies below the layers of the rows before it.
     */
    private void assignLayers(final Node[] order, final int rowCount) {
      layer = new int[group.length];
      final int[] rowLayers = new int[rowCount];
      for (int k = 0; k < order.length; k++) {
        final Node v = order[k];
        // Both in and out edges are scanned, because direction comes from the completion numbers,
        // not from the edge. In the cycle example a gets layer 0, b 1, and then c 2 from b, though
        // c's edge points to a.
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(v);
          // Edges across rows and edges to groups are ignored, so each row is layered on its own.
          if (!group[w.index()] && row[w.index()] == row[v.index()]
              && fin[w.index()] < fin[v.index()]) {
            layer[w.index()] = Math.max(layer[w.index()], layer[v.index()] + 1);
          }
        }
        // rowLayers holds the layer count of each row; a row without leaves keeps 0 and takes no
        // layer.
        rowLayers[row[v.index()]] = Math.max(rowLayers[row[v.index()]], layer[v.index()] + 1);
      }
      final int[] offset = new int[rowCount + 1];
      for (int r = 0; r < rowCount; r++) {
        // Prefix sums give each row's first global layer: rows of 2 and 3 layers give offsets 0, 2
        // and 5, so layer 1 of row 1 becomes 3.
        offset[r + 1] = offset[r] + rowLayers[r];
      }
      layers = new ArrayList[offset[rowCount]];
      for (int l = 0; l < layers.length; l++) {
        layers[l] = new ArrayList();
      }
      for (int k = 0; k < order.length; k++) {
        final int v = order[k].index();
        layer[v] += offset[row[v]];
        // Every layer of a row holds a leaf, since a leaf gets a layer L above 0 only from a
        // neighbour in layer L-1 of its row. Later steps rely on this when they read each layer's
        // first entry.
        layers[layer[v]].add(order[k]);
      }
    }

    /**
     * Gives each edge between leaves a slot in every layer between its ends: a temporary node of
     * size zero in the source's lane, chained to the ends by temporary edges, so that ordering and
     * placement keep a free place for the edge there.
     */
    private void addSlots() {
      int count = graph.N();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final int s = ec.edge().source().index();
        final int t = ec.edge().target().index();
        // An edge spanning d layers needs d - 1 slots; from layer 1 to layer 4, that means slots
        // in layers 2 and 3. Edges to groups, within a layer or between neighbouring layers need
        // none.
        count += group[s] || group[t] ? 0 : Math.max(0, Math.abs(layer[t] - layer[s]) - 1);
      }
      // The arrays grow by the slot count so that the indices of the slot nodes created below fall
      // within them.
      group = Arrays.copyOf(group, count);
      row = Arrays.copyOf(row, count);
      lane = Arrays.copyOf(lane, count);
      layer = Arrays.copyOf(layer, count);
      parent = Arrays.copyOf(parent, count);
      slots = new ArrayList[graph.E()];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final int s = e.source().index();
        final int t = e.target().index();
        slots[e.index()] = new ArrayList();
        if (group[s] || group[t] || Math.abs(layer[t] - layer[s]) < 2) {
          continue;
        }
        // Upward edges, the reversed ones, get slots from the source's layer upwards, so the slots
        // stay listed from source to target.
        final int step = layer[t] > layer[s] ? 1 : -1;
        Node prev = e.source();
        for (int l = layer[s] + step; l != layer[t]; l += step) {
          final Node d = graph.createNode();
          graph.setSize(d, 0, 0);
          layer[d.index()] = l;
          lane[d.index()] = lane[s];
          // A slot belongs to the innermost group holding both ends and to the source's lane, so
          // it is packed inside that group within that lane.
          parent[d.index()] = commonParent(s, t);
          // All nodes of a global layer share a row, so the layer's first node gives the slot's
          // row; the layering invariant ensures that this entry exists.
          row[d.index()] = row[((Node) layers[l].get(0)).index()];
          layers[l].add(d);
          slots[e.index()].add(d);
          // The chain of temporary edges links source, slots and target through neighbouring
          // layers, which is what orderLayers reads. The original edge skips layers and is ignored
          // there.
          graph.createEdge(prev, d);
          prev = d;
        }
        graph.createEdge(prev, e.target());
      }
      first = new int[count];
      last = new int[count];
      for (int v = 0; v < count; v++) {
        first[v] = group[v] ? Integer.MAX_VALUE : layer[v];
        last[v] = group[v] ? -1 : layer[v];
      }
      for (int v = 0; v < count; v++) {
        // Every leaf and slot widens the span of each ancestor group, so a group covers the layers
        // of all nodes nested in it.
        for (int p = group[v] ? -1 : parent[v]; p >= 0; p = parent[p]) {
          first[p] = Math.min(first[p], layer[v]);
          last[p] = Math.max(last[p], layer[v]);
        }
      }
    }

    /**
     * Returns the innermost group that holds both nodes, -1 for none.
     */
    private int commonParent(final int v, final int w) {
      // Compares every ancestor of v with every ancestor of w, innermost first, so the first match
      // is the innermost shared group; the cost grows with the product of the two depths.
      for (int a = parent[v]; a >= 0; a = parent[a]) {
        for (int b = parent[w]; b >= 0; b = parent[b]) {
          if (a == b) {
            return a;
          }
        }
      }
      return -1;
    }

    /**
     * Orders nodes by lane, then by the keys of their ancestors just below the
     * innermost group that holds both (of the nodes themselves if none does);
     * so the members of a group stay together.
     */
    private final Comparator byLaneAndKey = new Comparator() {
      public int compare(Object o1, Object o2) {
        int v = ((Node) o1).index();
        int w = ((Node) o2).index();
        if (lane[v] != lane[w]) {
          return lane[v] < lane[w] ? -1 : 1;
        }
        int dv = depth(v);
        int dw = depth(w);
        // The deeper node is lifted to the other's depth, then both climb until they are siblings
        // and their keys decide. For a leaf in group g against a top-level leaf, the key of g is
        // compared with that leaf's key.
        for (; dv > dw; dv--) {
          v = parent[v];
        }
        for (; dw > dv; dw--) {
          w = parent[w];
        }
        while (parent[v] != parent[w]) {
          v = parent[v];
          w = parent[w];
        }
        // with groups, ties go by index, so that groups keep one order in all layers
        final int c = Double.compare(key[v], key[w]);
        return c != 0 || !grouped ? c : v - w;
      }
    };

    /**
     * Counts the group ancestors of v; a top-level node has depth 0.
     */
    private int depth(final int v) {
      int d = 0;
      for (int p = parent[v]; p >= 0; p = parent[p]) {
        d++;
      }
      return d;
    }

    /**
     * Orders each layer by lane and, within a lane, by the mean position of the
     * neighbours in the layer above (downward sweeps) or below (upward sweeps).
     * A last pass orders every layer by the positions reached, so that the
     * groups, keyed by their members in all layers, keep one order throughout.
     */
    private void orderLayers() {
      key = new double[group.length];
      final double[] pos = new double[group.length];
      for (int l = 0; l < layers.length; l++) {
        // The first sorts see all keys at zero, so they only order by lane, and by index when
        // there are groups, and fill pos.
        sortLayer(l, byLaneAndKey, pos);
      }
      // Four sweeps, alternating downward and upward, starting downward.
      for (int sweep = 0; sweep < 4; sweep++) {
        final boolean down = sweep % 2 == 0;
        for (int i = 0; i < layers.length; i++) {
          final int l = down ? i : layers.length - 1 - i;
          for (int k = 0; k < layers[l].size(); k++) {
            final Node v = (Node) layers[l].get(k);
            double sum = 0;
            int count = 0;
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
              final int w = ec.edge().opposite(v).index();
              // Only neighbours in the layer just handled count, and their pos already comes from
              // this sweep; edges to groups add nothing.
              if (!group[w] && layer[w] == (down ? l - 1 : l + 1)) {
                sum += pos[w];
                count++;
              }
            }
            // A node with no such neighbour keeps its current place as its key; neighbours at
            // places 1 and 4 give a key of 2.5.
            key[v.index()] = count > 0 ? sum / count : pos[v.index()];
          }
          sortLayer(l, byLaneAndKey, pos);
        }
      }
      // After the sweeps each key becomes the node's final place in its own layer, so group keys,
      // averaged over all their layers, are equal in every layer's last sort.
      System.arraycopy(pos, 0, key, 0, pos.length);
      for (int l = 0; l < layers.length; l++) {
        sortLayer(l, byLaneAndKey, pos);
      }
    }

    /**
     * Recomputes every group's key as the mean key of all leaves and slots nested in it, at any
     * depth and in any layer, then sorts layer l and writes each node's new place to pos.
     * Collections.sort is stable, so without groups equal keys keep their previous order. Each
     * call walks all nodes and their ancestors.
     */
    private void sortLayer(final int l, final Comparator c, final double[] pos) {
      final double[] sum = new double[group.length];
      final int[] count = new int[group.length];
      for (int v = 0; v < group.length; v++) {
        for (int p = group[v] ? -1 : parent[v]; p >= 0; p = parent[p]) {
          sum[p] += key[v];
          count[p]++;
        }
      }
      for (int g = 0; g < group.length; g++) {
        if (count[g] > 0) {
          key[g] = sum[g] / count[g];
        }
      }
      Collections.sort(layers[l], c);
      for (int k = 0; k < layers[l].size(); k++) {
        pos[((Node) layers[l].get(k)).index()] = k;
      }
    }

    /**
     * Sizes the lanes side by side, the lane for nodes without a lane last, and
     * centres each lane's content in that lane.
     */
    private void placeX(final ArrayList lanes, final boolean reversed, final double[] lanePos,
        final double[] laneWidth) {
      final int laneCount = lanePos.length;
      final int count = group.length;
      // the nodes and groups directly in each group, then at the top level of each lane
      final ArrayList[] items = new ArrayList[count + laneCount];
      for (int c = 0; c < items.length; c++) {
        items[c] = new ArrayList();
      }
      final Node[] all = graph.getNodeArray();
      for (int v = 0; v < count; v++) {
        // Groups without leaves have last -1 and are skipped, which also keeps their lane, still
        // Integer.MAX_VALUE, out of the index.
        if (last[v] >= 0) {
          // A node whose group link was cut goes into its lane's top-level list.
          items[parent[v] >= 0 ? parent[v] : count + lane[v]].add(all[v]);
        }
      }
      final double[] rel = new double[count];
      double x = 0;
      for (int k = 0; k < laneCount; k++) {
        // Packing the lane's list packs nested groups first and fills rel with offsets relative to
        // the lane's content.
        final double content = pack(count + k, items, rel);
        double left = 0;
        double right = 0;
        laneWidth[k] = content;
        if (k < lanes.size()) {
          final SwimLaneDescriptor sl = (SwimLaneDescriptor) lanes.get(k);
          // When the lanes are reversed, the core's left is the lane's final right, so the insets
          // swap sides to end up where the descriptor puts them.
          left = reversed ? sl.getRightLaneInset() : sl.getLeftLaneInset();
          right = reversed ? sl.getLeftLaneInset() : sl.getRightLaneInset();
          // With minimum width 200, insets of 10 and 10 and content of 100, the lane is 200 wide
          // and its content starts 50 from its left.
          laneWidth[k] = Math.max(sl.getMinimumLaneWidth(), left + content + right);
        }
        // Lanes are laid side by side from x 0 in list order; the extra lane of nodes without a
        // descriptor comes last and has no insets.
        lanePos[k] = x;
        x += laneWidth[k];
        place(count + k, lanePos[k] + left + (laneWidth[k] - left - right - content) / 2, items, rel);
      }
    }

    /**
     * Packs the items of a group or lane from left to right in their order:
     * each item, a group as wide as its content plus insets over all its
     * layers, at the least offset that clears the items before it in its
     * layers. The nodes of a layer without a group are then centred. Returns
     * the width of the content.
     */
    private double pack(final int c, final ArrayList[] items, final double[] rel) {
      Collections.sort(items[c], byLaneAndKey);
      final double[] width = new double[items[c].size()];
      final double[] front = new double[layers.length];
      final boolean[] packed = new boolean[layers.length];
      double w = 0;
      for (int k = 0; k < width.length; k++) {
        final int v = ((Node) items[c].get(k)).index();
        // A group's width comes from packing its own items first, plus an inset on each side; its
        // children's rel is then relative to its content.
        width[k] = group[v] ? pack(v, items, rel) + 2 * GROUP_INSET
            : graph.getNodeLayout((Node) items[c].get(k)).getWidth();
        // rel[v] starts at 0 and rises to the free front of every layer the item spans, so a group
        // clears all items before it in any of its layers.
        for (int l = first[v]; l <= last[v]; l++) {
          rel[v] = Math.max(rel[v], front[l]);
        }
        for (int l = first[v]; l <= last[v]; l++) {
          // front holds the next free x of each layer, including the trailing node distance.
          front[l] = rel[v] + width[k] + NODE_DISTANCE;
          packed[l] |= group[v];
        }
        w = Math.max(w, rel[v] + width[k]);
      }
      for (int k = 0; k < width.length; k++) {
        final int v = ((Node) items[c].get(k)).index();
        if (!packed[first[v]]) {
          // front minus the node distance is the width used in the layer, so the shift centres it.
          // With content 100 and nodes 30 and 20 one distance apart, front is 90 and the shift is
          // 15. Layers holding a group stay left-aligned, and a group itself is never shifted
          // because its first layer is marked.
          rel[v] += (w - front[first[v]] + NODE_DISTANCE) / 2;
        }
      }
      return w;
    }

    /**
     * Moves the nodes of a group or lane to their packed offsets from the given x.
     */
    private void place(final int c, final double x, final ArrayList[] items, final double[] rel) {
      for (int k = 0; k < items[c].size(); k++) {
        final Node v = (Node) items[c].get(k);
        if (group[v.index()]) {
          // A group's children are offset by the group's own place plus its inset, matching the
          // inset added to its width in pack.
          place(v.index(), x + rel[v.index()] + GROUP_INSET, items, rel);
        } else {
          // Only x changes here; placeY sets y afterwards.
          graph.setLocation(v, x + rel[v.index()], graph.getNodeLayout(v).getY());
        }
      }
    }

    /**
     * Stacks the layers row by row and writes each row's position and height.
     * Within a row the layers start below the row's top inset plus half a layer
     * distance, and the row is as high as its minimum height or its layers plus
     * insets. Group insets widen these spaces and the gaps between layers.
     */
    private void placeY(final PartitionGrid grid, final int rowCount) {
      layerTop = new double[layers.length];
      layerHeight = new double[layers.length];
      for (int l = 0; l < layers.length; l++) {
        for (int k = 0; k < layers[l].size(); k++) {
          layerHeight[l] = Math.max(layerHeight[l],
              graph.getNodeLayout((Node) layers[l].get(k)).getHeight());
        }
      }
      // room for the insets of the groups that begin or end at a layer, nested ones included
      final double[] above = new double[layers.length];
      final double[] below = new double[layers.length];
      for (int g = 0; g < group.length; g++) {
        if (group[g] && last[g] >= 0) {
          int up = 0;
          // Counts the group and those ancestors that begin at the same layer. A group nested in
          // another, both starting at layer 3, needs two insets, 30, above that layer.
          for (int a = g; a >= 0 && first[a] == first[g]; a = parent[a]) {
            up++;
          }
          int down = 0;
          for (int a = g; a >= 0 && last[a] == last[g]; a = parent[a]) {
            down++;
          }
          above[first[g]] = Math.max(above[first[g]], up * GROUP_INSET);
          below[last[g]] = Math.max(below[last[g]], down * GROUP_INSET);
        }
      }
      // With a grid each row keeps half a layer distance above its first layer and below its last,
      // so the layers of adjacent rows are a full layer distance plus insets apart.
      final double pad = grid != null ? LAYER_DISTANCE / 2 : 0;
      double rowTop = 0;
      int l = 0;
      for (int r = 0; r < rowCount; r++) {
        final RowDescriptor rd = grid != null && r < grid.getRows().size() ? grid.getRow(r) : null;
        final double topInset = rd != null ? rd.getTopInset() : 0;
        final double bottomInset = rd != null ? rd.getBottomInset() : 0;
        double y = rowTop + topInset;
        double extent = 0;
        // The layers of row r are consecutive, from the current l while their first node is in row
        // r. A row without layers keeps extent 0 and takes only its insets or minimum height.
        for (final int top = l; l < layers.length && row[((Node) layers[l].get(0)).index()] == r; l++) {
          // Without a grid or groups, layers of height 30 and 40 get tops 0 and 70, and the row
          // extends 110.
          y += l == top ? Math.max(pad, above[l]) : LAYER_DISTANCE + below[l - 1] + above[l];
          layerTop[l] = y;
          y += layerHeight[l];
          extent = y + Math.max(pad, below[l]) - (rowTop + topInset);
        }
        double height = topInset + extent + bottomInset;
        if (rd != null) {
          height = Math.max(rd.getMinimumHeight(), height);
          // Only rows with a descriptor are written; rows past the grid's rows still take space.
          rd.setComputedPosition(rowTop);
          rd.setComputedHeight(height);
        }
        rowTop += height;
      }
      for (l = 0; l < layers.length; l++) {
        for (int k = 0; k < layers[l].size(); k++) {
          final NodeLayout nl = graph.getNodeLayout((Node) layers[l].get(k));
          // Each node is centred vertically in its layer's band.
          nl.setLocation(nl.getX(), layerTop[l] + (layerHeight[l] - nl.getHeight()) / 2);
        }
      }
    }

    /**
     * Gives each group node the bounds of its children plus an inset, inner
     * groups first.
     */
    private void placeGroups(final Node[] nodes) {
      final ArrayList groups = new ArrayList();
      final int[] depth = new int[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        if (group[i]) {
          groups.add(nodes[i]);
          // Depth counts the ancestors given by the Grouping, including those whose links were cut
          // for the layout.
          for (Node p = grouping.getParent(nodes[i]); p != null; p = grouping.getParent(p)) {
            depth[i]++;
          }
        }
      }
      Collections.sort(groups, new Comparator() {
        public int compare(Object o1, Object o2) {
          // Deepest groups come first, so an inner group's bounds are final before its parent
          // measures it.
          return depth[((Node) o2).index()] - depth[((Node) o1).index()];
        }
      });
      for (int k = 0; k < groups.size(); k++) {
        final Node g = (Node) groups.get(k);
        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE;
        double y2 = -Double.MAX_VALUE;
        // The bounds cover all children known to the Grouping, including those laid out in other
        // lanes; a laid-out group has at least one child, so the bounds are finite.
        for (NodeCursor nc = grouping.getChildren(g).nodes(); nc.ok(); nc.next()) {
          final NodeLayout nl = graph.getNodeLayout(nc.node());
          x1 = Math.min(x1, nl.getX());
          y1 = Math.min(y1, nl.getY());
          x2 = Math.max(x2, nl.getX() + nl.getWidth());
          y2 = Math.max(y2, nl.getY() + nl.getHeight());
        }
        final NodeLayout gl = graph.getNodeLayout(g);
        gl.setLocation(x1 - GROUP_INSET, y1 - GROUP_INSET);
        gl.setSize(x2 - x1 + 2 * GROUP_INSET, y2 - y1 + 2 * GROUP_INSET);
      }
    }

    /**
     * Routes each edge between leaves of different layers orthogonally: out of
     * the source's side that faces the target, through its slots, crossing
     * from one x to the next in the gaps between the layers, and into the
     * target. Other edges get straight paths.
     */
    private void routeEdges(final EdgeCursor ec) {
      for (; ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final int s = e.source().index();
        final int t = e.target().index();
        // Self-loops, edges within a layer and edges touching a group get a straight path with no
        // bends.
        if (group[s] || group[t] || layer[s] == layer[t]) {
          LayoutTool.resetPath(graph, e);
          continue;
        }
        final NodeLayout sl = graph.getNodeLayout(e.source());
        final NodeLayout tl = graph.getNodeLayout(e.target());
        final boolean down = layer[t] > layer[s];
        final EdgeLayout el = graph.getEdgeLayout(e);
        // Ports are relative to the node centres: the bottom of the source and the top of the
        // target for downward edges, and the reverse for upward ones.
        el.setSourcePoint(new YPoint(0, (down ? 0.5 : -0.5) * sl.getHeight()));
        el.setTargetPoint(new YPoint(0, (down ? -0.5 : 0.5) * tl.getHeight()));
        el.clearPoints();
        double sx = sl.getX() + sl.getWidth() / 2;
        int l = layer[s];
        // The walk visits each slot and finally the target, and each step crosses one gap between
        // layers.
        for (int k = 0; k <= slots[e.index()].size(); k++) {
          final Node w = k < slots[e.index()].size() ? (Node) slots[e.index()].get(k) : e.target();
          final NodeLayout wl = graph.getNodeLayout(w);
          final double tx = wl.getX() + wl.getWidth() / 2;
          // Going down the gap lies below layer l; going up it lies above it.
          final int gapLayer = down ? l : l - 1;
          // The bends sit midway between the bottom of one layer and the top of the next, so
          // horizontal segments run through the free space between them.
          final double gapY = (layerTop[gapLayer] + layerHeight[gapLayer] + layerTop[gapLayer + 1]) / 2;
          // Equal x needs no bends, which gives a straight vertical segment through the slot.
          if (sx != tx) {
            el.addPoint(sx, gapY);
            el.addPoint(tx, gapY);
          }
          sx = tx;
          l = layer[w.index()];
        }
      }
    }
  }
}
