package y.layout.router.polyline;

/**
 * This class models a class that represents an ordered pair of two SegmentGroup objects.
 */
class SegmentGroupPair
{
  /**
   * The order matters: (a, b) and (b, a) are different pairs.
   */
  private SegmentGroup firstGroup;
  private SegmentGroup secondGroup;

  SegmentGroupPair(SegmentGroup group1, SegmentGroup group2)
  {
    this.firstGroup = group1;
    this.secondGroup = group2;
  }

  /**
   * Compares the given object with this instance
   * @param other the object to compare to
   * @return true iff the other object is this instance, or is also a SegmentGroupPair object and both
   *         contain equal, non-null segment groups
   */
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof SegmentGroupPair))
    {
      return false;
    }
    SegmentGroupPair otherPair = (SegmentGroupPair) other;

    // A pair with a null group equals only itself. Two such pairs are never equal, even if their
    // groups match.
    return firstGroup != null && secondGroup != null &&
            otherPair.firstGroup != null && otherPair.secondGroup != null &&
            firstGroup.equals(otherPair.firstGroup) && secondGroup.equals(otherPair.secondGroup);
  }

  public int hashCode()
  {
    // A null group falls back to the identity hash. This stays consistent with equals, since such
    // pairs equal only themselves.
    int hashCode = 31 * ((firstGroup != null) ? firstGroup.hashCode() : super.hashCode());
    hashCode += (secondGroup != null) ? secondGroup.hashCode() : super.hashCode();

    return hashCode;
  }
}
