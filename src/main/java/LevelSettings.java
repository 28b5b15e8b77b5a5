/**
 * The raw settings of the current level: GameState2.configureLevel reads them from the level's
 * resources and loadLevel scales them by the difficulty.
 */
public final class LevelSettings {
  public static int speedScale;
  /**
   * configureLevel sets it strictly higher for each later wave of either mode, starting above
   * zero.
   */
  public static int startX;
  public static int startY;
  /**
   * At least 1 for every wave of both modes.
   */
  public static int unitLimit;
  public static int maxUnits;
  public static int shooterMaxSpeed;
  public static int shooterTurnSpeed;
  public static int shooterAccel;
  public static int shotScale;
  public static int maxSpiders;
  public static int spiderDelay;
  public static int spiderSpeed;
  public static int fleaStartRatio;
  public static int fleaStopRatio;
  public static int fleaSpeed;
  public static int fleaHitSpeed;
  public static int fleaDrops;
  public static int scorpionSpeed;
  public static int respawnDelay;
  public static boolean scorpionEnabled;
}
