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
    if (odp == null) {
      return;
    }
    final int o = odp.getInt(graph);
    final boolean m = odp.getBool(graph);
    final PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid != null) {
      if ((o == 2 || o == 3) != (m && o % 2 == 0)) {
        for (int i = 0; i < grid.getColumns().size(); i++) {
          final ColumnDescriptor cd = grid.getColumn(i);
          cd.setComputedPosition(-cd.getComputedPosition());
        }
      }
      if ((o == 1 || o == 2) != (m && o % 2 == 1)) {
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
    return odp != null && (odp.getInt(graph) == 1 || odp.getInt(graph) == 2) != odp.getBool(graph);
  }

  /**
   * The layered layout proper, in top-to-bottom coordinates.
   */
  private static final class Core implements Layouter {
    private LayoutGraph graph;
    private Grouping grouping;
    /** Whether a node is laid out as a group node, by index. */
    private boolean[] group;
    /** Completion numbers of a depth first search over the leaves, by index. */
    private int[] fin;
    private int[] row;
    private int[] lane;
    private int[] layer;
    private ArrayList[] layers;
    /** The slots of each edge, from source to target, by edge index. */
    private ArrayList[] slots;
    private double[] layerTop;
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
      for (int i = 0; i < n; i++) {
        group[i] = grouping != null && grouping.isGroupNode(nodes[i])
            && !grouping.getChildren(nodes[i]).isEmpty();
      }

      // rows from the cell ids, lanes from the lane descriptors
      final PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
      final DataProvider cellDP = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      final DataProvider laneDP = graph.getDataProvider(SWIMLANE_DESCRIPTOR_DPKEY);
      row = new int[n];
      int rowCount = grid != null ? grid.getRows().size() : 1;
      final ArrayList lanes = new ArrayList();
      for (int i = 0; i < n; i++) {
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
        lane[i] = sl != null ? lanes.indexOf(sl) : lanes.size();
      }

      final Node[] order = breakCycles(nodes);
      assignLayers(order, rowCount);
      final EdgeCursor edges = graph.edges();
      addSlots();
      orderLayers();
      final double[] lanePos = new double[lanes.size() + 1];
      final double[] laneWidth = new double[lanes.size() + 1];
      placeX(lanes, reversed, lanePos, laneWidth);
      placeY(grid, rowCount);
      for (int k = 0; k < lanes.size(); k++) {
        final SwimLaneDescriptor sl = (SwimLaneDescriptor) lanes.get(k);
        sl.setComputedLanePosition(lanePos[k]);
        sl.setComputedLaneWidth(laneWidth[k]);
      }
      placeGroups(nodes);
      routeEdges(edges);
      final Node[] all = graph.getNodeArray();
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
        if (group[i] || seen[i]) {
          continue;
        }
        seen[i] = true;
        nodeStack.add(nodes[i]);
        cursorStack.add(nodes[i].outEdges());
        while (!nodeStack.isEmpty()) {
          final int top = nodeStack.size() - 1;
          final EdgeCursor ec = (EdgeCursor) cursorStack.get(top);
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
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(v);
          if (!group[w.index()] && row[w.index()] == row[v.index()]
              && fin[w.index()] < fin[v.index()]) {
            layer[w.index()] = Math.max(layer[w.index()], layer[v.index()] + 1);
          }
        }
        rowLayers[row[v.index()]] = Math.max(rowLayers[row[v.index()]], layer[v.index()] + 1);
      }
      final int[] offset = new int[rowCount + 1];
      for (int r = 0; r < rowCount; r++) {
        offset[r + 1] = offset[r] + rowLayers[r];
      }
      layers = new ArrayList[offset[rowCount]];
      for (int l = 0; l < layers.length; l++) {
        layers[l] = new ArrayList();
      }
      for (int k = 0; k < order.length; k++) {
        final int v = order[k].index();
        layer[v] += offset[row[v]];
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
        count += group[s] || group[t] ? 0 : Math.max(0, Math.abs(layer[t] - layer[s]) - 1);
      }
      group = Arrays.copyOf(group, count);
      row = Arrays.copyOf(row, count);
      lane = Arrays.copyOf(lane, count);
      layer = Arrays.copyOf(layer, count);
      slots = new ArrayList[graph.E()];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final int s = e.source().index();
        final int t = e.target().index();
        slots[e.index()] = new ArrayList();
        if (group[s] || group[t] || Math.abs(layer[t] - layer[s]) < 2) {
          continue;
        }
        final int step = layer[t] > layer[s] ? 1 : -1;
        Node prev = e.source();
        for (int l = layer[s] + step; l != layer[t]; l += step) {
          final Node d = graph.createNode();
          graph.setSize(d, 0, 0);
          layer[d.index()] = l;
          lane[d.index()] = lane[s];
          row[d.index()] = row[((Node) layers[l].get(0)).index()];
          layers[l].add(d);
          slots[e.index()].add(d);
          graph.createEdge(prev, d);
          prev = d;
        }
        graph.createEdge(prev, e.target());
      }
    }

    /**
     * Orders each layer by lane and, within a lane, by the mean position of the
     * neighbours in the layer above (downward sweeps) or below (upward sweeps).
     */
    private void orderLayers() {
      final double[] key = new double[group.length];
      final Comparator byLaneAndKey = new Comparator() {
        public int compare(Object o1, Object o2) {
          final int v = ((Node) o1).index();
          final int w = ((Node) o2).index();
          if (lane[v] != lane[w]) {
            return lane[v] < lane[w] ? -1 : 1;
          }
          return Double.compare(key[v], key[w]);
        }
      };
      final double[] pos = new double[group.length];
      for (int l = 0; l < layers.length; l++) {
        sortLayer(l, byLaneAndKey, pos);
      }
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
              if (!group[w] && layer[w] == (down ? l - 1 : l + 1)) {
                sum += pos[w];
                count++;
              }
            }
            key[v.index()] = count > 0 ? sum / count : pos[v.index()];
          }
          sortLayer(l, byLaneAndKey, pos);
        }
      }
    }

    private void sortLayer(final int l, final Comparator c, final double[] pos) {
      Collections.sort(layers[l], c);
      for (int k = 0; k < layers[l].size(); k++) {
        pos[((Node) layers[l].get(k)).index()] = k;
      }
    }

    /**
     * Sizes the lanes side by side, the lane for nodes without a lane last, and
     * centres each layer's nodes of a lane in that lane.
     */
    private void placeX(final ArrayList lanes, final boolean reversed, final double[] lanePos,
        final double[] laneWidth) {
      final int laneCount = lanePos.length;
      final double[][] blockWidth = new double[layers.length][laneCount];
      final double[] content = new double[laneCount];
      for (int l = 0; l < layers.length; l++) {
        for (int k = 0; k < layers[l].size(); k++) {
          final Node v = (Node) layers[l].get(k);
          final double[] bw = blockWidth[l];
          final int ln = lane[v.index()];
          // block widths include one node distance after the last node
          bw[ln] += graph.getNodeLayout(v).getWidth() + NODE_DISTANCE;
          content[ln] = Math.max(content[ln], bw[ln] - NODE_DISTANCE);
        }
      }
      final double[] left = new double[laneCount];
      final double[] right = new double[laneCount];
      double x = 0;
      for (int k = 0; k < laneCount; k++) {
        laneWidth[k] = content[k];
        if (k < lanes.size()) {
          final SwimLaneDescriptor sl = (SwimLaneDescriptor) lanes.get(k);
          left[k] = reversed ? sl.getRightLaneInset() : sl.getLeftLaneInset();
          right[k] = reversed ? sl.getLeftLaneInset() : sl.getRightLaneInset();
          laneWidth[k] = Math.max(sl.getMinimumLaneWidth(), left[k] + content[k] + right[k]);
        }
        lanePos[k] = x;
        x += laneWidth[k];
      }
      for (int l = 0; l < layers.length; l++) {
        final double[] next = new double[laneCount];
        for (int k = 0; k < laneCount; k++) {
          next[k] = lanePos[k] + left[k]
              + (laneWidth[k] - left[k] - right[k] - blockWidth[l][k] + NODE_DISTANCE) / 2;
        }
        for (int k = 0; k < layers[l].size(); k++) {
          final Node v = (Node) layers[l].get(k);
          final NodeLayout nl = graph.getNodeLayout(v);
          final int ln = lane[v.index()];
          nl.setLocation(next[ln], nl.getY());
          next[ln] += nl.getWidth() + NODE_DISTANCE;
        }
      }
    }

    /**
     * Stacks the layers row by row and writes each row's position and height.
     * Within a row the layers start below the row's top inset plus half a layer
     * distance, and the row is as high as its minimum height or its layers plus
     * insets.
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
      final double pad = grid != null ? LAYER_DISTANCE / 2 : 0;
      double rowTop = 0;
      int l = 0;
      for (int r = 0; r < rowCount; r++) {
        final RowDescriptor rd = grid != null && r < grid.getRows().size() ? grid.getRow(r) : null;
        final double topInset = rd != null ? rd.getTopInset() : 0;
        final double bottomInset = rd != null ? rd.getBottomInset() : 0;
        double y = rowTop + topInset + pad;
        double extent = 0;
        while (l < layers.length && row[((Node) layers[l].get(0)).index()] == r) {
          layerTop[l] = y;
          extent = y + layerHeight[l] + pad - (rowTop + topInset);
          y += layerHeight[l] + LAYER_DISTANCE;
          l++;
        }
        double height = topInset + extent + bottomInset;
        if (rd != null) {
          height = Math.max(rd.getMinimumHeight(), height);
          rd.setComputedPosition(rowTop);
          rd.setComputedHeight(height);
        }
        rowTop += height;
      }
      for (l = 0; l < layers.length; l++) {
        for (int k = 0; k < layers[l].size(); k++) {
          final NodeLayout nl = graph.getNodeLayout((Node) layers[l].get(k));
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
          for (Node p = grouping.getParent(nodes[i]); p != null; p = grouping.getParent(p)) {
            depth[i]++;
          }
        }
      }
      Collections.sort(groups, new Comparator() {
        public int compare(Object o1, Object o2) {
          return depth[((Node) o2).index()] - depth[((Node) o1).index()];
        }
      });
      for (int k = 0; k < groups.size(); k++) {
        final Node g = (Node) groups.get(k);
        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE;
        double y2 = -Double.MAX_VALUE;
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
        if (group[s] || group[t] || layer[s] == layer[t]) {
          LayoutTool.resetPath(graph, e);
          continue;
        }
        final NodeLayout sl = graph.getNodeLayout(e.source());
        final NodeLayout tl = graph.getNodeLayout(e.target());
        final boolean down = layer[t] > layer[s];
        final EdgeLayout el = graph.getEdgeLayout(e);
        el.setSourcePoint(new YPoint(0, (down ? 0.5 : -0.5) * sl.getHeight()));
        el.setTargetPoint(new YPoint(0, (down ? -0.5 : 0.5) * tl.getHeight()));
        el.clearPoints();
        double sx = sl.getX() + sl.getWidth() / 2;
        int l = layer[s];
        for (int k = 0; k <= slots[e.index()].size(); k++) {
          final Node w = k < slots[e.index()].size() ? (Node) slots[e.index()].get(k) : e.target();
          final NodeLayout wl = graph.getNodeLayout(w);
          final double tx = wl.getX() + wl.getWidth() / 2;
          final int gapLayer = down ? l : l - 1;
          final double gapY = (layerTop[gapLayer] + layerHeight[gapLayer] + layerTop[gapLayer + 1]) / 2;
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
