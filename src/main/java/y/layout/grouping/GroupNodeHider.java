/*
 * Decides once, from a Grouping, which group nodes to take out of the graph. It hides them with a
 * GraphHider while the core layouter runs and restores everything afterwards, so the core lays out
 * only the remaining nodes. A graph lacking either grouping provider goes straight to the core.
 */
package y.layout.grouping;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.util.GraphHider;

/**
 * Hides the group nodes of a grouped graph, together with their edges, while the core layouter
 * runs, and brings them back afterwards.
 */
public class GroupNodeHider extends AbstractLayoutStage {

  private boolean hidingEmptyGroupNodes = true;

  /**
   * Sets whether group nodes without children are hidden too. Default is true; when false they
   * are laid out as ordinary nodes.
   */
  public void setHidingEmptyGroupNodes(boolean hidingEmptyGroupNodes) {
    this.hidingEmptyGroupNodes = hidingEmptyGroupNodes;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    if (!Grouping.isGrouped(graph)) {
      doLayoutCore(graph);
      return;
    }
    Grouping grouping = new Grouping(graph);
    NodeList groups = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // A group node without children is collected only while hidingEmptyGroupNodes is set;
      // otherwise it stays in the graph and is laid out like any node.
      if (grouping.isGroupNode(n)
          && (hidingEmptyGroupNodes || !grouping.getChildren(n).isEmpty())) {
        groups.add(n);
      }
    }
    // The Grouping is released before hiding, since the set to hide is already collected and
    // nothing else reads it.
    grouping.dispose();
    GraphHider hider = new GraphHider(graph);
    hider.hide(groups);
    doLayoutCore(graph);
    hider.unhideAll();
  }
}
