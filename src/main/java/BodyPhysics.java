/**
 * Advances one body, held as an int array, per frame while its flag at index 16 is nonzero. It
 * animates, applies a rate to a speed, moves index 1 by that speed, and stops the body when its
 * bounds overlap something or its max corner passes above 0.
 */
public final class BodyPhysics {
	public static void updateBody(int[] body, int dt) {
		if (body[16] == 0) {
			return;
		}		
		ActorState.animate(body, dt);
		ActorState.refreshBounds(body);		
		// Rates are per second and dt is in milliseconds. Index 18 changes index 17 by 18*dt/1000,
		// which then shifts index 1 by 17*dt/1000.
		body[17] += body[18] * dt / 1000;
		body[1] -= body[17] * dt / 1000;		
		int[] minC = ActorState.minCorner;
		int[] maxC = ActorState.maxCorner;
		ActorState.computeBounds(body, minC, maxC);
		if (GameState2.overlapsAny(minC, maxC)) {			
			Actor.tryStartAt(body, false, 20, 0);
			SoundPlayer.vibrate(800);
			GameState2.hitWithin(body, GameConfig.respawnDistance);
			clampBody(body);
		}		
		if (maxC[1] < 0) {
			clampBody(body);
		}		
		if (body[16] == 1 && GameState.screenId == 4) {
			GameState.setTimerActive(true);
		}
	}
	
	public static void resetBody(int[] body, int[] pos, int kind) {
		Sprite.start(body, pos, kind);
		Sprite.setKind(body, Sprite.mapKind(kind));
		body[6] = 0;
		body[17] = GameConfig.spinSpeed;
		body[18] = GameConfig.driftSpeed;
	}
	
	public static void clampBody(int[] body) {
		Sprite.stop(body);
	}

}
