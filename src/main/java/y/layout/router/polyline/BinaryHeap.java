/*
 * Keeps cells in an array-based binary min-heap, ordered by the comparator applied to their keys.
 * Each cell stores its current array index, which is updated on every move, so a caller holding a
 * cell can remove it or change its key without searching. Insertion sifts up, while removal and
 * key changes sift up and then down. A removed cell gets index -1.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A binary min-heap of cells that carry a key and a data object. The order of the keys is given by
 * a comparator.
 */
class BinaryHeap
{
  private Cell[] cells;
  private int size;
  private final Comparator comparator;

  /**
   * A heap entry; <code>c</code> is the key, <code>d</code> the data.
   */
  static class Cell
  {
    Object c;
    Object d;
    int index;

    Cell(Object key, Object data)
    {
      this.c = key;
      this.d = data;
    }
  }

  BinaryHeap(int initialCapacity, Comparator keyComparator)
  {
    // Reserves at least one slot, so the doubling in b(Object, Object) never yields a zero-length
    // array.
    this.cells = new Cell[Math.max(1, initialCapacity)];
    this.comparator = keyComparator;
  }

  /**
   * Inserts a new cell and returns it.
   */
  Cell b(Object key, Object data)
  {
    if (size == cells.length) {
      Cell[] n = new Cell[2 * size];
      System.arraycopy(cells, 0, n, 0, size);
      cells = n;
    }
    Cell c = new Cell(key, data);
    c.index = size;
    cells[size++] = c;
    up(c.index);
    return c;
  }

  /**
   * Returns the cell with the smallest key without removing it.
   */
  Cell e()
  {
    return size > 0 ? cells[0] : null;
  }

  /**
   * Removes the given cell.
   */
  void b(Cell c)
  {
    int i = c.index;
    size--;
    // The last cell fills the hole. It may be smaller than its new parent or larger than its
    // children, so it sifts up and then down from wherever it stopped.
    if (i != size) {
      cells[i] = cells[size];
      cells[i].index = i;
      cells[size] = null;
      down(up(i));
    } else {
      cells[size] = null;
    }
    c.index = -1;
  }

  /**
   * Returns whether the heap is empty.
   */
  boolean f()
  {
    return size == 0;
  }

  /**
   * Changes the key of the given cell.
   */
  void c(Cell c, Object key)
  {
    c.c = key;
    down(up(c.index));
  }

  /**
   * Returns the data objects of all cells.
   */
  List b()
  {
    // The list follows array order, not key order.
    List result = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      result.add(cells[i].d);
    }
    return result;
  }

  /**
   * Removes all cells.
   */
  void c()
  {
    for (int i = 0; i < size; i++) {
      cells[i] = null;
    }
    size = 0;
  }

  private int up(int i)
  {
    Cell c = cells[i];
    while (i > 0) {
      // Parent of index i: indices 5 and 6 both have parent 2. An equal key stops the climb, so
      // equal keys never pass each other upward.
      int p = (i - 1) / 2;
      if (comparator.compare(c.c, cells[p].c) >= 0) {
        break;
      }
      cells[i] = cells[p];
      cells[i].index = i;
      i = p;
    }
    cells[i] = c;
    c.index = i;
    return i;
  }

  private void down(int i)
  {
    Cell c = cells[i];
    while (true) {
      int l = 2 * i + 1;
      if (l >= size) {
        break;
      }
      // Picks the smaller of the children 2i+1 and 2i+2, taking the left one on ties.
      int m = l + 1 < size && comparator.compare(cells[l + 1].c, cells[l].c) < 0 ? l + 1 : l;
      if (comparator.compare(cells[m].c, c.c) >= 0) {
        break;
      }
      cells[i] = cells[m];
      cells[i].index = i;
      i = m;
    }
    cells[i] = c;
    c.index = i;
  }
}
