/*
 * Scores each label candidate as a weighted mean of six precomputed or accumulated factors plus
 * the candidate's own custom profit, optionally blended with a delegate ProfitModel. The
 * constructor finds the largest first-candidate area, gives every candidate a dense array index
 * and its group, then fills the edge-distance and placement profits; the index maps must exist
 * before that last step. Node and edge overlap penalties start at zero and grow through
 * addNodeOverlap and addEdgeOverlap. getProfit reads weights and arrays at call time, so later
 * weight changes or added overlaps affect its result.
 */
package y.layout.labeling;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.PreferredPlacementDescriptor;
import y.layout.ProfitModel;

class LabelCandidateProfitModel
  implements ProfitModel
{
  /**
   * Added to the preferred edge distance to form the distance at which an end-node placement
   * scores fully.
   */
  static final double DEFAULT_EDGE_DISTANCE = 15.0D;
  /**
   * Deviation from the preferred edge distance at which the edge-distance profit drops to 0.
   */
  static final double MAX_EDGE_DISTANCE = 100.0D;
  /**
   * Lower bound of the normalizing distance in the placement profit.
   */
  private static final double MAX_DISTANCE = 100.0D;
  private double nodeOverlapWeight = 3.0D;
  private double edgeOverlapWeight = 1.5D;
  private double areaWeight = 1.0D;
  private double candidateCountWeight = 2.0D;
  private double placementWeight = 1.0D;
  private double distanceWeight = 1.0D;
  private double customProfitWeight = 1.0D;
  /**
   * Share of the delegate's profit in the final value; the setter keeps it within 0 to 1.
   */
  private double blendFactor = 0.1D;
  /**
   * Keys are the candidates passed to the constructor; for any other candidate the lookup yields
   * null and unboxing it throws a NullPointerException.
   */
  private Map candidateIndices = new HashMap();
  private Map candidateGroups = new HashMap();
  /**
   * Raw sums of overlap penalties, which may exceed 1; the profit clamps such factors to 0.
   */
  private double[] nodeOverlaps;
  private double[] edgeOverlaps;
  /**
   * Divisor for the area factor.
   */
  private double maxBoxArea;
  private double[] edgeDistanceProfits;
  private double[] placementProfits;
  private ProfitModel delegateModel;

  public double getBlendFactor()
  {
    return this.blendFactor;
  }

  /**
   * Clamps to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
   */
  public void setBlendFactor(double blendFactor)
  {
    if (blendFactor < 0)
    {
      this.blendFactor = 0;
      return;
    }

    if (blendFactor > 1)
    {
      this.blendFactor = 1;
      return;
    }

    this.blendFactor = blendFactor;
  }

  public LabelCandidateProfitModel(LabelCandidateGroup[] groups, LayoutGraph graph)
  {
    this.maxBoxArea = maxCandidateArea(groups);
    int candidateCount = countCandidates(groups);
    this.nodeOverlaps = new double[candidateCount];
    this.edgeOverlaps = new double[candidateCount];
    this.edgeDistanceProfits = new double[candidateCount];
    this.placementProfits = new double[candidateCount];
    initializeProfitArrays(groups, graph);
  }

  public double getNodeOverlapWeight()
  {
    return this.nodeOverlapWeight;
  }

  public void setNodeOverlapWeight(double nodeOverlapWeight)
  {
    this.nodeOverlapWeight = nodeOverlapWeight;
  }

  public double getDistanceWeight()
  {
    return this.distanceWeight;
  }

  public void setDistanceWeight(double distanceWeight)
  {
    this.distanceWeight = distanceWeight;
  }

  public double getEdgeOverlapWeight()
  {
    return this.edgeOverlapWeight;
  }

  public void setEdgeOverlapWeight(double edgeOverlapWeight)
  {
    this.edgeOverlapWeight = edgeOverlapWeight;
  }

  public double getAreaWeight()
  {
    return this.areaWeight;
  }

  public void setAreaWeight(double areaWeight)
  {
    this.areaWeight = areaWeight;
  }

  public double getCandidateCountWeight()
  {
    return this.candidateCountWeight;
  }

  public void setCandidateCountWeight(double candidateCountWeight)
  {
    this.candidateCountWeight = candidateCountWeight;
  }

  public double getPlacementWeight()
  {
    return this.placementWeight;
  }

  public void setPlacementWeight(double placementWeight)
  {
    this.placementWeight = placementWeight;
  }

  public double getCustomProfitWeight()
  {
    return this.customProfitWeight;
  }

  public void setCustomProfitWeight(double customProfitWeight)
  {
    this.customProfitWeight = customProfitWeight;
  }

  /**
   * With default weights the divisor is 10.5; placement 1, edge distance 0.5, edge overlap 0, node
   * overlap 0.25, group size 4, area ratio 0.5 and custom profit 0 give 6.25 / 10.5 ≈ 0.595, and
   * with a delegate profit of 1 and blend factor 0.1 this becomes 0.595 * 0.9 + 0.1 ≈ 0.636.
   */
  public double getProfit(LabelCandidate candidate)
  {
    double sum = this.nodeOverlapWeight + this.edgeOverlapWeight + this.placementWeight + this.candidateCountWeight + this.areaWeight + this.distanceWeight + this.customProfitWeight;

    // Avoids dividing by a zero weight sum.
    if (sum == 0)
    {
      return 0.0D;
    }

    double sum2 = candidate.getCustomProfit() * this.customProfitWeight;

    int idx = ((Integer)this.candidateIndices.get(candidate)).intValue();
    // Overlaps become 1 minus the penalty, floored at 0 above 1; groups with fewer candidates
    // score higher through 1/size; the area is relative to maxBoxArea.
    sum2 = sum2 + this.placementProfits[idx] * this.placementWeight + this.edgeDistanceProfits[idx] * this.distanceWeight + (this.edgeOverlaps[idx] > 1 ? 0 : 1 - this.edgeOverlaps[idx]) * this.edgeOverlapWeight + (this.nodeOverlaps[idx] > 1 ? 0 : 1 - this.nodeOverlaps[idx]) * this.nodeOverlapWeight + 1.0D / ((LabelCandidateGroup)this.candidateGroups.get(candidate)).getCandidates().size() * this.candidateCountWeight + candidate.getBox().getHeight() * candidate.getBox().getWidth() / this.maxBoxArea * this.areaWeight;

    double profit = sum2 / sum;

    if ((this.delegateModel != null) && (this.blendFactor > 0))
    {
      double profitDelegate = this.delegateModel.getProfit(candidate);
      profit = profit * (1 - this.blendFactor) + profitDelegate * this.blendFactor;
    }

    return profit;
  }

  /**
   * Builds a text of the six factor values separated by "; ", the delegate's profit in parentheses
   * if blended, and the final value after " -> ". It leaves out the custom profit and its weight,
   * so its final value can differ from getProfit's.
   */
  String describeProfit(LabelCandidate candidate)
  {
    double sum = this.nodeOverlapWeight + this.edgeOverlapWeight + this.placementWeight + this.candidateCountWeight + this.areaWeight + this.distanceWeight;

    if (sum == 0)
    {
      return "-";
    }

    StringBuffer buf = new StringBuffer();

    double sum2 = 0.0D;
    int idx = ((Integer)this.candidateIndices.get(candidate)).intValue();

    sum2 += this.placementProfits[idx] * this.placementWeight;
    buf.append(this.placementProfits[idx] + "; ");

    sum2 += this.edgeDistanceProfits[idx] * this.distanceWeight;
    buf.append(this.edgeDistanceProfits[idx] + "; ");

    double profitToAdd = (this.edgeOverlaps[idx] > 1) ? 0.0D : (1 - this.edgeOverlaps[idx]);
    buf.append(profitToAdd + "; ");
    sum2 += profitToAdd * this.edgeOverlapWeight;

    profitToAdd = (this.nodeOverlaps[idx] > 1) ? 0.0D : (1 - this.nodeOverlaps[idx]);
    buf.append(profitToAdd + "; ");
    sum2 += profitToAdd * this.nodeOverlapWeight;

    profitToAdd = 1.0D / ((LabelCandidateGroup)this.candidateGroups.get(candidate)).getCandidates().size();
    buf.append(profitToAdd + "; ");
    sum2 += profitToAdd * this.candidateCountWeight;

    profitToAdd = candidate.getBox().getHeight() * candidate.getBox().getWidth() / this.maxBoxArea;
    buf.append(profitToAdd + "; ");
    sum2 += profitToAdd * this.areaWeight;

    double profit = sum2 / sum;

    if ((this.delegateModel != null) && (this.blendFactor > 0))
    {
      double profitDelegate = this.delegateModel.getProfit(candidate);
      profit = profit * (1 - this.blendFactor) + profitDelegate * this.blendFactor;
      buf.append(" (" + this.delegateModel.getProfit(candidate) + "); ");
    }

    buf.append(" -> " + profit);

    return buf.toString();
  }

  /**
   * Takes the smallest distance from any box corner to any segment of the owner edge's path,
   * subtracts the preferred edge distance (negatives count as 0) and maps the deviation linearly:
   * preferred 10 and nearest corner 30 give deviation 20 and profit 0.8. Labels not owned by an
   * edge score 0.
   */
  private double computeEdgeDistanceProfit(LayoutGraph graph, LabelCandidate candidate)
  {
    LabelLayout owner = candidate.getOwner();
    if ((owner instanceof EdgeLabelLayout))
    {
      YPoint[] corners = OrientedRectangle.calcPoints(candidate.getBox());

      // smallest distance between a box corner and a segment of the owner's path
      double distance = Double.MAX_VALUE;
      // Pairs each point with the next to form segments; a path with one point forms none, the
      // distance stays at Double.MAX_VALUE and the profit becomes 0.
      YPointCursor pc = graph.getPath(getEdgeOf(owner, graph)).points();
      YPoint p = pc.point();
      pc.next();
      while (pc.ok())
      {
        LineSegment ls = new LineSegment(p, pc.point());
        for (int i = 0; i < corners.length; i++)
        {
          double d = GeometryDistanceCalculator.segmentDistance(ls, corners[i]);
          if (d < distance)
          {
            distance = d;
          }
        }
        p = pc.point();
        pc.next();
      }
      distance = Math.abs(distance - Math.max(0, ((EdgeLabelLayout)owner).getPreferredPlacementDescriptor().getDistanceToEdge()));

      if (distance > MAX_EDGE_DISTANCE)
      {
        return 0;
      }
      else
      {
        return 1 - distance / MAX_EDGE_DISTANCE;
      }
    }
    else
    {
      return 0.0D;
    }
  }

  /**
   * Sums the lengths of all segments of the edge's path.
   */
  private double computePathLength(LayoutGraph graph, Edge e)
  {
    YPointPath path = graph.getPath(e);
    double length = 0.0D;
    YLineSegmentCursor sc = path.lineSegments();
    while (sc.ok())
    {
      length += sc.lineSegment().length();
      sc.next();
    }
    return length;
  }

  /**
   * The graph maps the label layout back to its edge; the owner must be an EdgeLabelLayout or the
   * cast fails.
   */
  private static Edge getEdgeOf(LabelLayout owner, LayoutGraph graph)
  {
    return (Edge)graph.getFeature((EdgeLabelLayout)owner);
  }

  /**
   * For a partial preference the profit starts at 1 and is multiplied by distance/maxDistance for
   * each preferred spot, and the method returns 1 minus the product. Example: source preferred,
   * distance to edge 5 gives desired 20; a path of length 1000 gives maxDistance 200; a label 50
   * away yields 1 - 0.25 = 0.75, one 15 away yields 1. Node labels score 0.
   */
  private double computePlacementProfit(LayoutGraph graph, LabelCandidate candidate)
  {
    LabelLayout owner = candidate.getOwner();

    if ((owner instanceof EdgeLabelLayout))
    {

      PreferredPlacementDescriptor ppd = ((EdgeLabelLayout)owner).getPreferredPlacementDescriptor();
      // all or none of source, center and target preferred: every position is fine
      if (((!ppd.isAtSource()) || (!ppd.isAtCenter()) || (!ppd.isAtTarget())) && ((ppd.isAtSource()) || (ppd.isAtCenter()) || (ppd.isAtTarget())))
      {
        double profit = 1.0D;
        Edge e = getEdgeOf(owner, graph);

        double pathLength = computePathLength(graph, e);

        double desiredDistance = DEFAULT_EDGE_DISTANCE + Math.max(0.0D, ((EdgeLabelLayout)owner).getPreferredPlacementDescriptor().getDistanceToEdge());
        // At least 100, growing to a fifth of the path length for long edges.
        double maxDistance = Math.max(MAX_DISTANCE, 0.2D * pathLength);

        OrientedRectangle labelBox = candidate.getBox();

        double d;
        if (ppd.isAtSource())
        {
          YRectangle nodeBox = graph.getRectangle(e.source());
          d = GeometryDistanceCalculator.rectangleDistance(nodeBox, labelBox);
          if (d <= desiredDistance)
          {
            return 1.0D;
          }
          // Distances at or beyond maxDistance leave the factor at 1, the worst outcome for this
          // spot.
          if (d < maxDistance)
          {
            profit *= d / maxDistance;
          }
        }
        if (ppd.isAtTarget())
        {
          YRectangle nodeBox = graph.getRectangle(e.target());
          d = GeometryDistanceCalculator.rectangleDistance(nodeBox, labelBox);
          if (d <= desiredDistance)
          {
            return 1.0D;
          }
          if (d < maxDistance)
          {
            profit *= d / maxDistance;
          }
        }
        if (ppd.isAtCenter())
        {
          YPointPath path = graph.getPath(e);

          // Uses the segment at index floor((path.length() - 1) / 2), so a length of 5 picks index
          // 2, and measures from the box to its midpoint without any cutoff or cap.
          LineSegment middle = path.getLineSegment((int)Math.floor((path.length() - 1) * 0.5D));

          profit *= GeometryDistanceCalculator.pointDistance(labelBox, YPoint.midPoint(middle.getFirstEndPoint(), middle.getSecondEndPoint())) / maxDistance;
        }
        return 1 - profit;
      }
      return 1.0D;
    }

    return 0.0D;
  }

  /**
   * Reads the indices assigned by countCandidates.
   */
  private void initializeProfitArrays(LabelCandidateGroup[] groups, LayoutGraph graph)
  {
    for (int i = 0; i < groups.length; i++)
    {
      for (YCursor cursor = groups[i].getCandidates().cursor(); cursor.ok(); )
      {
        LabelCandidate candidate = (LabelCandidate)cursor.current();
        int idx = ((Integer)this.candidateIndices.get(candidate)).intValue();
        this.edgeDistanceProfits[idx] = computeEdgeDistanceProfit(graph, candidate);

        this.placementProfits[idx] = computePlacementProfit(graph, candidate);

        cursor.next();
      }
    }
  }

  /**
   * Numbers candidates from 0 in group order and records each one's group; a candidate listed
   * twice keeps only its later index while the count still grows.
   */
  private int countCandidates(LabelCandidateGroup[] groups)
  {
    int counter = 0;

    for (int i = 0; i < groups.length; i++)
    {
      LabelCandidateGroup group = groups[i];

      for (YCursor cursor = group.getCandidates().cursor(); cursor.ok(); )
      {
        LabelCandidate candidate = (LabelCandidate)cursor.current();

        this.candidateIndices.put(candidate, new Integer(counter++));
        this.candidateGroups.put(candidate, group);

        cursor.next();
      }
    }
    return counter;
  }

  /**
   * Adds the overlap of the candidate box with the node rectangle; repeated calls accumulate.
   */
  void addNodeOverlap(LabelCandidate candidate, Node n, YRectangle nodeBox)
  {
    int idx = ((Integer)this.candidateIndices.get(candidate)).intValue();
    this.nodeOverlaps[idx] += GeometryOverlapCalculator.rectangleOverlap(candidate.getBox(), nodeBox);
  }

  void addEdgeOverlap(LabelCandidate candidate, Edge e, LineSegment s)
  {
    int idx = ((Integer)this.candidateIndices.get(candidate)).intValue();
    double penalty = GeometryOverlapCalculator.segmentOverlap(candidate.getBox(), s);
    // Penalty is taken before a possible halving for the label's own edge.
    if ((candidate.getOwner() != null) && ((candidate.getOwner() instanceof EdgeLabelLayout)))
    {
      EdgeLabelLayout edgeLabelLayout = (EdgeLabelLayout)candidate.getOwner();
      // overlapping the label's own edge counts half
      if ((e.getGraph() != null) && ((e.getGraph() instanceof LayoutGraph)) && (e.equals(((LayoutGraph)e.getGraph()).getFeature(edgeLabelLayout))))
      {
        penalty /= 2;
      }
    }
    this.edgeOverlaps[idx] += penalty;
  }

  /**
   * Looks only at the first candidate of each non-empty group; returns 0 if all groups are empty.
   */
  private double maxCandidateArea(LabelCandidateGroup[] groups)
  {
    double max = 0;
    for (int i = 0; i < groups.length; i++)
    {
      YList group = groups[i].getCandidates();
      if (!group.isEmpty())
      {
        LabelCandidate candidate = (LabelCandidate)group.first();
        double area = candidate.getBox().getHeight() * candidate.getBox().getWidth();

        if (area > max)
        {
          max = area;
        }

      }
    }

    return max;
  }

  /**
   * A null delegate, like a blend factor of 0, leaves getProfit unblended.
   */
  public void setDelegateModel(ProfitModel delegateModel)
  {
    this.delegateModel = delegateModel;
  }
}
