import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Layout extends Canvas implements Runnable, PlayerListener {
    public static boolean running = false;
    static String[] menuLabels;
    static String[] labelTexts;
    static String[] firstTextList;
    static String[] secondTextList;
    static int[][] layoutTable;
    static int[][] positionTable;
    static int[][] statsTable;
    static int[][] rosterTable;
    static int[] flags;
    private static PageSource[] paletteSprites;
    public static int[][] gridData;
    public static byte[] nameBytes;
    public static boolean adsEnabled;
    private static byte[][] adResources;
    private static Image backdrop;
    private static PageSource adSprite;
    private static PageCursor adCursorActive;
    private static PageCursor adCursorIdle;
    static String[] adProperties;
    public static int[][] adGroups;
    public static int adGroupCount;
    private static int pendingState;
    static String[] extraTexts;
    static int frameIndex;
    static int selectedIndex;
    private static int[] scratchValues;
    private static boolean pausedFlag;
    private static boolean menuFlag;
    private static int menuOffset;
    private static byte[][] menuValues;
    private static PageCursor activePanel;
    private static PageCursor secondaryPanel;
    private static boolean armed;
    private static boolean active;
    private static byte[][] textBanks;
    private static final PageSource[] fixedSprites;
    static Graphics graphics;
    static int sessionCount;
    public static final int[] colorPalette;
    public static int frameCounter;
    static int loadStep;
    private static int targetState;
    private static Image backgroundImage;
    private static int subState;
    public static PageSource mainFont;
    public static PageSource titleFont;
    public static PageSource smallFont;
    public static PageSource currentFont;
    public static PageSource altFont;
    public static PageSource altSmallFont;
    public static PageSource savedFont;
    public static PageSource splashSprite;
    public static PageSource splashOverlay;
    public static PageSource markerSprite;
    public static PageSource arrowSprite;
    private static PageSource animSpritesA;
    private static PageSource animSpritesB;
    public static PageSource extraSprite;
    static int keyState;
    static int previousKeys;
    static int timer;
    static int delay;
    public static int gameMode;
    public static long startTime;
    private static int tipOverride;
    public static Match match;
    public static int[] matchSettings;
    private static String[][] optionLists;
    public static int[] optionValues;
    private static String[][] setupOptionLists;
    static GameFlow flow;
    public static int cursor;
    private static int counterAi;
    private static int[] columnPositions;
    private static int[] rowPositions;
    private static PageCursor leftPanel;
    private static PageCursor rightPanel;
    private static int panelSelection;
    private static Image[] iconImages;
    public static int pickedItem;
    public static int pickedPlayer;
    public static int tipIndex;
    public static int pickedRow;
    public static int pickedColumn;
    public static int markedItem;
    public static int pickedTarget;
    public static int pickedSource;
    static PageSource[] buttonTexts;
    private static int pickCount;
    public static int hoverIndex;
    public static int markedRow;
    public static int markedColumn;
    public static int markedTarget;
    static int levelIndex;
    static int[][] levelTable;
    public static int[] slotChoices;
    public static boolean needsRedraw;
    static boolean altSaveMode;
    static byte levelLimit;
    static byte levelStart;
    private static byte pendingChoice;

    // Runs one step of the loading sequence; returns the progress in percent, or -1 when finished.
    private static int runLoadStep() {
        switch (loadStep) {
            case 1:
                if (delay == 2) {
                    splashOverlay = loadSprite(null, false, 1, false);
                    prepareSplash();
                    closeResource();
                }
                break;
            case 3:
                PageSource.configure(new int[]{128});
                loadResource("/d2", true);
                if (textBanks[0] == null) {
                    loadTextTable(0, readResource(2, (byte[]) null), readResource(3, (byte[]) null));
                    firstTextList = getTexts(0, 40, 54);
                    secondTextList = getTexts(0, 55, 69);
                }
                releaseResource(3);
                releaseResource(2);
                if (textBanks[1] == null) {
                    loadTextTable(1, readResource(0, (byte[]) null), readResource(1, (byte[]) null));
                    initTextData();
                }
                releaseResource(1);
                releaseResource(0);
                break;
            case 5:
                if (splashSprite == null) {
                    splashSprite = loadSprite(null, false, 4, false);
                }
                // The splash palette depends on the state: 0 when delay is 2, else 1.
                splashSprite.setPalette(delay == 2 ? 0 : 1);
                releaseResource(4);
                break;
            case 7:
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(240, 300);
                    splashSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
                    needsRedraw = true;
                }
                break;
            case 9:
                if (mainFont == null) {
                    mainFont = loadSprite(null, false, 6, false);
                    mainFont.data = readResource(5, (byte[]) null);
                    releaseResource(5);
                    mainFont.buildCache();
                    smallFont = loadSprite(null, false, 7, false);
                    // smallFont, titleFont and currentFont share one data array with mainFont, so
                    // releasing one frees data the others use.
                    smallFont.data = mainFont.data;
                    smallFont.buildCache();
                    titleFont = loadSprite(null, false, 8, false);
                    titleFont.data = mainFont.data;
                    titleFont.buildCache();
                    currentFont = loadSprite(null, false, 9, false);
                    currentFont.data = mainFont.data;
                    updateControls(1);
                    altFont = loadSprite(null, false, 11, false);
                    altFont.data = readResource(10, (byte[]) null);
                    releaseResource(10);
                    altSmallFont = loadSprite(null, false, 12, false);
                    altSmallFont.data = altFont.data;
                    // savedFont keeps the first sprite loaded as currentFont (resource 9), and
                    // only the first time; currentFont is then switched to mainFont.
                    if (savedFont == null) {
                        savedFont = currentFont;
                    }
                    currentFont = mainFont;
                    break;
                }
                // Fonts are already loaded, so the loop releases their resources. The next step is
                // then case 13, skipping case 11; case 13 uses the existing markerSprite and
                // arrowSprite.
                for (int resource = 5; resource <= 15; resource++) {
                    releaseResource(resource);
                }
                loadStep = 12;
                break;
            case 11:
                markerSprite = loadSprite(null, false, 14, false);
                arrowSprite = loadSprite(null, false, 15, false);
                break;
            case 13:
                {
                    titleFont.setPalette(0);
                    applyStyle(0);
                    markerSprite.prepareImages(0);
                    arrowSprite.prepareImages(0);
                    optionLists = new String[5][];
                    optionLists[0] = getTexts(1, 90, 91);
                    optionLists[1] = getTexts(1, 93, 95);
                    optionLists[2] = new String[5];
                    for (int i = 2; i <= 6; i++) {
                        optionLists[2][i - 2] = String.valueOf(i);
                    }
                    optionLists[3] = new String[2];
                    // Fills "1" and "3" at indexes 0 and 1.
                    for (int i = 1; i <= 3; i += 2) {
                        optionLists[3][i / 2] = String.valueOf(i);
                    }
                    optionLists[4] = getTexts(1, 97, 99);
                    setupOptionLists = new String[5][];
                    setupOptionLists[0] = getTexts(0, 18, 19);
                    // The setup lists share arrays with optionLists, so changing one changes both.
                    setupOptionLists[1] = optionLists[2];
                    setupOptionLists[2] = optionLists[3];
                    setupOptionLists[3] = optionLists[1];
                    setupOptionLists[4] = getTexts(1, 104, 105);
                    iconImages[0] = Image.createImage(125, 65);
                    PageSource sprite;
                    (sprite = loadSprite("/d3", false, 0, true)).drawFrame(iconImages[0].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 15:
                {
                    iconImages[1] = Image.createImage(125, 65);
                    PageSource sprite;
                    (sprite = loadSprite("/d3", false, 0, true)).setPalette(1);
                    sprite.drawFrame(iconImages[1].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 17:
                {
                    iconImages[2] = Image.createImage(125, 65);
                    PageSource sprite;
                    (sprite = loadSprite("/d3", false, 0, true)).setPalette(2);
                    sprite.drawFrame(iconImages[2].getGraphics(), 9, 0, 0, 0, 0, 0);
                    // "/d3" stays open from step 13 until this third icon is drawn.
                    closeResource();
                    break;
                }
            case 19:
                buttonTexts = new PageSource[5];
                // Opening "/st" here lets entries 1-4 read from the same open resource.
                buttonTexts[0] = loadSprite("/st", true, 0, false);
                for (int index = 1; index < 5; index++) {
                    buttonTexts[index] = loadSprite(null, false, 0 + index, index >= 4);
                }
                break;
            case 21:
                {
                    loadResource("/ads", true);
                    if (textBanks[4] == null) {
                        loadTextTable(4, readResource(4, (byte[]) null), readResource(5, (byte[]) null));
                    }
                    adProperties = new String[13];
                    adGroups = new int[7][];
                    int firstGroupSize = 0;
                    int secondGroupSize = 0;
                    int singleCount = 0;
                    int trailingCount = 0;
                    for (int key = 0; key < 13; key++) {
                        String appProperty;
                        if ((appProperty = ((MIDlet) GloftTO2007.instance).getAppProperty(getText(4, 3 + key))) != null) {
                            // Values are trimmed and lowercased so "del" and "no" match in any
                            // case and with spaces.
                            appProperty = appProperty.trim().toLowerCase();
                        }
                        adProperties[key] = appProperty;
                        // Keys 0-2 each get their own row for any value except "del", even "no" or
                        // "". Keys 3-6 share one row, and so do keys 7-10. Key 11 needs a value
                        // other than "no" or "". Key 12 only needs a value other than "del".
                        if (appProperty != null && appProperty.compareTo("del") != 0) {
                            if (key <= 2) {
                                singleCount++;
                                adsEnabled = true;
                            } else if (key <= 6) {
                                if (appProperty.compareTo("no") != 0 && appProperty.compareTo("") != 0) {
                                    firstGroupSize++;
                                    adsEnabled = true;
                                }
                            } else if (key <= 10) {
                                if (appProperty.compareTo("no") != 0 && appProperty.compareTo("") != 0) {
                                    secondGroupSize++;
                                    adsEnabled = true;
                                }
                            } else if (key <= 12
                                    && (appProperty.compareTo("no") != 0 && appProperty.compareTo("") != 0 || key != 11)) {
                                trailingCount++;
                                adsEnabled = true;
                            }
                        }
                    }
                    if (singleCount != 0) {
                        for (int slot = 0; slot < singleCount; slot++) {
                            adGroups[slot] = new int[1];
                        }
                    }
                    int nextRow = singleCount;
                    int secondGroupRows = 0;
                    int firstGroupRows = 0;
                    if (firstGroupSize != 0) {
                        adGroups[nextRow] = new int[firstGroupSize];
                        firstGroupRows = 1;
                        nextRow++;
                    }
                    if (secondGroupSize != 0) {
                        adGroups[nextRow] = new int[secondGroupSize];
                        secondGroupRows = 1;
                        nextRow++;
                    }
                    if (trailingCount != 0) {
                        for (int slot = 0; slot < trailingCount; slot++) {
                            adGroups[nextRow + slot] = new int[1];
                        }
                    }
                    // Row order is singles, then the first group, then the second group, then
                    // trailing keys. Example: keys 0 and 2, keys 4 and 5, and key 12 set give
                    // {0},{2},{4,5},{12}, with adGroupCount 4. At most 3 + 1 + 1 + 2 = 7 rows, the
                    // size of adGroups.
                    adGroupCount = nextRow + trailingCount;
                    int singleRow = 0;
                    for (int key = 0; key <= 2; key++) {
                        if (adProperties[key] != null && adProperties[key].compareTo("del") != 0) {
                            adGroups[singleRow][0] = key;
                            singleRow++;
                        }
                    }
                    int firstPos = 0;
                    for (int key = 3; key <= 6; key++) {
                        // The row length was counted above with the no/empty rule. hasText must
                        // accept exactly the same values, or this write runs past the row or
                        // leaves zeros.
                        if (hasText(adProperties[key])) {
                            adGroups[singleCount][firstPos] = key;
                            firstPos++;
                        }
                    }
                    int secondPos = 0;
                    for (int key = 7; key <= 10; key++) {
                        if (hasText(adProperties[key])) {
                            adGroups[singleCount + firstGroupRows][secondPos] = key;
                            secondPos++;
                        }
                    }
                    int trailingRow = singleCount + firstGroupRows + secondGroupRows;
                    for (int key = 11; key <= 12; key++) {
                        if (adProperties[key] != null && adProperties[key].compareTo("del") != 0
                                && (adProperties[key].compareTo("no") != 0 && adProperties[key].compareTo("") != 0 || key != 11)) {
                            adGroups[trailingRow][0] = key;
                            trailingRow++;
                        }
                    }
                    // adSprite, the cursors and adResources exist only when some key enabled ads.
                    // releaseMenuAssets relies on this before calling adSprite.release.
                    if (adsEnabled) {
                        if (adSprite == null) {
                            adSprite = new PageSource();
                            adSprite.load(readResource(0, (byte[]) null), 0);
                        }
                        adSprite.prepareImages(0);
                        releaseResource(0);
                        adCursorActive = new PageCursor(adSprite, 1, 0);
                        adCursorIdle = new PageCursor(adSprite, 0, 0);
                        adResources = new byte[3][];
                        for (int part = 0; part < 3; part++) {
                            adResources[part] = readResource(1 + part, (byte[]) null);
                            releaseResource(1 + part);
                        }
                    }
                    closeResource();
                    break;
                }
            case 23:
                animSpritesA = loadSprite("/s3", true, 0, true);
                animSpritesA.setMode(4);
                animSpritesA.prepareImages(0);
                break;
            case 25:
                animSpritesB = loadSprite("/s4", true, 0, true);
                animSpritesB.setMode(4);
                animSpritesB.prepareImages(0);
                if (extraSprite == null) {
                    extraSprite = loadSprite("/s1", false, 6, true);
                }
                setPanelFocus(0, 0);
                break;
            case 27:
                loadLastAssets();
                break;
            default:
                refreshScreen();
                break;
        }
        // Step 27 ends loading at once unless delay is 8. With delay 8 it keeps going until the
        // current tip has been shown for 3 seconds.
        if (loadStep >= 27 && (delay != 8 || System.currentTimeMillis() - startTime > 3000L)) {
            return -1;
        }
        if (delay == 8 && loadStep >= 3) {
            if (loadStep == 3) {
                // The first three sessions always show tip 0.
                if (sessionCount <= 3) {
                    tipIndex = 0;
                } else {
                    tipIndex = randomInt(0, 4);
                }
                needsRedraw = true;
                startTime = System.currentTimeMillis();
            } else if (loadStep == 16) {
                if (System.currentTimeMillis() - startTime > 3000L) {
                    // tipOverride is set by updateMatch after a finished match meeting its score
                    // condition, and forces tip 5 instead of a random one.
                    if (tipOverride != 0) {
                        tipIndex = 5;
                    } else {
                        // Draws again until the tip differs from the last one. This loops forever
                        // if randomInt(0, 4) can only return one value.
                        int previousTip = tipIndex;
                        while (previousTip == tipIndex) {
                            tipIndex = randomInt(0, 4);
                        }
                    }
                    needsRedraw = true;
                    startTime = System.currentTimeMillis();
                } else {
                    // Holds loading at step 16 until the tip picked at step 3 has been up for 3
                    // seconds, because the increment below brings the counter back to 16.
                    loadStep--;
                }
            }
        }
        if (needsRedraw && delay != 2) {
            drawTitle(getText(0, 20), -1, -1);
            if (delay == 8 && loadStep >= 3) {
                drawHint(getText(1, 136 + tipIndex), false);
            }
        }
        // The counter advances on every call, so even steps fall to the default case and only
        // refresh the screen. The value is the percent for the next step: leaving step 13 returns
        // 14 * 100 / 27 = 51. Once past 27 this exceeds 100 (28 gives 103), which updateLoading
        // clamps.
        return ++loadStep * 100 / 27;
    }

    private static void releaseMenuAssets() {
        backgroundImage = null;
        optionLists = (String[][]) null;
        setupOptionLists = (String[][]) null;
        if (adsEnabled) {
            adSprite.release(true);
            adSprite = null;
            adCursorActive = null;
            adCursorIdle = null;
            adResources = (byte[][]) null;
        }
        adGroups = (int[][]) null;
        adProperties = null;
        freeTextBank(4);
        freeTextBank(1);
        animSpritesA = null;
        animSpritesB = null;
        for (int index = 0; index < iconImages.length; index++) {
            iconImages[index] = null;
        }
        buttonTexts = null;
        PageSource.clearCache();
        clearCaches();
        // Marker and arrow sprites are released but their references are kept for the next load.
        arrowSprite.release(true);
        markerSprite.release(true);
        leftPanel = null;
        rightPanel = null;
        activePanel = null;
        secondaryPanel = null;
    }

    private static PageCursor createPanel() {
        PageCursor panel;
        initPanel(panel = new PageCursor(null, 0, 0));
        return panel;
    }

    private static void openPanelMenu() {
        setMenu(2, getTexts(1, 52, 61), getText(1, 29), null);
        panelSelection = -1;
        cursor = 2;
        leftPanel = createPanel();
        rightPanel = createPanel();
        activePanel = createPanel();
        secondaryPanel = createPanel();
        setPanelFocus(cursor, 0);
        for (int index = 0; index < 4; index++) {
            // All four slots start unchosen.
            slotChoices[index] = -1;
        }
        delay = 13;
        needsRedraw = true;
    }

    private static void openLevelMenu() {
        setMenu(2, getTexts(1, 52, 61), getText(1, 29), null);
        hoverIndex = -1;
        cursor = 2;
        // Expert mode reads column 4 of the level row, otherwise column 3.
        applySetting(levelTable[levelIndex][isExpertMode() ? 4 : 3]);
        leftPanel = createPanel();
        setPanelFocus(cursor, 0);
        // Level 13 goes to state 15 and skips the panel menu.
        if (levelIndex != 13) {
            openPanelMenu();
        } else {
            delay = 15;
        }
        subState = 0;
        needsRedraw = true;
    }

    private static void enterBattle(boolean save) {
        delay = 18;
        if (save) {
            // altSaveMode moves records 2 and 3 and commits 4; otherwise record 5 is moved and 6
            // committed.
            if (altSaveMode) {
                transferRecord(true, 2);
                transferRecord(true, 3);
                commitRecord(4);
            } else {
                transferRecord(true, 5);
                commitRecord(6);
            }
        }
        // Columns 5 and 6 of the level row pick the button sprite (0-4) and its palette.
        buttonTexts[levelTable[levelIndex][5]].setPalette(levelTable[levelIndex][6]);
        needsRedraw = true;
        resetKeyState();
    }

    private static void openSetupMenu() {
        int[] columnWidths = {106, 40, 40, 114, 64};
        setMenuData(new String[]{getText(1, 101), getText(1, 86), getText(1, 87), getText(1, 85), getText(1, 102)}, setupOptionLists, optionValues, columnWidths, 0, null);
        delay = 26;
        cursor = 0;
        needsRedraw = true;
    }

    private static void initRewardScreen() {
        delay = 12;
        matchSettings[1] = optionValues[3];
        matchSettings[2] = optionValues[1];
        matchSettings[3] = optionValues[2];
        int[] columnWidths = null;
        int[] values = null;
        String[] labels = null;
        String[][] options = (String[][]) null;
        int[] rowMap = null;
        // In other modes every argument stays null.
        if (gameMode == 5) {
            columnWidths = new int[]{115, 115, 40, 40, 156};
            labels = getTexts(1, 84, 88);
            options = optionLists;
            values = matchSettings;
        } else if (gameMode == 6) {
            columnWidths = new int[]{228, 115, 115, 30, 30, 156};
            (labels = new String[6])[0] = null;
            System.arraycopy(getTexts(1, 84, 88), 0, labels, 1, 5);
            (options = new String[6][])[0] = getTexts(1, 143, 156);
            options[0][13] = getText(1, 157);
            System.arraycopy(optionLists, 0, options, 1, 5);
            (values = new int[6])[0] = 0;
            levelIndex = 0;
            matchSettings[2] = levelTable[levelIndex][1];
            matchSettings[3] = levelTable[levelIndex][2];
            matchSettings[4] = levelTable[levelIndex][0];
            // values is shifted one place so values[i + 1] matches matchSettings[i] beside the
            // added row.
            System.arraycopy(matchSettings, 0, values, 1, 5);
            rowMap = new int[]{3, 4, 5};
        }
        setMenuData(labels, options, values, columnWidths, 0, rowMap);
        needsRedraw = true;
    }

    private static void resetPicks() {
        pickedItem = -1;
        pickedPlayer = -1;
        pickedRow = -1;
        pickedColumn = -1;
        pickedTarget = -1;
        pickedSource = -1;
        pickCount = 0;
        resetMenuState();
    }

    private static void showMainMenu(boolean checkSave) {
        resetPicks();
        delay = 7;
        rightPanel = null;
        leftPanel = null;
        String[] items;
        if (adsEnabled) {
            items = new String[11];
            for (int index = 0; index < 6; index++) {
                items[index] = getText(1, index + 4);
            }
            items[6] = getText(4, 0);
            // The ads entry takes position 6, so later items use text index - 1 and texts 4-13
            // still appear. For example, items[7] is text 10.
            for (int index = 7; index < 11; index++) {
                items[index] = getText(1, index + 4 - 1);
            }
            setMenu(1, items, getText(1, 3), null);
            if (hasRecord(12)) {
                transferRecord(false, 12);
            }
        } else {
            items = getTexts(1, 4, 13);
        }
        setMenu(1, items, getText(1, 3), null);
        if (counterAi == 1) {
            restoreMenu();
        }
        counterAi = 0;
        needsRedraw = true;
        if (checkSave) {
            // Only the first call with checkSave clears the selection and records setting 5. Both
            // branches return before resetKeyState.
            if (!isUnlocked(5)) {
                setSelection(-1);
                saveSetting(5, 1);
                resetKeyState();
                return;
            }
            return;
        }
        resetKeyState();
    }

    private static void openInfoScreen() {
        delay = 37;
        needsRedraw = true;
    }

    private static void openListMenu() {
        String[] items = new String[5];
        flags = new int[5];
        items[0] = getText(1, 16);
        flags[0] = 0;
        items[1] = getText(1, 17);
        flags[1] = 1;
        items[2] = getText(1, 18);
        flags[2] = 2;
        items[3] = getText(1, 19);
        flags[3] = 3;
        items[4] = getText(1, 20);
        flags[4] = 4;
        setMenu(1, items, getText(1, 15), null);
        delay = 30;
        needsRedraw = true;
        resetKeyState();
    }

    private static void openChapterMenu() {
        int[] lockedRows = null;
        byte levelCount = GameFlow.levelCount;
        byte unlockedLevel = GameFlow.unlockedLevel;
        // Lists every level above the unlocked one. Example: levelCount 5 and unlockedLevel 1 give
        // locked rows {2, 3, 4}. It stays null when nothing is locked.
        if (levelCount - 1 > unlockedLevel) {
            lockedRows = new int[levelCount - 1 - unlockedLevel];
            for (int level = unlockedLevel + 1; level < levelCount; level++) {
                lockedRows[level - unlockedLevel - 1] = level;
            }
        }
        setMenu(1, getTexts(1, 23, 27), getText(1, 22), lockedRows);
        delay = 32;
        needsRedraw = true;
    }

    private static void launchMatch() {
        // Menu assets are freed before the Match is created and loaded, so both are never held at
        // once.
        releaseMenuAssets();
        flow = null;
        setSelection(-1);
        clearSession();
        refreshScreen();
        if (match == null) {
            match = new Match();
        }
        Match.selectedOption = matchSettings[4];
        // State 10 makes updateLoading drive Match.loadStep.
        beginLoading(10);
    }

    private static void initMenuScreen() {
        activePanel = new PageCursor(animSpritesA, 3, 0);
        loadPalette(colorPalette, nameBytes);
        activePanel.source.applyColors(colorPalette, 0, null);
        createMenus();
        if (menuValues == null) {
            int index = 8;
            menuValues = new byte[8][2];
            menuValues[0][1] = (byte) menuLabels.length;
            menuValues[1][1] = 3;
            for (; index < menuValues.length; index++) {
                menuValues[2][1] = 1;
            }
        }
        // Checked before delay is changed below: entering from the main menu (state 7) resets
        // every stored selection.
        if (delay == 7) {
            for (int index = 0; index < menuValues.length; index++) {
                menuValues[index][0] = 0;
            }
        }
        cursor = 0;
        active = false;
        armed = false;
        delay = 21;
        needsRedraw = true;
    }

    private static void initLevelScreen() {
        activePanel = new PageCursor(animSpritesA, 3, 0);
        loadPalette(colorPalette, nameBytes);
        activePanel.source.applyColors(colorPalette, 0, null);
        leftPanel = new PageCursor(markerSprite, 5, 0);
        rightPanel = new PageCursor(markerSprite, 6, 0);
        cursor = 0;
        pendingChoice = -1;
        delay = 22;
        // Stored as a byte, so levelLimit below 2 gives a negative start.
        levelStart = (byte) (levelLimit - 2);
        needsRedraw = true;
        transferRecord(true, 2);
    }

    // Draws a five-point stat chart around the given centre; stats scale each corner.
    private static void drawStatPentagon(int[] stats, int scale, int centerX, int centerY, int color) {
        // Corners scale linearly with each stat. With scale 10, a stats[0] of 50 puts the top
        // corner 100 pixels above the centre. Integer division truncates toward the centre.
        int lowerRightX = centerX + scale * stats[2] * 59 / 500;
        int lowerRightY = centerY + scale * stats[2] * 81 / 500;
        int lowerLeftX = centerX - scale * stats[3] * 59 / 500;
        int lowerLeftY = centerY + scale * stats[3] * 81 / 500;
        int topX = centerX;
        int topY = centerY - scale * stats[0] / 5;
        int rightX = centerX + scale * stats[4] * 81 / 500;
        int rightY = centerY - scale * stats[4] * 30 / 500;
        int leftX = centerX - scale * stats[1] * 81 / 500;
        int leftY = centerY - scale * stats[1] * 30 / 500;
        // For this one colour, three triangles fanned from the lower-right corner fill the shape
        // grey. The fill comes before the outline so the outline stays on top.
        if (1613039 == color) {
            graphics.setColor(131, 131, 131);
            graphics.fillTriangle(lowerRightX, lowerRightY, rightX, rightY, topX, topY);
            graphics.fillTriangle(lowerRightX, lowerRightY, topX, topY, leftX, leftY);
            graphics.fillTriangle(lowerRightX, lowerRightY, leftX, leftY, lowerLeftX, lowerLeftY);
        }
        graphics.setColor(color);
        graphics.drawLine(lowerRightX, lowerRightY, rightX, rightY);
        graphics.drawLine(rightX, rightY, topX, topY);
        graphics.drawLine(topX, topY, leftX, leftY);
        graphics.drawLine(leftX, leftY, lowerLeftX, lowerLeftY);
        graphics.drawLine(lowerLeftX, lowerLeftY, lowerRightX, lowerRightY);
    }

    /**
     * Slot 0 and slots 17-19 are fixed. Sprite 0 fills 1-4, sprite 1 fills 5-8, sprite 2 fills
     * 9-10, sprite 3 fills 12, sprite 4 fills 13-16 and sprite 5 fills 20-22. Slot 11 is never
     * written. The palette needs at least 23 entries, and paletteIndices needs one per sprite.
     */
    public static void loadPalette(int[] palette, byte[] paletteIndices) {
        palette[0] = 16711935;
        int loaded = 0;
        int length = paletteSprites.length;
        palette[17] = -11260903;
        palette[18] = -4478437;
        palette[19] = -983296;
        for (int index = 0; index < length; index++) {
            if (paletteSprites[index] == null) {
                // "/s1" is opened only when a sprite is missing, and only once per call. Loaded
                // sprites stay cached for later calls.
                if (loaded == 0) {
                    loadResource("/s1", false);
                    loaded = 1;
                }
                paletteSprites[index] = new PageSource();
                paletteSprites[index].load(readResource(0 + index, (byte[]) null), 0);
            }
            int offset = 1;
            int count = 4;
            switch (index) {
                case 1:
                    offset = 5;
                    break;
                case 2:
                    offset = 9;
                    count = 2;
                    break;
                case 3:
                    offset = 12;
                    count = 1;
                    break;
                case 4:
                    offset = 13;
                    break;
                case 5:
                    offset = 20;
                    count = 3;
                    break;
                default:
                    break;
            }
            System.arraycopy(paletteSprites[index].getPalette(paletteIndices[index]), 0, palette, offset, count);
        }
        // Closes the resource only if this call opened it.
        if (loaded != 0) {
            closeResource();
        }
    }

    private static void updateLoading() {
        int i = 0;
        int progress;
        switch (targetState) {
            case 10:
                progress = Match.loadStep();
                break;
            case 36:
                progress = GameFlow.loadStep();
                break;
            default:
                progress = runLoadStep();
                break;
        }
        // -1 hands control to the state that started loading: Match.loadStep for 10,
        // GameFlow.loadStep for 36, runLoadStep otherwise.
        if (progress == -1) {
            finishLoading();
            delay = targetState;
            updateControls(1);
            resetKeyState();
        } else if (progress > 100) {
            progress = 100;
        }
        drawProgressBar(16776960, 274, 194, 2, progress);
        needsRedraw = false;
    }

    private static void updateSplash() {
        if (needsRedraw) {
            drawBackground();
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else {
            // Without a full redraw only the strip holding the blinking prompt at y 274 is
            // repainted.
            graphics.setClip(0, 267, 240, 14);
        }
        splashOverlay.drawFrame(graphics, 0, 0, 300 - splashOverlay.getFrameHeight(0), 0, 0, 0);
        // The prompt is shown 6 frames and hidden 6 frames.
        if (frameCounter % 12 < 6) {
            mainFont.setPalette(0);
            mainFont.drawString(graphics, getText(0, 7), 120, 274, 3);
        }
        needsRedraw = false;
        if ((keyState & 0x20) != 0) {
            splashOverlay.release(true);
            splashOverlay = null;
            // Palette 1 is the menu version of the splash, redrawn into the cached background
            // before leaving the splash.
            splashSprite.setPalette(1);
            splashSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
            drawBackground();
            refreshScreen();
            showMainMenu(false);
            if (hasRecord(1)) {
                transferRecord(false, 1);
            }
        }
    }

    private static void updateMatch() {
        int nextState;
        if ((nextState = match.update()) != -1) {
            // Decides the tip shown during the next load; see runLoadStep.
            if (matchSettings[1] != 2 && Match.finished && Match.scores[1] == 0) {
                tipOverride = 1;
            } else {
                tipOverride = 0;
            }
            // Match static state is cleaned before the instance is dropped.
            Match.cleanup();
            match = null;
            refreshScreen();
            needsRedraw = true;
            delay = nextState;
        }
    }

    private static void releaseBackdrop() {
        backdrop = null;
        System.gc();
    }
}
