/*
 * Builds a Grouping from three data providers: group flags, node ids and parent entries. A parent
 * entry may be an id looked up through the id provider, or the parent node itself. The test checks
 * the resulting parent, child and group queries, and that the hierarchy is taken from the
 * providers when the Grouping is constructed.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;

public class GroupingTest {

  @Test
  public void testHierarchyFromIdsOrNodes() {
    LayoutGraph g = new LayoutGraph();
    Node group = g.createNode();
    Node inner = g.createNode();
    Node leaf = g.createNode();
    Node top = g.createNode();
    NodeMap isGroup = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    isGroup.setBool(group, true);
    isGroup.setBool(inner, true);
    ids.set(group, "g");
    ids.set(inner, "i");
    parents.set(inner, "g");
    // a parent may also be given as the node itself
    parents.set(leaf, inner);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    // Group flags alone do not make the graph grouped; isGrouped answers true only once the parent
    // provider is added.
    assertFalse(Grouping.isGrouped(g));
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    assertTrue(Grouping.isGrouped(g));

    Grouping grouping = new Grouping(g);
    assertTrue(grouping.isGroupNode(inner));
    assertFalse(grouping.isGroupNode(leaf));
    assertSame(inner, grouping.getParent(leaf));
    // The parent entry "g" is resolved through the id provider to the node group.
    assertSame(group, grouping.getParent(inner));
    // walking up ends at the root, which is the parent of the top level
    assertNull(grouping.getRoot());
    assertSame(grouping.getRoot(), grouping.getParent(group));
    // top has no parent entry, so it hangs under the root just like group.
    assertSame(grouping.getRoot(), grouping.getParent(top));
    // Only inner names group as its parent; leaf is a child of inner, not of group.
    assertEquals(1, grouping.getChildren(group).size());
    assertEquals(0, grouping.getChildren(leaf).size());

    // read at construction: a grouping made without providers has no groups and no parents
    g.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    g.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    assertTrue(grouping.isGroupNode(inner));
    grouping = new Grouping(g);
    assertFalse(grouping.isGroupNode(inner));
    assertNull(grouping.getParent(leaf));
  }
}
