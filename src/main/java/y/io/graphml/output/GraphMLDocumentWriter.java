/*
 * Collects output handlers per key scope, lookups, serialization properties and serialization
 * handlers. write then hands them to a GraphMLWriter through a new RootWriteContext. Each write
 * opens a UTF-8 StAX writer on the stream and fills in the key scope property before the user's
 * own properties.
 */
package y.io.graphml.output;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import y.base.Graph;
import y.io.graphml.KeyScope;

/**
 * Writes a graph as a GraphML document.
 * <p>
 * Data comes from the output handlers added per key scope. Ids, ports, nested graphs and event
 * listening are set through {@link #setLookup(Class, Object)} with the types
 * GraphElementIdProvider, PortProvider, HierarchySupport and b. Objects that handlers serialize are
 * written by the added serialization handlers. Serialization properties read include
 * "GraphMLRootPrefix" and "HeaderComment".
 * </p>
 */
public class GraphMLDocumentWriter {
  /**
   * This maps each KeyScope to its list of output handlers.
   */
  private Map handlers = new HashMap();
  private Map lookups = new HashMap();
  private Map properties = new HashMap();
  private List serializationHandlers = new ArrayList();

  public GraphMLDocumentWriter() {
    // A list exists for every scope, so addOutputHandler finds one for any KeyScope.
    for (Iterator it = KeyScope.getValues().iterator(); it.hasNext();) {
      handlers.put(it.next(), new ArrayList());
    }
  }

  /**
   * Adds a handler whose data is written for the elements of the given scope; ALL means every
   * scope.
   */
  public void addOutputHandler(OutputHandler handler, KeyScope scope) {
    ((List) handlers.get(scope)).add(handler);
  }

  public void setLookup(Class type, Object impl) {
    lookups.put(type, impl);
  }

  public void setSerializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  public void addSerializationHandler(SerializationHandler handler) {
    serializationHandlers.add(handler);
  }

  /**
   * Writes the graph to the stream in UTF-8 and flushes it.
   */
  public void write(Graph graph, OutputStream stream) throws GraphMLWriteException {
    XmlWriter writer;
    try {
      writer = new XmlWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8"));
    } catch (XMLStreamException e) {
      // A failure to create the stream writer is wrapped, with the cause kept.
      throw new GraphMLWriteException("Cannot write to the stream", e);
    }
    Map rootProperties = new HashMap();
    rootProperties.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPHML);
    // The user's properties are added last, so they replace the GRAPHML key scope when they use
    // the same key.
    rootProperties.putAll(properties);
    new GraphMLWriter(handlers).write(
        new RootWriteContext(graph, writer, lookups, rootProperties, serializationHandlers));
  }
}
