import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/**
 * The merchant's shop (InventoryPanel, phase 7) and the smith's crafting (CraftScreen, phase 17) on
 * map 1, and the VIP shop's pages (ShopMenu, phase 12).
 */
class ShopJobsTest {
	/**
	 * The game is started once and shared by every test in the class; each test only resets gold
	 * and the bag through game().
	 */
	static boolean started;

	/** The game on map 1, with the given gold and an empty bag; the first call starts it. */
	static GameCore game(int gold) {
		if (!started) {
			GameHarness.start();
			started = true;
		}
		GameCore.gold = gold;
		// Emptied so that count() starts from zero in every test.
		GameCore.instance.hero.inventory.removeAllElements();
		return GameCore.instance;
	}

	/** Starts the map event a menu choice starts (selectScript), with the frame loop held. */
	static void runEvent(int beid, int phase) {
		// hideNotify holds the frame loop, and the sleep lets a frame already running finish. This
		// way selectScript and the key press are not interleaved with a frame.
		GameHarness.canvas.hideNotify();
		GameHarness.sleep(200);
		GameCore.instance.selectScript(beid);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> {
			// If the event stops in phase 4 on its way, FIRE moves it on until the expected phase
			// is reached.
			if (GameCore.phase == 4) {
				GameHarness.press(FIRE);
			}
			return GameCore.phase == phase;
		}, 10000);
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
		// 1000 - 60 = 940.
		GameHarness.press(DOWN, FIRE, FIRE); // Kiem go (60), quantity 1, buy
		assertEquals("Muathanhcong,tieuton60Tien", GameHarness.banners());
		assertEquals(940, GameCore.gold);
		assertEquals(1, count(0, 0));
		GameHarness.press(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);

		runEvent(33, 7); // "Ban do": GOTOSHOP -1
		GameHarness.press(DOWN, FIRE, FIRE);
		// Selling back pays a tenth of the 60 price: 6, so 940 + 6 = 946.
		assertEquals("Muabanthanhcong6Tien", GameHarness.banners());
		assertEquals(946, GameCore.gold);
		assertEquals(0, count(0, 0));
		GameHarness.press(BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void tooLittleGoldBuysNothing() {
		game(50);
		runEvent(31, 7);
		GameHarness.press(DOWN, FIRE, FIRE);
		assertEquals("Kodunganluong", GameHarness.banners());
		assertEquals(50, GameCore.gold);
		assertEquals(0, count(0, 0));
		GameHarness.press(BACK, BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void questItemsAreNotSold() {
		GameCore game = game(1000);
		game.hero.addItems(new SpawnState(7, 0), 1); // Co linh, item type 3
		runEvent(33, 7);
		Object panel = GameHarness.get(game, "inventoryPanel");
		// the sell tabs list kinds 0, 1-4, 5 and 8-10, so the quest item (kind 7) is never offered
		for (int tab = 0; tab < 4; tab++) {
			Vector items = (Vector) GameHarness.get(panel, "items");
			assertTrue(items.stream().noneMatch(item -> ((SpawnState) item).kind == 7));
			GameHarness.press(RIGHT);
		}
		// put in front of the panel, it is refused
		((Vector) GameHarness.get(panel, "items")).addElement(game.hero.inventory.elementAt(0));
		GameHarness.press(DOWN, FIRE, FIRE);
		assertEquals("Vatphamnhiemvukotheban", GameHarness.banners());
		assertEquals(1000, GameCore.gold);
		assertEquals(1, count(7, 0));
		GameHarness.press(BACK, BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void theSmithCraftsFromIngredientsAndGold() {
		GameCore game = game(1000);
		game.hero.addItems(new SpawnState(5, 0), 3); // Binh mau
		game.hero.addItems(new SpawnState(5, 1), 1); // Binh mana
		runEvent(34, 17); // SPEAK, then GOTOEQUIP with show 1,0
		// 100 * 1 / 4 = 25 gold, so 1000 - 25 = 975, and two of the three Binh mau are used.
		GameHarness.press(RIGHT, RIGHT, DOWN, FIRE, FIRE); // tab 2, Dai hoan dan (2 Binh mau + 1 Binh mana, 100 * 1 / 4 gold)
		assertEquals("Tonvang:25DaihoandanThanhcong", GameHarness.banners());
		assertEquals(975, GameCore.gold);
		assertEquals(1, count(5, 0));
		assertEquals(0, count(5, 1));
		assertEquals(1, count(5, 2));
		GameHarness.press(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void craftingShortOfGoldOrOfAnIngredientTakesNothing() {
		GameCore game = game(10);
		game.hero.addItems(new SpawnState(5, 0), 2);
		game.hero.addItems(new SpawnState(5, 1), 1);
		runEvent(34, 17);
		GameHarness.press(RIGHT, RIGHT, DOWN, FIRE, FIRE);
		assertEquals("Koduvang", GameHarness.banners());
		assertEquals(10, GameCore.gold);
		assertEquals(2, count(5, 0));
		assertEquals(1, count(5, 1));

		GameCore.gold = 1000;
		// With the mana potion gone and gold now enough, the same recipe fails only on the missing
		// ingredient.
		game.hero.consumeItems(5, 1, 1);
		GameHarness.press(FIRE, FIRE);
		assertEquals("BinhmanaKodusoluong", GameHarness.banners());
		assertEquals(1000, GameCore.gold);
		assertEquals(2, count(5, 0));
		// Neither failure produces the crafted item or takes any gold.
		assertEquals(0, count(5, 2));
		GameHarness.press(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void aSmithWithNothingInTheFirstTabOpensAndCraftsFromAnother() {
		GameCore game = game(1000);
		game.hero.addItems(new SpawnState(8, 0), 1);
		game.hero.addItems(new SpawnState(10, 0), 2);
		// GOTOEQUIP with show 0: the first tab lists nothing, the last one Lam ngoc
		game.activeCommand = new ItemData2(new int[] { 0 }, 51);
		GameHarness.waitFor(() -> GameCore.phase == 17, 3000);
		// drawn as the canvas draws it (a failure there only shows on the console)
		((CraftScreen) GameHarness.get(game, "craftScreen")).paint(Image.createImage(240, 320).getGraphics());
		GameHarness.press(GameHarness.LEFT, DOWN, FIRE, FIRE);
		assertEquals("Tonvang:37LamngocThanhcong", GameHarness.banners());
		assertEquals(1, count(8, 1));
		GameHarness.press(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}

	@Test
	void theVipShopsEquipmentRowOpensItsSubList() {
		game(1000);
		// The right soft key on the map opens the VIP shop as phase 12.
		GameHarness.press(BACK); // on the map: the VIP shop
		assertEquals(12, GameCore.phase);
		GameHarness.press(DOWN, DOWN, DOWN, FIRE); // "Trang bi phu tro"
		assertEquals(12, GameCore.phase);
		// The row opens a second page within the same phase instead of leaving the shop.
		assertEquals(1, GameHarness.get(GameHarness.get(GameCore.instance, "shopMenu"), "page"));
		GameHarness.press(BACK, BACK);
		GameHarness.waitFor(() -> GameCore.phase == 1, 3000);
	}
}
