/*
 * Adds the write context and the object concerned to EventObject's source; EventObject rejects a
 * null source with IllegalArgumentException.
 */
package y.io.graphml.output;

import java.util.EventObject;

/**
 * Reports a step of a GraphML write.
 */
public class WriteEvent extends EventObject {
  private GraphMLWriteContext context;
  private Object data;

  /**
   * @param data the handler, graph, node, edge or port concerned, or null for the document and the
   * graphml element
   */
  public WriteEvent(Object source, GraphMLWriteContext context, Object data) {
    super(source);
    this.context = context;
    this.data = data;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public Object getData() {
    return data;
  }
}
