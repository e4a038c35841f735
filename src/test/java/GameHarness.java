import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's Headless host (the pom forks a JVM per
 * test class) and drives it the way a player does: key codes into MainCanvas, whose own frame
 * loop runs the screens.
 */
class GameHarness {
	static MainCanvas canvas;

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static synchronized MainCanvas boot() {
		if (canvas == null) {
			// The tests read the game's statics directly, so the game must load through this same
			// class loader.
			Headless.main(new String[] { "--usesystemclassloader", "--device", "device/240x320.xml", "GameMidlet" });
			// GameCore is not touched before MainCanvas has measured its font, as in the game, since
			// GameCore copies MainCanvas.fontHeight when its class loads.
			waitFor(() -> MainCanvas.fontHeight != 0 && GameCore.display != null, 10000);
			canvas = GameCore.display;
		}
		return canvas;
	}

	/** Waits until the condition holds; fails the test after the timeout. */
	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of the object, or a static field of the class, declared in it or a superclass. */
	static Object get(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			// A name declared nowhere climbs past Object, whose superclass is null, and ends in a
			// NullPointerException.
			while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
				c = c.getSuperclass();
			}
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// A static field is read with a null receiver.
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses and releases each key, each event taken by the frame loop before the next, so the
	 * frame that took the press has run its logic when this returns (frames slow down on a busy
	 * machine). A paused canvas takes no keys but the left soft key, which resumes it.
	 */
	static void press(int... keys) {
		for (int k : keys) {
			canvas.keyPressed(k);
			// Waiting between press and release keeps both events from landing in one frame, where
			// the press could go unseen.
			taken("pressedMask");
			canvas.keyReleased(k);
			taken("releasedMask");
		}
	}

	/** Waits until the frame loop has taken the key events gathered in the mask, or the canvas is paused. */
	static void taken(String mask) {
		// A paused canvas never clears the mask, so pausing also ends the wait.
		waitFor(() -> (Integer) get(canvas, mask) == 0 || canvas.paused, 20000);
	}

	static void hold(int keyCode, long millis) {
		canvas.keyPressed(keyCode);
		// The key stays down the whole time, and the extra 100 ms lets a frame take the release.
		sleep(millis);
		canvas.keyReleased(keyCode);
		sleep(100);
	}

	/** Waits until the frame loop has run n more frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each round compares against the counter read now, so it waits for one new frame.
			int frame = canvas.frameCounter;
			waitFor(() -> canvas.frameCounter != frame, 20000);
		}
	}

	/** The screen MainCanvas drives now (SplashScreen's logos and question, MenuScreen or GameCore). */
	static Object screen() {
		return get(canvas, "screen");
	}

	/** Starts a new game from the menu's first row, or as it does from the game, and waits for its new hero on the first map. */
	static GameCore newGame() {
		boot();
		// The old hero is how a fresh game is told apart from the one that ran before.
		Hero2 old = GameCore.instance == null ? null : GameCore.instance.hero;
		if (screen() instanceof MenuScreen) {
			// fire skips the menu's opening, then picks its first row
			fireUntil(() -> GameCore.instance != null);
		} else {
			MainCanvas.nextScreen = 0;
		}
		waitFor(() -> GameCore.instance != null && GameCore.instance.hero != null && GameCore.instance.hero != old
				&& GameCore.phase != 13, 20000);
		sleep(300);
		return GameCore.instance;
	}

	/** A new game past its opening, which starts by itself a moment after the map loads. */
	static GameCore start() {
		GameCore g = newGame();
		// A message box left from the last game waits for its key first.
		waitFor(() -> {
			// Fire inside the wait closes a box left over, and phase leaving 1 means the opening
			// has started.
			if (GameCore.bannerShown) {
				press(FIRE);
			}
			return GameCore.phase != 1;
		}, 10000);
		playScript();
		return g;
	}

	/**
	 * Presses fire through the running script (dialogue, message boxes, a key prompt) until it
	 * has ended and control is back on the map; returns the messages shown on the way.
	 */
	static String playScript() {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 60000;
		GameCore g = GameCore.instance;
		// Phase 1 alone is not enough, because a sequence or command can still be running on the
		// map.
		while (GameCore.phase != 1 || GameCore.bannerShown || get(g, "activeSequence") != null || g.activeCommand != null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script did not end, phase " + GameCore.phase);
			}
			seen.append(popups());
			// These three wait for fire; anything else runs by itself, so the loop only sleeps.
			if (GameCore.phase == 4 || GameCore.bannerShown || g.activeCommand != null && g.activeCommand.type == 71) {
				press(FIRE);
			} else {
				sleep(50);
			}
		}
		// The frame that ended the script looked for what the hero faces while it still ran; fire
		// talks only once a whole frame has looked again.
		frames(2);
		return seen.toString();
	}

	/** The text of the message boxes queued now, without spaces. */
	static String popups() {
		StringBuilder s = new StringBuilder();
		// Each queued box is a String[] of lines, joined here without separators.
		for (Object lines : (java.util.Vector) get(GameCore.class, "popupQueue")) {
			s.append(String.join("", (String[]) lines));
		}
		return s.toString().replace(" ", "");
	}

	/** Waits for a message box and returns the text of those queued, after closing them with fire. */
	static String banners() {
		waitFor(() -> GameCore.bannerShown, 3000);
		String text = popups();
		fireUntil(() -> !GameCore.bannerShown);
		return text;
	}

	/** Presses fire until the condition holds (dialogue lines, message boxes, a menu row). */
	static void fireUntil(BooleanSupplier done) {
		waitFor(() -> {
			if (done.getAsBoolean()) {
				return true;
			}
			press(FIRE);
			return false;
		}, 30000);
	}

	/** Walks until the map changes, noting whether the loading screen (phase 13) showed. */
	static boolean walkThroughPortal(int key, int toMap) {
		boolean[] loading = new boolean[1];
		long end = System.currentTimeMillis() + 15000;
		// A separate thread polls without sleeping, so a short loading phase between two walking
		// checks is still seen.
		Thread watch = new Thread(() -> {
			while ((GameCore.currentMapId != toMap || GameCore.phase == 13) && System.currentTimeMillis() < end) {
				// The or-assignment keeps the flag true once phase 13 has been seen.
				loading[0] |= GameCore.phase == 13;
				Thread.yield();
			}
		});
		watch.start();
		while (GameCore.currentMapId != toMap && System.currentTimeMillis() < end) {
			// Holding in 300 ms steps stops the walk soon after the map changes.
			hold(key, 300);
		}
		waitFor(() -> GameCore.currentMapId == toMap && GameCore.phase == 1, 10000);
		return loading[0];
	}
}
