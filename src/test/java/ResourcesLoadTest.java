import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The shipped resources load through the game's own loaders: GameCore.reset's table parsing and
 * fixed art, every animation of /option/ani.txt, and both maps (TileMap, MapLoader). Loaders
 * that meet a missing file either throw (the game never starts), print "... error" (images,
 * maps, texts), or leave their result empty, which the checks below catch.
 */
class ResourcesLoadTest {
	@Test
	void everyTableAnimationAndBothMapsLoad() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			GameCore game = GameHarness.start();
			java.lang.reflect.Field names = TileMap.class.getDeclaredField("mapNames");
			names.setAccessible(true);
			assertNotNull(names.get(null), "/option/mapValue.txt");
			assertEquals(3, AchievementLoader.achievements.length);
			Achievement hunter = AchievementLoader.achievements[1];
			assertEquals("Tho san", hunter.name);
			assertEquals(10, hunter.monsterCount);
			assertEquals(0, hunter.level, "the level 2 of the entry before stays there");
			assertEquals("Ha 10 con quai.", hunter.intro);
			for (int range = 0; range <= 6; range++) {
				for (int id = 0; ; id++) {
					Animation a;
					try {
						a = game.renderer.getImage(id, range);
					} catch (ArrayIndexOutOfBoundsException end) {
						break;
					}
					if (a == null) {
						break;
					}
					Animation.updateFrame(a, 0, 0); // loads the sheet
				}
			}
			assertEquals(6, game.actors.size(), "map 1 npcs");
			assertTrue(game.tileMap.cols > 0 && game.historyList.size() > 0, "map 1");
			GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
			GameHarness.sleep(500); // drawn, so its tile sheet is loaded
			assertEquals(7, game.enemies.size(), "map 2 monsters");
			assertTrue(game.tileMap.cols > 0 && game.historyList.size() > 0, "map 2");
		} finally {
			System.setOut(out);
		}
		String printed = console.toString("UTF-8");
		out.print(printed);
		assertFalse(printed.toLowerCase().contains("error"), printed);
	}
}
