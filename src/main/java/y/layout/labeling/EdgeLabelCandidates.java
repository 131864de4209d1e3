package y.layout.labeling;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.PreferredPlacementDescriptor;

/**
 * A class for collecting possible label placement candidates for edge labels
 * based on the labels' models and preferred placement descriptors.
 * <p>
 * {@link y.layout.labeling.EdgeLabelCandidates#collectCandidates(y.layout.LayoutGraph, y.base.Edge, y.layout.EdgeLabelLayout, y.layout.EdgeLabelModel, boolean, boolean, boolean)}
 * collects the label candidates for a specified edge label of the given graph.
 * </p>
 */
class EdgeLabelCandidates
{

  private static final double EPSILON = 0.001;

  private EdgeLabelCandidates(){
  }

  /**
   * Nested class used to specify a particular type of placement, i.e., a reference position and
   * a special type of translation with respect to that reference point.
   */
  private static class PlacementSpec {
    private byte kind;
    private boolean flipped;
    private double scale;
    private int distance;
    private int offset;

    private PlacementSpec(byte kind, boolean flipped){
      this.kind = kind;
      this.flipped = flipped;
    }
  }

  /**
   * Collects a set of label candidates for the specified label of the edge
   * <code>edge</code> of the given graph <code>graph</code>. The candidates are
   * returned as a {@link y.base.YList} of {@link EdgeLabelCandidate} instances.
   * <p>
   * If <code>favorUndirectedOnEdgeCandidates</code> is set, only the candidate for the label's
   * current placement is returned.
   * Otherwise, if <code>modeledModel</code> is neither <code>null</code> nor the label's own model,
   * candidates are collected for <code>modeledModel</code> and transferred to the label's own model.
   * Else the candidates are collected for the label's own model.
   * </p>
   *
   * @param graph the graph containing the specified edge
   * @param edge the edge whose label is placed
   * @param edgeLabelLayout the layout of the label
   * @param modeledModel the label model to use for modeling possible label placements
   * @param favorUndirectedOnEdgeCandidates whether only the candidate for the current placement is returned
   * @param directed whether the edge is treated as directed
   * @param autoFlip whether created candidates may be auto-flipped
   * @return a list of candidates for the given edge label
   */
  static YList collectCandidates( LayoutGraph graph, Edge edge, EdgeLabelLayout edgeLabelLayout, EdgeLabelModel modeledModel, boolean favorUndirectedOnEdgeCandidates, boolean directed, boolean autoFlip )
  {
    YList candidates = new YList();
    EdgeLayout el = graph.getEdgeLayout(edge);
    NodeLayout sourceNL = graph.getNodeLayout(edge.source()), targetNL = graph.getNodeLayout(edge.target());
    
    EdgeLabelModel currentModel = edgeLabelLayout.getLabelModel();
    // A label without a model parameter is evaluated at the model's default parameter, if it has a
    // model.
    Object currentParam = edgeLabelLayout.getModelParameter() != null || currentModel == null ? edgeLabelLayout.getModelParameter() : currentModel.getDefaultParameter();
    OrientedRectangle currentBox = (currentModel != null) ? 
            currentModel.getLabelPlacement( edgeLabelLayout.getOrientedBox().getSize(), el, sourceNL, targetNL, currentParam)
            : edgeLabelLayout.getOrientedBox();
    
    if ( favorUndirectedOnEdgeCandidates )
    {
      candidates.add( new EdgeLabelCandidate(currentBox, currentParam, edgeLabelLayout, false) );
      return candidates;
    }      
        
    if ( modeledModel == null || modeledModel == currentModel )
    {
      candidates.addAll( collectCandidatesForModel( graph, edge, edgeLabelLayout, currentModel, directed, autoFlip ) );
    }
    else
    {
      // The parameter is derived from the label's current box, so the temporary layout for the
      // modeled model starts where the label currently sits.
      Object modeledParameter = modeledModel.createModelParameter(currentBox, el, sourceNL, targetNL);
      EdgeLabelLayout modeledLayout = createLayout(edgeLabelLayout.getOrientedBox(), modeledModel, modeledParameter, edgeLabelLayout.getPreferredPlacementDescriptor());
      YList modeledCandidates = collectCandidatesForModel( graph, edge, modeledLayout, modeledModel, directed, autoFlip );

      for( YCursor c = modeledCandidates.cursor(); c.ok(); c.next() )
      {
        EdgeLabelCandidate candidate = (EdgeLabelCandidate) c.current();
        // Each candidate is mapped back to the label's own model; its box is recomputed by that
        // model and may differ from the sampled box.
        candidates.add( relocateCandidate( candidate, edgeLabelLayout, currentModel, el, sourceNL, targetNL) );
      }
    }

    return candidates;
  }


