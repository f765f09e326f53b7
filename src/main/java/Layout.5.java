import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so every screen shares one set of fields.
 */
public final class Layout extends Canvas implements Runnable, PlayerListener {

    public static boolean running = false;

    static String[] menuLabels;
    static int[] labelIndexes;
    static int[] levelTableC;
    static int[] levelTableD;
    static String[] slotNames;
    static String[] helpLabels;
    static String[] descriptions2;
    static String[] hintTexts;
    static int[] frameIndexes;
    static int[][] entryColors;
    static int[][] cardGrid;
    static int[] flags;
    public static int[][] choices;
    public static boolean bonusMode;
    public static boolean gameOver;
    private static PageSource iconSource;

    private static int currentSlide;

    static int lineHeight;

    static int difficulty;

    static String[] commandNames;

    static int counter;

    static int menuIndex;

    static int firstVisibleLine;

    static String appVersion;
    private static int cursorPos;
    private static PageCursor activePanel;
    private static PageCursor optionIconB;

    private static int listCursor;

    private static int pendingAction;

    static InputStream resourceStream;

    private static short[][] shortTable;

    static String[][] menuItems;
    static Graphics graphics;
    private static int currentScreen;

    private static int playingIndex;

    private static int cursorX;

    private static int cursorBlink;

    public static int frameCounter;

    private static Image backdrop;

    public static PageSource smallFont;

    public static PageSource bodyFont2;

    public static PageSource bannerPanel;

    public static PageSource fullscreenLayer;

    public static PageSource cursorSprite2;

    private static PageSource animSpritesA;
    private static PageSource animSpritesB;
    public static PageSource buttonText;

    static int keyState;

    static int keysHeld;

    static int frameTimer;

    static int delay;

    public static int cursorX2;

    public static long startTime;

    public static GameProfile gameWorld;

    public static int[] currentSlots;

    public static int[] menuIds;

    static GameFlow flow;

    public static int offset;

    public static int cursor;

    private static int[] blockedSlots;

    private static String[] courtNames;

    public static String title;

    private static int keyUpMask;
    private static int keyDownMask;

    private static int[] tempSlots;

    private static boolean inSubmenu;

    private static PageCursor bgPanel;
    private static PageCursor buttonB;

    private static int cameraY;

    public static int anchorX;
    public static int choiceB;
    public static int choiceA;
    public static int choiceD;

    public static int clickedIndex;

    private static int lastDelta;

    public static int[] ballPositions;

    public static boolean needsRedraw;

