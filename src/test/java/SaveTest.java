/*
 * Tests the in-game menu's system tab, saving, and Continue from the main menu. snapshot writes
 * every value a save keeps into one string, so a loaded game can be checked against the saved one
 * with a single equality. playedGame gives most of those values something other than their
 * starting value first. JUnit runs the tests in @Order: the first walks back to map 1 when done,
 * and the second leaves the game on the main menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The menu's system tab, saving to RMS and Continue from the main menu. The tests run in order:
 * the system tab test ends on the main menu, where the Continue test starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest {
	static final int DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

	/** What a save keeps of the game, as text. */
	static String snapshot(GameCore g) {
		Hero2 h = g.hero;
		// Only the hero's state modulo 4 is recorded, so a loaded hero need only match that
		// remainder, not the whole state value.
		StringBuilder s = new StringBuilder(GameCore.currentMapId + " " + h.offsetX + "," + h.offsetY + " " + h.state % 4);
		for (int v : new int[] {h.level, GameCore.gold, h.hp, h.maxHp, h.mp, h.maxMp, h.experience,
				h.skillPoints, h.attack, h.defense, h.dodgeRate, h.critRate, h.mainTask}) {
			s.append(' ').append(v);
		}
		// The inventory is a Vector of plain Objects, so each entry is cast to SpawnState before
		// item writes it.
		for (Object o : h.inventory) {
			item(s, (SpawnState) o);
		}
		s.append(" worn");
		// Empty equipment slots are null, and item writes "-" for them, so each slot keeps its
		// place in the text.
		for (SpawnState e : h.equipped) {
			item(s, e);
		}
		// Only whether a pet exists is compared, not what the pet holds.
		s.append(" pet ").append(h.pet != null).append(Arrays.toString(h.achievementsDone)).append(" skills");
		for (Npc n : h.skillBook) {
			s.append(' ').append(n.skillLevel);
		}
		// Empty skill bar slots are written as -1, so a skill loaded into the wrong slot changes
		// the text.
		for (Npc n : h.skillBar) {
			s.append(' ').append(n == null ? -1 : n.skillLevel);
		}
		s.append(Arrays.toString(h.skillSlots)).append(Arrays.deepToString(h.quickSlots)).append(" quests ")
				.append(Arrays.toString(h.sideTasks)).append(Arrays.deepToString(g.killCounts));
		for (MapData r : ItemConfig.tasks) {
			s.append(' ').append(r.stage).append(r.finished);
		}
		s.append(" chests");
		// Opened chests and moved blocks are int arrays, so Arrays.toString compares their
		// contents rather than their identity.
		for (Object o : g.openedBoxes) {
			s.append(Arrays.toString((int[]) o));
		}
		s.append(" blocks");
		for (Object o : g.movedBlocks) {
			s.append(Arrays.toString((int[]) o));
		}
		return s.toString();
	}

	static void item(StringBuilder s, SpawnState i) {
		// The sword from playedGame appends " 0/0x", then its state, its flags starting with 1,
		// then link 0.
		s.append(' ').append(i == null ? "-" : i.kind + "/" + i.index + "x" + i.state + Arrays.toString(i.flags) + i.link);
	}

	/** A hero with a bit of everything a save keeps. */
	static GameCore playedGame() {
		GameCore g = GameMenuTest.start();
		Hero2 h = g.hero;
		h.level = 2;
		h.recalculateStats();
		SpawnState sword = new SpawnState(0, 0);
		sword.flags[0] = 1;
		sword.link = 0;
		// The sword gets a set flag and a link, so a save that loses either changes the snapshot.
		h.equipItem(sword);
		h.equipItem(new SpawnState(3, 0));
		h.addItems(new SpawnState(5, 0), 7);
		h.addItems(new SpawnState(8, 1), 2);
		// Quick slot 1 points at kind 5 index 0, the same item as the seven just added.
		h.quickSlots[1] = new int[] {5, 0};
		h.skillPoints = 6;
		h.skillBook[2].skillLevel = 2;
		h.skillSlots[3] = 2;
		h.achievementsDone[0] = true;
		h.achievementsDone[2] = true;
		GameMenuTest.run(new ItemData2(72));
		GameMenuTest.run(new ItemData2(1, 1));
		// Each list gets one entry, with a chest {2, 1} and a block {2, 0, 200, 172}, so neither
		// part of the snapshot is empty.
		g.killCounts[0] = new int[] {0, 2};
		g.openedBoxes.addElement(new int[] {2, 1});
		g.movedBlocks.addElement(new int[] {2, 0, 200, 172});
		GameCore.gold = 123456;
		return g;
	}

	@Test
	@Order(1)
	void saveIsRefusedOnAMapThatForbidsIt() {
		GameMenuTest.start();
		GameHarness.walkThroughPortal(DOWN, 2);
		GameMenuTest.open(5);
		GameHarness.press(FIRE, FIRE);
		// On map 2 the save is refused, and slot 1 keeps the label it has while empty. The
		// Continue test later sees that label change to a time.
		assertTrue(GameHarness.banners().contains("Kotheluucacbandohientai"));
		assertEquals("R\u00f4\u0303ng", GameHarness.canvas.timeLabels[1]);
		GameMenuTest.close();
		// Returns to map 1 through portal 1.
		GameHarness.walkThroughPortal(GameHarness.UP, 1);
	}

	@Test
	@Order(2)
	void systemTabTogglesSoundAndAutoPotionShowsHelpAndGoesBackToTheMainMenu() {
		GameCore g = GameMenuTest.start();
		boolean sound = Config.soundOn;
		GameMenuTest.open(5);
		GameHarness.press(DOWN, FIRE);
		assertEquals(!sound, Config.soundOn);
		GameHarness.press(DOWN, FIRE);
		assertTrue(GameHarness.banners().contains("Tattudongbommau"));
		assertFalse(g.hero.autoPotion);
		GameHarness.press(DOWN, FIRE);
		// The third row opens help, which is menu state 2.
		assertEquals(2, GameMenuTest.state());
		GameHarness.press(BACK, DOWN, FIRE, FIRE);
		assertEquals(0, GameMenuTest.state());
		GameHarness.press(FIRE, LEFT, FIRE);
		// The test ends on the MenuScreen, where the Continue test begins.
		GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 5000);
	}

	@Test
	@Order(3)
	void continueFromTheMainMenuRestoresTheSavedGameAndTheAutoSaveSlotAppears() {
		GameHarness.start();
		GameCore g = playedGame();
		String saved = snapshot(g);
		GameMenuTest.open(5);
		GameHarness.press(FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("Luuthanhcong"));
		// The label "00:01" shows that slot 1 now holds a save.
		assertEquals("00:01", GameHarness.canvas.timeLabels[1]);
		// The menu save to slot 1 leaves Config.hasSave false. Only saveGame(0), the auto-save
		// slot, sets it to true.
		assertFalse(Config.hasSave);
		new GameStorage(g, GameHarness.canvas).saveGame(0);
		assertTrue(Config.hasSave);
		GameMenuTest.close();
		g.exitToMenu();
		GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 5000);
		GameHarness.press(FIRE, DOWN, FIRE);
		// The load list's first row is the auto-save slot, which appears only because slot 0 was
		// written.
		assertEquals("T\u01b0\u0323 \u0111\u00f4\u0323ng l\u01b0u tr\u01b0\u0303", ((String[]) GameHarness.get(GameHarness.screen(), "menuItems"))[0]);
		GameHarness.press(DOWN, FIRE);
		// Continue builds a new GameCore, so the test waits for an instance other than g in phase
		// 1.
		GameHarness.waitFor(() -> GameCore.instance != null && GameCore.instance != g && GameCore.phase == 1, 20000);
		GameHarness.frames(2); // the map's loading sets phase 1 before the load has ended
		assertEquals(saved, snapshot(GameCore.instance));
		assertNotNull(GameHarness.get(GameCore.instance, "loadingLines"), "the loading screen showed a tip");
	}
}
