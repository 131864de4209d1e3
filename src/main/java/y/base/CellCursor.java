/*
 * Walks a YList by following cell links rather than indices, starting at the list's first cell at
 * construction.
 */
package y.base;

/**
 * A cursor over the cells of a list. A cell removed while it is current still leads on to its
 * former successor.
 */
class CellCursor implements NodeCursor, EdgeCursor {
  private YList list;
  private ListCell cell;

  CellCursor(YList list) {
    this.list = list;
    cell = list.firstCell();
  }

  public boolean ok() {
    return cell != null;
  }

  public void next() {
    // Once off the list the cursor stays there, because next and prev do nothing on a null cell;
    // only toLast brings it back.
    if (cell != null)
      cell = cell.succ;
  }

  public void prev() {
    if (cell != null)
      cell = cell.pred;
  }

  public void toLast() {
    cell = list.lastCell();
  }

  public Object current() {
    return cell == null ? null : cell.info;
  }

  public Node node() {
    return (Node) current();
  }

  public Edge edge() {
    return (Edge) current();
  }
}
