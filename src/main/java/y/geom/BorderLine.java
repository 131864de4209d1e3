/*
 * Represents one side of a shape as sorted, non-overlapping closed intervals, each with a constant
 * value. getDistanceTo compares two lines by scanning their segments with a start index that only
 * moves forward. mergeWithMax and mergeWithMin rebuild the segment list from the sorted interval
 * ends of both lines. addOffset and addValueOffset shift all segments in place. Every method
 * relies on the segments staying sorted by position, which merge keeps by emitting pieces in the
 * order of the ends.
 */
package y.geom;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A piecewise constant function over an axis, defined on a set of closed intervals. It describes
 * one side of a shape: for each position along the axis, how far the shape reaches.
 */
public class BorderLine {
  /** The pieces, sorted along the axis; neighbouring pieces may touch but not overlap. */
  private ArrayList segments = new ArrayList();

  /** Creates a border line with the value v on the whole axis. */
  public BorderLine(double v) {
    this(-Double.MAX_VALUE, Double.MAX_VALUE, v);
  }

  /** Creates a border line with the value v on [min, max]. */
  public BorderLine(double min, double max, double v) {
    segments.add(new Segment(min, max, v));
  }

  /**
   * Returns how far <code>other</code> lies beyond this line: the smallest difference
   * <code>other(t) - this(t)</code> over the positions t where both are defined, or
   * <code>Double.MAX_VALUE</code> if there are none.
   */
  public double getDistanceTo(BorderLine other) {
    double distance = Double.MAX_VALUE;
    // first only moves forward: a segment of other that ends before a starts also ends before
    // every later a, since both lists are sorted.
    int first = 0;
    for (int i = 0; i < segments.size(); i++) {
      Segment a = (Segment) segments.get(i);
      while (first < other.segments.size() && ((Segment) other.segments.get(first)).max < a.min) {
        first++;
      }
      for (int j = first; j < other.segments.size(); j++) {
        Segment b = (Segment) other.segments.get(j);
        // Intervals are closed, so segments that only touch still count: this = [0,10] with value
        // 5 and other = [10,20] with value 8 give 3.
        if (b.min > a.max) {
          break;
        }
        // The difference is negative where other lies below this line.
        distance = Math.min(distance, b.value - a.value);
      }
    }
    return distance;
  }

  /** Returns the largest value. */
  public double getMaxValue() {
    // Starts at the lowest finite double so that any segment value replaces it.
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < segments.size(); i++) {
      max = Math.max(max, ((Segment) segments.get(i)).value);
    }
    return max;
  }

  /** Makes this line the pointwise maximum of both lines, defined on the union of their domains. */
  public void mergeWithMax(BorderLine other) {
    merge(other, true);
  }

  /** Makes this line the pointwise minimum of both lines, defined on the union of their domains. */
  public void mergeWithMin(BorderLine other) {
    merge(other, false);
  }

  /** Shifts the domain by delta along the axis. */
  public void addOffset(double delta) {
    for (int i = 0; i < segments.size(); i++) {
      Segment s = (Segment) segments.get(i);
      s.min += delta;
      s.max += delta;
    }
  }

  /** Adds delta to all values. */
  public void addValueOffset(double delta) {
    for (int i = 0; i < segments.size(); i++) {
      ((Segment) segments.get(i)).value += delta;
    }
  }

  private void merge(BorderLine other, boolean max) {
    // Walks over the sorted interval ends; each end is a point piece, and the open stretch up to the
    // next end is another. Each piece gets the combined value of all intervals covering it.
    double[] ends = new double[2 * (segments.size() + other.segments.size())];
    int n = 0;
    for (int k = 0; k < 2; k++) {
      ArrayList list = k == 0 ? segments : other.segments;
      for (int i = 0; i < list.size(); i++) {
        ends[n++] = ((Segment) list.get(i)).min;
        ends[n++] = ((Segment) list.get(i)).max;
      }
    }
    // Sorting the ends of both lines puts the piece boundaries in order along the axis; repeated
    // ends are skipped in the loop below.
    Arrays.sort(ends);
    ArrayList result = new ArrayList();
    int i1 = 0;
    int i2 = 0;
    for (int k = 0; k < n; k++) {
      double p = ends[k];
      // Each distinct end is handled once; only its first occurrence emits pieces.
      if (k > 0 && p == ends[k - 1]) {
        continue;
      }
      // Both indices only move forward as p grows, since intervals that end before p cannot cover
      // this or any later piece.
      i1 = skip(segments, i1, p);
      i2 = skip(other.segments, i2, p);
      // For this = [0,10] with value 5 and other = [5,20] with value 8, merged with max, the
      // pieces are [0,0]=5, [0,5]=5, [5,5]=8, [5,10]=8, [10,10]=8, [10,20]=8 and [20,20]=8. append
      // joins them into [0,5]=5 and [5,20]=8.
      append(result, p, p, cover(other.segments, i2, p, p, cover(segments, i1, p, p, Double.NaN, max), max));
      int next = k + 1;
      // Finds the next end greater than p, so the stretch runs between two distinct ends; after
      // the last end there is no stretch.
      while (next < n && ends[next] == p) {
        next++;
      }
      if (next < n) {
        double q = ends[next];
        // An interval counts only if it contains all of [p, q]; since no end lies strictly between
        // p and q, no interval covers just part of it.
        append(result, p, q, cover(other.segments, i2, p, q, cover(segments, i1, p, q, Double.NaN, max), max));
      }
    }
    // This line's segments are replaced; other keeps its own.
    segments = result;
  }

  /** Returns the first index from i on whose interval does not end before p. */
  private static int skip(ArrayList list, int i, double p) {
    // Because the list is sorted, the intervals skipped here all end before p.
    while (i < list.size() && ((Segment) list.get(i)).max < p) {
      i++;
    }
    return i;
  }

  /** Combines v (NaN = undefined) with the values of the intervals from index i on that cover [from, to]. */
  private static double cover(ArrayList list, int i, double from, double to, double v, boolean max) {
    for (; i < list.size(); i++) {
      Segment s = (Segment) list.get(i);
      // Intervals are sorted by start, so once one starts after from, none of the rest covers the
      // piece.
      if (s.min > from) {
        break;
      }
      if (s.max >= to) {
        // NaN means no interval has covered the piece yet, so the first covering value is taken as
        // it is.
        v = Double.isNaN(v) ? s.value : (max ? Math.max(v, s.value) : Math.min(v, s.value));
      }
    }
    return v;
  }

  /** Appends the piece [from, to] with value v; an equal-valued touching last piece is extended. */
  private static void append(ArrayList list, double from, double to, double v) {
    // A piece covered by neither line is left out, which leaves a gap in the domain.
    if (Double.isNaN(v)) {
      return;
    }
    if (!list.isEmpty()) {
      Segment last = (Segment) list.get(list.size() - 1);
      // Exact comparison works because both ends come from the same sorted array: [0,0]=5 followed
      // by [0,5]=5 becomes [0,5]=5.
      if (last.max == from && last.value == v) {
        last.max = to;
        return;
      }
    }
    list.add(new Segment(from, to, v));
  }

  private static class Segment {
    double min;
    double max;
    double value;

    Segment(double min, double max, double value) {
      this.min = min;
      this.max = max;
      this.value = value;
    }
  }
}
