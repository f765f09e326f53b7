import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as the emulator starts it
 * (the MIDlet creates the Layout canvas and its thread), and reaches Layout's members by name.
 */
final class GameHost
{
	private static boolean started;

	static synchronized void start() throws Exception
	{
		if (!started)
		{
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "--device", "tennis/device.xml", "GloftTO2007" });
		}
		final long end = System.currentTimeMillis() + 20000;
		while (!(GloftTO2007.instance != null && Layout.initialized) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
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
