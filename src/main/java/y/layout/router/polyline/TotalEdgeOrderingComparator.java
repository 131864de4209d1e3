/*
 * Orders the segments that share routing channels and exposes that order as a Comparator over
 * SegmentInfo objects. The constructor does all the work. For each channel not excluded from
 * ordering, it compares every pair of segments and turns their ranges and the directions of
 * neighboring path segments into a signed preference. Depending on how the two edges pass through
 * the channel, that preference is recorded for the pair, used to rearrange the channel's segment
 * list, or added to an EdgeOrderMatrix that holds two nodes per graph edge, one per travel
 * direction. The matrix then becomes a directed graph whose cycles are broken by cost, and a
 * topological ranking yields one position per edge and direction. compare uses a recorded pair
 * preference first and otherwise subtracts those positions.
 */
package y.layout.router.polyline;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.Cycles;
import y.algo.GraphChecker;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.Direction;
import y.util.Maps;
import y.util.pq.BHeapIntNodePQ;
import y.util.pq.IntNodePQ;

/**
 * Comparator imposing a total ordering on segments.
 * 
 */
class TotalEdgeOrderingComparator implements Comparator {

  /**
   * Channels whose segments are ordered; for a channel with recorded pair orders, the list
   * returned by getSegments is cleared and refilled by reorderSegments.
   */
  private final YList channels;
  private final PathSearchResult pathSearchResult;
  /**
   * Preference recorded per ordered pair of segments, with grouped segments replaced by their
   * group's common SegmentInfo. compare returns the stored value as is, so a negative value puts
   * the pair's first segment first.
   */
  private final Map pairOrders;
  private final PathSearchConfiguration configuration;

  /**
   * Rank per edge index for segments heading UP or RIGHT; secondaryPositions holds the ranks for
   * the other direction. Both stay null until computePositions has finished.
   */
  private int[] primaryPositions;
  private int[] secondaryPositions;

  /**
   * Creates a new TotalEdgeOrderingComparator instance
   * that orders the segments of the given channels using the
   * given search result and configuration.
   * @param channels the channels whose segments are ordered
   * @param configuration the context configuration for the path search
   * @param searchResult the result of the path search
   */
  public TotalEdgeOrderingComparator(final YList channels, final PathSearchResult searchResult, final PathSearchConfiguration configuration) {
    this.channels = channels;
    this.pathSearchResult = searchResult;
    this.configuration = configuration;
    this.pairOrders = new HashMap();

    // All ordering is computed here once, so the channels and the search result must be complete
    // when the comparator is built.
    computePositions();
  }

  public int compare(final Object o1, final Object o2) {
    final SegmentInfo segInfo1 = (SegmentInfo)o1;
    final SegmentInfo segInfo2 = (SegmentInfo)o2;

    // Grouped segments are compared through their group's common SegmentInfo, matching the keys
    // recordOrder stores, so group members share the group's recorded order.
    final SegmentInfo s1 = segInfo1.getSegmentGroup() != null ? segInfo1.getSegmentGroup().getCommonSegmentInfo() : segInfo1;
    final SegmentInfo s2 = segInfo2.getSegmentGroup() != null ? segInfo2.getSegmentGroup().getCommonSegmentInfo() : segInfo2;

    // A recorded preference overrides the global ranking. The reverse lookup negates the stored
    // value: a stored -5 for (a, b) yields +5 when asked for (b, a).
    final SegmentPair pair = new SegmentPair(s1, s2);
    if (pairOrders.containsKey(pair)) {
      return ((Integer)pairOrders.get(pair)).intValue();
    } else {
      final SegmentPair reversePair = new SegmentPair(s2, s1);
      if (pairOrders.containsKey(reversePair)) {
        return -((Integer)pairOrders.get(reversePair)).intValue();
      }
    }

    //get the horizontal position sign of the segments
    final boolean pos1 = segInfo1.isVertical() ? Direction.UP == segInfo1.getDirection() : Direction.RIGHT == segInfo1.getDirection();
    final boolean pos2 = segInfo2.isVertical() ? Direction.UP == segInfo2.getDirection() : Direction.RIGHT == segInfo2.getDirection();

    // Ranks are negated removal orders from rankNodes, so the node that left the queue earlier has
    // the larger rank and sorts later. For example, ranks -2 and -5 give 3, which places segInfo2
    // first.
    return (pos1 ?
            primaryPositions[segInfo1.getEdge().index()] : secondaryPositions[segInfo1.getEdge().index()])
            -
            (pos2 ?
                    primaryPositions[segInfo2.getEdge().index()] : secondaryPositions[segInfo2.getEdge().index()]);

  }

  private void computePositions() {
    // The matrix covers every edge of the configuration graph twice, once per direction, so
    // constraints from all channels accumulate before the single ranking in assignPositions.
    final EdgeOrderMatrix orderMatrix = new EdgeOrderMatrix(configuration.getGraph());

    for (final YCursor cursor = channels.cursor(); cursor.ok(); cursor.next()) {
      final Channel channel = (Channel)cursor.current();
      if (!channel.isExcludedFromOrdering()) {
        orderChannelSegments(channel, orderMatrix);
      }
    }

    assignPositions(orderMatrix);
  }