  /**
   * Transfers a candidate to the model <code>targetModel</code>.
   * @param candidate the candidate to relocate
   * @param edgeLabelLayout the edge label layout
   * @param targetModel the target model to transfer to
   * @param el the edge's layout
   * @param sourceNL the source node layout
   * @param targetNL the target node layout
   * @return a relocated candidate
   */
  private static EdgeLabelCandidate relocateCandidate(EdgeLabelCandidate candidate, EdgeLabelLayout edgeLabelLayout, EdgeLabelModel targetModel, EdgeLayout el, NodeLayout sourceNL, NodeLayout targetNL) {
    // The returned box comes from the target model, so it is always a placement that model can
    // produce, even when the candidate box was not. The custom profit, which reflects the preferred
    // placement, is kept.
    Object parameter = targetModel.createModelParameter( candidate.getBox(), el, sourceNL, targetNL );
    OrientedRectangle r = targetModel.getLabelPlacement(candidate.getBox().getSize(), el, sourceNL, targetNL, parameter);
    EdgeLabelCandidate relocated = new EdgeLabelCandidate(r, parameter, edgeLabelLayout);
    relocated.setCustomProfit(candidate.getCustomProfit());
    return relocated;
  }


  /**
   * Creates a temporary layout from the specified input <code>currentBox</code> using
   * the model specified by <code>labelModel</code> and <code>modelParameter</code>. Preferred placement data
   * is transferred from the <code>descriptor</code>.
   * @param currentBox the oriented box of the temporary layout
   * @param labelModel the model to use
   * @param modelParameter the parameter for the model
   * @param descriptor the preferred placement descriptor
   */
  private static EdgeLabelLayout createLayout( OrientedRectangle currentBox, EdgeLabelModel labelModel, Object modelParameter, PreferredPlacementDescriptor descriptor )
  {
    EdgeLabelLayoutImpl labelLayout = new EdgeLabelLayoutImpl();
    labelLayout.setEdgeLabelModel(labelModel);
    labelLayout.setModelParameter(modelParameter);
    labelLayout.setPreferredPlacementDescriptor(descriptor);
    labelLayout.setOrientedBox(currentBox);
    return labelLayout;
  }


    /**
     * Auxiliary method for {@link #collectCandidates}.
     * @param graph
     * @param edge
     * @param edgeLabelLayout
     * @param model
     * @param directed
     * @param autoFlip
     * @return the candidates
     */
  private static YList collectCandidatesForModel( LayoutGraph graph, Edge edge, EdgeLabelLayout edgeLabelLayout, EdgeLabelModel model, boolean directed, boolean autoFlip ){
    EdgeLayout e = graph.getEdgeLayout(edge);
    NodeLayout s = graph.getNodeLayout(edge.source()), t = graph.getNodeLayout(edge.target());
    // A missing model or one that can reproduce arbitrary boxes gets positions sampled along the
    // segments; any other model supplies its own discrete candidates.
    if ( model == null || fitsSampleBoxes( model, e, s, t ) )
    {
      return collectSegmentCandidates(graph, edge, edgeLabelLayout, directed, autoFlip);
    }
    else
    {
      return model.getLabelCandidates(edgeLabelLayout, e, s, t);
    }
  }

