import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {
    long frameTimeA = 0;
    long timestamp = 0;
    static GameCore instance = null;
    static MainCanvas display = null;
    static byte phase = 1;
    private static int[] counters = new int[5];
    static boolean paused = false;
    static boolean firstRun = false;
    static MusicPlayer sound = null;
    static boolean ready = false;
    boolean dirty = false;
    boolean isLoading = false;
    boolean finished = false;
    boolean active = false;
    TileMap tileMap = new TileMap();
    ImageCache renderer = new ImageCache(this);
    SkillStore attackManager = new SkillStore(this);
    BlockMover commandHandler = new BlockMover(this);
    private int fontSize = 4;
    private int selectedIndex = -1;
    private int camY = -1;
    private boolean buttonPressed = false;
    static Vector eventQueue = new Vector();
    static int currentLevel = 1;
    String pendingMessage = null;
    Hero2 hero;
    Vector actors = new Vector();
    /**
     * Starts with room for 3 elements and grows by 3 at a time, so it grows to 6 and then 9.
     */
    Vector buttonList = new Vector(3, 3);
    Vector enemies = new Vector();
    Vector tempList = new Vector(3);
    Vector effects = new Vector(5);
    Vector bullets = new Vector(5);
    private Vector enemies2 = new Vector(5);
    Vector decorations = new Vector();
    Vector buffs = new Vector(5);
    Vector buttons = new Vector(5);
    private Vector actions = new Vector(5);
    /**
     * There is a single slot, and it starts with -1 in its first position.
     */
    int[][] actionSlots = new int[][]{{-1, 0}};
    private MapLoader hud = new MapLoader(this);
    Vector drawables = new Vector();
    Vector historyList = new Vector();
    private Vector activeSequence = null;
    private Vector blockedCells = null;
    Vector cells = new Vector();
    Vector labels2 = new Vector();
    Vector messages = new Vector();
    Vector rowList = new Vector();
    public static Vector globalEvents = new Vector();
    ItemData2 activeDialog = null;
    private int cursorY = 4;
    private boolean inTransition = false;
    public boolean isEnabled = true;
    public boolean isHidden = false;
    int[] priceArray = null;
    static int gold = 1000000;
    static int coinCount = 0;
    static int completedCount = 0;
    static int levelCount = 0;
    boolean inEvent = false;
    int eventParam = 0;
    private int offsetX = 0;
    private boolean isDragging = false;
    private int cursorIndex = -1;
    private int cursorOffset = 0;
    private String[] labelTexts;
    private int[] frames;
    private int[] labelWidths = null;
    private int focusIndex = -1;
    private String[] labels;
    private int[] hintIds;
    private Vector drops = new Vector();
    private boolean isSelected;
    private int animTimer = 0;
    private static Vector activeSprites = new Vector();
    static boolean inMenu;
    private static int kills = 0;
    private static int frameTicks;
    private String[] menuTexts = null;
    private int lineCount = 0;
    private int lineSpacing = 0;
    private int activeMissionIndex = 0;
    String message;
    private boolean isConfirmed;
    private int gridColumns = 0;
    private int gridRows = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private Image backgroundImage = null;
    private Image bonusImage = null;
    int bonusCount = 0;
    int comboFrames = 0;
    int comboCount = 0;
    int missCount = 0;
    private String[] lines = null;
    private String descriptionText;
    private int fadeSteps = 2;
    /**
     * These are read once, when this class is loaded, so later changes to the MainCanvas fields
     * are not reflected here.
     */
    static int minStage = MainCanvas.labelWidth;
    static int maxStage = MainCanvas.fontHeight;
    private int cellWidth2;
    private Image cursorImage;
    private int cellHeight2;
    private int charOffset;
    private int slotHeight;
    private int anchorY = 0;
    private int animSpeed = 40;
    private int animTimer2 = 0;
    private int blinkTimer = 0;
    private int[] frameDurations = null;
    private int frameLength = 10;
    private Image background;
    private Animation animation;
    private boolean isTransparent;
    private int slotWidth;
    private int mapHeight;
    private String[] hintLines;
    private int selectedSlot;
    private String[] selectedNames;
    private static String[] allNames;
    // Each entry: rows 0-2 are ingredients {kind, index, amount}, row 3 is the product {kind, index, state}
    private static int[][][] productTable;
    private static Image smallImage;
    private static Image blackImg;
    static Image sharedImage;
    private static Animation bonusArrowAnim;
    private static Image frameImage;
    private static Image background2;
    private Animation hitEffectAnim;
    private Animation itemAnim;
    private Animation highlightStyle;
    private Animation disabledStyle;
    private Animation damageNumberAnim;
    int damageNumberFrame;
    private Animation downButton;
    private Animation beijiAnim1;
    private Animation beijiAnim2;
    private Animation beijiAnim3;
    private Animation errorStyle;
    private Image logoImage;
    private Animation selectAnim;
    private Image checkImage;
    private Image crossImage;
    private Image arrowImage;
    private Image digitFont;
    private Image coinImage;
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
    private Image cursorImage2;
    Animation cursor;
    private int flashFrame = 0;
    private int blinkCount = 0;
    private InventoryPanel effect = null;
    private ShopMenu dialog = null;
    private PetMenu cutscene = null;
    private CraftScreen battleModel = null;
    private int attackRange = 0;
    private int fireCount = 0;
    private boolean hintShown = false;
    public static int frameCounter = 0;
    private static boolean musicStarted;
    private Animation animation2;
    private Vector eventQueue2 = new Vector();
    private int bottomMargin = 130;
    private int[] pathStep = new int[2];
    private Vector actionList = new Vector(3);
    private int gapSize = 20;
    private int paddingSize = 20;
    int hoverIndex = -1;
    boolean shopOpen = false;
    private int cellX = -1;
    private int cellY = -1;
    int scrollX = -1;
    int scrollY = -1;
    private int anchorRow = -1;
    private int anchorColumn = -1;
    private int activeRow = -1;
    private int activeColumn = -1;
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private int bufferOffsetX = -1;
    private int bufferOffsetY = -1;
    private int bufferShiftCol;
    private int bufferShiftRow;
    private int animFrame = 0;
    private int[] gradientColors;
    private int elapsed;
    private int gradientLength;
    private Image buffer2;
    private Graphics bufferContext;
    private int bufferIndex = -1;
    private int bufferSize;
    private Image[] images;
    private String[][] imageTexts;
    private int frameIndex = 0;
    private int frameLimit = 0;
    private int fadeIn = 0;
    private int arrowTimer = 0;
    private Frame hoverBox = null;
    int animState = -1;
    private int drawOffsetX = 0;
    private int drawOffsetY = 0;
    private Animation quanAnim;
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudSpeed;
    private Image cloudImage;
    private int cloudCount;
    private int cloudWidth = 100;
    private int[] rowTops;
    private int[] rowBottoms;
    private int[] rowFlags;
    private Image rowImage;
    private Image rowHighlight;
    private int rowGap;
    private int rowMax = 100;
    private int rowOffset;
    private Animation effectSprite;
    private int actionState = -1;
    private int actionCount = 0;
    private int actionLimit;
    private int hudShiftY = 0;
    private int bottomShift = 0;
    private boolean gatheringActive;
    static int gatherProgress;
    static int animTick = 0;
    private boolean isStateLocked = false;
    private boolean alwaysExpanded;
    private Vector choices;
    private String[] choiceTexts;
    /**
     * Six values that rise in order. In hex they are 0x323232, 0x555555, 0x888888, 0xBBBBBB,
     * 0xEEEEEE and 0xFFFFFF, each with all three bytes equal.
     */
    private int[] grayLevels = new int[]{3289650, 5592405, 8947848, 12303291, 15658734, 16777215};
    private int choiceIndex;
    private boolean choiceActive;
    private Vector boxes;
    private boolean atEnd;
    private boolean finishedAll;
    private int centerX;
    private int centerY;
    private int jumpOffset = 0;
    private int spawnIndex = -1;
    boolean forceDraw = false;
    private int panX = 0;
    private int panY = 0;
    int comboStep = 0;
    private int blinkTimer2 = 0;
    private boolean isAttacking = false;
    boolean confirmMode = false;
    boolean helpShown = false;
    private boolean arrowCentered = false;

    /**
     * Lazily creates the single shared instance. Later calls return it unchanged and ignore the
     * canvas argument.
     */
    public static GameCore getInstance(MainCanvas canvas) {
        if (instance == null) {
            instance = new GameCore(canvas);
        }

        return instance;
    }

    private GameCore(MainCanvas canvas) {
        display.screenWidth = display.getWidth();
        display.screenHeight = display.getHeight();
        display = canvas;
    }

    static SpawnState[] findProducts(SpawnState product) {
        if (product == null) {
            System.out.println("Vật liệu tổng hợp là sản phẩm nào");
            return null;
        } else {
            int[][] recipe = null;

            for (int row = 0; row < productTable.length; ++row) {
                // Only the product's kind and index are matched; its state is ignored, and the
                // first matching recipe wins, so later rows for the same product are never
                // reached.
                if ((recipe = productTable[row])[3][0] == product.kind && recipe[3][1] == product.index) {
                    Vector ingredients = new Vector();

                    for (int slot = 0; slot < 3; ++slot) {
                        // An amount of zero marks an unused ingredient slot. A recipe whose three
                        // amounts are all zero yields an empty array, not null.
                        if (recipe[slot][2] != 0) {
                            ingredients.addElement(recipe[slot]);
                        }
                    }

                    SpawnState[] result = new SpawnState[ingredients.size()];

                    for (int idx = 0; idx < result.length; ++idx) {
                        int[] entry;
                        (result[idx] = ItemManager.newRef((entry = (int[]) ingredients.elementAt(idx))[0], entry[1])).state = entry[2];
                    }

                    return result;
                }
            }

            // A product with no recipe returns null, the same as a null argument, so callers
            // cannot tell the two apart.
            return null;
        }
    }

    /**
     * Collects a fresh product reference for every recipe whose product kind is listed in kinds
     * and whose definition state is listed in states.
     */
    static Vector filterProducts(int[] kinds, int[] states) {
        Vector result = new Vector();

        for (int row = 0; row < productTable.length; ++row) {
            int[][] recipe = productTable[row];

            for (int k = 0; k < kinds.length; ++k) {
                // A kind listed twice in kinds adds the same recipe's product twice.
                if (recipe[3][0] == kinds[k]) {
                    SpawnState product;
                    (product = ItemManager.newRef(recipe[3][0], recipe[3][1])).state = recipe[3][2];

                    for (int s = 0; s < states.length; ++s) {
                        // The state compared here comes from the item definition, not from the
                        // recipe's own state that was just set on the reference.
                        if (ItemManager.getDefByRef(product).state == states[s]) {
                            // A state listed twice in states adds the product again, so duplicates
                            // in either array lead to duplicate entries.
                            result.addElement(product);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Switches to state 13 and prepares a fresh random name for it, resetting the slot selection
     * to the first entry.
     */
    private void reloadData() {
        pushState((byte) 13);
        this.selectedSlot = 0;
        this.selectedNames = null;
        // When allNames is null, selectedNames stays null, so drawing code must allow for no text.
        if (allNames != null) {
            // Wrapped to the display width minus 10, for example 230 pixels on a 240-pixel-wide
            // screen.
            this.selectedNames = GraphicsUtil.wrapText(allNames[GraphicsUtil.randomInt(allNames.length)], display.getWidth() - 10);
        }

    }

}
