import javax.microedition.lcdui.Graphics;

/**
 * A player of the match: where it stands, its skills and its animation. x (Entity) is its index,
 * 0 the player the user controls. The static tables are read from the data blob at start-up.
 */
public class Entity2 extends Entity
{
	static int[] spriteSteps;
	static int[] spriteFlips;
	static int[] spriteOriginX;
	static int[] spriteOriginY;
	static int[] spriteWidths;
	static int[] spriteHeights;
	static int[] spriteFrames;
	static int[] spriteDelays;
	static int[] spriteOrders;
	static int[] spriteAlphas;
	static int[] spriteBlends;
	static int[] spriteClips;
	static int[] spriteRotations;
	static int[] spriteScales;
	static int[] spriteHits;
	static int[] spriteTints;
	static int[] spriteSounds;
	static int[] spriteLayers;
	static int[] spriteMasks;
	static int[] spriteAnchors;
	static int[] spriteCounts;
	static int[] spriteLimits;
	static int[] spriteBases;
	static int[] spriteDeltas;
	static int[] spriteStarts;
	static int[] spriteFlags;
	static int[][] spriteGroups;
	static int[][] spriteChoices;
	static int[][] spriteStepsB;
	static int[][] spriteLineCounts;
	static int[][] spriteDifficulty;
	static int[][] spritePoints;
	static int[][] spriteBubbles;
	static int[][][] spriteSheetsB;
	static int[][][][] spriteTable;

	// Layout's key masks of 5/fire and the directions: the number keys and the game actions.
	static final int FIRE_KEYS = 0x4020;
	static final int LEFT_KEYS = 0x1010;
	static final int RIGHT_KEYS = 0x2040;
	static final int UP_KEYS = 0x404;
	static final int DOWN_KEYS = 0x900;

	/** 0 the near side (the user's), 1 the far side. */
	int side;
	/** The roster id (10 the career player) and the shown name. */
	int id;
	String name;
	int px;
	int py;
	/** The x it goes back to between shots. */
	int homeX;
	/** Serve, forehand, backhand, volley, speed: 0..6. */
	final int[] skills = new int[5];
	/** The palette slot of its colours in the player sprite. */
	int palette;
	PageCursor cursor;
	/** Frames left of the current stroke animation. */
	int swing;

	Entity2(final int index, final int side, final PageSource sprite)
	{
		x = index;
		this.side = side;
		palette = index;
		cursor = new PageCursor(sprite, 0, 0);
	}

	/** The colours the career player chose, as a palette of the player sprite (Layout.loadPalette). */
	static int[] careerPalette()
	{
		Layout.loadPalette(Layout.colorPalette, Layout.colourChoices);
		final int[] own = new int[Layout.colorPalette.length];
		System.arraycopy(Layout.colorPalette, 0, own, 0, own.length);
		return own;
	}

	/** Pixels a frame: 3 to 6 by the speed skill, less when the career player is tired. */
	int speed()
	{
		return Math.max(2, Layout.scaleForStamina(3 + skills[4] / 2, this));
	}

	/** Steps towards (tx, ty) by at most its speed. */
	void moveTowards(final int tx, final int ty)
	{
		final int step = speed();
		px += Math.max(-step, Math.min(step, tx - px));
		py += Math.max(-step, Math.min(step, ty - py));
	}

	/** The user's player: moves by the held direction keys, within the near half. */
	void steer(final int held)
	{
		final int step = speed();
		final int oldX = px;
		final int oldY = py;
		px += (held & LEFT_KEYS) != 0 ? -step : (held & RIGHT_KEYS) != 0 ? step : 0;
		py += (held & UP_KEYS) != 0 ? -step : (held & DOWN_KEYS) != 0 ? step : 0;
		px = Math.max(10, Math.min(230, px));
		py = Math.max(World.NET_Y + 12, Math.min(World.BOTTOM_BASELINE + 30, py));
		if (swing == 0)
		{
			animate(px != oldX || py != oldY ? 1 : 0);
		}
	}

	/** Starts an animation unless it already runs; strokes run for their length. */
	void animate(final int anim)
	{
		if (cursor.groupIndex != anim)
		{
			cursor.start(cursor.source, anim, anim >= 4 ? -1 : 0);
			swing = anim >= 4 ? 6 : 0;
		}
	}

	void draw(final Graphics g)
	{
		if (swing > 0 && --swing == 0)
		{
			animate(0);
		}
		cursor.source.setPalette(palette);
		cursor.moveAndPaint(g, px - Camera.offsetX, py - Camera.offsetY);
	}
}
