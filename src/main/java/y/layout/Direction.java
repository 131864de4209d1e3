/*
 * Four fixed instances numbered clockwise. Turning is modular arithmetic on that number looked up
 * in the CLOCKWISE table, so directions compare by identity.
 */
package y.layout;

/**
 * The four orthogonal directions on screen, where y grows downward: UP is -y, DOWN is +y,
 * RIGHT is +x and LEFT is -x.
 */
public final class Direction {

  public static final Direction UP = new Direction(0, "UP");
  public static final Direction RIGHT = new Direction(1, "RIGHT");
  public static final Direction DOWN = new Direction(2, "DOWN");
  public static final Direction LEFT = new Direction(3, "LEFT");

  /**
   * Must be declared after the four constants, or static initialization would fill it with nulls;
   * its order must match the turn numbers.
   */
  private static final Direction[] CLOCKWISE = {UP, RIGHT, DOWN, LEFT};

  private final int turn;
  private final String name;

  private Direction(int turn, String name) {
    this.turn = turn;
    this.name = name;
  }

  /** Returns the direction after a clockwise quarter turn: UP to RIGHT to DOWN to LEFT. */
  public Direction getTurnCW() {
    return CLOCKWISE[(turn + 1) % 4];
  }

  /** Returns the direction after a counter-clockwise quarter turn: UP to LEFT to DOWN to RIGHT. */
  public Direction getTurnCCW() {
    // Adding 3 turns back by one without a negative remainder: LEFT (3) becomes DOWN (2), and UP
    // (0) becomes LEFT (3).
    return CLOCKWISE[(turn + 3) % 4];
  }

  /** Returns the opposite direction. */
  public Direction getMirror() {
    return CLOCKWISE[(turn + 2) % 4];
  }

  /** Returns true for LEFT and RIGHT. */
  public boolean isHorizontal() {
    return turn % 2 == 1;
  }

  /** Returns true for UP and DOWN. */
  public boolean isVertical() {
    return turn % 2 == 0;
  }

  public String toString() {
    return name;
  }
}
