public final class Projectile {
    /**
     * Does nothing while data[16] is 0.
     */
    public static void advance(int[] data, int dt) {
        if (data[16] == 0) {
            return;
        }
        int oldFrame = data[4];
        ActorState.animate(data, dt);
        // The last frame is held instead of wrapping.
        if (oldFrame == data[11] - 1) {
            data[4] = oldFrame;
        }
        ActorState.refreshBounds(data);
        // After a hit, data[19] counts down in ms before the impact effects fire.
        if (data[18] == 1) {
            data[19] -= dt;
            if (data[19] < 0) {
                Actor.tryStartAt(data, false, 20, 0);
                SoundPlayer.vibrate(800);
                GameState2.spawnNear(data, GameConfig.dashRange);
                resetState(data);
                data[19] = 0;
            }
        } else {
            // The bounds are probed one step ahead. On a hit, the projectile stays in place.
            int step = (data[17] * dt) / 1000;
            int[] bmin = ActorState.minCorner;
            int[] bmax = ActorState.maxCorner;
            ActorState.computeBounds(data, bmin, bmax);
            bmin[1] -= step;
            bmax[1] -= step;
            data[4] = 0;
            if (GameState2.checkCollision(bmin, bmax, false, data)) {
                data[18] = 1;
                data[19] = GameConfig.dashTime;
            } else {
                data[1] -= step;
            }
            // Deactivates once the probed box is fully above y 0.
            if (bmax[1] < 0) {
                data[16] = 0;
            }
        }
    }

    public static void initProjectile(int[] data, int[] pos, int type) {
        Sprite2.start(data, pos, type);
        Sprite2.setKind(data, Sprite2.mapKind(type));
        data[6] = 0;
        data[18] = 0;
        data[4] = 0;
        data[17] = GameConfig.dashSpeed;
    }

    public static void resetState(int[] data) {
        Sprite2.stop(data);
    }
}