    /**
     * Collects possible label candidates for an edge, using a segment-based model.
     * @param graph
     * @param edge
     * @param edgeLabelLayout
     * @param directed
     * @param autoFlip flag whether candidates may be flipped
     * @return the collected candidates
     */
  private static YList collectSegmentCandidates(LayoutGraph graph, Edge edge, EdgeLabelLayout edgeLabelLayout, boolean directed, boolean autoFlip)
  {
    YRectangle sourceRectangle = graph.getRectangle(edge.source());
    YRectangle targetRectangle = graph.getRectangle(edge.target());

    NodeLayout sourceLayout = graph.getNodeLayout(edge.source());
    NodeLayout targetLayout = graph.getNodeLayout(edge.target());
    EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
    // The path is clipped at the node bounds, so samples lie only along the part of the edge
    // outside the end nodes. An empty path yields no candidates.
    YPointPath pointPath = LayoutTool.getEdgeClippedOnBB( edgeLayout, sourceLayout, targetLayout, 0 );

    YList lineCandidates = new YList();
    if ( pointPath.length() == 0 )
    {
      return lineCandidates;
    }
    PreferredPlacementDescriptor descriptor = edgeLabelLayout.getPreferredPlacementDescriptor();
    double maxDistance = computeMaxDistance( pointPath );
    int sampleCount = computeSampleCount( graph, pointPath );

    //collect label candidates for each segment
    for ( int segment = 0, maxSegments = pointPath.length() - 1; segment < maxSegments; segment++ )
    {
      LineSegment lineSegment = pointPath.getLineSegment( segment );
      // Zero-length segments have no direction to place against and are skipped; this also keeps
      // distanceToSegment from dividing by zero.
      if ( lineSegment.length() > 0 )
      {
        PlacementSpec[] specs = createPlacementSpecs(descriptor, lineSegment, directed);
        for( int spec = 0; spec < specs.length; ++spec )
        {
          PlacementSpec placementSpec = specs[spec];
          //loop through all possible angle assignments
          OrientedRectangle[] angleBoxes = createAngleBoxes(edgeLabelLayout, lineSegment, placementSpec);

          for ( int srIndex = 0; srIndex < angleBoxes.length; ++srIndex )
          {
            OrientedRectangle r = angleBoxes[srIndex];
            //loop through all possible subdivision assignments
            double[] translations = computeOffsets(r, lineSegment, placementSpec, sampleCount);

            for( int t = 0; t < translations.length; t++ )
            {
              OrientedRectangle lineCandidate = new OrientedRectangle(r);
              // Translations are fractions of the segment. The un-normalized direction vector
              // scaled by a fraction gives the reference point that far along the segment from its
              // first end point.
              YVector alongSegment = lineSegment.toYVector();
              alongSegment.scale(translations[t]);

              placeBox(lineCandidate, lineSegment, YVector.add(lineSegment.getFirstEndPoint(), alongSegment), placementSpec);
              if ( autoFlip )
              {
                //flip the line candidate
                LayoutTool.autoFlipBox( lineCandidate );
              }

              double currentMaxDistance = maxDistance;
              boolean limit = false;
              // When the descriptor asks for placement at the source and/or target but not at the
              // center, a candidate survives only if it lies within 100 of that node, or of the
              // nearer one when both are set. Otherwise every sampled position is kept.
              if ( descriptor.isAtSource() )
              {
                currentMaxDistance = Math.min(currentMaxDistance, distanceToNode(sourceRectangle, lineCandidate));
                limit = true;
              }
              if ( descriptor.isAtTarget() )
              {
                currentMaxDistance = Math.min(currentMaxDistance, distanceToNode(targetRectangle, lineCandidate));
                limit = true;
              }

              //create a candidate for the calculated line candidate location
              if ( limit == false || descriptor.isAtCenter() || currentMaxDistance < 100 )
              {
                // A label without a model gets candidates without a parameter.
                Object parameter = edgeLabelLayout.getLabelModel() != null ? edgeLabelLayout.getLabelModel().createModelParameter(lineCandidate, edgeLayout, sourceLayout, targetLayout) : null;
                EdgeLabelCandidate candidate = new EdgeLabelCandidate( lineCandidate, parameter, edgeLabelLayout, false );
                candidate.setCustomProfit(computeProfit(candidate, descriptor, placementSpec));
                lineCandidates.add( candidate );
              }
            }
          }
        }
      }
    }
    return lineCandidates;
  }

  /**
   * Returns an appropriate sampling value.
   * @param graph
   * @param pointPath
   * @return an appropriate sampling size
   */
  private static int computeSampleCount( LayoutGraph graph, YPointPath pointPath )
  {
    // A budget of 30 samples is shared among the path's segments, or 15 when the graph has more
    // than 100 edges and 10 when it has more than 500, with at least 5 per segment. Example: 4
    // points give 3 segments, so 10 each; with more than 100 edges, 5 each. A single-point path
    // divides by zero, and the infinite result casts to Integer.MAX_VALUE, but the segment loop
    // then runs zero times.
    int sampleCount = (int) Math.floor(30.0 / (pointPath.length() - 1));
    if ( graph.edgeCount() > 100 && graph.edgeCount() <= 500 )
    {
      sampleCount = (int) Math.floor(15.0 / (pointPath.length() - 1));
      return Math.max( sampleCount, 5 );
    }

    if ( graph.edgeCount() > 500 )
    {
      sampleCount = (int)Math.floor(10.0 / (pointPath.length() - 1));
    }
    return Math.max( sampleCount, 5 );
  }

