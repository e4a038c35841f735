import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {
   long timestamp = 0L;
   static GameCore instance = null;
   static MainCanvas display = null;
   static byte phase = 1;
   private static int[] counters = new int[5];
   static boolean paused = false;
   static boolean firstRun = false;
   static MusicPlayer musicPlayer = null;
   static boolean ready = false;
   boolean dirty = false;
   boolean finished = false;
   boolean active = false;
   TileMap tileMap = new TileMap();
   ImageCache renderer = new ImageCache(this);
   SkillStore attackManager = new SkillStore(this);
   private int fontSize = 4;
   private int selectedIndex = -1;
   static int currentLevel = 1;
   Hero2 hero;
   Vector actors = new Vector<>();
   Vector enemies = new Vector<>();
   Vector tempList = new Vector<>(3);
   Vector effects = new Vector<>(5);
   Vector bullets = new Vector<>(5);
   private Vector enemies2 = new Vector<>(5);
   Vector decorations = new Vector<>();
   Vector buffs = new Vector<>(5);
   Vector buttons = new Vector<>(5);
   private Vector actions = new Vector<>(5);
   Vector drawables = new Vector<>();
   Vector historyList = new Vector<>();
   private Vector activeSequence = null;
   private Vector blockedCells = null;
   Vector cells = new Vector<>();
   Vector labels3 = new Vector<>();
   Vector messages = new Vector<>();
   ItemData2 activeDialog = null;
   private int cursorY = 4;
   private boolean inTransition = false;
   int[] priceArray = null;
   static int gold = 1000000;
   boolean inEvent = false;
   int eventParam = 0;
   private int offsetX = 0;
   private int cursorIndex = -1;
   private int cursorOffset = 0;
   private String[] labelTexts;
   private int[] frames;
   private int focusIndex = -1;
   private String[] labels;
   private int[] hintIds;
   private Vector drops = new Vector<>();
   private int animTimer = 0;
   private static Vector activeSprites = new Vector<>();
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
   private String[] lines = null;
   private int fadeSteps = 2;
   private int cellWidth2;
   private int cellHeight2;
   private int charOffset;
   private int anchorX;
   private int anchorY = 0;
   private Image background;
   private Animation animation;
   private boolean isTransparent;
   private int slotWidth;
   private int mapHeight;
   private String[] hintLines;
   Animation cursor;
   private int blinkCount = 0;
   private InventoryPanel effect = null;
   private PetMenu cutscene = null;
   private CraftScreen battleModel = null;
   private int attackRange = 0;
   public static int frameCounter = 0;
   private static boolean isRunning;
   private int bottomMargin = 130;
   private Vector actionList = new Vector<>(3);
   int hoverIndex = -1;
   boolean shopOpen = false;
   private int anchorRow = -1;
   private int activeRow = -1;
   private int bufferOffsetX = -1;
   private int animFrame = 0;
   private int[] gradientColors;
   private int elapsed;
   private int gradientLength;
   private Image buffer;
   private Graphics bufferContext;
   private int bufferIndex = -1;
   private int bufferSize;
   private Image[] images;
   private String[][] imageTexts;
   private int frameIndex = 0;
   private int frameLimit = 0;
   private int fadeIn = 0;
   private Frame hoverBox = null;
   int animState = -1;
   private boolean alwaysExpanded;
   private Vector choices;
   private String[] choiceTexts;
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

   private void processCommand() {
      if (this.activeDialog != null) {
         switch(this.activeDialog.type) {
         case 0:
            this.message = null;
            this.menuTexts = null;
            this.reloadData();
            this.startTransition(0, false);
            this.enterMap(this.activeDialog.slot, this.activeDialog.count, this.activeDialog.extra, this.activeDialog.amount, true, false);
            break;
         case 1:
            this.startQuest();
            break;
         case 2:
            // state % 4 keeps the hero's facing direction when the map is re-entered at the same
            // position.
            this.enterMap(currentLevel, this.hero.posX, this.hero.posY, ((Walker) this.hero).state % 4, false, true);
            break;
         case 3:
            // Only nonzero entries are overwritten, so an entry whose index is 0 stays 0.
            if (SkillTable.records[this.activeDialog.slot].index != 0) {
               SkillTable.records[this.activeDialog.slot].index = this.activeDialog.range;
            }
            break;
         case 4:
            this.pushState((byte)4);
            this.loadQuestStep();
            break;
         case 5:
            this.isTransparent = this.activeDialog.visible;
            if (this.activeDialog.subtitle != null && !this.activeDialog.subtitle.equals("")) {
               // An ".ani" subtitle only builds an animation and leaves the current background
               // untouched. Any other non-empty subtitle is loaded as an image instead.
               if (this.activeDialog.subtitle.indexOf(".ani") != -1) {
                  this.animation = new Animation(this.activeDialog.subtitle);
                  break;
               }

               this.background = GraphicsUtil.loadImageIfMissing(this.background, this.activeDialog.subtitle);
            } else {
               this.background = null;
               this.animation = null;
            }
            break;
         case 6:
            this.selectQuestSteps(this.activeDialog.slot);
            break;
         case 7:
            this.acceptQuest();
            break;
         case 9:
            this.prepareSelection();
            this.pushState((byte)6);
            break;
         case 10:
            this.cursorIndex = this.activeDialog.slot;
            PathSprite s = this.findActorById(this.activeDialog.slot);
            this.activeDialog.count = s.tileX;
            this.activeDialog.extra = s.tileY;
            // falls through to the same state as command 8
         case 8:
            this.pushState((byte)5);
            break;
         case 11:
            this.pushState((byte)7);
            // The panel is created on first use and reused after that, so a later slot is ignored.
            if (this.effect == null) {
               this.effect = new InventoryPanel(this, this.activeDialog.slot);
            }
            break;
         case 12:
            this.pushState((byte)8);
            this.labelTexts = this.activeDialog.options;
            this.frames = this.activeDialog.values;
            // Starts the new option list at its first entry.
            this.cursorOffset = 0;
            break;
         case 13:
            // The condition picks the next quest step: count when it holds, extra when it does
            // not.
            if (this.hero.hasItem(this.activeDialog.index, this.activeDialog.slot, this.activeDialog.duration)) {
               this.selectQuestSteps(this.activeDialog.count);
            } else {
               this.selectQuestSteps(this.activeDialog.extra);
            }
            break;
         case 14:
            // Uses the count branch when gold is at least slot, otherwise the extra branch.
            if (this.activeDialog.slot <= gold) {
               this.selectQuestSteps(this.activeDialog.count);
            } else {
               this.selectQuestSteps(this.activeDialog.extra);
            }
            break;
         case 15:
            StringBuffer b = new StringBuffer("M\u00e2\u0301t @");
            b.append(ItemManager.unitPrice(this.activeDialog.count, this.activeDialog.extra).kind);
            if (!this.hero.consumeItems(this.activeDialog.count, this.activeDialog.extra, this.activeDialog.duration)) {
               showMessage("Muc nay ko co hay ko du");
            } else {
               // A duration of 1 or -99 leaves the quantity out of the message.
               if (this.activeDialog.duration == 1 || this.activeDialog.duration == -99) {
                  b.append("/");
               } else {
                  b.append("/ x ");
                  b.append(this.activeDialog.duration);
               }

               showMessage(b.toString());
            }
            break;
         case 16:
            int i1 = this.activeDialog.slot;
            gold -= i1;
            b = new StringBuffer("M\u00e2\u0301t#");
            b.append(i1);
            b.append("/\u91d1\u94b1");
            showMessage(b.toString());
            break;
         case 17:
            this.giveItems(this.activeDialog.count, this.activeDialog.extra, this.activeDialog.duration, true);
            break;
         case 18:
            this.addMoney(this.activeDialog.slot, true);
            break;
         case 19:
            this.setScreenMode(this.activeDialog.slot);
            break;
         case 20:
            this.finishQuest();
            break;
         case 21:
            switch(this.activeDialog.slot) {
            case 0:
               showMessage(this.activeDialog.title);
               break;
            case 1:
               this.showText(this.activeDialog.title);
               break;
            case 2:
               // isConfirmed makes only the first such command take effect. It stores the text's
               // pixel width, the screen width, and a step of 2.
               if (!this.isConfirmed) {
                  this.isConfirmed = true;
                  this.message = this.activeDialog.title;
                  this.gridRows = MainCanvas.font.stringWidth(this.message);
                  this.cellHeight = display.screenWidth;
                  this.cellWidth = 2;
               }
               break;
            default:
               showMessage(this.activeDialog.title);
               break;
            }
            break;
         case 22:
            this.applyActorStates();
            break;
         case 23:
            this.recordReward();
            break;
         case 24:
            this.removeReward();
            break;
         case 25:
            this.dropQuest();
            break;
         case 26:
            if (this.hero != null) {
               this.hero.setSkillSlotLevel(this.activeDialog.slot, this.activeDialog.range);
            }
            break;
         case 27:
            this.pushState((byte)11);
            this.initPanelScreen();
            break;
         case 28:
            this.hero.restoreHealth();
            break;
         case 29:
            // Counts down once per call. The early return keeps the shared advance below from
            // running a second time when the count reaches zero. While the count is still
            // positive, the break still reaches that advance.
            --this.activeDialog.slot;
            if (this.activeDialog.slot <= 0) {
               this.advanceDialog();
               return;
            }
            break;
         case 30:
            this.updateProgress();
            break;
         case 31:
            this.removeQuestProgress();
            break;
         case 32:
            // Slot 0 raises the start level and the maximum points, then refills levelPoints to
            // the new maximum. Any other slot raises bonusLevel and expGained by the same range.
            if (this.activeDialog.slot == 0) {
               this.hero.startLevel += this.activeDialog.range;
               this.hero.maxLevelPoints += this.activeDialog.range;
               this.hero.levelPoints = this.hero.maxLevelPoints;
            } else {
               this.hero.bonusLevel += this.activeDialog.range;
               this.hero.expGained += this.activeDialog.range;
            }

            b = new StringBuffer("Ph\u00e2\u0300n th\u01b0\u01a1\u0309ng$");
            if (this.activeDialog.slot == 0) {
               b.append("Thu\u00f4\u0323c ti\u0301nh \u0111i\u00ea\u0309m/  *");
            } else {
               b.append("Linh Lung/  *");
            }

            b.append(this.activeDialog.range);
            b.append("/  \u70b9");
            showMessage(b.toString());
            break;
         case 33:
            this.addActiveQuest(this.activeDialog.slot);
            break;
         case 34:
            this.removeActiveQuest(this.activeDialog.slot);
            break;
         case 35:
            this.inEvent = true;
            this.eventParam = this.activeDialog.slot;
            break;
         case 36:
            this.inEvent = false;
            this.eventParam = 0;
            break;
         case 37:
            SkillTable.records[this.activeDialog.slot].fuHurt = false;
            SkillTable.records[this.activeDialog.slot].index = 0;
            // Slots below SkillTable.slotIndex only clear the active skill. Higher slots clear a
            // cooldown offset by slotIndex: with slotIndex 4, slot 6 clears cooldowns[2].
            if (this.activeDialog.slot < SkillTable.slotIndex) {
               this.hero.activeSkill = -1;
            } else {
               this.hero.cooldowns[this.activeDialog.slot - SkillTable.slotIndex] = 0;
            }
            break;
         case 38:
            this.hero.resetSkillSlots();
            break;
         case 39:
            // Re-enters the current map first, then resets the hero, combat counters and skill
            // store, setting the level to 1 and gold to 2000.
            this.enterMap(currentLevel, this.hero.posX, this.hero.posY, ((Walker) this.hero).state % 4, true, false);
            this.shopOpen = true;
            this.hero.resetCombatCounters();
            SkillStore.reset();
            this.hero.level = 1;
            gold = 2000;
            this.hero.resetHero();
            break;
         case 40:
            GameStorage save = new GameStorage(instance, display);
            save.saveGame(this.activeDialog.slot);
            break;
         case 41:
            this.animState = this.activeDialog.slot;
            break;
         case 42:
            int slot = this.activeDialog.slot;
            GraphicsUtil.stopParticles();
            activeSprites.removeAllElements();
            this.drops.removeAllElements();
            this.menuTexts = null;
            this.message = null;
            this.drawables.removeAllElements();
            this.historyList.removeAllElements();
            this.activeSequence = null;
            this.blockedCells = null;
            this.cells.removeAllElements();
            this.labels3.removeAllElements();
            this.actors.removeAllElements();
            this.enemies.removeAllElements();
            this.tempList.removeAllElements();
            this.hero.targetIndex = -1;
            this.effects.removeAllElements();
            this.bullets.removeAllElements();
            this.enemies2.removeAllElements();
            this.decorations.removeAllElements();
            this.buffs.removeAllElements();
            this.buttons.removeAllElements();
            // Text starts one full screen height down, unlike setDialog, which starts it at 0.
            this.cellHeight2 = display.screenHeight;
            // The first character of the resource text is dropped before wrapping to the screen
            // width minus 10.
            String process2 = display.readResourceText("/over" + slot);
            this.lines = GraphicsUtil.wrapText(process2.substring(1, process2.length()), display.getWidth() - 10);
            // Everything tied to the map is cleared above, before the game switches to phase 18
            // with fresh counters.
            ++MainCanvas.step;
            phase = 18;
            counters = new int[5];
            break;
         case 43:
            this.addActors();
            break;
         case 44:
            this.removeActor();
            break;
         case 45:
            Config.setFlag(this.activeDialog.slot);
            break;
         case 46:
            if (Config.isFlagSet(this.activeDialog.slot)) {
               this.selectQuestSteps(this.activeDialog.count);
            } else {
               this.selectQuestSteps(this.activeDialog.extra);
            }
            break;
         case 47:
            // A slot of -1 also empties actionList before being stored as hoverIndex.
            if (this.activeDialog.slot == -1) {
               this.actionList.removeAllElements();
            }

            this.hoverIndex = this.activeDialog.slot;
            break;
         case 48:
            this.startSpecialEvent();
            break;
         case 49:
            this.pushState((byte)15);
            this.initStateScreen();
            break;
         case 50:
            this.pushState((byte)16);
            break;
         case 51:
            this.battleModel = new CraftScreen(this);
            this.battleModel.open(this.activeDialog.values);
            this.pushState((byte)17);
            break;
         case 52:
            display.clearKeys();
            display.addHeldKeys(this.activeDialog.slot);
            break;
         case 53:
            display.clearKeys();
            break;
         case 54:
            this.hero.gainExp(this.activeDialog.slot);
            break;
         case 55:
            int subcode = this.activeDialog.slot;
            this.jumpOffset = subcode;
            // Subcodes 0 and 1 set fadeIn to 0, and -1 and -2 set it to 10. Any other value keeps
            // the previous fadeIn.
            this.fadeIn = this.jumpOffset == 0 || this.jumpOffset == 1 ? 0 : (this.jumpOffset != -1 && this.jumpOffset != -2 ? this.fadeIn : 10);
            this.pushState((byte)20);
            break;
         case 56:
            if (this.activeDialog.slot <= this.hero.level) {
               this.selectQuestSteps(this.activeDialog.count);
            } else {
               this.selectQuestSteps(this.activeDialog.extra);
            }
            break;
         case 57:
            this.openExtraScreen();
            break;
         case 58:
            // Slot 0 unlocks input, and any other value locks it.
            if (this.activeDialog.slot == 0) {
               display.inputLocked = false;
            } else {
               display.inputLocked = true;
            }
            break;
         case 59:
            // A positive slot starts particles, and zero or below stops them.
            if (this.activeDialog.slot > 0) {
               GraphicsUtil.startParticles(this.activeDialog.slot);
            } else {
               GraphicsUtil.stopParticles();
            }
            break;
         case 60:
            this.setDialog(this.activeDialog.title, this.activeDialog.power, this.activeDialog.matrix);
            this.pushState((byte)29);
            break;
         case 61:
            // Only subcode 0 resets the sprite list, menu flag, kill count and frame ticks. Every
            // other subcode does nothing.
            switch(this.activeDialog.slot) {
            case 0:
               activeSprites.removeAllElements();
               inMenu = false;
               kills = 0;
               frameTicks = display.screenWidth;
               break;
            default:
               break;
            }
            break;
         case 62:
            // range indexes priceArray, and amount is compared against the value stored there.
            if (this.activeDialog.amount <= this.priceArray[this.activeDialog.range]) {
               this.selectQuestSteps(this.activeDialog.count);
            } else {
               this.selectQuestSteps(this.activeDialog.extra);
            }
            break;
         case 63:
            this.priceArray[this.activeDialog.range] += this.activeDialog.slot;
            b = new StringBuffer("Dong gop cong voi#");
            b.append(this.activeDialog.slot);
            showMessage(b.toString());
            break;
         case 64:
            this.priceArray[this.activeDialog.range] -= this.activeDialog.slot;
            b = new StringBuffer("M\u00e2\u0301t#");
            b.append(this.activeDialog.slot);
            b.append("/\u8d21\u732e");
            showMessage(b.toString());
            break;
         case 65:
            this.playScriptEffect();
            break;
         case 66:
            this.applyScreenEffect();
            break;
         case 67:
            int introLine = this.activeDialog.slot;
            // The shift and divide give four fifths of the screen height, for example (320 << 2) /
            // 5 = 256.
            this.mapHeight = (display.screenHeight << 2) / 5;
            this.slotWidth = introLine;
            this.hintLines = GraphicsUtil.wrapText(this.activeDialog.title, display.screenWidth - 20);
            this.pushState((byte)19);
            break;
         case 68:
            // Slots 0 to 3 use a skill slot. Slot 4 starts running only while frameCounter is 0.
            // Any other value stops running and returns the hero to an idle action facing the same
            // way.
            if (this.activeDialog.slot >= 0 && this.activeDialog.slot <= 3) {
               this.hero.useSkillSlot(MainCanvas.heldKeys, this.activeDialog.slot);
            } else if (this.activeDialog.slot == 4) {
               if (frameCounter == 0) {
                  isRunning = true;
                  this.setPanelMode(1, true);
               }
            } else {
               isRunning = false;
               this.setPanelMode(0, false);
               this.hero.changeAction(((Walker) this.hero).state % 4, 0, -1);
            }
            break;
         case 71:
            int soundId = this.activeDialog.slot;
            String tips = this.activeDialog.title;
            int[] hints = this.activeDialog.values;
            // The pause flag is forced on only while the text is wrapped, then restored to its old
            // value. hintIds[4] supplies the wrap width, so values needs at least five entries.
            boolean oldPaused = MainCanvas.isPaused;
            MainCanvas.isPaused = true;
            this.hintIds = hints;
            this.focusIndex = soundId;
            this.labels = GraphicsUtil.wrapText(tips, this.hintIds[4] - 4);
            MainCanvas.isPaused = oldPaused;
            break;
         case 72:
            SpawnState item = new SpawnState(6, this.activeDialog.slot);
            this.hero.addItemToBag(item);
            break;
         case 73:
            this.hero.addLevels(this.activeDialog.slot);
            break;
         case 74:
            this.prepareSelection();
            this.pushState((byte)21);
            break;
         case 75:
            this.addActors();
            this.pushState((byte)22);
            break;
         case 76:
            this.spawnIndex = this.activeDialog.slot;
            this.pushState((byte)23);
            break;
         case 77:
            if (this.activeDialog.slot >= 0) {
               this.forceDraw = true;
            } else {
               this.forceDraw = false;
            }

            this.pushState((byte)24);
            break;
         case 78:
            this.panX = this.activeDialog.index;
            this.panY = this.activeDialog.slot;
            // The pet menu is created on first use and kept for later checks.
            if (this.cutscene == null) {
               this.cutscene = new PetMenu(this);
            }

            if (this.cutscene.hasElementItem(this.panX, this.panY)) {
               this.selectQuestSteps(this.activeDialog.count);
            } else {
               this.selectQuestSteps(this.activeDialog.extra);
            }
            break;
         case 79:
            this.loadImages(this.activeDialog.labels);
            this.pushState((byte)27);
            break;
         case 80:
            Vector<String[]> btns = new Vector<>(5);
            for (int i = 0; i < this.activeDialog.options.length; i++) {
               btns.addElement(GraphicsUtil.wrapText(this.activeDialog.options[i], display.screenWidth - 20));
            }

            this.choices = btns;
            // The first wrapped option is shown first, so options must contain at least one entry.
            this.choiceTexts = (String[]) this.choices.elementAt(0);
            this.choiceIndex = 0;
            this.choiceActive = true;
            this.pushState((byte)30);
            break;
         case 81:
            this.setActionLimit(this.activeDialog.slot);
            this.pushState((byte)33);
            break;
         case 82:
            int mapId = this.activeDialog.values[0];
            int startY = this.activeDialog.values[1];
            // values[0] picks one of three colour pairs, so it must be 0, 1 or 2. values[1] sets
            // how long the gradient lasts, and elapsed restarts at 0.
            this.gradientColors = new int[][]{{16711680, 0}, {16711680, 16777215}, {16777215, 0}}[mapId];
            this.gradientLength = startY;
            this.elapsed = 0;
            this.pushState((byte)32);
            break;
         case 83:
            this.animFrame = 2;
            this.pushState((byte)31);
            break;
         case 84:
            this.hero.addMana(this.hero.mana);
            break;
         case 85:
            if (this.activeDialog.slot > 0) {
               this.alwaysExpanded = true;
            } else {
               this.alwaysExpanded = false;
            }
            break;
         case 86:
            this.bufferIndex = this.activeDialog.slot;
            if (this.bufferIndex == 0) {
               this.bufferSize = 0;
            } else {
               this.bufferSize = 20;
            }

            // Paints the current scene once into an offscreen image, and the wave effect then
            // works from that snapshot. bufferIndex 0 gives a bufferSize of 0, and any other index
            // gives 20.
            this.buffer = Image.createImage(display.screenWidth, display.screenHeight);
            this.bufferContext = this.buffer.getGraphics();
            this.paintScene(this.bufferContext);
            GraphicsUtil.initWave(this.buffer);
            this.pushState((byte)34);
         }

         // Type 0 replaces the finished command with a fresh one built from the next anchorY, so
         // the dialog is never advanced here. Types 4, 8, 10, 27, 29 and 71 also leave the current
         // command in place. Every other type moves on to the next command.
         if (this.activeDialog.type == 0) {
            this.inTransition = true;
            this.activeDialog = new ItemData2(++this.anchorY, 19);
         } else if (this.activeDialog.type != 8 && this.activeDialog.type != 10 && this.activeDialog.type != 27 && this.activeDialog.type != 29 && this.activeDialog.type != 71 && this.activeDialog.type != 4) {
            this.advanceDialog();
         }

      }
   }

   /**
    * Resets the paging state for a new block of text. If wrapping gives null, atEnd is set right
    * away so there is nothing to page through. Each entry row needs at least two values, and every
    * box shares the same third value.
    */
   private void setDialog(String text, int value, int[][] entries) {
      this.atEnd = false;
      this.finishedAll = false;
      this.cellHeight2 = 0;
      this.charOffset = 0;
      this.anchorX = 0;
      this.centerY = 0;
      this.lines = GraphicsUtil.wrapText(text, display.screenWidth - 20);
      if (this.lines != null) {
         this.centerX = this.lines.length;
      } else {
         this.atEnd = true;
      }

      this.boxes = new Vector();

      for(int index = 0; index < entries.length; ++index) {
         int[] box;
         (box = new int[3])[0] = entries[index][0];
         box[1] = entries[index][1];
         box[2] = value;
         this.boxes.addElement(box);
      }

   }

   /**
    * Each entry row holds an image path at index 0 and a caption at index 1. The arrays are
    * created new here, so frameIndex restarts at the first image. Leaving one font line below the
    * image gives a height of, for example, 320 - 16 = 304.
    */
   private void loadImages(String[][] entries) {
      this.mapHeight = display.screenHeight - MainCanvas.fontHeight;
      this.frameIndex = 0;
      this.frameLimit = entries.length;
      this.imageTexts = new String[this.frameLimit][];
      this.images = new Image[this.frameLimit];

      for(int index = 0; index < this.frameLimit; ++index) {
         this.images[index] = GraphicsUtil.loadImageIfMissing(this.images[index], entries[index][0]);
         this.imageTexts[index] = GraphicsUtil.wrapText(entries[index][1], display.screenWidth - 20);
      }

   }

   /**
    * Each spec row must have at least eight values. Indices 0 to 6 feed the Walker and its loop
    * count, and a 1 at index 7 makes it loop. New walkers go into actions, not into actors.
    */
   private void addActors() {
      for(int index = 0; index < this.activeDialog.matrix.length; ++index) {
         int[] spec = this.activeDialog.matrix[index];
         Walker walker = new Walker(this, (byte)spec[2], spec[0], spec[3], spec[4], 0, spec[5], (byte)4, spec[1], 0);
         walker.defaultDelay = 2;
         walker.loopCount = spec[6];
         if (spec[7] == 1) {
            walker.loop = true;
         }

         this.actions.addElement(walker);
      }

   }

   /**
    * Only the first walker whose animationId matches slot is removed. Returning right after the
    * removal means the loop index is never used on the shortened vector.
    */
   private void removeActor() {
      if (!this.actions.isEmpty()) {
         for(int index = 0; index < this.actions.size(); ++index) {
            if (((Walker)this.actions.elementAt(index)).animationId == this.activeDialog.slot) {
               this.actions.removeElementAt(index);
               return;
            }
         }

      }
   }
}
