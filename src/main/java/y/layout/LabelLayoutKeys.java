package y.layout;

/**
 * Data provider keys under which {@link LabelLayoutTranslator} hands the labels of a graph to a
 * core layouter. The values are arrays of {@link LabelLayoutData}, one entry per label.
 */
public interface LabelLayoutKeys {

  /** Edge to <code>LabelLayoutData[]</code>; the bounds are absolute. */
  public static final Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";

  /** Node to <code>LabelLayoutData[]</code>; the bounds are relative to the node's centre. */
  public static final Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
}
