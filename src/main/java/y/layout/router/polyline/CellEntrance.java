/*
 * Records one step of the path search and links back to the entrance it came from, so a path can
 * be followed backwards from any entrance. Each entrance carries its accumulated cost and the
 * traversal of the previous cell. It also holds the crossing records handed on from that cell and
 * flags for target validity, a change of direction and having left the source. Its queue handle h
 * stays null while the entrance is not queued.
 */
package y.layout.router.polyline;

import y.base.YList;
import y.layout.Direction;

/**
 * A state of the path search: a cell entered through an interval on its border in a direction,
 * with the entrance it was reached from and the cost of reaching it.
 * Start entrances lie in a source cell and have neither interval nor direction.
 */
public class CellEntrance
{
  /**
   * Fixed for the entrance's lifetime; every other field may be set after construction.
   */
  private final PartitionCell cell;
  private OrthogonalInterval enterInterval;
  private Direction enterDirection;
  private CellEntrance previousEntrance;
  private EdgeCellInfo previousEdgeCellInfo;
  private double costs;
  private boolean validForTarget;
  private boolean directionChanged;
  private boolean leftSource;

  /** The handle of this entrance in the queue of the path search, null if it is not queued. */
  BinaryHeap.Cell h;
  /** The crossing records inherited from the predecessor. */
  YList crossingRecords;

  public CellEntrance(PartitionCell cell)
  {
    this.cell = cell;
  }

  /**
   * Creates a copy of the given entrance.
   */
  public CellEntrance(CellEntrance other)
  {
    // Copies every field except the queue handle h, which stays null, so the copy starts outside
    // the queue. The previous entrance and the crossing records list are shared by reference, not
    // duplicated.
    this.cell = other.cell;
    this.enterInterval = other.enterInterval;
    this.enterDirection = other.enterDirection;
    this.previousEntrance = other.previousEntrance;
    this.previousEdgeCellInfo = other.previousEdgeCellInfo;
    this.costs = other.costs;
    this.validForTarget = other.validForTarget;
    this.directionChanged = other.directionChanged;
    this.leftSource = other.leftSource;
    this.crossingRecords = other.crossingRecords;
  }

  public PartitionCell getCell()
  {
    return cell;
  }

  public OrthogonalInterval getEnterInterval()
  {
    return enterInterval;
  }

  public void setEnterInterval(OrthogonalInterval enterInterval)
  {
    this.enterInterval = enterInterval;
  }

  public Direction getEnterDirection()
  {
    return enterDirection;
  }

  public void setEnterDirection(Direction enterDirection)
  {
    this.enterDirection = enterDirection;
  }

  public CellEntrance getPreviousEntrance()
  {
    return previousEntrance;
  }

  public void setPreviousEntrance(CellEntrance previousEntrance)
  {
    this.previousEntrance = previousEntrance;
  }

  /**
   * Returns how the path crosses the cell of the previous entrance to reach this one.
   */
  public EdgeCellInfo getPreviousEdgeCellInfo()
  {
    return previousEdgeCellInfo;
  }

  public void setPreviousEdgeCellInfo(EdgeCellInfo previousEdgeCellInfo)
  {
    this.previousEdgeCellInfo = previousEdgeCellInfo;
  }

  public double getCosts()
  {
    return costs;
  }

  public void setCosts(double costs)
  {
    this.costs = costs;
  }

  public boolean isValidForTarget()
  {
    return validForTarget;
  }

  public void setValidForTarget(boolean validForTarget)
  {
    this.validForTarget = validForTarget;
  }

  /**
   * Returns whether the path to this entrance has changed its direction.
   */
  public boolean isDirectionChanged()
  {
    return directionChanged;
  }

  public void setDirectionChanged(boolean directionChanged)
  {
    this.directionChanged = directionChanged;
  }

  /**
   * Returns whether the path has already left the source cells before it reached this entrance.
   */
  boolean c()
  {
    // Pairs with b(boolean), the package-private setter of the same flag.
    return leftSource;
  }

  void b(boolean leftSource)
  {
    this.leftSource = leftSource;
  }

  public String toString()
  {
    // For a start entrance, the direction and interval print as null.
    return "CellEntrance[" + cell.getBounds() + " " + enterDirection + " " + enterInterval + "]";
  }
}
