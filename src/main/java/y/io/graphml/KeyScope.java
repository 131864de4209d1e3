/*
 * Names the GraphML element kinds a key can target. GraphMLDocumentWriter builds one handler list
 * per constant from getValues.
 */
package y.io.graphml;

import java.util.Arrays;
import java.util.Collection;

/**
 * The GraphML elements a key, and so an output handler, applies to.
 * The lower-case name is the value of a key's for attribute.
 */
public enum KeyScope {
  ALL, GRAPHML, GRAPH, NODE, EDGE, PORT;

  /**
   * Returns all scopes in declaration order.
   */
  public static Collection getValues() {
    // values() returns a new array, so the list is fixed-size and does not change the enum.
    return Arrays.asList(values());
  }
}
