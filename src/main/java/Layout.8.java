import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Layout extends Canvas implements Runnable, PlayerListener {
    public static boolean enabled = false;

    static String[] textLines;

    static String[] labels;

    static int[] values;

    static String[] names;

    static int[][] table;

    static int[] params;

    static int[] counters;

    private static PageSource[] fonts;

    public static int[][] grid;

    public static boolean shown;

    private static byte[][] chunks;

    private static PageSource mainFont;

    private static PageCursor pointer;

    static String[] messages;

    public static int[][] mapData;

    public static int level;

    static String[] titles;

    static int selection;

    static int offset;

    static int step;

    static String statusText;

    private static boolean busy;

    private static boolean ready;

    private static PageCursor marker;

    private static boolean waiting;

    static int mode;

    private static byte[][] resourceData;

    private static short shortTable[][];

    static String menuTexts[][];

    private static final Random random;

    private static final String[] floatingTexts;

    private static final PageSource[] floatingFonts;

    /** per floating text: x, y, duration, start frame, palette */
    private static final int[][] floatingInfo;

    private static Object[] pool;

    /** -1: free for reuse, 1: in use, 0: empty */
    private static byte[] poolState;

    static Graphics graphics;

    private static int playingIndex;

    private static int cursorX;

    private static int cursorBlink;

    private static int cursorY;

    private static int hintTimer;

    private static Player[] midiPlayers;

    public static Player[] players;

    public static final int keyCodes[];

    private static boolean interrupted;

    public static int frameCounter;

    private static int deviceType;

    public static PageSource smallFont;

    public static PageSource bodyFont2;

    public static PageSource cursorSprite2;

    static int keyState;

    public static long startTime;

    public static Camera camera;

    public static int menuIds[];

    static World world;

    public static int cursor;

    private static PageCursor bgPanel;

    private static PageCursor buttonB;

    private static Image[] images;

    static PageSource[] fontList;

    public static boolean needsRedraw;

    public static boolean pauseLocked;

    public static boolean paused;

    static int lastSelection;

    static byte phase;

    static short fadeAmount;

	static String[] itemNames;

	static String[][] descriptions;

	static int[] choices2;

	static int[] rowValues;

	static int skipIndices[];

    /**
     * Stores the text table at the given index, split either by the given
     * little-endian offset list or, without one, at every zero byte.
     */
    static void loadTexts(int index, byte[] data, byte[] offsets) {
        resourceData[index] = data;
        int count;
        if (offsets != null) {
            // The offset list starts with a little-endian 16-bit count, followed by that many
            // little-endian 16-bit end positions in the same form as the zero-split ones.
            count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            shortTable[index] = new short[count];
            int pos = 2;
            for (int n = 0; n < count; n++) {
                // Stored as short but read back with & 0xFFFF, so positions up to 65535 survive.
                shortTable[index][n] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            count = 0;
            for (int n = 0; n < resourceData[index].length; n++) {
                if (resourceData[index][n] == 0) {
                    count++;
                }
            }
            shortTable[index] = new short[count];
            int pos = 0;
            for (int n = 0; n < resourceData[index].length; n++) {
                if (resourceData[index][n] == 0) {
                    // Each entry holds the position just past a zero byte, which is where the next
                    // text starts. Bytes after the last zero byte get no entry and are never read.
                    shortTable[index][pos++] = (short) (n + 1);
                }
            }
        }
        menuTexts[index] = new String[count];
        for (int n = 0; n < count; n++) {
            menuTexts[index][n] = readText(index, n);
        }
        // The raw bytes and offsets are dropped once decoded, so readText only works inside
        // loadTexts. Later lookups go through menuTexts.
        resourceData[index] = null;
        shortTable[index] = null;
    }

    static void clearTexts(int index) {
        shortTable[index] = null;
        resourceData[index] = null;
        menuTexts[index] = null;
    }

    private static String readText(final int i, final int n) {
        // An index outside the table yields an empty string instead of throwing.
        if (n >= 0 && n < shortTable[i].length) {
            // A text runs from the previous entry (0 for the first) to one before its own entry,
            // which leaves out the terminator. For data "ab\0c\0" the entries are 3 and 5, giving
            // "ab" at 0 with length 2 and "c" at 3 with length 1.
            final int n2 = (n == 0) ? 0 : (shortTable[i][n - 1] & 0xFFFF);
            int n3;
            if ((n3 = (shortTable[i][n] & 0xFFFF) - n2 - 1) == 0) {
                return "";
            }
            // Decodes with the platform default charset.
            return new String(resourceData[i], n2, n3);
        } else {
            return "";
        }
    }

    static void releaseTexts(int index, int first, int last) {
        // A last of -1 releases only first; otherwise the range is inclusive.
        if (last == -1) {
            last = first;
        }
        for (int n = first; n <= last; n++) {
            menuTexts[index][n] = null;
        }
    }

    static String getText(int index, int n) {
        return menuTexts[index][n];
    }

    static String[] getTexts(int index, int first, int last) {
        int count;
        // Both ends are inclusive.
        String[] texts = new String[count = last - first + 1];
        for (int n = 0; n < count; n++) {
            texts[n] = getText(index, n + first);
        }
        return texts;
    }

    public static final int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt *= -1;
            }
            // Maps into min..max inclusive; for example, randomRange(1, 6) gives 1 plus a value
            // from 0 to 5.
            return min + nextInt % (max - min + 1);
        }
        return max;
    }

    /** Fixed-point polynomial approximation of the sine. */
    public static final int sin(int angle) {
        int a;
        // angle is in tenths of a degree: 804 / 3600 maps a full turn of 3600 to about 2π·128, so
        // a is the angle in radians scaled by 128. The result is x - x³/6 on that scale (6·128² =
        // 98304). For example, angle 900 gives a = 201 and 201 - 82 = 119, against an exact 128,
        // so accuracy falls off away from zero.
        return (a = 804 * angle / 3600) - a * a * a / 98304;
    }

    /** Fixed-point polynomial approximation of the cosine. */
    public static final int cos(int angle) {
        int a = 804 * angle / 3600;
        // Same scale as sin, using 1 - x²/2 (2·128 = 256). Angle 0 gives 128; angle 900 gives 128
        // - 157 = -29, against an exact 0.
        return 128 - a * a / 256;
    }

    /** Square root with the given number of extra precision bits; 0 for negative input. */
    public static final int sqrt(long value, int precision) {
        // Worked case sqrt(100, 8): bits is 3 and there is no shift. The loop tries 8, 4, 2 and 1
        // against the remainder and returns 10.
        if (value >= 0L && precision >= 0) {
            if (precision > 30) {
                precision = 30;
            }
            int bits = 30;
            for (int n = 1; n <= 15; n++) {
                // Finds the smallest n with value below 16^n and sets bits to 2n - 1. For value
                // 100, n is 2 and bits is 3.
                if (value < 1L << (n << 2)) {
                    bits = (n << 1) - 1;
                    break;
                }
            }
            int shift;
            // The shift is kept even so that halving it in resultShift scales the root exactly.
            int evenShift = (shift = (bits - 1 << 1) - precision) < 0 ? 0 : shift % 2 == 0 ? shift : shift - 1;
            long remainder = value >>> evenShift;
            int resultShift = evenShift >>> 1;
            int min = Math.min(precision, bits);
            long root = 0L;
            long bit = 1 << min;
            do {
                int current = min;
                min = current - 1;
                long trial;
                if (remainder >= (trial = (root << 1) + bit << current)) {
                    root += bit;
                    remainder -= trial;
                }
            } while ((bit >>= 1) > 0L);
            return (int) (root << resultShift);
        }
        return 0;
    }

    private static void swap(int[] array, int first, int second) {
        int tmp = array[first];
        array[first] = array[second];
        array[second] = tmp;
    }

    private static void swap(Object[] array, int first, int second) {
        Object tmp = array[first];
        array[first] = array[second];
        array[second] = tmp;
    }

    /** Insertion sort of the range by the keys, moving the objects along. */
    public static void sortByKeys(Object[] objects, int[] keys, int from, int to) {
        for (int n = from; n <= to; n++) {
            // Strict > keeps equal keys in their order, so the sort is stable. to is inclusive,
            // and both arrays must reach it.
            for (int m = n; m > from && keys[m - 1] > keys[m]; m--) {
                swap(keys, m, m - 1);
                swap(objects, m, m - 1);
            }
        }
    }

    public static String padNumber(int number, int digits) {
        String s = Integer.toString(number);
        int missing = digits - s.length();
        for (int n = 0; n < missing; n++) {
            // Zeros go in front, and a number already as long as digits is left as it is. For
            // example, padNumber(7, 3) is "007".
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }

    public static void drawMessageBox(String s, boolean top) {
        int y = 40;
        bodyFont2.wrap(s, 222);
        int height;
        // The height covers the wrapped lines, one spare line for a bottom box and 4 pixels more,
        // and is at least 25.
        if ((height = (PageSource.lineCount + (top ? 0 : 1)) * bodyFont2.getLineHeight() + 4) < 25) {
            height = 25;
        }
        if (!top) {
            // A bottom box is centred on y 138; a top box starts at 40.
            y = 138 - height / 2;
        }
        fillPanel(1613039, 6, y, 228, height);
        bodyFont2.drawWrapped(graphics, s, 9, y + height / 2, 6);
    }

    /** Draws the active floating texts; returns true when none is shown. */
    public static boolean drawFloatingTexts() {
        int now = frameCounter;
        boolean empty = true;
        for (int n = 0; n < 8; n++) {
            int start = floatingInfo[n][3];
            int duration = floatingInfo[n][2];
            if (floatingTexts[n] != null) {
                // A start in the future, set through a delay, neither draws nor frees the slot, so
                // the slot stays reserved until its time comes.
                if (now - start < duration && now - start >= 0) {
                    int x = floatingInfo[n][0] - Camera.offsetX;
                    int y = floatingInfo[n][1] - Camera.offsetY;
                    floatingFonts[n].measure(floatingTexts[n]);
                    // On the first two frames the anchor is clamped so the text fits the 240-pixel
                    // width and lies between its own height and 300. It is then saved back in
                    // world coordinates so that later frames follow the camera.
                    if (now - start <= 1) {
                        x = Math.min(Math.max(PageSource.textWidth / 2, x), 240 - PageSource.textWidth / 2);
                        floatingInfo[n][0] = x + Camera.offsetX;
                        y = Math.min(Math.max(PageSource.textHeight, y), 300);
                        floatingInfo[n][1] = y + Camera.offsetY;
                    }
                    // Fonts can be shared between slots, so the palette is set again before each
                    // draw.
                    floatingFonts[n].setPalette(floatingInfo[n][4]);
                    floatingFonts[n].drawString(graphics, floatingTexts[n], x - PageSource.textWidth / 2, y - PageSource.textHeight, 0);
                    // Moves the text up one pixel per drawn frame.
                    floatingInfo[n][1]--;
                    empty = false;
                } else if (now - start >= 0) {
                    // Expired texts are cleared only here. empty stays true if only delayed texts
                    // remain.
                    floatingTexts[n] = null;
                    floatingFonts[n] = null;
                }
            }
        }
        return empty;
    }

    public static void addFloatingText(String s, PageSource font, int palette, int x, int y, int duration, int delay) {
        int slot = -1;
        for (int n = 0; n < 8; n++) {
            int start = floatingInfo[n][3];
            int length = floatingInfo[n][2];
            int now = frameCounter;
            // A slot is reusable once strictly more than its duration has passed; a delayed slot
            // is never taken over. With all eight slots busy, slot stays -1 and the first store
            // throws, so at most eight texts may be active.
            if (floatingTexts[n] == null || now - start > length) {
                slot = n;
                break;
            }
        }
        floatingTexts[slot] = s;
        floatingFonts[slot] = font;
        floatingInfo[slot][0] = x;
        floatingInfo[slot][1] = y;
        floatingInfo[slot][2] = duration;
        // delay pushes the start frame forward, and drawFloatingTexts waits for it.
        floatingInfo[slot][3] = frameCounter + delay;
        floatingInfo[slot][4] = palette;
    }

    public static PageCursor obtainCursor() {
        PageCursor pooled;
        if ((pooled = (PageCursor) findFree(1)) == null) {
            // A new cursor enters the pool as free (-1), the same as a reused one. The caller has
            // to lockObject it, or the next obtainCursor may hand it out again.
            addToPool(pooled = new PageCursor(null, 0, 0));
        }
        return pooled;
    }

    public static int countNonNull(Object[] array) {
        int count = 0;
        for (int n = 0; n < array.length; n++) {
            if (array[n] != null) {
                count++;
            }
        }
        return count;
    }

    public static int indexOf(Object[] array, Object o, int from) {
        for (int n = from; n < array.length; n++) {
            if (array[n] == o) {
                return n;
            }
        }
        return -1;
    }

    /** Stores the object in its own slot or else in the first empty one. */
    public static int put(Object[] array, Object o) {
        int index;
        if ((index = indexOf(array, o, 0)) < 0) {
            index = indexOf(array, null, 0);
        }
        // When the object is absent and there is no empty slot, index is -1 and the store throws,
        // so the array must have room.
        array[index] = o;
        return index;
    }

    public static int remove(Object[] array, Object o) {
        int index;
        if ((index = indexOf(array, o, 0)) >= 0) {
            array[index] = null;
        }
        return index;
    }

    public static void clearPool() {
        for (int n = 0; n < 12; n++) {
            pool[n] = null;
            poolState[n] = 0;
        }
    }

    public static void markPoolFree() {
        for (int n = 0; n < 12; n++) {
            if (pool[n] != null) {
                // Keeps every pooled object for reuse but releases all locks. Empty slots stay 0.
                poolState[n] = -1;
            } else {
                poolState[n] = 0;
            }
        }
    }

    public static void freeObject(Object o) {
        if (o == null) {
            return;
        }
        int index;
        if ((index = indexOf(pool, o, 0)) >= 0) {
            poolState[index] = -1;
        }
    }

    public static void lockObject(Object o) {
        if (o == null) {
            return;
        }
        int index;
        if ((index = indexOf(pool, o, 0)) < 0) {
            index = addToPool(o);
        }
        poolState[index] = 1;
    }

    public static Object findFree(int type) {
        for (int n = 0; n < 12; n++) {
            if (poolState[n] == -1) {
                switch (type) {
                    case 0:
                        {
                            Entity entity;
                            // Types 0 and 2 split entities by whether x is 6 or 10; type 1 is a
                            // PageCursor and type 3 an int array. Only slots in state -1 qualify,
                            // and their state is left unchanged.
                            if (pool[n] instanceof Entity && ((entity = (Entity) pool[n]).x == 6 || entity.x == 10)) {
                                return pool[n];
                            }
                            break;
                        }
                    case 1:
                        if (pool[n] instanceof PageCursor) {
                            return pool[n];
                        }
                        break;
                    case 2:
                        {
                            Entity entity;
                            if (pool[n] instanceof Entity && ((entity = (Entity) pool[n]).x != 6 && entity.x != 10)) {
                                return pool[n];
                            }
                            break;
                        }
                    case 3:
                        if (pool[n] instanceof int[]) {
                            return pool[n];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }

    public static int addToPool(Object o) {
        if (o == null) {
            return -1;
        }
        int index = put(pool, o);
        // An object that is already locked keeps state 1; anything else added here becomes
        // reusable.
        if (poolState[index] != 1) {
            poolState[index] = -1;
        }
        return index;
    }

    private static void suspendGame() {
        paused = true;
        needsRedraw = true;
        // While pauseLocked is set, lastSelection keeps the frame of the earlier pause.
        if (!pauseLocked) {
            lastSelection = frameCounter;
        }
        resetKeyState();
    }

    private static void resumeGame() {
        needsRedraw = true;
        paused = false;
        final long currentTimeMillis = System.currentTimeMillis();
        // If the clock reads earlier than startTime, startTime is pulled back so elapsed time is
        // not negative on resume.
        if (startTime > currentTimeMillis) {
            startTime = currentTimeMillis;
        }
    }

    private static void updateLoops() {
        if (playingIndex >= 0 && cursorY > 0) {
            // cursorX holds the sound to repeat, cursorY the gap in frames (interval × 12),
            // cursorBlink the repeats left and hintTimer the frames counted since the last start.
            if (++hintTimer == cursorY) {
                if (--cursorBlink > 0) {
                    startPlayer(cursorX, 1);
                    hintTimer = 0;
                } else {
                    resetLoops();
                }
            }
        }
    }

    private static void resetLoops() {
        playingIndex = -1;
        cursorX = -1;
        cursorBlink = 0;
        cursorY = 0;
        hintTimer = 0;
    }

    public static void startSound() {
        loadSoundSet();
        resetLoops();
    }

    public static void stopSound() {
        releaseSound();
        resetLoops();
    }

    public static void playSound(int id, int loops) {
        playSoundLoop(id, loops, 0);
    }

    private static void playSoundLoop(int i, int loops, int interval) {
        startPlayer(i, 1);
        // resetLoops clears playingIndex, so it runs after startPlayer and playingIndex is set
        // again just below.
        resetLoops();
        playingIndex = i;
        cursorX = i;
        // An interval of 0 leaves cursorY at 0, and updateLoops never repeats on that. playSound
        // therefore starts the sound once, whatever loops says.
        cursorY = interval * 12;
        cursorBlink = loops;
    }

    public static void stopSoundAt(int id) {
        stopPlayer(id);
        resetLoops();
    }

    private static int getSoundMode(int sound) {
        return mapSoundType(sound);
    }

    private static boolean isPlaying(int i) {
        if (i == -1) {
            i = playingIndex;
        }
        // MIDI players are indexed by sound id minus 3.
        if (i >= 0 && midiPlayers != null && midiPlayers[i - 3].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    private static void loadSoundSet() {
        // The resource file is opened here, so both loaders get true and leave opening and closing
        // to this method.
        loadResource("/m0", true);
        // Device types 10 and 36 get the AMR set and all others MIDI. The other set is closed
        // first so only one set holds players.
        switch (deviceType) {
            case 10:
            case 36:
                closeMidiPlayers();
                loadAmrPlayers(true);
                break;
            default:
                closeAmrPlayers();
                loadMidiPlayers(true);
                break;
        }
        closeResource();
    }

    private static void releaseSound() {
        try {
            closeAmrPlayers();
            closeMidiPlayers();
            playingIndex = -1;
        } catch (Exception e) {
        }
    }

    /** Sounds 0 to 2 are AMR, 3 to 5 MIDI. */
    private static void startPlayer(int i, int j) {
        // Playback only happens while menuIds[0] is 0, but playingIndex is recorded either way so
        // the repeat timer keeps running.
        if (menuIds[0] == 0) {
            if (i <= 2) {
                startAmr(i);
            } else {
                startMidi(i - 3, j);
            }
        }
        playingIndex = i;
    }

    private static void stopPlayer(int i) {
        if (i == -1) {
            i = playingIndex;
        }
        if (i == -1) {
            return;
        }
        if (i <= 2) {
            stopAmr(i);
        } else {
            stopMidi(i - 3);
        }
        playingIndex = -1;
    }

    private static int mapSoundType(int type) {
        int n2 = 0;
        // A mode of 0 means the sound is not loaded. On types 10 and 36, sound 2 is the only one
        // from 0 to 2 with a mode (type 10 also gives 3 and 4 a mode); on other types only sound 5
        // has one. So the AMR set holds just sound 2 and the MIDI set just sound 5.
        if (deviceType == 36 || deviceType == 10) {
            switch (type) {
                case 2: {
                    n2 = 3;
                    break;
                }
                case 0:
                case 1: {
                    n2 = 0;
                    break;
                }
                case 3:
                case 4: {
                    if (deviceType == 10) {
                        n2 = 2;
                        break;
                    }
                    break;
                }
            }
        } else if (type == 5) {
            n2 = 2;
        }
        return n2;
    }

    private static void startAmr(int n) {
        try {
            if (players == null) {
                return;
            }
            if (players[n] == null) {
                return;
            }
            playingIndex = n;
            // Started on its own thread. The thread plays whatever playingIndex holds when it
            // runs, not n.
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        players[getPlayingIndex()].start();
                        Thread.sleep(200L);
                    } catch (Exception ex) {
                    }
                }
            }).start();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private static void startMidi(int n, int n2) {
        try {
            if (midiPlayers == null) {
                return;
            }
            if (midiPlayers[n] == null) {
                return;
            }
            // 300 is Player.PREFETCHED; a player not in that state is prefetched before it starts.
            if (midiPlayers[n].getState() != 300) {
                midiPlayers[n].prefetch();
            }
            // With the loop count of 1 passed by startPlayer, the sound plays once.
            midiPlayers[n].setLoopCount(n2);
            midiPlayers[n].start();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private static void stopAmr(int n) {
        if (players == null) {
            return;
        }
        try {
            if (players[n] == null) {
                return;
            }
            players[n].stop();
            // deallocate drops the acquired resources, so the next start has to prefetch again.
            players[n].deallocate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopMidi(int n) {
        if (midiPlayers == null) {
            return;
        }
        try {
            if (midiPlayers[n] == null) {
                return;
            }
            midiPlayers[n].stop();
            midiPlayers[n].deallocate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadAmrPlayers(boolean b) {
        // Built only once. closeAmrPlayers sets players back to null, so the set can then be
        // rebuilt.
        if (players == null) {
            players = new Player[3];
            if (!b) {
                loadResource("/m0", true);
            }
            int i;
            byte[] array;
            InputStream inputStream;
            for (i = 0; i < 3; ++i) {
                // Sounds with mode 0 or with no data stay null, and start and stop skip null
                // players.
                if (getSoundMode(i) != 0 && (array = readResource(i, (byte[]) null)) != null) {
                    inputStream = new ByteArrayInputStream(array);
                    releaseResourceEntry(i);
                    try {
                        players[i] = Manager.createPlayer(inputStream, "audio/amr");
                        inputStream.close();
                        players[i].realize();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (!b) {
                closeResource();
            }
        }
    }

    public static void loadMidiPlayers(boolean b) {
        if (midiPlayers == null) {
            midiPlayers = new Player[3];
            if (!b) {
                loadResource("/m0", true);
            }
            int i;
            byte[] array;
            InputStream inputStream;
            for (i = 3; i < 6; ++i) {
                if (getSoundMode(i) != 0 && (array = readResource(i, (byte[]) null)) != null) {
                    inputStream = new ByteArrayInputStream(array);
                    releaseResourceEntry(i);
                    try {
                        midiPlayers[i - 3] = Manager.createPlayer(inputStream, "audio/midi");
                        inputStream.close();
                        midiPlayers[i - 3].realize();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (!b) {
                closeResource();
            }
        }
    }

    public static void closeAmrPlayers() {
        try {
            if (players != null) {
                for (int i = 0; i < 3; ++i) {
                    if (players[i] != null) {
                        players[i].close();
                        players[i] = null;
                    }
                }
                players = null;
            }
        } catch (Exception ex) {
        }
    }

    public static void closeMidiPlayers() {
        try {
            if (midiPlayers != null) {
                for (int i = 0; i < 3; ++i) {
                    if (midiPlayers[i] != null) {
                        midiPlayers[i].close();
                        midiPlayers[i] = null;
                    }
                }
                midiPlayers = null;
            }
        } catch (Exception ex) {
        }
    }

    public final void playerUpdate(Player player, String s, Object o) {
        // Events are matched, but none is acted on.
        if (s.compareTo("started") == 0) {}
        else if (s.compareTo("stopped") == 0) {}
        else if (s.compareTo("endOfMedia") == 0) {}
        else if (s.compareTo("deviceAvailable") == 0) {}
        else if (s.compareTo("deviceUnavailable") == 0) {}
        else if (s.compareTo("error") == 0) {}
        else if (s.compareTo("closed") == 0) {}
        else if (s.compareTo("volumeChanged") == 0) {}
        else if (s.compareTo("durationUpdated") == 0) {}
    }

    public static void clearMenus() {
        bgPanel = null;
        buttonB = null;
    }

    private static void createMenus() {
        bgPanel = new PageCursor(cursorSprite2, 32, 0);
        buttonB = new PageCursor(cursorSprite2, 33, 0);
        buttonB.seek(1, false);
    }

    public static void setMenuData(String[] itemNames, String[][] descriptions, int[] choices2, int[] rowValues, int selected, int[] skipIndices) {
        Layout.itemNames = itemNames;
        Layout.descriptions = descriptions;
        Layout.choices2 = choices2;
        Layout.rowValues = rowValues;
        cursor = selected;
        Layout.skipIndices = skipIndices;
        createMenus();
    }

    public static void clearMenuData() {
        itemNames = null;
        descriptions = (String[][]) null;
        choices2 = null;
        rowValues = null;
        skipIndices = null;
    }

    public static int updateMenu(int x, int y, int spacing, int width, boolean force) {
        return updateMenuSelection(itemNames, descriptions, choices2, rowValues, x, y, spacing, width, force);
    }

    /**
     * Moves the cursor over the entries that are not skipped, changes the
     * option of the current entry and draws the menu. Returns the selected
     * entry, -2 on back, -3 on confirming an entry with options, -4 on an
     * option change and -1 otherwise.
     */
    private static int updateMenuSelection(String[] labels, String[][] items, int[] choices, int[] optionValues, int x, int y, int spacing, int width, boolean forceRedraw) {
        needsRedraw |= forceRedraw;
        int dir = 0;
        int loop = 1;
        // Bits 0x404 move back and 0x900 move forward.
        if ((keyState & 0x404) != 0) {
            dir = -1;
        }
        else if ((keyState & 0x900) != 0) {
            dir = 1;
        }
        // A move also happens with no key when the cursor is unset (-1) or sits on the first
        // skipped index. The loop keeps stepping, wrapping at both ends, until the cursor is on an
        // entry not in skipIndices, so at least one entry must not be skipped.
        if (dir != 0 || cursor == -1 || (skipIndices != null ? skipIndices[0] == cursor : false)) {
            needsRedraw = true;
            if (cursor == -1) {
                cursor = 0;
            }
            if (dir == 0) {
                dir = 1;
            }
            while (loop != 0) {
                cursor += dir;
                if (cursor == -1) {
                    cursor = labels.length - 1;
                } else if (cursor == labels.length) {
                    cursor = 0;
                }
                loop = 0;
                if (skipIndices != null) {
                    for (int i = 0; i < skipIndices.length && (loop = (skipIndices[i] == cursor) ? 1 : 0) == 0; i++) {
                    }
                }
            }
        }
        int result = -1;
        // Option keys only act on an entry with options: 0x1010 steps back, the rest step forward,
        // and both wrap at the ends. Option change is tested before confirm and back, so each call
        // gives one result.
        if ((keyState & 0x3050) != 0 && !isEmptySlot(items)) {
            choices[cursor] += ((keyState & 0x1010) != 0) ? (-1) : 1;
            if (choices[cursor] < 0) {
                choices[cursor] = items[cursor].length - 1;
            } else if (choices[cursor] >= items[cursor].length) {
                choices[cursor] = 0;
            }
            result = -4;
        } else if ((keyState & 0x14020) != 0) {
            if (isEmptySlot(items)) {
                result = cursor;
            } else {
                result = -3;
            }
        } else if ((keyState & 0x8000) != 0) {
            result = -2;
        }
        final int count = labels.length;
        if (y == -1) {
            // Centres rows of 18 pixels in the 300-pixel area below a 36-pixel offset. For
            // example, 4 rows with spacing 30 give (300 - 162) / 2 + 36 = 105.
            y = (300 - (spacing * (count - 1) + 18 * count) >> 1) + 36;
        }
        for (int i = 0; i < count; i++) {
            // choices and optionValues are read for every label and must be as long as labels.
            // items may be shorter; rows beyond it get no options.
            drawOptionRow(labels[i], i < items.length ? items[i] : null, x, y, width, optionValues[i], choices[i], cursor == i, indexInArray(skipIndices, i) >= 0);
            y += spacing;
        }
        return result;
    }

    private static int indexInArray(int array[], int n) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == n) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isEmptySlot(String[][] array) {
        // A cursor past the option table, a null entry or an empty entry all count as having no
        // options.
        if (cursor < array.length) {
            if (array[cursor] == null) {
                return true;
            }
            if (array[cursor].length == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    static int getPlayingIndex() {
        return playingIndex;
    }
}
