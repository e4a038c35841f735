import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The exit popup's "De xem" opens its link through MIDlet.platformRequest and ends the game. */
class MenuLinkTest {
	@Test
	void deXemOpensTheExitLinkAndEndsTheGame() {
		List<String> requests = MenuJobsTest.menuRecordingPlatformRequests();
		// Two UPs from the main menu's first entry reach the exit popup entry.
		GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
		assertEquals(true, MenuJobsTest.menu("popupShown"));
		GameHarness.canvas.keyPressed(GameHarness.SOFT_LEFT);
		// The recorded request has text before ": ", so only the end of it is matched against the
		// link.
		GameHarness.waitFor(() -> requests.stream().anyMatch(r -> r.endsWith(": http://127.0.0.1/")), 20000);
		GameHarness.waitFor(MenuJobsTest::destroyed, 20000);
	}
}
