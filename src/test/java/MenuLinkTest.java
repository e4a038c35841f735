import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The exit popup's "De xem" opens its link through MIDlet.platformRequest and ends the game. */
class MenuLinkTest {
	@Test
	void deXemOpensTheExitLinkAndEndsTheGame() {
		List<String> requests = new CopyOnWriteArrayList<>();
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
		GameHarness.boot();
		GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_RIGHT);
		MenuJobsTest.liveMenu(false);
		GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
		assertEquals(true, MenuJobsTest.menu("popupShown"));
		GameHarness.canvas.keyPressed(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> requests.stream().anyMatch(r -> r.endsWith(": http://127.0.0.1/")), 20000);
		GameHarness.waitFor(MenuJobsTest::destroyed, 20000);
	}
}
