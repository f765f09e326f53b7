/*
 * Checks the screens reached from the main menu in the emulator's real time, pressing keys on the
 * canvas and waiting for states. Test a runs first in name order, so it sees the first load still
 * at the sound prompt. Every other test enters through toMainMenu and ends back at state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens that need no match, run as a player runs them from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.start();
	}

	@Test
	public void atStartTheFirstLoadEndsAtTheSoundPromptWithItsData() throws Exception
	{
		// The texts, fonts, tables and flags checked here all come from the first load. Because
		// adsEnabled is true, main-menu actions 10 and above sit one row lower. Action 10, for
		// example, is at row 7 instead of row 6.
		assertEquals(3, Layout.state);
		assertEquals("Enable sound?", Layout.getText(1, 1));
		assertEquals("MORE GAMES", Layout.getText(4, 0));
		assertNotNull(Layout.smallFont);
		assertNotNull(Layout.titleFont);
		assertEquals(14, ((int[][]) GameHost.get("eventInfo")).length);
		assertEquals(52, ((int[][]) GameHost.get("gridItems")).length);
		assertEquals(0xE02020, Layout.careerColours[0][0]);
		assertEquals(11, Layout.countryNames.length);
		assertTrue(((Boolean) GameHost.get("adsEnabled")).booleanValue());

		// RIGHT_SOFT answers the prompt with no sound, which sets optionValues[0] to 1 and leads
		// to state 4.
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(1, Layout.optionValues[0]);
		assertEquals(4, Layout.state);
	}

	@Test
	public void optionsChangeAndAreSaved() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.chooseMainMenuAction(10);
		assertEquals(26, Layout.state);
		// The second option row cycles through five values. For example, if the value is 4, RIGHT
		// makes it (4 + 1) % 5 = 0.
		final int games = Layout.optionValues[1];
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RIGHT);
		assertEquals((games + 1) % 5, Layout.optionValues[1]);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForState(7, 5000);

		// The value in memory is put back and then record 1 is reloaded. This shows that the
		// changed value was saved when the options screen was left.
		Layout.optionValues[1] = games;
		assertTrue(Layout.transferRecord(false, 1));
		assertEquals((games + 1) % 5, Layout.optionValues[1]);
	}

	@Test
	public void helpPagesThroughItsSlidesAndGoesBack() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.chooseMainMenuAction(11);
		assertEquals(9, Layout.state);
		// LEFT_SOFT opens slide 0, and RIGHT and LEFT each move slideIndex by one. Two RIGHT_SOFT
		// presses then lead back to the main menu.
		GameHost.press(GameHost.LEFT_SOFT);
		assertEquals(0, ((Integer) GameHost.get("slideIndex")).intValue());
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		assertEquals(2, ((Integer) GameHost.get("slideIndex")).intValue());
		GameHost.press(GameHost.LEFT);
		assertEquals(1, ((Integer) GameHost.get("slideIndex")).intValue());
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForState(7, 5000);
	}

	@Test
	public void creditsScrollWithTheVersionAndChangeSpeed() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.chooseMainMenuAction(12);
		GameHost.waitForState(37, 5000);
		GameHost.frames(5);
		final String[] lines = Layout.dialogLines;
		assertTrue(lines.length >= 20);
		assertEquals("VERSION  1.0.0", lines[2]);
		final int speed = ((Integer) GameHost.get("scrollSpeed")).intValue();
		GameHost.press(GameHost.DOWN);
		assertEquals(Math.min(8, speed + 1), ((Integer) GameHost.get("scrollSpeed")).intValue());
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.UP);
		assertEquals(Math.max(1, speed - 1), ((Integer) GameHost.get("scrollSpeed")).intValue());
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForState(7, 5000);
	}

	@Test
	public void galleryHandsTheChosenAddressToThePlatform() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.chooseMainMenuAction(100);
		assertEquals(38, Layout.state);
		assertTrue(Layout.hasRecord(12));
		GameHost.press(GameHost.RIGHT);
		assertEquals(1, Layout.pageIndex);
		// FIRE is held down rather than pressed and released, and pendingUrl is polled for up to
		// three seconds. This catches the address before the run loop hands it on and clears it.
		// Record 12 already exists on this screen.
		GameHost.key("keyPressed", GameHost.FIRE);
		String url = null;
		for (long end = System.currentTimeMillis() + 3000; url == null && System.currentTimeMillis() < end;)
		{
			Thread.sleep(2);
			url = Layout.pendingUrl;
		}
		GameHost.key("keyReleased", GameHost.FIRE);
		assertEquals("http://localhost:8080/games/castle-quest", url);
		GameHost.frames(2);
		assertEquals("the run loop passed it to platformRequest", null, Layout.pendingUrl);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForState(7, 5000);
	}
}
