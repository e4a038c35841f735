/*
 * Runs the title and main menu screen as a single shared GameScreen. reset loads the images and
 * starts an intro. tick then reads MainCanvas.heldKeys once per frame to move through the intro,
 * the main menu and its submenus, and draw paints whatever state tick left behind. mode is the
 * highlighted main row (0 start, 1 load, 2 options, 3 help, 4 about, 5 exit, 6 link) and, once
 * inSubmenu is set, the open submenu. Choices leave this class through static fields on MainCanvas
 * and Config. onPointer turns touches into key codes that the next tick handles, and dispose drops
 * what reset loaded.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * reset must run before the menu state is ticked or drawn, because the menu images, bird animation
 * and row sizes are only set there.
 */
public final class MenuScreen implements GameScreen {
    /**
     * Created on the first getInstance call; the canvas passed then is kept for good.
     */
    private static MenuScreen instance = null;
    private MainCanvas canvas = null;
    /**
     * URL of the popup entry currently shown, picked in showPopup and opened by handlePopupInput.
     */
    private String link = "";

    /**
     * -1 after dispose, 0 and 1 for the two intro phases set by reset and tick, and 99 for the
     * interactive menu; tick and draw also have cases for 2 to 5.
     */
    private byte state = -1;
    private int mode;
    private int selected;
    /**
     * Number of rows stacked in menutext.png. It is also the starting point for maxIndex.
     */
    private int rowCount = 7;
    /**
     * Highest mode the main menu can reach: 6 when MainCanvas.hasUrl is set, otherwise 5.
     */
    private int maxIndex;

    private Image menuText = null;
    private Image textBack = null;
    private Image background = null;
    private Image titleImage = null;
    private Image musicIcon = null;
    private Image arrowImage = null;
    private Image tgImage = null;
    private int rowHeight;
    private int menuWidth;

    private boolean inSubmenu = false;
    private String[] menuItems = null;
    /**
     * Static and bumped once per tick; it drives the bird animation frame, separately from
     * canvas.frameCounter, which drives the arrows.
     */
    private static int frameCounter = 0;

    /**
     * Working copy of Config.soundOn for the options screen. It is written back only when the
     * choice is confirmed, so backing out leaves Config unchanged.
     */
    private boolean soundOn;
    /**
     * Volume in steps of 10, kept in 0..90 by the clamp at the end of tick.
     */
    private int volume = 20;
    private boolean dirty = false;

    private int tick = 0;
    private int birdX;
    private int birdY;
    private Animation bird = null;
    private int fadeColor = 0;
    /**
     * Shared counter: intro steps in state 1, and in state 4 a pixel countdown that starts from
     * the screen height.
     */
    private int timer = 2;
    /**
     * Fade level passed to GraphicsUtil.fadeScreen during intro state 0. It counts down from 240.
     */
    private int fadeY;


    /**
     * Top y of the popup text, which scrollPopup lowers by 1 each tick so the text climbs the
     * screen.
     */
    private int textY;
    private Image popupImage = null;
    /**
     * links, popupTexts and popupImagePaths share indices, so showPopup reads all three with one
     * random index drawn from popupImagePaths.length.
     */
    static String[] links;
    static String[] popupTexts;
    static String[] popupImagePaths;
    private String[] popupLines;
    /**
     * While set, tick sends keys only to the popup and draw shows only the popup.
     */
    private boolean popupShown = false;

    /**
     * Set when the game is started from the menu; tick and draw then return at once, because
     * dispose has dropped the images.
     */
    private boolean exiting;
    private boolean showingMessage = false;

    /**
     * Picks the popup's right soft label and what the back key does there: exit the game when set,
     * close the popup when cleared.
     */
    private boolean showExit = true;
    /**
     * Set when the exit confirmation is accepted, right after canvas.exitGame.
     */
    public static boolean actionPending = false;

    /**
     * Leaves canvas null, so an instance made this way cannot run reset or tick.
     */
    public MenuScreen() {}

    /**
     * Later calls return the existing instance and ignore c.
     */
    public static MenuScreen getInstance(MainCanvas c) {
        if (instance == null) {
            instance = new MenuScreen(c);
        }
        return instance;
    }

    private MenuScreen(MainCanvas c) {
        canvas = c;
    }

