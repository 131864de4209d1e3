/*
 * Every method is an empty hook taking a WriteEvent. They come in before and after pairs for each
 * step: document, graphml element, key definition, data, graph, node, edge and port. Overriding
 * only the pairs of interest is enough, since the rest stay empty.
 */
package y.io.graphml.output;

/**
 * Dispatches the events of a GraphML write. This implementation ignores them; a subclass
 * registered in the lookup under this class receives them in matching pairs.
 */
public class b {
  public void fireWritingDocument(WriteEvent event) {
  }

  public void fireDocumentWritten(WriteEvent event) {
  }

  public void fireWritingGraphML(WriteEvent event) {
  }

  public void fireGraphMLWritten(WriteEvent event) {
  }

  public void fireWritingKeyDefinition(WriteEvent event) {
  }

  public void fireKeyDefinitionWritten(WriteEvent event) {
  }

  public void fireWritingData(WriteEvent event) {
  }

  public void fireDataWritten(WriteEvent event) {
  }

  public void fireWritingGraph(WriteEvent event) {
  }

  public void fireGraphWritten(WriteEvent event) {
  }

  public void fireWritingNode(WriteEvent event) {
  }

  public void fireNodeWritten(WriteEvent event) {
  }

  public void fireWritingEdge(WriteEvent event) {
  }

  public void fireEdgeWritten(WriteEvent event) {
  }

  public void fireWritingPort(WriteEvent event) {
  }

  public void firePortWritten(WriteEvent event) {
  }
}
