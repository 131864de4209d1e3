/*
 * Exercises YList and EdgeList through their cell operations, the java.util.List contract, sorting
 * and cursors. Each test builds a small list, changes it, and checks the printed contents. It also
 * checks that ListCell objects handed out earlier still hold the expected values afterwards.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

public class YListTest {

  @Test
  public void cellOperations() {
    YList l = new YList(Arrays.asList(new Object[] {"b", "d"}));
    ListCell d = l.lastCell();
    // insertBefore returns the new cell, so c can later be compared with d.pred() and removed by
    // cell.
    ListCell c = l.insertBefore("c", d);
    l.addFirst("a");
    assertEquals("[a, b, c, d]", l.toString());
    assertSame(c, d.pred());
    assertEquals("c", l.removeCell(c));
    assertEquals("a", l.pop());
    assertEquals(2, l.size());
    // After reverse the old last cell d must be the first cell with no predecessor, so cells are
    // relinked rather than recreated.
    l.reverse();
    assertEquals("[d, b]", l.toString());
    assertSame(d, l.firstCell());
    assertNull(d.pred());
    YList other = new YList();
    other.add("x");
    // splice moves every cell of other to the end of l and leaves other empty.
    l.splice(other);
    assertTrue(other.isEmpty());
    assertEquals("[d, b, x]", l.toString());
    assertEquals("x", l.lastCell().getInfo());
  }

  @Test
  public void listContractThroughTheIterator() {
    List l = new YList();
    l.add("a");
    l.add("c");
    l.add(1, "b");
    assertEquals("b", l.get(1));
    assertEquals("c", l.remove(2));
    l.addAll(Arrays.asList(new Object[] {"x", "y", "x"}));
    l.removeAll(Arrays.asList(new Object[] {"x"}));
    assertEquals(Arrays.asList(new Object[] {"a", "b", "y"}), l);
    // Index 3 equals the size, so the iterator starts after "y"; previous returns "y", remove
    // deletes it, and add puts "z" in its place.
    ListIterator it = l.listIterator(3);
    assertEquals("y", it.previous());
    it.remove();
    it.add("z");
    assertEquals("[a, b, z]", l.toString());
    assertEquals(3, ((Object[]) l.toArray(new String[0])).length);
  }

  @Test
  public void sortIsStableAndKeepsCells() {
    YList l = new YList();
    ListCell first = l.addLast("b1");
    l.add("a");
    l.add("b2");
    // The comparator looks only at the first letter, so b1 and b2 compare equal and a stable sort
    // keeps b1 ahead of b2.
    l.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((String) o1).charAt(0) - ((String) o2).charAt(0);
      }
    });
    assertEquals("[a, b1, b2]", l.toString());
    assertEquals("b1", first.getInfo());
    l.sort();
    assertEquals("[a, b1, b2]", l.toString());
  }

  @Test
  public void cursorWalksBothWaysAndSurvivesRemoval() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    EdgeList l = new EdgeList(g.createEdge(a, b));
    l.add(g.createEdge(b, a));
    EdgeCursor ec = l.edges();
    ec.toLast();
    assertSame(b, ec.edge().source());
    ec.prev();
    assertSame(a, ec.edge().source());
    // The cursor stands on the removed first cell, yet next still reaches the edge after it. A
    // second next runs off the end, where ok is false and edge is null.
    l.removeCell(l.firstCell());
    ec.next();
    assertSame(b, ec.edge().source());
    ec.next();
    assertFalse(ec.ok());
    assertNull(ec.edge());
  }
}
