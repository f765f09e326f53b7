import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All screen state lives in static fields, so these methods read and change shared state instead
 * of taking it as arguments.
 */
public final class Layout extends Canvas implements Runnable, PlayerListener {
    public static boolean running = false;
    static String[] menuLabels;
    static String[] slotNames;
    static String[] helpLabels;
    static String[] hintTexts;
    static int[][] bonusTable;
    static String[] creditLabels;
    static int[][] animationSteps;
    static int[] itemIndices;
    static int[] flags;
    public static int[][] choices;
    /**
     * nameBytes[k] selects the entry of choices[k] that is drawn as that group's colour.
     */
    public static byte[] nameBytes;
    private static int[] playerOrder;
    static int difficulty;
    static int counter;
    static int menuIndex;
    private static boolean highlightOn;
    private static byte[][] menuValues;
    private static PageCursor activePanel;
    private static boolean armed;
    private static boolean active;
    private static int listCursor;
    private static Object[] cachedObjects;
    static Graphics graphics;
    private static int hintTimer;
    public static final int[] colorPalette;
    public static PageSource smallFont;
    public static PageSource titleFont;
    public static PageSource bodyFont;
    public static PageSource bodyFont2;
    public static PageSource fullscreenLayer;
    public static PageSource cursorSprite2;
    static int keyState;
    static int heldKeys;
    static int keysHeld;
    static int delay;
    public static long startTime;
    public static int cursor;
    private static int frameCounter;
    private static int animationCounter;
    private static PageCursor bgPanel;
    private static PageCursor buttonB;
    private static int cameraY;
    public static int anchorX;
    public static int choiceValue;
    public static int ballState;
    private static int lastDelta;
    public static int selectedSlot;
    public static int[] slotOrder;
    public static int columnCount;
    public static int hitCount;
    public static boolean needsRedraw;
    private static int blinkCounter;
    private static int scrollCounter;
    static boolean bonusActive;
    static String playerName;
    static byte teamIndex;
    static byte formationIndex;
    private static int cacheFlag;
    private static int buttonState;
    static byte currentLevel;
    static byte currentChoice;
    static byte scrollRow;
    static int optionRow;
    private static byte dialogState;
    private static byte selectionState;
    private static byte staminaPercent;
    private static int progress;
    public static int[] aiLevels;
    private static int[] aiRatings;
    private static int[] aiRatingsCopy;
    private static int[] iconIndices;
    private static int[][] gridItems;
    private static int[][] itemRequirements;
    static final byte[] keyTable;

