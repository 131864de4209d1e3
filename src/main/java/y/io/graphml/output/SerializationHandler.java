package y.io.graphml.output;

/**
 * Writes objects that handlers pass to GraphMLWriteContext.serialize.
 */
public interface SerializationHandler {
  /** Writes the event's item and marks the event handled, or leaves it alone. */
  void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException;
}
