/*
 * Runs a singles or doubles tennis match frame by frame. loadStep is called repeatedly until it
 * returns -1; it loads texts and the player sprite, builds the world, and then calls start. start
 * creates the players, resumes or clears the GameProfile score sheet, and places everyone for the
 * first serve. Each update goes through the phase cycle SERVING, RALLY and POINT_OVER, which leads
 * back to newPoint. pointWon, gameWon and setWon then carry a point up through the sheet until the
 * match ends. Everything else reads that static sheet, so the order of these calls matters.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A tennis match: loaded in state 8 with target 10, then played one frame at a time in state 11.
 * The user plays player 0 on the near side: the direction keys move, 5 or fire serves and hits,
 * and a held left or right aims the shot. The computer plays the others. The score sheet lives in
 * GameProfile, so that records 4 (career) and 6 (tournament) can save and resume it.
 */
public class Match
{
	/** The court, set before the match loads. */
	static int court;
	/** Set at the end of a match, with the sets of the user's side, then the other side's. */
	static boolean finished;
	/**
	 * Filled from setsWon only when a set ends the match; end() passes it to recordResult, and
	 * draw compares the two entries to pick the winner's text.
	 */
	static int[] scores = new int[2];
	/** True whenever no match runs. */
	static boolean over = true;

	// Statistics, rows of GameProfile.matchStats: one column a side.
	static final int POINTS = 0;
	static final int SERVES_IN = 1;
	static final int ACES = 2;
	static final int GAMES = 3;
	static final int SHOTS = 4;
	static final int ERRORS = 5;
	static final int WINNERS = 6;
	static final int SERVICE_GAMES = 7;
	static final int BREAKS = 8;
	static final int DOUBLE_FAULTS = 9;

	/**
	 * SERVING waits for the serve, RALLY follows the ball in flight, POINT_OVER pauses before
	 * newPoint, and MATCH_OVER waits for a select key.
	 */
	private static final int SERVING = 0;
	private static final int RALLY = 1;
	private static final int POINT_OVER = 2;
	private static final int MATCH_OVER = 3;

	private static final int BACK_KEY = 0x8000;
	/**
	 * 0x14020 is FIRE_KEYS (0x4020) plus 0x10000, so 5/fire or that extra key closes the finished
	 * match.
	 */
	private static final int SELECT_KEYS = 0x14020;

	private static int loadCounter;
	private static PageSource sprite;

	private Entity2[] players;
	private int phase;
	private int timer;
	/**
	 * Faults in the current point: at 2 it is a double fault. It also divides the computer's fault
	 * chance, and pointWon resets it.
	 */
	private int serveFaults;
	/** Per side, which of its players serves next. */
	private final int[] nextServer = new int[2];
	/** Frames left in which a pressed fire still hits. */
	private int fireBuffer;
	/** Set once the computer has decided whether it reaches the ball in flight. */
	private boolean decided;
	/**
	 * Only valid while decided is true; serve, hit and newPoint clear decided, so each shot gets
	 * one fresh decision.
	 */
	private boolean willHit;
	/**
	 * While true, update hands every frame to updatePause and the match stands still.
	 */
	private boolean pausedMenu;

	/** Loads what the match needs: a rising percent, then -1 when done. */
	static int loadStep()
	{
		// Each call runs the next case once; the default case resets the counter so that the next
		// match loads from case 0 again. Case 3 needs the MatchData and World built in case 2.
		switch (loadCounter++)
		{
			case 0:
				Layout.fillColorRect(0x0A2A5A, 0, 0, 240, 300);
				Layout.loadPack("/tx", true);
				Layout.loadTexts(2, Layout.getPackEntry(0, null), Layout.getPackEntry(1, null));
				Layout.closePack();
				return 20;
			case 1:
				// One sprite serves all players; each player draws with the palette slot equal to
				// its index, which start fills with applyPalette.
				sprite = Layout.loadScreenData("/s3", true, 0, true);
				return 50;
			case 2:
				Layout.matchData = new MatchData();
				Layout.world = new World(court, Layout.matchData.doubles);
				Layout.camera = new Camera();
				Layout.profile = new GameProfile();
				return 75;
			case 3:
				Layout.match.start();
				return 100;
			default:
				loadCounter = 0;
				return -1;
		}
	}

