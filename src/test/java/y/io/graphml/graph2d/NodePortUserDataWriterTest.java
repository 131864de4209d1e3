/*
 * Writes GraphML through a GraphMLDocumentWriter with a NodePortUserDataWriter registered for the
 * port scope. It checks the data element written for each port's user data. Types the default
 * converter handles are written as a string value with their class. Other values come from a
 * SerializationHandler, null gives an empty element, and SerializationNotSupportedException is
 * thrown when neither works. The fields give each test a fresh graph with one node, whose ports
 * reach the writer through a PortProvider lookup.
 */
package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import y.base.Edge;
import y.base.Graph;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;
import y.io.graphml.output.GraphMLDocumentWriter;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.PortProvider;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.SerializationNotSupportedException;
import y.util.ObjectStringConverter;
import y.view.NodePort;
import y.view.NodeRealizer;

public class NodePortUserDataWriterTest {
  /**
   * Namespace every child of a port's data element must have.
   */
  static final String EXT = "http://www.yworks.com/xml/graphml";

  /** User data that the default conversion does not know. */
  static class Payload {
  }

  Graph graph = new Graph();
  y.base.Node node = graph.createNode();
  /**
   * Filled by writer and returned by the provider, so the ports written and the ports asserted on
   * are the same objects.
   */
  List ports = new ArrayList();

  GraphMLDocumentWriter writer(NodePortUserDataWriter handler, Object[] userData) {
    // One NodePort per user data entry, in order, so the names p0, p1, p2 follow the array order.
    for (int i = 0; i < userData.length; i++) {
      NodePort port = new NodePort(new NodeRealizer());
      port.setUserData(userData[i]);
      ports.add(port);
    }
    GraphMLDocumentWriter writer = new GraphMLDocumentWriter();
    writer.addOutputHandler(handler, KeyScope.PORT);
    writer.setLookup(PortProvider.class, new PortProvider() {
      public Collection getPorts(y.base.Node n, GraphMLWriteContext context) {
        // Only node has ports; the provider gives null for any other node, such as the edge target
        // created in the first test.
        return n == node ? ports : null;
      }
      public Port getSourcePort(Edge edge, GraphMLWriteContext context) {
        // Every edge's source port is the first port, and no edge has a target port.
        return (Port) ports.get(0);
      }
      public Port getTargetPort(Edge edge, GraphMLWriteContext context) {
        return null;
      }
    });
    return writer;
  }

  static Element write(GraphMLDocumentWriter writer, Graph graph) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writer.write(graph, out);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Parsing namespace-aware is needed for getLocalName and getNamespaceURI to give results.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
  }

  /** Returns the content of the data element of each port, as local names and attributes. */
  static List portData(Element root) {
    List result = new ArrayList();
    Element key = (Element) root.getElementsByTagNameNS("*", "key").item(0);
    // Exactly one key is expected, named portuserdata and declared for port, and every port's data
    // must refer to its id.
    assertEquals("portuserdata port", key.getAttribute("attr.name") + " " + key.getAttribute("for"));
    for (int i = 0; i < root.getElementsByTagNameNS("*", "port").getLength(); i++) {
      Element port = (Element) root.getElementsByTagNameNS("*", "port").item(i);
      Element data = (Element) port.getElementsByTagNameNS("*", "data").item(0);
      assertEquals(key.getAttribute("id"), data.getAttribute("key"));
      StringBuffer sb = new StringBuffer(port.getAttribute("name")).append(':');
      for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
        // Every child of data is cast to Element, so the writer must put no text between them.
        Element e = (Element) n;
        assertEquals(EXT, e.getNamespaceURI());
        sb.append(e.getLocalName()).append(' ').append(e.getAttribute("class")).append(' ').append(e.getAttribute("value"));
        if (e.getFirstChild() != null) {
          sb.append(' ').append(e.getFirstChild().getLocalName());
        }
      }
      // Empty class or value attributes leave runs of spaces; trim drops the trailing ones, so a
      // null user data gives just "p2:".
      result.add(sb.toString().trim());
    }
    return result;
  }

  @Test
  public void writesUserDataAsStringOrThroughSerializationHandler() throws Exception {
    // Integer 5 converts by default; Payload needs the handler; null must still produce an empty
    // data element.
    GraphMLDocumentWriter writer = writer(new NodePortUserDataWriter(), new Object[]{Integer.valueOf(5), new Payload(), null});
    writer.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) {
        // the handler sees the port being written
        assertEquals(ports.get(1), event.getContext().getObjectStack().get(0));
        event.getWriter().writeStartElement("Payload", "urn:t").writeEndElement();
        event.setHandled(true);
      }
    });
    // The edge makes the writer emit a sourceport attribute, which must name p0.
    graph.createEdge(node, graph.createNode());

    Element root = write(writer, graph);
    // "p1:UserData   Payload" has empty class and value attributes, hence three spaces before the
    // child's local name.
    assertEquals(Arrays.asList(new String[]{"p0:UserData java.lang.Integer 5", "p1:UserData   Payload", "p2:"}),
        portData(root));
    assertEquals("p0", ((Element) root.getElementsByTagNameNS("*", "edge").item(0)).getAttribute("sourceport"));
  }

  @Test
  public void unserializableUserDataFails() throws Exception {
    try {
      write(writer(new NodePortUserDataWriter(), new Object[]{new Payload()}), graph);
      fail();
    } catch (SerializationNotSupportedException e) {
      // With no handler and no converter for Payload, the exception carries no cause.
      assertEquals(null, e.getCause());
    }
  }

  @Test
  public void conversionErrorFailsUnlessIgnored() throws Exception {
    // a converter other than the default one is used for every type
    NodePortUserDataWriter handler = new NodePortUserDataWriter() {
      protected ObjectStringConverter getObjectStringConverter() {
        return new ObjectStringConverter() {
          public String convertToString(Object o, Class type) {
            throw new IllegalArgumentException("no");
          }
          public Object convertToObject(String s, Class type) {
            throw new IllegalArgumentException("no");
          }
        };
      }
    };
    GraphMLDocumentWriter writer = writer(handler, new Object[]{new Payload()});
    try {
      write(writer, graph);
      fail();
    } catch (SerializationNotSupportedException e) {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
    // With this property set the conversion error is skipped, and the port gets a data element
    // without children.
    writer.setSerializationProperty("y.io.graphml.graph2d.UserDataSupport.IGNORE_STRING_CONVERSION_ERRORS", Boolean.TRUE);
    assertEquals(Arrays.asList(new String[]{"p0:"}), portData(write(writer, graph)));
  }
}
