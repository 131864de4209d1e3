package y.io.graphml.output;

import java.util.Collection;

/**
 * Writes the key definition and the data elements of one GraphML key.
 */
public interface OutputHandler {
  /** Where the data elements go relative to the child elements. */
  WritePrecedence getPrecedence();

  /** Returns the GraphMLXmlAttributes of the key element; an id attribute names the key. */
  Collection getKeyDefinitionAttributes();

  /** Writes the content of the key element. */
  void writeKeyDefinitionContent(GraphMLWriteContext context) throws GraphMLWriteException;

  /** Returns the GraphMLXmlAttributes of each data element. */
  Collection getDataTagAttributes();

  /** Whether the current object has the default value, in which case no data element is written. */
  boolean isDefaultValue(GraphMLWriteContext context) throws GraphMLWriteException;

  /** Writes the content of the data element for the current object. */
  void writeValue(GraphMLWriteContext context) throws GraphMLWriteException;
}
