/*
 * Plays map 1's scripted events in a fixed order inside a single booted game, and each test builds
 * on the hero, pet, items and position the one before it leaves behind. Each step either feeds
 * keys through GameHarness and polls game fields by reflection, or places a command straight into
 * g.activeCommand and waits for its effect. The shared static g is captured in the first test, so
 * none of the later tests can run on its own.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Map 1 in one game, in order: the opening cut-scene, rage, auto potions, a choice menu, a scripted
 * hero action, story text over a camera path, a state command on a map without actors.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapEventsTest {
	/**
	 * Set only once the opening test has seen the hero and the elder; every later test reads the
	 * hero through it.
	 */
	static GameCore g;

	/**
	 * Linear search of the actors vector by animationId that returns the first match, or null when
	 * none is found; the cast assumes every element is a PathSprite.
	 */
	static PathSprite actor(int id) {
		for (Object o : GameCore.instance.actors) {
			if (((PathSprite) o).animationId == id) {
				return (PathSprite) o;
			}
		}
		return null;
	}

	@Test
	@Order(1)
	void openingFadesPansWalksTheElderTalksAndGivesControlBack() {
		GameHarness.boot();
		MainCanvas.nextScreen = 0;
		// The elder is the actor with animation id 1, and the cut-scene cannot be watched until
		// both it and the hero exist.
		GameHarness.waitFor(() -> GameCore.instance != null && GameCore.instance.hero != null && actor(1) != null, 20000);
		g = GameCore.instance;
		// Each of these states lasts only a few frames, so the flags are raised with |= on
		// whichever poll sees them and never drop back.
		boolean faded = false, panned = false, talked = false, oddStep = false;
		int elderLowest = 0;
		long end = System.currentTimeMillis() + 60000;
		// The cut-scene counts as over only once the talk has been seen, the phase is back to 1
		// and neither a sequence nor a command is still running.
		while (!talked || GameCore.phase != 1 || GameHarness.get(GameCore.instance, "activeSequence") != null || g.activeCommand != null) {
			assertTrue(System.currentTimeMillis() < end, "the cut-scene did not end");
			PathSprite elder = actor(1);
			faded |= GameCore.phase == 20;
			panned |= (Integer) GameHarness.get(GameCore.instance, "camX") == 88 && (Integer) GameHarness.get(GameCore.instance, "camY") == 140;
			// Keeps the largest y seen, which is the bottom of the elder's walk before he comes
			// back up to 108.
			elderLowest = Math.max(elderLowest, elder.offsetY);
			// The elder's path points, 156 and 108, are even, so a step of 2 px keeps his y even;
			// an odd y during phase 6 would mean a step of some other size.
			oddStep |= GameCore.phase == 6 && elder.offsetY % 2 != 0;
			// Phase 4 is the elder's speech, and fire is pressed on every poll there so the text
			// advances until it ends.
			if (GameCore.phase == 4) {
				talked = true;
				GameHarness.press(GameHarness.FIRE);
			}
			GameHarness.sleep(5);
		}
		assertTrue(faded && panned, "fade-in and camera pan to the elder");
		assertEquals(156, elderLowest);
		assertFalse(oddStep, "the elder walks at @speed=2");
		assertEquals(88, actor(1).offsetX);
		assertEquals(108, actor(1).offsetY);
		assertEquals(1, actor(1).state % 4, "ends facing @dir=1");
		// The camera ends back on the hero's start point (160,204) after panning to the elder at
		// (88,140).
		assertEquals(160, (Integer) GameHarness.get(GameCore.instance, "camX"));
		assertEquals(204, (Integer) GameHarness.get(GameCore.instance, "camY"));
		// The hero can only move past x 160 if input has been handed back to the player.
		GameHarness.hold(GameHarness.RIGHT, 300);
		assertTrue(g.hero.offsetX > 160, "control is back");
	}

	@Test
	@Order(2)
	void petKeeperFillsRageAndItsKeyPromptWaitsThenMTransforms() {
		Hero2 h = g.hero;
		GameHarness.press('m');
		assertEquals(0, GameCore.transformMode);
		assertEquals("", GameHarness.popups(), "without a pet m does nothing");
		// These two walks bring the hero to the pet keeper.
		MapPlay.walk(GameHarness.UP, () -> h.offsetY <= 172);
		MapPlay.walk(GameHarness.RIGHT, () -> h.offsetX >= 244);
		GameHarness.fireUntil(() -> GameHarness.get(GameCore.instance, "bubbleLines") != null);
		assertEquals(h.maxRage, h.rage, "ADDNUQI fills the gauge");
		assertNotNull(h.pet);
		// The GETKEY prompt has to keep its bubble up for 400 ms without any key being pressed.
		GameHarness.sleep(400);
		assertNotNull(GameHarness.get(GameCore.instance, "bubbleLines"), "the GETKEY prompt waits for a key");
		assertEquals(0, GameCore.transformMode);
		GameHarness.press(GameHarness.DOWN);
		// Transforming takes the pet away and sets mode 1.
		GameHarness.waitFor(() -> GameCore.transformMode == 1 && h.pet == null, 5000);
		GameHarness.waitFor(() -> h.rage < h.maxRage - 1, 5000);
		// Setting rage to 1 makes it run out quickly, which ends the transform and brings the pet
		// back.
		h.rage = 1;
		GameHarness.waitFor(() -> GameCore.transformMode == 0 && h.pet != null, 5000);
		GameHarness.press('m');
		assertEquals("Kodunangluong", GameHarness.popups());
		assertEquals(0, GameCore.transformMode);
		// Clears the messages that are left so the next test starts on a free map.
		GameHarness.playScript();
	}

	@Test
	@Order(3)
	void rageNeedsThePetSkillPractised() {
		Hero2 h = g.hero;
		// With full rage but no level in skill bar slot 2, m refuses and names magic 12, whose
		// name the popup text carries without spaces.
		h.skillBar[2].skillLevel = 0;
		h.rage = h.maxRage;
		GameHarness.press('m');
		assertTrue(GameHarness.popups().contains(MagicSkills.getMagic(12).name.replace(" ", "")));
		assertEquals(0, GameCore.transformMode);
		h.skillBar[2].skillLevel = 1;
		GameHarness.playScript();
	}

	@Test
	@Order(5)
	void autoPotionDrinksBelowHalfOnlyWhenOn() {
		Hero2 h = g.hero;
		h.addItemToBag(new SpawnState(5, 0));
		h.addItemToBag(new SpawnState(5, 1));
		// Integer division: with an odd maxHp, half rounds down.
		int half = h.maxHp / 2;
		h.autoPotion = false;
		h.hp = half - 1;
		GameHarness.sleep(300);
		assertEquals(half - 1, h.hp, "off");
		h.hp = half;
		h.autoPotion = true;
		GameHarness.sleep(300);
		assertEquals(half, h.hp, "exactly half is not below half");
		h.hp = half - 1;
		// The drink lifts hp from half - 1 by 80, which lands on half + 79; the MP potion below
		// does the same by 50.
		GameHarness.waitFor(() -> h.hp == half + 79, 3000);
		assertFalse(h.hasItem(5, 0, 1), "taken from the bag into a free quick slot");
		h.mp = h.maxMp / 2 - 1;
		GameHarness.waitFor(() -> h.mp == h.maxMp / 2 + 49, 3000);
		assertFalse(h.hasItem(5, 1, 1));
	}

	@Test
	@Order(6)
	void guardianChoiceMenuCyclesAndItsSaveMessageWaitsForFire() {
		Hero2 h = g.hero;
		MapPlay.walk(GameHarness.LEFT, () -> h.offsetX <= 200);
		MapPlay.walk(GameHarness.DOWN, () -> h.offsetY >= 330);
		// Phase 8 is the guardian's choice menu.
		GameHarness.fireUntil(() -> GameCore.phase == 8);
		String[] rows = (String[]) GameHarness.get(GameCore.instance, "labelTexts");
		assertEquals("Luu game", rows[0]);
		GameHarness.press(GameHarness.UP);
		assertEquals(rows.length - 1, (Integer) GameHarness.get(GameCore.instance, "menuCursor"), "up from the first row wraps to the last");
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, (Integer) GameHarness.get(GameCore.instance, "menuCursor"));
		GameHarness.press(GameHarness.FIRE);
		// Choosing the first row, "Luu game", saves and shows its message.
		GameHarness.waitFor(() -> "Luuthanhcong".equals(GameHarness.popups()), 5000);
		GameHarness.sleep(400);
		assertTrue(GameCore.bannerShown, "the message box stays until a key");
		GameHarness.fireUntil(() -> "Daluuvaoo1".equals(GameHarness.popups()));
		// Two fires are needed, one for each message; phase 1 means normal play has resumed.
		GameHarness.fireUntil(() -> !GameCore.bannerShown);
		assertEquals(1, GameCore.phase);
	}

	@Test
	@Order(7)
	void npcActionPlaysTheHerosThirdSwingWhateverStepTheGroup10SkillLeft() {
		Hero2 h = g.hero;
		// the group-10 skill moves share the step count; cut short, they leave it up to 14
		g.comboStep = 9;
		// NPCACTION: the hero (id 0) plays the third swing (group 4) once, facing up
		g.activeCommand = new ItemData2(new int[][] {{0, 4 * 4, 1}}, 49);
		// The command does not finish until the hero is back in state 0, so reaching it shows the
		// swing played through even though comboStep started at 9.
		GameHarness.waitFor(() -> h.state == 0, 5000);
	}

	@Test
	@Order(8)
	void storyTextWhoseCameraJumpsEndsOnTheLastPoint() {
		// STROYSHOW with @speed=-1: the camera jumps from point to point
		g.activeCommand = new ItemData2("Lang May", -1, new int[][] {{88, 140}, {160, 204}}, 60);
		// Phase 29 is the story text.
		GameHarness.waitFor(() -> GameCore.phase == 29, 3000);
		GameHarness.waitFor(() -> GameCore.phase == 1, 10000);
		assertEquals(160, (Integer) GameHarness.get(GameCore.instance, "camX"));
		assertEquals(204, (Integer) GameHarness.get(GameCore.instance, "camY"));
	}

	@Test
	@Order(9)
	void aStateCommandMarksTheHeroOnAMapWithoutActors() {
		// The game is paused while the actors vector is swapped out, so that no frame runs against
		// it halfway through.
		MapPlay.pause();
		java.util.Vector actors = g.actors;
		g.actors = new java.util.Vector();
		// the state command (type 22): row id 0 is the hero
		g.activeCommand = new ItemData2(new int[][] {{0, 1}}, 22);
		MapPlay.resume();
		// Row {0, 1} sets emote 1 on the hero even though the map has no actors.
		GameHarness.waitFor(() -> g.hero.emoteId == 1, 3000);
		// Puts back the actors and clears the emote so the map is as it was before.
		MapPlay.pause();
		g.actors = actors;
		g.hero.emoteId = -1;
		MapPlay.resume();
	}
}
