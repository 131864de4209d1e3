/*
 * After the core layouter has run, thins each edge path. The end points always stay, and an
 * interior point is dropped when it repeats the last kept point or continues straight on from it
 * toward the next point. A path is written back only when something was removed.
 */
package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * Runs the core layouter, if there is one, and then removes every bend that repeats the point
 * before it or lies on the straight segment between its neighbours.
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage {

  public RemoveColinearBendsStage() {
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList path = graph.getPathList(e);
      YList kept = new YList();
      kept.add(path.get(0));
      for (int i = 1; i < path.size() - 1; i++) {
        // Comparing with the last kept point rather than the original neighbour lets a whole run
        // of collinear points collapse down to its ends.
        YPoint prev = (YPoint) kept.get(kept.size() - 1);
        YPoint p = (YPoint) path.get(i);
        YPoint next = (YPoint) path.get(i + 1);
        if (!isRedundant(prev, p, next)) {
          kept.add(p);
        }
      }
      kept.add(path.get(path.size() - 1));
      if (kept.size() < path.size()) {
        graph.setPath(e, kept);
      }
    }
  }

  /**
   * Returns whether p equals prev or lies on the segment from prev to next.
   */
  private static boolean isRedundant(YPoint prev, YPoint p, YPoint next) {
    double ax = p.x - prev.x;
    double ay = p.y - prev.y;
    double bx = next.x - p.x;
    double by = next.y - p.y;
    if (ax == 0 && ay == 0) {
      return true;
    }
    double cross = ax * by - ay * bx;
    // The cross product grows with both segment lengths, so the tolerance scales with them as
    // well. Example: (0,0), (5,0), (10,0) gives cross 0 and dot 25, so (5,0) is removed; (0,0),
    // (10,0), (5,0) gives dot -50, so the turn back is kept.
    double eps = 1e-9 * Math.max(1, Math.abs(ax) + Math.abs(ay)) * Math.max(1, Math.abs(bx) + Math.abs(by));
    return Math.abs(cross) <= eps && ax * bx + ay * by >= 0;
  }
}
