/*
 * Wraps a core layouter so that it works in a turned and possibly mirrored coordinate frame.
 * doLayout maps node boxes, edge paths and, if enabled, edge label boxes into the core frame. It
 * then publishes the orientation and mirroring under ORIENTATION_DPKEY, runs the core, puts back
 * whatever provider was there before, and maps everything back. Both directions use the single
 * point transform in map, whose back branch undoes the forward branch step by step. A layout the
 * core leaves unchanged therefore returns to where it was.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.util.DataProviderAdapter;

/**
 * Runs its core layouter in a turned and mirrored frame, so that a core that lays out from top
 * to bottom gives the wanted orientation. Orientation 0 is top to bottom, 1 left to right, 2
 * bottom to top and 3 right to left. Mirroring flips the axis across the flow; the mirror mask
 * holds one bit per orientation (0: 1, 1: 8, 2: 4, 3: 2). The map has no translation.
 */
public class OrientationLayouter extends AbstractLayoutStage {

  /**
   * Graph-level data provider key. While the core runs, <code>getInt(graph)</code> of the
   * registered provider gives the orientation and <code>getBool(graph)</code> whether it is
   * mirrored.
   */
  public static final Object ORIENTATION_DPKEY = "y.layout.OrientationLayouter.ORIENTATION_DPKEY";

  /**
   * Indexed by orientation, so an orientation outside 0 to 3 makes isOrientationMirrored, and with
   * it every doLayout, throw ArrayIndexOutOfBoundsException.
   */
  private static final int[] MIRROR_BITS = {1, 8, 4, 2};

  private byte orientation;
  private int mirrorMask;
  private boolean considerEdgeLabels = true;

  /**
   * Creates a stage with orientation 0 and no mirroring.
   */
  public OrientationLayouter() {
  }

  /**
   * Creates a stage with the given orientation (0 to 3).
   */
  public OrientationLayouter(byte orientation) {
    this.orientation = orientation;
  }

  public byte getOrientation() {
    return orientation;
  }

  /**
   * Sets the mirror mask: bit 1 mirrors orientation 0, 8 orientation 1, 4 orientation 2 and 2
   * orientation 3.
   */
  public void setMirrorMask(int mirrorMask) {
    this.mirrorMask = mirrorMask;
  }

  /**
   * Returns whether the given orientation is mirrored by this stage's mask.
   */
  public boolean isOrientationMirrored(byte orientation) {
    return (mirrorMask & MIRROR_BITS[orientation]) != 0;
  }

  /**
   * Sets whether the edge label data under {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY} is turned
   * along with the graph. Default is true.
   */
  public void setConsiderEdgeLabelsEnabled(boolean enabled) {
    considerEdgeLabels = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // The mapping into the core frame must come before the core call and the back mapping below
    // must come after it; otherwise the result stays turned.
    transform(graph, false);
    // Any provider already under the key is kept here so that the graph leaves this call with the
    // same provider it came with.
    DataProvider old = graph.getDataProvider(ORIENTATION_DPKEY);
    // Read once here, so the provider gives the core the same mirroring for its whole run.
    final boolean mirrored = isOrientationMirrored(orientation);
    graph.addDataProvider(ORIENTATION_DPKEY, new DataProviderAdapter() {
      public int getInt(Object dataHolder) {
        return orientation;
      }
      public boolean getBool(Object dataHolder) {
        return mirrored;
      }
    });
    doLayoutCore(graph);
    if (old != null) {
      graph.addDataProvider(ORIENTATION_DPKEY, old);
    } else {
      graph.removeDataProvider(ORIENTATION_DPKEY);
    }
    transform(graph, true);
  }

  /**
   * Maps the graph from the final frame into the core frame, or back.
   */
  private void transform(LayoutGraph graph, boolean back) {
    // Every path is read before any node moves and written back only after every node is placed,
    // so paths and nodes are mapped from the same unmoved layout. The array is indexed by edge
    // index, which assumes indices run from 0 to E()-1.
    YList[] paths = new YList[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList path = graph.getPathList(e);
      YList mapped = new YList();
      for (int i = 0; i < path.size(); i++) {
        YPoint p = (YPoint) path.get(i);
        mapped.add(map(p.x, p.y, back));
      }
      paths[e.index()] = mapped;
    }
    // Odd orientations turn by a quarter, so width and height trade places. Example, orientation 1
    // forward: a 40 by 20 box at (0,0) has centre (20,10), which maps to (-10,20); the box becomes
    // 20 by 40 at (-20,0).
    boolean swap = (orientation & 1) != 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      NodeLayout nl = graph.getNodeLayout(n);
      double w = swap ? nl.getHeight() : nl.getWidth();
      double h = swap ? nl.getWidth() : nl.getHeight();
      // Only the centre is mapped, because after a quarter turn the upper-left corner of the new
      // box comes from a different corner of the old one.
      YPoint c = map(nl.getX() + nl.getWidth() / 2, nl.getY() + nl.getHeight() / 2, back);
      nl.setSize(w, h);
      nl.setLocation(c.x - w / 2, c.y - h / 2);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.setPath(ec.edge(), paths[ec.edge().index()]);
    }
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (considerEdgeLabels && labels != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        LabelLayoutData[] data = (LabelLayoutData[]) labels.get(ec.edge());
        for (int i = 0; data != null && i < data.length; i++) {
          OrientedRectangle b = data[i].getBounds();
          YPoint c = b.getCenter();
          YPoint mc = map(c.x, c.y, back);
          // The map has no translation, so mapping the up vector as if it were a point turns and
          // mirrors it just as positions are turned and mirrored.
          YPoint up = map(b.getUpX(), b.getUpY(), back);
          b.setUpVector(up.x, up.y);
          b.setCenter(mc.x, mc.y);
        }
      }
    }
  }

  /**
   * Maps a point from the core frame to the final frame (back) or the other way.
   */
  private YPoint map(double x, double y, boolean back) {
    // Forward mirrors first and then turns; back turns by the inverse and then mirrors, so the two
    // branches are exact inverses. In the frame where the mirror is applied, even orientations
    // flip x and odd ones flip y.
    boolean mirrored = isOrientationMirrored(orientation);
    if (back) {
      double fx, fy;
      switch (orientation) {
        // Example, orientation 1 unmirrored: core point (0,10), ten units down the core's flow,
        // maps to (10,0), so the core's downward flow runs to the right.
        case 1: fx = y; fy = -x; break;
        case 2: fx = -x; fy = -y; break;
        case 3: fx = -y; fy = x; break;
        default: fx = x; fy = y;
      }
      if (mirrored) {
        if ((orientation & 1) == 0) {
          fx = -fx;
        } else {
          fy = -fy;
        }
      }
      return new YPoint(fx, fy);
    } else {
      if (mirrored) {
        if ((orientation & 1) == 0) {
          x = -x;
        } else {
          y = -y;
        }
      }
      switch (orientation) {
        case 1: return new YPoint(-y, x);
        case 2: return new YPoint(-x, -y);
        case 3: return new YPoint(y, -x);
        default: return new YPoint(x, y);
      }
    }
  }
}
