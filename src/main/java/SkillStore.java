import java.util.Vector;

/**
 * The skill manager. Its statics hold the passive-bonus totals that Hero2.applyBonuses adds into
 * the hero's stats (GameStorage saves and loads them) and prepare each learned skill instance; an
 * instance, kept by the game, launches skills and runs their effects.
 *
 * A skill instance is an Npc: animationSet is the skill's @aniID (drawn from the "magic" list of
 * ani.txt, variant 2), animationId its index in magic.txt, skillLevel its level and cooldown the
 * frames until it can be cast again. While an effect runs, the same Npc also keeps its caster in
 * mover, the attack power of the cast in attack and the units it has already hit in inventory.
 *
 * What a cast does follows its magic.txt record:
 * - type -1 is a passive and is never launched; types 24 to 28 are the hero's special moves, whose
 *   hero state (8 to 12) does the hitting, so their effect only plays on the caster;
 * - type 1 strikes ahead: the effect is placed area pixels in front of the caster, in bullets
 *   (drawn above the map);
 * - any other type bursts around the caster: the effect stays on the caster, in effects (drawn
 *   with the sprites);
 * - while the effect plays once, every opponent within area pixels of it is hit once, with power
 *   caster attack + hurt scaled by the percentage fuHurt[0] + fuHurt[1] * level, the same formula
 *   as the hero's skill melee; cost * level is the HP or MP price (costtype) and delay the cooldown.
 */
public final class SkillStore {
    static int hpBonus;
    static int mpBonus;
    static int attackBonus;
    static int defenseBonus;
    static int intellectBonus;
    static int staminaBonus;
    static int dodgeBonus;
    static int critBonus;
    static int luckBonus;

    private GameCore game;

    public SkillStore(GameCore game) {
        this.game = game;
    }

    /**
     * Clears the bonus totals before the skill book is rebuilt, so the bonuses registered next
     * start from zero.
     */
    static void init() {
        hpBonus = 0;
        mpBonus = 0;
        attackBonus = 0;
        defenseBonus = 0;
        intellectBonus = 0;
        staminaBonus = 0;
        dodgeBonus = 0;
        critBonus = 0;
        luckBonus = 0;
    }

    /**
     * Full reset for a restarted game: the totals go back to zero as for a new game.
     */
    static void reset() {
        init();
    }

    /**
     * Prepares a skill instance after it is created, loaded or changes level: its price is the
     * skill's cost times its level.
     */
    static void register(Npc skill) {
        ItemInfo def = MagicSkills.getMagic(skill.animationId);
        // A cost of 5 at level 3 gives 15. Call this again after a level change, or the price
        // stays the old one.
        skill.manaCost = def.cost * skill.skillLevel;
    }

    /**
     * Adds a passive bonus. The types are the labels of MagicSkills.appendTypeName and the order
     * of an item's fuHurt stats: 0 HP, 1 MP, 2 attack, 3 defense, 4 intellect, 5 stamina, 6 dodge,
     * 7 crit.
     */
    static void registerBonus(int type, int amount) {
        // Types outside 0 to 7 are ignored.
        switch (type) {
        case 0:
            hpBonus += amount;
            break;
        case 1:
            mpBonus += amount;
            break;
        case 2:
            attackBonus += amount;
            break;
        case 3:
            defenseBonus += amount;
            break;
        case 4:
            intellectBonus += amount;
            break;
        case 5:
            staminaBonus += amount;
            break;
        case 6:
            dodgeBonus += amount;
            break;
        case 7:
            critBonus += amount;
            break;
        }
    }

    /**
     * Launches a skill cast by the hero, the pet or a monster. The effect starts at the caster,
     * facing the caster's way; launching an effect that is still running starts it again.
     */
    void applySkill(Npc skill, PathSprite caster) {
        ItemInfo def = MagicSkills.getMagic(skill.animationId);
        // Passives only add bonuses. Launching one does nothing and leaves it out of both effect
        // lists.
        if (def.type == -1) {
            return;
        }
        // The caster's facing is its direction 0 to 3 from state = group * 4 + direction.
        int dir = caster.state % 4;
        skill.mover = caster;
        // A fresh hit list on every launch. A relaunch can therefore hit the same targets again.
        skill.inventory = new Vector(3);
        if (caster instanceof Hero) {
            // The hero's attack uses power, which includes his bonuses. Other casters use attack.
            // Both values are taken once, at launch.
            skill.attack = ((Hero) caster).power + def.hurt;
        } else {
            skill.attack = caster.attack + def.hurt;
        }
        // Starts on the caster. Type 1 then moves it area pixels ahead. Example: area 40 facing
        // left gives offsetX - 40.
        skill.offsetX = caster.offsetX;
        skill.offsetY = caster.offsetY;
        Vector list = this.game.effects;
        if (def.type == 1) {
            switch (dir) {
            case 0:
                skill.offsetY -= def.area;
                break;
            case 1:
                skill.offsetY += def.area;
                break;
            case 2:
                skill.offsetX -= def.area;
                break;
            case 3:
                skill.offsetX += def.area;
                break;
            }
            list = this.game.bullets;
        }
        // An animation with one state per direction plays the caster's facing, otherwise state 0.
        if (Animation.getStateCount(this.game.imageCache.getAnimation(skill.animationSet, skill.variant)) < 4) {
            dir = 0;
        }
        // Group 0, so the state number equals the direction.
        skill.setState(dir, 0, 1);
        skill.frame = 0;
        skill.visible = true;
        skill.initialized = true;
        // A skill that is still running is not added twice. It stays in the list it was first put
        // in.
        if (!this.game.effects.contains(skill) && !this.game.bullets.contains(skill)) {
            list.addElement(skill);
        }
    }

