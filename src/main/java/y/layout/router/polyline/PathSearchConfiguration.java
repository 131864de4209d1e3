/*
 * Holds the graph, grouping and edge router for one routing run, and reports how much of the
 * router's maximum duration remains since the time passed to setStartTime. It also builds, on
 * first request, one EdgePortCandidates object for each edge of the graph and hands them out per
 * edge.
 */
package y.layout.router.polyline;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.util.Maps;

/**
 * Internal class that manages contextual data regarding the overlying
 * edge router and the grouping that are used to compute the current layout.
 * 
 * 
 */
public class PathSearchConfiguration {
	
	private final LayoutGraph graph;
	private final Grouping grouping;
	private final EdgeRouter edgeRouter;
	private long startTime;
	private EdgeMap edgeDataMap;
	
	
	public PathSearchConfiguration(
			LayoutGraph graph, Grouping grouping, EdgeRouter edgeRouter) {
		this.graph = graph;
		this.grouping = grouping;
		this.edgeRouter = edgeRouter;
	}

	
	public LayoutGraph getGraph() {
		return graph;
	}
	
	
	public Grouping getGrouping() {
		return grouping;
	}
	
	
	public EdgeRouter getEdgeRouter() {
		return edgeRouter;
	}
	
	
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	
	/**
	 * Clamped at zero, so a run past its budget gets 0 rather than a negative value: for example,
	 * a 1000 ms maximum with 1200 ms elapsed gives 0.
	 */
	public long getRestOfComputingTime() {
		final long now = System.currentTimeMillis();
		final long elapsed = now - startTime;
		return Math.max(0L, edgeRouter.getMaximumDuration() - elapsed);
	}
	
	
	EdgePortCandidates getEdgeData(final Edge e) {
		return (EdgePortCandidates) ensureEdgeDataMap().get(e);
	}
	
	
	/**
	 * The map is filled only once, on the first call, so later calls return the same candidate
	 * objects for the edges that existed at that moment.
	 */
	private EdgeMap ensureEdgeDataMap() {
		if (edgeDataMap == null) {
			edgeDataMap = Maps.createHashedEdgeMap();
			final EdgeCursor ec = graph.edges();
			while (ec.ok()) {
				final Edge e = ec.edge();
				final EdgePortCandidates candidates = new EdgePortCandidates(e);
				edgeDataMap.set(e, candidates);
				ec.next();
			}
		}
		return edgeDataMap;
	}
	
	
}
