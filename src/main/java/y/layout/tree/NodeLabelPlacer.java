package y.layout.tree;

import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.EdgeLabelOrientationSupport;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PreferredPlacementDescriptor;

/**
 *	This class handles placement of node and edge labels 
 */
class NodeLabelPlacer {
  /**
   * Side codes 0 to 3 are the four compass sides. SIDE_NONE means a label has no preferred side,
   * so it is centred on the connector line.
   */
  private static final int SIDE_NORTH = 0;
  private static final int SIDE_EAST = 1;
  private static final int SIDE_SOUTH = 2;
  private static final int SIDE_WEST = 3;
  private static final int SIDE_NONE = 4;

  private Node node;
  private LayoutGraph graph;
  
  /**
   * Creates a new instance of NodeLabelPlacer
   */
  NodeLabelPlacer(final Node node, final LayoutGraph graph) {
    this.node = node;
    this.graph = graph;
  }
  
  /**
   * Stacks the labels of the node's first in-edge outward from the shape's connector, starting at
   * the connector, with gap spacing. The line segment is extended to match. A negative side means
   * the side is taken from the edge's target port constraint.
   */
  void placeEdgeLabels(
      final GenericTreeLayouter.SubtreeShape s,
      byte side,
      final double spacing,
      final EdgeLabelOrientationSupport elos) {
    final Edge edge = node.firstInEdge();
    if(edge == null) {
      return;
    }
    
    final DataProvider provider = 
        graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if(provider == null) {
      return;
    }
    final LabelLayoutData[] labelData = (LabelLayoutData[]) provider.get(edge);
    if (labelData == null) {
      return;
    }
    if (labelData.length == 0) {
      return;
    }
    // A single label of zero width takes no room, so nothing is placed.
    if(labelData.length == 1 && labelData[0].getWidth() == 0) {
      return;
    }
    
    if(side < 0) {
      PortConstraint pc = PortConstraint.getTPC(graph, edge);
      
      // With no constraint, ANY_SIDE falls through to the default branch, so the labels go north.
      if (pc == null) {
        pc = PortConstraint.create(PortConstraint.ANY_SIDE);
      }
      switch (pc.getSide()) {
        case PortConstraint.EAST :
          side = SIDE_EAST;
          break;
        case PortConstraint.SOUTH :
          side = SIDE_SOUTH;
          break;
        case PortConstraint.WEST :
          side = SIDE_WEST;
          break;
        case PortConstraint.NORTH :
        default :
          side = SIDE_NORTH;
          break;
      }
    }
    
    
    double x = s.getConnectorX();
    double y = s.getConnectorY();
    
    final double startX = x;
    final double startY = y;
    
    final NodeLayout info = graph.getNodeLayout(node);
    
    // This direction drives both preProcessLabel and the preferred-side lookup, so both see the
    // same edge flow.
    final Direction dir = getEdgeDirection(edge, side);
    
    //create the list that holds the labels for this edge 
    final YList sortList = new YList();
    for (int i = 0; i < labelData.length; i++) {
      elos.preProcessLabel(graph, labelData[i], dir);
      sortList.add(new LabelSortKey(labelData[i], i));
    }
    // After sorting, at-target labels come first, then centre labels, then all others.
    sortList.sort();
    
    final Iterator it = sortList.iterator();
    
    //place labels one by one
    while(it.hasNext()) {
      //get the next label
      final LabelSortKey lsk = (LabelSortKey) it.next();
      final LabelLayoutData l = lsk.labelData;
      
      //determine if it's the target label or not
      final boolean isTargetLabel = !it.hasNext();
      
      //get the rest of the label geometry
      final double w = l.getWidth();
      final double h = l.getHeight();
      
      final PreferredPlacementDescriptor ppd = 
          l.getPreferredPlacementDescriptor();
      
      //get ambitions of this label
      final double dist = Math.max(0, ppd.getDistanceToEdge());
      final int preferredSide = getPlacementSide(l, dir);
      
      //depending on the side and/or direction, we calculate the 
      //default position of this label
      final double labelX;
      final double labelY;
      switch(side) {
        case(SIDE_NORTH) :
          //put the label above the shape, beside the connector
          labelY = s.getMinY() - h - spacing;
          // Worked example with x = 100, w = 20, dist = 5: a west label starts at 75, a south
          // label at 105, and any other at 90 (centred).
          labelX = (preferredSide == SIDE_WEST) ? x - w - dist : 
            (preferredSide == SIDE_SOUTH) ? x + dist : x - w * 0.5;
          
          //set the new target position for the line segments
          y = s.getMinY() - h - spacing;
          s.addTargetPoint(x, y);
          break;
        case(SIDE_EAST) :
          //put the label right of the shape, beside the connector
          labelX = s.getMaxX() + spacing;
          labelY = (preferredSide == SIDE_NORTH) ? y - h - dist : 
            (preferredSide == SIDE_EAST) ? y + dist : y - h * 0.5;
  
          //set the new target position for the line segments
          x = s.getMaxX() + w + spacing;
          s.addTargetPoint(x, y);
          break;
        case(SIDE_SOUTH) :
          //put the label below the shape, beside the connector
          labelY = s.getMaxY() + spacing;
          labelX = (preferredSide == SIDE_SOUTH) ? x + dist : 
            (preferredSide == SIDE_WEST) ? x - w - dist : x - w * 0.5;
  
          //set the new target position for the line segments
          y = s.getMaxY() + h + spacing;
          s.addTargetPoint(x, y);
          break;
        case(SIDE_WEST) :
          //put the label left of the shape, beside the connector
          labelX = s.getMinX() - w - spacing;
          labelY = (preferredSide == SIDE_EAST) ? y + dist : 
            (preferredSide == SIDE_NORTH) ? y - h - dist : y - h * 0.5;
  
          //set the new target position for the line segments
          x = s.getMinX() - w - spacing;
          s.addTargetPoint(x, y);
          break;
        default : 
          throw new IllegalStateException("Should not reach");
      }
      
      //determine relative position
      l.setLocation(labelX - info.getX(), labelY - info.getY());

      //add this label to the shape
      final OrientedRectangle b = new OrientedRectangle(l.getBounds());
      // The bounds are moved back to absolute coordinates before they are added to the shape.
      b.moveBy(info.getX(), info.getY());
      s.addOrientedBounds(b);
      
      // A copy of the last label's bounds, moved spacing further out, reserves a gap past the
      // final label. The line end point moves by the same offset.
      if(isTargetLabel) {
        //determine the position from which the next label
        //line segment should be drawn in the correct direction
        double dx = 0;
        double dy = 0;
        switch(side) {
          case SIDE_NORTH :
            dy = -spacing;
            break;
          case SIDE_EAST :
            dx = spacing;
            break;
          case SIDE_SOUTH :
            dy = spacing;
            break;
          case SIDE_WEST :
            dx = -spacing;
            break;
          default :
            break;
        }

        //move the new label bounds to the next position
        b.moveBy(dx, dy);

        //add the new label bounds to the shape
        s.addOrientedBounds(b);
        
        //update the target port position
        x += dx;
        y += dy;
      }
    }
    
    //finally, add a line segment from the port to the first label
    s.addLineSegment(startX, startY, x, y);
  }

