/*
 * Builds a two-node graph whose one edge carries a label with three hand-placed candidates, wraps
 * them in a single candidate group, and checks the weighted profit terms of
 * LabelCandidateProfitModel. Every test must call model() first: it rebuilds the shared fields,
 * and candidate() reads the label that model() creates. only() then sets every weight but one to
 * 0, so each term can be read on its own.
 */
package y.layout.labeling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.LabelCandidate;
import y.layout.LayoutGraph;
import y.layout.ProfitModel;

public class LabelCandidateProfitModelTest {

  /**
   * Tolerance for all floating-point profit comparisons.
   */
  private static final double EPS = 1e-5;

  private LayoutGraph g;
  private Edge e;
  private Edge other;
  private EdgeLabelLayout label;
  private LabelCandidate above;
  private LabelCandidate on;
  private LabelCandidate nearSource;

  /**
   * Edge e runs from (15,15) to (415,15); its label has three candidates of size 40 x 12: 10 above
   * the middle of the edge, centred on the edge, and right of the source node, 24 below the edge.
   */
  private LabelCandidateProfitModel model(int placeAlong) {
    g = new LayoutGraph();
    Node s = g.createNode();
    Node t = g.createNode();
    g.setLocation(t, 400, 0);
    e = g.createEdge(s, t);
    // A second edge between the same two nodes. It serves as a foreign edge, whose overlap counts
    // in full, unlike an overlap with the label's own edge e.
    other = g.createEdge(t, s);
    label = g.addLabel(e, new FreeEdgeLabelModel(), null, 40, 12);
    label.getPreferredPlacementDescriptor().setDistanceToEdge(10);
    // The caller's value decides which positions along the edge the placement term rewards; 7 is
    // used where placement must not matter.
    label.getPreferredPlacementDescriptor().setPlaceAlongEdge((byte) placeAlong);
    above = candidate(200, -1);
    on = candidate(200, 15);
    nearSource = candidate(60, 45);
    // The group's collection and reset hooks do nothing, so its candidate list holds exactly the
    // three candidates added by hand below.
    LabelCandidateGroup group = new LabelCandidateGroup(0) {
      public void collectCandidates(LayoutGraph graph) {
      }

      public void resetModelParameter() {
      }
    };
    group.candidates.add(above);
    group.candidates.add(on);
    group.candidates.add(nearSource);
    return new LabelCandidateProfitModel(new LabelCandidateGroup[]{group}, g);
  }

  private LabelCandidate candidate(double cx, double cy) {
    // Every candidate is an upright 40 x 12 box with up vector (0,-1); only its centre differs.
    OrientedRectangle box = new OrientedRectangle(0, 0, 40, 12, 0, -1);
    box.setCenter(cx, cy);
    return new EdgeLabelCandidate(box, null, label);
  }

  /** Sets all weights to 0 but the k-th (node overlap, edge overlap, area, count, placement, distance, custom). */
  private static void only(LabelCandidateProfitModel pm, int k) {
    pm.setNodeOverlapWeight(k == 0 ? 1 : 0);
    pm.setEdgeOverlapWeight(k == 1 ? 1 : 0);
    pm.setAreaWeight(k == 2 ? 1 : 0);
    pm.setCandidateCountWeight(k == 3 ? 1 : 0);
    pm.setPlacementWeight(k == 4 ? 1 : 0);
    pm.setDistanceWeight(k == 5 ? 1 : 0);
    pm.setCustomProfitWeight(k == 6 ? 1 : 0);
  }

  @Test
  public void testTermsAreNormalizedAndWeighted() {
    LabelCandidateProfitModel pm = model(7);
    // The divisor 10.5 is the sum of the default weights, 3 + 1.5 + 1 + 2 + 1 + 1 + 1. Every term
    // is at its best except the count term, which gives 2 x 1/3, so the profit stays below 1.
    above.setCustomProfit(1);
    // default weights: overlaps free (3 + 1.5), area 1, count 1/3 * 2, all placements fine (1),
    // distance exact (1), custom 1
    assertEquals((3 + 1.5 + 1 + 2.0 / 3 + 1 + 1 + 1) / 10.5, pm.getProfit(above), EPS);

    only(pm, 5);
    // With a single weight of 1 the divisor is 1, so the profit is the distance term itself.
    assertEquals(1, pm.getProfit(above), EPS);
    // the nearest corner counts: 6 and 24 away instead of 10
    assertEquals(0.96, pm.getProfit(on), EPS);
    assertEquals(0.86, pm.getProfit(nearSource), EPS);
    only(pm, 3);
    // Three candidates in the group give each a count term of 1/3.
    assertEquals(1.0 / 3, pm.getProfit(on), EPS);
  }

  @Test
  public void testOverlapsAddUpAndOwnEdgeCountsHalf() {
    LabelCandidateProfitModel pm = model(7);
    only(pm, 0);
    Node n = e.source();
    // The node box spans x 180..200 and covers half the width of above (x 180..220), which costs
    // 0.5. The next box, 40 wide, adds a full overlap, and the profit stops at 0 rather than going
    // negative.
    pm.addNodeOverlap(above, n, new YRectangle(180, -20, 20, 40));
    assertEquals(0.5, pm.getProfit(above), EPS);
    pm.addNodeOverlap(above, n, new YRectangle(180, -20, 40, 40));
    assertEquals(0, pm.getProfit(above), EPS);

    only(pm, 1);
    // The segment runs along the whole width of on, yet an overlap with the label's own edge only
    // halves the term.
    pm.addEdgeOverlap(on, e, new LineSegment(new YPoint(15, 15), new YPoint(415, 15)));
    assertEquals(0.5, pm.getProfit(on), EPS);
    // The vertical segment at x 60 crosses nearSource (y 39..51) over a height of 12, which is
    // 12/40 of the label width: 1 - 0.3 = 0.7.
    pm.addEdgeOverlap(nearSource, other, new LineSegment(new YPoint(60, 0), new YPoint(60, 100)));
    assertEquals(1 - 12.0 / 40, pm.getProfit(nearSource), EPS);
  }

  @Test
  public void testPlacementFavoursPreferredEnds() {
    LabelCandidateProfitModel pm = model(1);
    only(pm, 4);
    // within 15 + preferred distance of the source node: full profit
    assertEquals(1, pm.getProfit(nearSource), EPS);
    // above sits at the middle of the edge, away from the source end, so it earns nothing here.
    assertEquals(0, pm.getProfit(above), EPS);

    pm = model(4);
    only(pm, 4);
    // 10 away from the middle of the path: 1 - 10 / 100
    assertEquals(0.9, pm.getProfit(above), EPS);
  }

  @Test
  public void testBlendFactorIsClampedAndMixesDelegate() {
    LabelCandidateProfitModel pm = model(7);
    only(pm, 5);
    pm.setDelegateModel(new ProfitModel() {
      public double getProfit(LabelCandidate candidate) {
        return 0.2;
      }
    });
    // By default the model's own profit weighs 0.9 and the delegate's 0.1: 0.864 + 0.02 = 0.884.
    assertEquals(0.9 * 0.96 + 0.1 * 0.2, pm.getProfit(on), EPS);
    // A value above 1 is clamped to 1, which leaves only the delegate's 0.2. Further down, -1 acts
    // as 0 and leaves only the model's own term.
    pm.setBlendFactor(1.5);
    assertEquals(1, pm.getBlendFactor(), EPS);
    assertEquals(0.2, pm.getProfit(on), EPS);
    pm.setBlendFactor(-1);
    assertEquals(0.96, pm.getProfit(on), EPS);
  }
}