  /**
   * Returns a max distance that should be sampled.
   * @param pointPath 
   * @return the calculated max distance
   */
  private static double computeMaxDistance( YPointPath pointPath )
  {
    // The maximum distance is at least 100 and grows to a fifth of the path length. For example, a
    // path of length 800 gives 160.
    return Math.max(100, pointPath.calculateLength() * 0.2);
  }


  /**
   * Creates an array of possible placement specifications.
   * @param preferredPlacementDescriptor
   * @param lineSegment
   * @param directed
   * @return an array of placement specifications
   */
  private static PlacementSpec[] createPlacementSpecs(PreferredPlacementDescriptor preferredPlacementDescriptor, LineSegment lineSegment, boolean directed)
  {
    // The assign steps choose values by array length and index. That is why buildPlacementSpecs
    // must return the array already trimmed to its real count.
    PlacementSpec[] specs = buildPlacementSpecs( preferredPlacementDescriptor, lineSegment, directed );
    assignScales(specs);
    assignOffsets(specs);
    assignDistances(specs, preferredPlacementDescriptor);
    return specs;
  }


  /**
   * Builds an array of placement specifications but does not yet assign
   * scales, offsets and distances.
   * @param descriptor
   * @param lineSegment
   * @param directed
   * @return an array of placement specifications
   */
  private static PlacementSpec[] buildPlacementSpecs(PreferredPlacementDescriptor descriptor, LineSegment lineSegment, boolean directed)
  {
    boolean leftward = lineSegment.getDeltaX() < 0;
    boolean rightward = lineSegment.getDeltaX() > 0;
    // A segment counts as flat when its vertical delta is within EPSILON of zero; otherwise it is
    // classified by the sign of that delta.
    boolean northwest = lineSegment.getDeltaY() < -EPSILON;
    boolean northeast = lineSegment.getDeltaY() > EPSILON;
    boolean flat = !northwest && !northeast;

    boolean leftOfEdge = descriptor.isLeftOfEdge();
    boolean rightOfEdge = descriptor.isRightOfEdge();
    boolean onEdge = descriptor.isOnEdge();
    boolean directionSpecial = descriptor.isSideRelativeToEdgeFlow();
    boolean leftSideNormal = descriptor.isSideAbsoluteWithLeftInNorth();
    boolean rightSideNormal = descriptor.isSideAbsoluteWithRightInNorth();

    // There is room for at most five specs: one on the edge, a pair beside it and a pair opposite
    // it. The two members of a pair are identical here and are told apart only by the distance,
    // scale and offset assigned later.
    PlacementSpec[] placementSpecs = new PlacementSpec[5];
    int index = 0;
    if ( onEdge )
    {
      placementSpecs[index++] = new PlacementSpec(KIND_ON_EDGE, false);
    }
    if ( rightOfEdge && ((directed && (northeast || flat)) || (!directed && ((northeast && (leftSideNormal || rightSideNormal)) || (rightward && flat && rightSideNormal) || (leftward && flat && leftSideNormal)))) )
    {
      placementSpecs[index++] = new PlacementSpec(KIND_BESIDE, true);
      placementSpecs[index++] = new PlacementSpec(KIND_BESIDE, true);
    }
    else if ( leftOfEdge && (directed && northwest || !directed && (directionSpecial || (northwest && (leftSideNormal || rightSideNormal)) || (rightward && flat && leftSideNormal) || (leftward && flat && rightSideNormal))) )
    {
      placementSpecs[index++] = new PlacementSpec(KIND_BESIDE, false);
      placementSpecs[index++] = new PlacementSpec(KIND_BESIDE, false);
    }
    if ( rightOfEdge && (directed && northwest || !directed && (directionSpecial || (northwest && (leftSideNormal || rightSideNormal)) || (rightward && flat && leftSideNormal) || (leftward && flat && rightSideNormal))) )
    {
      placementSpecs[index++] = new PlacementSpec(KIND_OPPOSITE, false);
      placementSpecs[index++] = new PlacementSpec(KIND_OPPOSITE, false);
    }
    else if ( leftOfEdge && (directed && (northeast || flat) || !directed && ((northeast && (leftSideNormal || rightSideNormal)) || (rightward && flat && rightSideNormal) || (leftward && flat && leftSideNormal))) )
    {
      placementSpecs[index++] = new PlacementSpec(KIND_OPPOSITE, true);
      placementSpecs[index++] = new PlacementSpec(KIND_OPPOSITE, true);
    }
    // If no requested side matches this segment's direction, all five kinds are used unflipped as
    // a fallback.
    if ( index == 0 )
    {
      placementSpecs[index++] = new PlacementSpec(KIND_ON_EDGE, false);
      placementSpecs[index++] = new PlacementSpec(KIND_BESIDE, false);
      placementSpecs[index++] = new PlacementSpec(KIND_BESIDE, false);
      placementSpecs[index++] = new PlacementSpec(KIND_OPPOSITE, false);
      placementSpecs[index++] = new PlacementSpec(KIND_OPPOSITE, false);
    }
    //Make sure we have the exact number of placement specs.
    if ( index < placementSpecs.length )
    {
      PlacementSpec[] tmp = new PlacementSpec[index];
      for( int i = 0; i < index; ++i )
      {
        tmp[i] = placementSpecs[i];
      }
      return tmp;
    }
    return placementSpecs;
  }




