/*
 * Checks that GroupNodeHider takes group nodes and their edges out of the graph before the core
 * layouter runs, and puts them back afterwards. The anonymous core records the node and edge
 * counts it sees, so each of the two runs can be compared.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.Maps;

public class GroupNodeHiderTest {

  @Test
  public void hidesGroupNodesWhileTheCoreRunsAndBringsThemBack() {
    LayoutGraph g = new LayoutGraph();
    Node group = g.createNode();
    Node empty = g.createNode();
    Node child1 = g.createNode();
    Node child2 = g.createNode();
    // While the group is hidden this edge goes with it, so the core sees only child1 -> child2.
    g.createEdge(child1, group);
    g.createEdge(child1, child2);
    NodeMap isGroup = Maps.createHashedNodeMap();
    isGroup.setBool(group, true);
    isGroup.setBool(empty, true);
    NodeMap parent = Maps.createHashedNodeMap();
    parent.set(child1, group);
    parent.set(child2, group);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);

    final ArrayList seen = new ArrayList();
    Layouter core = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        seen.add(graph.nodeCount() + "/" + graph.edgeCount());
      }
    };
    GroupNodeHider hider = new GroupNodeHider();
    hider.setCoreLayouter(core);
    hider.doLayout(g);
    // From now on a group without children is passed to the core; only the group that has children
    // is hidden.
    hider.setHidingEmptyGroupNodes(false);
    hider.doLayout(g);

    // first both groups are hidden, then the empty one stays as an ordinary node
    assertEquals("[2/1, 3/1]", seen.toString());
    // After each run all four nodes and both edges are back, including the edge into the group.
    assertEquals(4, g.nodeCount());
    assertEquals(2, g.edgeCount());
    assertEquals(1, group.inDegree());
  }
}
