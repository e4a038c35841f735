import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map scrolling keeps a circular off-screen buffer of map cells, so each scroll step redraws at
 * most one column or row instead of the whole view.
 */
public final class GameCore implements GameScreen {
	long startTime = 0L;
	static MainCanvas display = null;
	static boolean sharedFlag = false;
	boolean activeFlag = false;
	boolean holdFlag = false;
	boolean doneFlag = false;
	TileMap tileMap = new TileMap();
	Renderer renderer = new Renderer(this);

	private int offsetX = -1;
	private int offsetY = -1;
	Hero2 hero;
	Vector spriteList = new Vector<>();
	private Vector pendingList = new Vector<>(5);
	Vector objectList = new Vector<>();
	Vector effectList = new Vector<>(5);
	private Vector cachedList = null;
	Vector eventList = new Vector<>();
	public static Vector sharedList = new Vector<>();

	private ShopMenu dialog = null;
	private PetMenu cutscene = null;

	private int tickCount = 0;
	private int viewW = -1;
	private int viewH = -1;
	int scrollX = -1;
	int scrollY = -1;
	// cached-buffer helpers
	private int bufferedViewWFit = -1; // buffer width in cells
	private int bufferedViewHFit = -1; // buffer height in cells
	private int tempX = -1; // screen x at which the buffer is drawn
	private int tempY = -1; // screen y at which the buffer is drawn
	private Image buffer = null; // off-screen buffer holding the drawn map cells
	private Graphics bufferGraphics = null; // live graphics targeting the buffer
	private int bufferMapX = -1; // top-left cell currently painted into the buffer
	private int bufferMapY = -1;
	/**
	 * Invariant: viewportShiftCol is the buffer column holding map column bufferMapX, kept in
	 * 0..bufferedViewWFit-1; viewportShiftRow does the same for rows.
	 */
	private int viewportShiftCol; // wrap counters for circular buffer indexing
	private int viewportShiftRow;
	private int baseOffset = 0;
	private int clipX = 0;
	private int clipY = 0;

	/**
	 * Moves the focus point right by d pixels and undoes the move if it would leave the map.
	 */
	private void scrollRight(int d) {
		offsetX += d;

		if (offsetX > tileMap.cols * tileMap.tileWidth) {
			offsetX -= d;
			return;
		}

		Frame frm = Animation.frameAt(renderer.getImage(hero.imageSheet, hero.imageIndex), hero.direction,
				hero.frameNumber);
		// Also rejects the step if the hero's current frame would stick out past the map's right
		// edge.
		boolean isedgeTrigger = offsetX + frm.left + frm.right > tileMap.cols * tileMap.tileWidth;

		if (isedgeTrigger) {
			offsetX -= d;
			return;
		}

		clampOffset(); // 自动把 scrollX 限制在地图边界内
		int tempMapX = offsetX - viewW * tileMap.tileWidth / 2;
		// While the camera is pinned at a map edge, the buffer does not scroll.
		if (tempMapX <= 0 || tempMapX > tileMap.cols * tileMap.tileWidth - viewW * tileMap.tileWidth) {
			return;
		}

		int newX = tempX - d;
		// Right side is the right edge of the centered view, screenWidth minus the side margin;
		// once the buffer's right edge passes it, a new column is needed.
		if (newX + bufferedViewWFit * tileMap.tileWidth < display.screenWidth
				- (display.screenWidth - viewW * tileMap.tileWidth) / 2) {
			// At the last map column the step is dropped, leaving tempX unchanged.
			if (bufferMapX + 1 + bufferedViewWFit <= tileMap.cols) {
				bufferMapX++;
			} else {
				return;
			}

			// The new rightmost column goes into slot viewportShiftCol, which held the column that
			// just scrolled off the left.
			if (bufferGraphics == null) {
				bufferGraphics = buffer.getGraphics();
			}

			// 1. draw newly needed column to the right (circular buffer)
			for (int j = 0; j < viewportShiftRow; j++) {
				tileMap.drawCell(bufferGraphics,
						viewportShiftCol * tileMap.tileWidth,
						j * tileMap.tileHeight,
						bufferedViewWFit - 1 + bufferMapX,
						j + bufferMapY + (bufferedViewHFit - viewportShiftRow));
			}
			// The rows are split because vertical wrap applies too: buffer rows below
			// viewportShiftRow hold the bottom map rows of the buffer.
			for (int j = viewportShiftRow; j < bufferedViewHFit; j++) {
				tileMap.drawCell(bufferGraphics,
						viewportShiftCol * tileMap.tileWidth,
						j * tileMap.tileHeight,
						bufferedViewWFit - 1 + bufferMapX,
						j - viewportShiftRow + bufferMapY);
			}

			// 2. circular buffer index advance
			viewportShiftCol++;
			// Example: with 10 buffer columns and slot 3 holding column 5, column 15 is drawn into
			// slot 3 and slot 4 becomes the leftmost, holding column 6.
			if (viewportShiftCol % bufferedViewWFit == 0) {
				viewportShiftCol = 0;
			}

			// Dropped after each use, so redrawBuffer needs the caller to set bufferGraphics
			// first.
			bufferGraphics = null;

			// The buffer now starts one cell further right, so its screen x moves right by one
			// tile.
			tempX = newX + tileMap.tileWidth;
		} else {
			tempX = newX;
		}
	}

