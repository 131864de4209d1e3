/*
 * Checks GenericTreeLayouter with small star graphs, covering placers, port assignment,
 * comparators, forests with reversed edges and integrated labels. Each star call rebuilds the
 * shared fields graph, root, children and edges, so every test and loop round starts from a fresh
 * graph. After a layout run, nodes, bends and ports turn the results into compact strings, with f
 * rounding the numbers, and the tests compare these against expected strings. The only helper
 * hands one setting to the root alone, so the other nodes keep the layouter's defaults.
 */
package y.layout.tree;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.PreferredPlacementDescriptor;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class GenericTreeLayouterTest {
  /**
   * These fields are overwritten by each star call, so star must run before layout and the string
   * helpers.
   */
  private LayoutGraph graph;
  private Node root;
  private Node[] children;
  private Edge[] edges;

  /** A root with n children, all nodes 30 x 30 at the origin. */
  private void star(int n) {
    // Edges run from the root to each child in index order, so edges[i] is the root's i-th out
    // edge.
    graph = new LayoutGraph();
    root = graph.createNode();
    children = new Node[n];
    edges = new Edge[n];
    for (int i = 0; i < n; i++) {
      children[i] = graph.createNode();
      edges[i] = graph.createEdge(root, children[i]);
    }
  }

  /**
   * A null placer keeps the layouter's own default placer. The layouter is returned for checks
   * such as canLayout.
   */
  private GenericTreeLayouter layout(NodePlacer placer) {
    GenericTreeLayouter layouter = new GenericTreeLayouter();
    if (placer != null) {
      layouter.setDefaultNodePlacer(placer);
    }
    layouter.doLayout(graph);
    return layouter;
  }

  private static String f(double v) {
    // Whole values print without a decimal part, for example 70 rather than 70.0, and -0.0 prints
    // as 0. Other values are rounded to one decimal, for example 12.34 becomes 12.3.
    return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.rint(v * 10) / 10);
  }

  private static String p(YPoint p) {
    return f(p.x) + "," + f(p.y);
  }

  /** The upper-left corners of all nodes in graph order. */
  private String nodes() {
    // The root is created first, so it is always the first entry.
    StringBuffer sb = new StringBuffer();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = graph.getNodeLayout(nc.node());
      sb.append(sb.length() > 0 ? " " : "").append(f(nl.getX()) + "," + f(nl.getY()));
    }
    return sb.toString();
  }

  private String bends(Edge e) {
    // Only the intermediate points are listed, not the ends, so a straight edge gives an empty
    // string.
    EdgeLayout el = graph.getEdgeLayout(e);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < el.pointCount(); i++) {
      sb.append(i > 0 ? " " : "").append(p(el.getPoint(i)));
    }
    return sb.toString();
  }

  private String ports(Edge e) {
    // The expected values in these tests are offsets from the node centers; for example, -45 is
    // the left side of the 90-wide root.
    EdgeLayout el = graph.getEdgeLayout(e);
    return p(el.getSourcePoint()) + ">" + p(el.getTargetPoint());
  }

  private DataProvider only(final Node node, final Object value) {
    // Only the given node gets the value and every other node gets null.
    return new DataProviderAdapter() {
      public Object get(Object n) {
        return n == node ? value : null;
      }
    };
  }

  @Test
  public void defaultPlacerLaysOutForestWithEdgesAgainstTheTreeDirection() {
    star(3);
    // Here y has two incoming edges (from x and z), so one of them must be reversed for the second
    // tree to be rooted at x.
    Node x = graph.createNode(), y = graph.createNode(), z = graph.createNode(), w = graph.createNode();
    graph.createEdge(x, y);
    Edge zy = graph.createEdge(z, y);
    graph.createEdge(y, w);
    GenericTreeLayouter layouter = layout(null);
    // children 70 apart in a row, the root 40 above them and centered; the second tree, rooted at
    // x, 40 to the right, top-aligned; y's children are w and the reversed z
    assertEquals("70,-70 0,0 70,0 140,0 245,-70 245,0 280,70 210,70", nodes());
    // With the defaults, the edge leaves the root center at x 85 and runs down to y -20, halfway
    // between the root's bottom (-40) and the children's top (0). It then runs across to child 0's
    // center x 15.
    assertEquals("85,-20 15,-20", bends(edges[0]));
    assertEquals("85,-20 155,-20", bends(edges[2]));
    // the reversed edge gets its direction back and its bends in reverse order
    assertSame(z, zy.source());
    assertEquals("295,50 260,50", bends(zy));
    // The reversed-edges provider used during the run is not left on the graph.
    assertNull(graph.getDataProvider(GenericTreeLayouter.REVERSED_EDGES_DPKEY));
    assertTrue(layouter.canLayout(graph));
    // The edge w to z closes the undirected cycle y, w, z, so the graph is no longer a forest.
    graph.createEdge(w, z);
    assertFalse(layouter.canLayout(graph));
  }

  @Test
  public void childPlacementsAndRootAlignments() {
    String[] placed = {
        "70,-70 0,0 70,0 140,0 | 85,-20 15,-20",  // downward
        "40,70 -30,0 -30,70 -30,140 | 20,85 20,15", // to the left
        "70,40 0,-30 70,-30 140,-30 | 85,20 15,20", // upward
        "-70,70 0,0 0,70 0,140 | -20,85 -20,15"};   // to the right
    // The four placement values give rotated copies of one layout. For example, placement 1 puts
    // the children in a column at x -30 and the root 40 to the right of it.
    for (byte placement = 0; placement < 4; placement++) {
      star(3);
      layout(new DefaultNodePlacer(placement, 40, 40));
      assertEquals(placed[placement], nodes() + " | " + bends(edges[0]));
    }
    // the last child 90 wide: the children span 0 to 230, the middle connector is at 85
    String[] roots = {"-70,-70", "0,-70", "100,-70", "70,-70", "200,-70", "270,-70", "270,-35", "-70,-35"};
    for (byte alignment = 0; alignment < 8; alignment++) {
      star(3);
      graph.getNodeLayout(children[2]).setSize(90, 30);
      layout(new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_HORIZONTAL_DOWNWARD, alignment, 40, 40));
      assertEquals(roots[alignment] + " 0,0 70,0 140,0", nodes());
    }
    // on the bus, the root's center lies on the horizontal segment of the fork
    assertEquals(-20, graph.getCenterY(root), 0);
    assertEquals("-55,-20 185,-20", bends(edges[2]));
  }

  @Test
  public void routingStylesAndComparators() {
    // a target port constraint on the west side makes each child add a detour point 20 left
    String[] routed = {
        "80,-70 0,0 90,0 180,0 | 95,-20 -20,-20 -20,15",
        "80,-70 0,0 90,0 180,0 | -20,-55 -20,15",
        "70,-70 0,0 70,0 140,0 | ",
        "80,-70 0,0 90,0 180,0 | -20,15"};
    // In three of the four styles each child reserves room for its detour point, giving 30 + 40 +
    // 20 = 90 between children. The third style keeps the spacing of 70 and has no bends.
    for (byte routing = 1; routing <= 4; routing++) {
      star(3);
      // The constant provider gives every edge the west target constraint.
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
          DataProviders.createConstantDataProvider(PortConstraint.create(PortConstraint.WEST)));
      layout(new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_HORIZONTAL_DOWNWARD, DefaultNodePlacer.ALIGNMENT_CENTER,
          routing, 40, 40));
      assertEquals(routed[routing - 1], nodes() + " | " + bends(edges[0]));
    }

    // from sketch: a row is ordered by x, a column by y
    for (int vertical = 0; vertical < 2; vertical++) {
      star(3);
      for (int i = 0; i < 3; i++) {
        // The children are placed in reverse, at 200, 100 and 0. The expected strings show them
        // sorted back by coordinate, so child 2 comes first.
        graph.getNodeLayout(children[i]).setLocation(vertical == 0 ? 200 - 100 * i : 0, vertical == 0 ? 0 : 200 - 100 * i);
      }
      DefaultNodePlacer placer = new DefaultNodePlacer(vertical == 0 ? DefaultNodePlacer.PLACEMENT_HORIZONTAL_DOWNWARD
          : DefaultNodePlacer.PLACEMENT_VERTICAL_TO_RIGHT, 40, 40);
      graph.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY, DataProviders.createConstantDataProvider(
          vertical == 0 ? placer.createComparator() : placer.createFromSketchComparator()));
      layout(placer);
      assertEquals(vertical == 0 ? "70,-70 140,0 70,0 0,0" : "-70,70 0,140 0,70 0,0", nodes());
    }
  }

  @Test
  public void portAssignmentModes() {
    star(3);
    graph.getNodeLayout(root).setSize(90, 30);
    // Mode 0 resets this preset source point to the root center, as the first expected string
    // shows.
    graph.getEdgeLayout(edges[0]).setSourcePoint(new YPoint(5, 5));
    // north with ratio 0.5: border gap 15, port gap 30; east along the height: 5 and 10; west
    // with ratio 0: the outer ports at the corners
    String[] assigned = {
        "0,0>0,0 0,0>0,0 0,0>0,0",
        "-30,-15>0,0 0,-15>0,0 30,-15>0,0",
        "30,15>0,0 0,15>0,0 -30,15>0,0",
        "45,-10>0,0 45,0>0,0 45,10>0,0",
        "-45,-15>0,0 -45,0>0,0 -45,15>0,0"};
    for (byte mode = 0; mode < 5; mode++) {
      // Loop index 0 keeps mode 0 and indices 1 to 4 map to modes 2 to 5. Only the last index uses
      // ratio 0.
      DefaultPortAssignment assignment = new DefaultPortAssignment(mode == 0 ? mode : (byte) (mode + 1), mode == 4 ? 0 : 0.5);
      // Index 2 reverses the order, so edges[0] gets x 30 instead of -30.
      assignment.setReversedPortOrder(mode == 2);
      // Only the root gets this assignment, so the children's target ports stay at their centers.
      graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY, only(root, assignment));
      layout(null);
      assertEquals(assigned[mode], ports(edges[0]) + " " + ports(edges[1]) + " " + ports(edges[2]));
    }

    // Trace of the expected line: the weak east constraint gives 45,0 on the 90-wide root. The
    // strong south constraint keeps the preset 7,7, and the north and west targets land at 0,-15
    // and -15,0 on the 30 x 30 children. edges[2], which has no constraint, stays at the centers.
    EdgeMap spc = graph.createEdgeMap();
    EdgeMap tpc = graph.createEdgeMap();
    spc.set(edges[0], PortConstraint.create(PortConstraint.EAST));
    spc.set(edges[1], PortConstraint.create(PortConstraint.SOUTH, true));
    tpc.set(edges[0], PortConstraint.create(PortConstraint.NORTH));
    tpc.set(edges[1], PortConstraint.create(PortConstraint.WEST));
    graph.getEdgeLayout(edges[1]).setSourcePoint(new YPoint(7, 7));
    // an edge against the tree direction keeps its constraints at its own ends
    Edge reversed = graph.createEdge(graph.createNode(), children[2]);
    spc.set(reversed, PortConstraint.create(PortConstraint.EAST));
    tpc.set(reversed, PortConstraint.create(PortConstraint.NORTH, true));
    graph.getEdgeLayout(reversed).setTargetPoint(new YPoint(3, -15));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    // The per-root provider is removed so that the layouter's default assignment applies to every
    // node.
    graph.removeDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY);
    GenericTreeLayouter layouter = new GenericTreeLayouter();
    layouter.setDefaultPortAssignment(new DefaultPortAssignment(DefaultPortAssignment.MODE_PORT_CONSTRAINTS));
    layouter.doLayout(graph);
    // a strong constraint keeps the port
    assertEquals("45,0>0,-15 7,7>-15,0 0,0>0,0 15,0>3,-15",
        ports(edges[0]) + " " + ports(edges[1]) + " " + ports(edges[2]) + " " + ports(reversed));
  }
  @Test
  public void delegatingPlacerSplitsChildren() {
    String[] expected = {
        // first half left, second half right, both columns in edge order and centered on the root
        "0,0 -70,-35 -70,35 70,-35 70,35 | -20,15 -20,-20",
        // by the left-right provider: children 0 and 2 left
        "0,0 -70,-35 70,-35 -70,35 70,35 | -20,15 -20,-20",
        // vertical: upper half above, lower half below
        "0,0 -35,-70 55,-70 -35,70 35,70 | 15,50 50,50"};
    for (int mode = 0; mode < 3; mode++) {
      star(4);
      // Mode 0 expected: child 0 lands at x -70 = 0 - 40 - 30. The left column spans y -35 to 65,
      // centered on the root's center y 15. Its edge bends at x -20, halfway across the gap, then
      // runs to child 0's center y -20.
      DelegatingNodePlacer placer = mode < 2
          ? new DelegatingNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
              new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_VERTICAL_TO_LEFT, 40, 40),
              new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_VERTICAL_TO_RIGHT, 40, 40))
          : new DelegatingNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
              new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_HORIZONTAL_UPWARD, 40, 40),
              new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_HORIZONTAL_DOWNWARD, 40, 40));
      if (mode == 1) {
        NodeMap leftRight = graph.createNodeMap();
        // The expected string puts children 0 and 2 in the left column, so true sends a child
        // left.
        leftRight.setBool(children[0], true);
        leftRight.setBool(children[2], true);
        graph.addDataProvider(DelegatingNodePlacer.LEFT_RIGHT_DPKEY, leftRight);
      }
      if (mode == 2) {
        placer.setOrientation(DelegatingNodePlacer.VERTICAL);
      }
      // Only the root uses the delegating placer. The children keep the default placer.
      graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, only(root, placer));
      // a second run gives the same, since the edges hang on the root again in their order
      for (int run = 0; run < 2; run++) {
        layout(null);
        assertEquals(expected[mode], nodes() + " | " + bends(edges[mode == 2 ? 3 : 0]));
        // Across both runs the node count stays 5 and the root's out edges keep their first and
        // last positions.
        assertEquals(5, graph.nodeCount());
        assertEquals(edges[0], root.firstOutEdge());
        assertEquals(edges[3], root.lastOutEdge());
      }
    }

    // a node label right of the root widens its shape; the left half still keeps to the root's
    // left side, the right half moves past the label
    star(2);
    NodeMap leftRight = graph.createNodeMap();
    leftRight.setBool(children[0], true);
    graph.addDataProvider(DelegatingNodePlacer.LEFT_RIGHT_DPKEY, leftRight);
    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, only(root, new DelegatingNodePlacer(
        AbstractRotatableNodePlacer.Matrix.DEFAULT,
        new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_VERTICAL_TO_LEFT, 40, 40),
        new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_VERTICAL_TO_RIGHT, 40, 40))));
    graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, only(root, new LabelLayoutData[] {
        new LabelLayoutData(new OrientedRectangle(15, 5, 40, 10, 0, -1), new PreferredPlacementDescriptor())}));
    GenericTreeLayouter layouter = new GenericTreeLayouter();
    // Without integrated node labeling the label would not be part of the root's shape.
    layouter.setIntegratedNodeLabeling(true);
    layouter.doLayout(graph);
    assertEquals("0,0 -70,0 110,0", nodes());
  }

  @Test
  public void dendrogram() {
    star(2);
    layout(new DendrogramPlacer());
    // children 30 apart from x = 30 with their bottoms at 0, the root centered 30 above them, the
    // bus 15 above the children
    assertEquals("60,-90 30,-30 90,-30", nodes());
    // The bend x 75 is the root center (60 + 15). From there the edge runs across at y -45 to
    // child 0's center x 45.
    assertEquals("75,-45 45,-45", bends(edges[0]));
    assertEquals("75,-45 105,-45", bends(edges[1]));

    // child 0 gets two leaves and moves right of child 1: the from-sketch comparator puts it second
    Node a1 = graph.createNode(), a2 = graph.createNode();
    graph.createEdge(children[0], a1);
    graph.createEdge(children[0], a2);
    // Child 0 now lies at x 200, right of child 1 at 0, so the from-sketch comparator orders it
    // second.
    graph.getNodeLayout(children[0]).setLocation(200, 0);
    DendrogramPlacer placer = new DendrogramPlacer();
    GenericTreeLayouter layouter = new GenericTreeLayouter();
    layouter.setDefaultNodePlacer(placer);
    layouter.setDefaultChildComparator(placer.createFromSketchComparator());
    layouter.doLayout(graph);
    // all leaves on one line
    assertEquals("90,-150 120,-90 30,-30 90,-30 150,-30", nodes());
  }

  @Test
  public void integratedLabelingKeepsLabelsClearOfSubtrees() {
    star(1);
    // One descriptor is shared by both labels.
    PreferredPlacementDescriptor ppd = new PreferredPlacementDescriptor();
    // a 20 x 10 edge label, and a 40 x 10 node label below the root's center, 15 to 25 below it
    LabelLayoutData edgeLabel = new LabelLayoutData(new OrientedRectangle(0, 10, 20, 10, 0, -1), ppd);
    LabelLayoutData nodeLabel = new LabelLayoutData(new OrientedRectangle(-20, 25, 40, 10, 0, -1), ppd);
    EdgeMap edgeLabels = graph.createEdgeMap();
    edgeLabels.set(edges[0], new LabelLayoutData[] {edgeLabel});
    graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeLabels);
    graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, only(root, new LabelLayoutData[] {nodeLabel}));
    GenericTreeLayouter layouter = new GenericTreeLayouter();
    // Both flags are needed: without them, neither label would take space in the layout.
    layouter.setIntegratedEdgeLabeling(true);
    layouter.setIntegratedNodeLabeling(true);
    layouter.doLayout(graph);
    // the root's label bottom (root y + 40) lies 40 above the child's shape; the edge label sits
    // centered on the edge, 5 above the child, with 5 more kept free above it
    assertEquals("0,-80 0,20", nodes());
    assertEquals("5,5", p(edgeLabel.getBounds().getBoundingBox().getLocation()));
    assertEquals("15,-20 15,-20 15,5", bends(edges[0]));
  }
}
