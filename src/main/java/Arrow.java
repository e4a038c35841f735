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
			this.facing = GraphicsUtil.random(4);
			if (!this.ready) {
				switch (this.facing) {
				case 0:
					super.offsetX = super.context.hero.offsetX;
					super.offsetY = super.context.cameraY;
					break;

				case 1:
					super.offsetX = super.context.hero.offsetX;
					super.offsetY = super.context.cameraY + GameCore.canvas.screenHeight;
					break;

				case 2:
					super.offsetX = super.context.cameraX;
					super.offsetY = super.context.hero.offsetY;
					break;

				case 3:
					super.offsetX = super.context.cameraX + GameCore.canvas.screenWidth;
					super.offsetY = super.context.hero.offsetY;
					break;
				}
			} else {
				switch (this.facing) {
				case 0:
					super.offsetX = GraphicsUtil.random(GameCore.canvas.screenWidth);
					super.offsetY = super.context.cameraY;
					break;

				case 1:
					super.offsetX = GraphicsUtil.random(GameCore.canvas.screenWidth);
					super.offsetY = super.context.cameraY + GameCore.canvas.screenHeight;
					break;

				case 2:
					super.offsetX = super.context.cameraX;
					super.offsetY = GraphicsUtil.random(GameCore.canvas.screenHeight);
					break;

				case 3:
					super.offsetX = super.context.cameraX + GameCore.canvas.screenWidth;
					super.offsetY = GraphicsUtil.random(GameCore.canvas.screenHeight);
					break;
				}
				// Stores the hero position at spawn time as the target point.
				this.refX = super.context.hero.offsetX;
				this.refY = super.context.hero.offsetY;
			}
			this.setState(0, 0, -1);
			break;

		case 1:
			// placed at a random distance from the hero along its direction
			this.facing = super.context.hero.state % 4;
			// Distance is random(50), which is assumed to lie in 0 to 49.
			int distance = GraphicsUtil.random(50);
			switch (this.facing) {
			case 0:
				super.offsetX = super.context.hero.offsetX;
				super.offsetY = super.context.hero.offsetY - distance;
				break;

			case 1:
				super.offsetX = super.context.hero.offsetX;
				super.offsetY = super.context.hero.offsetY + distance;
				break;

			case 2:
				super.offsetX = super.context.hero.offsetX - distance;
				super.offsetY = super.context.hero.offsetY;
				break;

			case 3:
				super.offsetX = super.context.hero.offsetX + distance;
				super.offsetY = super.context.hero.offsetY;
				break;
			}
			this.setState(0, 0, 1);
			break;
		}
		// The frame count is chosen at random as 2 or 4, whatever the kind.
		if (GraphicsUtil.random(2) == 0) {
			this.frames = 2;
		} else {
			this.frames = 4;
		}
	}

	public final void setOffset(int xOffset, int yOffset) {
	}
}
