package y.layout;

/**
 * A layouter that wraps a core layouter and adds work before or after it.
 */
public interface LayoutStage extends Layouter {

  /** Returns the core layouter, or null if none is set. */
  public Layouter getCoreLayouter();

  /** Sets the core layouter. */
  public void setCoreLayouter(Layouter coreLayouter);
}
