import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a font, loaded from one pack entry.
 * <p>
 * A sprite is made of modules (rectangles), frames (modules placed at offsets) and animations
 * (frames with a duration in ticks), drawn in the colours of its current palette. The game's art
 * is not part of the program: a module is drawn as a rectangle of its size in its palette colour.
 * A font has no glyph art either: it draws with the device font of its size and style, in colour
 * 1 of its current palette.
 * <p>
 * Entry layout (little-endian, as written by the pack tool):
 * <pre>
 * u8 kind (0 sprite, 1 font), u8 font size (0 small, 1 medium, 2 large), u8 font style
 *    (Font.STYLE_* bits), u8 line spacing
 * u16 modules,    each: u16 width, u16 height, u8 colour index (0 = transparent)
 * u16 frames,     each: u8 parts, each part: u16 module, s16 dx, s16 dy
 * u16 animations, each: u8 frames, each: u16 frame, u8 duration in ticks
 * u8 palettes, u8 colours, then palettes x colours u32 ARGB
 * </pre>
 */
public class PageSource
{
	/** Lines of the last wrapText. */
	static int lineCount;
	/** Widest line and height of all lines of the last measure. */
	static int measuredWidth;
	static int measuredHeight;
	private static int[] config;

	/** The font's image table, shared between fonts; never changed in place. */
	public byte[] data;

	private boolean font;
	private Font deviceFont;
	private int defaultSpacing;
	private int spacing;
	private int[][] modules;
	private int[][] frames;
	private int[][] animations;
	private int[][] palettes;
	private int palette;
	private int mode;
	private boolean visible = true;

	private static String wrappedText;
	private static int[] wrapBreaks = new int[64];

	public void load(final byte[] bytes, final int offset)
	{
		int p = offset;
		font = bytes[p++] == 1;
		final int size = bytes[p++];
		final int style = bytes[p++];
		defaultSpacing = spacing = bytes[p++];
		if (font)
		{
			deviceFont = Font.getFont(Font.FACE_PROPORTIONAL, style,
					size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		}
		modules = new int[Layout.readShort(bytes, p)][];
		p += 2;
		for (int i = 0; i < modules.length; i++, p += 5)
		{
			modules[i] = new int[] { Layout.readShort(bytes, p), Layout.readShort(bytes, p + 2), bytes[p + 4] & 0xFF };
		}
		frames = new int[Layout.readShort(bytes, p)][];
		p += 2;
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = new int[3 * (bytes[p++] & 0xFF)];
			for (int j = 0; j < frames[i].length; j++, p += 2)
			{
				frames[i][j] = Layout.readShort(bytes, p);
			}
		}
		animations = new int[Layout.readShort(bytes, p)][];
		p += 2;
		for (int i = 0; i < animations.length; i++)
		{
			animations[i] = new int[2 * (bytes[p++] & 0xFF)];
			for (int j = 0; j < animations[i].length; j += 2, p += 3)
			{
				animations[i][j] = Layout.readShort(bytes, p);
				animations[i][j + 1] = bytes[p + 2] & 0xFF;
			}
		}
		palettes = new int[bytes[p++] & 0xFF][bytes[p++] & 0xFF];
		for (int i = 0; i < palettes.length; i++)
		{
			for (int j = 0; j < palettes[i].length; j++, p += 4)
			{
				palettes[i][j] = Layout.readInt(bytes, p);
			}
		}
	}

	// Images are not pre-built: modules are drawn as rectangles, fonts with the device font.
	void buildCache()
	{
	}

	void prepareImages(final int paletteIndex)
	{
	}

	void release(final boolean all)
	{
	}

	static void configure(final int[] values)
	{
		config = values;
	}

	static void releaseCache(final int index)
	{
	}

	static void clearCache()
	{
	}

	void setMode(final int value)
	{
		mode = value;
	}

	void setVisible(final boolean value)
	{
		visible = value;
	}

	/** Frames in an animation, at least 1. */
	int groupSize(final int anim)
	{
		return Math.max(1, animations[anim].length / 2);
	}

	/** Duration in ticks of an animation frame; 1 outside the animation. */
	int itemCount(final int anim, final int aframe)
	{
		final int[] a = animations[anim];
		return aframe >= 0 && 2 * aframe < a.length ? Math.max(1, a[2 * aframe + 1]) : 1;
	}

	int getFrameModule(final int anim, final int aframe)
	{
		final int[] a = animations[anim];
		return aframe >= 0 && 2 * aframe < a.length ? a[2 * aframe] : a[0];
	}

	void paint(final Graphics g, final int anim, final int aframe, final int x, final int y)
	{
		drawFrame(g, getFrameModule(anim, aframe), x, y, 0, 0, 0);
	}

	void drawFrame(final Graphics g, final int frame, final int x, final int y, final int flags, final int p5, final int p6)
	{
		final int[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 3)
		{
			final int[] m = modules[parts[i]];
			final int argb = palettes[palette][m[2]];
			if (m[2] != 0 && (argb >>> 24) != 0)
			{
				g.setColor(argb & 0xFFFFFF);
				g.fillRect(x + parts[i + 1], y + parts[i + 2], m[0], m[1]);
			}
		}
	}

