import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the map jobs rest on, on the field map with the game paused (the frame loop
 * idle) and the random source fixed: damage, experience, level-up stats, drops, respawn, patrol,
 * skills, edge arrows and the arrows' frame.
 */
class MapPlayRulesTest {
	/**
	 * These are shared by all the tests here. Each test puts back what it changes, so the paused
	 * game stays as the tests expect.
	 */
	static GameCore g;
	static Hero2 h;
	static Creature slime;

	@BeforeAll
	static void field() {
		g = MapPlay.field();
		h = g.hero;
		slime = (Creature) g.enemies.elementAt(0);
		// While paused, only the tests change the game state.
		MapPlay.pause();
	}

	@AfterAll
	static void play() {
		MapPlay.resume();
	}

	@AfterEach
	void fresh() {
		// Every test starts with a normal random source, a full-hp slime and no popups.
		GraphicsUtil.random = new java.util.Random();
		slime.hp = slime.maxHp;
		((Vector) GameHarness.get(GameCore.instance, "popupQueue")).removeAllElements();
	}

	@Test
	void theHeroHitsAMonsterForAttackLessDefenceCutByATenthAndCritsByHitRate() {
		h.critFlag = false;
		// Slime level 1: defence 2, crit guard (1+5)*4 = 24; hero crit rate 44 gives (44-24)/4 = 5 %.
		MapPlay.roll(50);
		// A factor of 100 % with no skill bonus.
		int[] plain = {100, 0, 0};
		// Roll 50: 50 % 100 = 50 is not under 5, so no crit. Damage is 40 - 2 = 38, less 38/10 =
		// 3, plus 50 % 7 = 1, giving 36.
		assertEquals(36, slime.takeDamage(40, true, plain, 0, true), "38 - 38/10 + 50%7");
		assertFalse(slime.critical);
		assertEquals(460 - 36, slime.hp);
		// Roll 2 is under 5, so the hit crits.
		MapPlay.roll(2);
		assertEquals(54, slime.takeDamage(40, true, plain, 0, true), "38 + 19 = 57, - 5, + 2%10");
		assertTrue(slime.critical);
		// Skill factors scale by percent {100, 10, level 2} = 120 %; other attackers ignore defence.
		assertEquals(120, slime.takeDamage(100, true, new int[] {100, 10, 2}, 0, false));
		// The killing hit gives 45 + 5 x level experience once; the dead take no more hits.
		int exp = h.experience;
		slime.hp = 10;
		MapPlay.roll(50);
		// The hit is 36 against 10 hp, and hp stops at 0.
		assertEquals(36, slime.takeDamage(40, true, plain, 0, true));
		assertEquals(0, slime.hp);
		// The dead slime takes 0 damage, and experience goes up only once.
		assertEquals(0, slime.takeDamage(40, true, plain, 0, true));
		assertEquals(exp + 50, h.experience);
		// Experience is reset so the level tests start at 0.
		h.experience = 0;
	}

	@Test
	void aMonsterHitsTheHeroForAttackLessDefenceLessTenMissingFiveToThirtyPercent() {
		int hp = h.hp;
		MapPlay.roll(50);
		// Defence 25: 45 - 25 - 10 + 50%10 = 10. Hit rate 303 against dodge 18 misses 5 %.
		assertEquals(10, h.computeDamage(45, true, 303));
		assertEquals(hp - 10, h.hp);
		MapPlay.roll(4);
		// Roll 4 is under the 5 % miss chance.
		assertEquals(0, h.computeDamage(45, true, 303), "a roll under 5 misses");
		// A hit rate of 50 would miss 68 %, capped at 30.
		MapPlay.roll(29);
		assertEquals(0, h.computeDamage(45, true, 50));
		MapPlay.roll(30);
		assertEquals(10, h.computeDamage(45, true, 50));
		// 30 - 25 - 10 is below zero, so the result is 0, not negative.
		assertEquals(0, h.computeDamage(30, true, 303), "no damage below defence + 10");
		h.hp = h.maxHp;
	}

