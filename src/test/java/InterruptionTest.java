/*
 * Starts a quick match, then calls pauseApp and startApp on the MIDlet as a host would. It checks
 * that the game loop stops and runs again, that the match comes back at its pause menu, and that
 * the current game's points are unchanged. One FIRE press then closes that menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The MIDlet paused by its host (the emulator's window minimized) and started again. */
public class InterruptionTest
{
	@Test
	public void aPausedMatchComesBackAtItsPauseMenuWithTheScoreKept() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.chooseMainMenuAction(4);
		GameHost.waitForState(11, 30000);
		final Field pausedMenu = Match.class.getDeclaredField("pausedMenu");
		pausedMenu.setAccessible(true);

		GloftTO2007.instance.pauseApp();
		assertTrue("suspended", Layout.paused);
		// The points are cloned before startApp so that the later comparison holds the old values,
		// not the same array that the game keeps writing.
		final byte[] points = (byte[]) GameProfile.gamePoints[0][GameProfile.currentGame].clone();
		GloftTO2007.instance.startApp();
		GameHost.frames(3);
		assertFalse("running again", Layout.paused);
		assertTrue(pausedMenu.getBoolean(Layout.match));
		assertArrayEquals(points, GameProfile.gamePoints[0][GameProfile.currentGame]);

		GameHost.press(GameHost.FIRE);
		assertFalse("resumed", pausedMenu.getBoolean(Layout.match));
	}
}
