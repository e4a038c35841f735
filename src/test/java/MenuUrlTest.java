import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** More games (mode 6, there because tt has a url) opens the url and ends the game. */
class MenuUrlTest {
	@Test
	void moreGamesOpensTheTtUrlAndEndsTheGame() {
		List<String> requests = new CopyOnWriteArrayList<>();
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
		GameHarness.boot();
		GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_RIGHT);
		MenuJobsTest.liveMenu(false);
		GameHarness.press(GameHarness.UP);
		assertEquals(6, MenuJobsTest.menu("mode"));
		GameHarness.canvas.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor(() -> requests.stream().anyMatch(r -> r.endsWith(": " + MainCanvas.url)), 20000);
		GameHarness.waitFor(MenuJobsTest::destroyed, 20000);
	}
}
