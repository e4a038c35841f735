/**
 * Plain data holder for an item definition (ItemManager.loadData) and for a skill definition
 * (MagicSkills.loadMagicData). It has no behaviour of its own. fuHurt starts with the three values a
 * skill's @fuhurt holds; items replace it with their eight stats.
 */
public final class ItemInfo {
    public String intro;
    public int index;
    public int rank;
    public int imageId;
    public int hurt;
    public int cost;
    public int[] fuHurt = new int[3];
    public String name;
    public int costType;
    public int area;
    public int type;
    public boolean sortable = true;
    public byte animId;
    public int delay;
}
