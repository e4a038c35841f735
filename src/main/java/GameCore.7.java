import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene controller for play. paintScene does more than draw: it advances enemy routes, applies
 * hero and enemy hits, runs death and spawn sequences and counts down the timer. Gameplay speed
 * therefore follows the paint rate.
 */
public final class GameCore implements GameScreen {
    long startTime = 0L;
    static GameCore instance = null;
    static MainCanvas display = null;
    static byte phase = 1;
    private static int[] counters = new int[5];
    static boolean paused = false;
    static boolean firstRun = false;
    static boolean ready = false;
    boolean sunshineVisible = false;
    boolean cloudsVisible = false;
    boolean wuqiVisible = false;
    TileMap tileMap = new TileMap();
    AnimationStore renderer = new AnimationStore(this);
    EffectManager effectManager = new EffectManager(this);
    AttackManager attackManager = new AttackManager(this);
    private boolean specialHit = false;
    static Vector eventQueue = new Vector<>();
    static int currentLevel = 1;
    Hero hero;
    Vector bullets = new Vector<>();
    /**
     * Each entry is an int[] of {unit id, marker action}. Id 0 is the hero's own sprite, and only
     * the first matching entry is drawn per sprite.
     */
    Vector unitMarkers = new Vector<>(3, 3);
    Vector decorations = new Vector<>();
    Vector movingActors = new Vector<>(3);
    Vector sceneItems = new Vector<>(5);
    Vector npcs = new Vector<>(5);
    private Vector auxList = new Vector<>(5);
    Vector mapMarkers = new Vector<>();
    Vector reserveList = new Vector<>(5);
    Vector extraList = new Vector<>(5);
    private Vector topSprites = new Vector<>(5);
    /**
     * Rows of {type index, kill tally}. paintScene increments the first row whose type index
     * matches a creature finishing its death animation.
     */
    int[][] killCounts = {{-1, 0}};
    Vector triggerAreas = new Vector<>();
    private Vector pathCache = null;
    private Vector targetCache = null;
    Vector pendingEvents = new Vector<>();
    Vector finishedEvents = new Vector<>();
    private boolean paintSuspended = false;
    static int globalScore = 0;
    static int globalBonus = 0;
    boolean timerVisible = false;
    int timeLeft = 0;
    private int timerTicks = 0;
    private boolean hintVisible = false;
    static boolean inMenu;
    private static int frameTicks;
    private int modeIndex = 0;
    private Image digitImage = null;
    private Image comboImage = null;
    int comboCount = 0;
    int comboShake = 0;
    private int stepSize = 2;
    private int savedX;
    private int savedY;
    private Image loadingImage;
    private Animation loadingAnim;
    private boolean loading;
    private int tempX;
    private int tempY;
    private int tempZ;
    private static Animation hintArrowAnim;
    private Animation emoteAnim;
    private Animation areaAnim;
    private Animation spawnAnim;
    private Animation deathAnim;
    private Animation buffAnim;
    int buffFrame;
    private Animation flashAnim;
    private Animation markerAnim;
    private Animation hitAnim;
    private Animation critHitAnim;
    private Animation statusAnim;
    private Image borderImage;
    private Animation unitMarkAnim;
    private Image damageDigits;
    private Image damageLabels;
    private Image shadowImage;
    Animation selectAnim;
    private int flashAction = 0;
    private int flashFrame = 0;
    private int flashTimer = 0;
    private Animation cursorAnim;
    private int scrollLimit = 130;
    private Vector extraActors = new Vector<>(3);
    private int margin = 20;
    private int mapCols = -1;
    private int mapRows = -1;
    int cameraX = -1;
    int cameraY = -1;
    private int lockX = -1;
    private int lockY = -1;
    private int lockId = -1;
    private int dragX;
    private int dragY;
    private int dragState = 0;
    private int dialogIndex = -1;
    private int fadeStep = 0;
    private Frame attackBox = null;
    /**
     * -1 turns screen shake off; larger values widen the jitter.
     */
    int shakeLevel = -1;
    private int shakeX = 0;
    private int shakeY = 0;
    private Animation ringAnim;
    private Animation sunshineAnim;
    static int tickCount = 0;
    private int fadeColor = 0;
    boolean enemiesHidden = false;
    private boolean hintCentered = false;

