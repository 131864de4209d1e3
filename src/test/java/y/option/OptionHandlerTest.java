/*
 * Checks two option rules of the parallel edge module. LINE_DISTANCE rejects out-of-range values
 * and keeps its previous value, and JOIN_DISTANCE is enabled only while JOINS_ENDS is true.
 */
package y.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.module.ParallelEdgeLayoutModule;

public class OptionHandlerTest {

  @Test
  public void outOfRangeIntIsNotTakenAndJoinDistanceFollowsJoiningEnds() {
    OptionHandler oh = new ParallelEdgeLayoutModule().getOptionHandler();
    // Both 51 and -1 are refused, leaving the start value 10, while 50 is accepted.
    oh.set("LINE_DISTANCE", new Integer(51));
    assertEquals(10, oh.getInt("LINE_DISTANCE"));
    oh.set("LINE_DISTANCE", new Integer(-1));
    assertEquals(10, oh.getInt("LINE_DISTANCE"));
    oh.set("LINE_DISTANCE", new Integer(50));
    assertEquals(50, oh.getInt("LINE_DISTANCE"));

    assertFalse(oh.isEnabled("JOIN_DISTANCE"));
    oh.set("JOINS_ENDS", Boolean.TRUE);
    assertTrue(oh.isEnabled("JOIN_DISTANCE"));
    oh.set("JOINS_ENDS", Boolean.FALSE);
    assertFalse(oh.isEnabled("JOIN_DISTANCE"));
  }
}
