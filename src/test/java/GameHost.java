import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as the emulator starts it
 * (the MIDlet creates the Layout canvas and its thread, with the JAD's properties), presses keys
 * on the canvas and reaches Layout's members by name.
 */
final class GameHost
{
	static final int LEFT_SOFT = -21;
	static final int RIGHT_SOFT = -22;
	static final int FIRE = 53;
	static final int UP = 50;
	static final int DOWN = 56;
	static final int LEFT = 52;
	static final int RIGHT = 54;

	private static boolean started;

	/** Starts the game and waits for the first load to end at the sound prompt (state 3). */
	static synchronized void start() throws Exception
	{
		if (!started)
		{
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "--device", "tennis/device.xml",
					"--propertiesjad", "target/tennis.jad", "GloftTO2007" });
			waitForState(3, 30000);
		}
	}

	/** Answers the sound prompt (no sound: the test machine has none) and opens the main menu. */
	static void toMainMenu() throws Exception
	{
		start();
		if (Layout.state == 3)
		{
			press(RIGHT_SOFT);
		}
		if (Layout.state == 4)
		{
			press(FIRE);
		}
		waitForState(7, 20000);
	}

	static void waitForState(final int state, final long millis) throws Exception
	{
		final long end = System.currentTimeMillis() + millis;
		while (Layout.state != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + Layout.state + ", not " + state);
			}
			Thread.sleep(10);
		}
		frames(2);
	}

	static void frames(final int count) throws Exception
	{
		final int target = Layout.frameCounter + count;
		final long end = System.currentTimeMillis() + 10000;
		while (Layout.frameCounter < target && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
		}
	}

	/** Presses and releases a key on the canvas, a frame apart, as the emulator does. */
	static void press(final int keyCode) throws Exception
	{
		key("keyPressed", keyCode);
		frames(2);
		key("keyReleased", keyCode);
		frames(1);
	}

	/** The main menu's row of an action (4..13, 100 the gallery). */
	private static int mainMenuRow(final int action) throws Exception
	{
		final boolean ads = ((Boolean) get("adsEnabled")).booleanValue();
		return action == 100 ? 6 : ads && action >= 10 ? action - 3 : action - 4;
	}

	/** Moves the main menu's cursor onto the row of an action and selects it. */
	static void chooseMainMenuAction(final int action) throws Exception
	{
		final int row = mainMenuRow(action);
		for (int i = 0; i < 20 && Layout.cursor != row; i++)
		{
			press(DOWN);
		}
		press(LEFT_SOFT);
	}

	/** The same with painted frames, once the test has taken them over. */
	static void stepToMainMenuAction(final int action) throws Exception
	{
		final int row = mainMenuRow(action);
		for (int i = 0; i < 20 && Layout.cursor != row; i++)
		{
			step(0x900, 0);
			step(0, 0);
		}
		step(0x10000, 0);
		step(0, 0);
	}

	private static Image screen;

	/** Stops the game loop, so that the test paints the frames itself: faster than real time. */
	static void takeOverFrames() throws Exception
	{
		Layout.paused = true;
		Thread.sleep(300);
		screen = Image.createImage(240, 300);
	}

	/** One frame painted by the test, with keys pressed in it and keys held (Layout's key masks). */
	static void step(final int pressed, final int held) throws Exception
	{
		Layout.keyState |= pressed;
		Layout.heldKeys = held | pressed;
		final Method paint = Layout.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		final Field canvas = GloftTO2007.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		paint.invoke(canvas.get(GloftTO2007.instance), screen.getGraphics());
	}

	/** Paints frames without keys until the game reaches state. */
	static void stepUntil(final int state) throws Exception
	{
		for (int i = 0; i < 2000 && Layout.state != state; i++)
		{
			step(0, 0);
		}
		if (Layout.state != state)
		{
			throw new AssertionError("state " + Layout.state + ", not " + state);
		}
	}

	/** Paints frames until the state leaves from, at most limit frames; the user's keys come from the bot. */
	static void playWhile(final int from, final int limit) throws Exception
	{
		for (int i = 0; i < limit && Layout.state == from; i++)
		{
			final int keys = bot();
			step(keys & 0x4020, keys);
		}
	}

	/** The user's player: runs to where the ball crosses its line and keeps pressing fire. */
	static int bot() throws Exception
	{
		final World w = Layout.world;
		if (w == null)
		{
			return 0x4020;
		}
		final Entity2 user = user();
		int keys = 0x4020;
		if (w.hitter == 1)
		{
			final int x = w.fromX + (w.toX - w.fromX) * (user.py - w.fromY) / (w.toY - w.fromY) - 8;
			keys |= x < user.px - 2 ? 0x1010 : x > user.px + 2 ? 0x2040 : 0;
		}
		return keys;
	}

	/** The user's player: in the match being played, else in the drill. */
	static Entity2 user() throws Exception
	{
		if (Layout.match != null)
		{
			return ((Entity2[]) field(Match.class, "players").get(Layout.match))[0];
		}
		return (Entity2) field(GameFlow.class, "player").get(null);
	}

	static void key(final String name, final int keyCode) throws Exception
	{
		final Method m = Layout.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		final Field canvas = GloftTO2007.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		m.invoke(canvas.get(GloftTO2007.instance), Integer.valueOf(keyCode));
	}

	private static Method method(final String name)
	{
		final Method[] methods = Layout.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(name))
			{
				methods[i].setAccessible(true);
				return methods[i];
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object call(final String name, final Object... args) throws Exception
	{
		return method(name).invoke(null, args);
	}

	private static Field field(final Class<?> owner, final String name) throws Exception
	{
		final Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(final String name) throws Exception
	{
		return field(Layout.class, name).get(null);
	}

	static void set(final String name, final Object value) throws Exception
	{
		field(Layout.class, name).set(null, value);
	}
}
