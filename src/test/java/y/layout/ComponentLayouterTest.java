/*
 * Checks that the component stage lays out each connected component on its own and then moves the
 * pieces apart. The stub core draws every component as a row from (3, 3), so only the stage's
 * shifts can separate them.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

public class ComponentLayouterTest {

  @Test
  public void laysOutComponentsOneByOneAndPlacesThemApartOnTheGrid() {
    LayoutGraph g = new LayoutGraph();
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[3], n[2]);
    // Gets one entry per core call, in call order.
    final ArrayList counts = new ArrayList();
    ComponentLayouter cl = new ComponentLayouter();
    // With spacing 7, every shift the stage applies must be a multiple of 7 on both axes.
    cl.setGridSpacing(7);
    cl.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        // every component is drawn at the same place, a row of 30x30 nodes from (3, 3)
        counts.add(new Integer(graph.nodeCount()));
        int k = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), k++) {
          graph.setLocation(nc.node(), 3 + 40 * k, 3);
        }
      }
    });
    cl.doLayout(g);

    // The edges 0-1 and 3-2 make two components of two nodes, and n[4] is left on its own.
    assertEquals("[2, 2, 1]", counts.toString());
    Node[][] components = {{n[0], n[1]}, {n[2], n[3]}, {n[4]}};
    Rectangle2D[] boxes = new Rectangle2D[3];
    for (int i = 0; i < 3; i++) {
      NodeList nl = new NodeList();
      nl.addAll(Arrays.asList(components[i]));
      boxes[i] = LayoutTool.getBoundingBox(g, nl.nodes());
      // moved by a multiple of the grid, the shape kept
      assertEquals(0, Math.IEEEremainder(boxes[i].getX() - 3, 7), 1e-9);
      assertEquals(0, Math.IEEEremainder(boxes[i].getY() - 3, 7), 1e-9);
      // The last node of a row sits at x = 3 + 40(k - 1) and is 30 wide, so the box is 40k - 10
      // wide: 70 for two nodes, 30 for the lone one.
      assertEquals(components[i].length * 40 - 10, boxes[i].getWidth(), 1e-9);
    }
    for (int i = 0; i < 3; i++) {
      for (int j = i + 1; j < 3; j++) {
        // Rectangle2D.intersects looks at interiors, so boxes that only touch still pass.
        assertFalse(boxes[i].intersects(boxes[j]));
      }
    }
  }
}
