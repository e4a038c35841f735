/*
 * Checks the menu with no url and no exit links: music declined at the question, the rows wrap
 * from Start to Exit, and confirming Exit ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Music left off, and the menu as tt and exiturl.txt give it with no url and no exit links. */
class MenuExitTest {
	@Test
	void withoutUrlAndLinksTheRowsEndAtExitWhoseOkEndsTheMidlet() {
		GameHarness.boot();
		// Both flags are set after boot and before the menu opens, so the menu builds its rows
		// without the url row and the link popup.
		MainCanvas.hasUrl = false;
		MainCanvas.hasExitLinks = false;
		// Fire skips the logo, and right soft answers the music question with no.
		GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_RIGHT);
		MenuJobsTest.liveMenu(false);
		assertFalse(Config.soundOn, "right soft at the music question leaves it off");
		assertNull(GameCore.sound.player);
		GameHarness.press(GameHarness.UP);
		assertEquals(5, MenuJobsTest.menu("mode"), "without a url the rows wrap from Start to Exit");
		GameHarness.press(GameHarness.FIRE);
		// Mode 2012 is the exit confirmation that Exit's fire opens.
		assertEquals(2012, MenuJobsTest.menu("mode"), "Nhan ok, thoat game");
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(5, MenuJobsTest.menu("mode"), "Ve goes back to the Exit row");
		GameHarness.press(GameHarness.FIRE);
		// A second fire on the confirmation, sent without a release, triggers the exit.
		GameHarness.canvas.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor(() -> MenuScreen.actionPending && MenuJobsTest.destroyed(), 20000);
	}
}
