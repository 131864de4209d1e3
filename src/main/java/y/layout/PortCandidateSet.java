/*
 * Holds a node's candidate ports in insertion order, each paired with the number of edges it may
 * take; the set is read per node under NODE_DP_KEY.
 */
package y.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ports of a node, each with the number of edges it can take.
 */
public class PortCandidateSet {

  /** Key of a node provider that gives the node's PortCandidateSet. */
  public static final Object NODE_DP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";

  /**
   * A port of the set and the number of edges it can take.
   */
  public interface Entry {
    public PortCandidate getPortCandidate();

    public int getConnections();
  }

  private final List entries = new ArrayList();

  /**
   * Creates an empty set.
   */
  public PortCandidateSet() {
  }

  /**
   * Adds a port that can take the given number of edges.
   */
  public void add(final PortCandidate candidate, final int connections) {
    // Each entry is an anonymous object that captures the two arguments; duplicates are not
    // merged, so adding the same candidate twice gives two entries.
    entries.add(new Entry() {
      public PortCandidate getPortCandidate() {
        return candidate;
      }

      public int getConnections() {
        return connections;
      }
    });
  }

  /**
   * Returns an iterator over the {@link Entry} objects, in the order they were added.
   */
  public Iterator getEntries() {
    // The iterator runs over the internal list, so calling its remove changes this set.
    return entries.iterator();
  }
}
