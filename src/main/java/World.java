import javax.microedition.lcdui.Graphics;

/**
 * The court and what is on it: the lines, the net and the ball. Court coordinates are screen
 * pixels with the camera at rest; the far side (side 1) is at the top.
 */
public class World
{
	static final int NET_Y = 172;
	static final int TOP_BASELINE = 80;
	static final int BOTTOM_BASELINE = 264;
	static final int TOP_SERVICE_LINE = 122;
	static final int BOTTOM_SERVICE_LINE = 222;
	static final int CENTRE_X = 120;

	/** Surface and surround colours of the three courts: hard, clay, grass. */
	private static final int[][] SURFACES = { { 0x2E5E9E, 0x3F7FC8 }, { 0xB0502A, 0xD06A3A }, { 0x2E7D32, 0x4CAF50 } };

	final int court;
	final int left;
	final int right;
	private final int singlesLeft;
	private final int singlesRight;

	// The ball flies from (fromX, fromY) to its bounce at (toX, toY) in flight frames, then goes on
	// the same way; frame counts the frames since the shot.
	int fromX;
	int fromY;
	int toX;
	int toY;
	int flight;
	int frame;
	int peak;
	/** The side that hit the ball last, -1 when no ball is in play. */
	int hitter = -1;
	boolean serve;

	World(final int court, final boolean doubles)
	{
		this.court = court;
		singlesLeft = 60;
		singlesRight = 180;
		left = doubles ? 44 : singlesLeft;
		right = doubles ? 196 : singlesRight;
	}

	/** Starts a shot of side hitter from (x, y) that bounces at (tx, ty) after frames frames. */
	void shoot(final int side, final int x, final int y, final int tx, final int ty, final int frames, final boolean isServe)
	{
		hitter = side;
		fromX = x;
		fromY = y;
		toX = tx;
		toY = ty;
		flight = Math.max(4, frames);
		frame = 0;
		peak = isServe ? 30 : 16 + frames / 2;
		serve = isServe;
	}

	int ballX()
	{
		return fromX + (toX - fromX) * frame / flight;
	}

	int ballY()
	{
		return fromY + (toY - fromY) * frame / flight;
	}

	/** Height above the ground: an arc to the bounce, a lower one after it. */
	int ballHeight()
	{
		if (frame <= flight)
		{
			return peak * 4 * frame * (flight - frame) / (flight * flight);
		}
		final int after = frame - flight;
		return Math.max(0, peak / 2 * 4 * after * (flight - after) / (flight * flight));
	}

	boolean bounced()
	{
		return frame > flight;
	}

	/** True when a point at (x, y) lies in the court of the given side (1 the top half). */
	boolean inCourt(final int side, final int x, final int y)
	{
		return x >= left && x <= right && (side == 1 ? y >= TOP_BASELINE && y < NET_Y : y > NET_Y && y <= BOTTOM_BASELINE);
	}

	/** True when a serve bounce lies in the service box diagonal to the server's half (deuceSide: right half as seen by the server). */
	boolean inServiceBox(final int receiver, final boolean rightHalf, final int x, final int y)
	{
		final boolean xIn = rightHalf ? x >= CENTRE_X && x <= singlesRight : x >= singlesLeft && x <= CENTRE_X;
		return xIn && (receiver == 1 ? y >= TOP_SERVICE_LINE && y < NET_Y : y > NET_Y && y <= BOTTOM_SERVICE_LINE);
	}

	void drawCourt(final Graphics g)
	{
		final int[] colours = SURFACES[court];
		g.setColor(colours[0]);
		g.fillRect(0, 0, 240, 300);
		g.setColor(colours[1]);
		g.fillRect(44, TOP_BASELINE, 153, BOTTOM_BASELINE - TOP_BASELINE + 1);
		g.setColor(0xFFFFFF);
		g.drawRect(44, TOP_BASELINE, 152, BOTTOM_BASELINE - TOP_BASELINE);
		g.drawLine(singlesLeft, TOP_BASELINE, singlesLeft, BOTTOM_BASELINE);
		g.drawLine(singlesRight, TOP_BASELINE, singlesRight, BOTTOM_BASELINE);
		g.drawLine(singlesLeft, TOP_SERVICE_LINE, singlesRight, TOP_SERVICE_LINE);
		g.drawLine(singlesLeft, BOTTOM_SERVICE_LINE, singlesRight, BOTTOM_SERVICE_LINE);
		g.drawLine(CENTRE_X, TOP_SERVICE_LINE, CENTRE_X, BOTTOM_SERVICE_LINE);
		g.setColor(0x202020);
		g.fillRect(38, NET_Y - 1, 165, 3);
		g.setColor(0xE0E0E0);
		g.drawLine(38, NET_Y - 2, 202, NET_Y - 2);
	}

	void drawBall(final Graphics g)
	{
		if (hitter < 0)
		{
			return;
		}
		final int x = ballX() - Camera.offsetX;
		final int y = ballY() - Camera.offsetY;
		g.setColor(0x203020);
		g.fillArc(x - 3, y - 1, 6, 3, 0, 360);
		g.setColor(0xF0FE00);
		g.fillArc(x - 2, y - 2 - ballHeight(), 5, 5, 0, 360);
	}
}
