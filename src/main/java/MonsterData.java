/**
 * Holds one monster record as filled by ElementData.loadProperties; revivable defaults to true
 * until overwritten.
 */
public final class MonsterData {
    public String name;
    public int shadow;
    public byte animation;
    public boolean revivable = true;
    public int[][] magicSkills;
    public int ai;
    public int[][] itemDrops;
    public int speed;
    public int element;
    public int hp;
    public int mp;
    public int powerAttack;
    public int powerDefense;
}