	@Test
	void experienceLevelsUpPastTheNeedRebuildsTheStatsAndStopsAtTheCap() {
		int level = h.level, strength = h.strength;
		h.experience = 0;
		// Experience exactly equal to maxExperience does not level up.
		h.gainExp(h.maxExperience);
		assertEquals(level, h.level, "reaching the need exactly is not enough");
		h.gainExp(1);
		assertEquals(level + 1, h.level);
		assertEquals(strength + 1, h.strength);
		assertEquals(0, h.experience, "the excess is dropped");
		// Level 99 is the cap: the need is capped at 99999 and experience stops there.
		h.level = Config.maxLevel - 1;
		h.gainExp(h.maxExperience + 1);
		assertEquals(99999, h.maxExperience);
		// Neither experience nor addLevels goes past the cap.
		h.gainExp(200000);
		h.addLevels(3);
		assertEquals(Config.maxLevel, h.level);
		assertEquals(99999, h.experience);
		// Back to a level-1 hero with rebuilt stats for the other tests.
		h.level = 1;
		h.experience = 0;
		h.recalculateBase();
		h.recalculateStats();
	}

	@Test
	void aKillDropsEachTableItemOnItsChanceElseGoldAt35Percent() {
		// (168,200) snaps down to the grid at (160,192).
		slime.offsetX = 168;
		slime.offsetY = 200;
		// The copy tells the new boxes apart. drop() also restores the list from it.
		Vector before = (Vector) g.boxes.clone();
		// Slime table: Co linh (7,0) 30 %, Binh mau (5,0) 15 %; boxes sit on the 16 px grid.
		MapPlay.roll(29);
		assertEquals("0:7/0@160,192", drop(before));
		// Roll 30: no table item falls, and 30 < 35 gives gold.
		MapPlay.roll(30);
		assertEquals("1:1/0@160,192", drop(before), "gold worth level 1 + 30%10");
		// Roll 35 is not under 35, so nothing falls.
		MapPlay.roll(35);
		assertEquals("", drop(before));
		slime.elite = true;
		// An elite's chances become 300 % and 150 %, so roll 99 drops both.
		MapPlay.roll(99);
		assertEquals("0:7/0@160,192 0:5/0@160,192", drop(before), "elites roll ten times the chance");
		slime.elite = false;
	}

	/** The boxes one dropLoot adds, as kind:type/id@x,y; they are taken off again. */
	static String drop(Vector before) {
		slime.dropLoot();
		StringBuilder s = new StringBuilder();
		for (Object o : g.boxes) {
			if (!before.contains(o)) {
				MapBox b = (MapBox) o;
				s.append(s.length() == 0 ? "" : " ").append(b.kind + ":" + b.itemType + "/" + b.itemId + "@" + b.x + "," + b.y);
			}
		}
		g.boxes.removeAllElements();
		g.boxes.addAll(before);
		return s.toString();
	}

	@Test
	void aDeadMonsterRespawnsAtHomeWithFullHpAfter750Ticks() {
		slime.hp = 0;
		slime.visible = false;
		slime.offsetX = 100;
		GameCore.animTick = 0;
		// 750 ticks are not yet enough. The 751st respawns the slime.
		for (int i = 0; i < 750; i++) {
			slime.tick();
		}
		assertEquals(0, slime.hp);
		slime.tick();
		assertEquals(460, slime.hp);
		assertTrue(slime.visible);
		assertEquals(72, slime.offsetX, "back at its home, (72,220)");
		assertEquals(220, slime.offsetY);
	}

	@Test
	void aPatrollingMonsterTurnsRightToo() {
		slime.offsetX = h.offsetX;
		slime.offsetY = h.offsetY + 60;
		// Phase 0 is patrolling.
		slime.phase = 0;
		GameCore.animTick = 0;
		// randomInt(100) = 3 turns it; randomInt(4) = 3 is right.
		MapPlay.roll(3);
		slime.tick();
		assertEquals(3, slime.state % 4);
	}

