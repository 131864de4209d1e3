/*
 * Holds an optional core layouter and gives subclasses two helpers that delegate to it. A missing
 * core counts as able to lay out anything and as doing nothing.
 */
package y.layout;

/**
 * Base class of layout stages. The core layouter may be null, in which case the stage works on
 * its own.
 */
public abstract class AbstractLayoutStage implements LayoutStage {

  private Layouter coreLayouter;

  /**
   * Creates a stage without a core layouter.
   */
  public AbstractLayoutStage() {
  }

  /**
   * Creates a stage with the given core layouter.
   */
  public AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Returns true if there is no core layouter or the core layouter can lay out the graph.
   */
  protected boolean canLayoutCore(LayoutGraph graph) {
    // With no core the answer is true, so a stage alone decides whether it can run.
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  /**
   * Runs the core layouter, if there is one.
   */
  protected void doLayoutCore(LayoutGraph graph) {
    // Without a core this does nothing, leaving the graph as the stage left it.
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }
}
