import javax.microedition.lcdui.Image;

/**
 * A tile sheet named by a .map file. The image stays null until TileMap first needs it.
 */
public final class TileSheet {
    int id;
    String path;
    /**
     * This stays null until first use, so code drawing from a sheet must load it first.
     */
    Image image;
}
