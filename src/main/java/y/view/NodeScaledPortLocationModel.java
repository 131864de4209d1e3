package y.view;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.geom.YPoint;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;

/**
 * A <code>PortLocationModel</code> whose parameter determines the port
 * location relative to the node center as a ratio of the node size.
 * Negative values are left and top from the center, positive values are
 * right and bottom from the center.
 * Perhaps the most
 * important feature of this model is that the port remains anchored to the same relative position
 * on the node even if the node is resized.
 * <p>
 * The <code>POLICY_FREE</code> port policy is the default implementation for this class.
 * However, depending on the policy, the model can aid in restricting the port locations to
 * more specific areas of the node.
 * </p>
 *
 */
public class NodeScaledPortLocationModel implements PortLocationModel
{
  /**
   * Port location policy that enables only a set of discrete locations
   * for ports, namely the node's center, the centers of its sides and its corners.
   * This policy will return the coordinates for one of the following poles:
   * <ul>
   * <li><b>(-0.5,  0.0)</b>: LEFT</li>
   * <li><b>( 0.5,  0.0)</b>: RIGHT</li>
   * <li><b>( 0.0, -0.5)</b>: TOP</li>
   * <li><b>( 0.0,  0.5)</b>: BOTTOM</li>
   * <li><b>(-0.5, -0.5)</b>: TOP+LEFT</li>
   * <li><b>( 0.5, -0.5)</b>: TOP+RIGHT</li>
   * <li><b>(-0.5,  0.5)</b>: BOTTOM+LEFT</li>
   * <li><b>( 0.5,  0.5)</b>: BOTTOM+RIGHT</li>
   * <li><b>( 0.0,  0.0)</b>: CENTER</li>
   * </ul>
   * depending on the least Euclidean distance between those poles
   * and the requested location.
   */
  public static final byte POLICY_DISCRETE = 1;

  /**
   * Port location policy that enables arbitrary locations on the
   * node's bounds. The default implementation returns the coordinates
   * of the point on the node's bounds that corresponds best to the
   * requested location.
   * Unlike the more restrictive {@link #POLICY_DISCRETE} for example, which returns coordinates
   * for only nine possible locations, this policy allows for any possible coordinate on the
   * node's bounds.
   */
  public static final byte POLICY_BOUNDARY = 2;

  /**
   * Port location policy that enables arbitrary locations on the
   * node's bounds or the node's center.
   * The default implementation returns the coordinates
   * of the point on the node's bounds that corresponds best to the
   * requested location.
   * However, if the node's center is closer to the requested location than that
   * boundary point, the center is returned.
   * The difference to {@link #POLICY_BOUNDARY_INSIDE} is that the latter
   * returns interior coordinates whenever the specified location lies inside the node's bounds.
   */
  public static final byte POLICY_BOUNDARY_CENTER = 3;

  /**
   * Port location policy that enables arbitrary locations on the
   * node's bounds and in the node's interior.
   * The default implementation returns the coordinates
   * of the closest point on the node's bounds if the requested location
   * lies outside of the node's bounds.
   * If the requested location lies in the interior
   * of the node's bounds, the interior coordinates are returned.
   * The difference to {@link #POLICY_BOUNDARY_CENTER} is that the latter
   * returns the center as its only interior coordinate.
   */
  public static final byte POLICY_BOUNDARY_INSIDE = 4;

  /**
   * Port location policy that enables arbitrary coordinates for the anchor
   * location.
   * The default implementation returns the parameter for the requested location itself.
   * The difference to {@link #POLICY_BOUNDARY_INSIDE} is that this policy considers even locations
   * outside of the node's bounds as valid port anchors.
   */
  public static final byte POLICY_FREE = 5;

  /**
   * A reusable instance.
   */
  private static final NodeScaledPortLocationModel INSTANCE = new NodeScaledPortLocationModel();

