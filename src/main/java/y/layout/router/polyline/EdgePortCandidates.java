/*
 * Collects, for one edge, the port candidates at its source end (index 0) and its target end
 * (index 1), and answers which of them a routed path may use. The constructor merges explicit
 * candidate lists with any port constraint, drops candidates whose node ports are full, and splits
 * off the fixed ones. It then maps each fixed candidate to an absolute point, the node center plus
 * the candidate offsets. Path queries filter these lists by how the path leaves its end cell, and
 * occupy/release change the usage counts kept in each end node's NodePortsInfo.
 */
package y.layout.router.polyline;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortConstraint;

/**
 * Provides access to the port candidates of both end points of a single edge.
 * Candidates of ports that are already full are filtered out and fixed candidates
 * are mapped to their absolute positions.
 */
class EdgePortCandidates
{
  private LayoutGraph graph;
  private Edge edge;
  
  /**
   * Each array is indexed 0 for the source end and 1 for the target end; a null entry in
   * candidates means that end has neither candidates nor a port candidate set.
   */
  private List[] candidates;
  private List[] fixedCandidates;
  private List[] unblockedCandidates;  
  private NodePortsInfo[] portSets;
  /**
   * Holds only fixed source candidates as keys and is filled once by buildPointMaps; targetPoints
   * does the same for the target end.
   */
  private HashMap sourcePoints;
  private HashMap targetPoints;

  /**
   * Collects and prepares the port candidates of the given edge.
   */
  EdgePortCandidates(Edge edge)
  {
    this.graph = (LayoutGraph)edge.getGraph();
    this.edge = edge;
    this.unblockedCandidates = new List[2];
    this.candidates = new List[2];
    this.fixedCandidates = new List[2];
    this.portSets = new NodePortsInfo[2];
    // The order matters: prepareCandidates reads candidates and portSets written here, and
    // buildPointMaps reads the fixedCandidates that prepareCandidates writes.
    collectCandidates(true);
    collectCandidates(false);
    prepareCandidates();
    buildPointMaps();
  }

  /**
   * An end with no candidates of its own falls back to the node's available ports, meaning those
   * used fewer times than their connection count; otherwise the explicit candidates are kept minus
   * any full ports.
   */
  private void collectCandidates(boolean source)
  {
    int i = source ? 0 : 1;
    List cs = new YList();
    Object key = source ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY;
    DataProvider raw = graph.getDataProvider(key);
    if (raw != null) {
      List l = (List)raw.get(edge);
      if (l != null) {
        cs.addAll(l);
      }
    }
    PortConstraint pc = source ? PortConstraint.getSPC(graph, edge)
                               : PortConstraint.getTPC(graph, edge);
    if (pc != null) {
      cs.add(makeCandidate(pc, source));
    }    
    NodePortsInfo portSet = NodePortsInfo.forNode(source ? edge.source() : edge.target());
    portSets[ i ] = portSet;
    if ((cs.isEmpty()) && (portSet == null)) {
      candidates[ i ] = null;
      return;
    }
    if ((cs.isEmpty())) {
      candidates[ i ] = portSet.getAvailablePorts();
      return;
    }
    if (portSet == null) {
      candidates[ i ] = cs;
    } else {
      cs.removeAll(portSet.getFullPorts());
      candidates[ i ] = cs;
    }
  }

  private PortCandidate makeCandidate(PortConstraint pc, boolean source)
  {
    int side = pc.isAtAnySide() ? 0xFF : pc.getSide();
    // A strong constraint turns into a candidate at the edge's current port offset relative to the
    // node; a weak one keeps only the side.
    if (pc.isStrong()) {
      YPoint point = source ? graph.getSourcePointRel(edge) : graph.getTargetPointRel(edge);

      return PortCandidate.createCandidate(point.getX(), point.getY(), side);
    }
    return PortCandidate.createCandidate(side);
  }

