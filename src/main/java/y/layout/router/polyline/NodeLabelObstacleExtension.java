/*
 * When the edge router has node label consideration enabled, adds each node label's box, grown by
 * a margin on every side, to the partition as an obstacle tagged with a private wrapper. When a
 * cell is finalized, it collects the label layouts of that cell's tagged obstacles and stores them
 * on the cell. preparePartition must run first because it sets the flag that onCellFinalized
 * checks.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.NodeCursor;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;

class NodeLabelObstacleExtension extends GraphPartitionExtensionAdapter
{
  /**
   * Added on each side, so a 40x15 box at (10,20) becomes a 46x21 obstacle at (7,17).
   */
  private static final double LABEL_MARGIN = 3;


  /**
   * Set by preparePartition; while false, onCellFinalized stores nothing.
   */
  boolean considerLabels;

  public void preparePartition(PathSearchConfiguration config, GraphPartition partition)
  {
    super.preparePartition(config, partition);
    considerLabels = config.getEdgeRouter().isConsiderNodeLabelsEnabled();
    if (!considerLabels) {
      // no work to do
      return;
    }

    LayoutGraph graph = config.getGraph();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLabelLayout[] ll = graph.getNodeLabelLayout(nc.node());
      for (int i = 0; i < ll.length; i++) {
        NodeLabelLayout layout = ll[i];
        partition.createObstacle(toObstacleBox(layout), new LabelLayoutData(layout));
      }
    }
  }

  private static YRectangle toObstacleBox(NodeLabelLayout layout)
  {
    YRectangle box = layout.getBox();
    return new YRectangle(box.getX() - LABEL_MARGIN, box.getY() - LABEL_MARGIN,
      box.getWidth() + 2 * LABEL_MARGIN, box.getHeight() + 2 * LABEL_MARGIN);
  }

  public void onCellFinalized(PartitionCell cell)
  {
    if (!considerLabels) {
      return;
    }

    List labels = new ArrayList();
    for (Iterator it = getGraphPartition().getObstacles(cell).iterator(); it.hasNext();) {
      Obstacle o = (Obstacle)it.next();
      // Only obstacles tagged with LabelLayoutData are labels; other obstacle data is skipped.
      if (o.getData() instanceof LabelLayoutData) {
        LabelLayoutData lld = (LabelLayoutData)o.getData();
        labels.add(lld.layout);
      }
    }
    // Cells without labels get no entry at all rather than an empty list.
    if (labels.size() > 0) {
      cell.putData(PartitionCellKeys.NODE_LABEL_LAYOUTS_KEY, labels);
    }
  }

  /**
   * A distinct type lets onCellFinalized pick out label obstacles by an instanceof check.
   */
  private static class LabelLayoutData
  {
    private final NodeLabelLayout layout;

    private LabelLayoutData(NodeLabelLayout layout)
    {
      this.layout = layout;
    }
  }
}