  /**
   * A model parameter that indicates the center of the node.
   */
  public static final PortLocationModelParameter NODE_CENTER_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(0, 0));
  /**
   * A model parameter that indicates the center of the left node side.
   */
  public static final PortLocationModelParameter NODE_LEFT_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(-0.5, 0));
  /**
   * A model parameter that indicates the center of the right node side.
   */
  public static final PortLocationModelParameter NODE_RIGHT_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(0.5, 0));
  /**
   * A model parameter that indicates the center of the top node side.
   */
  public static final PortLocationModelParameter NODE_TOP_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(0, -0.5));
  /**
   * A model parameter that indicates the center of the bottom node side.
   */
  public static final PortLocationModelParameter NODE_BOTTOM_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(0, 0.5));

  /**
   * A model parameter that indicates the top left corner of the node.
   */
  public static final PortLocationModelParameter NODE_TOP_LEFT_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(-0.5, -0.5));
  /**
   * A model parameter that indicates the top right corner of the node.
   */
  public static final PortLocationModelParameter NODE_TOP_RIGHT_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(0.5, -0.5));
  /**
   * A model parameter that indicates the bottom right corner of the node.
   */
  public static final PortLocationModelParameter NODE_BOTTOM_RIGHT_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(0.5, 0.5));
  /**
   * A model parameter that indicates the bottom left corner of the node.
   */
  public static final PortLocationModelParameter NODE_BOTTOM_LEFT_ANCHORED =
      INSTANCE.createScaledParameter(new YPoint(-0.5, 0.5));

  /**
   * Helper constant for double comparisons.
   */
  private static final double EPSILON = 1.0e-8D;

  /**
   * The port location policy for this port location model.
   */
  private byte portLocationPolicy = POLICY_FREE;

  /**
   * Creates a new <code>NodeScaledPortLocationModel</code> with the policy <code>POLICY_FREE</code>.
   */
  public NodeScaledPortLocationModel()
  {
  }

  /**
   * Returns the port location policy for this model.
   * The policy determines the default implementation of the
   * factory method {@link #createParameter(NodeRealizer, YPoint)}.
   * The default port location policy is <code>POLICY_FREE</code>
   * which enables arbitrary coordinates for the anchor location.
   * <p>
   * Overriding methods may support a different policy than specified by this implementation.
   * A model that supports only a single policy may ignore any changes to the policy attribute.
   * </p>
   *
   * @return the port location policy for this model.
   * @see #setPortLocationPolicy(byte)
   * @see #createParameter(NodeRealizer, YPoint)
   */
  public byte getPortLocationPolicy()
  {
    return portLocationPolicy;
  }

  /**
   * Sets the port location policy for this model.
   * The specified policy determines the default implementation of the
   * factory method {@link #createParameter(NodeRealizer, YPoint)}.
   * Overriding methods may support a different policy than specified by this implementation.
   * A model that supports only a single policy may ignore any changes to the policy attribute.
   *
   * @param policy the policy to use.
   * @see #getPortLocationPolicy()
   * @see #createParameter(NodeRealizer, YPoint)
   */
  public void setPortLocationPolicy(final byte policy)
  {
    // Only the five policy constants are accepted, so an unknown byte fails here rather than later
    // when a parameter is created.
    switch (policy)
    {
      case POLICY_DISCRETE:
      case POLICY_BOUNDARY:
      case POLICY_BOUNDARY_CENTER:
      case POLICY_BOUNDARY_INSIDE:
      case POLICY_FREE:
        this.portLocationPolicy = policy;
        break;
      default:
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }
  }

  /**
   * Calculates the absolute coordinates that is specified by the
   * given <code>PortLocationModelParameter</code>.
   *
   * @param port      The port which is associated with the returned coordinates.
   * @param parameter A specific <code>PortLocationModelParameter</code> obtained
   *                  from a previous call to <code>createParameter()</code> that
   *                  specifies a position which lies on the port's model.
   * @return The absolute coordinates associated with the specified
   * <code>PortLocationModelParameter</code> for the given port.
   */
  public YPoint getLocation(final NodePort port, final PortLocationModelParameter parameter)
  {
    // A parameter of another type is rejected with an IllegalArgumentException.
    final ScaledParameter param = toScaledParameter(parameter);
    final NodeRealizer r = port.getRealizer();
    // This is the inverse of createFreeParameter for nodes with positive size. For example, center
    // (60, 20), width 100, height 40 and ratios (0.5, -0.5) give (110, 0). Because the ratios are
    // multiplied by the current size, the port follows the node when it is resized.
    return new YPoint(r.getCenterX() + param.ratioX * r.getWidth(), r.getCenterY() + param.ratioY * r.getHeight());
  }

  /**
   * Creates a {@link PortLocationModelParameter} for the given bounds that describes the model parameter value
   * for the given coordinate.
   * Depending on the current port location policy, this implementation uses one of the policy-based factories
   * to create the appropriate parameter.
   * Overriding methods may support a different policy than specified by this implementation.
   * The default policy is {@link #POLICY_FREE} which returns the parameter for the specified coordinate itself.
   * The coordinate needs not lie inside of or on the bounds.
   * <p>
   * Subclasses may override this method and use the {@link #createScaledParameter(y.geom.YPoint)} factory method.
   * </p>
   *
   * @param node       the node for to create the model parameter
   * @param coordinate the requested location
   * @return a model parameter that provides the specific port coordinates.
   * @see #setPortLocationPolicy(byte)
   * @see #getPortLocationPolicy()
   * @see #createScaledParameter(y.geom.YPoint)
   */
  public PortLocationModelParameter createParameter(final NodeRealizer node, final YPoint coordinate)
  {
    // Dispatch goes through the getter, so a subclass that overrides getPortLocationPolicy decides
    // which factory runs.
    switch (getPortLocationPolicy()) {
      case POLICY_DISCRETE:
        return createDiscreteParameter(node, coordinate);
      case POLICY_BOUNDARY:
        return createBoundaryParameter(node, coordinate);
      case POLICY_BOUNDARY_CENTER:
        return createBoundaryCenterParameter(node, coordinate);
      case POLICY_BOUNDARY_INSIDE:
        return createBoundaryInsideParameter(node, coordinate);
      case POLICY_FREE:
        return createFreeParameter(node, coordinate);
      default:
        // This is reachable only when an overriding getter returns a value outside the five
        // constants, because the setter rejects every other value.
        throw new IllegalStateException("Invalid policy: " + getPortLocationPolicy());
    }
  }

  /**
   * Creates a parameter for a coordinate that describes the point on the node's bounds
   * which corresponds best to the specified coordinate.
   *
   * @param node       the node for to create the model parameter
   * @param coordinate the requested location
   * @return a model parameter that provides the specific port coordinates.
   * @see #setPortLocationPolicy(byte)
   * @see #getPortLocationPolicy()
   * @see #POLICY_BOUNDARY
   */
  private PortLocationModelParameter createBoundaryParameter(final NodeRealizer node, final YPoint coordinate) {
    // Without a node there are no bounds to project onto. This policy falls back to the top left
    // corner, while all other policies fall back to the center.
    if (node == null) {
      return copyParameter(NODE_TOP_LEFT_ANCHORED);
    }
    // The boundary point is converted to ratios by the same code as POLICY_FREE, so getLocation
    // reproduces that point for the node's current bounds.
    return createFreeParameter(node, findBoundaryPoint(node, coordinate, false));
  }

  /**
   * Creates a parameter for a coordinate that describes the point on the node's bounds
   * which corresponds best to the specified coordinate.
   * Unlike {@link #createBoundaryParameter(y.view.NodeRealizer, y.geom.YPoint)}
   * this will return the center coordinate if the center is closer to the specified coordinate.
   *
   * @param node       the node for to create the model parameter
   * @param coordinate the requested location
   * @return a model parameter that provides the specific port coordinates.
   * @see #setPortLocationPolicy(byte)
   * @see #getPortLocationPolicy()
   * @see #POLICY_BOUNDARY_CENTER
   */
  private PortLocationModelParameter createBoundaryCenterParameter(final NodeRealizer node, final YPoint coordinate) {
    if (node == null) {
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    final YPoint p = findBoundaryPoint(node, coordinate, false);
    //if the center of the node is actually closer to the specified coordinate
    // we use with POLICY_BOUNDARY_CENTER the center
    if (squaredDistance(coordinate, p) > squaredDistance(coordinate, new YPoint(node.getCenterX(), node.getCenterY()))) {
      return copyParameter(NODE_CENTER_ANCHORED);
    } else {
      return createFreeParameter(node, p);
    }
  }

  /**
   * Creates a parameter for a coordinate that describes the point on the node's bounds
   * which corresponds best to the specified coordinate.
   * Unlike {@link #createBoundaryParameter(y.view.NodeRealizer, y.geom.YPoint)} this considers all points
   * within the node as valid locations if the requested location lies already within those bounds.
   *
   * @param node       the node for to create the model parameter
   * @param coordinate the requested location
   * @return a model parameter that provides the specific port coordinates.
   * @see #setPortLocationPolicy(byte)
   * @see #getPortLocationPolicy()
   * @see #POLICY_BOUNDARY_INSIDE
   */
  private PortLocationModelParameter createBoundaryInsideParameter(final NodeRealizer node, final YPoint coordinate) {
    if (node == null) {
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    // With the inside flag set, a coordinate is only clamped, so any point inside or on the bounds
    // is kept as it is.
    return createFreeParameter(node, findBoundaryPoint(node, coordinate, true));
  }

  /**
   * Returns the boundary coordinate that corresponds best to the specified coordinate.
   * If the coordinate is not part of the bounds of the given <code>node</code>,
   * it will be projected to the closest point on the bounds.
   * If the <code>insideAllowed</code> flag is <code>true</code>,
   * boundary coordinates are returned only if the coordinate lies outside of the bounds.
   * <p>The algorithm used to find the best point is sketched below:
   * <ol>
   * <li> coordinate = coordinate clamped to the node bounds;
   *      if (insideAllowed) return coordinate;
   * <li> if coordinate lies on a vertical and on a horizontal node side,
   *      return the corresponding corner;
   * <li> if coordinate lies on exactly one node side, move it onto that side;
   * <li> otherwise, if the horizontal distance to the nearer of the left and right node sides
   *      is smaller than the vertical distance to the nearer of the top and bottom node sides,
   *      set coordinate.x to that vertical side, else set coordinate.y to that horizontal side.
   * </ol>
   *
   * @param node         the node which bounds are used to find the corresponding point
   * @param coordinate   the coordinate to project to the node's bounds
   * @param insideAllowed true, if this method should treat a coordinate returned if the projected coordinate lies in the interior of the node's bounds
   * @return a point that lies in the interior or on the exterior of the given node's bounds.
   */
  private static YPoint findBoundaryPoint(final NodeRealizer node, final YPoint coordinate, final boolean insideAllowed) {
    double tmpX, tmpY;
    final double nodeX = node.getX();
    final double nodeY = node.getY();
    final double width = node.getWidth();
    final double height = node.getHeight();
    // Clamping to the bounds comes first because afterwards a coordinate that lay outside the node
    // sits exactly on at least one side, which the exactX and exactY tests below rely on.
    tmpX = coordinate.getX();
    if (tmpX < nodeX) {
      tmpX = nodeX;
    } else if (tmpX > nodeX + width) {
      tmpX = nodeX + width;
    }
    tmpY = coordinate.getY();
    if (tmpY < nodeY) {
      tmpY = nodeY;
    } else if (tmpY > nodeY + height) {
      tmpY = nodeY + height;
    }
    if (insideAllowed) {
      return new YPoint(tmpX, tmpY);
    }
    final double dx = tmpX - node.getCenterX();
    final double dy = tmpY - node.getCenterY();
    // EPSILON absorbs rounding from the center arithmetic, so a clamped coordinate still counts as
    // lying on its side. For a zero width or height, the test on that axis is always true.
    final boolean exactX = Math.abs(Math.abs(dx) - 0.5D * width) < EPSILON;
    final boolean exactY = Math.abs(Math.abs(dy) - 0.5D * height) < EPSILON;
    // When dx or dy is exactly zero, the left or top side is chosen.
    final double x = dx > 0 ? nodeX + width : nodeX;
    final double y = dy > 0 ? nodeY + height : nodeY;
    if (!(exactX || exactY)) {
      // Twice the distance to the nearer vertical side is compared with twice the distance to the
      // nearer horizontal side, and a tie goes to the horizontal side. For example, take a node at
      // (0, 0) sized 100 x 40 and the coordinate (30, 15): dx = -20 and dy = -5, so 60 is compared
      // with 30, and the point moves onto the top side at (30, 0).
      if (width - 2 * Math.abs(dx) < height - 2 * Math.abs(dy)) {
        return new YPoint(x, tmpY);
      } else {
        return new YPoint(tmpX, y);
      }
    }
    // A coordinate that was clamped past a corner lies on both a vertical and a horizontal side
    // and snaps to that corner.
    if (exactX && exactY) {
      return new YPoint(x, y);
    }
    if (exactX) {
      return new YPoint(x, tmpY);
    } else {
      return new YPoint(tmpX, y);
    }
  }

  /**
   * Creates a parameter for a coordinate that describes the pole of the node
   * which has the shortest Euclidean distance to the specified coordinate.
   *
   * @param node   the node for which to create the model parameter
   * @param coord  the requested location
   * @return a model parameter that provides a the pole coordinates for the given node.
   * @see #setPortLocationPolicy(byte)
   * @see #getPortLocationPolicy()
   * @see #POLICY_DISCRETE
   */
  private PortLocationModelParameter createDiscreteParameter(final NodeRealizer node, final YPoint coord) {
    if (node == null) {
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    final double centerX = node.getCenterX();
    final double width = node.getWidth();
    final double centerY = node.getCenterY();
    final double height = node.getHeight();

    // The center is listed first, and the loop replaces the best pole only on a strictly smaller
    // distance, so on ties the earlier pole wins. For a node of zero size all poles coincide, and
    // the center is chosen.
    final ScaledParameter[] possibleLocations = new ScaledParameter[]{toScaledParameter(NODE_CENTER_ANCHORED),
                                                                      toScaledParameter(NODE_LEFT_ANCHORED),
                                                                      toScaledParameter(NODE_RIGHT_ANCHORED),
                                                                      toScaledParameter(NODE_TOP_ANCHORED),
                                                                      toScaledParameter(NODE_BOTTOM_ANCHORED),
                                                                      toScaledParameter(NODE_TOP_LEFT_ANCHORED),
                                                                      toScaledParameter(NODE_TOP_RIGHT_ANCHORED),
                                                                      toScaledParameter(NODE_BOTTOM_RIGHT_ANCHORED),
                                                                      toScaledParameter(NODE_BOTTOM_LEFT_ANCHORED)};
    int bestIndex = -1;
    double bestDistance = Double.POSITIVE_INFINITY;
    double tmpDist;
    for (int i = 0; i < possibleLocations.length; ++i) {
      final ScaledParameter tmp = possibleLocations[i];
      // For example, with center (50, 20) and size 100 x 40, the coordinate (95, 5) is at squared
      // distance 250 from the right pole (100, 20) and 50 from the top right corner (100, 0), so
      // the corner wins.
      tmpDist = squaredDistance(new YPoint(centerX + tmp.ratioX * width, centerY + tmp.ratioY * height), coord);
      if (bestDistance > tmpDist) {
        bestDistance = tmpDist;
        bestIndex = i;
      }
    }
    // A new parameter bound to this model is returned rather than the shared constant, whose model
    // is the static instance.
    return new ScaledParameter(this, possibleLocations[bestIndex].ratioX, possibleLocations[bestIndex].ratioY);
  }

  /**
   * Returns the squared distance between the specified points.
   * This is simply <code>(p.getX() - q.getX())<sup>2</sup> + (p.getY() - q.getY())<sup>2</sup></code>.
   * @param p the first point
   * @param q the second point
   * @return the squared distance
   */
  private static double squaredDistance(final YPoint p, final YPoint q) {
    final double dx = p.getX() - q.getX();
    final double dy = p.getY() - q.getY();
    return dx * dx + dy * dy;
  }

  /**
   * Creates a parameter for the specified coordinate which can be outside the node's bounds.
   *
   * @param node       the node for which to create the model parameter
   * @param coordinate the requested location which can lie within, at the center of, or outside the node's bounds.
   * @return a model parameter that provides a location tied to the specified coordinate.
   * @see #setPortLocationPolicy(byte)
   * @see #getPortLocationPolicy()
   * @see #POLICY_FREE
   */
  private PortLocationModelParameter createFreeParameter(final NodeRealizer node, final YPoint coordinate) {
    if (node == null) {
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    final double nodeX = node.getX();
    final double nodeW = node.getWidth();
    final double nodeY = node.getY();
    final double nodeH = node.getHeight();
    double ratioX = 0.0;
    double ratioY = 0.0;
    // A node of zero or negative width or height keeps ratio 0 on that axis instead of dividing by
    // its size, so the port sits on the node's center line along that axis.
    if (nodeW > 0) {
      // For example, with node x 10 and width 100, the coordinate x 110 gives (110 - 10 - 50) /
      // 100 = 0.5, which is the right side.
      ratioX = (coordinate.getX() - nodeX - 0.5D * nodeW) / nodeW;
    }
    if (nodeH > 0) {
      ratioY = (coordinate.getY() - nodeY - 0.5D * nodeH) / nodeH;
    }

    // a location at the node center yields a copy of the center parameter
    if (ratioX == 0.0D && ratioY == 0.0D) {
      return copyParameter(NODE_CENTER_ANCHORED);
    }
    return new ScaledParameter(this, ratioX, ratioY);
  }

  /**
   * Creates a <code>PortLocationModelParameter</code> which specifies a location that is
   * described by the given ratio that describes the scaled distance to the node's center.
   * Negative values are left and top from the center, positive values are right and bottom.
   * This method does not determine whether the given ratio is within the permitted range of this model.
   *
   * @param ratioToCenter the location to be specified by the parameter object.
   * @return a <code>PortLocationModelParameter</code> which describes a specific location
   * on the port's node.
   */
  public PortLocationModelParameter createScaledParameter(final YPoint ratioToCenter) {
    // The ratios are not range checked; values beyond -0.5 or 0.5 place the port outside the node.
    return new ScaledParameter(this, ratioToCenter.getX(), ratioToCenter.getY());
  }

  /**
   * Returns a copy of the specified parameter that may be associated with this model.
   * @param param the parameter to copy, which must have been created from this model.
   * @return a copy of the specified parameter.
   */
  private ScaledParameter copyParameter(final PortLocationModelParameter param) {
    // The shared constants belong to the static instance. Copying binds the ratios to this model,
    // and the serialization handler writes the policy of the parameter's own model.
    final ScaledParameter sp = toScaledParameter(param);
    return new ScaledParameter(this, sp.ratioX, sp.ratioY);
  }

  /**
   * Checked cast to ScaledParameter.
   */
  static ScaledParameter toScaledParameter(final PortLocationModelParameter param) {
    // A null parameter passes the cast unchanged; only a parameter of another type is turned into
    // an IllegalArgumentException.
    try {
      return (ScaledParameter) param;
    } catch (final ClassCastException e) {
      throw new IllegalArgumentException("Invalid model parameter type.");
    }
  }

  /**
   * Internal parameter implementation used by this port location model.
   * This representation of a parameter allows to store the information
   * describing a specific location in a compact manner, for instance:
   * <ul>
   *  <li>A reference to the model that created the parameter object.</li>
   *  <li>The location parameters: ratioX, and ratioY.</li>
   * </ul>
   */
  static final class ScaledParameter implements PortLocationModelParameter {
    final NodeScaledPortLocationModel model;
    final double ratioX;
    final double ratioY;

    /**
     * Create a ScaledParameter object for this port location model.
     */
    ScaledParameter(final NodeScaledPortLocationModel model, final double ratioX, final double ratioY) {
      this.model = model;
      this.ratioX = ratioX;
      this.ratioY = ratioY;
    }

    /**
     * Gets the model that created this ScaledParameter object.
     */
    public PortLocationModel getModel() {
      return model;
    }

  }

  /**
   * A serialization and deserialization handler for the parameters of this model.
   * This implementation handles instances of class {@link y.view.NodeScaledPortLocationModel.ScaledParameter}.
   */
  public static class Handler implements SerializationHandler, DeserializationHandler
  {

    private static final String ELEMENT_NAME = "NodeScaledPortLocationModel";

    /**
     * Called when a {@link y.view.NodeScaledPortLocationModel.ScaledParameter} object is
     * encountered during a serialization process.
     * <p>
     * To handle the <code>PortLocationModelParameter</code>, the passed event should be marked as
     * handled by invoking <code>event.setHandled(true)</code>.
     * </p>
     * @param event describes the serialization process.
     * @throws GraphMLWriteException if any error occurs while writing the GraphML representation.
     */
    public void onHandleSerialization(final SerializationEvent event) throws GraphMLWriteException {
      final Object item = event.getItem();
      // Only these exact classes are handled, so parameters of subclasses or of subclassed models
      // leave the event unhandled for other handlers.
      if (isScaledParameter(item)) {
        XmlWriter writer = event.getWriter();
        // This namespace must equal the one checked by isNamespaceElement, or the element is not
        // recognized when the document is read back.
        writer.writeStartElement(ELEMENT_NAME, "http://www.yworks.com/xml/graphml");
        writeAttributes((ScaledParameter) item, writer, event.getContext());
        writer.writeEndElement();
        event.setHandled(true);
      }
    }

    /**
     * Writes the attributes for a port location model parameter.
     * This implementation is specific to the {@link y.view.NodeScaledPortLocationModel}.
     * If sub classing this class, this method should also be overridden if the model is extended by
     * additional parameters.
     * @param param the parameter to serialize
     * @param writer the helper class that writes the  attributes
     * @param context the write context
     * @throws GraphMLWriteException if any error occurs during the serialization process.
     */
    public void writeAttributes(final PortLocationModelParameter param, final XmlWriter writer, final GraphMLWriteContext context) throws GraphMLWriteException {
      final ScaledParameter p = toScaledParameter(param);
      // The policy written is the one of the model that owns the parameter.
      final String policy = policyToString(p.model.getPortLocationPolicy());
      // policyToString returns null only for a value outside the constants, which an overriding
      // getter might return. The attribute is then omitted, and reading back keeps the policy set
      // by createModel.
      if (policy != null) {
        writer.writeAttribute("portLocationPolicy", policy);
      }
      writer.writeAttribute("ratioX", p.ratioX);
      writer.writeAttribute("ratioY", p.ratioY);
    }

    /**
     * Returns whether the given instance is a parameter of exactly class
     * {@link y.view.NodeScaledPortLocationModel.ScaledParameter} whose model is exactly a
     * {@link y.view.NodeScaledPortLocationModel}.
     */
    private boolean isScaledParameter(final Object o) {
      // The model is checked for null before getClass is called on it.
      return o != null
          && ScaledParameter.class == o.getClass()
          && ((ScaledParameter) o).getModel() != null
          && NodeScaledPortLocationModel.class == ((ScaledParameter) o).getModel().getClass();
    }

    /**
     * Returns the GraphML-specific string representation of the specified port location policy.
     *
     * @param policy a policy. One of the policy constants declared in this class.
     * @return the GraphML-specific string representation of the specified port location policy.
     *         <code>null</code> if the specified byte has no string representation
     */
    private static String policyToString(final byte policy) {
      switch (policy) {
        case POLICY_DISCRETE:
          return "POLICY_DISCRETE";
        case POLICY_BOUNDARY:
          return "POLICY_BOUNDARY";
        case POLICY_BOUNDARY_CENTER:
          return "POLICY_BOUNDARY_CENTER";
        case POLICY_BOUNDARY_INSIDE:
          return "POLICY_BOUNDARY_INSIDE";
        case POLICY_FREE:
          return "POLICY_FREE";
        default:
          return null;
      }
    }

    /**
     * Called during deserialization for an XML node.
     * <p>
     * If the node is a <code>Geometry</code> element, the first child element describing
     * a parameter of this model is read and provided as the result of the event
     * by calling <code>event.setResult(Object)</code>.
     * </p>
     * @param event provides state information about the parsing process
     * @throws GraphMLParseException if a parsing error occurs
     */
    public void onHandleDeserialization(final DeserializationEvent event) throws GraphMLParseException {
      final Node node = event.getXmlNode();

      // Only a Geometry element of the extension namespace is inspected. The first matching child
      // wins and later ones are ignored; if none matches, no result is set.
      if (isGeometryElement(node)) {
        // Text and other non-element children are skipped by the node type check in
        // isNamespaceElement.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (isModelElement(child)) {
            event.setResult(readAttributes(child.getAttributes(), event.getContext()));
            return;
          }
        }
      }
    }

    /**
     * Creates a parameter object based on the given xml attributes.
     * @param xmlAttributes the xml attributes describing the parameter
     * @param context the context
     * @return a parameter object
     * @throws GraphMLParseException if a parsing error occurs
     */
    public PortLocationModelParameter readAttributes(final NamedNodeMap xmlAttributes, final GraphMLParseContext context)
        throws GraphMLParseException
    {
      double ratioX = 0.0;
      double ratioY = 0.0;

      Node n = xmlAttributes.getNamedItem("ratioX");
      if (n == null) {
        throw new GraphMLParseException("Missing attribute ratioX for element " + ELEMENT_NAME + '.');
      }
      ratioX = Double.parseDouble(n.getNodeValue());

      n = xmlAttributes.getNamedItem("ratioY");
      if (n == null) {
        throw new GraphMLParseException("Missing attribute ratioY for element " + ELEMENT_NAME + '.');
      }
      ratioY = Double.parseDouble(n.getNodeValue());

      // Each parameter read gets its own new model, so parameters from one document never share a
      // model or its policy.
      final NodeScaledPortLocationModel model = createModel(xmlAttributes, context);

      // The policy attribute is optional and is applied after createModel, so when present it
      // overrides whatever policy createModel set.
      n = xmlAttributes.getNamedItem("portLocationPolicy");
      if (n != null) {
        // Upper-casing lets a lower-case policy name match the names written by policyToString.
        final String policyName = n.getNodeValue().toUpperCase(java.util.Locale.US);
        try {
          // Both parsePolicy and setPortLocationPolicy signal an unknown value with an
          // IllegalArgumentException, which is reported as a parse error.
          model.setPortLocationPolicy(parsePolicy(policyName));
        } catch (final IllegalArgumentException _e) {
          throw new GraphMLParseException("Unsupported portLocationPolicy value: " + policyName);
        }
      }
      return new ScaledParameter(model, ratioX, ratioY);
    }

    /**
     * Creates and initializes the model to be used for this parameter according to the given xml attributes information.
     * This method must only be overridden in derived handler classes if the model belonging to this parameter
     * has also been specialized.
     * @param xmlAttributes the xml attributes describing the model
     * @param context the context
     * @return a model
     * @throws GraphMLParseException if a parsing error occurs
     */
    protected NodeScaledPortLocationModel createModel(final NamedNodeMap xmlAttributes, final GraphMLParseContext context)
        throws
        GraphMLParseException
    {
      return new NodeScaledPortLocationModel();
    }

    /**
     * Returns whether or not the given node is the element for which this handler is able to
     * handle a corresponding model.
     * This implementation returns <code>true</code> if the specified node
     * represents an element with local name "NodeScaledPortLocationModel". Derived handler
     * that are able to handle specialized sub classes of the
     * <code>NodeScaledPortLocationModel</code> should override this method.
     * @param node the reference to the XML node currently being parsed.
     *
     * @see org.w3c.dom.Node#getLocalName()
     */
    protected boolean isModelElement(final Node node) {
      // The match uses the local name and the namespace URI, so the prefix used in the document
      // does not matter.
      return isNamespaceElement(node) && ELEMENT_NAME.equals(node.getLocalName());
    }

    /**
     * Returns whether the given node is the <code>Geometry</code> element of the graphml extension namespace.
     * @param node the node to check
     * @return true, iff the given node is the <code>Geometry</code> element of the graphml extension namespace
     */
    public static boolean isGeometryElement(final Node node) {
      return isNamespaceElement(node) && "Geometry".equals(node.getLocalName());
    }

    /**
     * Returns whether the given node is an element in the graphml extension namespace.
     */
    private static boolean isNamespaceElement(final Node node) {
      // Only element nodes qualify.
      return node.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI());
    }

    /**
     * Retrieves the port location policy byte that corresponds to the
     * specified GraphML-specific string representation of a policy.
     *
     * @param policyName a policy. One of <code>POLICY_DISCRETE</code>,
     *                   <code>POLICY_BOUNDARY</code>, <code>POLICY_BOUNDARY_CENTER</code>,
     *                   <code>POLICY_BOUNDARY_INSIDE</code>, or <code>POLICY_FREE</code>
     * @return the port location policy byte that corresponds to the
     *         specified GraphML-specific string representation of a policy.
     * @throws IllegalArgumentException if the specified string representation is unsupported
     */
    private static byte parsePolicy(final String policyName) {
      // These names must stay identical to the ones returned by policyToString so that a written
      // policy is read back.
      if ("POLICY_DISCRETE".equals(policyName)) {
        return POLICY_DISCRETE;
      }
      if ("POLICY_BOUNDARY".equals(policyName)) {
        return POLICY_BOUNDARY;
      }
      if ("POLICY_BOUNDARY_CENTER".equals(policyName)) {
        return POLICY_BOUNDARY_CENTER;
      }
      if ("POLICY_BOUNDARY_INSIDE".equals(policyName)) {
        return POLICY_BOUNDARY_INSIDE;
      }
      if ("POLICY_FREE".equals(policyName)) {
        return POLICY_FREE;
      }
      throw new IllegalArgumentException("Unsupported portLocationPolicy value: " + policyName);
    }
  }
}
