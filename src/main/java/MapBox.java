/**
 * A box lying on the map, kept in GameCore.boxes. Kind 0 is an item dropped by a monster,
 * kind 1 is dropped gold, and kinds 2 and up are the chests and gathering points of the map
 * script (its "@type" plus 2). The kind is also the box.ani state the box is drawn with.
 */
public final class MapBox {
    int kind;
    int x;
    int y;
    /**
     * Item kind given on pick-up; -99 makes a chest pay money. For gold drops (kind 1) it is the
     * amount of money.
     */
    int itemType;
    /**
     * Item index within itemType.
     */
    int itemId;
    /**
     * Number of items a chest or gathering point gives; for a money chest the amount of money.
     */
    int count;
    /**
     * Position of the box in its map script; {map, index} is recorded once the box is taken.
     */
    int index;

    /**
     * itemType, itemId, count and index start at 0. The creator fills them in after construction
     * for the kinds that use them.
     */
    public MapBox(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }
}
