/*
 * Tests GreedyLabeler and EdgeLabelCandidates with FreeEdgeLabelModel and two small label models
 * defined here: SideModel for node labels and ThirdsModel for edge labels. One test places many
 * labels and checks that they avoid each other and all nodes, land on precomputed candidates and
 * leave fixed node labels alone. The other tests check how preferred placement descriptors and
 * automatic flipping shape the candidates of free edge labels. labels() lists node labels before
 * edge labels, and assertNoOverlaps relies on this order to skip pairs among the first four.
 */
package y.layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.layout.PreferredPlacementDescriptor;

public class GreedyLabelerTest {

  private static final double EPS = 1e-6;

  /** A node label model with four places: above, right of, below and left of the node. */
  static class SideModel implements NodeLabelModel {
    public Object getDefaultParameter() {
      return new Integer(0);
    }

    public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout n, Object param) {
      int side = ((Integer) param).intValue();
      double cx = n.getX() + n.getWidth() / 2;
      double cy = n.getY() + n.getHeight() / 2;
      // Parameter 1 puts the label right of the node and 3 puts it left, with a gap of 2 between
      // the boxes; 0 and 2 keep dx at 0.
      double dx = side == 1 ? (n.getWidth() + size.width) / 2 + 2 : side == 3 ? -(n.getWidth() + size.width) / 2 - 2 : 0;
      // Likewise, 0 puts the label above the node and 2 below it.
      double dy = side == 0 ? -(n.getHeight() + size.height) / 2 - 2 : side == 2 ? (n.getHeight() + size.height) / 2 + 2 : 0;
      // The up vector (0, -1) gives an axis-parallel box with upright text.
      OrientedRectangle box = new OrientedRectangle(0, 0, size.width, size.height, 0, -1);
      box.setCenter(cx + dx, cy + dy);
      return box;
    }

    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout n) {
      YList list = new YList();
      for (int i = 0; i < 4; i++) {
        Integer p = new Integer(i);
        list.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), n, p), p, label, false));
      }
      return list;
    }
  }

  /** An edge label model with three places on the straight line between the node centres. */
  static class ThirdsModel implements EdgeLabelModel {
    public Object getDefaultParameter() {
      return new Integer(1);
    }

    public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout el, NodeLayout s, NodeLayout t, Object param) {
      // Parameters 0, 1 and 2 give f = 0.25, 0.5 and 0.75, the fraction of the way from the source
      // centre to the target centre.
      double f = ((Integer) param).intValue() / 4.0 + 0.25;
      double sx = s.getX() + s.getWidth() / 2;
      double sy = s.getY() + s.getHeight() / 2;
      double tx = t.getX() + t.getWidth() / 2;
      double ty = t.getY() + t.getHeight() / 2;
      OrientedRectangle box = new OrientedRectangle(0, 0, size.width, size.height, 0, -1);
      box.setCenter(sx + f * (tx - sx), sy + f * (ty - sy));
      return box;
    }

    public Object createModelParameter(OrientedRectangle box, EdgeLayout el, NodeLayout s, NodeLayout t) {
      throw new UnsupportedOperationException();
    }

    public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout el, NodeLayout s, NodeLayout t) {
      YList list = new YList();
      for (int i = 0; i < 3; i++) {
        Integer p = new Integer(i);
        list.add(new EdgeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), el, s, t, p), p, label));
      }
      return list;
    }
  }

  @Test
  public void testPlacesLabelsApartFromEachOtherAndNodesAndKeepsFixedOnes() {
    LayoutGraph g = new LayoutGraph();
    Node[] n = new Node[4];
    for (int i = 0; i < 4; i++) {
      n[i] = g.createNode();
      // The nodes sit at (0, 0), (160, 0), (0, 130) and (160, 130), and each gets a 26 x 10 node
      // label.
      g.setLocation(n[i], (i % 2) * 160, (i / 2) * 130);
      g.addLabel(n[i], new SideModel(), null, 26, 10);
    }
    // Four edges around the square plus the diagonal 0 -> 3. The first edge gets a second free
    // label, and the last edge, kept in e, also gets a ThirdsModel label.
    int[][] ends = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 3}};
    Edge e = null;
    for (int i = 0; i < ends.length; i++) {
      e = g.createEdge(n[ends[i][0]], n[ends[i][1]]);
      g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 12);
      if (i == 0) {
        g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 12);
      }
    }
    EdgeLabelLayout thirds = g.addLabel(e, new ThirdsModel(), null, 30, 10);
    // the candidates each edge label can take, before the layout
    List allowed = new ArrayList();
    // Candidates are collected before the layout, so the placed labels can be checked against them
    // afterwards.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayout[] ls = g.getEdgeLabelLayout(ec.edge());
      for (int i = 0; i < ls.length; i++) {
        allowed.addAll(EdgeLabelCandidates.collectCandidates(g, ec.edge(), ls[i], null, false, false, true));
      }
    }

    new GreedyLabeler().doLayout(g);
    List labels = labels(g);
    // 4 node labels, 5 + 1 free edge labels and the thirds label.
    assertEquals(11, labels.size());
    assertNoOverlaps(g, labels, true);
    // Labels from index 4 onwards are edge labels, because labels() lists node labels first.
    for (int i = 4; i < labels.size(); i++) {
      LabelLayout l = (LabelLayout) labels.get(i);
      boolean found = false;
      for (int j = 0; j < allowed.size(); j++) {
        LabelCandidate c = (LabelCandidate) allowed.get(j);
        found |= c.getOwner() == l && YPoint.distance(c.getBox().getCenter(), l.getOrientedBox().getCenter()) < EPS;
      }
      assertTrue("edge label " + i + " sits on one of its candidates", found);
    }
    // The thirds label keeps one of its three parameters 0..2.
    assertTrue(((Integer) thirds.getModelParameter()).intValue() <= 2);

    // fixed node labels stay where they are, even if they overlap edges; the others avoid them
    for (int i = 0; i < 4; i++) {
      ((LabelLayout) labels.get(i)).setModelParameter(new Integer(2));
    }
    // With node label placement off, the labeler moves only edge labels.
    GreedyLabeler labeler = new GreedyLabeler();
    labeler.setPlaceNodeLabels(false);
    labeler.doLayout(g);
    for (int i = 0; i < 4; i++) {
      assertEquals(new Integer(2), ((LabelLayout) labels.get(i)).getModelParameter());
    }
    // Passing false skips only pairs of two node labels; every label must still keep clear of all
    // node boxes.
    assertNoOverlaps(g, labels, false);

    // with the default descriptor the whole of a long edge is free for its many labels
    g = new LayoutGraph();
    e = g.createEdge(g.createNode(), g.createNode());
    // The edge is about 1000 long and carries 20 labels, each 40 wide.
    g.setLocation(e.target(), 1000, 0);
    for (int i = 0; i < 20; i++) {
      g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 12);
    }
    new GreedyLabeler().doLayout(g);
    assertNoOverlaps(g, labels(g), true);
  }

  @Test
  public void testPreferredPlacementIsFollowedByFreeEdgeLabels() {
    // {place along, side, distance, angle, edge from right to left, side reference,
    //  expected side (-1 above, 1 below, 0 on), expected end (-1 left, 1 right, 0 middle)}
    double[][] cases = {
        {1, 16, 10, 0, 0, 1, -1, -1},
        {2, 32, 10, 0, 0, 1, 1, 1},
        {1, 16, 10, 0, 1, 1, 1, 1},
        {1, 16, 10, 0, 1, 2, -1, 1},
        {4, 8, -1, 0, 0, 1, 0, 0},
        {1, 16, 5, Math.PI / 6, 0, 1, -1, -1}};
    // Each case builds a fresh two-node graph with the target at (400, 0).
    for (int k = 0; k < cases.length; k++) {
      // Case 2 repeats case 0 on the reversed edge and flips both side and end; case 3 differs
      // from case 2 only in side reference and returns above.
      double[] c = cases[k];
      LayoutGraph g = new LayoutGraph();
      Node a = g.createNode();
      Node b = g.createNode();
      g.setLocation(b, 400, 0);
      // c[4] == 1 reverses the edge so that it runs from right to left.
      Edge e = c[4] == 0 ? g.createEdge(a, b) : g.createEdge(b, a);
      EdgeLabelLayout l = g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 12);
      PreferredPlacementDescriptor ppd = l.getPreferredPlacementDescriptor();
      ppd.setPlaceAlongEdge((byte) c[0]);
      ppd.setSideOfEdge((byte) c[1]);
      ppd.setDistanceToEdge(c[2]);
      ppd.setAngle(c[3]);
      ppd.setSideReference((byte) c[5]);

      new GreedyLabeler().doLayout(g);
      OrientedRectangle box = l.getOrientedBox();
      YRectangle bb = box.getBoundingBox();
      String msg = "case " + k;
      // The up vector is (sin angle, -cos angle): angle 0 gives (0, -1), upright text, and π/6
      // tilts it.
      assertEquals(msg, Math.sin(c[3]), box.getUpX(), EPS);
      assertEquals(msg, -Math.cos(c[3]), box.getUpY(), EPS);
      if (c[6] < 0) {
        // The expectations take the edge line at y = 15. A label above ends distance units above
        // it (case 0 ends at y 5), and a label below starts distance units below it.
        assertEquals(msg, 15 - c[2], bb.y + bb.height, EPS);
      } else if (c[6] > 0) {
        assertEquals(msg, 15 + c[2], bb.y, EPS);
      } else {
        assertTrue(msg, bb.y < 15 && bb.y + bb.height > 15);
      }
      double x = box.getCenter().x;
      // The left end means a centre before x 130, the right end a centre past 300, and the middle
      // a centre within 50 of 215.
      assertTrue(msg + " at " + x, c[7] < 0 ? x < 130 : c[7] > 0 ? x > 300 : Math.abs(x - 215) < 50);
    }
  }

  @Test
  public void testFreeModelSamplesAlongThePathAndAutoFlipKeepsTextUpright() {
    LayoutGraph g = new LayoutGraph();
    Node s = g.createNode();
    Node t = g.createNode();
    // s is at (300, 0) and t at (0, 200), with a bend at (15, 15).
    g.setLocation(s, 300, 0);
    g.setLocation(t, 0, 200);
    Edge e = g.createEdge(s, t);
    g.getEdgeLayout(e).addPoint(15, 15);
    EdgeLabelLayout l = g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 12);
    // text runs along the edge: up vector is the left normal of the edge flow
    l.getPreferredPlacementDescriptor().setAngleReference((byte) 2);

    // The two path segments the test expects: from (300, 15) left to the bend, then down to (15,
    // 200).
    LineSegment leftward = new LineSegment(new YPoint(300, 15), new YPoint(15, 15));
    LineSegment downward = new LineSegment(new YPoint(15, 15), new YPoint(15, 200));
    // flipped[f] counts candidates whose up vector points downward (upY > 0), that is, upside-down
    // text; f == 1 turns automatic flipping on.
    int[] flipped = new int[2];
    for (int f = 0; f < 2; f++) {
      YList cs = EdgeLabelCandidates.collectCandidates(g, e, l, null, false, false, f == 1);
      int onLeftward = 0;
      int onDownward = 0;
      for (YCursor cur = cs.cursor(); cur.ok(); cur.next()) {
        OrientedRectangle box = ((LabelCandidate) cur.current()).getBox();
        if (box.getUpY() > EPS) {
          flipped[f]++;
        }
        // every candidate lies beside or on the path, at most 40 (the default spacing) away
        YPoint[] p = OrientedRectangle.calcPoints(box);
        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
          d1 = Math.min(d1, GeometryDistanceCalculator.segmentDistance(leftward, p[i]));
          d2 = Math.min(d2, GeometryDistanceCalculator.segmentDistance(downward, p[i]));
        }
        assertTrue(Math.min(d1, d2) <= 40 + EPS);
        // A candidate counts for the horizontal segment if it is near that segment and its up
        // vector has no x part; the vertical segment is counted the same way using the y part.
        if (d1 <= 40 + EPS && Math.abs(box.getUpX()) < EPS) {
          onLeftward++;
        }
        if (d2 <= 40 + EPS && Math.abs(box.getUpY()) < EPS) {
          onDownward++;
        }
      }
      // Both segments get at least five candidates in either mode.
      assertTrue(onLeftward >= 5 && onDownward >= 5);
    }
    // Without flipping some candidates are upside down; with flipping none are.
    assertTrue(flipped[0] > 0);
    assertEquals(0, flipped[1]);

    new GreedyLabeler().doLayout(g);
    // After the layout the chosen placement is not upside down.
    assertTrue(l.getOrientedBox().getUpY() <= EPS);

    // a label without a model gets positions sampled along the path too
    EdgeLabelLayoutImpl bare = new EdgeLabelLayoutImpl();
    bare.setOrientedBox(new OrientedRectangle(0, 0, 40, 12, 0, -1));
    assertFalse(EdgeLabelCandidates.collectCandidates(g, e, bare, null, false, false, true).isEmpty());
  }

  /**
   * Node labels come first in node order, then edge labels in edge order; in the first test,
   * indices 0..3 are the node labels.
   */
  private static List labels(LayoutGraph g) {
    List labels = new ArrayList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      NodeLabelLayout[] ls = g.getNodeLabelLayout(nc.node());
      for (int i = 0; i < ls.length; i++) {
        labels.add(ls[i]);
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayout[] ls = g.getEdgeLabelLayout(ec.edge());
      for (int i = 0; i < ls.length; i++) {
        labels.add(ls[i]);
      }
    }
    return labels;
  }

  private static void assertNoOverlaps(LayoutGraph g, List labels, boolean nodeLabels) {
    for (int i = 0; i < labels.size(); i++) {
      OrientedRectangle box = ((LabelLayout) labels.get(i)).getOrientedBox();
      for (int j = i + 1; j < labels.size(); j++) {
        // A pair is skipped only when both labels are among the first four, which are the node
        // labels.
        if (nodeLabels || j >= 4) {
          assertFalse(i + "/" + j, GeometryOverlapCalculator.overlaps(box, ((LabelLayout) labels.get(j)).getOrientedBox()));
        }
      }
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        // Every label must have zero overlap with every node box.
        assertEquals(0, GeometryOverlapCalculator.rectangleOverlap(box, g.getRectangle(nc.node())), EPS);
      }
    }
  }
}
