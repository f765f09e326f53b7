import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Training: one of five drills at one of five levels, loaded in state 8 with target 36, then played
 * one frame at a time in state 36. A ball machine on the far side feeds ten balls (the serve drill
 * has the user serve them); each return that lands in the target scores 20, one in the court 10.
 * A score at the level's target unlocks the next level. The best scores and the highest level
 * unlocked are kept in record 7 + drill, or in the career profile (record 2).
 */
public class GameFlow
{
	/** Per drill, the highest level unlocked (record 2 and records 7..11). */
	static byte[] unlockedLevels = new byte[5];
	/** Per level of the drill being played, the best score, a multiple of 10. */
	static int[] scores = new int[5];
	/** The drill chosen in the list. */
	static int activeDrill;
	static byte levelCount = 5;
	static byte unlockedLevel;
	/** The level to play: chosen in the level menu, or the one the career player has reached. */
	static byte pendingLevel;
	/** Not 0 when the drill restarts from its own menu, with the menu assets already freed. */
	static int pendingCount;
	/** 1 playing, 3 the result and its menu. */
	static int phase;

	static final int BALLS = 10;
	private static final int BACKHAND = 0;
	private static final int FOREHAND = 1;
	private static final int SERVE = 2;
	private static final int VOLLEY = 3;

	private static int loadCounter;
	private static Entity2 player;

	private int ball;
	private int score;
	private int timer;
	private int fireBuffer;
	private boolean resolved;
	private int[] menuStates;
	/** The level of the drill just played. */
	private int playedLevel;

	static void selectDrill(final byte drill)
	{
		activeDrill = drill;
		pendingCount = 0;
		if (Layout.careerMode)
		{
			// The career keeps its levels in record 2.
			pendingLevel = unlockedLevels[drill];
		}
		else if (!Layout.hasRecord(7 + drill) || !Layout.transferRecord(false, 7 + drill))
		{
			unlockedLevels[drill] = 0;
			for (int i = 0; i < 5; i++)
			{
				scores[i] = 0;
			}
		}
		unlockedLevel = unlockedLevels[drill];
	}

	static void setLevel(final byte level)
	{
		pendingLevel = level;
	}

	/** The score a level needs: 60 at level 1 up to 140 at level 5. */
	static int target(final int level)
	{
		return 60 + 20 * level;
	}

	static int loadStep()
	{
		switch (loadCounter++)
		{
			case 0:
				Layout.fillColorRect(0x0A2A5A, 0, 0, 240, 300);
				Layout.loadPack("/tx", true);
				Layout.loadTexts(3, Layout.getPackEntry(2, null), Layout.getPackEntry(3, null));
				Layout.closePack();
				return 30;
			case 1:
				final PageSource sprite = Layout.loadScreenData("/s3", true, 0, true);
				player = new Entity2(0, 0, sprite);
				player.id = Layout.careerMode ? 10 : 0;
				for (int k = 0; k < 5; k++)
				{
					player.skills[k] = Layout.careerMode ? Layout.skillLevels[k] : 3;
				}
				if (Layout.careerMode)
				{
					sprite.applyPalette(Entity2.careerPalette(), 0, null);
				}
				return 60;
			case 2:
				Layout.world = new World(0, false);
				Layout.camera = new Camera();
				Layout.flow.start();
				return 100;
			default:
				loadCounter = 0;
				return -1;
		}
	}

	private void start()
	{
		ball = 0;
		score = 0;
		phase = 1;
		GameProfile.sceneImage = null;
		nextBall();
	}

	private static int level()
	{
		return pendingLevel;
	}

	/** Places the player and feeds the next ball; the serve drill waits for the user to serve. */
	private void nextBall()
	{
		final World w = Layout.world;
		resolved = false;
		timer = 0;
		fireBuffer = 0;
		player.animate(0);
		player.px = activeDrill == SERVE ? World.CENTRE_X + 30 : World.CENTRE_X;
		player.py = activeDrill >= VOLLEY ? World.NET_Y + 40 : World.BOTTOM_BASELINE + 10;
		w.hitter = -1;
		if (activeDrill == SERVE)
		{
			return;
		}
		final int flight = 24 - 3 * level();
		int x = World.CENTRE_X + (activeDrill == BACKHAND ? -40 : activeDrill == FOREHAND ? 30 : Layout.randomRange(-30, 30));
		int y = activeDrill >= VOLLEY ? World.BOTTOM_BASELINE - 10 : World.NET_Y + 50;
		x += Layout.randomRange(-6 * level(), 6 * level());
		w.shoot(1, World.CENTRE_X, World.TOP_BASELINE, x, y, flight, false);
		if (activeDrill == 4)
		{
			w.peak = 70;
		}
	}

