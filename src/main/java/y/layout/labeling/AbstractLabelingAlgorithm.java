/*
 * Base of label placement stages. doLayout runs the core layouter through doLayoutCore and only
 * afterwards calls label, so subclasses see the final node and edge positions. The three flags
 * only store choices for subclasses to read, and canLayout accepts every graph.
 */
package y.layout.labeling;

import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;

/**
 * Base class of label placement algorithms. As a layout stage it first runs its core layouter,
 * if one is set, and then places the labels of the graph.
 */
public abstract class AbstractLabelingAlgorithm extends AbstractLayoutStage
{
  private boolean placeNodeLabels = true;
  private boolean placeEdgeLabels = true;
  private boolean autoFlipping = true;

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    // The order matters: labels are placed against the geometry the core layout produces, so
    // swapping these calls would place them on outdated coordinates.
    doLayoutCore(graph);
    label(graph);
  }

  /**
   * Places the labels of the graph.
   */
  public abstract void label(LayoutGraph graph);

  /** Whether node labels are placed; if not they keep their place. Default true. */
  public boolean isPlaceNodeLabels()
  {
    return placeNodeLabels;
  }

  public void setPlaceNodeLabels(boolean placeNodeLabels)
  {
    this.placeNodeLabels = placeNodeLabels;
  }

  /** Whether edge labels are placed; if not they keep their place. Default true. */
  public boolean isPlaceEdgeLabels()
  {
    return placeEdgeLabels;
  }

  public void setPlaceEdgeLabels(boolean placeEdgeLabels)
  {
    this.placeEdgeLabels = placeEdgeLabels;
  }

  /** Whether edge label boxes that would be upside down are turned by 180 degrees. Default true. */
  public boolean isAutoFlipping()
  {
    return autoFlipping;
  }

  public void setAutoFlipping(boolean autoFlipping)
  {
    this.autoFlipping = autoFlipping;
  }
}
