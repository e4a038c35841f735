/**
 * A tile id of a .map file: the rectangle of a tile sheet it draws. mirror 1 mirrors the tile
 * left to right and flip 1 mirrors it top to bottom; both together turn it by 180 degrees.
 */
public final class TileEntry {
    int id;
    int sheetId;
    int srcX;
    int srcY;
    int width;
    int height;
    /**
     * Together with flip, 1 here turns the tile by 180 degrees instead of mirroring it left to
     * right.
     */
    int mirror;
    int flip;
}
