import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore
        implements GameScreen {

    long timestamp = 0;
    static GameCore instance = null;
    static MainCanvas display = null;
    static byte phase = 1;
    static boolean paused = false;
    static MusicPlayer sound = null;
    static boolean ready = false;
    boolean dirty = false;

    boolean finished = false;
    boolean active = false;
    TileMap tileMap = new TileMap();
    ImageCache renderer = new ImageCache(this);

    /**
     * Horizontal pixel position the view centers on. In loadMap and scrollTo, -1 means the middle
     * of the map.
     */
    private int selectedIndex = -1;

    /**
     * Vertical pixel position the view centers on, with the same -1 meaning.
     */
    private int camY = -1;
    static int currentLevel = 1;
    Hero2 hero;
    Vector enemies = new Vector();
    Vector tempList = new Vector(3);
    Vector effects = new Vector(5);

    Vector bullets = new Vector(5);
    Vector decorations = new Vector();

    private MapLoader hud = new MapLoader(this);
    Vector drawables = new Vector();
    private Vector activeSequence = null;
    Vector cells = new Vector();
    Vector messages = new Vector();
    static int gold = 1000000;

    private Vector drops = new Vector();

    private static Vector activeSprites = new Vector();

    private static Image smallImage;

    private static Image blackImg;

    static Image sharedImage;

    private static Animation bonusArrowAnim;

    private static Image frameImage;
    private static Image background2;

    private Animation beijiAnim1;
    private Animation beijiAnim2;
    private Animation beijiAnim3;
    private int attackRange = 0;

    Vector eventQueue2 = new Vector();

    private int bottomMargin = 130;

    /**
     * Visible width and height in tiles, capped at the map size.
     */
    private int cellX = -1;

    private int cellY = -1;

    int scrollX = -1;

    int scrollY = -1;

    /**
     * Buffer size in tiles: anchorRow counts columns and anchorColumn counts rows. Each is one
     * more than the visible count so a partly shown tile fits, or the whole map dimension when the
     * map is at most one tile larger than the screen.
     */
    private int anchorRow = -1;

    private int anchorColumn = -1;

    /**
     * Screen position where the tile buffer is drawn; activeRow is x and activeColumn is y.
     */
    private int activeRow = -1;

    private int activeColumn = -1;

    private Image buffer = null;

    private Graphics bufferGraphics = null;

    /**
     * Map tile at the buffer's left and top edge.
     */
    private int bufferOffsetX = -1;

    private int bufferOffsetY = -1;

    /**
     * Ring origin inside the buffer. Scrolling repaints one row or column in place and moves this
     * origin instead of repainting everything.
     */
    private int bufferShiftCol;

    private int bufferShiftRow;
    private int animFrame = 0;

    private int bufferSize;

    private int frameIndex = 0;

    int animState = -1;
    boolean helpShown = false;

    static void loadImages() {
        smallImage = GraphicsUtil.loadImageIfMissing(smallImage, "/white.png");
        blackImg = GraphicsUtil.loadImageIfMissing(blackImg, "/black.png");
        sharedImage = GraphicsUtil.loadImageIfMissing(sharedImage, "/smallNum.png");
        frameImage = GraphicsUtil.loadImageIfMissing(frameImage, "/page.png");

        bonusArrowAnim = new Animation("/anniu.ani");

        background2 = GraphicsUtil.loadImageIfMissing(background2, "/kuang.png");
    }

    private void loadAnimations() {

        if (beijiAnim2 == null) {
            beijiAnim2 = new Animation("/beiji01.ani");
        }
        if (beijiAnim3 == null) {
            beijiAnim3 = new Animation("/beiji02.ani");
        }
    }

    /**
     * Types 0 and 1 break out to also draw frame 1 at bottom-right, and type 0 adds frame 2 at
     * bottom-left. Types 2 and 3 draw their own pair and return. Other values draw nothing.
     */
    static void drawButtons(Graphics graphics, int buttonType) {
        switch (buttonType) {
            case 0:
                GraphicsUtil.drawSpriteFrame(graphics, frameImage, 0, display.screenHeight - 16, 16, 16, 2);
                break;
            case 1:
                break;
            case 2:
                GraphicsUtil.drawSpriteFrame(graphics, frameImage, 5, display.screenHeight - 21, 16, 16, 0);
                GraphicsUtil.drawSpriteFrame(graphics, frameImage, display.screenWidth - 21, display.screenHeight - 21, 16, 16, 2);
                return;
            case 3:
                GraphicsUtil.drawSpriteFrame(graphics, frameImage, 7, display.getHeight() - 22, 16, 16, 2);
                GraphicsUtil.drawSpriteFrame(graphics, frameImage, display.screenWidth - 7 - 17, display.getHeight() - 22, 16, 16, 1);
            default:
                return;
        }
        GraphicsUtil.drawSpriteFrame(graphics, frameImage, display.screenWidth - 16, display.screenHeight - 16, 16, 16, 1);
    }

    private void loadMap(int mapId, boolean keepView) {
        instance.animState = -1;

        // Hero offsets are read first because the view position below is derived from them.
        selectedIndex = hero.offsetX;
        camY = hero.offsetY;

        if (hero.auraEffect != null) {
            hero.auraEffect.offsetX = hero.offsetX;
            hero.auraEffect.offsetY = hero.offsetY;

            hero.auraEffect.setState(((Combatant) hero).state % 4, 0, -1);

            eventQueue2.removeAllElements();
        }

        display.clearKeys();

        hero.setLoopForever();
        if (!keepView) {
            StringBuffer mapPath = new StringBuffer("/maps/");
            mapPath.append(new StringBuffer().append(mapId).append(".map").toString());
            String mapPathString = mapPath.toString();

            int savedW = selectedIndex;
            int savedY = camY;
            int initW = savedW;
            String mapPath2 = mapPathString;
            GameCore self = this;

            tileMap.loadFromResource(mapPath2);
            // Tiles needed to cover the screen, rounded up: 240 pixels of 16-pixel tiles need 15,
            // 250 pixels need 16.
            int tilesWide = display.screenWidth % TileMap.tileWidth != 0 ? display.screenWidth / TileMap.tileWidth + 1 : display.screenWidth / TileMap.tileWidth;
            int tilesHigh = display.screenHeight % TileMap.tileHeight != 0 ? display.screenHeight / TileMap.tileHeight + 1 : display.screenHeight / TileMap.tileHeight;


            // A map at most tilesWide+1 columns wide is buffered whole. With 15 tiles across, a
            // 16-column map buffers 16, and a 40-column map gives cellX 15 and anchorRow 16.
            if (self.tileMap.cols - 2 < tilesWide) {
                self.cellX = self.tileMap.cols;
                self.anchorRow = self.tileMap.cols;
            } else {
                self.cellX = tilesWide;
                self.anchorRow = self.cellX + 1;
            }

            if (self.tileMap.rows - 2 < tilesHigh) {
                self.cellY = self.tileMap.rows;
                self.anchorColumn = self.tileMap.rows;
            } else {
                self.cellY = tilesHigh;
                self.anchorColumn = self.cellY + 1;
            }

            // The old buffer reference is released before the new image is allocated.
            self.buffer = null;
            self.buffer = Image.createImage(TileMap.tileWidth * self.anchorRow, TileMap.tileHeight * self.anchorColumn);
            self.bufferGraphics = self.buffer.getGraphics();

            if (initW == -1) {
                // Default center is half the map width plus one tile, plus half a tile for an odd
                // column count; 40 columns of 16 pixels give 336.
                self.selectedIndex = self.tileMap.cols * TileMap.tileWidth / 2 + TileMap.tileWidth;
                if (self.tileMap.cols % 2 != 0) {
                    self.selectedIndex += TileMap.tileWidth / 2;
                }
            } else {
                self.selectedIndex = initW;
            }

            if (savedY == -1) {
                self.camY = self.tileMap.rows * TileMap.tileHeight / 2;
                if (self.tileMap.rows % 2 != 0) {
                    self.camY += TileMap.tileHeight / 2;
                }
            } else {
                self.camY = savedY;
            }

            self.clampOffset();
            // Leftmost buffered tile is the column holding scrollX, or the one before it when
            // scrollX sits on a tile edge (16-pixel tiles: 50 gives 3, 48 gives 2). It is then
            // clamped to 0..cols-anchorRow so the buffer never runs past the map.
            self.bufferOffsetX = self.scrollX % TileMap.tileWidth != 0 ? self.scrollX / TileMap.tileWidth : self.scrollX / TileMap.tileWidth - 1;
            self.bufferOffsetY = self.scrollY % TileMap.tileHeight != 0 ? self.scrollY / TileMap.tileHeight : self.scrollY / TileMap.tileHeight - 1;
            if (self.bufferOffsetX < 0) {
                self.bufferOffsetX = 0;
            } else if (self.bufferOffsetX > self.tileMap.cols - self.anchorRow) {
                self.bufferOffsetX = self.tileMap.cols - self.anchorRow;
            }
            if (self.bufferOffsetY < 0) {
                self.bufferOffsetY = 0;
            } else if (self.bufferOffsetY > self.tileMap.rows - self.anchorColumn) {
                self.bufferOffsetY = self.tileMap.rows - self.anchorColumn;
            }
            self.redrawBuffer();

            // Draw position is minus the buffered pixels left of scrollX, shifted back by half the
            // amount the visible tiles exceed the screen.
            self.activeRow = -1 * (self.scrollX - self.bufferOffsetX * TileMap.tileWidth) - (self.cellX * TileMap.tileWidth - display.screenWidth) / 2;
            self.activeColumn = -1 * (self.scrollY - self.bufferOffsetY * TileMap.tileHeight) - (self.cellY * TileMap.tileHeight - display.screenHeight) / 2;


            MapLoader hudRef;
            hudRef = hud;
            hudRef.current = null;
        }

        loadAnimations();

        if (phase == 13) {
            setMode(10, true);
        }

        hud.loadMap(mapId);
        // Each map object becomes a type-0, variant-5 MovingActor in tempList, which
        // checkCollision tests, so placed objects block movement.
        if (tileMap.mapObjects != null && tileMap.mapObjects.length != 0) {
            int idx = 0;
            do {
                if (idx >= tileMap.mapObjects.length) {
                    break;
                }

                MovingActor actor;
                actor = new MovingActor(instance, 99, 0, tileMap.mapObjects[idx].x, tileMap.mapObjects[idx].y);

                actor.animationSet = (byte) tileMap.mapObjects[idx].animationId;
                actor.variant = 5;
                actor.type = 0;
                actor.canTurn = true;
                instance.tempList.addElement(actor);
                idx++;
            } while (true);
        }
        if (GraphicsUtil.particlesActive) {
            GraphicsUtil.startParticles(GraphicsUtil.particleCount);
        } else {
            GraphicsUtil.stopParticles();
        }
        System.gc();
    }

    /**
     * Applies item i, then always saves to slot 0, even for unknown ids that only print an error.
     */
    private void runAction(int i) {
        switch (i) {
            case -1:
                break;
            case 0:
                SmsPayment.applyPurchase(i);
                break;
            case 1:
                gold += 30000;
                Object placeholder = null;
                SpawnState product = new SpawnState(5, 14);
                hero.addItems(product, 1);

                SpawnState product2 = new SpawnState(5, 18);
                hero.addItems(product2, 1);
                break;
            case 2:
                hero.addLevels(3);
                gold += 5000;
                break;
            case 3:
                {
                    int itemIndex;
                    // Pick 0 grants item types 0 and 1 at their last level; any other pick grants
                    // types 2 to 4.
                    if (ShopMenu.lastCursor == 0) {
                        for (itemIndex = 0; itemIndex < 2; itemIndex++) {
                            giveItems(itemIndex, ItemManager.itemTypes[itemIndex].levels.length - 1, 1, true);
                        }
                        break;
                    }
                    for (itemIndex = 2; itemIndex < 5; itemIndex++) {
                        giveItems(itemIndex, ItemManager.itemTypes[itemIndex].levels.length - 1, 1, true);
                    }
                }
                break;
            case 4:
                instance.hero.resetSkillSlots();
                break;
            case 5:
                {
                    bullets.removeAllElements();
                    effects.removeAllElements();
                    hero.visible = true;
                    hero.initialized = true;
                    hero.pendingFlag = false;

                    hero.setState(((Combatant) hero).state % 4, 0, -1);
                    hero.addLevels(1);
                    hero.hp = hero.maxHp;
                    hero.mp = hero.maxMp;
                    hero.targetIndex = -1;
                    hero.pathIndex = -1;


                    animState = -1;
                    hero.pendingCount = 75;
                    int enemyCount = enemies.size();
                    for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
                        Creature enemy;
                        // Only visible, initialized enemies are hurt: level 10 and above lose half
                        // their hp, lower ones drop to 0. Every enemy still gets setLoopForever.
                        if ((enemy = (Creature) enemies.elementAt(enemyIndex)).visible && enemy.initialized) {
                            enemy.chasing = false;
                            if (enemy.profile.level >= 10) {
                                enemy.hp = enemy.hp / 2;
                            } else {
                                enemy.hp = 0;
                            }
                        }
                        enemy.setLoopForever();
                    }
                    hero.loop = false;
                    gold += 3000;
                }
                break;
            case 6:
                {
                    hero.expGained = hero.expGained + 10;
                    // Item id is a multiple of 5 plus 4.
                    SpawnState product = new SpawnState(8, GraphicsUtil.randomInt(6) * 5 + 4);
                    hero.addItems(product, 1);
                }
                break;
            case 7:
            case 8:
                {
                    SmsPayment.applyPurchase(i);
                    SpawnState product = new SpawnState(5, 5);
                    hero.addItems(product, 50);
                    SpawnState product2 = new SpawnState(5, 11);
                    hero.addItems(product2, 50);
                    gold += 10000;
                }
                break;
            case 9:
                SmsPayment.applyPurchase(i);
                break;
            case 10:
                spawnRow(8);
                break;
            case 11:
                spawnRow(12);
                break;
            case 12:
                spawnRow(16);
                break;
            case 13:
                spawnRow(20);
                break;
            case 14:
                giveItems(9, 5, 1, true);
                giveItems(9, 11, 1, true);
                giveItems(9, 17, 1, true);
                giveItems(9, 23, 1, true);
                giveItems(9, 29, 1, true);
                break;
            default:
                System.out.print(new StringBuffer().append("sms error").append(i).toString());
                break;
        }
        GameStorage storage;
        storage = new GameStorage(instance, display);

        storage.saveGame(0);
    }

    /**
     * Gives item types 0 to 4, one each, at level row.
     */
    private void spawnRow(int row) {
        for (int itemType = 0; itemType < 5; itemType++) {
            giveItems(itemType, row, 1, true);
        }
    }

    /**
     * Sends the pending payment and applies it through runAction on success. A failed item 5
     * clears sprites and drops and calls reset2. sending and pendingItem are reset after either
     * outcome.
     */
    public final void confirmPayment() {
        String msg = SmsPayment.buildMessage(SmsPayment.pendingItem, null);
        String jixingId = display.midlet.getAppProperty("jixingID");

        // The tag is "##" followed by the channel id and the jixingID application property.
        boolean success = AdState.runSession(display.midlet, display, msg, SmsPayment.price, 0, MainCanvas.gameName, new StringBuffer().append("##").append(SmsPayment.channelId).append(jixingId).toString());

        SmsPayment.sending = false;
        if (success) {

            runAction(SmsPayment.pendingItem);
        } else if (SmsPayment.pendingItem == 5) {
            activeSprites.removeAllElements();
            drops.removeAllElements();
            reset2();
        }
        SmsPayment.pendingItem = -1;
        display.clearKeys();
    }

    /**
     * Returns the tiles under a pixel rectangle as {col, row} pairs, column by column. A left edge
     * on a tile boundary gives a single column whatever the width, and a top edge on a boundary
     * gives a single row. Otherwise the span runs to the tile holding x+width. With 16-pixel
     * tiles, x 20 and width 20 give columns 1 and 2.
     */
    static int[][] tilesInRect(int x, int y, int width, int height) {
        int startCol = x / TileMap.tileWidth;

        int endCol;
        if (x % TileMap.tileWidth == 0) {
            endCol = startCol;
        } else {
            endCol = (x + width) / TileMap.tileWidth;
        }

        int startRow = y / TileMap.tileHeight;

        int endRow;
        if (y % TileMap.tileHeight == 0) {
            endRow = startRow;
        } else {
            endRow = (y + height) / TileMap.tileHeight;
        }

        int count;
        int[][] tiles = new int[count = (endCol - startCol + 1) * (endRow - startRow + 1)][2];
        int index = 0;

        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                tiles[index][0] = col;
                tiles[index][1] = row;
                index++;
            }
        }
        return tiles;
    }

    /**
     * 碰撞检测
     */
    private int checkCollision(PathSprite s, int newX, int newY) {

        // Tests s placed at newX, newY. Returns 0 when clear or when s has no body frame, and 1
        // when blocked. Returns 2 on touching a type-6 actor, and 3 when a variant-1 s touches a
        // type-5 actor. Actors are tested before decorations and the first hit wins.
        Frame frame1;
        if ((frame1 = Animation.getBodyRect(renderer.getImage(s.animationSet, s.variant), s.state, s.frame)) == null) {
            return 0;
        }
        frame1.x += newX;
        frame1.y += newY;

        int size1 = tempList.size();
        for (int i1 = 0; i1 < size1; i1++) {
            MovingActor actor = (MovingActor) tempList.elementAt(i1);
            Frame frame2;
            if ((frame2 = Animation.getBodyRect(renderer.getImage(actor.animationSet, actor.variant), actor.state, actor.frame)) != null) {
                frame2.x += actor.x;
                frame2.y += actor.y;

                // Skipped are actors of the same group when s is variant 3, type-3 actors, and
                // type-1 actors not yet started.
                if ((s.groupId != actor.groupId || s.variant != 3) && actor.type != 3 && (actor
                        .type != 1
                        || actor.started)) {
                    // A variant-0 s is tested against a type-5 actor's hit rectangle, not its
                    // body, and can only be blocked by it.
                    if (actor.type == 5 && s.variant == 0) {
                        Frame frame3;
                        if ((frame3 = Animation.getHitRect(renderer.getImage(actor.animationSet, actor.variant), actor.state, actor.frame)) != null) {
                            frame3.x += actor.x;
                            frame3.y += actor.y;
                            if (GraphicsUtil.isPointInExpandedRect(frame1.x, frame1.y, frame1.width, frame1.height, frame3.x, frame3.y, frame3.width, frame3.height)) {
                                return 1;
                            }
                        }
                    } else if (GraphicsUtil.isPointInExpandedRect(frame1.x, frame1.y, frame1.width, frame1.height, frame2.x, frame2.y, frame2.width, frame2.height)) {
                        if (actor.type == 6) {
                            return 2;
                        }
                        if (actor.type == 5 && s.variant == 1) {
                            return 3;
                        }
                        return 1;
                    }
                }
            }
        }
        int size2 = decorations.size();
        for (int i3 = 0; i3 < size2; i3++) {
            MapBox box;
            Frame boxFrame;
            // Decorations in states below 2 never block.
            if ((box = (MapBox) decorations.elementAt(i3)).state < 2) {
                continue;
            }
            if ((boxFrame = Animation.getBodyRect(beijiAnim1, box.state, 0)) == null) {
                continue;
            }
            boxFrame.x += box.x;
            boxFrame.y += box.y;
            if (GraphicsUtil.isPointInExpandedRect(boxFrame.x, boxFrame.y, boxFrame.width, boxFrame.height, frame1.x, frame1.y, frame1.width, frame1.height)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns 1 if one step of s.speed in dir is blocked, else 0. Directions are 0 up, 1 down, 2
     * left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right.
     */
    final int tryMove(PathSprite s, int dir) {
        int newX = s.x;
        int newY = s.y;
        Animation anim;
        Frame frame = Animation.getBodyRect(anim = renderer.getImage(s.animationSet, s.variant), s.state, s.frame);

        switch (dir) {
            case 0:
                newY -= s.speed;
                break;
            case 1:
                newY += s.speed;
                break;
            case 2:
                newX -= s.speed;
                break;
            case 3:
                newX += s.speed;
                break;
            case 4:
                newY -= s.speed;
                newX -= s.speed;
                break;
            case 5:
                newY -= s.speed;
                newX += s.speed;
                break;
            case 6:
                newY += s.speed;
                newX -= s.speed;
                break;
            case 7:
                newY += s.speed;
                newX += s.speed;
                break;
            default:
                break;
        }
        int hit;
        if ((hit = checkCollision(s, newX, newY)) == 1) {
            return 1;
        }
        // A type-6 actor lets s through with no tile test.
        if (hit == 2) {
            return 0;
        }
        // On a type-5 contact the tile test moves 40 pixels further along dir, but only when both
        // WorldFlags are set and helpShown is false. Otherwise s passes with no tile test.
        if (hit == 3) {
            if (!WorldFlags.overlapsSwitch) {
                return 0;
            }
            if (!WorldFlags.overlapsTarget) {
                return 0;
            }
            if (helpShown) {
                return 0;
            }
            int extra = 0;
            switch (dir) {
                case 0:
                    newY -= 40;
                    break;
                case 1:
                    newY += 40;
                    break;
                case 2:
                    newX -= 40;
                    break;
                case 3:
                    newX += 40;
                    break;
                case 4:
                    newY -= 40;

                    newX -= 40;
                    break;
                case 5:
                    newY -= 40;
                    newX += 40;
                    break;
                case 6:
                    newY += 40;
                    newX -= 40;
                    break;
                case 7:
                    newY += 40;
                    newX += 40;
                    break;
                default:
                    break;
            }
        }
        // A tile outside the map blocks, as does an empty tile (0) on layer 0 or a nonzero
        // getTileIndex on any layer but the last. The last layer never blocks.
        int[][] tiles = tilesInRect(newX + frame.x, newY + frame.y, frame.width, frame.height);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][0] < 0 || tiles[i][0] >= tileMap.cols || tiles[i][1] < 0 || tiles[i][1] >= tileMap.rows) {
                return 1;
            }
            int layer;
            for (layer = 0; layer < tileMap.layers.length - 1; layer++) {
                short tile = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
                if (layer == 0 && tile == 0) {
                    return 1;
                }
                if (tileMap.getTileIndex(tile) != 0) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Probes a 16-pixel step, where diagonals count as pure up or down. Returns 1 when an actor
     * blocks or when the first covered tile is free. Returns -1 when only the first tile is
     * blocked. Returns 0 when the body stays in one tile, leaves the map, touches empty ground,
     * meets a type-6 actor, or when both the first and a later tile are blocked.
     */
    private int tryStep(PathSprite s, int dir) {
        int newX = s.x;
        int newY = s.y;
        switch (dir) {
            default:
                break;
            case 0:
            case 4:
            case 5:
                newY -= 16;
                break;
            case 1:
            case 6:
            case 7:
                newY += 16;
                break;
            case 2:
                newX -= 16;
                break;
            case 3:
                newX += 16;
                break;
        }
        Animation anim;
        Frame frame = Animation.getBodyRect(anim = renderer.getImage(s.animationSet, s.variant), s.state, s.frame);

        int check;
        /*如果碰撞 直接返回Ｔ*/
        if ((check = checkCollision(s, newX, newY)) == 1) {
            return 1;
        }
        if (check == 2) {
            return 0;
        }
        int[][] tiles = tilesInRect(newX + frame.x, newY + frame.y, frame.width, frame.height);
        if (tiles.length == 1) {
            return 0;
        }
        int hitRock = 1;
        int hit2 = -1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][0] < 0 || tiles[i][0] >= tileMap.cols || tiles[i][1] < 0 || tiles[i][1] >= tileMap.rows) {
                return 0;
            }
            for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
                short tile = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
                if (layer == 0 && tile == 0) {
                    return 0;
                }
                if (tileMap.getTileIndex(tile) != 0) {
                    if (i == 0) {
                        hitRock = 0;
                        continue;
                    }
                    hit2 = 0;
                }
            }
        }
        if (hitRock != 0) {
            return hitRock;
        }
        if (hit2 != 0) {
            return hit2;
        }
        return 0;
    }

    /**
     * Takes tile coordinates and returns 1 outside the map or on a blocking tile, by the same rule
     * as tryMove, else 0.
     */
    final int isBlocked(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX > tileMap.cols - 1 || tileY > tileMap.rows - 1) {
            return 1;
        }
        for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
            short tile = tileMap.layers[layer][tileX][tileY];
            if (layer == 0 && tile == 0) {
                return 1;
            }
            if (tileMap.getTileIndex(tile) != 0) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Re-centers on the given pixels (-1 centers that axis) and repaints the whole buffer into the
     * existing image. That image must already have the size these cell counts give.
     */
    final void scrollTo(int newSelected, int newCamY) {
        int tilesWide = display.screenWidth % TileMap.tileWidth != 0 ? display.screenWidth / TileMap.tileWidth + 1 : display.screenWidth
                / TileMap.tileWidth;
        int tilesHigh = display.screenHeight % TileMap.tileHeight != 0 ? display.screenHeight / TileMap.tileHeight + 1 : display.screenHeight
                / TileMap.tileHeight;

        if (tileMap.cols - 2 < tilesWide) {
            cellX = tileMap.cols;
            anchorRow = tileMap.cols;
        } else {
            cellX = tilesWide;
            anchorRow = cellX + 1;
        }
        if (tileMap.rows - 2 < tilesHigh) {
            cellY = tileMap.rows;
            anchorColumn = tileMap.rows;
        } else {
            cellY = tilesHigh;
            anchorColumn = cellY + 1;
        }
        if (newSelected == -1) {
            selectedIndex = tileMap.cols * TileMap.tileWidth / 2 + TileMap.tileWidth;
            if (tileMap.cols % 2 != 0) {
                selectedIndex += TileMap.tileWidth / 2;
            }
        } else {
            selectedIndex = newSelected;
        }
        if (newCamY == -1) {
            camY = tileMap.rows * TileMap.tileHeight / 2;
            if (tileMap.rows % 2 != 0) {
                camY += TileMap.tileHeight / 2;
            }
        } else {
            camY = newCamY;
        }
        clampOffset();
        /*左侧边距*/
        bufferOffsetX = scrollX % TileMap.tileWidth != 0 ? scrollX / TileMap.tileWidth : scrollX / TileMap.tileWidth - 1;
        /*上侧边距*/
        bufferOffsetY = scrollY % TileMap.tileHeight != 0 ? scrollY / TileMap.tileHeight : scrollY / TileMap.tileHeight - 1;
        if (bufferOffsetX < 0) {
            bufferOffsetX = 0;
        } else if (bufferOffsetX > tileMap.cols - anchorRow) {
            bufferOffsetX = tileMap.cols - anchorRow;
        }
        if (bufferOffsetY < 0) {
            bufferOffsetY = 0;
        } else if (bufferOffsetY > tileMap.rows - anchorColumn) {
            bufferOffsetY = tileMap.rows - anchorColumn;
        }

        GameCore self = this;

        if (self.bufferGraphics == null) {
            self.bufferGraphics = self.buffer.getGraphics();
        }
        for (int col = 0; col < self.anchorRow; col++) {
            for (int row = 0; row < self.anchorColumn; row++) {
                // Stops only the rows of this column once the map edge is reached.
                if (col + self.bufferOffsetX >= self.tileMap.cols || row + self.bufferOffsetY >= self.tileMap.rows) {
                    break;
                }

                self.tileMap.drawCell(self.bufferGraphics, col * TileMap.tileWidth, row * TileMap.tileHeight, col + self.bufferOffsetX, row + self.bufferOffsetY);
            }
        }
        // The repaint starts at the buffer's top-left, so the ring origin returns to 0.
        self.bufferGraphics = null;
        self.bufferShiftCol = 0;
        self.bufferShiftRow = 0;
        /*加载画图的左边距*/
        activeRow = -1 * (scrollX - bufferOffsetX * TileMap.tileWidth) - (cellX * TileMap.tileWidth - display.screenWidth) / 2;
        /*加载左上角边距*/
        activeColumn = (-1 * (scrollY - bufferOffsetY * TileMap.tileHeight) - (cellY * TileMap.tileHeight - display.screenHeight) / 2);
    }

    /**
     * 画面向上卷动
     */
    private void scrollUp(int dy) {
        // Moves the view up by dy pixels. The move is undone if camY would go negative or the
        // hero's body top would go above 0.
        camY -= dy;
        /*目前坐标*/
        if (camY < 0) {
            camY += dy;
            return;
        }
        Frame frame = Animation.getBodyRect(renderer.getImage(hero.animationSet, hero.variant), ((Hero2) hero).state, hero.frame);
        if (camY + frame.y < 0) {
            camY += dy;
            return;
        }

        clampOffset();
        // At the map's top or bottom limit the buffer is not scrolled.
        int top = camY - cellY * TileMap.tileHeight / 2;
        if (top < 0 || top >= tileMap.rows * TileMap.tileHeight - cellY * TileMap.tileHeight) {
            return;
        }
        // While the draw offset stays within half the spare height, only the offset moves; past
        // that a new top row is needed.
        int scrollDelta = activeColumn + dy;
        if (scrollDelta > (display.screenHeight - cellY * TileMap.tileHeight) / 2) {
            int rowOffset;
            // A new top row: the ring origin row steps back, wrapping to anchorColumn-1, and is
            // repainted with map row bufferOffsetY. Columns before bufferShiftCol hold the far end
            // of the buffered span after the wrap. Then the draw offset moves back one tile. With
            // no row above the map, the offset is left unchanged.
            if ((rowOffset = bufferOffsetY - 1) >= 0) {
                int rowOffsetCopy = rowOffset;
                GameCore self = this;
                bufferOffsetY = rowOffsetCopy;
                self.bufferShiftRow--;
                if (self.bufferShiftRow < 0) {
                    self.bufferShiftRow = self.anchorColumn - 1;
                }
                if (self.bufferGraphics == null) {
                    self.bufferGraphics = self.buffer.getGraphics();
                }
                for (int col = 0; col < self.bufferShiftCol; col++) {
                    self.tileMap.drawCell(self.bufferGraphics, col * TileMap.tileWidth, self.bufferShiftRow * TileMap.tileHeight, col
                            + self.bufferOffsetX + (self.anchorRow - self.bufferShiftCol), self.bufferOffsetY);
                }
                for (int col = self.bufferShiftCol; col < self.anchorRow; col++) {
                    self.tileMap.drawCell(self.bufferGraphics, col * TileMap.tileWidth, self.bufferShiftRow * TileMap.tileHeight, col - self.bufferShiftCol
                            + self.bufferOffsetX, self.bufferOffsetY);
                }
                self.bufferGraphics = null;
                activeColumn = scrollDelta - TileMap.tileHeight;
            }
            return;
        }
        activeColumn = scrollDelta;
    }

}
