package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Node;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;

/**
 * Maintains the port candidates of a node's candidate set and tracks their usage.
 */
class NodePortsInfo
{
  /**
   * Instances of this class are stored in the graph as data provider under this key.
   */
  static final Object portsInfoKey = "y.layout.router.polyline.NodePortsInfo.NODE_PORTS_INFO_DPKEY";

  private final Map usage;
  private PortCandidateSet candidateSet;

  private NodePortsInfo(PortCandidateSet cs) {
    this.candidateSet = cs;
    usage = new HashMap();
  }

  /**
   * Returns the instance stored for the given node or creates one from the node's port candidate set,
   * storing it if a map is registered under <i>portsInfoKey</i>. Returns <code>null</code> if the node
   * has no port candidate set.
   */
  public static NodePortsInfo forNode(Node n) {
    // A provider registered under portsInfoKey must be a DataMap. Without one, every call creates
    // a fresh instance, so usage counts are not shared between callers.
    DataMap map = (DataMap)n.getGraph().getDataProvider(portsInfoKey);
    NodePortsInfo npi = map != null ? (NodePortsInfo)map.get(n) : null;
    if (npi == null) {
      DataProvider dp = n.getGraph().getDataProvider(PortCandidateSet.NODE_DP_KEY);
      if (dp != null) {
        PortCandidateSet cs = (PortCandidateSet)dp.get(n);
        if (cs != null) {
          npi = new NodePortsInfo(cs);
          if (map != null) {
            map.set(n, npi);
          }
        }
      }
    }
    return npi;
  }


  public List getAvailablePorts()
  {
    List available = new ArrayList();
    if (candidateSet != null) {
      for (Iterator iter = candidateSet.getEntries(); iter.hasNext();) {
        PortCandidateSet.Entry entry = (PortCandidateSet.Entry)iter.next();
        PortCandidate pc = entry.getPortCandidate();
        Integer uses = (Integer)usage.get(pc);
        // A candidate that was never used counts as available whatever its connection count.
        // Otherwise it stays available while it has fewer uses than connections.
        if (uses == null || entry.getConnections() > uses.intValue()) {
          available.add(pc);
        }
      }
    }
    return available;
  }

  public List getFullPorts()
  {
    List full = new ArrayList();
    if (candidateSet != null) {
      for (Iterator iter = candidateSet.getEntries(); iter.hasNext();) {
        PortCandidateSet.Entry entry = (PortCandidateSet.Entry)iter.next();
        PortCandidate pc = entry.getPortCandidate();
        Integer uses = (Integer)usage.get(pc);
        // A port is full once its uses reach its connections. For example, 2 connections and 2
        // uses make it full.
        if (uses != null && entry.getConnections() <= uses.intValue()) {
          full.add(pc);
        }
      }
    }
    return full;
  }
  
  public void decrementUsage(PortCandidate pc) {
    // Candidates that were never incremented are ignored.
    if (usage.containsKey(pc)) {
      Integer amount = (Integer)usage.get(pc);
      usage.put(pc, new Integer(amount.intValue() - 1));
    }
  }
  
  public void incrementUsage(PortCandidate pc) {
    if (usage.containsKey(pc)) {
      Integer amount = (Integer)usage.get(pc);
      usage.put(pc, new Integer(amount.intValue() + 1));
    } else {
      usage.put(pc, new Integer(1));
    }
  }
}