  /**
   * Computes for both ends the candidates whose ports are not full and the fixed ones among them.
   */
  public void prepareCandidates()
  {
    // Copying keeps removeAll from altering the candidates list; full ports are removed again
    // against the port set's current usage, and null candidates become empty lists so the getters
    // never return null.
    if (candidates[0] != null) {
      unblockedCandidates[0] = new YList(candidates[0]);      
      if (portSets[0] != null) {
        unblockedCandidates[0].removeAll(portSets[0].getFullPorts());
      }
      fixedCandidates[0] = filterFixed(unblockedCandidates[0]);
    }
    else {
      unblockedCandidates[0] = Collections.EMPTY_LIST;
      fixedCandidates[0] = Collections.EMPTY_LIST;
    }

    if (candidates[1] != null) {
      unblockedCandidates[1] = new YList(candidates[1]);      
      if (portSets[1] != null) {
        unblockedCandidates[1].removeAll(portSets[1].getFullPorts());
      }
      fixedCandidates[1] = filterFixed(unblockedCandidates[1]);
    }
    else {
      unblockedCandidates[1] = Collections.EMPTY_LIST;
      fixedCandidates[1] = Collections.EMPTY_LIST;
    }
  }

  /**
   * Returns only the fixed candidates of the given list.
   */
  public List filterFixed(List cs)
  {
    YList result = new YList();
    if (cs != null) {
      for (Iterator i = cs.iterator(); i.hasNext();) {
        PortCandidate pc = (PortCandidate)i.next();
        if (pc.isFixed()) {
          result.add(pc);
        }
      }
    }
    return result;
  }

