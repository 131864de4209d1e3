package y.layout.orthogonal;

import java.util.HashMap;
import java.util.Map;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.OrientationLayouter;
import y.layout.PortConstraintKeys;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.layout.orthogonal.g.e;
import y.layout.orthogonal.g.g;
import y.util.GraphHider;
import y.util.Maps;
import y.util.Tuple;

/**
 * This algorithm places nodes on a grid and routes edges orthogonally with
 * respect to a specified edge direction. Edges marked by {@link #DIRECTED_EDGE_DPKEY}
 * are routed in a directed manner, and source and target group ids are taken into account.
 * <p>
 * The algorithm is an adaptation of {@link OrthogonalLayouter}.
 * </p>
 * @see OrthogonalLayouter
 */
public class DirectedOrthogonalLayouter extends CanonicMultiStageLayouter {

  /**
   * The <code>DataProvider</code> key that is used to access an {@link
   * EdgeLayoutDescriptor} for an edge.
   * This {@link DataProvider} is used to describe
   * the layout style for a particular edge to the orthogonal layout algorithm.
   * This data provider may be provided as input while the layouter is running,
   * it will not be modified.
   */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY;
  
  private int grid = 20;
  private boolean useSketchDrawing;
  private boolean usePostprocessing = true;
  private boolean integratedEdgeLabelingEnabled = false;
  private boolean considerNodeLabelsEnabled = false;
  private LayoutStage labelLayoutTranslator = new LabelLayoutTranslator();
  private Map savedLabelPlacements;
  
  /**
   * The <code>DataProvider</code> key that is used to access
   * a <code>Boolean</code> object for an edge.
   * This {@link DataProvider} is used to specify whether an edge
   * should be layouted in a directed manner.
   * This data provider may be provided as input while the layouter is running,
   * it will not be modified.
   * @see y.layout.Layouter#doLayout(y.layout.LayoutGraph)
   */
  public static final Object DIRECTED_EDGE_DPKEY = "#DIRECTED_EDGE_DPKEY";
  
  private EdgeLayoutDescriptor edgeLayoutDescriptor;
  
  /**
   * Creates a new instance of <code>DirectedOrthogonalLayouter</code>.
   */
  public DirectedOrthogonalLayouter() {
    // no separate handling of parallel edges and self loops
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
    LayoutStage glh = getGroupNodeHider();
    // keep empty group nodes
    if (glh instanceof GroupNodeHider) {
      ((GroupNodeHider) glh).setHidingEmptyGroupNodes(false);
    }
    // disable edge label consideration of the orientation layouter
    OrientationLayouter ol = new OrientationLayouter();
    // Edge label consideration is off here too. combineOrientations likewise turns it off on the
    // orientation layouters it builds.
    ol.setConsiderEdgeLabelsEnabled(false);
    setOrientationLayouter(ol);    
  }
  
  /**
   * Creates a new instance of a {@link EdgeLayoutDescriptor}.
   */
  protected EdgeLayoutDescriptor createEdgeLayoutDescriptor() {
    return new EdgeLayoutDescriptor();
  }
  
