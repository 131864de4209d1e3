/*
 * Layers a write context over a parent. It may push a new current object onto a copy of the
 * parent's object stack and set lookups or serialization properties that hide the parent's. Every
 * query not overridden here goes up the parent chain. serialize hands the item to the
 * RootWriteContext at the top of that chain, passing this context so handlers see its object stack
 * and overrides.
 */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Graph;

/**
 * A write context that may push a current object and override lookups and serialization
 * properties of its parent.
 */
public class ChildWriteContext implements GraphMLWriteContext {
  private GraphMLWriteContext parent;
  private List objectStack;
  private Graph graph;
  private Map lookups = new HashMap();
  private Map properties = new HashMap();

  /**
   * Creates a context with the parent's object stack.
   */
  public ChildWriteContext(GraphMLWriteContext parent) {
    this.parent = parent;
    // The parent's list is used directly, so both contexts share one object stack.
    this.objectStack = parent.getObjectStack();
  }

  /**
   * Creates a context whose current object is the given one; a graph becomes the context's graph.
   */
  public ChildWriteContext(GraphMLWriteContext parent, Object current) {
    this.parent = parent;
    // A new list keeps the parent's stack unchanged; the current object goes to index 0, ahead of
    // the parent's entries.
    this.objectStack = new ArrayList();
    objectStack.add(current);
    objectStack.addAll(parent.getObjectStack());
    if (current instanceof Graph) {
      graph = (Graph) current;
    }
  }

  public void setLookup(Class type, Object impl) {
    lookups.put(type, impl);
  }

  public Object lookup(Class type) {
    // containsKey lets an explicit null here hide the parent's value.
    return lookups.containsKey(type) ? lookups.get(type) : parent.lookup(type);
  }

  public void setSerializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  public Object getSerializationProperty(Object key) {
    // As with lookups, a key set to null here hides the parent's property.
    return properties.containsKey(key) ? properties.get(key) : parent.getSerializationProperty(key);
  }

  public XmlWriter getWriter() {
    return parent.getWriter();
  }

  public Graph getGraph() {
    // Only a pushed Graph is stored here, so other contexts report the nearest graph above them.
    return graph != null ? graph : parent.getGraph();
  }

  public List getObjectStack() {
    return objectStack;
  }

  /**
   * Serializes through the handlers of the root context, which see this context.
   */
  public void serialize(Object item) throws GraphMLWriteException {
    GraphMLWriteContext root = parent;
    // This walks to the first context above that is not a ChildWriteContext.
    while (root instanceof ChildWriteContext) {
      root = ((ChildWriteContext) root).parent;
    }
    if (root instanceof RootWriteContext) {
      ((RootWriteContext) root).serialize(this, item);
    } else {
      parent.serialize(item);
    }
  }
}