    /**
     * Returns to state -1 and frees the menu images and bird animation. The popup fields and link
     * are kept.
     */
    public final void dispose() {
        selected = 0;
        mode = 0;
        state = -1;
        menuItems = null;
        tgImage = null;
        menuText = null;
        inSubmenu = false;
        background = null;
        titleImage = null;
        textBack = null;
        arrowImage = null;
        musicIcon = null;
        Animation.release(bird);
        bird = null;
    }

    public final void reset() {
        // birdX and birdY read the screen size cached on the canvas before it is refreshed at the
        // end of reset, so on the first run they use whatever size was stored earlier.
        birdX = canvas.screenWidth;
        birdY = canvas.screenHeight - 80;
        fadeY = 240;
        exiting = false;
        popupShown = false;
        state = 0;
        mode = 0;
        // Each load goes through loadImageIfMissing, so a reset after dispose reloads the images
        // that dispose set to null.
        musicIcon = GraphicsUtil.loadImageIfMissing(musicIcon, "/music.png");
        if (MainCanvas.hasUrl) {
            maxIndex = rowCount;
        } else {
            maxIndex = rowCount - 1;
        }
        // Converts the row count into a highest index. For example, with hasUrl 7-1-1 gives 6, so
        // mode runs 0..6 and includes the link row; without it mode runs 0..5.
        maxIndex--;
        menuText = GraphicsUtil.loadImageIfMissing(menuText, "/menu/menutext.png");
        textBack = GraphicsUtil.loadImageIfMissing(textBack, "/menu/textback.png");
        arrowImage = GraphicsUtil.loadImageIfMissing(arrowImage, "/menu/imgArrow.png");
        // A new Animation is built on every reset; dispose releases the previous one.
        bird = new Animation("/menu/bird.ani");
        // menutext.png holds all rowCount rows stacked. For example, a 140 px tall strip gives
        // rowHeight 20, and drawSpriteFrame uses that to pick the row for mode.
        rowHeight = menuText.getHeight() / rowCount;
        menuWidth = menuText.getWidth();
        if (MainCanvas.hasExitLinks) {
            tgImage = GraphicsUtil.loadImageIfMissing(tgImage, "/tg.png");
        }
        background = GraphicsUtil.loadImageIfMissing(background, "/menu/menubg.png");
        titleImage = GraphicsUtil.loadImageIfMissing(titleImage, "/menu/title.png");
        // Caches the live canvas size for the rest of the menu code, which reads screenWidth and
        // screenHeight instead of calling getWidth and getHeight.
        canvas.screenWidth = canvas.getWidth();
        canvas.screenHeight = canvas.getHeight();
        timer = 0;
    }

