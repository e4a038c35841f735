import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's Headless host (the pom forks a JVM per
 * test class) and drives it the way a player does: key codes into MainCanvas, whose own frame
 * loop runs the screens.
 */
class GameHarness {
	static MainCanvas canvas;

	static synchronized MainCanvas boot() {
		if (canvas == null) {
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

	/** Presses and releases one key, each taken by the frame loop before the next (frames slow down on a busy machine). */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		sleep(100);
		waitFor(() -> taken("pressedMask"), 20000);
		canvas.keyReleased(keyCode);
		sleep(100);
		waitFor(() -> taken("releasedMask"), 20000);
	}

	/** The mask is empty, or the game is paused and takes no keys but the one that resumes it. */
	private static boolean taken(String mask) {
		try {
			java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(mask);
			java.lang.reflect.Field paused = MainCanvas.class.getDeclaredField("paused");
			f.setAccessible(true);
			paused.setAccessible(true);
			return f.getInt(canvas) == 0 || paused.getBoolean(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void hold(int keyCode, long millis) {
		canvas.keyPressed(keyCode);
		sleep(millis);
		canvas.keyReleased(keyCode);
		sleep(100);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The screen MainCanvas drives now (SplashScreen's logos and question, MenuScreen or GameCore). */
	static Object screen() {
		try {
			java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("screen");
			f.setAccessible(true);
			return f.get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts a new game the way the menu's first row does and waits for the first map. */
	static GameCore newGame() {
		boot();
		MainCanvas.nextScreen = 0;
		waitFor(() -> GameCore.instance != null && GameCore.instance.hero != null && GameCore.phase != 13, 20000);
		sleep(300);
		return GameCore.instance;
	}

	/** Presses fire until the running script (dialogue, cut-scene) gives control back on the map. */
	static void playScript() {
		long end = System.currentTimeMillis() + 60000;
		while (GameCore.phase != 1 || GameCore.inMenu) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script did not end, phase " + GameCore.phase);
			}
			press(FIRE);
		}
	}
}
