/*
 * Finds the connected components, lays out each alone with the core layouter while the others are
 * hidden, then shifts whole components into rows, left to right and top to bottom, in component
 * order. Row width comes from the total area of the boxes, aiming at a roughly square arrangement.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Lays out the connected components of a graph one by one with the core layouter and then
 * arranges them in rows, apart from each other and without overlap. With a grid spacing, the
 * components are moved by multiples of it only.
 */
public class ComponentLayouter extends AbstractLayoutStage {

  private double gridSpacing;
  private double componentSpacing = 20;

  public ComponentLayouter() {
  }

  /**
   * Sets the grid the moves of the components snap to; 0 (the default) means no grid.
   */
  public void setGridSpacing(double gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    NodeList[] components = findComponents(graph);
    // An empty graph or a single component needs no arranging, so the core sees the whole graph
    // once.
    if (components.length < 2) {
      doLayoutCore(graph);
      return;
    }
    Rectangle2D[] boxes = new Rectangle2D[components.length];
    double area = 0;
    double widest = 0;
    for (int i = 0; i < components.length; i++) {
      // Hiding every other component lets the core lay out this one alone; unhideAll restores the
      // graph before its bounds are taken.
      GraphHider hider = new GraphHider(graph);
      for (int j = 0; j < components.length; j++) {
        if (j != i) {
          hider.hide(components[j]);
        }
      }
      doLayoutCore(graph);
      hider.unhideAll();
      boxes[i] = bounds(graph, components[i]);
      area += (boxes[i].getWidth() + componentSpacing) * (boxes[i].getHeight() + componentSpacing);
      widest = Math.max(widest, boxes[i].getWidth());
    }
    // rows about as wide as the arrangement is high
    double rowWidth = Math.max(widest, Math.sqrt(area));
    double x0 = boxes[0].getX();
    double x = x0;
    double y = boxes[0].getY();
    double rowBottom = y;
    for (int i = 0; i < components.length; i++) {
      Rectangle2D box = boxes[i];
      // A new row starts when the box would pass the row width, but never for the first box in a
      // row. Example: four 80 by 80 boxes with spacing 20 give area 40000 and row width 200; the
      // second box ends at x0 + 180 and fits, the third would end at x0 + 280 and starts a new
      // row, giving two rows of two.
      if (x > x0 && x + box.getWidth() > x0 + rowWidth) {
        x = x0;
        y = rowBottom + componentSpacing;
      }
      double dx = snap(x - box.getX());
      double dy = snap(y - box.getY());
      LayoutTool.moveSubgraph(graph, components[i].nodes(), dx, dy);
      // Taken from the moved box, so a move enlarged by snapping still leaves the spacing to the
      // next box.
      x = box.getMaxX() + dx + componentSpacing;
      rowBottom = Math.max(rowBottom, box.getMaxY() + dy);
    }
  }

  /**
   * Rounds a move up to the next multiple of the grid spacing.
   */
  private double snap(double d) {
    // Math.ceil rounds toward positive, so with spacing 10 a move of 23 becomes 30 and one of -23
    // becomes -20; a component never lands left of or above its slot.
    return gridSpacing > 0 ? Math.ceil(d / gridSpacing) * gridSpacing : d;
  }

  private static Rectangle2D bounds(LayoutGraph graph, NodeList nodes) {
    EdgeList edges = new EdgeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        // Out-edges of the component's nodes cover each edge within the component once.
        edges.add(ec.edge());
      }
    }
    return LayoutTool.getBoundingBox(graph, nodes.nodes(), edges.edges(), true);
  }

  /**
   * Returns the connected components, ordered by their first node.
   */
  private static NodeList[] findComponents(LayoutGraph graph) {
    NodeMap seen = Maps.createHashedNodeMap();
    ArrayList result = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (seen.getBool(nc.node())) {
        continue;
      }
      ArrayList queue = new ArrayList();
      queue.add(nc.node());
      seen.setBool(nc.node(), true);
      // The list doubles as a breadth-first queue: k walks it while new neighbours are appended.
      for (int k = 0; k < queue.size(); k++) {
        for (NodeCursor nb = ((Node) queue.get(k)).neighbors(); nb.ok(); nb.next()) {
          if (!seen.getBool(nb.node())) {
            seen.setBool(nb.node(), true);
            queue.add(nb.node());
          }
        }
      }
      NodeList component = new NodeList();
      component.addAll(queue);
      result.add(component);
    }
    return (NodeList[]) result.toArray(new NodeList[result.size()]);
  }
}
