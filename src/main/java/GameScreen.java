import javax.microedition.lcdui.Graphics;

/**
 * A screen that is driven by update and draw and receives pointer events.
 */
public interface GameScreen {

	public void update();

	public void reset();

	public void release();

	public void draw(Graphics g);

	public void onPointer(int baseItem, int slotType);

}
