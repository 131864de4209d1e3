package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Layout stage that places the nodes of a graph into the cells of the
 * <code>PartitionGrid</code> registered at the <code>LayoutGraph</code>.
 * <p>
 * The grid is retrieved via the
 * {@link PartitionGrid#getPartitionGrid(LayoutGraph)} method.
 * If there is no grid, the core layouter is invoked directly.
 * </p>
 * <p>
 * The partitioned layout is computed in four steps.
 * In the first step, swimlanes are created for the grid columns.
 * Spanning group nodes are hidden when the core layouter gets invoked.
 * In the second step, the core layouter produces a layout for all visible nodes
 * and edges.
 * The graph elements are placed inside the previously computed swimlanes.
 * In the third step, the spanning nodes are placed on the rectangular region of
 * the union of the grid cells they span.
 * In the fourth and final step the paths of the adjacent edges of the spanning
 * nodes are reset.
 * </p>
 */
public class PartitionGridLayoutStage extends AbstractLayoutStage {
  
  /**
   * The key used to register a DataProvider instance for SwimLaneDescriptors.
   */
  private static final Object swimLaneKey = IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY;
  
  /**
   * The current orientation of the grid.
   */
  private byte orientation = 0;
  
  /**
   * Flag specifying whether the grid has been mirrored.
   */
  private boolean mirrored = false;
  
  /**
   * Mapping of original row descriptors to their counterparts in the oriented grid.
   */
  private HashMap rowMap;
  
  /**
   * Mapping of original grid columns to their counterparts in the oriented grid.
   */
  private HashMap columnMap;
  
  /**
   * Tests whether this stage can be applied to the given graph, that is
   * whether there is no core layouter or the core layouter can handle the
   * given graph.
   */
  public boolean canLayout(final LayoutGraph graph) {
    final Layouter coreLayouter = getCoreLayouter();
    // Without a core layouter any graph is accepted.
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }
  
  /**
   * Tests whether the given graph node is a group node and the group
   * node is spanning.
   * The group is spanning if all child nodes of the group are
   * group nodes spanning cells.
   */
  private static boolean isSpanningGroup(final Node node,
          final Grouping grouping, final DataProvider cellProvider) {
    // no group node no spanning group node
    if (!grouping.isGroupNode(node))
      return false;
      
    // check whether all children are also spanning nodes
    final NodeCursor children = grouping.getChildren(node).nodes();
    while (children.ok()) {
      final Node child = children.node();
      final PartitionCellId childRef = (PartitionCellId) cellProvider
              .get(child);
      // Any leaf child means the group is not spanning.
      if (!grouping.isGroupNode(child)) {
        // found a normal node
        return false;
      }
      if (childRef != null && childRef.isSpanning()) {
        // found a group node spanning cells
        // skip to next sibling
        children.next();
        continue;
      }
      // child is regular group node
      return false;
    }
    // Reached when every child is a spanning group, and also for a group without children, which
    // therefore counts as spanning.
    return true;
  }
  
  /**
   * Perform the partitioned layout.
   * <ul>
   * <li/>The method first hides the spanning group nodes.
   * <li/>Then the core layouter will layout the visible graph elements,
   * by taking in account the current partitioning.
   * <li/>Spanning nodes are moved to the union of the grid cells they span,
   * and the paths of the adjacent edges are reset.
   * </ul>
   */
  public void doLayout(final LayoutGraph graph) {

    final PartitionGrid partitionGrid = PartitionGrid.getPartitionGrid(graph);
    // Without a grid nothing is replaced or saved.
    if (partitionGrid == null) {
      // delegate layout to core layouter
      getCoreLayouter().doLayout(graph);
      return;
    }
    // Saved in fields and put back at the end of this method, because the layout replaces the
    // providers under both keys.
    savedGridProvider = graph
            .getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
    savedCellProvider = graph
    .getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    
    // The oriented grid that the core layouter works with.
    final PartitionGrid orientedGrid;
    
    final DataProvider mySavedCellProvider = savedCellProvider != null
        ? savedCellProvider : DataProviders.createConstantDataProvider(null);
    final DataProvider mySavedGroupProvider = graph
        .getDataProvider(GroupingKeys.GROUP_DPKEY);
    final Grouping grouping = new Grouping(graph);
    final NodeMap node2IsGroupMap = Maps.createHashedNodeMap();
    
    // Mark the nodes that act as group nodes during the layout.
    // This map replaces the original grouping provider.
    {
      // Stays true only if no node left unmarked by the test below has a cell id. It decides
      // whether the default cell is used.
      boolean allUnassigned = true;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) mySavedCellProvider
            .get(n);

        boolean nodeIsGroupNode = grouping.isGroupNode(n);
        // A group node stays a group if it spans cells itself, or if some child is a leaf or a
        // non-spanning group. A non-spanning group whose children are all spanning groups, or
        // which has no children, is left unmarked and is laid out as an ordinary node.
        if ((nodeIsGroupNode && cellId != null && cellId.isSpanning())
            || (nodeIsGroupNode && !isSpanningGroup(n, grouping,
                mySavedCellProvider))) {
          // spanning group nodes and group nodes whose children
          // are not all spanning group nodes stay group nodes
          node2IsGroupMap.setBool(n, true);
        } else if (cellId != null) {
          allUnassigned = false;
        }
      }
      // This grouping was built from the original group provider, so it is disposed before that
      // provider is replaced.
      grouping.dispose();
      
      //      
      // let the group provider report only the marked nodes as group nodes
      //
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, node2IsGroupMap);
      
      // On an empty graph the order optimizations and the replacement cell provider are skipped,
      // and the original cell provider stays registered.
      if (!graph.isEmpty()) {
        if (partitionGrid.isColumnOrderOptimizationEnabled())
            partitionGrid.e(graph);
        if (partitionGrid.isRowOrderOptimizationEnabled())
            partitionGrid.c(graph);
        
        // dummy cell id used if no node has a cell assignment
        final PartitionCellId defaultCellId =
            allUnassigned ? partitionGrid.createCellId(0, 0) : null;
        //
        // add a cell id provider to the layout graph that can be
        // queried for assigned or singleton leave nodes
        //
        final DataProviderAdapter cellProvider = new DataProviderAdapter() {
          // Cell lookup used during the layout. A node with an original cell keeps it, except a
          // node marked as a group whose cell does not span, which gets null. A node without an
          // original cell gets defaultCellId if it is not marked as a group, so it gets null
          // unless no node had a cell at all.
          public Object get(Object dataHolder) {
            if (savedCellProvider != null
                    && savedCellProvider.get(dataHolder) != null) {
              final PartitionCellId id = (PartitionCellId) savedCellProvider.get(dataHolder);
              if (node2IsGroupMap.getBool(dataHolder) && !id.isSpanning()) {
                // the cell assignment of regular group nodes is dropped
                return null;
              } else {
                // use original cell assignment
                return id;
              }
            }
            return node2IsGroupMap.getBool(dataHolder) ? null : defaultCellId;
          }
        };
        // createOrientedGrid reads this provider, so it has to be registered before that call.
        graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellProvider);
      }
      
      //
      // create oriented grid (among other things)
      //
      orientedGrid = createOrientedGrid(graph, partitionGrid);

      // collect spanning group nodes and register a parent provider
      // that skips spanning ancestors
      final DataProvider nodeIdProvider = graph
          .getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      // Must run after createOrientedGrid, because it reads the cell provider registered there. It
      // replaces the parent id provider, which is why that provider was fetched just before and is
      // restored at the end.
      final NodeList spanningNodes = collectSpanningNodes(graph);
      final GraphHider gh = new GraphHider(graph);
      // The spanning nodes stay hidden while the core layouter runs, so it never places them.
      gh.hide(spanningNodes);

      // apply the core layouter to the rest
      if (graph.nodeCount() > 0) {
        //
        // be sure we have the swimlane dp
        //
        assignSwimLanes(orientedGrid, graph);
        //
        // perform the layout
        //
        getCoreLayouter().doLayout(graph);
        //
        // derive the column positions from the computed swim lanes
        //
        layoutSwimLanes(graph);
      } else {
        //
        // ensure locations for all row and column lines
        //
        positionGridDescriptors(orientedGrid);
      }
      // unhide spanning nodes and place them into the target cell fields
      gh.unhideAll();
      // These ids come from the provider registered by createOrientedGrid, so the descriptors and
      // positions read below belong to the oriented grid.
      final DataProvider mcp = graph
          .getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      {

        for (NodeCursor nc = spanningNodes.nodes(); nc.ok(); nc.next()) {
          final Node n = nc.node();
          final PartitionCellId id = (PartitionCellId) mcp.get(n);
          // The node covers the bounding box of all its cells. Example: cells in columns at 0
          // (width 100) and 100 (width 50) and in one row at 20 (height 80) give x 0, width 150, y
          // 20 and height 80.
          double left = Double.MAX_VALUE;
          double right = -Double.MAX_VALUE;
          double top = Double.MAX_VALUE;
          double bottom = -Double.MAX_VALUE;
          for (final Iterator it = id.getCells().iterator(); it.hasNext();) {
            final PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
            final ColumnDescriptor column = pair.b;
            left = Math.min(left, column.getComputedPosition());
            right = Math.max(right, column.getComputedPosition()
                    + column.getComputedWidth());
            final RowDescriptor row = pair.c;
            top = Math.min(top, row.getComputedPosition());
            bottom = Math.max(bottom, row.getComputedPosition()
                    + row.getComputedHeight());
          }
          graph.setSize(n, right - left, bottom - top);
          graph.setLocation(n, left, top);
        }
      }
      // reset the paths of all edges adjacent to a spanning node
      {
        for (NodeCursor nc = spanningNodes.nodes(); nc.ok(); nc.next()) {
          final Node n = nc.node();
          for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // The node was hidden while the core layouter ran and has been moved and resized
            // since, so earlier paths do not fit it.
            LayoutTool.resetPath(graph, e);
          }
        }
      }
      //
      // transfer the computed positions back to the original grid
      //
      applyComputedPositions(graph);
      
      // restore the group members for the graph
      if (nodeIdProvider != null) {
        // Restores the parent id provider replaced by collectSpanningNodes, or removes that map if
        // none was registered before.
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, nodeIdProvider);
      } else if (graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null) {
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }
    
      // Restores the group provider replaced at the start, or removes the node map if none was
      // registered before.
      if (mySavedGroupProvider != null)
        graph.addDataProvider(
            GroupingKeys.GROUP_DPKEY, mySavedGroupProvider);
      else
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      
      graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, savedCellProvider);
      graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, savedGridProvider);
    }
  }

  /**
   * The cell assignment provider registered before this stage was invoked.
   */
  private DataProvider savedCellProvider;

  /**
   * Copies the computed positions and sizes of the oriented grid back to
   * the rows and columns of the original grid.
   */
  private void applyComputedPositions(final LayoutGraph graph) {
    final PartitionGrid grid = (PartitionGrid) savedGridProvider.get(graph);
    // assign computed cell dimensions to the original rows and columns
    if (orientation == 0) {
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        // Keys are the original descriptors, and the values were created by createOrientedGrid in
        // the same run. Both maps must come from the same orientation and mirroring as the branch
        // taken here.
        final ColumnDescriptor d = (ColumnDescriptor)columnMap.get(orig);
        if (mirrored) {
          // When the index mapping reversed the column order, the original position is taken at
          // the far edge of the oriented column. Example: an oriented column at 200 with width 50
          // gives 250.
          orig.setComputedPosition(d.getComputedPosition() + d.getComputedWidth());
        } else {
          orig.setComputedPosition(d.getComputedPosition());
        }
        orig.setComputedWidth(d.getComputedWidth());
      }
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final RowDescriptor d = (RowDescriptor)rowMap.get(orig);
        orig.setComputedPosition(d.getComputedPosition());
        orig.setComputedHeight(d.getComputedHeight());
      }
    } else
    if (orientation == 1) {
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        // For this orientation columns and rows were swapped. An original column therefore reads
        // from an oriented row and takes its width from that row's height.
        final RowDescriptor d = (RowDescriptor)columnMap.get(orig);
        orig.setComputedPosition(d.getComputedPosition());
        orig.setComputedWidth(d.getComputedHeight());
      }
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final ColumnDescriptor d = (ColumnDescriptor)rowMap.get(orig);
        if (mirrored) {
          orig.setComputedPosition(d.getComputedPosition());
        } else {
          orig.setComputedPosition(d.getComputedPosition() + d.getComputedWidth());
        }
        orig.setComputedHeight(d.getComputedWidth());
      }
    } else
    if (orientation == 3) {
      // This uses the same transposition as orientation 1, with column positions taken at the far
      // edge of the oriented row.
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        final RowDescriptor d = (RowDescriptor)columnMap.get(orig);
        orig.setComputedPosition(d.getComputedPosition() + d.getComputedHeight());
        orig.setComputedWidth(d.getComputedHeight());
      }
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final ColumnDescriptor d = (ColumnDescriptor)rowMap.get(orig);
        if (mirrored) {
          orig.setComputedPosition(d.getComputedPosition() + d.getComputedWidth());
        } else {
          orig.setComputedPosition(d.getComputedPosition());
        }
        orig.setComputedHeight(d.getComputedWidth());
      }
    } else
    if (orientation == 2) {
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        final ColumnDescriptor d = (ColumnDescriptor)columnMap.get(orig);
        if (mirrored) {
          orig.setComputedPosition(d.getComputedPosition());
        } else {
          orig.setComputedPosition(d.getComputedPosition() + d.getComputedWidth());
        }
        orig.setComputedWidth(d.getComputedWidth());
      }
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final RowDescriptor d = (RowDescriptor)rowMap.get(orig);
        orig.setComputedPosition(d.getComputedPosition() + d.getComputedHeight());
        orig.setComputedHeight(d.getComputedHeight());
      }
    }    
  }

  /**
   * The grid registered before this stage was invoked.
   * @see PartitionGrid#getPartitionGrid(LayoutGraph)
   */
  private DataProvider savedGridProvider;

  /**
   * A mapping of grid columns to the associated swim lane.
   */
  private HashMap columnToLane;
  
  /**
   * A mapping of swim lane descriptors to the columns detected in that lane.
   */
  private HashMap laneColumns;
  
  /**
   * The last column in the grid as far as it contributes to a swim lane.
   */
  private ColumnDescriptor lastColumn;

  /**
   * Left over columns after the last lane column.
   */
  private YList trailingColumns;

  /**
   * The swim lane provider registered at the graph to be layed out.
   */
  private DataProvider savedLaneProvider;

  /**
   * Places the columns and rows next to each other using their minimum sizes.
   */
  private void positionGridDescriptors(final PartitionGrid grid) {
    // Used only when no node is left visible. Columns are laid side by side from 0 at their
    // minimum widths, so widths 30 and 50 give positions 0 and 30. Rows are stacked the same way.
    double x = 0;
    for (int i = 0; i < grid.getColumns().size(); i++) {
      final ColumnDescriptor column = grid.getColumn(i);
      column.setComputedPosition(x);
      column.setComputedWidth(column.getMinimumWidth());
      x += column.getComputedWidth();
    }
    double y = 0;
    for (int i = 0; i < grid.getRows().size(); i++) {
      final RowDescriptor row = grid.getRow(i);
      row.setComputedPosition(y);
      row.setComputedHeight(row.getMinimumHeight());
      y += row.getComputedHeight();
    }
  }
  
  /**
   * Restores the swim lane provider and derives the column positions
   * from the computed swim lanes.
   */
  private void layoutSwimLanes(final LayoutGraph graph) {
    // This finds the oriented grid registered by createOrientedGrid, whose columns are the keys of
    // columnToLane.
    final PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) return;
    // Removes the lane map added by assignSwimLanes and puts back the provider that was registered
    // before, if there was one.
    graph.removeDataProvider(swimLaneKey);
    if (savedLaneProvider != null) {
      graph.addDataProvider(swimLaneKey, savedLaneProvider);
    }
    
    // align column positions and their width
    // to the confines of the swim lanes 
    final YList columns = grid.getColumns();
    if (columns == null) return;
    for (Iterator clit = columns.iterator(); clit.hasNext();) {
      final ColumnDescriptor col = (ColumnDescriptor) clit.next();
      final SwimLaneDescriptor lane = (SwimLaneDescriptor) columnToLane.get(col);
      // A column without its own lane is a leading or trailing column and is placed together with
      // a lane column.
      if (lane == null) {
        // do nothing
        continue;
      }
      
      // Inside a lane the leading columns get their minimum widths from the lane start, and the
      // owning column takes the rest. Example: a lane at 100 with width 200 and one leading column
      // of minimum width 40 gives the leading column 100..140, and the owning column starts at 140
      // with width 160.
      double xContent = lane.getComputedLanePosition();
      double widthContent = 0;
      final YList leadingColumns = (YList) laneColumns.get(lane);
      if (leadingColumns != null) {
        for (YCursor anchor = leadingColumns.cursor(); anchor.ok(); anchor.next()) {
          final ColumnDescriptor c2 = (ColumnDescriptor) anchor.current();
          c2.setComputedPosition(xContent);
          c2.setComputedWidth(c2.getMinimumWidth());
          widthContent += c2.getComputedWidth();
          xContent += c2.getComputedWidth();
        }
      }
      col.setComputedPosition(xContent);
      col.setComputedWidth(lane.getComputedLaneWidth() - widthContent);
    }
    if (trailingColumns != null) {
      // Trailing columns are packed leftwards from the right end of the last lane column at their
      // minimum widths. That column is then shrunk to end where they begin. Example: a last column
      // at 300 with width 100 and trailing widths 20 and 30 gives positions 370 and 350, and the
      // last column gets width 50.
      double xContent = lastColumn.getComputedPosition() + lastColumn.getComputedWidth();
      // Reversed in place, so the list runs right to left from here on.
      trailingColumns.reverse();
      for (YCursor anchor = trailingColumns.cursor(); anchor.ok(); anchor.next()) {
        final ColumnDescriptor c2 = (ColumnDescriptor) anchor.current();
        xContent -= c2.getMinimumWidth();
        c2.setComputedPosition(xContent);
        c2.setComputedWidth(c2.getMinimumWidth());
      }
      lastColumn.setComputedWidth(xContent - lastColumn.getComputedPosition());
    }
  }

  /**
   * Collects the spanning group nodes and registers for all other nodes
   * their nearest ancestor that does not span cells as parent.
   */
  private NodeList collectSpanningNodes(final LayoutGraph graph) {
    // Stays empty, and no parent provider is registered, if the graph has no group provider or no
    // cell provider.
    final NodeList result = new NodeList();
    if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
      final DataProvider substIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      final DataProvider cellProvider = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (cellProvider != null) {
        final Grouping grouping = new Grouping(graph);
        final NodeMap map = Maps.createHashedNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node n = nc.node();
          final PartitionCellId cellId = (PartitionCellId)cellProvider.get(n);
          if (grouping.isGroupNode(n) && cellId != null && cellId.isSpanning()) {
            result.add(n);
          }  else {
            // find the nearest ancestor that does not span cells
            Node p = grouping.getParent(n);
            // Spanning ancestors are skipped. The walk stops at the first ancestor with no cell id
            // or a non-spanning one, or at the top of the hierarchy, where p is null.
            PartitionCellId pid = (p != null) ? (PartitionCellId)cellProvider.get(p) : null;
            while (pid != null && pid.isSpanning()) {
              p = grouping.getParent(p);
              pid = p != null ? (PartitionCellId)cellProvider.get(p) : null;
            }
            // use the id of that ancestor if there is one,
            // otherwise the ancestor itself
            map.set(n, substIdProvider != null && p != null && substIdProvider.get(p) != null ? substIdProvider.get(p) : p);
          }
        }
        grouping.dispose();
        // Spanning nodes get no entry. Every other node maps to the id of its nearest non-spanning
        // ancestor where the id provider yields one, and otherwise to that ancestor itself.
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, map);
      }
    }
    return result;
  }

  /**
   * Calculates swim lanes and assigns them to a node map.
   */
  private void assignSwimLanes(final PartitionGrid grid, final LayoutGraph graph) {
    columnToLane = new HashMap();
    laneColumns = new HashMap();
    final LaneRegistry laneRegistry = new LaneRegistry();
    // also keep track of 'leftover' columns 
    // that are not flushed left by assigned columns
    trailingColumns = null;
    // first collect all columns that are flush right
    final HashSet flushRight = new HashSet();
    // the cell ids of the nodes
    final DataProvider cellProvider = graph
            .getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    // add the columns of non-spanning cell entries
    {
      // null means no column at all
      flushRight.add(null);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) cellProvider.get(n);
        // Only columns that hold a non-spanning node are flush right and get their own lane.
        if (cellId != null && !cellId.isSpanning()) {
          flushRight.add(cellId.getColumn());
        }
      }
    }
    {
      final YList columns = grid.getColumns();
      if (columns == null || columns.isEmpty()) return;
      // just to be safe, do sort those columns from left to right
      Comparators.sort(columns, null);
      // The lane construction depends on left-to-right column order. Columns holding no
      // non-spanning node are gathered until the next column that holds one. That column owns a
      // new lane, and the gathered columns become its left indentation. Example: columns A (min
      // 20, empty), B (min 50, used) and C (min 10, empty) give one lane for B with its left inset
      // raised by 20 and a minimum width of 70, and C becomes a trailing column.
      for (Iterator lit = columns.iterator(); lit.hasNext();) {
        final YList gatheredColumns = new YList();
        double gatheredWidth = 0;
        ColumnDescriptor col = (ColumnDescriptor) lit.next();
        // pick all successive lanes until...
        while (!flushRight.contains(col)) {
          gatheredWidth += col.getMinimumWidth();
          gatheredColumns.add(col);
          // iterate over columns to the right end
          if (lit.hasNext()) {
            col = (ColumnDescriptor) lit.next();
          } else {
            // The last column was reached without finding a used column. col is then not flush
            // right, and the gathered columns become trailing columns.
            break;
          }
        }
        // ... we have reached a flushright node (cell) 
        if (flushRight.contains(col)) {
          // eventually we have a candidate for indentation
          final SwimLaneDescriptor sl = laneRegistry.createLane(col);
          // indentation is added to the left
          sl.setLeftLaneInset(sl.getLeftLaneInset() + gatheredWidth);
          // The indentation also raises the minimum width, so the lane keeps room for its leading
          // columns.
          sl.setMinimumLaneWidth(sl.getMinimumLaneWidth() + gatheredWidth);
          // collect links
          laneColumns.put(sl, gatheredColumns);
         
          columnToLane.put(col, sl);
          // Tracks the rightmost column that owns a lane. Trailing columns and layoutSwimLanes
          // both refer to it.
          lastColumn = col;         
        } else {
          // finally space is left on the right because the last few nodes 
          // do NOT flush right
          trailingColumns = gatheredColumns;
          // Columns after the last used column widen the last lane on the right. In the example
          // above, C adds 10 to the right inset and the minimum width becomes 80.
          final SwimLaneDescriptor sl = (SwimLaneDescriptor) columnToLane.get(lastColumn);
          sl.setRightLaneInset(sl.getRightLaneInset() + gatheredWidth);
          sl.setMinimumLaneWidth(sl.getMinimumLaneWidth() + gatheredWidth);
        }
      }
      // create swim lane regions for nodes that 
      // will be reorganised
      final NodeMap nm = Maps.createHashedNodeMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) cellProvider.get(n);
        if (cellId != null && !cellId.isSpanning()) {
          // Spanning nodes and nodes without a cell get no lane.
          nm.set(n, columnToLane.get(cellId.getColumn()));
        }
      }
      // register the lane info with the lay out graph
      savedLaneProvider = graph.getDataProvider(swimLaneKey);
      // The previous lane provider was saved just above and is restored by layoutSwimLanes after
      // the core layout.
      graph.addDataProvider(swimLaneKey, nm);
    }
  }

  /**
   * Specialized registry for swim lanes.
   * Essentially used as a container that delivers
   * increasing indices for the swim lane descriptors
   * created.
   */
  private final static class LaneRegistry {
    private final ArrayList lanes = new ArrayList();
    private final Collection lanesView = Collections.unmodifiableCollection(lanes);

    LaneRegistry() {
      // empty, no work to do
    }

    SwimLaneDescriptor createLane(final ColumnDescriptor c) {
      // setup new lane
      final int idx = lanes.size();
      // The index is the number of lanes created before this one, so lanes are numbered 0, 1, 2 in
      // column order.
      final SwimLaneDescriptor sl = new SwimLaneDescriptor(new Integer(idx));
      sl.b(idx);
      sl.setIndexFixed(true);
      // The lane starts from the column's own minimum width, insets and tightness. assignSwimLanes
      // then adds the widths of the leading and trailing columns.
      sl.setMinimumLaneWidth(c.getMinimumWidth());
      sl.setLeftLaneInset(c.getLeftInset());
      sl.setRightLaneInset(c.getRightInset());
      sl.setLaneTightness(c.getTightness());
      lanes.add(sl);
      return sl;
    }

    /**
     * Returns an unmodifiable collection of all
     * Swim-Lane descriptors that were created by this
     * registry.
     */
    Collection getLanes() {
      return lanesView;
    }
  }

  /**
   * Creates a grid oriented according to the orientation of the given grid
   * and registers it, together with cell ids for that grid, at the graph.
   */
  private PartitionGrid createOrientedGrid(final LayoutGraph graph,
          final PartitionGrid grid) {
    // Kept in fields because applyComputedPositions must undo exactly the same mapping after the
    // layout.
    orientation = grid.d(graph);
    mirrored = grid.b(graph);
    rowMap = new HashMap();
    columnMap = new HashMap();
    final DataProvider mcp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    PartitionGrid result = null;
    
    final NodeMap nm = Maps.createHashedNodeMap();
    if (orientation == 0) {
      // In the mirrored case index i maps to lastColumn - i, so with 4 columns column 0 becomes 3
      // and column 3 becomes 0. Left and right insets are swapped because the column sides swap
      // too.
      int lastColumn = grid.getColumns().size() - 1;
      result = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        final ColumnDescriptor d;
        if (mirrored) {
          d = result.getColumn(lastColumn - orig.getIndex());
          d.setRightInset(orig.getLeftInset());
          d.setLeftInset(orig.getRightInset());
        } else {
          d = result.getColumn(orig.getIndex());
          d.setRightInset(orig.getRightInset());
          d.setLeftInset(orig.getLeftInset());
        }
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumWidth(orig.getMinimumWidth());
        d.setTightness(orig.getTightness());
        columnMap.put(orig, d);
      }
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final RowDescriptor d = result.getRow(orig.getIndex());
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumHeight(orig.getMinimumHeight());
        d.setTopInset(orig.getTopInset());
        d.setBottomInset(orig.getBottomInset());
        d.setTightness(orig.getTightness());
        rowMap.put(orig, d);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) mcp.get(n);
        if (cellId != null) {
          if (cellId.isSpanning()) {
            // A span lists one pair per cell, so the same row or column can appear several times.
            // The sets remove duplicates while the lists keep first-seen order. Example: a 2 by 2
            // span has four pairs but only two rows and two columns.
            final HashSet rowSet = new HashSet();
            final YList rows = new YList();
            final HashSet columnSet = new HashSet();
            final YList columns = new YList();
            for (Iterator it = cellId.getCells().iterator(); it.hasNext();) {
              final PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
              final RowDescriptor row = (RowDescriptor) rowMap.get(pair.c);
              final ColumnDescriptor column = (ColumnDescriptor) columnMap.get(pair.b);
              if (rowSet.add(row)) {
                  rows.add(row);
              }
              if (columnSet.add(column)) {
                  columns.add(column);
              }
            }
            nm.set(n, result.createCellSpanId(rows, columns));
          } else {
            nm.set(n, result.createCellId(
                (RowDescriptor) rowMap.get(cellId.getRow()),
                (ColumnDescriptor) columnMap.get(cellId.getColumn())));
          }
        }
      }     
      
    } else if (orientation == 1) {
      // The grid is transposed here: original columns become rows and original rows become
      // columns, so the counts are passed in swapped order. columnMap then maps ColumnDescriptor
      // to RowDescriptor and rowMap the reverse, and applyComputedPositions casts accordingly.
      result = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        final RowDescriptor d = result.getRow(orig.getIndex());
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumHeight(orig.getMinimumWidth());
        d.setTopInset(orig.getLeftInset());
        d.setBottomInset(orig.getRightInset());
        d.setTightness(orig.getTightness());
        columnMap.put(orig, d);
      }
      int lastColumn = grid.getRows().size() - 1;
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final ColumnDescriptor d;
        if (this.mirrored) {
          d = result.getColumn(orig.getIndex());
          d.setRightInset(orig.getBottomInset());
          d.setLeftInset(orig.getTopInset());
        } else {
          d = result.getColumn(lastColumn - orig.getIndex());
          d.setRightInset(orig.getTopInset());
          d.setLeftInset(orig.getBottomInset());
        }
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumWidth(orig.getMinimumHeight());
        d.setTightness(orig.getTightness());
        rowMap.put(orig, d);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) mcp.get(n);
        if (cellId != null) {
          if (cellId.isSpanning()) {
            final HashSet rowSet = new HashSet();
            final YList rows = new YList();
            final HashSet columnSet = new HashSet();
            final YList columns = new YList();
            for (Iterator it = cellId.getCells().iterator(); it.hasNext();) {
              final PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
              final RowDescriptor row = (RowDescriptor) columnMap.get(pair.b);
              final ColumnDescriptor column = (ColumnDescriptor) rowMap.get(pair.c);
              if (rowSet.add(row)) {
                  rows.add(row);
              }
              if (columnSet.add(column)) {
                  columns.add(column);
              }
            }
            nm.set(n, result.createCellSpanId(rows, columns));
          } else {
            nm.set(n, result.createCellId(
                (RowDescriptor) columnMap.get(cellId.getColumn()),
                (ColumnDescriptor) rowMap.get(cellId.getRow())));
          }
        }
      }     
      
    } else if (orientation == 3) {
      result = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
      int lastColumn = grid.getColumns().size() - 1;
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        final RowDescriptor d = result.getRow(lastColumn - orig.getIndex());
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumHeight(orig.getMinimumWidth());
        d.setTopInset(orig.getRightInset());
        d.setBottomInset(orig.getLeftInset());
        d.setTightness(orig.getTightness());
        columnMap.put(orig, d);
      }
      int lastRow = grid.getRows().size() - 1;
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final ColumnDescriptor d;
        if (this.mirrored) {
            d = result.getColumn(lastRow - orig.getIndex());
            d.setRightInset(orig.getTopInset());
            d.setLeftInset(orig.getBottomInset());
        } else {
          d = result.getColumn(orig.getIndex());
          d.setRightInset(orig.getBottomInset());
          d.setLeftInset(orig.getTopInset());
        }
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumWidth(orig.getMinimumHeight());
        d.setTightness(orig.getTightness());
        rowMap.put(orig, d);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) mcp.get(n);
        if (cellId != null) {
          if (cellId.isSpanning()) {
            final HashSet rowSet = new HashSet();
            final YList rows = new YList();
            final HashSet columnSet = new HashSet();
            final YList columns = new YList();
            for (Iterator it = cellId.getCells().iterator(); it.hasNext();) {
              final PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
              final RowDescriptor row = (RowDescriptor) columnMap.get(pair.b);
              final ColumnDescriptor column = (ColumnDescriptor) rowMap.get(pair.c);
              if (rowSet.add(row)) {
                  rows.add(row);
              }
              if (columnSet.add(column)) {
                  columns.add(column);
              }
            }
            nm.set(n, result.createCellSpanId(rows, columns));
          } else {
            nm.set(n, result.createCellId(
                (RowDescriptor) columnMap.get(cellId.getColumn()),
                (ColumnDescriptor) rowMap.get(cellId.getRow())));
          }
        }
      }     
      
    } else if (orientation == 2) {
      result = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
      int lastColumn = grid.getColumns().size() - 1;
      for (YCursor oc = grid.getColumns().cursor(); oc.ok(); oc.next()) {
        final ColumnDescriptor orig = (ColumnDescriptor) oc.current();
        final ColumnDescriptor d;
        if (this.mirrored) {
          d = result.getColumn(orig.getIndex());
          d.setRightInset(orig.getRightInset());
          d.setLeftInset(orig.getLeftInset());
        } else {
          d = result.getColumn(lastColumn - orig.getIndex());
          d.setRightInset(orig.getLeftInset());
          d.setLeftInset(orig.getRightInset());
        }
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumWidth(orig.getMinimumWidth());
        d.setTightness(orig.getTightness());
        columnMap.put(orig, d);
      }
      int lastRow = grid.getRows().size() - 1;
      for (YCursor oc = grid.getRows().cursor(); oc.ok(); oc.next()) {
        final RowDescriptor orig = (RowDescriptor) oc.current();
        final RowDescriptor d = result.getRow(lastRow - orig.getIndex());
        d.setIndexFixed(orig.isIndexFixed());
        d.setMinimumHeight(orig.getMinimumHeight());
        d.setTopInset(orig.getBottomInset());
        d.setBottomInset(orig.getTopInset());
        d.setTightness(orig.getTightness());
        rowMap.put(orig, d);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        final PartitionCellId cellId = (PartitionCellId) mcp.get(n);
        if (cellId != null) {
          if (cellId.isSpanning()) {
            final HashSet rowSet = new HashSet();
            final YList rows = new YList();
            final HashSet columnSet = new HashSet();
            final YList columns = new YList();
            for (Iterator it = cellId.getCells().iterator(); it.hasNext();) {
              final PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
              final RowDescriptor row = (RowDescriptor) rowMap.get(pair.c);
              final ColumnDescriptor column = (ColumnDescriptor) columnMap.get(pair.b);
              if (rowSet.add(row)) {
                  rows.add(row);
              }
              if (columnSet.add(column)) {
                  columns.add(column);
              }
            }
            nm.set(n, result.createCellSpanId(rows, columns));
          } else {
            nm.set(n, result.createCellId(
                (RowDescriptor) rowMap.get(cellId.getRow()),
                (ColumnDescriptor) columnMap.get(cellId.getColumn())));
          }
        }
      }
    }
    // Replaces the cell provider with ids for the new grid and registers the new grid under the
    // grid key. doLayout puts the saved providers back under both keys at the end.
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, nm); 
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders
            .createConstantDataProvider(result));
    return result;
  }
}
