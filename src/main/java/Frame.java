/**
 * A rectangle: x and y of the top-left corner, width and height. Animation hands out the body and
 * hit boxes of a frame as new Frames relative to the sprite's anchor, and callers move them to map
 * or screen positions in place.
 */
public final class Frame {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Fields are public and mutable so callers can shift the box to map or screen coordinates.
     */
    public Frame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
