/*
 * Animates four points that orbit a shared centre, each placed by its own angle and scale, and
 * freezes each point once its bounds hit something according to GameState2.checkCollision. Angles
 * are degrees in 10-bit fixed point. The shared velocity ramps by acceleration up to
 * GameConfig.maxVelocity, and the orbit radius grows with speed. update moves and tests the points
 * and render draws the unsettled ones; both use the state array together with Vehicle.state,
 * Vehicle.savedState and Vehicle.cellMin as shared scratch. Once every point has settled the
 * sprite stops and screen 7 moves on to 8.
 */
import javax.microedition.lcdui.Graphics;

public final class Spinner {

    public static int[] angles = new int[4];
    public static int[] scales = new int[4];
    public static boolean[] settled = new boolean[4];
    public static int velocity;
    public static int acceleration;
    public static int count;

    private static void resetState(int[] state) {
        count = 4;
        velocity = 0;
        acceleration = 0;
        for (int i = 0; i < count; i++) {
            // Points start a quarter turn apart, i*90 degrees shifted into fixed point; e.g. point
            // 2 starts at 180<<10 = 184320, and scale 11264 is 11 in the same format.
            angles[i] = i * 360 / 4 << 10;
            settled[i] = false;
            scales[i] = 11264;
        }
        Sprite.pause(state);
    }

    public static void update(int[] state, int dt) {
        if (state[16] == 0) return;

        int[] others = Vehicle.state;
        Trig.copyVec(Vehicle.savedState, state);

        int[] vec = Vehicle.cellMin;
        int[] boundsMin = Vehicle.boundsMin;
        int[] boundsMax = Vehicle.boundsMax;

        // Speeds are per 1000 units of dt. Reaching the cap in either direction also zeroes
        // acceleration, so the speed then stays constant.
        velocity += acceleration * dt / 1000;
        if (velocity > GameConfig.maxVelocity) {
            acceleration = 0; velocity = GameConfig.maxVelocity;
        } else if (velocity < -GameConfig.maxVelocity) {
            acceleration = 0; velocity = -GameConfig.maxVelocity;
        }

        for (int i = 0; i < count; i++) {
            if (settled[i]) continue;

            // Scale runs linearly from minScale at rest to maxScale at full speed; e.g. min 8192,
            // max 16384 and half speed give a ratio of 512/1024 and a scale of 12288. maxVelocity
            // must be non-zero.
            scales[i] = GameConfig.minScale + (
                    (GameConfig.maxScale - GameConfig.minScale) *
                            ((Math.abs(velocity) << 10) / GameConfig.maxVelocity) >> 10
            );

            angles[i] += velocity * dt / 1000;
            // Wraps by one full turn at most, which keeps the angle in range as long as a single
            // step stays below 360 degrees.
            if (angles[i] > 360 * 1024) angles[i] -= 360 * 1024;
            else if (angles[i] < 0) angles[i] += 360 * 1024;

            // The offset from the centre is the scale times the cosine or sine of the angle, with
            // the product shifted right by 10.
            vec[0] = scales[i] * Trig.cosFixed(angles[i]) >> 10;
            vec[1] = scales[i] * Trig.sinFixed(angles[i]) >> 10;
            TileMap.addVectors(state, others, vec);

            ActorState.computeBounds(state, boundsMin, boundsMax);

            // A hit settles only this point and starts an actor there. Velocity resets to 0 and
            // acceleration restarts with its sign taken from inputFlags[1], so the remaining
            // points speed up again from rest.
            if (GameState2.checkCollision(boundsMin, boundsMax, true, null)) {
                settled[i] = true;
                GameState2.tryAimFiltered(boundsMin, boundsMax, true);
                Actor.beginIdle(state);
                acceleration = GameState2.inputFlags[1] ? -GameConfig.kick : GameConfig.kick;
                velocity = 0;
            }
        }

        Trig.copyVec(state, others);
        int i = 0;
        while (i < count && settled[i]) i++;

        // Once all points have settled the sprite stops, and screen 7 advances to screen 8.
        if (i == count) {
            clearState(state);
            if (GameState.screenId == 7) {
                GameState.screenId = 8;
            }
        }
    }

    public static void render(int[] state, Graphics g) {
        if (state[16] == 0) return;

        int[] others = Vehicle.state;
        Trig.copyVec(Vehicle.savedState, state);

        int[] vec = Vehicle.cellMin;

        for (int i = 0; i < count; i++) {
            if (settled[i]) continue;

            vec[0] = scales[i] * Trig.cosFixed(angles[i]) >> 10;
            vec[1] = scales[i] * Trig.sinFixed(angles[i]) >> 10;
            TileMap.addVectors(state, others, vec);

            // Every unsettled point draws the same sprite at its own position, then refreshes
            // bounds.
            Sprite.draw(state, g);
            ActorState.refreshBounds(state);
        }

        Trig.copyVec(state, Vehicle.savedState);
    }

    public static void init(int[] state, int[] position, int kind) {
        // If the sprite is already running only the points reset, and that branch relies on count
        // set by an earlier resetState. Otherwise the state is cleared, started at position with
        // its kind mapped, and acceleration takes its sign from inputFlags[1].
        if (state[16] == 1) {
            for (int i = 0; i < count; i++) {
                angles[i] = i * 360 / 4 << 10;
                settled[i] = false;
                scales[i] = GameConfig.minScale;
            }
        } else {
            resetState(state);
            Sprite.start(state, position, kind);
            Sprite.setKind(state, Sprite.mapKind(kind));
            acceleration = GameState2.inputFlags[1] ? -GameConfig.kick : GameConfig.kick;
            for (int i = 0; i < count; i++) {
                scales[i] = GameConfig.minScale;
            }
        }
    }

    public static void clearState(int[] state) {
        Sprite.stop(state);
    }
}
