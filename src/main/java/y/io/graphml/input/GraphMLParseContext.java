package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * The state of a GraphML read as seen by deserialization handlers.
 */
public interface GraphMLParseContext {
  /** Reads an object from the given XML node. */
  Object deserialize(Node node) throws GraphMLParseException;

  /** Returns the value of the given deserialization property, or null. */
  Object getDeserializationProperty(Object key);
}
