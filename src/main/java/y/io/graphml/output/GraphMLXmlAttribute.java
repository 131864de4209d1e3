/*
 * Holds an attribute's local name, namespace and value, with no setters. XmlWriter writes it
 * unqualified when the namespace is null or the GraphML one, and under a namespace prefix
 * otherwise.
 */
package y.io.graphml.output;

/**
 * An XML attribute that a handler adds to its key or data element.
 */
public class GraphMLXmlAttribute {
  private String localName;
  private String namespace;
  private String value;

  /**
   * Creates an attribute; a null namespace means an unqualified attribute.
   */
  public GraphMLXmlAttribute(String localName, String namespace, String value) {
    this.localName = localName;
    this.namespace = namespace;
    this.value = value;
  }

  public String getLocalName() {
    return localName;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getValue() {
    return value;
  }
}
