/*
 * Checks the loaders' formats against the game's own resources and against hand-built byte arrays.
 * Packs are opened either preloaded or streamed with Layout.loadPack and read with getPackEntry.
 * Text banks are split by loadTexts, and readIntArray3D builds arrays from an index blob and a
 * data blob. The blob test resets indexBlob and dataBlob to null right after its read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource formats the loaders read: packs, text banks and the data blobs. */
public class ResourceFormatTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.start();
	}

	@Test
	public void preloadedPacksFreeEntriesAndReadEmptyOnesAsNull() throws Exception
	{
		// A preloaded pack is expected to serve entries in any order and to give null for empty
		// entries, freed entries and indices past the end.
		Layout.loadPack("/m0", true);
		assertNull(Layout.getPackEntry(0, null));
		final byte[] music = Layout.getPackEntry(5, null);
		// Entry 5 begins with the standard MIDI file header.
		assertEquals("MThd", new String(music, 0, 4));
		// The identity comparison requires a repeated read to return the same array, not a new
		// one.
		assertTrue("entries read in any order", Layout.getPackEntry(4, null) == null && Layout.getPackEntry(5, null) == music);
		GameHost.call("freePackEntry", Integer.valueOf(5));
		assertNull(Layout.getPackEntry(5, null));
		assertNull("past the last entry", Layout.getPackEntry(6, null));
		Layout.closePack();
	}

	@Test
	public void streamedPacksOnlyReadForward() throws Exception
	{
		// A streamed pack reads forward only: once entry 1 is read, entry 0 gives null, but
		// skipping ahead to entry 6 still works.
		Layout.loadPack("/s1", false);
		assertTrue(Layout.getPackEntry(1, null).length > 0);
		assertNull(Layout.getPackEntry(0, null));
		assertTrue(Layout.getPackEntry(6, null).length > 0);
		Layout.closePack();

		// A resource that does not exist is expected to leave nothing to read, so the read gives
		// null rather than throwing.
		Layout.loadPack("/missing", true);
		assertNull(Layout.getPackEntry(0, null));
	}

	@Test
	public void textBanksSplitAtZeroBytesOrAtTheirOffsets() throws Exception
	{
		final byte[] data = { 'A', 0, 'B', 'C', 0, 'D' };
		Layout.loadTexts(2, data, null);
		assertArrayEquals(new String[] { "A", "BC" }, Layout.getTexts(2, 0, 1));
		// With an offset table the same data must split into the same two strings as the zero-byte
		// split above.
		Layout.loadTexts(2, data, new byte[] { 2, 0, 2, 0, 5, 0 });
		assertArrayEquals(new String[] { "A", "BC" }, Layout.getTexts(2, 0, 1));
		Layout.clearTexts(2);
	}

	@Test
	public void blobReadersFollowTheKeyBytesOfTheIndex() throws Exception
	{
		// Index: width code at 0, then entries of {type, row, block, part, 0, count, offset}.
		final byte[] index = new byte[3 + 4 * 8];
		// Each row is written as {type, row, count, offset}. Entry 0 takes two values from offset
		// 0, giving {1, 2}. Entry 1 takes one value from offset 2, giving {3}. Entry 2, in row 1,
		// takes one value from offset 3, giving {-4}. So the result groups the entries by row.
		final int[][] entries = { { 0, 0, 2, 0 }, { 1, 0, 1, 2 }, { 0, 1, 1, 3 } };
		for (int i = 0; i < entries.length; i++)
		{
			final int at = 3 + 8 * i;
			index[at] = 0x7F;
			index[at + 1] = (byte) entries[i][0];
			index[at + 2] = (byte) entries[i][1];
			index[at + 5] = (byte) entries[i][2];
			index[at + 6] = (byte) entries[i][3];
		}
		Layout.indexBlob = index;
		// The last byte is negative, so the read must keep data bytes signed.
		Layout.dataBlob = new byte[] { 1, 2, 3, -4 };
		final int[][][] array = (int[][][]) GameHost.call("readIntArray3D", Integer.valueOf(3), Integer.valueOf(0));
		Layout.indexBlob = null;
		Layout.dataBlob = null;
		assertEquals(2, array.length);
		assertArrayEquals(new int[][] { { 1, 2 }, { 3 } }, array[0]);
		assertArrayEquals(new int[][] { { -4 } }, array[1]);
	}

	@Test
	public void tablesWiderThanAByteKeepTheirValues() throws Exception
	{
		// Each value is outside the byte range (188, a 24-bit colour and -1), so the tables must
		// be read in wider units.
		assertEquals(188, ((int[]) GameHost.get("playerHeights"))[0]);
		assertEquals(0x2050E0, Layout.careerColours[0][1]);
		assertEquals(-1, ((int[][]) GameHost.get("gridItems"))[1][0]);
	}
}
