/**
 * Runs one monster: the constructor derives its combat stats from a template row and its level,
 * and tick() drives an AI loop in which phase 0 wanders until the hero is within sight, phase 1
 * picks and runs an attack, and phase 3 waits out a cooldown. In phase 1, attackMode chooses
 * between approaching (-1), melee (0) and magic (1). Magic needs two steps in order: spawnSummon
 * first prepares and registers an Npc, and a later tick passes it to skillStore.applySkill.
 * takeDamage and the poison status both clamp hp at 0 and award kill experience through
 * getKillReward. A dead creature counts down respawnTimer in tick and then revives at its aligned
 * home position.
 */
public final class Creature extends PathSprite {
    public int level;
    public boolean elite;
    public AiProfile unitType;
    public MonsterData template;
    /**
     * In this class phase is set only to 0, 1 or 3, and tick has a branch for each of these three
     * values only.
     */
    int phase = 0;             // (0=巡逻,1=出招,3=休息)
    /**
     * Re-chosen on phase-1 ticks according to unitType.magicMode, and used as the switch key once
     * cooldown has run out.
     */
    private int attackMode = -1;       // (-1=冲撞,0=普攻,1=魔法)
    /**
     * Counts down one per tick in phases 1 and 3. It is refilled to 4 by the iq roll or by phase
     * 3, and set to 25 when a spell animation finishes.
     */
    private int cooldown = 4;          // (攻击间隔倒计时)
    public int typeIndex;
    /**
     * Holds the attacker id from the last takeDamage call, and is reset to -1 when the creature
     * dies.
     */
    public int hitBy = -1;
    /**
     * Reset to 0 on every takeDamage call, whoever dealt the hit.
     */
    public int hitFrame = 0;
    public int ringFrame = 0;
    boolean hasRoute = false; // (是否设置走动轨迹)
    int[] route; // (走动轨迹数组)
    int routeIndex = 0;
    boolean persistent;
    ParticleEmitter particles;
    /**
     * Holds the random wander direction, and is also the direction that tryMove checks when
     * respawning.
     */
    private int facing = 0;
    boolean critical = false;
    int fadeTick = 0;
    /**
     * Counts ticks while hp is 0 and is restored to 750 on a successful respawn.
     */
    private int respawnTimer = 750; // (刷新计时器)
    /**
     * Set to 0 on respawn.
     */
    int fadeState = -1;
    private ItemInfo summonTemplate = null; // (召唤技能template)
    private Npc summon = null; // (召唤物)
    /**
     * Index into template.magicSkills chosen by spawnSummon. The magic branch uses it to pick the
     * cast animation.
     */
    private int attackVariant = -1;
    /**
     * Recomputed from template.speed at the start of each live tick, so the halving from status 2
     * lasts one tick and never stacks.
     */
    private int stepSpeed;
    /**
     * Becomes true once a summon is prepared and false after it is applied, so each cast prepares
     * exactly one new Npc.
     */
    private boolean hasSummoned;
    /**
     * Set by moveTowardTarget for kind 11 and consumed on the next live tick that is in range and
     * not knocked back.
     */
    private boolean pendingSpecial;

    public Creature(GameCore game, int monsterType, int id, int x, int y, int level, boolean isBoss) {
        super(game, ElementData.propertyTable[monsterType].animation, id, x, y, 0, -1);
        this.typeIndex = monsterType;
        this.level = level;
        this.elite = isBoss;
        if (ElementData.aiTable == null) ElementData.loadAiTable();
        if (ElementData.propertyTable == null) ElementData.loadProperties();

        this.template = ElementData.propertyTable[this.typeIndex];
        // Each level above 1 adds 20% of the template value, and hp also gets a flat 400. Example:
        // template hp 100 at level 6 gives 100 + 100*5*2/10 + 400 = 600.
        int hp = this.template.hp + (this.template.hp * (this.level - 1) << 1) / 10 + 400;
        // Defense below uses the same 20%-per-level growth. Example: attack 50 at level 3 gives 50
        // + 50*2*2/10 = 70.
        int attack = this.template.powerAttack + (this.template.powerAttack * (this.level - 1) << 1) / 10;
        int defense = this.template.powerDefense + (this.template.powerDefense * (this.level - 1) << 1) / 10;
        this.maxMp = this.template.mp;
        // The kill reward is read later from experience, which is copied from this value, so it is
        // 50 at level 1 and rises by 5 per level.
        this.maxExperience = 45 + 5 * this.level;
        // Level 3 gives 309.
        this.hitRate = (100 + this.level) * 3;
        // This is (level + 5) * 4, so level 3 gives 32. takeDamage subtracts it from the player's
        // critRate to get the crit chance.
        this.critResist = (this.level + 5) << 2;
        // Elites get double maxHp and 1.5 times attack, so attack 70 becomes 105. Defense is the
        // same for elites and normal creatures.
        if (this.elite) {
            this.maxHp = hp << 1;
            this.attack = attack * 3 / 2;
        } else {
            this.maxHp = hp;
            this.attack = attack;
        }
        this.defense = defense;
        // Current health starts full. hp is the live health value, and zero means dead.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.experience = this.maxExperience;
        // The template's ai field indexes the shared AI table, and flying is copied from that
        // profile.
        this.unitType = ElementData.aiTable[this.template.ai];
        this.flying = this.unitType.fly;
        // The emitter draws the weapon particles from the game's /fumo/FM.ani. Both tables are
        // loaded above before anything indexes into them.
        particles = new ParticleEmitter(this.game.cursor, 20, 20);
    }