	/**
	 * Same scheme as scrollRight for rows, but without the hero-frame edge check.
	 */
	private void scrollDown(int d) {
		offsetY += d;

		if (offsetY > tileMap.rows * tileMap.tileHeight) {
			offsetY -= d;
			return;
		}

		if (offsetY > tileMap.rows * tileMap.tileHeight) {
			offsetY -= d;
			return;
		}

		clampOffset();
		int tempMapY = offsetY - viewH * tileMap.tileHeight / 2;
		if (tempMapY <= 0 || tempMapY > tileMap.rows * tileMap.tileHeight - viewH * tileMap.tileHeight) {
			return;
		}

		int newY = tempY - d;
		if (newY + bufferedViewHFit * tileMap.tileHeight < display.screenHeight
				- (display.screenHeight - viewH * tileMap.tileHeight) / 2) {
			if (bufferMapY + 1 + bufferedViewHFit <= tileMap.rows) {
				bufferMapY++;
			} else {
				return;
			}

			if (bufferGraphics == null) {
				bufferGraphics = buffer.getGraphics();
			}

			// 1. draw newly needed row at bottom (circular buffer)
			for (int i = 0; i < viewportShiftCol; i++) {
				tileMap.drawCell(bufferGraphics,
						i * tileMap.tileWidth,
						viewportShiftRow * tileMap.tileHeight,
						i + bufferMapX + (bufferedViewWFit - viewportShiftCol),
						bufferedViewHFit - 1 + bufferMapY);
			}
			for (int i = viewportShiftCol; i < bufferedViewWFit; i++) {
				tileMap.drawCell(bufferGraphics,
						i * tileMap.tileWidth,
						viewportShiftRow * tileMap.tileHeight,
						i - viewportShiftCol + bufferMapX,
						bufferedViewHFit - 1 + bufferMapY);
			}

			// 2. circular buffer index advance
			viewportShiftRow++;
			if (viewportShiftRow % bufferedViewHFit == 0) {
				viewportShiftRow = 0;
			}

			bufferGraphics = null;

			tempY = newY + tileMap.tileHeight;
		} else {
			tempY = newY;
		}

	}

