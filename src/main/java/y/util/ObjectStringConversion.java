/*
 * One shared instance converts values of nine exact classes to and from strings and returns itself
 * as the converter for each of them. convertToString checks the type and the object's class, then
 * uses toString; convertToObject branches on the exact class and parses.
 */
package y.util;

/**
 * The default {@link ObjectStringConverter}. It converts strings, booleans, characters and the
 * numeric wrapper types.
 */
public class ObjectStringConversion implements ObjectStringConverter {
  private static final ObjectStringConversion instance = new ObjectStringConversion();

  private static final Class[] TYPES = {String.class, Boolean.class, Character.class, Byte.class,
      Short.class, Integer.class, Long.class, Float.class, Double.class};

  private ObjectStringConversion() {
  }

  public static ObjectStringConversion getInstance() {
    return instance;
  }

  /** Returns a converter for the type, or null if the type is not supported. */
  public ObjectStringConverter findObjectStringConverter(Class type) {
    for (int i = 0; i < TYPES.length; i++) {
      // Compares exact class identity, so a subclass, or a primitive class such as int.class,
      // gives null.
      if (TYPES[i] == type) {
        return this;
      }
    }
    return null;
  }

  public String convertToString(Object o, Class type) {
    // Null objects are rejected too, because isInstance(null) is false.
    if (findObjectStringConverter(type) == null || !type.isInstance(o)) {
      throw new IllegalArgumentException("Cannot convert " + o + " as " + type);
    }
    return o.toString();
  }

  public Object convertToObject(String s, Class type) {
    if (type == String.class) {
      return s;
    } else if (type == Boolean.class) {
      // Only the exact lowercase "true" or "false" pass; "TRUE" falls through to the exception
      // below.
      if ("true".equals(s) || "false".equals(s)) {
        return Boolean.valueOf(s);
      }
    } else if (type == Character.class) {
      if (s.length() == 1) {
        return Character.valueOf(s.charAt(0));
      }
    } else if (type == Byte.class) {
      // The numeric valueOf parsers throw NumberFormatException, itself an
      // IllegalArgumentException, for input such as "12x", or "300" for Byte.
      return Byte.valueOf(s);
    } else if (type == Short.class) {
      return Short.valueOf(s);
    } else if (type == Integer.class) {
      return Integer.valueOf(s);
    } else if (type == Long.class) {
      return Long.valueOf(s);
    } else if (type == Float.class) {
      return Float.valueOf(s);
    } else if (type == Double.class) {
      return Double.valueOf(s);
    }
    throw new IllegalArgumentException("Cannot convert \"" + s + "\" to " + type);
  }
}
