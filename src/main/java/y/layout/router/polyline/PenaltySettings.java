package y.layout.router.polyline;

/**
 * Contains penalties for intersections, crossings, almost-intersections etc.
 * For each possible penalty type it keeps a corresponding value.
 * Negative values passed to the setters are replaced by the default value.
 */
public class PenaltySettings
{
	/**
	 * With the defaults, a node crossing (30) is ten times a bend (3), and a port violation (115)
	 * is the largest value.
	 */
	private static final int DEFAULT_BEND_PENALTY = 3;

	private static final int DEFAULT_EDGE_CROSSING_PENALTY = 1;

	private static final int DEFAULT_NODE_CROSSING_PENALTY = 30;

	private static final int DEFAULT_GROUP_NODE_CROSSING_PENALTY = 20;

	private static final int DEFAULT_NODE_LABEL_CROSSING_PENALTY = 13;

	private static final int DEFAULT_EDGE_LABEL_CROSSING_PENALTY = 13;

	private static final int DEFAULT_MINIMAL_NODE_TO_EDGE_DISTANCE_PENALTY = 10;

	private static final int DEFAULT_MINIMAL_GROUP_NODE_TO_EDGE_DISTANCE_PENALTY = 10;

	private static final int DEFAULT_MINIMAL_EDGE_TO_EDGE_DISTANCE_PENALTY = 5;

	private static final int DEFAULT_MINIMAL_NODE_CORNER_DISTANCE_PENALTY = 6;

	private static final int DEFAULT_MINIMAL_FIRST_LAST_SEGMENT_LENGTH_PENALTY = 12;

	private static final int DEFAULT_BENDS_IN_NODE_TO_EDGE_DISTANCE_PENALTY = 10;

	private static final int DEFAULT_MONOTONY_VIOLATION_PENALTY = 14;

	private static final int DEFAULT_PARTITION_GRID_CELL_REENTRANCE_PENALTY = 7;

	/**
	 * Largest default. Together with the invalid edge grouping default of 25, it is above every
	 * crossing default.
	 */
	private static final int DEFAULT_PORT_VIOLATION_PENALTY = 115;

	private static final int DEFAULT_INVALID_EDGE_GROUPING_PENALTY = 25;

	private int bendPenalty = DEFAULT_BEND_PENALTY;

	private int edgeCrossingPenalty = DEFAULT_EDGE_CROSSING_PENALTY;

	private int nodeCrossingPenalty = DEFAULT_NODE_CROSSING_PENALTY;

	private int groupNodeCrossingPenalty = DEFAULT_GROUP_NODE_CROSSING_PENALTY;

	private int nodeLabelCrossingPenalty = DEFAULT_NODE_LABEL_CROSSING_PENALTY;

	private int edgeLabelCrossingPenalty = DEFAULT_EDGE_LABEL_CROSSING_PENALTY;

	private int minimalNodeToEdgeDistancePenalty = DEFAULT_MINIMAL_NODE_TO_EDGE_DISTANCE_PENALTY;

	private int minimalGroupNodeToEdgeDistancePenalty = DEFAULT_MINIMAL_GROUP_NODE_TO_EDGE_DISTANCE_PENALTY;

	private int minimalEdgeToEdgeDistancePenalty = DEFAULT_MINIMAL_EDGE_TO_EDGE_DISTANCE_PENALTY;

	private int minimalNodeCornerDistancePenalty = DEFAULT_MINIMAL_NODE_CORNER_DISTANCE_PENALTY;

	private int minimalFirstLastSegmentLengthPenalty = DEFAULT_MINIMAL_FIRST_LAST_SEGMENT_LENGTH_PENALTY;

	private int bendsInNodeToEdgeDistancePenalty = DEFAULT_BENDS_IN_NODE_TO_EDGE_DISTANCE_PENALTY;

	private int monotonyViolationPenalty = DEFAULT_MONOTONY_VIOLATION_PENALTY;

	private int partitionGridCellReentrancePenalty = DEFAULT_PARTITION_GRID_CELL_REENTRANCE_PENALTY;

	private int portViolationPenalty = DEFAULT_PORT_VIOLATION_PENALTY;

	private int invalidEdgeGroupingPenalty = DEFAULT_INVALID_EDGE_GROUPING_PENALTY;

