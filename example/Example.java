/*
 * Creates three nodes and five edges, three of which join a and b: one runs from b back to a, and
 * one is given a bend at (100,80). It then routes all edges straight and runs the parallel edge
 * module on the graph. The result is written as GraphML to standard output by a document writer
 * with an extra edge-scoped output handler. That handler declares a key named "path". For each
 * edge it writes a Path element in its own namespace, whose points attribute lists the edge's path
 * points.
 */
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.io.graphml.KeyScope;
import y.io.graphml.output.GraphMLDocumentWriter;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.WritePrecedence;
import y.layout.router.StraightLineEdgeRouter;
import y.module.ParallelEdgeLayoutModule;
import y.view.Graph2D;

/**
 * Builds a graph with parallel edges, routes its edges straight, lets the parallel edge module
 * spread the parallel ones and writes the result as GraphML, with each edge's path, to standard
 * output.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    final Graph2D graph = new Graph2D();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node c = graph.createNode();
    graph.setLocation(b, 200, 0);
    graph.setLocation(c, 100, 150);
    Edge detour = graph.createEdge(a, b);
    YList bends = new YList();
    bends.add(new YPoint(100, 80));
    graph.setPoints(detour, bends);
    graph.createEdge(a, b);
    graph.createEdge(b, a);
    graph.createEdge(a, c);
    graph.createEdge(c, b);

    // Routing runs before the module, so the module acts on the routed paths.
    new StraightLineEdgeRouter().doLayout(graph);
    new ParallelEdgeLayoutModule().start(graph);

    GraphMLDocumentWriter writer = new GraphMLDocumentWriter();
    writer.addOutputHandler(new OutputHandler() {
      public WritePrecedence getPrecedence() {
        return WritePrecedence.DEFAULT;
      }

      public Collection getKeyDefinitionAttributes() {
        // Declares the key with an attr.name of "path" and no namespace for that attribute.
        return Collections.singletonList(new GraphMLXmlAttribute("attr.name", null, "path"));
      }

      public void writeKeyDefinitionContent(GraphMLWriteContext context) {
      }

      public Collection getDataTagAttributes() {
        return Collections.EMPTY_LIST;
      }

      public boolean isDefaultValue(GraphMLWriteContext context) {
        return false;
      }

      public void writeValue(GraphMLWriteContext context) {
        // Takes the first entry of the write context's object stack as the edge being written.
        Edge e = (Edge) context.getObjectStack().get(0);
        StringBuffer points = new StringBuffer();
        for (Iterator it = graph.getPathList(e).iterator(); it.hasNext();) {
          YPoint p = (YPoint) it.next();
          // Joins the points as x,y pairs separated by single spaces, and the length test keeps a
          // space off the front; two points (ax,ay) and (bx,by) become "ax,ay bx,by".
          points.append(points.length() == 0 ? "" : " ").append(p.x).append(',').append(p.y);
        }
        context.getWriter().writeStartElement("Path", "urn:example:path")
            .writeAttribute("points", points.toString()).writeEndElement();
      }
    }, KeyScope.EDGE);
    writer.write(graph, System.out);
    // Ends the output with a line break after the document.
    System.out.println();
  }
}