	/** Width of a frame's bounding box; for a font, of its character cell. */
	int getFrameWidth(final int frame)
	{
		return font ? deviceFont.charWidth('W') : frameExtent(frame, 1, 0);
	}

	int getFrameHeight(final int frame)
	{
		return font ? deviceFont.getHeight() : frameExtent(frame, 2, 1);
	}

	private int frameExtent(final int frame, final int offset, final int size)
	{
		final int[] parts = frames[frame];
		int min = 0;
		int max = 0;
		for (int i = 0; i < parts.length; i += 3)
		{
			final int start = parts[i + offset];
			if (i == 0 || start < min)
			{
				min = start;
			}
			if (i == 0 || start + modules[parts[i]][size] > max)
			{
				max = start + modules[parts[i]][size];
			}
		}
		return max - min;
	}

	int getLineHeight()
	{
		return deviceFont.getHeight() + spacing;
	}

	int getSpacing()
	{
		return spacing;
	}

	void setSpacing(final int value)
	{
		spacing = value;
	}

	void reset()
	{
		spacing = defaultSpacing;
	}

	void setPalette(final int index)
	{
		palette = index;
	}

	int getPalette()
	{
		return palette;
	}

	int[] getPaletteData(final int index)
	{
		return palettes[index];
	}

	/** Installs colours as palette slot; 0x00FF00FF (alpha 0) is transparent. */
	void applyPalette(final int[] colours, final int slot, final Object unused)
	{
		if (slot >= palettes.length)
		{
			final int[][] grown = new int[slot + 1][];
			System.arraycopy(palettes, 0, grown, 0, palettes.length);
			palettes = grown;
		}
		palettes[slot] = colours;
	}

	int stringWidth(final String s)
	{
		return deviceFont.stringWidth(s);
	}

	/** One line at an MIDP anchor; no horizontal bit means LEFT, no vertical bit TOP. */
	void drawString(final Graphics g, final String s, final int x, int y, final int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= deviceFont.getHeight() / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= deviceFont.getHeight();
		}
		drawLine(g, s, 0, s.length(), x, y, anchor);
	}

	private void drawLine(final Graphics g, final String s, final int start, final int end, int x, final int y, final int anchor)
	{
		final String line = s.substring(start, end);
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= deviceFont.stringWidth(line) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= deviceFont.stringWidth(line);
		}
		final int[] colours = palettes[palette];
		g.setColor(colours[colours.length > 1 ? 1 : 0] & 0xFFFFFF);
		g.setFont(deviceFont);
		g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Computes the line breaks of s for width (-1: at '\n' only) and sets lineCount. */
	void wrapText(final String s, final int width)
	{
		int count = 0;
		int start = 0;
		while (true)
		{
			int end = start;
			int lastSpace = -1;
			while (end < s.length() && s.charAt(end) != '\n'
					&& (width < 0 || end == start || deviceFont.substringWidth(s, start, end + 1 - start) <= width))
			{
				if (s.charAt(end) == ' ')
				{
					lastSpace = end;
				}
				end++;
			}
			if (end < s.length() && s.charAt(end) != '\n' && s.charAt(end) != ' ' && lastSpace > start)
			{
				end = lastSpace;
			}
			if (count == wrapBreaks.length)
			{
				final int[] grown = new int[2 * count];
				System.arraycopy(wrapBreaks, 0, grown, 0, count);
				wrapBreaks = grown;
			}
			wrapBreaks[count++] = end;
			if (end >= s.length())
			{
				break;
			}
			start = nextLineStart(s, end);
		}
		wrappedText = s;
		lineCount = count;
	}

	/** Several lines: the breaks of the last wrapText of this same String, else at '\n'. */
	void drawWrappedLines(final Graphics g, final String s, final int x, int y, final int anchor)
	{
		if (wrappedText != s)
		{
			wrapText(s, -1);
		}
		final int lineHeight = getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= lineCount * lineHeight / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= lineCount * lineHeight;
		}
		int start = 0;
		for (int i = 0; i < lineCount; i++)
		{
			drawLine(g, s, start, wrapBreaks[i], x, y + i * lineHeight, anchor);
			start = nextLineStart(s, wrapBreaks[i]);
		}
	}

	private static int nextLineStart(final String s, final int end)
	{
		return end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
	}

	void drawWrapped(final Graphics g, final String s, final int x, final int y, final int anchor, final int width)
	{
		wrapText(s, width);
		drawWrappedLines(g, s, x, y, anchor);
	}

	/** Sets measuredWidth to the widest line of s and measuredHeight to the height of all lines. */
	void measure(final String s)
	{
		if (wrappedText != s)
		{
			wrapText(s, -1);
		}
		int widest = 0;
		int start = 0;
		for (int i = 0; i < lineCount; i++)
		{
			widest = Math.max(widest, deviceFont.substringWidth(s, start, wrapBreaks[i] - start));
			start = nextLineStart(s, wrapBreaks[i]);
		}
		measuredWidth = widest;
		measuredHeight = lineCount * getLineHeight();
	}
}