	/**
	 * Creates a new penalty settings instance.
	 */
	protected PenaltySettings()
	{
	}

	/**
	 * Returns the bend penalty.
	 * @return the bend penalty factor
	 * @see #setBendPenalty(int)
	 */
	public int getBendPenalty()
	{
		return bendPenalty;
	}

	/**
	 * Sets the bend penalty.
	 * @param bendPenalty the new bend penalty factor
	 * @see #getBendPenalty()
	 */
	public void setBendPenalty(int bendPenalty)
	{
		// Only negatives are replaced: -1 stores 3, while 0 is kept and switches the bend penalty
		// off.
		this.bendPenalty = bendPenalty < 0 ? DEFAULT_BEND_PENALTY : bendPenalty;
	}

	/**
	 * Returns the edge crossing penalty.
	 * @return the edge crossing penalty factor
	 * @see #setEdgeCrossingPenalty(int)
	 */
	public int getEdgeCrossingPenalty()
	{
		return edgeCrossingPenalty;
	}

	/**
	 * Sets the edge crossing penalty.
	 * @param edgeCrossingPenalty the new edge crossing penalty factor
	 * @see #getEdgeCrossingPenalty()
	 */
	public void setEdgeCrossingPenalty(int edgeCrossingPenalty)
	{
		// -5 stores the default 1. Zero is accepted as given.
		this.edgeCrossingPenalty = edgeCrossingPenalty < 0 ? DEFAULT_EDGE_CROSSING_PENALTY : edgeCrossingPenalty;
	}

	/**
	 * Returns the node crossing penalty.
	 * @return the node crossing penalty factor
	 * @see #setNodeCrossingPenalty(int)
	 */
	public int getNodeCrossingPenalty()
	{
		return nodeCrossingPenalty;
	}

	/**
	 * Sets the node crossing penalty.
	 * @param nodeCrossingPenalty the new node crossing penalty factor
	 * @see #getNodeCrossingPenalty()
	 */
	public void setNodeCrossingPenalty(int nodeCrossingPenalty)
	{
		// A negative value stores 30. Zero and positive values are kept unchanged.
		this.nodeCrossingPenalty = nodeCrossingPenalty < 0 ? DEFAULT_NODE_CROSSING_PENALTY : nodeCrossingPenalty;
	}

	/**
	 * Returns the group node crossing penalty.
	 * @return the group node crossing penalty factor
	 * @see #setGroupNodeCrossingPenalty(int)
	 */
	public int getGroupNodeCrossingPenalty()
	{
		return groupNodeCrossingPenalty;
	}

	/**
	 * Sets the group node crossing penalty.
	 * @param groupNodeCrossingPenalty the new group node crossing penalty factor
	 * @see #getGroupNodeCrossingPenalty()
	 */
	public void setGroupNodeCrossingPenalty(int groupNodeCrossingPenalty)
	{
		// A negative value stores 20. Zero is kept.
		this.groupNodeCrossingPenalty = groupNodeCrossingPenalty < 0 ? DEFAULT_GROUP_NODE_CROSSING_PENALTY : groupNodeCrossingPenalty;
	}

	/**
	 * Returns the node label crossing penalty.
	 * @return the node label crossing penalty factor
	 * @see #setNodeLabelCrossingPenalty(int)
	 */
	public int getNodeLabelCrossingPenalty()
	{
		return nodeLabelCrossingPenalty;
	}

	/**
	 * Sets the node label crossing penalty.
	 * @param nodeLabelCrossingPenalty the new node label crossing penalty factor
	 * @see #getNodeLabelCrossingPenalty()
	 */
	public void setNodeLabelCrossingPenalty(int nodeLabelCrossingPenalty)
	{
		// A negative value stores 13. Zero is kept.
		this.nodeLabelCrossingPenalty = nodeLabelCrossingPenalty < 0 ? DEFAULT_NODE_LABEL_CROSSING_PENALTY : nodeLabelCrossingPenalty;
	}

	/**
	 * Returns the edge label crossing penalty.
	 * @return the edge label crossing penalty factor
	 * @see #setEdgeLabelCrossingPenalty(int)
	 */
	public int getEdgeLabelCrossingPenalty()
	{
		return edgeLabelCrossingPenalty;
	}

