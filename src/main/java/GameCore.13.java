import java.util.Vector;

public final class GameCore
  implements GameScreen
{
  long timestamp = 0L;
  static GameCore instance = null;
  static MainCanvas display = null;
  static byte phase = 1;
  private static int[] counters = new int[5];
  static boolean paused = false;
  static boolean firstRun = false;
  static MusicPlayer sound = null;
  static boolean ready = false;
  boolean dirty = false;
  boolean finished = false;
  boolean active = false;
  TileMap tileMap = new TileMap();
  ImageCache renderer = new ImageCache(this);
  SkillStore attackManager = new SkillStore(this);
  BlockMover commandHandler = new BlockMover(this);
  private boolean buttonPressed = false;
  static Vector eventQueue = new Vector();
  static int currentLevel = 1;
  Hero2 hero;
  Vector actors = new Vector();
  Vector buttonList = new Vector(3, 3);
  Vector enemies = new Vector();
  Vector effects = new Vector(5);
  Vector bullets = new Vector(5);
  private Vector enemies2 = new Vector(5);
  Vector decorations = new Vector();
  Vector buffs = new Vector(5);
  private Vector actions = new Vector(5);
  int[][] actionSlots = {{-1, 0}};
  Vector drawables = new Vector();
  private Vector activeSequence = null;
  private Vector blockedCells = null;
  Vector cells = new Vector();
  Vector labels2 = new Vector();
  Vector messages = new Vector();
  public static Vector globalEvents = new Vector();
  ItemData2 activeDialog = null;
  public boolean isEnabled = true;
  static int coinCount = 0;
  private boolean isDragging = false;
  private String[] labels;
  private static int frameTicks;
  int bonusCount = 0;
  int comboFrames = 0;
  private int homeX;
  private int anchorY = 0;
  private int animSpeed = 40;
  private int attackRange = 0;
  public static int frameCounter = 0;
  private static boolean isRunning;
  private Animation animation2;
  private Vector eventQueue2 = new Vector();
  private int bottomMargin = 130;
  private int[] pathStep = new int[2];
  private Vector actionList = new Vector(3);
  private int gapSize = 20;
  private int paddingSize = 20;
  int hoverIndex = -1;
  private int cellX = -1;
  private int cellY = -1;
  int scrollX = -1;
  int scrollY = -1;
  private int anchorRow = -1;
  private int bufferShiftCol;
  private int animFrame = 0;
  int animState = -1;
  private int drawOffsetX = 0;
  private int drawOffsetY = 0;
  static int animTick = 0;
  int comboStep = 0;
  private int blinkTimer2 = 0;
  private boolean isAttacking = false;
  private boolean arrowCentered = false;

	private void updateState() {
		if (!this.hero.isInGroup(7))
			this.hero.autoFire = false;
		if (!this.hero.isInGroup(7) && !this.hero.isInGroup(12)) {
			this.hero.skillActive = false;
		}
		if (!this.hero.isInGroup(2) && !this.hero.isInGroup(3)) {
			if (this.hero.isInGroup(4)) {
				// This table is indexed by comboStep, as is the group-10 table at 119, so the two
				// share one counter. Each entry is passed to moveHero on every second display
				// frame.
				int[] arrayOfInt = {0, 48, 8, 4, 0};
				int i = arrayOfInt[this.comboStep];
				if (display.frameCounter % 2 == 0) {
					moveHero(i);
					this.comboStep += 1;
				}
				// The check comes after the increment, so the next index always lies inside the
				// table; a near-finished hero animation also restarts the sequence.
				if ((this.comboStep >= arrayOfInt.length) || (this.hero.isNearEnd(0)))
					this.comboStep = 0;
			}
		} else if (this.hero.frame == 2) {
			moveHero(4);
		}
		if (frameCounter == 1) {
			if ((!this.hero.isInGroup(0) || !this.hero.isInGroup(1))
					&& (this.buttonPressed)
					&& (!this.hero.isFirstFrame())) {
				if (GraphicsUtil.randomInt(100) < 25) {
					SkillDef localSkillDef = MagicSkills.getMagic(14);
					Npc localNpc = new Npc(instance, localSkillDef.icon,
							localSkillDef.kind, 1);
					instance.attackManager.addNpc(localNpc, this.hero);
					this.animState = 2;
				}
				this.buttonPressed = false;
			}
			if (this.hero.isNearEnd(0))
				this.animState = -1;
		}
		if (this.hero.isInGroup(10)) {
			int[] arrayOfInt = {64, 0, 0, 0, 0, 4, 4, 8, 0, 0, 0, 0, 0, 0, 0};
			int i = arrayOfInt[this.comboStep];
			if (display.frameCounter % 2 == 0) {
				moveHero(i);
				this.comboStep += 1;
			}
			if ((this.comboStep >= arrayOfInt.length) || (this.hero.isNearEnd(0)))
				this.comboStep = 0;
			// animState is 2 only on steps 9 to 12 of this 15-step table.
			if ((this.comboStep >= 9) && (this.comboStep <= 12))
				this.animState = 2;
			else
				this.animState = -1;
		}
		if ((this.isAttacking) && (!this.hero.isInGroup(7))) {
			int[] arrayOfInt = {32, 32, 8, 4, 4};
			int i = arrayOfInt[this.blinkTimer2];
			if (display.frameCounter % 2 == 0) {
				moveHero(i);
				this.blinkTimer2 += 1;
			}
			// After its fifth step the sequence ends and clears isAttacking, so it runs once per
			// attack.
			if (this.blinkTimer2 >= arrayOfInt.length) {
				this.blinkTimer2 = 0;
				this.isAttacking = false;
			}
		}
		if (this.bonusCount > 0) {
			this.comboFrames += 1;
			// comboFrames is not reset here, so after 25 frames any further bonus is cleared on
			// the next frame.
			if (this.comboFrames > 25)
				this.bonusCount = 0;
		}
		if (this.hero.pendingCount > 0) {
			this.hero.pendingCount -= 1;
		}
		if (this.hoverIndex == -1) {
			if (this.actionList != null)
				this.actionList.removeAllElements();
		} else {
			// A new arrow is added at most once every paddingSize ticks (20) and only while fewer
			// than gapSize (20) exist.
			if ((this.actionList.size() < this.gapSize)
					&& (animTick % this.paddingSize == 0)) {
				Arrow localArrow = new Arrow(this, (byte) this.hoverIndex, 0,
						this.hero.offsetX, this.hero.offsetY, this.hoverIndex);
				this.actionList.addElement(localArrow);
			}
			for (int i = 0; i < this.actionList.size(); i++) {
				Arrow localArrow = (Arrow) this.actionList.elementAt(i);
				if (localArrow.placed) {
					localArrow.advance();
					switch (localArrow.kind) {
					case 0:
						if (localArrow.ready) {
							// The step vector is recomputed each frame, aiming at refX/refY, until
							// the arrow comes within 5 px on both axes; after that it keeps its
							// last step.
							if (!localArrow.spawned)
								localArrow.offsets = GraphicsUtil
										.computeStepVector(localArrow.x,
												localArrow.y, localArrow.refX,
												localArrow.refY, 2,
												localArrow.frames);
							localArrow.x += localArrow.offsets[0];
							localArrow.y += localArrow.offsets[1];
							if ((Math.abs(localArrow.x - localArrow.refX) < 5)
									&& (Math.abs(localArrow.y - localArrow.refY) < 5))
								localArrow.spawned = true;
							// A homing arrow lives until it has travelled a full screen width or
							// height from prevX/prevY.
							if ((Math.abs(localArrow.y - localArrow.prevY) < display.screenHeight)
									&& (Math.abs(localArrow.x - localArrow.prevX) < display.screenWidth))
								break;
							localArrow.placed = false;
						} else {
							// Facing 0 adds to y, 1 subtracts from y, 2 adds to x and 3 subtracts
							// from x.
							switch (localArrow.facing) {
							case 0:
								localArrow.y += localArrow.frames;
								if (Math.abs(localArrow.y - localArrow.prevY) >= display.screenHeight)
									localArrow.placed = false;
								break;
							case 1:
								localArrow.y -= localArrow.frames;
								if (Math.abs(localArrow.y - localArrow.prevY) >= display.screenHeight)
									localArrow.placed = false;
								break;
							case 2:
								localArrow.x += localArrow.frames;
								if (Math.abs(localArrow.x - localArrow.prevX) >= display.screenWidth)
									localArrow.placed = false;
								break;
							case 3:
								localArrow.x -= localArrow.frames;
								if (Math.abs(localArrow.x - localArrow.prevX) >= display.screenWidth)
									localArrow.placed = false;
								break;
							default:
								break;
							}
						}
						break;
					case 1:
						if (localArrow.isAtEnd(0))
							localArrow.placed = false;
						break;
					default:
						break;
					}
				} else {
					this.actionList.removeElementAt(i);
				}
			}
		}
		// A slot of -1 is empty; each frame the slot's facing is decremented until it reaches 0,
		// never below.
		for (int i = 0; i < this.hero.skillSlots.length; i++) {
			Npc localNpc;
			if ((this.hero.skillSlots[i] != -1)
					&& ((localNpc = instance.hero.skillBook[this.hero.skillSlots[i]]) != null)
					&& (localNpc.facing > 0))
				localNpc.facing -= 1;
		}
		int boxCount = this.decorations.size();
		Vector pickups = new Vector();
		for (int i = 0; i < boxCount; i++) {
			MapBox localMapBox = (MapBox) this.decorations.elementAt(i);
			if ((localMapBox.kind == 0) || (localMapBox.kind == 1))
				pickups.addElement(localMapBox);
		}
		if (pickups.size() != 0) {
			int pickupCount = pickups.size();
			for (int n = 0; n < pickupCount; n++) {
				MapBox localMapBox = (MapBox) pickups.elementAt(n);
				// pickups near the hero drift towards him and are collected on contact
				if (!GraphicsUtil.isPointInExpandedRect(localMapBox.x,
						localMapBox.y, 16, 16, instance.hero.offsetX - 40,
						instance.hero.offsetY - 40, 80, 80))
					continue;
				// Each axis moves 4 px per frame and is clamped to the hero's coordinate. For
				// example, a box 2 px below the hero ends level with him instead of 2 px above.
				if (localMapBox.y > instance.hero.offsetY) {
					localMapBox.y -= 4;
					if (localMapBox.y < instance.hero.offsetY)
						localMapBox.y = instance.hero.offsetY;
				} else if (localMapBox.y < instance.hero.offsetY) {
					localMapBox.y += 4;
					if (localMapBox.y > instance.hero.offsetY)
						localMapBox.y = instance.hero.offsetY;
				}
				if (localMapBox.x > instance.hero.offsetX) {
					localMapBox.x -= 4;
					if (localMapBox.x < instance.hero.offsetX)
						localMapBox.x = instance.hero.offsetX;
				} else if (localMapBox.x < instance.hero.offsetX) {
					localMapBox.x += 4;
					if (localMapBox.x > instance.hero.offsetX)
						localMapBox.x = instance.hero.offsetX;
				}
				// Collection needs the 16x16 box to overlap a 16x16 area at the hero's position.
				if (!GraphicsUtil.isPointInExpandedRect(localMapBox.x,
						localMapBox.y, 16, 16, instance.hero.offsetX,
						instance.hero.offsetY, 16, 16))
					continue;
				if (localMapBox.kind == 1)
					addMoney(localMapBox.value, false);
				else
					giveItems(localMapBox.value, localMapBox.count, 1, false);
				pickups.removeElement(localMapBox);
				this.decorations.removeElement(localMapBox);
				// Both lists shrink by one, so n and pickupCount step back to stay on the next
				// element.
				n--;
				pickupCount--;
			}
		}
		this.commandHandler.moveBlocks();
		switch (frameCounter) {
		case 0: {
			Hero aura = this.hero.auraEffect;
			if (aura != null) {
				if (aura.sprite != null) {
					// The target is kept only while it has hit points and stays within
					// bottomMargin of the hero; otherwise it is dropped and the trail cleared.
					if ((aura.sprite.hitPoints > 0)
							&& (GraphicsUtil.isInCircle(this.hero.offsetX,
									this.hero.offsetY, aura.sprite.offsetX,
									aura.sprite.offsetY, this.bottomMargin))) {
						Animation auraAnimation = this.renderer.getImage(
								aura.animationSet, aura.variant);
						Frame bodyFrame = Animation.getFrameBox(auraAnimation,
								aura.state, aura.frame);
						Frame hitFrame = Animation.getFrameHit(auraAnimation,
								aura.state, aura.frame);
						Frame targetFrame = Animation.getFrameBox(
								this.renderer.getImage(aura.sprite.animationSet,
										aura.sprite.variant),
								aura.sprite.state, aura.sprite.frame);
						// This centres the map in pixels against the screen. For example, 20 cells
						// of 16 px on a 240 px screen give (320 - 240) / 2 = 40.
						int viewX = (this.cellX * TileMap.tileWidth - display.screenWidth) / 2;
						int viewY = (this.cellY * TileMap.tileHeight - display.screenHeight) / 2;
						int shiftX = viewX + this.drawOffsetX;
						int shiftY = viewY + this.drawOffsetY;
						if (GraphicsUtil.isPointInExpandedRect(
								bodyFrame.x + aura.offsetX - this.scrollX - shiftX,
								bodyFrame.y + aura.offsetY - this.scrollY - shiftY,
								bodyFrame.width, bodyFrame.height,
								targetFrame.x + aura.sprite.offsetX - this.scrollX - shiftX,
								targetFrame.y + aura.sprite.offsetY - this.scrollY - shiftY,
								targetFrame.width, targetFrame.height)) {
							// The follower's y is lowered by 25 only while its facing toward the
							// target is worked out, then restored, so the direction is measured
							// from a point 25 px below its anchor; the restore must stay paired
							// with the shift.
							aura.offsetY += 25;
							int direction = aura.directionTowards(
									aura.sprite.offsetX, aura.sprite.offsetY, true);
							aura.offsetY -= 25;
							if (!aura.isInGroup(1))
								aura.setState(direction, 1, 1);
						} else {
							this.pathStep = GraphicsUtil.computeStepVector(
									aura.offsetX, aura.offsetY,
									aura.sprite.offsetX, aura.sprite.offsetY,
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
								&& (aura.sprite.frameTimer == 4)
								&& (GraphicsUtil.isPointInExpandedRect(
										hitFrame.x + aura.offsetX - this.scrollX - shiftX,
										hitFrame.y + aura.offsetY - this.scrollY - shiftY,
										hitFrame.width, hitFrame.height,
										targetFrame.x + aura.sprite.offsetX - this.scrollX - shiftX,
										targetFrame.y + aura.sprite.offsetY - this.scrollY - shiftY,
										targetFrame.width, targetFrame.height))) {
							int[] damageMods = new int[3];
							damageMods[0] = 100;
							damageMods[1] = 0;
							damageMods[2] = 0;
							// Calls to moveTowardTarget(1) and moveTowardTarget(-1) bracket the
							// damage; the second runs only when damage is non-zero.
							aura.sprite.moveTowardTarget(1);
							int power = aura.stat;
							int damage = aura.sprite.takeDamage(power, true,
									damageMods, 0, false);
							// applyDamage runs only while hitPoints is not negative.
							if (aura.sprite.hitPoints >= 0)
								aura.sprite.applyDamage(damage);
							if (damage != 0)
								aura.sprite.moveTowardTarget(-1);
						}
					} else {
						aura.sprite = null;
						this.eventQueue2.removeAllElements();
					}
					aura.updateFrame();
					// While a target exists the trail is neither recorded nor replayed. After the
					// target is dropped at 348 this break still applies, so trailing resumes on
					// the next frame.
					break;
				}
				// the follower walks the hero's recorded trail
				if (this.eventQueue2.size() == 0) {
					int[] trailStep = new int[3];
					trailStep[0] = this.hero.offsetX;
					trailStep[1] = this.hero.offsetY;
					trailStep[2] = this.hero.state % 4;
					this.eventQueue2.addElement(trailStep);
				} else {
					int[] lastStep = (int[]) this.eventQueue2
							.elementAt(this.eventQueue2.size() - 1);
					if ((lastStep[0] == this.hero.offsetX)
							&& (lastStep[1] == this.hero.offsetY)
							&& (lastStep[2] == this.hero.state % 4)) {
						// A target is searched for only while the hero's latest sample is
						// unchanged. It must be alive, initialised and within bottomMargin of the
						// hero, and it is the enemy with the least approximate distance to the
						// follower, below 300.
						if ((this.hero.auraEffect.sprite == null)
								&& (this.enemies.size() != 0)) {
							int nearestDistance = 300;
							int nearestIndex = -1;
							for (int i = 0; i < this.enemies.size(); i++) {
								Creature localCreature = (Creature) this.enemies
										.elementAt(i);
								if ((this.hero.auraEffect.sprite == null)
										&& (localCreature.hitPoints > 0)
										&& (localCreature.initialized)
										&& (GraphicsUtil.isInCircle(
												this.hero.offsetX,
												this.hero.offsetY,
												localCreature.offsetX,
												localCreature.offsetY,
												this.bottomMargin))
										&& (GraphicsUtil.approxDistance(
												this.hero.auraEffect.offsetX,
												this.hero.auraEffect.offsetY,
												localCreature.offsetX,
												localCreature.offsetY) < nearestDistance)) {
									nearestDistance = GraphicsUtil.approxDistance(
											this.hero.auraEffect.offsetX,
											this.hero.auraEffect.offsetY,
											localCreature.offsetX,
											localCreature.offsetY);
									nearestIndex = i;
								}
							}
							this.hero.auraEffect.sprite = null;
							if (nearestIndex != -1)
								this.hero.auraEffect.sprite = (Creature) this.enemies
										.elementAt(nearestIndex);
						}
					} else {
						int[] trailStep = new int[3];
						trailStep[0] = this.hero.offsetX;
						trailStep[1] = this.hero.offsetY;
						trailStep[2] = this.hero.state % 4;
						this.eventQueue2.addElement(trailStep);
					}
					if (this.eventQueue2.size() > 10) {
						int[] firstStep = (int[]) this.eventQueue2.elementAt(0);
						this.eventQueue2.removeElementAt(0);
						this.hero.auraEffect.offsetX = firstStep[0];
						this.hero.auraEffect.offsetY = firstStep[1];
						if (this.hero.auraEffect.state % 4 != firstStep[2])
							this.hero.auraEffect.setState(firstStep[2], 0, -1);
					}
				}
				this.hero.auraEffect.updateFrame();
				// The follower's variant is forced to 4 on every frame it exists.
				this.hero.auraEffect.variant = 4;
			}
			break;
		}
		case 1:
			if (this.hero.auraEffect == null) {
				if (!isRunning) {
					// Without a follower and while not running, one point of mana is drained every
					// 8 ticks, and action 0 starts whenever the hero can act and has no cooldown.
					if (animTick % 8 == 0)
						this.hero.addMana(-1);
					if ((!this.hero.isIncapacitated())
							&& (this.hero.cooldown <= 0))
						startAction(0, false);
				}
				break;
			}
			this.hero.auraEffect.updateFrame();
			// When the follower's animation is near its end, the item in equipment slot 5 is
			// removed and the effect animation is loaded once.
			if (this.hero.auraEffect.isNearEnd(0)) {
				instance.hero.unequipItem(instance.hero.equipped[5]);
				this.renderer.getImage(this.hero.animationSet, this.hero.variant);
				if (this.animation2 == null)
					this.animation2 = new Animation("/mans/xingmoEffect.ani");
			}
			break;
		default:
			break;
		}
		this.hero.autoUseItems();
		this.hero.updateFrame();
		int actorCount = this.actors.size();
		for (int i1 = 0; i1 < actorCount; i1++) {
			PathSprite localPathSprite = (PathSprite) this.actors
					.elementAt(i1);
			if (localPathSprite.blocked2) {
				int i3 = localPathSprite.state % 4;
				// A walking actor stops after going more than 50 px from its home point in the
				// direction it faces, or when a step is refused.
				if ((((localPathSprite.offsetY > localPathSprite.alignedY + 50) && (i3 == 1))
						|| ((localPathSprite.offsetY < localPathSprite.alignedY - 50) && (i3 == 0))
						|| ((localPathSprite.offsetX > localPathSprite.homeX + 50) && (i3 == 3))
						|| ((localPathSprite.offsetX < localPathSprite.homeX - 50) && (i3 == 2)))
						&& localPathSprite.isInGroup(1))
					localPathSprite.setState(i3, 0, -1);
				if (!localPathSprite.stepForward(2, true)
						&& localPathSprite.isInGroup(1))
					localPathSprite.setState(i3, 0, -1);
				// An idle actor counts up to 11 frames; afterwards it may pick a random facing and
				// walks again.
				if (localPathSprite.isInGroup(0)) {
					if (localPathSprite.lastAction == 0)
						i3 = GraphicsUtil.toggleParity(i3);
					if (localPathSprite.lastAction <= 10)
						localPathSprite.lastAction += 1;
					if (localPathSprite.lastAction > 10) {
						if (GraphicsUtil.randomInt(100) > 50)
							i3 = GraphicsUtil.randomInt(4);
						localPathSprite.setState(i3, 1, -1);
						localPathSprite.lastAction = 0;
					}
				}
			}
			localPathSprite.updateFrame();
		}
		// Enemies are frozen while a skill is active. Uninitialised elites, and uninitialised
		// enemies whose template is inactive, are removed, with i stepping back.
		if (!this.hero.skillActive)
			for (int i = 0; i < this.enemies.size(); i++) {
				Creature localCreature = (Creature) this.enemies.elementAt(i);
				if ((localCreature.elite) && (!localCreature.initialized)) {
					this.enemies.removeElementAt(i);
					i--;
				} else if ((!localCreature.template.active)
						&& (!localCreature.initialized)) {
					this.enemies.removeElementAt(i);
					i--;
				} else {
					localCreature.tick();
				}
			}
		if (!this.actions.isEmpty()) {
			int count = this.actions.size();
			for (int m = 0; m < count; m++) {
				Walker localWalker = (Walker) this.actions.elementAt(m);
				localWalker.updateFrame();
				if (localWalker.loopCount == 0) {
					this.actions.removeElementAt(m);
					m--;
					count = this.actions.size();
				}
			}
		}
		Vector localVector;
		// The attack manager runs only when bullets or effects exist.
		if ((localVector = concatList(this.bullets, this.effects)).size() != 0) {
			this.attackManager.update();
		}
		// Blocking is recomputed every frame.
		this.blockedCells = null;
		// A new sequence is looked for only when none runs and no dialog is open. The hero is held
		// in a loop while it plays.
		if ((this.activeSequence == null) && (this.activeDialog == null)) {
			this.activeSequence = findEntry(0, 0);
			if (this.activeSequence == null) {
				this.activeSequence = pickTask();
				if (this.activeSequence != null) {
					this.hero.setLoopForever();
					this.animState = -1;
				}
			}
			if (this.activeSequence == null) {
				int count = this.drawables.size();
				int m = 0;
				while (m < count) {
					Counters localCounters = (Counters) this.drawables
							.elementAt(m);
					Walker localWalker = this.hero;
					boolean bool2;
					int i4 = localWalker.offsetX;
					int i5 = localWalker.offsetY;
					Frame heroFrame = Animation.getFrameBox(
							this.renderer.getImage(localWalker.animationSet,
									localWalker.variant),
							localWalker.frame, localWalker.state);
					if (GraphicsUtil.isPointInExpandedRect(i4 + heroFrame.x,
							i5 + heroFrame.y, heroFrame.width,
							heroFrame.height, localCounters.third,
							localCounters.fourth, localCounters.fifth,
							localCounters.sixth)) {
						// A trigger fires when the hero's box overlaps its rectangle and the hero
						// faces direction second; 4 and 5 accept any facing. The first matching
						// trigger ends the scan even if findEntry returns null.
						bool2 = (localCounters.second == localWalker.state % 4)
								|| (localCounters.second == 4)
								|| (localCounters.second == 5);
					} else {
						bool2 = false;
					}
					if (!bool2) {
						m++;
						continue;
					}
					this.blockedCells = findEntry(1, localCounters.first);
					if (this.blockedCells != null)
						finishHeroMove();
					break;
				}
				if (this.blockedCells == null) {
					int i2 = this.actors.size();
					for (m = 0; m < i2; m++) {
						Walker other = (PathSprite) this.actors.elementAt(m);
						Walker localWalker = this.hero;
						boolean bool2;
						int i4 = localWalker.offsetX;
						int i5 = localWalker.offsetY;
						Frame heroFrame = Animation.getFrameBox(
								this.renderer.getImage(localWalker.animationSet,
										localWalker.variant),
								localWalker.frame, localWalker.state);
						int i6 = other.offsetX;
						int i7 = other.offsetY;
						Frame otherFrame = Animation.getFrameBox(
								this.renderer.getImage(other.animationSet,
										other.variant),
								other.frame, other.state);
						if ((heroFrame != null) && (otherFrame != null)) {
							// The hero's box is widened by 15 px horizontally or vertically. He
							// must face the other actor: 3 or 2 when the horizontal gap is larger
							// (3 if the actor's x is greater), otherwise 1 or 0 (1 if its y is
							// greater). Equal gaps count as vertical.
							if (GraphicsUtil.isPointInExpandedRect(
									i4 + heroFrame.x - 15, i5 + heroFrame.y,
									heroFrame.width + 30, heroFrame.height,
									i6 + otherFrame.x, i7 + otherFrame.y,
									otherFrame.width, otherFrame.height)
									|| GraphicsUtil.isPointInExpandedRect(
											i4 + heroFrame.x, i5 + heroFrame.y - 15,
											heroFrame.width, heroFrame.height + 30,
											i6 + otherFrame.x, i7 + otherFrame.y,
											otherFrame.width, otherFrame.height)) {
								int i10 = other.offsetX - localWalker.offsetX;
								int i13;
								int i11;
								if (Math.abs(i13 = other.offsetY - localWalker.offsetY) < Math.abs(i10)) {
									if (i10 > 0)
										i11 = 3;
									else
										i11 = 2;
								} else if (i13 > 0) {
									i11 = 1;
								} else {
									i11 = 0;
								}
								bool2 = localWalker.state % 4 == i11;
							} else {
								bool2 = false;
							}
						} else {
							bool2 = false;
						}
						if (bool2 && other.visible) {
							this.blockedCells = findEntry(0, other.animationId);
							break;
						}
					}
				}
			}
		}
		if ((this.blockedCells != null) && (this.activeSequence == null)) {
			// An entry whose element 3 is 0 becomes the active sequence; any other value sets the
			// drag flags instead.
			if (Integer.parseInt(this.blockedCells.elementAt(3).toString()) == 0) {
				this.activeSequence = this.blockedCells;
			} else {
				Integer.parseInt(this.blockedCells.elementAt(1).toString());
				this.isDragging = true;
				this.arrowCentered = true;
			}
		}
		// Only isDragging is cleared here; arrowCentered stays set.
		if (this.blockedCells == null)
			this.isDragging = false;
	}
  }
