/*
 * Keeps the selection as one hash set shared by nodes and edges: setSelected adds or removes the
 * element and isSelected tests membership, so every element is unselected until set true.
 */
package y.view;

import java.util.HashSet;
import java.util.Set;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * A layout graph that also knows which of its nodes and edges are selected.
 */
public class Graph2D extends LayoutGraph {

  private final Set selected = new HashSet();

  public Graph2D() {
  }

  public boolean isSelected(Node v) {
    return selected.contains(v);
  }

  public boolean isSelected(Edge e) {
    return selected.contains(e);
  }

  public void setSelected(Node v, boolean state) {
    select(v, state);
  }

  public void setSelected(Edge e, boolean state) {
    select(e, state);
  }

  private void select(Object element, boolean state) {
    if (state) {
      selected.add(element);
    } else {
      selected.remove(element);
    }
  }
}
