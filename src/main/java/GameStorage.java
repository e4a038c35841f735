/*
 * Persists game state in MIDP record stores: a shared settings store holds the sound, music,
 * vibration, full-screen and hint flags, the difficulty and the per-slot play-time labels, and a
 * separate store per slot index holds the run itself, each kept in record 1. saveGame and loadSlot
 * walk the same fixed field order through one shared byte buffer and cursor, so a field added to
 * or moved in one must be mirrored at the same place in the other. Values are encoded by
 * writeBoolean and writeInt and decoded by readBoolean and readInt. Index 99 takes a shorter path
 * that skips the position, map, quest lists and slot bars, skips the settings record and shows no
 * banner. loadSettings reads the settings record written by the first half of saveGame.
 */
import javax.microedition.rms.RecordStore;

/**
 * Every public method resets and reuses the same buffer and offset fields, so calls on one
 * instance must not overlap.
 */
public final class GameStorage {
    
    private GameCore game;
    private MainCanvas canvas;
    /**
     * Holds the record being encoded or decoded: saveGame allocates a fresh 10000-byte array for
     * each record, and the load methods replace it with the bytes returned by getRecord(1).
     */
    private byte buffer[] = null;
    /**
     * Cursor into buffer. Each boolean advances it by one byte and each int by five, so after
     * encoding it is also the record length passed to addRecord or setRecord, and on failure it is
     * the position printed in the error line.
     */
    private int offset = 0;
    
    public GameStorage(GameCore game, MainCanvas canvas) {
        super();
        this.game = game;
        this.canvas = canvas;
        offset = 0;
    }
    
    /**
     * Restores the settings and slot time labels from record 1 of the settings store. With no
     * record the current Config values and labels are kept, and a slot whose presence flag is
     * false keeps the label the canvas already shows.
     */
    public final void loadSettings() {
        RecordStore _rms = null;
        try
        {
            _rms = RecordStore.openRecordStore(MainCanvas.gameName + "GameStore",true);
            // An empty store means nothing has been saved yet. Returning here avoids calling
            // getRecord(1) on a record id that does not exist.
            if (_rms.getNumRecords() == 0)
            {
                _rms.closeRecordStore();
                return;
            }
            offset = 0;
            buffer = _rms.getRecord(1);
            Config.soundOn = readBoolean();
            Config.musicOn = readBoolean();
            Config.vibrateOn = readBoolean();
            Config.fullScreen = readBoolean();
            Config.hintsOn = readBoolean();
            Config.difficulty = readInt();
            // One presence flag, plus minutes when set, is read per slot, using the current
            // timeLabels length, so that length must match the one in use when the record was
            // written.
            for (int i = 0; i < canvas.timeLabels.length; i++)
            {
                if (readBoolean())
                {
                    // The stored value is total minutes; setTimeLabel turns it back into the label
                    // shown for slot i.
                    int minutes = readInt();
                    canvas.setTimeLabel(i, minutes);
                }
            }
            _rms.closeRecordStore();
        }
        catch (Exception e)
        {
            closeStore(_rms);
            System.out.println("load game error");
        }
    }
    
