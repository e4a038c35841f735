/**
 * Builds an actor from one row of game.blockMover.cache: column 1 goes to the superclass, column 0
 * becomes type and column 3 becomes variant2. Positions round toward zero to a multiple of 4, so
 * 10 becomes 8. Types 3 and 5 cannot turn.
 */
public final class MovingActor extends PathSprite {
    int[] conditions = null;
    int scriptId = -1;
    int type = 0;
    int variant2 = 0;
    boolean started = false;
    boolean canTurn = true;

    public MovingActor(GameCore game, int profileId, int spawnIndex, int x, int y) {
        super(game, (byte) game.blockMover.cache[spawnIndex][1], profileId, (x / 4) << 2, (y / 4) << 2, 3, -1);
        this.type = game.blockMover.cache[spawnIndex][0];
        this.variant2 = game.blockMover.cache[spawnIndex][3];
        if (this.type == 3 || this.type == 5) {
            this.canTurn = false;
        }
        this.started = true;
        this.alignedX = x - (x % 4);
        this.alignedY = y - (y % 4);
    }
}
