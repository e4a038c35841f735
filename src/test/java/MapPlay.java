import java.util.function.BooleanSupplier;

/** Helpers of the MapPlay tests: GameCore's private state, walking, popups and pausing. */
class MapPlay {
	static Object get(String name) {
		try {
			java.lang.reflect.Field f = GameCore.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(GameCore.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(String name) {
		return (Integer) get(name);
	}

	/** A new game; a test class may start several, so it waits for the new hero. */
	static GameCore newGame() {
		GameHarness.boot();
		Hero2 old = GameCore.instance == null ? null : GameCore.instance.hero;
		GameHarness.newGame();
		GameHarness.waitFor(() -> GameCore.instance.hero != old && GameCore.phase != 13, 20000);
		GameHarness.sleep(300);
		return GameCore.instance;
	}

	/** A press held long enough to span frames on a loaded machine, for keys the game clears. */
	static void tap(int key) {
		GameHarness.hold(key, 250);
	}

	/** A new game past its opening, which starts by itself a moment after the map loads. */
	static GameCore start() {
		GameCore g = newGame();
		// A popup left from the last game waits for its key first.
		GameHarness.waitFor(() -> {
			if (GameCore.inMenu) {
				tap(GameHarness.FIRE);
			}
			return GameCore.phase != 1;
		}, 10000);
		settle();
		return g;
	}

	/** Presses fire through the running script until it has ended and control is back. */
	static void settle() {
		long end = System.currentTimeMillis() + 60000;
		while (GameCore.phase != 1 || GameCore.inMenu || get("activeSequence") != null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script did not end, phase " + GameCore.phase);
			}
			if (GameCore.phase == 4 || GameCore.inMenu) {
				tap(GameHarness.FIRE);
			}
			GameHarness.sleep(100);
		}
	}

	/** Holds a key until the condition holds. */
	static void walk(int key, BooleanSupplier until) {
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
		do {
			x = h.offsetX;
			y = h.offsetY;
			GameHarness.sleep(400);
		} while (x != h.offsetX || y != h.offsetY);
		GameHarness.canvas.keyReleased(key);
		GameHarness.sleep(500);
	}

	/** A new game, its opening played, then down the village road into the field (map 2). */
	static GameCore field() {
		GameCore g = start();
		walk(GameHarness.DOWN, () -> GameCore.currentMapId == 2);
		GameHarness.waitFor(() -> GameCore.phase == 1 && g.hero.offsetY == 56, 10000);
		GameHarness.sleep(500);
		return g;
	}

	/** The text of the popup shown now, or null. */
	static String popup() {
		java.util.Vector q = (java.util.Vector) get("popupQueue");
		return q.isEmpty() ? null : String.join(" ", (String[]) q.elementAt(0));
	}

	/** Hides the canvas the way the phone does: the frame loop stops running the game. */
	static void pause() {
		GameHarness.canvas.hideNotify();
		GameHarness.sleep(200);
	}

	static void resume() {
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