    /**
     * Writes the settings record first, except for index 99, and then the slot record for index.
     * Each slot has its own store, named from MainCanvas.gameName plus the index. Every failure is
     * caught here and reported, not thrown.
     */
    public final void saveGame(int index) {
        if (index != 99)
        {
            RecordStore _rms = null;
            try
            {
                buffer = null;
                // Fixed 10000-byte buffer. An encoding that grows past it throws
                // ArrayIndexOutOfBoundsException and ends in the catch block.
                buffer = new byte[10000];
                offset = 0;
                writeBoolean(Config.soundOn);
                writeBoolean(Config.musicOn);
                writeBoolean(Config.vibrateOn);
                writeBoolean(Config.fullScreen);
                writeBoolean(Config.hintsOn);
                writeInt(Config.difficulty);
                _rms = RecordStore.openRecordStore(MainCanvas.gameName + "GameStore",true);
                // Adds the whole minutes since playClockStart plus one, so even a save seconds
                // after the last one counts a minute. For example, 150000 ms elapsed gives 150 /
                // 60 = 2, plus 1 = 3 minutes. Resetting the clock on the next line makes the
                // following save count from now.
                game.playMinutes += (System.currentTimeMillis() - game.playClockStart) / 1000L / 60L + 1L;
                game.playClockStart = System.currentTimeMillis();
                // The label is updated before the labels are serialized below, so the new play
                // time is part of this settings record.
                canvas.setTimeLabel(index, game.playMinutes);
                for (int i = 0; i < canvas.timeLabels.length; i++)
                {
                    // A label equal to this fixed placeholder text marks a slot with no time and
                    // is stored as a single false byte.
                    if (canvas.timeLabels[i].equals("R\u00f4\u0303ng"))
                    {
                        writeBoolean(false);
                    }
                    else
                    {
                        writeBoolean(true);
                        // Any other label is read as hours before the colon and minutes after it,
                        // and stored as total minutes: "2:05" gives 2*60+5 = 125. A label without
                        // a colon makes indexOf return -1, so substring throws and the save ends
                        // in the catch block.
                        int colon = canvas.timeLabels[i].indexOf(":", 0);
                        writeInt(Integer.parseInt(canvas.timeLabels[i].substring(0, colon)) * 60 + Integer.parseInt(canvas.timeLabels[i].substring(colon + 1, canvas.timeLabels[i].length())));
                    }
                }
                // The data lives in record 1: the first save into an empty store adds it, and
                // later saves overwrite it in place.
                if (_rms.getNumRecords() == 0)
                {
                    _rms.addRecord(buffer, 0, offset);
                }
                else
                {
                    _rms.setRecord(1, buffer, 0, offset);
                }
                _rms.closeRecordStore();
            }
            catch (Exception e)
            {
                closeStore(_rms);
                System.out.println("save game error");
            }
        }
        // The slot record is written for every index, including 99, after the optional settings
        // record above.
        RecordStore _rms = null;
        try
        {
            int count;
            int[] entry;
            buffer = null;
            buffer = new byte[10000];
            offset = 0;
            // Because the index is part of the store name, each slot, and index 99, uses a
            // separate store. Passing true creates the store on the first save.
            _rms = RecordStore.openRecordStore(MainCanvas.gameName + "Game" + index,true);
            // playthroughCount is the first field of every slot record, whatever the index.
            writeInt(MainCanvas.playthroughCount);
            if (index != 99)
            {
                writeInt(game.hero.offsetX);
                writeInt(game.hero.offsetY);
                // Only state modulo 4 is written, and loadSlot puts that stored value straight
                // back into state.
                writeInt(game.hero.state % 4);
                writeInt(GameCore.currentMapId);
            }
            writeBoolean(game.hasMap);
            writeBoolean(game.isEnabled);
            writeBoolean(game.noSave);
            writeInt(GameCore.gold);
            // save the per-achievement flags
            for (int i = 0; i < game.hero.achievementsDone.length; i++)
                writeBoolean(game.hero.achievementsDone[i]);
            writeInt(GameCore.pickupCount);
            writeInt(GameCore.completedSideTasks);
            writeInt(GameCore.cappedSpellCount);
            writeInt(game.hero.rage);
            writeBoolean(game.timerActive);
            writeInt(game.timeLeft);
            // save hero attributes and related values
            writeInt(game.hero.level);
            writeInt(game.hero.strength);
            writeInt(game.hero.physique);
            writeInt(game.hero.intellect);
            writeInt(game.hero.technique);
            writeInt(game.hero.baseLuck);
            writeInt(game.hero.luck);
            writeInt(game.hero.dodgeRate);
            writeInt(game.hero.critRate);
            writeInt(game.hero.maxLevelPoints);
            writeInt(game.hero.levelPoints);
            writeInt(game.hero.skillCount);
            writeInt(game.hero.comboCount);
            // save the SkillStore passive-bonus totals
            writeInt(SkillStore.hpBonus);
            writeInt(SkillStore.mpBonus);
            writeInt(SkillStore.attackBonus);
            writeInt(SkillStore.defenseBonus);
            writeInt(SkillStore.intellectBonus);
            writeInt(SkillStore.staminaBonus);
            writeInt(SkillStore.dodgeBonus);
            writeInt(SkillStore.luckBonus);
            writeInt(SkillStore.critBonus);
            if (index != 99)
            {
                // Contributions are written without a count, using the current array length, so
                // loadSlot must see the same length.
                for (int i = 0; i < game.contributions.length; i++)
                {
                    writeInt(game.contributions[i]);
                }
                // save NPC marker pairs
                count = game.taskMarkers.size();
                writeInt(count);
                for (int i = 0; i < count; i++)
                {
                    entry = (int[]) game.taskMarkers.elementAt(i);
                    writeInt(entry[0]);
                    writeInt(entry[1]);
                }
                // save quest kill counters {id, count}
                writeInt(game.killCounts.length);
                for (int i = 0; i < game.killCounts.length; i++)
                {
                    writeInt(game.killCounts[i][0]);
                    writeInt(game.killCounts[i][1]);
                }
                // Each task contributes its stage and its finished flag. The number of tasks is
                // implied by ItemConfig.tasks.length on both sides.
                for (int i = 0; i < ItemConfig.tasks.length; i++)
                {
                    writeInt(ItemConfig.tasks[i].stage);
                    writeBoolean(ItemConfig.tasks[i].finished);
                }
                // save finished events {map, type, id}
                count = game.removedObjects.size();
                writeInt(count);
                for (int i = 0; i < count; i++)
                {
                    entry = (int[]) game.removedObjects.elementAt(i);
                    writeInt(entry[0]);
                    writeInt(entry[1]);
                    writeInt(entry[2]);
                }
                // save opened boxes {map, box}
                count = game.openedBoxes.size();
                writeInt(count);
                for (int i = 0; i < count; i++)
                {
                    entry = (int[]) game.openedBoxes.elementAt(i);
                    writeInt(entry[0]);
                    writeInt(entry[1]);
                }
                // save quest drop rules {monster type, item, amount, chance}
                count = game.drops.size();
                writeInt(count);
                for (int i = 0; i < count; i++)
                {
                    entry = (int[]) game.drops.elementAt(i);
                    writeInt(entry[0]);
                    writeInt(entry[1]);
                    writeInt(entry[2]);
                    writeInt(entry[3]);
                }
                // save used event sequences {map, event}
                count = game.doneEvents.size();
                writeInt(count);
                for (int i = 0; i < count; i++)
                {
                    entry = (int[]) game.doneEvents.elementAt(i);
                    writeInt(entry[0]);
                    writeInt(entry[1]);
                }
            }
            // From here on, fields are written for every index, including 99.
            writeInt(game.hero.extraLevelPoints);
            writeInt(game.hero.extraSkillPoints);
            // save the weather particles and the arrow effect
            writeBoolean(GraphicsUtil.particlesActive);
            writeInt(GraphicsUtil.particleCount);
            writeInt(game.arrowKind);
            // save moved blocks {map, actor, x, y}
            count = game.movedBlocks.size();
            writeInt(count);
            for (int i = 0; i < count; i++)
            {
                entry = (int[]) game.movedBlocks.elementAt(i);
                writeInt(entry[0]);
                writeInt(entry[1]);
                writeInt(entry[2]);
                writeInt(entry[3]);
            }
            // save pressed switches {map, actor, variant}
            count = game.pressedSwitches.size();
            writeInt(count);
            for (int i = 0; i < count; i++)
            {
                entry = (int[]) game.pressedSwitches.elementAt(i);
                writeInt(entry[0]);
                writeInt(entry[1]);
                writeInt(entry[2]);
            }
            // save the level-override records
            count = GameCore.levelOverrides.size();
            writeInt(count);
            for (int i = 0; i < count; i++)
            {
                entry = (int[]) GameCore.levelOverrides.elementAt(i);
                writeInt(entry[0]);
                writeInt(entry[1]);
                writeInt(entry[2]);
            }
            // save hero inventory items
            count = game.hero.inventory.size();
            writeInt(count);
            for (int i = 0; i < count; i++)
            {
                // Each item is written as kind, index and state, then one int per flags element,
                // then link only when kind is 0, so the byte length of an item varies. loadSlot
                // rebuilds the item from kind and index and relies on the new item's flags array
                // having the same length as the one written here.
                SpawnState item = (SpawnState) game.hero.inventory.elementAt(i);
                writeInt(item.kind);
                writeInt(item.index);
                writeInt(item.state);
                if (item.flags != null)
                {
                    for (int j = 0; j < item.flags.length; j++)
                    {
                        writeInt(item.flags[j]);
                    }
                }
                if (item.kind == 0)
                {
                    writeInt(item.link);
                }
            }
            writeInt(game.hero.gemsInlaid);
            for (int i = 0; i < game.hero.equipped.length; i++)
            {
                SpawnState item;
                // An empty equipment slot is a single false byte. A filled one is a true byte
                // followed by the same item layout as the inventory.
                if ((item = game.hero.equipped[i]) == null)
                {
                    writeBoolean(false);
                }
                else
                {
                    writeBoolean(true);
                    writeInt(item.kind);
                    writeInt(item.index);
                    writeInt(item.state);
                    if (item.flags != null)
                    {
                        for (int j = 0; j < item.flags.length; j++)
                        {
                            writeInt(item.flags[j]);
                        }
                    }
                    if (item.kind == 0)
                    {
                        writeInt(item.link);
                    }
                }
            }
            writeInt(game.hero.hp);
            writeInt(game.hero.mp);
            writeInt(game.hero.experience);
            writeInt(game.hero.skillPoints);
            if (index != 99)
            {
                // skillSlots, quickSlots and sideTasks are written with no counts, so their
                // lengths must be unchanged when loading. Each quickSlots entry contributes two
                // ints.
                for (int i = 0; i < game.hero.skillSlots.length; i++)
                {
                    writeInt(game.hero.skillSlots[i]);
                }
                for (int i = 0; i < game.hero.quickSlots.length; i++)
                {
                    writeInt(game.hero.quickSlots[i][0]);
                    writeInt(game.hero.quickSlots[i][1]);
                }
                for (int i = 0; i < game.hero.sideTasks.length; i++)
                {
                    writeInt(game.hero.sideTasks[i]);
                }
                writeInt(game.hero.mainTask);
            }
            for (int i = 0; i < game.hero.skillBook.length; i++)
            {
                Npc npc;
                // Each skillBook entry is written as a presence flag plus animationSet, animationId and
                // skillLevel. animationSet is read back through a byte cast.
                if ((npc = game.hero.skillBook[i]) == null)
                {
                    writeBoolean(false);
                }
                else
                {
                    writeBoolean(true);
                    writeInt(npc.animationSet);
                    writeInt(npc.animationId);
                    writeInt(npc.skillLevel);
                }
            }
            // skillBar uses the same presence-flag layout as skillBook.
            for (int i = 0; i < game.hero.skillBar.length; i++)
            {
                Npc npc;
                if ((npc = game.hero.skillBar[i]) == null)
                {
                    writeBoolean(false);
                }
                else
                {
                    writeBoolean(true);
                    writeInt(npc.animationSet);
                    writeInt(npc.animationId);
                    writeInt(npc.skillLevel);
                }
            }
            // Same record-1 scheme as the settings store: add when empty, overwrite otherwise.
            if (_rms.getNumRecords() == 0)
            {
                _rms.addRecord(buffer, 0, offset);
            }
            else
            {
                _rms.setRecord(1, buffer, 0, offset);
            }
            _rms.closeRecordStore();
            // The confirmation message is shown only once the record is written; a failed save
            // says so instead.
            if (index != 99)
            {
                GameCore.showBanner("Luu thanh cong");
            }
        }
        catch (Exception e)
        {
            closeStore(_rms);
            // For index 99 a failure shows no banner; only the console line reports it, with the
            // offset at which encoding stopped.
            if (index != 99)
            {
                GameCore.showBanner("Luu that bai");
            }
            System.out.println("save game error :" + offset);
        }
    }
    
