/**
 * Tuning of the evolved mode's items: GameState2.startLevel fills most fields and the item
 * classes read them. Fields that nothing sets carry their values here.
 */
public final class GameConfig {
  public static int dropSpeed;
  public static int maxDropSpeed;
  public static int effectTime;
  public static int blinkTime;
  public static int frameTime;
  public static int fadeTime;
  public static int stepTime;
  public static int hitTime;
  public static int recoverTime;
  public static int bounceSpeed;
  public static int bounceCount;
  public static int bounceTime;
  public static int shotSpeed;
  /**
   * Besides shot tuning, GameState.setTimerActive loads it as the timer limit when screenId is 3:
   * the rules test sets 1000 and reads back 1000.
   */
  public static int shotTime;
  /**
   * Reach of a burst around its centre, in position units: the rules test's 650 * 11264 / 100 is
   * 73216, six and a half cells.
   */
  public static int shotRange;
  public static int spinSpeed;
  public static int dashSpeed;
  public static int dashTime;
  public static int dashRange;
  public static int driftSpeed;
  public static int driftTime;
  public static int dropClearance;
  public static int unitSlots;
  public static int launchSpeed;
  public static int launchAngle;
  public static int launchOffset;
  public static int gravity;
  /**
   * How many leading entries of itemTypes a dropped item may take its type from; at 0 nothing
   * drops, and configureLevel leaves it at 0 in classic mode and 8 in evolved.
   */
  public static int itemTypeCount;
  public static int[] itemTypes = new int[8];
  public static int itemDelayMin;
  public static int itemDelayMax;
  // A radius of two cells, in the same fixed point as positions.
  public static int respawnDistance = 2 * 11264;
  // Degrees per second, and per second squared, in 10-bit fixed point.
  public static int maxVelocity = 540 << 10;
  public static int kick = 720 << 10;
  // Orbit radii: one cell at rest, three at full speed.
  public static int minScale = 11264;
  public static int maxScale = 3 * 11264;
}
