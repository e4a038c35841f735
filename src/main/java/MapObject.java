/**
 * An object placed on the map by the .map file. type is the 0-based index into the mapsp list of
 * ani.txt; x and y are pixels, already moved by the offset of the object's type.
 */
public final class MapObject {
    /**
     * No constructor. Every field starts at 0 until the .map reader sets it.
     */
    int x;
    int y;
    int type;
}
