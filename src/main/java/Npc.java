/*
 * Holds a non-player character's combat, loot and spawn data on top of Walker. The constructor
 * starts it hidden and movable at skill level 1, with aggro and wander ranges of -1, no inventory,
 * and zero attack, defense, experience and gold.
 */
import java.util.Vector;

public final class Npc extends Walker {

	public int npcType;
	public int attack;
	public int defense;
	public int experience;
	public int[] dropItems;
	public Vector inventory;
	public int gold;
	public int aggroRange;
	public int wanderRange;
	public int spawnX2;
	public int spawnY2;
	public int hitPoints;
	public boolean alive;
	public boolean canMove;
	public int skillLevel;
	public int cooldown;
	public int manaCost;
	public PathSprite mover;

	int unusedA, unusedB, unusedC;
	public int level;

	public Npc(GameCore context, byte visualType, int visualIndex, int layer) {
		super(context, visualType, visualIndex, 0, 0, 0, 0, (byte) 4, 2, layer);
		canMove = true;
		skillLevel = 1;
		aggroRange=-1;
		wanderRange=-1;
		attack=0;
		defense=0;
		experience = 0;
		gold=0;

		inventory=null;
		visible = false;
	}

}
