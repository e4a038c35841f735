import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Single play screen. All map, actor, script and menu state lives in these fields, and release()
 * drives one tick of it.
 */
public final class GameCore implements GameScreen {
    long timestamp = 0L;
    static GameCore instance = null; // 静态单例
    static MainCanvas display = null;
    /**
     * Current screen phase. release() routes keys and updates by it, and phase 1 is free movement
     * on the map.
     */
    static byte phase = 1;
    private static int[] counters = new int[5];
    static boolean paused = false;
    static MusicPlayer sound = null; // 声音播放器
    static boolean ready = false;
    boolean dirty = false;
    boolean finished = false;
    boolean active = false;
    TileMap tileMap = new TileMap();
    private int textDelay = 4;
    private int camX = -1;
    private int camY = -1;
    static int currentLevel = 1;
    Hero2 hero; // 主角对象
    Vector actors = new Vector();
    Vector bullets = new Vector(5);
    private Vector enemies2 = new Vector(5);
    Vector decorations = new Vector();
    Vector buffs = new Vector(5);
    private Vector actions = new Vector(5);
    Vector drawables = new Vector();
    private Vector activeSequence = null;
    private Vector fallbackSequence = null;
    Vector messages = new Vector();
    public static Vector globalEvents = new Vector();
    ItemData2 activeDialog = null;
    private int sequenceIndex = 4;
    static int coinCount = 0;
    private boolean textFinished = false;
    private int cursorIndex = -1;
    private int menuCursor = 0;
    private int[] menuValues;
    private int focusIndex = -1;
    private String[] labels;
    private Vector drops = new Vector();
    /**
     * Pending popups. The head is the one shown, and inMenu is cleared only once the queue is
     * empty.
     */
    private static Vector popupQueue = new Vector();
    static boolean inMenu;
    private static int popupDelay = 0;
    private String[] lines = null;
    private int linesPerPage = 2;
    private int speakerId;
    private int lineIndex;
    private int charOffset;
    private int lineScroll;
    private int animSpeed = 0;
    private int animDuration = 40;
    private int animTimer = 0;
    private int pulseTimer = 0;
    private int frameLength = 10;
    private int creditsMode;
    private int scrollY;
    private String[] hintLines;
    private int relocateState = 0;
    private int blinkTimer = 0;
    private InventoryPanel effect = null;
    private ShopMenu dialog = null;
    private PetMenu cutscene = null;
    private CraftScreen battleModel = null;
    private int menuOffset = 0;
    private int optionIndex = 0;
    private boolean hintShown = false;
    public static int gameMode = 0;
    private int selectedActor = -1;
    private int flashLevel = 0;
    private int elapsed;
    private int gradientLength;
    private int fadeDirection = -1;
    private int fadeLevel;
    private Image[] images;
    private String[][] imageTexts;
    private int storyPage = 0;
    private int fadeIn = 0;
    private int actionCount = 0;
    private int actionLimit;
    private boolean gatherShown;
    static int gatherProgress;
    static int animTick = 0;
    private boolean placeActors = false;
    private Vector choices;
    private String[] choiceTexts;
    /**
     * Text brightness steps for phase 30, in ascending order. grayIndex walks up and back down
     * through them.
     */
    private int[] grayLevels = {3289650, 5592405, 8947848, 12303291, 15658734, 16777215};
    private int grayIndex;
    private boolean brightening;
    private Vector waypoints;
    private boolean atEnd;
    private boolean finishedAll;
    private int cutsceneLines;
    private int endDelay;
    private int fadeMode = 0;
    private boolean isAttacking = false;
    boolean confirmMode = false;
    boolean helpShown = false;

