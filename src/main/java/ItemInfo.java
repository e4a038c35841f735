/**
 * Plain data holder with the same field set as a skill definition. It has no behaviour of its own.
 */
public final class ItemInfo {
    public String intro;
    public int index;
    public int rank;
    public int imageId;
    public int hurt;
    public int cost;
    public int[] fuHurt;
    public String name;
    public int costType;
    public int area;
    public int type;
}