    /**
     * Returns true only when the slot record was read to its end without an exception. It returns
     * false for a placeholder label, an empty store or any failure. Values decoded before a
     * failure stay applied to game, hero and the static fields, since nothing is rolled back.
     */
    public final boolean loadSlot(int index) {
        if (index != 99)
        {
            // A slot showing the placeholder label is reported as empty without opening its store.
            if (canvas.timeLabels[index].endsWith("R\u00f4\u0303ng"))
            {
                return false;
            }
            int start = 0;
            int hours = 0;
            int minutes = 0;
            // The label is parsed as hours:minutes into playMinutes, so "1:30" gives 90. This
            // happens before the store is opened, so a later false return still leaves playMinutes
            // and playClockStart changed.
            int colon = canvas.timeLabels[index].indexOf(":", start);
            hours = Integer.parseInt(canvas.timeLabels[index].substring(start, colon));
            minutes = Integer.parseInt(canvas.timeLabels[index].substring(colon + 1, canvas.timeLabels[index].length()));
            game.playMinutes = hours * 60 + minutes;
            game.playClockStart = System.currentTimeMillis();
        }
        RecordStore _rms = null;
        try
        {
            int count;
            int[] entry;
            // Passing true means a slot that was never written gets an empty store created, which
            // the next check turns into false.
            _rms = RecordStore.openRecordStore(MainCanvas.gameName + "Game" + index,true);
            // A store with no records returns false.
            if (_rms.getNumRecords() == 0)
            {
                _rms.closeRecordStore();
                return false;
            }
            buffer = _rms.getRecord(1);
            offset = 0;
            // Fields are read in exactly the order saveGame wrote them; any mismatch shifts every
            // later value.
            MainCanvas.playthroughCount = readInt();
            if (index != 99)
            {
                game.hero.offsetX = readInt();
                game.hero.offsetY = readInt();
                // Receives the value saveGame stored as state modulo 4.
                game.hero.state = readInt();
                GameCore.currentMapId = readInt();
            }
            game.hasMap = readBoolean();
            game.isEnabled = readBoolean();
            game.noSave = readBoolean();
            GameCore.gold = readInt();
            for (int i = 0; i < game.hero.achievementsDone.length; i++)
                game.hero.achievementsDone[i] = readBoolean();
            GameCore.pickupCount = readInt();
            GameCore.completedSideTasks = readInt();
            GameCore.cappedSpellCount = readInt();
            game.hero.rage = readInt();
            game.timerActive = readBoolean();
            game.timeLeft = readInt();
            game.hero.level = readInt();
            game.hero.strength = readInt();
            game.hero.physique = readInt();
            game.hero.intellect = readInt();
            game.hero.technique = readInt();
            game.hero.baseLuck = readInt();
            game.hero.luck = readInt();
            game.hero.dodgeRate = readInt();
            game.hero.critRate = readInt();
            game.hero.maxLevelPoints = readInt();
            game.hero.levelPoints = readInt();
            game.hero.skillCount = readInt();
            game.hero.comboCount = readInt();
            SkillStore.hpBonus = readInt();
            SkillStore.mpBonus = readInt();
            SkillStore.attackBonus = readInt();
            SkillStore.defenseBonus = readInt();
            SkillStore.intellectBonus = readInt();
            SkillStore.staminaBonus = readInt();
            SkillStore.dodgeBonus = readInt();
            SkillStore.luckBonus = readInt();
            SkillStore.critBonus = readInt();
            if (index != 99)
            {
                // Read with the current array length, matching the count-free layout used by
                // saveGame.
                for (int i = 0; i < game.contributions.length; i++)
                {
                    game.contributions[i] = readInt();
                }
                // load NPC marker pairs
                count = readInt();
                for (int i = 0; i < count; i++)
                {
                    // Array initializer elements are evaluated left to right, so the first readInt
                    // fills [0] as saved. Entries are appended without clearing taskMarkers, so
                    // it, like the other Vectors filled below, must be empty before loading for
                    // the result to match the save.
                    entry = new int[]{readInt(), readInt()};
                    game.taskMarkers.addElement(entry);
                }
                // load quest kill counters
                count = readInt();
                // The array is replaced at the stored size, so a stored count of 0 leaves an empty
                // killCounts.
                game.killCounts = new int[count][2];
                for (int i = 0; i < count; i++)
                {
                    game.killCounts[i][0] = readInt();
                    game.killCounts[i][1] = readInt();
                }
                for (int i = 0; i < ItemConfig.tasks.length; i++)
                {
                    ItemConfig.tasks[i].stage = readInt();
                    ItemConfig.tasks[i].finished = readBoolean();
                }
                // load finished events
                count = readInt();
                for (int i = 0; i < count; i++)
                {
                    entry = new int[3];
                    entry[0] = readInt();
                    entry[1] = readInt();
                    entry[2] = readInt();
                    game.removedObjects.addElement(entry);
                }
                // load opened boxes
                count = readInt();
                for (int i = 0; i < count; i++)
                {
                    entry = new int[2];
                    entry[0] = readInt();
                    entry[1] = readInt();
                    game.openedBoxes.addElement(entry);
                }
                // load quest drop rules
                count = readInt();
                for (int i = 0; i < count; i++)
                {
                    entry = new int[4];
                    entry[0] = readInt();
                    entry[1] = readInt();
                    entry[2] = readInt();
                    entry[3] = readInt();
                    game.drops.addElement(entry);
                }
                // load used event sequences (stored as two values each)
                count = readInt();
                for (int i = 0; i < count; i++)
                {
                    // Only two ints per entry are read, matching saveGame; cells [2] and [3] of
                    // each new array stay 0.
                    entry = new int[4];
                    entry[0] = readInt();
                    entry[1] = readInt();
                    game.doneEvents.addElement(entry);
                }
            }
            game.hero.extraLevelPoints = readInt();
            game.hero.extraSkillPoints = readInt();
            GraphicsUtil.particlesActive = readBoolean();
            GraphicsUtil.particleCount = readInt();
            game.arrowKind = readInt();
            count = readInt();
            for (int i = 0; i < count; i++)
            {
                entry = new int[4];
                entry[0] = readInt();
                entry[1] = readInt();
                entry[2] = readInt();
                entry[3] = readInt();
                game.movedBlocks.addElement(entry);
            }
            // load pressed switches
            count = readInt();
            for (int i = 0; i < count; i++)
            {
                entry = new int[3];
                entry[0] = readInt();
                entry[1] = readInt();
                entry[2] = readInt();
                game.pressedSwitches.addElement(entry);
            }
            // load the level-override records
            count = readInt();
            for (int i = 0; i < count; i++)
            {
                entry = new int[3];
                entry[0] = readInt();
                entry[1] = readInt();
                entry[2] = readInt();
                GameCore.levelOverrides.addElement(entry);
            }
            // load hero inventory items
            count = readInt();
            for (int i = 0; i < count; i++)
            {
                SpawnState item = null;
                // newRef receives kind and then index because Java evaluates arguments left to
                // right, which matches the write order. The flags array of the returned item
                // decides how many flag ints follow.
                item = ItemManager.newRef(readInt(), readInt());
                item.state = readInt();
                if (item.flags != null)
                {
                    for (int j = 0; j < item.flags.length; j++)
                    {
                        item.flags[j] = readInt();
                    }
                }
                if (item.kind == 0)
                {
                    item.link = readInt();
                }
                game.hero.inventory.addElement(item);
            }
            game.hero.gemsInlaid = readInt();
            for (int i = 0; i < game.hero.equipped.length; i++)
            {
                // A false presence flag leaves that equipped slot as it was, instead of clearing
                // it to null.
                if (readBoolean())
                {
                    SpawnState item = null;
                    item = ItemManager.newRef(readInt(), readInt());
                    item.state = readInt();
                    if (item.flags != null)
                    {
                        for (int j = 0; j < item.flags.length; j++)
                        {
                            item.flags[j] = readInt();
                        }
                    }
                    if (item.kind == 0)
                    {
                        item.link = readInt();
                    }
                    game.hero.equipped[i] = item;
                }
            }
            game.hero.hp = readInt();
            game.hero.mp = readInt();
            game.hero.experience = readInt();
            game.hero.skillPoints = readInt();
            if (index != 99)
            {
                for (int i = 0; i < game.hero.skillSlots.length; i++)
                {
                    game.hero.skillSlots[i] = readInt();
                }
                for (int i = 0; i < game.hero.quickSlots.length; i++)
                {
                    game.hero.quickSlots[i][0] = readInt();
                    game.hero.quickSlots[i][1] = readInt();
                }
                for (int i = 0; i < game.hero.sideTasks.length; i++)
                {
                    game.hero.sideTasks[i] = readInt();
                }
                game.hero.mainTask = readInt();
            }
            // Slots with a false flag keep their current entry. Filled slots are rebuilt from
            // three ints in the order animationSet, animationId, skillLevel.
            for (int i = 0; i < game.hero.skillBook.length; i++)
            {
                if (readBoolean())
                {
                    // animationSet was written as a full int but is narrowed to a byte here. Each
                    // rebuilt entry is also registered with SkillStore.
                    game.hero.skillBook[i] = new Npc(game, (byte) readInt(), readInt(), 1);
                    game.hero.skillBook[i].skillLevel = readInt();
                    SkillStore.register(game.hero.skillBook[i]);
                }
            }
            for (int i = 0; i < game.hero.skillBar.length; i++)
            {
                if (readBoolean())
                {
                    // Built with skill level 1 and then overwritten with the stored level, as in
                    // skillBook.
                    game.hero.skillBar[i] = new Npc(game, (byte) readInt(), readInt(), 1);
                    game.hero.skillBar[i].skillLevel = readInt();
                    SkillStore.register(game.hero.skillBar[i]);
                }
            }
            _rms.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any decoding or store error ends the load with false. The console line shows the
            // offset reached, which helps locate where the layouts of saveGame and loadSlot
            // diverge.
            closeStore(_rms);
            System.out.println("load game error :" + offset);
            return false;
        }
        return true;
    }
    
