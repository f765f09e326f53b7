import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Layout extends Canvas implements Runnable, PlayerListener
{
	public static boolean running											= false;
	static String[] menuLabels												= null;
	static int[] labelIndexes;
	static int[] levelTableB;
	static int[] levelTableA;
	static int[] levelTableC;
	static String[] slotNames												= null;
	static String[] helpLabels												= null;
	static String[] optionLabels;
	static String[] statusLabels;
	static int[] frameIndexes;
	static int[][] entryColors;
	static int[][] bonusTable;
	static int[][] itemLayouts;
	static int[][] cardGrid;
	static int[] offsets;
	static String[] creditLabels											= null;
	static int[][] animationSteps;
	static int[] itemIndices;
	public static int screenX												= 0;
	public static int screenY												= 0;
	public static int currentState;
	public static boolean paused;
	static int[] scoreTable;
	private static PageSource[] spriteSheets								= new PageSource[6];
	public static int[][] choices;
	public static byte[] nameBytes											= new byte[6];
	/**
	 * A permutation of 0..5.
	 */
	private static int[] playerOrder										= { 2, 0, 1, 5, 4, 3 };
	public static boolean soundEnabled;
	public static boolean gameOver											= false;
	private static byte[][] menuValues;
	private static Image backgroundImage;
	private static PageSource defaultFont;
	private static PageCursor activePanel;
	private static PageCursor secondaryPanel;
	static String[] playerNames;
	public static int[][] matchStats;
	public static int matchScore											= 0;
	public static int frame													= 0;
	public static int groupCount											= 0;
	public static String pendingUrl											= null;
	private static int selectedIndex;
	private static int pendingSubState										= 4;
	static int lineHeight													= 10;
	static int lineSpacing													= 2;
	static String[] dialogLines;
	static int menuIndex;
	static int menuTop;
	static int menuCount;
	/**
	 * Evaluated at class load. GloftTO2007.instance must already be set, and the value is null if
	 * the attribute is absent.
	 */
	static String appVersion												= ((MIDlet) GloftTO2007.instance).getAppProperty("MIDlet-Version");
	private static int[] dragPos											= new int[2];
	private static boolean loading;
	private static boolean loaded;
	private static int loadProgress;
	private static byte[][] savedData;
	private static PageCursor titlePanel;
	private static PageCursor footerPanel;
	private static boolean redraw;
	private static boolean keyLocked;
	private static int scrollX												= 0;
	private static int scrollY												= 0;
	static int softKeyLeft;
	static int softKeyRight;
	static int[] keyStates;
	static byte[][] resourceData;
	static InputStream resourceStream;
	/**
	 * The five text pack arrays are indexed in parallel by pack number.
	 */
	private static byte[][] textPackData									= new byte[5][];
	private static short[][] textPackOffsets								= new short[5][];
	static String[][] textPacks												= new String[5][];
	/**
	 * Seeded with the current time, so sequences differ between runs.
	 */
	private static final Random random										= new Random(System.currentTimeMillis());
	private static final String[] messageTexts								= new String[8];
	private static final PageSource[] messageFonts							= new PageSource[8];
	/**
	 * One row of parameters for each of the 8 message slots, matching messageTexts and
	 * messageFonts.
	 */
	private static final int[][] messageParams								= new int[8][5];
	/**
	 * Sound cache and type arrays share one index, with 12 slots each.
	 */
	private static Object[] soundCache										= new Object[12];
	private static byte[] soundTypes										= new byte[12];
	static Graphics graphics;
	private static int currentSound											= -1;
	private static int nextSound;
	private static int soundPriority;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static Player[] musicPlayers;
	public static Player[] soundPlayers;
	static int playerCount;
	public static final int[] colorPalette									= new int[32];
	public static final int[] keyCodes										= new int[8];
	public static final int[] tileOffsetsX									= new int[8];
	public static final int[] tileOffsetsY									= new int[8];
	public static byte[] dataBlob;
	public static byte[] compressedBlob;
	public static boolean initialized;
	private static boolean stopRequested									= false;
	private static Thread gameThread;
	public static int gameState;
	static int nextState;
	private static int stateTimer;
	private static Image bufferImage;
	private static int fadeLevel;
	public static PageSource fontSmall;
	public static PageSource fontLarge;
	public static PageSource fontTitle;
	public static PageSource ballSprite;
	public static PageSource playerSprite;
	public static PageSource opponentSprite;
	public static PageSource courtSprite;
	public static PageSource netSprite;
	public static PageSource interfaceSprite;
	public static PageSource iconSprite;
	public static PageSource menuSprite;
	private static PageSource logoSprite;
	private static PageSource splashSprite;
	public static PageSource scoreSprite;
	static PageSource effectSprite;
	static int tickCount;
	static int frameCount;
	static int elapsed;
	static int timeLimit;
	static int lastTime;
	static int frameTime;
	static int delay;
	public static int keyPressedCode;
	public static long startTime;
	private static int idleTime;
	public static GameProfile profile;
	public static int[] profileValues										= new int[5];
	private static String[][] profileNames;
	public static int[] optionValues										= { 0, 1, 0, 0, 0 };
	private static String[][] optionNames;
	static MatchData matchData;
	public static int scrollOffset											= 0;
	public static int scrollMax;
	private static int[] tabOffsets;
	private static String[] tabLabels;
	public static String statusText;
	private static int popupX;
	private static int popupY;
	private static int popupTimer;
	private static int[] arrowX												= new int[4];
	private static int[] arrowY												= new int[4];
	private static boolean popupVisible;
	private static PageCursor leftPanel;
	private static PageCursor rightPanel;
	private static int panelIndex;
	private static Image[] iconImages										= new Image[3];
	public static int areaLeft;
	public static int areaTop;
	public static int areaRight;
	public static int areaBottom;
	public static int areaWidth;
	public static int areaHeight;
	public static int originX;
	public static int originY;
	public static int marginX;
	public static int marginY;
	static PageSource[] characterSprites;
	private static int characterIndex;
	public static int difficulty;
	public static int[] rowOffsets											= new int[8];
	public static byte[] settings											= new byte[11];
	public static byte[][] palettes											= new byte[8][2];
	/**
	 * Each bracket row is half the size of the previous one: 8, 4, then 2.
	 */
	public static byte[][] bracket											= { new byte[8], new byte[4], new byte[2] };
	public static int roundIndex;
	public static int matchIndex;
	public static int setIndex;
	public static int gameIndex;
	static int pointIndex;
	static int[][] characterStats;
	public static int[] scores												= new int[4];
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static boolean sfxEnabled;
	public static boolean tutorialShown										= false;
	static int tutorialStep;
	private static int hintX;
	private static int hintY;
	private static boolean hintVisible;
	static boolean bonusActive;
	static String inputText													= "";
	static byte bonusType;
	static byte bonusIndex;
	private static int[][] charGrid;
	private static int gridX;
	private static int gridY;
	static byte selectedCharacter;
	static byte selectedCourt;
	static byte selectedMode;
	static int rankPoints;
	static short ranking;
	static boolean rankChanged;
	private static byte lastCharacter										= -1;
	private static byte lastCourt											= -1;
	private static byte lastPercent											= 100;
	private static int animationFrame										= 0;
	public static int[] statValues											= new int[5];
	private static int[] statMin											= new int[5];
	private static int[] statMax											= new int[5];
	private static int[] iconIndices;
	private static int[][] gridItems;
	private static int[][] upgradeTable;
	private static int[][] rewardTable;
	public static int[] animOffsets;
	public static int[] animDurations;
	static final byte[] nameBuffer											= new byte[6];
	static String[] trophyNames;
	static String[][] trophyDescriptions;
	static int[] trophyValues;
	static int[] trophyTargets;
	static int[] trophyFlags;

	static
	{
		final String[] mimeTypes = { "", "audio/x-wav", "audio/midi", "audio/amr" };
		new StringBuffer();
	}

	public Layout()
	{
		resetLoops();
		// Set before the thread starts, so the loop already sees the flag on its first pass.
		initialized = true;
		delay = 1;
		try
		{
			setFullScreenMode(true);
			
			//	Start Game Loop
			gameThread = new Thread( this );
			gameThread.start();
			addRecordStore();
		}
		catch( final Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public static Image createRgbImage(
			final int[] rgbData,
			final int width,
			final int height,
			final boolean processAlpha)
	{
		Image createRGBImage = null;
		// Retries until creation succeeds, freeing the page cache and collecting garbage after
		// each Error. It never returns null, but it loops for as long as memory cannot be freed.
		while (true)
		{
			try
			{
				createRGBImage = Image.createRGBImage(rgbData, width,
						height, processAlpha);
				break;
			}
			catch (Error error)
			{
				PageSource.releaseCache(-1);
				Layout.collectGarbage();
			}
		}
		return createRGBImage;
	}

	private static Image createImageFromBytes(
			final byte[] imageData,
			final int imageOffset,
			final int imageLength)
	{
		Image createImage = null;
		while (true)
		{
			try
			{
				createImage = Image.createImage(imageData, imageOffset,
						imageLength);
				break;
			}
			catch (Error error)
			{
				PageSource.releaseCache(-1);
				Layout.collectGarbage();
			}
		}
		return createImage;
	}

	public static Image createBlankImage(final int width, final int height)
	{
		Image createImage = null;
		while (true)
		{
			try
			{
				createImage = Image.createImage(width, height);
				break;
			}
			catch (Error error)
			{
				PageSource.releaseCache(-1);
				Layout.collectGarbage();
			}
		}
		return createImage;
	}

	// Index entries are 8 bytes long: a type byte followed by a key; returns the size
	// stored in the last matching entry at the level below the given depth, plus one
	private static int readRunLength(final int startIndex, final int index)
	{
		int runLength = 0;
		// Shifting right then left by index*8 clears the low index bytes of the key, so only the
		// higher bytes are compared. For example, with index 1, 0x12345678 becomes 0x12345600.
		final int key = (readInt(Layout.compressedBlob, startIndex + 1) >>> (index << 3)) << (index << 3);
		final byte type = Layout.compressedBlob[startIndex];
		int value;
		for (int i = 0; startIndex < Layout.compressedBlob.length && type == Layout.compressedBlob[startIndex + i * 8]
				&& ((value = readInt(Layout.compressedBlob, 1 + startIndex + i * 8)) >>> (index << 3)) << (index << 3) == key; ++i)
		{
			// "index - 1 << 3" parses as (index - 1) * 8, so this takes the byte just below the
			// compared part. With index 2 it is bits 8..15 of the key.
			runLength = value >>> (index - 1 << 3) & 0xFF;
		}
		return runLength + 1;
	}

	// Counts the consecutive 8-byte index entries of the same type whose key matches above the given depth
	private static int countRepeats(final int startIndex, final int index)
	{
		final int key = (readInt(Layout.compressedBlob, startIndex + 1) >>> (index << 3)) << (index << 3);
		final byte type = Layout.compressedBlob[startIndex];
		int count;
		for (count = 0; startIndex < Layout.compressedBlob.length && type == Layout.compressedBlob[startIndex + count * 8]
				&& ((readInt(Layout.compressedBlob, 1 + startIndex + count * 8) >>> (index << 3)) << (index << 3)) == key; ++count)
		{
		}
		return count;
	}

	private static int[] readIntArray(final int startIndex, final int index)
	{
		// The entry's byte 5 holds the element count. It is a signed byte, so a count above 127
		// gives a negative array size.
		final int[] intArray = new int[Layout.compressedBlob[startIndex + 1 + 4]];
        // Bytes 6..7 hold a signed short offset into dataBlob, so data must start below 32768.
        final short dataOffset = readShort( compressedBlob, startIndex + 1 + 4 + 1 );
		
		for (int i = 0; i < intArray.length; ++i)
		{
			// The element width code is read at the separate index argument, not from the entry
			// itself: 0 means one signed byte, 1 a short, 2 an int. Any other code leaves the
			// elements zero.
			switch (compressedBlob[index])
			{
			case 0:
				intArray[i] = Layout.dataBlob[dataOffset + i];
				break;
			case 1:
                intArray[i] = readShort(Layout.dataBlob, dataOffset + i * 2);
				break;
			case 2:
                intArray[i] = readInt(Layout.dataBlob, dataOffset + i * 4);
				break;
			}
		}
		return intArray;
	}

	private static int[][] readIntArray2D(final int startIndex, final int index)
	{
		final int countRepeats;
		// The rows are consecutive 8-byte entries, and their number comes from the depth-1 byte of
		// the last entry that shares the higher key bytes. Every row is read with the same width
		// code.
		final int[][] array = new int[countRepeats = readRunLength(startIndex, 1)][];
		for (int i = 0; i < countRepeats; ++i)
		{
            array[i] = readIntArray( startIndex + 8 * i, index );
		}
		return array;
	}

	private static int[][][] readIntArray3D(final int startIndex, final int index)
	{
		final int countRepeats;
		final int[][][] array = new int[countRepeats = readRunLength(startIndex, 2)][][];
		int n = 0;
		for (int i = 0; i < countRepeats; ++i)
		{
			array[i] = readIntArray2D(startIndex + 8 * n, index);
			// Skips past every entry that belongs to the sub-array just read, so the next one
			// starts at its first entry.
			n += countRepeats(startIndex + 8 * n, 1);
		}
		return array;
	}

	private static int[][][][] readIntArray4D(final int startIndex, final int index)
	{
		final int countRepeats;
		final int[][][][] array = new int[countRepeats = readRunLength(startIndex, 3)][][][];
		int n = 0;
		for (int i = 0; i < countRepeats; ++i)
		{
			array[i] = readIntArray3D(startIndex + 8 * n, index);
			n += countRepeats(startIndex + 8 * n, 2);
		}
		return array;
	}

	private static void loadResources()
	{
		// Both blobs must be loaded before any read below, because the readers take entries from
		// compressedBlob and values from dataBlob.
		Layout.dataBlob = readResource(2, (byte[]) null);
		Layout.compressedBlob = readResource(3, (byte[]) null);

		// The offsets are fixed positions in resource 3. They must change whenever that resource
		// is rebuilt.
		Layout.characterStats = readIntArray2D(3, 0);
		Layout.levelTableA = readIntArray(118, 115);
		Layout.levelTableC = readIntArray(129, 126);
		Layout.levelTableB = readIntArray(140, 137);
		Layout.charGrid = readIntArray2D(151, 148);
		Layout.labelIndexes = readIntArray(194, 191);
		Layout.frameIndexes = readIntArray(205, 202);
		Layout.entryColors = readIntArray2D(216, 213);
		bonusTable = readIntArray2D(307, 304);
		itemLayouts = readIntArray2D(390, 387);
		cardGrid = readIntArray2D(417, 414);
		Layout.offsets = readIntArray(444, 441);
		Layout.animationSteps = readIntArray2D(455, 452);
		choices = readIntArray2D(482, 479);
		Layout.iconIndices = readIntArray(533, 530);
		Layout.gridItems = readIntArray2D(544, 541);

		readIntArray2D(1382, 1379);
		readIntArray2D(1425, 1422);
		Layout.upgradeTable = readIntArray2D(1468, 1465);
		Layout.rewardTable = readIntArray2D(1495, 1492);

		Layout.animOffsets = readIntArray(1602, 1599);
		Layout.animDurations = readIntArray(1613, 1610);
		Entity2.spriteSteps = readIntArray(1624, 1621);
		Entity2.spriteFlips = readIntArray(1635, 1632);
		Entity2.spriteOriginX = readIntArray(1646, 1643);
		Entity2.spriteOriginY = readIntArray(1657, 1654);
		Entity2.spriteWidths = readIntArray(1668, 1665);
		Entity2.spriteHeights = readIntArray(1679, 1676);
		Entity2.spriteFrames = readIntArray(1690, 1687);
		Entity2.spriteDelays = readIntArray(1701, 1698);
		Entity2.spriteOrders = readIntArray(1712, 1709);
		Entity2.spriteAlphas = readIntArray(1723, 1720);
		Entity2.spriteBlends = readIntArray(1734, 1731);
		Entity2.spriteClips = readIntArray(1745, 1742);
		Entity2.spriteRotations = readIntArray(1756, 1753);
		Entity2.spriteScales = readIntArray(1767, 1764);
		Entity2.spriteHits = readIntArray(1778, 1775);
		Entity2.spriteTints = readIntArray(1789, 1786);
		Entity2.spriteSounds = readIntArray(1800, 1797);
		readIntArray(1811, 1808);
		Entity2.spriteLayers = readIntArray(1822, 1819);
		Entity2.spriteMasks = readIntArray(1833, 1830);
		Entity2.spriteAnchors = readIntArray(1844, 1841);
		Entity2.spriteGroups = readIntArray2D(1855, 1852);
		Entity2.spriteCounts = readIntArray(1898, 1895);
		Entity2.spriteLimits = readIntArray(1909, 1906);
		Entity2.spriteBases = readIntArray(1920, 1917);
		Entity2.spriteDeltas = readIntArray(1931, 1928);
		Entity2.spriteStarts = readIntArray(1942, 1939);
		Entity2.spriteChoices = readIntArray2D(1953, 1950);
		Entity2.spriteStepsB = readIntArray2D(2036, 2033);
		Entity2.spriteLineCounts = readIntArray2D(2119, 2116);
		Entity2.spriteFlags = readIntArray(2154, 2151);
		Entity2.spriteTable = readIntArray4D(2165, 2162);
		Entity2.spriteDifficulty = readIntArray2D(2648, 2645);
		Entity2.spritePoints = readIntArray2D(2683, 2680);
		Entity2.spriteBubbles = readIntArray2D(2710, 2707);
		Entity2.spriteSheetsB = readIntArray3D(2781, 2778);
		GameProfile.profileA = readIntArray2D(2912, 2909);
		GameProfile.profileC = readIntArray(2977, 2974);
		// The raw blobs are dropped once parsed, so no reader may be called after this point.
		dataBlob = null;
		compressedBlob = null;
	}

	private static void loadAndSortStrings()
	{
		itemIndices = new int[] { 0,
		        										1,
		        										2,
		        										3,
		        										4,
		        										5,
		        										6,
		        										7,
		        										8,
		        										9,
		        										10 };
		menuLabels = getTexts(1, 40, 50);
		slotNames = getTexts(1, 52, 62);
		helpLabels = getTexts(1, 64, 74);
		creditLabels = getTexts(1, 76, 80);
		
        if( bonusActive )
        {
            // With a bonus active, the last help label is replaced by the bonus-specific text.
            helpLabels[10] = getText(1, 115 + bonusIndex);
        }

		// Insertion sort of the labels, keeping the item indices in step
		for (int i = 0; i <= 10; ++i)
		{
			// compareTo orders by UTF-16 code units, not by locale. The loop reads indexes 0..10,
			// so the label array needs at least 11 entries.
			for (int j = i; j > 0 && menuLabels[j - 1].compareTo(menuLabels[j]) > 0; --j)
			{
				swapInts(itemIndices, j, j - 1);
				swapObjects(menuLabels, j, j - 1);
			}
		}
		
		// The labels are reloaded in their original order. Only itemIndices keeps the sorted
		// order: itemIndices[k] is the original position of the k-th label in sorted order.
		menuLabels = getTexts(1, 40, 50);
	}

	private static void drawLabel(
			final String label,
			final int x,
			final int y,
			final int width,
			final int height,
			final int backgroundColor,
			final PageSource pageSource,
			final int paletteIndex,
			final int anchor2)
	{
		fillColorRect(backgroundColor, x, y, width, height);
		// A null or empty label, or a null page source, draws only the background.
		if (pageSource != null && label != null)
		{
			if (label.length() != 0)
			{
				pageSource.setPalette(paletteIndex);
				// Bits 0x10 and 0x20 set together mean bottom alignment. The derived anchors are
				// 33 = 32|1, 40 = 32|8 and 36 = 32|4.
				if ((anchor2 & 0x10) != 0x0 && (anchor2 & 0x20) != 0x0)
				{
					// The text baseline sits on the label's last pixel row.
					final int y2 = y + (height - 1);
					int n;
					int n2;
					if ((anchor2 & 0x1) != 0x0)
					{
						n = 33;
						n2 = x + width / 2;
					}
					else if ((anchor2 & 0x8) != 0x0)
					{
						n = 40;
						n2 = x + width;
					}
					else
					{
						n = 36;
						n2 = x + 1;
					}
					pageSource.drawString(Layout.graphics, label, n2, y2, n);
				}
				else if ((anchor2 & 0x4) != 0x0)
				{
					// If no tested bit is set, only the background is drawn.
					pageSource.drawString(Layout.graphics, label, x + 1, y + (height - 1) / 2, anchor2);
				}
				else if ((anchor2 & 0x1) != 0x0)
				{
					pageSource.drawString(Layout.graphics, label, x + width / 2, y + (height - 1) / 2, anchor2);
				}
			}
		}
	}

	static void fillColorRect(
			final int rgb,
			final int x,
			final int y,
			final int width,
			final int height)
	{
		Layout.graphics.setColor(rgb);
		Layout.graphics.fillRect(x, y, width, height);
	}

	private static void drawPanel(
			final int panelColor,
			final int textColor,
			final String title,
			final int x,
			final int y,
			final int width,
			final int height,
			final int titleHeight,
			final PageSource bodySource,
			final int sourceIndex,
			final int align,
			final boolean highlight)
	{
		// Filling a rectangle one pixel larger on each side leaves a one-pixel border once the
		// inner parts are drawn over it. A highlighted panel uses 0xFFF000 for this border.
		fillColorRect(highlight ? 16773120 : textColor, x - 1,
				y - 1, width + 2, height + 2);
		// With a title height of 0, only the border fill is drawn.
		if (titleHeight != 0)
		{
			drawLabel(title, x, y, width, titleHeight, textColor, bodySource,
					sourceIndex, align);
			fillColorRect(panelColor, x, y + titleHeight, width, height
					- titleHeight);
		}
	}

	private static void addRecordStore()
	{
		try
		{
			RecordStore open;
			int n;
			// The store must hold exactly 12 records. Record ids start at 1, so ids 1..12 are
			// valid.
			if ((n = (open = RecordStore.openRecordStore("_tennis", true))
					.getNumRecords()) != 12)
			{
				// A store with any other non-zero count is deleted and rebuilt with empty records.
				// Its previous contents are lost.
				if (n != 0)
				{
					// A record store can only be deleted once it is closed
					open.closeRecordStore();
					RecordStore.deleteRecordStore("_tennis");
					open = RecordStore.openRecordStore("_tennis", true);
				}
				for (int i = 0; i < 12; ++i)
				{
					// Empty placeholder records make setRecord on ids 1..12 valid later on.
					open.addRecord(new byte[0], 0, 0);
				}
			}
			open.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	static boolean hasRecord(final int recordId)
	{
		// Any failure counts as missing, including an id outside 1..12.
		boolean exists = true;
		try
		{
			final RecordStore open;
			// A record exists only if it holds at least one byte.
			final boolean hasData = (open = RecordStore.openRecordStore(
					"_tennis", true)).getRecordSize(recordId) != 0
					&& open.getRecord(recordId) != null;
			exists = hasData;
			open.closeRecordStore();
		}
		catch (Exception ex)
		{
			exists = false;
		}
		return exists;
	}

	private static void saveRecord(final int recordId)
	{
		switch (recordId)
		{
		// In-memory state is reset before the record is cleared. Record 2 resets everything, and
		// records 3 and 5 reset partially.
		case 2:
			resetAllState();
            break;
		case 3:
		case 5:
			resetState();
            break;
		default:
            break;
		}
		try
		{
			final RecordStore open;
			(open = RecordStore.openRecordStore("_tennis", false)).setRecord(recordId, new byte[0], 0, 0);
			open.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
}
