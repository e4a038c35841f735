// Animated object placed on the map; offsets are map coordinates
public class Walker {
    int offsetX;
    int offsetY;
    /**
     * Frame delay in ticks, used whenever no frameDelays row matches the current animation, state,
     * frame and variant.
     */
    byte defaultDelay = 4;
    private byte tableDelay;
    byte speed;
    byte frameTimer;

    public int emoteId = -1;

    public int emoteTick = 0;
    public boolean hideOnFlash = true;
    GameCore game;
    int frame;
    int state;

    /**
     * -1 means nothing is queued; updateFrame switches to this state when loopCount runs out.
     */
    int nextState = -1;

    private int queuedRepeat = -1;

    byte animationSet = -1;
    int animationId;

    boolean initialized = false;

    boolean visible = true;
    int variant = -1;

    /**
     * Counts finished cycles down to 0; -1 means endless, because updateFrame only decrements
     * values other than -1.
     */
    int loopCount = 1;

    boolean flying = false;
    public int layer;
    public boolean emotePopIn = false;

    public int knockbackX = 0;
    public int knockbackY = 0;
    /**
     * Both start at 0, and needsReload is true, so the first updateFrame always looks up the
     * delay.
     */
    private int lastState = state;
    private int lastFrame = frame;
    private boolean tableFound;
    private boolean needsReload = true;
    /**
     * When true, the last frame is held instead of starting the cycle again.
     */
    boolean loop = false;

    public Walker() {
    }

    public Walker(GameCore context, byte animationSet, int animationId, int offsetX, int offsetY, int unsure, int state,
            byte speed,
            int variant, int layer) {
        this.game = context;
        this.animationId = animationId;
        this.variant = variant;
        this.layer = layer;
        this.animationSet = animationSet;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.state = state;
        this.frame = 0;
        this.speed = 4;
        this.initialized = true;
    }

    void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    //thoi gian delayBetween khung hinh
    public final void updateFrame() {
		int[] entry = null;
		// Scans the table only when state or frame changed since the last scan, because the delay
		// depends on both.
		if ((this.lastState != this.state) || (this.lastFrame != this.frame) || this.needsReload) {
			boolean found = false;
			// entry: {animationId, state, frame, delay, variant}
			if (GameCore.frameDelays != null) {
				int count = GameCore.frameDelays.size();
				for (int k2 = 0; k2 < count; k2++) {
					// The first row matching animationId, state, frame and variant wins.
					if ((entry = (int[])GameCore.frameDelays.elementAt(k2))[0] == this.animationId
							&& entry[1] == this.state && entry[2] == this.frame) {
						if (entry[4] == this.variant) {
							this.tableDelay = (byte) entry[3];
							this.frameTimer = this.tableDelay;
							found = true;
							break;
						}
					}
				}
			}
			if (!found) {
				this.frameTimer = this.defaultDelay;
			}
			this.tableFound = found;
			this.lastState = this.state;
			this.lastFrame = this.frame;
			this.needsReload = false;
		}
		this.frameTimer--;
		if (this.frameTimer == 0) {
			// Example: with 3 frames, frames 0 and 1 advance, and the timer expiring on frame 2
			// ends a cycle.
			if (this.frame < Animation.frameCount(this.game.imageCache.getAnimation(this.animationSet, this.variant), this.state) - 1) {
				this.frame++;
			} else if (this.loop) {
				this.frame = Animation.frameCount(this.game.imageCache.getAnimation(this.animationSet, this.variant), this.state) - 1;
			} else {
				// Example: loopCount 2 ends its first cycle at 1 and its second at 0, then drops
				// to state % 4 (group 0, same direction). The next cycle takes 0 to -1, which then
				// counts as endless.
				if (this.loopCount != -1) {
					this.loopCount--;
				}
				if (this.loopCount == 0) {
					if (this.nextState == -1) {
						this.state %= 4;
						this.loopCount = 0;
					} else {
						this.state = this.nextState;
						this.nextState = -1;
						this.loopCount = this.queuedRepeat;
					}
				}
				this.frame = 0;
			}
			if (!this.tableFound) {
				this.frameTimer = this.defaultDelay;
			} else {
				this.frameTimer = this.tableDelay;
			}
		}
	}

    /**
     * ket thuc 1 Repeat, dang gan khung hinh cuoi, nhap vao 1,2.....
     */
    public final boolean checkRange(int n) {
        // Example: with 5 frames and n=1, true while on frame 3 with one tick left, so the next
        // updateFrame moves to the last frame.
        return (this.frame + n) == (Animation.frameCount(game.imageCache.getAnimation(animationSet, variant), state) - 1)
                && this.frameTimer == 1;
    }

    /**
     * day la khung hinh dau tien
     */
    public final boolean isFirstFrame() {
        return this.frame == 0;
    }

    final void queueState(int sub, int group, int repeats) {
        // States pack a direction (0..3) and a group: sub 2 in group 3 gives 2 + 12 = 14.
        nextState = sub + (group << 2);
        queuedRepeat = repeats;
    }

    final void setState(int sub, int group, int loops) {
        queuedRepeat = -1;
        nextState = -1;
        loopCount = loops;
        state = sub + (group << 2);
        // A combined state outside the animation's range falls back to the bare direction in group
        // 0.
        if ((state >= Animation.getStateCount(game.imageCache.getAnimation(animationSet, variant))) || (state < 0)) {
            state = sub;
        }
        // lastState is the state at the last delay lookup, so the frame resets only on a real
        // state change.
        if (lastState != state) {
            frame = 0;
        }
    }

    public final void setLoopForever() {
        this.state %= 4;
        this.loopCount = -1;
    }

    /**
     * Direction from the center of the current frame towards (x, y):
     * 0/1 on the Y axis, 2/3 on the X axis.
     */
    public final int directionTo(int x, int y, boolean dominant) {
        Frame box = Animation.getBodyRect(game.imageCache.getAnimation(animationSet, variant), this.state, this.frame);
        int xbase = this.offsetX;
        int ybase = this.offsetY;
        if (box != null) {
            // The target is compared with the middle of the body rectangle; without a rectangle
            // the bare offset is used.
            xbase += box.x + (box.width / 2);
            ybase += box.y + (box.height / 2);
        }
        int verticalDir = 0;
        int horizontalDir = 0;
        if (y - ybase > 0) {
            verticalDir = 1;
        }
        if (x - xbase > 0) {
            horizontalDir = 3;
        } else {
            horizontalDir = 2;
        }
        // When dominant is true the dominant axis is returned, otherwise the other axis. On a tie
        // the vertical axis counts as dominant.
        if (Math.abs(x - xbase) > Math.abs(y - ybase)) {
            if (dominant) {
                return horizontalDir;
            } else {
                return verticalDir;
            }
        } else if (dominant) {
            return verticalDir;
        } else {
            return horizontalDir;
        }
    }

    public final boolean isInGroup(int group) {
        // The group is the state divided by 4, undoing queueState and setState.
        return (this.state / 4) == group;
    }

    /**
     * Direction part of the state, 0..3 as returned by directionTo.
     */
    final int getDirection() {
        return this.state % 4;
    }
}