    /**
     * Rolls each template drop and then each game-wide drop for this type, placing boxes on the
     * 16-pixel tile under the creature. For example, offsetX 37 gives 37/16<<4 = 32. Gold is
     * rolled only when no item box was actually added.
     */
    public final void dropLoot() {
        int dropped = 0;

        for (int i = 0; i < this.template.itemDrops.length; ++i) {
            // Entries are {itemType, itemId, percentChance}. Double rewards doubles the chance, and
            // elites multiply it by 10, so an elite with 5% under double rewards drops at 100%.
            int chance = Config.doubleRewards ? this.template.itemDrops[i][2] << 1 : this.template.itemDrops[i][2];
            if (this.elite) {
                chance *= 10;
            }

            if (chance > GraphicsUtil.randomInt(100)) {
                MapBox box;
                (box = new MapBox(0, this.offsetX / 16 << 4, this.offsetY / 16 << 4)).itemType = this.template.itemDrops[i][0];
                box.itemId = this.template.itemDrops[i][1];
                // dropped is set only when tryAddBox accepts the box, so a rolled item that could
                // not be placed still leaves the gold roll open.
                if (this.game.tryAddBox(box)) {
                    dropped = 1;
                }
            }
        }

        // The drops vector size is read once, before the loop.
        int size = this.game.drops.size();

        for (int i = 0; i < size; ++i) {
            int[] entry;
            // The game's drops entries are {typeIndex, itemType, itemId, percentChance} and apply
            // only to this creature type.
            if ((entry = (int[]) this.game.drops.elementAt(i))[0] == this.typeIndex && (Config.doubleRewards ? entry[3] << 1 : entry[3]) > GraphicsUtil.randomInt(100)) {
                MapBox box;
                (box = new MapBox(0, this.offsetX / 16 << 4, this.offsetY / 16 << 4)).itemType = entry[1];
                box.itemId = entry[2];
                if (this.game.tryAddBox(box)) {
                    dropped = 1;
                }
            }
        }

        if (dropped == 0) {
            // The base 35% gold chance rises by the level of hero skill slot 1, so skill level 5
            // gives 40.
            int goldChance = 35;
            if (this.game.hero.skillBar != null && this.game.hero.skillBar[1] != null && this.game.hero.skillBar[1].skillLevel > 0) {
                goldChance += this.game.hero.skillBar[1].skillLevel;
            }

            if (goldChance > GraphicsUtil.randomInt(100)) {
                MapBox gold;
                (gold = new MapBox(1, this.offsetX / 16 << 4, this.offsetY / 16 << 4)).itemType = this.level + GraphicsUtil.randomInt(10);
                if (Config.doubleRewards) {
                    gold.itemType <<= 1;
                }

                this.game.tryAddBox(gold);
            }

        }
    }