	/** The record that keeps a quit tournament (6) or career (4) match, or 0. */
	private static int sheetRecord()
	{
		// Career mode takes precedence over game mode 6.
		return Layout.careerMode ? 4 : Layout.gameMode == 6 ? 6 : 0;
	}

	private void start()
	{
		final MatchData data = Layout.matchData;
		final int count = data.doubles ? 4 : 2;
		players = new Entity2[count];
		Layout.loadPack("/s1", false);
		// A second PageSource, used only for its palettes: getPaletteData picks the colours of a
		// roster id. It is loaded before the pack is closed.
		final PageSource colours = new PageSource();
		colours.load(Layout.getPackEntry(6, null), 0);
		Layout.closePack();
		for (int i = 0; i < count; i++)
		{
			// Side i & 1 puts players 0 and 2 on the near side and 1 and 3 on the far side; player
			// 0 is the user.
			final Entity2 p = new Entity2(i, i & 1, sprite);
			p.id = data.ids[i];
			p.name = data.names[i];
			for (int k = 0; k < 5; k++)
			{
				// Roster id 10 is the career player, whose skills come from Layout.skillLevels
				// rather than the roster table.
				p.skills[k] = p.id == 10 ? Layout.skillLevels[k] : Layout.playerSkills[p.id][k];
			}
			sprite.applyPalette(p.id == 10 ? Entity2.careerPalette() : colours.getPaletteData(p.id), i, null);
			players[i] = p;
		}
		GameProfile.gameLabels = Layout.getTexts(2, 3, 7);
		// Labels start as the normal game labels; gameWon swaps them to tiebreakLabels while a
		// tie-break runs. pointLabel reads indexes 0 to 4.
		GameProfile.pointLabels = GameProfile.gameLabels;
		final int record = sheetRecord();
		// The sheet is cleared when the mode keeps no record, when the record is absent, or when
		// reading it fails; otherwise the saved match resumes.
		if (record == 0 || !Layout.hasRecord(record) || !Layout.transferRecord(false, record))
		{
			clearSheet();
		}
		GameProfile.animation = players[0].cursor;
		GameProfile.shownGame = GameProfile.currentGame;
		finished = false;
		over = false;
		newPoint();
	}

	private static void clearSheet()
	{
		GameProfile.tiebreak = false;
		GameProfile.server = Layout.randomRange(0, 1);
		// Matches the 13 game slots of gamePoints, which currentGame indexes.
		GameProfile.gameColumns = 13;
		GameProfile.currentSet = 0;
		GameProfile.currentGame = 0;
		GameProfile.staminaSpent = 0;
		GameProfile.setsWon[0] = GameProfile.setsWon[1] = 0;
		for (int set = 0; set < 3; set++)
		{
			GameProfile.gamesWon[set][0] = GameProfile.gamesWon[set][1] = 0;
			for (int game = 0; game < 13; game++)
			{
				GameProfile.gamePoints[set][game][0] = GameProfile.gamePoints[set][game][1] = 0;
			}
		}
		for (int i = 0; i < 10; i++)
		{
			GameProfile.matchStats[i][0] = GameProfile.matchStats[i][1] = 0;
		}
	}

	private static byte[] points()
	{
		return GameProfile.gamePoints[GameProfile.currentSet][GameProfile.currentGame];
	}

	private static byte[] games()
	{
		return GameProfile.gamesWon[GameProfile.currentSet];
	}

