/*
 * Tests the hero's death and the game's ending. kill does to the hero what a monster's last hit
 * does, or a real spell does it. Three tests then check what follows death: the revival offer, the
 * "you died" box when purchases are off, or a map death script that comes first.
 * declineTheRevivalOffer steps through AdState's screens, and waitForMenu resumes the canvas
 * whenever it is paused until the MenuScreen shows. Each test starts a fresh game.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Death, by a monster's blow or spell, and the ending. */
class TravelDeathEndingTest {
	/** What a monster's last hit does to the hero (GameCore.paintScene). */
	static void kill(GameCore game) {
		game.hero.hp = 0;
		game.hero.dead = true;
		// Keeps the old state's remainder by 4 and puts the hero in group 15, which the first test
		// checks with isInGroup(15).
		game.hero.setState(game.hero.state % 4, 15, 1);
	}

	static void waitForMenu() {
		GameHarness.waitFor(() -> {
			// An interruption pauses the canvas, and without the left soft key the menu would
			// never come.
			if (GameHarness.canvas.paused) {
				GameHarness.press(GameHarness.SOFT_LEFT); // back from the interruption
			}
			return GameHarness.screen() instanceof MenuScreen;
		}, 10000);
	}

	/** The revival offer's screen hides the game, which pauses until the left soft key; declining leads to the menu. */
	static void declineTheRevivalOffer() {
		// The offer counts as shown when AdState is in state 0 and the canvas is paused, with
		// pending item 5.
		GameHarness.waitFor(() -> AdState.instance != null && AdState.state == 0 && GameHarness.canvas.paused, 10000);
		assertEquals(5, SmsPayment.pendingItem);
		// The first right soft key moves AdState to state 15, and a second press there leaves the
		// offer.
		AdState.instance.keyPressed(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(() -> AdState.state == 15, 5000);
		AdState.instance.keyPressed(GameHarness.SOFT_RIGHT);
		waitForMenu();
	}

	@Test
	void deadHeroIsOfferedARevivalAndDecliningLeadsToTheMenuAndANewGame() {
		GameCore game = GameHarness.start();
		kill(game);
		// he plays his death once; the offer comes when it has ended
		assertTrue(game.hero.isInGroup(15));
		declineTheRevivalOffer();

		GameCore next = GameHarness.start();
		assertEquals(1, GameCore.currentMapId);
		// The new game on map 1 starts at full hp, alive, and with no menu open (menuState -1).
		assertEquals(next.hero.maxHp, next.hero.hp);
		assertFalse(next.hero.dead);
		assertEquals(-1, Config.menuState);
	}

	@Test
	void aMonstersSpellKillsTheHeroAndTheRevivalOfferFollows() {
		GameCore game = GameHarness.start();
		GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
		MapPlay.pause();
		Hero2 h = game.hero;
		Creature caster = (Creature) game.enemies.elementAt(0);
		// Only the caster is left as an enemy, so no other monster can hit the hero.
		game.enemies.removeAllElements();
		game.enemies.addElement(caster);
		// The caster stands 200 to the side, so only its spell reaches the hero, which at hp 1
		// dies from any hit.
		caster.offsetX = h.offsetX + 200;
		caster.attack = 200;
		h.hp = 1;
		MapPlay.roll(50); // no miss
		ItemInfo def = MagicSkills.getMagic(0); // the fox's @magic=0&1
		Npc spell = new Npc(game, def.animId, def.index, 1);
		game.skillStore.applySkill(spell, caster);
		spell.offsetX = h.offsetX;
		spell.offsetY = h.offsetY;
		MapPlay.resume();
		GameHarness.waitFor(() -> h.dead, 5000);
		// A new Random replaces GraphicsUtil.random, so nothing after this depends on the roll set
		// above.
		GraphicsUtil.random = new java.util.Random();
		declineTheRevivalOffer();
	}

	@Test
	void withoutPurchasesTheYouDiedBoxConfirmsToTheMenu() {
		GameCore game = GameHarness.start();
		// With purchases off, death opens menu state 2012 instead of the offer. The finally block
		// turns them back on for the other tests.
		Config.enabled = false;
		try {
			kill(game);
			GameHarness.waitFor(() -> Config.menuState == 2012, 10000);
			GameHarness.press(GameHarness.FIRE);
			waitForMenu();
		} finally {
			Config.enabled = true;
		}
	}

	@Test
	void theMapsDeathScriptComesBeforeAnyOffer() {
		GameCore game = GameHarness.start();
		// Four text fields and then the command. The script brings the hero back to maxHp, and the
		// checks half a second later find no pending item, no menu, and the game still on screen.
		Vector rule = new Vector(); // #conEventS @id=0: RELIVE
		rule.addElement("2");
		rule.addElement("0");
		rule.addElement("90");
		rule.addElement("0");
		rule.addElement(new ItemData2(28));
		game.eventScripts.addElement(rule);
		kill(game);
		GameHarness.waitFor(() -> game.hero.hp == game.hero.maxHp, 10000);
		GameHarness.sleep(500);
		assertFalse(game.hero.dead);
		assertEquals(-1, SmsPayment.pendingItem);
		assertEquals(-1, Config.menuState);
		assertSame(game, GameHarness.screen());
	}

	@Test
	void theEndingScrollsCountsThePlaythroughAndLeavesToTheMenu() {
		GameCore game = GameHarness.start();
		int count = MainCanvas.playthroughCount;
		TravelMapsTest.runScript(game, new ItemData2(1, 42)); // GAMEOVER|@a=1|
		GameHarness.waitFor(() -> GameCore.phase == 18, 5000);
		assertEquals(count + 1, MainCanvas.playthroughCount);
		assertEquals("Canh cong anh sang mo ra.", ((String[]) GameHarness.get(game, "textLines"))[0]);
		// A falling lineIndex shows the ending text is scrolling.
		int y = (Integer) GameHarness.get(game, "lineIndex");
		GameHarness.waitFor(() -> (Integer) GameHarness.get(game, "lineIndex") < y, 2000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		waitForMenu();

		GameCore next = GameHarness.start();
		assertEquals(count + 1, MainCanvas.playthroughCount);
		// a save keeps the count, and loading it brings the count back after a restart
		TravelMapsTest.runScript(next, new ItemData2(1, 40)); // GAMESAVE|@a=1|
		// The slot label gains a ':' once the save time is written.
		GameHarness.waitFor(() -> GameHarness.canvas.timeLabels[1].indexOf(':') != -1, 5000);
		GameHarness.playScript(); // closes "Luu thanh cong"
		// The count is set to 1 before slot 1 loads, so reading count + 1 afterwards shows the
		// save kept the count.
		MainCanvas.playthroughCount = 1;
		MainCanvas.pendingLoadSlot = 1;
		MainCanvas.nextScreen = 0;
		GameHarness.waitFor(() -> GameCore.instance != next && GameCore.instance != null
				&& GameCore.instance.hero != null && GameCore.phase != 13, 20000);
		assertEquals(count + 1, MainCanvas.playthroughCount);
	}
}