    // Returns the chosen row on select, -2 on back, -3 when the selection moved, else -1.
    private static int updateMenu(boolean showList, int yOffset, int rowsPerPage) {
        int visibleRows = 6;
        // Only lists longer than 6 rows scroll. Shorter ones draw every row.
        boolean scrollable = (courtNames.length > visibleRows && showList);
        int delta = 0;
        boolean loop = true;
        if ((keyState & keyUpMask) != 0) delta = -1;
        else if ((keyState & keyDownMask) != 0) delta = 1;


        int result = -1;
        // This also runs when no row is chosen yet, or when the cursor sits on the first blocked
        // slot, and steps forward to a pickable row.
        if (delta != 0 || cursor == -1 || (blockedSlots != null && blockedSlots[0] == cursor)) {
            if (cursor == -1) cursor = 0;
            if (delta == 0) delta = 1;
            // Wraps at both ends and skips blocked rows. At least one row must be unblocked for
            // this loop to end.
            while (loop) {
                cursor += delta;
                if (cursor == -1) cursor = courtNames.length - 1;
                else if (cursor == courtNames.length) cursor = 0;


                // skip rows that can't be picked
                loop = false;
                if (blockedSlots != null) {
                    for (int k = 0; k < blockedSlots.length; k++) {
                        if (blockedSlots[k] == cursor) {
                            loop = true;
                            break;
                        }
                    }
                }
            }


            // Keeps the cursor between offset + 1 and offset + 4 so a row stays visible beyond it,
            // with offset clamped to 0 .. length - 6. With 10 rows and cursor 9, offset would need
            // to reach 5 but stops at 4.
            if (scrollable) {
                while (cursor <= offset) {
                    offset--;
                    if (offset < 0) { offset = 0; break; }
                }
                while (true) {
                    if (cursor - offset < visibleRows - 1) break;
                    offset++;
                    if (offset > courtNames.length - visibleRows) {
                        offset = courtNames.length - visibleRows;

                        break;
                    }
                }
            }

            result = -3;
        }

        // Select returns the row even on the same frame the cursor moved, so a pick replaces -3.
        if ((keyState & 0x14020) != 0) {
            // The arrow cursors are dropped on leaving, so the next scrolling list builds them
            // again.
            if (scrollable) { buttonB = null; bgPanel = null; }
            return cursor;
        }

        // Back is ignored while delay is 7.
        if ((keyState & 0x8000) != 0 && delay != 7) {
            if (scrollable) { buttonB = null; bgPanel = null; }
            return -2;
        }

        if ((!showList)) return result;

        int count = courtNames.length;
        int frames = scrollable ? offset + visibleRows : count;
        // Centers the rows in a 130-pixel band below y 100, 28 pixels per row. Three rows start at
        // 100 + (130 - 84) / 2 = 123.
        int i2 = 100 + (130 - (scrollable ? visibleRows : count) * 28) / 2;

        if (needsRedraw)
            drawScreen(title, yOffset, rowsPerPage);
        else if (result == -3) {
            int top = i2;
            int bot = i2 + (frames - offset) * 28;
            if (scrollable) { top = 53; bot = 256; }
            // The backdrop is drawn at y 22, so the source y is the screen y minus 22. On a cursor
            // move only the list band is repainted.
            graphics.drawRegion(backdrop, 0, top - 22, 240, bot - top, 0, 0, top, 0);
        }

        for(int i = offset; i < frames; i++) {

            int y = i2 + (i - offset) * 28;
            drawMenuRow(needsRedraw || result == -3, i, y);
        }

        if(scrollable) {
            if(result != -3 && !needsRedraw) {
                // Restores the backdrop under the scroll arrows at y 53 and 256 before they are
                // redrawn.
                graphics.drawRegion(backdrop, 68, 31, 14, 12, 0, 68, 53, 0);
                graphics.drawRegion(backdrop, 68, 234, 14, 12, 0, 68, 256, 0);
            }


            if(bgPanel == null) {
                bgPanel = new PageCursor(Layout.fullscreenLayer, 5, 0);
                buttonB = new PageCursor(Layout.fullscreenLayer, 6, 0);
            }

            bgPanel.move(74, 65);
            buttonB.move(74, 256);
        }

        return result;
    }

    private static void drawMenuRow(boolean showList, int i, int y) {
        int x = 5;

        if(showList) {
            int module = fullscreenLayer.getFrameModule(2, 0);
            int h = fullscreenLayer.getModuleHeight(module);
            int module2 = fullscreenLayer.getFrameModule(3, 0);
            int h2 = fullscreenLayer.getModuleHeight(module2);


            int w2 = fullscreenLayer.getModuleWidth(module2);

            int align = 3;
            if(i == cursor) {
                x += 10;
                fillColorRect(1613039, 0xf, y, 130, h);
                graphics.drawLine(15, y + h + 1, 239, y + h + 1);
                align = 2;
            }else {
                fillColorRect(6052956, 5, y, 130, h);
                graphics.drawLine(5, y + h2 + 1, 135 + w2, y + h2 + 1);
            }
            fullscreenLayer.paintFrame(graphics, align, 0, 130 + x, y);
        }

        if(gameOver) {
            if(i == 6 && delay == 7) {
                // The bonus icon moves 3 pixels right and back every three frames.
                x = 5 + (i == cursor ? 10 : 0);
                graphics.drawRegion(backdrop, x + 158 - 1, y - 22, 38, 17, 0, x + 158 - 1, y, 0);

                smallFont.setPalette(1);
                if(!bonusMode) {
                    if(frameCounter % 6 < 3)
                        iconSource.paintModule(graphics, 0x10, x + 158, y + 7, 0, 0, 0);
                    else
                        iconSource.paintModule(graphics, 0x10, x + 158 + 3, y + 7, 0, 0, 0);
                }
            }
            else {
                smallFont.setPalette(0);
            }
        }


        if(showList) smallFont.drawString(graphics, courtNames[i], x + 5, y + 6, 0x14);
    }