    // Asks whether to start over or continue the saved game of the given screen (2 or 5).
    private static void updateContinuePrompt(final int screen) {
        final boolean hasSave = hasRecord(screen);
        // Both key groups toggle between the two rows, so with only two rows the direction makes
        // no difference.
        if ((Layout.keyState & 0x404) != 0x0) {
            if (Layout.cursor == 0) {
                Layout.cursor = 1;
            } else {
                Layout.cursor = 0;
            }
        } else if ((Layout.keyState & 0x900) != 0x0) {
            if (Layout.cursor == 1) {
                Layout.cursor = 0;
            } else {
                Layout.cursor = 1;
            }
        } else {
            if ((Layout.keyState & 0x8000) != 0x0) {
                showMainMenu(true);
                resetAllState();
                closeScreen();
                return;
            }
            if ((Layout.keyState & 0x14020) != 0x0) {
                if (Layout.cursor == 0) {
                    // Starting over deletes this screen's record together with the records tied to
                    // it: 3 and 4 for screen 2, and 6 for any other screen.
                    clearRecord(screen);
                    if (screen == 2) {
                        clearRecord(3);
                        clearRecord(4);
                    } else {
                        clearRecord(6);
                    }
                }
                if (screen == 2) {
                    Layout.bonusActive = true;
                    Layout.anchorX = 10;
                    if (Layout.cursor == 0) {
                        startCursorEditor();
                        return;
                    }
                    // Continuing with record 3 present resumes the stored match. Without it, play
                    // goes straight to enterBattle.
                    if (hasSave) {
                        if (hasRecord(3)) {
                            transferRecord(false, 3);
                            resumeMatch(false);
                            return;
                        }
                        enterBattle();
                        return;
                    }
                } else if (screen == 5) {
                    if (Layout.cursor == 0) {
                        startNewSeason();
                        return;
                    }
                    if (hasSave) {
                        resumeSeason(false);
                    }
                }
                return;
            }
        }
        // With no save, the continue row passes -1 instead of 3 as the last argument.
        drawScreen(getText(1, 180), 2, !hasSave && Layout.cursor != 0 ? -1 : 3);
        for (int row = 0; row < 2; row++) {
            fillBox(10003877, 52, 68 + row * 26, 136, 20);
            drawLabel(getText(1, row == 0 ? 179 : 180), 53, 69 + row * 26, 134, 18, Layout.cursor == row ? 1613039 : 6052956, Layout.smallFont, 0, 3);
        }
        fillBox(6052956, 2, 150, 236, 116);
        final String description = screen == 2 ? getText(1, 181) : getText(1, 182);
        final String noSaveText = getText(1, 36);
        // The start-over row shows the mode description between score-frame states 2 and 1. The
        // saved-game summary appears only on the continue row.
        if (Layout.cursor == 0) {
            updateScoreFrame(2);
            Layout.bodyFont2.drawWrapped(Layout.graphics, description, 12, 154, 20, 216);
            updateScoreFrame(1);
            return;
        }
        if (hasSave) {
            if (screen == 2) {
                drawSprite(Layout.bgPanel, 7, 154);
                Layout.smallFont.setStyle(1);
                Layout.smallFont.drawString(Layout.graphics, Layout.playerName, 48, 157, 20);
                Layout.smallFont.setStyle(0);
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawLine(47, 165, 105, 165);
                final String ratingLabel = getText(1, 37);
                Layout.smallFont.drawString(Layout.graphics, new StringBuffer().append(ratingLabel).append(" ").append(ratingForProgress(Layout.progress)).toString(), 48, 169, 20);
                Layout.graphics.drawLine(47, 177, 105, 177);
                final int level = Layout.currentLevel + 1;
                final String levelText = new StringBuffer().append(getText(1, 38)).append(" ").append(level).toString();
                Layout.smallFont.drawString(Layout.graphics, levelText, 48, 181, 20);
                return;
            }
            if (screen == 5) {
                // slotOrder maps selectedSlot to the slot whose value picks both the sprite frame
                // and the name.
                final int slot = Layout.slotOrder[Layout.selectedSlot];
                Layout.cursorSprite2.drawFrame(Layout.graphics, slot, 0, 40, 193);
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawLine(67, 185, 125, 185);
                Layout.smallFont.setStyle(1);
                Layout.smallFont.drawString(Layout.graphics, Layout.slotNames[slot], 68, 177, 20);
                Layout.smallFont.setStyle(0);
                // Example: hitCount 10 and columnCount 8 give 2 remaining, which shows text 127.
                final int remaining = Layout.hitCount - Layout.columnCount;
                final String status;
                if (remaining == 0) {
                    status = getText(1, 200);
                } else if (remaining <= 3) {
                    // Remaining counts of 1, 2 and 3 pick text ids 128, 127 and 126. Zero has its
                    // own text above, and anything over three falls to the rank form below.
                    status = getText(1, 128 - (remaining - 1));
                } else {
                    // Beyond three remaining, the rank is columnCount + 1, so 4 completed columns
                    // shows rank 5 as plain digits.
                    status = new StringBuffer().append(formatRank(Layout.columnCount + 1)).append(getText(1, 197)).toString();
                }
                Layout.smallFont.drawString(Layout.graphics, status, 68, 189, 20);
                return;
            }
        } else {
            Layout.bodyFont2.drawWrapped(Layout.graphics, noSaveText, 12, 154, 20, 216);
        }
    }

    private static void drawLabelValue(final String label, final String value, final int x, final int y) {
        Layout.smallFont.setStyle(0);
        Layout.smallFont.drawString(Layout.graphics, label, x, y, 6);
        Layout.smallFont.setStyle(1);
        // The value starts 4 px to the right of the label.
        final int x2 = x + Layout.smallFont.stringWidth(label) + 4;
        Layout.smallFont.drawString(Layout.graphics, value, x2, y, 6);
    }