	/** Puts the players in place for the next serve. */
	private void newPoint()
	{
		final int serving = GameProfile.server;
		final byte[] p = points();
		// Even points are served from the server's right half: larger x at the bottom, smaller at the top.
		final boolean rightHalf = ((p[0] + p[1]) & 1) == 0;
		// Example: at 0-0 the sum is even, so rightHalf is true. For server 0 (bottom) this gives
		// CENTRE_X + 30; for server 1 it gives CENTRE_X - 30. The receiver stands at the mirror
		// image of this spot.
		final int serverX = (rightHalf == (serving == 0)) ? World.CENTRE_X + 30 : World.CENTRE_X - 30;
		for (int i = 0; i < players.length; i++)
		{
			final Entity2 pl = players[i];
			// Only in doubles: a player whose pair index (i >> 1) is not its side's next server
			// stands at the service line instead of the baseline.
			final boolean front = players.length == 4 && (i >> 1) != nextServer[pl.side];
			pl.homeX = players.length == 4 ? (i < 2 ? 90 : 150) : World.CENTRE_X;
			pl.px = pl.homeX;
			pl.py = baseline(pl.side) + (pl.side == 0 ? 10 : -6);
			if (pl.side == serving)
			{
				if (!front)
				{
					pl.px = serverX;
				}
			}
			else if (!front)
			{
				pl.px = 2 * World.CENTRE_X - serverX;
			}
			if (front)
			{
				pl.py = pl.side == 0 ? World.BOTTOM_SERVICE_LINE + 10 : World.TOP_SERVICE_LINE - 10;
			}
			pl.animate(0);
		}
		Layout.world.hitter = -1;
		phase = SERVING;
		timer = 0;
		decided = false;
	}

	private static int baseline(final int side)
	{
		return side == 0 ? World.BOTTOM_BASELINE : World.TOP_BASELINE;
	}

	private Entity2 server()
	{
		final int side = GameProfile.server;
		// The side's player chosen by nextServer, e.g. side 1 with nextServer 1 is player 3.
		return players[side + 2 * (players.length == 4 ? nextServer[side] : 0)];
	}

	/** One frame of the match: -1 while it runs, else the next state. */
	int update()
	{
		final Graphics g = Layout.graphics;
		if (pausedMenu)
		{
			return updatePause(g);
		}
		// The pause menu opens on the back key or a selection, except once the match is over, and
		// that frame is not drawn.
		if (phase != MATCH_OVER && ((Layout.keyState & BACK_KEY) != 0 || Layout.checkSelection()))
		{
			pausedMenu = true;
			Layout.setMenuData(Layout.getTexts(2, 0, 1), new String[][] { null, null }, new int[2], new int[2], 0, null);
			return -1;
		}
		// A press keeps the hit alive for four more frames, so pressing slightly before the ball
		// is in reach still counts.
		if ((Layout.keyState & Entity2.FIRE_KEYS) != 0)
		{
			fireBuffer = 4;
		}
		else if (fireBuffer > 0)
		{
			fireBuffer--;
		}
		switch (phase)
		{
			case SERVING:
				updateServe();
				break;
			case RALLY:
				updateRally();
				break;
			case POINT_OVER:
				// The wait ends when the timer passes 18; fault() starts it at 6 for a shorter
				// pause before the second serve.
				if (++timer > 18)
				{
					newPoint();
				}
				break;
			default:
				// Select only counts after more than 12 frames of MATCH_OVER.
				if (++timer > 12 && (Layout.keyState & SELECT_KEYS) != 0)
				{
					return end();
				}
				break;
		}
		draw(g);
		return -1;
	}

	private int end()
	{
		if (Layout.gameMode == 6 || Layout.careerMode)
		{
			Layout.recordResult(scores[0], scores[1]);
			return 16;
		}
		return 5;
	}

	private int updatePause(final Graphics g)
	{
		draw(g);
		Layout.fillColorRect(0x0A2A5A, 32, 110, 176, 80);
		Layout.smallFont.setPalette(0);
		Layout.smallFont.drawString(g, Layout.getText(2, 2), 120, 114, Graphics.HCENTER | Graphics.TOP);
		final int choice = Layout.updateMenu(-1, 145, 24, 160, true);
		Layout.drawTopLabels(-1, 3, true);
		// Choice -2 or 0 resumes play. Choice 1 saves the sheet, so start() can resume it from the
		// record, and leaves for state 5.
		if (choice == -2 || choice == 0)
		{
			pausedMenu = false;
			Layout.clearMenuData();
		}
		else if (choice == 1)
		{
			Layout.clearMenuData();
			if (sheetRecord() != 0)
			{
				Layout.transferRecord(true, sheetRecord());
			}
			return 5;
		}
		return -1;
	}

