import javax.microedition.lcdui.Image;

/**
 * An item type: items hold the variants that shops filter by their hurt value.
 */
public final class ItemData {
	public int id;
	public String imagePath;
	public Image icon;
	public ItemInfo[] items;
}
