import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/**
 * The shipped resources load through the game's own loaders: GameCore.reset's table parsing and
 * fixed art, every animation of /option/ani.txt, and both maps (TileMap, MapLoader). Loaders
 * that meet a missing file either throw (the game never starts), print "... error" (images,
 * maps, texts), or leave their result empty, which the checks below catch. A map change releases
 * the cached animations. The font and the drawing helpers draw what they are given.
 */
class ResourcesLoadTest {
	@Test
	void everyTableAnimationAndBothMapsLoad() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Loaders report a missing image, map or text by printing "... error" rather than
		// throwing, so the console is captured and searched after the run.
		System.setOut(new PrintStream(console, true));
		try {
			GameCore game = GameHarness.start();
			java.lang.reflect.Field names = TileMap.class.getDeclaredField("mapNames");
			names.setAccessible(true);
			assertNotNull(names.get(null), "/option/mapValue.txt");
			assertEquals(3, AchievementLoader.achievements.length);
			Achievement hunter = AchievementLoader.achievements[1];
			assertEquals("Tho san", hunter.name);
			assertEquals(10, hunter.monsterCount);
			assertEquals(0, hunter.level, "the level 2 of the entry before stays there");
			assertEquals("Ha 10 con quai.", hunter.intro);
			for (int range = 0; range <= 6; range++) {
				// A range's ids run from 0 until getAnimation either throws or returns null.
				for (int id = 0; ; id++) {
					Animation a;
					try {
						a = game.imageCache.getAnimation(id, range);
					} catch (ArrayIndexOutOfBoundsException end) {
						break;
					}
					if (a == null) {
						break;
					}
					Animation.updateFrame(a, 0, 0); // loads the sheet
				}
			}
			// Held across the map change so the test can check that its sheet is released and the
			// same id then gives a new Animation.
			Animation rock = game.imageCache.getAnimation(0, 3);
			assertEquals(6, game.actors.size(), "map 1 npcs");
			assertTrue(game.tileMap.cols > 0 && game.eventScripts.size() > 0, "map 1");
			GameHarness.walkThroughPortal(GameHarness.DOWN, 2);
			GameHarness.sleep(500); // drawn, so its tile sheet is loaded
			assertEquals(7, game.enemies.size(), "map 2 monsters");
			assertNull(GameHarness.get(rock, "image"), "the map change released the map objects' sheets too");
			assertNotSame(rock, game.imageCache.getAnimation(0, 3));
			assertTrue(game.tileMap.cols > 0 && game.eventScripts.size() > 0, "map 2");
		} finally {
			// Restored before any assertion about the output, so a failure message reaches the
			// real console.
			System.setOut(out);
		}
		String printed = console.toString("UTF-8");
		// Printed again so the captured output is not lost from the test log.
		out.print(printed);
		assertFalse(printed.toLowerCase().contains("error"), printed);
	}

	/** The font file is read whole from a resource stream that hands out its bytes in pieces, as a jar's may. */
	@Test
	void fontLoadsFromAStreamThatReadsInPieces() throws Exception {
		// BitmapFont is defined a second time by this loader, so that copy's loadFont reads
		// through the piecewise getResourceAsStream below. Every other class comes from the
		// parent.
		ClassLoader loader = new ClassLoader(ResourcesLoadTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null && name.equals("BitmapFont")) {
						try {
							byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getParent().getResource("BitmapFont.class").toURI()));
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// At most 500 bytes per read, so a loader that expects one read to fill
						// its buffer ends up with a short or partly empty array.
						return super.read(b, off, Math.min(len, 500));
					}
				};
			}
		};
		Class<?> font = loader.loadClass("BitmapFont");
		java.lang.reflect.Method load = font.getDeclaredMethod("loadFont");
		load.setAccessible(true);
		load.invoke(null);
		// Loaded normally as well, so both copies' tables can be compared byte for byte.
		BitmapFont.loadFont();
		assertArrayEquals((byte[]) GameHarness.get(BitmapFont.class, "glyphBitmaps"), (byte[]) GameHarness.get(font, "glyphBitmaps"));
		assertArrayEquals((byte[]) GameHarness.get(BitmapFont.class, "asciiBitmaps"), (byte[]) GameHarness.get(font, "asciiBitmaps"));
	}

	/** The pixels of a 40 x 24 white image after draw has drawn on it. */
	static int[] drawn(java.util.function.Consumer<Graphics> draw) {
		Image image = Image.createImage(40, 24);
		draw.accept(image.getGraphics());
		int[] rgb = new int[40 * 24];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 24);
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is dropped so that pixels compare as plain 0xRRGGBB values.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	void drawingHelpersDrawWhatTheyAreGiven() {
		GameHarness.boot();
		BitmapFont.loadFont();
		boolean bitmapFont = MainCanvas.useBitmapFont;
		MainCanvas.useBitmapFont = true;
		try {
			assertArrayEquals(drawn(g -> BitmapFont.drawString(g, "ab", 0, 0, 0)), drawn(g -> BitmapFont.drawString(g, "a#b", 0, 0, 0)),
					"a colour code takes no room and is not drawn");
		} finally {
			MainCanvas.useBitmapFont = bitmapFont;
		}
		Image red = Image.createImage(16, 16);
		GraphicsUtil.fillColorRect(red.getGraphics(), 0, 0, 16, 16, 0xFF0000);
		int[] frame = drawn(g -> GraphicsUtil.drawTiledImage(g, red, 2, 8, 16, 16, 0));
		// Index y * 40 + x; here x 5, y 12.
		assertEquals(0xFF0000, frame[12 * 40 + 5], "a frame that ends on the clip's bottom edge is drawn");
		int[] box = drawn(g -> GraphicsUtil.drawOutlineBox(g, 2, 2, 10, 6, 0xFF0000));
		assertEquals(0xFF0000, box[5 * 40 + 12], "the box's right edge");
		assertEquals(0xFF0000, box[8 * 40 + 7], "the box's bottom edge");
		Graphics g = Image.createImage(40, 24).getGraphics();
		// The clip set through the helper must read back unchanged as x 5, y 6, width 7, height 8.
		GraphicsUtil.setClipRect(g, 5, 6, 7, 8);
		assertArrayEquals(new int[] {5, 6, 7, 8}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}
}