    private static void drawStatsPanel(final int x, final int y) {
        final int y2 = drawTitledBox(getText(0, 33), x, y, 170, 96);
        // Seven rows share the body height below the 9 px title bar: (96 - 9) / 7 = 12 px per row,
        // with the 3 px remainder left at the bottom.
        final int n2 = (96 - (y2 - y)) / 7;
        for (int i = 0; i < 7; ++i) {
            if (i > 0) {
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawLine(x + 1, y2 + i * n2, x + 1 + 170 - 2, y2 + i * n2);
            }
            final int n4 = x + 1 + 3;
            final int w = y2 + i * n2 + (n2 >> 1);
            if (i == 0) {
                Layout.bodyFont.drawString(Layout.graphics, Layout.playerName, n4, w, 6);
            } else {
                String s = null;
                // Rows 1..6 take their labels from text ids 185..190.
                final int n5 = i - 1 + 185;
                switch (i) {
                    case 1: {
                        s = String.valueOf(ratingForProgress(Layout.progress));
                        break;
                    }
                    case 2: {
                        s = String.valueOf(Layout.keyTable[0]);
                        break;
                    }
                    case 3: {
                        s = String.valueOf(Layout.keyTable[1]);
                        break;
                    }
                    case 4: {
                        // Row 4 shows keyTable[2] and keyTable[3] as a range.
                        s = new StringBuffer().append(Layout.keyTable[2]).append(" - ").append(Layout.keyTable[3]).toString();
                        break;
                    }
                    case 5: {
                        s = String.valueOf(Layout.keyTable[4]);
                        break;
                    }
                    case 6: {
                        s = String.valueOf(Layout.keyTable[5]);
                        break;
                    }
                    default:
                        break;
                }
                drawLabelValue(getText(1, n5), s, n4, w);
            }
        }
    }

    // Draws a box with a title bar and returns the y where its content area starts.
    private static int drawTitledBox(final String s, final int n, final int n2, final int n3, final int n4) {
        drawLabel(s, n, n2, n3, n4, 1613039, Layout.smallFont, 0, 3);
        // The title bar is 9 px. The body is inset 1 px at each side and ends 1 px above the box
        // bottom.
        fillBox(6052956, n + 1, n2 + 9, n3 - 2, n4 - 9 - 1);
        return n2 + 9;
    }

    private static void drawHintScreen() {
        if ((Layout.keyState & 0x8000) != 0x0) {
            enterBattle();
            return;
        }
        if ((Layout.keyState & 0x14020) != 0x0) {
            transferRecord(true, 2);
            showMainMenu(true);
            return;
        }
        drawScreen(getText(0, 32), 2, 1);
        final String e = getText(1, 178);
        fillBox(16773120, 45, 54, 150, 15);
        fillBox(6052956, 46, 55, 148, 13);
        Layout.smallFont.setStyle(0);
        Layout.smallFont.drawString(Layout.graphics, e, 120, 61, 3);
        drawStatsPanel(35, 80);
    }

    private static void startSlotEditor() {
        Layout.bgPanel = createEmptySprite();
        if (hasRecord(2)) {
            // With a saved record the prompt opens on the continue row, and the record's colours
            // are loaded into the sprite.
            Layout.cursor = 1;
            transferRecord(false, 2);
            loadPalette(Layout.colorPalette, Layout.nameBytes);
            Layout.bgPanel.source.applyPalette(Layout.colorPalette, 0, null);
        } else {
            Layout.cursor = 0;
        }
        // The delay is 19 for this screen and 14 for the level editor.
        Layout.delay = 19;
        Layout.needsRedraw = true;
    }

    private static void startLevelEditor() {
        Layout.bgPanel = createEmptySprite();
        if (hasRecord(5)) {
            Layout.cursor = 1;
            transferRecord(false, 5);
            loadPalette(Layout.colorPalette, Layout.nameBytes);
            Layout.bgPanel.source.applyPalette(Layout.colorPalette, 0, null);
        } else {
            Layout.cursor = 0;
        }
        Layout.delay = 14;
        Layout.needsRedraw = true;
    }