	/**
	 * Mirror of scrollRight with a slightly different camera-edge test: tempMapX of 0 still
	 * scrolls and the maximum does not.
	 */
	private void scrollLeft(int d) {
		offsetX -= d;

		if (offsetX < 0) {
			offsetX += d;
			return;
		}

		Frame frm = Animation.frameAt(renderer.getImage(hero.imageSheet, hero.imageIndex), hero.direction,
				hero.frameNumber);
		boolean isedgeTrigger = offsetX + frm.left < 0;

		if (isedgeTrigger) {
			offsetX += d;
			return;
		}

		clampOffset(); // 自动把 scrollX 限制在地图边界内
		int tempMapX = offsetX - viewW * tileMap.tileWidth / 2;
		if (tempMapX < 0 || tempMapX >= tileMap.cols * tileMap.tileWidth - viewW * tileMap.tileWidth) {
			return;
		}

		int newX = tempX + d;
		if (newX > (display.screenWidth
				- viewW * tileMap.tileWidth) / 2) {
			if (bufferMapX - 1 >= 0) {
				bufferMapX--;
			} else {
				return;
			}

			// circular buffer index retreat
			viewportShiftCol--;
			if (viewportShiftCol < 0) {
				viewportShiftCol = bufferedViewWFit - 1;
			}

			// 重绘整列背景
			if (bufferGraphics == null) {
				bufferGraphics = buffer.getGraphics();
			}

			// The index is stepped back before drawing, the reverse of scrollRight, so the new
			// leftmost column lands in the slot of the column that left on the right.
			for (int col = 0; col < 1; col++) {
				for (int row = 0; row < viewportShiftRow; row++) {
					tileMap.drawCell(bufferGraphics,
							viewportShiftCol * tileMap.tileWidth,
							row * tileMap.tileHeight,
							bufferMapX,
							row + bufferMapY + (bufferedViewHFit - viewportShiftRow));
				}
			}

			for (int col = 0; col < 1; col++) {
				for (int row = viewportShiftRow; row < bufferedViewHFit; row++) {
					tileMap.drawCell(bufferGraphics,
							viewportShiftCol * tileMap.tileWidth,
							row * tileMap.tileHeight,
							bufferMapX,
							row - viewportShiftRow + bufferMapY);
				}
			}

			bufferGraphics = null;

			// The buffer now starts one cell further left, so its screen x moves left by one tile.
			tempX = newX - tileMap.tileWidth;
		} else {
			tempX = newX;
		}
	}

	/**
	 * 重绘整个缓冲区
	 */
	private void redrawBuffer() {
		// Rebuilds every slot in plain order. Cells past the map edge are left as they were.
		for (int col = 0; col < bufferedViewWFit; col++) {
			for (int row = 0; row < bufferedViewHFit; row++) {

				if (col + bufferMapX < tileMap.cols && row + bufferMapY < tileMap.rows) {
					tileMap.drawCell(bufferGraphics, col * tileMap.tileWidth, row * tileMap.tileHeight,
							col + bufferMapX, row + bufferMapY);
				} else {
					continue;
				}
			}
		}

		bufferGraphics = null;
		// After a full redraw the buffer is no longer wrapped, so both shift counters go back to
		// 0.
		viewportShiftCol = 0;
		viewportShiftRow = 0;
	}

	/**
	 * 将滚动位置限制在地图范围内
	 */
	private void clampOffset() {
		// Centers the camera on the focus point and clamps it to the map. Example: 40 columns of
		// 16 px with viewW 15 gives a maximum of 640-240=400; offsetX 100 gives 100-120=-20,
		// clamped to 0.
		scrollX = offsetX - viewW * tileMap.tileWidth / 2;
		if (scrollX < 0)
			scrollX = 0;
		else if (scrollX > tileMap.cols * tileMap.tileWidth - viewW * tileMap.tileWidth)
			scrollX = tileMap.cols * tileMap.tileWidth - viewW * tileMap.tileWidth;

		scrollY = offsetY - viewH * tileMap.tileHeight / 2;
		if (scrollY < 0)
			scrollY = 0;
		else if (scrollY > tileMap.rows * tileMap.tileHeight - viewH * tileMap.tileHeight)
			scrollY = tileMap.rows * tileMap.tileHeight - viewH * tileMap.tileHeight;
	}

