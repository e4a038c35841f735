/*
 * Runs in order in one game: the first test starts it and keeps it in g, and each later test works
 * on that game and its hero, so none of them runs alone. The tests cover a path round the first
 * map's house, a scripted walk along such a path, a door animation's boxes, passive bonuses in the
 * hero's stats, settings read back from a save, and a cast's damage on the second map.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The logic pieces the map jobs rest on, in one game: paths, animations, skills, settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogicTest {
	static GameCore g;

	/**
	 * Tile columns 2 to 6 and rows 2 to 5, the house block that the path and the scripted walk
	 * must keep out of.
	 */
	static boolean inHouse(int col, int row) {
		return col >= 2 && col <= 6 && row >= 2 && row <= 5;
	}

	@Test
	@Order(1)
	void pathGoesAroundTheHouseAndNoneLeadsIntoAWall() {
		g = GameHarness.start();
		PathFinder finder = new PathFinder(g, g.hero);
		// A straight line from row 1 to row 6 is 5 steps, but column 4 crosses the house. The way
		// round is 3 steps over to column 7 or 1, 5 steps down, and 3 steps back: 11 steps, so 12
		// tiles.
		int[][] path = finder.findPath(4, 1, 4, 6, true);
		assertEquals(12, path.length, "the shortest way round the house");
		assertArrayEquals(new int[] {4, 6}, path[0], "goal first");
		assertArrayEquals(new int[] {4, 1}, path[11], "start last");
		// Each pair of neighbouring tiles differs by exactly one step on one axis, so the path has
		// no diagonals and no jumps.
		for (int i = 1; i < path.length; i++) {
			assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
			assertFalse(inHouse(path[i][0], path[i][1]));
		}
		// (4,3) lies inside inHouse's block.
		assertNull(finder.findPath(4, 1, 4, 3, true), "the goal is a house wall");
		assertNull(finder.findPath(4, 1, 0, 0, true), "the goal is rock");
	}

	@Test
	@Order(2)
	void scriptedNpcWalksItsPathAroundTheHouse() {
		Vector script = new Vector();
		script.addElement("0");
		script.addElement("50");
		script.addElement("99");
		script.addElement("1");
		script.addElement(new ItemData2(new int[][] {{1, 88, 16, 1, 4}}, 9));
		// put in while the frame loop is paused, so no frame sees half of it
		MapPlay.pause();
		g.eventScripts.addElement(script);
		g.selectScript(99);
		MapPlay.resume();
		PathSprite elder = MapEventsTest.actor(1);
		// Checked at each 5 ms poll, with pixel offsets divided by 16 to get tiles. The walk ends
		// at pixel (80,16), which is tile (5,1).
		boolean through = false;
		long end = System.currentTimeMillis() + 20000;
		// The same end test as playScript, but no keys are pressed, so only the script moves the
		// elder.
		while (GameCore.phase != 1 || GameHarness.get(GameCore.instance, "activeSequence") != null || g.activeCommand != null) {
			assertTrue(System.currentTimeMillis() < end, "the walk did not end");
			through |= inHouse(elder.offsetX / 16, elder.offsetY / 16);
			GameHarness.sleep(5);
		}
		assertFalse(through);
		assertEquals(80, elder.offsetX);
		assertEquals(16, elder.offsetY);
		assertEquals(1, elder.state % 4);
	}

	@Test
	@Order(3)
	void animationReadsStatesFramesAndBoxes() {
		Animation door = new Animation("/ani/door.ani");
		assertEquals(4, Animation.getStateCount(door));
		assertEquals(2, Animation.frameCount(door, 0));
		assertEquals(0, Animation.frameCount(door, 9));
		Frame body = Animation.getBodyRect(door, 0, 1);
		assertArrayEquals(new int[] {-8, -8, 16, 8}, new int[] {body.x, body.y, body.width, body.height});
		body.x = 99;
		// Setting x on the returned Frame must not reach the animation's own data.
		assertEquals(-8, Animation.getBodyRect(door, 0, 1).x, "a new Frame each call");
		assertNull(Animation.getBodyRect(door, 1, 0), "the open door has no body");
		assertEquals(-16, Animation.getHitRect(door, 0, 0).y);
		assertArrayEquals(new int[] {16, 16}, Animation.frameSize(door, 0, 0));
	}

	@Test
	@Order(4)
	void passiveBonusTotalsAddIntoTheHerosStats() {
		Hero2 h = g.hero;
		// init clears the bonus totals, so the figures below start from zero.
		SkillStore.init();
		h.recalculateStats();
		int hp = h.maxHp, attack = h.attack, crit = h.critRate;
		// Index 0 adds to hp (20+10 = 30), index 2 to attack and index 7 to crit.
		SkillStore.registerBonus(0, 20);
		SkillStore.registerBonus(0, 10);
		SkillStore.registerBonus(2, 3);
		SkillStore.registerBonus(7, 4);
		assertEquals(30, SkillStore.hpBonus);
		h.recalculateStats();
		assertEquals(hp + 30, h.maxHp);
		assertEquals(attack + 3, h.attack);
		assertEquals(crit + 4, h.critRate);
		// Clearing the totals again hands a hero with base stats to the next test.
		SkillStore.init();
		h.recalculateStats();
		assertEquals(hp, h.maxHp);
	}

	@Test
	@Order(5)
	void settingsComeBackFromTheSaveRecord() {
		Config.soundOn = false;
		Config.vibrateOn = true;
		Config.hintsOn = false;
		Config.difficulty = 2;
		new GameStorage(g, GameHarness.canvas).saveGame(1);
		// Brings control back to the map before the settings are flipped to other values.
		GameHarness.playScript();
		Config.soundOn = true;
		Config.vibrateOn = false;
		Config.hintsOn = true;
		Config.difficulty = 0;
		// A null game is enough here: only the settings must come back from slot 1.
		new GameStorage(null, GameHarness.canvas).loadSettings();
		assertFalse(Config.soundOn);
		assertTrue(Config.vibrateOn);
		assertFalse(Config.hintsOn);
		assertEquals(2, Config.difficulty);
		// Later tests, above all the damage test, run at difficulty 0.
		Config.difficulty = 0;
	}

	@Test
	@Order(6)
	void castHurtsOnlyEnemiesInItsAreaByTheSkillFormula() {
		Hero2 h = g.hero;
		GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
		MapPlay.roll(0);
		Creature near = (Creature) g.enemies.elementAt(0), far = (Creature) g.enemies.elementAt(1);
		// near is put 10 px right of and below the hero, inside the cast's area, while far stays
		// where it is.
		near.offsetX = h.offsetX + 10;
		near.offsetY = h.offsetY + 10;
		int hp = near.hp, farHp = far.hp;
		ItemInfo def = MagicSkills.getMagic(14);
		g.skillStore.applySkill(new Npc(g, def.animId, def.index, 1), h);
		assertEquals(1, g.effects.size());
		// Once the one effect is gone, its damage has been dealt.
		GameHarness.waitFor(() -> g.effects.isEmpty(), 5000);
		// The formula in integer steps. A base of 40 with fuHurt 100 and 50 gives 60; a positive
		// crit chance (capped at 30) adds half, making 90; taking a tenth off leaves 81.
		int damage = (h.attack + def.hurt - near.defense) * (def.fuHurt[0] + def.fuHurt[1]) / 100;
		if (Math.min(30, (h.critRate - near.critResist) / 4) > 0) {
			damage += damage / 2;
		}
		damage -= damage / 10;
		assertEquals(damage, hp - near.hp);
		assertEquals(farHp, far.hp);
	}
}
