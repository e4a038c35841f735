import javax.microedition.lcdui.Graphics;

/**
 * A screen that is driven by tick and draw and receives pointer events.
 */
public interface GameScreen {

	public void dispose();

	public void reset();

	public void tick();

	public void draw(Graphics g);

	public void onPointer(int x, int y);

}
