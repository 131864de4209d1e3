/*
 * Wraps the core layouter so that it sees label boxes as LabelLayoutData arrays under the
 * LabelLayoutKeys, then turns the core's moved edge label boxes back into model parameters.
 * doLayout first remembers any providers already registered under both keys. It then builds and
 * registers the arrays, runs the core and optionally writes back. Finally it puts the remembered
 * providers back or removes the keys. Node label data goes one way only; only edge label data is
 * read after the core runs.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.util.Maps;

/**
 * Hands the labels of a graph to the core layouter as {@link LabelLayoutData} arrays under the
 * {@link LabelLayoutKeys}, and afterwards writes the edge labels back from the absolute places
 * the core gave their data. Node label data is relative to the node's centre. Each key is
 * registered only while its translation is enabled; all switches are off by default.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {

  private boolean translateNodeLabels;
  private boolean translateEdgeLabels;
  private boolean writeBackEdgeLabels;

  public LabelLayoutTranslator() {
  }

  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabels;
  }

  public void setTranslateNodeLabelsEnabled(boolean enabled) {
    translateNodeLabels = enabled;
  }

  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabels;
  }

  public void setTranslateEdgeLabelsEnabled(boolean enabled) {
    translateEdgeLabels = enabled;
  }

  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabels;
  }

  /**
   * Sets whether the edge labels get model parameters for the places the core gave their data.
   */
  public void setWriteBackEdgeLabelsEnabled(boolean enabled) {
    writeBackEdgeLabels = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // Remembered before anything is registered so that providers an outer stage put under the same
    // keys survive this stage.
    DataProvider oldNodeData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    DataProvider oldEdgeData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    EdgeMap edgeData = null;
    if (translateNodeLabels) {
      NodeMap nodeData = Maps.createHashedNodeMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(n);
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        double cx = graph.getCenterX(n);
        double cy = graph.getCenterY(n);
        for (int i = 0; i < labels.length; i++) {
          // The new box is moved by minus the node centre, so a label centred at (50, 40) on a
          // node centred at (45, 45) gets centre (5, -5) in the data.
          OrientedRectangle box = new OrientedRectangle(labels[i].getOrientedBox());
          box.moveBy(-cx, -cy);
          // Each node label gets a fresh default descriptor rather than one taken from the label.
          data[i] = new LabelLayoutData(box, new PreferredPlacementDescriptor());
        }
        nodeData.set(n, data);
      }
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeData);
    }
    if (translateEdgeLabels) {
      // Kept in a local so the write-back step below can read the arrays after the core has moved
      // their boxes.
      edgeData = Maps.createHashedEdgeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(e);
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          // Edge label boxes stay absolute; the descriptor is the object the label returns, passed
          // on as is.
          data[i] = new LabelLayoutData(new OrientedRectangle(labels[i].getOrientedBox()),
              labels[i].getPreferredPlacementDescriptor());
        }
        edgeData.set(e, data);
      }
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeData);
    }

    // Runs the core layouter while the label data is registered.
    doLayoutCore(graph);

    // Write-back reads the arrays built above, so it does nothing unless edge translation was also
    // enabled.
    if (edgeData != null && writeBackEdgeLabels) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(e);
        LabelLayoutData[] data = (LabelLayoutData[]) edgeData.get(e);
        // An edge without an array in the map is skipped; entries are matched to labels by index,
        // so the labels must be in the same order as when the arrays were built.
        for (int i = 0; data != null && i < labels.length; i++) {
          // The label's own model turns the moved absolute box into a parameter; because a label's
          // box follows its parameter, setting it moves the label to the core's place.
          Object param = labels[i].getLabelModel().createModelParameter(data[i].getBounds(),
              graph.getEdgeLayout(e), graph.getNodeLayout(e.source()),
              graph.getNodeLayout(e.target()));
          labels[i].setModelParameter(param);
        }
      }
    }
    restore(graph, LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, oldNodeData);
    restore(graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, oldEdgeData);
  }

  /**
   * A key that had no provider before is removed rather than left pointing at this stage's map.
   */
  private static void restore(LayoutGraph graph, Object key, DataProvider old) {
    if (old != null) {
      graph.addDataProvider(key, old);
    } else {
      graph.removeDataProvider(key);
    }
  }
}
