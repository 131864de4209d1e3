/*
 * Runs a configurable layout: start stores the graph and then calls the subclass's mainrun, so
 * getGraph2D returns null until the first start. Options are built lazily by the first
 * getOptionHandler and kept; while createOptionHandler returns null, each call asks again.
 * launchLayouter applies a layouter to the stored graph synchronously.
 */
package y.module;

import y.layout.Layouter;
import y.option.OptionHandler;
import y.view.Graph2D;

/**
 * A layout run with options: a subclass creates its options in {@link #createOptionHandler()}
 * and lays out the graph in {@link #mainrun()}. A host calls {@link #start(Graph2D)}.
 */
public abstract class LayoutModule {

  private final String name;
  private final String author;
  private final String description;
  private OptionHandler optionHandler;
  private Graph2D graph;

  protected LayoutModule(String name, String author, String description) {
    this.name = name;
    this.author = author;
    this.description = description;
  }

  public String getModuleName() {
    return name;
  }

  /**
   * Returns the options, created by {@link #createOptionHandler()} on the first call.
   */
  public OptionHandler getOptionHandler() {
    if (optionHandler == null) {
      optionHandler = createOptionHandler();
    }
    return optionHandler;
  }

  /**
   * Creates the options; none by default.
   */
  protected OptionHandler createOptionHandler() {
    return null;
  }

  /**
   * Lays out the graph of {@link #getGraph2D()} with the current options.
   */
  protected abstract void mainrun();

  public Graph2D getGraph2D() {
    return graph;
  }

  /**
   * Runs the layouter on the graph and returns when it is done. The flag is not used.
   */
  protected void launchLayouter(Layouter layouter, boolean buffered) {
    layouter.doLayout(graph);
  }

  /**
   * Lays out the given graph with the current options.
   */
  public void start(Graph2D graph) {
    // Must come before mainrun, which reaches the graph through getGraph2D or launchLayouter; a
    // second start replaces the graph for later calls.
    this.graph = graph;
    mainrun();
  }
}
