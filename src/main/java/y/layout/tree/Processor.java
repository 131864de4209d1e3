package y.layout.tree;

import y.base.DataMap;

/**
 * Prepares the graph for a node placer before the tree is laid out, and restores it afterwards.
 * The {@link GenericTreeLayouter} calls {@link #preProcess(DataMap, DataMap, DataMap)} top-down
 * and {@link #postProcess()} in reverse order once all coordinates are final.
 */
public interface Processor {
  /**
   * Called before the layout.
   * @param nodePlacers the node to {@link NodePlacer} map that the layouter uses from now on;
   * placers of nodes that the processor creates are registered here.
   * @param rootTypes the node to connector map of the layouter.
   * @param layerIds a node to depth map.
   */
  void preProcess(DataMap nodePlacers, DataMap rootTypes, DataMap layerIds);

  /**
   * Called after the layout.
   */
  void postProcess();
}
