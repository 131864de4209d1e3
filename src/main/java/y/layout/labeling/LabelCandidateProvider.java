/*
 * Supplies placement candidates for one node label: a fixed label gets a single candidate built
 * from its model's current or default parameter and the node's layout, while any other label takes
 * the full list from its label model.
 */
package y.layout.labeling;

import y.base.Node;
import y.base.YList;
import y.geom.YDimension;
import y.layout.LayoutGraph;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.util.D;

class LabelCandidateProvider extends LabelCandidateGroup
{
  NodeLabelLayout labelLayout;

  public LabelCandidateProvider(int priority, NodeLabelLayout labelLayout)
  {
    super(priority);
    this.type = 0;
    this.labelLayout = labelLayout;
  }

  public void collectCandidates(LayoutGraph graph)
  {
    NodeLabelModel model = labelLayout.getLabelModel();
    Object param = labelLayout.getModelParameter();
    Node node = (Node)graph.getFeature(labelLayout);

    // a fixed label only gets its current placement as candidate
    if (isFixed())
    {
      if (model != null)
      {
        if (param == null)
        {
          // Falls back to the model default for this candidate only, without storing it on the
          // label.
          param = model.getDefaultParameter();
        }

        YDimension labelSize = labelLayout.getOrientedBox().getSize();

        candidates = new YList();
        candidates.add(new NodeLabelCandidate(model.getLabelPlacement(labelSize, graph.getLayout(node), param), param, labelLayout, false));
        return;
      }
      // A fixed label without a model leaves the candidate list unchanged.
      D.bug("Label Model null !");
      return;
    }
    candidates = model.getLabelCandidates(labelLayout, graph.getLayout(node));
  }

  public void resetModelParameter()
  {
    // Overwrites the label's parameter with its model's default; the model must not be null.
    labelLayout.setModelParameter(labelLayout.getLabelModel().getDefaultParameter());
  }

  public String toString()
  {
    return labelLayout.toString();
  }
}
