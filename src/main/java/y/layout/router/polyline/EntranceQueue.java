package y.layout.router.polyline;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.util.Comparators;

/**
 * A priority queue of cell entrances backed by a binary heap.
 * Entrances whose keys are equal within a small epsilon are ordered by insertion,
 * the later inserted one first.
 */
class EntranceQueue
{
  private static final int INITIAL_CAPACITY = 4096; // 2^12
  private static final double EPSILON = 0.000001;

  private BinaryHeap heap;
  private int sequence;

  public EntranceQueue()
  {
    this.heap = new BinaryHeap(INITIAL_CAPACITY, new Comparator() {
      public int compare(Object lhs, Object rhs)
      {
        HeapKey l = (HeapKey) lhs;
        HeapKey r = (HeapKey) rhs;
        // Keys closer than EPSILON count as equal. Then the higher sequence number compares as
        // smaller. For example, keys 1.0 and 1.0000005 are ordered by insertion, the later one
        // first.
        if (Math.abs(l.key - r.key) < EPSILON) {
          return Comparators.compare(r.order, l.order);
        }
        return Comparators.compare(l.key, r.key);
      }
    });
  }

  public void insert(CellEntrance e, double key)
  {
    // The sequence increases on insert and on update, so among equal keys an updated entrance
    // counts as the newest.
    e.h = heap.b(new HeapKey(key, sequence++), e);
  }

  /**
   * Retrieves, but does not remove, the head of this queue.
   *
   * @return the head of this queue.
   */
  public CellEntrance peek()
  {
    return (CellEntrance) heap.e().d;
  }

  /**
   * Retrieves and removes the head of this queue.
   *
   * @return the head of this queue.
   */
  public CellEntrance poll()
  {
    BinaryHeap.Cell c = heap.e();
    heap.b(c);
    CellEntrance e = (CellEntrance) c.d;
    // Clearing h makes contains report false for the polled entrance.
    e.h = null;
    return e;
  }

  /**
   * Returns whether this queue is empty.
   */
  public boolean isEmpty()
  {
    return heap.f();
  }

  public boolean contains(CellEntrance d)
  {
    return d.h != null;
  }

  /**
   * Updates the key of the specified entrance in this queue.
   *
   * @param d   entrance contained in this queue, may not be <code>null</code>
   * @param key new key
   */
  public void update(CellEntrance d, double key)
  {
    heap.c(d.h, new HeapKey(key, sequence++));
  }

  /**
   * Removes the specified entrance from this queue.
   *
   * @param d entrance contained in this queue, may not be <code>null</code>
   */
  public void remove(CellEntrance d)
  {
    heap.b(d.h);
    d.h = null;
  }


  /**
   * The entrance must be in the queue, because this reads its stored key through h.
   */
  public double getKey(CellEntrance d)
  {
    return ((HeapKey) d.h.c).key;
  }

  /**
   * Removes all of the elements from this queue. The queue
   * will be empty after this call returns.
   */
  public void clear()
  {
    List entrances = getItems();
    for (Iterator it = entrances.iterator(); it.hasNext();) {
      CellEntrance e = (CellEntrance) it.next();
      // Each entrance is detached so that contains reports false for all former items.
      e.h = null;
      e.b(false);
    }
    heap.c();
  }

  /**
   * Removes all of the elements from this queue. The queue
   * will be empty after this call returns.
   */
  public void reset()
  {
    clear();
  }

  public List getItems()
  {
    return heap.b();
  }

  private static class HeapKey
  {
    double key;
    int order;

    private HeapKey(double key, int order)
    {
      this.key = key;
      this.order = order;
    }
  }
}