    /**
     * Draws one frame of play and applies this frame's combat, in this order: shake offset, map
     * markers, trigger areas, moving actors, the depth-sorted sprite pass (which also resolves
     * hits), foreground, floating numbers, hero effect, overlays, HUD, timer, combo, hint and
     * fade. Nothing is drawn while paint is suspended, and only the loading screen is drawn while
     * loading.
     */
    private void paintScene(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        if (loading) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);
            if (loadingImage != null) {
                graphics.drawImage(loadingImage, (display.screenWidth - loadingImage.getWidth()) / 2,
                        (display.screenHeight - loadingImage.getHeight()) / 2, 0);
            }
            if (loadingAnim != null) {
                Animation.draw(loadingAnim, graphics, display.screenWidth / 2, display.screenHeight / 2, 0,
                        tickCount % Animation.frameCount(loadingAnim, 0), false);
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
        if (!this.hero.hideScenery) {
            paintMap(graphics);
        }
        // Centres the map against the screen. For example, 20 columns of 16 px on a 240 px screen
        // give (320 - 240) / 2 = 40. Every world-to-screen position below subtracts cameraX and
        // viewX.
        int centerX = (mapCols * TileMap.tileWidth - display.screenWidth) / 2;
        int centerY = (mapRows * TileMap.tileHeight - display.screenHeight) / 2;
        int viewX = centerX - shakeX;
        int viewY = centerY - shakeY;
        graphics.setColor(0, 0, 0);
        if (!this.hero.hideScenery) {
            int size = mapMarkers.size();
            for (int idx = 0; idx < size; idx++) {
                MapBox box = (MapBox) mapMarkers.elementAt(idx);
                Animation.draw(markerAnim, graphics, box.x - cameraX - viewX, box.y - cameraY - viewY, box.action,
                        tickCount / 3 % Animation.frameCount(markerAnim, box.action), false);
            }
        }
        int size = triggerAreas.size();
        for (int idx = 0; idx < size; idx++) {
            Area area;
            if ((area = (Area) triggerAreas.elementAt(idx)).type != 4) {
                Animation.draw(areaAnim, graphics, area.x + area.width / 2 - cameraX - viewX,
                        area.y + area.height / 2 - cameraY - viewY, area.type,
                        tickCount / 3 % Animation.frameCount(areaAnim, area.type), false);
            }
        }
        // lateActors stays null only while scenery is hidden, and it is merged into the draw list
        // only when scenery is shown.
        Vector lateActors = null;
        if (!this.hero.hideScenery) {
            int actorCount = movingActors.size();
            lateActors = new Vector<>(5, 3);
            for (int idx = 0; idx < actorCount; idx++) {
                MovingActor actor;
                if ((actor = (MovingActor) movingActors.elementAt(idx)).drawLate) {
                    lateActors.addElement(actor);
                } else {
                    Animation.draw(renderer.getImage(actor.animationSet, actor.kind), graphics,
                            actor.x - cameraX - viewX, actor.y - cameraY - viewY, actor.action, actor.frame, false);
                }
            }
        }
        // One depth-sorted list holds bullets, decorations, scene items, the hero and companion,
        // plus extraActors and late-drawn moving actors when scenery is shown.
        Vector drawList = concatTargets(bullets, decorations);
        if (!this.hero.hideScenery) {
            Vector merged;
            drawList = concatTargets(merged = concatTargets(drawList, extraActors), lateActors);
        }
        Vector withItems;
        (withItems = concatTargets(drawList, sceneItems)).addElement(this.hero);
        if (this.hero.companion != null) {
            withItems.addElement(this.hero.companion);
        }
        Vector sorted;
        int count = (sorted = sortByDepth(withItems)).size();
        Frame heroRect = Animation.frameRect(renderer.getImage(this.hero.animationSet, this.hero.kind),
                ((Hero) this.hero).action, this.hero.frame);
        // heroBox is the same Frame object as heroRect. The two shifts below move x and y of that
        // one rectangle into screen space, changing the Frame returned by frameRect in place.
        Frame heroBox = heroRect;
        heroRect.x += this.hero.x - cameraX - viewX;
        heroBox.y += this.hero.y - cameraY - viewY;
        for (int idx = 0; idx < count; idx++) {
            Walker sprite;
            if ((sprite = (Walker) sorted.elementAt(idx)).visible) {
                if (sprite.kind == 0 && !enemiesHidden) {
                    Creature creature;
                    if ((creature = findEnemyById(sprite.id)).template.id != -1 && creature.awake) {
                        graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                    }
                    graphics.drawImage(shadowImage, sprite.x - cameraX - viewX, sprite.y - cameraY - viewY, 3);
                    if (creature.elite) {
                        int ringX = sprite.x - cameraX - viewX;
                        int ringY = sprite.y - cameraY - viewY;
                        Graphics canvas = graphics;
                        int drawY = ringY;
                        int drawX = ringX;
                        Creature target = creature;
                        GameCore core = this;
                        // The ring animation loads on the first elite drawn. ringFrame advances
                        // every second tick and wraps to 0 right after its last frame index is
                        // drawn.
                        if (ringAnim == null) {
                            core.ringAnim = new Animation("/quanquan.ani");
                        }
                        if (tickCount % 2 == 0) {
                            target.ringFrame++;
                        }
                        Animation.draw(core.ringAnim, canvas, drawX, drawY, 0, target.ringFrame, false);
                        if (Animation.frameCount(core.ringAnim, 0) - 1 == target.ringFrame) {
                            target.ringFrame = 0;
                        }
                    }
                } else if (sprite.kind == 4 && !enemiesHidden) {
                    graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                    graphics.drawImage(shadowImage, sprite.x - cameraX - viewX, sprite.y - cameraY - viewY, 3);
                } else if (sprite.kind == 1) {
                    graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
                    graphics.drawImage(shadowImage, sprite.x - cameraX - viewX, sprite.y - cameraY - viewY, 3);
                }
                if (sprite.awake) {
                    int[] dims = Animation.frameSize(renderer.getImage(sprite.animationSet, sprite.kind), sprite.action,
                            sprite.frame);
                    // The on-screen test treats x as the horizontal centre and y as the bottom
                    // edge of the frame. Inside the screen the buff, enemiesHidden and state 12
                    // rules apply. Outside it the sprite is still drawn plainly unless scenery is
                    // hidden.
                    if (sprite.x - cameraX - viewX + dims[0] / 2 >= 0
                            && sprite.x - cameraX - viewX - dims[0] / 2 <= display.screenWidth
                            && sprite.y - cameraY - viewY >= 0
                            && sprite.y - cameraY - viewY - dims[1] <= display.screenHeight) {
                        if (this.hero.inState(7) && sprite.animationSet == 0 && sprite.kind == 1) {
                            Animation.draw(buffAnim, graphics, sprite.x - cameraX + sprite.offsetX - viewX,
                                    sprite.y - cameraY + sprite.offsetY - viewY - 20, 0, buffFrame, false);
                            if (buffFrame < Animation.frameCount(buffAnim, 0)) {
                                buffFrame++;
                            }
                        }
                        if (!enemiesHidden) {
                            // During state 12, sprites flagged hideOnFlash are not drawn.
                            if (!this.hero.inState(12) || !sprite.hideOnFlash) {
                                Animation.draw(renderer.getImage(sprite.animationSet, sprite.kind), graphics,
                                        sprite.x - cameraX + sprite.offsetX - viewX,
                                        sprite.y - cameraY + sprite.offsetY - viewY, sprite.action, sprite.frame, false);
                            }
                        } else if (sprite.kind != 0 && sprite.kind != 4) {
                            Animation.draw(renderer.getImage(sprite.animationSet, sprite.kind), graphics,
                                    sprite.x - cameraX + sprite.offsetX - viewX,
                                    sprite.y - cameraY + sprite.offsetY - viewY, sprite.action, sprite.frame, false);
                        }
                    } else if (!this.hero.hideScenery) {
                        Animation.draw(renderer.getImage(sprite.animationSet, sprite.kind), graphics,
                                sprite.x - cameraX + sprite.offsetX - viewX,
                                sprite.y - cameraY + sprite.offsetY - viewY, sprite.action, sprite.frame, false);
                    }
                } else if (phase == 11 && sprite.kind == 1) {
                    Animation.draw(flashAnim, graphics, sprite.x - cameraX - viewX, sprite.y - cameraY - viewY,
                            flashAction, flashFrame, false);
                }
                if (sprite.kind == 1 && !((Hero) this.hero).frozen) {
                    if (sprite.id == 0) {
                        if (cursorAnim != null && !this.hero.inState(12) && !this.hero.inState(11)) {
                            // Four cursor frames, each held for two ticks. Tick 13 gives 13 % 8 /
                            // 2 = 2.
                            int cursorFrame = tickCount % 8 / 2;
                            Animation.draw(cursorAnim, graphics, sprite.x - cameraX - viewX,
                                    sprite.y - cameraY - viewY + 3, 0, cursorFrame, false);
                        }
                        drawPickups(graphics, sprite.x - cameraX - viewX, sprite.y - cameraY - viewY - 50);
                        if (this.hero.attackPhase == 1) {
                            // attackBox is a field that is set only when the hero's sprite comes
                            // up in the depth-sorted pass. Enemies sorted before the hero are
                            // tested against the box left from the previous paint; enemies sorted
                            // after it are tested against this paint's box.
                            attackBox = Animation.frameBox(renderer.getImage(sprite.animationSet, sprite.kind),
                                    sprite.action, sprite.frame);
                            if (attackBox != null) {
                                attackBox.x += sprite.x - cameraX - viewX;
                                attackBox.y += sprite.y - cameraY - viewY;
                            }
                        } else {
                            attackBox = null;
                        }
                        int markerCount = unitMarkers.size();
                        int markerIdx = 0;
                        while (true) {
                            if (markerIdx >= markerCount) {
                                break;
                            }
                            int[] marker;
                            if ((marker = (int[]) unitMarkers.elementAt(markerIdx))[0] == 0) {
                                Animation.draw(unitMarkAnim, graphics, sprite.x - cameraX - viewX,
                                        sprite.y - cameraY - viewY - Animation.frameSize(
                                                renderer.getImage(sprite.animationSet, sprite.kind), sprite.action,
                                                sprite.frame)[1] + 5, marker[1],
                                        tickCount / 3 % Animation.frameCount(unitMarkAnim, marker[1]), false);
                                break;
                            }
                            markerIdx++;
                        }
                    } else {
                        Unit unit = findUnitById(sprite.id);
                        int markerCount = unitMarkers.size();
                        for (int markerIdx = 0; markerIdx < markerCount; markerIdx++) {
                            int[] marker;
                            if ((marker = (int[]) unitMarkers.elementAt(markerIdx))[0] == unit.id) {
                                Animation.draw(unitMarkAnim, graphics, sprite.x - cameraX - viewX,
                                        sprite.y - cameraY - viewY - Animation.frameSize(
                                                renderer.getImage(sprite.animationSet, sprite.kind), sprite.action,
                                                sprite.frame)[1] + 5, marker[1],
                                        tickCount / 3 % Animation.frameCount(unitMarkAnim, marker[1]), false);
                                break;
                            }
                        }
                    }
                } else if (sprite.kind == 0 && !enemiesHidden) {
                    Creature creature = findEnemyById(sprite.id);
                    Animation anim = renderer.getImage(sprite.animationSet, sprite.kind);
                    // Plays one route step per paint, using the hero's facing. After the last step
                    // the index resets, the route is dropped and react(1) is called.
                    if (creature.hasRoute) {
                        int step = creature.route[creature.routeIndex];
                        Hero heroRef;
                        creature.playAction(((Walker) (heroRef = instance.hero)).action % 4, step);
                        creature.routeIndex++;
                        if (creature.routeIndex >= creature.route.length) {
                            creature.routeIndex = 0;
                            creature.hasRoute = false;
                            creature.react(1);
                        }
                    }
                    int[] dims = Animation.frameSize(anim, 0, 0);
                    if (phase == 1 && !inMenu) {
                        int statusX = sprite.x - cameraX - viewX;
                        int statusY = sprite.y - cameraY - viewY;
                        int height = dims[1];
                        int drawY = statusY;
                        int drawX = statusX;
                        Graphics canvas = graphics;
                        Unit unit = creature;
                        GameCore core = this;
                        // The status icon sits 10 px above the sprite top, treating any sprite
                        // shorter than 40 px as 40 px tall.
                        if (height < 40) {
                            height = 40;
                        }
                        // statusTicks counts down once per paint, and the status is cleared on the
                        // paint after it goes negative. Only status ids 0..3 draw an icon.
                        if (unit.statusId >= 0) {
                            if (unit.statusTicks < 0) {
                                unit.statusId = -1;
                            } else {
                                unit.statusTicks--;
                                if (unit.statusId < 4) {
                                    Animation.draw(core.statusAnim, canvas, drawX, drawY - height - 10, unit.statusId,
                                            unit.statusTicks / 2 % Animation.frameCount(core.statusAnim, unit.statusId),
                                            false);
                                }
                            }
                        }
                        if (creature.hitType >= 0 && creature.hitType != 4) {
                            updateHitEffect();
                            if (creature.critical) {
                                Animation.draw(critHitAnim, graphics, sprite.x - cameraX - viewX,
                                        sprite.y - cameraY - viewY - dims[1] / 2, 0, creature.hitFrame, false);
                            } else {
                                Animation.draw(hitAnim, graphics, sprite.x - cameraX - viewX,
                                        sprite.y - cameraY - viewY - dims[1] / 2, 0, creature.hitFrame, false);
                            }
                            if (tickCount % 2 == 0) {
                                creature.hitFrame++;
                            }
                            // The end test uses hitAnim's frame count even when critHitAnim is
                            // drawn. hitFrame advances every second tick.
                            if (Animation.frameCount(hitAnim, 0) - 1 == creature.hitFrame) {
                                creature.hitType = -1;
                            }
                        } else {
                            creature.hitType = -1;
                        }
                        creature.particles.draw(graphics, sprite.x - cameraX - viewX,
                                sprite.y - cameraY - viewY - dims[1] / 2);
                        if (attackBox != null && creature.awake) {
                            if (creature.hp <= 0) {
                                // This continue skips everything else for this sprite on this
                                // paint, including its hp bar and emote.
                                continue;
                            }
                            Frame box = Animation.frameRect(anim, sprite.action, sprite.frame);
                            if (GraphicsUtil.isPointInExpandedRect(attackBox.x, attackBox.y, attackBox.width,
                                    attackBox.height, box.x + sprite.x - cameraX - viewX,
                                    box.y + sprite.y - cameraY - viewY, box.width, box.height)) {
                                // Defaults to {100, 0, 0}. While the hero is in state 12 with a
                                // skill set, bonus becomes the values array of the returned
                                // SkillDef, and that array's element 2 is overwritten with the
                                // skill level.
                                int[] bonus;
                                (bonus = new int[3])[0] = 100;
                                bonus[1] = 0;
                                bonus[2] = 0;
                                int attack = this.hero.attack;
                                if (this.hero.inState(12) && instance.hero.lastSkillId != -1) {
                                    SkillDef skill;
                                    (bonus = (skill = MagicSkills.getMagic(instance.hero.lastSkillId)).values)[2] =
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
                                        creature.react(1);
                                    } else {
                                        if (this.hero.inState(2) || this.hero.inState(3) || this.hero.inState(4)
                                                || this.hero.inState(5)) {
                                            specialHit = true;
                                        }
                                        // Only kinds below 10 get knockback or routes. Kind 11
                                        // just reacts, and other kinds from 10 up get no reaction.
                                        if (creature.unitType.kind < 10) {
                                            if (!this.hero.inState(2) && !this.hero.inState(3)) {
                                                // setRoute queues steps that the route block above
                                                // plays one per paint.
                                                if (this.hero.inState(4)) {
                                                    creature.setRoute(new int[]{9, 1, 1});
                                                    creature.react(1);
                                                } else if (this.hero.inState(5)) {
                                                    creature.setRoute(new int[]{6, 1, 1});
                                                    creature.react(-1);
                                                } else if (this.hero.inState(12)) {
                                                    if (this.hero.frame % 5 == 2) {
                                                        creature.react(-1);
                                                    }
                                                } else if (this.hero.inState(10)) {
                                                    creature.setRoute(new int[]{4, 1, 1});
                                                } else {
                                                    creature.react(1);
                                                }
                                            } else {
                                                // States 2 and 3 push the enemy 8 px per hit along
                                                // the hero's facing (action % 4). Facings 0 and 1
                                                // change offsetY by -8 and +8; facings 2 and 3
                                                // change offsetX by -8 and +8.
                                                Hero heroRef;
                                                int dir = ((Walker) (heroRef = this.hero)).action % 4;
                                                int direction = dir;
                                                Creature pushed = creature;
                                                if (direction == 0) {
                                                    pushed.offsetY -= 8;
                                                } else if (direction == 1) {
                                                    pushed.offsetY += 8;
                                                } else if (direction == 2) {
                                                    pushed.offsetX -= 8;
                                                } else if (direction == 3) {
                                                    pushed.offsetX += 8;
                                                }
                                                creature.react(1);
                                                Hero heroRef2;
                                                creature.playAction(((Walker) (heroRef2 = instance.hero)).action % 4, 2);
                                            }
                                        } else if (creature.unitType.kind == 11) {
                                            creature.react(1);
                                        }
                                    }
                                }
                                // hp >= 0 includes a hit that brought hp to exactly 0, so that hit
                                // still shows its number.
                                if (creature.hp >= 0) {
                                    ItemInfo weapon = this.hero.weaponData;
                                    Creature victim = creature;
                                    // With no weaponData yet, this hit only loads it from equip
                                    // slot 0. Particles and status procs begin on the next hit.
                                    if (weapon == null) {
                                        if (victim.game.hero.equipped[0] != null
                                                && victim.game.hero.equipped[0].itemId != -1) {
                                            victim.game.hero.weaponData =
                                                    ItemManager.getDef(9, victim.game.hero.equipped[0].itemId);
                                        }
                                    } else {
                                        ParticleEmitter emitter = victim.particles;
                                        int weaponKind = weapon.index;
                                        ParticleEmitter pe = emitter;
                                        emitter.xs = null;
                                        pe.ys = null;
                                        pe.lifetimes = null;
                                        pe.frames = null;
                                        pe.active = null;
                                        pe.kind = weaponKind;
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
                                        // effectParams[0] is a percent chance tested against
                                        // randomInt(100). The status lasts effectParams[1] * 25
                                        // ticks, so 4 gives 100. Status 3 also heals the hero by
                                        // effectParams[4], capped at maxHp.
                                        if (GraphicsUtil.randomInt(100) < weapon.effectParams[0]) {
                                            victim.statusId = weapon.index;
                                            victim.statusTicks = weapon.effectParams[1] * 25;
                                            victim.statusValue = weapon.effectParams[3];
                                            if (victim.statusId == 3) {
                                                victim.game.hero.hp += weapon.effectParams[4];
                                                if (victim.game.hero.hp > victim.game.hero.maxHp) {
                                                    victim.game.hero.hp = victim.game.hero.maxHp;
                                                }
                                            }
                                        }
                                    }
                                    creature.addDamageNumber(damage);
                                }
                            }
                        } else if (!this.hero.hideScenery) {
                            // With no attack box this paint, offsetX snaps to 0 and offsetY steps
                            // 4 px toward 0 per paint, for example 8, 4, 0. stopMoving runs once
                            // offsetY reaches or passes 0.
                            creature.offsetX = 0;
                            if (creature.offsetY > 0) {
                                creature.offsetY -= 4;
                                if (creature.offsetY <= 0) {
                                    creature.stopMoving();
                                    creature.offsetY = 0;
                                }
                            } else if (creature.offsetY < 0) {
                                creature.offsetY += 4;
                                if (creature.offsetY >= 0) {
                                    creature.stopMoving();
                                    creature.offsetY = 0;
                                }
                            }
                        }
                        // An enemy can hit only in states 2 or 3 (kind 11 also in state 4), with
                        // attackPhase 4, while the hero is not invincible, not in state 11 or 12
                        // and not already dead. A zero-sized hero box never registers a hit.
                        if ((creature.inState(2) || creature.inState(3)
                                || creature.unitType.kind == 11 && creature.inState(4))
                                && instance.hero.invincibleTicks == 0) {
                            Frame box = Animation.frameBox(anim, sprite.action, sprite.frame);
                            if (instance.hero.inState(12) || instance.hero.inState(11)) {
                                continue;
                            }
                            if (box != null) {
                                if (this.hero.hp <= 0 && this.hero.dead) {
                                    continue;
                                }
                                if ((heroBox.width != 0 || heroBox.height != 0)
                                        && GraphicsUtil.isPointInExpandedRect(heroBox.x, heroBox.y, heroBox.width,
                                                heroBox.height, box.x + sprite.x - cameraX - viewX,
                                                box.y + sprite.y - cameraY - viewY, box.width, box.height)
                                        && creature.attackPhase == 4) {
                                    int damage = this.hero.computeDamage(creature.attack, true, creature.attackBonus);
                                    // critShown is set in the floating-number pass whenever a
                                    // negative number is drawn. Here it turns this hit's value
                                    // negative.
                                    if (this.hero.critShown) {
                                        damage = -damage;
                                    }
                                    // State 14 starts only for nonzero damage when the hero is
                                    // neither incapacitated nor already in 14. The number is shown
                                    // either way.
                                    if (damage != 0 && !this.hero.isIncapacitated() && !this.hero.inState(14)) {
                                        shakeLevel = -1;
                                        Hero heroRef;
                                        this.hero.changeState(((Walker) (heroRef = this.hero)).action % 4, 14, 1);
                                    }
                                    this.hero.addDamageNumber(damage);
                                    if (this.hero.hp <= 0) {
                                        // In cheat mode without cheat 8, the hero is refilled to
                                        // maxHp instead of dying.
                                        if (Config.cheatMode && !Config.hasCheat(8)) {
                                            instance.hero.hp = instance.hero.maxHp;
                                        } else {
                                            this.hero.dead = true;
                                            if (!this.hero.inState(15)) {
                                                shakeLevel = -1;
                                                Hero heroRef;
                                                this.hero.changeState(((Walker) (heroRef = this.hero)).action % 4, 15,
                                                        -1);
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
                            if (creature.awake) {
                                if (creature.hp <= 0) {
                                    creature.awake = false;
                                    creature.deathState = 1;
                                }
                            } else if (creature.deathState != -1) {
                                // deathTick rises by 3 per paint: once in this check, once in the
                                // draw argument and once below. Each drawn frame is deathTick / 6.
                                // Starting at 0, the check sees 0, 3, ..., 27 and draws frames
                                // 0,0,1,1,2,2,3,3,4,4. At 30 the test 30 / 6 == 5 ends the
                                // sequence after ten paints; a step of 3 can never skip the 30..35
                                // range.
                                if (creature.deathTick++ / 6 != 5) {
                                    if (creature.deathState == 1) {
                                        Animation.draw(deathAnim, graphics, sprite.x - cameraX - viewX,
                                                sprite.y - cameraY - viewY, creature.deathState,
                                                creature.deathTick++ / 6, false);
                                        creature.deathTick++;
                                    } else {
                                        Animation.draw(spawnAnim, graphics, sprite.x - cameraX - viewX,
                                                sprite.y - cameraY - viewY, creature.deathState,
                                                creature.deathTick++ / 6, false);
                                        creature.deathTick++;
                                    }
                                } else {
                                    creature.deathTick = 0;
                                    if (creature.deathState == 1) {
                                        creature.visible = false;
                                        shakeLevel = -1;
                                        instance.hero.kills++;
                                        // Only the first row whose type matches is counted.
                                        for (int slot = 0; slot < killCounts.length; slot++) {
                                            if (killCounts[slot][0] == creature.typeIndex) {
                                                killCounts[slot][1]++;
                                                break;
                                            }
                                        }
                                        creature.onDeath();
                                    } else {
                                        creature.awake = true;
                                    }
                                    creature.deathState = -1;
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
                        int barX = sprite.x - cameraX - (barWidth + 2) / 2 - viewX;
                        int barY = sprite.y - cameraY - viewY + 2;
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
                } else if (sprite.kind == 6) {
                    Animation anim;
                    Frame box = Animation.frameBox(anim = renderer.getImage(sprite.animationSet, sprite.kind),
                            sprite.action, sprite.frame);
                    if (sprite.visible && box != null && (heroBox.width != 0 || heroBox.height != 0)
                            && GraphicsUtil.isPointInExpandedRect(heroBox.x, heroBox.y, heroBox.width, heroBox.height,
                                    box.x + sprite.x - cameraX - viewX, box.y + sprite.y - cameraY - viewY, box.width,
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
                        if (loss != 0 && !this.hero.isIncapacitated() && !this.hero.inState(14)) {
                            Hero heroRef;
                            this.hero.changeState(((Walker) (heroRef = this.hero)).action % 4, 14, 1);
                        }
                        this.hero.addDamageNumber(loss);
                        if (this.hero.hp <= 0) {
                            if (Config.cheatMode && !Config.hasCheat(8)) {
                                instance.hero.hp = instance.hero.maxHp;
                            } else {
                                this.hero.dead = true;
                                if (!this.hero.inState(15)) {
                                    shakeLevel = -1;
                                    Hero heroRef;
                                    this.hero.changeState(((Walker) (heroRef = this.hero)).action % 4, 15, -1);
                                }
                            }
                        }
                    }
                }
                if (sprite.emoteIndex != -1) {
                    // The pop-in shows frames of action 0 at emoteTick / 3 for 9 paints, then
                    // switches to the looping emote.
                    if (sprite.emotePopping) {
                        Animation.draw(emoteAnim, graphics, sprite.x - cameraX - viewX,
                                sprite.y - cameraY - viewY - Animation.frameSize(
                                        renderer.getImage(sprite.animationSet, sprite.kind), sprite.action,
                                        sprite.frame)[1] + 8, 0, sprite.emoteTick++ / 3, false);
                        if (sprite.emoteTick / 3 == 3) {
                            sprite.emotePopping = false;
                        }
                    } else {
                        Animation.draw(emoteAnim, graphics, sprite.x - cameraX - viewX,
                                sprite.y - cameraY - viewY - Animation.frameSize(
                                        renderer.getImage(sprite.animationSet, sprite.kind), sprite.action,
                                        sprite.frame)[1] + 8, sprite.emoteIndex,
                                tickCount / 3 % Animation.frameCount(emoteAnim, sprite.emoteIndex), false);
                    }
                }
            }
        }
        if (!this.hero.hideScenery) {
            drawForeground(graphics);
            if (!topSprites.isEmpty()) {
                int topCount = topSprites.size();
                for (int idx = 0; idx < topCount; idx++) {
                    Walker sprite = (Walker) topSprites.elementAt(idx);
                    Animation.draw(renderer.getImage(sprite.animationSet, sprite.kind), graphics,
                            sprite.x - cameraX - viewX, sprite.y - cameraY - viewY, sprite.action, sprite.frame, false);
                }
            }
            int npcCount = instance.npcs.size();
            for (int idx = 0; idx < npcCount; idx++) {
                Npc npc;
                if ((npc = (Npc) npcs.elementAt(idx)).awake) {
                    Animation.draw(renderer.getImage(npc.animationSet, npc.kind), graphics, npc.x - cameraX - viewX,
                            npc.y - cameraY - viewY, npc.action, npc.frame, false);
                }
            }
        }
        // Floating numbers are drawn after the sorted pass and foreground, so they sit above every
        // sprite.
        if (phase == 1) {
            for (int idx = 0; idx < count; idx++) {
                Walker sprite;
                if ((sprite = (Walker) sorted.elementAt(idx)).kind == 0 && !enemiesHidden
                        || sprite.kind == 1 && sprite.id == 0) {
                    Unit unit;
                    if (sprite.kind == 1) {
                        unit = this.hero;
                    } else {
                        unit = findEnemyById(sprite.id);
                    }
                    int[] dims = Animation.frameSize(renderer.getImage(sprite.animationSet, sprite.kind), 0, 0);
                    // Up to three entries per unit, each row drawn 5 px higher. Every drawn row
                    // raises damageRise by 1; once it passes 3, addDamageNumber(-1) is called and
                    // the rise resets.
                    for (int row = 2; row >= 0; row--) {
                        if (unit.damageNumbers[row] != -1) {
                            if (unit.damageNumbers[row] > 0) {
                                GraphicsUtil.drawCenteredDigits(graphics, damageDigits, sprite.x - cameraX - viewX,
                                        sprite.y - cameraY - unit.damageRise - viewY - dims[1] - row * 5,
                                        new StringBuffer().append(unit.damageNumbers[row]).append("").toString(),
                                        2 - row, 8, 13);
                            } else if (unit.damageNumbers[row] == 0) {
                                GraphicsUtil.drawSpriteFrame(graphics, damageLabels, sprite.x - cameraX - viewX - 17,
                                        sprite.y - cameraY - viewY - 12 - dims[1] - unit.damageRise - row * 5, 30, 14,
                                        2 - row << 1);
                            } else if (unit.damageNumbers[row] < 0) {
                                GraphicsUtil.drawCenteredDigits(graphics, damageDigits, sprite.x - cameraX - viewX,
                                        sprite.y - cameraY - viewY - dims[1] - unit.damageRise - row * 5,
                                        new StringBuffer().append(-unit.damageNumbers[row]).append("").toString(),
                                        2 - row, 8, 13);
                                GraphicsUtil.drawSpriteFrame(graphics, damageLabels, sprite.x - cameraX - viewX - 17,
                                        sprite.y - cameraY - viewY - 15 - dims[1] - unit.damageRise - row * 5, 30, 14,
                                        (2 - row << 1) + 1);
                                this.hero.critShown = true;
                            }
                            unit.damageRise++;
                        }
                        if (sprite.kind == 1 && sprite.id == 0 && this.hero.recentExp[row] != -1) {
                            GraphicsUtil.drawNumberSprites(graphics, sprite.x - cameraX - 5 - viewX,
                                    sprite.y - cameraY - viewY - 40 - this.hero.expRise - row * 3,
                                    new StringBuffer().append("+").append(this.hero.recentExp[row]).toString(), 2,
                                    false);
                            this.hero.expRise++;
                        }
                    }
                    if (this.hero.expRise > 3) {
                        this.hero.expRise = 0;
                        this.hero.addExpNumber(-1);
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
        if (this.hero.effectShowing) {
            Unit heroUnit = this.hero;
            int effectX = this.hero.x - cameraX - viewX;
            int effectY = this.hero.y - cameraY - viewY;
            int drawX = effectX;
            Graphics canvas = graphics;
            Unit unit = heroUnit;
            GameCore core = this;
            if (unit.effectId != -1 && unit.effectAnim != null) {
                Animation.draw(unit.effectAnim, canvas, drawX, effectY - 30, 0, unit.effectFrame / 2, false);
                unit.effectFrame++;
                // effectFrame / 2 holds each frame for two paints. The effect ends when
                // effectFrame reaches twice the frame count, so 6 frames end at 12.
                if (unit.effectFrame == Animation.frameCount(unit.effectAnim, 0) << 1) {
                    unit.effectId = -1;
                    unit.effectAnim = null;
                    core.hero.effectShowing = false;
                }
            }
        }
        if (this.hero.inState(12)) {
            // Fills the screen white on each paint where the hero's frame % 5 == 2, the same
            // frames on which hit enemies react(-1). Overlays are skipped throughout state 12.
            if (this.hero.frame % 5 == 2) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
            }
        } else {
            GraphicsUtil.drawRegionIfVisible(graphics, cameraX + viewX, cameraY + viewY);
            if (!this.hero.hideScenery && cloudsVisible) {
                drawClouds(graphics, cameraX + viewX, cameraY + viewY);
            }
            if (!this.hero.hideScenery && wuqiVisible) {
                drawWuqi(graphics, cameraX + viewX, cameraY + viewY);
            }
            if (!this.hero.hideScenery && sunshineVisible) {
                Graphics canvas = graphics;
                GameCore core = this;
                if (sunshineAnim == null) {
                    core.sunshineAnim = new Animation("/sunshine.ani");
                }
                Animation.draw(core.sunshineAnim, canvas, 0, 0, 0, tickCount / 3 % 6, false);
            }
        }
        if (isBlockedOverlay()) {
            BorderPainter.drawFrame(graphics, borderImage);
        }
        if (phase != 4 && dialogIndex == -1) {
            drawHud(graphics);
        }
        if (timerVisible) {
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
            if (phase == 1 && Config.skipLevel == -1 && !inMenu) {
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
                int baseX;
                jitterX = (baseX = 0 - comboShake / 2) + GraphicsUtil.randomInt(comboShake);
                int baseY;
                jitterY = (baseY = 0 - comboShake / 2) + GraphicsUtil.randomInt(comboShake);
                comboShake /= 2;
            }
            graphics.drawImage(comboImage, display.screenWidth - 42 + jitterX, jitterY + 30, 0);
            int length = new StringBuffer().append(comboCount).append("").toString().length();
            // Digits are 20 px wide and end at screenWidth - 42, so 125 puts its first digit at
            // screenWidth - 102. Even-index digits jitter opposite to odd ones.
            for (int digit = 0; digit < length; digit++) {
                int parseInt = Integer.parseInt(new StringBuffer().append(comboCount).append("").toString()
                        .substring(digit, digit + 1));
                GraphicsUtil.drawSpriteFrame(graphics, digitImage,
                        display.screenWidth - 42 - (length - digit) * 20 + (digit % 2 == 0 ? -jitterX : jitterX),
                        32 + (digit % 2 == 0 ? jitterY - 4 : 4 - jitterY), 20, 30, parseInt);
            }
        }
        if (hintVisible) {
            Animation.draw(hintArrowAnim, graphics, hintCentered ? display.screenWidth / 2 : display.screenWidth - 10,
                    display.screenHeight, 0, tickCount / 5 % 2, false);
            // hintCentered resets each paint, so it must be set again for every centred frame.
            hintCentered = false;
        }
        // At fadeStep 10 the screen is filled solid: white (0xFFFFFF) for fadeColor 0 and black
        // for 1. topSprites are then drawn again on top of the fill.
        if (fadeColor == 0 && fadeStep == 10) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
            graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
        } else if (fadeColor == 1 && fadeStep == 10) {
            graphics.setColor(0);
            graphics.setClip(0, 0, display.screenWidth, display.screenHeight);
            graphics.fillRect(0, 0, display.screenWidth, display.screenHeight);
        }
        if (fadeStep == 10 && !topSprites.isEmpty()) {
            int topCount = topSprites.size();
            for (int idx = 0; idx < topCount; idx++) {
                Walker sprite = (Walker) topSprites.elementAt(idx);
                Animation.draw(renderer.getImage(sprite.animationSet, sprite.kind), graphics,
                        sprite.x - cameraX - viewX, sprite.y - cameraY - viewY, sprite.action, sprite.frame, false);
            }
        }
    }
}
