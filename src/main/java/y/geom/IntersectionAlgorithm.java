/*
 * Tests every pair of segments in a list with LineSegment.getIntersection and passes each
 * intersecting pair to the handler. The list is copied to an array once, so n segments cost
 * n(n-1)/2 tests.
 */
package y.geom;

import java.util.List;

/**
 * Finds the intersecting pairs in a list of line segments.
 */
public class IntersectionAlgorithm {
  /**
   * Receives the intersecting pairs.
   */
  public interface IntersectionHandler {
    /** Called once for each pair of intersecting segments, in list order. */
    void checkIntersection(Object a, Object b);
  }

  private IntersectionAlgorithm() {
  }

  /**
   * Reports each unordered pair of the segments that intersect (see
   * {@link LineSegment#getIntersection(LineSegment, LineSegment)}) once to the handler. Segments that
   * only share an end point are not reported.
   */
  public static void intersect(List segments, IntersectionHandler handler) {
    Object[] s = segments.toArray();
    for (int i = 0; i < s.length; i++) {
      // j starts after i, so each unordered pair is tested once and no segment meets itself; three
      // segments give the pairs (0,1), (0,2) and (1,2).
      for (int j = i + 1; j < s.length; j++) {
        // The cast needs every list element to be a LineSegment.
        if (LineSegment.getIntersection((LineSegment) s[i], (LineSegment) s[j]) != null) {
          handler.checkIntersection(s[i], s[j]);
        }
      }
    }
  }
}