    /**
     * Returns the damage applied, or 0 when the creature is already dead or the computed damage is
     * not positive. factors give a percentage, factors[0] + factors[1]*factors[2]. Player hits
     * also pass through defense, element, crit, variance and skill bonuses, while other hits use
     * power directly.
     */
    public final int takeDamage(int power, boolean flag, int[] factors, int attacker, boolean byPlayer) {
        if (this.hp == 0) {
            return 0;
        } else {
            int damage = 0;
            this.critical = false;
            if (byPlayer) {
                // Example: power 120, defense 20 and factors {100, 10, 2} give
                // (120-20)*(100+20)/100 = 120.
                damage = (power - this.defense) * (factors[0] + factors[1] * factors[2]) / 100;
                this.hitBy = attacker;
                this.hitFrame = 0;
                int weaponElement = this.game.hero.getWeaponElement();
                int elementRate = 100;
                if (this.game.hero.weaponData != null) {
                    // The element rate is a percentage from the weapon element against the
                    // template element, with the weapon's fuHurt[2] as a third input. It stays 100
                    // without a weapon.
                    elementRate = ElementData.calcElementRate(weaponElement, this.template.element, this.game.hero.weaponData.fuHurt[2]);
                }

                damage = damage * elementRate / 100;
                int critChance;
                // Crit chance is a quarter of the gap between the player's critRate and critResist,
                // clamped to 0..30 percent.
                if ((critChance = (this.game.hero.critRate - this.critResist) / 4) < 0) {
                    critChance = 0;
                }

                if (critChance > 30) {
                    critChance = 30;
                }

                if (GraphicsUtil.randomInt(100) < critChance) {
                    // A crit adds half again, so 120 becomes 180. It also makes the game blink and
                    // doubles the shake below.
                    damage += damage / 2;
                    this.critical = true;
                    this.game.startBlink(1);
                }

                // Variance takes off 10% and then adds randomInt(damage/5). Example: 100 becomes
                // 90, then 90 plus a random value below 18.
                damage -= damage / 10;
                damage += GraphicsUtil.randomInt(damage / 5);
                // critFlag on the hero doubles the result after variance.
                if (this.game.hero.critFlag) {
                    damage <<= 1;
                }

                // This early return runs before the combo counters, so hits that would do no
                // damage are not counted.
                if (damage <= 0) {
                    return 0;
                }

                ++this.game.hitCount;
                ++this.game.comboCount;
                // On difficulty 0 with hero skill slot 2 learned, every 50th combo hit gives 10
                // rage and otherwise every 5th hit gives 1. hitCount is not reset on a 50th combo
                // hit.
                if (Config.difficulty == 0 && this.game.hero.skillBar[2] != null && this.game.hero.skillBar[2].skillLevel > 0) {
                    if (this.game.comboCount % 50 == 0) {
                        this.game.hero.addRage(10);
                    } else if (this.game.hitCount % 5 == 0) {
                        this.game.hero.addRage(1);
                        this.game.hitCount = 0;
                    }
                }

                // Each landed hit restarts the combo timer and sets a shake of 5 plus
                // randomInt(5).
                this.game.comboFrames = 0;
                this.game.comboShake = 5 + GraphicsUtil.randomInt(5);
                if (this.critical) {
                    this.game.comboShake <<= 1;
                }

                // The hit makes this creature the hero's shown target and restarts its name
                // display.
                this.game.hero.currentTarget = this;
                this.game.hero.targetNameFrames = 0;
                if (Config.difficulty == 1 && this.game.hero.skillBar != null && this.game.hero.skillBar[2] != null && this.game.hero.skillBar[2].skillLevel > 0) {
                    // This bonus is applied after the counters and the zero check. Skill level 5
                    // adds 20 + 30 = 50%, so 120 becomes 180.
                    damage += damage * (20 + this.game.hero.skillBar[2].skillLevel * 6) / 100;
                }
            } else {
                // Non-player hits skip defense, element, crit and variance, and do not touch combo
                // or target state.
                damage = power * (factors[0] + factors[1] * factors[2]) / 100;
                this.hitBy = attacker;
                this.hitFrame = 0;
            }

            if (damage <= 0) {
                return 0;
            } else {
                this.hp -= damage;
                if (this.isInGroup(1) && this.unitType.kind > 10) {
                    // Kinds above 10 that are in animation group 1 are put back to action 0 and
                    // keep the direction held in state % 4.
                    this.setState(this.state % 4, 0, -1);
                }

                // Because the hp == 0 guard at the top of the method returns early, this death
                // block and its experience award run once per death.
                if (this.hp <= 0) {
                    this.hp = 0;
                    this.hitBy = -1;
                    this.phase = 0;
                    this.game.hero.currentTarget = null;
                    this.game.hero.targetNameFrames = 0;
                    this.game.hero.gainExp(this.getKillReward());
                }

                return damage;
            }
        }
    }

