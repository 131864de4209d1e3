package y.layout.router.polyline;

/**
 * Keys for the data that partition extensions store with each {@link PartitionCell}.
 */
public interface PartitionCellKeys
{
  /** The list of nodes whose box covers the cell. */
  Object NODES_KEY = "y.layout.router.polyline.PartitionCellKeys.NODES_KEY";
  /** The list of nodes whose node-to-edge distance area, but not whose box, covers the cell. */
  Object NODES_IN_NODE_TO_EDGE_DISTANCE_KEY = "y.layout.router.polyline.PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY";
  /** The list of node label layouts covering the cell. */
  Object NODE_LABEL_LAYOUTS_KEY = "y.layout.router.polyline.PartitionCellKeys.NODE_LABEL_LAYOUTS_KEY";
  /** The list of edge label layouts covering the cell. */
  Object EDGE_LABEL_LAYOUTS_KEY = "y.layout.router.polyline.PartitionCellKeys.EDGE_LABEL_LAYOUTS_KEY";
  /** The Integer index of the partition grid row holding the cell, -1 if none. */
  Object PARTITION_GRID_ROW_INDEX_KEY = "y.layout.router.polyline.PartitionCellKeys.PARTITION_GRID_ROW_INDEX_KEY";
  /** The Integer index of the partition grid column holding the cell, -1 if none. */
  Object PARTITION_GRID_COLUMN_INDEX_KEY = "y.layout.router.polyline.PartitionCellKeys.PARTITION_GRID_COLUMN_INDEX_KEY";
}