    private static void drawBar(int color, int y, int w, int h, int percent) {
        graphics.setColor(1613039);
        int x = (240 - w) / 2;
        graphics.drawLine(x, y - 2, x + w, y - 2);
        graphics.drawLine(x, y + h + 1, x + w, y + h + 1);

        // -1 means a full bar. The width is multiplied before dividing, so 50 percent of 200 gives
        // 100.
        if(percent == -1) percent = 100;
        fillColorRect(color, x, y, percent * w / 100, h);

        if(delay != 2 && needsRedraw)
            smallFont.drawString(graphics, getText(0, 0x09), 0x78, 296, 0x21);
    }

    public static void drawTopLabels(int rightText, int leftText, boolean align) {
        if (align && fullscreenLayer != null)
            fullscreenLayer.paintFrame(graphics, 1, 0, 0, 300);
        else if (GameProfile.currentStage != -1 && delay == 11)
            fillColorRect(0, 0, 285, 240, 0x0f);
        smallFont.setPalette(0);
        int right = rightText;
        int left = leftText;
        int rightId = right;
        if (left != -1)
            smallFont.drawString(graphics, getText(0, left), 0x02, 296, 0x24);
        if (rightId != -1)
            smallFont.drawString(graphics, getText(0, rightId), 0xee, 296, 0x28);
    }

    private static void resetSlots() {
        currentSlots[0] = 0;
        currentSlots[1] = menuIds[3];
        currentSlots[2] = menuIds[1];
        currentSlots[3] = menuIds[2];
        currentSlots[4] = 0;
    }

    private static void initChoices() {
        anchorX = randomRange(0, 9);
        // Redraws until choiceB differs from anchorX.
        do choiceB = randomRange(0, 9);
        while (choiceB == anchorX);
        resetSlots();
        returnToTitle();
    }

    private static void handleSelection() {
        if (inSubmenu) {

            if (needsRedraw) {
                graphics.drawImage(backdrop, 0, 22, 0);
                drawMessage(getText(1, 13), 6, 5, getText(0, 23));
                needsRedraw = false;
            }

            // Back leaves the prompt for the main menu, and select quits the app.
            if ((keyState & 0x8000) != 0) { inSubmenu = false; needsRedraw = true; showMainMenu(false); }
            else if ((keyState & 0x14020) != 0) GloftTO2007.quitApp();

        } else {
            int result = updateMenu(true, -1, 3);
            needsRedraw = false;

            if (result >= 0) {
                // Row 0 maps to action 4.
                cursorX2 = result + 4;
                if (gameOver) {

                    // In gameOver mode row 6 is the extra bonus entry. Later rows shift back by
                    // one so they reach the same actions as without it, so row 7 gives 10.
                    if(result == 6) cursorX2 = 100;

                    if (result > 6) cursorX2--;
                }

                pushCursor();
                // Action 0x0d opens a quit prompt over the current menu, so the menu is kept.
                if (cursorX2 != 0xd) clearMenu();

                switch (cursorX2) {

                    case 0x04:
                    case 0x08:  stopSoundAt(5);
                        initChoices();
                        break;

                    case 0x05:
                        initRewardScreen();
                        break;

                    case 0x06:
                        startLevelEditor();
                        break;
                    case 0x07:
                        startSlotEditor();
                        break;

                    case 0x09:
                        delay = 29;
                        break;


                    case 0x0a:
                        initResultScreen();
                        break;
                    case 0x0b:
                        openMainMenu();
                        break;
                    case 0x0c:
                        enterHelpScreen();
                        break;
                    case 0x0d:
                        needsRedraw = true; inSubmenu = true;
                        break;

                    case 100:
                        bonusMode = true;
                        transferRecord(true, 12);
                        delay = 38;
                        break;

                }
            }
        }
    }