    /**
     * The base is experience (45 + 5*level). It doubles for elites and doubles again under double
     * rewards, then skill slot 0 adds its value as a percentage. Example: level 3 elite with
     * doubled rewards and skill 10 gives 240 + 24 = 264.
     */
    private int getKillReward() {
        int reward = this.experience;
        if (this.elite) {
            reward <<= 1;
        }

        if (Config.doubleRewards) {
            reward <<= 1;
        }

        if (this.game.hero.skillBar != null && this.game.hero.skillBar[0] != null && this.game.hero.skillBar[0].skillLevel > 0) {
            reward += reward * this.game.hero.skillBar[0].skillLevel / 100;
        }

        return reward;
    }

    /**
     * Called once per game tick. While enemiesHidden is set, everything pauses, including the
     * respawn countdown.
     */
    public final void tick() {
        if (this.game.enemiesHidden) return;
        if (this.hp == 0) {
            if (this.respawnTimer > 0) {
                --this.respawnTimer;
                return;
            }
            // After the 750-tick countdown, every 4th animTick snaps the position back to
            // alignedX/alignedY. The creature revives only when tryMove in the facing direction
            // returns 0, and otherwise it retries on a later tick.
            if (this.respawnTimer == 0 && GameCore.animTick % 4 == 0) {
                this.offsetX = this.alignedX;
                this.offsetY = this.alignedY;
                if (this.game.tryMove(this, this.facing) == 0) {
                    this.hp = this.maxHp;
                    this.respawnTimer = 750;
                    this.fadeState = 0;
                    // Resetting statusId clears any status effect carried over from before death.
                    this.statusId = -1;
                    this.visible = true;
                }
            }
        } else {
            // Kind 99 only animates. It has no AI, no status effects and no range checks.
            if (this.unitType.kind == 99) {
                this.updateFrame();
                return;
            }
            this.stepSpeed = this.template.speed;
            // statusId is a status effect. 0 freezes the creature in idle, 1 is poison every 25
            // ticks, and 2 halves the step speed for this tick.
            if (this.statusId != -1) {
                switch (this.statusId) {
                    case 0:
                        if (!this.isInGroup(0)) {
                            this.setState(this.state % 4, 0, -1);
                        }
                        this.phase = 0;
                        // Clearing casting here lets a spell restart once the freeze ends.
                        this.casting = false;
                        return;
                    case 1:
                        if (this.statusTicks % 25 == 0) {
                            // Poison deals between half and 1.5 times statusDamage. It can kill on
                            // its own and grants experience the same way as takeDamage.
                            int poisonDamage = this.statusDamage / 2 + GraphicsUtil.randomInt(this.statusDamage);
                            if (this.hp > 0) {
                                this.hp -= poisonDamage;
                                this.addDamageNumber(poisonDamage);
                            }

                            if (this.hp <= 0) {
                                this.hp = 0;
                                this.hitBy = -1;
                                this.phase = 0;
                                this.game.hero.currentTarget = null;
                                this.game.hero.targetNameFrames = 0;
                                this.game.hero.gainExp(this.getKillReward());
                            }
                        }
                        break;
                    case 2:
                        // There is no break after this case, but it is the last case in the
                        // switch, so control simply leaves it.
                        this.stepSpeed /= 2;
                }
            }

            // This leash uses GameCore.instance.followerRange. Beyond that range the creature
            // drops back to wandering before any other AI runs.
            if (!this.isTargetInRange(GameCore.instance.followerRange)) {
                this.phase = 0;
                this.setLoopForever();
            } else if (this.knockbackX == 0 && this.knockbackY == 0) {
                if (this.pendingSpecial) {
                    if (!this.isInGroup(4)) {
                        // The special move faces the hero and plays action 4 with duration 1, and
                        // it fires only once per pendingSpecial.
                        this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 4, 1);
                    }
                    this.pendingSpecial = false;
                    this.updateFrame();
                    return;
                }

                if (this.phase == 0) {
                    if (!this.unitType.stop && !this.unitType.fly) {
                        // About every 5 ticks there is a roughly 31% chance to pick a new facing,
                        // any of the four.
                        if (GameCore.animTick % 5 == 0 && GraphicsUtil.randomInt(100) <= 30) {
                            this.facing = GraphicsUtil.randomInt(4);
                            this.setState(this.facing, 1, -1);
                        }

                        // Keeps wandering within half of sightRange of the home point. Directions
                        // are 0 up, 1 down, 2 left and 3 right. Example: with sightRange 80, a
                        // creature more than 40 pixels below home and still facing down stops.
                        if (this.offsetY > this.alignedY + this.unitType.sightRange / 2 && this.facing == 1 || this.offsetY < this.alignedY - this.unitType.sightRange / 2 && this.facing == 0 || this.offsetX > this.alignedX + this.unitType.sightRange / 2 && this.facing == 3 || this.offsetX < this.alignedX - this.unitType.sightRange / 2 && this.facing == 2) {
                            this.setLoopForever();
                        }

                        // stepForward returning false means the step was blocked, so the creature
                        // goes idle instead.
                        if (!this.stepForward(this.stepSpeed, true)) {
                            this.setLoopForever();
                        }
                    } else {
                        this.setLoopForever();
                    }

                    // The creature turns aggressive only if its profile sets selfAttack, the hero
                    // is within sight and the hero is alive.
                    if (this.isTargetInRange(this.unitType.sightRange) && this.unitType.selfAttack && this.game.hero.hp > 0) {
                        this.phase = 1;
                    }

                    this.updateFrame();
                    return;
                }

                if (this.phase == 1) {
                    // magicMode 0 is melee only: it uses melee inside attackArea, and otherwise
                    // approaches. For kind 1 the approach is set only when checkRange(0) holds.
                    if (this.unitType.magicMode == 0) {
                        if (this.isTargetInRange(this.unitType.attackArea)) {
                            this.attackMode = 0;
                        } else if (this.unitType.kind == 1) {
                            if (this.checkRange(0)) {
                                this.attackMode = -1;
                            }
                        } else {
                            this.attackMode = -1;
                        }
                    } else if (this.unitType.magicMode == 1) {
                        // magicMode 1 drops melee mode when the hero is within sight. When
                        // approaching, it turns to magic with iq percent odds. Kind 12 also needs
                        // the hero within 5 pixels vertically.
                        if (this.isTargetInRange(this.unitType.sightRange) && this.attackMode == 0) {
                            this.attackMode = -1;
                        }

                        if (this.attackMode == -1) {
                            if (this.unitType.kind == 12) {
                                if (this.checkRange(0) && GraphicsUtil.randomInt(100) < this.unitType.iq && Math.abs(this.offsetY - this.game.hero.offsetY) < 5) {
                                    this.attackMode = 1;
                                }
                            } else if (this.isTargetInRange(this.unitType.sightRange) && this.checkRange(0) && GraphicsUtil.randomInt(100) < this.unitType.iq) {
                                this.attackMode = 1;
                            }

                            // The summon is prepared in the same tick that magic is chosen, before
                            // the cast branch below consumes it.
                            if (this.attackMode == 1 && !this.hasSummoned) {
                                this.spawnSummon();
                                this.hasSummoned = true;
                            }
                        }
                    } else if (this.unitType.magicMode == 2) {
                        // magicMode 2 is hybrid: it uses melee inside attackArea and otherwise
                        // rolls for magic within sight. Leaving attackArea ends melee mode.
                        if (!this.isTargetInRange(this.unitType.attackArea) && this.attackMode == 0) {
                            this.attackMode = -1;
                        }

                        if (this.attackMode == -1) {
                            if (this.isTargetInRange(this.unitType.attackArea)) {
                                this.attackMode = 0;
                            } else if (this.isTargetInRange(this.unitType.sightRange)) {
                                this.attackMode = -1;
                                if (this.checkRange(0) && GraphicsUtil.randomInt(100) < this.unitType.iq) {
                                    this.attackMode = 1;
                                }
                            }

                            if (this.attackMode == 1 && !this.hasSummoned) {
                                this.spawnSummon();
                                this.hasSummoned = true;
                            }
                        }
                    }

                    // An expired cooldown is re-armed to 4 when randomInt(100) exceeds iq, so a
                    // higher iq attacks with fewer pauses.
                    if (this.cooldown <= 0 && GraphicsUtil.randomInt(100) > this.unitType.iq && this.checkRange(0)) {
                        this.cooldown = 4;
                    }

                    // A tick that spends cooldown only idles and never attacks.
                    if (this.cooldown > 0) {
                        --this.cooldown;
                        this.setLoopForever();
                    } else {
                        switch (this.attackMode) {
                            case -1:
                                if (!this.unitType.fly) {
                                    // Walkers approach until they are within a reach of 20. Flyers
                                    // other than kind 12 aim 40 pixels above the hero.
                                    this.stepInDirectionAttack(20, 0, 0);
                                } else if (this.unitType.kind == 12) {
                                    // A kind-12 flyer does not use the steering helper. It only
                                    // closes vertically by stepSpeed until it is within 4 pixels
                                    // of the hero's y.
                                    if (!this.unitType.stop) {
                                        if (this.checkRange(0)) {
                                            this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 1, -1);
                                        }

                                        if (this.isInGroup(1)) {
                                            int step = this.stepSpeed;
                                            if (this.offsetY > this.game.hero.offsetY + 4) {
                                                this.offsetY -= step;
                                            } else if (this.offsetY < this.game.hero.offsetY - 4) {
                                                this.offsetY += step;
                                            }
                                        }
                                    }
                                } else {
                                    this.stepInDirectionAttack(20, 0, -40);
                                }
                                break;

                            case 0:
                                if (this.unitType.kind == 1 && this.isInGroup(2)) {
                                    // This is a per-frame push distance for kind 1 attack frames.
                                    // It assumes the attack animation has at most 16 frames. A
                                    // slowed stepSpeed halves the push.
                                    int[] pushSteps = new int[]{0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                                    if (this.stepSpeed != this.template.speed) {
                                        this.stepInDirection(pushSteps[this.frame] / 2);
                                    } else {
                                        this.stepInDirection(pushSteps[this.frame]);
                                    }
                                }

                                // When the body center reaches twice attackArea, the creature
                                // faces the hero and plays action 2 with duration 1. If the hero
                                // is dead, a movable creature returns to wandering instead.
                                if (this.stepInDirectionAttack(this.unitType.attackArea << 1, 0, 0) && this.checkRange(0)) {
                                    if (this.game.hero.hp <= 0 && !this.unitType.stop) {
                                        this.phase = 0;
                                    } else {
                                        this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 2, 1);
                                    }
                                    break;
                                }

                                // Once the attack animation (group 2) is finished, as
                                // checkRange(1) reports, the creature goes back to approaching.
                                if (this.checkRange(1) && this.isInGroup(2)) {
                                    this.attackMode = -1;
                                }
                                break;

                            case 1:
                                // The magic handling is split by kind: 12, 13, any other kind
                                // except 10 and 11, and finally 10 and 11 together.
                                if (this.unitType.kind != 10 && this.unitType.kind != 11) {
                                    if (this.unitType.kind == 12) {
                                        if (this.checkRange(0) && !this.isInGroup(2) && !this.isInGroup(3) && !this.isInGroup(4) && !this.casting) {
                                            // Kind 12 always casts facing direction 3. Variant 0
                                            // casts with action 2, variant 1 only starts action 3
                                            // and casts later, and any other variant casts with
                                            // action 4.
                                            if (this.attackVariant == 0) {
                                                this.setState(3, 2, 1);
                                                // Applying the prepared summon fires the spell.
                                                // casting blocks a recast until the busy animation
                                                // ends and the 25-tick cooldown below has been set.
                                                this.game.skillStore.applySkill(this.summon, this);
                                                this.hasSummoned = false;
                                                this.casting = true;
                                            } else if (this.attackVariant == 1) {
                                                this.setState(3, 3, 1);
                                            } else {
                                                this.setState(3, 4, 1);
                                                this.game.skillStore.applySkill(this.summon, this);
                                                this.hasSummoned = false;
                                                this.casting = true;
                                            }
                                        } else if (this.checkRange(9) && this.isInGroup(3) && !this.casting) {
                                            this.game.skillStore.applySkill(this.summon, this);
                                            this.hasSummoned = false;
                                            this.casting = true;
                                            this.game.shakeLevel = 1;
                                        } else if ((this.isInGroup(2) || this.isInGroup(3) || this.isInGroup(4)) && this.checkRange(1)) {
                                            this.attackMode = -1;
                                            this.cooldown = 25;
                                            this.casting = false;
                                            this.game.shakeLevel = -1;
                                        }
                                    } else if (this.unitType.kind == 13) {
                                        // Kind 13 casts immediately for every variant while facing
                                        // the hero. The variant only picks action 2, 3 or 4.
                                        if (this.checkRange(0) && !this.isInGroup(2) && !this.isInGroup(3) && !this.isInGroup(4) && !this.casting) {
                                            if (this.attackVariant == 0) {
                                                this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 2, 1);
                                                this.game.skillStore.applySkill(this.summon, this);
                                                this.hasSummoned = false;
                                                this.casting = true;
                                            } else if (this.attackVariant == 1) {
                                                this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 3, 1);
                                                this.game.skillStore.applySkill(this.summon, this);
                                                this.hasSummoned = false;
                                                this.casting = true;
                                            } else {
                                                this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 4, 1);
                                                this.game.skillStore.applySkill(this.summon, this);
                                                this.hasSummoned = false;
                                                this.casting = true;
                                            }
                                        } else if ((this.isInGroup(2) || this.isInGroup(3) || this.isInGroup(4)) && this.checkRange(1)) {
                                            this.attackMode = -1;
                                            this.cooldown = 25;
                                            this.casting = false;
                                            this.game.shakeLevel = -1;
                                        }
                                    } else if (this.checkRange(0) && !this.isInGroup(3) && !this.isInGroup(4) && !this.casting) {
                                        // For other kinds, variant 0 plays action 3 and every
                                        // other variant plays action 4. Both cast at once.
                                        if (this.attackVariant == 0) {
                                            this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 3, 1);
                                        } else {
                                            this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 4, 1);
                                        }

                                        this.game.skillStore.applySkill(this.summon, this);
                                        this.hasSummoned = false;
                                        this.casting = true;
                                    } else if (this.checkRange(1) && (this.isInGroup(3) || this.isInGroup(4))) {
                                        this.attackMode = -1;
                                        this.cooldown = 25;
                                        this.casting = false;
                                    }
                                } else if (this.checkRange(0) && !this.isInGroup(3) && !this.casting) {
                                    this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true), 3, 1);
                                    this.game.skillStore.applySkill(this.summon, this);
                                    this.casting = true;
                                    this.hasSummoned = false;
                                } else if (this.checkRange(1) && this.isInGroup(3)) {
                                    this.attackMode = -1;
                                    this.cooldown = 25;
                                    this.casting = false;
                                }
                        }
                    }

                    this.updateFrame();
                    return;
                }

                if (this.phase == 3) {
                    if (this.cooldown <= 0) {
                        this.phase = 1;
                        this.cooldown = 4;
                    }

                    --this.cooldown;
                }

            }
        }
    }

    /**
     * Picks one magicSkills entry {magicId, level} and builds a fresh Npc from the MagicSkills
     * template for the next cast. Example: with 3 skills, a roll of 37 selects entry 37 % 3 = 1.
     */
    private void spawnSummon() {
        if (this.template.magicSkills == null) {
            return;
        }

        int skillCount = this.template.magicSkills.length;

        this.attackVariant = GraphicsUtil.randomInt(50) % skillCount;
        int[] skill = this.template.magicSkills[this.attackVariant];

        this.summonTemplate = MagicSkills.getMagic(skill[0]);
        this.summon = new Npc(this.game, this.summonTemplate.animId, this.summonTemplate.index, -1);
        this.summon.skillLevel = skill[1];
        SkillStore.register(this.summon);
    }

    public final void moveTowardTarget(int duration) {
        // Only kinds below 10, and kind 11, react. For kind 11 the call is ignored during group 4,
        // and otherwise it has a 20% chance to queue the special move.
        if (this.unitType.kind < 10 || this.unitType.kind == 11) {
            int lastState;
            if (this.unitType.kind == 11) {
                if (this.isInGroup(4)) {
                    return;
                }

                if (GraphicsUtil.randomInt(100) < 20) {
                    this.pendingSpecial = true;
                }
            }

            lastState = Animation.getStateCount(this.game.imageCache.getAnimation(this.animationSet, this.variant)) - 1;
            // lastState/4 is used as the action id, from the state count of the current animation.
            this.setState(this.state % 4, lastState / 4, duration);
        }
    }

    /**
     * Only kinds below 10 accept a route. The array is stored as given and restarts at index 0.
     */
    public final void setRoute(int[] route) {
        if (this.unitType.kind < 10) {
            this.hasRoute = true;
            this.routeIndex = 0;
            this.route = route;
        }
    }

    /**
     * Moves up to steps times 4 pixels in dir, stopping at the first tryMove that is not 0, and
     * then rests in phase 3.
     */
    public final void moveSteps(int dir, int steps) {
        if (this.unitType.kind < 10) {
            if (steps > 10) {
                int toPlayer = this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY, true);
                dir = toPlayer;
                // turn to the neighbouring direction of the same axis
                if (toPlayer % 2 == 0) {
                    dir = toPlayer + 1;
                } else {
                    dir = toPlayer - 1;
                }

                steps -= 10;
            }

            if (this.unitType.kind >= 0) {
                for (int i = 0; i < steps && this.game.tryMove(this, dir) == 0; ++i) {
                    switch (dir) {
                        case 0:
                            this.offsetY -= 4;
                            break;
                        case 1:
                            this.offsetY += 4;
                            break;
                        case 2:
                            this.offsetX -= 4;
                            break;
                        case 3:
                            this.offsetX += 4;
                    }
                }

                this.setLoopForever();
                // Phase 3 waits until cooldown runs out, then returns to phase 1 with cooldown 4.
                this.phase = 3;
            }
        }
    }

    /**
     * Returns true when the body center lies in a cross of two bands around the hero, or within 30
     * pixels of the point 8 pixels above the hero. Example: with reach 20 the horizontal band
     * spans hero x-28 to x+28. Otherwise a movable creature steers toward the hero's y plus
     * offset, steps, and false is returned.
     */
    private boolean stepInDirectionAttack(int reach, int param2, int offset) {
        boolean overlap = false;
        Frame frameRect = Animation.getBodyRect(this.game.imageCache.getAnimation(this.animationSet, this.variant), this.state, this.frame);
        int centerX = this.offsetX;
        int centerY = this.offsetY;
        // The body rectangle's center is used when the current frame has one, and otherwise the
        // raw offset is used.
        if (frameRect != null) {
            centerX += frameRect.x + frameRect.width / 2;
            centerY += frameRect.y + frameRect.height / 2;
        }

        if (GraphicsUtil.containsPoint(this.game.hero.offsetX - reach - 8, this.game.hero.offsetY - 16, (reach << 1) + 16, 16, centerX, centerY) ||
                GraphicsUtil.containsPoint(this.game.hero.offsetX - 8, this.game.hero.offsetY - reach - 16, 16, (reach << 1) + 16, centerX, centerY) ||
                GraphicsUtil.isWithinRadius(centerX, centerY, this.game.hero.offsetX, this.game.hero.offsetY - 8, 30)) {
            overlap = true;
        }

        if (overlap) {
            return true;
        } else {
            if (!this.unitType.stop) {
                if (this.checkRange(0)) {
                    this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY + offset, true), 1, -1);
                    // If the preferred direction is blocked for a walker, the other directionTo
                    // choice (argument false) is tried instead.
                    if (this.game.tryMove(this, this.state % 4) != 0 && !this.unitType.fly) {
                        this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY + offset, false), 1, -1);
                    }
                }

                // When aligned within 4 pixels on either axis and facing the alternative
                // direction, it switches back to the preferred direction if that way is clear.
                if (Math.abs(this.offsetX - this.game.hero.offsetX) <= 4 || Math.abs(this.offsetY - this.game.hero.offsetY - offset) <= 4) {
                    if (this.state % 4 == this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY + offset, false) &&
                            this.game.tryMove(this, this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY + offset, true)) == 0) {
                        this.setState(this.directionTo(this.game.hero.offsetX, this.game.hero.offsetY + offset, true), 1, -1);
                    }
                }

                // Walkers pass true as stepForward's second argument, and flyers pass false.
                this.stepForward(this.stepSpeed, !this.unitType.fly);
            }
            return false;
        }
    }

    /**
     * tryMove checks only the facing direction, not the distance. The offset changes only when it
     * returns 0.
     */
    private boolean stepInDirection(int distance) {
        if (this.game.tryMove(this, this.state % 4) != 0) {
            return false;
        } else {
            switch (this.state % 4) {
                case 0:
                    this.offsetY -= distance;
                    break;
                case 1:
                    this.offsetY += distance;
                    break;
                case 2:
                    this.offsetX -= distance;
                    break;
                case 3:
                    this.offsetX += distance;
            }

            return true;
        }
    }

    /**
     * Measures the radius from the body center (the raw offset without a frame rectangle) to the
     * point 8 pixels above the hero, the same points used by stepInDirectionAttack.
     */
    private boolean isTargetInRange(int range) {
        Frame frameRect = Animation.getBodyRect(this.game.imageCache.getAnimation(this.animationSet, this.variant), this.state, this.frame);
        int centerX = this.offsetX;
        int centerY = this.offsetY;
        if (frameRect != null) {
            centerX += frameRect.x + frameRect.width / 2;
            centerY += frameRect.y + frameRect.height / 2;
        }

        boolean inRange = false;
        if (GraphicsUtil.isWithinRadius(centerX, centerY, this.game.hero.offsetX, this.game.hero.offsetY - 8, range)) {
            inRange = true;
        }

        return inRange;
    }
}
