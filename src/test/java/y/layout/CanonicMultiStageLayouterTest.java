/*
 * Runs a CanonicMultiStageLayouter whose core only records the graph it receives. This shows which
 * stages wrap the core: group hiding, splitting into components, self-loop and parallel edge
 * handling, orientation, and label translation. Each core call appends the node and edge counts,
 * plus the orientation and "labels" when those data providers are present. Edge geometry set by
 * the stages is checked after the run.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

public class CanonicMultiStageLayouterTest {

  /**
   * One entry per core run, in order, filled by the layouter from recordingLayouter.
   */
  private final ArrayList calls = new ArrayList();

  private CanonicMultiStageLayouter recordingLayouter() {
    return new CanonicMultiStageLayouter() {
      protected void doLayoutCore(LayoutGraph graph) {
        DataProvider o = graph.getDataProvider(OrientationLayouter.ORIENTATION_DPKEY);
        calls.add(graph.nodeCount() + "/" + graph.edgeCount()
            + (o != null ? " o" + o.getInt(graph) : "")
            + (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null ? " labels" : ""));
      }
      protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
      }
    };
  }

  @Test
  public void runsTheCoreInsideTheEnabledStages() {
    LayoutGraph g = new LayoutGraph();
    Node x = g.createNode();
    Node y = g.createNode();
    g.setLocation(y, 100, 0);
    Edge p1 = g.createEdge(x, y);
    Edge p2 = g.createEdge(x, y);
    Edge loop1 = g.createEdge(x, x);
    Edge loop2 = g.createEdge(x, x);
    Node group = g.createNode();
    Node child = g.createNode();
    NodeMap isGroup = Maps.createHashedNodeMap();
    // group is marked as a group node and child gets group as its parent through the two data
    // providers.
    isGroup.setBool(group, true);
    NodeMap parent = Maps.createHashedNodeMap();
    parent.set(child, group);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);

    CanonicMultiStageLayouter cmsl = recordingLayouter();
    assertTrue(cmsl.getGroupNodeHider() instanceof GroupNodeHider);
    // The orientation value 1 shows up in the calls as o1.
    cmsl.setOrientationLayouter(new OrientationLayouter((byte) 1));
    ((LabelLayoutTranslator) cmsl.getLabelLayouter()).setTranslateEdgeLabelsEnabled(true);
    cmsl.setLabelLayouterEnabled(true);
    cmsl.doLayout(g);

    // the group is hidden, each component runs alone, loops and the parallel edge are hidden
    assertEquals("[2/1 o1 labels, 1/0 o1 labels]", calls.toString());
    // All four edges are back in the graph after the run.
    assertEquals(4, g.edgeCount());
    // the loops go around the node's upper-right corner, the second one farther out
    assertEquals(3, g.getEdgeLayout(loop1).pointCount());
    // The loop's first point lies 10 above the node's top, and the second loop's lies 20 above.
    assertEquals(-10, g.getEdgeLayout(loop1).getPoint(0).y - g.getNodeLayout(x).getY(), 1e-9);
    assertEquals(-20, g.getEdgeLayout(loop2).getPoint(0).y - g.getNodeLayout(x).getY(), 1e-9);
    // the parallel edges run side by side
    assertEquals(g.getSourcePointRel(p1).y + 10, g.getSourcePointRel(p2).y, 1e-9);
  }

  @Test
  public void enableOnlyCoreKeepsTheParallelEdgeStageAtHand() {
    LayoutGraph g = new LayoutGraph();
    Node x = g.createNode();
    Edge loop = g.createEdge(x, x);
    Node z = g.createNode();
    g.createEdge(x, z);
    g.createEdge(x, z);
    g.createNode();
    CanonicMultiStageLayouter cmsl = recordingLayouter();
    cmsl.enableOnlyCore();
    // With only the core enabled, the core sees all 3 nodes and all 3 edges, including the loop
    // and both parallel edges.
    cmsl.doLayout(g);
    cmsl.setParallelEdgeLayouterEnabled(true);
    ((ParallelEdgeLayouter) cmsl.getParallelEdgeLayouter()).setLineDistance(5);
    // Enabling the parallel edge stage hides one of the two parallel edges from the core, giving
    // 3/2.
    cmsl.doLayout(g);
    assertEquals("[3/3, 3/2]", calls.toString());
    // No self-loop stage ran in either pass, so the loop keeps no bends.
    assertEquals(0, g.getEdgeLayout(loop).pointCount());
  }
}
