/*
 * Thrown by RootWriteContext.serialize when no handler claims an item, so callers can catch just
 * this case.
 */
package y.io.graphml.output;

/**
 * Signals that an object could not be serialized.
 */
public class SerializationNotSupportedException extends GraphMLWriteException {
  public SerializationNotSupportedException(String message) {
    super(message);
  }

  public SerializationNotSupportedException(String message, Throwable cause) {
    super(message, cause);
  }
}
