import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen{
    long frameTimeA = 0;
    long timestamp = 0;
	static GameCore instance = null;
    static MainCanvas display = null;
    static byte phase = 1;
    private static int[] counters= new int[5];
    static  boolean paused = false;
    static boolean ready = false;
    boolean dirty = false;
    boolean finished = false;
    boolean active = false;
    ImageCache renderer = new ImageCache(this);
    BlockMover commandHandler = new BlockMover(this);
    static int currentLevel = 1;
    Hero2 hero;
    Vector buttonList = new Vector(3, 3);
    Vector enemies = new Vector();
    Vector tempList = new Vector(3);
    Vector effects = new Vector(5);
    Vector bullets = new Vector(5);
    Vector decorations = new Vector();
    private Vector actions = new Vector(5);
    Vector drawables = new Vector();
    Vector cells = new Vector();
    int[] priceArray = null;
    static int gold = 1000000;
    private int cursorIndex = -1;
    private int cursorOffset = 0;
    private int focusIndex = -1;
    private int animTimer = 0;
    private static int kills=0;
    private Image backgroundImage = null;
    private Image bonusImage = null;
    private int fadeSteps = 2;
    /**
     * Read once, when the class is initialised. reset() divides by it and by
     * MainCanvas.fontHeight, so a font height of 0 makes reset throw ArithmeticException.
     */
    static int maxStage = MainCanvas.fontHeight;
    private int selectedSlot;
    private static String[] allNames;
    private static int[][][] productTable;
    private Animation hitEffectAnim;
    private Animation itemAnim;
    private Animation highlightStyle;
    private Animation disabledStyle;
    private Animation damageNumberAnim;
    private Animation downButton;
    private Animation beijiAnim1;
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
    private int attackRange = 0;
    private boolean hintShown = false;
    public static int frameCounter = 0;
    private Animation starEffect;
    private Vector eventQueue2 = new Vector();
    private int panelWidth = 130;
    private int selectedEntry = -1;
    private int pageIndex;
    private int scrollOffset = 0;
    private int scrollCount = 0;
    private Target currentTarget = null;
    static int animTick = 0;

    /**
     * Loads every config table, image and animation, builds the hero, then either restores a
     * pending save slot or starts a new game. Each parse step assumes its keys exist and hold
     * valid ints; a missing key or bad number throws and aborts the whole load.
     */
    public final void reset() {
        display.screenHeight = display.getHeight();
        display.screenWidth = display.getWidth();
        reloadData();
    	// Integer division, e.g. fontHeight 15 gives 55 / 15 = 3.
    	fadeSteps = 55 / MainCanvas.fontHeight;
    	// Needs the screen height read just above, e.g. height 320 and maxStage 15 give (320 - 10)
    	// / 15 = 20, then 18 after the next line.
    	attackRange = ((display.screenHeight - 10) / maxStage);
    	attackRange -= 2;
        display.inputLocked = true;
        hintShown = true;
        String hintText = display.readResourceText("/option/hintTxt.txt");
        int hintStart = 0;
        int hintEnd = 0;
        // The "@count=" value runs from the "=" to the next "\r\n". The files must use CRLF line
        // ends here, or indexOf returns -1 and substring throws.
        int pos = hintText.indexOf("=", hintText.indexOf("@count=", 0));
        int hintCount;
        allNames = new String[hintCount = Integer.parseInt(hintText.substring(pos + 1, hintText.indexOf("\r\n", pos)))];
        for(int i = 0; i < hintCount; i++)
        {
            // Each entry is the text between an "@" and the next "|". Moving pos to that "|" makes
            // the next search start after the current entry.
            int nameStart = hintText.indexOf("@", pos);
            int nameEnd = hintText.indexOf("|", nameStart);
            allNames[i] = hintText.substring(nameStart + 1, nameEnd);
            pos = nameEnd;
        }

        String formulaText = display.readResourceText("/option/itemFormula.txt");
        int formulaStart = 0;
        int formulaEnd = 0;
        int formulaPos = formulaText.indexOf("=", formulaText.indexOf("@count=", 0));
        int formulaCount;
        // Each formula row holds four parts of three ints each, written as "a+b+c=d".
        productTable = new int[formulaCount = Integer.parseInt(formulaText.substring(formulaPos + 1, formulaText.indexOf("\r\n", formulaPos)))][4][3];
        for(int f = 0; f < formulaCount; f++)
        {
            int entryStart = formulaText.indexOf("@", formulaPos);
            int entryEnd = formulaText.indexOf("|", entryStart);
            int[][][] tableRef = productTable;
            String entry = formulaText.substring(entryStart + 1, entryEnd);
            // A fresh 4x3 array per entry replaces the row allocated above, so each row owns its
            // own arrays.
            int[][] stats = new int[4][3];
            int partStart = 0;
            int partEnd = 0;
            int plus1 = entry.indexOf("+");
            entry.substring(0, 0);
            stats[0] = GraphicsUtil.parseIntFields(entry.substring(0, plus1), 3);
            int plus1Next = plus1 + 1;
            int plus2 = entry.indexOf("+", plus1Next);
            stats[1] = GraphicsUtil.parseIntFields(entry.substring(plus1Next, plus2), 3);
            int plus2Next = plus2 + 1;
            int eq = entry.indexOf("=");
            stats[2] = GraphicsUtil.parseIntFields(entry.substring(plus2Next, eq), 3);
            stats[3] = GraphicsUtil.parseIntFields(entry.substring(eq + 1, entry.length()), 3);
            tableRef[f] = stats;
            formulaPos = entryEnd;
        }

        BlockMover mover = commandHandler;
        String organText = display.readResourceText("/option/organ.txt");
        int organA = 0;
        int organB = 0;
        int organC = 0;
        int organPos = organText.indexOf("=", organText.indexOf("@count=", 0));
        // One row of 7 ints per entry: type, ani, stop, dead, magic, wait, hurt. Rows 4 to 6 are
        // -1 when the entry lacks that key.
        mover.cache = new int[Integer.parseInt(organText.substring(organPos + 1, organText.indexOf("\r\n", organPos)))][7];
        for(int o = 0; o < mover.cache.length; o++)
        {
            int typePos = organText.indexOf("@type", organPos);
            // Marks where this entry ends; -1 means this is the last entry.
            int nextType = organText.indexOf("@type", typePos + 1);
            int valStart = organText.indexOf("=", typePos) + 1;
            int valEnd = organText.indexOf("|", valStart);
            mover.cache[o][0] = Integer.parseInt(organText.substring(valStart, valEnd));
            int aniStart = organText.indexOf("=", organText.indexOf("@ani", valStart)) + 1;
            int aniEnd = organText.indexOf("|", aniStart);
            mover.cache[o][1] = Integer.parseInt(organText.substring(aniStart, aniEnd));
            int stopStart = organText.indexOf("=", organText.indexOf("@stop", aniStart)) + 1;
            int stopEnd = organText.indexOf("|", stopStart);
            mover.cache[o][2] = Integer.parseInt(organText.substring(stopStart, stopEnd));
            // @type, @ani, @stop and @dead are required, in that order. organPos only moves past a
            // key that was found, so the optional keys must also come in the order magic, wait,
            // hurt, or a later one hides an earlier one.
            organPos = organText.indexOf("=", organText.indexOf("@dead", stopStart)) + 1;
            int deadEnd = organText.indexOf("|", organPos);
            mover.cache[o][3] = Integer.parseInt(organText.substring(organPos, deadEnd));
			// optional keys only count when they belong to this entry, i.e. before the next "@type"
			if(
			   ((organText.indexOf("@magic", organPos) <= nextType) || nextType == -1) && organText.indexOf("@magic", organPos) != -1)
			{
				organPos = organText.indexOf("=", organText.indexOf("@magic", organPos)) + 1;
				int magicEnd = organText.indexOf("|", organPos);
				mover.cache[o][4] = Integer.parseInt(organText.substring(organPos, magicEnd));
			} else
			{
				mover.cache[o][4] = -1;
			}
			if(
			   ((organText.indexOf("@wait", organPos) <= nextType) || nextType == -1) && organText.indexOf("@wait", organPos) != -1)
			{
				organPos = organText.indexOf("=", organText.indexOf("@wait", organPos)) + 1;
				int waitEnd = organText.indexOf("|", organPos);
				mover.cache[o][5] = Integer.parseInt(organText.substring(organPos, waitEnd));
			} else
			{
				mover.cache[o][5] = -1;
			}
			if(
			   ((organText.indexOf("@hurt", organPos) <= nextType) || nextType == -1) && organText.indexOf("@hurt", organPos) != -1)
			{
				organPos = organText.indexOf("=", organText.indexOf("@hurt", organPos)) + 1;
				int hurtEnd = organText.indexOf("|", organPos);
				mover.cache[o][6] = Integer.parseInt(organText.substring(organPos, hurtEnd));
			} else
			{
				mover.cache[o][6] = -1;
			}
        }

        MagicSkills.loadMagicData();
        // Each call adds 10 to the load progress and repaints at once, so the loading screen
        // updates while reset() is still blocking.
        setProgress(10, false);
        int taskA = 0;
        int taskB = 0;
        String taskText;
        int taskCountPos = (taskText = display.readResourceText("/option/task.txt")).indexOf("@count", 0);
        int taskEq = taskText.indexOf("=", taskCountPos);
        int taskCount;
        // task.txt needs "@count" before "@maincount"; both values end at "\r\n".
        ItemConfig.records = new MapData[taskCount = Integer.parseInt(taskText.substring(taskEq + 1, taskText.indexOf("\r\n", taskEq)))];
        int mainEq = taskText.indexOf("=", taskText.indexOf("@maincount", taskEq));
        ItemConfig.slotIndex = Integer.parseInt(taskText.substring(mainEq + 1, taskText.indexOf("\r\n", mainEq)));
        // e.g. count 30 and maincount 20 give lastId 10.
        ItemConfig.lastId = taskCount - ItemConfig.slotIndex ;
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
                int kmStart = mainEq;
                int unusedKm = 0;
                int kmPos = taskText.indexOf("@km=", kmStart);
                GraphicsUtil.parseIntFields(taskText.substring(kmPos + 4, taskText.indexOf("|", kmPos)), 2);
            }
             ItemConfig.records[taskIdx] = new MapData();
				ItemConfig.records[taskIdx].visible = false;
				ItemConfig.records[taskIdx].name = taskName;
            Vector kmList = new Vector();
            // A task's "@km" entries are the ones before the next "@task", or all that remain
            // after the last task.
            while((taskText.indexOf("@km", mainEq) != -1 && taskText.indexOf("@km", mainEq) < taskText.indexOf("@task", mainEq)) || (taskText.indexOf("@km", mainEq) != -1 && taskText.indexOf("@task", mainEq) == -1)) {
                int unusedKmLoop = 0;
				// The +1 here and the +3 below together skip the four characters of "@km=". Each
				// "@km" entry must hold at least two ints.
				mainEq = taskText.indexOf("@km=", mainEq) + 1;
                kmList.addElement(GraphicsUtil.parseIntFields(taskText.substring(mainEq + 3, taskText.indexOf("|", mainEq)), 2));
            }

            int[][] kmCells = null;
            // A task with no "@km" entries keeps cells null, not an empty array.
            if(kmList.size() > 0)
            {
                kmCells = new int[kmList.size()][];
                for(int k0 = 0; k0 < kmCells.length; k0++)
                {
                    kmCells[k0] = new int[2];
                    for(int k1 = 0; k1 < 2; k1++)
                        kmCells[k0][k1] = ((int[])(int[])kmList.elementAt(k0))[k1];

                }

            }
				ItemConfig.records[taskIdx].cells = kmCells;
            Vector itList = new Vector();
            // This search starts after the last "@km", so a task's "@it" entries must follow all
            // its "@km" entries to be read. Each needs at least three ints.
            while((taskText.indexOf("@it", mainEq) != -1 && taskText.indexOf("@it", mainEq) < taskText.indexOf("@task", mainEq)) || (taskText.indexOf("@it", mainEq) != -1 && taskText.indexOf("@task", mainEq) == -1)) {
                int unusedItLoop = 0;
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
                        itCells[i1][i2] = ((int[])(int[])itList.elementAt(i1))[i2];

                }

            }
				ItemConfig.records[taskIdx].regions = itCells;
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
        frameTimeA = System.currentTimeMillis();
        // The animation path lists are parsed only on the first reset; later resets keep the
        // existing slot arrays. A category that parseCountedList returns null for leaves its slot
        // array null.
        if(renderer.imageSlots1 == null)
        {
            ImageCache cache = renderer;
            MainCanvas disp = display;
            ImageCache cacheRef = cache;
            String aniText = disp.readResourceText("/option/ani.txt");
            cacheRef.imagePaths1 = ImageCache.parseCountedList(aniText, "npc", cacheRef.imagePaths1);
            if(cacheRef.imagePaths1 != null)
                cacheRef.imageSlots1 = new Animation[cacheRef.imagePaths1.length];
            cacheRef.imagePaths2 = ImageCache.parseCountedList(aniText, "magic", cacheRef.imagePaths2);
            if(cacheRef.imagePaths2 != null)
                cacheRef.imageSlots2 = new Animation[cacheRef.imagePaths2.length];
            cacheRef.imagePaths0 = ImageCache.parseCountedList(aniText, "monster", cacheRef.imagePaths0);
            if(cacheRef.imagePaths0 != null)
                cacheRef.imageSlots0 = new Animation[cacheRef.imagePaths0.length];
            cacheRef.imagePaths3 = ImageCache.parseCountedList(aniText, "sprite", cacheRef.imagePaths3);
            if(cacheRef.imagePaths3 != null)
                cacheRef.imageSlots3 = new Animation[cacheRef.imagePaths3.length];
            cacheRef.imagePaths5 = ImageCache.parseCountedList(aniText, "mapsp", cacheRef.imagePaths5);
            if(cacheRef.imagePaths5 != null)
                cacheRef.imageSlots5 = new Animation[cacheRef.imagePaths5.length];
            cacheRef.imagePaths4 = ImageCache.parseCountedList(aniText, "pet", cacheRef.imagePaths4);
            if(cacheRef.imagePaths4 != null)
                cacheRef.imageSlots4 = new Animation[cacheRef.imagePaths4.length];
            cacheRef.imagePaths6 = ImageCache.parseCountedList(aniText, "hidden", cacheRef.imagePaths6);
            if(cacheRef.imagePaths6 != null)
				cacheRef.imageSlots6 = new Animation[cacheRef.imagePaths6.length];
		}
        GameCore game = this;
        BitmapFont.loadFont();
        game.backgroundImage = GraphicsUtil.loadImageIfMissing(game.backgroundImage, "/numOto.png");
        game.bonusImage = GraphicsUtil.loadImageIfMissing(game.bonusImage, "/fontOto.png");
        game.hitEffectAnim = new Animation("/motion.ani");
        game.downButton = new Animation("/sendMan.ani");
        game.itemAnim = new Animation("/fountHint.ani");
        game.highlightStyle = new Animation("/appear.ani");
        game.disabledStyle = new Animation("/death.ani");
        game.damageNumberAnim = new Animation("/skilleff.ani");
        game.beijiAnim1 = new Animation("/box.ani");
        game.errorStyle = new Animation("/fumo/FMicon.ani");
        game.selectAnim = new Animation("/Tmotion.ani");
        game.checkImage = GraphicsUtil.loadImageIfMissing(game.checkImage, "/speak.png");
        game.crossImage = GraphicsUtil.loadImageIfMissing(game.crossImage, "/nextpage.png");
        game.cursorImage2 = GraphicsUtil.loadImageIfMissing(game.cursorImage2, "/Shadow.png");
        game.digitFont = GraphicsUtil.loadImageIfMissing(game.digitFont, "/hurtNum.png");
        game.coinImage = GraphicsUtil.loadImageIfMissing(game.coinImage, "/hurtEng.png");
        game.arrowImage = GraphicsUtil.loadImageIfMissing(game.arrowImage, "/delay.png");
        game.logoImage = GraphicsUtil.loadImageIfMissing(game.logoImage, "/bombehit.png");
        game.loadAnimations();
        game.cursor = new Animation("/fumo/FM.ani");
        game.heartImage = GraphicsUtil.loadImageIfMissing(game.heartImage, "/ui/nuqiBack.png");
        game.hpBar = GraphicsUtil.loadImageIfMissing(game.hpBar, "/ui/nuqi.png");
        game.heroSprite = new Animation("/ui/nuqiAni.ani");
        sharedBackground = GraphicsUtil.loadImageIfMissing(sharedBackground, "/ui/mkuang.png");
        game.gemImage = GraphicsUtil.loadImageIfMissing(game.gemImage, "/ui/jkuang.png");
        game.font = GraphicsUtil.loadImageIfMissing(game.font, "/ui/uinum.png");
        game.edgeBorder = GraphicsUtil.loadImageIfMissing(game.edgeBorder, "/ui/leftright.png");
        game.hudBanner = GraphicsUtil.loadImageIfMissing(game.hudBanner, "/ui/maninfo.png");
        game.hpLayer = GraphicsUtil.loadImageIfMissing(game.hpLayer, "/ui/manHp.png");
        game.mpLayer = GraphicsUtil.loadImageIfMissing(game.mpLayer, "/ui/manMp.png");
        game.expLayer = GraphicsUtil.loadImageIfMissing(game.expLayer, "/ui/manExp.png");
        MagicSkills.effectImage = GraphicsUtil.loadImageIfMissing(MagicSkills.effectImage, "/ui/skillpoint.png");
        GameCore self = this;
        this.hero = new Hero2(self, (byte)0, 0, 0, 0);
        self.hero.startMode = 2;
        String initText = display.readResourceText("/option/init.txt");
        int initA = 0;
        int initB = 0;
        // "@PhoneID" must be present, but its value is not kept.
        int phoneStart = initText.indexOf("=", initText.indexOf("@PhoneID")) + 1;
        initText.substring(phoneStart, initText.indexOf("|", phoneStart));
        self.priceArray = new int[1];
        int levelStart = initText.indexOf("=", initText.indexOf("@currentSence")) + 1;
        currentLevel = Integer.parseInt(initText.substring(levelStart, initText.indexOf("|", levelStart)).toString());
        int manXStart = initText.indexOf("=", initText.indexOf("@manX")) + 1;
        int manX = Integer.parseInt(initText.substring(manXStart, initText.indexOf("|", manXStart)).toString());
        int manYStart = initText.indexOf("=", initText.indexOf("@manY")) + 1;
        int manY = Integer.parseInt(initText.substring(manYStart, initText.indexOf("|", manYStart)).toString());
        int manDirStart = initText.indexOf("=", initText.indexOf("@manDir")) + 1;
        int manDir = Integer.parseInt(initText.substring(manDirStart, initText.indexOf("|", manDirStart)).toString());
        // Integer division then a shift snaps the position down to a multiple of 4, e.g. 103
        // becomes 100. Negative values round toward zero, so -5 becomes -4.
        self.hero.offsetX = (manX / 4) << 2;
        self.hero.offsetY = (manY / 4) << 2;
        self.hero.setState(manDir, 0, -1);
        int powerStart = initText.indexOf("=", initText.indexOf("@initpower")) + 1;
        int powerEnd = initText.indexOf("|", powerStart);
        self.hero.baseStrength = Integer.parseInt(initText.substring(powerStart, powerEnd).toString());
        int techStart = initText.indexOf("=", initText.indexOf("@inittec")) + 1;
        int techEnd = initText.indexOf("|", techStart);
        self.hero.baseStamina = Integer.parseInt(initText.substring(techStart, techEnd).toString());
        int knowStart = initText.indexOf("=", initText.indexOf("@initknowledge")) + 1;
        int knowEnd = initText.indexOf("|", knowStart);
        self.hero.baseIntellect = Integer.parseInt(initText.substring(knowStart, knowEnd).toString());
        int physStart = initText.indexOf("=", initText.indexOf("@initphysical")) + 1;
        int physEnd = initText.indexOf("|", physStart);
        self.hero.baseAgility = Integer.parseInt(initText.substring(physStart, physEnd).toString());
        int luckStart = initText.indexOf("=", initText.indexOf("@initluck")) + 1;
        int luckEnd = initText.indexOf("|", luckStart);
        self.hero.baseBonus = Integer.parseInt(initText.substring(luckStart, luckEnd).toString());
        // The six "@grown" values must be present and numeric, or parseInt throws, but none of
        // them is stored.
        int growHpStart = initText.indexOf("=", initText.indexOf("@grownHp")) + 1;
        Integer.parseInt(initText.substring(growHpStart, initText.indexOf("|", growHpStart)).toString());
        int growMpStart = initText.indexOf("=", initText.indexOf("@grownMp")) + 1;
        Integer.parseInt(initText.substring(growMpStart, initText.indexOf("|", growMpStart)).toString());
        int growPatkStart = initText.indexOf("=", initText.indexOf("@grownPattack")) + 1;
        Integer.parseInt(initText.substring(growPatkStart, initText.indexOf("|", growPatkStart)).toString());
        int growPdelStart = initText.indexOf("=", initText.indexOf("@grownPdel")) + 1;
        Integer.parseInt(initText.substring(growPdelStart, initText.indexOf("|", growPdelStart)).toString());
        int growTatkStart = initText.indexOf("=", initText.indexOf("@grownTattack")) + 1;
        Integer.parseInt(initText.substring(growTatkStart, initText.indexOf("|", growTatkStart)).toString());
        int growTdelStart = initText.indexOf("=", initText.indexOf("@grownTdel")) + 1;
        Integer.parseInt(initText.substring(growTdelStart, initText.indexOf("|", growTdelStart)).toString());
        int levelValStart = initText.indexOf("=", initText.indexOf("@level")) + 1;
        int levelValEnd = initText.indexOf("|", levelValStart);
        self.hero.level = Integer.parseInt(initText.substring(levelValStart, levelValEnd).toString());
        self.hero.resetHero();
        setProgress(10, false);
        GraphicsUtil.particlesActive = false;
        boolean loaded = false;
        // Any value other than -1 is taken as a save slot to load. It is cleared to -1 straight
        // away so the next reset does not load it again.
        if(MainCanvas.pendingAction != -1)
        {
            GameStorage storage;
            loaded = (storage = new GameStorage(this, display)).loadSlot(MainCanvas.pendingAction);
            MainCanvas.pendingAction = -1;
        }
        setProgress(10, false);
        // A failed or absent load starts a new game: tasks cleared, the configured start level
        // loaded, skills rebuilt.
        if(!loaded)
        {
            resetTasks();
            loadMap(currentLevel, false);
            initSkills();
        } else
        {
            Hero2 heroRef;
            // Uses the same multiple-of-4 snap as a new game. state % 4 keeps a non-negative state
            // in 0..3.
            enterMap(currentLevel, (this.hero.offsetX / 4) << 2, (this.hero.offsetY / 4) << 2, ((Walker) (heroRef = this.hero)).state % 4, true, false);
            this.hero.recalculateBase();
        }
		phase = 1;
	
    }

