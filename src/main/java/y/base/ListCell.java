/*
 * Holds one element and its pred and succ links, which YList sets directly; cursors and iterators
 * move by following these links.
 */
package y.base;

/**
 * A cell of a {@link YList}. It holds one element and links to its neighbours.
 */
public class ListCell {
  Object info;
  ListCell pred;
  ListCell succ;

  ListCell(Object info) {
    this.info = info;
  }

  /** The element held by this cell. */
  public Object getInfo() {
    return info;
  }

  /** The next cell, or null at the end of the list. */
  public ListCell succ() {
    return succ;
  }

  /** The previous cell, or null at the start of the list. */
  public ListCell pred() {
    return pred;
  }
}
