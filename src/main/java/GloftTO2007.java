import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one game canvas and ends the application when the game asks.
 */
public class GloftTO2007 extends MIDlet
{
	static GloftTO2007 instance;
	private Layout canvas;

	public GloftTO2007()
	{
		// Layout's static initializer reads an app property through this instance.
		instance = this;
	}

	protected void startApp()
	{
		instance = this;
		if (canvas == null)
		{
			canvas = new Layout();
			Display.getDisplay(this).setCurrent(canvas);
		}
		else
		{
			// After pauseApp the canvas is still current: setting it again would end in hideNotify.
			canvas.showNotify();
		}
	}

	protected void pauseApp()
	{
		canvas.hideNotify();
	}

	public void destroyApp(final boolean unconditional)
	{
		notifyDestroyed();
	}

	/**
	 * Ends the game loop; run() then calls destroyApp(true).
	 */
	static void quitApp()
	{
		Layout.exitApp = true;
		Layout.initialized = false;
	}
}
