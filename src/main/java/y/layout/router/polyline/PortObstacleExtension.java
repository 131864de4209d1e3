package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;

/**
 * This class is a Extension that adds PortObstacles, i.e. blocking
 * fields for the path finding process lying at fixed port positions.
 */
class PortObstacleExtension extends GraphPartitionExtensionAdapter
{
  /**
   * Empty marker passed as the data of every port obstacle; a fresh instance is created for each
   * obstacle, so no two obstacles share data.
   */
  private static class ObstacleMarker
  {

  }

  /**
   * Checks if there are fixed PCs associated with the edges of the graph and
   * if so adds PortObstacles at the PC positions that are not inside the node.
   * @param configuration the configuration the extensions belongs to.
   * @param gp the GraphPartition this extension belongs to.*/
  public void preparePartition(PathSearchConfiguration configuration, GraphPartition gp)
  {
    // The base class prepares first; the obstacles below are then added to the partition stored
    // there through getGraphPartition().
    super.preparePartition(configuration, gp);
    final LayoutGraph graph = configuration.getGraph();

    DataProvider portCandidateSetDP = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
    DataProvider pclSource = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    DataProvider pclTarget = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);

    // If none of the five port providers is registered, no edge can have a fixed port, so the edge
    // loop is skipped.
    if (graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null ||
            graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null ||
                portCandidateSetDP != null || pclSource != null || pclTarget != null)
    {
      // find the edges' fixed PCs
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        Edge edge = ec.edge();
        Node source = edge.source();
        Node target = edge.target();

        List sPCs = new YList();
        List tPCs = new YList();

        // Only one source of candidates is used per edge, in this order: port constraints, then
        // edge candidate lists, then node candidate sets.
        if (hasPortConstraint(graph, edge))
        {
          // extract port constraints
          PortConstraint spc = PortConstraint.getSPC(graph, edge);

          if (spc != null)
          {
            // A constraint is turned into a candidate so that all three sources can be handled by
            // the same obstacle loops below.
            PortCandidate pc = createCandidate(spc, graph, edge, true);
            sPCs.add(pc);
          }

          PortConstraint tpc = PortConstraint.getTPC(graph, edge);

          if (tpc != null)
          {
            PortCandidate pc = createCandidate(tpc, graph, edge, false);
            tPCs.add(pc);
          }
        }
        else if (hasCandidateLists(graph, edge))
        {
          // extract PCLists from DPKeys
          if (pclSource != null)
          {
            // A missing entry or an empty list adds no candidates for that end.
            if (pclSource.get(edge) != null)
            {
              List cands = (List) pclSource.get(edge);
              if (!cands.isEmpty())
              {
                sPCs.addAll(cands);
              }
            }
          }

          if (pclTarget != null)
          {
            if (pclTarget.get(edge) != null)
            {
              List cands = (List) pclTarget.get(edge);
              if (!cands.isEmpty())
              {
                tPCs.addAll(cands);
              }
            }
          }
        }
        else if (hasNodeCandidateSets(graph, edge))
        {
          // extract NodeCandidateSets from DPKey
          if (portCandidateSetDP != null)
          {
            // Every entry of the source node's set is taken, whichever edge it would serve.
            if (portCandidateSetDP.get(source) != null)
            {
              PortCandidateSet pcSet = (PortCandidateSet)portCandidateSetDP.get(source);

              for (Iterator entryIt = pcSet.getEntries(); entryIt.hasNext();)
              {
                PortCandidateSet.Entry entry = (PortCandidateSet.Entry)entryIt.next();
                PortCandidate candidate = entry.getPortCandidate();
                sPCs.add(candidate);
              }
            }
          }

          if (portCandidateSetDP != null)
          {
            if (portCandidateSetDP.get(target) != null)
            {
              PortCandidateSet pcSet = (PortCandidateSet)portCandidateSetDP.get(target);

              for (Iterator entryIt = pcSet.getEntries(); entryIt.hasNext();)
              {
                PortCandidateSet.Entry entry = (PortCandidateSet.Entry)entryIt.next();
                PortCandidate candidate = entry.getPortCandidate();
                tPCs.add(candidate);
              }
            }
          }
        }

        // add PortObstacles
        boolean sourceOutside = false;
        for (Iterator fIt = sPCs.iterator(); fIt.hasNext();)
        {
          PortCandidate cand = (PortCandidate) fIt.next();
          // Only fixed candidates have a known position; other candidates are skipped.
          if (cand.isFixed())
          {
            // Candidates inside or on the border of the node get no obstacle. The node itself
            // already covers that spot.
            sourceOutside = isCandidateOutside(graph, source, cand);
            if (sourceOutside)
            {
              YPoint p = candidatePoint(cand, source);
              // Unit square centred on the port point. For a port at (10, 20) the square spans
              // (9.5, 19.5) to (10.5, 20.5). The 0.5 shift is half of UNIT_SIZE.
              YRectangle portBox = new YRectangle(p.getX() - 0.5, p.getY() - 0.5, UNIT_SIZE, UNIT_SIZE);
              getGraphPartition().createObstacle(portBox, new ObstacleMarker());
            }
          }
        }

        boolean targetOutside = false;
        for (Iterator fIt = tPCs.iterator(); fIt.hasNext();)
        {
          PortCandidate cand = (PortCandidate) fIt.next();
          if (cand.isFixed())
          {
            targetOutside = isCandidateOutside(graph, target, cand);
            if (targetOutside)
            {
              YPoint p = candidatePoint(cand, target);
              YRectangle portBox = new YRectangle(p.getX() - 0.5, p.getY() - 0.5, UNIT_SIZE, UNIT_SIZE);
              getGraphPartition().createObstacle(portBox, new ObstacleMarker());
            }
          }
        }
      }
    }
  }


  /**
   * Returns whether the given edge has any port constraints.
   * @param edge the <code>Edge</code> to be checked
   * @return <code>true</code> iff the edge has any port constraints.
   */
  private boolean hasPortConstraint(final LayoutGraph graph, final Edge edge)
  {
    return PortConstraint.hasPC(graph, edge);
  }

  /**
   * Returns whether the given edge has any Lists of port candidates.
   * @param edge the edge to be checked
   * @return <code>true</code> iff edge has source port candidates or
   * target port candidates.
   */
  private boolean hasCandidateLists(final LayoutGraph graph, final Edge edge)
  {
    DataProvider sCandDP = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    DataProvider tCandDP = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);

    // True as soon as either end has an entry, even an empty list.
    return (sCandDP != null && sCandDP.get(edge) != null) || (tCandDP != null && tCandDP.get(edge) != null);
  }

  /**
   * Returns whether the given edge has any bound port candidate sets.
   * @param edge the edge to be checked
   * @return <code>true</code> iff edge has source port candidate sets or
   * target port candidate sets.
   */
  private boolean hasNodeCandidateSets(final LayoutGraph graph, final Edge edge)
  {
    DataProvider portCandidateSetDP = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);

    return (portCandidateSetDP != null) &&
              ((portCandidateSetDP.get(edge.source()) != null) || (portCandidateSetDP.get(edge.target()) != null));
  }

  /*
   * Absolute position of the candidate, given by its offset relative to the node's center
   */
  static YPoint candidatePoint(final PortCandidate candidate, final Node node)
  {
    // The node must belong to a LayoutGraph, or this cast fails.
    YPoint center = ((LayoutGraph)node.getGraph()).getCenter(node);

    // Offsets are relative to the centre. A centre of (50, 30) with offsets (-20, 0) gives (30,
    // 30).
    double x = center.getX() + candidate.getXOffset();
    double y = center.getY() + candidate.getYOffset();

    return new YPoint(x, y);
  }

  /*
   * Returns whether the position of the PC lies outside the bounds of node,
   * enlarged by EPSILON.
   */
  private boolean isCandidateOutside(LayoutGraph graph, Node node, final PortCandidate candidate)
  {
    NodeLayout nl = graph.getNodeLayout(node);
    // The node box is grown by EPSILON on every side. A port lying on the border within rounding
    // therefore counts as inside and gets no obstacle.
    YRectangle nodeRect = new YRectangle(nl.getX() - EPSILON, nl.getY() - EPSILON, nl.getWidth() + 2*EPSILON, nl.getHeight() + 2*EPSILON);
    YPoint c = graph.getCenter(node);
    YPoint p = new YPoint(c.getX() + candidate.getXOffset(), c.getY() + candidate.getYOffset());
    return !YRectangle.contains(nodeRect.getX(), nodeRect.getY(), nodeRect.getWidth(), nodeRect.getHeight(), p.getX(), p.getY(), true);
  }

  /*
   * Creates a PortCandidate from a PortConstraint at the correct node
   * coordinates
   */
  private PortCandidate createCandidate(final PortConstraint pc,
                                        final LayoutGraph graph,
                                        final Edge e, boolean source)
  {
    // Port offsets relative to the node centre, the same frame that candidate offsets use.
    YPoint anchor = ((source) ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e));

    // A strong constraint keeps the current port offset and side. Otherwise the candidate is built
    // from the constraint alone, without that offset.
    if (pc.isStrong())
    {
      return PortCandidate.createCandidate(anchor.getX(), anchor.getY(), pc.getSide());
    }
    else
    {
      return PortCandidate.createCandidate(pc);
    }
  }

  private static final double EPSILON = 1.e-6d;
  private static final double UNIT_SIZE = 1.d;
}
