/*
 * Runs a modal shop and inventory panel. mode -1 lists the hero's items for the "Ban" action, and
 * any other mode lists shop index mode for "Mua hang". Items are grouped into four tabs of item
 * kind codes. handleKey drives a three-state machine: 0 means the tab row has focus, 1 the 2×7
 * item grid, and 2 the quantity dialog. paint draws whichever state is current. Confirming in the
 * dialog calls executeAction, which changes GameCore.gold and the hero's items. Back from the tab
 * state clears the font flag and pops the GameCore state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryPanel {
	public InventoryPanel(GameCore gameCore, int mode) {
		this.panelX = 0;
		this.panelY = 0;
		this.wordImage = null;
		this.propertyImage = null;
		this.scrollOffset = 0;
		this.descOffset = 0;
		this.tabs = new int[][] { { 0 }, { 1, 2, 3, 4 }, { 5 }, { 8, 9, 10 } };
		this.items = new Vector();
		this.state = 0;
		this.owner = gameCore;
		this.mode = mode;

		// Text uses the bitmap font until Back in tab state clears the flag and closes the panel.
		MainCanvas.useBitmapFont = true;
		this.wordImage = GraphicsUtil.loadImageIfMissing(this.wordImage, "/ui/word.png");
		this.propertyImage = GraphicsUtil.loadImageIfMissing(this.propertyImage, "/ui/property.png");
		// Centres the panel on screen. For example, a screen 240 pixels wide gives (240 - 176) / 2
		// = 32.
		this.panelX = (GameCore.display.screenWidth - this.panelWidth) / 2;
		this.panelY = (GameCore.display.screenHeight - this.panelHeight) / 2;

		// mode -1 lists the hero's own items for selling, otherwise the shop with that index
		if (this.mode == -1) {
			// tabIndex is still 0 from Java's default, so the panel opens on the first tab.
			this.items = this.owner.hero.itemsOfKinds(this.tabs[this.tabIndex]);
		} else {
			// availableItems is built once with every variant the shop offers in all tabs.
			// filterByType reads it, so it must be set before that call, and switching tabs only
			// filters it again.
			this.availableItems = collectItems(ItemManager.shopItemIds[this.mode], this.mode);
			this.items = this.filterByType(this.tabs[this.tabIndex]);
		}

		// selected is set only when the tab has items. Otherwise it stays null, and paint draws no
		// price or description.
		if (this.items.size() > 0) {
			this.selected = (SpawnState) this.items.elementAt(0);
			if (this.selected != null) {
				this.showDescription(this.selected, 145);
			}
		}

	}

	/**
	 * Builds the result grouped by kind, in the order of kinds, with each group keeping the order
	 * of availableItems. For kinds {1, 2} an item of kind 2 that comes first still lands after
	 * every item of kind 1, and items of other kinds are left out.
	 */
	private Vector filterByType(int[] kinds) {
		Vector result = new Vector();
		int count = this.availableItems.size();

		for (int t = 0; t < kinds.length; ++t) {
			for (int n = 0; n < count; ++n) {
				SpawnState item;
				if ((item = (SpawnState) this.availableItems.elementAt(n)).kind == kinds[t]) {
					result.addElement(item);
				}
			}
		}

		return result;
	}

	/**
	 * Keeps a variant when its hurt value appears in the shop's shopShowIds row. The break stops
	 * repeated values in that row from adding the same variant twice, and an empty row yields an
	 * empty list.
	 */
	private static Vector collectItems(int[] typeIds, int shop) {
		Vector result = new Vector(5, 5);

		for (int t = 0; t < typeIds.length; ++t) {
			int typeId = typeIds[t];

			for (int s = 0; s < ItemManager.itemTypes[typeId].items.length; ++s) {
				boolean shown = false;

				for (int k = 0; k < ItemManager.shopShowIds[shop].length; ++k) {
					if (ItemManager.shopShowIds[shop][k] == ItemManager.itemTypes[typeId].items[s].hurt) {
						shown = true;
						break;
					}
				}

				if (shown) {
					result.addElement(ItemManager.refOf(ItemManager.itemTypes[typeId].items[s]));
				}
			}
		}

		return result;
	}

	/**
	 * Wraps the text to width pixels and resets the scroll, so a newly chosen item's text starts
	 * from its beginning.
	 */
	private void showDescription(SpawnState item, int width) {
		this.description = GraphicsUtil.wrapText(ItemManager.describe(item), width);
		this.descOffset = 0;
	}

	public final void paint(Graphics g) {
		BorderPainter.drawTiledBorder(g, GameCore.panelImage, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
		GraphicsUtil.drawChoiceDialog(g, "Xac dinh", this.panelX + 5, this.panelY + 180);
		GraphicsUtil.drawChoiceDialog(g, "Back", this.panelX + this.panelWidth - 22 - 5, this.panelY + 180);
		GraphicsUtil.drawColoredLine(g, this.panelX, this.panelY + 178, this.panelX + this.panelWidth, this.panelY + 178, 1, 4013373);
		GraphicsUtil.drawColoredLine(g, this.panelX, this.panelY + this.panelHeight - 6, this.panelX + this.panelWidth, this.panelY + this.panelHeight - 6, 1, 4013373);
		// propertyImage is cut into 10 equal-width frames, and frame 7 is drawn next to the gold
		// amount.
		int frameWidth = this.propertyImage.getWidth() / 10;
		int frameHeight = this.propertyImage.getHeight();
		GraphicsUtil.drawSpriteFrame(g, this.propertyImage, this.panelX + 50, this.panelY + 185, frameWidth, frameHeight, 7);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 68, this.panelY + 185, 22, 10, 8);
		GraphicsUtil.drawCenteredDigits(g, this.owner.uiDigits, this.panelX + 120, this.panelY + 188, "" + GameCore.gold, 0, 5, 5);
		g.setColor(4013373);
		g.drawRect(this.panelX + 3, this.panelY + 4, 169, 20);
		g.setColor(16777215);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 60, this.panelY + 10, 22, 10, 21);
		if (this.mode == -1) {
			GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 95, this.panelY + 10, 22, 10, 23);
		} else {
			GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 95, this.panelY + 10, 22, 10, 22);
		}

		int[] tabIcons = new int[] { 16, 17, 13, 14 };
		g.setColor(4013373);

		for (int tab = 0; tab < 4; ++tab) {
			// The tab background is highlighted only while the tab row has focus (state 0).
			if (this.state == 0 && this.tabIndex == tab) {
				g.setColor(16711680);
				// tab << 5 is tab × 32, so each tab sits 32 pixels right of the one before; tab 2
				// starts at panelX + 68.
				g.fillRect(this.panelX + 4 + (tab << 5), this.panelY + 27, 30, 20);
			}

			GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 8 + (tab << 5), this.panelY + 31, 22, 10, tabIcons[tab]);
		}

		int gridX = this.panelX + 6;
		int gridY = this.panelY + 49;
		int slotWidth = GameCore.panelImage.getWidth();
		int slotHeight = GameCore.panelImage.getHeight();
		int itemCount = this.items.size();

		for (int row = 0; row < 2; ++row) {
			for (int col = 0; col < 7; ++col) {
				// scrollOffset is always a multiple of 7, so it scrolls the grid one whole row
				// at a time.
				int index = col + row * 7 + this.scrollOffset;
				// All 14 slots are drawn even when the list is shorter. Each slot is the size of
				// panelImage, with a 1-pixel gap between slots.
				g.drawImage(GameCore.panelImage, gridX + col * (slotWidth + 1), gridY + row * (slotHeight + 1), 20);
				if (this.state == 1 && index == this.highlightIndex) {
					g.setColor(16711680);
					g.drawRect(gridX + col * (slotWidth + 1) - 1, gridY + row * (slotHeight + 1) - 1, slotWidth + 1, slotHeight + 1);
				}

				if (index < itemCount) {
					if (this.mode == -1) {
						ItemManager.drawItem((SpawnState) this.items.elementAt(index), g, gridX + col * (slotWidth + 1) + 3, gridY + row * (slotHeight + 1) + 3, true);
					} else {
						ItemManager.drawItem((SpawnState) this.items.elementAt(index), g, gridX + col * (slotWidth + 1) + 3, gridY + row * (slotHeight + 1) + 3, false);
					}
				}
			}
		}

		// Rows are counted rounding up: 15 items gives 15 / 7 + 1 = 3. With scrollOffset 7 the bar
		// shows rows 1 to 3 of 3.
		int firstRow = this.scrollOffset / 7;
		int rowCount = this.items.size() % 7 == 0 ? this.items.size() / 7 : this.items.size() / 7 + 1;
		GraphicsUtil.drawProgressBar(g, this.panelX + 168, gridY, 3, 44, firstRow, Math.min(firstRow + 2, rowCount), rowCount);
		g.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
		GraphicsUtil.drawColoredLine(g, this.panelX + 2, this.panelY + 96, this.panelX + 174, this.panelY + 96, 1, 4013373);
		GraphicsUtil.drawColoredLine(g, this.panelX + 2, this.panelY + 112, this.panelX + 174, this.panelY + 112, 1, 4013373);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 10, this.panelY + 100, 43, 10, 20);
		GraphicsUtil.drawSpriteFrame(g, this.wordImage, this.panelX + 115, this.panelY + 100, 22, 10, 19);
		g.setColor(16777215);
		// In sell mode the price shown is a tenth of the cost, matching what executeAction pays
		// per unit.
		if (this.selected != null) {
			int cost;
			if (this.mode == -1) {
				cost = ItemManager.getDefByRef(this.selected).cost / 10;
			} else {
				cost = ItemManager.getDefByRef(this.selected).cost;
			}

			GraphicsUtil.drawMarkupText(g, "" + cost, this.panelX + 142, this.panelY + 99);
		}

		int textX = this.panelX + 4;
		int textY = this.panelY + 115;
		// The description box is 166×60, and each line starts 61 pixels down, just under the box.
		// descOffset grows by one pixel every paint, so the text scrolls up through the box. It
		// restarts after (glyph height + 2) × lines + 41 pixels; with glyph height 8 and 3 lines
		// that is 10 × 3 + 41 = 71.
		g.setClip(textX, textY, 166, 60);
		g.setColor(16777215);
		if (this.description != null) {
			for (int line = 0; line < this.description.length; ++line) {
				GraphicsUtil.drawMarkupText(g, this.description[line], textX, textY + line * (BitmapFont.getGlyphHeight() + 2) - this.descOffset + 61);
			}

			++this.descOffset;
			if (this.descOffset > (BitmapFont.getGlyphHeight() + 2) * this.description.length + 41) {
				this.descOffset = 0;
			}
		}

		// The quantity dialog is centred horizontally but starts 60 pixels above the panel's
		// centre. The quantity is centred, with arrows drawn either side of it.
		if (this.state == 2) {
			int dialogX = this.panelX + this.panelWidth / 2 - 60;
			int dialogY = this.panelY + this.panelHeight / 2 - 60;
			BorderPainter.drawTiledBorder(g, GameCore.panelImage, dialogX, dialogY, 120, 80);
			g.setColor(16777215);
			if (this.mode == -1) {
				GraphicsUtil.drawMarkupText(g, "Ban", dialogX + 60 - BitmapFont.stringWidth("Ban") / 2, dialogY + 5);
			} else {
				GraphicsUtil.drawMarkupText(g, "Mua hang", dialogX + 60 - BitmapFont.stringWidth("Mua hang") / 2, dialogY + 5);
			}

			String quantityText = this.quantity + "";
			GraphicsUtil.drawMarkupText(g, quantityText, dialogX + 60 - BitmapFont.stringWidth(quantityText) / 2, dialogY + 40 - BitmapFont.glyphHeight + 4);
			GraphicsUtil.drawMarkupText(g, "\u2190", dialogX + 60 - BitmapFont.stringWidth(quantityText) / 2 - 20, dialogY + 40 - BitmapFont.glyphHeight + 4);
			GraphicsUtil.drawMarkupText(g, "\u2192", dialogX + 60 + BitmapFont.stringWidth(quantityText) / 2 + 10, dialogY + 40 - BitmapFont.glyphHeight + 4);
			GraphicsUtil.drawMarkupText(g, "Ok", dialogX + 3, dialogY + 80 - BitmapFont.glyphHeight - 3);
			GraphicsUtil.drawMarkupText(g, "Back", dialogX + 120 - 3 - BitmapFont.stringWidth("Back"), dialogY + 80 - BitmapFont.glyphHeight - 3);
		}

	}

	/**
	 * Acts on the highlighted item, with price = quantity × cost. Returns true only when gold and
	 * items have changed. handleKey reads price afterwards for its banner, so price must be set
	 * before any branch returns true.
	 */
	private boolean executeAction(String action) {
		SpawnState item;
		ItemInfo info;
		int count;
		if (this.items.size() > 0) {
			item = (SpawnState) this.items.elementAt(this.highlightIndex);
			info = ItemManager.getDefByRef(item);
			count = this.quantity;
			this.price = count * info.cost;
			if (action.equals("Ban")) {
				// Items whose type id is 3 are refused and nothing changes.
				if (ItemManager.itemTypes[item.kind].id == 3) {
					GameCore.showBanner("Vat pham nhiem vu ko the ban", this.panelWidth);
					return false;
				}

				// Selling pays a tenth of the price, rounded down by integer division: 3 × 45 =
				// 135 pays 13.
				this.price /= 10;
				GameCore.gold += this.price;
				// For type id 0, consumeItem removes the item only when quantity is 1. Other types
				// first check that the stack count in item.state covers quantity.
				if (ItemManager.itemTypes[item.kind].id == 0) {
					if (this.quantity == 1) {
						this.owner.hero.consumeItem(item);
					}
				} else {
					if (item.state < this.quantity) {
						GameCore.showBanner("Ko du so luong", this.panelWidth);
						return false;
					}

					this.owner.hero.consumeItems(item.kind, item.index, this.quantity);
				}

				// The list is rebuilt from the hero so that emptied stacks drop out. The caller
				// then fixes highlightIndex, which can now be past the end.
				this.items = this.owner.hero.itemsOfKinds(this.tabs[this.tabIndex]);
				return true;
			} else if (action.equals("Mua hang")) {
				// Buying adds this.selected, which equals the highlighted item because every grid
				// move sets both.
				if (this.price <= GameCore.gold) {
					GameCore.gold -= this.price;
					this.owner.hero.addItems(this.selected, this.quantity);
					return true;
				} else {
					GameCore.showBanner("Ko du ngan luong", this.panelWidth);
					return false;
				}
			} else {
				return false;
			}
		} else {
			GameCore.showBanner("Muc nay ko phai la hanh trang", this.panelWidth);
			return false;
		}
	}

	/**
	 * Key codes are handled in pairs or groups, each acting according to state. clearKeys runs
	 * after every call, whichever branch was taken.
	 */
	public final void handleKey() {
		switch (MainCanvas.pressedKeys) {
		case 1:
		case 512:
			switch (this.state) {
			case 0:
				break;
			case 1:
				// Moving up from the first grid row returns focus to the tab row and resets the
				// scroll.
				if (this.highlightIndex - 7 >= 0) {
					this.highlightIndex = this.highlightIndex - 7 < 0 ? 0 : this.highlightIndex - 7;
					if (this.highlightIndex - this.scrollOffset < 0) {
						// Snaps scrollOffset to the start of the highlighted row, keeping it a
						// multiple of 7.
						this.scrollOffset = this.highlightIndex / 7 * 7;
					}

					this.selected = null;
					if (this.items.size() > 0) {
						this.selected = (SpawnState) this.items.elementAt(this.highlightIndex);
					}

					if (this.selected != null) {
						this.showDescription(this.selected, 145);
					}
				} else {
					this.scrollOffset = 0;
					this.highlightIndex = 0;
					this.state = 0;
					return;
				}
				break;
			case 2:
				int maxQuantity;
				if (this.mode == -1) {
					maxQuantity = ((SpawnState) this.items.elementAt(this.highlightIndex)).state;
				} else {
					int cost = ItemManager.getDefByRef(this.selected).cost;
					maxQuantity = GameCore.gold / cost;
				}

				// The quantity wraps: going below 1 jumps to maxQuantity. In sell mode the limit
				// is the stack count; in buy mode it is what gold affords, so gold 250 and cost 60
				// give 4. Tabs 0 and 1 always stay at 1.
				this.quantity = --this.quantity < 1 ? maxQuantity : this.quantity;
				if (this.tabIndex == 0 || this.tabIndex == 1) {
					this.quantity = 1;
				}
			}
			break;
		case 2:
		case 32768:
			switch (this.state) {
			case 0:
				// The grid takes focus only when the tab has items, starting at the first item
				// with quantity reset to 1.
				if (this.items.size() > 0) {
					this.highlightIndex = 0;
					this.selected = (SpawnState) this.items.elementAt(this.highlightIndex);
					if (this.selected != null) {
						this.showDescription(this.selected, 145);
					}

					this.quantity = 1;
					this.state = 1;
				}
				break;
			case 1:
				// Moving down clamps to the last item: with 10 items, index 5 + 7 = 12 is more
				// than 9, so the index becomes 9.
				this.highlightIndex = this.highlightIndex + 7 > this.items.size() - 1 ? this.items.size() - 1 : this.highlightIndex + 7;
				if (this.highlightIndex - this.scrollOffset < 0) {
					this.scrollOffset = this.highlightIndex / 7 * 7;
				}

				// Scrolls so the highlight stays in the two visible rows. Index 20 at offset 0
				// gives ((20 - 13) / 7 + 1) × 7 = 14, showing items 14 to 27.
				if (this.highlightIndex - this.scrollOffset > 13) {
					this.scrollOffset = ((this.highlightIndex - 13) / 7 + 1) * 7;
				}

				this.selected = null;
				if (this.items.size() > 0) {
					this.selected = (SpawnState) this.items.elementAt(this.highlightIndex);
				}

				if (this.selected != null) {
					this.showDescription(this.selected, 145);
				}
				break;
			case 2:
				int maxQuantity;
				if (this.mode == -1) {
					maxQuantity = ((SpawnState) this.items.elementAt(this.highlightIndex)).state;
				} else {
					int cost = ItemManager.getDefByRef(this.selected).cost;
					maxQuantity = GameCore.gold / cost;
				}

				this.quantity = ++this.quantity > maxQuantity ? 1 : this.quantity;
				if (this.tabIndex == 0 || this.tabIndex == 1) {
					this.quantity = 1;
				}
			}
			break;
		case 4:
		case 2048:
			switch (this.state) {
			case 0:
				// Tabs wrap around both ways. highlightIndex is left unchanged here, because
				// entering the grid resets it to 0.
				this.tabIndex = --this.tabIndex < 0 ? this.tabs.length - 1 : this.tabIndex;
				if (this.mode == -1) {
					this.items = this.owner.hero.itemsOfKinds(this.tabs[this.tabIndex]);
				} else {
					this.items = this.filterByType(this.tabs[this.tabIndex]);
				}

				this.selected = null;
				if (this.items.size() > 0) {
					this.selected = (SpawnState) this.items.elementAt(0);
				}

				if (this.selected != null) {
					this.showDescription(this.selected, 145);
				}
				break;
			case 1:
				// Moving left stops at index 0 and does not wrap.
				this.highlightIndex = --this.highlightIndex < 0 ? 0 : this.highlightIndex;
				if (this.highlightIndex - this.scrollOffset < 0) {
					this.scrollOffset = this.highlightIndex / 7 * 7;
				}

				this.selected = null;
				if (this.items.size() > 0) {
					this.selected = (SpawnState) this.items.elementAt(this.highlightIndex);
				}

				if (this.selected != null) {
					this.showDescription(this.selected, 145);
				}
				break;
			case 2:
				int maxQuantity;
				if (this.mode == -1) {
					maxQuantity = ((SpawnState) this.items.elementAt(this.highlightIndex)).state;
				} else {
					int cost = ItemManager.getDefByRef(this.selected).cost;
					maxQuantity = GameCore.gold / cost;
				}

				this.quantity = --this.quantity < 1 ? maxQuantity : this.quantity;
				if (this.tabIndex == 0 || this.tabIndex == 1) {
					this.quantity = 1;
				}
			}
			break;
		case 8:
		case 8192:
			switch (this.state) {
			case 0:
				this.tabIndex = ++this.tabIndex > this.tabs.length - 1 ? 0 : this.tabIndex;
				if (this.mode == -1) {
					this.items = this.owner.hero.itemsOfKinds(this.tabs[this.tabIndex]);
				} else {
					this.items = this.filterByType(this.tabs[this.tabIndex]);
				}

				this.selected = null;
				if (this.items.size() > 0) {
					this.selected = (SpawnState) this.items.elementAt(0);
				}

				if (this.selected != null) {
					this.showDescription(this.selected, 145);
				}
				break;
			case 1:
				// Moving right stops at the last item and does not wrap.
				this.highlightIndex = ++this.highlightIndex > this.items.size() - 1 ? this.items.size() - 1 : this.highlightIndex;
				if (this.highlightIndex >= this.items.size()) {
					this.highlightIndex = this.items.size() - 1;
				}

				if (this.highlightIndex - this.scrollOffset > 13) {
					this.scrollOffset = ((this.highlightIndex - 13) / 7 + 1) * 7;
				}

				this.selected = null;
				if (this.items.size() > 0) {
					this.selected = (SpawnState) this.items.elementAt(this.highlightIndex);
				}

				if (this.selected != null) {
					this.showDescription(this.selected, 145);
				}
				break;
			case 2:
				int maxQuantity;
				if (this.mode == -1) {
					maxQuantity = ((SpawnState) this.items.elementAt(this.highlightIndex)).state;
				} else {
					int cost = ItemManager.getDefByRef(this.selected).cost;
					maxQuantity = GameCore.gold / cost;
				}

				this.quantity = ++this.quantity > maxQuantity ? 1 : this.quantity;
				if (this.tabIndex == 0 || this.tabIndex == 1) {
					this.quantity = 1;
				}
			}
			break;
		case 16:
		case 32:
		case 4096:
			switch (this.state) {
			// Confirming in the grid opens the dialog with quantity 1. Confirming in the tab row
			// does nothing.
			case 1:
				this.quantity = 1;
				this.state = 2;
				break;
			case 2:
				if (this.mode == -1) {
					if (this.executeAction("Ban")) {
						GameCore.showBanner("Mua ban thanh cong" + this.price + "Tien", this.panelWidth);
						this.state = 1;
						// When the sold stack was the last entry, highlightIndex equals the new
						// size. It steps back one, or returns focus to the tab row when the list
						// is now empty.
						if (this.highlightIndex == this.items.size()) {
							if (this.highlightIndex != 0) {
								--this.highlightIndex;
							} else {
								this.scrollOffset = 0;
								this.highlightIndex = 0;
								this.state = 0;
							}
						}

						this.selected = null;
						if (this.items.size() > 0) {
							this.selected = (SpawnState) this.items.elementAt(this.highlightIndex);
						}

						if (this.selected != null) {
							this.showDescription(this.selected, 145);
						}
					}
					break;
				}

				// When the purchase fails the dialog stays open, showing executeAction's banner.
				// On success focus returns to the grid.
				if (this.executeAction("Mua hang")) {
					GameCore.showBanner("Mua thanh cong, tieu ton" + this.price + "Tien", this.panelWidth);
					this.state = 1;
				}
			}
			break;
		case 64:
			switch (this.state) {
			// Back from the tab row drops both images and closes the panel. From the grid it
			// returns to the tab row, and from the dialog it returns to the grid.
			case 0:
				MainCanvas.useBitmapFont = false;
				this.wordImage = null;
				this.propertyImage = null;
				GameCore.popState();
				break;
			case 1:
				this.scrollOffset = 0;
				this.highlightIndex = 0;
				this.state = 0;
				break;
			case 2:
				this.state = 1;
			}
			break;
		default:
			break;
		}

		GameCore.display.clearKeys();
	}

	private GameCore owner;
	private int panelX;
	private int panelY;
	private int panelWidth = 176;
	private int panelHeight = 208;
	private Image wordImage;
	private Image propertyImage = null;
	private int scrollOffset = 0;
	private int rows = 2;
	private int columns = 7;
	/**
	 * highlightIndex is an index into the whole items list, not into the 14 visible slots.
	 */
	private int highlightIndex;
	private int tabIndex;
	/**
	 * state: 0 means the tab row has focus, 1 the grid, and 2 the quantity dialog.
	 */
	private int state;
	private int mode;
	/**
	 * items holds the list for the current tab. It comes from the hero in sell mode and from
	 * availableItems otherwise.
	 */
	private Vector items;
	private SpawnState selected;
	private int quantity;
	/**
	 * price holds the last amount executeAction computed, which is a tenth of quantity × cost
	 * after a sale.
	 */
	private int price;
	private Vector availableItems;
	private String[] description;
	private int descOffset;
	/**
	 * Each inner array is the set of item kind codes shown in one tab, and tabIcons in paint runs
	 * parallel to it.
	 */
	private int[][] tabs = new int[][] { { 0 }, { 1, 2, 3, 4 }, { 5 }, { 8, 9, 10 } };
}
