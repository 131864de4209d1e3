package y.layout.router.polyline;

/**
 * This class captures the
 * concept of a grid by employing a lattice as virtual two dimensional grid.
 * 
 * 
 */
public final class Grid {
	
	private static final double MIN_SPACING = 1.0d;
	private static final double EPSILON = 0.000001d;

	private final double originX;
	private final double originY;
	private final double spacing;
	
	
	/**
	 * Initializes this instance.
	 * @param originX the origin's x coordinate
	 * @param originY the origin's y coordinate
	 * @param spacing the distance between grid lines
	 */
	public Grid(final double originX, final double originY,
			final double spacing) {
		this.originX = originX;
		this.originY = originY;
		// Clamping keeps the divisions in floorIndex and ceilIndex away from zero or negative
		// spacing; for example, 0 or -5 becomes 1.0.
		this.spacing = Math.max(MIN_SPACING, spacing);
	}
	
	
	/**
	 * Gets the origin's x coordinate.
	 */
	public double getOriginX() {
		return originX;
	}
	
	/**
	 * Gets the origin's y coordinate.
	 */
	public double getOriginY() {
		return originY;
	}
	
	/**
	 * Gets the distance between two lattice rows or columns.
	 */
	public double getSpacing() {
		return spacing;
	}
	
	/**
	 * Tests whether the given interval fits into a grid rectangle. 
	 */
	boolean fits(final Interval range, final boolean isHorizontal) {
		// A bound at plus or minus Double.MAX_VALUE counts as unbounded, so any spacing fits.
		if (range.getMin() == -Double.MAX_VALUE
				|| range.getMax() == Double.MAX_VALUE) {
			// Can alway fit into infinite range
			return true;
		} else {
			// floorIndex gives the line strictly before min, so this tests whether one full
			// spacing from that line still reaches max, within EPSILON. With origin 0, spacing 10
			// and range [12, 22], gridMin is 10 and 20 <= 22 holds.
			final int index = floorIndex(range.getMin(), isHorizontal);
			final double gridMin = toCoordinate(index, isHorizontal);
			return gridMin + spacing <= range.getMax() + EPSILON;
		}
	}
	
	/**
	 * Returns 0 for unbounded ranges, -1 if no window fits, or else the number of halving steps
	 * after which the window ending at gridMax lies below max. With origin 0, spacing 10 and range
	 * [12, 16], the window 10..20 is too wide, 10..15 fits, and 1 is returned.
	 */
	int findGridIndex(final Interval range, final boolean isHorizontal,
			final int numGridLinesMin) {
		if (range.getMin() == -Double.MAX_VALUE
				|| range.getMax() == Double.MAX_VALUE) {
			// Can always fit into infinite range
			return 0;
		} else {
			final int index0 = floorIndex(range.getMin(), isHorizontal);
			double gridMin = toCoordinate(index0, isHorizontal);
			double gridMax = gridMin + spacing;
			// The loop runs numGridLinesMin + 1 times, so 0 still performs one full-spacing test.
			for (int i = 0; i <= numGridLinesMin; i++) {
				final double localMax = range.getMax() + EPSILON;
				final int s = gridMax < localMax ? -1 : gridMax == localMax ? 0
						: 1;
				if (s <= 0) {
					return i;
				} else {
					// The lower end moves up only while the midpoint stays below min minus
					// EPSILON; otherwise the window shrinks from above.
					final double middle = (gridMin + gridMax) / 2d;
					if (middle < range.getMin() - EPSILON) {
						gridMin = middle;
					} else {
						gridMax = middle;
					}
				}
			}
			return -1;
		}
	}
	
	/**
	 * Tests whether a grid line lies inside the given range.
	 */
	boolean isOnGrid(final Interval range, final boolean isHorizontal) {
		return fits(range, isHorizontal);
	}
	
	boolean fitsOrthogonal(final OrthogonalInterval orthogonal) {
		// A vertical interval spans y, so the horizontal flag is its negation.
		return fits(orthogonal.getRange(), !orthogonal.isVertical());
	}
	
	/**
	 * Converts a grid row or column to the corresponding world coordinate. 
	 */
	double toCoordinate(final int index, final boolean isHorizontal) {
		// Index may be negative; with origin 5, spacing 10 and index -2 this gives -15.
		return index * spacing + (isHorizontal ? originX : originY);
	}
	
	/**
	 * Get the grid row or column whose world coordinate equals or is just
	 * before the given coordinate.
	 */
	int floorIndex(final double coordinate, final boolean isHorizontal) {
		final double origin = isHorizontal ? originX : originY;
		// Subtracting EPSILON before flooring, together with the check below, makes the result
		// strictly before the coordinate. With origin 0 and spacing 10, coordinate 20 gives index
		// 1, and 25 gives index 2.
		int index = (int)
				Math.floor((coordinate - origin) / spacing - EPSILON);
		final double indexCoordinate = toCoordinate(index, isHorizontal);
		// If rounding still lands on or past the coordinate, step back one line.
		if (indexCoordinate >= coordinate) {
			--index;
		}
		return index;
	}
	
