/*
 * Groups overlapping parallel segments so their order can be decided together. A channel whose
 * order cannot change anything is skipped for ordering.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of parallel segments ({@link SegmentInfo}s) whose location ranges overlap, so that their
 * order and distances depend on each other.
 */
class Channel
{
  private final List segments = new ArrayList();

  /**
   * Returns the segments of this channel; the list may be reordered in place.
   */
  List getSegments()
  {
    return segments;
  }

  /**
   * Returns whether the order of the segments need not be computed: there are fewer than two, or
   * none of them can move.
   */
  boolean isExcludedFromOrdering()
  {
    if (segments.size() < 2) {
      return true;
    }
    for (Iterator it = segments.iterator(); it.hasNext();) {
      // A location range of size 0 pins a segment. One movable segment is enough to make the
      // channel need ordering.
      if (((SegmentInfo) it.next()).getLocationRange().getSize() > 0) {
        return false;
      }
    }
    return true;
  }
}
