package y.layout.router.polyline;

interface CellEntranceHandler
{
  // modes
  public static final byte MODE_A = 0;
  public static final byte MODE_B = 1;
  public static final byte MODE_C = 2;

  /**
   * mode is one of the constants MODE_A, MODE_B or MODE_C above.
   */
  public void process(
    CellEntrance cellEntrance, PathSearchContext pathSearchContext, byte mode
  );

}
