/*
 * Opens main menu action 13 twice: the right soft key must close its submenu and return to state
 * 7, and the left soft key must stop the game thread and set the exit flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quit prompt: back keeps the game, yes ends the application. */
public class QuitTest
{
	@Test
	public void quitAsksAndYesEndsTheApplication() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.chooseMainMenuAction(13);
		assertTrue(((Boolean) GameHost.get("inSubmenu")).booleanValue());
		GameHost.press(GameHost.RIGHT_SOFT);
		assertFalse(((Boolean) GameHost.get("inSubmenu")).booleanValue());
		assertEquals(7, Layout.state);

		GameHost.chooseMainMenuAction(13);
		final Thread loop = (Thread) GameHost.get("gameThread");
		GameHost.key("keyPressed", GameHost.LEFT_SOFT);
		// The wait is bounded, so a loop that never ends fails the next assertion instead of
		// hanging the run.
		loop.join(5000);
		assertFalse("the game loop ended", loop.isAlive());
		assertTrue(Layout.exitApp);
	}
}
