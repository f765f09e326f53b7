import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resource packs from the readable sources in src/main/packs (run by the Maven
 * build: java src/build/PackTool.java SOURCES OUTPUT).
 * <p>
 * packs.txt lists each pack ("pack NAME") and its entries in order, one a line: "empty",
 * "text FILE" (a text bank: ID TEXT lines, \n for a line break, written NUL-terminated),
 * "sprite FILE" / "font FILE" (a PageSource entry), "values FILE" / "index FILE" (the data and
 * index blobs of a tables file), "png W H RRGGBB" (a blank picture), "midi NOTE..." (a short
 * tune) or "file FILE" (raw bytes).
 * <p>
 * A pack: u16 LE entry count + 1, then that many u32 LE offsets (the last marks the end), then the
 * entries. A PageSource entry: u8 kind (0 sprite, 1 font), u8 font size, u8 font style, u8 line
 * spacing, u16 modules (u16 w, u16 h, u8 colour), u16 frames (u8 parts, each u16 module, s16 dx,
 * s16 dy), u16 animations (u8 frames, each u16 frame, u8 ticks), u8 palettes, u8 colours, u32 ARGB
 * each; all little-endian.
 */
public class PackTool
{
	private static File sources;

	public static void main(final String[] args) throws Exception
	{
		sources = new File(args[0]);
		final File out = new File(args[1]);
		out.mkdirs();
		String name = null;
		List<byte[]> entries = new ArrayList<>();
		for (final String raw : Files.readAllLines(new File(sources, "packs.txt").toPath()))
		{
			final String line = raw.replaceAll("#.*", "").trim();
			if (line.isEmpty())
			{
				continue;
			}
			final String[] w = line.split("\\s+");
			if (w[0].equals("pack"))
			{
				if (name != null)
				{
					writePack(new File(out, name), entries);
				}
				name = w[1];
				entries = new ArrayList<>();
				continue;
			}
			entries.add(entry(w));
		}
		writePack(new File(out, name), entries);
	}

