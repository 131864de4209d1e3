/*
 * Debug helper with static methods only; messages go to System.err, one per line.
 */
package y.util;

/**
 * Debug output.
 */
public class D {
  private D() {
  }

  /** Prints a message about an unexpected state to the error stream. */
  public static void bug(String message) {
    System.err.println(message);
  }
}
