package y.io.graphml.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;
import y.util.Comparators;

/**
 * Writes GraphML structure.
 * Each XML element is written in the GraphML namespace
 * "http://graphml.graphdrawing.org/xmlns".
 * Each handler can have its own key scope.
 */
class GraphMLWriter {
  private ScopedHandlers handlersByScope;
  private ScopedHandlers sortedHandlers;

  private GraphElementIdProvider idProvider;
  private b events;

  /**
   * Creates a new GraphMLWriter.
   * @param h the output handlers by key scope
   */
  public GraphMLWriter(Map h) {
    handlersByScope = new ScopedHandlers();
    // Every KeyScope value must map to a non-null collection in h; a missing scope fails here with
    // a NullPointerException. Key ids stay null until writeKeyDefinitions assigns them.
    for (KeyScope scope : (Collection<KeyScope>) KeyScope.getValues()) {
      Collection handlers = (Collection)h.get(scope);
      for (Iterator handlerIter = handlers.iterator();
           handlerIter.hasNext();) {
        OutputHandler oh = (OutputHandler)handlerIter.next();
        handlersByScope.addHandler(scope, new HandlerEntry(oh, null));
      }
    }
    sortedHandlers = sortByPrecedence(handlersByScope);
  }

  /**
   * Sorts the output handlers that have been registered for each of the supported scopes
   * by their precedence.
   */
  private ScopedHandlers sortByPrecedence(ScopedHandlers sh) {
    // Entries are shared, not copied: each ALL entry is also appended to every other scope's list,
    // so the key id assigned to it later applies wherever it appears.
    ScopedHandlers result = new ScopedHandlers();

    //add all handlers with KeyScope.ALL for all the other scopes
    Collection allHandlers = sh.getHandlers(KeyScope.ALL);

    for (KeyScope scope : (Collection<KeyScope>) KeyScope.getValues()) {
      Collection handlers = sh.getHandlers(scope);
      ArrayList sortMe = new ArrayList(handlers);

      // ALL is not appended to itself, so the ALL list holds only its own entries once.
      if (scope != KeyScope.ALL) {
        sortMe.addAll(allHandlers);
      }

      Comparators.sort(sortMe,
        new Comparator() {
          @Override
          public int compare(Object o1, Object o2) {
            HandlerEntry e1 = (HandlerEntry)o1;
            HandlerEntry e2 = (HandlerEntry)o2;
            OutputHandler h1 = e1.getHandler();
            OutputHandler h2 = e2.getHandler();
            return h1.getPrecedence().compareTo(h2.getPrecedence());
          }
        });

      for (Iterator handlerIter = sortMe.iterator(); handlerIter.hasNext();) {
        result.addHandler(scope, (HandlerEntry) handlerIter.next());
      }
    }

    return result;

  }

  /**
   * Writes the output for the specified GraphML context.
   */
  void write(GraphMLWriteContext context)
      throws GraphMLWriteException {

    GraphElementIdProvider ip = (GraphElementIdProvider)
        context.lookup(GraphElementIdProvider.class);
    if (ip == null) {
      idProvider = new DefaultGraphElementIdProvider();
      ChildWriteContext newCtx = new ChildWriteContext(context);
      // The default provider is registered in a child context so that nested writes and handlers
      // looking it up find the same instance.
      newCtx.setLookup(GraphElementIdProvider.class, idProvider);
      context = newCtx;
    } else {
      idProvider = ip;
    }
    b dispatcher = (b)context.lookup(b.class);
    // Falls back to a new instance so that the event calls below never meet a null field.
    events = dispatcher != null ? dispatcher : new b();
    writeDocument(context);
  }

  /**
   * Writes the XML document for the specified context.
   */
  private void writeDocument(GraphMLWriteContext context)  throws GraphMLWriteException {

    XmlWriter xml = context.getWriter();
    xml.writeStartDocument();
    events.fireWritingDocument(new WriteEvent(this, context, null));
    writeGraphMLRoot(context);
    events.fireDocumentWritten(new WriteEvent(this, context, null));
    xml.writeEndDocument();
  }

