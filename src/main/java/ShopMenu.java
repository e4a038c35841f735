/*
 * Runs a two-page shop menu: page 0 lists five entries, and entry 3 opens page 1, a popup with two
 * entries. reset loads the background image that draw tiles across the screen before drawing the
 * menu and, on page 1, the popup. handleKey moves the cursor with wraparound and buys through
 * Config.tryBuy. It closes the menu by nulling game.shopMenu and calling GameCore.popState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {
    /**
     * Select treats positions 2, 3 and 4 specially, so reordering this array changes what each
     * entry does.
     */
    private String[] items = {"Nh\u00e2n \u0111\u00f4i", "Mua va\u0300ng", "N\u00e2ng lever",
            "Trang bi\u0323 phu\u0323 tr\u01a1\u0323", "Mua linh lung"};
    private String[] subItems = {"Trang bi\u0323(cao c\u00e2\u0301p)", "Trang bi\u0323(bi\u0300nh th\u01b0\u01a1\u0300ng)"};
    private GameCore game = null;
    /**
     * Indexes items on page 0 and subItems on page 1; it returns to 0 whenever the page changes.
     */
    private int cursor = 0;
    private int page = 0;
    /**
     * Static, so the page 1 choice outlives this instance, which is dropped when game.shopMenu is
     * nulled.
     */
    static int lastCursor = 0;
    private Image background = null;

    public ShopMenu(GameCore game) {
        this.game = game;
    }

    /**
     * Resets the cursor but not the page; the background loads only if it is still missing.
     */
    public final void reset() {
        this.cursor = 0;
        this.background = GraphicsUtil.loadImageIfMissing(this.background, "/ui/bg.png");
    }

    public final void draw(Graphics g) {
        // The +1 covers a partial tile at the edge: a width of 240 gives 8 columns, reaching 256
        // px.
        int xCount = (GameCore.display.screenWidth / 32) + 1;
        int yCount = (GameCore.display.screenHeight / 32) + 1;
        for (int x = 0; x < xCount; x++) {
            for (int y = 0; y < yCount; y++) {
                g.drawImage(this.background, x << 5, y << 5, 0);
            }
        }
        GraphicsUtil.drawButtonMenu(GameCore.display, this.items, g, this.cursor, 0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight, this.page == 0);
        if (this.page == 1) {
            // With a lineHeight of 16 the popup is 42 px tall, centered vertically, and its
            // entries start 5 px below its top.
            int popupHeight = (GameCore.lineHeight * this.subItems.length) + 10;
            BorderPainter.drawTiledBorder(g, GameCore.panelImage, 0, (GameCore.display.screenHeight - popupHeight) / 2, GameCore.display.screenWidth, popupHeight);
            for (int i = 0; i < this.subItems.length; i++) {
                if (this.cursor == i) {
                    // The cursor entry is drawn in red (0xFF0000) and the others in white.
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(this.subItems[i], (GameCore.display.screenWidth - MainCanvas.font.stringWidth(this.subItems[i])) / 2, ((GameCore.display.screenHeight - popupHeight) / 2) + 5 + (i * GameCore.lineHeight), 0);
            }
        }
    }

    public final void handleKey() {
        // Only an exact heldKeys value matches a case: the first group moves up, the second down,
        // the third selects and 64 goes back. Any other value, such as two keys held together,
        // does nothing.
        switch (MainCanvas.heldKeys) {
            case 1:
            case 4:
            case 512:
            case 2048:
                if (this.page == 0) {
                    // Moving past either end wraps: up from entry 0 on page 0 goes to entry 4.
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = this.items.length - 1;
                        break;
                    }
                } else if (this.page == 1) {
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = this.subItems.length - 1;
                        break;
                    }
                }
                break;
            case 2:
            case 8:
            case 8192:
            case 32768:
                if (this.page == 0) {
                    this.cursor++;
                    if (this.cursor > this.items.length - 1) {
                        this.cursor = 0;
                        break;
                    }
                } else if (this.page == 1) {
                    this.cursor++;
                    if (this.cursor > this.subItems.length - 1) {
                        this.cursor = 0;
                        break;
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                // Any page 1 entry calls tryBuy(3); the chosen entry is kept only in lastCursor.
                if (this.page == 1) {
                    lastCursor = this.cursor;
                    Config.tryBuy(3);
                } else if (this.cursor == 3) {
                    if (this.page == 0) {
                        this.cursor = 0;
                        this.page = 1;
                        break;
                    }
                } else if (this.cursor == 2) {
                    // At or above Config.requiredLevel the menu shows a banner and closes without
                    // buying.
                    if (this.game.hero.level >= Config.requiredLevel) {
                        GameCore.showBanner("\u0110a\u0323t t\u01a1\u0301i gi\u01a1\u0301i ha\u0323n");
                        this.game.shopMenu = null;
                        GameCore.popState();
                        break;
                    } else {
                        if (Config.tryBuy(this.cursor)) {
                            GameCore.showBanner(new StringBuffer("\u0110a\u0303 m\u01a1\u0309").append(this.items[this.cursor]).toString());
                        }
                        this.game.shopMenu = null;
                        GameCore.popState();
                        break;
                    }
                } else if (this.cursor == 4) {
                    // Entry 4 calls tryBuy(6); entries 0 and 1 pass their own index and show a
                    // banner only on success.
                    Config.tryBuy(6);
                } else if (Config.tryBuy(this.cursor)) {
                    GameCore.showBanner(new StringBuffer("\u0110a\u0303 m\u01a1\u0309").append(this.items[this.cursor]).toString());
                }
                // Every select other than entry 3 on page 0 closes the menu, whether or not the
                // purchase succeeded.
                this.game.shopMenu = null;
                GameCore.popState();
                break;
            case 64:
                if (this.page == 0) {
                    this.game.shopMenu = null;
                    GameCore.popState();
                    break;
                } else {
                    // Back from page 1 returns to page 0 with the cursor on entry 0, not on entry
                    // 3.
                    this.page--;
                    this.cursor = 0;
                    break;
                }
        }
        // Key state is cleared after every call, including keys that matched no case.
        GameCore.display.clearKeys();
    }
}
