/**
 * The raw settings of the current level: GameState2.configureLevel reads them from the level's
 * resources and loadLevel scales them by the difficulty.
 */
public final class LevelSettings {
  public static int speedScale;
  public static int startX;
  public static int startY;
  public static int unitLimit;
  public static int maxUnits;
  public static int viewWidth;
  public static int viewHeight;
  public static int mapWidth;
  public static int mapHeight;
  public static int maxSpiders;
  public static int scoreLimit;
  public static int spiderSpeed;
  public static int timeLimit;
  public static int lowThreshold;
  public static int midThreshold;
  public static int highThreshold;
  public static int bonusThreshold;
  public static int scorpionSpeed;
  public static int respawnDelay;
  public static boolean paused;
}
