import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {
	long timestamp = 0;

	static GameCanvas display = null;
	static boolean isGameOver = false;
	boolean isLoaded = false;
	boolean isActive = false;
	ImageCache imageCache = new ImageCache(this);
	Hero2 hero;
	Vector players = new Vector();
	Vector enemies = new Vector();
	Vector fakePlayers = new Vector(5);
	Vector projectiles = new Vector(5);
	private Vector deadCharacters = new Vector(5);

	Vector drawQueue = new Vector();
	private Vector collisionGrid = null;

	private int imageOffset;
	private static Image tileImage;
	private int attackPatternIndex = 0;
	private int mapColumns = -1;
	private int mapRows = -1;
	int targetOffsetX = -1;
	int targetOffsetY = -1;
	private int constCounter = 0;
	private Image[] monsterImages;
	private String[][] tipCache;
	private int levelTicker = 0;
	private int enemyCount = 0;
	private int explosionCount = 0;
	private int explosionFrame = 0;

	private void DrawMap(Graphics g) {
		// Frame 0 or -1 tiles the screen and 1 or -2 draws the background. Any other value draws
		// nothing. Either pass repeats explosionCount times.
		if (explosionFrame == 0 || explosionFrame == -1) {
			// 画面を50ピクセル四方のタイル画像で埋める
			for (int i = 0; i < explosionCount; i++) {
				// Column count is width/50 plus one extra column for a partial strip, so 240 px
				// gives 5 tiles covering 0-249. A width under 50 gives 0 columns.
				for (int mapX = 0; mapX < (display.getWidth() / 50 == 0 ? display.getWidth()
						/ 50
						: display.getWidth() / 50 + 1); mapX++) {
					for (int mapY = 0; mapY < (display.getHeight()
							/ 50 == 0 ? display.getHeight()
							/ 50 : display.getHeight()
							/ 50 + 1); mapY++) {
						g.drawImage(tileImage, mapX
								* 50, mapY * 50,
								0);
					}
				}
			}
		} else if (explosionFrame == 1 || explosionFrame == -2) {
			for (int i = 0; i < explosionCount; i++) {
				drawBackground(g);
			}
		}

	}

	/**
	 * 次のフレームに遷移します。
	 */
	private void nextFrame() {
		// フレーム数を進める
		levelTicker++;
		imageOffset = display.height;

		// 固定フレーム数を超えた場合
		if (levelTicker >= enemyCount) {
			// 画像、文字列配列をnullにする
			for (int i = 0; i < enemyCount; i++) {
				monsterImages[i] = null;
				tipCache[i] = null;
			}
			tipCache = null;
			monsterImages = null;

			imageOffset = display.height;
			// フレーム数、固定フレーム数を初期化
			levelTicker = 0;
			enemyCount = 0;

			// トランジション終了
			endTransition();
		}

	}

	private void DrawObject(Graphics g) {
		// 画面消去(黒)
		g.setColor(0x000000);
		g.fillRect(0, 0, display.width, display.height + 32);

		// マップの（中央に持ってくるための）オフセット
		int offsetX = (mapColumns * TileMap.tileWidth - display.width) / 2;
		int offsetY = (mapRows * TileMap.tileHeight - display.height) / 2;

		Vector goemon = new Vector(5, 3);
		// 描画対象を一つの配列に
		Vector characters = this.concatTargets(players, enemies);
		Vector charas = this.concatTargets(characters, goemon);
		Vector objects = this.concatTargets(charas, fakePlayers);

		// 主人公オブジェクト
		objects.addElement(hero);

		if (hero.followStar != null)
			objects.addElement(hero.followStar);

		Vector effectObjects = this.mergeTargets(objects);

		int size = effectObjects.size();

		// Objectの状態に応じたフレームを取得
		MainRenderer heroFrame = Animation.getFrame(
				imageCache.getImage(hero.animationSet, hero.variant),
				hero.myStatus, hero.frame);
		heroFrame.x += hero.offsetX - targetOffsetX - offsetX;
		heroFrame.y += hero.offsetY - targetOffsetY - offsetY;

		// オブジェクトリストの長さ分回す
		for (int i = 0; i < size; i++) {
			// 今見てるオブジェクト
			Walker charObject = (Walker) effectObjects.elementAt(i);

			if (charObject.isSummoned) {
				// オブジェクトのAnimationIdの格納してるフレームサイズを取得
				int size2[] = Animation.getFrameSize(imageCache.getImage(
						charObject.animationSet, charObject.variant),
						charObject.myStatus, charObject.frame);
				// 表示範囲内にいる場合
				if (charObject.offsetX - targetOffsetX - offsetX + size2[0] / 2 >= 0
						&& charObject.offsetX - targetOffsetX - offsetX
								- size2[0] / 2 <= display.width
						&& charObject.offsetY - targetOffsetY - offsetY >= 0
						&& charObject.offsetY - targetOffsetY - offsetY
								- size2[1] <= display.height
						&& charObject.variant == 1)
					// オブジェクトを描画
					Animation
							.drawFrame(imageCache.getImage(charObject.animationSet, charObject.variant), g,
									charObject.offsetX - targetOffsetX
											+ charObject.drawOffsetX - offsetX,
									charObject.offsetY - targetOffsetY
											+ charObject.drawOffsetY - offsetY,
									charObject.myStatus, charObject.frame,
									false);
			}
		}

		// The full-screen white or black flash only happens when explosionCount is exactly 10. The
		// clip is reset to the screen first.
		if (explosionFrame == 0 && explosionCount == 10) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, display.width, display.height);
			g.fillRect(0, 0, display.width, display.height);
		}
		else if (explosionFrame == 1 && explosionCount == 10) {
			g.setColor(0x000000);
			g.setClip(0, 0, display.width, display.height);
			g.fillRect(0, 0, display.width, display.height);
		}

		// 描画オフセットなしでオブジェクトを描画
		if (!this.deadCharacters.isEmpty()) {
			int deadSize = this.deadCharacters.size();

			for (int i = 0; i < deadSize; i++) {
				Walker deadObject = (Walker) this.deadCharacters.elementAt(i);
				Animation.drawFrame(this.imageCache.getImage(
						deadObject.animationSet, deadObject.variant), g,
						deadObject.offsetX - targetOffsetX - offsetX,
						deadObject.offsetY - targetOffsetY - offsetY,
						deadObject.myStatus, deadObject.frame, false);
			}
		}
	}

}
