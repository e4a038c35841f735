/*
 * Plays one game from start-up onward as ordered tests: the logo and the music question, the main
 * menu's rows, key repeat, settings, help, about, the save slots, a new game, pausing, and finally
 * exiting. Each test starts on the screen and cursor the previous test left, so the order
 * annotations matter. Menu fields are read by reflection through menu(), and touch() and
 * maxRepeatCount() drive the canvas directly. parseConfig loads private copies of the game classes
 * so that other config texts can be parsed without changing the running game.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Start-up, the main menu and its rows, a new game, pausing and keys, played in order in one game.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

	/**
	 * After pressing, this waits until the canvas has consumed pressedMask, then lets two frames
	 * pass so the screen can act on the touch.
	 */
	static void touch(int x, int y) {
		GameHarness.canvas.pointerPressed(x, y);
		GameHarness.taken("pressedMask");
		GameHarness.frames(2);
	}

	/**
	 * Reads a field from whichever screen is current, so it returns whatever that screen holds.
	 */
	static Object menu(String field) {
		return GameHarness.get(GameHarness.screen(), field);
	}

	/**
	 * Opens the main menu and skips its title. From the game it closes the messages and calls
	 * exitToMenu as the pause menu's "Ve menu chinh" does, while the paused loop leaves the game
	 * alone.
	 */
	static void liveMenu(boolean fromGame) {
		// Clears messages, pauses the canvas so the frame loop idles, calls exitToMenu, then
		// resumes with left soft, the only key that unpauses.
		if (fromGame) {
			GameHarness.playScript();
			GameHarness.canvas.hideNotify();
			GameHarness.sleep(300);
			GameCore.instance.exitToMenu();
			GameHarness.canvas.keyPressed(SOFT_LEFT);
			GameHarness.canvas.keyReleased(SOFT_LEFT);
		}
		// Waits until the menu has replaced the game and its fadeY has dropped below 200, before
		// fire is pressed to skip the title.
		GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen && (Integer) menu("fadeY") < 200, 20000);
		GameHarness.press(FIRE);
		// State 99 is the live menu that accepts the row keys.
		assertEquals((byte) 99, menu("state"));
	}

	/**
	 * Starts the game with the music left off and opens the main menu; the list gathers the
	 * messages MicroEmulator shows for MIDlet.platformRequest.
	 */
	static java.util.List<String> menuRecordingPlatformRequests() {
		// A copy-on-write list, since the listener may add entries from a different thread than
		// the one the test reads on.
		java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
		GameHarness.boot();
		GameHarness.press(FIRE, SOFT_RIGHT);
		liveMenu(false);
		return requests;
	}

	/** Whether the MIDlet has called notifyDestroyed. */
	static boolean destroyed() {
		// Reads the MIDlet's destroyed field by reflection.
		return (Boolean) GameHarness.get(GameHarness.canvas.midlet, "destroyed");
	}

	static int playerState() {
		// The asserts compare against the MMAPI Player constants: 400 is STARTED and 300 is
		// PREFETCHED.
		return GameCore.sound.player.getState();
	}

	@Test
	@Order(1)
	void logoThenMusicQuestionLeftSoftTurnsMusicOn() {
		GameHarness.boot();
		assertTrue(GameHarness.screen() instanceof SplashScreen);
		assertEquals((byte) 1, menu("stage"), "the one logo of tt @logo is shown first");
		GameHarness.press(FIRE);
		assertEquals((byte) 2, menu("stage"), "fire skips the logo to the music question");
		GameHarness.press(SOFT_LEFT);
		GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 20000);
		assertTrue(Config.soundOn);
		assertEquals(20, MusicPlayer.volume);
		assertEquals(0, MusicPlayer.currentTrack);
		assertEquals(400, playerState(), "menu music started");
	}

	@Test
	@Order(2)
	void menuRowsWrapWithUrlAndTouchMovesTheCursor() {
		liveMenu(false);
		assertEquals(0, menu("mode"));
		GameHarness.press(UP);
		// Up from Start (row 0) wraps to row 6, which exists only when a url is set.
		assertEquals(6, menu("mode"), "with a url the rows wrap from Start to More games");
		GameHarness.press(DOWN, DOWN);
		assertEquals(1, menu("mode"));
		// A touch at y 260 on the left half moves the cursor back one row, and on the right half
		// forward one row.
		touch(60, 260);
		assertEquals(0, menu("mode"), "touch left of the row goes back one row");
		touch(180, 260);
		assertEquals(1, menu("mode"), "touch right of the row goes on one row");
		// Moves back to row 0, where the next tests expect the cursor to be.
		GameHarness.press(UP);
	}

	/**
	 * Presses the keys (0 waits 600 ms) and returns the highest repeat count the screen saw: the
	 * menu is wrapped so that its per-frame call reads the counter, as the game's dash does.
	 */
	static int maxRepeatCount(int... keys) throws Exception {
		// Temporarily swaps the canvas's screen for a proxy; every GameScreen call on it, made on
		// each frame, records the current repeat count before passing the call to the real menu.
		Object menu = GameHarness.screen();
		AtomicInteger max = new AtomicInteger();
		Field screen = MainCanvas.class.getDeclaredField("screen");
		screen.setAccessible(true);
		screen.set(GameHarness.canvas, java.lang.reflect.Proxy.newProxyInstance(GameScreen.class.getClassLoader(),
				new Class<?>[] { GameScreen.class }, (proxy, method, args) -> {
					max.accumulateAndGet(GameHarness.canvas.getRepeatCount(), Math::max);
					return method.invoke(menu, args);
				}));
		for (int k : keys) {
			if (k == 0) {
				GameHarness.sleep(600);
			} else {
				// Releasing first makes each key a fresh press; waiting for pressedMask to be
				// taken ensures the canvas has seen it before the next key.
				GameHarness.canvas.keyReleased(k);
				GameHarness.canvas.keyPressed(k);
				GameHarness.taken("pressedMask");
			}
		}
		// Two frames let the proxy see the last press, and then the real menu is put back.
		GameHarness.frames(2);
		screen.set(GameHarness.canvas, menu);
		return max.get();
	}

	@Test
	@Order(3)
	void keyRepeatCounterCountsTheSameKeyWithin500ms() throws Exception {
		// Waits past the 500 ms window so that keys from the earlier tests do not count as
		// repeats.
		GameHarness.sleep(600);
		assertEquals(1, maxRepeatCount('r', 'r'), "same key twice within 500 ms");
		assertEquals(0, maxRepeatCount(0, 'r', 0, 'r'), "same key again after more than 500 ms");
		assertEquals(0, maxRepeatCount(0, 'r', 'y'), "another key");
		// 'r' and 'y' do nothing in the menu, so the cursor stays on row 0.
		assertEquals(0, menu("mode"), "the menu ignores the skill keys");
	}

	@Test
	@Order(4)
	void settingsSwitchSoundAndVolume() {
		// Row 2 is settings, and fire opens its submenu.
		GameHarness.press(DOWN, DOWN, FIRE);
		assertEquals(true, menu("inSubmenu"));
		// Left turns sound off, down moves to the volume, right raises it from 20 to 30, and fire
		// closes the submenu.
		GameHarness.press(LEFT, DOWN, RIGHT, FIRE);
		assertFalse(Config.soundOn);
		assertEquals(30, MusicPlayer.volume);
		assertEquals(300, playerState(), "music stopped");
		assertEquals(false, menu("inSubmenu"));
		// Fire reopens settings, up returns to the sound row, and right turns sound back on.
		GameHarness.press(FIRE, UP, RIGHT, FIRE);
		assertTrue(Config.soundOn);
		assertEquals(400, playerState(), "music plays again");
	}

	@Test
	@Order(5)
	void helpAndAboutShowWrappedTextThatScrolls() {
		GameHarness.press(DOWN);
		// A touch in the middle of the row opens it, while touches to the left and right move the
		// cursor.
		touch(120, 260);
		String[] help = (String[]) menu("menuItems");
		assertTrue(help[0].startsWith("Phim mui ten"), "help without its BOM: " + help[0]);
		GameHarness.press(DOWN, DOWN);
		assertEquals(2, menu("selected"), "down scrolls the help");
		GameHarness.press(SOFT_RIGHT);
		assertEquals(false, menu("inSubmenu"));
		// Down moves to the about row, and left soft opens it just as fire would.
		GameHarness.press(DOWN, SOFT_LEFT);
		assertArrayEquals(new String[] { "May Gio Ky", "Phien ban 1.0", "Mot cau chuyen nho o Lang May." },
				(String[]) menu("menuItems"), "tt @about split at &");
		GameHarness.press(SOFT_RIGHT);
		assertEquals(false, menu("inSubmenu"));
	}

	@Test
	@Order(6)
	void continueListsSlotsAndAnEmptySlotSaysSo() {
		// Up three times from the about row (4) reaches Continue (1).
		GameHarness.press(UP, UP, UP, FIRE);
		assertArrayEquals(new String[] { "R\u00f4\u0303ng", "R\u00f4\u0303ng" }, (String[]) menu("menuItems"), "slots 1 and 2, no auto-save yet");
		GameHarness.press(FIRE);
		// Fire on an empty slot shows a message rather than loading.
		assertEquals(true, menu("showingMessage"), "Ko co luu tru");
		GameHarness.press(SOFT_RIGHT);
		// While the message is up, right soft does not leave the slot list.
		assertEquals(true, menu("inSubmenu"), "back waits for the message to close");
		GameHarness.press(FIRE, SOFT_RIGHT);
		assertEquals(false, menu("showingMessage"));
		assertEquals(false, menu("inSubmenu"));
		// -1 means no screen switch is pending, so nothing was loaded.
		assertEquals(-1, MainCanvas.nextScreen);
	}

	@Test
	@Order(7)
	void newGameLoadsTheStartMapFromInitTxt() {
		// Up moves to Start (row 0); the wait below ends once the loading phase 13 is over.
		GameHarness.press(UP, FIRE);
		GameHarness.waitFor(() -> GameCore.instance != null && GameCore.instance.hero != null && GameCore.phase != 13, 20000);
		GameCore game = GameCore.instance;
		assertEquals(100, GameHarness.get(game, "loadProgress"), "loading bar full");
		assertEquals(1, GameCore.currentMapId);
		assertEquals(240, GameHarness.canvas.screenWidth, "the device description's screen");
		assertEquals(160, game.hero.offsetX);
		assertEquals(204, game.hero.offsetY);
		assertEquals(1000, GameCore.gold);
		// The skill book holds one entry for every magic, and all of them are unlearnt.
		assertEquals(MagicSkills.magicCount, game.hero.skillBook.length);
		for (Npc skill : game.hero.skillBook) {
			assertEquals(0, skill.skillLevel, "fresh skill book");
		}
	}

	@Test
	@Order(8)
	void hideNotifyPausesAndLeftSoftOrTapResumesWithItsMusic() {
		byte track = MusicPlayer.currentTrack;
		GameHarness.canvas.hideNotify();
		assertTrue(GameHarness.canvas.paused);
		assertEquals(300, playerState(), "music stopped while paused");
		GameHarness.sleep(300);
		// The frame count is taken 300 ms after the pause so that any frame already running has
		// finished first.
		int frames = GameHarness.canvas.frameCounter;
		GameHarness.press(FIRE);
		assertTrue(GameHarness.canvas.paused, "only the left soft key resumes");
		assertEquals(frames, GameHarness.canvas.frameCounter, "the game stands still");
		GameHarness.press(SOFT_LEFT);
		assertFalse(GameHarness.canvas.paused);
		assertEquals(track, MusicPlayer.currentTrack);
		assertEquals(400, playerState(), "music resumed");
		GameHarness.canvas.hideNotify();
		// A tap also resumes, and the music with it.
		GameHarness.canvas.pointerPressed(120, 150);
		assertFalse(GameHarness.canvas.paused);
		assertEquals(400, playerState());
	}

	@Test
	@Order(9)
	void aDigitKeyDoesNothingWhileTheHeroWalks() {
		GameHarness.playScript();
		Hero2 hero = GameCore.instance.hero;
		GameHarness.canvas.keyPressed(RIGHT);
		// Right must already be seen as held before the digit arrives; the hero then has to keep
		// walking through four frames after '5'.
		GameHarness.taken("pressedMask");
		GameHarness.press('5');
		int x = hero.offsetX;
		GameHarness.frames(4);
		GameHarness.canvas.keyReleased(RIGHT);
		GameHarness.taken("releasedMask");
		assertTrue(hero.offsetX > x, "right is still held after the digit");
	}

	/**
	 * Parses other "tt" and "/exiturl.txt" texts with MainCanvas.parseConfig in classes of their
	 * own, so the game that runs keeps its own.
	 */
	static Class<?> parseConfig(String tt, String exitUrls) throws Exception {
		// Loads every default-package class, such as MainCanvas, Config and MenuScreen, afresh
		// from its .class bytes, so these copies get their own static fields; classes in a package
		// come from the parent loader.
		ClassLoader loader = new ClassLoader(MenuJobsTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null && name.indexOf('.') < 0) {
						try {
							byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getParent().getResource(name + ".class").toURI()));
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}

			// Serves "tt" and "exiturl.txt" from the given strings as UTF-8 and passes every other
			// resource to the parent.
			public InputStream getResourceAsStream(String name) {
				String text = name.equals("tt") ? tt : name.equals("exiturl.txt") ? exitUrls : null;
				return text != null ? new ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))
						: super.getResourceAsStream(name);
			}
		};
		Class<?> canvasClass = loader.loadClass("MainCanvas");
		// Unsafe.allocateInstance creates the canvas without running its constructor, so only
		// parseConfig sets fields.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object canvas = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), canvasClass);
		java.lang.reflect.Method parse = canvasClass.getDeclaredMethod("parseConfig");
		parse.setAccessible(true);
		parse.invoke(canvas);
		// The copied class is returned so the test can read the statics parseConfig set, including
		// those on Config and MenuScreen from the same loader.
		return canvasClass;
	}

	@Test
	@Order(10)
	void ttParsingOfListsAndEmptyValues() throws Exception {
		// In lists joined by &&, @pp and @onePrice keep their first entry, 7 and 5; the empty @url
		// clears hasUrl; @count=2 with two link blocks sets the exit links.
		Class<?> c = parseConfig("@gamename=G\r\n@s=0\r\n@c=1&&2\r\n@pp=7&&8\r\n@onePrice=5&&6\r\n@noID=none&&1,2\r\n"
				+ "@logo=a.png&&b.png\r\n@url=\r\n@about=x&y\r\n@control=t\r\n",
				"@count=2\r\n@img=/a.png\r\n@url=http://a/\r\n@intro=A\r\n@img=/b.png\r\n@url=http://b/\r\n@intro=B\r\n");
		assertArrayEquals(new String[] { "a.png", "b.png" }, (String[]) GameHarness.get(c, "logoNames"));
		assertEquals(false, GameHarness.get(c, "hasUrl"), "empty @url");
		assertEquals("7", GameHarness.get(c.getClassLoader().loadClass("Config"), "purchaseCode"));
		assertEquals(5, GameHarness.get(c.getClassLoader().loadClass("Config"), "price"));
		assertEquals(true, GameHarness.get(c, "hasExitLinks"));
		assertArrayEquals(new String[] { "http://a/", "http://b/" }, (String[]) GameHarness.get(c.getClassLoader().loadClass("MenuScreen"), "links"));
		c = parseConfig("@gamename=G\r\n@s=\r\n@c=1\r\n@pp=7\r\n@onePrice=5\r\n@noID=\r\n@logo=\r\n@url=http://u/\r\n@about=\r\n@control=\r\n",
				"@count=0\r\n");
		assertEquals(0, ((String[]) GameHarness.get(c, "logoNames")).length, "no logos: straight to the music question");
		assertEquals(true, GameHarness.get(c, "hasUrl"));
		assertEquals("http://u/", GameHarness.get(c, "url"));
		assertEquals(false, GameHarness.get(c, "hasExitLinks"));
	}

	@Test
	@Order(11)
	void exitPopupBackCloseItAndThoatEndsTheGame() throws Exception {
		liveMenu(true);
		GameHarness.press(SOFT_RIGHT);
		assertEquals(true, menu("popupShown"), "right soft on the menu shows the link popup");
		assertEquals("http://127.0.0.1/", menu("link"));
		GameHarness.press(SOFT_RIGHT);
		assertEquals(false, menu("popupShown"), "Ve closes it");
		// Up twice from Start passes More games (6) and reaches Exit (5), whose fire shows the
		// same popup.
		GameHarness.press(UP, UP, FIRE);
		assertEquals(true, menu("popupShown"), "the Exit row shows it too");
		// Right soft on the popup ends the MIDlet.
		GameHarness.canvas.keyPressed(SOFT_RIGHT);
		GameHarness.waitFor(MenuJobsTest::destroyed, 20000);
	}
}
