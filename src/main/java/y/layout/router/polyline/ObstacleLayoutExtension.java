package y.layout.router.polyline;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

/**
 * Partition extension that creates an obstacle for each node and stores the nodes
 * covering a cell in the cell's data.
 */
class ObstacleLayoutExtension extends GraphPartitionExtensionAdapter
{
  /**
   * Creates an obstacle for the bounds of each node of the graph.
   */
  public void preparePartition(PathSearchConfiguration configuration, GraphPartition partition)
  {
    // The base class must be prepared first, since getGraphPartition is used below.
    super.preparePartition(configuration, partition);

    LayoutGraph graph = configuration.getGraph();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YDimension size = getNodeSize(graph, n);
      YPoint center = graph.getCenter(n);
      // Converts the center into the top-left corner. For example, center (50, 40) with size 20 ×
      // 10 gives the box (40, 35, 20, 10).
      double nX = center.getX() - (size.width * 0.5d);
      double nY = center.getY() - (size.height * 0.5d);

      YRectangle nodeBox = new YRectangle(nX, nY, size.width, size.height);
      getGraphPartition().createObstacle(nodeBox, n);
    }
  }

  public void onCellFinalized(PartitionCell cell)
  {
    cell.putData(PartitionCellKeys.NODES_KEY, getGraphPartition().getNodes(cell));
  }

  /**
   * Subclasses can return a different size to change the obstacle box around each node.
   */
  protected YDimension getNodeSize(LayoutGraph graph, Node n)
  {
    return graph.getSize(n);
  }
}
