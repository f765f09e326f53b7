/*
 * Checks the tournament bracket, which lives in Layout's static fields, while other game methods
 * and fields are reached by name through GameHost. The host starts once for the class. Before each
 * test, career mode is turned off and the first match setting is set to 0, so MatchData sees
 * singles. Each test begins with newTournament, then records scores and checks slotOrder,
 * namePairs, bracket, roundsPlayed and lastResult.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tournament bracket: filling it, recording the user's results, moving to new brackets. */
public class BracketTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.start();
	}

	@Before
	public void singlesTournament() throws Exception
	{
		GameHost.set("careerMode", Boolean.FALSE);
		Layout.matchSettings[0] = 0;
	}

	private static void newTournament(final int rounds, final int entry) throws Exception
	{
		GameHost.call("startGame", Integer.valueOf(rounds));
		// The user's entry is passed here, and the first test expects it at selectedSlot.
		GameHost.call("placeSlot", Integer.valueOf(8), Integer.valueOf(entry), Integer.valueOf(-1));
	}

	@Test
	public void placeSlotFillsEveryPositionWithDistinctEntrants() throws Exception
	{
		newTournament(3, 4);
		assertEquals(3, Layout.roundsPerBracket);
		assertEquals(4, Layout.slotOrder[Layout.selectedSlot]);
		for (int i = 0; i < 8; i++)
		{
			assertTrue(Layout.slotOrder[i] >= 0 && Layout.slotOrder[i] <= 9);
			for (int j = 0; j < i; j++)
			{
				// A namePairs row starting with -1 marks a real entry. Real entries must differ in
				// slotOrder, and the others must differ in their name pair.
				final boolean iReal = Layout.namePairs[i][0] == -1;
				final boolean jReal = Layout.namePairs[j][0] == -1;
				if (iReal && jReal)
				{
					assertNotEquals("real entry twice", Layout.slotOrder[i], Layout.slotOrder[j]);
				}
				else if (!iReal && !jReal)
				{
					assertTrue("name pair twice", Layout.namePairs[i][0] != Layout.namePairs[j][0]
							|| Layout.namePairs[i][1] != Layout.namePairs[j][1]);
				}
			}
		}
	}

	@Test
	public void aWinAdvancesAndATieIsALoss() throws Exception
	{
		newTournament(3, 0);
		final int slot = Layout.selectedSlot;
		// A 1 to 1 score is a tie, so lastResult must be -1, no round counts, and both the user's
		// position and its neighbour (slot ^ 1) hold 1.
		Layout.recordResult(1, 1);
		assertEquals(-1, ((Integer) GameHost.get("lastResult")).intValue());
		assertEquals(0, Layout.roundsPlayed);
		assertEquals(1, Layout.bracket[0][slot]);
		assertEquals(1, Layout.bracket[0][slot ^ 1]);

		// A 2 to 0 score is a win, giving lastResult 1 and one round played.
		Layout.recordResult(2, 0);
		assertEquals(1, ((Integer) GameHost.get("lastResult")).intValue());
		assertEquals(1, Layout.roundsPlayed);
		assertTrue("the bracket is saved", Layout.hasRecord(5));
		// The other first-round matches were decided: one winner in each pair.
		for (int i = 0; i < 8; i += 2)
		{
			assertTrue(Layout.bracket[0][i] != 0 || Layout.bracket[0][i + 1] != 0);
		}
	}

	@Test
	public void moreRoundsThanOneBracketStartAFreshBracketWithTheUser() throws Exception
	{
		newTournament(4, 7);
		for (int round = 0; round < 3; round++)
		{
			// Three wins finish the 3-round first bracket, so bracketsPlayed becomes 1.
			Layout.recordResult(2, 1);
		}
		assertEquals(3, Layout.roundsPlayed);
		assertEquals(1, Layout.bracketsPlayed);
		assertEquals(7, Layout.slotOrder[Layout.selectedSlot]);
		// The last bracket holds one round: the user plays on the 2-position level.
		assertEquals(0, Layout.bracket[2][0]);
		assertEquals(0, Layout.bracket[2][1]);
		Layout.recordResult(3, 0);
		assertEquals(4, Layout.roundsPlayed);
	}

	@Test
	public void ratingFallsAlongItsCurve() throws Exception
	{
		final int[] progress = { 0, 120, 460, 1000, 1360, 2960, 5960, 9000 };
		final int[] rating = { 150, 100, 50, 26, 10, 3, 1, 1 };
		for (int i = 0; i < progress.length; i++)
		{
			// For example, progress 1000 must give rating 26.
			assertEquals(rating[i], ((Integer) GameHost.call("ratingForProgress", Integer.valueOf(progress[i]))).intValue());
		}
	}
}
