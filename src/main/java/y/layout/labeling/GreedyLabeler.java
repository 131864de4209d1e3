/*
 * Runs the greedy label placement in fixed steps. It builds one candidate group per node and edge
 * label, collects the candidates and records each candidate's group, scores overlaps with nodes
 * and edges, then picks candidates best first. Fixed groups take their first candidate up front
 * and act as obstacles. A free candidate is taken only if its group has no choice yet, it touches
 * no node other than its owner, and it overlaps no chosen box. Finally each free label gets the
 * chosen parameter, or its model default when it has no candidate.
 */
package y.layout.labeling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YLineSegmentCursor;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;

/**
 * Places the node and edge labels of a laid-out graph. Each label gets one of the candidates its
 * model offers (edge labels whose model can take any box get candidates sampled along the edge
 * path, following the label's preferred placement descriptor). The candidates are scored by
 * {@link LabelCandidateProfitModel} and chosen greedily, best first, so that no chosen label
 * overlaps another one or a node; a label without such a candidate takes its best one.
 */
public class GreedyLabeler extends AbstractLabelingAlgorithm
{
  public GreedyLabeler()
  {
  }

  public void label(LayoutGraph graph)
  {
    // One group per label; node and edge groups all start with priority 0.
    List groupList = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      NodeLabelLayout[] labels = graph.getNodeLabelLayout(nc.node());
      for (int i = 0; i < labels.length; i++)
      {
        LabelCandidateGroup group = new LabelCandidateProvider(0, labels[i]);
        // When node labels are not to be placed, their groups count as fixed below: they take
        // their first candidate and are never reassigned.
        group.setFixed(!isPlaceNodeLabels());
        groupList.add(group);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(ec.edge());
      for (int i = 0; i < labels.length; i++)
      {
        LabelCandidateGroup group = new EdgeLabelCandidateGroup(0, labels[i], isAutoFlipping());
        group.setFixed(!isPlaceEdgeLabels());
        groupList.add(group);
      }
    }
    LabelCandidateGroup[] groups = (LabelCandidateGroup[])groupList.toArray(new LabelCandidateGroup[groupList.size()]);
    // Candidates are hash keys here and in profits; if two candidates were equal, the later group
    // would overwrite the earlier entry.
    Map groupOf = new HashMap();
    for (int i = 0; i < groups.length; i++)
    {
      // Candidates must be collected before the profit model is built and the overlaps are added,
      // because both read getCandidates.
      groups[i].collectCandidates(graph);
      for (YCursor c = groups[i].getCandidates().cursor(); c.ok(); c.next())
      {
        groupOf.put(c.current(), groups[i]);
      }
    }

    LabelCandidateProfitModel profitModel = new LabelCandidateProfitModel(groups, graph);
    // Overlaps go into the profit model before any profit is read below, so the profits account
    // for them.
    Set onNode = addOverlaps(graph, groups, profitModel);

    // fixed labels keep their place and are obstacles for the others
    Map chosen = new HashMap();
    List boxes = new ArrayList();
    List free = new ArrayList();
    for (int i = 0; i < groups.length; i++)
    {
      if (groups[i].isFixed())
      {
        // A fixed group without candidates is skipped: it gets no entry in chosen and adds no
        // obstacle box.
        if (!groups[i].getCandidates().isEmpty())
        {
          LabelCandidate c = (LabelCandidate)groups[i].getCandidates().first();
          chosen.put(groups[i], c);
          boxes.add(c.getBox());
        }
      }
      else
      {
        free.addAll(groups[i].getCandidates());
      }
    }
    final Map profits = new HashMap();
    // Profits are computed once and cached, so the comparator does not call the profit model on
    // every comparison.
    for (int i = 0; i < free.size(); i++)
    {
      LabelCandidate c = (LabelCandidate)free.get(i);
      profits.put(c, new Double(profitModel.getProfit(c)));
    }
    Collections.sort(free, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        // Comparing o2 to o1 sorts by descending profit; Collections.sort is stable, so candidates
        // with equal profit keep their group order.
        return ((Double)profits.get(o2)).compareTo((Double)profits.get(o1));
      }
    });
    for (int i = 0; i < free.size(); i++)
    {
      LabelCandidate c = (LabelCandidate)free.get(i);
      Object group = groupOf.get(c);
      // A candidate is accepted only if its group is still open, it shares no area with a node
      // other than its owner, and it overlaps no box chosen so far, fixed ones included. For
      // example, if label A's best candidate overlaps label B's, A is taken and B's next best
      // candidate is tried when the loop reaches it.
      if (!chosen.containsKey(group) && !onNode.contains(c) && !overlapsAny(c.getBox(), boxes))
      {
        chosen.put(group, c);
        // The accepted box becomes an obstacle for every later candidate.
        boxes.add(c.getBox());
      }
    }
    // labels without a free place take their best candidate
    for (int i = 0; i < free.size(); i++)
    {
      LabelCandidate c = (LabelCandidate)free.get(i);
      // free is still sorted, so the first candidate found for an unplaced group is its most
      // profitable one, even though it overlaps something.
      if (!chosen.containsKey(groupOf.get(c)))
      {
        chosen.put(groupOf.get(c), c);
      }
    }

    for (int i = 0; i < groups.length; i++)
    {
      if (!groups[i].isFixed())
      {
        LabelCandidate c = (LabelCandidate)chosen.get(groups[i]);
        // This happens only for a group without candidates; its label is reset to its model's
        // default parameter.
        if (c == null)
        {
          groups[i].resetModelParameter();
        }
        else
        {
          // Fixed groups are skipped, so their labels are never changed here.
          c.getOwner().setModelParameter(c.getParameter());
        }
      }
    }
  }

  /**
   * Feeds the overlaps of every candidate with the nodes (but its own node) and the edge segments
   * into the profit model. Returns the candidates that share an area with such a node.
   */
  private static Set addOverlaps(LayoutGraph graph, LabelCandidateGroup[] groups, LabelCandidateProfitModel profitModel)
  {
    Set onNode = new HashSet();
    for (int i = 0; i < groups.length; i++)
    {
      // The cost grows with the number of candidates times the nodes plus edge segments, because
      // every candidate is tested against the whole graph.
      for (YCursor c = groups[i].getCandidates().cursor(); c.ok(); c.next())
      {
        LabelCandidate candidate = (LabelCandidate)c.current();
        OrientedRectangle box = candidate.getBox();
        // The label's owner is mapped to its graph feature, so a node label does not count its own
        // node as an overlap.
        Object owner = graph.getFeature(candidate.getOwner());
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
          Node n = nc.node();
          YRectangle r = graph.getRectangle(n);
          // Any positive shared area counts, and onNode then keeps the candidate out of the first
          // greedy pass.
          if (n != owner && GeometryOverlapCalculator.rectangleOverlap(box, r) > 0)
          {
            profitModel.addNodeOverlap(candidate, n, r);
            onNode.add(candidate);
          }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
        {
          Edge e = ec.edge();
          for (YLineSegmentCursor sc = graph.getPath(e).lineSegments(); sc.ok(); sc.next())
          {
            LineSegment s = sc.lineSegment();
            // Every segment of every edge is tested, the label's own edge included; a segment that
            // only runs along the box border gives 0 and is not recorded.
            if (GeometryOverlapCalculator.segmentOverlap(box, s) > 0)
            {
              profitModel.addEdgeOverlap(candidate, e, s);
            }
          }
        }
      }
    }
    return onNode;
  }

  private static boolean overlapsAny(OrientedRectangle box, List boxes)
  {
    for (int i = 0; i < boxes.size(); i++)
    {
      // Stops at the first overlapping box; boxes that only touch do not count.
      if (GeometryOverlapCalculator.overlaps(box, (OrientedRectangle)boxes.get(i)))
      {
        return true;
      }
    }
    return false;
  }
}
