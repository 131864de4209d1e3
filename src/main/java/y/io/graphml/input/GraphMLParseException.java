/*
 * A checked exception for GraphML read failures; the two-argument form keeps the underlying cause.
 */
package y.io.graphml.input;

/**
 * Signals a failure while reading GraphML.
 */
public class GraphMLParseException extends Exception {
  public GraphMLParseException(String message) {
    super(message);
  }

  public GraphMLParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
