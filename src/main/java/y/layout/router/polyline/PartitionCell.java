package y.layout.router.polyline;

import java.util.HashMap;

import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.PortCandidate;
import y.layout.PortConstraint;

/**
 * This class represents a cell of the partition grid.
 * 
 * 
 */
public class PartitionCell {
	
	/**
	 * Enumeration of <code>PartitionCell</code> borders.
	 */
	public static class PartitionCellBorder {
		
		/** The northern border. */
		public static final PartitionCellBorder NORTH = new PartitionCellBorder();
		/** The southern border. */
		public static final PartitionCellBorder SOUTH = new PartitionCellBorder();
		/** The eastern border. */
		public static final PartitionCellBorder EAST = new PartitionCellBorder();
		/** The western border. */
		public static final PartitionCellBorder WEST = new PartitionCellBorder();
		
		/** Creates a new instance of <code>PartitionCellBorder</code> */
		private PartitionCellBorder() {
		}
		
		/**
		 * Returns a <code>PartitionCellBorder</code> at the corresponding
		 * cell border when connecting with the specified {@link Direction}.
		 */
		public static PartitionCellBorder valueOfExitDirection(final Direction exitDir) {
			// Any other direction, including null, yields null, which callers must handle.
			if (Direction.UP == exitDir) {
				return NORTH;
			}
			if (Direction.DOWN == exitDir) {
				return SOUTH;
			}
			if (Direction.LEFT == exitDir) {
				return WEST;
			}
			if (Direction.RIGHT == exitDir) {
				return EAST;
			}
			return null;
		}
		
		/**
		 * Returns a <code>PartitionCellBorder</code> at the corresponding
		 * cell border when connecting with the specified {@link Direction}.
		 */
		public static PartitionCellBorder valueOfEnterDirection(final Direction entryDir) {
			// The entry border is the one the mirrored direction exits through.
			return valueOfExitDirection(entryDir.getMirror());
		}
		
		/**
		 * Returns a <code>PartitionCellBorder</code> at the corresponding
		 * cell border location when connecting with the specified {@link PortConstraint}.
		 */
		public static PartitionCellBorder valueOfPortConstraint(final PortConstraint pc) {
			// Checks run north, south, east, west, and the first match wins. A constraint at no
			// side yields null.
			if (pc.isAtNorth()) {
				return NORTH;
			}
			if (pc.isAtSouth()) {
				return SOUTH;
			}
			if (pc.isAtEast()) {
				return EAST;
			}
			if (pc.isAtWest()) {
				return WEST;
			}
			return null;
		}
		
		/**
		 * Returns a <code>PartitionCellBorder</code> at the corresponding
		 * cell border location when connecting with the specified {@link PortCandidate}.
		 */
		public static PartitionCellBorder valueOfPortCandidate(final PortCandidate pc) {
			return valueOfPortConstraint(pc.toPortConstraint());
		}
		
		/**
		 * Returns the <code>PartitionCellBorder</code> at the mirror position:
		 * E.g. NORTH for SOUTH etc. 
		 */
		public PartitionCellBorder getMirrorBorder() {
			if (this == NORTH) {
				return SOUTH;
			}
			if (this == SOUTH) {
				return NORTH;
			}
			if (this == WEST) {
				return EAST;
			}
			if (this == EAST) {
				return WEST;
			}
			return null;
		}
	}
	
	/**
	 * This counter is shared by all cells, so ids stay unique only between calls to resetIds.
	 */
	private static int nextId = 0;
	
	/**
	 * Determines the position of this cell within the partition grid.
	 */
	private final Partition partition;
	/**
	 * A helper data structure that captures the partition cell's outline.
	 */
	private final YRectangle bounds;
	/**
	 * Null until setState is called.
	 */
	private CellSpanTracker state;
	
	private final HashMap userData;
	private final int cellId;
	
	/**
	 * Null until setAuxMap is called; getAuxMap does not create one.
	 */
	private HashMap auxMap;
	
	
	/**
	 * Constructs a <code>PartitionCell</code> instance.
	 * @param bounds a rectangle representing the cell's outline
	 * @param partition the cell's position within the virtual grid
	 */
	public PartitionCell(YRectangle bounds, Partition partition) {
		// The rectangle is kept by reference and returned as-is by getBounds, so the min and max
		// getters reflect any change made to it.
		this.bounds = bounds;
		// The id is drawn once at construction and never changes afterward.
		this.cellId = nextId++;
		this.partition = partition;
		userData = new HashMap();
	}
	
