import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The in-game menu (PetMenu, phase 10) as a player drives it: left soft opens it on the map, keys
 * move through its tabs, and the hero's state shows what each command did. Item, gem and set
 * numbers are those of option/itemValue.txt and option/setEquip.txt. The map tests run last, in
 * order: the pet's script runs once, and each trip to the second map comes back to the first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameMenuTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

	/** The game on the map with the menu closed and a hero reset to level 1 with nothing. */
	static GameCore start() {
		GameHarness.boot();
		if (GameCore.instance == null || GameCore.instance.hero == null) {
			GameHarness.start();
		}
		close();
		Hero2 h = GameCore.instance.hero;
		// The level is set before resetHero, so every test starts from the same level-1 hero
		// whatever an earlier test did.
		h.level = 1;
		h.resetHero();
		return GameCore.instance;
	}

	/** Opens the menu with left soft and goes down to the tab; fire enters it unless it is 0. */
	static void open(int tab) {
		// left soft opens it once the hero is free to act (a cast or an attack ends first)
		for (int i = 0; i < 30 && GameCore.phase != 10; i++) {
			GameHarness.press(GameHarness.SOFT_LEFT);
		}
		for (int i = 0; i < tab; i++) {
			GameHarness.press(DOWN);
		}
		if (tab != 0) {
			GameHarness.press(FIRE);
		}
	}

	static void close() {
		// Fire closes a message box and right soft backs out one level; after 12 presses the
		// assert shows whether the map was reached.
		for (int i = 0; i < 12 && (GameCore.phase != 1 || GameCore.bannerShown); i++) {
			GameHarness.press(GameCore.bannerShown ? FIRE : BACK);
		}
		assertEquals(1, GameCore.phase);
	}

	static int state() {
		return (Integer) GameHarness.get(GameHarness.get(GameCore.instance, "petMenu"), "state");
	}

	/** Runs the map script with this event id to its end, and returns its messages. */
	static String run(int eventId) {
		GameCore.instance.selectScript(eventId);
		return GameHarness.playScript();
	}

	/** Runs one script command as the script runner does, and returns its messages. */
	static String run(ItemData2 command) {
		// The script runner takes this command on its next frame.
		GameCore.instance.activeCommand = command;
		return GameHarness.playScript();
	}

	@Test
	void statusTabPausesTheGameAndRightSoftGoesBackToTheMap() {
		GameCore g = start();
		open(0);
		// The open menu draws with the bitmap font, and closing it switches back.
		assertTrue(MainCanvas.useBitmapFont);
		int x = g.hero.offsetX, y = g.hero.offsetY;
		// Fire enters the status tab and up goes back to the tab list (state -1), with the cursor
		// on tab 5.
		GameHarness.press(FIRE, UP);
		assertEquals(-1, state());
		assertEquals(5, GameHarness.get(GameHarness.get(g, "petMenu"), "tabIndex"));
		GameHarness.press(DOWN, DOWN, FIRE);
		assertEquals(0, state());
		GameHarness.press(BACK, BACK);
		assertEquals(1, GameCore.phase);
		assertFalse(MainCanvas.useBitmapFont);
		// The hero has not moved, because the menu pauses the map.
		assertEquals(x, g.hero.offsetX);
		assertEquals(y, g.hero.offsetY);
	}

	@Test
	void bagEquipsRefusesByLevelUsesAPotionAndSetsAQuickSlot() {
		Hero2 h = start().hero;
		h.autoPotion = false;
		// Two wooden swords (0,0), one sword of index 1 and two potions (5,0).
		h.addItems(new SpawnState(0, 0), 2);
		h.addItems(new SpawnState(0, 1), 1);
		h.addItems(new SpawnState(5, 0), 2);
		int atk = h.attack;
		open(1);
		// Down, fire, fire equips the first wooden sword, which adds 6 attack.
		GameHarness.press(DOWN, FIRE, FIRE);
		assertEquals(0, h.equipped[0].index);
		assertEquals(atk + 6, h.attack);
		// the second wooden sword is an item of its own, not the one now worn
		assertNotSame(h.equipped[0], h.itemsOfKinds(new int[] {0}).elementAt(0));
		// At level 1 the index 1 sword is refused and the wooden sword stays worn.
		GameHarness.press(RIGHT, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("Thietbikodapungdccapdo"));
		assertEquals(0, h.equipped[0].index);
		h.level = 2;
		h.recalculateStats();
		// The wooden sword's 6 is taken off, so the next check adds only the new sword's 14.
		atk = h.attack - 6;
		GameHarness.press(FIRE, FIRE);
		assertEquals(1, h.equipped[0].index);
		assertEquals(atk + 14, h.attack);
		// Swapping swords puts the wooden one back in the bag.
		assertEquals(0, ((SpawnState) h.itemsOfKinds(new int[] {0}).elementAt(0)).index);
		h.hp = 100;
		GameHarness.press(BACK, RIGHT, DOWN, FIRE, FIRE);
		// The potion heals 80: 100 + 80 = 180.
		assertEquals(180, h.hp);
		assertEquals(1, h.countItems(new SpawnState(5, 0)));
		GameHarness.press(FIRE, DOWN, FIRE, FIRE);
		assertEquals(5, h.quickSlots[0][0]);
		GameHarness.press(BACK, UP, FIRE, FIRE);
		assertNull(h.equipped[0]);
		assertEquals(atk, h.attack);
		close();
		h.hp = h.maxHp - 20;
		// 'u' uses the quick slot's last potion, after which the slot clears to -1.
		GameHarness.press('u');
		assertEquals(h.maxHp, h.hp, "never above the maximum");
		assertEquals(0, h.countItems(new SpawnState(5, 0)));
		assertEquals(-1, h.quickSlots[0][0]);
		// a quick slot left set after its potions went another way gives nothing, by key or auto use
		MapPlay.pause();
		h.quickSlots[0] = new int[] {5, 0};
		h.hp = 100;
		h.useQuickSlot(true);
		assertEquals(100, h.hp);
		h.quickSlots[0] = new int[] {5, 0};
		h.autoPotion = true;
		h.autoUseItems();
		MapPlay.resume();
		assertEquals(100, h.hp);
		assertEquals(-1, h.quickSlots[0][0]);
	}

	/** Max HP, max MP, attack, defence, dodge and crit: what equipment and set rows add to. */
	static int[] stats(Hero2 h, int... minus) {
		// minus is subtracted position by position, in the same order as this array.
		int[] s = {h.maxHp, h.maxMp, h.attack, h.defense, h.dodgeRate, h.critRate};
		for (int i = 0; i < minus.length; i++) {
			s[i] -= minus[i];
		}
		return s;
	}

	@Test
	void equipAndUnequipArithmeticWithSetBonusesAtThreeAndFivePieces() {
		Hero2 h = start().hero;
		h.level = 2;
		h.recalculateStats();
		int[] base = stats(h);
		SpawnState[] iron = new SpawnState[5];
		for (int kind = 0; kind < 5; kind++) {
			iron[kind] = new SpawnState(kind, 1);
		}
		h.equipItem(iron[0]);
		h.equipItem(iron[1]);
		// The iron sword and armour alone give 40,0,14,9,1,2, with no set row yet.
		assertArrayEquals(new int[] {40, 0, 14, 9, 1, 2}, stats(h, base));
		// the third iron piece adds its own 20 hp and 5 defence and the 3-piece row 30,10,5,5,..,2,2
		h.equipItem(iron[2]);
		// 40,0,14,9,1,2 plus the piece's 20 hp and 5 defence plus 30,10,5,5,2,2 gives
		// 90,10,19,19,3,4.
		int[] three = {90, 10, 19, 19, 3, 4};
		assertArrayEquals(three, stats(h, base));
		// A full recalculation must give the same totals as the step-by-step adds.
		h.recalculateStats();
		assertArrayEquals(three, stats(h, base));
		// four pieces keep the 3-piece row; the fifth swaps it for the 5-piece row 80,30,12,12,..,5,5
		h.equipItem(iron[3]);
		assertArrayEquals(new int[] {90, 10, 19, 22, 8, 4}, stats(h, base));
		h.equipItem(iron[4]);
		// Dropping the 3-piece row and adding the fifth piece's 0,20,3,0,0,2 and the 5-piece row
		// gives 140,50,29,29,11,9.
		int[] five = {140, 50, 29, 29, 11, 9};
		assertArrayEquals(five, stats(h, base));
		h.recalculateStats();
		assertArrayEquals(five, stats(h, base));
		h.unequipItem(iron[4]);
		// Back at four pieces, the 5-piece row goes and the 3-piece row returns.
		assertArrayEquals(new int[] {90, 10, 19, 22, 8, 4}, stats(h, base));
		for (int kind = 0; kind < 4; kind++) {
			h.unequipItem(iron[kind]);
		}
		// With every piece off, the stats equal base and all five pieces are back in the bag.
		assertArrayEquals(new int[6], stats(h, base));
		assertEquals(5, h.inventory.size());
	}

	@Test
	void gemInlaysIntoASocketAndCrystalIntoTheWeapon() {
		Hero2 h = start().hero;
		h.addItems(new SpawnState(0, 0), 1);
		SpawnState sword = (SpawnState) h.inventory.elementAt(0);
		h.addItems(new SpawnState(8, 0), 1);
		h.addItems(new SpawnState(9, 0), 1);
		int atk = h.attack;
		open(1);
		GameHarness.press(DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("/dakham*"));
		assertEquals(0, sword.flags[0]);
		assertEquals(0, h.countItems(new SpawnState(8, 0)));
		GameHarness.press(BACK, FIRE, DOWN, FIRE, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("/kham*"));
		// The crystal (kind 9) links to the sword, so link becomes 0.
		assertEquals(0, sword.link);
		GameHarness.press(BACK, FIRE, FIRE);
		assertSame(sword, h.equipped[0]);
		// The sword's 6, then 5 and 8 from what was inlaid.
		assertEquals(atk + 6 + 5 + 8, h.attack);
		assertNotNull(h.weaponData);
		h.equipItem(new SpawnState(1, 0));
		assertNotNull(h.weaponData, "armour leaves the crystal's data of the sword worn");
	}

	@Test
	void inlayRefusesAnItemWithoutSocketsAndMissingGemsOrCrystals() {
		Hero2 h = start().hero;
		h.addItems(new SpawnState(0, 0), 1);
		h.addItems(new SpawnState(2, 0), 1);
		open(1);
		GameHarness.press(DOWN, FIRE, DOWN, DOWN, FIRE);
		assertTrue(GameHarness.banners().contains("Vatljeukhamkoco"));
		GameHarness.press(UP, FIRE);
		assertTrue(GameHarness.banners().contains("Dakhamkoco"));
		GameHarness.press(BACK, RIGHT, FIRE, DOWN, FIRE);
		assertTrue(GameHarness.banners().contains("Thietbinaykhongtheduocganket"));
		// After the refusals the menu stays on state 4.
		assertEquals(4, state());
	}

	@Test
	void skillsAreLearnedUpgradedPutOnAHotkeyCastAndRespecGivesThePointsBack() {
		GameCore g = start();
		Hero2 h = g.hero;
		h.skillPoints = 10;
		open(2);
		GameHarness.press(FIRE, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("KiemkhiThanhcong"));
		GameHarness.press(FIRE, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("KiemkhiNangcapthanhcong"));
		assertEquals(2, h.skillBook[0].skillLevel);
		// 10 less 1 to learn and 2 to reach level 2.
		assertEquals(10 - 1 - 2, h.skillPoints);
		GameHarness.press(FIRE, DOWN, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("Thjetlapthanhcong"));
		assertEquals(0, h.skillSlots[0]);
		close();
		int mp = h.mp;
		GameHarness.press('r');
		// The cast costs 8 mp per skill level: 8 * 2 = 16.
		assertEquals(mp - 8 * 2, h.mp);
		assertTrue(h.skillBook[0].cooldown > 0);
		// the pet keeper's talk offers the respec (CLEANPOINT) as its first choice
		GameCore.instance.selectScript(41);
		GameHarness.waitFor(() -> {
			if (GameCore.phase == 4) {
				GameHarness.press(FIRE);
			}
			// The fire after phase 8 picks the first choice.
			return GameCore.phase == 8;
		}, 10000);
		GameHarness.press(FIRE);
		GameHarness.playScript();
		// All 10 points come back, the skill is unlearned and its hotkey is cleared.
		assertEquals(10, h.skillPoints);
		assertEquals(0, h.skillBook[0].skillLevel);
		assertEquals(-1, h.skillSlots[0]);
	}

	@Test
	void skillCostsRiseWithTheLevelUpToTheCapAndPassivesTakeNoHotkey() {
		Hero2 h = start().hero;
		h.skillPoints = 30;
		int hp = h.maxHp;
		open(2);
		for (int i = 0; i < 5; i++) {
			GameHarness.press(DOWN);
		}
		// spells from index 4 on cost (level+1)/2+1: 1, 2, 2, 3, 3 to reach level 5
		for (int level = 0; level < 5; level++) {
			GameHarness.press(FIRE, FIRE, FIRE);
			GameHarness.banners();
		}
		assertEquals(5, h.skillBook[5].skillLevel);
		// 1+2+2+3+3 = 11 spent.
		assertEquals(30 - 11, h.skillPoints);
		// the passive's fuhurt 0&20&10 puts 10 max hp per level into SkillStore
		assertEquals(hp + 50, h.maxHp);
		GameHarness.press(FIRE, FIRE);
		// A passive skill is refused a hotkey.
		assertTrue(GameHarness.banners().contains("Datgjojhan"));
		GameHarness.press(FIRE, DOWN, FIRE);
		assertTrue(GameHarness.banners().contains("Kinangthudong"));
		GameHarness.press(BACK);
		for (int i = 0; i < 5; i++) {
			GameHarness.press(UP);
		}
		// spells below index 4 cost level+1: 1+2+3 of 9, then 4 is more than the 3 left
		h.skillPoints = 9;
		for (int level = 0; level < 3; level++) {
			GameHarness.press(FIRE, FIRE, FIRE);
			GameHarness.banners();
		}
		// A fourth upgrade would cost 4 with only 3 left, so it is refused without a message.
		GameHarness.press(FIRE, FIRE, FIRE);
		assertFalse(GameCore.bannerShown);
		assertEquals(3, h.skillBook[0].skillLevel);
		assertEquals(3, h.skillPoints);
		close();
		h.resetSkillSlots();
		// The 3 left plus the 11 and 6 spent: all 20 come back.
		assertEquals(3 + 11 + 6, h.skillPoints);
		assertEquals(hp, h.maxHp, "the passive's hp goes back with its points");
	}

	@Test
	@Order(1)
	void petFromTheScriptLevelsUpLearnsASkillFollowsTheHeroAndAttacks() {
		GameCore g = start();
		Hero2 h = g.hero;
		assertTrue(run(40).contains("Mokinangthankhi:$Hove/"));
		assertEquals(6, h.equipped[5].kind);
		assertNotNull(h.pet);
		// the script ends with the rage tutorial, whose key merges hero and pet (mode 1); when the
		// rage runs out the pet comes back out of its slot as a follower (mode 0)
		h.rage = 0;
		GameHarness.waitFor(() -> GameCore.transformMode == 0 && h.pet != null, 10000);
		h.skillPoints = 2;
		open(3);
		GameHarness.press(FIRE, LEFT, FIRE);
		assertTrue(GameHarness.banners().contains("Nangcapthanhcong"));
		assertEquals(2, h.equipped[5].state);
		// The upgrade raises the pet to state 2, and its power to 8 + 20.
		assertEquals(8 + 20, h.pet.power);
		assertEquals(0, h.skillBar[1].skillLevel);
		GameHarness.press(DOWN, DOWN, FIRE, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("TaivanThanhcong"));
		assertEquals(1, h.skillBar[1].skillLevel);
		GameHarness.press(FIRE, FIRE, FIRE);
		assertTrue(GameHarness.banners().contains("Thieulinhlung"));
		// A second try is refused and the level stays 1.
		assertEquals(1, h.skillBar[1].skillLevel);
		close();
		GameHarness.walkThroughPortal(DOWN, 2);
		GameHarness.hold(DOWN, 1500);
		// The pet trails the hero, staying above him as he walks down.
		assertTrue(h.pet.offsetY > 56 && h.pet.offsetY < h.offsetY);
		// the pet picks the nearest monster and hurts it; the hero does not attack here, and is
		// kept alive while the monsters bite
		GameHarness.waitFor(() -> h.pet.target != null, 10000);
		// The assignment in the condition refills the hero's hp on every poll.
		GameHarness.waitFor(() -> (h.hp = h.maxHp) > 0
				&& g.enemies.stream().anyMatch(c -> ((Creature) c).hp < ((Creature) c).maxHp), 45000);
		// Back on map 1, where the next ordered test starts.
		GameHarness.walkThroughPortal(UP, 1);
	}

	@Test
	@Order(2)
	void questIsGivenItsKillsCountTheTabShowsItAndFinishingRewards() {
		GameCore g = start();
		assertTrue(run(10).contains("chi\u0301nh*Diet"));
		assertEquals(0, g.hero.mainTask);
		GameHarness.walkThroughPortal(DOWN, 2);
		GameHarness.hold(DOWN, 1500);
		for (Object o : g.enemies) {
			Creature c = (Creature) o;
			if (c.typeIndex == 0) {
				c.hp = 0;
			}
		}
		// Each slot holds a monster id and its kill count; slot 0 counts monster 0 up to 3.
		GameHarness.waitFor(() -> g.killCounts[0][1] == 3, 10000);
		open(4);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.banners().contains("NhotXanh3^/3"));
		close();
		GameHarness.walkThroughPortal(UP, 1);
		int gold = GameCore.gold;
		assertTrue(run(11).contains("Hoa\u0300ntha\u0300nhNhi\u00ea\u0323mvu\u0323chi\u0301nh*Diet"));
		assertEquals(gold + 300, GameCore.gold);
		assertEquals(-1, g.hero.mainTask);
		assertEquals(-1, ItemConfig.tasks[0].stage);
		// Finishing pays 300 gold and clears the quest and its stage.
		assertEquals(-1, g.killCounts[0][0], "the quest's kill count is freed");
	}

	@Test
	void questTabCountsItemsUpToTheNeedAndListsOnlyOpenSideQuests() {
		GameCore g = start();
		int done = GameCore.completedSideTasks;
		assertTrue(run(new ItemData2(1, 1)).contains("Nhiemvuphu$HaiColinh/"));
		g.hero.addItems(new SpawnState(7, 0), 5);
		open(4);
		GameHarness.press(DOWN, FIRE);
		assertTrue(GameHarness.banners().contains("3^/3"));
		// 5 of 3 showed 3^/3, capped at the need; consuming 4 leaves 1, shown as 1^/3.
		g.hero.consumeItems(7, 0, 4);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.banners().contains("1^/3"));
		close();
		run(new ItemData2(1, 20));
		assertEquals(done + 1, GameCore.completedSideTasks);
		open(4);
		GameHarness.press(DOWN, FIRE);
		// No side quest is open any more, so the list is empty.
		assertTrue(GameHarness.banners().contains("Trong"));
		close();
	}
}
