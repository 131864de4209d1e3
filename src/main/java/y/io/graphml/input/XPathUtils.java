/*
 * Holds static DOM helpers for GraphML reading.
 */
package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * Helpers to navigate DOM nodes.
 */
public class XPathUtils {
  private XPathUtils() {
  }

  /**
   * Returns the first child that is an element or text that is not only white space, or null.
   */
  public static Node selectFirstSignificantChild(Node node) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      short type = child.getNodeType();
      // Comments, processing instructions and whitespace-only text are skipped. For <data> holding
      // a line break and a <y:Shape/> element, the element is returned.
      if (type == Node.ELEMENT_NODE
          || ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
              && child.getNodeValue().trim().length() > 0)) {
        return child;
      }
    }
    return null;
  }
}
