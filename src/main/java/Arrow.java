/**
 * Projectile built as a Walker, with its start position picked from the kind.
 */
public final class Arrow extends Walker {
	int kind;
	int facing;
	boolean placed;
	int prevX;
	int prevY;
	int refX;
	int refY;
	boolean ready;
	int offsets[];
	int frames;
	boolean spawned;

	public Arrow(GameCore game, byte type, int walkerType, int xPos, int yPos, int kind) {
		super(game, type, 0, xPos, yPos, 0, 0, (byte) 4, 6, -1);
		this.ready = false;
		this.spawned = false;
		this.frames = 4;
		// ready is always true here, so kind 0 always takes the random-position branch below and
		// the hero-aligned branch is never used.
		this.ready = true;
		this.kind = kind;
		this.placed = true;
		this.prevX = super.offsetX;
		this.prevY = super.offsetY;
		switch (kind) {
		case 0:
			// enters from a random screen edge
			this.facing = GraphicsUtil.randomInt(4);
			if (!this.ready) {
				switch (this.facing) {
				case 0:
					super.offsetX = super.game.hero.offsetX;
					super.offsetY = super.game.cameraY;
					break;

				case 1:
					super.offsetX = super.game.hero.offsetX;
					super.offsetY = super.game.cameraY + GameCore.display.screenHeight;
					break;

				case 2:
					super.offsetX = super.game.cameraX;
					super.offsetY = super.game.hero.offsetY;
					break;

				case 3:
					super.offsetX = super.game.cameraX + GameCore.display.screenWidth;
					super.offsetY = super.game.hero.offsetY;
					break;
				}
			} else {
				switch (this.facing) {
				case 0:
					super.offsetX = super.game.cameraX + GraphicsUtil.randomInt(GameCore.display.screenWidth);
					super.offsetY = super.game.cameraY;
					break;

				case 1:
					super.offsetX = super.game.cameraX + GraphicsUtil.randomInt(GameCore.display.screenWidth);
					super.offsetY = super.game.cameraY + GameCore.display.screenHeight;
					break;

				case 2:
					super.offsetX = super.game.cameraX;
					super.offsetY = super.game.cameraY + GraphicsUtil.randomInt(GameCore.display.screenHeight);
					break;

				case 3:
					super.offsetX = super.game.cameraX + GameCore.display.screenWidth;
					super.offsetY = super.game.cameraY + GraphicsUtil.randomInt(GameCore.display.screenHeight);
					break;
				}
				// Stores the hero position at spawn time as the target point.
				this.refX = super.game.hero.offsetX;
				this.refY = super.game.hero.offsetY;
			}
			this.setState(0, 0, -1);
			break;

		case 1:
			// placed at a random distance from the hero along its direction
			this.facing = super.game.hero.state % 4;
			// Distance is random(50), which is assumed to lie in 0 to 49.
			int distance = GraphicsUtil.randomInt(50);
			switch (this.facing) {
			case 0:
				super.offsetX = super.game.hero.offsetX;
				super.offsetY = super.game.hero.offsetY - distance;
				break;

			case 1:
				super.offsetX = super.game.hero.offsetX;
				super.offsetY = super.game.hero.offsetY + distance;
				break;

			case 2:
				super.offsetX = super.game.hero.offsetX - distance;
				super.offsetY = super.game.hero.offsetY;
				break;

			case 3:
				super.offsetX = super.game.hero.offsetX + distance;
				super.offsetY = super.game.hero.offsetY;
				break;
			}
			this.setState(0, 0, 1);
			break;
		}
		// The frame count is chosen at random as 2 or 4, whatever the kind.
		if (GraphicsUtil.randomInt(2) == 0) {
			this.frames = 2;
		} else {
			this.frames = 4;
		}
	}

	public final void setOffset(int xOffset, int yOffset) {
	}
}
