/*
 * Builds a fresh chain on every canLayout and doLayout call, linking the enabled stage instances
 * around an adapter to the two abstract core methods. The stage objects are fields that persist
 * between calls, and wrapping sets each one's core layouter, so the chain is rewired to the
 * current flags and stages each time. Setters for stages and flags therefore take effect on the
 * next call.
 */
package y.layout;

import y.layout.grouping.GroupNodeHider;

/**
 * A layouter that runs its core, {@link #doLayoutCore(LayoutGraph)}, inside a chain of stages.
 * From the outside in, the enabled stages are: group node hider, component layouter, label
 * layouter, self-loop layouter, parallel edge layouter and orientation layouter. All but the
 * label layouter are enabled by default.
 */
public abstract class CanonicMultiStageLayouter implements Layouter {

  /**
   * Each stage is created once per layouter and reused in every chain built from it.
   */
  private LayoutStage groupNodeHider = new GroupNodeHider();
  private LayoutStage componentLayouter = new ComponentLayouter();
  private LayoutStage labelLayouter = new LabelLayoutTranslator();
  private LayoutStage selfLoopLayouter = new SelfLoopLayouter();
  private LayoutStage parallelEdgeLayouter = new ParallelEdgeLayouter();
  private LayoutStage orientationLayouter = new OrientationLayouter();

  private boolean groupNodeHiderEnabled = true;
  private boolean componentLayouterEnabled = true;
  private boolean labelLayouterEnabled = false;
  private boolean selfLoopLayouterEnabled = true;
  private boolean parallelEdgeLayouterEnabled = true;
  private boolean orientationLayouterEnabled = true;

  /**
   * Lays out the graph; the enabled stages run around this call.
   */
  protected abstract void doLayoutCore(LayoutGraph graph);

  /**
   * Returns whether {@link #doLayoutCore(LayoutGraph)} can lay out the graph.
   */
  protected abstract boolean canLayoutCore(LayoutGraph graph);

  public boolean canLayout(LayoutGraph graph) {
    // Asks the outermost enabled stage, which may consult its own core in turn; with every stage
    // disabled only canLayoutCore answers.
    return buildChain().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    buildChain().doLayout(graph);
  }

  private Layouter buildChain() {
    // Adapter that lets the stages call the abstract core methods as an ordinary Layouter.
    Layouter chain = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
      }
      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    };
    // Wrapped innermost first, so the last stage wrapped runs outermost. Example: with only the
    // component and orientation layouters enabled, doLayout goes component layouter, orientation
    // layouter, core.
    chain = wrap(chain, orientationLayouter, orientationLayouterEnabled);
    chain = wrap(chain, parallelEdgeLayouter, parallelEdgeLayouterEnabled);
    chain = wrap(chain, selfLoopLayouter, selfLoopLayouterEnabled);
    chain = wrap(chain, labelLayouter, labelLayouterEnabled);
    chain = wrap(chain, componentLayouter, componentLayouterEnabled);
    return wrap(chain, groupNodeHider, groupNodeHiderEnabled);
  }

  private static Layouter wrap(Layouter core, LayoutStage stage, boolean enabled) {
    // A null stage, as after setLabelLayouter(null), is skipped like a disabled one, leaving the
    // chain unchanged.
    if (!enabled || stage == null) {
      return core;
    }
    // Replaces whatever core layouter the stage had from an earlier chain.
    stage.setCoreLayouter(core);
    return stage;
  }

  /**
   * Disables every stage, so that only the core runs.
   */
  public void enableOnlyCore() {
    groupNodeHiderEnabled = false;
    componentLayouterEnabled = false;
    labelLayouterEnabled = false;
    selfLoopLayouterEnabled = false;
    parallelEdgeLayouterEnabled = false;
    orientationLayouterEnabled = false;
  }

  public LayoutStage getGroupNodeHider() {
    return groupNodeHider;
  }

  public LayoutStage getComponentLayouter() {
    return componentLayouter;
  }

  public LayoutStage getLabelLayouter() {
    return labelLayouter;
  }

  public void setLabelLayouter(LayoutStage labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  public void setLabelLayouterEnabled(boolean enabled) {
    labelLayouterEnabled = enabled;
  }

  public void setSelfLoopLayouterEnabled(boolean enabled) {
    selfLoopLayouterEnabled = enabled;
  }

  public LayoutStage getParallelEdgeLayouter() {
    return parallelEdgeLayouter;
  }

  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    parallelEdgeLayouterEnabled = enabled;
  }

  public LayoutStage getOrientationLayouter() {
    return orientationLayouter;
  }

  public void setOrientationLayouter(LayoutStage orientationLayouter) {
    this.orientationLayouter = orientationLayouter;
  }
}
