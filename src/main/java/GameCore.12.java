import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {
    long timestamp = 0L;
    static GameCore instance = null;
    static MainCanvas display = null;
    static byte screenState = 1;
    /**
     * Saved screens for pushState and popState; 0 marks a free slot.
     */
    private static int[] stateStack = new int[5];
    static SoundPlayer sound = null;
    static boolean soundEnabled = false;
    boolean stateFlag = false;
    boolean modeFlag = false;
    boolean viewFlag = false;
    MapRenderer renderer = new MapRenderer(this);
    private int camX = -1;
    private int camY = -1;
    static int currentLevel = 1;
    String pendingMessage = null;
    Hero hero;
    Vector actors = new Vector();
    Vector buttonList = new Vector(3, 3);
    Vector enemies = new Vector();
    Vector enemies2 = new Vector(3);
    Vector tempList = new Vector(5);
    Vector decorations = new Vector(5);
    private Vector effects = new Vector(5);
    Vector bullets = new Vector();
    Vector buffs = new Vector(5);
    Vector drops = new Vector(5);
    private Vector actions = new Vector(5);
    int[][] actionSlots = { { -1, 0 } };
    Vector messages = new Vector();
    Vector historyList = new Vector();
    private Vector activeSequence = null;
    private Vector blockedCells = null;
    Vector cells = new Vector();
    Vector labels2 = new Vector();
    Vector effects2 = new Vector();
    ScriptCommand activeDialog = null;
    /**
     * Read position inside activeSequence. It restarts at 4 because elements 0 to 3 of a sequence
     * are header fields (element 2 holds the id as text), not ScriptCommands.
     */
    private int cursorY = 4;
    private boolean inTransition = false;
    static int gold = 1000000;
    static int completedCount = 0;
    private int cursorIndex = -1;
    private int cursorOffset = 0;
    private int[] labelWidths = null;
    private int focusIndex = -1;
    private Vector waypoints = new Vector();
    private int nextSpawnTime = 0;
    private static Vector pendingEvents = new Vector();
    private static int eventCounter = 0;
    private static int eventLimit;
    private String[] menuTexts = null;
    private int gridColumns = 0;
    private int gridRows = 0;
    private int cellWidth = 0;
    String message;
    private int cellHeight = 0;
    private int frameIndex = 0;
    private int animFrame = 0;
    private int animTimer = 0;
    private String[] lines = null;
    private String descriptionText;
    private int fadeSteps = 2;
    private int cellWidth2;
    private Image cursorImage;
    private int cellHeight2;
    private int tooltipCount;
    private int tooltipOffset;
    private int selectedIndex = 0;
    private int animSpeed = 40;
    private int animTimer2 = 0;
    private int blinkTimer = 0;
    private int[] frameDurations = null;
    private int textOffset = 10;
    private SpriteAnim beijiAnim;
    private SpriteAnim beijiAnim2;
    private int attackRange = 0;
    private int blinkCount = 0;
    private Cutscene cutscene = null;
    private int lineSpacing = 0;
    private int anchorRow = -1;
    private int anchorY = 0;
    private int blinkTimer2 = 0;
    private int fadeIn = 0;
    private int arrowTimer = 0;
    private boolean isStateLocked = false;
    private int jumpOffset = 0;
    private int attackTimer = 0;
    private boolean isAttacking = false;

    public final void reset2() {
        // hero must be set, since its targetId is reset below.
        if (soundEnabled) {
            sound.play((byte) 0, -1);
        }
        GraphicsUtil.clearAll();
        MenuState.lastSelection = -1;
        display.enabled = true;
        MainCanvas.nextScreen = 1;
        pendingEvents.removeAllElements();
        waypoints.removeAllElements();
        menuTexts = null;
        message = null;
        messages.removeAllElements();
        historyList.removeAllElements();
        activeSequence = null;
        blockedCells = null;
        cells.removeAllElements();
        labels2.removeAllElements();
        actors.removeAllElements();
        enemies.removeAllElements();
        enemies2.removeAllElements();
        hero.targetId = -1;
        tempList.removeAllElements();
        decorations.removeAllElements();
        effects.removeAllElements();
        bullets.removeAllElements();
        buffs.removeAllElements();
        drops.removeAllElements();
    }

    private void addActiveQuest(int i) {
        int j;
        // Ids are registered at most once. Slots freed by removeActiveQuest (-1) are reused before
        // the array grows by a row {id, 0}.
        for (j = 0; j < actionSlots.length; j++) {
            if (actionSlots[j][0] == i) break;
        }
        if (j == actionSlots.length) {
            int k;
            for (k = 0; k < actionSlots.length; k++) {
                if (actionSlots[k][0] == -1) {
                    actionSlots[k][0] = i;
                    return;
                }
            }
            if (k == actionSlots.length) {
                int[] tmp = {i, 0};
                actionSlots = GraphicsUtil.appendRow(actionSlots, tmp);
            }
        }
    }

    private void removeActiveQuest(int i) {
        for (int j = 0; j < actionSlots.length; j++) {
            if (actionSlots[j][0] == i) {
                // The row is marked free instead of removed, so the array never shrinks.
                actionSlots[j][0] = -1;
                actionSlots[j][1] = 0;
                break;
            }
        }
    }

    private void recordReward() {
        boolean flag = true;
        int i = 0;
        for (int j = labels2.size(); i < j; i++) {
            int[] tmp = (int[]) labels2.elementAt(i);
            // Entries are unique by their first three fields. The values array itself is stored,
            // not a copy.
            if (tmp[0] == activeDialog.values[0] && (tmp[1] == activeDialog.values[1] && tmp[2] == activeDialog.values[2])) {
                flag = false;
                break;
            }
        }
        if (flag) labels2.addElement(activeDialog.values);
    }

    private void removeQuestProgress() {
        int i = 0;
        for (int j = drops.size(); i < j; i++) {
            int[] tmp = (int[]) drops.elementAt(i);
            if (tmp[0] == activeDialog.slot) {
                // The index and bound step back after each removal so that every entry for this
                // slot is removed.
                drops.removeElementAt(i);
                j--;
                i--;
            }
        }
    }

    private void updateProgress() {
        int j = drops.size();
        for (int i = 0; i < activeDialog.matrix.length; i++) {
            int l;
            for (l = 0; l < j; l++) {
                int[] tmp = (int[]) drops.elementAt(l);
                // Rows match on their first three fields; field 3 is the value copied over. New
                // rows are stored as the script's own arrays, and j grows so later rows can match
                // them.
                if (tmp[0] == activeDialog.matrix[i][0] && (tmp[1] == activeDialog.matrix[i][1] && tmp[2] == activeDialog.matrix[i][2])) {
                    tmp[3] = activeDialog.matrix[i][3];
                    break;
                }
            }
            if (l == j) {
                drops.addElement(activeDialog.matrix[i]);
                j++;
            }
        }
    }

    private void removeReward() {
        int i = 0;
        for (int j = labels2.size(); i < j; i++) {
            int[] tmp = (int[]) labels2.elementAt(i);
            if (tmp[0] == activeDialog.values[0] && (tmp[1] == activeDialog.values[1] && tmp[2] == activeDialog.values[2])) {
                labels2.removeElementAt(i);
                break;
            }
        }
    }

    private void applyActorStates() {
        Actor npc = null;
        // Without a matrix, every actor and the hero get actionState -1 and are redrawn.
        if (activeDialog.matrix == null) {
            for (int i = 0, j = actors.size(); i < j; i++) {
                ((Actor) actors.elementAt(i)).actionState = -1;
                ((Actor) actors.elementAt(i)).redraw = true;
            }
            hero.actionState = -1;
            hero.redraw = true;
            return;
        }
        int j = 0;
        for (int k = actors.size(); j < activeDialog.matrix.length; j++) {
            for (int l = 0; l < k; l++) {
                npc = (Actor) actors.elementAt(l);
                // Id 0 in a row targets the hero; any other id sets the first actor with that id.
                if (activeDialog.matrix[j][0] == 0) {
                    hero.actionState = activeDialog.matrix[j][1];
                    break;
                }
                if (npc.id == activeDialog.matrix[j][0]) {
                    npc.actionState = activeDialog.matrix[j][1];
                    break;
                }
            }
        }
    }

    private void updateItemCounts() {
        for (int j = 0; j < activeDialog.matrix.length; j++) {
            int l = 0;
            int i1 = buttonList.size();
            for (; l < i1; l++) {
                int[] tmp = (int[]) buttonList.elementAt(l);
                if (tmp[0] == activeDialog.matrix[j][0]) {
                    // Rows are {id, count}. A count of -1 removes the item, any other value
                    // overwrites it, and unknown ids are appended.
                    if (activeDialog.matrix[j][1] == -1) {
                        buttonList.removeElementAt(l);
                        // Runs the same row again after a removal, so every entry with that id is
                        // removed. The second pass finds none, and a count of -1 is never
                        // appended.
                        j--;
                    } else {
                        tmp[1] = activeDialog.matrix[j][1];
                    }
                    break;
                }
            }
            if (l == i1 && activeDialog.matrix[j][1] != -1) buttonList.addElement(activeDialog.matrix[j]);
        }
    }

    private void startQuest() {
        QuestTable.quests[activeDialog.slot].index = 1;
        QuestTable.quests[activeDialog.slot].fuHurt = false;
        String str = "Nhi\u00ea\u0323m vu\u0323 chi\u0301nh*";
        // Slots below QuestTable.slotIndex set hero.activeSkill. Higher slots set a flag in
        // hero.cooldowns, offset by slotIndex, so slot slotIndex+2 uses cooldowns[2].
        if (activeDialog.slot < QuestTable.slotIndex)
            hero.activeSkill = activeDialog.slot;
        else {
            hero.cooldowns[activeDialog.slot - QuestTable.slotIndex] = 1;
            str = "Nhiem vu phu$";
        }
        str = (new StringBuffer("Nh\u00e2\u0323n")).append(str).append(QuestTable.quests[activeDialog.slot].intro).append("/\u4efb\u52a1").toString();
        showMessage(str);
        if (QuestTable.quests[activeDialog.slot].requirements != null) {
            for (int i = 0; i < QuestTable.quests[activeDialog.slot].requirements.length; i++)
                addActiveQuest(QuestTable.quests[activeDialog.slot].requirements[i][0]);

        }
    }

    private void finishQuest() {
        // A quest whose index is 0 keeps index and fuHurt unchanged.
        if (QuestTable.quests[activeDialog.slot].index != 0) {
            QuestTable.quests[activeDialog.slot].fuHurt = true;
            QuestTable.quests[activeDialog.slot].index = -1;
        }
        String str = "Nhi\u00ea\u0323m vu\u0323 chi\u0301nh*";
        if (activeDialog.slot < QuestTable.slotIndex) {
            hero.activeSkill = -1;
        } else {
            hero.cooldowns[activeDialog.slot - QuestTable.slotIndex] = 0;
            str = "Nhiem vu phu$";
            // Counted only for slots at or above QuestTable.slotIndex.
            completedCount++;
        }
        str = (new StringBuffer("Hoa\u0300n tha\u0300nh")).append(str).append(QuestTable.quests[activeDialog.slot].intro).append("/\u4efb\u52a1").toString();
        showMessage(str);
        // The requirements are registered again; addActiveQuest ignores ids that are already
        // present.
        if (QuestTable.quests[activeDialog.slot].requirements != null) {
            for (int i = 0; i < QuestTable.quests[activeDialog.slot].requirements.length; i++) addActiveQuest(QuestTable.quests[activeDialog.slot].requirements[i][0]);
        }
    }

    private void setScreenMode(int i) {
        if (inTransition) inTransition = false;
        selectedIndex = i;
        textOffset = 0;
        switch (selectedIndex) {
            case -1:
                if (selectedIndex % 2 == 0) {
                    jumpOffset = 1;
                    fadeIn = 0;
                } else {
                    jumpOffset = -2;
                    fadeIn = 10;
                }
                break;
            case 0: // '\0'
                animSpeed = 0;
                textOffset = 20;
                break;
            case 3: // '\003'
                animSpeed = 16;
                textOffset = 16;
                break;
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                animSpeed = 20;
                textOffset = 20;
                break;
            case 1: // '\001'
                animSpeed = 20;
                textOffset = 20;
                break;
            case 5: // '\005'
                animSpeed = 16;
                textOffset = 16;
                break;
            case 2:
            case 4:
                animSpeed = 0;
                textOffset = 16;
                break;
            default:
                break;
        }
        // Number of columns to cover the width, using animSpeed as the step, or textOffset when
        // animSpeed is 0. A width of 240 at step 20 gives 13.
        animTimer2 = display.screenWidth / (animSpeed == 0 ? textOffset : animSpeed) + 1;
        // Only modes 6 to 9 get a per-column array. Modes 7 and 9 start every column at animSpeed;
        // modes 6 and 8 start at 0.
        if (selectedIndex == 6 || selectedIndex == 7 || selectedIndex == 8 || selectedIndex == 9) frameDurations = new int[animTimer2];
        if (selectedIndex == 7 || selectedIndex == 9) {
            for (int i1 = 0; i1 < frameDurations.length; i1++) frameDurations[i1] = animSpeed;

        }
        // Rows to cover the height, for example 320 / 16 + 1 = 21.
        blinkTimer = display.screenHeight / (animSpeed == 0 ? textOffset : animSpeed) + 1;
        pushState((byte) 9);
    }

    private void addMoney(int i, boolean flag) {
        gold += i;
        String str = (new StringBuffer("Nh\u00e2\u0323n#")).append(i).append("/\u91d1\u94b1").toString();
        // The flag chooses between showMessage and addMessage for the notice.
        if (flag)
            showMessage(str);
        else
            addMessage(str);
    }

    private void giveItems(int i, int j, int k, boolean flag) { // type, id, count
        int l = k;
        // Types 5 and 10 are stacked, so 120 gives stacks of 50, 50 and 20. Other types add one
        // bag item per unit. A count of zero or less adds nothing, but the message is still shown.
        if (i == 5 || i == 10) {
            // stackable items are split into stacks of at most 50
            while (l > 0) {
                Item item1 = ItemFactory.newRef(i, j);
                if (l > 50) {
                    item1.state = 50;
                    l -= 50;
                } else {
                    item1.state = l;
                    l -= item1.state;
                }
                hero.addItemToBag(item1);
            }
        }
        else {
            for (int i1 = 0; i1 < l; i1++) {
                Item item2 = ItemFactory.newRef(i, j);
                hero.addItemToBag(item2);
            }
        }
        String str = (new StringBuffer("Nh\u00e2\u0323n @")).append(ItemFactory.getDef(i, j).intro).toString();
        // The quantity suffix is added only when the count is not 1.
        if (k == 1) {
            str = (new StringBuffer(String.valueOf(str))).append("/").toString();
        } else {
            str = (new StringBuffer(String.valueOf(str))).append("/ x ").toString();
            str = (new StringBuffer(String.valueOf(str))).append(k).toString();
        }
        if (flag) {
            showMessage(str);
        } else {
            addMessage(str);
        }
    }

    private void selectStepText() {
        int j = 0;
        for (int k = actionSlots.length; j < k; j++) {
            if (actionSlots[j][0] != activeDialog.slot) continue;
            // Progress in column 1 at or above duration selects the sequence given by count;
            // otherwise subtitle is used. Quests that are not registered always use subtitle.
            if (actionSlots[j][1] >= activeDialog.duration)
                selectQuestSteps(activeDialog.count);
            else
                selectQuestSteps(activeDialog.subtitle);
            return;
        }

        selectQuestSteps(activeDialog.subtitle);
    }

    private void applyActorDirections() {
        int j = actors.size();
        for (int i = 0; i < activeDialog.matrix.length; i++) {
            // Id 0 is the hero. Any attack in progress is ended first so that the new facing is
            // not overwritten. Every actor with a matching id is turned, not just the first.
            if (activeDialog.matrix[i][0] == 0) {
                finishHeroMove();
                hero.setState(activeDialog.matrix[i][1], 0, -1);
            } else {
                for (int l = 0; l < j; l++) {
                    Actor npc = (Actor) actors.elementAt(l);
                    if (activeDialog.matrix[i][0] == npc.id) {
                        npc.setState(activeDialog.matrix[i][1], 0, -1);
                    }
                }
            }
        }
    }

    private void acceptQuest() {
        // Entries are {level, slot}, and duplicates are ignored. On the current level, the quest's
        // loaded sequence is removed from historyList so that it can no longer be selected.
        int[] tmp = { activeDialog.range, activeDialog.slot };
        int j = 0;
        for (int k = cells.size(); j < k; j++) {
            int[] tmp2 = (int[]) cells.elementAt(j);
            if (tmp2[0] == tmp[0] && tmp2[1] == tmp[1]) return;
        }
        cells.addElement(tmp);
        if (activeDialog.range == currentLevel) {
            int l = 0;
            for (int i1 = historyList.size(); l < i1; l++)
                if (Integer.parseInt((String) ((Vector) historyList.elementAt(l)).elementAt(2)) == activeDialog.slot) {
                    historyList.removeElementAt(l);
                    break;
                }
        }
    }

    private void dropQuest() {
        int i = 0;
        for (int j = cells.size(); i < j; i++) {
            int[] tmp = (int[]) cells.elementAt(i);
            if (tmp[0] == activeDialog.range && tmp[1] == activeDialog.slot) {
                cells.removeElementAt(i);
                break;
            }
        }
    }

    private void loadQuestStep() {
        instance.tempList.removeAllElements();
        hero.targetId = -1;
        instance.decorations.removeAllElements();
        if (waypoints != null) waypoints.removeAllElements();
        lines = GraphicsUtil.wrapText(activeDialog.title, display.screenWidth - 24);
        if (lines == null) popState();
        descriptionText = NpcLoader.npcs[activeDialog.amount].name;
        // An amount of 0 means the hero speaks. The sign of arrowTimer, 30 for an NPC and -30 for
        // the hero, records who is talking.
        cellWidth2 = activeDialog.amount;
        if (cellWidth2 != 0) {
            for (int j = 0, k = actors.size(); j < k; j++) {
                Actor item2;
                if ((item2 = (Actor) actors.elementAt(j)).id == cellWidth2) {
                    item2.actionState = 1;
                    if (activeDialog.visible)
                        item2.setState(item2.directionTowards(hero.posX, hero.posY, true), 0, -1);
                    arrowTimer = 30;
                    break;
                }
            }
        } else {
            hero.actionState = 1;
            arrowTimer = -30;
        }
        cursorImage = null;
        // An empty headImage means no portrait. Otherwise the portrait is loaded from
        // /head/<name>.png.
        if (NpcLoader.npcs[cellWidth2].headImage.equals("")) {
            cursorImage = null;
        } else {
            cursorImage = GraphicsUtil.loadImageIfMissing((cursorImage), GraphicsUtil.appendToBuffer(new StringBuffer("/head/"), new StringBuffer().append(NpcLoader.npcs[cellWidth2].headImage).append(".png").toString()));
        }
        cellHeight2 = 0;
        tooltipCount = 0;
        tooltipOffset = 0;
    }

    private void applyActorSpeeds() {
        labelWidths = new int[activeDialog.matrix.length];
        // Rows are {id, state, loopCount}. labelWidths keeps the row ids in order.
        for (int i = 0, j = actors.size(); i < activeDialog.matrix.length; i++) {
            int[] k = activeDialog.matrix[i];
            labelWidths[i] = k[0];
            if (k[0] != 0) {
                for (int l = 0; l < j; l++) {
                    if (((Actor) actors.elementAt(l)).id == k[0]) {
                        ((Actor) actors.elementAt(l)).loopCount = k[2];
                        ((Actor) actors.elementAt(l)).state = k[1];
                        break;
                    }
                }
            } else {
                hero.loopCount = k[2];
                hero.state = k[1];
            }
        }
    }

    private void applyActorFlags() {
        int i = 0;
        for (int j = actors.size(); i < activeDialog.matrix.length; i++) {
            int[] k;
            // Rows are {id, offsetX2, offsetY2, speedX, speedY}; id 0 is the hero.
            if ((k = activeDialog.matrix[i])[0] != 0) {
                for (int l = 0; l < j; l++) {
                    if (((Actor) actors.elementAt(l)).id == k[0]) {
                        ((Actor) actors.elementAt(l)).reachedTarget = true;
                        ((Actor) actors.elementAt(l)).offsetX2 = k[1];
                        ((Actor) actors.elementAt(l)).offsetY2 = k[2];
                        ((Actor) actors.elementAt(l)).speedX = k[3];
                        ((Actor) actors.elementAt(l)).speedY = k[4];
                        break;
                    }
                }
            } else {
                hero.reachedTarget = true;
                hero.offsetX2 = k[1];
                hero.offsetY2 = k[2];
                hero.speedX = k[3];
                hero.speedY = k[4];
            }
        }
    }

    private void resumeActors() {
        attackRange = 0;
        blinkCount = 0;
        isStateLocked = true;
        int i = 0;
        for (int j = actors.size(); i < activeDialog.matrix.length; i++) {
            int[] k;
            // Each listed actor, or the hero for id 0, is hidden and switched to pathing.
            if ((k = activeDialog.matrix[i])[0] != 0) {
                for (int l = 0; l < j; l++) {
                    if (((Actor) actors.elementAt(l)).id == k[0]) {
                        ((Actor) actors.elementAt(l)).visible = false;
                        ((Actor) actors.elementAt(l)).pathing = true;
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
        for (int j = 0, k = actors.size(); j < activeDialog.matrix.length; j++) {
            int[] l;
            if ((l = activeDialog.matrix[j])[0] != 0) {
                for (int i1 = 0; i1 < k; i1++) {
                    if (((Actor) actors.elementAt(i1)).id == l[0]) {
                        // -99 places the actor on the hero's current coordinate. Hero rows take
                        // their coordinates literally. Rows are {id, x, y, direction}.
                        if (l[1] == -99)
                            ((Actor) actors.elementAt(i1)).posX = hero.posX;
                        else
                            ((Actor) actors.elementAt(i1)).posX = l[1];
                        if (l[2] == -99)
                            ((Actor) actors.elementAt(i1)).posY = hero.posY;
                        else
                            ((Actor) actors.elementAt(i1)).posY = l[2];
                        ((Actor) actors.elementAt(i1)).setState(l[3], 0, -1);
                        break;
                    }
                }
            } else {
                hero.posX = l[1];
                hero.posY = l[2];
                hero.setState(l[3], 0, -1);
            }
        }
    }

    private Actor findActorById(int i) {
        // Id 0 is the hero. Returns null when no actor has the id.
        if (i == 0) return hero;
        for (int k = 0, j = actors.size(); k < j; k++)
            if (((Actor) actors.elementAt(k)).id == i)
                return (Actor) actors.elementAt(k);

        return null;
    }

    public final void selectQuestSteps(int i) {
        clearSteps();
        int j = i;
        GameCore game = this;
        Vector vector = null;
        int k = 0;
        // No break, so when several entries share the id, the last one wins. With no match,
        // activeSequence becomes null and nextCommand yields no command.
        for (int l = game.historyList.size(); k < l; k++)
            if (Integer.parseInt(((Vector) game.historyList.elementAt(k)).elementAt(2).toString()) == j)
                vector = (Vector) game.historyList.elementAt(k);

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
                stateStack[i] = screenState;
                break;
            }
        }
        screenState = state;
    }

    /**
     * Restores the most recently saved screen, the highest non-zero slot, and frees that slot.
     * With nothing saved, screenState stays as it is.
     */
    public static void popState() {
        for (int i = stateStack.length - 1; i >= 0; i--) {
            if (stateStack[i] != 0) {
                screenState = (byte) stateStack[i];
                stateStack[i] = 0;
                return;
            }
        }
    }

    private void loadMap(int level, int x, int y, int direction, boolean showPending, boolean keepEnemies) {
        display.reset();
        // A running cutscene is stopped before the level changes.
        if (screenState == 10) {
            cutscene.stop();
            cutscene = null;
        }
        instance.hero.active = false;
        currentLevel = level;
        actions.removeAllElements();
        messages.removeAllElements();
        historyList.removeAllElements();
        actors.removeAllElements();
        bullets.removeAllElements();
        // When enemies are kept, only persistent ones survive the level change. The follower's
        // target is cleared because it may point at an enemy that was removed. The index is
        // stepped back after each removal so no element is skipped.
        if (!keepEnemies) {
            beijiAnim = null;
            beijiAnim2 = null;
            renderer.reset();
            enemies.removeAllElements();
            releaseResources();
        } else {
            for (int i = 0; i < enemies.size(); i++) {
                Enemy enemy;
                if (!(enemy = (Enemy) enemies.elementAt(i)).persistent) {
                    enemies.removeElementAt(i);
                    i--;
                }
            }
            if (hero.follower != null) {
                hero.follower.target = null;
            }
        }
        // Runs after the old level's lists and resources are released, before new data is loaded.
        System.gc();
        if (screenState == 13) {
            switchScreen(10, false);
        }
        enemies2.removeAllElements();
        waypoints.removeAllElements();
        tempList.removeAllElements();
        hero.targetId = -1;
        decorations.removeAllElements();
        // Snaps the spawn point to the 4-pixel grid that moveHero steps on, so 37 becomes 36.
        // Integer division truncates toward zero, so -5 becomes -4.
        hero.posX = x / 4 << 2;
        hero.posY = y / 4 << 2;
        hero.setState(direction, 0, -1);
        renderer.setView(hero.viewX, hero.viewY);
        if (screenState == 13) {
            switchScreen(10, false);
        }
        loadMapData(level, keepEnemies);
        if (pendingMessage != null && showPending) {
            addMessage(pendingMessage);
        }
        // A loading screen (13) still on top after the map data is loaded is popped to return to
        // the previous screen.
        if (screenState == 13) {
            popState();
        }
    }

    /**
     * Advances to the next ScriptCommand. After the last one is read, the sequence is cleared, so
     * the following call leaves activeDialog null. A sequence with four or fewer elements throws
     * here.
     */
    private void nextCommand() {
        activeDialog = null;
        if (activeSequence == null) {
            return;
        }
        activeDialog = (ScriptCommand) activeSequence.elementAt(cursorY);
        cursorY++;
        if (activeSequence.size() == cursorY) {
            clearSteps();
        }
    }

    private void clearSteps() {
        activeSequence = null;
        cursorY = 4;
    }

    public final void finishHeroMove() {
        // Has no effect unless an attack is in progress. The hero keeps its facing, state % 4.
        if (isAttacking) {
            attackTimer = 0;
            isAttacking = false;
            if (hero != null) hero.setState(((MovingActor) hero).state % 4, 0, -1);
        }
    }

    // moves the hero by scrolling the camera, in steps of 4 pixels
    public final void moveHero(int i) {
        for (int j = 0; j < i / 4; j++) {
            boolean flag = false;
            // Facing is state % 4. Direction 0 lowers posY, 1 raises it, 2 lowers posX, 3 raises
            // it.
            switch (((MovingActor) hero).state % 4) {
                case 0: // '\0'
                    if (tryMove(hero, 0) == 0) {
                        int k = camY;
                        scrollDown(4);
                        if (k - camY > 0)
                            flag = true;
                        hero.posY -= k - camY;
                    }
                    break;

                case 1: // '\001'
                    if (tryMove(hero, 1) == 0) {
                        int l = camY;
                        scrollUp(4);
                        hero.posY += camY - l;
                        if (camY - l > 0)
                            flag = true;
                    }
                    break;

                case 2: // '\002'
                    if (tryMove(hero, 2) == 0) {
                        int i1 = camX;
                        scrollLeft(4);
                        hero.posX -= i1 - camX;
                        if (i1 - camX > 0)
                            flag = true;
                    }
                    break;

                case 3: // '\003'
                    if (tryMove(hero, 3) == 0) {
                        int j1 = camX;
                        scrollRight(4);
                        hero.posX += camX - j1;
                        if (camX - j1 > 0)
                            flag = true;
                    }
                    break;

                default:
                    break;
            }
            if (!flag) return;
        }
    }
}