	private void updateServe()
	{
		final Entity2 s = server();
		timer++;
		// The user's serve goes on a fresh fire press from keyState, not on the fire buffer.
		if (s.x == 0)
		{
			// The user may step along the baseline before serving.
			if ((Layout.heldKeys & Entity2.LEFT_KEYS) != 0)
			{
				s.px = Math.max(Layout.world.left, s.px - 2);
			}
			else if ((Layout.heldKeys & Entity2.RIGHT_KEYS) != 0)
			{
				s.px = Math.min(Layout.world.right, s.px + 2);
			}
			if ((Layout.keyState & Entity2.FIRE_KEYS) != 0)
			{
				serve(s, true);
			}
		}
		else if (timer > 14)
		{
			final int[] faultChance = { 25, 15, 8 };
			// The serve is good when a roll of 0..99 reaches faultChance / (faults + 1) - serve
			// skill. Example: at difficulty 0 with skill 3 the bar is 22 on the first serve and 25
			// / 2 - 3 = 9 on the second.
			serve(s, Layout.randomRange(0, 99) >= faultChance[Layout.matchData.difficulty] / (serveFaults + 1) - s.skills[0]);
		}
		moveComputers();
	}

	/** Serves into the diagonal service box, or just out of it when good is false. */
	private void serve(final Entity2 s, final boolean good)
	{
		final int target = 1 - s.side;
		// A server right of centre serves to the smaller-x box, giving the diagonal.
		final boolean toRight = s.px > World.CENTRE_X;
		final int sign = toRight ? -1 : 1;
		int tx = World.CENTRE_X + sign * (good ? Layout.randomRange(12, 48) : 70);
		if (s.x == 0 && (Layout.heldKeys & (Entity2.LEFT_KEYS | Entity2.RIGHT_KEYS)) != 0)
		{
			// A held key pushes the serve towards that side. With sign -1, left gives 50 px off
			// centre (wide) and right gives 10 (near the centre line).
			tx = World.CENTRE_X + sign * ((Layout.heldKeys & Entity2.LEFT_KEYS) != 0 == (sign < 0) ? 50 : 10);
		}
		final int ty = target == 1 ? World.TOP_SERVICE_LINE + 12 : World.BOTTOM_SERVICE_LINE - 12;
		// A higher serve skill gives a shorter flight: skill 6 lands in 10 frames.
		Layout.world.shoot(s.side, s.px, s.py, tx, ty, 16 - s.skills[0], true);
		s.animate(4);
		Layout.playSound(2, 1);
		phase = RALLY;
		decided = false;
	}

	private void updateRally()
	{
		final World w = Layout.world;
		w.frame++;
		// The landing is judged once, on the frame the flight ends. A serve must fall in the box
		// diagonal to the half it was hit from.
		if (w.frame == w.flight)
		{
			final int target = 1 - w.hitter;
			final boolean in = w.serve
					? w.inServiceBox(target, w.fromX <= World.CENTRE_X, w.toX, w.toY)
					: w.inCourt(target, w.toX, w.toY);
			if (!in)
			{
				if (w.serve)
				{
					fault();
				}
				else
				{
					GameProfile.matchStats[ERRORS][w.hitter]++;
					call(Layout.getText(2, 15));
					pointWon(target);
				}
				return;
			}
			if (w.serve)
			{
				GameProfile.matchStats[SERVES_IN][w.hitter]++;
			}
		}
		// Only the side the ball travels to may hit, and only after the bounce.
		final int side = 1 - w.hitter;
		if (w.bounced())
		{
			for (int i = 0; i < players.length; i++)
			{
				final Entity2 p = players[i];
				if (p.side == side && reaches(p) && (p.x == 0 ? fireBuffer > 0 : computerHits(p)))
				{
					hit(p);
					return;
				}
			}
			// A ball that passes 34 px beyond the receiver's baseline unreturned wins the point
			// for the hitter, counted as an ace when it was a serve.
			if (side == 0 ? w.ballY() > World.BOTTOM_BASELINE + 34 : w.ballY() < World.TOP_BASELINE - 34)
			{
				GameProfile.matchStats[w.serve ? ACES : WINNERS][w.hitter]++;
				call(Layout.getText(2, w.serve ? 16 : 22));
				pointWon(w.hitter);
				return;
			}
		}
		moveComputers();
	}

