/*
 * Turns the labels of edges into padded obstacles of the graph partition, each tagged with its
 * label layout, and later stores in each finalized cell the label layouts whose obstacles it
 * holds. preparePartition must run first, since it sets the flag that onCellFinalized reads.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;

/**
 * This extension creates obstacles for all edge labels and stores the labels
 * that belong to the obstacles of a finalized partition cell in the data of that cell.
 */
class EdgeLabelObstacleExtension extends GraphPartitionExtensionAdapter {
  /**
   * Padding on every side of a label box, so a 10x4 box at (0,0) becomes 16x10 at (-3,-3).
   */
  private static final double LABEL_MARGIN = 3d;

  /**
   * Set in preparePartition; when false, onCellFinalized stores nothing.
   */
  boolean considerEdgeLabels;

  public void preparePartition(PathSearchConfiguration conf, GraphPartition partition) {
    super.preparePartition(conf, partition);
    EdgeRouter router = conf.getEdgeRouter();
    considerEdgeLabels = router.isConsiderEdgeLabelsEnabled();
    if(considerEdgeLabels) {
      LayoutGraph g = conf.getGraph();
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Edges for which router.d returns true get no label obstacles.
        if (router.d(e, g)) continue;
        EdgeLabelLayout[] edgeLabelLayout = g.getEdgeLabelLayout(e);
        for(int i = 0; i < edgeLabelLayout.length; i++) {
          EdgeLabelLayout layout = edgeLabelLayout[i];
          // The wrapper lets onCellFinalized tell label obstacles apart from other obstacles in a
          // cell.
          partition.createObstacle(getPaddedBox(layout), new LabelObstacleData(layout));
        }
      }
    }
  }

  private static YRectangle getPaddedBox(EdgeLabelLayout layout) {
    YRectangle box = layout.getBox();
    return new YRectangle(box.getX() - LABEL_MARGIN, box.getY() - LABEL_MARGIN, box.getWidth() + 2 * LABEL_MARGIN, box.getHeight() + 2 * LABEL_MARGIN);
  }

  public void onCellFinalized(PartitionCell cell) {
    if(!considerEdgeLabels) return;

    List labels = new ArrayList();
    for (Iterator it = getGraphPartition().getObstacles(cell).iterator(); it.hasNext();) {
      Obstacle obstacle = (Obstacle) it.next();
      if(obstacle.getData() instanceof LabelObstacleData) {
        labels.add(((LabelObstacleData)obstacle.getData()).layout);
      }
    }
    // Cells holding no label obstacles get no entry under this key, not an empty list.
    if(labels.size() > 0) {
      cell.putData(PartitionCellKeys.EDGE_LABEL_LAYOUTS_KEY, labels);
    }
  }

  private static class LabelObstacleData {
    private final EdgeLabelLayout layout;

    private LabelObstacleData(EdgeLabelLayout layout) {
      this.layout = layout;
    }
  }
}