    private static void scrollText() {

        if ((keyState & 0x8000) != 0) {
            showMainMenu(false);
            Layout.menuIndex = 0;
            Layout.commandNames = null;
            clipScreen();
            return;
        }


        // difficulty is the scroll speed in pixels per frame here and is held between 1 and 8.
        if ((keyState & 0x900) != 0) { Layout.difficulty++; if (Layout.difficulty > 8) Layout.difficulty = 8; }
        else if ((keyState & 0x404) != 0) { Layout.difficulty--; if (Layout.difficulty < 1) Layout.difficulty = 1; }

        switch (Layout.menuIndex) {

            case 0:
                if(Layout.commandNames == null) {

                    String s = Layout.menuItems[1][0xbf].toUpperCase();

                    int count = 0;
                    int length = s.length();
                    for (int i = 0; i < length; i++) if (s.charAt(i) == '\n') count++;


                    // split the text into lines; the last line has no trailing newline
                    commandNames = new String[count + 1];
                    for (int i = 0; i < commandNames.length; i++) {
                        int newLine;
                        try {
                            newLine = s.indexOf("\n");
                            // On the last pass indexOf returns -1, so substring throws and the
                            // catch stores the remaining text, which has no newline, as the final
                            // line.
                            commandNames[i] = s.substring(0, newLine);
                            s = s.substring(newLine + 1);
                        } catch(Exception e1) {
                            commandNames[count] = s;
                        }

                        if (i == 2 && Layout.appVersion != null)
                            commandNames[i] = commandNames[i] + ("  " + Layout.appVersion).toUpperCase();
                    }
                }

                Layout.counter = -231;
                Layout.menuIndex = 1;
                Layout.firstVisibleLine = 0;

                if (Layout.lineHeight < Layout.bodyFont2.getLineHeight() + 5)
                    Layout.lineHeight = Layout.bodyFont2.getLineHeight() + 5;
                break;

            default:
                int i;
                if(Layout.needsRedraw) {
                    clipScreen();
                    drawGradientBackground();
                    drawMessage(Layout.menuItems[1][12] , 2, -1, null);

                    graphics.setClip(0, 39, 240, 231);
                    Layout.needsRedraw = false;
                }else {
                    graphics.setClip(0, 39, 240, 231);
                    drawGradientBackground();
                }


                // Twenty lines are drawn from firstVisibleLine, so the text must have at least 20
                // lines.
                for (i = Layout.firstVisibleLine; i < Layout.firstVisibleLine + 20; i++)
                    bannerPanel.drawString(graphics, commandNames[i], 0x78, 39 + lineHeight * i - Layout.counter, 17);


                Layout.counter += Layout.difficulty;
                if (231 + Layout.counter > Layout.lineHeight * 20) {
                    // Counts the lines that have scrolled above the top. With lineHeight 15 and
                    // counter 200 this gives (231 + 200) / 15 - 20 = 8.
                    firstVisibleLine = (231 + Layout.counter) / lineHeight - 20;
                    if(Layout.firstVisibleLine >= Layout.commandNames.length - 20)
                        Layout.firstVisibleLine = Layout.commandNames.length - 20;

                    // A pass ends once the last line has moved above the clip top. Setting
                    // menuIndex to 0 restarts the scroll and reuses the lines already split.
                    if(Layout.counter >= Layout.lineHeight * commandNames.length) {
                        Layout.menuIndex = 0;
                        Layout.firstVisibleLine = 0;
                        return;
                    }
                }
                break;

        }

        // Any nonzero menuIndex stays on the default branch, so this count only keeps growing
        // after the first frame.
        Layout.menuIndex++;
    }

    private static void drawGradientBackground() {
        for(int y = 0; y  < 300; y++) {
            // setColor with a single int takes an RGB value. This shades only the blue channel,
            // from 100 at the top to 249 at y 299.
            graphics.setColor(100 + y * 150 / 300);
            graphics.fillRect(0, y, 240, 1);
        }
    }

    private static void drawSelectionFrame(PageCursor panel, int x, int y) {
        fillColorRect(16777215, x, y, 35, 50);
        fillColorRect(7631988, x + 1, y + 1, 33, 48);
        // Clips to the inside of the frame so the sprite can't overwrite the border. clipScreen
        // then restores the full screen.
        graphics.setClip(x + 1, y + 1, 33, 48);

        panel.move(x + 16, y + 44);
        clipScreen();
    }