	private void fault()
	{
		final World w = Layout.world;
		// On the first fault, POINT_OVER with the timer at 6 re-serves after 13 frames, keeping
		// serveFaults at 1; a second fault loses the point.
		if (++serveFaults == 2)
		{
			GameProfile.matchStats[DOUBLE_FAULTS][w.hitter]++;
			call(Layout.getText(2, 14));
			pointWon(1 - w.hitter);
			return;
		}
		call(Layout.getText(2, 13));
		phase = POINT_OVER;
		timer = 6;
	}

	private boolean reaches(final Entity2 p)
	{
		final World w = Layout.world;
		// The reach box is 18 px across either way and 14 px up or down.
		return Math.abs(w.ballX() - p.px) <= 18 && Math.abs(w.ballY() - p.py) <= 14;
	}

	/** The computer decides once per shot whether it gets to the ball: better on harder levels. */
	private boolean computerHits(final Entity2 p)
	{
		if (!decided)
		{
			final int[] chance = { 72, 84, 93 };
			decided = true;
			// Example: difficulty 1 with speed skill 3 hits when the roll is below 84 + 3 = 87, or
			// 92 in a hard final.
			willHit = Layout.randomRange(0, 99) < chance[Layout.matchData.difficulty] + p.skills[4] + (Layout.matchData.hardFinal ? 5 : 0);
		}
		return willHit;
	}

	private Entity2 nearest(final int side, final int x)
	{
		Entity2 best = null;
		for (int i = 0; i < players.length; i++)
		{
			// A strict comparison means that, on a tie, the earlier player in the array is kept.
			if (players[i].side == side && (best == null || Math.abs(players[i].px - x) < Math.abs(best.px - x)))
			{
				best = players[i];
			}
		}
		return best;
	}

	private void hit(final Entity2 p)
	{
		final World w = Layout.world;
		final int target = 1 - p.side;
		final boolean forehand = w.ballX() >= p.px;
		// The forehand skill (index 1) applies when the ball is at or right of the player;
		// otherwise the backhand skill (index 2) applies.
		final int skill = p.skills[forehand ? 1 : 2];
		int tx = Layout.randomRange(w.left + 24, w.right - 24);
		int ty = target == 1 ? Layout.randomRange(World.TOP_BASELINE + 10, World.NET_Y - 40) : Layout.randomRange(World.NET_Y + 40, World.BOTTOM_BASELINE - 10);
		// The user's held left or right aims 8 px inside that sideline. The computer instead
		// misses wide, 10 px outside the court, with a chance of error[difficulty] - skill
		// percent.
		if (p.x == 0)
		{
			if ((Layout.heldKeys & Entity2.LEFT_KEYS) != 0)
			{
				tx = w.left + 8;
			}
			else if ((Layout.heldKeys & Entity2.RIGHT_KEYS) != 0)
			{
				tx = w.right - 8;
			}
		}
		else
		{
			final int[] error = { 16, 10, 5 };
			if (Layout.randomRange(0, 99) < error[Layout.matchData.difficulty] - skill)
			{
				tx = Layout.randomRange(0, 1) == 0 ? w.left - 10 : w.right + 10;
			}
		}
		final int distance = Layout.sqrt((long) (tx - p.px) * (tx - p.px) + (long) (ty - p.py) * (ty - p.py), 8);
		// The flight in frames is the distance divided by 7 + skill / 2, so better players hit
		// faster. For example, a distance of 160 with skill 4 takes 17 frames.
		w.shoot(p.side, w.ballX(), w.ballY(), tx, ty, distance / (7 + skill / 2), false);
		GameProfile.matchStats[SHOTS][p.side]++;
		GameProfile.staminaSpent++;
		p.animate(forehand ? 4 : 5);
		Layout.playSound(2, 1);
		fireBuffer = 0;
		// Cleared so that the computer decides afresh whether it reaches the next shot.
		decided = false;
	}

