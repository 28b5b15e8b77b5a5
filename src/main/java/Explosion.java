/**
 * Moves a shot up each frame by header[17] units per second and stops it once y plus half of
 * header[3] falls below 0. When GameState2.inputFlags[0] is set, it bursts instead: three sparks
 * at random angles and distances within a radius, a vibration, an area hit of that radius, then
 * stop. setup must run before update, and stop also re-enables vehicle input. While header[16] is
 * 1 on screen 3, the game timer is kept active.
 */
public final class Explosion {
    public static int[] sparkPos = new int[2];

    public static void update(int[] header, int dtMs) {
        if (header[16] == 0) return;
        ActorState.animate(header, dtMs);
        ActorState.refreshBounds(header);

        int delta = header[17] * dtMs / 1000;
        header[1] -= delta;
        if (header[1] + (header[3] >> 1) < 0) {
            stop(header);
        }

        if (GameState2.inputFlags[0]) {
            int radius = GameConfig.shotRange - (GameState2.bonusWidths[20] << 9);
            for (int i = 0; i < 3; ++i) {
                int angle = Util.nextBounded(360) << 10;
                int spawnRadius = Util.nextBounded(radius);
                sparkPos[0] = header[0] + (spawnRadius * Trig.cosDegrees(angle) >> 10);
                sparkPos[1] = header[1] + (spawnRadius * Trig.sinDegrees(angle) >> 10);
                int life = Util.nextBounded(250);
                Actor.tryStartAt(sparkPos, false, 20, life);
            }
            SoundPlayer.vibrate(800);
            GameState2.hitWithin(header, radius);
            stop(header);
        }

        if (header[16] == 1 && GameState.screenId == 3) {
            GameState.setTimerActive(true);
        }
    }

    public static void setup(int[] header, int[] pos, int bonusType) {
        Sprite.start(header, pos, bonusType);
        Sprite.setKind(header, Sprite.mapKind(bonusType));
        header[6] = 0;
        header[17] = GameConfig.shotSpeed;
    }

    public static void stop(int[] header) {
        Sprite.stop(header);
        Vehicle.inputEnabled = true;
    }
}
