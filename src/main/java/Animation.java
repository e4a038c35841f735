import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation read from a ".ani" text resource: one image sheet, a list of frames cut from
 * it, and the states (actions), each a run of frame numbers shown in turn. Characters use state =
 * group * 4 + direction (0 up, 1 down, 2 left, 3 right), see Walker.setState.
 *
 * The file is UTF-8 in the "@key=value" style of the option tables; every line ends in CRLF and
 * the lines come in this order:
 *
 *   @imgSrc=hero.png              the sheet, named relative to the .ani's folder, so /ani/hero.ani
 *                                 with hero.png loads /ani/hero.png
 *   @frameCount=F                 then F frame lines, numbered 0..F-1:
 *   @frame=sx&sy&w&h&ox&oy|@body=x&y&w&h|@hit=x&y&w&h|
 *                                 sx,sy,w,h: the frame's rectangle in the sheet; ox,oy: where its
 *                                 top-left corner is drawn, relative to the anchor point the
 *                                 caller draws at (characters: x = centre, y = feet);
 *                                 body: the body (collision) box, hit: the hit (attack) box, both
 *                                 relative to the anchor; either may be left out, giving null
 *   @stateCount=S                 then S state lines, numbered 0..S-1:
 *   @state=f0&f1&f2               the frame numbers the state shows, in order
 *
 * A state or frame number outside these lists (or a null Animation) draws nothing, counts 0
 * frames, has no boxes and a 0 x 0 size, so a run played past its last frame shows nothing. The
 * sheet image is loaded when a frame is first drawn or updated, and dropped again by release.
 */
public final class Animation {

    private String imagePath;
    private Image image;
    // Per frame {sx, sy, w, h, ox, oy}, and the body and hit boxes {x, y, w, h} or null.
    private int[][] frames;
    private int[][] bodies;
    private int[][] hits;
    // Per state, the frame numbers in the order shown.
    private int[][] states;

    public Animation(String path) {
        String text = GameCore.display.readResourceText(path);
        // Finds the '=' after the tag and takes everything up to the next CRLF, so a file without
        // CRLF line ends fails here.
        int start = text.indexOf("=", text.indexOf("@imgSrc=")) + 1;
        int end = text.indexOf("\r\n", start);
        // The sheet name is relative to the .ani's folder: /ani/hero.ani with hero.png gives
        // /ani/hero.png.
        this.imagePath = GraphicsUtil.getParentPath(path) + "/" + text.substring(start, end);
        // Each search starts where the previous line ended, so the sections must come in the
        // documented order or their tags are not found.
        start = text.indexOf("=", text.indexOf("@frameCount=", end)) + 1;
        end = text.indexOf("\r\n", start);
        int count = Integer.parseInt(text.substring(start, end));
        this.frames = new int[count][];
        this.bodies = new int[count][];
        this.hits = new int[count][];
        for (int i = 0; i < count; i++) {
            // 7 is the length of "@frame=".
            start = text.indexOf("@frame=", end) + 7;
            end = text.indexOf("\r\n", start);
            String line = text.substring(start, end);
            // The six frame numbers are the text before the first '|'. The body and hit boxes come
            // after it, in any order.
            this.frames[i] = GraphicsUtil.parseIntFields(line.substring(0, line.indexOf("|")), 6);
            this.bodies[i] = readBox(line, "@body=");
            this.hits[i] = readBox(line, "@hit=");
        }
        start = text.indexOf("=", text.indexOf("@stateCount=", end)) + 1;
        end = text.indexOf("\r\n", start);
        count = Integer.parseInt(text.substring(start, end));
        this.states = new int[count][];
        for (int i = 0; i < count; i++) {
            // 7 is the length of "@state=".
            start = text.indexOf("@state=", end) + 7;
            end = text.indexOf("\r\n", start);
            // A state may list any frame numbers. Numbers outside the frame list make frameIndex
            // pass them through, so they are not checked here.
            this.states[i] = GraphicsUtil.parseIntList(text.substring(start, end));
        }
    }

    // Reads "key x&y&w&h|" from a frame line, or null when the line has no such box.
    private static int[] readBox(String line, String key) {
        int start = line.indexOf(key);
        if (start == -1) {
            return null;
        }
        start += key.length();
        return GraphicsUtil.parseIntFields(line.substring(start, line.indexOf("|", start)), 4);
    }

    // The number in the frame list of the state's frame-th frame, or -1 when there is none.
    private static int frameIndex(Animation a, int state, int frame) {
        // Every accessor goes through this check, which is why a bad state, a bad frame or a null
        // Animation gives "nothing" instead of an exception.
        if (a == null || state < 0 || state >= a.states.length || frame < 0 || frame >= a.states[state].length) {
            return -1;
        }
        return a.states[state][frame];
    }

    /**
     * Draws the frame with its anchor at x, y. flip mirrors it left to right about the anchor.
     */
    public static void draw(Animation a, Graphics g, int x, int y, int state, int frame, boolean flip) {
        int index = frameIndex(a, state, frame);
        if (index == -1) {
            return;
        }
        int[] f = a.frames[index];
        // The sheet is loaded on first use and again after release. Drawing after release costs a
        // reload.
        a.image = GraphicsUtil.loadImageIfMissing(a.image, a.imagePath);
        if (flip) {
            // Transform 2 is Sprite.TRANS_MIRROR.
            GraphicsUtil.drawRegionIfVisible(g, a.image, f[0], f[1], f[2], f[3], 2, x - f[4] - f[2], y + f[5], 20);
        } else {
            GraphicsUtil.drawRegionIfVisible(g, a.image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], 20);
        }
    }

    public static int frameCount(Animation a, int state) {
        if (a == null || state < 0 || state >= a.states.length) {
            return 0;
        }
        return a.states[state].length;
    }

    public static int getStateCount(Animation a) {
        if (a == null) {
            return 0;
        }
        return a.states.length;
    }

    /**
     * The frame's body box relative to the anchor, as a new Frame the caller may move, or null.
     */
    public static Frame getBodyRect(Animation a, int state, int frame) {
        int index = frameIndex(a, state, frame);
        if (index == -1 || a.bodies[index] == null) {
            return null;
        }
        int[] box = a.bodies[index];
        return new Frame(box[0], box[1], box[2], box[3]);
    }

    /**
     * The frame's hit box relative to the anchor, as a new Frame the caller may move, or null.
     */
    public static Frame getHitRect(Animation a, int state, int frame) {
        int index = frameIndex(a, state, frame);
        if (index == -1 || a.hits[index] == null) {
            return null;
        }
        int[] box = a.hits[index];
        return new Frame(box[0], box[1], box[2], box[3]);
    }

    /**
     * {width, height} of the frame's rectangle in the sheet.
     */
    public static int[] frameSize(Animation a, int state, int frame) {
        int index = frameIndex(a, state, frame);
        if (index == -1) {
            // A missing frame reports 0 x 0 rather than null, so callers can read both entries
            // without a check.
            return new int[2];
        }
        return new int[]{a.frames[index][2], a.frames[index][3]};
    }

    /**
     * Drops the sheet image; a later draw or updateFrame loads it again.
     */
    public static void release(Animation a) {
        if (a != null) {
            a.image = null;
        }
    }

    /**
     * Readies the frame about to be shown: loads the sheet if it is not loaded.
     */
    public static void updateFrame(Animation a, int state, int frame) {
        if (frameIndex(a, state, frame) != -1) {
            a.image = GraphicsUtil.loadImageIfMissing(a.image, a.imagePath);
        }
    }
}
