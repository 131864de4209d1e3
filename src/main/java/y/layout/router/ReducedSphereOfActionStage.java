package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.GraphHider;

/**
 * When the graph is large enough, hides every edge whose path misses a box around the selection,
 * hides nodes that are neither in the box nor ends of a kept edge, and fences the box with four
 * temporary nodes. The core layouter then runs on that reduced graph, and everything is restored
 * afterwards.
 */
public class ReducedSphereOfActionStage extends AbstractLayoutStage {
  private int activationThreshold = 200;

  public ReducedSphereOfActionStage(Layouter core)
  {
    super();
    this.setCoreLayouter(core);
  }

  /**
   * Checks if this stage can handle the given LayoutGraph.
   * @return <code>true</code> only if the core layouter can handle the LayoutGraph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return getCoreLayouter().canLayout(graph);
  }

  /** Performs the layout for the given LayoutGraph. */
  public void doLayout(LayoutGraph graph)
  {
    // The search only finds an OrthogonalEdgeRouter that is also a LayoutStage in the core chain;
    // without one this stage cannot run.
    OrthogonalEdgeRouter oer = findOrthogonalEdgeRouter();
    if (oer == null) {
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
    }

    if(!isActivated(graph, oer)) {
      //if the algorithm is not activated, proceed with normal layout
      getCoreLayouter().doLayout(graph);
    }
    else {
      NodeList nodes = new NodeList();
      
      // Leaving this block early with no node selection DataProvider leaves the node list empty.
      collect: {
        // edges at selected nodes
        if(oer.getSphereOfAction() == OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
          DataProvider dp = graph.getDataProvider(oer.getSelectedNodesDpKey());
          if (dp == null) {
            break collect;
          }
          NodeCursor nc = graph.nodes();
          while (nc.ok()) {
            if (dp.getBool(nc.node())) {
              // A node can be added more than once, for example when two selected nodes are
              // neighbors; duplicates do not change the bounding box.
              nodes.add(nc.node());
              NodeCursor nc2 = nc.node().neighbors();
              while (nc2.ok()) {
                nodes.add(nc2.node());
                nc2.next();
              }
            }
            nc.next();
          }
        }
        
        // selected edges
        if(oer.getSphereOfAction() == OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES) {
          //select source/target nodes of selected edges
          DataProvider dp = graph.getDataProvider(oer.getSelectedEdgesDpKey());
          if (dp != null) {
            EdgeCursor ec = graph.edges();
            while (ec.ok()) {
              if (dp.getBool(ec.edge())) {
                nodes.add(ec.edge().source());
                nodes.add(ec.edge().target());
              }
              ec.next();
            }
          }
        }
      }

      // calculate selection box
      Rectangle2D sb = LayoutTool.getBoundingBox(graph, nodes.nodes());
      // The margin is five times the router's minimum distance, but at least 50. A distance of 4
      // gives 50 and a distance of 20 gives 100. The box then grows by that much on every side, so
      // its width w becomes w + 2*dm.
      double dm = Math.max(5 * oer.getMinimumDistance(), 50); 
      sb.setFrame(sb.getX()-dm, sb.getY()-dm, sb.getWidth()+2*dm, sb.getHeight()+2*dm);
      

      GraphHider hider = new GraphHider(graph);
      Set nodesAtEdges = new HashSet();
      EdgeCursor ec = graph.edges();
      while (ec.ok()) {
        Edge e = ec.edge();
        // An edge is kept whenever its path touches the box, and both its end nodes are kept even
        // if they lie outside the box.
        if (LayoutTool.pathIntersectsRect(graph, e, sb)) {
          nodesAtEdges.add(e.source());
          nodesAtEdges.add(e.target());
        } else {
          hider.hide(e);
        }
        ec.next();
      }
      
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        Node n = nc.node();
          
        NodeLayout nl = graph.getLayout(n);
        if (sb.intersects(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight()) || nodesAtEdges.contains(n)) {
          //keep this node
        } else {
          hider.hide(n);
        }
        nc.next();
      }
      
      //create temporary frame nodes around the selection box
      Node lb = graph.createNode();
      graph.setSize(lb, 10, 20+sb.getHeight());
      graph.setLocation(lb, sb.getX()-10, sb.getY()-10);
      
      Node rb = graph.createNode();
      graph.setSize(rb, 10, 20+sb.getHeight());
      graph.setLocation(rb, sb.getX()+sb.getWidth(), sb.getY()-10);
      
      Node ub = graph.createNode();
      graph.setSize(ub, 20+sb.getWidth(), 10);
      graph.setLocation(ub, sb.getX()-10, sb.getY()-10);
      
      Node bb = graph.createNode();
      graph.setSize(bb, 20+sb.getWidth(), 10);
      graph.setLocation(bb, sb.getX()-10, sb.getY()+sb.getHeight());

      getCoreLayouter().doLayout(graph);

      //remove the temporary frame nodes
      graph.removeNode(lb);
      graph.removeNode(rb);
      graph.removeNode(ub);
      graph.removeNode(bb);

      hider.unhideAll();
    }
  }

  /**
   * Returns the activation threshold for this LayoutStage.
   * @see #setActivationThreshold(int)
   */
  public int getActivationThreshold()
  {
    return activationThreshold;
  }

  /**
   * For large graphs the algorithm temporarily limits the view to
   * the area around the selected elements. This
   * activation threshold determines above which graph size (number of nodes +
   * number of edges), this feature will be activated.
   * <p>
   * The default value is 200.
   * </p>
   */
  public void setActivationThreshold(int activationThreshold)
  {
    this.activationThreshold = activationThreshold;
  }

  //search an OrthogonalEdgeRouter in the chain of Layouters
  OrthogonalEdgeRouter findOrthogonalEdgeRouter()
  {
    Layouter cl = getCoreLayouter();
    // The walk stops at the first layouter that is not a LayoutStage, and null is returned if no
    // router was met by then.
    while (cl instanceof LayoutStage) {
      if (cl instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) cl;
      }
      cl = ((LayoutStage) cl).getCoreLayouter();
    }
    return null;
  }
  /**
   * Checks whether the use of this layout stage is adequate.
   */
  boolean isActivated(LayoutGraph graph, OrthogonalEdgeRouter oer)
  {
    // all edges are routed
    if(oer.getSphereOfAction() == OrthogonalEdgeRouter.ROUTE_ALL_EDGES) {
      return false;
    }
    // check graph size threshold
    if (graph.N() + graph.E() < getActivationThreshold()) {
      return false;
    }
    return true;
  }

}
