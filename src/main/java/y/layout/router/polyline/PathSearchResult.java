package y.layout.router.polyline;

import java.util.HashMap;

import y.base.Edge;
import y.base.EdgeMap;
import y.util.Maps;

/**
 * Holds the paths and edge infos found by a path search. Each path maps to at most one edge info,
 * and that info is reused by every lookup through the path.
 */
public class PathSearchResult  {
//  Fields

  private final PathSearchConfiguration configuration;
  private final EdgeMap edgePaths;
  private final HashMap pathEdgeInfos;
  private final EdgeMap routedEdgeInfos;
  private final EdgeMap unroutedEdgeInfos;
  private boolean modified;


//  Construction

  public PathSearchResult(PathSearchConfiguration configuration) {
    this.configuration = configuration;
    edgePaths = Maps.createHashedEdgeMap();
    pathEdgeInfos = new HashMap();
    routedEdgeInfos = Maps.createHashedEdgeMap();
    unroutedEdgeInfos = Maps.createHashedEdgeMap();
  }


//  Utilities

  public EdgeInfo getEdgeInfo(Path path) {
    // Creates the info on first request and caches it, so repeated calls for the same path return
    // the same instance.
    EdgeInfo edgeInfo = (EdgeInfo)pathEdgeInfos.get(path);
    if (edgeInfo == null) {
      edgeInfo = new EdgeInfo(path, configuration);
      pathEdgeInfos.put(path, edgeInfo);
    }
    return edgeInfo;
  }

  /**
   * Returns an edge info for a given edge.
   * If <code>edge</code> has a path the returned edge info is the edge info
   * associated with that path. Otherwise the returned edge info is the one
   * registered for the edge, or a newly created edge info for the edge,
   * or <code>null</code> if none can be created.
   */
  public EdgeInfo getEdgeInfo(Edge edge) {
    EdgeInfo edgeInfo = null;

    // An edge with a path always resolves through the path's info. Infos registered for the edge
    // itself are consulted only when it has no path.
    Path path = getPath(edge);
    if (path != null) {
      edgeInfo = (EdgeInfo)pathEdgeInfos.get(path);
      if (edgeInfo == null) {
        edgeInfo = new EdgeInfo(path, configuration);
        pathEdgeInfos.put(path, edgeInfo);
      }
    } else {
      // A registered routed info takes precedence over any unrouted info created for the edge.
      if (routedEdgeInfos.get(edge) != null) {
        return (EdgeInfo)routedEdgeInfos.get(edge);
      }

      // Excluded edges get null. So do edges that are not routable and have no cached info.
      if (!configuration.getEdgeRouter().isExcluded(edge, edge.getGraph())) {
        edgeInfo = (EdgeInfo)unroutedEdgeInfos.get(edge);
        if (edgeInfo == null && EdgeRouter.isRoutable(edge, configuration.getGraph())) {
          edgeInfo = new EdgeInfo(edge, configuration);
          unroutedEdgeInfos.set(edge, edgeInfo);
          // Linking the new info's path here sends later lookups for this edge through the path
          // branch.
          if (edgeInfo.path != null) {
            edgePaths.set(edge, edgeInfo.path);
            pathEdgeInfos.put(edgeInfo.path, edgeInfo);
          }
        }
      }
    }

    return edgeInfo;
  }

  public void setPath(Edge edge, Path path) {
    edgePaths.set(edge, path);
  }

  public Path getPath(Edge edge) {
    return (Path)edgePaths.get(edge);
  }

  /**
   * Registers an edge info instance for a given edge with this path search
   * result instance. If the edge info has a path, the path is associated
   * with the edge and the edge info.
   * @param edge an edge
   * @param edgeInfo the edge info to register for the edge
   */
  void registerEdgeInfo(Edge edge, EdgeInfo edgeInfo) {
    // Overwrites any earlier routed info for the edge. An unrouted info stays cached but is no
    // longer returned for this edge.
    routedEdgeInfos.set(edge, edgeInfo);

    Path path = edgeInfo.path;
    if (path != null) {
      pathEdgeInfos.put(path, edgeInfo);
      edgePaths.set(edge, path);
    }
  }

  boolean isModified() {
    return modified;
  }

  void setModified(boolean modified) {
    this.modified = modified;
  }
}
