/**
 * Places a projectile sprite when it is created, using the camera and hero positions held by
 * GameCore. Kind 0 picks a random facing and starts on the matching edge of the visible area, at a
 * random point along it, and records the hero's position at that moment as its target. Kind 1
 * takes the hero's facing and starts randomInt(50) units from the hero in that direction.
 * setOffset has an empty body, so calling it on an arrow moves nothing.
 */
public final class Arrow extends Walker {
	int kind;
	int facing;
	boolean alive;
	int startX;
	int startY;
	int targetX;
	int targetY;
	boolean homing;
	int offsets[];
	int stepSize;
	boolean nearTarget;

	public Arrow(GameCore game, byte type, int walkerType, int xPos, int yPos, int kind) {
		super(game, type, 0, xPos, yPos, 0, 0, (byte) 4, 6, -1);
		this.homing = false;
		this.nearTarget = false;
		this.stepSize = 4;
		// homing is always true here, so kind 0 always takes the random-position branch below and
		// the hero-aligned branch is never used.
		this.homing = true;
		this.kind = kind;
		this.alive = true;
		// startX and startY keep the offsets as the Walker constructor left them, before the
		// placement below moves the arrow.
		this.startX = super.offsetX;
		this.startY = super.offsetY;
		switch (kind) {
		case 0:
			// enters from a random screen edge
			this.facing = GraphicsUtil.randomInt(4);
			if (!this.homing) {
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
				// Facing 0 and 1 use the top and bottom edge with a random x across the screen
				// width; facing 2 and 3 use the left and right edge with a random y.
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
				// The target is a snapshot of the hero's position at spawn; nothing in this class
				// updates it.
				this.targetX = super.game.hero.offsetX;
				this.targetY = super.game.hero.offsetY;
			}
			this.setState(0, 0, -1);
			break;

		case 1:
			// placed at a random distance from the hero along its direction
			this.facing = super.game.hero.state % 4;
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
		// The step size is chosen at random as 2 or 4, whatever the kind.
		if (GraphicsUtil.randomInt(2) == 0) {
			this.stepSize = 2;
		} else {
			this.stepSize = 4;
		}
	}

	public final void setOffset(int xOffset, int yOffset) {
	}
}
