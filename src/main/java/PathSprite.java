/**
 * A Walker that moves toward a pixel target in one of two ways, plus combat stats and a short list
 * of floating damage numbers. At speed 4 it asks PathFinder for a list of 16-pixel tiles and walks
 * them one step per call; at any other speed it moves straight along each axis. The caller invokes
 * stepToward or slideToward once per tick until it returns true. The path and its index persist
 * between calls, and they are cleared when the walk ends.
 */
public class PathSprite extends Walker {

    public boolean walks = false;
    public boolean pathing = false;
    public boolean walkPending = false;
    public int alignedX;
    public int alignedY;
    public int walkTargetX;
    public int walkTargetY;
    public int walkSpeed;
    public int walkEndFacing;

    /**
     * Holds {tileX, tileY} pairs that are walked from the last index down to 0; it is null when no
     * path is being followed.
     */
    private int[][] pathTiles;
    int pathIndex;

     public int dirX = -1;
     public int effectFrame = 1;
     public int statusId = -1;
     public int statusTicks = 1;
     public int statusDamage = 0;
     Animation effectAnim;
     public int absorb;
     int turnCounter = 0;

     public int hp = 1;
     public int mp = 1;
     public int experience = 1;
     public int rage = 0;

     public int maxExperience = 1;
     public int maxHp = 1;
     public int maxMp = 1;
     public int maxRage = 100;

     public boolean casting = false;

     public int attack;
     public int defense;
     public int hitRate;
     public int critResist;
    /**
     * Holds three slots, newest first, where -1 marks an empty slot.
     */
    int[] damageNumbers = {-1, -1, -1};
     int damageRise = 0;
     int idleTicks = 0;

	public PathSprite(GameCore context, byte animationSet, int animationId, int x, int y, int variant, int layer) {
            // Both the position passed to Walker and aligned values truncate toward zero to a
            // multiple of 4: for x=13, 13/4=3 and 3<<2=12, matching 13-13%4=12.
            super(context, animationSet, animationId, x/4<<2, y/4<<2, 0, 0, (byte) 4, variant, layer);
            alignedX = x - x % 4;
            alignedY = y - y % 4;
	}

     /**
      * Keeps the three most recent floating damage numbers, newest at index 0; the oldest entry is
      * dropped on each push, and -1 marks an empty slot.
      */
     public final void addDamageNumber(int value) {
         for (int i = 2; i > 0; --i) {
            damageNumbers[i] = damageNumbers[i - 1];
         }
         damageNumbers[0] = value;
    }