  /**
   * Compares every pair of the channel's segments and routes each nonzero preference, based on the
   * pair's edge statuses, into pairOrders, the channel-local record list, the global matrix, or
   * several of these.
   */
  private void orderChannelSegments(final Channel channel, final EdgeOrderMatrix orderMatrix) {
    // segInfos, orderSigns and channelEdgeStatus are parallel arrays: both loops walk getSegments
    // in the same order, so index i means the same segment in all three.
    final SegmentInfo[] segInfos = new SegmentInfo[channel.getSegments().size()];
    final OrderSigns[] orderSigns = new OrderSigns[segInfos.length];
    final ChannelEdgeStatus[] channelEdgeStatus = createEdgeStatuses(channel);

    int i = 0;
    for (final Iterator it = channel.getSegments().iterator(); it.hasNext(); i++) {
      final SegmentInfo segInfo = (SegmentInfo)it.next();
      segInfos[i] = segInfo;
      orderSigns[i] = neighborSigns(segInfo);
    }

    // the following new YList stores the orders between SegmentInfos
    final YList segInfoOrders = new YList();

    for (i = 0; i < segInfos.length; i++) {
      final SegmentInfo segInfo1 = segInfos[i];
      final OrderSigns order1 = orderSigns[i];
      final Edge edge1 = segInfo1.getEdge();
      final Interval channelInterval1 = segInfo1.getLocationRange();

      final ChannelEdgeStatus edgeStatus1 = channelEdgeStatus[i];

      // Each unordered pair is visited once, with i < j. Members of the same segment group are
      // skipped because the group is placed as a unit.
      for (int j = i + 1; j < segInfos.length; j++) {
        final SegmentInfo segInfo2 = segInfos[j];
        if (segInfo1.getSegmentGroup() != null && segInfo1.getSegmentGroup() == segInfo2.getSegmentGroup()) {
          continue;
        }

        final OrderSigns order2 = orderSigns[j];
        final Edge edge2 = segInfo2.getEdge();
        final Interval channelInterval2 = segInfo2.getLocationRange();
        final ChannelEdgeStatus edgeStatus2 = channelEdgeStatus[j];

        // Set for disjoint ranges and for preferences forced by neighbors inside a minimum
        // extension; these are the ones recorded per pair in the UNMERGED and fallback cases.
        boolean arbitrary = false;

        // Signed preference for the pair: negative puts segInfo1 before segInfo2, positive after
        // it, and zero stores nothing.
        int candidateTotalPosition = 0;

        // Ranges that only touch count as disjoint. For example, [0, 2] and [4, 6] pass the test
        // with 2 <= 4, then 0 < 6 gives -5, so segInfo1 goes first. Two equal points such as [3,
        // 3] and [3, 3] fail both inner tests and get 0.
        if ((channelInterval1.getMax() <= channelInterval2.getMin()) || (channelInterval1.getMin() >= channelInterval2.getMax())) {
          // the intervals are disjoint
          if (channelInterval1.getMin() < channelInterval2.getMax()) {
            candidateTotalPosition = -5;
            arbitrary = true;
          } else if (channelInterval2.getMin() < channelInterval1.getMax()) {
            candidateTotalPosition = 5;
            arbitrary = true;
          } else {
            candidateTotalPosition = 0;
          }
        } else {
          // the intervals are not fully disjoint
          final Interval lowerInterval1 = getLowerExtent(segInfo1);
          final Interval upperInterval1 = getUpperExtent(segInfo1);
          final Interval lowerInterval2 = getLowerExtent(segInfo2);
          final Interval upperInterval2 = getUpperExtent(segInfo2);

          // orders from neighbors within the minimum extension
          int preferredOrder = 0;
          // orders from neighbors outside the minimum extension
          int neighborOrder = 0;

          // When an end of one segment comes within 1.0 of the other segment, the direction of the
          // neighbor at that end votes. Votes from segInfo2's ends are subtracted because the
          // preference is measured from segInfo1's side. A vote counts as preferred only if that
          // end also lies within the other segment's widened minimum extension.
          if (isNear(lowerInterval1, segInfo2)) {
            if (isWithinMinExtension(lowerInterval1, segInfo2)) {
              preferredOrder += order1.getBackwardSign();
            } else {
              neighborOrder += order1.getBackwardSign();
            }
          }

          if (isNear(upperInterval1, segInfo2)) {
            if (isWithinMinExtension(upperInterval1, segInfo2)) {
              preferredOrder += order1.getForwardSign();
            } else {
              neighborOrder += order1.getForwardSign();
            }
          }

          if (isNear(lowerInterval2, segInfo1)) {
            if (isWithinMinExtension(lowerInterval2, segInfo1)) {
              preferredOrder -= order2.getBackwardSign();
            } else {
              neighborOrder -= order2.getBackwardSign();
            }
          }

          if (isNear(upperInterval2, segInfo1)) {
            if (isWithinMinExtension(upperInterval2, segInfo1)) {
              preferredOrder -= order2.getForwardSign();
            } else {
              neighborOrder -= order2.getForwardSign();
            }
          }

          // Preferred votes decide first, then other neighbor votes, then the comparison of
          // centers, then the difference of preferred alignments. Only the first case is marked
          // arbitrary. For example, preferred votes of +1 and -1 cancel to 0, so the neighbor
          // votes decide.
          if (preferredOrder != 0) {
            // preferred order fixed? -> check it!
            candidateTotalPosition += preferredOrder;
            arbitrary = true;
          } else if (neighborOrder != 0) {
            // improvement of used default order
            // that keeps edges separated
            candidateTotalPosition += neighborOrder;
          } else {
            // Centers 3 and 5 give -1, so segInfo1 goes first.
            final int centerOrder = compareCenters(channelInterval1, channelInterval2);
            if (centerOrder != 0) {
              candidateTotalPosition += centerOrder;
            } else {
              candidateTotalPosition += segInfo1.getPreferredAlignment() - segInfo2.getPreferredAlignment();
            }
          }
        }

        // A zero preference is dropped entirely. Otherwise the two edge statuses decide whether
        // the value goes to the pair record, to the global matrix, or to both.
        if (candidateTotalPosition != 0) {
          // is the order from segInfo1 to segInfo2 contradicting
          // the already orders?
          if (edgeStatus1.state == ChannelEdgeStatus.UNMERGED && edgeStatus2.state == ChannelEdgeStatus.UNMERGED) {
            // the most simple case
            if (arbitrary) {
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            }
            // Two edges that each cross the channel once: the preference also enters the global
            // matrix, so it influences the positions compare falls back on.
            orderMatrix.addOrderConstraint(segInfo1, segInfo2, candidateTotalPosition);
          } else if (edgeStatus1.equals(edgeStatus2)) {
            // do only add new total order constraints
            // for parallelly routed channels
            // that prefer a certain ordering
            if (edgeStatus1.state == ChannelEdgeStatus.PARALLEL) {
              // remember arbitrary orders
              // between parallelly routed adjacent segments
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            } else if (arbitrary) {
              // remember arbitrary order
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            } else {
              // reverse order
              candidateTotalPosition = -candidateTotalPosition;
              // remember order
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            }
          } else if (edgeStatus1.state == ChannelEdgeStatus.OPPOSED && edgeStatus2.state == ChannelEdgeStatus.OPPOSED) {
            // add total order constraints for opposed routed segments
            // only if they have identical directions,
            // otherwise just remember the order
            if (edgeStatus1.representative.getDirection() == edgeStatus2.representative.getDirection()) {
              // Two different edges, both OPPOSED: a matrix constraint is added only when their
              // representatives point the same way. Same-edge pairs never reach this branch,
              // because the equals test above is identity on the one status object shared by all
              // of an edge's segments. That branch records the preference and reverses it when the
              // status is OPPOSED and the preference is not arbitrary.
              orderMatrix.addOrderConstraint(segInfo1, segInfo2, candidateTotalPosition);
            } else {
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            }
          } else if ((edgeStatus1.state == ChannelEdgeStatus.OPPOSED ||
                  edgeStatus2.state == ChannelEdgeStatus.OPPOSED)) {
            // only add new total order constraints in order to align
            // both parallelly routed ends
            if (edgeStatus1.state == ChannelEdgeStatus.PARALLEL ||
                    edgeStatus2.state == ChannelEdgeStatus.PARALLEL) {
              // One edge OPPOSED and the other PARALLEL: besides the pair record, a constraint
              // goes between the segments that follow each edge's representative, taken from the
              // opposed edge's side. Its sign follows the opposed representative's direction:
              // RIGHT or DOWN gives -|c|, and any other direction gives +|c|. For example, c = -5
              // with direction LEFT gives +5.
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);

              final EdgeInfo edge1Info = pathSearchResult.getEdgeInfo(edge1);
              final SegmentInfo nextNeighbor1 = edge1Info.getNextSegment(edgeStatus1.representative);

              final EdgeInfo edge2Info = pathSearchResult.getEdgeInfo(edge2);
              final SegmentInfo nextNeighbor2 = edge2Info.getNextSegment(edgeStatus2.representative);

              if (edgeStatus1.state == ChannelEdgeStatus.OPPOSED) {
                // pull opposedly merged paths together
                final Direction direction1 = edgeStatus1.representative.getDirection();

                orderMatrix.addOrderConstraint(nextNeighbor1,
                        nextNeighbor2,
                        direction1 == Direction.RIGHT ||
                                direction1 == Direction.DOWN ?
                                -Math.abs(candidateTotalPosition) :
                                Math.abs(candidateTotalPosition)
                );
              } else {
                final Direction direction2 = edgeStatus2.representative.getDirection();
                orderMatrix.addOrderConstraint(nextNeighbor2,
                        nextNeighbor1,
                        direction2 == Direction.RIGHT ||
                                direction2 == Direction.DOWN ?
                                -Math.abs(candidateTotalPosition) :
                                Math.abs(candidateTotalPosition)
                );
              }

            } else {
              // remember arbitrary order
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            }
          } else {
            // remember arbitrary order
            if (arbitrary) {
              // The remaining cases are different edges where neither is OPPOSED and not both are
              // UNMERGED, that is, PARALLEL paired with UNMERGED or PARALLEL. They are treated
              // like two UNMERGED edges.
              recordOrder(segInfo1, segInfo2, candidateTotalPosition, segInfoOrders);
            }
            orderMatrix.addOrderConstraint(segInfo1, segInfo2, candidateTotalPosition);
          }
        }
      }
    }

