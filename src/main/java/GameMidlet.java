/*
 * The MIDlet entry point. The constructor fetches the Display and builds the single static
 * MainCanvas. startApp shows the canvas only on its first call, because of the started flag, so a
 * resume after pauseApp keeps the current screen. destroyApp asks the canvas to end the game and
 * ignores any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public GameMidlet() {
		this.display = null;
		this.started = false;
		this.display = Display.getDisplay(this);
		canvas = new MainCanvas(this);
	}

	protected void startApp() {
		if (!this.started) {
			this.display.setCurrent(GameMidlet.canvas);
			this.started = true;
		}

	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		try {
			GameMidlet.canvas.exitGame();
		} catch (Exception e) {
		}
	}

	private Display display = null;
	private boolean started;
	private static MainCanvas canvas;
}
