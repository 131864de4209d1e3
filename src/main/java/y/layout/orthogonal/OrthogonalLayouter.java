package y.layout.orthogonal;

/**
 * Holds the data provider key of the orthogonal layout algorithms in this package.
 */
public class OrthogonalLayouter {

  /**
   * The <code>DataProvider</code> key that is used to access an {@link
   * EdgeLayoutDescriptor} for an edge.
   */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.orthogonal.OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";
}