	/** The computer's players go for the ball coming to them and back home otherwise. */
	private void moveComputers()
	{
		final World w = Layout.world;
		// The percent chance, per frame and difficulty, that a computer player moves at all.
		final int[] pace = { 60, 80, 100 };
		Entity2 chaser = null;
		if (w.hitter >= 0 && phase == RALLY)
		{
			// During a rally, the receiving player nearest the landing x chases the ball; all the
			// others head home.
			chaser = nearest(1 - w.hitter, w.toX);
		}
		for (int i = 0; i < players.length; i++)
		{
			final Entity2 p = players[i];
			if (p.x == 0)
			{
				moveUser(p);
				continue;
			}
			int tx = p.homeX;
			int ty = p.py;
			if (p == chaser)
			{
				// It meets the ball a little behind its bounce, stood aside for a forehand.
				final int base = baseline(p.side);
				// The computer aims for 30 px past the bounce, capped 20 px behind its own
				// baseline on the near side and 12 px on the far side. It then takes the shot
				// line's x at that y, 8 px to the left.
				ty = p.side == 0 ? Math.min(base + 20, w.toY + 30) : Math.max(base - 12, w.toY - 30);
				tx = w.fromX + (w.toX - w.fromX) * (ty - w.fromY) / (w.toY - w.fromY) - 8;
			}
			// A computer server stays still until it serves.
			if (phase == SERVING && p == server())
			{
				continue;
			}
			final int before = p.px;
			if (Layout.randomRange(0, 99) < pace[Layout.matchData.difficulty])
			{
				p.moveTowards(Math.max(10, Math.min(230, tx)), ty);
			}
			if (p.swing == 0)
			{
				p.animate(p.px != before ? 1 : 0);
			}
		}
	}

	private void moveUser(final Entity2 p)
	{
		// The user's own server does not steer during the serve; updateServe moves it along the
		// baseline instead.
		if (phase != SERVING || p != server())
		{
			p.steer(Layout.heldKeys);
		}
	}

	private static void call(final String text)
	{
		Layout.addFloatingText(text, Layout.titleFont, 1, 120, 170, 16, 0);
	}

	/** A point to side: the score of the game, then of the set and the match. */
	void pointWon(final int side)
	{
		final byte[] p = points();
		final int other = 1 - side;
		GameProfile.matchStats[POINTS][side]++;
		GameProfile.staminaSpent += 2;
		Layout.world.hitter = -1;
		serveFaults = 0;
		p[side]++;
		phase = POINT_OVER;
		timer = 0;
		if (GameProfile.tiebreak)
		{
			// The first to 7 with a 2-point lead wins the tie-break. The serve changes when the
			// point total becomes odd: after points 1, 3, 5 and so on.
			if (p[side] >= 7 && p[side] - p[other] >= 2)
			{
				gameWon(side);
			}
			else if (((p[0] + p[1]) & 1) == 1)
			{
				// In a tie-break the serve changes after the first point, then every two.
				serverDone();
			}
			return;
		}
		if (p[side] >= 4 && p[side] - p[other] >= 2)
		{
			gameWon(side);
		}
		else if (p[0] >= 3 && p[1] >= 3)
		{
			// From 3-3 on, an even score calls text 8 and an uneven one text 9.
			call(Layout.getText(2, p[0] == p[1] ? 8 : 9));
		}
	}

	private void serverDone()
	{
		final int serving = GameProfile.server;
		if (players.length == 4)
		{
			nextServer[serving] ^= 1;
		}
		GameProfile.server = 1 - serving;
	}

	private void gameWon(final int side)
	{
		final byte[] g = games();
		final int other = 1 - side;
		GameProfile.matchStats[GAMES][side]++;
		GameProfile.matchStats[side == GameProfile.server ? SERVICE_GAMES : BREAKS][side]++;
		g[side]++;
		call(Layout.getText(2, 10));
		final int needed = Layout.matchData.gamesPerSet;
		// && binds tighter than ||, so either a won tie-break game or the needed games with a
		// 2-game lead take the set. With 6 games needed, 6-4 wins the set, 6-5 plays on, and 6-6
		// starts a tie-break.
		if (GameProfile.tiebreak || g[side] >= needed && g[side] - g[other] >= 2)
		{
			setWon(side);
		}
		else
		{
			GameProfile.tiebreak = g[0] == needed && g[1] == needed;
			// With 6 games a set, at most 13 games (6-6 plus the tie-break) fill the 13 game
			// slots.
			GameProfile.currentGame++;
		}
		GameProfile.pointLabels = GameProfile.tiebreak ? GameProfile.tiebreakLabels : GameProfile.gameLabels;
		GameProfile.shownGame = GameProfile.currentGame;
		// The serve changes after every game, including the tie-break.
		serverDone();
	}

