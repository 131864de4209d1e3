/*
 * Supplies the fixed parts of an output handler for NodePort data, with subclasses giving the key
 * name and writing each port's content. The current object is read from index 0 of the context's
 * object stack, where ChildWriteContext puts it. isDefaultValue marks every object that is not a
 * NodePort as default, which keeps writeValue's cast to NodePort valid.
 */
package y.io.graphml.graph2d;

import java.util.Collection;
import java.util.Collections;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.WritePrecedence;
import y.io.graphml.output.XmlWriter;
import y.view.NodePort;

/**
 * An output handler for the port scope that writes data of NodePorts.
 * The key is declared with attr.name set to {@link #getKey()}.
 */
public abstract class AbstractWriteNodePortHandler implements OutputHandler {
  /** Returns the name of the key. */
  protected abstract String getKey();

  /** Writes the data of the given port. */
  protected abstract void writePort(NodePort port, XmlWriter writer, GraphMLWriteContext context)
      throws GraphMLWriteException;

  public WritePrecedence getPrecedence() {
    return WritePrecedence.DEFAULT;
  }

  public Collection getKeyDefinitionAttributes() {
    // The key definition carries only attr.name with no namespace, with getKey() as its value.
    return Collections.singletonList(new GraphMLXmlAttribute("attr.name", null, getKey()));
  }

  /**
   * The key definition needs no child content.
   */
  public void writeKeyDefinitionContent(GraphMLWriteContext context) throws GraphMLWriteException {
  }

  public Collection getDataTagAttributes() {
    return Collections.EMPTY_LIST;
  }

  /**
   * Only NodePorts get a data element.
   */
  public boolean isDefaultValue(GraphMLWriteContext context) throws GraphMLWriteException {
    // Index 0 of the object stack is the element being written.
    return !(context.getObjectStack().get(0) instanceof NodePort);
  }

  public void writeValue(GraphMLWriteContext context) throws GraphMLWriteException {
    // The cast needs a NodePort at index 0, which holds only when isDefaultValue returned false
    // for the same context.
    writePort((NodePort) context.getObjectStack().get(0), context.getWriter(), context);
  }
}
