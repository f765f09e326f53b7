/**
 * A player of the match. Its tables are read from the data blob at start-up.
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
}
