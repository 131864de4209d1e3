package y.io.graphml.input;

/**
 * Reads objects from XML nodes.
 */
public interface DeserializationHandler {
  /** Reads the event's XML node and sets the result, or leaves the event alone. */
  void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException;
}