	@Test
	void anArrowFromAScreenEdgeStartsOnTheScrolledScreen() {
		assertEquals(40, g.cameraX, "the field is wider than the screen and the view centres the hero");
		// roll 5: the bottom edge (5%4 = 1), 5 px in; roll 6: the left edge, 6 px down.
		MapPlay.roll(5);
		// The Arrow constructor rolls its edge and offset, so the fixed roll decides where it
		// starts.
		Arrow a = new Arrow(g, (byte) 0, 0, h.offsetX, h.offsetY, 0);
		assertEquals(g.cameraX + 5, a.offsetX);
		assertEquals(g.cameraY + GameCore.display.screenHeight, a.offsetY);
		MapPlay.roll(6);
		a = new Arrow(g, (byte) 0, 0, h.offsetX, h.offsetY, 0);
		assertEquals(g.cameraX, a.offsetX);
		assertEquals(g.cameraY + 6, a.offsetY);
	}

	@Test
	void aSpentArrowIsDroppedAndTheOneAfterItStillFlies() throws Exception {
		// The arrow list is private, so it is read by reflection.
		Vector arrows = (Vector) GameHarness.get(g, "arrows");
		Arrow spent = new Arrow(g, (byte) 0, 0, h.offsetX, h.offsetY, 0);
		spent.alive = false;
		Arrow next = new Arrow(g, (byte) 0, 0, h.offsetX, h.offsetY, 0);
		int x = next.offsetX, y = next.offsetY;
		arrows.addElement(spent);
		arrows.addElement(next);
		g.arrowKind = 0;
		// updateMap is called directly to run exactly one frame while the loop is paused.
		java.lang.reflect.Method frame = GameCore.class.getDeclaredMethod("updateMap");
		frame.setAccessible(true);
		try {
			frame.invoke(g);
			assertFalse(arrows.contains(spent), "the spent arrow is dropped");
			// Dropping the spent arrow must not skip the arrow after it in the same pass.
			assertTrue(next.offsetX != x || next.offsetY != y, "the arrow after it moved in the same frame");
		} finally {
			// Restored whatever the asserts did.
			g.arrowKind = -1;
			arrows.removeAllElements();
		}
	}

	@Test
	void skillKeysRefuseWithTheCodesMessages() {
		h.setState(1, 0, -1);
		h.skillSlots[0] = 0;
		// Skill slot 1 is empty. Key 1024 (y) uses slot 1, and key 256 uses slot 0.
		h.skillSlots[1] = -1;
		assertEquals("Ki\u0303 n\u0103ng ch\u01b0a s\u0103\u0303n sa\u0300ng", cast(1024), "nothing on key y");
		assertEquals("Ko hoc ki nang", cast(256), "Kiem khi not learnt");
		h.skillBook[0].skillLevel = 1;
		SkillStore.register(h.skillBook[0]);
		h.skillBook[0].cooldown = 5;
		assertEquals("Ki\u0303 n\u0103ng ch\u01b0a phu\u0323c h\u00f4\u0300i", cast(256), "cooling down");
		h.skillBook[0].cooldown = 0;
		h.mp = 8;
		// mp equal to the cost of 8 is refused.
		assertEquals("Thieu mana", cast(256), "the mana must exceed the cost 8");
		h.skillSlots[0] = 4;
		h.skillBook[4].skillLevel = 1;
		SkillStore.register(h.skillBook[4]);
		h.hp = 20;
		// hp equal to the cost of 20 is refused.
		assertEquals("Thieu hp", cast(256), "Huyet trao costs 20 hp");
		h.skillSlots[0] = 5;
		h.skillBook[5].skillLevel = 1;
		assertEquals("Ki nang thu dong", cast(256), "Cuong than is passive");
		// Clears the slot and refills hp and mp for the other tests.
		h.skillSlots[0] = -1;
		h.hp = h.maxHp;
		h.mp = h.maxMp;
	}

	/** The message a skill key gives, the newest popup. */
	static String cast(int key) {
		Vector q = (Vector) GameHarness.get(GameCore.instance, "popupQueue");
		int n = q.size();
		h.useSkillSlot(key, -1);
		// Every refusal adds exactly one popup. The entry is an array of lines, joined with
		// spaces.
		assertEquals(n + 1, q.size(), "one message");
		return String.join(" ", (String[]) q.lastElement());
	}
}
