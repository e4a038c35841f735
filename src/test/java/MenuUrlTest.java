import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** More games (mode 6, there because tt has a url) opens the url and ends the game. */
class MenuUrlTest {
	@Test
	void moreGamesOpensTheTtUrlAndEndsTheGame() {
		List<String> requests = MenuJobsTest.menuRecordingPlatformRequests();
		// One UP from the first entry lands on More games, which is only present because tt has a
		// url.
		GameHarness.press(GameHarness.UP);
		assertEquals(6, MenuJobsTest.menu("mode"));
		GameHarness.canvas.keyPressed(GameHarness.FIRE);
		// The request must end with MainCanvas.url itself.
		GameHarness.waitFor(() -> requests.stream().anyMatch(r -> r.endsWith(": " + MainCanvas.url)), 20000);
		GameHarness.waitFor(MenuJobsTest::destroyed, 20000);
	}
}