	/**
	 * Sets the edge label crossing penalty.
	 * @param edgeLabelCrossingPenalty the new edge label crossing penalty factor
	 * @see #getEdgeLabelCrossingPenalty()
	 */
	public void setEdgeLabelCrossingPenalty(int edgeLabelCrossingPenalty)
	{
		// A negative value stores 13, the same default as for node labels. Zero is kept.
		this.edgeLabelCrossingPenalty = edgeLabelCrossingPenalty < 0 ? DEFAULT_EDGE_LABEL_CROSSING_PENALTY : edgeLabelCrossingPenalty;
	}

	/**
	 * Returns the minimal node to edge distance penalty.
	 * @return the minimal node to edge distance penalty factor
	 * @see #setMinimalNodeToEdgeDistancePenalty(int)
	 */
	public int getMinimalNodeToEdgeDistancePenalty()
	{
		return minimalNodeToEdgeDistancePenalty;
	}

	/**
	 * Sets the minimal node to edge distance penalty.
	 * @param minimalNodeToEdgeDistancePenalty the new minimal node to edge distance penalty factor
	 * @see #getMinimalNodeToEdgeDistancePenalty()
	 */
	public void setMinimalNodeToEdgeDistancePenalty(int minimalNodeToEdgeDistancePenalty)
	{
		// A negative value stores 10. Zero is kept.
		this.minimalNodeToEdgeDistancePenalty = minimalNodeToEdgeDistancePenalty < 0 ? DEFAULT_MINIMAL_NODE_TO_EDGE_DISTANCE_PENALTY : minimalNodeToEdgeDistancePenalty;
	}

	/**
	 * Returns the minimal group node to edge distance penalty.
	 * @return the minimal group node to edge distance penalty factor
	 * @see #setMinimalGroupNodeToEdgeDistancePenalty(int)
	 */
	public int getMinimalGroupNodeToEdgeDistancePenalty()
	{
		return minimalGroupNodeToEdgeDistancePenalty;
	}

	/**
	 * Sets the minimal group node to edge distance penalty.
	 * @param minimalGroupNodeToEdgeDistancePenalty the new minimal group node to edge distance penalty factor
	 * @see #getMinimalGroupNodeToEdgeDistancePenalty()
	 */
	public void setMinimalGroupNodeToEdgeDistancePenalty(int minimalGroupNodeToEdgeDistancePenalty)
	{
		// A negative value stores 10. Zero is kept.
		this.minimalGroupNodeToEdgeDistancePenalty = minimalGroupNodeToEdgeDistancePenalty < 0 ? DEFAULT_MINIMAL_GROUP_NODE_TO_EDGE_DISTANCE_PENALTY : minimalGroupNodeToEdgeDistancePenalty;
	}

	/**
	 * Returns the minimal edge to edge distance penalty.
	 * @return the minimal edge to edge distance penalty factor
	 * @see #setMinimalEdgeToEdgeDistancePenalty(int)
	 */
	public int getMinimalEdgeToEdgeDistancePenalty()
	{
		return minimalEdgeToEdgeDistancePenalty;
	}

	/**
	 * Sets the minimal edge to edge distance penalty.
	 * @param minimalEdgeToEdgeDistancePenalty the new minimal edge to edge distance penalty factor
	 * @see #getMinimalEdgeToEdgeDistancePenalty()
	 */
	public void setMinimalEdgeToEdgeDistancePenalty(int minimalEdgeToEdgeDistancePenalty)
	{
		// A negative value stores 5. Zero is kept.
		this.minimalEdgeToEdgeDistancePenalty = minimalEdgeToEdgeDistancePenalty < 0 ? DEFAULT_MINIMAL_EDGE_TO_EDGE_DISTANCE_PENALTY : minimalEdgeToEdgeDistancePenalty;
	}

	/**
	 * Returns the minimal node corner distance penalty.
	 * @return the minimal node corner distance penalty factor
	 * @see #setMinimalNodeCornerDistancePenalty(int)
	 */
	public int getMinimalNodeCornerDistancePenalty()
	{
		return minimalNodeCornerDistancePenalty;
	}

