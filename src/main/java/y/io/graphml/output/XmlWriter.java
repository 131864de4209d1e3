/*
 * Wraps a StAX XMLStreamWriter and keeps namespace prefixes in step with element nesting. Every
 * start element pushes a map of the declarations made on it and every end element pops it, so
 * start and end calls must pair. getPrefix searches these maps innermost first, while generated
 * prefixes are remembered for the whole document in a separate map. Each method returns this for
 * chaining.
 */
package y.io.graphml.output;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes namespace-qualified XML to an XMLStreamWriter.
 * An element in the GraphML namespace without a bound prefix declares it as the default namespace;
 * any other namespace gets a generated prefix where it is first used.
 * Stream errors are thrown as IllegalStateException.
 */
public class XmlWriter {
  /**
   * Elements in this namespace get the empty prefix when nothing binds it, and attributes in it
   * are written unqualified.
   */
  private static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

  private XMLStreamWriter out;
  // namespace to prefix declarations per open element, innermost first
  private LinkedList scopes = new LinkedList();
  // generated prefixes, so that a namespace keeps its prefix throughout the document
  private Map prefixes = new HashMap();

  XmlWriter(XMLStreamWriter out) {
    this.out = out;
  }

  public XmlWriter writeStartDocument() {
    try {
      out.writeStartDocument("UTF-8", "1.0");
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  /**
   * Ends the document and flushes the output.
   */
  public XmlWriter writeEndDocument() {
    try {
      out.writeEndDocument();
      out.flush();
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  /**
   * Starts an element with the given prefix, declaring it unless it is bound to the namespace.
   */
  public XmlWriter writeStartElement(String prefix, String localName, String namespace) {
    // Checked against the enclosing scopes: a prefix already bound to this namespace there needs
    // no new declaration. The prefix must not be null; an empty one stands for the default
    // namespace.
    boolean bound = prefix.equals(getPrefix(namespace));
    scopes.addFirst(new HashMap());
    try {
      out.writeStartElement(prefix, localName, namespace);
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    if (!bound) {
      // Declared only after the stream has started the element, since StAX puts namespace
      // declarations on the element just started, and after the new scope is pushed, so
      // writeEndElement drops the binding with it.
      declare(prefix, namespace);
    }
    return this;
  }

  /**
   * Starts an element in the given namespace, reusing a bound prefix.
   */
  public XmlWriter writeStartElement(String localName, String namespace) {
    // A binding from an enclosing element wins, so a child repeats its parent's prefix without
    // declaring it again.
    String prefix = getPrefix(namespace);
    if (prefix == null) {
      // Example: with nothing bound, the GraphML namespace becomes the default namespace, while
      // the first other namespace gets ns1; the call below then finds it unbound and declares it.
      prefix = GRAPHML_NS.equals(namespace) ? "" : createPrefix(namespace);
    }
    return writeStartElement(prefix, localName, namespace);
  }

  public XmlWriter writeAttribute(String localName, String value) {
    try {
      out.writeAttribute(localName, value);
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  /**
   * Writes a double in the form Double.parseDouble reads back.
   */
  public XmlWriter writeAttribute(String localName, double value) {
    // Example: 0.5 becomes "0.5" and 1e10 becomes "1.0E10".
    return writeAttribute(localName, Double.toString(value));
  }

  /**
   * Writes an attribute; one without namespace or in the GraphML namespace is unqualified.
   */
  public XmlWriter writeAttribute(GraphMLXmlAttribute attr) {
    String namespace = attr.getNamespace();
    if (namespace == null || GRAPHML_NS.equals(namespace)) {
      return writeAttribute(attr.getLocalName(), attr.getValue());
    }
    String prefix = getPrefix(namespace);
    // attributes need a real prefix, the default namespace does not apply to them
    if (prefix == null || prefix.length() == 0) {
      // Declared on the element currently open, which StAX requires to still be taking attributes.
      // The namespace then maps to this prefix in that scope, so later children in it use the
      // prefix too.
      prefix = createPrefix(namespace);
      declare(prefix, namespace);
    }
    try {
      out.writeAttribute(prefix, namespace, attr.getLocalName(), attr.getValue());
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  public XmlWriter writeComment(String comment) {
    try {
      out.writeComment(comment);
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  public XmlWriter writeEndElement() {
    // Pops the scope before ending the element, so bindings made on it are no longer found; with
    // no open element removeFirst throws NoSuchElementException.
    scopes.removeFirst();
    try {
      out.writeEndElement();
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    return this;
  }

  private String getPrefix(String namespace) {
    for (Iterator it = scopes.iterator(); it.hasNext();) {
      String prefix = (String) ((Map) it.next()).get(namespace);
      if (prefix != null) {
        return prefix;
      }
    }
    return null;
  }

  private String createPrefix(String namespace) {
    String prefix = (String) prefixes.get(namespace);
    if (prefix == null) {
      // Numbered by the count of namespaces seen so far: the first gets ns1, the second ns2. A
      // namespace seen again keeps its prefix even after the scope that declared it has closed,
      // and is declared anew where needed.
      prefix = "ns" + (prefixes.size() + 1);
      prefixes.put(namespace, prefix);
    }
    return prefix;
  }

  private void declare(String prefix, String namespace) {
    ((Map) scopes.getFirst()).put(namespace, prefix);
    try {
      if (prefix.length() == 0) {
        out.writeDefaultNamespace(namespace);
      } else {
        out.writeNamespace(prefix, namespace);
      }
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }
}