	/** The target zone on the far side: x, y, width, height; smaller at higher levels. */
	private int[] zone()
	{
		final int width = 64 - 8 * level();
		final int height = 40 - 5 * level();
		if (activeDrill == SERVE)
		{
			return new int[] { World.CENTRE_X - 60, World.TOP_SERVICE_LINE, width * 3 / 4, World.NET_Y - World.TOP_SERVICE_LINE };
		}
		final boolean leftSide = activeDrill == FOREHAND || activeDrill == VOLLEY;
		final int y = activeDrill == VOLLEY ? World.NET_Y - 16 - height : World.TOP_BASELINE;
		return new int[] { leftSide ? 60 : 180 - width, y, width, height };
	}

	/** One frame of the drill: 36 while it runs, else the next state. */
	int advance()
	{
		final Graphics g = Layout.graphics;
		if (phase == 3)
		{
			return updateResult(g);
		}
		if ((Layout.keyState & Entity2.FIRE_KEYS) != 0)
		{
			fireBuffer = 4;
		}
		else if (fireBuffer > 0)
		{
			fireBuffer--;
		}
		if ((Layout.keyState & 0x8000) != 0)
		{
			ball = BALLS;
			resolved = true;
			timer = 100;
		}
		play();
		draw(g);
		if (resolved && ++timer > 12)
		{
			if (++ball >= BALLS)
			{
				return finish();
			}
			nextBall();
		}
		return 36;
	}

	private void play()
	{
		final World w = Layout.world;
		movePlayer();
		if (resolved)
		{
			return;
		}
		if (w.hitter < 0)
		{
			if (activeDrill == SERVE && fireBuffer > 0)
			{
				final int[] z = zone();
				w.shoot(0, player.px, player.py, z[0] + z[2] / 2 + aim(z[2] / 2), World.TOP_SERVICE_LINE + 14, 14, true);
				player.animate(4);
				fireBuffer = 0;
			}
			return;
		}
		w.frame++;
		if (w.hitter == 0)
		{
			if (w.frame == w.flight)
			{
				landed(w.toX, w.toY);
			}
			return;
		}
		// Volleys and smashes are hit before the bounce, the other drills after it.
		final boolean inTime = activeDrill >= VOLLEY ? !w.bounced() : w.bounced();
		if (inTime && fireBuffer > 0 && Math.abs(w.ballX() - player.px) <= 18 && Math.abs(w.ballY() - player.py) <= 16)
		{
			final int[] z = zone();
			int ty = z[1] + z[3] / 2;
			if ((Layout.heldKeys & Entity2.UP_KEYS) != 0)
			{
				ty = z[1] + 4;
			}
			else if ((Layout.heldKeys & Entity2.DOWN_KEYS) != 0)
			{
				ty = z[1] + z[3] + 12;
			}
			// A held left or right aims into that side of the court, at the middle of a target
			// against that sideline.
			w.shoot(0, w.ballX(), w.ballY(), World.CENTRE_X + aim(60 - z[2] / 2), ty, 16, false);
			player.animate(w.ballX() >= player.px ? 4 : 5);
			Layout.playSound(2, 1);
			fireBuffer = 0;
		}
		else if (w.ballY() > World.BOTTOM_BASELINE + 30 || w.frame > 3 * w.flight)
		{
			landed(-1, -1);
		}
	}

	/** The aim of a held left or right, with a spread that shrinks with skill. */
	private int aim(final int reach)
	{
		final int spread = Math.max(2, 14 - 2 * player.skills[activeDrill == SERVE ? 0 : 1]);
		final int side = (Layout.heldKeys & Entity2.LEFT_KEYS) != 0 ? -reach : (Layout.heldKeys & Entity2.RIGHT_KEYS) != 0 ? reach : 0;
		return side + Layout.randomRange(-spread, spread);
	}

	private void landed(final int x, final int y)
	{
		final int[] z = zone();
		String call = Layout.getText(3, 12);
		if (x >= z[0] && x <= z[0] + z[2] && y >= z[1] && y <= z[1] + z[3])
		{
			score += 20;
			call = Layout.getText(3, 11);
		}
		else if (Layout.world.inCourt(1, x, y))
		{
			score += 10;
			call = Layout.getText(3, 20);
		}
		Layout.addFloatingText(call, Layout.titleFont, 1, 120, 150, 12, 0);
		Layout.world.hitter = -1;
		resolved = true;
	}

