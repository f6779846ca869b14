/*
 * Experience needed at a level; level 1 gives 10*60+60 = 660.
 */
package app.game;

public final class ExpFormula
{
  public static int expForLevel(int level)
  {
    return ((level - 1) * (level - 1) * 2 + 60) / 6 * ((level - 1) * (level - 1) + 60) + 60;
  }
}
