package y.layout.router.polyline;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.PortCandidate;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.util.Maps;

/**
 * A path search extension that enforces edge grouping.
 *
 * Edge groups are specified via the {@link y.layout.PortConstraintKeys Grouping Keys} dataprovider.
 * The actual grouping of edges into {@link y.layout.router.polyline.GroupingPathSearchExtension.EdgeGroup groups} is done when the path search is about to be started.
 */
class GroupingPathSearchExtension extends PathSearchExtension {
  private final static double EPSILON = 1e-6;
  private final static double GRID_PENALTY = 1;
  /**
   * Weight of the cost for edge infos of the builder that are not part of a cluster.
   */
  private final static double SEGMENT_COUNT_WEIGHT = 5;

  /**
   * Flag which indicates whether the current graph contains edge groups.
   */
  private boolean groupingEnabled;

  /**
   * The currently active edge group.
   */
  private EdgeGroup currentGroup;
  /**
   * The edge group that has handled the previous edge.
   */
  private EdgeGroup previousGroup;

  /**
   * Specifies for each edge of the layout graph whether it has been reversed to satisfy edge grouping.
   */
  private EdgeMap reversedEdges;
  /**
   * Mapping from newly created CellEntrances with adjusted enter intervals to the CellEntrances they were created from.
   */
  private final HashMap entranceReplacements = new HashMap();
  /**
   * Mapping from Paths to a list of CellEntrances which lie along the path and have a replacement.
   */
  private final HashMap pathEntrances = new HashMap();

  private DataProvider sourceGroupIdProvider;
  private DataProvider targetGroupIdProvider;

  private DataProvider sourcePortConstraintProvider;
  private DataProvider targetPortConstraintProvider;

  private DataProvider sourcePcListProvider;
  private DataProvider targetPcListProvider;

  private DataProvider edgeLayoutDescriptorProvider;

