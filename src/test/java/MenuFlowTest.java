/*
 * Walks the menus that come before a match or a drill, painting frames with key masks. The test
 * takes over the frames from the start. Before each test that does not begin at the main menu,
 * startMatch with 6 is called and frames are painted until state 7. The tests run in name order,
 * and c continues the bracket that b saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu flows that lead to a match or a drill, driven by key presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest
{
	/**
	 * Masks as Layout's key state takes them. UP, DOWN, LEFT and RIGHT each set two bits.
	 */
	private static final int SELECT = 0x10000;
	private static final int BACK = 0x8000;
	private static final int FIRE = 0x20;
	private static final int UP = 0x404;
	private static final int DOWN = 0x900;
	private static final int LEFT = 0x1010;
	private static final int RIGHT = 0x2040;

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.takeOverFrames();
	}

	@Before
	public void fromTheMainMenu() throws Exception
	{
		if (Layout.state != 7)
		{
			GameHost.call("startMatch", Integer.valueOf(6));
			GameHost.stepUntil(7);
		}
	}

	private static void key(final int mask) throws Exception
	{
		// Each key is one frame with the mask pressed, then one frame with nothing pressed or
		// held.
		GameHost.step(mask, 0);
		GameHost.step(0, 0);
	}

	private static boolean matchLoading()
	{
		// State 8 with a match built means the match is loading. The tests stop there and do not
		// play it.
		return Layout.state == 8 && Layout.match != null;
	}

	@Test
	public void anExhibitionIsSetUpAndItsPlayersPicked() throws Exception
	{
		// Action 5 opens the exhibition setup at state 12. RIGHT on its first row turns on
		// doubles, SELECT goes to player choice at 13, and BACK returns to 12.
		GameHost.stepToMainMenuAction(5);
		assertEquals(12, Layout.state);
		key(RIGHT);
		assertEquals("doubles", 1, Layout.matchSettings[0]);
		key(SELECT);
		assertEquals(13, Layout.state);
		key(BACK);
		assertEquals("back steps back to the setup", 12, Layout.state);
		key(SELECT);
		// The four players are picked in turn. For each pick, the cursor row is recorded, SELECT
		// takes that row, and RIGHT moves to another player. The asserts show the order is user,
		// partner, opponent, then the opponent's partner.
		final int[] picks = new int[4];
		for (int i = 0; i < 4; i++)
		{
			picks[i] = Layout.cursor;
			key(SELECT);
			key(RIGHT);
		}
		assertTrue(matchLoading());
		assertEquals(picks[0], Layout.userId);
		assertEquals(picks[1], Layout.partnerId);
		assertEquals(picks[2], Layout.opponentId);
		assertEquals(picks[3], Layout.opponentPartnerId);
		Layout.match = null;
	}

	@Test
	public void bATournamentIsSetUpAndItsBracketDrawn() throws Exception
	{
		// Action 6 opens the tournament menu at state 14, and its first row leads to the setup at
		// 12 with no tournament saved. Once the player is chosen, the bracket at 18 holds that
		// player in the selected slot, record 5 exists, and there are three rounds.
		GameHost.stepToMainMenuAction(6);
		assertEquals(14, Layout.state);
		key(SELECT);
		assertEquals(12, Layout.state);
		assertFalse(Layout.hasRecord(5));
		key(RIGHT);
		key(SELECT);
		assertEquals(13, Layout.state);
		final int player = Layout.cursor;
		key(SELECT);
		assertEquals(18, Layout.state);
		assertEquals(player, Layout.slotOrder[Layout.selectedSlot]);
		assertTrue(Layout.hasRecord(5));
		assertEquals(3, Layout.totalRounds);
	}

	@Test
	public void cATournamentContinuesWithTheSavedBracket() throws Exception
	{
		// selectedSlot is cleared, so the asserts show that continuing from the second menu row
		// restores the slot and its entrant from the saved record.
		final int slot = Layout.selectedSlot;
		final int entry = Layout.slotOrder[slot];
		Layout.selectedSlot = -1;
		GameHost.stepToMainMenuAction(6);
		if (Layout.cursor != 1)
		{
			key(DOWN);
		}
		key(SELECT);
		assertEquals(18, Layout.state);
		assertEquals(slot, Layout.selectedSlot);
		assertEquals(entry, Layout.slotOrder[slot]);
	}

	@Test
	public void dTheCustomTournamentTakesAllEightEntrants() throws Exception
	{
		// From the first row, LEFT on the event setting gives event 13, the last of the fourteen
		// events. Its entrant screen is state 15. Mask 0x2 fills all eight slots, as the loop
		// checks, and 0x8 then empties slot 1. Another 0x2 refills it before SELECT draws the
		// bracket.
		GameHost.stepToMainMenuAction(6);
		if (Layout.cursor != 0)
		{
			key(DOWN);
		}
		key(SELECT);
		key(LEFT);
		assertEquals(13, Layout.currentEvent);
		assertEquals(12, Layout.state);
		key(SELECT);
		assertEquals(15, Layout.state);
		key(0x2);
		for (int i = 0; i < 8; i++)
		{
			assertNotEquals(-1, Layout.slotOrder[i]);
		}
		key(0x8);
		assertEquals(-1, Layout.slotOrder[1]);
		key(0x2);
		key(SELECT);
		assertEquals(18, Layout.state);
	}

	@Test
	public void eACareerPlayerIsNamedDressedAndSaved() throws Exception
	{
		// Action 7 opens career creation at 19, and SELECT goes on to the name grid at 20. On the
		// grid, FIRE types the letter under the cursor and RIGHT moves the cursor. SELECT is
		// refused while the name has fewer than three letters. Row 3, column 6 of the grid erases
		// the last letter.
		GameHost.stepToMainMenuAction(7);
		assertEquals(19, Layout.state);
		key(SELECT);
		assertEquals(20, Layout.state);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		assertEquals("AB", GameHost.get("playerName"));
		key(SELECT);
		assertEquals("a name needs three letters", 20, Layout.state);
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		assertEquals("ABCC", GameHost.get("playerName"));
		while (((Integer) GameHost.get("charRow")).intValue() != 3)
		{
			key(DOWN);
		}
		while (((Integer) GameHost.get("charColumn")).intValue() != 6)
		{
			key(RIGHT);
		}
		key(FIRE);
		assertEquals("backspace", "ABC", GameHost.get("playerName"));
		key(SELECT);
		assertEquals(21, Layout.state);

		// On the look screen at 21, the second row changes palette entry 9. SELECT is refused
		// until the cursor has visited the style row. After two UP presses, two SELECTs reach
		// state 22 and save record 2.
		key(DOWN);
		final int before = Layout.colorPalette[9];
		key(RIGHT);
		assertNotEquals("the shoes row recolours the player", before, Layout.colorPalette[9]);
		key(SELECT);
		assertEquals("the style row must be seen first", 21, Layout.state);
		key(UP);
		key(UP);
		key(SELECT);
		key(SELECT);
		assertEquals(22, Layout.state);
		assertTrue(Layout.hasRecord(2));
		key(SELECT);
		key(SELECT);
		// Two SELECTs leave careerDifficulty at 0. BACK opens state 25, and SELECT there returns
		// to the main menu. Clearing playerName and then reloading record 2 shows that "ABC" was
		// stored.
		assertEquals("the difficulty chosen and confirmed", 0, GameHost.get("careerDifficulty"));
		key(BACK);
		assertEquals(25, Layout.state);
		key(SELECT);
		assertEquals(7, Layout.state);
		GameHost.set("playerName", "");
		assertTrue(Layout.transferRecord(false, 2));
		assertEquals("ABC", GameHost.get("playerName"));
	}

	@Test
	public void fTheTrainingLevelsAreLockedAboveTheUnlockedOne() throws Exception
	{
		GameHost.stepToMainMenuAction(9);
		GameHost.stepUntil(30);
		// With unlockedLevels[3] set to 0, the fourth drill has only its first level open, so
		// every DOWN press leaves the cursor at 0.
		GameFlow.unlockedLevels[3] = 0;
		for (int i = 0; i < 10 && Layout.cursor != 3; i++)
		{
			key(DOWN);
		}
		key(SELECT);
		GameHost.stepUntil(32);
		for (int i = 0; i < 6; i++)
		{
			key(DOWN);
			assertEquals("only level 1 can be chosen", 0, Layout.cursor);
		}
		key(BACK);
		assertEquals(30, Layout.state);
		key(BACK);
		assertEquals(7, Layout.state);
	}
}
