import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {

    long timestamp = 0L;
    static GameCore instance = null;
    static MainCanvas display = null;
    static byte phase = 1;
    static boolean paused = false;
    static boolean ready = false;
    boolean dirty = false;
    boolean finished = false;
    boolean active = false;

    TileMap tileMap = new TileMap();
    static int currentLevel = 1;
    Hero hero;
    Vector actors = new Vector();
    Vector enemies = new Vector();
    Vector decorations = new Vector();
    Vector buffs = new Vector(5);
    private Vector actions = new Vector(5);
    Vector drawables = new Vector();
    Vector cells = new Vector();
    static int coinCount = 0;
    private static Image blackImg;
    private static Animation bonusArrowAnim;
    private Image arrowImage;
    private Image heartImage;
    private Image hpBar;
    private Animation heroSprite;
    public static Image sharedBackground;
    private Image gemImage;
    Image font;
    private Image edgeBorder;
    private Image hudBanner;
    Image hpLayer;
    Image mpLayer;
    Image expLayer;
    private int camX = 0;

    /** Map scroll origin (top-left corner of the scrolling world). */
    int scrollX = -1;
    int scrollY = -1;

    // Visible tile window and its pixel offsets, used by drawMap.
    private int maxRow = -1;
    private int maxCol = -1;
    private int atkX = -1;
    private int atkY = -1;
    private int bufX = -1;
    private int bufY = -1;
    private int camY;
    private int tgtX = 0;
    private int tgtY = 0;
    private int cntX = 0;
    private int cntY = 0;

    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudSpeed;
    private Image cloudImage;
    private int cloudCount;
    private int cloudWidthSrc = 100;
    private int[] weaponX;
    private int[] weaponY;
    private int[] weaponSpeed;
    private Image weaponImage;
    private Image weaponAltImage;
    private int weaponCount;
    private int weaponWidthSrc = 100;
    private int weaponSpawnCounter;
    private Animation effectSprite;
    private int progress = -1;
    private int value = 0;
    private int maxProgress;
    private int hudOffY = 0;
    private int peakY = 0;
    private boolean gatheringActive;
    static int delayCounter; // ticks of the running pick-up
    static int animTick = 0;

    /** When set, the HUD stays slid out of view. */
    private boolean alwaysExpanded;

    // ===========================================================================
    // Cloud background
    // ===========================================================================
    /**
     * Initialise the three clouds of the parallax background, placed right of
     * the screen at a random height below the scroll origin.
     */
    public final void initClouds() {
        cloudCount = 3;
        cloudX = new int[cloudCount];
        cloudY = new int[cloudCount];
        cloudSpeed = new int[cloudCount];
        for (int i = 0; i < cloudCount; i++) {
            cloudX[i] = display.screenWidth + GraphicsUtil.randomInt(display.screenWidth) + scrollX;
            cloudY[i] = GraphicsUtil.randomInt(200) + scrollY;
            cloudSpeed[i] = GraphicsUtil.randomInt(2) + 1;
        }
        cloudImage = GraphicsUtil.loadImageIfMissing(cloudImage, "/cloud.png");
        if (cloudImage != null) cloudWidthSrc = cloudImage.getWidth();
    }

    private void drawClouds(Graphics g, int offX, int offY) {
        if (cloudImage == null) return;
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        for (int i = 0; i < cloudCount; i++) {
            g.drawImage(cloudImage, cloudX[i] - offX, cloudY[i] - offY, 20); // TOP | LEFT
            // Clouds move once per drawn frame, so their speed follows the frame rate. Each is
            // drawn before it moves.
            cloudX[i] -= cloudSpeed[i];
            // A cloud is recycled only once its whole width has left the left edge. It re-enters
            // right of the screen, measured from the scroll origin.
            if ((cloudX[i] - offX) < -cloudWidthSrc) {
                cloudX[i] = display.screenWidth
                        + GraphicsUtil.randomInt(display.screenWidth)
                        + scrollX;
                cloudY[i] = GraphicsUtil.randomInt(200) + scrollY;
                cloudSpeed[i] = GraphicsUtil.randomInt(2) + 1;
                cloudImage = GraphicsUtil.loadImageIfMissing(cloudImage, "/cloud.png");
                if (cloudImage != null) cloudWidthSrc = cloudImage.getWidth();
            }
        }
    }

    // ===========================================================================
    // Drifting weapon images ("wuqi.png", "wuqi1.png")
    // ===========================================================================
    public final void initWuqi() {
        weaponSpawnCounter = 0;
        weaponCount = 1;
        weaponX = new int[weaponCount];
        weaponY = new int[weaponCount];
        weaponSpeed = new int[weaponCount];
        for (int i = 0; i < weaponCount; i++) {
            weaponX[i] = display.screenWidth + GraphicsUtil.randomInt(display.screenWidth) + scrollX;
            weaponY[i] = GraphicsUtil.randomInt(200) + scrollY;
            weaponSpeed[i] = GraphicsUtil.randomInt(2) + 1;
        }
        weaponImage = GraphicsUtil.loadImageIfMissing(weaponImage, "/wuqi.png");
        weaponAltImage = GraphicsUtil.loadImageIfMissing(weaponAltImage, "/wuqi1.png");
        if (weaponImage != null) weaponWidthSrc = weaponImage.getWidth();
    }

    private void drawWuqi(Graphics g, int offX, int offY) {
        Image img = weaponImage;
        Image alt = weaponAltImage;
        // Drawing needs both images loaded, although only weaponImage is drawn.
        if (img == null || alt == null) return;
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        for (int i = 0; i < weaponCount; i++) {
            g.drawImage(img, weaponX[i] - offX, weaponY[i] - offY, 20); // TOP | LEFT
            weaponX[i] -= weaponSpeed[i];
            if ((weaponX[i] - offX) < -weaponWidthSrc) {
                weaponX[i] = display.screenWidth
                        + GraphicsUtil.randomInt(display.screenWidth)
                        + scrollX;
                weaponY[i] = GraphicsUtil.randomInt(200) + scrollY;
                weaponSpeed[i] = GraphicsUtil.randomInt(2) + 1;
                img = GraphicsUtil.loadImageIfMissing(weaponImage, "/wuqi.png");
                alt = GraphicsUtil.loadImageIfMissing(weaponAltImage, "/wuqi1.png");
                weaponImage = img;
                weaponAltImage = alt;
                if (img != null) weaponWidthSrc = img.getWidth();
            }
        }
        // Counts drawWuqi calls since initWuqi.
        weaponSpawnCounter++;
    }

    /**
     * After this call drawClouds and drawWuqi draw nothing until their init methods run again.
     */
    private void releaseSprites() {
        cloudImage = null;
        Animation.release(effectSprite); effectSprite = null;
        weaponImage = null;
        weaponAltImage = null;
    }

    // ===========================================================================
    // Blink timer
    // ===========================================================================
    /** Starts the timer; it stops after maxVal blinks. */
    public final void setActionLimit(int maxVal) {
        progress = 0;
        value = 0;
        maxProgress = maxVal;
    }

    /** Advances the timer; returns true during the visible half of each blink. */
    private boolean advanceAction() {
        if (progress == -1) return false;
        progress++;
        if (progress % 10 >= 5) return false;
        if (progress % 5 == 0) value++;
        if (value == maxProgress) {
            progress = -1;
            return false;
        }
        return true;
    }

    // ===========================================================================
    // HUD
    // ===========================================================================
    private void drawHud(Graphics g) {
        // Slide the top panel away while the hero stands under it.
        if (hero.y - scrollY < 100 && hero.x - scrollX < 120 || alwaysExpanded) {
            // The panel moves 2 pixels per frame toward -50. The clamps catch values that step
            // past the limit.
            if (hudOffY > -50) hudOffY -= 2; else if (hudOffY < -50) hudOffY = -50;
        } else if (hudOffY < 0) { hudOffY += 2; }
        else if (hudOffY > 0) hudOffY = 0;

        // Slide the bottom panel away while the hero is in the lower third.
        if (hero.y - scrollY > (display.screenHeight / 3 << 1) || alwaysExpanded) {
            if (peakY < 40) peakY += 2; else if (peakY > 40) peakY = 40;
        } else if (peakY > 0) { peakY -= 2; }
        else if (peakY < 0) peakY = 0;

        int bnX = 4;
        int bnY = bnX + hudOffY;
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        g.drawImage(hudBanner, bnX, bnY, 20);
        GraphicsUtil.drawImageString(g, font, 41, bnY + 8, "" + hero.level, 0, 5, 5);

        // ----- HP / MP / Exp bars ------------------------------------------
        int hbY = bnY + 15;
        int hbW = hpLayer.getWidth();
        int hbH = hpLayer.getHeight();
        // The clip width scales with the stat. For example, hp 30 of maxHp 120 on an 80-pixel bar
        // shows 20 pixels.
        g.setClip(39, hbY, hero.hp * hbW / hero.maxHp, hbH);
        g.drawImage(hpLayer, 39, hbY, 20);

        int mbY = hbY + 9;
        int mbW = mpLayer.getWidth();
        int mbH = mpLayer.getHeight();
        g.setClip(39, mbY, hero.mp * mbW / hero.maxMp, mbH);
        g.drawImage(mpLayer, 39, mbY, 20);

        int ebY = mbY + 9;
        int ebW = expLayer.getWidth();
        int ebH = expLayer.getHeight();
        g.setClip(9, ebY, hero.exp * ebW / hero.maxExp, ebH);
        g.drawImage(expLayer, 9, ebY, 20);

        // ----- corner ornaments --------------------------------------------
        int edgeX = 4;
        int edgeY = 4;
        if (display.screenWidth < 240) {
            edgeX = 0;
            edgeY = 36;
        }
        // peakY pushes the bottom ornaments down by up to 40 pixels.
        int cornerY = display.screenHeight - edgeBorder.getHeight() - edgeY + peakY;
        GraphicsUtil.drawSpriteFrame(g, edgeBorder, edgeX, cornerY, 26, 26, 0);
        GraphicsUtil.drawSpriteFrame(g, edgeBorder, display.screenWidth - (edgeBorder.getWidth() >> 1) - edgeX, cornerY, 26, 26, 1);

        // ----- centre gauge ------------------------------------------------
        int panelX = display.screenWidth - 176 >> 1;
        int gaugeX = display.screenWidth - heartImage.getWidth() >> 1;
        int gaugeY = display.screenHeight - 8 - heartImage.getHeight() + peakY;
        int gaugeW = heartImage.getWidth();
        g.drawImage(heartImage, gaugeX, gaugeY, 20);
        int fillX = gaugeX + 3;
        int fillY = gaugeY + 3;
        int fillW = hpBar.getWidth();
        int fillH = hpBar.getHeight();
        // The rage gauge fills from the bottom up. For example, with fillH 40 and rage 25 of 100,
        // the bottom 10 pixels are shown.
        int fillShown = hero.rage * fillH / hero.maxRage;
        g.setClip(fillX, fillY + fillH - fillShown, fillW, fillShown);
        g.drawImage(hpBar, fillX, fillY, 20);
        if (hero.rage == hero.maxRage) {
            // Four frames, each held for 3 ticks, play only while rage is full.
            Animation.draw(heroSprite, g, display.screenWidth >> 1, gaugeY + gaugeW / 2, 0, animTick / 3 % 4, false);
        }
        g.setClip(0, 0, display.screenWidth, display.screenHeight);

        // ----- shortcut slots ----------------------------------------------
        int slotX = panelX + 1;
        int slotY = display.screenHeight - 8 - sharedBackground.getHeight() - 5 + peakY;
        int slotW = sharedBackground.getWidth();
        int slotH = sharedBackground.getHeight();
        int[] keyFrames = {1, 3, 10, 12, 7, 9};
        for (int i = 0; i < 6; i++) {
            // The last three slots shift 32 pixels right, leaving a gap in the middle of the row.
            if (i > 2) {
                slotX = panelX + 1 + 32;
            }
            g.drawImage(sharedBackground, slotX + (slotW + 2) * i, slotY, 20);
            g.drawImage(gemImage, slotX + 5 + (slotW + 2) * i, slotY + slotH, 20);
            GraphicsUtil.drawSpriteFrame(g, font, slotX + 5 + (slotW + 2) * i + 3, slotY + slotH + 4, 5, 5, keyFrames[i]);
        }
        g.drawImage(gemImage, display.screenWidth - 12 >> 1, slotY + slotH, 20);
        GraphicsUtil.drawSpriteFrame(g, font, (display.screenWidth - 12 >> 1) + 3, slotY + slotH + 4, 5, 5, 0);

        int itemX = panelX + 1 + 52;
        int itemY = slotY + 3;
        for (int i = 0; i < 2; i++) {
            // A slot whose item the hero no longer holds is cleared here, so drawing also changes
            // hero.itemSlots.
            if (hero.itemSlots[i][0] != -1) {
                Item item = ItemTable.getItem(hero.itemSlots[i][0], hero.itemSlots[i][1]);
                if (hero.hasItem(item.category, item.index, 1)) {
                    ItemTable.drawIcon(item, g, itemX + i * 56, itemY, false);
                } else {
                    hero.itemSlots[i][0] = -1;
                }
            }
        }

        int skillX = panelX + 1 + 3;
        int skillY = slotY + 3;
        for (int i = 0; i < 4; i++) {
            if (i > 1) {
                skillX = panelX + 1 + 3 + 80;
            }
            if (hero.skillSlots[i] != -1) {
                Skill mg = MagicSkills.getMagic(hero.skillSlots[i]);
                MagicSkills.drawIcon(mg.iconId, g, skillX + i * 24, skillY);
                SkillState ent = instance.hero.skillBook[hero.skillSlots[i]];
                // The overlay covers the bottom 16 * facing / (maxLevel + 1) pixels of the icon.
                // For example, facing 2 with maxLevel 3 covers 8 pixels.
                if (ent.facing != 0)
                    GraphicsUtil.drawImageClipped(g, arrowImage, skillX + i * 24,
                            skillY + (16 - 16 * ent.facing / (mg.maxLevel + 1)),
                            0, 16 - 16 * ent.facing / (mg.maxLevel + 1),
                            16, 16 * ent.facing / (mg.maxLevel + 1));
            }
        }

        // tempBonus rises once per drawn frame, so the target name shows for at most 100 frames.
        // Anchor 24 is TOP | RIGHT.
        if (hero.currentTarget != null && instance.hero.tempBonus < 100) {
            instance.hero.tempBonus++;
            GraphicsUtil.drawColoredString(g, hero.currentTarget.template.name,
                    display.screenWidth - 2, 2, 16724736, 24);
        }
    }

    /** Tiles the screen with the 50x50 backdrop image. */
    private static void drawBackground(Graphics g) {
        // Screens narrower than 50 pixels get no tiles. Otherwise one extra column or row covers
        // the remainder: a width of 240 gives 5 columns, reaching x = 250.
        int cols = (display.getWidth() / 50) == 0 ? (display.getWidth() / 50)
                : (display.getWidth() / 50) + 1;
        int rows = (display.getHeight() / 50) == 0 ? (display.getHeight() / 50)
                : (display.getHeight() / 50) + 1;
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++)
                g.drawImage(blackImg, x * 50, y * 50, 0);
    }

    /** Walks the visible cells and draws them via TileMap.drawTopLayer. */
    private void drawMap(Graphics g) {
        // Cell (x, y) is placed relative to the first visible cell, plus the atk and cnt pixel
        // offsets.
        for (int x = bufX; x < bufX + maxRow; x++)
            for (int y = bufY; y < bufY + maxCol; y++)
                tileMap.drawTopLayer(g,
                        atkX + (x - bufX) * TileMap.tileWidth + cntX,
                        atkY + (y - bufY) * TileMap.tileHeight + cntY, x, y);
    }

    /**
     * Finds an enemy by id.
     *
     * @param id enemy id to find
     */
    private Enemy findEnemyById(int id) {
        // Returns the first enemy with a matching id, or null if there is none.
        for (int i = 0; i < enemies.size(); i++)
            if (((Enemy) enemies.elementAt(i)).id == id)
                return (Enemy) enemies.elementAt(i);
        return null;
    }

    /**
     * Finds an actor by id.
     *
     * @param id actor id
     */
    private Actor findUnitById(int id) {
        // Returns the first actor with a matching id, or null if there is none.
        for (int i = 0; i < actors.size(); i++)
            if (((Actor) actors.elementAt(i)).id == id)
                return (Actor) actors.elementAt(i);
        return null;
    }

    /**
     * Walks the dropped items and, for those the hero overlaps, shows a pick-up
     * hint and, while gathering, a progress bar; a finished pick-up collects the item.
     *
     * @param g      Graphics context
     * @param cursor screen x of the indicator
     * @param offY   screen y of the indicator
     */
    private void drawPickups(Graphics g, int cursor, int offY) {
        // The indicator is drawn 5 pixels above the given y.
        offY -= 5;
        for (int i = 0; i < decorations.size(); i++) {
            DropItem di = (DropItem) decorations.elementAt(i);
            int[] levelPos = new int[]{currentLevel, di.dropId};
            if (GraphicsUtil.isPointInExpandedRect(di.x - 12, di.y - 15, 34, 34,
                    instance.hero.x, instance.hero.y, 16, 16)
                    && di.age > 2) {
                // delayCounter is static and shared by every overlapping drop. The hint arrow
                // shows only while no pick-up is running.
                if (delayCounter == 0) {
                    // Two frames alternate every 5 ticks.
                    Animation.draw(bonusArrowAnim, g, cursor, offY, 0,
                            animTick / 5 % 2, false);
                }
                if (gatheringActive) {
                    g.setClip(0, 0, display.screenWidth, display.screenHeight);
                    g.setColor(16777215); g.drawRect(cursor - 15, offY, 32 + 1, 4 + 1);
                    g.setColor(0);
                    g.fillRect(cursor - 15 + 1, offY + 1, 32, 4);
                    g.setColor((255 << 16) + (0 << 8) + (0));
                    // The bar fills over 40 ticks. For example, delayCounter 20 gives a 16 of 32
                    // pixel fill.
                    g.fillRect(cursor - 15 + 1, offY + 1, delayCounter * 32 / 40, 4);
                    delayCounter++;
                    if (delayCounter >= 40) {
                        delayCounter = 0;
                        // The i-- below undoes the index shift caused by this removal, so the next
                        // item is not skipped.
                        decorations.removeElementAt(i);
                        // A drop with itemType -99 counts as money and also records its level and
                        // dropId in buffs. Any other drop becomes items.
                        if (di.itemType == -99) {
                            buffs.addElement(levelPos);
                            addMoney(di.amount, false);
                        } else {
                            giveItems(di.itemType, di.amount, di.grade, false);
                        }
                        coinCount++;
                        i--;
                        gatheringActive = false;
                    }
                }
            }
        }
    }

    // ===========================================================================
    // Draw order
    // ===========================================================================

    /**
     * Sorts the objects by offsetY ascending; paused objects follow all others.
     *
     * @param list source list
     */
    private Vector mergeByPriority(Vector list) {
        // The insertion sort places each object before the first kept object whose offsetY is
        // equal or larger. Objects with equal offsetY therefore end up in reverse list order. Each
        // group costs quadratic time in its size.
        Vector alive = new Vector();
        Vector dead  = new Vector();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            SceneObject u = (SceneObject) list.elementAt(i);
            if (!u.paused) {
                int w = alive.size(); boolean done = false;
                for (int j = 0; j < w; j++) {
                    SceneObject p = (SceneObject) alive.elementAt(j);
                    if (u.offsetY <= p.offsetY) {
                        alive.insertElementAt(u, j); done = true; break;
                    }
                }
                if (!done) alive.addElement(u);
            }
        }
        // This second pass keeps paused objects behind all unpaused ones, whatever their offsetY.
        for (int i = 0; i < n; i++) {
            SceneObject u = (SceneObject) list.elementAt(i);
            if (u.paused) {
                int w = dead.size(); boolean done = false;
                for (int j = 0; j < w; j++) {
                    SceneObject p = (SceneObject) dead.elementAt(j);
                    if (u.offsetY <= p.offsetY) {
                        dead.insertElementAt(u, j); done = true; break;
                    }
                }
                if (!done) dead.addElement(u);
            }
        }
        return concatTargets(alive, dead);
    }

    /**
     * A null list counts as empty. Every element must be a SkillState, or the cast throws.
     */
    public static Vector concatList(Vector vA, Vector vB) {
        Vector out = new Vector();
        if (vA != null) for (int i = 0; i < vA.size(); i++) out.addElement((SkillState) vA.elementAt(i));
        if (vB != null) for (int i = 0; i < vB.size(); i++) out.addElement((SkillState) vB.elementAt(i));
        return out;
    }

    /**
     * A null list counts as empty. Every element must be a SceneObject. vA keeps its order ahead
     * of vB.
     */
    private static Vector concatTargets(Vector vA, Vector vB) {
        Vector out = new Vector();
        if (vA != null) for (int i = 0; i < vA.size(); i++) out.addElement((SceneObject) vA.elementAt(i));
        if (vB != null) for (int i = 0; i < vB.size(); i++) out.addElement((SceneObject) vB.elementAt(i));
        return out;
    }
}
