/*
 * Plays the field, map 2, in one game kept in g, with each ordered test starting where the last
 * one left the hero and the map. The stone's kill challenge is won and then its timeout is forced,
 * and the stone's used-up mark is checked in between. A pushed block opens a door, and an attacked
 * switch is pressed; both must still hold after a trip to map 1 and back. The last tests pause the
 * frame loop, call the block mover or the map loader's organ parser directly, and put back the
 * actors and fields they changed.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The field (map 2) in one game, in order: the stone's timed kill challenge, the block puzzle, then
 * the door's frame step, a door without conditions, an organ block read by the map loader and a
 * block pushed while another lies further on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapEventsFieldTest {
	static GameCore g;

	/**
	 * Each killCounts row is {monster, count}. The count of the first row for the monster is
	 * returned, or -1 when no row has it, as after the row is freed.
	 */
	static int killSlot(int monster) {
		for (int[] slot : g.killCounts) {
			if (slot[0] == monster) {
				return slot[1];
			}
		}
		return -1;
	}

	/**
	 * By position in movingActors.
	 */
	static MovingActor organ(int id) {
		return (MovingActor) g.movingActors.elementAt(id);
	}

	/** Puts the given number of wolves, at 1 HP, onto the hero and casts the quake skill on them. */
	static void quakeWolves(int count) {
		Hero2 h = g.hero;
		for (Object o : g.enemies) {
			Creature c = (Creature) o;
			// count-- is tested only for live wolves, so exactly count of them are moved. At 1 HP
			// one hit of the quake kills each, and at 8 px from the hero they are in its area.
			if (c.typeIndex == 1 && c.hp > 0 && count-- > 0) {
				c.hp = 1;
				c.offsetX = h.offsetX + 8;
				c.offsetY = h.offsetY + 8;
			}
		}
		ItemInfo quake = MagicSkills.getMagic(14);
		g.skillStore.applySkill(new Npc(g, quake.animId, quake.index, 1), h);
	}

	@Test
	@Order(1)
	void stoneStartsTheCountdownAndTheThirdWolfKillEndsItWithTheReward() {
		g = MapPlay.field();
		Hero2 h = g.hero;
		for (Object o : g.enemies) {
			((Creature) o).offsetX = 280;
			((Creature) o).offsetY = 40;
		}
		MapPlay.walk(GameHarness.DOWN, () -> h.offsetY >= 316);
		MapPlay.walk(GameHarness.LEFT, () -> h.offsetX <= 32);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.playScript();
		assertTrue(g.timerActive);
		// One second of slack, since the countdown may already have ticked.
		assertEquals(60, g.timeLeft, 1);
		GameHarness.waitFor(() -> g.timeLeft < 59, 3000);
		int gold = GameCore.gold;
		quakeWolves(2);
		GameHarness.waitFor(() -> killSlot(1) == 2, 5000);
		// Gives time for the timer to stop, had two kills been enough.
		GameHarness.sleep(300);
		assertTrue(g.timerActive, "two kills of three end nothing");
		quakeWolves(1);
		GameHarness.waitFor(() -> GameCore.phase == 4, 5000);
		assertFalse(g.timerActive, "the timer stops");
		// The challenge's kill row is freed when it ends.
		assertEquals(-1, killSlot(1));
		GameHarness.playScript();
		assertTrue(h.hasItem(9, 0, 1));
		// At least 200 more gold.
		assertTrue(GameCore.gold >= gold + 200);
	}

	@Test
	@Order(2)
	void timeoutFiresItsEventFreesTheCountAndPutsTheStoneBackForTheNextVisit() {
		// Each entry is an int[] whose second element is the event id; the stone's event is 70.
		java.util.Vector deleted = (java.util.Vector) GameHarness.get(GameCore.instance, "doneEvents");
		assertTrue(deleted.stream().anyMatch(e -> ((int[]) e)[1] == 70), "the stone was used up");
		// A zero count for wolves and one second left make the timer run out on its next tick.
		g.killCounts[0] = new int[] {1, 0};
		g.timeLeft = 1;
		g.timerActive = true;
		GameHarness.waitFor(() -> GameCore.phase == 4, 3000);
		assertTrue(String.join(" ", (String[]) GameHarness.get(GameCore.instance, "textLines")).startsWith("Het gio"));
		assertEquals(-1, killSlot(1));
		assertFalse(g.timerActive);
		GameHarness.playScript();
		// After the timeout's script, 70 is gone from doneEvents, so the stone is there on the
		// next visit.
		assertFalse(deleted.stream().anyMatch(e -> ((int[]) e)[1] == 70), "RECEVENT");
	}

	@Test
	@Order(3)
	void pushedBlockSnapsOntoThePlateAndOpensTheDoorForTheHero() {
		Hero2 h = g.hero;
		MapPlay.pause();
		// Removed while the loop is paused, so no frame iterates enemies mid-change.
		g.enemies.removeAllElements();
		MapPlay.resume();
		MapPlay.walk(GameHarness.RIGHT, () -> h.offsetX >= 200);
		MapPlay.walk(GameHarness.UP, () -> h.offsetY <= 120);
		MapPlay.walk(GameHarness.LEFT, () -> h.offsetX <= 184);
		assertEquals(0, organ(3).state, "door closed");
		// Walking down from (184,120) pushes organ 0 until movedBlocks records it; it stops at
		// (184,220).
		MapPlay.walk(GameHarness.DOWN, () -> !g.movedBlocks.isEmpty());
		assertEquals(184, organ(0).offsetX);
		assertEquals(220, organ(0).offsetY, "the block sits on the plate");
		GameHarness.waitFor(() -> organ(3).state == 1, 2000);
		assertEquals("Canhcuadaphiadongnammora", GameHarness.popups());
		GameHarness.playScript();
		MapPlay.walk(GameHarness.RIGHT, () -> h.offsetX >= 248);
		MapPlay.walk(GameHarness.DOWN, () -> h.offsetY >= 290);
	}

	@Test
	@Order(4)
	void attackedSwitchPressesAndEverythingStaysAfterLeaving() {
		Hero2 h = g.hero;
		MapPlay.walk(GameHarness.UP, () -> h.offsetY <= 200);
		MapPlay.walk(GameHarness.LEFT, () -> h.offsetX <= 136);
		// Down turns the hero toward the switch without passing it, and fire attacks it.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> organ(2).state == 1 && g.pressedSwitches.size() == 1, 2000);
		MapPlay.walk(GameHarness.RIGHT, () -> h.offsetX >= 160);
		GameHarness.walkThroughPortal(GameHarness.UP, 1);
		// The map is loaded again, so the asserts below read the restored block, door and switch.
		GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
		GameHarness.sleep(300);
		assertEquals(220, organ(0).offsetY);
		assertEquals(1, organ(3).state, "door stays open");
		assertEquals(2, organ(2).state, "switch stays down");
	}

	@Test
	@Order(5)
	void anOpenDoorAnimatesOnceATickAndADoorWithoutConditionsStaysShut() {
		MapPlay.pause();
		MovingActor door = organ(3);
		door.frameTimer = 10;
		// One moveBlocks call takes frameTimer from 10 to 9.
		g.blockMover.moveBlocks();
		assertEquals(9, door.frameTimer, "one frame step per tick");
		int[] conditions = door.conditions;
		// A type 6 organ with no conditions, marked started, stays started. Its type, conditions
		// and started flag are restored afterwards for the organ's later use.
		door.type = 6;
		door.conditions = null;
		door.started = true;
		g.blockMover.moveBlocks();
		assertTrue(door.started);
		door.type = 4;
		door.conditions = conditions;
		door.started = false;
		MapPlay.resume();
	}

	/** Reads organ entries as the map loader reads a map's #organ part. */
	static void addOrgans(String entries) throws Exception {
		// parseEvents is private, so it is reached by reflection. The entries are wrapped in the
		// #organ and organEnd lines that it reads between.
		java.lang.reflect.Method parse = MapLoader.class.getDeclaredMethod("parseEvents", String.class, boolean.class);
		parse.setAccessible(true);
		parse.invoke(GameHarness.get(g, "mapLoader"), "#organ\r\n" + entries + "organEnd\r\n", false);
	}

	@Test
	@Order(6)
	void anOrganEntryKeepsItsConditionsWhenALaterEntryHasABeid() throws Exception {
		MapPlay.pause();
		int n = g.movingActors.size();
		// The first entry has condition 1 and no beid; the second has beid 60.
		addOrgans("@id=4|@type=4|@x=248|@y=268|@condition=1|\r\n@id=5|@type=2|@x=136|@y=220|@beid=60|\r\n");
		assertEquals(n + 2, g.movingActors.size());
		assertArrayEquals(new int[] {1}, organ(n).conditions);
		assertEquals(-1, organ(n).scriptId);
		assertEquals(60, organ(n + 1).scriptId);
		// Drops the two added organs so the map is as it was.
		g.movingActors.setSize(n);
		MapPlay.resume();
	}

	@Test
	@Order(7)
	void theHeroKeepsPushingABlockHeTouchesWhenAnUntouchedBlockComesLater() throws Exception {
		MapPlay.pause();
		Hero2 h = g.hero;
		int n = g.movingActors.size();
		// two pushable blocks (profile 1): one on the hero, one 96 px to his right
		addOrgans("@id=4|@type=1|@x=" + h.offsetX + "|@y=" + h.offsetY + "|@beid=|\r\n@id=5|@type=1|@x=" + (h.offsetX + 96) + "|@y=" + h.offsetY + "|@beid=|\r\n");
		g.blockMover.moveBlocks();
		// The block under the hero sets pushing, even though the later block is untouched.
		assertTrue(g.pushing, "the hero walks as one who pushes");
		g.movingActors.setSize(n);
		MapPlay.resume();
	}
}
