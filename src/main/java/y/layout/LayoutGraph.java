/*
 * Extends Graph with geometry kept in maps keyed by node, edge and label, each filled lazily. A
 * node or edge gets a default layout the first time any accessor looks it up, so the geometry
 * methods never see a missing layout. Labels store no boxes: each label keeps its model, size and
 * parameter and asks the model for its box on every call, using the live node and edge layouts, so
 * labels follow their owners. The port and path methods convert between ports kept relative to
 * node centres and absolute coordinates.
 */
package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph whose nodes and edges have a geometry. Coordinates are screen coordinates: y grows
 * downward. A node is a box given by its upper-left corner and its size (30 x 30 at the origin
 * until set). An edge has a source and a target port, relative to the centre of its nodes (the
 * centre until set), and bends in absolute coordinates. Reversing an edge changes the topology
 * only, never the geometry.
 */
public class LayoutGraph extends Graph {

  /**
   * Maps each node to its NodeLayout; an entry appears on the first getNodeLayout call for that
   * node.
   */
  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  /**
   * Maps each owner, a Node or an Edge, to the list of its labels in the order they were added;
   * nodes and edges share this one map.
   */
  private final Map labels = new HashMap();
  /**
   * Reverse of labels: maps each label to the node or edge it was added to.
   */
  private final Map labelOwners = new HashMap();

  /**
   * Creates an empty graph.
   */
  public LayoutGraph() {
  }

  /**
   * Returns the live layout of the node.
   */
  public NodeLayout getNodeLayout(Node n) {
    // Creating and storing the default layout on first access returns the same object on every
    // later call, so changes made through it stick.
    NodeLayout nl = (NodeLayout) nodeLayouts.get(n);
    if (nl == null) {
      nl = new DefaultNodeLayout();
      nodeLayouts.put(n, nl);
    }
    return nl;
  }

  /**
   * Same as {@link #getNodeLayout(Node)}.
   */
  public NodeLayout getLayout(Node n) {
    return getNodeLayout(n);
  }

  /**
   * Returns the live layout of the edge.
   */
  public EdgeLayout getEdgeLayout(Edge e) {
    // Same lazy creation as for nodes: a new edge has no bends and both ports at its node centres.
    EdgeLayout el = (EdgeLayout) edgeLayouts.get(e);
    if (el == null) {
      el = new DefaultEdgeLayout();
      edgeLayouts.put(e, el);
    }
    return el;
  }

  /**
   * Returns the labels of the node, an empty array if it has none.
   */
  public NodeLabelLayout[] getNodeLabelLayout(Node n) {
    List list = (List) labels.get(n);
    // A new array is built on each call, so changing the array does not change the graph's label
    // list; an owner that never got a label gets an empty array.
    return list == null ? new NodeLabelLayout[0] : (NodeLabelLayout[]) list.toArray(new NodeLabelLayout[list.size()]);
  }

  /**
   * Returns the labels of the edge, an empty array if it has none.
   */
  public EdgeLabelLayout[] getEdgeLabelLayout(Edge e) {
    List list = (List) labels.get(e);
    return list == null ? new EdgeLabelLayout[0] : (EdgeLabelLayout[]) list.toArray(new EdgeLabelLayout[list.size()]);
  }

  /**
   * Returns the node or edge the label belongs to.
   */
  public Object getFeature(LabelLayout label) {
    // Returns null for a label that was never added through addLabel.
    return labelOwners.get(label);
  }

  /**
   * Adds a label of the given size to the node. The model places it relative to the node at the
   * given parameter (its default parameter if null); the label moves with the node, and setting
   * another parameter moves it.
   */
  public NodeLabelLayout addLabel(Node n, NodeLabelModel model, Object param, double width, double height) {
    // The label keeps the node itself, not its layout, so its box is computed from the node's
    // current geometry each time.
    NodeLabelLayout label = new NodeLabel(n, model, param, width, height);
    addLabel(n, label);
    return label;
  }

  /**
   * Adds a label of the given size to the edge. The model places it relative to the edge at the
   * given parameter (its default parameter if null); the label moves with the edge, and setting
   * another parameter moves it. Its preferred placement descriptor can be changed in place.
   */
  public EdgeLabelLayout addLabel(Edge e, EdgeLabelModel model, Object param, double width, double height) {
    EdgeLabelLayout label = new EdgeLabel(e, model, param, width, height);
    addLabel(e, label);
    return label;
  }

