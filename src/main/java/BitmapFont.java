import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a packed 1-bit font file: wide glyphs are looked up by code point, characters
 * below 127 are indexed directly into an ASCII table.
 */
public final class BitmapFont {
	static byte glyphHeight;

	private static byte glyphWidth;

	private static int glyphCount;

	private static int[] codePoints;

	private static byte[] glyphBitmaps;

	private static int asciiWidth;

	private static byte[] asciiBitmaps;

	private static int drawWidth;

	private static byte[] currentBitmap;

	static void loadFont() {
		// Loads at most once; glyphBitmaps being non-null marks the font as loaded.
		if (glyphBitmaps != null) {
			return;
		}
		try {
			InputStream is = BitmapFont.class.getResourceAsStream("/myFont.bin");
			DataInputStream dis = new DataInputStream(is);

			glyphHeight = dis.readByte();
			glyphWidth = dis.readByte();
			glyphCount = dis.readInt();
			codePoints = new int[glyphCount];

			for (int i = 0; i < glyphCount; i++) {
				codePoints[i] = dis.readInt();
			}

			// Bytes per bitmap row minus one; width 12 gives 1, so each row takes 2 bytes.
			int glyphRowBytes = glyphWidth - 1 >> 3;
			glyphBitmaps = new byte[glyphHeight * (glyphRowBytes + 1) * glyphCount];

			dis.readFully(glyphBitmaps, 0, glyphBitmaps.length);

			// The stored ASCII width is read to advance the stream but then replaced by a fixed 8.
			asciiWidth = dis.readByte();

			asciiWidth = 8;
			int asciiGlyphCount = dis.readInt();
			int asciiRowBytes = asciiWidth - 1 >> 3;

			asciiBitmaps = new byte[glyphHeight * (asciiRowBytes + 1) * asciiGlyphCount];

			dis.readFully(asciiBitmaps, 0, asciiBitmaps.length);
			dis.close();

			return;

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	static int stringWidth(String in) {
		int sum = 0;
		if (MainCanvas.useBitmapFont) {
			if (in == null || in.length() == 0) {
				return sum;
			}
			for (int i = 0; i < in.length(); i++) {
				// These marker characters take no width when the string is longer than one
				// character; a lone marker is still measured.
				if ((in.charAt(i) == '#'
						|| in.charAt(i) == '$'
						|| in.charAt(i) == '/'
						|| in.charAt(i) == '*'
						|| in.charAt(i) == '@' || in
						.charAt(i) == '%' )
						&& in.length() > 1) {
					continue;
				}
				if (in.charAt(i) < 127) {
					sum += asciiWidth;
				} else {
					sum += glyphWidth;
				}
			}
		} else {
			sum = MainCanvas.font.stringWidth(in);
		}
		return sum;
	}

	static int getGlyphHeight() {
		if (MainCanvas.useBitmapFont) {
			return glyphHeight;
		}
		return GameCore.lineHeight;
	}

	static int getGlyphWidth() {
		if (MainCanvas.useBitmapFont) {
			return glyphWidth;
		}
		return GameCore.fallbackGlyphWidth;
	}

	static void drawString(Graphics g, String text, int x, int y, int color) {
		if (!MainCanvas.useBitmapFont) {
			g.setColor(color);
			g.drawString(text, x, y, 0);
			return;
		}
		if (glyphBitmaps == null) {
			loadFont();
		}
		int textWidth = stringWidth(text);
		// Glyphs are rendered into an ARGB buffer and blitted once; unset pixels stay 0, fully
		// transparent, because the image is made with alpha processing.
		int[] pixelBuf = new int[textWidth * glyphHeight];
		// Colors given without alpha are made opaque, since the image would otherwise show them
		// invisible.
		int rgb = (color & 0xFF000000) != 0 ? color : color | 0xFF000000;
		int xOffset = 0;
		for (int ci = 0; ci < text.length(); ci++) {
			if (ci == 0) {
				xOffset = 0;
			} else if ("#$/*@%".indexOf(text.charAt(ci - 1)) == -1) {
				// Each step adds the width of the previous single character; markers take no width
				// in a longer text, as in stringWidth, so they do not advance.
				xOffset += stringWidth(text.substring(ci - 1, ci));
			}
			char ch = text.charAt(ci);
			// A marker in a longer text is not drawn, since stringWidth gave it no room.
			if (text.length() > 1 && "#$/*@%".indexOf(ch) != -1) {
				continue;
			}
			int bitmapOffset = 0;
			if (ch >= 127) {
				int lo = 0;
				int hi = codePoints.length - 1;
				int glyph = -1;
				while (lo <= hi) {
					// Binary search requires codePoints to be stored in ascending order; code
					// points not found are skipped but keep their width.
					int mid = lo + hi >> 1;
					if (codePoints[mid] == ch) {
						glyph = mid;
						break;
					}
					if (codePoints[mid] > ch) {
						hi = mid - 1;
					} else if (codePoints[mid] < ch) {
						lo = mid + 1;
					}
				}
				if (glyph != -1) {
					drawWidth = glyphWidth;
					currentBitmap = glyphBitmaps;
					bitmapOffset = glyph * (glyphHeight * ((glyphWidth - 1) / 8 + 1));
				} else {
					bitmapOffset = -1;
				}
			} else {
				if (ch == '^') {
					ch = '/';
				}
				drawWidth = asciiWidth;
				currentBitmap = asciiBitmaps;
				bitmapOffset = ch * (glyphHeight * ((asciiWidth - 1) / 8 + 1));
			}
			if (bitmapOffset != -1) {
				int rowBytes = (drawWidth - 1 >> 3) + 1;
				for (int row = 0; row < glyphHeight; row++) {
					for (int rb = 0; rb < rowBytes; rb++) {
						int srcIdx = bitmapOffset + row * rowBytes + rb;
						int dstBase = row * textWidth + xOffset + (rb << 3);
						for (int b = 0; b < 8; b++) {
							if ((rb << 3) + b >= drawWidth) {
								break;
							}
							if ((currentBitmap[srcIdx] & 128 >> b) != 0) {
								pixelBuf[dstBase + b] = rgb;
							}
						}
					}
				}
			}
		}
		// MicroEmulator's drawRGB ignores the clip and throws past the screen edge, so the buffer is
		// drawn as an image, which is clipped the way drawRGB is on a phone.
		if (textWidth > 0) {
			g.drawImage(Image.createRGBImage(pixelBuf, textWidth, glyphHeight, true), x, y, 0);
		}
	}
}
