/*
 * Checks the GraphML layout that GraphMLDocumentWriter produces: key definitions come before the
 * graph, and data elements are placed by WritePrecedence. Ids come from a GraphElementIdProvider
 * or from the default G and n counters. The tests also cover the root prefix and header comment
 * properties, a key for all scopes, and nested graph elements from a HierarchySupport lookup. Each
 * test writes to memory, reparses namespace-aware, and compares compact strings built by describe
 * from element children only.
 */
package y.io.graphml.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import y.base.Edge;
import y.base.Graph;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;

public class GraphMLDocumentWriterTest {
  /**
   * Namespace expected on the root element and given to a handler's own id attribute.
   */
  static final String GML = "http://graphml.graphdrawing.org/xmlns";

  /** Writes <t:v s="name:scope"/>; reports a default value for the object skip. */
  static class Handler implements OutputHandler {
    /**
     * name goes into attr.name and into every written s value, so each data element shows which
     * handler wrote it.
     */
    String name;
    WritePrecedence precedence;
    /**
     * When not null, added as an id attribute of the key; the first test expects the writer to
     * adopt it as the key id.
     */
    String id;
    /**
     * The object for which isDefaultValue is true, so the writer must leave out that element's
     * data.
     */
    Object skip;

    Handler(String name, WritePrecedence precedence, String id, Object skip) {
      this.name = name;
      this.precedence = precedence;
      this.id = id;
      this.skip = skip;
    }

    public WritePrecedence getPrecedence() {
      return precedence;
    }

    public Collection getKeyDefinitionAttributes() {
      List attrs = new ArrayList();
      attrs.add(new GraphMLXmlAttribute("attr.name", null, name));
      if (id != null) {
        attrs.add(new GraphMLXmlAttribute("id", GML, id));
      }
      return attrs;
    }

    public void writeKeyDefinitionContent(GraphMLWriteContext context) {
    }

    public Collection getDataTagAttributes() {
      List attrs = new ArrayList();
      // The test expects this unnamespaced for to be dropped from the data element, while the
      // namespaced mark is kept.
      attrs.add(new GraphMLXmlAttribute("for", null, "dropped"));
      attrs.add(new GraphMLXmlAttribute("mark", "urn:t", "m"));
      return attrs;
    }

    public boolean isDefaultValue(GraphMLWriteContext context) {
      // The top of the object stack is the element being written; an empty stack is never treated
      // as default.
      return !context.getObjectStack().isEmpty() && context.getObjectStack().get(0) == skip;
    }

    public void writeValue(GraphMLWriteContext context) {
      // The current key scope is read back so the written value shows the level it was written at,
      // such as NODE or GRAPH.
      Object scope = context.getSerializationProperty(
          "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE");
      context.getWriter().writeStartElement("v", "urn:t").writeAttribute("s", name + ":" + scope).writeEndElement();
    }
  }