    /**
     * Returns true once the target is reached, or at once when no path is found; it returns false
     * while still moving.
     */
    public final boolean stepToward(int targetX, int targetY, int moveSpeed){
        //速度为4时按寻路结果逐格移动
        if(moveSpeed == 4){
            int x;
            int y;
            if(pathTiles == null){
                PathFinder pathfinder = new PathFinder(this.game, this);
                // The start tile leans toward the target side; when moving right, offsetX=42
                // (42%16=10>8) gives tile 3 and offsetX=40 gives tile 2, while moving left, 42
                // gives 2 and 40 gives 1.
                x = targetX > offsetX ? ((offsetX % 16) > 8 ? offsetX / 16 + 1 : offsetX / 16) : ((offsetX % 16) > 8 ? offsetX / 16 : offsetX / 16 - 1);
                y = targetY > offsetY ? ((offsetY % 16) > 8 ? offsetY / 16 + 1 : offsetY / 16) : ((offsetY % 16) > 8 ? offsetY / 16 : offsetY / 16 - 1);
                pathTiles = pathfinder.findPath(x, y, targetX / 16, targetY / 16, true);
                if(pathTiles == null){
                    return true;
                }
                // The path is consumed from its end, so the first tile approached is the last
                // element.
                pathIndex = pathTiles.length - 1;
            } else if(pathIndex >= 0){
                int dx;
                // Arriving exactly on the current tile's pixel position only advances the index;
                // the move happens on the next call.
                if(offsetX == pathTiles[pathIndex][0] << 4 && offsetY == pathTiles[pathIndex][1] << 4){
                    --pathIndex;
                } else {
                    x = pathTiles[pathIndex][0] << 4;
                    y = pathTiles[pathIndex][1] << 4;
                    int direction = -1;
                    // Horizontal difference takes priority over vertical. The flip below makes
                    // right code 2 and left code 3, with down 0 and up 1. Combined with the
                    // negative speed passed to stepForward, case 2 adds 4 to offsetX and case 0
                    // adds 4 to offsetY, so the sprite does move toward the tile.
                    if((dx = x - this.offsetX) > 0)
                        direction = 3;
                    else if(dx < 0)
                        direction = 2;
                    if(direction == -1)
                        direction = y - this.offsetY > 0 ? 0 : 1;
                    else
                        direction = direction == 2 ? 3 : 2;
                    setState(direction, 1, -1);
                    // Four steps of 4 pixels cross one 16-pixel tile; stepForward moves only when
                    // state / 4 is 1.
                    stepForward(-4, false);
                }
            } else if(pathIndex == -1){
                // Clearing the path lets the next call plan a new one.
                setLoopForever();
                pathTiles = null;
                return true;
            }
        } else {
            // Each axis moves by the smaller of moveSpeed and its remaining distance: offsetX=10,
            // targetX=3, speed 4 gives 6, then 3. When both axes move, the vertical direction
            // wins.
            int xDistance = this.offsetX - targetX;
            int yDistance = this.offsetY - targetY;
            int direction = 0;
            if(xDistance > 0){
                if(Math.abs(this.offsetX - targetX) < moveSpeed)
                    this.offsetX -= Math.abs(this.offsetX - targetX);
                else
                    this.offsetX -= moveSpeed;
                direction = 3;
            } else if(xDistance != 0){
                if(Math.abs(this.offsetX - targetX) < moveSpeed)
                    this.offsetX += Math.abs(this.offsetX - targetX);
                else
                    this.offsetX += moveSpeed;
                direction = 2;
            }
            if(yDistance > 0){
                if(Math.abs(this.offsetY - targetY) < moveSpeed)
                    this.offsetY -= Math.abs(this.offsetY - targetY);
                else
                    this.offsetY -= moveSpeed;
                direction = 1;
            } else if(yDistance != 0){
                if(Math.abs(this.offsetY - targetY) < moveSpeed)
                    this.offsetY += Math.abs(this.offsetY - targetY);
                else
                    this.offsetY += moveSpeed;
                direction = 0;
            }
            setState(direction, 1, -1);
            // The distances are measured before this call's move, so the call that lands on the
            // target still returns false and the next call returns true.
            if(xDistance == 0 && yDistance == 0){
                pathTiles = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Works like stepToward, but in path mode each step is cut short so it ends exactly on the tile,
     * and direct mode uses its own direction codes.
     */
    public final boolean slideToward(int targetX, int targetY, int moveSpeed){
        //速度为4时按寻路结果逐格移动
        if(moveSpeed == 4){
            int x;
            int y;
            if(pathTiles == null){
                PathFinder pathfinder = new PathFinder(this.game, this);
                x = targetX > offsetX ? ((offsetX % 16) > 8 ? offsetX / 16 + 1 : offsetX / 16) : ((offsetX % 16) > 8 ? offsetX / 16 : offsetX / 16 - 1);
                y = targetY > offsetY ? ((offsetY % 16) > 8 ? offsetY / 16 + 1 : offsetY / 16) : ((offsetY % 16) > 8 ? offsetY / 16 : offsetY / 16 - 1);
                pathTiles = pathfinder.findPath(x, y, targetX / 16, targetY / 16, true);
                if(pathTiles == null){
                    return true;
                }
                pathIndex = pathTiles.length - 1;
            } else if(pathIndex >= 0){
                int dx;
                if(offsetX == pathTiles[pathIndex][0] << 4 && offsetY == pathTiles[pathIndex][1] << 4){
                    --pathIndex;
                } else {
                    x = pathTiles[pathIndex][0] << 4;
                    y = pathTiles[pathIndex][1] << 4;
                    int direction = -1;
                    if((dx = x - this.offsetX) > 0)
                        direction = 3;
                    else if(dx < 0)
                        direction = 2;
                    // No flip here: right is 3, left 2, down 1 and up 0, which match stepForward's
                    // positive-speed cases.
                    direction = direction == -1 ? (y - this.offsetY > 0 ? 1 : 0) : direction;
                    setState(direction, 1, -1);
                    // y is reused as the step length. It starts at the Walker speed and is cut to
                    // the remaining distance so the step ends exactly on the tile; with speed 6
                    // and 4 pixels left, the step is 4.
                    y = this.speed;
                    switch(direction){
                        case 0:
                            if(this.offsetY - (pathTiles[pathIndex][1] << 4) < this.speed)
                                y = this.offsetY - (pathTiles[pathIndex][1] << 4);
                        break;
                        case 1:
                            if((pathTiles[pathIndex][1] << 4) - this.offsetY < this.speed)
                                y = (pathTiles[pathIndex][1] << 4) - this.offsetY;
                        break;
                        case 2:
                            if(this.offsetX - (pathTiles[pathIndex][0] << 4) < this.speed)
                                y = this.offsetX - (pathTiles[pathIndex][0] << 4);
                        break;
                        case 3:
                            if((pathTiles[pathIndex][0] << 4) - this.offsetX < this.speed)
                                y = (pathTiles[pathIndex][0] << 4) - this.offsetX;
                        break;
                    }
                    stepForward(y, false);
                }
            } else if(pathIndex == -1){
                setLoopForever();
                pathTiles = null;
                return true;
            }
        } else {
            int xDistance = this.offsetX - targetX;
            int yDistance = this.offsetY - targetY;
            int direction = 0;
            if(xDistance > 0){
                if(Math.abs(this.offsetX - targetX) < moveSpeed)
                    this.offsetX -= Math.abs(this.offsetX - targetX);
                else
                    this.offsetX -= moveSpeed;
                // Direct mode here uses left 2, right 4, up 0 and down 1.
                direction = 2;
            } else if(xDistance != 0){
                if(Math.abs(this.offsetX - targetX) < moveSpeed)
                    this.offsetX += Math.abs(this.offsetX - targetX);
                else
                    this.offsetX += moveSpeed;
                direction = 4;
            }
            if(yDistance > 0){
                if(Math.abs(this.offsetY - targetY) < moveSpeed)
                    this.offsetY -= Math.abs(this.offsetY - targetY);
                else
                    this.offsetY -= moveSpeed;
                direction = 0;
            } else if(yDistance != 0){
                if(Math.abs(this.offsetY - targetY) < moveSpeed)
                    this.offsetY += Math.abs(this.offsetY - targetY);
                else
                    this.offsetY += moveSpeed;
                direction = 1;
            }
            setState(direction, 1, -1);
            if(xDistance == 0 && yDistance == 0){
                pathTiles = null;
                return true;
            }
        }
        return false;
    }

     /**
      * Moves speed pixels in the facing given by state % 4 (0 up, 1 down, 2 left, 3 right for
      * positive speed) and returns true only when it moved.
      */
     final boolean stepForward(int speed, boolean checkCollision) {
         if (this.state / 4 != 1) {
             return false;
         }

         Animation animation = this.game.imageCache.getAnimation(this.animationSet, this.variant);

         // The frame is updated before the collision check, so it advances even when the move is
         // then blocked.
         Animation.updateFrame(animation, this.state, this.frame);
         // With checkCollision set, a nonzero collision result in the facing direction cancels the move and
         // returns false.
         if (checkCollision && this.game.tryMove(this, this.state % 4) != 0) {
             return false;
         }
         switch(this.state % 4) {
         case 0:
             this.offsetY -= speed;
             break;
         case 1:
             this.offsetY += speed;
             break;
         case 2:
             this.offsetX -= speed;
             break;
         case 3:
             this.offsetX += speed;
             break;
         }

         return true;
     }
}
