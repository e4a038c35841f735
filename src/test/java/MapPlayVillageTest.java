import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Play on the village map (1.map, 1jb.txt): walking, collisions, talking. */
class MapPlayVillageTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

	@Test
	void arrowsLettersAndDiagonalsWalkTheHeroAndScrollTheView() {
		GameCore g = GameHarness.start();
		Hero2 h = g.hero;
		int x = h.offsetX, y = h.offsetY, view = g.cameraX;
		GameHarness.hold(RIGHT, 400);
		// state % 4 is the facing: 0 up, 1 down, 2 left, 3 right.
		assertTrue(h.offsetX > x && h.offsetY == y && h.state % 4 == 3, "right");
		assertTrue(g.cameraX > view, "the view scrolls with the hero");
		x = h.offsetX;
		GameHarness.hold('f', 400);
		assertTrue(h.offsetX < x && h.state % 4 == 2, "f walks left");
		GameHarness.hold('b', 400);
		assertTrue(h.offsetY > y && h.state % 4 == 1, "b walks down");
		y = h.offsetY;
		GameHarness.hold('t', 400);
		assertTrue(h.offsetY < y && h.state % 4 == 0, "t walks up");
		x = h.offsetX;
		y = h.offsetY;
		// Both keys are held together for a diagonal.
		GameHarness.canvas.keyPressed(DOWN);
		GameHarness.canvas.keyPressed(RIGHT);
		GameHarness.sleep(400);
		GameHarness.canvas.keyReleased(DOWN);
		GameHarness.canvas.keyReleased(RIGHT);
		GameHarness.sleep(100);
		assertEquals(h.offsetX - x, h.offsetY - y, "a diagonal moves both ways alike");
		assertTrue(h.offsetX > x, "down-right");
		// The same direction twice within 500 ms dashes: one 4 px step, then moveHero's 32, 32, 8,
		// 4, 4 up, and the view follows.
		GameHarness.sleep(600);
		GameHarness.press(UP);
		y = h.offsetY;
		GameHarness.press(UP);
		GameHarness.sleep(600);
		// 4 + 32 + 32 + 8 + 4 + 4 = 84 px.
		assertEquals(y - 84, h.offsetY, "dash up");
		// The view stays centred on the hero vertically.
		assertEquals(h.offsetY, (Integer) GameHarness.get(GameCore.instance, "camY"));
		// Waits so 'b' is a fresh press, not a repeat.
		GameHarness.sleep(600);
		GameHarness.press('b');
		y = h.offsetY;
		GameHarness.press('b');
		GameHarness.sleep(600);
		assertEquals(y + 84, h.offsetY, "dash down");
	}

	@Test
	void tilesAndObjectsStopTheHeroAndHeSlidesPastACorner() {
		GameCore g = GameHarness.start();
		Hero2 h = g.hero;
		// The start (160,204) is on the road; the house at columns 2-6, rows 2-5 ends at x 112.
		MapPlay.walk(LEFT, () -> h.offsetX <= 116);
		// Walking up, the body (x 111-121) meets the house's corner tile and slides right past
		// it, then goes on to the rock row at the top.
		MapPlay.walkToStop(UP);
		assertEquals(120, h.offsetX, "slid right past the corner");
		assertEquals(24, h.offsetY, "stopped by the rock row 0");
		// Rock column 0 stops the body at x 16.
		MapPlay.walkToStop(LEFT);
		assertEquals(24, h.offsetX);
		// The tree object at (24,300), body x 16-32 and y 288-300, blocks the way left at y 296
		// or 300, and the hero slides up along it until his body (6 high) clears its top.
		MapPlay.walk(RIGHT, () -> h.offsetX >= 120);
		MapPlay.walk(DOWN, () -> h.offsetY >= 296);
		int y = h.offsetY;
		// The walk also ends if the hero has started sliding up.
		MapPlay.walk(LEFT, () -> h.offsetX <= 36 || h.offsetY < y);
		assertEquals(40, h.offsetX, "stopped in front of the tree");
		MapPlay.walkToStop(LEFT);
		assertEquals(24, h.offsetX);
		assertEquals(288, h.offsetY, "slid up past the tree");
	}

	@Test
	void facingTheElderFireRunsHisScript() {
		GameCore g = GameHarness.newGame();
		// The opening (hero event id 0) starts by itself: the camera moves, then the elder talks.
		GameHarness.waitFor(() -> "Truong lang".equals(GameHarness.get(GameCore.instance, "speakerName")), 10000);
		GameHarness.playScript();
		Hero2 h = g.hero;
		MapPlay.walk(LEFT, () -> h.offsetX <= 88);
		MapPlay.walk(UP, () -> h.offsetY <= 124);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> GameCore.phase == 4, 3000);
		assertEquals("Truong lang", GameHarness.get(GameCore.instance, "speakerName"));
		String[] lines = (String[]) GameHarness.get(GameCore.instance, "textLines");
		assertEquals("Nhot Xanh pha hoai ruong o Canh dong Gio.", lines[0]);
		assertEquals("Diet 3 con giup ta.", lines[1]);
		int typed = (Integer) GameHarness.get(GameCore.instance, "charOffset");
		GameHarness.sleep(300);
		// The text shows a few more characters with each frame.
		assertTrue((Integer) GameHarness.get(GameCore.instance, "charOffset") > typed, "the text types out");
		// Fire completes the line being typed; typing goes on with the next line.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> (Integer) GameHarness.get(GameCore.instance, "lineIndex") == 1, 1000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> (Integer) GameHarness.get(GameCore.instance, "charOffset") == lines[1].length(), 1000);
		assertEquals("Truong lang", GameHarness.get(GameCore.instance, "speakerName"));
		GameHarness.press(GameHarness.FIRE);
		// The next fire ends the elder's speech.
		assertEquals("Tieu Phong", GameHarness.get(GameCore.instance, "speakerName"), "the script goes on with the next SPEAK");
		GameHarness.playScript();
		// GETTASK and REINIT ran: the elder now has quest 0's next step.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> GameCore.phase == 4, 3000);
		assertEquals("Con chua diet du 3 con Nhot Xanh.", ((String[]) GameHarness.get(GameCore.instance, "textLines"))[0]);
		GameHarness.playScript();
	}
}
