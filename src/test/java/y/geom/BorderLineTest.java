/*
 * Checks BorderLine as a piecewise constant function over closed intervals. mergeWithMax and
 * mergeWithMin take the union of the domains and keep the larger or smaller value where pieces
 * overlap. getDistanceTo gives the smallest difference, the other line's value minus this one's,
 * over the shared domain. Where the domains never meet it gives Double.MAX_VALUE.
 */
package y.geom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BorderLineTest {
  private static final double MAX = Double.MAX_VALUE;

  /** The value of the line at t (the smallest one where pieces touch). */
  private static double valueAt(BorderLine line, double t) {
    // A one-point line with value 0 makes the distance equal to the line's own value at t, or MAX
    // where the line has no piece.
    return new BorderLine(t, t, 0).getDistanceTo(line);
  }

  @Test
  public void distanceIsTheSmallestGapOverTheCommonDomain() {
    // DefaultNodePlacer: a child's north border measured from the baseline y = 0
    BorderLine baseLine = new BorderLine(-MAX, MAX, 0);
    BorderLine north = new BorderLine(10, 40, 25);
    north.mergeWithMax(new BorderLine(40, 60, 30));
    // Baseline 0 against pieces 25 and 30 gives min(25, 30) = 25; the reverse direction gives
    // min(0-25, 0-30) = -30.
    assertEquals(25, baseLine.getDistanceTo(north), 0);
    assertEquals(-30, north.getDistanceTo(baseLine), 0);

    // siblings: the east border built so far against the next child's west border
    BorderLine east = new BorderLine(0, 30, 20);
    east.mergeWithMax(new BorderLine(30, 80, 50));
    // Over [0, 40] east has 20 on [0, 30] and 50 on [30, 40]; 100-50 = 50 is the smallest gap.
    // Over [0, 20] only 20 applies, giving 80.
    assertEquals(50, east.getDistanceTo(new BorderLine(0, 40, 100)), 0);
    assertEquals(80, east.getDistanceTo(new BorderLine(0, 20, 100)), 0);
    // closed intervals: touching at one position counts
    assertEquals(-20, east.getDistanceTo(new BorderLine(-10, 0, 0)), 0);
    // [81, 90] does not meet east's domain [0, 80], so no gap exists and MAX comes back.
    assertEquals(MAX, east.getDistanceTo(new BorderLine(81, 90, 0)), 0);
  }

  @Test
  public void mergeWithMaxTakesTheUnionAndTheLargerValue() {
    BorderLine line = new BorderLine(0, 10, 5);
    line.mergeWithMax(new BorderLine(5, 20, 8));
    line.mergeWithMax(new BorderLine(30, 40, 1));
    // At 2 only the first piece applies (5); at 7 both overlap and the larger, 8, wins; 25 lies
    // between [0, 20] and [30, 40].
    assertEquals(5, valueAt(line, 2), 0);
    assertEquals(8, valueAt(line, 7), 0);
    assertEquals(8, valueAt(line, 15), 0);
    assertEquals(MAX, valueAt(line, 25), 0);
    assertEquals(1, valueAt(line, 35), 0);
    assertEquals(8, line.getMaxValue(), 0);

    // DendrogramPlacer: a zero line over the whole axis and a connector wall up to 20
    BorderLine maxLine = new BorderLine(0);
    maxLine.mergeWithMax(new BorderLine(-MAX, 20, 70));
    // The merged piece raises everything up to 20 to 70, while beyond 20 the zero line stays, and
    // getMaxValue reports 70.
    assertEquals(70, valueAt(maxLine, -1000), 0);
    assertEquals(0, valueAt(maxLine, 50), 0);
    assertEquals(70, maxLine.getMaxValue(), 0);
  }

  @Test
  public void mergeWithMinKeepsASinglePosition() {
    BorderLine line = new BorderLine(0, 10, 0);
    // The one-point piece lowers only position 5 to -10; positions 4 and 6 keep 0, and a later
    // mergeWithMax with 3 overrides it.
    line.mergeWithMin(new BorderLine(5, 5, -10));
    assertEquals(-10, valueAt(line, 5), 0);
    assertEquals(0, valueAt(line, 4), 0);
    assertEquals(0, valueAt(line, 6), 0);
    line.mergeWithMax(new BorderLine(0, 10, 3));
    assertEquals(3, valueAt(line, 5), 0);
  }
}
