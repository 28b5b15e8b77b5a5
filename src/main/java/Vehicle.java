/*
 * Holds the player vehicle as static state: a body array handled by ActorState and three shot
 * arrays handled by SpriteControl. update turns input flags into speed along x and slide along y,
 * then clamps the position to the play area. tick runs the explosion frames, calls update while
 * pendingType is 6, animates the body and reattaches the shots. setPending queues a collision,
 * keeping the lowest priority; resolvePending applies it, and clearPending resets the queue to
 * type 6. saveState and restoreState keep one copy of position and motion.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle {
	/**
	 * Body slots as used here: 0 and 1 position (1024 per unit, as the cell math shows), 2 and 3
	 * extents that are halved for edges, 4 the frame, 5 milliseconds left in it, 11 the
	 * explosion's frame limit, 14 a value set before animate.
	 */
	public static int[] state = new int[15];
	public static int speed;
	public static int slide;
	public static int savedSpeed;
	public static int savedSlide;
	public static int accel;
	public static int maxSpeed;
	public static int turnSpeed;
	public static boolean exploding;
	public static boolean finished;
	public static boolean autoDraw;
	public static boolean inputEnabled;
	public static int shotCount;
	/**
	 * Three shots of 26 values each; slot 25 holds the shot's index, and slot 15 equal to 1 on any
	 * active shot blocks reattaching.
	 */
	public static int[][] shots = new int[3][26];
	public static int[] savedState = new int[2];
	public static int[] prevState = new int[2];
	public static int[] pendingTarget;
	public static int pendingRow;
	public static int pendingCol;
	/**
	 * -1 means nothing is pending; a lower number wins.
	 */
	public static int pendingPriority;
	/**
	 * 6 means no collision and is the value clearPending sets.
	 */
	public static int pendingType;
	public static int pendingFlags;
	public static int[] boundsMin = new int[2];
	public static int[] boundsMax = new int[2];
	public static int[] cellMin = new int[2];
	public static int[] cellMax = new int[2];
	public static int[] scratch = new int[2];
	/**
	 * Returned by getOffset and overwritten on every call.
	 */
	public static int[] offsetOut = new int[2];

	/**
	 * Resets the body and all three shots. shotCount is already 1 when setMode(1) runs, so that
	 * call returns without setting any velocity.
	 */
	public static void setup(int x, int y, int newMaxSpeed, int newTurnSpeed, int newAccel, int initValue) {
		ActorState.reset(state);
		maxSpeed = newMaxSpeed;
		speed = 0;
		turnSpeed = newTurnSpeed;
		slide = 0;
		accel = newAccel;
		state[0] = x;
		state[1] = y;
		exploding = false;
		finished = false;
		shotCount = 1;
		autoDraw = true;
		inputEnabled = true;
		ActorState.setKind(state, 9);

		for (int i = 0; i < 3; i++) {
			SpriteControl.init(shots[i], initValue);
			shots[i][25] = i;
		}

		setMode(1);
	}

	public static void explode() {
		if (!finished) {
			// Starts at frame 0 with 100 ms per frame; a finished vehicle ignores this.
			exploding = true;
			state[4] = 0;
			state[5] = 100;
			ActorState.setKind(state, 19);
		}
	}

	public static void clearShots() {
		for (int i = 0; i < 3; i++) {
			SpriteControl.setActive(shots[i], 0);
		}
	}

	/**
	 * Modes above 3 are clamped to 3. Asking for the current mode returns at once and leaves the
	 * shots active.
	 */
	public static void setMode(int mode) {
		if (mode > 3) {
			mode = 3;
		}

		if (shotCount == mode) {
			return;
		}

		// All three shots are deactivated before the count changes, so a smaller mode leaves no
		// dropped shot running.
		for (int i = 0; i < 3; i++) {
			SpriteControl.setActive(shots[i], 0);
		}

		shotCount = mode;
		// 724 is about 1024 divided by the square root of two, so the diagonal shots move as fast
		// as the straight one: 2 × 724² ≈ 1024².
		if (mode == 3) {
			// Three-way spread: left diagonal, straight up, right diagonal
			SpriteControl.setVelocity(shots[0], -724, -724);
			SpriteControl.setVelocity(shots[1], 0, -1024);
			SpriteControl.setVelocity(shots[2], 724, -724);

			for (int i = 0; i < mode; i++) {
				SpriteControl.setMirrored(shots[i], true);
			}
		} else {
			// Any mode below 3, including zero and negatives, sets only shot 0's velocity,
			// straight up.
			SpriteControl.setVelocity(shots[0], 0, -1024);
		}
	}

	public static void update(int dt) {
		if (finished) {
			return;
		}

		// Play area: x runs from half the width to 180224 minus it; y lies in a band 33792 high
		// whose bottom is half the height above 202752.
		int minX = state[2] >> 1;
		int maxX = 180224 - (state[2] >> 1);
		int maxY = 202752 - (state[3] >> 1);
		int minY = maxY - 33792;

		// An exploding vehicle neither reads input nor moves.
		if (exploding) {
			return;
		}

		int newSlide;
		if (inputEnabled) {
			// Flags are checked in the order 1, 5, 2, 6: flags 1 and 2 jump to -maxSpeed or
			// maxSpeed, and flags 5 and 6 change speed by accel per second; with accel 2048 and dt
			// 50, flag 6 adds 102.
			if (GameState2.inputFlags[1]) {
				speed = -maxSpeed;
			} else if (GameState2.inputFlags[5]) {
				speed -= accel * dt / 1000;
			} else if (GameState2.inputFlags[2]) {
				speed = maxSpeed;
			} else if (GameState2.inputFlags[6]) {
				speed += accel * dt / 1000;
			} else {
				speed = 0;
			}

			// Flags 7 and 8 give state[1] a velocity of minus or plus turnSpeed.
			if (GameState2.inputFlags[7]) {
				newSlide = -turnSpeed;
			} else if (GameState2.inputFlags[8]) {
				newSlide = turnSpeed;
			} else {
				newSlide = 0;
			}
		} else {
			speed = 0;
			newSlide = 0;
		}

		slide = newSlide;
		// Velocities are per second: speed times dt in milliseconds, over 1000.
		state[0] += speed * dt / 1000;
		state[1] += slide * dt / 1000;
		if (state[0] <= minX) {
			state[0] = minX;
		} else if (state[0] >= maxX) {
			state[0] = maxX;
		}

		if (state[1] <= minY) {
			state[1] = minY;
		} else if (state[1] >= maxY) {
			state[1] = maxY;
		}

		// After the first clamp, a position at the edge equals the bound, so these checks catch
		// both overshoot and an exact touch and drop the speed there.
		if (state[0] <= minX) {
			state[0] = minX;
			speed = 0;
		} else if (state[0] >= maxX) {
			state[0] = maxX;
			speed = 0;
		}

		if (state[1] <= minY) {
			state[1] = minY;
		} else if (state[1] >= maxY) {
			state[1] = maxY;
		} else {
			// slide is cleared only when y rests on its top or bottom bound.
			return;
		}

		slide = 0;
	}

	public static void tick(int dt) {
		if (finished) {
			return;
		}

		Trig.copyVec(prevState, state);
		if (exploding) {
			// Every 100 ms advances one frame; when state[4] reaches state[11] the vehicle is
			// finished, so with state[11] of 6 that takes about 600 ms.
			state[5] -= dt;
			if (state[5] <= 0) {
				state[4]++;
				if (state[4] >= state[11]) {
					exploding = false;
					finished = true;
				} else {
					state[5] = 100;
				}

				ActorState.refreshBounds(state);
			}

			if (exploding) {
				return;
			}
		}

		// Only with no collision pending does input move the vehicle here; other types move it in
		// resolvePending.
		if (pendingType == 6) {
			update(dt);
		}

		// Standing still on level 0 or 1 holds frame 0; elsewhere the frames run, with state[14]
		// at 0 while moving and 150 while still.
		if (speed == 0 && (GameState2.levelIndex == 0 || GameState2.levelIndex == 1)) {
			state[4] = 0;
		} else {
			if (speed != 0) {
				state[14] = 0;
			} else {
				state[14] = 150;
			}

			ActorState.animate(state, dt);
		}

		// Bounds are refreshed once with the position saved in prevState and once with the current
		// one, which is put back last.
		Trig.copyVec(savedState, state);
		Trig.copyVec(state, prevState);
		ActorState.refreshBounds(state);
		Trig.copyVec(state, savedState);
		ActorState.refreshBounds(state);
		// With autoDraw the check runs every tick; without it, only while input flag 0 is set.
		if (autoDraw) {
			int i;
			// i reaches shotCount only when no shot has slot 15 equal to 1. Only then are all
			// shots reattached.
			for (i = 0; i < shotCount && shots[i][15] != 1; i++) {
			}

			if (i == shotCount) {
				for (int j = 0; j < shotCount; j++) {
					SpriteControl.attachTo(shots[j], state);
				}
			}
		} else if (GameState2.inputFlags[0]) {
			int i;
			for (i = 0; i < shotCount && shots[i][15] != 1; i++) {
			}

			if (i == shotCount) {
				for (int j = 0; j < shotCount; j++) {
					SpriteControl.attachTo(shots[j], state);
				}
			}
		}

	}

	public static void paint(Graphics graphics) {
		// Shots are still drawn after finished; the body is not.
		for (int i = 0; i < shotCount; i++) {
			SpriteControl.render(shots[i], graphics);
		}

		if (finished) {
			return;
		}

		ActorState.paint(state, graphics);
	}

	public static int[] getOffset() {
		offsetOut[0] = 0;
		// The y offset is half the height less 5120.
		offsetOut[1] = (state[3] >> 1) - 5120;
		return offsetOut;
	}

	// Keeps only the pending collision with the lowest priority value
	public static void setPending(int priority, int type, int[] target, int row, int col, int flags) {
		// The first entry after clearPending always wins; an equal priority keeps the earlier
		// entry.
		if (pendingPriority == -1 || priority < pendingPriority) {
			pendingPriority = priority;
			pendingTarget = target;
			pendingRow = row;
			pendingCol = col;
			pendingType = type;
			pendingFlags = flags;
		}
	}

	public static void clearPending() {
		pendingCol = -1;
		pendingRow = -1;
		pendingTarget = null;
		pendingPriority = -1;
		pendingType = 6;
	}

	/**
	 * Type 0 pushes the vehicle out of a tile cell, and type 5 stops the target. Other types with
	 * a target switch the game state and skip shot resolution.
	 */
	public static void resolvePending(int dt) {
		if (pendingType == 0) {
			ActorState.refreshBounds(state);
			// Moves the vehicle with pendingPriority as the elapsed time before pushing it out of
			// the cell.
			update(pendingPriority);
			// Tile cells are 11 units wide, in 10-bit fixed point
			cellMin[0] = 11 * pendingCol << 10;
			cellMin[1] = 11 * pendingRow << 10;
			// One cell spans 11264: column 3 runs from 33792 to 45056.
			cellMax[0] = cellMin[0] + 11264;
			cellMax[1] = cellMin[1] + 11264;
			int yAdjust = 0;
			yAdjust += 1024;
			if (GameState2.levelIndex == 5) {
				yAdjust += 1024;
			}

			// The vehicle box reaches 3584 to each side and 2048 above and below, moved down 1024,
			// or 2048 on level 5.
			boundsMin[0] = state[0] - 3584;
			boundsMax[0] = state[0] + 3584;
			boundsMin[1] = state[1] - 2048 + yAdjust;
			boundsMax[1] = state[1] + 2048 + yAdjust;
			if ((pendingFlags & 1) != 0) {
				// Flag 1 puts the box's right edge one short of the cell: x 31000 gives boundsMax
				// 34584, so x moves by 33792 - 34584 - 1 = -793 to 30207.
				state[0] += cellMin[0] - boundsMax[0] - 1;
				speed = 0;
			} else if ((pendingFlags & 2) != 0) {
				// Flag 2 puts the left edge one past the cell; flags 4 and 8 do the same on y and
				// clear slide.
				state[0] += cellMax[0] - boundsMin[0] + 1;
				speed = 0;
			}

			if ((pendingFlags & 4) != 0) {
				state[1] += cellMin[1] - boundsMax[1] - 1;
				slide = 0;
			} else if ((pendingFlags & 8) != 0) {
				state[1] += cellMax[1] - boundsMin[1] + 1;
				slide = 0;
			}

			ActorState.refreshBounds(state);
		} else if (pendingType == 5) {
			int[] target;
			if ((target = pendingTarget) != null) {
				// The target's slot 15 selects the screen; the timer is then stopped and
				// Airborne.stop halts the target.
				GameState.setScreen(target[15]);
				GameState.setTimerActive(false);
				Airborne.stop(target);
			}
		} else if (pendingTarget != null) {
			ActorState.refreshBounds(state);
			update(pendingPriority);
			ActorState.refreshBounds(state);
			// Returns before the shots are resolved; a type with no target falls through and
			// resolves them.
			GameState2.setState(2);
			return;
		}

		for (int i = 0; i < shotCount; i++) {
			SpriteControl.resolve(shots[i]);
		}

	}

	public static void saveState() {
		// Pairs with restoreState; each save overwrites the single stored copy.
		ActorState.saveXY(state);
		savedSpeed = speed;
		savedSlide = slide;
	}

	public static void restoreState() {
		ActorState.restoreXY(state);
		speed = savedSpeed;
		slide = savedSlide;
	}
}
