/*
 * Runs a session of a grid shooter on a 16-column by 18-row field of 11-unit cells. It loads
 * per-level tuning and tile art, steps the vehicle, shots, enemies, units and mode-1 items each
 * frame, resolves hits and draws the field. startLevel reads the score-bonus tables,
 * configureLevel fills LevelSettings, and loadLevel scales those values into the static fields
 * here. updateFrame is the per-frame entry: in play it previews motion in updateEntities to
 * register contacts before the real updates, and in other states it counts down stateTimer and
 * reloads or advances the level. Values are fixed point with 1024 as one unit, and most entity
 * arrays flag activity in slot 15.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState2 {
  public static final int[][] thresholdTable = {
      {0, 0}, {0, 0}, {0, 40000}, {0, 65000}, {0, 100000}, {1, 100000}};
  /**
   * Difficulty factors in 1/1024 units, indexed by difficulty. loadLevel multiplies the chosen
   * factor by 600 and shifts by 10, so index 1 gives a scale of 600 and index 0 gives 401.
   */
  public static final int[] scaleTable = {686, 1024, 1126};
  public static int gameMode;
  /**
   * Set to -1 by initGame, so the first loadLevel call always counts as a level switch and loads
   * tile art.
   */
  public static int currentLevel;
  /**
   * The number of levels in the current mode, taken from configureLevel: 23 in mode 0 and 19 in
   * mode 1. Clearing the last index wraps back to level 0.
   */
  public static int levelCount;
  /**
   * Five item slots launched by tryAssist in mode 1; updateEntities skips a slot whose [16] is 0.
   */
  public static int[][] pickups = new int[5][27];
  public static int[] mover = new int[23];
  public static int[] motion = new int[21];
  /**
   * Three panels used in mode 1; handleInput on screen 2 fills the first one that is not active.
   */
  public static RowBuffer[] rowBuffers = new RowBuffer[3];
  public static int[] explosion = new int[18];
  public static int[] body = new int[19];
  /**
   * Five rows, of which only the first GameConfig.unitSlots are stepped, drawn or tested.
   */
  public static int[][] projectiles = new int[5][20];
  public static int[] spinner = new int[17];
  /**
   * Base resource id of each level's tile art; each nonzero entry of the matching levelTileTable
   * row takes the next consecutive id.
   */
  public static int[] levelOffsets = {570754000, 570819555, 570885112, 570950668, 571016224, 571081780};
  public static int levelIndex;
  /**
   * Index of the art set whose resources are held in the cache; -1 means none, so
   * unloadLevelAssets has nothing to release.
   */
  public static int loadedLevel = -1;
  public static int difficulty;
  /**
   * Twenty marker slots: [0] row, [1] column, [2] milliseconds left on the current frame, [3]
   * frame index and [4] 1 while the slot is in use.
   */
  public static int[][] spawnSlots = new int[20][5];
  /**
   * Start values kept from loadLevel and handed to UnitGroup.setPhases each time setState enters
   * state 1.
   */
  public static int savedX;
  public static int savedY;
  public static int[] scorpion = new int[18];
  public static int scorpionSpeed;
  /**
   * Milliseconds until the next scorpion spawn, counted down in updateScorpion only while no
   * scorpion is active.
   */
  public static int respawnTimer;
  public static int respawnDelay;
  public static boolean scorpionEnabled;
  public static int spiderSpeed;
  public static int spiderDelay;
  /**
   * Progress thresholds in 1/1024 units, converted from percentages by configureLevel, so 25
   * percent is stored as 256. updateSpawner compares them with TileMap.progress.
   */
  public static int fleaStartRatio;
  public static int fleaStopRatio;
  public static int fleaSpeed;
  public static int fleaHitSpeed;
  public static int fleaDrops;
  public static int enemyCount;
  /**
   * Score-bonus table: entry i applies once the score exceeds enemySpawnTimes[i], and loadLevel
   * adds that entry's scaled values from the five arrays below. All but the thresholds are stored
   * shifted left by 10. Four entries are read in mode 0 and 23 in mode 1.
   */
  public static int[] enemySpawnTimes = new int[23];
  public static int[] enemyDamage = new int[23];
  public static int[] enemySpeed = new int[23];
  public static int[] enemyRange = new int[23];
  public static int[] enemyCooldown = new int[23];
  public static int[] enemyArmor = new int[23];
  /**
   * Three spider rows, with [15] == 1 marking an active one; updateSpiders keeps the active count
   * at or below maxSpiders.
   */
  public static int[][] spiders = new int[3][22];
  public static int maxSpiders;
  public static int[][] fleas = new int[1][39];
  /**
   * Order of the 16 flea launches, a permutation of 0 to 15 built in updateSpawner and consumed
   * through shuffleIndex.
   */
  public static int[] shuffleOrder = new int[16];
  public static int shuffleIndex;
  public static boolean shuffleReady;
  /**
   * Room for 272 cells, which is the 17 rows of 16 columns that handleCapture scans; each entry is
   * row * 16 + col.
   */
  public static int[] candidateTiles = new int[272];
  public static int candidateCount;
  /**
   * 0 counts down 500 ms before play, 1 runs play, 2 follows a lost life and 3 moves to the next
   * level once its timer runs out.
   */
  public static int gameState;
  public static int stateTimer;
  /**
   * Twenty actor arrays ticked in updateFrame, drawn in render and reinitialized by loadLevel and
   * by setState(2).
   */
  public static int[][] actors = new int[20][17];
  /**
   * Indexed like a levelTileTable row; tileHeights holds the height of one frame, which is the
   * sprite height divided by the row's frame count.
   */
  public static Sprite[] tileSprites = new Sprite[24];
  public static short[] tileWidths = new short[24];
  public static short[] tileHeights = new short[24];
  public static Sprite[] bonusSprites = new Sprite[21];
  public static short[] bonusWidths = new short[21];
  public static short[] bonusHeights = new short[21];
  /**
   * Time of the last cue played by pulse; any cue asked for within 2000 ms after it is dropped.
   */
  public static long lastVibrateTime = 0L;
  /**
   * The scratch arrays from here on are reused by the collision and scan methods and carry nothing
   * from one call to the next; tmpScalar is often replaced by an array returned from another
   * class.
   */
  public static int[] scorpionCell = new int[2];
  public static int[] validTileIndices = new int[18];
  public static boolean[] inputFlags = new boolean[9];
  public static int[] tmpPos = new int[2];
  public static int[] tmpPosA = new int[2];
  public static int[] boundsMin = new int[2];
  public static int[] boundsMax = new int[2];
  public static int[] tmpBoundsA = new int[2];
  public static int[] tmpBoundsB = new int[2];
  public static int[] tmpPoint = new int[2];
  /**
   * Holds the units hit in one hitWithin or tryAimFiltered call; its 16 entries match the cap of
   * 16 that configureLevel puts on maxUnits.
   */
  public static GridMover[] deferredSprites = new GridMover[16];
  public static int[] tmpScalar = new int[2];
  /**
   * One start point and one end point per shot index, for up to three shots, filled in
   * updateEntities.
   */
  public static int[][][] stepBounds = new int[3][2][2];
  public static int[][] pathBounds = new int[2][2];
  public static int[] scratchA = new int[2];
  public static int[] scratchB = new int[2];
  public static int[] scratchC = new int[2];
  public static int[] scratchD = new int[2];
  public static int[] edgeMinX = new int[2];
  public static int[] edgeMaxX = new int[2];
  public static int[] edgeMinY = new int[2];
  public static int[] edgeMaxY = new int[2];
  public static int stepCounter;
  /**
   * One row per art set with 24 columns. A nonzero entry means that tile sprite is loaded and
   * gives how many frames are stacked in it vertically. Column 19 above 0 makes setState(2)
   * explode the vehicle, and a nonzero column 22 turns on the markers and sets their frame count.
   */
  public static byte[][] levelTileTable = {
      {1, 1, 1, 1, 4, 4, 4, 0, 0, 3, 2, 3, 2, 6, 1, 1, 1, 1, 6, 7, 6, 0, 0, 0},
      {1, 1, 1, 1, 4, 4, 4, 0, 0, 3, 2, 3, 2, 6, 1, 1, 1, 1, 10, 10, 9, 7, 3, 0},
      {3, 2, 2, 2, 12, 12, 4, 0, 0, 3, 2, 3, 2, 6, 3, 2, 2, 2, 10, 16, 8, 5, 0, 0},
      {3, 3, 3, 3, 12, 12, 12, 0, 0, 3, 2, 3, 3, 6, 3, 3, 3, 3, 10, 10, 9, 7, 0, 0},
      {1, 1, 1, 1, 12, 12, 12, 0, 0, 3, 2, 3, 3, 4, 3, 2, 2, 2, 10, 15, 9, 6, 0, 0},
      {3, 1, 1, 1, 12, 12, 12, 0, 0, 3, 2, 3, 3, 6, 3, 1, 1, 1, 8, 12, 8, 5, 0, 0}};
  /**
   * Frame counts of the 21 bonus sprites loaded by loadSounds in mode 1; a 0 would skip that
   * sprite and its resource id.
   */
  public static byte[] bonusTileTable = {
      2, 2, 2, 2, 2, 2, 1, 1, 2, 1, 4, 4, 4, 2, 2, 8, 2, 2, 2, 1, 7};

  /**
   * Builds the three panels once; the level itself is chosen later by startLevel.
   */
  public static void initGame() {
    currentLevel = -1;
    Vehicle.autoDraw = true;
    for (int i = 0; i < 3; i++) {
      rowBuffers[i] = new RowBuffer();
    }
  }

  /**
   * Plays cue v only when it is positive and more than 2000 ms have passed since the last cue
   * played. Dropped cues are not queued: after a cue at time 1000, a request at 2500 is ignored
   * and one at 3001 plays.
   */
  public static void pulse(int v) {
    if (v > 0) {
      long now = System.currentTimeMillis();
      if (now - lastVibrateTime > 2000L) {
        SoundPlayer.play(v, 1);
        lastVibrateTime = now;
      }
    }
  }

  public static void playStartCue() {
    pulse(levelIndex == 0 ? 184550626 : 184550632);
  }

  public static void playCompleteCue() {
    pulse(184550639);
  }

  /**
   * Preloads every sound id listed in the integer-array resource; nothing is played here.
   */
  public static void flushQueuedSounds() {
    int[] ids = ResourceCache.getIntArray(621741296);
    for (int i = 0, n = ids.length; i < n; i++) {
      SoundPlayer.preload(ids[i]);
    }
  }

  /**
   * Scales the freshly read LevelSettings by difficulty, adds the score bonus, reloads art when
   * needed, copies the settings into the fields here and resets the per-level entities.
   * LevelSettings is changed in place, so configureLevel must run before each call or the scaling
   * would compound.
   */
  private static void loadLevel(int level) {
    int difId = scaleTable[difficulty];
    // The scale is in 1/1024 units. With difficulty 0 it is 686 * 600 >> 10 = 401, and a startX of
    // 20480 becomes 20480 * 401 >> 10 = 8020.
    int scale = 600 * difId >> 10;
    LevelSettings.startX = LevelSettings.startX * scale >> 10;
    LevelSettings.startY = LevelSettings.startY * scale >> 10;
    // The shooter's speeds and the shot scale use the fixed factor 600 whatever the difficulty. For
    // example, 76800 becomes 45000.
    LevelSettings.shooterMaxSpeed = LevelSettings.shooterMaxSpeed * 600 >> 10;
    LevelSettings.shooterTurnSpeed = LevelSettings.shooterTurnSpeed * 600 >> 10;
    LevelSettings.shooterAccel = LevelSettings.shooterAccel * 600 >> 10;
    LevelSettings.shotScale = LevelSettings.shotScale * 600 >> 10;
    LevelSettings.spiderSpeed = LevelSettings.spiderSpeed * scale >> 10;
    LevelSettings.fleaSpeed = LevelSettings.fleaSpeed * scale >> 10;
    LevelSettings.fleaHitSpeed = LevelSettings.fleaHitSpeed * scale >> 10;
    LevelSettings.scorpionSpeed = LevelSettings.scorpionSpeed * scale >> 10;
    int levelId = -1;
    int score = GameState.getScore();
    // levelId ends as the highest index whose threshold is below the score. With thresholds 1000,
    // 5000 and 9000 and a score of 6000 it is 1; with a score of 1000 no entry applies.
    for (int i = 0; i < enemyCount; i++) {
      if (score > enemySpawnTimes[i]) levelId = i;
    }
    if (levelId != -1) {
      // Bonuses get the same difficulty scale; startX and startY both take the enemyDamage entry.
      LevelSettings.startX += enemyDamage[levelId] * scale >> 10;
      LevelSettings.startY += enemyDamage[levelId] * scale >> 10;
      LevelSettings.spiderSpeed += enemySpeed[levelId] * scale >> 10;
      LevelSettings.fleaSpeed += enemyRange[levelId] * scale >> 10;
      LevelSettings.fleaHitSpeed += enemyCooldown[levelId] * scale >> 10;
      LevelSettings.scorpionSpeed += enemyArmor[levelId] * scale >> 10;
    }
    boolean switched = level != currentLevel;
    int savedLevel = currentLevel;
    currentLevel = level;
    // Art is reloaded on any level change and on every load of level 0, even when level 0 is
    // loaded again.
    if (switched || level == 0) {
      unloadLevelAssets();
      Collision.updateLimit();
      if (gameMode == 1) {
        loadSounds();
      }
    }
    savedX = LevelSettings.startX;
    savedY = LevelSettings.startY;
    // restart is true when level 0 is loaded other than by wrapping from the last level.
    boolean restart = level == 0 && savedLevel != levelCount - 1;
    TileMap.setup(levelIndex, (int) System.currentTimeMillis(), LevelSettings.speedScale, restart);
    UnitGroup.init(LevelSettings.maxUnits, LevelSettings.unitLimit);
    maxSpiders = LevelSettings.maxSpiders;
    scorpionEnabled = LevelSettings.scorpionEnabled;
    respawnDelay = LevelSettings.respawnDelay;
    respawnTimer = 0;
    spiderSpeed = LevelSettings.spiderSpeed;
    spiderDelay = LevelSettings.spiderDelay;
    fleaStopRatio = LevelSettings.fleaStopRatio;
    fleaSpeed = LevelSettings.fleaSpeed;
    fleaHitSpeed = LevelSettings.fleaHitSpeed;
    fleaDrops = LevelSettings.fleaDrops;
    scorpionSpeed = LevelSettings.scorpionSpeed;
    fleaStartRatio = LevelSettings.fleaStartRatio;
    shuffleIndex = 0;
    shuffleReady = false;
    candidateCount = 0;
    for (int i = 0; i < 20; i++) {
      Actor.initialize(actors[i]);
    }
    // The autoDraw flag is put back after Vehicle.setup, so the choice made by toggleFlash carries
    // over the rebuild.
    boolean savedDemo = Vehicle.autoDraw;
    // The vehicle, spiders, flea and scorpion are rebuilt when replaying the same level or on a
    // restart. Advancing a level, or wrapping from the last level to 0, keeps them.
    if (!switched || (level == 0 && savedLevel != levelCount - 1)) {
      // fx is the horizontal middle of the field and fy its bottom edge, both in 1/1024 units. The
      // vehicle starts 5632 above the bottom, which is 5.5 units or half an 11-unit cell.
      int fx = (TileMap.origin[0][0] + (TileMap.origin[1][0] >> 1)) << 10;
      int fy = (TileMap.origin[0][1] + TileMap.origin[1][1]) << 10;
      int startY = fy - 5632;
      Vehicle.setup(fx, startY, LevelSettings.shooterMaxSpeed, LevelSettings.shooterTurnSpeed,
          LevelSettings.shooterAccel, LevelSettings.shotScale);
      Vehicle.autoDraw = savedDemo;
      for (int i = 0; i < 3; i++) {
        ProjectileController.spawn(spiders[i]);
      }
      for (int i = 0; i < 1; i++) {
        Ship.reset(fleas[i]);
      }
      Projectile.init(scorpion);
      unloadNonCritical();
      GameState.screenId = 8;
      for (int i = 0; i < 5; i++) {
        Airborne.clearState(pickups[i]);
      }
    }
    // Frees every marker slot.
    clearPathCounters();
    GameControl.lastTickTime = System.currentTimeMillis();
    // State 0, with its 500 ms countdown, is entered only on a restart of level 0, and every other
    // load goes straight to play. setState ignores a request for the state already held, so its
    // setup does not run twice.
    setState(level == 0 && switched && savedLevel != levelCount - 1 ? 0 : 1);
  }

  /**
   * Drops tile sprites, releases the old art set's cache entries when the set changed, queues and
   * flushes the new set's ids, then loads each sprite. Ids are consecutive over the nonzero
   * columns only: for entries 1, 1, 0, 3 the ids are base, base + 1 and base + 2 for columns 0, 1
   * and 3.
   */
  private static void unloadLevelAssets() {
    int i = 0;
    int j = 0;
    // Column 23 is left in place here so its sprite can be reused.
    for (i = 0; i < 23; i++) {
      tileSprites[i] = null;
    }
    // Release runs only when a different set was loaded; reloading the same art set keeps its
    // cache entries.
    if (levelIndex != loadedLevel && loadedLevel != -1) {
      int firstId = levelOffsets[loadedLevel];
      j = 0;
      for (i = 0; i < 24; i++) {
        tileSprites[i] = null;
        if (levelTileTable[loadedLevel][i] != 0) {
          ResourceCache.release(firstId + j);
          j++;
        }
      }
    }
    System.gc();
    int firstIdNew = levelOffsets[levelIndex];
    j = 0;
    for (i = 0; i < 23; i++) {
      if (levelTileTable[levelIndex][i] != 0) {
        ResourceCache.addPending(firstIdNew + j);
        j++;
      }
    }
    // The column 23 id is queued only when no sprite is held for it; j now counts the nonzero
    // columns before it, which is its offset.
    if (tileSprites[23] == null && levelTileTable[levelIndex][23] != 0) {
      ResourceCache.addPending(levelOffsets[levelIndex] + j);
    }
    ResourceCache.flushPending();
    loadedLevel = levelIndex;
    j = 0;
    for (i = 0; i < 24; i++) {
      if (levelTileTable[levelIndex][i] != 0) {
        // The second id for loadSpritePair depends on currentLevel modulo 14 and on levelIndex
        // capped at 1. For currentLevel 16 and levelIndex 3 it is the base plus 1 * 14 + 2 = 16.
        int variant = (currentLevel % 14);
        int levelGroup = levelIndex > 1 ? 1 : levelIndex;
        int tileId = 1678509149 + levelGroup * 14 + variant;
        // Column 23 is loaded on its own and its cache entry is released right away; it is skipped
        // when a sprite is already held.
        if (i == 23) {
          if (tileSprites[i] == null) {
            tileSprites[i] = SpriteLoader.loadSprite(firstIdNew + j);
            ResourceCache.release(firstIdNew + j);
          }
        } else {
          tileSprites[i] = SpriteLoader.loadSpritePair(firstIdNew + j, tileId);
        }
        tileWidths[i] = (short) tileSprites[i].width;
        // Frames are stacked vertically, so a 40-pixel sprite with 4 frames has a frame height of
        // 10.
        tileHeights[i] = (short) (tileSprites[i].height / levelTileTable[levelIndex][i]);
        j++;
      }
    }
    System.gc();
  }

  /**
   * Drops the first 23 tile sprites. Column 23 and loadedLevel stay, so the next unloadLevelAssets
   * still releases the old cache entries.
   */
  public static void releaseLevelAssets() {
    for (int i = 0; i < 23; i++) {
      if (tileSprites[i] != null) {
        tileSprites[i] = null;
      }
    }
    System.gc();
  }

  /**
   * Boxes are given as min and max corners. The comparisons are strict, so boxes that only touch
   * share no area: minA x of 10 against maxB x of 10 gives false.
   */
  public static boolean overlapsBounds(int[] minA, int[] maxA, int[] minB, int[] maxB) {
    if (minA[0] >= maxB[0]) return false;
    if (minA[1] >= maxB[1]) return false;
    if (maxA[0] <= minB[0]) return false;
    if (maxA[1] <= minB[1]) return false;
    return true;
  }

  /**
   * Integer.parseInt throws NumberFormatException when the string is not a whole number, and that
   * propagates to the caller.
   */
  private static int parseConfigInt(int resIndex) {
    return Integer.parseInt(ResourceCache.getString(resIndex));
  }

  /**
   * Sets the mode, centers the field, reads the score-bonus tables and, in mode 1, the item
   * tuning, then configures and loads the level.
   */
  public static void startLevel(int level, int mode) {
    gameMode = mode;
    // The field is 176 by 198, which is 16 columns and 18 rows of 11 units, centered on the
    // screen.
    TileMap.origin[0][0] = (GameControl.screenWidth - 176) >> 1;
    TileMap.origin[0][1] = (GameControl.screenHeight - 198) >> 1;
    TileMap.origin[1][0] = 176;
    TileMap.origin[1][1] = 198;
    GameState.init();
    if (gameMode == 0) {
      enemyCount = 4;
      for (int i = 0; i < enemyCount; i++) {
        // Six tables of enemyCount entries each sit at consecutive ids. Every value except the
        // threshold is turned into 1/1024 units by the shift.
        enemySpawnTimes[i] = parseConfigInt(1627521401 + i);
        enemyDamage[i] = parseConfigInt(1627521405 + i) << 10;
        enemySpeed[i] = parseConfigInt(1627521409 + i) << 10;
        enemyRange[i] = parseConfigInt(1627521413 + i) << 10;
        enemyCooldown[i] = parseConfigInt(1627521417 + i) << 10;
        enemyArmor[i] = parseConfigInt(1627521421 + i) << 10;
      }
    }
    if (gameMode == 1) {
      enemyCount = 23;
      for (int i = 0; i < enemyCount; i++) {
        enemySpawnTimes[i] = parseConfigInt(1627652934 + i);
        enemyDamage[i] = parseConfigInt(1627652957 + i) << 10;
        enemySpeed[i] = parseConfigInt(1627652980 + i) << 10;
        enemyRange[i] = parseConfigInt(1627653003 + i) << 10;
        enemyCooldown[i] = parseConfigInt(1627653026 + i) << 10;
        enemyArmor[i] = parseConfigInt(1627653049 + i) << 10;
      }
      GameConfig.dropSpeed = 87040;
      GameConfig.maxDropSpeed = 614400;
      // Speeds are given in 1/1024 units and then scaled by 600/1024, so 87040 becomes 51000.
      GameConfig.dropSpeed = GameConfig.dropSpeed * 600 >> 10;
      GameConfig.maxDropSpeed = GameConfig.maxDropSpeed * 600 >> 10;
      GameConfig.effectTime = 3000;
      GameConfig.blinkTime = 200;
      GameConfig.frameTime = 100;
      GameConfig.fadeTime = 500;
      GameConfig.stepTime = 100;
      GameConfig.hitTime = 200;
      GameConfig.recoverTime = 800;
      GameConfig.bounceSpeed = 122880;
      GameConfig.bounceSpeed = GameConfig.bounceSpeed * 600 >> 10;
      GameConfig.bounceCount = 3;
      GameConfig.bounceTime = 800;
      GameConfig.shotSpeed = 163840;
      GameConfig.shotSpeed = GameConfig.shotSpeed * 600 >> 10;
      GameConfig.shotTime = 1000;
      // Ranges are hundredths of a cell times 11264, one 11-unit cell in 1/1024 units; 650 gives
      // 73216, or 6.5 cells.
      GameConfig.shotRange = 650 * 11264 / 100;
      GameConfig.spinSpeed = 163840;
      GameConfig.spinSpeed = GameConfig.spinSpeed * 600 >> 10;
      GameConfig.dashSpeed = 163840;
      GameConfig.dashSpeed = GameConfig.dashSpeed * 600 >> 10;
      GameConfig.dashTime = 1000;
      GameConfig.dashRange = 500 * 11264 / 100;
      GameConfig.driftSpeed = 163840;
      GameConfig.driftSpeed = GameConfig.driftSpeed * 600 >> 10;
      GameConfig.driftTime = 1600;
      GameConfig.dropClearance = 600 * 11264 / 100;
      GameConfig.unitSlots = 4;
      // Capped at 5 because projectiles has five rows.
      if (GameConfig.unitSlots > 5) {
        GameConfig.unitSlots = 5;
      }
      GameConfig.launchSpeed = 716800;
      GameConfig.launchAngle = 20275;
      GameConfig.launchOffset = 5632;
      GameConfig.gravity = 1228800;
    }
    // configureLevel must come first, since loadLevel scales the LevelSettings values it reads.
    setLevelIndex(configureLevel(level));
    loadLevel(level);
  }

  /**
   * count holds the spiders active before this frame. A row that turns active during its step is
   * cancelled when the limit is already reached; otherwise it is accepted with a cue.
   */
  private static void updateSpiders(int delta) {
    int count = 0;
    for (int i = 0; i < 3; i++) {
      if (spiders[i][15] == 1) {
        count++;
      }
    }
    for (int i = 0; i < 3; i++) {
      boolean active = spiders[i][15] == 1;
      // Rows at or beyond maxSpiders are stepped only while active.
      if (active || i < maxSpiders) {
        ProjectileController.step(spiders[i], delta);
      }
      if (!active && spiders[i][15] == 1) {
        if (count >= maxSpiders) {
          ProjectileController.setup(spiders[i], false);
        } else {
          pulse(levelIndex == 0 ? 184550627 : 184550633);
          count++;
        }
      }
    }
  }

  /**
   * Spawning stops and resets while the ratio is at or above fleaStopRatio. Once the ratio falls
   * to fleaStartRatio, a shuffled order of 16 launches is drawn; each entry is used once until the
   * ratio climbs back.
   */
  private static void updateSpawner(int delta) {
    int ratio = TileMap.progress();
    if (ratio >= fleaStopRatio) {
      shuffleIndex = 0;
      shuffleReady = false;
      for (int i = 0; i < 1; i++) {
        fleas[i][20] = 0;
      }
    } else {
      if (ratio <= fleaStartRatio && shuffleIndex == 0) {
        for (int i = 0; i < 16; i++) {
          shuffleOrder[i] = i;
        }
        // Each position is swapped with an index from Util.nextBounded(16), so every value from 0
        // to 15 still appears exactly once.
        for (int i = 0; i < 16; i++) {
          int swap = Util.nextBounded(16);
          int n = shuffleOrder[i];
          shuffleOrder[i] = shuffleOrder[swap];
          shuffleOrder[swap] = n;
        }
        shuffleReady = true;
      }
      if (shuffleReady && shuffleIndex < 16) {
        int activeIndex = -1;
        int freeIndex = -1;
        for (int i = 0; i < 1; i++) {
          if (fleas[i][15] == 1) {
            activeIndex = i;
          } else if (freeIndex == -1) {
            freeIndex = i;
          }
        }
        // A new flea launches only when a row is free and the active one, if any, has arrived.
        if (freeIndex != -1 && (activeIndex == -1 || Ship.isArrived(fleas[activeIndex]))) {
          // With a single row, a free row implies activeIndex is -1, so ent is always fleas[0].
          int[] ent = (activeIndex == 0) ? fleas[0] : fleas[activeIndex + 1];
          Ship.init(ent, shuffleOrder[shuffleIndex++], fleaSpeed, fleaHitSpeed, fleaDrops);
          pulse(levelIndex == 0 ? 184550630 : 184550636);
        }
      }
    }
    // Every row is updated each frame, whether or not a launch happened.
    for (int i = 0; i < 1; i++) {
      Ship.update(fleas[i], delta);
    }
  }

  private static void updateScorpion(int delta) {
    // While active, the scorpion moves and sets the alternate frames of the non-empty cell under
    // it; the respawn timer does not run.
    if (scorpion[15] == 1) {
      Projectile.update(scorpion, delta);
      Projectile.toCell(scorpion, scorpionCell);
      int[] cell = TileMap.getCell(scorpionCell[0], scorpionCell[1]);
      if (cell != null && cell[0] != 0) {
        GameObject.setAltFrames(cell, true);
      }
      return;
    }
    // When scorpionEnabled is false the timer is held at respawnDelay, so a spawn happens only if
    // respawnDelay is 0 or less.
    respawnTimer = scorpionEnabled ? (respawnTimer - delta) : respawnDelay;
    if (respawnTimer <= 0) {
      // Collect the rows that still hold at least one tile
      int count = 0;
      // A row counts when any of its 16 cells is non-empty; validTileIndices has one entry per
      // row.
      for (int row = 0; row < 18; row++) {
        int col = 0;
        while (col < 16 && TileMap.cells[row][col][0] == 0) {
          col++;
        }
        if (col < 16) validTileIndices[count++] = row;
      }
      int startRow;
      if (count != 0) {
        startRow = validTileIndices[Util.nextBounded(count)];
      } else {
        // With no tile left anywhere, any of the 18 rows may be picked.
        startRow = Util.nextBounded(18);
      }
      Projectile.spawn(scorpion, startRow, Util.nextBounded(2) == 1, scorpionSpeed);
      pulse(levelIndex == 0 ? 184550628 : 184550634);
      // The next delay is the sum of two nextBounded(respawnDelay) draws halved by the shift;
      // draws of 400 and 1000 give 700.
      respawnTimer = (Util.nextBounded(respawnDelay) + Util.nextBounded(respawnDelay)) >> 1;
    }
  }

  private static void setLevelIndex(int count) {
    levelCount = count;
  }

  /**
   * Reads one level's tuning into LevelSettings and returns the level count for the mode. Fields
   * are read in a fixed order from consecutive ids, 15 in mode 0 and 23 in mode 1, where the last
   * 8 are item flags; adding a field shifts every id after it.
   */
  private static int configureLevel(int level) {
    int i;
    int limit = 0;
    int fieldCount = 0;
    int baseId = 0;
    if (gameMode == 0) {
      limit = 23;
      fieldCount = 15;
    }
    if (gameMode == 1) {
      limit = 19;
      fieldCount = 23;
    }
    // Only the ids read here use the clamped level.
    if (level > limit - 1) {
      level = limit - 1;
    } else if (level < 0) {
      level = 0;
    }
    if (gameMode == 0) {
      baseId = 553713696 + level * fieldCount;
    }
    if (gameMode == 1) {
      baseId = 553845137 + level * fieldCount;
    }
    int id = baseId;
    for (i = 0; i < fieldCount; i++) {
      ResourceCache.addPending(id + i);
    }
    ResourceCache.flushPending();
    // speedScale is a percentage in 1/1024 units: 8 gives (8 << 10) / 100 = 81, and mode 1 uses 0.
    int percent = 8;
    if (gameMode == 1) {
      percent = 0;
    }
    LevelSettings.speedScale = (percent << 10) / 100;
    LevelSettings.startX = parseConfigInt(baseId++) << 10;
    LevelSettings.startY = parseConfigInt(baseId++) << 10;
    if (gameMode == 1) {
      // In mode 1 startY never exceeds startX.
      LevelSettings.startY = Math.min(LevelSettings.startX, LevelSettings.startY);
    }
    LevelSettings.unitLimit = parseConfigInt(baseId++);
    LevelSettings.maxUnits = parseConfigInt(baseId++);
    // maxUnits is capped at 16 first, then unitLimit at maxUnits and, in mode 1, at 8. With 20 and
    // 12 read, mode 1 ends with 16 and 8.
    if (LevelSettings.maxUnits > 16) {
      LevelSettings.maxUnits = 16;
    }
    if (LevelSettings.unitLimit > LevelSettings.maxUnits) {
      LevelSettings.unitLimit = LevelSettings.maxUnits;
    }
    if (gameMode == 1) {
      LevelSettings.unitLimit = Math.min(LevelSettings.unitLimit, 8);
    }
    // The shooter values are reset here on each call because loadLevel multiplies them in place.
    LevelSettings.shooterMaxSpeed = 76800;
    LevelSettings.shooterTurnSpeed = 76800;
    LevelSettings.shooterAccel = 460800;
    LevelSettings.shotScale = 409600;
    // The value is cut to a byte, then capped at 3 to match the rows of spiders.
    LevelSettings.maxSpiders = (byte) parseConfigInt(baseId++);
    if (LevelSettings.maxSpiders > 3) {
      LevelSettings.maxSpiders = 3;
    }
    LevelSettings.spiderDelay = parseConfigInt(baseId++);
    LevelSettings.spiderSpeed = parseConfigInt(baseId++) << 10;
    // Percentages become 1/1024 units: 50 is stored as 512.
    LevelSettings.fleaStartRatio = (parseConfigInt(baseId++) << 10) / 100;
    LevelSettings.fleaStopRatio = (parseConfigInt(baseId++) << 10) / 100;
    LevelSettings.fleaSpeed = parseConfigInt(baseId++) << 10;
    LevelSettings.fleaHitSpeed = parseConfigInt(baseId++) << 10;
    LevelSettings.fleaDrops = parseConfigInt(baseId++);
    LevelSettings.scorpionSpeed = parseConfigInt(baseId++) << 10;
    LevelSettings.respawnDelay = parseConfigInt(baseId++);
    LevelSettings.scorpionEnabled = parseConfigInt(baseId++) == 1;
    // Reset the enabled item type count
    GameConfig.itemTypeCount = 0;
    if (gameMode == 1) {
      // itemTypes lists, in order, the indices 0 to 7 whose flag is 1, and itemTypeCount is their
      // number.
      for (i = 0; i < 8; i++) {
        if (parseConfigInt(baseId++) == 1) {
          GameConfig.itemTypes[GameConfig.itemTypeCount++] = i;
        }
      }
      GameConfig.itemDelayMin = 48000;
      GameConfig.itemDelayMax = 60000;
    }
    return limit;
  }

  /**
   * Reads input, applies the cheat keys, then either runs play or counts down the other states.
   * GameState.update and clearInputFlags run at the end of every path except the cheat freeze,
   * which only clears the flags.
   */
  public static void updateFrame(int delta) {
    // Flags 0 to 4 consume one-shot presses and flags 5 to 8 hold the held state. All are cleared
    // before return, so a press counts for one frame only.
    inputFlags[0] = GameControl.consumeKey(16);
    inputFlags[1] = GameControl.consumeKey(64);
    inputFlags[2] = GameControl.consumeKey(32);
    inputFlags[3] = GameControl.consumeKey(256);
    inputFlags[4] = GameControl.consumeKey(128);
    inputFlags[5] = GameControl.isKeyHeld(64);
    inputFlags[6] = GameControl.isKeyHeld(32);
    inputFlags[7] = GameControl.isKeyHeld(256);
    inputFlags[8] = GameControl.isKeyHeld(128);
    // While the cheat hold key is down, the whole frame is skipped, including GameState.update.
    if (GameControl.cheatsEnabled && GameControl.isKeyHeld(131072)) {
      clearInputFlags();
      return;
    }
    if (GameControl.cheatsEnabled) {
      if (GameControl.isKeyPressed(1024)) {
        GameState.addScore(10000);
        for (int i = 0; i < UnitGroup.count; i++) {
          UnitGroup.units[i].setState(3);
        }
        GameControl.resetKeys();
      }
    }
    // A vehicle that finishes during play moves the game to the lost-life state.
    if (Vehicle.finished && gameState == 1) {
      setState(2);
    }
    // In mode 1 with items enabled, a press on flag 0 starts the selected power-up through
    // handleInput unless the screen is 6, 7 or 8; flag 0 is cleared when the screen is 3.
    if (gameMode == 1 && GameConfig.itemTypeCount > 0 && !GameState.timerActive && inputFlags[0]) {
      int screen = GameState.screenId;
      inputFlags[0] = screen != 3;
      if (screen != 6 && screen != 7 && screen != 8) {
        handleInput();
      }
    }
    for (int i = 0; i < 20; i++) {
      Actor.tick(actors[i], delta);
    }
    // Markers run only on art sets whose column 22 is nonzero.
    if (hasBonusSlot()) {
      tickMarkers(delta);
    }
    if (GameControl.cheatsEnabled && GameControl.consumeKey(8192)) {
      GameState.setLives(10);
    }
    if (GameControl.consumeKey(512)) {
      toggleFlash();
    }
    if (gameState == 0) {
      stateTimer -= delta;
      if (stateTimer <= 0) {
        setState(1);
      }
    } else if (gameState == 2 || gameState == 3) {
      int prevState = gameState;
      stateTimer -= delta;
      if (stateTimer <= 0) {
        int nextLevel = currentLevel;
        if (gameState == 3) {
          if (nextLevel < levelCount - 1) {
            nextLevel++;
          } else {
            nextLevel = 0;
          }
        } else {
          if (Vehicle.exploding) {
            Vehicle.tick(delta);
            if (Vehicle.exploding) {
              GameState.update(delta);
              clearInputFlags();
              return;
            }
          }
          // handleCapture runs each time the timer expires and sets stateTimer to 100, so one
          // captured cell is stepped every 100 ms.
          handleCapture();
          if (candidateCount > 0) {
            GameState.update(delta);
            clearInputFlags();
            return;
          }
          int j;
          for (j = 0; j < 20; j++) {
            if (Actor.isActive(actors[j]))
              break;
          }
          if (j < 20 || isTransitionReady()) {
            GameState.update(delta);
            clearInputFlags();
            return;
          }
          // With lives gone, the state stays 2 with a zero timer. On later frames, once capture
          // and actors are done, isTransitionReady returns true and the frame ends there, so the
          // level is not reloaded.
          if (GameState.lives < 1) {
            Vehicle.finished = true;
            Vehicle.exploding = false;
            gameState = 2;
            stateTimer = 0;
            clearInputFlags();
            return;
          }
        }
        // After a lost life, every non-empty cell is set to frame 1 before the reload.
        for (int row = 0; row < 18; row++) {
          for (int col = 0; col < 16; col++) {
            int[] cell = TileMap.cells[row][col];
            if (prevState == 2 && cell[0] != 0) {
              GameObject.setFrame(cell, 1);
            }
          }
        }
        // For a lost life nextLevel equals currentLevel, so loadLevel sees no switch and rebuilds
        // the vehicle and enemies.
        setLevelIndex(configureLevel(nextLevel));
        loadLevel(nextLevel);
        TileMap.markAllDirty();
      }
    } else {
      // Units' cached bounds are cleared each frame before anything runs.
      for (int i = 0; i < UnitGroup.count; i++) {
        UnitGroup.units[i].boundsCached = false;
      }
      // updateEntities must run before the real updates: it previews this frame's motion and
      // registers the contacts that Vehicle.resolvePending then handles.
      updateEntities(delta);
      Vehicle.resolvePending(delta);
      UnitGroup.update(delta);
      updateSpiders(delta);
      updateSpawner(delta);
      updateScorpion(delta);
      if (gameMode == 1 && GameConfig.itemTypeCount > 0) {
        for (int i = 0; i < 5; i++) {
          Airborne.updateIfActive(pickups[i], delta);
        }
        EntityMover.update(mover, delta);
        Explosion.update(explosion, delta);
        BodyPhysics.updateBody(body, delta);
        Spinner.update(spinner, delta);
        for (int i = 0; i < GameConfig.unitSlots; i++) {
          Projectile.advance(projectiles[i], delta);
        }
        for (int i = 0; i < 3; i++) {
          rowBuffers[i].advance(delta);
        }
      }
      for (int i = 0; i < Vehicle.shotCount; i++) {
        SpriteControl.update(Vehicle.shots[i], delta);
      }
      // The vehicle is ticked here only for pending types 6 and 0.
      if (Vehicle.pendingType == 6 || Vehicle.pendingType == 0) {
        Vehicle.tick(delta);
      }
      // No pending contact is kept for a vehicle that has finished or is exploding.
      if (Vehicle.finished || Vehicle.exploding) {
        Vehicle.clearPending();
      }
      if (gameMode == 1) {
        MotionController.advance(motion, delta);
      }
    }
    GameState.update(delta);
    clearInputFlags();
  }

  public static void clearInputFlags() {
    for (int i = 0; i < 9; i++) {
      inputFlags[i] = false;
    }
  }

  private static void toggleFlash() {
    Vehicle.autoDraw = !Vehicle.autoDraw;
  }

  /**
   * Steps the capture sequence after a lost life. The first call clears the alternate frames of
   * rows 0 to 16, collects the cells whose value is 2 to 4 and shuffles them. Each call then
   * lowers the last listed cell by one frame and drops it from the list once its value reads 1.
   * Row 17 is never collected.
   */
  private static void handleCapture() {
    boolean changed = false;
    if (candidateCount == 0) {
      for (int row = 0; row < 17; row++) {
        for (int col = 0; col < 16; col++) {
          int[] cell = TileMap.cells[row][col];
          GameObject.setAltFrames(cell, false);
          if (cell[0] >= 2 && cell[0] <= 4) {
            candidateTiles[candidateCount++] = row * 16 + col;
          }
        }
      }
      // Each entry is swapped with a random entry, so the order of capture varies from one loss to
      // the next.
      for (int i = 0; i < candidateCount; i++) {
        int v = candidateTiles[i];
        int j = Util.nextBounded(candidateCount);
        candidateTiles[i] = candidateTiles[j];
        candidateTiles[j] = v;
      }
      changed = candidateCount != 0;
    }
    if (candidateCount != 0) {
      int row = candidateTiles[candidateCount - 1] / 16;
      int col = candidateTiles[candidateCount - 1] % 16;
      int[] cell = TileMap.cells[row][col];
      // setFrame gets one less than the current value, so a cell at 3 is stepped twice, to 2 and
      // then to 1, before it leaves the list.
      GameObject.setFrame(cell, cell[0] - 1);
      int oldCount = candidateCount;
      if (cell[0] == 1) {
        candidateCount--;
        changed = true;
      }
      if (oldCount != 0) {
        // A score of 5 and an actor at the stepped cell come on the call that builds the list and
        // each time a cell leaves it.
        if (changed) {
          TileMap.cellPosition(candidateTiles[oldCount - 1] / 16, candidateTiles[oldCount - 1] % 16, tmpPos);
          GameState.addScore(5);
          Actor.beginIdle(tmpPos);
          playStartCue();
        }
        stateTimer = 100;
      } else {
        stateTimer = 0;
      }
    }
  }

  /**
   * Ignores a request for the current state. Entering 1 redraws the map and sets unit phases, 0
   * starts a 500 ms countdown, and 3 expires at once. Entering 2 clears the pending contact, stops
   * mode-1 power-ups, resets all actors, explodes or finishes the vehicle, gives a cue or
   * vibration and then costs a life.
   */
  public static void setState(int state) {
    if (state == gameState)
      return;
    gameState = state;
    if (state == 1) {
      TileMap.markAllDirty();
      UnitGroup.setPhases(savedX, savedY);
      stateTimer = 0;
    } else if (state == 0) {
      stateTimer = 500;
    } else if (state == 3) {
      stateTimer = 0;
    } else if (state == 2) {
      Vehicle.clearPending();
      if (gameMode == 1) {
        unloadNonCritical();
        GameState.setTimerActive(false);
        GameState.setScreen(8);
      }
      for (int i = 0; i < 20; i++) {
        if (Actor.isActive(actors[i])) {
          ActorState.refreshBounds(actors[i]);
        }
        Actor.initialize(actors[i]);
      }
      // With column 19 above 0 the vehicle explodes and updateFrame waits for it; otherwise the
      // vehicle is marked finished at once.
      if (levelTileTable[levelIndex][19] > 0) {
        Vehicle.explode();
        stateTimer = 100;
      } else {
        Vehicle.finished = true;
      }
      candidateCount = 0;
      // Vibration replaces the loss cue when it is enabled.
      if (SoundPlayer.vibrationEnabled) {
        SoundPlayer.vibrate(800);
      } else {
        pulse(levelIndex == 0 ? 184550629 : 184550635);
      }
    }
    if (state == 2) {
      GameState.loseLife();
    }
  }

  /**
   * True only for a finished, non-exploding vehicle, with any state-2 timer run out and no lives
   * left.
   */
  public static boolean isTransitionReady() {
    if (!Vehicle.finished) return false;
    if (Vehicle.exploding) return false;
    if (gameState == 2 && stateTimer > 0) return false;
    if (GameState.lives < 1) return true;
    return false;
  }

  /**
   * Draws the map, markers, units and items clipped to the field, then borders and status on the
   * whole screen. It then draws the vehicle, enemies, actors and power-ups clipped again, then the
   * state message, and last the score on the whole screen.
   */
  public static void render(Graphics g) {
    TileMap.draw(g);
    g.setClip(TileMap.origin[0][0], TileMap.origin[0][1], TileMap.origin[1][0], TileMap.origin[1][1]);
    if (hasBonusSlot()) {
      drawMarkers(g);
    }
    UnitGroup.draw(g);
    if (gameMode == 1 && GameConfig.itemTypeCount > 0) {
      for (int i = 0; i < 5; i++) {
        Airborne.paint(pickups[i], g);
      }
    }
    g.setClip(0, 0, GameControl.screenWidth, GameControl.screenHeight);
    GameState.drawBorders(g);
    if (gameMode == 1) {
      GameState.drawStatus(g);
    }
    g.setClip(TileMap.origin[0][0], TileMap.origin[0][1], TileMap.origin[1][0], TileMap.origin[1][1]);
    Vehicle.paint(g);
    for (int i = 0; i < 3; i++) {
      ProjectileController.paint(spiders[i], g);
    }
    for (int i = 0; i < 1; i++) {
      Ship.draw(fleas[i], g);
    }
    Projectile.paint(scorpion, g);
    for (int i = 0; i < 20; i++) {
      Actor.draw(actors[i], g);
    }
    if (gameMode == 1 && GameConfig.itemTypeCount > 0) {
      EntityMover.render(mover, g);
      MotionController.paint(motion, g);
      Sprite.draw(explosion, g);
      Sprite.draw(body, g);
      Spinner.render(spinner, g);
      for (int i = 0; i < GameConfig.unitSlots; i++) {
        Sprite.draw(projectiles[i], g);
      }
      for (int i = 0; i < 3; i++) {
        rowBuffers[i].draw(g);
      }
    }
    if (gameState == 3) {
      String msg = ResourceCache.getString(1629422751);
      // In state 3 the message sits on a black box as wide as the text and one line high, centered
      // horizontally at mid height.
      int mx = GameControl.screenWidth - GameControl.font.stringWidth(msg) >> 1;
      int my = GameControl.screenHeight >> 1;
      g.setColor(0);
      g.fillRect(mx, my, GameControl.font.stringWidth(msg), GameControl.font.lineHeight);
      GameControl.font.drawStringAt(g, msg, mx, my, 0, 0, GameControl.screenWidth, GameControl.screenHeight);
    } else if (gameState == 0) {
      String msg = ResourceCache.getString(1629422734);
      GameControl.font.drawStringAt(g, msg, GameControl.screenWidth - GameControl.font.stringWidth(msg) >> 1, GameControl.screenHeight >> 1, 0, 0, GameControl.screenWidth, GameControl.screenHeight);
    }
    g.setClip(0, 0, GameControl.screenWidth, GameControl.screenHeight);
    GameState.drawScore(g);
  }

  /**
   * [15] == 0 means the scorpion is inactive.
   */
  private static int[] getScorpionOrNull() {
    if (scorpion[15] == 0)
      return null;
    return scorpion;
  }

  /**
   * Frees every marker slot by clearing its in-use flag.
   */
  private static void clearPathCounters() {
    for (int i = 0; i < 20; i++) {
      spawnSlots[i][4] = 0;
    }
  }

  /**
   * True when the art set has a marker sprite in column 22.
   */
  public static final boolean hasBonusSlot() {
    if (levelTileTable[levelIndex][22] != 0)
      return true;
    return false;
  }

  /**
   * Marks the marker sprite's box dirty around the center of the slot's cell; a 9-unit width
   * becomes 9216 and spans 4608 on each side.
   */
  private static void updateBounds(int[] slot) {
    int halfW = tileWidths[22] << 10;
    int halfH = tileHeights[22] << 10;
    TileMap.cellPosition(slot[0], slot[1], tmpPosA);
    boundsMin[0] = tmpPosA[0] - (halfW >> 1);
    boundsMin[1] = tmpPosA[1] - (halfH >> 1);
    boundsMax[0] = tmpPosA[0] + (halfW >> 1);
    boundsMax[1] = tmpPosA[1] + (halfH >> 1);
    TileMap.markRect(boundsMin, boundsMax);
  }

  /**
   * Starts a marker at a cell unless one is already running there. It takes the first free slot
   * and marks the cell done; with all 20 slots busy the request is ignored.
   */
  public static void markTile(int row, int col) {
    int i = 0;
    for (i = 0; i < 20; i++) {
      if (spawnSlots[i][4] == 1) {
        if (spawnSlots[i][0] == row && spawnSlots[i][1] == col) {
          return;
        }
      }
    }
    for (i = 0; i < 20; i++) {
      if (spawnSlots[i][4] == 0)
        break;
    }
    if (i < 20) {
      spawnSlots[i][4] = 1;
      spawnSlots[i][3] = 0;
      spawnSlots[i][2] = 100;
      spawnSlots[i][0] = row;
      spawnSlots[i][1] = col;
      GameObject.setDone(TileMap.cells[row][col], true);
    }
  }

  /**
   * Each slot shows a frame for 100 ms. After the last frame, which is column 22's count minus
   * one, the slot is freed and the cell's done flag is cleared, so a count of 4 lasts about 400
   * ms.
   */
  private static void tickMarkers(int delta) {
    for (int i = 0; i < 20; i++) {
      if (spawnSlots[i][4] != 1)
        continue;
      spawnSlots[i][2] -= delta;
      if (spawnSlots[i][2] <= 0) {
        if (spawnSlots[i][3] < levelTileTable[levelIndex][22] - 1) {
          spawnSlots[i][3]++;
          spawnSlots[i][2] = 100;
          updateBounds(spawnSlots[i]);
        } else {
          spawnSlots[i][4] = 0;
          GameObject.setDone(TileMap.getCell(spawnSlots[i][0], spawnSlots[i][1]), false);
        }
      }
    }
  }

  private static void drawMarkers(Graphics g) {
    for (int i = 0; i < 20; i++) {
      if (spawnSlots[i][4] != 1)
        continue;
      Sprite sprite = tileSprites[22];
      short width = tileWidths[22];
      short height = tileHeights[22];
      // The frame is centered in its 11-unit cell; a width of 7 gives an offset of 2.
      int x = TileMap.origin[0][0] + spawnSlots[i][1] * 11 + (11 - width >> 1);
      int y = TileMap.origin[0][1] + spawnSlots[i][0] * 11 + (11 - height >> 1);
      sprite.drawRegion(g, 0, height * spawnSlots[i][3], width, height, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public static int countActivePanels() {
    int count = 0;
    for (int i = 0; i < 3; i++) {
      if (rowBuffers[i].active) {
        count++;
      }
    }
    return count;
  }

  /**
   * Stops every mode-1 power-up: mover, motion, explosion, body, all five projectile rows, spinner
   * and the three panels.
   */
  private static void unloadNonCritical() {
    EntityMover.stop(mover);
    MotionController.halt(motion);
    Explosion.stop(explosion);
    BodyPhysics.clampBody(body);
    for (int i = 0; i < 5; i++) {
      Projectile.resetState(projectiles[i]);
    }
    Spinner.clearState(spinner);
    for (int i = 0; i < 3; i++) {
      rowBuffers[i].clear();
    }
  }

  /**
   * Starts the power-up named by GameState.screenId. Screen 8 does nothing, and while the timer
   * runs only screen 7 gets through. Screens 0 to 4 start the timer, and screens 0 and 3 also turn
   * off vehicle input.
   */
  public static void handleInput() {
    int type = GameState.screenId;
    if (type == 8)
      return;
    if (GameState.timerActive && type != 7)
      return;
    boolean ok = false;
    switch (type) {
      case 0:
        EntityMover.startMoving(mover, Vehicle.state, type);
        Vehicle.inputEnabled = false;
        GameState.setTimerActive(true);
        ok = true;
        break;
      case 1:
        MotionController.launch(motion, Vehicle.state, type);
        GameState.setTimerActive(true);
        ok = true;
        break;
      case 2:
        for (int i = 0; i < 3; i++) {
          if (!rowBuffers[i].active) {
            rowBuffers[i].setup(Vehicle.state, type, i);
            break;
          }
        }
        GameState.setTimerActive(true);
        ok = true;
        break;
      case 3:
        Explosion.setup(explosion, Vehicle.state, type);
        Vehicle.inputEnabled = false;
        GameState.setTimerActive(true);
        ok = true;
        break;
      case 4:
        BodyPhysics.resetBody(body, Vehicle.state, type);
        GameState.setTimerActive(true);
        ok = true;
        break;
      case 5: {
        int[] vehMin = Vehicle.boundsMin;
        int[] vehMax = Vehicle.boundsMax;
        int[] unitMin = ActorState.minCorner;
        int[] unitMax = ActorState.maxCorner;
        // Screen 5 refuses a new drop while a running projectile overlaps the vehicle horizontally
        // and reaches to within dropClearance above it; otherwise it launches in the first idle
        // slot.
        ActorState.computeBounds(Vehicle.state, vehMin, vehMax);
        for (int i = 0; i < GameConfig.unitSlots; i++) {
          if (Sprite.isRunning(projectiles[i])) {
            ActorState.computeBounds(projectiles[i], unitMin, unitMax);
            if (unitMin[0] <= vehMax[0] && unitMax[0] >= vehMin[0] && unitMin[1] <= vehMax[1] && unitMax[1] > vehMin[1] - GameConfig.dropClearance)
              return;
          }
        }
        for (int i = 0; i < GameConfig.unitSlots; i++) {
          if (!Sprite.isRunning(projectiles[i])) {
            Projectile.initProjectile(projectiles[i], Vehicle.state, type);
            break;
          }
        }
        ok = true;
        break;
      }
      case 7:
        // Launches without a confirmation sound
        Spinner.init(spinner, Vehicle.state, type);
        break;
    }
    // Screen 1 vibrates when vibration is enabled; every other accepted screen plays the confirm
    // cue.
    if (ok) {
      if (type == 1 && SoundPlayer.vibrationEnabled) {
        SoundPlayer.vibrate(800);
      } else {
        pulse(184550638);
      }
    }
  }

  /**
   * Tests tiles, spiders, the flea, the scorpion and units, but no projectile slot, since exclude
   * is null.
   */
  public static boolean overlapsAny(int[] min, int[] max) {
    return checkCollision(min, max, false, null);
  }

  /**
   * The same test, with the tile scan left out when skipTiles is true.
   */
  public static boolean overlapsAnyFiltered(int[] min, int[] max, boolean skipTiles) {
    return checkCollision(min, max, skipTiles, null);
  }

  /**
   * Returns true when the box overlaps any of these: a non-empty tile (unless skipTiles), an
   * active spider, the active flea, the active scorpion, or a unit not in state 3. Unit slots are
   * checked only when exclude is given; the check skips exclude itself and slots whose [16] is 0.
   */
  public static boolean checkCollision(int[] min, int[] max, boolean skipTiles, int[] exclude) {
    int col, row, i;
    if (!skipTiles) {
      // The box corners are turned into cell indices and clamped to columns 0 to 15 and rows 0 to
      // 17.
      int firstCol = (min[0] >> 10) / 11;
      int lastCol = (max[0] >> 10) / 11;
      int firstRow = (min[1] >> 10) / 11;
      int lastRow = (max[1] >> 10) / 11;
      int colFrom = firstCol < 0 ? 0 : (firstCol > 15 ? 15 : firstCol);
      int colTo = lastCol < 0 ? 0 : (lastCol > 15 ? 15 : lastCol);
      int rowFrom = firstRow < 0 ? 0 : (firstRow > 17 ? 17 : firstRow);
      int rowTo = lastRow < 0 ? 0 : (lastRow > 17 ? 17 : lastRow);
      for (row = rowFrom; row <= rowTo; row++) {
        for (col = colFrom; col <= colTo; col++) {
          int[] cell = TileMap.cells[row][col];
          if (cell[0] == 0)
            continue;
          GameObject.getBounds(cell, tmpBoundsA, tmpBoundsB);
          // Tile boxes are shrunk by one unit on each side, so grazing a tile edge does not count.
          tmpBoundsA[0] += 1024;
          tmpBoundsA[1] += 1024;
          tmpBoundsB[0] -= 1024;
          tmpBoundsB[1] -= 1024;
          if (overlapsBounds(min, max, tmpBoundsA, tmpBoundsB))
            return true;
        }
      }
    }
    for (i = 0; i < 3; i++) {
      if (spiders[i][15] == 0)
        continue;
      ActorState.computeBounds(spiders[i], tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(min, max, tmpBoundsA, tmpBoundsB))
        return true;
    }
    for (i = 0; i < 1; i++) {
      if (fleas[i][15] != 1)
        continue;
      ActorState.computeBounds(fleas[i], tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(min, max, tmpBoundsA, tmpBoundsB))
        return true;
    }
    int[] activeScorpion = getScorpionOrNull();
    if (activeScorpion != null) {
      ActorState.computeBounds(activeScorpion, tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(min, max, tmpBoundsA, tmpBoundsB))
        return true;
    }
    for (i = 0; i < UnitGroup.count; i++) {
      GridMover unit = UnitGroup.units[i];
      if (unit.state == 3)
        continue;
      unit.computeBounds(tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(min, max, tmpBoundsA, tmpBoundsB))
        return true;
    }
    if (exclude != null) {
      for (i = 0; i < GameConfig.unitSlots; i++) {
        if (projectiles[i] == exclude || projectiles[i][16] == 0)
          continue;
        ActorState.computeBounds(projectiles[i], tmpBoundsA, tmpBoundsB);
        if (overlapsBounds(min, max, tmpBoundsA, tmpBoundsB))
          return true;
      }
    }
    return false;
  }

  /**
   * Each difference is shifted right by 5 before squaring, so the result is the squared distance
   * divided by 1024. This matches radius * radius >> 10 in hitWithin: a distance of 32768 and a
   * radius of 32768 both give 1048576.
   */
  public static final int distanceSq(int[] from, int[] to) {
    int dx = to[0] - from[0] >> 5;
    int dy = to[1] - from[1] >> 5;
    return dx * dx + dy * dy;
  }

  /**
   * Hits everything within radius of center. Scores: 1 per tile, 300/600/900 per spider, 200 for
   * the flea, 1000 for the scorpion.
   */
  public static void hitWithin(int[] center, int radius) {
    // The product is taken as a long before the shift, so a large radius cannot overflow it.
    long radiusSq = (long) radius * radius >> 10;
    boolean spawned = false;
    int centerRow = (center[1] >> 10) / 11;
    int centerCol = (center[0] >> 10) / 11;
    for (int row = 0; row < 18; row++) {
      for (int col = 0; col < 16; col++) {
        int[] cell = TileMap.cells[row][col];
        if (cell[0] == 0)
          continue;
        TileMap.cellPosition(row, col, tmpPoint);
        if (distanceSq(tmpPoint, center) > radiusSq)
          continue;
        GameState.addScore(1);
        GameObject.setFrame(cell, 0);
        // Each cleared tile starts an actor at its cell position.
        Actor.tryStart(tmpPoint, true);
        spawned = true;
      }
    }
    for (int i = 0; i < 3; i++) {
      if (spiders[i][15] == 0)
        continue;
      if (distanceSq(spiders[i], center) > radiusSq)
        continue;
      ProjectileController.respawn(spiders[i]);
      Actor.beginIdle(spiders[i]);
      Trig.copyVec(tmpPoint, spiders[i]);
      int scoreVal = 300;
      int col2 = ActorState.tileX(spiders[i]);
      int row2 = ActorState.tileY(spiders[i]);
      int dCol = Math.abs(row2 - centerCol);
      int dRow = Math.abs(col2 - centerRow);
      if (dRow < 2 && dCol < 2) {
        scoreVal = 900;
      } else if (dRow < 4 && dCol < 4) {
        scoreVal = 600;
      }
      GameState.addHit(scoreVal, 2);
      GameState.addLabel(col2, row2, scoreVal);
      spawned = true;
    }
    for (int i = 0; i < 1; i++) {
      if (fleas[i][15] != 1)
        continue;
      if (distanceSq(fleas[i], center) > radiusSq)
        continue;
      GameState.addHit(200, 3);
      Actor.beginIdle(fleas[i]);
      Ship.onHit(fleas[i]);
      spawned = true;
    }
    int[] activeScorpion = getScorpionOrNull();
    if (activeScorpion != null && Projectile.isActive(activeScorpion) && distanceSq(activeScorpion, center) <= radiusSq) {
      GameState.addHit(1000, 1);
      Actor.beginIdle(activeScorpion);
      Projectile.deactivate(activeScorpion);
      spawned = true;
    }
    int count = 0;
    // Hit units are gathered first and passed to UnitGroup.selectUnit afterwards, last to first,
    // so the scan over UnitGroup.units completes before any selection. playCompleteCue runs once
    // per unit, but pulse lets only one through per 2000 ms.
    for (int i = 0; i < UnitGroup.count; i++) {
      GridMover unit = UnitGroup.units[i];
      if (unit.state != 3 && unit.state != 4 && distanceSq(unit.data, center) <= radiusSq) {
        deferredSprites[count++] = unit;
        playCompleteCue();
      }
    }
    for (int i = count - 1; i >= 0; i--) {
      GridMover unit = deferredSprites[i];
      unit.computeBounds(tmpBoundsA, tmpBoundsB);
      UnitGroup.selectUnit(tmpBoundsA, tmpBoundsB);
    }
    // One start cue covers the whole blast, whatever was hit.
    if (spawned) {
      playStartCue();
    }
  }

  public static void tryAssistAim(int[] aim, int[] origin) {
    tryAimFiltered(aim, origin, false);
  }

  /**
   * Works like hitWithin, but a target is hit when its box overlaps the box with corners aim and
   * origin. Spider scores are measured from the vehicle's cell, and each cleared tile starts an
   * actor at the center of its box.
   */
  public static void tryAimFiltered(int[] aim, int[] origin, boolean skipTiles) {
    int centerRow = (Vehicle.state[1] >> 10) / 11;
    int centerCol = (Vehicle.state[0] >> 10) / 11;
    int[] center = Vehicle.scratch;
    boolean spawned = false;
    if (!skipTiles) {
      for (int row = 0; row < 18; row++) {
        for (int col = 0; col < 16; col++) {
          int[] cell = TileMap.cells[row][col];
          if (cell[0] == 0)
            continue;
          GameObject.getBounds(cell, tmpBoundsA, tmpBoundsB);
          if (overlapsBounds(aim, origin, tmpBoundsA, tmpBoundsB)) {
            GameState.addScore(1);
            GameObject.setFrame(cell, 0);
            center[0] = tmpBoundsA[0] + tmpBoundsB[0] >> 1;
            center[1] = tmpBoundsA[1] + tmpBoundsB[1] >> 1;
            Actor.tryStart(center, true);
            spawned = true;
          }
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      if (spiders[i][15] == 0)
        continue;
      ActorState.computeBounds(spiders[i], tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(aim, origin, tmpBoundsA, tmpBoundsB)) {
        ProjectileController.respawn(spiders[i]);
        Actor.beginIdle(spiders[i]);
        spawned = true;
        int scoreVal = 300;
        int col2 = ActorState.tileX(spiders[i]);
        int row2 = ActorState.tileY(spiders[i]);
        int dCol = Math.abs(row2 - centerCol);
        int dRow = Math.abs(col2 - centerRow);
        if (dRow < 2 && dCol < 2) {
          scoreVal = 900;
        } else if (dRow < 4 && dCol < 4) {
          scoreVal = 600;
        }
        GameState.addHit(scoreVal, 2);
        GameState.addLabel(col2, row2, scoreVal);
      }
    }
    for (int i = 0; i < 1; i++) {
      if (fleas[i][15] != 1)
        continue;
      ActorState.computeBounds(fleas[i], tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(aim, origin, tmpBoundsA, tmpBoundsB)) {
        GameState.addHit(200, 3);
        Actor.beginIdle(fleas[i]);
        Ship.onHit(fleas[i]);
        spawned = true;
      }
    }
    int[] activeScorpion = getScorpionOrNull();
    if (activeScorpion != null && Projectile.isActive(activeScorpion)) {
      ActorState.computeBounds(activeScorpion, tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(aim, origin, tmpBoundsA, tmpBoundsB)) {
        GameState.addHit(1000, 1);
        Actor.beginIdle(activeScorpion);
        Projectile.deactivate(activeScorpion);
        spawned = true;
      }
    }
    int count = 0;
    for (int i = 0; i < UnitGroup.count; i++) {
      GridMover unit = UnitGroup.units[i];
      if (unit.state == 3 || unit.state == 4)
        continue;
      unit.computeBounds(tmpBoundsA, tmpBoundsB);
      if (overlapsBounds(aim, origin, tmpBoundsA, tmpBoundsB)) {
        deferredSprites[count++] = unit;
        playCompleteCue();
      }
    }
    for (int i = count - 1; i >= 0; i--) {
      GridMover unit = deferredSprites[i];
      unit.computeBounds(tmpBoundsA, tmpBoundsB);
      UnitGroup.selectUnit(tmpBoundsA, tmpBoundsB);
    }
    if (spawned) {
      playStartCue();
    }
  }

  /**
   * In mode 1 with items enabled, picks a random enabled item type and launches it from position
   * in the first idle pickup slot. Types 6 and 7 are not launched while their own screen is
   * showing, and with all five slots busy nothing happens.
   */
  public static void tryAssist(int[] position) {
    if (gameMode != 1)
      return;
    if (GameConfig.itemTypeCount <= 0)
      return;
    int pick = GameConfig.itemTypeCount > 1 ? Util.nextBounded(GameConfig.itemTypeCount) : 0;
    int itemType = GameConfig.itemTypes[pick];
    if (itemType == 6 && GameState.screenId == 6)
      return;
    if (itemType == 7 && GameState.screenId == 7)
      return;
    for (int i = 0; i < 5; i++) {
      if (!Sprite.isRunning(pickups[i])) {
        Airborne.launch(pickups[i], position, itemType);
        return;
      }
    }
  }

  /**
   * Loads the 21 bonus sprites in mode 1 unless the first is already held, so they load once until
   * releaseSounds drops them. Ids are consecutive over the nonzero entries of bonusTileTable, and
   * heights are per frame.
   */
  private static void loadSounds() {
    if (gameMode != 1)
      return;
    if (bonusSprites[0] != null)
      return;
    int j = 0;
    for (int i = 0; i < 21; i++) {
      if (bonusTileTable[i] == 0)
        continue;
      bonusSprites[i] = SpriteLoader.loadSprite(1644889160 + j);
      bonusWidths[i] = (short) bonusSprites[i].width;
      bonusHeights[i] = (short) (bonusSprites[i].height / bonusTileTable[i]);
      j++;
    }
  }

  /**
   * Drops the bonus sprites, so the next loadSounds call loads them again.
   */
  public static void releaseSounds() {
    for (int i = 0; i < 21; i++) {
      if (bonusSprites[i] != null) {
        bonusSprites[i] = null;
      }
    }
    System.gc();
  }

  /**
   * Previews this frame's motion of the vehicle, shots, spiders, flea, scorpion and items, and
   * records each swept segment. Contacts are registered through Vehicle.setPending and
   * SpriteControl.register. Every previewed object is put back with saveXY/restoreXY or
   * saveState/restoreState, so this must run before the real updates in updateFrame. The static
   * scratch arrays it uses hold nothing between calls.
   */
  private static void updateEntities(int delta) {
    // Every shot is unregistered first, inactive ones included, so no contact from the previous
    // frame remains.
    for (int i = 0; i < Vehicle.shotCount; i++) {
      int[] shot = Vehicle.shots[i];
      SpriteControl.unregister(shot);
      if (shot[15] == 0)
        continue;
      ActorState.saveXY(shot);
      tmpScalar = SpriteControl.computeOffset(shot);
      // stepBounds[i][0] is the shot's start point and [1] its end point for this frame; both are
      // shifted by computeOffset.
      TileMap.addVectors(stepBounds[i][0], shot, tmpScalar);
      SpriteControl.moveBy(shot, delta);
      TileMap.addVectors(stepBounds[i][1], shot, tmpScalar);
      ActorState.restoreXY(shot);
    }
    Vehicle.saveState();
    Vehicle.clearPending();
    // The offset is read before the vehicle moves and is added to both path ends after the tile
    // sweep.
    tmpScalar = Vehicle.getOffset();
    Trig.copyVec(pathBounds[0], Vehicle.state);
    Vehicle.update(delta);
    Trig.copyVec(pathBounds[1], Vehicle.state);
    Vehicle.restoreState();
    // The sweep box sits 1024 lower than the vehicle position, or 2048 lower on art set 5. The
    // vehicle box extends 3584 across and 2048 down and up, which is 3.5 by 2 units on each side.
    int yShift = (levelIndex == 5) ? 1024 : 0;
    yShift += 1024;
    if (pathBounds[0][0] < pathBounds[1][0]) {
      boundsMin[0] = pathBounds[0][0] - 3584;
      boundsMax[0] = pathBounds[1][0] + 3584;
    } else {
      boundsMin[0] = pathBounds[1][0] - 3584;
      boundsMax[0] = pathBounds[0][0] + 3584;
    }
    if (pathBounds[0][1] < pathBounds[1][1]) {
      boundsMin[1] = pathBounds[0][1] - 2048 + yShift;
      boundsMax[1] = pathBounds[1][1] + 2048 + yShift;
    } else {
      boundsMin[1] = pathBounds[1][1] - 2048 + yShift;
      boundsMax[1] = pathBounds[0][1] + 2048 + yShift;
    }
    // The swept box is turned into a cell range; getCell gives null outside the grid, so the range
    // is not clamped.
    int startRow = (boundsMin[1] >> 10) / 11;
    int endRow = (boundsMax[1] >> 10) / 11;
    int startCol = (boundsMin[0] >> 10) / 11;
    int endCol = (boundsMax[0] >> 10) / 11;
    for (int col = startCol; col <= endCol; col++) {
      for (int row = startRow; row <= endRow; row++) {
        int[] cell = TileMap.getCell(row, col);
        if (cell == null)
          continue;
        // Look for a settled unit occupying this cell
        int u = 0;
        while (u < UnitGroup.count) {
          GridMover unit = UnitGroup.units[u];
          if (unit.state == 4 && unit.data[1] / 11264 == row && unit.data[0] / 11264 == col)
            break;
          u++;
        }
        // Empty cells with no settled unit are skipped.
        if (cell[0] == 0 && u == UnitGroup.count)
          continue;
        Trig.copyVec(scratchA, pathBounds[0]);
        Trig.copyVec(scratchB, pathBounds[1]);
        scratchA[1] += yShift;
        scratchB[1] += yShift;
        boolean hit = Collision.sweepAxes(scratchA, scratchB, 3584, 2048, row, col, delta);
        int hitDist = Collision.hitDistance;
        int hitFlags = Collision.hitFlags;
        if (hit) {
          // Every hit cell sets a pending contact of type 0 with its row, its column and the sweep
          // flags.
          Vehicle.setPending(hitDist, 0, null, row, col, hitFlags);
        }
      }
    }
    // From here on the vehicle path includes the offset, and the enemy and item sweeps below use
    // it.
    TileMap.addVectors(pathBounds[0], pathBounds[0], tmpScalar);
    TileMap.addVectors(pathBounds[1], pathBounds[1], tmpScalar);
    for (int i = 0; i < Vehicle.shotCount; i++) {
      int[] shot = Vehicle.shots[i];
      if (shot[15] == 0)
        continue;
      // The shot's swept box pads its path by 1536, or 1.5 units, on each side.
      if (stepBounds[i][0][0] < stepBounds[i][1][0]) {
        boundsMin[0] = stepBounds[i][0][0] - 1536;
        boundsMax[0] = stepBounds[i][1][0] + 1536;
      } else {
        boundsMin[0] = stepBounds[i][1][0] - 1536;
        boundsMax[0] = stepBounds[i][0][0] + 1536;
      }
      if (stepBounds[i][0][1] < stepBounds[i][1][1]) {
        boundsMin[1] = stepBounds[i][0][1] - 1536;
        boundsMax[1] = stepBounds[i][1][1] + 1536;
      } else {
        boundsMin[1] = stepBounds[i][1][1] - 1536;
        boundsMax[1] = stepBounds[i][0][1] + 1536;
      }
      startRow = (boundsMin[1] >> 10) / 11;
      endRow = (boundsMax[1] >> 10) / 11;
      startCol = (boundsMin[0] >> 10) / 11;
      endCol = (boundsMax[0] >> 10) / 11;
      cellSearch:
      for (int row = endRow; row >= startRow; row--) {
        for (int col = startCol; col <= endCol; col++) {
          int[] cell = TileMap.getCell(row, col);
          if (cell == null)
            continue;
          if (cell[0] == 0)
            continue;
          GameObject.getBounds(cell, tmpBoundsA, tmpBoundsB);
          if (!overlapsBounds(boundsMin, boundsMax, tmpBoundsA, tmpBoundsB))
            continue;
          // When shot[18] is set, the shot's x is interpolated at the top and bottom of the
          // overlap band. A tile lying wholly to one side of the swept band at both heights is
          // skipped.
          if (shot[18] != 0) {
            edgeMinX[1] = edgeMaxX[1] = ((tmpBoundsA[1] > boundsMin[1]) ? tmpBoundsA : boundsMin)[1];
            edgeMinY[1] = edgeMaxY[1] = ((tmpBoundsB[1] < boundsMax[1]) ? tmpBoundsB : boundsMax)[1];
            edgeMinX[0] = stepBounds[i][0][0] - 1536 + (stepBounds[i][1][0] - stepBounds[i][0][0]) * (edgeMinX[1] - stepBounds[i][0][1]) / (stepBounds[i][1][1] - stepBounds[i][0][1]);
            edgeMaxX[0] = stepBounds[i][0][0] + 1536 + (stepBounds[i][1][0] - stepBounds[i][0][0]) * (edgeMinX[1] - stepBounds[i][0][1]) / (stepBounds[i][1][1] - stepBounds[i][0][1]);
            edgeMinY[0] = stepBounds[i][0][0] - 1536 + (stepBounds[i][1][0] - stepBounds[i][0][0]) * (edgeMinY[1] - stepBounds[i][0][1]) / (stepBounds[i][1][1] - stepBounds[i][0][1]);
            edgeMaxY[0] = stepBounds[i][0][0] + 1536 + (stepBounds[i][1][0] - stepBounds[i][0][0]) * (edgeMinY[1] - stepBounds[i][0][1]) / (stepBounds[i][1][1] - stepBounds[i][0][1]);
            if ((tmpBoundsA[0] > edgeMaxX[0] && tmpBoundsA[0] > edgeMaxY[0])
                || (tmpBoundsB[0] < edgeMinX[0] && tmpBoundsB[0] < edgeMinY[0])) {
              continue;
            }
          }
          // hitTime is the part of delta at which the shot's y reaches the tile's top edge,
          // clamped to [0, delta]. For example, a shot going from y 10240 to 20480 against a top
          // edge of 15360 with delta 40 gives 20.
          int hitTime = delta * (tmpBoundsA[1] - stepBounds[i][0][1]) / (stepBounds[i][1][1] - stepBounds[i][0][1]);
          if (hitTime < 0) {
            hitTime = 0;
          }
          if (hitTime > delta) {
            hitTime = delta;
          }
          SpriteControl.register(shot, hitTime, 0, null, row, col);
          break cellSearch;
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      if (spiders[i][15] == 0)
        continue;
      // The spider is moved for the preview and put back; scratchC and scratchD keep its start and
      // end points.
      ActorState.saveXY(spiders[i]);
      Trig.copyVec(scratchC, spiders[i]);
      ProjectileController.move(spiders[i], delta);
      Trig.copyVec(scratchD, spiders[i]);
      ActorState.restoreXY(spiders[i]);
      // Contact with the vehicle body is skipped when gameMode is 1 and mover[16] is 1. The
      // shot sweeps below still run.
      if (gameMode != 1 || mover[16] != 1) {
        for (int j = 0; j < 2; j++) {
          tmpScalar = ProjectileController.directionFor(j);
          int speed = ProjectileController.speedFor(j);
          // edgeMinX and edgeMinY are reused here as outputs of addVectors, overwriting the values
          // from the shot tile test.
          boolean hit = Collision.sweepCollide(pathBounds[0], pathBounds[1], TileMap.addVectors(edgeMinX, scratchC, tmpScalar), TileMap.addVectors(edgeMinY, scratchD, tmpScalar), 3584, speed, delta);
          int hitDist = Collision.hitDistance;
          if (hit) {
            Vehicle.setPending(hitDist, 2, spiders[i], -1, -1, 0);
            // The first direction that hits wins, so each spider sets at most one pending vehicle
            // contact.
            break;
          }
        }
      }
      // Each active shot is swept against the spider for both directions; in each direction only
      // the first shot that hits is registered, with type 2.
      for (int j = 0; j < 2; j++) {
        tmpScalar = ProjectileController.directionFor(j);
        int speed = ProjectileController.speedFor(j);
        for (int k = 0; k < Vehicle.shotCount; k++) {
          int[] shot = Vehicle.shots[k];
          if (shot[15] == 0)
            continue;
          boolean hit = Collision.sweepCollide(stepBounds[k][0], stepBounds[k][1], TileMap.addVectors(edgeMinX, scratchC, tmpScalar), TileMap.addVectors(edgeMinY, scratchD, tmpScalar), 1536, speed, delta);
          int hitDist = Collision.hitDistance;
          if (hit) {
            SpriteControl.register(shot, hitDist, 2, spiders[i], -1, -1);
            break;
          }
        }
      }
    }
    // The flea uses one buffer offset and a fixed extent of 4096 for both the vehicle and the shot
    // sweeps, and its contacts have type 3.
    for (int i = 0; i < 1; i++) {
      if (Ship.isActive(fleas[i])) {
        ActorState.saveXY(fleas[i]);
        Trig.copyVec(scratchC, fleas[i]);
        Ship.move(fleas[i], delta);
        Trig.copyVec(scratchD, fleas[i]);
        ActorState.restoreXY(fleas[i]);
        if (gameMode != 1 || mover[16] != 1) {
          for (int j = 0; j < 1; j++) {
            tmpScalar = Ship.getBuffer();
            boolean hit = Collision.sweepCollide(pathBounds[0], pathBounds[1], TileMap.addVectors(edgeMinX, scratchC, tmpScalar), TileMap.addVectors(edgeMinY, scratchD, tmpScalar), 3584, 4096, delta);
            int hitDist = Collision.hitDistance;
            if (hit) {
              Vehicle.setPending(hitDist, 3, fleas[i], -1, -1, 0);
              break;
            }
          }
        }
        for (int j = 0; j < 1; j++) {
          tmpScalar = Ship.getBuffer();
          for (int k = 0; k < Vehicle.shotCount; k++) {
            int[] shot = Vehicle.shots[k];
            if (shot[15] == 0)
              continue;
            boolean hit = Collision.sweepCollide(stepBounds[k][0], stepBounds[k][1], TileMap.addVectors(edgeMinX, scratchC, tmpScalar), TileMap.addVectors(edgeMinY, scratchD, tmpScalar), 1536, 4096, delta);
            int hitDist = Collision.hitDistance;
            if (hit) {
              SpriteControl.register(shot, hitDist, 3, fleas[i], -1, -1);
              break;
            }
          }
        }
      }
    }
    // The scorpion uses the same two-direction sweeps as the spiders with its own limits, and its
    // contacts have type 4.
    if (Projectile.isActive(scorpion)) {
      ActorState.saveXY(scorpion);
      Trig.copyVec(scratchC, scorpion);
      Projectile.move(scorpion, delta);
      Trig.copyVec(scratchD, scorpion);
      ActorState.restoreXY(scorpion);
      if (gameMode != 1 || mover[16] != 1) {
        for (int j = 0; j < 2; j++) {
          tmpScalar = Projectile.getDirection(j);
          int limit = Projectile.getLimit(j);
          boolean hit = Collision.sweepCollide(pathBounds[0], pathBounds[1], TileMap.addVectors(edgeMinX, scratchC, tmpScalar), TileMap.addVectors(edgeMinY, scratchD, tmpScalar), 3584, limit, delta);
          int hitDist = Collision.hitDistance;
          if (hit) {
            Vehicle.setPending(hitDist, 4, scorpion, -1, -1, 0);
            break;
          }
        }
      }
      for (int j = 0; j < 2; j++) {
        tmpScalar = Projectile.getDirection(j);
        int limit = Projectile.getLimit(j);
        for (int k = 0; k < Vehicle.shotCount; k++) {
          int[] shot = Vehicle.shots[k];
          if (shot[15] == 0)
            continue;
          boolean hit = Collision.sweepCollide(stepBounds[k][0], stepBounds[k][1], TileMap.addVectors(edgeMinX, scratchC, tmpScalar), TileMap.addVectors(edgeMinY, scratchD, tmpScalar), 1536, limit, delta);
          int hitDist = Collision.hitDistance;
          if (hit) {
            SpriteControl.register(shot, hitDist, 4, scorpion, -1, -1);
            break;
          }
        }
      }
    }
    // Falling items contact only the vehicle, with type 5, and only in mode 1 while mover[16] is
    // not 1; the first item hit ends the scan.
    if (gameMode == 1 && mover[16] != 1) {
      for (int i = 0; i < 5; i++) {
        int[] item = pickups[i];
        if (item[16] == 0)
          continue;
        ActorState.saveXY(item);
        Trig.copyVec(scratchC, item);
        Airborne.fall(item, delta);
        Trig.copyVec(scratchD, item);
        ActorState.restoreXY(item);
        int extent = Airborne.halfExtent(item);
        boolean hit = Collision.sweepCollide(pathBounds[0], pathBounds[1], scratchC, scratchD, 3584, extent, delta);
        int hitDist = Collision.hitDistance;
        if (hit) {
          Vehicle.setPending(hitDist, 5, item, -1, -1, 0);
          break;
        }
      }
    }
    // Units with phase 1 or more set the sub-step length from the largest phase. With none, the
    // preview ends here and the vehicle keeps the state restored above.
    int maxPhase = -1;
    int movingCount = 0;
    for (int i = 0; i < UnitGroup.count; i++) {
      GridMover unit = UnitGroup.units[i];
      int phase = unit.phase;
      if (phase >= 1) {
        movingCount++;
        if (phase > maxPhase) {
          maxPhase = phase;
        }
      }
    }
    if (movingCount == 0)
      return;
    // stepSize is in delta's units: maxPhase 204800 gives 20, and a delta of 50 then runs steps of
    // 20, 20 and 10. maxPhase is at least 1 here, so the division is defined.
    int stepSize = 4096000 / maxPhase;
    // Shots are moved by each sub-step below, so their positions are saved here and restored at
    // the end.
    for (int i = 0; i < Vehicle.shotCount; i++) {
      ActorState.saveXY(Vehicle.shots[i]);
    }
    // Advance in sub-steps so fast units cannot skip past the vehicle or shots
    for (int remaining = delta; remaining > 0; remaining -= stepSize) {
      int step = remaining - stepSize < 0 ? remaining : stepSize;
      Trig.copyVec(pathBounds[0], Vehicle.state);
      Vehicle.update(step);
      Trig.copyVec(pathBounds[1], Vehicle.state);
      tmpScalar = Vehicle.getOffset();
      TileMap.addVectors(pathBounds[0], pathBounds[0], tmpScalar);
      TileMap.addVectors(pathBounds[1], pathBounds[1], tmpScalar);
      pathBounds[0][1] += yShift;
      pathBounds[1][1] += yShift;
      for (int w = 0; w < Vehicle.shotCount; w++) {
        int[] shot = Vehicle.shots[w];
        if (shot[15] == 0)
          continue;
        tmpScalar = SpriteControl.computeOffset(shot);
        TileMap.addVectors(stepBounds[w][0], shot, tmpScalar);
        SpriteControl.moveBy(shot, step);
        TileMap.addVectors(stepBounds[w][1], shot, tmpScalar);
      }
      for (int u = 0; u < UnitGroup.count; u++) {
        GridMover unit = UnitGroup.units[u];
        Trig.copyVec(scratchC, unit.data);
        unit.update(step);
        Trig.copyVec(scratchD, unit.data);
        // Units in state 3 are passed over.
        if (unit.state == 3)
          continue;
        // Settled units (state 4) are ignored until data[4] reaches 6, and even then they are
        // tested only against shots. The vehicle body meets settled units through the cell scan
        // earlier in this method.
        if (unit.state == 4 && unit.data[4] < 6)
          continue;
        if ((gameMode != 1 || mover[16] != 1) && unit.state != 4) {
          boolean hit = Collision.sweepCollide(pathBounds[0], pathBounds[1], scratchC, scratchD, 3584, 4096, step);
          int hitDist = Collision.hitDistance;
          if (hit) {
            // delta - remaining is the time already covered by earlier sub-steps; in the second
            // step of the example above it adds 20 to the hit time.
            Vehicle.setPending(hitDist + delta - remaining, 1, unit.data, -1, -1, 0);
            break;
          }
        }
        for (int w = 0; w < Vehicle.shotCount; w++) {
          int[] shot = Vehicle.shots[w];
          if (shot[15] == 0)
            continue;
          // A shot is never tested against the unit it is attached to.
          if (SpriteControl.entries[w] == unit.data) {
            continue;
          }
          boolean hit = Collision.sweepCollide(stepBounds[w][0], stepBounds[w][1], scratchC, scratchD, 1536, 4096, step);
          int hitDist = Collision.hitDistance;
          if (hit) {
            int hitX = scratchC[0] + (scratchD[0] - scratchC[0]) * (hitDist + delta - remaining) / delta;
            int hitY = scratchC[1] + (scratchD[1] - scratchC[1]) * (hitDist + delta - remaining) / delta;
            // 11264 is one 11-unit cell in 1/1024 units, so the interpolated point gives the cell
            // of the hit.
            int hitRow = hitY / 11264;
            int hitCol = hitX / 11264;
            SpriteControl.register(shot, hitDist + delta - remaining, 1, unit.data, hitRow, hitCol);
            break;
          }
        }
      }
    }
    // Only the vehicle and its shots are rewound here; units keep the positions unit.update gave
    // them.
    Vehicle.restoreState();
    for (int i = 0; i < Vehicle.shotCount; i++) {
      ActorState.restoreXY(Vehicle.shots[i]);
    }
  }
}
