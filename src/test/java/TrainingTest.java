/*
 * Plays the training flow through the game's own frame stepping. It goes from the main menu
 * through the drill list and level menu, plays a drill driven by GameHost.bot(), and reaches the
 * result menu, checking scores, unlocked levels, the saved record and career skill points. The
 * tests run in name order, a to f, and each starts from the screen and state the previous one
 * left, so they cannot be reordered or run alone. All input is fed as key masks through
 * GameHost.step after @BeforeClass takes over frame stepping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The training drills, from the training menu to their results, in the main menu and the career. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest
{
	/**
	 * Key mask that confirms the current menu row.
	 */
	private static final int SELECT = 0x10000;

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.takeOverFrames();
	}

	private static void selectRow(final int row) throws Exception
	{
		// At most ten 0x900 presses move the cursor; if the row is still not reached, the current
		// row gets confirmed anyway.
		for (int i = 0; i < 10 && Layout.cursor != row; i++)
		{
			GameHost.step(0x900, 0);
		}
		GameHost.step(SELECT, 0);
	}

	private static void playDrill() throws Exception
	{
		GameHost.stepUntil(36);
		// The bot plays for up to 5000 frames, stopping early once the drill shows its result
		// (phase 3) or the state leaves 36.
		for (int i = 0; i < 5000 && Layout.state == 36 && GameFlow.phase != 3; i++)
		{
			final int keys = GameHost.bot();
			GameHost.step(keys & 0x4020, keys);
		}
	}

	private static Field score() throws Exception
	{
		// score is read and written by reflection on the GameFlow instance held in Layout.flow.
		final Field f = GameFlow.class.getDeclaredField("score");
		f.setAccessible(true);
		return f;
	}

	private static void setScore(final int score) throws Exception
	{
		score().set(Layout.flow, Integer.valueOf(score));
	}

	/** Ends the drill with BACK and waits for its result menu. */
	private static void toTheResult() throws Exception
	{
		GameHost.step(0x8000, 0);
		// Up to 20 idle frames are allowed for the result phase to appear.
		for (int i = 0; i < 20 && GameFlow.phase != 3; i++)
		{
			GameHost.step(0, 0);
		}
	}

	@Test
	public void aDrillIsPlayedAtLevelOneAndItsRecordWritten() throws Exception
	{
		GameHost.stepToMainMenuAction(9);
		GameHost.stepUntil(30);
		selectRow(1);
		GameHost.stepUntil(32);
		assertEquals(0, GameFlow.unlockedLevel);
		selectRow(0);
		playDrill();
		assertEquals(3, GameFlow.phase);
		final int best = GameFlow.scores[0];
		assertTrue("a good result", best >= GameFlow.target(0));
		assertEquals(0, best % 10);
		assertEquals(1, GameFlow.unlockedLevels[1]);
		assertTrue(Layout.hasRecord(8));

		// What the record keeps comes back when the drill is chosen again.
		GameFlow.scores[0] = 0;
		GameFlow.unlockedLevels[1] = 0;
		GameFlow.selectDrill((byte) 1);
		assertEquals(best, GameFlow.scores[0]);
		assertEquals(1, GameFlow.unlockedLevel);
	}

	@Test
	public void bTheResultMenuLeadsToTheLevelMenuWithTheNextLevelOpen() throws Exception
	{
		// Continues from the result menu test a left open, where row 1 leads to the level menu.
		selectRow(1);
		GameHost.stepUntil(32);
		assertEquals(1, GameFlow.unlockedLevel);
		assertEquals(32, Layout.state);
	}

	@Test
	public void cALowerScoreKeepsTheBestAndUnlocksNothing() throws Exception
	{
		final int best = GameFlow.scores[0];
		selectRow(0);
		GameHost.stepUntil(36);
		// The forced score of 10 is below the stored best, so neither the best nor the unlocked
		// level may change.
		setScore(10);
		toTheResult();
		assertEquals(best, GameFlow.scores[0]);
		assertEquals(1, GameFlow.unlockedLevels[1]);
		selectRow(0);
		// Row 0 of the result menu is expected to restart the same drill: state 35, then state 36
		// in phase 1.
		assertEquals("retry", 35, Layout.state);
		GameHost.stepUntil(36);
		assertEquals(1, GameFlow.phase);
	}

	@Test
	public void dBackFromTheResultsLevelMenuGoesToTheDrillList() throws Exception
	{
		toTheResult();
		selectRow(1);
		GameHost.stepUntil(32);
		GameHost.step(0x8000, 0);
		assertEquals(30, Layout.state);
		assertEquals("the cursor back on the drill", 1, Layout.cursor);
		selectRow(3);
		assertEquals("the next drill's level menu", 31, Layout.state);
		GameHost.stepUntil(32);
	}

	@Test
	public void eAnAimedReturnLandsInTheTargetAtLevelThree() throws Exception
	{
		GameHost.step(0x8000, 0);
		selectRow(0);
		GameHost.stepUntil(32);
		selectRow(0);
		// Level three is index 2, just as unlockedLevel 0 stands for level one in test a.
		GameFlow.setLevel((byte) 2);
		GameHost.stepUntil(36);
		final World w = Layout.world;
		final Entity2 user = GameHost.user();
		for (int i = 0; i < 300 && GameFlow.phase == 1 && w.hitter != 0; i++)
		{
			// Right held as the ball comes into reach: the backhand's target lies against the right sideline.
			final int keys = GameHost.bot();
			final boolean hitFrame = w.hitter == 1 && w.bounced() && w.ballY() >= user.py - 30;
			GameHost.step(keys & 0x4020, hitFrame ? 0x2040 | 0x4020 : keys);
		}
		// Idle frames run, up to 100, until the hitter changes from 0, before the score is read.
		for (int i = 0; i < 100 && w.hitter == 0; i++)
		{
			GameHost.step(0, 0);
		}
		assertEquals("twenty for the target", 20, score().getInt(Layout.flow));
	}

	@Test
	public void fACareerDrillRaisesTheSkillsOnTheResultScreen() throws Exception
	{
		GameHost.set("careerMode", Boolean.TRUE);
		Layout.userId = 10;
		final int[] ratings = (int[]) GameHost.get("skillPoints");
		final int before = ratings[0];
		// Cleared so the assertion below shows the career drill unlocking exactly one level.
		GameFlow.unlockedLevels[2] = 0;
		GameFlow.selectDrill((byte) 2);
		GameFlow.setLevel(GameFlow.pendingLevel);
		GameHost.stepUntil(36);
		setScore(200);
		GameHost.step(0x8000, 0);
		GameHost.stepUntil(24);
		// The expected gain is trainingPoints[5] added to the first skill rating.
		assertEquals(before + Layout.trainingPoints[5], ratings[0]);
		assertEquals(1, GameFlow.unlockedLevels[2]);
		GameHost.set("careerMode", Boolean.FALSE);
	}
}
