/*
 * Lets a node placer compute in its own rotated or mirrored frame. Shapes from the providers are
 * wrapped in RotatedShape, which reads bounds through the inverse of modificationMatrix and turns
 * frame moves back into graph moves through the matrix itself, so the wrapped graph-frame shape is
 * what changes. The public placeSubtree resets the per-call fields, delegates to the subclass and
 * unwraps the result. createComparator orders children by their x-coordinate in this frame.
 */
package y.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;
import y.util.Comparators;

/**
 * Base class of node placers that work in their own frame, given by a {@link Matrix} that maps
 * it to the frame of the graph.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
  /** Maps the frame of this placer to the frame of the graph. */
  protected final Matrix modificationMatrix;
  /** Gives a new shape of a single node on each call. */
  protected DataProvider nodeShapeProvider;
  /** Gives the shapes of the placed subtrees. */
  protected DataProvider subtreeShapeProvider;
  /** The graph of the current placement. */
  protected LayoutGraph graph;
  /** The subtree shapes handed out by {@link #createSubtreeShape(Node)} during the current placement. */
  protected List createdChildren;

  protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
    this.modificationMatrix = modificationMatrix;
  }

  /**
   * Stores the graph and the shape providers, then calls {@link #placeSubtree(Node, byte)}.
   */
  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes, DataProvider subtreeShapes, LayoutGraph graph, Node root, byte connector) {
    this.nodeShapeProvider = nodeShapes;
    this.subtreeShapeProvider = subtreeShapes;
    this.graph = graph;
    // A fresh list on every call, so shapes from an earlier placement are not kept;
    // createSubtreeShape records into it.
    this.createdChildren = new ArrayList();
    return placeSubtree(root, connector).getSubtreeShape();
  }

  /**
   * Places the subtree of the given node and returns its shape.
   */
  protected abstract RotatedShape placeSubtree(Node node, byte connectorType);

  public void determineChildConnectors(Node root, DataMap connectorMap) {
    for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      connectorMap.setInt(edge.target(), determineChildConnector(edge.target()));
    }
  }

  /**
   * Returns the connector of the given child.
   */
  protected abstract byte determineChildConnector(Node child);

  /**
   * Returns <code>null</code>: no processor is needed.
   */
  public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root) {
    return null;
  }

  /**
   * Orders outgoing edges by the x-coordinate of the target centers in the frame of this placer.
   */
  public Comparator createComparator() {
    // Computed once when the comparator is made; the matrix field is final, so the inverse cannot
    // go stale.
    final Matrix inverse = modificationMatrix.inverse();
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Node n1 = ((Edge) o1).target();
        Node n2 = ((Edge) o2).target();
        // The graph comes from the edge rather than the field, so the comparator does not depend
        // on a placement being in progress.
        LayoutGraph g = (LayoutGraph) ((Edge) o1).getGraph();
        // Only the first row of the inverse is needed, because it yields the frame x of a graph
        // point: for the matrix (0, 1, -1, 0) the inverse is (0, -1, 1, 0), so a center at (3, 5)
        // has frame x -5.
        return Comparators.compare(inverse.m00 * g.getCenterX(n1) + inverse.m01 * g.getCenterY(n1),
            inverse.m00 * g.getCenterX(n2) + inverse.m01 * g.getCenterY(n2));
      }
    };
  }

  /**
   * Returns a new shape of the given node alone.
   */
  protected RotatedShape createRootNodeShape(Node node) {
    return new RotatedShape((GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node), modificationMatrix);
  }

  /**
   * Returns the shape of the placed subtree of the given node.
   */
  protected RotatedShape createSubtreeShape(Node node) {
    RotatedShape shape = new RotatedShape((GenericTreeLayouter.SubtreeShape) subtreeShapeProvider.get(node), modificationMatrix);
    createdChildren.add(shape);
    return shape;
  }

  /**
   * A linear map of the plane, <code>(x, y) -> (m00 x + m01 y, m10 x + m11 y)</code>.
   */
  public static class Matrix {
    /** The identity. */
    public static final Matrix DEFAULT = new Matrix(1, 0, 0, 1);

    final double m00;
    final double m01;
    final double m10;
    final double m11;

    public Matrix(double m00, double m01, double m10, double m11) {
      this.m00 = m00;
      this.m01 = m01;
      this.m10 = m10;
      this.m11 = m11;
    }

    /**
     * Returns the inverse map.
     */
    public Matrix inverse() {
      double det = m00 * m11 - m01 * m10;
      // The 2x2 inverse via the determinant: for (2, 0, 0, 4) the determinant is 8 and the result
      // is (0.5, 0, 0, 0.25); a zero determinant gives infinite or NaN entries, not an exception.
      return new Matrix(m11 / det, -m01 / det, -m10 / det, m00 / det);
    }
  }

  /**
   * A subtree shape seen in the frame of a placer.
   */
  public static class RotatedShape {
    private final GenericTreeLayouter.SubtreeShape shape;
    private final Matrix matrix;
    private final Matrix inverse;

    RotatedShape(GenericTreeLayouter.SubtreeShape shape, Matrix matrix) {
      this.shape = shape;
      this.matrix = matrix;
      this.inverse = matrix.inverse();
    }

    public double getMinX() {
      return extreme(true, false);
    }

    public double getMaxX() {
      return extreme(true, true);
    }

    public double getMinY() {
      return extreme(false, false);
    }

    public double getMaxY() {
      return extreme(false, true);
    }

    public double getCenterX() {
      return (getMinX() + getMaxX()) * 0.5;
    }

    public double getCenterY() {
      return (getMinY() + getMaxY()) * 0.5;
    }

    /** The least or greatest coordinate of the corners of the bounds in this frame. */
    private double extreme(boolean xAxis, boolean max) {
      // A linear map takes the extremes of a rectangle at its corners, so checking the four
      // corners of the graph-frame bounds gives the exact frame bounds of that box.
      double result = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
      for (int i = 0; i < 4; i++) {
        // Bit 0 of i picks min or max x and bit 1 picks min or max y, so i = 0..3 visits all four
        // corners.
        double x = (i & 1) == 0 ? shape.getMinX() : shape.getMaxX();
        double y = (i & 2) == 0 ? shape.getMinY() : shape.getMaxY();
        double v = xAxis ? inverse.m00 * x + inverse.m01 * y : inverse.m10 * x + inverse.m11 * y;
        result = max ? Math.max(result, v) : Math.min(result, v);
      }
      return result;
    }

    /** Moves the shape along the x-axis of this frame. */
    public void moveX(double dx) {
      // A frame step (dx, 0) maps through the first column of the matrix: with (0, 1, -1, 0),
      // moveX(10) moves the shape by (0, -10) in graph coordinates.
      shape.move(matrix.m00 * dx, matrix.m10 * dx);
    }

    /** Moves the shape along the y-axis of this frame. */
    public void moveY(double dy) {
      // The frame y-axis maps through the second column of the matrix.
      shape.move(matrix.m01 * dy, matrix.m11 * dy);
    }

    public void mergeWith(RotatedShape other) {
      // The merge happens in graph coordinates and ignores the matrix of other.
      shape.mergeWith(other.shape);
    }

    public void updateConnectorShape() {
      shape.updateConnectorShape();
    }

    public GenericTreeLayouter.SubtreeShape getSubtreeShape() {
      return shape;
    }
  }
}