/**
 * frameCounter holds the current mode. Asking for the mode already active does nothing.
 */
public final void changeScreen(int starAniId, boolean isStart){
	
		if(frameCounter == starAniId){
			return;
		}
		
		switch(starAniId){
			case 0:
				frameCounter = starAniId;
				starEffect = null;
		
				Vector equipped;
				// elementAt(0) throws if the hero owns no items of type 2, so mode 0 needs at
				// least one.
				SpawnState firstItem = (SpawnState)(equipped = GameCore.instance.hero.itemsOfType(2)).elementAt(0);
				GameCore.instance.hero.equipItem(firstItem);
				// Mode 0 also dereferences auraEffect without the null check that mode 1 makes.
				GameCore.instance.hero.auraEffect.refreshStats();
				eventQueue2.removeAllElements();
				renderer.loadItems(hero.animationSet,hero.variant);
				
				break;
			case 1:
				if(hero.auraEffect == null){
					return;
				}
				// The start path skips the skill and mana checks below.
				if(isStart){
					hero.setState(hero.state%4, 0, -1);
					frameCounter = starAniId;
					hero.auraEffect.setState(hero.auraEffect.state%4, 2, 1);
					return;
				}
				
				// With no skill bar, or no skill in slot 2, the request is dropped and the mode
				// stays as it was.
				if(GameCore.instance.hero.skillBar != null && GameCore.instance.hero.skillBar[2] != null){
					if(GameCore.instance.hero.skillBar[2].count > 0){
						hero.setState(hero.state%4, 0, -1);
						// The mode only switches with mana at least maxMana. The hero's state is
						// reset before this check either way.
						if(hero.mana < hero.maxMana){
							
								showMessage("Ko du nang luong");
							
							return;
						}
						frameCounter = starAniId;
						hero.auraEffect.setState(hero.auraEffect.state%4, 2, 1);
						return;
					}
					// Reached when slot 2 holds a skill with count 0. The message names skill
					// MAX_SKILL_SLOTS + 2, and the mode is not changed.
					SkillDef skill = MagicSkills.getMagic(Hero2.MAX_SKILL_SLOTS + 2);
					showMessage("$" + skill.name + "/\u6280\u80fd\u672a\u4fee\u70bc");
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
            selectedSlot = 100;
        }else {
			if(amount==0){
				selectedSlot=0;
			}
            selectedSlot+=amount;
			if(selectedSlot>100){
				selectedSlot=100;
			}
        }
	// serviceRepaints blocks until the repaint is done, so the new value is drawn even when the
	// caller does not yield.
	display.repaint();
	display.serviceRepaints();
    }
    /**
     * Hides every task and sets its level to 0. Assumes ItemConfig.records was filled by reset().
     */
    private void resetTasks() {
        for(int i = 0; i < ItemConfig.records.length; i++)
        {
             ItemConfig.records[i].visible = false;
             ItemConfig.records[i].level = 0;
        }
        cells.removeAllElements();
    }
    /**
     * Rebuilds the skill book from MagicSkills in index order. SkillStore.init() must come first
     * so the register calls land in a fresh store.
     */
    private void initSkills() {
        SkillStore.init();
        for(int i = 0; i < hero.skillBook.length; i++)
        {
            SkillDef skill = MagicSkills.getMagic(i);
            hero.skillBook[i] = new Npc(instance, skill.id, skill.kind, 1);
            hero.skillBook[i].moveCount = 0;
            if(i >= 5) {
                // moveCount was just set to 0, so the bonus registered here is params[2] * 0 = 0
                // for every slot from 5 up.
                SkillStore.registerBonus(skill.params[0], skill.params[2] * hero.skillBook[i].moveCount);
				instance.hero.recalculateStats();
            }
            SkillStore.register(hero.skillBook[i]);
        }

        // New games start with 1000 gold whatever the field's initial value. The loaded-game path
        // never reaches this line.
        gold=1000;
        hero.recalculateStats();
    }


	
}
