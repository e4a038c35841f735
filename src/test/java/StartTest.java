import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void newGameOpensTheStartMap() {
		GameHarness.boot();
		GameCore game = GameHarness.newGame();
		GameHarness.playScript();
		assertEquals(1, GameCore.phase);
		assertEquals(1, GameCore.currentMapId);
		assertEquals(240, GameHarness.canvas.screenWidth);
	}
}
