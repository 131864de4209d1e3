/*
 * Lays out a forest in phases over one shared traversal order. First, orient reverses edges so
 * that every tree points away from its root and records those edges. Next, children are sorted,
 * placers looked up, and a breadth-first order built while each placer's processor runs. Ports and
 * child connectors are assigned along that order, which is then walked backwards so every placer
 * finds its children's finished SubtreeShapes. Finally the trees are lined up, processors finish
 * in reverse, and the reversed edges and temporarily replaced data providers are restored.
 */
package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.BorderLine;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelOrientationSupport;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;

/**
 * Lays out trees and forests. The edges may point either way; each tree is directed away from a
 * root (a node without incoming edges, if there is one) for the layout and restored afterwards.
 * The subtree of each node is arranged by the {@link NodePlacer} of the node once the subtrees
 * of its children are placed. The ports come from a {@link PortAssignment} per node, and the
 * outgoing edges of a node may be ordered by a {@link Comparator} of edges per node.
 */
public class GenericTreeLayouter implements Layouter {
  /** Data key of a node provider of {@link NodePlacer}s; nodes without one get the default. */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
  /** Data key of a node provider of {@link PortAssignment}s; nodes without one get the default. */
  public static final Object PORT_ASSIGNMENT_DPKEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";
  /** Data key of a node provider of comparators that order the outgoing edges of a node. */
  public static final Object CHILD_COMPARATOR_DPKEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";
  /**
   * Data key under which an {@link EdgeMap} is registered while the layout runs. Its value is
   * non-null exactly for the edges that were reversed to direct the trees away from their roots.
   */
  public static final Object REVERSED_EDGES_DPKEY = "y.layout.tree.GenericTreeLayouter.REVERSED_EDGES_DPKEY";

  /** The distance between the trees of a forest. */
  private static final double TREE_DISTANCE = 40;
  /** The gap between the edge labels that are stacked at the end of an edge. */
  private static final double EDGE_LABEL_SPACING = 5;

  private NodePlacer defaultNodePlacer = new DefaultNodePlacer();
  private PortAssignment defaultPortAssignment = new DefaultPortAssignment();
  /**
   * Null by default, so children keep their current edge order unless a comparator is set.
   */
  private Comparator defaultChildComparator;
  private boolean integratedNodeLabeling;
  private boolean integratedEdgeLabeling;

  /** Sets the placer of the nodes without one of their own. */
  public void setDefaultNodePlacer(NodePlacer placer) {
    this.defaultNodePlacer = placer;
  }

  /** Sets the port assignment of the nodes without one of their own. */
  public void setDefaultPortAssignment(PortAssignment assignment) {
    this.defaultPortAssignment = assignment;
  }

  /** Sets the comparator of the outgoing edges of the nodes without one of their own; null keeps the order. */
  public void setDefaultChildComparator(Comparator comparator) {
    this.defaultChildComparator = comparator;
  }

  /**
   * Sets whether the node labels registered under {@link LabelLayoutKeys#NODE_LABEL_LAYOUT_KEY}
   * are taken into account, so that no subtree overlaps them.
   */
  public void setIntegratedNodeLabeling(boolean enabled) {
    this.integratedNodeLabeling = enabled;
  }

  /**
   * Sets whether the labels registered under {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY} are
   * placed: the labels of the incoming edge of each node are stacked at the end of the edge,
   * clear of the subtree of the node. Their locations become absolute.
   */
  public void setIntegratedEdgeLabeling(boolean enabled) {
    this.integratedEdgeLabeling = enabled;
  }

