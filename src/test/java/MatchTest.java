/*
 * Drives Layout and Match from the test thread once takeOverFrames has stopped the game loop, so
 * each GameHost.step paints one frame and matches run faster than real time. The tests run in name
 * order and build on one another. The tournament that c saves is resumed by d, and the exhibition
 * that f launches is continued by g. Scoring is checked by calling Match's pointWon directly, and
 * whole matches are played by GameHost's bot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Matches of every mode, played through Layout and Match, and the scoring rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest
{
	/**
	 * Key masks in the form step takes them; these are the same values as MenuFlowTest's SELECT
	 * and BACK.
	 */
	private static final int SELECT = 0x10000;
	private static final int BACK = 0x8000;

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.toMainMenu();
		// From here on, frames advance only through GameHost.step, so each test sets the pace
		// itself.
		GameHost.takeOverFrames();
	}

	/** Settings {mode, difficulty, games index, sets index, court} and the four players, then launchMatch. */
	private static void launch(final int gameMode, final int[] slots) throws Exception
	{
		Layout.gameMode = gameMode;
		System.arraycopy(slots, 0, Layout.matchSettings, 0, 5);
		Layout.userId = 0;
		Layout.opponentId = 1;
		Layout.partnerId = 2;
		Layout.opponentPartnerId = 3;
		// launchMatch is found by name and invoked with no instance. Loading frames are then
		// painted until state 11, where the match is in play.
		GameHost.call("launchMatch");
		GameHost.stepUntil(11);
	}

	private static void pointWon(final int side, final int times) throws Exception
	{
		// Scores a point for side 0, the user's side, or side 1 without playing it. Each call goes
		// through the match's own scoring code.
		final Method m = Match.class.getDeclaredMethod("pointWon", int.class);
		m.setAccessible(true);
		for (int i = 0; i < times; i++)
		{
			m.invoke(Layout.match, Integer.valueOf(side));
			// The calls of the point float away before the next point, as in play.
			for (int frame = 0; frame < 17; frame++)
			{
				GameHost.step(0, 0);
			}
		}
	}

	private static void winTheMatch() throws Exception
	{
		// Gives points to side 0 until Match.finished is set, with 100 points as the bound on the
		// loop. SELECT then leaves the result screen.
		for (int i = 0; i < 100 && !Match.finished; i++)
		{
			pointWon(0, 1);
		}
		GameHost.step(SELECT, 0);
	}

	private static void toTheBracketMatch() throws Exception
	{
		// SELECT leaves the bracket screen at state 18, and the match loads until play starts at
		// state 11.
		GameHost.step(SELECT, 0);
		GameHost.stepUntil(11);
	}

	@Test
	public void aQuickMatchIsPlayedToItsEndAndGoesBackToTheMainMenu() throws Exception
	{
		// Action 4 on the main menu is the quick match, which the bot plays. The asserts show that
		// one set is played in total and that the game ends at state 5 with Match.over set.
		GameHost.stepToMainMenuAction(4);
		GameHost.stepUntil(11);
		assertEquals(4, Layout.gameMode);
		assertFalse(Match.over);
		GameHost.playWhile(11, 30000);
		assertTrue(Match.finished);
		assertEquals(1, Match.scores[0] + Match.scores[1]);
		assertEquals(5, Layout.state);
		assertTrue(Match.over);
		GameHost.stepUntil(7);
	}

	@Test
	public void bAnExhibitionDoublesMatchIsPlayedToItsEnd() throws Exception
	{
		// The settings are doubles (slot 0 is 1), difficulty 1, and court 2, which the world takes
		// from the fifth setting.
		launch(5, new int[] { 1, 1, 0, 0, 2 });
		assertEquals(2, Layout.world.court);
		GameHost.playWhile(11, 30000);
		assertTrue(Match.finished);
		assertEquals(5, Layout.state);
		GameHost.stepUntil(7);
	}

	@Test
	public void cATournamentMatchGoesBackToTheBracketWithItsResult() throws Exception
	{
		Layout.gameMode = 6;
		GameHost.set("careerMode", Boolean.FALSE);
		System.arraycopy(new int[] { 0, 0, 0, 0, 0 }, 0, Layout.matchSettings, 0, 5);
		// This sets up a tournament outside career mode. startGame and placeSlot put user 0 into
		// the bracket, and enterBattle with TRUE starts the bracket anew at state 18.
		GameHost.call("startGame", Integer.valueOf(3));
		Layout.userId = 0;
		GameHost.call("placeSlot", Integer.valueOf(8), Integer.valueOf(0), Integer.valueOf(-1));
		GameHost.call("enterBattle", Boolean.TRUE);
		assertEquals(18, Layout.state);
		toTheBracketMatch();
		GameHost.playWhile(11, 30000);
		// A tournament match ends at state 16 instead of 5, and further frames return to the
		// bracket.
		assertEquals(16, Layout.state);
		GameHost.stepUntil(18);
		// lastResult is 1 for a win and -1 for a loss, and only a win counts as a round played.
		// Record 5 holds the tournament, and record 6, which holds an unfinished match, is absent
		// after a finished one.
		final int won = Match.scores[0] > Match.scores[1] ? 1 : -1;
		assertEquals(won, ((Integer) GameHost.get("lastResult")).intValue());
		assertEquals(won == 1 ? 1 : 0, Layout.roundsPlayed);
		assertTrue(Layout.hasRecord(5));
		assertFalse(Layout.hasRecord(6));
	}

	@Test
	public void dQuittingATournamentMatchKeepsItsScoreForLater() throws Exception
	{
		GameHost.call("resetState");
		GameHost.call("enterBattle", Boolean.TRUE);
		toTheBracketMatch();
		// Four points to the user win the first game at love, and the fifth point starts the next
		// game. The opponent's two points leave games at {1, 0}, game points at {1, 2}, and 7
		// points in the statistics.
		pointWon(0, 5);
		pointWon(1, 2);
		final byte[] games = (byte[]) GameProfile.gamesWon[0].clone();
		final byte[] points = (byte[]) GameProfile.gamePoints[0][GameProfile.currentGame].clone();
		// BACK, DOWN and SELECT quit from the pause menu. The match is saved as record 6, and the
		// game goes to state 5.
		GameHost.step(BACK, 0);
		GameHost.step(0x900, 0);
		GameHost.step(SELECT, 0);
		assertEquals(5, Layout.state);
		assertTrue(Layout.hasRecord(6));
		GameHost.stepUntil(7);

		Layout.gameMode = 6;
		// enterBattle with FALSE resumes from the saved records. The games, the points and the 7
		// counted points therefore come back exactly as they were before quitting.
		GameHost.call("enterBattle", Boolean.FALSE);
		toTheBracketMatch();
		assertArrayEquals(games, GameProfile.gamesWon[0]);
		assertArrayEquals(points, GameProfile.gamePoints[0][GameProfile.currentGame]);
		assertEquals(7, GameProfile.matchStats[Match.POINTS][0] + GameProfile.matchStats[Match.POINTS][1]);
		GameHost.playWhile(11, 30000);
		assertEquals(16, Layout.state);
		assertFalse(Layout.hasRecord(6));
		GameHost.stepUntil(18);
	}

	@Test
	public void eACareerMatchCountsIntoTheCareer() throws Exception
	{
		GameHost.set("careerMode", Boolean.TRUE);
		Layout.gameMode = 7;
		// The career player's id, name and five skills are set directly instead of through the
		// creation screens. enterLevel then opens the bracket at state 18.
		Layout.userId = 10;
		Layout.playerNames[10] = "ANNA";
		System.arraycopy(new int[] { 2, 2, 2, 2, 2 }, 0, Layout.skillLevels, 0, 5);
		GameHost.set("gridRow", Byte.valueOf((byte) 0));
		GameHost.set("gridColumn", Byte.valueOf((byte) 0));
		Layout.matchSettings[0] = 0;
		GameHost.call("enterLevel", Boolean.TRUE);
		assertEquals(18, Layout.state);
		toTheBracketMatch();
		pointWon(1, 3);
		GameHost.playWhile(11, 30000);
		assertEquals(16, Layout.state);
		// Entries 2 and 3 of careerStats receive each side's set score from the match. The test
		// also expects fatigue to rise and record 3 to be written.
		final byte[] careerStats = (byte[]) GameHost.get("careerStats");
		assertEquals(Match.scores[0], careerStats[2]);
		assertEquals(Match.scores[1], careerStats[3]);
		assertTrue(((Short) GameHost.get("fatigue")).intValue() > 0);
		assertTrue(Layout.hasRecord(3));
		GameHost.stepUntil(18);
		// Career mode is switched off again because the game state is shared by every later test
		// in this JVM.
		GameHost.set("careerMode", Boolean.FALSE);
	}

	@Test
	public void fAGameNeedsTwoPointsMoreWithDeuceAndAdvantage() throws Exception
	{
		Layout.gameMode = 5;
		// showMainMenu leaves the previous match. The settings are games index 0 and sets index 1,
		// which g shows to be sets of two games in a best-of-three match.
		GameHost.call("showMainMenu", Boolean.FALSE);
		launch(5, new int[] { 0, 0, 0, 1, 0 });
		// gamePoints count raw points, so deuce shows as {3, 3}. From there the score goes 4-3
		// (advantage), 4-4 (deuce again), and 6-4 (game).
		pointWon(0, 3);
		pointWon(1, 3);
		assertArrayEquals(new byte[] { 3, 3 }, GameProfile.gamePoints[0][0]);
		pointWon(0, 1);
		pointWon(1, 1);
		assertEquals("deuce again: no game yet", 0, GameProfile.gamesWon[0][0] + GameProfile.gamesWon[0][1]);
		pointWon(0, 2);
		assertArrayEquals(new byte[] { 1, 0 }, GameProfile.gamesWon[0]);
		assertEquals(1, GameProfile.currentGame);
		assertEquals(1, GameProfile.matchStats[Match.GAMES][0]);
	}

	@Test
	public void gASetIsTwoGamesClearOrATieBreakAndTheMatchBestOfThree() throws Exception
	{
		// This continues f's match at games {1, 0}. Four points each make {1, 1} and then {2, 1},
		// which is not yet a set, because a set needs two clear games. Four more points make {2,
		// 2} and start the tie-break.
		pointWon(1, 4);
		pointWon(0, 4);
		assertArrayEquals(new byte[] { 2, 1 }, GameProfile.gamesWon[0]);
		assertEquals(0, GameProfile.setsWon[0]);
		pointWon(1, 4);
		assertTrue("2-2 with sets of 2 games: tie-break", GameProfile.tiebreak);
		// The tie-break also needs two clear points. At 6-6, one point gives 7-6 and play goes on,
		// and a second point gives 8-6, which wins the set 3-2.
		pointWon(0, 6);
		pointWon(1, 6);
		pointWon(0, 1);
		assertTrue(GameProfile.tiebreak);
		pointWon(0, 1);
		assertArrayEquals(new byte[] { 1, 0 }, GameProfile.setsWon);
		assertArrayEquals(new byte[] { 3, 2 }, GameProfile.gamesWon[0]);
		assertFalse(GameProfile.tiebreak);
		assertEquals(1, GameProfile.currentSet);

		// Eight points are two games, so each call wins a set of two games at love. Sets go to 1-1
		// and then to 2-1, which ends the match.
		pointWon(1, 8);
		assertArrayEquals(new byte[] { 1, 1 }, GameProfile.setsWon);
		assertFalse(Match.finished);
		pointWon(0, 8);
		assertTrue(Match.finished);
		assertArrayEquals(new int[] { 2, 1 }, Match.scores);
		// SELECT leaves the result, and at most 100 frames are painted until state 11 is left for
		// state 5.
		GameHost.step(SELECT, 0);
		GameHost.playWhile(11, 100);
		assertEquals(5, Layout.state);
	}

	@Test
	public void hWinningEveryRoundWinsTheTournament() throws Exception
	{
		// This starts from the main menu that g's match returned to. A fresh three-round
		// tournament is set up, and each round is won outright.
		GameHost.stepUntil(7);
		Layout.gameMode = 6;
		System.arraycopy(new int[] { 0, 0, 0, 0, 0 }, 0, Layout.matchSettings, 0, 5);
		GameHost.call("startGame", Integer.valueOf(3));
		GameHost.call("placeSlot", Integer.valueOf(8), Integer.valueOf(0), Integer.valueOf(-1));
		GameHost.call("enterBattle", Boolean.TRUE);
		for (int round = 1; round <= 3; round++)
		{
			toTheBracketMatch();
			winTheMatch();
			assertEquals(16, Layout.state);
			GameHost.stepUntil(18);
			assertEquals(round, Layout.roundsPlayed);
		}
		GameHost.step(SELECT, 0);
		GameHost.stepUntil(7);
		// SELECT after the last round returns to the main menu, and the tournament record is
		// deleted.
		assertFalse("the finished tournament is not kept", Layout.hasRecord(5));
	}

	@Test
	public void iACareerTournamentWonRaisesTitlesAndRating() throws Exception
	{
		GameHost.set("careerMode", Boolean.TRUE);
		Layout.gameMode = 7;
		Layout.userId = 10;
		// The careerStats array is read once before the tournament and checked again afterwards,
		// so the added title has to be written into this same array.
		final byte[] careerStats = (byte[]) GameHost.get("careerStats");
		final int titles = careerStats[1];
		final int progress = ((Integer) GameHost.get("progressPoints")).intValue();
		GameHost.set("gridRow", Byte.valueOf((byte) 0));
		GameHost.set("gridColumn", Byte.valueOf((byte) 0));
		GameHost.call("enterLevel", Boolean.TRUE);
		for (int round = 1; round <= 3; round++)
		{
			toTheBracketMatch();
			winTheMatch();
			GameHost.stepUntil(18);
		}
		GameHost.step(SELECT, 0);
		GameHost.stepUntil(24);
		assertEquals("a title", titles + 1, careerStats[1]);
		// The 400 frames let the results screen add the rating points to progressPoints before
		// SELECT moves on to state 22.
		for (int i = 0; i < 400; i++)
		{
			GameHost.step(0, 0);
		}
		assertTrue("rating points counted in", ((Integer) GameHost.get("progressPoints")).intValue() > progress);
		assertTrue("stamina spent", ((Byte) GameHost.get("staminaPercent")).intValue() < 100);
		GameHost.step(SELECT, 0);
		GameHost.stepUntil(22);
		// Career mode is switched off so that later tests start outside it.
		GameHost.set("careerMode", Boolean.FALSE);
	}
}
