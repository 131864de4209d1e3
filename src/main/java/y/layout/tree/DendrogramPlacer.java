package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.BorderLine;
import y.layout.LayoutGraph;

/**
 * Places the children of a subtree next to each other with their tops aligned and the root
 * centered above them; the edges to the children are routed orthogonally via a common horizontal segment.
 */
public class DendrogramPlacer implements FromSketchNodePlacer {
  private double minimumSubtreeDistance;
  private double minimumRootDistance;

  /**
   * Creates a new instance of this class.
   */
  public DendrogramPlacer() {
    // Both distances default to 30.
    this.minimumSubtreeDistance = 30.0d;
    this.minimumRootDistance = 30.0d;
  }

  /**
   * Gets the minimum vertical distance between the root and its children.
   * @see #setMinimumRootDistance(double)
   */
  public double getMinimumRootDistance() {
    return minimumRootDistance;
  }

  /**
   * Sets the minimum root distance value.
   * This denotes the minimum vertical distance between a subtree's root node and
   * its children.
   * @param minimumRootDistance the new root distance value
   */
  public void setMinimumRootDistance(double minimumRootDistance) {
    this.minimumRootDistance = minimumRootDistance;
  }

  /**
   * Gets the minimum distance between subtrees.
   * @see #setMinimumSubtreeDistance(double) 
   */ 
  public double getMinimumSubtreeDistance() {
    return minimumSubtreeDistance;
  }

  /**
   * Sets the minimum subtree distance value.
   * This denotes the minimum distance subtrees need to have between each other.
   * @param minimumSubtreeDistance the new subtree distance value.
   */
  public void setMinimumSubtreeDistance(double minimumSubtreeDistance) {
    this.minimumSubtreeDistance = minimumSubtreeDistance;
  }

  // interface NodePlacer

  public void determineChildConnectors(Node rootNode, DataMap connectorTypeDP) {
    for (Edge edge = rootNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      // Every child gets the same connector value, 0.
      connectorTypeDP.setInt(edge.target(), 0);
    }
  }

  public Comparator createComparator() {
    return new XCoordComparator();
  }

  public GenericTreeLayouter.SubtreeShape placeSubtree(
          DataProvider rootShapeDP,
          DataProvider subtreeShapeDP,
          LayoutGraph graph,
          Node rootNode,
          byte incomingConnectors) {

    GenericTreeLayouter.SubtreeShape result = (GenericTreeLayouter.SubtreeShape) rootShapeDP.get(rootNode);

    // A leaf returns its root shape unchanged.
    if (rootNode.outDegree() == 0) {
      return result;
    }
    // minLine is never changed, so every child is moved by its own distance to the same line,
    // which gives all children a common top.
    BorderLine minLine = new BorderLine(0);
    BorderLine maxLine = new BorderLine(0);

    double dist = minimumSubtreeDistance;

    // Replaced by the topmost child y; at least one child exists here.
    double leafLevel = Double.MAX_VALUE;

    for (Edge outEdge = rootNode.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
      Node target = outEdge.target();

      // clear bend points
      graph.setPoints(outEdge, new YList());

      GenericTreeLayouter.SubtreeShape childShape = (GenericTreeLayouter.SubtreeShape) subtreeShapeDP.get(target);
      double distUp = childShape.getBorderLine(2).getDistanceTo(minLine);

      childShape.move(0, distUp);
      // Shifts the child left until it is dist away from the children already placed. Taking the
      // minimum with the connector term also keeps its connector at least dist right of the
      // previous connectors.
      double distLeft = Math.min(maxLine.getDistanceTo(childShape.getBorderLine(3)),
                                 childShape.getConnectorX() - maxLine.getMaxValue()) - dist;
      childShape.move(-distLeft, 0);

      maxLine.mergeWithMax(childShape.getBorderLine(1));
      // Folds this child's connector x into maxLine for the connector test of the next child.
      maxLine.mergeWithMax(new BorderLine(-Double.MAX_VALUE, 20, childShape.getConnectorX()));

      leafLevel = Math.min(leafLevel, childShape.getMinY());
    }


    double childW = maxLine.getMaxValue();

    // Children span from dist to childW. Example: dist 30 and childW 230 put the center at 130.
    double centerChildren = (childW + dist) * 0.5d;
    double centerRoot = graph.getCenterX(rootNode);
    double shift = centerChildren - centerRoot;

    //center the root above the children, keeping the minimum root distance
    double rootMaxY = result.getMaxY();
    // Moves the root bottom to minimumRootDistance above the topmost child. Example: leafLevel
    // 200, maxY 50 and distance 30 give a shift of 120 and a bottom at 170.
    result.move(shift, (leafLevel - rootMaxY - minimumRootDistance));

    //now route the edges to the children via a common y-coordinate
    double childrenY = leafLevel - (minimumRootDistance * 0.5);
    for (Edge edge = rootNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      Node target = edge.target();

      GenericTreeLayouter.SubtreeShape childShape = (GenericTreeLayouter.SubtreeShape) subtreeShapeDP.get(target);

      //first correct child's shape...
      childShape.addLineSegment(childShape.getConnectorX(), childShape.getConnectorY(), childShape.getConnectorX(), childrenY);
      // The bends at (connector x, childrenY) and (root source x, childrenY) give each edge a
      // vertical leg from the child and a leg along the shared y.
      childShape.addTargetPoint(childShape.getConnectorX(), childrenY);

      childShape.addLineSegment(childShape.getConnectorX(), childShape.getConnectorY(),
                                   graph.getSourcePointAbs(edge).x, childrenY);
      childShape.addTargetPoint(graph.getSourcePointAbs(edge).x, childrenY);
      //then check for target points of this edge
      childShape.appendTargetPoints(graph.getEdgeLayout(edge));

      //then mergeWith...
      result.mergeWith(childShape);
    }

    // Only a subtree root with a parent gets incoming connector points; values other than 1, 2 and
    // 3 add nothing.
    if (rootNode.inDegree() > 0) {
      switch (incomingConnectors) {
        case 1: {
          result.addTargetPoint(result.getConnectorX(), (result.getMinY() - getMinimumSubtreeDistance()));
          result.addTargetPoint(result.getMaxX(), result.getConnectorY());
          result.updateConnectorShape();
          break;
        }
        case 3: {
          result.addTargetPoint(result.getConnectorX(), (result.getMinY() - getMinimumSubtreeDistance()));
          result.addTargetPoint(result.getMinX(), result.getConnectorY());
          result.updateConnectorShape();
          break;
        }
        case 2: {
          result.addTargetPoint(result.getConnectorX(), (result.getMinY() - getMinimumSubtreeDistance()));
          result.addTargetPoint((result.getMinX() - getMinimumSubtreeDistance()), result.getConnectorY());
          result.addTargetPoint(result.getConnectorX(), result.getMaxY());

          result.updateConnectorShape();
          break;
        }
        default:
          break;
      }
    }

    return result;
  }

  public Processor createProcessor(final GenericTreeLayouter layouter, final LayoutGraph graph, Node rootNode) {
    // This placer supplies no processor.
    return null;
  }

  public Comparator createFromSketchComparator() {
    // From-sketch ordering uses the same x-coordinate comparator.
    return createComparator();
  }
}
