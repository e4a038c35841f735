import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements GameScreen {
    long timestamp = 0L;

    static GameCore instance = null;

    static MainCanvas display = null;

    static byte appState = 1;

    private static int[] intLoadCounter = new int[5];

    static boolean stateLoaded = false;

    boolean needsRefresh = false;

    boolean requestRedraw = false;

    boolean hasGrenades = false;

    TileMap tileMap = new TileMap();

    private int toastHold = 4;

    Vector lastClickGrid = new Vector();

    private Vector viruses = new Vector(5);

    public boolean lockX = true;

    private boolean dialogArrowVisible = false;

    private int menuCursor = 0;

    private String[] menuItems;

    private String[] bubbleLines;

    private int[] bubbleParams;

    private Vector toastQueue = new Vector();

    private boolean toastActive;

    private int toastOffset = 0;

    private static Vector bannerQueue = new Vector();

    static boolean bannerVisible;

    private static int bannerStep = 0;

    private static int bannerWidth;

    String tickerText;

    private boolean tickerActive;

    private int tickerHeight = 0;

    private int tickerTextWidth = 0;

    private int tickerSpeed = 0;

    private int tickerX = 0;

    private String[] textLines = null;

    private String speakerName;

    private int visibleLineCount = 2;

    /**
     * lineHeight is copied from MainCanvas.fontHeight once, when the class loads.
     */
    static int lineHeight = MainCanvas.fontHeight;

    private int speakerSide;

    private Image portraitImage;

    private int lineIndex;

    private int typedChars;

    private int firstLine;

    private int transitionType = 0;

    private int blockSize = 40;

    private int columnCount = 0;

    private int rowCount = 0;

    private int[] columnWidths = null;

    private int cellSpacing = 10;

    private int storyMode;

    private int scrollY;

    private String[] storyLines;

    private int loadProgress;

    private String[] loadingLines;

    private static Image tickerFrame;

    private Image frameImage;

    private Image boxImage;

    private Image arrowImage;

    private InventoryPanel effect = null;

    private ShopMenu dialog = null;

    private PetMenu cutscene = null;

    private CraftScreen battleModel = null;

    private int bannerMaxLines = 0;

    private int bannerScroll = 0;

    private int arcOffset = 0;

    private int[] flashColors;

    private int flashCount;

    private Image waveImage;

    private Graphics waveGraphics;

    private int waveState = -1;

    private int wavePhase;

    private Image[] imgsHelp;

    private String[][] strsHelp;

    private int helpPage = 0;

    private int portraitOffset = 0;

    static int animTick = 0;

    private String[] titleLines;

    /**
     * This grey-to-white ramp is used by the title fade in state 30 and is indexed by fadeIndex.
     */
    private int[] fadeColors = { 3289650, 5592405, 8947848, 12303291, 15658734, 16777215 };

    private int fadeIndex;

    private int backgroundMode = -1;

    public final void paint(Graphics g) {
        drawState: switch (appState) {
            case 23:
                drawScene(g);
                break;

            case 1:
            case 5:
            case 6:
            case 11:
            case 15:
            case 21:
            case 24:
                // backgroundMode 0 selects drawScene and any other value selects paintScene. The
                // same choice repeats in the other scene states.
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                break;

            case 7:
                paintMap(g);
                drawMap(g);
                // In the map states the panel field must already be set. The map is painted first
                // so the panel draws over it.
                effect.paint(g);
                break;

            case 8:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                GraphicsUtil.drawMenuBox(g, menuItems, menuCursor);
                break;

            case 9:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                switch (transitionType) {
                    default:
                        break;

                    case -1:
                        drawTiles(g);
                        break;

                    case 0:
                    case 1:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= columnCount; i++) {
                            for (int j = 0; j <= rowCount; j++) {
                                // Each block starts half a spacing before its grid point. The <=
                                // bounds include both edges, so the last row and column are
                                // covered.
                                g.fillRect(i * cellSpacing - cellSpacing / 2, j * cellSpacing - cellSpacing / 2, blockSize,
                                        blockSize);
                            }
                        }
                        break;

                    case 2:
                    case 3:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= columnCount; i++) {
                            g.fillRect(i * cellSpacing - cellSpacing / 2, 0, blockSize, display.screenHeight + 32);
                        }
                        break;

                    case 4:
                    case 5:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= rowCount; i++) {
                            g.fillRect(0, i * cellSpacing - cellSpacing / 2, display.screenWidth, blockSize);
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        g.setColor(0, 0, 0);
                        // columnWidths must hold at least columnCount entries. Unlike the other
                        // patterns, this loop stops before columnCount.
                        for (int i = 0; i < columnCount; i++) {
                            g.fillRect(i * cellSpacing - cellSpacing / 2, 0, columnWidths[i], display.screenHeight);
                        }
                        break;
                }
                break;

            case 10:
                paintMap(g);
                drawMap(g);
                cutscene.render(g);
                break;

            case 12:
                paintMap(g);
                drawMap(g);
                dialog.draw(g);
                break;

            case 13:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight);
                // screenWidth * 100 * loadProgress / 10000 equals screenWidth * loadProgress /
                // 100, so loadProgress is a percentage. A 240 px screen at 50 gives a 120 px bar.
                int w = display.screenWidth * 100 * loadProgress / 10000;
                g.setColor(16711680);
                // The bar is inset 1 px inside the border drawn next, hence x 1 and width w - 2.
                g.fillRect(1, display.screenHeight - 5, w - 2, 4);
                g.setColor(16019054);
                g.drawRect(0, display.screenHeight - 6, display.screenWidth - 1, 5);
                int m_y2 = display.screenHeight >> 1;
                g.setColor(255, 255, 255);
                if (loadingLines != null) {
                    for (int i = 0; i < loadingLines.length; i++) {
                        GraphicsUtil.drawMarkupText(g, loadingLines[i],
                                (display.getWidth() - MainCanvas.font.stringWidth(loadingLines[i])) >> 1, m_y2);
                        m_y2 += MainCanvas.font.getHeight();
                    }
                }
                break;

            case 16:
                paintMap(g);
                drawMap(g);
                if (requestRedraw) {
                }
                break;

            case 17:
                paintMap(g);
                drawMap(g);
                battleModel.paint(g);
                break;

            case 18:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, display.getWidth(), display.getHeight());
                g.setColor(255, 255, 255);
                int h = MainCanvas.font.getHeight();
                for (int i = 0; i < textLines.length; i++) {
                    // lineIndex serves here as a vertical scroll offset. Lines are h + 3 px apart.
                    g.drawString(textLines[i], 5, lineIndex + i * (h + 3), 0);
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, display.screenHeight + 32 - h, display.getWidth(), h);
                g.setColor(255, 255, 255);
                // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which pins the label to the
                // bottom-right corner.
                g.drawString("Cuoi", display.screenWidth, display.screenHeight + 32, 40);
                break;

            case 22:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                break;

            case 19:
                g.setClip(0, 0, display.screenWidth, display.screenHeight + 32);
                g.setColor(0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);
                switch (storyMode) {
                    case 0:
                        // The window starts one sixth of the way down and spans two thirds of the
                        // screen height; lines outside it are clipped.
                        g.setClip(0, display.screenHeight / 6, display.screenWidth, (display.screenHeight << 1) / 3);
                        // Lines near the top of the window fade out towards black
                        for (int i = 0; i < storyLines.length; i++) {
                            // The threshold is 2 * (screenHeight / 6), because the shift binds
                            // looser than the division. With screenHeight 320 it is 106. Lines
                            // above 86 are black, then four lighter bands follow up to 106, and
                            // white is used below that.
                            if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 20) {
                                g.setColor(0);
                            } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 14) {
                                g.setColor(5592405);
                            } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 10) {
                                g.setColor(8947848);
                            } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 5) {
                                g.setColor(12303291);
                            } else if (scrollY + i * MainCanvas.fontHeight < display.screenHeight / 6 << 1) {
                                g.setColor(15658734);
                            } else {
                                g.setColor(16777215);
                            }
                            // Black lines are skipped rather than drawn onto the black background.
                            if (g.getColor() != 0) {
                                GraphicsUtil.drawMarkupText(g, storyLines[i], 10, scrollY + i * MainCanvas.fontHeight);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                // Any exception while drawing the dialogue only ends this state's drawing, and the
                // overlays below still run. One example is a typedChars value longer than the
                // current line, which makes substring throw.
                try {
                    if (backgroundMode == 0) {
                        drawScene(g);
                    } else {
                        paintScene(g);
                    }
                    g.setClip(0, 0, display.getWidth(), display.getHeight());
                    // Slide the portrait back into place
                    if (portraitOffset > 0) {
                        // The offset moves 5 px per frame toward 0 and is clamped so it never
                        // overshoots. Example: 12 goes to 7, then 2, then 0.
                        portraitOffset -= 5;
                        if (portraitOffset < 0) {
                            portraitOffset = 0;
                        }
                    } else if (portraitOffset < 0) {
                        portraitOffset += 5;
                        if (portraitOffset > 0) {
                            portraitOffset = 0;
                        }
                    }
                    if (portraitImage != null) {
                        // speakerSide 0 puts the portrait at the left edge and any other value at
                        // the right. The portrait sits on top of the 65 px dialogue box.
                        g.drawImage(portraitImage,
                                (speakerSide == 0 ? 0 : display.getWidth() - portraitImage.getWidth()) + portraitOffset,
                                display.getHeight() - 65 - portraitImage.getHeight(), 0);
                    }
                    BorderPainter.drawTiledBorder(g, boxImage, 0, display.getHeight() - 65,
                            display.screenWidth, 65);
                    // speakerName must be non-null here, and an empty name skips the name tab. The
                    // tab goes on the side opposite the portrait.
                    if (!speakerName.equals("")) {
                        BorderPainter.drawTiledBorder(g, boxImage, speakerSide != 0 ? 0 : display.screenWidth
                                - MainCanvas.font.stringWidth(speakerName) - 20 - 1, display.getHeight()
                                - 65 - MainCanvas.fontHeight - 9,
                                MainCanvas.font.stringWidth(speakerName) + 20, MainCanvas.fontHeight + 10);
                        g.setClip(0, 0, display.screenWidth, display.getHeight());
                        g.setColor(16777215);
                        g.drawString(speakerName, speakerSide != 0 ? 10 : display.screenWidth
                                - MainCanvas.font.stringWidth(speakerName) - 10, display.getHeight() - 65
                                - MainCanvas.fontHeight - 2 - 2, 0);
                    }
                    if (textLines != null) {
                        g.setColor(16777215);
                        // Lines before lineIndex are shown in full, while the current one shows
                        // only its first typedChars characters. A null entry ends the drawing.
                        for (int i = firstLine; i <= lineIndex; i++) {
                            if (i == lineIndex) {
                                if (textLines[lineIndex] == null) {
                                    // A labeled break leaves the whole state switch, not just this
                                    // loop. The bubble, banner, toast, ticker and quick-chat
                                    // overlays below are still drawn for this frame.
                                    break drawState;
                                }
                            } else if (textLines[i] == null) {
                                break drawState;
                            }
                            // The text block is centred vertically within 55 px of the box. With
                            // lineHeight 16 and 2 lines it starts (55 - 32) / 2 = 11 px down.
                            GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                                    .substring(0, typedChars) : textLines[i], 13,
                                    display.getHeight() + 2 - 65
                                            + (55 - lineHeight * visibleLineCount) / 2
                                            + lineHeight * (i - firstLine));
                        }
                        if (dialogArrowVisible) {
                            // The arrow shifts 0 to 2 px, changing every 3 frames.
                            g.drawImage(arrowImage, display.screenWidth - 22
                                    + display.frameCounter / 3 % 3, display.getHeight() - 21, 0);
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                break;

            case 29:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                g.setClip(0, 0, display.screenWidth, display.screenHeight);
                if (textLines == null) {
                    break;
                }
                drawBackground(g);
                for (int i = 0; i <= lineIndex; i++) {
                    if (i == lineIndex) {
                        if (textLines[lineIndex] == null) {
                            break;
                        }
                    } else if (textLines[i] == null) {
                        break;
                    }
                    // yy centres all of textLines vertically, but each row is still offset by
                    // firstLine.
                    int yy = (display.screenHeight - textLines.length * lineHeight) / 2;
                    // Outline in blue, then the white text on top
                    g.setColor(4018375);
                    // The four blue passes are offset by one pixel left, up, down and right of the
                    // white text at x 13.
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, typedChars) : textLines[i], 12, yy + lineHeight
                            * (i - firstLine));
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, typedChars) : textLines[i], 13, yy + lineHeight
                            * (i - firstLine) - 1);
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, typedChars) : textLines[i], 13, yy + lineHeight
                            * (i - firstLine) + 1);
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, typedChars) : textLines[i], 14, yy + lineHeight
                            * (i - firstLine));
                    g.setColor(16777215);
                    GraphicsUtil.drawMarkupText(g, i == lineIndex ? textLines[lineIndex]
                            .substring(0, typedChars) : textLines[i], 13, yy + lineHeight
                            * (i - firstLine));
                }
                break;

            default:
                break;

            case 20:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                drawTiles(g);
                break;

            case 33:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                // The frame is drawn only on frames where advanceAction() returns true, and
                // advanceAction() is called once per paint of this state.
                if (advanceAction()) {
                    BorderPainter.drawFrame(g, frameImage);
                }
                break;

            case 27:
                g.setClip(0, 0, display.screenWidth, display.screenHeight + 32);
                g.setColor(0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight + 32);
                g.setClip(0, 0, display.screenWidth, display.screenHeight);
                // helpPage indexes both strsHelp and imgsHelp, so both need an entry for every
                // page. The image is drawn after the text, on top of its upper part.
                for (int i = 0; i < strsHelp[helpPage].length; i++) {
                    // These are the same fade bands as the story scroll in state 19.
                    if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 20) {
                        g.setColor(0);
                    } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 14) {
                        g.setColor(5592405);
                    } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 10) {
                        g.setColor(8947848);
                    } else if (scrollY + i * MainCanvas.fontHeight < (display.screenHeight / 6 << 1) - 5) {
                        g.setColor(12303291);
                    } else if (scrollY + i * MainCanvas.fontHeight < display.screenHeight / 6 << 1) {
                        g.setColor(15658734);
                    } else {
                        g.setColor(16777215);
                    }
                    if (g.getColor() != 0) {
                        GraphicsUtil.drawMarkupText(g, strsHelp[helpPage][i], 10, scrollY + i
                                * MainCanvas.fontHeight);
                    }
                }
                g.setClip(0, 0, display.screenWidth, display.screenHeight + 32);
                g.drawImage(imgsHelp[helpPage], display.screenWidth / 2, 0,
                        Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.fillRect(0, display.screenHeight - MainCanvas.fontHeight, display.screenWidth,
                        MainCanvas.fontHeight);
                g.setColor(16777215);
                g.drawString("Skip", display.screenWidth, display.screenHeight, 40);
                break;

            case 30:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                g.setClip(0, 0, display.screenWidth, display.screenHeight);
                // fadeIndex must stay within 0..5.
                g.setColor(fadeColors[fadeIndex]);
                for (int i = 0; i < titleLines.length; i++) {
                    // This centres the block of title lines vertically.
                    int yyy = display.screenHeight / 2 - lineHeight * titleLines.length / 2;
                    g.drawString(titleLines[i], display.screenWidth >> 1, yyy
                            + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 31:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                g.setColor(0);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight);
                g.setColor(16777215);
                // The outer arc grows and the inner arc shrinks as arcOffset rises, so the white
                // band between them thickens. Their radii differ by 5 + 2 * arcOffset.
                GraphicsUtil.fillCornerArc(g, -display.screenWidth, -display.screenHeight,
                        (display.screenWidth + 30 + arcOffset) << 1,
                        (display.screenHeight + 40 + arcOffset) << 1, 270, 90);
                g.setColor(0);
                GraphicsUtil.fillCornerArc(g, -display.screenWidth, -display.screenHeight,
                        (display.screenWidth + 25 - arcOffset) << 1,
                        (display.screenHeight + 35 - arcOffset) << 1, 270, 90);
                break;

            case 32:
                if (backgroundMode == 0) {
                    drawScene(g);
                } else {
                    paintScene(g);
                }
                // The colour alternates every 2 ticks, so flashColors needs two entries.
                // flashCount counts the frames painted in the second colour.
                int phase = animTick / 2 % 2;
                g.setColor(flashColors[phase]);
                g.fillRect(0, 0, display.screenWidth, display.screenHeight);
                if (phase == 1) {
                    flashCount++;
                }
                break;

            case 34:
                if (waveImage != null) {
                    GraphicsUtil.drawWave(g, waveImage, 0, 0, wavePhase);
                }
                break;
        }

        if (bubbleLines != null) {
            // isPaused is forced true only while the bubble is drawn and then restored, so the
            // rest of the frame sees the earlier value. bubbleParams needs at least five entries.
            boolean isChannel = MainCanvas.isPaused;
            MainCanvas.isPaused = true;
            GraphicsUtil.drawSpeechBubble(g, bubbleLines, bubbleParams[0], bubbleParams[1], bubbleParams[2],
                    bubbleParams[3], bubbleParams[4], bubbleLines.length * (BitmapFont.getGlyphHeight() + 2));
            MainCanvas.isPaused = isChannel;
        }

        if (bannerVisible) {
            if (bannerQueue.isEmpty()) {
                bannerVisible = false;
                bannerStep = 0;
                bannerWidth = display.screenWidth;
                // Returning here skips the toast, ticker and quick-chat overlays for this frame.
                // The other early returns further down do the same for whatever follows them.
                return;
            }
            String[] vector = (String[]) bannerQueue.elementAt(0);
            int size = vector.length;
            if (size > bannerMaxLines) {
                size = bannerMaxLines;
            }
            int m_nHeight = BitmapFont.getGlyphHeight() * size + 20;
            // The box opens over the first frames before its text is shown
            switch (bannerStep) {
                // bannerStep 0, 1 and 2 give the box 1/4, 1/2 and 3/4 of its height. Example:
                // glyph height 12 and 3 lines give 56 px, drawn as 14, 28, 42 and then 56 px.
                case 0:
                    m_nHeight /= 4;
                    break;

                case 1:
                    m_nHeight /= 2;
                    break;

                case 2:
                    m_nHeight = (m_nHeight / 4) * 3;
                    break;
            }
            int h = 0;
            // A banner narrower than the screen is centred horizontally. bannerWidth is shared by
            // the whole queue, so the latest showBanner call sets the width for whichever message
            // is at the head.
            if (bannerWidth != display.screenWidth) {
                h = (display.screenWidth - bannerWidth) / 2;
            }
            BorderPainter.drawTiledBorder(g, boxImage, h, (display.screenHeight - m_nHeight) / 2, bannerWidth,
                    m_nHeight);

            // Each opening frame returns early, so the text and the later overlays wait until the
            // box is at full height.
            if (bannerStep < 3) {
                bannerStep++;
                return;
            }

            // Steps above 3 only count up to 6; the height switch treats all of them as full
            // height.
            if (bannerStep < 6) {
                bannerStep++;
            }
            g.setColor(16777215);
            // The message scrolls only when it has more lines than bannerMaxLines. bannerScroll is
            // clamped into 0..length - bannerMaxLines, so the loop stays inside the array.
            if (vector.length - bannerMaxLines > 0) {
                if (bannerScroll > vector.length - bannerMaxLines) {
                    bannerScroll = vector.length - bannerMaxLines;
                } else if (bannerScroll < 0) {
                    bannerScroll = 0;
                }
                for (int i = bannerScroll; i < bannerScroll + bannerMaxLines; i++) {
                    // While isPaused is set, the text width is taken as character count times the
                    // fixed glyph width instead of being measured with the canvas font.
                    if (MainCanvas.isPaused) {
                        GraphicsUtil.drawMarkupText(g, vector[i],
                                (display.screenWidth - vector[i].length() * BitmapFont.getGlyphWidth()) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * bannerMaxLines - 10) / 2 + 5
                                        + (i - bannerScroll) * BitmapFont.getGlyphHeight());
                    } else {
                        GraphicsUtil.drawMarkupText(g, vector[i],
                                (display.screenWidth - MainCanvas.font.stringWidth(vector[i])) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * bannerMaxLines - 10) / 2 + 5
                                        + (i - bannerScroll) * BitmapFont.getGlyphHeight());
                    }
                }
            } else {
                for (int i = 0; i < vector.length; i++) {
                    if (MainCanvas.isPaused) {
                        GraphicsUtil.drawMarkupText(g, vector[i],
                                (display.screenWidth - vector[i].length() * BitmapFont.getGlyphWidth()) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * vector.length - 10) / 2 + 5
                                        + i * BitmapFont.getGlyphHeight());
                    } else {
                        GraphicsUtil.drawMarkupText(g, vector[i],
                                (display.screenWidth - MainCanvas.font.stringWidth(vector[i])) / 2,
                                (display.screenHeight - BitmapFont.getGlyphHeight() * vector.length - 10) / 2 + 5
                                        + i * BitmapFont.getGlyphHeight());
                    }
                }
            }
            // The arrow shows only while lines remain below the visible window. It shifts 0 to 2
            // px, changing every 3 frames.
            if (vector.length > bannerMaxLines && bannerScroll != vector.length - bannerMaxLines) {
                g.drawImage(arrowImage,
                        h + bannerWidth - 20 + display.frameCounter / 3 % 3, (display.screenHeight + BitmapFont
                                .getGlyphHeight() * bannerMaxLines) / 2 - 13, 0);
            }
        }

        if (toastActive) {
            if (toastQueue.isEmpty()) {
                toastActive = false;
                return;
            }
            String animationVector = toastQueue.elementAt(0).toString();

            // Slide down, hold for a few frames, then slide back up
            if (toastHold > 0) {
                // The offset grows 2 px per frame up to lineHeight + 10. Each frame spent at that
                // clamp uses one of toastHold, so the default of 4 holds the toast for 4 frames.
                // Example: lineHeight 16 clamps at 26 after 14 frames.
                toastOffset += 2;
                if (toastOffset > lineHeight + 10) {
                    toastOffset = lineHeight + 10;
                    toastHold--;
                }
            } else {
                toastOffset -= 2;
                if (toastOffset < 0) {
                    // A toast leaves the queue only after it has slid fully out. The next toast
                    // then starts from hold 4 and offset 0.
                    toastQueue.removeElementAt(0);
                    toastHold = 4;
                    toastOffset = 0;
                }
            }

            // The box is drawn at toastOffset minus its own height, so at offset 0 it sits
            // entirely above the screen.
            BorderPainter.drawTiledBorder(g, boxImage, 0, toastOffset - (lineHeight + 10),
                    display.screenWidth, lineHeight + 10);
            g.setColor(16777215);
            GraphicsUtil.drawStyledText(g, animationVector,
                    (display.screenWidth - MainCanvas.font.stringWidth(animationVector)) / 2,
                    toastOffset - lineHeight - 5, 0);
        }

        if (tickerActive) {
            if (tickerText == null) {
                tickerActive = false;
                return;
            }
            // Slide up, scroll the text across, then slide back down
            if (tickerX == display.screenWidth) {
                tickerHeight += 2;
                if (tickerHeight > BitmapFont.getGlyphHeight() + 10) {
                    tickerHeight = BitmapFont.getGlyphHeight() + 10;
                    tickerX -= tickerSpeed;
                }
            } else if (tickerX > -(tickerTextWidth + 10)) {
                tickerX -= tickerSpeed;
            } else {
                tickerX -= tickerSpeed;
                tickerHeight -= 2;
                if (tickerHeight < 0) {
                    tickerHeight = 0;
                    tickerText = null;
                    tickerActive = false;
                    return;
                }
            }

            // In state 4 the ticker keeps animating but is not drawn.
            if (appState != 4) {
                // The frame image is loaded on first use and kept in a static field for later
                // tickers.
                if (tickerFrame == null) {
                    tickerFrame = GraphicsUtil.loadImageIfMissing(tickerFrame, "/kuang.png");
                }
                BorderPainter.drawTiledBorder(g, tickerFrame, 0, display.screenHeight
                        - tickerHeight, display.screenWidth,
                        BitmapFont.getGlyphHeight() + 10);
                g.setColor(16777215);
                // A 10 px clip on each side keeps the scrolling text inside the strip's border.
                g.setClip(10, 0, display.screenWidth - 20, display.screenHeight);
                GraphicsUtil.drawMarkupText(g, tickerText, tickerX,
                        display.screenHeight - BitmapFont.getGlyphHeight() - 5);
            }
            // The full-screen clip is restored whether or not the ticker was drawn.
            g.setClip(0, 0, display.screenWidth, display.screenHeight);
        }

        if (QuickChat.open && QuickChat.selectedIndex != -1) {
            String chat_staticText = QuickChat.messageAt(QuickChat.selectedIndex, null);
            if (chat_staticText != null) {
                showBanner(chat_staticText);
            }
            g.setColor(0);
            g.fillRect(0, display.screenHeight - MainCanvas.fontHeight, display.screenWidth,
                    MainCanvas.fontHeight);
            g.setColor(16777215);
            // These are soft-key labels: "Ok" in red at the bottom left and "Back" at the bottom
            // right.
            g.drawString("Back", display.screenWidth - MainCanvas.font.stringWidth("Back"),
                    display.screenHeight - MainCanvas.fontHeight, 0);
            g.setColor(16711680);
            g.drawString("Ok", 0, display.screenHeight - MainCanvas.fontHeight, 0);
        }
    }

    public final void showToast(String toastPopUp) {
        // Hold is reset only when no toast is mid-slide, so queuing a toast does not lengthen the
        // one being shown.
        if (toastOffset == 0) {
            toastHold = 4;
        }
        toastQueue.addElement(toastPopUp);
        toastActive = true;
    }

    public static void showBanner(String stringMessage) {
        // Text wraps 40 px narrower than the box. Resetting bannerStep makes the box reopen from
        // quarter height even when a banner is already showing.
        bannerWidth = display.screenWidth;
        bannerQueue.addElement(GraphicsUtil.wrapText(stringMessage, display.screenWidth - 40));
        bannerVisible = true;
        bannerStep = 0;
    }

    public static void showBanner(String stringMessage, int h) {
        // The given width is used for the box, and the text wraps 20 px narrower.
        bannerWidth = h;
        bannerQueue.addElement(GraphicsUtil.wrapText(stringMessage, h - 20));
        bannerVisible = true;
        bannerStep = 0;
    }

    /**
     * This returns the wave to its starting values: state -1, no image and phase 0.
     */
    private void resetWave() {
        waveImage = null;
        waveGraphics = null;
        wavePhase = 0;
        waveState = -1;
    }
}