    // Pair records rearrange this channel's list right away; matrix constraints wait until
    // assignPositions.
    if (segInfoOrders.size() > 0) {
      // reorder the list of segments according to the computed SegmentInfo
      // orders
      reorderSegments(channel.getSegments(), segInfoOrders);
    }
  }

  /**
   * False when si2 has no minimum extension. Otherwise the extent must be covered by si2's minimum
   * extension widened by 1.0 on each side, so [4, 6] is tested as [3, 7].
   */
  private boolean isWithinMinExtension(final Interval extent, final SegmentInfo si2) {
    if (si2.getMinExtension() == null) {
      return false;
    } else {
      return extent.coveredBy(
              new Interval(si2.getMinExtension().getMin() - 1.0, si2.getMinExtension().getMax() + 1.0)
      );
    }
  }

  /**
   * The tolerance of 1.0 lets ranges that are one unit apart still count as adjacent.
   */
  private boolean isNear(final Interval extent, final SegmentInfo si2) {
    return extent.distanceTo(si2.getMaxExtension()) <= 1.0;
  }

  /**
   * Uses the same common-group keys as compare, and ignores a pair that collapses to one group. A
   * later record for the same ordered pair replaces the value in pairOrders, while segInfoOrders
   * keeps every record.
   */
  private void recordOrder(final SegmentInfo segInfo1, final SegmentInfo segInfo2, final int candidateTotalPosition, final YList segInfoOrders) {
    final SegmentInfo s1 = segInfo1.getSegmentGroup() != null ? segInfo1.getSegmentGroup().getCommonSegmentInfo() : segInfo1;
    final SegmentInfo s2 = segInfo2.getSegmentGroup() != null ? segInfo2.getSegmentGroup().getCommonSegmentInfo() : segInfo2;

    if (s1 == s2) {
      return;
    }
    final SegmentPair pair = new SegmentPair(s1, s2);
    pairOrders.put(pair, new Integer(candidateTotalPosition));
    // The segment with the negative side goes first, e.g. -5 gives (s1, s2), an edge s1 → s2.
    segInfoOrders.add(candidateTotalPosition < 0 ? new SegmentPair(s1, s2) : new SegmentPair(s2, s1));
  }

  /**
   * Rebuilds the channel's segment list from the recorded pair orders. Recorded segments are
   * ranked through an order graph and placed first in rank order, with groups expanded to all
   * their members. Every other segment is then reinserted at its old index, and the given list is
   * cleared and refilled in place.
   */
  private void reorderSegments(final List segments, final YList segInfoOrders) {
    //construct order graph for the segments
    final Graph orderGraph = new Graph();
    final EdgeMap costs = orderGraph.createEdgeMap();

    final YList nodeList = new YList();
    final YList segmentList = new YList();

    final Set segmentSet = new HashSet(segments.size());

    final NodeMap nodeMap = orderGraph.createNodeMap();
    final Map segInfo2node = new HashMap();

    // Each record adds one unit-cost edge from the segment that goes first to the other one;
    // repeated records produce parallel edges.
    for (final Iterator it = segInfoOrders.iterator(); it.hasNext();) {
      final SegmentPair pair = (SegmentPair)it.next();

      final SegmentInfo s1 = pair.first;
      // segmentSet.add is false for a segment already seen, so each segment gets one node. Nodes
      // are created in nodeList order, which rankNodes relies on when it indexes ranks by both
      // array position and node index.
      if (segmentSet.add(s1)) {
        final Node node = orderGraph.createNode();
        nodeList.add(node);
        segInfo2node.put(s1, node);
        nodeMap.set(node, s1);
        segmentList.add(s1);
      }
      final SegmentInfo s2 = pair.second;
      if (segmentSet.add(s2)) {
        final Node node = orderGraph.createNode();
        nodeList.add(node);
        segInfo2node.put(s2, node);
        nodeMap.set(node, s2);
        segmentList.add(s2);
      }
      final Edge orderEdge = orderGraph.createEdge((Node)segInfo2node.get(s1), (Node)segInfo2node.get(s2));

      costs.setInt(orderEdge, 1);
    }
    Node[] nodes = new Node[nodeList.size()];
    nodes = (Node[])nodeList.toArray(nodes);

    final int[] ranks = rankNodes(orderGraph, nodes, costs);

    final Map segInfo2Rank = new HashMap();
    for (int i = 0; i < nodes.length; i++) {
      segInfo2Rank.put(nodeMap.get(nodes[i]), new Integer(ranks[i]));

    }
    // Sorts by descending rank, so the node removed first in rankNodes comes first. For example,
    // ranks -1 and -3 put the -1 segment ahead.
    segmentList.sort(new Comparator() {
      public int compare(final Object o1, final Object o2) {
        final SegmentInfo segInfo1 = (SegmentInfo)o1;
        final SegmentInfo segInfo2 = (SegmentInfo)o2;

        final int pos1 = ((Integer)segInfo2Rank.get(segInfo1)).intValue();
        final int pos2 = ((Integer)segInfo2Rank.get(segInfo2)).intValue();

        return pos2 - pos1;
      }
    });

    // A grouped entry pulls in every member of its group. Marking the members in segmentSet stops
    // the next loop from inserting them a second time.
    final YList orderedSegments = new YList();
    for (final Iterator it = segmentList.iterator(); it.hasNext();) {
      final SegmentInfo current = (SegmentInfo)it.next();
      if (current.getSegmentGroup() != null) {
        final List commonSegments = current.getSegmentGroup().getSegmentInfos();
        segmentSet.addAll(commonSegments);
        orderedSegments.addAll(commonSegments);
      } else {
        orderedSegments.add(current);
      }
    }

    // Segments without any record keep their original index. For example, original [a, b, c, d]
    // with ordered [c, a] inserts b at 1 and d at 3, giving [c, b, a, d].
    int index = 0;
    for (final Iterator it = segments.iterator(); it.hasNext(); index++) {
      final SegmentInfo current = (SegmentInfo)it.next();
      if (segmentSet.add(current)) {
        orderedSegments.add(index, current);
      }
    }

    segments.clear();
    segments.addAll(orderedSegments);
  }


  /**
   * Creates one ChannelEdgeStatus per edge and stores it at each list position of that edge's
   * segments, so all segments of an edge in this channel share the object.
   */
  private ChannelEdgeStatus[] createEdgeStatuses(final Channel channel) {
    final List segInfos = channel.getSegments();
    final ChannelEdgeStatus[] edgeStatus = new ChannelEdgeStatus[segInfos.size()];

    int i = 0;

    final Map map = new HashMap();
    for (final Iterator it = segInfos.iterator(); it.hasNext(); i++) {
      final SegmentInfo segInfo = (SegmentInfo)it.next();
      final Edge edge = segInfo.getEdge();
      final ChannelEdgeStatus status;
      if (map.containsKey(edge)) {
        status = (ChannelEdgeStatus)map.get(edge);
        status.add(segInfo);
      } else {
        status = new ChannelEdgeStatus(segInfo);
        map.put(edge, status);
      }
      edgeStatus[i] = status;
    }

    return edgeStatus;
  }

  /**
   * Takes the segments just before and after this one along its edge's path; a null neighbor later
   * contributes sign 0.
   */
  private OrderSigns neighborSigns(final SegmentInfo segmentInfo) {
    final EdgeInfo edgeInfo = pathSearchResult.getEdgeInfo(segmentInfo.getEdge());

    final SegmentInfo neighbor1 = edgeInfo.getPreviousSegment(segmentInfo);
    final SegmentInfo neighbor2 = edgeInfo.getNextSegment(segmentInfo);

    return new OrderSigns(neighbor1, segmentInfo, neighbor2);
  }

  /**
   * For a horizontal segment with minimum extension [4, 6] and maximum extension [0, 10], the
   * lower extent is [0, 4]; a vertical segment with the same values gets [6, 10].
   */
  private Interval getLowerExtent(final SegmentInfo segInfo) {
    if (segInfo.getMinExtension() == null) {
      return segInfo.getMaxExtension();
    } else if (segInfo.isVertical()) {
      return new Interval(segInfo.getMinExtension().getMax(), segInfo.getMaxExtension().getMax());
    } else {
      return new Interval(segInfo.getMaxExtension().getMin(), segInfo.getMinExtension().getMin());
    }
  }

  /**
   * Mirrors getLowerExtent: the same horizontal example gives [6, 10], and the vertical one gives
   * [0, 4].
   */
  private Interval getUpperExtent(final SegmentInfo segInfo) {
    if (segInfo.getMinExtension() == null) {
      return segInfo.getMaxExtension();
    } else if (segInfo.isVertical()) {
      return new Interval(segInfo.getMaxExtension().getMin(), segInfo.getMinExtension().getMin());
    } else {
      return new Interval(segInfo.getMinExtension().getMax(), segInfo.getMaxExtension().getMax());
    }
  }

  /**
   * Casting NaN to int gives 0 in Java, so a NaN center produces no preference here.
   */
  private int compareCenters(final Interval channelInterval1, final Interval channelInterval2) {
    return (int)signum(channelInterval1.getCenter() - channelInterval2.getCenter());
  }

  /**
   * Returns <code>1.0</code> if the value is greater than zero, <code>-1.0</code>
   * if the value is less than zero, <code>NaN</code> if the value is NaN
   * and the value itself otherwise.
   */
  private static double signum(final double d) {
    if (Double.isNaN(d)) {
      return Double.NaN;
    }
    if (d > 0.0) {
      return 1.0;
    }
    if (d < 0.0) {
      return -1.0;
    }
    return d;
  }

  /**
   * Turns the triangular matrix into a directed graph over 2 * E nodes. A positive value at (i1,
   * i2) becomes edge i1 → i2 and a negative one edge i2 → i1, weighted by the magnitude; zero adds
   * no edge. Ranks at indices 0..E-1 belong to the UP/RIGHT nodes and E..2E-1 to the opposite
   * ones, matching the layout of addOrderConstraint.
   */
  private void assignPositions(final EdgeOrderMatrix orderMatrix) {
    final Graph orderGraph = new Graph();

    final int nodeCount = orderMatrix.getNodeCount();
    final Node[] nodes = new Node[nodeCount];
    for (int i = 0; i < nodeCount; i++) {
      nodes[i] = orderGraph.createNode();
    }

    final EdgeMap costs = orderGraph.createEdgeMap();

    for (int i1 = 1; i1 < nodeCount; i1++) {
      for (int i2 = 0; i2 < i1; i2++) {
        final byte orderValue = orderMatrix.getValue(i1, i2);

        if (orderValue > 0) {
          final Edge orderEdge = orderGraph.createEdge(nodes[i1], nodes[i2]);
          costs.setInt(orderEdge, orderValue);
        } else if (orderValue < 0) {
          final Edge orderEdge = orderGraph.createEdge(nodes[i2], nodes[i1]);
          costs.setInt(orderEdge, -orderValue);
        }

      }
    }

    final int[] ranks = rankNodes(orderGraph, nodes, costs);

    //split rankings into primary and secondary
    primaryPositions = new int[configuration.getGraph().E()];
    secondaryPositions = new int[configuration.getGraph().E()];

    // Both copies rely on the matrix having been sized from the same graph, so ranks has exactly 2
    // * E entries.
    System.arraycopy(ranks, 0, primaryPositions, 0, primaryPositions.length);
    System.arraycopy(ranks, primaryPositions.length, secondaryPositions, 0, secondaryPositions.length);
  }

  /**
   * Removes all cycles from the given graph while retaining as much
   * edge costs as possible. The cost information is contained in the
   * given DataProvider which associates integral cost values to all
   * edges.
   *
   * If the graph is already acyclic, this method returns immediately.
   * Otherwise, as long as the graph contains a cycle, the minimum cost
   * of the cycle's edges is subtracted from each edge of the cycle and from
   * its symmetric edge in the other routing direction. Pairs of edges whose
   * cost drops to zero are removed from the graph. Afterwards the removed
   * pairs are sorted by descending cost and reinserted one by one; a pair
   * that makes the graph cyclic again is removed again.
   * <b>Note that this method alters the given graphs structure.</b>
   *
   * @param g the graph to be made acyclic
   * @param costs the cost data for the graph's edges. Should be
   * non-negative.
   */
  void breakCycles(final Graph g, final DataProvider costs) {
    if (GraphChecker.isAcyclic(g)) {
      return;
    }

    // this map contains the modified costs of all edges
    // during the cycle search
    final EdgeMap addedCosts = Maps.createHashedEdgeMap();

    EdgeList edges;
    int minPriority;

    {
      for (final EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final int w = costs.getInt(e);
        addedCosts.setInt(e, w);
      }

      // Node i and node i ± N/2 are treated as the two directions of one edge, the layout
      // EdgeOrderMatrix uses; the symmetric edge is found by shifting both endpoints across that
      // split.
      final Node[] nodes = g.getNodeArray();
      final int nodeCount = g.N();
      final int halfNodeCount = nodeCount / 2;

      final YList removedEdges = new YList();

      // not acyclic? -> reduce the costs of the edges of a cycle
      while (!(edges = Cycles.findCycle(g, true)).isEmpty()) {
        // can't calculate proper order if self loops exist
        if (edges.size() == 1) {
          throw new IllegalStateException("Selfloop in Order Graph!");
        }

        // For example, a cycle with costs 3 and 5 drops to 0 and 2. The zero-cost edge and its
        // symmetric partner are removed, which breaks that cycle.
        minPriority = Integer.MAX_VALUE;

        // calculate the minimum cost of the edges in the cycle
        for (EdgeCursor c = edges.edges(); c.ok(); c.next()) {
          final int w = addedCosts.getInt(c.edge());
          if (w < minPriority) {
            minPriority = w;
          }
        }

        // subtract this (minimum) priority from the priority
        // of all edges of the cycle
        for (EdgeCursor c = edges.edges(); c.ok(); c.next()) {
          final Edge e = c.edge();
          final int mySource = e.source().index();
          final int myTarget = e.target().index();

          // determine the symmetric edge to the cycle edge
          // in the other routing direction
          final int symmetricSource = mySource >= halfNodeCount ? mySource - halfNodeCount : mySource + halfNodeCount;
          final int symmetricTarget = myTarget >= halfNodeCount ? myTarget - halfNodeCount : myTarget + halfNodeCount;

          // The symmetric edge receives the cycle edge's reduced cost, overwriting its own value
          // in addedCosts.
          final Edge sym = nodes[symmetricSource].getEdgeFrom(nodes[symmetricTarget]);

          final int newCost = addedCosts.getInt(e) - minPriority;

          addedCosts.setInt(e, newCost);
          addedCosts.setInt(sym, newCost);

          // remove those edges from the graph that have a new priority of zero
          if (newCost == 0) {
            final ReversibleEdgePair pair = new ReversibleEdgePair(g, e, sym);
            pair.removeEdges();
            removedEdges.add(pair);
          }
        }
      }
      // Retries removed pairs by their original cost from costs, not the reduced one, highest
      // first.
      removedEdges.sort(new EdgeCostComparator(costs));


      final YCursor c = removedEdges.cursor();
      while (c.ok()) {
        final ReversibleEdgePair pair = (ReversibleEdgePair)c.current();
        pair.restoreEdges();
        if (!GraphChecker.isAcyclic(g)) {
          pair.removeEdges();
        }

        c.next();
      }
    }

  }

  /**
   * Removes and reinserts an edge together with its symmetric partner. The partner is only touched
   * when it is non-null and its presence in the graph matches the operation, so a partner already
   * handled by another pair is left alone.
   */
  private static class ReversibleEdgePair {
    private final Edge edge;
    private final Edge reverseEdge;
    private final Graph graph;

    private ReversibleEdgePair(final Graph graph, final Edge edge, final Edge reverseEdge) {
      this.edge = edge;
      this.reverseEdge = reverseEdge;
      this.graph = graph;
    }

    void restoreEdges() {
      graph.reInsertEdge(edge);
      if (reverseEdge != null && !graph.contains(reverseEdge)) {
        graph.reInsertEdge(reverseEdge);
      }
    }

    void removeEdges() {
      graph.removeEdge(edge);
      if (reverseEdge != null && graph.contains(reverseEdge)) {
        graph.removeEdge(reverseEdge);
      }
    }
  }

  /**
   * Orders pairs by the provider's cost of their main edge, highest first; the reverse edge's cost
   * is not consulted.
   */
  static final class EdgeCostComparator implements Comparator {
    private DataProvider provider;

    EdgeCostComparator(final DataProvider provider) {
      this.provider = provider;
    }

    public int compare(final Object o1, final Object o2) {
      final ReversibleEdgePair e1 = (ReversibleEdgePair)o1;
      final ReversibleEdgePair e2 = (ReversibleEdgePair)o2;

      final int w1 = provider.getInt(e1.edge);
      final int w2 = provider.getInt(e2.edge);

      return w2 - w1;
    }
  }

  /**
   * Breaks cycles, then numbers nodes in topological order through a min-priority queue. A ready
   * node whose mirror (index ± N/2) already has a rank gets that rank negated as its priority, so
   * it leaves the queue ahead of positive priorities. For example, with four nodes and sources 0
   * and 2, node 0 gets priority 1 and node 2 priority -1, so node 2 is removed first. The returned
   * ranks are the negated removal orders.
   */
  private int[] rankNodes(final Graph g, final Node[] nodes, final EdgeMap costs) {
    breakCycles(g, costs);

    final IntNodePQ pq = new BHeapIntNodePQ(g);
    int current = 1;
    final int[] preds = new int[g.N()];
    final int[] ranks = new int[g.N()];
    final int halfSize = g.N() / 2;
    for (int i = 0; i < nodes.length; i++) {
      final Node node = nodes[i];
      final int indegree = node.inDegree();
      if (indegree == 0) {
        // the node at the symmetric position
        final int otherSource = i < halfSize ? i + halfSize : i - halfSize;

        if (ranks[otherSource] != 0) {
          //rank of other source already defined, let the priority be the inverse one
          ranks[i] = -ranks[otherSource];
          pq.add(node, ranks[i]);
        } else {
          //no rank for other source defined, just set a rank
          ranks[i] = current;
          pq.add(node, current++);
        }
      } else {
        // In-degrees are read after breakCycles has altered the graph, so only the surviving edges
        // count.
        preds[i] = node.inDegree();
      }
    }

    int removalOrder = 1;

    while (!pq.isEmpty()) {
      final Node node = pq.removeMin();
      ranks[node.index()] = removalOrder++;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        final Node target = edge.target();
        // This is a post-decrement, so pred == 1 means the last remaining predecessor was just
        // processed and the target is ready.
        int pred = preds[target.index()]--;
        if (pred == 1) {
          final Node inverseTarget = target.index() < halfSize ? nodes[target.index() + halfSize] : nodes[target.index() - halfSize];
          if (ranks[inverseTarget.index()] != 0) {
            // In this case the target's rank slot stays 0 until its removal writes the removal
            // order.
            pq.add(target, -ranks[inverseTarget.index()]);
          } else {
            ranks[target.index()] = current;
            pq.add(target, current++);
          }
        }
      }
    }

    for (int i = 0; i < ranks.length; i++) {
      //post (re-)order numbering
      ranks[i] = -ranks[i];
    }

    return ranks;
  }

  /**
   * Tracks how one edge runs through a channel: UNMERGED while it has a single segment there,
   * PARALLEL or OPPOSED once more segments arrive. The representative is the segment with the
   * lowest segment index seen so far.
   */
  public static final class ChannelEdgeStatus {
    private static final byte UNMERGED = 0;
    private static final byte PARALLEL = 1;
    private static final byte OPPOSED = 2;

    private List segments = new YList();
    private byte state;
    private SegmentInfo representative;

    public ChannelEdgeStatus(final SegmentInfo segment) {
      segments.add(segment);
      state = UNMERGED;
      representative = segment;
    }

    /**
     * The state is overwritten on every call and compared against the representative current at
     * that moment, so with three segments only the last comparison counts.
     */
    public void add(final SegmentInfo current) {
      if (representative.getDirection() == current.getDirection()) {
        state = PARALLEL;
      } else {
        state = OPPOSED;
      }
      if (current.getSegmentIndex() < representative.getSegmentIndex()) {
        representative = current;
      }
      segments.add(current);
    }
  }

  /**
   * Ordered pair: (a, b) and (b, a) are different keys, because equality and hash use both
   * elements in order.
   */
  private final class SegmentPair {
    final SegmentInfo first;
    final SegmentInfo second;

    public SegmentPair(final SegmentInfo first, final SegmentInfo second) {
      this.first = first;
      this.second = second;
    }

    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final SegmentPair that = (SegmentPair)o;

      return first.equals(that.first) && second.equals(that.second);
    }

    public int hashCode() {
      return 31 * first.hashCode() + second.hashCode();
    }
  }

  /**
   * Holds the vote of the neighbor at each end of a segment. forwardSign belongs to the end a
   * segment heading RIGHT or UP moves toward, and backwardSign to the other end. Each sign is the
   * neighbor's direction sign multiplied by the segment's own sign.
   */
  private static class OrderSigns {
    private static final int POSITIVE = 1;
    private static final int NEGATIVE = -1;

    private int backwardSign;
    private int forwardSign;

    OrderSigns(final int backwardSign, final int forwardSign) {
      this.backwardSign = backwardSign;
      this.forwardSign = forwardSign;
    }

    /**
     * Example: a segment heading LEFT has sign -1, so forward uses the previous neighbor. If that
     * neighbor heads UP, forwardSign = -1 * -1 = 1. Backward uses the next neighbor; if it heads
     * DOWN, backwardSign = 1 * 1 = 1.
     */
    OrderSigns(final SegmentInfo prevSegment, final SegmentInfo current, final SegmentInfo postSegment) {
      final int sign = directionSign(current);

      final int signMultiply1 = multiply(sign, POSITIVE);
      final SegmentInfo segment1 = selectNeighbor(signMultiply1, prevSegment, postSegment);
      forwardSign = signMultiply1 * neighborDirectionSign(segment1);

      final int signMultiply2 = multiply(sign, NEGATIVE);
      final SegmentInfo segment2 = selectNeighbor(signMultiply2, prevSegment, postSegment);
      backwardSign = signMultiply2 * neighborDirectionSign(segment2);
    }

    private int directionSign(final SegmentInfo current) {
      final Direction direction = current.getDirection();
      return Direction.RIGHT == direction || Direction.UP == direction ? POSITIVE : NEGATIVE;
    }

    private SegmentInfo selectNeighbor(final int sign, final SegmentInfo prevSegment, final SegmentInfo postSegment) {
      return sign > 0 ? postSegment : prevSegment;
    }

    private int multiply(final int directionSign, final int sign) {
      return directionSign * sign;
    }

    /**
     * A missing neighbor yields 0, so that end casts no vote.
     */
    private int neighborDirectionSign(final SegmentInfo neighbor) {
      if (neighbor == null) {
        return 0;
      } else {
        final Direction direction = neighbor.getDirection();
        return Direction.LEFT == direction || Direction.UP == direction ? NEGATIVE : POSITIVE;
      }
    }

    public int getBackwardSign() {
      return backwardSign;
    }

    public int getForwardSign() {
      return forwardSign;
    }
  }

  /**
   * Antisymmetric preference matrix over 2 * E nodes, where node e stands for edge e heading UP or
   * RIGHT and node e + E for the opposite direction. Only the strictly lower triangle is stored,
   * as bytes; for example, E = 3 gives 6 nodes and 15 cells.
   */
  private static class EdgeOrderMatrix {
    private final int nodeCount;
    private final byte[] orderValues;

    EdgeOrderMatrix(final Graph graph) {
      nodeCount = 2 * graph.edgeCount();
      orderValues = new byte[nodeCount * (nodeCount - 1) / 2];
    }

    int getNodeCount() {
      return nodeCount;
    }

    /**
     * Each constraint is written twice: once for the segments' actual directions and once,
     * negated, for the nodes of the opposite directions. For example, with E = 3, edge 0 heading
     * RIGHT, edge 2 heading LEFT and c = -5, this gives addValue(0, 5, -5) and addValue(3, 2, 5).
     */
    void addOrderConstraint(final SegmentInfo segInfo1, final SegmentInfo segInfo2, final int candidateOrder) {
      final boolean pos1 = Direction.UP == segInfo1.getDirection() || Direction.RIGHT == segInfo1.getDirection();
      final boolean pos2 = Direction.UP == segInfo2.getDirection() || Direction.RIGHT == segInfo2.getDirection();

      addValue(segInfo1.getEdge().index() + (pos1 ? 0 : nodeCount / 2),
              segInfo2.getEdge().index() + (pos2 ? 0 : nodeCount / 2),
              candidateOrder
      );
      addValue(segInfo1.getEdge().index() + (pos1 ? nodeCount / 2 : 0),
              segInfo2.getEdge().index() + (pos2 ? nodeCount / 2 : 0),
              -candidateOrder
      );
    }

    /**
     * Normalizes to pos1 > pos2 by swapping and negating, then writes the cell at offset pos1 *
     * (pos1 - 1) / 2 + pos2; for example, (5, 0) lands at 10. Sums saturate at 127 and -128
     * instead of wrapping.
     */
    void addValue(int pos1, int pos2, int preference) {
      if (pos1 < pos2) {
        final int temp = pos2;
        pos2 = pos1;
        pos1 = temp;
        preference = -preference;
      }

      int offset = pos1 * (pos1 - 1) / 2 + pos2;

      final byte preValue = orderValues[offset];
      if (preference > 0) {
        // add clamped preference
        orderValues[offset] = (byte)Math.min(preValue + preference, Byte.MAX_VALUE);
      } else {
        // subtract clamped preference
        orderValues[offset] = (byte)Math.max(preValue + preference, Byte.MIN_VALUE);
      }
    }

    /**
     * Reads the antisymmetric value: cells below the diagonal directly, cells above it negated,
     * and 0 on the diagonal.
     */
    byte getValue(int pos1, int pos2) {
      if (pos1 < pos2) {
        return (byte)-orderValues[pos2 * (pos2 - 1) / 2 + pos1];
      } else if (pos1 > pos2) {
        return orderValues[pos1 * (pos1 - 1) / 2 + pos2];
      } else {
        return 0;
      }
    }

    /**
     * Prints the full square with row j and column i, separators between the two direction halves,
     * and each value as a sign plus a two-digit magnitude.
     */
    public String toString() {
      final StringBuffer sb = new StringBuffer();
      sb.append("Edge Order Matrix:\n");
      for (int j = 0; j < nodeCount; j++) {
        if (j == nodeCount / 2) {
          for (int i2 = 0; i2 < nodeCount; i2++) {
            sb.append("----");
          }
          sb.append("\n");
        }
        for (int i = 0; i < nodeCount; i++) {
          if (i == nodeCount / 2) {
            sb.append("| ");
          }

          final byte value = getValue(i, j);
          if (value >= 0) {
            sb.append("+");
          } else {
            sb.append("-");
          }
          if (Math.abs(value) < 10) {
            sb.append("0");
          }
          sb.append(Math.abs(value)).append(" ");
        }
        sb.append("\n");
      }
      return sb.toString();
    }
  }
}
