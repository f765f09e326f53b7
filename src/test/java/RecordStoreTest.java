/*
 * Saves game state with Layout.transferRecord(true, n), overwrites it, loads it back with
 * transferRecord(false, n) and checks what returns, for record slots 1, 2 and 6, and checks that
 * slot 13 reads as missing. GameHost.start runs once for the class, so every test works on the
 * same static game state and may see values an earlier test left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving and loading through the "_tennis" record store, as the menus do. */
public class RecordStoreTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.start();
	}

	@Test
	public void careerProfileSurvivesSaveAndLoad() throws Exception
	{
		GameHost.set("playerName", "ANNA");
		GameHost.set("progressPoints", Integer.valueOf(1234));
		System.arraycopy(new byte[] { 1, 2, 3, 4, 5, 6 }, 0, Layout.colourChoices, 0, 6);
		System.arraycopy(new int[] { 1, 2, 3, 4, 5 }, 0, Layout.skillLevels, 0, 5);
		System.arraycopy(new byte[] { 2, 1, 0, 0, 0 }, 0, GameFlow.unlockedLevels, 0, 5);
		assertTrue(Layout.transferRecord(true, 2));
		assertTrue(Layout.hasRecord(2));

		// Each field is set to a value different from the saved one, so the assertions below can
		// only pass if the load restored it.
		GameHost.set("playerName", "");
		GameHost.set("progressPoints", Integer.valueOf(0));
		Layout.colourChoices[0] = 9;
		Layout.skillLevels[4] = 0;
		GameFlow.unlockedLevels[0] = 0;
		assertTrue(Layout.transferRecord(false, 2));

		assertEquals("ANNA", GameHost.get("playerName"));
		// Loading the career record is also expected to copy the name into playerNames slot 10.
		assertEquals("ANNA", Layout.playerNames[10]);
		assertEquals(Integer.valueOf(1234), GameHost.get("progressPoints"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, Layout.colourChoices);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, Layout.skillLevels);
		assertArrayEquals(new byte[] { 2, 1, 0, 0, 0 }, GameFlow.unlockedLevels);
	}

	@Test
	public void clearingTheCareerRecordResetsTheCareer() throws Exception
	{
		GameHost.set("progressPoints", Integer.valueOf(500));
		assertTrue(Layout.transferRecord(true, 2));
		// After a fresh save, calling saveRecord on slot 2 directly is expected to remove the
		// record and zero the progress points, as the two assertions require.
		GameHost.call("saveRecord", Integer.valueOf(2));
		assertFalse(Layout.hasRecord(2));
		assertEquals(Integer.valueOf(0), GameHost.get("progressPoints"));
	}

	@Test
	public void optionsAreRestoredExceptTheSoundSwitch() throws Exception
	{
		final int[] saved = { 1, 0, 2, 1, 1 };
		System.arraycopy(saved, 0, Layout.optionValues, 0, 5);
		assertTrue(Layout.transferRecord(true, 1));
		// Traced against the expected array: entries 1 to 4 come back from the record (entry 1
		// returns from 1 to the saved 0), while entry 0 keeps its pre-load 0 instead of the saved
		// 1.
		System.arraycopy(new int[] { 0, 1, 0, 0, 0 }, 0, Layout.optionValues, 0, 5);
		assertTrue(Layout.transferRecord(false, 1));
		assertArrayEquals(new int[] { 0, 0, 2, 1, 1 }, Layout.optionValues);
	}

	@Test
	public void aMatchScoreSheetSurvivesSaveAndLoadInEverySet() throws Exception
	{
		// Points are placed in all three sets and at column 12, the last of the 13 columns set
		// here, so the round trip covers the whole sheet.
		GameProfile.currentSet = 2;
		GameProfile.gameColumns = 13;
		GameProfile.setsWon[0] = 1;
		GameProfile.gamesWon[1][1] = 6;
		GameProfile.gamePoints[0][12][0] = 7;
		GameProfile.gamePoints[1][0][1] = 4;
		GameProfile.gamePoints[2][5][0] = 3;
		GameProfile.matchStats[9][1] = 2;
		assertTrue(Layout.transferRecord(true, 6));
		GameProfile.gamePoints[0][12][0] = 0;
		GameProfile.gamePoints[1][0][1] = 0;
		GameProfile.gamePoints[2][5][0] = 0;
		GameProfile.gamesWon[1][1] = 0;
		GameProfile.matchStats[9][1] = 0;
		assertTrue(Layout.transferRecord(false, 6));
		assertEquals(7, GameProfile.gamePoints[0][12][0]);
		assertEquals(4, GameProfile.gamePoints[1][0][1]);
		assertEquals(3, GameProfile.gamePoints[2][5][0]);
		assertEquals(6, GameProfile.gamesWon[1][1]);
		assertEquals(2, GameProfile.matchStats[9][1]);
	}

	@Test
	public void aRecordOutsideTheStoreCountsAsMissing()
	{
		// Slot 13 is expected to report false, not throw.
		assertFalse(Layout.hasRecord(13));
	}
}
