import javax.microedition.lcdui.Image;

/**
 * The state of the match in play, kept in statics: the score sheet that records 4 (career) and
 * 6 (tournament) save, the match statistics, and what the screens drawn over a match need.
 */
public class GameProfile
{
	/** The animation of the user's player while a match runs. */
	static PageCursor animation;
	/** The game being played, or -1 when no score strip is shown. */
	static int shownGame = -1;
	/** A picture of the scene, drawn at (-destX, -destY) behind the menus over it. */
	static Image sceneImage;
	static int destX;
	static int destY;

	/** 10 statistics for each of the two sides; column 0 is the user's side. */
	static int[][] matchStats = new int[10][2];
	/** Stamina spent in the match, added up as it goes. */
	static int staminaSpent;

	// The score sheet (records 4 and 6).
	static boolean tiebreak;
	static int server;
	static int gameColumns;
	static int currentSet;
	static int currentGame;
	static byte[] setsWon = new byte[2];
	static byte[][] gamesWon = new byte[3][2];
	static byte[][][] gamePoints = new byte[3][13][2];
	static String[] pointLabels;
	static String[] tiebreakLabels;
	static String[] gameLabels;

	// Tables read from the data blob at start-up.
	static int[][] profileA;
	static int[] profileC;
}
