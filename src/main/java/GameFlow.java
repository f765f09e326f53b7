/**
 * Training: a drill chosen in the list and a level, loaded in state 8 with target 36, then played
 * one frame at a time in state 36. Only the members that Layout calls are declared here; the
 * drills themselves are not written yet.
 */
public class GameFlow
{
	/** Per drill, the highest level unlocked (record 2 and records 7..11). */
	static byte[] scoreBytes = new byte[5];
	/** Per level, the best score, a multiple of 10. */
	static int[] scores = new int[5];
	static int activeIndex;
	static byte levelCount = 5;
	static byte unlockedLevel;
	static byte pendingMode;
	static int pendingCount;
	static int phase;

	static void setTeam(final byte drill)
	{
		activeIndex = drill;
	}

	static void setMode(final byte level)
	{
	}

	static int loadStep()
	{
		return -1;
	}

	/** One frame of the drill: 36 while it runs, else the next state. */
	int advance()
	{
		return 5;
	}
}