  /**
   * Writes the root element for the specified GraphML context.
   */
  private void writeGraphMLRoot(GraphMLWriteContext context)
      throws GraphMLWriteException {

    String prefix = (String)context.getSerializationProperty("GraphMLRootPrefix");
    if (prefix != null) {
      context.getWriter().
          writeStartElement(prefix, "graphml", "http://graphml.graphdrawing.org/xmlns");
    } else {
      context.getWriter().writeStartElement("graphml", "http://graphml.graphdrawing.org/xmlns");
    }
    events.fireWritingGraphML(new WriteEvent(this, context, null));

    // write header comment
    String headerComment = (String)context.getSerializationProperty("HeaderComment");
    if (headerComment != null && headerComment.length() > 0) {
      context.getWriter().writeComment(headerComment);
    }

    // write key declarations for all output handlers
    writeKeyDefinitions(context);

    // write data elements for all GraphML scoped output handlers
    boolean graphWritten = false;
    // Key definitions are written first because they assign the key ids read here. The list is
    // sorted ascending by precedence: handlers up to DEFAULT are written before the graph element,
    // the rest after it, and the graph itself is written exactly once.
    Iterator handlerIter = sortedHandlers.getHandlers(KeyScope.GRAPHML).iterator();
    while (handlerIter.hasNext()) {
      HandlerEntry entry = (HandlerEntry)handlerIter.next();

      // if we've got a regular handler we output the graph before
      if (!graphWritten &&
          entry.getHandler().getPrecedence().compareTo(WritePrecedence.DEFAULT) > 0) {
        ChildWriteContext ctx = new ChildWriteContext(context, context.getGraph());
        ctx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
                                     KeyScope.GRAPH);
        writeGraph(ctx, ctx.getGraph());
        graphWritten = true;
      }
      writeData(context, entry.getKeyId(), entry.getHandler());
    }