	/**
	 * Constructs a <code>PartitionCell</code> instance.
	 * @param x cell X,Y position and the cell's extension
	 */
	public PartitionCell(double x, double y, double width, double height, Partition partition) {
		this(new YRectangle(x, y, width, height), partition);
	}
	
	/**
	 * Associates arbitrary data with this cell.
	 * @param key the key by which the data can be retrieved with
	 * {@link #getData(Object)}
	 * @param data the data object
	 * @return the old cell data object for the given key, or <code>null</code>
	 * @see #getData(Object)
	 * @see #removeData(Object)
	 * @see #clearData()
	 */
	public Object putData(final Object key, final Object data) {
		// A null return means either no earlier entry or a stored null.
		return userData.put(key, data);
	}
	
	/**
	 * Returns the data associated with this cell for the given key.
	 * Arbitrary data can be stored per cell with {@link #putData(Object, Object)}.
	 * @param key the key by which the data can be retrieved
	 * @return data the data object
	 * @see #putData(Object, Object)
	 * @see #removeData(Object)
	 * @see #clearData()
	 */
	public Object getData(final Object key) {
		return userData.get(key);
	}
	
	/**
	 * Removes the data associated with this cell for the given key.
	 * @param key the key by which the data can be retrieved
	 * @return data the data object
	 * @see #getData(Object)
	 * @see #putData(Object, Object)
	 * @see #clearData()
	 */
	public Object removeData(final Object key) {
		return userData.remove(key);
	}
	
	/**
	 * Removes all data associated with this cell.
	 */
	public void clearData() {
		userData.clear();
	}
	
	CellSpanTracker getState() {
		return state;
	}
	
	void setState(CellSpanTracker state) {
		this.state = state;
	}
	
	HashMap getAuxMap() {
		return auxMap;
	}
	
	void setAuxMap(HashMap auxMap) {
		this.auxMap = auxMap;
	}
	
	/**
	 * Determines the position of this cell within the partition grid.
	 */
	public Partition getPartition() {
		return partition;
	}
	
	/**
	 * Returns an identifier of this cell, taken from a counter.
	 */
	public int getId() {
		return cellId;
	}
	
	/**
	 * Resets the ID generator.
	 */
	static void resetIds() {
		nextId = 0;
	}
	
	/**
	 * Returns the bounds of this cell.
	 * @return the cell's outline
	 */
	public YRectangle getBounds() {
		return bounds;
	}
	
	/**
	 * Gets the domain of the cell.
	 * @return the minimum x coordinate of the cell.
	 */
	public double getMinX() {
		return bounds.getX();
	}
	
	/**
	 * Gets the range of the cell.
	 * @return the minimum y coordinate of the cell.
	 */
	public double getMinY() {
		return bounds.getY();
	}
	
	/**
	 * Gets the maximum x coordinate of this cell.
	 * @return the maximum x coordinate of this cell.
	 */
	public double getMaxX() {
		return bounds.getX() + bounds.getWidth();
	}
	
	/**
	 * Gets the maximum y coordinate of this cell.
	 * @return the maximum y coordinate of this cell.
	 */
	public double getMaxY() {
		return bounds.getY() + bounds.getHeight();
	}
	
	/**
	 * Gets the width of this cell.
	 */
	public double getWidth() {
		return bounds.getWidth();
	}
	
	/**
	 * Gets the height of this cell.
	 */
	public double getHeight() {
		return bounds.getHeight();
	}

	/**
	 * Creates an {@link OrthogonalInterval} instance that spans the given
	 * border of this cell.
	 * @param location the border specifying the interval location
	 */
	public OrthogonalInterval createBorderInterval(
			PartitionCellBorder location) {
		// North and south give horizontal intervals over minX..maxX at minY and maxY. West and
		// east give vertical intervals over minY..maxY at minX and maxX.
		if (location == PartitionCellBorder.NORTH) {
			return new OrthogonalInterval(
					getMinX(), getMaxX(), getMinY(), false);
		} else if (location == PartitionCellBorder.SOUTH) {
			return new OrthogonalInterval(
					getMinX(), getMaxX(), getMaxY(), false);
		} else if (location == PartitionCellBorder.WEST) {
			return new OrthogonalInterval(
					getMinY(), getMaxY(), getMinX(), true);
		} else if (location == PartitionCellBorder.EAST) {
			return new OrthogonalInterval(
					getMinY(), getMaxY(), getMaxX(), true);
		} else {
			// A null or unknown border yields null.
			return null;
		}
	}
	
}
