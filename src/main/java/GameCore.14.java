import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one running level; the static instance points at the live object until
 * update() clears it.
 */
public final class GameCore implements GameScreen {
    long timestamp = 0;
    static GameCore instance;
    static MainCanvas display;
    static byte phase;
    static MusicPlayer sound;
    TileMap tileMap = new TileMap();
    Renderer renderer = new Renderer(this);
    Hero hero;
    Vector actors = new Vector();
    Vector enemies = new Vector();
    Vector tempList = new Vector(3);
    Vector effects = new Vector(5);
    Vector bullets = new Vector(5);
    private Vector enemies2 = new Vector(5);
    Vector decorations = new Vector();
    Vector buffs = new Vector(5);
    Vector buttons = new Vector(5);
    private Vector actions = new Vector(5);
    int[][] actionSlots = {{-1, 0}};
    private Hud hud = new Hud(this);
    Vector drawables = new Vector();
    Vector pendingRules = new Vector();
    private Vector activeZone = null;
    private Vector activeRange = null;
    Vector cells = new Vector();
    Vector picList = new Vector();
    boolean inEvent = false;
    int eventParam = 0;
    private String[] lines = null;
    private static Image background2;
    private Animation hitEffectAnim;
    private Animation itemAnim;
    private Animation highlightStyle;
    private Animation downButton;
    private Animation beijiAnim1;
    private Animation beijiAnim2;
    private Animation beijiAnim3;
    private Animation errorStyle;
    private Image checkImage;
    private Image arrowImage;
    private Image digitFont;
    private Image coinImage;
    private Image cursorImage2;
    private int tickCount = 0;
    private Image buffer = null;
    private int stepCount = 0;

    static {
        instance = null;
        display = null;
        phase = (byte) 1;
        sound = null;
    }

    // Returns the first rule entry whose trigger condition currently holds, or null.
    private Vector pickTask() {
        Vector vector = null;
        // The death check runs first and returns even when no death rule exists, so no other rule
        // can fire while the hero is dead.
        if (this.hero.hp <= 0 && this.hero.hasStatus(0) && this.hero.pendingFlag) {
            vector = findEntry(2, 0);
            // With no death rule, the game either opens screen 5 or shows a message and sets state
            // 2012. State 8 suppresses both.
            if (vector == null && Config.state != 8) {
                if (Config.enabled && Config.checkFeature(8)) {
                    Config.openScreen(5);
                } else {
                    Config.state = 2012;
                    showMessage("Ba\u0323n \u0111a\u0303 ch\u00ea\u0301t#nh\u00e2\u0301n xa\u0301c nh\u00e2\u0323n/v\u00ea\u0300 menu");
                }
            }
            return vector;
        } else if (this.inEvent && this.eventParam == 0) {
            // The flag is cleared before the lookup, so a pending event is consumed once even if
            // no type 3 rule matches.
            this.inEvent = false;
            vector = findEntry(2, 3);
            return vector;
        } else {
            vector = findEntry(2, 4);
            if (vector != null) {
                int[] iArr = (int[]) ((int[]) vector.elementAt(3));
                if (iArr[0] == 0) {
                    // Integer percent threshold: maxHp 200 with iArr[2] = 30 gives 60, so the rule
                    // fires once hp is 59 or less.
                    if (((this.hero.maxHp * iArr[2]) / 100 > this.hero.hp ? 1 : null) != null) {
                        return vector;
                    }
                } else if (iArr[0] == 1) {
                    int size = this.instance.enemies.size();
                    // Any single enemy of the given type below its threshold is enough to fire the
                    // rule.
                    for (int i = 0; i < size; i++) {
                        Creature creature = (Creature) this.instance.enemies.elementAt(i);
                        if (creature.typeId == iArr[1]) {
                            if (((creature.maxHp * iArr[2]) / 100 > creature.hp ? 1 : null) != null) {
                                return vector;
                            }
                        }
                    }
                }
            }
            // Checked in a fixed order: health rule, then item rule, then slot rule. The first one
            // whose condition holds wins.
            vector = findEntry(2, 1);
            if (vector != null) {
                int[] iArr = (int[]) ((int[]) vector.elementAt(3));
                if (this.hero.hasItem(iArr[0], iArr[1], iArr[2])) {
                    return vector;
                }
            }
            vector = findEntry(2, 2);
            if (vector != null) {
                int[] iArr = (int[]) ((int[]) vector.elementAt(3));
                for (int i = 0; i < this.actionSlots.length; i++) {
                    // A slot matches when its id equals iArr[1] and its count is at least iArr[2].
                    if (this.actionSlots[i][0] == iArr[1] && this.actionSlots[i][1] >= iArr[2]) {
                        return vector;
                    }
                }
            }
            return null;
        }
    }

