/*
 * Checks the stage that turns a graph's labels into label data for its core and then writes
 * changes back. Data is registered under a key only when that kind of label is enabled. Changes
 * reach edge labels only when write-back is on, and both keys are gone after the run.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;

public class LabelLayoutTranslatorTest {

  @Test
  public void handsLabelDataToTheCoreAndWritesEdgeLabelsBack() {
    final LayoutGraph g = new LayoutGraph();
    final Node a = g.createNode();
    Node b = g.createNode();
    g.setLocation(b, 200, 0);
    final Edge e = g.createEdge(a, b);
    g.addLabel(a, new FreeNodeLabelModel(), new YPoint(5, 0), 20, 10);
    EdgeLabelLayout label = g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 10);
    label.getPreferredPlacementDescriptor().setPlaceAlongEdge((byte) 2);

    final Object[] seen = new Object[4];
    LabelLayoutTranslator llt = new LabelLayoutTranslator();
    llt.setTranslateNodeLabelsEnabled(true);
    llt.setTranslateEdgeLabelsEnabled(true);
    llt.setWriteBackEdgeLabelsEnabled(true);
    llt.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        DataProvider edgeData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        LabelLayoutData[] data = (LabelLayoutData[]) edgeData.get(e);
        // Fetched a second time to show the provider returns the same array on each call, so
        // setLocation below changes data the stage still holds, and the assertions below show that
        // this change is written back.
        seen[0] = edgeData.get(e);
        seen[1] = data;
        // With the along-edge value 2, the descriptor seen in the data reports isAtTarget; string
        // concatenation prints the width 40 as 40.0.
        seen[2] = data[0].getPreferredPlacementDescriptor().isAtTarget() + " " + data[0].getWidth();
        seen[3] = ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY)
            .get(a))[0].getBounds().getBoundingBox();
        data[0].setLocation(100, 40);
      }
    });
    llt.doLayout(g);

    assertSame(seen[0], seen[1]);
    assertEquals("true 40.0", seen[2]);
    // node label data is relative to the node's centre
    YRectangle nodeBox = (YRectangle) seen[3];
    // The label's centre lies (5, 0) from a's centre and the label is 20 by 10, so its box starts
    // at (5 - 10, 0 - 5).
    assertEquals(-5, nodeBox.x, 1e-9);
    assertEquals(-5, nodeBox.y, 1e-9);
    YRectangle box = label.getBox();
    assertEquals(100, box.x, 1e-9);
    assertEquals(40, box.y, 1e-9);
    // the written label follows the edge's model: it moves with the source node
    g.setLocation(a, 10, 0);
    // a's centre moves from x = 15 to x = 25, and the label's box moves from x = 100 to x = 110.
    assertEquals(110, label.getBox().x, 1e-9);
    assertNull(g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY));
    assertNull(g.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY));
  }

  @Test
  public void registersOnlyEnabledKeysAndWritesBackOnlyWhenAsked() {
    final LayoutGraph g = new LayoutGraph();
    Node a = g.createNode();
    final Edge e = g.createEdge(a, g.createNode());
    EdgeLabelLayout label = g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 10);
    final Object[] seen = new Object[1];
    LabelLayoutTranslator llt = new LabelLayoutTranslator();
    llt.setTranslateEdgeLabelsEnabled(true);
    llt.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        // Node labels are not enabled, so nothing is registered under the node key.
        seen[0] = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
        ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(e))[0]
            .setLocation(100, 40);
      }
    });
    YRectangle before = label.getBox();
    llt.doLayout(g);
    assertNull(seen[0]);
    // Write-back is off, so the core's move of the edge label data never reaches the label.
    assertEquals(before.x, label.getBox().x, 1e-9);
  }
}
