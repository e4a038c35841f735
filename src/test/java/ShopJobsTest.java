import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The merchant's shop (InventoryPanel, phase 7) and the smith's crafting (CraftScreen, phase 17) on map 1. */
class ShopJobsTest {
	static boolean started;

	/** The game on map 1, with the given gold and an empty bag; the first call starts it. */
	static GameCore game(int gold) {
		if (!started) {
			startGame();
			started = true;
		}
		GameCore.gold = gold;
		GameCore.instance.hero.inventory.removeAllElements();
		return GameCore.instance;
	}

	/** A new game with its opening played to the end: the opening event (npc 0) has removed itself. */
	static GameCore startGame() {
		GameHarness.newGame();
		GameHarness.waitFor(() -> {
			GameHarness.playScript();
			return GameCore.instance.historyList.stream()
					.noneMatch(e -> ((Vector) e).elementAt(0).toString().equals("0")
						&& ((Vector) e).elementAt(1).toString().equals("0"));
		}, 60000);
		return GameCore.instance;
	}

	/** Starts the map event a menu choice starts (selectQuestSteps), with the frame loop held. */
	static void runEvent(int beid, int phase) {
		GameHarness.canvas.hideNotify();
		GameHarness.sleep(200);
		GameCore.instance.selectQuestSteps(beid);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> {
			if (GameCore.phase == 4) {
				keys(FIRE);
			}
			return GameCore.phase == phase;
		}, 10000);
	}

	/** Presses each key for two frames of the game and lets two more pass after its release. */
	static void keys(int... codes) {
		for (int code : codes) {
			GameHarness.canvas.keyPressed(code);
			frames(2);
			GameHarness.canvas.keyReleased(code);
			frames(2);
		}
	}

	static void frames(int count) {
		int[] seen = { GameHarness.canvas.frameCounter, 0 };
		GameHarness.waitFor(() -> {
			if (GameHarness.canvas.frameCounter != seen[0]) {
				seen[0] = GameHarness.canvas.frameCounter;
				seen[1]++;
			}
			return seen[1] >= count;
		}, 5000);
	}

	static Object field(Class<?> type, Object owner, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The banners shown now, without spaces, after closing them with fire. */
	static String banners() {
		GameHarness.waitFor(() -> GameCore.inMenu, 3000);
		StringBuilder text = new StringBuilder();
		for (Object lines : (Vector) field(GameCore.class, null, "popupQueue")) {
			text.append(String.join("", (String[]) lines));
		}
		GameHarness.waitFor(() -> {
			if (GameCore.inMenu) {
				keys(FIRE);
			}
			return !GameCore.inMenu;
		}, 10000);
		return text.toString().replace(" ", "");
	}

	static int count(int kind, int index) {
		return GameCore.instance.hero.countItems(new SpawnState(kind, index));
	}

	static final int DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE,
			BACK = GameHarness.SOFT_RIGHT;

	@Test
	void theMerchantSellsForGoldAndBuysBackForATenth() {
		game(1000);
		runEvent(31, 7); // "Mua trang bi": GOTOSHOP 0
		keys(DOWN, FIRE, FIRE); // Kiem go (60), quantity 1, buy
		assertEquals("Muathanhcong,tieuton60Tien", banners());
		assertEquals(940, GameCore.gold);
		assertEquals(1, count(0, 0));
		keys(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);

		runEvent(33, 7); // "Ban do": GOTOSHOP -1
		keys(DOWN, FIRE, FIRE);
		assertEquals("Muabanthanhcong6Tien", banners());
		assertEquals(946, GameCore.gold);
		assertEquals(0, count(0, 0));
		keys(BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void tooLittleGoldBuysNothing() {
		game(50);
		runEvent(31, 7);
		keys(DOWN, FIRE, FIRE);
		assertEquals("Kodunganluong", banners());
		assertEquals(50, GameCore.gold);
		assertEquals(0, count(0, 0));
		keys(BACK, BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void questItemsAreNotSold() {
		GameCore game = game(1000);
		game.hero.addItems(new SpawnState(7, 0), 1); // Co linh, item type 3
		runEvent(33, 7);
		Object panel = field(GameCore.class, game, "effect");
		// the sell tabs list kinds 0, 1-4, 5 and 8-10, so the quest item (kind 7) is never offered
		for (int tab = 0; tab < 4; tab++) {
			Vector items = (Vector) field(InventoryPanel.class, panel, "items");
			assertTrue(items.stream().noneMatch(item -> ((SpawnState) item).kind == 7));
			keys(RIGHT);
		}
		// put in front of the panel, it is refused
		((Vector) field(InventoryPanel.class, panel, "items")).addElement(game.hero.inventory.elementAt(0));
		keys(DOWN, FIRE, FIRE);
		assertEquals("Vatphamnhiemvukotheban", banners());
		assertEquals(1000, GameCore.gold);
		assertEquals(1, count(7, 0));
		keys(BACK, BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void theSmithCraftsFromIngredientsAndGold() {
		GameCore game = game(1000);
		game.hero.addItems(new SpawnState(5, 0), 3); // Binh mau
		game.hero.addItems(new SpawnState(5, 1), 1); // Binh mana
		runEvent(34, 17); // SPEAK, then GOTOEQUIP with show 1,0
		keys(RIGHT, RIGHT, DOWN, FIRE, FIRE); // tab 2, Dai hoan dan (2 Binh mau + 1 Binh mana, 100 * 1 / 4 gold)
		assertEquals("Tonvang:25DaihoandanThanhcong", banners());
		assertEquals(975, GameCore.gold);
		assertEquals(1, count(5, 0));
		assertEquals(0, count(5, 1));
		assertEquals(1, count(5, 2));
		keys(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void craftingShortOfGoldOrOfAnIngredientTakesNothing() {
		GameCore game = game(10);
		game.hero.addItems(new SpawnState(5, 0), 2);
		game.hero.addItems(new SpawnState(5, 1), 1);
		runEvent(34, 17);
		keys(RIGHT, RIGHT, DOWN, FIRE, FIRE);
		assertEquals("Koduvang", banners());
		assertEquals(10, GameCore.gold);
		assertEquals(2, count(5, 0));
		assertEquals(1, count(5, 1));

		GameCore.gold = 1000;
		game.hero.consumeItems(5, 1, 1);
		keys(FIRE, FIRE);
		assertEquals("BinhmanaKodusoluong", banners());
		assertEquals(1000, GameCore.gold);
		assertEquals(2, count(5, 0));
		assertEquals(0, count(5, 2));
		keys(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void recipesAreLookedUpInTheProductTable() {
		game(1000);
		SpawnState[] need = GameCore.findProducts(new SpawnState(5, 2));
		assertEquals(2, need.length);
		assertEquals("5 0 2", need[0].kind + " " + need[0].index + " " + need[0].state);
		assertEquals("5 1 1", need[1].kind + " " + need[1].index + " " + need[1].state);
		assertNull(GameCore.findProducts(new SpawnState(5, 0)));
		// the smith's weapon tab: products of kind 0 whose show value is 1 or 0
		Vector made = GameCore.filterProducts(new int[] { 0 }, new int[] { 1, 0 });
		assertEquals(1, made.size());
		assertEquals(1, ((SpawnState) made.elementAt(0)).index);
	}
}
