/*
 * Implements a doubly linked list of ListCell objects with first and last pointers and a size
 * count. It exposes the cells so callers can insert before or remove a given cell in constant
 * time. The java.util list operations come from AbstractSequentialList on top of the CellIterator
 * returned by listIterator. insertBefore and removeCell change single links, while sort and splice
 * relink whole chains. removeCell leaves the removed cell's own links intact, so a CellCursor on
 * that cell can still move on to its former neighbours.
 */
package y.base;

import java.util.AbstractSequentialList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list that also gives access to its cells.
 */
public class YList extends AbstractSequentialList {
  private ListCell first;
  private ListCell last;
  private int size;

  public YList() {
  }

  /** A list of the elements of c, in iteration order. */
  public YList(Collection c) {
    addAll(c);
  }

  public int size() {
    return size;
  }

  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  public ListCell addFirst(Object o) {
    return insertBefore(o, first);
  }

  public ListCell addLast(Object o) {
    return insertBefore(o, null);
  }

  /** Inserts o before the given cell (at the end for null) and returns the new cell. */
  public ListCell insertBefore(Object o, ListCell succ) {
    ListCell c = new ListCell(o);
    // A null succ means append, so the predecessor is the current last cell; in an empty list both
    // are null and the new cell becomes first and last.
    ListCell pred = succ == null ? last : succ.pred;
    c.pred = pred;
    c.succ = succ;
    if (pred == null)
      first = c;
    else
      pred.succ = c;
    if (succ == null)
      last = c;
    else
      succ.pred = c;
    size++;
    return c;
  }

  /** Unlinks the cell from this list and returns its element. */
  public Object removeCell(ListCell c) {
    if (c.pred == null)
      first = c.succ;
    else
      c.pred.succ = c.succ;
    if (c.succ == null)
      last = c.pred;
    else
      c.succ.pred = c.pred;
    size--;
    return c.info;
  }

  public ListCell firstCell() {
    return first;
  }

  public ListCell lastCell() {
    return last;
  }

  /** The first element. */
  public Object first() {
    // The list must not be empty; with first null this access throws a NullPointerException.
    return first.info;
  }

  /** Removes and returns the first element. */
  public Object pop() {
    return removeCell(first);
  }

  public void clear() {
    // Only the ends and the size are reset; the cells stay linked to each other.
    first = last = null;
    size = 0;
  }

  public YCursor cursor() {
    return new CellCursor(this);
  }

  /** Reverses the order of the elements in place. */
  public void reverse() {
    // After a cell's links are swapped, pred holds its old successor, so stepping to pred walks
    // forward through the original order. For 1,2,3 the cells are flipped in that order, then
    // first becomes 3 and last becomes 1.
    for (ListCell c = first; c != null; c = c.pred) {
      ListCell t = c.succ;
      c.succ = c.pred;
      c.pred = t;
    }
    ListCell t = first;
    first = last;
    last = t;
  }

  /** Sorts the elements by their natural order; equal elements keep their order. */
  public void sort() {
    sort(null);
  }

  /**
   * Sorts the elements; equal elements keep their order. The cells keep their elements and are
   * relinked. A null comparator means natural order.
   */
  public void sort(final Comparator comp) {
    // The cells are sorted rather than the elements, so each element keeps its cell and ListCells
    // held by callers stay valid; Arrays.sort on objects is stable.
    ListCell[] cells = new ListCell[size];
    int i = 0;
    for (ListCell c = first; c != null; c = c.succ)
      cells[i++] = c;
    Arrays.sort(cells, new Comparator() {
      public int compare(Object a, Object b) {
        Object x = ((ListCell) a).info, y = ((ListCell) b).info;
        // Without a comparator the elements must be Comparable, or the cast throws a
        // ClassCastException.
        return comp == null ? ((Comparable) x).compareTo(y) : comp.compare(x, y);
      }
    });
    // Relinks the sorted cells into a new chain; size does not change.
    first = last = null;
    for (i = 0; i < cells.length; i++) {
      ListCell c = cells[i];
      c.pred = last;
      c.succ = null;
      if (last == null)
        first = c;
      else
        last.succ = c;
      last = c;
    }
  }

  /** Moves all elements of other to the end of this list; other ends up empty. */
  public void splice(YList other) {
    // Splicing an empty list changes nothing. Otherwise other's chain is linked after last in
    // constant time, and clear then resets other while its cells stay in this list.
    if (other.first == null)
      return;
    if (first == null)
      first = other.first;
    else {
      last.succ = other.first;
      other.first.pred = last;
    }
    last = other.last;
    size += other.size;
    other.clear();
  }

  public ListIterator listIterator(int index) {
    return new CellIterator(index);
  }

  class CellIterator implements ListIterator {
    ListCell next;
    ListCell lastReturned;
    int nextIndex;

    CellIterator(int index) {
      // Walks index cells from the front, so creating an iterator costs time in proportion to
      // index; index equal to size leaves next null.
      next = first;
      for (nextIndex = 0; nextIndex < index; nextIndex++)
        next = next.succ;
    }

    public boolean hasNext() {
      // The bounds rest on nextIndex and size, not on next, because next is null both at the end
      // and in an empty list.
      return nextIndex < size;
    }

    public Object next() {
      if (!hasNext())
        throw new NoSuchElementException();
      lastReturned = next;
      next = next.succ;
      nextIndex++;
      return lastReturned.info;
    }

    public boolean hasPrevious() {
      return nextIndex > 0;
    }

    public Object previous() {
      if (!hasPrevious())
        throw new NoSuchElementException();
      // At the end next is null, so stepping back starts from last.
      next = next == null ? last : next.pred;
      lastReturned = next;
      nextIndex--;
      return lastReturned.info;
    }

    public int nextIndex() {
      return nextIndex;
    }

    public int previousIndex() {
      return nextIndex - 1;
    }

    public void remove() {
      if (lastReturned == null)
        throw new IllegalStateException();
      // After previous, lastReturned equals next, so next moves past the removed cell and the
      // index stays. After next, the removed cell lies before the cursor and nextIndex drops by
      // one.
      if (lastReturned == next)
        next = lastReturned.succ;
      else
        nextIndex--;
      removeCell(lastReturned);
      lastReturned = null;
    }

    public void set(Object o) {
      if (lastReturned == null)
        throw new IllegalStateException();
      lastReturned.info = o;
    }

    public void add(Object o) {
      // Inserts at the cursor and counts the new element as passed, so a following next returns
      // the element that was next before.
      insertBefore(o, next);
      nextIndex++;
      lastReturned = null;
    }
  }
}
