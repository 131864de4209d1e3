package y.layout.router.polyline;

interface CellEntranceHandler
{
  // modes
  public static final byte MODE_A = 0;
  public static final byte MODE_B = 1;
  public static final byte MODE_C = 2;

  /**
   * mode is one of the constants above: MODE_A for a start entrance, MODE_B for a newly reached
   * entrance and MODE_C for an entrance reached again at lower cost.
   */
  public void process(
    CellEntrance cellEntrance, PathSearchContext pathSearchContext, byte mode
  );

}