    // Finds the rule entry whose first two elements match the given values.
    private Vector findEntry(int i, int i2) {
        // Returns the first match, or null for an empty list. Elements 0 and 1 go through
        // toString, so a non-numeric value throws NumberFormatException.
        int size = this.pendingRules.size();
        for (int i3 = 0; i3 < size; i3++) {
            Vector vector = (Vector) this.pendingRules.elementAt(i3);
            if ((Integer.parseInt(vector.elementAt(0).toString()) == i ? 1 : null) != null) {
                if ((Integer.parseInt(vector.elementAt(1).toString()) == i2 ? 1 : null) != null) {
                    return vector;
                }
            }
        }
        return null;
    }

    public final void update() {
        this.lines = null;
        // Sprites are released first, while the collections are still set. After this method the
        // object cannot be used again.
        releaseSprites();
        this.actors = null;
        this.enemies = null;
        this.tempList = null;
        this.effects = null;
        this.bullets = null;
        this.enemies2 = null;
        this.decorations = null;
        this.buffs = null;
        this.buttons = null;
        this.actions = null;
        this.tileMap = null;
        this.renderer.releaseImages();
        this.beijiAnim2 = null;
        this.beijiAnim3 = null;
        this.actionSlots = null;
        this.hud = null;
        this.drawables = null;
        this.pendingRules = null;
        this.activeZone = null;
        this.activeRange = null;
        this.cells = null;
        this.picList = null;
        this.hitEffectAnim = null;
        this.itemAnim = null;
        this.highlightStyle = null;
        this.downButton = null;
        this.beijiAnim1 = null;
        this.beijiAnim2 = null;
        this.checkImage = null;
        background2 = null;
        this.errorStyle = null;
        this.arrowImage = null;
        this.digitFont = null;
        this.coinImage = null;
        this.cursorImage2 = null;
        this.buffer = null;
        instance = null;
    }
    
    // Maps a touch on the on-screen keypad to a key code.
    public final void onPointer(int x, int y) {
        int iKeyCode = 0;
        if (phase == 1) {
            // Centres a 176-pixel keypad. With screenWidth 240, iS is 32.
            int iS = (display.screenWidth - 176) >> 1;
            int iH = display.getHeight() - 35;
            int i = iS;
            for (int i2 = 0; i2 < 6; i2++) {
                if (iKeyCode != 0) {
                    break;
                }
                if (i2 > 2) {
                    // Buttons 3 to 5 shift 32 pixels right, leaving a gap for the centre button.
                    // With iS 32, button 3 starts at 136.
                    i = iS + 32;
                }
                if (GraphicsUtil.isPointInRect((i2 * 24) + i, iH, 22, 35, x, y)) {
                    switch (i2) {
                        case 0:
                            iKeyCode = 256;
                            break;
                        case 1:
                            iKeyCode = 1024;
                            break;
                        case 2:
                            iKeyCode = 131072;
                            break;
                        case 3:
                            iKeyCode = 262144;
                            break;
                        case 4:
                            iKeyCode = 16384;
                            break;
                        case 5:
                            iKeyCode = 65536;
                            break;
                    }
                }
            }
            if (iKeyCode == 0) {
                // The centre button is 32 by 40, anchored at the bottom middle, and is tried only
                // when no side button was hit.
                if (GraphicsUtil.isPointInRect((display.screenWidth / 2) - 16, display.getHeight() - 40, 32, 40, x, y)) {
                    iKeyCode = 128;
                }
            }
            if (iKeyCode != 0) {
                display.addPressedKeys(iKeyCode);
                return;
            }
        }
        if (iKeyCode == 0) {
            // A touch outside the keypad, or any touch when phase is not 1, sends 4096.
            iKeyCode = 4096;
        }
        display.addPressedKeys(iKeyCode);
    }
}