    /**
     * Handles at most one key value per call. It then advances the animation for the current state
     * and finally clamps the options values, so a change made this tick is in range before draw
     * runs.
     */
    public final void tick() {
        frameCounter++;
        // heldKeys is matched as a whole value in each switch, so two codes held at once match no
        // case and are only cleared.
        if (MainCanvas.heldKeys != 0) {
            if (popupShown) {
                handlePopupInput();
            }
            else if (!inSubmenu) {
                // During the intro, the three codes that select in the menu skip straight to state
                // 99; other keys are ignored.
                if (state != 99) {
                    switch (MainCanvas.heldKeys) {
                        case 16:
                        case 32:
                        case 4096:
                            state = 99;
                            timer = 0;
                            break;
                    }
                }
                else {
                    switch (MainCanvas.heldKeys) {
                        case 1:
                        case 4:
                        case 512:
                        case 2048:
                            // Wraps below 0 to maxIndex. For example, with maxIndex 5, going back
                            // from mode 0 gives mode 5.
                            mode--;
                            if (mode < 0) {
                                mode = maxIndex;
                            }
                            break;
                        case 2:
                        case 8:
                        case 8192:
                        case 32768:
                            mode++;
                            if (mode > maxIndex) {
                                mode = 0;
                            }
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            // onMenuSelected runs first, so its submenu setup (items, soundOn
                            // copy, popup or mode 2012) is ready before inSubmenu turns the
                            // submenu on for the next draw.
                            onMenuSelected();
                            inSubmenu = true;
                            break;
                        // Code 64 on the main menu opens the popup in close mode: showExit is
                        // cleared, so back in the popup only closes it.
                        case 64:
                            if (MainCanvas.hasExitLinks) {
                                showPopup();
                                showExit = false;
                            }
                            break;
                    }
                }
                canvas.clearKeys();
            }
            else if (mode == 1 || mode == 3 || mode == 4) {
                switch (MainCanvas.heldKeys) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        // While the message box is up, movement is ignored and the key is left
                        // held.
                        if (!showingMessage) {
                            selected--;
                            if (mode == 1 && selected < 0) {
                                selected = menuItems.length - 1;
                            }
                            canvas.clearKeys();
                        }
                        break;
                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        if (!showingMessage) {
                            selected++;
                            if (mode == 1 && selected > menuItems.length - 1) {
                                selected = 0;
                            }
                            canvas.clearKeys();
                        }
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        if (mode == 1) {
                            // empty save slots only toggle the "no save" message
                            if (Config.hasSave) {
                                // When a save exists, the list has one extra first row, so
                                // selected indexes timeLabels directly. A label with the suffix
                                // checked here is an empty slot and only toggles the message box.
                                if (canvas.timeLabels[selected].endsWith("R\u00f4\u0303ng")) {
                                    showingMessage = !showingMessage;
                                    canvas.clearKeys();
                                    break;
                                }
                                // nextScreen 0 plus pendingLoadSlot hands the chosen slot to the
                                // canvas, which switches screens outside this class.
                                MainCanvas.nextScreen = 0;
                                // Config.hasSave is already known to be true inside this branch,
                                // so pendingLoadSlot gets selected unchanged.
                                if (Config.hasSave) {
                                    MainCanvas.pendingLoadSlot = selected;
                                    canvas.clearKeys();
                                    break;
                                }
                                MainCanvas.pendingLoadSlot = selected + 1;
                                canvas.clearKeys();
                                break;
                            } else if (canvas.timeLabels[selected + 1].endsWith("R\u00f4\u0303ng")) {
                                showingMessage = !showingMessage;
                                canvas.clearKeys();
                                break;
                            } else {
                                MainCanvas.nextScreen = 0;
                                if (Config.hasSave) {
                                    MainCanvas.pendingLoadSlot = selected;
                                    canvas.clearKeys();
                                    break;
                                }
                                MainCanvas.pendingLoadSlot = selected + 1;
                            }
                        }
                        canvas.clearKeys();
                        break;
                    case 64:
                        // Back leaves the list only when no message box is showing; otherwise the
                        // key is left held.
                        if (!showingMessage) {
                            inSubmenu = false;
                            menuItems = null;
                            selected = 0;
                            canvas.clearKeys();
                        }
                        break;
                    default:
                        canvas.clearKeys();
                }
            }
            else {
                // Options screen: selected 0 is the sound on/off row and 1 is the volume row.
                // Out-of-range values are wrapped and volume is clamped at the end of tick,
                // after this key is handled.
                if (mode == 2) {
                    switch (MainCanvas.heldKeys) {
                        case 1:
                        case 512:
                            selected--;
                            break;
                        case 2:
                        case 32768:
                            selected++;
                            break;
                        case 4:
                        case 2048:
                            // Both left and right codes simply flip sound on row 0, while on the
                            // volume row they move by 10 in opposite directions.
                            if (selected == 0) {
                                if (soundOn) {
                                    soundOn = false;
                                } else {
                                    soundOn = true;
                                }
                            } else {
                                volume -= 10;
                            }
                            break;
                        case 8:
                        case 8192:
                            if (selected == 0) {
                                if (soundOn) {
                                    soundOn = false;
                                } else {
                                    soundOn = true;
                                }
                            } else {
                                volume += 10;
                            }
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            // Confirm applies the edited volume and sound flag, then starts track
                            // 0 or passes -1 to playTrack, and closes the submenu.
                            MusicPlayer.setVolume(volume);
                            Config.soundOn = soundOn;
                            if (soundOn) {
                                GameCore.sound.playTrack((byte) 0, -1);
                            }else {
                                GameCore.sound.playTrack((byte) -1, -1);
                            }
                            inSubmenu = false;
                            menuItems = null;
                            break;
                        // Back closes options without touching Config or the player, so the edits
                        // in soundOn and volume are dropped until the next visit copies
                        // Config.soundOn again.
                        case 64:
                            inSubmenu = false;
                            menuItems = null;
                            break;
                    }
                }
                // 2012 is the exit confirmation screen
                else if (mode == 2012) {
                    switch (MainCanvas.heldKeys) {
                        case 16:
                        case 32:
                        case 4096:
                            canvas.exitGame();
                            actionPending = true;
                            break;
                        case 64:
                            // Back returns to the main menu with the exit row still highlighted.
                            mode = 5;
                            inSubmenu = false;
                            break;
                    }
                }
                canvas.clearKeys();
            }
        }
        // Once the game has been started, nothing below may run, because the images and bird are
        // gone.
        if (exiting) {
            return;
        }
        // The popup freezes the intro and bird animation; only the text scroll moves.
        if (popupShown) {
            scrollPopup();
            return;
        }
        switch (state) {
            case 0:
                // Starting at 240 and falling by 3, fadeY first reaches 50 or less after 64 ticks
                // (240 - 64*3 = 48), and then the flash phase begins.
                fadeY -= 3;
                if (fadeY <= 50) {
                    fadeY = 240;
                    state = 1;
                    fadeColor = 0;
                    timer = 0;
                }
            break;
            case 1:
                // timer rises on every other canvas frame. At 2 the fill turns white (0xFFFFFF),
                // at 4 it turns black again, and at 6 the menu appears, about 12 frames in all.
                if (canvas.frameCounter % 2 == 0) {
                    timer++;
                }
                if (timer == 2) {
                    fadeColor = 16777215;
                }
                if (timer == 4) {
                    fadeColor = 0;
                } else if (timer == 6) {
                    state = 99;
                    timer = 0;
                }
            break;
            case 2:
                if (canvas.frameCounter % 2 == 0) {
                    timer++;
                }
            break;
            case 3:
                if (canvas.frameCounter % 4 == 0) {
                    timer++;
                }
                if (timer >= 10) {
                    timer = canvas.screenHeight;
                    state = 4;
                }
            break;
            case 4:
                // Counts the screen height down by 20 per tick to 0, then moves to state 5.
                timer -= 20;
                if (timer <= 0) {
                    timer = 0;
                    state = 5;
                }
            break;
            case 99:
                int[] offset = GraphicsUtil.computeStepVector(canvas.screenWidth, canvas.screenHeight - 80, -20, 20, 1, 3);
                birdX += offset[0];
                birdY += offset[1];
                // The birds fly a fixed step each frame, along the line from their start point to
                // (-20, 20). Once they are 50 px past the left edge, they restart at the right edge.
                if (birdX < -50) {
                    birdX = canvas.screenWidth;
                    birdY = canvas.screenHeight - 80;
                }
            break;
        }
        // Clamping runs only while options is open. selected wraps between its two rows (-1
        // becomes 1, 2 becomes 0), and volume stops at 0 and 90. For example, 90 plus 10 gives
        // 100, which becomes 90.
        if (inSubmenu && mode == 2) {
            if (selected < 0) {
                selected = 1;
            } else if (selected > 1) {
                selected = 0;
            }
            if (volume < 0) {
                volume = 0;
            } else if (volume > 90) {
                volume = 90;
            }
        }
    }

    public final void draw(Graphics g) {
        if (exiting) {
            return;
        }
        // The text is drawn first, and then black bands are painted over the top 60 px and the
        // bottom font row, so the scrolling lines vanish behind the image and soft-key bar. The
        // caller's colour is restored before returning.
        if (popupShown) {
            int color = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            g.setColor(255, 255, 255);
            int height = MainCanvas.font.getHeight();
            for (int lineIndex = 0; lineIndex < popupLines.length; lineIndex++) {
                // Lines are font height plus 3 px apart.
                g.drawString(popupLines[lineIndex], 5, textY + lineIndex * (height + 3), 0);
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.screenWidth, 60);
            if (popupImage != null) {
                g.drawImage(popupImage, (canvas.screenWidth - popupImage.getWidth())/2, 0, 0);
            }
            g.fillRect(0, canvas.screenHeight - height, canvas.getWidth(), height);
            g.setColor(255, 255, 255);
            g.drawString("\u0110\u00ea\u0309 xem", 0, canvas.screenHeight - height, 0);
            String text = "V\u00ea\u0300";
            // Which right label is drawn follows showExit, matching what back does in
            // handlePopupInput.
            if (showExit) {
                text = "Thoa\u0301t";
            }
            g.drawString(text, canvas.screenWidth - MainCanvas.font.stringWidth(text), canvas.screenHeight - height, 0);
            g.setColor(color);
            return;
        }
        if (!inSubmenu) {
            switch (state) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                g.drawImage(this.background, 0, 0, 0);
                // Anchor 17 is HCENTER|TOP in MIDP, so the title is centred horizontally 20 px
                // from the top.
                g.drawImage(this.titleImage, this.canvas.screenWidth / 2, 20, 17);
                GraphicsUtil.fadeScreen(g, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.fadeY);
                break;
            case 1:
                g.setColor(fadeColor);
                g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                g.drawImage(this.background, 0, 0, 0);
                g.drawImage(this.titleImage, this.canvas.screenWidth / 2, 20, 17);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                break;
            case 4:
                g.drawImage(this.background, 0, 0, 0);
                g.drawImage(this.titleImage, this.canvas.screenWidth / 2, 20, 17);
                break;
            case 5:
                g.drawImage(this.background, 0, 0, 0);
                g.drawImage(this.titleImage, this.canvas.screenWidth / 2, 20, 17);
                break;
            case 99:
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                g.drawImage(this.background, 0, 0, 0);
                // Two birds are drawn 30 px apart. The frame (frameCounter / 3) % 3 holds each of
                // three frames for 3 ticks, a 9-tick cycle.
                Animation.draw(this.bird, g, this.birdX, this.birdY, 0, (frameCounter / 3) % 3, false);
                Animation.draw(this.bird, g, this.birdX + 30, this.birdY, 0, (frameCounter / 3) % 3, false);
                // Resets the clip to the whole screen, so the title and menu are not cut by any
                // clip left behind by the bird drawing.
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                g.drawImage(this.titleImage, this.canvas.screenWidth / 2, 20, 17);
                g.drawImage(this.textBack, this.canvas.screenWidth / 2 + 23, this.canvas.screenHeight - 75, 17);
                // Shows only row mode of the stacked menu strip, rowHeight tall, centred above the
                // bottom edge.
                GraphicsUtil.drawSpriteFrame(g, this.menuText, (this.canvas.screenWidth - this.menuWidth) / 2, this.canvas.screenHeight - 61, this.menuWidth, this.rowHeight, this.mode);
                // canvas.frameCounter % 8 pushes each arrow 0 to 7 px outward. The left arrow is
                // anchored at its right edge (24 = RIGHT|TOP), and the right arrow is mirrored
                // with transform 2, TRANS_MIRROR.
                g.drawImage(this.arrowImage, (this.canvas.screenWidth - this.menuWidth) / 2 - canvas.frameCounter % 8, this.canvas.screenHeight - 58, 24);
                g.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, this.canvas.screenWidth / 2 + this.menuWidth / 2 + canvas.frameCounter % 8, this.canvas.screenHeight - 58, 20);
                if (MainCanvas.hasExitLinks) {
                    g.drawImage(this.tgImage, this.canvas.screenWidth - this.tgImage.getWidth(), this.canvas.screenHeight - this.tgImage.getHeight(), 0);
                }
            }
        }
        else {
            g.drawImage(this.background, 0, 0, 0);
            // Every submenu is drawn over the menu background darkened by fadeScreen at level 150.
            GraphicsUtil.fadeScreen(g, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, 150);
            switch (this.mode) {
            case 1:
                GraphicsUtil.drawButtonMenu(this.canvas, this.menuItems, g, this.selected, 10, 10, this.canvas.screenWidth - 20, this.canvas.screenHeight - 20, true);
                GameCore.drawSoftKeys(g, 0);
                if (showingMessage) {
                    GraphicsUtil.drawFramedBox(g, 0, (this.canvas.screenHeight - (MainCanvas.fontHeight + 10)) / 2, this.canvas.screenWidth, MainCanvas.fontHeight + 10, true);
                    g.setColor(0);
                    g.drawString("Ko co\u0301 l\u01b0u tr\u01b0\u0303", (this.canvas.screenWidth - MainCanvas.font.stringWidth("Ko co\u0301 l\u01b0u tr\u01b0\u0303")) / 2, (this.canvas.screenHeight - MainCanvas.fontHeight) / 2, 0);
                }
            break;
            case 2:
                g.setColor(16777215);
                // Highlights the sound-on label in the left half or the sound-off label in the
                // right half. For example, width 240 and labelWidth 10 give a 50 px box at x 35
                // when on or x 155 when off.
                g.fillRect((this.canvas.screenWidth / 2 - MainCanvas.labelWidth * 5) / 2 + (soundOn ? 0 : this.canvas.screenWidth / 2), (this.canvas.screenHeight / 2 - MainCanvas.fontHeight) / 2 - 2, MainCanvas.labelWidth * 5, MainCanvas.fontHeight + 4);
                // Only the volume row has its own highlight; the sound row's box above always
                // marks the current choice.
                if (selected == 1) {
                    g.fillRect((this.canvas.screenWidth / 2 - (MainCanvas.labelWidth << 2)) / 2, this.canvas.screenHeight / 2 - MainCanvas.fontHeight / 2 - 2, MainCanvas.labelWidth << 2, MainCanvas.fontHeight + 4);
                }
                g.setColor(0);
                GraphicsUtil.drawOutlinedText(g, "\u00c2m nha\u0323c m\u01a1\u0309", (this.canvas.screenWidth / 2 - MainCanvas.labelWidth * 3) / 2, (this.canvas.screenHeight / 2 - MainCanvas.fontHeight) / 2, 0, 0, 16777215);
                GraphicsUtil.drawOutlinedText(g, "\u00c2m nha\u0323c t\u0103\u0301t", (this.canvas.screenWidth / 2 - MainCanvas.labelWidth * 3) / 2 + this.canvas.screenWidth / 2, (this.canvas.screenHeight / 2 - MainCanvas.fontHeight) / 2, 0, 0, 16777215);
                GraphicsUtil.drawOutlinedText(g, "\u00c2m l\u01b0\u01a1\u0323ng", (this.canvas.screenWidth / 2 - (MainCanvas.labelWidth << 1)) / 2, this.canvas.screenHeight / 2 - MainCanvas.fontHeight / 2, 0, 0, 16777215);
                g.setColor(16777215);
                // volume bars: filled below the level, red at the level, outlined above
                int filledCount = volume / 10;
                int cellWidth = (canvas.screenWidth - 20) / 20;
                int cellStep = (canvas.screenHeight - 20) / 22;
                for (int bar = 0; bar < 10; bar++) {
                    if (bar < filledCount) {
                        // cellWidth * bar is computed before the shift, so bars start 2 *
                        // cellWidth apart. For example, width 240 gives cellWidth 11 and x = 15 +
                        // 22 * bar.
                        g.fillRect(cellWidth / 2 + 10 + (cellWidth * bar << 1), canvas.screenHeight - 20 - cellStep * bar, cellWidth, cellStep * bar + 10);
                    } else if (bar == filledCount) {
                        g.setColor(16711680);
                        g.fillRect(cellWidth / 2 + 10 + (cellWidth * bar << 1), canvas.screenHeight - 20 - cellStep * bar, cellWidth, cellStep * bar + 10);
                        g.setColor(16777215);
                    } else {
                        g.drawRect(cellWidth / 2 + 10 + (cellWidth * bar << 1), canvas.screenHeight - 20 - cellStep * bar, cellWidth, cellStep * bar + 10);
                    }
                }
                GameCore.drawSoftKeys(g, 0);
            break;
            case 3:
            case 4:
                g.setColor(16777215);
                // The list drawer decides the final selected index, and tick's next change starts
                // from it.
                selected = GraphicsUtil.drawScrollList(g, menuItems, selected, 10, 10, canvas.screenWidth - 20, canvas.screenHeight - 20, false);
                GameCore.drawSoftKeys(g, 1);
            break;
            case 2012:
                g.setColor(16777215);
                // Anchor 33 is HCENTER|BOTTOM. The two labels use 36 (LEFT|BOTTOM) and 40
                // (RIGHT|BOTTOM) to sit in the bottom corners.
                g.drawString("Nh\u00e2\u0301n ok, thoa\u0301t game", canvas.screenWidth / 2, canvas.screenHeight / 2, 33);
                g.drawString("Ok", 0, canvas.screenHeight - 2, 36);
                g.drawString("V\u00ea\u0300", canvas.screenWidth, canvas.screenHeight - 2, 40);
            }
        }
    }

    /**
     * Chooses one random entry from the three parallel arrays. The text starts at the bottom edge
     * and is wrapped 20 px narrower than the canvas.
     */
    private void showPopup() {
        int index = GraphicsUtil.randomInt(popupImagePaths.length);
        this.textY = this.canvas.getHeight();
        // handlePopupInput clears popupImage when the popup closes by back, so a later popup
        // passes null here.
        popupImage = GraphicsUtil.loadImageIfMissing(popupImage, popupImagePaths[index]);
        this.link = links[index];
        this.popupLines = GraphicsUtil.wrapText(popupTexts[index], this.canvas.getWidth() - 20);
        this.popupShown = true;
    }

    private void scrollPopup() {
        this.textY--;
        int height = MainCanvas.font.getHeight();
        // Once the last line is above the top, the text restarts from the bottom. The wrap point
        // uses font height without the 3 px line gap that draw adds.
        if (this.textY < -this.popupLines.length * height) {
            this.textY = this.canvas.getHeight();
        }
    }

    /**
     * Select stops the canvas loop and asks the platform to open link; both failures are caught
     * and ignored, and the popup stays open. Back either exits the game or closes the popup,
     * depending on showExit.
     */
    private void handlePopupInput() {
        switch (MainCanvas.heldKeys) {
        case 16:
        case 32:
        case 4096:
            try {
                canvas.stopLoop();
            }
            catch (Exception e) {}
            try {
                canvas.midlet.platformRequest(link);
            }
            catch (ConnectionNotFoundException e) {}
            break;
        case 64:
            if (showExit) {
                canvas.exitGame();
                break;
            }
            // Closing also clears inSubmenu, which tick set when the popup was opened from the
            // exit row, and restores showExit for the next popup.
            popupImage = null;
            inSubmenu = false;
            popupShown = false;
            showExit = true;
            
            canvas.clearKeys();
            break;
        }
    }

    /**
     * Prepares the submenu for the current mode just before tick sets inSubmenu; cases 0 and 6
     * leave the menu or hand off to the platform instead.
     */
    private void onMenuSelected() {
        switch (mode) {
        // Start game: dispose drops the menu images, and exiting stops tick and draw from using
        // them before the screen changes.
        case 0:
            MainCanvas.nextScreen = 0;
            exiting = true;
            dispose();
            return;
        case 1:
            menuItems = null;
            if (Config.hasSave) {
                // With a save, the list gains a first literal row ahead of the two slot labels,
                // which is why the load handler indexes timeLabels differently in each case.
                menuItems = new String[] { "T\u01b0\u0323 \u0111\u00f4\u0323ng l\u01b0u tr\u01b0\u0303", canvas.timeLabels[1], canvas.timeLabels[2]};
                return;
            }
            menuItems = new String[] { canvas.timeLabels[1], canvas.timeLabels[2]};
            return;
        case 2:
            // Copies the stored flag into the working copy that options edits.
            soundOn = Config.soundOn;
            return;
        case 3:
            String rawHelpText = this.canvas.readResourceText("/help");
            // Skips the first character of the help text, then wraps it 40 px narrower than the
            // screen for the scrolling list.
            menuItems = GraphicsUtil.wrapText(rawHelpText.substring(1, rawHelpText.length()), this.canvas.screenWidth - 40);
            return;
        case 4:
            menuItems = GraphicsUtil.wrapText(this.canvas.aboutText, this.canvas.screenWidth - 40);
            return;
        // Without exit links, the exit row goes to the confirmation screen 2012; with them, it
        // shows the popup with showExit still set, so back there exits the game.
        case 5:
            if (!MainCanvas.hasExitLinks) {
                mode = 2012;
            }else {
                showPopup();
            }
            return;
        // Only reachable when MainCanvas.hasUrl raised maxIndex to 6. A failed platformRequest is
        // caught, and the menu continues.
        case 6:
            try {
                canvas.stopLoop();
            } catch (Exception e) {}
            try {
                canvas.midlet.platformRequest(MainCanvas.url);
                return;
            } catch (ConnectionNotFoundException e) {
                break;
            }
        }
    }

    /**
     * Three touch columns, each 80 px tall and starting 90 px above the bottom, feed codes into
     * the canvas. The menu text width gives 32, which tick handles as select; the 40 px strip to
     * its left gives 4 (previous), and the strip to its right gives 8 (next).
     */
    public final void onPointer(int x, int y) {
        if (GraphicsUtil.isInHitColumn(x, y, (canvas.screenWidth - menuWidth)/2, canvas.screenHeight - 90, menuWidth, 80)) {
            canvas.addPressedKeys(32);
        } else if (GraphicsUtil.isInHitColumn(x, y, (canvas.screenWidth - menuWidth)/2 - 40, canvas.screenHeight - 90, 40, 80)) {
            canvas.addPressedKeys(4);
        } else if (GraphicsUtil.isInHitColumn(x, y, canvas.screenWidth / 2 + menuWidth / 2, canvas.screenHeight - 90, 40, 80)) {
            canvas.addPressedKeys(8);
        }
    }
}