    private static void resetAllState() {
        Layout.teamIndex = 0;
        Layout.currentLevel = 0;
        Layout.currentChoice = 0;
        Layout.scrollRow = 0;
        Layout.progress = 0;
        // Five AI slots, matching the five entries updateEditor copies into aiLevels.
        for (int i = 0; i < 5; ++i) {
            Layout.aiRatings[i] = 0;
            Layout.aiRatingsCopy[i] = 0;
            Layout.aiLevels[i] = 0;
        }
        // Stamina starts full, which drawStatusBars scales to 46 px.
        Layout.staminaPercent = 100;
        for (int j = 0; j < 5; ++j) {
            Layout.keyTable[j] = 0;
            GameFlow.roundScores[j] = 0;
            GameFlow.roundResults[j] = 0;
        }
        Layout.playerName = "";
        // Six entries, one for each colour row of the editor panel.
        Layout.nameBytes = new byte[6];
        // menuValues must be rebuilt before updateEditor runs, since that method reads its length
        // and rows.
        Layout.menuValues = (byte[][]) null;
    }

    private static void drawPanel(final PageCursor pageCursor, final boolean b, final boolean b2) {
        if (b2) {
            fillBox(Layout.cursor > 0 && Layout.cursor < 7 ? 16773120 : 1613039, 58, 80, 136, 100);
            fillBox(10003877, 59, 81, 134, 98);
        }
        for (int i = 0; i < 6; ++i) {
            // Cursor values 1..6 stand for rows 0..5. Cursors 0 and 7 highlight no row here.
            final boolean b3 = Layout.cursor - 1 == i;
            // Without a full redraw only the highlighted row is repainted.
            if (b2 || b3) {
                drawRow(i, b3);
            }
        }
        if (b && Layout.cursor - 1 >= 0) {
            // playerOrder maps a display row to the choices group it edits.
            final int n2 = Layout.playerOrder[Layout.cursor - 1];
            final int length = Layout.choices[n2].length;
            if ((Layout.keyState & 0x1010) != 0x0) {
                // nameBytes[n2] wraps within 0..choices[n2].length-1. Here 0x1010 steps it up,
                // while updateEditor steps its menuValues entry down on the same bits.
                if (Layout.nameBytes[n2] < length - 1) {
                    ++Layout.nameBytes[n2];
                } else {
                    Layout.nameBytes[n2] = 0;
                }
            } else if ((Layout.keyState & 0x2040) != 0x0) {
                if (Layout.nameBytes[n2] > 0) {
                    --Layout.nameBytes[n2];
                } else {
                    Layout.nameBytes[n2] = (byte) (length - 1);
                }
            }
            // The palette is rebuilt from every nameBytes entry after each change, so the sprite
            // shows the new choice at once.
            loadPalette(Layout.colorPalette, Layout.nameBytes);
            pageCursor.source.applyPalette(Layout.colorPalette, 0, null);
        }
    }

    private static void drawRow(final int n, final boolean b) {
        final int n2 = b ? 1613039 : 6052956;
        drawLabel(getText(1, 119 + n), 60, 80 + 16 * n + 3, 132, 14, n2, Layout.bodyFont2, 0, 6);
        final int n9 = Layout.playerOrder[n];
        final int n11 = 80 + 16 * n + 3 + 7;
        final int n12 = n11 - 2;
        fillBox(Layout.choices[n9][Layout.nameBytes[n9]], 170, n12, 7, 5);
        drawButtonPair(Layout.bgPanel, Layout.buttonB, 158, n11, 31, b);
    }