	/**
	 * Sets the minimal node corner distance penalty.
	 * @param minimalNodeCornerDistancePenalty the new minimal node corner distance penalty factor
	 * @see #getMinimalNodeCornerDistancePenalty()
	 */
	public void setMinimalNodeCornerDistancePenalty(int minimalNodeCornerDistancePenalty)
	{
		// A negative value stores 6. Zero is kept.
		this.minimalNodeCornerDistancePenalty = minimalNodeCornerDistancePenalty < 0 ? DEFAULT_MINIMAL_NODE_CORNER_DISTANCE_PENALTY : minimalNodeCornerDistancePenalty;
	}

	/**
	 * Returns the minimal first/last segment length penalty.
	 * @return the minimal first/last segment length penalty factor
	 * @see #setMinimalFirstLastSegmentLengthPenalty(int)
	 */
	public int getMinimalFirstLastSegmentLengthPenalty()
	{
		return minimalFirstLastSegmentLengthPenalty;
	}

	/**
	 * Sets the minimal first/last segment length penalty.
	 * @param minimalFirstLastSegmentLengthPenalty the new minimal first/last segment length penalty factor
	 * @see #getMinimalFirstLastSegmentLengthPenalty()
	 */
	public void setMinimalFirstLastSegmentLengthPenalty(int minimalFirstLastSegmentLengthPenalty)
	{
		// A negative value stores 12. Zero is kept.
		this.minimalFirstLastSegmentLengthPenalty = minimalFirstLastSegmentLengthPenalty < 0 ? DEFAULT_MINIMAL_FIRST_LAST_SEGMENT_LENGTH_PENALTY : minimalFirstLastSegmentLengthPenalty;
	}

	/**
	 * Returns the bends too close to node penalty.
	 * @return the bends too close to node penalty factor
	 * @see #setBendsInNodeToEdgeDistancePenalty(int)
	 */
	public int getBendsInNodeToEdgeDistancePenalty()
	{
		return bendsInNodeToEdgeDistancePenalty;
	}

	/**
	 * Sets the bends too close to node penalty.
	 * @param bendsInNodeToEdgeDistancePenalty the new bends too close to node penalty factor
	 * @see #getBendsInNodeToEdgeDistancePenalty()
	 */
	public void setBendsInNodeToEdgeDistancePenalty(int bendsInNodeToEdgeDistancePenalty)
	{
		// A negative value stores 10. Zero is kept.
		this.bendsInNodeToEdgeDistancePenalty = bendsInNodeToEdgeDistancePenalty < 0 ? DEFAULT_BENDS_IN_NODE_TO_EDGE_DISTANCE_PENALTY : bendsInNodeToEdgeDistancePenalty;
	}

	/**
	 * Returns the monotony violation penalty.
	 * @return the monotony violation penalty
	 * @see #setMonotonyViolationPenalty(int)
	 */
	public int getMonotonyViolationPenalty()
	{
		return monotonyViolationPenalty;
	}

	/**
	 * Sets the monotony violation penalty.
	 * @param monotonyViolationPenalty the new monotony violation penalty factor
	 * @see #getMonotonyViolationPenalty()
	 */
	public void setMonotonyViolationPenalty(int monotonyViolationPenalty)
	{
		// A negative value stores 14. Zero is kept.
		this.monotonyViolationPenalty = monotonyViolationPenalty < 0 ? DEFAULT_MONOTONY_VIOLATION_PENALTY : monotonyViolationPenalty;
	}

	/**
	 * Returns the penalty for edge paths that leave and reenter a partition grid cell.
	 *
	 * @return the partition grid cell reentrance penalty
	 * @see #setPartitionGridCellReentrancePenalty(int)
	 */
	public int getPartitionGridCellReentrancePenalty()
	{
		return partitionGridCellReentrancePenalty;
	}

	/**
	 * Sets the penalty for edge paths that leave and reenter a partition grid cell.
	 *
	 * @param partitionGridCellReentrancePenalty the partition grid cell reentrance penalty
	 * @see #getPartitionGridCellReentrancePenalty()
	 */
	public void setPartitionGridCellReentrancePenalty(int partitionGridCellReentrancePenalty)
	{
		// A negative value stores 7. Zero is kept.
		this.partitionGridCellReentrancePenalty = partitionGridCellReentrancePenalty < 0 ? DEFAULT_PARTITION_GRID_CELL_REENTRANCE_PENALTY : partitionGridCellReentrancePenalty;
	}