    /**
     * Assigns distances to the specified array of placement specifications.
     * Depending on the number of placement specs, some use the distance from the specified
     * <code>descriptor</code> (or 40 if that distance is not positive) while the others use 0.
     * @param placementSpecs
     * @param descriptor
     */
  private static void assignDistances(PlacementSpec[] placementSpecs, PreferredPlacementDescriptor descriptor)
  {
    // A descriptor distance of zero or less is replaced by 40; other values are rounded up, so
    // 12.3 becomes 13. In every layout, the on-edge spec and the first member of each pair get 0,
    // and the second member of each pair gets this value.
    int distance = ( descriptor.getDistanceToEdge() <= 0 ? 40 : (int) Math.ceil(descriptor.getDistanceToEdge()) );
    if ( placementSpecs.length == 1 )
    {
      placementSpecs[0].distance = 0;
      return;
    }
    if ( placementSpecs.length == 2 )
    {
      placementSpecs[0].distance = 0;
      placementSpecs[1].distance = distance;
      return;
    }
    if ( placementSpecs.length == 3 )
    {
      placementSpecs[0].distance = 0;
      placementSpecs[1].distance = 0;
      placementSpecs[2].distance = distance;
      return;
    }
    if ( placementSpecs.length == 4 )
    {
      placementSpecs[0].distance = 0;
      placementSpecs[1].distance = distance;
      placementSpecs[2].distance = 0;
      placementSpecs[3].distance = distance;
      return;
    }
    if ( placementSpecs.length == 5 )
    {
      placementSpecs[0].distance = 0;
      placementSpecs[1].distance = 0;
      placementSpecs[2].distance = distance;
      placementSpecs[3].distance = 0;
      placementSpecs[4].distance = distance;
      return;
    }
  }

  /**
   * Assigns/overwrites the scales of placement specs in the array <code>placementSpecs</code>.
   * @param placementSpecs
   */
  private static void assignScales(PlacementSpec[] placementSpecs)
  {
    // Only the full five-spec set varies its sampling: the second member of each pair uses scale 2
    // (half density), and the first uses offset 1 (positions shifted between the end points).
    if ( placementSpecs.length < 5 )
    {
      for( int i = 0; i < placementSpecs.length; i++ )
      {
        placementSpecs[i].scale = 1.0;
      }
      return;
    }
    if ( placementSpecs.length == 5 )
    {
      placementSpecs[0].scale = 1.0;
      placementSpecs[1].scale = 1.0;
      placementSpecs[2].scale = 2.0;
      placementSpecs[3].scale = 1.0;
      placementSpecs[4].scale = 2.0;
      return;
    }
  }

  /**
   * Assigns/overwrites the offsets of placement specs in the array <code>placementSpecs</code>.
   * @param placementSpecs
   */
  private static void assignOffsets(PlacementSpec[] placementSpecs)
  {
    if ( placementSpecs.length < 5 )
    {
      for( int i = 0; i < placementSpecs.length; i++ )
      {
        placementSpecs[i].offset = 0;
      }
      return;
    }

    if ( placementSpecs.length == 5 )
    {
      placementSpecs[0].offset = 0;
      placementSpecs[1].offset = 1;
      placementSpecs[2].offset = 0;
      placementSpecs[3].offset = 1;
      placementSpecs[4].offset = 0;
      return;
    }
  }


  /**
   * Returns whether the oriented rectangle <code>rect</code> intersects
   * the rectangle <code>rectangle</code>.
   * @param rectangle
   * @param rect
   * @return true or false
   */
  private static boolean intersectsNode( YRectangle rectangle, OrientedRectangle rect )
  {
    return OrientedRectangle.intersects( rect, rectangle, 0 );
  }