  /**
   * Returns whether the graph is a forest when the directions of the edges are ignored.
   */
  public boolean canLayout(LayoutGraph graph) {
    // a forest has one edge less than nodes in each connected component
    NodeMap visited = graph.createNodeMap();
    // Counted while a breadth-first search floods each component in turn; edges() yields in- and
    // out-edges alike, so direction is ignored.
    int components = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!visited.getBool(nc.node())) {
        components++;
        ArrayList queue = new ArrayList();
        queue.add(nc.node());
        visited.setBool(nc.node(), true);
        // The queue is walked by index and never shrinks; appended neighbours are reached later in
        // the same loop.
        for (int i = 0; i < queue.size(); i++) {
          Node v = (Node) queue.get(i);
          for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Node w = ec.edge().opposite(v);
            if (!visited.getBool(w)) {
              visited.setBool(w, true);
              queue.add(w);
            }
          }
        }
      }
    }
    graph.disposeNodeMap(visited);
    // A tree of k nodes has k-1 edges, so a forest of n nodes in c components has exactly n-c
    // edges; any extra edge, including a self-loop or a duplicate, breaks the equality. For
    // example, 5 nodes in 2 components need exactly 3 edges.
    return graph.edgeCount() == graph.nodeCount() - components;
  }

  public void doLayout(final LayoutGraph graph) {
    // Kept so that a provider the caller registered under this key can be put back at the end.
    DataProvider oldReversed = graph.getDataProvider(REVERSED_EDGES_DPKEY);
    EdgeMap reversed = graph.createEdgeMap();
    graph.addDataProvider(REVERSED_EDGES_DPKEY, reversed);
    List reversedEdges = new ArrayList();
    // Edges are reversed in the graph itself, so all later steps see only edges that run from
    // parent to child.
    List roots = orient(graph, reversed, reversedEdges);
    // the port constraints of a reversed edge belong to its other ends during the run
    DataProvider spc = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataProvider tpc = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    // After a reversal the former source end is now the target, so its constraint has to be
    // answered under the target key; swapped does this per edge.
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, swapped(spc, tpc, reversed));
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, swapped(tpc, spc, reversed));
    // Must follow orient, since sorting acts on outgoing edges, and only after orientation are
    // these exactly the child edges.
    sortChildren(graph);

    NodeMap placers = graph.createNodeMap();
    NodeMap connectors = graph.createNodeMap();
    NodeMap depths = graph.createNodeMap();
    DataProvider placerDP = graph.getDataProvider(NODE_PLACER_DPKEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object placer = placerDP != null ? placerDP.get(nc.node()) : null;
      // Stored in a map that processors receive in preProcess, so they can replace placers or add
      // placers for new nodes.
      placers.set(nc.node(), placer != null ? placer : defaultNodePlacer);
    }

    // Breadth-first from the roots; the children are taken after the processor of their parent
    // ran, so nodes that a processor inserts are visited too. Reversed, the order places every
    // child before its parent.
    List order = new ArrayList(roots);
    List processors = new ArrayList();
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      // The processor runs before the out-edges of v are read, so edges it adds or redirects at v
      // are in place when the children are enqueued.
      Processor processor = ((NodePlacer) placers.get(v)).createProcessor(this, graph, v);
      if (processor != null) {
        processor.preProcess(placers, connectors, depths);
        processors.add(processor);
      }
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        // Each child's depth is its parent's plus one; this loop never writes the depth of a root.
        depths.setInt(e.target(), depths.getInt(v) + 1);
        // For a graph that passes canLayout, each non-root node has one incoming edge and is
        // appended once.
        order.add(e.target());
      }
    }

    DataProvider assignmentDP = graph.getDataProvider(PORT_ASSIGNMENT_DPKEY);
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      PortAssignment assignment = assignmentDP != null ? (PortAssignment) assignmentDP.get(v) : null;
      (assignment != null ? assignment : defaultPortAssignment).assignPorts(graph, v);
      // -1: no connector, unless the placer of the parent determines one
      connectors.setInt(v, -1);
    }
    // This runs as a separate pass after every connector was reset to -1, so a parent's placer
    // overwrites its children's values, while roots keep -1.
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      if (v.outDegree() > 0) {
        ((NodePlacer) placers.get(v)).determineChildConnectors(v, connectors);
      }
    }

    // Each get builds a new SubtreeShape from the node's current layout, so repeated requests
    // return independent shapes; node labels are merged in when integrated labeling is on.
    DataProvider nodeShapes = new DataProviderAdapter() {
      public Object get(Object node) {
        SubtreeShape shape = new SubtreeShape(graph, (Node) node);
        if (integratedNodeLabeling) {
          new NodeLabelPlacer((Node) node, graph).placeNodeLabels(shape);
        }
        return shape;
      }
    };
    NodeMap subtreeShapes = graph.createNodeMap();
    EdgeLabelOrientationSupport elos = new EdgeLabelOrientationSupport();
    // Walking backwards means subtreeShapes already holds every child's shape when the parent's
    // placer reads it.
    for (int i = order.size() - 1; i >= 0; i--) {
      Node v = (Node) order.get(i);
      // The int value is narrowed back to the byte the parent's placer chose; a root receives -1.
      byte connector = (byte) connectors.getInt(v);
      SubtreeShape shape = ((NodePlacer) placers.get(v)).placeSubtree(nodeShapes, subtreeShapes, graph, v, connector);
      // Labels are placed before the shape is stored, so whatever they add to the shape is seen by
      // the parent's placer.
      if (integratedEdgeLabeling && v.inDegree() > 0) {
        new NodeLabelPlacer(v, graph).placeEdgeLabels(shape, connector, EDGE_LABEL_SPACING, elos);
      }
      subtreeShapes.set(v, shape);
    }

    // the trees of a forest side by side, top-aligned
    SubtreeShape previous = null;
    // Each tree is moved so that its left edge lies TREE_DISTANCE right of the previous tree's
    // right edge: a previous maxX of 100 and a minX of -20 give dx = 100 + 40 + 20 = 160.
    for (int i = 0; i < roots.size(); i++) {
      SubtreeShape shape = (SubtreeShape) subtreeShapes.get(roots.get(i));
      if (previous != null) {
        shape.move(previous.getMaxX() + TREE_DISTANCE - shape.getMinX(), previous.getMinY() - shape.getMinY());
      }
      previous = shape;
    }

    if (integratedEdgeLabeling) {
      // Done only after the last shift of the trees, since until now the label locations are
      // relative to their target nodes.
      makeEdgeLabelsAbsolute(graph, order);
    }
    // Reverse order lets the processors created deepest in the traversal finish first, mirroring
    // the top-down preProcess calls.
    for (int i = processors.size() - 1; i >= 0; i--) {
      ((Processor) processors.get(i)).postProcess();
    }

    // The edges flipped by orient are turned back, and their layouts reversed so that each
    // computed path runs from the original source.
    for (int i = 0; i < reversedEdges.size(); i++) {
      Edge e = (Edge) reversedEdges.get(i);
      graph.reverseEdge(e);
      LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(e));
    }
    // The providers are restored before the maps they wrap, such as reversed, are disposed.
    restore(graph, REVERSED_EDGES_DPKEY, oldReversed);
    restore(graph, PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    restore(graph, PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    graph.disposeEdgeMap(reversed);
    graph.disposeNodeMap(placers);
    graph.disposeNodeMap(connectors);
    graph.disposeNodeMap(depths);
    graph.disposeNodeMap(subtreeShapes);
  }

  private static void restore(LayoutGraph graph, Object key, DataProvider old) {
    // A null old provider means the key was unset before the run, so the temporary provider is
    // removed instead.
    if (old != null) {
      graph.addDataProvider(key, old);
    } else {
      graph.removeDataProvider(key);
    }
  }

  /** Answers for the reversed edges what the other provider holds, for all others its own value. */
  private static DataProvider swapped(final DataProvider own, final DataProvider other, final EdgeMap reversed) {
    return new DataProviderAdapter() {
      public Object get(Object edge) {
        // The map is consulted on every read; if the chosen provider is missing, the answer is
        // null.
        DataProvider dp = reversed.get(edge) != null ? other : own;
        return dp != null ? dp.get(edge) : null;
      }
    };
  }

  /**
   * Directs each tree away from its root and returns the roots. The first root is the one the
   * {@link TreeNavigator} finds; each further tree is rooted at its first node without incoming
   * edges, or at its first node if there is none.
   */
  private List orient(LayoutGraph graph, EdgeMap reversed, List reversedEdges) {
    List roots = new ArrayList();
    NodeMap visited = graph.createNodeMap();
    List candidates = new ArrayList();
    // Adding the navigator's root first makes its tree the first root, whatever the node order.
    Node first = new TreeNavigator(graph).getRoot();
    if (first != null) {
      candidates.add(first);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        candidates.add(nc.node());
      }
    }
    // Every node is also appended, so that a component in which every node has an incoming edge
    // still gets a root; repeated candidates are skipped by the visited check.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      candidates.add(nc.node());
    }
    for (int c = 0; c < candidates.size(); c++) {
      Node root = (Node) candidates.get(c);
      if (visited.getBool(root)) {
        continue;
      }
      roots.add(root);
      visited.setBool(root, true);
      List queue = new ArrayList();
      queue.add(root);
      for (int i = 0; i < queue.size(); i++) {
        Node v = (Node) queue.get(i);
        // edges() yields both directions, so the search crosses an edge whichever way it points.
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node w = e.opposite(v);
          if (!visited.getBool(w)) {
            // An edge that reaches the new node w from the wrong end is flipped in place, together
            // with its bends, and recorded so doLayout can flip it back.
            if (e.target() != w) {
              graph.reverseEdge(e);
              LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(e));
              reversed.set(e, Boolean.TRUE);
              reversedEdges.add(e);
            }
            visited.setBool(w, true);
            queue.add(w);
          }
        }
      }
    }
    graph.disposeNodeMap(visited);
    return roots;
  }

  /** Orders the outgoing edges of each node with its comparator. */
  private void sortChildren(LayoutGraph graph) {
    DataProvider comparatorDP = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Comparator comparator = comparatorDP != null ? (Comparator) comparatorDP.get(v) : null;
      if (comparator == null) {
        comparator = defaultChildComparator;
      }
      // Nodes with fewer than two children need no sorting.
      if (comparator != null && v.outDegree() > 1) {
        // The edges are copied out first because changeEdge reorders the very out-edge list being
        // walked.
        Object[] edges = new Object[v.outDegree()];
        int i = 0;
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          edges[i++] = e;
        }
        Arrays.sort(edges, comparator);
        // changeEdge appends the edge to the out-edges of its source
        for (i = 0; i < edges.length; i++) {
          Edge e = (Edge) edges[i];
          // Once every edge has been re-linked in sorted order, the out-edge list of v matches the
          // comparator.
          graph.changeEdge(e, v, e.target());
        }
      }
    }
  }

  /**
   * The node label placer sets the locations of the labels of an incoming edge relative to the
   * upper-left corner of its target, so that they follow the moves of the subtree. Once the
   * nodes are final, they are made absolute.
   */
  private void makeEdgeLabelsAbsolute(LayoutGraph graph, List order) {
    // Without label data there is nothing to convert.
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (labels == null) {
      return;
    }
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      // A node's labels are those of its first incoming edge; roots have none.
      LabelLayoutData[] data = v.firstInEdge() != null ? (LabelLayoutData[]) labels.get(v.firstInEdge()) : null;
      // the placer leaves a single label of zero width alone
      if (data == null || (data.length == 1 && data[0].getWidth() == 0)) {
        continue;
      }
      NodeLayout nl = graph.getNodeLayout(v);
      for (int j = 0; j < data.length; j++) {
        // The bounding box corner holds the relative offset; adding the node's final corner makes
        // it absolute, so (5, -12) at a node at (100, 200) becomes (105, 188).
        YRectangle box = data[j].getBounds().getBoundingBox();
        data[j].setLocation(box.x + nl.getX(), box.y + nl.getY());
      }
    }
  }

  /**
   * The outline of a placed subtree in graph coordinates: its bounds, a border line for each
   * side (0 north, 1 east, 2 south, 3 west; north and south are functions of x, east and west
   * functions of y), the connector where the edge from the parent ends, and the target points:
   * the bends of that edge that belong to this subtree. Moving the shape moves its nodes and the
   * bends of the edges between them at once.
   */
  public static class SubtreeShape {
    private final LayoutGraph graph;
    private final Node root;
    /**
     * Indexed by side; even sides are functions of x and odd sides functions of y, which move
     * relies on when it picks offsets.
     */
    private final BorderLine[] borders = new BorderLine[4];
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private double connectorX;
    private double connectorY;
    /**
     * The root's port stays the start of the connector path, while the connector follows the last
     * target point.
     */
    private double portX;
    private double portY;
    /** The target points as YPoints, in the order they were added. */
    private final List targetPoints = new ArrayList();
    /** The nodes of the subtree. */
    private final List nodes = new ArrayList();

    /**
     * Creates the shape of the given node alone. The connector is the target port of the first
     * incoming edge, or the center of the node.
     */
    SubtreeShape(LayoutGraph graph, Node root) {
      this.graph = graph;
      this.root = root;
      nodes.add(root);
      NodeLayout nl = graph.getNodeLayout(root);
      minX = nl.getX();
      minY = nl.getY();
      maxX = minX + nl.getWidth();
      maxY = minY + nl.getHeight();
      // Each border starts as one side of the node box: north is y = minY over [minX, maxX], east
      // is x = maxX over [minY, maxY], and likewise for south and west.
      borders[0] = new BorderLine(minX, maxX, minY);
      borders[1] = new BorderLine(minY, maxY, maxX);
      borders[2] = new BorderLine(minX, maxX, maxY);
      borders[3] = new BorderLine(minY, maxY, minX);
      // Nodes are shaped only after the port assignment, so the incoming edge's target port is
      // already set here.
      YPoint port = root.firstInEdge() != null ? graph.getTargetPointAbs(root.firstInEdge()) : graph.getCenter(root);
      connectorX = portX = port.x;
      connectorY = portY = port.y;
    }

    /** Returns the root of the subtree. */
    public Node b() {
      return root;
    }

    /** Returns a copy of the bounds. */
    public Rectangle2D getBounds() {
      return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    public double getMinX() {
      return minX;
    }

    public double getMinY() {
      return minY;
    }

    public double getMaxX() {
      return maxX;
    }

    public double getMaxY() {
      return maxY;
    }

    public double getConnectorX() {
      return connectorX;
    }

    public double getConnectorY() {
      return connectorY;
    }

    /** Returns the border line of the given side (0 north, 1 east, 2 south, 3 west). */
    public BorderLine getBorderLine(int side) {
      return borders[side];
    }

    /** Moves the shape together with its nodes and the bends of the edges between them. */
    public void move(double dx, double dy) {
      // A zero move returns early and skips walking every node and bend.
      if (dx == 0 && dy == 0) {
        return;
      }
      for (int side = 0; side < 4; side++) {
        boolean overX = side % 2 == 0;
        // North and south take dx along their domain and dy as value offset; east and west swap
        // the two, since they are functions of y.
        borders[side].addOffset(overX ? dx : dy);
        borders[side].addValueOffset(overX ? dy : dx);
      }
      minX += dx;
      maxX += dx;
      minY += dy;
      maxY += dy;
      connectorX += dx;
      connectorY += dy;
      portX += dx;
      portY += dy;
      for (int i = 0; i < targetPoints.size(); i++) {
        YPoint p = (YPoint) targetPoints.get(i);
        targetPoints.set(i, new YPoint(p.x + dx, p.y + dy));
      }
      // The edge into the root is not an out-edge of any node in nodes, so its bends stay where
      // they are.
      for (int i = 0; i < nodes.size(); i++) {
        Node v = (Node) nodes.get(i);
        NodeLayout nl = graph.getNodeLayout(v);
        nl.setLocation(nl.getX() + dx, nl.getY() + dy);
        // Each edge has one source, so a bend moves once as long as nodes holds no node twice.
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          EdgeLayout el = graph.getEdgeLayout(e);
          for (int j = 0; j < el.pointCount(); j++) {
            YPoint p = el.getPoint(j);
            el.setPoint(j, p.x + dx, p.y + dy);
          }
        }
      }
    }

    /**
     * Adds the other shape and its nodes to this one. The connector and the target points of this
     * shape stay as they are.
     */
    public void mergeWith(SubtreeShape other) {
      // North and west keep the lower values and east and south the higher ones, so each border
      // stays outermost on its side.
      borders[0].mergeWithMin(other.borders[0]);
      borders[1].mergeWithMax(other.borders[1]);
      borders[2].mergeWithMax(other.borders[2]);
      borders[3].mergeWithMin(other.borders[3]);
      minX = Math.min(minX, other.minX);
      minY = Math.min(minY, other.minY);
      maxX = Math.max(maxX, other.maxX);
      maxY = Math.max(maxY, other.maxY);
      // The nodes of other now move with this shape; moving other as well would shift those nodes
      // twice.
      nodes.addAll(other.nodes);
    }

    /** Adds the rectangle to the shape. */
    public void addBoundsToShape(double x, double y, double width, double height) {
      borders[0].mergeWithMin(new BorderLine(x, x + width, y));
      borders[1].mergeWithMax(new BorderLine(y, y + height, x + width));
      borders[2].mergeWithMax(new BorderLine(x, x + width, y + height));
      borders[3].mergeWithMin(new BorderLine(y, y + height, x));
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x + width);
      maxY = Math.max(maxY, y + height);
    }

    /** Adds the bounding box of the rectangle to the shape. */
    public void addOrientedBounds(OrientedRectangle rect) {
      YRectangle box = rect.getBoundingBox();
      addBoundsToShape(box.x, box.y, box.width, box.height);
    }

    /** Adds the segment to the shape; a sloped segment adds its bounding box. */
    public void addLineSegment(double x1, double y1, double x2, double y2) {
      // A horizontal or vertical segment adds a rectangle of zero height or zero width.
      addBoundsToShape(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Adds the segments of the path of the edge to the shape. */
    public void addEdgeSegments(LayoutGraph graph, Edge edge) {
      YPoint p = graph.getSourcePointAbs(edge);
      EdgeLayout el = graph.getEdgeLayout(edge);
      // pointCount() + 1 segments, from the source port through each bend to the target port.
      for (int i = 0; i <= el.pointCount(); i++) {
        YPoint q = i < el.pointCount() ? el.getPoint(i) : graph.getTargetPointAbs(edge);
        addLineSegment(p.x, p.y, q.x, q.y);
        p = q;
      }
    }

    /** Appends a target point, which becomes the new connector. */
    public void addTargetPoint(double x, double y) {
      targetPoints.add(new YPoint(x, y));
      // The last point added becomes the connector, so points are added from the root's port
      // outward, as updateConnectorShape walks them.
      connectorX = x;
      connectorY = y;
    }

    /** Adds the target points to the bends of the edge, the last one added first. */
    public void appendTargetPoints(EdgeLayout edgeLayout) {
      // Reversed because the edge runs from the parent: the point added last, nearest the parent,
      // must be its first bend.
      for (int i = targetPoints.size() - 1; i >= 0; i--) {
        YPoint p = (YPoint) targetPoints.get(i);
        edgeLayout.addPoint(p.x, p.y);
      }
    }

    /** Adds the path from the port of the root through the target points to the shape. */
    public void updateConnectorShape() {
      // With no target points, nothing is added.
      double x = portX;
      double y = portY;
      for (int i = 0; i < targetPoints.size(); i++) {
        YPoint p = (YPoint) targetPoints.get(i);
        addLineSegment(x, y, p.x, p.y);
        x = p.x;
        y = p.y;
      }
    }
  }
}
