/*
 * Runs the crafting screen: a framed panel with four category tabs, a 2×7 grid of craftable items,
 * a price line and an ingredient list. open must run first, because it centres the panel, loads
 * the images, fills items for the first tab and turns on the bitmap font. Each frame handleInput
 * moves through three modes (tabs, item grid, confirm dialog) and keeps selectedIndex,
 * scrollOffset, selectedItem and ingredients in step. paint then draws from those fields.
 * Confirming in mode 2 checks the hero's stock and GameCore.gold, then takes the ingredients and
 * gold and adds the item to the bag.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftScreen {
	private GameCore game;

	/**
	 * Top-left corner of the panel, set in open so the panelWidth × panelHeight box sits centred
	 * on the display.
	 */
	private int originX;

	private int originY;

	private static int panelWidth;

	private static int panelHeight;

	/**
	 * Products of the current tab as SpawnState elements, rebuilt by GameCore.filterProducts
	 * whenever the tab changes or an item is crafted.
	 */
	private Vector items;

	/**
	 * Index of the first item in the top-left grid slot. Every assignment yields a multiple of
	 * columns, so the grid always starts at the beginning of a row.
	 */
	private int scrollOffset;

	private Image wordImage;

	private Image propertyImage;

	/**
	 * Kept from open and passed to every filterProducts call alongside the tab's ids.
	 */
	private int[] showValues;

	/**
	 * Each inner array is one tab's list of ids passed to GameCore.filterProducts; tab order here must
	 * match the four icons drawn in paint.
	 */
	private int[][] categories;

	/**
	 * With rows 2 and columns 7, the window shows 14 items, from scrollOffset to scrollOffset +
	 * 13.
	 */
	private int rows;

	private int columns;

	/**
	 * Screen point above the selected slot, written by paint and read by drawPopup in mode 1, so
	 * it lags input by one frame.
	 */
	private int cursorX;

	private int cursorY;

	/**
	 * Item the price, ingredient list and craft act on; it stays null until a non-empty list has
	 * been selected.
	 */
	private SpawnState selectedItem;

	/**
	 * Needed items from GameCore.findIngredients. For each entry, state is the required count,
	 * compared with hero.countItems when crafting.
	 */
	private SpawnState[] ingredients;

	// 0: choosing a category tab, 1: choosing an item, 2: confirm dialog
	private int mode;

	/**
	 * Index into items of the highlighted slot; only meaningful in modes 1 and 2.
	 */
	private int selectedIndex;

	private int categoryIndex;

	public CraftScreen(GameCore game) {
		this.items = null;
		this.scrollOffset = 0;
		this.categories = new int[][] { { 0 }, { 1, 2, 3, 4 }, { 5 }, { 8, 9, 10 } };

		this.rows = 2;

		this.columns = 7;

		this.mode = 0;
		this.selectedIndex = 0;
		this.categoryIndex = 0;

		this.game = game;
	}

	/**
	 * Sets MainCanvas.useBitmapFont while open; BitmapFont switches to its own bitmap font
	 * whenever it is true, so text measurements change with this flag.
	 */
	public final void open(int[] showValues) {
		this.showValues = showValues;
		MainCanvas.useBitmapFont = true;
		this.originX = (GameCore.display.screenWidth - panelWidth) / 2;
		this.originY = (GameCore.display.screenHeight - panelHeight) / 2;
		this.items = GameCore.filterProducts(this.categories[0], this.showValues);
		this.wordImage = GraphicsUtil.loadImageIfMissing(this.wordImage, "/ui/word.png");
		this.propertyImage = GraphicsUtil.loadImageIfMissing(this.propertyImage, "/ui/property.png");
		this.selectedIndex = 0;
		// selectedItem and ingredients stay unset when the first category is empty; paint then
		// shows no price.
		if (this.items.size() > 0) {
			this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
			this.loadIngredients(this.selectedItem);
		}
	}

	public final void paint(Graphics g) {

		BorderPainter.drawTiledBorder(g, GameCore.panelImage,
			this.originX, this.originY, panelWidth, panelHeight);
		GraphicsUtil.drawChoiceDialog(g, "Xac dinh", this.originX + 5,
			this.originY + panelHeight - 28);
		GraphicsUtil.drawChoiceDialog(g, "Back",
			this.originX + panelWidth - 22 - 5,
			this.originY + panelHeight - 28);
		GraphicsUtil.drawColoredLine(g, this.originX,
			this.originY + panelHeight - 30, this.originX + panelWidth,
			this.originY + panelHeight - 30, 1, 4013373);
		GraphicsUtil.drawColoredLine(g, this.originX, this.originY + panelHeight - 6,
			this.originX + panelWidth, this.originY + panelHeight - 6, 1,
			4013373);
		// property.png holds ten equal frames side by side, so one frame is a tenth of its width.
		int propertyW = this.propertyImage.getWidth() / 10;
		int propertyH = this.propertyImage.getHeight();
		GraphicsUtil.drawSpriteFrame(g, this.propertyImage, this.originX + 50,
			this.originY + panelHeight - 23, propertyW, propertyH, 7);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.originX + 68,
			this.originY + panelHeight - 23, 22, 10, 8);
		GraphicsUtil.drawCenteredDigits(g, this.game.uiDigits,
			this.originX + 120, this.originY + panelHeight - 20, new StringBuffer().append("").append(GameCore.gold).toString(), 0, 5, 5);
		g.setColor(4013373);
		g.drawRect(this.originX + 3, this.originY + 4, 166 + 3, 16 + 4);
		g.setColor(16777215);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.originX + 75,
			this.originY + 10, 22, 10, 11);
		int[] tabIcons = new int[] { 16, 17, 13, 14 };
		g.setColor(4013373);
		g.fillRect(this.originX + 3, this.originY + 27, 170, 20);
		
		// Tab cells are 32 px apart (tab << 5): tab 2 starts its red highlight at originX + 68 and
		// its icon at originX + 72.
		for (int tab = 0; tab < 4; ++tab) {
			if (this.categoryIndex == tab) {
				g.setColor(16711680);
				g.fillRect(this.originX + 4 + (tab << 5), this.originY + 27, 30, 20);
			}

			GraphicsUtil.drawSpriteFrame(g, this.wordImage,
				this.originX + 8 + (tab << 5), this.originY + 31, 22, 10, tabIcons[tab]);
		}

		int gridX = this.originX + 6;
		int gridY = this.originY + 49;
		int slotW = GameCore.panelImage.getWidth();
		int slotH = GameCore.panelImage.getHeight();
		int itemCount = this.items.size();

		for (int row = 0; row < this.rows; ++row) {
			for (int col = 0; col < this.columns; ++col) {
				// Slot index adds scrollOffset: with scrollOffset 7, row 1 column 2 shows item 16.
				int index = row * this.columns + col + this.scrollOffset;
				g.drawImage(GameCore.panelImage,
					gridX + col * (slotW + 1),
					gridY + row * (slotH + 1), 20);
				if (this.mode != 0) {
					if (index == this.selectedIndex) {
						// Records the point above the selected slot for the item popup drawn near
						// the end of paint.
						this.cursorX = gridX + col * (slotW + 1) + slotW / 2;
						this.cursorY = gridY + row * (slotH + 1) - 1;
						g.setColor(16711680);
						g.drawRect(gridX + col * (slotW + 1) - 1, gridY + row * (slotH + 1) - 1, slotW + 1, slotH + 1);
					}
				}

				if (index < itemCount) {
					ItemManager.drawItem((SpawnState) this.items.elementAt(index), g,
						gridX + col * (slotW + 1) + 3, gridY + row * (slotH + 1) + 3, true);
				}
			}
		}

		// The bar covers visible rows out of all rows, with rowCount rounded up. For 9 items:
		// rowCount 2, firstRow 0, lastRow min(2, 2) = 2.
		int firstRow = this.scrollOffset / this.columns;
		int rowCount = this.items.size() % this.columns == 0 ? this.items.size()
				/ this.columns : this.items.size() / this.columns + 1;
		int lastRow = firstRow + this.rows;

		if (lastRow > rowCount) {
			lastRow = rowCount;
		}

		GraphicsUtil.drawProgressBar(g, this.originX + 168, gridY, 3, 44, firstRow,
			lastRow, rowCount);

		GraphicsUtil.drawColoredLine(g, this.originX + 2, this.originY + 96,
			this.originX + 2 + panelWidth - 4, this.originY + 96, 1, 4013373);
		// Clips everything drawn after this point to the panel, including the ingredient rows and
		// the dialogs.
		g.setClip(this.originX, this.originY, panelWidth, panelHeight);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.originX + 10,
			this.originY + 100, 22, 10, 18);
		g.setColor(16777215);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.originX + 115,
			this.originY + 100, 22, 10, 19);
		// Crafting cost is the definition cost times state divided by four, truncated; cost 10
		// with state 3 gives 7. The same formula is used when crafting. No price shows while
		// nothing is selected.
		int price = 0;
		if (this.selectedItem != null) {
			price = ItemManager.getDefByRef(this.selectedItem).cost
				* this.selectedItem.state / 4;
			GraphicsUtil.drawMarkupText(g, new StringBuffer().append("").append(price)
				.toString(), this.originX + 142, this.originY + 100 - 1);
		}
		int listX = this.originX + 3;
		int listY = this.originY + 111;
		if (this.ingredients != null) {
			for (int i = 0; i < this.ingredients.length; ++i) {
				g.setColor(4013373);
				// Ingredient rows are 22 px apart, each a 20 px bar with a 16 px black icon box.
				g.fillRect(listX + 2, listY + 2 + i * 22, 165 + 2, 20);
				g.setColor(0);
				g.fillRect(listX + 5, listY + 5 + i * 22, 16, 16);
				if (this.ingredients[i] != null) {
					ItemManager.drawItem(this.ingredients[i], g, listX + 5, listY + 5 + i * 22, true);
					g.setColor(16777215);
					GraphicsUtil.drawMarkupText(g, ItemManager.getDefByRef(this.ingredients[i]).intro, listX + 5 + 18, listY + 5 + i * 22);
					// The text reads owned^/required. In BitmapFont '^' is drawn with the '/'
					// glyph, and a '/' in a longer text takes no width. stringWidth therefore
					// counts the pair as one character when right-aligning against listX + 162.
					String countText = new StringBuffer().append(this.game.hero.countItems(this.ingredients[i]))
									.append("^/").append(this.ingredients[i].state)
									.toString();
					GraphicsUtil.drawMarkupText(g, countText, listX + 167 - 5
							- BitmapFont.stringWidth(countText),
						listY + 5 + i * 22);
				}
			}
		}

		// The item popup is hidden while a GameCore banner is showing.
		if (this.mode == 1 && !GameCore.bannerShown) {
			GraphicsUtil.drawPopup(g, this.cursorX, this.cursorY);
		} else if (this.mode == 2) {
			// The 120×80 dialog is centred on the panel: originX + 88 − 60 = originX + 28.
			int dialogX = this.originX + panelWidth / 2 - 60;
			int dialogY = this.originY + panelHeight / 2 - 60;
			BorderPainter.drawTiledBorder(g, GameCore.panelImage, dialogX, dialogY, 120, 80);
			g.setColor(16777215);
			GraphicsUtil.drawMarkupText(g, "Tinh luyen", dialogX + 60
				- BitmapFont.stringWidth("Tinh luyen") / 2, dialogY + 5);
			// Uses the price computed above for selectedItem, so it matches what crafting will
			// charge; it stays 0 with no selection.
			String s = new StringBuffer().append("Ton vang").append(price)
					.toString();
			GraphicsUtil.drawMarkupText(g, s,
				dialogX + 60 - BitmapFont.stringWidth(s) / 2, dialogY + 40 - BitmapFont.glyphHeight + 4);
			GraphicsUtil.drawMarkupText(g, "Ok", dialogX + 3, dialogY + 80 - BitmapFont.glyphHeight - 3);
			GraphicsUtil.drawMarkupText(g, "Back", dialogX + 120 - 3 - BitmapFont.stringWidth("Back"), dialogY + 80 - BitmapFont.glyphHeight - 3);
		}
	}

	/**
	 * A null item returns at once and leaves the previous ingredient list in place.
	 */
	private void loadIngredients(SpawnState selectedItem) {
		if (selectedItem == null) {
			return;
		}
		this.ingredients = GameCore.findIngredients(selectedItem);
	}

	/**
	 * Pressed keys are read as one value, and each case accepts two or three codes for the same
	 * action. Keys are cleared at the end so one press acts once, but the empty-category returns
	 * leave before that point.
	 */
	public final void handleInput() {
		switch (MainCanvas.pressedKeys) {
			case 1:
			case 512:
			switch (this.mode) {
				case 1:
				// From the top grid row, up goes back to tab mode. With columns 7, index 3 returns
				// to the tabs, while index 10 moves to 3 and scrolls back to 0 if row 0 was
				// hidden.
				if (this.selectedIndex - this.columns < 0) {
					this.scrollOffset = 0;
					this.selectedIndex = 0;
					this.mode = 0;
					return;
				}

				this.selectedIndex = this.selectedIndex - this.columns < 0 ? 0
						: this.selectedIndex - this.columns;
				if (this.selectedIndex - this.scrollOffset < 0) {
					this.scrollOffset = this.selectedIndex / this.columns * this.columns;
				}

				this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
				this.loadIngredients(this.selectedItem);
				if (this.selectedItem != null) {
					GraphicsUtil.showPopup(ItemManager.describe(this.selectedItem), 130, 60);
				}

				break;
			}

			break;

			case 2:
			case 32768:
			switch (this.mode) {
				// Enters item mode on the current tab with its first item selected; an empty tab
				// returns and stays in mode 0.
				case 0:
				this.items = GameCore.filterProducts(this.categories[this.categoryIndex],
						this.showValues);
				if (this.items.size() == 0) {
					return;
				}

				this.selectedIndex = 0;
				this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
				this.loadIngredients(this.selectedItem);
				if (this.selectedItem != null) {
					GraphicsUtil.showPopup(ItemManager.describe(this.selectedItem), 130, 60);
				}

				this.mode = 1;

				break;
				case 1:
				// Down clamps to the last item: with 9 items, index 5 + 7 = 12 becomes 8.
				this.selectedIndex = this.selectedIndex + this.columns > this.items.size() - 1 ? this.items.size() - 1
						: this.selectedIndex + this.columns;
				if (this.selectedIndex - this.scrollOffset < 0) {
					this.scrollOffset = this.selectedIndex / this.columns * this.columns;
				}

				// Scrolls so the selection is in the bottom visible row. Index 15 with
				// scrollOffset 0 gives ((15 − 13) / 7 + 1) × 7 = 7, showing items 7 to 20.
				if (this.selectedIndex - this.scrollOffset > this.rows * this.columns - 1) {
					this.scrollOffset = ((this.selectedIndex - (this.rows * this.columns - 1)) / this.columns + 1) * this.columns;
				}

				this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
				this.loadIngredients(this.selectedItem);
				if (this.selectedItem != null) {
					GraphicsUtil.showPopup(ItemManager.describe(this.selectedItem), 130, 60);
				}

				break;
			}

			break;

			case 4:
			case 2048:
			switch (this.mode) {
				case 0:
				--this.categoryIndex;
				// Tabs wrap around: left from tab 0 goes to tab 3, and right from tab 3 (at 538)
				// goes to tab 0. Only items is reloaded; the selection fields keep their old
				// values.
				this.categoryIndex = this.categoryIndex < 0 ? this.categories.length - 1
						: this.categoryIndex;
				this.items = GameCore.filterProducts(this.categories[this.categoryIndex],
					this.showValues);

				break;
				case 1:
				--this.selectedIndex;
				this.selectedIndex = this.selectedIndex < 0 ? 0 : this.selectedIndex;
				if (this.selectedIndex - this.scrollOffset < 0) {
					this.scrollOffset = this.selectedIndex / this.columns * this.columns;
				}

				this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
				this.loadIngredients(this.selectedItem);
				GraphicsUtil.showPopup(ItemManager.describe(this.selectedItem), 130, 60);

				break;
			}

			break;

			case 8:
			case 8192:
			switch (this.mode) {
				case 0:
				++this.categoryIndex;
				this.categoryIndex = this.categoryIndex > this.categories.length - 1 ? 0
						: this.categoryIndex;
				this.items = GameCore.filterProducts(this.categories[this.categoryIndex],
					this.showValues);

				break;
				case 1:
				++this.selectedIndex;
				this.selectedIndex = this.selectedIndex > this.items.size() - 1 ? this.items.size() - 1
						: this.selectedIndex;
				if (this.selectedIndex >= this.items.size()) {
					this.selectedIndex = this.items.size() - 1;
				}

				if (this.selectedIndex - this.scrollOffset > this.rows * this.columns - 1) {
					this.scrollOffset = ((this.selectedIndex - (this.rows * this.columns - 1)) / this.columns + 1) * this.columns;
				}

				this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
				this.loadIngredients(this.selectedItem);
				GraphicsUtil.showPopup(ItemManager.describe(this.selectedItem), 130, 60);

				break;
			}

			break;

			case 16:
			case 32:
			case 4096:
			switch (this.mode) {
				case 0:
				this.items = GameCore.filterProducts(this.categories[this.categoryIndex],
						this.showValues);
				if (this.items.size() == 0) {
					return;
				}

				this.selectedIndex = 0;
				this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
				this.loadIngredients(this.selectedItem);
				if (this.selectedItem != null) {
					GraphicsUtil.showPopup(ItemManager.describe(this.selectedItem), 130, 60);
				}

				this.mode = 1;

				break;
				case 1:
				this.mode = 2;

				break;
				case 2:
				// Crafting needs both conditions. Every ingredient must meet its count; each short
				// one gets its own banner. Gold must also cover cost × state / 4. Only then are
				// ingredients consumed and gold spent; either way the screen returns to mode 1.
				SpawnState crafted;
				if ((crafted = this.selectedItem) == null) {
					GameCore.showBanner("Ko the tong hop", panelWidth);
				} else {
					int readyCount = 0;
					int i;
					for (i = 0; i < this.ingredients.length; ++i) {
						if (this.game.hero.countItems(this.ingredients[i]) >= this.ingredients[i].state) {
							++readyCount;
							continue;
						}

						GameCore.showBanner(new StringBuffer()
								.append(ItemManager.getDefByRef(this.ingredients[i]).intro)
								.append("Ko du so luong").toString(), panelWidth);
					}

					if (readyCount == this.ingredients.length) {
						int price = ItemManager.getDefByRef(crafted).cost * crafted.state / 4;
						if (GameCore.gold >= price) {
							i = 0;
							// readyCount equals ingredients.length here, so every ingredient is
							// consumed in its required amount.
							while (i < readyCount) {
								this.game.hero.consumeItems(this.ingredients[i].kind,
									this.ingredients[i].index,
									this.ingredients[i].state);
								++i;
							}

							GameCore.gold -= price;
							this.game.hero.addItemToBag(crafted);
							this.items = GameCore.filterProducts(this.categories[this.categoryIndex],
								this.showValues);
							GameCore.showBanner(new StringBuffer().append("Ton vang:")
								.append(price).toString(), panelWidth);
							String craftedName = ItemManager.getDefByRef(crafted).intro;
							GameCore.showBanner(new StringBuffer().append(craftedName)
								.append("Thanh cong").toString(), panelWidth);
							// Reuses the old selectedIndex against the reloaded list.
							this.selectedItem = (SpawnState) this.items.elementAt(this.selectedIndex);
						} else {
							GameCore.showBanner("Ko du vang", panelWidth);
						}
					}
				}

				this.mode = 1;

				break;
			}

			break;

			case 64:
			switch (this.mode) {
				// Back steps out one level: mode 2 goes to mode 1, mode 1 goes to the tabs with
				// the scroll reset, and mode 0 leaves the screen.
				case 0:
				// Mode 0 back closes the screen: leaves the bitmap font, drops both images for
				// collection, and hands control back to the menu.
				MainCanvas.useBitmapFont = false;
				this.wordImage = null;
				this.propertyImage = null;
				GameCore.display.clearKeys();
				System.gc();
				GameCore.popState();

				break;
				case 1:
				this.scrollOffset = 0;
				this.selectedIndex = 0;
				this.mode = 0;

				break;
				case 2:
				this.mode = 1;

				break;
			}

			break;

			default:
			break;
		}
		GameCore.display.clearKeys();
	}

	static {
		// Fixed panel size that open uses to centre the panel and paint uses to lay out its
		// regions.
		panelWidth = 176;
		panelHeight = 208;
	}
}