  private void addLabel(Object owner, LabelLayout label) {
    List list = (List) labels.get(owner);
    if (list == null) {
      list = new ArrayList();
      labels.put(owner, list);
    }
    // Kept in both maps so labels can be found from their owner and the owner from a label.
    list.add(label);
    labelOwners.put(label, owner);
  }

  public YPoint getCenter(Node n) {
    return new YPoint(getCenterX(n), getCenterY(n));
  }

  public double getCenterX(Node n) {
    NodeLayout nl = getNodeLayout(n);
    // Example: a node at x = 10 with width 40 has centre x 10 + 20 = 30.
    return nl.getX() + nl.getWidth() * 0.5;
  }

  public double getCenterY(Node n) {
    NodeLayout nl = getNodeLayout(n);
    return nl.getY() + nl.getHeight() * 0.5;
  }

  /** Returns the node's box. */
  public YRectangle getRectangle(Node n) {
    NodeLayout nl = getNodeLayout(n);
    // A new rectangle built from the current values, so later moves of the node do not change it.
    return new YRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  public YDimension getSize(Node n) {
    NodeLayout nl = getNodeLayout(n);
    return new YDimension(nl.getWidth(), nl.getHeight());
  }

  /** Sets the node's size; its upper-left corner stays. */
  public void setSize(Node n, double width, double height) {
    // getNodeLayout creates the default layout if needed, so size and location can be set on a
    // fresh node.
    getNodeLayout(n).setSize(width, height);
  }

  /** Sets the node's upper-left corner. */
  public void setLocation(Node n, double x, double y) {
    getNodeLayout(n).setLocation(x, y);
  }

  /** Returns the source port relative to the source node's centre. */
  public YPoint getSourcePointRel(Edge e) {
    return getEdgeLayout(e).getSourcePoint();
  }

  /** Returns the target port relative to the target node's centre. */
  public YPoint getTargetPointRel(Edge e) {
    return getEdgeLayout(e).getTargetPoint();
  }

  /** Sets the source port relative to the source node's centre. */
  public void setSourcePointRel(Edge e, YPoint p) {
    getEdgeLayout(e).setSourcePoint(p);
  }

  /** Sets the target port relative to the target node's centre. */
  public void setTargetPointRel(Edge e, YPoint p) {
    getEdgeLayout(e).setTargetPoint(p);
  }

  /** Returns the source port in absolute coordinates. */
  public YPoint getSourcePointAbs(Edge e) {
    YPoint p = getSourcePointRel(e);
    // Example: source centre (15, 15) and relative port (5, 0) give the absolute port (20, 15).
    return new YPoint(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
  }

  /** Returns the target port in absolute coordinates. */
  public YPoint getTargetPointAbs(Edge e) {
    YPoint p = getTargetPointRel(e);
    return new YPoint(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
  }

  /**
   * Returns the edge's path: the absolute source port, the bends and the absolute target port.
   */
  public YPointPath getPath(Edge e) {
    return new YPointPath(getPathList(e));
  }

  /**
   * Returns a new list of the points of {@link #getPath(Edge)}.
   */
  public YList getPathList(Edge e) {
    // The list always holds at least the two ports, even for an edge without bends.
    EdgeLayout el = getEdgeLayout(e);
    YList list = new YList();
    list.add(getSourcePointAbs(e));
    for (int i = 0; i < el.pointCount(); i++) {
      list.add(el.getPoint(i));
    }
    list.add(getTargetPointAbs(e));
    return list;
  }

  /**
   * Sets the edge's path from a list of at least two absolute points: the first gives the source
   * port, the last the target port and those between the bends.
   */
  public void setPath(Edge e, YList path) {
    EdgeLayout el = getEdgeLayout(e);
    // Bends are cleared first because every point between the ends is appended.
    el.clearPoints();
    // The index of the last point is fixed before the loop; with a single point, index 0 is both
    // first and last, and the source branch is taken.
    int last = path.size() - 1;
    int i = 0;
    for (Iterator it = path.iterator(); it.hasNext(); i++) {
      YPoint p = (YPoint) it.next();
      if (i == 0) {
        // Absolute points are made relative by subtracting the node centre: a first point (20, 15)
        // on a node centred at (15, 15) gives the source port (5, 0).
        el.setSourcePoint(new YPoint(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
      } else if (i == last) {
        el.setTargetPoint(new YPoint(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
      } else {
        // Bends are stored absolute, as given.
        el.addPoint(p.x, p.y);
      }
    }
  }

  /**
   * Sets the edge's bends from a list of absolute points; an empty list removes them.
   */
  public void setPoints(Edge e, YList points) {
    EdgeLayout el = getEdgeLayout(e);
    // Ports are left as they are; only the bends are replaced.
    el.clearPoints();
    for (Iterator it = points.iterator(); it.hasNext();) {
      YPoint p = (YPoint) it.next();
      el.addPoint(p.x, p.y);
    }
  }

  private static class DefaultNodeLayout implements NodeLayout {
    private double x, y;
    /**
     * A node that was never sized is 30 x 30, with its upper-left corner at the origin.
     */
    private double width = 30, height = 30;

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public double getWidth() {
      return width;
    }

    public double getHeight() {
      return height;
    }

    public void setSize(double width, double height) {
      this.width = width;
      this.height = height;
    }

    public void setLocation(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }

  private static class DefaultEdgeLayout implements EdgeLayout {
    /**
     * The origin as a relative port puts the port at the node's centre.
     */
    private YPoint source = YPoint.ORIGIN;
    private YPoint target = YPoint.ORIGIN;
    private final List points = new ArrayList();

    public int pointCount() {
      return points.size();
    }

    public YPoint getPoint(int index) {
      return (YPoint) points.get(index);
    }

    public void setPoint(int index, double x, double y) {
      // Stores a new point instead of changing the old one, so a YPoint read earlier through
      // getPoint keeps its values.
      points.set(index, new YPoint(x, y));
    }

    public void addPoint(double x, double y) {
      points.add(new YPoint(x, y));
    }

    public void clearPoints() {
      points.clear();
    }

    public YPoint getSourcePoint() {
      return source;
    }

    public YPoint getTargetPoint() {
      return target;
    }

    public void setSourcePoint(YPoint point) {
      source = point;
    }

    public void setTargetPoint(YPoint point) {
      target = point;
    }
  }

  /** A label whose box follows its model parameter and its node. */
  private class NodeLabel implements NodeLabelLayout {
    private final Node node;
    private final NodeLabelModel model;
    private final YDimension size;
    private Object param;

    NodeLabel(Node node, NodeLabelModel model, Object param, double width, double height) {
      this.node = node;
      this.model = model;
      // A null parameter is replaced by the model's default once, at creation.
      this.param = param != null ? param : model.getDefaultParameter();
      this.size = new YDimension(width, height);
    }

    public NodeLabelModel getLabelModel() {
      return model;
    }

    public OrientedRectangle getOrientedBox() {
      // Recomputed on each call from the node's live layout, so moving or resizing the node moves
      // the label with no further update.
      return model.getLabelPlacement(size, getNodeLayout(node), param);
    }

    public YRectangle getBox() {
      return getOrientedBox().getBoundingBox();
    }

    public Object getModelParameter() {
      return param;
    }

    public void setModelParameter(Object param) {
      // Changing the parameter is all it takes to move the label, since the box is derived from
      // it.
      this.param = param;
    }

    public String toString() {
      // Prints the box as computed now, not as it was when the label was added.
      return "NodeLabel[" + getOrientedBox() + "]";
    }
  }

  /** A label whose box follows its model parameter and its edge. */
  private class EdgeLabel implements EdgeLabelLayout {
    private final Edge edge;
    private final EdgeLabelModel model;
    private final YDimension size;
    /**
     * One descriptor per label, created with the label and returned as the same object, so callers
     * change it in place.
     */
    private final PreferredPlacementDescriptor descriptor = new PreferredPlacementDescriptor();
    private Object param;

    EdgeLabel(Edge edge, EdgeLabelModel model, Object param, double width, double height) {
      this.edge = edge;
      this.model = model;
      this.param = param != null ? param : model.getDefaultParameter();
      this.size = new YDimension(width, height);
    }

    public EdgeLabelModel getLabelModel() {
      return model;
    }

    public PreferredPlacementDescriptor getPreferredPlacementDescriptor() {
      return descriptor;
    }

    public OrientedRectangle getOrientedBox() {
      // Passes the live edge layout and both node layouts, so the box follows changes to ports,
      // bends and nodes.
      return model.getLabelPlacement(size, getEdgeLayout(edge), getNodeLayout(edge.source()),
          getNodeLayout(edge.target()), param);
    }

    public YRectangle getBox() {
      return getOrientedBox().getBoundingBox();
    }

    public Object getModelParameter() {
      return param;
    }

    public void setModelParameter(Object param) {
      this.param = param;
    }

    public String toString() {
      return "EdgeLabel[" + getOrientedBox() + "]";
    }
  }
}
