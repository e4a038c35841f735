/*
 * Holds one hero's state: derived stats, inventory, equipment, skills, and the potion and
 * quick-slot logic. recalculateStats rebuilds stats in a fixed order: base values from level, then
 * applyEquipment (item stats, weapon data, set bonus, pet), then applyBonuses from the static
 * SkillStore totals. equipItem instead adjusts the same totals step by step. Throughout, an item
 * kind whose ItemManager.itemTypes id is not 0, 2, 5, 6 or 7 is stackable: its SpawnState.state is
 * a count of at most 50 per bag entry. Costs, status checks and the shield reduction read
 * game.hero rather than this object.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero2 extends PathSprite
{
	/**
	 * Added to a bar slot number to find that slot's definition in MagicSkills, so useRageSkill's
	 * slot 3 reads MAX_SKILL_SLOTS + 3. The field is static and not final, so changing it moves
	 * every bar lookup.
	 */
	static int MAX_SKILL_SLOTS = 10;

	/**
	 * These values are rebuilt from level by recalculateStats. dodgeRate also lowers the miss
	 * chance in computeDamage.
	 */
	public int  level, strength, physique,  intellect,  technique, luck, critRate,dodgeRate;
	
	/**
	 * resetSkillSlots sets maxLevelPoints to level + extraLevelPoints. levelUp adds one and
	 * refills levelPoints to the maximum.
	 */
	public int  maxLevelPoints, levelPoints, skillCount,extraLevelPoints;
	/**
	 * resetSkillSlots rebuilds each attribute as its base plus level.
	 */
	public int  extraSkillPoints, baseStrength,  basePhysique, baseIntellect,  baseTechnique, baseLuck;
	
    public boolean[] achievementsDone; 
    
    public boolean  autoPotion;
    /**
     * Holds SpawnState entries. For stackable kinds, state is the count in that entry (1..50). A
     * non-stackable entry is one item object.
     */
    public Vector   inventory; 
    /**
     * Indexed by item kind, with kinds above 5 mapped to slot 5. Slots 0 to 4 add stats and count
     * toward set bonuses. Slot 5 gives the pet.
     */
    public SpawnState[] equipped;
    boolean dead;
    int invincibleTicks;
    public Hero     pet;
   
    public int      skillPoints;
    public Creature  currentTarget;
    public int      targetNameFrames;
    public boolean  leveledUp;
        
    boolean sceneryHidden, shieldFlag;
    /**
     * Either a fresh zero array or the ItemManager.setEquips row currently applied (the row
     * itself). Index 1 is the tier, and indexes 2 to 5, 8 and 9 are added to maxHp, maxMp, attack,
     * defense, dodgeRate and critRate.
     */
    private int[] setBonus;
    
    public ItemInfo weaponData;
    /**
     * Four skillBook indexes, selected in useSkillSlot by key codes 256, 1024, 16384 and 65536. -1
     * marks an empty slot.
     */
    int[] skillSlots;
    /**
     * Two quick slots, each a {kind, index} pair. A kind of -1 means the slot is empty.
     */
    int[][] quickSlots;
    int[] sideTasks;
    int    mainTask;
    boolean critFlag;
    /**
     * One Npc per MagicSkills magic, indexed by skill number. A skillLevel of 0 means the skill is
     * not learned.
     */
    public Npc[] skillBook;
    public int skillBarSize=4;
    /**
     * Bar skills built by setSkillSlot and setSkillSlotLevel. Slot 3 is the one useRageSkill
     * casts.
     */
    public Npc[] skillBar;

    public int comboCount;
   
    int gemsInlaid;
    boolean skillActive;
    int lastSkillId,lastSkillLevel;

    /**
     * The last three experience gains, newest first. -1 marks a position not yet filled.
     */
    int[] recentExp;
    int  expRise;
    public int killCount;
    
    
    /**
     * Only sets up empty containers and flags. Stats stay at their defaults until recalculateStats
     * or resetHero runs.
     */
    public Hero2(GameCore com, byte id, int x, int y, int x2)
    {
        super(com, (byte) 0, 0, 0, 0, 1, 1);
        // AchievementLoader.achievements has to be loaded first, because its length sizes this
        // array.
        achievementsDone = new boolean[AchievementLoader.achievements.length];
        autoPotion   = true;
        inventory    = new Vector(10, 5);
        equipped     = new SpawnState[6];
        dead  = false;
        invincibleTicks = 0;
        pet   = null;
        leveledUp    = false;
        
        sceneryHidden     = false;
        shieldFlag   = false;
        setBonus     = new int[10]; 
        weaponData   = null;
        skillSlots   = new int[]
        {
            -1, -1, -1, -1
        };
        quickSlots = new int[][]
        {
            {
                -1, -1
            }, 
            {
                -1, -1
            }
        };
           
        // sideTasks is sized by ItemConfig.sideTaskCount. mainTask -1 stands for no main task.
        sideTasks    = new int[ItemConfig.sideTaskCount];
        mainTask  = -1;   
        critFlag     = false;
      
        // Entries start null. resetSkillSlots skips null entries.
        skillBook    =new Npc[MagicSkills.magicCount];
        skillBar     = new Npc[skillBarSize];
       
        comboCount   = 0;
       
        skillActive  = false;
        lastSkillId  = -1;
        lastSkillLevel     = 0;
     
        recentExp    = new int[] { -1, -1, -1 };
     
        expRise = 0;
    }
    
    /**
     * The check reads the status groups of game.hero, not this sprite's own.
     */
    public final boolean isIncapacitated()
    {
        // Any one of statuses 7 to 12 on game.hero blocks skills and consumables that check
        // this.
        if (!game.hero.isInGroup(7) && !game.hero.isInGroup(8) && !game.hero.isInGroup(9) && !game.hero.isInGroup(10) && !game.hero.isInGroup(12) && !game.hero.isInGroup(11))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Casts skillBar[3] regardless of the arguments. Unlike useSkillSlot, it charges no hp, mp or
     * cooldown: the cost is the whole rage bar, taken after skillStore.applySkill.
     */
    public final void useRageSkill(int skillIndex, boolean isPresetSkill)
    {
        if (isIncapacitated())
        {
            return;
        }
        // A skill needs rage above zero, and addRage(-maxRage) below spends all of it.
        if(rage<=0) return;
        Npc skill;
       
        	skill= skillBar[3];
        // This definition is read only for its name in the two banners below.
        ItemInfo slotDef =MagicSkills.getMagic(MAX_SKILL_SLOTS + 3);
        
        
		if(skillBar[3]==null)
		{
           GameCore.showBanner(new StringBuffer().append("$").append(slotDef.name).append("/ki nang chua mo").toString());
           return;
       }
       if(skillBar[3].skillLevel==0)
       {
           GameCore.showBanner(new StringBuffer().append("$").append(slotDef.name).append("/ko the dung skill").toString());
          return;
      }
       
      // computeDamage reads game.hero.lastSkillLevel for the shield reduction, so the last cast's
      // level sets the shield's strength.
      lastSkillId = skill.animationId;
      lastSkillLevel = skill.skillLevel;
      
      ItemInfo def = MagicSkills.getMagic(skill.animationId);
      skillActive = true;
      casting = true;
      // setState keeps this.state % 4 and switches to state 7 for the cast. The type 28 follow-up
      // is queued after it.
      setState(this.state % 4, 7, 1);
      game.buffFrame = 0;
    
      if(def.type == 28)
      {
          queueState(this.state % 4, 11, 1);
      }
      
      game.skillStore.applySkill(skill, this);
      addRage(-maxRage);
  }
  
  /**
   * With skillListPos -1, the skill comes from the slot mapped to the key and must be off
   * cooldown, learned, and paid for. With a list position, those checks, the cost and the cooldown
   * are all skipped. Example: key 1024 with skillSlots[1] = 5 casts skillBook[5].
   */
  public final void useSkillSlot(int key, int skillListPos) 
  {
      if (isIncapacitated())
      {
          return;
      }
      int idx     = -1;
      Npc skill = null;
      
      // slots are selected by key code when no list position is given
      if (skillListPos == -1)
      {
          // Any other key code leaves idx at -1, which shows the banner below.
          switch (key)
          {
              case 256:
                  if (skillSlots[0] != -1)
                  {
                      idx    = skillSlots[0];
                  }
                  break;
              case 1024:
                  if (skillSlots[1] != -1)
                  {
                      idx    = skillSlots[1];
                  }
                  break;
              case 16384:
                  if (skillSlots[2] != -1)
                  {
                      idx    = skillSlots[2];
                  }
                  break;
              case 65536:
                  if (skillSlots[3] != -1)
                  {
                      idx    = skillSlots[3];
                  }
                  break;
                  
      
          }
      }
      else {
          idx     = skillListPos;
                
      }
      
      if(idx==-1)
      {
          GameCore.showBanner("Ki\u0303 n\u0103ng ch\u01b0a s\u0103\u0303n sa\u0300ng");
          return;
      }
      skill     = skillBook[idx];
      if (skillListPos == -1)
      {
          if (skill.cooldown != 0)
          {
              GameCore.showBanner("Ki\u0303 n\u0103ng ch\u01b0a phu\u0323c h\u00f4\u0300i");
              return;
          }
          if (skill.skillLevel == 0)
          {
              GameCore.showBanner("Ko hoc ki nang");
              return;
          }
      }
      lastSkillId = skill.animationId;
      lastSkillLevel = skill.skillLevel;
      
      ItemInfo def = MagicSkills.getMagic(skill.animationId);
      // A type of -1 marks a passive skill. lastSkillId and lastSkillLevel are already updated
      // when it is refused.
      if(def.type == -1)
      {
          GameCore.showBanner("Ki nang thu dong");
          return;
      }
      skillActive = true;
      int paid = 0;
      if (skillListPos == -1)
      {
          // costType 0 pays from game.hero.hp, and any other cost type pays from mp. The pool has
          // to be strictly above the cost: with hp 30 and a cost of 30, the cast is refused rather
          // than dropping hp to 0.
          if (def.costType == 0)
          {
              if (game.hero.hp > skill.manaCost)
              {
                  game.hero.hp -= skill.manaCost;
                  paid = 1;
              }
              else {
                  GameCore.showBanner("Thieu hp");
              }
          }
          else if (game.hero.mp > skill.manaCost)
          {
              game.hero.mp -= skill.manaCost;
              paid = 1;
          }
          else if (Config.freeMana && !Config.hasFlag(8))
          {
              game.hero.mp = game.hero.maxMp;
              paid = 1;
          }
          else {
              GameCore.showBanner("Thieu mana");
          }
          if (paid == 0)
          {
              return;
          }
          // The cooldown comes from the definition at book index idx. It is set only on the key
          // path, after the cost is paid.
          skill.cooldown = MagicSkills.getMagic(idx).delay;
      }
      casting = true;
      setState(this.state % 4, 7, 1);
      game.buffFrame = 0;
      // Skill types 24, 25, 26 and 27 queue follow-up states 8, 9, 10 and 12. Type 26 also
      // restarts game.comboStep.
      if (def.type == 24)
      {
          queueState(this.state % 4, 8, 1);
      }
      else {
          if (def.type == 25)
          {
              queueState(this.state % 4, 9, 1);
          }
          else {
              if (def.type == 26)
              {
                  queueState(this.state % 4, 10, 1);
                  game.comboStep = 0;
              }
              else {
                 if (def.type == 27)
                 {
                     queueState(this.state % 4, 12, 1);
                 }
              }
          }
      }
      
      game.skillStore.applySkill(skill, this);
  }
    
    /**
     * Returns the damage taken off hp. It returns 0 when the hero is already at 0 hp, on a miss,
     * when the raw damage is not positive, or when absorb covers the whole hit. The critical
     * argument is not read: the crit roll below decides critFlag.
     */
    public final int computeDamage(int atkPower, boolean critical, int hitChance)
    {
        if (hp <= 0)
        {
            return 0;
        }
        // Worked example: atkPower 100 against defense 25 gives 65, plus
        // GraphicsUtil.randomInt(10).
        atkPower = atkPower - defense;
        atkPower -= 10;
        int dmg = atkPower + GraphicsUtil.randomInt(10);
        // Miss chance is clamped to 5..30 percent. With hitChance 90 and dodgeRate 18 it is 100 -
        // 72 = 28.
        int missChance = 100 -  (hitChance - dodgeRate);
        if (missChance < 6)
        {
            missChance = 5;
        }
        if (missChance > 30)
        {
            missChance = 30;
        }
        if (GraphicsUtil.randomInt(100) < missChance)
        {
            dmg = 0;
        }
        if (dmg <= 0)
        {
            return 0;
        }
        // A crit adds half, rounded down. For example, 65 becomes 65 + 32 = 97.
        if (GraphicsUtil.randomInt(100) < 5)
        {
            dmg = dmg + dmg / 2;
            critFlag = true;
        }
        else {
            critFlag = false;
        }
        if (dmg < 0)
        {
            dmg = 0;
        }
        // absorb takes damage first. When it covers the hit, the whole hit is absorbed and 0
        // is returned.
        if (absorb >= dmg)
        {
            absorb = absorb - dmg;
            return 0;
        }
        if (absorb < dmg)
        {
            dmg = dmg - absorb;
            absorb = 0;
        }
        if (shieldFlag)
        {
            ItemInfo magicDef = MagicSkills.getMagic(1);
            // The -1 applies to the whole percentage, and integer division rounds down. With
            // fuHurt[0] 10, fuHurt[1] 2 and lastSkillLevel 3, the reduction is 15%, so 80 becomes
            // 80 - 1200/100 = 68.
            dmg = dmg - dmg * (magicDef.fuHurt[0] + magicDef.fuHurt[1] * game.hero.lastSkillLevel - 1) / 100;
        }
        hp -= dmg; 
        // Any damage that reaches hp resets game.hitCount.
        game.hitCount = 0;
        // The return value is the full dmg even when hp had less left. With hp 20 and dmg 50, hp
        // becomes 0 and 50 is returned.
        if (hp < 0)
        {
            hp = 0;
        }
        return dmg;
    }
    
   
    /**
     * The cap is checked on every pass, so extra passes do nothing. Two levels below
     * Config.maxLevel, addLevels(5) gives two level-ups.
     */
    public final void addLevels(int levels)
    {
        for (int i = 0; i < levels; i++)
        {
            if (level < Config.maxLevel)
            {
                levelUp();
            }
        }    
    }
  
  /**
   * Empties the inventory, equipment, pet, target and every slot. Skill levels are zeroed and
   * skill points end at 0, while level is kept. hp and mp are refilled, and experience restarts at
   * 0 against that level's threshold.
   */
  public final void resetHero()
  {
      pet = null;
      inventory.removeAllElements();
      currentTarget = null;
      targetNameFrames     = 0;
     
      // The equipped items are dropped, not returned to the inventory, which was already cleared
      // above.
      for (int i = 0; i < 6; i++)
      {
          equipped[i] = null;
          if (i < 4)
          {
              skillSlots[i] = -1;
          }
          if (i < 2)
          {
              quickSlots[i][0] = -1;
              quickSlots[i][1] = -1;
          }
      }
      resetSkillSlots();
      // A reset hero keeps no Linh Lung, not even what resetSkillSlots gave back. SkillStore starts
      // from zero too, so a store reset before this call (command 39) is not left below zero by
      // the passive bonuses that resetSkillSlots took back.
      skillPoints = 0;
      SkillStore.reset();
      
      // This second rebuild runs after SkillStore.reset, so the totals no longer include any
      // SkillStore bonus.
      recalculateStats();  
      this.maxExperience = expForLevel(level);
      this.hp = maxHp;
      this.mp = maxMp;

      this.experience  = 0;
  }
  
  /**
   * Example: rage 80 with maxRage 100 plus 30 stops at 100. Negative amounts stop at 0.
   */
  public final void addRage(int amount)
  {
      // rage stays within 0..maxRage.
      rage += amount;
      if (rage >= maxRage)
      {
          rage = maxRage;
          return;
      }
      if (rage <= 0)
      {
          rage = 0;
      }
  }

  /**
   * A gain has to push experience strictly past maxExperience. levelUp then resets experience to
   * 0, so any excess is lost: 90 of 100 plus 50 levels up with 0 experience. At the level cap,
   * experience stays pinned at maxExperience, and the level-up effect still starts.
   */
  public final void gainExp( int exp)
  {
      experience += exp;
      recordExp(exp);
      if (experience > maxExperience)
      {
          experience = maxExperience;
          effectFrame = 0;
          dirX = -99;
           // The level-up animation resource is loaded again on each level-up.
           this.effectAnim=new Animation("/levelup.ani");
          if (level < Config.maxLevel)
          {
              levelUp();
          }
      }
  }
  
  public final void recalculateBase()
  {
      
      // Unlike recalculateStats, current values are not clamped. dodgeRate and critRate are
      // rebuilt too, as equipment and bonuses are added on top of them below.
      maxHp =100+ 100* (level - 1)*3/10 + 400;
      
      // The shift is applied to 100 * (level - 1) before the division, so for level 11 maxMp is
      // 100 + 2000/10 + 100 = 400.
      maxMp = 100+ (100* (level- 1) << 1)/10 + 100;
     
      
      attack =  40+ (40* (level - 1))*3/10;
      
      defense=   25+ (25* (level - 1) << 1)/10;
      dodgeRate = (level  + 5) * 3;
      critRate = ((level + 10) << 2);
      
      luck = baseLuck;
      applyEquipment();
      applyBonuses();
      // Unlike recalculateStats, this also resets maxExperience for the current level.
      this.maxExperience = expForLevel(level);
  }
  
  /**
   * Clears the dead flag and refills hp and mp to their current maxima, without rebuilding stats
   * or touching rage or experience.
   */
  public final void restoreHealth()
  {
      this.dead= false;
      
      this.hp = maxHp;
      this.mp = maxMp;

   
      return;
      
      
  }
  
  /**
   * Adds the static SkillStore totals. It is only correct right after the base values are rebuilt,
   * because a second call would add the bonuses twice.
   */
  private void applyBonuses()
  {
      maxHp += SkillStore.hpBonus;
      maxMp += SkillStore.mpBonus;
      
      attack += SkillStore.attackBonus;
      defense += SkillStore.defenseBonus;
      luck += SkillStore.luckBonus;
      critRate += SkillStore.critBonus;
      dodgeRate += SkillStore.dodgeBonus;
    
  }
  
  /**
   * Adds the stats of slots 0 to 4 (item stat indexes 0, 1, 2, 3, 6 and 7 go to maxHp, maxMp,
   * attack, defense, dodgeRate and critRate). It then refreshes the weapon data from slot 0's link
   * (definition table 9), redoes the set bonus, and creates or drops the pet according to slot 5.
   */
  private void applyEquipment()
  {
      // Stops before slot 5. That slot gives a pet instead of stats.
      for (int i = 0; i < equipped.length - 1; i++)
      {
          if (equipped[i] != null)
          {
              maxHp += ItemManager.getStat(equipped[i], 0);
              maxMp += ItemManager.getStat(equipped[i], 1);
              attack += ItemManager.getStat(equipped[i], 2);
              defense += ItemManager.getStat(equipped[i], 3);
              dodgeRate += ItemManager.getStat(equipped[i], 6);
              critRate += ItemManager.getStat(equipped[i], 7);
             
          }
      }
      weaponData = null;
      if (equipped[0] != null && equipped[0].link != -1)
      {
          weaponData = ItemManager.getDef(9, equipped[0].link);
      }
      // The totals were rebuilt without any set bonus, so there is none to take off first.
      setBonus = null;
      applySetBonus();
      if (equipped[5] != null)
      {
          if (pet == null)
          {
              // The pet is built only when none exists, so an existing pet is kept as is.
              pet = new Hero(this.game, (byte) ItemManager.getDefByRef(equipped[5]).index, 0, this.offsetX,this.offsetY, this.state%4);
              return;
          }
      }
      else {
          pet = null;
      }
  }
  
 
  
  /**
   * Clears the four key slots, rebuilds the attributes and level points, refunds and zeroes every
   * learned skill, and then rebuilds stats so the removed passive bonuses leave the totals.
   */
  public final void resetSkillSlots()
  {
      skillSlots[0] = -1;
      skillSlots[1] = -1;
      skillSlots[2] = -1;
      skillSlots[3]=-1;
      // Attributes are rebuilt as base plus level, and every learned skill level is zeroed with
      // its Linh Lung given back at the spell tab's prices (level+1 below index 4, (level+1)/2+1
      // from index 4 on).
      strength = baseStrength + this.level;
      physique = basePhysique + this.level;
      intellect = baseIntellect + this.level;
      technique = baseTechnique + this.level;
      // Points already spent come back, since levelPoints is refilled to the new maximum.
      maxLevelPoints = level + extraLevelPoints;
      levelPoints = maxLevelPoints;
      
      
     
      if(skillBook!=null)
      {	
	        for(int i=0;i<skillBook.length;i++)
	        {
	        	// Refund example: book index 2 at level 3 gives 1 + 2 + 3 = 6 points. Book index 5
	        	// at level 3 gives (1/2+1) + (2/2+1) + (3/2+1) = 1 + 2 + 2 = 5.
	        	for(int m=0;skillBook[i]!=null && m<skillBook[i].skillLevel;m++) skillPoints += i<4 ? m+1 : (m+1)/2+1;
	        	// A passive's bonus goes too: learning it put fuHurt[2] a level into SkillStore.
	        	ItemInfo def = skillBook[i] == null ? null : MagicSkills.getMagic(skillBook[i].animationId);
	        	if(def!=null && def.type==-1 && def.costType==0) SkillStore.registerBonus(def.fuHurt[0], -def.fuHurt[2] * skillBook[i].skillLevel);
	        	if(skillBook[i]!=null) skillBook[i].skillLevel=0;
	        }
      } 
      recalculateStats();
  }

  /**
   * Shifts the history down one place and drops the oldest entry: [5, 3, -1] after a gain of 7
   * becomes [7, 5, 3].
   */
  public final void recordExp(int exp)
  {
      for (int i = 2; i > 0; i--)
      {
          recentExp[i] = recentExp[i - 1];
      }
      recentExp[0] = exp;
  }
  
  /**
   * Each level adds one to the four attributes and to the level points. Skill points grow by the
   * new level / 10 + 1, so reaching level 9 gives 1 and reaching level 10 gives 2. hp and mp are
   * filled only after recalculateStats has set the new maxima.
   */
  private void levelUp()
  {
      if(level >= Config.maxLevel)
      {
          return;
      }
      level++;
      maxLevelPoints++;
      levelPoints = maxLevelPoints;
      skillPoints   += level/10+1;
      maxExperience = expForLevel(level);
      
      experience = 0;
      // leveledUp is only set here. Nothing in this class clears it.
      leveledUp   = true;
      strength++;
      physique++;
      intellect++;
      technique++;
      recalculateStats();
      hp = maxHp;
      mp = maxMp;
     
      return;
      
  }
  
  /**
   * The threshold is (3L + 3)(45 + 5L), capped at 99999. Level 1 needs 6 * 50 = 300, level 10
   * needs 33 * 95 = 3135, and level 80 would need 108135, so it gets 99999.
   */
  private static int expForLevel(int level)
  {
	  int exp=(level*3+3)*(45+level*5);
	  return (exp>99999?99999:exp); 
  }
  
  /**
   * Level 1 gives maxHp 500, maxMp 200, attack 40, defense 25, dodgeRate 18 and critRate 44 before
   * equipment and bonuses. Level 11 gives 800, 400, 160, 75, 48 and 84.
   */
  public final void recalculateStats()
  {
     
      maxHp =100+ 100* (level- 1)*3/10 + 400;
      
      maxMp = 100+ (100* (level- 1) << 1)/10  + 100;
      
      attack =  40+ (40* (level- 1))*3/10;
      defense=   25+ (25* (level- 1) << 1)/10;
      dodgeRate = (level  + 5) * 3;
      critRate = ((level + 10) << 2);
    
      luck    = baseLuck;
     
      applyEquipment();
      applyBonuses(); 
      
      
      // Current hp and mp are cut down when the new maxima are lower, for example after taking off
      // an item.
      if (hp > maxHp)
      {
          hp = maxHp;
      }
      if (mp > maxMp)
      {
          mp = maxMp;
      }
  }

  /**
   * Stat codes follow getStat. Codes 7 and 8, and any unknown code, draw nothing. Appending ""
   * only turns the number into a String.
   */
  public final void drawStat(Graphics g, Image fnt, int stat, int x, int y, int align)
  {
      String text = null;
      switch (stat)
      {
          case  0:
              text = new StringBuffer().append(strength).append("").toString();
              break;
          case  1:
              text = new StringBuffer().append(physique).append("").toString();
              break;
          case  2:
              text = new StringBuffer().append(intellect).append("").toString();
              break;
          case  3:
              text = new StringBuffer().append(technique).append("").toString();
              break;
          case  4:
              text = new StringBuffer().append(levelPoints).append("").toString();
              break;
          case  5:
              text = new StringBuffer().append(attack).append("").toString();
              break;
          case  6:
              text = new StringBuffer().append(defense).append("").toString();
              break;
          case  9:
              
              text = new StringBuffer().append(luck).append("").toString();
              // Luck is drawn with style 2 when skillCount is nonzero, and with style 0 otherwise.
              GraphicsUtil.drawSmallNumber(g, fnt, x, y, text, skillCount == 0 ? 0 : 2, false);
              return;
          case 10:
              
        	  text = new StringBuffer().append(skillPoints).append("").toString();
        	  GraphicsUtil.drawSmallNumber(g, fnt, x, y, text, 0, false); 
        	  
              return;
          case 11:
              text = new StringBuffer().append(dodgeRate).append("").toString();
              break;
          case 12:
            
              text = new StringBuffer().append(critRate).append("").toString();
              break;
          default:
              return;
      }
      GraphicsUtil.drawSmallNumber(g, fnt, x, y, text, 0, false);
  }
  
  /**
   * Returns 0 for a code with no case, including 7 and 8.
   */
  public final int getStat(int stat)
  {
      int value = 0;
      switch (stat)
      {
          case  0:
              value = strength;
              break;
          case  1:
              value = physique;
              break;
          case  2:
              value = intellect;
              break;
          case  3:
              value = technique;
              break;
          case  4:
              value = levelPoints;
              break;
          case  5:
              value = attack;
              break;
          case  6:
              value = defense;
              break;
          case  9:
              value = luck;
              break;
          case 10:
              value = skillPoints;
              break;
          case 11:
              value = dodgeRate;
              break;
          case 12:
              value = critRate;
              break;
         
      }
      return value;
 }
  
  /**
   * Adds up state over every matching inventory entry, so stacks split across entries are summed.
   * Equipped items are not counted.
   */
  public final int countItems(SpawnState item)
  {
      int total = 0;
      int     i;
      int     count = inventory.size();
      for (i = 0; i < count; i++)
      {
          SpawnState spawnState = (SpawnState) inventory.elementAt(i);
        		  
          if (spawnState.kind == item.kind && spawnState.index == item.index)
          {
              total += spawnState.state;
          }
      }
      return total;
  }
  
  /**
   * Subtracts matching state counts from quantity, first across the inventory and then across all
   * six equipped slots, and succeeds once quantity reaches 0. Asking for 60 with stacks of 50 and
   * 20 succeeds at the second stack. With no match, even a quantity of 0 gives false.
   */
  public final boolean hasItem(int kind, int index, int quantity)
  {
      int i;
      int j    = inventory.size();
      for (i = 0; i < j; i++)
      {
          SpawnState spawnState = (SpawnState) inventory.elementAt(i);
          if (spawnState.kind == kind && spawnState.index == index)
          {
              quantity -= spawnState.state;
              if (quantity <= 0)
              {
                  return true;
              }
           }
      }
      for (i = 0; i < 6; i++)
      {
          SpawnState worn = equipped[i];
          if (equipped[i] != null && worn.kind == kind && worn.index == index)
          {
              quantity -= worn.state;
              if (quantity <= 0)
              {
                  return true;
              }
          }
          
         
      }
      return false;
  }
  
  /**
   * Takes one unit from the first matching entry. A stackable entry loses one count and is removed
   * at 0. A single item entry is removed whole.
   */
  public final boolean consumeItem(SpawnState item)
  {
     
      int     count      = inventory.size();
      for (int i = 0; i < count; i++)
      {
          SpawnState entry = (SpawnState) inventory.elementAt(i);
          if (entry.kind == item.kind && entry.index == item.index)
          {
              if (ItemManager.itemTypes[entry.kind].id != 0 && ItemManager.itemTypes[entry.kind].id != 2 && ItemManager.itemTypes[entry.kind].id != 5 && ItemManager.itemTypes[entry.kind].id != 6 && ItemManager.itemTypes[entry.kind].id != 7)
              {
                  entry.state--;
                  if (entry.state <= 0)
                  {
                      inventory.removeElementAt(i);
                  }
              }
              else {
                  inventory.removeElementAt(i);
              }
              
              return false;
          }
      }
      return false;
  }
  
  // a qty of -99 consumes every matching item
  public final boolean consumeItems(int kind, int index, int qty)
  {
      int count = inventory.size();
      // i is not advanced after a match, so the same entry, or the one that slid into its place,
      // is checked again. count is re-read after each removal. Example: qty 3 with stacks of 2 and
      // 5 takes two units from the first stack, which is removed, then one from the second, which
      // is left with 4, and returns true.
      for (int i = 0; i < count; )
      {
          SpawnState spawn = (SpawnState) inventory.elementAt(i);
          
          if (spawn.kind == kind && spawn.index == index)
          {
              if (ItemManager.itemTypes[spawn.kind].id != 0 && ItemManager.itemTypes[spawn.kind].id != 2 && ItemManager.itemTypes[spawn.kind].id != 5 && ItemManager.itemTypes[spawn.kind].id != 6 && ItemManager.itemTypes[spawn.kind].id != 7)
              {
                  spawn.state--;
                  if (qty != -99)
                  {
                      qty--;
                  }
                  if (spawn.state <= 0)
                  {
                      inventory.removeElementAt(i);
                  }
                  
              }
              else
              {
                  inventory.removeElementAt(i);
                  if (qty != -99)
                  {
                      qty--;
                  }
              }
              
              count = inventory.size();
              if (qty <= 0 && qty != -99)
              {
                  return true;
              }
              continue;
          }
          i++;
      }
     
      // Without -99, false means fewer than qty units were found. The units already taken are not
      // put back.
      if (qty == -99)
      {
          return true;
      }
      return false;
	}

  /**
   * Stackable kinds are fed to addItemToBag in chunks of at most 50 using the caller's object, so
   * item.state is overwritten: n = 120 goes in as 50, 50 and 20. Single item kinds get n fresh
   * references.
   */
  public final void addItems(SpawnState item, int n)
  {
      
      int     remaining             = n;
      if (ItemManager.itemTypes[item.kind].id != 0 && ItemManager.itemTypes[item.kind].id != 2 && ItemManager.itemTypes[item.kind].id != 5 && ItemManager.itemTypes[item.kind].id != 6 && ItemManager.itemTypes[item.kind].id != 7)
      {
          while (remaining > 0)
          {
              if (remaining > 50)
              {
                  item.state = 50;
                  remaining -= 50;
              }
              else {
                  item.state = remaining;
                  remaining -= item.state;
              }
              addItemToBag(item);
          }
          return;
      } else {
             for (int i = 0; i < remaining; i++)
             {
                 // One new bag item per unit, as stacks are copied above: the caller's object (a
                 // shop's list entry) must not be shared, or one inlay or equip would change all.
                 addItemToBag(ItemManager.newRef(item.kind, item.index));
             }
          
      }
    }

  /**
   * Uses one unit from the chosen quick slot and clears the slot once none is held. Pending key
   * input is cleared afterwards.
   */
  public final void useQuickSlot(boolean firstSlot)
  {
      
      int     kind, index;
      if (firstSlot)
      {
          kind   = quickSlots[0][0];
          index  = quickSlots[0][1];
      }
      else {
          kind   = quickSlots[1][0];
          index  = quickSlots[1][1];
      }
      
      if (kind == -1)
      {
          return; 
      }
      // A slot whose items went another way gives nothing, and is cleared below.
      if (hasItem(kind, index, 1))
      {
          applyItemStats(ItemManager.newRef(kind, index));
      }
      if (!hasItem(kind, index, 1))
      {
          if (firstSlot)
          {
              quickSlots[0][0] = -1;
              quickSlots[0][1] = -1;
          }
          else {
              quickSlots[1][0] = -1;
              quickSlots[1][1] = -1;
          }
      }
      GameCore.display.clearKeys();
  }
   
  /**
   * Replaces the bar slot with a fresh level 1 skill, so a higher level previously set there is
   * lost. The pet's stats are refreshed after the bar changes.
   */
  public final void setSkillSlot(int slot)
  {
  

      // Bar skill definitions sit at MAX_SKILL_SLOTS + slot in MagicSkills.
      ItemInfo def  = MagicSkills.getMagic(MAX_SKILL_SLOTS + slot);
      skillBar[slot] = new Npc(this.game, def.animId, def.index, 1);
      skillBar[slot].skillLevel = 1;
      
      if (pet != null)
      {
          pet.refreshStats();
      }
  }
    
  /**
   * Like setSkillSlot, but with a chosen level and a banner naming the opened skill.
   */
  public final void setSkillSlotLevel(int slot, int level)
  {
      // -1 clears the slot; clearing slot 2 also switches the game back to mode 0
      // (setTransformMode).
      if (level == -1)
      {
          skillBar[slot] = null;
          if (slot == 2)
          {
              game.setTransformMode(0, true);
          }
          return;
      }
      ItemInfo def  = MagicSkills.getMagic(MAX_SKILL_SLOTS + slot);
      skillBar[slot] = new Npc(this.game, def.animId, def.index, 1);
      skillBar[slot].skillLevel = level;
      if (pet != null)
      {
          pet.refreshStats();
      }
      GameCore.showBanner(new StringBuffer().append("Mo ki nang than khi:$").append(def.name).append("/").toString());
  }
  
  /**
   * A stackable item merges into the first matching stack below 50. Any overflow, or a count with
   * no stack to join, goes into new stacks of at most 50 made by ItemManager.newRef, so the passed
   * object is never stored. A single item is stored as is, and type id 2 is equipped at once.
   */
  public final void addItemToBag(SpawnState spawn)
  {
      SpawnState bagItem;
      if (ItemManager.itemTypes[spawn.kind].id != 0 && ItemManager.itemTypes[spawn.kind].id != 2 && ItemManager.itemTypes[spawn.kind].id != 5 && ItemManager.itemTypes[spawn.kind].id != 6 && ItemManager.itemTypes[spawn.kind].id != 7)
      {
          int     count       = inventory.size();
          for (int i = 0; i < count; i++)
          {
              bagItem = (SpawnState) inventory.elementAt(i);
              if (spawn.kind == bagItem.kind && spawn.index == bagItem.index && bagItem.state < 50)
              {
                  bagItem.state += spawn.state;
                  if (bagItem.state <= 50)
                  {
                      return;
                  }
                  spawn.state = bagItem.state - 50;
                  bagItem.state = 50;
                  // Only the first stack with room takes part. Example: a stack at 45 plus 20
                  // becomes 50, and the remaining 15 starts a new stack below.
                  break;
              }
          }
          while (spawn.state > 0)
          {
              bagItem = ItemManager.newRef(spawn.kind, spawn.index);
              if (spawn.state > 50)
              {
                  bagItem.state = 50;
              }
              else {
                  bagItem.state = spawn.state;
              }
              inventory.addElement(bagItem);
              // spawn.state can drop below 0 here, which ends the loop. 120 becomes stacks of 50,
              // 50 and 20.
              spawn.state -= 50;
          }
          return;
      }
      inventory.addElement(spawn);
      if (ItemManager.itemTypes[spawn.kind].id == 2)
      {
          equipItem(spawn);
          return;
      }
  }
  
 
  /**
   * Refuses items whose rank is above level. Otherwise the item moves out of the inventory into
   * its slot, the old item goes back to the inventory, and the totals are adjusted by the
   * difference before the set bonus is redone. hp and mp are not clamped here.
   */
  public final boolean equipItem(SpawnState spawn)
  {
      if (ItemManager.getDefByRef(spawn).rank > level)
      {
          GameCore.showBanner("Thiet bi ko dap ung dc cap do",PetMenu.panelWidth);
          return false;
      }
      
      // Only a weapon replaces the weapon's data; other slots leave it as it is.
      if (spawn.kind == 0)
      {
          weaponData = null;
      }
   
      if (spawn.kind == 0 && spawn.link != -1)
      {
          weaponData = ItemManager.getDef(9, spawn.link);
      }
      // Kinds 0 to 5 use their own slot number, and every higher kind shares slot 5.
      int slot = spawn.kind > 5 ? 5 :  spawn.kind;
      if (slot == 5)
      {
          // Slot 5 is filled only when empty and the item stays in the inventory. The pet is
          // rebuilt on every call.
          if (equipped[slot] == null)
          {
              equipped[slot] = spawn;
          }
          pet = new Hero(this.game, (byte) ItemManager.getDefByRef(spawn).index, 0, this.offsetX,this.offsetY ,this.state%4);
          return true;
        } 
          inventory.removeElement(spawn);
          if (equipped[slot] != null)
          {    

              
              inventory.addElement(equipped[slot]);
              maxHp -= ItemManager.getStat(equipped[slot], 0);
              maxMp -= ItemManager.getStat(equipped[slot], 1);
              attack -= ItemManager.getStat(equipped[slot], 2);
              defense -= ItemManager.getStat(equipped[slot], 3);
              
              dodgeRate -= ItemManager.getStat(equipped[slot], 6);
              critRate -= ItemManager.getStat(equipped[slot], 7);
              equipped[slot] = null;
              
              
              
          }
          this.equipped[slot] = spawn;
          maxHp += ItemManager.getStat(this.equipped[slot], 0);
          maxMp += ItemManager.getStat(this.equipped[slot], 1);
          attack += ItemManager.getStat(this.equipped[slot], 2);
          defense += ItemManager.getStat(this.equipped[slot], 3);
        
          
          
          dodgeRate += ItemManager.getStat(this.equipped[slot], 6);
          critRate += ItemManager.getStat(this.equipped[slot], 7);
        
          applySetBonus();
          return true;
      
       
      
  }

  /**
   * Takes off the previous set bonus, then counts equipped item indexes over slots 0 to 4. The
   * first index held by three or more of them selects tier 5 when all five match and tier 3
   * otherwise; four pieces still give tier 3. Example: indexes 7, 7, 7, 7, 2 look up setEquips row
   * {7, 3}.
   */
  private boolean applySetBonus()
  {
      // A fresh zero array has tier 0, so only a row actually applied is subtracted.
      if (setBonus != null && setBonus[1] != 0)
      {
          maxHp -= setBonus[2];
          maxMp -= setBonus[3];
          attack -= setBonus[4];
          defense -= setBonus[5];
          
          dodgeRate -= setBonus[8];
          critRate -= setBonus[9];
       
      }
      setBonus = new int[10];
      int[][] occurrences = new int[5][2];
      int     count;
      int     setIdx;
      int id =0;
			count= 0;
			setIdx =0;
      for (int i = 0; i < 5; i++)
      {
          if (equipped[i] != null)
          {
              count = 0;
              while (count < 5)
              {
                  if (occurrences[count][0] == equipped[i].index)
                  {
                      occurrences[count][1]++;
                      break;
                  }
                  count++;
              }
              if (count == 5)
              {
                  count = 0;
                  for (setIdx = 0; setIdx < 5; setIdx++)
                  {
                      if (occurrences[setIdx][1] == 0)
                      {
                          occurrences[setIdx][0] = equipped[i].index;
                          occurrences[setIdx][1] = 1;
                          break;
                      }
                  }
              }
          }
      }
      count = 0;
      setIdx =0;
      while (count < occurrences.length)
      {
          if (occurrences[count][1] >= 3)
          {
              id      = occurrences[count][0];
              setIdx  = occurrences[count][1];
              if (setIdx != 5)
              {
                  setIdx = 3;
              }
              break;
          }
          count++;
      }
      // Without three matching pieces, setBonus stays a zero array and nothing is added.
      if (count == 5)
      {
          return false;
      }
      // If no setEquips row matches the index and tier, the zero array is added, which changes
      // nothing.
      for (count = 0; count < ItemManager.setEquips.length; count++)
      {
          if (ItemManager.setEquips[count][0] == id && ItemManager.setEquips[count][1] == setIdx)
          {
              setBonus = ItemManager.setEquips[count];
              break;
          }
      }
      maxHp += setBonus[2];
      maxMp += setBonus[3];
      attack += setBonus[4];
      defense += setBonus[5];
      dodgeRate += setBonus[8];
      critRate += setBonus[9];
      return true;
   }
  
  /**
   * Puts back whatever is in the item's slot, not necessarily the passed object, and rebuilds all
   * stats from scratch. That rebuild also redoes the set bonus.
   */
  public final void unequipItem(SpawnState spawn)
  {
      int slot = spawn.kind > 5 ? 5 :  spawn.kind;
      // Pet kinds only drop the pet. equipped[5] keeps its item.
      if (slot == 5)
      {
          pet = null;
          return;
      }
      inventory.addElement(equipped[slot]);
      equipped[slot] = null;
      recalculateStats();
  }
  
 
  
  public final void autoUseItems()
  {
      if (hp <= 0 || !autoPotion)
      {
          return;
      }
      // Fires below half the maximum. With maxHp 500 that means hp under 250.
      if (hp < maxHp / 2)
      {
          autoUsePotion(0);
      }
      // The mp check runs even when the hp check already used an item, so one call can use potions
      // for both.
      if (mp < maxMp / 2)
      {
          autoUsePotion(1);
      }
      
  }

  /**
   * If no quick slot holds a statIndex restorer, the first empty slot is filled from the bag and
   * used. If that empty slot finds nothing, no item is used. With both slots holding other items,
   * the first usable bag item is used without being slotted.
   */
  private void autoUsePotion(int statIndex)
  {
      ItemInfo itemDef;
      int     k;
      SpawnState        found;
      SpawnState        spawn    = null;
      // Up to two items can be used here, one per quick slot whose item restores statIndex and is
      // still held. A slot whose item runs out is refilled from the bag or cleared.
      for (k = 0; k < 2; k++)
      {
          if (quickSlots[k][0] != -1)
          {
              itemDef   = ItemManager.getDef(quickSlots[k][0], quickSlots[k][1]);
              if (itemDef.fuHurt[statIndex] != 0)
              {
                  spawn     = ItemManager.refOf(itemDef);
                  if (hasItem(spawn.kind, spawn.index, 1))
                  {
                      applyItemStats(spawn);
                  }
                  if (!hasItem(spawn.kind, spawn.index, 1))
                  {
                      if ((found = findUsableItem(statIndex)) != null)
                      {
                          quickSlots[k][0] = found.kind;
                          quickSlots[k][1] = found.index;
                      }
                      else
                      {
                          quickSlots[k][0] = -1;
                          quickSlots[k][1] = -1;
                      }
                  }
              }
          }
      }
      if (spawn == null)
      {
          for (k = 0; k < 2; k++)
          {
              if (quickSlots[k][0] == -1)
              {
                  if ((found = findUsableItem(statIndex)) != null)
                  {
                      quickSlots[k][0] = found.kind;
                      quickSlots[k][1] = found.index;
                      applyItemStats(found);
                      
                      if (!hasItem(found.kind, found.index, 1))
                      {
                          if ((found = findUsableItem(statIndex)) != null)
                          {
                              quickSlots[k][0] = found.kind;
                              quickSlots[k][1] = found.index;
                          }
                          else
                          {
                              quickSlots[k][0] = -1;
                              quickSlots[k][1] = -1;
                          }
                      }
                     return;
                 }
                 return;
              }
          }
          if ((found = findUsableItem(statIndex)) == null)
          {
              return;
          }
          applyItemStats(found);
      }
  }
  
  /**
   * Returns the first inventory entry of type id 1 whose definition restores statIndex, so the
   * inventory order (see sortInventory) decides which potion is picked.
   */
  private SpawnState findUsableItem(int statIndex)
  {
      int     i;
      int     j    = inventory.size();
      for (i = 0; i < j; i++)
      {
          SpawnState entry = (SpawnState) inventory.elementAt(i);
          if (ItemManager.itemTypes[entry.kind].id == 1 && ItemManager.getDefByRef(entry).fuHurt[statIndex] != 0)
          {
              return entry;
          }
      }
      return null;
  }

  /**
   * Zeroes this hero's kill and combo counts together with three GameCore statics.
   */
  public final void resetCombatCounters()
  {
      killCount  = 0;
      GameCore.pickupCount= GameCore.cappedSpellCount= GameCore.completedSideTasks= comboCount = 0;
    
  }
  
  
  
  /**
   * hp and mp are capped at their maxima, but attack and defense are not. Whether or not the item
   * was held, consumeItem then takes one matching unit. Example: hp 400 of 500 with fuHurt[0] 150
   * ends at 500.
   */
  public final void applyItemStats(SpawnState spawn)
  {
     ItemInfo itemDef = ItemManager.getDefByRef(spawn);
     // fuHurt[2] and [3] go both into attack/defense now and into SkillStore. They show at once
     // and survive the next recalculateStats, which reapplies SkillStore.
     this.hp += itemDef.fuHurt[0];
     this.mp += itemDef.fuHurt[1];
     this.attack += itemDef.fuHurt[2];
     this.defense += itemDef.fuHurt[3];
     
      
     SkillStore.attackBonus +=itemDef.fuHurt[2];
     SkillStore.defenseBonus +=itemDef.fuHurt[3] ;
     SkillStore.intellectBonus +=itemDef.fuHurt[4];
     SkillStore.staminaBonus +=itemDef.fuHurt[5];     
     SkillStore.dodgeBonus +=itemDef.fuHurt[6];
     SkillStore.critBonus += itemDef.fuHurt[7];
     
     if (this.mp > maxMp)
     {
         this.mp = maxMp;
     }
     if (this.hp > maxHp)
     {
         this.hp = maxHp;
     }
     consumeItem(spawn);
       
  }
  
  /**
   * Rebuilds the inventory ordered by kind and then by index, following the ItemManager catalogue.
   * Entries with the same kind and index keep their order. k is stepped back after each removal so
   * the entry that slid into place is checked too.
   */
  public final void sortInventory()
  {
      Vector sorted = new Vector(10);
      int     count     = inventory.size();
      int     i;
      int     j;
      for (i = 0; i < ItemManager.itemTypes.length; i++)
      {
          for (j = 0; j < ItemManager.itemTypes[i].items.length; j++)
          {
              for (int k = 0; k < count; k++)
              {
                  SpawnState spawn = (SpawnState) inventory.elementAt(k);
                  if (spawn.kind == i && spawn.index == j)
                  {
                      sorted.addElement(spawn);
                      inventory.removeElementAt(k);
                      k--;
                      count--;
                  }
              }
          }
          if (count == 0)
          {
              break;
          }
      }
      // The field now points at a new Vector, so a reference to the old one no longer tracks the
      // bag.
      inventory = sorted;
  }
  
  public final Vector itemsOfKinds(int[] kinds)
  {
      Vector result  = new Vector(10);
      int     count     = inventory.size();
      // Results are grouped in the order of kinds, so a repeated kind gives repeated entries.
      for (int j = 0; j < kinds.length; j++)
      {
          for (int i = 0; i < count; i++)
          {
              SpawnState item = (SpawnState) inventory.elementAt(i);
              if (item.kind == kinds[j])
              {
                  result.addElement(item);
              }
          }
      }
      return result;
  }
  
  /**
   * The returned Vector holds the bag's own entries, selected by the type id of their kind.
   */
  public final Vector itemsOfType(int typeId)
  {
      Vector result   =new Vector(5, 5);
      int     count      = inventory.size();
      for (int i = 0; i < count; i++)
      {
          SpawnState item = (SpawnState) inventory.elementAt(i);
          if (ItemManager.itemTypes[item.kind].id == typeId)
          {
              result.addElement(item);
          }
      }
      return result;
  }
  
  /**
   * Checks status groups in order and uses the first match. Groups 0 and 1 start attack state 2 at
   * once, while groups 2, 3 and 4 queue the next step (3, 4, 5). Group 3 also restarts
   * game.comboStep. Any other group does nothing.
   */
  public final void comboAttack() 
  {
      if (isInGroup(1) || isInGroup(0))
      {
          setState(this.state % 4, 2, 1);
          
      }
      else if (isInGroup(2))
      {
          queueState(this.state % 4, 3, 1);
      }
      else if (isInGroup(3))
      {
          queueState(this.state % 4, 4, 1);
          game.comboStep = 0;
      }
      else if (isInGroup(4))
      {
          queueState(this.state % 4, 5, 1);
      }
      
  }

  /**
   * Returns -1 when no weapon data is loaded. Otherwise the weapon definition's index is mapped
   * through ElementData to an element number.
   */
  public final int getWeaponElement()
  {
      int element      = -1;
      if (weaponData != null)
      {
          element      = ElementData.elementOf(ElementData.elementName(weaponData.index));
      }
      return element;
  }
}