	/**
	 * 绘制MAP，直接粘贴buffer，buffer就是已经绘制好的图片。
	 * 分为四个区域，buffer的四个区域映射到屏幕上的四个区域
	 */
	private void paintMap(Graphics g) {

		// clipX and clipY are added to every draw position below.
		int offX = clipX, offY = clipY;

		if (buffer == null)
			return;

		// 地图宽小于屏幕宽，居中绘制
		if (tileMap.cols * tileMap.tileWidth <= display.screenWidth) {
			// A map no narrower than the screen keeps the tempX from scrolling; a narrower one is
			// centered and tempX is overwritten.
			tempX = (display.screenWidth - tileMap.cols * tileMap.tileWidth) >> 1;
		}

		// 地图高小于屏幕高，居中绘制
		if (tileMap.rows * tileMap.tileHeight <= display.screenHeight) {
			tempY = (display.screenHeight - tileMap.rows * tileMap.tileHeight) >> 1;
		}

		// 正常绘制
		if (viewportShiftCol == 0 && viewportShiftRow == 0) {
			g.drawImage(buffer, tempX + offX, tempY + offY, 0);
		} else if (viewportShiftCol != 0 && viewportShiftRow == 0) {
			// 左到右置换
			GraphicsUtil.drawImageClipped(g, buffer, tempX + offX, tempY + offY,
					viewportShiftCol * tileMap.tileWidth, 0,
					(bufferedViewWFit - viewportShiftCol) * tileMap.tileWidth, bufferedViewHFit * tileMap.tileHeight);
			GraphicsUtil.drawImageClipped(g, buffer, tempX + offX + (bufferedViewWFit - viewportShiftCol) * tileMap.tileWidth,
					tempY + offY,
					0, 0, viewportShiftCol * tileMap.tileWidth, bufferedViewHFit * tileMap.tileHeight);
		} else if (viewportShiftCol == 0 && viewportShiftRow != 0) {
			// 上到下置换
			GraphicsUtil.drawImageClipped(g, buffer, tempX + offX, tempY + offY,
					0, viewportShiftRow * tileMap.tileHeight,
					bufferedViewWFit * tileMap.tileWidth, (bufferedViewHFit - viewportShiftRow) * tileMap.tileHeight);
			GraphicsUtil.drawImageClipped(g, buffer, tempX + offX,
					tempY + offY + (bufferedViewHFit - viewportShiftRow) * tileMap.tileHeight,
					0, 0, bufferedViewWFit * tileMap.tileWidth, viewportShiftRow * tileMap.tileHeight);
		} else {
			// Both axes wrapped: the four buffer quadrants are swapped diagonally so the slot at
			// (viewportShiftCol, viewportShiftRow) lands at the top-left.
			GraphicsUtil.drawImageClipped(g, buffer, tempX + offX, tempY + offY,
					viewportShiftCol * tileMap.tileWidth, viewportShiftRow * tileMap.tileHeight,
					(bufferedViewWFit - viewportShiftCol) * tileMap.tileWidth,
					(bufferedViewHFit - viewportShiftRow) * tileMap.tileHeight);

			GraphicsUtil.drawImageClipped(g, buffer, tempX + offX,
					tempY + offY + (bufferedViewHFit - viewportShiftRow) * tileMap.tileHeight,
					viewportShiftCol * tileMap.tileWidth, 0,
					(bufferedViewWFit - viewportShiftCol) * tileMap.tileWidth,
					viewportShiftRow * tileMap.tileHeight);

			GraphicsUtil.drawImageClipped(g, buffer,
					tempX + offX + (bufferedViewWFit - viewportShiftCol) * tileMap.tileWidth,
					tempY + offY,
					0, viewportShiftRow * tileMap.tileHeight,
					viewportShiftCol * tileMap.tileWidth,
					(bufferedViewHFit - viewportShiftRow) * tileMap.tileHeight);

			GraphicsUtil.drawImageClipped(g, buffer,
					tempX + offX + (bufferedViewWFit - viewportShiftCol) * tileMap.tileWidth,
					tempY + offY + (bufferedViewHFit - viewportShiftRow) * tileMap.tileHeight,
					0, 0, viewportShiftCol * tileMap.tileWidth, viewportShiftRow * tileMap.tileHeight);
		}

	}

	private void runVerticalTask() {
		// Created on first use and reused afterwards; key state is cleared once it opens.
		if (cutscene == null) {
			cutscene = new PetMenu(this);
		}
		cutscene.open();
		display.clearKeys();
	}

	private void runHorizontalTask() {
		if (dialog == null) {
			dialog = new ShopMenu(this);
		}
		dialog.reset();
		display.clearKeys();
	}

}
