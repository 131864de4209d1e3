/*
 * Checks the shared line type constants, the factory and lookup methods that hand out those
 * instances, and writing line types to an object stream and reading them back. Built-in types,
 * null and a custom stroke go through one stream in order. A trailing byte that is not a known
 * version makes reading fail.
 */
package y.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.BasicStroke;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.junit.Test;

import y.io.BadVersionException;

public class LineTypeTest {
  @Test
  public void createAndGetGiveSharedInstancesWithDashPatterns() {
    assertSame(LineType.DASHED_3, LineType.createLineType(3, LineType.DASHED_STYLE));
    // These expected arrays show the dash pattern growing with width: DASHED_3 gives an 18 unit
    // dash and a 6 unit gap.
    assertArrayEquals(new float[]{18, 6}, LineType.DASHED_3.getDashArray(), 0);
    // A dotted line uses zero length dashes with round caps, so each dot is drawn only by the cap.
    assertArrayEquals(new float[]{0, 8}, LineType.DOTTED_2.getDashArray(), 0);
    assertEquals(2f, LineType.DOTTED_2.getDashPhase(), 0);
    assertEquals(BasicStroke.CAP_ROUND, LineType.DOTTED_2.getEndCap());
    assertArrayEquals(new float[]{8, 6, 0, 6}, LineType.DASHED_DOTTED_2.getDashArray(), 0);
    assertNull(LineType.LINE_4.getDashArray());
    assertEquals(BasicStroke.CAP_BUTT, LineType.LINE_4.getEndCap());
    // out-of-range style and width fall back to a plain line of width 1
    assertSame(LineType.LINE_1, LineType.createLineType(0, (byte) 9));
    // getLineType caps the width per style and rejects other styles
    assertSame(LineType.LINE_7, LineType.getLineType(20, LineType.LINE_STYLE));
    // The caps differ by style: plain lines stop at width 7 and dotted lines at width 5.
    assertSame(LineType.DOTTED_5, LineType.getLineType(20, LineType.DOTTED_STYLE));
    try {
      LineType.getLineType(1, LineType.CUSTOM_STYLE);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    // a custom stroke differs from the built-in one with the same stroke data
    LineType custom = LineType.createLineType(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.45f, null, 0);
    assertEquals(LineType.CUSTOM_STYLE, custom.getLineStyle());
    assertEquals(false, custom.equals(LineType.LINE_1));
  }

  @Test
  public void availableLineTypesListsTheConstants() {
    Vector types = LineType.availableLineTypes();
    // The expected list has 22 entries, from LINE_1 first to DASHED_DOTTED_5 last.
    assertEquals(22, types.size());
    assertSame(LineType.LINE_1, types.get(0));
    assertSame(LineType.DASHED_DOTTED_5, types.get(21));
    // Clearing the returned vector must not change what later calls return.
    types.clear();
    assertEquals(22, LineType.availableLineTypes().size());
  }

  @Test
  public void serializeRoundTripAndBadVersion() throws Exception {
    LineType custom = LineType.createLineType(2.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 3f,
        new float[]{1, 2, 3}, 1f);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    LineType.serializeLineType(out, LineType.DASHED_4);
    LineType.serializeLineType(out, null);
    LineType.serializeLineType(out, custom);
    // This stray byte sits where the next record's version marker would be read.
    out.writeByte(2);
    out.close();
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertSame(LineType.DASHED_4, LineType.createLineType(in));
    assertNull(LineType.createLineType(in));
    // The custom type comes back as the same instance, so reading must find an existing line type
    // with equal stroke data instead of building a new one.
    assertSame(custom, LineType.createLineType(in));
    try {
      LineType.createLineType(in);
      fail();
    } catch (BadVersionException expected) {
    }
  }
}
