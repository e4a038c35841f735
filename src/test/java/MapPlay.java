import java.util.function.BooleanSupplier;

/** Helpers of the map tests: walking, pausing and a fixed random source. */
class MapPlay {
	/** A new game, its opening played, then down the village road into the field (map 2). */
	static GameCore field() {
		// start() plays the opening, so the hero is free to walk.
		GameCore g = GameHarness.start();
		GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
		GameHarness.sleep(500);
		return g;
	}

	/** Holds a key until the condition holds. */
	static void walk(int key, BooleanSupplier until) {
		// The key is released even if waitFor fails, so a held key never carries into the next
		// test. The 150 ms wait lets the last step finish.
		GameHarness.canvas.keyPressed(key);
		try {
			GameHarness.waitFor(until, 10000);
		} finally {
			GameHarness.canvas.keyReleased(key);
			GameHarness.sleep(150);
		}
	}

	/** Holds a key until the hero stops moving; a later press is far enough apart not to dash. */
	static void walkToStop(int key) {
		Hero2 h = GameCore.instance.hero;
		GameHarness.canvas.keyPressed(key);
		int x, y;
		// The hero counts as stopped when two samples 400 ms apart show the same position.
		do {
			x = h.offsetX;
			y = h.offsetY;
			GameHarness.sleep(400);
		} while (x != h.offsetX || y != h.offsetY);
		GameHarness.canvas.keyReleased(key);
		// The pause is over 500 ms, so a next press of the same key is not taken as a repeat
		// (dash).
		GameHarness.sleep(500);
	}

	/** Hides the canvas the way the phone does: the frame loop stops running the game. */
	static void pause() {
		GameHarness.canvas.hideNotify();
		GameHarness.sleep(200);
	}

	static void resume() {
		// Only the left soft key resumes a paused canvas.
		GameHarness.canvas.keyPressed(GameHarness.SOFT_LEFT);
		GameHarness.sleep(200);
	}

	/** A random source that always rolls the same value, so randomInt(n) gives roll % n. */
	static void roll(int roll) {
		GraphicsUtil.random = new java.util.Random() {
			public int nextInt() {
				return roll;
			}
		};
	}
}
