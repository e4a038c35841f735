import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Play on the field map (2.map, 2jb.txt): fighting, loot, chests and gathering, levelling up. */
class MapPlayFieldTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

	/** Puts the creature 16 px to the right of the hero, who turns to face it (not while he swings). */
	static void beside(GameCore g, Creature c) {
		GameHarness.waitFor(() -> {
			// state % 4 == 3 means facing right.
			if (g.hero.state % 4 != 3) {
				GameHarness.press(RIGHT);
				GameHarness.sleep(600); // a second press within 500 ms would dash
			}
			return g.hero.state % 4 == 3;
		}, 5000);
		// The creature is placed only after the hero has turned, so it stands in front of him.
		c.offsetX = g.hero.offsetX + 16;
		c.offsetY = g.hero.offsetY;
	}

	/** Fire until the creature is dead; returns the largest damage number seen over it. */
	static int fight(GameCore g, Creature c) {
		int seen = 0;
		// At most 40 swings. Each swing holds fire for about 300 ms and samples damageNumbers 10
		// times, so a number shown only briefly is still caught.
		for (int i = 0; i < 40 && c.hp > 0; i++) {
			beside(g, c);
			GameHarness.canvas.keyPressed(GameHarness.FIRE);
			for (int t = 0; t < 10; t++) {
				GameHarness.sleep(30);
				for (int n : c.damageNumbers) {
					seen = Math.max(seen, n);
				}
			}
			GameHarness.canvas.keyReleased(GameHarness.FIRE);
		}
		assertEquals(0, c.hp, "killed");
		return seen;
	}

	@Test
	void fireHitsWithNumbersTheKillGivesExperienceDiesAndDropsLootThatDriftsToTheHero() {
		GameCore g = MapPlay.field();
		Hero2 h = g.hero;
		Creature slime = (Creature) g.enemies.elementAt(0);
		assertEquals(460, slime.maxHp, "template hp 60 plus the flat 400 at level 1");
		// 120 hp keeps the fight short. maxHp stays at 460.
		slime.hp = 120;
		int number = fight(g, slime);
		assertTrue(number > 0, "hits show their damage over the slime");
		assertEquals(50, h.experience, "45 + 5 x level 1 experience");
		// Every roll 0 from here: both drops of the slime's table (30 % and 15 %) fall.
		MapPlay.roll(0);
		// The random source is fixed only while the slime dies and drops, then restored so later
		// rolls vary.
		GameHarness.waitFor(() -> !slime.visible, 5000);
		GraphicsUtil.random = new java.util.Random();
		assertEquals(1, h.killCount, "the death animation ended and counted the kill");
		// Both boxes drift to the hero, 4 px a frame, and are taken with a toast each.
		StringBuilder toasts = new StringBuilder();
		// The toast queue is read on every poll, because a toast may be gone by the time both
		// items are held. append never returns null, so the chain goes on to the item checks.
		GameHarness.waitFor(() -> toasts.append(GameHarness.get(GameCore.instance, "toastQueue")) != null && h.hasItem(7, 0, 1) && h.hasItem(5, 0, 1), 5000);
		assertTrue(toasts.toString().contains("Nh\u00e2\u0323n @Co linh/"), toasts.toString());
		assertEquals(4, g.boxes.size(), "the map's two chests and two gather points are left");
		// A wolf (alert 100 px, attack 30 px) chases the hero and bites: a level 2 wolf's attack
		// 32+6 against defence 25 takes 3 to 12 hp a hit (38-25-10 plus 0 to 9).
		Creature wolf = (Creature) g.enemies.elementAt(3);
		h.hp = h.maxHp; // whatever the slime took back first
		// At 64 px the wolf is inside its alert range (100 px) but outside its attack range (30
		// px), so it must walk up before it bites.
		wolf.offsetX = h.offsetX + 64;
		wolf.offsetY = h.offsetY;
		GameHarness.waitFor(() -> h.hp < h.maxHp, 10000);
		assertTrue(wolf.offsetX < h.offsetX + 64, "the wolf came closer");
	}

	@Test
	void fireOpensAChestOnceItStaysOpenAfterASaveAndGatheringGivesItsItem() {
		GameCore g = MapPlay.field();
		Hero2 h = g.hero;
		MapPlay.walk(DOWN, () -> h.offsetY >= 76);
		MapPlay.walk(LEFT, () -> h.offsetX <= 60);
		MapPlay.walk(UP, () -> h.offsetY <= 60);
		// The money chest, box 3 of the map at (40,44), is in reach.
		int gold = GameCore.gold;
		GameHarness.press(GameHarness.FIRE);
		// The money chest gives 300 gold.
		assertEquals(gold + 300, GameCore.gold);
		assertEquals(3, g.boxes.size());
		// An opened box is recorded as {map id, box index}.
		assertArrayEquals(new int[] {2, 3}, (int[]) g.openedBoxes.lastElement(), "kept as opened on map 2");
		// A second fire finds no chest, so the gold stays as it is.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(gold + 300, GameCore.gold, "once");
		// The gathering point at (56,140) fills its bar over 40 frames, then gives Co linh.
		MapPlay.walk(DOWN, () -> h.offsetY >= 152);
		MapPlay.walk(RIGHT, () -> h.offsetX >= 60);
		GameHarness.press(GameHarness.FIRE);
		assertTrue((Boolean) GameHarness.get(GameCore.instance, "gatherShown"));
		GameHarness.waitFor(() -> h.hasItem(7, 0, 1), 5000);
		assertFalse((Boolean) GameHarness.get(GameCore.instance, "gatherShown"));
		assertEquals(2, g.boxes.size());
		// Saved in slot 1 as the script's GAMESAVE does, then loaded as the menu's load does.
		MapPlay.pause();
		new GameStorage(g, GameCore.display).saveGame(1);
		MapPlay.resume();
		assertEquals("Luuthanhcong", GameHarness.popups());
		// Closes the save popup.
		GameHarness.playScript();
		// With pendingLoadSlot set, newGame loads slot 1 instead of starting fresh.
		MainCanvas.pendingLoadSlot = 1;
		GameCore loaded = GameHarness.newGame();
		assertEquals(2, GameCore.currentMapId);
		assertEquals(gold + 300, GameCore.gold);
		assertTrue(loaded.hero.hasItem(7, 0, 1));
		for (Object o : loaded.boxes) {
			assertNotEquals(3, ((MapBox) o).index, "the opened chest is not put back");
		}
		assertEquals(3, loaded.boxes.size(), "the other chest and both gather points");
	}

	@Test
	void experienceFillsTheBarAndALevelUpPlaysAndRaisesTheStats() {
		GameCore g = MapPlay.field();
		Hero2 h = g.hero;
		// 260 + 50 = 310 passes level 1's need of 300. The 10 left over are dropped, so experience
		// ends at 0.
		h.experience = 260;
		int strength = h.strength, physique = h.physique, intellect = h.intellect, technique = h.technique;
		Creature slime = (Creature) g.enemies.elementAt(0);
		slime.hp = 10;
		fight(g, slime);
		// 260 + 50 passes level 1's 300: level 2 needs (3*2+3)*(45+5*2) = 495.
		assertEquals(2, h.level);
		assertEquals(0, h.experience);
		assertEquals(495, h.maxExperience);
		assertEquals(530, h.maxHp, "max hp 100 + 100*(2-1)*3/10 + 400");
		assertEquals(220, h.maxMp, "max mp 100 + (100*(2-1)<<1)/10 + 100");
		assertEquals(strength + 1, h.strength);
		assertEquals(physique + 1, h.physique);
		assertEquals(intellect + 1, h.intellect);
		assertEquals(technique + 1, h.technique);
		assertEquals(1, h.skillPoints, "Linh Lung level/10+1");
		// The paint plays /levelup.ani over the hero for twice its frames, then ends it.
		GameHarness.waitFor(() -> h.dirX == -1 && h.effectAnim == null && !h.leveledUp, 3000);
	}
}