	private void movePlayer()
	{
		if (activeDrill != SERVE || Layout.world.hitter >= 0)
		{
			player.steer(Layout.heldKeys);
		}
	}

	/** The drill is over: keep the best score, unlock the next level, then the result. */
	private int finish()
	{
		final int level = level();
		playedLevel = level;
		final boolean passed = score >= target(level);
		if (passed && level < 4 && unlockedLevels[activeDrill] <= level)
		{
			unlockedLevels[activeDrill] = (byte) (level + 1);
		}
		unlockedLevel = unlockedLevels[activeDrill];
		if (Layout.careerMode)
		{
			Layout.applyTrainingBonus(activeDrill, Math.min(5, score / 40));
			Layout.showResult(true);
			phase = 0;
			return 23;
		}
		if (score > scores[level])
		{
			scores[level] = score;
		}
		Layout.transferRecord(true, 7 + activeDrill);
		// The result menu is drawn over a picture of the drill.
		GameProfile.sceneImage = Layout.createBlankImage(240, 300);
		final Graphics g = GameProfile.sceneImage.getGraphics();
		Layout.world.drawCourt(g);
		final int[] z = zone();
		g.setColor(0xFFD200);
		g.drawRect(z[0], z[1], z[2], z[3]);
		GameProfile.destX = 0;
		GameProfile.destY = 0;
		final boolean next = passed && level < 4;
		menuStates = new int[] { 35, 31, 29, 5 };
		Layout.setMenuData(new String[] { Layout.getText(3, next ? 4 : 3), Layout.getText(3, 5), Layout.getText(3, 6),
				Layout.getText(3, 7) }, new String[4][], new int[4], new int[4], 0, null);
		if (next)
		{
			pendingLevel = (byte) (level + 1);
		}
		phase = 3;
		return 36;
	}

	private int updateResult(final Graphics g)
	{
		Layout.drawScreen(Layout.getText(3, 10), -1, 3);
		Layout.smallFont.setPalette(0);
		Layout.smallFont.drawString(g, new StringBuffer(Layout.getText(3, 0)).append(' ').append(score).append("   ")
				.append(Layout.getText(3, 19)).append(' ').append(scores[playedLevel]).toString(), 120, 40, Graphics.HCENTER | Graphics.TOP);
		final int choice = Layout.updateMenu(-1, 120, 26, 180, true);
		if (choice < 0)
		{
			return 36;
		}
		Layout.clearMenuData();
		phase = 0;
		GameProfile.sceneImage = null;
		final int state = menuStates[choice];
		if (state == 35)
		{
			pendingCount = 1;
			return 35;
		}
		if (state == 5)
		{
			return 5;
		}
		// The lists need the menu texts and sprites again: load them, then open the list.
		Layout.startMatch(state);
		if (state == 31)
		{
			// The level menu's BACK pops the drill list's cursor, as after choosing the drill there.
			Layout.cursor = activeDrill;
			Layout.offset = 0;
			Layout.pushCursor();
		}
		return 8;
	}

	private void draw(final Graphics g)
	{
		final World w = Layout.world;
		w.drawCourt(g);
		final int[] z = zone();
		g.setColor(0xFFD200);
		g.drawRect(z[0], z[1], z[2], z[3]);
		Layout.fillColorRect(0x202020, World.CENTRE_X - 8, World.TOP_BASELINE - 14, 16, 10);
		player.draw(g);
		w.drawBall(g);
		Layout.fillColorRect(0x0A2A5A, 0, 0, 240, 26);
		final PageSource font = Layout.smallFont;
		font.setPalette(0);
		font.drawString(g, new StringBuffer(Layout.getText(3, 14 + activeDrill)).append("  ").append(Layout.getText(3, 2)).append(' ')
				.append(Math.min(ball + 1, BALLS)).append('/').append(BALLS).toString(), 4, 0, Graphics.LEFT | Graphics.TOP);
		font.drawString(g, new StringBuffer(Layout.getText(3, 0)).append(' ').append(score).append("   ").append(Layout.getText(3, 1))
				.append(' ').append(target(level())).toString(), 4, 13, Graphics.LEFT | Graphics.TOP);
		Layout.drawFloatingTexts();
		if (activeDrill == SERVE && w.hitter < 0 && !resolved)
		{
			font.setPalette(Layout.frameCounter % 12 < 6 ? 0 : 1);
			font.drawString(g, Layout.getText(3, 13), 120, 296, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
