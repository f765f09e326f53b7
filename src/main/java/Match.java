/**
 * A match: loaded in state 8 with target 10, then played one frame at a time in state 11.
 * Only the members that Layout calls are declared here; the match itself is not written yet.
 */
public class Match
{
	/** The court, set before the match loads. */
	static int selectedOption;
	/** Set at the end of a match: the user's side's score, then the other side's. */
	static boolean finished;
	static int[] scores = new int[2];
	/** True whenever no match runs. */
	static boolean over = true;

	/** Loads what the match needs: a rising percent, then -1 when done. */
	static int loadStep()
	{
		return -1;
	}

	/** One frame of the match: -1 while it runs, else the next state. */
	int update()
	{
		finished = false;
		return 5;
	}

	static void cleanup()
	{
		over = true;
	}
}
