/*
 * Holds the settings that the router reads for one edge, as plain mutable values that are not
 * checked on the way in. The minimal first and last segment lengths and the edge-to-edge distance
 * start at 5, the node corner distance at 0, there is no monotonic restriction, and each
 * descriptor gets its own PenaltySettings. EdgeRouter uses one shared default instance for every
 * edge that has no descriptor of its own.
 */
package y.layout.router.polyline;

/**
 * The settings for routing one edge: minimal distances and lengths, the monotonic path restriction
 * and the penalties of the path search.
 */
public class EdgeLayoutDescriptor
{
  /** Paths are not restricted. */
  public static final byte MONOTONIC_NONE = 0;
  /** Paths run monotonic in vertical direction. */
  public static final byte MONOTONIC_VERTICAL = 1;
  /** Paths run monotonic in horizontal direction. */
  public static final byte MONOTONIC_HORIZONTAL = 2;
  /** Paths run monotonic in both directions. */
  public static final byte MONOTONIC_BOTH = 3;

  /**
   * None of the setters below clamps or rejects a value, so zero and negative lengths and
   * distances are stored as given.
   */
  private double minimalFirstSegmentLength = 5;
  private double minimalLastSegmentLength = 5;
  private double minimalEdgeToEdgeDistance = 5;
  private double minimalNodeCornerDistance = 0;
  /**
   * Holds one of the MONOTONIC_* codes, but the setter stores any byte without checking it.
   */
  private byte monotonicPathRestriction = MONOTONIC_NONE;
  /**
   * The getter hands out this instance itself, so changing the returned object changes this
   * descriptor's penalties.
   */
  private PenaltySettings penaltySettings = new PenaltySettings();

  public EdgeLayoutDescriptor()
  {
  }

  public double getMinimalFirstSegmentLength()
  {
    return minimalFirstSegmentLength;
  }

  public void setMinimalFirstSegmentLength(double minimalFirstSegmentLength)
  {
    this.minimalFirstSegmentLength = minimalFirstSegmentLength;
  }

  public double getMinimalLastSegmentLength()
  {
    return minimalLastSegmentLength;
  }

  public void setMinimalLastSegmentLength(double minimalLastSegmentLength)
  {
    this.minimalLastSegmentLength = minimalLastSegmentLength;
  }

  public double getMinimalEdgeToEdgeDistance()
  {
    return minimalEdgeToEdgeDistance;
  }

  public void setMinimalEdgeToEdgeDistance(double minimalEdgeToEdgeDistance)
  {
    this.minimalEdgeToEdgeDistance = minimalEdgeToEdgeDistance;
  }

  /**
   * The distance an edge keeps from the corners of its source and target nodes where it connects.
   */
  public double getMinimalNodeCornerDistance()
  {
    return minimalNodeCornerDistance;
  }

  public void setMinimalNodeCornerDistance(double minimalNodeCornerDistance)
  {
    this.minimalNodeCornerDistance = minimalNodeCornerDistance;
  }

  /**
   * One of the MONOTONIC_* constants.
   */
  public byte getMonotonicPathRestriction()
  {
    return monotonicPathRestriction;
  }

  public void setMonotonicPathRestriction(byte monotonicPathRestriction)
  {
    this.monotonicPathRestriction = monotonicPathRestriction;
  }

  public PenaltySettings getPenaltySettings()
  {
    return penaltySettings;
  }

  public void setPenaltySettings(PenaltySettings penaltySettings)
  {
    // Stores the reference as given, so several descriptors can share one PenaltySettings object;
    // null is accepted.
    this.penaltySettings = penaltySettings;
  }
}
