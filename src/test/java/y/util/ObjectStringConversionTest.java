/*
 * Checks the shared ObjectStringConversion instance. String and each listed wrapper type convert
 * to a string and back to an equal value. A type without a converter gives null, and a string that
 * cannot be parsed or an unsupported object throws IllegalArgumentException.
 */
package y.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ObjectStringConversionTest {
  @Test
  public void valuesSurviveARoundTrip() {
    ObjectStringConversion c = ObjectStringConversion.getInstance();
    assertSame(c, ObjectStringConversion.getInstance());
    // The values include a negative byte, a short above the byte range and 1L << 40, which is
    // above the int range.
    Object[] values = {"a b", Boolean.TRUE, Character.valueOf('x'), Byte.valueOf((byte) -3),
        Short.valueOf((short) 300), Integer.valueOf(-7), Long.valueOf(1L << 40), Float.valueOf(1.5f),
        Double.valueOf(-0.25)};
    for (int i = 0; i < values.length; i++) {
      Class type = values[i].getClass();
      ObjectStringConverter converter = c.findObjectStringConverter(type);
      String s = converter.convertToString(values[i], type);
      assertEquals(values[i], converter.convertToObject(s, type));
    }
  }

  @Test
  public void unsupportedTypesAndBadStringsAreRejected() {
    ObjectStringConversion c = ObjectStringConversion.getInstance();
    assertNull(c.findObjectStringConverter(Object.class));
    // Each bad string is paired with the type at the same index, so "1.5" must fail as an Integer.
    String[] bad = {"yes", "xy", "1.5"};
    Class[] types = {Boolean.class, Character.class, Integer.class};
    for (int i = 0; i < bad.length; i++) {
      try {
        c.convertToObject(bad[i], types[i]);
        fail(bad[i]);
      } catch (IllegalArgumentException expected) {
      }
    }
    try {
      c.convertToString(new Object(), Object.class);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
