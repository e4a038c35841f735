import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {
    long playClockStart = 0;
    long playMinutes = 0;
    // 静态单例
    static GameCore instance = null;
    static MainCanvas display = null;
    /**
     * Current screen phase. tick() routes keys and updates by it, and phase 1 is free movement
     * on the map.
     */
    static byte phase = 1;
    /**
     * Saved screens for pushState and popState; 0 marks a free slot.
     */
    private static int[] stateStack = new int[5];
    static boolean paused = false;
    static boolean firstRun = false;
    // 声音播放器
    static MusicPlayer sound = null;
    static boolean soundEnabled = false;
    boolean devildom = false;
    boolean sunshineVisible = false;
    boolean cloudsVisible = false;
    boolean wuqiVisible = false;
    TileMap tileMap = new TileMap();
    ImageCache imageCache = new ImageCache(this);
    SkillStore skillStore = new SkillStore(this);
    BlockMover blockMover = new BlockMover(this);
    private int textDelay = 4;
    /**
     * Horizontal pixel position the view centers on. In loadMap and scrollTo, -1 means the middle
     * of the map.
     */
    private int camX = -1;
    /**
     * Vertical pixel position the view centers on, with the same -1 meaning.
     */
    private int camY = -1;
    private boolean hitLanded = false;
    static Vector levelOverrides = new Vector();
    static int currentMapId = 1;
    String mapName = null;
    // 主角对象
    Hero2 hero;
    // Vectors for managing game entities
    Vector actors = new Vector();
    /**
     * Each entry is an int[] of {unit id, marker action}. Id 0 is the hero's own sprite, and only
     * the first matching entry is drawn per sprite. Starts with room for 3 elements and grows by 3
     * at a time, so it grows to 6 and then 9.
     */
    Vector taskMarkers = new Vector(3, 3);
    Vector enemies = new Vector();
    Vector movingActors = new Vector(3);
    Vector effects = new Vector(5);
    Vector bullets = new Vector(5);
    private Vector enemies2 = new Vector(5);
    Vector boxes = new Vector();
    Vector openedBoxes = new Vector(5);
    Vector drops = new Vector(5);
    private Vector topSprites = new Vector(5);
    /**
     * Rows of {type index, kill tally}. paintScene increments the first row whose type index
     * matches a creature finishing its death animation. There is a single slot at first, and it
     * starts with -1 in its first position.
     */
    int[][] killCounts = new int[][]{{-1, 0}};
    private MapLoader mapLoader = new MapLoader(this);
    Vector triggerAreas = new Vector();
    Vector eventScripts = new Vector();
    private Vector activeSequence = null;
    private Vector fallbackSequence = null;
    Vector doneEvents = new Vector();
    Vector removedObjects = new Vector();
    Vector messages = new Vector();
    Vector picList = new Vector();
    public static Vector frameDelays = new Vector();
    ItemData2 activeCommand = null;
    /**
     * Read position inside activeSequence. It restarts at 4 because elements 0 to 3 of a sequence
     * are header fields (element 2 holds the id as text), not ItemData2 commands.
     */
    private int commandIndex = 4;
    private boolean inTransition = false;
    public boolean isEnabled = true;
    public boolean noSave = false;
    int[] contributions = null;
    static int gold = 1000000;
    static int pickupCount = 0;
    static int completedSideTasks = 0;
    static int cappedSpellCount = 0;
    boolean timerActive = false;
    int timeLeft = 0;
    private int timerTicks = 0;
    private boolean textFinished = false;
    private int followedActorId = -1;
    private int menuCursor = 0;
    private String[] labelTexts;
    private int[] menuValues;
    private int[] awaitedIds = null;
    private int bubbleKey = -1;
    private String[] bubbleLines;
    private int[] bubbleParams;
    private Vector toastQueue = new Vector();
    private boolean toastActive;
    private int toastOffset = 0;
    /**
     * Pending popups. The head is the one shown, and bannerShown is cleared only once the queue is
     * empty.
     */
    private static Vector popupQueue = new Vector();
    static boolean bannerShown;
    private static int bannerStep = 0;
    private static int bannerWidth;
    private String[] menuTexts = null;
    private int lineCount = 0;
    private int lineSpacing = 0;
    private int activeMissionIndex = 0;
    String tickerText;
    private boolean tickerActive;
    private int tickerHeight = 0;
    private int tickerWidth = 0;
    private int tickerSpeed = 0;
    private int tickerX = 0;
    private Image comboDigits = null;
    private Image comboLabel = null;
    int hitCount = 0;
    int comboFrames = 0;
    int comboCount = 0;
    int comboShake = 0;
    private String[] textLines = null;
    private String speakerName;
    private int linesPerPage = 2;
    /**
     * These are read once, when this class is loaded, so later changes to the MainCanvas fields
     * are not reflected here.
     */
    static int fallbackGlyphWidth = MainCanvas.labelWidth;
    /**
     * lineHeight is copied from MainCanvas.fontHeight once, when the class is initialised. reset()
     * divides by it and by MainCanvas.fontHeight, so a font height of 0 makes reset throw
     * ArithmeticException.
     */
    static int lineHeight = MainCanvas.fontHeight;
    private int speakerId;
    private Image portraitImage;
    private int lineIndex;
    private int charOffset;
    private int firstLine;
    private int transitionType = 0;
    private int blockSize = 40;
    private int columnCount = 0;
    private int rowCount = 0;
    private int[] columnWidths = null;
    private int cellSpacing = 10;
    private Image loadingImage;
    private Animation loadingAnim;
    private boolean loadingShown;
    private int creditsMode;
    private int scrollY;
    private String[] creditLines;
    private int loadProgress;
    private String[] loadingLines;
    private static String[] loadingHints;
    // Each entry: rows 0-2 are ingredients {kind, index, amount}, row 3 is the product {kind, index, state}
    private static int[][][] productTable;
    private static Image whiteImage;
    private static Image blackImg;
    static Image smallDigits;
    private static Animation hintArrowAnim;
    private static Image softKeyImage;
    private static Image tickerFrame;
    private Animation emoteAnim;
    private Animation areaAnim;
    private Animation appearAnim;
    private Animation deathAnim;
    private Animation buffAnim;
    int buffFrame;
    private Animation teleportAnim;
    private Animation boxAnim;
    private Animation hitAnim;
    private Animation critHitAnim;
    private Animation statusAnim;
    private Image hitFlashImage;
    private Animation unitMarkAnim;
    private Image boxImage;
    private Image nextPageImage;
    private Image cooldownImage;
    private Image damageDigits;
    private Image damageLabels;
    private Image rageBackImage;
    private Image rageBarImage;
    private Animation rageAnim;
    public static Image panelImage;
    private Image keyLabelImage;
    Image uiDigits;
    private Image edgeBorder;
    private Image hudBanner;
    Image hpLayer;
    Image mpLayer;
    Image expLayer;
    private Image shadowImage;
    Animation cursor;
    private int teleportAction = 0;
    private int teleportFrame = 0;
    private InventoryPanel inventoryPanel = null;
    ShopMenu shopMenu = null;
    private PetMenu petMenu = null;
    private CraftScreen craftScreen = null;
    private int bannerMaxLines = 0;
    private int bannerScroll = 0;
    private boolean startInputLock = false;
    public static int transformMode = 0;
    private static boolean scriptedTransform;
    private Animation transformEffectAnim;
    private Vector followerTrail = new Vector();
    int followerRange = 130;
    private int[] pathStep = new int[2];
    private Vector arrows = new Vector(3);
    private int maxArrows = 20;
    private int arrowInterval = 20;
    int arrowKind = -1;
    boolean shopOpen = false;
    /**
     * Visible width and height in tiles, capped at the map size.
     */
    private int visibleCols = -1;
    private int visibleRows = -1;
    /** Map scroll origin (top-left corner of the scrolling world). */
    int cameraX = -1;
    int cameraY = -1;
    // cached-buffer helpers
    // Visible tile window and its pixel offsets, used by drawTopLayer.
    /**
     * Buffer size in tiles: bufferCols counts columns and bufferRows counts rows. Each is one
     * more than the visible count so a partly shown tile fits, or the whole map dimension when the
     * map is at most one tile larger than the screen.
     */
    // buffer width in cells
    private int bufferCols = -1;
    // buffer height in cells
    private int bufferRows = -1;
    /**
     * Screen position where the tile buffer is drawn; bufferDrawX is x and bufferDrawY is y.
     */
    // screen x at which the buffer is drawn
    private int bufferDrawX = -1;
    // screen y at which the buffer is drawn
    private int bufferDrawY = -1;
    // off-screen buffer holding the drawn map cells
    private Image buffer = null;
    // live graphics targeting the buffer
    private Graphics bufferGraphics = null;
    /**
     * Map tile at the buffer's left and top edge.
     */
    // top-left cell currently painted into the buffer
    private int bufferOffsetX = -1;
    private int bufferOffsetY = -1;
    /**
     * Ring origin inside the buffer. Scrolling repaints one row or column in place and moves this
     * origin instead of repainting everything. Invariant: viewportShiftCol is the buffer column
     * holding map column bufferOffsetX, kept in 0..bufferCols-1; viewportShiftRow does the same
     * for rows.
     */
    // wrap counters for circular buffer indexing
    private int viewportShiftCol;
    private int viewportShiftRow;
    private int arcOffset = 0;
    private int[] flashColors;
    private int flashCount;
    private int flashLength;
    private Image waveImage;
    private Graphics waveGraphics;
    private int waveDirection = -1;
    private int waveLevel;
    private Image[] images;
    private String[][] imageTexts;
    private int imagePage = 0;
    private int imagePageCount = 0;
    private int fadeStep = 0;
    private int portraitOffset = 0;
    private Frame attackBox = null;
    /**
     * -1 turns screen shake off; larger values widen the jitter.
     */
    int shakeLevel = -1;
    private int shakeX = 0;
    private int shakeY = 0;
    private Animation ringAnim;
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
    private Animation sunshineAnim;
    private int blinkTick = -1;
    private int blinkCount = 0;
    private int blinkLimit;
    private int hudOffY = 0;
    private int hudBottomOffY = 0;
    private boolean gatherShown;
    // ticks of the running pick-up
    static int gatherTicks;
    static int animTick = 0;
    private boolean placeActors = false;
    /** When set, the HUD stays slid out of view. */
    private boolean hudHidden;
    private Vector choices;
    private String[] choiceTexts;
    /**
     * This grey-to-white ramp holds the text brightness steps of the title fade in phase 30, in
     * ascending order, and is indexed by grayIndex, which walks up and back down through them. In
     * hex the six values are 0x323232, 0x555555, 0x888888, 0xBBBBBB, 0xEEEEEE and 0xFFFFFF, each
     * with all three bytes equal.
     */
    private int[] grayLevels = new int[]{3289650, 5592405, 8947848, 12303291, 15658734, 16777215};
    private int grayIndex;
    private boolean brightening;
    private Vector waypoints;
    private boolean atEnd;
    private boolean pathDone;
    private int cutscenePageLines;
    private int endDelay;
    private int fadeMode = 0;
    private int backgroundMode = -1;
    boolean enemiesHidden = false;
    private int elementId = 0;
    private int elementLevel = 0;
    int comboStep = 0;
    private int dashStep = 0;
    private boolean isAttacking = false;
    boolean pushing = false;
    boolean movedByBlock = false;
    private boolean hintCentered = false;


  private static final int SWEEP_STEP = 5;

  private static final int SWEEP_SNAP = 30;
    /**
     * Pushed blocks as {map, actor, x, y}, so a block stays where it was left (BlockMover).
     */
    Vector movedBlocks = new Vector();
    /**
     * Pressed switches as {map, actor, variant}.
     */
    Vector pressedSwitches = new Vector();
    boolean hasMap;
    static int selectedId;
    SpawnState shopTarget;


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
        display = canvas;
        display.screenWidth = display.getWidth();
        display.screenHeight = display.getHeight();
    }


    static SpawnState[] findIngredients(SpawnState product) {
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
                        if (ItemManager.getDefByRef(product).hurt == states[s]) {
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
    private void showLoadingScreen() {
        pushState((byte) 13);
        this.loadProgress = 0;
        this.loadingLines = null;
        // When loadingHints is null, loadingLines stays null, so drawing code must allow for no
        // text.
        if (loadingHints != null) {
            // Wrapped to the display width minus 10, for example 230 pixels on a 240-pixel-wide
            // screen.
            this.loadingLines = GraphicsUtil.wrapText(loadingHints[GraphicsUtil.randomInt(loadingHints.length)], display.getWidth() - 10);
        }

    }


    /**
     * Loads every config table, image and animation, builds the hero, then either restores a
     * pending save slot or starts a new game. Each parse step assumes its keys exist and hold
     * valid ints; a missing key or bad number throws and aborts the whole load.
     */
    public final void reset() {
        display.screenHeight = display.getHeight();
        display.screenWidth = display.getWidth();
        showLoadingScreen();
    	// Integer division, e.g. fontHeight 15 gives 55 / 15 = 3.
    	linesPerPage = 55 / MainCanvas.fontHeight;
    	// Needs the screen height read just above, e.g. height 320 and lineHeight 15 give (320 - 10)
    	// / 15 = 20, then 18 after the next line.
    	bannerMaxLines = ((display.screenHeight - 10) / lineHeight);
    	bannerMaxLines -= 2;
        display.inputLocked = true;
        startInputLock = true;
        String hintText = display.readResourceText("/option/hintTxt.txt");
        // The "@count=" value runs from the "=" to the next "\r\n". The files must use CRLF line
        // ends here, or indexOf returns -1 and substring throws.
        int pos = hintText.indexOf("=", hintText.indexOf("@count=", 0));
        int hintCount;
        loadingHints = new String[hintCount = Integer.parseInt(hintText.substring(pos + 1, hintText.indexOf("\r\n", pos)))];
        for(int i = 0; i < hintCount; i++)
        {
            // Each entry is the text between an "@" and the next "|". Moving pos to that "|" makes
            // the next search start after the current entry.
            int nameStart = hintText.indexOf("@", pos);
            int nameEnd = hintText.indexOf("|", nameStart);
            loadingHints[i] = hintText.substring(nameStart + 1, nameEnd);
            pos = nameEnd;
        }

        String formulaText = display.readResourceText("/option/itemFormula.txt");
        int formulaPos = formulaText.indexOf("=", formulaText.indexOf("@count=", 0));
        int formulaCount;
        // Each formula row holds four parts of three ints each, written as "a+b+c=d".
        productTable = new int[formulaCount = Integer.parseInt(formulaText.substring(formulaPos + 1, formulaText.indexOf("\r\n", formulaPos)))][4][3];
        for(int f = 0; f < formulaCount; f++)
        {
            int entryStart = formulaText.indexOf("@", formulaPos);
            int entryEnd = formulaText.indexOf("|", entryStart);
            String entry = formulaText.substring(entryStart + 1, entryEnd);
            // A fresh 4x3 array per entry replaces the row allocated above, so each row owns its
            // own arrays.
            int[][] parts = new int[4][3];
            int plus1 = entry.indexOf("+");
            parts[0] = GraphicsUtil.parseIntFields(entry.substring(0, plus1), 3);
            int plus1Next = plus1 + 1;
            int plus2 = entry.indexOf("+", plus1Next);
            parts[1] = GraphicsUtil.parseIntFields(entry.substring(plus1Next, plus2), 3);
            int plus2Next = plus2 + 1;
            int eq = entry.indexOf("=");
            parts[2] = GraphicsUtil.parseIntFields(entry.substring(plus2Next, eq), 3);
            parts[3] = GraphicsUtil.parseIntFields(entry.substring(eq + 1, entry.length()), 3);
            productTable[f] = parts;
            formulaPos = entryEnd;
        }

        String organText = display.readResourceText("/option/organ.txt");
        int organPos = organText.indexOf("=", organText.indexOf("@count=", 0));
        // One row of 7 ints per entry: type, ani, stop, dead, magic, wait, hurt. Rows 4 to 6 are
        // -1 when the entry lacks that key.
        blockMover.cache = new int[Integer.parseInt(organText.substring(organPos + 1, organText.indexOf("\r\n", organPos)))][7];
        for(int o = 0; o < blockMover.cache.length; o++)
        {
            int typePos = organText.indexOf("@type", organPos);
            // Marks where this entry ends; -1 means this is the last entry.
            int nextType = organText.indexOf("@type", typePos + 1);
            int valStart = organText.indexOf("=", typePos) + 1;
            int valEnd = organText.indexOf("|", valStart);
            blockMover.cache[o][0] = Integer.parseInt(organText.substring(valStart, valEnd));
            int aniStart = organText.indexOf("=", organText.indexOf("@ani", valStart)) + 1;
            int aniEnd = organText.indexOf("|", aniStart);
            blockMover.cache[o][1] = Integer.parseInt(organText.substring(aniStart, aniEnd));
            int stopStart = organText.indexOf("=", organText.indexOf("@stop", aniStart)) + 1;
            int stopEnd = organText.indexOf("|", stopStart);
            blockMover.cache[o][2] = Integer.parseInt(organText.substring(stopStart, stopEnd));
            // @type, @ani, @stop and @dead are required, in that order. organPos only moves past a
            // key that was found, so the optional keys must also come in the order magic, wait,
            // hurt, or a later one hides an earlier one.
            organPos = organText.indexOf("=", organText.indexOf("@dead", stopStart)) + 1;
            int deadEnd = organText.indexOf("|", organPos);
            blockMover.cache[o][3] = Integer.parseInt(organText.substring(organPos, deadEnd));
			// optional keys only count when they belong to this entry, i.e. before the next "@type"
			if(
			   ((organText.indexOf("@magic", organPos) <= nextType) || nextType == -1) && organText.indexOf("@magic", organPos) != -1)
			{
				organPos = organText.indexOf("=", organText.indexOf("@magic", organPos)) + 1;
				int magicEnd = organText.indexOf("|", organPos);
				blockMover.cache[o][4] = Integer.parseInt(organText.substring(organPos, magicEnd));
			} else
			{
				blockMover.cache[o][4] = -1;
			}
			if(
			   ((organText.indexOf("@wait", organPos) <= nextType) || nextType == -1) && organText.indexOf("@wait", organPos) != -1)
			{
				organPos = organText.indexOf("=", organText.indexOf("@wait", organPos)) + 1;
				int waitEnd = organText.indexOf("|", organPos);
				blockMover.cache[o][5] = Integer.parseInt(organText.substring(organPos, waitEnd));
			} else
			{
				blockMover.cache[o][5] = -1;
			}
			if(
			   ((organText.indexOf("@hurt", organPos) <= nextType) || nextType == -1) && organText.indexOf("@hurt", organPos) != -1)
			{
				organPos = organText.indexOf("=", organText.indexOf("@hurt", organPos)) + 1;
				int hurtEnd = organText.indexOf("|", organPos);
				blockMover.cache[o][6] = Integer.parseInt(organText.substring(organPos, hurtEnd));
			} else
			{
				blockMover.cache[o][6] = -1;
			}
        }

        MagicSkills.loadMagicData();
        // Each call adds 10 to the load progress and repaints at once, so the loading screen
        // updates while reset() is still blocking.
        setProgress(10, false);
        String taskText;
        int taskCountPos = (taskText = display.readResourceText("/option/task.txt")).indexOf("@count", 0);
        int taskEq = taskText.indexOf("=", taskCountPos);
        int taskCount;
        // task.txt needs "@count" before "@maincount"; both values end at "\r\n".
        ItemConfig.tasks = new MapData[taskCount = Integer.parseInt(taskText.substring(taskEq + 1, taskText.indexOf("\r\n", taskEq)))];
        int mainEq = taskText.indexOf("=", taskText.indexOf("@maincount", taskEq));
        ItemConfig.mainTaskCount = Integer.parseInt(taskText.substring(mainEq + 1, taskText.indexOf("\r\n", mainEq)));
        // e.g. count 30 and maincount 20 give sideTaskCount 10.
        ItemConfig.sideTaskCount = taskCount - ItemConfig.mainTaskCount ;
        for(int taskIdx = 0; taskIdx < taskCount; taskIdx++)
        {
            int taskEq2 = taskText.indexOf("=", taskText.indexOf("@task", mainEq));
            // A task starts at "@task=" and its name ends at the next "|". The "@sw" value after
            // it must parse as an int but is not kept.
            String taskName = taskText.substring(taskEq2 + 1, taskText.indexOf("|", taskEq2));
            mainEq = taskText.indexOf("=", taskText.indexOf("@sw", taskEq2));
            Integer.parseInt(taskText.substring(mainEq + 1, taskText.indexOf("|", mainEq)));
            if((taskText.indexOf("@km", mainEq) != -1 && taskText.indexOf("@km", mainEq) < taskText.indexOf("@task", mainEq)) || (taskText.indexOf("@km", mainEq) != -1 && taskText.indexOf("@task", mainEq) == -1))
            {
                int kmPos = taskText.indexOf("@km=", mainEq);
                GraphicsUtil.parseIntFields(taskText.substring(kmPos + 4, taskText.indexOf("|", kmPos)), 2);
            }
             ItemConfig.tasks[taskIdx] = new MapData();
				ItemConfig.tasks[taskIdx].finished = false;
				ItemConfig.tasks[taskIdx].name = taskName;
            Vector kmList = new Vector();
            // A task's "@km" entries are the ones before the next "@task", or all that remain
            // after the last task.
            while((taskText.indexOf("@km", mainEq) != -1 && taskText.indexOf("@km", mainEq) < taskText.indexOf("@task", mainEq)) || (taskText.indexOf("@km", mainEq) != -1 && taskText.indexOf("@task", mainEq) == -1)) {
				// The +1 here and the +3 below together skip the four characters of "@km=". Each
				// "@km" entry must hold at least two ints.
				mainEq = taskText.indexOf("@km=", mainEq) + 1;
                kmList.addElement(GraphicsUtil.parseIntFields(taskText.substring(mainEq + 3, taskText.indexOf("|", mainEq)), 2));
            }

            int[][] kmCells = null;
            // A task with no "@km" entries keeps killTargets null, not an empty array.
            if(kmList.size() > 0)
            {
                kmCells = new int[kmList.size()][];
                for(int k0 = 0; k0 < kmCells.length; k0++)
                {
                    kmCells[k0] = new int[2];
                    for(int k1 = 0; k1 < 2; k1++)
                        kmCells[k0][k1] = ((int[])kmList.elementAt(k0))[k1];

                }

            }
				ItemConfig.tasks[taskIdx].killTargets = kmCells;
            Vector itList = new Vector();
            // This search starts after the last "@km", so a task's "@it" entries must follow all
            // its "@km" entries to be read. Each needs at least three ints.
            while((taskText.indexOf("@it", mainEq) != -1 && taskText.indexOf("@it", mainEq) < taskText.indexOf("@task", mainEq)) || (taskText.indexOf("@it", mainEq) != -1 && taskText.indexOf("@task", mainEq) == -1)) {
				mainEq = taskText.indexOf("@it=", mainEq) + 1;
                itList.addElement(GraphicsUtil.parseIntFields(taskText.substring(mainEq + 3, taskText.indexOf("|", mainEq)), 3));
            }

            int[][] itCells = null;
            if(itList.size() > 0)
            {
                itCells = new int[itList.size()][];
                for(int i1 = 0; i1 < itCells.length; i1++)
                {
                    itCells[i1] = new int[3];
                    for(int i2 = 0; i2 < 3; i2++)
                        itCells[i1][i2] = ((int[])itList.elementAt(i1))[i2];

                }

            }
				ItemConfig.tasks[taskIdx].itemTargets = itCells;
        }

        AchievementLoader.loadAchievements();
        ItemManager.loadData();
        NpcLoader.loadNpcs();
        setProgress(10, false);
        TileMap.loadMapValues(display);
        if(ElementData.aiTable == null) {
            ElementData.loadAiTable();
        }
        if(ElementData.propertyTable == null) {
            ElementData.loadProperties();
        }
        setProgress(10, false);
        playClockStart = System.currentTimeMillis();
        // The animation path lists are parsed only on the first reset; later resets keep the
        // existing slot arrays. A category that parseCountedList returns null for leaves its slot
        // array null.
        if(imageCache.npcAnimations == null)
        {
            String aniText = display.readResourceText("/option/ani.txt");
            imageCache.npcPaths = ImageCache.parseCountedList(aniText, "npc", imageCache.npcPaths);
            if(imageCache.npcPaths != null)
                imageCache.npcAnimations = new Animation[imageCache.npcPaths.length];
            imageCache.magicPaths = ImageCache.parseCountedList(aniText, "magic", imageCache.magicPaths);
            if(imageCache.magicPaths != null)
                imageCache.magicAnimations = new Animation[imageCache.magicPaths.length];
            imageCache.monsterPaths = ImageCache.parseCountedList(aniText, "monster", imageCache.monsterPaths);
            if(imageCache.monsterPaths != null)
                imageCache.monsterAnimations = new Animation[imageCache.monsterPaths.length];
            imageCache.spritePaths = ImageCache.parseCountedList(aniText, "sprite", imageCache.spritePaths);
            if(imageCache.spritePaths != null)
                imageCache.spriteAnimations = new Animation[imageCache.spritePaths.length];
            imageCache.mapSpritePaths = ImageCache.parseCountedList(aniText, "mapsp", imageCache.mapSpritePaths);
            if(imageCache.mapSpritePaths != null)
                imageCache.mapSpriteAnimations = new Animation[imageCache.mapSpritePaths.length];
            imageCache.petPaths = ImageCache.parseCountedList(aniText, "pet", imageCache.petPaths);
            if(imageCache.petPaths != null)
                imageCache.petAnimations = new Animation[imageCache.petPaths.length];
            imageCache.hiddenPaths = ImageCache.parseCountedList(aniText, "hidden", imageCache.hiddenPaths);
            if(imageCache.hiddenPaths != null)
				imageCache.hiddenAnimations = new Animation[imageCache.hiddenPaths.length];
		}
        BitmapFont.loadFont();
        comboDigits = GraphicsUtil.loadImageIfMissing(comboDigits, "/numOto.png");
        comboLabel = GraphicsUtil.loadImageIfMissing(comboLabel, "/fontOto.png");
        emoteAnim = new Animation("/motion.ani");
        teleportAnim = new Animation("/sendMan.ani");
        areaAnim = new Animation("/fountHint.ani");
        appearAnim = new Animation("/appear.ani");
        deathAnim = new Animation("/death.ani");
        buffAnim = new Animation("/skilleff.ani");
        boxAnim = new Animation("/box.ani");
        statusAnim = new Animation("/fumo/FMicon.ani");
        unitMarkAnim = new Animation("/Tmotion.ani");
        boxImage = GraphicsUtil.loadImageIfMissing(boxImage, "/speak.png");
        nextPageImage = GraphicsUtil.loadImageIfMissing(nextPageImage, "/nextpage.png");
        shadowImage = GraphicsUtil.loadImageIfMissing(shadowImage, "/Shadow.png");
        damageDigits = GraphicsUtil.loadImageIfMissing(damageDigits, "/hurtNum.png");
        damageLabels = GraphicsUtil.loadImageIfMissing(damageLabels, "/hurtEng.png");
        cooldownImage = GraphicsUtil.loadImageIfMissing(cooldownImage, "/delay.png");
        hitFlashImage = GraphicsUtil.loadImageIfMissing(hitFlashImage, "/bombehit.png");
        loadHitAnims();
        cursor = new Animation("/fumo/FM.ani");
        rageBackImage = GraphicsUtil.loadImageIfMissing(rageBackImage, "/ui/nuqiBack.png");
        rageBarImage = GraphicsUtil.loadImageIfMissing(rageBarImage, "/ui/nuqi.png");
        rageAnim = new Animation("/ui/nuqiAni.ani");
        panelImage = GraphicsUtil.loadImageIfMissing(panelImage, "/ui/mkuang.png");
        keyLabelImage = GraphicsUtil.loadImageIfMissing(keyLabelImage, "/ui/jkuang.png");
        uiDigits = GraphicsUtil.loadImageIfMissing(uiDigits, "/ui/uinum.png");
        edgeBorder = GraphicsUtil.loadImageIfMissing(edgeBorder, "/ui/leftright.png");
        hudBanner = GraphicsUtil.loadImageIfMissing(hudBanner, "/ui/maninfo.png");
        hpLayer = GraphicsUtil.loadImageIfMissing(hpLayer, "/ui/manHp.png");
        mpLayer = GraphicsUtil.loadImageIfMissing(mpLayer, "/ui/manMp.png");
        expLayer = GraphicsUtil.loadImageIfMissing(expLayer, "/ui/manExp.png");
        MagicSkills.levelPipImage = GraphicsUtil.loadImageIfMissing(MagicSkills.levelPipImage, "/ui/skillpoint.png");
        this.hero = new Hero2(this, (byte)0, 0, 0, 0);
        hero.layer = 2;
        String initText = display.readResourceText("/option/init.txt");
        // "@PhoneID" must be present, but its value is not kept.
        int phoneStart = initText.indexOf("=", initText.indexOf("@PhoneID")) + 1;
        initText.substring(phoneStart, initText.indexOf("|", phoneStart));
        contributions = new int[1];
        int levelStart = initText.indexOf("=", initText.indexOf("@currentSence")) + 1;
        currentMapId = Integer.parseInt(initText.substring(levelStart, initText.indexOf("|", levelStart)));
        int manXStart = initText.indexOf("=", initText.indexOf("@manX")) + 1;
        int manX = Integer.parseInt(initText.substring(manXStart, initText.indexOf("|", manXStart)));
        int manYStart = initText.indexOf("=", initText.indexOf("@manY")) + 1;
        int manY = Integer.parseInt(initText.substring(manYStart, initText.indexOf("|", manYStart)));
        int manDirStart = initText.indexOf("=", initText.indexOf("@manDir")) + 1;
        int manDir = Integer.parseInt(initText.substring(manDirStart, initText.indexOf("|", manDirStart)));
        // Integer division then a shift snaps the position down to a multiple of 4, e.g. 103
        // becomes 100. Negative values round toward zero, so -5 becomes -4.
        hero.offsetX = (manX / 4) << 2;
        hero.offsetY = (manY / 4) << 2;
        hero.setState(manDir, 0, -1);
        int powerStart = initText.indexOf("=", initText.indexOf("@initpower")) + 1;
        int powerEnd = initText.indexOf("|", powerStart);
        hero.baseStrength = Integer.parseInt(initText.substring(powerStart, powerEnd));
        int techStart = initText.indexOf("=", initText.indexOf("@inittec")) + 1;
        int techEnd = initText.indexOf("|", techStart);
        hero.baseTechnique = Integer.parseInt(initText.substring(techStart, techEnd));
        int knowStart = initText.indexOf("=", initText.indexOf("@initknowledge")) + 1;
        int knowEnd = initText.indexOf("|", knowStart);
        hero.baseIntellect = Integer.parseInt(initText.substring(knowStart, knowEnd));
        int physStart = initText.indexOf("=", initText.indexOf("@initphysical")) + 1;
        int physEnd = initText.indexOf("|", physStart);
        hero.basePhysique = Integer.parseInt(initText.substring(physStart, physEnd));
        int luckStart = initText.indexOf("=", initText.indexOf("@initluck")) + 1;
        int luckEnd = initText.indexOf("|", luckStart);
        hero.baseLuck = Integer.parseInt(initText.substring(luckStart, luckEnd));
        // The six "@grown" values must be present and numeric, or parseInt throws, but none of
        // them is stored.
        int growHpStart = initText.indexOf("=", initText.indexOf("@grownHp")) + 1;
        Integer.parseInt(initText.substring(growHpStart, initText.indexOf("|", growHpStart)));
        int growMpStart = initText.indexOf("=", initText.indexOf("@grownMp")) + 1;
        Integer.parseInt(initText.substring(growMpStart, initText.indexOf("|", growMpStart)));
        int growPatkStart = initText.indexOf("=", initText.indexOf("@grownPattack")) + 1;
        Integer.parseInt(initText.substring(growPatkStart, initText.indexOf("|", growPatkStart)));
        int growPdelStart = initText.indexOf("=", initText.indexOf("@grownPdel")) + 1;
        Integer.parseInt(initText.substring(growPdelStart, initText.indexOf("|", growPdelStart)));
        int growTatkStart = initText.indexOf("=", initText.indexOf("@grownTattack")) + 1;
        Integer.parseInt(initText.substring(growTatkStart, initText.indexOf("|", growTatkStart)));
        int growTdelStart = initText.indexOf("=", initText.indexOf("@grownTdel")) + 1;
        Integer.parseInt(initText.substring(growTdelStart, initText.indexOf("|", growTdelStart)));
        int levelValStart = initText.indexOf("=", initText.indexOf("@level")) + 1;
        int levelValEnd = initText.indexOf("|", levelValStart);
        hero.level = Integer.parseInt(initText.substring(levelValStart, levelValEnd));
        hero.resetHero();
        setProgress(10, false);
        GraphicsUtil.particlesActive = false;
        boolean loaded = false;
        // Any value other than -1 is taken as a save slot to load. It is cleared to -1 straight
        // away so the next reset does not load it again.
        if(MainCanvas.pendingLoadSlot != -1)
        {
            loaded = new GameStorage(this, display).loadSlot(MainCanvas.pendingLoadSlot);
            MainCanvas.pendingLoadSlot = -1;
        }
        setProgress(10, false);
        // A failed or absent load starts a new game: tasks cleared, the configured start level
        // loaded, skills rebuilt.
        if(!loaded)
        {
            resetTasks();
            loadMap(currentMapId, false);
            initSkills();
        } else
        {
            // Uses the same multiple-of-4 snap as a new game. state % 4 keeps a non-negative state
            // in 0..3.
            loadMap(currentMapId, (this.hero.offsetX / 4) << 2, (this.hero.offsetY / 4) << 2, this.hero.state % 4, true, false);
            this.hero.recalculateBase();
        }
		phase = 1;
	
    }


/**
 * transformMode holds the current mode. Asking for the mode already active does nothing.
 */
public final void setTransformMode(int mode, boolean isStart){
	
		if(transformMode == mode){
			return;
		}
		
		switch(mode){
			case 0:
				transformMode = mode;
				transformEffectAnim = null;
		
				// elementAt(0) throws if the hero owns no items of type 2, so mode 0 needs at
				// least one.
				SpawnState firstItem = (SpawnState) GameCore.instance.hero.itemsOfType(2).elementAt(0);
				GameCore.instance.hero.equipItem(firstItem);
				// Mode 0 also dereferences the pet without the null check that mode 1 makes.
				GameCore.instance.hero.pet.refreshStats();
				followerTrail.removeAllElements();
				imageCache.getAnimation(hero.animationSet,hero.variant);
				
				break;
			case 1:
				if(hero.pet == null){
					return;
				}
				// The start path skips the skill and rage checks below.
				if(isStart){
					hero.setState(hero.state%4, 0, -1);
					transformMode = mode;
					hero.pet.setState(hero.pet.state%4, 2, 1);
					return;
				}
				
				// With no skill bar, or no skill in slot 2, the request is dropped and the mode
				// stays as it was.
				if(GameCore.instance.hero.skillBar != null && GameCore.instance.hero.skillBar[2] != null){
					if(GameCore.instance.hero.skillBar[2].skillLevel > 0){
						hero.setState(hero.state%4, 0, -1);
						// The mode only switches with rage at least maxRage. The hero's state is
						// reset before this check either way.
						if(hero.rage < hero.maxRage){
							
								showBanner("Ko du nang luong");
							
							return;
						}
						transformMode = mode;
						hero.pet.setState(hero.pet.state%4, 2, 1);
						return;
					}
					// Reached when slot 2 holds a skill with count 0. The message names skill
					// MAX_SKILL_SLOTS + 2, and the mode is not changed.
					ItemInfo skill = MagicSkills.getMagic(Hero2.MAX_SKILL_SLOTS + 2);
					showBanner("$" + skill.name + "/\u6280\u80fd\u672a\u4fee\u70bc");
				}

			break;
			default:
			break;
		}
	}


    /**
     * Progress value: reset sets it to 100, an amount of 0 sets it to 0, and other amounts add to
     * it, capped at 100 with no floor.
     */
    public final void setProgress(int amount, boolean reset){
        animTick++;
		if(reset) {
            loadProgress = 100;
        }else {
			if(amount==0){
				loadProgress=0;
			}
            loadProgress+=amount;
			if(loadProgress>100){
				loadProgress=100;
			}
        }
	// serviceRepaints blocks until the repaint is done, so the new value is drawn even when the
	// caller does not yield.
	display.repaint();
	display.serviceRepaints();
    }

    /**
     * Hides every task and sets its level to 0. Assumes ItemConfig.tasks was filled by reset().
     */
    private void resetTasks() {
        for(int i = 0; i < ItemConfig.tasks.length; i++)
        {
             ItemConfig.tasks[i].finished = false;
             ItemConfig.tasks[i].stage = 0;
        }
        doneEvents.removeAllElements();
    }

    /**
     * Rebuilds the skill book from MagicSkills in index order. SkillStore.init() must come first
     * so the register calls land in a fresh store.
     */
    private void initSkills() {
        SkillStore.init();
        for(int i = 0; i < hero.skillBook.length; i++)
        {
            ItemInfo skill = MagicSkills.getMagic(i);
            hero.skillBook[i] = new Npc(instance, skill.animId, skill.index, 1);
            hero.skillBook[i].skillLevel = 0;
            if(i >= 5) {
                // skillLevel was just set to 0, so the bonus registered here is params[2] * 0 = 0
                // for every slot from 5 up.
                SkillStore.registerBonus(skill.fuHurt[0], skill.fuHurt[2] * hero.skillBook[i].skillLevel);
				instance.hero.recalculateStats();
            }
            SkillStore.register(hero.skillBook[i]);
        }

        // New games start with 1000 gold whatever the field's initial value. The loaded-game path
        // never reaches this line.
        gold=1000;
        hero.recalculateStats();
    }


    static void loadImages() {
        whiteImage = GraphicsUtil.loadImageIfMissing(whiteImage, "/white.png");
        blackImg = GraphicsUtil.loadImageIfMissing(blackImg, "/black.png");
        smallDigits = GraphicsUtil.loadImageIfMissing(smallDigits, "/smallNum.png");
        softKeyImage = GraphicsUtil.loadImageIfMissing(softKeyImage, "/page.png");

        hintArrowAnim = new Animation("/anniu.ani");

        tickerFrame = GraphicsUtil.loadImageIfMissing(tickerFrame, "/kuang.png");
    }


    private void loadHitAnims() {

        if (hitAnim == null) {
            hitAnim = new Animation("/beiji01.ani");
        }
        if (critHitAnim == null) {
            critHitAnim = new Animation("/beiji02.ani");
        }
    }


    /**
     * Types 0 and 1 break out to also draw frame 1 at bottom-right, and type 0 adds frame 2 at
     * bottom-left. Types 2 and 3 draw their own pair and return. Other values draw nothing.
     */
    static void drawSoftKeys(Graphics graphics, int buttonType) {
        switch (buttonType) {
            case 0:
                GraphicsUtil.drawSpriteFrame(graphics, softKeyImage, 0, display.screenHeight - 16, 16, 16, 2);
                break;
            case 1:
                break;
            case 2:
                GraphicsUtil.drawSpriteFrame(graphics, softKeyImage, 5, display.screenHeight - 21, 16, 16, 0);
                GraphicsUtil.drawSpriteFrame(graphics, softKeyImage, display.screenWidth - 21, display.screenHeight - 21, 16, 16, 2);
                return;
            case 3:
                GraphicsUtil.drawSpriteFrame(graphics, softKeyImage, 7, display.getHeight() - 22, 16, 16, 2);
                GraphicsUtil.drawSpriteFrame(graphics, softKeyImage, display.screenWidth - 7 - 17, display.getHeight() - 22, 16, 16, 1);
            default:
                return;
        }
        GraphicsUtil.drawSpriteFrame(graphics, softKeyImage, display.screenWidth - 16, display.screenHeight - 16, 16, 16, 1);
    }


    private void loadMap(int mapId, boolean keepView) {
        instance.shakeLevel = -1;

        // Hero offsets are read first because the view position below is derived from them.
        camX = hero.offsetX;
        camY = hero.offsetY;

        if (hero.pet != null) {
            hero.pet.offsetX = hero.offsetX;
            hero.pet.offsetY = hero.offsetY;

            hero.pet.setState(hero.state % 4, 0, -1);

            followerTrail.removeAllElements();
        }

        display.clearKeys();

        hero.setLoopForever();
        if (!keepView) {
            StringBuffer mapPath = new StringBuffer("/maps/");
            mapPath.append(new StringBuffer().append(mapId).append(".map").toString());
            String mapPathString = mapPath.toString();

            int savedX = camX;
            int savedY = camY;

            tileMap.loadFromResource(mapPathString);
            // Tiles needed to cover the screen, rounded up: 240 pixels of 16-pixel tiles need 15,
            // 250 pixels need 16.
            int tilesWide = display.screenWidth % TileMap.tileWidth != 0 ? display.screenWidth / TileMap.tileWidth + 1 : display.screenWidth / TileMap.tileWidth;
            int tilesHigh = display.screenHeight % TileMap.tileHeight != 0 ? display.screenHeight / TileMap.tileHeight + 1 : display.screenHeight / TileMap.tileHeight;


            // A map at most tilesWide+1 columns wide is buffered whole. With 15 tiles across, a
            // 16-column map buffers 16, and a 40-column map gives visibleCols 15 and bufferCols 16.
            if (tileMap.cols - 2 < tilesWide) {
                visibleCols = tileMap.cols;
                bufferCols = tileMap.cols;
            } else {
                visibleCols = tilesWide;
                bufferCols = visibleCols + 1;
            }

            if (tileMap.rows - 2 < tilesHigh) {
                visibleRows = tileMap.rows;
                bufferRows = tileMap.rows;
            } else {
                visibleRows = tilesHigh;
                bufferRows = visibleRows + 1;
            }

            // The old buffer reference is released before the new image is allocated.
            buffer = null;
            buffer = Image.createImage(TileMap.tileWidth * bufferCols, TileMap.tileHeight * bufferRows);
            bufferGraphics = buffer.getGraphics();

            if (savedX == -1) {
                // Default center is half the map width plus one tile, plus half a tile for an odd
                // column count; 40 columns of 16 pixels give 336.
                camX = tileMap.cols * TileMap.tileWidth / 2 + TileMap.tileWidth;
                if (tileMap.cols % 2 != 0) {
                    camX += TileMap.tileWidth / 2;
                }
            } else {
                camX = savedX;
            }

            if (savedY == -1) {
                camY = tileMap.rows * TileMap.tileHeight / 2;
                if (tileMap.rows % 2 != 0) {
                    camY += TileMap.tileHeight / 2;
                }
            } else {
                camY = savedY;
            }

            clampOffset();
            // Leftmost buffered tile is the column holding cameraX, or the one before it when
            // cameraX sits on a tile edge (16-pixel tiles: 50 gives 3, 48 gives 2). It is then
            // clamped to 0..cols-bufferCols so the buffer never runs past the map.
            bufferOffsetX = cameraX % TileMap.tileWidth != 0 ? cameraX / TileMap.tileWidth : cameraX / TileMap.tileWidth - 1;
            bufferOffsetY = cameraY % TileMap.tileHeight != 0 ? cameraY / TileMap.tileHeight : cameraY / TileMap.tileHeight - 1;
            if (bufferOffsetX < 0) {
                bufferOffsetX = 0;
            } else if (bufferOffsetX > tileMap.cols - bufferCols) {
                bufferOffsetX = tileMap.cols - bufferCols;
            }
            if (bufferOffsetY < 0) {
                bufferOffsetY = 0;
            } else if (bufferOffsetY > tileMap.rows - bufferRows) {
                bufferOffsetY = tileMap.rows - bufferRows;
            }
            redrawBuffer();

            // Draw position is minus the buffered pixels left of cameraX, shifted back by half the
            // amount the visible tiles exceed the screen.
            bufferDrawX = -1 * (cameraX - bufferOffsetX * TileMap.tileWidth) - (visibleCols * TileMap.tileWidth - display.screenWidth) / 2;
            bufferDrawY = -1 * (cameraY - bufferOffsetY * TileMap.tileHeight) - (visibleRows * TileMap.tileHeight - display.screenHeight) / 2;


            mapLoader.mapText = null;
        }

        loadHitAnims();

        if (phase == 13) {
            setProgress(10, true);
        }

        mapLoader.loadMap(mapId);
        // Each map object becomes a type-0, variant-5 MovingActor in movingActors, which
        // checkCollision tests, so placed objects block movement.
        if (tileMap.mapObjects != null && tileMap.mapObjects.length != 0) {
            for (int idx = 0; idx < tileMap.mapObjects.length; idx++) {
                MovingActor actor;
                actor = new MovingActor(instance, 99, 0, tileMap.mapObjects[idx].x, tileMap.mapObjects[idx].y);

                actor.animationSet = (byte) tileMap.mapObjects[idx].type;
                actor.variant = 5;
                actor.type = 0;
                actor.canTurn = true;
                instance.movingActors.addElement(actor);
            }
        }
        if (GraphicsUtil.particlesActive) {
            GraphicsUtil.startParticles(GraphicsUtil.particleCount);
        } else {
            GraphicsUtil.stopParticles();
        }
        System.gc();
    }


    /**
     * Applies item i, then always saves to slot 0, even for unknown ids that only print an error.
     */
    private void runAction(int i) {
        switch (i) {
            case -1:
                break;
            case 0:
                SmsPayment.applyPurchase(i);
                break;
            case 1:
                gold += 30000;
                Object placeholder = null;
                SpawnState product = new SpawnState(5, 14);
                hero.addItems(product, 1);

                SpawnState product2 = new SpawnState(5, 18);
                hero.addItems(product2, 1);
                break;
            case 2:
                hero.addLevels(3);
                gold += 5000;
                break;
            case 3:
                {
                    int itemIndex;
                    // Pick 0 grants item types 0 and 1 at their last level; any other pick grants
                    // types 2 to 4.
                    if (ShopMenu.lastCursor == 0) {
                        for (itemIndex = 0; itemIndex < 2; itemIndex++) {
                            giveItems(itemIndex, ItemManager.itemTypes[itemIndex].items.length - 1, 1, true);
                        }
                        break;
                    }
                    for (itemIndex = 2; itemIndex < 5; itemIndex++) {
                        giveItems(itemIndex, ItemManager.itemTypes[itemIndex].items.length - 1, 1, true);
                    }
                }
                break;
            case 4:
                instance.hero.resetSkillSlots();
                break;
            case 5:
                {
                    bullets.removeAllElements();
                    effects.removeAllElements();
                    hero.visible = true;
                    hero.initialized = true;
                    hero.dead = false;

                    hero.setState(hero.state % 4, 0, -1);
                    hero.addLevels(1);
                    hero.hp = hero.maxHp;
                    hero.mp = hero.maxMp;
                    hero.lastSkillId = -1;
                    hero.pathIndex = -1;


                    shakeLevel = -1;
                    hero.invincibleTicks = 75;
                    int enemyCount = enemies.size();
                    for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
                        Creature enemy;
                        // Only visible, initialized enemies are hurt: level 10 and above lose half
                        // their hp, lower ones drop to 0. Every enemy still gets setLoopForever.
                        if ((enemy = (Creature) enemies.elementAt(enemyIndex)).visible && enemy.initialized) {
                            enemy.phase = 0;
                            if (enemy.level >= 10) {
                                enemy.hp = enemy.hp / 2;
                            } else {
                                enemy.hp = 0;
                            }
                        }
                        enemy.setLoopForever();
                    }
                    hero.loop = false;
                    gold += 3000;
                }
                break;
            case 6:
                {
                    hero.skillPoints = hero.skillPoints + 10;
                    // Item id is a multiple of 5 plus 4.
                    product = new SpawnState(8, GraphicsUtil.randomInt(6) * 5 + 4);
                    hero.addItems(product, 1);
                }
                break;
            case 7:
            case 8:
                {
                    SmsPayment.applyPurchase(i);
                    product = new SpawnState(5, 5);
                    hero.addItems(product, 50);
                    product2 = new SpawnState(5, 11);
                    hero.addItems(product2, 50);
                    gold += 10000;
                }
                break;
            case 9:
                SmsPayment.applyPurchase(i);
                break;
            case 10:
                spawnRow(8);
                break;
            case 11:
                spawnRow(12);
                break;
            case 12:
                spawnRow(16);
                break;
            case 13:
                spawnRow(20);
                break;
            case 14:
                giveItems(9, 5, 1, true);
                giveItems(9, 11, 1, true);
                giveItems(9, 17, 1, true);
                giveItems(9, 23, 1, true);
                giveItems(9, 29, 1, true);
                break;
            default:
                System.out.print(new StringBuffer().append("sms error").append(i).toString());
                break;
        }
        GameStorage storage;
        storage = new GameStorage(instance, display);

        storage.saveGame(0);
    }


    /**
     * Gives item types 0 to 4, one each, at level row.
     */
    private void spawnRow(int row) {
        for (int itemType = 0; itemType < 5; itemType++) {
            giveItems(itemType, row, 1, true);
        }
    }


    /**
     * Sends the pending payment and applies it through runAction on success. A failed item 5
     * clears sprites and drops and calls exitToMenu. sending and pendingItem are reset after either
     * outcome.
     */
    public final void confirmPayment() {
        String msg = SmsPayment.buildMessage(SmsPayment.pendingItem, null);
        String jixingId = display.midlet.getAppProperty("jixingID");

        // The tag is "##" followed by the channel id and the jixingID application property.
        boolean success = AdState.runSession(display.midlet, display, msg, SmsPayment.price, 0, MainCanvas.gameName, new StringBuffer().append("##").append(SmsPayment.channelId).append(jixingId).toString());

        SmsPayment.sending = false;
        if (success) {

            runAction(SmsPayment.pendingItem);
        } else if (SmsPayment.pendingItem == 5) {
            popupQueue.removeAllElements();
            toastQueue.removeAllElements();
            exitToMenu();
        }
        SmsPayment.pendingItem = -1;
        display.clearKeys();
    }


    /**
     * Returns the tiles under a pixel rectangle as {col, row} pairs, column by column. A left edge
     * on a tile boundary gives a single column whatever the width, and a top edge on a boundary
     * gives a single row. Otherwise the span runs to the tile holding x+width. With 16-pixel
     * tiles, x 20 and width 20 give columns 1 and 2.
     */
    static int[][] tilesInRect(int x, int y, int width, int height) {
        int startCol = x / TileMap.tileWidth;

        int endCol;
        if (x % TileMap.tileWidth == 0) {
            endCol = startCol;
        } else {
            endCol = (x + width) / TileMap.tileWidth;
        }

        int startRow = y / TileMap.tileHeight;

        int endRow;
        if (y % TileMap.tileHeight == 0) {
            endRow = startRow;
        } else {
            endRow = (y + height) / TileMap.tileHeight;
        }

        int[][] tiles = new int[(endCol - startCol + 1) * (endRow - startRow + 1)][2];
        int index = 0;

        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                tiles[index][0] = col;
                tiles[index][1] = row;
                index++;
            }
        }
        return tiles;
    }


    /**
     * 碰撞检测
     */
    private int checkCollision(PathSprite s, int newX, int newY) {

        // Tests s placed at newX, newY. Returns 0 when clear or when s has no body frame, and 1
        // when blocked. Returns 2 on touching a type-6 actor, and 3 when a variant-1 s touches a
        // type-5 actor. Actors are tested before boxes and the first hit wins.
        Frame frame1;
        if ((frame1 = Animation.getBodyRect(imageCache.getAnimation(s.animationSet, s.variant), s.state, s.frame)) == null) {
            return 0;
        }
        frame1.x += newX;
        frame1.y += newY;

        int size1 = movingActors.size();
        for (int i1 = 0; i1 < size1; i1++) {
            MovingActor actor = (MovingActor) movingActors.elementAt(i1);
            Frame frame2;
            if ((frame2 = Animation.getBodyRect(imageCache.getAnimation(actor.animationSet, actor.variant), actor.state, actor.frame)) != null) {
                frame2.x += actor.offsetX;
                frame2.y += actor.offsetY;

                // Skipped are actors of the same group when s is variant 3, type-3 actors, and
                // type-1 actors not yet started.
                if ((s.animationId != actor.animationId || s.variant != 3) && actor.type != 3 && (actor
                        .type != 1
                        || actor.started)) {
                    // A variant-0 s is tested against a type-5 actor's hit rectangle, not its
                    // body, and can only be blocked by it.
                    if (actor.type == 5 && s.variant == 0) {
                        Frame frame3;
                        if ((frame3 = Animation.getHitRect(imageCache.getAnimation(actor.animationSet, actor.variant), actor.state, actor.frame)) != null) {
                            frame3.x += actor.offsetX;
                            frame3.y += actor.offsetY;
                            if (GraphicsUtil.rectsOverlap(frame1.x, frame1.y, frame1.width, frame1.height, frame3.x, frame3.y, frame3.width, frame3.height)) {
                                return 1;
                            }
                        }
                    } else if (GraphicsUtil.rectsOverlap(frame1.x, frame1.y, frame1.width, frame1.height, frame2.x, frame2.y, frame2.width, frame2.height)) {
                        if (actor.type == 6) {
                            return 2;
                        }
                        if (actor.type == 5 && s.variant == 1) {
                            return 3;
                        }
                        return 1;
                    }
                }
            }
        }
        int size2 = boxes.size();
        for (int i3 = 0; i3 < size2; i3++) {
            MapBox box;
            Frame boxFrame;
            // Decorations in states below 2 never block.
            if ((box = (MapBox) boxes.elementAt(i3)).kind < 2) {
                continue;
            }
            if ((boxFrame = Animation.getBodyRect(boxAnim, box.kind, 0)) == null) {
                continue;
            }
            boxFrame.x += box.x;
            boxFrame.y += box.y;
            if (GraphicsUtil.rectsOverlap(boxFrame.x, boxFrame.y, boxFrame.width, boxFrame.height, frame1.x, frame1.y, frame1.width, frame1.height)) {
                return 1;
            }
        }
        return 0;
    }


    /**
     * Returns 1 if one step of s.speed in dir is blocked, else 0. Directions are 0 up, 1 down, 2
     * left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right.
     */
    final int tryMove(PathSprite s, int dir) {
        int newX = s.offsetX;
        int newY = s.offsetY;
        Frame frame = Animation.getBodyRect(imageCache.getAnimation(s.animationSet, s.variant), s.state, s.frame);

        switch (dir) {
            case 0:
                newY -= s.speed;
                break;
            case 1:
                newY += s.speed;
                break;
            case 2:
                newX -= s.speed;
                break;
            case 3:
                newX += s.speed;
                break;
            case 4:
                newY -= s.speed;
                newX -= s.speed;
                break;
            case 5:
                newY -= s.speed;
                newX += s.speed;
                break;
            case 6:
                newY += s.speed;
                newX -= s.speed;
                break;
            case 7:
                newY += s.speed;
                newX += s.speed;
                break;
            default:
                break;
        }
        int hit;
        if ((hit = checkCollision(s, newX, newY)) == 1) {
            return 1;
        }
        // A type-6 actor lets s through with no tile test.
        if (hit == 2) {
            return 0;
        }
        // On a type-5 contact the tile test moves 40 pixels further along dir, but only when both
        // BlockMover flags are set and movedByBlock is false. Otherwise s passes with no tile test.
        if (hit == 3) {
            if (!BlockMover.overlapsSwitch) {
                return 0;
            }
            if (!BlockMover.overlapsTarget) {
                return 0;
            }
            if (movedByBlock) {
                return 0;
            }
            switch (dir) {
                case 0:
                    newY -= 40;
                    break;
                case 1:
                    newY += 40;
                    break;
                case 2:
                    newX -= 40;
                    break;
                case 3:
                    newX += 40;
                    break;
                case 4:
                    newY -= 40;

                    newX -= 40;
                    break;
                case 5:
                    newY -= 40;
                    newX += 40;
                    break;
                case 6:
                    newY += 40;
                    newX -= 40;
                    break;
                case 7:
                    newY += 40;
                    newX += 40;
                    break;
                default:
                    break;
            }
        }
        // A tile outside the map blocks, as does an empty tile (0) on layer 0 or a nonzero
        // getTileValue on any layer but the last. The last layer never blocks.
        int[][] tiles = tilesInRect(newX + frame.x, newY + frame.y, frame.width, frame.height);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][0] < 0 || tiles[i][0] >= tileMap.cols || tiles[i][1] < 0 || tiles[i][1] >= tileMap.rows) {
                return 1;
            }
            int layer;
            for (layer = 0; layer < tileMap.layers.length - 1; layer++) {
                short tile = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
                if (layer == 0 && tile == 0) {
                    return 1;
                }
                if (tileMap.getTileValue(tile) != 0) {
                    return 1;
                }
            }
        }
        return 0;
    }


    /**
     * Probes a 16-pixel step, where diagonals count as pure up or down. Returns 1 when an actor
     * blocks or when the first covered tile is free. Returns -1 when only the first tile is
     * blocked. Returns 0 when the body stays in one tile, leaves the map, touches empty ground,
     * meets a type-6 actor, or when both the first and a later tile are blocked.
     */
    private int tryStep(PathSprite s, int dir) {
        int newX = s.offsetX;
        int newY = s.offsetY;
        switch (dir) {
            default:
                break;
            case 0:
            case 4:
            case 5:
                newY -= 16;
                break;
            case 1:
            case 6:
            case 7:
                newY += 16;
                break;
            case 2:
                newX -= 16;
                break;
            case 3:
                newX += 16;
                break;
        }
        Frame frame = Animation.getBodyRect(imageCache.getAnimation(s.animationSet, s.variant), s.state, s.frame);

        int check;
        /*如果碰撞 直接返回Ｔ*/
        if ((check = checkCollision(s, newX, newY)) == 1) {
            return 1;
        }
        if (check == 2) {
            return 0;
        }
        int[][] tiles = tilesInRect(newX + frame.x, newY + frame.y, frame.width, frame.height);
        if (tiles.length == 1) {
            return 0;
        }
        int firstResult = 1;
        int laterResult = -1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][0] < 0 || tiles[i][0] >= tileMap.cols || tiles[i][1] < 0 || tiles[i][1] >= tileMap.rows) {
                return 0;
            }
            for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
                short tile = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
                if (layer == 0 && tile == 0) {
                    return 0;
                }
                if (tileMap.getTileValue(tile) != 0) {
                    if (i == 0) {
                        firstResult = 0;
                        continue;
                    }
                    laterResult = 0;
                }
            }
        }
        if (firstResult != 0) {
            return firstResult;
        }
        if (laterResult != 0) {
            return laterResult;
        }
        return 0;
    }


    /**
     * Takes tile coordinates and returns 1 outside the map or on a blocking tile, by the same rule
     * as tryMove, else 0.
     */
    final int isBlocked(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX > tileMap.cols - 1 || tileY > tileMap.rows - 1) {
            return 1;
        }
        for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
            short tile = tileMap.layers[layer][tileX][tileY];
            if (layer == 0 && tile == 0) {
                return 1;
            }
            if (tileMap.getTileValue(tile) != 0) {
                return 1;
            }
        }
        return 0;
    }


    /**
     * Re-centers on the given pixels (-1 centers that axis) and repaints the whole buffer into the
     * existing image. That image must already have the size these cell counts give.
     */
    final void scrollTo(int newCamX, int newCamY) {
        int tilesWide = display.screenWidth % TileMap.tileWidth != 0 ? display.screenWidth / TileMap.tileWidth + 1 : display.screenWidth
                / TileMap.tileWidth;
        int tilesHigh = display.screenHeight % TileMap.tileHeight != 0 ? display.screenHeight / TileMap.tileHeight + 1 : display.screenHeight
                / TileMap.tileHeight;

        if (tileMap.cols - 2 < tilesWide) {
            visibleCols = tileMap.cols;
            bufferCols = tileMap.cols;
        } else {
            visibleCols = tilesWide;
            bufferCols = visibleCols + 1;
        }
        if (tileMap.rows - 2 < tilesHigh) {
            visibleRows = tileMap.rows;
            bufferRows = tileMap.rows;
        } else {
            visibleRows = tilesHigh;
            bufferRows = visibleRows + 1;
        }
        if (newCamX == -1) {
            camX = tileMap.cols * TileMap.tileWidth / 2 + TileMap.tileWidth;
            if (tileMap.cols % 2 != 0) {
                camX += TileMap.tileWidth / 2;
            }
        } else {
            camX = newCamX;
        }
        if (newCamY == -1) {
            camY = tileMap.rows * TileMap.tileHeight / 2;
            if (tileMap.rows % 2 != 0) {
                camY += TileMap.tileHeight / 2;
            }
        } else {
            camY = newCamY;
        }
        clampOffset();
        /*左侧边距*/
        bufferOffsetX = cameraX % TileMap.tileWidth != 0 ? cameraX / TileMap.tileWidth : cameraX / TileMap.tileWidth - 1;
        /*上侧边距*/
        bufferOffsetY = cameraY % TileMap.tileHeight != 0 ? cameraY / TileMap.tileHeight : cameraY / TileMap.tileHeight - 1;
        if (bufferOffsetX < 0) {
            bufferOffsetX = 0;
        } else if (bufferOffsetX > tileMap.cols - bufferCols) {
            bufferOffsetX = tileMap.cols - bufferCols;
        }
        if (bufferOffsetY < 0) {
            bufferOffsetY = 0;
        } else if (bufferOffsetY > tileMap.rows - bufferRows) {
            bufferOffsetY = tileMap.rows - bufferRows;
        }

        if (bufferGraphics == null) {
            bufferGraphics = buffer.getGraphics();
        }
        for (int col = 0; col < bufferCols; col++) {
            for (int row = 0; row < bufferRows; row++) {
                // Stops only the rows of this column once the map edge is reached.
                if (col + bufferOffsetX >= tileMap.cols || row + bufferOffsetY >= tileMap.rows) {
                    break;
                }

                tileMap.drawCell(bufferGraphics, col * TileMap.tileWidth, row * TileMap.tileHeight, col + bufferOffsetX, row + bufferOffsetY);
            }
        }
        // The repaint starts at the buffer's top-left, so the ring origin returns to 0.
        bufferGraphics = null;
        viewportShiftCol = 0;
        viewportShiftRow = 0;
        /*加载画图的左边距*/
        bufferDrawX = -1 * (cameraX - bufferOffsetX * TileMap.tileWidth) - (visibleCols * TileMap.tileWidth - display.screenWidth) / 2;
        /*加载左上角边距*/
        bufferDrawY = (-1 * (cameraY - bufferOffsetY * TileMap.tileHeight) - (visibleRows * TileMap.tileHeight - display.screenHeight) / 2);
    }


    /**
     * 画面向上卷动
     */
    private void scrollUp(int dy) {
        // Moves the view up by dy pixels. The move is undone if camY would go negative or the
        // hero's body top would go above 0.
        camY -= dy;
        /*目前坐标*/
        if (camY < 0) {
            camY += dy;
            return;
        }
        Frame frame = Animation.getBodyRect(imageCache.getAnimation(hero.animationSet, hero.variant), hero.state, hero.frame);
        if (camY + frame.y < 0) {
            camY += dy;
            return;
        }

        clampOffset();
        // At the map's top or bottom limit the buffer is not scrolled.
        int top = camY - visibleRows * TileMap.tileHeight / 2;
        if (top < 0 || top >= tileMap.rows * TileMap.tileHeight - visibleRows * TileMap.tileHeight) {
            return;
        }
        // While the draw offset stays within half the spare height, only the offset moves; past
        // that a new top row is needed.
        int scrollDelta = bufferDrawY + dy;
        if (scrollDelta > (display.screenHeight - visibleRows * TileMap.tileHeight) / 2) {
            int rowOffset;
            // A new top row: the ring origin row steps back, wrapping to bufferRows-1, and is
            // repainted with map row bufferOffsetY. Columns before viewportShiftCol hold the far end
            // of the buffered span after the wrap. Then the draw offset moves back one tile. With
            // no row above the map, the offset is left unchanged.
            if ((rowOffset = bufferOffsetY - 1) >= 0) {
                bufferOffsetY = rowOffset;
                viewportShiftRow--;
                if (viewportShiftRow < 0) {
                    viewportShiftRow = bufferRows - 1;
                }
                if (bufferGraphics == null) {
                    bufferGraphics = buffer.getGraphics();
                }
                for (int col = 0; col < viewportShiftCol; col++) {
                    tileMap.drawCell(bufferGraphics, col * TileMap.tileWidth, viewportShiftRow * TileMap.tileHeight, col
                            + bufferOffsetX + (bufferCols - viewportShiftCol), bufferOffsetY);
                }
                for (int col = viewportShiftCol; col < bufferCols; col++) {
                    tileMap.drawCell(bufferGraphics, col * TileMap.tileWidth, viewportShiftRow * TileMap.tileHeight, col - viewportShiftCol
                            + bufferOffsetX, bufferOffsetY);
                }
                bufferGraphics = null;
                bufferDrawY = scrollDelta - TileMap.tileHeight;
            }
            return;
        }
        bufferDrawY = scrollDelta;
    }


	/**
	 * Moves the focus point right by d pixels and undoes the move if it would leave the map.
	 */
	private void scrollRight(int d) {
		camX += d;

		if (camX > tileMap.cols * tileMap.tileWidth) {
			camX -= d;
			return;
		}

		Frame frm = Animation.getBodyRect(imageCache.getAnimation(hero.animationSet, hero.variant), hero.state,
				hero.frame);
		// Also rejects the step if the hero's current frame would stick out past the map's right
		// edge.
		boolean pastEdge = camX + frm.x + frm.width > tileMap.cols * tileMap.tileWidth;

		if (pastEdge) {
			camX -= d;
			return;
		}

		clampOffset(); // 自动把 scrollX 限制在地图边界内
		int viewLeft = camX - visibleCols * tileMap.tileWidth / 2;
		// While the camera is pinned at a map edge, the buffer does not scroll.
		if (viewLeft <= 0 || viewLeft > tileMap.cols * tileMap.tileWidth - visibleCols * tileMap.tileWidth) {
			return;
		}

		int newX = bufferDrawX - d;
		// Right side is the right edge of the centered view, screenWidth minus the side margin;
		// once the buffer's right edge passes it, a new column is needed.
		if (newX + bufferCols * tileMap.tileWidth < display.screenWidth
				- (display.screenWidth - visibleCols * tileMap.tileWidth) / 2) {
			// At the last map column the step is dropped, leaving bufferDrawX unchanged.
			if (bufferOffsetX + 1 + bufferCols <= tileMap.cols) {
				bufferOffsetX++;
			} else {
				return;
			}

			// The new rightmost column goes into slot viewportShiftCol, which held the column that
			// just scrolled off the left.
			if (bufferGraphics == null) {
				bufferGraphics = buffer.getGraphics();
			}

			// 1. draw newly needed column to the right (circular buffer)
			for (int j = 0; j < viewportShiftRow; j++) {
				tileMap.drawCell(bufferGraphics,
						viewportShiftCol * tileMap.tileWidth,
						j * tileMap.tileHeight,
						bufferCols - 1 + bufferOffsetX,
						j + bufferOffsetY + (bufferRows - viewportShiftRow));
			}
			// The rows are split because vertical wrap applies too: buffer rows below
			// viewportShiftRow hold the bottom map rows of the buffer.
			for (int j = viewportShiftRow; j < bufferRows; j++) {
				tileMap.drawCell(bufferGraphics,
						viewportShiftCol * tileMap.tileWidth,
						j * tileMap.tileHeight,
						bufferCols - 1 + bufferOffsetX,
						j - viewportShiftRow + bufferOffsetY);
			}

			// 2. circular buffer index advance
			viewportShiftCol++;
			// Example: with 10 buffer columns and slot 3 holding column 5, column 15 is drawn into
			// slot 3 and slot 4 becomes the leftmost, holding column 6.
			if (viewportShiftCol % bufferCols == 0) {
				viewportShiftCol = 0;
			}

			// Dropped after each use, so redrawBuffer needs the caller to set bufferGraphics
			// first.
			bufferGraphics = null;

			// The buffer now starts one cell further right, so its screen x moves right by one
			// tile.
			bufferDrawX = newX + tileMap.tileWidth;
		} else {
			bufferDrawX = newX;
		}
	}


	/**
	 * Same scheme as scrollRight for rows, but without the hero-frame edge check.
	 */
	private void scrollDown(int d) {
		camY += d;

		if (camY > tileMap.rows * tileMap.tileHeight) {
			camY -= d;
			return;
		}

		if (camY > tileMap.rows * tileMap.tileHeight) {
			camY -= d;
			return;
		}

		clampOffset();
		int viewTop = camY - visibleRows * tileMap.tileHeight / 2;
		if (viewTop <= 0 || viewTop > tileMap.rows * tileMap.tileHeight - visibleRows * tileMap.tileHeight) {
			return;
		}

		int newY = bufferDrawY - d;
		if (newY + bufferRows * tileMap.tileHeight < display.screenHeight
				- (display.screenHeight - visibleRows * tileMap.tileHeight) / 2) {
			if (bufferOffsetY + 1 + bufferRows <= tileMap.rows) {
				bufferOffsetY++;
			} else {
				return;
			}

			if (bufferGraphics == null) {
				bufferGraphics = buffer.getGraphics();
			}

			// 1. draw newly needed row at bottom (circular buffer)
			for (int i = 0; i < viewportShiftCol; i++) {
				tileMap.drawCell(bufferGraphics,
						i * tileMap.tileWidth,
						viewportShiftRow * tileMap.tileHeight,
						i + bufferOffsetX + (bufferCols - viewportShiftCol),
						bufferRows - 1 + bufferOffsetY);
			}
			for (int i = viewportShiftCol; i < bufferCols; i++) {
				tileMap.drawCell(bufferGraphics,
						i * tileMap.tileWidth,
						viewportShiftRow * tileMap.tileHeight,
						i - viewportShiftCol + bufferOffsetX,
						bufferRows - 1 + bufferOffsetY);
			}

			// 2. circular buffer index advance
			viewportShiftRow++;
			if (viewportShiftRow % bufferRows == 0) {
				viewportShiftRow = 0;
			}

			bufferGraphics = null;

			bufferDrawY = newY + tileMap.tileHeight;
		} else {
			bufferDrawY = newY;
		}

	}


	/**
	 * Mirror of scrollRight with a slightly different camera-edge test: viewLeft of 0 still
	 * scrolls and the maximum does not.
	 */
	private void scrollLeft(int d) {
		camX -= d;

		if (camX < 0) {
			camX += d;
			return;
		}

		Frame frm = Animation.getBodyRect(imageCache.getAnimation(hero.animationSet, hero.variant), hero.state,
				hero.frame);
		boolean pastEdge = camX + frm.x < 0;

		if (pastEdge) {
			camX += d;
			return;
		}

		clampOffset(); // 自动把 scrollX 限制在地图边界内
		int viewLeft = camX - visibleCols * tileMap.tileWidth / 2;
		if (viewLeft < 0 || viewLeft >= tileMap.cols * tileMap.tileWidth - visibleCols * tileMap.tileWidth) {
			return;
		}

		int newX = bufferDrawX + d;
		if (newX > (display.screenWidth
				- visibleCols * tileMap.tileWidth) / 2) {
			if (bufferOffsetX - 1 >= 0) {
				bufferOffsetX--;
			} else {
				return;
			}

			// circular buffer index retreat
			viewportShiftCol--;
			if (viewportShiftCol < 0) {
				viewportShiftCol = bufferCols - 1;
			}

			// 重绘整列背景
			if (bufferGraphics == null) {
				bufferGraphics = buffer.getGraphics();
			}

			// The index is stepped back before drawing, the reverse of scrollRight, so the new
			// leftmost column lands in the slot of the column that left on the right.
			for (int col = 0; col < 1; col++) {
				for (int row = 0; row < viewportShiftRow; row++) {
					tileMap.drawCell(bufferGraphics,
							viewportShiftCol * tileMap.tileWidth,
							row * tileMap.tileHeight,
							bufferOffsetX,
							row + bufferOffsetY + (bufferRows - viewportShiftRow));
				}
			}

			for (int col = 0; col < 1; col++) {
				for (int row = viewportShiftRow; row < bufferRows; row++) {
					tileMap.drawCell(bufferGraphics,
							viewportShiftCol * tileMap.tileWidth,
							row * tileMap.tileHeight,
							bufferOffsetX,
							row - viewportShiftRow + bufferOffsetY);
				}
			}

			bufferGraphics = null;

			// The buffer now starts one cell further left, so its screen x moves left by one tile.
			bufferDrawX = newX - tileMap.tileWidth;
		} else {
			bufferDrawX = newX;
		}
	}


	/**
	 * 重绘整个缓冲区
	 */
	private void redrawBuffer() {
		// Rebuilds every slot in plain order. Cells past the map edge are left as they were.
		for (int col = 0; col < bufferCols; col++) {
			for (int row = 0; row < bufferRows; row++) {

				if (col + bufferOffsetX < tileMap.cols && row + bufferOffsetY < tileMap.rows) {
					tileMap.drawCell(bufferGraphics, col * tileMap.tileWidth, row * tileMap.tileHeight,
							col + bufferOffsetX, row + bufferOffsetY);
				} else {
					continue;
				}
			}
		}

		bufferGraphics = null;
		// After a full redraw the buffer is no longer wrapped, so both shift counters go back to
		// 0.
		viewportShiftCol = 0;
		viewportShiftRow = 0;
	}


	/**
	 * 将滚动位置限制在地图范围内
	 */
	private void clampOffset() {
		// Centers the camera on the focus point and clamps it to the map. Example: 40 columns of
		// 16 px with visibleCols 15 gives a maximum of 640-240=400; offsetX 100 gives 100-120=-20,
		// clamped to 0.
		cameraX = camX - visibleCols * tileMap.tileWidth / 2;
		if (cameraX < 0)
			cameraX = 0;
		else if (cameraX > tileMap.cols * tileMap.tileWidth - visibleCols * tileMap.tileWidth)
			cameraX = tileMap.cols * tileMap.tileWidth - visibleCols * tileMap.tileWidth;

		cameraY = camY - visibleRows * tileMap.tileHeight / 2;
		if (cameraY < 0)
			cameraY = 0;
		else if (cameraY > tileMap.rows * tileMap.tileHeight - visibleRows * tileMap.tileHeight)
			cameraY = tileMap.rows * tileMap.tileHeight - visibleRows * tileMap.tileHeight;
	}


	/**
	 * 绘制MAP，直接粘贴buffer，buffer就是已经绘制好的图片。
	 * 分为四个区域，buffer的四个区域映射到屏幕上的四个区域
	 */
	private void paintMap(Graphics g) {

		// shakeX and shakeY are added to every draw position below.
		int offX = shakeX, offY = shakeY;

		if (buffer == null)
			return;

		// 地图宽小于屏幕宽，居中绘制
		if (tileMap.cols * tileMap.tileWidth <= display.screenWidth) {
			// A map no narrower than the screen keeps the bufferDrawX from scrolling; a narrower one is
			// centered and bufferDrawX is overwritten.
			bufferDrawX = (display.screenWidth - tileMap.cols * tileMap.tileWidth) >> 1;
		}

		// 地图高小于屏幕高，居中绘制
		if (tileMap.rows * tileMap.tileHeight <= display.screenHeight) {
			bufferDrawY = (display.screenHeight - tileMap.rows * tileMap.tileHeight) >> 1;
		}

		// 正常绘制
		if (viewportShiftCol == 0 && viewportShiftRow == 0) {
			g.drawImage(buffer, bufferDrawX + offX, bufferDrawY + offY, 0);
		} else if (viewportShiftCol != 0 && viewportShiftRow == 0) {
			// 左到右置换
			GraphicsUtil.drawImageClipped(g, buffer, bufferDrawX + offX, bufferDrawY + offY,
					viewportShiftCol * tileMap.tileWidth, 0,
					(bufferCols - viewportShiftCol) * tileMap.tileWidth, bufferRows * tileMap.tileHeight);
			GraphicsUtil.drawImageClipped(g, buffer, bufferDrawX + offX + (bufferCols - viewportShiftCol) * tileMap.tileWidth,
					bufferDrawY + offY,
					0, 0, viewportShiftCol * tileMap.tileWidth, bufferRows * tileMap.tileHeight);
		} else if (viewportShiftCol == 0 && viewportShiftRow != 0) {
			// 上到下置换
			GraphicsUtil.drawImageClipped(g, buffer, bufferDrawX + offX, bufferDrawY + offY,
					0, viewportShiftRow * tileMap.tileHeight,
					bufferCols * tileMap.tileWidth, (bufferRows - viewportShiftRow) * tileMap.tileHeight);
			GraphicsUtil.drawImageClipped(g, buffer, bufferDrawX + offX,
					bufferDrawY + offY + (bufferRows - viewportShiftRow) * tileMap.tileHeight,
					0, 0, bufferCols * tileMap.tileWidth, viewportShiftRow * tileMap.tileHeight);
		} else {
			// Both axes wrapped: the four buffer quadrants are swapped diagonally so the slot at
			// (viewportShiftCol, viewportShiftRow) lands at the top-left.
			GraphicsUtil.drawImageClipped(g, buffer, bufferDrawX + offX, bufferDrawY + offY,
					viewportShiftCol * tileMap.tileWidth, viewportShiftRow * tileMap.tileHeight,
					(bufferCols - viewportShiftCol) * tileMap.tileWidth,
					(bufferRows - viewportShiftRow) * tileMap.tileHeight);

			GraphicsUtil.drawImageClipped(g, buffer, bufferDrawX + offX,
					bufferDrawY + offY + (bufferRows - viewportShiftRow) * tileMap.tileHeight,
					viewportShiftCol * tileMap.tileWidth, 0,
					(bufferCols - viewportShiftCol) * tileMap.tileWidth,
					viewportShiftRow * tileMap.tileHeight);

			GraphicsUtil.drawImageClipped(g, buffer,
					bufferDrawX + offX + (bufferCols - viewportShiftCol) * tileMap.tileWidth,
					bufferDrawY + offY,
					0, viewportShiftRow * tileMap.tileHeight,
					viewportShiftCol * tileMap.tileWidth,
					(bufferRows - viewportShiftRow) * tileMap.tileHeight);

			GraphicsUtil.drawImageClipped(g, buffer,
					bufferDrawX + offX + (bufferCols - viewportShiftCol) * tileMap.tileWidth,
					bufferDrawY + offY + (bufferRows - viewportShiftRow) * tileMap.tileHeight,
					0, 0, viewportShiftCol * tileMap.tileWidth, viewportShiftRow * tileMap.tileHeight);
		}

	}


	private void openPetMenu() {
		// Created on first use and reused afterwards; key state is cleared once it opens.
		if (petMenu == null) {
			petMenu = new PetMenu(this);
		}
		petMenu.load();
		display.clearKeys();
	}


	private void openShopMenu() {
		if (shopMenu == null) {
			shopMenu = new ShopMenu(this);
		}
		shopMenu.reset();
		display.clearKeys();
	}


    public final void draw(Graphics g) {
        drawState: switch (phase) {
            case 23:
                drawScene(g);
                break;

            case 1:
            case 5:
            case 6:
            case 11:
            case 15:
            case 21:
            case 24:
                // backgroundMode 0 selects drawScene and any other value selects paintScene. The
                // same choice repeats in the other scene states.
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                break;

            case 7:
                paintMap(g);
                drawTopLayer(g);
                // In the map states the panel field must already be set. The map is painted first
                // so the panel draws over it.
                inventoryPanel.paint(g);
                break;

            case 8:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                GraphicsUtil.drawMenuBox(g, labelTexts, menuCursor);
                break;

            case 9:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                switch (transitionType) {
                    default:
                        break;

                    case -1:
                        drawFade(g);
                        break;

                    case 0:
                    case 1:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= columnCount; i++) {
                            for (int j = 0; j <= rowCount; j++) {
                                // Each block starts half a spacing before its grid point. The <=
                                // bounds include both edges, so the last row and column are
                                // covered.
                                g.fillRect(i * cellSpacing - cellSpacing / 2, j * cellSpacing - cellSpacing / 2, blockSize,
                                        blockSize);
                            }
                        }
                        break;

                    case 2:
                    case 3:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= columnCount; i++) {
                            g.fillRect(i * cellSpacing - cellSpacing / 2, 0, blockSize, display.screenHeight + 32);
                        }
                        break;

                    case 4:
                    case 5:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= rowCount; i++) {
                            g.fillRect(0, i * cellSpacing - cellSpacing / 2, display.screenWidth, blockSize);
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        g.setColor(0, 0, 0);
                        // columnWidths must hold at least columnCount entries. Unlike the other
                        // patterns, this loop stops before columnCount.
                        for (int i = 0; i < columnCount; i++) {
                            g.fillRect(i * cellSpacing - cellSpacing / 2, 0, columnWidths[i], display.screenHeight);
                        }
                        break;
                }
                break;

            case 10:
                paintMap(g);
                drawTopLayer(g);
                petMenu.paint(g);
                break;

            case 12:
                paintMap(g);
                drawTopLayer(g);
                shopMenu.draw(g);
                break;

            case 13:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight);
                // screenWidth * 100 * loadProgress / 10000 equals screenWidth * loadProgress /
                // 100, so loadProgress is a percentage. A 240 px screen at 50 gives a 120 px bar.
                int w = display.screenWidth * 100 * loadProgress / 10000;
                g.setColor(16711680);
                // The bar is inset 1 px inside the border drawn next, hence x 1 and width w - 2.
                g.fillRect(1, display.screenHeight - 5, w - 2, 4);
                g.setColor(16019054);
                g.drawRect(0, display.screenHeight - 6, display.screenWidth - 1, 5);
                int textY = display.screenHeight >> 1;
                g.setColor(255, 255, 255);
                if (loadingLines != null) {
                    for (int i = 0; i < loadingLines.length; i++) {
                        GraphicsUtil.drawMarkupText(g, loadingLines[i],
                                (display.getWidth() - MainCanvas.font.stringWidth(loadingLines[i])) >> 1, textY);
                        textY += MainCanvas.font.getHeight();
                    }
                }
                break;

            case 16:
                paintMap(g);
                drawTopLayer(g);
                if (cloudsVisible) {
                }
                break;

            case 17:
                paintMap(g);
                drawTopLayer(g);
                craftScreen.paint(g);
                break;

            case 18:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, display.getWidth(), display.getHeight());
                g.setColor(255, 255, 255);
                int h = MainCanvas.font.getHeight();
                for (int i = 0; i < textLines.length; i++) {
                    // lineIndex serves here as a vertical scroll offset. Lines are h + 3 px apart.
                    g.drawString(textLines[i], 5, lineIndex + i * (h + 3), 0);
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, display.getHeight() - h, display.getWidth(), h);
                g.setColor(255, 255, 255);
                // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which pins the label to the
                // bottom-right corner.
                g.drawString("Cuoi", display.screenWidth, display.getHeight(), 40);
                break;

            case 22:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                break;

            case 19:
                g.setClip(0, 0, display.screenWidth, display.screenHeight + 32);
                g.setColor(0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);
                switch (creditsMode) {
                    case 0:
                        // The window starts one sixth of the way down and spans two thirds of the
                        // screen height; lines outside it are clipped.
                        g.setClip(0, display.screenHeight / 6, display.screenWidth, (display.screenHeight << 1) / 3);
                        // Lines near the top of the window fade out towards black
                        for (int i = 0; i < creditLines.length; i++) {
                            // The threshold is 2 * (screenHeight / 6), because the shift binds
                            // looser than the division. With screenHeight 320 it is 106. Lines
                            // above 86 are black, then four lighter bands follow up to 106, and
                            // white is used below that.
                            if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 20) {
                                g.setColor(0);
                            } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 14) {
                                g.setColor(5592405);
                            } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 10) {
                                g.setColor(8947848);
                            } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 5) {
                                g.setColor(12303291);
                            } else if (scrollY + i * MainCanvas.fontHeight < display.screenHeight / 6 << 1) {
                                g.setColor(15658734);
                            } else {
                                g.setColor(16777215);
                            }
                            // Black lines are skipped rather than drawn onto the black background.
                            if (g.getColor() != 0) {
                                GraphicsUtil.drawMarkupText(g, creditLines[i], 10, scrollY + i * MainCanvas.fontHeight);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                // Any exception while drawing the dialogue only ends this state's drawing, and the
                // overlays below still run. One example is a charOffset value longer than the
                // current line, which makes substring throw.
                try {
                    if (backgroundMode == 0) {
                        drawScene(g);
                    } else {
                        paintScene(g);
                    }
                    g.setClip(0, 0, display.getWidth(), display.getHeight());
                    // Slide the portrait back into place
                    if (portraitOffset > 0) {
                        // The offset moves 5 px per frame toward 0 and is clamped so it never
                        // overshoots. Example: 12 goes to 7, then 2, then 0.
                        portraitOffset -= 5;
                        if (portraitOffset < 0) {
                            portraitOffset = 0;
                        }
                    } else if (portraitOffset < 0) {
                        portraitOffset += 5;
                        if (portraitOffset > 0) {
                            portraitOffset = 0;
                        }
                    }
                    if (portraitImage != null) {
                        // speakerId 0 puts the portrait at the left edge and any other value at
                        // the right. The portrait sits on top of the 65 px dialogue box.
                        g.drawImage(portraitImage,
                                (speakerId == 0 ? 0 : display.getWidth() - portraitImage.getWidth()) + portraitOffset,
                                display.getHeight() - 65 - portraitImage.getHeight(), 0);
                    }
                    BorderPainter.drawTiledBorder(g, boxImage, 0, display.getHeight() - 65,
                            display.screenWidth, 65);
                    // speakerName must be non-null here, and an empty name skips the name tab. The
                    // tab goes on the side opposite the portrait.
                    if (!speakerName.equals("")) {
                        BorderPainter.drawTiledBorder(g, boxImage, speakerId != 0 ? 0 : display.screenWidth
                                - MainCanvas.font.stringWidth(speakerName) - 20 - 1, display.getHeight()
                                - 65 - MainCanvas.fontHeight - 9,
                                MainCanvas.font.stringWidth(speakerName) + 20, MainCanvas.fontHeight + 10);
                        g.setClip(0, 0, display.screenWidth, display.getHeight());
                        g.setColor(16777215);
                        g.drawString(speakerName, speakerId != 0 ? 10 : display.screenWidth
                                - MainCanvas.font.stringWidth(speakerName) - 10, display.getHeight() - 65
                                - MainCanvas.fontHeight - 2 - 2, 0);
                    }
                    if (textLines != null) {
                        g.setColor(16777215);
                        // Lines before lineIndex are shown in full, while the current one shows
                        // only its first charOffset characters. A null entry ends the drawing.
                        for (int i = firstLine; i <= lineIndex; i++) {
                            if (i == lineIndex) {
                                if (textLines[lineIndex] == null) {
                                    // A labeled break leaves the whole state switch, not just this
                                    // loop. The bubble, banner, toast, ticker and quick-chat
                                    // overlays below are still drawn for this frame.
                                    break drawState;
                                }
                            } else if (textLines[i] == null) {
                                break drawState;
                            }
                            // The text block is centred vertically within 55 px of the box. With
                            // lineHeight 16 and 2 lines it starts (55 - 32) / 2 = 11 px down.
                            GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                                    .substring(0, charOffset) : textLines[i], 13,
                                    display.getHeight() + 2 - 65
                                            + (55 - lineHeight * linesPerPage) / 2
                                            + lineHeight * (i - firstLine));
                        }
                        if (textFinished) {
                            // The arrow shifts 0 to 2 px, changing every 3 frames.
                            g.drawImage(nextPageImage, display.screenWidth - 22
                                    + display.frameCounter / 3 % 3, display.getHeight() - 21, 0);
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                break;

            case 29:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                g.setClip(0, 0, display.screenWidth, display.screenHeight);
                if (textLines == null) {
                    break;
                }
                drawBlackTiles(g);
                for (int i = 0; i <= lineIndex; i++) {
                    if (i == lineIndex) {
                        if (textLines[lineIndex] == null) {
                            break;
                        }
                    } else if (textLines[i] == null) {
                        break;
                    }
                    // yy centres all of textLines vertically, but each row is still offset by
                    // firstLine.
                    int yy = (display.screenHeight - textLines.length * lineHeight) / 2;
                    // Outline in blue, then the white text on top
                    g.setColor(4018375);
                    // The four blue passes are offset by one pixel left, up, down and right of the
                    // white text at x 13.
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, charOffset) : textLines[i], 12, yy + lineHeight
                            * (i - firstLine));
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, charOffset) : textLines[i], 13, yy + lineHeight
                            * (i - firstLine) - 1);
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, charOffset) : textLines[i], 13, yy + lineHeight
                            * (i - firstLine) + 1);
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, charOffset) : textLines[i], 14, yy + lineHeight
                            * (i - firstLine));
                    g.setColor(16777215);
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, charOffset) : textLines[i], 13, yy + lineHeight
                            * (i - firstLine));
                }
                break;

            default:
                break;

            case 20:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                drawFade(g);
                break;

            case 33:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                // The frame is drawn only on frames where advanceBlink() returns true, and
                // advanceBlink() is called once per paint of this state.
                if (advanceBlink()) {
                    BorderPainter.drawFrame(g, hitFlashImage);
                }
                break;

            case 27:
                g.setClip(0, 0, display.screenWidth, display.screenHeight + 32);
                g.setColor(0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);
                g.setClip(0, 0, display.screenWidth, display.screenHeight);
                // imagePage indexes both imageTexts and images, so both need an entry for every
                // page. The image is drawn after the text, on top of its upper part.
                for (int i = 0; i < imageTexts[imagePage].length; i++) {
                    // These are the same fade bands as the story scroll in state 19.
                    if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 20) {
                        g.setColor(0);
                    } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 14) {
                        g.setColor(5592405);
                    } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 10) {
                        g.setColor(8947848);
                    } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 5) {
                        g.setColor(12303291);
                    } else if (scrollY + i * MainCanvas.fontHeight < display.screenHeight / 6 << 1) {
                        g.setColor(15658734);
                    } else {
                        g.setColor(16777215);
                    }
                    if (g.getColor() != 0) {
                        GraphicsUtil.drawMarkupText(g, imageTexts[imagePage][i], 10, scrollY + i
                                * MainCanvas.fontHeight);
                    }
                }
                g.setClip(0, 0, display.screenWidth, display.screenHeight + 32);
                g.drawImage(images[imagePage], display.screenWidth / 2, 0,
                        Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.fillRect(0, display.screenHeight - MainCanvas.fontHeight, display.screenWidth,
                        MainCanvas.fontHeight);
                g.setColor(16777215);
                g.drawString("Skip", display.screenWidth, display.screenHeight, 40);
                break;

            case 30:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                g.setClip(0, 0, display.screenWidth, display.screenHeight);
                // grayIndex must stay within 0..5.
                g.setColor(grayLevels[grayIndex]);
                for (int i = 0; i < choiceTexts.length; i++) {
                    // This centres the block of title lines vertically.
                    int yyy = display.screenHeight / 2 - lineHeight * choiceTexts.length / 2;
                    g.drawString(choiceTexts[i], display.screenWidth >> 1, yyy
                            + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 31:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                g.setColor(0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight);
                g.setColor(16777215);
                // The outer arc grows and the inner arc shrinks as arcOffset rises, so the white
                // band between them thickens. Their radii differ by 5 + 2 * arcOffset.
                GraphicsUtil.fillCornerArc(g, -display.screenWidth, -display.screenHeight,
                        (display.screenWidth + 30 + arcOffset) << 1,
                        (display.screenHeight + 40 + arcOffset) << 1, 270, 90);
                g.setColor(0);
                GraphicsUtil.fillCornerArc(g, -display.screenWidth, -display.screenHeight,
                        (display.screenWidth + 25 - arcOffset) << 1,
                        (display.screenHeight + 35 - arcOffset) << 1, 270, 90);
                break;

            case 32:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                // The colour alternates every 2 ticks, so flashColors needs two entries.
                // flashCount counts the frames painted in the second colour.
                int colorIndex = animTick / 2 % 2;
                g.setColor(flashColors[colorIndex]);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight);
                if (colorIndex == 1) {
                    flashCount++;
                }
                break;

            case 34:
                if (waveImage != null) {
                    GraphicsUtil.drawWave(g, waveImage, 0, 0, waveLevel);
                }
                break;
        }

        if (bubbleLines != null) {
            // useBitmapFont is forced true only while the bubble is drawn and then restored, so the
            // rest of the frame sees the earlier value. bubbleParams needs at least five entries.
            boolean wasPaused = MainCanvas.useBitmapFont;
            MainCanvas.useBitmapFont = true;
            GraphicsUtil.drawSpeechBubble(g, bubbleLines, bubbleParams[0], bubbleParams[1], bubbleParams[2],
                    bubbleParams[3], bubbleParams[4], bubbleLines.length * (BitmapFont.getGlyphHeight() + 2));
            MainCanvas.useBitmapFont = wasPaused;
        }

        if (bannerShown) {
            if (popupQueue.isEmpty()) {
                bannerShown = false;
                bannerStep = 0;
                bannerWidth = display.screenWidth;
                // Returning here skips the toast, ticker and quick-chat overlays for this frame.
                // The other early returns further down do the same for whatever follows them.
                return;
            }
            String[] lines = (String[]) popupQueue.elementAt(0);
            int size = lines.length;
            if (size > bannerMaxLines) {
                size = bannerMaxLines;
            }
            int boxHeight = BitmapFont.getGlyphHeight() * size + 20;
            // The box opens over the first frames before its text is shown
            switch (bannerStep) {
                // bannerStep 0, 1 and 2 give the box 1/4, 1/2 and 3/4 of its height. Example:
                // glyph height 12 and 3 lines give 56 px, drawn as 14, 28, 42 and then 56 px.
                case 0:
                    boxHeight /= 4;
                    break;

                case 1:
                    boxHeight /= 2;
                    break;

                case 2:
                    boxHeight = (boxHeight / 4) * 3;
                    break;
            }
            int h = 0;
            // A banner narrower than the screen is centred horizontally. bannerWidth is shared by
            // the whole queue, so the latest showBanner call sets the width for whichever message
            // is at the head.
            if (bannerWidth != display.screenWidth) {
                h = (display.screenWidth - bannerWidth) / 2;
            }
            BorderPainter.drawTiledBorder(g, boxImage, h, (display.screenHeight - boxHeight) / 2, bannerWidth,
                    boxHeight);

            // Each opening frame returns early, so the text and the later overlays wait until the
            // box is at full height.
            if (bannerStep < 3) {
                bannerStep++;
                return;
            }

            // Steps above 3 only count up to 6; the height switch treats all of them as full
            // height.
            if (bannerStep < 6) {
                bannerStep++;
            }
            g.setColor(16777215);
            // The message scrolls only when it has more lines than bannerMaxLines. bannerScroll is
            // clamped into 0..length - bannerMaxLines, so the loop stays inside the array.
            if (lines.length - bannerMaxLines > 0) {
                if (bannerScroll > lines.length - bannerMaxLines) {
                    bannerScroll = lines.length - bannerMaxLines;
                } else if (bannerScroll < 0) {
                    bannerScroll = 0;
                }
                for (int i = bannerScroll; i < bannerScroll + bannerMaxLines; i++) {
                    // While useBitmapFont is set, the text width is taken as character count times the
                    // fixed glyph width instead of being measured with the canvas font.
                    if (MainCanvas.useBitmapFont) {
                        GraphicsUtil.drawMarkupText(g, lines[i],
                                (display.screenWidth - lines[i].length() * BitmapFont.getGlyphWidth()) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * bannerMaxLines - 10) / 2 + 5
                                        + (i - bannerScroll) * BitmapFont.getGlyphHeight());
                    } else {
                        GraphicsUtil.drawMarkupText(g, lines[i],
                                (display.screenWidth - MainCanvas.font.stringWidth(lines[i])) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * bannerMaxLines - 10) / 2 + 5
                                        + (i - bannerScroll) * BitmapFont.getGlyphHeight());
                    }
                }
            } else {
                for (int i = 0; i < lines.length; i++) {
                    if (MainCanvas.useBitmapFont) {
                        GraphicsUtil.drawMarkupText(g, lines[i],
                                (display.screenWidth - lines[i].length() * BitmapFont.getGlyphWidth()) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * lines.length - 10) / 2 + 5
                                        + i * BitmapFont.getGlyphHeight());
                    } else {
                        GraphicsUtil.drawMarkupText(g, lines[i],
                                (display.screenWidth - MainCanvas.font.stringWidth(lines[i])) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * lines.length - 10) / 2 + 5
                                        + i * BitmapFont.getGlyphHeight());
                    }
                }
            }
            // The arrow shows only while lines remain below the visible window. It shifts 0 to 2
            // px, changing every 3 frames.
            if (lines.length > bannerMaxLines && bannerScroll != lines.length - bannerMaxLines) {
                g.drawImage(nextPageImage,
                        h + bannerWidth - 20 + display.frameCounter / 3 % 3, (display.screenHeight + BitmapFont
                                .getGlyphHeight() * bannerMaxLines) / 2 - 13, 0);
            }
        }

        if (toastActive) {
            if (toastQueue.isEmpty()) {
                toastActive = false;
                return;
            }
            String toastText = toastQueue.elementAt(0).toString();

            // Slide down, hold for a few frames, then slide back up
            if (textDelay > 0) {
                // The offset grows 2 px per frame up to lineHeight + 10. Each frame spent at that
                // clamp uses one of textDelay, so the default of 4 holds the toast for 4 frames.
                // Example: lineHeight 16 clamps at 26 after 14 frames.
                toastOffset += 2;
                if (toastOffset > lineHeight + 10) {
                    toastOffset = lineHeight + 10;
                    textDelay--;
                }
            } else {
                toastOffset -= 2;
                if (toastOffset < 0) {
                    // A toast leaves the queue only after it has slid fully out. The next toast
                    // then starts from hold 4 and offset 0.
                    toastQueue.removeElementAt(0);
                    textDelay = 4;
                    toastOffset = 0;
                }
            }

            // The box is drawn at toastOffset minus its own height, so at offset 0 it sits
            // entirely above the screen.
            BorderPainter.drawTiledBorder(g, boxImage, 0, toastOffset - (lineHeight + 10),
                    display.screenWidth, lineHeight + 10);
            g.setColor(16777215);
            GraphicsUtil.drawStyledText(g, toastText,
                    (display.screenWidth - MainCanvas.font.stringWidth(toastText)) / 2,
                    toastOffset - lineHeight - 5, 0);
        }

        if (tickerActive) {
            if (tickerText == null) {
                tickerActive = false;
                return;
            }
            // Slide up, scroll the text across, then slide back down
            if (tickerX == display.screenWidth) {
                tickerHeight += 2;
                if (tickerHeight > BitmapFont.getGlyphHeight() + 10) {
                    tickerHeight = BitmapFont.getGlyphHeight() + 10;
                    tickerX -= tickerSpeed;
                }
            } else if (tickerX > -(tickerWidth + 10)) {
                tickerX -= tickerSpeed;
            } else {
                tickerX -= tickerSpeed;
                tickerHeight -= 2;
                if (tickerHeight < 0) {
                    tickerHeight = 0;
                    tickerText = null;
                    tickerActive = false;
                    return;
                }
            }

            // In state 4 the ticker keeps animating but is not drawn.
            if (phase != 4) {
                // The frame image is loaded on first use and kept in a static field for later
                // tickers.
                if (tickerFrame == null) {
                    tickerFrame = GraphicsUtil.loadImageIfMissing(tickerFrame, "/kuang.png");
                }
                BorderPainter.drawTiledBorder(g, tickerFrame, 0, display.screenHeight
                        - tickerHeight, display.screenWidth,
                        BitmapFont.getGlyphHeight() + 10);
                g.setColor(16777215);
                // A 10 px clip on each side keeps the scrolling text inside the strip's border.
                g.setClip(10, 0, display.screenWidth - 20, display.screenHeight);
                GraphicsUtil.drawMarkupText(g, tickerText, tickerX,
                        display.screenHeight - BitmapFont.getGlyphHeight() - 5);
            }
            // The full-screen clip is restored whether or not the ticker was drawn.
            g.setClip(0, 0, display.screenWidth, display.screenHeight);
        }

        if (SmsPayment.sending && SmsPayment.pendingItem != -1) {
            String smsText = SmsPayment.buildMessage(SmsPayment.pendingItem, null);
            // Queued only while no popup shows, since each showBanner restarts the box.
            if (smsText != null && !bannerShown) {
                showBanner(smsText);
            }
            g.setColor(0);
            g.fillRect(0, display.screenHeight - MainCanvas.fontHeight, display.screenWidth,
                    MainCanvas.fontHeight);
            g.setColor(16777215);
            // These are soft-key labels: "Ok" in red at the bottom left and "Back" at the bottom
            // right.
            g.drawString("Back", display.screenWidth - MainCanvas.font.stringWidth("Back"),
                    display.screenHeight - MainCanvas.fontHeight, 0);
            g.setColor(16711680);
            g.drawString("Ok", 0, display.screenHeight - MainCanvas.fontHeight, 0);
        }
    }


    public final void showToast(String text) {
        // Hold is reset only when no toast is mid-slide, so queuing a toast does not lengthen the
        // one being shown.
        if (toastOffset == 0) {
            textDelay = 4;
        }
        toastQueue.addElement(text);
        toastActive = true;
    }


    public static void showBanner(String text) {
        // Text wraps 40 px narrower than the box. Resetting bannerStep makes the box reopen from
        // quarter height even when a banner is already showing.
        bannerWidth = display.screenWidth;
        popupQueue.addElement(GraphicsUtil.wrapText(text, display.screenWidth - 40));
        bannerShown = true;
        bannerStep = 0;
    }


    public static void showBanner(String text, int width) {
        // The given width is used for the box, and the text wraps 20 px narrower.
        bannerWidth = width;
        popupQueue.addElement(GraphicsUtil.wrapText(text, width - 20));
        bannerShown = true;
        bannerStep = 0;
    }


    /**
     * This returns the wave to its starting values: state -1, no image and phase 0.
     */
    private void resetWave() {
        waveImage = null;
        waveGraphics = null;
        waveLevel = 0;
        waveDirection = -1;
    }


	private void drawFade(Graphics g) {
		// Frame 0 or -1 tiles the screen and 1 or -2 draws the background. Any other value draws
		// nothing. Either pass repeats fadeStep times.
		if (fadeMode == 0 || fadeMode == -1) {
			// 画面を50ピクセル四方のタイル画像で埋める
			for (int i = 0; i < fadeStep; i++) {
				// Column count is width/50 plus one extra column for a partial strip, so 240 px
				// gives 5 tiles covering 0-249. A width under 50 gives 0 columns.
				for (int mapX = 0; mapX < (display.getWidth() / 50 == 0 ? display.getWidth()
						/ 50
						: display.getWidth() / 50 + 1); mapX++) {
					for (int mapY = 0; mapY < (display.getHeight()
							/ 50 == 0 ? display.getHeight()
							/ 50 : display.getHeight()
							/ 50 + 1); mapY++) {
						g.drawImage(whiteImage, mapX
								* 50, mapY * 50,
								0);
					}
				}
			}
		} else if (fadeMode == 1 || fadeMode == -2) {
			for (int i = 0; i < fadeStep; i++) {
				drawBlackTiles(g);
			}
		}

	}


	/**
	 * 次のフレームに遷移します。
	 */
	private void nextImagePage() {
		// フレーム数を進める
		imagePage++;
		scrollY = display.screenHeight;

		// 固定フレーム数を超えた場合
		if (imagePage >= imagePageCount) {
			// 画像、文字列配列をnullにする
			for (int i = 0; i < imagePageCount; i++) {
				images[i] = null;
				imageTexts[i] = null;
			}
			imageTexts = null;
			images = null;

			scrollY = display.screenHeight;
			// フレーム数、固定フレーム数を初期化
			imagePage = 0;
			imagePageCount = 0;

			// トランジション終了
			popState();
		}

	}


	private void drawScene(Graphics g) {
		// 画面消去(黒)
		g.setColor(0x000000);
		g.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);

		// マップの（中央に持ってくるための）オフセット
		int offsetX = (visibleCols * TileMap.tileWidth - display.screenWidth) / 2;
		int offsetY = (visibleRows * TileMap.tileHeight - display.screenHeight) / 2;

		// 描画対象を一つの配列に
		Vector characters = this.concatTargets(actors, enemies);
		Vector objects = this.concatTargets(characters, effects);

		// 主人公オブジェクト
		objects.addElement(hero);

		if (hero.pet != null)
			objects.addElement(hero.pet);

		Vector effectObjects = this.sortByDepth(objects);

		int size = effectObjects.size();

		// Objectの状態に応じたフレームを取得
		Frame heroFrame = Animation.getBodyRect(
				imageCache.getAnimation(hero.animationSet, hero.variant),
				hero.state, hero.frame);
		heroFrame.x += hero.offsetX - cameraX - offsetX;
		heroFrame.y += hero.offsetY - cameraY - offsetY;

		// オブジェクトリストの長さ分回す
		for (int i = 0; i < size; i++) {
			// 今見てるオブジェクト
			Walker sprite = (Walker) effectObjects.elementAt(i);

			if (sprite.visible) {
				// オブジェクトのAnimationIdの格納してるフレームサイズを取得
				int dims[] = Animation.frameSize(imageCache.getAnimation(
						sprite.animationSet, sprite.variant),
						sprite.state, sprite.frame);
				// 表示範囲内にいる場合
				if (sprite.offsetX - cameraX - offsetX + dims[0] / 2 >= 0
						&& sprite.offsetX - cameraX - offsetX
								- dims[0] / 2 <= display.screenWidth
						&& sprite.offsetY - cameraY - offsetY >= 0
						&& sprite.offsetY - cameraY - offsetY
								- dims[1] <= display.screenHeight
						&& sprite.variant == 1)
					// オブジェクトを描画
					Animation
							.draw(imageCache.getAnimation(sprite.animationSet, sprite.variant), g,
									sprite.offsetX - cameraX
											+ sprite.knockbackX - offsetX,
									sprite.offsetY - cameraY
											+ sprite.knockbackY - offsetY,
									sprite.state, sprite.frame,
									false);
			}
		}

		// The full-screen white or black flash only happens when fadeStep is exactly 10. The
		// clip is reset to the screen first.
		if (fadeMode == 0 && fadeStep == 10) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, display.screenWidth, display.screenHeight);
			g.fillRect(0, 0, display.screenWidth, display.screenHeight);
		}
		else if (fadeMode == 1 && fadeStep == 10) {
			g.setColor(0x000000);
			g.setClip(0, 0, display.screenWidth, display.screenHeight);
			g.fillRect(0, 0, display.screenWidth, display.screenHeight);
		}

		// 描画オフセットなしでオブジェクトを描画
		if (!this.topSprites.isEmpty()) {
			int topCount = this.topSprites.size();

			for (int i = 0; i < topCount; i++) {
				Walker topSprite = (Walker) this.topSprites.elementAt(i);
				Animation.draw(this.imageCache.getAnimation(
						topSprite.animationSet, topSprite.variant), g,
						topSprite.offsetX - cameraX - offsetX,
						topSprite.offsetY - cameraY - offsetY,
						topSprite.state, topSprite.frame, false);
			}
		}
	}


    /**
     * Draws one frame of play and applies this frame's combat, in this order: shake offset, map
     * markers, trigger areas, moving actors, the depth-sorted sprite pass (which also resolves
     * hits), foreground, floating numbers, hero effect, overlays, HUD, timer, combo, hint and
     * fade. Nothing is drawn while paint is suspended, and only the loading screen is drawn while
     * loading.
     */
    private void paintScene(Graphics graphics) {
        if (inTransition) {
            return;
        }
        if (loadingShown) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);
            if (loadingImage != null) {
                graphics.drawImage(loadingImage, (display.screenWidth - loadingImage.getWidth()) / 2,
                        (display.screenHeight - loadingImage.getHeight()) / 2, 0);
            }
            if (loadingAnim != null) {
                Animation.draw(loadingAnim, graphics, display.screenWidth / 2, display.screenHeight / 2, 0,
                        animTick % Animation.frameCount(loadingAnim, 0), false);
            }
            return;
        }
        // screen shake: jitter on one frame, reset on the next
        if (shakeLevel != -1) {
            // The offset starts at -2 * shakeLevel and adds randomInt(4 * shakeLevel) per axis.
            // For shakeLevel 3 that is -6 + randomInt(12).
            if (shakeX == 0 && shakeY == 0) {
                shakeX -= shakeLevel << 1;
                shakeX += GraphicsUtil.randomInt(shakeLevel << 2);
                shakeY -= shakeLevel << 1;
                shakeY += GraphicsUtil.randomInt(shakeLevel << 2);
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
        graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
        if (!this.hero.sceneryHidden) {
            paintMap(graphics);
        }
        // Centres the map against the screen. For example, 20 columns of 16 px on a 240 px screen
        // give (320 - 240) / 2 = 40. Every world-to-screen position below subtracts cameraX and
        // viewX.
        int centerX = (visibleCols * TileMap.tileWidth - display.screenWidth) / 2;
        int centerY = (visibleRows * TileMap.tileHeight - display.screenHeight) / 2;
        int viewX = centerX - shakeX;
        int viewY = centerY - shakeY;
        graphics.setColor(0, 0, 0);
        if (!this.hero.sceneryHidden) {
            int size = boxes.size();
            for (int idx = 0; idx < size; idx++) {
                MapBox box = (MapBox) boxes.elementAt(idx);
                Animation.draw(boxAnim, graphics, box.x - cameraX - viewX, box.y - cameraY - viewY, box.kind,
                        animTick / 3 % Animation.frameCount(boxAnim, box.kind), false);
            }
        }
        int size = triggerAreas.size();
        for (int idx = 0; idx < size; idx++) {
            Counters area;
            if ((area = (Counters) triggerAreas.elementAt(idx)).dir != 4) {
                Animation.draw(areaAnim, graphics, area.x + area.width / 2 - cameraX - viewX,
                        area.y + area.height / 2 - cameraY - viewY, area.dir,
                        animTick / 3 % Animation.frameCount(areaAnim, area.dir), false);
            }
        }
        // lateActors stays null only while scenery is hidden, and it is merged into the draw list
        // only when scenery is shown.
        Vector lateActors = null;
        if (!this.hero.sceneryHidden) {
            int actorCount = movingActors.size();
            lateActors = new Vector<>(5, 3);
            for (int idx = 0; idx < actorCount; idx++) {
                MovingActor actor;
                if ((actor = (MovingActor) movingActors.elementAt(idx)).canTurn) {
                    lateActors.addElement(actor);
                } else {
                    Animation.draw(imageCache.getAnimation(actor.animationSet, actor.variant), graphics,
                            actor.offsetX - cameraX - viewX, actor.offsetY - cameraY - viewY, actor.state, actor.frame, false);
                }
            }
        }
        // One depth-sorted list holds actors, enemies, skill effects, the hero and companion,
        // plus arrows and late-drawn moving actors when scenery is shown.
        Vector drawList = concatTargets(actors, enemies);
        if (!this.hero.sceneryHidden) {
            drawList = concatTargets(concatTargets(drawList, arrows), lateActors);
        }
        Vector withItems;
        (withItems = concatTargets(drawList, effects)).addElement(this.hero);
        if (this.hero.pet != null) {
            withItems.addElement(this.hero.pet);
        }
        Vector sorted;
        int count = (sorted = sortByDepth(withItems)).size();
        Frame heroRect = Animation.getBodyRect(imageCache.getAnimation(this.hero.animationSet, this.hero.variant),
                this.hero.state, this.hero.frame);
        // The two shifts below move x and y of heroRect into screen space, changing the Frame
        // returned by getBodyRect in place.
        heroRect.x += this.hero.offsetX - cameraX - viewX;
        heroRect.y += this.hero.offsetY - cameraY - viewY;
        for (int idx = 0; idx < count; idx++) {
            Walker sprite;
            if ((sprite = (Walker) sorted.elementAt(idx)).visible) {
                if (sprite.variant == 0 && !enemiesHidden) {
                    Creature creature;
                    if ((creature = findEnemyById(sprite.animationId)).template.shadow != -1 && creature.initialized) {
                        graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                    }
                    graphics.drawImage(shadowImage, sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY, 3);
                    if (creature.elite) {
                        int ringX = sprite.offsetX - cameraX - viewX;
                        int ringY = sprite.offsetY - cameraY - viewY;
                        // The ring animation loads on the first elite drawn. ringFrame advances
                        // every second tick and wraps to 0 right after its last frame index is
                        // drawn.
                        if (ringAnim == null) {
                            ringAnim = new Animation("/quanquan.ani");
                        }
                        if (animTick % 2 == 0) {
                            creature.ringFrame++;
                        }
                        Animation.draw(ringAnim, graphics, ringX, ringY, 0, creature.ringFrame, false);
                        if (Animation.frameCount(ringAnim, 0) - 1 == creature.ringFrame) {
                            creature.ringFrame = 0;
                        }
                    }
                } else if (sprite.variant == 4 && !enemiesHidden) {
                    graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                    graphics.drawImage(shadowImage, sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY, 3);
                } else if (sprite.variant == 1) {
                    graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                    graphics.drawImage(shadowImage, sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY, 3);
                }
                if (sprite.initialized) {
                    int[] dims = Animation.frameSize(imageCache.getAnimation(sprite.animationSet, sprite.variant), sprite.state,
                            sprite.frame);
                    // The on-screen test treats x as the horizontal centre and y as the bottom
                    // edge of the frame. Inside the screen the buff, enemiesHidden and state 12
                    // rules apply. Outside it the sprite is still drawn plainly unless scenery is
                    // hidden.
                    if (sprite.offsetX - cameraX - viewX + dims[0] / 2 >= 0
                            && sprite.offsetX - cameraX - viewX - dims[0] / 2 <= display.screenWidth
                            && sprite.offsetY - cameraY - viewY >= 0
                            && sprite.offsetY - cameraY - viewY - dims[1] <= display.screenHeight) {
                        if (this.hero.isInGroup(7) && sprite.animationSet == 0 && sprite.variant == 1) {
                            Animation.draw(buffAnim, graphics, sprite.offsetX - cameraX + sprite.knockbackX - viewX,
                                    sprite.offsetY - cameraY + sprite.knockbackY - viewY - 20, 0, buffFrame, false);
                            if (buffFrame < Animation.frameCount(buffAnim, 0)) {
                                buffFrame++;
                            }
                        }
                        if (!enemiesHidden) {
                            // During state 12, sprites flagged hideOnFlash are not drawn.
                            if (!this.hero.isInGroup(12) || !sprite.hideOnFlash) {
                                Animation.draw(imageCache.getAnimation(sprite.animationSet, sprite.variant), graphics,
                                        sprite.offsetX - cameraX + sprite.knockbackX - viewX,
                                        sprite.offsetY - cameraY + sprite.knockbackY - viewY, sprite.state, sprite.frame, false);
                            }
                        } else if (sprite.variant != 0 && sprite.variant != 4) {
                            Animation.draw(imageCache.getAnimation(sprite.animationSet, sprite.variant), graphics,
                                    sprite.offsetX - cameraX + sprite.knockbackX - viewX,
                                    sprite.offsetY - cameraY + sprite.knockbackY - viewY, sprite.state, sprite.frame, false);
                        }
                    } else if (!this.hero.sceneryHidden) {
                        Animation.draw(imageCache.getAnimation(sprite.animationSet, sprite.variant), graphics,
                                sprite.offsetX - cameraX + sprite.knockbackX - viewX,
                                sprite.offsetY - cameraY + sprite.knockbackY - viewY, sprite.state, sprite.frame, false);
                    }
                } else if (phase == 11 && sprite.variant == 1) {
                    Animation.draw(teleportAnim, graphics, sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY,
                            teleportAction, teleportFrame, false);
                }
                if (sprite.variant == 1 && !this.hero.casting) {
                    if (sprite.animationId == 0) {
                        if (transformEffectAnim != null && !this.hero.isInGroup(12) && !this.hero.isInGroup(11)) {
                            // Four cursor frames, each held for two ticks. Tick 13 gives 13 % 8 /
                            // 2 = 2.
                            int cursorFrame = animTick % 8 / 2;
                            Animation.draw(transformEffectAnim, graphics, sprite.offsetX - cameraX - viewX,
                                    sprite.offsetY - cameraY - viewY + 3, 0, cursorFrame, false);
                        }
                        drawPickups(graphics, sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY - 50);
                        if (this.hero.frameTimer == 1) {
                            // attackBox is a field that is set only when the hero's sprite comes
                            // up in the depth-sorted pass. Enemies sorted before the hero are
                            // tested against the box left from the previous paint; enemies sorted
                            // after it are tested against this paint's box.
                            attackBox = Animation.getHitRect(imageCache.getAnimation(sprite.animationSet, sprite.variant),
                                    sprite.state, sprite.frame);
                            if (attackBox != null) {
                                attackBox.x += sprite.offsetX - cameraX - viewX;
                                attackBox.y += sprite.offsetY - cameraY - viewY;
                            }
                        } else {
                            attackBox = null;
                        }
                        int markerCount = taskMarkers.size();
                        for (int markerIdx = 0; markerIdx < markerCount; markerIdx++) {
                            int[] marker;
                            if ((marker = (int[]) taskMarkers.elementAt(markerIdx))[0] == 0) {
                                Animation.draw(unitMarkAnim, graphics, sprite.offsetX - cameraX - viewX,
                                        sprite.offsetY - cameraY - viewY - Animation.frameSize(
                                                imageCache.getAnimation(sprite.animationSet, sprite.variant), sprite.state,
                                                sprite.frame)[1] + 5, marker[1],
                                        animTick / 3 % Animation.frameCount(unitMarkAnim, marker[1]), false);
                                break;
                            }
                        }
                    } else {
                        PathSprite unit = findActorById(sprite.animationId);
                        int markerCount = taskMarkers.size();
                        for (int markerIdx = 0; markerIdx < markerCount; markerIdx++) {
                            int[] marker;
                            if ((marker = (int[]) taskMarkers.elementAt(markerIdx))[0] == unit.animationId) {
                                Animation.draw(unitMarkAnim, graphics, sprite.offsetX - cameraX - viewX,
                                        sprite.offsetY - cameraY - viewY - Animation.frameSize(
                                                imageCache.getAnimation(sprite.animationSet, sprite.variant), sprite.state,
                                                sprite.frame)[1] + 5, marker[1],
                                        animTick / 3 % Animation.frameCount(unitMarkAnim, marker[1]), false);
                                break;
                            }
                        }
                    }
                } else if (sprite.variant == 0 && !enemiesHidden) {
                    Creature creature = findEnemyById(sprite.animationId);
                    Animation anim = imageCache.getAnimation(sprite.animationSet, sprite.variant);
                    // Plays one route step per paint, using the hero's facing. After the last step
                    // the index resets, the route is dropped and react(1) is called.
                    if (creature.hasRoute) {
                        int step = creature.route[creature.routeIndex];
                        creature.moveSteps(instance.hero.state % 4, step);
                        creature.routeIndex++;
                        if (creature.routeIndex >= creature.route.length) {
                            creature.routeIndex = 0;
                            creature.hasRoute = false;
                            creature.moveTowardTarget(1);
                        }
                    }
                    int[] dims = Animation.frameSize(anim, 0, 0);
                    if (phase == 1 && !bannerShown) {
                        int statusX = sprite.offsetX - cameraX - viewX;
                        int statusY = sprite.offsetY - cameraY - viewY;
                        int height = dims[1];
                        // The status icon sits 10 px above the sprite top, treating any sprite
                        // shorter than 40 px as 40 px tall.
                        if (height < 40) {
                            height = 40;
                        }
                        // statusTicks counts down once per paint, and the status is cleared on the
                        // paint after it goes negative. Only status ids 0..3 draw an icon.
                        if (creature.statusId >= 0) {
                            if (creature.statusTicks < 0) {
                                creature.statusId = -1;
                            } else {
                                creature.statusTicks--;
                                if (creature.statusId < 4) {
                                    Animation.draw(statusAnim, graphics, statusX, statusY - height - 10, creature.statusId,
                                            creature.statusTicks / 2 % Animation.frameCount(statusAnim, creature.statusId),
                                            false);
                                }
                            }
                        }
                        if (creature.hitBy >= 0 && creature.hitBy != 4) {
                            loadHitAnims();
                            if (creature.critical) {
                                Animation.draw(critHitAnim, graphics, sprite.offsetX - cameraX - viewX,
                                        sprite.offsetY - cameraY - viewY - dims[1] / 2, 0, creature.hitFrame, false);
                            } else {
                                Animation.draw(hitAnim, graphics, sprite.offsetX - cameraX - viewX,
                                        sprite.offsetY - cameraY - viewY - dims[1] / 2, 0, creature.hitFrame, false);
                            }
                            if (animTick % 2 == 0) {
                                creature.hitFrame++;
                            }
                            // The end test uses hitAnim's frame count even when critHitAnim is
                            // drawn. hitFrame advances every second tick.
                            if (Animation.frameCount(hitAnim, 0) - 1 == creature.hitFrame) {
                                creature.hitBy = -1;
                            }
                        } else {
                            creature.hitBy = -1;
                        }
                        creature.particles.drawParticles(graphics, sprite.offsetX - cameraX - viewX,
                                sprite.offsetY - cameraY - viewY - dims[1] / 2);
                        if (attackBox != null && creature.initialized) {
                            if (creature.hp <= 0) {
                                // This continue skips everything else for this sprite on this
                                // paint, including its hp bar and emote.
                                continue;
                            }
                            Frame box = Animation.getBodyRect(anim, sprite.state, sprite.frame);
                            if (GraphicsUtil.rectsOverlap(attackBox.x, attackBox.y, attackBox.width,
                                    attackBox.height, box.x + sprite.offsetX - cameraX - viewX,
                                    box.y + sprite.offsetY - cameraY - viewY, box.width, box.height)) {
                                // Defaults to {100, 0, 0}. While the hero is in state 12 with a
                                // skill set, bonus becomes the values array of the returned
                                // SkillDef, and that array's element 2 is overwritten with the
                                // skill level.
                                int[] bonus;
                                (bonus = new int[3])[0] = 100;
                                bonus[1] = 0;
                                bonus[2] = 0;
                                int attack = this.hero.attack;
                                if (this.hero.isInGroup(12) && instance.hero.lastSkillId != -1) {
                                    (bonus = MagicSkills.getMagic(instance.hero.lastSkillId).fuHurt)[2] =
                                            instance.hero.lastSkillLevel;
                                }
                                int damage = creature.takeDamage(attack, true, bonus, 0, true);
                                // A negative damage value marks a critical hit for the
                                // floating-number pass, which draws the absolute value plus a
                                // label frame. A value of 0 draws only a label frame.
                                if (creature.critical) {
                                    damage = -damage;
                                }
                                if (damage != 0) {
                                    if (creature.unitType.kind == 99) {
                                        creature.moveTowardTarget(1);
                                    } else {
                                        if (this.hero.isInGroup(2) || this.hero.isInGroup(3) || this.hero.isInGroup(4)
                                                || this.hero.isInGroup(5)) {
                                            hitLanded = true;
                                        }
                                        // Only kinds below 10 get knockback or routes. Kind 11
                                        // just reacts, and other kinds from 10 up get no reaction.
                                        if (creature.unitType.kind < 10) {
                                            if (!this.hero.isInGroup(2) && !this.hero.isInGroup(3)) {
                                                // setRoute queues steps that the route block above
                                                // plays one per paint.
                                                if (this.hero.isInGroup(4)) {
                                                    creature.setRoute(new int[]{9, 1, 1});
                                                    creature.moveTowardTarget(1);
                                                } else if (this.hero.isInGroup(5)) {
                                                    creature.setRoute(new int[]{6, 1, 1});
                                                    creature.moveTowardTarget(-1);
                                                } else if (this.hero.isInGroup(12)) {
                                                    if (this.hero.frame % 5 == 2) {
                                                        creature.moveTowardTarget(-1);
                                                    }
                                                } else if (this.hero.isInGroup(10)) {
                                                    creature.setRoute(new int[]{4, 1, 1});
                                                } else {
                                                    creature.moveTowardTarget(1);
                                                }
                                            } else {
                                                // States 2 and 3 push the enemy 8 px per hit along
                                                // the hero's facing (action % 4). Facings 0 and 1
                                                // change knockbackY by -8 and +8; facings 2 and 3
                                                // change knockbackX by -8 and +8.
                                                int direction = this.hero.state % 4;
                                                if (direction == 0) {
                                                    creature.knockbackY -= 8;
                                                } else if (direction == 1) {
                                                    creature.knockbackY += 8;
                                                } else if (direction == 2) {
                                                    creature.knockbackX -= 8;
                                                } else if (direction == 3) {
                                                    creature.knockbackX += 8;
                                                }
                                                creature.moveTowardTarget(1);
                                                creature.moveSteps(instance.hero.state % 4, 2);
                                            }
                                        } else if (creature.unitType.kind == 11) {
                                            creature.moveTowardTarget(1);
                                        }
                                    }
                                }
                                // hp >= 0 includes a hit that brought hp to exactly 0, so that hit
                                // still shows its number.
                                if (creature.hp >= 0) {
                                    ItemInfo weapon = this.hero.weaponData;
                                    // With no weaponData yet, this hit only loads it from equip
                                    // slot 0. Particles and status procs begin on the next hit.
                                    if (weapon == null) {
                                        if (creature.game.hero.equipped[0] != null
                                                && creature.game.hero.equipped[0].link != -1) {
                                            creature.game.hero.weaponData =
                                                    ItemManager.getDef(9, creature.game.hero.equipped[0].link);
                                        }
                                    } else {
                                        ParticleEmitter pe = creature.particles;
                                        pe.xs = null;
                                        pe.ys = null;
                                        pe.lifetimes = null;
                                        pe.frames = null;
                                        pe.active = null;
                                        pe.state = weapon.index;
                                        pe.xs = new short[5];
                                        pe.ys = new short[5];
                                        pe.lifetimes = new short[5];
                                        pe.frames = new short[5];
                                        pe.active = new boolean[5];
                                        // nextInt() >>> 1 is never negative, so each x lies in
                                        // [-halfWidth, width - halfWidth) and each lifetime in
                                        // 0..24. A width or height of 0 would throw
                                        // ArithmeticException. A particle that lands exactly on
                                        // (0, 0) is moved to x = 10.
                                        for (int p = 0; p < 5; p++) {
                                            pe.xs[p] = (short) ((GraphicsUtil.random.nextInt() >>> 1) % pe.width
                                                    - pe.halfWidth);
                                            pe.ys[p] = (short) ((GraphicsUtil.random.nextInt() >>> 1) % pe.height
                                                    - pe.halfHeight);
                                            pe.lifetimes[p] = (short) ((GraphicsUtil.random.nextInt() >>> 1) % 25);
                                            pe.frames[p] = 0;
                                            pe.active[p] = true;
                                            if (pe.xs[p] == 0 && pe.ys[p] == 0) {
                                                pe.xs[p] = 10;
                                            }
                                        }
                                        // fuHurt[0] is a percent chance tested against
                                        // randomInt(100). The status lasts fuHurt[1] * 25 ticks,
                                        // so 4 gives 100. Status 3 also heals the hero by
                                        // fuHurt[4], capped at maxHp.
                                        if (GraphicsUtil.randomInt(100) < weapon.fuHurt[0]) {
                                            creature.statusId = weapon.index;
                                            creature.statusTicks = weapon.fuHurt[1] * 25;
                                            creature.statusDamage = weapon.fuHurt[3];
                                            if (creature.statusId == 3) {
                                                creature.game.hero.hp += weapon.fuHurt[4];
                                                if (creature.game.hero.hp > creature.game.hero.maxHp) {
                                                    creature.game.hero.hp = creature.game.hero.maxHp;
                                                }
                                            }
                                        }
                                    }
                                    creature.addDamageNumber(damage);
                                }
                            }
                        } else if (!this.hero.sceneryHidden) {
                            // With no attack box this paint, knockbackX snaps to 0 and knockbackY
                            // steps 4 px toward 0 per paint, for example 8, 4, 0. stopMoving runs
                            // once knockbackY reaches or passes 0.
                            creature.knockbackX = 0;
                            if (creature.knockbackY > 0) {
                                creature.knockbackY -= 4;
                                if (creature.knockbackY <= 0) {
                                    creature.setLoopForever();
                                    creature.knockbackY = 0;
                                }
                            } else if (creature.knockbackY < 0) {
                                creature.knockbackY += 4;
                                if (creature.knockbackY >= 0) {
                                    creature.setLoopForever();
                                    creature.knockbackY = 0;
                                }
                            }
                        }
                        // An enemy can hit only in states 2 or 3 (kind 11 also in state 4), with
                        // attackPhase 4, while the hero is not invincible, not in state 11 or 12
                        // and not already dead. A zero-sized hero box never registers a hit.
                        if ((creature.isInGroup(2) || creature.isInGroup(3)
                                || creature.unitType.kind == 11 && creature.isInGroup(4))
                                && instance.hero.invincibleTicks == 0) {
                            Frame box = Animation.getHitRect(anim, sprite.state, sprite.frame);
                            if (instance.hero.isInGroup(12) || instance.hero.isInGroup(11)) {
                                continue;
                            }
                            if (box != null) {
                                if (this.hero.hp <= 0 && this.hero.dead) {
                                    continue;
                                }
                                if ((heroRect.width != 0 || heroRect.height != 0)
                                        && GraphicsUtil.rectsOverlap(heroRect.x, heroRect.y, heroRect.width,
                                                heroRect.height, box.x + sprite.offsetX - cameraX - viewX,
                                                box.y + sprite.offsetY - cameraY - viewY, box.width, box.height)
                                        && creature.frameTimer == 4) {
                                    int damage = this.hero.computeDamage(creature.attack, true, creature.hitRate);
                                    // critShown is set in the floating-number pass whenever a
                                    // negative number is drawn. Here it turns this hit's value
                                    // negative.
                                    if (this.hero.critFlag) {
                                        damage = -damage;
                                    }
                                    // State 14 starts only for nonzero damage when the hero is
                                    // neither incapacitated nor already in 14. The number is shown
                                    // either way.
                                    if (damage != 0 && !this.hero.isIncapacitated() && !this.hero.isInGroup(14)) {
                                        shakeLevel = -1;
                                        this.hero.setState(this.hero.state % 4, 14, 1);
                                    }
                                    this.hero.addDamageNumber(damage);
                                    if (this.hero.hp <= 0) {
                                        // In cheat mode without cheat 8, the hero is refilled to
                                        // maxHp instead of dying.
                                        if (Config.cheatMode && !Config.hasCheat(8)) {
                                            instance.hero.hp = instance.hero.maxHp;
                                        } else {
                                            this.hero.dead = true;
                                            if (!this.hero.isInGroup(15)) {
                                                shakeLevel = -1;
                                                this.hero.setState(this.hero.state % 4, 15,
                                                        1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Death or spawn only proceeds once all three floating damage slots are
                        // -1, so the last hit's number has cleared before the death animation
                        // starts.
                        if (creature.damageNumbers[0] == -1 && creature.damageNumbers[1] == -1
                                && creature.damageNumbers[2] == -1) {
                            if (creature.initialized) {
                                if (creature.hp <= 0) {
                                    creature.initialized = false;
                                    creature.fadeState = 1;
                                }
                            } else if (creature.fadeState != -1) {
                                // fadeTick rises by 3 per paint: once in this check, once in the
                                // draw argument and once below. Each drawn frame is fadeTick / 6.
                                // Starting at 0, the check sees 0, 3, ..., 27 and draws frames
                                // 0,0,1,1,2,2,3,3,4,4. At 30 the test 30 / 6 == 5 ends the
                                // sequence after ten paints; a step of 3 can never skip the 30..35
                                // range.
                                if (creature.fadeTick++ / 6 != 5) {
                                    if (creature.fadeState == 1) {
                                        Animation.draw(deathAnim, graphics, sprite.offsetX - cameraX - viewX,
                                                sprite.offsetY - cameraY - viewY, creature.fadeState,
                                                creature.fadeTick++ / 6, false);
                                        creature.fadeTick++;
                                    } else {
                                        Animation.draw(appearAnim, graphics, sprite.offsetX - cameraX - viewX,
                                                sprite.offsetY - cameraY - viewY, creature.fadeState,
                                                creature.fadeTick++ / 6, false);
                                        creature.fadeTick++;
                                    }
                                } else {
                                    creature.fadeTick = 0;
                                    if (creature.fadeState == 1) {
                                        creature.visible = false;
                                        shakeLevel = -1;
                                        instance.hero.killCount++;
                                        // Only the first row whose type matches is counted.
                                        for (int slot = 0; slot < killCounts.length; slot++) {
                                            if (killCounts[slot][0] == creature.typeIndex) {
                                                killCounts[slot][1]++;
                                                break;
                                            }
                                        }
                                        creature.dropLoot();
                                    } else {
                                        creature.initialized = true;
                                    }
                                    creature.fadeState = -1;
                                }
                            }
                        }
                    }
                    // Both formulas give floor(barWidth * hp / maxHp). For width 40, hp 250 and
                    // maxHp 1000, the first gives 1000000 / 1000 / 100 = 10 and the second gives
                    // 10000 / 1000 = 10. The ×100 form is used only below 1000 hp, which keeps the
                    // product smaller for large hp. maxHp must not be 0.
                    if (creature.hp > 0) {
                        int barWidth = dims[0];
                        int fill;
                        if (creature.hp < 1000) {
                            fill = barWidth * 100 * creature.hp / creature.maxHp / 100;
                        } else {
                            fill = barWidth * creature.hp / creature.maxHp;
                        }
                        graphics.setColor(2367050);
                        int barX = sprite.offsetX - cameraX - (barWidth + 2) / 2 - viewX;
                        int barY = sprite.offsetY - cameraY - viewY + 2;
                        graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                        graphics.drawRect(barX, barY, barWidth + 1, 4);
                        // The bar colour shows the level gap: one colour when the enemy is more
                        // than 5 levels above the hero, another when it is more than 5 below, and
                        // a third otherwise.
                        if (creature.level - this.hero.level > 5) {
                            graphics.setColor(16711680);
                        } else if (this.hero.level - creature.level > 5) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(1044480);
                        }
                        graphics.fillRect(barX + 1, barY + 1, fill, 3);
                    }
                } else if (sprite.variant == 6) {
                    Frame box = Animation.getHitRect(imageCache.getAnimation(sprite.animationSet, sprite.variant),
                            sprite.state, sprite.frame);
                    if (sprite.visible && box != null && (heroRect.width != 0 || heroRect.height != 0)
                            && GraphicsUtil.rectsOverlap(heroRect.x, heroRect.y, heroRect.width, heroRect.height,
                                    box.x + sprite.offsetX - cameraX - viewX, box.y + sprite.offsetY - cameraY - viewY, box.width,
                                    box.height)) {
                        if (this.hero.hp <= 0) {
                            continue;
                        }
                        sprite.visible = false;
                        // Touching a kind 6 sprite hides it and costs 5% of maxHp, so 300 loses
                        // 15. This hp loss is applied directly, not through computeDamage. Below
                        // 20 maxHp the loss is 0 and no hit reaction starts.
                        int loss = this.hero.maxHp / 20;
                        this.hero.hp -= loss;
                        if (loss != 0 && !this.hero.isIncapacitated() && !this.hero.isInGroup(14)) {
                            this.hero.setState(this.hero.state % 4, 14, 1);
                        }
                        this.hero.addDamageNumber(loss);
                        if (this.hero.hp <= 0) {
                            if (Config.cheatMode && !Config.hasCheat(8)) {
                                instance.hero.hp = instance.hero.maxHp;
                            } else {
                                this.hero.dead = true;
                                if (!this.hero.isInGroup(15)) {
                                    shakeLevel = -1;
                                    this.hero.setState(this.hero.state % 4, 15, 1);
                                }
                            }
                        }
                    }
                }
                if (sprite.emoteId != -1) {
                    // The pop-in shows frames of action 0 at emoteTick / 3 for 9 paints, then
                    // switches to the looping emote.
                    if (sprite.emotePopIn) {
                        Animation.draw(emoteAnim, graphics, sprite.offsetX - cameraX - viewX,
                                sprite.offsetY - cameraY - viewY - Animation.frameSize(
                                        imageCache.getAnimation(sprite.animationSet, sprite.variant), sprite.state,
                                        sprite.frame)[1] + 8, 0, sprite.emoteTick++ / 3, false);
                        if (sprite.emoteTick / 3 == 3) {
                            sprite.emotePopIn = false;
                        }
                    } else {
                        Animation.draw(emoteAnim, graphics, sprite.offsetX - cameraX - viewX,
                                sprite.offsetY - cameraY - viewY - Animation.frameSize(
                                        imageCache.getAnimation(sprite.animationSet, sprite.variant), sprite.state,
                                        sprite.frame)[1] + 8, sprite.emoteId,
                                animTick / 3 % Animation.frameCount(emoteAnim, sprite.emoteId), false);
                    }
                }
            }
        }
        if (!this.hero.sceneryHidden) {
            drawTopLayer(graphics);
            if (!topSprites.isEmpty()) {
                int topCount = topSprites.size();
                for (int idx = 0; idx < topCount; idx++) {
                    Walker sprite = (Walker) topSprites.elementAt(idx);
                    Animation.draw(imageCache.getAnimation(sprite.animationSet, sprite.variant), graphics,
                            sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY, sprite.state, sprite.frame, false);
                }
            }
            int npcCount = instance.bullets.size();
            for (int idx = 0; idx < npcCount; idx++) {
                Npc npc;
                if ((npc = (Npc) bullets.elementAt(idx)).initialized) {
                    Animation.draw(imageCache.getAnimation(npc.animationSet, npc.variant), graphics, npc.offsetX - cameraX - viewX,
                            npc.offsetY - cameraY - viewY, npc.state, npc.frame, false);
                }
            }
        }
        // Floating numbers are drawn after the sorted pass and foreground, so they sit above every
        // sprite.
        if (phase == 1) {
            for (int idx = 0; idx < count; idx++) {
                Walker sprite;
                if ((sprite = (Walker) sorted.elementAt(idx)).variant == 0 && !enemiesHidden
                        || sprite.variant == 1 && sprite.animationId == 0) {
                    PathSprite unit;
                    if (sprite.variant == 1) {
                        unit = this.hero;
                    } else {
                        unit = findEnemyById(sprite.animationId);
                    }
                    int[] dims = Animation.frameSize(imageCache.getAnimation(sprite.animationSet, sprite.variant), 0, 0);
                    // Up to three entries per unit, each row drawn 5 px higher. Every drawn row
                    // raises damageRise by 1; once it passes 3, addDamageNumber(-1) is called and
                    // the rise resets.
                    for (int row = 2; row >= 0; row--) {
                        if (unit.damageNumbers[row] != -1) {
                            if (unit.damageNumbers[row] > 0) {
                                GraphicsUtil.drawCenteredDigits(graphics, damageDigits, sprite.offsetX - cameraX - viewX,
                                        sprite.offsetY - cameraY - unit.damageRise - viewY - dims[1] - row * 5,
                                        new StringBuffer().append(unit.damageNumbers[row]).append("").toString(),
                                        2 - row, 8, 13);
                            } else if (unit.damageNumbers[row] == 0) {
                                GraphicsUtil.drawSpriteFrame(graphics, damageLabels, sprite.offsetX - cameraX - viewX - 17,
                                        sprite.offsetY - cameraY - viewY - 12 - dims[1] - unit.damageRise - row * 5, 30, 14,
                                        2 - row << 1);
                            } else if (unit.damageNumbers[row] < 0) {
                                GraphicsUtil.drawCenteredDigits(graphics, damageDigits, sprite.offsetX - cameraX - viewX,
                                        sprite.offsetY - cameraY - viewY - dims[1] - unit.damageRise - row * 5,
                                        new StringBuffer().append(-unit.damageNumbers[row]).append("").toString(),
                                        2 - row, 8, 13);
                                GraphicsUtil.drawSpriteFrame(graphics, damageLabels, sprite.offsetX - cameraX - viewX - 17,
                                        sprite.offsetY - cameraY - viewY - 15 - dims[1] - unit.damageRise - row * 5, 30, 14,
                                        (2 - row << 1) + 1);
                                this.hero.critFlag = true;
                            }
                            unit.damageRise++;
                        }
                        if (sprite.variant == 1 && sprite.animationId == 0 && this.hero.recentExp[row] != -1) {
                            GraphicsUtil.drawNumberSprites(graphics, sprite.offsetX - cameraX - 5 - viewX,
                                    sprite.offsetY - cameraY - viewY - 40 - this.hero.expRise - row * 3,
                                    new StringBuffer().append("+").append(this.hero.recentExp[row]).toString(), 2,
                                    false);
                            this.hero.expRise++;
                        }
                    }
                    if (this.hero.expRise > 3) {
                        this.hero.expRise = 0;
                        this.hero.recordExp(-1);
                    }
                    if (unit.damageRise > 3) {
                        unit.addDamageNumber(-1);
                        unit.damageRise = 0;
                    }
                }
            }
        }
        // Zeroing here means every full paint enters the shake branch from (0, 0), so a new offset
        // is picked each frame while shakeLevel is not -1. Overlays below still use the viewX and
        // viewY computed above.
        shakeX = 0;
        shakeY = 0;
        if (this.hero.leveledUp) {
            int effectX = this.hero.offsetX - cameraX - viewX;
            int effectY = this.hero.offsetY - cameraY - viewY;
            if (this.hero.dirX != -1 && this.hero.effectAnim != null) {
                Animation.draw(this.hero.effectAnim, graphics, effectX, effectY - 30, 0, this.hero.effectFrame / 2, false);
                this.hero.effectFrame++;
                // effectFrame / 2 holds each frame for two paints. The effect ends when
                // effectFrame reaches twice the frame count, so 6 frames end at 12.
                if (this.hero.effectFrame == Animation.frameCount(this.hero.effectAnim, 0) << 1) {
                    this.hero.dirX = -1;
                    this.hero.effectAnim = null;
                    this.hero.leveledUp = false;
                }
            }
        }
        if (this.hero.isInGroup(12)) {
            // Fills the screen white on each paint where the hero's frame % 5 == 2, the same
            // frames on which hit enemies react(-1). Overlays are skipped throughout state 12.
            if (this.hero.frame % 5 == 2) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
            }
        } else {
            GraphicsUtil.drawParticles(graphics, cameraX + viewX, cameraY + viewY);
            if (!this.hero.sceneryHidden && cloudsVisible) {
                drawClouds(graphics, cameraX + viewX, cameraY + viewY);
            }
            if (!this.hero.sceneryHidden && wuqiVisible) {
                drawWuqi(graphics, cameraX + viewX, cameraY + viewY);
            }
            if (!this.hero.sceneryHidden && sunshineVisible) {
                if (sunshineAnim == null) {
                    sunshineAnim = new Animation("/sunshine.ani");
                }
                Animation.draw(sunshineAnim, graphics, 0, 0, 0, animTick / 3 % 6, false);
            }
        }
        if (advanceBlink()) {
            BorderPainter.drawFrame(graphics, hitFlashImage);
        }
        if (phase != 4 && waveDirection == -1) {
            drawHud(graphics);
        }
        if (timerActive) {
            // Colour index 2, dropping to 0 below 120 seconds and to 1 below 60. The text is
            // two-digit minutes and seconds separated by "/", so 75 shows "01/15".
            int color = 2;
            if (timeLeft < 120) {
                color = 0;
            }
            if (timeLeft < 60) {
                color = 1;
            }
            StringBuffer buffer = new StringBuffer();
            if (timeLeft / 60 < 10) {
                buffer.append("0");
                buffer.append(timeLeft / 60);
            } else {
                buffer.append(timeLeft / 60);
            }
            buffer.append("/");
            if (timeLeft % 60 < 10) {
                buffer.append("0");
                buffer.append(timeLeft % 60);
            } else {
                buffer.append(timeLeft % 60);
            }
            GraphicsUtil.drawNumberSprites(graphics, display.screenWidth - 35, 0, buffer.toString(), color, false);
            if (phase == 1 && Config.skipLevel == -1 && !bannerShown) {
                timerTicks++;
                // timerTicks counts paints, and 1000 / frameDelay paints make one second;
                // frameDelay 50 gives 20. The countdown is frozen outside phase 1, in menus, or
                // while skipLevel is set.
                if (timerTicks >= 1000 / MainCanvas.frameDelay) {
                    timerTicks = 0;
                    timeLeft--;
                }
            }
        }
        if (comboCount > 0) {
            // This return also skips the hint arrow and fade overlays below.
            if (phase != 1) {
                return;
            }
            int jitterX = 0;
            int jitterY = 0;
            // comboShake halves every paint, for example 8, 4, 2, 1, 0. Jitter starts at
            // -comboShake / 2 and adds randomInt(comboShake).
            if (comboShake > 0) {
                jitterX = 0 - comboShake / 2 + GraphicsUtil.randomInt(comboShake);
                jitterY = 0 - comboShake / 2 + GraphicsUtil.randomInt(comboShake);
                comboShake /= 2;
            }
            graphics.drawImage(comboLabel, display.screenWidth - 42 + jitterX, jitterY + 30, 0);
            int length = new StringBuffer().append(comboCount).append("").toString().length();
            // Digits are 20 px wide and end at screenWidth - 42, so 125 puts its first digit at
            // screenWidth - 102. Even-index digits jitter opposite to odd ones.
            for (int digit = 0; digit < length; digit++) {
                int digitValue = Integer.parseInt(new StringBuffer().append(comboCount).append("").toString()
                        .substring(digit, digit + 1));
                GraphicsUtil.drawSpriteFrame(graphics, comboDigits,
                        display.screenWidth - 42 - (length - digit) * 20 + (digit % 2 == 0 ? -jitterX : jitterX),
                        32 + (digit % 2 == 0 ? jitterY - 4 : 4 - jitterY), 20, 30, digitValue);
            }
        }
        if (textFinished) {
            Animation.draw(hintArrowAnim, graphics, hintCentered ? display.screenWidth / 2 : display.screenWidth - 10,
                    display.screenHeight, 0, animTick / 5 % 2, false);
            // hintCentered resets each paint, so it must be set again for every centred frame.
            hintCentered = false;
        }
        // At fadeStep 10 the screen is filled solid: white (0xFFFFFF) for fadeMode 0 and black
        // for 1. topSprites are then drawn again on top of the fill.
        if (fadeMode == 0 && fadeStep == 10) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
            graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
        } else if (fadeMode == 1 && fadeStep == 10) {
            graphics.setColor(0);
            graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
            graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
        }
        if (fadeStep == 10 && !topSprites.isEmpty()) {
            int topCount = topSprites.size();
            for (int idx = 0; idx < topCount; idx++) {
                Walker sprite = (Walker) topSprites.elementAt(idx);
                Animation.draw(imageCache.getAnimation(sprite.animationSet, sprite.variant), graphics,
                        sprite.offsetX - cameraX - viewX, sprite.offsetY - cameraY - viewY, sprite.state, sprite.frame, false);
            }
        }
    }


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
            cloudX[i] = display.screenWidth + GraphicsUtil.randomInt(display.screenWidth) + cameraX;
            cloudY[i] = GraphicsUtil.randomInt(200) + cameraY;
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
                        + cameraX;
                cloudY[i] = GraphicsUtil.randomInt(200) + cameraY;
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
            weaponX[i] = display.screenWidth + GraphicsUtil.randomInt(display.screenWidth) + cameraX;
            weaponY[i] = GraphicsUtil.randomInt(200) + cameraY;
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
                        + cameraX;
                weaponY[i] = GraphicsUtil.randomInt(200) + cameraY;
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
    private void releaseScenery() {
        cloudImage = null;
        Animation.release(sunshineAnim); sunshineAnim = null;
        weaponImage = null;
        weaponAltImage = null;
    }


    // ===========================================================================
    // Blink timer
    // ===========================================================================
    /** Starts the timer; it stops after maxVal blinks. */
    public final void startBlink(int maxVal) {
        blinkTick = 0;
        blinkCount = 0;
        blinkLimit = maxVal;
    }


    /** Advances the timer; returns true during the visible half of each blink. */
    private boolean advanceBlink() {
        if (blinkTick == -1) return false;
        blinkTick++;
        if (blinkTick % 10 >= 5) return false;
        if (blinkTick % 5 == 0) blinkCount++;
        if (blinkCount == blinkLimit) {
            blinkTick = -1;
            return false;
        }
        return true;
    }


    // ===========================================================================
    // HUD
    // ===========================================================================
    private void drawHud(Graphics g) {
        // Slide the top panel away while the hero stands under it.
        if (hero.offsetY - cameraY < 100 && hero.offsetX - cameraX < 120 || hudHidden) {
            // The panel moves 2 pixels per frame toward -50. The clamps catch values that step
            // past the limit.
            if (hudOffY > -50) hudOffY -= 2; else if (hudOffY < -50) hudOffY = -50;
        } else if (hudOffY < 0) { hudOffY += 2; }
        else if (hudOffY > 0) hudOffY = 0;

        // Slide the bottom panel away while the hero is in the lower third.
        if (hero.offsetY - cameraY > (display.screenHeight / 3 << 1) || hudHidden) {
            if (hudBottomOffY < 40) hudBottomOffY += 2; else if (hudBottomOffY > 40) hudBottomOffY = 40;
        } else if (hudBottomOffY > 0) { hudBottomOffY -= 2; }
        else if (hudBottomOffY < 0) hudBottomOffY = 0;

        int bnX = 4;
        int bnY = bnX + hudOffY;
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        g.drawImage(hudBanner, bnX, bnY, 20);
        GraphicsUtil.drawCenteredDigits(g, uiDigits, 41, bnY + 8, "" + hero.level, 0, 5, 5);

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
        g.setClip(9, ebY, hero.experience * ebW / hero.maxExperience, ebH);
        g.drawImage(expLayer, 9, ebY, 20);

        // ----- corner ornaments --------------------------------------------
        int edgeX = 4;
        int edgeY = 4;
        if (display.screenWidth < 240) {
            edgeX = 0;
            edgeY = 36;
        }
        // hudBottomOffY pushes the bottom ornaments down by up to 40 pixels.
        int cornerY = display.screenHeight - edgeBorder.getHeight() - edgeY + hudBottomOffY;
        GraphicsUtil.drawSpriteFrame(g, edgeBorder, edgeX, cornerY, 26, 26, 0);
        GraphicsUtil.drawSpriteFrame(g, edgeBorder, display.screenWidth - (edgeBorder.getWidth() >> 1) - edgeX, cornerY, 26, 26, 1);

        // ----- centre gauge ------------------------------------------------
        int panelX = display.screenWidth - 176 >> 1;
        int gaugeX = display.screenWidth - rageBackImage.getWidth() >> 1;
        int gaugeY = display.screenHeight - 8 - rageBackImage.getHeight() + hudBottomOffY;
        int gaugeW = rageBackImage.getWidth();
        g.drawImage(rageBackImage, gaugeX, gaugeY, 20);
        int fillX = gaugeX + 3;
        int fillY = gaugeY + 3;
        int fillW = rageBarImage.getWidth();
        int fillH = rageBarImage.getHeight();
        // The rage gauge fills from the bottom up. For example, with fillH 40 and rage 25 of 100,
        // the bottom 10 pixels are shown.
        int fillShown = hero.rage * fillH / hero.maxRage;
        g.setClip(fillX, fillY + fillH - fillShown, fillW, fillShown);
        g.drawImage(rageBarImage, fillX, fillY, 20);
        if (hero.rage == hero.maxRage) {
            // Four frames, each held for 3 ticks, play only while rage is full.
            Animation.draw(rageAnim, g, display.screenWidth >> 1, gaugeY + gaugeW / 2, 0, animTick / 3 % 4, false);
        }
        g.setClip(0, 0, display.screenWidth, display.screenHeight);

        // ----- shortcut slots ----------------------------------------------
        int slotX = panelX + 1;
        int slotY = display.screenHeight - 8 - panelImage.getHeight() - 5 + hudBottomOffY;
        int slotW = panelImage.getWidth();
        int slotH = panelImage.getHeight();
        int[] keyFrames = {1, 3, 10, 12, 7, 9};
        for (int i = 0; i < 6; i++) {
            // The last three slots shift 32 pixels right, leaving a gap in the middle of the row.
            if (i > 2) {
                slotX = panelX + 1 + 32;
            }
            g.drawImage(panelImage, slotX + (slotW + 2) * i, slotY, 20);
            g.drawImage(keyLabelImage, slotX + 5 + (slotW + 2) * i, slotY + slotH, 20);
            GraphicsUtil.drawSpriteFrame(g, uiDigits, slotX + 5 + (slotW + 2) * i + 3, slotY + slotH + 4, 5, 5, keyFrames[i]);
        }
        g.drawImage(keyLabelImage, display.screenWidth - 12 >> 1, slotY + slotH, 20);
        GraphicsUtil.drawSpriteFrame(g, uiDigits, (display.screenWidth - 12 >> 1) + 3, slotY + slotH + 4, 5, 5, 0);

        int itemX = panelX + 1 + 52;
        int itemY = slotY + 3;
        for (int i = 0; i < 2; i++) {
            // A slot whose item the hero no longer holds is cleared here, so drawing also changes
            // hero.itemSlots.
            if (hero.quickSlots[i][0] != -1) {
                SpawnState item = ItemManager.newRef(hero.quickSlots[i][0], hero.quickSlots[i][1]);
                if (hero.hasItem(item.kind, item.index, 1)) {
                    ItemManager.drawItem(item, g, itemX + i * 56, itemY, false);
                } else {
                    hero.quickSlots[i][0] = -1;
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
                ItemInfo mg = MagicSkills.getMagic(hero.skillSlots[i]);
                MagicSkills.drawIcon(mg.imageId, g, skillX + i * 24, skillY);
                Npc ent = instance.hero.skillBook[hero.skillSlots[i]];
                // The overlay covers the bottom 16 * cooldown / (maxLevel + 1) pixels of the icon.
                // For example, cooldown 2 with maxLevel 3 covers 8 pixels.
                if (ent.cooldown != 0)
                    GraphicsUtil.drawImageClipped(g, cooldownImage, skillX + i * 24,
                            skillY + (16 - 16 * ent.cooldown / (mg.delay + 1)),
                            0, 16 - 16 * ent.cooldown / (mg.delay + 1),
                            16, 16 * ent.cooldown / (mg.delay + 1));
            }
        }

        // targetNameFrames rises once per drawn frame, so the target name shows for at most 100 frames.
        // Anchor 24 is TOP | RIGHT.
        if (hero.currentTarget != null && instance.hero.targetNameFrames < 100) {
            instance.hero.targetNameFrames++;
            GraphicsUtil.drawColoredString(g, hero.currentTarget.template.name,
                    display.screenWidth - 2, 2, 16724736, 24);
        }
    }


    /** Tiles the screen with the 50x50 backdrop image. */
    private static void drawBlackTiles(Graphics g) {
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
    private void drawTopLayer(Graphics g) {
        // Cell (x, y) is placed relative to the first visible cell, plus the buffer draw and shake
        // pixel offsets.
        for (int x = bufferOffsetX; x < bufferOffsetX + bufferCols; x++)
            for (int y = bufferOffsetY; y < bufferOffsetY + bufferRows; y++)
                tileMap.drawTopLayer(g,
                        bufferDrawX + (x - bufferOffsetX) * TileMap.tileWidth + shakeX,
                        bufferDrawY + (y - bufferOffsetY) * TileMap.tileHeight + shakeY, x, y);
    }


    /**
     * Finds an enemy by id.
     *
     * @param id enemy id to find
     */
    private Creature findEnemyById(int id) {
        // Returns the first enemy with a matching id, or null if there is none.
        for (int i = 0; i < enemies.size(); i++)
            if (((Creature) enemies.elementAt(i)).animationId == id)
                return (Creature) enemies.elementAt(i);
        return null;
    }


    /**
     * Walks the dropped items and, for those the hero overlaps, shows a pick-up
     * hint and, while gathering, a progress bar; a finished pick-up collects the item.
     *
     * @param g     Graphics context
     * @param hintX screen x of the indicator
     * @param hintY screen y of the indicator
     */
    private void drawPickups(Graphics g, int hintX, int hintY) {
        // The indicator is drawn 5 pixels above the given y.
        hintY -= 5;
        for (int i = 0; i < boxes.size(); i++) {
            MapBox di = (MapBox) boxes.elementAt(i);
            int[] levelPos = new int[]{currentMapId, di.index};
            if (GraphicsUtil.rectsOverlap(di.x - 12, di.y - 15, 34, 34,
                    instance.hero.offsetX, instance.hero.offsetY, 16, 16)
                    && di.kind > 2) {
                // gatherTicks is static and shared by every overlapping drop. The hint arrow
                // shows only while no pick-up is running.
                if (gatherTicks == 0) {
                    // Two frames alternate every 5 ticks.
                    Animation.draw(hintArrowAnim, g, hintX, hintY, 0,
                            animTick / 5 % 2, false);
                }
                if (gatherShown) {
                    g.setClip(0, 0, display.screenWidth, display.screenHeight);
                    g.setColor(16777215); g.drawRect(hintX - 15, hintY, 32 + 1, 4 + 1);
                    g.setColor(0);
                    g.fillRect(hintX - 15 + 1, hintY + 1, 32, 4);
                    g.setColor((255 << 16) + (0 << 8) + (0));
                    // The bar fills over 40 ticks. For example, gatherTicks 20 gives a 16 of 32
                    // pixel fill.
                    g.fillRect(hintX - 15 + 1, hintY + 1, gatherTicks * 32 / 40, 4);
                    gatherTicks++;
                    if (gatherTicks >= 40) {
                        gatherTicks = 0;
                        // The i-- below undoes the index shift caused by this removal, so the next
                        // item is not skipped.
                        boxes.removeElementAt(i);
                        // A drop with itemType -99 counts as money and also records its level and
                        // dropId in openedBoxes. Any other drop becomes items.
                        if (di.itemType == -99) {
                            openedBoxes.addElement(levelPos);
                            addMoney(di.count, false);
                        } else {
                            giveItems(di.itemType, di.itemId, di.count, false);
                        }
                        pickupCount++;
                        i--;
                        gatherShown = false;
                    }
                }
            }
        }
    }


    // ===========================================================================
    // Draw order
    // ===========================================================================

    /**
     * Sorts the objects by offsetY ascending; flying objects follow all others.
     *
     * @param list source list
     */
    private Vector sortByDepth(Vector list) {
        // The insertion sort places each object before the first kept object whose offsetY is
        // equal or larger. Objects with equal offsetY therefore end up in reverse list order. Each
        // group costs quadratic time in its size.
        Vector alive = new Vector();
        Vector dead  = new Vector();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Walker u = (Walker) list.elementAt(i);
            if (!u.flying) {
                int w = alive.size(); boolean done = false;
                for (int j = 0; j < w; j++) {
                    Walker p = (Walker) alive.elementAt(j);
                    if (u.offsetY <= p.offsetY) {
                        alive.insertElementAt(u, j); done = true; break;
                    }
                }
                if (!done) alive.addElement(u);
            }
        }
        // This second pass keeps flying objects behind all others, whatever their offsetY.
        for (int i = 0; i < n; i++) {
            Walker u = (Walker) list.elementAt(i);
            if (u.flying) {
                int w = dead.size(); boolean done = false;
                for (int j = 0; j < w; j++) {
                    Walker p = (Walker) dead.elementAt(j);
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
     * A null list counts as empty. Every element must be an Npc, or the cast throws.
     */
    public static Vector concatList(Vector vA, Vector vB) {
        Vector out = new Vector();
        if (vA != null) for (int i = 0; i < vA.size(); i++) out.addElement((Npc) vA.elementAt(i));
        if (vB != null) for (int i = 0; i < vB.size(); i++) out.addElement((Npc) vB.elementAt(i));
        return out;
    }


    /**
     * A null list counts as empty. Every element must be a Walker. vA keeps its order ahead
     * of vB.
     */
    private static Vector concatTargets(Vector vA, Vector vB) {
        Vector out = new Vector();
        if (vA != null) for (int i = 0; i < vA.size(); i++) out.addElement((Walker) vA.elementAt(i));
        if (vB != null) for (int i = 0; i < vB.size(); i++) out.addElement((Walker) vB.elementAt(i));
        return out;
    }


    /**
     * 核心逻辑
     */
    public final void tick() {
        // One tick runs in this order: settle a type-71 choice, route held keys by menu state and
        // phase, run the phase's own update, then fetch and process the next script command. A
        // type-71 command builds its bubble lines through processCommand and waits for a held key
        // before it clears itself and resumes the script.
        if (activeCommand != null && activeCommand.type == 71) {
            // Keys are cleared and ignored until the popup delay reaches 6.
            if (bannerShown && bannerStep < 6) {
                display.clearKeys();
                return;
            }
            if (bubbleLines == null) {
                processCommand();
            }
            if (bubbleLines == null || MainCanvas.heldKeys == 0) {
                display.clearKeys();
                return;
            }
            bubbleLines = null;
            activeCommand = null;
            nextCommand();
            // The chosen option is sent back in as a key, so the handling below treats it as a
            // press. A bubbleKey of 4 becomes bit 16.
            int keyBit = 1 << bubbleKey;
            display.addPressedKeys(keyBit);
            MainCanvas.heldKeys = keyBit;
            MainCanvas.pressedKeys = keyBit;
        }

        // 按键处理
        keyInput: {
            if (MainCanvas.heldKeys != 0) {
                // Menu state 2012 restarts on any of these keys. It does not leave keyInput, so
                // the same held key still reaches the handling below.
                if (Config.menuState == 2012) {
                    switch (MainCanvas.heldKeys) {
                        case 16:
                        case 32:
                        case 64:
                        case 4096:
                            popupQueue.removeAllElements();
                            toastQueue.removeAllElements();
                            exitToMenu();
                            break;
                        default:
                            break;
                    }
                } else if (Config.menuState != -1) {
                    switch (MainCanvas.heldKeys) {
                        case 1:
                        case 512:
                            bannerScroll--;
                            display.clearKeys();
                            break keyInput;
                        case 2:
                        case 32768:
                            bannerScroll++;
                            display.clearKeys();
                            break keyInput;
                        case 32:
                            display.clearKeys();
                            break keyInput;
                        case 64:
                            switch (Config.menuState) {
                                case 5:
                                    popupQueue.removeAllElements();
                                    toastQueue.removeAllElements();
                                    exitToMenu();
                                    break;
                                default:
                                    break;
                            }
                            if (Config.musicEnabled) {
                                sound.playTrack((byte) -99, 0);
                            }
                            Config.menuState = -1;
                            break;
                        default:
                            break keyInput;
                    }
                }

                // Before bannerStep reaches 6, keys are neither used nor cleared. After that,
                // confirm removes the head popup.
                if (bannerShown) {
                    if (bannerStep >= 6) {
                        switch (MainCanvas.heldKeys) {
                            case 1:
                            case 512:
                                bannerScroll--;
                                break;
                            case 2:
                            case 32768:
                                bannerScroll++;
                                break;
                            case 16:
                            case 64:
                            case 4096:
                                if (!popupQueue.isEmpty()) {
                                    popupQueue.removeElementAt(0);
                                }
                                if (popupQueue.isEmpty()) {
                                    bannerShown = false;
                                    bannerStep = 0;
                                }
                                // This is reset even when more popups remain, so each following
                                // popup gets the same 6-tick wait.
                                bannerStep = 0;
                                Config.menuState = -1;
                                break;
                            default:
                                break;
                        }
                        display.clearKeys();
                    }
                } else if (!display.inputLocked && phase == 1 && activeSequence != null && bubbleKey == -1) {
                    display.clearKeys();
                } else {
                    switch (phase) {
                        case 1:
                            // Any key closes the gather prompt once gathering has progressed.
                            if (gatherShown && MainCanvas.heldKeys != 0 && gatherTicks != 0) {
                                gatherShown = false;
                            }
                            // Uses pressedKeys rather than heldKeys, and leaves the phase without
                            // reaching the movement handling below.
                            if (movedByBlock) {
                                // 只转向，不移动
                                switch (MainCanvas.pressedKeys) {
                                    case 1:
                                    case 512:
                                        if (hero.getDirection() != 0) {
                                            hero.setState(0, 0, -1);
                                        }
                                        break;
                                    case 2:
                                    case 32768:
                                        if (hero.getDirection() != 1) {
                                            hero.setState(1, 0, -1);
                                        }
                                        break;
                                    case 4:
                                    case 2048:
                                        if (hero.getDirection() != 2) {
                                            hero.setState(2, 0, -1);
                                        }
                                        break;
                                    case 8:
                                    case 8192:
                                        if (hero.getDirection() != 3) {
                                            hero.setState(3, 0, -1);
                                        }
                                        break;
                                    case 32:
                                        openPetMenu();
                                        pushState((byte) 10);
                                        break;
                                    case 64:
                                        if (Config.shopEnabled) {
                                            openShopMenu();
                                            pushState((byte) 12);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // && binds tighter than ||. The hero is frozen while busy unless an
                            // attack is running, and always while the partner is in group 2.
                            if (!instance.isAttacking && hero.isIncapacitated()
                                    || hero.pet != null && hero.pet.isInGroup(2)) {
                                break;
                            }
                            // Direction codes for setState and checkCollision are 0 up, 1 down, 2
                            // left and 3 right, matching the camera move each one makes. Codes 4
                            // to 7 are the diagonals. Each direction answers to two key bits.
                            switch (MainCanvas.heldKeys) {
                                case 1:
                                case 512:
                                    {
                                        // Only groups 0, 1 and 13 may start a step. Other states
                                        // ignore direction keys.
                                        if (!hero.isInGroup(0) && !hero.isInGroup(1) && !hero.isInGroup(13)) {
                                            break;
                                        }
                                        if (hero.getDirection() != 0) {
                                            hero.setState(0, 0, -1);
                                        }
                                        // A result of 0 from checkCollision means the way is free.
                                        // Confirm mode walks in state 13. A repeat count of 1
                                        // starts attack state 6 and clears the key history, so
                                        // that repeat does not fire again. Otherwise the hero
                                        // plain-walks in state 1.
                                        if (tryMove(hero, hero.getDirection()) == 0) {
                                            if (pushing) {
                                                hero.setState(0, 13, -1);
                                            } else if (display.getRepeatCount() == 1) {
                                                display.resetKeyHistory();
                                                display.clearKeys();
                                                isAttacking = true;
                                                hero.setState(hero.getDirection(), 6, 1);
                                            } else {
                                                hero.setState(0, 1, -1);
                                            }
                                            // The hero moves by exactly what the camera moved, so
                                            // hero and view stay in step. If scrollUp takes camY
                                            // from 100 to 96, offsetY drops by 4. offsetX changes
                                            // only if camX moved too.
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollUp(hero.speed);
                                            hero.offsetX += oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                            break;
                                        }
                                        // The way straight ahead is blocked, so tryStep
                                        // picks a side to slide along: 1 slides left and any other
                                        // nonzero value slides right. 0 means no slide.
                                        int side;
                                        if ((side = tryStep(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (tryMove(hero, 2) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    scrollLeft(hero.speed);
                                                    hero.offsetX -= oldX - camX;
                                                    hero.offsetY += oldY - camY;
                                                }
                                            } else if (tryMove(hero, 3) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                scrollRight(hero.speed);
                                                hero.offsetX += camX - oldX;
                                                hero.offsetY += oldY - camY;
                                            }
                                        }
                                        break;
                                    }
                                case 2:
                                case 32768:
                                    {
                                        if (!hero.isInGroup(0) && !hero.isInGroup(1) && !hero.isInGroup(13)) {
                                            break;
                                        }
                                        if (hero.getDirection() != 1) {
                                            hero.setState(1, 0, -1);
                                        }
                                        if (tryMove(hero, hero.getDirection()) == 0) {
                                            if (pushing) {
                                                hero.setState(1, 13, -1);
                                            } else if (display.getRepeatCount() == 1) {
                                                display.resetKeyHistory();
                                                display.clearKeys();
                                                isAttacking = true;
                                                hero.setState(hero.getDirection(), 6, 1);
                                            } else {
                                                hero.setState(1, 1, -1);
                                            }
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollDown(hero.speed);
                                            hero.offsetX += oldX - camX;
                                            hero.offsetY += camY - oldY;
                                            break;
                                        }
                                        int side;
                                        if ((side = tryStep(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (tryMove(hero, 2) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    scrollLeft(hero.speed);
                                                    hero.offsetX -= oldX - camX;
                                                    hero.offsetY += oldY - camY;
                                                }
                                            } else if (tryMove(hero, 3) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                scrollRight(hero.speed);
                                                hero.offsetX += camX - oldX;
                                                hero.offsetY += oldY - camY;
                                            }
                                        }
                                        break;
                                    }
                                case 4:
                                case 2048:
                                    {
                                        if (!hero.isInGroup(0) && !hero.isInGroup(1) && !hero.isInGroup(13)) {
                                            break;
                                        }
                                        if (hero.getDirection() != 2) {
                                            hero.setState(2, 0, -1);
                                        }
                                        if (tryMove(hero, hero.getDirection()) == 0) {
                                            if (pushing) {
                                                hero.setState(2, 13, -1);
                                            } else if (display.getRepeatCount() == 1) {
                                                display.resetKeyHistory();
                                                display.clearKeys();
                                                isAttacking = true;
                                                hero.setState(hero.getDirection(), 6, 1);
                                            } else {
                                                hero.setState(2, 1, -1);
                                            }
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollLeft(hero.speed);
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY += oldY - camY;
                                            break;
                                        }
                                        // For horizontal moves the slide is vertical: 1 slides up,
                                        // and any other nonzero value slides down.
                                        int side;
                                        if ((side = tryStep(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (tryMove(hero, 0) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    scrollUp(hero.speed);
                                                    hero.offsetX += oldX - camX;
                                                    hero.offsetY -= oldY - camY;
                                                }
                                            } else if (tryMove(hero, 1) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                scrollDown(hero.speed);
                                                hero.offsetX += oldX - camX;
                                                hero.offsetY += camY - oldY;
                                            }
                                        }
                                        break;
                                    }
                                // Diagonal up and left: 5 is 1|4 and 2560 is 512|2048, with
                                // collision code 4. Diagonals only face left or right, never
                                // slide, and are ignored during an attack.
                                case 5:
                                case 2560:
                                    if (!isAttacking) {
                                        if (hero.getDirection() != 2) {
                                            hero.setState(2, 0, -1);
                                        }
                                        if (tryMove(hero, 4) == 0) {
                                            hero.setState(2, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollUp(hero.speed);
                                            scrollLeft(hero.speed);
                                            // Both axes follow the camera delta. With camX going
                                            // 50 to 46 and camY going 80 to 76, offsetX and
                                            // offsetY both drop by 4.
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                        }
                                    }
                                    break;
                                // Down and left: 6 is 2|4 and 34816 is 32768|2048, with collision
                                // code 6.
                                case 6:
                                case 34816:
                                    if (!isAttacking) {
                                        if (hero.getDirection() != 2) {
                                            hero.setState(2, 0, -1);
                                        }
                                        if (tryMove(hero, 6) == 0) {
                                            hero.setState(2, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollDown(hero.speed);
                                            scrollLeft(hero.speed);
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                        }
                                    }
                                    break;
                                case 8:
                                case 8192:
                                    {
                                        if (!hero.isInGroup(0) && !hero.isInGroup(1) && !hero.isInGroup(13)) {
                                            break;
                                        }
                                        if (hero.getDirection() != 3) {
                                            hero.setState(3, 0, -1);
                                        }
                                        if (tryMove(hero, hero.getDirection()) == 0) {
                                            if (pushing) {
                                                hero.setState(3, 13, -1);
                                            } else if (display.getRepeatCount() == 1) {
                                                display.resetKeyHistory();
                                                display.clearKeys();
                                                isAttacking = true;
                                                hero.setState(hero.getDirection(), 6, 1);
                                            } else {
                                                hero.setState(3, 1, -1);
                                            }
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollRight(hero.speed);
                                            hero.offsetX += camX - oldX;
                                            hero.offsetY += oldY - camY;
                                            break;
                                        }
                                        int side;
                                        if ((side = tryStep(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (tryMove(hero, 0) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    scrollUp(hero.speed);
                                                    hero.offsetX += oldX - camX;
                                                    hero.offsetY -= oldY - camY;
                                                }
                                            } else if (tryMove(hero, 1) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                scrollDown(hero.speed);
                                                hero.offsetX += oldX - camX;
                                                hero.offsetY += camY - oldY;
                                            }
                                        }
                                        break;
                                    }
                                // Up and right: 9 is 1|8 and 8704 is 512|8192, with collision code
                                // 5.
                                case 9:
                                case 8704:
                                    if (!isAttacking) {
                                        if (hero.getDirection() != 3) {
                                            hero.setState(3, 0, -1);
                                        }
                                        if (tryMove(hero, 5) == 0) {
                                            hero.setState(3, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollUp(hero.speed);
                                            scrollRight(hero.speed);
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                        }
                                    }
                                    break;
                                // Down and right: 10 is 2|8 and 40960 is 32768|8192, with
                                // collision code 7.
                                case 10:
                                case 40960:
                                    if (!isAttacking) {
                                        if (hero.getDirection() != 3) {
                                            hero.setState(3, 0, -1);
                                        }
                                        if (tryMove(hero, 7) == 0) {
                                            hero.setState(3, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            scrollDown(hero.speed);
                                            scrollRight(hero.speed);
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                        }
                                    }
                                    break;
                                case 16:
                                case 4096:
                                    textFinished = false;
                                    if (!hero.casting) {
                                        // 查找主角附近的箱子/采集点
                                        int size = boxes.size();
                                        boolean handled = false;
                                        // Only the first box in reach is handled. The loop breaks
                                        // after it whatever its kind, so removing it from
                                        // boxes does not disturb the iteration.
                                        for (int idx = 0; idx < size; idx++) {
                                            MapBox box = (MapBox) boxes.elementAt(idx);
                                            // The reach area is 34x34, starting 12 left of and 15
                                            // above the box. The hero's offset is tested against
                                            // it with 16, 16 as the hero's extent.
                                            Frame area = new Frame(box.x - 12, box.y - 15, 34, 34);
                                            if (!GraphicsUtil.rectsOverlap(area.x, area.y, area.width, area.height,
                                                    instance.hero.offsetX, instance.hero.offsetY, 16, 16)) {
                                                continue;
                                            }
                                            // {level, box id} records this box as taken on this
                                            // level. It is stored in openedBoxes.
                                            int[] record = {currentMapId, box.index};
                                            switch (box.kind) {
                                                case 0:
                                                // Kinds 0 and 1 leave handled false, so confirm
                                                // falls through to the hero action or the fallback
                                                // sequence.
                                                case 1:
                                                    break;
                                                case 2:
                                                    openedBoxes.addElement(record);
                                                    boxes.removeElementAt(idx);
                                                    // Item type -99 means the box pays money instead of
                                                    // items.
                                                    if (box.itemType == -99) {
                                                        addMoney(box.count, false);
                                                    } else {
                                                        giveItems(box.itemType, box.itemId, box.count, false);
                                                    }
                                                    pickupCount++;
                                                    display.clearKeys();
                                                    handled = true;
                                                    break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                    // The prompt is raised only when no gathering was
                                                    // under way. Progress always restarts from 0.
                                                    if (gatherTicks == 0) {
                                                        gatherShown = true;
                                                    }
                                                    gatherTicks = 0;
                                                    display.clearKeys();
                                                    handled = true;
                                                    break;
                                                // Unknown kinds still count as handled and do
                                                // nothing.
                                                default:
                                                    handled = true;
                                                    break;
                                            }
                                            break;
                                        }
                                        if (!handled) {
                                            // When there is nothing to open, confirm starts the
                                            // fallback script if one is set, otherwise the hero's
                                            // own action.
                                            if (fallbackSequence == null) {
                                                hero.comboAttack();
                                            } else {
                                                activeSequence = fallbackSequence;
                                                display.clearKeys();
                                            }
                                        }
                                    }
                                    break;
                                case 32:
                                    openPetMenu();
                                    pushState((byte) 10);
                                    break;
                                case 64:
                                    if (Config.shopEnabled) {
                                        openShopMenu();
                                        pushState((byte) 12);
                                    }
                                    break;
                                case 128:
                                    // Key 128 opens the menu in mode 0 and fires skill 3 in mode
                                    // 1. Other modes only clear keys.
                                    if (transformMode == 0) {
                                        setTransformMode(1, false);
                                    } else if (transformMode == 1) {
                                        hero.useRageSkill(3, false);
                                    }
                                    display.clearKeys();
                                    break;
                                case 256:
                                case 1024:
                                case 16384:
                                case 65536:
                                    hero.useSkillSlot(MainCanvas.heldKeys, -1);
                                    display.clearKeys();
                                    break;
                                case 131072:
                                    hero.useQuickSlot(true);
                                    break;
                                case 262144:
                                    hero.useQuickSlot(false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if (MainCanvas.heldKeys == 16 || MainCanvas.heldKeys == 4096 || MainCanvas.heldKeys == 64) {
                                // A confirm first completes the line being typed, then scrolls one
                                // line while text remains below the page, and only then closes the
                                // dialog. With 5 lines and 2 per page, firstLine runs 0 to 3
                                // before closing.
                                if (charOffset < textLines[lineIndex].length() - 1) {
                                    charOffset = textLines[lineIndex].length() - 1;
                                } else if (firstLine + linesPerPage < textLines.length) {
                                    firstLine++;
                                } else {
                                    // Speaker 0 is the hero. Otherwise the first actor with that
                                    // id has its emoteId cleared.
                                    if (speakerId != 0) {
                                        int size = actors.size();
                                        for (int idx = 0; idx < size; idx++) {
                                            PathSprite actor = (PathSprite) actors.elementAt(idx);
                                            if (actor.animationId == speakerId) {
                                                actor.emoteId = -1;
                                                break;
                                            }
                                        }
                                    } else {
                                        hero.emoteId = -1;
                                    }
                                    popState();
                                    nextCommand();
                                }
                            }
                            display.clearKeys();
                            break;
                        case 7:
                            // Submenu phases hand input to their object. Once update has moved the
                            // phase on, the reference is dropped.
                            inventoryPanel.handleKey();
                            if (phase != 7) {
                                inventoryPanel = null;
                            }
                            break;
                        case 8:
                            switch (MainCanvas.heldKeys) {
                                case 1:
                                case 4:
                                case 512:
                                case 2048:
                                    // The cursor wraps. With 3 values, up from 0 goes to 2, and
                                    // down from 2 goes to 0.
                                    menuCursor--;
                                    if (menuCursor < 0) {
                                        menuCursor = menuValues.length - 1;
                                    }
                                    break;
                                case 2:
                                case 8:
                                case 8192:
                                case 32768:
                                    menuCursor++;
                                    if (menuCursor > menuValues.length - 1) {
                                        menuCursor = 0;
                                    }
                                    break;
                                case 16:
                                case 32:
                                case 4096:
                                    // The chosen value is applied before popState leaves the
                                    // choice.
                                    selectScript(menuValues[menuCursor]);
                                    popState();
                                    break;
                                default:
                                    break;
                            }
                            display.clearKeys();
                            break;
                        case 10:
                            petMenu.handleKey();
                            if (phase != 10) {
                                petMenu = null;
                            }
                            break;
                        case 12:
                            shopMenu.handleKey();
                            if (phase != 12) {
                                shopMenu = null;
                            }
                            break;
                        case 17:
                            craftScreen.handleInput();
                            if (phase != 17) {
                                craftScreen = null;
                            }
                            break;
                        case 18:
                            if (MainCanvas.heldKeys == 64) {
                                MainCanvas.nextScreen = 1;
                            }
                            display.clearKeys();
                            break;
                        case 19:
                            switch (creditsMode) {
                                case 0:
                                    switch (MainCanvas.heldKeys) {
                                        // Holding confirm adds 2 to the one-per-tick credits
                                        // scroll.
                                        case 16:
                                        case 4096:
                                            scrollY -= 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 27:
                            switch (MainCanvas.heldKeys) {
                                case 16:
                                case 4096:
                                    scrollY -= 2;
                                    break;
                                case 64:
                                    // Key 64 skips the rest of the story page.
                                    nextImagePage();
                                    display.clearKeys();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Cleared after every handled key, so a sent-back choice key is used only
                    // once.
                    bubbleKey = -1;
                }
            } else if (hero != null && (hero.isInGroup(1) || hero.isInGroup(13)) && phase == 1) {
                hero.setLoopForever();
            }
        }

        // With popups open the world does not update. The exception is a press in progress while
        // the active command is type 61 or 29.
        if (bannerShown && (!display.inputLocked || activeCommand == null
                || activeCommand.type != 61 && activeCommand.type != 29)) {
            return;
        }

        // Wraps to 0 after 1000. The step from 1000 to 0 gives two even ticks in a row for the %2
        // pacing below.
        if (++animTick > 1000) {
            animTick = 0;
        }

        switch (phase) {
            case 1:
                updateMap();
                if (startInputLock && (activeCommand == null || activeCommand.type != 19)) {
                    startInputLock = false;
                    display.inputLocked = false;
                }
                break;
            case 4:
                // 逐字显示文字
                textDelay--;
                // Types one character every 3 ticks. At the end of a line it moves on, unless this
                // is the text's last line or the last line of the current page. There it stops and
                // sets textFinished. charOffset can sit one past the line length before it is
                // clamped.
                if (textDelay <= 0) {
                    textDelay = 3;
                    charOffset++;
                    if (textLines != null && charOffset > textLines[lineIndex].length()) {
                        if (lineIndex != textLines.length - 1 && lineIndex != linesPerPage + firstLine - 1) {
                            lineIndex++;
                            charOffset = 0;
                            break;
                        }
                        charOffset = textLines[lineIndex].length();
                        textFinished = true;
                    }
                }
                break;
            case 5:
                // 镜头移动到目标点
                if (activeCommand.power == -1) {
                    scrollTo(activeCommand.count, activeCommand.extra);
                    popState();
                    nextCommand();
                    break;
                }
                // Each axis moves by step, or by the remaining distance when that is smaller, so
                // the camera lands exactly. camX 100 heading for 90 with step 4 goes 96, 92, 90.
                if (camX - activeCommand.count > 0) {
                    if (Math.abs(camX - activeCommand.count) < activeCommand.power) {
                        scrollLeft(Math.abs(camX - activeCommand.count));
                    } else {
                        scrollLeft(activeCommand.power);
                    }
                } else if (camX - activeCommand.count < 0) {
                    if (Math.abs(camX - activeCommand.count) < activeCommand.power) {
                        scrollRight(Math.abs(camX - activeCommand.count));
                    } else {
                        scrollRight(activeCommand.power);
                    }
                }
                if (camY - activeCommand.extra > 0) {
                    if (Math.abs(camY - activeCommand.extra) < activeCommand.power) {
                        scrollUp(Math.abs(camY - activeCommand.extra));
                    } else {
                        scrollUp(activeCommand.power);
                    }
                } else if (camY - activeCommand.extra < 0) {
                    if (Math.abs(camY - activeCommand.extra) < activeCommand.power) {
                        scrollDown(Math.abs(camY - activeCommand.extra));
                    } else {
                        scrollDown(activeCommand.power);
                    }
                }
                if (camY == activeCommand.extra && camX == activeCommand.count) {
                    scrollTo(activeCommand.count, activeCommand.extra);
                    popState();
                    nextCommand();
                }
                break;
            case 6:
                {
                    // This is the followed actor's position before this tick's steps. The view is
                    // later shifted by how far the actor moved.
                    int startX = 0;
                    int startY = 0;
                    if (followedActorId != -1) {
                        PathSprite followed = findActorById(followedActorId);
                        startX = followed.offsetX;
                        startY = followed.offsetY;
                    }
                    if (hero.walkPending) {
                        if (hero.stepToward(hero.walkTargetX, hero.walkTargetY, hero.walkSpeed)) {
                            hero.walkPending = false;
                            hero.walkTargetX = 0;
                            hero.walkTargetY = 0;
                            hero.setState(hero.walkEndFacing, 0, -1);
                        } else {
                            hero.updateFrame();
                        }
                    }
                    int size = actors.size();
                    for (int idx = 0; idx < size; idx++) {
                        PathSprite actor = (PathSprite) actors.elementAt(idx);
                        if (actor.walkPending) {
                            if (actor.stepToward(actor.walkTargetX, actor.walkTargetY, actor.walkSpeed)) {
                                actor.walkPending = false;
                                actor.walkTargetX = 0;
                                actor.walkTargetY = 0;
                                actor.setState(actor.walkEndFacing, 0, -1);
                            } else {
                                actor.updateFrame();
                            }
                        }
                    }
                    // 镜头跟随目标角色
                    if (followedActorId != -1) {
                        PathSprite followed = findActorById(followedActorId);
                        int newX = followed.offsetX;
                        int newY = followed.offsetY;
                        // Only one axis is followed per tick, X before Y, so a diagonal step
                        // shifts the view horizontally only.
                        if (startX - newX > 0) {
                            dispatchScroll(2, startX - newX);
                        } else if (startX - newX < 0) {
                            dispatchScroll(3, newX - startX);
                        } else if (startY - newY > 0) {
                            dispatchScroll(0, startY - newY);
                        } else if (startY - newY < 0) {
                            dispatchScroll(1, newY - startY);
                        }
                    }
                    // The phase ends only when the hero and every actor have arrived.
                    boolean allDone = true;
                    for (int idx = 0; idx < size; idx++) {
                        if (((PathSprite) actors.elementAt(idx)).walkPending) {
                            allDone = false;
                        }
                    }
                    if (hero.walkPending) {
                        allDone = false;
                    }
                    if (allDone) {
                        popState();
                        followedActorId = -1;
                    }
                    break;
                }
            case 7:
                if (inventoryPanel != null) {}
                break;
            case 9:
                updateTransition();
                break;
            case 11:
                // teleportFrame rises every other tick, so each stage lasts about 8 ticks. The first
                // stage places actors. The second makes them visible and resumes the script.
                if (animTick % 2 == 0) {
                    teleportFrame++;
                }
                if (teleportFrame == 4) {
                    teleportFrame = 0;
                    if (placeActors) {
                        int size = actors.size();
                        for (int idx = 0; idx < activeCommand.matrix.length; idx++) {
                            // A placement is {actor id, x, y, direction}. Id 0 is the hero. For
                            // other actors, -99 in x or y copies the hero's coordinate.
                            int[] placement = activeCommand.matrix[idx];
                            if (placement[0] != 0) {
                                for (int j = 0; j < size; j++) {
                                    PathSprite actor = (PathSprite) actors.elementAt(j);
                                    if (actor.animationId == placement[0]) {
                                        if (placement[1] == -99) {
                                            actor.offsetX = hero.offsetX;
                                        } else {
                                            actor.offsetX = placement[1];
                                        }
                                        if (placement[2] == -99) {
                                            actor.offsetY = hero.offsetY;
                                        } else {
                                            actor.offsetY = placement[2];
                                        }
                                        actor.setState(placement[3], 0, -1);
                                        break;
                                    }
                                }
                            } else {
                                hero.offsetX = placement[1];
                                hero.offsetY = placement[2];
                                hero.setState(placement[3], 0, -1);
                            }
                        }
                        teleportAction = 1;
                        placeActors = false;
                        // Leaves the phase switch. Visibility waits for the next stage.
                        break;
                    }
                    int size = actors.size();
                    for (int idx = 0; idx < activeCommand.matrix.length; idx++) {
                        int[] placement = activeCommand.matrix[idx];
                        if (placement[0] != 0) {
                            for (int j = 0; j < size; j++) {
                                PathSprite actor = (PathSprite) actors.elementAt(j);
                                if (actor.animationId == placement[0]) {
                                    actor.visible = true;
                                    actor.pathing = false;
                                    break;
                                }
                            }
                        } else {
                            hero.visible = true;
                            hero.pathing = false;
                        }
                    }
                    nextCommand();
                    popState();
                }
                break;
            case 15:
                checkAllDone();
                break;
            case 18:
                {
                    // lineIndex is used here as the text's vertical position. It wraps to the
                    // screen height once every line is above the top. With 10 lines at 12 px, it
                    // wraps below -120.
                    lineIndex--;
                    int height = MainCanvas.font.getHeight();
                    if (lineIndex < -textLines.length * height) {
                        lineIndex = display.getHeight();
                    }
                    break;
                }
            case 19:
                switch (creditsMode) {
                    case 0:
                        scrollY--;
                        // The credits end once the bottom of the text rises above one sixth of the
                        // screen height.
                        if (scrollY < display.screenHeight / 6 - creditLines.length * MainCanvas.fontHeight) {
                            popState();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                // fadeMode 0 and 1 count up to 10, while -1 and -2 count down to 0. Any other mode
                // neither moves nor ends the phase.
                if (fadeMode != 0 && fadeMode != 1) {
                    if (fadeMode == -2 || fadeMode == -1) {
                        fadeStep--;
                    }
                } else {
                    fadeStep++;
                }
                if (fadeMode == 0 && fadeStep >= 10 || fadeMode == 1 && fadeStep >= 10 || fadeMode == -1 && fadeStep == 0
                        || fadeMode == -2 && fadeStep == 0) {
                    popState();
                }
                break;
            case 21:
                {
                    // Same as phase 6, but actors move with slideToward.
                    int startX = 0;
                    int startY = 0;
                    if (followedActorId != -1) {
                        PathSprite followed = findActorById(followedActorId);
                        startX = followed.offsetX;
                        startY = followed.offsetY;
                    }
                    if (hero.walkPending) {
                        if (hero.slideToward(hero.walkTargetX, hero.walkTargetY, hero.walkSpeed)) {
                            hero.walkPending = false;
                            hero.walkTargetX = 0;
                            hero.walkTargetY = 0;
                            hero.setState(hero.walkEndFacing, 0, -1);
                        } else {
                            hero.updateFrame();
                        }
                    }
                    int size = actors.size();
                    for (int idx = 0; idx < size; idx++) {
                        PathSprite actor = (PathSprite) actors.elementAt(idx);
                        if (actor.walkPending) {
                            if (actor.slideToward(actor.walkTargetX, actor.walkTargetY, actor.walkSpeed)) {
                                actor.walkPending = false;
                                actor.walkTargetX = 0;
                                actor.walkTargetY = 0;
                                actor.setState(actor.walkEndFacing, 0, -1);
                            } else {
                                actor.updateFrame();
                            }
                        }
                    }
                    if (followedActorId != -1) {
                        PathSprite followed = findActorById(followedActorId);
                        int newX = followed.offsetX;
                        int newY = followed.offsetY;
                        if (startX - newX > 0) {
                            dispatchScroll(2, startX - newX);
                        } else if (startX - newX < 0) {
                            dispatchScroll(3, newX - startX);
                        } else if (startY - newY > 0) {
                            dispatchScroll(0, startY - newY);
                        } else if (startY - newY < 0) {
                            dispatchScroll(1, newY - startY);
                        }
                    }
                    boolean allDone = true;
                    for (int idx = 0; idx < size; idx++) {
                        if (((PathSprite) actors.elementAt(idx)).walkPending) {
                            allDone = false;
                        }
                    }
                    if (hero.walkPending) {
                        allDone = false;
                    }
                    if (allDone) {
                        popState();
                        followedActorId = -1;
                    }
                    break;
                }
            case 22:
                // The map keeps updating while top sprites remain. The phase ends once the queue is
                // empty.
                if (!topSprites.isEmpty()) {
                    updateMap();
                    if (startInputLock && (activeCommand == null || activeCommand.type != 19)) {
                        startInputLock = false;
                        display.inputLocked = false;
                    }
                    break;
                }
                popState();
                break;
            case 23:
                popState();
                break;
            case 24:
                popState();
                break;
            case 27:
                scrollY--;
                // Ends once the page text has scrolled up past the image height.
                if (scrollY < images[imagePage].getHeight() - imageTexts[imagePage].length * MainCanvas.fontHeight) {
                    nextImagePage();
                }
                break;
            case 29:
                // Map update, text typing without key input (cutscenePageLines per page) and the
                // camera path all run together. The phase ends 26 ticks after both the text and
                // the path are done.
                updateMap();
                textDelay--;
                if (textDelay <= 0) {
                    textDelay = 3;
                    charOffset++;
                    if (textLines != null && charOffset > textLines[lineIndex].length()) {
                        if (lineIndex != textLines.length - 1 && lineIndex != cutscenePageLines + firstLine - 1) {
                            lineIndex++;
                            charOffset = 0;
                        } else {
                            charOffset = textLines[lineIndex].length();
                            atEnd = true;
                        }
                    }
                }
                // 镜头依次移动到各路径点: {x, y, 步长}，步长为 -1 时直接跳转
                if (waypoints.size() != 0) {
                    int[] point = (int[]) waypoints.elementAt(0);
                    if (point[2] == -1) {
                        // As with a step, the last point is kept and only marks the path as done.
                        if (waypoints.size() == 1) {
                            scrollTo(point[0], point[1]);
                            pathDone = true;
                        } else {
                            scrollTo(point[0], point[1]);
                            waypoints.removeElementAt(0);
                        }
                    } else {
                        int range = point[2];
                        // Within step of the point the camera snaps onto it, so a large step
                        // cannot overshoot it.
                        if (camY >= point[1] - range && camY <= point[1] + range && camX >= point[0] - range
                                && camX <= point[0] + range) {
                            camX = point[0];
                            camY = point[1];
                        }
                        if (camX - point[0] > 0) {
                            scrollLeft(point[2]);
                        } else if (camX - point[0] < 0) {
                            scrollRight(point[2]);
                        }
                        if (camY - point[1] > 0) {
                            scrollUp(point[2]);
                        } else if (camY - point[1] < 0) {
                            scrollDown(point[2]);
                        }
                        if (camY == point[1] && camX == point[0]) {
                            scrollTo(point[0], point[1]);
                            // The last point is kept and only marks the path as done.
                            if (waypoints.size() == 1) {
                                pathDone = true;
                            } else {
                                scrollTo(point[0], point[1]);
                                waypoints.removeElementAt(0);
                            }
                        }
                    }
                }
                if (pathDone && atEnd) {
                    endDelay++;
                    if (endDelay > 25) {
                        endDelay = 0;
                        waypoints = null;
                        textLines = null;
                        popState();
                    }
                }
                break;
            case 30:
                updateMap();
                // Every fifth tick the brightness steps up to the top level and then back down.
                // When it falls below the bottom level, the next choice text is shown, and the
                // phase ends after the last one.
                if (animTick % 5 == 0) {
                    if (brightening) {
                        grayIndex++;
                    } else {
                        grayIndex--;
                    }
                    if (grayIndex > grayLevels.length - 1) {
                        grayIndex = grayLevels.length - 1;
                        brightening = false;
                    }
                    if (grayIndex < 0 && !brightening) {
                        grayIndex = 0;
                        brightening = true;
                        choices.removeElementAt(0);
                        choiceTexts = null;
                        if (choices.size() == 0) {
                            popState();
                            break;
                        }
                        choiceTexts = (String[]) choices.elementAt(0);
                    }
                }
                break;
            case 31:
                // arcOffset goes 2, 12, 22, 32, so the phase ends on the fourth tick.
                if (arcOffset < 30) {
                    arcOffset += 10;
                    break;
                }
                popState();
                break;
            case 32:
                // flashCount is not changed here. The phase ends once it exceeds twice
                // flashLength.
                if (flashCount > flashLength << 1) {
                    popState();
                }
                break;
            case 33:
                // The phase ends only on an exact match of blinkCount and blinkLimit.
                if (blinkCount == blinkLimit) {
                    popState();
                }
                break;
            case 34:
                if (animTick % 2 == 0) {
                    // Runs every other tick. Direction 0 fades up to 20 and any other value fades
                    // down to 0. resetWave runs before popState.
                    if (waveDirection == 0) {
                        waveLevel++;
                        if (waveLevel >= 20) {
                            resetWave();
                            popState();
                        }
                        break;
                    }
                    waveLevel--;
                    if (waveLevel <= 0) {
                        resetWave();
                        popState();
                    }
                }
                break;
            default:
                break;
        }

        // The next script command is fetched only when none is pending. endSequence is called as
        // soon as the last command is taken, so that command still runs.
        if (activeSequence != null && activeCommand == null) {
            activeCommand = (ItemData2) activeSequence.elementAt(commandIndex);
            commandIndex++;
            if (activeSequence.size() == commandIndex) {
                endSequence();
            }
        }

        // Commands are processed only on the map and in the submenu phases 16, 17, 10, 12 and 7.
        // In every other phase the pending command waits until its phase ends.
        if (phase != 1 && phase != 16 && phase != 17 && phase != 10 && phase != 12 && phase != 7) {
            if ((phase == 16 || phase == 17 || phase == 10 || phase == 12 || phase == 7) && activeCommand != null
                    && (activeCommand.type == 29 || activeCommand.type == 52 || activeCommand.type == 53
                            || activeCommand.type == 21)) {
                processCommand();
            }
            return;
        }
        processCommand();
    }


 // Advances the current transition animation and pops the state once it has finished.
 private void updateTransition() {
  boolean done = false;
  switch(transitionType) {
    case -1:
    {
      if(transitionType % 2 == 0) {
        fadeStep++;
        if(fadeStep==10) done = true;
      } else {
        fadeStep--;
      if(fadeStep==0) done = true;

      }
      break;
    }
    // Even modes count blockSize up until it passes cellSpacing; odd modes count it down until it
    // drops below 0.
    case 0:
    case 2:
    case 4:
    {
      blockSize++;
      if(blockSize > cellSpacing)
        done = true;
      break;
    }
    case 1:
    case 3:
    case 5:
    {
      blockSize--;
      if(blockSize < 0)
        done = true;
      break;
    }
    case 6:
    {
      // Entries above SWEEP_SNAP snap to cellSpacing. Reaching the first 0 entry starts it
      // and stops the sweep, so only one new entry starts per tick.
      for(int i=0;i<columnWidths.length;i++){
        if(columnWidths[i] > SWEEP_SNAP){
          columnWidths[i] = cellSpacing;
        }else if(columnWidths[i] == 0){
          columnWidths[i] += SWEEP_STEP;
          break;
        }
        else{
          columnWidths[i] += SWEEP_STEP;
        }
      }
      if(columnWidths[(columnWidths.length-1)] == cellSpacing)
      done = true;
      break;
    }
    case 7:
    {
      // Entries at or below 0 are clamped. The first entry still at cellSpacing starts falling and
      // stops the sweep.
      for(int i=0;i<columnWidths.length;i++){
        if(columnWidths[i] <= 0){
          columnWidths[i] = 0;
        }else if(columnWidths[i] == cellSpacing){
          columnWidths[i] -= SWEEP_STEP;
          break;
        }
        else{
          columnWidths[i] -= SWEEP_STEP;
        }
      }
      if(columnWidths[(columnWidths.length-1)] == 0)
      done = true;
      break;
    }
    case 8:
    {
      // Same as mode 6, but sweeps from the last entry to the first.
      for(int i=columnWidths.length-1;i>=0;i--){
        if(columnWidths[i] > SWEEP_SNAP){
          columnWidths[i] = cellSpacing;
        }else if(columnWidths[i] == 0){
          columnWidths[i] += SWEEP_STEP;
          break;
        }
        else{
          columnWidths[i] += SWEEP_STEP;
        }
      }
      if(columnWidths[0] == cellSpacing)
      done = true;
      break;
    }
    case 9:
    {
      for(int i=columnWidths.length-1;i>=0;i--){
        if(columnWidths[i] <= 0){
          columnWidths[i] = 0;
        }else if(columnWidths[i] == cellSpacing){
          columnWidths[i] -= SWEEP_STEP;
          break;
        }
        else{
          columnWidths[i] -= SWEEP_STEP;
        }
      }
      if(columnWidths[0] == 0)
      done = true;
      break;
    }
    default:
      break;
  }
  if(done)
  popState();
 }


 /**
  * Panels map 0 up, 1 down, 2 left, 3 right; other indices do nothing.
  */
 private void dispatchScroll(int direction,int offset) {
  switch(direction) {
   case 0:
     scrollUp(offset);
     break;
    case 1:
     scrollDown(offset);
     break;
    case 2:
     scrollLeft(offset);
     break;
    case 3:
     scrollRight(offset);
     break;
    default:
     break;
  }
 }


 private void checkAllDone() {
  // Update hero
  hero.updateFrame();

  // Update all actors
  int count = actors.size();
  // Actors advance before the wait check, so remaining reflects this tick.
  for (int i = 0; i < count; i++) {
  ((Walker) actors.elementAt(i)).updateFrame();
  }

  // Stay while the hero (id 0) or any awaited actor still has steps remaining
  for (int i = 0; i < awaitedIds.length; i++) {
  if (awaitedIds[i] == 0) {
    if (hero.invincibleTicks > 0)
    return;
  } else {
  int actorCount = actors.size();
  for (int j = 0; j < actorCount; j++) {
  if ((awaitedIds[i] == ((PathSprite) actors.elementAt(j)).animationId) &&
  (((PathSprite) actors.elementAt(j)).turnCounter > 0)) {
    return;
    }
  }
  }
  }

  // If all done, pop this state
  popState();
 }


  public final boolean tryAddBox(MapBox element) {
   boolean collides = false;int x;int y;
   x = element.x;
   y = element.y;
   // The box ends at the element position, e.g. pos (40,40) gives x 24, y 24, 16 by 16.
   Frame rect = new Frame(x-16,y-16,16,16);
   int count = movingActors.size();
   for (int i = 0; i < count; i++) {
    MovingActor mapElem = (MovingActor) movingActors.elementAt(i);

    Frame collisionBounds;
    // Frames with no rect cannot block; the offsets move the rect to map position.
    if ((collisionBounds = Animation.getBodyRect(imageCache.getAnimation(mapElem.animationSet, mapElem.variant) ,mapElem.state, mapElem.frame)) != null) {
    collisionBounds.x += mapElem.offsetX;
    collisionBounds.y += mapElem.offsetY;

    if (GraphicsUtil.rectsOverlap(rect.x, rect.y, rect.width, rect.height,
      collisionBounds.x , collisionBounds.y, collisionBounds.width, collisionBounds.height)) {
        collides = true;
        break;
        }
      }
    }

   // Added only when nothing collides; true means it was added.
   if (!collides) {
    boxes.addElement(element);
    return true;
    } else {
    return false;
    }
   }


   private void processCommand() {
      if (this.activeCommand != null) {
         switch(this.activeCommand.type) {
         case 0:
            this.tickerText = null;
            this.menuTexts = null;
            this.showLoadingScreen();
            this.setProgress(0, false);
            this.loadMap(this.activeCommand.slot, this.activeCommand.count, this.activeCommand.extra, this.activeCommand.amount, true, false);
            break;
         case 1:
            this.startQuest();
            break;
         case 2:
            // state % 4 keeps the hero's facing direction when the map is re-entered at the same
            // position.
            this.loadMap(currentMapId, this.hero.offsetX, this.hero.offsetY, this.hero.state % 4, false, true);
            break;
         case 3:
            // Only nonzero entries are overwritten, so an entry whose index is 0 stays 0.
            if (ItemConfig.tasks[this.activeCommand.slot].stage != 0) {
               ItemConfig.tasks[this.activeCommand.slot].stage = this.activeCommand.range;
            }
            break;
         case 4:
            this.pushState((byte)4);
            this.startDialogue();
            break;
         case 5:
            this.loadingShown = this.activeCommand.visible;
            if (this.activeCommand.subtitle != null && !this.activeCommand.subtitle.equals("")) {
               // An ".ani" subtitle only builds an animation and leaves the current background
               // untouched. Any other non-empty subtitle is loaded as an image instead.
               if (this.activeCommand.subtitle.indexOf(".ani") != -1) {
                  this.loadingAnim = new Animation(this.activeCommand.subtitle);
                  break;
               }

               this.loadingImage = GraphicsUtil.loadImageIfMissing(this.loadingImage, this.activeCommand.subtitle);
            } else {
               this.loadingImage = null;
               this.loadingAnim = null;
            }
            break;
         case 6:
            this.selectScript(this.activeCommand.slot);
            break;
         case 7:
            this.markEventDone();
            break;
         case 9:
            this.applyActorTargets();
            this.pushState((byte)6);
            break;
         case 10:
            this.followedActorId = this.activeCommand.slot;
            PathSprite s = this.findActorById(this.activeCommand.slot);
            this.activeCommand.count = s.offsetX;
            this.activeCommand.extra = s.offsetY;
            // falls through to the same state as command 8
         case 8:
            this.pushState((byte)5);
            break;
         case 11:
            this.pushState((byte)7);
            // The panel is created on first use and reused after that, so a later slot is ignored.
            if (this.inventoryPanel == null) {
               this.inventoryPanel = new InventoryPanel(this, this.activeCommand.slot);
            }
            break;
         case 12:
            this.pushState((byte)8);
            this.labelTexts = this.activeCommand.options;
            this.menuValues = this.activeCommand.values;
            // Starts the new option list at its first entry.
            this.menuCursor = 0;
            break;
         case 13:
            // The condition picks the next quest step: count when it holds, extra when it does
            // not.
            if (this.hero.hasItem(this.activeCommand.index, this.activeCommand.slot, this.activeCommand.duration)) {
               this.selectScript(this.activeCommand.count);
            } else {
               this.selectScript(this.activeCommand.extra);
            }
            break;
         case 14:
            // Uses the count branch when gold is at least slot, otherwise the extra branch.
            if (this.activeCommand.slot <= gold) {
               this.selectScript(this.activeCommand.count);
            } else {
               this.selectScript(this.activeCommand.extra);
            }
            break;
         case 15:
            StringBuffer b = new StringBuffer("M\u00e2\u0301t @");
            b.append(ItemManager.getDef(this.activeCommand.count, this.activeCommand.extra).intro);
            if (!this.hero.consumeItems(this.activeCommand.count, this.activeCommand.extra, this.activeCommand.duration)) {
               showBanner("Muc nay ko co hay ko du");
            } else {
               // A duration of 1 or -99 leaves the quantity out of the message.
               if (this.activeCommand.duration == 1 || this.activeCommand.duration == -99) {
                  b.append("/");
               } else {
                  b.append("/ x ");
                  b.append(this.activeCommand.duration);
               }

               showBanner(b.toString());
            }
            break;
         case 16:
            int cost = this.activeCommand.slot;
            gold -= cost;
            b = new StringBuffer("M\u00e2\u0301t#");
            b.append(cost);
            b.append("/\u91d1\u94b1");
            showBanner(b.toString());
            break;
         case 17:
            this.giveItems(this.activeCommand.count, this.activeCommand.extra, this.activeCommand.duration, true);
            break;
         case 18:
            this.addMoney(this.activeCommand.slot, true);
            break;
         case 19:
            this.startTransition(this.activeCommand.slot);
            break;
         case 20:
            this.finishQuest();
            break;
         case 21:
            switch(this.activeCommand.slot) {
            case 0:
               showBanner(this.activeCommand.title);
               break;
            case 1:
               this.showToast(this.activeCommand.title);
               break;
            case 2:
               // tickerActive makes only the first such command take effect. It stores the text's
               // pixel width, the screen width, and a step of 2.
               if (!this.tickerActive) {
                  this.tickerActive = true;
                  this.tickerText = this.activeCommand.title;
                  this.tickerWidth = MainCanvas.font.stringWidth(this.tickerText);
                  this.tickerX = display.screenWidth;
                  this.tickerSpeed = 2;
               }
               break;
            default:
               showBanner(this.activeCommand.title);
               break;
            }
            break;
         case 22:
            this.applyEmotes();
            break;
         case 23:
            this.recordRemovedObject();
            break;
         case 24:
            this.forgetRemovedObject();
            break;
         case 25:
            this.unmarkEventDone();
            break;
         case 26:
            if (this.hero != null) {
               this.hero.setSkillSlotLevel(this.activeCommand.slot, this.activeCommand.range);
            }
            break;
         case 27:
            this.pushState((byte)11);
            this.startTeleport();
            break;
         case 28:
            this.hero.restoreHealth();
            break;
         case 29:
            // Counts down once per call. The early return keeps the shared advance below from
            // running a second time when the count reaches zero. While the count is still
            // positive, the break still reaches that advance.
            --this.activeCommand.slot;
            if (this.activeCommand.slot <= 0) {
               this.nextCommand();
               return;
            }
            break;
         case 30:
            this.updateDrops();
            break;
         case 31:
            this.removeDrops();
            break;
         case 32:
            // Slot 0 raises extraLevelPoints and the maximum points, then refills levelPoints to
            // the new maximum. Any other slot raises extraSkillPoints and skillPoints by the same
            // range.
            if (this.activeCommand.slot == 0) {
               this.hero.extraLevelPoints += this.activeCommand.range;
               this.hero.maxLevelPoints += this.activeCommand.range;
               this.hero.levelPoints = this.hero.maxLevelPoints;
            } else {
               this.hero.extraSkillPoints += this.activeCommand.range;
               this.hero.skillPoints += this.activeCommand.range;
            }

            b = new StringBuffer("Ph\u00e2\u0300n th\u01b0\u01a1\u0309ng$");
            if (this.activeCommand.slot == 0) {
               b.append("Thu\u00f4\u0323c ti\u0301nh \u0111i\u00ea\u0309m/  *");
            } else {
               b.append("Linh Lung/  *");
            }

            b.append(this.activeCommand.range);
            b.append("/  \u70b9");
            showBanner(b.toString());
            break;
         case 33:
            this.trackKills(this.activeCommand.slot);
            break;
         case 34:
            this.untrackKills(this.activeCommand.slot);
            break;
         case 35:
            this.timerActive = true;
            this.timeLeft = this.activeCommand.slot;
            break;
         case 36:
            this.timerActive = false;
            this.timeLeft = 0;
            break;
         case 37:
            ItemConfig.tasks[this.activeCommand.slot].finished = false;
            ItemConfig.tasks[this.activeCommand.slot].stage = 0;
            // Slots below ItemConfig.mainTaskCount only clear the main task. Higher slots clear a
            // side task offset by mainTaskCount: with mainTaskCount 4, slot 6 clears sideTasks[2].
            if (this.activeCommand.slot < ItemConfig.mainTaskCount) {
               this.hero.mainTask = -1;
            } else {
               this.hero.sideTasks[this.activeCommand.slot - ItemConfig.mainTaskCount] = 0;
            }
            break;
         case 38:
            this.hero.resetSkillSlots();
            break;
         case 39:
            // Re-enters the current map first, then resets the hero, combat counters and skill
            // store, setting the level to 1 and gold to 2000.
            this.loadMap(currentMapId, this.hero.offsetX, this.hero.offsetY, this.hero.state % 4, true, false);
            this.shopOpen = true;
            this.hero.resetCombatCounters();
            SkillStore.reset();
            this.hero.level = 1;
            gold = 2000;
            this.hero.resetHero();
            break;
         case 40:
            GameStorage save = new GameStorage(instance, display);
            save.saveGame(this.activeCommand.slot);
            break;
         case 41:
            this.shakeLevel = this.activeCommand.slot;
            break;
         case 42:
            int slot = this.activeCommand.slot;
            GraphicsUtil.stopParticles();
            popupQueue.removeAllElements();
            this.toastQueue.removeAllElements();
            this.menuTexts = null;
            this.tickerText = null;
            this.triggerAreas.removeAllElements();
            this.eventScripts.removeAllElements();
            this.activeSequence = null;
            this.fallbackSequence = null;
            this.doneEvents.removeAllElements();
            this.removedObjects.removeAllElements();
            this.actors.removeAllElements();
            this.enemies.removeAllElements();
            this.movingActors.removeAllElements();
            this.hero.lastSkillId = -1;
            this.effects.removeAllElements();
            this.bullets.removeAllElements();
            this.enemies2.removeAllElements();
            this.boxes.removeAllElements();
            this.openedBoxes.removeAllElements();
            this.drops.removeAllElements();
            // Text starts one full screen height down, unlike startCutscene, which starts it at 0.
            this.lineIndex = display.screenHeight;
            // The first character of the resource text is dropped before wrapping to the screen
            // width minus 10.
            String ending = display.readResourceText("/over" + slot);
            this.textLines = GraphicsUtil.wrapText(ending.substring(1, ending.length()), display.getWidth() - 10);
            // Everything tied to the map is cleared above, before the game switches to phase 18
            // with fresh counters.
            ++MainCanvas.playthroughCount;
            phase = 18;
            stateStack = new int[5];
            break;
         case 43:
            this.addTopSprites();
            break;
         case 44:
            this.removeTopSprite();
            break;
         case 45:
            Config.setFlag(this.activeCommand.slot);
            break;
         case 46:
            if (Config.isFlagSet(this.activeCommand.slot)) {
               this.selectScript(this.activeCommand.count);
            } else {
               this.selectScript(this.activeCommand.extra);
            }
            break;
         case 47:
            // A slot of -1 also empties arrows before being stored as arrowKind.
            if (this.activeCommand.slot == -1) {
               this.arrows.removeAllElements();
            }

            this.arrowKind = this.activeCommand.slot;
            break;
         case 48:
            this.selectByKillCount();
            break;
         case 49:
            this.pushState((byte)15);
            this.applyActorActions();
            break;
         case 50:
            this.pushState((byte)16);
            break;
         case 51:
            this.craftScreen = new CraftScreen(this);
            this.craftScreen.open(this.activeCommand.values);
            this.pushState((byte)17);
            break;
         case 52:
            display.clearKeys();
            display.addHeldKeys(this.activeCommand.slot);
            break;
         case 53:
            display.clearKeys();
            break;
         case 54:
            this.hero.gainExp(this.activeCommand.slot);
            break;
         case 55:
            int subcode = this.activeCommand.slot;
            this.fadeMode = subcode;
            // Subcodes 0 and 1 set fadeStep to 0, and -1 and -2 set it to 10. Any other value keeps
            // the previous fadeStep.
            this.fadeStep = this.fadeMode == 0 || this.fadeMode == 1 ? 0 : (this.fadeMode != -1 && this.fadeMode != -2 ? this.fadeStep : 10);
            this.pushState((byte)20);
            break;
         case 56:
            if (this.activeCommand.slot <= this.hero.level) {
               this.selectScript(this.activeCommand.count);
            } else {
               this.selectScript(this.activeCommand.extra);
            }
            break;
         case 57:
            this.updateTaskMarkers();
            break;
         case 58:
            // Slot 0 unlocks input, and any other value locks it.
            if (this.activeCommand.slot == 0) {
               display.inputLocked = false;
            } else {
               display.inputLocked = true;
            }
            break;
         case 59:
            // A positive slot starts particles, and zero or below stops them.
            if (this.activeCommand.slot > 0) {
               GraphicsUtil.startParticles(this.activeCommand.slot);
            } else {
               GraphicsUtil.stopParticles();
            }
            break;
         case 60:
            this.startCutscene(this.activeCommand.title, this.activeCommand.power, this.activeCommand.matrix);
            this.pushState((byte)29);
            break;
         case 61:
            // Only subcode 0 resets the sprite list, menu flag, kill count and frame ticks. Every
            // other subcode does nothing.
            switch(this.activeCommand.slot) {
            case 0:
               popupQueue.removeAllElements();
               bannerShown = false;
               bannerStep = 0;
               bannerWidth = display.screenWidth;
               break;
            default:
               break;
            }
            break;
         case 62:
            // range indexes contributions, and amount is compared against the value stored there.
            if (this.activeCommand.amount <= this.contributions[this.activeCommand.range]) {
               this.selectScript(this.activeCommand.count);
            } else {
               this.selectScript(this.activeCommand.extra);
            }
            break;
         case 63:
            this.contributions[this.activeCommand.range] += this.activeCommand.slot;
            b = new StringBuffer("Dong gop cong voi#");
            b.append(this.activeCommand.slot);
            showBanner(b.toString());
            break;
         case 64:
            this.contributions[this.activeCommand.range] -= this.activeCommand.slot;
            b = new StringBuffer("M\u00e2\u0301t#");
            b.append(this.activeCommand.slot);
            b.append("/\u8d21\u732e");
            showBanner(b.toString());
            break;
         case 65:
            this.applyActorDirections();
            break;
         case 66:
            this.applyActorPositions();
            break;
         case 67:
            int mode = this.activeCommand.slot;
            // The shift and divide give four fifths of the screen height, for example (320 << 2) /
            // 5 = 256.
            this.scrollY = (display.screenHeight << 2) / 5;
            this.creditsMode = mode;
            this.creditLines = GraphicsUtil.wrapText(this.activeCommand.title, display.screenWidth - 20);
            this.pushState((byte)19);
            break;
         case 68:
            // Slots 0 to 3 use a skill slot. Slot 4 starts a scripted transform only while
            // transformMode is 0. Any other value ends it and returns the hero to an idle action
            // facing the same way.
            if (this.activeCommand.slot >= 0 && this.activeCommand.slot <= 3) {
               this.hero.useSkillSlot(MainCanvas.heldKeys, this.activeCommand.slot);
            } else if (this.activeCommand.slot == 4) {
               if (transformMode == 0) {
                  scriptedTransform = true;
                  this.setTransformMode(1, true);
               }
            } else {
               scriptedTransform = false;
               this.setTransformMode(0, false);
               this.hero.setState(this.hero.state % 4, 0, -1);
            }
            break;
         case 71:
            int keyIndex = this.activeCommand.slot;
            String tips = this.activeCommand.title;
            int[] hints = this.activeCommand.values;
            // useBitmapFont is forced on only while the text is wrapped, then restored to its old
            // value. values[4] supplies the wrap width, so values needs at least five entries.
            boolean oldUseBitmapFont = MainCanvas.useBitmapFont;
            MainCanvas.useBitmapFont = true;
            this.bubbleParams = hints;
            this.bubbleKey = keyIndex;
            this.bubbleLines = GraphicsUtil.wrapText(tips, this.bubbleParams[4] - 4);
            MainCanvas.useBitmapFont = oldUseBitmapFont;
            break;
         case 72:
            SpawnState item = new SpawnState(6, this.activeCommand.slot);
            this.hero.addItemToBag(item);
            break;
         case 73:
            this.hero.addLevels(this.activeCommand.slot);
            break;
         case 74:
            this.applyActorTargets();
            this.pushState((byte)21);
            break;
         case 75:
            this.addTopSprites();
            this.pushState((byte)22);
            break;
         case 76:
            this.backgroundMode = this.activeCommand.slot;
            this.pushState((byte)23);
            break;
         case 77:
            if (this.activeCommand.slot >= 0) {
               this.enemiesHidden = true;
            } else {
               this.enemiesHidden = false;
            }

            this.pushState((byte)24);
            break;
         case 78:
            this.elementId = this.activeCommand.index;
            this.elementLevel = this.activeCommand.slot;
            // The pet menu is created on first use and kept for later checks.
            if (this.petMenu == null) {
               this.petMenu = new PetMenu(this);
            }

            if (this.petMenu.hasElementItem(this.elementId, this.elementLevel)) {
               this.selectScript(this.activeCommand.count);
            } else {
               this.selectScript(this.activeCommand.extra);
            }
            break;
         case 79:
            this.loadImagePages(this.activeCommand.labels);
            this.pushState((byte)27);
            break;
         case 80:
            Vector<String[]> btns = new Vector<>(5);
            for (int i = 0; i < this.activeCommand.options.length; i++) {
               btns.addElement(GraphicsUtil.wrapText(this.activeCommand.options[i], display.screenWidth - 20));
            }

            this.choices = btns;
            // The first wrapped option is shown first, so options must contain at least one entry.
            this.choiceTexts = (String[]) this.choices.elementAt(0);
            this.grayIndex = 0;
            this.brightening = true;
            this.pushState((byte)30);
            break;
         case 81:
            this.startBlink(this.activeCommand.slot);
            this.pushState((byte)33);
            break;
         case 82:
            int colorPair = this.activeCommand.values[0];
            int length = this.activeCommand.values[1];
            // values[0] picks one of three colour pairs, so it must be 0, 1 or 2. values[1] sets
            // how long the gradient lasts, and flashCount restarts at 0.
            this.flashColors = new int[][]{{16711680, 0}, {16711680, 16777215}, {16777215, 0}}[colorPair];
            this.flashLength = length;
            this.flashCount = 0;
            this.pushState((byte)32);
            break;
         case 83:
            this.arcOffset = 2;
            this.pushState((byte)31);
            break;
         case 84:
            // ADDNUQI fills rage up to maxRage.
            this.hero.addRage(this.hero.maxRage);
            break;
         case 85:
            if (this.activeCommand.slot > 0) {
               this.hudHidden = true;
            } else {
               this.hudHidden = false;
            }
            break;
         case 86:
            this.waveDirection = this.activeCommand.slot;
            if (this.waveDirection == 0) {
               this.waveLevel = 0;
            } else {
               this.waveLevel = 20;
            }

            // Paints the current scene once into an offscreen image, and the wave effect then
            // works from that snapshot. waveDirection 0 gives a waveLevel of 0, and any other index
            // gives 20.
            this.waveImage = Image.createImage(display.screenWidth, display.screenHeight);
            this.waveGraphics = this.waveImage.getGraphics();
            this.paintScene(this.waveGraphics);
            GraphicsUtil.initWave(this.waveImage);
            this.pushState((byte)34);
         }

         // Type 0 replaces the finished command with a fresh one built from the next anchorY, so
         // the dialog is never advanced here. Types 4, 8, 10, 27, 29 and 71 also leave the current
         // command in place. Every other type moves on to the next command.
         if (this.activeCommand.type == 0) {
            this.inTransition = true;
            this.activeCommand = new ItemData2(++this.transitionType, 19);
         } else if (this.activeCommand.type != 8 && this.activeCommand.type != 10 && this.activeCommand.type != 27 && this.activeCommand.type != 29 && this.activeCommand.type != 71 && this.activeCommand.type != 4) {
            this.nextCommand();
         }

      }
   }


   /**
    * Resets the paging state for a new block of text. If wrapping gives null, atEnd is set right
    * away so there is nothing to page through. Each entry row needs at least two values, and every
    * box shares the same third value.
    */
   private void startCutscene(String text, int step, int[][] entries) {
      this.atEnd = false;
      this.pathDone = false;
      this.lineIndex = 0;
      this.charOffset = 0;
      this.firstLine = 0;
      this.endDelay = 0;
      this.textLines = GraphicsUtil.wrapText(text, display.screenWidth - 20);
      if (this.textLines != null) {
         this.cutscenePageLines = this.textLines.length;
      } else {
         this.atEnd = true;
      }

      this.waypoints = new Vector();

      for(int index = 0; index < entries.length; ++index) {
         int[] box;
         (box = new int[3])[0] = entries[index][0];
         box[1] = entries[index][1];
         box[2] = step;
         this.waypoints.addElement(box);
      }

   }


   /**
    * Each entry row holds an image path at index 0 and a caption at index 1. The arrays are
    * created new here, so imagePage restarts at the first image. Leaving one font line below the
    * image gives a height of, for example, 320 - 16 = 304.
    */
   private void loadImagePages(String[][] entries) {
      this.scrollY = display.screenHeight - MainCanvas.fontHeight;
      this.imagePage = 0;
      this.imagePageCount = entries.length;
      this.imageTexts = new String[this.imagePageCount][];
      this.images = new Image[this.imagePageCount];

      for(int index = 0; index < this.imagePageCount; ++index) {
         this.images[index] = GraphicsUtil.loadImageIfMissing(this.images[index], entries[index][0]);
         this.imageTexts[index] = GraphicsUtil.wrapText(entries[index][1], display.screenWidth - 20);
      }

   }


   /**
    * Each spec row must have at least eight values. Indices 0 to 6 feed the Walker and its loop
    * count, and a 1 at index 7 makes it loop. New walkers go into topSprites, not into actors.
    */
   private void addTopSprites() {
      for(int index = 0; index < this.activeCommand.matrix.length; ++index) {
         int[] spec = this.activeCommand.matrix[index];
         Walker walker = new Walker(this, (byte)spec[2], spec[0], spec[3], spec[4], 0, spec[5], (byte)4, spec[1], 0);
         walker.defaultDelay = 2;
         walker.loopCount = spec[6];
         if (spec[7] == 1) {
            walker.loop = true;
         }

         this.topSprites.addElement(walker);
      }

   }


   /**
    * Only the first walker whose animationId matches slot is removed. Returning right after the
    * removal means the loop index is never used on the shortened vector.
    */
   private void removeTopSprite() {
      if (!this.topSprites.isEmpty()) {
         for(int index = 0; index < this.topSprites.size(); ++index) {
            if (((Walker)this.topSprites.elementAt(index)).animationId == this.activeCommand.slot) {
               this.topSprites.removeElementAt(index);
               return;
            }
         }

      }
   }


    public final void exitToMenu() {
        // hero must be set, since its targetId is reset below.
        if (Config.soundOn) {
            sound.playTrack((byte) 0, -1);
        }
        GraphicsUtil.stopParticles();
        Config.menuState = -1;
        display.inCity = true;
        MainCanvas.nextScreen = 1;
        popupQueue.removeAllElements();
        toastQueue.removeAllElements();
        menuTexts = null;
        tickerText = null;
        triggerAreas.removeAllElements();
        eventScripts.removeAllElements();
        activeSequence = null;
        fallbackSequence = null;
        doneEvents.removeAllElements();
        removedObjects.removeAllElements();
        actors.removeAllElements();
        enemies.removeAllElements();
        movingActors.removeAllElements();
        hero.lastSkillId = -1;
        effects.removeAllElements();
        bullets.removeAllElements();
        enemies2.removeAllElements();
        boxes.removeAllElements();
        openedBoxes.removeAllElements();
        drops.removeAllElements();
    }


    private void trackKills(int typeIndex) {
        int j;
        // Ids are registered at most once. Slots freed by untrackKills (-1) are reused before
        // the array grows by a row {id, 0}.
        for (j = 0; j < killCounts.length; j++) {
            if (killCounts[j][0] == typeIndex) break;
        }
        if (j == killCounts.length) {
            int k;
            for (k = 0; k < killCounts.length; k++) {
                if (killCounts[k][0] == -1) {
                    killCounts[k][0] = typeIndex;
                    return;
                }
            }
            if (k == killCounts.length) {
                int[] row = {typeIndex, 0};
                killCounts = GraphicsUtil.appendRow(killCounts, row);
            }
        }
    }


    private void untrackKills(int typeIndex) {
        for (int j = 0; j < killCounts.length; j++) {
            if (killCounts[j][0] == typeIndex) {
                // The row is marked free instead of removed, so the array never shrinks.
                killCounts[j][0] = -1;
                killCounts[j][1] = 0;
                break;
            }
        }
    }


    private void recordRemovedObject() {
        boolean isNew = true;
        int i = 0;
        for (int j = removedObjects.size(); i < j; i++) {
            int[] record = (int[]) removedObjects.elementAt(i);
            // Entries are unique by their first three fields. The values array itself is stored,
            // not a copy.
            if (record[0] == activeCommand.values[0] && (record[1] == activeCommand.values[1] && record[2] == activeCommand.values[2])) {
                isNew = false;
                break;
            }
        }
        if (isNew) removedObjects.addElement(activeCommand.values);
    }


    private void removeDrops() {
        int i = 0;
        for (int j = drops.size(); i < j; i++) {
            int[] row = (int[]) drops.elementAt(i);
            if (row[0] == activeCommand.slot) {
                // The index and bound step back after each removal so that every entry for this
                // slot is removed.
                drops.removeElementAt(i);
                j--;
                i--;
            }
        }
    }


    private void updateDrops() {
        int j = drops.size();
        for (int i = 0; i < activeCommand.matrix.length; i++) {
            int l;
            for (l = 0; l < j; l++) {
                int[] row = (int[]) drops.elementAt(l);
                // Rows match on their first three fields; field 3 is the value copied over. New
                // rows are stored as the script's own arrays, and j grows so later rows can match
                // them.
                if (row[0] == activeCommand.matrix[i][0] && (row[1] == activeCommand.matrix[i][1] && row[2] == activeCommand.matrix[i][2])) {
                    row[3] = activeCommand.matrix[i][3];
                    break;
                }
            }
            if (l == j) {
                drops.addElement(activeCommand.matrix[i]);
                j++;
            }
        }
    }


    private void forgetRemovedObject() {
        int i = 0;
        for (int j = removedObjects.size(); i < j; i++) {
            int[] record = (int[]) removedObjects.elementAt(i);
            if (record[0] == activeCommand.values[0] && (record[1] == activeCommand.values[1] && record[2] == activeCommand.values[2])) {
                removedObjects.removeElementAt(i);
                break;
            }
        }
    }


    private void applyEmotes() {
        PathSprite npc = null;
        // Without a matrix, every actor and the hero get emoteId -1 and emotePopIn set.
        if (activeCommand.matrix == null) {
            for (int i = 0, j = actors.size(); i < j; i++) {
                ((PathSprite) actors.elementAt(i)).emoteId = -1;
                ((PathSprite) actors.elementAt(i)).emotePopIn = true;
            }
            hero.emoteId = -1;
            hero.emotePopIn = true;
            return;
        }
        int j = 0;
        for (int k = actors.size(); j < activeCommand.matrix.length; j++) {
            // Id 0 in a row targets the hero; any other id sets the first actor with that id.
            if (activeCommand.matrix[j][0] == 0) {
                hero.emoteId = activeCommand.matrix[j][1];
                continue;
            }
            for (int l = 0; l < k; l++) {
                npc = (PathSprite) actors.elementAt(l);
                if (npc.animationId == activeCommand.matrix[j][0]) {
                    npc.emoteId = activeCommand.matrix[j][1];
                    break;
                }
            }
        }
    }


    private void updateTaskMarkers() {
        for (int j = 0; j < activeCommand.matrix.length; j++) {
            int l = 0;
            int i1 = taskMarkers.size();
            for (; l < i1; l++) {
                int[] marker = (int[]) taskMarkers.elementAt(l);
                if (marker[0] == activeCommand.matrix[j][0]) {
                    // Rows are {id, count}. A count of -1 removes the item, any other value
                    // overwrites it, and unknown ids are appended.
                    if (activeCommand.matrix[j][1] == -1) {
                        taskMarkers.removeElementAt(l);
                        // Runs the same row again after a removal, so every entry with that id is
                        // removed. The second pass finds none, and a count of -1 is never
                        // appended.
                        j--;
                    } else {
                        marker[1] = activeCommand.matrix[j][1];
                    }
                    break;
                }
            }
            if (l == i1 && activeCommand.matrix[j][1] != -1) taskMarkers.addElement(activeCommand.matrix[j]);
        }
    }


    private void startQuest() {
        ItemConfig.tasks[activeCommand.slot].stage = 1;
        ItemConfig.tasks[activeCommand.slot].finished = false;
        String str = "Nhi\u00ea\u0323m vu\u0323 chi\u0301nh*";
        // Slots below ItemConfig.mainTaskCount set hero.mainTask. Higher slots set a flag in
        // hero.sideTasks, offset by mainTaskCount, so slot mainTaskCount+2 uses sideTasks[2].
        if (activeCommand.slot < ItemConfig.mainTaskCount)
            hero.mainTask = activeCommand.slot;
        else {
            hero.sideTasks[activeCommand.slot - ItemConfig.mainTaskCount] = 1;
            str = "Nhiem vu phu$";
        }
        str = (new StringBuffer("Nh\u00e2\u0323n")).append(str).append(ItemConfig.tasks[activeCommand.slot].name).append("/\u4efb\u52a1").toString();
        showBanner(str);
        if (ItemConfig.tasks[activeCommand.slot].killTargets != null) {
            for (int i = 0; i < ItemConfig.tasks[activeCommand.slot].killTargets.length; i++)
                trackKills(ItemConfig.tasks[activeCommand.slot].killTargets[i][0]);

        }
    }


    private void finishQuest() {
        // A quest whose index is 0 keeps index and fuHurt unchanged.
        if (ItemConfig.tasks[activeCommand.slot].stage != 0) {
            ItemConfig.tasks[activeCommand.slot].finished = true;
            ItemConfig.tasks[activeCommand.slot].stage = -1;
        }
        String str = "Nhi\u00ea\u0323m vu\u0323 chi\u0301nh*";
        if (activeCommand.slot < ItemConfig.mainTaskCount) {
            hero.mainTask = -1;
        } else {
            hero.sideTasks[activeCommand.slot - ItemConfig.mainTaskCount] = 0;
            str = "Nhiem vu phu$";
            // Counted only for slots at or above ItemConfig.mainTaskCount.
            completedSideTasks++;
        }
        str = (new StringBuffer("Hoa\u0300n tha\u0300nh")).append(str).append(ItemConfig.tasks[activeCommand.slot].name).append("/\u4efb\u52a1").toString();
        showBanner(str);
        // The requirements' kill counts that startQuest registered are freed.
        if (ItemConfig.tasks[activeCommand.slot].killTargets != null) {
            for (int i = 0; i < ItemConfig.tasks[activeCommand.slot].killTargets.length; i++) untrackKills(ItemConfig.tasks[activeCommand.slot].killTargets[i][0]);
        }
    }


    private void startTransition(int mode) {
        if (inTransition) inTransition = false;
        transitionType = mode;
        cellSpacing = 0;
        switch (transitionType) {
            case -1:
                if (transitionType % 2 == 0) {
                    fadeMode = 1;
                    fadeStep = 0;
                } else {
                    fadeMode = -2;
                    fadeStep = 10;
                }
                break;
            case 0: // '\0'
                blockSize = 0;
                cellSpacing = 20;
                break;
            case 3: // '\003'
                blockSize = 16;
                cellSpacing = 16;
                break;
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                blockSize = 20;
                cellSpacing = 20;
                break;
            case 1: // '\001'
                blockSize = 20;
                cellSpacing = 20;
                break;
            case 5: // '\005'
                blockSize = 16;
                cellSpacing = 16;
                break;
            case 2:
            case 4:
                blockSize = 0;
                cellSpacing = 16;
                break;
            default:
                break;
        }
        // Number of columns to cover the width, using blockSize as the step, or cellSpacing when
        // blockSize is 0. A width of 240 at step 20 gives 13.
        columnCount = display.screenWidth / (blockSize == 0 ? cellSpacing : blockSize) + 1;
        // Only modes 6 to 9 get a per-column array. Modes 7 and 9 start every column at blockSize;
        // modes 6 and 8 start at 0.
        if (transitionType == 6 || transitionType == 7 || transitionType == 8 || transitionType == 9) columnWidths = new int[columnCount];
        if (transitionType == 7 || transitionType == 9) {
            for (int i1 = 0; i1 < columnWidths.length; i1++) columnWidths[i1] = blockSize;

        }
        // Rows to cover the height, for example 320 / 16 + 1 = 21.
        rowCount = display.screenHeight / (blockSize == 0 ? cellSpacing : blockSize) + 1;
        pushState((byte) 9);
    }


    private void addMoney(int amount, boolean asBanner) {
        gold += amount;
        String str = (new StringBuffer("Nh\u00e2\u0323n#")).append(amount).append("/\u91d1\u94b1").toString();
        // asBanner chooses between showBanner and showToast for the notice.
        if (asBanner)
            showBanner(str);
        else
            showToast(str);
    }


    private void giveItems(int type, int id, int count, boolean asBanner) { // type, id, count
        int left = count;
        // Types 5 and 10 are stacked, so 120 gives stacks of 50, 50 and 20. Other types add one
        // bag item per unit. A count of zero or less adds nothing, but the message is still shown.
        if (type == 5 || type == 10) {
            // stackable items are split into stacks of at most 50
            while (left > 0) {
                SpawnState item1 = ItemManager.newRef(type, id);
                if (left > 50) {
                    item1.state = 50;
                    left -= 50;
                } else {
                    item1.state = left;
                    left -= item1.state;
                }
                hero.addItemToBag(item1);
            }
        }
        else {
            for (int i1 = 0; i1 < left; i1++) {
                SpawnState item2 = ItemManager.newRef(type, id);
                hero.addItemToBag(item2);
            }
        }
        String str = (new StringBuffer("Nh\u00e2\u0323n @")).append(ItemManager.getDef(type, id).intro).toString();
        // The quantity suffix is added only when the count is not 1.
        if (count == 1) {
            str = (new StringBuffer(String.valueOf(str))).append("/").toString();
        } else {
            str = (new StringBuffer(String.valueOf(str))).append("/ x ").toString();
            str = (new StringBuffer(String.valueOf(str))).append(count).toString();
        }
        if (asBanner) {
            showBanner(str);
        } else {
            showToast(str);
        }
    }


    private void selectByKillCount() {
        int j = 0;
        for (int k = killCounts.length; j < k; j++) {
            if (killCounts[j][0] != activeCommand.slot) continue;
            // Progress in column 1 at or above duration selects the sequence given by count;
            // otherwise subtitle is used. Quests that are not registered always use subtitle.
            if (killCounts[j][1] >= activeCommand.duration)
                selectScript(activeCommand.count);
            else
                selectScript(activeCommand.extra);
            return;
        }

        selectScript(activeCommand.extra);
    }


    private void applyActorDirections() {
        int j = actors.size();
        for (int i = 0; i < activeCommand.matrix.length; i++) {
            // Id 0 is the hero. Any attack in progress is ended first so that the new facing is
            // not overwritten. Every actor with a matching id is turned, not just the first.
            if (activeCommand.matrix[i][0] == 0) {
                endDash();
                hero.setState(activeCommand.matrix[i][1], 0, -1);
            } else {
                for (int l = 0; l < j; l++) {
                    PathSprite npc = (PathSprite) actors.elementAt(l);
                    if (activeCommand.matrix[i][0] == npc.animationId) {
                        npc.setState(activeCommand.matrix[i][1], 0, -1);
                    }
                }
            }
        }
    }


    private void markEventDone() {
        // Entries are {level, slot}, and duplicates are ignored. On the current level, the quest's
        // loaded sequence is removed from eventScripts so that it can no longer be selected.
        int[] record = { activeCommand.range, activeCommand.slot };
        int j = 0;
        for (int k = doneEvents.size(); j < k; j++) {
            int[] entry = (int[]) doneEvents.elementAt(j);
            if (entry[0] == record[0] && entry[1] == record[1]) return;
        }
        doneEvents.addElement(record);
        if (activeCommand.range == currentMapId) {
            int l = 0;
            for (int i1 = eventScripts.size(); l < i1; l++)
                if (Integer.parseInt((String) ((Vector) eventScripts.elementAt(l)).elementAt(2)) == activeCommand.slot) {
                    eventScripts.removeElementAt(l);
                    break;
                }
        }
    }


    private void unmarkEventDone() {
        int i = 0;
        for (int j = doneEvents.size(); i < j; i++) {
            int[] record = (int[]) doneEvents.elementAt(i);
            if (record[0] == activeCommand.range && record[1] == activeCommand.slot) {
                doneEvents.removeElementAt(i);
                break;
            }
        }
    }


    private void startDialogue() {
        instance.effects.removeAllElements();
        hero.lastSkillId = -1;
        instance.bullets.removeAllElements();
        if (toastQueue != null) toastQueue.removeAllElements();
        textLines = GraphicsUtil.wrapText(activeCommand.subtitle, display.screenWidth - 24);
        if (textLines == null) popState();
        speakerName = NpcLoader.npcs[activeCommand.amount].name;
        // An amount of 0 means the hero speaks. The sign of portraitOffset, 30 for an NPC and -30
        // for the hero, records who is talking.
        speakerId = activeCommand.amount;
        if (speakerId != 0) {
            for (int j = 0, k = actors.size(); j < k; j++) {
                PathSprite actor;
                if ((actor = (PathSprite) actors.elementAt(j)).animationId == speakerId) {
                    actor.emoteId = 1;
                    if (activeCommand.visible)
                        actor.setState(actor.directionTo(hero.offsetX, hero.offsetY, true), 0, -1);
                    portraitOffset = 30;
                    break;
                }
            }
        } else {
            hero.emoteId = 1;
            portraitOffset = -30;
        }
        portraitImage = null;
        // An empty headImage means no portrait. Otherwise the portrait is loaded from
        // /head/<name>.png.
        if (NpcLoader.npcs[speakerId].headImage.equals("")) {
            portraitImage = null;
        } else {
            portraitImage = GraphicsUtil.loadImageIfMissing(portraitImage, GraphicsUtil.appendToBuffer(new StringBuffer("/head/"), new StringBuffer().append(NpcLoader.npcs[speakerId].headImage).append(".png").toString()));
        }
        lineIndex = 0;
        charOffset = 0;
        firstLine = 0;
    }


    private void applyActorActions() {
        awaitedIds = new int[activeCommand.matrix.length];
        // Rows are {id, state, loopCount}. awaitedIds keeps the row ids in order.
        for (int i = 0, j = actors.size(); i < activeCommand.matrix.length; i++) {
            int[] row = activeCommand.matrix[i];
            awaitedIds[i] = row[0];
            if (row[0] != 0) {
                for (int l = 0; l < j; l++) {
                    if (((PathSprite) actors.elementAt(l)).animationId == row[0]) {
                        ((PathSprite) actors.elementAt(l)).loopCount = row[2];
                        ((PathSprite) actors.elementAt(l)).state = row[1];
                        break;
                    }
                }
            } else {
                hero.loopCount = row[2];
                hero.state = row[1];
            }
        }
    }


    private void applyActorTargets() {
        int i = 0;
        for (int j = actors.size(); i < activeCommand.matrix.length; i++) {
            int[] row;
            // Rows are {id, x, y, end direction, speed}; id 0 is the hero. walkSpeed is the walking
            // speed and walkEndFacing the facing at the end (phases 6 and 21).
            if ((row = activeCommand.matrix[i])[0] != 0) {
                for (int l = 0; l < j; l++) {
                    if (((PathSprite) actors.elementAt(l)).animationId == row[0]) {
                        ((PathSprite) actors.elementAt(l)).walkPending = true;
                        ((PathSprite) actors.elementAt(l)).walkTargetX = row[1];
                        ((PathSprite) actors.elementAt(l)).walkTargetY = row[2];
                        ((PathSprite) actors.elementAt(l)).walkEndFacing = row[3];
                        ((PathSprite) actors.elementAt(l)).walkSpeed = row[4];
                        break;
                    }
                }
            } else {
                hero.walkPending = true;
                hero.walkTargetX = row[1];
                hero.walkTargetY = row[2];
                hero.walkEndFacing = row[3];
                hero.walkSpeed = row[4];
            }
        }
    }


    private void startTeleport() {
        teleportAction = 0;
        teleportFrame = 0;
        placeActors = true;
        int i = 0;
        for (int j = actors.size(); i < activeCommand.matrix.length; i++) {
            int[] row;
            // Each listed actor, or the hero for id 0, is hidden and switched to pathing.
            if ((row = activeCommand.matrix[i])[0] != 0) {
                for (int l = 0; l < j; l++) {
                    if (((PathSprite) actors.elementAt(l)).animationId == row[0]) {
                        ((PathSprite) actors.elementAt(l)).visible = false;
                        ((PathSprite) actors.elementAt(l)).pathing = true;
                        break;
                    }
                }
            } else {
                hero.visible = false;
                hero.pathing = true;
            }
        }
    }


    private void applyActorPositions() { // -99 places the actor at the hero's position
        for (int j = 0, k = actors.size(); j < activeCommand.matrix.length; j++) {
            int[] row;
            if ((row = activeCommand.matrix[j])[0] != 0) {
                for (int i1 = 0; i1 < k; i1++) {
                    if (((PathSprite) actors.elementAt(i1)).animationId == row[0]) {
                        // -99 places the actor on the hero's current coordinate. Hero rows take
                        // their coordinates literally. Rows are {id, x, y, direction}.
                        if (row[1] == -99)
                            ((PathSprite) actors.elementAt(i1)).offsetX = hero.offsetX;
                        else
                            ((PathSprite) actors.elementAt(i1)).offsetX = row[1];
                        if (row[2] == -99)
                            ((PathSprite) actors.elementAt(i1)).offsetY = hero.offsetY;
                        else
                            ((PathSprite) actors.elementAt(i1)).offsetY = row[2];
                        ((PathSprite) actors.elementAt(i1)).setState(row[3], 0, -1);
                        break;
                    }
                }
            } else {
                hero.offsetX = row[1];
                hero.offsetY = row[2];
                hero.setState(row[3], 0, -1);
            }
        }
    }


    private PathSprite findActorById(int id) {
        // Id 0 is the hero. Returns null when no actor has the id.
        if (id == 0) return hero;
        for (int k = 0, j = actors.size(); k < j; k++)
            if (((PathSprite) actors.elementAt(k)).animationId == id)
                return (PathSprite) actors.elementAt(k);

        return null;
    }


    public final void selectScript(int id) {
        endSequence();
        Vector vector = null;
        int k = 0;
        // No break, so when several entries share the id, the last one wins. With no match,
        // activeSequence becomes null and nextCommand yields no command.
        for (int l = eventScripts.size(); k < l; k++)
            if (Integer.parseInt(((Vector) eventScripts.elementAt(k)).elementAt(2).toString()) == id)
                vector = (Vector) eventScripts.elementAt(k);

        activeSequence = vector;
    }


    /**
     * Saves the current screen in the first empty slot of stateStack, then switches. A zero slot
     * counts as empty, so state 0 cannot be restored by popState. When all five slots are taken,
     * the old state is dropped but the switch still happens.
     */
    private static void pushState(byte state) {
        for (int i = 0; i < stateStack.length; i++) {
            if (stateStack[i] == 0) {
                stateStack[i] = phase;
                break;
            }
        }
        phase = state;
    }


    /**
     * Restores the most recently saved screen, the highest non-zero slot, and frees that slot.
     * With nothing saved, phase stays as it is.
     */
    public static void popState() {
        for (int i = stateStack.length - 1; i >= 0; i--) {
            if (stateStack[i] != 0) {
                phase = (byte) stateStack[i];
                stateStack[i] = 0;
                return;
            }
        }
    }


    private void loadMap(int level, int x, int y, int direction, boolean showPending, boolean keepEnemies) {
        display.clearKeys();
        // An open pet menu is closed before the level changes.
        if (phase == 10) {
            petMenu.reset();
            petMenu = null;
        }
        instance.hero.hideOnFlash = false;
        currentMapId = level;
        topSprites.removeAllElements();
        triggerAreas.removeAllElements();
        eventScripts.removeAllElements();
        actors.removeAllElements();
        boxes.removeAllElements();
        // When enemies are kept, only persistent ones survive the level change. The follower's
        // target is cleared because it may point at an enemy that was removed. The index is
        // stepped back after each removal so no element is skipped.
        if (!keepEnemies) {
            hitAnim = null;
            critHitAnim = null;
            imageCache.releaseAnimations();
            enemies.removeAllElements();
            releaseScenery();
        } else {
            for (int i = 0; i < enemies.size(); i++) {
                Creature enemy;
                if (!(enemy = (Creature) enemies.elementAt(i)).persistent) {
                    enemies.removeElementAt(i);
                    i--;
                }
            }
            if (hero.pet != null) {
                hero.pet.target = null;
            }
        }
        // Runs after the old level's lists and resources are released, before new data is loaded.
        System.gc();
        if (phase == 13) {
            setProgress(10, false);
        }
        movingActors.removeAllElements();
        toastQueue.removeAllElements();
        effects.removeAllElements();
        hero.lastSkillId = -1;
        bullets.removeAllElements();
        // Snaps the spawn point to the 4-pixel grid that moveHero steps on, so 37 becomes 36.
        // Integer division truncates toward zero, so -5 becomes -4.
        hero.offsetX = x / 4 << 2;
        hero.offsetY = y / 4 << 2;
        hero.setState(direction, 0, -1);
        camX = hero.offsetX; camY = hero.offsetY;
        if (phase == 13) {
            setProgress(10, false);
        }
        loadMap(level, keepEnemies);
        if (mapName != null && showPending) {
            showToast(mapName);
        }
        // A loading screen (13) still on top after the map data is loaded is popped to return to
        // the previous screen.
        if (phase == 13) {
            popState();
        }
    }


    /**
     * Advances to the next command. After the last one is read, the sequence is cleared, so
     * the following call leaves activeCommand null. A sequence with four or fewer elements throws
     * here.
     */
    private void nextCommand() {
        activeCommand = null;
        if (activeSequence == null) {
            return;
        }
        activeCommand = (ItemData2) activeSequence.elementAt(commandIndex);
        commandIndex++;
        if (activeSequence.size() == commandIndex) {
            endSequence();
        }
    }


    private void endSequence() {
        activeSequence = null;
        commandIndex = 4;
    }


    public final void endDash() {
        // Has no effect unless an attack is in progress. The hero keeps its facing, state % 4.
        if (isAttacking) {
            dashStep = 0;
            isAttacking = false;
            if (hero != null) hero.setState(hero.state % 4, 0, -1);
        }
    }


    // moves the hero by scrolling the camera, in steps of 4 pixels
    public final void moveHero(int distance) {
        for (int j = 0; j < distance / 4; j++) {
            boolean moved = false;
            // Facing is state % 4. Direction 0 lowers posY, 1 raises it, 2 lowers posX, 3 raises
            // it.
            switch (hero.state % 4) {
                case 0: // '\0'
                    if (tryMove(hero, 0) == 0) {
                        int oldY = camY;
                        scrollUp(4);
                        if (oldY - camY > 0)
                            moved = true;
                        hero.offsetY -= oldY - camY;
                    }
                    break;

                case 1: // '\001'
                    if (tryMove(hero, 1) == 0) {
                        int oldY = camY;
                        scrollDown(4);
                        hero.offsetY += camY - oldY;
                        if (camY - oldY > 0)
                            moved = true;
                    }
                    break;

                case 2: // '\002'
                    if (tryMove(hero, 2) == 0) {
                        int oldX = camX;
                        scrollLeft(4);
                        hero.offsetX -= oldX - camX;
                        if (oldX - camX > 0)
                            moved = true;
                    }
                    break;

                case 3: // '\003'
                    if (tryMove(hero, 3) == 0) {
                        int oldX = camX;
                        scrollRight(4);
                        hero.offsetX += camX - oldX;
                        if (camX - oldX > 0)
                            moved = true;
                    }
                    break;

                default:
                    break;
            }
            if (!moved) return;
        }
    }


	private void updateMap() {
		if (!this.hero.isInGroup(7))
			this.hero.casting = false;
		if (!this.hero.isInGroup(7) && !this.hero.isInGroup(12)) {
			this.hero.skillActive = false;
		}
		if (!this.hero.isInGroup(2) && !this.hero.isInGroup(3)) {
			if (this.hero.isInGroup(4)) {
				// This table is indexed by comboStep, as is the group-10 table at 119, so the two
				// share one counter. Each entry is passed to moveHero on every second display
				// frame.
				int[] moveSteps = {0, 48, 8, 4, 0};
				// A count left past this table's end by the longer group-10 table starts it again.
				if (this.comboStep >= moveSteps.length)
					this.comboStep = 0;
				int i = moveSteps[this.comboStep];
				if (display.frameCounter % 2 == 0) {
					moveHero(i);
					this.comboStep += 1;
				}
				// The check comes after the increment, so the next index always lies inside the
				// table; a near-finished hero animation also restarts the sequence.
				if ((this.comboStep >= moveSteps.length) || (this.hero.checkRange(0)))
					this.comboStep = 0;
			}
		} else if (this.hero.frame == 2) {
			moveHero(4);
		}
		if (transformMode == 1) {
			if ((!this.hero.isInGroup(0) || !this.hero.isInGroup(1))
					&& (this.hitLanded)
					&& (!this.hero.isFirstFrame())) {
				if (GraphicsUtil.randomInt(100) < 25) {
					ItemInfo skillDef = MagicSkills.getMagic(14);
					Npc skill = new Npc(instance, skillDef.animId,
							skillDef.index, 1);
					instance.skillStore.applySkill(skill, this.hero);
					this.shakeLevel = 2;
				}
				this.hitLanded = false;
			}
			if (this.hero.checkRange(0))
				this.shakeLevel = -1;
		}
		if (this.hero.isInGroup(10)) {
			int[] moveSteps = {64, 0, 0, 0, 0, 4, 4, 8, 0, 0, 0, 0, 0, 0, 0};
			int i = moveSteps[this.comboStep];
			if (display.frameCounter % 2 == 0) {
				moveHero(i);
				this.comboStep += 1;
			}
			if ((this.comboStep >= moveSteps.length) || (this.hero.checkRange(0)))
				this.comboStep = 0;
			// animState is 2 only on steps 9 to 12 of this 15-step table.
			if ((this.comboStep >= 9) && (this.comboStep <= 12))
				this.shakeLevel = 2;
			else
				this.shakeLevel = -1;
		}
		if ((this.isAttacking) && (!this.hero.isInGroup(7))) {
			int[] moveSteps = {32, 32, 8, 4, 4};
			int i = moveSteps[this.dashStep];
			if (display.frameCounter % 2 == 0) {
				moveHero(i);
				this.dashStep += 1;
			}
			// After its fifth step the sequence ends and clears isAttacking, so it runs once per
			// attack.
			if (this.dashStep >= moveSteps.length) {
				this.dashStep = 0;
				this.isAttacking = false;
			}
		}
		if (this.hitCount > 0) {
			this.comboFrames += 1;
			// comboFrames is not reset here, so after 25 frames any further bonus is cleared on
			// the next frame.
			if (this.comboFrames > 25)
				this.hitCount = 0;
		}
		if (this.hero.invincibleTicks > 0) {
			this.hero.invincibleTicks -= 1;
		}
		if (this.arrowKind == -1) {
			if (this.arrows != null)
				this.arrows.removeAllElements();
		} else {
			// A new arrow is added at most once every arrowInterval ticks (20) and only while fewer
			// than maxArrows (20) exist.
			if ((this.arrows.size() < this.maxArrows)
					&& (animTick % this.arrowInterval == 0)) {
				Arrow arrow = new Arrow(this, (byte) this.arrowKind, 0,
						this.hero.offsetX, this.hero.offsetY, this.arrowKind);
				this.arrows.addElement(arrow);
			}
			for (int i = 0; i < this.arrows.size(); i++) {
				Arrow arrow = (Arrow) this.arrows.elementAt(i);
				if (arrow.alive) {
					arrow.updateFrame();
					switch (arrow.kind) {
					case 0:
						if (arrow.homing) {
							// The step vector is recomputed each frame, aiming at targetX/targetY,
							// until the arrow comes within 5 px on both axes; after that it keeps
							// its last step.
							if (!arrow.nearTarget)
								arrow.offsets = GraphicsUtil
										.computeStepVector(arrow.offsetX,
												arrow.offsetY, arrow.targetX,
												arrow.targetY, 2,
												arrow.stepSize);
							arrow.offsetX += arrow.offsets[0];
							arrow.offsetY += arrow.offsets[1];
							if ((Math.abs(arrow.offsetX - arrow.targetX) < 5)
									&& (Math.abs(arrow.offsetY - arrow.targetY) < 5))
								arrow.nearTarget = true;
							// A homing arrow lives until it has travelled a full screen width or
							// height from startX/startY.
							if ((Math.abs(arrow.offsetY - arrow.startY) < display.screenHeight)
									&& (Math.abs(arrow.offsetX - arrow.startX) < display.screenWidth))
								break;
							arrow.alive = false;
						} else {
							// Facing 0 adds to y, 1 subtracts from y, 2 adds to x and 3 subtracts
							// from x.
							switch (arrow.facing) {
							case 0:
								arrow.offsetY += arrow.stepSize;
								if (Math.abs(arrow.offsetY - arrow.startY) >= display.screenHeight)
									arrow.alive = false;
								break;
							case 1:
								arrow.offsetY -= arrow.stepSize;
								if (Math.abs(arrow.offsetY - arrow.startY) >= display.screenHeight)
									arrow.alive = false;
								break;
							case 2:
								arrow.offsetX += arrow.stepSize;
								if (Math.abs(arrow.offsetX - arrow.startX) >= display.screenWidth)
									arrow.alive = false;
								break;
							case 3:
								arrow.offsetX -= arrow.stepSize;
								if (Math.abs(arrow.offsetX - arrow.startX) >= display.screenWidth)
									arrow.alive = false;
								break;
							default:
								break;
							}
						}
						break;
					case 1:
						if (arrow.checkRange(0))
							arrow.alive = false;
						break;
					default:
						break;
					}
				} else {
					this.arrows.removeElementAt(i);
					// The next arrow moves into this slot; i-- keeps it from being skipped.
					i--;
				}
			}
		}
		// A slot of -1 is empty; each frame the slot's cooldown is decremented until it reaches 0,
		// never below.
		for (int i = 0; i < this.hero.skillSlots.length; i++) {
			Npc skill;
			if ((this.hero.skillSlots[i] != -1)
					&& ((skill = instance.hero.skillBook[this.hero.skillSlots[i]]) != null)
					&& (skill.cooldown > 0))
				skill.cooldown -= 1;
		}
		int boxCount = this.boxes.size();
		Vector pickups = new Vector();
		for (int i = 0; i < boxCount; i++) {
			MapBox box = (MapBox) this.boxes.elementAt(i);
			if ((box.kind == 0) || (box.kind == 1))
				pickups.addElement(box);
		}
		if (pickups.size() != 0) {
			int pickupCount = pickups.size();
			for (int n = 0; n < pickupCount; n++) {
				MapBox box = (MapBox) pickups.elementAt(n);
				// pickups near the hero drift towards him and are collected on contact
				if (!GraphicsUtil.rectsOverlap(box.x,
						box.y, 16, 16, instance.hero.offsetX - 40,
						instance.hero.offsetY - 40, 80, 80))
					continue;
				// Each axis moves 4 px per frame and is clamped to the hero's coordinate. For
				// example, a box 2 px below the hero ends level with him instead of 2 px above.
				if (box.y > instance.hero.offsetY) {
					box.y -= 4;
					if (box.y < instance.hero.offsetY)
						box.y = instance.hero.offsetY;
				} else if (box.y < instance.hero.offsetY) {
					box.y += 4;
					if (box.y > instance.hero.offsetY)
						box.y = instance.hero.offsetY;
				}
				if (box.x > instance.hero.offsetX) {
					box.x -= 4;
					if (box.x < instance.hero.offsetX)
						box.x = instance.hero.offsetX;
				} else if (box.x < instance.hero.offsetX) {
					box.x += 4;
					if (box.x > instance.hero.offsetX)
						box.x = instance.hero.offsetX;
				}
				// Collection needs the 16x16 box to overlap a 16x16 area at the hero's position.
				if (!GraphicsUtil.rectsOverlap(box.x,
						box.y, 16, 16, instance.hero.offsetX,
						instance.hero.offsetY, 16, 16))
					continue;
				if (box.kind == 1)
					addMoney(box.itemType, false);
				else
					giveItems(box.itemType, box.itemId, 1, false);
				pickups.removeElement(box);
				this.boxes.removeElement(box);
				// Both lists shrink by one, so n and pickupCount step back to stay on the next
				// element.
				n--;
				pickupCount--;
			}
		}
		this.blockMover.moveBlocks();
		switch (transformMode) {
		case 0: {
			Hero aura = this.hero.pet;
			if (aura != null) {
				if (aura.target != null) {
					// The target is kept only while it has hit points and stays within
					// followerRange of the hero; otherwise it is dropped and the trail cleared.
					if ((aura.target.hp > 0)
							&& (GraphicsUtil.isWithinRadius(this.hero.offsetX,
									this.hero.offsetY, aura.target.offsetX,
									aura.target.offsetY, this.followerRange))) {
						Animation auraAnimation = this.imageCache.getAnimation(
								aura.animationSet, aura.variant);
						Frame bodyFrame = Animation.getBodyRect(auraAnimation,
								aura.state, aura.frame);
						Frame hitFrame = Animation.getHitRect(auraAnimation,
								aura.state, aura.frame);
						Frame targetFrame = Animation.getBodyRect(
								this.imageCache.getAnimation(aura.target.animationSet,
										aura.target.variant),
								aura.target.state, aura.target.frame);
						// This centres the map in pixels against the screen. For example, 20 cells
						// of 16 px on a 240 px screen give (320 - 240) / 2 = 40.
						int viewX = (this.visibleCols * TileMap.tileWidth - display.screenWidth) / 2;
						int viewY = (this.visibleRows * TileMap.tileHeight - display.screenHeight) / 2;
						int shiftX = viewX + this.shakeX;
						int shiftY = viewY + this.shakeY;
						if (GraphicsUtil.rectsOverlap(
								bodyFrame.x + aura.offsetX - this.cameraX - shiftX,
								bodyFrame.y + aura.offsetY - this.cameraY - shiftY,
								bodyFrame.width, bodyFrame.height,
								targetFrame.x + aura.target.offsetX - this.cameraX - shiftX,
								targetFrame.y + aura.target.offsetY - this.cameraY - shiftY,
								targetFrame.width, targetFrame.height)) {
							// The follower's y is lowered by 25 only while its facing toward the
							// target is worked out, then restored, so the direction is measured
							// from a point 25 px below its anchor; the restore must stay paired
							// with the shift.
							aura.offsetY += 25;
							int direction = aura.directionTo(
									aura.target.offsetX, aura.target.offsetY, true);
							aura.offsetY -= 25;
							if (!aura.isInGroup(1))
								aura.setState(direction, 1, 1);
						} else {
							this.pathStep = GraphicsUtil.computeStepVector(
									aura.offsetX, aura.offsetY,
									aura.target.offsetX, aura.target.offsetY,
									1, 4);
							aura.offsetX += this.pathStep[0];
							aura.offsetY += this.pathStep[1];
							// The walk state is re-set at most every 20 ticks.
							if ((!aura.isInGroup(0)) && (animTick % 20 == 0))
								aura.setState(aura.state % 4, 0, -1);
						}
						// A hit lands only on the frame where the target's frameTimer is 4 and the
						// follower's hit box overlaps the target's body box, so at most once per
						// pass of that timer.
						if ((hitFrame != null)
								&& (aura.target.frameTimer == 4)
								&& (GraphicsUtil.rectsOverlap(
										hitFrame.x + aura.offsetX - this.cameraX - shiftX,
										hitFrame.y + aura.offsetY - this.cameraY - shiftY,
										hitFrame.width, hitFrame.height,
										targetFrame.x + aura.target.offsetX - this.cameraX - shiftX,
										targetFrame.y + aura.target.offsetY - this.cameraY - shiftY,
										targetFrame.width, targetFrame.height))) {
							int[] damageMods = new int[3];
							damageMods[0] = 100;
							damageMods[1] = 0;
							damageMods[2] = 0;
							// Calls to moveTowardTarget(1) and moveTowardTarget(-1) bracket the
							// damage; the second runs only when damage is non-zero.
							aura.target.moveTowardTarget(1);
							int power = aura.power;
							int damage = aura.target.takeDamage(power, true,
									damageMods, 0, false);
							// applyDamage runs only while hitPoints is not negative.
							if (aura.target.hp >= 0)
								aura.target.addDamageNumber(damage);
							if (damage != 0)
								aura.target.moveTowardTarget(-1);
						}
					} else {
						aura.target = null;
						this.followerTrail.removeAllElements();
					}
					aura.updateFrame();
					// While a target exists the trail is neither recorded nor replayed. After the
					// target is dropped at 348 this break still applies, so trailing resumes on
					// the next frame.
					break;
				}
				// the follower walks the hero's recorded trail
				if (this.followerTrail.size() == 0) {
					int[] trailStep = new int[3];
					trailStep[0] = this.hero.offsetX;
					trailStep[1] = this.hero.offsetY;
					trailStep[2] = this.hero.state % 4;
					this.followerTrail.addElement(trailStep);
				} else {
					int[] lastStep = (int[]) this.followerTrail
							.elementAt(this.followerTrail.size() - 1);
					if ((lastStep[0] == this.hero.offsetX)
							&& (lastStep[1] == this.hero.offsetY)
							&& (lastStep[2] == this.hero.state % 4)) {
						// A target is searched for only while the hero's latest sample is
						// unchanged. It must be alive, initialised and within followerRange of the
						// hero, and it is the enemy with the least approximate distance to the
						// follower, below 300.
						if ((this.hero.pet.target == null)
								&& (this.enemies.size() != 0)) {
							int nearestDistance = 300;
							int nearestIndex = -1;
							for (int i = 0; i < this.enemies.size(); i++) {
								Creature creature = (Creature) this.enemies
										.elementAt(i);
								if ((this.hero.pet.target == null)
										&& (creature.hp > 0)
										&& (creature.visible)
										&& (GraphicsUtil.isWithinRadius(
												this.hero.offsetX,
												this.hero.offsetY,
												creature.offsetX,
												creature.offsetY,
												this.followerRange))
										&& (GraphicsUtil.approxDistance(
												this.hero.pet.offsetX,
												this.hero.pet.offsetY,
												creature.offsetX,
												creature.offsetY) < nearestDistance)) {
									nearestDistance = GraphicsUtil.approxDistance(
											this.hero.pet.offsetX,
											this.hero.pet.offsetY,
											creature.offsetX,
											creature.offsetY);
									nearestIndex = i;
								}
							}
							this.hero.pet.target = null;
							if (nearestIndex != -1)
								this.hero.pet.target = (Creature) this.enemies
										.elementAt(nearestIndex);
						}
					} else {
						int[] trailStep = new int[3];
						trailStep[0] = this.hero.offsetX;
						trailStep[1] = this.hero.offsetY;
						trailStep[2] = this.hero.state % 4;
						this.followerTrail.addElement(trailStep);
					}
					if (this.followerTrail.size() > 10) {
						int[] firstStep = (int[]) this.followerTrail.elementAt(0);
						this.followerTrail.removeElementAt(0);
						this.hero.pet.offsetX = firstStep[0];
						this.hero.pet.offsetY = firstStep[1];
						if (this.hero.pet.state % 4 != firstStep[2])
							this.hero.pet.setState(firstStep[2], 0, -1);
					}
				}
				this.hero.pet.updateFrame();
				// The follower's variant is forced to 4 on every frame it exists.
				this.hero.pet.variant = 4;
			}
			break;
		}
		case 1:
			if (this.hero.pet == null) {
				if (!scriptedTransform) {
					// Once the pet has merged, and unless a script started the transform, one point of
					// rage is drained every 8 ticks, and mode 0 returns when the hero can act and has no
					// rage left.
					if (animTick % 8 == 0)
						this.hero.addRage(-1);
					if ((!this.hero.isIncapacitated())
							&& (this.hero.rage <= 0))
						setTransformMode(0, false);
				}
				break;
			}
			this.hero.pet.updateFrame();
			// When the follower's animation is near its end, the item in equipment slot 5 is
			// removed and the effect animation is loaded once.
			if (this.hero.pet.checkRange(0)) {
				instance.hero.unequipItem(instance.hero.equipped[5]);
				this.imageCache.getAnimation(this.hero.animationSet, this.hero.variant);
				if (this.transformEffectAnim == null)
					this.transformEffectAnim = new Animation("/mans/xingmoEffect.ani");
			}
			break;
		default:
			break;
		}
		this.hero.autoUseItems();
		this.hero.updateFrame();
		int actorCount = this.actors.size();
		for (int i1 = 0; i1 < actorCount; i1++) {
			PathSprite actor = (PathSprite) this.actors
					.elementAt(i1);
			if (actor.walks) {
				int facing = actor.state % 4;
				// A walking actor stops after going more than 50 px from its home point in the
				// direction it faces, or when a step is refused.
				if ((((actor.offsetY > actor.alignedY + 50) && (facing == 1))
						|| ((actor.offsetY < actor.alignedY - 50) && (facing == 0))
						|| ((actor.offsetX > actor.alignedX + 50) && (facing == 3))
						|| ((actor.offsetX < actor.alignedX - 50) && (facing == 2)))
						&& actor.isInGroup(1))
					actor.setState(facing, 0, -1);
				if (!actor.stepForward(2, true)
						&& actor.isInGroup(1))
					actor.setState(facing, 0, -1);
				// An idle actor counts up to 11 frames; afterwards it may pick a random facing and
				// walks again.
				if (actor.isInGroup(0)) {
					if (actor.idleTicks == 0)
						facing = GraphicsUtil.toggleParity(facing);
					if (actor.idleTicks <= 10)
						actor.idleTicks += 1;
					if (actor.idleTicks > 10) {
						if (GraphicsUtil.randomInt(100) > 50)
							facing = GraphicsUtil.randomInt(4);
						actor.setState(facing, 1, -1);
						actor.idleTicks = 0;
					}
				}
			}
			actor.updateFrame();
		}
		// Enemies are frozen while a skill is active. Uninitialised elites, and uninitialised
		// enemies whose template is inactive, are removed, with i stepping back.
		if (!this.hero.skillActive)
			for (int i = 0; i < this.enemies.size(); i++) {
				Creature creature = (Creature) this.enemies.elementAt(i);
				if ((creature.elite) && (!creature.visible)) {
					this.enemies.removeElementAt(i);
					i--;
				} else if ((!creature.template.revivable)
						&& (!creature.visible)) {
					this.enemies.removeElementAt(i);
					i--;
				} else {
					creature.tick();
				}
			}
		if (!this.topSprites.isEmpty()) {
			int count = this.topSprites.size();
			for (int m = 0; m < count; m++) {
				Walker walker = (Walker) this.topSprites.elementAt(m);
				walker.updateFrame();
				if (walker.loopCount == 0) {
					this.topSprites.removeElementAt(m);
					m--;
					count = this.topSprites.size();
				}
			}
		}
		// The attack manager runs only when bullets or effects exist.
		if (concatList(this.bullets, this.effects).size() != 0) {
			this.skillStore.update();
		}
		// Blocking is recomputed every frame.
		this.fallbackSequence = null;
		// A new sequence is looked for only when none runs and no dialog is open. The hero is held
		// in a loop while it plays.
		if ((this.activeSequence == null) && (this.activeCommand == null)) {
			this.activeSequence = findScript(0, 0);
			if (this.activeSequence == null) {
				this.activeSequence = pickRuleScript();
				if (this.activeSequence != null) {
					this.hero.setLoopForever();
					this.shakeLevel = -1;
				}
			}
			if (this.activeSequence == null) {
				int count = this.triggerAreas.size();
				int m = 0;
				while (m < count) {
					Counters area = (Counters) this.triggerAreas
							.elementAt(m);
					boolean triggered;
					int heroX = this.hero.offsetX;
					int heroY = this.hero.offsetY;
					Frame heroFrame = Animation.getBodyRect(
							this.imageCache.getAnimation(this.hero.animationSet,
									this.hero.variant),
							this.hero.state, this.hero.frame);
					if (GraphicsUtil.rectsOverlap(heroX + heroFrame.x,
							heroY + heroFrame.y, heroFrame.width,
							heroFrame.height, area.x,
							area.y, area.width,
							area.height)) {
						// A trigger fires when the hero's box overlaps its rectangle and the hero
						// faces direction dir; 4 and 5 accept any facing. The first matching
						// trigger ends the scan even if findScript returns null.
						triggered = (area.dir == this.hero.state % 4)
								|| (area.dir == 4)
								|| (area.dir == 5);
					} else {
						triggered = false;
					}
					if (!triggered) {
						m++;
						continue;
					}
					this.fallbackSequence = findScript(1, area.id);
					if (this.fallbackSequence != null)
						endDash();
					break;
				}
				if (this.fallbackSequence == null) {
					int i2 = this.actors.size();
					for (m = 0; m < i2; m++) {
						Walker other = (PathSprite) this.actors.elementAt(m);
						boolean triggered;
						int heroX = this.hero.offsetX;
						int heroY = this.hero.offsetY;
						Frame heroFrame = Animation.getBodyRect(
								this.imageCache.getAnimation(this.hero.animationSet,
										this.hero.variant),
								this.hero.state, this.hero.frame);
						int otherX = other.offsetX;
						int otherY = other.offsetY;
						Frame otherFrame = Animation.getBodyRect(
								this.imageCache.getAnimation(other.animationSet,
										other.variant),
								other.state, other.frame);
						if ((heroFrame != null) && (otherFrame != null)) {
							// The hero's box is widened by 15 px horizontally or vertically. He
							// must face the other actor: 3 or 2 when the horizontal gap is larger
							// (3 if the actor's x is greater), otherwise 1 or 0 (1 if its y is
							// greater). Equal gaps count as vertical.
							if (GraphicsUtil.rectsOverlap(
									heroX + heroFrame.x - 15, heroY + heroFrame.y,
									heroFrame.width + 30, heroFrame.height,
									otherX + otherFrame.x, otherY + otherFrame.y,
									otherFrame.width, otherFrame.height)
									|| GraphicsUtil.rectsOverlap(
											heroX + heroFrame.x, heroY + heroFrame.y - 15,
											heroFrame.width, heroFrame.height + 30,
											otherX + otherFrame.x, otherY + otherFrame.y,
											otherFrame.width, otherFrame.height)) {
								int dx = other.offsetX - this.hero.offsetX;
								int dy;
								int towardOther;
								if (Math.abs(dy = other.offsetY - this.hero.offsetY) < Math.abs(dx)) {
									if (dx > 0)
										towardOther = 3;
									else
										towardOther = 2;
								} else if (dy > 0) {
									towardOther = 1;
								} else {
									towardOther = 0;
								}
								triggered = this.hero.state % 4 == towardOther;
							} else {
								triggered = false;
							}
						} else {
							triggered = false;
						}
						if (triggered && other.visible) {
							this.fallbackSequence = findScript(0, other.animationId);
							break;
						}
					}
				}
			}
		}
		if ((this.fallbackSequence != null) && (this.activeSequence == null)) {
			// An entry whose element 3 is 0 becomes the active sequence; any other value sets the
			// drag flags instead.
			if (Integer.parseInt(this.fallbackSequence.elementAt(3).toString()) == 0) {
				this.activeSequence = this.fallbackSequence;
			} else {
				Integer.parseInt(this.fallbackSequence.elementAt(1).toString());
				this.textFinished = true;
				this.hintCentered = true;
			}
		}
		// Only textFinished is cleared here; hintCentered stays set.
		if (this.fallbackSequence == null)
			this.textFinished = false;
	}


    // Returns the first rule entry whose trigger condition currently holds, or null.
    private Vector pickRuleScript() {
        Vector vector = null;
        // The death check runs first and returns even when no death rule exists, so no other rule
        // can fire while the hero is dead.
        if (this.hero.hp <= 0 && this.hero.isInGroup(0) && this.hero.dead) {
            vector = findScript(2, 0);
            // With no death rule, the game either opens screen 5 or shows a message and sets state
            // 2012. State 8 suppresses both.
            if (vector == null && Config.menuState != 8) {
                if (Config.enabled && Config.checkFeature(8)) {
                    Config.openScreen(5);
                } else {
                    Config.menuState = 2012;
                    showBanner("Ba\u0323n \u0111a\u0303 ch\u00ea\u0301t#nh\u00e2\u0301n xa\u0301c nh\u00e2\u0323n/v\u00ea\u0300 menu");
                }
            }
            return vector;
        } else if (this.timerActive && this.timeLeft == 0) {
            // The flag is cleared before the lookup, so a pending event is consumed once even if
            // no type 3 rule matches.
            this.timerActive = false;
            vector = findScript(2, 3);
            return vector;
        } else {
            vector = findScript(2, 4);
            if (vector != null) {
                int[] rule = (int[]) vector.elementAt(3);
                if (rule[0] == 0) {
                    // Integer percent threshold: maxHp 200 with rule[2] = 30 gives 60, so the rule
                    // fires once hp is 59 or less.
                    if ((this.hero.maxHp * rule[2]) / 100 > this.hero.hp) {
                        return vector;
                    }
                } else if (rule[0] == 1) {
                    int size = instance.enemies.size();
                    // Any single enemy of the given type below its threshold is enough to fire the
                    // rule.
                    for (int i = 0; i < size; i++) {
                        Creature creature = (Creature) instance.enemies.elementAt(i);
                        if (creature.typeIndex == rule[1]) {
                            if ((creature.maxHp * rule[2]) / 100 > creature.hp) {
                                return vector;
                            }
                        }
                    }
                }
            }
            // Checked in a fixed order: health rule, then item rule, then slot rule. The first one
            // whose condition holds wins.
            vector = findScript(2, 1);
            if (vector != null) {
                int[] rule = (int[]) vector.elementAt(3);
                if (this.hero.hasItem(rule[0], rule[1], rule[2])) {
                    return vector;
                }
            }
            vector = findScript(2, 2);
            if (vector != null) {
                int[] rule = (int[]) vector.elementAt(3);
                for (int i = 0; i < this.killCounts.length; i++) {
                    // A slot matches when its id equals rule[1] and its count is at least rule[2].
                    if (this.killCounts[i][0] == rule[1] && this.killCounts[i][1] >= rule[2]) {
                        return vector;
                    }
                }
            }
            return null;
        }
    }


    // Finds the rule entry whose first two elements match the given values.
    private Vector findScript(int type, int id) {
        // Returns the first match, or null for an empty list. Elements 0 and 1 go through
        // toString, so a non-numeric value throws NumberFormatException.
        int size = this.eventScripts.size();
        for (int index = 0; index < size; index++) {
            Vector vector = (Vector) this.eventScripts.elementAt(index);
            if (Integer.parseInt(vector.elementAt(0).toString()) == type) {
                if (Integer.parseInt(vector.elementAt(1).toString()) == id) {
                    return vector;
                }
            }
        }
        return null;
    }


    public final void dispose() {
        this.textLines = null;
        // Sprites are released first, while the collections are still set. After this method the
        // object cannot be used again.
        releaseScenery();
        this.actors = null;
        this.enemies = null;
        this.movingActors = null;
        this.effects = null;
        this.bullets = null;
        this.enemies2 = null;
        this.boxes = null;
        this.openedBoxes = null;
        this.drops = null;
        this.topSprites = null;
        this.tileMap = null;
        this.imageCache.releaseAnimations();
        this.hitAnim = null;
        this.critHitAnim = null;
        this.killCounts = null;
        this.mapLoader = null;
        this.triggerAreas = null;
        this.eventScripts = null;
        this.activeSequence = null;
        this.fallbackSequence = null;
        this.doneEvents = null;
        this.picList = null;
        this.emoteAnim = null;
        this.areaAnim = null;
        this.appearAnim = null;
        this.teleportAnim = null;
        this.boxAnim = null;
        this.hitAnim = null;
        this.boxImage = null;
        tickerFrame = null;
        this.statusAnim = null;
        this.cooldownImage = null;
        this.damageDigits = null;
        this.damageLabels = null;
        this.shadowImage = null;
        this.buffer = null;
        instance = null;
    }

    
    // Maps a touch on the on-screen keypad to a key code.
    public final void onPointer(int x, int y) {
        int keyCode = 0;
        if (phase == 1) {
            // Centres a 176-pixel keypad. With screenWidth 240, padX is 32.
            int padX = (display.screenWidth - 176) >> 1;
            int padY = display.getHeight() - 35;
            int buttonX = padX;
            for (int button = 0; button < 6; button++) {
                if (keyCode != 0) {
                    break;
                }
                if (button > 2) {
                    // Buttons 3 to 5 shift 32 pixels right, leaving a gap for the centre button.
                    // With padX 32, button 3 starts at 136.
                    buttonX = padX + 32;
                }
                if (GraphicsUtil.containsPoint((button * 24) + buttonX, padY, 22, 35, x, y)) {
                    switch (button) {
                        case 0:
                            keyCode = 256;
                            break;
                        case 1:
                            keyCode = 1024;
                            break;
                        case 2:
                            keyCode = 131072;
                            break;
                        case 3:
                            keyCode = 262144;
                            break;
                        case 4:
                            keyCode = 16384;
                            break;
                        case 5:
                            keyCode = 65536;
                            break;
                    }
                }
            }
            if (keyCode == 0) {
                // The centre button is 32 by 40, anchored at the bottom middle, and is tried only
                // when no side button was hit.
                if (GraphicsUtil.containsPoint((display.screenWidth / 2) - 16, display.getHeight() - 40, 32, 40, x, y)) {
                    keyCode = 128;
                }
            }
            if (keyCode != 0) {
                display.addPressedKeys(keyCode);
                return;
            }
        }
        if (keyCode == 0) {
            // A touch outside the keypad, or any touch when phase is not 1, sends 4096.
            keyCode = 4096;
        }
        display.addPressedKeys(keyCode);
    }
}
