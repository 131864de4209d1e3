/*
 * Records one axis-parallel segment of an edge route, from the constraints on where it may lie to
 * the location finally chosen for it. The location starts at the center of the location range and
 * is replaced through setLocation once the segment is placed. Assigning a segment group through
 * setSegmentGroup passes the same group on to every cell segment info listed with this segment.
 */
package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.layout.Direction;

/**
 * Describes one orthogonal segment of an edge path: its direction, the range its location may
 * take (x values for a vertical segment, y values for a horizontal one), the extension it must
 * at least and may at most cover, and, once placed, its location.
 */
public class SegmentInfo
{
  /** Preferred alignment: none. */
  static final byte ALIGN_NONE = 0;

  private final Edge edge;
  private final int segmentIndex;
  private final Direction direction;
  private Interval locationRange;
  private Interval minExtension;
  private Interval maxExtension;
  /**
   * Kept as the reference passed to the constructor; it may be null, and setSegmentGroup checks
   * for that.
   */
  private final List cellSegmentInfos;
  /**
   * Starts as ALIGN_NONE, which is 0; setPreferredAlignment accepts any byte, while
   * getPreferredAlignment's documentation gives meaning only to -1, 0 and 1.
   */
  private byte preferredAlignment = ALIGN_NONE;
  private SegmentGroup segmentGroup;
  private double location;

  public SegmentInfo(Edge edge, int segmentIndex, Direction direction, Interval locationRange,
                     Interval minExtension, Interval maxExtension, List cellSegmentInfos)
  {
    this.edge = edge;
    this.segmentIndex = segmentIndex;
    this.direction = direction;
    this.locationRange = locationRange;
    this.minExtension = minExtension;
    this.maxExtension = maxExtension;
    this.cellSegmentInfos = cellSegmentInfos;
    // Without a location range the location starts at 0; otherwise it starts at the center that
    // getCenter returns.
    this.location = locationRange != null ? locationRange.getCenter() : 0;
  }

  public Edge getEdge()
  {
    return edge;
  }

  public int getSegmentIndex()
  {
    return segmentIndex;
  }

  public Direction getDirection()
  {
    return direction;
  }

  /**
   * Returns whether the segment runs vertically; then its location range holds x values.
   */
  public boolean isVertical()
  {
    // Any direction other than UP or DOWN counts as horizontal, and then the location range holds
    // y values.
    return direction == Direction.UP || direction == Direction.DOWN;
  }

  public Interval getLocationRange()
  {
    return locationRange;
  }

  /**
   * Returns the range the segment must at least cover, or <code>null</code>.
   */
  public Interval getMinExtension()
  {
    return minExtension;
  }

  /**
   * Returns the range the segment may at most cover.
   */
  public Interval getMaxExtension()
  {
    return maxExtension;
  }

  /**
   * Returns -1 if the segment prefers the minimum of its location range, 1 for the maximum and 0
   * for no preference.
   */
  public byte getPreferredAlignment()
  {
    return preferredAlignment;
  }

  public void setPreferredAlignment(byte preferredAlignment)
  {
    this.preferredAlignment = preferredAlignment;
  }

  public SegmentGroup getSegmentGroup()
  {
    return segmentGroup;
  }

  /**
   * Sets the group of this segment and of its cell segments.
   */
  public void setSegmentGroup(SegmentGroup segmentGroup)
  {
    this.segmentGroup = segmentGroup;
    // The list may include this segment itself; skipping it keeps the call from recursing on this
    // object without end, while every other cell segment in turn passes the group on to its own
    // list.
    if (cellSegmentInfos != null) {
      for (Iterator it = cellSegmentInfos.iterator(); it.hasNext();) {
        SegmentInfo csi = (SegmentInfo) it.next();
        if (csi != this) {
          csi.setSegmentGroup(segmentGroup);
        }
      }
    }
  }

  public List getCellSegmentInfos()
  {
    return cellSegmentInfos;
  }

  /**
   * Returns the placed location of the segment.
   */
  public double getLocation()
  {
    return location;
  }

  public void setLocation(double location)
  {
    this.location = location;
  }

  public String toString()
  {
    // Null fields appear as "null" through string concatenation, so this never throws on a segment
    // without a range.
    return "SegmentInfo[" + edge + " #" + segmentIndex + " " + direction + " " + locationRange + "]";
  }
}
