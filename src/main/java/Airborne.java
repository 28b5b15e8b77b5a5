import javax.microedition.lcdui.Graphics;

/**
 * Slot 16 is nonzero while active, 18 is 1 while falling, 20 is the vertical speed and 21 the
 * gravity.
 */
public final class Airborne {
	public static void clearState(int[] state) {
		Sprite.pause(state);
		state[17] = 0;
		state[18] = 0;
		state[24] = 0;
	}

	public static void paint(int[] state, Graphics graphics) {
		Sprite.draw(state, graphics);
		ActorState.refreshBounds(state);
	}

	public static int halfExtent(int[] state) {
		return state[2] >> 1;
	}

	public static void fall(int[] state, int dt) {
		if (state[16] == 0) {
			return;
		}

		// A falling body moves by the speed from before this step's gravity. It deactivates once
		// state[1] minus half of state[3] passes 202752.
		if (state[18] == 1) {
			int dY = state[20] * dt / 1000;
			state[20] += state[21] * dt / 1000;
			state[1] += dY;
			if (state[1] - (state[3] >> 1) > 202752) {
				state[16] = 0;
			}
		} else {
			// Rising: slow down until the vertical speed runs out, then start falling
			state[20] -= state[21] * dt / 1000;
			int dY = state[20] * dt / 1000;
			if (state[20] > 0) {
				state[1] -= dY;
			} else {
				state[18] = 1;
				state[20] = 0;
			}
		}

	}

	public static void updateIfActive(int[] state, int dt) {
		if (state[16] == 0) {
			return;
		}

		fall(state, dt);
	}

	/**
	 * A launch whose top is at or below 10240 stays rising only while launchSpeed is positive. In
	 * every other case, including tops above 10240, it starts falling at once.
	 */
	public static void launch(int[] state, int[] pos, int kind) {
		state[17] = 0;
		state[18] = 0;
		Sprite.start(state, pos, kind);
		Sprite.setKind(state, kind);
		state[20] = GameConfig.launchSpeed;
		state[21] = GameConfig.gravity;
		if (pos[1] - (state[3] >> 1) >= 10240) {
			state[22] = pos[1] - (state[3] >> 1);
			if (state[22] < 0) {
				state[22] = 0;
				state[18] = 1;
				state[20] = 0;
			} else {
				if (state[20] > 0) {
					return;
				}
				state[20] = 0;
				state[18] = 1;
			}
		} else {
			state[18] = 1;
		}
	}

	public static void stop(int[] state) {
		Sprite.stop(state);
		state[18] = 0;
	}
}
