/**
 * The data of one match.
 */
public class MatchData
{
}