	/**
	 * Returns the edge port constraint violation penalty.
	 * @return the edge port constraint violation penalty
	 * @see #setPortViolationPenalty(int)
	 */
	public int getPortViolationPenalty()
	{
		return portViolationPenalty;
	}

	/**
	 * Sets the edge port constraint violation penalty.
	 * @param portViolationPenalty the new edge port constraint violation penalty factor
	 * @see #getPortViolationPenalty()
	 */
	public void setPortViolationPenalty(int portViolationPenalty)
	{
		// A negative value stores 115. Zero is kept.
		this.portViolationPenalty = portViolationPenalty < 0 ? DEFAULT_PORT_VIOLATION_PENALTY : portViolationPenalty;
	}

	/**
	 * Returns the edge grouping violation penalty.
	 *
	 * @return the penalty for violating edge grouping constraints.
	 * @see #setInvalidEdgeGroupingPenalty(int)
	 */
	public int getInvalidEdgeGroupingPenalty() {
		return this.invalidEdgeGroupingPenalty;
	}

	/**
	 * Sets the penalty for edge grouping constraint violations.
	 * @param invalidEdgeGroupingPenalty The new penalty. Negative values reset it to the default.
	 * See {@link #getInvalidEdgeGroupingPenalty()} for details.
	 */
	public void setInvalidEdgeGroupingPenalty(int invalidEdgeGroupingPenalty) {
		// A negative value stores 25. Zero is kept.
		this.invalidEdgeGroupingPenalty = invalidEdgeGroupingPenalty < 0 ? DEFAULT_INVALID_EDGE_GROUPING_PENALTY : invalidEdgeGroupingPenalty;
	}

	/**
	 * Creates an exact copy of this penalty settings instance and returns it.
	 * @return an exact copy of this penalty settings instance.
	 */
	public PenaltySettings createCopy()
	{
		// The copy has the dynamic type chosen by newInstance. Without an override there, a
		// subclass gets back a plain PenaltySettings.
		PenaltySettings copy = newInstance();
		// Values are read through the getters, so a subclass overriding a getter has its returned
		// value copied rather than the stored field. Fields added by subclasses are not copied
		// here.
		copy.bendPenalty = getBendPenalty();
		copy.edgeCrossingPenalty = getEdgeCrossingPenalty();
		copy.nodeCrossingPenalty = getNodeCrossingPenalty();
		copy.groupNodeCrossingPenalty = getGroupNodeCrossingPenalty();
		copy.nodeLabelCrossingPenalty = getNodeLabelCrossingPenalty();
		copy.edgeLabelCrossingPenalty = getEdgeLabelCrossingPenalty();
		copy.minimalNodeToEdgeDistancePenalty = getMinimalNodeToEdgeDistancePenalty();
		copy.minimalGroupNodeToEdgeDistancePenalty = getMinimalGroupNodeToEdgeDistancePenalty();
		copy.minimalEdgeToEdgeDistancePenalty = getMinimalEdgeToEdgeDistancePenalty();
		copy.minimalNodeCornerDistancePenalty = getMinimalNodeCornerDistancePenalty();
		copy.minimalFirstLastSegmentLengthPenalty = getMinimalFirstLastSegmentLengthPenalty();
		copy.bendsInNodeToEdgeDistancePenalty = getBendsInNodeToEdgeDistancePenalty();
		copy.monotonyViolationPenalty = getMonotonyViolationPenalty();
		copy.partitionGridCellReentrancePenalty = getPartitionGridCellReentrancePenalty();
		copy.portViolationPenalty = getPortViolationPenalty();
		copy.invalidEdgeGroupingPenalty = getInvalidEdgeGroupingPenalty();
		return copy;
	}

	/**
	 * Creates a new instance of the same dynamic type as this instance.
	 * This method is called by {@link #createCopy()} to create the returned exact copy.
	 * Subclasses that override this method must return a new instance of their dynamic
	 * type from this method.
	 * @return a new instance of this type with default attributes.
	 */
	protected PenaltySettings newInstance()
	{
		// Starts from all defaults. createCopy then overwrites every penalty field.
		return new PenaltySettings();
	}
}