  static Document write(GraphMLDocumentWriter writer, Graph graph) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writer.write(graph, out);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
  }

  static List elements(Node parent) {
    List result = new ArrayList();
    // Only element nodes are kept, so indices and descriptions skip whitespace text and the header
    // comment.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        result.add(n);
      }
    }
    return result;
  }

  static Element element(Node parent, int i) {
    return (Element) elements(parent).get(i);
  }

  static String describe(Node parent) {
    StringBuffer sb = new StringBuffer();
    for (Object o : elements(parent)) {
      Element e = (Element) o;
      // Each child becomes its local name, plus [key] when it has a key attribute, joined by
      // spaces.
      sb.append(e.getLocalName()).append(e.hasAttribute("key") ? "[" + e.getAttribute("key") + "]" : "").append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void writesGraphWithKeysDataByPrecedenceAndUserIds() throws Exception {
    Graph g = new Graph();
    y.base.Node a = g.createNode();
    y.base.Node c = g.createNode();
    g.createEdge(a, c);
    GraphMLDocumentWriter writer = new GraphMLDocumentWriter();
    // late: precedence LAST, scope GRAPH, own id "mine". early: precedence DEFAULT, scope NODE,
    // with no data for node c.
    writer.addOutputHandler(new Handler("late", WritePrecedence.LAST, "mine", null), KeyScope.GRAPH);
    writer.addOutputHandler(new Handler("early", WritePrecedence.DEFAULT, null, c), KeyScope.NODE);
    writer.setLookup(GraphElementIdProvider.class, new GraphElementIdProvider() {
      // The graph gets "main" and nodes get "v" plus their index; null for edges and ports means
      // no id attribute at all.
      public String getGraphId(Graph graph, GraphMLWriteContext context) {
        return "main";
      }
      public String getNodeId(y.base.Node node, GraphMLWriteContext context) {
        return "v" + node.index();
      }
      public String getEdgeId(Edge edge, GraphMLWriteContext context) {
        return null;
      }
      public String getPortId(Port port, y.base.Node node, GraphMLWriteContext context) {
        return null;
      }
    });

    Element root = write(writer, g).getDocumentElement();
    assertEquals(GML, root.getNamespaceURI());
    assertEquals("graphml", root.getLocalName());
    // key order follows the scopes (GRAPH before NODE); the counter also runs over the own id
    assertEquals("key key graph", describe(root));
    assertEquals("mine graph late", element(root, 0).getAttribute("id") + " "
        + element(root, 0).getAttribute("for") + " " + element(root, 0).getAttribute("attr.name"));
    // The NODE key, second in order, gets d1, though no d0 key appears in the output.
    assertEquals("d1 node", element(root, 1).getAttribute("id") + " " + element(root, 1).getAttribute("for"));

    Element graph = element(root, 2);
    assertEquals("main", graph.getAttribute("id"));
    // The writer declares edges directed by default.
    assertEquals("directed", graph.getAttribute("edgedefault"));
    // LAST goes after the nodes and edges
    assertEquals("node node edge data[mine]", describe(graph));
    Element nodeA = element(graph, 0);
    assertEquals("v0", nodeA.getAttribute("id"));
    assertEquals("data[d1]", describe(nodeA));
    Element data = element(nodeA, 0);
    assertEquals("m", data.getAttributeNS("urn:t", "mark"));
    // getAttribute returns "" for a missing attribute, which confirms the for attribute was
    // dropped.
    assertEquals("", data.getAttribute("for"));
    assertEquals("early:NODE", element(data, 0).getAttribute("s"));
    assertEquals("urn:t", element(data, 0).getNamespaceURI());
    // the default value of node c gives no data element at all
    assertEquals("", describe(element(graph, 1)));
    Element edge = element(graph, 2);
    // The edge refers to its end nodes by the ids the provider gave them.
    assertEquals("v0 v1", edge.getAttribute("source") + " " + edge.getAttribute("target"));
    assertNull(edge.getAttributeNode("id"));
    // The LAST data element is the graph's fourth child, after node, node, edge.
    assertEquals("late:GRAPH", element(element(graph, 3), 0).getAttribute("s"));
  }

  @Test
  public void allScopeHandlerRootPrefixCommentDefaultIdsAndEvents() throws Exception {
    Graph g = new Graph();
    g.createNode();
    final List events = new ArrayList();
    GraphMLDocumentWriter writer = new GraphMLDocumentWriter();
    // One handler for KeyScope.ALL yields one key, declared for all and written at root, graph and
    // node level.
    writer.addOutputHandler(new Handler("any", WritePrecedence.DEFAULT, null, null), KeyScope.ALL);
    writer.setSerializationProperty("GraphMLRootPrefix", "g");
    writer.setSerializationProperty("HeaderComment", "hello");
    // The anonymous implementation records each call with its event data into events.
    writer.setLookup(b.class, new b() {
      public void fireWritingNode(WriteEvent event) {
        events.add("node " + event.getData());
      }
      public void fireGraphWritten(WriteEvent event) {
        events.add("graph " + event.getData());
      }
    });

    Element root = write(writer, g).getDocumentElement();
    assertEquals("g:graphml", root.getTagName());
    assertEquals(Node.COMMENT_NODE, root.getFirstChild().getNodeType());
    assertEquals("hello", root.getFirstChild().getNodeValue());
    // declared once for all scopes, written at every level with its current scope
    assertEquals("key data[d0] graph", describe(root));
    assertEquals("all", element(root, 0).getAttribute("for"));
    assertEquals("any:GRAPHML", element(element(root, 1), 0).getAttribute("s"));
    Element graph = element(root, 2);
    assertEquals("g:graph", graph.getTagName());
    // Without an id provider, the defaults G0 for the graph and n0 for the node are written.
    assertEquals("G0", graph.getAttribute("id"));
    assertEquals("any:GRAPH", element(element(graph, 0), 0).getAttribute("s"));
    Element node = element(graph, 1);
    assertEquals("n0", node.getAttribute("id"));
    assertEquals("any:NODE", element(element(node, 0), 0).getAttribute("s"));
    // The node event must come first, carrying the node, followed by the graph-written event
    // carrying the graph.
    assertEquals("[node " + g.nodes().node() + ", graph " + g + "]", events.toString());
  }

  @Test
  public void nestedGraphsFromHierarchySupport() throws Exception {
    // one graph: node g holds x and y, whose edge is written inside g's graph
    final Graph graph = new Graph();
    final y.base.Node g = graph.createNode();
    final y.base.Node x = graph.createNode();
    final y.base.Node y = graph.createNode();
    final Edge inner = graph.createEdge(x, y);
    final Edge outer = graph.createEdge(g, x);
    GraphMLDocumentWriter writer = new GraphMLDocumentWriter();
    writer.setLookup(HierarchySupport.class, new HierarchySupport() {
      public y.base.Node getRoot(GraphMLWriteContext context) {
        return null;
      }
      // Node g has children x and y; any other parent, including the null root, has g as its only
      // child.
      public y.base.NodeList getChildren(GraphMLWriteContext context, y.base.Node parent) {
        y.base.NodeList children = new y.base.NodeList();
        children.add(parent == g ? x : g);
        if (parent == g) {
          children.add(y);
        }
        return children;
      }
      public y.base.EdgeList getSubgraphEdges(GraphMLWriteContext context, Graph subgraph) {
        // A deeper object stack means the writer is inside g's nested graph, which gets the inner
        // edge; the top graph gets the outer one.
        return new y.base.EdgeList(context.getObjectStack().size() > 2 ? inner : outer);
      }
      public y.base.Node getSourceNode(GraphMLWriteContext context, Edge edge) {
        return edge.source();
      }
      public y.base.Node getTargetNode(GraphMLWriteContext context, Edge edge) {
        return edge.target();
      }
      public boolean isLeafNode(GraphMLWriteContext context, y.base.Node node) {
        // Only g is a group, so only g's node element holds a nested graph element.
        return node != g;
      }
      public Graph getSubgraph(GraphMLWriteContext context, y.base.Node node) {
        return graph;
      }
    });

    Element top = element(write(writer, graph).getDocumentElement(), 0);
    assertEquals("node edge", describe(top));
    // The nested graph is the first element child of g's node element.
    Element nested = element(element(top, 0), 0);
    assertEquals("node node edge", describe(nested));
    // each graph element gets its own id, though both show the same graph object
    assertEquals("G0 G1", top.getAttribute("id") + " " + nested.getAttribute("id"));
    // Nodes are numbered in visiting order g, x, y. The outer edge g to x reads n0 n1, and the
    // inner edge x to y reads n1 n2.
    assertEquals("n0 n1", element(top, 1).getAttribute("source") + " " + element(top, 1).getAttribute("target"));
    assertEquals("n1 n2", element(nested, 2).getAttribute("source") + " " + element(nested, 2).getAttribute("target"));
  }
}
