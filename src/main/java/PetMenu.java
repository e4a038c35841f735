/*
 * Runs the in-game status menu: a fixed 176x208 panel with a strip of six tabs. By what they draw,
 * the tabs are hero bars and stats, the bag and equipment grid, the spell list, the page for
 * equipment slot 5 and its skill bar, the task list, and system options. paint and handleKey share
 * one integer state per tab. At -1 the cursor sits on the tab strip, and higher values select
 * grids, pop-up menus, pickers and confirm dialogs. Key handling changes state and calls the
 * prepare methods to build menuItems or a cost, then the perform methods to apply the chosen
 * command to the hero. load must run before the first paint, and reset undoes it and pops the
 * menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetMenu
{
    /**
     * Source of all hero, inventory and image data the menu reads and changes; it is set once by
     * the constructor.
     */
    private GameCore game;
    /**
     * Panel origin and size are static, so any code drawing at panel coordinates sees the values
     * centred by the last load.
     */
    static int panelX = 0;
    static int panelY = 0;
    static int panelWidth = 176;
    static int panelHeight = 208;
    /**
     * Current tab, 0..5. It is only changed from state -1, and reset leaves it alone, so the menu
     * reopens on the last tab used.
     */
    private int tabIndex = 0;
    private int previousTab = tabIndex;
    /**
     * Sub-mode within the current tab. -1 means the tab strip has focus; each tab gives 0 and up
     * its own meaning, read by both paint and handleKey.
     */
    private int state = -1;
    private int previousState = state;
    /**
     * Screen position of the highlighted cell. The draw methods record it while painting, and it
     * then anchors the detail pop-up, so it is only current after a paint.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Index of the first visible bag cell. It is kept at the start of a row, so bagScroll / cols
     * is the first visible row.
     */
    private int bagScroll = 0;
    /**
     * Row of bagCategories whose item kinds the bag grid lists. The equip preview in drawBagPage
     * and the reload after unequipping only act when it is 0.
     */
    private int categoryIdx = 0;
    /**
     * Each row lists the item kinds passed to itemsOfKinds for one category button. For example,
     * category 2 gathers kinds 8, 9 and 10.
     */
    private int[][] bagCategories = new int[][] {{ 0, 1, 2, 3, 4 }, { 5 }, { 8, 9, 10 }, { 7 }};
    /**
     * Items of the current category as SpawnState entries; bagIndex and bagScroll index into it.
     */
    private Vector itemList = null;
    /**
     * The item every bag menu and socket screen acts on. describeSelection, showEquippedDetail and
     * enterTab(3) set it, so it must be refreshed before a menu is built.
     */
    private SpawnState currentItem = null;
    /**
     * Labels of the open select menu. The chosen label is also passed back as the command string
     * to the prepare and perform methods.
     */
    private String[] menuItems = null;
    private ItemInfo currentSkill = null;
    /**
     * Wrapped description lines for the spell tab. drawSpellPage iterates it without a null check,
     * so enterTab(2) must fill it before tab 2 is painted.
     */
    private String[] spellText = null;
    /**
     * Pixel offset of the scrolling description box. Tabs 2 and 3 share it, and each paint of
     * those tabs advances it by one.
     */
    private int textScroll = 0;
    /**
     * Candidates for the gem picker, normally kind 8 items. "Ki nang pet" refills it with kind 11
     * items.
     */
    private Vector gemList = null;
    private Vector crystalList = null;
    private int pickerScroll = 0;
    /**
     * Shared text list. The task tab holds task names in it, and the system tab holds save slot
     * labels or help lines.
     */
    private String[] listTexts = null;
    /**
     * Task ids parallel to listTexts on the task tab, used to open the intro of the chosen row.
     */
    private int[] taskIds = null;
    private Image propertyImage;
    private Image wordImage = null;
    private Image tabImage;
    private Image selectedTabImage;
    private Image pkuangImg;
    /**
     * Local copy of the sound flag, toggled by the system tab and written back to Config.soundOn.
     */
    private boolean soundOn = false;
    /**
     * Volume captured at load and reapplied each time sound is toggled.
     */
    private int savedVolume = 0;
    /**
     * Background strip for the bars on tab 0. It is loaded on entering that tab and dropped on
     * leaving it.
     */
    private Image barBackImage;
    /**
     * Highlighted row in the open menu. In the shortcut submenus it becomes the quick-slot or
     * skill-slot row the choice is written to.
     */
    private int menuIndex;
    private int bagIndex;
    /**
     * Visible bag grid of 2 rows by 6 columns, so one screen shows 12 cells.
     */
    private int rows = 2;
    private int cols = 6;
    /**
     * Number of equipment slots drawn on the bag tab, slots 0..4. Slot 5 is shown on tab 3
     * instead.
     */
    private int slotCount = 5;
    private int slotIndex;
    /**
     * Where the bag menu was opened: 1 for the bag grid and 2 for an equipment slot. Back
     * navigation and re-equipping after inlay depend on it.
     */
    private int menuSource;
    private SpawnState selectedCrystal;
    private int crystalIndex = 0;
    private int socketIndex = 0;
    private SpawnState selectedGem;
    private int gemIndex = 0;
    /**
     * Both pickers show 5 columns by 2 rows, 10 cells per screen.
     */
    private int pickerCols = 5;
    private int pickerRows = 2;
    /**
     * Clamped element index into these names. hasElementItem compares an item name's last
     * character with one of them.
     */
    private String[] elementNames = new String[] {"风", "地", "水", "火", "圣"};
    private String[] skillText;
    private int skillIndex = 0;
    private int skillScroll = 0;
    /**
     * Visible rows of the skill bar list on tab 3.
     */
    private int skillRows = 3;
    private Image magicIcons;
    private int spellIndex = 0;
    /**
     * Visible rows of the spell list on tab 2.
     */
    private int magicRows = 4;
    private int spellScroll = 0;
    /**
     * Selected button of a confirm dialog. It only ever takes 0 or 1, and 1 carries out the
     * action.
     */
    private int confirmChoice;
    private int taskIndex = 0;
    /**
     * Visible rows of the side-task list. taskCount never drops below it.
     */
    private int taskRows = 3;
    private int taskCount = 0;
    private int taskScroll = 0;
    /**
     * Highlighted row of the save slot list. It maps to a storage slot differently depending on
     * Config.hasSave.
     */
    private int saveSlot = 0;
    private int helpScroll;
    /**
     * Sprite frames for the five system option rows, in the same order as the optionIndex cases in
     * handleKey.
     */
    private int[] optionFrames = new int[] {26, 27, 28, 31, 32};
    private int optionIndex = 0;
    /**
     * Tab strip images are cut into this many equal horizontal bands, one per tab.
     */
    private int tabCount = 6;
    /**
     * Skill points the pending learn or upgrade will use. It is set by the prepare methods or
     * fixed at 1 for the tab 3 upgrade row.
     */
    private int cost = 0;

    /**
     * Loads no images; load does that before the menu is shown.
     */
    public PetMenu(final GameCore game)
    {
        this.game = game;
    }

    /**
     * Prepares the menu for display. It saves the audio settings for the system tab, switches
     * drawing to the bitmap font (reset switches back), centres the panel and loads the shared
     * images. It then enters the current tab so that tab's data exists before the first paint.
     */
    public final void load()
    {
        savedVolume = MusicPlayer.volume;
        soundOn = Config.soundOn;
        MainCanvas.useBitmapFont = true;
        // The fixed 176x208 panel is centred on the canvas, so panelX or panelY can be negative on
        // smaller screens.
        panelX = (GameCore.display.getWidth() - panelWidth) / 2;
        panelY = (GameCore.display.getHeight() - panelHeight) / 2;
        tabImage = GraphicsUtil.loadImageIfMissing(tabImage, "/ui/stateBack.png");
        selectedTabImage = GraphicsUtil.loadImageIfMissing(selectedTabImage, "/ui/state.png");
        wordImage = GraphicsUtil.loadImageIfMissing(wordImage, "/ui/word.png");
        propertyImage = GraphicsUtil.loadImageIfMissing(propertyImage, "/ui/property.png");
        pkuangImg = GraphicsUtil.loadImageIfMissing(pkuangImg, "/ui/pkuang.png");
        // Re-entering the kept tabIndex rebuilds its lists from the hero's current state each time
        // the menu opens.
        enterTab(tabIndex);
    }

    /**
     * Draws the pop-up list of menuItems centred on the screen. left and top subtract x and y, and
     * the drawing adds them back, so the box lands at the same screen spot for any x and y. For
     * example, screen width 240 and glyph width 12 give a box 58 wide starting at x 91. The
     * highlighted row is drawn in red and the others in white.
     */
    private void drawSelectMenu(final Graphics g, final int x, final int y)
    {
        // The width fits four glyphs plus 10 px of padding; longer labels are not measured.
        final int menuW = (BitmapFont.getGlyphWidth() << 2) + 10;
        // Each row takes one glyph height plus 4 px, plus 6 px of padding for the whole box.
        final int menuH = this.menuItems.length * (BitmapFont.getGlyphHeight() + 4) + 6;
        final int left = (GameCore.display.screenWidth - menuW) / 2 - x - 10;
        final int top = (GameCore.display.screenHeight - menuH) / 2 - y - 10;
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, left + x + 10, top + y + 10, menuW, menuH);

        for (int i = 0; i < this.menuItems.length; i++)
        {
            if (i == this.menuIndex)
            {
                g.setColor(16711680);
            }
            else
            {
                g.setColor(16777215);
            }

            GraphicsUtil.drawMarkupText(g, this.menuItems[i], left + x + 15, top + y + 15 + i * (BitmapFont.getGlyphHeight() + 4));
        }
    }

    /**
     * Paints the bag tab: hp and mp, four stats with an equip preview, the category buttons, a 2x6
     * grid of the current category with a scrollbar, the five equipment slots, and then whichever
     * overlay the state calls for. Drawing the grid and slots records cursorX and cursorY for the
     * detail pop-up drawn at the end.
     */
    private void drawBagPage(final Graphics g)
    {
        // propertyImage is a strip of 10 equal frames, so one frame is a tenth of its width.
        final int tw = this.propertyImage.getWidth() / 10;
        final int th = this.propertyImage.getHeight();
        GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 50, panelY + 185, tw, th, 7);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 68, panelY + 185, 22, 10, 8);
        // Gold is drawn as centred digits at the foot of the panel, the same footer as the status,
        // task and system tabs.
        GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 120, panelY + 188, "" + GameCore.gold, 0, 5, 5);
        // Frame numbers for the icon and label of each stat cell, in row-major order over the
        // three rows of two.
        final int[] statFrames = {0, 1, 3, 4, 5, 6};
        // Stat ids passed to getStat for the four cells of rows 1 and 2. They are the same ids
        // drawn by drawStat on tab 0.
        final int[] statIds = {5, 6, 11, 12};

        for (int n = 0; n < 3; n++)
        {
            // Cells in a row are 65 px apart for icons and labels but 68 px apart for the numbers.
            final int bX = panelX + 35;
            final int bY = panelY + 6 + n * 22;
            GraphicsUtil.fillColorRect(g, panelX + 29, bY, 144, 20, 4013373);

            for (int m = 0; m < 2; m++)
            {
                GraphicsUtil.drawSpriteFrame(g, propertyImage, bX + m * 65, bY + 4, tw, th, statFrames[n * 2 + m]);
                GraphicsUtil.drawSpriteFrame(g, wordImage, bX + 16 + m * 65, bY + 4, 22, 10, statFrames[n * 2 + m]);

                if (n == 0)
                {
                    if (m == 0)
                    {
                        GraphicsUtil.drawSmallNumber(g, game.uiDigits, bX + m * 68 + 40, bY + 8, "" + game.hero.hp, 0, false);
                    }
                    else if (m == 1)
                    {
                        GraphicsUtil.drawSmallNumber(g, game.uiDigits, bX + m * 68 + 40, bY + 8, "" + game.hero.mp, 0, false);
                    }
                }
                else
                {
                    // Rows 1-2 show four stats, so statSlot runs 0..3. Row 0 shows hp/mp.
                    final int statSlot = n * 2 + m - 2;
                    int color = 0;
                    int preview = game.hero.getStat(statIds[statSlot]);
                    final int current = preview;

                    // Preview how the stat would change if the selected bag item were equipped
                    if (this.state == 1 && this.categoryIdx == 0)
                    {
                        final int[] bonusFields = {2, 3, 6, 7};
                        ItemInfo equippedDef = null;
                        final ItemInfo candidateDef = ItemManager.getDefByRef(currentItem);

                        // Kinds 0 to 4 compare against their own slot, and every kind from 5 up
                        // compares against slot 5. For example, a kind 7 item is compared with
                        // equipped[5].
                        if (game.hero.equipped[(currentItem.kind >= 5) ? 5 : currentItem.kind] != null)
                        {
                            equippedDef = ItemManager.getDefByRef(game.hero.equipped[(currentItem.kind >= 5) ? 5 : currentItem.kind]);
                        }

                        if (candidateDef != null)
                        {
                            if (equippedDef != null)
                            {
                                // The preview equals the current stat, minus the equipped item's
                                // bonus, plus the candidate's bonus. Color 1 marks a rise and 2 a
                                // drop. statIds and bonusFields pair stats 5,6,11,12 with bonus fields
                                // 2,3,6,7.
                                preview -= equippedDef.fuHurt[bonusFields[statSlot]];
                            }

                            if (candidateDef.fuHurt != null)
                            {
                                preview += candidateDef.fuHurt[bonusFields[statSlot]];
                            }

                            if (preview > current)
                            {
                                color = 1;
                            }
                            else if (preview < current)
                            {
                                color = 2;
                            }
                        }
                    }

                    // Colour 0 is used when no preview applies or the value is unchanged.
                    GraphicsUtil.drawSmallNumber(g, game.uiDigits, bX + m * 68 + 40, bY + 8, preview + "", color, false);
                }
            }
        }

        // Restores the panel clip after the stat rows.
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 72, panelX + panelHeight, panelY + 72, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 99, panelX + panelHeight, panelY + 99, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 120, panelX + panelHeight, panelY + 120, 1, 4013373);
        GraphicsUtil.fillColorRect(g, panelX + 29, panelY + 101, 144, 18, 4013373);
        final int[] categoryFrames = {12, 13, 14, 15};

        // The category buttons are highlighted in red only once focus has left the tab strip, that
        // is, in any state other than -1.
        for (int i = 0; i < 4; i++)
        {
            if (this.state != -1 && i == this.categoryIdx)
            {
                g.setColor(16711680);
                g.fillRect(panelX + 32 + i * 35, panelY + 103, 30, 15);
            }

            GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 36 + i * 35, panelY + 104, 22, 10, categoryFrames[i]);
        }

        final int bagBoxX = panelX + 30;
        final int bagBoxY = panelY + 126;
        final int bagCellW = GameCore.panelImage.getWidth();
        final int bagCellH = GameCore.panelImage.getHeight();
        final int listSize = this.itemList.size();

        // Draws the visible rows x cols cells. Cells past the end of itemList show an empty frame.
        for (int i = 0; i < rows; i++)
        {
            for (int n = 0; n < cols; n++)
            {
                // bagScroll is always a multiple of cols, so cell maps the visible grid onto the
                // item list.
                final int cell = i * cols + n + bagScroll;
                g.drawImage(GameCore.panelImage, bagBoxX + n * (bagCellW + 1), bagBoxY + i * (bagCellH + 1), 20);

                // The highlighted cell also records the pop-up anchor at its top centre.
                if (this.state == 1 && cell == this.bagIndex)
                {
                    cursorX = bagBoxX + n * (bagCellW + 1) + bagCellW / 2;
                    cursorY = bagBoxY + i * (bagCellH + 1);
                    g.setColor(16711680);
                    g.drawRect(bagBoxX + n * (bagCellW + 1), bagBoxY + i * bagCellH, bagCellW, bagCellH);
                }

                if (cell < listSize)
                {
                    ItemManager.drawItem((SpawnState)this.itemList.elementAt(cell), g, bagBoxX + 3 + n * (bagCellW + 1), bagBoxY + 3 + i * (bagCellH + 1), true);
                }
            }
        }

        // The scrollbar works in rows. rowCount rounds up, so 14 items in 6 columns give 3 rows.
        // With bagScroll 6 the first visible row is 1 and the shown range ends at min(1 + 2, 3) =
        // 3.
        final int firstRow = this.bagScroll / this.cols;
        final int rowCount = this.itemList.size() % this.cols == 0 ? this.itemList.size() / this.cols : this.itemList.size() / this.cols + 1;
        GraphicsUtil.drawProgressBar(g, bagBoxX + (bagCellW + 1) * this.cols + 1, bagBoxY, 3, 50, firstRow, Math.min(firstRow + this.rows, rowCount), rowCount);

        // Equipment slots 0..4 sit 28 px apart above the category bar. State 2 moves the cursor
        // over them.
        for (int i = 0; i < slotCount; i++)
        {
            g.drawImage(GameCore.panelImage, panelX + 34 + i * 28, panelY + 75, 20);

            if (this.state == 2 && i == this.slotIndex)
            {
                cursorX = panelX + 34 + i * 28 + 14;
                cursorY = panelY + 75;
                g.setColor(16711680);
                g.drawRect(panelX + 34 + i * 28, panelY + 75, 22, 22);
            }

            if (game.hero.equipped[i] != null)
            {
                ItemManager.drawItem(game.hero.equipped[i], g, panelX + 37 + i * 28, panelY + 77, true);
            }
        }

        // States 3 to 5 show the item menus. State 6 shows the sockets, 7 the gem picker, 8 the
        // one-cell view of the item's crystal link, and 9 the crystal picker.
        if (this.state == 3 || this.state == 4 || this.state == 5)
        {
            this.drawSelectMenu(g, panelX, panelY);
        }
        else if (this.state == 6)
        {
            this.drawSockets(g);
        }
        else if (this.state == 7)
        {
            this.drawGemPicker(g);
        }
        else if (this.state == 8)
        {
            final int w = 100;
            final int h = 100;
            final int startX = (GameCore.display.screenWidth - w) / 2;
            final int startY = (GameCore.display.screenHeight - h) / 2;
            BorderPainter.drawTiledBorder(g, GameCore.panelImage, startX, startY, w, h);
            final int cellY = startY + 50 - 10;
            final int cellW = GameCore.panelImage.getWidth();
            final int cellH = GameCore.panelImage.getHeight();
            final int cellX = startX + 50 - 11;
            g.drawImage(GameCore.panelImage, cellX, cellY, 20);
            g.setColor(16711680);
            g.drawRect(cellX, cellY, cellW, cellH);

            // A link of -1 means no crystal; otherwise the link is drawn as a kind 9 item.
            if (this.currentItem.link != -1)
            {
                ItemManager.drawItem(new SpawnState(9, this.currentItem.link), g, cellX + 3, cellY + 4, true);
            }
        }
        else if (this.state == 9)
        {
            this.drawCrystalPicker(g);
        }
        else if (this.state != 10)
        {
            // In states 1 and 2 the pop-up follows the recorded cursor, but is skipped while a
            // banner is on screen.
            if ((this.state == 1 || this.state == 2) && !GameCore.bannerShown)
            {
                GraphicsUtil.drawPopup(g, cursorX, cursorY);
            }
        }
    }

    /**
     * Refills itemList with every hero item whose kind is in the current category row. bagIndex
     * and bagScroll are not adjusted, so callers clamp or reset them.
     */
    private void loadBagData()
    {
        this.itemList = game.hero.itemsOfKinds(this.bagCategories[this.categoryIdx]);
    }

    /**
     * Picks the item under the cursor for the given command, stores it, and shows its description
     * pop-up at 130x60. "Su dung" reads itemList at bagIndex into currentItem, which the bag menus
     * then act on. "Tinh kham" reads crystalList at crystalIndex, and "Kham nam" reads gemList at
     * gemIndex. The index must be inside its list, since Vector.elementAt throws otherwise.
     */
    private void describeSelection(final String commandString)
    {
        if (commandString.equals("Su dung"))
        {
            this.currentItem = (SpawnState)this.itemList.elementAt(this.bagIndex);
            GraphicsUtil.showPopup(ItemManager.describe(this.currentItem), 130, 60);
            return;
        }
        else if (commandString.equals("Tinh kham"))
        {
            this.selectedCrystal = (SpawnState)this.crystalList.elementAt(this.crystalIndex);

            if (this.selectedCrystal != null)
            {
                GraphicsUtil.showPopup(ItemManager.describe(this.selectedCrystal), 130, 60);
                return;
            }
        }
        else if (commandString.equals("Kham nam"))
        {
            this.selectedGem = (SpawnState)this.gemList.elementAt(this.gemIndex);

            if (this.selectedGem != null)
            {
                GraphicsUtil.showPopup(ItemManager.describe(this.selectedGem), 130, 60);
            }
        }
    }

    /**
     * Paints the crystal picker: a 135x90 box centred on the screen with a centred title, a 5x2
     * grid of crystalList from pickerScroll, and a row-based scrollbar. It ends with the pop-up at
     * the highlighted cell.
     */
    private void drawCrystalPicker(final Graphics g)
    {
        final int w = 135;
        final int h = 90;
        final int startX = (GameCore.display.screenWidth - w) / 2;
        final int startY = (GameCore.display.screenHeight - h) / 2;
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, startX, startY, w, h);
        g.setColor(16777215);
        // The title is centred on startX + 67, half the box width.
        GraphicsUtil.drawMarkupText(g, "Kham vat lieu", startX + 67 - BitmapFont.stringWidth("Kham vat lieu") / 2, startY + 8);
        GraphicsUtil.drawColoredLine(g, startX + 1, startY + 23, startX + w - 3, startY + 23, 1, 4013373);
        final int bagCellW = GameCore.panelImage.getWidth();
        final int bagCellH = GameCore.panelImage.getHeight();
        final int listSize = this.crystalList.size();

        for (int i = 0; i < pickerRows; i++)
        {
            for (int n = 0; n < pickerCols; n++)
            {
                // pickerScroll is a multiple of pickerCols, so this maps the visible grid onto the
                // list. For example, pickerScroll 5 puts item 7 in row 0, column 2.
                final int index = i * pickerCols + n + pickerScroll;
                g.drawImage(GameCore.panelImage, startX + 5 + n * (bagCellW + 2), startY + 30 + i * (bagCellH + 2), 20);

                if (index == crystalIndex)
                {
                    g.setColor(16711680);
                    cursorX = startX + 5 + n * (bagCellW + 2) + 8;
                    cursorY = startY + 30 + i * (bagCellH + 2);
                    g.drawRect(startX + 5 + n * (bagCellW + 2), startY + 30 + i * (bagCellH + 2), bagCellW, bagCellH);
                }

                if (index < listSize)
                {
                    ItemManager.drawItem((SpawnState)this.crystalList.elementAt(index), g, startX + 5 + (bagCellW + 2) * n + 3, startY + 30 + i * (bagCellH + 2) + 4, true);
                }
            }
        }

        final int firstRow = this.pickerScroll / this.pickerCols;
        // Rounds the row count up. For example, 11 crystals in 5 columns give 3 rows.
        final int rowCount = this.crystalList.size() % this.pickerCols == 0 ? this.crystalList.size() / this.pickerCols : this.crystalList.size() / this.pickerCols + 1;
        GraphicsUtil.drawProgressBar(g, startX + w - 8, startY + 30, 3, 44, firstRow, Math.min(firstRow + this.pickerRows, rowCount), rowCount);
        GraphicsUtil.drawPopup(g, cursorX, cursorY);
    }

    /**
     * Paints the socket row of currentItem. The item definition's imageId serves as its socket
     * count, and each socket shows the gem id stored in flags, rebuilt as a kind 8 item. The
     * socket at socketIndex gets a red frame.
     */
    private void drawSockets(final Graphics g)
    {
        final int w = 100;
        final int h = 100;
        final int startX = (GameCore.display.screenWidth - w) / 2;
        final int startY = (GameCore.display.screenHeight - h) / 2;
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, startX, startY, w, h);
        // The same imageId gates "Kham nam" in prepareMenu and bounds the socket cursor in
        // handleKey.
        final int socketCount = ItemManager.getDefByRef(this.currentItem).imageId;
        int rowX = 0;
        final int rowY = startY + 50 - 10;
        final int cellW = GameCore.panelImage.getWidth();
        final int cellH = GameCore.panelImage.getHeight();

        // The socket row is centred. Each extra slot shifts the start left by 12, about half of a
        // cell plus the 2px gap. A socketCount outside 1..4 starts the row at x 0.
        switch (socketCount)
        {
        case 1:
            rowX = startX + 50 - 11;
            break;

        case 2:
            rowX = startX + 50 - 23;
            break;

        case 3:
            rowX = startX + 50 - 35;
            break;

        case 4:
            rowX = startX + 50 - 47;
            break;

        default:
            break;
        }

        for (int i = 0; i < socketCount; i++)
        {
            g.drawImage(GameCore.panelImage, rowX + i * (cellW + 2), rowY, 20);

            if (this.socketIndex == i)
            {
                g.setColor(16711680);
                g.drawRect(rowX + i * (cellW + 2), rowY, cellW, cellH);
            }

            // -1 marks an empty socket.
            if (this.currentItem.flags[i] != -1)
            {
                ItemManager.drawItem(new SpawnState(8, this.currentItem.flags[i]), g, rowX + (cellW + 2) * i + 2, rowY + 3, true);
            }
        }
    }

    /**
     * Paints the gem picker over gemList. The layout, scrolling and pop-up are the same as the
     * crystal picker except for the title and a 1 px higher item offset.
     */
    private void drawGemPicker(final Graphics g)
    {
        final int w = 135;
        final int h = 90;
        final int startX = (GameCore.display.screenWidth - w) / 2;
        final int startY = (GameCore.display.screenHeight - h) / 2;
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, startX, startY, w, h);
        g.setColor(16777215);
        GraphicsUtil.drawMarkupText(g, "Vat lieu", startX + 67 - BitmapFont.stringWidth("Vat lieu") / 2, startY + 8);
        GraphicsUtil.drawColoredLine(g, startX + 1, startY + 23, startX + w - 3, startY + 23, 1, 4013373);
        final int bagCellW = GameCore.panelImage.getWidth();
        final int bagCellH = GameCore.panelImage.getHeight();
        final int listSize = this.gemList.size();

        for (int i = 0; i < pickerRows; i++)
        {
            for (int n = 0; n < pickerCols; n++)
            {
                final int index = i * pickerCols + n + pickerScroll;
                g.drawImage(GameCore.panelImage, startX + 5 + n * (bagCellW + 2), startY + 30 + i * (bagCellH + 2), 20);

                if (index == gemIndex)
                {
                    g.setColor(16711680);
                    cursorX = startX + 5 + n * (bagCellW + 2) + 8;
                    cursorY = startY + 30 + i * (bagCellH + 2);
                    g.drawRect(startX + 5 + n * (bagCellW + 2), startY + 30 + i * (bagCellH + 2), bagCellW, bagCellH);
                }

                if (index < listSize)
                {
                    ItemManager.drawItem((SpawnState)this.gemList.elementAt(index), g, startX + 5 + (bagCellW + 2) * n + 3, startY + 30 + i * (bagCellH + 2) + 3, true);
                }
            }
        }

        final int firstRow = this.pickerScroll / this.pickerCols;
        final int rowCount = this.gemList.size() % this.pickerCols == 0 ? this.gemList.size() / this.pickerCols : this.gemList.size() / this.pickerCols + 1;
        GraphicsUtil.drawProgressBar(g, startX + w - 8, startY + 30, 3, 44, firstRow, Math.min(firstRow + this.pickerRows, rowCount), rowCount);
        GraphicsUtil.drawPopup(g, cursorX, cursorY);
    }

    // Returns true if the bag holds a kind-2 item of the given element whose level is at least minLevel
    public final boolean hasElementItem(int element, final int minLevel)
    {
        // Out-of-range elements are clamped to the ends of elementNames. For example, -3 becomes 0
        // and 9 becomes 4.
        if (element < 0)
        {
            element = 0;
        }

        if (element > this.elementNames.length - 1)
        {
            element = 4;
        }

        // The search goes through the menu's own currentItem and itemList fields and leaves them
        // changed, so calling it while the bag tab is open replaces the bag's list.
        this.currentItem = game.hero.equipped[5];
        // Only items of type 2 are scanned, listed by itemsOfType rather than by bag category.
        this.itemList = game.hero.itemsOfType(2);

        for (int i = 0; i < this.itemList.size(); i++)
        {
            this.currentItem = (SpawnState)this.itemList.elementAt(i);

            // A match needs the last character of the item's name to equal the element name, and
            // the item's state to be at least minLevel.
            if (ItemManager.getDefByRef(this.currentItem).name.substring(ItemManager.getDefByRef(this.currentItem).name.length() - 1).equals(this.elementNames[element]) && this.currentItem.state >= minLevel)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes the description for skill bar row index. An empty row clears the detail and its
     * text.
     */
    private void loadSkillDetail(final int index)
    {
        if (game.hero.skillBar[index] == null)
        {
            this.currentSkill = null;
            this.skillText = null;
            this.textScroll = 0;
        }
        else
        {
            // Skill bar entries are looked up after the first Hero2.MAX_SKILL_SLOTS magic ids. For
            // example, row 2 reads magic MAX_SKILL_SLOTS + 2.
            this.currentSkill = MagicSkills.getMagic(Hero2.MAX_SKILL_SLOTS + index);
            this.skillText = GraphicsUtil.wrapText(MagicSkills.describeSkill(game.hero, this.currentSkill), 150);
            // Resetting the scroll restarts the text from below the tip box.
            this.textScroll = 0;
        }
    }

    /**
     * Paints tab 3. When equipment slot 5 holds an item, it shows the hero animation, the item's
     * state as its level, element 2 of its stats, and an upgrade row that is red in state 3. It
     * then draws the scrolled skill bar list with level pips, a scrolling description, any menu or
     * confirm overlay, and skill points at the foot.
     */
    private void drawPetPage(final Graphics g)
    {
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        BorderPainter.drawCornerBox(g, pkuangImg, panelX + 29, panelY + 4, 52, 64, 4013373);

        if (game.hero.equipped[5] != null)
        {
            // animTick / 3 % 6 steps through six animation frames, one frame every third tick.
            Animation.draw(game.imageCache.getAnimation(game.hero.animationSet, 4), g, panelX + 54, panelY + 68, 2, GameCore.animTick / 3 % 6, false);
            final int tw = this.propertyImage.getWidth() / 10;
            final int th = this.propertyImage.getHeight();
            g.setColor(4013373);
            g.drawRect(panelX + 85, panelY + 4, 85, 20);
            GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 90, panelY + 10, 22, 10, 7);
            GraphicsUtil.drawSmallNumber(g, game.uiDigits, panelX + 117, panelY + 13, "" + game.hero.equipped[5].state, 0, false);
            g.drawRect(panelX + 85, panelY + 26, 85, 20);
            GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 90, panelY + 32, 22, 10, 3);
            final int[] propArr = ItemManager.getStats(game.hero.equipped[5]);
            GraphicsUtil.drawSmallNumber(g, game.uiDigits, panelX + 117, panelY + 35, "" + propArr[2], 0, false);
            g.setColor(4013373);
            g.fillRect(panelX + 85, panelY + 48, 86, 20);

            // State 3 is the upgrade row; state 4 asks to confirm spending skill points on it.
            if (this.state == 3)
            {
                g.setColor(16711680);
                g.fillRect(panelX + 85, panelY + 48, 86, 20);
            }

            GraphicsUtil.drawSpriteFrame(g, propertyImage, panelX + 90, panelY + 52, tw, th, 9);
            GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 108, panelY + 52, 22, 10, 10);
        }
        else
        {
            g.setColor(16777215);
            GraphicsUtil.drawMarkupText(g, "Ko co", panelX + 37, panelY + 40);
        }

        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 70, panelX + 174, panelY + 70, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 140, panelX + 174, panelY + 140, 1, 4013373);
        final int bagBoxX = panelX + 29;
        final int bagBoxY = panelY + 74;

        // i counts visible rows while index runs from skillScroll, the skill bar entry shown in
        // that row.
        for (int i = 0, index = this.skillScroll; i < this.skillRows; i++, index++)
        {
            g.setColor(4013373);
            g.fillRect(bagBoxX, bagBoxY + i * 22, 138, 20);

            // The selected row is red only when focus is in the list; it is not red on the tab
            // strip or the upgrade row.
            if (this.state != -1 && this.state != 3 && this.skillIndex == i + this.skillScroll)
            {
                g.setColor(16711680);
                g.fillRect(bagBoxX, bagBoxY + i * 22, 138, 20);
            }

            g.setColor(0);
            g.fillRect(bagBoxX + 3, bagBoxY + i * 22 + 2, 16, 16);

            if (game.hero.skillBar[index] != null)
            {
                final ItemInfo magicDef = MagicSkills.getMagic(game.hero.skillBar[index].animationId);
                // The magic icon sheet is loaded the first time a filled skill row is drawn.
                this.magicIcons = GraphicsUtil.loadImageIfMissing(this.magicIcons, "/magicIcon.png");
                GraphicsUtil.drawSpriteFrame(g, this.magicIcons, bagBoxX + 3, bagBoxY + i * 22 + 2, 16, 16, magicDef.imageId);
                g.setColor(16777215);
                GraphicsUtil.drawMarkupText(g, magicDef.name, bagBoxX + 3 + 25, bagBoxY + i * 22 + 4);

                // All five pips are drawn with frame 1, then the first skillLevel pips are redrawn
                // with frame 0. For example, level 3 gives three frame-0 pips and two frame-1
                // pips.
                for (int j = 0; j < 5; j++)
                {
                    GraphicsUtil.drawSpriteFrame(g, MagicSkills.levelPipImage, bagBoxX + 80 + j * 11, bagBoxY + i * 22 + 4, 10, 10, 1);
                }

                if (game.hero.skillBar[index] != null)
                {
                    for (int j = 0; j < game.hero.skillBar[index].skillLevel; j++)
                    {
                        GraphicsUtil.drawSpriteFrame(g, MagicSkills.levelPipImage, bagBoxX + 80 + j * 11, bagBoxY + i * 22 + 4, 10, 10, 0);
                    }
                }
            }
        }

        // The scrollbar spans game.hero.skillBarSize entries with skillRows visible.
        GraphicsUtil.drawProgressBar(g, bagBoxX + 138 + 2, bagBoxY, 3, 65, this.skillScroll, Math.min(this.skillScroll + this.skillRows, game.hero.skillBarSize), game.hero.skillBarSize);
        final int tipBoxX = panelX + 29;
        final int tipBoxY = panelY + 142;
        // The 142x35 tip box is clipped so the lines, starting 35 px below its top, scroll up one
        // pixel per paint.
        g.setClip(tipBoxX, tipBoxY, 142, 35);
        g.setColor(16777215);

        if (this.skillText != null)
        {
            for (int i = 0; i < this.skillText.length; i++)
            {
                GraphicsUtil.drawMarkupText(g, this.skillText[i], tipBoxX, tipBoxY + i * (BitmapFont.getGlyphHeight() + 2) - this.textScroll + 35);
            }

            this.textScroll++;

            // The scroll wraps once every line has left the box. For example, glyph height 10 and
            // 4 lines wrap after (12 x 4) + 35 = 83, so the text repeats every 84 paints.
            if (this.textScroll > (BitmapFont.getGlyphHeight() + 2) * this.skillText.length + 35)
            {
                this.textScroll = 0;
            }
        }

        g.setClip(panelX, panelY, panelWidth, panelHeight);

        if (this.state == 1)
        {
            this.drawSelectMenu(g, panelX, panelY);
        }
        else if (this.state == 2)
        {
            // The confirm text uses menuItems[0] and the cost set by prepareSkillMenu.
            GraphicsUtil.drawConfirmDialog(g, this.menuItems[0] + "Ki nang can thiet se tieu ton" + this.cost + "Linh lung,ban co chac?", this.confirmChoice);
        }
        else if (this.state == 4)
        {
            // The upgrade row's confirm uses the cost fixed at 1 in handleKey.
            GraphicsUtil.drawConfirmDialog(g, "Nang cap phai ton" + this.cost + "Linh lung,ban co chac?", this.confirmChoice);
        }

        final int tw = this.propertyImage.getWidth() / 10;
        final int th = this.propertyImage.getHeight();
        GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 50, panelY + 185, tw, th, 8);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 68, panelY + 185, 22, 10, 9);
        // Tabs 2 and 3 show skill points in the footer instead of gold.
        GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 120, panelY + 188, "" + game.hero.skillPoints, 0, 5, 5);
    }

    /**
     * Paints tab 2. MagicSkills draws the spell list with its highlight shown whenever focus is
     * off the tab strip. The method then draws a scrollbar over magicCount entries, the scrolling
     * description of the selected spell, any menu or confirm overlay, and skill points at the
     * foot.
     */
    private void drawSpellPage(final Graphics g)
    {
        MagicSkills.drawMagicList(g, game.hero, this.spellIndex, this.spellScroll, this.magicRows, this.state != -1);
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 95, panelX + panelHeight, panelY + 95, 1, 4013373);
        GraphicsUtil.drawProgressBar(g, panelX + 169, panelY + 6, 3, 86, this.spellScroll, Math.min(this.spellScroll + this.magicRows, MagicSkills.magicCount), MagicSkills.magicCount);
        final int tipBoxX = panelX + 32;
        final int tipBoxY = panelY + 96;
        // The 140x79 tip box is clipped; the lines start 61 px down and rise one pixel per paint.
        g.setClip(tipBoxX, tipBoxY, 140, 79);
        g.setColor(16777215);

        for (int i = 0; i < this.spellText.length; i++)
        {
            GraphicsUtil.drawMarkupText(g, this.spellText[i], tipBoxX, tipBoxY + i * (BitmapFont.getGlyphHeight() + 2) - this.textScroll + 61);
        }

        this.textScroll++;

        // The scroll wraps 41 px after the full text height. For example, glyph height 10 and 5
        // lines wrap at 12 x 5 + 41 = 101.
        if (this.textScroll > (BitmapFont.getGlyphHeight() + 2) * this.spellText.length + 41)
        {
            this.textScroll = 0;
        }

        if (this.state == 1 || this.state == 3)
        {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            // The offset passed here cancels out inside drawSelectMenu, so the menu is still
            // centred on the screen.
            this.drawSelectMenu(g, panelX + panelWidth / 2, panelY + panelHeight / 2);
        }
        else if (this.state == 2)
        {
            GraphicsUtil.drawConfirmDialog(g, this.menuItems[0] + "Ki nang can thiet se tieu ton" + this.cost + "Linh lung,ban co chac?", this.confirmChoice);
        }

        final int tw = this.propertyImage.getWidth() / 10;
        final int th = this.propertyImage.getHeight();
        GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 50, panelY + 185, tw, th, 8);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 68, panelY + 185, 22, 10, 9);
        GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 120, panelY + 188, "" + game.hero.skillPoints, 0, 5, 5);
    }

    /**
     * Shows the intro of a task as a banner. Index -1 means the main task; any other index is a
     * row of taskIds. The text is read from /option/taskintro/<id>.txt without its first
     * character. One progress entry is appended per kill target and per item target, each clamped
     * to the required count. A fixed banner is shown when there is no task.
     */
    private void showTaskIntro(final int index)
    {
        int taskId = -1;

        if (index == -1)
        {
            if (game.hero.mainTask != -1)
            {
                taskId = game.hero.mainTask;
            }
        }
        else if (this.taskIds != null)
        {
            taskId = this.taskIds[index];
        }

        if (taskId != -1)
        {
            final StringBuffer path = new StringBuffer("/option/taskintro/");
            path.append(taskId);
            path.append(".txt");
            final String text = GameCore.display.readResourceText(path.toString());
            // The first character of the resource text is dropped, the same as for the help text.
            String intro = text.substring(1, text.length());

            if (ItemConfig.tasks[taskId].killTargets != null)
            {
                // Each killCounts row is matched against the task's kill targets by monster id.
                // break stops at the first matching target for that row.
                for (int i = 0; i < game.killCounts.length; i++)
                {
                    for (int n = 0; n < ItemConfig.tasks[taskId].killTargets.length; n++)
                    {
                        if (game.killCounts[i][0] == ItemConfig.tasks[taskId].killTargets[n][0])
                        {
                            final int monster = ItemConfig.tasks[taskId].killTargets[n][0];
                            final int required = ItemConfig.tasks[taskId].killTargets[n][1];
                            int killed = game.killCounts[i][1];

                            // Progress is capped at the requirement. For example, 14 kills of 10
                            // required shows 10 of 10.
                            if (killed > required)
                            {
                                killed = required;
                            }

                            intro = intro + "    " + ElementData.propertyTable[monster].name + " " + killed + "^/" + required + "&";
                            break;
                        }
                    }
                }
            }

            if (ItemConfig.tasks[taskId].itemTargets != null)
            {
                for (int i = 0; i < ItemConfig.tasks[taskId].itemTargets.length; i++)
                {
                    final int kind = ItemConfig.tasks[taskId].itemTargets[i][0];
                    final int id = ItemConfig.tasks[taskId].itemTargets[i][1];
                    final int required = ItemConfig.tasks[taskId].itemTargets[i][2];
                    // A reference of the target kind and id is built just to count matching items
                    // and read the target's name.
                    final SpawnState item = ItemManager.newRef(kind, id);
                    int owned = game.hero.countItems(item);

                    if (owned > required)
                    {
                        owned = required;
                    }

                    final ItemInfo info = ItemManager.getDefByRef(item);
                    intro = intro + info.name + owned + "^/" + required + "&";
                }
            }

            GameCore.showBanner(intro, panelWidth);
            return;
        }

        GameCore.showBanner("Ko nhan dc nhjem vu", panelWidth);
    }

    /**
     * Paints tab 4. A header, the main task name (red in state 0) and a second header are followed
     * by taskRows side-task rows from taskScroll, with the selected row red in state 1. Rows past
     * listTexts read "Trong". Then come a scrollbar over taskCount rows and gold in the footer.
     */
    private void drawTaskPage(final Graphics g)
    {
        String taskName = "Trong";
        g.setColor(4013373);
        g.drawRect(panelX + 29, panelY + 4, 142, 20);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 80, panelY + 10, 43, 10, 24);
        g.fillRect(panelX + 29, panelY + 27, 143, 20);

        if (game.hero.mainTask != -1)
        {
            taskName = ItemConfig.tasks[game.hero.mainTask].name;
        }

        if (this.state == 0)
        {
            g.setColor(16711680);
            g.fillRect(panelX + 29, panelY + 27, 143, 20);
        }

        g.setColor(16777215);
        // Names are centred on panelX + 97 by subtracting half their bitmap-font width.
        GraphicsUtil.drawMarkupText(g, taskName, panelX + 25 + 72 - BitmapFont.stringWidth(taskName) / 2, panelY + 32);
        GraphicsUtil.drawColoredLine(g, panelX + 28, panelY + 50, panelX + 174, panelY + 50, 1, 4013373);
        g.setColor(4013373);
        g.drawRect(panelX + 29, panelY + 70, 142, 20);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 80, panelY + 76, 43, 10, 25);

        for (int i = 0; i < this.taskRows; i++)
        {
            g.setColor(4013373);
            g.fillRect(panelX + 29, panelY + 93 + i * 22, 138, 20);
            final int index = i + this.taskScroll;

            if (this.state == 1 && this.taskIndex == index)
            {
                g.setColor(16711680);
                g.fillRect(panelX + 29, panelY + 93 + i * 22, 138, 20);
            }

            if (this.listTexts != null && index < this.listTexts.length)
            {
                g.setColor(16777215);
                GraphicsUtil.drawMarkupText(g, this.listTexts[index], panelX + 25 + 72 - BitmapFont.stringWidth(this.listTexts[index]) / 2, panelY + 97 + i * 22);
            }
            else
            {
                g.setColor(16777215);
                GraphicsUtil.drawMarkupText(g, "Trong", panelX + 25 + 72 - BitmapFont.stringWidth("Trong") / 2, panelY + 97 + i * 22);
            }
        }

        GraphicsUtil.drawProgressBar(g, panelX + 169, panelY + 92, 3, 66, this.taskScroll, Math.min(this.taskScroll + this.taskRows, this.taskCount), this.taskCount);
        GraphicsUtil.drawColoredLine(g, panelX + 28, panelY + 160, panelX + 174, panelY + 160, 1, 4013373);
        final int tw = this.propertyImage.getWidth() / 10;
        final int th = this.propertyImage.getHeight();
        GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 50, panelY + 185, tw, th, 7);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 68, panelY + 185, 22, 10, 8);
        GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 120, panelY + 188, "" + GameCore.gold, 0, 5, 5);
    }

    /**
     * Paints the save slot list over the system tab, one row per listTexts entry, 45 px apart,
     * with saveSlot in red.
     */
    private void drawSaveSlots(final Graphics g)
    {
        final int boxX = panelX + 35;
        int boxY = panelY + 20;
        final int boxW = panelWidth - 55;
        int boxH = panelHeight - 40;

        // With only two slot rows the box is moved 30 px down and made 60 px shorter.
        if (this.listTexts.length == 2)
        {
            boxY = panelY + 50;
            boxH = panelHeight - 100;
        }

        BorderPainter.drawTiledBorder(g, GameCore.panelImage, boxX, boxY, boxW, boxH);

        for (int i = 0; i < this.listTexts.length; i++)
        {
            g.setColor(4013373);
            g.fillRect(boxX + 5, boxY + 20 + i * 45, boxW - 10, MainCanvas.fontHeight + 2);

            if (this.saveSlot == i)
            {
                g.setColor(16711680);
                g.fillRect(boxX + 5, boxY + 20 + i * 45, boxW - 10, MainCanvas.fontHeight + 2);
            }

            g.setColor(16777215);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each label is centred 5 px right of
            // the panel middle.
            g.drawString(this.listTexts[i], panelX + panelWidth / 2 + 5, boxY + 21 + i * 45, 17);
        }
    }

    /**
     * Paints tab 5. Five option rows use optionFrames, with the selected row red in state 0. Rows
     * 1 and 2 add an on/off frame from soundOn and the hero's autoPotion. The state then adds the
     * save slots, the help text or the return-to-menu confirm.
     */
    private void drawSystemPage(final Graphics g)
    {
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        final int tw = this.propertyImage.getWidth() / 10;
        final int th = this.propertyImage.getHeight();
        GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 50, panelY + 185, tw, th, 7);
        GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 68, panelY + 185, 22, 10, 8);
        GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 120, panelY + 188, "" + GameCore.gold, 0, 5, 5);
        g.setClip(panelX, panelY, panelWidth, panelHeight);

        for (int i = 0; i < this.optionFrames.length; i++)
        {
            g.setColor(4013373);
            g.fillRect(panelX + 30, panelY + 35 + i * 22, 142, 20);

            if (this.state == 0 && this.optionIndex == i)
            {
                g.setColor(16711680);
                g.fillRect(panelX + 30, panelY + 35 + i * 22, 142, 20);
            }

            // frames for the on/off label
            final int[] onOff = {29, 30};

            // onOff index 0 is drawn when the flag is true and index 1 when it is false.
            if (i == 1)
            {
                GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 70, panelY + 38 + i * 22, 43, 10, this.optionFrames[i]);
                final int onOffIndex = this.soundOn ? 0 : 1;
                GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 70 + 48, panelY + 38 + i * 22, 43, 10, onOff[onOffIndex]);
            }
            else if (i == 2)
            {
                GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 70, panelY + 38 + i * 22, 43, 10, this.optionFrames[i]);
                final int onOffIndex = game.hero.autoPotion ? 0 : 1;
                GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 70 + 48, panelY + 38 + i * 22, 43, 10, onOff[onOffIndex]);
            }
            else
            {
                GraphicsUtil.drawSpriteFrame(g, wordImage, panelX + 80, panelY + 38 + i * 22, 43, 10, this.optionFrames[i]);
            }
        }

        GraphicsUtil.drawColoredLine(g, panelX + 28, panelY + 30, panelX + 174, panelY + 30, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX + 28, panelY + 147, panelX + 174, panelY + 147, 1, 4013373);

        switch (this.state)
        {
        case 0:
            return;

        case 1:
            this.drawSaveSlots(g);
            return;

        case 2:
        {
            final int textX = panelX + 29;
            final int textY = panelY + 4;
            g.setColor(0);
            g.fillRect(textX, textY, 143, 170);
            g.setColor(16777215);
            // The help lines scroll within a 143x170 black box. The value drawScrollList returns
            // is stored back as the new scroll for the next paint.
            this.helpScroll = GraphicsUtil.drawScrollList(g, this.listTexts, this.helpScroll, textX, textY, 143, 170, false);
            return;
        }

        case 3:
            GraphicsUtil.drawConfirmDialog(g, "Ve menu chinh", this.confirmChoice);
            break;

        default:
            break;
        }
    }

    /**
     * Paints the whole menu. It draws the panel frame, the two soft key labels and the divider
     * lines, then the tab strip, then the body of the current tab with the clip reset to the full
     * screen first. Tab 0's body is drawn inline: three bars, four stats, the level, an animated
     * portrait and gold.
     */
    public final void paint(final Graphics g)
    {
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, panelX, panelY, panelWidth, panelHeight);
        GraphicsUtil.drawChoiceDialog(g, "Xac dinh", panelX + 5, panelY + 180);
        GraphicsUtil.drawChoiceDialog(g, "Back", panelX + panelWidth - 22 - 5, panelY + 180);
        GraphicsUtil.drawColoredLine(g, panelX + 4, panelY + 2, panelX + 4, panelY + 178, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX + 27, panelY + 2, panelX + 27, panelY + 178, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX, panelY + 178, panelX + panelWidth, panelY + 178, 1, 4013373);
        GraphicsUtil.drawColoredLine(g, panelX, panelY + panelHeight - 6, panelX + panelWidth, panelY + panelHeight - 6, 1, 4013373);
        final int tabW = this.tabImage.getWidth();
        // Both tab sheets hold one band per tab, so band i is tab i.
        final int tabH = this.tabImage.getHeight() / this.tabCount;
        final int selW = this.selectedTabImage.getWidth();
        final int selH = this.selectedTabImage.getHeight() / this.tabCount;
        int shift = 0;

        for (int i = 0; i < this.tabCount; i++)
        {
            // Tab i is drawn from band i. Tabs after the selected one are pushed 13 px lower to
            // make room for the taller selected tab.
            GraphicsUtil.drawRegionIfVisible(g, this.tabImage, 0, tabH * i, tabW, tabH, 0, panelX + 5, panelY + 5 + i * tabH + shift, 20);

            if (this.tabIndex == i)
            {
                // The selected tab is drawn 2 px lower than the normal band position.
                GraphicsUtil.drawRegionIfVisible(g, this.selectedTabImage, 0, selH * this.tabIndex, selW, selH, 0, panelX + 5, panelY + 7 + this.tabIndex * tabH, 20);
                // shift is set after the selected tab is drawn, so only the tabs below it move.
                // For example, with tabIndex 2, tabs 3 to 5 shift by 13 px.
                shift = 13;
            }
        }

        GraphicsUtil.setClipRect(g, 0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);

        switch (this.tabIndex)
        {
        case 0:
        {
            final int tw = this.propertyImage.getWidth() / 10;
            final int th = this.propertyImage.getHeight();
            final int hpRowY = panelY + 6;
            GraphicsUtil.fillColorRect(g, panelX + 29, panelY + 6, 144, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, hpRowY + 4, tw, th, 0);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, hpRowY + 4, 22, 10, 0);
            final int hpBarX = panelX + 86;
            final int hpBarY = panelY + 6 + 3;
            final int hpW = game.hpLayer.getWidth();
            final int hpH = game.hpLayer.getHeight();
            // The fill width is proportional. For example, hp 30 of maxHp 120 on a 80px bar gives
            // 20px. maxHp, maxMp and maxExperience must be non-zero.
            final int hpFill = game.hero.hp * hpW / game.hero.maxHp;
            GraphicsUtil.drawSpriteFrame(g, this.barBackImage, hpBarX, hpBarY, 80, 6, 0);
            // Clipping to the fill width lets the full bar image show only its filled part.
            g.setClip(hpBarX, hpBarY, hpFill, hpH);
            g.drawImage(game.hpLayer, hpBarX, hpBarY, 20);
            GraphicsUtil.drawSmallNumber(g, game.uiDigits, hpBarX + 2, hpBarY + 8, game.hero.hp + "/" + game.hero.maxHp, 0, false);

            final int mpRowY = panelY + 6 + 22;
            GraphicsUtil.fillColorRect(g, panelX + 29, mpRowY, 144, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, mpRowY + 4, tw, th, 1);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, mpRowY + 4, 22, 10, 1);
            final int mpBarX = panelX + 86;
            final int mpBarY = panelY + 6 + 22 + 3;
            final int mpW = game.mpLayer.getWidth();
            final int mpH = game.mpLayer.getHeight();
            final int mpFill = game.hero.mp * mpW / game.hero.maxMp;
            GraphicsUtil.drawSpriteFrame(g, this.barBackImage, mpBarX, mpBarY, 80, 6, 0);
            g.setClip(mpBarX, mpBarY, mpFill, mpH);
            g.drawImage(game.mpLayer, mpBarX, mpBarY, 20);
            GraphicsUtil.drawSmallNumber(g, game.uiDigits, mpBarX + 2, mpBarY + 8, game.hero.mp + "/" + game.hero.maxMp, 0, false);

            final int expRowY = panelY + 6 + 44;
            GraphicsUtil.fillColorRect(g, panelX + 29, expRowY, 144, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, expRowY + 4, tw, th, 2);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, expRowY + 4, 22, 10, 2);
            final int expBarX = panelX + 86;
            final int expBarY = expRowY + 3;
            final int expW = game.expLayer.getWidth();
            final int expH = game.expLayer.getHeight();
            final int expFill = game.hero.experience * expW / game.hero.maxExperience;
            // The experience bar uses frame 1 of the bar background; hp and mp use frame 0.
            GraphicsUtil.drawSpriteFrame(g, this.barBackImage, expBarX, expBarY, 80, 6, 1);
            g.setClip(expBarX, expBarY, expFill, expH);
            g.drawImage(game.expLayer, expBarX, expBarY, 20);
            GraphicsUtil.drawSmallNumber(g, game.uiDigits, expBarX + 2, expBarY + 8, game.hero.experience + "/" + game.hero.maxExperience, 0, false);

            final int stat1Y = panelY + 6 + 66;
            GraphicsUtil.fillColorRect(g, panelX + 29, stat1Y, 88, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, stat1Y + 4, tw, th, 3);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, stat1Y + 4, 22, 10, 3);
            // Stat ids 5, 6, 11 and 12 match the ids the bag tab uses for its preview rows.
            game.hero.drawStat(g, game.uiDigits, 5, panelX + 88, stat1Y + 6, 0);

            final int stat2Y = panelY + 6 + 88;
            GraphicsUtil.fillColorRect(g, panelX + 29, stat2Y, 88, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, stat2Y + 4, tw, th, 4);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, stat2Y + 4, 22, 10, 4);
            game.hero.drawStat(g, game.uiDigits, 6, panelX + 88, stat2Y + 6, 0);

            final int stat3Y = panelY + 6 + 110;
            GraphicsUtil.fillColorRect(g, panelX + 29, stat3Y, 88, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, stat3Y + 4, tw, th, 5);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, stat3Y + 4, 22, 10, 5);
            game.hero.drawStat(g, game.uiDigits, 11, panelX + 88, stat3Y + 6, 0);

            final int stat4Y = panelY + 6 + 132;
            GraphicsUtil.fillColorRect(g, panelX + 29, stat4Y, 88, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 37, stat4Y + 4, tw, th, 6);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 56, stat4Y + 4, 22, 10, 6);
            game.hero.drawStat(g, game.uiDigits, 12, panelX + 88, stat4Y + 6, 0);

            final int levelY = panelY + 6 + 66;
            GraphicsUtil.drawOutlineBox(g, panelX + 119, levelY, 52, 20, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 125, levelY + 4, 22, 10, 7);
            GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 153, levelY + 7, "" + game.hero.level, 0, 5, 5);

            final int portraitY = panelY + 6 + 88;
            BorderPainter.drawCornerBox(g, this.pkuangImg, panelX + 119, portraitY, 52, 63, 4013373);
            // The portrait animation uses the hero's variant; tab 3 uses animation 4 of the same
            // set.
            Animation.draw(game.imageCache.getAnimation(game.hero.animationSet, game.hero.variant), g, panelX + 144, panelY + 145, 5, GameCore.animTick / 3 % 6, false);

            final int lineY = panelY + 6 + 154;
            // Restores the panel clip, which the bar fills narrowed, before drawing the footer.
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            GraphicsUtil.drawColoredLine(g, panelX + 27, lineY, panelX + panelHeight, panelY + 6 + 154, 1, 4013373);
            GraphicsUtil.drawSpriteFrame(g, this.propertyImage, panelX + 50, panelY + 185, tw, th, 7);
            GraphicsUtil.drawSpriteFrame(g, this.wordImage, panelX + 68, panelY + 185, 22, 10, 8);
            GraphicsUtil.drawCenteredDigits(g, game.uiDigits, panelX + 120, panelY + 188, "" + GameCore.gold, 0, 5, 5);
            return;
        }

        case 1:
            this.drawBagPage(g);
            return;

        case 2:
            this.drawSpellPage(g);
            return;

        case 3:
            this.drawPetPage(g);
            return;

        case 4:
            this.drawTaskPage(g);
            return;

        case 5:
            this.drawSystemPage(g);
            break;

        default:
            break;
        }
    }

    /**
     * Builds menuItems for a menu command. It returns true only when "Kham nam" finds sockets and
     * kind 8 items, or when "Tinh kham" finds kind 9 items. "Chon muc tjeu" chooses entries by the
     * item type id of currentItem's kind, and "Thao xuong" builds the menu for an equipped item.
     * Commands in the exclusion list change nothing and return false.
     */
    private boolean prepareMenu(final String command)
    {
        if (command.equals("Chon muc tjeu"))
        {
            this.menuItems = null;

            // Type id 0 items get "Tinh kham" only for kind 0, and "Kham nam" for kinds 0 to 4.
            if (ItemManager.itemTypes[this.currentItem.kind].id == 0)
            {
                if (this.currentItem.kind == 0)
                {
                    this.menuItems = new String[4];
                    this.menuItems[0] = "Su dung";
                    this.menuItems[1] = "Tinh kham";
                    this.menuItems[2] = "Kham nam";
                    this.menuItems[3] = "Thong tin ";
                }
                else if (this.currentItem.kind <= 4)
                {
                    this.menuItems = new String[3];
                    this.menuItems[0] = "Su dung";
                    this.menuItems[1] = "Kham nam";
                    this.menuItems[2] = "Thong tin ";
                }
                else
                {
                    this.menuItems = new String[2];
                    this.menuItems[0] = "Su dung";
                    this.menuItems[1] = "Thong tin ";
                }
            }
            else if (ItemManager.itemTypes[this.currentItem.kind].id == 2)
            {
                this.menuItems = new String[3];
                this.menuItems[0] = "Con hang";
                this.menuItems[1] = "Thong tin than khi";
                this.menuItems[2] = "Ki nang pet";
            }
            else if (ItemManager.itemTypes[this.currentItem.kind].id == 1)
            {
                this.menuItems = new String[3];
                this.menuItems[0] = "Su dung";
                this.menuItems[1] = "Phim tat";
                this.menuItems[2] = "Thong tin ";
            }
            else if (ItemManager.itemTypes[this.currentItem.kind].id == 7)
            {
                this.menuItems = new String[2];
                this.menuItems[0] = "Tren";
                this.menuItems[1] = "Thong tin ";
            }
            else
            {
                this.menuItems = new String[1];
                this.menuItems[0] = "Thong tin ";
            }
        }
        else if (!command.equals("Vat lieu hoan thien") && !command.equals("Pet tu") && !command.equals("Su dung")
                 && !command.equals("Con hang") && !command.equals("Thong tin ") && !command.equals("Thong tin than khi")
                 && !command.equals("Ki nang pet"))
        {
            if (command.equals("Kham nam"))
            {
                // imageId is the socket count, so 0 means the item cannot take gems.
                if (ItemManager.getDefByRef(this.currentItem).imageId == 0)
                {
                    GameCore.showBanner("Thiet bi nay khong the duoc gan ket", panelWidth);
                }
                else
                {
                    this.gemList = game.hero.itemsOfKinds(new int[] {8});

                    if (this.gemList.size() == 0)
                    {
                        // With no gems the list is cleared and false keeps the menu open.
                        this.gemList = null;
                        this.gemIndex = 0;
                        GameCore.showBanner("Vat ljeu kham ko co", panelWidth);
                    }
                    else
                    {
                        return true;
                    }
                }
            }
            else if (command.equals("Tinh kham"))
            {
                this.crystalList = game.hero.itemsOfKinds(new int[] {9});

                if (this.crystalList.size() == 0)
                {
                    this.crystalList = null;
                    GameCore.showBanner("Da kham ko co", panelWidth);
                    return false;
                }

                // The picker starts on the first crystal and shows its description at once.
                this.crystalIndex = 0;
                this.describeSelection("Tinh kham");
                return true;
            }
            else if (command.equals("Phim tat"))
            {
                // The quick slot choice replaces the menu with two rows. The chosen menuIndex
                // becomes the quickSlots row in performItemAction.
                this.menuItems = new String[2];
                this.menuItems[0] = "^phim sao\u952e";
                this.menuItems[1] = "^phim thang\u952e";
            }
            else if (command.equals("Thao xuong"))
            {
                // Built for an item opened from an equipment slot. The first entry removes it, and
                // the others depend on kind, as for bag items.
                if (this.currentItem.kind == 0)
                {
                    this.menuItems = new String[4];
                    this.menuItems[0] = "Thao xuong";
                    this.menuItems[1] = "Tinh kham";
                    this.menuItems[2] = "Kham nam";
                    this.menuItems[3] = "Thong tin ";
                }
                else if (this.currentItem.kind <= 4)
                {
                    this.menuItems = new String[3];
                    this.menuItems[0] = "Thao xuong";
                    this.menuItems[1] = "Kham nam";
                    this.menuItems[2] = "Thong tin ";
                }
                else
                {
                    this.menuItems = new String[2];
                    this.menuItems[0] = "Thao xuong";
                    this.menuItems[1] = "Thong tin ";
                }
            }
        }

        return false;
    }

    /**
     * Applies a menu command to currentItem and always returns false except for "Kham nam1" with
     * gems present. "Vat lieu hoan thien" and "Pet tu" sort the inventory. "Su dung" on items
     * whose type id is not 1, and "Con hang", equip the item. The two info labels show a
     * description banner, and every other command reaches the specific branches inside. Lists that
     * the action changes are reloaded before returning.
     */
    private boolean performItemAction(final String command)
    {
        if (!command.equals("Chon muc tjeu"))
        {
            if (!command.equals("Vat lieu hoan thien") && !command.equals("Pet tu"))
            {
                // The inner branches are reached by any command other than "Su dung" and "Con
                // hang", and by "Su dung" on type id 1 items, which goes to applyItemStats.
                if ((!command.equals("Su dung") || ItemManager.itemTypes[this.currentItem.kind].id == 1) && !command.equals("Con hang"))
                {
                    if (!command.equals("Thong tin ") && !command.equals("Thong tin than khi"))
                    {
                        if (command.equals("Ki nang pet"))
                        {
                            // "Ki nang pet" loads kind 11 items into gemList and restarts the
                            // picker scroll.
                            this.gemList = game.hero.itemsOfKinds(new int[] {11});
                            this.pickerScroll = 0;
                        }
                        else
                        {
                            if (command.equals("Kham nam1"))
                            {
                                // "Kham nam1" only checks that gems remain; the caller then opens
                                // the picker.
                                if (this.gemList.size() == 0)
                                {
                                    GameCore.showBanner("Ko co vat lieu", panelWidth);
                                    return false;
                                }

                                return true;
                            }

                            if (command.equals("Kham nam2"))
                            {
                                final SpawnState gem = (SpawnState)this.gemList.elementAt(this.gemIndex);

                                // A gem is always consumed, even if socketIndex is out of range and
                                // nothing is stored.
                                if (this.socketIndex < ItemManager.getDefByRef(this.currentItem).imageId)
                                {
                                    // The gem's id is stored in the socket. drawSockets later
                                    // rebuilds it as a kind 8 item from this value.
                                    this.currentItem.flags[this.socketIndex] = gem.index;
                                }

                                // After the gem is removed the list is rebuilt and gemIndex pulled
                                // back to the new last entry. For example, using the last of 3
                                // gems at index 2 leaves index 1, and an empty list gives -1.
                                game.hero.consumeItem(gem);
                                this.gemList = game.hero.itemsOfKinds(new int[] {8});

                                if (this.gemIndex > this.gemList.size() - 1)
                                {
                                    this.gemIndex = this.gemList.size() - 1;
                                }

                                // The hero's count of gems inlaid rises by one per inlay.
                                game.hero.gemsInlaid++;
                                GameCore.showBanner("#" + ItemManager.getDefByRef(this.currentItem).name + "/da kham*" + ItemManager.getDefByRef(gem).name + "/thanh cong", panelWidth);
                            }
                            else if (command.equals("Tinh kham"))
                            {
                                final SpawnState crystal = (SpawnState)this.crystalList.elementAt(this.crystalIndex);
                                // The crystal's id becomes the item's link. The state 8 view shows
                                // it, and re-equipping from a slot turns it into weaponData.
                                this.currentItem.link = crystal.index;
                                game.hero.consumeItem(crystal);
                                this.crystalList = game.hero.itemsOfKinds(new int[] {9});

                                if (this.crystalIndex > this.crystalList.size() - 1)
                                {
                                    this.crystalIndex = this.crystalList.size() - 1;
                                }

                                GameCore.showBanner("#" + ItemManager.getDefByRef(this.currentItem).name + "/kham*" + ItemManager.getDefByRef(crystal).name + "/thanh cong", panelWidth);
                            }
                            else if (command.equals("Phim tat"))
                            {
                                // Quick slot row menuIndex records the item's kind and index.
                                game.hero.quickSlots[this.menuIndex][0] = this.currentItem.kind;
                                game.hero.quickSlots[this.menuIndex][1] = this.currentItem.index;
                            }
                            else if (command.equals("Su dung"))
                            {
                                // The list is reloaded because applying the item can change or
                                // remove bag entries.
                                game.hero.applyItemStats(this.currentItem);
                                this.itemList = game.hero.itemsOfKinds(this.bagCategories[this.categoryIdx]);
                            }
                            else if (command.equals("Thao xuong"))
                            {
                                game.hero.unequipItem(this.currentItem);

                                // Only category 0 lists kinds 0 to 4, where the removed item
                                // reappears, so the list is reloaded only for that category.
                                if (this.categoryIdx == 0)
                                {
                                    this.loadBagData();
                                }
                            }
                        }
                    }
                    else
                    {
                        GameCore.showBanner(ItemManager.describe(this.currentItem), panelWidth);
                    }
                }
                else
                {
                    // Reached for "Su dung" on equipment and for "Con hang": both equip the
                    // item, then the bag reloads and the detail follows the cursor.
                    game.hero.equipItem(this.currentItem);
                    // After equipping, the list is reloaded and the item now under the cursor is
                    // described if bagIndex is still in range.
                    this.loadBagData();

                    if (this.bagIndex < this.itemList.size())
                    {
                        this.currentItem = (SpawnState)this.itemList.elementAt(this.bagIndex);

                        if (this.currentItem != null)
                        {
                            GraphicsUtil.showPopup(ItemManager.describe(this.currentItem), 130, 60);
                        }
                    }
                }
            }
            else
            {
                // Sorting reorders the hero's items, so the visible list is rebuilt.
                game.hero.sortInventory();
                this.loadBagData();
            }
        }

        return false;
    }

    /**
     * Prepares a tab 3 skill bar command. "Nang cap chj tjet" builds a two-entry menu whose first
     * entry is "Hoc" at level 0 and "Nang cap" otherwise. "Hoc" and "Nang cap" set cost from the
     * row's level: rows 2 and up cost level + 1, and rows 0 and 1 cost (level + 1) / 2 + 1. For
     * example, level 3 costs 4 in row 4 and 3 in row 1.
     */
    private void prepareSkillMenu(final String commandString)
    {
        if (commandString.equals("Nang cap chj tjet"))
        {
            if (game.hero.skillBar[this.skillIndex] != null)
            {
                this.menuItems = new String[2];

                if (game.hero.skillBar[this.skillIndex].skillLevel == 0)
                {
                    this.menuItems[0] = "Hoc";
                }
                else
                {
                    this.menuItems[0] = "Nang cap";
                }

                this.menuItems[1] = "Thong tin";
            }
        }
        else if (commandString.equals("Hoc"))
        {
            if (game.hero.skillBar[this.skillIndex] != null && game.hero.skillBar[this.skillIndex].skillLevel == 0)
            {
                if (this.skillIndex >= 2)
                {
                    this.cost = game.hero.skillBar[this.skillIndex].skillLevel + 1;
                }
                else
                {
                    this.cost = (game.hero.skillBar[this.skillIndex].skillLevel + 1) / 2 + 1;
                }
            }
        }
        else if (commandString.equals("Nang cap"))
        {
            if (game.hero.skillBar[this.skillIndex] != null)
            {
                if (this.skillIndex >= 2)
                {
                    this.cost = game.hero.skillBar[this.skillIndex].skillLevel + 1;
                }
                else
                {
                    this.cost = (game.hero.skillBar[this.skillIndex].skillLevel + 1) / 2 + 1;
                }
            }
        }
        else if (commandString.equals("Thong tin"))
        {}
    }

    /**
     * Carries out a tab 3 skill command for row skillIndex. The caller has already checked and
     * taken the points. "Hoc" fills the slot, "Nang cap" raises the level, and both then reload
     * the detail. "Thong tin" shows the description banner. currentSkill must belong to the same
     * row, as set by loadSkillDetail.
     */
    private void performSkillAction(final String actionItem)
    {
        if (actionItem.equals("Nang cap chj tjet"))
        {}
        else if (actionItem.equals("Hoc"))
        {
            game.hero.setSkillSlot(this.skillIndex);
            final StringBuffer message = new StringBuffer("《");
            message.append(this.currentSkill.name);
            message.append("Thanh cong");
            GameCore.showBanner(message.toString(), panelWidth);
            // Reloading refreshes currentSkill and the wrapped text for the new level.
            this.loadSkillDetail(this.skillIndex);
        }
        else if (actionItem.equals("Nang cap"))
        {
            if (game.hero.skillBar[this.skillIndex] != null)
            {
                game.hero.skillBar[this.skillIndex].skillLevel++;
                final StringBuffer message = new StringBuffer("《");
                message.append(this.currentSkill.name);
                message.append("Nang cap thanh cong");
                GameCore.showBanner(message.toString(), panelWidth);
                this.loadSkillDetail(this.skillIndex);
            }
        }
        else if (actionItem.equals("Thong tin"))
        {
            if (game.hero.skillBar[this.skillIndex] != null)
            {
                GameCore.showBanner(MagicSkills.describeSkill(game.hero, this.currentSkill), panelWidth);
            }
        }
    }

    /**
     * Prepares a tab 2 spell command. The menu depends on whether the spell's book entry is still
     * at level 0, and "Phim tat" offers four skill slot rows. Cost follows the opposite rule to
     * the skill bar: spells 0 to 3 cost level + 1, and later spells cost (level + 1) / 2 + 1. For
     * example, level 2 costs 3 at index 1 and 2 at index 5.
     */
    private void prepareSpellMenu(final String commandString)
    {
        if (commandString.equals("Nang cap nhanh hon"))
        {
            // The book entry is read without a null check here, unlike the cost branches below.
            if (game.hero.skillBook[this.spellIndex].skillLevel == 0)
            {
                this.menuItems = new String[2];
                this.menuItems[0] = "Hoc";
                this.menuItems[1] = "Thong tin";
            }
            else
            {
                this.menuItems = new String[3];
                this.menuItems[0] = "Nang cap";
                this.menuItems[1] = "Phim tat";
                this.menuItems[2] = "Thong tin";
            }
        }
        else if (commandString.equals("Phim tat"))
        {
            this.menuItems = new String[4];
            this.menuItems[0] = "Phim 1";
            this.menuItems[1] = "Phim 3";
            this.menuItems[2] = "Phim 7";
            this.menuItems[3] = "Phim 9";
        }
        else if (commandString.equals("Thong tin"))
        {}
        else if (commandString.equals("Hoc"))
        {
            if (game.hero.skillBook[this.spellIndex] != null)
            {
                if (this.spellIndex < 4)
                {
                    this.cost = game.hero.skillBook[this.spellIndex].skillLevel + 1;
                }
                else
                {
                    this.cost = (game.hero.skillBook[this.spellIndex].skillLevel + 1) / 2 + 1;
                }
            }
        }
        else if (commandString.equals("Nang cap"))
        {
            if (game.hero.skillBook[this.spellIndex] != null)
            {
                if (this.spellIndex < 4)
                {
                    this.cost = game.hero.skillBook[this.spellIndex].skillLevel + 1;
                }
                else
                {
                    this.cost = (game.hero.skillBook[this.spellIndex].skillLevel + 1) / 2 + 1;
                }
            }
        }
    }

    /**
     * Carries out a tab 2 spell command. "Phim tat" writes spellIndex into skill slot menuIndex,
     * and "Thong tin" shows the description. "Hoc" and "Nang cap" raise the book entry's level,
     * register it with SkillStore, add a stat bonus for spells with type -1 and costType 0, rewrap
     * the text and take cost from skillPoints. "Nang cap" stops at level 5 without charging.
     */
    private void performSpellAction(final String commandString)
    {
        if (commandString.equals("Nang cap nhanh hon"))
        {}
        else if (commandString.equals("Phim tat"))
        {
            game.hero.skillSlots[this.menuIndex] = this.spellIndex;
        }
        else if (commandString.equals("Thong tin"))
        {
            GameCore.showBanner(MagicSkills.describeSpell(game.hero, this.currentSkill), panelWidth);
        }
        else if (commandString.equals("Hoc"))
        {
            final StringBuffer message = new StringBuffer("《");
            message.append(this.currentSkill.name);

            game.hero.skillBook[this.spellIndex].skillLevel++;
            // The book entry is registered with SkillStore after every level change.
            SkillStore.register(game.hero.skillBook[this.spellIndex]);

            // Spells with type -1 and costType 0 register fuHurt entries 0 and 2 as a bonus, after
            // which the hero's stats are recalculated.
            if (this.currentSkill.type == -1 && this.currentSkill.costType == 0)
            {
                SkillStore.registerBonus(this.currentSkill.fuHurt[0], this.currentSkill.fuHurt[2]);
                game.hero.recalculateStats();
            }

            this.spellText = GraphicsUtil.wrapText(MagicSkills.describeSpell(game.hero, this.currentSkill), 140);
            // Points are taken here, after the caller checked that skillPoints is at least cost.
            game.hero.skillPoints -= this.cost;
            message.append("Thanh cong");

            GameCore.showBanner(message.toString(), panelWidth);
        }
        else if (commandString.equals("Nang cap"))
        {
            final StringBuffer message = new StringBuffer("《");
            message.append(this.currentSkill.name);

            // Level 5 is the ceiling; at it the text is rewrapped but no level or points change.
            if (game.hero.skillBook[this.spellIndex].skillLevel < 5)
            {
                game.hero.skillBook[this.spellIndex].skillLevel++;
                SkillStore.register(game.hero.skillBook[this.spellIndex]);

                if (this.currentSkill.type == -1 && this.currentSkill.costType == 0)
                {
                    SkillStore.registerBonus(this.currentSkill.fuHurt[0], this.currentSkill.fuHurt[2]);
                    game.hero.recalculateStats();
                }

                this.spellText = GraphicsUtil.wrapText(MagicSkills.describeSpell(game.hero, this.currentSkill), 140);
                game.hero.skillPoints -= this.cost;
                message.append("Nang cap thanh cong");
            }
            else
            {
                this.spellText = GraphicsUtil.wrapText(MagicSkills.describeSpell(game.hero, this.currentSkill), 140);
                message.append("》已到顶级");
            }

            // count skills at the top level
            int count = 0;

            for (int i = 0; i < game.hero.skillBook.length; i++)
            {
                if (game.hero.skillBook[i] != null && game.hero.skillBook[i].skillLevel >= 5)
                {
                    count++;
                }
            }

            // GameCore.cappedSpellCount holds the highest count of capped spells seen. Entering tab 2 resets
            // it to 0.
            if (count > GameCore.cappedSpellCount)
            {
                GameCore.cappedSpellCount = count;
            }

            GameCore.showBanner(message.toString(), panelWidth);
        }
    }

    /**
     * Prepares a system option. "Luu tru" fills listTexts with save slot labels, "Gjup do" loads
     * the wrapped help text, and "Ve menu chinh?" resets the confirm choice. The sound and
     * auto-potion options need no preparation.
     */
    private void prepareSystemOption(final String command)
    {
        if (command.equals("Luu tru"))
        {
            // With an existing save, row 0 is a fixed label and rows 1 and 2 show timeLabels 1 and
            // 2. Without one, rows 0 and 1 show timeLabels 1 and 2, so row i stands for slot i +
            // 1.
            if (Config.hasSave)
            {
                this.listTexts = new String[3];
                this.listTexts[0] = "T\u01b0\u0323 \u0111\u00f4\u0323ng l\u01b0u tr\u01b0\u0303";
                this.listTexts[1] = GameCore.display.timeLabels[1];
                this.listTexts[2] = GameCore.display.timeLabels[2];
                return;
            }

            this.listTexts = new String[2];
            this.listTexts[0] = GameCore.display.timeLabels[1];
            this.listTexts[1] = GameCore.display.timeLabels[2];
            return;
        }

        if (!command.equals("Thiet lap am thanh") && !command.equals("Tu dong bom mau"))
        {
            if (command.equals("Gjup do"))
            {
                final String help = GameCore.display.readResourceText("/help");
                // The help resource loses its first character and is wrapped to width 135 for
                // drawScrollList.
                this.listTexts = GraphicsUtil.wrapText(help.substring(1, help.length()), 135);
                return;
            }

            if (command.equals("Ve menu chinh?"))
            {
                // The confirm starts on 0, so carrying on needs choice 1 to be selected first.
                this.confirmChoice = 0;
            }
        }
    }

    /**
     * Applies a system option. "Luu tru" saves through a new GameStorage into the slot the
     * highlighted row stands for, then refreshes that row's label. The sound option toggles
     * playback and Config.soundOn, and the auto-potion option toggles the hero flag with a banner.
     * "Ve menu chinh?" closes the menu and leaves to the main menu.
     */
    private void performSystemOption(final String command)
    {
        if (command.equals("Luu tru"))
        {
            // Saving is refused while game.noSave is set.
            if (game.noSave)
            {
                GameCore.showBanner("Ko the luu cac ban do hien tai", panelWidth);
                return;
            }

            Config.currentSlot = this.saveSlot;
            final GameStorage saver = new GameStorage(game, GameCore.display);

            // Without a save, row i is written to slot i + 1 and labelled with that slot's time
            // label. For example, row 1 saves to slot 2 and then shows timeLabels[2].
            if (!Config.hasSave)
            {
                saver.saveGame(Config.currentSlot + 1);
                this.listTexts[Config.currentSlot] = GameCore.display.timeLabels[Config.currentSlot + 1];
                return;
            }

            // With a save, the row number is the slot. Slot 0 keeps its fixed label, and the
            // others show their time label.
            saver.saveGame(Config.currentSlot);

            if (Config.currentSlot == 0)
            {
                this.listTexts[0] = "T\u01b0\u0323 \u0111\u00f4\u0323ng l\u01b0u tr\u01b0\u0303";
            }
            else
            {
                this.listTexts[Config.currentSlot] = GameCore.display.timeLabels[Config.currentSlot];
            }
        }
        else
        {
            if (command.equals("Thiet lap am thanh"))
            {
                this.soundOn = !this.soundOn;
                // The volume captured at load is reapplied on every toggle.
                MusicPlayer.setVolume(this.savedVolume);

                if (this.soundOn)
                {
                    // Turning sound on replays MusicPlayer.currentTrack; turning it off passes
                    // track -1.
                    GameCore.sound.playTrack(MusicPlayer.currentTrack, -1);
                    Config.soundOn = true;
                    return;
                }

                GameCore.sound.playTrack((byte) -1, -1);
                Config.soundOn = false;
                return;
            }

            if (command.equals("Tu dong bom mau"))
            {
                game.hero.autoPotion = !game.hero.autoPotion;

                if (game.hero.autoPotion)
                {
                    GameCore.showBanner("Bat tu dong dung thuoc", panelWidth);
                    return;
                }

                GameCore.showBanner("Tat tu dong bom mau", panelWidth);
                return;
            }

            if (command.equals("Ve menu chinh?"))
            {
                // reset runs first, so the bitmap font and this menu's state are cleared before
                // exitToMenu.
                this.reset();
                game.exitToMenu();
            }
        }
    }

    /**
     * Loads the selected spell and its description, wrapped to width 140, for tab 2. Spells use
     * spellIndex as the magic id directly, with no skill bar offset. Restarting textScroll starts
     * the text from below the box.
     */
    private void loadSpellDetail()
    {
        this.currentSkill = MagicSkills.getMagic(this.spellIndex);
        this.spellText = GraphicsUtil.wrapText(MagicSkills.describeSpell(game.hero, this.currentSkill), 140);
        this.textScroll = 0;
    }

    /**
     * Sets up the data a tab paints from and resets menuIndex. Tab 0 loads the bar background. Tab
     * 1 resets the bag cursor and loads category 0. Tab 2 resets the capped spell count and loads
     * the selected spell. Tab 3 points currentItem at equipment slot 5 and loads the first skill
     * row. Tab 4 builds the side-task list.
     */
    private void enterTab(final int tab)
    {
        switch (tab)
        {
        case 0:
            this.barBackImage = GraphicsUtil.loadImageIfMissing(this.barBackImage, "/ui/manHpBack.png");
            break;

        case 1:
            this.bagIndex = 0;
            this.categoryIdx = 0;
            // loadBagData then replaces this list with category 0 of bagCategories.
            this.itemList = game.hero.itemsOfType(this.categoryIdx);
            this.cursorY = 0;
            this.cursorX = 0;
            this.slotIndex = 0;
            this.bagScroll = 0;
            this.loadBagData();
            break;

        case 2:
            GameCore.cappedSpellCount = 0;
            this.loadSpellDetail();
            break;

        case 3:
            // currentItem is what the tab 3 upgrade increments. When slot 5 is empty it keeps its
            // previous value, and state 3 cannot be entered.
            if (game.hero.equipped[5] != null)
            {
                this.currentItem = game.hero.equipped[5];
            }

            this.skillIndex = 0;
            this.skillScroll = 0;
            this.loadSkillDetail(this.skillIndex);
            this.textScroll = 0;
            this.menuIndex = 0;
            break;

        case 4:
        {
            final Vector completedTasks = new Vector();

            // Side tasks whose flag is 1 are listed. For example, with mainTaskCount 10 and
            // sideTasks[2] equal to 1, task id 12 is shown.
            for (int i = 0; i < game.hero.sideTasks.length; i++)
            {
                if (game.hero.sideTasks[i] == 1)
                {
                    // Task ids are offset by ItemConfig.mainTaskCount and stored as strings, then
                    // parsed back below.
                    completedTasks.addElement(i + ItemConfig.mainTaskCount + "");
                }
            }

            final int length = completedTasks.size();
            this.listTexts = null;

            if (length != 0)
            {
                this.taskIds = new int[length];
                this.listTexts = new String[length];

                for (int i = 0; i < length; i++)
                {
                    // Parses the ids back from the stored strings and takes each row's name from
                    // ItemConfig.tasks.
                    this.taskIds[i] = Integer.parseInt(completedTasks.elementAt(i).toString());
                    this.listTexts[i] = ItemConfig.tasks[this.taskIds[i]].name;
                }
            }

            // The list never reports fewer than taskRows rows, so empty rows still show as "Trong"
            // and the scrollbar stays full.
            if (this.listTexts == null)
            {
                taskCount = this.taskRows;
            }
            else if (this.listTexts.length < this.taskRows)
            {
                taskCount = this.taskRows;
            }
            else
            {
                // With more tasks than rows, taskCount equals the list length, and the cursor and
                // scrollbar use it.
                taskCount = this.listTexts.length;
            }

            break;
        }

        default:
            break;
        }

        this.menuIndex = 0;
    }

    /**
     * Frees what enterTab loaded for the tab being left. Tabs 3 and 5 keep their fields.
     */
    private void leaveTab(final int tab)
    {
        switch (tab)
        {
        case 0:
            this.barBackImage = null;
            return;

        case 1:
            // Leaving the bag hides its pop-up and drops the item the menus were acting on.
            GraphicsUtil.hidePopup();
            this.currentItem = null;
            return;

        case 2:
            this.currentSkill = null;
            this.spellText = null;
            return;

        case 3:
            return;

        case 4:
            // Clearing listTexts here means the system tab refills it through prepareSystemOption
            // before showing slots or help.
            this.taskIds = null;
            this.listTexts = null;
            break;

        default:
            break;
        }
    }

    /**
     * Every state change records the old state in previousState.
     */
    private void setState(final int newState)
    {
        this.previousState = this.state;
        this.state = newState;
    }

    /**
     * Sets currentItem to the equipment slot at slotIndex and shows its description, or hides the
     * pop-up when the slot is empty.
     */
    private void showEquippedDetail()
    {
        this.currentItem = game.hero.equipped[this.slotIndex];

        if (this.currentItem != null)
        {
            GraphicsUtil.showPopup(ItemManager.describe(this.currentItem), 130, 60);
        }
        else
        {
            GraphicsUtil.hidePopup();
        }
    }

    /**
     * Handles the single key code in MainCanvas.pressedKeys for the current tab and state, then
     * clears the keys, so each press acts once per call. From state -1, codes 1 and 2 cycle tabs,
     * 64 closes the menu and the listed enter codes move focus into the tab. Each tab then keeps
     * its own state graph; code 64 steps back one level in each.
     */
    public final void handleKey()
    {
        // The keys label lets nested cases leave the whole dispatch with "break keys". A plain
        // break inside the tab-1 select switch falls through to setState(8) below it.
        keys:
        switch (this.state)
        {
        case -1:
            switch (MainCanvas.pressedKeys)
            {
            // Tab changes run leaveTab on the old tab before enterTab on the new one, so the new
            // tab rebuilds shared fields after the old tab freed them.
            case 1:
                this.previousTab = this.tabIndex;
                // Decrementing tab 0 wraps to 5; incrementing tab 5 wraps to 0.
                this.tabIndex = (--this.tabIndex < 0) ? 5 : this.tabIndex;
                this.leaveTab(this.previousTab);
                this.enterTab(this.tabIndex);
                break;

            case 2:
                this.previousTab = this.tabIndex;
                this.tabIndex = (++this.tabIndex > 5) ? 0 : this.tabIndex;
                this.leaveTab(this.previousTab);
                this.enterTab(this.tabIndex);
                break;

            case 8:
            case 16:
            case 32:
            case 4096:
            case 8192:
                // Tab 3 can only take focus when slot 5 holds an item, starting on the upgrade
                // row. Tab 0 has no sub-states, and the other tabs start at state 0.
                if (this.tabIndex == 3)
                {
                    if (game.hero.equipped[5] != null)
                    {
                        this.setState(3);
                    }
                }
                else if (this.tabIndex != 0)
                {
                    this.setState(0);
                }

                this.optionIndex = 0;
                break;

            // Code 64 on the tab strip closes the whole menu.
            case 64:
                this.reset();
                break;

            default:
                break;
            }

            break;

        default:
            switch (this.tabIndex)
            {
            // Tab 1 states: 0 category row, 1 bag grid, 2 equipment slots, 3 equipped-item menu, 4
            // bag-item menu, 5 quick slot choice, 6 sockets, 7 gem picker, 8 crystal link view and
            // 9 crystal picker.
            case 1:
                switch (MainCanvas.pressedKeys)
                {
                case 1:
                case 512:
                    switch (this.state)
                    {
                    // From the category row, code 1 moves to the equipment slots, starting at slot
                    // 0 with its detail shown.
                    case 0:
                        this.slotIndex = 0;
                        this.showEquippedDetail();
                        this.setState(2);
                        break;

                    case 1:
                        // From the first grid row, moving up leaves the grid for the category row
                        // and resets the scroll.
                        if (this.bagIndex - this.cols < 0)
                        {
                            this.bagScroll = 0;
                            this.bagIndex = 0;
                            this.setState(0);
                            break;
                        }

                        this.bagIndex = (this.bagIndex - this.cols < 0) ? 0 : this.bagIndex - this.cols;

                        if (this.bagIndex - this.bagScroll < 0)
                        {
                            // The scroll is snapped to the start of the cursor's row. For example,
                            // bagIndex 7 with cols 6 gives bagScroll 6.
                            this.bagScroll = this.bagIndex / this.cols * this.cols;
                        }

                        this.describeSelection("Su dung");
                        break;

                    case 3:
                    case 4:
                    case 5:
                        // Menus wrap, so moving above row 0 selects the last entry.
                        this.menuIndex = (--this.menuIndex < 0) ? this.menuItems.length - 1 : this.menuIndex;
                        break;

                    case 7:
                        // The picker cursor moves one row back, clamped at 0, and the scroll snaps
                        // to the cursor's row if it went above the view.
                        this.gemIndex = (this.gemIndex - this.pickerCols < 0) ? 0 : this.gemIndex - this.pickerCols;

                        if (this.gemIndex - this.pickerScroll < 0)
                        {
                            this.pickerScroll = this.gemIndex / this.pickerCols * this.pickerCols;
                        }

                        this.describeSelection("Kham nam");
                        break;

                    case 9:
                        this.crystalIndex = (this.crystalIndex - this.pickerCols < 0) ? 0 : this.crystalIndex - this.pickerCols;

                        if (this.crystalIndex - this.pickerScroll < 0)
                        {
                            this.pickerScroll = this.crystalIndex / this.pickerCols * this.pickerCols;
                        }

                        this.describeSelection("Tinh kham");
                        break;

                    default:
                        break;
                    }

                    break;

                case 2:
                case 32768:
                    switch (this.state)
                    {
                    case 0:
                        // The grid is only entered when the category has items. The cursor starts
                        // on the first item, with its description shown.
                        if (this.itemList.size() > 0)
                        {
                            this.bagIndex = 0;
                            this.describeSelection("Su dung");
                            this.setState(1);
                        }

                        break;

                    case 1:
                        // Moving down a row is clamped to the last item. When the cursor passes
                        // the last visible row, the scroll advances so the cursor sits in the
                        // bottom row. For example, bagIndex 13 gives ((13 - 11) / 6 + 1) x 6 = 6,
                        // showing items 6 to 17.
                        this.bagIndex = (this.bagIndex + this.cols > this.itemList.size() - 1) ? this.itemList.size() - 1 : this.bagIndex + this.cols;

                        if (this.bagIndex - this.bagScroll < 0)
                        {
                            this.bagScroll = this.bagIndex / this.cols * this.cols;
                        }

                        if (this.bagIndex - this.bagScroll > this.rows * this.cols - 1)
                        {
                            this.bagScroll = ((this.bagIndex - (this.rows * this.cols - 1)) / this.cols + 1) * this.cols;
                        }

                        this.describeSelection("Su dung");
                        break;

                    // From the equipment slots, code 2 returns to the category row.
                    case 2:
                        this.slotIndex = 0;
                        this.setState(0);
                        break;

                    case 3:
                    case 4:
                        this.menuIndex = (++this.menuIndex > this.menuItems.length - 1) ? 0 : this.menuIndex;
                        break;

                    case 5:
                        this.menuIndex = (--this.menuIndex < 0) ? this.menuItems.length - 1 : this.menuIndex;
                        break;

                    case 7:
                        this.gemIndex = (this.gemIndex + this.pickerCols > this.gemList.size() - 1) ? this.gemList.size() - 1 : this.gemIndex + this.pickerCols;

                        if (this.gemIndex - this.pickerScroll < 0)
                        {
                            this.pickerScroll = this.gemIndex / this.pickerCols * this.pickerCols;
                        }

                        if (this.gemIndex - this.pickerScroll > this.pickerRows * this.pickerCols - 1)
                        {
                            this.pickerScroll = ((this.gemIndex - (this.pickerRows * this.pickerCols - 1)) / this.pickerCols + 1) * this.pickerCols;
                        }

                        this.describeSelection("Kham nam");
                        break;

                    case 9:
                        this.crystalIndex = (this.crystalIndex + this.pickerCols > this.crystalList.size() - 1) ? this.crystalList.size() - 1 : this.crystalIndex + this.pickerCols;

                        if (this.crystalIndex - this.pickerScroll < 0)
                        {
                            this.pickerScroll = this.crystalIndex / this.pickerCols * this.pickerCols;
                        }

                        if (this.crystalIndex - this.pickerScroll > this.pickerRows * this.pickerCols - 1)
                        {
                            this.pickerScroll = ((this.crystalIndex - (this.pickerRows * this.pickerCols - 1)) / this.pickerCols + 1) * this.pickerCols;
                        }

                        this.describeSelection("Tinh kham");
                        break;

                    default:
                        break;
                    }

                    break;

                case 4:
                case 2048:
                    switch (this.state)
                    {
                    case 0:
                        this.menuIndex = 0;
                        // Categories wrap across the four rows of bagCategories, and the list is
                        // reloaded for the new one.
                        this.categoryIdx = (--this.categoryIdx < 0) ? this.bagCategories.length - 1 : this.categoryIdx;
                        this.loadBagData();
                        break;

                    case 1:
                        // Moving left stops at the first item and scrolls back to its row if
                        // needed.
                        this.bagIndex = (--this.bagIndex < 0) ? 0 : this.bagIndex;

                        if (this.bagIndex - this.bagScroll < 0)
                        {
                            this.bagScroll = this.bagIndex / this.cols * this.cols;
                        }

                        this.describeSelection("Su dung");
                        break;

                    case 2:
                        // Equipment slots wrap across 0 to 4, and the detail follows the cursor.
                        this.slotIndex = (--this.slotIndex < 0) ? this.slotCount - 1 : this.slotIndex;
                        this.showEquippedDetail();
                        break;

                    case 6:
                        // Wraps within the item's socket count. A socket count of 0 would give -1,
                        // but state 6 is only reached when the socket count is non-zero.
                        this.socketIndex = (--this.socketIndex < 0) ? ItemManager.getDefByRef(this.currentItem).imageId - 1 : this.socketIndex;
                        break;

                    case 7:
                        // The gem cursor steps back one cell, stopping at 0.
                        this.gemIndex = (--this.gemIndex < 0) ? 0 : this.gemIndex;

                        if (this.gemIndex - this.pickerScroll < 0)
                        {
                            this.pickerScroll = this.gemIndex / this.pickerCols * this.pickerCols;
                        }

                        this.describeSelection("Kham nam");
                        break;

                    case 9:
                        this.crystalIndex = (--this.crystalIndex < 0) ? 0 : this.crystalIndex;

                        if (this.crystalIndex - this.pickerScroll < 0)
                        {
                            this.pickerScroll = this.crystalIndex / this.pickerCols * this.pickerCols;
                        }

                        this.describeSelection("Tinh kham");
                        break;

                    default:
                        break;
                    }

                    break;

                case 8:
                case 8192:
                    switch (this.state)
                    {
                    case 0:
                        this.menuIndex = 0;
                        this.categoryIdx = (++this.categoryIdx > this.bagCategories.length - 1) ? 0 : this.categoryIdx;
                        this.loadBagData();
                        break;

                    case 1:
                        // Moving right stops at the last item, and the scroll follows when the
                        // cursor passes the visible cells.
                        this.bagIndex = (++this.bagIndex > this.itemList.size() - 1) ? this.itemList.size() - 1 : this.bagIndex;

                        if (this.bagIndex >= this.itemList.size())
                        {
                            this.bagIndex = this.itemList.size() - 1;
                        }

                        if (this.bagIndex - this.bagScroll > this.rows * this.cols - 1)
                        {
                            this.bagScroll = ((this.bagIndex - (this.rows * this.cols - 1)) / this.cols + 1) * this.cols;
                        }

                        this.describeSelection("Su dung");
                        break;

                    case 2:
                        this.slotIndex = (++this.slotIndex > this.slotCount - 1) ? 0 : this.slotIndex;
                        this.showEquippedDetail();
                        break;

                    case 6:
                        // Socket selection wraps within the item's socket count.
                        this.socketIndex = (++this.socketIndex > ItemManager.getDefByRef(this.currentItem).imageId - 1) ? 0 : this.socketIndex;
                        break;

                    case 7:
                        this.gemIndex = (++this.gemIndex > this.gemList.size() - 1) ? this.gemList.size() - 1 : this.gemIndex;

                        if (this.gemIndex >= this.gemList.size())
                        {
                            this.gemIndex = this.gemList.size() - 1;
                        }

                        if (this.gemIndex - this.pickerScroll > this.pickerRows * this.pickerCols - 1)
                        {
                            this.pickerScroll = ((this.gemIndex - (this.pickerRows * this.pickerCols - 1)) / this.pickerCols + 1) * this.pickerCols;
                        }

                        this.describeSelection("Kham nam");
                        break;

                    case 9:
                        this.crystalIndex = (++this.crystalIndex > this.crystalList.size() - 1) ? this.crystalList.size() - 1 : this.crystalIndex;

                        if (this.crystalIndex >= this.crystalList.size())
                        {
                            this.crystalIndex = this.crystalList.size() - 1;
                        }

                        if (this.crystalIndex - this.pickerScroll > this.pickerRows * this.pickerCols - 1)
                        {
                            this.pickerScroll = ((this.crystalIndex - (this.pickerRows * this.pickerCols - 1)) / this.pickerCols + 1) * this.pickerCols;
                        }

                        this.describeSelection("Tinh kham");
                        break;

                    default:
                        break;
                    }

                    break;

                case 16:
                case 32:
                case 4096:
                    switch (this.state)
                    {
                    // Confirming a bag cell opens the menu for currentItem, which
                    // describeSelection set as the cursor moved, and marks the bag as the source.
                    case 1:
                        this.prepareMenu("Chon muc tjeu");
                        this.menuIndex = 0;
                        this.menuSource = 1;
                        this.setState(4);
                        break keys;

                    case 2:
                        // Confirming an equipment slot opens the "Thao xuong" menu only when the
                        // slot holds an item, and marks the slots as the source.
                        this.currentItem = game.hero.equipped[this.slotIndex];

                        if (this.currentItem != null)
                        {
                            this.menuIndex = 0;
                            this.menuSource = 2;
                            this.prepareMenu("Thao xuong");
                            this.setState(3);
                        }

                        break keys;

                    case 3:
                        // Choosing "Kham nam" opens the socket row only when prepareMenu found
                        // sockets and gems; otherwise its banner explains why.
                        if (this.menuItems[this.menuIndex].equals("Kham nam"))
                        {
                            this.socketIndex = 0;
                            this.pickerScroll = 0;

                            if (this.prepareMenu("Kham nam"))
                            {
                                this.setState(6);
                            }

                            break keys;
                        }

                        if (this.menuItems[this.menuIndex].equals("Tinh kham"))
                        {
                            this.pickerScroll = 0;

                            if (this.prepareMenu("Tinh kham"))
                            {
                                // prepareMenu succeeded, so this plain break leaves only the inner
                                // switch and falls through to setState(8), the single-slot
                                // link view.
                                break;
                            }

                            break keys;
                        }

                        // Any other choice on an equipped item is applied, then focus returns to
                        // the slots with the detail refreshed, since the slot may now be empty.
                        this.performItemAction(this.menuItems[this.menuIndex]);
                        this.setState(2);
                        this.showEquippedDetail();
                        break keys;

                    case 4:
                        // "Phim tat" replaces the menu with the quick slot choice in state 5.
                        if (this.menuItems[this.menuIndex].equals("Phim tat"))
                        {
                            this.menuIndex = 0;
                            this.prepareMenu("Phim tat");
                            this.setState(5);
                            break keys;
                        }

                        if (this.menuItems[this.menuIndex].equals("Kham nam"))
                        {
                            this.socketIndex = 0;
                            this.pickerScroll = 0;

                            if (this.prepareMenu("Kham nam"))
                            {
                                this.setState(6);
                            }

                            break keys;
                        }

                        if (this.menuItems[this.menuIndex].equals("Tinh kham"))
                        {
                            this.pickerScroll = 0;

                            if (this.prepareMenu("Tinh kham"))
                            {
                                break;
                            }

                            break keys;
                        }

                        // After a bag action the grid regains focus. If the list shrank so
                        // bagIndex equals its size, the cursor steps back one item. For example,
                        // using the last of 3 items at index 2 moves to index 1. An emptied list
                        // returns focus to the category row.
                        this.performItemAction(this.menuItems[this.menuIndex]);
                        this.setState(1);

                        if (this.bagIndex == this.itemList.size())
                        {
                            if (this.bagIndex != 0)
                            {
                                --this.bagIndex;
                                this.currentItem = (SpawnState)this.itemList.elementAt(this.bagIndex);

                                if (this.currentItem != null)
                                {
                                    GraphicsUtil.showPopup(ItemManager.describe(this.currentItem), 130, 60);
                                }

                                break keys;
                            }

                            this.bagScroll = 0;
                            this.bagIndex = 0;
                            this.setState(0);
                            break keys;
                        }

                        this.currentItem = (SpawnState)this.itemList.elementAt(this.bagIndex);

                        if (this.currentItem != null)
                        {
                            GraphicsUtil.showPopup(ItemManager.describe(this.currentItem), 130, 60);
                        }

                        break keys;

                    case 5:
                        // The chosen row of the quick slot choice is the quick slot written.
                        this.performItemAction("Phim tat");
                        this.setState(1);
                        break keys;

                    case 6:
                        // The gem picker opens only when gems remain, starting on the first one
                        // with its description.
                        if (this.performItemAction("Kham nam1"))
                        {
                            this.gemIndex = 0;
                            this.describeSelection("Kham nam");
                            this.setState(7);
                        }

                        break keys;

                    case 7:
                        this.performItemAction("Kham nam2");

                        // The menu was opened from an equipped slot (menuSource 2), so the item is
                        // unequipped and re-equipped to apply the new socket's stats.
                        if (this.menuSource == 2)
                        {
                            game.hero.unequipItem(this.currentItem);
                            game.hero.equipItem(this.currentItem);
                        }

                        this.setState(6);
                        break keys;

                    case 8:
                        // The crystal picker only opens when crystalList has entries.
                        if (this.crystalList.size() == 0)
                        {
                            GameCore.showBanner("Ko co vat lieu", panelWidth);
                            break keys;
                        }

                        this.setState(9);
                        break keys;

                    case 9:
                        // After a crystal is set on an item from an equipment slot, the item is
                        // re-equipped. weaponData is rebuilt from the new link, but only for kind
                        // 0 items.
                        this.performItemAction("Tinh kham");

                        if (this.menuSource == 2)
                        {
                            game.hero.unequipItem(this.currentItem);
                            game.hero.equipItem(this.currentItem);
                            game.hero.weaponData = null;

                            if (this.currentItem.kind == 0 && this.currentItem.link != -1)
                            {
                                game.hero.weaponData = ItemManager.getDef(9, this.currentItem.link);
                            }
                        }

                        // This plain break leaves the inner switch and reaches setState(8), so the
                        // link view shows the new crystal.
                        break;

                    default:
                        break keys;
                    }

                    // Reached by the plain breaks from state 9 and from a successful "Tinh kham"
                    // in states 3 and 4.
                    this.setState(8);
                    break;

                // Back steps: category row to tab strip; grid, with its scroll reset, and slots to
                // category row; equipped menu to slots; bag menus to grid; sockets and link view
                // to their source; gem picker to sockets; crystal picker to link view.
                case 64:
                    switch (this.state)
                    {
                    case 0:
                        this.setState(-1);
                        break;

                    case 1:
                        this.bagScroll = 0;
                        this.bagIndex = 0;
                        this.setState(0);
                        break;

                    case 2:
                        this.setState(0);
                        break;

                    case 3:
                        this.setState(2);
                        break;

                    case 4:
                    case 5:
                        this.describeSelection("Su dung");
                        this.setState(1);
                        break;

                    case 6:
                    case 8:
                        // Back returns to the place the menu was opened from: menuSource 2 is the
                        // equip slots and 1 is the bag grid.
                        if (this.menuSource == 2)
                        {
                            this.showEquippedDetail();
                            this.setState(2);
                            break;
                        }

                        this.describeSelection("Su dung");
                        this.setState(1);
                        break;

                    case 7:
                        this.setState(6);
                        break;

                    case 9:
                        this.setState(8);
                        break;

                    default:
                        break;
                    }

                    break;

                default:
                    break;
                }

                break;

            // Tab 2 states: 0 spell list, 1 spell menu, 2 confirm, 3 skill slot choice.
            case 2:
                switch (MainCanvas.pressedKeys)
                {
                case 1:
                case 512:
                    switch (this.state)
                    {
                    case 0:
                        // Moving up stops at spell 0 and scrolls back one row when the cursor
                        // leaves the top. The detail is reloaded on every press.
                        if (this.spellIndex > 0)
                        {
                            --this.spellIndex;

                            if (this.spellScroll > 0 && this.spellIndex < this.spellScroll)
                            {
                                --this.spellScroll;
                            }
                        }

                        this.loadSpellDetail();
                        break;

                    case 1:
                    case 3:
                        this.menuIndex = (--this.menuIndex < 0) ? this.menuItems.length - 1 : this.menuIndex;
                        break;

                    default:
                        break;
                    }

                    break;

                case 2:
                case 32768:
                    switch (this.state)
                    {
                    case 0:
                        if (this.spellIndex < MagicSkills.magicCount - 1)
                        {
                            ++this.spellIndex;

                            // The list scrolls one row when the cursor passes the last visible row
                            // and more spells remain. For example, with 4 rows, going from index 3
                            // to 4 at scroll 0 sets scroll 1.
                            if (this.spellScroll + this.magicRows < MagicSkills.magicCount && this.spellIndex > this.spellScroll + this.magicRows - 1)
                            {
                                ++this.spellScroll;
                            }
                        }

                        this.loadSpellDetail();
                        break;

                    case 1:
                    case 3:
                        this.menuIndex = (++this.menuIndex > this.menuItems.length - 1) ? 0 : this.menuIndex;
                        break;

                    default:
                        break;
                    }

                    break;

                case 4:
                case 2048:
                    if (this.state == 2)
                    {
                        // confirmChoice toggles between 0 and 1. A value of 1 means yes on the
                        // confirm prompt.
                        this.confirmChoice = (--this.confirmChoice < 0) ? 1 : this.confirmChoice;
                    }

                    break;

                case 8:
                case 8192:
                    if (this.state == 2)
                    {
                        this.confirmChoice = (++this.confirmChoice > 1) ? 0 : this.confirmChoice;
                    }

                    break;

                case 16:
                case 32:
                case 4096:
                    switch (this.state)
                    {
                    case 0:
                        this.menuIndex = 0;
                        this.prepareSpellMenu("Nang cap nhanh hon");
                        this.setState(1);
                        break;

                    case 1:
                        // A spell already at level 5 is refused with a banner and focus returns to
                        // the list; otherwise the confirm opens with the cost just set.
                        if (this.menuItems[this.menuIndex].equals("Nang cap"))
                        {
                            this.prepareSpellMenu("Nang cap");

                            if (game.hero.skillBook[this.spellIndex] != null && game.hero.skillBook[this.spellIndex].skillLevel == 5)
                            {
                                GameCore.showBanner("Dat gjoj han", panelWidth);
                                this.setState(0);
                            }
                            else
                            {
                                this.setState(2);
                            }
                        }
                        else if (this.menuItems[this.menuIndex].equals("Hoc"))
                        {
                            this.prepareSpellMenu("Hoc");
                            this.setState(2);
                        }
                        else if (this.menuItems[this.menuIndex].equals("Thong tin"))
                        {
                            this.prepareSpellMenu("Thong tin");
                            this.performSpellAction("Thong tin");
                        }
                        else if (this.menuItems[this.menuIndex].equals("Phim tat"))
                        {
                            // Passive skills (type -1) and skills with no book entry cannot
                            // be bound to a hotkey.
                            if (MagicSkills.getMagic(this.spellIndex).type == -1)
                            {
                                GameCore.showBanner("Ki nang thu dong", panelWidth);
                                break;
                            }

                            if (game.hero.skillBook[this.spellIndex] == null)
                            {
                                GameCore.showBanner("Ki nang ko the nang cap", panelWidth);
                                break;
                            }

                            this.menuIndex = 0;
                            this.prepareSpellMenu("Phim tat");
                            this.setState(3);
                        }

                        // Every pick from the spell menu leaves the next confirm preset to choice
                        // 1.
                        this.confirmChoice = 1;
                        break;

                    case 2:
                        if (this.confirmChoice == 1)
                        {
                            // The cost is recomputed from the still-open menu entry before points
                            // are compared.
                            this.prepareSpellMenu(this.menuItems[this.menuIndex]);

                            if (game.hero.skillPoints < this.cost)
                            {
                                // When points are short, the banner only appears if
                                // game.shopTarget is set with kind 29; either way focus returns to
                                // the list.
                                if (game.shopTarget != null && game.shopTarget.kind == 29)
                                {
                                    GameCore.showBanner("Thieu linh lung", panelWidth);
                                }
                            }
                            else
                            {
                                this.performSpellAction(this.menuItems[this.menuIndex]);
                            }
                        }

                        this.setState(0);
                        break;

                    case 3:
                        // The chosen row of the skill slot choice receives spellIndex; the banner
                        // follows regardless.
                        this.performSpellAction("Phim tat");
                        GameCore.showBanner("Thjet lap thanh cong", panelWidth);
                        this.setState(0);
                        this.menuIndex = 0;
                        break;

                    default:
                        break;
                    }

                    break;

                case 64:
                    switch (this.state)
                    {
                    case 0:
                        this.setState(-1);
                        break;

                    case 1:
                        this.setState(0);
                        break;

                    case 2:
                        this.setState(1);
                        break;

                    case 3:
                        // Backing out of the slot choice rebuilds the spell menu with row 1
                        // selected, where "Phim tat" sits in the three-entry menu.
                        this.menuIndex = 1;
                        this.prepareSpellMenu("Nang cap nhanh hon");
                        this.setState(1);
                        break;

                    default:
                        break;
                    }

                    break;

                default:
                    break;
                }

                break;

            // Tab 3 states: 0 skill list, 1 skill menu, 2 confirm, 3 upgrade row, 4 upgrade
            // confirm.
            case 3:
                switch (MainCanvas.pressedKeys)
                {
                case 1:
                case 512:
                    switch (this.state)
                    {
                    case 0:
                        // Moving up from the first skill row moves focus to the upgrade row above
                        // the list.
                        if (this.skillIndex == 0)
                        {
                            this.setState(3);
                            break;
                        }

                        if (this.skillIndex > 0)
                        {
                            --this.skillIndex;

                            if (this.skillScroll > 0 && this.skillIndex < this.skillScroll)
                            {
                                --this.skillScroll;
                            }
                        }

                        this.loadSkillDetail(this.skillIndex);
                        break;

                    case 1:
                        this.menuIndex = (--this.menuIndex < 0) ? this.menuItems.length - 1 : this.menuIndex;
                        break;

                    default:
                        break;
                    }

                    break;

                case 2:
                case 32768:
                    switch (this.state)
                    {
                    case 0:
                        if (this.skillIndex < game.hero.skillBarSize - 1)
                        {
                            ++this.skillIndex;

                            if (this.skillScroll + this.skillRows < game.hero.skillBarSize && this.skillIndex > this.skillScroll + this.skillRows - 1)
                            {
                                ++this.skillScroll;
                            }
                        }

                        this.loadSkillDetail(this.skillIndex);
                        break;

                    case 1:
                        this.menuIndex = (++this.menuIndex > this.menuItems.length - 1) ? 0 : this.menuIndex;
                        break;

                    // From the upgrade row, code 2 returns to the skill list at the current
                    // skillIndex.
                    case 3:
                        this.setState(0);
                        break;

                    default:
                        break;
                    }

                    break;

                case 4:
                case 2048:
                    switch (this.state)
                    {
                    case 2:
                        // With only two choices, stepping either way toggles between 0 and 1.
                        this.confirmChoice = (--this.confirmChoice < 0) ? 1 : this.confirmChoice;
                        break;

                    case 4:
                        this.confirmChoice = (++this.confirmChoice > 1) ? 0 : this.confirmChoice;
                        break;

                    default:
                        break;
                    }

                    break;

                case 8:
                case 8192:
                    switch (this.state)
                    {
                    case 2:
                    case 4:
                        this.confirmChoice = (++this.confirmChoice > 1) ? 0 : this.confirmChoice;
                        break;

                    default:
                        break;
                    }

                    break;

                case 16:
                case 32:
                case 4096:
                    switch (this.state)
                    {
                    case 0:
                        // The menu opens only for a filled skill bar row.
                        if (game.hero.skillBar[this.skillIndex] != null)
                        {
                            this.prepareSkillMenu("Nang cap chj tjet");
                            this.setState(1);
                        }

                        break;

                    case 1:
                        if (this.menuItems[this.menuIndex].equals("Hoc"))
                        {
                            this.prepareSkillMenu("Hoc");
                            this.setState(2);
                        }
                        else if (this.menuItems[this.menuIndex].equals("Nang cap"))
                        {
                            this.prepareSkillMenu("Nang cap");

                            if (game.hero.skillBar[this.skillIndex] != null)
                            {
                                if (game.hero.skillBar[this.skillIndex].skillLevel == 5)
                                {
                                    GameCore.showBanner("Dat gjoj han", panelWidth);
                                    this.setState(0);
                                }
                                else
                                {
                                    this.setState(2);
                                }
                            }
                            else
                            {
                                GameCore.showBanner("Ko hoc cac skill", panelWidth);
                            }
                        }
                        else if (this.menuItems[this.menuIndex].equals("Thong tin"))
                        {
                            this.performSkillAction("Thong tin");
                        }

                        // Every pick from the skill menu leaves the next confirm preset to choice
                        // 1.
                        this.confirmChoice = 1;
                        break;

                    case 2:
                        if (this.confirmChoice == 1)
                        {
                            if (game.hero.skillPoints < this.cost)
                            {
                                GameCore.showBanner("Thieu linh lung", panelWidth);
                            }
                            else
                            {
                                // Here the points are taken before performSkillAction. The spell tab
                                // deducts inside performSpellAction instead.
                                game.hero.skillPoints -= this.cost;
                                this.performSkillAction(this.menuItems[this.menuIndex]);
                            }
                        }

                        this.setState(0);
                        break;

                    case 3:
                        // Upgrading the slot 5 item always costs one skill point.
                        this.cost = 1;
                        this.setState(4);
                        break;

                    case 4:
                        if (this.confirmChoice == 1)
                        {
                            if (game.hero.skillPoints < this.cost)
                            {
                                GameCore.showBanner("Thieu linh lung", panelWidth);
                            }
                            else
                            {
                                // The slot 5 item's state is the level shown on the page, raised
                                // by one per confirmed upgrade.
                                this.currentItem.state++;

                                // If the hero has a pet object, its power is refreshed from
                                // element 2 of getStats, the value shown in the page's second row.
                                if (game.hero.pet != null)
                                {
                                    game.hero.pet.power = ItemManager.getStats(game.hero.pet.game.hero.equipped[5])[2];
                                }

                                game.hero.skillPoints -= this.cost;
                                GameCore.showBanner("Nang cap thanh cong", panelWidth);
                            }
                        }

                        // The upgrade confirm always returns to the upgrade row, whether or not
                        // points were spent.
                        this.setState(3);
                        break;

                    default:
                        break;
                    }

                    break;

                case 64:
                    switch (this.state)
                    {
                    case 0:
                        this.setState(-1);
                        break;

                    case 1:
                        this.setState(0);
                        break;

                    // Backing out of the upgrade row returns straight to the tab strip.
                    case 3:
                        this.setState(-1);
                        break;

                    default:
                        break;
                    }

                    break;

                default:
                    break;
                }

                break;

            // Tab 4 states: 0 main task row, 1 side-task list.
            case 4:
                switch (MainCanvas.pressedKeys)
                {
                case 1:
                case 512:
                    if (this.state == 1)
                    {
                        // Moving up from the first side task returns focus to the main task row.
                        if (this.taskIndex == 0)
                        {
                            this.setState(0);
                            break;
                        }

                        if (this.taskIndex > 0)
                        {
                            --this.taskIndex;

                            if (this.taskScroll > 0 && this.taskIndex < this.taskScroll)
                            {
                                --this.taskScroll;
                            }
                        }
                    }

                    break;

                case 2:
                case 32768:
                    switch (this.state)
                    {
                    case 0:
                        this.setState(1);
                        break;

                    case 1:
                        // The cursor can reach any of taskCount rows, including blank rows shown
                        // as "Trong".
                        if (this.taskIndex < this.taskCount - 1)
                        {
                            ++this.taskIndex;

                            if (this.taskScroll + this.taskRows < this.taskCount && this.taskIndex > this.taskScroll + this.taskRows - 1)
                            {
                                ++this.taskScroll;
                            }
                        }

                        break;

                    default:
                        break;
                    }

                    break;

                case 16:
                case 32:
                case 4096:
                    switch (this.state)
                    {
                    case 0:
                        // The main task row opens the current main task's intro, or the no-task
                        // banner.
                        this.showTaskIntro(-1);
                        break;

                    case 1:
                        // Blank rows past the listed tasks only show a "Trong" banner.
                        if (this.listTexts != null && this.taskIndex < this.listTexts.length)
                        {
                            this.showTaskIntro(this.taskIndex);
                            break;
                        }

                        GameCore.showBanner("Trong", panelWidth);
                        break;

                    default:
                        break;
                    }

                    break;

                case 64:
                    switch (this.state)
                    {
                    case 0:
                        this.setState(-1);
                        break;

                    case 1:
                        this.setState(0);
                        break;

                    default:
                        break;
                    }

                    break;

                default:
                    break;
                }

                break;

            // Tab 5 states: 0 option rows, 1 save slots, 2 help text, 3 return-to-menu confirm.
            case 5:
                switch (MainCanvas.pressedKeys)
                {
                case 1:
                case 512:
                    switch (this.state)
                    {
                    case 0:
                        this.optionIndex = (--this.optionIndex < 0) ? this.optionFrames.length - 1 : this.optionIndex;
                        break;

                    case 1:
                        // Save slot rows wrap over the two or three labels prepared for the list.
                        this.saveSlot = (--this.saveSlot < 0) ? this.listTexts.length - 1 : this.saveSlot;
                        break;

                    case 2:
                        // The help scroll changes without bounds here; drawScrollList receives it
                        // on the next paint and its return value is stored back.
                        --this.helpScroll;
                        break;

                    default:
                        break;
                    }

                    break;

                case 2:
                case 32768:
                    switch (this.state)
                    {
                    case 0:
                        this.optionIndex = (++this.optionIndex > this.optionFrames.length - 1) ? 0 : this.optionIndex;
                        break;

                    case 1:
                        this.saveSlot = (++this.saveSlot > this.listTexts.length - 1) ? 0 : this.saveSlot;
                        break;

                    case 2:
                        ++this.helpScroll;
                        break;

                    default:
                        break;
                    }

                    break;

                case 4:
                case 2048:
                    if (this.state == 3)
                    {
                        this.confirmChoice = (--this.confirmChoice < 0) ? 1 : this.confirmChoice;
                    }

                    break;

                case 8:
                case 8192:
                    if (this.state == 3)
                    {
                        this.confirmChoice = (++this.confirmChoice > 1) ? 0 : this.confirmChoice;
                    }

                    break;

                case 16:
                case 32:
                case 4096:
                    switch (this.state)
                    {
                    case 0:
                        // optionIndex picks the action in the same order as optionFrames: save,
                        // sound, auto potion, help, return to menu.
                        switch (this.optionIndex)
                        {
                        case 0:
                            this.prepareSystemOption("Luu tru");
                            this.setState(1);
                            break;

                        case 1:
                            this.prepareSystemOption("Thiet lap am thanh");
                            // Sound and auto potion act at once and stay in state 0; their prepare
                            // calls change nothing.
                            this.performSystemOption("Thiet lap am thanh");
                            break;

                        case 2:
                            this.prepareSystemOption("Tu dong bom mau");
                            this.performSystemOption("Tu dong bom mau");
                            break;

                        case 3:
                            this.prepareSystemOption("Gjup do");
                            this.setState(2);
                            break;

                        case 4:
                            this.prepareSystemOption("Ve menu chinh?");
                            this.setState(3);
                            break;

                        default:
                            break;
                        }

                        break;

                    case 1:
                        // Saving keeps the slot list open so the refreshed label is visible.
                        this.performSystemOption("Luu tru");
                        break;

                    case 3:
                        // Choice 1 closes the menu and leaves to the main menu. Otherwise the
                        // choice is reset to 0 and focus returns to the options.
                        if (this.confirmChoice == 1)
                        {
                            this.performSystemOption("Ve menu chinh?");
                            GameCore.display.clearKeys();
                            break;
                        }

                        this.confirmChoice = 0;
                        this.setState(0);
                        break;

                    default:
                        break;
                    }

                    break;

                case 64:
                    switch (this.state)
                    {
                    case 0:
                        this.setState(-1);
                        break;

                    case 1:
                        // Leaving the slot list resets saveSlot, so the list opens on its first
                        // row next time.
                        this.saveSlot = 0;
                        this.setState(0);
                        break;

                    case 2:
                        // Leaving help restarts its scroll from the top.
                        this.helpScroll = 0;
                        this.setState(0);
                        break;

                    default:
                        break;
                    }

                    break;

                default:
                    break;
                }

                break;

            default:
                break;
            }

            break;
        }

        // Clearing the keys after every path keeps a held code from repeating the same action on
        // the next call.
        GameCore.display.clearKeys();
    }

    /**
     * Leaves the bitmap font, resets the menu to the tab strip, releases the images and removes
     * this menu object from the game.
     */
    public final void reset()
    {
        MainCanvas.useBitmapFont = false;
        // State returns to the tab strip, but tabIndex is kept, so the next load reopens the same
        // tab.
        this.state = -1;
        this.previousState = this.state;
        this.categoryIdx = 0;
        GraphicsUtil.hidePopup();
        // Only these two images are dropped; the tab sheets and the corner box image stay loaded.
        this.wordImage = null;
        this.propertyImage = null;
        GameCore.popState();
    }
}
