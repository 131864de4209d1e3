/*
 * Runs IncrementalHierarchicLayouter on small graphs and checks the geometry it produces: edge
 * direction, ports, nodes free of overlaps, nodes inside their partition grid cells or swim lanes,
 * groups covering their members or spanned cells, and order optimization of rows and columns.
 * Several tests wrap the layouter in an OrientationLayouter to see that turning or mirroring keeps
 * the row, column and lane order. The static helpers create sized nodes, compute centres and
 * register the grid and cell providers. The grid and lane descriptors are read back after the
 * layout for their computed positions and sizes.
 */
package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SwimLaneDescriptor;
import y.util.DataProviders;
import y.util.Maps;

public class IncrementalHierarchicLayouterTest {

  /**
   * Tolerance for floating-point comparisons of coordinates and sizes.
   */
  private static final double EPS = 1e-6;

  /**
   * Creates a node with the given width and height; its location is left to the layout.
   */
  private static Node node(LayoutGraph g, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    return n;
  }

  /**
   * Horizontal centre of the node's box: left edge plus half the width.
   */
  private static double cx(LayoutGraph g, Node n) {
    return g.getNodeLayout(n).getX() + g.getNodeLayout(n).getWidth() / 2;
  }

  private static double cy(LayoutGraph g, Node n) {
    return g.getNodeLayout(n).getY() + g.getNodeLayout(n).getHeight() / 2;
  }

