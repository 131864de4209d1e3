/*
 * Turns every node into a partition obstacle grown by the router's minimal node-to-edge distance,
 * then records for each finalized cell which nodes' grown areas reach it without the node lying in
 * the cell. The per-cell list stored under NODES_IN_NODE_TO_EDGE_DISTANCE_KEY is what the path
 * search penalties read. preparePartition has to run before cells are finalized, since
 * onCellFinalized only finds the obstacles created there.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

class NodeDistanceObstacles extends GraphPartitionExtensionAdapter {
  public void preparePartition(PathSearchConfiguration configuration, GraphPartition partition) {
    super.preparePartition(configuration, partition);

    LayoutGraph graph = configuration.getGraph();
    double dist = configuration.getEdgeRouter().getMinimalNodeToEdgeDistance();
    if (dist > 0) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node curNode = nc.node();
        YRectangle nodeBox = graph.getRectangle(curNode);
        // Grows the box by dist on every side, e.g. a 30x20 node at (10,10) with dist 5 becomes a
        // 40x30 obstacle at (5,5).
        YRectangle obstacleBounds = new YRectangle(
            nodeBox.getX() - dist,
            nodeBox.getY() - dist,
            nodeBox.getWidth() + 2 * dist,
            nodeBox.getHeight() + 2 * dist
        );
        getGraphPartition().createObstacle(obstacleBounds, new NodeObstacleData(curNode));
      }
    }
  }

  public void onCellFinalized(PartitionCell cell) {
    List obstacles = getGraphPartition().getObstacles(cell);
    List cellNodes = getGraphPartition().getNodes(cell);

    List nodeToEdgeDistanceNodes = new ArrayList();

    for (Iterator it = obstacles.iterator(); it.hasNext();) {
      Obstacle o = (Obstacle) it.next();
      // Obstacles from other sources lack NodeObstacleData and are ignored.
      if (o.getData() instanceof NodeObstacleData) {
        Node n = ((NodeObstacleData) o.getData()).node;
        // Nodes inside the cell are left out, so the list holds only nodes whose distance margin,
        // not body, reaches the cell.
        if (!cellNodes.contains(n)) {
          nodeToEdgeDistanceNodes.add(n);
        }
      }
    }
    cell.putData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY, nodeToEdgeDistanceNodes);
  }


  /**
   * Tags an obstacle as a node's distance margin and keeps that node.
   */
  private static class NodeObstacleData {
    private final Node node;

    private NodeObstacleData(Node node) {
      this.node = node;
    }
  }
}
