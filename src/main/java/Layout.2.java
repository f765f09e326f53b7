import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Game canvas: rendering, input state, screen transitions and record storage.
public final class Layout extends Canvas implements Runnable, PlayerListener {
    public static boolean running = false;
    static String[] slotNames;
    static String[] helpLabels;
    static String[] hintTexts;
    static int[] frameIndexes;
    public static int scrollOffset;
    public static int scrollX;
    public static int scrollStep;
    public static boolean scrollDone;
    static int[] flags;
    public static int[][] choices;
    public static byte[] nameBytes;
    private static int[] auxValues;
    public static boolean bonusMode;
    private static byte[][] rawData;
    private static Image cachedImage;
    private static PageCursor leftButton;
    private static int lastX;
    private static int lastY;
    static String[] menuTexts;
    static int selectionIndex;
    private static boolean keyHeld;
    private static boolean highlightOn;
    static Graphics graphics;
    private static int currentScreen;
    private static int hintTimer;
    public static Player[] players;
    static int playerCount;
    private static boolean loaded;
    private static Thread gameThread;
    public static int frameCounter;
    static int frameTimer;
    private static int pendingIndex;
    public static PageSource smallFont;
    public static PageSource titleFont;
    public static PageSource bodyFont;
    public static PageSource bodyFont2;
    public static PageSource cursorSprite;
    public static PageSource highlightSprite;
    public static PageSource bannerPanel;
    public static PageSource bannerSprite;
    static PageSource itemIcons;
    static int keyState;
    static int lastKey;
    static int counter;
    static int animStep;
    static int delay;
    public static long startTime;
    public static int[] currentSlots;
    public static int[] menuIds;
    public static int border;
    private static int lastDelta;
    public static int selectedSlot;
    public static int[] slotOrder;
    public static byte[] encodedBytes;
    public static byte[][] palettes;
    public static byte[][] bracket;
    public static int hitCountA;
    public static int columnCount;
    public static int hitCountC;
    public static int cellIndex;
    static int currentStage;
    public static boolean needsRedraw;
    public static boolean halted;
    public static boolean selectionActive;
    public static boolean interrupted;
    static int lastSelection;
    private static int transitionStep;
    private static int transitionLength;
    private static boolean transitionClosing;
    static boolean bonusActive;
    static String playerName;
    static byte profileOption;
    static byte profileHeader;
    static byte profileChoice;
    static byte profileExtra;
    static byte profileFlag;
    static int recordValue;
    static short fadeAmount;
    private static byte profileMarker;
    private static int profileCounter;
    public static int[] aiLevels;
    private static int[] aiRatings;
    private static int[] aiRatingsCopy;
    static final byte[] keyTable;