  /**
   * Retains only path-compatible candidates for the given path cell and its adjacent cell.
   */
  public List filterFeasible(List cs, PartitionCell cell, PartitionCell adjacentCell, boolean source)
  {
    // The list is allocated only when a candidate passes, and the shared empty list is returned
    // otherwise.
    if (cs == null || cs.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    List newCs = null;
    for (Iterator iter = cs.iterator(); iter.hasNext();) {
      PortCandidate pc = (PortCandidate)iter.next();
      // Swapping the cells for the target end means the first argument is always the cell at the
      // edge's end and the second the next cell along the path.
      if (isDirectionFeasible(source ? cell : adjacentCell, source ? adjacentCell : cell, pc)) {
        if (newCs == null) {
          newCs = new YList();
        }
        newCs.add(pc);
      }
    }
    return newCs != null ? newCs : Collections.EMPTY_LIST;
  }

  /**
   * Retrieves the set of feasible candidates for the given path.
   */
  public List getEntranceCandidates(Path path, boolean source)
  {
    int end = path.length();
    // The source end uses entrances 0 and 1 and the target end uses the last two; for a path of
    // length 5 the target end uses entrances 3 and 4.
    CellEntrance ep = path.getEntrance(source ? 0 : end - 2);
    CellEntrance tp = path.getEntrance(source ? 1 : end - 1);
    return getAvailableCandidates(ep.getCell(), tp.getCell(), tp.getEnterInterval(), source);
  }
  
  /**
   * Returns the unblocked candidates that are feasible for the given cells. Fixed candidates are
   * only kept if the entrance is a single point at their position.
   */
  public List getAvailableCandidates(PartitionCell cell, PartitionCell adjacentCell, 
                                     OrthogonalInterval entrance, boolean source)
  {
    int idx = source ? 0 : 1;
    if (unblockedCandidates[ idx ] == null) {
      return Collections.EMPTY_LIST;
    }
    if (unblockedCandidates[ idx ].isEmpty()) {
      return unblockedCandidates[ idx ];
    }
    List allCs = filterFeasible(unblockedCandidates[ idx ], cell, adjacentCell, source);
    if (allCs.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    YList cs = new YList();
    // A fixed candidate survives only if the entrance range has zero size and its minimum equals
    // the candidate coordinate along the entrance, y for a vertical entrance and x otherwise. With
    // a vertical range [40, 40] and a candidate at y = 40 it is kept, but with [30, 50] it is
    // dropped even though 40 lies inside; the test uses exact double equality.
    Interval range = entrance.getRange();
    for (Iterator iter = allCs.iterator(); iter.hasNext();) {
      PortCandidate pc = (PortCandidate)iter.next();
      if (!pc.isFixed()) {
        cs.add(pc);
      } else {
        YPoint point = getCandidatePoint(pc, source);
        double coord = entrance.isVertical() ? point.getY() : point.getX();
        if (range.getSize() == 0 && range.getMin() == coord) {
          cs.add(pc);
        }
      }
    }
    return Collections.unmodifiableList(cs);
  }

  /**
   * Each point is the node center plus the candidate offsets: center (100, 50) with offsets (-10,
   * 20) gives (90, 70).
   */
  private void buildPointMaps()
  {
    List sources = this.fixedCandidates[ 0 ];
    List targets = this.fixedCandidates[ 1 ];
    if (sources != null) {
      sourcePoints = new HashMap(sources.size());

      for (Iterator iter = sources.iterator(); iter.hasNext();) {
        PortCandidate pc = (PortCandidate)iter.next();
        YPoint point = getCandidatePosition(pc, edge.source());
        sourcePoints.put(pc, point);
      }
    }
    if (targets != null) {
      targetPoints = new HashMap(targets.size());
      for (Iterator iter = targets.iterator(); iter.hasNext();) {
        PortCandidate pc = (PortCandidate)iter.next();
        YPoint point = getCandidatePosition(pc, edge.target());
        targetPoints.put(pc, point);
      }
    }
  }

  public List getUnblockedCandidates(boolean source)
  {
    return unblockedCandidates[ source ? 0 : 1 ];  
  }

  public List getFixedCandidates(boolean source)
  {
    return fixedCandidates[ source ? 0 : 1 ];
  }

  /**
   * Yields null for any candidate that is not in the fixed list of that end.
   */
  public YPoint getCandidatePoint(PortCandidate pc, boolean source)
  {
    if (source && sourcePoints != null) {
      return (YPoint)sourcePoints.get(pc);
    }
    else if (!source && targetPoints != null) {
      return (YPoint)targetPoints.get(pc);
    }
    return null;
  }

  /**
   * Every candidate that is feasible for the path's end gets its usage raised, not just one.
   * releaseCandidates lowers the same set, so counts balance when both run on the same path and
   * prepareCandidates is not run again between them.
   */
  public void occupyCandidates(Path path, boolean source)
  {
    int i = source ? 0 : 1;
    NodePortsInfo portSet = portSets[ i ];
    if (portSet != null) {
      for (Iterator iter = getEntranceCandidates(path, source).iterator(); iter.hasNext();) {
        PortCandidate pc = (PortCandidate)iter.next();
        portSet.incrementUsage(pc);
      }
    }
  }

  public void releaseCandidates(Path path, boolean source)
  {
    int i = source ? 0 : 1;
    NodePortsInfo portSet = portSets[ i ];
    if (portSet != null) {
      for (Iterator iter = getEntranceCandidates(path, source).iterator(); iter.hasNext();) {
        PortCandidate pc = (PortCandidate)iter.next();
        portSet.decrementUsage(pc);
      }
    }
  }

  /**
   * The adjacent cell must touch the path cell on the side the candidate points to; NORTH, for
   * example, needs the path cell's min y to equal the adjacent cell's max y. Candidates without
   * one of the four directions always pass.
   */
  private static boolean isDirectionFeasible(PartitionCell pathCell, PartitionCell adjacentCell, PortCandidate pc) {
    if (pc.getDirection() == PortConstraint.NORTH) {
      return pathCell.getMinY() == adjacentCell.getMaxY();
    }
    else if (pc.getDirection() == PortConstraint.SOUTH) {
      return pathCell.getMaxY() == adjacentCell.getMinY();
    }
    else if (pc.getDirection() == PortConstraint.EAST) {
      return pathCell.getMaxX() == adjacentCell.getMinX();
    }
    else if (pc.getDirection() == PortConstraint.WEST) {
      return pathCell.getMinX() == adjacentCell.getMaxX();
    }
    return true;
  }

  private static YPoint getCandidatePosition(PortCandidate pc, Node n) {
    LayoutGraph lg = (LayoutGraph) n.getGraph();

    YPoint l = lg.getCenter(n);
    double xpos = l.getX() + pc.getXOffset();
    double ypos = l.getY() + pc.getYOffset();

    return new YPoint(xpos, ypos);
  }
}