    private static void updateEditor() {
        int selectedIndex = 0;
        boolean b = false;
        // Maps the cursor to a menuValues row. Cursor 0 uses row 0, cursor 7 uses row 1, and
        // cursors 1..6 use rows 2..7, so menuValues needs at least 8 rows for every position.
        int i = Layout.cursor + 1;
        if (Layout.cursor == 7) {
            i = 1;
        } else if (Layout.cursor == 0) {
            i = 0;
        }
        if (!Layout.active) {
            if ((Layout.keyState & 0x404) != 0x0) {
                if (Layout.cursor <= 0) {
                    Layout.cursor = 7;
                } else {
                    --Layout.cursor;
                }
                b = (Layout.cursor >= 0 && Layout.cursor < 7);
                selectedIndex = ((Layout.cursor == 6) ? 1 : 0);
                Layout.needsRedraw = true;
            } else if ((Layout.keyState & 0x900) != 0x0) {
                // Down wraps to 0 after the last menuValues row, while up from 0 jumps to 7. The
                // two directions agree only when menuValues has 8 rows.
                if (Layout.cursor >= Layout.menuValues.length - 1) {
                    Layout.cursor = 0;
                    selectedIndex = 1;
                } else {
                    Layout.cursor++;
                }
                b = (Layout.cursor > 0 && Layout.cursor <= 7);
                Layout.needsRedraw = (Layout.cursor == 7);
            } else if ((Layout.keyState & 0x1010) != 0x0) {
                // menuValues[i][0] is the chosen index and menuValues[i][1] the number of options.
                // Both directions wrap within 0..[1]-1.
                if (Layout.menuValues[i][0] > 0) {
                    --Layout.menuValues[i][0];
                } else {
                    Layout.menuValues[i][0] = (byte) (Layout.menuValues[i][1] - 1);
                }
            } else if ((Layout.keyState & 0x2040) != 0x0) {
                if (Layout.menuValues[i][0] < Layout.menuValues[i][1] - 1) {
                    ++Layout.menuValues[i][0];
                } else {
                    Layout.menuValues[i][0] = 0;
                }
            }
        }

        // While the confirmation box is up, the 0x8000 key only closes it. Otherwise it drops the
        // panel and returns to the cursor editor.
        if ((Layout.keyState & 0x8000) != 0x0) {
            if (Layout.armed && Layout.active) {
                Layout.active = false;
                Layout.needsRedraw = true;
                return;
            }
            Layout.activePanel = null;
            startCursorEditor();
            return;
        }
        // Confirming takes two steps. The first press once armed opens the confirmation box
        // (active), and the second commits the choices and starts the battle.
        if ((Layout.keyState & 0x14020) != 0x0) {
            if (Layout.armed && Layout.active) {
                // The formation row's step list fills the five aiLevels. The same index also picks
                // the formation name kept in helpLabels[10].
                System.arraycopy(Layout.animationSteps[Layout.menuValues[1][0]], 0, Layout.aiLevels, 0, 5);
                Layout.formationIndex = Layout.menuValues[1][0];
                Layout.helpLabels[10] = getText(1, 115 + Layout.menuValues[1][0]);
                // itemIndices maps the row-0 choice to the stored teamIndex.
                Layout.teamIndex = (byte) Layout.itemIndices[Layout.menuValues[0][0]];
                enterBattle();
                // These two are assigned after enterBattle, so these values are the ones left in
                // place whatever enterBattle sets.
                Layout.selectionState = 2;
                Layout.dialogState = -1;
                return;
            }
            if (Layout.armed) {
                Layout.active = true;
                Layout.needsRedraw = true;
            }
        }

        // armed latches once the cursor has reached row 7, and nothing in this method clears it.
        // Until then the confirm keys do nothing here.
        Layout.armed = (Layout.armed || Layout.cursor == 7);
        if (Layout.needsRedraw) {
            drawScreen(getText(1, 177), Layout.active ? 6 : 2, Layout.active ? 5 : (Layout.armed ? 3 : -1));
        }

        final PageCursor panel = Layout.activePanel;
        drawSprite(panel, 21, 37);
        drawFramedLabel(10003877, 1613039, Layout.playerName, 77, 41, 90, 30, 10, Layout.smallFont, 0, 3, Layout.cursor == 0);
        drawLabel(Layout.menuLabels[Layout.itemIndices[Layout.menuValues[0][0]]], 98, 57, 50, 12, 6052956, Layout.bodyFont2, 0, 6);
        Layout.cursorSprite2.drawFrame(Layout.graphics, 11 + Layout.itemIndices[Layout.menuValues[0][0]], 0, 133, 59);
        drawButtonPair(Layout.bgPanel, Layout.buttonB, 79, 63, 85, Layout.cursor == 0);
        if (Layout.needsRedraw || Layout.cursor == 7 || selectedIndex != 0) {
            // The frame height grows 9 px per credit label on a 38 px base.
            final int n13 = 9 * Layout.creditLabels.length + 38;
            drawFramedLabel(6052956, 1613039, getText(1, 115 + Layout.menuValues[1][0]), 56, 192, 139, n13, 16, Layout.bodyFont2, 0, 3, Layout.cursor == 7);
            drawStepIcons(65, 208, Layout.animationSteps[Layout.menuValues[1][0]], null);
            drawButtonPair(Layout.bgPanel, Layout.buttonB, 57, 200, 135, Layout.cursor == 7);
        }
        if (b || Layout.needsRedraw || (Layout.cursor > 0 && Layout.cursor < 7)) {
            drawPanel(panel, (Layout.keyState & 0x3050) != 0x0 && Layout.cursor > 0 && Layout.cursor < 7, b | Layout.needsRedraw);
        }
        if (Layout.active) {
            updateScoreFrame(2);
            final String j = getText(1, 183);
            Layout.bodyFont2.wrapText(j, 220);
            final int n20 = PageSource.lineCount * Layout.bodyFont2.getLineHeight() + 6;
            // Subtraction binds tighter than the shift, so this is (300 - height) / 2. With 3
            // lines of height 12 the box is 42 high and starts at y 129.
            final int n21 = 300 - n20 >> 1;
            fillBox(1613039, 6, n21, 228, n20);
            fillBox(6052956, 7, n21 + 1, 226, n20 - 2);
            Layout.bodyFont2.drawWrappedLines(Layout.graphics, j, 120, n21 + 4, 17);
            updateScoreFrame(1);
        }
        // Cleared at the end so later frames repaint only the parts whose conditions still hold.
        Layout.needsRedraw = false;
    }