  /**
   * Returns the distance between the node rectangle <code>rectangle</code>
   * and the oriented rectangle <code>rect</code>.
   * @param rectangle
   * @param rect
   * @return the distance
   */
  private static double distanceToNode( YRectangle rectangle, OrientedRectangle rect )
  {
    return GeometryDistanceCalculator.distance( rectangle, rect );
  }

  /**
   * Returns a profit of 1 if the specified line label candidate follows
   * the edge's preferred distance specification, 0 otherwise.
   * @param candidate
   * @param descriptor
   * @param placementSpec
   * @return the profit for this specific placement
   */
  private static double computeProfit(EdgeLabelCandidate candidate, PreferredPlacementDescriptor descriptor, PlacementSpec placementSpec)
  {
    double profit = 0;
    double dist = ( descriptor.isOnEdge() ? 0 : descriptor.getDistanceToEdge() );
    // A negative descriptor distance accepts any distance. Otherwise the spec distance must match
    // the preferred one, where on-edge preference counts as 0.
    if ( dist < 0 || Math.abs(dist - placementSpec.distance) < EPSILON )
    {
      profit = 1.0;
    }
    return profit;
  }

  private static final byte KIND_BESIDE = 0;
  private static final byte KIND_ON_EDGE = 1;
  private static final byte KIND_OPPOSITE = 2;
  /**
   * Sample boxes used to test whether a label model reproduces arbitrary placements.
   */
  private static final OrientedRectangle[] SAMPLE_BOXES = new OrientedRectangle[]{
      new OrientedRectangle(15, 5, 30, 10, 1, 0),
      new OrientedRectangle(-15, -15, 100, 30, 0.5, 0.5),
      new OrientedRectangle(50, 90, 40, 15, 0, -1),
  };



  private static final YVector UP_VECTOR = new YVector(0, -1);
  private static final YPoint ORIGIN = new YPoint(0, 0);

  /**
   * Returns whether the model places each of the sample boxes within the box itself.
   * @param model
   * @param edgeLayout
   * @param sourceNodeLayout
   * @param targetNodeLayout
   * @return true if model can be determined as fitting
   */
  private static boolean fitsSampleBoxes( EdgeLabelModel model, EdgeLayout edgeLayout, NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout )
  {
    // Free models are assumed to reproduce any box. For other models, each sample box is turned
    // into a parameter and back, and the model fits only if every result lies within the sample
    // box, allowing a tolerance of 1.
    if ( model instanceof FreeEdgeLabelModel )
    {
      return true;
    }
    try
    {
      for( int i = 0; i < SAMPLE_BOXES.length; i++ )
      {
        Object parameter = model.createModelParameter( SAMPLE_BOXES[i], edgeLayout, sourceNodeLayout, targetNodeLayout );
        OrientedRectangle modelAdjusted = model.getLabelPlacement(SAMPLE_BOXES[i].getSize(), edgeLayout, sourceNodeLayout, targetNodeLayout, parameter);
        if ( !OrientedRectangle.contains(SAMPLE_BOXES[i], modelAdjusted, 1.0) )
        {
          return false;
        }
      }
    }
    catch( UnsupportedOperationException e )
    {
      return false;
    }
    return true;
  }

  /**
   * Creates an {@link y.geom.OrientedRectangle} instance for the specified
   * size <code>size</code> and the specified tangent vector <code>t</code>.
   * @param size
   * @param tangent vector
   * @param angle
   * @return the created rectangle
   */
  private static OrientedRectangle createBox(YDimension size, YVector tangent, double angle)
  {
    YVector tangentAddAngle = tangent;
    // no rotation needed for a zero angle
    if ( angle != 0.0 )
    {
      tangentAddAngle = tangent.rotate(angle);
    }
    // Boxes are built at the origin; placeBox moves them to their final position.
    return new OrientedRectangle(ORIGIN, size, tangentAddAngle);
  }

