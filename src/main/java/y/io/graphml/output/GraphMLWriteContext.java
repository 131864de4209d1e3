/*
 * Handlers get this view of a write in progress: lookup reaches registered services such as
 * HierarchySupport or PortProvider, getWriter gives the shared XML output, and serialize passes
 * nested objects on to the serialization handlers.
 */
package y.io.graphml.output;

import java.util.List;

import y.base.Graph;

/**
 * The state of a GraphML write as seen by handlers.
 */
public interface GraphMLWriteContext {
  /** Returns the implementation registered for the given type, or null. */
  Object lookup(Class type);

  XmlWriter getWriter();

  /** Returns the value of the given serialization property, or null. */
  Object getSerializationProperty(Object key);

  /** Returns the graph being written. */
  Graph getGraph();

  /** Returns the objects being written, the current one first, then its owners. */
  List getObjectStack();

  /**
   * Writes the given object through the registered serialization handlers.
   * @throws SerializationNotSupportedException if no handler writes it
   */
  void serialize(Object item) throws GraphMLWriteException;
}
