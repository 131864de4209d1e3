/*
 * Reads flag properties from write and parse contexts as booleans.
 */
package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;

/**
 * Helpers to read (de)serialization properties.
 */
public class GraphicsSerializationToolkit {
  private GraphicsSerializationToolkit() {
  }

  /**
   * Whether the serialization property is Boolean.TRUE.
   */
  public static boolean getBooleanSerializationProperty(GraphMLWriteContext context, String key) {
    // Only Boolean.TRUE counts, so a missing value, the string "true" or any other object yields
    // false.
    return Boolean.TRUE.equals(context.getSerializationProperty(key));
  }

  /**
   * Whether the deserialization property is Boolean.TRUE.
   */
  public static boolean getBooleanDeserializationProperty(GraphMLParseContext context, String key) {
    return Boolean.TRUE.equals(context.getDeserializationProperty(key));
  }
}