  private static OrientedRectangle[] createAngleBoxes( EdgeLabelLayout edgeLabelLayout, LineSegment lineSegment, PlacementSpec placementSpec )
  {
    List angleBoxes = new ArrayList();
    YDimension labelSize = edgeLabelLayout.getOrientedBox().getSize();
    YVector currentTangent = lineSegment.toYVector();
    PreferredPlacementDescriptor descriptor = edgeLabelLayout.getPreferredPlacementDescriptor();
    double angle = descriptor.getAngle();
    // The segment direction turned a quarter turn serves as the up vector, so relative angles are
    // measured against the edge flow.
    YVector leftNormalTangent = currentTangent.rotate(Math.PI / -2.0);
    leftNormalTangent.norm();
    // On-edge, unflipped beside and flipped opposite specs use the plain angle. All other specs
    // apply the right-side rules: co-rotating uses angle or angle+π, and counter-rotating uses
    // −angle or −angle+π.
    if ( placementSpec.kind == KIND_ON_EDGE || (placementSpec.kind == KIND_BESIDE && !placementSpec.flipped) || (placementSpec.kind == KIND_OPPOSITE && placementSpec.flipped) )
    {
      if ( descriptor.isAngleAbsolute() )
      {
        angleBoxes.add(createBox(labelSize, UP_VECTOR, angle));
      }
      if ( descriptor.isAngleRelativeToEdgeFlow() )
      {
        angleBoxes.add(createBox(labelSize, leftNormalTangent, angle));
      }
    }
    else
    {
      if ( descriptor.isAngleAbsolute() )
      {
        if ( descriptor.isAngleOnRightSideCoRotating() )
        {
          if ( descriptor.isAngleOffsetOnRightSide0() )
          {
            angleBoxes.add(createBox(labelSize, UP_VECTOR, angle));
          }
          if ( descriptor.isAngleOffsetOnRightSide180() )
          {
            angleBoxes.add(createBox(labelSize, UP_VECTOR, Math.PI + angle));
          }
        }
        if ( descriptor.isAngleOnRightSideCounterRotating() )
        {
          if ( descriptor.isAngleOffsetOnRightSide0() )
          {
            angleBoxes.add(createBox(labelSize, UP_VECTOR, -angle));
          }
          if ( descriptor.isAngleOffsetOnRightSide180() )
          {
            angleBoxes.add(createBox(labelSize, UP_VECTOR, -angle + Math.PI));
          }
        }
      }
      if ( descriptor.isAngleRelativeToEdgeFlow() )
      {
        if ( descriptor.isAngleOnRightSideCoRotating() )
        {
          if ( descriptor.isAngleOffsetOnRightSide0() )
          {
            angleBoxes.add(createBox(labelSize, leftNormalTangent, angle));
          }
          if ( descriptor.isAngleOffsetOnRightSide180() )
          {
            angleBoxes.add(createBox(labelSize, leftNormalTangent, Math.PI + angle));
          }
        }
        if ( descriptor.isAngleOnRightSideCounterRotating() )
        {
          if ( descriptor.isAngleOffsetOnRightSide0() )
          {
            angleBoxes.add(createBox(labelSize, leftNormalTangent, -angle));
          }
          if ( descriptor.isAngleOffsetOnRightSide180() )
          {
            angleBoxes.add(createBox(labelSize, leftNormalTangent, -angle + Math.PI));
          }
        }
      }
    }
    // If the descriptor enables no angle option, an upright box at the descriptor angle is used so
    // every spec still gets at least one box.
    if ( angleBoxes.size() == 0 )
    {
      angleBoxes.add(createBox(labelSize, UP_VECTOR, angle));
    }
    return (OrientedRectangle[]) angleBoxes.toArray(new OrientedRectangle[angleBoxes.size()]);
  }

  private static void placeBox(OrientedRectangle box, LineSegment lineSegment, YPoint refPoint, PlacementSpec placementSpec)
  {
    if ( placementSpec.kind == KIND_ON_EDGE )
    {
      box.setCenter(refPoint.x, refPoint.y);
      return;
    }
    YVector normalVector = YVector.orthoNormal(lineSegment.toYVector());
    if ( placementSpec.kind == KIND_BESIDE )
    {
      // Beside boxes go to the negated orthonormal side of the segment, and opposite boxes keep
      // the orthonormal side. The flipped flag does not change the side here; it only selects the
      // angle rules in createAngleBoxes.
      normalVector = new YVector(-normalVector.getX(), -normalVector.getY());
    }
    // Width plus height is at least the box's full diagonal, so after this push no corner can be
    // nearer to the line than the spec distance. This keeps the correction below a pull toward the
    // line, never a push away.
    normalVector.scale(placementSpec.distance + box.getWidth() + box.getHeight());
    YPoint center = YVector.add(refPoint, normalVector);
    box.setCenter(center.x, center.y);
    // The box was first pushed far enough out that every corner lies beyond the line. This
    // measures how far its nearest corner actually is, so the next steps can pull it back until
    // that corner sits exactly at the spec distance. For example, with distance 40 and a 30 by 10
    // box, the center starts 80 out; if the nearest corner is 75 away, the box moves 35 back
    // toward the line.
    double dist = distanceToPolygon( lineSegment, OrientedRectangle.calcPoints( box) );
    normalVector = new YVector(-normalVector.getX(), -normalVector.getY());
    normalVector.norm();
    normalVector.scale(dist - Math.abs(placementSpec.distance));
    center = YVector.add(center, normalVector);
    box.setCenter(center.x, center.y);
  }

