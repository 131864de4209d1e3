/*
 * Holds the chain of entrances of one routed edge, starting in the source cell. The constructor
 * copies the given list, but getEntrances returns the internal list, so changes made through it or
 * through setEntrance are seen by every holder. positionOf returns -1 for an entrance that is not
 * in the path.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;

/**
 * The result of a path search for one edge: the entrances from a source cell to a target cell.
 */
public class Path
{
  private final Edge edge;
  private final List entrances;

  public Path(Edge edge, List entrances)
  {
    this.edge = edge;
    this.entrances = new ArrayList(entrances);
  }

  public Edge getEdge()
  {
    return edge;
  }

  public int length()
  {
    return entrances.size();
  }

  public CellEntrance getEntrance(int index)
  {
    return (CellEntrance) entrances.get(index);
  }

  void setEntrance(int index, CellEntrance entrance)
  {
    entrances.set(index, entrance);
  }

  public int positionOf(CellEntrance entrance)
  {
    return entrances.indexOf(entrance);
  }

  public List getEntrances()
  {
    return entrances;
  }
}