    private static void drawOptionCard(PageCursor panel, int index, String s, int color, int x, int y, boolean useGradient, boolean mirrored, boolean force) {
        int startY = y;
        int startX = x;
        int x2;
        int y2;
        if(!useGradient) {
            if(force) {
                drawPanel(10003877, color, slotNames[index], x, y, 100, 102, 12, smallFont, 1, 6, false);
                y += 14;
                x += 2;

                drawLabel(s, x, y + 1, 50, 10, 6052956, smallFont, 1, 6);
                y += 14;
                x += 37;

                drawLabel(menuLabels[labelIndexes[index]], x + 1, y + 3, 58, 11, 6052956, bodyFont2, 0, 6);
                cursorSprite2.paintFrame(graphics, 11 + labelIndexes[index], 0, x + 38, y + 5);
                y += 12;

                drawLabel(levelTableC[index] + getText(0, 28), x + 1, y + 3, 58, 11, 6052956, bodyFont2, 0, 6);
                y += 12;

                drawLabel(levelTableD[index] + getText(0, 29), x + 1, y + 3, 58, 11, 6052956, bodyFont2, 0, 6);
                y += 24;
                x -= 36;

                drawLabel(helpLabels[index], x, y + 2, 95, 11, 6052956, bannerPanel, 0, 6);
                y += 14;

                fillColorRect(6052956, x, y, 95, fullscreenLayer.getModuleHeight(fullscreenLayer.getFrameModule(7, 0)) + 2);

            }
            x2 = startX + 2;
            y2 = startY + 29 - 1;
        }else {
            x2 = mirrored ? 203 : 2;
            y2 = y + 2;

            if(force) {
                drawPanel(10003877, color, slotNames[index], x - 1, y + 2, 78, 76, 14, smallFont, 1, 6, false);
                int textY = y + 21;
                x++;

                drawLabel(s, x - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                cursorSprite2.paintFrame(graphics, 11 + labelIndexes[index], 0, x + 39 + 12, textY + 2);
                textY += 15;

                drawLabel(levelTableC[index] + getText(0, 28), x - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                textY += 15;

                drawLabel(levelTableD[index] + getText(0, 29), x - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                y = textY + 16;
            }
        }

        if(force) {
            for (int m = 0; m < frameIndexes[index]; m++)
                fullscreenLayer.paintFrame(graphics, 7, 0, x + 5 + m * (fullscreenLayer.getModuleHeight(fullscreenLayer.getFrameModule(7, 0)) + 1), y + 6);
        }

        drawSelectionFrame(panel, x2, y2);

        updateAnimation(panel);
    }

    private static void playAnimation(int type, int state) {
        // Loads the palette for entry type into palette slot state of both sprite sets.
        // setAnimationState later selects that slot for each card.
        animSpritesA.loadPalette(buttonText.getPaletteData(type), state, null);
        animSpritesB.loadPalette(buttonText.getPaletteData(type), state, null);
    }

    private static void setAnimationState(int state) {
        animSpritesA.setPalette(state);
        animSpritesB.setPalette(state);
    }

    private static void updateAnimation(PageCursor panel) {
        // With no animation yet, or once the current one is back at its start, this shows
        // animation 0 and waits 12 to 36 frames before the next idle move.
        if(panel.source == null || panel.hitStart) {
            panel.open(animSpritesA, 0, 0);
            panel.spare = randomRange(12, 36);
            return;
        }else if (panel.limit >= 0 && --panel.spare <= 0) {
            int type;
            int animation;

            // Group 0 plays a short idle move from animSpritesA. Other groups pick one of two
            // animations from animSpritesB.
            if((type = panel.groupIndex) == 0) {
                animation = randomRange(0, 1) == 0 ? 1 : 2;
                panel.open(animSpritesA, animation, 0);
                panel.spare = randomRange(12, 24);
                return;
            }

            if(panel.groupIndex == 1) {
                animation = randomRange(0, 1) == 0 ? 5 : 11;
            }else {
                animation = randomRange(0, 1) == 0 ? 4 : 10;
            }

            panel.open(animSpritesB, animation, -1);
            panel.spare = 0;
            return;
        }
    }

    private static void drawIconRow(int yOffset, int selected, int pinned, int rowColor) {
        fillColorRect(6052956, 25, yOffset, 190, 47);

        bodyFont2.setPalette(1);
        int start = yOffset;

        // shaded edges on both sides of the row
        int r, g, b;
        // The edge shading lightens outward, from 92 per channel at the row edge to 167 at 25
        // pixels out.
        for (int k = 25; k >= 0; k--) {
            r = 92 + k * 3;
            if (r > 255) r = 255;
            g = 92 + k * 3;
            if (g > 255) g = 255;
            b = 92 + k * 3;
            if (b > 255) b = 255;

            graphics.setColor(r, g, b);
            graphics.drawLine(215 + k, start, 215 + k, start + 46);
            graphics.drawLine(25 - k, start, 25 - k, start + 46);
        }

        cursorSprite2.paintFrame(graphics, 0x20, 0, 6, start + 25);
        cursorSprite2.paintFrame(graphics, 0x21, 0, 234, start + 25);

        start += 25;
        start += 1;


        for (int i1 = 0; i1 < 5; i1++) {
            // Adding 10 keeps the index non-negative when selected is below 2. With selected 0 the
            // cards are 8, 9, 0, 1, 2, and the selected one sits in the middle slot at x 117.
            int cardIndex = (i1 + selected - 2 + 10) % 10;

            int x = 37 + i1 * 40;
            cursorSprite2.paintFrame(graphics, (0 + cardIndex), 0, x, start);

            if (delay == 13 && pinned != -1 && cardIndex == pinned)
                fullscreenLayer.paintFrame(graphics, 4, 0, x, start);
        }

        graphics.setColor(rowColor);
        graphics.drawRect(99, yOffset - 1, 41, 50);
        graphics.drawRect(100, yOffset, 39, 48);
        graphics.drawRect(101, yOffset + 1, 37, 46);

        bodyFont2.setPalette(0);
    }

    private static void drawFooter(String footerText) {
        graphics.setColor(1613039);
        graphics.drawLine(0, 38, 239, 38);
        graphics.fillRect(0, 40, 240, 12);

        int palette = smallFont.getPalette();

        // blink the footer text
        smallFont.setPalette(frameCounter % 10 / 5);
        smallFont.drawString(graphics, footerText, 120, 43, 0x11);
        smallFont.setPalette(palette);
    }

    private static void handleConfirm() {

        int result;
        if ((result = updateMenu(false, -1, -1)) == -2) {
            clearMenu();
            initRewardScreen();

            setAnimationState(0);
            return;
        }

        if (result >= 0 && cursor >= 0) {

            if (isDoubleMode() && cursorX2 != 0x06) {

                if (cameraY == -1) cameraY = result;

                int slot;
                // Picks are stored in ballPositions. When only the last slot is empty, the current
                // pick goes to clickedIndex instead and all picks are handed over.
                if ((slot = indexOfEmpty(ballPositions)) == ballPositions.length - 1) {
                    anchorX = ballPositions[0];
                    choiceD = ballPositions[1];
                    choiceB = ballPositions[2];
                    clickedIndex = result;

                    clearMenu();
                    returnToTitle();
                    return;
                }

                ballPositions[slot] = result;
                result = -3;
                // cursor is saved around setMenu so the rebuilt menu stays on the same row.
                int savedCursor = cursor;
                setMenu(2, getTexts(1, 0x34, 0x3d), getText(1, 0x1d), ballPositions);
                cursor = savedCursor;
                advanceCursor();
            } else if (cameraY != -1 || ((!isDoubleMode() || cursorX2 != 0x06) && cursorX2 != 0x05))
                if (cursorX2 == 0x06) {

                    // In single mode with cursorX2 6 only one entry is picked. It is moved to
                    // cameraY, and cursor -1 marks that there is no second pick.
                    if(!isDoubleMode()) {
                        cameraY = cursor;
                        cursor = -1;
                    }

                    placeSlot(slotCountAt(lastRoundSize()), cameraY, cursor);
                    clearMenu();
                    enterBattle(true);
                    return;
                } else {
                    anchorX = cameraY;
                    choiceB = cursor;

                    clearMenu();
                    returnToTitle();
                    return;
                }
            else {
                // This is the first of two picks. Blocking it keeps the second pick from landing
                // on the same entry.
                cameraY = result;
                result = -3;
                blockedSlots = new int[] {cameraY};
                advanceCursor();
            }
        }

        if (result == -3) {
            int index;
            // Each pick gets its own palette slot, numbered by the first empty entry in
            // ballPositions.
            if (isDoubleMode() && cursorX2 == 0x05) {
                if((index = indexOfEmpty(ballPositions)) != -1)
                playAnimation(cursor, index);
            }else {
                if (cameraY == -1)
                    playAnimation(cursor, 0);
                else playAnimation(cursor, 1);
            }
        }

        int i = 30;

        if (needsRedraw || result == -3) drawScreen(title, 2, 3);

        if (isDoubleMode() && cursorX2 == 0x05) {

            for (int i1 = 0; i1 < 4; i1++) {

                int containerIndex = cursor;
                boolean flag = i1 > 1;

                String s = i1 > 0 ? getText(0, 11) : getText(0, 12);

                PageCursor panel = Layout.bgPanel;
                switch (i1) {
                case 1:
                    panel = Layout.buttonB;
                    break;

                case 2:
                    panel = Layout.activePanel;
                    break;

                case 3:
                    panel = Layout.optionIconB;
                    break;
                }

                if(i1 == 0) {
                   if(ballPositions[0] != -1) containerIndex = ballPositions[0];
                }else {
                    // Cards after the first unfilled pick are not drawn.
                    if (ballPositions[i1 - 1] == -1)
                        break;
                    else {
                        if (ballPositions[i1] != -1)
                            containerIndex = ballPositions[i1];

                        if (i1 > 1)
                            if (needsRedraw || result == -3) {
                                fillColorRect(1613039, 0, 188, 240, 11);
                                fillColorRect(6052956, 0, 189, 240, 9);
                                smallFont.setPalette(1);
                                smallFont.drawString(graphics, getText(0, 13), 120, 190, 0x11);
                            }
                    }
                }

                setAnimationState(i1);

                if (i1 == 1)
                    i = 31;
                else if (i1 >= 2)
                    i = 32;

                boolean flag2 = i1 % 2 == 1;
                int j2 = 1613039;

                if (i1 == 2 || i1 == 3)
                    j2 = 12058624;

                drawOptionCard(panel, containerIndex,
                    s, j2, flag2 ? 122 : 40, 107 + (flag ? 93 : 0), true, flag2, needsRedraw || result == -3);
            }
        }else {
            if (needsRedraw || result == -3) {
                int i1 = cursor;
                int j1 = -1;
                if (cameraY != -1) {
                    i1 = cameraY;
                    j1 = cursor;
                }

                drawStatsPanel(60, 213, entryColors[i1], j1 != -1 ? entryColors[j1] : null);
            }

            for (int i1 = 0; i1 < 2; i1++) {
                int containerIndex = cursor;
                int y = 8;
                String s = getText(0, 12);

                PageCursor panel = Layout.bgPanel;

                if(i1 == 0) {
                    if(cameraY != -1) containerIndex = cameraY;
                    setAnimationState(0);
                }else {
                    if(cameraY == -1) break;
                    y = 132;

                    panel = Layout.buttonB;
                    s = getText(0, 11);

                    setAnimationState(1);

                    smallFont.setPalette(1);
                    if((needsRedraw || result == -3) && cursorX2 != 6) {
                        fillColorRect(6052956, 108, 141, 45, 24);
                        smallFont.drawString(graphics, getText(0, 13), 120, 150, 17);
                    }
                }

                if(i1 == 1) {
                    if(cursorX2 == 0x06) {
                        i = 31;
                    }else i = 32;
                }

                int j2 = 1613039;
                if(i1 == 1 && cursorX2 != 6) j2 = 12058624;

                if(!isDoubleMode() && cursorX2 == 6) y = 70;

                // The fifth argument is the card's x position, despite the name y. It is 8 and 132
                // for two cards, and 70 for a lone centered card.
                drawOptionCard(panel, containerIndex,
                    s, j2, y, 107, false, false, needsRedraw || result == -3);

            }
        }

        // The center frame takes the second color only when footer text 32 is shown.
        if (needsRedraw || result == -3)
            drawIconRow(55, cursor, cameraY, i != 32 ? 1613039 : 12058624);

        drawFooter(getText(1, i));

        needsRedraw = false;
    }
}