    /**
     * One tick of every running effect: an effect on the caster follows it, opponents in reach
     * take their hit, and an effect whose animation has played once is removed.
     */
    void update() {
        // Effects and bullets are ticked alike. The type decides the behaviour, not the list.
        Vector[] lists = {this.game.effects, this.game.bullets};
        for (int l = 0; l < lists.length; l++) {
            Vector list = lists[l];
            for (int i = 0; i < list.size(); i++) {
                Npc skill = (Npc) list.elementAt(i);
                ItemInfo def = MagicSkills.getMagic(skill.animationId);
                // Everything but a type 1 strike stays on the caster, so the caster must stay set
                // until the effect ends.
                if (def.type != 1) {
                    skill.offsetX = skill.mover.offsetX;
                    skill.offsetY = skill.mover.offsetY;
                }
                // Special moves 24 to 28 leave the hitting to the hero's state and only play here.
                if (def.type < 24 || def.type > 28) {
                    // A monster caster hits the hero. The hero or the pet hits enemies.
                    if (skill.mover instanceof Creature) {
                        hitHero(skill, def);
                    } else {
                        hitEnemies(skill, def);
                    }
                }
                skill.updateFrame();
                // loopCount reaches 0 once the animation has played through. Clearing mover and
                // inventory drops the references the finished effect held.
                if (skill.loopCount == 0) {
                    skill.visible = false;
                    skill.mover = null;
                    skill.inventory = null;
                    list.removeElementAt(i);
                    // Steps back so the element moved into slot i is not skipped.
                    i--;
                }
            }
        }
    }

    /**
     * A cast by the hero or the pet hits each living enemy within area once, through
     * Creature.takeDamage like the hero's skill melee; the pet's hits skip the player-only rules.
     */
    private void hitEnemies(Npc skill, ItemInfo def) {
        // The percentage is fuHurt[0] + fuHurt[1] * level, worked out inside takeDamage.
        int[] factors = {def.fuHurt[0], def.fuHurt[1], skill.skillLevel};
        int count = this.game.enemies.size();
        for (int i = 0; i < count; i++) {
            Creature target = (Creature) this.game.enemies.elementAt(i);
            // Dead, hidden or uninitialised enemies and enemies already hit by this cast are
            // skipped.
            if (target.hp <= 0 || !target.visible || !target.initialized || skill.inventory.contains(target)) {
                continue;
            }
            if (!GraphicsUtil.isWithinRadius(skill.offsetX, skill.offsetY, target.offsetX, target.offsetY, def.area)) {
                continue;
            }
            // Recorded before the damage is dealt, so each enemy is hit at most once per cast even
            // if it stays in reach.
            skill.inventory.addElement(target);
            // The last argument is true only for the hero's own casts. The pet's hits skip the
            // player-only rules.
            int damage = target.takeDamage(skill.attack, true, factors, 0, skill.mover instanceof Hero2);
            if (damage != 0) {
                target.moveTowardTarget(1);
                // A negative number marks a critical hit for the floating-number pass.
                target.addDamageNumber(target.critical ? -damage : damage);
            }
        }
    }

    /**
     * A monster's cast hits the hero once when in reach, through Hero2.computeDamage with the
     * caster's hit rate, unless the hero is still invulnerable after a revive or in his special
     * states 11 and 12. The hit and death reactions are those of a monster's melee hit.
     */
    private void hitHero(Npc skill, ItemInfo def) {
        Hero2 hero = this.game.hero;
        // Invulnerability after a revive, special states 11 and 12, and an earlier hit by the same
        // cast all block the hit.
        if (hero.hp <= 0 || hero.invincibleTicks != 0 || hero.isInGroup(11) || hero.isInGroup(12) || skill.inventory.contains(hero)) {
            return;
        }
        if (!GraphicsUtil.isWithinRadius(skill.offsetX, skill.offsetY, hero.offsetX, hero.offsetY, def.area)) {
            return;
        }
        skill.inventory.addElement(hero);
        // Attack 50, fuHurt {100, 10} and level 2 give 50 * 120 / 100 = 60.
        int power = skill.attack * (def.fuHurt[0] + def.fuHurt[1] * skill.skillLevel) / 100;
        int damage = hero.computeDamage(power, true, skill.mover.hitRate);
        // A negative number marks the hit as critical for the floating numbers.
        if (hero.critFlag) {
            damage = -damage;
        }
        // The hit reaction (group 14) is not restarted while the hero is already in it or is
        // incapacitated.
        if (damage != 0 && !hero.isIncapacitated() && !hero.isInGroup(14)) {
            hero.setState(hero.state % 4, 14, 1);
        }
        hero.addDamageNumber(damage);
        if (hero.hp <= 0) {
            // The hp refill perk saves the hero except in modal state 8.
            if (Config.cheatMode && !Config.hasCheat(8)) {
                hero.hp = hero.maxHp;
            } else {
                hero.dead = true;
                // The death state is entered only once, even if later casts hit the dead hero
                // again.
                if (!hero.isInGroup(15)) {
                    this.game.shakeLevel = -1;
                    hero.setState(hero.state % 4, 15, 1);
                }
            }
        }
    }
}