    // if we didn't write the graph yet we do it now
    if (!graphWritten) {
      // Reached when there are no GRAPHML handlers or all of them have precedence at or below
      // DEFAULT.
      ChildWriteContext ctx = new ChildWriteContext(context, context.getGraph());
      ctx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
                                   KeyScope.GRAPH);
      writeGraph(ctx, ctx.getGraph());
    }

    events.fireGraphMLWritten(new WriteEvent(this, context, null));
    // write graphml end tag
    context.getWriter().writeEndElement();
  }

  /**
   * Writes the data element for the specified handler.
   */
  private void writeData(GraphMLWriteContext context,
                         String keyId, OutputHandler handler)
      throws GraphMLWriteException {
    // A handler that reports a default value produces no data element at all, not even an empty
    // one.
    if (!handler.isDefaultValue(context)) {
      context.getWriter().writeStartElement("data", "http://graphml.graphdrawing.org/xmlns");
      context.getWriter().writeAttribute("key", keyId);
      // write optional attributes from the handler
      for (GraphMLXmlAttribute attr : (Collection<GraphMLXmlAttribute>) handler.getDataTagAttributes()) {
        // filter out invalid namespaces / attribute names
        if (((attr.getNamespace() == null) ||
             (attr.getNamespace().equals("http://graphml.graphdrawing.org/xmlns"))) &&
            ("id".equals(attr.getLocalName()) ||
             "for".equals(attr.getLocalName()))) {
          // id and for, with no namespace or in the GraphML namespace, are dropped; the key
          // attribute above comes from the resolved key id and is not taken from the handler.
          continue;
        }
        context.getWriter().writeAttribute(attr);
      }
      events.fireWritingData(new WriteEvent(this, context, handler));
      handler.writeValue(context);
      events.fireDataWritten(new WriteEvent(this, context, handler));

      context.getWriter().writeEndElement();
    }
  }

  /**
   * Writes key declarations for all registered handlers.
   */
  private void writeKeyDefinitions(GraphMLWriteContext context)
      throws GraphMLWriteException {
    // write key declarations for all handlers
    int currentId = 0;
    HashSet ids = new HashSet();
    for (KeyScope scope : (Collection<KeyScope>) KeyScope.getValues()) {
      // Uses the unsorted registrations, so each handler gets exactly one key and ALL handlers are
      // declared once, under scope ALL, rather than once per scope.
      for (Iterator handlerIter = handlersByScope.getHandlers(scope).iterator();
           handlerIter.hasNext() ; ) {
        HandlerEntry entry = (HandlerEntry)handlerIter.next();
        OutputHandler handler = entry.getHandler();
        // Generated ids count up across all scopes: three handlers without their own id get d0,
        // d1, d2.
        String keyId = "d" + currentId;
        for (Iterator attrIter = handler.getKeyDefinitionAttributes().iterator();
             attrIter.hasNext();) {
          // check if the handler has set its own key id value
          GraphMLXmlAttribute attr = (GraphMLXmlAttribute)attrIter.next();
          if ((attr.getNamespace() == null ||
               attr.getNamespace().equals("http://graphml.graphdrawing.org/xmlns")) &&
              "id".equals(attr.getLocalName())) {
            keyId = attr.getValue();
            break;
          }
        }
        // if the generated id is already taken we just create another one
        while (ids.contains(keyId)) {
          currentId++;
          keyId = "d" + currentId;
        }
        ids.add(keyId);
        entry.setKeyId(keyId);
        writeKeyDefinition(context, handler, keyId, scope);
        // The counter advances even when the handler supplied its own id, so generated numbers can
        // have gaps.
        currentId++;
      }
    }
  }

  /**
   * Writes the key declaration for the specified output handler and key id.
   */
  private void writeKeyDefinition(GraphMLWriteContext context, OutputHandler handler,
                                  String keyId, KeyScope scope)
      throws GraphMLWriteException {
    // write key declaration for specified handler
    context.getWriter().
        writeStartElement("key", "http://graphml.graphdrawing.org/xmlns");
    boolean forWritten = false;
    for (Iterator attrIter = handler.getKeyDefinitionAttributes().iterator();
         attrIter.hasNext();) {

      GraphMLXmlAttribute attr = (GraphMLXmlAttribute)attrIter.next();
      // filter out the id attribute and note a given for attribute
      if (attr.getNamespace() == null ||
          attr.getNamespace().equals("http://graphml.graphdrawing.org/xmlns")) {
        if ("id".equals(attr.getLocalName())) {
          // The handler's id is skipped because the resolved key id, which may differ, is written
          // below.
          continue;
        }
        if ("for".equals(attr.getLocalName())) {
          forWritten = true;
        }
      }
      context.getWriter().writeAttribute(attr);
    }
    // write generated keyId
    context.getWriter().writeAttribute("id", keyId);
    // if no for attribute was provided we write it.
    if (!forWritten && scope != KeyScope.GRAPHML) {
      // A fixed locale keeps the lowercased scope name independent of the default locale, whose
      // case rules can change letters such as i. GRAPHML-scoped keys get no for attribute unless
      // the handler supplies one.
      context.getWriter().writeAttribute("for",
                                         scope.toString().toLowerCase(Locale.US));
    }
    events.fireWritingKeyDefinition(new WriteEvent(this, context, handler));
    handler.writeKeyDefinitionContent(context);
    events.fireKeyDefinitionWritten(new WriteEvent(this, context, handler));

    // key tag end tag
    context.getWriter().writeEndElement();
  }

  /**
   * Writes the graph of the specified GraphML context.
   */
  private void writeGraph(GraphMLWriteContext context, Graph graph)
      throws GraphMLWriteException {

    context.getWriter().
        writeStartElement("graph",
                          "http://graphml.graphdrawing.org/xmlns");

    // The id attribute is omitted when the provider returns null.
    String graphId = getIdProvider().getGraphId(graph, context);
    if (graphId != null) {
      context.getWriter().
          writeAttribute("id", graphId);
    }
    // Every graph is declared directed; edges carry no directed attribute of their own.
    context.getWriter().
        writeAttribute("edgedefault",
                       "directed");

    WriteEvent we = new WriteEvent(this, context, graph);
    events.fireWritingGraph(we);

    // if we've got a regular handler we output the nodes and edges before
    boolean nodesAndEdgesWritten = false;
    Iterator handlerIter = sortedHandlers.getHandlers(KeyScope.GRAPH).iterator();
    while (handlerIter.hasNext()) {
      HandlerEntry entry = (HandlerEntry)handlerIter.next();
      // Same ordering rule as at the document level: nodes and edges come before the first handler
      // with precedence above DEFAULT, or after all handlers if there is none.
      if (!nodesAndEdgesWritten &&
         entry.getHandler().getPrecedence().compareTo(WritePrecedence.DEFAULT) > 0) {
        writeNodesAndEdges(context);
        nodesAndEdgesWritten = true;
      }
      writeData(context, entry.getKeyId(), entry.getHandler());
    }

    // if we didn't write the nodes and edges yet we do it now
    if (!nodesAndEdgesWritten) {
      writeNodesAndEdges(context);
    }

    we = new WriteEvent(this, context, graph);
    events.fireGraphWritten(we);

    context.getWriter().writeEndElement();
  }

  private void writeNodesAndEdges(GraphMLWriteContext context) throws GraphMLWriteException {
    NodeList rootNodes;
    EdgeList hierarchyEdges;
    HierarchySupport hs = (HierarchySupport)context.
        lookup(HierarchySupport.class);
    if (hs != null) {
      Node parent = null;
      // An object stack deeper than two means this graph is nested; the stack's second element is
      // taken as the owning node and its children are written. Otherwise the hierarchy's root
      // children are used.
      if (context.getObjectStack().size() > 2) {
        // the second element on the object stack is the owning node
        Iterator stackIterator = context.getObjectStack().iterator();
        stackIterator.next();
        parent = (Node) stackIterator.next();
      } else {
        parent = hs.getRoot(context);
      }
      rootNodes = hs.getChildren(context, parent);
      // Edges come from the hierarchy for this graph, independent of which node list was chosen
      // above.
      hierarchyEdges = hs.getSubgraphEdges(context, context.getGraph());
    } else {
      // Without hierarchy support every node and edge of the graph is written at this level.
      rootNodes = new NodeList(context.getGraph().nodes());
      hierarchyEdges = new EdgeList(context.getGraph().edges());
    }
    // write all nodes
    for (Iterator nodeIter = rootNodes.iterator(); nodeIter.hasNext();) {
      Node node = (Node)nodeIter.next();

      ChildWriteContext ctx = new ChildWriteContext(context, node);
      ctx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
                                   KeyScope.NODE);

      writeNode(ctx, node);
    }

    // write all edges
    for ( EdgeCursor ec = hierarchyEdges.edges(); ec.ok() ; ec.next() ) {
      Edge edge = ec.edge();
      ChildWriteContext ctx = new ChildWriteContext(context, edge);
      ctx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
                                   KeyScope.EDGE);
      writeEdge(ctx, edge);
    }

  }

  /**
   * Writes the specified edge.
   * @param context current GraphML context
   * @param edge current edge
   */
  private void writeEdge(GraphMLWriteContext context, Edge edge)
      throws GraphMLWriteException {

    Node srcNode;
    Node tgtNode;

    HierarchySupport hs = (HierarchySupport)context.
        lookup(HierarchySupport.class);
    if (hs != null) {
      srcNode = hs.getSourceNode(context, edge);
      tgtNode = hs.getTargetNode(context, edge);
    } else {
      srcNode = edge.source();
      tgtNode = edge.target();
    }

    // Such edges are skipped entirely: no element and no events.
    if (srcNode == null || tgtNode == null) {
      // edges without both end nodes are not written
      return;
    }

    String srcId = getIdProvider().getNodeId(srcNode, context);
    String tgtId = getIdProvider().getNodeId(tgtNode, context);

    context.getWriter().
        writeStartElement("edge", "http://graphml.graphdrawing.org/xmlns");
    String edgeId = getIdProvider().getEdgeId(edge, context);
    if (edgeId != null) {
      context.getWriter().
          writeAttribute("id", edgeId);
    }
    context.getWriter().
        writeAttribute("source", srcId);
    context.getWriter().
        writeAttribute("target", tgtId);

    PortProvider pp = (PortProvider)context.lookup(PortProvider.class);
    if (pp != null) {
      Port sp = pp.getSourcePort(edge, context);
      Port tp = pp.getTargetPort(edge, context);

      // Each port attribute is written only when the provider returns a port for that end.
      if (sp != null) {
        String portId = getIdProvider().getPortId(sp, edge.source(), context);
        context.getWriter().writeAttribute("sourceport", portId);
      }

      if (tp != null) {
        String portId = getIdProvider().getPortId(tp, edge.target(), context);
        context.getWriter().writeAttribute("targetport", portId);
      }
    }

    WriteEvent we = new WriteEvent(this, context, edge);
    events.fireWritingEdge(we);

    Iterator handlerIter = sortedHandlers.getHandlers(KeyScope.EDGE).iterator();

    while (handlerIter.hasNext()) {
      HandlerEntry entry = (HandlerEntry)handlerIter.next();
      writeData(context, entry.getKeyId(), entry.getHandler());
    }

    we = new WriteEvent(this, context, edge);
    events.fireEdgeWritten(we);

    context.getWriter().writeEndElement();

  }

  /**
   * Writes the specified node.
   * @param context current GraphML context
   * @param node current node
   */
  private void writeNode(GraphMLWriteContext context, Node node)
      throws GraphMLWriteException {

    String nodeId = getIdProvider().getNodeId(node, context);

    context.getWriter().
        writeStartElement("node",
                          "http://graphml.graphdrawing.org/xmlns");
    context.getWriter().
        writeAttribute("id", nodeId);

    WriteEvent we = new WriteEvent(this, context, node);
    events.fireWritingNode(we);

    // if we've got a regular handler we output the subtructure before
    boolean nodeSubstructureWritten = false;
    Iterator handlerIter = sortedHandlers.getHandlers(KeyScope.NODE).iterator();
    while (handlerIter.hasNext()) {
      HandlerEntry entry = (HandlerEntry)handlerIter.next();
      // The nested graph and ports go before the first handler with precedence above DEFAULT, so
      // lower-precedence data precedes them.
      if (!nodeSubstructureWritten &&
         entry.getHandler().getPrecedence().compareTo(WritePrecedence.DEFAULT) > 0) {
        writeNodeSubstructure(context, node);
        nodeSubstructureWritten = true;
      }
      writeData(context, entry.getKeyId(), entry.getHandler());
    }

    // if we didn't write the nodeSubstructure yet we do it now
    if (!nodeSubstructureWritten) {
      writeNodeSubstructure(context, node);
    }

    we = new WriteEvent(this, context, node);
    events.fireNodeWritten(we);

    context.getWriter().writeEndElement();
  }

  /**
   * Writes nested graphs and ports for the specified context and node.
   */
  private void writeNodeSubstructure(GraphMLWriteContext context, Node node)
      throws GraphMLWriteException {

    // write subgraph for node in hierarchy case
    HierarchySupport hs = (HierarchySupport)context.
        lookup(HierarchySupport.class);
    // A nested graph is written only with hierarchy support and only for non-leaf nodes; it is
    // written in GRAPH scope through writeGraph, so nesting recurses.
    if (hs != null && !hs.isLeafNode(context, node)) {
      ChildWriteContext ctx = new ChildWriteContext(context, hs.getSubgraph(context, node));
      ctx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
                                   KeyScope.GRAPH);
      writeGraph(ctx, ctx.getGraph());
    }

    // write ports for current node
    PortProvider pp = (PortProvider)context.lookup(PortProvider.class);
    if (pp != null) {
      Collection ports = pp.getPorts(node, context);
      // A null collection is treated as a node without ports.
      if (ports != null) {
        Iterator portIter = ports.iterator();
        while (portIter.hasNext()) {
          Port port = (Port)portIter.next();
          ChildWriteContext ctx = new ChildWriteContext(context, port);
          ctx.setSerializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
                                       KeyScope.PORT);
          writePort(ctx, node, port);
        }
      }
    }
  }

  /**
   * Writes the specifed port for the specifed node.
   */
  private void writePort(GraphMLWriteContext context, Node node, Port port)
      throws GraphMLWriteException {

    String portId = getIdProvider().getPortId(port, node, context);

    context.getWriter().
        writeStartElement("port",
                          "http://graphml.graphdrawing.org/xmlns");

    // The port id is written as the name attribute, the identifier that sourceport and targetport
    // on edges refer to.
    context.getWriter().
        writeAttribute("name", portId);

    WriteEvent we = new WriteEvent(this, context, port);
    events.fireWritingPort(we);

    Iterator handlerIter = sortedHandlers.getHandlers(KeyScope.PORT).iterator();
    while (handlerIter.hasNext()) {
      HandlerEntry entry = (HandlerEntry) handlerIter.next();
      writeData(context, entry.getKeyId(), entry.getHandler());
    }

    we = new WriteEvent(this, context, port);
    events.firePortWritten(we);
    context.getWriter().writeEndElement();
  }

  private GraphElementIdProvider getIdProvider() {
    return idProvider;
  }

  static class ScopedHandlers {
    private HashMap handlerMap;

    public ScopedHandlers() {
      handlerMap = new HashMap();
      for (KeyScope k : (Collection<KeyScope>) KeyScope.getValues()) {
        // Every scope starts with an empty list, so getHandlers returns non-null for any KeyScope
        // value.
        handlerMap.put(k, new LinkedList());
      }
    }
    public Collection getHandlers(KeyScope scope) {
      return (Collection)handlerMap.get(scope);
    }
    public void addHandler(KeyScope scope, HandlerEntry handler) {
      getHandlers(scope).add(handler);
    }
    public Map getHandlerMap() {
      return handlerMap;
    }
  }

  /**
   * Pairs a handler with its key id. The id is mutable because it is only known after key
   * definitions are written, and one entry may be listed under several scopes.
   */
  private static class HandlerEntry {
    private OutputHandler handler;
    private String keyId;

    public HandlerEntry(OutputHandler handler, String keyId) {
      this.handler = handler;
      this.keyId = keyId;
    }

    public OutputHandler getHandler() {
      return handler;
    }

    public String getKeyId() {
      return keyId;
    }

    public void setKeyId(String keyId) {
      this.keyId = keyId;
    }
  }
}
