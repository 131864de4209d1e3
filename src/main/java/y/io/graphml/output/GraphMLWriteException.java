/*
 * Checked exception for write failures; both constructors pass message and cause straight to
 * Exception.
 */
package y.io.graphml.output;

/**
 * Signals a failure while writing GraphML.
 */
public class GraphMLWriteException extends Exception {
  public GraphMLWriteException(String message) {
    super(message);
  }

  public GraphMLWriteException(String message, Throwable cause) {
    super(message, cause);
  }
}