	private static byte[] entry(final String[] w) throws Exception
	{
		switch (w[0])
		{
			case "empty":
				return new byte[0];
			case "text":
				return textBank(read(w[1]));
			case "sprite":
			case "font":
				return pageSource(read(w[1]));
			case "values":
				return new Tables(read(w[1])).values.toByteArray();
			case "index":
				return new Tables(read(w[1])).index;
			case "png":
				return png(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3], 16));
			case "midi":
				return midi(w);
			case "file":
				return Files.readAllBytes(new File(sources, w[1]).toPath());
			default:
				throw new IOException("unknown entry kind: " + w[0]);
		}
	}

	private static List<String> read(final String file) throws IOException
	{
		final List<String> lines = new ArrayList<>();
		for (final String raw : Files.readAllLines(new File(sources, file).toPath(), StandardCharsets.US_ASCII))
		{
			if (!raw.trim().startsWith("#") && !raw.trim().isEmpty())
			{
				lines.add(raw);
			}
		}
		return lines;
	}

	private static void writePack(final File file, final List<byte[]> entries) throws IOException
	{
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		u16(b, entries.size() + 1);
		int offset = 0;
		u32(b, 0);
		for (final byte[] e : entries)
		{
			offset += e.length;
			u32(b, offset);
		}
		for (final byte[] e : entries)
		{
			b.write(e);
		}
		try (FileOutputStream f = new FileOutputStream(file))
		{
			b.writeTo(f);
		}
	}

	/** "ID TEXT" lines; the texts in id order, each ended by a zero byte; missing ids are empty. */
	private static byte[] textBank(final List<String> lines) throws IOException
	{
		final List<String> texts = new ArrayList<>();
		for (final String line : lines)
		{
			final int space = line.indexOf(' ');
			final int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			while (texts.size() <= id)
			{
				texts.add("");
			}
			texts.set(id, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (final String t : texts)
		{
			b.write(t.getBytes(StandardCharsets.US_ASCII));
			b.write(0);
		}
		return b.toByteArray();
	}

	/**
	 * Lines: "font SIZE STYLE SPACING", "palette I ARGB...", "module I W H COLOUR",
	 * "frame I MODULE DX DY [MODULE DX DY]...", "anim I FRAME:TICKS...". I may be a range A-B;
	 * in an anim, FRAME "=" stands for the anim's own index.
	 */
	private static byte[] pageSource(final List<String> lines) throws IOException
	{
		final int[] head = new int[4];
		final List<int[]> modules = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> anims = new ArrayList<>();
		final List<int[]> palettes = new ArrayList<>();
		for (final String line : lines)
		{
			final String[] w = line.trim().split("\\s+");
			if (w[0].equals("font"))
			{
				head[0] = 1;
				for (int i = 1; i < 4; i++)
				{
					head[i] = Integer.parseInt(w[i]);
				}
				continue;
			}
			final String[] range = w[1].split("-");
			final int first = Integer.parseInt(range[0]);
			final int last = Integer.parseInt(range[range.length - 1]);
			for (int index = first; index <= last; index++)
			{
				final int[] v = new int[w.length - 2];
				for (int i = 0; i < v.length; i++)
				{
					final String[] part = w[i + 2].split(":");
					v[i] = w[0].equals("palette") ? (int) Long.parseLong(w[i + 2], 16)
							: w[0].equals("anim") ? (part[0].equals("=") ? index : Integer.parseInt(part[0])) << 8 | Integer.parseInt(part[1])
							: Integer.parseInt(w[i + 2]);
				}
				final List<int[]> list = w[0].equals("module") ? modules : w[0].equals("frame") ? frames
						: w[0].equals("anim") ? anims : palettes;
				while (list.size() <= index)
				{
					list.add(w[0].equals("frame") ? new int[] { 0, 0, 0 } : new int[] { 0, 1 });
				}
				list.set(index, v);
			}
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (final int h : head)
		{
			b.write(h);
		}
		u16(b, modules.size());
		for (final int[] m : modules)
		{
			u16(b, m[0]);
			u16(b, m[1]);
			b.write(m[2]);
		}
		u16(b, frames.size());
		for (final int[] f : frames)
		{
			b.write(f.length / 3);
			for (final int v : f)
			{
				u16(b, v);
			}
		}
		u16(b, anims.size());
		for (final int[] a : anims)
		{
			b.write(a.length);
			for (final int v : a)
			{
				u16(b, v >> 8);
				b.write(v & 0xFF);
			}
		}
		b.write(palettes.size());
		b.write(palettes.isEmpty() ? 0 : palettes.get(0).length);
		for (final int[] p : palettes)
		{
			for (final int c : p)
			{
				u32(b, c);
			}
		}
		return b.toByteArray();
	}

	/**
	 * The data tables that Layout.loadResources reads at fixed positions of the index blob.
	 * "table NAME POSITION WIDTH" (width 0 byte, 1 short, 2 int), then its rows, one a line; "--"
	 * starts the next block of a 3D table, "==" the next part of a 4D one.
	 */
	static final class Tables
	{
		final ByteArrayOutputStream values = new ByteArrayOutputStream();
		byte[] index = new byte[0];

		Tables(final List<String> lines) throws IOException
		{
			int position = -1;
			int width = 0;
			int block = 0;
			int part = 0;
			int row = 0;
			boolean anyRow = false;
			for (final String line : lines)
			{
				final String[] w = line.trim().split("\\s+");
				if (w[0].equals("table"))
				{
					if (position >= 0 && !anyRow)
					{
						entry(position, width, 0, 0, 0, new int[0]);
					}
					position = Integer.parseInt(w[2]);
					width = Integer.parseInt(w[3]);
					block = part = row = 0;
					anyRow = false;
					grow(position);
					if (index[position - 3] != 0)
					{
						throw new IllegalArgumentException("table " + w[1] + " overlaps another");
					}
					index[position - 3] = (byte) width;
					continue;
				}
				if (w[0].equals("--"))
				{
					block++;
					row = 0;
					continue;
				}
				if (w[0].equals("=="))
				{
					part++;
					block = row = 0;
					continue;
				}
				final int[] v = new int[w.length];
				for (int i = 0; i < v.length; i++)
				{
					v[i] = Integer.parseInt(w[i]);
				}
				entry(position, width, row, block, part, v);
				position += 8;
				row++;
				anyRow = true;
			}
			if (!anyRow)
			{
				entry(position, width, 0, 0, 0, new int[0]);
			}
		}

		private void grow(final int size)
		{
			if (index.length < size)
			{
				final byte[] grown = new byte[size];
				System.arraycopy(index, 0, grown, 0, index.length);
				index = grown;
			}
		}

		/** An 8-byte entry: type 0x7F, key (row, block, part, 0), count, u16 offset into values. */
		private void entry(final int at, final int width, final int row, final int block, final int part, final int[] v)
		{
			grow(at + 8);
			for (int i = at; i < at + 8; i++)
			{
				if (index[i] != 0)
				{
					throw new IllegalArgumentException("table entry at " + at + " overlaps another");
				}
			}
			if (v.length > 127 || values.size() > 32767)
			{
				throw new IllegalArgumentException("table at " + at + " too large");
			}
			index[at] = 0x7F;
			index[at + 1] = (byte) row;
			index[at + 2] = (byte) block;
			index[at + 3] = (byte) part;
			index[at + 5] = (byte) v.length;
			index[at + 6] = (byte) values.size();
			index[at + 7] = (byte) (values.size() >> 8);
			for (final int x : v)
			{
				if (width < 2 && (x < -(1 << (8 << width) - 1) || x >= 1 << (8 << width) - 1))
				{
					throw new IllegalArgumentException("value " + x + " of the table at " + at + " does not fit its width");
				}
				for (int i = 0; i < (width == 0 ? 1 : width == 1 ? 2 : 4); i++)
				{
					values.write(x >> 8 * i);
				}
			}
		}
	}

	private static byte[] png(final int width, final int height, final int rgb) throws IOException
	{
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				image.setRGB(x, y, rgb);
			}
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** "midi NOTE..." : a tune of quarter notes on a piano. */
	private static byte[] midi(final String[] w) throws Exception
	{
		final Sequence sequence = new Sequence(Sequence.PPQ, 4);
		final Track track = sequence.createTrack();
		for (int i = 1; i < w.length; i++)
		{
			final int note = Integer.parseInt(w[i]);
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), 4L * (i - 1)));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), 4L * i - 1));
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 0, b);
		return b.toByteArray();
	}

	private static void u16(final ByteArrayOutputStream b, final int v)
	{
		b.write(v);
		b.write(v >> 8);
	}

	private static void u32(final ByteArrayOutputStream b, final int v)
	{
		u16(b, v);
		u16(b, v >> 16);
	}
}
