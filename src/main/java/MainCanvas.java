import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Bracket, slot-selection, and name-entry screens for the tournament.
 */
public final class MainCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean running = false;

    static String[] menuLabels;

    static String[] slotNames;

    static String[] descriptions2;

    static String[] hintTexts;

    static int[] frameIndexes;

    static int[][] entryColors;

    static int[][] bonusTable;

    static int[][] cardGrid;

    static String[] creditLabels;

    public static int screenY;

    public static boolean finished;

    static int[] flags;

    static String[] appProperties;

    private static int currentSlide;

    static int counter;

    static int menuIndex;

    static int firstVisibleLine;

    private static int[] dragPos;

    private static boolean highlightOn;

    private static boolean keyHeld;

    private static int cursorPos;

    static String[][] menuItems;

    private static final Random random;

    private static Object[] cachedObjects;

    static Graphics graphics;

    private static int cursorBlink;

    private static int cursorY;

    private static int hintTimer;

    public static final int[] keyCodes;

    public static final int[] tileOffsetsX;

    public static int frameCounter;

    private static int lastX;

    /** Scroll offset of the header ticker. */
    private static int introStep;

    public static PageSource smallFont;

    public static PageSource titleFont;

    public static PageSource bodyFont;

    public static PageSource bodyFont2;

    public static PageSource fullscreenLayer;

    static int keyState;

    static int keysHeld;

    static int delay;

    public static long startTime;

    private static int animFrame;

    public static GameProfile gameWorld;

    public static int[] currentSlots;

    private static String[][] helpPages;

    static GameFlow flow;

    public static int cursor;

    private static int[] blockedSlots;

    private static String[] courtNames;

    public static String title;

    private static int stepCount;

    private static int stepLimit;

    private static int pickIndex;

    private static int[] slotValues;

    private static int[] slotFlags;

    private static PageCursor bgPanel;

    private static int cameraY;

    public static int anchorX;

    public static int choiceB;

    public static int choiceC;

    public static int prevButton;

    public static int choiceD;

    public static int focusIndex;

    public static int gameTwoScore;

    public static int clickedIndex;

    public static int currentServer;

    public static int ballState;

    static PageSource[] buttonTexts;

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

    public static int[][] characterStats;

    public static boolean needsRedraw;

    public static boolean bonusActive;

    public static String playerName;

    public static short fadeAmount;

    private static int[][] charGrid;

    private static int cacheFlagA;

    private static int buttonState;

    static final byte[] keyTable;

    /**
     * Returns the first index holding -1 (an empty slot), or -1 when every slot is filled.
     */
    private static int indexOfEmpty(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With no name pair (i1 == -1) the entry's own name is shown; otherwise the label joins one
     * word from descriptions2 and one from hintTexts.
     */
    static String labelFor(int i, int i1, int i2) {
        if (i1 == -1) {
            return slotNames[i];
        }
        return new StringBuffer()
                .append(descriptions2[i1]).append(hintTexts[i2]).toString();
    }

    /**
     * Draws i4 rows of 20 px on a panel i4 * 20 + 5 high. Row i2 is highlighted with the name of
     * entry i3, filled rows show their entry or pair name, and empty rows are grey.
     */
    private static void drawSlotList(
            int i, int i1, int i2, int i3, int i4) {

        fillColorRect(10003877, i, i1, 114, i4 * 20 + 5);

        int i5 = 0;

        for (int i6 = 0; i6 < i4; i6++) {

            int i7;

            // In double mode even rows move down 1 px and odd rows up 1 px, so rows 0/1 sit 18 px
            // apart and rows 1/2 22 px apart, grouping each pair visually.
            if (isDoubleMode()) {
                i7 = i1 + i6 * 20 + (i6 % 2 == 0 ? 1 : -1);
            } else {
                i7 = i1 + i6 * 20;
            }

            String s = null;

            if (i6 == i2) {
                s = slotNames[i3];

                graphics.setColor(255, 255, 0);

                graphics.drawRect(i + 3 - 1, i7 + 5 - 1, 109, 16);

                graphics.setColor(1613039);
            } else if (slotOrder[i6] != -1) {
                s = labelFor(slotOrder[i6], palettes[i6][0], palettes[i6][1]);

                graphics.setColor(1613039);
            } else {
                graphics.setColor(6052956);
            }

            graphics.fillRect(i + 3, i7 + 5, 108, 15);

            // Marks the player's row with a right-aligned tag.
            if (i6 == selectedSlot) {
                bodyFont2.setPalette(1);

                bodyFont2.drawString(graphics, getText(0, 12), i + 114 - 3,
                        i7 + 10, 8);

                bodyFont2.setPalette(0);
            }

            if (s != null) {
                smallFont.setPalette(0);

                smallFont.drawString(graphics, s, i + 3 + 2, i7 + 5 + 4, 0);
            }
        }
    }

    /**
     * Copies the non -1 values in their original order. Returns null rather than an empty array
     * when every value is -1.
     */
    private static int[] compactNonEmpty(int[] values) {
        int i = 0;

        for (int i1 = 0; i1 < values.length; i1++) {
            if (values[i1] != -1) {
                i++;
            }
        }

        if (i == 0) {
            return null;
        }

        int[] result = new int[i];

        int i1 = 0;

        for (int i2 = 0; i2 < values.length; i2++) {
            if (values[i2] != -1) {
                result[i1++] = values[i2];
            }
        }

        return result;
    }

    /**
     * Picks uniformly among the first 10 entries whose encodedBytes flag is 0, counting them first
     * so each free entry has the same chance. Returns -1 when none is free.
     */
    private static int findUnusedSlot() {
        int i = 0;

        for (int i1 = 0; i1 < 10; i1++) {
            if (encodedBytes[i1] == 0) {
                i++;
            }
        }

        if (i == 0) {
            return -1;
        }

        int pick = randomRange(0, i - 1);

        int i1 = 0;

        for (int i2 = 0; i2 < 10; i2++) {
            if (encodedBytes[i2] == 0) {

                if (i1 == pick) {
                    return i2;
                }

                i1++;
            }
        }

        return -1;
    }

    /**
     * Fills every empty slot among the first i. If the player has no slot yet, one is chosen at
     * random and gets entry i1, or a random one when i1 is -1. In double mode the partner slot
     * gets i2, or a random entry not yet marked used.
     */
    private static void placeSlot(
            int i, int i1, int i2) {

        if (selectedSlot == -1) {

            selectedSlot = randomRange(0, i - 1);

            if (i1 == -1) {
                i1 = randomRange(0, 9);
            }

            slotOrder[selectedSlot] = i1;

            encodedBytes[i1] = 1;

            if (isDoubleMode()) {

                if (i2 == -1) {

                    do {
                        i2 = randomRange(0, 9);
                    } while (encodedBytes[i2] != 0);
                }

                slotOrder[siblingOf(selectedSlot)] = i2;

                encodedBytes[i2] = 1;
            }
        }

        // The chance of an empty slot getting a real unused entry grows with hitCountA. With
        // hitCountC 9 and cellIndex 3, i3 is 3, so the roll lets one in on 1 value of 3 in the
        // first bracket, 2 of 3 in the second, and always from the third.
        int i3 = hitCountC / cellIndex;

        for (int i4 = 0; i4 < i; i4++) {
            if (slotOrder[i4] == -1) {

                int freeSlot;

                if ((freeSlot = findUnusedSlot()) != -1 && randomRange(1, i3) <= hitCountA + 1) {
                    encodedBytes[freeSlot] = 1;
                } else {
                    // Otherwise the slot gets a generated name pair. It still needs an entry
                    // number, because its stats are read from that entry in sideScore.
                    if (freeSlot == -1) {
                        freeSlot = randomRange(0, 9);
                    }

                    int r1;
                    int r2;
                    int i5;

                    // pick a name pair no other slot uses
                    do {
                        r1 = randomRange(0,
                                descriptions2.length -
                                        1);

                        r2 = randomRange(0,
                                hintTexts.length - 1);

                        // The current slot's pair is still -1, so it never matches itself.
                        for (i5 = 0; i5 < palettes.length; i5++) {
                            if (palettes[i5][0] == r1 &&
                                    palettes[i5][1] == r2) {
                                break;
                            }
                        }
                    } while (i5 != palettes.length);

                    palettes[i4][0] = (byte) r1;
                    palettes[i4][1] = (byte) r2;
                }

                slotOrder[i4] = freeSlot;
            }
        }
    }

    /**
     * Steps the cursor forward, wrapping at 10, until it is not one of blockedSlots. Does nothing
     * when blockedSlots is null.
     */
    private static void advanceCursor() {
        if (blockedSlots == null) {
            return;
        }

        while (true) {

            int i;

            for (i = 0; i < blockedSlots.length; i++) {
                if (cursor == blockedSlots[i]) {
                    break;
                }
            }

            if (i == blockedSlots.length) {
                return;
            }

            if (++cursor == 10) {
                cursor = 0;
            }
        }
    }

    private static void drawHeader(String s) {

        fillColorRect(10003877, 0, 28, 240, 12);

        graphics.setColor(0);

        graphics.drawLine(0, 28, 239, 28);

        graphics.drawLine(0, 40, 239, 40);

        // The ticker moves one character every other frame and wraps to the start at the end of
        // the string.
        if (frameCounter % 2 == 0 && ++introStep == s.length()) {
            introStep = 0;
        }

        // Shows at most 35 characters, fewer near the end of the string.
        int min = Math.min(introStep + 35, s.length() - 1);

        String visible = s.substring(introStep, min);

        bodyFont2.drawString(graphics, visible, 22, 31, 0);

        fullscreenLayer.drawSprite(graphics, 0, 0, 0, 0);

        // Centres the title on the 240 px width.
        int i = (240 - titleFont.stringWidth(title)) / 2;

        titleFont.drawString(graphics, title, i, 4, 0);
    }

    private static void updateSelection() {

        int i = 0;

        int i1 = 0;

        int choice = updateMenu(false, -1, -1);

        int shownSlot = cursor;

        int emptyIndex = indexOfEmpty(slotOrder);

        // A 10-entry list means the player is still choosing; otherwise an entry from slotValues
        // is being placed into a slot.
        if (courtNames.length == 10) {
            // Bit 2 fills all 8 slots at random; bit 8 clears them and releases their entries in
            // encodedBytes.
            if ((keyState & 2) != 0 && emptyIndex >= 0) {

                placeSlot(8, -1, -1);

                emptyIndex = -1;

                cursor = slotOrder[selectedSlot];

                shownSlot = cursor;

                playAnimation(cursor, 0);

                needsRedraw = true;
            } else if ((keyState & 8) != 0) {

                for (int i2 = 0; i2 < slotOrder.length; i2++) {

                    int i3;

                    if ((i3 = slotOrder[i2]) != -1) {
                        encodedBytes[i3] = 0;

                        slotOrder[i2] = -1;
                    }
                }

                selectedSlot = -1;

                blockedSlots = null;

                emptyIndex = 0;

                needsRedraw = true;
            }

            if (choice == -2) {

                clearMenu();

                initRewardScreen();

                return;
            }

            // A confirm with every slot filled starts the battle. With empty slots left, it opens
            // the slot list with the cursor on the first empty one.
            if (choice != -3 || emptyIndex < 0) {
                if (choice >= 0 && cursor >= 0) {
                    if (emptyIndex == -1) {
                        enterBattle(true);

                        pickIndex = 1;

                        return;
                    } else {
                        pushCursor();

                        setMenu(1, new String[8],
                                getText(1, 29), new int[]{selectedSlot});

                        cursor = emptyIndex;
                    }
                }
            } else {
                i = 1;

                i1 = 1;

                playAnimation(cursor, 0);
            }
        } else {
            shownSlot = slotValues[pickIndex - 1];

            if (choice == -2) {

                setMenu(2, getTexts(1, 52, 61),
                        getText(1, 29), compactNonEmpty(slotOrder));

                popCursor();
            } else if (choice >= 0 && cursor >= 0) {

                slotOrder[cursor] = slotValues[pickIndex - 1];

                // The first slot filled becomes the player's slot.
                if (selectedSlot == -1) {
                    selectedSlot = cursor;
                }

                encodedBytes[slotOrder[cursor]] = 1;

                setMenu(2, getTexts(1, 52, 61),
                        getText(1, 29), compactNonEmpty(slotOrder));

                popCursor();

                advanceCursor();

                shownSlot = cursor;

                if ((emptyIndex = indexOfEmpty(slotOrder)) == -1) {
                    cursor = slotOrder[selectedSlot];

                    shownSlot = cursor;

                    needsRedraw = true;
                } else {
                    i1 = 1;

                    i = 1;
                }

                playAnimation(cursor, 0);
            }
        }

        // 0 while the player has a slot and empty slots remain; this picks the card label and the
        // icon colour.
        int i2 = selectedSlot != -1 && emptyIndex != -1 ? 0 : 1;

        if (needsRedraw) {
            drawScreen(title, 2, emptyIndex == -1 ? 74 : 3);
        }

        if (courtNames.length == 10) {
            drawSlotList(125, 102, -1, -1, 8);
        } else {
            drawSlotList(125, 102, cursor, shownSlot, 8);
        }

        drawHeader(getText(1, 34));

        drawOptionCard(bgPanel, shownSlot,

                getText(0, i2 != 0 ? 12 : 11), 1613039, 3, 102, false,

                false, i != 0 || needsRedraw);

        // i and i1 limit redrawing of the stats panel and icon row to frames where the shown entry
        // changed.
        if (i != 0 || needsRedraw) {
            drawStatsPanel(3, 210, entryColors[shownSlot], null);
        }

        if (i1 != 0 || needsRedraw) {
            drawIconRow(45, shownSlot, -1, i2 != 0 ? 1613039 : 12058624);
        }

        needsRedraw = false;
    }

    /** True once any match of the given bracket level has a result. */
    private static boolean hasResult(int i) {
        for (int i1 = 0; i1 < bracket[i].length; i1++) {
            if (bracket[i][i1] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strength of one side is the sum of five stats plus bonuses. Entry 10 has a fixed 100 and is
     * not looked up in the tables. A generated name (z) keeps 66%, so 200 becomes 132.
     */
    private static int sideScore(
            int i, boolean z) {

        int i1 = 0;

        if (i == 10) {
            return 100;
        }

        for (int i2 = 0; i2 < 5; i2++) {

            int i3;

            i1 = (i3 = i1 + entryColors[i][i2]) +

                    bonusTable[i][i2];
        }

        if (z) {
            i1 = i1 * 66 / 100;
        }

        return i1;
    }

    /** Decides the other matches of a level at random, weighted by each side's strength. */
    private static void resolveRound(int i) {

        for (int i1 = 0; i1 < bracket[i].length; i1 += 2) {

            int left = pickWinner(i, i1);

            int right = pickWinner(i, i1 + 1);

            // In double mode a tree position is a team of two slots, so it is doubled to its first
            // slot and the partner's score is added.
            if (isDoubleMode()) {

                left <<= 1;

                right <<= 1;
            }

            int i2 = 0 + sideScore(slotOrder[left],

                    palettes[left][0] != -1);

            int i3 = 0 + sideScore(slotOrder[right],

                    palettes[right][0] != -1);

            if (isDoubleMode()) {

                i2 += sideScore(slotOrder[left + 1],

                        palettes[left + 1][0] != -1);

                i3 += sideScore(slotOrder[right + 1],

                        palettes[right + 1][0] != -1);
            }

            // The chance of a win is i2 out of i2 + i3 + 1 draw values. For 132 against 200 that
            // is 132 of 333, about 40%. The winner is marked with 2.
            if (randomRange(0, i2 + i3) < i2) {
                bracket[i][i1] = 2;
            } else {
                bracket[i][i1 + 1] = 2;
            }
        }
    }

    /** Index of the other slot in the same pair. */
    private static int siblingOf(int i) {
        if ((i & 1) == 0) {
            return i + 1;
        }

        return i - 1;
    }

    /** Follows the winners back to the first level to find who holds a position. */
    private static int pickWinner(int i, int i1) {
        if (i == treeDepth()) {
            return i1;
        }

        int i2 = i1 << 1;

        // The higher score advances; on a tie the even position does.
        if (bracket[i - 1][i2] < bracket[i - 1][i2 + 1]) {
            i2++;
        }

        return pickWinner(i - 1, i2);
    }

    /**
     * Position of the player at level i. Shift binds looser than + and -, so the whole sum is the
     * shift count. For example, slot 5 at one level above the first, in singles, is position 2.
     */
    private static int slotAt(int i) {
        return selectedSlot >>

                i - treeDepth() + (isDoubleMode() ? 1 : 0);
    }

    /**
     * Slots in a bracket of i rounds, again as 1 << (i + mode). 3 rounds in singles and 2 in
     * doubles both give 8.
     */
    private static int slotCountAt(int i) {
        return 1 << i + (isDoubleMode() ? 1 : 0);
    }

    private static void resetState() {

        for (int i = 0; i < bracket.length; i++) {
            for (int i1 = 0; i1 < bracket[i].length; i1++) {
                bracket[i][i1] = 0;
            }
        }

        columnCount = 0;

        highlightOn = false;

        keyHeld = false;

        lastDelta = 0;

        fadeAmount = 0;
    }

    /**
     * Bracket level of the current round; each bracket holds cellIndex rounds.
     */
    private static int currentLevel() {
        return treeDepth() + columnCount % cellIndex;
    }

    /**
     * The bracket has 3 levels (8, 4, 2 positions). A shorter bracket starts deeper, so its last
     * round still lands on the 2-position level.
     */
    private static int treeDepth() {
        return 3 - lastRoundSize();
    }

    /**
     * Rounds in the current bracket: cellIndex for full brackets, the remainder for the last one.
     * For example, hitCountC 7 with cellIndex 3 gives brackets of 3, 3 and 1. Once every round is
     * played it returns hitCountC % cellIndex.
     */
    private static int lastRoundSize() {
        if (columnCount / cellIndex < hitCountC / cellIndex) {
            return cellIndex;
        }

        return hitCountC % cellIndex;
    }

    private static void saveSlot(int[] buffer, int i) {
        buffer[0] = slotOrder[i];

        buffer[1] = palettes[i][0];

        buffer[2] = palettes[i][1];
    }

    private static void restoreSlot(int[] buffer, int i) {
        slotOrder[i] = (byte) buffer[0];

        palettes[i][0] = (byte) buffer[1];

        palettes[i][1] = (byte) buffer[2];
    }

    private static void advanceRound() {
        columnCount++;

        int level = currentLevel();

        int firstLevel = treeDepth();

        // a bracket is finished: carry the player over into a new one
        if (columnCount < hitCountC &&

                level == firstLevel) {

            // The player's entry and name pair must be saved before clearBracket wipes slotOrder
            // and palettes. They are restored before placeSlot, so selectedSlot is kept rather
            // than drawn again.
            saveSlot(keyCodes, selectedSlot);

            if (isDoubleMode()) {
                saveSlot(tileOffsetsX, siblingOf(
                        selectedSlot));
            }

            clearBracket();

            selectedSlot = randomRange(0, slotCountAt(lastRoundSize()) - 1);

            restoreSlot(keyCodes, selectedSlot);

            if (isDoubleMode()) {
                restoreSlot(tileOffsetsX, siblingOf(selectedSlot));
            }

            // encodedBytes is not reset, so entries met in earlier brackets stay marked. hitCountA
            // raises the real-entry chance in placeSlot.
            hitCountA++;

            placeSlot(slotCountAt(lastRoundSize()), -1, -1);

            if (bonusActive) {
                updateBonusRound();
            }
        }
    }

    private static void clearBracket() {

        bracket = new byte[3][];

        bracket[0] = new byte[8];

        bracket[1] = new byte[4];

        bracket[2] = new byte[2];

        for (int i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = -1;

            palettes[i][0] = -1;

            palettes[i][1] = -1;
        }
    }

    /**
     * i is the total number of rounds, played in brackets of cellIndex rounds: 3 in singles, 2 in
     * doubles.
     */
    private static void startGame(int i) {
        hitCountC = i;

        columnCount = 0;

        hitCountA = 0;

        selectedSlot = -1;

        cellIndex = isDoubleMode() ? 2 : 3;

        for (int i1 = 0; i1 < encodedBytes.length; i1++) {
            encodedBytes[i1] = 0;
        }

        clearBracket();
    }

    public static boolean isDoubleMode() {
        if (currentSlots[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * i is the player's score and i1 the opponent's. The other matches of the level are decided
     * first, then the player's pair is overwritten with the real scores. A tie counts as a loss.
     */
    public static void recordResult(int i, int i1) {
        int level;

        if (!hasResult(level = currentLevel())) {
            resolveRound(level);
        }

        int slot;

        bracket[level][slot = slotAt(level)] = (byte) i;

        bracket[level][siblingOf(slot)] = (byte) i1;

        if (i > i1) {

            lastDelta = 1;

            advanceRound();
        } else {
            lastDelta = -1;
        }

        if (bonusActive) {

            keyTable[2] += i;

            keyTable[3] += i1;

            keyTable[4] += GameProfile.matchStats[2][0] +

                    GameProfile.matchStats[6][0];

            keyTable[5] += GameProfile.matchStats[9][0];

            fadeAmount += GameProfile.matchScore;

            transferRecord(true, 2);

            transferRecord(true, 3);

            setScreen(4);

            return;
        }

        transferRecord(true, 5);

        setScreen(6);
    }

    private static void drawAndHandleInput() {

        int i = 0;

        int i1 = 0;

        boolean doubleMode = isDoubleMode();

        int firstLevel = treeDepth();

        int level = currentLevel();

        int i2 = -1;

        int i3 = -1;

        int i4 = -1;

        // i marks the tournament as over, i1 a won last match, and i4 the message text; i2 and i3
        // pick the soft keys.
        if (!highlightOn) {
            if (lastDelta == 0) {
                i3 = 3;
            } else if (columnCount >= hitCountC) {

                i3 = 3;

                i4 = 131;

                i = 1;

                i1 = 1;

                // With every round played, lastRoundSize can give 0 and push treeDepth past the
                // bracket. Stepping back one round keeps the last bracket drawn.
                columnCount--;

                firstLevel = treeDepth();

                columnCount++;
            } else if (lastDelta > 0) {

                i1 = 1;

                if (level == 3) {
                    i4 = 134;
                }

                i3 = 3;
            } else if (bonusActive) {
                i4 = 133;

                i2 = -1;

                i3 = 3;
            } else {
                i4 = 130;

                i2 = 6;

                i3 = 5;
            }
        }

        drawScreen(getText(1, 33), i2, i3);

        int i5;

        // Row count: 1 << (3 - firstLevel + mode). For example, doubles starting at level 1 gives
        // 8 rows and a 165 px panel, centred on y 165.
        int i6 = (i5 = 1 << 3 - firstLevel +

                (doubleMode ? 1 : 0)) * 20 + 5;

        int i7 = 165 - i6 / 2;

        drawSlotList(5, i7, -1, -1, i5);

        // dragPos is zeroed each frame. The small button is drawn only if it is non-zero after
        // drawGraph and the last match was won.
        int[] y = dragPos;
        dragPos[1] = 0;
        y[0] = 0;

        int i8 = 12;

        if (doubleMode) {
            i8 = 22;
        }

        drawGraph(122, i7 + i8, 72 / (4 - firstLevel),

                i6 - (i8 << 1), bracket, firstLevel, 6052956, 16776960);

        int i9;

        if ((i9 = hitCountC % cellIndex) == 0) {
            i9 = cellIndex;
        }

        // The badge shows only during the last bracket, whose round count is i9.
        if (hitCountC - columnCount <= i9) {

            PageSource badge;

            (badge = buttonTexts[characterStats

                    [currentStage][5]]).drawSprite(graphics, 0, 0,

                    194 + badge.frameWidth(0) / 2, 136 + badge.frameHeight(0));
        }

        if (dragPos[0] != 0 && i1 != 0) {
            drawSmallButton(dragPos[0], dragPos[1]);
        }

        int i10;

        if ((i10 = hitCountC - columnCount) > 0) {

            Object o = null;

            String s;

            if (i10 <= 3) {
                s = getText(1, 128 - (i10 - 1));
            } else {
                s = new StringBuffer().append(formatRank(columnCount + 1))

                        .append(getText(1, 197)).toString();
            }

            smallFont.measure(s);

            fillColorRect(6052956,

                    240 - (PageSource.measuredWidth + 4),

                    48, PageSource.measuredWidth + 4, PageSource.measuredHeight + 4);

            smallFont.setPalette(0);

            smallFont.drawString(graphics, s, 237, 50, 24);
        }

        if (!highlightOn && lastDelta != 0 && i4 != -1) {

            String s = getText(1, i4);

            smallFont.measure(s);

            int i11 = (240 - (PageSource.measuredWidth + 16)) / 2;

            int i12 = (300 - (PageSource.measuredHeight + 16)) / 2;

            graphics.setColor(1613039);

            graphics.drawRect(i11, i12,

                    PageSource.measuredWidth + 16, PageSource.measuredHeight + 16);

            fillColorRect(6052956, i11 + 1, i12 + 1,

                    PageSource.measuredWidth + 15, PageSource.measuredHeight + 15);

            smallFont.setPalette(1);

            smallFont.drawMultiline(graphics, s, 120, i12 + 10, 17);
        }

        if (i2 >= 0 &&

                (keyState & 0x8000) != 0 && !highlightOn) {

            // Reduces to: not finished, last match not won, and no bonus round.
            if (i == 0 && (i != 0 ||

                    i1 == 0) && !bonusActive) {

                resetState();

                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (i != 0) {

                if (bonusActive) {

                    int i11 = currentStage > 3 ? 0 : 1;

                    keyTable[i11]++;

                    transferRecord(true, 2);

                    showResult(false);
                } else {

                    showMainMenu(true);

                    setScreen(5);
                }
            } else if (!highlightOn) {

                // A retry clears only the player's pair at this level and keeps the other results.
                if (hasResult(level)) {

                    int slot;

                    bracket[level][slot =
                            slotAt(level)] = 0;

                    bracket[level][siblingOf(slot)] = 0;

                    if (i1 == 0 &&

                            bonusActive) {
                        showResult(false);
                    }
                }

                highlightOn = true;

                cursorPos = 0;
            }
        }

        if (keyHeld) {

            if (i == 0) {

                int i11 = 0;

                int opponent;

                // The opponent is the sibling slot at the first level, and the winner of the
                // sibling position deeper in the tree.
                if (level == firstLevel) {
                    opponent = siblingOf(selectedSlot);
                } else {
                    opponent = pickWinner(level, siblingOf(slotAt(level)));
                }

                anchorX = slotOrder[selectedSlot];

                if (doubleMode) {

                    // At the first level of doubles a match covers four slots. The opposing team
                    // is the other half of that group: slot 1 faces slots 2 and 3.
                    if (level == firstLevel) {

                        int i12 = opponent / 4;

                        if (opponent % 4 < 2) {
                            opponent = i12 * 4 + 2;
                        } else {
                            opponent = i12 * 4;
                        }
                    } else {
                        opponent <<= 1;
                    }

                    int opponentPartner = siblingOf(opponent);

                    int partner = siblingOf(

                            selectedSlot);

                    choiceD =

                            slotOrder[partner];

                    focusIndex =

                            palettes[partner][0];

                    gameTwoScore =

                            palettes[partner][1];

                    clickedIndex =

                            slotOrder[opponentPartner];

                    currentServer =

                            palettes[opponentPartner][0];

                    ballState =

                            palettes[opponentPartner][1];
                }

                choiceB = slotOrder[opponent];

                choiceC = palettes[opponent][0];

                prevButton = palettes[opponent][1];

                returnToTitle();
            }

            highlightOn = false;

            keyHeld = false;
        }
    }

    /**
     * Moves within charGrid, wrapping at each edge, and returns the character now under the
     * cursor.
     */
    private static int moveCursor(int i) {

        switch (i) {

            case 8256:

                if (buttonState >=

                        charGrid[0].length - 1) {
                    buttonState =

                            0;
                } else {
                    buttonState++;
                }

                break;

            case 4112:

                if (buttonState <= 0) {
                    buttonState =

                            charGrid[0].length - 1;
                } else {
                    buttonState--;
                }

                break;

            case 2304:

                if (cacheFlagA >= charGrid.length - 1) {
                    cacheFlagA = 0;
                } else {
                    cacheFlagA++;
                }

                break;

            case 1028:

                if (cacheFlagA <= 0) {
                    cacheFlagA = charGrid.length - 1;
                } else {
                    cacheFlagA--;
                }

                break;
        }

        return charGrid[cacheFlagA][buttonState];
    }

    /**
     * Outline that leaves out the four corner pixels.
     */
    private static void drawFrame(

            int i, int i1, int i2, int i3, int i4) {
        graphics.setColor(i);

        graphics.drawLine(i1, i2 + 1, i1, i2 + 1 + i4 - 2);

        graphics.drawLine(i1 + 1, i2 + i4,

                i1 + 1 + i3 - 2, i2 + i4);

        graphics.drawLine(i1 + i3, i2 + 1,

                i1 + i3, i2 + 1 + i4 - 2);

        graphics.drawLine(i1 + 1, i2,

                i1 + 1 + i3 - 2, i2);
    }

    private static void resetCursor() {
        cacheFlagA = 0;

        buttonState = 0;

        delay = 20;
    }

    private static void drawNameEntry() {

        drawScreen(getText(1, 176),

                2, playerName.length() < 3 ? -1 : 1);

        String s = getText(1, 176);

        int i = smallFont.stringWidth(s) + 4;

        drawLabel(s, 240 - i >> 1,

                70, i, 16, 1613039, smallFont, 0, 3);

        fillColorRect(

                playerName.length() >= 6 ? 16773120 : 1613039,

                80, 116, 80, 14);

        drawLabel(playerName, 81, 117,

                78, 12, 6052956, bodyFont, 0, 6);

        int cellWidth = bodyFont.frameWidth(0);

        int i1 = bodyFont.frameHeight(0) + 4;

        fillColorRect(1613039, 54, 162, 136, 76);

        fillColorRect(6052956, 55, 163, 134, 74);

        for (int i2 = 0; i2 < charGrid.length; i2++) {
            for (int i3 = 0; i3 < charGrid[i2].length;

                 i3++) {

                bodyFont.drawString(graphics,

                        String.valueOf((char) charGrid[i2][i3]),

                        58 + i3 * cellWidth, 166 + i2 * i1, 20);
            }
        }

        drawFrame(16773120, 56 + buttonState * cellWidth,

                164 + cacheFlagA * i1, cellWidth, i1);

        int i2 = -1;

        // Only one direction is taken per frame, checked in this order.
        if ((keyState & 1028) != 0) {
            i2 = 1028;
        } else if ((keyState & 2304) != 0) {
            i2 = 2304;
        } else if ((keyState & 4112) != 0) {
            i2 = 4112;
        } else if ((keyState & 8256) != 0) {
            i2 = 8256;
        }

        // skip blank cells of the letter grid
        for (int i3 = 32; i3 == 32;

             i3 = moveCursor(i2)) {
        }

        if ((keyState & 0x8000) != 0) {

            startSlotEditor();

            return;
        }

        // Confirming needs at least 3 characters; the name box changes colour at the 6-character
        // limit.
        if ((keyState & 65536) != 0 && playerName.length() >= 3) {

            initPlayScreen();

            return;
        }

        if ((keyState & 32) != 0) {

            char letter;

            // 'b' in the grid acts as backspace
            if ((letter = (char) charGrid[cacheFlagA][buttonState]) ==

                    'b' && playerName.length() > 0) {

                playerName = playerName.substring(0,

                        playerName.length() - 1);
            } else if (playerName.length() < 6 &&

                    letter != 'b') {

                playerName = new StringBuffer().append(playerName)

                        .append(letter).toString();
            }
        }
    }
}
