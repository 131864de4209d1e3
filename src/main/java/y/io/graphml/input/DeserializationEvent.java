/*
 * Carries a parse context and an XML node to a deserialization handler, which passes its object
 * back through setResult.
 */
package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * Asks a DeserializationHandler to read an XML node.
 */
public class DeserializationEvent {
  private GraphMLParseContext context;
  private Node xmlNode;
  /**
   * The result stays null until setResult is called.
   */
  private Object result;

  public DeserializationEvent(GraphMLParseContext context, Node xmlNode) {
    this.context = context;
    this.xmlNode = xmlNode;
  }

  public GraphMLParseContext getContext() {
    return context;
  }

  public Node getXmlNode() {
    return xmlNode;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }
}
