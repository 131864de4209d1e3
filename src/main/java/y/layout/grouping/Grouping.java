/*
 * Builds a parent map and a child-list map once, from the graph's group, id and parent-id
 * providers. Parent ids are resolved through an id-to-node map, with a fallback for a parent given
 * directly as a node of the same graph. Group status is asked from the group provider on each
 * call. Nodes without a resolved parent answer null, the virtual root. After dispose every node
 * reads as a childless, top-level, non-group node.
 */
package y.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * The node hierarchy of a graph, read from the providers under {@link GroupingKeys} when the
 * instance is made. Top-level nodes have the virtual root, null, as parent.
 */
public class Grouping {

  private DataProvider groupDP;
  private Map parents = new HashMap();
  private Map children = new HashMap();

  /**
   * Reads the hierarchy of the given graph. Without the providers no node is a group and every
   * node is at the top level.
   */
  public Grouping(LayoutGraph graph) {
    groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider idDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    // Without a parent provider both maps stay empty, so every node is top level, yet isGroupNode
    // still answers from the group provider.
    if (parentDP == null) {
      return;
    }
    Map idToNode = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Object id = idDP == null ? null : idDP.get(n);
      // A node without an id is keyed by itself, which lets a parent provider name the parent node
      // directly. When two nodes share an id, the later one in node order replaces the earlier as
      // its target.
      idToNode.put(id == null ? n : id, n);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Object pid = parentDP.get(n);
      if (pid == null) {
        continue;
      }
      // the parent is given by its id, or by the parent node itself
      Node p = (Node) idToNode.get(pid);
      if (p == null && pid instanceof Node && ((Node) pid).getGraph() == graph) {
        p = (Node) pid;
      }
      // An unresolved id, or a node named as its own parent, leaves the node at the top level with
      // no entry in either map.
      if (p != null && p != n) {
        parents.put(n, p);
        NodeList list = (NodeList) children.get(p);
        if (list == null) {
          list = new NodeList();
          children.put(p, list);
        }
        list.add(n);
      }
    }
  }

  /**
   * Returns whether the graph has both a group provider and a parent id provider.
   */
  public static boolean isGrouped(Graph graph) {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /**
   * Returns whether the node is a group node.
   */
  public boolean isGroupNode(Node n) {
    return groupDP != null && groupDP.getBool(n);
  }

  /**
   * Returns the parent of the node, or the root (null) for a top-level node.
   */
  public Node getParent(Node n) {
    return (Node) parents.get(n);
  }

  /**
   * Returns the virtual root of the hierarchy, null, which is the parent of every top-level node.
   */
  public Node getRoot() {
    return null;
  }

  /**
   * Returns the direct children of the node, an empty list if it has none.
   */
  public NodeList getChildren(Node n) {
    NodeList list = (NodeList) children.get(n);
    // A childless node gets a fresh empty list, so adding to it changes nothing; for other nodes
    // the stored list itself is returned.
    return list == null ? new NodeList() : list;
  }

  /**
   * Releases the internal maps.
   */
  public void dispose() {
    parents.clear();
    children.clear();
    groupDP = null;
  }
}