  /**
   * Two boxes count as disjoint if one lies fully left of, right of, above or below the other.
   * Sides that only touch pass, thanks to EPS.
   */
  private static void assertNoOverlaps(LayoutGraph g, Node[] nodes) {
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        NodeLayout a = g.getNodeLayout(nodes[i]);
        NodeLayout b = g.getNodeLayout(nodes[j]);
        assertTrue("overlap " + i + "/" + j,
            a.getX() + a.getWidth() <= b.getX() + EPS || b.getX() + b.getWidth() <= a.getX() + EPS
            || a.getY() + a.getHeight() <= b.getY() + EPS || b.getY() + b.getHeight() <= a.getY() + EPS);
      }
    }
  }

  /** Asserts that the node lies inside its cell, within the cell's insets. */
  private static void assertInCell(LayoutGraph g, Node n, ColumnDescriptor c, RowDescriptor r) {
    // Each bound uses the computed position of the column or row plus or minus its inset, so a
    // node that reaches into an inset fails.
    NodeLayout nl = g.getNodeLayout(n);
    assertTrue(nl.getX() >= c.getComputedPosition() + c.getLeftInset() - EPS);
    assertTrue(nl.getX() + nl.getWidth()
        <= c.getComputedPosition() + c.getComputedWidth() - c.getRightInset() + EPS);
    assertTrue(nl.getY() >= r.getComputedPosition() + r.getTopInset() - EPS);
    assertTrue(nl.getY() + nl.getHeight()
        <= r.getComputedPosition() + r.getComputedHeight() - r.getBottomInset() + EPS);
  }

  /**
   * The grid is a constant provider, so every node reports the same grid; the cell map gives each
   * node its cell id.
   */
  private static void register(LayoutGraph g, PartitionGrid grid, NodeMap cells) {
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
  }

  /**
   * a->b->c->a and a->c->a are cycles, and c->a is the only edge the test allows to point upwards,
   * so every cycle must be broken through it.
   */
  @Test
  public void directedGraphPointsDownExceptTheEdgeClosingACycle() {
    LayoutGraph g = new LayoutGraph();
    Node a = node(g, 30, 30);
    Node b = node(g, 60, 20);
    Node c = node(g, 30, 40);
    Node d = node(g, 30, 30);
    Node e = node(g, 30, 30);
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(a, c);
    Edge back = g.createEdge(c, a);
    g.createEdge(d, c);
    g.createEdge(a, e);
    // A self loop has no direction to check and is skipped in the loop below.
    g.createEdge(b, b);

    new IncrementalHierarchicLayouter().doLayout(g);

    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (edge.isSelfLoop()) {
        continue;
      }
      double dy = cy(g, edge.target()) - cy(g, edge.source());
      // dy compares centres: a positive value means the target lies lower in the drawing.
      assertTrue(edge == back ? dy < 0 : dy > 0);
      // the path leaves the source on the side facing the target
      double sy = g.getSourcePointAbs(edge).y;
      NodeLayout sl = g.getNodeLayout(edge.source());
      // Downward edges start on the bottom side of the source (y + height), and the reversed edge
      // starts on the top side (y).
      assertEquals(edge == back ? sl.getY() : sl.getY() + sl.getHeight(), sy, EPS);
      // no (axis-parallel) segment runs through a node other than the edge's ends, e.g. a->c past b
      YPoint[] p = g.getPath(edge).toArray();
      for (int i = 0; i + 1 < p.length; i++) {
        // Node index k matches the position in getNodeArray(), so the two ends of the edge are
        // recognised by index.
        for (int k = 0; k < g.N(); k++) {
          NodeLayout nl = g.getNodeLayout(g.getNodeArray()[k]);
          // A segment counts as clear of a node if its whole span lies to one side of the node's
          // box, compared within EPS.
          assertTrue(edge.source().index() == k || edge.target().index() == k
              || Math.max(p[i].x, p[i + 1].x) <= nl.getX() + EPS
              || Math.min(p[i].x, p[i + 1].x) >= nl.getX() + nl.getWidth() - EPS
              || Math.max(p[i].y, p[i + 1].y) <= nl.getY() + EPS
              || Math.min(p[i].y, p[i + 1].y) >= nl.getY() + nl.getHeight() - EPS);
        }
      }
    }
    // The layout leaves exactly the five nodes; no helper nodes remain.
    assertEquals(5, g.N());
    assertNoOverlaps(g, g.getNodeArray());
  }

  @Test
  public void gridKeepsNodesInCellsAndSpanningGroupCoversItsCells() {
    LayoutGraph g = new LayoutGraph();
    // Two rows and three columns, as the getRow and getColumn calls below show.
    PartitionGrid grid = new PartitionGrid(2, 3);
    grid.getColumn(0).setLeftInset(10);
    grid.getColumn(0).setRightInset(5);
    grid.getColumn(1).setMinimumWidth(200);
    grid.getRow(0).setTopInset(7);
    grid.getRow(0).setBottomInset(8);
    grid.getRow(1).setMinimumHeight(150);
    NodeMap cells = Maps.createHashedNodeMap();
    // Each pair is {row, column}: n0 and n1 share cell (0, 0), n2 sits in (1, 0), n3 in (0, 1) and
    // n4 in (1, 2).
    int[][] where = {{0, 0}, {0, 0}, {1, 0}, {0, 1}, {1, 2}};
    Node[] n = new Node[where.length];
    for (int i = 0; i < n.length; i++) {
      // Widths 30, 40, 50, 60 and 70, so the nodes differ in size.
      n[i] = node(g, 30 + 10 * i, 30);
      cells.set(n[i], grid.createCellId(where[i][0], where[i][1]));
    }
    g.createEdge(n[0], n[2]);
    g.createEdge(n[1], n[3]);
    // n1 -> n3 -> n4 -> n1 forms a cycle across columns.
    g.createEdge(n[3], n[4]);
    g.createEdge(n[4], n[1]);
    // a group over rows 0-1 and columns 1-2 that holds n3 and n4
    Node group = node(g, 10, 10);
    cells.set(group, grid.createCellSpanId(Arrays.asList(new Object[]{grid.getRow(0), grid.getRow(1)}),
        Arrays.asList(new Object[]{grid.getColumn(1), grid.getColumn(2)})));
    Edge toGroup = g.createEdge(n[0], group);
    // Registers the group and parent providers; the returned map is kept to check later that the
    // same provider object is back.
    NodeMap isGroup = group(g, group, new Node[]{n[3], n[4]});
    register(g, grid, cells);

    new IncrementalHierarchicLayouter().doLayout(g);

    for (int i = 0; i < n.length; i++) {
      PartitionCellId id = (PartitionCellId) cells.get(n[i]);
      assertInCell(g, n[i], id.getColumn(), id.getRow());
    }
    assertNoOverlaps(g, n);
    // rows and columns are contiguous and respect their minimum sizes
    for (int i = 0; i < 2; i++) {
      assertEquals(grid.getColumn(i).getComputedPosition() + grid.getColumn(i).getComputedWidth(),
          grid.getColumn(i + 1).getComputedPosition(), EPS);
    }
    assertTrue(grid.getColumn(1).getComputedWidth() >= 200 - EPS);
    assertEquals(grid.getRow(0).getComputedPosition() + grid.getRow(0).getComputedHeight(),
        grid.getRow(1).getComputedPosition(), EPS);
    assertTrue(grid.getRow(1).getComputedHeight() >= 150 - EPS);
    // an edge from row 0 to row 1 points down
    assertTrue(cy(g, n[2]) > cy(g, n[0]));
    // the spanning group covers the union of its cells
    NodeLayout gl = g.getNodeLayout(group);
    ColumnDescriptor c1 = grid.getColumn(1);
    RowDescriptor r0 = grid.getRow(0);
    // The group's box equals the union of the bounds of columns 1 and 2 and rows 0 and 1.
    assertEquals(c1.getComputedPosition(), gl.getX(), EPS);
    assertEquals(c1.getComputedWidth() + grid.getColumn(2).getComputedWidth(), gl.getWidth(), EPS);
    assertEquals(r0.getComputedPosition(), gl.getY(), EPS);
    assertEquals(r0.getComputedHeight() + grid.getRow(1).getComputedHeight(), gl.getHeight(), EPS);
    // The edge to the spanning group is drawn without bends.
    assertEquals(0, g.getEdgeLayout(toGroup).pointCount());
    // the user's providers are back
    assertTrue(g.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY) == cells);
    assertTrue(g.getDataProvider(GroupingKeys.GROUP_DPKEY) == isGroup);
  }

  @Test
  public void gridWithoutCellIdsPutsAllNodesIntoTheFirstCell() {
    LayoutGraph g = new LayoutGraph();
    // Two rows and two columns, but no cell provider is registered below.
    PartitionGrid grid = new PartitionGrid(2, 2);
    grid.getColumn(1).setMinimumWidth(50);
    // the order optimizations find no cell ids and keep the order
    grid.setColumnOrderOptimizationEnabled(true);
    grid.setRowOrderOptimizationEnabled(true);
    Node a = node(g, 30, 30);
    Node b = node(g, 30, 30);
    g.createEdge(a, b);
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));

    new IncrementalHierarchicLayouter().doLayout(g);

    // Both nodes, and so the whole drawing, fall into cell (0, 0).
    assertInCell(g, a, grid.getColumn(0), grid.getRow(0));
    assertInCell(g, b, grid.getColumn(0), grid.getRow(0));
    assertTrue(cy(g, b) > cy(g, a));
    // the empty column follows the used one at its minimum width
    assertEquals(50, grid.getColumn(1).getComputedWidth(), EPS);
  }

  @Test
  public void swimLanesRunLeftToRightInIndexOrder() {
    // bottom to top (2) keeps the lanes left to right, as the grid's columns
    for (byte o = 0; o <= 2; o += 2) {
      LayoutGraph g = new LayoutGraph();
      SwimLaneDescriptor[] lanes = new SwimLaneDescriptor[3];
      for (int i = 0; i < 3; i++) {
        // Each lane descriptor gets a distinct Integer as its client object.
        lanes[i] = new SwimLaneDescriptor(new Integer(i));
      }
      lanes[0].setLeftLaneInset(10);
      lanes[1].setMinimumLaneWidth(300);
      lanes[2].setRightLaneInset(20);
      // laneOf[i] is the lane of n[i]: n0 and n4 go in lane 2, n1 and n3 in lane 0, and n2 in lane
      // 1.
      int[] laneOf = {2, 0, 1, 0, 2};
      Node[] n = new Node[laneOf.length];
      NodeMap laneMap = Maps.createHashedNodeMap();
      for (int i = 0; i < n.length; i++) {
        n[i] = node(g, 40, 30);
        laneMap.set(n[i], lanes[laneOf[i]]);
      }
      g.createEdge(n[0], n[1]);
      g.createEdge(n[1], n[2]);
      g.createEdge(n[2], n[3]);
      g.createEdge(n[0], n[3]);
      g.createEdge(n[4], n[3]);
      g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, laneMap);

      // For o == 0 the bare core layouter runs; for o == 2 the OrientationLayouter runs it.
      OrientationLayouter ol = new OrientationLayouter(o);
      ol.setCoreLayouter(new IncrementalHierarchicLayouter());
      (o == 0 ? ol.getCoreLayouter() : ol).doLayout(g);

      // The lanes must be contiguous: lane i ends where lane i + 1 begins.
      for (int i = 0; i < 2; i++) {
        assertEquals(lanes[i].getComputedLanePosition() + lanes[i].getComputedLaneWidth(),
            lanes[i + 1].getComputedLanePosition(), EPS);
      }
      assertTrue(lanes[1].getComputedLaneWidth() >= 300 - EPS);
      for (int i = 0; i < n.length; i++) {
        SwimLaneDescriptor sl = lanes[laneOf[i]];
        NodeLayout nl = g.getNodeLayout(n[i]);
        // Like the cell check, but horizontal only and using the lane insets.
        assertTrue(nl.getX() >= sl.getComputedLanePosition() + sl.getLeftLaneInset() - EPS);
        assertTrue(nl.getX() + nl.getWidth()
            <= sl.getComputedLanePosition() + sl.getComputedLaneWidth() - sl.getRightLaneInset() + EPS);
      }
      assertNoOverlaps(g, n);
    }
  }

  @Test
  public void orientationTurnsAndMirrorsRowsAndColumns() {
    // flow direction of each orientation in the final drawing
    int[][] flow = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    // mirrorBit[o] is the mask set on the OrientationLayouter for the mirrored run of orientation
    // o.
    int[] mirrorBit = {1, 8, 4, 2};
    // Orientation 0 is left out here; the loop covers 1 to 3, each run once unmirrored and once
    // mirrored.
    for (byte o = 1; o <= 3; o++) {
      for (int mirrored = 0; mirrored < 2; mirrored++) {
        LayoutGraph g = new LayoutGraph();
        PartitionGrid grid = new PartitionGrid(2, 2);
        grid.getColumn(0).setLeftInset(5);
        grid.getRow(1).setBottomInset(9);
        grid.getRow(0).setMinimumHeight(120);
        NodeMap cells = Maps.createHashedNodeMap();
        Node[] n = new Node[5];
        for (int i = 0; i < 5; i++) {
          n[i] = node(g, 40, 20);
          // Cell (i / 2 % 2, i % 2) gives n0 (0, 0), n1 (0, 1), n2 (1, 0), n3 (1, 1), and n4 (0,
          // 0) again.
          cells.set(n[i], grid.createCellId(i / 2 % 2, i % 2));
        }
        // n4 shares cell (0, 0) with n0
        g.createEdge(n[0], n[4]);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[3]);
        register(g, grid, cells);
        OrientationLayouter ol = new OrientationLayouter(o);
        ol.setMirrorMask(mirrored == 1 ? mirrorBit[o] : 0);
        ol.setCoreLayouter(new IncrementalHierarchicLayouter());
        ol.doLayout(g);

        String msg = "orientation " + o + " mirrored " + mirrored;
        for (int i = 0; i < 5; i++) {
          PartitionCellId id = (PartitionCellId) cells.get(n[i]);
          assertInCell(g, n[i], id.getColumn(), id.getRow());
        }
        // column 0 stays left of column 1 and row 0 above row 1
        assertEquals(msg, grid.getColumn(0).getComputedPosition() + grid.getColumn(0).getComputedWidth(),
            grid.getColumn(1).getComputedPosition(), EPS);
        assertEquals(msg, grid.getRow(0).getComputedPosition() + grid.getRow(0).getComputedHeight(),
            grid.getRow(1).getComputedPosition(), EPS);
        assertTrue(msg, grid.getRow(0).getComputedHeight() >= 120 - EPS);
        // Dot product of the centre offset from n0 to n4 with the flow vector. For orientation 1,
        // with flow (1, 0), it is positive only if n4 lies right of n0.
        double along = (cx(g, n[4]) - cx(g, n[0])) * flow[o][0] + (cy(g, n[4]) - cy(g, n[0])) * flow[o][1];
        assertTrue(msg, along > 0);
      }
    }
  }

  /** Registers the node as the group of the members; returns the group marker map. */
  static NodeMap group(LayoutGraph g, Node group, Node[] members) {
    NodeMap isGroup = Maps.createHashedNodeMap();
    isGroup.setBool(group, true);
    NodeMap parent = Maps.createHashedNodeMap();
    for (int i = 0; i < members.length; i++) {
      parent.set(members[i], group);
    }
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    // Both providers replace any provider registered earlier under the same key.
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    return isGroup;
  }

  @Test
  public void nonSpanningGroupHoldsOnlyItsMembersInsideItsCell() {
    LayoutGraph g = new LayoutGraph();
    // One row and two columns; every node below goes into cell (0, 0).
    PartitionGrid grid = new PartitionGrid(1, 2);
    NodeMap cells = Maps.createHashedNodeMap();
    // r, a, x, b, y; the group holds a and b
    Node[] n = new Node[5];
    for (int i = 0; i < 5; i++) {
      n[i] = node(g, 30, 30);
      cells.set(n[i], grid.createCellId(0, 0));
      if (i > 0) {
        // n0 is the source of an edge to each of the other four nodes.
        g.createEdge(n[0], n[i]);
      }
    }
    Node group = node(g, 10, 10);
    group(g, group, new Node[]{n[1], n[3]});
    register(g, grid, cells);

    new IncrementalHierarchicLayouter().doLayout(g);

    NodeLayout gl = g.getNodeLayout(group);
    // i = 1 and 3 are the members a and b, which must lie within the group's box.
    for (int i = 1; i < 5; i += 2) {
      NodeLayout nl = g.getNodeLayout(n[i]);
      assertTrue(nl.getX() >= gl.getX() && nl.getX() + nl.getWidth() <= gl.getX() + gl.getWidth());
      assertTrue(nl.getY() >= gl.getY() && nl.getY() + nl.getHeight() <= gl.getY() + gl.getHeight());
    }
    // The group's box must not reach the non-members r, x and y.
    assertNoOverlaps(g, new Node[]{group, n[0], n[2], n[4]});
    assertInCell(g, group, grid.getColumn(0), grid.getRow(0));
  }

  @Test
  public void spanningGroupWithoutMembersCoversItsCells() {
    LayoutGraph g = new LayoutGraph();
    PartitionGrid grid = new PartitionGrid(1, 2);
    NodeMap cells = Maps.createHashedNodeMap();
    Node p = node(g, 30, 30);
    Node q = node(g, 30, 30);
    cells.set(p, grid.createCellId(0, 0));
    cells.set(q, grid.createCellId(0, 1));
    g.createEdge(p, q);
    // The group has no members: only GROUP_DPKEY is registered, with no parent provider.
    Node group = node(g, 10, 10);
    cells.set(group, grid.createCellSpanId(Arrays.asList(new Object[]{grid.getRow(0)}),
        Arrays.asList(new Object[]{grid.getColumn(0), grid.getColumn(1)})));
    NodeMap isGroup = Maps.createHashedNodeMap();
    isGroup.setBool(group, true);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    register(g, grid, cells);

    new IncrementalHierarchicLayouter().doLayout(g);

    NodeLayout gl = g.getNodeLayout(group);
    ColumnDescriptor c0 = grid.getColumn(0);
    RowDescriptor r0 = grid.getRow(0);
    // The group covers row 0 and both columns exactly.
    assertEquals(c0.getComputedPosition(), gl.getX(), EPS);
    assertEquals(c0.getComputedWidth() + grid.getColumn(1).getComputedWidth(), gl.getWidth(), EPS);
    assertEquals(r0.getComputedPosition(), gl.getY(), EPS);
    assertEquals(r0.getComputedHeight(), gl.getHeight(), EPS);
  }

  @Test
  public void swimLanesKeepIndexOrderWhenMirroredOrTurned() {
    // orientation 0 mirrored with three lanes, orientation 1 with two
    for (byte o = 0; o <= 1; o++) {
      LayoutGraph g = new LayoutGraph();
      // o == 0 gets three lanes and o == 1 gets two.
      SwimLaneDescriptor[] lanes = new SwimLaneDescriptor[3 - o];
      for (int i = 0; i < lanes.length; i++) {
        lanes[i] = new SwimLaneDescriptor(new Integer(i));
      }
      NodeMap laneMap = Maps.createHashedNodeMap();
      Node[] n = new Node[4];
      for (int i = 0; i < 4; i++) {
        n[i] = node(g, 40, 30);
        // Lanes are assigned round robin: with three lanes n0..n3 get 0, 1, 2, 0; with two lanes
        // they get 0, 1, 0, 1.
        laneMap.set(n[i], lanes[i % lanes.length]);
        if (i > 0) {
          g.createEdge(n[i - 1], n[i]);
        }
      }
      g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, laneMap);
      OrientationLayouter ol = new OrientationLayouter(o);
      // Only orientation 0 is mirrored, with mask 1.
      ol.setMirrorMask(o == 0 ? 1 : 0);
      ol.setCoreLayouter(new IncrementalHierarchicLayouter());
      ol.doLayout(g);

      for (int i = 0; i + 1 < lanes.length; i++) {
        assertEquals(lanes[i].getComputedLanePosition() + lanes[i].getComputedLaneWidth(),
            lanes[i + 1].getComputedLanePosition(), EPS);
      }
      for (int i = 0; i < 4; i++) {
        SwimLaneDescriptor sl = lanes[i % lanes.length];
        // Under orientation 0 the lanes run along x and a node spans its width of 40. Under
        // orientation 1 they run along y and a node spans its height of 30.
        double lo = o == 0 ? g.getNodeLayout(n[i]).getX() : g.getNodeLayout(n[i]).getY();
        assertTrue(lo >= sl.getComputedLanePosition() - EPS);
        assertTrue(lo + (o == 0 ? 40 : 30) <= sl.getComputedLanePosition() + sl.getComputedLaneWidth() + EPS);
      }
    }
  }

  @Test
  public void orderOptimizationRenumbersColumnsAndRowsThatAreNotFixed() {
    LayoutGraph g = new LayoutGraph();
    // Two rows and three columns; only column 0 has its index fixed.
    PartitionGrid grid = new PartitionGrid(2, 3);
    grid.setColumnOrderOptimizationEnabled(true);
    grid.setRowOrderOptimizationEnabled(true);
    grid.getColumn(0).setIndexFixed(true);
    ColumnDescriptor c1 = grid.getColumn(1);
    ColumnDescriptor c2 = grid.getColumn(2);
    RowDescriptor r0 = grid.getRow(0);
    RowDescriptor r1 = grid.getRow(1);
    NodeMap cells = Maps.createHashedNodeMap();
    Node a = node(g, 30, 30);
    Node b = node(g, 30, 30);
    Node c = node(g, 30, 30);
    cells.set(a, grid.createCellId(0, 0));
    cells.set(b, grid.createCellId(0, 1));
    // a is in cell (row 0, column 0), b in (0, 1) and c in (1, 2).
    cells.set(c, grid.createCellId(1, 2));
    // c in column 2 is pulled next to a in the fixed column 0; row 1 has the outgoing edge
    g.createEdge(c, a);
    register(g, grid, cells);

    new IncrementalHierarchicLayouter().doLayout(g);

    // Columns 1 and 2 swapped their indices: grid.getColumn(1) now returns the descriptor that
    // used to be column 2.
    assertTrue(grid.getColumn(1) == c2 && c2.getIndex() == 1 && c1.getIndex() == 2);
    // The rows swapped as well: c's row, formerly 1, is now row 0.
    assertTrue(grid.getRow(0) == r1 && r0.getIndex() == 1);
    assertInCell(g, c, c2, r1);
    // c ends up left of b and above a.
    assertTrue(cx(g, c) < cx(g, b) && cy(g, c) < cy(g, a));
  }
}
