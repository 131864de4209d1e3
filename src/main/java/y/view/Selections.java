/*
 * Copies the selection at call time into fresh hash-backed maps, so later selection changes do not
 * show in them.
 */
package y.view;

import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.Maps;

/**
 * Snapshots of a graph's selection as maps.
 */
public class Selections {

  /**
   * Returns a map whose getBool is true for the nodes selected now.
   */
  public static NodeMap createSelectionNodeMap(Graph2D graph) {
    NodeMap map = Maps.createHashedNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Stores false as well as true for each node; nodes added later also read false, the default
      // for absent keys.
      map.setBool(nc.node(), graph.isSelected(nc.node()));
    }
    return map;
  }

  /**
   * Returns a map whose getBool is true for the edges selected now.
   */
  public static EdgeMap createSelectionEdgeMap(Graph2D graph) {
    EdgeMap map = Maps.createHashedEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      map.setBool(ec.edge(), graph.isSelected(ec.edge()));
    }
    return map;
  }
}