    /**
     * 核心逻辑
     */
    public final void release() {
        // One tick runs in this order: settle a type-71 choice, route held keys by menu state and
        // phase, run the phase's own update, then fetch and process the next script command. A
        // type-71 command builds its labels through processCommand and waits for a held key before
        // it clears itself and resumes the script.
        if (activeDialog != null && activeDialog.type == 71) {
            // Keys are cleared and ignored until the popup delay reaches 6.
            if (inMenu && popupDelay < 6) {
                display.clearKeys();
                return;
            }
            if (labels == null) {
                processCommand();
            }
            if (labels == null || MainCanvas.heldKeys == 0) {
                display.clearKeys();
                return;
            }
            labels = null;
            activeDialog = null;
            resumeScript();
            // The chosen option is sent back in as a key, so the handling below treats it as a
            // press. A focusIndex of 4 becomes bit 16.
            int keyBit = 1 << focusIndex;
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
                            drops.removeAllElements();
                            restartGame();
                            break;
                        default:
                            break;
                    }
                } else if (Config.menuState != -1) {
                    switch (MainCanvas.heldKeys) {
                        case 1:
                        case 512:
                            optionIndex--;
                            display.clearKeys();
                            break keyInput;
                        case 2:
                        case 32768:
                            optionIndex++;
                            display.clearKeys();
                            break keyInput;
                        case 32:
                            display.clearKeys();
                            break keyInput;
                        case 64:
                            switch (Config.menuState) {
                                case 5:
                                    popupQueue.removeAllElements();
                                    drops.removeAllElements();
                                    restartGame();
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

                // Before popupDelay reaches 6, keys are neither used nor cleared. After that,
                // confirm removes the head popup.
                if (inMenu) {
                    if (popupDelay >= 6) {
                        switch (MainCanvas.heldKeys) {
                            case 1:
                            case 512:
                                optionIndex--;
                                break;
                            case 2:
                            case 32768:
                                optionIndex++;
                                break;
                            case 16:
                            case 64:
                            case 4096:
                                if (!popupQueue.isEmpty()) {
                                    popupQueue.removeElementAt(0);
                                }
                                if (popupQueue.isEmpty()) {
                                    inMenu = false;
                                    popupDelay = 0;
                                }
                                // This is reset even when more popups remain, so each following
                                // popup gets the same 6-tick wait.
                                popupDelay = 0;
                                Config.menuState = -1;
                                break;
                            default:
                                break;
                        }
                        display.clearKeys();
                    }
                } else if (!display.isPressing && phase == 1 && activeSequence != null && focusIndex == -1) {
                    display.clearKeys();
                } else {
                    switch (phase) {
                        case 1:
                            // Any key closes the gather prompt once gathering has progressed.
                            if (gatherShown && MainCanvas.heldKeys != 0 && gatherProgress != 0) {
                                gatherShown = false;
                            }
                            // Uses pressedKeys rather than heldKeys, and leaves the phase without
                            // reaching the movement handling below.
                            if (helpShown) {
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
                                        setPhase((byte) 10);
                                        break;
                                    case 64:
                                        if (Config.shopEnabled) {
                                            openShop();
                                            setPhase((byte) 12);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // && binds tighter than ||. The hero is frozen while busy unless an
                            // attack is running, and always while the partner is in group 2.
                            if (!instance.isAttacking && hero.isBusy()
                                    || hero.partner != null && hero.partner.isInGroup(2)) {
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
                                        if (checkCollision(hero, hero.getDirection()) == 0) {
                                            if (confirmMode) {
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
                                            // hero and view stay in step. If moveViewUp takes camY
                                            // from 100 to 96, offsetY drops by 4. offsetX changes
                                            // only if camX moved too.
                                            int oldX = camX;
                                            int oldY = camY;
                                            moveViewUp(hero.speed);
                                            hero.offsetX += oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                            break;
                                        }
                                        // The way straight ahead is blocked, so sidestepDirection
                                        // picks a side to slide along: 1 slides left and any other
                                        // nonzero value slides right. 0 means no slide.
                                        int side;
                                        if ((side = sidestepDirection(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (checkCollision(hero, 2) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    moveViewLeft(hero.speed);
                                                    hero.offsetX -= oldX - camX;
                                                    hero.offsetY += oldY - camY;
                                                }
                                            } else if (checkCollision(hero, 3) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                moveViewRight(hero.speed);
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
                                        if (checkCollision(hero, hero.getDirection()) == 0) {
                                            if (confirmMode) {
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
                                            moveViewDown(hero.speed);
                                            hero.offsetX += oldX - camX;
                                            hero.offsetY += camY - oldY;
                                            break;
                                        }
                                        int side;
                                        if ((side = sidestepDirection(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (checkCollision(hero, 2) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    moveViewLeft(hero.speed);
                                                    hero.offsetX -= oldX - camX;
                                                    hero.offsetY += oldY - camY;
                                                }
                                            } else if (checkCollision(hero, 3) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                moveViewRight(hero.speed);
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
                                        if (checkCollision(hero, hero.getDirection()) == 0) {
                                            if (confirmMode) {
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
                                            moveViewLeft(hero.speed);
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY += oldY - camY;
                                            break;
                                        }
                                        // For horizontal moves the slide is vertical: 1 slides up,
                                        // and any other nonzero value slides down.
                                        int side;
                                        if ((side = sidestepDirection(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (checkCollision(hero, 0) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    moveViewUp(hero.speed);
                                                    hero.offsetX += oldX - camX;
                                                    hero.offsetY -= oldY - camY;
                                                }
                                            } else if (checkCollision(hero, 1) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                moveViewDown(hero.speed);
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
                                        if (checkCollision(hero, 4) == 0) {
                                            hero.setState(2, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            moveViewUp(hero.speed);
                                            moveViewLeft(hero.speed);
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
                                        if (checkCollision(hero, 6) == 0) {
                                            hero.setState(2, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            moveViewDown(hero.speed);
                                            moveViewLeft(hero.speed);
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
                                        if (checkCollision(hero, hero.getDirection()) == 0) {
                                            if (confirmMode) {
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
                                            moveViewRight(hero.speed);
                                            hero.offsetX += camX - oldX;
                                            hero.offsetY += oldY - camY;
                                            break;
                                        }
                                        int side;
                                        if ((side = sidestepDirection(hero, hero.getDirection())) != 0) {
                                            if (side == 1) {
                                                if (checkCollision(hero, 0) == 0) {
                                                    int oldX = camX;
                                                    int oldY = camY;
                                                    moveViewUp(hero.speed);
                                                    hero.offsetX += oldX - camX;
                                                    hero.offsetY -= oldY - camY;
                                                }
                                            } else if (checkCollision(hero, 1) == 0) {
                                                int oldX = camX;
                                                int oldY = camY;
                                                moveViewDown(hero.speed);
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
                                        if (checkCollision(hero, 5) == 0) {
                                            hero.setState(3, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            moveViewUp(hero.speed);
                                            moveViewRight(hero.speed);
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
                                        if (checkCollision(hero, 7) == 0) {
                                            hero.setState(3, 1, -1);
                                            int oldX = camX;
                                            int oldY = camY;
                                            moveViewDown(hero.speed);
                                            moveViewRight(hero.speed);
                                            hero.offsetX -= oldX - camX;
                                            hero.offsetY -= oldY - camY;
                                        }
                                    }
                                    break;
                                case 16:
                                case 4096:
                                    if (textFinished) {
                                        textFinished = false;
                                    }
                                    if (!hero.locked) {
                                        // 查找主角附近的箱子/采集点
                                        int size = decorations.size();
                                        boolean handled = false;
                                        // Only the first box in reach is handled. The loop breaks
                                        // after it whatever its kind, so removing it from
                                        // decorations does not disturb the iteration.
                                        for (int idx = 0; idx < size; idx++) {
                                            MapBox box = (MapBox) decorations.elementAt(idx);
                                            // The reach area is 34x34, starting 12 left of and 15
                                            // above the box. The hero's offset is tested against
                                            // it with 16, 16 as the hero's extent.
                                            Frame area = new Frame(box.x - 12, box.y - 15, 34, 34);
                                            if (!GraphicsUtil.isPointInExpandedRect(area.x, area.y, area.width, area.height,
                                                    instance.hero.offsetX, instance.hero.offsetY, 16, 16)) {
                                                continue;
                                            }
                                            // {level, box id} records this box as taken on this
                                            // level. It is stored in buffs.
                                            int[] record = {currentLevel, box.id};
                                            switch (box.kind) {
                                                case 0:
                                                // Kinds 0 and 1 leave handled false, so confirm
                                                // falls through to the hero action or the fallback
                                                // sequence.
                                                case 1:
                                                    break;
                                                case 2:
                                                    buffs.addElement(record);
                                                    decorations.removeElementAt(idx);
                                                    // Item id -99 means the box pays money instead of
                                                    // items.
                                                    if (box.itemId == -99) {
                                                        addMoney(box.count, false);
                                                    } else {
                                                        giveItems(box.itemId, box.count, box.level, false);
                                                    }
                                                    coinCount++;
                                                    display.clearKeys();
                                                    handled = true;
                                                    break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                    // The prompt is raised only when no gathering was
                                                    // under way. Progress always restarts from 0.
                                                    if (gatherProgress == 0) {
                                                        gatherShown = true;
                                                    }
                                                    gatherProgress = 0;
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
                                                hero.performAction();
                                            } else {
                                                activeSequence = fallbackSequence;
                                                display.clearKeys();
                                            }
                                        }
                                    }
                                    break;
                                case 32:
                                    openPetMenu();
                                    setPhase((byte) 10);
                                    break;
                                case 64:
                                    if (Config.shopEnabled) {
                                        openShop();
                                        setPhase((byte) 12);
                                    }
                                    break;
                                case 128:
                                    // Key 128 opens the menu in mode 0 and fires skill 3 in mode
                                    // 1. Other modes only clear keys.
                                    if (gameMode == 0) {
                                        showMenu(1, false);
                                    } else if (gameMode == 1) {
                                        hero.triggerSkill(3, false);
                                    }
                                    display.clearKeys();
                                    break;
                                case 256:
                                case 1024:
                                case 16384:
                                case 65536:
                                    hero.handleKey(MainCanvas.heldKeys, -1);
                                    display.clearKeys();
                                    break;
                                case 131072:
                                    hero.setRunning(true);
                                    break;
                                case 262144:
                                    hero.setRunning(false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if (MainCanvas.heldKeys == 16 || MainCanvas.heldKeys == 4096 || MainCanvas.heldKeys == 64) {
                                // A confirm first completes the line being typed, then scrolls one
                                // line while text remains below the page, and only then closes the
                                // dialog. With 5 lines and 2 per page, lineScroll runs 0 to 3
                                // before closing.
                                if (charOffset < lines[lineIndex].length() - 1) {
                                    charOffset = lines[lineIndex].length() - 1;
                                } else if (lineScroll + linesPerPage < lines.length) {
                                    lineScroll++;
                                } else {
                                    // Speaker 0 is the hero. Otherwise the first actor with that
                                    // id has its index cleared.
                                    if (speakerId != 0) {
                                        int size = actors.size();
                                        for (int idx = 0; idx < size; idx++) {
                                            actors actor = (actors) actors.elementAt(idx);
                                            if (actor.id == speakerId) {
                                                actor.index = -1;
                                                break;
                                            }
                                        }
                                    } else {
                                        hero.index = -1;
                                    }
                                    endPhase();
                                    resumeScript();
                                }
                            }
                            display.clearKeys();
                            break;
                        case 7:
                            // Submenu phases hand input to their object. Once update has moved the
                            // phase on, the reference is dropped.
                            effect.update();
                            if (phase != 7) {
                                effect = null;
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
                                    // The chosen value is applied before endPhase leaves the
                                    // choice.
                                    applyChoice(menuValues[menuCursor]);
                                    endPhase();
                                    break;
                                default:
                                    break;
                            }
                            display.clearKeys();
                            break;
                        case 10:
                            cutscene.update();
                            if (phase != 10) {
                                cutscene = null;
                            }
                            break;
                        case 12:
                            dialog.update();
                            if (phase != 12) {
                                dialog = null;
                            }
                            break;
                        case 17:
                            battleModel.update();
                            if (phase != 17) {
                                battleModel = null;
                            }
                            break;
                        case 18:
                            if (MainCanvas.heldKeys == 64) {
                                MainCanvas.exitRequest = 1;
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
                                    finishScroll();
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
                    focusIndex = -1;
                }
            } else if (hero != null && (hero.isInGroup(1) || hero.isInGroup(13)) && phase == 1) {
                hero.stopWalking();
            }
        }

        // With popups open the world does not update. The exception is a press in progress while
        // the active command is type 61 or 29.
        if (inMenu && (!display.isPressing || activeDialog == null
                || activeDialog.type != 61 && activeDialog.type != 29)) {
            return;
        }

        // Wraps to 0 after 1000. The step from 1000 to 0 gives two even ticks in a row for the %2
        // pacing below.
        if (++animTick > 1000) {
            animTick = 0;
        }

        switch (phase) {
            case 1:
                updateState();
                if (hintShown && (activeDialog == null || activeDialog.type != 19)) {
                    hintShown = false;
                    display.isPressing = false;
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
                    if (lines != null && charOffset > lines[lineIndex].length()) {
                        if (lineIndex != lines.length - 1 && lineIndex != linesPerPage + lineScroll - 1) {
                            lineIndex++;
                            charOffset = 0;
                            break;
                        }
                        charOffset = lines[lineIndex].length();
                        textFinished = true;
                    }
                }
                break;
            case 5:
                // 镜头移动到目标点
                if (activeDialog.step == -1) {
                    scrollTo(activeDialog.targetX, activeDialog.targetY);
                    endPhase();
                    resumeScript();
                    break;
                }
                // Each axis moves by step, or by the remaining distance when that is smaller, so
                // the camera lands exactly. camX 100 heading for 90 with step 4 goes 96, 92, 90.
                if (camX - activeDialog.targetX > 0) {
                    if (Math.abs(camX - activeDialog.targetX) < activeDialog.step) {
                        moveViewLeft(Math.abs(camX - activeDialog.targetX));
                    } else {
                        moveViewLeft(activeDialog.step);
                    }
                } else if (camX - activeDialog.targetX < 0) {
                    if (Math.abs(camX - activeDialog.targetX) < activeDialog.step) {
                        moveViewRight(Math.abs(camX - activeDialog.targetX));
                    } else {
                        moveViewRight(activeDialog.step);
                    }
                }
                if (camY - activeDialog.targetY > 0) {
                    if (Math.abs(camY - activeDialog.targetY) < activeDialog.step) {
                        moveViewUp(Math.abs(camY - activeDialog.targetY));
                    } else {
                        moveViewUp(activeDialog.step);
                    }
                } else if (camY - activeDialog.targetY < 0) {
                    if (Math.abs(camY - activeDialog.targetY) < activeDialog.step) {
                        moveViewDown(Math.abs(camY - activeDialog.targetY));
                    } else {
                        moveViewDown(activeDialog.step);
                    }
                }
                if (camY == activeDialog.targetY && camX == activeDialog.targetX) {
                    scrollTo(activeDialog.targetX, activeDialog.targetY);
                    endPhase();
                    resumeScript();
                }
                break;
            case 6:
                {
                    // This is the followed actor's position before this tick's steps. The view is
                    // later shifted by how far the actor moved.
                    int startX = 0;
                    int startY = 0;
                    if (cursorIndex != -1) {
                        actors followed = findActorById(cursorIndex);
                        startX = followed.offsetX;
                        startY = followed.offsetY;
                    }
                    if (hero.moving) {
                        if (hero.stepToward(hero.targetX, hero.targetY, hero.moveSpeed)) {
                            hero.moving = false;
                            hero.targetX = 0;
                            hero.targetY = 0;
                            hero.setState(hero.endDirection, 0, -1);
                        } else {
                            hero.updateFrame();
                        }
                    }
                    int size = actors.size();
                    for (int idx = 0; idx < size; idx++) {
                        actors actor = (actors) actors.elementAt(idx);
                        if (actor.moving) {
                            if (actor.stepToward(actor.targetX, actor.targetY, actor.moveSpeed)) {
                                actor.moving = false;
                                actor.targetX = 0;
                                actor.targetY = 0;
                                actor.setState(actor.endDirection, 0, -1);
                            } else {
                                actor.updateFrame();
                            }
                        }
                    }
                    // 镜头跟随目标角色
                    if (cursorIndex != -1) {
                        actors followed = findActorById(cursorIndex);
                        int newX = followed.offsetX;
                        int newY = followed.offsetY;
                        // Only one axis is followed per tick, X before Y, so a diagonal step
                        // shifts the view horizontally only.
                        if (startX - newX > 0) {
                            shiftView(2, startX - newX);
                        } else if (startX - newX < 0) {
                            shiftView(3, newX - startX);
                        } else if (startY - newY > 0) {
                            shiftView(0, startY - newY);
                        } else if (startY - newY < 0) {
                            shiftView(1, newY - startY);
                        }
                    }
                    // The phase ends only when the hero and every actor have arrived.
                    boolean allDone = true;
                    for (int idx = 0; idx < size; idx++) {
                        if (((actors) actors.elementAt(idx)).moving) {
                            allDone = false;
                        }
                    }
                    if (hero.moving) {
                        allDone = false;
                    }
                    if (allDone) {
                        endPhase();
                        cursorIndex = -1;
                    }
                    break;
                }
            case 7:
                if (effect != null) {}
                break;
            case 9:
                updateSceneAnimation();
                break;
            case 11:
                // blinkTimer rises every other tick, so each stage lasts about 8 ticks. The first
                // stage places actors. The second makes them visible and resumes the script.
                if (animTick % 2 == 0) {
                    blinkTimer++;
                }
                if (blinkTimer == 4) {
                    blinkTimer = 0;
                    if (placeActors) {
                        int size = actors.size();
                        for (int idx = 0; idx < activeDialog.placements.length; idx++) {
                            // A placement is {actor id, x, y, direction}. Id 0 is the hero. For
                            // other actors, -99 in x or y copies the hero's coordinate.
                            int[] placement = activeDialog.placements[idx];
                            if (placement[0] != 0) {
                                for (int j = 0; j < size; j++) {
                                    actors actor = (actors) actors.elementAt(j);
                                    if (actor.id == placement[0]) {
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
                        relocateState = 1;
                        placeActors = false;
                        // Leaves the phase switch. Visibility waits for the next stage.
                        break;
                    }
                    int size = actors.size();
                    for (int idx = 0; idx < activeDialog.placements.length; idx++) {
                        int[] placement = activeDialog.placements[idx];
                        if (placement[0] != 0) {
                            for (int j = 0; j < size; j++) {
                                actors actor = (actors) actors.elementAt(j);
                                if (actor.id == placement[0]) {
                                    actor.visible = true;
                                    actor.fading = false;
                                    break;
                                }
                            }
                        } else {
                            hero.visible = true;
                            hero.fading = false;
                        }
                    }
                    resumeScript();
                    endPhase();
                }
                break;
            case 15:
                updateFade();
                break;
            case 18:
                {
                    // lineIndex is used here as the text's vertical position. It wraps to the
                    // screen height once every line is above the top. With 10 lines at 12 px, it
                    // wraps below -120.
                    lineIndex--;
                    int height = MainCanvas.font.getHeight();
                    if (lineIndex < -lines.length * height) {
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
                        if (scrollY < display.screenHeight / 6 - hintLines.length * MainCanvas.fontHeight) {
                            endPhase();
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
                        fadeIn--;
                    }
                } else {
                    fadeIn++;
                }
                if (fadeMode == 0 && fadeIn >= 10 || fadeMode == 1 && fadeIn >= 10 || fadeMode == -1 && fadeIn == 0
                        || fadeMode == -2 && fadeIn == 0) {
                    endPhase();
                }
                break;
            case 21:
                {
                    // Same as phase 6, but actors move with slideToward.
                    int startX = 0;
                    int startY = 0;
                    if (cursorIndex != -1) {
                        actors followed = findActorById(cursorIndex);
                        startX = followed.offsetX;
                        startY = followed.offsetY;
                    }
                    if (hero.moving) {
                        if (hero.slideToward(hero.targetX, hero.targetY, hero.moveSpeed)) {
                            hero.moving = false;
                            hero.targetX = 0;
                            hero.targetY = 0;
                            hero.setState(hero.endDirection, 0, -1);
                        } else {
                            hero.updateFrame();
                        }
                    }
                    int size = actors.size();
                    for (int idx = 0; idx < size; idx++) {
                        actors actor = (actors) actors.elementAt(idx);
                        if (actor.moving) {
                            if (actor.slideToward(actor.targetX, actor.targetY, actor.moveSpeed)) {
                                actor.moving = false;
                                actor.targetX = 0;
                                actor.targetY = 0;
                                actor.setState(actor.endDirection, 0, -1);
                            } else {
                                actor.updateFrame();
                            }
                        }
                    }
                    if (cursorIndex != -1) {
                        actors followed = findActorById(cursorIndex);
                        int newX = followed.offsetX;
                        int newY = followed.offsetY;
                        if (startX - newX > 0) {
                            shiftView(2, startX - newX);
                        } else if (startX - newX < 0) {
                            shiftView(3, newX - startX);
                        } else if (startY - newY > 0) {
                            shiftView(0, startY - newY);
                        } else if (startY - newY < 0) {
                            shiftView(1, newY - startY);
                        }
                    }
                    boolean allDone = true;
                    for (int idx = 0; idx < size; idx++) {
                        if (((actors) actors.elementAt(idx)).moving) {
                            allDone = false;
                        }
                    }
                    if (hero.moving) {
                        allDone = false;
                    }
                    if (allDone) {
                        endPhase();
                        cursorIndex = -1;
                    }
                    break;
                }
            case 22:
                // The map keeps updating while actions remain. The phase ends once the queue is
                // empty.
                if (!actions.isEmpty()) {
                    updateState();
                    if (hintShown && (activeDialog == null || activeDialog.type != 19)) {
                        hintShown = false;
                        display.isPressing = false;
                    }
                    break;
                }
                endPhase();
                break;
            case 23:
                endPhase();
                break;
            case 24:
                endPhase();
                break;
            case 27:
                scrollY--;
                // Ends once the page text has scrolled up past the image height.
                if (scrollY < images[storyPage].getHeight() - imageTexts[storyPage].length * MainCanvas.fontHeight) {
                    finishScroll();
                }
                break;
            case 29:
                // Map update, text typing without key input (cutsceneLines per page) and the
                // camera path all run together. The phase ends 26 ticks after both the text and
                // the path are done.
                updateState();
                textDelay--;
                if (textDelay <= 0) {
                    textDelay = 3;
                    charOffset++;
                    if (lines != null && charOffset > lines[lineIndex].length()) {
                        if (lineIndex != lines.length - 1 && lineIndex != cutsceneLines + lineScroll - 1) {
                            lineIndex++;
                            charOffset = 0;
                        } else {
                            charOffset = lines[lineIndex].length();
                            atEnd = true;
                        }
                    }
                }
                // 镜头依次移动到各路径点: {x, y, 步长}，步长为 -1 时直接跳转
                if (waypoints.size() != 0) {
                    int[] point = (int[]) waypoints.elementAt(0);
                    if (point[2] == -1) {
                        if (waypoints.size() == 0) {
                            finishedAll = true;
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
                            moveViewLeft(point[2]);
                        } else if (camX - point[0] < 0) {
                            moveViewRight(point[2]);
                        }
                        if (camY - point[1] > 0) {
                            moveViewUp(point[2]);
                        } else if (camY - point[1] < 0) {
                            moveViewDown(point[2]);
                        }
                        if (camY == point[1] && camX == point[0]) {
                            scrollTo(point[0], point[1]);
                            // The last point is kept and only marks the path as done.
                            if (waypoints.size() == 1) {
                                finishedAll = true;
                            } else {
                                scrollTo(point[0], point[1]);
                                waypoints.removeElementAt(0);
                            }
                        }
                    }
                }
                if (finishedAll && atEnd) {
                    endDelay++;
                    if (endDelay > 25) {
                        endDelay = 0;
                        waypoints = null;
                        lines = null;
                        endPhase();
                    }
                }
                break;
            case 30:
                updateState();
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
                            endPhase();
                            break;
                        }
                        choiceTexts = (String[]) choices.elementAt(0);
                    }
                }
                break;
            case 31:
                // flashLevel goes 0, 10, 20, 30, so the phase ends on the fourth tick.
                if (flashLevel < 30) {
                    flashLevel += 10;
                    break;
                }
                endPhase();
                break;
            case 32:
                // elapsed is not changed here. The phase ends once it exceeds twice
                // gradientLength.
                if (elapsed > gradientLength << 1) {
                    endPhase();
                }
                break;
            case 33:
                // The phase ends only on an exact match of actionCount and actionLimit.
                if (actionCount == actionLimit) {
                    endPhase();
                }
                break;
            case 34:
                if (animTick % 2 == 0) {
                    // Runs every other tick. Direction 0 fades up to 20 and any other value fades
                    // down to 0. endTransition runs before endPhase.
                    if (fadeDirection == 0) {
                        fadeLevel++;
                        if (fadeLevel >= 20) {
                            endTransition();
                            endPhase();
                        }
                        break;
                    }
                    fadeLevel--;
                    if (fadeLevel <= 0) {
                        endTransition();
                        endPhase();
                    }
                }
                break;
            default:
                break;
        }

        // The next script command is fetched only when none is pending. endSequence is called as
        // soon as the last command is taken, so that command still runs.
        if (activeSequence != null && activeDialog == null) {
            activeDialog = (ItemData2) activeSequence.elementAt(sequenceIndex);
            sequenceIndex++;
            if (activeSequence.size() == sequenceIndex) {
                endSequence();
            }
        }

        // Commands are processed only on the map and in the submenu phases 16, 17, 10, 12 and 7.
        // In every other phase the pending command waits until its phase ends.
        if (phase != 1 && phase != 16 && phase != 17 && phase != 10 && phase != 12 && phase != 7) {
            if ((phase == 16 || phase == 17 || phase == 10 || phase == 12 || phase == 7) && activeDialog != null
                    && (activeDialog.type == 29 || activeDialog.type == 52 || activeDialog.type == 53
                            || activeDialog.type == 21)) {
                processCommand();
            }
            return;
        }
        processCommand();
    }
}
