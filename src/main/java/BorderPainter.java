/*
 * Draws panel borders from a single border image by clipping to one piece of the image and drawing
 * the whole image offset so that only that piece shows. drawTiledBorder treats the image as a 3×3
 * grid of tiles. drawCornerBox outlines a box and puts the image's four quadrants on its corners.
 * drawFrame draws a whole image at fixed screen positions. The two clip-based methods end by
 * setting the clip back to the full display, so later drawing on the same Graphics is not clipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderPainter {
    public static void drawTiledBorder(Graphics graphics, Image image, int x, int y, int width, int height) {
        // Each tile is one third of the image. A 24×24 image gives 8×8 tiles, so a 40-wide border
        // gets middle columns at tx 8, 16 and 24.
        int tileW = image.getWidth() / 3;
        int tileH = image.getHeight() / 3;
        // The centre is filled first, then the edges, then the corners. When the inner size is not
        // a multiple of the tile size, a tile that runs past width - tileW is covered by the edge
        // or corner drawn after it.
        for (int tx = tileW; tx < width - tileW; tx += tileW) {
            for (int ty = tileH; ty < height - tileH; ty += tileH) {
                graphics.setClip(x + tx, y + ty, tileW, tileH);
                // Shifting the image up and left by one tile puts its centre tile inside the clip
                // rectangle.
                graphics.drawImage(image, x + tx - tileW, y + ty - tileH, 20);
            }
        }
        for (int tx = tileW; tx < width - tileW; tx += tileW) {
            graphics.setClip(x + tx, y, tileW, tileH);
            graphics.drawImage(image, x + tx - tileW, y, 20);
            graphics.setClip(x + tx, y + height - tileH, tileW, tileH);
            // Anchor 36 is BOTTOM|LEFT, so the image's bottom tile row ends at y + height. Anchor
            // 24 (TOP|RIGHT) below does the same for the right column at x + width.
            graphics.drawImage(image, x + tx - tileW, y + height, 36);
        }
        for (int ty = tileH; ty < height - tileH; ty += tileH) {
            graphics.setClip(x, y + ty, tileW, tileH);
            graphics.drawImage(image, x, y + ty - tileH, 20);
            graphics.setClip(x + width - tileW, y + ty, tileW, tileH);
            graphics.drawImage(image, x + width, y + ty - tileH, 24);
        }
        graphics.setClip(x, y, tileW, tileH);
        graphics.drawImage(image, x, y, 20);
        graphics.setClip(x + width - tileW, y, tileW, tileH);
        graphics.drawImage(image, x + width, y, 24);
        graphics.setClip(x, y + height - tileH, tileW, tileH);
        graphics.drawImage(image, x, y + height, 36);
        graphics.setClip(x + width - tileW, y + height - tileH, tileW, tileH);
        graphics.drawImage(image, x + width, y + height, 40);
        // This reset is needed because every setClip above narrows drawing to a single tile.
        graphics.setClip(0, 0, GameCore.display.getWidth(), GameCore.display.getHeight());
    }

    public static void drawCornerBox(Graphics graphics, Image image, int x, int y, int width, int height, int color) {
        int halfW = image.getWidth() / 2;
        int halfH = image.getHeight() / 2;
        graphics.setColor(color);
        // The outline and both right-hand corners use a fixed width of 52 pixels; only the height
        // comes from the arguments.
        graphics.drawRect(x, y, 52, height);
        graphics.setClip(x, y, halfW, halfH);
        graphics.drawImage(image, x, y, 20);
        graphics.setClip(x + 52 - halfW, y, halfW, halfH);
        graphics.drawImage(image, x + 52, y, 24);
        graphics.setClip(x, y + height - halfH, halfW, halfH);
        graphics.drawImage(image, x, y + height, 36);
        graphics.setClip(x + 52 - halfW, y + height - halfH, halfW, halfH);
        graphics.drawImage(image, x + 52, y + height, 40);
        graphics.setClip(0, 0, GameCore.display.getWidth(), GameCore.display.getHeight());
    }

    public static void drawFrame(Graphics graphics, Image image) {
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The full image is drawn four times with a different seventh argument each time: at the
        // top-left, anchored top-right at the screen width, and twice anchored at the screen
        // centre.
        GraphicsUtil.drawRegionIfVisible(graphics, image, 0, 0, width, height, 0, 0, 0, 20);
        GraphicsUtil.drawRegionIfVisible(graphics, image, 0, 0, width, height, 2, GameCore.display.screenWidth, 0, 24);
        GraphicsUtil.drawRegionIfVisible(graphics, image, 0, 0, width, height, 3, GameCore.display.screenWidth / 2, GameCore.display.screenHeight / 2, 20);
        GraphicsUtil.drawRegionIfVisible(graphics, image, 0, 0, width, height, 1, GameCore.display.screenWidth / 2, GameCore.display.screenHeight / 2, 24);
    }
}