    /**
     * Ranks 1..4 use text ids 193..196 followed by a space. Larger ranks are plain digits.
     */
    private static String formatRank(final int n) {
        if (n <= 4) {
            return new StringBuffer().append(getText(1, 193 + n - 1)).append(" ").toString();
        }
        return String.valueOf(n);
    }

    private static void drawGrid() {
        fillBox(1613039, 107, 50, 131, 120);
        fillBox(10003877, 108, 51, 129, 118);
        int j;
        // At most five rows are drawn from scrollRow, never past row 51, so the grid has 52
        // levels.
        if ((j = Layout.scrollRow + 5) > 52) {
            j = 52;
        }
        for (int i = Layout.scrollRow; i < j; ++i) {
            final int n3 = 53 + (i - Layout.scrollRow) * 23;
            for (int k = 0; k < 3; ++k) {
                final int color;
                if (i == Layout.currentLevel) {
                    color = 1613039;
                } else if (i * 3 + k <= Layout.currentLevel * 3 + Layout.currentChoice) {
                    color = 0;
                } else {
                    color = 6052956;
                }
                fillBox(color, 166 + k * 24 - 1, n3 - 1, 23, 23);
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawRect(166 + k * 24 - 1, n3 - 1, 23, 23);
                // -1 in gridItems marks an empty cell.
                if (i >= 0 && Layout.gridItems[i][k] >= 0) {
                    final int n4 = Layout.iconIndices[Layout.gridItems[i][k]];
                    Layout.fullscreenLayer.drawFrame(Layout.graphics, n4, 0, 166 + k * 24, n3);
                }
            }

            if (i >= 0) {
                Layout.bodyFont2.drawWrappedLines(Layout.graphics, new StringBuffer().append(getText(1, 110)).append("\n").append(i + 1).toString(), 137, n3 + 2, 17);
            }
        }

        // Each row is 23 px. The frame lines up only when currentLevel lies within the five rows
        // shown from scrollRow.
        final int n5 = 53 + (Layout.currentLevel - Layout.scrollRow) * 23 - 1;
        fillBox(1613039, 103, n5 - 1, 4, 26);
        fillBox(1613039, 238, n5 - 1, 4, 26);
        Layout.graphics.setColor(16776960);
        Layout.graphics.drawRect(104, n5, 136, 23);
    }

