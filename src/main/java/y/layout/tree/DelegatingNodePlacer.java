package y.layout.tree;

import java.util.ArrayList;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Class that delegates the placement of all nodes in a subtree to specialized {@link NodePlacer}s for
 * the upper-left and lower-right part of the subtree.
 * 
 * This delegating {@link NodePlacer} determines the "left" and "right" children based upon two possibilities:
 * 
 * <ol>
 * <li>If the graph has a (registered) {@link DataProvider} for the data key
 * {@link #LEFT_RIGHT_DPKEY}, then this {@link DataProvider} is queried. A node is interpreted to be on
 * the left side, iff its data element has the value <code>true</code>.</li>
 * <li>Otherwise, the edges are placed in order of appearance around the node. Thus, on the left side would be the first 50% of outgoing edges.</li>
 * </ol>
 */
public class DelegatingNodePlacer extends AbstractRotatableNodePlacer {
  /**
   * Data key for a {@link DataProvider} that boolean data elements to decide whether or not a child of a node has to be placed on the
   * left side of the subtree (if not, then the child will be placed on the right side).
   */
  public static final Object LEFT_RIGHT_DPKEY = "y.layout.tree.DelegatingNodePlacer.LEFT_RIGHT_DPKEY";

  /** 
   * Signals a horizontal alignment of left and right tree.
   * @see #getOrientation()
   */
  public static final byte HORIZONTAL = 0;

  /** 
   * Signals a vertical alignment of left and right tree.
   * @see #getOrientation()
   */
  public static final byte VERTICAL = 1;

  private final NodePlacer placerUpperLeft;
  private final NodePlacer placerLowerRight;

  /**
   * Starts as 0, which is HORIZONTAL.
   */
  private byte orientation;

  /**
   * Instantiates a new delegating node placer based on the given matrix.
   * The parameters placerUpperLeft and placerLowerRight specify the {@link NodePlacer}s for the part of the children to be placed on
   * the upper-left and lower-right side.
   * @param matrix The discrete set of placement locations.
   * @param placerUpperLeft the node placer to place the children that are located on the left/upper side.
   * @param placerLowerRight the node placer to place the children that are located on the right/lower side.
   * @see #getPlacerLowerRight()
   * @see #getPlacerUpperLeft()  
   */
  public DelegatingNodePlacer(Matrix matrix, NodePlacer placerUpperLeft, NodePlacer placerLowerRight) {
    super(matrix);

    this.placerUpperLeft = placerUpperLeft;
    this.placerLowerRight = placerLowerRight;
  }

  /**
   * The processor temporarily hangs the two halves of the root's children under two extra nodes,
   * so that each half is laid out by its own placer.
   */
  public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root) {
    return new DelegatingProcessor(graph, root);
  }

  /**
   * No connector types are set for the children.
   */
  public void determineChildConnectors(Node root, DataMap connectors) {
    // Nothing to do here
  }

  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes, DataProvider subtreeShapes, LayoutGraph graph, Node root, byte rootConnector) {
    // A leaf has nothing to arrange, so its own root shape is its subtree shape.
    if (root.outDegree() == 0){
      return (GenericTreeLayouter.SubtreeShape) nodeShapes.get(root);
    }

    // Both providers are kept in inherited fields ahead of the shape helper calls.
    this.nodeShapeProvider = nodeShapes;
    this.subtreeShapeProvider = subtreeShapes;
    this.graph = graph;
    createdChildren = new ArrayList();

    RotatedShape result = createRootNodeShape(root);
    double minX = result.getMinX();
    double minY = result.getMinY();
    double maxX = result.getMaxX();
    double maxY = result.getMaxY();
    double rootX = result.getCenterX();
    double rootY = result.getCenterY();

    // Under the processor, the root's children here are the two extra nodes that preProcess
    // created, the upper-left one first. They carry no left-right flag, so they are taken by
    // their edge order.
    NodeList upperLeftNodes = new NodeList();
    upperLeftNodes.add(root.firstOutEdge().target());
    NodeList lowerRightNodes = new NodeList();
    lowerRightNodes.add(root.lastOutEdge().target());

    //upper-left
    for (int i = 0; i < upperLeftNodes.size(); i++) {
      Node child = (Node) upperLeftNodes.get(i);
      RotatedShape shape = createSubtreeShape(child);
      RotatedShape rootShape = createRootNodeShape(child);
      if(orientation == HORIZONTAL){
        // The extra nodes have the root's size, so aligning a child root's min side and center
        // with the root's lays the child root exactly over the root.
        shape.moveX(-rootShape.getMinX() + minX);
        shape.moveY(-rootShape.getCenterY() + rootY);
      } else {
        shape.moveX(-rootShape.getCenterX() + rootX);
        shape.moveY(-rootShape.getMinY() + minY);
      }
      result.mergeWith(shape);
    }

    //lower-right
    for (int i = 0; i < lowerRightNodes.size(); i++) {
      Node child = (Node) lowerRightNodes.get(i);
      RotatedShape shape = createSubtreeShape(child);
      RotatedShape rootShape = createRootNodeShape(child);
      if(orientation == HORIZONTAL){
        // Aligns on the max side, mirroring the upper-left case.
        shape.moveX(-rootShape.getMaxX() + maxX);
        shape.moveY(-rootShape.getCenterY() + rootY);
      } else {
        shape.moveX(-rootShape.getCenterX() + rootX);
        shape.moveY(-rootShape.getMaxY() + maxY);
      }
      result.mergeWith(shape);
    }

    // Recomputes the connector after all child shapes have been merged in.
    result.updateConnectorShape();
    return result.getSubtreeShape();
  }

  /**
   * Retrieves the subset of children of the specified node that should be placed in the lower-right
   * part of the sub-tree.
   * 
   * Default implementation returns those children that are marked with a <code>false</code> data value
   * by the {@link #LEFT_RIGHT_DPKEY} data provider, or the second half of the children if there is no such provider.
   */
  protected NodeList getLowerRightChildren(Node root, LayoutGraph graph) {
    NodeList result = new NodeList();
    DataProvider dp = graph.getDataProvider(LEFT_RIGHT_DPKEY);
    if (dp == null){
      // For an odd count the lower-right side gets the extra child. Example: 5 children give the
      // first 2 to the upper-left and the last 3 to the lower-right.
      int halfOutDegree = root.outDegree() / 2;
      int rightCount = root.outDegree() - halfOutDegree;
      int counter = 0;
      // Walks backwards from the last out-edge; prepending lists the children in edge order.
      for (Edge edge = root.lastOutEdge(); edge != null && counter < rightCount; edge = edge.prevOutEdge(), counter++) {
        result.addFirst(edge.target());
      }
      return result;
    }

    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (!dp.getBool(edge.target())) {
        result.add(edge.target());
      }
    }
    return result;
  }

  /**
   * Retrieves the subset of children of the specified node that should be placed in the upper-left
   * part of the sub-tree.
   *
   * Default implementation returns those children that are marked with a <code>true</code> data value
   * by the {@link #LEFT_RIGHT_DPKEY} data provider, or the first half of the children if there is no such provider.
   */
  protected NodeList getUpperLeftChildren(Node root, LayoutGraph graph) {
    NodeList result = new NodeList();
    DataProvider dp = graph.getDataProvider(LEFT_RIGHT_DPKEY);
    if (dp == null) {
      int halfOutDegree = root.outDegree() / 2;
      int counter = 0;
      // Takes the first outDegree/2 children in edge order.
      for (Edge edge = root.firstOutEdge(); edge != null && counter < halfOutDegree; edge = edge.nextOutEdge(), counter++) {
        result.add(edge.target());
      }
      return result;
    }

    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (dp.getBool(edge.target())) {
        result.add(edge.target());
      }
    }
    return result;
  }

  /**
   * Not supported by this placer; always signals an error.
   */
  protected byte determineChildConnector(Node child) {
    // This placer arranges subtrees only through placeSubtree with data providers, never through
    // this overload.
    throw new IllegalArgumentException("Should not reach");
  }

  /**
   * Not supported by this placer; always signals an error.
   */
  protected RotatedShape placeSubtree(Node node, byte connectorType) {
    throw new IllegalArgumentException("Should not reach");
  }

  /**
   * Sets whether the left/right tree should be horizontally (by default) or vertically alligned.
   * @see #getOrientation()  
   */
  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  /**
   * Returns whether the left/right tree is horizontally (by default) or vertically alligned.
   * @see #setOrientation(byte)  
   */
  public byte getOrientation() {
    return orientation;
  }

  /**
   * Returns the {@link NodePlacer} that is responsible to place the lower-right part of the subtree.
   */
  public NodePlacer getPlacerLowerRight() {
    return placerLowerRight;
  }

  /**
   * Returns the {@link NodePlacer} that is responsible to place the upper-left part of the subtree.
   */
  public NodePlacer getPlacerUpperLeft() {
    return placerUpperLeft;
  }

  /**
   * Moves the root's children onto two temporary nodes for the layout and puts them back
   * afterwards.
   */
  private class DelegatingProcessor implements Processor {
    private LayoutGraph graph;
    private Node root;
    private Node upperLeftNode;
    private Node lowerRightNode;

    DelegatingProcessor(LayoutGraph graph, Node root) {
      this.graph = graph;
      this.root = root;
    }

    public void preProcess(DataMap rootPlacerDP, DataMap rootTypes, DataMap layerIds) {
      NodeLayout rootLayout = graph.getNodeLayout(root);

      // Each temporary node copies the root's size and location, and its placer is registered in
      // rootPlacerDP.
      upperLeftNode = graph.createNode();
      NodeLayout upperLeftNl = graph.getLayout(upperLeftNode);
      upperLeftNl.setSize(rootLayout.getWidth(), rootLayout.getHeight());
      upperLeftNl.setLocation(rootLayout.getX(), rootLayout.getY());
      rootPlacerDP.set(upperLeftNode, placerUpperLeft);

      lowerRightNode = graph.createNode();
      NodeLayout lowerRightNl = graph.getLayout(lowerRightNode);
      lowerRightNl.setSize(rootLayout.getWidth(), rootLayout.getHeight());
      lowerRightNl.setLocation(rootLayout.getX(), rootLayout.getY());
      rootPlacerDP.set(lowerRightNode, placerLowerRight);

      //redirect the child edges
      NodeList upperLeftChildren = getUpperLeftChildren(root, graph);
      NodeList lowerRightChildren = getLowerRightChildren(root, graph);

      for (NodeCursor nc = upperLeftChildren.nodes(); nc.ok(); nc.next()) {
        Node child = nc.node();
        Edge oldEdge = root.getEdge(child);
        // changeEdge keeps the same edge object, so data stored for the edge survives the
        // redirection.
        graph.changeEdge(oldEdge, upperLeftNode, oldEdge.target());
      }

      for (NodeCursor nc = lowerRightChildren.nodes(); nc.ok(); nc.next()) {
        Node child = nc.node();
        Edge oldEdge = root.getEdge(child);
        graph.changeEdge(oldEdge, lowerRightNode, oldEdge.target());
      }

      // These edges are created only after the children were collected, so the temporary nodes are
      // never classified as children.
      graph.createEdge(root, upperLeftNode);
      graph.createEdge(root, lowerRightNode);
    }

    public void postProcess() {
      // The next edge is read before changeEdge, because moving the edge takes it out of this
      // node's out-edge list.
      for (Edge edge = upperLeftNode.firstOutEdge(), nextEdge; edge != null; edge = nextEdge) {
        nextEdge = edge.nextOutEdge();
        graph.changeEdge(edge, root, edge.target());
      }

      // Removing the node also removes its edge from the root.
      graph.removeNode(upperLeftNode);

      for (Edge edge = lowerRightNode.firstOutEdge(), nextEdge; edge != null; edge = nextEdge) {
        nextEdge = edge.nextOutEdge();
        graph.changeEdge(edge, root, edge.target());
      }

      graph.removeNode(lowerRightNode);
    }
  }
}