    /**
     * Returns the smallest distance of the points in <code>shape</code> to the line of <code>lineSegment</code>.
     * @param lineSegment
     * @param shape
     * @return the distance
     */
  private static double distanceToPolygon( LineSegment lineSegment, YPoint[] shape ){
    double d = Double.MAX_VALUE;
    for ( int i = 0; i < shape.length; i++ )
    {
      double tmp = distanceToSegment(lineSegment, shape[i]);
      if ( tmp < d ) d = tmp;
    }
    return d;
  }

    /**
     * Calculates the offset values for a possible label candidate.
     * @param box
     * @param lineSegment
     * @param placementSpec
     * @param maxSubdivision
     * @return the offsets
     */
  private static double[] computeOffsets( OrientedRectangle box, LineSegment lineSegment, PlacementSpec placementSpec, int maxSubdivision )
  {
    YPoint c = box.getCenter();
    YVector normalVector = lineSegment.toYVector();
    normalVector.norm();
    normalVector.scale(Math.max(box.getWidth(), box.getHeight()));
    YPoint normalPoint = YVector.add(c, normalVector);
    LineSegment normalSegment = new LineSegment(c, normalPoint);
    // The probe from the center has length max(width, height), which is never shorter than half
    // the diagonal, so it always crosses the border. Twice the center-to-border distance is the
    // box's extent measured along the segment direction.
    double diam = 2 * YPoint.distance(c, OrientedRectangle.intersectionPoint(box, normalSegment, 0));
    // This is how many label extents fit along the segment, with scale 2 halving the density. It
    // is clamped to at least 3 and to the per-segment budget, then forced odd. Example: length 200
    // and extent 40 give 5; with scale 2 they give 2, which is raised to 3.
    int maxSplit = (int) Math.floor(lineSegment.length() / (diam * placementSpec.scale));
    maxSplit = Math.max(maxSplit, 3);
    maxSplit = Math.min(maxSplit, maxSubdivision);
    if ( maxSplit % 2 == 0 )
    {
      //We want an odd number of split so the median will be 1/2
      maxSplit++;
    }
    // With offset 0 the fractions run k/(n-1) from 0 to 1, including both ends. With offset 1 they
    // run k/(n+1) for k = 1..n, all strictly inside the segment. For n = 5 this gives 0, .25, .5,
    // .75, 1 and 1/6 … 5/6 respectively.
    double dZ = 1.0 / (maxSplit - 1 + 2 * placementSpec.offset);
    double[] offsets = new double[maxSplit];
    for( int i = 0, k = placementSpec.offset; k < maxSplit + placementSpec.offset; ++i, ++k )
    {
      offsets[i] = dZ * k;
    }
    if ( placementSpec.offset == 0 )
    {
      //Make sure we have one in all cases
      offsets[maxSplit - 1] = 1.0;
    }
    return offsets;
  }


  /**
   * Calculates the distance of the point <code>p</code>
   * to the line through the end points of <code>lineSegment</code>.
   * @param lineSegment
   * @param p
   * @return the distance
   */
  private static double distanceToSegment(LineSegment lineSegment, YPoint p)
  {
   YPoint start = lineSegment.getFirstEndPoint();
   YPoint end = lineSegment.getSecondEndPoint();
   double dx = end.x - start.x;
   double dy = end.y - start.y;
   double xp = p.x - start.x;
   double yp = p.y - start.y;
   double orthDelta = xp * dx + yp * dy;
   // This is the squared distance to the infinite line through the end points, by Pythagoras: |p|²
   // − (p·d)²/|d|². Rounding can make it slightly negative, so it is clamped to 0 before the
   // square root.
   double orthDist = (xp * xp + yp * yp) - ((orthDelta * orthDelta) / (dx * dx + dy * dy));
   if ( orthDist < 0 ) orthDist = 0;
   return Math.sqrt(orthDist);
  }

}