    private static void drawStatusBars() {
        drawFramedLabel(10003877, 1613039, Layout.playerName, 10, 117, 90, 52, 10, Layout.smallFont, 0, 3, false);
        drawLabel(Layout.menuLabels[Layout.teamIndex], 15, 130, 52, 11, 6052956, Layout.bodyFont2, 0, 6);
        Layout.cursorSprite2.drawFrame(Layout.graphics, 11 + Layout.teamIndex, 0, 52, 131);
        final String s = new StringBuffer().append(getText(1, 108)).append(": ").append(ratingForProgress(Layout.progress)).toString();
        drawLabel(s, 11, 143, 88, 11, 6052956, Layout.bodyFont2, 0, 6);
        drawLabel(getText(1, 109), 11, 156, 88, 11, 6052956, Layout.bodyFont2, 0, 6);
        // Stamina bar
        fillBox(6052956, 48, 158, 48, 7);
        // Multiplying before dividing keeps the integer width exact: 100 gives 46 px and 50 gives
        // 23.
        fillBox(15400704, 49, 159, 46 * Layout.staminaPercent / 100, 5);
    }

    private static void drawDialog() {
        int j = -1;
        int n = 1;
        switch (Layout.dialogState) {
            case 0: {
                // States 0..2 take text from table 1, and state 3 takes id 23 from table 0. Any
                // other state draws nothing.
                j = 172;
                break;
            }
            case 1: {
                j = 175;
                break;
            }
            case 2: {
                j = 174;
                break;
            }
            case 3: {
                j = 23;
                n = 0;
                break;
            }
            default:
                break;
        }
        if (j != -1) {
            updateScoreFrame(2);
            final String e = getText(n, j);
            Layout.bodyFont2.wrapText(e, 220);
            final int b = PageSource.lineCount * Layout.bodyFont2.getLineHeight() + 6;
            // Same centring as the editor confirmation box, plus 6 px. The difference is halved
            // before the 6 is added.
            final int n2 = (300 - b >> 1) + 6;
            fillBox(1613039, 6, n2, 228, b);
            fillBox(6052956, 7, n2 + 1, 226, b - 2);
            Layout.bodyFont2.drawWrappedLines(Layout.graphics, e, 120, n2 + 4, 17);
            updateScoreFrame(1);
        }
    }

