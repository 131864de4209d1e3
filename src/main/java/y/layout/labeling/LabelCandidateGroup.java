/*
 * Abstract holder of one label's placement candidates. A subclass fills the shared `candidates`
 * list through `collectCandidates`. The `fixed` flag and the priority are plain state, set through
 * the setter and the constructor.
 */
package y.layout.labeling;

import y.base.YList;
import y.layout.LayoutGraph;

/**
 * The candidates of one label. A fixed group offers only the label's current placement.
 */
abstract class LabelCandidateGroup
{
  /** 0 for a node label, 1 for an edge label. */
  int type;
  /**
   * Created empty with the group. `getCandidates` returns this same list, not a copy.
   */
  YList candidates = new YList();
  int priority;
  private boolean fixed;

  LabelCandidateGroup(int priority)
  {
    this.priority = priority;
  }

  boolean isFixed()
  {
    return fixed;
  }

  void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }

  YList getCandidates()
  {
    return candidates;
  }

  /** Fills the candidate list for the label's placement in the graph. */
  public abstract void collectCandidates(LayoutGraph graph);

  /** Sets the label's model parameter to its model's default. */
  public abstract void resetModelParameter();
}
