/*
 * Drives the whole game on one full-screen MIDP canvas. The constructor starts a thread whose run
 * loop repaints about every 83 ms, and each paint passes the frame to updateState, which
 * dispatches on the static state number to the splash, menus, career editor, level grid,
 * tournament bracket, help, gallery, match and drill handlers. The handlers share nearly all data
 * through static fields: each reads the key bits gathered by keyPressed for that frame, draws
 * through the static graphics and moves on by setting state and needsRedraw. Resources come from
 * packed files opened by loadPack and read by getPackEntry, texts from banks built by loadTexts,
 * and numeric tables from an index blob and a data blob decoded by loadResources during the
 * start-up load. Slow work is split into numbered loading steps behind state 8, which enters
 * targetState once its loader returns -1, while settings and progress live in twelve records of
 * one record store moved by transferRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class Layout extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Read by run once its loop has ended, which happens when initialized turns false; if set, the
	 * application is then destroyed with destroyApp(true).
	 */
	public static boolean exitApp											= false;
	/**
	 * Eleven country labels, texts 40 to 50 of bank 1, kept in their stored order; countryOrder
	 * holds the alphabetical view, and playerCountries and careerCountry index into this array.
	 */
	static String[] countryNames												= null;
	/**
	 * Per-entry country index, read from the index blob; drawOptionCard uses it both as an index
	 * into countryNames and, plus 11, as the flag frame of iconSprite.
	 */
	static int[] playerCountries;
	static int[] levelTableB;
	static int[] playerAges;
	static int[] playerHeights;
	/**
	 * Names of entries 0 to 10 from text bank 1; entry 10 is overwritten with playerName every
	 * time record 2 is saved or loaded, so it always shows the career player.
	 */
	static String[] playerNames												= null;
	/**
	 * Style labels per entry; in the career entry 10 is replaced by the label of careerStyle, both
	 * in loadAndSortStrings and when the editor commits a style.
	 */
	static String[] playerStyles												= null;
	/**
	 * Name words from text bank 0 (ids 40 to 54 and 55 to 69); a slot with a generated name shows
	 * firstNames[namePairs[slot][0]] followed by lastNames[namePairs[slot][1]].
	 */
	static String[] firstNames;
	static String[] lastNames;
	static int[] playerStars;
	/**
	 * Five stats per entry; drawn as the pentagon in drawStatsPanel and summed with
	 * playerStrengthBonus by sideScore to weigh simulated matches.
	 */
	static int[][] playerSkills;
	/**
	 * Per-entry, per-stat additions that only sideScore uses, so they change simulated results
	 * without changing the drawn stats.
	 */
	static int[][] playerStrengthBonus;
	static int[][] itemLayouts;
	static int[][] cardGrid;
	static int[] offsets;
	static String[] skillNames											= null;
	/**
	 * Five-value skill rows, one per style choice; updateEditor copies the chosen row into
	 * skillLevels when the career player is committed.
	 */
	static int[][] styleSkills;
	/**
	 * Maps a position in alphabetical order to the original country index; filled by
	 * loadAndSortStrings and read whenever the editor shows or stores a country choice.
	 */
	static int[] countryOrder;
	/**
	 * scrollLineOffset, scrollLineX and scrollStep carry the band animation of drawScrollLine
	 * between frames; resetScrollState clears them.
	 */
	public static int scrollLineOffset												= 0;
	public static int scrollLineX												= 0;
	public static int scrollStep;
	public static boolean scrollDone;
	/**
	 * Maps each row of the drill menu to the drill number passed to GameFlow.selectDrill;
	 * openDrillMenu fills it with 0 to 4 in row order.
	 */
	static int[] drillIds;
	/**
	 * Six palette sources loaded from pack "/s1" by loadPalette the first time each one is null;
	 * every later call reuses them.
	 */
	private static PageSource[] paletteSprites								= new PageSource[6];
	/**
	 * Per colour group, the list of colours the career player can pick; colourChoices[group] is
	 * the index into that list, and drawRow paints the chosen entry as a swatch.
	 */
	public static int[][] careerColours;
	/**
	 * Six chosen colour indices, one per group; stored in bytes 7 to 12 of record 2 and used both
	 * as careerColours indices and as the palette picked from each palette sprite in loadPalette.
	 */
	public static byte[] colourChoices											= new byte[6];
	/**
	 * Maps the six rows of the colour panel to colour groups, so display row 0 edits group 2, row
	 * 1 group 0 and so on.
	 */
	private static int[] playerOrder										= { 2, 0, 1, 5, 4, 3 };
	/**
	 * Persisted in record 12; until it is set, the main menu animates the gallery icon on the
	 * gallery row.
	 */
	public static boolean galleryVisited;
	/**
	 * Set in load step 21 when at least one of the thirteen gallery properties enables an entry;
	 * it adds the gallery row to the main menu and decides whether the gallery assets exist.
	 */
	public static boolean adsEnabled											= false;
	/**
	 * Encoded image bytes for gallery entries 0 to 2, taken from entries 1 to 3 of pack "/ads";
	 * previewImage holds the one decoded for the current page.
	 */
	private static byte[][] previewData;
	private static Image previewImage;
	private static PageSource adSprite;
	private static PageCursor leftArrow;
	private static PageCursor rightArrow;
	/**
	 * Lower-cased property values for the thirteen gallery keys, null when absent; adGroups lists,
	 * per gallery page, which keys that page shows.
	 */
	static String[] adProperties;
	public static int[][] adGroups;
	/**
	 * Current gallery page and the selected key within it; both wrap or clamp in updateGallery and
	 * are reset when the gallery is left.
	 */
	public static int pageIndex											= 0;
	public static int entryIndex													= 0;
	public static int adGroupCount											= 0;
	/**
	 * A value queued by the gallery; run passes it to platformRequest on the loop thread and
	 * clears it.
	 */
	public static String pendingUrl											= null;
	/**
	 * Current help slide, wrapping over slideCount pages in updateSlides.
	 */
	private static int slideIndex;
	private static int slideCount										= 4;
	/**
	 * Line distance of the scrolling text; scrollText raises it to at least the font's line height
	 * plus 5.
	 */
	static int lineHeight													= 10;
	static int scrollSpeed													= 2;
	/**
	 * State of scrollText: the split lines, the scroll position in pixels, the phase counter and
	 * the index of the first line drawn.
	 */
	static String[] dialogLines;
	static int scrollPos;
	static int scrollPhase;
	static int firstVisibleLine;
	/**
	 * Read once when the class is initialised; scrollText appends it, upper-cased, to the third
	 * line of the scrolling text.
	 */
	static String appVersion												= GloftTO2007.instance.getAppProperty("MIDlet-Version");
	/**
	 * Point where the player's winning line ends in the bracket, written by drawGraph and used by
	 * drawTag; reset to 0 each frame before drawing.
	 */
	private static int[] dragPos											= new int[2];
	/**
	 * highlightOn runs the line animation towards the next match, highlightDone is set by
	 * drawGraph when it has reached the middle, and cursorPos is its progress in pixels.
	 */
	private static boolean highlightOn;
	private static boolean highlightDone;
	private static int cursorPos;
	/**
	 * Eight pairs of [current choice, number of choices] for the rows of the career editor; row 0
	 * is the country, row 1 the style, rows 2 to 7 have a single choice.
	 */
	private static byte[][] menuValues;
	/**
	 * Cursors for the player portraits and arrows; several screens repurpose the same four fields,
	 * so each screen sets what it needs when it opens.
	 */
	private static PageCursor activePanel;
	private static PageCursor secondaryPanel;
	/**
	 * Editor confirmation flags: armed is latched once the cursor has reached row 7, and active is
	 * true while the confirmation box is shown.
	 */
	private static boolean armed;
	private static boolean active;
	/**
	 * Row of the event list in updateGridChoices, reset to 0 when the list opens or an event is
	 * taken.
	 */
	private static int listCursor												= 0;
	/**
	 * Points still to be counted into progressPoints by drawProgressScreen; counterFlush adds the
	 * remainder at once.
	 */
	private static int rewardPoints												= 0;
	/**
	 * State of the open pack: entry count, next stream position for streamed packs, offset table,
	 * preloaded entry arrays and the stream itself.
	 */
	static int packCount;
	static int packPosition;
	static int[] packOffsets;
	static byte[][] packData;
	static InputStream packStream;
	/**
	 * Five text banks; textBanks and textPackOffsets only hold data while loadTexts runs, and
	 * textPacks keeps the decoded strings for getText.
	 */
	private static byte[][] textBanks									= new byte[5][];
	private static short[][] textPackOffsets								= new short[5][];
	static String[][] textPacks												= new String[5][];
	/**
	 * Seeded from the clock, so random choices differ between runs.
	 */
	private static final Random random										= new Random(System.currentTimeMillis());
	/**
	 * Eight floating text slots; floatingInfo columns are x, y, duration, start frame and palette.
	 */
	private static final String[] floatingTexts								= new String[8];
	private static final PageSource[] floatingFonts							= new PageSource[8];
	private static final int[][] floatingInfo								= new int[8][5];
	/**
	 * Twelve-slot object pool; poolState is 1 for an object in use, -1 for a free one and 0 for an
	 * empty slot.
	 */
	private static Object[] pool										= new Object[12];
	private static byte[] poolState										= new byte[12];
	static Graphics graphics;
	/**
	 * When 0 or above at paint time and not paused, paint restarts that sound (except for 0 and 1)
	 * and sets it back to -1.
	 */
	private static int currentScreen											= -1;
	/**
	 * Sound repeat state handled by updateLoops and reset by resetLoops; playingIndex is -1 when
	 * no sound was started.
	 */
	private static int playingIndex;
	private static int repeatSound;
	private static int repeatsLeft;
	private static int repeatGap;
	private static int repeatTimer;
	/**
	 * Players for sounds 3 to 5 (MIDI) and 0 to 2 (AMR); only one of the two sets is built at a
	 * time by loadSoundSet.
	 */
	private static Player[] midiPlayers;
	public static Player[] amrPlayers;
	/**
	 * Stored in record 1; while it is 3 or less the loading screen always shows tip 0.
	 */
	static int sessionCount;
	/**
	 * Colours built by loadPalette and applied to the player sprites.
	 */
	public static final int[] colorPalette									= new int[32];
	/**
	 * Entry and name pair of the player's slot, and of the partner's in doubles, kept across
	 * clearBracket by advanceRound.
	 */
	public static final int[] savedSlot										= new int[8];
	public static final int[] savedPartnerSlot									= new int[8];
	public static final int[] tileOffsetsY									= new int[8];
	/**
	 * Both blobs are only non-null during loadResources.
	 */
	public static byte[] dataBlob;
	public static byte[] indexBlob;
	/**
	 * Keeps the run loop alive; set by the constructor before the thread starts.
	 */
	public static boolean initialized;
	/**
	 * Guards paint against running inside itself.
	 */
	private static boolean painting									= false;
	private static Thread gameThread;
	/**
	 * Counts painted frames while not halted; blinking, animation steps and floating text timing
	 * all read it.
	 */
	public static int frameCounter;
	/**
	 * Step counter of the loading sequences; updateDialog reuses it as its page number.
	 */
	static int loadStep;
	/**
	 * State entered when loading finishes; it also chooses the loader and the sound set.
	 */
	private static int targetState;
	private static Image backgroundImage;
	private static int introStep;
	public static PageSource smallFont;
	public static PageSource titleFont;
	public static PageSource bodyFont;
	public static PageSource currentFont;
	public static PageSource altFont;
	public static PageSource altSmallFont;
	public static PageSource bannerFont;
	public static PageSource backgroundSprite;
	public static PageSource splashOverlay;
	public static PageSource interfaceSprite;
	public static PageSource iconSprite;
	private static PageSource playerMoves;
	private static PageSource playerStrokes;
	public static PageSource playerColours;
	static PageSource logoSprite;
	/**
	 * keyState holds the bits pressed this frame and is cleared after every paint; heldKeys holds
	 * keys still down; the two released masks gather releases until the frame ends.
	 */
	static int keyState;
	static int heldKeys;
	static int releasedKeys;
	static int releasedHeldKeys;
	/**
	 * Packed history of the last four key codes, newest in the top byte.
	 */
	static int lastKey;
	static int savedKey;
	/**
	 * Number of the current screen; updateState dispatches on it every frame.
	 */
	static int state;
	public static int gameMode;
	public static long startTime;
	public static Camera camera;
	/**
	 * When 1, the next drill or match load shows tip 5 instead of a random tip; set by
	 * updateMatch.
	 */
	private static int tipOverride;
	public static Match match;
	public static GameProfile profile;
	/**
	 * Match settings: [0] is 1 for doubles, [4] indexes courtImages, [1] to [3] come from
	 * optionValues or the event; stored in bytes 1 to 5 of records 3 and 5.
	 */
	public static int[] matchSettings										= new int[5];
	private static String[][] optionLists;
	/**
	 * Five settings edited by the settings menu; startPlayer only plays while [0] is 0, and record
	 * 1 stores all five but restores only [1] to [4].
	 */
	public static int[] optionValues										= { 0, 1, 0, 0, 0 };
	static World world;
	private static String[][] setupOptionLists;
	static MatchData matchData;
	static GameFlow flow;
	/**
	 * Scroll offset and selected row of whichever menu is open; several screens reuse cursor for
	 * their own selection.
	 */
	public static int offset											= 0;
	public static int cursor;
	/**
	 * Rows of the list menu that the cursor skips; setMenu installs it.
	 */
	private static int[] blockedSlots;
	private static String[] menuItems;
	public static String title;
	/**
	 * Key masks that move the list cursor back and forward, chosen by setMenu's key mode.
	 */
	private static int decKeys;
	private static int incKeys;
	/**
	 * Four-entry stack of cursor and offset pairs used to return to a parent list.
	 */
	private static int stackSize;
	private static int[] cursorStack												= new int[4];
	private static int[] offsetStack												= new int[4];
	/**
	 * True while the quit confirmation is shown over the main menu.
	 */
	private static boolean inSubmenu;
	private static PageCursor bgPanel;
	private static PageCursor buttonB;
	/**
	 * First pick in the player pick screen, or -1 before it.
	 */
	private static int panelSelection;
	/**
	 * Three 125 by 65 court previews, one per court palette, built in load steps 13 to 17.
	 */
	private static Image[] courtImages										= new Image[3];
	/**
	 * Entries and generated name indices of the four players of the next match, read by the match
	 * code; -1 name indices mean the entry's own name.
	 */
	public static int userId;
	public static int opponentId;
	public static int opponentFirstIndex;
	public static int opponentLastIndex;
	/** The partner's id before a match; while the menus load, the tip shown. */
	public static int partnerId;
	public static int partnerFirstIndex;
	public static int partnerLastIndex;
	public static int opponentPartnerId;
	public static int opponentPartnerFirstIndex;
	public static int opponentPartnerLastIndex;
	/**
	 * Five badge sprites from pack "/st"; column 5 of the event row picks the badge shown on the
	 * bracket screen.
	 */
	static PageSource[] badgeSprites;
	/**
	 * 1 after a won match, -1 after a loss, 0 when no result is pending; stored in byte 7 of
	 * records 3 and 5.
	 */
	private static int lastResult;
	/**
	 * Bracket slot of the player, or -1 before placeSlot or the slot editor chooses one.
	 */
	public static int selectedSlot;
	/**
	 * Entry id held by each of the eight bracket slots, -1 for an empty slot.
	 */
	public static int[] slotOrder											= new int[8];
	/**
	 * Flags for entries 0 to 10 already placed in the current tournament; startGame clears all of
	 * them.
	 */
	public static byte[] usedEntries											= new byte[11];
	/**
	 * Per slot, the first and last name index of a generated name, or -1 when the entry's own name
	 * is shown.
	 */
	public static byte[][] namePairs											= new byte[8][2];
	/**
	 * Results per bracket level: 8, 4 and 2 positions; a pair's higher value is the winner.
	 */
	public static byte[][] bracket											= { new byte[8], new byte[4], new byte[2] };
	/**
	 * Tournament counters: brackets completed, rounds won, total rounds and rounds per bracket (3
	 * in singles, 2 in doubles).
	 */
	public static int bracketsPlayed;
	public static int roundsPlayed;
	public static int totalRounds;
	public static int roundsPerBracket;
	/**
	 * Row of eventInfo for the current tournament; columns 0 to 2 feed matchSettings, 3 and 4 give
	 * the rounds for singles and doubles, 5 and 6 the badge and its palette.
	 */
	static int currentEvent;
	static int[][] eventInfo;
	/**
	 * The four picks of a doubles pick, -1 until made.
	 */
	public static int[] slotChoices												= new int[4];
	/**
	 * Requests a full redraw of the current screen on its next frame.
	 */
	public static boolean needsRedraw;
	/**
	 * Stops frame counting and the band transition.
	 */
	public static boolean halted;
	/**
	 * selectionActive records whether checkSelection found a pending selection; lastSelection is
	 * the frame number stored by suspendGame.
	 */
	public static boolean selectionActive;
	public static boolean paused										= false;
	static int lastSelection;
	/**
	 * Band transition state for updateTransition.
	 */
	private static int transitionStep;
	private static int transitionLength;
	private static boolean transitionClosing;
	/**
	 * True while the career is played; selects the career branches of saving, results and stamina.
	 */
	static boolean careerMode;
	/**
	 * Career player name, three to six characters as entered in drawNameEntry.
	 */
	static String playerName													= "";
	static byte careerCountry;
	static byte careerStyle;
	/**
	 * Letter grid of the name entry as character codes; charRow and charColumn are the cursor.
	 */
	private static int[][] charGrid;
	private static int charRow;
	private static int charColumn;
	/**
	 * Career level row 0 to 51, the chosen cell in that row, and the first row shown by drawGrid,
	 * which can be as low as -2.
	 */
	static byte gridRow;
	static byte gridColumn;
	static byte gridScroll;
	/**
	 * Career difficulty 0 to 2, edited in updateOptionsMenu and added to the match difficulty in
	 * prepareLevelData.
	 */
	static int careerDifficulty;
	/**
	 * Stamina spent over the current tournament; showResult removes fatigue / 10 points of
	 * stamina.
	 */
	static short fatigue;
	/**
	 * Set by prepareLevelData for the last round when the uncapped difficulty exceeds 2.
	 */
	static boolean hardFinal;
	/**
	 * Message shown on the level grid, -1 for none; values 0 to 3 select the texts in drawDialog.
	 */
	private static byte dialogState										= -1;
	/**
	 * Panel open on the level grid: -1 none, 0 the event list, 1 the event description, 2 the
	 * difficulty menu.
	 */
	private static byte menuState											= -1;
	/**
	 * Career stamina in percent, clamped to 0 to 100 by reduceStamina.
	 */
	private static byte staminaPercent											= 100;
	/**
	 * Career progress; ratingForProgress turns it into a rating that falls as points rise.
	 */
	private static int progressPoints										= 0;
	/**
	 * Per skill: level, points towards the next level, and the points drawLevelList is currently
	 * showing during its animation.
	 */
	public static int[] skillLevels											= new int[5];
	private static int[] skillPoints											= new int[5];
	private static int[] shownSkillPoints											= new int[5];
	/**
	 * iconIndices maps an event to its icon frame; gridItems holds three event cells per level
	 * row, -1 for an empty cell.
	 */
	private static int[] iconIndices;
	private static int[][] gridItems;
	/**
	 * Reward points per reward column and rounds won, and per-event rows whose column 2 is the
	 * required rating and column 7 the reward column.
	 */
	private static int[][] rewardTable;
	private static int[][] stageInfo;
	/**
	 * trainingPoints gives the points per drill grade; levelPoints the threshold of each skill
	 * level.
	 */
	public static int[] trainingPoints;
	public static int[] levelPoints;
	/**
	 * Six career counters stored in record 2: titles by event group, points won and lost, and two
	 * sums of match statistics.
	 */
	static final byte[] careerStats											= new byte[6];
	/**
	 * Data of the open option menu: labels, option texts per row, chosen option per row, arrow
	 * widths and rows without arrows.
	 */
	static String[] menuLabels;
	static String[][] menuOptions;
	static int[] menuChoices;
	static int[] buttonWidths;
	static int[] skippedRows;

	/**
	 * Marks the game initialized and sets state 1 before the loop thread starts, because run exits
	 * at once while initialized is false and the first paint dispatches on state. The record store
	 * is checked afterwards on the calling thread, while the loop may already be painting the
	 * first frames.
	 */
	public Layout()
	{
		resetLoops();
		initialized = true;
		state = 1;
		try
		{
			// The drawing code throughout assumes a 240 by 300 area, so full screen mode is
			// requested before the first frame.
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

	/**
	 * Keeps calling Image.createRGBImage until it succeeds; each Error thrown, such as running out
	 * of memory, makes it call PageSource.releaseCache(-1) and collectGarbage, which runs the
	 * collector and sleeps 200 ms, before trying again. It only returns with a created image.
	 */
	public static Image createRgbImage(
			final int[] rgbData,
			final int width,
			final int height,
			final boolean processAlpha)
	{
		Image createRGBImage = null;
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

	/**
	 * Same retry pattern as createRgbImage, for decoding an encoded image from a byte range; the
	 * gallery uses it to build previewImage.
	 */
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

	/**
	 * Same retry pattern for a mutable blank image of the given size.
	 */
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
		// Stays 0 when no entry matches, so the method then returns 1.
		int runLength = 0;
		// The key keeps only the bytes above depth index: shifting right and then left by index *
		// 8 clears the low index bytes. With index 1, 0x00030207 becomes 0x00030200.
		final int key = (readInt(Layout.indexBlob, startIndex + 1) >>> (index << 3)) << (index << 3);
		final byte type = Layout.indexBlob[startIndex];
		int value;
		// Walks forward 8 bytes at a time while each entry has the same type byte and the same
		// masked key as the first.
		for (int i = 0; startIndex < Layout.indexBlob.length && type == Layout.indexBlob[startIndex + i * 8]
				&& ((value = readInt(Layout.indexBlob, 1 + startIndex + i * 8)) >>> (index << 3)) << (index << 3) == key; ++i)
		{
			// Takes the byte just below the masked part; for index 1 this is the lowest key byte,
			// so a last matching key 0x00030207 gives 7 and the method returns 8.
			runLength = value >>> (index - 1 << 3) & 0xFF;
		}
		return runLength + 1;
	}

	// Counts the consecutive 8-byte index entries of the same type whose key matches above the given depth
	private static int countRepeats(final int startIndex, final int index)
	{
		// Same masking as in readRunLength.
		final int key = (readInt(Layout.indexBlob, startIndex + 1) >>> (index << 3)) << (index << 3);
		final byte type = Layout.indexBlob[startIndex];
		int count;
		// Counts matching entries instead of reading their sizes; readIntArray3D and
		// readIntArray4D use the count to step over one whole sub-table.
		for (count = 0; startIndex < Layout.indexBlob.length && type == Layout.indexBlob[startIndex + count * 8]
				&& ((readInt(Layout.indexBlob, 1 + startIndex + count * 8) >>> (index << 3)) << (index << 3)) == key; ++count)
		{
		}
		return count;
	}

	private static int[] readIntArray(final int startIndex, final int index)
	{
		// Entry layout: byte 5 is the element count and the short at byte 6 the start offset in
		// dataBlob.
		final int[] intArray = new int[Layout.indexBlob[startIndex + 1 + 4]];
        final short dataOffset = readShort( indexBlob, startIndex + 1 + 4 + 1 );
		
		for (int i = 0; i < intArray.length; ++i)
		{
			// The element width comes from the type byte at indexBlob[index], not from the entry:
			// 0 reads signed bytes, 1 little-endian shorts, 2 little-endian ints; any other value
			// leaves zeros.
			switch (indexBlob[index])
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
		// readRunLength at depth 1 gives the row count; row i is the entry 8 * i bytes after the
		// first, and all rows share the element type at indexBlob[index].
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
		// The outer count comes from the key byte at depth 2; each element is a 2D table.
		final int[][][] array = new int[countRepeats = readRunLength(startIndex, 2)][][];
		int n = 0;
		for (int i = 0; i < countRepeats; ++i)
		{
			array[i] = readIntArray2D(startIndex + 8 * n, index);
			// A 2D table uses as many consecutive entries as match at depth 1, so n is moved past
			// them to the first entry of the next table.
			n += countRepeats(startIndex + 8 * n, 1);
		}
		return array;
	}

	private static int[][][][] readIntArray4D(final int startIndex, final int index)
	{
		final int countRepeats;
		// Same scheme one level up: the count comes from depth 3 and each element is a 3D table
		// whose entries are counted at depth 2.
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
		// indexBlob and values from dataBlob.
		Layout.dataBlob = getPackEntry(2, null);
		// Entries 2 and 3 of the open pack hold the values and the index entries; every call below
		// pairs an entry position with a type position three bytes before it.
		Layout.indexBlob = getPackEntry(3, null);

		// The tables are read in this fixed order and each position is absolute, so the positions
		// must match the index blob of the shipped pack exactly.
		Layout.eventInfo = readIntArray2D(3, 0);
		Layout.playerAges = readIntArray(118, 115);
		Layout.playerHeights = readIntArray(129, 126);
		Layout.levelTableB = readIntArray(140, 137);
		Layout.charGrid = readIntArray2D(151, 148);
		Layout.playerCountries = readIntArray(194, 191);
		Layout.playerStars = readIntArray(205, 202);
		Layout.playerSkills = readIntArray2D(216, 213);
		playerStrengthBonus = readIntArray2D(307, 304);
		itemLayouts = readIntArray2D(390, 387);
		cardGrid = readIntArray2D(417, 414);
		Layout.offsets = readIntArray(444, 441);
		Layout.styleSkills = readIntArray2D(455, 452);
		careerColours = readIntArray2D(482, 479);
		Layout.iconIndices = readIntArray(533, 530);
		Layout.gridItems = readIntArray2D(544, 541);

		readIntArray2D(1382, 1379);
		readIntArray2D(1425, 1422);
		Layout.rewardTable = readIntArray2D(1468, 1465);
		Layout.stageInfo = readIntArray2D(1495, 1492);

		Layout.trainingPoints = readIntArray(1602, 1599);
		Layout.levelPoints = readIntArray(1613, 1610);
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
		// Both blobs are dropped once every table is built, so none of the readers can be used
		// after this point.
		dataBlob = null;
		indexBlob = null;
	}

	private static void loadAndSortStrings()
	{
		// Starts as the identity order; the sort below permutes it together with the labels.
		countryOrder = new int[] { 0,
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
		// Ranges are inclusive, so 40 to 50 gives the eleven labels the sort loop expects.
		countryNames = getTexts(1, 40, 50);
		playerNames = getTexts(1, 52, 62);
		playerStyles = getTexts(1, 64, 74);
		skillNames = getTexts(1, 76, 80);
		
        if( careerMode )
        {
            // In the career, the last style is replaced by the career player's style.
            playerStyles[10] = getText(1, 115 + careerStyle);
        }

		// Insertion sort of the labels, keeping the item indices in step
		for (int i = 0; i <= 10; ++i)
		{
			// String.compareTo orders by UTF-16 code units, so upper-case labels sort before
			// lower-case ones and accented letters after the plain alphabet.
			for (int j = i; j > 0 && countryNames[j - 1].compareTo(countryNames[j]) > 0; --j)
			{
				swap(countryOrder, j, j - 1);
				swap(countryNames, j, j - 1);
			}
		}
		
		// The labels are reloaded in their original order. Only countryOrder keeps the sorted
		// order: countryOrder[k] is the original position of the k-th label in sorted order.
		countryNames = getTexts(1, 40, 50);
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
		// The box is filled even when nothing is drawn on it.
		fillColorRect(backgroundColor, x, y, width, height);
		if (pageSource != null && label != null)
		{
			if (label.length() != 0)
			{
				pageSource.setPalette(paletteIndex);
				// Anchor bits decide the placement: with both 0x10 and 0x20 set, the text sits on
				// the bottom row of the box, centred for bit 1, against the right edge for bit 8,
				// otherwise one pixel in from the left. Without that pair, bit 4 puts it one pixel
				// in from the left and bit 1 centres it, both at the vertical middle. Any other
				// anchor draws only the fill.
				if ((anchor2 & 0x10) != 0x0 && (anchor2 & 0x20) != 0x0)
				{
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
					pageSource.drawString(Layout.graphics, label, x + 1, y + (height - 1) / 2, anchor2);
				}
				else if ((anchor2 & 0x1) != 0x0)
				{
					pageSource.drawString(Layout.graphics, label, x + width / 2, y + (height - 1) / 2, anchor2);
				}
			}
		}
	}

	/**
	 * Leaves the graphics colour set to rgb; drawMenuRow relies on this when it draws an underline
	 * right after filling a row.
	 */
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
		// Fills the whole box one pixel larger on each side, in textColor or the highlight colour;
		// the title and body drawn next leave that one-pixel ring as the border. With titleHeight
		// 0 nothing else is drawn, so the box stays in the border colour.
		fillColorRect(highlight ? 16773120 : textColor, x - 1,
				y - 1, width + 2, height + 2);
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
		RecordStore open = null;
		try
		{
			int n;
			// Exactly twelve records are expected. A store with any other non-zero count is
			// deleted and recreated, which drops all saved progress; an empty store simply gets
			// twelve empty records.
			if ((n = (open = RecordStore.openRecordStore("_tennis", true))
					.getNumRecords()) != 12)
			{
				if (n != 0)
				{
					// A record store can only be deleted once it is closed
					open.closeRecordStore();
					RecordStore.deleteRecordStore("_tennis");
					open = RecordStore.openRecordStore("_tennis", true);
				}
				// Empty records act as placeholders that hasRecord reports as absent.
				for (int i = 0; i < 12; ++i)
				{
					open.addRecord(new byte[0], 0, 0);
				}
			}
			open.closeRecordStore();
		}
		catch (Exception ex)
		{
			closeStore(open);
		}
	}

	/** Closes a store that a failed read or write left open. */
	private static void closeStore(final RecordStore store)
	{
		try
		{
			// Any exception, including a null store, is swallowed.
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	static boolean hasRecord(final int recordId)
	{
		boolean exists = true;
		RecordStore open = null;
		try
		{
			// A record counts as present only when it holds data; the empty placeholders written
			// by addRecordStore and saveRecord count as absent. Any exception, such as an invalid
			// id, gives false.
			final boolean hasData = (open = RecordStore.openRecordStore(
					"_tennis", true)).getRecordSize(recordId) != 0
					&& open.getRecord(recordId) != null;
			exists = hasData;
			open.closeRecordStore();
		}
		catch (Exception ex)
		{
			exists = false;
			closeStore(open);
		}
		return exists;
	}

	private static void saveRecord(final int recordId)
	{
		// Clears a record by writing an empty array, so hasRecord then reports it absent. Before
		// that, clearing record 2 resets the career fields in memory and clearing 3 or 5 resets
		// the tournament results.
		switch (recordId)
		{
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
		RecordStore open = null;
		try
		{
			(open = RecordStore.openRecordStore("_tennis", false)).setRecord(recordId, new byte[0], 0, 0);
			open.closeRecordStore();
		}
		catch (Exception ex)
		{
			closeStore(open);
		}
	}

    // Writes (save) or reads the given record of the "_tennis" store.
    static boolean transferRecord(final boolean save, final int record) {
        // Stays true unless a store call throws; the exception is printed and the store closed
        // through closeStore.
        boolean success = true;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("_tennis", true);
            switch (record) {
                case 1: {
                    // Record 1 holds sessionCount as a little-endian short in bytes 0 and 1 and
                    // optionValues 0 to 4 in bytes 2 to 6.
                    final byte[] data = new byte[7];
                    if (save) {
                        writeShort(data, 0, (short)sessionCount);
                        for (int i = 0; i < 5; ++i) {
                            data[2 + i] = (byte)optionValues[i];
                        }
                        open.setRecord(record, data, 0, 7);
                        break;
                    }
                    else {
                        open.getRecord(record, data, 0);
                        // Read back as a short, so a counter above 32767 would come back negative
                        // after sign extension.
                        sessionCount = readShort(data, 0);
                        for (int j = 0; j < 5; ++j) {
                            // optionValues[0] is never restored from the record, so it keeps its
                            // current in-memory value.
                            if (j != 0) {
                                optionValues[j] = data[2 + j];
                            }
                        }
                        break;
                    }
                }
                case 3:
                case 5: {
                    // Records 3 and 5 share a 64-byte tournament layout: 0 difficulty, 1 to 5
                    // matchSettings, 6 event, 7 last result, 8 player slot, 9 to 16 slotOrder, 17
                    // to 27 usedEntries, 28 to 43 name pairs, 44 to 57 the three bracket levels,
                    // 58 to 61 the round counters and 62 to 63 fatigue.
                    final byte[] data = new byte[64];
                    if (save) {
                        data[0] = (byte)careerDifficulty;
                        data[6] = (byte)currentEvent;
                        data[7] = (byte)lastResult;
                        data[8] = (byte)selectedSlot;
                        data[58] = (byte)bracketsPlayed;
                        data[59] = (byte)roundsPlayed;
                        data[60] = (byte)totalRounds;
                        data[61] = (byte)roundsPerBracket;
                        writeShort(data, 62, fatigue);
                        System.arraycopy(usedEntries, 0, data, 17, 11);
                        System.arraycopy(bracket[0], 0, data, 44, 8);
                        System.arraycopy(bracket[1], 0, data, 52, 4);
                        System.arraycopy(bracket[2], 0, data, 56, 2);
                        // Eight passes fill bytes 9..16 and 28..43, but only the first five fill
                        // the matchSettings bytes 1..5.
                        for (int k = 0; k < 8; ++k) {
                            // Values go in as bytes; Java bytes are signed, so -1 for an empty
                            // slot or an unplaced player comes back as -1 on load.
                            if (k < 5) {
                                data[1 + k] = (byte)matchSettings[k];
                            }
                            data[9 + k] = (byte)slotOrder[k];
                            data[28 + 2 * k] = namePairs[k][0];
                            data[28 + 2 * k + 1] = namePairs[k][1];
                        }
                        open.setRecord(record, data, 0, 64);
                        break;
                    }
                    else {
                        open.getRecord(record, data, 0);
                        careerDifficulty = data[0];
                        currentEvent = data[6];
                        lastResult = data[7];
                        selectedSlot = data[8];
                        bracketsPlayed = data[58];
                        roundsPlayed = data[59];
                        totalRounds = data[60];
                        roundsPerBracket = data[61];
                        fatigue = readShort(data, 62);
                        System.arraycopy(data, 17, usedEntries, 0, 11);
                        System.arraycopy(data, 44, bracket[0], 0, 8);
                        System.arraycopy(data, 52, bracket[1], 0, 4);
                        System.arraycopy(data, 56, bracket[2], 0, 2);
                        for (int l = 0; l < 8; ++l) {
                            if (l < 5) {
                                matchSettings[l] = data[1 + l];
                            }
                            slotOrder[l] = data[9 + l];
                            namePairs[l][0] = data[28 + 2 * l];
                            namePairs[l][1] = data[28 + 2 * l + 1];
                        }
                        break;
                    }
                }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    // Records 7 to 11 hold one drill each: five scores divided by 10 as
                    // little-endian shorts in bytes 0 to 9 and the unlocked level in byte 10. The
                    // slot of unlockedLevels read or written is GameFlow.activeDrill, whatever the
                    // record id.
                    final byte[] data = new byte[11];
                    if (save) {
                        data[10] = GameFlow.unlockedLevels[GameFlow.activeDrill];
                        for (int level = 0; level < 5; ++level) {
                            // Dividing by 10 and multiplying back on load drops the last digit: a
                            // score of 1234 is stored as 123 and restored as 1230.
                            writeShort(data, 2 * level, (short)(GameFlow.scores[level] / 10));
                        }
                        open.setRecord(record, data, 0, 11);
                        break;
                    }
                    open.getRecord(record, data, 0);
                    GameFlow.unlockedLevels[GameFlow.activeDrill] = data[10];
                    for (int level = 0; level < 5; ++level) {
                        GameFlow.scores[level] = readShort(data, 2 * level) * 10;
                    }
                    break;
                }
                case 2: {
                    final byte[] data = new byte[48];
                    if (save) {
                        data[0] = careerStyle;
                        data[13] = careerCountry;
                        data[14] = gridRow;
                        data[15] = gridColumn;
                        data[16] = gridScroll;
                        data[36] = staminaPercent;
                        writeInt(data, 17, progressPoints);
                        // Layout: 0 header, 1..6 name, 7..12 colourChoices, 13..16 profile bytes,
                        // 17..20 counter, 21..25 skill levels, 26..35 skill points, 36 marker,
                        // 37..42 careerStats, 43..47 unlockedLevels.
                        System.arraycopy(colourChoices, 0, data, 7, 6);
                        System.arraycopy(careerStats, 0, data, 37, 6);
                        System.arraycopy(GameFlow.unlockedLevels, 0, data, 43, 5);
                        for (int skill = 0; skill < 5; ++skill) {
                            data[21 + skill] = (byte)skillLevels[skill];
                            writeShort(data, 26 + 2 * skill, (short)skillPoints[skill]);
                        }
                        // drawNameEntry caps names at six characters, which fits bytes 1 to 6;
                        // each char keeps only its low 8 bits.
                        for (int i = 0; i < playerName.length(); ++i) {
                            data[1 + i] = (byte)playerName.charAt(i);
                        }
                        open.setRecord(record, data, 0, 48);
                    }
                    else {
                        open.getRecord(record, data, 0);
                        final StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < 6; ++i) {
                            sb.append((char)data[1 + i]);
                        }
                        // trim also removes the zero bytes that pad a name shorter than six, since
                        // they are below the space character.
                        playerName = sb.toString().trim();
                        careerStyle = data[0];
                        careerCountry = data[13];
                        gridRow = data[14];
                        gridColumn = data[15];
                        gridScroll = data[16];
                        staminaPercent = data[36];
                        progressPoints = readInt(data, 17);
                        for (int skill = 0; skill < 5; ++skill) {
                            skillLevels[skill] = data[21 + skill];
                            skillPoints[skill] = readShort(data, 26 + 2 * skill);
                            // shownSkillPoints is refreshed only on load and mirrors the stored
                            // ratings.
                            shownSkillPoints[skill] = skillPoints[skill];
                        }
                        System.arraycopy(data, 7, colourChoices, 0, 6);
                        System.arraycopy(data, 37, careerStats, 0, 6);
                        System.arraycopy(data, 43, GameFlow.unlockedLevels, 0, 5);
                    }
                    // Runs after both save and load, so entry 10 of the name list always shows the
                    // career name.
                    playerNames[10] = playerName;
                    break;
                }
                case 4:
                case 6: {
                    final byte[] data = new byte[183];
                    if (save) {
                        // Layout: 0 tiebreak flag, 1..16 four ints, 17..96 twenty count ints,
                        // 97..98 sets won, 99..104 games won per set, 105 onwards points per game.
                        data[0] = (byte)(GameProfile.tiebreak ? 1 : 0);
                        writeInt(data, 1, GameProfile.server);
                        writeInt(data, 5, GameProfile.gameColumns);
                        writeInt(data, 9, GameProfile.currentSet);
                        writeInt(data, 13, GameProfile.currentGame);
                        System.arraycopy(GameProfile.setsWon, 0, data, 97, 2);
                        for (int set = 0; set < 3; ++set) {
                            // Each set takes 26 bytes, two per game for 13 games: set 1, game 2
                            // starts at 105 + 26 + 4 = 135, and the third set ends exactly at byte
                            // 183, the record length.
                            System.arraycopy(GameProfile.gamesWon[set], 0, data, 99 + 2 * set, 2);
                            for (int game = 0; game < 13; ++game) {
                                System.arraycopy(GameProfile.gamePoints[set][game], 0, data, 105 + set * 26 + 2 * game, 2);
                            }
                        }
                        for (int stat = 0; stat < 20; ++stat) {
                            // Entries 0..9 go to column 0 of matchStats and entries 10..19 to
                            // column 1. For example, stat = 13 writes matchStats[3][1].
                            writeInt(data, 17 + 4 * stat, GameProfile.matchStats[(stat < 10) ? stat : (stat - 10)][(stat < 10) ? 0 : 1]);
                        }
                        open.setRecord(record, data, 0, 183);
                    }
                    else {
                        open.getRecord(record, data, 0);
                        GameProfile.tiebreak = (data[0] == 1);
                        GameProfile.server = readInt(data, 1);
                        GameProfile.gameColumns = readInt(data, 5);
                        GameProfile.currentSet = readInt(data, 9);
                        GameProfile.currentGame = readInt(data, 13);
                        System.arraycopy(data, 97, GameProfile.setsWon, 0, 2);
                        // On load, only sets up to currentSet and gameColumns games per set are
                        // copied back. The remaining cells keep their in-memory values.
                        for (int set = 0; set <= GameProfile.currentSet; ++set) {
                            // Games won per set are two bytes at 99 + 2 * set.
                            System.arraycopy(data, 99 + 2 * set, GameProfile.gamesWon[set], 0, 2);
                            for (int game = 0; game < GameProfile.gameColumns; ++game) {
                                System.arraycopy(data, 105 + set * 26 + 2 * game, GameProfile.gamePoints[set][game], 0, 2);
                            }
                        }
                        for (int stat = 0; stat < 20; ++stat) {
                            GameProfile.matchStats[(stat < 10) ? stat : (stat - 10)][(stat < 10) ? 0 : 1] = readInt(data, 17 + 4 * stat);
                        }
                    }
                    // The point labels are picked on both save and load, so it always matches the
                    // tiebreak flag.
                    if (GameProfile.tiebreak) {
                        GameProfile.pointLabels = GameProfile.tiebreakLabels;
                        break;
                    }
                    GameProfile.pointLabels = GameProfile.gameLabels;
                    break;
                }
                case 12: {
                    final byte[] data = new byte[1];
                    if (save) {
                        // The byte is written as 1 only once the gallery was visited and otherwise
                        // stays 0.
                        if (galleryVisited) {
                            data[0] = 1;
                        }
                        open.setRecord(record, data, 0, 1);
                        break;
                    }
                    open.getRecord(record, data, 0);
                    // Loading can only set galleryVisited. It never clears a flag that is already
                    // set.
                    if (data[0] == 1) {
                        galleryVisited = true;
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
            success = false;
            closeStore(open);
        }
        return success;
    }

    public static boolean isPaused() {
        return false;
    }

    /**
     * Arms updateTransition for length frames; closing decides whether the bands grow or shrink.
     */
    public static void startTransition(final int length, final boolean closing) {
        Layout.transitionLength = length;
        Layout.transitionClosing = closing;
        transitionStep = 0;
    }

    // Draws one step of the top/bottom band transition; true once it has finished.
    public static boolean updateTransition() {
        // A zero length or a halted game counts as finished at once, without drawing.
        if (transitionLength != 0 && !halted) {
            // Integer division runs first, so the band grows in steps of 150 / length: with length
            // 4 the closing heights are 0, 37, 74 and 111, and the opening ones 150, 113, 76 and
            // 39.
            int height = 150 / transitionLength * transitionStep;
            if (!transitionClosing) {
                height = 150 - height;
            }
            // One band from the top edge and one from the bottom of the 300-pixel screen, both
            // filled with colour 0.
            fillColorRect(0, 0, 0, 240, height);
            fillColorRect(0, 0, 300 - height, 240, height);
            // The counters reset on the last step, so a finished transition reports true on every
            // later call until startTransition runs again.
            if (++transitionStep == transitionLength) {
                transitionLength = 0;
                transitionStep = 0;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Swaps neighbours in pairs within 1 to 8: 1 and 2, 3 and 4, 5 and 6, 7 and 8 trade places,
     * and every other value passes through unchanged.
     */
    public static int adjustIndex(final int value) {
        if (value >= 1 && value <= 8) {
            if ((value & 0x1) == 0x0) {
                return value - 1;
            }
            return value + 1;
        }
        return value;
    }

    /**
     * Runs one frame: updateState draws into the canvas graphics, then this frame's key bits are
     * cleared and the frame is counted unless halted. If the frame throws, the flush and count are
     * skipped, so the pressed keys stay set into the next frame.
     */
    protected final void paint(final Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        Layout.graphics = graphics;
        try {
            // A pending currentScreen starts its sound once the game is not paused; values 0 and 1
            // are cleared without sound. repeatTimer is reset so updateLoops counts a fresh gap.
            if (currentScreen >= 0 && !paused) {
                if (currentScreen != 0 && currentScreen != 1) {
                    startPlayer(currentScreen, 1);
                    repeatTimer = 0;
                }
                currentScreen = -1;
            }
            updateState();
        }
        catch (Throwable t) {
            t.printStackTrace();
            painting = false;
            return;
        }
        flushSoftKeys();
        // lastSelection is a frame number from suspendGame; once the counter has passed it, it is
        // cleared, so a value survives until the next counted frame.
        if (lastSelection != 0 && frameCounter > lastSelection) {
            lastSelection = 0;
        }
        if (!halted) {
            ++frameCounter;
        }
        painting = false;
    }

    /**
     * The platform calls this when the canvas leaves the screen; a game already paused is left as
     * it is.
     */
    protected final void hideNotify() {
        if (!paused) {
            suspendGame();
        }
    }

    /**
     * While a match is running, its animation is moved two positions back, clamped at 0.
     */
    protected final void showNotify() {
        resumeGame();
        if (!Match.over) {
            final int frame = GameProfile.animation.position - 2;
            GameProfile.animation.seek(frame < 0 ? 0 : frame, true);
        }
    }

    /**
     * Returns whether a selection was pending and clears it; the answer stays in selectionActive,
     * which makes suspendGame keep the older frame number.
     */
    static boolean checkSelection() {
        selectionActive = lastSelection != 0;
        lastSelection = 0;
        return selectionActive;
    }

    /**
     * Sleeps 200 ms on the calling thread after requesting collection, so a call from paint stalls
     * that frame.
     */
    public static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(200L);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Restores the full-screen clip after methods that narrow it.
     */
    private static void clipScreen() {
        Layout.graphics.setClip(0, 0, 240, 300);
    }

    private static void handleDrillLevelMenu() {
        // The second and third arguments are the label ids drawScreen passes to drawTopLabels; -1
        // hides a label, so the career shows no back label here.
        final byte choice = (byte)updateMenu(true, Layout.careerMode ? -1 : 2, 3);
        needsRedraw = false;
        // Outside the career, -2 returns to the drill menu. Any non-negative result picks a
        // level.
        if (!Layout.careerMode && choice == -2) {
            openDrillMenu();
            popCursor();
        }
        // A level choice clears the list, sets the level and goes to state 33, which moves to 35
        // on the next frame; all sound is stopped first.
        if (choice >= 0) {
            clearMenu();
            GameFlow.setLevel(choice);
            state = 33;
            stopSoundAt(-1);
            stopSound();
        }
    }

    private static void handleDrillMenu() {
        final byte choice = (byte)updateMenu(true, Layout.careerMode ? -1 : 2, 3);
        needsRedraw = false;
        // Outside the career, -2 goes back to the main menu.
        if (!Layout.careerMode && choice == -2) {
            showMainMenu(true);
        }
        // In the career the pending level is applied at once and the level list is skipped (state
        // 35); otherwise the cursor is pushed so the level list can pop it when going back, and
        // state 31 builds that list.
        if (choice >= 0) {
            clearMenu();
            GameFlow.selectDrill((byte)drillIds[choice]);
            if (Layout.careerMode) {
                GameFlow.setLevel(GameFlow.pendingLevel);
                state = 35;
            }
            else {
                state = 31;
                pushCursor();
            }
        }
    }

    /**
     * Marks the band as done with all counters at 0; the next drawScrollLine call with expand
     * false starts a new band from the edges.
     */
    public static void resetScrollState() {
        scrollDone = true;
        scrollLineOffset = 0;
        scrollLineX = 0;
        scrollStep = 0;
    }

    // Animates a horizontal line band opening at y; true once it spans the screen width.
    public static boolean drawScrollLine(final int y, int height, final int color, final int fillColor, final boolean expand) {
        // Bands are at least 18 pixels high.
        if (height < 18) {
            height = 18;
        }
        // scrollDone only survives while expand stays true: a call with expand false always clears
        // it and draws, while an expanding call after the band has finished returns false without
        // drawing.
        scrollDone &= expand;
        if (scrollDone) {
            return false;
        }
        // Once the middle line has swept the full width the band is done; a collapsing call also
        // resets the counters here so the next band starts from the edges.
        if (scrollLineX >= 240) {
            scrollDone = true;
            if (!expand) {
                scrollLineOffset = 0;
                scrollLineX = 0;
                scrollStep = 0;
            }
        }
        graphics.setClip(0, y, 240, height + 1);
        graphics.setColor(color);
        // Expanding first moves the edge lines apart by height / 8 per frame while the offset is
        // at most half the height minus one, then sweeps a single middle line in steps of 80
        // pixels. Example: height 24 gives offsets 3, 6, 9 and 12, after which the middle line is
        // drawn.
        if (expand && scrollLineOffset <= (height >> 1) - 1) {
            scrollLineOffset += height >> 3;
        }
        if (expand && scrollLineOffset >= (height >> 1) - 1) {
            graphics.drawLine(scrollLineX, y + height / 2, 240, y + height / 2);
            scrollLineX += 80;
        }
        else {
            // The edge lines grow 36 pixels per frame from opposite sides, the upper one from the
            // left and the lower one from the right.
            graphics.drawLine(0, y + scrollLineOffset, scrollStep * 36, y + scrollLineOffset);
            graphics.drawLine(240 - scrollStep * 36, y + height - scrollLineOffset, 240, y + height - scrollLineOffset);
        }
        // From the eighth call the area between the lines is filled, unless fillColor is negative.
        if (scrollStep > 6 && fillColor >= 0) {
            fillColorRect(fillColor, 0, y + 1 + scrollLineOffset, 240, height - 1 - scrollLineOffset * 2);
        }
        scrollStep++;
        clipScreen();
        // Turns true on the seventh call, when 36 * 7 = 252 reaches the 240-pixel width.
        if (240 <= scrollStep * 36) {
            return true;
        }
        return false;
    }

    private static void fillBackground(final int color) {
        fillColorRect(color, 0, 0, 240, 300);
    }

    private static void handleSplash() {
        // Called in states 1 and 2; each frame performs one load step of the start-up load.
        final int runLoadStep = runLoadStep();
        if (needsRedraw) {
            fillBackground(0);
            Layout.logoSprite.drawFrame(Layout.graphics, 0, 138, 150, 0, 0, 0);
        }
        // Loading must report -1 and the logo must have been shown for 3 seconds since state 1 set
        // startTime before state 3 starts.
        if (runLoadStep == -1 && System.currentTimeMillis() - Layout.startTime >= 3000L) {
            Layout.logoSprite = null;
            collectGarbage();
            state = 3;
            needsRedraw = true;
        }
        else {
            // Until then the progress bar, 160 pixels wide and 3 high at y 276, is drawn and a
            // full redraw keeps the logo on screen.
            drawBar(16776960, 276, 160, 3, runLoadStep);
            needsRedraw = true;
        }
    }

    private static void handleIntro() {
        if (needsRedraw) {
            fillBackground(0);
            smallFont.setPalette(0);
            smallFont.drawString(Layout.graphics, getText(1, 1), 120, 150, 3);
            drawTopLabels(6, 5, false);
            needsRedraw = false;
        }
        // 0x1C020 adds the 0x8000 bit of key code -22 to the select mask 0x14020, so that key also
        // leaves the screen, but with optionValues[0] set to 1, which keeps startPlayer silent.
        if ((Layout.keyState & 0x1C020) != 0x0) {
            // optionValues[0] is 0 for the keys in the narrower mask and 1 for the rest. Only 0
            // starts sound 5.
            Layout.optionValues[0] = (((Layout.keyState & 0x14020) != 0x0) ? 0 : 1);
            Layout.backgroundSprite.setMode(0);
            needsRedraw = true;
            state = 4;
            if (Layout.optionValues[0] == 0) {
                stopSoundAt(-1);
                playSound(5, 1);
            }
        }
    }

    public static void startMatch(final int index) {
        // Enters the loading screen (state 8), which switches to targetState once its loader
        // returns -1. The cursor stack and loadStep are reset, so each load starts at step 0.
        halted = false;
        resetStack();
        loadStep = 0;
        needsRedraw = true;
        // A negative index keeps the previous targetState and state.
        if (index >= 0) {
            Layout.targetState = index;
            state = 8;
        }
        // Spacing of currentFont becomes its reset value plus 2 during loading; updateLoading sets
        // it back to the reset value plus 1 when done.
        resetFontSpacing(2);
        collectGarbage();
        savedKey = 0;
    }

    public static PageSource loadScreenData(final String name, final boolean flag, final int index, final boolean closeAll) {
        // name opens a pack first, with flag passed as loadPack's preload.
        if (name != null) {
            loadPack(name, flag);
        }
        final byte[] data = getPackEntry(index, (byte[])null);
        // closeAll closes the whole pack; otherwise only this entry's preloaded copy is dropped,
        // so later entries of the same pack can still be read.
        if (closeAll) {
            closePack();
        }
        else {
            freePackEntry(index);
        }
        final PageSource source = new PageSource();
        source.load(data, 0);
        return source;
    }

    public static void updateAllPanels(final int mode) {
        // bannerFont is not included, so it keeps its own mode.
        smallFont.setMode(mode);
        bodyFont.setMode(mode);
        titleFont.setMode(mode);
        currentFont.setMode(mode);
        altFont.setMode(mode);
        altSmallFont.setMode(mode);
    }

    public static void showAllPanels() {
        // All seven fonts, including bannerFont, become visible.
        bodyFont.setVisible(true);
        titleFont.setVisible(true);
        smallFont.setVisible(true);
        currentFont.setVisible(true);
        altFont.setVisible(true);
        altSmallFont.setVisible(true);
        bannerFont.setVisible(true);
    }

    public static void resetFontSpacing(final int extra) {
        // If currentFont is null, nothing happens.
        if (Layout.currentFont != null) {
            Layout.currentFont.reset();
            // The spacing is read after reset, so extra is added to the reset value.
            Layout.currentFont.setSpacing(Layout.currentFont.getSpacing() + extra);
        }
    }

    // Runs one step of the loading sequence; returns the progress in percent, or -1 when finished.
    private static int runLoadStep() {
        // Only odd steps do work, since the counter rises by one per call and even steps fall into
        // the default case, which only collects garbage. The work runs in order: tables and texts,
        // background, fonts, interface sprites, courts, badges, gallery, player sprites and
        // sounds.
        switch (loadStep) {
            case 1:
                // The tables and the splash overlay are only loaded during the start-up load
                // (state 2); later loads reuse them.
                if (state == 2) {
                    splashOverlay = loadScreenData(null, false, 1, false);
                    loadResources();
                    closePack();
                }
                break;
            case 3:
                PageSource.configure(new int[]{128});
                loadPack("/d2", true);
                if (textBanks[0] == null) {
                    loadTexts(0, getPackEntry(2, null), getPackEntry(3, null));
                    firstNames = getTexts(0, 40, 54);
                    lastNames = getTexts(0, 55, 69);
                }
                freePackEntry(3);
                freePackEntry(2);
                // Bank 0 comes from entries 2 and 3 and bank 1 from entries 0 and 1 of "/d2"; each
                // pair is freed right after being decoded.
                if (textBanks[1] == null) {
                    loadTexts(1, getPackEntry(0, null), getPackEntry(1, null));
                    loadAndSortStrings();
                }
                freePackEntry(1);
                freePackEntry(0);
                break;
            case 5:
                // The background sprite is loaded once; only its palette follows the state.
                if (backgroundSprite == null) {
                    backgroundSprite = loadScreenData(null, false, 4, false);
                }
                // The splash palette depends on the state: 0 when state is 2, else 1.
                backgroundSprite.setPalette(state == 2 ? 0 : 1);
                freePackEntry(4);
                break;
            case 7:
                // The background is rendered once into a 240 by 300 image that drawScreen and the
                // menus copy from; releaseMenuAssets drops it, so it is rebuilt on the next menu
                // load.
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(240, 300);
                    backgroundSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
                    needsRedraw = true;
                }
                break;
            case 9:
                if (smallFont == null) {
                    smallFont = loadScreenData(null, false, 6, false);
                    smallFont.data = getPackEntry(5, null);
                    freePackEntry(5);
                    smallFont.buildCache();
                    bodyFont = loadScreenData(null, false, 7, false);
                    // bodyFont, titleFont and currentFont share one data array with smallFont, so
                    // releasing one frees data the others use.
                    bodyFont.data = smallFont.data;
                    bodyFont.buildCache();
                    titleFont = loadScreenData(null, false, 8, false);
                    titleFont.data = smallFont.data;
                    titleFont.buildCache();
                    currentFont = loadScreenData(null, false, 9, false);
                    currentFont.data = smallFont.data;
                    // currentFont still points to the sprite from resource 9 here, so the spacing
                    // of that sprite is set.
                    resetFontSpacing(1);
                    altFont = loadScreenData(null, false, 11, false);
                    altFont.data = getPackEntry(10, null);
                    freePackEntry(10);
                    altSmallFont = loadScreenData(null, false, 12, false);
                    altSmallFont.data = altFont.data;
                    // bannerFont keeps the first sprite loaded as currentFont (resource 9), and
                    // only the first time; currentFont is then switched to smallFont.
                    if (bannerFont == null) {
                        bannerFont = currentFont;
                    }
                    currentFont = smallFont;
                    break;
                }
                // Fonts are already loaded, so the loop releases their resources. The next step is
                // then case 13, skipping case 11; case 13 uses the existing interfaceSprite and
                // iconSprite.
                for (int resource = 5; resource <= 15; resource++) {
                    freePackEntry(resource);
                }
                loadStep = 12;
                break;
            case 11:
                // Only reached on the first pass through the fonts, since a second pass jumps from
                // step 9 to 13.
                interfaceSprite = loadScreenData(null, false, 14, false);
                iconSprite = loadScreenData(null, false, 15, false);
                break;
            case 13:
                {
                    // Prepares the two interface sprites released by releaseMenuAssets and builds
                    // the option lists of the menus.
                    titleFont.setPalette(0);
                    updateAllPanels(0);
                    interfaceSprite.prepareImages(0);
                    iconSprite.prepareImages(0);
                    optionLists = new String[5][];
                    optionLists[0] = getTexts(1, 90, 91);
                    optionLists[1] = getTexts(1, 93, 95);
                    optionLists[2] = new String[5];
                    // Lists 2 and 3 are generated number strings: "2" to "6", and "1" and "3".
                    for (int i = 2; i <= 6; i++) {
                        optionLists[2][i - 2] = String.valueOf(i);
                    }
                    optionLists[3] = new String[2];
                    for (int i = 1; i <= 3; i += 2) {
                        optionLists[3][i / 2] = String.valueOf(i);
                    }
                    optionLists[4] = getTexts(1, 97, 99);
                    setupOptionLists = new String[5][];
                    setupOptionLists[0] = getTexts(0, 18, 19);
                    // setupOptionLists shares arrays with optionLists instead of copying them, so
                    // both menus show the same strings.
                    setupOptionLists[1] = optionLists[2];
                    setupOptionLists[2] = optionLists[3];
                    setupOptionLists[3] = optionLists[1];
                    setupOptionLists[4] = getTexts(1, 104, 105);
                    // Each court image is frame 9 of the first sprite of "/d3" drawn into a 125 by
                    // 65 image, with palettes 0, 1 and 2 over steps 13 to 17; the pack is opened
                    // and closed for each one.
                    courtImages[0] = Image.createImage(125, 65);
                    PageSource sprite;
                    (sprite = loadScreenData("/d3", false, 0, true)).drawFrame(courtImages[0].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 15:
                {
                    courtImages[1] = Image.createImage(125, 65);
                    PageSource sprite;
                    (sprite = loadScreenData("/d3", false, 0, true)).setPalette(1);
                    sprite.drawFrame(courtImages[1].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 17:
                {
                    courtImages[2] = Image.createImage(125, 65);
                    PageSource sprite;
                    (sprite = loadScreenData("/d3", false, 0, true)).setPalette(2);
                    sprite.drawFrame(courtImages[2].getGraphics(), 9, 0, 0, 0, 0, 0);
                    closePack();
                    break;
                }
            case 19:
                badgeSprites = new PageSource[5];
                // Badge 0 opens "/st" preloaded; badges 1 to 4 come from the same pack, and the
                // fifth call closes it.
                badgeSprites[0] = loadScreenData("/st", true, 0, false);
                for (int index = 1; index < 5; index++) {
                    badgeSprites[index] = loadScreenData(null, false, index, index >= 4);
                }
                break;
            case 21:
                {
                    // Reads thirteen application properties, whose names are texts 3 to 15 of bank
                    // 4, and groups the enabled ones into gallery pages.
                    loadPack("/ads", true);
                    if (textBanks[4] == null) {
                        loadTexts(4, getPackEntry(4, null), getPackEntry(5, null));
                    }
                    adProperties = new String[13];
                    adGroups = new int[7][];
                    int firstGroupSize = 0;
                    int secondGroupSize = 0;
                    int singleCount = 0;
                    int trailingCount = 0;
                    for (int key = 0; key < 13; key++) {
                        String appProperty;
                        // Values are trimmed and lower-cased, so "DEL" or " no " also match the
                        // comparisons below.
                        if ((appProperty = GloftTO2007.instance.getAppProperty(getText(4, 3 + key))) != null) {
                            appProperty = appProperty.trim().toLowerCase();
                        }
                        adProperties[key] = appProperty;
                        // Keys 0 to 2 each become a one-entry page, keys 3 to 6 share a page, 7 to
                        // 10 share another, and 11 and 12 get one page each. A property counts
                        // when present and not "del"; keys 3 to 11 must also be neither "no" nor
                        // empty, while key 12 needs only the first test.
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
                    // Pages go in order: single pages, the 3 to 6 group, the 7 to 10 group, then
                    // keys 11 and 12. Example: keys 0, 4, 5 and 12 enabled give pages [0], [4, 5]
                    // and [12], so adGroupCount is 3.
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
                    adGroupCount = nextRow + trailingCount;
                    int singleRow = 0;
                    for (int key = 0; key <= 2; key++) {
                        if (adProperties[key] != null && adProperties[key].compareTo("del") != 0) {
                            adGroups[singleRow][0] = key;
                            singleRow++;
                        }
                    }
                    // isSelectable applies the same test as the counting loop for keys 3 to 10, so
                    // each group page gets exactly as many keys as were counted.
                    int firstPos = 0;
                    for (int key = 3; key <= 6; key++) {
                        if (isSelectable(adProperties[key])) {
                            adGroups[singleCount][firstPos] = key;
                            firstPos++;
                        }
                    }
                    int secondPos = 0;
                    for (int key = 7; key <= 10; key++) {
                        if (isSelectable(adProperties[key])) {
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
                    // adSprite, the cursors and previewData exist only when some key enabled ads.
                    // releaseMenuAssets relies on this before calling adSprite.release.
                    if (adsEnabled) {
                        // The sprite is loaded only when null; the arrows and the three preview
                        // arrays are rebuilt on every pass through this step.
                        if (adSprite == null) {
                            adSprite = new PageSource();
                            adSprite.load(getPackEntry(0, null), 0);
                        }
                        adSprite.prepareImages(0);
                        freePackEntry(0);
                        leftArrow = new PageCursor(adSprite, 1, 0);
                        rightArrow = new PageCursor(adSprite, 0, 0);
                        previewData = new byte[3][];
                        for (int part = 0; part < 3; part++) {
                            previewData[part] = getPackEntry(1 + part, null);
                            freePackEntry(1 + part);
                        }
                    }
                    closePack();
                    break;
                }
            case 23:
                // Move and stroke sprites come from the preloaded packs "/s3" and "/s4";
                // playerColours from "/s1" entry 6 is only loaded once. playAnimation(0, 0)
                // applies colour set 0 to palette 0 of both sprites.
                playerMoves = loadScreenData("/s3", true, 0, true);
                playerMoves.setMode(4);
                playerMoves.prepareImages(0);
                break;
            case 25:
                playerStrokes = loadScreenData("/s4", true, 0, true);
                playerStrokes.setMode(4);
                playerStrokes.prepareImages(0);
                if (playerColours == null) {
                    playerColours = loadScreenData("/s1", false, 6, true);
                }
                playAnimation(0, 0);
                break;
            case 27:
                // Sounds are loaded last; loadSoundSet picks the set from targetState.
                loadSoundSet();
                break;
            default:
                collectGarbage();
                break;
        }
        // Step 27 ends loading at once unless state is 8. With state 8 it keeps going until the
        // current tip has been shown for 3 seconds.
        if (loadStep >= 27 && (state != 8 || System.currentTimeMillis() - startTime > 3000L)) {
            return -1;
        }
        // During a loading screen (state 8) a tip from text 136 + partnerId of bank 1 is shown
        // from step 3 onwards.
        if (state == 8 && loadStep >= 3) {
            if (loadStep == 3) {
                // The first three sessions always show tip 0; later sessions pick tip 0 to 4.
                if (sessionCount <= 3) {
                    partnerId = 0;
                } else {
                    partnerId = randomRange(0, 4);
                }
                needsRedraw = true;
                startTime = System.currentTimeMillis();
            } else if (loadStep == 16) {
                if (System.currentTimeMillis() - startTime > 3000L) {
                    if (tipOverride != 0) {
                        partnerId = 5;
                    } else {
                        int previousTip = partnerId;
                        while (previousTip == partnerId) {
                            partnerId = randomRange(0, 4);
                        }
                    }
                    needsRedraw = true;
                    startTime = System.currentTimeMillis();
                } else {
                    loadStep--;
                }
            }
        }
        // The loading screen is drawn only on redraw frames, and never during the start-up load,
        // which shows the logo instead.
        if (needsRedraw && state != 2) {
            drawScreen(getText(0, 20), -1, -1);
            if (state == 8 && loadStep >= 3) {
                drawMessageBox(getText(1, 136 + partnerId), false);
            }
        }
        // The result passes 100 near the end: step 27 still waiting for its tip returns 28 * 100 /
        // 27 = 103, which updateLoading clamps.
        return ++loadStep * 100 / 27;
    }

    private static void releaseMenuAssets() {
        // Frees what the menus hold before a match or drill: images, option lists, gallery data,
        // banks 1 and 4, player sprites, courts, badges, the PageSource cache and the object pool.
        backgroundImage = null;
        optionLists = null;
        setupOptionLists = null;
        if (adsEnabled) {
            adSprite.release(true);
            adSprite = null;
            leftArrow = null;
            rightArrow = null;
            previewData = null;
        }
        adGroups = null;
        adProperties = null;
        clearTexts(4);
        clearTexts(1);
        playerMoves = null;
        playerStrokes = null;
        for (int index = 0; index < courtImages.length; index++) {
            courtImages[index] = null;
        }
        badgeSprites = null;
        PageSource.clearCache();
        clearPool();
        // The interface and icon sprites are released but keep their references, so load step 13
        // can prepare them again.
        iconSprite.release(true);
        interfaceSprite.release(true);
        bgPanel = null;
        buttonB = null;
        activePanel = null;
        secondaryPanel = null;
    }

    private static PageCursor createPanel() {
        PageCursor panel;
        // The cursor is built on a null source, which makes updateAnimation start playerMoves
        // group 0 with a wait of 12 to 36 calls.
        updateAnimation(panel = new PageCursor(null, 0, 0));
        return panel;
    }

    private static void openPanelMenu() {
        // Ten entry names on left and right keys (key mode 2), starting on entry 2, with no first
        // pick and four cursors for the four portraits that doubles can show.
        setMenu(2, getTexts(1, 52, 61), getText(1, 29), null);
        panelSelection = -1;
        cursor = 2;
        bgPanel = createPanel();
        buttonB = createPanel();
        activePanel = createPanel();
        secondaryPanel = createPanel();
        playAnimation(cursor, 0);
        for (int index = 0; index < 4; index++) {
            slotChoices[index] = -1;
        }
        state = 13;
        needsRedraw = true;
    }

    private static void openPlayerPick() {
        setMenu(2, getTexts(1, 52, 61), getText(1, 29), null);
        // -1 lets placeSlot choose the player's slot when the bracket is filled.
        selectedSlot = -1;
        cursor = 2;
        // Doubles reads column 4 of the event row, singles column 3.
        startGame(eventInfo[currentEvent][isDoubleMode() ? 4 : 3]);
        bgPanel = createPanel();
        playAnimation(cursor, 0);
        // Event 13 (custom) goes to state 15 and skips the panel menu.
        if (currentEvent != 13) {
            openPanelMenu();
        } else {
            state = 15;
        }
        introStep = 0;
        needsRedraw = true;
    }

    private static void enterBattle(boolean save) {
        state = 18;
        if (save) {
            // careerMode moves records 2 and 3 and commits 4; otherwise record 5 is moved and 6
            // committed.
            if (careerMode) {
                transferRecord(true, 2);
                transferRecord(true, 3);
                saveRecord(4);
            } else {
                transferRecord(true, 5);
                saveRecord(6);
            }
        }
        // Column 5 of the event row picks the badge and column 6 its palette.
        badgeSprites[eventInfo[currentEvent][5]].setPalette(eventInfo[currentEvent][6]);
        needsRedraw = true;
        resetKeyState();
    }

    private static void openSetupMenu() {
        int[] columnWidths = {106, 40, 40, 114, 64};
        // Row 0 edits optionValues[0], the value startPlayer checks before playing; setMenuData
        // keeps the optionValues array itself, so edits apply in place.
        setMenuData(new String[]{getText(1, 101), getText(1, 86), getText(1, 87), getText(1, 85), getText(1, 102)}, setupOptionLists, optionValues, columnWidths, 0, null);
        state = 26;
        cursor = 0;
        needsRedraw = true;
    }

    private static void initRewardScreen() {
        // Match settings menu (state 12); three defaults are copied from optionValues first.
        state = 12;
        matchSettings[1] = optionValues[3];
        matchSettings[2] = optionValues[1];
        matchSettings[3] = optionValues[2];
        int[] columnWidths = null;
        int[] values = null;
        String[] labels = null;
        String[][] options = null;
        int[] rowMap = null;
        // gameMode 5 edits matchSettings directly through five rows; gameMode 6 puts an event row
        // in front, edits a copy in values and hides rows 3 to 5, whose values come from the
        // event.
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
            // Event 0 is preselected, and its row of eventInfo fills settings 2, 3 and 4 (court)
            // before they are copied into values.
            currentEvent = 0;
            matchSettings[2] = eventInfo[currentEvent][1];
            matchSettings[3] = eventInfo[currentEvent][2];
            matchSettings[4] = eventInfo[currentEvent][0];
            System.arraycopy(matchSettings, 0, values, 1, 5);
            rowMap = new int[]{3, 4, 5};
        }
        setMenuData(labels, options, values, columnWidths, 0, rowMap);
        needsRedraw = true;
    }

    private static void resetPicks() {
        // -1 name indices make labelFor show each entry's own name.
        opponentFirstIndex = -1;
        opponentLastIndex = -1;
        partnerFirstIndex = -1;
        partnerLastIndex = -1;
        opponentPartnerFirstIndex = -1;
        opponentPartnerLastIndex = -1;
        lastResult = 0;
        resetSlots();
    }

    private static void showMainMenu(boolean checkSave) {
        resetPicks();
        state = 7;
        buttonB = null;
        bgPanel = null;
        String[] items;
        // With the gallery enabled the list has eleven rows: text 0 of bank 4 at row 6 and the
        // rest shifted down by one. Record 12 is read so the gallery icon knows whether it was
        // visited.
        if (adsEnabled) {
            items = new String[11];
            for (int index = 0; index < 6; index++) {
                items[index] = getText(1, index + 4);
            }
            items[6] = getText(4, 0);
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
        // A stack depth of exactly one means a row was pushed when leaving the menu, so it is
        // popped to restore that row; the stack is emptied either way.
        if (stackSize == 1) {
            popCursor();
        }
        stackSize = 0;
        needsRedraw = true;
        // With checkSave the menu sound 5 starts unless already playing; keys are reset in every
        // path except when sound 5 is already playing.
        if (checkSave) {
            if (!isPlaying(5)) {
                stopSoundAt(-1);
                playSound(5, 1);
                resetKeyState();
                return;
            }
            return;
        }
        resetKeyState();
    }

    private static void openInfoScreen() {
        // State 37 runs scrollText.
        state = 37;
        needsRedraw = true;
    }

    private static void openDrillMenu() {
        // Five drills, texts 16 to 20 of bank 1, on up and down keys, each row mapped to the drill
        // of the same number.
        String[] items = new String[5];
        drillIds = new int[5];
        items[0] = getText(1, 16);
        drillIds[0] = 0;
        items[1] = getText(1, 17);
        drillIds[1] = 1;
        items[2] = getText(1, 18);
        drillIds[2] = 2;
        items[3] = getText(1, 19);
        drillIds[3] = 3;
        items[4] = getText(1, 20);
        drillIds[4] = 4;
        setMenu(1, items, getText(1, 15), null);
        state = 30;
        needsRedraw = true;
        resetKeyState();
    }

    private static void openDrillLevelMenu() {
        int[] lockedRows = null;
        byte levelCount = GameFlow.levelCount;
        byte unlockedLevel = GameFlow.unlockedLevel;
        // Blocks every level above GameFlow.unlockedLevel. Example: levelCount 5 and unlockedLevel
        // 1 block rows 2, 3 and 4.
        if (levelCount - 1 > unlockedLevel) {
            lockedRows = new int[levelCount - 1 - unlockedLevel];
            for (int level = unlockedLevel + 1; level < levelCount; level++) {
                lockedRows[level - unlockedLevel - 1] = level;
            }
        }
        setMenu(1, getTexts(1, 23, 27), getText(1, 22), lockedRows);
        state = 32;
        needsRedraw = true;
    }

    private static void launchMatch() {
        // Frees the menu assets, stops all sound and loads the match (target 10, loaded by
        // Match.loadStep); the Match object is only created when none exists.
        releaseMenuAssets();
        flow = null;
        stopSoundAt(-1);
        stopSound();
        collectGarbage();
        if (match == null) {
            match = new Match();
        }
        Match.court = matchSettings[4];
        startMatch(10);
    }

    private static void initMenuScreen() {
        // Career editor (state 21) with the player sprite coloured from the saved colour choices.
        activePanel = new PageCursor(playerMoves, 3, 0);
        loadPalette(colorPalette, colourChoices);
        activePanel.source.applyPalette(colorPalette, 0, null);
        createMenus();
        // menuValues is built once and kept until resetAllState sets it to null.
        if (menuValues == null) {
            int index = 2;
            menuValues = new byte[8][2];
            menuValues[0][1] = (byte) countryNames.length;
            menuValues[1][1] = 3;
            for (; index < menuValues.length; index++) {
                menuValues[index][1] = 1;
            }
        }
        // Checked before state is changed below: entering from the main menu (state 7) resets
        // every stored selection.
        if (state == 7) {
            for (int index = 0; index < menuValues.length; index++) {
                menuValues[index][0] = 0;
            }
        }
        cursor = 0;
        active = false;
        armed = false;
        state = 21;
        needsRedraw = true;
    }

    private static void initLevelScreen() {
        // Career level grid (state 22); the arrows and record 2 are set up when it opens.
        activePanel = new PageCursor(playerMoves, 3, 0);
        loadPalette(colorPalette, colourChoices);
        activePanel.source.applyPalette(colorPalette, 0, null);
        bgPanel = new PageCursor(interfaceSprite, 5, 0);
        buttonB = new PageCursor(interfaceSprite, 6, 0);
        cursor = 0;
        menuState = -1;
        state = 22;
        // Stored as a byte, so gridRow below 2 gives a negative start.
        gridScroll = (byte) (gridRow - 2);
        needsRedraw = true;
        transferRecord(true, 2);
    }

    // Draws a five-point stat chart around the given centre; stats scale each corner.
    private static void drawStatPentagon(int[] stats, int scale, int centerX, int centerY, int color) {
        // Each stat scales one corner's distance from the centre as scale * stat / 5, with fixed
        // direction factors. Example: scale 20 and stat 5 put the top corner 20 pixels above the
        // centre.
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
        // The three filled triangles are only drawn for colour 1613039, the reference outline
        // drawStatsPanel draws first.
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

    public static void loadPalette(int[] palette, byte[] paletteIndices) {
        // Entry 0 and entries 17 to 19 are fixed; entry 11 and entries 23 onward are not set here.
        palette[0] = 16711935;
        int loaded = 0;
        int length = paletteSprites.length;
        palette[17] = -11260903;
        palette[18] = -4478437;
        palette[19] = -983296;
        // Sprite 0 fills entries 1 to 4, sprite 1 entries 5 to 8, sprite 2 entries 9 and 10,
        // sprite 3 entry 12, sprite 4 entries 13 to 16 and sprite 5 entries 20 to 22, each from
        // the palette chosen by paletteIndices[index]. The pack is opened only if some sprite
        // still has to be loaded.
        for (int index = 0; index < length; index++) {
            if (paletteSprites[index] == null) {
                if (loaded == 0) {
                    loadPack("/s1", false);
                    loaded = 1;
                }
                paletteSprites[index] = new PageSource();
                paletteSprites[index].load(getPackEntry(index, null), 0);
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
            System.arraycopy(paletteSprites[index].getPaletteData(paletteIndices[index]), 0, palette, offset, count);
        }
        if (loaded != 0) {
            closePack();
        }
    }

    private static void updateLoading() {
        int i = 0;
        int progress;
        // Each frame runs one step of the loader that matches the target: the match (10), the
        // drills (36) or runLoadStep for everything else.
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
        // On -1 the sound set is loaded, the target state entered and keys dropped; the bar is
        // then drawn at full width.
        if (progress == -1) {
            startSound();
            state = targetState;
            resetFontSpacing(1);
            resetKeyState();
        } else if (progress > 100) {
            progress = 100;
        }
        drawBar(16776960, 274, 194, 2, progress);
        needsRedraw = false;
    }

    private static void updateSplash() {
        // Title screen (state 4): background image, overlay at the bottom and a prompt blinking
        // six frames on and six off; without a full redraw only the prompt strip is repainted
        // through a narrow clip.
        if (needsRedraw) {
            clipScreen();
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else {
            graphics.setClip(0, 267, 240, 14);
        }
        splashOverlay.drawFrame(graphics, 0, 0, 300 - splashOverlay.getFrameHeight(0), 0, 0, 0);
        if (frameCounter % 12 < 6) {
            smallFont.setPalette(0);
            smallFont.drawString(graphics, getText(0, 7), 120, 274, 3);
        }
        needsRedraw = false;
        // Key bit 0x20 (digit 5) moves on: the overlay is freed, the background image is
        // re-rendered with palette 1 for the menus and record 1 restores the settings if present.
        if ((keyState & 0x20) != 0) {
            splashOverlay.release(true);
            splashOverlay = null;
            backgroundSprite.setPalette(1);
            backgroundSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
            clipScreen();
            collectGarbage();
            showMainMenu(false);
            if (hasRecord(1)) {
                transferRecord(false, 1);
            }
        }
    }

    private static void updateMatch() {
        int nextState;
        // match.update returns -1 while the match runs and otherwise the next state.
        if ((nextState = match.update()) != -1) {
            // tipOverride makes the next load show tip 5; it is set when matchSettings[1] is not
            // 2, Match.finished is set and Match.scores[1] is 0.
            if (matchSettings[1] != 2 && Match.finished && Match.scores[1] == 0) {
                tipOverride = 1;
            } else {
                tipOverride = 0;
            }
            Match.cleanup();
            match = null;
            collectGarbage();
            needsRedraw = true;
            state = nextState;
        }
    }

    private static void releaseBackdrop() {
        // Drops the decoded preview so the next page decodes its own image.
        previewImage = null;
        System.gc();
    }

  private static boolean isSelectable(String str) {
    // An entry can be requested only when its property is set and is none of "del", "no" or empty.
    return str != null && str.compareTo("del") != 0 && str.compareTo("no") != 0 && str.compareTo("") != 0;
  }

  private static void updateGallery() {
    // Gallery (state 38): left and right change page with wraparound, up and down move within a
    // page, and 0x8000 returns to the main menu.
    if ((keyState & Entity2.LEFT_KEYS) != 0) {
      releaseBackdrop();
      entryIndex = 0;
      pageIndex--;
      if (pageIndex < 0) {
        pageIndex = adGroupCount - 1;
      }
    } else if ((keyState & Entity2.RIGHT_KEYS) != 0) {
      releaseBackdrop();
      entryIndex = 0;
      pageIndex++;
      if (pageIndex == adGroupCount) {
        pageIndex = 0;
      }
    } else if ((keyState & 0x8000) != 0) {
      releaseBackdrop();
      showMainMenu(false);
      pageIndex = 0;
      entryIndex = 0;
      return;
    } else if ((keyState & Entity2.DOWN_KEYS) != 0) {
      entryIndex++;
      if (entryIndex >= adGroups[pageIndex].length) {
        entryIndex--;
      }
    } else if ((keyState & Entity2.UP_KEYS) != 0) {
      entryIndex--;
      if (entryIndex < 0) {
        entryIndex = 0;
      }
    }
    // The property value of the selected key is what select queues in pendingUrl; run hands it to
    // platformRequest on the loop thread.
    String name = adProperties[adGroups[pageIndex][entryIndex]];
    int entry = adGroups[pageIndex][entryIndex];
    if ((keyState & 0x14020) != 0 && isSelectable(name)) {
      try {
        pendingUrl = name;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    // vertical blue gradient
    for (int row = 0; row < 22; row++) {
      if (row < 11) {
        // The blue channel peaks at row 10: 254 + (row - 10) * 22 climbs from 34 to 254, then the
        // lower half steps down by 22 per row.
        graphics.setColor(0, 0, 0xfe + (row - 10) * 22);
      } else {
        graphics.setColor(0, 0, 0xfe - (row - 10) * 22);
      }
      graphics.fillRect(0, row * 15, 240, 15);
    }

    // Key 11 paints a second gradient over the first, again peaking at row 10.
    if (entry == 11) {
      for (int row = 0; row < 22; row++) {
        if (row < 11) {
          graphics.setColor(0, 0x89 + (row - 10) * 12, 0x9c + (row - 10) * 14);
        } else {
          graphics.setColor(0, 0x89 - (row - 10) * 12, 0x9c - (row - 10) * 14);
        }
        graphics.fillRect(0, row * 15, 240, 15);
      }

    }
    // Keys 0 to 2 show their preview image, decoded on first use, with wrapped text 16 + key of
    // bank 4; group pages show one frame per group; keys 11 and 12 show their own frame and text.
    if (entry <= 2) {
      if (previewImage == null) {
        previewImage = createImageFromBytes(previewData[entry], 0, previewData[entry].length);
      }
      graphics.drawImage(previewImage, 120, 134, Graphics.HCENTER | Graphics.VCENTER);
      previewImage.getHeight();
      currentFont.drawWrapped(graphics, getText(4, 16 + entry), 120, 274, Graphics.BOTTOM | Graphics.HCENTER, 230);
    } else if (entry <= 6) {
      adSprite.drawFrame(graphics, 18, 120, 50, 0, 0, 0);
    } else if (entry <= 10) {
      adSprite.drawFrame(graphics, 19, 120, 50, 0, 0, 0);
    } else if (entry == 12) {
      adSprite.drawFrame(graphics, 20, 120, 50, 0, 0, 0);

      smallFont.drawWrappedLines(graphics, getText(4, 16 + entry), 120, 126, Graphics.TOP | Graphics.HCENTER);
    } else if (entry == 11) {
      adSprite.drawFrame(graphics, 17, 109, 55, 0, 0, 0);

      smallFont.drawWrappedLines(graphics, getText(4, 16 + entry), 120, 150, Graphics.VCENTER | Graphics.HCENTER);
    }
    // Group pages list every key of the page in 22-pixel rows with a frame around entryIndex;
    // sprite frames 21 onward belong to keys 3 onward.
    if (entry > 2 && entry <= 10) {
      graphics.setColor(0xff0000);
      graphics.drawRect(35, 116 + entryIndex * 22 - 1, 188, 22);

      for (int row = 0; row < adGroups[pageIndex].length; row++) {
        String label = getText(4, 16 + adGroups[pageIndex][row]);
        currentFont.wrapText(label, -1);
        // Text that wraps to a single line gets a 5-pixel offset in its row, longer text 2.
        int textOffset = PageSource.lineCount == 1 ? 5 : 2;
        adSprite.drawFrame(graphics, 21 + adGroups[pageIndex][row] - 3, 19, 119 + row * 22, 0, 0, 0);
        currentFont.drawWrappedLines(graphics, label, 37, 116 + textOffset + row * 22, Graphics.TOP | Graphics.LEFT);
      }
    }
    // blinking hint for a selectable entry
    if ((frameCounter % 10) < 5 && isSelectable(name)) {
      if (entry >= 11) {
        graphics.setColor(0xff0000);
        graphics.fillRect(15, 204, 210, 12);
        currentFont.drawWrappedLines(graphics, getText(4, 2), 120, 210, Graphics.VCENTER | Graphics.HCENTER);
      } else if (entry <= 2) {
        graphics.setColor(0xff0000);
        graphics.fillRect(40, 135, 160, 30);
        currentFont.drawWrappedLines(graphics, getText(4, 1), 120, 159, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    // The arrows are drawn every frame at x 0 and x 240.
    leftArrow.moveAndPaint(graphics, 0, 150);
    rightArrow.moveAndPaint(graphics, 240, 150);

    // Label 3 is only shown when the current key can be requested.
    if (isSelectable(name)) {
      drawTopLabels(2, 3, false);
      return;
    }
    drawTopLabels(2, -1, false);
  }

  private static void updateState() {
    // States 1 and 2 break out of the switch and reach handleSplash; every other listed state
    // returns from its case, and unknown states do nothing.
    switch (state) {
    case 1:
      // Loads the logo and starts the start-up load without a target; targetState keeps its
      // initial 0, so loadSoundSet builds the MIDI set.
      logoSprite = loadScreenData("/it", true, 0, false);
      startMatch(-1);
      startTime = System.currentTimeMillis();
      needsRedraw = true;
      state = 2;
      break;

    case 2:
      break;

    case 3:
      handleIntro();
      return;

    case 4:
      updateSplash();
      return;

    case 5:
      // States whose case only calls startMatch enter the loading screen with the next state as
      // target: 5 to 6, 16 to 17, 23 to 24.
      startMatch(6);
      return;

    case 6:
      // Builds the main menu with its sound, then handles it in the same frame as state 7.
      showMainMenu(true);
      careerMode = false;
      handleSelection();
      return;

    case 7:
      careerMode = false;
      handleSelection();
      return;

    case 8:
      updateLoading();
      return;

    case 9:
      if (updateDialog() == -1) {
        showMainMenu(false);
        return;
      }
      return;

    case 10:
      // Entered when the match has loaded; it only moves to 11, so the first match update comes on
      // the next frame.
      state = 11;
      return;

    case 11:
      updateMatch();
      return;

    case 12:
      drawCharacterPick();
      return;

    case 13:
      handleConfirm();
      return;

    case 14:
      updateContinuePrompt(5);
      return;

    case 15:
      updateSelection();
      return;

    case 16:
      startMatch(17);
      return;

    case 17:
      // Saves the tournament through enterBattle, which sets state 18, and then draws the bracket
      // in the same frame.
      enterBattle(true);
      // fall through

    case 18:
      drawAndHandleInput();
      return;

    case 19:
      updateContinuePrompt(2);
      return;

    case 20:
      drawNameEntry();
      return;

    case 21:
      updateEditor();
      return;

    case 22:
      updateMainMenu();
      return;

    case 23:
      startMatch(24);
      return;

    case 24:
      drawProgressScreen();
      return;

    case 25:
      drawHintScreen();
      return;

    case 26:
      updateSoundMenu();
      return;

    case 29:
      // States 29 and 31 build their menu once and then act as 30 and 32 in the same frame.
      openDrillMenu();
      // fall through

    case 30:
      handleDrillMenu();
      return;

    case 31:
      openDrillLevelMenu();
      // fall through

    case 32:
      // When the packed key history equals 49, every drill level up to 4 is opened and the list
      // rebuilt as state 31, which blocks only rows above 4.
      if (lastKey == 49) {
        savedKey = lastKey;
        GameFlow.unlockedLevel = 4;
        state = 31;
      }

      handleDrillLevelMenu();
      return;

    case 33:
      // Waits one frame before state 35 starts the drill load.
      state = 35;
      return;

    case 35:
      // When GameFlow.pendingCount is 0 the menu assets and profile are freed before loading; the
      // flow object is created only when null.
      if (GameFlow.pendingCount == 0) {
        releaseMenuAssets();
        profile = null;
        collectGarbage();
      }
      stopSoundAt(-1);
      startMatch(36);
      if (flow == null) {
        flow = new GameFlow();
        return;
      }
      return;

    case 36:
      // The flow returns the next state; below 29 means the drills are left, so memory is
      // collected and the tip override cleared.
      state = flow.advance();
      if (state < 29) {
        collectGarbage();
        tipOverride = 0;
      }
      return;

    case 37:
      scrollText();
      return;

    case 38:
      updateGallery();
      return;

    default:
      return;
    }
    // Only states 1 and 2 reach this call.
    handleSplash();
  }

  private static int updateInfoPage() {
    // Help page with text 70 as title, 71 wrapped and 72 in palette 1, drawn with one extra pixel
    // of spacing that is removed afterwards. Returns -1 on the 0x8000 key, else 0.
    if (needsRedraw) {
      drawGradientBackground();
      drawMessage(getText(0, 70), 2, -1, null);
      smallFont.setSpacing(smallFont.getSpacing() + 1);
      smallFont.setPalette(0);
      smallFont.drawWrapped(graphics, getText(0, 71), 120, 61, 17, 214);
      smallFont.setPalette(1);
      smallFont.drawWrappedLines(graphics, getText(0, 72), 13, 114, 0);
      smallFont.setSpacing(smallFont.getSpacing() - 1);
    }

    if ((keyState & 0x8000) != 0) {
      smallFont.setPalette(0);
      return -1;
    }
    needsRedraw = false;
    return 0;
  }

  public static void openMainMenu() {
    // A two-row option menu (texts 26 and 70 of bank 0) with no options, so select returns the
    // row; from the main menu it moves to state 9, where updateDialog runs it.
    setMenuData(new String[] {
      getText(0, 26), getText(0, 70)
    }, new String[][] {
      null, null
    }, new int[] {
      0, 0
    }, new int[] {
      0, 0
    }, 0, null);
    // loadStep doubles as the page number of updateDialog: 0 is the list.
    loadStep = 0;
    if (state == 7) {
      state = 9;
    }
    needsRedraw = true;
  }

  public static int updateDialog() {
    int choice = 0;
    // Page 0 is the list, page 1 the slides and page 2 the info page; a chosen row opens page row
    // + 1, and a page returning -1 goes back to the list.
    if (loadStep == 0) {
      if (needsRedraw) {
        if (state == 9) {
          drawScreen(getText(0, 73), 2, 3);
        } else {
          drawMessage(getText(0, 73), 2, 3, null);
        }
      }
      // The list is 240 wide in state 9 and 176 otherwise.
      if ((choice = updateMenu(-1, 140, 20, state == 9 ? 240 : 176, needsRedraw)) == -2) {
        loadStep = 0;
        clearMenuData();
        return -1;
      }
      if (choice >= 0) {
        loadStep = choice + 1;
        needsRedraw = true;
        return 0;
      }
      if (state == 9) {
        needsRedraw = false;
      }
    } else {
      int pageResult;
      if (loadStep == 1) {
        pageResult = updateSlides();
      } else {
        pageResult = updateInfoPage();
      }
      if (pageResult == -1) {
        loadStep = 0;
        needsRedraw = true;
      }
    }
    return 0;
  }

  private static void updateSoundMenu() {
    // Settings screen (state 26): back saves record 1 and returns to the main menu.
    if (needsRedraw) {
      drawScreen(getText(1, 10), 2, -1);
    }
    int choice = updateMenu(4, 56, 27, 240, false);
    needsRedraw = false;
    if (choice == -2) {
      clearMenuData();
      showMainMenu(false);
      transferRecord(true, 1);
      return;
    }
    // A change (-4) on row 0 starts sound 5 when the new value is 0 and stops all sound otherwise.
    if (choice == -4 && cursor == 0) {
      if (optionValues[cursor] == 0) {
        stopSoundAt(-1);
        playSound(5, 1);
        return;
      }
      stopSoundAt(-1);
    }
  }

  private static int updateSlides() {
    // Back resets the slide to 0 for the next visit.
    if ((keyState & 0x8000) != 0) {
      slideIndex = 0;
      return -1;
    }
    if ((keyState & (Entity2.LEFT_KEYS | Entity2.RIGHT_KEYS)) != 0) {
      needsRedraw = true;
      if ((keyState & Entity2.LEFT_KEYS) != 0) {
        slideIndex--;
      } else {
        slideIndex++;
      }
      // Adding slideCount first turns -1 into the last slide.
      slideIndex = (slideCount + slideIndex) % slideCount;
    }
    if (needsRedraw) {
      resetFontSpacing(2);
      fillColorRect(0x272e3e, 0, 0, 240, 300);
      drawMessage(getText(0, 26), 2, -1, null);
      fillColorRect(0x189cef, 15, 38, 210, 88);
      currentFont.drawWrapped(graphics, getText(0, 36 + slideIndex), 120, 82, 3, 202);
      // Slides 0 and 1 use keypad layouts 0 and 1, slide 2 repeats layout 1 and slide 3 uses
      // layout 2.
      drawPanel(140, slideIndex >= 2 ? slideIndex - 1 : slideIndex);
      smallFont.drawString(graphics, (new StringBuffer()).append(slideIndex + 1).append("/").append(slideCount).toString(), 204, 231, 0);
      resetFontSpacing(1);
      needsRedraw = false;
    }
    // The arrow areas are cleared and the arrows moved every frame, also without a full redraw.
    fillColorRect(0x272e3e, 27, 176, 10, 10);
    bgPanel.move(27, 176 + 5);
    fillColorRect(0x272e3e, 205, 176, 10, 10);
    buttonB.move(213, 176 + 5);
    return 0;
  }

  public static void drawPanel(int top, int layout) {
    // Draws the drawFrame outline at x 69, a keypad inside it and a round marker with text 12 of
    // bank 0, placed by layout.
    drawFrame(69, top, 102, 128);
    int keypadX = 0;
    int keypadY = 0;
    int labelX = 0;
    int labelY = 0;

    // Layout 0 puts the keypad low with the marker on its centre key, 1 the keypad high with the
    // marker at the bottom, 2 the keypad left of centre with the marker at the bottom right.
    switch (layout) {
    case 0:
      keypadX = 120;
      keypadY = (top + 96) - 2;
      labelX = 121;
      labelY = keypadY;
      break;

    case 1:
      keypadX = 120;
      keypadY = (top + 33) + 2;
      labelX = 120;
      labelY = (top + 128) - 12;
      break;

    case 2:
      keypadX = 107;
      keypadY = top + 58;
      labelX = 149;
      labelY = (top + 128) - 12;
      break;
    default:
        break;


    }
    drawKeypad(keypadX, keypadY, layout, -1, 0, 0, 0, true);

    graphics.setColor(0xffad15);
    graphics.fillArc(labelX - 14, labelY - 13, 26, 26, 0, 360);
    smallFont.drawString(graphics, getText(0, 12), labelX, labelY, 3);
  }

  /**
   * Nested rectangles: outer double frame, two inner columns, a centre block and its middle line,
   * and one horizontal line across the middle.
   */
  private static void drawFrame(int x, int y, int width, int height) {
    graphics.setColor(0xffffff);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.drawRect(x + 17, y, width - 34 - 1, height - 1);
    graphics.drawRect(x + 18, y, width - 36 - 1, height - 1);
    graphics.drawRect(x + 17, y + 41, width - 34 - 1, height - 82);
    graphics.drawRect(x + 18, y + 41 + 1, width - 36 - 1, height - 84);
    graphics.drawRect((x + width / 2) - 1, y + 42, 1, (height - 84) - 1);
    graphics.drawRect(x, (y + (height / 2)) - 1, width - 1, 1);
  }

  /**
   * Ve ban phim
   */
  public static void drawKeypad(int x, int y, int style,
      int highlight, int topShift, int middleShift, int bottomShift, boolean showCenter) {
    // Style 2 draws a smaller pad with currentFont, 16 px spacing and 7 px discs.
    PageSource pageSource = style == 2 ? currentFont : smallFont;
    // Keys are spaced 24 pixels, or 16 for style 2; the outer rows are pulled 2 pixels in and
    // shifted by the row offsets.
    int spacing = style == 2 ? 16 : 24;
    int radius = style == 2 ? 7 : 11;
    int columns[] = {
      x - spacing, x, x + spacing
    };
    int rows[] = {
      ((y - spacing) + 2) + topShift, y + middleShift, ((y + spacing) - 2) + bottomShift
    };
    graphics.setColor(0xffad15);
    // Nine keys in a 3 by 3 grid numbered 1 to 9; style 0 paints sprite frames 22 to 29 for the
    // eight outer keys, and the frame equal to highlight uses palette 1.
    for (int key = 0; key < 9; key++) {
      if (style == 0) {
        if (key < 8) {
          if (highlight != -1 && 22 + key == highlight) {
            iconSprite.setPalette(1);
          }
          // the sprite layout skips the centre cell
          int column = key >= 4 ? key + 1 : key;
          int row = column / 3;
          column %= 3;
          iconSprite.paint(graphics, 22 + key, 0, columns[column], rows[row]);
          iconSprite.setPalette(0);
        }
      } else {
        graphics.fillArc(columns[key % 3] - radius, rows[key / 3] - radius, radius * 2, radius * 2, 0, 360);
      }
      // Digit 5 is left out unless showCenter is set.
      if (key + 1 != 5 || showCenter) {
        pageSource.drawString(graphics, String.valueOf(key + 1), columns[key % 3], rows[key / 3], 3);
      }
    }
  }

  private static void drawCharacterPick() {
    // Match settings menu (state 12) with a preview of the chosen court below it.
    if (needsRedraw) {
      drawScreen(getText(1, 82), 2, 1);
    }
    int choice;
    if ((choice = updateMenu(4, 48, 23, 240, true)) == -4) {
      // On an option change gameMode 5 copies all five settings; gameMode 6 first reapplies the
      // event when row 0 changed, refilling rows 3 to 5 and hiding them unless event 13 is chosen,
      // then copies rows 1 to 5.
      if (gameMode == 5) {
        System.arraycopy(menuChoices, 0, matchSettings, 0, 5);
      } else if (gameMode == 6) {
        if (cursor == 0) {
          currentEvent = menuChoices[0];
          menuChoices[3] = eventInfo[currentEvent][1];
          menuChoices[4] = eventInfo[currentEvent][2];
          menuChoices[5] = eventInfo[currentEvent][0];
          if (currentEvent == 13) {
            skippedRows = null;
          } else {
            skippedRows = new int[] {
              3, 4, 5
            };
          }
          setMenuData(menuLabels, menuOptions, menuChoices, buttonWidths, 0, skippedRows);
        }
        System.arraycopy(menuChoices, 1, matchSettings, 0, 5);
      }
      needsRedraw = true;
    }
    if (needsRedraw) {
      int width = courtImages[matchSettings[4]].getWidth();
      int height = courtImages[matchSettings[4]].getHeight();
      // Centres the preview and its two 5-pixel bars in the 131-pixel area below y 153.
      int top = (131 - (10 + height)) / 2 + 110 + 43;
      int left = (240 - width) / 2;
      if (gameMode == 5) {
        fillColorRect(0, left, top, width, 5);
        top += 5;
        graphics.drawImage(courtImages[matchSettings[4]], left, top, 0);
        fillColorRect(0, left, top + courtImages[matchSettings[4]].getHeight(), width, 5);
      } else if (gameMode == 6) {
        int lineHeight = smallFont.getFrameHeight(0) + 2;
        int frameTop = (108 - height - lineHeight) / 2 + 110 + 43 + 23;
        fillColorRect(0, left - 1, frameTop - 12, width + 2, height + 2);
        int count;
        // Text 198 is used for more than one round and 197 for exactly one.
        int unitText = (count = eventInfo[currentEvent][isDoubleMode() ? 4 : 3]) > 1 ? 198 : 197;
        drawLabel((new StringBuffer()).append(count).append(" ").append(getText(1, unitText)).toString(), 0, frameTop + 60, 240, lineHeight, 0x5c5c5c, smallFont, 0, 3);
        graphics.drawImage(courtImages[matchSettings[4]], left, frameTop - 11, 0);
      }
      needsRedraw = false;
    }
    // Confirm (-3) goes to the player pick of the mode; back (-2) returns to the main menu.
    if (choice == -3) {
      if (gameMode == 5) {
        clearMenuData();
        openPanelMenu();
        return;
      }
      if (gameMode == 6) {
        clearMenuData();
        openPlayerPick();
        return;
      }
    } else if (choice == -2) {
      clearMenuData();
      showMainMenu(true);
    }
  }

  private static void drawButtonPair(PageCursor left, PageCursor right,
      int x, int y, int gap, boolean useMove) {
    // With useMove the two cursors are moved by PageCursor.move; otherwise frame 0 of each
    // cursor's group is painted.
    if (useMove) {
      left.move(x, y);
      right.move(x + gap, y);
    } else {
      left.source.paint(graphics, left.groupIndex, 0, x, y);
      right.source.paint(graphics, right.groupIndex, 0, x + gap, y);
    }
  }

  private static void drawOptionRow(
      String label,
      String options[],
      int labelAnchorX,
      int y,
      int width,
      int buttonWidth,
      int selected,
      boolean highlighted,
      boolean useMove) {
    int gap = 2;
    // Rows redraw only on a full redraw, or when highlighted and holding options.
    if (needsRedraw || options != null && highlighted) {
      fillColorRect(
          highlighted ? 0x189cef : 0x5c5c5c,
          (240 - width) >> 1,
          y - 5,
          width,
          5 + 13);
      smallFont.setPalette(0);
      if (label != null) {
        smallFont.setPalette(0);
        int x = labelAnchorX;
        int anchor = Graphics.LEFT | 4;
        // A label anchor of -1 centres the label and moves the option to start 5 pixels right of
        // the screen centre.
        if (labelAnchorX == -1) {
          x = 120;
          anchor = 17;
          gap = (120 - buttonWidth) - 5;
        }
        smallFont.drawString(graphics, label, x, y + 1, anchor);
      }
      if (options != null) {
        if (!useMove) {
          // The last argument carries skippedRows membership from the caller, so hidden rows get
          // no arrows; highlighted rows move their arrows and others only paint them.
          drawButtonPair(bgPanel, buttonB, (240 - gap) - buttonWidth, y + 4, buttonWidth, highlighted);
        }
        smallFont.setPalette(1);
        int x = 240 - gap - buttonWidth / 2;
        smallFont.drawString(graphics, options[selected], x, y + 1, 17);
      }
    }
  }

  private static void setMenu(int keyMode, String menuItems[], String menuTitle, int menuFlags[]) {
    // Installs a list menu and resets cursor, scroll and key masks; menuFlags become the rows
    // updateMenu skips.
    Layout.menuItems = menuItems;
    Layout.title = menuTitle;
    Layout.blockedSlots = menuFlags;
    cursor = 0;
    decKeys = 0;
    incKeys = 0;
    offset = 0;
    // Bit 1 binds the up/down keys and bit 2 the left/right keys. The two can combine.
    if ((keyMode & 1) != 0) {
      decKeys |= Entity2.UP_KEYS;
      incKeys |= Entity2.DOWN_KEYS;
    }
    if ((keyMode & 2) != 0) {
      decKeys |= Entity2.LEFT_KEYS;
      incKeys |= Entity2.RIGHT_KEYS;
    }
  }

  private static void clearMenu() {
    menuItems = null;
    title = null;
    blockedSlots = null;
  }

  private static void resetStack() {
    // Only entry 0 of the stack is cleared; deeper entries are overwritten by the next push.
    stackSize = 0;
    cursorStack[0] = 0;
    offsetStack[0] = 0;
  }

  public static void pushCursor() {
    // The stack holds four entries; each push is matched by popCursor or by a reset of the depth
    // in resetStack or showMainMenu.
    cursorStack[stackSize] = cursor;
    offsetStack[stackSize] = offset;
    stackSize++;
  }

  public static void popCursor() {
    stackSize--;
    cursor = cursorStack[stackSize];
    offset = offsetStack[stackSize];
  }

  static void drawMessage(String title, int leftLabel, int rightLabel, String message) {
    // Header sprite, centred title and soft-key labels; a message adds a 40-pixel band at y 134
    // with the text wrapped across the width.
    if (interfaceSprite != null) {
      interfaceSprite.paint(graphics, 0, 0, 0, 0);
    }
    if (title != null) {
      int x = (240 - titleFont.stringWidth(title)) / 2;
      titleFont.drawString(graphics, title, x, 4, 0);
    }
    drawTopLabels(leftLabel, rightLabel, true);
    if (message != null) {
      fillColorRect(0x189cef, 0, 134, 240, 40);
      smallFont.setSpacing(smallFont.getSpacing() + 1);
      smallFont.drawWrapped(graphics, message, 120, 154, 3, 240);
      smallFont.setSpacing(smallFont.getSpacing() - 1);
    }
  }

  static void drawScreen(String title, int leftLabel, int rightLabel) {
    // The background is the first source available: the drill scene while a drill is in phase 3,
    // the cached background image, the background sprite, or a flat fill.
    if (state == 36 && GameFlow.phase == 3) {
      graphics.drawImage(GameProfile.sceneImage, -GameProfile.destX, -GameProfile.destY, 0);
    } else if (backgroundImage != null) {
      graphics.drawImage(backgroundImage, 0, 22, 0);
    } else if (backgroundSprite != null) {
      backgroundSprite.drawFrame(graphics, 0, 0, 22, 0, 0, 0);
    } else {
      fillColorRect(0xdfd1cf, 0, 0, 240, 300);
    }
    drawMessage(title, leftLabel, rightLabel, null);
  }

    // Returns the chosen row on select, -2 on back, -3 when the selection moved, else -1.
    private static int updateMenu(boolean showList, int yOffset, int rowsPerPage) {
        // At most six rows are visible; longer lists only scroll when showList is set.
        int visibleRows = 6;
        boolean scrollable = (menuItems.length > visibleRows && showList);
        int delta = 0;
        boolean loop = true;
        if ((keyState & decKeys) != 0) delta = -1;
        else if ((keyState & incKeys) != 0) delta = 1;


        int result = -1;
        // The cursor also moves with no key when it is -1 or on the first blocked row, so a menu
        // never rests on a blocked row; at least one row must be free, or this loop never ends.
        if (delta != 0 || cursor == -1 || (blockedSlots != null && blockedSlots[0] == cursor)) {
            if (cursor == -1) cursor = 0;
            if (delta == 0) delta = 1;
            while (loop) {
                cursor += delta;
                if (cursor == -1) cursor = menuItems.length - 1;
                else if (cursor == menuItems.length) cursor = 0;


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


            // Scrolling keeps the cursor between offset + 1 and offset + 4, except at the top
            // where offset stops at 0 and at the end where it stops at the last full page.
            if (scrollable) {
                while (cursor <= offset) {
                    offset--;
                    if (offset < 0) { offset = 0; break; }
                }
                while (true) {
                    if (cursor - offset < visibleRows - 1) break;
                    offset++;
                    if (offset > menuItems.length - visibleRows) {
                        offset = menuItems.length - visibleRows;

                        break;
                    }
                }
            }

            result = -3;
        }

        // 0x14020 joins the bits getKeyMask gives key code -21 (0x10000) and digit 5 (0x20) with
        // 0x4000; select returns the row even when the cursor did not move, and the scrolling
        // arrows are dropped so the next list recreates them.
        if ((keyState & 0x14020) != 0) {
            if (scrollable) { buttonB = null; bgPanel = null; }
            return cursor;
        }

        // Back is ignored while state is 7.
        if ((keyState & 0x8000) != 0 && state != 7) {
            // 0x8000 is the bit of key code -22, used as back throughout.
            if (scrollable) { buttonB = null; bgPanel = null; }
            return -2;
        }

        if ((!showList)) return result;

        int count = menuItems.length;
        int frames = scrollable ? offset + visibleRows : count;
        // Rows are 28 pixels apart, centred in a 130-pixel area below y 100. Example: four rows
        // start at 100 + (130 - 112) / 2 = 109.
        int listTop = 100 + (130 - (scrollable ? visibleRows : count) * 28) / 2;

        if (needsRedraw)
            drawScreen(title, yOffset, rowsPerPage);
        else if (result == -3) {
            int top = listTop;
            int bot = listTop + (frames - offset) * 28;
            if (scrollable) { top = 53; bot = 256; }
            // Without a full redraw only the list area is restored; the background image starts 22
            // pixels down the screen, hence top - 22.
            graphics.drawRegion(backgroundImage, 0, top - 22, 240, bot - top, 0, 0, top, 0);
        }

        for(int i = offset; i < frames; i++) {

            int y = listTop + (i - offset) * 28;
            drawMenuRow(needsRedraw || result == -3, i, y);
        }

        if(scrollable) {
            if(result != -3 && !needsRedraw) {
                // When nothing changed only the two arrow areas are restored before the arrows
                // move again.
                graphics.drawRegion(backgroundImage, 68, 31, 14, 12, 0, 68, 53, 0);
                graphics.drawRegion(backgroundImage, 68, 234, 14, 12, 0, 68, 256, 0);
            }


            if(bgPanel == null) {
                bgPanel = new PageCursor(Layout.interfaceSprite, 5, 0);
                buttonB = new PageCursor(Layout.interfaceSprite, 6, 0);
            }

            bgPanel.move(74, 65);
            buttonB.move(74, 256);
        }

        return result;
    }

    private static void drawMenuRow(boolean showList, int row, int y) {
        int x = 5;

        if(showList) {
            int module = interfaceSprite.getFrameModule(2, 0);
            int h = interfaceSprite.getFrameHeight(module);
            int module2 = interfaceSprite.getFrameModule(3, 0);
            int h2 = interfaceSprite.getFrameHeight(module2);


            int w2 = interfaceSprite.getFrameWidth(module2);

            int align = 3;
            // The selected row shifts 10 pixels right, is filled in 1613039 and underlined to the
            // screen edge; other rows get 6052956 and a shorter underline.
            if(row == cursor) {
                x += 10;
                fillColorRect(1613039, 0xf, y, 130, h);
                graphics.drawLine(15, y + h + 1, 239, y + h + 1);
                align = 2;
            }else {
                fillColorRect(6052956, 5, y, 130, h);
                graphics.drawLine(5, y + h2 + 1, 135 + w2, y + h2 + 1);
            }
            interfaceSprite.paint(graphics, align, 0, 130 + x, y);
        }

        // Row 6 of the main menu is the gallery row while the gallery is enabled; its icon area is
        // restored from the background image every frame and the icon drawn until the gallery has
        // been visited.
        if(adsEnabled) {
            if(row == 6 && state == 7) {
                // The gallery icon moves 3 pixels right and back every three frames.
                x = 5 + (row == cursor ? 10 : 0);
                graphics.drawRegion(backgroundImage, x + 158 - 1, y - 22, 38, 17, 0, x + 158 - 1, y, 0);

                smallFont.setPalette(1);
                if(!galleryVisited) {
                    if(frameCounter % 6 < 3)
                        adSprite.drawFrame(graphics, 0x10, x + 158, y + 7, 0, 0, 0);
                    else
                        adSprite.drawFrame(graphics, 0x10, x + 158 + 3, y + 7, 0, 0, 0);
                }
            }
            else {
                smallFont.setPalette(0);
            }
        }


        if(showList) smallFont.drawString(graphics, menuItems[row], x + 5, y + 6, 0x14);
    }

    private static void drawBar(int color, int y, int w, int h, int percent) {
        // A centred bar between two lines. Example: width 160 at 50 percent fills 80 pixels.
        graphics.setColor(1613039);
        int x = (240 - w) / 2;
        graphics.drawLine(x, y - 2, x + w, y - 2);
        graphics.drawLine(x, y + h + 1, x + w, y + h + 1);

        // -1 counts as complete.
        if(percent == -1) percent = 100;
        fillColorRect(color, x, y, percent * w / 100, h);

        if(state != 2 && needsRedraw)
            smallFont.drawString(graphics, getText(0, 0x09), 0x78, 296, 0x21);
    }

    public static void drawTopLabels(int rightText, int leftText, boolean align) {
        // The first parameter's text is drawn with anchor 0x28 at x 238 and the second with anchor
        // 0x24 at x 2, both at y 296; -1 hides a label. During a match (state 11) with a shown
        // game the footer strip is cleared instead of painting the footer sprite.
        if (align && interfaceSprite != null)
            interfaceSprite.paint(graphics, 1, 0, 0, 300);
        else if (GameProfile.shownGame != -1 && state == 11)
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
        // Resets to singles on court 0, with the other three settings taken from optionValues 3, 1
        // and 2.
        matchSettings[0] = 0;
        matchSettings[1] = optionValues[3];
        matchSettings[2] = optionValues[1];
        matchSettings[3] = optionValues[2];
        matchSettings[4] = 0;
    }

    private static void initChoices() {
        // Quick match: two different random entries from 0 to 9, default settings, then straight
        // to the match load.
        userId = randomRange(0, 9);
        // Redraws until opponentId differs from userId.
        do opponentId = randomRange(0, 9);
        while (opponentId == userId);
        resetSlots();
        launchMatch();
    }

    private static void handleSelection() {
        // While the quit confirmation is open, back returns to the menu and select ends the
        // application.
        if (inSubmenu) {

            if (needsRedraw) {
                graphics.drawImage(backgroundImage, 0, 22, 0);
                drawMessage(getText(1, 13), 6, 5, getText(0, 23));
                needsRedraw = false;
            }

            if ((keyState & 0x8000) != 0) { inSubmenu = false; needsRedraw = true; showMainMenu(false); }
            else if ((keyState & 0x14020) != 0) GloftTO2007.quitApp();

        } else {
            int result = updateMenu(true, -1, 3);
            needsRedraw = false;

            // The row maps to gameMode = row + 4, so rows 0 to 9 become modes 4 to 13.
            if (result >= 0) {
                gameMode = result + 4;
                if (adsEnabled) {

                    // In adsEnabled mode row 6 is the gallery entry. Later rows shift back by
                    // one so they reach the same actions as without it, so row 7 gives 10.
                    if(result == 6) gameMode = 100;

                    if (result > 6) gameMode--;
                }

                pushCursor();
                if (gameMode != 0xd) clearMenu();

                switch (gameMode) {

                    // Modes 4 and 8 both start a quick match; the menu sound is stopped first.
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
                        state = 29;
                        break;


                    case 0x0a:
                        openSetupMenu();
                        break;
                    case 0x0b:
                        openMainMenu();
                        break;
                    case 0x0c:
                        openInfoScreen();
                        break;
                    case 0x0d:
                        needsRedraw = true; inSubmenu = true;
                        break;

                    case 100:
                        galleryVisited = true;
                        transferRecord(true, 12);
                        state = 38;
                        break;

                }
            }
        }
    }

    private static void scrollText() {

        if ((keyState & 0x8000) != 0) {
            showMainMenu(false);
            Layout.scrollPhase = 0;
            Layout.dialogLines = null;
            clipScreen();
            return;
        }


        // scrollSpeed is the scroll speed in pixels per frame here and is held between 1 and 8.
        if ((keyState & Entity2.DOWN_KEYS) != 0) { Layout.scrollSpeed++; if (Layout.scrollSpeed > 8) Layout.scrollSpeed = 8; }
        else if ((keyState & Entity2.UP_KEYS) != 0) { Layout.scrollSpeed--; if (Layout.scrollSpeed < 1) Layout.scrollSpeed = 1; }

        switch (Layout.scrollPhase) {

            case 0:
                if(Layout.dialogLines == null) {

                    // The text is upper-cased and split at newlines.
                    String s = Layout.textPacks[1][0xbf].toUpperCase();

                    int count = 0;
                    int length = s.length();
                    for (int i = 0; i < length; i++) if (s.charAt(i) == '\n') count++;


                    // split the text into lines; the last line has no trailing newline
                    dialogLines = new String[count + 1];
                    for (int i = 0; i < dialogLines.length; i++) {
                        int newLine;
                        // indexOf gives -1 on the last line, so substring throws and the catch
                        // stores the remainder as the last line.
                        try {
                            newLine = s.indexOf("\n");
                            dialogLines[i] = s.substring(0, newLine);
                            s = s.substring(newLine + 1);
                        } catch(Exception e1) {
                            dialogLines[count] = s;
                        }

                        // The version is appended to the third line only.
                        if (i == 2 && Layout.appVersion != null)
                            dialogLines[i] = dialogLines[i] + ("  " + Layout.appVersion).toUpperCase();
                    }
                }

                Layout.scrollPos = -231;
                Layout.scrollPhase = 1;
                Layout.firstVisibleLine = 0;

                // lineHeight is only ever raised.
                if (Layout.lineHeight < Layout.currentFont.getLineHeight() + 5)
                    Layout.lineHeight = Layout.currentFont.getLineHeight() + 5;
                break;

            default:
                int i;
                if(Layout.needsRedraw) {
                    clipScreen();
                    drawGradientBackground();
                    drawMessage(Layout.textPacks[1][12] , 2, -1, null);

                    graphics.setClip(0, 39, 240, 231);
                    Layout.needsRedraw = false;
                }else {
                    graphics.setClip(0, 39, 240, 231);
                    drawGradientBackground();
                }


                // Twenty lines from firstVisibleLine are drawn every frame, so the text must have
                // at least twenty lines.
                for (i = Layout.firstVisibleLine; i < Layout.firstVisibleLine + 20; i++)
                    bannerFont.drawString(graphics, dialogLines[i], 0x78, 39 + lineHeight * i - Layout.scrollPos, 17);


                Layout.scrollPos += Layout.scrollSpeed;
                if (231 + Layout.scrollPos > Layout.lineHeight * 20) {
                    // Counts the lines that have scrolled above the top. With lineHeight 15 and
                    // scrollPos 200 this gives (231 + 200) / 15 - 20 = 8.
                    firstVisibleLine = (231 + Layout.scrollPos) / lineHeight - 20;
                    if(Layout.firstVisibleLine >= Layout.dialogLines.length - 20)
                        Layout.firstVisibleLine = Layout.dialogLines.length - 20;

                    // A pass ends once the last line has moved above the clip top. Setting
                    // scrollPhase to 0 restarts the scroll and reuses the lines already split.
                    if(Layout.scrollPos >= Layout.lineHeight * dialogLines.length) {
                        Layout.scrollPhase = 0;
                        Layout.firstVisibleLine = 0;
                        return;
                    }
                }
                break;

        }

        // Any nonzero scrollPhase stays on the default branch, so this count only keeps growing
        // after the first frame.
        Layout.scrollPhase++;
    }

    private static void drawGradientBackground() {
        // 300 one-pixel rows whose colour value rises from 100 to 249; only the lowest byte of the
        // RGB value changes, so only the blue channel varies.
        for(int y = 0; y  < 300; y++) {
            graphics.setColor(100 + y * 150 / 300);
            graphics.fillRect(0, y, 240, 1);
        }
    }

    private static void drawSelectionFrame(PageCursor panel, int x, int y) {
        // A 35 by 50 frame; the portrait is moved inside it with the clip narrowed to the inner
        // area, and the full clip is restored afterwards.
        fillColorRect(16777215, x, y, 35, 50);
        fillColorRect(7631988, x + 1, y + 1, 33, 48);
        graphics.setClip(x + 1, y + 1, 33, 48);

        panel.move(x + 16, y + 44);
        clipScreen();
    }

    private static void drawOptionCard(PageCursor panel, int index, String s, int color, int x, int y, boolean useGradient, boolean mirrored, boolean force) {
        // Player card for entry index: the flat layout is 100 by 102 with name, caption, country,
        // age, height, style and stars; the compact layout is 78 wide without the style. force
        // redraws the card, otherwise only the portrait and its animation are refreshed.
        int startY = y;
        int startX = x;
        int x2;
        int y2;
        if(!useGradient) {
            if(force) {
                drawPanel(10003877, color, playerNames[index], x, y, 100, 102, 12, smallFont, 1, 6, false);
                y += 14;
                x += 2;

                drawLabel(s, x, y + 1, 50, 10, 6052956, smallFont, 1, 6);
                y += 14;
                x += 37;

                drawLabel(countryNames[playerCountries[index]], x + 1, y + 3, 58, 11, 6052956, currentFont, 0, 6);
                iconSprite.paint(graphics, 11 + playerCountries[index], 0, x + 38, y + 5);
                y += 12;

                // Age and height append texts 28 and 29 of bank 0 to the numbers.
                drawLabel(playerAges[index] + getText(0, 28), x + 1, y + 3, 58, 11, 6052956, currentFont, 0, 6);
                y += 12;

                drawLabel(playerHeights[index] + getText(0, 29), x + 1, y + 3, 58, 11, 6052956, currentFont, 0, 6);
                y += 24;
                x -= 36;

                drawLabel(playerStyles[index], x, y + 2, 95, 11, 6052956, bannerFont, 0, 6);
                y += 14;

                fillColorRect(6052956, x, y, 95, interfaceSprite.getFrameHeight(interfaceSprite.getFrameModule(7, 0)) + 2);

            }
            x2 = startX + 2;
            y2 = startY + 29 - 1;
        }else {
            // In the compact layout the portrait sits at the left screen edge, or at x 203 when
            // mirrored.
            x2 = mirrored ? 203 : 2;
            y2 = y + 2;

            if(force) {
                drawPanel(10003877, color, playerNames[index], x - 1, y + 2, 78, 76, 14, smallFont, 1, 6, false);
                int textY = y + 21;
                x++;

                drawLabel(s, x - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                iconSprite.paint(graphics, 11 + playerCountries[index], 0, x + 39 + 12, textY + 2);
                textY += 15;

                drawLabel(playerAges[index] + getText(0, 28), x - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                textY += 15;

                drawLabel(playerHeights[index] + getText(0, 29), x - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                y = textY + 16;
            }
        }

        if(force) {
            // One star per playerStars point, spaced by the star frame height plus one.
            for (int m = 0; m < playerStars[index]; m++)
                interfaceSprite.paint(graphics, 7, 0, x + 5 + m * (interfaceSprite.getFrameHeight(interfaceSprite.getFrameModule(7, 0)) + 1), y + 6);
        }

        drawSelectionFrame(panel, x2, y2);

        updateAnimation(panel);
    }

    private static void playAnimation(int type, int state) {
        // Copies colour set type of playerColours into palette slot state of both player sprites,
        // so up to four picks can each keep their own colours.
        playerMoves.applyPalette(playerColours.getPaletteData(type), state, null);
        playerStrokes.applyPalette(playerColours.getPaletteData(type), state, null);
    }

    private static void setAnimationState(int state) {
        // Chooses the palette slot both player sprites draw with next.
        playerMoves.setPalette(state);
        playerStrokes.setPalette(state);
    }

    private static void updateAnimation(PageCursor panel) {
        // A cursor with no source or with hitStart set restarts on playerMoves group 0 with a wait
        // of 12 to 36 calls; the wait only counts down while limit is not negative.
        if(panel.source == null || panel.hitStart) {
            panel.start(playerMoves, 0, 0);
            panel.spare = randomRange(12, 36);
            return;
        }else if (panel.limit >= 0 && --panel.spare <= 0) {
            int type;
            int animation;

            // Group 0 plays a short idle move from playerMoves. Other groups pick one of two
            // animations from playerStrokes.
            if((type = panel.groupIndex) == 0) {
                animation = randomRange(0, 1) == 0 ? 1 : 2;
                panel.start(playerMoves, animation, 0);
                panel.spare = randomRange(12, 24);
                return;
            }

            if(panel.groupIndex == 1) {
                animation = randomRange(0, 1) == 0 ? 5 : 11;
            }else {
                animation = randomRange(0, 1) == 0 ? 4 : 10;
            }

            panel.start(playerStrokes, animation, -1);
            panel.spare = 0;
            return;
        }
    }

    private static void drawIconRow(int yOffset, int selected, int pinned, int rowColor) {
        // Five icons centred on entry selected, wrapping over ten entries; the frame is drawn
        // around the middle column.
        fillColorRect(6052956, 25, yOffset, 190, 47);

        currentFont.setPalette(1);
        int start = yOffset;

        // shaded edges on both sides of the row
        int r, g, b;
        // The shaded edges use channel values from 167 at the outer screen edge down to 92 next to
        // the strip.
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

        iconSprite.paint(graphics, 0x20, 0, 6, start + 25);
        iconSprite.paint(graphics, 0x21, 0, 234, start + 25);

        start += 25;
        start += 1;


        // With selected 0 the columns show entries 8, 9, 0, 1 and 2; in the player pick (state 13)
        // the first pick gets an overlay frame.
        for (int column = 0; column < 5; column++) {
            int cardIndex = (column + selected - 2 + 10) % 10;

            int x = 37 + column * 40;
            iconSprite.paint(graphics, cardIndex, 0, x, start);

            if (state == 13 && pinned != -1 && cardIndex == pinned)
                interfaceSprite.paint(graphics, 4, 0, x, start);
        }

        graphics.setColor(rowColor);
        graphics.drawRect(99, yOffset - 1, 41, 50);
        graphics.drawRect(100, yOffset, 39, 48);
        graphics.drawRect(101, yOffset + 1, 37, 46);

        currentFont.setPalette(0);
    }

    private static void drawFooter(String footerText) {
        // The header strip text alternates between palettes 0 and 1 every five frames, and
        // smallFont's palette is restored afterwards.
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
        // Player pick (state 13); updateMenu is called without the list, so it only moves the
        // cursor and reports select, back or a move. Back returns to the match settings.
        if ((result = updateMenu(false, -1, -1)) == -2) {
            clearMenu();
            initRewardScreen();

            setAnimationState(0);
            return;
        }

        // Doubles outside gameMode 6 collect four picks in slotChoices. Singles in gameMode 6
        // needs one pick; singles in gameMode 5 and doubles in gameMode 6 need two, the first
        // stored in panelSelection and blocked in the list.
        if (result >= 0 && cursor >= 0) {

            if (isDoubleMode() && gameMode != 0x06) {

                if (panelSelection == -1) panelSelection = result;

                int slot;
                // Picks are stored in slotChoices. When only the last slot is empty, the current
                // pick goes to opponentPartnerId instead and all picks are handed over.
                if ((slot = indexOfEmpty(slotChoices)) == slotChoices.length - 1) {
                    userId = slotChoices[0];
                    partnerId = slotChoices[1];
                    opponentId = slotChoices[2];
                    opponentPartnerId = result;

                    clearMenu();
                    launchMatch();
                    return;
                }

                slotChoices[slot] = result;
                result = -3;
                int savedCursor = cursor;
                setMenu(2, getTexts(1, 0x34, 0x3d), getText(1, 0x1d), slotChoices);
                cursor = savedCursor;
                advanceCursor();
            } else if (panelSelection != -1 || ((!isDoubleMode() || gameMode != 0x06) && gameMode != 0x05))
                if (gameMode == 0x06) {

                    // In single mode with gameMode 6 only one entry is picked. It is moved to
                    // panelSelection, and cursor -1 marks that there is no second pick.
                    if(!isDoubleMode()) {
                        panelSelection = cursor;
                        cursor = -1;
                    }

                    // The tournament picks go into the bracket: the player gets panelSelection and
                    // the doubles partner gets cursor; in singles cursor is -1 and unused.
                    placeSlot(slotCountAt(lastRoundSize()), panelSelection, cursor);
                    clearMenu();
                    enterBattle(true);
                    return;
                } else {
                    // Singles in gameMode 5: the first pick plays the second.
                    userId = panelSelection;
                    opponentId = cursor;

                    clearMenu();
                    launchMatch();
                    return;
                }
            else {
                // First of two picks: it is remembered and blocked, and advanceCursor moves off
                // it.
                panelSelection = result;
                result = -3;
                blockedSlots = new int[] {panelSelection};
                advanceCursor();
            }
        }

        if (result == -3) {
            int index;
            // Each pick gets its own palette slot, numbered by the first empty entry in
            // slotChoices.
            if (isDoubleMode() && gameMode == 0x05) {
                if((index = indexOfEmpty(slotChoices)) != -1)
                playAnimation(cursor, index);
            }else {
                if (panelSelection == -1)
                    playAnimation(cursor, 0);
                else playAnimation(cursor, 1);
            }
        }

        // Footer text id, 30 at first and 31 or 32 once later cards are shown.
        int footerText = 30;

        if (needsRedraw || result == -3) drawScreen(title, 2, 3);

        if (isDoubleMode() && gameMode == 0x05) {

            // Four cards in a 2 by 2 grid, odd cards on the right and cards 2 and 3 93 pixels
            // lower. A card appears only once the previous pick is made, and shows the cursor
            // entry until its own pick exists.
            for (int card = 0; card < 4; card++) {

                int containerIndex = cursor;
                boolean lowerRow = card > 1;

                String s = card > 0 ? getText(0, 11) : getText(0, 12);

                PageCursor panel = Layout.bgPanel;
                switch (card) {
                case 1:
                    panel = Layout.buttonB;
                    break;

                case 2:
                    panel = Layout.activePanel;
                    break;

                case 3:
                    panel = Layout.secondaryPanel;
                    break;
                }

                if(card == 0) {
                   if(slotChoices[0] != -1) containerIndex = slotChoices[0];
                }else {
                    if (slotChoices[card - 1] == -1)
                        break;
                    else {
                        if (slotChoices[card] != -1)
                            containerIndex = slotChoices[card];

                        if (card > 1)
                            if (needsRedraw || result == -3) {
                                fillColorRect(1613039, 0, 188, 240, 11);
                                fillColorRect(6052956, 0, 189, 240, 9);
                                smallFont.setPalette(1);
                                smallFont.drawString(graphics, getText(0, 13), 120, 190, 0x11);
                            }
                    }
                }

                setAnimationState(card);

                if (card == 1)
                    footerText = 31;
                else if (card >= 2)
                    footerText = 32;

                boolean rightColumn = card % 2 == 1;
                int frameColor = 1613039;

                if (card == 2 || card == 3)
                    frameColor = 12058624;

                drawOptionCard(panel, containerIndex,
                    s, frameColor, rightColumn ? 122 : 40, 107 + (lowerRow ? 93 : 0), true, rightColumn, needsRedraw || result == -3);
            }
        }else {
            if (needsRedraw || result == -3) {
                int shown = cursor;
                int compared = -1;
                if (panelSelection != -1) {
                    shown = panelSelection;
                    compared = cursor;
                }

                // Once a first pick exists its stats are drawn against the entry under the cursor.
                drawStatsPanel(60, 213, playerSkills[shown], compared != -1 ? playerSkills[compared] : null);
            }

            for (int card = 0; card < 2; card++) {
                int containerIndex = cursor;
                int cardX = 8;
                String s = getText(0, 12);

                PageCursor panel = Layout.bgPanel;

                if(card == 0) {
                    if(panelSelection != -1) containerIndex = panelSelection;
                    setAnimationState(0);
                }else {
                    if(panelSelection == -1) break;
                    cardX = 132;

                    panel = Layout.buttonB;
                    s = getText(0, 11);

                    setAnimationState(1);

                    smallFont.setPalette(1);
                    if((needsRedraw || result == -3) && gameMode != 6) {
                        fillColorRect(6052956, 108, 141, 45, 24);
                        smallFont.drawString(graphics, getText(0, 13), 120, 150, 17);
                    }
                }

                if(card == 1) {
                    if(gameMode == 0x06) {
                        footerText = 31;
                    }else footerText = 32;
                }

                int frameColor = 1613039;
                if(card == 1 && gameMode != 6) frameColor = 12058624;

                if(!isDoubleMode() && gameMode == 6) cardX = 70;

                // The card's x position is 8 and 132 for two cards, and 70 for a lone centered card.
                drawOptionCard(panel, containerIndex,
                    s, frameColor, cardX, 107, false, false, needsRedraw || result == -3);

            }
        }

        if (needsRedraw || result == -3)
            drawIconRow(55, cursor, panelSelection, footerText != 32 ? 1613039 : 12058624);

        drawFooter(getText(1, footerText));

        needsRedraw = false;
    }

    // Asks whether to start over or continue the saved game of the given screen (2 or 5).
    private static void updateContinuePrompt(final int screen) {
        // Read before the keys are handled, so the screen reflects what was stored when this frame
        // began.
        final boolean hasSave = hasRecord(screen);
        // Up and down both toggle between the two rows: row 0 clears the saved records and starts
        // over, row 1 continues from them.
        if ((Layout.keyState & Entity2.UP_KEYS) != 0x0) {
            if (Layout.cursor == 0) {
                Layout.cursor = 1;
            } else {
                Layout.cursor = 0;
            }
        } else if ((Layout.keyState & Entity2.DOWN_KEYS) != 0x0) {
            if (Layout.cursor == 1) {
                Layout.cursor = 0;
            } else {
                Layout.cursor = 1;
            }
        } else {
            // Back resets both the career fields and the tournament before returning to the menu.
            if ((Layout.keyState & 0x8000) != 0x0) {
                showMainMenu(true);
                resetAllState();
                resetState();
                return;
            }
            if ((Layout.keyState & 0x14020) != 0x0) {
                if (Layout.cursor == 0) {
                    saveRecord(screen);
                    if (screen == 2) {
                        saveRecord(3);
                        saveRecord(4);
                    } else {
                        saveRecord(6);
                    }
                }
                if (screen == 2) {
                    Layout.careerMode = true;
                    Layout.userId = 10;
                    if (Layout.cursor == 0) {
                        resetCursor();
                        return;
                    }
                    // Continuing a career goes straight to the bracket when record 3 holds one,
                    // otherwise to the level grid; without a save, continue only sets the career
                    // flags and stays on this screen.
                    if (hasSave) {
                        if (hasRecord(3)) {
                            transferRecord(false, 3);
                            enterLevel(false);
                            return;
                        }
                        initLevelScreen();
                        return;
                    }
                } else if (screen == 5) {
                    if (Layout.cursor == 0) {
                        initRewardScreen();
                        return;
                    }
                    if (hasSave) {
                        enterBattle(false);
                    }
                }
                return;
            }
        }
        // The select label is hidden on the continue row when nothing is saved.
        drawScreen(getText(1, 180), 2, !hasSave && Layout.cursor != 0 ? -1 : 3);
        for (int row = 0; row < 2; row++) {
            fillColorRect(10003877, 52, 68 + row * 26, 136, 20);
            drawLabel(getText(1, row == 0 ? 179 : 180), 53, 69 + row * 26, 134, 18, Layout.cursor == row ? 1613039 : 6052956, Layout.smallFont, 0, 3);
        }
        fillColorRect(6052956, 2, 150, 236, 116);
        final String description = screen == 2 ? getText(1, 181) : getText(1, 182);
        final String noSaveText = getText(1, 36);
        if (Layout.cursor == 0) {
            resetFontSpacing(2);
            Layout.currentFont.drawWrapped(Layout.graphics, description, 12, 154, 20, 216);
            resetFontSpacing(1);
            return;
        }
        if (hasSave) {
            if (screen == 2) {
                drawSelectionFrame(Layout.bgPanel, 7, 154);
                Layout.smallFont.setPalette(1);
                Layout.smallFont.drawString(Layout.graphics, Layout.playerName, 48, 157, 20);
                Layout.smallFont.setPalette(0);
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawLine(47, 165, 105, 165);
                final String ratingLabel = getText(1, 37);
                Layout.smallFont.drawString(Layout.graphics, new StringBuffer().append(ratingLabel).append(" ").append(ratingForProgress(Layout.progressPoints)).toString(), 48, 169, 20);
                Layout.graphics.drawLine(47, 177, 105, 177);
                final int level = Layout.gridRow + 1;
                final String levelText = new StringBuffer().append(getText(1, 38)).append(" ").append(level).toString();
                Layout.smallFont.drawString(Layout.graphics, levelText, 48, 181, 20);
                return;
            }
            if (screen == 5) {
                final int slot = Layout.slotOrder[Layout.selectedSlot];
                Layout.iconSprite.paint(Layout.graphics, slot, 0, 40, 193);
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawLine(67, 185, 125, 185);
                Layout.smallFont.setPalette(1);
                Layout.smallFont.drawString(Layout.graphics, Layout.playerNames[slot], 68, 177, 20);
                Layout.smallFont.setPalette(0);
                // Example: totalRounds 10 and roundsPlayed 8 give 2 remaining, which shows text
                // 127.
                final int remaining = Layout.totalRounds - Layout.roundsPlayed;
                final String status;
                if (remaining == 0) {
                    status = getText(1, 200);
                } else if (remaining <= 3) {
                    status = getText(1, 128 - (remaining - 1));
                } else {
                    // Beyond three remaining, the rank is roundsPlayed + 1, so 4 rounds played
                    // shows rank 5 as plain digits.
                    status = new StringBuffer().append(formatRank(Layout.roundsPlayed + 1)).append(getText(1, 197)).toString();
                }
                Layout.smallFont.drawString(Layout.graphics, status, 68, 189, 20);
                return;
            }
        } else {
            Layout.currentFont.drawWrapped(Layout.graphics, noSaveText, 12, 154, 20, 216);
        }
    }

    private static void drawLabelValue(final String label, final String value, final int x, final int y) {
        // Label in palette 0, value 4 pixels after it in palette 1, both anchored with 6.
        Layout.smallFont.setPalette(0);
        Layout.smallFont.drawString(Layout.graphics, label, x, y, 6);
        Layout.smallFont.setPalette(1);
        final int x2 = x + Layout.smallFont.stringWidth(label) + 4;
        Layout.smallFont.drawString(Layout.graphics, value, x2, y, 6);
    }

    private static void drawStatsPanel(final int x, final int y) {
        // Career summary of seven rows: name, rating, then careerStats 0 to 5, with row 4
        // combining two counters; labels are texts 185 to 190 of bank 1.
        final int y2 = drawTitledBox(getText(0, 33), x, y, 170, 96);
        // The rows share what is left under the title. Example: a 9-pixel title leaves (96 - 9) /
        // 7 = 12 pixels per row.
        final int rowHeight = (96 - (y2 - y)) / 7;
        for (int i = 0; i < 7; ++i) {
            if (i > 0) {
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawLine(x + 1, y2 + i * rowHeight, x + 1 + 170 - 2, y2 + i * rowHeight);
            }
            final int textX = x + 1 + 3;
            final int textY = y2 + i * rowHeight + (rowHeight >> 1);
            if (i == 0) {
                Layout.bodyFont.drawString(Layout.graphics, Layout.playerName, textX, textY, 6);
            } else {
                String s = null;
                final int labelId = i - 1 + 185;
                switch (i) {
                    case 1: {
                        s = String.valueOf(ratingForProgress(Layout.progressPoints));
                        break;
                    }
                    case 2: {
                        s = String.valueOf(Layout.careerStats[0]);
                        break;
                    }
                    case 3: {
                        s = String.valueOf(Layout.careerStats[1]);
                        break;
                    }
                    case 4: {
                        // Row 4 shows careerStats[2] and careerStats[3] as a range.
                        s = new StringBuffer().append(Layout.careerStats[2]).append(" - ").append(Layout.careerStats[3]).toString();
                        break;
                    }
                    case 5: {
                        s = String.valueOf(Layout.careerStats[4]);
                        break;
                    }
                    case 6: {
                        s = String.valueOf(Layout.careerStats[5]);
                        break;
                    }
                    default:
                        break;
                }
                drawLabelValue(getText(1, labelId), s, textX, textY);
            }
        }
    }

    // Draws a box with a title bar and returns the y where its content area starts.
    private static int drawTitledBox(final String title, final int x, final int y, final int width, final int height) {
        // The title box is drawn at full height and everything below the 9-pixel title strip is
        // filled again.
        drawLabel(title, x, y, width, height, 1613039, Layout.smallFont, 0, 3);
        fillColorRect(6052956, x + 1, y + 9, width - 2, height - 9 - 1);
        return y + 9;
    }

    private static void drawHintScreen() {
        // Reached by back on the level grid: back again returns to the grid, select saves record 2
        // and goes to the main menu.
        if ((Layout.keyState & 0x8000) != 0x0) {
            initLevelScreen();
            return;
        }
        if ((Layout.keyState & 0x14020) != 0x0) {
            transferRecord(true, 2);
            showMainMenu(true);
            return;
        }
        drawScreen(getText(0, 32), 2, 1);
        final String text = getText(1, 178);
        fillColorRect(16773120, 45, 54, 150, 15);
        fillColorRect(6052956, 46, 55, 148, 13);
        Layout.smallFont.setPalette(0);
        Layout.smallFont.drawString(Layout.graphics, text, 120, 61, 3);
        drawStatsPanel(35, 80);
    }

    private static void startSlotEditor() {
        Layout.bgPanel = createPanel();
        // With a career save the cursor starts on the continue row and the saved colours are
        // applied to the portrait.
        if (hasRecord(2)) {
            Layout.cursor = 1;
            transferRecord(false, 2);
            loadPalette(Layout.colorPalette, Layout.colourChoices);
            Layout.bgPanel.source.applyPalette(Layout.colorPalette, 0, null);
        } else {
            Layout.cursor = 0;
        }
        // The state is 19 for this screen and 14 for the level editor.
        Layout.state = 19;
        Layout.needsRedraw = true;
    }

    private static void startLevelEditor() {
        Layout.bgPanel = createPanel();
        // Same as startSlotEditor, for the tournament saved in record 5.
        if (hasRecord(5)) {
            Layout.cursor = 1;
            transferRecord(false, 5);
            loadPalette(Layout.colorPalette, Layout.colourChoices);
            Layout.bgPanel.source.applyPalette(Layout.colorPalette, 0, null);
        } else {
            Layout.cursor = 0;
        }
        Layout.state = 14;
        Layout.needsRedraw = true;
    }

    private static void resetAllState() {
        Layout.careerCountry = 0;
        Layout.gridRow = 0;
        Layout.gridColumn = 0;
        Layout.gridScroll = 0;
        Layout.progressPoints = 0;
        // Five skill slots, matching the five entries updateEditor copies into skillLevels.
        for (int i = 0; i < 5; ++i) {
            Layout.skillPoints[i] = 0;
            Layout.shownSkillPoints[i] = 0;
            Layout.skillLevels[i] = 0;
        }
        Layout.staminaPercent = 100;
        for (int j = 0; j < 5; ++j) {
            Layout.careerStats[j] = 0;
            GameFlow.scores[j] = 0;
            GameFlow.unlockedLevels[j] = 0;
        }
        Layout.playerName = "";
        // colourChoices becomes a new array, so any reference still held to the old one keeps the
        // old choices.
        Layout.colourChoices = new byte[6];
        Layout.menuValues = null;
    }

    private static void drawPanel(final PageCursor pageCursor, final boolean handleKeys, final boolean fullRedraw) {
        if (fullRedraw) {
            // The frame is highlighted while the cursor is on one of the colour rows, 1 to 6.
            fillColorRect(Layout.cursor > 0 && Layout.cursor < 7 ? 16773120 : 1613039, 58, 80, 136, 100);
            fillColorRect(10003877, 59, 81, 134, 98);
        }
        for (int i = 0; i < 6; ++i) {
            final boolean highlighted = Layout.cursor - 1 == i;
            if (fullRedraw || highlighted) {
                drawRow(i, highlighted);
            }
        }
        if (handleKeys && Layout.cursor - 1 >= 0) {
            // playerOrder maps a display row to the careerColours group it edits.
            final int group = Layout.playerOrder[Layout.cursor - 1];
            final int length = Layout.careerColours[group].length;
            if ((Layout.keyState & Entity2.LEFT_KEYS) != 0x0) {
                // colourChoices[group] wraps within 0..careerColours[group].length-1. Here
                // LEFT_KEYS steps it up, while updateEditor steps its menuValues entry down on the
                // same bits.
                if (Layout.colourChoices[group] < length - 1) {
                    ++Layout.colourChoices[group];
                } else {
                    Layout.colourChoices[group] = 0;
                }
            } else if ((Layout.keyState & Entity2.RIGHT_KEYS) != 0x0) {
                if (Layout.colourChoices[group] > 0) {
                    --Layout.colourChoices[group];
                } else {
                    Layout.colourChoices[group] = (byte) (length - 1);
                }
            }
            // The palette is rebuilt from every colourChoices entry after each change, so the
            // sprite shows the new choice at once.
            loadPalette(Layout.colorPalette, Layout.colourChoices);
            pageCursor.source.applyPalette(Layout.colorPalette, 0, null);
        }
    }

    /**
     * Each row is 16 pixels: label, a 7 by 5 swatch of the chosen colour at x 170 and the two
     * arrows 31 apart.
     */
    private static void drawRow(final int row, final boolean highlighted) {
        final int labelColor = highlighted ? 1613039 : 6052956;
        drawLabel(getText(1, 119 + row), 60, 80 + 16 * row + 3, 132, 14, labelColor, Layout.currentFont, 0, 6);
        final int group = Layout.playerOrder[row];
        final int buttonY = 80 + 16 * row + 3 + 7;
        final int swatchY = buttonY - 2;
        fillColorRect(Layout.careerColours[group][Layout.colourChoices[group]], 170, swatchY, 7, 5);
        drawButtonPair(Layout.bgPanel, Layout.buttonB, 158, buttonY, 31, highlighted);
    }

    private static void updateEditor() {
        int selectedIndex = 0;
        boolean changed = false;
        // Cursor 0 is the country row, 1 to 6 the colour rows and 7 the style row; the menuValues
        // row edited is 0 for cursor 0, 1 for cursor 7 and cursor + 1 for the colour rows.
        int i = Layout.cursor + 1;
        if (Layout.cursor == 7) {
            i = 1;
        } else if (Layout.cursor == 0) {
            i = 0;
        }
        // While the confirmation is open the cursor keys do nothing.
        if (!Layout.active) {
            // Up from row 0 wraps to row 7; down past the last menuValues row wraps to row 0.
            if ((Layout.keyState & Entity2.UP_KEYS) != 0x0) {
                if (Layout.cursor <= 0) {
                    Layout.cursor = 7;
                } else {
                    --Layout.cursor;
                }
                changed = (Layout.cursor >= 0 && Layout.cursor < 7);
                selectedIndex = ((Layout.cursor == 6) ? 1 : 0);
                Layout.needsRedraw = true;
            } else if ((Layout.keyState & Entity2.DOWN_KEYS) != 0x0) {
                if (Layout.cursor >= Layout.menuValues.length - 1) {
                    Layout.cursor = 0;
                    selectedIndex = 1;
                } else {
                    Layout.cursor++;
                }
                changed = (Layout.cursor > 0 && Layout.cursor <= 7);
                Layout.needsRedraw = (Layout.cursor == 7);
            } else if ((Layout.keyState & Entity2.LEFT_KEYS) != 0x0) {
                if (Layout.menuValues[i][0] > 0) {
                    --Layout.menuValues[i][0];
                } else {
                    Layout.menuValues[i][0] = (byte) (Layout.menuValues[i][1] - 1);
                }
            } else if ((Layout.keyState & Entity2.RIGHT_KEYS) != 0x0) {
                if (Layout.menuValues[i][0] < Layout.menuValues[i][1] - 1) {
                    ++Layout.menuValues[i][0];
                } else {
                    Layout.menuValues[i][0] = 0;
                }
            }
        }

        // Back closes the confirmation when open; otherwise it returns to the name entry
        // (resetCursor sets state 20).
        if ((Layout.keyState & 0x8000) != 0x0) {
            if (Layout.armed && Layout.active) {
                Layout.active = false;
                Layout.needsRedraw = true;
                return;
            }
            Layout.activePanel = null;
            resetCursor();
            return;
        }
        // Select opens the confirmation once armed; a second select commits the style and country
        // and opens the level grid with the difficulty menu (menuState 2).
        if ((Layout.keyState & 0x14020) != 0x0) {
            if (Layout.armed && Layout.active) {
                // The formation row's step list fills the five skillLevels. The same index also
                // picks the formation name kept in playerStyles[10].
                System.arraycopy(Layout.styleSkills[Layout.menuValues[1][0]], 0, Layout.skillLevels, 0, 5);
                Layout.careerStyle = Layout.menuValues[1][0];
                Layout.playerStyles[10] = getText(1, 115 + Layout.menuValues[1][0]);
                // countryOrder maps the row-0 choice to the stored careerCountry.
                Layout.careerCountry = (byte) Layout.countryOrder[Layout.menuValues[0][0]];
                initLevelScreen();
                Layout.menuState = 2;
                Layout.dialogState = -1;
                return;
            }
            if (Layout.armed) {
                Layout.active = true;
                Layout.needsRedraw = true;
            }
        }

        // armed stays set once the cursor has been on row 7.
        Layout.armed = (Layout.armed || Layout.cursor == 7);
        if (Layout.needsRedraw) {
            drawScreen(getText(1, 177), Layout.active ? 6 : 2, Layout.active ? 5 : (Layout.armed ? 3 : -1));
        }

        final PageCursor panel = Layout.activePanel;
        drawSelectionFrame(panel, 21, 37);
        // Row 0 is drawn every frame with the name, the chosen country label and its flag, both
        // looked up through countryOrder.
        drawPanel(10003877, 1613039, Layout.playerName, 77, 41, 90, 30, 10, Layout.smallFont, 0, 3, Layout.cursor == 0);
        drawLabel(Layout.countryNames[Layout.countryOrder[Layout.menuValues[0][0]]], 98, 57, 50, 12, 6052956, Layout.currentFont, 0, 6);
        Layout.iconSprite.paint(Layout.graphics, 11 + Layout.countryOrder[Layout.menuValues[0][0]], 0, 133, 59);
        drawButtonPair(Layout.bgPanel, Layout.buttonB, 79, 63, 85, Layout.cursor == 0);
        if (Layout.needsRedraw || Layout.cursor == 7 || selectedIndex != 0) {
            // The frame height grows 9 px per skill name on a 38 px base.
            final int panelHeight = 9 * Layout.skillNames.length + 38;
            drawPanel(6052956, 1613039, getText(1, 115 + Layout.menuValues[1][0]), 56, 192, 139, panelHeight, 16, Layout.currentFont, 0, 3, Layout.cursor == 7);
            drawStatsPanel(65, 208, Layout.styleSkills[Layout.menuValues[1][0]], null);
            drawButtonPair(Layout.bgPanel, Layout.buttonB, 57, 200, 135, Layout.cursor == 7);
        }
        if (changed || Layout.needsRedraw || (Layout.cursor > 0 && Layout.cursor < 7)) {
            // The colour panel handles keys only when a left or right bit is down while the cursor
            // is on a colour row.
            drawPanel(panel, (Layout.keyState & (Entity2.LEFT_KEYS | Entity2.RIGHT_KEYS)) != 0x0 && Layout.cursor > 0 && Layout.cursor < 7, changed | Layout.needsRedraw);
        }
        // The confirmation box is sized from the wrapped line count, lines times line height plus
        // 6, and centred vertically.
        if (Layout.active) {
            resetFontSpacing(2);
            final String hint = getText(1, 183);
            Layout.currentFont.wrapText(hint, 220);
            final int boxHeight = PageSource.lineCount * Layout.currentFont.getLineHeight() + 6;
            final int boxY = 300 - boxHeight >> 1;
            fillColorRect(1613039, 6, boxY, 228, boxHeight);
            fillColorRect(6052956, 7, boxY + 1, 226, boxHeight - 2);
            Layout.currentFont.drawWrappedLines(Layout.graphics, hint, 120, boxY + 4, 17);
            resetFontSpacing(1);
        }
        Layout.needsRedraw = false;
    }

    private static String formatRank(final int rank) {
        // Ranks 1 to 4 use texts 193 to 196 of bank 1 followed by a space; larger ranks are plain
        // digits.
        if (rank <= 4) {
            return new StringBuffer().append(getText(1, 193 + rank - 1)).append(" ").toString();
        }
        return String.valueOf(rank);
    }

    private static void drawGrid() {
        fillColorRect(1613039, 107, 50, 131, 120);
        fillColorRect(10003877, 108, 51, 129, 118);
        int endRow;
        // At most five rows are drawn from gridScroll, never past row 51, so the grid has 52
        // levels.
        if ((endRow = Layout.gridScroll + 5) > 52) {
            endRow = 52;
        }
        for (int i = Layout.gridScroll; i < endRow; ++i) {
            final int rowY = 53 + (i - Layout.gridScroll) * 23;
            for (int k = 0; k < 3; ++k) {
                final int color;
                // The current row is highlighted; other cells up to the chosen cell, compared by i
                // * 3 + k, get colour 0 and later ones 6052956. Example: row 2, column 1 is
                // position 7.
                if (i == Layout.gridRow) {
                    color = 1613039;
                } else if (i * 3 + k <= Layout.gridRow * 3 + Layout.gridColumn) {
                    color = 0;
                } else {
                    color = 6052956;
                }
                fillColorRect(color, 166 + k * 24 - 1, rowY - 1, 23, 23);
                Layout.graphics.setColor(10003877);
                Layout.graphics.drawRect(166 + k * 24 - 1, rowY - 1, 23, 23);
                // Rows below 0, from a negative scroll, draw empty cells without icons or labels.
                if (i >= 0 && Layout.gridItems[i][k] >= 0) {
                    final int icon = Layout.iconIndices[Layout.gridItems[i][k]];
                    Layout.interfaceSprite.paint(Layout.graphics, icon, 0, 166 + k * 24, rowY);
                }
            }

            if (i >= 0) {
                Layout.currentFont.drawWrappedLines(Layout.graphics, new StringBuffer().append(getText(1, 110)).append("\n").append(i + 1).toString(), 137, rowY + 2, 17);
            }
        }

        // Each row is 23 px. The frame lines up only when gridRow lies within the five rows
        // shown from gridScroll.
        final int frameY = 53 + (Layout.gridRow - Layout.gridScroll) * 23 - 1;
        fillColorRect(1613039, 103, frameY - 1, 4, 26);
        fillColorRect(1613039, 238, frameY - 1, 4, 26);
        Layout.graphics.setColor(16776960);
        Layout.graphics.drawRect(104, frameY, 136, 23);
    }

    private static void drawStatusBars() {
        // Career card: name, country and flag, rating and stamina bar.
        drawPanel(10003877, 1613039, Layout.playerName, 10, 117, 90, 52, 10, Layout.smallFont, 0, 3, false);
        drawLabel(Layout.countryNames[Layout.careerCountry], 15, 130, 52, 11, 6052956, Layout.currentFont, 0, 6);
        Layout.iconSprite.paint(Layout.graphics, 11 + Layout.careerCountry, 0, 52, 131);
        final String s = new StringBuffer().append(getText(1, 108)).append(": ").append(ratingForProgress(Layout.progressPoints)).toString();
        drawLabel(s, 11, 143, 88, 11, 6052956, Layout.currentFont, 0, 6);
        drawLabel(getText(1, 109), 11, 156, 88, 11, 6052956, Layout.currentFont, 0, 6);
        // Stamina bar
        fillColorRect(6052956, 48, 158, 48, 7);
        // The stamina bar is 46 pixels at 100 percent; 50 percent fills 23.
        fillColorRect(15400704, 49, 159, 46 * Layout.staminaPercent / 100, 5);
    }

    private static void drawDialog() {
        int textId = -1;
        int bank = 1;
        switch (Layout.dialogState) {
            case 0: {
                // States 0..2 take text from bank 1, and state 3 takes id 23 from bank 0. Any
                // other state draws nothing.
                textId = 172;
                break;
            }
            case 1: {
                textId = 175;
                break;
            }
            case 2: {
                textId = 174;
                break;
            }
            case 3: {
                textId = 23;
                bank = 0;
                break;
            }
            default:
                break;
        }
        if (textId != -1) {
            resetFontSpacing(2);
            final String text = getText(bank, textId);
            Layout.currentFont.wrapText(text, 220);
            final int boxHeight = PageSource.lineCount * Layout.currentFont.getLineHeight() + 6;
            // The box is centred and then moved 6 pixels down.
            final int boxY = (300 - boxHeight >> 1) + 6;
            fillColorRect(1613039, 6, boxY, 228, boxHeight);
            fillColorRect(6052956, 7, boxY + 1, 226, boxHeight - 2);
            Layout.currentFont.drawWrappedLines(Layout.graphics, text, 120, boxY + 4, 17);
            resetFontSpacing(1);
        }
    }

    private static void updateGridChoices() {
        // Lists the events of the current row (cells that are not -1) so one can be picked;
        // listCursor indexes array, which holds the columns of those cells.
        int length = 0;
        for (int i = 0; i < 3; ++i) {
            if (Layout.gridItems[Layout.gridRow][i] != -1) {
                ++length;
            }
        }
        final int[] array = new int[length];
        int n = 0;
        for (int j = 0; j < 3; ++j) {
            if (Layout.gridItems[Layout.gridRow][j] != -1) {
                array[n++] = j;
            }
        }
        fillColorRect(10003877, 0, 102, 240, 76);
        fillColorRect(1613039, 0, 103, 240, 74);
        // One event shows one line with a marker, two show a two-line list; any other count (0 or
        // 3) closes the list.
        if (length == 1) {
            if (Layout.dialogState == -1) {
                Layout.iconSprite.paint(Layout.graphics, 33, 0, 16, 140);
            }
            Layout.titleFont.drawString(Layout.graphics, getText(1, 143 + Layout.gridItems[Layout.gridRow][array[0]]), 22, 140, 6);
        } else if (length == 2) {
            if (Layout.dialogState == -1) {
                if (Layout.listCursor == 0) {
                    Layout.iconSprite.paint(Layout.graphics, 33, 0, 16, 124);
                } else {
                    Layout.iconSprite.paint(Layout.graphics, 33, 0, 16, 156);
                }
            }
            Layout.titleFont.drawString(Layout.graphics, getText(1, 143 + Layout.gridItems[Layout.gridRow][array[0]]), 22, 116, 20);
            Layout.titleFont.drawString(Layout.graphics, getText(1, 143 + Layout.gridItems[Layout.gridRow][array[1]]), 22, 148, 20);
        } else {
            Layout.menuState = -1;
        }
        if ((Layout.keyState & Entity2.DOWN_KEYS) != 0x0 && Layout.dialogState == -1) {
            if (Layout.listCursor < length - 1) {
                ++Layout.listCursor;
            } else {
                Layout.listCursor = 0;
            }
            return;
        }
        if ((Layout.keyState & Entity2.UP_KEYS) != 0x0 && Layout.dialogState == -1) {
            if (Layout.listCursor > 0) {
                --Layout.listCursor;
            } else {
                Layout.listCursor = length - 1;
            }
            return;
        }
        if ((Layout.keyState & 0x14020) != 0x0) {
            // Ratings fall as progress rises, so a rating number above the event's column 2 in
            // stageInfo is not good enough; event 13 is always allowed.
            final int event = Layout.gridItems[Layout.gridRow][array[Layout.listCursor]];
            // The chosen item needs a rating the player does not have yet
            if (event != 13 && Layout.dialogState == -1 && ratingForProgress(Layout.progressPoints) > Layout.stageInfo[event][2]) {
                Layout.dialogState = 2;
                return;
            }
            if (Layout.dialogState != 2) {
                // gridColumn stores the column within the level row, not the position in the
                // list.
                Layout.gridColumn = (byte) array[Layout.listCursor];
                Layout.listCursor = 0;
                Layout.menuState = 1;
                return;
            }
        } else if ((Layout.keyState & 0x8000) != 0x0 && Layout.dialogState == -1) {
            Layout.menuState = -1;
        }
    }

    private static void updateOptionsMenu() {
        int n = 0;
        final int rowHeight = Layout.smallFont.getFrameHeight(0) / 2 + 6;
        fillColorRect(10003877, 0, 102, 240, 56);
        fillColorRect(1613039, 0, 103, 240, 54);
        Layout.smallFont.setPalette(1);
        Layout.smallFont.drawString(Layout.graphics, getText(1, 184), 120, 106, 17);
        Layout.smallFont.setPalette(0);
        while (n < 3) {
            final String label = getText(1, 93 + n);
            if (n == Layout.careerDifficulty) {
                final int x = (240 - Layout.smallFont.stringWidth(label) >> 1) - 3;
                Layout.iconSprite.paint(Layout.graphics, 33, 0, x, 127 + n * rowHeight);
                Layout.smallFont.setPalette(1);
            }
            Layout.smallFont.drawString(Layout.graphics, label, 120, 127 + n * rowHeight, 3);
            Layout.smallFont.setPalette(0);
            ++n;
        }
        if ((Layout.keyState & Entity2.DOWN_KEYS) != 0x0) {
            if (Layout.dialogState != 3) {
                if (Layout.careerDifficulty < 2) {
                    ++Layout.careerDifficulty;
                } else {
                    Layout.careerDifficulty = 0;
                }
                return;
            }
            Layout.heldKeys &= ~Entity2.DOWN_KEYS;
            return;
        } else if ((Layout.keyState & Entity2.UP_KEYS) != 0x0) {
            if (Layout.dialogState != 3) {
                if (Layout.careerDifficulty > 0) {
                    --Layout.careerDifficulty;
                } else {
                    Layout.careerDifficulty = 2;
                }
                return;
            }
            Layout.heldKeys &= ~Entity2.UP_KEYS;
            return;
        } else {
            if ((Layout.keyState & 0x14020) != 0x0) {
                Layout.dialogState = 3;
                return;
            }
            if ((Layout.keyState & 0x8000) != 0x0) {
                Layout.dialogState = -1;
            }
            return;
        }
    }

  private static void updateMainMenu() {
    int oldAction, oldNext;

    oldNext = oldAction = -1;
    int[] row;
    if ((row = gridItems[gridRow])[0] == -1 && row[1] == -1 && row[2] == -1 && menuState == -1 && dialogState == -1) {
      oldAction = 32;
    } else if (menuState == 1) {
      oldNext = 74;
      oldAction = 2;
    } else if (menuState == -1 && dialogState == -1) {
      oldAction = 32;
      oldNext = 3;
    } else if (dialogState == 2) {
      oldAction = 2;
    } else if (dialogState != -1) {
      oldAction = 6;
      oldNext = 5;
    } else if (menuState == 0) {
      oldAction = 2;
      oldNext = 3;
    } else if (menuState == 2) {
      oldNext = 3;
    }

    drawScreen(getText(1, 201), oldAction, oldNext);

    drawStatsPanel(48, 198, skillLevels, null);

    drawStatusBars();

    // handle keys
    if ((keyState & Entity2.DOWN_KEYS) != 0 && menuState == -1 && dialogState == -1) {
      if (gridRow == 51) {
        dialogState = 0;
      } else {
        dialogState = 1;
      }
    }

    int grid = gridItems[gridRow][gridColumn];
    if ((keyState & 0x14020) != 0) {
      if (menuState == 1) {
        // Cells of 13 and above set state 29 instead of entering a level. The panels are cleared
        // and the method returns before the normal redraw.
        if (grid >= 13) {
          state = 29;
        } else {
          enterLevel(true);
        }
        resetKeyState();
        drawGrid();
        drawHeaderMenu();
        drawBottomMenus();
        activePanel = null;
        buttonB = null;
        bgPanel = null;
        return;
      }

      // remove any pending message
      byte byteAux2;
      byteAux2 = dialogState;
      dialogState = -1;
      // dialogState is cleared before the switch, and only case 2 sets it again.
      switch (byteAux2) {
      case -1: {
        int[] aux;

        aux = gridItems[gridRow];
        if (menuState == -1 && (aux[0] != -1 || aux[1] != -1 || aux[2] != -1)) {
          menuState = 0;
          listCursor = 0;
          resetKeyState();
          drawHeaderMenu();
          drawGrid();
          updateGridChoices();
          drawBottomMenus();
          return;
        }
        break;
      }
      case 0: {
        gridRow = 0;
        gridColumn = 0;
        gridScroll = -2;
        break;
      }
      case 1: {
        gridRow += 1;
        // Scrolls so the row stays within three of the top, with the scroll capped at 51 - 5. Then
        // stamina rises by 25 and the game is saved.
        if (gridRow - gridScroll > 2) {
          if (gridScroll + 5 <= 51) {
            gridScroll += 1;
          }
        }
        reduceStamina(-250);
        transferRecord(true, 2);
        break;
      }
      case 2: {
        dialogState = 2;
        break;
      }
      default: {
        menuState = -1;
        break;
      }
      }

    } else if ((keyState & 0x8000) != 0) {
      if (dialogState != -1 || menuState != -1) {
        if (dialogState == 2) {
          dialogState = -1;
          menuState = -1;
        } else if (dialogState == 1 || dialogState == 0) {
          dialogState = -1;
        } else if (dialogState == -1 && menuState == 1) {
          resetKeyState();
          menuState = 0;
        }
      } else {
        state = 25;
      }
    }

    drawHeaderMenu();

    drawGrid();

    if (menuState == 0) {
      updateGridChoices();
    } else if (menuState == 1) {
      fillColorRect(10003877, 0, 102, 240, 76);
      fillColorRect(1613039, 0, 103, 240, 74);

      resetFontSpacing(2);

      currentFont.drawWrapped(graphics, getText(1, 158 + grid), 120, 140, 3, 232);
      resetFontSpacing(1);
    }
    if (menuState == 2) {
      updateOptionsMenu();
    }

    drawDialog();

    drawBottomMenus();
  }

  private static void drawHeaderMenu() {
    if (activePanel != null) {
      drawSelectionFrame(activePanel, 42, 50);
    }
  }

  private static void drawBottomMenus() {
    if (bgPanel != null && buttonB != null) {
      bgPanel.move(175, 42);
      buttonB.move(175, 178);
    }
  }

  private static void advanceLevel() {
    if (gridRow == 51) {
      gridRow = 0;
      gridColumn = 0;
      gridScroll = -2;
    } else {
      gridRow += 1;
      if (gridRow > 2) {
        if (gridScroll + 5 <= 51) {
          gridScroll += 1;
        }
      }
    }
  }

  private static void enterLevel(boolean first) {
    if (first) {
      currentEvent = gridItems[gridRow][gridColumn];

      startGame(eventInfo[currentEvent][3]);

      placeSlot(slotCountAt(lastRoundSize()), userId, -1);
      prepareLevelData();
    }

    enterBattle(first);
    needsRedraw = true;
  }

  private static void prepareLevelData() {
    int flag = ratingForProgress(progressPoints);

    int streak = careerDifficulty;
    if (flag < 10) {
      streak += 2;
    } else if (flag < 50) {
      streak += 1;
    }

    // hardFinal is decided from the uncapped streak, so this must come before the cap to 2.
    hardFinal = streak > 2 && roundsPlayed == totalRounds - 1;
    if (streak > 2) {
      streak = 2;
    }
    matchSettings[1] = streak;

    matchSettings[2] = eventInfo[currentEvent][1];
    matchSettings[3] = eventInfo[currentEvent][2];
    matchSettings[4] = eventInfo[currentEvent][0];
  }

  private static void drawProgressScreen() {
    drawScreen(getText(1, 192), -1, -1);

    drawPanel(10003877, 1613039, getText(1, 111), 10, 60, 220, 60, 12, smallFont, 0, 6, false);
    drawLabel(String.valueOf(rewardPoints), 11, 74, 218, 13, 6052956, currentFont, 0, 6);

    fillColorRect(6052956, 11, 89, 218, 13);
    fillColorRect(10003877, 13, 91, 214, 9);

    // filled part of the bar towards the next rating
    int q1, q2;
    int gained;

    q1 = ratingForProgress(progressPoints);
    gained = 0;

    if (q1 > 1) {
      q2 = progressForRating(q1);
      gained = progressForRating(q1 - 1) - q2;
      gained = (progressPoints - q2) * 212 / gained;
    } else {
      rewardPoints = 0;
    }

    fillColorRect(1613039, 14, 92, gained, 7);

    if (frameCounter % 3 == 0) {
      if (rewardPoints - 1 > 1) {
        progressPoints++;
        rewardPoints--;
      } else {
        progressPoints += rewardPoints;
        rewardPoints = 0;
      }
    }

    drawLabel(new StringBuffer().append(getText(1, 108)).append(": ").append(ratingForProgress(progressPoints)).toString(),
      11, 104, 218, 13, 6052956, currentFont, 0, 6);

    boolean aux2 = drawLevelList(37, 170);

    drawTopLabels(-1, (aux2 ? 3 : -1), true);
    if (aux2 && (keyState & 0x14020) != 0) {
      initLevelScreen();

      counterFlush();
    }
  }

  private static void counterFlush() {
    progressPoints += rewardPoints;
    rewardPoints = 0;
  }

  static void showResult(boolean won) {
    state = won ? 23 : 24;

    // A reward is given only after at least one round played and not on cell 13. roundsPlayed-1
    // picks the reward column.
    if (roundsPlayed > 0 && gridItems[gridRow][gridColumn] != 13) {
      rewardPoints = rewardTable[stageInfo[currentEvent][7]][roundsPlayed - 1];
    }

    reduceStamina(fatigue);
    advanceLevel();

    saveRecord(3);
    saveRecord(4);

    // Sound is stopped only when won is false.
    if (!won) {
      stopSoundAt(-1);
    }

    needsRedraw = true;
  }

  /**
   * The factor runs from 30% at stamina 0 to 100% at stamina 100. Example: base 200 at stamina 50
   * gives 200*65/100 = 130.
   */
  public static int scaleForStamina(int base, Entity2 e) {
    int scaled = base;
    if (careerMode && e.x == 0) {
      scaled = base * (30 + staminaPercent * 70 / 100) / 100;
    }

    return scaled;
  }

  /**
   * amount is scaled by 1/10 and stamina is clamped to 0..100. Example: -250 gives lost = -25, so
   * stamina rises by 25.
   */
  public static void reduceStamina(int amount) {
    int lost = 100 * amount / 1000;

    staminaPercent -= lost;
    if (staminaPercent < 0) {
      staminaPercent = 0;
    } else if (staminaPercent > 100) {
      staminaPercent = 100;
    }
  }

  private static int ratingForProgress(int p) {
    if (p >= 5960) {
      return 1;
    } else {
      if (p > 2960) {
        return 3 - (p - 2960) * 2 / 3000;
      } else if (p > 1360) {
        return 10 - (p - 1360) * 7 / 1600;
      } else if (p > 460) {
        return 50 - (p - 460) * 40 / 900;
      } else if (p > 120) {
        return 100 - (p - 120) * 50 / 340;
      } else {
        return 150 - p * 50 / 120;
      }
    }
  }

  /**
   * inverse operation of {@link #ratingForProgress(int)}
   */
  private static int progressForRating(int r) {
    int p;

    if (r <= 0) {
      r = 1;
    }
    p = 0;
    if (r >= 100) {
      p = (150 - r) * 120 / 50;
    } else if (r >= 50) {
      p = 120 + (100 - r) * 340 / 50;
    } else if (r >= 10) {
      p = 460 + (50 - r) * 900 / 40;
    } else if (r >= 3) {
      p = 1360 + (10 - r) * 1600 / 7;
    } else if (r >= 1) {
      p = 2960 + (3 - r) * 3000 / 2;
    }

    return p;
  }

  /**
   * The old skill points are copied into the shown ones before the bonus is added, so drawLevelList
   * can animate from old to new. grade is an index into trainingPoints.
   */
  public static void applyTrainingBonus(int drill, int grade) {
    int firstSkill, secondSkill;
    for (int i = 0; i < 5; i++) {
      shownSkillPoints[i] = skillPoints[i];
    }
    firstSkill = secondSkill = -1;
    switch (drill) {
    case 0: {
      firstSkill = 2;
      secondSkill = 4;
      break;
    }
    case 1: {
      firstSkill = 3;
      secondSkill = 1;
      break;
    }
    case 2: {
      firstSkill = 0;
      break;
    }
    case 3: {
      firstSkill = 3;
      break;
    }
    case 4: {
      firstSkill = 0;
      secondSkill = 4;
      break;
    }
    default:
      break;
    }
    grade = trainingPoints[grade];
    if (firstSkill >= 0) {
      skillPoints[firstSkill] += grade;
    }
    if (secondSkill >= 0) {
      skillPoints[secondSkill] += grade;
    }
  }

  /**
   * Each bar rises by 1/50 of its level threshold every fourth frame. On reaching the threshold
   * the level goes up and the threshold is subtracted. Levels stop at 5, the last levelPoints
   * index used. Returns true only when every bar has settled.
   */
  private static boolean drawLevelList(int x, int y) {
    int H, sx;
    boolean completed;

    H = 13 * skillNames.length + 5;

    fillColorRect(1613039, x, y, 166, H);
    fillColorRect(10003877, x + 1, y + 1, 164, H - 2);

    // title box above the list
    fillColorRect(1613039, x, y - 12 - 3, 151, 15);
    fillColorRect(10003877, x + 1, y - 12 - 3 + 1, 149, 15);
    fillColorRect(6052956, x + 3, y - 12 - 3 + 2, 146, 15);
    currentFont.drawString(graphics, getText(0, 70), x + 5, y - 6, 6);

    sx = x + 2 + 166 - 4 - 50 - 2;
    completed = true;
    for (int i = 0; i < skillNames.length; i++) {
      fillColorRect(6052956, x + 2, y + 13 * i + 5 - 1, 162, 12);

      currentFont.drawString(graphics, skillNames[i], x + 3, y + 13 * i + 5 + 2, 20);

      // bar
      fillColorRect(10003877, sx, y + 13 * i + 5, 50, 10);

      int expnext;

      expnext = 1;

      if (skillLevels[i] < 5) {
        int step;

        step = (expnext = levelPoints[skillLevels[i]]) / 50;

        // still need to be redrawn
        if (shownSkillPoints[i] != skillPoints[i]) {
          completed = false;

          if (frameCounter % 4 == 0) {
            shownSkillPoints[i] += step;

            if (shownSkillPoints[i] >= skillPoints[i]) {
              shownSkillPoints[i] = skillPoints[i];
            }

            if (shownSkillPoints[i] >= expnext) {
              skillPoints[i] -= expnext;
              shownSkillPoints[i] -= expnext;

              skillLevels[i]++;
            }
          }

          fillColorRect(16773120, sx, y + 13 * i + 5, Math.min(expnext, skillPoints[i]) * 50 / expnext, 10);
        }
      }
      if (skillLevels[i] < 5) {
        fillColorRect(1613039, sx, y + 13 * i + 5, Math.min(expnext, shownSkillPoints[i]) * 50 / expnext, 10);
      }
      currentFont.drawString(graphics,
        new StringBuffer().append(getText(1, 112)).append(skillLevels[i]).toString(), 101, y + 13 * i + 5 + 1, 20);
    }

    return completed;
  }

  /**
   * Draws one column of the tournament bracket and recurses into the next one.
   */
  private static void drawGraph(int x, int y, int width, int height, byte[][] item, int level, int C, int E) {
    int x2 = x + width;
    int n = item[level].length - 1;
    int rowHeight = height / n;
    int half = rowHeight + 1 >> 1;
    for (int i = 0; i <= n; i += 2) {
      int topColor = C;
      int bottomColor = C;
      if (item[level][i] > item[level][i + 1]) {
        topColor = E;
      } else if (item[level][i] < item[level][i + 1]) {
        bottomColor = E;
      }

      int yTop = y + i * height / n;
      int yBottom = y + (i + 1) * height / n;
      int yMid = yTop + yBottom >> 1;

      graphics.setColor(topColor);
      graphics.drawLine(x, yTop, x2, yTop);
      graphics.drawLine(x2, yTop, x2, yMid);

      graphics.setColor(bottomColor);
      graphics.drawLine(x, yBottom, x2, yBottom);
      graphics.drawLine(x2, yBottom, x2, yMid);

      int current = currentLevel();
      int slot = slotAt(level);
      if (level == current - 1 && (i == slot && topColor == E || i + 1 == slot && bottomColor == E)) {
        dragPos[0] = x + width;
        dragPos[1] = yMid;
      }

      // highlight animation of the current match
      if (highlightOn && level == current && (i == slot || i + 1 == slot)) {
        graphics.setColor(16776960);
        if (cursorPos < width) {
          graphics.drawLine(x, yBottom, x + cursorPos, yBottom);
          graphics.drawLine(x, yTop, x + cursorPos, yTop);
        } else {
          int rise;
          if ((rise = cursorPos - width) >= half) {
            rise = half;
          }
          graphics.drawLine(x, yBottom, x2, yBottom);
          graphics.drawLine(x2, yBottom, x2, yBottom - rise);
          graphics.drawLine(x, yTop, x2, yTop);
          graphics.drawLine(x2, yTop, x2, yTop + rise);
          if (rise == half) {
            highlightDone = true;
          }
        }
      }
    }

    if (n == 1) {
      graphics.setColor(C);
      int yCenter = y + (height >> 1);
      graphics.drawLine(x2, yCenter, x2 + width, yCenter);
    } else {
      drawGraph(x2, y + 1 * height / (n << 1), width, height * (n - 1) / n, bracket, level + 1, C, E);
    }
    cursorPos++;
  }

  private static void drawTag(int x, int y) {
    int left = x - 20;
    int top = y - 5;
    graphics.setColor(16776960);
    graphics.drawRect(left, top, 40, 10);
    fillColorRect(7144709, left + 1, top + 1, 39, 9);
    currentFont.drawString(graphics, getText(1, 106), left + 20, top + 2, 17);
  }

  private static void drawStatsPanel(int x, int y, int[] option1, int[] option2) {
    fillColorRect(6052956, x, y, 120, 66);
    // The border is skipped when state is 21.
    if (state != 21) {
      graphics.setColor(1613039);
      graphics.drawRect(x, y, 120, 66);
    }

    currentFont.drawString(graphics, skillNames[0], x + 45, y + 5, 20);
    currentFont.drawString(graphics, skillNames[1], x + 2, y + 25, 20);
    currentFont.drawString(graphics, skillNames[2], x + 79, y + 56, 20);
    currentFont.drawString(graphics, skillNames[3], x + 2, y + 56, 20);
    currentFont.drawString(graphics, skillNames[4], x + 83, y + 25, 20);

    int[] a;
    a = new int[] {
      6, 6, 6, 6, 6
    };

    drawStatPentagon(a, 20, x + 60, y + 40, 1613039);
    drawStatPentagon(option1, 20, x + 60, y + 40, 2424524);
    if (option2 != null) {
      drawStatPentagon(option2, 20, x + 60, y + 40, 16646318);
    }
  }

  private static void yieldFrame() {
    Thread.yield();
  }

  public final void run() {
    while (initialized) {
      if (paused) {
        yieldFrame();
        continue;
      }
      long frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      updateLoops();
      long now = System.currentTimeMillis();
      // wait out the rest of the 83 ms frame
      for (long last = 0L; now - frameStart < 83L
          && (last == 0L || 83L - (now - frameStart) >= now - last); last = now, now = System.currentTimeMillis()) {
        yieldFrame();
        if (frameStart > now) {
          frameStart = now;
        }
      }
      try {
        if (pendingUrl != null) {
          stopSoundAt(-1);
          Thread.sleep(200L);
          String url = pendingUrl;
          pendingUrl = null;
          GloftTO2007.instance.platformRequest(url);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (exitApp) {
      GloftTO2007.instance.destroyApp(true);
    }
  }

  protected final void keyReleased(int keyCode) {
    int mask = getKeyMask(keyCode);
    if ((heldKeys & mask) != 0) {
      releasedHeldKeys |= mask;
    }
    releasedKeys |= mask;
  }

  protected final void keyPressed(int keyCode) {
    int mask = getKeyMask(keyCode);
    if ((heldKeys & mask) == 0) {
      keyState |= mask;
      heldKeys |= mask;
    }
    // the last four key codes, newest in the top byte
    if (lastKey == 706945834) {
      lastKey = keyCode;
      return;
    }
    lastKey = lastKey >>> 8 | keyCode << 24;
  }

  public static void resetKeyState() {
    keyState = 0;
    heldKeys = 0;
    releasedKeys = 0;
    releasedHeldKeys = 0;
  }

  private static void flushSoftKeys() {
    int softKeys = 98304;
    if ((heldKeys & softKeys) != 0) {
      releasedHeldKeys |= softKeys;
    }
    releasedKeys |= softKeys;
    heldKeys &= ~releasedKeys;
    keyState = 0;
    releasedKeys = 0;
    releasedHeldKeys = 0;
  }

  /**
   * Digit keys 0-9 map to bits 0-9. Each game action sets its own bit plus the matching digit bit:
   * UP_KEYS 0x404 = 0x400|'2', LEFT_KEYS 0x1010 = 0x1000|'4', RIGHT_KEYS 0x2040 = 0x2000|'6',
   * DOWN_KEYS 0x900 = 0x800|'8', FIRE_KEYS 0x4020 = 0x4000|'5'.
   */
  private int getKeyMask(int keyCode) {
    if (keyCode == -10) {
      return 0;
    }
    switch (keyCode) {
    case -22:
      return 32768;
    case -21:
      return 65536;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    default:
      switch (getGameAction(keyCode)) {
      case 1:
        return Entity2.UP_KEYS;
      case 2:
        return Entity2.LEFT_KEYS;
      case 5:
        return Entity2.RIGHT_KEYS;
      case 6:
        return Entity2.DOWN_KEYS;
      case 8:
        return Entity2.FIRE_KEYS;
      default:
        return 0;
      }
    }
  }

  /**
   * Opens a resource pack: an entry count, the entry offsets and then the data.
   * With preload set, all entries are read into memory and the stream is closed.
   */
  static void loadPack(String path, boolean preload) {
    closePack();
    try {
      packStream = GloftTO2007.instance.getClass().getResourceAsStream(path);
      packCount = packStream.read() & 0xff;
      packCount += (packStream.read() & 0xff) << 8;
      packOffsets = new int[packCount];
      for (int i = 0; i < packCount; i++) {
        packOffsets[i] = packStream.read() & 0xff;
        packOffsets[i] += (packStream.read() & 0xff) << 8;
        packOffsets[i] += (packStream.read() & 0xff) << 16;
        packOffsets[i] += (packStream.read() & 0xff) << 24;
      }
      if (preload) {
        packData = new byte[packCount][];
        for (int i = 0; i < packCount - 1; i++) {
          int size;
          if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
            packData[i] = new byte[size];
            packStream.read(packData[i]);
          }
        }
        packStream.close();
        packStream = null;
        System.gc();
      } else {
        packPosition = 0;
      }
    } catch (Exception e) {}
    System.gc();
  }

  static void closePack() {
    if (packStream != null) {
      try {
        packStream.close();
        packStream = null;
      } catch (Exception e) {}
    }
    packOffsets = null;
    packData = null;
    packCount = 0;
    System.gc();
  }

  private static void freePackEntry(int index) {
    if (index >= 0 && index < packCount - 1 && packData != null) {
      packData[index] = null;
    }
  }

  static byte[] getPackEntry(int index, byte[] buffer) {
    byte[] result = null;
    if (index >= 0 && index < packCount - 1) {
      int size;
      if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
        return null;
      }
      if (packData == null) {
        // entries are read in order from the open stream
        try {
          if (index < packPosition) {
            return null;
          }
          int skip;
          if ((skip = packOffsets[index] - packOffsets[packPosition]) > 0) {
            packStream.skip(skip);
          }
          if (buffer == null) {
            result = new byte[size];
          } else {
            result = buffer;
          }
          packStream.read(result);
          packPosition = index + 1;
        } catch (Exception e) {}
        System.gc();
        return result;
      }
      result = packData[index];
      return result;
    }
    return null;
  }

  private static int writeShort(byte[] bs, int offset, short value) {
    bs[offset++] = (byte) (value & 0xff);
    bs[offset++] = (byte) (value >>> 8 & 0xff);
    return offset;
  }

  private static int writeInt(byte[] bs, int offset, int value) {
    bs[offset++] = (byte) (value & 0xff);
    bs[offset++] = (byte) (value >>> 8 & 0xff);
    bs[offset++] = (byte) (value >>> 16 & 0xff);
    bs[offset++] = (byte) (value >>> 24 & 0xff);
    return offset;
  }

  static short readShort(byte[] bs, int offset) {
    return (short) (bs[offset++] & 0xff | (bs[offset] & 0xff) << 8);
  }

  static int readInt(byte[] bs, int offset) {
    return bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8 | (bs[offset++] & 0xff) << 16 | (bs[offset] & 0xff) << 24;
  }

    /**
     * Stores the text table at the given index, split either by the given
     * little-endian offset list or, without one, at every zero byte.
     */
    static void loadTexts(int index, byte[] data, byte[] offsets) {
        textBanks[index] = data;
        int count;
        if (offsets != null) {
            count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textPackOffsets[index] = new short[count];
            int pos = 2;
            for (int n = 0; n < count; n++) {
                textPackOffsets[index][n] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            count = 0;
            for (int n = 0; n < textBanks[index].length; n++) {
                if (textBanks[index][n] == 0) {
                    count++;
                }
            }
            textPackOffsets[index] = new short[count];
            int pos = 0;
            for (int n = 0; n < textBanks[index].length; n++) {
                if (textBanks[index][n] == 0) {
                    textPackOffsets[index][pos++] = (short) (n + 1);
                }
            }
        }
        textPacks[index] = new String[count];
        for (int n = 0; n < count; n++) {
            textPacks[index][n] = readText(index, n);
        }
        // The raw bytes and offsets are dropped once decoded, so readText only works inside
        // loadTexts. Later lookups go through textPacks.
        textBanks[index] = null;
        textPackOffsets[index] = null;
    }

    static void clearTexts(int index) {
        textPackOffsets[index] = null;
        textBanks[index] = null;
        textPacks[index] = null;
    }

    private static String readText(final int bank, final int id) {
        if (id >= 0 && id < textPackOffsets[bank].length) {
            final int start = (id == 0) ? 0 : (textPackOffsets[bank][id - 1] & 0xFFFF);
            int length;
            if ((length = (textPackOffsets[bank][id] & 0xFFFF) - start - 1) == 0) {
                return "";
            }
            return new String(textBanks[bank], start, length);
        } else {
            return "";
        }
    }

    static void releaseTexts(int index, int first, int last) {
        if (last == -1) {
            last = first;
        }
        for (int n = first; n <= last; n++) {
            textPacks[index][n] = null;
        }
    }

    static String getText(int index, int id) {
        return textPacks[index][id];
    }

    static String[] getTexts(int index, int first, int last) {
        int count;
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
            return min + nextInt % (max - min + 1);
        }
        return max;
    }

    /** Fixed-point polynomial approximation of the sine. */
    public static final int sin(int angle) {
        int a;
        return (a = 804 * angle / 3600) - a * a * a / 98304;
    }

    /** Fixed-point polynomial approximation of the cosine. */
    public static final int cos(int angle) {
        int a = 804 * angle / 3600;
        return 128 - a * a / 256;
    }

    /** Square root with the given number of extra precision bits; 0 for negative input. */
    public static final int sqrt(long value, int precision) {
        if (value >= 0L && precision >= 0) {
            if (precision > 30) {
                precision = 30;
            }
            int bits = 30;
            for (int n = 1; n <= 15; n++) {
                if (value < 1L << (n << 2)) {
                    bits = (n << 1) - 1;
                    break;
                }
            }
            int shift;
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
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }

    public static void drawMessageBox(String s, boolean top) {
        int y = 40;
        currentFont.wrapText(s, 222);
        int height;
        if ((height = (PageSource.lineCount + (top ? 0 : 1)) * currentFont.getLineHeight() + 4) < 25) {
            height = 25;
        }
        if (!top) {
            y = 138 - height / 2;
        }
        fillColorRect(1613039, 6, y, 228, height);
        currentFont.drawWrappedLines(graphics, s, 9, y + height / 2, 6);
    }

    /** Draws the active floating texts; returns true when none is shown. */
    public static boolean drawFloatingTexts() {
        int now = frameCounter;
        boolean empty = true;
        for (int n = 0; n < 8; n++) {
            int start = floatingInfo[n][3];
            int duration = floatingInfo[n][2];
            if (floatingTexts[n] != null) {
                if (now - start < duration && now - start >= 0) {
                    int x = floatingInfo[n][0] - Camera.offsetX;
                    int y = floatingInfo[n][1] - Camera.offsetY;
                    floatingFonts[n].measure(floatingTexts[n]);
                    if (now - start <= 1) {
                        x = Math.min(Math.max(PageSource.measuredWidth / 2, x), 240 - PageSource.measuredWidth / 2);
                        floatingInfo[n][0] = x + Camera.offsetX;
                        y = Math.min(Math.max(PageSource.measuredHeight, y), 300);
                        floatingInfo[n][1] = y + Camera.offsetY;
                    }
                    floatingFonts[n].setPalette(floatingInfo[n][4]);
                    floatingFonts[n].drawString(graphics, floatingTexts[n], x - PageSource.measuredWidth / 2, y - PageSource.measuredHeight, 0);
                    floatingInfo[n][1]--;
                    empty = false;
                } else if (now - start >= 0) {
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
        floatingInfo[slot][3] = frameCounter + delay;
        floatingInfo[slot][4] = palette;
    }

    public static PageCursor obtainCursor() {
        PageCursor pooled;
        if ((pooled = (PageCursor) findFree(1)) == null) {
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
        if (poolState[index] != 1) {
            poolState[index] = -1;
        }
        return index;
    }

    private static void suspendGame() {
        paused = true;
        needsRedraw = true;
        // While selectionActive is set, lastSelection keeps the frame of the earlier pause.
        if (!selectionActive) {
            lastSelection = frameCounter;
        }
        resetKeyState();
    }

    private static void resumeGame() {
        needsRedraw = true;
        paused = false;
        final long currentTimeMillis = System.currentTimeMillis();
        if (startTime > currentTimeMillis) {
            startTime = currentTimeMillis;
        }
    }

    private static void updateLoops() {
        if (playingIndex >= 0 && repeatGap > 0) {
            // repeatSound holds the sound to repeat, repeatGap the gap in frames (interval × 12),
            // repeatsLeft the repeats still to play and repeatTimer the frames counted since the
            // last start.
            if (++repeatTimer == repeatGap) {
                if (--repeatsLeft > 0) {
                    startPlayer(repeatSound, 1);
                    repeatTimer = 0;
                } else {
                    resetLoops();
                }
            }
        }
    }

    private static void resetLoops() {
        playingIndex = -1;
        repeatSound = -1;
        repeatsLeft = 0;
        repeatGap = 0;
        repeatTimer = 0;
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

    private static void playSoundLoop(int sound, int loops, int interval) {
        startPlayer(sound, 1);
        resetLoops();
        playingIndex = sound;
        repeatSound = sound;
        // An interval of 0 leaves repeatGap at 0, and updateLoops never repeats on that. playSound
        // therefore starts the sound once, whatever loops says.
        repeatGap = interval * 12;
        repeatsLeft = loops;
    }

    public static void stopSoundAt(int id) {
        stopPlayer(id);
        resetLoops();
    }

    private static int getSoundMode(int sound) {
        return mapSoundType(sound);
    }

    private static boolean isPlaying(int sound) {
        if (sound == -1) {
            sound = playingIndex;
        }
        if (sound >= 0 && midiPlayers != null && midiPlayers[sound - 3].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    private static void loadSoundSet() {
        loadPack("/m0", true);
        // Target states 10 and 36 (the match and the drills) get the AMR set and all others MIDI.
        // The other set is closed first so only one set holds players.
        switch (targetState) {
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
        closePack();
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
    private static void startPlayer(int sound, int loops) {
        // Playback only happens while optionValues[0] is 0, but playingIndex is recorded either way
        // so the repeat timer keeps running.
        if (optionValues[0] == 0) {
            if (sound <= 2) {
                startAmr(sound);
            } else {
                startMidi(sound - 3, loops);
            }
        }
        playingIndex = sound;
    }

    private static void stopPlayer(int sound) {
        if (sound == -1) {
            sound = playingIndex;
        }
        if (sound == -1) {
            return;
        }
        if (sound <= 2) {
            stopAmr(sound);
        } else {
            stopMidi(sound - 3);
        }
        playingIndex = -1;
    }

    private static int mapSoundType(int type) {
        int mode = 0;
        if (targetState == 36 || targetState == 10) {
            switch (type) {
                case 2: {
                    mode = 3;
                    break;
                }
                case 0:
                case 1: {
                    mode = 0;
                    break;
                }
                case 3:
                case 4: {
                    if (targetState == 10) {
                        mode = 2;
                        break;
                    }
                    break;
                }
            }
        } else if (type == 5) {
            mode = 2;
        }
        return mode;
    }

    private static void startAmr(final int sound) {
        try {
            if (amrPlayers == null) {
                return;
            }
            if (amrPlayers[sound] == null) {
                return;
            }
            playingIndex = sound;
            // Started on its own thread, which plays this sound even if playingIndex has changed by
            // the time it runs.
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        amrPlayers[sound].start();
                        Thread.sleep(200L);
                    } catch (Exception ex) {
                    }
                }
            }).start();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private static void startMidi(int index, int loops) {
        try {
            if (midiPlayers == null) {
                return;
            }
            if (midiPlayers[index] == null) {
                return;
            }
            // A player not in the PREFETCHED state is prefetched before it starts.
            if (midiPlayers[index].getState() != Player.PREFETCHED) {
                midiPlayers[index].prefetch();
            }
            midiPlayers[index].setLoopCount(loops);
            midiPlayers[index].start();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private static void stopAmr(int sound) {
        if (amrPlayers == null) {
            return;
        }
        try {
            if (amrPlayers[sound] == null) {
                return;
            }
            amrPlayers[sound].stop();
            amrPlayers[sound].deallocate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopMidi(int index) {
        if (midiPlayers == null) {
            return;
        }
        try {
            if (midiPlayers[index] == null) {
                return;
            }
            midiPlayers[index].stop();
            midiPlayers[index].deallocate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadAmrPlayers(boolean packOpen) {
        // Built only once. closeAmrPlayers sets amrPlayers back to null, so the set can then be
        // rebuilt.
        if (amrPlayers == null) {
            amrPlayers = new Player[3];
            if (!packOpen) {
                loadPack("/m0", true);
            }
            int i;
            byte[] array;
            InputStream inputStream;
            for (i = 0; i < 3; ++i) {
                if (getSoundMode(i) != 0 && (array = getPackEntry(i, null)) != null) {
                    inputStream = new ByteArrayInputStream(array);
                    freePackEntry(i);
                    try {
                        amrPlayers[i] = Manager.createPlayer(inputStream, "audio/amr");
                        inputStream.close();
                        amrPlayers[i].realize();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (!packOpen) {
                closePack();
            }
        }
    }

    public static void loadMidiPlayers(boolean packOpen) {
        if (midiPlayers == null) {
            midiPlayers = new Player[3];
            if (!packOpen) {
                loadPack("/m0", true);
            }
            int i;
            byte[] array;
            InputStream inputStream;
            for (i = 3; i < 6; ++i) {
                if (getSoundMode(i) != 0 && (array = getPackEntry(i, null)) != null) {
                    inputStream = new ByteArrayInputStream(array);
                    freePackEntry(i);
                    try {
                        midiPlayers[i - 3] = Manager.createPlayer(inputStream, "audio/midi");
                        inputStream.close();
                        midiPlayers[i - 3].realize();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (!packOpen) {
                closePack();
            }
        }
    }

    public static void closeAmrPlayers() {
        try {
            if (amrPlayers != null) {
                for (int i = 0; i < 3; ++i) {
                    if (amrPlayers[i] != null) {
                        amrPlayers[i].close();
                        amrPlayers[i] = null;
                    }
                }
                amrPlayers = null;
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

    public final void playerUpdate(Player player, String event, Object data) {
        if (event.compareTo("started") == 0) {}
        else if (event.compareTo("stopped") == 0) {}
        else if (event.compareTo("endOfMedia") == 0) {}
        else if (event.compareTo("deviceAvailable") == 0) {}
        else if (event.compareTo("deviceUnavailable") == 0) {}
        else if (event.compareTo("error") == 0) {}
        else if (event.compareTo("closed") == 0) {}
        else if (event.compareTo("volumeChanged") == 0) {}
        else if (event.compareTo("durationUpdated") == 0) {}
    }

    public static void clearMenus() {
        bgPanel = null;
        buttonB = null;
    }

    private static void createMenus() {
        bgPanel = new PageCursor(iconSprite, 32, 0);
        buttonB = new PageCursor(iconSprite, 33, 0);
        buttonB.seek(1, false);
    }

    public static void setMenuData(String[] menuLabels, String[][] menuOptions, int[] menuChoices, int[] buttonWidths, int selected, int[] skippedRows) {
        Layout.menuLabels = menuLabels;
        Layout.menuOptions = menuOptions;
        Layout.menuChoices = menuChoices;
        Layout.buttonWidths = buttonWidths;
        cursor = selected;
        Layout.skippedRows = skippedRows;
        createMenus();
    }

    public static void clearMenuData() {
        menuLabels = null;
        menuOptions = null;
        menuChoices = null;
        buttonWidths = null;
        skippedRows = null;
    }

    public static int updateMenu(int x, int y, int spacing, int width, boolean force) {
        return updateMenuSelection(menuLabels, menuOptions, menuChoices, buttonWidths, x, y, spacing, width, force);
    }

    /**
     * Moves the cursor over the entries that are not skipped, changes the
     * option of the current entry and draws the menu. Returns the selected
     * entry, -2 on back, -3 on confirming an entry with options, -4 on an
     * option change and -1 otherwise.
     */
    private static int updateMenuSelection(String[] labels, String[][] items, int[] choices, int[] buttonWidths, int x, int y, int spacing, int width, boolean forceRedraw) {
        needsRedraw |= forceRedraw;
        int dir = 0;
        int loop = 1;
        // UP_KEYS move back and DOWN_KEYS move forward.
        if ((keyState & Entity2.UP_KEYS) != 0) {
            dir = -1;
        }
        else if ((keyState & Entity2.DOWN_KEYS) != 0) {
            dir = 1;
        }
        // A move also happens with no key when the cursor is unset (-1) or sits on the first
        // skipped index. The loop keeps stepping, wrapping at both ends, until the cursor is on an
        // entry not in skippedRows, so at least one entry must not be skipped.
        if (dir != 0 || cursor == -1 || (skippedRows != null ? skippedRows[0] == cursor : false)) {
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
                if (skippedRows != null) {
                    for (int i = 0; i < skippedRows.length && (loop = (skippedRows[i] == cursor) ? 1 : 0) == 0; i++) {
                    }
                }
            }
        }
        int result = -1;
        // Option keys only act on an entry with options: LEFT_KEYS steps back, the rest step
        // forward, and both wrap at the ends. Option change is tested before confirm and back, so
        // each call gives one result.
        if ((keyState & 0x3050) != 0 && !isEmptySlot(items)) {
            choices[cursor] += ((keyState & Entity2.LEFT_KEYS) != 0) ? (-1) : 1;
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
            y = (300 - (spacing * (count - 1) + 18 * count) >> 1) + 36;
        }
        for (int i = 0; i < count; i++) {
            // choices and buttonWidths are read for every label and must be as long as labels.
            // items may be shorter; rows beyond it get no options.
            drawOptionRow(labels[i], i < items.length ? items[i] : null, x, y, width, buttonWidths[i], choices[i], cursor == i, indexInArray(skippedRows, i) >= 0);
            y += spacing;
        }
        return result;
    }

    private static int indexInArray(int array[], int value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isEmptySlot(String[][] array) {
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

    private static int indexOfEmpty(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With no name pair (first == -1) the entry's own name is shown; otherwise the label joins one
     * word from firstNames and one from lastNames.
     */
    static String labelFor(int id, int first, int last) {
        if (first == -1) {
            return playerNames[id];
        }
        return new StringBuffer()
                .append(firstNames[first]).append(lastNames[last]).toString();
    }

    /**
     * Draws rows of 20 px on a panel rows * 20 + 5 high. Row highlightedRow is highlighted with the
     * name of entry, filled rows show their entry or pair name, and empty rows are grey.
     */
    private static void drawSlotList(
            int x, int y, int highlightedRow, int entry, int rows) {

        fillColorRect(10003877, x, y, 114, rows * 20 + 5);

        for (int row = 0; row < rows; row++) {

            int rowY;

            if (isDoubleMode()) {
                rowY = y + row * 20 + (row % 2 == 0 ? 1 : -1);
            } else {
                rowY = y + row * 20;
            }

            String s = null;

            if (row == highlightedRow) {
                s = playerNames[entry];

                graphics.setColor(255, 255, 0);

                graphics.drawRect(x + 3 - 1, rowY + 5 - 1, 109, 16);

                graphics.setColor(1613039);
            } else if (slotOrder[row] != -1) {
                s = labelFor(slotOrder[row], namePairs[row][0], namePairs[row][1]);

                graphics.setColor(1613039);
            } else {
                graphics.setColor(6052956);
            }

            graphics.fillRect(x + 3, rowY + 5, 108, 15);

            if (row == selectedSlot) {
                currentFont.setPalette(1);

                currentFont.drawString(graphics, getText(0, 12), x + 114 - 3,
                        rowY + 10, 8);

                currentFont.setPalette(0);
            }

            if (s != null) {
                smallFont.setPalette(0);

                smallFont.drawString(graphics, s, x + 3 + 2, rowY + 5 + 4, 0);
            }
        }
    }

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
     * Picks uniformly among the first 10 entries whose usedEntries flag is 0, counting them first
     * so each free entry has the same chance. Returns -1 when none is free.
     */
    private static int findUnusedSlot() {
        int i = 0;

        for (int i1 = 0; i1 < 10; i1++) {
            if (usedEntries[i1] == 0) {
                i++;
            }
        }

        if (i == 0) {
            return -1;
        }

        int pick = randomRange(0, i - 1);

        int i1 = 0;

        for (int i2 = 0; i2 < 10; i2++) {
            if (usedEntries[i2] == 0) {

                if (i1 == pick) {
                    return i2;
                }

                i1++;
            }
        }

        return -1;
    }

    /**
     * Fills every empty slot among the first slots. If the player has no slot yet, one is chosen
     * at random and gets entry, or a random one when entry is -1. In double mode the partner slot
     * gets partnerEntry, or a random entry not yet marked used.
     */
    private static void placeSlot(
            int slots, int entry, int partnerEntry) {

        if (selectedSlot == -1) {

            selectedSlot = randomRange(0, slots - 1);

            if (entry == -1) {
                entry = randomRange(0, 9);
            }

            slotOrder[selectedSlot] = entry;

            usedEntries[entry] = 1;

            if (isDoubleMode()) {

                if (partnerEntry == -1) {

                    do {
                        partnerEntry = randomRange(0, 9);
                    } while (usedEntries[partnerEntry] != 0);
                }

                slotOrder[siblingOf(selectedSlot)] = partnerEntry;

                usedEntries[partnerEntry] = 1;
            }
        }

        // The chance of an empty slot getting a real unused entry grows with bracketsPlayed. With
        // totalRounds 9 and roundsPerBracket 3, rollRange is 3, so the roll lets one in on 1 value
        // of 3 in the first bracket, 2 of 3 in the second, and always from the third.
        int rollRange = totalRounds / roundsPerBracket;

        for (int slot = 0; slot < slots; slot++) {
            if (slotOrder[slot] == -1) {

                int freeSlot;

                if ((freeSlot = findUnusedSlot()) != -1 && randomRange(1, rollRange) <= bracketsPlayed + 1) {
                    usedEntries[freeSlot] = 1;
                } else {
                    if (freeSlot == -1) {
                        freeSlot = randomRange(0, 9);
                    }

                    int first;
                    int last;
                    int other;

                    // pick a name pair no other slot uses
                    do {
                        first = randomRange(0,
                                firstNames.length -
                                        1);

                        last = randomRange(0,
                                lastNames.length - 1);

                        for (other = 0; other < namePairs.length; other++) {
                            if (namePairs[other][0] == first &&
                                    namePairs[other][1] == last) {
                                break;
                            }
                        }
                    } while (other != namePairs.length);

                    namePairs[slot][0] = (byte) first;
                    namePairs[slot][1] = (byte) last;
                }

                slotOrder[slot] = freeSlot;
            }
        }
    }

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

        if (frameCounter % 2 == 0 && ++introStep == s.length()) {
            introStep = 0;
        }

        int min = Math.min(introStep + 35, s.length());

        String visible = s.substring(introStep, min);

        currentFont.drawString(graphics, visible, 22, 31, 0);

        interfaceSprite.paint(graphics, 0, 0, 0, 0);

        int i = (240 - titleFont.stringWidth(title)) / 2;

        titleFont.drawString(graphics, title, i, 4, 0);
    }

    private static void updateSelection() {

        int statsChanged = 0;

        int iconChanged = 0;

        int choice = updateMenu(false, -1, -1);

        int shownSlot = cursor;

        int emptyIndex = indexOfEmpty(slotOrder);

        // A 10-entry list means the player is still choosing; otherwise an entry from cursorStack
        // is being placed into a slot.
        if (menuItems.length == 10) {
            // Bit 2 fills all 8 slots at random; bit 8 clears them and releases their entries in
            // usedEntries.
            if ((keyState & 2) != 0 && emptyIndex >= 0) {

                placeSlot(8, -1, -1);

                emptyIndex = -1;

                cursor = slotOrder[selectedSlot];

                shownSlot = cursor;

                playAnimation(cursor, 0);

                needsRedraw = true;
            } else if ((keyState & 8) != 0) {

                for (int slot = 0; slot < slotOrder.length; slot++) {

                    int entry;

                    if ((entry = slotOrder[slot]) != -1) {
                        usedEntries[entry] = 0;

                        slotOrder[slot] = -1;
                    }

                    // A generated name pair goes too, so an entry placed here later shows its own.
                    namePairs[slot][0] = -1;

                    namePairs[slot][1] = -1;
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

            if (choice != -3 || emptyIndex < 0) {
                if (choice >= 0 && cursor >= 0) {
                    if (emptyIndex == -1) {
                        enterBattle(true);

                        stackSize = 1;

                        return;
                    } else {
                        pushCursor();

                        setMenu(1, new String[8],
                                getText(1, 29), new int[]{selectedSlot});

                        cursor = emptyIndex;
                    }
                }
            } else {
                statsChanged = 1;

                iconChanged = 1;

                playAnimation(cursor, 0);
            }
        } else {
            shownSlot = cursorStack[stackSize - 1];

            if (choice == -2) {

                setMenu(2, getTexts(1, 52, 61),
                        getText(1, 29), compactNonEmpty(slotOrder));

                popCursor();
            } else if (choice >= 0 && cursor >= 0) {

                slotOrder[cursor] = cursorStack[stackSize - 1];

                if (selectedSlot == -1) {
                    selectedSlot = cursor;
                }

                usedEntries[slotOrder[cursor]] = 1;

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
                    iconChanged = 1;

                    statsChanged = 1;
                }

                playAnimation(cursor, 0);
            }
        }

        int cardStyle = selectedSlot != -1 && emptyIndex != -1 ? 0 : 1;

        if (needsRedraw) {
            drawScreen(title, 2, emptyIndex == -1 ? 74 : 3);
        }

        if (menuItems.length == 10) {
            drawSlotList(125, 102, -1, -1, 8);
        } else {
            drawSlotList(125, 102, cursor, shownSlot, 8);
        }

        drawHeader(getText(1, 34));

        drawOptionCard(bgPanel, shownSlot,

                getText(0, cardStyle != 0 ? 12 : 11), 1613039, 3, 102, false,

                false, statsChanged != 0 || needsRedraw);

        // statsChanged and iconChanged limit redrawing of the stats panel and icon row to frames
        // where the shown entry changed.
        if (statsChanged != 0 || needsRedraw) {
            drawStatsPanel(3, 210, playerSkills[shownSlot], null);
        }

        if (iconChanged != 0 || needsRedraw) {
            drawIconRow(45, shownSlot, -1, cardStyle != 0 ? 1613039 : 12058624);
        }

        needsRedraw = false;
    }

    /** True once any match of the given bracket level has a result. */
    private static boolean hasResult(int level) {
        for (int position = 0; position < bracket[level].length; position++) {
            if (bracket[level][position] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strength of one side is the sum of five stats plus bonuses. Entry 10 has a fixed 100 and is
     * not looked up in the tables. A generated name keeps 66%, so 200 becomes 132.
     */
    private static int sideScore(
            int id, boolean generatedName) {

        int strength = 0;

        if (id == 10) {
            return 100;
        }

        for (int skill = 0; skill < 5; skill++) {

            strength += playerSkills[id][skill] +

                    playerStrengthBonus[id][skill];
        }

        if (generatedName) {
            strength = strength * 66 / 100;
        }

        return strength;
    }

    /** Decides the other matches of a level at random, weighted by each side's strength. */
    private static void resolveRound(int level) {

        for (int position = 0; position < bracket[level].length; position += 2) {

            int left = pickWinner(level, position);

            int right = pickWinner(level, position + 1);

            if (isDoubleMode()) {

                left <<= 1;

                right <<= 1;
            }

            int leftScore = sideScore(slotOrder[left],

                    namePairs[left][0] != -1);

            int rightScore = sideScore(slotOrder[right],

                    namePairs[right][0] != -1);

            if (isDoubleMode()) {

                leftScore += sideScore(slotOrder[left + 1],

                        namePairs[left + 1][0] != -1);

                rightScore += sideScore(slotOrder[right + 1],

                        namePairs[right + 1][0] != -1);
            }

            // The chance of a win is leftScore out of leftScore + rightScore + 1 draw values. For
            // 132 against 200 that is 132 of 333, about 40%. The winner is marked with 2.
            if (randomRange(0, leftScore + rightScore) < leftScore) {
                bracket[level][position] = 2;
            } else {
                bracket[level][position + 1] = 2;
            }
        }
    }

    /** Index of the other slot in the same pair. */
    private static int siblingOf(int slot) {
        if ((slot & 1) == 0) {
            return slot + 1;
        }

        return slot - 1;
    }

    /** Follows the winners back to the first level to find who holds a position. */
    private static int pickWinner(int level, int position) {
        if (level == treeDepth()) {
            return position;
        }

        int child = position << 1;

        if (bracket[level - 1][child] < bracket[level - 1][child + 1]) {
            child++;
        }

        return pickWinner(level - 1, child);
    }

    /**
     * Position of the player at the given level. Shift binds looser than + and -, so the whole sum
     * is the shift count. For example, slot 5 at one level above the first, in singles, is position
     * 2.
     */
    private static int slotAt(int level) {
        return selectedSlot >>

                level - treeDepth() + (isDoubleMode() ? 1 : 0);
    }

    /**
     * Slots in a bracket of the given rounds, again as 1 << (rounds + mode). 3 rounds in singles
     * and 2 in doubles both give 8.
     */
    private static int slotCountAt(int rounds) {
        return 1 << rounds + (isDoubleMode() ? 1 : 0);
    }

    private static void resetState() {

        for (int i = 0; i < bracket.length; i++) {
            for (int i1 = 0; i1 < bracket[i].length; i1++) {
                bracket[i][i1] = 0;
            }
        }

        roundsPlayed = 0;

        highlightOn = false;

        highlightDone = false;

        lastResult = 0;

        fatigue = 0;
    }

    /**
     * Bracket level of the current round; each bracket holds roundsPerBracket rounds.
     */
    private static int currentLevel() {
        return treeDepth() + roundsPlayed % roundsPerBracket;
    }

    private static int treeDepth() {
        return 3 - lastRoundSize();
    }

    /**
     * Rounds in the current bracket: roundsPerBracket for full brackets, the remainder for the last
     * one. For example, totalRounds 7 with roundsPerBracket 3 gives brackets of 3, 3 and 1. Once
     * every round is played it returns totalRounds % roundsPerBracket.
     */
    private static int lastRoundSize() {
        if (roundsPlayed / roundsPerBracket < totalRounds / roundsPerBracket) {
            return roundsPerBracket;
        }

        return totalRounds % roundsPerBracket;
    }

    private static void saveSlot(int[] buffer, int slot) {
        buffer[0] = slotOrder[slot];

        buffer[1] = namePairs[slot][0];

        buffer[2] = namePairs[slot][1];
    }

    private static void restoreSlot(int[] buffer, int slot) {
        slotOrder[slot] = (byte) buffer[0];

        namePairs[slot][0] = (byte) buffer[1];

        namePairs[slot][1] = (byte) buffer[2];
    }

    private static void advanceRound() {
        roundsPlayed++;

        int level = currentLevel();

        int firstLevel = treeDepth();

        // a bracket is finished: carry the player over into a new one
        if (roundsPlayed < totalRounds &&

                level == firstLevel) {

            // The player's entry and name pair must be saved before clearBracket wipes slotOrder
            // and namePairs. They are restored before placeSlot, so selectedSlot is kept rather
            // than drawn again.
            saveSlot(savedSlot, selectedSlot);

            if (isDoubleMode()) {
                saveSlot(savedPartnerSlot, siblingOf(
                        selectedSlot));
            }

            clearBracket();

            selectedSlot = randomRange(0, slotCountAt(lastRoundSize()) - 1);

            restoreSlot(savedSlot, selectedSlot);

            if (isDoubleMode()) {
                restoreSlot(savedPartnerSlot, siblingOf(selectedSlot));
            }

            // usedEntries is not reset, so entries met in earlier brackets stay marked.
            // bracketsPlayed raises the real-entry chance in placeSlot.
            bracketsPlayed++;

            placeSlot(slotCountAt(lastRoundSize()), -1, -1);

            if (careerMode) {
                prepareLevelData();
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

            namePairs[i][0] = -1;

            namePairs[i][1] = -1;
        }
    }

    /**
     * rounds is the total number of rounds, played in brackets of roundsPerBracket rounds: 3 in
     * singles, 2 in doubles.
     */
    private static void startGame(int rounds) {
        totalRounds = rounds;

        roundsPlayed = 0;

        bracketsPlayed = 0;

        selectedSlot = -1;

        roundsPerBracket = isDoubleMode() ? 2 : 3;

        for (int entry = 0; entry < usedEntries.length; entry++) {
            usedEntries[entry] = 0;
        }

        clearBracket();
    }

    public static boolean isDoubleMode() {
        if (matchSettings[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Records the player's score against the opponent's. The other matches of the level are
     * decided first, then the player's pair is overwritten with the real scores. A tie counts as
     * a loss.
     */
    public static void recordResult(int score, int opponentScore) {
        int level;

        if (!hasResult(level = currentLevel())) {
            resolveRound(level);
        }

        int slot;

        bracket[level][slot = slotAt(level)] = (byte) score;

        bracket[level][siblingOf(slot)] = (byte) opponentScore;

        if (score > opponentScore) {

            lastResult = 1;

            advanceRound();
        } else {
            lastResult = -1;
        }

        if (careerMode) {

            careerStats[2] += score;

            careerStats[3] += opponentScore;

            careerStats[4] += GameProfile.matchStats[2][0] +

                    GameProfile.matchStats[6][0];

            careerStats[5] += GameProfile.matchStats[9][0];

            fatigue += GameProfile.staminaSpent;

            transferRecord(true, 2);

            transferRecord(true, 3);

            saveRecord(4);

            return;
        }

        transferRecord(true, 5);

        saveRecord(6);
    }

    private static void drawAndHandleInput() {

        int finished = 0;

        int wonLast = 0;

        boolean doubleMode = isDoubleMode();

        int firstLevel = treeDepth();

        int level = currentLevel();

        int leftKey = -1;

        int rightKey = -1;

        int messageText = -1;

        // finished marks the tournament as over, wonLast a won last match, and messageText the
        // message text; leftKey and rightKey pick the soft keys.
        if (!highlightOn) {
            if (lastResult == 0) {
                rightKey = 3;
            } else if (roundsPlayed >= totalRounds) {

                rightKey = 3;

                messageText = 131;

                finished = 1;

                wonLast = 1;

                roundsPlayed--;

                firstLevel = treeDepth();

                roundsPlayed++;
            } else if (lastResult > 0) {

                wonLast = 1;

                if (level == 3) {
                    messageText = 134;
                }

                rightKey = 3;
            } else if (careerMode) {
                messageText = 133;

                leftKey = -1;

                rightKey = 3;
            } else {
                messageText = 130;

                leftKey = 6;

                rightKey = 5;
            }
        }

        drawScreen(getText(1, 33), leftKey, rightKey);

        int rows;

        int panelHeight = (rows = 1 << 3 - firstLevel +

                (doubleMode ? 1 : 0)) * 20 + 5;

        int panelTop = 165 - panelHeight / 2;

        drawSlotList(5, panelTop, -1, -1, rows);

        dragPos[1] = 0;
        dragPos[0] = 0;

        int graphInset = 12;

        if (doubleMode) {
            graphInset = 22;
        }

        drawGraph(122, panelTop + graphInset, 72 / (4 - firstLevel),

                panelHeight - (graphInset << 1), bracket, firstLevel, 6052956, 16776960);

        int lastBracketRounds;

        if ((lastBracketRounds = totalRounds % roundsPerBracket) == 0) {
            lastBracketRounds = roundsPerBracket;
        }

        // The badge shows only during the last bracket, whose round count is lastBracketRounds.
        if (totalRounds - roundsPlayed <= lastBracketRounds) {

            PageSource badge;

            (badge = badgeSprites[eventInfo

                    [currentEvent][5]]).paint(graphics, 0, 0,

                    194 + badge.getFrameWidth(0) / 2, 136 + badge.getFrameHeight(0));
        }

        if (dragPos[0] != 0 && wonLast != 0) {
            drawTag(dragPos[0], dragPos[1]);
        }

        int roundsLeft;

        if ((roundsLeft = totalRounds - roundsPlayed) > 0) {

            String s;

            if (roundsLeft <= 3) {
                s = getText(1, 128 - (roundsLeft - 1));
            } else {
                s = new StringBuffer().append(formatRank(roundsPlayed + 1))

                        .append(getText(1, 197)).toString();
            }

            smallFont.measure(s);

            fillColorRect(6052956,

                    240 - (PageSource.measuredWidth + 4),

                    48, PageSource.measuredWidth + 4, PageSource.measuredHeight + 4);

            smallFont.setPalette(0);

            smallFont.drawString(graphics, s, 237, 50, 24);
        }

        if (!highlightOn && lastResult != 0 && messageText != -1) {

            String s = getText(1, messageText);

            smallFont.measure(s);

            int boxX = (240 - (PageSource.measuredWidth + 16)) / 2;

            int boxY = (300 - (PageSource.measuredHeight + 16)) / 2;

            graphics.setColor(1613039);

            graphics.drawRect(boxX, boxY,

                    PageSource.measuredWidth + 16, PageSource.measuredHeight + 16);

            fillColorRect(6052956, boxX + 1, boxY + 1,

                    PageSource.measuredWidth + 15, PageSource.measuredHeight + 15);

            smallFont.setPalette(1);

            smallFont.drawWrappedLines(graphics, s, 120, boxY + 10, 17);
        }

        if (leftKey >= 0 &&

                (keyState & 0x8000) != 0 && !highlightOn) {

            // Reduces to: not finished, last match not won, and not in the career.
            if (finished == 0 && (finished != 0 ||

                    wonLast == 0) && !careerMode) {

                resetState();

                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (finished != 0) {

                if (careerMode) {

                    int titleRow = currentEvent > 3 ? 0 : 1;

                    careerStats[titleRow]++;

                    transferRecord(true, 2);

                    showResult(false);
                } else {

                    showMainMenu(true);

                    saveRecord(5);
                }
            } else if (!highlightOn) {

                if (hasResult(level)) {

                    int slot;

                    bracket[level][slot =
                            slotAt(level)] = 0;

                    bracket[level][siblingOf(slot)] = 0;

                    if (wonLast == 0 &&

                            careerMode) {
                        showResult(false);
                    }
                }

                highlightOn = true;

                cursorPos = 0;
            }
        }

        if (highlightDone) {

            if (finished == 0) {

                int opponent;

                if (level == firstLevel) {
                    opponent = siblingOf(selectedSlot);
                } else {
                    opponent = pickWinner(level, siblingOf(slotAt(level)));
                }

                userId = slotOrder[selectedSlot];

                if (doubleMode) {

                    if (level == firstLevel) {

                        int group = opponent / 4;

                        if (opponent % 4 < 2) {
                            opponent = group * 4 + 2;
                        } else {
                            opponent = group * 4;
                        }
                    } else {
                        opponent <<= 1;
                    }

                    int opponentPartner = siblingOf(opponent);

                    int partner = siblingOf(

                            selectedSlot);

                    partnerId =

                            slotOrder[partner];

                    partnerFirstIndex =

                            namePairs[partner][0];

                    partnerLastIndex =

                            namePairs[partner][1];

                    opponentPartnerId =

                            slotOrder[opponentPartner];

                    opponentPartnerFirstIndex =

                            namePairs[opponentPartner][0];

                    opponentPartnerLastIndex =

                            namePairs[opponentPartner][1];
                }

                opponentId = slotOrder[opponent];

                opponentFirstIndex = namePairs[opponent][0];

                opponentLastIndex = namePairs[opponent][1];

                launchMatch();
            }

            highlightOn = false;

            highlightDone = false;
        }
    }

    private static int moveCursor(int keys) {

        switch (keys) {

            case Entity2.RIGHT_KEYS:

                if (charColumn >=

                        charGrid[0].length - 1) {
                    charColumn =

                            0;
                } else {
                    charColumn++;
                }

                break;

            case Entity2.LEFT_KEYS:

                if (charColumn <= 0) {
                    charColumn =

                            charGrid[0].length - 1;
                } else {
                    charColumn--;
                }

                break;

            case Entity2.DOWN_KEYS:

                if (charRow >= charGrid.length - 1) {
                    charRow = 0;
                } else {
                    charRow++;
                }

                break;

            case Entity2.UP_KEYS:

                if (charRow <= 0) {
                    charRow = charGrid.length - 1;
                } else {
                    charRow--;
                }

                break;
        }

        return charGrid[charRow][charColumn];
    }

    private static void drawFrame(

            int color, int x, int y, int width, int height) {
        graphics.setColor(color);

        graphics.drawLine(x, y + 1, x, y + 1 + height - 2);

        graphics.drawLine(x + 1, y + height,

                x + 1 + width - 2, y + height);

        graphics.drawLine(x + width, y + 1,

                x + width, y + 1 + height - 2);

        graphics.drawLine(x + 1, y,

                x + 1 + width - 2, y);
    }

    private static void resetCursor() {
        charRow = 0;

        charColumn = 0;

        state = 20;
    }

    private static void drawNameEntry() {

        drawScreen(getText(1, 176),

                2, playerName.length() < 3 ? -1 : 1);

        String s = getText(1, 176);

        int titleWidth = smallFont.stringWidth(s) + 4;

        drawLabel(s, 240 - titleWidth >> 1,

                70, titleWidth, 16, 1613039, smallFont, 0, 3);

        fillColorRect(

                playerName.length() >= 6 ? 16773120 : 1613039,

                80, 116, 80, 14);

        drawLabel(playerName, 81, 117,

                78, 12, 6052956, bodyFont, 0, 6);

        int cellWidth = bodyFont.getFrameWidth(0);

        int rowHeight = bodyFont.getFrameHeight(0) + 4;

        fillColorRect(1613039, 54, 162, 136, 76);

        fillColorRect(6052956, 55, 163, 134, 74);

        for (int row = 0; row < charGrid.length; row++) {
            for (int column = 0; column < charGrid[row].length;

                 column++) {

                bodyFont.drawString(graphics,

                        String.valueOf((char) charGrid[row][column]),

                        58 + column * cellWidth, 166 + row * rowHeight, 20);
            }
        }

        drawFrame(16773120, 56 + charColumn * cellWidth,

                164 + charRow * rowHeight, cellWidth, rowHeight);

        int direction = -1;

        if ((keyState & Entity2.UP_KEYS) != 0) {
            direction = Entity2.UP_KEYS;
        } else if ((keyState & Entity2.DOWN_KEYS) != 0) {
            direction = Entity2.DOWN_KEYS;
        } else if ((keyState & Entity2.LEFT_KEYS) != 0) {
            direction = Entity2.LEFT_KEYS;
        } else if ((keyState & Entity2.RIGHT_KEYS) != 0) {
            direction = Entity2.RIGHT_KEYS;
        }

        // skip blank cells of the letter grid
        for (int cell = 32; cell == 32;

             cell = moveCursor(direction)) {
        }

        if ((keyState & 0x8000) != 0) {

            startSlotEditor();

            return;
        }

        if ((keyState & 65536) != 0 && playerName.length() >= 3) {

            initMenuScreen();

            return;
        }

        if ((keyState & 32) != 0) {

            char letter;

            // 'b' in the grid acts as backspace
            if ((letter = (char) charGrid[charRow][charColumn]) ==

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
