/**
 * The settings of one match, taken from what the menus chose: the players on each side, the
 * games a set needs, the sets the match needs and how well the computer plays.
 */
public class MatchData
{
	/** Ids by player index: 0 the user, 1 the opponent, 2 the user's partner, 3 the opponent's partner. */
	final int[] ids = new int[4];
	final String[] names = new String[4];
	final boolean doubles;
	final int gamesPerSet;
	final int setsToWin;
	/** 0 easy, 1 normal, 2 hard. */
	final int difficulty;
	/** A career final against a strong field: the computer plays a little better. */
	final boolean hardFinal;

	MatchData()
	{
		final int[] slots = Layout.matchSettings;
		doubles = slots[0] == 1;
		difficulty = slots[1];
		hardFinal = Layout.careerMode && Layout.hardFinal;
		gamesPerSet = slots[2] + 2;
		setsToWin = slots[3] == 1 ? 2 : 1;
		ids[0] = Layout.userId;
		ids[1] = Layout.opponentId;
		ids[2] = Layout.partnerId;
		ids[3] = Layout.opponentPartnerId;
		names[0] = Layout.labelFor(ids[0], -1, -1);
		names[1] = Layout.labelFor(ids[1], Layout.opponentFirstIndex, Layout.opponentLastIndex);
		names[2] = Layout.labelFor(ids[2], Layout.partnerFirstIndex, Layout.partnerLastIndex);
		names[3] = Layout.labelFor(ids[3], Layout.opponentPartnerFirstIndex, Layout.opponentPartnerLastIndex);
	}
}