	/**
	 * Get the grid row or column whose world coordinate is equal to or just
	 * after the given coordinate.
	 */
	int ceilIndex(final double coordinate, final boolean isHorizontal) {
		final double origin = isHorizontal ? originX : originY;
		// This mirrors floorIndex, so the result is strictly after the coordinate; coordinate 20
		// gives index 3.
		int index = (int)
				Math.ceil((coordinate - origin) / spacing + EPSILON);
		final double indexCoordinate = toCoordinate(index, isHorizontal);
		if (indexCoordinate <= coordinate) {
			++index;
		}
		return index;
	}

	/**
	 * Constructs a grid aligned line segment that lies entirely within the
	 * given range. 
	 */
	OrthogonalInterval getInnerInterval(final OrthogonalInterval range) {
		final Interval inner = getInnerRange(
				range.getRange(), !range.isVertical());
		if (inner != null) {
			return new OrthogonalInterval(
					inner, range.getLocation(), range.isVertical());
		}
		return null;
	}
	
	/**
	 * Constructs the largest grid aligned interval that lies entirely within
	 * the given range, or <code>null</code>, if there is no such interval. 
	 */
	Interval getInnerRange(final Interval range, final boolean isHorizontal) {
		// Floor + 1 and ceil - 1 give the first line at or after min and the last at or before
		// max. With spacing 10, range [20, 45] yields [20, 40], and [12, 18] yields null.
		final int leftIndex = floorIndex(range.getMin(), isHorizontal) + 1;
		final int rightIndex = ceilIndex(range.getMax(), isHorizontal) - 1;
		if (rightIndex >= leftIndex) {
			final double left = toCoordinate(leftIndex, isHorizontal);
			final double right = toCoordinate(rightIndex, isHorizontal);
			return new Interval(left, right);
		} else {
			return null;
		}
	}
	
	/**
	 * Finds the grid row or column that is nearest to the given coordinate
	 * and lies within the given range.  
	 */
	double nearestCoordinate(
			final double coordinate, final Interval range,
			final boolean isHorizontal) {
		return nearestCoordinateWithin(coordinate, range, isHorizontal, 0);
	}
	
	/**
	 * Finds the grid row or column that is nearest to the given coordinate
	 * and lies within the given range.
	 * If no grid line is found within the given range using up to
	 * <code>depth</code> refinement steps, then
	 * positive infinity is returned.  
	 */
	double nearestCoordinateWithin(
			final double coordinate, final Interval range,
			final boolean isHorizontal, final int depth) {
		// With depth 0 this only checks that a full-spacing window fits.
		if (findGridIndex(range, isHorizontal, depth) >= 0) {
			// There is grid line that lies between
			// minCoordinate and maxCoordinate.
			// Find the closest grid line inside that partition.
			final double closest = range.getClosest(coordinate);
			
			// A binary search variant.
			// This implementation ensures that closest is inside
			// the range [gridMin, gridMax], thereby avoiding
			// rounding issues when gridMax is just before range.getMin
			// or just after range.getMax.
			double gridMin = toCoordinate(floorIndex(closest, isHorizontal),
					isHorizontal);
			double gridMax = gridMin + spacing;
			
			int s = 0;
			// Each step halves the window, so after depth steps its width is spacing / 2^depth,
			// for example 8 with depth 2 gives 2. The candidates may then lie between grid lines.
			for (int i = 0; i < depth; i++) {
				final double middle = (gridMin + gridMax) / 2d;
				s = (middle > closest) ? 1
						: (middle == closest ? 0 : -1);
				if (s >= 0) {
					gridMax = middle;
				} else {
					gridMin = middle;
				}
			}
			
			// On equal distances s is 0, which prefers the lower candidate.
			final double gridMinDistance = Math.abs(gridMin - coordinate);
			final double gridMaxDistance = Math.abs(gridMax - coordinate);
			s = gridMinDistance < gridMaxDistance ? -1
					: (gridMinDistance == gridMaxDistance ? 0 : 1);
			final boolean prefersLow = s <= 0;

			// Use grid line from within the range to avoid rounding issues.
			final double gridMinRangeDistance = range.distanceTo(gridMin);
			final double gridMaxRangeDistance = range.distanceTo(gridMax);
			
			// && binds tighter than ||, so gridMin wins if it is preferred and lies within EPSILON
			// of the range, or if gridMax lies outside while gridMin is closer to the range.
			if (prefersLow && gridMinRangeDistance < EPSILON
					|| gridMaxRangeDistance > EPSILON
					&& gridMinRangeDistance < gridMaxRangeDistance) {
				return gridMin;
			} else {
				return gridMax;
			}
		} else {
			// No grid line in that partition
			return Double.POSITIVE_INFINITY;
		}
	}
	
	/**
	 * Finds the grid row or column that is nearest to the given coordinate
	 * and lies within the given orthogonal range.
	 */
	double nearestCoordinate(final double coordinate, final OrthogonalInterval range) {
		return nearestCoordinate(coordinate, range.getRange(),
				!range.isVertical());
	}
	
	public String toString() {
		return new StringBuffer().append("Grid[(").append(originX).
				append(";").append(originY).append("); ").append(spacing).
				append("]").toString();
	}
	
	double distanceToGrid(
			final double coordinate, final OrthogonalInterval range) {
		final double nearestCoordinate = nearestCoordinate(coordinate, range);
		// The no-line result passes through as infinity instead of a distance.
		if (nearestCoordinate == Double.POSITIVE_INFINITY) {
			return Double.POSITIVE_INFINITY;
		} else {
			return Math.abs(coordinate - nearestCoordinate);
		}
	}
	
}
