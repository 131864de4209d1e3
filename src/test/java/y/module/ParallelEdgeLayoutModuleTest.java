/*
 * Runs ParallelEdgeLayoutModule on a fresh Graph2D built before every test, with four 60 x 60
 * nodes. The graph holds a three-edge bundle from a to b, an opposite pair between c and d, and
 * one lone edge. Each test sets options by name through the module's option handler, calls start
 * and compares edge paths as integer x,y strings. assertUntouched checks that an edge still runs
 * straight between its nodes' centers. The tests also check that the scope and leading-edge
 * providers used during a run are restored or removed afterwards.
 */
package y.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.ParallelEdgeLayouter;
import y.util.DataProviderAdapter;
import y.view.Graph2D;

public class ParallelEdgeLayoutModuleTest {

  private Graph2D g;
  private Node a, b, c;
  // a bundle a->b (e1 leads), a pair c->d / d->c and a lone edge a->c
  private Edge e1, e2, e3, f1, f2, lone;
  private ParallelEdgeLayoutModule module;

  @Before
  public void setUp() {
    g = new Graph2D();
    // The node centers are a 30,30, b 230,30, c 30,230 and d 230,230.
    a = node(0, 0);
    b = node(200, 0);
    c = node(0, 200);
    Node d = node(200, 200);
    e1 = g.createEdge(a, b);
    e2 = g.createEdge(a, b);
    e3 = g.createEdge(a, b);
    f1 = g.createEdge(c, d);
    f2 = g.createEdge(d, c);
    lone = g.createEdge(a, c);
    module = new ParallelEdgeLayoutModule();
  }

  private Node node(double x, double y) {
    Node v = g.createNode();
    g.setLocation(v, x, y);
    g.setSize(v, 60, 60);
    return v;
  }

  private String path(Edge e) {
    // The path includes both end points, truncated to int, so an edge without bends gives two
    // pairs.
    StringBuffer sb = new StringBuffer();
    for (Iterator it = g.getPathList(e).iterator(); it.hasNext();) {
      YPoint p = (YPoint) it.next();
      sb.append(sb.length() == 0 ? "" : " ").append((int) p.x).append(',').append((int) p.y);
    }
    return sb.toString();
  }

  private void assertUntouched(Edge e) {
    YPoint s = g.getCenter(e.source());
    YPoint t = g.getCenter(e.target());
    assertEquals((int) s.x + "," + (int) s.y + " " + (int) t.x + "," + (int) t.y, path(e));
  }

  @Test
  public void bundlesGetParallelPathsAndNothingElseMoves() {
    DataProvider scope = new DataProviderAdapter();
    g.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, scope);
    module.start(g);
    // Without the join option, the leading edge e1 keeps the center line y 30. The other bundle
    // edges are shifted 10 to each side (40 and 20), and the opposite pair is bundled as well,
    // with f2 at 240.
    assertEquals("30,30 230,30", path(e1));
    assertEquals("30,40 230,40", path(e2));
    assertEquals("30,20 230,20", path(e3));
    assertEquals("30,230 230,230", path(f1));
    assertEquals("230,240 30,240", path(f2));
    assertUntouched(lone);
    // Node b's unchanged x shows that only edges move.
    assertEquals(200, g.getNodeLayout(b).getX(), 0);
    // the caller's scope provider (which selects nothing) was set aside for the run and is back
    assertSame(scope, g.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY));
  }

  @Test
  public void scopeSelectedEdges() {
    DataProvider scope = new DataProviderAdapter();
    g.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, scope);
    g.setSelected(e2, true);
    g.setSelected(e3, true);
    // Only e2 and e3 are in scope. e2 stays straight as the leader and e3 moves to 40; f2 is not
    // selected and stays put.
    module.getOptionHandler().set("SCOPE", "SELECTED_EDGES");
    module.start(g);
    assertUntouched(e1);
    assertUntouched(e2);
    assertEquals("30,40 230,40", path(e3));
    assertUntouched(f2);
    assertSame(scope, g.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY));
  }

  @Test
  public void scopeAtSelectedNodes() {
    g.setSelected(c, true);
    // Selecting c brings in the edges at c. Only f2 moves, and the a to b bundle stays put.
    module.getOptionHandler().set("SCOPE", "AT_SELECTED_NODES");
    module.start(g);
    assertUntouched(e2);
    assertUntouched(e3);
    assertEquals("230,240 30,240", path(f2));
    // No scope provider existed before the run, and none is left after it.
    assertNull(g.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY));
  }

  @Test
  public void directedEdgesOfOppositeDirectionsAreNoBundle() {
    // With direction considered, f1 and f2 no longer form a bundle, while the a to b bundle still
    // does.
    module.getOptionHandler().set("CONSIDER_EDGE_DIRECTION", Boolean.TRUE);
    module.start(g);
    assertUntouched(f1);
    assertUntouched(f2);
    assertEquals("30,40 230,40", path(e2));
  }

  @Test
  public void joinedEndsSplitAtTheJoinDistance() {
    module.getOptionHandler().set("JOINS_ENDS", Boolean.TRUE);
    // Both ends of e2 run on the center line for 30 from the node centers, which here are also a's
    // right side at 60 and b's left side at 200. Between those points e2 runs offset at y 40.
    module.getOptionHandler().set("JOIN_DISTANCE", new Integer(30));
    module.start(g);
    assertEquals("30,30 60,30 60,40 200,40 200,30 230,30", path(e2));
    assertUntouched(e1);
  }

  @Test
  public void selectedEdgeLeadsItsBundle() {
    g.setSelected(e3, true);
    // The selected e3 keeps the center line. e1 and e2 take the offsets 40 and 20 instead.
    module.getOptionHandler().set("USE_SELECTED_EDGES_AS_MASTER", Boolean.TRUE);
    module.start(g);
    assertUntouched(e3);
    assertEquals("30,40 230,40", path(e1));
    assertEquals("30,20 230,20", path(e2));
    assertNull(g.getDataProvider(ParallelEdgeLayouter.LEADING_EDGE_DPKEY));
  }
}