    // Closes a store that a failed read or write left open; a store never opened is skipped.
    private static void closeStore(RecordStore rms) {
        // Exceptions from closing are swallowed, so the caller's own failure handling still runs.
        try
        {
            if (rms != null)
            {
                rms.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    // reads a sign byte followed by four little-endian magnitude bytes
    private int readInt() {
        int sign = 1;
        // Only a sign byte of exactly 1 means positive, because readBoolean treats every other
        // byte as false.
        if (!readBoolean())
        {
            sign = -1;
        }
        int value = 0;
        // The top byte is masked with 0xf, so only 28 magnitude bits come back, and magnitudes up
        // to 268435455 round-trip. For example, the bytes 0x2C, 0x01, 0, 0 give 0x012C = 300, and
        // a false sign byte makes the result -300.
        value = buffer[3 + offset] & 0xf;
        value <<= 8;
        value |= (buffer[2 + offset]) & 0xff;
        value <<= 8;
        value |= (buffer[1 + offset]) & 0xff;
        value <<= 8;
        value |= (buffer[offset]) & 0xff;
        offset += 4;
        value *= sign;
        return value;
    }
    
    /**
     * Writes a sign byte (true for zero and positives, false for negatives) and then the magnitude
     * in four little-endian bytes, five bytes in all. For example, -300 becomes -1, 0x2C, 0x01, 0,
     * 0.
     */
    private void writeInt(int value)
    {
        if (value < 0)
        {
            value = -value;
            writeBoolean(false);
        }
        else
        {
            writeBoolean(true);
        }
        for (int pos = offset; pos < offset + 4; pos++)
        {
            // Shifts by 0, 8, 16 and 24 bits for the four positions, and the byte cast keeps only
            // the low 8 bits of each.
            buffer[pos] = (byte) (value >> 8 * (pos - offset));
        }
        offset += 4;
    }
    
    /**
     * true is stored as 1 and false as -1. readBoolean accepts only 1 as true, so these two values
     * round-trip.
     */
    private void writeBoolean(boolean bool)
    {
        if (bool)
        {
            buffer[offset] = 1;
        }
        else
        {
            buffer[offset] = -1;
        }
        offset++;
    }
    
    /**
     * Advances offset by one whatever the byte holds. Reading past the end of buffer throws
     * ArrayIndexOutOfBoundsException, which the load methods catch.
     */
    private boolean readBoolean() {
        boolean bool = false;
        if (buffer[offset] == 1)
        {
            bool = true;
        }
        offset++;
        return bool;
    }
}
