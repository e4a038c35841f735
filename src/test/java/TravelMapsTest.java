import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Map travel: portals, the scripted warp, and the enemies kept by a re-entry. */
class TravelMapsTest {
	/**
	 * Static, so the ids keep rising across tests, and each queued script gets an id no other
	 * event uses.
	 */
	static int beid = 900;

	/**
	 * Queues commands as an event of the map's own kind that starts by itself (npc event id 0),
	 * led by DELEVENT of its own beid so that it runs once.
	 */
	static void runScript(GameCore game, Object... commands) {
		Vector event = new Vector();
		event.addElement("0");
		event.addElement("0");
		// Pre-increment, so the ItemData2 below is built with this same new id.
		event.addElement(String.valueOf(++beid));
		event.addElement("0");
		event.addElement(new ItemData2(beid, GameCore.currentMapId, 7));
		for (Object c : commands) {
			event.addElement(c);
		}
		game.eventScripts.addElement(event);
	}

	@Test
	void portalsLeadToTheOtherMapAndBack() {
		GameCore game = GameHarness.start();
		Config.soundOn = true;
		assertTrue(GameHarness.walkThroughPortal(GameHarness.DOWN, 2), "loading screen");
		assertEquals(160, game.hero.offsetX);
		assertEquals(56, game.hero.offsetY);
		assertEquals(1, game.hero.state % 4);
		assertEquals(1, MusicPlayer.currentTrack, "field music");
		assertEquals(7, game.enemies.size());
		assertEquals(0, game.actors.size());

		assertTrue(GameHarness.walkThroughPortal(GameHarness.UP, 1), "loading screen");
		assertEquals(160, game.hero.offsetX);
		assertEquals(344, game.hero.offsetY);
		assertEquals(0, game.hero.state % 4);
		assertEquals(0, MusicPlayer.currentTrack, "city music");
		assertEquals(6, game.actors.size());
		assertEquals(0, game.enemies.size());
	}

	@Test
	void theGateGuardsWarpWavesOutAndIn() {
		GameCore game = GameHarness.start();
		// the guard's choice "Dich chuyen" runs event 48: WARPING 0, STAGECHANGE to map 2, WARPING 1
		Vector warp = null;
		for (int i = 0; i < game.eventScripts.size(); i++) {
			Vector v = (Vector) game.eventScripts.elementAt(i);
			// The event id is stored as a String, so it is compared with equals.
			if (v.elementAt(2).equals("48")) {
				warp = v;
			}
		}
		// Skips the four header fields and copies only the commands. If no event "48" exists, warp
		// is still null here and the test fails with an exception.
		runScript(game, warp.subList(4, warp.size()).toArray());
		// These waits must run in the script's order: phase 34, the map change, phase 34 again,
		// then phase 1.
		GameHarness.waitFor(() -> GameCore.phase == 34, 5000);
		GameHarness.waitFor(() -> GameCore.currentMapId == 2, 10000);
		GameHarness.waitFor(() -> GameCore.phase == 34, 5000);
		GameHarness.waitFor(() -> GameCore.phase == 1, 5000);
		assertEquals(160, game.hero.offsetX);
		assertEquals(56, game.hero.offsetY);
	}

	@Test
	void reEnteringTheMapKeepsOnlyPersistentEnemies() {
		GameCore game = GameHarness.start();
		GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
		// every monster of map 2 is in its "All" phase, so persistent and spawned only once
		Creature hurt = (Creature) game.enemies.elementAt(0);
		Creature dropped = (Creature) game.enemies.elementAt(1);
		hurt.hp = 1;
		dropped.persistent = false;
		runScript(game, new ItemData2(2)); // REINIT
		GameHarness.waitFor(() -> !game.enemies.contains(dropped), 10000);
		GameHarness.waitFor(() -> GameCore.phase == 1, 5000);
		// The map had 7 enemies before, and only the non-persistent one is dropped, which leaves
		// 6.
		assertEquals(6, game.enemies.size());
		// The same object with hp still 1 shows the enemy was kept, not spawned again.
		assertSame(hurt, game.enemies.elementAt(0));
		assertEquals(1, hurt.hp);
	}
}
