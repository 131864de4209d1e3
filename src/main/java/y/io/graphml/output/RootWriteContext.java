/*
 * Top context of one document: lookups and serialization properties come straight from the maps
 * given to the constructor, with null for a missing key, and serialize offers items to the handler
 * list in its order.
 */
package y.io.graphml.output;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Graph;

/**
 * The outermost write context of one document; it holds the settings of GraphMLDocumentWriter.
 */
class RootWriteContext implements GraphMLWriteContext {
  private Graph graph;
  private XmlWriter writer;
  private Map lookups;
  private Map properties;
  private List serializationHandlers;

  RootWriteContext(Graph graph, XmlWriter writer, Map lookups, Map properties, List serializationHandlers) {
    this.graph = graph;
    this.writer = writer;
    this.lookups = lookups;
    this.properties = properties;
    this.serializationHandlers = serializationHandlers;
  }

  public Object lookup(Class type) {
    return lookups.get(type);
  }

  public XmlWriter getWriter() {
    return writer;
  }

  public Object getSerializationProperty(Object key) {
    return properties.get(key);
  }

  public Graph getGraph() {
    return graph;
  }

  public List getObjectStack() {
    // Nothing is being written yet at document level, so this is the shared immutable empty list.
    return Collections.EMPTY_LIST;
  }

  public void serialize(Object item) throws GraphMLWriteException {
    serialize(this, item);
  }

  /**
   * Offers the item to each serialization handler in turn until one handles it.
   */
  void serialize(GraphMLWriteContext context, Object item) throws GraphMLWriteException {
    // The context parameter lets another context reuse this handler list while its handlers see
    // that context. The loop stops at the first handler that marks the event handled, so later
    // handlers are never asked.
    SerializationEvent event = new SerializationEvent(context, item);
    for (Iterator it = serializationHandlers.iterator(); it.hasNext() && !event.isHandled();) {
      ((SerializationHandler) it.next()).onHandleSerialization(event);
    }
    if (!event.isHandled()) {
      // An empty handler list, or one where no handler claims the item, ends here; the message
      // uses the item's toString.
      throw new SerializationNotSupportedException("No serialization handler for " + item);
    }
  }
}