	private void setWon(final int side)
	{
		GameProfile.tiebreak = false;
		GameProfile.setsWon[side]++;
		call(Layout.getText(2, 11));
		if (GameProfile.setsWon[side] >= Layout.matchData.setsToWin)
		{
			finished = true;
			scores[0] = GameProfile.setsWon[0];
			scores[1] = GameProfile.setsWon[1];
			phase = MATCH_OVER;
			timer = 0;
			return;
		}
		// A new set starts its game count at 0; gamesWon holds three sets.
		GameProfile.currentSet++;
		GameProfile.currentGame = 0;
	}

	private String pointLabel(final int side)
	{
		final byte[] p = points();
		if (GameProfile.tiebreak)
		{
			return String.valueOf(p[side]);
		}
		if (p[0] >= 3 && p[1] >= 3)
		{
			// From 3-3 on, the leading side shows label 4, while an equal score or the trailing
			// side shows label 3.
			return GameProfile.pointLabels[p[side] > p[1 - side] ? 4 : 3];
		}
		return GameProfile.pointLabels[Math.min(3, p[side])];
	}

	private void draw(final Graphics g)
	{
		final World w = Layout.world;
		w.drawCourt(g);
		// The keys are y positions, so the players and the ball are ordered by depth; the ball
		// gets -1 when none is in flight.
		final Object[] things = new Object[players.length + 1];
		final int[] keys = new int[things.length];
		for (int i = 0; i < players.length; i++)
		{
			things[i] = players[i];
			keys[i] = players[i].py;
		}
		things[players.length] = w;
		keys[players.length] = w.hitter >= 0 ? w.ballY() : -1;
		Layout.sortByKeys(things, keys, 0, things.length - 1);
		for (int i = 0; i < things.length; i++)
		{
			if (things[i] == w)
			{
				w.drawBall(g);
			}
			else
			{
				((Entity2) things[i]).draw(g);
			}
		}
		drawScore(g);
		Layout.drawFloatingTexts();
		if (phase == SERVING && server().x == 0)
		{
			Layout.smallFont.setPalette(timer % 12 < 6 ? 0 : 1);
			Layout.smallFont.drawString(g, Layout.getText(2, 19), 120, 290, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (phase == MATCH_OVER)
		{
			final StringBuffer text = new StringBuffer(Layout.getText(2, scores[0] > scores[1] ? 17 : 18));
			for (int set = 0; set <= GameProfile.currentSet; set++)
			{
				text.append(set == 0 ? "  " : ", ").append(GameProfile.gamesWon[set][0]).append('-').append(GameProfile.gamesWon[set][1]);
			}
			Layout.drawMessageBox(text.toString(), false);
			Layout.drawTopLabels(-1, 1, true);
		}
	}

	private void drawScore(final Graphics g)
	{
		Layout.fillColorRect(0x0A2A5A, 0, 0, 240, 26);
		final PageSource font = Layout.smallFont;
		for (int side = 0; side < 2; side++)
		{
			// The user's side is shown on the lower row and the far side on the top row.
			final int y = side == 1 ? 0 : 13;
			final String name = players.length == 4
					? new StringBuffer(players[side].name).append(" / ").append(players[side + 2].name).toString() : players[side].name;
			// The serving side's name is drawn in palette 1.
			font.setPalette(side == GameProfile.server ? 1 : 0);
			font.drawString(g, name, 4, y, Graphics.LEFT | Graphics.TOP);
			font.setPalette(0);
			font.drawString(g, String.valueOf(GameProfile.setsWon[side]), 176, y, Graphics.RIGHT | Graphics.TOP);
			font.drawString(g, String.valueOf(games()[side]), 198, y, Graphics.RIGHT | Graphics.TOP);
			if (phase != MATCH_OVER)
			{
				font.drawString(g, pointLabel(side), 236, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	static void cleanup()
	{
		// Resets the statics, so the next match loads from case 0 and draw code sees no world.
		over = true;
		loadCounter = 0;
		sprite = null;
		GameProfile.animation = null;
		GameProfile.shownGame = -1;
		Layout.world = null;
		Layout.camera = null;
		Layout.matchData = null;
		Layout.clearTexts(2);
	}
}
