package y.base;

/**
 * A cursor that walks over a sequence of objects.
 */
public interface YCursor {
  /** Whether the cursor points at an element. */
  boolean ok();

  /** Moves the cursor to the next element. */
  void next();

  /** Moves the cursor to the previous element. */
  void prev();

  /** Moves the cursor to the last element. */
  void toLast();

  /** The current element, or null when the cursor is not ok. */
  Object current();
}
