/*
 * Candidate group for one edge label. collectCandidates looks up the label's edge and asks
 * EdgeLabelCandidates for the candidates, passing the group's fixed flag and the auto-flip choice
 * given at construction.
 */
package y.layout.labeling;

import y.base.Edge;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;

/**
 * Candidate group for one edge label, collected by {@link EdgeLabelCandidates}.
 */
class EdgeLabelCandidateGroup extends LabelCandidateGroup
{
  EdgeLabelLayout labelLayout;
  boolean autoFlip;

  EdgeLabelCandidateGroup(int priority, EdgeLabelLayout labelLayout, boolean autoFlip)
  {
    super(priority);
    this.type = 1;
    this.labelLayout = labelLayout;
    this.autoFlip = autoFlip;
  }

  public void collectCandidates(LayoutGraph graph)
  {
    // getFeature maps the label layout back to the edge that owns it.
    Edge edge = (Edge)graph.getFeature(labelLayout);
    candidates = EdgeLabelCandidates.collectCandidates(graph, edge, labelLayout, null, isFixed(), false, autoFlip);
  }

  public void resetModelParameter()
  {
    // Used when the label got no candidate: it falls back to the default parameter of its own
    // model.
    labelLayout.setModelParameter(labelLayout.getLabelModel().getDefaultParameter());
  }
}
