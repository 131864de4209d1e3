/*
 * Predicate over arbitrary objects: accept returns true for those that pass.
 */
package y.util;

/**
 * Decides which objects pass.
 */
public interface Filter {
  boolean accept(Object o);
}
