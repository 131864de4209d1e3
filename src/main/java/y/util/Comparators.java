/*
 * Stateless ordering and sorting helpers; the private constructor blocks instances.
 */
package y.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Comparison and sorting helpers.
 */
public class Comparators {
  private Comparators() {
  }

  /** -1, 0 or 1 as a is less than, equal to or greater than b. */
  public static int compare(int a, int b) {
    // Avoids a - b, which can overflow: compare(Integer.MIN_VALUE, 1) gives -1, where the
    // difference would wrap to a positive number.
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  /** -1, 0 or 1 as a is less than, equal to or greater than b. */
  public static int compare(double a, double b) {
    // Both tests are false for NaN, so compare(Double.NaN, 1.0) returns 0.
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  /** Sorts the list in place; equal elements keep their order. A null comparator means natural order. */
  public static void sort(List list, Comparator c) {
    Collections.sort(list, c);
  }
}
