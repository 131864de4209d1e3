/*
 * Checks how port constraints are read from the graph's data providers, how port candidates
 * compare and convert to constraints, and how directions turn and mirror. The graph's providers
 * are read again on each call, so a provider added later is seen at once.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.util.DataProviderAdapter;

public class PortAndDirectionTest {

  @Test
  public void testConstraintsAreLookedUpOnEveryCall() {
    LayoutGraph g = new LayoutGraph();
    Edge e = g.createEdge(g.createNode(), g.createNode());
    // With no provider under the source key, the result is null.
    assertNull(PortConstraint.getSPC(g, e));
    assertFalse(PortConstraint.hasPC(g, e));

    EdgeMap map = g.createEdgeMap();
    map.set(e, "not a constraint");
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, map);
    // A value that is not a constraint reads as no constraint and gives null rather than an error.
    assertNull(PortConstraint.getSPC(g, e));

    final PortConstraint south = PortConstraint.create(PortConstraint.SOUTH);
    // The adapter answers with south for every edge.
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return south;
      }
    });
    assertSame(south, PortConstraint.getTPC(g, e));
    // One end having a constraint is enough for hasPC, even though the source still has none.
    assertTrue(PortConstraint.hasPC(g, e));
    assertTrue(south.isAtSouth());
    // A constraint created from a side alone is not strong.
    assertFalse(south.isStrong());
  }

  @Test
  public void testCandidatesAndConstraints() {
    // candidates made separately but alike are equal, so they can be filtered from each other's lists
    List full = new ArrayList();
    full.add(PortCandidate.createCandidate(0, -15, PortConstraint.NORTH));
    List cs = new ArrayList();
    cs.add(PortCandidate.createCandidate(0, -15, PortConstraint.NORTH));
    cs.add(PortCandidate.createCandidate(PortConstraint.NORTH));
    // removeAll compares with equals, so the candidate equal in value is removed and only the one
    // without offsets remains.
    cs.removeAll(full);
    assertEquals(1, cs.size());
    assertFalse(((PortCandidate) cs.get(0)).isFixed());
    // Offsets are part of equality, so candidates with mirrored y offsets are not equal.
    assertNotEquals(PortCandidate.createCandidate(0, -15, 1), PortCandidate.createCandidate(0, 15, 1));

    PortCandidate any = PortCandidate.createCandidate(PortConstraint.create(PortConstraint.ANY_SIDE));
    // The any-side candidate reports direction 0xFF and converts back to an any-side constraint.
    assertEquals(0xFF, any.getDirection());
    assertTrue(any.toPortConstraint().isAtAnySide());
    PortConstraint pc = PortCandidate.createCandidate(5, 0, PortConstraint.EAST).toPortConstraint();
    assertTrue(pc.isAtEast());
    // A candidate given coordinates converts to a strong constraint on its side.
    assertTrue(pc.isStrong());
  }

  @Test
  public void testDirectionsTurnOnScreen() {
    assertSame(Direction.RIGHT, Direction.UP.getTurnCW());
    assertSame(Direction.LEFT, Direction.UP.getTurnCCW());
    assertSame(Direction.UP, Direction.RIGHT.getTurnCCW());
    // Mirroring gives the opposite direction on the same axis.
    assertSame(Direction.DOWN, Direction.UP.getMirror());
    assertSame(Direction.RIGHT, Direction.LEFT.getMirror());
    assertTrue(Direction.LEFT.isHorizontal());
    assertTrue(Direction.DOWN.isVertical());
    assertFalse(Direction.DOWN.isHorizontal());
  }
}
