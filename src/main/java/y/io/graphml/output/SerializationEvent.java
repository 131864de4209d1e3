/*
 * Carries one item and its context to each handler in turn. The handled flag starts false, and the
 * first handler that sets it ends the search in RootWriteContext.serialize.
 */
package y.io.graphml.output;

/**
 * Asks a SerializationHandler to write an item.
 */
public class SerializationEvent {
  private GraphMLWriteContext context;
  private Object item;
  private boolean handled;

  public SerializationEvent(GraphMLWriteContext context, Object item) {
    this.context = context;
    this.item = item;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public XmlWriter getWriter() {
    return context.getWriter();
  }

  public Object getItem() {
    return item;
  }

  public boolean isHandled() {
    return handled;
  }

  public void setHandled(boolean handled) {
    this.handled = handled;
  }
}