  /**
   * Any non-null value in the reversed-edges map counts as reversed. A non-reversed edge flows
   * against its side, for example north gives DOWN. SIDE_NONE or any other code throws.
   */
  private Direction getEdgeDirection(final Edge edge, final byte side) {
    //check whether reversed
    final Object rev =
        ((EdgeMap) graph.getDataProvider(GenericTreeLayouter.REVERSED_EDGES_DPKEY)).get(edge);
    
    switch(side) {
      case(SIDE_NORTH) :
        return (rev != null) ? Direction.UP : Direction.DOWN; 
      case(SIDE_EAST) :
        return (rev != null) ? Direction.RIGHT : Direction.LEFT; 
      case(SIDE_SOUTH) :
        return (rev != null) ? Direction.DOWN : Direction.UP; 
      case(SIDE_WEST) :
        return (rev != null) ? Direction.LEFT : Direction.RIGHT; 
      default :
        throw new IllegalStateException("Unknown node placer direction " + side);
    }
  }
  
  /**
   * Maps a label's preferred placement to a side code for the given flow direction. On-edge
   * labels, and combinations that match no rule, give SIDE_NONE.
   */
  private int getPlacementSide(final LabelLayoutData l, final Direction dir) {
    final PreferredPlacementDescriptor ppd = 
        l.getPreferredPlacementDescriptor();

    if(ppd.isOnEdge()) {
      return SIDE_NONE;
    }

    boolean horizontal = 
      dir == Direction.LEFT || dir == Direction.RIGHT;
    boolean vertical = 
      dir == Direction.UP || dir == Direction.DOWN;
    
    if(
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.UP && ppd.isLeftOfEdge()) ||
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.DOWN && ppd.isRightOfEdge()) ||
        (ppd.isSideAbsoluteWithLeftInNorth() && vertical && ppd.isLeftOfEdge()) ||
        (ppd.isSideAbsoluteWithRightInNorth() && vertical && ppd.isLeftOfEdge())
        ) {
      return SIDE_WEST;
    } else if(
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.UP && ppd.isRightOfEdge()) ||
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.DOWN && ppd.isLeftOfEdge()) ||
        (ppd.isSideAbsoluteWithLeftInNorth() && vertical && ppd.isRightOfEdge()) ||
        (ppd.isSideAbsoluteWithRightInNorth() && vertical && ppd.isRightOfEdge())
        ) {
      return SIDE_SOUTH;
    } else if(
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.LEFT && ppd.isRightOfEdge()) ||
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.RIGHT && ppd.isLeftOfEdge()) ||
        (ppd.isSideAbsoluteWithLeftInNorth() && horizontal && ppd.isLeftOfEdge()) ||
        (ppd.isSideAbsoluteWithRightInNorth() && horizontal && ppd.isRightOfEdge())
        ) {
      return SIDE_NORTH;
    } else if(
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.LEFT && ppd.isLeftOfEdge()) ||
        (ppd.isSideRelativeToEdgeFlow() && dir == Direction.RIGHT && ppd.isRightOfEdge()) ||
        (ppd.isSideAbsoluteWithLeftInNorth() && horizontal && ppd.isRightOfEdge()) ||
        (ppd.isSideAbsoluteWithRightInNorth() && horizontal && ppd.isLeftOfEdge())
        ) {
      return SIDE_EAST;
    } 
    
    return SIDE_NONE;
  }

  /**
   * The sort key for sorting the labels for the current edge according
   * to their position at the edge. This sorted order will then be adapted for
   * the label positions. 
   */
  private static final class LabelSortKey implements Comparable {
    LabelLayoutData labelData;
    /**
     * Holds the label's original position. compareTo does not use it.
     */
    int index;
    
    private LabelSortKey(final LabelLayoutData ld, final int index) {
      this.labelData = ld;
      this.index = index;
    }
    
    public int compareTo(final Object arg) {
      final LabelSortKey that = (LabelSortKey)arg;
      
      final PreferredPlacementDescriptor ppd0 =
        this.labelData.getPreferredPlacementDescriptor();
      final PreferredPlacementDescriptor ppd1 =
        that.labelData.getPreferredPlacementDescriptor();
      
      // Rank is -1 for at-target, 0 for at-centre and 1 otherwise, so the difference always lies
      // between -2 and 2.
      final int p0 = (ppd0.isAtTarget()) ? -1 : ((ppd0.isAtCenter()) ? 0 : 1);
      final int p1 = (ppd1.isAtTarget()) ? -1 : ((ppd1.isAtCenter()) ? 0 : 1);
      
      return p0 - p1;
    }
  }
  

  /**
   * Adds the bounds of the node's labels, which are relative to the
   * node's center, to the given shape.
   */
  void placeNodeLabels(final GenericTreeLayouter.SubtreeShape s) {
    final NodeLayout info = graph.getNodeLayout(node);

    final DataProvider provider = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if(provider == null) {
      return;
    }
    final LabelLayoutData[] labelData = (LabelLayoutData[]) provider.get(node);
    if(labelData == null) {
      return;
    }
  
    // Centre of the node. Node label bounds are relative to this point.
    double px = info.getX() + info.getWidth() / 2;
    double py = info.getY() + info.getHeight() / 2;
    
    for (int i = 0; i < labelData.length; i++) {
        // The axis-aligned box around a possibly rotated label is what gets added.
        YRectangle bounds = labelData[i].getBounds().getBoundingBox();
      s.addBoundsToShape(
          bounds.x + px,
          bounds.y + py,
          bounds.width,
          bounds.height
      );
    }
  }
}