    private static void updateGridChoices() {
        int length = 0;
        for (int i = 0; i < 3; ++i) {
            // Empty cells (-1) are skipped, so array lists only the columns holding an item. Its
            // length picks the one- or two-line layout.
            if (Layout.gridItems[Layout.currentLevel][i] != -1) {
                ++length;
            }
        }
        final int[] array = new int[length];
        int n = 0;
        for (int j = 0; j < 3; ++j) {
            if (Layout.gridItems[Layout.currentLevel][j] != -1) {
                array[n++] = j;
            }
        }
        fillBox(10003877, 0, 102, 240, 76);
        fillBox(1613039, 0, 103, 240, 74);
        if (length == 1) {
            if (Layout.dialogState == -1) {
                Layout.cursorSprite2.drawFrame(Layout.graphics, 33, 0, 16, 140);
            }
            Layout.titleFont.drawString(Layout.graphics, getText(1, 143 + Layout.gridItems[Layout.currentLevel][array[0]]), 22, 140, 6);
        } else if (length == 2) {
            if (Layout.dialogState == -1) {
                if (Layout.listCursor == 0) {
                    Layout.cursorSprite2.drawFrame(Layout.graphics, 33, 0, 16, 124);
                } else {
                    Layout.cursorSprite2.drawFrame(Layout.graphics, 33, 0, 16, 156);
                }
            }
            Layout.titleFont.drawString(Layout.graphics, getText(1, 143 + Layout.gridItems[Layout.currentLevel][array[0]]), 22, 116, 20);
            Layout.titleFont.drawString(Layout.graphics, getText(1, 143 + Layout.gridItems[Layout.currentLevel][array[1]]), 22, 148, 20);
        } else {
            // Zero or three items have no layout here and end the selection with -1.
            Layout.selectionState = -1;
        }
        if ((Layout.keyState & 0x900) != 0x0 && Layout.dialogState == -1) {
            // listCursor wraps within the listed items.
            if (Layout.listCursor < length - 1) {
                ++Layout.listCursor;
            } else {
                Layout.listCursor = 0;
            }
            return;
        }
        if ((Layout.keyState & 0x404) != 0x0 && Layout.dialogState == -1) {
            if (Layout.listCursor > 0) {
                --Layout.listCursor;
            } else {
                Layout.listCursor = length - 1;
            }
            return;
        }
        if ((Layout.keyState & 0x14020) != 0x0) {
            // Item 13 is exempt from the rating check below.
            final int n10 = Layout.gridItems[Layout.currentLevel][array[Layout.listCursor]];
            // The chosen item needs a rating the player does not have yet
            if (n10 != 13 && Layout.dialogState == -1 && ratingForProgress(Layout.progress) > Layout.itemRequirements[n10][2]) {
                Layout.dialogState = 2;
                return;
            }
            // While dialog 2 is open, confirming selects nothing.
            if (Layout.dialogState != 2) {
                // currentChoice stores the column within the level row, not the position in the
                // list.
                Layout.currentChoice = (byte) array[Layout.listCursor];
                Layout.listCursor = 0;
                Layout.selectionState = 1;
                return;
            }
        } else if ((Layout.keyState & 0x8000) != 0x0 && Layout.dialogState == -1) {
            Layout.selectionState = -1;
        }
    }

    private static void updateOptionsMenu() {
        int n = 0;
        // Row spacing is half the style-0 font height plus 6 px.
        final int n2 = Layout.smallFont.getFontHeight(0) / 2 + 6;
        fillBox(10003877, 0, 102, 240, 56);
        fillBox(1613039, 0, 103, 240, 54);
        Layout.smallFont.setStyle(1);
        Layout.smallFont.drawString(Layout.graphics, getText(1, 184), 120, 106, 17);
        Layout.smallFont.setStyle(0);
        while (n < 3) {
            final String e = getText(1, 93 + n);
            if (n == Layout.optionRow) {
                // The marker sits 3 px left of where the centred text starts: (240 - width) / 2 -
                // 3.
                final int x = (240 - Layout.smallFont.stringWidth(e) >> 1) - 3;
                Layout.cursorSprite2.drawFrame(Layout.graphics, 33, 0, x, 127 + n * n2);
                Layout.smallFont.setStyle(1);
            }
            Layout.smallFont.drawString(Layout.graphics, e, 120, 127 + n * n2, 3);
            Layout.smallFont.setStyle(0);
            ++n;
        }
        if ((Layout.keyState & 0x900) != 0x0) {
            if (Layout.dialogState != 3) {
                if (Layout.optionRow < 2) {
                    ++Layout.optionRow;
                } else {
                    Layout.optionRow = 0;
                }
                return;
            }
            // While dialog 3 is open, movement bits are removed from heldKeys instead of moving
            // the row.
            Layout.heldKeys &= ~0x900;
            return;
        } else if ((Layout.keyState & 0x404) != 0x0) {
            if (Layout.dialogState != 3) {
                if (Layout.optionRow > 0) {
                    --Layout.optionRow;
                } else {
                    Layout.optionRow = 2;
                }
                return;
            }
            Layout.heldKeys &= ~0x404;
            return;
        } else {
            if ((Layout.keyState & 0x14020) != 0x0) {
                // Confirming opens dialog 3 whatever the row. The 0x8000 key closes it again.
                Layout.dialogState = 3;
                return;
            }
            if ((Layout.keyState & 0x8000) != 0x0) {
                Layout.dialogState = -1;
            }
            return;
        }
    }
}