    // Writes (b == true) or reads record n of the "_tennis" store.
    static boolean transferRecord(final boolean b, final int n) {
        boolean b2 = true;
        Object o = null;
        try {
            final RecordStore open = RecordStore.openRecordStore("_tennis", true);
            switch (n) {
                case 1: {
                    final byte[] array = new byte[7];
                    if (b) {
                        writeShort(array, 0, (short)playerCount);
                        for (int i = 0; i < 5; ++i) {
                            array[2 + i] = (byte)menuIds[i];
                        }
                        open.setRecord(n, array, 0, 7);
                        break;
                    }
                    else {
                        open.getRecord(n, array, 0);
                        playerCount = readShort(array, 0);
                        for (int j = 0; j < 5; ++j) {
                            // menuIds[0] is never restored from the record, so it keeps its
                            // current in-memory value.
                            if (j != 0) {
                                menuIds[j] = array[2 + j];
                            }
                        }
                        break;
                    }
                }
                case 3:
                case 5: {
                    final byte[] array2 = new byte[64];
                    if (b) {
                        // Fields are narrowed to one byte, so each must fit in -128..127. They are
                        // read back sign-extended.
                        array2[0] = (byte)recordValue;
                        array2[6] = (byte)currentStage;
                        array2[7] = (byte)lastDelta;
                        array2[8] = (byte)selectedSlot;
                        array2[58] = (byte)hitCountA;
                        array2[59] = (byte)columnCount;
                        array2[60] = (byte)hitCountC;
                        array2[61] = (byte)cellIndex;
                        writeShort(array2, 62, fadeAmount);
                        System.arraycopy(encodedBytes, 0, array2, 17, 11);
                        System.arraycopy(bracket[0], 0, array2, 44, 8);
                        System.arraycopy(bracket[1], 0, array2, 52, 4);
                        System.arraycopy(bracket[2], 0, array2, 56, 2);
                        // Eight passes fill bytes 9..16 and 28..43, but only the first five fill
                        // the currentSlots bytes 1..5.
                        for (int k = 0; k < 8; ++k) {
                            if (k < 5) {
                                array2[1 + k] = (byte)currentSlots[k];
                            }
                            array2[9 + k] = (byte)slotOrder[k];
                            array2[28 + 2 * k] = palettes[k][0];
                            array2[28 + 2 * k + 1] = palettes[k][1];
                        }
                        open.setRecord(n, array2, 0, 64);
                        break;
                    }
                    else {
                        open.getRecord(n, array2, 0);
                        recordValue = array2[0];
                        currentStage = array2[6];
                        lastDelta = array2[7];
                        selectedSlot = array2[8];
                        hitCountA = array2[58];
                        columnCount = array2[59];
                        hitCountC = array2[60];
                        cellIndex = array2[61];
                        fadeAmount = readShort(array2, 62);
                        System.arraycopy(array2, 17, encodedBytes, 0, 11);
                        System.arraycopy(array2, 44, bracket[0], 0, 8);
                        System.arraycopy(array2, 52, bracket[1], 0, 4);
                        System.arraycopy(array2, 56, bracket[2], 0, 2);
                        for (int l = 0; l < 8; ++l) {
                            if (l < 5) {
                                currentSlots[l] = array2[1 + l];
                            }
                            slotOrder[l] = array2[9 + l];
                            palettes[l][0] = array2[28 + 2 * l];
                            palettes[l][1] = array2[28 + 2 * l + 1];
                        }
                        break;
                    }
                }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    final byte[] array3 = new byte[11];
                    if (b) {
                        array3[10] = GameFlow.scoreBytes[GameFlow.activeIndex];
                        for (int n2 = 0; n2 < 5; ++n2) {
                            // Scores are stored divided by 10 in a signed short, so the last digit
                            // is dropped. For example, 1234 is saved as 123 and loads as 1230.
                            writeShort(array3, 0 + 2 * n2, (short)(GameFlow.scores[n2] / 10));
                        }
                        open.setRecord(n, array3, 0, 11);
                        break;
                    }
                    open.getRecord(n, array3, 0);
                    GameFlow.scoreBytes[GameFlow.activeIndex] = array3[10];
                    for (int n3 = 0; n3 < 5; ++n3) {
                        GameFlow.scores[n3] = readShort(array3, 0 + 2 * n3) * 10;
                    }
                    break;
                }
                case 2: {
                    final byte[] array4 = new byte[48];
                    if (b) {
                        array4[0] = profileHeader;
                        array4[13] = profileOption;
                        array4[14] = profileChoice;
                        array4[15] = profileExtra;
                        array4[16] = profileFlag;
                        array4[36] = profileMarker;
                        writeInt(array4, 17, profileCounter);
                        // Layout: 0 header, 1..6 name, 7..12 nameBytes, 13..16 profile bytes,
                        // 17..20 counter, 21..25 AI levels, 26..35 AI ratings, 36 marker, 37..42
                        // keyTable, 43..47 scoreBytes.
                        System.arraycopy(nameBytes, 0, array4, 7, 6);
                        System.arraycopy(keyTable, 0, array4, 37, 6);
                        System.arraycopy(GameFlow.scoreBytes, 0, array4, 43, 5);
                        for (int n4 = 0; n4 < 5; ++n4) {
                            array4[21 + n4] = (byte)aiLevels[n4];
                            writeShort(array4, 26 + 2 * n4, (short)aiRatings[n4]);
                        }
                        // Each character keeps only its low byte. Unused name bytes stay zero.
                        for (int n5 = 0; n5 < playerName.length(); ++n5) {
                            array4[1 + n5] = (byte)playerName.charAt(n5);
                        }
                        open.setRecord(n, array4, 0, 48);
                    }
                    else {
                        open.getRecord(n, array4, 0);
                        final StringBuffer sb = new StringBuffer();
                        for (int n6 = 0; n6 < 6; ++n6) {
                            sb.append((char)array4[1 + n6]);
                        }
                        // trim() strips the zero padding along with spaces, so shorter names come
                        // back at their own length.
                        playerName = sb.toString().trim();
                        profileHeader = array4[0];
                        profileOption = array4[13];
                        profileChoice = array4[14];
                        profileExtra = array4[15];
                        profileFlag = array4[16];
                        profileMarker = array4[36];
                        profileCounter = readInt(array4, 17);
                        for (int n7 = 0; n7 < 5; ++n7) {
                            aiLevels[n7] = array4[21 + n7];
                            aiRatings[n7] = readShort(array4, 26 + 2 * n7);
                            // aiRatingsCopy is refreshed only on load and mirrors the stored
                            // ratings.
                            aiRatingsCopy[n7] = aiRatings[n7];
                        }
                        System.arraycopy(array4, 7, nameBytes, 0, 6);
                        System.arraycopy(array4, 37, keyTable, 0, 6);
                        System.arraycopy(array4, 43, GameFlow.scoreBytes, 0, 5);
                    }
                    // This runs after both save and load, so slot 10 always shows the current
                    // player name.
                    slotNames[10] = playerName;
                    break;
                }
                case 4:
                case 6: {
                    final byte[] array5 = new byte[183];
                    if (b) {
                        // Layout: 0 bonus flag, 1..16 four ints, 17..96 twenty count ints, 97..98
                        // header, 99..104 row headers, 105 onwards cells.
                        array5[0] = (byte)(GameProfile.bonusMode ? 1 : 0);
                        writeInt(array5, 1, GameProfile.score);
                        writeInt(array5, 5, GameProfile.teamCount);
                        writeInt(array5, 9, GameProfile.lastIndex);
                        writeInt(array5, 13, GameProfile.stage);
                        System.arraycopy(GameProfile.header, 0, array5, 97, 2);
                        for (int n8 = 0; n8 < 3; ++n8) {
                            System.arraycopy(GameProfile.rowHeaders[n8], 0, array5, 99 + 2 * n8, 2);
                            for (int n9 = 0; n9 < 13; ++n9) {
                                System.arraycopy(GameProfile.cells[n8][n9], 0, array5, 105 + n8 * 13 + 2 * n9, 2);
                            }
                        }
                        for (int n10 = 0; n10 < 20; ++n10) {
                            // Entries 0..9 go to column 0 of counts and entries 10..19 to column
                            // 1. For example, n10 = 13 writes counts[3][1].
                            writeInt(array5, 17 + 4 * n10, GameProfile.counts[(n10 < 10) ? n10 : (n10 - 10)][(n10 < 10) ? 0 : 1]);
                        }
                        open.setRecord(n, array5, 0, 183);
                    }
                    else {
                        open.getRecord(n, array5, 0);
                        GameProfile.bonusMode = (array5[0] == 1);
                        GameProfile.score = readInt(array5, 1);
                        GameProfile.teamCount = readInt(array5, 5);
                        GameProfile.lastIndex = readInt(array5, 9);
                        GameProfile.stage = readInt(array5, 13);
                        System.arraycopy(array5, 97, GameProfile.header, 0, 2);
                        // On load, only rows up to lastIndex and teamCount cells per row are
                        // copied back. The remaining cells keep their in-memory values.
                        for (int n11 = 0; n11 <= GameProfile.lastIndex; ++n11) {
                            System.arraycopy(array5, 99 + 2 * n11, GameProfile.rowHeaders[n11], 0, 2);
                            for (int n12 = 0; n12 < GameProfile.teamCount; ++n12) {
                                System.arraycopy(array5, 105 + n11 * 13 + 2 * n12, GameProfile.cells[n11][n12], 0, 2);
                            }
                        }
                        for (int n13 = 0; n13 < 20; ++n13) {
                            GameProfile.counts[(n13 < 10) ? n13 : (n13 - 10)][(n13 < 10) ? 0 : 1] = readInt(array5, 17 + 4 * n13);
                        }
                    }
                    // The level set is picked on both save and load, so it always matches the
                    // bonus flag.
                    if (GameProfile.bonusMode) {
                        GameProfile.levelSet = GameProfile.bonusLevels;
                        break;
                    }
                    GameProfile.levelSet = GameProfile.normalLevels;
                    break;
                }
                case 12: {
                    final byte[] array6 = new byte[1];
                    if (b) {
                        // The byte is written as 1 only in bonus mode and otherwise stays 0.
                        if (bonusMode) {
                            array6[0] = 1;
                        }
                        open.setRecord(n, array6, 0, 1);
                        break;
                    }
                    open.getRecord(n, array6, 0);
                    // Loading can only turn bonus mode on. It never clears a flag that is already
                    // set.
                    if (array6[0] == 1) {
                        bonusMode = true;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            open.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            b2 = false;
        }
        return b2;
    }

    public static boolean isPaused() {
        return false;
    }

    public static void startTransition(final int length, final boolean closing) {
        Layout.transitionLength = length;
        Layout.transitionClosing = closing;
        transitionStep = 0;
    }

    // Draws one step of the top/bottom band transition; true once it has finished.
    public static boolean updateTransition() {
        if (transitionLength != 0 && !halted) {
            // Integer division makes the step size 150 / length. With length 10 the bands grow 15
            // pixels a step. With length 7 they move 21 a step and reach only 126 on the last
            // drawn step.
            int height = 150 / transitionLength * transitionStep;
            if (!transitionClosing) {
                // An opening transition shrinks the bands from full height, while a closing one
                // grows them.
                height = 150 - height;
            }
            fillColorRect(0, 0, 0, 240, height);
            // The second band mirrors the first from the bottom of the 300-pixel-high screen.
            fillColorRect(0, 0, 300 - height, 240, height);
            if (++transitionStep == transitionLength) {
                transitionLength = 0;
                transitionStep = 0;
                return true;
            }
            return false;
        }
        // With no transition pending, or while halted, it reports finished at once.
        return true;
    }

    public static int adjustIndex(final int n) {
        // This swaps neighbours 1 and 2, 3 and 4, 5 and 6, 7 and 8. Values outside 1..8 pass
        // through unchanged.
        if (n >= 1 && n <= 8) {
            if ((n & 0x1) == 0x0) {
                return n - 1;
            }
            return n + 1;
        }
        return n;
    }

    protected final void paint(final Graphics graphics) {
        // A paint arriving while a frame is still being processed is dropped.
        if (loaded) {
            return;
        }
        loaded = true;
        Layout.graphics = graphics;
        try {
            if (currentScreen >= 0 && !interrupted) {
                // Screens 0 and 1 clear the pending screen without starting a player.
                if (currentScreen != 0 && currentScreen != 1) {
                    startPlayer(currentScreen, 1);
                    hintTimer = 0;
                }
                currentScreen = -1;
            }
            runState();
        }
        catch (Throwable t) {
            t.printStackTrace();
            // After a failure the frame ends without flushing keys or advancing frameCounter.
            loaded = false;
            return;
        }
        flushKeyState();
        // A selection is discarded once frameCounter has passed its recorded value.
        if (lastSelection != 0 && frameCounter > lastSelection) {
            lastSelection = 0;
        }
        if (!halted) {
            ++frameCounter;
        }
        loaded = false;
    }

    protected final void hideNotify() {
        if (!interrupted) {
            suspendGame();
        }
    }

    protected final void showNotify() {
        resumeGame();
        if (!Match.over) {
            // On resume the animation steps back two frames, clamped at 0.
            final int frame = GameProfile.animation.frame - 2;
            GameProfile.animation.jumpTo(frame < 0 ? 0 : frame, true);
        }
    }

    static boolean checkSelection() {
        // Reading the selection consumes it, so a second call returns false.
        selectionActive = lastSelection != 0;
        lastSelection = 0;
        return selectionActive;
    }

    public static void collectGarbage() {
        try {
            System.gc();
            // The short sleep gives the collector time to run. An interruption is ignored.
            Thread.sleep(200L);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    private static void clipScreen() {
        Layout.graphics.setClip(0, 0, 240, 300);
    }

    private static void handleMainMenu() {
        final byte updateMenu = (byte)updateMenu(true, Layout.bonusActive ? -1 : 2, 3);
        needsRedraw = false;
        // Outside bonus mode, -2 returns to the options menu. Any non-negative result picks a
        // mode.
        if (!Layout.bonusActive && updateMenu == -2) {
            showOptionsMenu();
            popCursor();
        }
        if (updateMenu >= 0) {
            clearMenu();
            GameFlow.setMode(updateMenu);
            delay = 33;
            stopSoundAt(-1);
            stopSound();
        }
    }

    private static void handleOptionsMenu() {
        final byte updateMenu = (byte)updateMenu(true, Layout.bonusActive ? -1 : 2, 3);
        needsRedraw = false;
        // Outside bonus mode, -2 goes back to the main menu.
        if (!Layout.bonusActive && updateMenu == -2) {
            showMainMenu(true);
        }
        if (updateMenu >= 0) {
            clearMenu();
            GameFlow.setTeam((byte)flags[updateMenu]);
            if (Layout.bonusActive) {
                GameFlow.setMode(GameFlow.pendingMode);
                delay = 35;
            }
            else {
                delay = 31;
                pushCursor();
            }
        }
    }

    public static void resetScrollState() {
        scrollDone = true;
        scrollOffset = 0;
        scrollX = 0;
        scrollStep = 0;
    }

    // Animates a horizontal line band opening at y; true once it spans the screen width.
    public static boolean drawScrollLine(final int y, int height, final int color, final int fillColor, final boolean expand) {
        // Heights below 18 are raised to 18.
        if (height < 18) {
            height = 18;
        }
        // Any call with expand false clears scrollDone, so a finished band can be drawn again.
        scrollDone &= expand;
        if (scrollDone) {
            return false;
        }
        if (scrollX >= 240) {
            scrollDone = true;
            if (!expand) {
                scrollOffset = 0;
                scrollX = 0;
                scrollStep = 0;
            }
        }
        graphics.setClip(0, y, 240, height + 1);
        graphics.setColor(color);
        // The band opens by height/8 per call. For example, height 40 opens 5 per call until the
        // offset reaches 19.
        if (expand && scrollOffset <= (height >> 1) - 1) {
            scrollOffset += height >> 3;
        }
        if (expand && scrollOffset >= (height >> 1) - 1) {
            graphics.drawLine(scrollX, y + height / 2, 240, y + height / 2);
            // Once open, a centre line sweeps 80 pixels per call, so scrollX reaches 240 after
            // three calls.
            scrollX += 80;
        }
        else {
            graphics.drawLine(0, y + scrollOffset, scrollStep * 36, y + scrollOffset);
            graphics.drawLine(240 - scrollStep * 36, y + height - scrollOffset, 240, y + height - scrollOffset);
        }
        // A negative fillColor turns the fill off. Otherwise the fill starts after the seventh
        // call.
        if (scrollStep > 6 && fillColor >= 0) {
            fillColorRect(fillColor, 0, y + 1 + scrollOffset, 240, height - 1 - scrollOffset * 2);
        }
        scrollStep++;
        clipScreen();
        // This is true from the seventh call on, when 7 * 36 = 252 covers the 240-pixel width.
        if (240 <= scrollStep * 36) {
            return true;
        }
        return false;
    }

    private static void fillBackground(final int n) {
        fillColorRect(n, 0, 0, 240, 300);
    }

    private static void handleSplash() {
        final int runLoadStep = runLoadStep();
        if (needsRedraw) {
            fillBackground(0);
            Layout.itemIcons.draw(Layout.graphics, 0, 138, 150, 0, 0, 0);
        }
        // The splash waits for loading to finish (-1) and for at least 3000 ms since startTime.
        if (runLoadStep == -1 && System.currentTimeMillis() - Layout.startTime >= 3000L) {
            // The splash image is dropped and memory is collected before moving on.
            Layout.itemIcons = null;
            collectGarbage();
            delay = 3;
            needsRedraw = true;
        }
        else {
            drawBar(16776960, 276, 160, 3, runLoadStep);
            needsRedraw = true;
        }
    }

    private static void handleIntro() {
        if (needsRedraw) {
            fillBackground(0);
            smallFont.setFrame(0);
            smallFont.draw(Layout.graphics, getText(1, 1), 120, 150, 3);
            drawTopLabels(6, 5, false);
            needsRedraw = false;
        }
        if ((Layout.keyState & 0x1C020) != 0x0) {
            // menuIds[0] is 0 for the keys in the narrower mask and 1 for the rest. Only 0 starts
            // sound 5.
            Layout.menuIds[0] = (((Layout.keyState & 0x14020) != 0x0) ? 0 : 1);
            Layout.bannerSprite.setMode(0);
            needsRedraw = true;
            delay = 4;
            if (Layout.menuIds[0] == 0) {
                stopSoundAt(-1);
                playSound(5, 1);
            }
        }
    }

    public static void startMatch(final int index) {
        halted = false;
        resetStack();
        frameTimer = 0;
        needsRedraw = true;
        // A negative index keeps the previous pendingIndex and delay.
        if (index >= 0) {
            Layout.pendingIndex = index;
            delay = 8;
        }
        updateScoreFrame(2);
        collectGarbage();
        animStep = 0;
    }

    public static PageSource loadScreenData(final String name, final boolean flag, final int index, final boolean closeAll) {
        // With a null name, the resource that is already open is reused.
        if (name != null) {
            loadResource(name, flag);
        }
        final byte[] data = readResource(index, (byte[])null);
        // closeAll closes the whole resource. Otherwise only this entry is released, and the
        // resource stays open for further reads.
        if (closeAll) {
            closeResource();
        }
        else {
            releaseResourceEntry(index);
        }
        final PageSource source = new PageSource();
        source.load(data, 0);
        return source;
    }

    public static void updateAllPanels(final int mode) {
        smallFont.setMode(mode);
        bodyFont.setMode(mode);
        titleFont.setMode(mode);
        bodyFont2.setMode(mode);
        cursorSprite.setMode(mode);
        highlightSprite.setMode(mode);
    }

    public static void showAllPanels() {
        bodyFont.setVisible(true);
        titleFont.setVisible(true);
        smallFont.setVisible(true);
        bodyFont2.setVisible(true);
        cursorSprite.setVisible(true);
        highlightSprite.setVisible(true);
        bannerPanel.setVisible(true);
    }

    public static void updateScoreFrame(final int n) {
        // If bodyFont2 is null, nothing happens.
        if (Layout.bodyFont2 != null) {
            Layout.bodyFont2.reset();
            // The count is read after reset, so n is added to the reset value.
            Layout.bodyFont2.setCount(Layout.bodyFont2.getCount() + n);
        }
    }
}
