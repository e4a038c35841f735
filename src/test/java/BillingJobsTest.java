import static org.junit.jupiter.api.Assertions.*;

import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

/**
 * A VIP shop purchase through Config.tryBuy, GameCore.confirmPayment and AdState.runSession, with
 * the AdClient stand-in answering unpaid, or paid when the test sets its switch.
 */
class BillingJobsTest {
	static GameCore game;

	/** An AdState key, then waits for the page it leads to. */
	static void adKey(int code, IntPredicate page) {
		AdState.instance.keyPressed(code);
		GameHarness.waitFor(() -> page.test(AdState.state), 5000);
	}

	/** The game on the map with 1000 gold and no banner up; the first call starts it. */
	static GameCore start() {
		if (game == null) {
			game = GameHarness.start();
		}
		GameHarness.playScript(); // closes a message box left from the last purchase
		// The gold is reset on every call, so each test starts from 1000 whatever the last
		// purchase added.
		GameCore.gold = 1000;
		return game;
	}

	/** Chooses the VIP shop's row (1 "Mua vang", 2 "Nang lever") and goes through AdState's pages. */
	static void buy(int row) {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(12, GameCore.phase);
		for (int i = 0; i < row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		// the canvas's next frame runs confirmPayment, which holds it until the session ends
		GameHarness.canvas.keyPressed(GameHarness.FIRE);
		// The first page of AdState appears only once the frame has taken the press and started
		// confirmPayment.
		GameHarness.waitFor(() -> AdState.instance != null && AdState.state == 0, 5000);
		// The release waits until the session is up, so the press cannot be dropped before a frame
		// reads it.
		GameHarness.canvas.keyReleased(GameHarness.FIRE);
		adKey(-6, s -> s == 10 || s == 12); // "Thanh toan": asks to send
		adKey(-6, s -> s == 3 || s == 6); // sent: the confirm page, or the failure page
		AdState.instance.keyPressed(-5);
		// pendingItem goes back to -1 once the session's outcome has been handled.
		GameHarness.waitFor(() -> SmsPayment.pendingItem == -1, 5000);
		// the session hid the game's canvas, which waits for the left soft key
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> GameCore.phase == 1 && !GameHarness.canvas.paused, 5000);
	}

	@Test
	void anUnpaidSessionGivesNothing() {
		AdClient.answerPaid = false;
		int level = start().hero.level;
		buy(2);
		assertFalse(AdState.ok);
		assertEquals(1000, GameCore.gold);
		assertEquals(level, game.hero.level);
	}

	@Test
	void aPaidSessionAppliesThePurchase() {
		AdClient.answerPaid = true;
		Hero2 h = start().hero;
		buy(1);
		// The switch is reset before the asserts, so a failing assert still leaves the next test
		// answered unpaid.
		AdClient.answerPaid = false;
		assertTrue(AdState.ok);
		// 1000 to start plus 30000 from the first row.
		assertEquals(31000, GameCore.gold);
		assertEquals(1, h.countItems(new SpawnState(5, 14)), "the purchase's potions");
		assertEquals(1, h.countItems(new SpawnState(5, 18)));
	}
}