  /**
   * Returns an {@link EdgeLayoutDescriptor edge layout descriptor} used to
   * configure edge layout properties.
   */
  public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
    // Created lazily through the overridable factory, so a subclass can supply its own descriptor
    // type.
    if (edgeLayoutDescriptor == null) {
      edgeLayoutDescriptor = createEdgeLayoutDescriptor();
    }
    return edgeLayoutDescriptor;
  }
  
  /**
   * Sets an {@link EdgeLayoutDescriptor edge layout descriptor} used to
   * configure edge layout properties for all edges.
   * @param descriptor cannot be null
   */
  public void setEdgeLayoutDescriptor(EdgeLayoutDescriptor descriptor) {
    if (descriptor == null) {
      throw new NullPointerException();
    }
    this.edgeLayoutDescriptor = descriptor;
  }

  /**
   * Sets whether node labels will be taken into account.
   */ 
  public void setConsiderNodeLabelsEnabled(boolean consider) {
    considerNodeLabelsEnabled = consider;
    // Re-runs the edge label setter, so the translator flags and the stage state follow both
    // settings together.
    setIntegratedEdgeLabelingEnabled(integratedEdgeLabelingEnabled);
  }
  
  /**
   * Returns whether node labels will be considered.
   */
  public boolean isConsiderNodeLabelsEnabled() {
    LayoutStage layouter = getLabelLayouter();
    if (layouter instanceof LabelLayoutTranslator) {
      LabelLayoutTranslator translator = (LabelLayoutTranslator) layouter;
      return translator.isTranslateNodeLabelsEnabled();
    } else {
      // Another label layouter was installed after node labels were enabled, so the flag cannot be
      // answered.
      if (considerNodeLabelsEnabled) {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
        return false;
      }
    }
  }
  
  /**
   * Sets whether edge labels will be taken into account.
   */ 
  public void setIntegratedEdgeLabelingEnabled(boolean integrate) {
    integratedEdgeLabelingEnabled = integrate;
    if (integratedEdgeLabelingEnabled || considerNodeLabelsEnabled) {
      // The instance's own translator is always installed when either flag is set. With both flags
      // off, only the stage is disabled and the installed layouter stays.
      setLabelLayouter(labelLayoutTranslator);
      LayoutStage ll = getLabelLayouter();
      if (ll instanceof LabelLayoutTranslator) {
        LabelLayoutTranslator translator = (LabelLayoutTranslator) ll;
        translator.setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        translator.setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        translator.setTranslateNodeLabelsEnabled(considerNodeLabelsEnabled);
      }
      setLabelLayouterEnabled(true);
    } else {
      setLabelLayouterEnabled(false);
    }
  }
  
  /**
   * Returns whether edge labels will be considered for layout computation.
   */
  public boolean isIntegratedEdgeLabelingEnabled() {
    LayoutStage layouter = getLabelLayouter();
    if (layouter instanceof LabelLayoutTranslator) {
      LabelLayoutTranslator translator = (LabelLayoutTranslator) layouter;
      return translator.isTranslateEdgeLabelsEnabled() &&
             translator.isWriteBackEdgeLabelsEnabled();
    } else {
      if (integratedEdgeLabelingEnabled) {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
        return false;
      }
    }
  }
  
  /**
   * Returns the <code>int</code> distance of rows and columns of the grid.
   */
  public int getGrid() {
    return grid;
  }
  
  /**
   * Sets the size of cells used for the grid.
   */
  public void setGrid(int grid) {
    this.grid = grid;
  }
  
  /**
   * Returns whether sketch drawing is used.
   */
  public boolean getUseSketchDrawing() {
    return useSketchDrawing;
  }
  
  /**
   * Specifies whether sketch drawing is used.
   */
  public void setUseSketchDrawing(boolean useSketchDrawing) {
    this.useSketchDrawing = useSketchDrawing;
  }
  
  /**
   * Returns the <code>boolean</code> state of using the postprocessing steps.
   */
  public boolean isUsePostprocessing() {
    return usePostprocessing;
  }
  
  /**
   * Specifies whether the postprocessing should be performed.
   * @param usePostprocessing if the postprocessing steps should be used, per default this
   *        is true
   */
  public void setUsePostprocessing(boolean usePostprocessing) {
    this.usePostprocessing = usePostprocessing;
  }
  
  public void doLayout(LayoutGraph graph) {
    // use the grid as grid spacing of the component layouter
    ((ComponentLayouter)getComponentLayouter()).setGridSpacing(getGrid());
    
    // call layout of superclass
    super.doLayout(graph);
  }
  
  private EdgeLayoutDescriptor lookupEdgeLayoutDescriptor(DataProvider dp, Edge e) {
    EdgeLayoutDescriptor result;
    // Falls back to the shared default descriptor when the provider is absent or has no entry for
    // the edge.
    if (dp == null || dp.get(e) == null) {
      result = getEdgeLayoutDescriptor();
    } else {
      result = (EdgeLayoutDescriptor) dp.get(e);
    }

    return result;
  }

  /* (non-Javadoc)
   * @see y.layout.CanonicMultiStageLayouter#doLayoutCore(y.layout.LayoutGraph)
   */
  protected void doLayoutCore(final LayoutGraph graph) {
    // create map that encodes source style of each edge
    EdgeMap sourceStyles = graph.createEdgeMap();
    // create map that encodes target style of each edge
    EdgeMap targetStyles = graph.createEdgeMap();
    
    // query edge layout descriptors
    final DataProvider elds = graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    // make a copy of the used descriptors, so the client's descriptors are not modified
    final EdgeMap descrs = Maps.createHashedEdgeMap();
    // The copies are required: reverseEdgesAndSwapGroups swaps segment lengths on whatever
    // descriptors this provider returns, so registering copies keeps the caller's descriptors
    // unchanged. They must be registered before the first reversal. Every edge gets its own copy,
    // so the swap never reaches a shared default twice.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayoutDescriptor currentDescr = lookupEdgeLayoutDescriptor(elds, e);
      descrs.set(e, currentDescr.createCopy());
    }
    graph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, descrs);
        
    // check whether the edges have to be reversed because of the group ids
    boolean groupTargetDominant = isTargetGroupDominant(graph);
    
    // adjust the edge label placements and reverse the edges if required
    if (!groupTargetDominant) {
      if (integratedEdgeLabelingEnabled) {
        replaceEdgeLabelPlacements(graph);
      }
      // Reverses every edge, its bend list, the source and target group id providers and the
      // segment lengths. The identical call after the core layout undoes all of it, so both calls
      // must stay paired under the same condition.
      reverseEdgesAndSwapGroups(graph);
    }

    // assign the styles according to the source evaluation and group evaluation
    assignEdgeStyles(graph, sourceStyles, targetStyles);
    
    // unify styles of back edges
    unifyBackEdgeStyles(graph, sourceStyles, targetStyles);
    
    // unify styles of all but the first edge entering each node
    unifyForwardEdgeStyles(graph,sourceStyles,targetStyles);
    
    //attach the styles to the graph (needed for later reference by the core layouter)
    graph.addDataProvider(e.h, sourceStyles);
    graph.addDataProvider(e.g, targetStyles);
    
    // orientation depending on whether the edges were reversed
    byte preOrientation = groupTargetDominant ? (byte) 2 : (byte) 0;
    // quick and dirty way of turning off label costs
    OrientationLayouter preOrientationLayouter = new OrientationLayouter(preOrientation);
    preOrientationLayouter.setConsiderEdgeLabelsEnabled(false);
    // combine pre-orientation layouter and the orientation layouter set for this object
    // in order to fulfill both constraints regarding the resulting orientation
    OrientationLayouter resultingOrientationLayouter = 
        combineOrientations(preOrientationLayouter, (OrientationLayouter) getOrientationLayouter());
    
    // Create the core orthogonal layouter, set an orientation layouter
    // and set some configuration options
    g coreLayouter = new g(resultingOrientationLayouter);
    coreLayouter.b(getEdgeLayoutDescriptor());
    coreLayouter.h(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null);
    coreLayouter.f(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);
    
    // Postprocessing selects 2 and no postprocessing selects 3.
    coreLayouter.f((short)0);
    
    if (usePostprocessing) {
      coreLayouter.b((short) 2);
    } else {
      coreLayouter.b((short) 3);
    }
    coreLayouter.d(true);
    coreLayouter.e(getUseSketchDrawing());
    coreLayouter.c(getGrid());
    
    // set the core layouter
    preOrientationLayouter.setCoreLayouter(coreLayouter);
    
    // do the layout
    preOrientationLayouter.doLayout(graph);

    // clean up temporary data structures
    graph.removeDataProvider(e.h);
    graph.disposeEdgeMap(sourceStyles);
    graph.removeDataProvider(e.g);
    graph.disposeEdgeMap(targetStyles);   

    // restore the label placements and revert edges
    if (!groupTargetDominant) {
      if (integratedEdgeLabelingEnabled) {
        restoreEdgeLabelPlacements(graph);
      }
      reverseEdgesAndSwapGroups(graph);
    }
      
    // The caller's descriptor provider is put back, or the temporary one removed, so no copies
    // stay registered on the graph.
    if (elds != null) {
      graph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, elds);
    } else {
      graph.removeDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    }
      
    // remove collinear bends
    new RemoveColinearBendsStage().doLayout(graph);
  }

  private OrientationLayouter combineOrientations(OrientationLayouter o1, OrientationLayouter o2) {
    byte a = o1.getOrientation();
    byte b = o2.getOrientation();
    // The orientations add modulo 4. Example: a = 2 and b = 3 give 1. The result is mirrored when
    // exactly one input is mirrored.
    byte orientation = composeOrientations(a,b);
    boolean mirrored = exclusiveOr(o1.isOrientationMirrored(a), o2.isOrientationMirrored(b));
    int mirrorMask = mirrorMaskFor(orientation,mirrored);
    OrientationLayouter result = new OrientationLayouter(orientation);
    result.setMirrorMask(mirrorMask);
    // quick and dirty way of turning off label costs
    result.setConsiderEdgeLabelsEnabled(false);
    return result; 
  }

  private int mirrorMaskFor(byte orientation, boolean mirrored) {
    if (!mirrored) {
      return 0;
    }
    switch(orientation) {
      case 0: return 1;
      case 1: return 8;
      case 2: return 4;
      case 3: return 2;
      // Only orientations 0 to 3 are accepted. A mirrored result maps 0, 1, 2 and 3 to masks 1, 8,
      // 4 and 2.
      default: throw new IllegalArgumentException(Byte.toString(orientation));
    }
  }

  private boolean exclusiveOr(boolean b1, boolean b2) {
    return b1 ^ b2;
  }

	private byte composeOrientations(byte a, byte b) {
  	switch (a) {
			case 0: switch(b) {
				case 0: return 0;
				case 1: return 1;
				case 2: return 2;
				case 3: return 3;
				default: throw new IllegalArgumentException(Byte.toString(b));
			}
			case 1: switch(b) {
				case 0: return 1;
				case 1: return 2;
				case 2: return 3;
				case 3: return 0;
				default: throw new IllegalArgumentException(Byte.toString(b));
			}
			case 2: switch(b) {
				case 0: return 2;
				case 1: return 3;
				case 2: return 0;
				case 3: return 1;
				default: throw new IllegalArgumentException(Byte.toString(b));
			}
			case 3: switch(b) {
				case 0: return 3;
				case 1: return 0;
				case 2: return 1;
				case 3: return 2;
				default: throw new IllegalArgumentException(Byte.toString(b));
			}
			default: throw new IllegalArgumentException(Byte.toString(a));
		}
	}

	void replaceEdgeLabelPlacements(LayoutGraph graph) {
    DataProvider edgeLabelDescriptors = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    savedLabelPlacements = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (edgeLabelDescriptors == null) {
        continue;
      }
      LabelLayoutData[] labelDescriptors = (LabelLayoutData[]) edgeLabelDescriptors.get(e);
      if (labelDescriptors == null) {
        continue;
      }
      for (int i = 0; i < labelDescriptors.length; i++) {
        LabelLayoutData labelDescriptor = labelDescriptors[i];
        PreferredPlacementDescriptor oldppd =
          labelDescriptor.getPreferredPlacementDescriptor();
        // The original descriptor is stored under its label data object.
        // restoreEdgeLabelPlacements finds it again through the same object.
        savedLabelPlacements.put(labelDescriptor, oldppd);
        // The input may have several flags set. Normalizing first makes each of the branches below
        // test exactly one value.
        PreferredPlacementDescriptor dppd = toDirectedPlacement(oldppd);
        PreferredPlacementDescriptor newppd = new PreferredPlacementDescriptor(dppd);
          labelDescriptor.setPreferredPlacementDescriptor(newppd);
          if (dppd.isSideRelativeToEdgeFlow()) {
            // the edge gets reversed, so swap the side
            if (dppd.isLeftOfEdge()) {
              // Values 16 and 32 trade places, which are the left and right values that
              // toDirectedPlacement assigns. A label on the edge is left unchanged.
              newppd.setSideOfEdge((byte) 32);
              newppd.setAngleRotationOnRightSide((byte) 1);
              newppd.setAngleOffsetOnRightSide((byte) 1);
            } else if (dppd.isRightOfEdge()) {
              newppd.setSideOfEdge((byte) 16);
              double ia = dppd.getAngle();
              // The angle is brought into the left-side frame. Example: 0.5 counter-rotating with
              // the 180 offset becomes -0.5 + PI, about 2.64.
              if (dppd.isAngleOnRightSideCounterRotating()) {
                ia = -ia;
              }
              if (dppd.isAngleOffsetOnRightSide180()) {
                ia = ia + Math.PI;
              }
              newppd.setAngle(ia);
            }
          }
          if (dppd.isAngleRelativeToEdgeFlow()) {
            // The flow direction flips, so a flow-relative angle turns by PI.
            newppd.setAngle(newppd.getAngle() + Math.PI);
          }
          // End values 1 and 2 trade places along with the edge direction. A center placement
          // keeps value 4.
          if (dppd.isAtSource()) {
            newppd.setPlaceAlongEdge((byte) 2);
          } else if (dppd.isAtTarget()) {
            newppd.setPlaceAlongEdge((byte) 1);
          }
      }
    }
  }

  void restoreEdgeLabelPlacements(LayoutGraph graph) {
    DataProvider edgeLabelDescriptors = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (edgeLabelDescriptors == null) {
        continue;
      }
      LabelLayoutData[] labelDescriptors = (LabelLayoutData[]) edgeLabelDescriptors.get(e);
      if (labelDescriptors == null) {
        continue;
      }
      for (int i = 0; i < labelDescriptors.length; i++) {
        LabelLayoutData labelDescriptor = labelDescriptors[i];
        labelDescriptor.setPreferredPlacementDescriptor((PreferredPlacementDescriptor) savedLabelPlacements.get(labelDescriptor));
      }
    }
    // Restoration relies on the same label data objects that replaceEdgeLabelPlacements saw.
    savedLabelPlacements.clear();
  }
  
  void reverseEdgesAndSwapGroups(LayoutGraph graph) {
    // reverse the edges of the graph
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList newPathList = graph.getPathList(e);
      graph.reverseEdge(e);
      newPathList.reverse();
      graph.setPath(e, newPathList);
    }
    // swap group ids
    DataProvider providedSourceGid = graph.getDataProvider(
        PortConstraintKeys.SOURCE_GROUPID_KEY);
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, 
        graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY));
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, providedSourceGid);
    // swap layout descriptor source and target lengths
    DataProvider eld = graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayoutDescriptor desc = (EdgeLayoutDescriptor) eld.get(ec.edge());
      if (desc != null) { 
        swapSegmentLengths(desc);
      }
    }
  }
  
  private static void swapSegmentLengths(EdgeLayoutDescriptor desc) {
    double firstSegmentLength = desc.getMinimumFirstSegmentLength();
    // After reversal the first segment becomes the last one, so the minimum lengths trade places.
    desc.setMinimumFirstSegmentLength(desc.getMinimumLastSegmentLength());
    desc.setMinimumLastSegmentLength(firstSegmentLength);
  }
  
  void unifyBackEdgeStyles(LayoutGraph graph,
      EdgeMap sourceStyles, EdgeMap targetStyles) {
    GraphHider hider = new GraphHider(graph);
    // hide all "regular" edges obtained from the styles
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      e srcStyle = (e) sourceStyles.get(ec.edge());
      e tgtStyle = (e) targetStyles.get(ec.edge());
      if (!srcStyle.f() && !tgtStyle.f()) {
        hider.hide(ec.edge());
      }
    }
    // assign order numbers to the nodes according to a dfs in the graph
    int nodeCount = graph.N();
    int[] orderNums = new int[nodeCount];
    // The graph now holds only edges whose source or target style reports f(). Completion numbers
    // are indexed by node index, so the array needs graph.N() slots.
    NodeOrders.dfsCompletion(graph, orderNums);
    
    // check, if an edge is a back edge in that order and collect their styles
    Map pair2revStyle = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int srcOrder = orderNums[e.source().index()];
      // In a DFS completion order, the target of a tree, forward or cross edge completes before
      // its source. An edge whose source completes earlier is therefore a back edge.
      if (srcOrder < orderNums[e.target().index()]) {
        e normSrc = (e) sourceStyles.get(ec.edge());
        // Styles are shared objects, because assignEdgeStyles gives one instance to both ends and
        // a whole group gets one instance. Each shared style is rewritten once, and the
        // replacement then reaches every edge that holds it, including edges that are not back
        // edges.
        if (pair2revStyle.get(normSrc) == null) {
          if (normSrc.f()) {
            pair2revStyle.put(normSrc, new e
                (normSrc.e(), 
                 normSrc.d(), 
                 (short) 1, 
                 false, 
                 (short) 1));
          }
        }
        normSrc = (e) targetStyles.get(ec.edge());
        if (pair2revStyle.get(normSrc) == null) {
          if (normSrc.f()) {
            pair2revStyle.put(normSrc, new e
                (normSrc.e(), 
                    normSrc.d(), 
                    (short) 1, 
                    false, 
                    (short) 1));
          }
        }
      }
    }
    // assign the collected edge styles to the edges we found as backedges
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      e normSrc = (e) sourceStyles.get(ec.edge());
      if (normSrc != null && pair2revStyle.containsKey(normSrc)) {
        sourceStyles.set(ec.edge(), pair2revStyle.get(normSrc));
      }
      e normTgt = (e) targetStyles.get(ec.edge());
      if (normTgt != null && pair2revStyle.containsKey(normTgt)) {
        targetStyles.set(ec.edge(), pair2revStyle.get(normTgt));
      }
    }
    // Hidden edges are restored only here, so the earlier loops see just the visible edges.
    hider.unhideAll();
  }
  
  void unifyForwardEdgeStyles(LayoutGraph graph,
          EdgeMap sourceStyles, EdgeMap targetStyles) {
  	GraphHider hider = new GraphHider(graph);

  	// hide all "regular" edges obtained from the styles
  	for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
  		e srcStyle = (e) sourceStyles.get(ec.edge());
  		e tgtStyle = (e) targetStyles.get(ec.edge());
  		if (!srcStyle.h() && !tgtStyle.h()) {
  			hider.hide(ec.edge());
  		}
  	}

  	// mark the first edge entering each node so we can unify the others
  	EdgeMap firstIncoming = Maps.createIndexEdgeMap(new boolean[graph.edgeCount()]);
  	NodeMap hasIncoming = Maps.createIndexNodeMap(new boolean[graph.nodeCount()]);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Only the first visible edge in edge order that enters each target node keeps its style.
      // Every later edge that enters the same node has its shared style replaced.
      if (!hasIncoming.getBool(e.target())) {
      	firstIncoming.setBool(e, true);
      	hasIncoming.setBool(e.target(), true);
      }
    }

    // collect the styles of the edges that are not marked
    Map pair2revStyle = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!firstIncoming.getBool(ec.edge())) {
    	e normSrc = (e) sourceStyles.get(ec.edge());
    	if (pair2revStyle.get(normSrc) == null) {
    		// The replacement keeps e(), d() and i(), unlike the back edge variant, which fixes
    		// the third value to 1.
    		if (normSrc.h()) {
    			pair2revStyle.put(normSrc, new e
            (normSrc.e(), 
             normSrc.d(), 
             normSrc.i(), 
             false, 
             (short) 1));
    		}
    	}
    	normSrc = (e) targetStyles.get(ec.edge());
    	if (pair2revStyle.get(normSrc) == null) {
    		if (normSrc.h()) {
          pair2revStyle.put(normSrc, new e
          (normSrc.e(), 
           normSrc.d(), 
           normSrc.i(), 
           false, 
           (short) 1));
    		}
    	}
      }
    }
		// assign the collected edge styles
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			e normSrc = (e) sourceStyles.get(ec.edge());
			if (normSrc != null && pair2revStyle.containsKey(normSrc)) {
				sourceStyles.set(ec.edge(), pair2revStyle.get(normSrc));
			}
			e normTgt = (e) targetStyles.get(ec.edge());
			if (normTgt != null && pair2revStyle.containsKey(normTgt)) {
				targetStyles.set(ec.edge(), pair2revStyle.get(normTgt));
			}
		}
		hider.unhideAll();
  }

  // assign styles according to the directed flags and the group ids
  private void assignEdgeStyles(LayoutGraph graph, EdgeMap sourceStyles,
      EdgeMap targetStyles) {
    DataProvider directed = graph.getDataProvider(DIRECTED_EDGE_DPKEY);
    DataProvider sgids = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tgids = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    // do groupless items first
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (directed != null && directed.getBool(e)) {
        // The same instance goes to both ends. assignGroupedEdgeStyles may later replace one end
        // with a group style.
        e es = new e((short) 1, 
                                    (short) 2, 
                                    (short) 2, 
                                    false, 
                                    (short) 1);
        sourceStyles.set(e, es);
        targetStyles.set(e, es);
      } else {
        e es = new e((short) 0, 
                                    (short) 2, 
                                    (short) 1, 
                                    false, 
                                    (short) 1);
        sourceStyles.set(e, es);
        targetStyles.set(e, es);
      }
    }
    // Grouped styles are applied after the defaults, so they override the defaults at grouped
    // ends.
    assignGroupedEdgeStyles(graph, sgids, true, directed,  sourceStyles);
    assignGroupedEdgeStyles(graph, tgids, false, directed, targetStyles);
  }

  // returns true if there are no source group ids or if at least as many edges have
  // a target group id as a source group id; otherwise the edges get reversed
  private boolean isTargetGroupDominant(LayoutGraph graph) {
    DataProvider sgids = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tgids = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    // Without source group ids no reversal is needed. With source ids but no target ids the edges
    // are always reversed.
    if (sgids == null) {
      return true;
    }
    if (tgids == null) {
      return false;
    }
    int sourceCount = 0;
    int targetCount = 0;
    // The method returns true when at least as many edges carry a target group id as a source
    // group id. Example: 3 edges with a target id and 2 with a source id give true, and ties also
    // give true.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (sgids.get(e) != null) {
        sourceCount++;
      }
      if (tgids.get(e) != null) {
        targetCount++;
      }
    }
    if (targetCount >= sourceCount) {
      return true;
    } else {
      return false;
    }
  }

  // establish grouping to maintain groups of edges hanging on the same node and
  // determined by the same group id
  private void assignGroupedEdgeStyles(Graph graph, DataProvider gids,
      boolean sourceFlag, DataProvider directed, EdgeMap styles) {
    if (gids == null) {
      return;
    }
    // collect edges into sublists
    YList gegs = new YList(); // to collect Edge Groups
    // The key pairs a group id with the node at the grouped end. Edges with the same id at
    // different nodes form separate groups.
    Map tp2El = new HashMap();  // contains Tuples of group id and node as keys,
                                // edge lists as values
    // partition the edges into groups according to the group id and the node
    Object gid = null;
    for (YCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = (Edge) ec.current();
      gid = gids.get(edge);
      if (gid != null) {
        Tuple tp = new Tuple
          (gids.get(edge), sourceFlag ? edge.source() : edge.target());
        EdgeList el = (EdgeList) tp2El.get(tp);
        if (el == null) {
          el = new EdgeList(edge);
          tp2El.put(tp, el);
          // gegs keeps the groups in first-seen edge order, so the styling pass does not depend on
          // HashMap iteration order.
          gegs.add(el);
        } else {
          el.add(edge);
        }
      }
    }
    // apply the group style to every group with more than one edge
    for (YCursor ec = gegs.cursor(); ec.ok(); ec.next()) {
      EdgeList edgeGroup = (EdgeList) ec.current();
      // don't do anything for single edges
      if (edgeGroup.size() > 1) {
        // check whether the group contains a directed edge
        boolean dom = false;
        for (EdgeCursor groupItems = edgeGroup.edges(); groupItems.ok(); groupItems.next()) {
          if (directed != null && directed.getBool(groupItems.edge())) {
            // One directed edge is enough to give the whole group the directed variant of the
            // style.
            dom = true;
            break;
          }
        }
        // apply the style to the whole group
        e newStyleCtx = new e
          (dom ? (short) 1 : (short) 0, 
                                    (short) 1, 
                                    dom ? (short) 2 : (short) 1, 
                                    !sourceFlag, 
                                    (short) 1);
        for (EdgeCursor groupItems = edgeGroup.edges(); groupItems.ok(); groupItems.next()) {
          styles.set(groupItems.edge(), newStyleCtx);
        }
      }
    }
  }
  
  protected boolean canLayoutCore(LayoutGraph graph) {
    // Every graph is accepted by the core.
    return true;
  }
  
  // copy of the placement descriptor with exactly one value for each setting
  private PreferredPlacementDescriptor toDirectedPlacement(PreferredPlacementDescriptor desc) {
    // Priority for the placement along the edge is center, then source, and otherwise 2. For the
    // side it is on the edge, then left, and otherwise 32. The other settings follow the same
    // pattern.
    PreferredPlacementDescriptor result = new PreferredPlacementDescriptor(desc);
    // placement along the edge
    if (desc.isAtCenter()) {
      result.setPlaceAlongEdge((byte) 4);
    } else if (desc.isAtSource()) {
      result.setPlaceAlongEdge((byte) 1);
    } else {
      result.setPlaceAlongEdge((byte) 2);
    }
    // side of edge
    if (desc.isOnEdge()) {
      result.setSideOfEdge((byte) 8);
    } else if (desc.isLeftOfEdge()) {
      result.setSideOfEdge((byte) 16);
    } else {
      result.setSideOfEdge((byte) 32);
    }
    // side reference
    if (desc.isSideRelativeToEdgeFlow()) {
      result.setSideReference((byte) 1);
    } else if (desc.isSideAbsoluteWithLeftInNorth()) {
      result.setSideReference((byte) 2);
    } else {
      result.setSideReference((byte) 4);
    }
    // angle reference
    if (desc.isAngleRelativeToEdgeFlow()) {
      result.setAngleReference((byte) 2);
    } else {
      result.setAngleReference((byte) 1);
    }
    // rotation and angle offset on the right side
    if (desc.isAngleOnRightSideCoRotating()) {
      result.setAngleRotationOnRightSide(
          (byte) 1);
    } else {
      result.setAngleRotationOnRightSide(
          (byte) 2);
    }
    if (desc.isAngleOffsetOnRightSide0()) {
      result.setAngleOffsetOnRightSide((byte) 1);
    } else {
      result.setAngleOffsetOnRightSide(
          (byte) 2);
    }
    return result;
  }
  
}