  protected void initialize(PathSearchConfiguration configuration) {
    super.initialize(configuration);
    final LayoutGraph graph = configuration.getGraph();
    // Grouping is active if either group id provider is present, even if no edge actually has an
    // id.
    groupingEnabled = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY) != null
        || graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY) != null;
    if (groupingEnabled) {
      installGroupingProviders();
    }
  }

  /**
   * Providers and edge directions are restored before super.cleanup. The caches and groups are
   * dropped as well, so nothing carries over to the next run.
   */
  protected void cleanup() {
    if (groupingEnabled) {
      restoreDataProviders();
      clearCaches();
      previousGroup = null;
      currentGroup = null;
    }
    super.cleanup();
  }

  private void installGroupingProviders() {
    LayoutGraph graph = getConfiguration().getGraph();
    DataProvider sourceGroupIds = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider targetGroupIds = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

    EdgeMap groupMap = Maps.createHashedEdgeMap();
    final HashMap groups = new HashMap();
    graph.addDataProvider(EdgeRouter.EDGE_GROUP_DPKEY, groupMap);
    reversedEdges = Maps.createHashedEdgeMap();

    //iterate over all edges once, construct EdgeGroups and temporarily reverse
    //edges which only have a target group id
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      EdgeGroup group = null;

      // A source group id takes precedence; an edge that has both ids is grouped only at its
      // source.
      if(sourceGroupIds != null && sourceGroupIds.get(edge) != null) {
        //if edge has a group id for the source node, use edge source as group origin
        Object groupId = sourceGroupIds.get(edge);
        group = new EdgeGroup(edge.source(), groupId);
      } else if(targetGroupIds != null && targetGroupIds.get(edge) != null) {
        //if edge has a group id for the target node, reverse edge and use edge target as group origin
        Object groupId = targetGroupIds.get(edge);
        group = new EdgeGroup(edge.target(), groupId);
        //mark edge as reversed
        graph.reverseEdge(edge);
        LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(edge));
        reversedEdges.setBool(edge, true);
      }

      // groups maps each EdgeGroup to its canonical instance. EdgeGroup equality is by node and
      // group id, so all edges sharing a source node and an id collect in one instance.
      if(group != null) {
        if(groups.containsKey(group)) {
          group = (EdgeGroup) groups.get(group);
        } else {
          groups.put(group, group);
        }
        group.edges.add(edge);
        groupMap.set(edge, group);
      }
    }

    // The original providers must be read here, before the adapters below overwrite their keys;
    // restoreDataProviders puts them back from these fields.
    sourcePortConstraintProvider = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    targetPortConstraintProvider = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    sourcePcListProvider = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    targetPcListProvider = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
    sourceGroupIdProvider = sourceGroupIds;
    targetGroupIdProvider = targetGroupIds;
    //now install delegating providers that swap source and target data for reversed edges
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object o) {
        //if we've reversed the edge earlier switch providers
        if(reversedEdges.getBool(o)) {
          return (targetPortConstraintProvider != null) ? targetPortConstraintProvider.get(o) : null;
        } else {
          return (sourcePortConstraintProvider != null) ? sourcePortConstraintProvider.get(o) : null;
        }
      }
    });
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object o) {
        //if we've reversed the edge earlier switch providers
        if(reversedEdges.getBool(o)) {
          return (sourcePortConstraintProvider != null) ? sourcePortConstraintProvider.get(o) : null;
        } else {
          return (targetPortConstraintProvider != null) ? targetPortConstraintProvider.get(o) : null;
        }
      }
    });
    graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        //if we've reversed the edge earlier switch providers
        if(reversedEdges.getBool(o)) {
          return (targetPcListProvider != null) ? targetPcListProvider.get(o) : null;
        } else {
          return (sourcePcListProvider != null) ? sourcePcListProvider.get(o) : null;
        }
      }
    });
    graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        //if we've reversed the edge earlier switch providers
        if(reversedEdges.getBool(o)) {
          return (sourcePcListProvider != null) ? sourcePcListProvider.get(o) : null;
        } else {
          return (targetPcListProvider != null) ? targetPcListProvider.get(o) : null;
        }
      }
    });
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object o) {
        if(reversedEdges.getBool(o)) {
          return (targetGroupIdProvider != null) ? targetGroupIdProvider.get(o) : null;
        } else {
          return (sourceGroupIdProvider != null) ? sourceGroupIdProvider.get(o) : null;
        }
      }
    });
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object o) {
        if(reversedEdges.getBool(o)) {
          return (sourceGroupIdProvider != null) ? sourceGroupIdProvider.get(o) : null;
        } else {
          return (targetGroupIdProvider != null) ? targetGroupIdProvider.get(o) : null;
        }
      }
    });

    // The descriptor map is installed only if a descriptor provider exists. It must come after the
    // group map is registered above, because the GroupedLayoutDescriptor constructor looks the
    // group up through EDGE_GROUP_DPKEY.
    edgeLayoutDescriptorProvider = graph.getDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    if(edgeLayoutDescriptorProvider != null) {
      EdgeMap descriptorMap = Maps.createHashedEdgeMap();
      for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        EdgeLayoutDescriptor descriptor = getConfiguration().getEdgeRouter().getEdgeLayoutDescriptor(edge);
        if(groupMap.get(edge) != null) {
          descriptorMap.set(edge, new GroupedLayoutDescriptor(descriptor, edge, reversedEdges.getBool(edge)));
        } else {
          descriptorMap.set(edge, descriptor);
        }
      }
      graph.addDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, descriptorMap);
    }
  }

  private void restoreDataProviders() {
    //restore old providers
    LayoutGraph graph = getConfiguration().getGraph();
    // Keys that had no provider before grouping are removed, not left holding the adapters.
    if(sourcePortConstraintProvider != null) {
      graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraintProvider);
      sourcePortConstraintProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    }
    if(targetPortConstraintProvider != null) {
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraintProvider);
      targetPortConstraintProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    }
    if(sourcePcListProvider != null) {
      graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, sourcePcListProvider);
      sourcePcListProvider = null;
    } else {
      graph.removeDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    }
    if(targetPcListProvider != null) {
      graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, targetPcListProvider);
      targetPcListProvider = null;
    } else {
      graph.removeDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
    }

    if(sourceGroupIdProvider != null) {
      graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceGroupIdProvider);
      sourceGroupIdProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    }
    if(targetGroupIdProvider != null) {
      graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, targetGroupIdProvider);
      targetGroupIdProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    }

    if(edgeLayoutDescriptorProvider != null) {
      graph.addDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, edgeLayoutDescriptorProvider);
      edgeLayoutDescriptorProvider = null;
    } else {
      graph.removeDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    }

    //reswap reversed edges
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if(reversedEdges.getBool(edge)) {
        graph.reverseEdge(edge);
        LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(edge));
      }
    }
    graph.removeDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    reversedEdges = null;
  }

  protected void initializeEdges(PathSearchContext context) {
    super.initializeEdges(context);

    if(!groupingEnabled)
      return;
    final PathSearchConfiguration configuration = getConfiguration();
    final LayoutGraph graph = configuration.getGraph();
    final DataProvider groupMap = graph.getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    if(groupMap != null) {
      final Set edgeGroups = new HashSet();
      List groupList = new YList();
      for(EdgeCursor ec = context.getEdges(); ec.ok(); ec.next()) {
        EdgeGroup eg = (EdgeGroup) groupMap.get(ec.edge());
        if(eg != null) {
          if(edgeGroups.add(eg))
            groupList.add(eg);
        }
      }

      final EdgeLayoutDescriptor defaultDescriptor = configuration.getEdgeRouter().getDefaultEdgeLayoutDescriptor();
      for(Iterator it = groupList.iterator(); it.hasNext();) {
        EdgeGroup group = (EdgeGroup) it.next();
        //if we're already finished, don't need to do anything
        if (group.finished)
          continue;

        //put minimallength as max of all edges mml values
        if(edgeLayoutDescriptorProvider != null) {
          // Example: edges needing first segments of 10 and 20 give the group 20.
          // GroupedLayoutDescriptor then reports this value as the minimal first segment length
          // of every edge in the group.
          double maxLength = 0;
          for(Iterator itt = group.edges.iterator(); itt.hasNext();) {
            Edge edge = (Edge) itt.next();
            //reversed edges start at their original target, so their last segment length is used
            boolean reversedEdge = reversedEdges.getBool(edge);
            EdgeLayoutDescriptor descr = (EdgeLayoutDescriptor) edgeLayoutDescriptorProvider.get(edge);
            if(descr == null)
              descr = defaultDescriptor;
            maxLength = Math.max(maxLength, reversedEdge ?
                                 descr.getMinimalLastSegmentLength() : descr.getMinimalFirstSegmentLength());
          }
          group.minimalLength = maxLength;
        }

        //collect the entrances of the existing paths of the group's edges
        for(final Iterator it2 = group.edges.iterator(); it2.hasNext();) {
          final Edge edge = (Edge) it2.next();
          // Only edges that are not routed in this run contribute entrances, taken from their
          // existing paths.
          if(configuration.getEdgeRouter().isRoutedEdge(edge, graph)) {
            continue;
          }

          final EdgeInfo edgeInfo = context.getPathSearchResult().getEdgeInfo(edge);
          if(edgeInfo != null && edgeInfo.previousPath == null) {
            //the current route as entrances; an orthogonal route also takes part in the segment groups, a
            //route with a slanted segment keeps the info the alignment registers instead of the cut path
            final List entrances = createCellEntrances(edge, getCellSegments(edge));
            if(!entrances.isEmpty()) {
              edgeInfo.previousPath = new Path(edge, entrances);
              if(EdgeRouter.j(edge, graph)) {
                edgeInfo.path = edgeInfo.previousPath;
                context.getPathSearchResult().registerEdgeInfo(edge, edgeInfo);
              }
            }
          }
          if(edgeInfo != null && edgeInfo.previousPath != null) {
            for(Iterator it3 = edgeInfo.previousPath.getEntrances().iterator(); it3.hasNext();) {
              final CellEntrance ce = (CellEntrance) it3.next();
              //skip entrances of cells that contain the target node
              if(!containsNode(ce.getCell(), edge.target())) {
                group.addEntrance(ce);
              }
            }
          }
        }

        group.finished = true;
      }
    }
  }

  /**
   * Returns the parts of the current route of the edge inside the cells it passes, in path order.
   * A segment that runs along a cell border belongs to the cell right of or below it. The parts
   * end where the route has a slanted segment or leaves the partition.
   */
  private List getCellSegments(Edge edge) {
    final List result = new YList();
    final LineSegment[] segments = EdgeRouter.getSegments(edge, getConfiguration().getGraph());
    int segmentIndex = 0;
    for(int i = 0; i < segments.length; i++) {
      final LineSegment segment = segments[i];
      if(!segment.isHorizontal() && !segment.isVertical()) {
        return result;
      }
      final YPoint p = segment.getFirstEndPoint();
      final YPoint q = segment.getSecondEndPoint();
      final boolean vertical = segment.isVertical();
      final Direction dir = vertical ? (q.y < p.y ? Direction.UP : Direction.DOWN) : (q.x < p.x ? Direction.LEFT : Direction.RIGHT);
      final double location = vertical ? p.x : p.y;
      final Interval extent = vertical ? new Interval(p.y, q.y) : new Interval(p.x, q.x);
      final YRectangle bounds = new YRectangle(Math.min(p.x, q.x), Math.min(p.y, q.y), Math.abs(q.x - p.x), Math.abs(q.y - p.y));
      final YList pieces = new YList();
      for(Iterator it = getConfiguration().getEdgeRouter().getPartition().getCells(bounds).iterator(); it.hasNext();) {
        final PartitionCell cell = (PartitionCell) it.next();
        final double min = vertical ? cell.getMinX() : cell.getMinY();
        final double max = vertical ? cell.getMaxX() : cell.getMaxY();
        final Interval piece = Interval.calculateIntersection(extent,
            vertical ? new Interval(cell.getMinY(), cell.getMaxY()) : new Interval(cell.getMinX(), cell.getMaxX()));
        if(location >= min && location < max && piece != null && piece.getSize() > 0) {
          pieces.add(new CellSegmentInfo(edge, segmentIndex, dir, new Interval(location, location), piece, piece, cell));
        }
      }
      final boolean forward = dir == Direction.DOWN || dir == Direction.RIGHT;
      pieces.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          final double min1 = ((SegmentInfo) o1).getMaxExtension().getMin();
          final double min2 = ((SegmentInfo) o2).getMaxExtension().getMin();
          return forward ? Double.compare(min1, min2) : Double.compare(min2, min1);
        }
      });
      double reached = forward ? extent.getMin() : extent.getMax();
      for(Iterator it = pieces.iterator(); it.hasNext();) {
        final SegmentInfo piece = (SegmentInfo) it.next();
        if(Math.abs((forward ? piece.getMaxExtension().getMin() : piece.getMaxExtension().getMax()) - reached) > EPSILON) {
          return result;
        }
        result.add(piece);
        reached = forward ? piece.getMaxExtension().getMax() : piece.getMaxExtension().getMin();
      }
      if(Math.abs((forward ? extent.getMax() : extent.getMin()) - reached) > EPSILON) {
        return result;
      }
      segmentIndex++;
    }
    return result;
  }

  private List createCellEntrances(Edge edge, List sequence) {
    PartitionCell lastCell = null;
    CellEntrance prevEntrance = null;
    int enterSegmentNo = 0;
    final List result = new YList();
    for(Iterator it = sequence.iterator(); it.hasNext(); ) {
      final CellSegmentInfo segInfo = (CellSegmentInfo) it.next();
      if (lastCell == null || segInfo.getCell() != lastCell) {
        lastCell = segInfo.getCell();

        CellEntrance ce = new CellEntrance(segInfo.getCell());
        ce.setPreviousEntrance(prevEntrance);
        final Direction dir = segInfo.getDirection();
        ce.setEnterDirection(dir);
        //first?
        if (prevEntrance == null) {
          //just find first cut and use this as entrance
          final Interval cutForDir = segInfo.getMaxExtension();
          final double loc;
          if(dir != Direction.RIGHT && dir != Direction.DOWN) {
            loc = cutForDir.getMax();
          } else {
            loc = cutForDir.getMin();
          }
          ce.setEnterInterval(new OrthogonalInterval(segInfo.getLocationRange(), loc, dir.isHorizontal()));
        } else {
          final PartitionCell.PartitionCellBorder border = PartitionCell.PartitionCellBorder.valueOfEnterDirection(dir);
          final OrthogonalInterval enterCut = segInfo.getCell().createBorderInterval(border);
          ce.setEnterInterval(new OrthogonalInterval(segInfo.getLocationRange(), enterCut.getLocation(), enterCut.isVertical()));
          final boolean changedDirection = prevEntrance.isDirectionChanged() || prevEntrance.getEnterDirection() != dir;
          ce.setDirectionChanged(changedDirection);
          final EdgeCellInfo previousEdgeCellInfo = new EdgeCellInfo(edge, prevEntrance.getCell(),
                                                                    prevEntrance.getEnterInterval(), ce.getEnterInterval(),
                                                                    prevEntrance.getEnterDirection(), ce.getEnterDirection(),
                                                                    enterSegmentNo);
          ce.setPreviousEdgeCellInfo(previousEdgeCellInfo);
          enterSegmentNo += previousEdgeCellInfo.getBendCount();
        }

        prevEntrance = ce;
        result.add(ce);
      }
    }
    return result;
  }

  protected void initializeCurrentEdge(PathSearchContext context) {
    super.initializeCurrentEdge(context);

    if(!groupingEnabled)
      return;
    final LayoutGraph graph = getConfiguration().getGraph();
    final Edge currentEdge = context.getCurrentEdge();
    final DataProvider dp = graph.getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    currentGroup = (EdgeGroup) dp.get(currentEdge);
    // Replacement caches are valid only while consecutive edges belong to the same group. An
    // ungrouped edge or a change of group starts them afresh.
    if(currentGroup == null || previousGroup == null || !previousGroup.equals(currentGroup)) {
      clearCaches();
    }
    previousGroup = currentGroup;
  }

  private void clearCaches() {
    entranceReplacements.clear();
    pathEntrances.clear();
  }

  protected void finalizeCurrentEdge(PathSearchContext context) {
    if(!groupingEnabled)
      return;
    if(currentGroup!=null)
      recordGroupEntrances(context);
  }

  protected void finalizeEdges(PathSearchContext context) {
    if (!groupingEnabled)
      return;

    // Order matters: paths are first remapped to the entrances the replacements were created from,
    // then those entrances get the intervals of their replacements, and only then are the segments
    // grouped.
    final List edgeGroups = collectEdgeGroups(context);

    remapFinalizedPaths(edgeGroups);

    updateEntranceIntervals(edgeGroups);

    applyEdgeGrouping(context, edgeGroups);
  }

  private List collectEdgeGroups(PathSearchContext context) {
    final Set edgeGroupSet = new HashSet();
    final List edgeGroups = new YList();
    DataProvider dp = getConfiguration().getGraph().getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    for(EdgeCursor ec = context.getEdges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if(dp != null && dp.get(edge) != null && edgeGroupSet.add(dp.get(edge))) {
        edgeGroups.add(dp.get(edge));
      }
    }
    return edgeGroups;
  }

  private void remapFinalizedPaths(List edgeGroups) {
    //now go through all grouped edges, find finalized path entrances and replace them by those of the grouping edges if any
    for(Iterator it1 = edgeGroups.iterator(); it1.hasNext();) {
      final EdgeGroup eg = (EdgeGroup) it1.next();
      for(Iterator it2 = eg.edges.iterator(); it2.hasNext();) {
        final Edge groupEdge = (Edge) it2.next();
        final Path path = getContext().getPathSearch().getFinalizedPath(groupEdge);
        if(path != null && pathEntrances.containsKey(path)) {
          for(Iterator it3 = ((List) pathEntrances.get(path)).iterator(); it3.hasNext();) {
            final CellEntrance entrance = (CellEntrance) it3.next();
            final CellEntrance ce = (CellEntrance) entranceReplacements.get(entrance);
            // A replacement in the path is swapped back for the entrance it was created from, and
            // the next entrance's back link is repointed. Without this, the chain would still lead
            // through the replacement.
            final int index = path.positionOf(entrance);
            path.setEntrance(index, ce);
            if (path.length() > index + 1) {
              path.getEntrance(index + 1).setPreviousEntrance(ce);
            }
          }
        }
      }
    }
  }

  private void updateEntranceIntervals(List edgeGroups) {
    //now update selected entrances of the caches with the used ones
    for(Iterator it1 = edgeGroups.iterator(); it1.hasNext();) {
      final EdgeGroup eg = (EdgeGroup) it1.next();
      final List entrances = eg.entrances;
      if(!entrances.isEmpty()) {
        for(Iterator it2 = entrances.iterator(); it2.hasNext();) {
          CellEntrance ce = (CellEntrance) it2.next();
          if(entranceReplacements.containsKey(ce)) {
            ((CellEntrance) entranceReplacements.get(ce)).setEnterInterval(ce.getEnterInterval());
          }
        }
      }
    }
  }

  private void applyEdgeGrouping(PathSearchContext context, List edgeGroups) {
    //loop over all edges with predefined paths again and try to unify them to the max
    for (Iterator iterator = edgeGroups.iterator(); iterator.hasNext();) {
      final EdgeGroup group = (EdgeGroup) iterator.next();
      //construct EdgeSequences
      final List edgeSequences = new YList();
      for(Iterator edgeIt = group.edges.iterator(); edgeIt.hasNext();) {
        //if we computed the path this run of the algorithm, use it
        final Edge edge = (Edge) edgeIt.next();
        Path path = context.getPathSearch().getFinalizedPath(edge);
        //otherwise query
        if(path == null) {
          path = context.getPathSearchResult().getPath(edge);
        }
        if(path == null)
          continue;
        edgeSequences.add(path);
      }
      //group edgeSequences as much as possible
      final List inputCopy = new YList(edgeSequences);

      // Each round takes the first remaining path and every path starting at the same entrance, or
      // in the same cell with the same direction and the same interval range. The first path
      // always joins its partition, so each round removes at least one path and the loop ends.
      while (!inputCopy.isEmpty()) {
        final List partitioned = new YList();
        final List partition = new YList();
        CellEntrance firstEntrance = null;
        for (Iterator iterator2 = inputCopy.iterator(); iterator2.hasNext();) {
          Path seq = (Path) iterator2.next();
          final CellEntrance ce = seq.getEntrance(0);
          if (firstEntrance == null) {
            firstEntrance = ce;
            partition.add(seq);
            // partitioned holds the edge infos matching the paths in partition, in the same order.
            partitioned.add(context.getPathSearchResult().getEdgeInfo(seq));
            continue;
          }

          boolean take = false;
          //if entrances are the same they canonically have the same incident source entrances
          if (firstEntrance.equals(ce)) {
            take = true;
          } else {
            if (firstEntrance.getCell().equals(ce.getCell())
                //if source entrance are the same for all edges we accept we can group them
                && firstEntrance.getEnterDirection() == ce.getEnterDirection()
                && (firstEntrance.getEnterDirection() == null ||
                    firstEntrance.getEnterInterval().hasSameRange(ce.getEnterInterval()))
              ) {
              take = true;
            }
          }

          if (take) {
            partition.add(seq);
            partitioned.add(context.getPathSearchResult().getEdgeInfo(seq));
          }
        }

        // A single path has nothing to be grouped with. Otherwise refinement runs breadth first:
        // each builder handles one segment index and queues builders for the next index.
        if (partitioned.size() > 1) {
          //refine partition segment by segment
          final YList queue = new YList();
          queue.add(new SegmentGroupBuilder(partitioned, 0));
          while (!queue.isEmpty()) {
            final SegmentGroupBuilder segmentGroupBuilder = (SegmentGroupBuilder) queue.remove(0);
            final YList newGroups = segmentGroupBuilder.splitIntoSegmentGroups();
            if (newGroups.size() > 0) {
              queue.splice(newGroups);
            }
          }
        }

        if (inputCopy.size() == partition.size()) {
          inputCopy.clear();
        } else {
          inputCopy.removeAll(partition);
        }
      }
    }
  }

  protected double calculateStartEntranceCost(final CellEntrance startEntrance) {
    final EdgeGroup currentEdgeGroup = currentGroup;
    if (currentEdgeGroup != null) {
      // Once a group has entrances, any other start entrance costs the invalid grouping penalty.
      // The first routed edge of a group pays nothing.
      if (!currentEdgeGroup.entrances.isEmpty() && !currentEdgeGroup.selectedEntrances.contains(startEntrance)) {
        final EdgeLayoutDescriptor descr = getContext().getCurrentEdgeLayoutDescriptor();
        return descr.getPenaltySettings().getInvalidEdgeGroupingPenalty();
      }
    }
    return 0;
  }

  protected void appendStartEntrances(List list) {
    final EdgeGroup currentEdgeGroup = currentGroup;
    if (groupingEnabled && currentEdgeGroup != null) {
      // The group's entrances are offered as extra start entrances, so later edges of the group
      // can start on the shared path.
      list.addAll(currentEdgeGroup.entrances);
    }
  }

  /**
   * Records the entrances of the finalized path of the current edge as entrances of the current edge group.
   */
  private void recordGroupEntrances(PathSearchContext context) {
    final Path path = context.getPathSearch().getFinalizedPath(context.getCurrentEdge());
    if(path == null) {
      return;
    } else {
      final YList groupEntrancesOfPath = new YList();
      final HashMap groupEntrancesMapping = new HashMap();
      collectCurrentEntrances(context, groupEntrancesOfPath, groupEntrancesMapping);

      for (Iterator iterator = groupEntrancesOfPath.iterator(); iterator.hasNext();) {
        final CellEntrance newCe = (CellEntrance) iterator.next();
        final CellEntrance originalCe = (CellEntrance) groupEntrancesMapping.get(newCe);
        final OrthogonalInterval enterInterval = findEdgeCellInfo(path,originalCe).getEnterInterval();

        // If the path used the whole interval of the entrance, that entrance stays in the group.
        // Otherwise a replacement with the narrower interval takes its place. The replacement is
        // mapped to the entrance it was created from, so remapFinalizedPaths and
        // updateEntranceIntervals can resolve it later.
        if(enterInterval.hasSameRange(originalCe.getEnterInterval())) {
          currentGroup.addEntrance(originalCe);
        } else {
          final CellEntrance replacement = new CellEntrance(newCe);
          replacement.setEnterInterval(enterInterval);
          entranceReplacements.put(replacement, newCe);
          currentGroup.removeEntrance(originalCe);
          currentGroup.addEntrance(replacement);
        }
      }
    }


  }

  /**
   * Falls back to the replacements recorded for the path when the edge info has no cell info for
   * ce. Returns null if neither source matches.
   */
  private EdgeCellInfo findEdgeCellInfo(Path path, CellEntrance ce) {
    final EdgeInfo ei = getContext().getPathSearchResult().getEdgeInfo(path);
    EdgeCellInfo result = ei.getEdgeCellInfo(ce);
    if(result != null) {
      return result;
    }

    List replacements = (List) pathEntrances.get(path);
    for (Iterator iterator = replacements.iterator(); iterator.hasNext();) {
      final CellEntrance newEntrance = (CellEntrance) iterator.next();
      final CellEntrance cachedEntrance = (CellEntrance) entranceReplacements.get(newEntrance);
      if (cachedEntrance.equals(ce)) {
        result = ei.getEdgeCellInfo(newEntrance);
        break;
      }
    }
    return result;
  }

  /**
   * Fills the given collection with the entrances of the current path, omitting entrances in source and target cells.
   * If an entrance of the path is a replacement, the entrance it was created from is added instead.
   * @param context the context
   * @param toFill the collection to be filled
   * @param toOriginal map which maps the entrances in toFill to the entrances of the path
   */
  private void collectCurrentEntrances(PathSearchContext context, YList toFill, HashMap toOriginal) {
    final Path path = context.getPathSearch().getFinalizedPath(context.getCurrentEdge());
    if(path == null)
      return;

    int sz = path.length();

    for(int i = 0; i < sz; i++) {
      final CellEntrance ce = path.getEntrance(i);
      // The stored cost is reset because the entrance may be offered again through
      // appendStartEntrances.
      ce.setCosts(0);
      final PartitionCell partitionCell = ce.getCell();
      //skip entrances in source and target cells
      if (!context.isSourceCell(partitionCell) && !context.isTargetCell(partitionCell)) {

        //use the entrance the path entrance was created from, if any, and remember the replaced path entrance
        CellEntrance toHandle = (CellEntrance) (entranceReplacements.containsKey(ce) ? entranceReplacements.get(ce) : ce);

        // Path entrances that are replacements are remembered per path so that remapFinalizedPaths
        // can swap them back.
        if(ce != toHandle) {
          List list = (List) pathEntrances.get(path);
          if(list == null) {
            list = new YList();
            pathEntrances.put(path, list);
          }
          list.add(ce);
        }

        toOriginal.put(toHandle, ce);
        toFill.add(toHandle);
      }
    }
  }

  private boolean containsNode(PartitionCell cell, Node node) {
    List inCell = getNodes(cell);
    if (inCell == null || !inCell.contains(node)) {
      inCell = getNodeToEdgeDistanceNodes(cell);
      if (inCell == null || !inCell.contains(node)) {
        return false;
      }
    }
    return true;
  }

  private List getNodeToEdgeDistanceNodes(PartitionCell cell) {
    return (List) cell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
  }

  private List getNodes(PartitionCell cell) {
    return (List) cell.getData(PartitionCellKeys.NODES_KEY);
  }

  /**
   * A group is identified by its source node and group id only. The mutable fields are left out of
   * equals and hashCode, so the group can serve as a hash key while entrances are added.
   */
  static final class EdgeGroup {
    private final Node sourceNode;
    private final Object groupId;
    private final List edges;
    private final HashSet selectedEntrances;
    private final List entrances;
    private boolean finished;
    private double minimalLength;

    EdgeGroup(final Node sourceNode, final Object groupId) {
      this.sourceNode = sourceNode;
      this.groupId = groupId;
      this.edges = new YList();
      this.selectedEntrances = new HashSet();
      this.entrances = new YList();
    }

    /**
     * selectedEntrances and entrances are kept in step: the set answers contains and rejects
     * duplicates, the list keeps insertion order.
     */
    public boolean addEntrance(CellEntrance ce) {
      boolean result = selectedEntrances.add(ce);
      if(result)
        entrances.add(ce);
      return result;
    }

    public boolean removeEntrance(CellEntrance ce) {
      boolean result = selectedEntrances.remove(ce);
      if(result)
        entrances.remove(ce);
      return result;
    }

    public List getEdges() {
      return edges;
    }

    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof EdgeGroup)) return false;

      final EdgeGroup edgeGroup = (EdgeGroup) o;

      if (sourceNode != edgeGroup.sourceNode) return false;
      if (groupId != null ? !groupId.equals(edgeGroup.groupId) : edgeGroup.groupId != null) return false;

      return true;
    }

    public int hashCode() {
      int result;
      result = sourceNode != null ? sourceNode.hashCode() : 0;
      result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
      return result;
    }
  }

  private class GroupedLayoutDescriptor extends EdgeLayoutDescriptor {
    private final EdgeLayoutDescriptor delegate;
    private final boolean reversed;
    private final EdgeGroup group;

    GroupedLayoutDescriptor(EdgeLayoutDescriptor delegate, Edge edge, boolean reversed) {
      this.delegate = delegate;
      this.reversed = reversed;
      DataProvider dp = getConfiguration().getGraph().getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
      group = (EdgeGroup) dp.get(edge);
    }

    /**
     * All edges of a group share the group's minimal first segment length.
     */
    public double getMinimalFirstSegmentLength() {
      return group.minimalLength;
    }

    public double getMinimalLastSegmentLength() {
      // A reversed edge's last segment lies at its original source, so the delegate's first
      // segment length applies.
      if (reversed) {
        return delegate.getMinimalFirstSegmentLength();
      }
      return delegate.getMinimalLastSegmentLength();
    }

    public double getMinimalEdgeToEdgeDistance() {
      return delegate.getMinimalEdgeToEdgeDistance();
    }

    public double getMinimalNodeCornerDistance() {
      return delegate.getMinimalNodeCornerDistance();
    }

    public byte getMonotonicPathRestriction() {
      return delegate.getMonotonicPathRestriction();
    }

    public PenaltySettings getPenaltySettings() {
      return delegate.getPenaltySettings();
    }

    public void setMinimalEdgeToEdgeDistance(double minimalEdgeToEdgeDistance) {
      delegate.setMinimalEdgeToEdgeDistance(minimalEdgeToEdgeDistance);
    }

    public void setMinimalNodeCornerDistance(double minimalNodeCornerDistance) {
      delegate.setMinimalNodeCornerDistance(minimalNodeCornerDistance);
    }

    public void setMonotonicPathRestriction(byte monotonicPathRestriction) {
      delegate.setMonotonicPathRestriction(monotonicPathRestriction);
    }

    public void setPenaltySettings(PenaltySettings penaltySettings) {
      delegate.setPenaltySettings(penaltySettings);
    }
  }

  /**
   * Builds segment groups for the segments with the given index of the given edge infos.
   */
  class SegmentGroupBuilder {

    final List edgeInfos;
    final int segmentIndex;
    final HashSet intervals = new HashSet();
    final boolean vertical;

    /**
     * The axis is taken from the first edge info and is used for the grid check in updateCost.
     * edgeInfos must not be empty, and each must have a segment at segmentIndex.
     */
    SegmentGroupBuilder(final List edgeInfos, final int segmentIndex) {
      this.edgeInfos = edgeInfos;
      this.segmentIndex = segmentIndex;
      //find out axis from first segment
      EdgeInfo firstInfo = (EdgeInfo) edgeInfos.get(0);
      vertical = firstInfo.getSegmentInfo(segmentIndex).isVertical();
    }

    /**
     * Groups the segments with the current index and returns the builders for the following segments.
     */
    YList splitIntoSegmentGroups() {
      final YList result = new YList();
      final YList intervalGroups = partitionByDirection();
      HashMap intervalGroupsPerEdgeInfo = new HashMap();
      //compute the cost of each cluster and map each edge info to the cells of its clusters
      ListCell cursor = intervalGroups.firstCell();
      IntervalCluster cheapIntervalGroup;
      while (cursor != null) {
        cheapIntervalGroup = (IntervalCluster) cursor.getInfo();
        cheapIntervalGroup.updateCost();
        for (Iterator iterator = cheapIntervalGroup.edgeInfos.iterator(); iterator.hasNext();) {
          final EdgeInfo edgeInfo = (EdgeInfo) iterator.next();
          boolean lookupOldinfos = intervalGroupsPerEdgeInfo.containsKey(edgeInfo);
          List clustersForEdgeInfo = lookupOldinfos ?
              (List) intervalGroupsPerEdgeInfo.get(edgeInfo) : new YList();
          if (!lookupOldinfos) {
            intervalGroupsPerEdgeInfo.put(edgeInfo, clustersForEdgeInfo);
          }
          clustersForEdgeInfo.add(cursor);
        }
        cursor = cursor.succ();
      }

      // Greedy choice: the cheapest remaining cluster wins, and extendGroup takes its edge infos
      // out of every other cluster. Each edge info therefore ends up in at most one segment group
      // for this segment index.
      while (intervalGroups.size() > 0) {
        final ListCell cheapCell = findCheapestCluster(intervalGroups);
        cheapIntervalGroup = (IntervalCluster) cheapCell.getInfo();
        intervalGroups.removeCell(cheapCell);
        SegmentGroupBuilder segmentGroupBuilder = extendGroup(cheapIntervalGroup, intervalGroups, intervalGroupsPerEdgeInfo);
        if(segmentGroupBuilder == null) {
          continue;
        }
        result.add(segmentGroupBuilder);
      }

      return result;
    }

    /**
     * Turns the seed cluster into a segment group and removes its edge infos from all other
     * clusters that share them. Clusters left empty are dropped from intervalGroups. Returns a
     * builder for the next segment index only when at least two edge infos of the group have a
     * further segment; otherwise returns null.
     */
    private SegmentGroupBuilder extendGroup(IntervalCluster seedGroup, YList intervalGroups, HashMap infoMap) {
      final Set checkedGroups = new HashSet();
      final List groupsToRemove = new YList();
      final YList edgeInfosWithConflict = new YList();
      final List currentGroupSegments = new YList();
      final SegmentGroup segmentGroup = new SegmentGroup(seedGroup.interval, currentGroupSegments);
      for (Iterator iterator = seedGroup.edgeInfos.iterator(); iterator.hasNext();) {
        final EdgeInfo segmentSequence = (EdgeInfo) iterator.next();
        final SegmentInfo segment = segmentSequence.getSegmentInfo(segmentIndex);
        //only clusters with several edge infos form a segment group
        if(seedGroup.edgeInfos.size() > 1) {
          currentGroupSegments.add(segment);
          segment.setSegmentGroup(segmentGroup);
          final List infos = segmentSequence.getEdgeCellInfos();
          for (Iterator iterator1 = infos.iterator(); iterator1.hasNext();) {
            final EdgeCellInfo edgeCellInfo = (EdgeCellInfo) iterator1.next();
            // Only the cell infos whose enter or exit lies on this segment index get the segment
            // group.
            if(edgeCellInfo.getEnterInterval() != null && edgeCellInfo.getEnterSegmentNo() == segmentIndex) {
              edgeCellInfo.setEnterSegmentGroup(segmentGroup);
            }
            if(edgeCellInfo.getExitInterval() != null && edgeCellInfo.getExitSegmentNo() == segmentIndex) {
              edgeCellInfo.setExitSegmentGroup(segmentGroup);
            }
          }
          //only edges with further segments are grouped on the next segment
          if(segmentSequence.segmentCount() > segmentIndex + 1) {
            edgeInfosWithConflict.add(segmentSequence);
          }
        }
        List toCheck = (List) infoMap.get(segmentSequence);
        for (Iterator iterator2 = toCheck.iterator(); iterator2.hasNext();) {
          ListCell cell = (ListCell) iterator2.next();
          IntervalCluster iGroup = (IntervalCluster) cell.getInfo();
          if(iGroup == seedGroup) continue;
          if(checkedGroups.add(cell))
            groupsToRemove.add(cell);
        }
      }
      if (segmentGroup.getSegmentInfos().size() > 0) {
        segmentGroup.computeCommonSegmentInfo();
      }
      for (Iterator it = groupsToRemove.iterator(); it.hasNext();) {
        ListCell cell = (ListCell) it.next();
        //remove clusters that no longer contain any edge info
        if(((IntervalCluster)cell.getInfo()).removeEdgeInfos(seedGroup.edgeInfos)) {
          intervalGroups.removeCell(cell);
        }
      }
      if(edgeInfosWithConflict.size() > 1) {
        return new SegmentGroupBuilder(edgeInfosWithConflict, segmentIndex + 1);
      }
      return null;
    }

    /**
     * The first edge info's direction is the reference; every other direction goes into
     * oppDirGroup. Because of this, sameDirGroup is never empty, and mergeIntervalLists relies on
     * that.
     */
    private YList partitionByDirection() {
      Direction d = null;
      final YList sameDirGroup = new YList();
      final YList oppDirGroup = new YList();
      for (Iterator iterator = edgeInfos.iterator(); iterator.hasNext(); ) {
        final EdgeInfo edgeInfo = (EdgeInfo) iterator.next();
        Direction nextDir = edgeInfo.getSegmentInfo(segmentIndex).getDirection();
        if (d == null) {
          d = nextDir;
        }
        if (d == nextDir) {
          sameDirGroup.add(edgeInfo);
        } else {
          oppDirGroup.add(edgeInfo);
        }
      }

      //sort by ascending minimum and descending maximum of the location ranges
      Comparator comparator = new Comparator() {
        public int compare(Object o, Object o1) {
          final EdgeInfo one = (EdgeInfo) o;
          Interval firstInterval = one.getSegmentInfo(segmentIndex).getLocationRange();
          double lmin = firstInterval.getMin();
          EdgeInfo other = (EdgeInfo) o1;
          final Interval locationRange = other.getSegmentInfo(segmentIndex).getLocationRange();
          double min = locationRange.getMin();
          if (lmin < min) {
            return -1;
          }
          if (lmin > min) {
            return 1;
          }
          double lmax = firstInterval.getMax();
          double max = locationRange.getMax();
          if (lmax > max) {
            return -1;
          }
          if (lmax < max) {
            return 1;
          }
          return 0;
        }
      };
      sameDirGroup.sort(comparator);
      oppDirGroup.sort(comparator);

      final YList sameIntervalGroup = mergeOverlappingIntervals(sameDirGroup);
      final YList oppIntervalGroup = mergeOverlappingIntervals(oppDirGroup);

      return mergeIntervalLists(sameIntervalGroup, oppIntervalGroup);
    }

    private YList mergeOverlappingIntervals(YList edgeInfos) {
      final YList intervalGroups = new YList();
      IntervalCluster intervalGroup = null;
      for (YCursor iterator = edgeInfos.cursor(); iterator.ok(); ) {
        final EdgeInfo edgeInfo = (EdgeInfo) iterator.current();
        // Equal ranges are adjacent after sorting, so one pass collects them into a single
        // cluster.
        if (intervalGroup == null || !intervalGroup.interval.hasSameRange(edgeInfo.getSegmentInfo(segmentIndex).getLocationRange())) {
          //first edge or not the same group. create new group.
          intervalGroup = new IntervalCluster(edgeInfo);
          // group all edge information segments together that are on this interval
          intervalGroups.add(intervalGroup);
        } else {
          //add edges to current group
          intervalGroup.addEdgeInfo(edgeInfo);
        }
        iterator.next();
      }

      //combine area overlapping intervals
      for (ListCell cursor = intervalGroups.firstCell(); cursor != null;) {
        intervalGroup = (IntervalCluster) cursor.getInfo();
        Interval intervalA = intervalGroup.interval;

        ListCell node = intervalGroups.firstCell();
        while(node != cursor) {
          IntervalCluster consideredGroup = (IntervalCluster) node.getInfo();

          Interval intervalB = consideredGroup.interval;
          //if intervalA lies within intervalB, its group also takes the edge infos of the other group
          if (intervalA.coveredBy(intervalB)) {
            intervalGroup.addEdgeInfos(consideredGroup.edgeInfos);
          } else if (intervalA.intersects(intervalB, EPSILON)) {
            // if both intervals intersect, insert a group for the intersection after cursor
            Interval intersection = Interval.calculateIntersection(intervalA, intervalB);
            boolean exitLoop = false;
            ListCell newGroupNode = cursor.succ();
            while(newGroupNode != null) {
              final IntervalCluster groupToCheck = (IntervalCluster) newGroupNode.getInfo();
              final Interval intervalBetween = groupToCheck.interval;

              //insert before the first group that starts after the intersection
              if(intervalBetween.getMin() > intersection.getMin() + EPSILON) break;
              //or before the first group that ends before the intersection
              if(intervalBetween.getMax() < intersection.getMax() - EPSILON) break;
              //if groups have same range, we break
              if (intervalBetween.hasSameRange(intersection)) {
                exitLoop = true;
                break;
              }
              newGroupNode = newGroupNode.succ();
            }
            //a group with the same range is already in the list, so we can ignore
            if(!exitLoop) {
              final IntervalCluster newGroup = new IntervalCluster(intervalGroup, consideredGroup, intersection);
              //check if we have to add at end
              if (newGroupNode == null) {
                intervalGroups.addLast(newGroup);
              } else {
                intervalGroups.insertBefore(newGroup, newGroupNode);
              }
            }
          }
          node = node.succ();
        }

        cursor = cursor.succ();
      }
      return intervalGroups;
    }

    /**
     * Walks both lists from their ends. An equal range merges the opposite cluster into the same
     * direction cluster. If the opposite cluster is covered, it takes the other's edge infos and
     * is kept. If it covers the other, it gives that cluster its edge infos. An overlap adds an
     * intersection cluster unless an equal interval is already recorded in intervals. An opposite
     * cluster that meets no equal or covering range is kept on its own.
     */
    private YList mergeIntervalLists(YList sameIntervalGroup, YList oppIntervalGroup) {
      final YList unified = new YList();
      for(ListCell cell = oppIntervalGroup.lastCell(); cell != null; cell = cell.pred()) {
        IntervalCluster info = (IntervalCluster) cell.getInfo();
        Interval intervalA = info.interval;
        ListCell node = sameIntervalGroup.lastCell();
        //identify according tgt interval
        for (; node != null;) {
          IntervalCluster tgtGroup = (IntervalCluster) node.getInfo();
          Interval intervalB = tgtGroup.interval;
          if (intervalB.hasSameRange(intervalA)) {
            //merge both groups and go to next
            tgtGroup.absorb(info);
            break;
          } else
          if (intervalA.coveredBy(intervalB)) {
            info.addEdgeInfos(tgtGroup.edgeInfos);
            unified.add(info);
            break;
          } else
          if (intervalB.coveredBy(intervalA)) {
            tgtGroup.addEdgeInfos(info.edgeInfos);
          } else if (intervalB.intersects(intervalA, EPSILON)) {
            Interval intersection = Interval.calculateIntersection(intervalB, intervalA);
            //don't create a group for an interval that already has one
            if(!intervals.contains(intersection)) {
              unified.add(new IntervalCluster(tgtGroup, info, intersection));
            }
          }
          node = node.pred();
          if (node == null) {
            unified.add(info);
            break;
          }
        }
      }
      // add all remaining tgt interval groups
      unified.splice(sameIntervalGroup);
      return unified;
    }

    private ListCell findCheapestCluster(YList intervalList) {
      ListCell cheapCell = null;
      double cost = Double.MAX_VALUE;
      ListCell cell = intervalList.firstCell();
      while (cell != null) {
        final IntervalCluster intervalCluster = (IntervalCluster) cell.getInfo();
        final double cellCost = intervalCluster.getCost();
        // Strict comparison, so on equal cost the earliest cluster in the list wins.
        if(cellCost < cost) {
          cheapCell = cell;
          cost = cellCost;
        }
        cell = cell.succ();
      }
      return cheapCell;
    }

    class IntervalCluster {
      YList edgeInfos;
      Set edgeInfoSet;
      Interval interval;
      double cost;

      IntervalCluster(EdgeInfo edgeInfo) {
        this.edgeInfos = new YList();
        this.edgeInfoSet = new HashSet();
        edgeInfos.add(edgeInfo);
        edgeInfoSet.add(edgeInfo);
        this.interval = edgeInfo.getSegmentInfo(segmentIndex).getLocationRange();
        // Every interval of a cluster is recorded in the builder's set, so mergeIntervalLists does
        // not create a second cluster for it.
        intervals.add(interval);
      }

      IntervalCluster(IntervalCluster groupA, IntervalCluster groupB, Interval intersection) {
        this.edgeInfos = new YList(groupA.edgeInfos);
        this.edgeInfoSet = new HashSet(groupA.edgeInfoSet);
        addEdgeInfos(groupB.edgeInfos);
        this.interval = intersection;
        intervals.add(interval);
      }

      public void addEdgeInfo(EdgeInfo edgeInfo) {
        if (edgeInfoSet.add(edgeInfo)) {
          edgeInfos.add(edgeInfo);
        }
      }

      public void addEdgeInfos(YList edgeInfos) {
        for (Iterator iterator = edgeInfos.iterator(); iterator.hasNext();) {
          final EdgeInfo edgeInfo = (EdgeInfo) iterator.next();
          addEdgeInfo(edgeInfo);
        }
      }

      public void absorb(IntervalCluster intervalGroup) {
        edgeInfos.splice(intervalGroup.edgeInfos);
        edgeInfoSet.addAll(intervalGroup.edgeInfoSet);
      }

      public double getCost() {
        return cost;
      }

      /**
       * Cost of a cluster, lower is better: a penalty for leaving out edge infos of the builder,
       * plus GRID_PENALTY if a grid is set and the interval is off it, plus the mean overhang.
       * Example: a builder with 6 edge infos and a cluster holding 3 gives (6 / 3 - 1) * 5 = 5; a
       * cluster holding all 6 gives 0.
       */
      private void updateCost() {
        //general idea: prefer large groups, grid lines and avoid overhanging segments
        double globalCost = edgeInfos.size();
        //edge infos of the builder that are not part of this cluster
        double edgeCountPenalty = ((SegmentGroupBuilder.this.edgeInfos.size() / globalCost) - 1) * SEGMENT_COUNT_WEIGHT;
        //grid penalty
        double gridPenalty = getConfiguration().getEdgeRouter().getGrid() != null &&
            !getConfiguration().getEdgeRouter().getGrid().isOnGrid(interval, vertical) ?
            GRID_PENALTY : 0;

        //overhang penalty
        double overhang = 0;
        // Overhang: how far the cluster interval lies from the preferred end of each segment's
        // range, relative to the range size. For a 20 wide range aligned at its minimum, an
        // interval lying 10 away from that minimum adds 10 / 20 = 0.5.
        for (Iterator iterator = edgeInfos.iterator(); iterator.hasNext();) {
          final EdgeInfo edgeInfo = (EdgeInfo) iterator.next();
          final SegmentInfo segmentInfo = edgeInfo.getSegmentInfo(segmentIndex);
          final Interval locationRange = segmentInfo.getLocationRange();
          // Zero-size ranges are skipped because the overhang is divided by the range size.
          if (locationRange.getSize() == 0) {
            continue;
          }
          final byte alignment = segmentInfo.getPreferredAlignment();
          //-1: aligned at the minimum, 1: aligned at the maximum
          if (alignment == -1) {
            overhang += interval.distanceTo(locationRange.getMin()) / locationRange.getSize();
          } else if (alignment == 1) {
            overhang += interval.distanceTo(locationRange.getMax()) / locationRange.getSize();
          }
        }
        double conflictPenalty = overhang / edgeInfos.size();
        cost = edgeCountPenalty + gridPenalty + conflictPenalty;
      }

      /**
       * Returns true once no edge info is left; the caller then drops the cluster. Otherwise the
       * cost is recomputed, because it depends on the cluster size.
       */
      public boolean removeEdgeInfos(YList edgeInfos) {
        this.edgeInfos.removeAll(edgeInfos);
        if(this.edgeInfos.size() == 0) {
          return true;
        }
        edgeInfoSet.removeAll(edgeInfos);
        //update cost
        updateCost();
        return false;
      }
    }

  }
}
