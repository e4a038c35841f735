/*
 * Static drawing and helper routines for a MIDP game UI. They cover clipped sprite-frame and image
 * drawing, popups, speech bubbles, scroll lists, menus and dialogs whose text can carry colour
 * markup, digit sprites, parsing of '&'- and ','-separated integers, lookup-table trigonometry
 * with integer distance, a falling-streak particle effect with flashes, and a row-shifting wave
 * effect. Popup state is set by showPopup or hidePopup and advanced by each per-frame drawPopup
 * call. Particle arrays are built lazily by drawParticles after startParticles, and the wave
 * fields must be set by initWave before drawWave draws anything. Many routines reset the clip to
 * the full GameCore.display screen rather than restoring the caller's clip, and several loops stop
 * early once MainCanvas.active turns false.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
    /**
     * Shared by randomInt and randomRange; randomInt returns -1 when this is null, while
     * randomRange calls it without a check.
     */
    static Random random = new Random();    
    /**
     * Cached sheet for drawChoiceDialog, loaded on its first call; its left and right halves are
     * the two choices.
     */
    private static Image yesNoImage;
    /**
     * Set to a fixed 132 by 60 box by showPopup; drawPopup uses them for both placement and scroll
     * reset.
     */
    private static int popupWidth = 0, popupHeight = 0;
    /**
     * Frames since showPopup, counted up by drawPopup and held at 40: the box stays hidden below
     * 30 and the text scrolls only at 40.
     */
    private static int popupTimer;
    /**
     * Wrapped popup text; null means no popup, and drawPopup then returns at once.
     */
    private static String[] popupLines;
    /**
     * Pixel offset added to every popup line; it falls by one per frame once the timer reaches 40
     * and jumps back to popupHeight after the text has scrolled out.
     */
    private static int popupScrollOffset;
    /**
     * Persists across drawMarkupText and drawStyledText calls.
     */
    private static boolean escapeNext = false;
    // sin(0..90 degrees) scaled by 10000
    private static int[] sineTable = {0,  174,  348,  523,  697,  871, 1045, 1218, 
                               1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588,
                               2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907,
                               4067, 4226, 4383, 4539, 4694, 4848, 5000, 5150,
                               5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293,
                               6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313,
                               7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191,
                               8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910,
                               8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455,
                               9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816,
                               9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986,
                               9993, 9998, 10000};
    /**
     * False means the next drawParticles call allocates and seeds the particle arrays before
     * drawing.
     */
    private static boolean particlesReady;
    static boolean particlesActive = false;
    /**
     * Number of particles seeded, moved and drawn; startParticles keeps it within 1..120, which is
     * needed because the arrays are sized by particleCapacity.
     */
    static int particleCount = 120;
    /**
     * Seed for particleDepth, which starts at this value plus 0..4.
     */
    private static int particleBaseSize = 3;
    /**
     * Positions are in world coordinates, so drawing subtracts the camera; particleDepth performs
     * a random walk kept within 0..5.
     */
    private static int[] particleX, particleY, particleDepth;
    private static int flashCountdown;
    /**
     * Lower bound of the flashCountdown refill, which adds a random 0..79 to it.
     */
    private static int flashMinDelay = 20;//delay frame
    /**
     * Kind 0 is a slow particle drawn as a one-pixel diagonal; other kinds fall faster as long
     * streaks. randomRange(0, 6) gives 0..5, so about one particle in six is kind 0.
     */
    private static byte[] particleKind;
    private static int particleCapacity = 120;
    private static int flashPhase = -1;// lightning flash state, -1 when idle
    /**
     * Wave state: waveLength is the number of rows in one full sine cycle, waveWidth is the
     * visible row width, waveOffset is a phase in rows advanced every frame, and waveReady gates
     * drawWave.
     */
    private static int waveLength;
    private static int waveWidth;
    private static int waveOffset;
    private static boolean waveReady;
    // sin(0..90 degrees) scaled by 255
    private static short[] quarterSineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78,
            83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163,
            167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223,
            225, 227, 229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252,
            253, 253, 254, 254, 254, 254, 254, 255};

    /**
     * Draws the left half of the sheet for one exact label and the right half for the other; any
     * other label only prints a console message. Anchor 20 is TOP|LEFT.
     */
    public static void drawChoiceDialog(Graphics g, String label, int x, int y) {
        yesNoImage = loadImageIfMissing(yesNoImage, "/ui/yesno.png");
        if (label.equals("Xac dinh")) {
           drawRegionIfVisible(g, yesNoImage, 0, 0, yesNoImage.getWidth() / 2, yesNoImage.getHeight(), 0, x, y, 20);
        } else if (label.equals("Back")) {
           drawRegionIfVisible(g, yesNoImage, yesNoImage.getWidth() / 2, 0, yesNoImage.getWidth() / 2, yesNoImage.getHeight(), 0, x, y, 20);
        } else {
           System.out.println("Những điều bạn muốn vẽ");
        }
    }

    /**
     * Draws a 3-pixel-wide vertical track of the full height, then a red segment covering the
     * start..end share of total. For example, height 100, start 20, end 50 and total 200 put the
     * segment at y + 10 with length 25 - 10 = 15. A total of 0 or less returns after the track,
     * avoiding division by zero.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int start, int end, int total) {
        g.setColor(4013373);
        g.fillRect(x, y, 3, height);
        if (total <= 0) {
           return;
        }
        g.setColor(16711680);
        // Both ends are divided separately, so the length is floor(height*end/total) minus
        // floor(height*start/total) and adjacent segments meet without gaps.
        g.fillRect(x, y + height * start / total, 3, height * end / total - height * start / total);

    }

    public static void drawOutlineBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Wraps the text to 130 pixels, which leaves a 1-pixel margin inside the 132-wide box, and
     * zeroes the timer and scroll offset so the new popup waits 30 frames before it appears.
     */
    public static void showPopup(String text, int x, int y) {
        popupLines = wrapText(text, 130);
        popupWidth = 132;
        popupHeight = 60;
        popupTimer = 0;
        popupScrollOffset = 0;
    }

    /**
     * Clearing popupLines makes drawPopup return immediately until showPopup runs again.
     */
    public static void hidePopup() {
        popupTimer = 0;//dismiss
        popupLines = null;
        popupScrollOffset = 0;
    }

    /**
     * Meant to be called once per frame, because it also advances the show delay and scrolling.
     * The box is centred above the anchor, clamped horizontally inside the PetMenu panel, and
     * moved below the anchor when the anchor is in the upper half of the screen.
     */
    public static void drawPopup(Graphics g, int anchorX, int anchorY) {
        if (popupLines == null) {
           return;
        }
        // X of the PetMenu panel when it is centred on the display; the popup box is kept 2 pixels
        // inside this span.
        int menuX = (GameCore.display.getWidth() - PetMenu.panelWidth) / 2;//vị trí menu
        int menuWidth = PetMenu.panelWidth;//chiều dài
        // The counter stops at 40, which the scrolling step below uses as its start signal.
        if (popupTimer < 40) {
           ++popupTimer;
        }
        if (popupTimer < 30) {
           return;
        }
        // The box bottom lands 16 pixels above the anchor, leaving room for the tail. For example,
        // anchorX 100 with width 132 gives boxX 34, and boxY is anchorY - 76.
        int boxX = anchorX - popupWidth / 2;
        int boxY = anchorY - 16 - popupHeight;
        // Clamps the box to the panel's inner edges, checking the left edge first.
        if (boxX < menuX + 2) {
           boxX = menuX + 2;
        } else if (boxX + popupWidth >= menuX + menuWidth - 2) {
           boxX = menuX + menuWidth - 2 - popupWidth;
        }
        // The tail is a triangle from the anchor up to an 8-pixel base at anchorY - 16, which is
        // exactly the box's bottom edge.
        int tipX = anchorX;
        int tipY = anchorY;
        int baseX1 = anchorX;
        int baseY1 = anchorY - 16;
        int baseX2 = anchorX + 8;
        int baseY2 = anchorY - 16;
        // in the upper half of the screen the popup is shown below the anchor
        if (tipY < GameCore.display.screenHeight / 2) {
           // After flipping, both the base and the box top sit at anchorY + 36 (anchorY - 76 + 60
           // + 52), so the tail still meets the box.
           tipY += 20;
           baseY2 = baseY1 = baseY1 + 20 + 32;
           boxY = boxY + popupHeight + 20 + 32;
        }
        g.setColor(4013373);
        g.fillRoundRect(boxX, boxY, popupWidth, popupHeight, 10, 10);
        g.setColor(16777215);
        g.drawRoundRect(boxX, boxY, popupWidth, popupHeight, 10, 10);
        g.setColor(4013373);
        g.fillTriangle(tipX, tipY, baseX1, baseY1, baseX2, baseY2);
        g.setColor(16777215);
        g.drawLine(tipX, tipY, baseX1, baseY1);
        g.drawLine(tipX, tipY, baseX2, baseY2);
        g.setColor(4013373);
        // A one-pixel fill over the tail's base covers the box outline there, so the tail and box
        // read as one shape.
        g.fillRect(baseX1, baseY1, 8, 1);
        g.setColor(16777215);
        if (popupLines != null) {
           // Clips to the box interior so lines that scroll past the top or bottom edge are cut
           // off.
           g.setClip(boxX + 2, boxY + 2, popupWidth - 4, popupHeight - 4);
           for (int line = 0; line < popupLines.length; ++line) {
              drawMarkupText(g, popupLines[line], boxX + 4, boxY + 2 + line * BitmapFont.getGlyphHeight() + popupScrollOffset);
           }
           // Scrolling moves the text up one pixel per frame, and only once the 40-frame delay has
           // passed.
           if (popupTimer == 40) {
              --popupScrollOffset;
           }
           // Once every line has passed above its start, the offset restarts at popupHeight so the
           // text re-enters from the bottom. For example, 3 lines of glyph height 10 reset when
           // the offset reaches -31.
           if (popupScrollOffset < -popupLines.length * BitmapFont.getGlyphHeight()) {
              popupScrollOffset = popupHeight;
              popupTimer = 40;
              return;
           }
        } else {
           g.drawString("không có mô tả", boxX + 2, boxY + 2, 20);
        }

    }

    /**
     * Draws a rounded box 4 pixels taller than height with a tail pointing to (tipX, tipY), then
     * the lines in markup. The tail leaves from the top edge centre when the tip is above the box
     * and from the bottom centre when it is below. It leaves near the top of the left or right
     * edge when the tip is beside the box, and defaults to the bottom centre when the tip is
     * inside.
     */
    public static void drawSpeechBubble(Graphics g, String[] lines, int tipX, int tipY, int x, int y, int width, int height) {
        if (lines == null) {
           return;
        }
        int boxHeight = height + 4;
        int pointX = tipX;
        int pointY = tipY;
        int baseX1 = x + width / 2;
        int baseY1 = y + boxHeight;
        int baseX2 = baseX1 + 10;
        int baseY2 = baseY1;
        // The vertical tests come first, so a tip that is both above and to the left still gets a
        // top-edge tail.
        if (pointY < y) {
           pointX = tipX;
           pointY = tipY;
           baseX1 = x + width / 2;
           baseY1 = y;
           baseX2 = baseX1 + 10;
           baseY2 = baseY1;
        } else if (pointY > y + boxHeight) {
           pointX = tipX;
           pointY = tipY;
           baseX1 = x + width / 2;
           baseY1 = y + boxHeight;
           baseX2 = baseX1 + 10;
           baseY2 = baseY1;
        } else if (pointX < x) {
           pointX = tipX;
           pointY = tipY;
           // Side tails use a vertical 10-pixel base from y + 5 to y + 15 on that edge.
           baseX1 = x + 1;
           baseY1 = y + 5;
           baseX2 = x + 1;
           baseY2 = y + 5 + 10;
        } else if (pointX > x + width) {
           pointX = tipX;
           pointY = tipY;
           baseX1 = x + width;
           baseY1 = y + 5;
           baseX2 = x + width;
           baseY2 = y + 5 + 10;
        }
        // Opens the clip to the whole screen so the tail can extend outside any earlier clip.
        g.setClip(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
        g.setColor(4013373);
        g.fillRoundRect(x, y, width, boxHeight, 10, 10);//bao bên ngoài
        g.setColor(16777215);
        g.drawRoundRect(x, y, width, boxHeight, 10, 10);
        g.setColor(4013373);
        g.fillTriangle(pointX, pointY, baseX1, baseY1, baseX2, baseY2);
        g.setColor(16777215);
        g.drawLine(pointX, pointY, baseX1, baseY1);
        g.drawLine(pointX, pointY, baseX2, baseY2);
        g.setColor(4013373);
        g.fillRect(baseX1, baseY1, 10, 1);
        g.setColor(16777215);
        if (lines != null) {
           // Text is clipped to the box interior, 2 pixels inside each edge.
           g.setClip(x + 2, y + 2, width - 4, boxHeight - 4);
           for (int line = 0; line < lines.length; ++line) {
              drawMarkupText(g, lines[line], x + 4, y + 2 + line * BitmapFont.getGlyphHeight());
           }
        } else {
           g.drawString("không có mô tả", x + 2, y + 2, 20);
        }

    }

    /**
     * Skips the draw when the region lies wholly outside the screen plus a 20-pixel margin. The
     * test treats x and y as the region's top-left corner, whatever anchor is passed. A null image
     * is ignored.
     */
    public static void drawRegionIfVisible(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (image == null) {
           return;
        }
        if (x > GameCore.display.screenWidth + 20 || x + width < -20 || y > GameCore.display.screenHeight + 20 || y + height < -20) {
           return;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    // splits text into lines no wider than maxWidth; '&' forces a line break and colour codes carry over
    static String[] wrapText(String text, int maxWidth) {
        // Returns null, not an empty array, when no line is produced, as for empty text or when
        // MainCanvas.active is false. Colour code characters stay in the lines and are measured
        // like other characters, so drawMarkupText can replay them.
        Vector lines = new Vector();
        // The last colour code seen; each new line is prefixed with it, so colour carries across a
        // wrap, and '/' clears it.
        String colorCode = null;
        String leadingCode = null;
        // leadingCode stays non-null only while the text still begins with one of the colour codes
        // and nothing has been consumed; while it is set, the carried code is not prefixed.
        if (text.length() > 0 && !(leadingCode = text.substring(0, 1)).equals("#") && !leadingCode.equals("$") && !leadingCode.equals("*")
                && !leadingCode.equals("@") && !leadingCode.equals("%")) {
           leadingCode = null;
        }
        // Set to 1 by '^', so the next code character is kept as plain text without changing
        // colorCode. The '^' itself is still appended to the line for drawMarkupText to read.
        int escaped = 0;
        // Each pass builds one output line and stops once the text is used up.
        while (MainCanvas.active) {
           String line = "";
           int lineWidth = 0;
           if (colorCode != null && leadingCode == null) {
              // The prefixed code is not added to lineWidth, so a carried colour does not shorten
              // the line.
              line = colorCode + line;
           }
           while (text.length() > 0) {
              String previousLine = line;
              String ch;
              // Markup characters fall through to the append below and are measured; only '&' is
              // consumed without being appended.
              if ((ch = text.substring(0, 1)).equals("^")) {
                 escaped = 1;
              } else if (ch.equals("#")) {
                 if (escaped == 0) {
                    colorCode = ch;
                 } else {
                    escaped = 0;
                 }
              } else if (ch.equals("$")) {
                 if (escaped == 0) {
                    colorCode = ch;
                 } else {
                    escaped = 0;
                 }
              } else if (ch.equals("%")) {
                 if (escaped == 0) {
                    colorCode = ch;
                 } else {
                    escaped = 0;
                 }
              } else if (ch.equals("*")) {
                 if (escaped == 0) {
                    colorCode = ch;
                 } else {
                    escaped = 0;
                 }
              } else if (ch.equals("@")) {
                 if (escaped == 0) {
                    colorCode = ch;
                 } else {
                    escaped = 0;
                 }
              } else if (ch.equals("/")) {
                 if (escaped == 0) {
                    colorCode = null;
                 } else {
                    escaped = 0;
                 }
              } else if (ch.equals("&")) {
                 text = text.substring(1, text.length());
                 if (!line.equals("")) {
                    lines.addElement(line);
                    line = "";
                    lineWidth = 0;
                 }
                 continue;
              }
              String current = text.substring(0, 1);
              line = line + current;
              // On overflow the line reverts and the character stays in the text for the next
              // line. For example, with 6-pixel glyphs and maxWidth 130, 21 characters fit (126)
              // and the 22nd would make 132.
              if ((lineWidth += BitmapFont.stringWidth(current)) > maxWidth) {
                 line = previousLine;
                 break;
              }
              text = text.substring(1, text.length());
              leadingCode = null;
           }
           // Empty lines are dropped.
           if (!line.equals("")) {
              lines.addElement(line);
           }
           if (text.length() <= 0) {
              break;
           }
        }
        int size = lines.size();
        String[] result = null;
        if (size > 0) {
           result = new String[size];
           lines.copyInto(result);
        }
        return result;
    }

    /**
     * Draws as many rows of height glyphHeight + 2 as fit, starting at firstLine. The start is
     * clamped so the window never runs past the end or below 0, and the clamped start is returned
     * for the caller to keep. A null or empty list draws nothing and returns 0.
     */
    public static int drawScrollList(Graphics g, String[] lines, int firstLine, int x, int y, int width, int height, boolean focused) {
        int color = g.getColor();
        if (lines != null && lines.length != 0) {
           int visibleLines;
           if ((visibleLines = height / (BitmapFont.getGlyphHeight() + 2)) > lines.length) {
              visibleLines = lines.length;
           }
           // Each line gets thumbStep pixels of the track, and the remainder is split to centre
           // it. For example, height 100 with 7 lines gives step 10, remainder 0, and a 7-line
           // window gives a 70-pixel thumb.
           int thumbStep = (height - 30) / lines.length;
           int remainder = (height - 30) % lines.length;
           int start = firstLine;
           if (firstLine > lines.length - visibleLines) {
              start = lines.length - visibleLines;
           }
           if (start < 0) {
              start = 0;
           }
           g.setColor(color);
           // Rows are drawn from start, so the first visible row is always at the top, 5 pixels
           // in.
           for (int line = start; line < start + visibleLines; line++) {
              drawMarkupText(g, lines[line], x + 5, y + (line - start) * (BitmapFont.getGlyphHeight() + 2) + 5);
           }
           g.setColor(5925747);
           // Track outline along the right edge, with two cross lines near its ends.
           g.drawRect(x + width - 4, y + 10 + remainder / 2, 4, height - 21 - remainder);
           g.drawLine(x + width, y + 13 + remainder / 2, x + width - 4, y + 13 + remainder / 2);
           g.drawLine(x + width, y + height - 14 - remainder / 2, x + width - 4, y + height - 14 - remainder / 2);
           g.setColor(11119019);
           // The thumb's offset grows by thumbStep for each line scrolled past.
           g.fillRect(x + width - 3, y + 15 + remainder / 2 + start * thumbStep, 3, thumbStep * visibleLines);
           return start;
        }
        return 0;
    }

    /**
     * Stacks one button per label, centred horizontally, with equal gaps above, between and below
     * them: gap = (height - n * buttonHeight) / (n + 1). For example, height 200, 3 labels and
     * fontHeight 16 give 32-pixel buttons with gaps of 26. Returns {x + 3/5 of width, y of the
     * selected button's cursor}, and the second value stays 0 when no index matches.
     */
    public static int[] drawButtonMenu(MainCanvas canvas, String[] labels, Graphics g, int selected, int x, int y, int width, int height, boolean highlight) {
        int[] cursor = new int[2];
        int buttonHeight = MainCanvas.fontHeight << 1;
        int buttonWidth = width / 2;
        int gap = (height - labels.length * buttonHeight) / (labels.length + 1);
        int buttonY = y + gap;
        for (int i = 0; i < labels.length; i++) {
           int buttonX = x + (width - buttonWidth - MainCanvas.padding) / 2;
           g.setColor(4013373);
           g.fillRect(buttonX, buttonY, buttonWidth + MainCanvas.padding, buttonHeight);
           g.setColor(1250067);
           // The selected button is red only when highlight is true; otherwise every button uses
           // the same inner colour.
           if (selected == i && highlight) {
              g.setColor(16711680);
           }
           g.fillRect(buttonX + 2, buttonY + 2, buttonWidth + MainCanvas.padding - 4, buttonHeight - 4);
           drawColoredString(g, labels[i], x + (width - MainCanvas.font.stringWidth(labels[i])) / 2, buttonY + MainCanvas.fontHeight / 2, 16777215, 0);
           if (selected == i) {
              // fontHeight / 3 is divided before doubling, so fontHeight 16 gives 10 and the
              // cursor sits 15 pixels below the button top.
              cursor[1] = buttonY + (MainCanvas.fontHeight / 3 << 1) + 5;
           }
           buttonY += gap + buttonHeight;
        }
        cursor[0] = x + width / 5 * 3;
        return cursor;
    }

    /**
     * Draws the text four times, offset one pixel left, right, up and down in the outline colour,
     * then once in black on top, giving a one-pixel halo. Anchor 0 means TOP|LEFT in MIDP.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int width, int height, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.setColor(0);
        g.drawString(text, x, y, 0);
    }

    /**
     * Wraps the message to the panel width minus 20 and sizes the dialog as lines * (glyphHeight +
     * 4) + 10 + glyphHeight, centred vertically in the PetMenu panel. It draws the lines and a
     * separator, then the two options at the quarter points, with the selected one white and the
     * other red. Returns a zeroed two-element array.
     */
    public static int[] drawConfirmDialog(Graphics g, String message, int selected) {
        int[] cursor = new int[2];
        String[] lines;
        int lineCount;
        int dialogHeight = (lineCount = (lines = wrapText(message, PetMenu.panelWidth - 20)).length) * (BitmapFont.getGlyphHeight() + 4) + 10 + BitmapFont.getGlyphHeight();
        int dialogWidth = PetMenu.panelWidth;
        int dialogX = PetMenu.panelX;
        int dialogY = PetMenu.panelY + (PetMenu.panelHeight - dialogHeight) / 2;
        g.setClip(PetMenu.panelX, PetMenu.panelY, PetMenu.panelWidth, PetMenu.panelHeight);
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, dialogX, dialogY, dialogWidth, dialogHeight);
        g.setColor(16777215);
        for (int line = 0; line < lineCount; line++) {
           // Centring uses character count times glyph width, so any colour code characters left
           // in a line count toward its width.
           drawMarkupText(g, lines[line], dialogX + (dialogWidth - lines[line].length() * BitmapFont.getGlyphWidth()) / 2, dialogY + 5 + line * (BitmapFont.getGlyphHeight() + 2));
        }
        // Separator line just above the option row.
        drawColoredLine(g, PetMenu.panelX + 2, dialogY + dialogHeight - BitmapFont.getGlyphHeight() - 4, PetMenu.panelX + PetMenu.panelWidth - 3, dialogY + dialogHeight - BitmapFont.getGlyphHeight() - 4, 1, 4013373);
        int yesColor = 16711680;
        if (selected == 0) {
           yesColor = 16777215;
        }
        g.setColor(yesColor);
        drawMarkupText(g, "Co", dialogX + dialogWidth / 4 - MainCanvas.padding, dialogY + dialogHeight - BitmapFont.getGlyphHeight() - 2);
        int noColor = 16711680;
        if (selected == 1) {
           noColor = 16777215;
        }
        g.setColor(noColor);
        drawMarkupText(g, "Ko", dialogX + dialogWidth / 4 * 3, dialogY + dialogHeight - BitmapFont.getGlyphHeight() - 2);
        return cursor;
    }

    /**
     * Sizes a list box to fit the widest option and centres it on screen, with each row dark and
     * the selected row red. The width starts at that of a fixed reference string; any wider option
     * sets it to that width plus 10, and later options are compared against the enlarged width.
     * Returns a zeroed two-element array.
     */
    public static int[] drawMenuBox(Graphics g, String[] options, int selected) {
        int[] cursor = new int[2];
        int listWidth = MainCanvas.font.stringWidth("Ok         back");
        for (int i = 0; i < options.length; i++) {
           if (MainCanvas.font.stringWidth(options[i]) > listWidth) {
              listWidth = MainCanvas.font.stringWidth(options[i]) + 10;
           }
        }
        int count;
        int listHeight = (count = options.length) * (MainCanvas.fontHeight + 4) + 8;
        int listX = (GameCore.display.screenWidth - listWidth) / 2;
        int listY = (GameCore.display.screenHeight - listHeight) / 2;
        g.setClip(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
        BorderPainter.drawTiledBorder(g, GameCore.panelImage, listX, listY, listWidth, listHeight);
        for (int i = 0; i < count; i++) {
           g.setColor(4013373);
           g.fillRect(listX + 3, listY + 5 + i * (MainCanvas.fontHeight + 4), listWidth - 6, MainCanvas.fontHeight + 2);
           if (selected == i) {
              g.setColor(16711680);
              g.fillRect(listX + 3, listY + 5 + i * (MainCanvas.fontHeight + 4), listWidth - 6, MainCanvas.fontHeight + 2);
           }
           g.setColor(16777215);
           // Anchor 17 is TOP|HCENTER, so each label is centred on the box's midline.
           g.drawString(options[i], listX + listWidth / 2, listY + 5 + i * (MainCanvas.fontHeight + 4), 17);
        }
        return cursor;
    }

    /**
     * Draws each character as a 7x7 frame from GameCore.smallDigits, using 13 frames per style
     * row: digits 0-9 map to frames 0-9, and '/', '+' and '-' map to 10, 11 and 12. For example,
     * "12/5" in row 1 uses frames 14, 15, 23 and 18. Any other character makes Integer.parseInt
     * throw NumberFormatException. A negative row is treated as 0.
     */
    public static void drawNumberSprites(Graphics g, int x, int y, String text, int row, boolean highlighted) {
        if (row < 0) {
           row = 0;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
           int frame;
           if (text.substring(i, i + 1).equals("/")) {
              frame = 10 + row * 13;
           } else if (text.substring(i, i + 1).equals("+")) {
              frame = 11 + row * 13;
           } else if (text.substring(i, i + 1).equals("-")) {
              frame = 12 + row * 13;
           } else {
              frame = Integer.parseInt(text.substring(i, i + 1)) + row * 13;
           }
           drawSpriteFrame(g, GameCore.smallDigits, x + i * 7, y, 7, 7, frame);
        }
    }

    /**
     * Same scheme as drawNumberSprites, but with 5x5 frames from the given image, where '*' maps
     * to 10, '/' to 11 and '#' to 12.
     */
    public static void drawSmallNumber(Graphics g, Image image, int x, int y, String text, int row, boolean highlighted) {
        if (row < 0) {
           row = 0;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
           int frame;
           if (text.substring(i, i + 1).equals("/")) {
              frame = 11 + row * 13;
           } else if (text.substring(i, i + 1).equals("#")) {
              frame = 12 + row * 13;
           } else if (text.substring(i, i + 1).equals("*")) {
              frame = 10 + row * 13;
           } else {
              frame = Integer.parseInt(text.substring(i, i + 1)) + row * 13;
           }
           drawSpriteFrame(g, image, x + i * 5, y, 5, 5, frame);
        }
    }

    /**
     * Digits only, 10 frames per row, drawn centred on x: "345" with digitWidth 8 starts at x -
     * 12.
     */
    public static void drawCenteredDigits(Graphics g, Image image, int x, int y, String text, int row, int digitWidth, int digitHeight) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
           int frame = Integer.parseInt(text.substring(i, i + 1)) + row * 10;
           drawSpriteFrame(g, image, x + i * digitWidth - length * digitWidth / 2, y, digitWidth, digitHeight, frame);
        }
    }

    public static void drawColoredString(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // '^' escapes the next character, '#', '$', '*', '%' and '@' switch colour, '/' restores the original colour
    static void drawMarkupText(Graphics g, String text, int x, int y) {
        // The colour on entry is the one '/' restores and the one put back at the end.
        int color = g.getColor();
        if (text.indexOf("#") == -1 && text.indexOf("$") == -1 && text.indexOf("^") == -1 && text.indexOf("*") == -1
                && text.indexOf("/") == -1 && text.indexOf("@") == -1 && text.indexOf("&") == -1 && text.indexOf("%") == -1) {
           // Fast path: with no markup character present, the whole string is drawn in one call.
           BitmapFont.drawString(g, text, x, y, g.getColor());
        } else {
           int length = text.length();
           int drawX = x;
           for (int i = 0; i < length; i++) {
              String ch;
              if ((ch = text.substring(i, i + 1)).equals("^")) {
                 // escapeNext is static and shared with drawStyledText, so a trailing '^'
                 // escapes the first character of the next call.
                 escapeNext = true;
              } else if (escapeNext) {
                 escapeNext = false;
                 BitmapFont.drawString(g, ch, drawX, y, g.getColor());
                 drawX += BitmapFont.stringWidth(ch);
              } else if (!ch.equals("&")) {
                 if (!applyColorCode(g, ch, color)) {
                    if (!ch.equals(" ")) {
                       BitmapFont.drawString(g, ch, drawX, y, g.getColor());
                    }
                    drawX += BitmapFont.stringWidth(ch);
                 } else {
                    // A colour code is not drawn but still advances by one space, matching
                    // wrapText, which measured it as a character.
                    drawX += BitmapFont.stringWidth(" ");
                 }
              }
           }
        }
        g.setColor(color);
    }

    /**
     * The same markup as drawMarkupText, drawn with the MIDP font via g.drawString at anchor 0,
     * whatever anchor is passed. Here '&' is drawn as two spaces and advances by the width of '&',
     * and colour codes take no width.
     */
    static void drawStyledText(Graphics g, String text, int x, int y, int anchor) {
        int color = g.getColor();
        if (text.indexOf("#") == -1 && text.indexOf("$") == -1 && text.indexOf("^") == -1 && text.indexOf("*") == -1
                && text.indexOf("/") == -1 && text.indexOf("@") == -1 && text.indexOf("&") == -1 && text.indexOf("%") == -1) {
           g.drawString(text, x, y, 0);
        } else {
           int length = text.length();
           int drawX = x;
           for (int i = 0; i < length; i++) {
              String ch;
              if ((ch = text.substring(i, i + 1)).equals("^")) {
                 escapeNext = true;
              } else if (escapeNext) {
                 escapeNext = false;
                 g.drawString(ch, drawX, y, 0);
                 drawX += MainCanvas.font.stringWidth(ch);
              } else if (ch.equals("&")) {
                 g.drawString("  ", drawX, y, 0);
                 drawX += MainCanvas.font.stringWidth(ch);
              } else if (!applyColorCode(g, ch, color)) {
                 g.drawString(ch, drawX, y, 0);
                 drawX += MainCanvas.font.stringWidth(ch);
              }
           }
        }
        g.setColor(color);
    }

    /**
     * Returns true when code is one of the six markup characters and sets the colour it selects,
     * with '/' going back to defaultColor. Returns false, leaving the colour unchanged, for
     * ordinary characters. Colours are 0xRRGGBB integers.
     */
    private static boolean applyColorCode(Graphics g, String code, int defaultColor) {
        if (code.equals("#")) {
           g.setColor(16711680);
           return true;
        }
        if (code.equals("$")) {
           g.setColor(325647);
           return true;
        }
        if (code.equals("*")) {
           g.setColor(255);
           return true;
        }
        if (code.equals("%")) {
           g.setColor(16711935);
           return true;
        }
        if (code.equals("@")) {
           g.setColor(16777215);
           return true;
        }
        if (code.equals("/")) {
           g.setColor(defaultColor);
           return true;
        }
        return false;
    }

    /**
     * Appends to the caller's buffer, so the buffer is changed, and returns its entire contents as
     * a String.
     */
    static String appendToBuffer(StringBuffer buffer, String text) {
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Fills the background, then draws four nested rectangles, each one pixel further in on every
     * side, with left edges at 0, 1, 2 and 3. width is decremented first because drawRect covers
     * width + 1 pixels, so the outer frame spans exactly the original width.
     */
    static void drawFramedBox(Graphics g, int x, int y, int width, int height, boolean flag) {
        width--;
        g.setColor(16114369);
        g.fillRect(2, y + 2, width, height - 4);
        g.setColor(0);
        g.drawRect(0, y, width, height);
        y++;
        width -= 2;
        height -= 2;
        g.drawRect(1, y, width, height);
        y++;
        width -= 2;
        height -= 2;
        g.setColor(8866074);
        g.drawRect(2, y, width, height);
        y++;
        width -= 2;
        height -= 2;
        g.setColor(0);
        g.drawRect(3, y, width, height);
    }

    /**
     * Returns the given image unchanged when it is non-null; otherwise it loads the resource at
     * path. On failure it prints a message and returns null, so the caller's cache stays null and
     * the load is tried again on the next call.
     */
    public static Image loadImageIfMissing(Image image, String path) {
        if (image != null) {
           return image;
        }
        try {
           image = Image.createImage(path);
        } catch (Exception e) {
           System.out.println("createImage " + path + " error");
        }

        return image;
    }

    /**
     * Shows the srcX, srcY, width, height part of the image at (x, y) by drawing the whole image
     * offset under a clip, then opens the clip to the full screen.
     */
    public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setClip(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
    }

    /**
     * Scans backward from the end to the last '/' and returns the text before it. For example,
     * "/ui/yesno.png" stops at index 3 and gives "/ui". A path with no '/', or whose only '/' is
     * at index 0, gives "".
     */
    static String getParentPath(String path) {
        int index = path.length() - 1;
        int end = path.length();
        for (String ch = path.substring(index, end); !ch.equals("/") && --index >= 0; ch = path.substring(index, end)) {
           end--;
        }
        String parent = "";
        if (index > 0) {
           parent = path.substring(0, index);
        }
        return parent;
    }

    /**
     * Draws one frame of a row-major sprite sheet clipped to the intersection of the frame and the
     * current clip, so an outer clip is respected. Afterwards it sets the clip to the full screen
     * rather than restoring the old one. For example, with clip x 0..100, x = -3 and frameWidth
     * 10, it draws at 0 with width 7 and offset 3.
     */
    public static void drawTiledImage(Graphics g, Image image, int x, int y, int frameWidth, int frameHeight, int frame) {
        int columns = image.getWidth() / frameWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int drawX = x > clipX ? x : clipX;
        int drawY = y > clipY ? y : clipY;
        int drawWidth = 0;
        int drawHeight = 0;
        // Horizontal intersection: when the frame starts inside the clip it is trimmed on the
        // right; when it starts left of the clip it is trimmed on the left, or covers the whole
        // clip width.
        if (x > clipX) {
           if (x + frameWidth <= clipX + clipWidth) {
              drawWidth = frameWidth;
           } else if (x + frameWidth > clipX + clipWidth) {
              drawWidth = clipX + clipWidth - x;
           }
        } else if (x + frameWidth >= clipX + clipWidth) {
           drawWidth = clipWidth;
        } else if (x + frameWidth < clipX + clipWidth) {
           drawWidth = x + frameWidth - clipX;
        }

        if (y > clipY) {
           if (y + frameHeight <= clipY + clipHeight) {
             drawHeight = frameHeight;
           } else if (y + frameHeight > clipY + clipHeight) {
              drawHeight = clipY + clipHeight - y;
           }
        } else if (y + frameHeight >= clipY + clipHeight) {
           drawHeight = clipHeight;
        } else if (y + frameHeight < clipY + clipHeight) {
           drawHeight = y + frameHeight - clipY;
        }

        g.setClip(drawX, drawY, drawWidth, drawHeight);
        int offsetX = x < clipX ? clipX - x : 0;
        int offsetY = y < clipY ? clipY - y : 0;
        // Subtracting the offset puts the frame's top-left at (x, y) even when drawX was moved in
        // to clipX; frame % columns selects the column and frame / columns the row.
        g.drawImage(image, drawX - frame % columns * frameWidth - offsetX, drawY - frame / columns * frameHeight - offsetY, 0);
        g.setClip(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
    }

    /**
     * Selects frame f at column f % columns and row f / columns, where columns = image width /
     * frameWidth. For example, a 70-wide sheet with 7-wide frames has 10 columns, so frame 14
     * draws the image at (x - 28, y - 7) under a 7x7 clip.
     */
    public static void drawSpriteFrame(Graphics g, Image image, int x, int y, int frameWidth, int frameHeight, int frame) {
        int columns = image.getWidth() / frameWidth;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, 0);
        g.setClip(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
    }

    /**
     * For a positive bound it returns 0..bound-1, masking off the sign bit so the remainder is
     * never negative; a bound of 0 returns 0.
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
           return 0;
        }
        if (random != null) {
           return (random.nextInt() & Integer.MAX_VALUE) % bound;
        } else {
           return -1;
        }
    }

    /**
     * Packs two 0/1 flags into two bits, high as bit 1 and low as bit 0: (1, 0) gives 2 and (1, 1)
     * gives 3. Any value other than 0 or 1 gives 0.
     */
    public static byte encodeBits(int high, int low) {
        byte bits = 0;
        if (high == 0 && low == 0) {
           bits = 0;
        } else if (high == 1 && low == 0) {
           bits = 2;
        } else if (high == 0 && low == 1) {
           bits = 1;
        } else if (high == 1 && low == 1) {
           bits = 3;
        }

        return bits;
    }

    /**
     * Leaves the clip set to this rectangle afterward.
     */
    public static void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int thickness, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);

    }

    /**
     * Fills the 270 to 360 degree sweep, which is the lower-right quarter of the ellipse with
     * radii radiusX and radiusY around the centre.
     */
    public static void fillCornerArc(Graphics g, int centerX, int centerY, int radiusX, int radiusY, int startAngle, int arcAngle) {
        g.fillArc(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2, 270, 90);
    }

    /**
     * Compares squared distance with squared radius, avoiding a square root. The test is strict:
     * (0, 0) and (3, 4) with radius 5 give 25 < 25, which is false.
     */
    static boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < radius * radius) {
           return true;
        }
        return false;
    }

    /**
     * Strict on every edge, so points on the border count as outside.
     */
    static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
        if (pointX < x + width && pointX > x && pointY < y + height && pointY > y) {
           return true;
        }
        return false;
    }

    /**
     * Strict, so rectangles that only touch do not overlap: x = 0, width 10 and otherX = 10 gives
     * 10 < 10, which is false.
     */
    static boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (otherX > x - otherWidth && otherX < x + width && otherY > y - otherHeight && otherY < y + height) {
           return true;
        }
        return false;
    }

    static boolean framesOverlap(Frame first, Frame second) {
        // Same test as rectsOverlap. A null frame never overlaps.
        if (first != null && second != null) {
           if (second.x > first.x - second.width && second.x < first.x + first.width && second.y > first.y - second.height && second.y < first.y + first.height) {
              return true;
           }
           return false;
        }
        return false;
    }

    /**
     * Swaps each even number with the next odd one: 0 and 1, 2 and 3. Negatives pair as -1 with
     * -2, because -1 % 2 is -1.
     */
    public static int toggleParity(int value) {
        if (value % 2 == 0) {
           return value + 1;
        } else {
           return value - 1;
        }
    }

    /**
     * Returns a new outer array one longer, holding the same row arrays followed by row. rows must
     * have at least one element, because rows[0] is read for the inner size.
     */
    public static int[][] appendRow(int[][] rows, int[] row) {
        int[][] result = new int[rows.length + 1][rows[0].length];
        System.arraycopy(rows, 0, result, 0, rows.length);
        result[rows.length] = row;
        return result;
    }

    // rows are separated by ',' and fields by '&'
    public static int[][] parseGrid(String text, int columns) {
        int rowCount = 1;
        for (int index = 0; MainCanvas.active && (index = text.indexOf(",", index)) != -1; index++) {
           rowCount++;
        }
        int start = 0;
        int[][] grid = new int[rowCount][columns];
        for (int row = 0; row < rowCount; ++row) {
           int end;
           if ((end = text.indexOf(",", start)) == -1) {
              end = text.length();
           }
           grid[row] = parseIntFields(text.substring(start, end), columns);
           start = end + 1;
        }
        return grid;
    }

    /**
     * Counts '&' separators to find the field count; a single field is parsed directly. For
     * example, "5&10&15" gives {5, 10, 15}.
     */
    public static int[] parseIntList(String text) {
        int index = 0;
        int count = 1;
        while (MainCanvas.active) {
           if ((index = text.indexOf("&", index)) != -1) {
              ++count;
              ++index;
              continue;
           }
           if (count == 1) {
              return new int[]{ Integer.parseInt(text) };
           }
           break;
        }

        return parseIntFields(text, count);
    }

    public static int[] parseIntFields(String text, int count) {
        // The last field runs to the end of text. Fields not reached before MainCanvas.active
        // turns false stay 0.
        int start = 0;
        int[] values = new int[count];

        for(int field = 0; MainCanvas.active; ++field) {
           int end;
           if (field == count - 1) {
              end = text.length();
           } else {
              // If the text has fewer than count - 1 '&' separators, indexOf returns -1 and
              // substring throws.
              end = text.indexOf("&", start);
           }

           values[field] = Integer.parseInt(text.substring(start, end));
           if (field == count - 1) {
              break;
           }

           start = end + 1;
        }

        return values;
    }

    /**
     * Moves speed units along the axis with the larger distance and a proportional, truncated
     * amount on the other axis, then scales both by multiplier. For example, (0, 0) to (100, 30)
     * with speed 4 and multiplier 2 gives {8, 2}, since 30 * 4 / 100 is 1. Equal distances,
     * including from == to, give speed on both axes. Speed is cast to byte, so values above 127
     * wrap.
     */
    public static int[] computeStepVector(int fromX, int fromY, int toX, int toY, int multiplier, int speed) {
        byte step = (byte) speed;
        int stepX;
        int stepY;
        if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
           if (toX < fromX) {
              stepX = -step;
           } else {
              stepX = step;
           }

           if (toY < fromY) {
              stepY = -(Math.abs(fromY - toY) * step / Math.abs(fromX - toX));
           } else {
              stepY = Math.abs(fromY - toY) * step / Math.abs(fromX - toX);
           }
        } else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
           if (toY < fromY) {
              stepY = -step;
           } else {
              stepY = step;
           }

           if (toX < fromX) {
              stepX = -(Math.abs(fromX - toX) * step / Math.abs(fromY - toY));
           } else {
              stepX = Math.abs(fromX - toX) * step / Math.abs(fromY - toY);
           }
        } else {
           if (toY < fromY) {
              stepY = -step;
           } else {
              stepY = step;
           }

           if (toX < fromX) {
              stepX = -step;
           } else {
              stepX = step;
           }
        }

        return new int[]{ stepX * multiplier, stepY * multiplier };
    }

    /**
     * Linear search over int[2] elements for a matching first and second value.
     */
    public static boolean containsPair(int first, int second, Vector pairs) {
        boolean found = false;
        int size = pairs.size();

        for(int i = 0; i < size; ++i) {
           int[] pair;
           if ((pair = (int[])pairs.elementAt(i))[0] == first && pair[1] == second) {
              found = true;
              break;
           }
        }

        return found;
    }

    // sine of an angle in degrees, scaled by 10000
    public static int sine(int angle) {
        // Expects angle >= 0. wrapped supplies the sign and folded, mirrored about 90, supplies
        // the table index.
        int wrapped = angle >= 360 ? angle % 360 : angle;
        int folded = angle >= 180 ? angle % 180 : angle;
        // For example, 250 gives folded 70 and sign -1, so -9396; 400 gives wrapped 40 and folded
        // 40, so 6427.
        folded = folded > 90 ? 180 - folded : folded;
        int result = wrapped >= 180 ? -1 : 1;
        result *= sineTable[folded];
        return result;
    }

    // cosine of an angle in degrees, scaled by 10000
    public static int cosine(int angle) {
        int wrapped = angle >= 360 ? angle % 360 : angle;
        int folded = angle >= 180 ? angle % 180 : angle;
        // Uses cos(a) = sin(90 - a) up to 90 and -sin(a - 90) beyond it. For example, 120 indexes
        // 30 and returns -5000, while 300 gets sign -1 and a folded value of 120, so -(-5000) =
        // 5000.
        int index = folded > 90 ? folded - 90 : 90 - folded;
        int value = sineTable[index];
        int result = wrapped >= 180 ? -1 : 1;
        if (folded > 90) {
           result *= -value;
        } else {
           result *= value;
        }

        return result;
    }

    /**
     * Alpha 255 fills the area solid black and alpha 0 draws nothing. Any other alpha blends black
     * at that alpha, drawing one two-row ARGB buffer in strips. For example, alpha 128 gives
     * 0x80000000 pixels. The fill starts at (0, 0).
     */
    public static void fadeScreen(Graphics g, int x, int y, int width, int height, int alpha) {
        if (alpha == 255) {
           g.setClip(0, 0, width, height);
           g.setColor(0);
           g.fillRect(0, 0, width, height);
        } else {
           int[] pixels = new int[width << 1];
           if (alpha == 0) {
              return;
           }

           // The new buffer is all zeros, so its alpha byte is 0 and cannot equal a nonzero alpha;
           // the buffer is therefore filled.
           if (0 != (pixels[0] & 16777215) || alpha != pixels[0] >>> 24) {
              int fillColor = alpha << 24 & -16777216;

              for(int i = 0; i < pixels.length; ++i) {
                 pixels[i] = fillColor;
              }
           }

           // Each pass covers rows 2*row and 2*row + 1, so height/2 passes reach the bottom. No
           // pass starts below it, since drawRGB outside the screen throws on some hosts.
           for(int row = 0; row < height / 2; ++row) {
              g.setClip(0, 0, width, height);
              // An odd height leaves its last row undrawn.
              g.drawRGB(pixels, 0, width, 0, row << 1, width, 2, true);
           }

        }
    }

    /**
     * Inclusive bounds; the vertical range is y to y + 80.
     */
    public static boolean isInHitColumn(int pointX, int pointY, int x, int y, int width, int height) {
        if (pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + 80) {
           return true;
        } else {
           return false;
        }
    }

    /**
     * Euclidean distance rounded down to a whole pixel. It computes the square root of 100 * (dx²
     * + dy²) and divides by 10: (0, 0) to (3, 4) gives sqrt(2500) = 50, then 5. Because of the
     * scaling, dx² + dy² must stay below about 3.87 million, a distance under about 1967.
     */
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if (dx == 0 && dy == 0) {
           return 0;
        } else if (dx == 0) {
           return dy;
        } else {
           return dy == 0 ? dx : integerSqrt((power(dx, 2) + power(dy, 2)) * 100) / 10;
        }
    }

    public static int integerSqrt(int value) {
        // high triples until high * high > value, then bisection narrows to the answer. For
        // example, 10 gives 3 and 2500 gives 50. value must stay below 19683 * 19683 (about 387
        // million) or high * high overflows.
        int high;
        for(high = 1; high * high <= value; high *= 3) {
        }

        int low = high / 3;

        while(high - low > 1) {
           int middle;
           if ((middle = (high + low) / 2) * middle > value) {
              high = middle;
           } else {
              low = middle;
           }
        }

        // high is the smallest value whose square exceeds value, so high - 1 is the floor of the
        // square root.
        return high - 1;
    }

    /**
     * Returns base * base for every input; the only shown caller passes exponent 2.
     */
    private static int power(int base, int exponent) {
        if (base == 2) {
           return 4;
        } else {
           int result = base;

           result *= base;

           return result;
        }
    }

    /**
     * Drops the old arrays and clears particlesReady so the next drawParticles call reseeds them.
     * A count outside 1..120 becomes 20.
     */
    public static void startParticles(int count) {
        particlesActive = true;
        particlesReady = false;
        particleX = null;
        particleY = null;
        particleDepth = null;
        particleKind = null;
        if (count > 0 && count <= 120) {
           particleCount = count;
        } else {
           particleCount = 20;
        }

    }

    /**
     * drawParticles returns immediately once particlesActive is false.
     */
    public static void stopParticles() {
        particlesActive = false;
        particlesReady = true;
        particleX = null;
        particleY = null;
        particleDepth = null;
        particleKind = null;
    }

    /**
     * Once per frame it seeds particles if needed, moves each streak down and to the left, wraps
     * it into a screen-sized window at the camera, draws it, and occasionally fills the screen for
     * a flash. Both the streaks and the flash use the colour set below.
     */
    public static void drawParticles(Graphics g, int cameraX, int cameraY) {
        if (!particlesActive) {
           return;
        }
        int screenWidth = GameCore.display.screenWidth;
        int screenHeight = GameCore.display.screenHeight;
        if (!particlesReady) {
           particleX = new int[particleCapacity];
           particleY = new int[particleCapacity];
           particleDepth = new int[particleCapacity];
           particleKind = new byte[particleCapacity];

           for(int i = 0; i < particleCount; ++i) {
              // Initial x values are spaced 8 pixels apart in world space, and the first wrap
              // folds them into view.
              particleX[i] = i << 3;
              // A random row on screen: 50 out of 100 with a screen height of 320 gives 160,
              // offset by the camera.
              particleY[i] = randomRange(0, 100) * screenHeight / 100 + cameraY;
              particleDepth[i] = Math.abs(particleBaseSize + randomRange(0, 5));
              particleKind[i] = (byte) randomRange(0, 6);
           }

           particlesReady = true;
        }

        g.setColor(14803425);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (particlesActive) {
           if (flashCountdown <= 1) {
              flashCountdown = flashMinDelay + randomRange(0, 80);
              Math.abs(randomRange(0, 5));
           }
        }

        for(int i = 0; i < particleCount; ++i) {
           if (particlesActive) {
              if (particleKind[i] == 0) {
                 particleY[i] += 5;
                 particleX[i] -= 3;
              } else {
                 particleY[i] += 7;
                 particleX[i] -= 5;
              }

              // wrap around the visible area
              particleY[i] = (particleY[i] - cameraY + screenHeight) % screenHeight + cameraY;
              // The wrap keeps positions within one screen of the camera: screenWidth 240, cameraX
              // 100 and x 97 give (97 - 100 + 240) % 240 + 100 = 337.
              particleX[i] = (particleX[i] - cameraX + screenWidth) % screenWidth + cameraX;

              int roll;
              // roll is 0..9: 9 raises depth (1 chance in 10), and 0 or 1 lowers it (2 in 10).
              if ((roll = randomRange(0, 10)) > 8) {
                 ++particleDepth[i];
              }

              if (roll < 2) {
                 --particleDepth[i];
              }

              if (particleDepth[i] < 0) {
                 particleDepth[i] = 0;
              }

              // Above 5 resets to 4 and below 0 resets to 0, keeping depth within 0..5.
              if (particleDepth[i] > 5) {
                 particleDepth[i] = 4;
              }
           }

           // Kind 0 draws a one-pixel diagonal; other kinds draw a streak 7 pixels left and 13
           // down, matching their faster movement.
           if (particleKind[i] == 0) {
              g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 1, particleY[i] - cameraY + 1);
           } else {
              g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 7, particleY[i] - cameraY + 13);
           }
        }

        // occasional lightning flash
        // Each frame has a one-in-500 chance to start a flash. Phases 0 and 2 fill the screen and
        // phase 1 does not, so a flash is two filled frames with a gap, then flashPhase returns to
        // -1.
        if (randomRange(0, 500) == 0) {
           flashPhase = 0;
        }

        if (flashPhase != -1) {
           if (flashPhase % 2 == 0) {
              g.fillRect(0, 0, screenWidth, screenHeight);
           }

           ++flashPhase;
           if (flashPhase >= 3) {
              flashPhase = -1;
           }
        }
    }
    /**
     * Drops the sign bit with an unsigned shift, so a positive bound gives 0..bound-1;
     * randomRange(0, 6) yields 0..5.
     */
    private static int randomRange(int min, int bound) {
        if (bound == 0) {
           return 0;
        } else {
           return (random.nextInt() >>> 1) % bound;
        }
    }

    /**
     * Sets the period to height * 3 / 32 rows (160 rows gives 15), the visible width to the full
     * image width, and the starting phase to the image height. It must run before drawWave, which
     * draws only a black screen until then.
     */
    public static void initWave(Image image) {
        waveLength = image.getHeight() * 3 >> 5;
        waveWidth = image.getWidth();
        waveOffset = image.getHeight();
        waveReady = true;
    }

    /**
     * Clears the screen to black, then draws the image one row at a time, each row shifted
     * sideways by amplitude times the sine of (row - phase) * 360 / period, divided by 256.
     * Advancing the phase by 4 rows per frame makes the wave travel. Drawing starts at the screen
     * origin.
     */
    public static void drawWave(Graphics g, Image image, int x, int y, int amplitude) {
        g.setColor(0);
        g.fillRect(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
        int originY = 0;
        int originX = 0;
        if (waveReady) {
           int width = waveWidth;
           int period = waveLength;
           int phase = waveOffset;
           int centerOffset = image.getWidth() - width >> 1;

           // each row is shifted horizontally along a sine wave
           for(int row = 0; row < image.getHeight(); ++row) {
              // For example, amplitude 8 at angle 90 shifts the row by 8 * 255 >> 8 = 7 pixels;
              // the arithmetic shift rounds negative shifts toward minus infinity.
              int lineX = originX + centerOffset + (amplitude * quarterSineLookup((row - phase) * 360 / period) >> 8);
              int lineY = originY + row;
              // A one-pixel-high clip shows only this row, and the image is drawn so that its row
              // lines up with lineY.
              g.setClip(lineX, lineY, width, 1);
              g.drawImage(image, lineX - centerOffset, lineY - row, 20);
              g.setClip(0, 0, GameCore.display.screenWidth, GameCore.display.screenHeight);
           }

           // Grows the visible width by 15 pixels per frame up to the image width; after initWave
           // it already starts at full width.
           if (waveWidth < image.getWidth()) {
              waveWidth += 15;
           }

           waveOffset += 4;
        }

    }

    /**
     * Uses the 0..90 table for all four quadrants: angles under 90 are read directly, 90..179 are
     * mirrored, and 180..359 are mirrored and negated. For example, 200 gives
     * -quarterSineTable[20] = -78.
     */
    private static int quarterSineLookup(int angle) {
        if (angle < 0) {
           return quarterSineLookup(-angle);
        } else {
           angle = (angle + 360) % 360;
           if (angle < 90) {
              return quarterSineTable[angle];
           } else if (angle < 180) {
              return quarterSineTable[180 - angle];
           } else {
              return angle < 270 ? -quarterSineTable[angle - 180] : -quarterSineTable[360 - angle];
           }
        }
    }

}
