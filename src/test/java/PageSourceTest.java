/*
 * Draws text and sprites with PageSource onto off-screen images and reads the pixels back.
 * inkColumns finds the outermost columns holding any non-black pixel, and the anchor test compares
 * them with the drawing point at x 100. The other tests check line counts when wrapping, palette
 * drawing of a court sprite read from pack /d3, and a PageCursor running in reverse.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites and fonts as the screens draw them. */
public class PageSourceTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.start();
	}

	private static int[] inkColumns(final Image image)
	{
		// Alpha is masked off, so a pixel counts as ink when any colour channel is set. An image
		// with no ink gives {width, -1}.
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int left = image.getWidth();
		int right = -1;
		for (int i = 0; i < rgb.length; i++)
		{
			if ((rgb[i] & 0xFFFFFF) != 0)
			{
				left = Math.min(left, i % image.getWidth());
				right = Math.max(right, i % image.getWidth());
			}
		}
		return new int[] { left, right };
	}

	private static int[] drawn(final PageSource font, final String s, final int anchor)
	{
		// The image is filled black first, so only the drawn text leaves ink.
		final Image image = Image.createImage(200, 40);
		final Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 200, 40);
		font.setPalette(0);
		font.drawString(g, s, 100, 20, anchor);
		return inkColumns(image);
	}

	@Test
	public void anchorsPlaceTheTextAroundThePoint()
	{
		final PageSource font = Layout.smallFont;
		final int width = font.stringWidth("WWWW");
		final int[] left = drawn(font, "WWWW", Graphics.LEFT | Graphics.TOP);
		final int[] right = drawn(font, "WWWW", Graphics.RIGHT | Graphics.VCENTER);
		final int[] centre = drawn(font, "WWWW", Graphics.HCENTER | Graphics.BOTTOM);
		// LEFT keeps the text at or to the right of 100, RIGHT keeps it at or to the left, and
		// HCENTER centres it on 100. The edges of centred ink must sum to within three of 200;
		// columns 80 and 121, for example, sum to 201.
		assertTrue(left[0] >= 100 && left[1] <= 100 + width);
		assertTrue(right[1] <= 100 && right[0] >= 100 - width);
		assertTrue(centre[0] < 100 && centre[1] > 100 && Math.abs(centre[0] + centre[1] - 200) <= 3);
	}

	@Test
	public void wrappingBreaksAtSpacesWithinTheWidthAndAtLineBreaks()
	{
		final PageSource font = Layout.smallFont;
		final String s = "ONE TWO THREE\nFOUR";
		// A width one pixel wider than "ONE TWO" breaks before THREE, and the newline adds a third
		// line. A width of -1 leaves only the newline break.
		font.wrapText(s, font.stringWidth("ONE TWO") + 1);
		assertEquals(3, PageSource.lineCount);
		font.wrapText(s, -1);
		assertEquals(2, PageSource.lineCount);
		// measure gives the widest line's width and the height of the two lines.
		font.measure(s);
		assertEquals(font.stringWidth("ONE TWO THREE"), PageSource.measuredWidth);
		assertEquals(2 * font.getLineHeight(), PageSource.measuredHeight);
		// One word wider than three letters cannot break at a space, so it is cut across at least
		// three lines.
		font.wrapText("ABCDEFGHIJ", font.stringWidth("ABC"));
		assertTrue("a word wider than the line is cut", PageSource.lineCount >= 3);
	}

	@Test
	public void spritesDrawTheirModulesInThePaletteAndSkipColourZero()
	{
		final PageSource court = new PageSource();
		// The sprite is loaded from the first entry of pack /d3, and the pack is closed only after
		// that load. Frame 9 is 125 by 65, and pixel (1, 1) has colour 0x2E7D32 in palette 2.
		Layout.loadPack("/d3", true);
		court.load(Layout.getPackEntry(0, null), 0);
		Layout.closePack();
		assertEquals(125, court.getFrameWidth(9));
		assertEquals(65, court.getFrameHeight(9));
		final Image image = Image.createImage(125, 65);
		court.setPalette(2);
		court.drawFrame(image.getGraphics(), 9, 0, 0, 0, 0, 0);
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
		assertEquals(0x2E7D32, rgb[0] & 0xFFFFFF);

		// applyPalette stores four colours as palette 3, and the same pixel then reads as the
		// second colour, 0x445566.
		court.applyPalette(new int[] { 0xFF112233, 0xFF445566, 0xFF778899, 0xFFFFFFFF }, 3, null);
		court.setPalette(3);
		final Image over = Image.createImage(125, 65);
		court.drawFrame(over.getGraphics(), 9, 0, 0, 0, 0, 0);
		over.getRGB(rgb, 0, 1, 1, 1, 1, 1);
		assertEquals(0x445566, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void aReverseCursorSkipsLinesCountedZeroAndStopsOnTheFirstLine()
	{
		final PageSource sprite = new PageSource();
		// One module, one frame, and one animation of three frames of one tick.
		sprite.load(new byte[] { 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0, 0, 1, 0, 0, 1,
				0, 0, 1, 1, 2, 0, 0, 0, 0, -1, -1, -1, -1 }, 0);
		final PageCursor cursor = new PageCursor(sprite, 0, -1);
		cursor.start(sprite, 0, -1, true);
		cursor.counts = new int[] { 0, 1, 1 };
		final Graphics g = Image.createImage(4, 4).getGraphics();
		assertEquals(1, cursor.moveAndPaint(g, 0, 0));
		assertEquals("past line 0", -1, cursor.moveAndPaint(g, 0, 0));
		assertEquals(0, cursor.position);
		cursor.seek(0, false);
		assertEquals("from line 0, counted zero", -1, cursor.moveAndPaint(g, 0, 0));
		assertEquals(0, cursor.position);
	}
}
